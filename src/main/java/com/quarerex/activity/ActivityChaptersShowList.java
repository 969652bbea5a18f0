/*
 * Shows the chapters of one book a page at a time and opens the player for a tapped chapter.
 * onCreate starts mytask for page 0. If the reply has a book element, SetListView reads the page
 * count, fills a page-picker spinner when there is more than one page, and binds the chapter rows
 * in listItem to a downloadButtonAdapter. Picking a page clears listItem and calls loadMore, which
 * after a delay starts moretask to fetch that page and refill the same list. onListItemClick hands
 * the whole listItem to SingletonChaptersList and passes page and book details in bundlexyz.
 */
package com.quarerex.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.quarerex.utility.CheckString;
import com.quarerex.utility.SingletonChaptersList;
import com.quarerex.utility.UtilityClass;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

//章节内容列表

public class ActivityChaptersShowList extends ListActivity {
	private ListView list;
	private UtilityClass myUtilityClass;
	private Document document = null;
	private NodeList nodeList = null;
	/**
	 * Rows of the page on screen; each map also carries playtime and playaddress, which are bound
	 * to no view but travel with the list to SingletonChaptersList.
	 */
	private ArrayList<HashMap<String, Object>> listItem;
	private downloadButtonAdapter listItemAdapter;
	/**
	 * Current page number; set from the reply's page attribute on the first load and from the
	 * spinner position after that.
	 */
	private int page = 0;
	/**
	 * Upper bound for page: one more than the pages attribute.
	 */
	private int zongPage = 0;
	private String CharpterUrl;
	private TextView title;
	private RelativeLayout RelativeLayout_bottom;
	private String bookid;
	private String bookname;
	/**
	 * Slots 0 to 4 are filled from the book element's attributes on the first load; slots 5 and 6
	 * are written on each chapter tap.
	 */
	private String[] bundlexyz = new String[7];
	private Handler handler;
	private ProgressBar proBar_large;
	private Spinner spinner;
	private String[] pageLabels = null;
	/**
	 * Stays true until the first spinner selection at a position above 0.
	 */
	private boolean isFirstLoad = true;
	private ArrayAdapter<String> adapter;
	private TextView booktitle;

	/** Called when the activity is first created. */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.main_book_chapter_list);

		myUtilityClass = new UtilityClass();
		handler = new Handler();
		// 初始化进度条
		proBar_large = new ProgressBar(ActivityChaptersShowList.this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		this.addContentView(proBar_large, params);

		// SetListView makes the bottom bar visible only when the book has more than one page.
		RelativeLayout_bottom = (RelativeLayout) this
				.findViewById(R.id.RelativeLayout_bottom);

		CharpterUrl = getString(R.string.CharpterUrl);
		title = (TextView) this.findViewById(R.id.view_top);
		booktitle = (TextView) this.findViewById(R.id.booktitle);
		spinner = (Spinner) findViewById(R.id.Spinner01);

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			bookid = bundle.getString("bookid");
			bookname = bundle.getString("bookname");
		}
		booktitle.setText(bookname);
		// 读取列表
		CharpterUrl = CharpterUrl + bookid + "&page=";
		// The first request uses page 0; the page actually shown is then read from the reply.
		new mytask().execute(CharpterUrl + page);

		ImageButton btn_a_yonghupinglun = (ImageButton) findViewById(R.id.btn_a_yonghupinglun);
		btn_a_yonghupinglun.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActivityChaptersShowList.this,
						ActivityChaptersPinglunList.class);
				Bundle bundle = new Bundle();
				bundle.putString("bookid", bookid);
				bundle.putString("bookname", bookname);
				intent.putExtras(bundle);
				startActivity(intent);
				// Applies the push_left animations to the transition; this activity stays below
				// the comment list.
				ActivityChaptersShowList.this.overridePendingTransition(
						R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		ImageButton btn_return = (ImageButton) findViewById(R.id.btn_return);
		btn_return.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityChaptersShowList.this.finish();
			}
		});
	}

	// 章节列表
	@SuppressWarnings("unchecked")
	private void SetListView(Document document) {
		// 读取列表
		list = (ListView) this.findViewById(android.R.id.list);
		list.setCacheColorHint(0);
		// Only the first load, while page is below 2, reads the book header; moretask appends
		// later pages instead.
		if (page < 2) {
			Element elementBook = (Element) document.getElementsByTagName(
					"book").item(0);
			// 总页数
			zongPage = Integer.valueOf(elementBook
					.getAttribute("pages"));
			page = Integer.valueOf(elementBook
					.getAttribute("page"));

			bundlexyz[0] = elementBook.getAttribute("id");
			bundlexyz[1] = elementBook.getAttribute("title");
			bundlexyz[2] = elementBook.getAttribute("icon");
			bundlexyz[3] = elementBook.getAttribute("pages");
			bundlexyz[4] = elementBook.getAttribute("chapters");

			// zongPage becomes one more than the pages attribute, or 1 when it is below 1: pages 4
			// gives 5, pages 0 gives 1. page is then raised to at least 1.
			if (zongPage < 1) {
				zongPage = 1;
			} else {
				zongPage++;
			}
			if (page < 1) {
				page = 1;
			}

			title.setText("页码：" + page + "/" + zongPage + "页");
			// *************读取页码
			if (zongPage > 1) {

				RelativeLayout_bottom.setVisibility(View.VISIBLE);

				// Labels are built as one dash-joined string, the trailing dash is dropped, and
				// the rest is split: zongPage 3 gives three labels, page 1 to page 3, so spinner
				// position p shows label p + 1.
				String joinedLabels = "";
				for (int i = 1; i <= zongPage; i++) {
					joinedLabels +="第"+i+ "页" +"-";
				}

				pageLabels = joinedLabels.substring(0, joinedLabels.length() - 1).split("-");

				adapter = new ArrayAdapter<String>(
						ActivityChaptersShowList.this,
						android.R.layout.simple_spinner_item, pageLabels);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				// From here on, spinner selections drive reloading; isFirstLoad decides how
				// position 0 is treated.
				spinner.setAdapter(adapter);
				spinner.setOnItemSelectedListener(new SpinnerSelectedListener());
				spinner.setVisibility(View.VISIBLE);
			}
		}
		nodeList = document.getElementsByTagName("volume");

		// 生成动态数组，加入数据
		listItem = new ArrayList<HashMap<String, Object>>();
		// Each volume element becomes one row; its name is cut to 200 by CheckString.bSubstring,
		// and the full name is kept if that throws.
		for (int i = 0; i < nodeList.getLength(); i++) {
			HashMap<String, Object> map = null;
			Element element = (Element) nodeList.item(i);
			String Name = element.getAttribute("name");
			try {
				Name = CheckString.bSubstring(Name, 200);
			} catch (Exception e) {
				e.printStackTrace();
			}

			map = new HashMap<String, Object>();

			map.put("ItemTitle", Name);
			map.put("downloadico", R.drawable.download);
			// The info title joins the book id, the book name and the untruncated volume name with
			// underscores.
			map.put("ItemOtherInfoTitle", bookid + "_" + bookname
					+ "_" + element.getAttribute("name"));

			map.put("ItemOtherInfoDownloadUrl",
					element.getAttribute("downloadurl"));
			// 在线收听地址
			map.put("playtime",
					element.getAttribute("time"));
			map.put("playaddress",
					element.getAttribute("playerurl"));

			listItem.add(map);
		}

		// 生成适配器
		listItemAdapter = new downloadButtonAdapter(list.getContext(),
				listItem, R.layout.chapterslist, new String[] {
						"ItemTitle", "downloadico",
						"ItemOtherInfoTitle",
						"ItemOtherInfoDownloadUrl" }, new int[] {
						R.id.ItemChaptersTitle, R.id.download,
						R.id.ItemOtherInfoTitle,
						R.id.ItemOtherInfoDownloadUrl },
						ActivityChaptersShowList.this);

		list.setAdapter(listItemAdapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// The current page's full row list goes to SingletonChaptersList, so position is an index
		// into that list and is passed as chapterid.
		SingletonChaptersList s1 = SingletonChaptersList.getInstanceUrl();
		s1.SetChaptersListUrl(listItem);

		Intent intent = new Intent(ActivityChaptersShowList.this,
				ActivityBookPlayUrl.class);
		Bundle bundle = new Bundle();

		// Slot 5 carries the current page, and slot 6 is set to "0" on every tap.
		bundlexyz[5] = String.valueOf(page);// 当前页
		bundlexyz[6] = "0";

		bundle.putStringArray("bundlexyz", bundlexyz);

		bundle.putString("bookid", bookid);
		bundle.putString("chapterid", String.valueOf(position));
		bundle.putString("bookname", bookname);
		intent.putExtras(bundle);

		startActivity(intent);

		ActivityChaptersShowList.this.overridePendingTransition(
				R.anim.push_left_in, R.anim.push_left_out);

	}

	// 加载更多
	public void loadMore(View view) {
		// The spinner listener calls this with page already set to the picked position; page is
		// raised by one before the fetch, so position p loads page p + 1, the number on its label.
		proBar_large.setIndeterminate(true);
		// 显示此控制
		proBar_large.setVisibility(View.VISIBLE);
		// After a 2000 ms delay the page is fetched by moretask on a background thread, since the
		// UI thread may not use the network, and the new rows are appended to listItem, which the
		// adapter wraps.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (page < zongPage) {
					page++;
					new moretask().execute(CharpterUrl + page);
				} else {
					// When page already equals zongPage, nothing is fetched and the progress bar
					// is hidden.
					page = zongPage;
					proBar_large.setVisibility(View.GONE);
				}
			}
		}, 2000);
	}

	/**
	 * Fetches one page off the UI thread and appends its volume rows to listItem, which the
	 * spinner listener has already emptied, so the list ends up holding only that page; the row
	 * building must stay in step with SetListView.
	 */
	class moretask extends AsyncTask<String, Object, Object> {

		@Override
		protected Object doInBackground(String... params) {
			return myUtilityClass.GetBooks(params[0]);
		}

		@Override
		protected void onPostExecute(Object result) {
			Document doc = (Document) result;
			// As on the first load, null means no network. The page is stepped back to the one
			// that was picked.
			if (doc == null) {
				page--;
				Toast.makeText(ActivityChaptersShowList.this, "当前没有可用的网络，无法加载数据...",
						Toast.LENGTH_LONG).show();
			} else {
				nodeList = doc.getElementsByTagName("volume");
				for (int i = 0; i < nodeList.getLength(); i++) {
					Element element = (Element) nodeList.item(i);
					String Name = element.getAttribute("name");
					try {
						Name = CheckString.bSubstring(Name, 200);
					} catch (Exception e) {
						e.printStackTrace();
					}

					HashMap<String, Object> map = new HashMap<String, Object>();

					map.put("ItemTitle", Name);
					map.put("downloadico", R.drawable.download);
					map.put("ItemOtherInfoTitle", bookid + "_" + bookname
							+ "_" + element.getAttribute("name"));
					map.put("ItemOtherInfoDownloadUrl",
							element.getAttribute("downloadurl"));

					// 在线收听地址
					map.put("playtime",
							element.getAttribute("time"));
					map.put("playaddress",
							element.getAttribute("playerurl"));

					listItem.add(map);
				}
				// Setting listItemAdapter again redraws the list from the refilled listItem; the
				// title then shows the new page number out of zongPage.
				list.setAdapter(listItemAdapter);
				title.setText("页码：" + page + "/" + zongPage + "页");
			}
			// Hidden after both outcomes.
			proBar_large.setVisibility(View.GONE);
		}
	}

	// 页码下拉框的选择监听
	class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			// While isFirstLoad is true, a selection at position 0 does nothing; the first
			// selection above 0 clears the flag, and after that every selection, position 0
			// included, reloads.
			if (isFirstLoad) {
				if (position > 0) {
					isFirstLoad = false;
					// The list is cleared right away, but the new page only arrives after the
					// 2-second delay and the fetch in loadMore.
					listItem.clear();
					listItemAdapter.notifyDataSetChanged();
					page = position;
					loadMore(parent);

				}
			} else {
				listItem.clear();
				listItemAdapter.notifyDataSetChanged();
				page = position;
				loadMore(parent);
			}
		}

		/**
		 * No action is taken when the selection disappears.
		 */
		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	}

	// ************异步加载数据***************//

	class mytask extends AsyncTask<String, Object, Object> {

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread, so the progress bar is visible before the network call
			// starts.
			super.onPreExecute();

			// 初始化圆
			proBar_large.setIndeterminate(true);
			// 显示此控制
			proBar_large.setVisibility(View.VISIBLE);
		}

		@Override
		protected Object doInBackground(String... params) {
			return myUtilityClass.GetBooks(params[0]);
		}

		@Override
		protected void onPostExecute(Object result) {
			document = (Document) result;

			// A reply without a book element gets its own message, separate from the no-network
			// message shown for null.
			if (document != null) {
				NodeList nodeListBook = document.getElementsByTagName("book");
				if (nodeListBook.getLength() > 0) {
					SetListView(document);
				} else {
					Toast.makeText(ActivityChaptersShowList.this,
							"读取图书列表失败，请反馈给我们...", Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(ActivityChaptersShowList.this, "当前没有可用的网络，无法加载数据...",
						Toast.LENGTH_LONG).show();
			}
			// The progress bar is hidden in all three outcomes.
			proBar_large.setVisibility(View.GONE);
		}

	}

}
