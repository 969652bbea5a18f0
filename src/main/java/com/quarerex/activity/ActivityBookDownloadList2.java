/*
 * Lists the downloaded chapter files of one book chosen on ActivityBookDownloadList and opens the
 * player for a tapped chapter. onCreate hides the footer and tab buttons, shows a return button
 * and reads the title and book id from the extras. When storage is mounted and files match, it
 * runs mytask, whose onPostExecute calls ShowListView. Mp3Filter reads the mp3filename1 and
 * mp3filename2 fields, so they must be set before any listing. A tap hands the chapter rows to the
 * SD-card singleton and starts ActivityBookPlaySdcard.
 */
package com.quarerex.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarerex.utility.SingletonChaptersListSDCard;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class ActivityBookDownloadList2 extends ListActivity {

	private ArrayList<HashMap<String, Object>> listItem;
	private delBdzyButtonAdapter listItemAdapter;
	private String mp3SaveDir;
	private ListView list;
	/**
	 * Holds the book title from the 'mp3filename1' extra. It is shown as the header and becomes
	 * the file prefix when the id is '0'.
	 */
	private String mp3filename1;
	/**
	 * Holds the book id from the 'mp3filename2' extra; '0' marks files saved without an id.
	 */
	private String mp3filename2;

	/**
	 * Seven player settings sent as one string array; every slot is rewritten to '0' on each tap
	 * before it is sent.
	 */
	private String bundlexyz[] = new String[7];

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_book_download_list);

		RelativeLayout RelativeLayout_bottom = (RelativeLayout) findViewById(R.id.RelativeLayout_bottom);
		RelativeLayout_bottom.setVisibility(View.GONE);

		ImageButton btn_a_shoucangjilu = (ImageButton) findViewById(R.id.btn_a_shoucangjilu);
		btn_a_shoucangjilu.setVisibility(View.GONE);

		ImageButton btn_a_bendixiazai = (ImageButton) findViewById(R.id.btn_a_bendixiazai);
		btn_a_bendixiazai.setVisibility(View.GONE);

		ImageButton btn_return = (ImageButton) findViewById(R.id.btn_return);
		btn_return.setVisibility(View.VISIBLE);
		btn_return.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			this.mp3filename1 = bundle.getString("mp3filename1");
			this.mp3filename2 = bundle.getString("mp3filename2");
		}

		TextView title = (TextView) findViewById(R.id.view_top);
		title.setText(mp3filename1);

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {

			mp3SaveDir = getString(R.string.SDCardSaveMp3Dir);
			File dir = Environment.getExternalStorageDirectory();
			String SDCardDir = dir.getPath() + mp3SaveDir;
			File SDCardMp3Dir = new File(SDCardDir);

			if (!SDCardMp3Dir.exists()) {
				SDCardMp3Dir.mkdir();
			}

			// Counts only files that match this book's prefix, not every .mp3 file as the first
			// list screen does.
			int count = SDCardMp3Dir.listFiles(new Mp3Filter()).length;

			if (count > 0) {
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
	 * Builds one row per matching file, sorts the rows and binds them with delBdzyButtonAdapter.
	 * For '12_BookA_001.mp3', the row gets bookid '12', mp3filename 'BookA_001.mp3' and chapter
	 * label '001.mp3' (the third part). A two-part name such as 'BookA_001.mp3' gets bookid '0',
	 * the whole name as mp3filename and label '001.mp3'.
	 */
	private void ShowListView(File MEDIA_PATH) {

		list = (ListView) findViewById(android.R.id.list);

		/*
		 * 消除鼠标滑过时与系统默认颜色相关的bug
		 */
		list.setCacheColorHint(0);

		listItem = new ArrayList<HashMap<String, Object>>();

		File home = MEDIA_PATH;

		if (home.listFiles(new Mp3Filter()).length > 0) {

			for (File file : home.listFiles(new Mp3Filter())) {

				HashMap<String, Object> map = new HashMap<String, Object>();

				String filename = file.getName();

				String[] nameParts = filename.split("_");

				if (nameParts.length > 2) {

					String bookId = nameParts[0];
					String bookName = filename.substring(bookId.length() + 1);
					map.put("mp3filename", bookName);
					map.put("bdzyico", R.drawable.delwdsc);
					map.put("mp3path", home.getPath());
					map.put("otherinfo", "pp");
					map.put("bookid", bookId);
					map.put("mp3filename2", nameParts[2]);
				} else {
					map.put("mp3filename", filename);
					map.put("bdzyico", R.drawable.delwdsc);
					map.put("mp3path", home.getPath());
					map.put("otherinfo", "pp");
					map.put("bookid", "0");
					map.put("mp3filename2", nameParts[1]);
				}

				// No de-duplication happens here, so every matching file becomes its own row.
				listItem.add(map);

			}

			if (!listItem.isEmpty()) {
				// Sorting is by mp3filename with plain string order, so '001' precedes '002' but
				// '10' precedes '2'. Each row's index in this sorted list is what onListItemClick
				// sends as chapterid.
				Collections.sort(listItem, new Comparator() {
					@Override
					public int compare(Object arg0, Object arg1) {
						String s1 = (String) ((HashMap) arg0).get("mp3filename");
						String s2 = (String) ((HashMap) arg1).get("mp3filename");
						return s1.compareTo(s2);
					}
				});
			}

			// "bookid" has no view of its own, its target id stays 0
			listItemAdapter = new delBdzyButtonAdapter(list.getContext(),

			listItem, R.layout.chapterslist,

			new String[] { "mp3filename2", "bdzyico", "mp3path", "mp3filename",
					"bookid" }, new int[] { R.id.ItemChaptersTitle,
					R.id.download, R.id.ItemOtherInfoTitle,
					R.id.ItemOtherInfoDownloadUrl, 0 },

			ActivityBookDownloadList2.this);

			list.setAdapter(listItemAdapter);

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

	class Mp3Filter implements FilenameFilter {
		public boolean accept(File dir, String name) {

			// The book id is the prefix unless it is '0', in which case the title is used. Id '12'
			// accepts '12_BookA_001.mp3'. Only the start of the name is checked, not the .mp3
			// extension.
			String prefix = !mp3filename2.equals("0") ? mp3filename2
					: mp3filename1;

			return (name.startsWith(prefix));
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		SingletonChaptersListSDCard s1 = SingletonChaptersListSDCard
				.getInstanceSDCard();
		s1.SetChaptersListSDCard(listItem);

		// The path is the folder, the same for every row, taken from the map filled in
		// ShowListView.
		String tempmp3path = (String) listItem.get(position).get("mp3path");

		// Joins bookid, '_' and mp3filename, which gives '12_BookA_001.mp3' again for a row that
		// had an id.
		String tempmp3filename = listItem.get(position).get("bookid") + "_"
				+ (String) listItem.get(position).get("mp3filename");

		Intent intent = new Intent(ActivityBookDownloadList2.this,
				ActivityBookPlaySdcard.class);
		Bundle bundle = new Bundle();
		bundle.putString("mp3path", tempmp3path);
		bundle.putString("mp3filename", tempmp3filename);
		// chapterid is the row's index in listItem, the same sorted list just stored in the
		// singleton.
		bundle.putString("chapterid", String.valueOf(position));

		/*
		 * 开关所有
		 */
		bundlexyz[0] = "0";
		/*
		 * 播放模式
		 */
		bundlexyz[1] = "0";

		/*
		 * 字体颜色
		 */
		bundlexyz[2] = "0";

		/*
		 * 是否保存0=不，1=保存
		 */
		bundlexyz[3] = "0";

		/*
		 * 章节记录
		 */
		bundlexyz[4] = "0";

		/*
		 * 保存位置
		 */
		bundlexyz[5] = "0";

		/*
		 * 章节id
		 */
		bundlexyz[6] = "0";

		bundle.putStringArray("bundlexyz", bundlexyz);

		intent.putExtras(bundle);
		startActivity(intent);

		this.overridePendingTransition(R.anim.push_left_in,
				R.anim.push_left_out);

	}

}
