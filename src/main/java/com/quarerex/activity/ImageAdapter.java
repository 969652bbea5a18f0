/*
 * Adapter for the home carousel Gallery that maps every position onto the URL list by remainder,
 * so several images loop without end. Each view uses the bitmap cached in the activity, or a
 * placeholder while the bitmap downloads once on a background thread. When a download finishes,
 * the bitmap is cached and the adapter refreshes.
 */
package com.quarerex.activity;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.HashSet;
import java.util.List;

/**
 * 首页轮播图的适配器：多于一张图时无限循环（位置对图片数取余）。
 * 图片缓存在 ActivityPhb.imagesCache 中，下载完成前显示 "background_non_load"。
 * 轮播图当前显示的位置通过 ActivityPhb.changePointView 告知，焦点圆点和点击都以它为准。
 */
public class ImageAdapter extends BaseAdapter {
	private List<String> urls;
	private ActivityPhb activity;
	// 已开始下载的图片地址，每个地址只下载一次
	private HashSet<String> loadingUrls = new HashSet<String>();

	public ImageAdapter(List<String> urls, ActivityPhb activity) {
		this.urls = urls;
		this.activity = activity;
		// 选中项变化（滑动、自动轮播）时移动焦点圆点
		activity.images_ga.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The remainder maps the huge Gallery position back to an image index; with 3
				// images, position 7 moves the dot to index 1.
				ImageAdapter.this.activity.changePointView(position % ImageAdapter.this.urls.size());
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	public int getCount() {
		// Integer.MAX_VALUE lets the Gallery scroll as if endless; with one image or none, the
		// real size is returned and there is no loop.
		if (urls.size() > 1) {
			return Integer.MAX_VALUE;
		}
		return urls.size();
	}

	public Object getItem(int position) {
		return urls.get(position % urls.size());
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new ImageView(activity);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setLayoutParams(new Gallery.LayoutParams(
					Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT));
		}
		// With 3 URLs, position 7 shows urls.get(1).
		String url = urls.get(position % urls.size());
		Bitmap image = activity.imagesCache.get(url);
		if (image == null) {
			image = activity.imagesCache.get("background_non_load");
			loadImage(url);
		}
		imageView.setImageBitmap(image);
		return imageView;
	}

	// 在后台线程下载图片，完成后在UI线程放入缓存并刷新
	private void loadImage(final String url) {
		// add returns false for a URL already started, so a view shown again while loading does
		// not begin a second download; a failed download stays in the set and is not tried again.
		if (!loadingUrls.add(url)) {
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				final Bitmap bitmap = ImageAndTextListAdapter.loadImageFromUrl(url);
				if (bitmap == null) {
					return;
				}
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// The cache is written on the UI thread, the same thread getView reads it
						// on, and notifyDataSetChanged makes the Gallery show the new bitmap.
						activity.imagesCache.put(url, bitmap);
						notifyDataSetChanged();
					}
				});
			}
		}).start();
	}
}
