// 代用品：代替 QQ 互联 SDK（com.tencent.tauth）的调试提示，只有应用调用的 msg。
package com.tencent.tauth.http;

import android.content.Context;
import android.widget.Toast;

public class TDebug {
	//用 Toast 显示信息
	public static void msg(String msg, Context context) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
