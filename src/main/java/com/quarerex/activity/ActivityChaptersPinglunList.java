/*
 * Shows a paged list of listener comments for one book, named by the "bookid" and "bookname"
 * extras. onCreate builds the request URL and starts mytask, which fetches the first page off the
 * UI thread. It hands the parsed XML to SetListView, which works out the page count, adds a
 * load-more footer when there is more than one page, and binds rows from listMap through a
 * SimpleAdapter. Each footer tap runs loadMore, which starts moretask after a delay. moretask
 * appends to the same listMap and restores the scroll position that onScroll recorded.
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
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.quarerex.utility.CheckString;
import com.quarerex.utility.UtilityClass;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

//听众评论列表

public class ActivityChaptersPinglunList extends ListActivity implements
		AbsListView.OnScrollListener {
	/**
	 * Wraps listMap, so rows that moretask appends later appear once the adapter is told the data
	 * changed.
	 */
	private SimpleAdapter adapter;
	private Handler handler;
	private View loadMoreView;
	private Button loadMoreButton;
	private ListView listView;
	private FootMenu footMenu;
	private TextView booktitle;
	private UtilityClass myUtilityClass;
	private Document document;
	private NodeList nodeList;
	/**
	 * Last page requested, counted from 1 once loading starts; moretask steps it back by one when
	 * a fetch fails.
	 */
	private int page = 0;
	/**
	 * Total page count, derived in SetListView from the Count attribute at 20 comments per page;
	 * it stays 0 until the first page has loaded.
	 */
	private int zongPage = 0;
	/**
	 * Both are kept up to date by onScroll and read by moretask to return the list to the same
	 * rows after it sets the adapter again.
	 */
	private int visibleLastIndex = 0; // 最后的可视项索引
	private int visibleItemCount; // 当前窗口可见项总数
	private ProgressBar proBar_large;
	private String CommentsUrl;
	private TextView title;
	/**
	 * Holds every row loaded so far; SetListView replaces it with a new list and moretask appends
	 * to it.
	 */
	private ArrayList<HashMap<String, Object>> listMap;
	private RelativeLayout RelativeLayout_bottom;
	private String bookid;
	private String bookname;

	/** Called when the activity is first created. */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.main_book_pinglun_list);
		footMenu = new FootMenu(ActivityChaptersPinglunList.this, 2);

		myUtilityClass = new UtilityClass();
		handler = new Handler();
		// 初始化进度条
		proBar_large = new ProgressBar(ActivityChaptersPinglunList.this);
		// The progress bar is layered over the layout, centered; mytask shows it only while the
		// first page loads.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		this.addContentView(proBar_large, params);

		footMenu.LoadFootMenuOnClick();

		RelativeLayout_bottom = (RelativeLayout) this
				.findViewById(R.id.RelativeLayout_bottom);
		// The bottom bar is hidden here, and nothing in this class makes it visible again.
		RelativeLayout_bottom.setVisibility(View.GONE);

		CommentsUrl = getString(R.string.CommentsUrl);
		title = (TextView) this.findViewById(R.id.view_top);
		booktitle = (TextView) this.findViewById(R.id.booktitle);

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			bookid = bundle.getString("bookid");
			bookname = bundle.getString("bookname");
		}
		booktitle.setText(bookname);
		title.setText("听友评论内容");

		// 读取列表
		CommentsUrl = CommentsUrl + bookid + "&pagesize=20&pageindex=";
		// The URL ends at pageindex=, so each request appends only the page number; the page size
		// of 20 here must match the divisor used in SetListView.
		page = 1;
		new mytask().execute(CommentsUrl + page);

		ImageButton btn_a_zhangjieliebiao = (ImageButton) findViewById(R.id.btn_a_zhangjieliebiao);
		btn_a_zhangjieliebiao.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityChaptersPinglunList.this.finish();
			}
		});
		ImageButton btn_return = (ImageButton) findViewById(R.id.btn_return);
		btn_return.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityChaptersPinglunList.this.finish();
			}
		});

		ImageButton btn_tijiaopinglun = (ImageButton) findViewById(R.id.btn_tijiaopinglun);
		btn_tijiaopinglun.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens ActivityWoYaoPingLun with only the book id; startActivity is called
				// without finish, so this activity stays below it.
				Intent intent = new Intent(ActivityChaptersPinglunList.this,
						ActivityWoYaoPingLun.class);
				Bundle bundle = new Bundle();
				bundle.putString("bookid", bookid);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}

	@SuppressWarnings("unchecked")
	private void SetListView(Document document) {
		// 读取列表
		listView = (ListView) this.findViewById(android.R.id.list);
		listView.setCacheColorHint(0);
		// Only while page is below 2 is the TofoData header read, so the total and the footer are
		// set up once, on the first load.
		if (page < 2) {
			NodeList nodeListBook = document.getElementsByTagName("TofoData");
			Element elementBook = (Element) nodeListBook.item(0);
			// 总页数
			int bookCount = Integer.valueOf(elementBook
					.getAttribute("Count"));
			// Pages are the count divided by 20, rounded up, and at least 1: Count 45 gives 2,
			// plus 1 for the remainder 5, so 3 pages; Count 0 gives 0, raised to 1.
			zongPage = bookCount / 20;
			if (bookCount % 20 > 0) {
				zongPage = zongPage + 1;
			}
			if (zongPage < 1) {
				zongPage = 1;
			}
			if (page < 1) {
				page = 1;
			}

			// *************分页数设置结束

			if (zongPage > 1) {
				// The footer is built only when a second page exists; moretask removes it once the
				// last page is appended.
				loadMoreView = getLayoutInflater().inflate(
						R.layout.load_more_button, null);
				loadMoreButton = (Button) loadMoreView
						.findViewById(R.id.loadMoreButton);
				listView.addFooterView(loadMoreView);
			}
		}
		// 生成动态数组，加入数据
		listMap = new ArrayList<HashMap<String, Object>>();

		nodeList = document.getElementsByTagName("Item");

		for (int i = 0; i < nodeList.getLength(); i++) {
			Element element = (Element) nodeList.item(i);
			HashMap<String, Object> map = new HashMap<String, Object>();
			String Content = element.getElementsByTagName("Content")
					.item(0).getTextContent();
			try {
				// Content is cut by CheckString.bSubstring with a limit of 100; if that throws,
				// the full text is kept.
				Content = CheckString.bSubstring(Content, 100);
			} catch (Exception e) {
				e.printStackTrace();
			}

			String nname = element
					.getElementsByTagName("Nickname").item(0)
					.getTextContent();

			// An empty nickname is replaced by a fixed default before the same truncation, with a
			// limit of 7.
			if (nname.length() < 1) {
				nname = "匿名网友";
			}
			try {
				nname = CheckString.bSubstring(nname, 7);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Only the part of DateTime before the first space is kept, so a date followed by a
			// time shows just the date.
			String[] d = element.getElementsByTagName("DateTime")
					.item(0).getTextContent().split(" ");

			String Nickname = nname + "　" + d[0];
			String ReadPlace = element
					.getElementsByTagName("ReadPlace").item(0)
					.getTextContent();

			// A ReadPlace equal to exactly the one fixed value gets the client label; any other
			// value, empty included, gets the website label.
			String CommentType = "示例客户端";
			if (!ReadPlace.equals("安卓手机")) {
				CommentType = "示例网站";
			}
			CommentType = "来自：" + CommentType;

			map.put("Content", Content);

			map.put("Nickname", Nickname);
			map.put("CommentType", CommentType);

			listMap.add(map);
		}

		// The three keys map in order onto the three TextViews of the row layout.
		adapter = new SimpleAdapter(listView.getContext(), listMap,
				R.layout.chapterspinglunlist, new String[] {
						"Content", "Nickname",
						"CommentType" }, new int[] {
						R.id.pinglunItemChaptersTitle, R.id.pinglunNickname,
						R.id.pinglunCommentType });
		listView.setAdapter(adapter);
		// 为ListView添加滚动监听
		listView.setOnScrollListener(this);
	}

	// 加载更多
	public void loadMore(View view) {
		// Runs from the footer button; the label changes at once, but the fetch waits 2000 ms.
		loadMoreButton.setText("正在载入...");

		// The Runnable runs 2000 ms later on the thread that created the handler, which is the UI
		// thread from onCreate. The page itself is fetched by moretask on a background thread,
		// since the UI thread may not use the network.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (page < zongPage) {
					page++;
					new moretask().execute(CommentsUrl + page);
				} else {
					// With no page left to load, page is clamped and the label is restored.
					page = zongPage;
					loadMoreButton.setText("查看下" + 20 + "条");
				}
			}
		}, 2000);
	}

	/**
	 * Fetches one further page off the UI thread and parses each Item exactly as SetListView does,
	 * so any change to the row format must be made in both places.
	 */
	class moretask extends AsyncTask<String, Object, Object> {

		@Override
		protected Object doInBackground(String... params) {
			return myUtilityClass.GetBooks(params[0]);
		}

		@Override
		protected void onPostExecute(Object result) {
			Document doc = (Document) result;
			// As on the first load, null means the load failed. The page is stepped back, so the
			// next tap asks for it again.
			if (doc == null) {
				page--;
				Toast.makeText(ActivityChaptersPinglunList.this, "当前没有可用的网络，无法加载数据...",
						Toast.LENGTH_LONG).show();
			} else {
				nodeList = doc.getElementsByTagName("Item");
				for (int i = 0; i < nodeList.getLength(); i++) {
					Element element = (Element) nodeList.item(i);
					HashMap<String, Object> map = new HashMap<String, Object>();
					String Content = element
							.getElementsByTagName("Content")
							.item(0).getTextContent();
					try {
						Content = CheckString.bSubstring(Content, 100);
					} catch (Exception e) {
						e.printStackTrace();
					}

					String nname = element
							.getElementsByTagName("Nickname")
							.item(0).getTextContent();

					if (nname.length() < 1) {
						nname = "匿名网友";
					}
					try {
						nname = CheckString.bSubstring(nname, 7);
					} catch (Exception e) {
						e.printStackTrace();
					}
					String[] d = element
							.getElementsByTagName("DateTime")
							.item(0).getTextContent().split(" ");

					String Nickname = nname + "　" + d[0];

					String ReadPlace = element
							.getElementsByTagName("ReadPlace")
							.item(0).getTextContent();

					String CommentType = "示例客户端";
					if (!ReadPlace.equals("安卓手机")) {
						CommentType = "示例网站";
					}
					CommentType = "来自：" + CommentType;

					map.put("Content", Content);

					map.put("Nickname", Nickname);
					map.put("CommentType", CommentType);

					listMap.add(map);
				}

				// Setting the adapter again returns the list to the top, so setSelection restores
				// the first visible row: with firstVisibleItem 5 and 8 rows visible, onScroll
				// stored 12, and 12 - 8 + 1 gives 5.
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				listView.setSelection(visibleLastIndex - visibleItemCount
						+ 1); // 设置选中项

				// Once the last page has arrived the footer is removed, so it cannot be tapped
				// again.
				if (page >= zongPage) {
					listView.removeFooterView(loadMoreView); // 移除底部视图
																// (加载更多按钮布局)
				}
			}
			// The label is restored after success and failure alike.
			loadMoreButton.setText("查看下" + 20 + "条");
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Only records positions for moretask; nothing is loaded from here.
		this.visibleItemCount = visibleItemCount;
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		int itemsLastIndex = adapter.getCount() - 1; // 数据集最后一项的索引
		int lastIndex = itemsLastIndex + 1;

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
			// GetBooks runs on a worker thread; its result is cast to a Document, and null is
			// treated as a failed load.
			return myUtilityClass.GetBooks(params[0]);
		}

		@Override
		protected void onPostExecute(Object result) {
			// The result is also kept in the document field. A null result leaves the list empty
			// and shows a toast, and no retry is scheduled.
			document = (Document) result;
			if (document != null) {
				SetListView(document);
			} else {
				Toast.makeText(ActivityChaptersPinglunList.this, "当前没有可用的网络，无法加载数据...",
						Toast.LENGTH_LONG).show();
			}
			// The progress bar is hidden whether or not the load succeeded.
			proBar_large.setVisibility(View.GONE);
		}

	}
}
