// 代用品：代替 AdView 广告 SDK（com.kyview）的广告条回调接口，只有应用实现的两个方法。
package com.kyview;

public interface AdViewInterface {
	//点击广告
	public void onClickAd();
	//广告显示
	public void onDisplayAd();
}
