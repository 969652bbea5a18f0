/*
 * Binds a list of maps to rows that show a name and a delete button, and removes a row after the
 * user confirms in a dialog. getView reads each map through the keys in keyString, fills a cached
 * holder and attaches a fresh lvButtonListener carrying that row's position, name and ID.
 * Confirming deletes the ID through MyDbHelper, then removeItem drops the entry from the shared
 * list and refreshes the ListView.
 */
package com.quarerex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.quarerex.utility.MyDbHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 收藏列表的适配器：每行一个删除按钮，确认后从数据库和列表中删除该收藏。
 * 列表按引用保存，删除行时调用者的列表也随之改变。
 */
public class delWdscButtonAdapter extends BaseAdapter {
	private LayoutInflater mInflater;// 得到一个LayoutInfalter对象用来导入布局
	/**
	 * The caller's own list: getCount, getItem and removeItem read and change it directly.
	 */
	private ArrayList<HashMap<String, Object>> mAppList;
	private String[] keyString; // 存放数据的键名：0 书名，1 删除图标，2 图书ID
	/**
	 * Index 0 is the name TextView and index 1 the delete ImageButton inside each inflated row.
	 */
	private int[] valueViewID;
	/**
	 * Owner of the confirm dialog and context for MyDbHelper and toasts. The Context c is only
	 * used to get the inflater.
	 */
	private Activity mActivity;

	public delWdscButtonAdapter(Context c, ArrayList<HashMap<String, Object>> appList,
			int resource, String[] from, int[] to, Activity myActivity) {
		mAppList = appList;
		mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		keyString = from;
		valueViewID = to;
		mActivity = myActivity;
	}

	public int getCount() {
		return mAppList.size();
	}

	public Object getItem(int position) {
		return mAppList.get(position);
	}

	/**
	 * The ID is the position, so it shifts for every row after a removed one.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * n must be a valid index, or ArrayList throws IndexOutOfBoundsException. notifyDataSetChanged
	 * makes the ListView rebind its rows, giving them new positions.
	 */
	public void removeItem(int n) {
		mAppList.remove(n);
		notifyDataSetChanged();
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		buttonViewHolder holder;
		// A recycled row already carries its holder in the tag, so findViewById runs only once per
		// row.
		if (convertView != null) {
			holder = (buttonViewHolder) convertView.getTag();
		} else {
			convertView = mInflater.inflate(R.layout.chapterslist, null);
			holder = new buttonViewHolder();
			holder.bookname = (TextView) convertView.findViewById(valueViewID[0]);
			holder.buttonDelwdsc = (ImageButton) convertView.findViewById(valueViewID[1]);
			convertView.setTag(holder);
		}

		HashMap<String, Object> appInfo = mAppList.get(position);
		String bookname = (String) appInfo.get(keyString[0]);
		// The value stored under keyString[1] must be an Integer drawable ID; a missing key
		// unboxes null and throws NullPointerException.
		int bid = (Integer) appInfo.get(keyString[1]);
		String bookid = (String) appInfo.get(keyString[2]);
		holder.bookname.setText(bookname);
		holder.buttonDelwdsc.setImageResource(bid);
		// A new listener on every bind, because a recycled button must act on the item now shown,
		// not on the one it showed before.
		holder.buttonDelwdsc.setOnClickListener(new lvButtonListener(position, bookname, bookid));

		return convertView;
	}

	// 缓存View，提高UI效率
	private class buttonViewHolder {
		TextView bookname;
		ImageButton buttonDelwdsc;
	}

	class lvButtonListener implements View.OnClickListener {
		private int position;
		private String bookname;
		private String bookid;

		lvButtonListener(int pos, String bookname1, String bookid1) {
			position = pos;
			bookname = bookname1;
			bookid = bookid1;
		}

		/**
		 * Nothing is deleted until the positive button is pressed.
		 */
		public void onClick(View v) {
			new AlertDialog.Builder(mActivity)
			.setTitle("是否删除该收藏")
			.setMessage("您确定要删除《" + bookname + "》吗？")
			.setIcon(R.drawable.icon)
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					//从数据库中删除收藏
					MyDbHelper myDbHelper = new MyDbHelper(mActivity);
					myDbHelper.open();
					// The success toast appears only when deleteNote reports true. The row below
					// is removed whether or not the delete succeeded.
					if (myDbHelper.deleteNote(bookid)) {
						Toast.makeText(mActivity, "提示：删除收藏成功", Toast.LENGTH_LONG).show();
					}
					myDbHelper.close();
					// Uses the position captured at bind time. The refresh in removeItem rebinds
					// visible rows, so their listeners get the shifted positions.
					removeItem(position);
				}
			})
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				// Empty handler: the dialog closes itself and the list is left as it was.
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.show();
		}
	}
}
