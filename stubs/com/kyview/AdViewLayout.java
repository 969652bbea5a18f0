// 代用品：代替 AdView 广告 SDK（com.kyview）的广告条。
// 不联网：只是一条固定高度的横幅（“广告”字样），显示时回调 onDisplayAd，点击时回调 onClickAd。
package com.kyview;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdViewLayout extends FrameLayout {
	private AdViewInterface adViewInterface;

	/**
	 * This stub ignores keyAdView and never loads an ad, unlike the real SDK, which uses the key
	 * to fetch its ad configuration.
	 */
	public AdViewLayout(Activity activity, String keyAdView) {
		super(activity);
		//广告条文字，高50dp
		TextView adText = new TextView(activity);
		adText.setText("广告");
		adText.setTextColor(Color.BLACK);
		adText.setGravity(Gravity.CENTER);
		adText.setBackgroundColor(Color.rgb(255, 204, 0));
		int height = (int) (50 * activity.getResources().getDisplayMetrics().density);
		addView(adText, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height));
		//点击广告
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (adViewInterface != null)
					adViewInterface.onClickAd();
			}
		});
	}

	public void setAdViewInterface(AdViewInterface adViewInterface) {
		this.adViewInterface = adViewInterface;
	}

	//显示到屏幕上时通知广告已显示
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (adViewInterface != null)
			adViewInterface.onDisplayAd();
	}
}
