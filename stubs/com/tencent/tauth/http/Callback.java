// 代用品：代替 QQ 互联 SDK（com.tencent.tauth）的结果回调。
package com.tencent.tauth.http;

public abstract class Callback {
	//成功
	public abstract void onSuccess(Object obj);
	//失败：错误码和错误信息
	public abstract void onFail(int ret, String msg);
	//取消
	public abstract void onCancel(int flag);
}
