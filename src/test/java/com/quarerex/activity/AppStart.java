/*
 * Runs the app once under Robolectric and prints what the home screen shows. It waits for the load
 * screen to finish, takes the ActivityPhb it started, then collects the title, the five tab
 * labels, each carousel entry from the static ActivityPhb.listItemAd, and the dot count. It prints
 * instead of asserting, so it never fails on the content.
 */
package com.quarerex.activity;

import android.widget.TextView;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * 在 Robolectric 里启动应用（README 的启动命令）：启动页一直运行到首页出现，然后打印首页显示的内容。
 * 需要先启动替身服务器。不属于测试集。
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() {
		ActivityLoadMain load = Robolectric.buildActivity(ActivityLoadMain.class).setup().get();
		// The load screen finishes itself once its start-up work is done; TestSupport.next then
		// builds the activity it started.
		TestSupport.waitFor(load::isFinishing);
		ActivityPhb home = TestSupport.next(load, ActivityPhb.class);
		StringBuilder out = new StringBuilder("首页：" + text(home, R.id.view_top) + "\n底部导航：");
		for (int id : new int[] {R.id.PhbFont, R.id.WdsjFont, R.id.YsskFont, R.id.ZzbfFont, R.id.BdzyFont})
			out.append(' ').append(text(home, id));
		out.append("\n轮播图：");
		// null means the load screen got no carousel data, so the home screen falls back to its
		// default image.
		if (ActivityPhb.listItemAd == null) out.append(" 无法获取（服务器没有启动？）");
		else for (HashMap<String, Object> ad : ActivityPhb.listItemAd)
			out.append("\n  typeid ").append(ad.get("typeid")).append(' ').append(ad.get("classname"))
					.append(ad.get("bookname")).append(ad.get("urladdress")).append(' ').append(ad.get("icon"));
		// Dot count should match the number of carousel entries printed above.
		out.append("\n圆点：").append(((android.widget.LinearLayout) home.findViewById(R.id.gallery_point_linear)).getChildCount());
		System.out.println(out);
	}

	private static CharSequence text(ActivityPhb home, int id) {
		return ((TextView) home.findViewById(id)).getText();
	}
}
