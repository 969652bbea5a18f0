/*
 * Drives a five-tab footer bar for the activity passed in, with the constructor recording which
 * tab (1 to 5) that activity is. LoadFootMenuOnClick looks every view up by id in the activity, so
 * the activity's layout must already contain them. It colours the current tab's label green and
 * the other four white, swaps the current tab's icon for its selected drawable, and sets the top
 * title for tabs 2 to 5. It then attaches click listeners that open the tab's activity and finish
 * the current one, except on the tab already shown.
 */
package com.quarerex.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FootMenu {
	private Activity mActivity;
	/**
	 * title is the header label; the five Font labels and the five title_00N icons line up with
	 * the five containers below in the same order.
	 */
	private TextView title,PhbFont,WdsjFont,YsskFont,ZzbfFont,BdzyFont;
	private LinearLayout title_phb,title_wdsj,title_yssk,title_zzbf,title_bdzy;
	private ImageView title_001,title_002,title_003,title_004,title_005;
	/**
	 * Expected range is 1 to 5; any other value falls to the empty default branch, so nothing is
	 * highlighted, the title is left alone, and all five tabs navigate when tapped.
	 */
	private int  menuNumber;

	public FootMenu(Activity activity,int i) {
		mActivity = activity;
		menuNumber = i;
	}

	public void LoadFootMenuOnClick() {
		title = (TextView)mActivity.findViewById(R.id.view_top);
		
        title_phb = (LinearLayout)mActivity.findViewById(R.id.Phb);
        title_wdsj = (LinearLayout)mActivity.findViewById(R.id.Wdsj);
        title_yssk = (LinearLayout)mActivity.findViewById(R.id.Yssk);
        title_zzbf = (LinearLayout)mActivity.findViewById(R.id.Zzbf);
        title_bdzy = (LinearLayout)mActivity.findViewById(R.id.Bdzy);
        
        title_001 = (ImageView)mActivity.findViewById(R.id.title_001);
        title_002 = (ImageView)mActivity.findViewById(R.id.title_002);
        title_003 = (ImageView)mActivity.findViewById(R.id.title_003);
        title_004 = (ImageView)mActivity.findViewById(R.id.title_004);
        title_005 = (ImageView)mActivity.findViewById(R.id.title_005);
        
        PhbFont = (TextView)mActivity.findViewById(R.id.PhbFont);
        WdsjFont = (TextView)mActivity.findViewById(R.id.WdsjFont);
        YsskFont = (TextView)mActivity.findViewById(R.id.YsskFont);
        ZzbfFont = (TextView)mActivity.findViewById(R.id.ZzbfFont);
        BdzyFont = (TextView)mActivity.findViewById(R.id.BdzyFont);
        
        // Case 1 never calls setText, so on the first tab the header keeps whatever text the
        // layout gives it.
        switch(menuNumber){
        case 1:
        	// Color.argb(255, 116, 178, 5) is a fully opaque green marking the active tab; every
        	// other label is reset to white so only one stands out.
        	PhbFont.setTextColor(Color.argb(255, 116, 178, 5));
        	WdsjFont.setTextColor(Color.WHITE);
        	YsskFont.setTextColor(Color.WHITE);
        	ZzbfFont.setTextColor(Color.WHITE);
        	BdzyFont.setTextColor(Color.WHITE);
        	// Only the active tab's icon is replaced; the other four keep the drawables set in the
        	// layout.
        	title_001.setImageResource(R.drawable.title_1_2);
        	break;
        case 2:
        	title.setText("在线书库");
        	PhbFont.setTextColor(Color.WHITE);
        	WdsjFont.setTextColor(Color.argb(255, 116, 178, 5));
        	YsskFont.setTextColor(Color.WHITE);
        	ZzbfFont.setTextColor(Color.WHITE);
        	BdzyFont.setTextColor(Color.WHITE);
        	title_002.setImageResource(R.drawable.title_2_2);
        	break;
        case 3:
        	title.setText("我的书架");
        	PhbFont.setTextColor(Color.WHITE);
        	WdsjFont.setTextColor(Color.WHITE);
        	YsskFont.setTextColor(Color.argb(255, 116, 178, 5));
        	ZzbfFont.setTextColor(Color.WHITE);
        	BdzyFont.setTextColor(Color.WHITE);
        	title_003.setImageResource(R.drawable.title_3_2);
        	break;
        case 4:
        	title.setText("热门搜索");
        	PhbFont.setTextColor(Color.WHITE);
        	WdsjFont.setTextColor(Color.WHITE);
        	YsskFont.setTextColor(Color.WHITE);
        	ZzbfFont.setTextColor(Color.argb(255, 116, 178, 5));
        	BdzyFont.setTextColor(Color.WHITE);
        	title_004.setImageResource(R.drawable.title_4_2);
        	break;
        case 5:
        	title.setText("更多设置");
        	PhbFont.setTextColor(Color.WHITE);
        	WdsjFont.setTextColor(Color.WHITE);
        	YsskFont.setTextColor(Color.WHITE);
        	ZzbfFont.setTextColor(Color.WHITE);
        	BdzyFont.setTextColor(Color.argb(255, 116, 178, 5));
        	title_005.setImageResource(R.drawable.title_5_2);
        	break;
        default:
        }
		// Each listener checks menuNumber against its own tab, so tapping the current tab does
		// nothing. Targets follow the container order: Phb opens ActivityPhb, Wdsj opens
		// ActivityYssk, Yssk opens ActivityBookDownloadList, Zzbf opens ActivityBookSearch and
		// Bdzy opens ActivityOtherMore.
		title_phb.setOnClickListener (new View.OnClickListener() {
			public void onClick(View v) {  
				if(menuNumber!=1){
					Intent intent = new Intent();
					intent.setClass(mActivity, ActivityPhb.class);
					mActivity.startActivity(intent);
					// Finishing the current activity after starting the next one means back does
					// not return to the previous tab.
					mActivity.finish();
				}
			}  
		});
		title_wdsj.setOnClickListener (new View.OnClickListener() {
			public void onClick(View v) {  
				if(menuNumber!=2){
					Intent intent = new Intent();
					intent.setClass(mActivity, ActivityYssk.class);
					mActivity.startActivity(intent);
					mActivity.finish();
				}
			}  
		});
		title_yssk.setOnClickListener (new View.OnClickListener() {
			public void onClick(View v) {  
				if(menuNumber!=3){
					Intent intent = new Intent();
					intent.setClass(mActivity, ActivityBookDownloadList.class);
					mActivity.startActivity(intent);
					mActivity.finish();
				}
			}  
		});
		title_zzbf.setOnClickListener (new View.OnClickListener() {
			public void onClick(View v) {  
				if(menuNumber!=4){
					Intent intent = new Intent();
					intent.setClass(mActivity, ActivityBookSearch.class);
					mActivity.startActivity(intent);
					mActivity.finish();
				}
			}  
		});
		title_bdzy.setOnClickListener (new View.OnClickListener() {
			public void onClick(View v) {  
				if(menuNumber!=5){
					Intent intent = new Intent();
					intent.setClass(mActivity, ActivityOtherMore.class);
					mActivity.startActivity(intent);
					mActivity.finish();
				}
			}  
		});
	}
}
