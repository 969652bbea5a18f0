/*
 * Shows the book rows stored in the local database as a clickable list, with an ad banner and a
 * footer menu at position 2. onCreate counts the rows and builds the list only when there is at
 * least one, otherwise showing a toast. ShowListView copies every row into listItem, which
 * onListItemClick indexes by position to pass the book id and name to the chapter playback screen.
 * Back presses open the exit tips.
 */
package com.quarerex.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.selrorio.AdViewLayout;
import com.quarerex.utility.MyDbHelper;
import com.quarerex.utility.UtilityClass;

import java.util.ArrayList;
import java.util.HashMap;

public class ActivityWdsj extends ListActivity {
	private ListView list;
	/**
	 * Holds one map per database row in cursor order, so a list position maps directly to that
	 * row's book id and title.
	 */
	private ArrayList<HashMap<String, Object>> listItem;
	private delWdscButtonAdapter listItemAdapter;
	private UtilityClass myUtilityClass = new UtilityClass(this);
	private ExitSdna exitSdna = new ExitSdna(this);
	private FootMenu footMenu = new FootMenu(this, 2);

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		LinearLayout layout = (LinearLayout) findViewById(R.id.adLayout);
		AdViewLayout adViewLayout = new AdViewLayout(this, "YOUR_ADVIEW_SDK_KEY");
		RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(adViewLayout, adParams);
		layout.invalidate();

		footMenu.LoadFootMenuOnClick();

		MyDbHelper myDbHelper = new MyDbHelper(this);
		myDbHelper.open();
		// Counting first means an empty table gives a toast instead of an empty list; this helper
		// and the one in ShowListView are each opened and closed separately.
		if (myDbHelper.getCount() > 0)
			ShowListView();
		else
			Toast.makeText(ActivityWdsj.this, "当前您没有收藏任何图书", Toast.LENGTH_LONG).show();
		myDbHelper.close();

	}

	/**
	 * 构造该页面的列表
	 */
	private void ShowListView() {
		list = (ListView) this.findViewById(android.R.id.list);
		// A cache hint of 0 is transparent, which keeps the list background from turning solid
		// while scrolling.
		list.setCacheColorHint(0);
		listItem = new ArrayList<HashMap<String, Object>>();
		// 构造数据
		MyDbHelper myDbHelper = new MyDbHelper(this);
		myDbHelper.open();
		Cursor c = myDbHelper.fetchAllNotes();
		while (c.moveToNext()) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			// Column 2 supplies the title that is shown, and column 1 supplies the book id that is
			// passed on when a row is clicked.
			map.put("ItemTitle", c.getString(2));
			map.put("wdscico", R.drawable.delwdsc);
			map.put("bookid", c.getString(1));
			map.put("otherinfo", "pp");
			listItem.add(map);
		}
		c.close();
		myDbHelper.close();
		// 生成适配器的Item和动态数组对应的元素
		listItemAdapter = new delWdscButtonAdapter(list.getContext(), listItem,// 动态数组，项目显示
				R.layout.chapterslist, new String[] { "ItemTitle", "wdscico", "bookid", "otherinfo" },
				new int[] { R.id.ItemChaptersTitle, R.id.download, R.id.ItemOtherInfoTitle,
						R.id.ItemOtherInfoDownloadUrl }, this);
		// 添加并且显示
		list.setAdapter(listItemAdapter);
	}

	/**
	 * 侦听单击事件
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Opening a book needs the network; without it only a toast is shown and no screen starts.
		if (myUtilityClass.isNetworkConnected())
		{
			String tempid = (String) listItem.get(position).get("bookid");
			String tempbookname = (String) listItem.get(position).get("ItemTitle");
			Intent intent = new Intent(ActivityWdsj.this, ActivityChaptersPlay.class);
			Bundle bundle = new Bundle();
			bundle.putString("bookid", tempid);
			bundle.putString("bookname", tempbookname);
			intent.putExtras(bundle);
			startActivity(intent);
		}
		else
			Toast.makeText(ActivityWdsj.this, "当前没有可用的网络，无法加载数据...", Toast.LENGTH_LONG).show();
	}

	/**
	 * 当按下退出键时
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only a first, non-repeated back press shows the exit tips, so holding the key down does
		// not show them again.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			exitSdna.showTips();
		}
		return false;
	}

}
