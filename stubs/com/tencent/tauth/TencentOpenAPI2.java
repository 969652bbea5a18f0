// 代用品：代替 QQ 互联 SDK（com.tencent.tauth）的分享到QQ空间接口 sendStore。
// 不联网：没有 access token 时回调 onFail，有则回调 onSuccess（结果为所分享的参数）。
package com.tencent.tauth;

import android.content.Context;
import android.os.Bundle;

import com.tencent.tauth.http.Callback;

public class TencentOpenAPI2 {
	//extra：应用传 null，不用
	public static void sendStore(Context context, String accessToken, String appid, String openid,
			String target, Bundle params, Callback callback, String extra) {
		if (accessToken == null || accessToken.length() == 0) {
			callback.onFail(-1, "未登录");
			return;
		}
		callback.onSuccess(params);
	}
}
