/*
 * Confirmation dialog shared by screens: confirming stops the music service and finishes the given
 * activity, and cancelling only closes the dialog.
 */
package com.quarerex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.quarerex.utility.MusicPlayServices;

/**
 * 退出提示：确定则停止播放服务并关闭当前页面，取消则什么也不变
 */
public class ExitSdna {
	private Activity mActivity;

	//只记下activity，构造时Activity还未初始化，不能使用
	public ExitSdna(Activity activity) {
		mActivity = activity;
	}

	public void showTips() {
		new AlertDialog.Builder(mActivity)
			.setTitle("提示")
			.setMessage(mActivity.getString(R.string.exitinfo))
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					//停止播放服务，退出
					mActivity.stopService(new Intent(mActivity, MusicPlayServices.class));
					mActivity.finish();
				}
			})
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.show();
	}
}
