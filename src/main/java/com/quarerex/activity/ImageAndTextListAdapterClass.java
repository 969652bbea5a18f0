/*
 * Subclass that only fixes the two resource IDs handed to ImageAndTextListAdapter; all list
 * behaviour comes from that parent adapter.
 */
package com.quarerex.activity;

import android.app.Activity;
import android.widget.ListView;

import java.util.List;

/**
 * 分类列表的适配器：与 ImageAndTextListAdapter 相同，只是行布局为 booklist_class，默认图片为 default_image_class
 */
public class ImageAndTextListAdapterClass extends ImageAndTextListAdapter {

	public ImageAndTextListAdapterClass(Activity activity, List<ImageAndText> imageAndTexts, ListView listView) {
		super(activity, imageAndTexts, R.layout.booklist_class, R.drawable.default_image_class);
	}
}
