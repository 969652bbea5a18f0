/*
 * Runs the main ranking screen: a top row of seven title images, a recommendation button, a bottom
 * menu and an auto-advancing image carousel. onCreate builds the views and wires two shared click
 * listeners, then calls init, which turns the static listItemAd entries into parallel per-field
 * lists that feed the carousel adapter, its dot indicators and its click routing. The carousel's
 * current index lives in positon, which is moved only by changePointView and is then read by the
 * item click listener. A Timer started in init posts through autoGalleryHandler every 18 seconds
 * to advance the carousel on the UI thread, and onDestroy cancels it.
 */
package com.quarerex.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.quarerex.utility.SingletonChaptersList;
import com.quarerex.utility.SingletonChaptersListSDCard;
import com.quararex.recommend.api.RecommendAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * @description 排行榜主界面
 */
public class ActivityPhb extends Activity
{
/**
 * Carousel view, looked up in init; the timer task and autoGalleryHandler read it.
 */
public GuideGallery images_ga;//声明自由滚动GuideGallery对象
/**
 * Image addresses handed to ImageAdapter, one per carousel item; the number of dot indicators is
 * taken from its size.
 */
public List<String> urls;
/**
 * c_typeid through c_icon are parallel lists built in init, so index i in each one describes the
 * same listItemAd entry; they stay null if init finds no entries.
 */
public List<String> c_typeid;
public List<String> c_classid;
public List<String> c_classname;
public List<String> c_bookid;
public List<String> c_bookname;
public List<String> c_urladdress;
public List<String> c_icon;

/**
 * Bitmaps keyed by name; init stores the bundled default ad image under "background_non_load".
 */
public HashMap<String, Bitmap> imagesCache;
private FootMenu footMenu;
private ExitSdna exitSdna;
private ProgressBar proBar_large;
private ImageView title_rmph = null,title_xssj = null,title_zmbk = null,
		          title_jpsc = null,title_ppzq = null,title_bjtj = null,
		          title_play = null;
private ImageButton btn_jptj = null;
/**
 * Index of the carousel item whose dot is marked current; only changePointView changes it, and the
 * item click listener routes on this value rather than on the clicked position.
 */
private int positon=0;
/**
 * Created with the activity and scheduled in init; cancelled in onDestroy so its background thread
 * stops posting to the handler.
 */
private Timer autoGallery = new Timer();


@Override
public void onCreate(Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);	

	setContentView(R.layout.main_page_n);
	
	footMenu = new FootMenu(this,1);
	exitSdna = new ExitSdna(this);
	
	imagesCache = new HashMap<String,Bitmap>();
	// Large spinner laid over the content view, centred by the FrameLayout params and hidden right
	// away.
	proBar_large = new ProgressBar(this);  
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);  
    lp.gravity = Gravity.CENTER;  
    addContentView(proBar_large, lp);  
    proBar_large.setVisibility(ProgressBar.GONE);
    
    // The footer menu's click handling is loaded before the rest of the layout is bound.
    footMenu.LoadFootMenuOnClick();//开始装载底部菜单
    
	title_rmph = (ImageView) findViewById(R.id.title_rmph);
	title_xssj = (ImageView) findViewById(R.id.title_xssj);
	title_zmbk = (ImageView) findViewById(R.id.title_zmbk);
	
	title_jpsc = (ImageView) findViewById(R.id.title_jpsc);
	title_ppzq = (ImageView) findViewById(R.id.title_ppzq);
	title_bjtj = (ImageView) findViewById(R.id.title_bjtj);
	
	title_play = (ImageView) findViewById(R.id.title_play);
	
	btn_jptj = (ImageButton) findViewById(R.id.btn_jptj);	

	// Recommendation button: initialises RecommendAPI with a channel id and key, sets its sdid,
	// phone number and source position, and opens the recommendation screen only if init returned
	// true.
	listenerbtn_jptj =  new View.OnClickListener()
	{
		public void onClick(View v)
		{
			boolean bRet = RecommendAPI.init(
					ActivityPhb.this,
					"YOUR_CHANNEL_ID", /* 渠道号 */
					"YOUR_API_KEY" /* api key */
			);
			RecommendAPI.setSdid("1");
			RecommendAPI.setPhoneNum("13900000000");
			RecommendAPI.setFromPos(ActivityPhb.this, 0);
			
			   if (bRet == true) 
			   {
				 RecommendAPI.openRecommendActivity(ActivityPhb.this);
				}
		}
	};
	
	// One listener is shared by all seven title images and branches on the view id. Tabs one to
	// six swap all seven images to the drawable set for that tab and start the books screen with
	// mainYuanQuanTypeid 1 to 6; the play tab leaves the images as they are and resumes the last
	// saved playback instead.
	listenerbtn_yuanquan =  new View.OnClickListener()
	{
		public void onClick(View v)
		{
			boolean goBook=true;
			Intent intent = new Intent(ActivityPhb.this, com.quarerex.activity.ActivityMainYuanQuanBooks.class);
			Bundle bundle = new Bundle();
			// goBook starts true and is cleared only by the play tab, so any other id goes to the
			// books screen.
			switch (v.getId())
			{
			case R.id.title_rmph:
				title_rmph.setImageResource(R.drawable.main_yuan_001_01);
				title_xssj.setImageResource(R.drawable.main_yuan_001_02);
				title_zmbk.setImageResource(R.drawable.main_yuan_001_05);
				title_jpsc.setImageResource(R.drawable.main_yuan_001_07);
				title_ppzq.setImageResource(R.drawable.main_yuan_001_06);
				title_bjtj.setImageResource(R.drawable.main_yuan_001_03);
				title_play.setImageResource(R.drawable.main_yuan_001_04);
				
				bundle.putInt("mainYuanQuanTypeid",1);
				break;
				
			case R.id.title_xssj:
				title_rmph.setImageResource(R.drawable.main_yuan_002_01);
				title_xssj.setImageResource(R.drawable.main_yuan_002_02);
				title_zmbk.setImageResource(R.drawable.main_yuan_002_05);
				title_jpsc.setImageResource(R.drawable.main_yuan_002_07);
				title_ppzq.setImageResource(R.drawable.main_yuan_002_06);
				title_bjtj.setImageResource(R.drawable.main_yuan_002_03);
				title_play.setImageResource(R.drawable.main_yuan_002_04);
				
				bundle.putInt("mainYuanQuanTypeid",2);
				break;
			
			case R.id.title_zmbk:
				title_rmph.setImageResource(R.drawable.main_yuan_003_01);
				title_xssj.setImageResource(R.drawable.main_yuan_003_02);
				title_zmbk.setImageResource(R.drawable.main_yuan_003_05);
				title_jpsc.setImageResource(R.drawable.main_yuan_003_07);
				title_ppzq.setImageResource(R.drawable.main_yuan_003_06);
				title_bjtj.setImageResource(R.drawable.main_yuan_003_03);
				title_play.setImageResource(R.drawable.main_yuan_003_04);

				
				bundle.putInt("mainYuanQuanTypeid",3);
				break;
				
			case R.id.title_jpsc:
				title_rmph.setImageResource(R.drawable.main_yuan_004_01);
				title_xssj.setImageResource(R.drawable.main_yuan_004_02);
				title_zmbk.setImageResource(R.drawable.main_yuan_004_05);
				title_jpsc.setImageResource(R.drawable.main_yuan_004_07);
				title_ppzq.setImageResource(R.drawable.main_yuan_004_06);
				title_bjtj.setImageResource(R.drawable.main_yuan_004_03);
				title_play.setImageResource(R.drawable.main_yuan_004_04);

				
				bundle.putInt("mainYuanQuanTypeid",4);
				break;
				
			case R.id.title_ppzq:
				title_rmph.setImageResource(R.drawable.main_yuan_005_01);
				title_xssj.setImageResource(R.drawable.main_yuan_005_02);
				title_zmbk.setImageResource(R.drawable.main_yuan_005_05);
				title_jpsc.setImageResource(R.drawable.main_yuan_005_07);
				title_ppzq.setImageResource(R.drawable.main_yuan_005_06);
				title_bjtj.setImageResource(R.drawable.main_yuan_005_03);
				title_play.setImageResource(R.drawable.main_yuan_005_04);

				
				bundle.putInt("mainYuanQuanTypeid",5);
				break;
				
			case R.id.title_bjtj:
				title_rmph.setImageResource(R.drawable.main_yuan_006_01);
				title_xssj.setImageResource(R.drawable.main_yuan_006_02);
				title_zmbk.setImageResource(R.drawable.main_yuan_006_05);
				title_jpsc.setImageResource(R.drawable.main_yuan_006_07);
				title_ppzq.setImageResource(R.drawable.main_yuan_006_06);
				title_bjtj.setImageResource(R.drawable.main_yuan_006_03);
				title_play.setImageResource(R.drawable.main_yuan_006_04);

				
				bundle.putInt("mainYuanQuanTypeid",6);
				break;
			case R.id.title_play:
				goBook=false;
				
				break;
			}
			
			
			if(goBook)
			{
			 intent.putExtras(bundle);
	    	 startActivity(intent); 
	    	 ActivityPhb.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
			else
			{
				// The last played book is read from the "savaexitbookinfo" preferences; a missing
				// bookid reads as "0", which fails the > 0 check and shows the empty-history
				// toast. A stored value that is not a number makes Integer.valueOf throw.
				SharedPreferences runService = getSharedPreferences("savaexitbookinfo", 0);
				String runbookid;
		  		runbookid=runService.getString("bookid", "0");
		  		int myrunbookid = Integer.valueOf(runbookid);
		  		
				if((myrunbookid)>0)
				{
				 		// The saved strings a0 to a6 are passed on to the player as the
				 		// "bundlexyz" array.
				 		String[] bundlexyz = new String[7]; 
					       String bookid = runService.getString("bookid", "");
					       String chapterid = runService.getString("chapterid", "");
					       String bookname = runService.getString("bookname", "");	
					       bundlexyz[0]=runService.getString("a0", "");
					       bundlexyz[1]=runService.getString("a1", "");
					       bundlexyz[2]=runService.getString("a2", "");
					       bundlexyz[3]=runService.getString("a3", "");
					       bundlexyz[4]=runService.getString("a4", "");
					       bundlexyz[5]=runService.getString("a5", "");
					       bundlexyz[6]=runService.getString("a6", "");
					       
					       // Ids below 9999999 resume in the URL player and any larger id resumes
					       // in the SD card player. For example, bookid 12345 takes the URL
					       // branch, while 10000000 takes the SD card branch and sends a1 as
					       // "mp3filename". Each branch opens its player only if its singleton
					       // chapter list is non-null and shows the empty-history toast otherwise.
					       if(myrunbookid<9999999) {
					    	SingletonChaptersList s1=SingletonChaptersList.getInstanceUrl();
					       	if(s1.GetChaptersListUrl()!=null){
					        	Intent intent1=new Intent(ActivityPhb.this, com.quarerex.activity.ActivityBookPlayUrl.class);
					     		Bundle bundle1=new Bundle();
					     		bundle1.putStringArray("bundlexyz", bundlexyz);
					     		bundle1.putString("bookid", bookid);
					     		bundle1.putString("chapterid", chapterid);
					     		bundle1.putString("bookname", bookname);
					 	        intent1.putExtras(bundle1);

								startActivity(intent1);	        	
					        	
					    		}else{
					    		Toast.makeText(ActivityPhb.this, "当前您的播放记录为空",
					    		Toast.LENGTH_LONG).show();
					    		}
				    	   }else {
				    		   SingletonChaptersListSDCard s1=SingletonChaptersListSDCard.getInstanceSDCard();
						       	if(s1.GetChaptersListSDCard()!=null){
						        	Intent intent1=new Intent(ActivityPhb.this, com.quarerex.activity.ActivityBookPlaySdcard.class);
						     		Bundle bundle1=new Bundle();
						     		bundle1.putStringArray("bundlexyz", bundlexyz);
						     		bundle1.putString("bookid", bookid);
						     		bundle1.putString("chapterid", chapterid);
						     		bundle1.putString("mp3filename", bundlexyz[1]);
						 	        intent1.putExtras(bundle1);

									startActivity(intent1);	        	
						        	
						    		}else{
						    		Toast.makeText(ActivityPhb.this, "当前您的播放记录为空",
						    		Toast.LENGTH_LONG).show();
						    		}
				    	   }
				 		
					// This runs after either branch, including when only the toast was shown.
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}else{
		    		Toast.makeText(ActivityPhb.this, "当前您的播放记录为空",
		    		Toast.LENGTH_LONG).show();
		    		}
			}
			
		}
	};
	
	// Listeners are assigned in the fields first, then attached, so they must exist before these
	// calls.
	btn_jptj.setOnClickListener(listenerbtn_jptj);
	title_rmph.setOnClickListener(listenerbtn_yuanquan);
	title_xssj.setOnClickListener(listenerbtn_yuanquan);
	title_zmbk.setOnClickListener(listenerbtn_yuanquan);	
	title_jpsc.setOnClickListener(listenerbtn_yuanquan);
	title_ppzq.setOnClickListener(listenerbtn_yuanquan);
	title_bjtj.setOnClickListener(listenerbtn_yuanquan);
	title_play.setOnClickListener(listenerbtn_yuanquan);
	
	// init runs after the views are bound because it looks up the carousel and dot container in
	// the same layout.
	init();//初始化轮播图
}

private View.OnClickListener listenerbtn_jptj ;
private View.OnClickListener listenerbtn_yuanquan ;

/**
 * Static list of carousel entries, read by init. Each map must hold typeid, classid, classname,
 * bookid, bookname, urladdress and icon, because every value is read with toString.
 */
public static ArrayList<HashMap<String, Object>> listItemAd = null;//用于存储相关数据。

//初始化App
private void init()
{
	

	// With no entries, none of the carousel lists, adapter, listener, dots or timer are set up
	// here.
	if(listItemAd!=null){
	//获取轮播数据
	c_typeid = new ArrayList<String>();//初始化
	c_classid = new ArrayList<String>();
	c_classname = new ArrayList<String>();
	c_bookid = new ArrayList<String>();
	c_bookname = new ArrayList<String>();
	c_urladdress = new ArrayList<String>();
	c_icon = new ArrayList<String>();
	
	urls = new ArrayList<String>();
	
	// Copies each entry field by field, so an entry's position is the same in every c_ list and in
	// urls.
	for(int i=0;i<listItemAd.size();i++)
	{
		c_typeid.add(listItemAd.get(i).get("typeid").toString());//类型ID：1代表书架大厅，2代表有声书目录展示图书使用，3代表网页使用
		c_classid.add(listItemAd.get(i).get("classid").toString());//类别ID，仅供typeid=1时候使用
		c_classname.add(listItemAd.get(i).get("classname").toString());//类别名字，仅供classid>0时候使用，用于标题栏标题显示
		c_bookid.add(listItemAd.get(i).get("bookid").toString());//书籍ID，仅供typeid=2时候使用
		c_bookname.add(listItemAd.get(i).get("bookname").toString());//书籍名字，仅供typeid=2时候使用
		c_urladdress.add(listItemAd.get(i).get("urladdress").toString());//网页地址，仅供typeid=3时候使用
		c_icon.add(listItemAd.get(i).get("icon").toString());//图片地址，无论哪个类型都必须填写
		
		//urls存储图片地址,用于滑动浏览
		urls.add(listItemAd.get(i).get("icon").toString());//图片地址，无论哪个类型都必须填写
	}
 
	Bitmap image = BitmapFactory.decodeResource(getResources(),
			R.drawable.ad_main_1);
	imagesCache.put("background_non_load", image);
	
//--轮番滑动gallery组件-------------------------------开始-------
	
	images_ga = (GuideGallery) findViewById(R.id.image_wall_gallery);//获取GuideGallery对象
	// The adapter gets the icon addresses; the bitmap cache is filled first so the default image
	// is in place before the adapter is attached.
	ImageAdapter imageAdapter = new ImageAdapter(urls,this);

	images_ga.setAdapter(imageAdapter);
	images_ga.setOnItemClickListener(new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3)
		{
			
			// The route is chosen by the typeid at positon: 1 opens the bookshelf screen for
			// classid and classname, 2 opens the chapter list for bookid and bookname, and 3 opens
			// urladdress with a VIEW intent. Any other typeid does nothing, and a non-numeric
			// typeid makes Integer.valueOf throw.
			switch(Integer.valueOf(c_typeid.get(positon)))
			{
				case 1://切换到书架大厅
					Intent intent1=new Intent(ActivityPhb.this, com.quarerex.activity.ActivityYsskBooks.class);
					 Bundle bundle1=new Bundle();
					 bundle1.putString("classid",c_classid.get(positon));
					 bundle1.putString("classname",c_classname.get(positon));
					 intent1.putExtras(bundle1);
					 startActivity(intent1);
					 
					 overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					break;
				
				case 2://切换到有声书
					Intent intent=new Intent(ActivityPhb.this, com.quarerex.activity.ActivityChaptersShowList.class);
			     	Bundle bundle=new Bundle();
			     	bundle.putString("bookid",c_bookid.get(positon));
			     	bundle.putString("bookname",c_bookname.get(positon));
			         intent.putExtras(bundle);
			        startActivity(intent);
					 overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					break;
					
				case 3://打开网页链接
				   String Urladdress = c_urladdress.get(positon);
				   
				   Intent intent2 = new Intent("android.intent.action.VIEW");
				   intent2.setData(Uri.parse(Urladdress)); 
				   startActivity(intent2);
				   
					 overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					 break;
			}
		}	
	});
	
	//--焦点
	LinearLayout pointLinear = (LinearLayout) findViewById(R.id.gallery_point_linear);
	// Adds one dot per image, with only the first marked current, which matches the starting value
	// of positon, 0.
	for (int i = 0; i < urls.size(); i++)
	{
		ImageView pointView = new ImageView(this);
		if (i == 0)
			pointView.setBackgroundResource(R.drawable.feature_point_cur);
		else
			pointView.setBackgroundResource(R.drawable.feature_point);
		pointLinear.addView(pointView);
	}
	
	// First run after 18 seconds, then every 18 seconds. The task runs on the Timer thread, so it
	// only computes the next index and posts it to the handler. For example, if item 2 is
	// selected, it sends pos 3.
	autoGallery.schedule(new TimerTask()
    {
    	int gallerypisition = 0;
        public void run() {
	        gallerypisition = images_ga.getSelectedItemPosition() + 1;	        
	        Message msg = new Message();
	     	Bundle date = new Bundle();
	     	date.putInt("pos", gallerypisition);
	     	msg.setData(date);
	     	msg.what = 1;
	     	autoGalleryHandler.sendMessage(msg);
	     }
	}
	, 18000, 18000);
}
	  if(listItemAd==null){
	    	urls = new ArrayList<String>();
	    	
	    	urls.add("");
			Bitmap image = BitmapFactory.decodeResource(getResources(),
					R.drawable.ad_main_1);
			imagesCache.put("background_non_load", image);
			images_ga = (GuideGallery) findViewById(R.id.image_wall_gallery);//获取GuideGallery对象
			ImageAdapter imageAdapter = new ImageAdapter(urls,this);

			images_ga.setAdapter(imageAdapter);
	    }


    
}

/**
 * Runs on the main thread and applies the index from a what == 1 message to the carousel; other
 * message codes are ignored.
 */
private final Handler autoGalleryHandler = new Handler() {
    @Override
    public void handleMessage(Message times) {
        super.handleMessage(times);
        switch (times.what) {
        case 1:
               	    images_ga.setSelection(times.getData().getInt("pos"));
            break;
        }
    }
};

        
//--相应轮播焦点
public void changePointView(int cur)
{
	// Moves the current marker from the dot at positon to the dot at cur, then stores cur. If
	// either index has no child view, for example before any dots exist, nothing changes and
	// positon stays as it was.
	LinearLayout pointLinear = (LinearLayout) findViewById(R.id.gallery_point_linear);
	View view = pointLinear.getChildAt(positon);
	View curView = pointLinear.getChildAt(cur);
	
	if(view==null || curView==null) return;
	
	ImageView pointView = (ImageView) view;
	ImageView curPointView = (ImageView) curView;
	pointView.setBackgroundResource(R.drawable.feature_point);
	curPointView.setBackgroundResource(R.drawable.feature_point_cur);
	positon = cur;
}

public boolean onKeyDown(int keyCode, KeyEvent event) 
{
	// Only the first back press shows the exit prompt; auto-repeat events are ignored. Every key
	// returns false, so none is reported as handled.
	if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) 
	{
		exitSdna.showTips();
	}
	return false;
}

@Override
protected void onDestroy()
{
	super.onDestroy();
	autoGallery.cancel();//停止自动轮播
}
}
