// 代用品：代替应用推荐 SDK（com.quararex.recommend）的入口 RecommendAPI，只有 ActivityPhb 调用的方法。
// 连不上推荐服务：init 返回 false，应用就不打开推荐页；其余方法什么也不做。
package com.quararex.recommend.api;

import android.content.Context;

public class RecommendAPI {
	//初始化：渠道号、api key；推荐服务不可用，返回 false
	public static boolean init(Context context, String channel, String apiKey) {
		return false;
	}

	public static void setSdid(String sdid) {
	}

	public static void setPhoneNum(String phoneNum) {
	}

	public static void setFromPos(Context context, int fromPos) {
	}

	//打开推荐页：服务不可用，什么也不做
	public static void openRecommendActivity(Context context) {
	}
}
