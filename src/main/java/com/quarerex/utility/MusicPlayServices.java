/*
 * Runs one MediaPlayer in the background and controls it only through broadcasts. onCreate
 * registers six receivers: three for stream sources (play/pause/stop, position query, seek) and
 * three matching ones for local files. Each command changes the shared mp and status fields and
 * then broadcasts the new status. Both receiver sets share the single player, so loading a source
 * from either side releases what the other was playing. Completion listeners ask for the next
 * track, call-state changes become broadcasts, and onDestroy saves the playing position to
 * preferences before releasing the player and unregistering everything.
 */
package com.quarerex.utility;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class MusicPlayServices extends Service {

	// 播放器状态： 0-播放，1-暂停，2-停止
	private int status;
	private MediaPlayer mp;
	private CommandReceiver commandReceiver;
	private PlayTimeCommandReceiver playTimeCommandReceiver;
	private SeekBarCommandReceiver seekBarCommandReceiver;
	private CommandReceiverSdCard commandReceiverSdCard;
	private PlayTimeCommandReceiverSdCard playTimeCommandReceiverSdCard;
	private SeekBarCommandReceiverSdCard seekBarCommandReceiverSdCard;
	/**
	 * Last buffering percentage reported by the player. Only the buffering listener writes it, and
	 * it is not reset when a new source loads, so the first position reply after a switch can
	 * carry the old value.
	 */
	private int percentSecondaryProgress=0;
    private MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener;
    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnCompletionListener completionListenerSdCard;
    private PhoneStateListener mPhoneStateListener;
    
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		if (mp != null) {
			mp.reset();
			mp.release();
			mp = null;
		}
		mp = new MediaPlayer();
		status = IntentParam.STATUS_STOPPED;
		// 1.获取服务传过来的命令
		commandReceiver = new CommandReceiver();
		// Two filters are needed because an IntentFilter with no data scheme matches only intents
		// that carry no data. filter1 takes play commands whose data is an http Uri; filter2 takes
		// commands sent without data, such as pause, stop or resuming play.
		IntentFilter filter1 = new IntentFilter();
		filter1.addAction("toServicesnda");
		filter1.addDataScheme("http");
		IntentFilter filter2 = new IntentFilter();
		filter2.addAction("toServicesnda");
		registerReceiver(commandReceiver, filter1);
		registerReceiver(commandReceiver, filter2);

		playTimeCommandReceiver = new PlayTimeCommandReceiver();
		IntentFilter filter3 = new IntentFilter();
		filter3.addAction("toServiceplaytimesnda");
		registerReceiver(playTimeCommandReceiver, filter3);

		seekBarCommandReceiver = new SeekBarCommandReceiver();
		IntentFilter filter4 = new IntentFilter();
		filter4.addAction("toServiceseekbarsnda");
		registerReceiver(seekBarCommandReceiver, filter4);
		
		commandReceiverSdCard = new CommandReceiverSdCard();
		IntentFilter filter11 = new IntentFilter();
		filter11.addAction("toServiceSdcardsnda");
		registerReceiver(commandReceiverSdCard, filter11);

		playTimeCommandReceiverSdCard = new PlayTimeCommandReceiverSdCard();
		IntentFilter filter33 = new IntentFilter();
		filter33.addAction("toServiceSdcardplaytimesnda");
		registerReceiver(playTimeCommandReceiverSdCard, filter33);

		seekBarCommandReceiverSdCard = new SeekBarCommandReceiverSdCard();
		IntentFilter filter44 = new IntentFilter();
		filter44.addAction("toServiceSdcardseekbarsnda");
		registerReceiver(seekBarCommandReceiverSdCard, filter44);
		
		mBufferingUpdateListener=new MediaPlayer.OnBufferingUpdateListener(){
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
            	percentSecondaryProgress=percent;
            }
        };

        // Runs when a stream track ends on its own. The STOPPED status broadcast goes out before
        // the next-track request, so the UI sees the stop first.
        completionListener=new MediaPlayer.OnCompletionListener(){ 	
			@Override
			public void onCompletion(MediaPlayer mplayer) {
				mplayer.stop();
		        status = IntentParam.STATUS_STOPPED;
		        updateUi();
		        PlayOver();//通知播放下一曲
			}
        	
        };
        
        completionListenerSdCard=new MediaPlayer.OnCompletionListener(){ 	
			@Override
			public void onCompletion(MediaPlayer mplayer) {
				mplayer.stop();
		        status = IntentParam.STATUS_STOPPED;
		        updateUiSdCard();
		        PlayOverSdCard();//通知播放下一曲
			}
        	
        };
        
        // 来电或通话时通知暂停，挂断后通知继续播放
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // Maps call states to broadcasts: IDLE sends toServiceurlmp3play, while OFFHOOK and
        // RINGING send toServiceurlmp3pause. None of the filters this service registers use those
        // actions.
        mPhoneStateListener=new PhoneStateListener(){
         	public void  onCallStateChanged(int  state,String incomingNumber){
         		try{
        			switch  (state){ 
        				case TelephonyManager.CALL_STATE_IDLE:{
        					Intent intent = new Intent();
                			intent.setAction("toServiceurlmp3play");
							sendBroadcast(intent);
                			}
        				break;
        				
        				case TelephonyManager.CALL_STATE_OFFHOOK:{
                			Intent intent = new Intent();
                			intent.setAction("toServiceurlmp3pause");
							sendBroadcast(intent);
                			}
        				break; 
        				
        				case TelephonyManager.CALL_STATE_RINGING:{
                			Intent intent = new Intent();
                			intent.setAction("toServiceurlmp3pause");
							sendBroadcast(intent);	
        				}
                			break; 
        				} 
         		}catch(Exception e){
         		
         		}
        	}
        };
        tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
   
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		try{
			// The position is saved only while playing, so a paused or stopped player leaves the
			// earlier sBarProgress in place. A later load with cmdType above 10 seeks to this
			// value.
			if(mp!=null && mp.isPlaying()){
				SharedPreferences sharedata = getSharedPreferences("savaexitbookinfoTime", 0);
				SharedPreferences.Editor editor = sharedata.edit();
				editor.putInt("sBarProgress", mp.getCurrentPosition());
				editor.commit();  
				mp.stop();
				mp.release();
				mp = null;
			}
			//暂停或停止时也释放播放器
			if(mp!=null){
				mp.release();
			}
		    unregisterReceiver(commandReceiver);
		    unregisterReceiver(playTimeCommandReceiver);
		    unregisterReceiver(seekBarCommandReceiver);
		    unregisterReceiver(commandReceiverSdCard);
		    unregisterReceiver(playTimeCommandReceiverSdCard);
		    unregisterReceiver(seekBarCommandReceiverSdCard);
			((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		}catch(Exception ex){
			System.out.println("onDestroy Url service 出异常了："+ex.getMessage());
		}
	}

	// 接受来自服务的命令
	public class CommandReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			switch (intent.getIntExtra("cmd", -1)) {
			case IntentParam.CMD_PLAY:
				// With data, a new source is loaded. Without data, the current player is simply
				// restarted, for example after a pause.
				Uri media = intent.getData();
				if (media != null) {
					try {
						mp.release();
						// MediaPlayer.create returns null rather than throwing when the source
						// can't be prepared, so one retry is made with the Uri re-parsed from its
						// own string. If that also returns null, setOnCompletionListener below
						// throws and the outer catch handles it.
						mp = MediaPlayer.create(context, media);
						if (mp == null) {
							String url = media.toString();
							media = Uri.parse(url);
							mp = MediaPlayer.create(context, media);
						}
						
						mp.setOnCompletionListener(completionListener);
		                mp.setOnBufferingUpdateListener(mBufferingUpdateListener);
		                try{
		                	// A cmdType above 10 means resume from the position saved in
		                	// onDestroy; a saved value of 0, or none at all, skips the seek. A
		                	// failure here is only logged, and status still becomes PLAYING.
		                	if(intent.getIntExtra("cmdType", -1) > 10){
								SharedPreferences runService = getSharedPreferences("savaexitbookinfoTime", 0);
								if(runService.getInt("sBarProgress", 0) > 0)
									mp.seekTo(runService.getInt("sBarProgress", 0));		
		                	}
	                		mp.start();							
		                }catch (Exception e){
			                 e.printStackTrace();
		                }
					} catch (Exception e) {
						e.printStackTrace();
						// On load failure the service announces it with toServiceurlchongbomp3 and
						// replaces the released player with an empty one, so later commands have a
						// live object. The break leaves the switch before status is set to
						// PLAYING, so updateUi below reports STOPPED.
						Intent intent123 = new Intent();
                        intent123.setAction("toServiceurlchongbomp3");
                        sendBroadcast(intent123);
						//打不开：换上空的播放器，状态为停止
						mp = new MediaPlayer();
						status = IntentParam.STATUS_STOPPED;
						break;
					}
				}
				else
				{
					mp.start();
				}
				status = IntentParam.STATUS_PLAYING;

				break;
			case IntentParam.CMD_PAUSE:
				mp.pause();
				status = IntentParam.STATUS_PAUSED;
				break;
			case IntentParam.CMD_STOP:
				mp.stop();
				status = IntentParam.STATUS_STOPPED;
				break;
			}
			updateUi();
		}
	}

	public class PlayTimeCommandReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try{
				// Replies only while playing, so a paused or stopped player gets no time update.
				// If reading the position throws, playingtime falls back to 0 and the buffering
				// percent is left out.
				if(mp.isPlaying()){
					Intent intentm = new Intent();
					intentm.setAction("toActivityplaytimesnda");
					try{
						intentm.putExtra("playingtime", mp.getCurrentPosition());
						intentm.putExtra("percentSecondaryProgress", percentSecondaryProgress);
					}catch(Exception ee){
						intentm.putExtra("playingtime", 0);
					}
	                sendBroadcast(intentm);				
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}

	}

	public class SeekBarCommandReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Maps a seek-bar position onto the track length taken from the sender's mp3time
			// extra. For example, dest=50, sMax=100 and mp3time=240000 give seekTo(240000*50/100)
			// = 120000 ms. Multiplying before dividing keeps the integer result exact.
			int dest = intent.getIntExtra("dest", -1);
			int sMax = intent.getIntExtra("sMax", -1);
			int mMax = intent.getIntExtra("mp3time", -1);
			mp.seekTo(mMax * dest / sMax);
		}

	}

	/**
	 * Reports status to the stream UI after every stream command and on track completion.
	 */
	private void updateUi() {
		Intent intent = new Intent();
		intent.setAction("toActivitysnda");
		intent.putExtra("status", status);
		sendBroadcast(intent);
	}
	
    /**
     * isOver=1 marks the request as coming from a finished track.
     */
    private void PlayOver(){
        Intent intent = new Intent();
        intent.setAction("toServiceplaynextmp3snda");
        intent.putExtra("isOver", 1);
        sendBroadcast(intent);		
	}
    
    public class CommandReceiverSdCard extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// isnewmp3 selects the mode: 0 loads the file path given in mp3file, and 1 applies cmd
			// to the current player. Any other value changes nothing but still rebroadcasts the
			// status.
			int mp3type = intent.getIntExtra("isnewmp3", -1);
			if (mp3type == 0) {
				String media = intent.getStringExtra("mp3file");
				try {
					Uri uri = Uri.parse("file://" + media);
					mp.release();
					mp = MediaPlayer.create(context, uri);
					mp.setOnCompletionListener(completionListenerSdCard);
					// Same resume rule as the stream receiver, and it reads the same saved
					// sBarProgress key.
					if (intent.getIntExtra("cmdType", -1) > 10) {
						SharedPreferences runService = getSharedPreferences(
								"savaexitbookinfoTime", 0);
						if (runService.getInt("sBarProgress", 0) > 0)
							mp.seekTo(runService.getInt("sBarProgress", 0));
					}
					mp.start();
					status = IntentParam.STATUS_PLAYING;
				} catch (Exception e) {
					e.printStackTrace();
					//打不开：换上空的播放器，状态为停止
					mp = new MediaPlayer();
					status = IntentParam.STATUS_STOPPED;
				}
			} else if (mp3type == 1) {
				switch (intent.getIntExtra("cmd", -1)) {
				case IntentParam.CMD_PLAY:
					mp.start();
					status = IntentParam.STATUS_PLAYING;
					break;
				case IntentParam.CMD_PAUSE:
					mp.pause();
					status = IntentParam.STATUS_PAUSED;
					break;
				case IntentParam.CMD_STOP:
					mp.stop();
					status = IntentParam.STATUS_STOPPED;
					break;
				}
			}
			updateUiSdCard();
		}
	}

	public class PlayTimeCommandReceiverSdCard extends BroadcastReceiver { // 实时时间

		@Override
		public void onReceive(Context context, Intent intent) {
			Intent intentm = new Intent();
			intentm.setAction("toActivitySdcardplaytimesnda");
			try {
				// Unlike the stream reply, this one carries the duration in playzongtime and no
				// buffering percent. Nothing is sent while the player is not playing.
				if (mp.isPlaying()) {
	                intentm.putExtra("playingtime", mp.getCurrentPosition());
	                intentm.putExtra("playzongtime", mp.getDuration());
	                sendBroadcast(intentm);
				}
			} catch (Exception ee) {
			    System.out.println("PlayTimeCommandReceiverSdCard 异常发生了："+ee.getMessage());
			}
		}
 
	}
	
	public class SeekBarCommandReceiverSdCard extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int dest = intent.getIntExtra("dest", -1);
			int sMax = intent.getIntExtra("sMax", -1);
			// The length comes from the player itself rather than from an extra. For example, a
			// duration of 180000 with dest=25 of sMax=100 seeks to 45000.
			int mMax = mp.getDuration();
			mp.seekTo(mMax * dest / sMax);
		}

	}
	
    /**
     * Local-file counterpart of updateUi, sent under toActivitySdcardsnda.
     */
    private void updateUiSdCard(){
        Intent intent = new Intent();
        intent.setAction("toActivitySdcardsnda");
        intent.putExtra("status", status);
        sendBroadcast(intent);
	}
    
    private void PlayOverSdCard(){
        Intent intent = new Intent();
        intent.setAction("toServiceSdcardplaynextmp3snda");
        intent.putExtra("isOver", 1);
        sendBroadcast(intent);		
	}
}
