/*
 * Binds chapter maps to rows with a title and download button, highlighting the row whose position
 * equals selectItem. Each bind attaches an lvButtonListener holding the row's file name and URL. A
 * click checks external storage and prepares the directory and file on the UI thread. It then runs
 * the static download method on a new thread and reports the outcome with a toast posted back
 * through runOnUiThread. download streams the response into the file, reports the running byte
 * count, and deletes the file on any exception.
 */
package com.quarerex.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.quarerex.utility.DownloadProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 章节列表的适配器：每行一个下载按钮，在后台线程中把该章节下载到存储卡的 SDCardSaveMp3Dir 目录，
 * 文件名为 ItemOtherInfoTitle + ".mp3"；选中的行高亮显示。
 */
public class downloadButtonAdapter extends BaseAdapter {
	private LayoutInflater mInflater;// 得到一个LayoutInfalter对象用来导入布局
	private ArrayList<HashMap<String, Object>> mAppList;
	private String[] keyString; // 存放数据的键名：0 标题，1 下载图标，2 保存的文件名，3 下载地址
	/**
	 * Index 0 is the title TextView and index 1 the download ImageButton of each row.
	 */
	private int[] valueViewID;
	private Activity mActivity;
	/**
	 * -1 matches no row, since positions start at 0, so nothing is highlighted until setSelectItem
	 * is called.
	 */
	private int selectItem = -1;

	public downloadButtonAdapter(Context c, ArrayList<HashMap<String, Object>> appList,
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

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Does not refresh the list. The caller must trigger notifyDataSetChanged, or wait for a
	 * rebind, before the highlight moves.
	 */
	public void setSelectItem(int selectItem) {
		this.selectItem = selectItem;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		buttonViewHolder holder;
		if (convertView != null) {
			holder = (buttonViewHolder) convertView.getTag();
		} else {
			convertView = mInflater.inflate(R.layout.chapterslist, null);
			holder = new buttonViewHolder();
			holder.title = (TextView) convertView.findViewById(valueViewID[0]);
			holder.buttonDownload = (ImageButton) convertView.findViewById(valueViewID[1]);
			convertView.setTag(holder);
		}

		HashMap<String, Object> appInfo = mAppList.get(position);
		// The icon value must be an Integer resource ID; a missing key unboxes null and throws
		// NullPointerException.
		int bid = (Integer) appInfo.get(keyString[1]);
		holder.title.setText((String) appInfo.get(keyString[0]));
		holder.buttonDownload.setImageResource(bid);
		// The listener captures this item's file name and URL, so a recycled button always
		// downloads the item now shown.
		holder.buttonDownload.setOnClickListener(new lvButtonListener(
				(String) appInfo.get(keyString[2]), (String) appInfo.get(keyString[3])));

		// 设置选中项的背景色
		if (position == selectItem) {
			convertView.setBackgroundColor(Color.LTGRAY);
		} else {
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}
		return convertView;
	}

	// 缓存View，提高UI效率
	private class buttonViewHolder {
		TextView title;
		ImageButton buttonDownload;
	}

	class lvButtonListener implements View.OnClickListener {
		private String mp3name;
		private String downloadUrl;

		lvButtonListener(String mp3name1, String downloadUrl1) {
			mp3name = mp3name1;
			downloadUrl = downloadUrl1;
		}

		public void onClick(View v) {
			// Without mounted external storage, only a toast is shown and no thread is started.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				Toast.makeText(mActivity, R.string.sdcarderror, Toast.LENGTH_LONG).show();
				return;
			}
			// The resource text is appended directly to the storage root path with no separator
			// added, so it must begin with one.
			File saveDir = new File(Environment.getExternalStorageDirectory().getPath()
					+ mActivity.getString(R.string.SDCardSaveMp3Dir));
			// The mkdirs result is not checked. If the directory still does not exist, opening the
			// file fails inside download, which then returns false.
			if (!saveDir.exists()) {
				saveDir.mkdirs();
			}
			// An existing file of the same name is truncated when FileOutputStream opens it.
			final File mp3file = new File(saveDir, mp3name + ".mp3");
			Toast.makeText(mActivity, "开始下载", Toast.LENGTH_SHORT).show();

			// 在后台线程中下载，结果在UI线程中提示
			new Thread(new Runnable() {
				public void run() {
					// Progress is only written to the log; the UI hears only the final result.
					final boolean ok = download(downloadUrl, mp3file, new DownloadProgressListener() {
						public void onDownloadSize(int size) {
							Log.d("downloadButtonAdapter", mp3file.getName() + "：已下载 " + size + " 字节");
						}
					});
					// Toasts must be shown from the UI thread. ok is final so this inner Runnable
					// can read it.
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(mActivity, ok ? "下载完成" : "下载失败", Toast.LENGTH_LONG).show();
						}
					});
				}
			}).start();
		}
	}

	// 下载到文件，每读一块报告一次已下载的字节数；失败时删除不完整的文件
	private static boolean download(String downloadUrl, File file, DownloadProgressListener listener) {
		try {
			// For HTTP error responses, getInputStream throws an IOException, which lands in the
			// catch below and yields false.
			HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
			try {
				InputStream is = conn.getInputStream();
				FileOutputStream fos = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				int downloadSize = 0;
				int len;
				// read returns -1 at end of stream. The count passed on is cumulative: chunks of
				// 8192 and 3000 bytes report 8192, then 11192.
				while ((len = is.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
					downloadSize += len;
					listener.onDownloadSize(downloadSize);
				}
				fos.close();
				is.close();
				// The finally block disconnects on both the success path and the exception path.
				return true;
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			// Any failure, including the file failing to open, removes whatever partial file
			// exists and reports false.
			e.printStackTrace();
			file.delete();
			return false;
		}
	}
}
