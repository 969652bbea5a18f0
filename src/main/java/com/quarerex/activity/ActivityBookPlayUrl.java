/*
 * Plays an online audiobook chapter by chapter and drives a playback service purely through
 * broadcasts. onCreate reads the book id, name, starting chapter index and a string array from the
 * launching intent, shows a cover with a drawn reflection, wires the buttons, registers receivers
 * for status, play time, end of track, favourites, errors and call pause/resume, then starts the
 * chosen chapter. Chapter changes from the buttons, the end-of-track receiver and onCreate go
 * through PlayMp3SendBroadcast, which reads the shared chapter list at currentListItem and sends a
 * play command. A DelayThread1 tick posts to mHandle1 about once a second, which broadcasts a
 * play-time request; UpdateReceiverPlayTime turns each reply into seek bar progress and mm:ss
 * labels. onDestroy saves the book and chapter to SharedPreferences and unregisters the receivers.
 */
package com.quarerex.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.kyview.AdViewInterface;
import com.kyview.AdViewLayout;
import com.quarerex.utility.CheckString;
import com.quarerex.utility.IntentParam;
import com.quarerex.utility.MusicPlayServices;
import com.quarerex.utility.MyDbHelper;
import com.quarerex.utility.SingletonChaptersList;
import com.quarerex.utility.UtilityClass;
import com.tencent.tauth.TencentOpenAPI;
import com.tencent.tauth.http.TDebug;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implementing AdViewInterface lets the ad layout created in onCreate call back into onClickAd and
 * onDisplayAd.
 */
public class ActivityBookPlayUrl extends Activity implements AdViewInterface { 
	/**
	 * Each of these seven receivers is created and registered in onCreate and unregistered in
	 * onDestroy; they are kept as fields so the same instance can be passed to unregisterReceiver.
	 */
	private UpdateReceiver receiver;
	private UpdateReceiverPlayTime updateReceiverPlayTime;
	private Mp3CallPhonePause mp3CallPhonePause;
	private Mp3CallPhonePlay mp3CallPhonePlay;
	private Chongbomp3 congbomp3;
	private UpdateShouCangHongXin updateShouCangHongXin;
	private AutoPlayNextReceiver autoPlayNextReceiver;	
	/**
	 * Progress is in seek bar units, not milliseconds: UpdateReceiverPlayTime scales milliseconds
	 * into it and the stop-tracking handler sends it together with the bar's max so the position
	 * can be scaled back.
	 */
	private SeekBar sBar;	
	private ImageView a_temp_book_big;											  												
	private ImageButton playPauseBtn; //播放/暂停 按钮对象
	private ImageButton wyscBtn;
	private ImageButton mp3upBtn; //上一个 按钮
	private ImageButton mp3downBtn; //下一个 按钮
	private ImageButton resultBtn; //返回 按钮							  
	private TextView playing_title; //应用名字						
	private TextView playing_chapter; //当前正在播放章节
	private TextView booktitle; //当前正在播放名字
	private TextView playingtime; //当前播放时间
	private TextView playzongtime; //当前播放总时间
	private View.OnClickListener listener,listenerresult,listenerupdown,listenerWysc;
	/**
	 * Stays null until PlayMp3SendBroadcast first runs; the play button treats null as nothing
	 * started yet and begins from chapter 0.
	 */
	private Uri nowPlay; //当前播放音频文件 
	/**
	 * Each entry is read through the keys ItemTitle, playtime (seconds, as text) and playaddress
	 * (the stream URL); SetListView appends entries with the same keys.
	 */
	private ArrayList<HashMap<String, Object>> playlistItem;
	private ProgressBar proBar_large;	
	/**
	 * Parsed from bundlexyz[3] and clamped to at least 1.
	 */
	private int zongPage=0; //总页数
	/**
	 * Zero-based index into playlistItem; it decides the enabled/disabled images of the previous
	 * and next buttons and is saved on destroy.
	 */
	private int currentListItem=0; //当前播放章节ID
	/**
	 * Last status received by UpdateReceiver, or -1 when that broadcast had no status extra; the
	 * play button maps it to the next command.
	 */
	private int status; //记录状态
	/**
	 * Replaced by startProgressUpdate each time, so onStop stops only the most recent instance.
	 */
	private DelayThread1 dThread=new DelayThread1();
	private String bookid;
	private String bookname;
	/**
	 * Indices read in this class: 0 to 4 are saved in onDestroy, 1 is the title text, 2 the cover
	 * URL, 3 the page count, 4 the chapter count used by PlayMp3SendBroadcast, and 6 the play
	 * mode.
	 */
	private String[] bundlexyz=null;
	/**
	 * Length of the current chapter in seconds, taken from its playtime entry; multiplied by 1000
	 * wherever milliseconds are needed.
	 */
	private int mp3time=0; //音频文件秒数
	private UtilityClass myUtilityClass=new UtilityClass();
	/**
	 * Set once in onCreate from the database; while false, the heart button opens the favourite
	 * screen instead of showing a toast.
	 */
	private boolean isShouCang=false; //判断是否收藏过
	private AuthReceiver qqsharereceiver;
	/********************************************分享到QQ空间****************************************/
 	public static final int PROGRESS = 0; //请求进度对话框ID
	public String mAppid = "YOUR_QQ_APP_ID";
	public String mOpenId;
	/**
	 * Filled by AuthReceiver when an authorization broadcast carries an access token.
	 */
	public String mAccessToken;
 	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_book_play_url);
        /***加载广告start***/
		LinearLayout layout=(LinearLayout)findViewById(R.id.adLayout);   
		// Everything below, including the receiver registrations and button wiring, runs only when
		// the layout contains adLayout.
		if (layout != null){
			AdViewLayout adViewLayout=new AdViewLayout(this, "YOUR_ADVIEW_SDK_KEY");
			// Passing this activity as the interface is what routes ad events to onClickAd and
			// onDisplayAd.
			adViewLayout.setAdViewInterface(this);     
			layout.addView(adViewLayout);   
			layout.invalidate();
			/***加载广告end***/	
	        registerIntentReceivers();  
	        /********************************************分享到QQ空间****************************************/
	        findViewById(R.id.add_share).setOnClickListener(new AddShareClickListener(this));
	        a_temp_book_big=(ImageView) findViewById(R.id.a_temp_book_big);
			playing_title=(TextView) findViewById(R.id.playing_title); 
			playing_chapter=(TextView) findViewById(R.id.playing_chapter); 
			resultBtn=(ImageButton) findViewById(R.id.btn_return); 
	        playPauseBtn=(ImageButton) findViewById(R.id.playorpause); 
	        wyscBtn=(ImageButton) findViewById(R.id.hongxin);
	        mp3upBtn=(ImageButton) findViewById(R.id.mp3up); 
			mp3downBtn=(ImageButton) findViewById(R.id.mp3down);
			playingtime=(TextView) findViewById(R.id.playingtime); 
			playzongtime=(TextView) findViewById(R.id.playzongtime); 
	        sBar=(SeekBar) findViewById(R.id.seekb);
	        proBar_large=(ProgressBar) findViewById(R.id.ProgressBar04);
	        booktitle=(TextView) findViewById(R.id.view_top);
			//接收传递的URL
	        Bundle bundle = this.getIntent().getExtras(); 
	        // chapterid arrives as text and is parsed with Integer.valueOf, so a non-numeric value
	        // throws NumberFormatException here.
	        if(bundle!=null) { 
	        	bookid=bundle.getString("bookid");
	        	bookname=bundle.getString("bookname");
	        	bundlexyz=bundle.getStringArray("bundlexyz");
	        	currentListItem=Integer.valueOf(bundle.getString("chapterid"));
	        } 
	        /*********加载图书标题*********/
	        booktitle.setText(bookname);
	        //显示大图start
	        final String imageUrl=bundlexyz[2];
	        // The cover URL is split at fixed offset 35: the first 35 characters are the prefix
	        // and the tail is the file name, whose first two characters also form a subdirectory.
	        // For a tail ab123.jpg, imageDirUrl becomes prefix + ab/ab123.jpg. A URL shorter than
	        // 37 characters throws StringIndexOutOfBoundsException.
	        String imagePrefix=imageUrl.substring(0, 35);
	        String imageDir=bundlexyz[2].substring(35, 37);
	        String imageFileName=bundlexyz[2].substring(35);
	        String imageDirUrl=imagePrefix+imageDir+"/"+imageFileName;
	        // With external storage mounted, covers are looked up in the sndatingshuimages folder
	        // under the name bookid_filename; without it, the subdirectory form of the URL is
	        // downloaded instead.
	        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){  
	        		File pathSDCard =  Environment.getExternalStorageDirectory(); //获取扩展存储设备的文件目录
	            	String imagesPath = pathSDCard.getPath()+"/"+"sndatingshuimages";
	            	/*在SD卡中建立图书封面图片文件夹*/
	            	File destDir=new File(imagesPath); 
	            	if (!destDir.exists()) {  
	            		// mkdir creates only the last folder, which is enough because the storage
	            		// root already exists.
	            		destDir.mkdir();  
	   	         	}
	            	String coverPath=pathSDCard.getPath()+"/"+"sndatingshuimages"+"/"+bookid+"_"+imageFileName;
	            	File coverFile = new  File(coverPath);
	            	// Lookup order: the exact cached name first, then any file CoverFilter accepts
	            	// for this book, and only if neither exists a download.
	            	if(coverFile.exists())
		            {	
	            		a_temp_book_big.setImageBitmap(createReflectedImage(((BitmapDrawable) Drawable.createFromPath(coverPath)).getBitmap()));	
		            }else{
		            	File[] files=destDir.listFiles(new CoverFilter());
		            	if (files.length>0) {
		            		// Takes the first match; listFiles gives no ordering, so with several
		            		// files for one book any of them may be shown.
		            		a_temp_book_big.setImageBitmap(createReflectedImage(((BitmapDrawable) Drawable.createFromPath(files[0].toString())).getBitmap()));
						}else {
	            			// When nothing is cached, the plain URL is downloaded, not the
	            			// subdirectory form used in the unmounted case.
	            			new mytaskToImage().execute(imageUrl); //执行AsyncTask
						}
		            }
                }else{
                	new mytaskToImage().execute(imageDirUrl); //执行AsyncTask	
                }
	        //加载大图end
	        
	        /*********加载图书标题*********/
	        String title=bundlexyz[1];
	        // Strips the book name out of the title text, e.g. a title equal to bookname becomes
	        // empty and the check below falls back to bookname; whitespace left after removal
	        // still counts as a non-empty title.
	        title=title.replace(bookname, "");
	        if(title.length()<1){
	        	title=bookname;
	        }
	        playing_title.setText(title);  
	        // Throws NumberFormatException if bundlexyz[3] is not an integer.
	        zongPage=Integer.valueOf(bundlexyz[3]); //总页数
	        if(zongPage<1){ zongPage=1; }
	        /*****加载内容****/
	        playlistItem=SingletonChaptersList.getInstanceUrl().GetChaptersListUrl();
		    // Only the disabled images are chosen for the next button here; the enabled next image
		    // comes from the layout or later updates.
		    if (currentListItem==0) {
		    	mp3upBtn.setImageResource(R.drawable.mp3up_no);
			}else {
				mp3upBtn.setImageResource(R.drawable.mp3up);	
			}
		    if (currentListItem==playlistItem.size()-1) {
		    	mp3downBtn.setImageResource(R.drawable.mp3down_no);
			}
		    /***********判断当前图书是否收藏***********/
		    MyDbHelper m=new MyDbHelper(this);
			// A nonzero result from fetchNote for this book id counts as already favourited, which
			// turns the heart red.
			m.open();
			if (m.fetchNote(bookid)!=0) {
				isShouCang=true;
				wyscBtn.setImageResource(R.drawable.hongxin_1);  
			}
			m.close();
			
	        /********监听***********/
		    //暂停/播放
	        listener=new View.OnClickListener() {
	  			// Before anything has played, a tap starts chapter 0. Afterwards the last status
	  			// selects the command: playing sends pause, paused sends play, stopped sends play
	  			// with the chapter URI and restarts progress polling, and any other value,
	  			// including -1 before any status arrives, sends stop.
	  			public void onClick(View v) {
	  				// 播放列表为空时
					if (playlistItem != null) {
						if (nowPlay == null) {
							currentListItem=0;
							//判断是否处于第一个小节
							if (currentListItem==0) {
								mp3upBtn.setImageResource(R.drawable.mp3up_no);
							}else {
								mp3upBtn.setImageResource(R.drawable.mp3up);	
							}
							//判断是否处于最后一个小节
							if (currentListItem==playlistItem.size()-1) {
								mp3downBtn.setImageResource(R.drawable.mp3down_no);
							}else {
								mp3downBtn.setImageResource(R.drawable.mp3down);	
							}
							PlayMp3SendBroadcast(currentListItem,true);
						} else {
							// The switch handles only the playorpause id, so a click from any
							// other view sends this default play command.
							int cmd = IntentParam.CMD_PLAY;
							Intent intent = new Intent("toServicesnda"); //创建Intent对象
					  		switch (v.getId()) {
								case R.id.playorpause:
									// 播放
									if (status == IntentParam.STATUS_PLAYING) { cmd = IntentParam.CMD_PAUSE; }
										// 暂停
										else if (status == IntentParam.STATUS_PAUSED) {
											cmd = IntentParam.CMD_PLAY;
										} else if (status == IntentParam.STATUS_STOPPED) {
											startProgressUpdate();
											// Only the stopped branch attaches the chapter URI;
											// pause and resume send the bare command.
											intent.setData(nowPlay);
											cmd = IntentParam.CMD_PLAY;
										} else {
											cmd = IntentParam.CMD_STOP;
										}
									break;
							}
							//将命令和列表索引添加到Intent中											
							intent.putExtra("cmd", cmd);
							//发送广播，将被Service组件中的BroadcastReceiver接收到							
							sendBroadcast(intent);
						}
						
					} else {
						Toast.makeText(ActivityBookPlayUrl.this,"当前播放列表为空", Toast.LENGTH_LONG).show();
					}
	  			}
	  		};
	  		//上一章/下一章
	  		listenerupdown=new View.OnClickListener() {
	  			// Returns early at either end of the list, so no broadcast is sent, e.g. pressing
	  			// next at index size-1 does nothing. A real move updates both button images and
	  			// starts the new chapter as a fresh play.
	  			public void onClick(View v) {
	  				// 播放列表为空时
					if (playlistItem != null) {
						switch (v.getId()) {
						case R.id.mp3up:
							// 上一张
							if (currentListItem > 0) {
								currentListItem = currentListItem - 1;
							} else {
								return;
							}
							break;
						case R.id.mp3down:
							// 下一张
							if (currentListItem < playlistItem.size() - 1) {
								currentListItem = currentListItem + 1;
							} else {
								return;
							}
							break;
						default:
							return;
						}
						//判断是否处于第一个小节
						if (currentListItem==0) {
							mp3upBtn.setImageResource(R.drawable.mp3up_no);
						}else {
							mp3upBtn.setImageResource(R.drawable.mp3up);	
						}
						//判断是否处于最后一个小节
						if (currentListItem==playlistItem.size()-1) {
							mp3downBtn.setImageResource(R.drawable.mp3down_no);
						}else {
							mp3downBtn.setImageResource(R.drawable.mp3down);	
						}
						PlayMp3SendBroadcast(currentListItem,true);
					} else {
						Toast.makeText(ActivityBookPlayUrl.this, "当前播放列表为空",Toast.LENGTH_LONG).show();
					}
	  			}
	  		};
	  		
	  		//标记收藏
	  		listenerWysc=new View.OnClickListener(){
	  			// When not yet favourited, opens ActivityBookWysc with the book id; the red heart
	  			// is set later by UpdateShouCangHongXin.
	  			public void onClick(View v) {
	  				if (isShouCang==false) {
	  					Intent i=new Intent(ActivityBookPlayUrl.this,ActivityBookWysc.class);
	  					Bundle bundle=new Bundle();
	  					bundle.putString("bookid", bookid);	  					
	  					i.putExtras(bundle);
	  					startActivity(i);
	  				}else {
	  					Toast.makeText(ActivityBookPlayUrl.this, "该图书已经收藏", Toast.LENGTH_LONG).show();
	  				}						
	  			}
	  		};
	  		
	  		//返回
	  		listenerresult=new View.OnClickListener() {
	  			// finish leads to onDestroy, which saves the current chapter and unregisters the
	  			// receivers.
	  			public void onClick(View v) {
	  				//销毁当前activity
	  				 finish();
	  			}
	  		};
	  		playPauseBtn.setOnClickListener(listener);
	  		mp3upBtn.setOnClickListener(listenerupdown);
	  		mp3downBtn.setOnClickListener(listenerupdown);
	  		wyscBtn.setOnClickListener(listenerWysc); 
	  		resultBtn.setOnClickListener(listenerresult);
	        //注册广播接收器
	        //注册Service发送过来的广播接收器
	  		receiver = new UpdateReceiver();
        	// Listens for play status changes, handled by UpdateReceiver.
        	IntentFilter filter = new IntentFilter(); //创建IntentFilter对象
        	filter.addAction("toActivitysnda");
        	registerReceiver(receiver, filter);	
        	//注册Service发送过来的广播接收器，播放时间
	        updateReceiverPlayTime = new UpdateReceiverPlayTime(); //创建BroadcastReceiver
        	// Listens for play-time replies to the requests that mHandle1 sends.
        	IntentFilter filter1 = new IntentFilter(); //创建IntentFilter对象
        	filter1.addAction("toActivityplaytimesnda");
        	registerReceiver(updateReceiverPlayTime,filter1);
        	//注册Service发送过来的广播接收器，自动播放下一条
	        autoPlayNextReceiver=new AutoPlayNextReceiver();
	        // This activity listens on this action; a broadcast on it with an isOver extra above
	        // zero advances to the next chapter.
	        IntentFilter filter2=new IntentFilter();
	        filter2.addAction("toServiceplaynextmp3snda");
	        registerReceiver(autoPlayNextReceiver, filter2);
	        //注册图书收藏广播接收器
	        updateShouCangHongXin=new UpdateShouCangHongXin();
	        // Listens for the favourite-saved broadcast that turns the heart red.
	        IntentFilter filter4=new IntentFilter();
	        filter4.addAction("toActivityBookPlayUrlShouCang");
	        registerReceiver(updateShouCangHongXin, filter4);
	        //注册重播提示广播接收器
	        congbomp3=new Chongbomp3();
	        // Listens for the broadcast that shows the cannot-play toast.
	        IntentFilter filter5=new IntentFilter();
	        filter5.addAction("toServiceurlchongbomp3");
	        registerReceiver(congbomp3, filter5);    
	        //注册电话暂停广播接收器
	        mp3CallPhonePause=new Mp3CallPhonePause();
	        // Listens for the broadcast that stops MusicPlayServices.
	        IntentFilter filter6=new IntentFilter();
	        filter6.addAction("toServiceurlmp3pause");
	        registerReceiver(mp3CallPhonePause, filter6);
	        //注册电话播放广播接收器
	        mp3CallPhonePlay=new Mp3CallPhonePlay();
	        // Listens for the broadcast that starts MusicPlayServices again.
	        IntentFilter filter7=new IntentFilter();
	        filter7.addAction("toServiceurlmp3play");
	        registerReceiver(mp3CallPhonePlay, filter7);	        
	        //拖动事件
	        sBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
				public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				}
		
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
		
				// Seeks only when the finger is released. The extras carry the position as a
				// fraction of the bar plus the total length in ms: dest 25 of sMax 100 with
				// mp3time 200 describes a quarter of 200000 ms, 50000 ms.
				public void onStopTrackingTouch(SeekBar seekBar) {
					//播放
					int dest=seekBar.getProgress();
					int sMax=sBar.getMax();
					Intent intent=new Intent("toServiceseekbarsnda");				
					intent.putExtra("dest", dest);
					intent.putExtra("sMax", sMax);
					intent.putExtra("mp3time", mp3time*1000);
					sendBroadcast(intent);					
				}    	
	
	        })
	        ;
        	//音频文件是否是预播放的
	        if(Integer.valueOf(bundlexyz[6])<10){
	        	// A bundlexyz[6] below 10 starts the chapter fresh; 10 or more makes
	        	// PlayMp3SendBroadcast pass that value as cmdType. onDestroy saves 9999 under a6.
	        	PlayMp3SendBroadcast(currentListItem,true);
	        }else {
	        	PlayMp3SendBroadcast(currentListItem,false);
			}
		}	
		
    }
    
    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onRestart() {
		// onStop cleared the polling flag, so polling must be restarted with a new thread when the
		// activity comes back.
		super.onRestart();
		//重新开启线程
		this.startProgressUpdate();
	}
	
    @Override
	protected void onResume() {
        super.onResume();
    }
	
    @Override
	protected void onPause() {
        super.onPause();	
    }
	
    @Override
	protected void onStop(){
        // Stops play-time polling while the activity is hidden; playback in the service is not
        // touched.
        super.onStop();
        //关闭线程
        dThread.stopCurrentThread();
    }
    
	@Override
	protected void onDestroy() {  
		super.onDestroy();	
		//保存退出时音频播放时间和章节ID
		SharedPreferences runService = getSharedPreferences("savaexitbookinfo", 0);
		SharedPreferences.Editor editor=runService.edit();
		editor.putString("bookid", bookid);
		editor.putString("bookname", bookname);
		editor.putString("chapterid", String.valueOf(currentListItem));
		editor.putString("a0", bundlexyz[0]);
		editor.putString("a1", bundlexyz[1]);
		editor.putString("a2", bundlexyz[2]);
		editor.putString("a3", bundlexyz[3]);
		editor.putString("a4", bundlexyz[4]);
		//增加字段记录上次浏览的页码
		editor.putString("a5", String.valueOf(currentListItem/20+1));
		//增加字段标记在线播放
		editor.putString("a6", String.valueOf(9999));
		// a5 is currentListItem/20+1, so indexes 0 to 19 give page 1 and index 45 gives page 3; a6
		// is always 9999. commit writes synchronously before the receivers are unregistered.
		editor.commit();
		//注销广播接收器		
		unregisterReceiver(receiver);	
		// Each receiver registered in onCreate must be unregistered once; unregistering one that
		// was never registered throws IllegalArgumentException.
		unregisterReceiver(updateReceiverPlayTime);
		unregisterReceiver(autoPlayNextReceiver);
		unregisterReceiver(updateShouCangHongXin);
		unregisterReceiver(congbomp3);
		unregisterReceiver(mp3CallPhonePause);
		unregisterReceiver(mp3CallPhonePlay);
		// The authorization receiver is unregistered only if registerIntentReceivers created it.
		if (qqsharereceiver!=null) {
			unregisterIntentReceivers();
		}
     }	
	
	//发送播放播放广播
	private void PlayMp3SendBroadcast(int position,boolean isNewPlay){
		dThread.stopCurrentThread(); //停止当前线程
		// playtime must be an integer number of seconds, or Integer.valueOf throws.
		mp3time=Integer.valueOf(playlistItem.get(position).get("playtime").toString());
		nowPlay = Uri.parse(playlistItem.get(position).get("playaddress").toString());
		playing_chapter.setText(playlistItem.get(position).get("ItemTitle").toString()); //设置显示的正在播放文字		
		if(currentListItem<1){
			mp3upBtn.setImageResource(R.drawable.mp3up_no);
		}
		// The last chapter is judged by the count in bundlexyz[4], not by the list size: a count
		// of 30 disables next at index 29.
		if (Integer.valueOf(bundlexyz[4])-1==currentListItem) {
			mp3downBtn.setImageResource(R.drawable.mp3down_no);
		}
		proBar_large.setIndeterminate(true); //设置进度
		proBar_large.setVisibility(View.VISIBLE); //显示等待按钮
        Intent intent = new Intent("toServicesnda"); //创建Intent对象
        intent.setData(nowPlay);
        int cmd = IntentParam.CMD_PLAY; //表示将要进行的操作
        intent.putExtra("cmd", cmd);
        // Fresh plays send only the URI and command; otherwise the value of bundlexyz[6] goes
        // along as cmdType.
        if(isNewPlay==false){
        	intent.putExtra("cmdType", Integer.valueOf(bundlexyz[6]));
        }
        sendBroadcast(intent);
        startProgressUpdate(); //开始线程 
	}
	
    /**
     * 开始进度条更新的方法
     */
    public void startProgressUpdate() {
    	dThread.stopCurrentThread(); //停止上次的线程，每次用新的线程：刚停下的旧线程还在休眠，看不到同一个标志的变化
    	dThread=new DelayThread1();
    	dThread.setFlag(true); //启动线程
		// The runnable's own flag controls the loop, so a new instance is created each time;
		// clearing an old instance's flag cannot stop a new thread.
		new Thread(dThread).start(); 	
    }
	   
    
    /**
     * Turns each volume element into a map with the same keys the player reads and appends it to
     * playlistItem, which is the shared singleton list. Names are cut by CheckString.bSubstring to
     * 200; if that throws, the full name is kept.
     */
    private void SetListView(Document doc) {	
    	//在volume节点中循环，取出数据

		NodeList nodes = doc.getElementsByTagName("volume");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element element = (Element) nodes.item(i);
			String Name = element.getAttribute("name");
			try {
				Name = CheckString.bSubstring(Name, 200);
			} catch (Exception e) {
				e.printStackTrace();
			}
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemTitle", Name);
			map.put("downloadico", R.drawable.download);
			// The extra name field gets a leading underscore, e.g. name Chapter1 is stored as
			// _Chapter1.
			map.put("ItemOtherInfoTitle", "_"
					+ element.getAttribute("name"));
			map.put("ItemOtherInfoDownloadUrl", element
					.getAttribute("downloadurl"));
			map.put("playtime", element.getAttribute("time"));
			map.put("playaddress", element.getAttribute("playerurl"));
			System.out.println("正在加载："+Name);
			playlistItem.add(map);
		}		
	}
    
    //情景一：采用远方文件
  	private Bitmap returnBitMap(String url) {
  		
  		// Returns null when the connection or read throws IOException or when decodeStream cannot
  		// decode the data; callers then fall back to a bundled image.
  		URL myFileUrl =null;   
  		Bitmap bitmap=null; 
  		
  		try {   
  		 myFileUrl = new URL(url);   
  		} catch (MalformedURLException e) {   
  		 e.printStackTrace();   
  		}   
  		  
  		try {   
  		 HttpURLConnection conn =(HttpURLConnection)myFileUrl.openConnection();   
  		 conn.setDoInput(true);//用于输入   
  		 conn.connect(); //连接   
  		 InputStream is = conn.getInputStream();   //得到输入流
  		 bitmap = BitmapFactory.decodeStream(is);   //加载图片解码为位图
		 is.close(); //关闭输入流
		 	   
  		} catch (IOException e) {   
  		 e.printStackTrace();   
  		}  
  		
		return bitmap;		
  	}
  	
    //实现图片倒影
  	private Bitmap createReflectedImage(Bitmap originalImage) {
		
  		//源图片的高度和宽度
		final int width = originalImage.getWidth();
		// Output is the image, a 2-pixel gap, then a flipped strip a quarter of the height tall.
		// For a 200x300 cover the result is 200x377, and the strip is rows 75 to 149 of the source
		// turned upside down.
		final int height = originalImage.getHeight();
		
        final int reflectionGap = 2; //图片与倒影分割距离

		//产生Matrix，其将用于缩放原件创建倒影
		Matrix matrix = new Matrix();
		// A y scale of -1 mirrors vertically, which is what turns the copied strip into a
		// reflection.
		matrix.preScale(1, -1);
		
		//创建原图1/4高度的倒影。 它不包括合成的影响
		Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0,
				height / 4, width, height / 4, matrix, false);
				
		//新创建一个图像（新增倒影）
		Bitmap bitmapWithReflection = Bitmap.createBitmap(width,(height + (height / 4) + reflectionGap), Bitmap.Config.ARGB_8888);
		//创建画布来绘制上面的bitmapWithReflection
		Canvas canvas = new Canvas(bitmapWithReflection);
		//卷原始图像进入窗口的左上角
		canvas.drawBitmap(originalImage, 0, 0, null);
		
		//绘制原始图像和倒影图像之间的间隔
		Paint defaultPaint = new Paint();
		// The gap uses a default Paint, so it is painted opaque black.
		canvas.drawRect(0, height, width, height + reflectionGap, defaultPaint);

		//卷反射图象间隙
		canvas.drawBitmap(reflectionImage, 0, height + reflectionGap, null);
		
		//画影线几何图形，具有垂直向下的线性渐变，从半透明至完全透明
		Paint paint = new Paint(); 
		// The gradient runs from alpha 0x70 at the bottom of the original down to alpha 0 at the
		// bottom of the result, with white color channels.
		LinearGradient shader = new LinearGradient(0,originalImage.getHeight(), 0, 
				bitmapWithReflection.getHeight(), 0x70ffffff, 0x00ffffff,Shader.TileMode.MIRROR);

		// DST_IN keeps what is already drawn but multiplies its alpha by the shader's, so the gap
		// and reflection fade to transparent while the color of the drawn pixels stays.
		paint.setShader(shader);
		
		//设置权限样式
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

		//放置阴影图区
		canvas.drawRect(0, height, width, bitmapWithReflection.getHeight(), paint);
		
		//返回创建成功的图片
		return bitmapWithReflection;
	}
  	//加载章节列表
  	class mytask extends AsyncTask<String, Object, Object> {
  		/**
  		 * Shows the spinner before the background fetch; onPostExecute runs on the UI thread, so
  		 * SetListView and the toast touch views safely from there.
  		 */
  		protected void onPreExecute() {
  			super.onPreExecute();
  			proBar_large.setIndeterminate(true); //设置进度
  			proBar_large.setVisibility(View.VISIBLE); //显示等待按钮
  		}

  		protected Object doInBackground(String... params) {
  			// GetBooks returns a Document or null; a null result is reported as no network.
  			return myUtilityClass.GetBooks(params[0]);
  		}

  		protected void onPostExecute(Object result) {
  			Document doc=(Document)result;
  			if(doc!=null){
  				SetListView(doc);
  			}else{
  				Toast.makeText(ActivityBookPlayUrl.this, "当前没有可用的网络，无法加载数据...", Toast.LENGTH_LONG).show();
  			}
  			proBar_large.setVisibility(View.GONE); //等待按钮不显示
  		}
  	}
  	//读取相册图片  
  	class mytaskToImage extends AsyncTask<String, Object, Object> {  			
  		/**
  		 * Downloads off the UI thread; a null result falls back to the bundled a_temp_book_big
  		 * drawable so a cover is always shown.
  		 */
  		protected Object doInBackground(String... params) { 
  			return returnBitMap(params[0]);  
  		}  			
  			  			
  		protected void onPostExecute(Object result) {  
  			Bitmap a_temp_book_80=(Bitmap)result;
  			if(a_temp_book_80==null){
  				a_temp_book_80=((BitmapDrawable) getResources().getDrawable(R.drawable.a_temp_book_big)).getBitmap();
  			}
  			a_temp_book_big.setImageBitmap(createReflectedImage(a_temp_book_80));    	        
  		}  			
	}	
  	
  	/********************************************分享到QQ空间****************************************/
  	private void registerIntentReceivers() {
		// Receives the result of browser-based authorization sent on com.tencent.auth.BROWSER;
		// onDestroy unregisters it.
		qqsharereceiver = new AuthReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.tencent.auth.BROWSER");
		registerReceiver(qqsharereceiver, filter);
	}
	private void unregisterIntentReceivers() {
        unregisterReceiver(qqsharereceiver);
    }
	public class AuthReceiver extends BroadcastReceiver{
		private static final String TAG = "AuthReceiver";

		@Override
		public void onReceive(Context context, Intent intent) {
			// Of the extras read, only access_token drives behaviour; without it the broadcast is
			// ignored.
			Bundle exts = intent.getExtras(); 
			String raw  = exts.getString("raw");
			String access_token = exts.getString("access_token");
			String expires_in = exts.getString("expires_in");
			String error = exts.getString("error");
			String error_description = exts.getString("error_description");
			
			if(access_token != null){
				mAccessToken = access_token;
				//start invoke openid api
				if(!isFinishing()){
					// The dialog is skipped while the activity is finishing, since showing it then
					// could fail.
					showDialog(PROGRESS);
				}
			    TencentOpenAPI.openid(access_token, new com.tencent.tauth.http.Callback(){
					@Override
					public void onCancel(int flag) {
					}

					@Override
					public void onSuccess(final Object obj) {
								
						// openid callbacks may run off the UI thread, so dismissing the dialog is
						// posted back with runOnUiThread.
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								dismissDialog(PROGRESS);
							}
						});
						
					}

					@Override
					public void onFail(final int ret, final String msg) {
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								dismissDialog(PROGRESS);
								// On failure the message from the callback is shown through
								// TDebug.msg with the application context.
								TDebug.msg(msg, getApplicationContext());
							}
						});
					}
			    	
			    });
		   }
	    }
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only PROGRESS builds a dialog; any other id returns null. The framework keeps the built
		// dialog per id for later showDialog calls.
		Dialog dialog = null;
        switch (id) {
        case PROGRESS: 
            dialog = new ProgressDialog(this);  
            ((ProgressDialog) dialog).setMessage("请求中,请稍等...");
            break;
        default: 
            break;  
        }  
        return dialog;

	}
	/**
	 * Builds a scrollable text dialog on each call; show is skipped while finishing and any
	 * exception from it is swallowed so a closing window does not crash the activity.
	 */
	public void showMessage(final String title, final String msg) {
		final Dialog dialog = new Dialog(this);
		ScrollView mScrollView = new ScrollView(this);
		TextView mTextView = new TextView(this);
		mTextView.setText(msg);
		mScrollView.addView(mTextView);
		dialog.setContentView(mScrollView);
		dialog.setTitle(title);
		if (!isFinishing() && dialog.isShowing() == false) {
			try {
				dialog.show();
			} catch (Exception e) {
			}
		}
	}
	/********************************************结束分享到QQ空间****************************************/
	public class UpdateShouCangHongXin extends BroadcastReceiver{
		/**
		 * Only the heart image changes here; isShouCang keeps its earlier value.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// 更新当前收藏标记
			 wyscBtn.setImageResource(R.drawable.hongxin_1);  					
		}
	}
	//重复播放mp3文件的广播
	public class Chongbomp3 extends BroadcastReceiver{
		@Override
		public void onReceive(Context context,Intent intent){
			// Toast shown when the broadcast reports that the audio cannot be played.
			Toast.makeText(ActivityBookPlayUrl.this, "此音频不能播放，请反馈给我们", Toast.LENGTH_LONG).show();
		}		
	}
	//电话IDEL时播放的广播
	public class Mp3CallPhonePlay extends BroadcastReceiver{
		@Override
		public void onReceive(Context context,Intent intent){
			// Starting MusicPlayServices again when the call ends lets the service resume its
			// work.
			Intent i=new Intent(context, MusicPlayServices.class);
			startService(i);	
		}		
	}
	//电话RINGING和OFFHOOK时停止的广播
	public class Mp3CallPhonePause extends BroadcastReceiver{
		@Override
		public void onReceive(Context context,Intent intent){	
			// Stopping MusicPlayServices ends its playback while a call rings or is active.
			Intent i=new Intent(context, MusicPlayServices.class);
			stopService(i);
		}		
	}
	//音频播放结束后自动播放下一条广播
	public class AutoPlayNextReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {		
			// Advances only when isOver is above 0 and a later chapter exists; a missing extra
			// reads as -1, and the last chapter stops, so no broadcast is sent in those cases.
			boolean isPlay = false;
			int isOver=intent.getIntExtra("isOver",-1);
			// 判断是否全部播放完成
			if (isOver>0) {
				if (currentListItem < playlistItem.size() - 1) {
					currentListItem = currentListItem + 1;
					isPlay = true;
				}
			}
			if (isPlay == false) {
				return;
			}
			//判断是否处于第一个小节
			if (currentListItem==0) {
				mp3upBtn.setImageResource(R.drawable.mp3up_no);
			}else {
				mp3upBtn.setImageResource(R.drawable.mp3up);	
			}
			//判断是否处于最后一个小节
			if (currentListItem==playlistItem.size()-1) {
				mp3downBtn.setImageResource(R.drawable.mp3down_no);
			}else {
				mp3downBtn.setImageResource(R.drawable.mp3down);	
			}
			PlayMp3SendBroadcast(currentListItem,true);
		}
	}	
  	
	//更新播放时间广播
	public class UpdateReceiverPlayTime extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			// Example: playingtime 125000 ms with mp3time 200 shows 02:05 of 03:20, and with a bar
			// max of 100 the progress is 125000*100/200000 = 62. A total of 0 divides by 1
			// instead, avoiding division by zero. Minutes above 99 print with more digits.
			int playingtime1 = intent.getIntExtra("playingtime", -1); // 获得播放的位置
			int playzongtime1 = mp3time*1000;//音频的总时间			
			int percentSecondaryProgress = intent.getIntExtra(
					"percentSecondaryProgress", 0);
			// 换算成秒
			int ss=playingtime1/1000;
			int musicTime=playzongtime1/1000;

			// 计算零件的总时间
			int zz_1 = musicTime / 60;
			int zz_2 = musicTime % 60;
			// 计算现在时正在播放的时间
			int bb_1 = ss / 60;
			int bb_2 = ss % 60;
			
			
			// 事件零件的重新整理
			String zz_11 = "";
			String zz_22 = "";
			if (zz_1 < 10) {
				zz_11 = "0" + zz_1;
			} else {
				zz_11 = zz_1 + "";
			}
			if (zz_2 < 10) {
				zz_22 = "0" + zz_2;
			} else {
				zz_22 = zz_2 + "";
			}
			
			//事件零件的重新整理
			String bb_11 = "";
			String bb_22 = "";
			if (bb_1 < 10) {
				bb_11 = "0" + bb_1;
			} else {
				bb_11 = bb_1 + "";
			}
			if (bb_2 < 10) {
				bb_22 = "0" + bb_2;
			} else {
				bb_22 = bb_2 + "";
			}
			String zongshijian=zz_11 + ":" + zz_22 ;
			String bofangshijian=bb_11 + ":" + bb_22 ;

			final int position = playingtime1;
			final int mMax = playzongtime1;
			final int sMax = sBar.getMax();

			final int x;
			if (mMax != 0) {
				x = (position * sMax) / mMax;
			} else {
				x = (position * sMax) / 1;
			}
			sBar.setProgress(x);
			sBar.setSecondaryProgress(percentSecondaryProgress);
			
			//如果第二进度条大于0，说明获得数据缓存，等待按钮不显示
			if(percentSecondaryProgress>0){
				proBar_large.setVisibility(View.GONE); //等待按钮不显示
			}
			
			playingtime.setText(bofangshijian + ""); // 显示当前正在播放的时间
			playzongtime.setText(zongshijian + ""); // 显示当前播放的总时间
		}

	}
	
	/* 播放状态变化的广播接收器 */
	public class UpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {			
			// A missing status stores -1, matches no case and changes no view, but the next
			// play-button tap then sends stop.
			status = intent.getIntExtra("status", -1); //获得状态信息
			switch (status) {
				case IntentParam.STATUS_PLAYING:
					playPauseBtn.setImageResource(R.drawable.pause);
					break;
				case IntentParam.STATUS_PAUSED:
					playPauseBtn.setImageResource(R.drawable.play);
					break;
				// Stopped resets the bar and elapsed label; the total label keeps its last value.
				case IntentParam.STATUS_STOPPED:
					sBar.setProgress(0);
					playingtime.setText("00:00");
					playPauseBtn.setImageResource(R.drawable.play);
			}
		}
	}
	
	/**
	 * Accepts names beginning with bookid_, the same prefix onCreate uses for the cached cover
	 * path, so any cached cover of this book matches.
	 */
	class CoverFilter implements FilenameFilter
	{
		public boolean accept(File dir,String name)
		{
			return (name.startsWith(bookid+"_"));

		}
	}
	//实现多线程
    public class DelayThread1 extends Thread {  
        /**
         * volatile so a flag cleared on the UI thread is seen by the polling loop.
         */
        private volatile boolean flag;  
        public void setFlag(boolean flag){
        	this.flag=flag; 
        }
        @Override  
        public void run() {  
            // Spins until more than 300 ms have passed, then sleeps 1000 ms and posts a message.
            // Starting at t0, the first message goes out near t0+1301; after that each check
            // passes at once, so messages follow about every 1000 ms. A flag cleared during the
            // sleep still lets that one message through.
            long start = System.currentTimeMillis();                 
            while (flag) {  
               long tmpstart = System.currentTimeMillis();  
               if(tmpstart - start > 300) {  
            	   start = System.currentTimeMillis();  
	               try {  
	                   sleep(1000); //线程休眠1000毫秒  
	               } catch (InterruptedException e) {  
	                   e.printStackTrace();  
	               }                 
                   mHandle1.sendEmptyMessage(0);   
       	   }  
          }     
      }  
      /**
       * Only clears the flag; the loop exits at its next check, after any sleep in progress ends.
       */
      public synchronized void stopCurrentThread() {  
          this.flag = false;  
      } 
    }
    
  //每隔1秒发送一个空消息给mHandle1  
    private Handler mHandle1 = new Handler(){              
        // The Handler is created on the main thread, so this runs there; each message broadcasts a
        // play-time request, and UpdateReceiverPlayTime handles the updates that arrive on
        // toActivityplaytimesnda.
        public void handleMessage(Message msg) { 
        	Intent intent=new Intent("toServiceplaytimesnda");
        	sendBroadcast(intent);        	         
        }  
        
    };
    
    /**
     * Ad callbacks required by AdViewInterface; both do nothing.
     */
    public void onClickAd(){};
    //动态加载广告
	public void onDisplayAd(){};
}
