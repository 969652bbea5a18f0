/*
 * Shows the play-list layout with an ad banner whose config never expires and which reports back
 * to this activity through AdViewInterface.
 */
package com.selrorio;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quarerex.activity.R;

public class Invoker extends Activity implements AdViewLayout.AdViewInterface{
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bdzyplaylist);
		
		//创建广告条，并设置监听AdViewInterface
		LinearLayout layout1=(LinearLayout)findViewById(R.id.adLayout);
		
		//设为永不过期
		AdViewManager.setConfigExpireTimeout(-1);
		AdViewLayout adViewLayout = new AdViewLayout(this, "ADVIEW_SDK_KEY_PLACEHOLDER");
		// Registers this activity as the listener, so the ad view can call adViewGeneric.
		adViewLayout.setAdViewInterface(this);

		RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layout1.addView(adViewLayout,layoutParams);
        layout1.invalidate();
	
	}

	/**
	 * Callback from the ad view; it only writes an error-level log line.
	 */
	public void adViewGeneric() {
		Log.e("AdView SDK","In adViewGeneric()");
	}
}
