// 代用品：代替 QQ 互联 SDK（com.tencent.tauth）的取 openid 接口。
// 不联网：没有 access token 时回调 onFail，有则回调 onSuccess，openid 由 token 算出。
package com.tencent.tauth;

import com.tencent.tauth.http.Callback;

public class TencentOpenAPI {
	public static void openid(String accessToken, Callback callback) {
		if (accessToken == null || accessToken.length() == 0) {
			callback.onFail(-1, "未登录");
			return;
		}
		//由 token 算出的 openid
		callback.onSuccess(Integer.toHexString(accessToken.hashCode()).toUpperCase());
	}
}
