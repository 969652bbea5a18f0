/*
 * Shows one page of a book's chapter list, fetched as XML from a URL made of a string resource,
 * the book id and a page number, and drives a separate playback service only through broadcasts.
 * Row clicks, the previous/next buttons and end-of-track broadcasts all pick a row index.
 * PlayMp3SendBroadcast then reads that row's playerurl and time from nodeList and sends a play
 * command. While a track plays, DelayThread1 makes mHandle1 broadcast a play-time request about
 * every 400 ms. Each play-time reply moves the SeekBar and the time labels, and status replies set
 * the play/pause image. Book id, name and page are written to the "savaexitbookinfo" preferences
 * on leaving, and read back when the activity starts without extras.
 */
package com.quarerex.activity;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selrorio.AdViewLayout;
import com.quarerex.utility.CheckString;
import com.quarerex.utility.IntentParam;
import com.quarerex.utility.MusicPlayServices;
import com.quarerex.utility.UtilityClass;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The receivers and listeners are inner classes, so they read and write this activity's fields
 * directly: currentListItem, status, mp3time, listItem and nodeList.
 */
public class ActivityChaptersPlay extends ListActivity{
	
	private TextView title;
	private ImageButton stopBtn,wyscBtn,playPauseBtn,pageupBtn,pagedownBtn,mp3downBtn,mp3upBtn,resultBtn;
	private TextView playingtime,playzongtime;
	private downloadButtonAdapter listItemAdapter;  //适配器
	/**
	 * Holds one map per volume element of the loaded page, so row i here matches nodeList item i.
	 * It stays null until the first page arrives, and the button handlers check for that null.
	 */
	private ArrayList<HashMap<String, Object>> listItem; //存放文字、图片信息
	private View.OnClickListener listener,listenerPage,listenerupdown,listenerWysc,listenerresult;
	
	private SharedPreferences sharedPreferences;
	private ListView list;
	/**
	 * With extras, page keeps its default 0 for the first request and is then set from the book
	 * element's page attribute. Without extras it comes from the saved preferences.
	 */
	private int page;
	
	private Document document = null;  
	/**
	 * Holds the volume elements of the last loaded page; PlayMp3SendBroadcast reads the time and
	 * playerurl attributes from it by row index.
	 */
	private NodeList nodeList = null;
	private ProgressDialog progressDialog = null;
	//自定义UtilityClass 获取Document document
	private UtilityClass myUtilityClass = new UtilityClass(this);
	private UpdateReceiver receiver;
	private UpdateReceiverPlayTime updateReceiverPlayTime;
	private StopThreadReceiver stopThreadReceiver;
	/**
	 * After onCreate, CharpterUrl is the resource string plus the book id plus "&page=", so each
	 * request only appends a page number.
	 */
	private String bookid,bookname,CharpterUrl = "";
	
	/**
	 * zongPage stays 0 until a document is parsed; SetListView reads the pages attribute only
	 * while it is 0, so later pages never change it.
	 */
	private int zongPage = 0;
	/**
	 * Null until a row is first played; the play/pause listener treats null as "start from row 0".
	 */
	private Uri nowPlay;
	/**
	 * Set by UpdateReceiver from the "status" extra, or -1 when the extra is absent. A value
	 * matching none of the three status constants makes the play/pause button send CMD_STOP.
	 */
	private int status; //播放状态  0为播放  1为暂停   2为停止
	//播放列表的下标
	private int currentListItem = 0; 
	/**
	 * False only when the activity started without extras; leaving then opens ActivityPhb instead
	 * of just finishing.
	 */
	private boolean isFromTypeZhengChang = true;
	private SeekBar sBar; //进度条
	/**
	 * The current row's time attribute. It is multiplied by 1000 wherever it is sent or compared
	 * with play time, so it is taken as seconds.
	 */
	private int mp3time = 0;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.playchapters);
    	
		//在xml中定义LinearLayout并给其一个ID  
		LinearLayout layout = (LinearLayout)findViewById(R.id.adLayout);  
		//初始化广告条  
		AdViewLayout adViewLayout = new AdViewLayout(this, "YOUR_ADVIEW_SDK_KEY"); 
		//设置广告条的布局参数  
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(adViewLayout, layoutParams);  
		layout.invalidate();
		
    	//停止多媒体服务
    	Intent stopService = new Intent(this,MusicPlayServices.class);
    	// The service is stopped here and started again near the end of onCreate, after all four
    	// receivers are registered.
    	this.stopService(stopService);	
    	
    	//从[strings.xml]中读取参数
    	CharpterUrl = this.getString(R.string.CharpterUrl);
    	
    	//初始化控件
    	title = (TextView) findViewById(R.id.view_top);
    	
    	//取得上个页面传过来的值
        Bundle bundle = getIntent().getExtras(); 
        if(bundle != null){
        	bookid = bundle.getString("bookid");
           	bookname = bundle.getString("bookname");
        }else{
        	//没有传入参数时
        	isFromTypeZhengChang = false;
        	//读取保存的播放信息
        	sharedPreferences= this.getSharedPreferences("savaexitbookinfo", MODE_PRIVATE);
        	bookid = sharedPreferences.getString("bookid", "");
        	bookname = sharedPreferences.getString("bookname", "");
        	// The page was saved as text with page + "", so it is parsed back here; a non-numeric
        	// value would throw NumberFormatException.
        	page = Integer.valueOf(sharedPreferences.getString("page", "0"));
        }
        
        //生成CharpterUrl并加载分类列表的内容
        CharpterUrl = CharpterUrl+bookid+"&page=";
        // The fetch is asynchronous, so listItem is still null when the listeners below are
        // attached and they show a toast until the page arrives.
        mytask task = new mytask(); 
        task.execute(CharpterUrl+page);
    
        //初始化控件
        wyscBtn = (ImageButton) findViewById(R.id.wysc);
    	playPauseBtn = (ImageButton) findViewById(R.id.playorpause);
    	stopBtn = (ImageButton) findViewById(R.id.stop);
    	pageupBtn = (ImageButton) findViewById(R.id.pageup);
    	pagedownBtn = (ImageButton) findViewById(R.id.pagedown);
    	mp3upBtn = (ImageButton) findViewById(R.id.mp3up);
    	mp3downBtn = (ImageButton) findViewById(R.id.mp3down);
    	resultBtn = (ImageButton) findViewById(R.id.view_top_result);
    	
    	//初始化控件
    	playingtime = (TextView) findViewById(R.id.playingtime);
    	playzongtime = (TextView) findViewById(R.id.playzongtime);
    	sBar = (SeekBar) findViewById(R.id.seekb);
    	

    	//播放音频的按钮操作响应
    	listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both playorpause and stop use this listener. Before anything has played, either
				// button starts row 0, whichever was pressed.
				if(listItem != null){
					if(nowPlay == null){
						currentListItem = 0;
						//切换上一曲按钮的图片状态
						if( currentListItem == 0){
							mp3upBtn.setImageResource(R.drawable.mp3up_no);
						}else{
							mp3upBtn.setImageResource(R.drawable.mp3up);
						}
						//切换下一曲按钮的图片状态
						if( currentListItem == listItem.size() - 1){
							mp3downBtn.setImageResource(R.drawable.mp3down_no);
						}else{
							mp3downBtn.setImageResource(R.drawable.mp3down);
						}
						
						PlayMp3SendBroadcast(currentListItem);
					}else{
						int cmd = IntentParam.CMD_PLAY;
						Intent intent = new Intent("toServicesnda");
						// setPackage limits the broadcast to receivers in this app's own package.
						intent.setPackage(ActivityChaptersPlay.this.getPackageName());
						switch (v.getId()) {
						case R.id.playorpause:
							if(status == IntentParam.STATUS_PLAYING){
								cmd = IntentParam.CMD_PAUSE;
							}else if(status == IntentParam.STATUS_PAUSED){
								cmd = IntentParam.CMD_PLAY;
							}else if(status == IntentParam.STATUS_STOPPED){
								// After a stop, the URI is attached again and polling restarts,
								// because the stop branch ended the polling thread.
								startProgressUpdate();
								intent.setData(nowPlay);
								cmd = IntentParam.CMD_PLAY;
							}else{
								cmd = IntentParam.CMD_STOP;
							}
							break;
						case R.id.stop:
							// Polling is ended before the stop command goes out.
							dThread.stopCurrentThread();
							cmd = IntentParam.CMD_STOP;
							break;
						default:
							break;
						}
						intent.putExtra("cmd", cmd);
						sendBroadcast(intent);
					}	
				}else{
					Toast.makeText(ActivityChaptersPlay.this, "当前播放列表为空", Toast.LENGTH_LONG).show();
				}
			}
		}; 
		
		//翻页的按钮操作响应
    	listenerPage = new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			// page moves by one within 1..zongPage, and a page is only fetched when the number
    			// changed. For example, pageup on page 1 leaves page at 1 and sends no request.
    			switch (v.getId()) {
				case R.id.pageup:
					if( page > 1){
						page--;
						title.setText(ActivityChaptersPlay.this.bookname + "(页码" + page + "/" + zongPage + ")");
						mytask task = new mytask(); 
						task.execute(CharpterUrl+page);
					}else{
						page = 1;
					}
					break;
				case R.id.pagedown:			
					if( page < zongPage){
						page++;
						title.setText(ActivityChaptersPlay.this.bookname + "(页码" + page + "/" + zongPage + ")");
						mytask task = new mytask(); 
						task.execute(CharpterUrl+page);
					}else if(zongPage > 0){
						page = zongPage;
					}
					break;
				}
				//切换上一页按钮的图片状态
				if(page > 1){
					pageupBtn.setImageResource(R.drawable.pageup);
				}else{
					pageupBtn.setImageResource(R.drawable.pageup_no);
				}
				//切换下一页按钮的图片状态
				if(page < zongPage){
					pagedownBtn.setImageResource(R.drawable.pagedown);
				}else{
					pagedownBtn.setImageResource(R.drawable.pagedown_no);
				}
    		}
    	};
    	
    	//播放上一个下一个的按钮操作响应
    	listenerupdown = new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			// isPlay turns true only when the index actually moved, so pressing a button at
    			// either end of the list sends nothing.
    			boolean isPlay = false;
    			if(listItem != null){
	    			switch (v.getId()) {
					case R.id.mp3up:	
						if( currentListItem > 0){
							isPlay = true;
							currentListItem--;
						}
						break;
					case R.id.mp3down:			
						if( currentListItem < listItem.size() - 1){
							isPlay = true;
							currentListItem++;
						}
						break;
					}
	    			if(isPlay){
	    				//切换上一曲按钮的图片状态
						if( currentListItem == 0){
							mp3upBtn.setImageResource(R.drawable.mp3up_no);
						}else{
							mp3upBtn.setImageResource(R.drawable.mp3up);
						}
						//切换下一曲按钮的图片状态
						if( currentListItem == listItem.size() - 1){
							mp3downBtn.setImageResource(R.drawable.mp3down_no);
						}else{
							mp3downBtn.setImageResource(R.drawable.mp3down);
						}
						//发开始播放的广播
						PlayMp3SendBroadcast(currentListItem);
	    			}
    			}else{
    				Toast.makeText(ActivityChaptersPlay.this, "当前播放列表为空", Toast.LENGTH_LONG).show();
    			}
    		}
    	};
    	//收藏图书的按钮操作响应
    	listenerWysc = new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			// Opening the collect screen needs a network connection; it passes only the book
    			// id.
    			boolean isConnected = myUtilityClass.isNetworkConnected();
    			if( isConnected == true){
					Intent intent = new Intent(ActivityChaptersPlay.this, ActivityBookWysc.class);
					Bundle bundle = new Bundle();
					bundle.putString("bookid", bookid);
					intent.putExtras(bundle);
					startActivity(intent);
    			}else{
    				Toast.makeText(ActivityChaptersPlay.this, "当前无法连接网络，不能收藏此图书", Toast.LENGTH_LONG).show();
    			}
    		}
    	};
    	
    	//结果返回的按钮操作响应
    	listenerresult = new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			// Saves and leaves in the same way as the back key, with playStatus stored as "2".
    			dThread.stopCurrentThread();

    			//保存上次播放的信息
    			sharedPreferences= ActivityChaptersPlay.this.getSharedPreferences("savaexitbookinfo", MODE_PRIVATE);
    	    	SharedPreferences.Editor editor = sharedPreferences.edit();
    	    	editor.putString("playStatus", "2");
    	    	editor.putString("bookid", bookid);
    	    	editor.putString("bookname", bookname);
    	    	editor.putString("page", page + "");
    	    	editor.commit();
    	    	//是否正常播放
    	    	if(isFromTypeZhengChang){
    	    		finish();
    	    	}else{
    		    	Intent intent = new Intent();
    		    	intent.setClass(ActivityChaptersPlay.this, ActivityPhb.class);
    	    		startActivity(intent);
    	    		finish();
    	    	}
    		}
    	};
    	
    	
    	//将按钮，广播，初始化
    	playPauseBtn.setOnClickListener(listener);
    	stopBtn.setOnClickListener(listener);
    	pageupBtn.setOnClickListener(listenerPage);
    	pagedownBtn.setOnClickListener(listenerPage);
    	mp3upBtn.setOnClickListener(listenerupdown);
    	mp3downBtn.setOnClickListener(listenerupdown);
    	wyscBtn.setOnClickListener(listenerWysc);
    	resultBtn.setOnClickListener(listenerresult);
    	
		// All four receivers registered below are unregistered in onDestroy.
		receiver = new UpdateReceiver();
		IntentFilter filter  = new IntentFilter();
		filter.addAction("toActivitysnda");
		registerReceiver(receiver,filter);
		
		updateReceiverPlayTime = new UpdateReceiverPlayTime();
		IntentFilter filter2  = new IntentFilter();
		filter2.addAction("toActivityplaytimesnda");
		registerReceiver(updateReceiverPlayTime,filter2);
		
		autoPlayNextReceiver = new AutoPlayNextReceiver();
		IntentFilter filter5  = new IntentFilter();
		filter5.addAction("toServiceplaynextmp3snda");
		registerReceiver(autoPlayNextReceiver,filter5);
    	
		stopThreadReceiver = new StopThreadReceiver();
		IntentFilter filter6  = new IntentFilter();
		filter6.addAction("toServicestopthreadsnda");
		registerReceiver(stopThreadReceiver,filter6);
		
    	//启动播放服务
    	Intent startService = new Intent(this,MusicPlayServices.class);
    	startService(startService);	
		
    	
    	sBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			// The seek is sent only when the user releases the thumb. Example: with max 100, dest
			// 25 and mp3time 200, it sends dest 25, sMax 100 and mp3time 200000.
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int dest = seekBar.getProgress();
				int sMax = sBar.getMax();
				
				Intent intent = new Intent("toServiceseekbarsnda");
				intent.setPackage(ActivityChaptersPlay.this.getPackageName());
				intent.putExtra("dest", dest);
				intent.putExtra("sMax", sMax);		
				intent.putExtra("mp3time", mp3time * 1000);
				sendBroadcast(intent);
			}
    	});
    }
    
    /**
     * Each call stops the running thread and starts a new DelayThread1 with a flag of its own: the
     * old loop, still in its sleep, would never see a shared flag cleared and set again at once.
     */
    public void startProgressUpdate() {
		dThread.stopCurrentThread();
		dThread = new DelayThread1();
		dThread.setFlag(true);
		// DelayThread1 extends Thread but is handed to a new Thread, so only its run method is
		// used.
		new Thread(dThread).start();
	}
    
    
    /**
     * Each fetch needs a new mytask, because an AsyncTask instance executes only once. The work
     * runs off the main thread, and onPostExecute runs back on it.
     */
    class mytask extends AsyncTask<String, Object, Object> {   
        @Override   
        // 开始前调用 	
        protected void onPreExecute() {
        	progressDialog = ProgressDialog.show(ActivityChaptersPlay.this, "", "正在获取数据,请稍后...", true);
        	super.onPreExecute();   
        }   
   
        @Override   
        // 在onPreExecute()完成后立即执行，用于执行较为费时的操作，此方法将接收输入参数和返回计算结果   
        protected Object doInBackground(String... params) {   
        	// params[0] is the full page URL; the result is used as a Document, and null leads to
        	// the no-network toast.
        	return myUtilityClass.GetBooks(params[0]);   
        }   
   
        @Override   
        // doInBackground返回时触发，换句话说，就是doInBackground执行完后触发    
        // 此方法在主线程执行，任务执行的结果作为此方法的参数返回   
        protected void onPostExecute(Object result) {  
        	document = (Document)result;
        	if( document != null){
        		SetListView(document);  
        		progressDialog.dismiss();
        	}else{
        		Toast.makeText(ActivityChaptersPlay.this, "当前没有可用的网络，无法加载数据...", Toast.LENGTH_LONG).show();
        		progressDialog.dismiss();
        	}

        } 
    }
    
    //初始化列表数据
    private void SetListView(Document document){
		list = (ListView) findViewById(android.R.id.list);
		list.setDivider(new ColorDrawable(getResources().getColor(R.color.red)));  
        list.setDividerHeight(1);  
		// A cache color hint of 0 makes the list's scroll cache transparent.
		list.setCacheColorHint(0);
		 
		//第一次时（还没有读到总页数），获取页码
		if(zongPage == 0){
			Element elementBook  = (Element) document.getElementsByTagName("book").item(0);
			zongPage= Integer.valueOf(elementBook.getAttribute("pages"));
			page = Integer.valueOf(elementBook.getAttribute("page"));
			if(zongPage < 1){
				zongPage = 1;
				pagedownBtn.setImageResource(R.drawable.pagedown_no);
			}else{
				zongPage++;
			}
			if(page < 1){
				page = 1;
			}
			pageupBtn.setImageResource(R.drawable.pageup_no);
			title.setText(ActivityChaptersPlay.this.bookname + "(页码" + page + "/" + zongPage + ")");
		}
		
		// nodeList and listItem are rebuilt together from the same elements, so their indexes stay
		// aligned.
		nodeList = document.getElementsByTagName("volume");
		this.listItem = new ArrayList<HashMap<String, Object>>(); 

		for (int i = 0; i < nodeList.getLength(); i++) { 
			Element element = (Element) nodeList.item(i); 
			String Name = element.getAttribute("name");
			
			try {
				// When bSubstring throws, the untrimmed name is kept.
				Name = CheckString.bSubstring(Name, 20);
			} catch (Exception e) {
				e.printStackTrace();
			}

			HashMap<String, Object> map = new HashMap<String, Object>(); 
			map.put("ItemTitle", Name); 
			map.put("downloadico", R.drawable.download);
			// This field uses the untrimmed name, unlike ItemTitle.
			map.put("ItemOtherInfoTitle", bookname + "_" + element.getAttribute("name")); 
			map.put("ItemOtherInfoDownloadUrl", element.getAttribute("downloadurl")); 
			this.listItem.add(map); 
		} 
		
		//标题与书名相同的条目作为当前条目
		for (int i = 0; i< this.listItem.size(); i++){
			// The last title equal to bookname wins. With no match, currentListItem keeps its
			// previous value, moved to the last row when this page is shorter.
			if(this.listItem.get(i).get("ItemTitle").equals(bookname)){
				currentListItem = i;
			}
		}
		// Example: currentListItem 7 on a page of 5 rows becomes 4; on an empty page it becomes
		// -1.
		if(currentListItem > this.listItem.size() - 1){
			currentListItem = this.listItem.size() - 1;
		}

		// The activity itself is passed to the adapter; setSelectItem on this adapter later
		// highlights the playing row.
		listItemAdapter = new downloadButtonAdapter( list.getContext(), 
				this.listItem,
				R.layout.chapterslist, 
				new String[] { "ItemTitle","downloadico","ItemOtherInfoTitle", "ItemOtherInfoDownloadUrl" }, 
				new int[] { R.id.ItemChaptersTitle, R.id.download, R.id.ItemOtherInfoTitle, R.id.ItemOtherInfoDownloadUrl },
				this
			);

		list.setAdapter(listItemAdapter); 

    }

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		super.onListItemClick(l, v, position, id);
		//切换上一曲按钮的图片状态
		if( position == 0){
			mp3upBtn.setImageResource(R.drawable.mp3up_no);
		}else{
			mp3upBtn.setImageResource(R.drawable.mp3up);
		}
		//切换下一曲按钮的图片状态
		if( position == l.getCount() -1 ){
			mp3downBtn.setImageResource(R.drawable.mp3down_no);
		}else{
			mp3downBtn.setImageResource(R.drawable.mp3down);
		}
		currentListItem = position; 
		PlayMp3SendBroadcast(currentListItem);
	}
	
	/**
	 * The order matters: polling stops, the row is highlighted, the row's attributes are read,
	 * play is sent, then polling restarts with a fresh thread. nodeList and listItemAdapter must
	 * already be set, and position must be inside nodeList.
	 */
	private void PlayMp3SendBroadcast(int position){
		dThread.stopCurrentThread();
		listItemAdapter.setSelectItem(position);
		// Invalidating the data set makes the list redraw its rows so the new highlight shows.
		listItemAdapter.notifyDataSetInvalidated();
		
		Element element = (Element) nodeList.item(position);
		mp3time = Integer.valueOf(element.getAttribute("time"));
		nowPlay = Uri.parse(element.getAttribute("playerurl"));
		Intent intent = new Intent("toServicesnda");
		intent.setPackage(getPackageName());
		intent.setData(nowPlay);
		intent.putExtra("cmd", IntentParam.CMD_PLAY);
		sendBroadcast(intent);
		
		startProgressUpdate();
	}
	
	 @Override
	  public boolean onKeyDown(int keyCode, KeyEvent event) {
	     // Only the first back event acts; repeated events from a held key are ignored. The method
	     // returns false for every key.
	     if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	    	 dThread.stopCurrentThread();

	    	//保存上次播放的信息
 			sharedPreferences= ActivityChaptersPlay.this.getSharedPreferences("savaexitbookinfo", MODE_PRIVATE);
 			SharedPreferences.Editor editor = sharedPreferences.edit();
 			editor.putString("playStatus", "2");
 	    	editor.putString("bookid", bookid);
 	    	editor.putString("bookname", bookname);
 	    	editor.putString("page", page + "");
 	    	editor.commit();
 	    	//是否正常播放
 	    	if(isFromTypeZhengChang){
 	    		finish();
 	    	}else{
 		    	Intent intent = new Intent();
 		    	intent.setClass(ActivityChaptersPlay.this, ActivityPhb.class);
 	    		startActivity(intent);
 	    		finish();
 	    	}
			
	    }
	    return false;
	  }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		//停止更新进度，注销广播接收器
		dThread.stopCurrentThread();
		unregisterReceiver(receiver);
		unregisterReceiver(updateReceiverPlayTime);
		unregisterReceiver(autoPlayNextReceiver);
		unregisterReceiver(stopThreadReceiver);
	}
	 
		/**
		 * Example: playingtime 75500 ms and mp3time 200 show "01:15" of "03:20", and with max 100
		 * the bar goes to 75500*100/200000 = 37. position*sMax is int arithmetic and stays exact
		 * only while the product fits in an int.
		 */
		public class UpdateReceiverPlayTime extends BroadcastReceiver{
			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing extra gives -1, which divides down to 0 seconds and shows "00:00". A
				// minute count of 100 or more prints as three digits.
				int playingtime1 = intent.getIntExtra("playingtime", -1);  
				int playzongtime1 = mp3time * 1000;
				
				int ss = playingtime1 / 1000;
				int zz = playzongtime1 / 1000;
				int zz_1 = zz/60;
				int zz_2 = zz%60;
				int bb_1 = ss/60;
				int bb_2 = ss%60;
				String zz_11,zz_22,bb_11,bb_22;
				if(zz_1 < 10){
					zz_11="0"+zz_1;
				}else{
					zz_11=""+zz_1;
				}
				if(zz_2 < 10){
					zz_22="0"+zz_2;
				}else{
					zz_22=""+zz_2;
				}
				if(bb_1 < 10){
					bb_11="0"+bb_1;
				}else{
					bb_11=""+bb_1;
				}
				if(bb_2 < 10){
					bb_22="0"+bb_2;
				}else{
					bb_22=""+bb_2;
				}
				String zongshijian,bofangshijian;
				zongshijian=zz_11+":"+zz_22;
				bofangshijian=bb_11+":"+bb_22;
				//设置SeekBar的进度
				int position = playingtime1;
				int mMax = playzongtime1;
				int x;
				int sMax = sBar.getMax();
				if(mMax!=0){
					x = position*sMax/mMax;
				}else{
					x = position*sMax/1;
				}	
				sBar.setProgress(x);
				playingtime.setText(bofangshijian+"");
				playzongtime.setText(zongshijian+"");
				System.out.println("zongtime:"+playzongtime1+", dangqian:"+playingtime1);
			}
		}
		
		/**
		 * Status values other than the three constants are stored but leave the button image
		 * unchanged.
		 */
		public class UpdateReceiver extends BroadcastReceiver{
			@Override
			public void onReceive(Context context, Intent intent) {
				status = intent.getIntExtra("status", -1);  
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
					break;
				}
			}
		}
		/**
		 * Both labels are reset here, but the SeekBar is left where it was.
		 */
		public class StopThreadReceiver extends BroadcastReceiver{
			@Override
			public void onReceive(Context context, Intent intent) {
				dThread.stopCurrentThread();
				playingtime.setText("00:00");
				playzongtime.setText("00:00");
			}
		}
		
		/**
		 * The loop reads the clock repeatedly. After more than 300 ms it sleeps 100 ms and then
		 * posts message 0, so requests come about every 400 ms. flag is volatile, so a
		 * stopCurrentThread call from the main thread reaches the loop, though a call made during
		 * the sleep still lets one more message through.
		 */
		public class DelayThread1 extends Thread { 
			private volatile boolean flag;
			public void setFlag(boolean flag) { 
			  this.flag=flag;
			}

			@Override
			public void run() { 
				long start = System.currentTimeMillis();;
				while(flag) { 
					if (System.currentTimeMillis() - start > 300){
						start = System.currentTimeMillis();;
							try {
								sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						mHandle1.sendEmptyMessage(0);
					}
				} 
			} 
			public synchronized void stopCurrentThread() {
				flag= false; 
			}
		}
		
		/**
		 * This starts as an instance that is never run, so stopCurrentThread is safe to call
		 * before any playback and only clears its flag.
		 */
		private DelayThread1 dThread= new DelayThread1();

		/**
		 * mHandle1 is created with the activity on the main thread, so handleMessage runs there.
		 * It broadcasts a request with no extras, and the answer arrives in
		 * UpdateReceiverPlayTime.
		 */
		private Handler mHandle1 = new Handler() {
			public void handleMessage(Message msg) { 
				Intent intent = new Intent("toServiceplaytimesnda");
				intent.setPackage(ActivityChaptersPlay.this.getPackageName());
				sendBroadcast(intent);
			}
		};
		

		public class AutoPlayNextReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
				boolean isPlay = false;
				int isOver = intent.getIntExtra("isOver", -1);
				// Only an isOver value above 0 advances the index; on the last row nothing is
				// played.
				if(isOver > 0){
					if( currentListItem < listItem.size() - 1){
						isPlay = true;
						currentListItem++;
					}
				}
    			if(isPlay){
    				//切换上一曲按钮的图片状态
					if( currentListItem == 0){
						mp3upBtn.setImageResource(R.drawable.mp3up_no);
					}else{
						mp3upBtn.setImageResource(R.drawable.mp3up);
					}
					//切换下一曲按钮的图片状态
					if( currentListItem == listItem.size() - 1){
						mp3downBtn.setImageResource(R.drawable.mp3down_no);
					}else{
						mp3downBtn.setImageResource(R.drawable.mp3down);
					}
					//发开始播放的广播
					PlayMp3SendBroadcast(currentListItem);
	    		}
			} 
		}
		/**
		 * This field is assigned in onCreate before the receiver is registered.
		 */
		private AutoPlayNextReceiver autoPlayNextReceiver;
}
