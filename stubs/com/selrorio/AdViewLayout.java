// 代用品：代替 AdView 广告 SDK（com.selrorio 包名版）的广告条及其回调接口 AdViewInterface。
// 不联网：与 com.kyview 版相同的横幅（“广告”字样），显示时回调 adViewGeneric。
package com.selrorio;

import android.app.Activity;

public class AdViewLayout extends com.kyview.AdViewLayout {
	public interface AdViewInterface {
		void adViewGeneric();
	}

	private AdViewInterface adViewInterface;

	public AdViewLayout(Activity activity, String keyAdView) {
		super(activity, keyAdView);
	}

	public void setAdViewInterface(AdViewInterface adViewInterface) {
		this.adViewInterface = adViewInterface;
	}

	//显示到屏幕上时回调
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (adViewInterface != null)
			adViewInterface.adViewGeneric();
	}
}
