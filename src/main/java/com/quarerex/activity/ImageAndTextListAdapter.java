/*
 * Adapter for book lists that fills each row's title and summary at once and loads the row's image
 * on a background task, showing a default image until it arrives. Loaded bitmaps are cached by URL
 * in memory. For real books they are also written as PNG to the sndatingshuimages folder on the
 * card, with a book-id prefix. Because rows are recycled, each image view is tagged with its URL
 * so that a late download only updates a row that still wants it.
 */
package com.quarerex.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

/**
 * 图书列表的适配器（布局 booklist）：每行的图片在后台线程中按地址下载，
 * 下载完成之前或下载失败时显示默认图片。图书的图片同时存到SD卡的 sndatingshuimages 中（bookid_图片文件名），
 * 播放界面和收藏界面从那里读取封面。列表按引用保存，调用者添加数据后 notifyDataSetChanged 即可。
 */
public class ImageAndTextListAdapter extends ArrayAdapter<ImageAndText> {
	private Activity mActivity;
	private int layoutId;
	private int defaultImageId;
	// 已下载的图片，按地址缓存
	private HashMap<String, Bitmap> imageCache = new HashMap<String, Bitmap>();

	public ImageAndTextListAdapter(Activity activity, List<ImageAndText> imageAndTexts, ListView listView) {
		this(activity, imageAndTexts, R.layout.booklist, R.drawable.default_image);
	}

	// 供 ImageAndTextListAdapterClass 指定行布局和默认图片
	protected ImageAndTextListAdapter(Activity activity, List<ImageAndText> imageAndTexts,
			int layoutId, int defaultImageId) {
		// Resource id 0 is passed because getView inflates its own layout and never uses the
		// ArrayAdapter default.
		super(activity, 0, imageAndTexts);
		mActivity = activity;
		this.layoutId = layoutId;
		this.defaultImageId = defaultImageId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mActivity.getLayoutInflater().inflate(layoutId, parent, false);
			holder = new ViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.ItemImage);
			holder.titleView = (TextView) convertView.findViewById(R.id.ItemTitle);
			holder.textView = (TextView) convertView.findViewById(R.id.ItemText);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ImageAndText imageAndText = getItem(position);
		holder.titleView.setText(imageAndText.getTitle());
		holder.textView.setText(imageAndText.getSummary());

		// 行会被 ListView 重用，图片地址记在 ImageView 的 tag 中，下载完成时据此判断该行是否还显示这张图
		String imageUrl = imageAndText.getImageUrl();
		holder.imageView.setTag(imageUrl);
		Bitmap bitmap = imageCache.get(imageUrl);
		if (bitmap != null) {
			holder.imageView.setImageBitmap(bitmap);
		} else {
			holder.imageView.setImageResource(defaultImageId);
			// executeOnExecutor runs downloads in parallel on the thread pool instead of one by
			// one on the default serial executor.
			new LoadImageTask(holder.imageView, imageUrl, imageAndText.getBookid()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		return convertView;
	}

	// 从网络读取图片，失败时返回 null（ImageAdapter 也用它）
	static Bitmap loadImageFromUrl(String imageUrl) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(imageUrl).openConnection();
			try {
				// The stream is decoded directly; a non-image response makes decodeStream return
				// null, and an exception also returns null.
				InputStream is = conn.getInputStream();
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				is.close();
				return bitmap;
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// 缓存View，提高UI效率
	private static class ViewHolder {
		ImageView imageView;
		TextView titleView;
		TextView textView;
	}

	// 异步下载一行的图片
	private class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {
		private ImageView imageView;
		private String imageUrl;
		private String bookid;

		LoadImageTask(ImageView imageView, String imageUrl, String bookid) {
			this.imageView = imageView;
			this.imageUrl = imageUrl;
			this.bookid = bookid;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bitmap = loadImageFromUrl(imageUrl);
			// 分类行的ID为“0”，不是图书，不保存
			if (bitmap != null && !bookid.equals("0")
					&& Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				File dir = new File(Environment.getExternalStorageDirectory(), "sndatingshuimages");
				// mkdir creates only this one folder level and does nothing if it already exists.
				dir.mkdir();
				// Example: book id "42" with a URL ending "/covers/a.jpg" becomes "42_a.jpg",
				// written first as ".42_a.jpg".
				String fileName = bookid + "_" + imageUrl.substring(imageUrl.lastIndexOf('/') + 1);
				// 先写到另一个名字，写完再改名：读封面的界面不会读到写了一半的文件
				File part = new File(dir, "." + fileName);
				try {
					FileOutputStream out = new FileOutputStream(part);
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.close();
					part.renameTo(new File(dir, fileName));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// 失败时保留默认图片
			if (bitmap == null) {
				return;
			}
			// The bitmap is cached even when the row has since been reused, so the next getView
			// for that URL hits the cache.
			imageCache.put(imageUrl, bitmap);
			// The tag check skips rows that now show a different book, so a slow download cannot
			// overwrite another row's image.
			if (imageUrl.equals(imageView.getTag())) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}
}
