package com.quarerex.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.tencent.tauth.TencentOpenAPI2;
import com.tencent.tauth.http.Callback;

/**
 * Same share flow as the player's URL listener, but bound to ActivityBookPlaySdcard. A click
 * builds a Bundle of fixed title, comment, summary, image and player fields and hands it to
 * TencentOpenAPI2.sendStore with that activity's token and ids. Every result is handled on the UI
 * thread: success dismisses the PROGRESS dialog and toasts, failure toasts the error code and
 * message, and cancel does nothing.
 */
public class AddShareSdcardClickListener implements View.OnClickListener {
	private ActivityBookPlaySdcard mActivity;

	public AddShareSdcardClickListener(ActivityBookPlaySdcard activity) {
		mActivity = activity;
	}

	@Override
	public void onClick(View v) {
		Bundle params = new Bundle();
		params.putString("title", "有声小说第一门户网站");
		// Appending System.currentTimeMillis() after '#' makes the url differ on each click while
		// the page path stays the same.
		params.putString("url",
				"http://web.audiobooks.example/book/class.html?#"
						+ System.currentTimeMillis());
		params.putString(
				"comment",
				"新时代，新的阅读冲击，示例有声网为你带来精彩的听觉盛宴，还等什么快行动吧！！");
		params.putString("summary",
				"示例有声网，中国最大的听书网站。起点、小说阅读网、红袖添香等网站人气超爆作品有声版。网站内容涉及网络文学、鬼故事、儿童、相声、武侠、言情、管理等20个大类");
		params.putString(
				"images",
				"http://photos.example/share/icon.png");
		params.putString("type", "4");
		params.putString("playurl",
				"http://media.example/player/v.swf");
		// The activity's token and ids are read at the moment of the click, not when the listener
		// is constructed.
		TencentOpenAPI2.sendStore(mActivity.getApplicationContext(),
				mActivity.mAccessToken, mActivity.mAppid, mActivity.mOpenId,
				"_self", params, new Callback() {
					@Override
					public void onSuccess(Object obj) {
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// This id must belong to a dialog already created with showDialog;
								// otherwise Activity.dismissDialog throws
								// IllegalArgumentException.
								mActivity
										.dismissDialog(ActivityBookPlaySdcard.PROGRESS);
								Toast toast = Toast.makeText(mActivity,
										"成功分享到QQ空间！", Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							}
						});
					}

					@Override
					public void onFail(final int ret, final String msg) {
						// ret and msg are final so the inner Runnable can capture them for the
						// toast text.
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast toast = Toast.makeText(mActivity,
										"分享失败，错误信息:" + ret + ", " + msg,
										Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							}
						});
					}

					@Override
					public void onCancel(int flag) {
					}
				}, null);
	}
}
