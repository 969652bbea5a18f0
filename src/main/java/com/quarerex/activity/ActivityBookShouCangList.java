/*
 * Lists the books saved as favourites in the local MyDbHelper table and lets the user open a
 * book's chapters. onCreate opens the database only to count rows, and it builds the list only if
 * there is at least one. ShowListView opens its own helper to read all rows into listItem, the
 * same list that onListItemClick reads when a row is tapped.
 */
package com.quarerex.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.quarerex.utility.MyDbHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class ActivityBookShouCangList extends ListActivity {

	private FootMenu footMenu;
	
	private ExitSdna exitSdna;
	
	private ListView list;
	
	private ArrayList<HashMap<String, Object>> listItem;
	private delWdscButtonAdapter listItemAdapter;
	
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main_book_shoucang_list);
		
		footMenu = new FootMenu(this,3);
		
		exitSdna = new ExitSdna(this);

		footMenu.LoadFootMenuOnClick();
		
		ImageButton btn_a_bendixiazai = (ImageButton) findViewById(R.id.btn_a_bendixiazai);
		btn_a_bendixiazai.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(ActivityBookShouCangList.this, ActivityBookDownloadList.class);
				startActivity(intent);
				// This screen is finished, so the download list takes its place instead of sitting
				// above it.
				finish();
				
			}
		});
		
		// This helper is used only for the row count and is closed before the method ends.
		// ShowListView opens a separate one.
		MyDbHelper myDbHelper = new MyDbHelper(this);
		myDbHelper.open();
		
		if (myDbHelper.getCount()>0){
			ShowListView();
		}
		else{
			Toast.makeText(this, "当前您没有收藏任何图书", 1).show();
		}
		
		myDbHelper.close();
		
	}
	
	
    private void ShowListView() {
    	
		list = (ListView) findViewById(android.R.id.list);
		list.setCacheColorHint(0);
		
		listItem = new ArrayList<HashMap<String, Object>>();

		MyDbHelper myDbHelper = new MyDbHelper(this);
		myDbHelper.open();
		
		Cursor c = myDbHelper.fetchAllNotes();
		
		while (c.moveToNext()) {
			
			HashMap<String, Object> map = new HashMap<String, Object>();
			// Column 2 of each row is read as the book name and column 1 as its id.
			map.put("ItemTitle", c.getString(2));  //图书的名字
			map.put("wdscico", R.drawable.delwdsc);  //删除收藏图标
			map.put("bookid", c.getString(1));
			// Every row gets this same fixed value.
			map.put("otherinfo", "pp");
			listItem.add(map);
			
		}
		
		c.close();
		myDbHelper.close();

		// The keys and the view ids match by position, for example "ItemTitle" to
		// ItemChaptersTitle and "bookid" to ItemOtherInfoTitle.
		listItemAdapter = new delWdscButtonAdapter(list.getContext(), listItem,//数据来源   
                R.layout.chapterslist,//ListItem的XML实现  
                //动态数组中的键          
                new String[] {"ItemTitle","wdscico","bookid","otherinfo"},   
                //chapterslist布局中对应的控件  
                new int[] {R.id.ItemChaptersTitle,R.id.download,R.id.ItemOtherInfoTitle,R.id.ItemOtherInfoDownloadUrl},
                this
                );  
		
		list.setAdapter(listItemAdapter);  
		
    }
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		super.onListItemClick(l, v, position, id);
		
		// The row position indexes listItem directly, in the order the cursor returned the rows.
		String tempid = (String) listItem.get(position).get("bookid");
		String tempbookname = (String) listItem.get(position).get("ItemTitle");
		
		Intent intent = new Intent(this, ActivityChaptersShowList.class);
		Bundle bundle = new Bundle();
		
		bundle.putString("bookid", tempid);
		bundle.putString("bookname", tempbookname);

		intent.putExtras(bundle);

		startActivity(intent);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the first back event shows the exit tips; repeats from a held key are ignored.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			exitSdna.showTips();
		}
		
		// Returns false for every key, so no key event is reported as handled here.
		return false;

	}
}
