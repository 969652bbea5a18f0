/*
 * List adapter that shows one row per map, with a text label and an image button. Tapping the
 * button opens a confirmation dialog, deletes the matching file from disk and removes the row. The
 * constructor copies the key names and view ids, and getView binds each row by indexing those
 * arrays. Each bind attaches a new listener that captures the row's position and file details, and
 * confirming the dialog calls removeItem, which changes the list the caller passed in and
 * refreshes the view.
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

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class delBdzyButtonAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;// 得到一个LayoutInfalter对象用来导入布局
	private ArrayList<HashMap<String, Object>> mAppList;
	private buttonViewHolder holder;
	private String[] keyString; // 存放数据的键名
	private int[] valueViewID;
	private Activity mActivity;

	/**
	 * Key order from use in getView: from[0] row text, from[1] an Integer drawable id, from[2]
	 * directory path, from[3] file name, from[4] book id string; to[0] is the TextView id and
	 * to[1] the ImageButton id. Both arrays are copied, but appList is kept by reference.
	 */
	public delBdzyButtonAdapter(Context c, ArrayList<HashMap<String, Object>> appList,
			int resource, String[] from, int[] to,Activity myActivity) {
		mAppList = appList;
		mContext = c;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		keyString = new String[from.length];
		valueViewID = new int[to.length];
		System.arraycopy(from, 0, keyString, 0, from.length);
		System.arraycopy(to, 0, valueViewID, 0, to.length);
		mActivity = myActivity;
	}

	public int getCount() {
		return mAppList.size();
	}

	public Object getItem(int position) {

		return mAppList.get(position);
	}

	public long getItemId(int position) {

		return position;
	}

	/**
	 * n must be a valid index into the list, otherwise ArrayList.remove throws.
	 */
	public void removeItem(int n) {
		mAppList.remove(n);
		notifyDataSetChanged();
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		// A recycled row already carries its holder as its tag, so the child views are not looked
		// up again.
		if (convertView != null) {
			holder = (buttonViewHolder) convertView.getTag();
		} else {
			convertView = mInflater.inflate(R.layout.chapterslist, null);
			holder = new buttonViewHolder();
			holder.mp3filename = (TextView) convertView
					.findViewById(valueViewID[0]);
			holder.buttonDelbdzy = (ImageButton) convertView
					.findViewById(valueViewID[1]);
			convertView.setTag(holder);
		}

		HashMap<String, Object> appInfo = mAppList.get(position);
		if (appInfo != null) {
			String anamett = (String) appInfo.get(keyString[0]);
			String aname = (String) appInfo.get(keyString[3]);
			// Unboxing the Integer throws NullPointerException if the map has no drawable id under
			// from[1].
			int bid = (Integer) appInfo.get(keyString[1]);
			String mp3path = (String) appInfo.get(keyString[2]);
			String bookid = (String) appInfo.get(keyString[4]);
			holder.mp3filename.setText(anamett);
			holder.buttonDelbdzy.setImageDrawable(holder.buttonDelbdzy.getResources().getDrawable(bid));
			// A fresh listener on every bind keeps the captured position and file details matched
			// to the row currently shown.
			holder.buttonDelbdzy.setOnClickListener(new lvButtonListener(
					position,aname,mp3path,bookid));
		}

		return convertView;
	}
		
	// 缓存View，提高UI效率
	private class buttonViewHolder {
		TextView mp3filename;
		ImageButton buttonDelbdzy;
	}

	class lvButtonListener implements View.OnClickListener {

		private int position;
		private String mp3file;
		private String mp3path;
		private String bookid;

		lvButtonListener(int pos, String mp3file1,String mp3path1,String bookid1) {
			position = pos;
			mp3file = mp3file1;
			mp3path = mp3path1;
			bookid = bookid1;
		}

		public void onClick(View v) {

			int vid = v.getId();
			// Every row is inflated from the same layout, so all buttons share one id and this
			// check passes for any row's delete button.
			if (vid == holder.buttonDelbdzy.getId()) {
				new AlertDialog.Builder(mActivity)
				.setTitle("是否删除该MP3文件")
				.setMessage("您确定要删除《" + mp3file +"》吗？")
				.setIcon(R.drawable.icon)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						//删除文件
						File f;
						// Example: path "/sdcard/x", bookid "12", file "a.mp3" gives
						// "/sdcard/x/12_a.mp3"; with bookid "0" it gives "/sdcard/x/a.mp3".
						if (!bookid.equals("0")){
							f = new File(mp3path+"/"+bookid+"_"+mp3file);
						}else{
							f = new File(mp3path+"/"+mp3file);
						}
						if(f.exists()){
							if(f.delete()){
								Toast.makeText(mActivity, "提示：删除MP3文件成功", Toast.LENGTH_LONG)
								.show();
							}
						}
						// The row is removed even when the file is missing or delete fails; the
						// toast appears only on a successful delete.
						removeItem(position);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					// Cancel only closes the dialog, leaving both the file and the row in place.
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.show();
			}
		}

	}

}
