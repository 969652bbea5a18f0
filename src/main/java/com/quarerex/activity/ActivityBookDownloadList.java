/*
 * Lists downloaded audio books from the app's save folder on external storage, one row per book
 * title. onCreate checks that storage is mounted and creates the folder if it is absent. If the
 * folder holds at least one .mp3 file, onCreate starts mytask, whose onPostExecute calls
 * ShowListView on the UI thread to build and sort the rows. Tapping a row stores the rows in the
 * SD-card singleton and opens ActivityBookDownloadList2 for that book.
 */
package com.quarerex.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.quarerex.utility.SingletonChaptersListSDCard;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * 
 * 下载本本
 *
 */
public class ActivityBookDownloadList extends ListActivity {

	private FootMenu footMenu;
	private ExitSdna exitSdna;
	/**
	 * Holds one row map per distinct title, sorted by title; adapter positions index into it
	 * directly.
	 */
	private ArrayList<HashMap<String, Object>> listItem;
	private SimpleAdapter listItemAdapter;
	private String mp3SaveDir;
	private ListView list;
	/**
	 * Holds every parsed file, including repeats of a title, and is used only to count how often a
	 * title has been seen so far.
	 */
	private ArrayList<HashMap<String, Object>> listItemName;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_book_download_list);
		
		footMenu = new FootMenu(this, 3);
		exitSdna = new ExitSdna(this);
		footMenu.LoadFootMenuOnClick();

		ImageButton btn_a_shoucangjilu = (ImageButton) findViewById(R.id.btn_a_shoucangjilu);
		btn_a_shoucangjilu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ActivityBookDownloadList.this,
						ActivityBookShouCangList.class);
				ActivityBookDownloadList.this.startActivity(intent);
				// finish() takes this screen off the back stack, so the favourites list replaces
				// it instead of sitting on top.
				ActivityBookDownloadList.this.finish();
			}
		});

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			mp3SaveDir = getString(R.string.SDCardSaveMp3Dir);
			File dir = Environment.getExternalStorageDirectory();
			// The folder name from resources is concatenated onto the root path with no separator
			// added here.
			String SDCardDir = dir.getPath() + mp3SaveDir;
			File SDCardMp3Dir = new File(SDCardDir);

			if (!SDCardMp3Dir.exists()) {
				SDCardMp3Dir.mkdir();
			}

			int count = SDCardMp3Dir.listFiles(new Mp3Filter()).length;

			if (count > 0) {
				// doInBackground only hands the folder back, so the file listing and row building
				// run in onPostExecute on the UI thread.
				new mytask().execute(SDCardMp3Dir);
			} else {
				Toast.makeText(this, "当前下载记录为空", Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.sdcarderror, Toast.LENGTH_LONG)
					.show();

		}

	}

	/**
	 * Builds the rows by splitting each name on '_'. A name with three or more parts, such as
	 * '12_BookA_001.mp3', gives book id '12', mp3filename 'BookA_001.mp3' (the text after the
	 * first '_') and title 'BookA'. Otherwise the id is '0' and the first part is the title, so
	 * 'a_b.mp3' gives 'a'.
	 */
	private void ShowListView(File MEDIA_PATH) {
		list = (ListView) findViewById(android.R.id.list);
		/*
		 * 消除鼠标滑过时与系统默认颜色相关的bug
		 * */
		list.setCacheColorHint(0);

		listItem = new ArrayList<HashMap<String, Object>>();
		listItemName = new ArrayList<HashMap<String, Object>>();
		File home = MEDIA_PATH;

		if (home.listFiles(new Mp3Filter()).length > 0) {

			for (File file : home.listFiles(new Mp3Filter())) {

				HashMap<String, Object> map = new HashMap<String, Object>();

				String filename = file.getName();
				
				String[] nameParts = filename.split("_");
				
				if (nameParts.length > 2) {
					
					String bookId = nameParts[0];
					String bookName =  filename.substring(bookId.length() + 1);
					map.put("mp3filename", bookName);
					map.put("bdzyico", R.drawable.delwdsc);
					map.put("mp3path", home.getPath());
					map.put("otherinfo", "pp");
					map.put("bookid", bookId);
					map.put("mp3filename2", nameParts[1]);
				} else {
					map.put("mp3filename", filename);
					map.put("bdzyico", R.drawable.delwdsc);
					map.put("mp3path", home.getPath());
					map.put("otherinfo", "pp");
					map.put("bookid", "0");
					map.put("mp3filename2", nameParts[0]);
				}

				// The map is added before counting, so the count below includes this file and is 1
				// on a title's first appearance.
				listItemName.add(map);

				int sameTitleCount = 0;
				
				String groupTitle = "";
				
				if (nameParts.length > 2) {
					groupTitle = nameParts[1];
				} else {
					groupTitle = nameParts[0];
				}
				
				for (int j = 0; j < listItemName.size(); j++) {
					if (groupTitle.equals(listItemName.get(j).get("mp3filename2"))) {
						sameTitleCount++;
					}
				}

				// Only the first file seen for each title becomes a row; a second 'BookA' file
				// makes the count 2 and is skipped. Which file that is depends on listFiles order,
				// which is unspecified.
				if (sameTitleCount < 2) {

					listItem.add(map);

				}
			}
			if (!listItem.isEmpty()) {
				Collections.sort(listItem, new Comparator() {
					@Override
					public int compare(Object object1, Object object2) {
						String s1 = (String) ((HashMap) object1).get("mp3filename2");
						String s2 = (String) ((HashMap) object2).get("mp3filename2");
						return s1.compareTo(s2);
					}
				});
			}

			/*
			 * 生成适配器的item和动态数组对应的元素
			 */
			listItemAdapter = new SimpleAdapter(list.getContext(), listItem, // 数据源
					R.layout.booklistbydownload, // ListItem的XML实现
					// 动态数组与ImageItem对应的子项
					new String[] { "mp3filename2" },
					new int[] { R.id.ItemTitle });
			// 添加并且显示
			list.setAdapter(listItemAdapter);
		}
	}

	class Mp3Filter implements FilenameFilter {
		public boolean accept(File dir, String name) {
			return (name.endsWith(".mp3"));
		}
	}

	class mytask extends AsyncTask<File, Object, Object> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(File... params) {
			return params[0];
		}

		@Override
		protected void onPostExecute(Object result) {
			File SDCardMp3Dir = (File) result;
			if (SDCardMp3Dir != null) {
				ShowListView(SDCardMp3Dir);
			}
		}
	}

	/**
	 * The keys are crossed: 'mp3filename1' carries the title and 'mp3filename2' the book id ('0'
	 * when the name had none), and the next screen reads them under the same keys.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		SingletonChaptersListSDCard s1 = SingletonChaptersListSDCard
				.getInstanceSDCard();
		s1.SetChaptersListSDCard(listItem);

		String tempmp3filename1 = (String) listItem.get(position).get(
				"mp3filename2");

		String tempmp3filename2 = (String) listItem.get(position).get("bookid");

		Intent intent = new Intent(ActivityBookDownloadList.this,
				ActivityBookDownloadList2.class);
		Bundle bundle = new Bundle();
		bundle.putString("mp3filename1", tempmp3filename1);
		bundle.putString("mp3filename2", tempmp3filename2);
		intent.putExtras(bundle);
		startActivity(intent);
		this.overridePendingTransition(R.anim.push_left_in,
				R.anim.push_left_out);
	}

	/**
	 * A Back press without auto-repeat shows the exit prompt. The superclass handler is never
	 * called, and every key is reported as unhandled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			exitSdna.showTips();
		}
		return false;
	}
}
