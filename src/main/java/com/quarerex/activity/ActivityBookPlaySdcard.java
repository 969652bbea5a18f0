/*
 * Plays the chapters of one book that are stored as files on the SD card, and drives a separate
 * player service only through broadcasts. onCreate builds the playlist from the file names in the
 * download folder, finds the chapter named in the intent, wires the buttons and registers
 * receivers for play status, play time and end of file. A one-second thread asks the service for
 * the play time, and each reply moves the seek bar and time labels. onDestroy saves the current
 * chapter to preferences so it can be resumed, then unregisters all four receivers.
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
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quarerex.utility.IntentParam;
import com.tencent.tauth.TencentOpenAPI;
import com.tencent.tauth.http.TDebug;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

//播放SD卡中下载的章节
public class ActivityBookPlaySdcard extends Activity {
	/**
	 * Each of these receivers is registered in onCreate and unregistered in onDestroy, so they
	 * live exactly as long as the activity.
	 */
	private UpdateReceiver receiver;
	private UpdateReceiverPlayTime updateReceiverPlayTime;
	private AutoPlayNextReceiver autoPlayNextReceiver;
	private SeekBar sBar;
	private ImageButton playPauseBtn; //播放/暂停 按钮对象
	private ImageButton mp3upBtn; //上一个 按钮
	private ImageButton mp3downBtn; //下一个 按钮
	private ImageButton resultBtn; //返回 按钮
	private TextView playing_title; //图书名字
	private TextView playing_chapter; //当前正在播放章节
	private TextView booktitle; //标题
	private TextView playingtime; //当前播放时间
	private TextView playzongtime; //当前播放总时间
	private ArrayList<HashMap<String, Object>> playlistItem; //SD卡中该图书的章节列表
	/**
	 * Stays -1 when the requested file is no longer on the card; onDestroy checks this to skip
	 * saving and unregistering.
	 */
	private int currentListItem=0; //当前播放章节ID
	/**
	 * Set only by UpdateReceiver from the service's reports; before the first report it is 0, so
	 * the play/pause button acts on whatever IntentParam value 0 matches.
	 */
	private int status; //记录状态
	/**
	 * Replaced by a fresh thread on every startProgressUpdate, because a stopped Thread cannot be
	 * started again.
	 */
	private DelayThread1 dThread=new DelayThread1();
	private String bookname;
	/**
	 * Values passed in by the caller; indexes 0 and 2 to 5 are copied back into preferences on
	 * exit, and index 6 decides whether playback resumes.
	 */
	private String[] bundlexyz=null;
	private AuthReceiver qqsharereceiver;
	/********************************************分享到QQ空间****************************************/
	public static final int PROGRESS = 0; //请求进度对话框ID
	public String mAppid = "YOUR_QQ_APP_ID";
	public String mOpenId;
	public String mAccessToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_book_play_sdcard);
		//接收传递的文件名“bookid_mp3filename”，播放列表是卡上该书的全部文件
		Bundle bundle = this.getIntent().getExtras();
		String mp3filename = "";
		if(bundle!=null) {
			bundlexyz=bundle.getStringArray("bundlexyz");
			mp3filename=bundle.getString("mp3filename");
		}
		// The playlist must be built before currentListItem is searched, because the search
		// compares against its entries.
		playlistItem=ReadBookFiles(mp3filename);
		currentListItem=-1;
		for (int i = 0; i < playlistItem.size(); i++) {
			// An entry matches only when rebuilt as bookid_mp3filename; for a file with no book id
			// the key starts with "0_", which is the form ReadBookFiles recognises.
			if ((playlistItem.get(i).get("bookid") + "_" + playlistItem.get(i).get("mp3filename")).equals(mp3filename)) {
				currentListItem = i;
			}
		}
		//文件已不在卡上
		if (currentListItem < 0) {
			Toast.makeText(this, "当前您的播放记录为空", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		registerIntentReceivers();
		/********************************************分享到QQ空间****************************************/
		findViewById(R.id.add_share).setOnClickListener(new AddShareSdcardClickListener(this));
		playing_title=(TextView) findViewById(R.id.playing_title);
		playing_chapter=(TextView) findViewById(R.id.playing_chapter);
		resultBtn=(ImageButton) findViewById(R.id.btn_return);
		playPauseBtn=(ImageButton) findViewById(R.id.playorpause);
		mp3upBtn=(ImageButton) findViewById(R.id.mp3up);
		mp3downBtn=(ImageButton) findViewById(R.id.mp3down);
		playingtime=(TextView) findViewById(R.id.playingtime);
		playzongtime=(TextView) findViewById(R.id.playzongtime);
		sBar=(SeekBar) findViewById(R.id.seekb);
		booktitle=(TextView) findViewById(R.id.view_top);
		/*********加载图书标题：文件名“书名_章节.mp3”的书名部分*********/
		bookname=playlistItem.get(currentListItem).get("mp3filename").toString().split("_")[0];
		booktitle.setText(bookname);
		playing_title.setText(bookname);

		/********监听***********/
		//暂停/播放
		playPauseBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//已停止时重新播放当前文件
				if (status == IntentParam.STATUS_STOPPED) {
					PlayMp3SendBroadcast(currentListItem,true);
					return;
				}
				//播放中则暂停，暂停中则继续播放
				Intent intent = new Intent(IntentParam.TO_SERVICE_SDCARD);
				// isnewmp3 = 1 marks a plain command on the current file, as opposed to 0, which
				// PlayMp3SendBroadcast uses to load a file.
				intent.putExtra("isnewmp3", 1);
				intent.putExtra("cmd", status == IntentParam.STATUS_PLAYING ? IntentParam.CMD_PAUSE : IntentParam.CMD_PLAY);
				//发送广播，将被Service组件中的BroadcastReceiver接收到
				sendBroadcast(intent);
			}
		});
		//上一章/下一章
		View.OnClickListener listenerupdown=new View.OnClickListener() {
			public void onClick(View v) {
				// Presses past the first or last chapter return without sending anything, so the
				// index stays in range.
				if (v.getId() == R.id.mp3up && currentListItem > 0) {
					currentListItem = currentListItem - 1;
				} else if (v.getId() == R.id.mp3down && currentListItem < playlistItem.size() - 1) {
					currentListItem = currentListItem + 1;
				} else {
					return;
				}
				PlayMp3SendBroadcast(currentListItem,true);
			}
		};
		mp3upBtn.setOnClickListener(listenerupdown);
		mp3downBtn.setOnClickListener(listenerupdown);
		//返回
		resultBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//销毁当前activity
				finish();
			}
		});
		//注册Service发送过来的广播接收器，播放状态
		receiver = new UpdateReceiver();
		registerReceiver(receiver, new IntentFilter(IntentParam.TO_ACTIVITY_SDCARD));
		//注册Service发送过来的广播接收器，播放时间
		updateReceiverPlayTime = new UpdateReceiverPlayTime();
		registerReceiver(updateReceiverPlayTime, new IntentFilter(IntentParam.TO_ACTIVITY_PLAYTIME_SDCARD));
		//注册Service发送过来的广播接收器，自动播放下一条
		autoPlayNextReceiver=new AutoPlayNextReceiver();
		registerReceiver(autoPlayNextReceiver, new IntentFilter(IntentParam.TO_ACTIVITY_PLAYNEXTMP3_SDCARD));
		//拖动事件
		sBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				// Both the progress and the bar's maximum are sent so the service can scale the
				// position to the track length itself.
				Intent intent=new Intent(IntentParam.TO_SERVICE_SEEKBAR_SDCARD);
				intent.putExtra("dest", seekBar.getProgress());
				intent.putExtra("sMax", sBar.getMax());
				sendBroadcast(intent);
			}
		});
		//音频文件是否是续播的（续播时服务跳到上次保存的位置）
		PlayMp3SendBroadcast(currentListItem, Integer.valueOf(bundlexyz[6])<10);
	}

	@Override
	protected void onRestart() {
		// The progress thread is stopped in onStop, so returning to the activity has to start a
		// new one.
		super.onRestart();
		//重新开启线程
		this.startProgressUpdate();
	}

	@Override
	protected void onStop(){
		super.onStop();
		//关闭线程
		dThread.stopCurrentThread();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		//没有开始播放
		if (currentListItem < 0) {
			return;
		}
		//保存退出时的章节，首页“正在播放”由此续播（bookid>=9999999表示SD卡播放）
		SharedPreferences runService = getSharedPreferences("savaexitbookinfo", 0);
		SharedPreferences.Editor editor=runService.edit();
		editor.putString("bookid", "9999999");
		editor.putString("bookname", bookname);
		editor.putString("chapterid", String.valueOf(currentListItem));
		editor.putString("a0", bundlexyz[0]);
		// a1 is rebuilt in the same bookid_mp3filename form that onCreate expects, so a later
		// resume finds the same chapter.
		editor.putString("a1", playlistItem.get(currentListItem).get("bookid") + "_" + playlistItem.get(currentListItem).get("mp3filename"));
		editor.putString("a2", bundlexyz[2]);
		editor.putString("a3", bundlexyz[3]);
		editor.putString("a4", bundlexyz[4]);
		editor.putString("a5", bundlexyz[5]);
		//标记续播，服务跳到保存的播放位置
		editor.putString("a6", String.valueOf(9999));
		editor.commit();
		//注销广播接收器
		unregisterReceiver(receiver);
		unregisterReceiver(updateReceiverPlayTime);
		unregisterReceiver(autoPlayNextReceiver);
		unregisterReceiver(qqsharereceiver);
	}

	//卡上该书的全部文件（文件名第一个“_”之前的部分相同），次序同书架（ActivityBookDownloadList2）
	private ArrayList<HashMap<String, Object>> ReadBookFiles(String mp3filename) {
		// For "123_Book_ch1.mp3" the book is "123"; for "0_Book_ch1.mp3" it is "Book", which
		// matches card files that have no book id.
		String[] part = mp3filename.split("_");
		String book = part[0].equals("0") ? part[1] : part[0];
		File dir = new File(Environment.getExternalStorageDirectory().getPath() + getString(R.string.SDCardSaveMp3Dir));
		String[] names = dir.list();
		ArrayList<HashMap<String, Object>> files = new ArrayList<HashMap<String, Object>>();
		// dir.list() returns null when the folder is missing or unreadable, which gives an empty
		// list.
		for (int i = 0; names != null && i < names.length; i++) {
			String[] nameParts = names[i].split("_");
			if (!nameParts[0].equals(book)) {
				continue;
			}
			//“bookid_书名_章节.mp3”，或没有bookid的“书名_章节.mp3”（bookid记为“0”）
			HashMap<String, Object> item = new HashMap<String, Object>();
			// "123_Book_ch1.mp3" gives bookid "123", mp3filename "Book_ch1.mp3" and mp3filename2
			// "ch1.mp3"; "Book_ch1.mp3" gives bookid "0", the whole name, and "ch1.mp3".
			item.put("bookid", nameParts.length > 2 ? nameParts[0] : "0");
			item.put("mp3filename", nameParts.length > 2 ? names[i].substring(nameParts[0].length() + 1) : names[i]);
			item.put("mp3filename2", nameParts[nameParts.length > 2 ? 2 : 1]);
			item.put("mp3path", dir.getPath());
			files.add(item);
		}
		// Sorting by the name without the book id keeps chapter order by string comparison, so
		// "ch10" sorts before "ch2".
		Collections.sort(files, new Comparator<HashMap<String, Object>>() {
			public int compare(HashMap<String, Object> a, HashMap<String, Object> b) {
				return a.get("mp3filename").toString().compareTo(b.get("mp3filename").toString());
			}
		});
		return files;
	}

	//第position条的文件路径：mp3path/bookid_mp3filename，bookid为“0”时mp3path/mp3filename
	private String GetMp3File(int position) {
		HashMap<String, Object> item=playlistItem.get(position);
		String bookid=item.get("bookid").toString();
		String mp3filename=item.get("mp3filename").toString();
		if (!bookid.equals("0")) {
			mp3filename=bookid+"_"+mp3filename;
		}
		return item.get("mp3path")+"/"+mp3filename;
	}

	//发送播放广播
	private void PlayMp3SendBroadcast(int position,boolean isNewPlay){
		// Also refreshes the chapter label and greys the previous and next buttons at the ends of
		// the list, so every chapter change goes through here.
		playing_chapter.setText(playlistItem.get(position).get("mp3filename2").toString()); //设置显示的正在播放文字
		//判断是否处于第一个/最后一个小节
		mp3upBtn.setImageResource(position==0 ? R.drawable.mp3up_no : R.drawable.mp3up);
		mp3downBtn.setImageResource(position==playlistItem.size()-1 ? R.drawable.mp3down_no : R.drawable.mp3down);
		Intent intent = new Intent(IntentParam.TO_SERVICE_SDCARD); //创建Intent对象
		intent.putExtra("isnewmp3", 0);
		intent.putExtra("mp3file", GetMp3File(position));
		// cmdType is attached only when resuming; without it the service plays the file from the
		// start.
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
		// Clearing the flag lets the old loop end after its current sleep, but it may still send
		// one more request.
		dThread.stopCurrentThread(); //停止上次的线程，每次用新的线程
		dThread=new DelayThread1();
		dThread.setFlag(true); //启动线程
		dThread.start();
	}

	//毫秒换算成 分:秒
	private String FormatTime(int ms) {
		// Example: 125000 ms is 125 s, shown as "02:05"; minutes are not capped at 59.
		int ss=ms/1000;
		return String.format("%02d:%02d", ss/60, ss%60);
	}

	/********************************************分享到QQ空间****************************************/
	private void registerIntentReceivers() {
		qqsharereceiver = new AuthReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.tencent.auth.BROWSER");
		registerReceiver(qqsharereceiver, filter);
	}
	/**
	 * Receives the login result broadcast from the browser; when a token is present it stores it
	 * and requests the openid, showing a progress dialog until the callback returns.
	 */
	public class AuthReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle exts = intent.getExtras();
			String access_token = exts.getString("access_token");

			if(access_token != null){
				mAccessToken = access_token;
				//start invoke openid api
				if(!isFinishing()){
					showDialog(PROGRESS);
				}
				TencentOpenAPI.openid(access_token, new com.tencent.tauth.http.Callback(){
					@Override
					public void onCancel(int flag) {
					}

					@Override
					public void onSuccess(final Object obj) {
						// The dialog is dismissed through runOnUiThread so the change always runs
						// on the UI thread, whichever thread delivers the callback.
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
		// Only PROGRESS creates a dialog; any other id returns null.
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
	/********************************************结束分享到QQ空间****************************************/

	//音频播放结束后自动播放下一条广播
	public class AutoPlayNextReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			// 判断是否全部播放完成
			if (intent.getIntExtra("isOver",-1)>0 && currentListItem < playlistItem.size() - 1) {
				currentListItem = currentListItem + 1;
				PlayMp3SendBroadcast(currentListItem,true);
			}
		}
	}

	//更新播放时间广播
	public class UpdateReceiverPlayTime extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			int position = intent.getIntExtra("playingtime", -1); // 获得播放的位置
			int mMax = intent.getIntExtra("playzongtime", -1); //音频的总时间
			int sMax = sBar.getMax();
			// Example: 30000 ms of 120000 with a bar maximum of 100 gives progress 25; an unknown
			// length (-1) leaves the bar unchanged.
			if (mMax > 0) {
				sBar.setProgress(position * sMax / mMax);
			}
			playingtime.setText(FormatTime(position)); // 显示当前正在播放的时间
			playzongtime.setText(FormatTime(mMax)); // 显示当前播放的总时间
		}
	}

	/* 播放状态变化的广播接收器 */
	public class UpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing status becomes -1, which matches no case and leaves the button image
			// unchanged.
			status = intent.getIntExtra("status", -1); //获得状态信息
			switch (status) {
				case IntentParam.STATUS_PLAYING:
					playPauseBtn.setImageResource(R.drawable.pause);
					break;
				case IntentParam.STATUS_PAUSED:
					playPauseBtn.setImageResource(R.drawable.play);
					break;
				case IntentParam.STATUS_STOPPED:
					sBar.setProgress(0);
					playingtime.setText("00:00");
					playPauseBtn.setImageResource(R.drawable.play);
			}
		}
	}

	//实现多线程
	public class DelayThread1 extends Thread {
		private volatile boolean flag;
		public void setFlag(boolean flag){
			this.flag=flag;
		}
		@Override
		public void run() {
			// The flag is checked only once per second, after each sleep, so stopping takes effect
			// within about one second.
			while (flag) {
			try {
				sleep(1000); //线程休眠1000毫秒
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mHandle1.sendEmptyMessage(0);
			}
		}
		public synchronized void stopCurrentThread() {
			this.flag = false;
		}
	}

	//每隔1秒发送一个空消息给mHandle1，向服务询问播放时间
	private Handler mHandle1 = new Handler(){
		public void handleMessage(Message msg) {
			sendBroadcast(new Intent(IntentParam.TO_SERVICE_PLAYTIME_SDCARD));
		}
	};
}
