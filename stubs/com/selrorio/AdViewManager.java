// 代用品：代替 AdView 广告 SDK（com.selrorio 包名版）的配置管理类，只有应用调用的 setConfigExpireTimeout。
package com.selrorio;

public class AdViewManager {
	//代用广告条不取配置，没有要过期的东西：什么也不做
	public static void setConfigExpireTimeout(long timeout) {
	}
}
