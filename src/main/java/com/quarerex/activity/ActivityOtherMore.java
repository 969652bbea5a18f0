/*
 * Settings page that sets up the bottom navigation bar and asks for confirmation when Back is
 * pressed.
 */
package com.quarerex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

//更多设置
public class ActivityOtherMore extends Activity
{
	private FootMenu footMenu;
	private ExitSdna exitSdna;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_other_more);

		//类
		footMenu=new FootMenu(ActivityOtherMore.this, 5);
		exitSdna=new ExitSdna(ActivityOtherMore.this);

		//为底面导航栏的按钮添加事件
		footMenu.LoadFootMenuOnClick();
	}

	//按返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		//按的是返回键并且是按下的动作
		if ((keyCode  == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
		{
			exitSdna.showTips();
		}
		return false;
	}
}
