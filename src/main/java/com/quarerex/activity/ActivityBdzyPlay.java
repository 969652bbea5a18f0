/*
 * Plays one book's audio files from a directory on external storage by sending command broadcasts
 * to MusicPlayServices and redrawing its controls from the broadcasts that come back. onCreate
 * picks the book from the launching intent or from the state saved in the "savaexitbookinfo"
 * preferences. It then lists that book's files sorted by name, wires the buttons and seek bar, and
 * registers four receivers before starting the service. PlayMp3SendBroadcast is the shared path
 * for list clicks, the up/down buttons, the first play press and automatic advance; it also
 * restarts a DelayThread1 whose ticks, through mHandle1, keep asking for the play time. Leaving by
 * the back key or the result button saves the current index and book name, so the next launch
 * without extras resumes there.
 */
package com.quarerex.activity;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selrorio.AdViewLayout;
import com.quarerex.utility.IntentParam;
import com.quarerex.utility.MusicPlayServices;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class ActivityBdzyPlay extends ListActivity {

	/**
	 * Registered in onCreate and unregistered in onDestroy; both sides must stay in step, since
	 * unregistering a receiver that was never registered throws.
	 */
	private UpdateReceiver receiver;
	private UpdateReceiverPlayTime updateReceiverPlayTime;
	private StopThreadReceiver stopThreadReceiver;
	private AutoPlayNextReceiver autoPlayNextReceiver;

	private ListView list;

	private MyAdapter adapter;
	/**
	 * Index into listItem of the file now chosen; it is saved as "bookid" on exit and read back on
	 * a launch without extras.
	 */
	private int currentListItem = 0;
	/**
	 * Stays null when storage is not mounted or no file matches the book; every button handler
	 * checks for null before touching the list.
	 */
	private ArrayList<HashMap<String, Object>> listItem;

	private String mp3filename;
	private String longbookname;
	private String bookname;

	private ImageButton playPauseBtn;
	private ImageButton stopBtn;
	private ImageButton pageupBtn;
	private ImageButton pagedownBtn;
	private ImageButton mp3upBtn;
	private ImageButton mp3downBtn;
	private ImageButton resultBtn;

	private SharedPreferences sharedPreferences;
	private TextView view_top_bdzy;

	private SeekBar sBar;
	private TextView playingtime;
	private TextView playzongtime;
	private int status;
	private int playingtime1 = 0;
	private int playzongtime1 = 0;

	private View.OnClickListener listener;
	private View.OnClickListener listenerupdown;
	private View.OnClickListener listenerresult;

	private String mp3SaveDir;
	/**
	 * Null until the first file has been sent to the service; while it is null, play and stop
	 * presses start item 0 instead of sending a toggle command.
	 */
	private String stopPlayMp3FileName;
	/**
	 * True when launched with extras. False on a resume from saved preferences: exit then opens
	 * ActivityBdzy instead of only finishing, and ShowListView skips its name search.
	 */
	private boolean isFromTypeZhengChang = true;

	/**
	 * Not yet started and its flag is false, so stopping it before the first startProgressUpdate
	 * does nothing; startProgressUpdate replaces it.
	 */
	private DelayThread1 dThread = new DelayThread1();

	/**
	 * Created with the activity on the main thread, so each empty message posted by the
	 * DelayThread1 loop is handled there; each tick becomes one "toServiceSdcardplaytimesnda"
	 * broadcast.
	 */
	private Handler mHandle1 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Intent intent1 = new Intent("toServiceSdcardplaytimesnda");
			sendBroadcast(intent1);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playbdzy);
		
		//广告代码段
		LinearLayout layout = (LinearLayout) findViewById(R.id.adLayout);
		AdViewLayout adViewLayout = new AdViewLayout(this,
				"YOUR_ADVIEW_SDK_KEY");
		RelativeLayout.LayoutParams adViewLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		layout.addView(adViewLayout, adViewLayoutParams);
		layout.invalidate();

		// 停止远程播放服务
		stopService(new Intent(ActivityBdzyPlay.this, MusicPlayServices.class));

		view_top_bdzy = (TextView) findViewById(R.id.view_top_bdzy);

		playPauseBtn = (ImageButton) findViewById(R.id.playorpause);
		stopBtn = (ImageButton) findViewById(R.id.stop);
		pageupBtn = (ImageButton) findViewById(R.id.pageup);
		pagedownBtn = (ImageButton) findViewById(R.id.pagedown);

		mp3upBtn = (ImageButton) findViewById(R.id.mp3up);
		mp3downBtn = (ImageButton) findViewById(R.id.mp3down);
		resultBtn = (ImageButton) findViewById(R.id.view_top_bdzy_result);

		playingtime = (TextView) findViewById(R.id.playingtime);
		playzongtime = (TextView) findViewById(R.id.playzongtime);

		// 设置进度条
		sBar = (SeekBar) findViewById(R.id.seekb);

		// With extras, the book name is the passed file name up to its first "_", e.g.
		// "story_03.mp3" gives "story"; without extras, the last saved state is used.
		Bundle bundle1 = this.getIntent().getExtras();

		if (bundle1 != null) {
			longbookname = bundle1.getString("mp3filename");
			bookname = longbookname;
			bookname = bookname.split("_")[0];

		} else {

			isFromTypeZhengChang = false;

			sharedPreferences = getSharedPreferences("savaexitbookinfo", 0);
			// "bookid" is stored as text, so it is parsed back; a missing key gives "0", the first
			// item.
			currentListItem = Integer.valueOf(sharedPreferences.getString(
					"bookid", "0"));

			longbookname = sharedPreferences.getString("bookname", "");
			bookname = longbookname;
			// A saved name of three characters or fewer, including the empty default, is used
			// whole without splitting.
			if (bookname.length() > 3) {
				bookname = bookname.split("_")[0];
			}

			currentListItem = Integer.valueOf(sharedPreferences.getString(
					"bookid", "0"));
		}

		view_top_bdzy.setText("本地资源《" + bookname + "》的播放列表");

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {

			// 读取SD卡中特定目录中的所有mp3文件
			mp3SaveDir = ActivityBdzyPlay.this.getString(R.string.SDCardSaveMp3Dir);

			// 在sd卡上放置音乐的目录
			final String SDCARD_ROOT = Environment.getExternalStorageDirectory()
					.getPath();

			final String MEDIA_PATH = SDCARD_ROOT + mp3SaveDir;

			// File.mkdir creates only the last directory level, so the parent path must already
			// exist.
			File home = new File(MEDIA_PATH);
			if (!home.exists()) {
				home.mkdir();
			}
			if (home.listFiles(new Mp3Filter()).length > 0) {
				ShowListView(home);
			}

		} else {
			Toast.makeText(ActivityBdzyPlay.this, R.string.sdcarderror,
					Toast.LENGTH_LONG).show();
		}

		pageupBtn.setVisibility(View.INVISIBLE);
		pagedownBtn.setVisibility(View.INVISIBLE);

		listener = new View.OnClickListener() {
			public void onClick(View v) {

				if (listItem != null) {
					// Before anything has played, both play and stop start the first file of the
					// list.
					if (stopPlayMp3FileName == null) {
						currentListItem = 0;
						if (currentListItem == 0) {
							mp3upBtn.setImageResource(R.drawable.mp3up_no);
						} else {
							mp3upBtn.setImageResource(R.drawable.mp3up);
						}

						if (currentListItem == listItem.size() - 1) {
							mp3downBtn.setImageResource(R.drawable.mp3down_no);
						} else {
							mp3downBtn.setImageResource(R.drawable.mp3down);
						}
						PlayMp3SendBroadcast(currentListItem);

					} else {

						// Once a file has been sent, these buttons send only commands; isnewmp3 1
						// sets them apart from the 0 sent along with a new file path.
						Intent intent = new Intent("toServiceSdcardsnda");
						int cmd = IntentParam.CMD_PLAY;
						switch (v.getId()) {
						// The command follows the last status the service broadcast; a stopped
						// player also gets the time poll restarted, because stop ended it.
						case R.id.playorpause:
							// 根据服务回传的播放状态切换播放/暂停命令
							if (status == IntentParam.STATUS_PLAYING) {
								cmd = IntentParam.CMD_PAUSE;
							} else if (status == IntentParam.STATUS_PAUSED) {
								cmd = IntentParam.CMD_PLAY;
							} else if (status == IntentParam.STATUS_STOPPED) {
								startProgressUpdate();
								cmd = IntentParam.CMD_PLAY;
							} else {
								cmd = IntentParam.CMD_STOP;
							}
							System.out.println("--------" + stopPlayMp3FileName);
							break;
						case R.id.stop:
							// The time poll ends before the stop command goes out.
							dThread.stopCurrentThread();
							cmd = IntentParam.CMD_STOP;
							break;
						default:
							break;
						}

						intent.putExtra("isnewmp3", 1);
						intent.putExtra("cmd", cmd);
						sendBroadcast(intent);
					}

				} else {
					Toast.makeText(ActivityBdzyPlay.this, "当前播放列表为空",
							Toast.LENGTH_LONG).show();
				}
			}
		};

		listenerupdown = new View.OnClickListener() {
			public void onClick(View v) {
				if (listItem != null) {
					boolean isPlay = false;
					// At either end the index does not move and isPlay stays false, so nothing is
					// sent; e.g. with 5 items, mp3down at index 4 does nothing.
					switch (v.getId()) {

					case R.id.mp3up:
						if (currentListItem > 0) {
							currentListItem--;
							isPlay = true;
						}

						break;
					case R.id.mp3down:
						if (currentListItem < listItem.size() - 1) {
							currentListItem++;
							isPlay = true;
						}
						break;
					default:
						break;
					}

					if (isPlay) {
						// The "_no" icons mark an arrow that can go no further: index 0 greys up,
						// the last index greys down.
						if (currentListItem == 0) {
							mp3upBtn.setImageResource(R.drawable.mp3up_no);
						} else {
							mp3upBtn.setImageResource(R.drawable.mp3up);
						}
						if (currentListItem == listItem.size() - 1) {
							mp3downBtn.setImageResource(R.drawable.mp3down_no);
						} else {
							mp3downBtn.setImageResource(R.drawable.mp3down);
						}
						PlayMp3SendBroadcast(currentListItem);
					}
				} else {
					Toast.makeText(ActivityBdzyPlay.this, "当前播放列表为空",
							Toast.LENGTH_LONG).show();
				}

			}
		};

		// Same save-and-leave steps as the back key in onKeyDown; keep both alike so either exit
		// resumes at the same item.
		listenerresult = new View.OnClickListener() {
			public void onClick(View v) {

				dThread.stopCurrentThread();
				// 保存退出时的状态信息
				sharedPreferences = getSharedPreferences("savaexitbookinfo",
						0);

				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("playStatus", "1");
				// Index stored as text, matching the Integer.valueOf read in onCreate.
				editor.putString("bookid", currentListItem + "");
				editor.putString("bookname", longbookname);
				editor.putString("page", "0");

				editor.commit();

				if (isFromTypeZhengChang) {
					ActivityBdzyPlay.this.finish();
				} else {
					Intent intent2 = new Intent();
					intent2.setClass(ActivityBdzyPlay.this, ActivityBdzy.class);
					ActivityBdzyPlay.this.startActivity(intent2);
					ActivityBdzyPlay.this.finish();
				}
			}
		};

		playPauseBtn.setOnClickListener(listener);
		stopBtn.setOnClickListener(listener);
		mp3upBtn.setOnClickListener(listenerupdown);
		mp3downBtn.setOnClickListener(listenerupdown);
		resultBtn.setOnClickListener(listenerresult);

		// 注册广播接收器 及预先定义的IntentFilter
		receiver = new UpdateReceiver();

		IntentFilter filter = new IntentFilter();

		filter.addAction("toActivitySdcardsnda");

		this.registerReceiver(receiver, filter);

		updateReceiverPlayTime = new UpdateReceiverPlayTime();

		IntentFilter filter1 = new IntentFilter();
		filter1.addAction("toActivitySdcardplaytimesnda");

		this.registerReceiver(updateReceiverPlayTime, filter1);

		autoPlayNextReceiver = new AutoPlayNextReceiver();

		IntentFilter filter2 = new IntentFilter();
		// AutoPlayNextReceiver listens on the "toServiceSdcardplaynextmp3snda" action.
		filter2.addAction("toServiceSdcardplaynextmp3snda");

		this.registerReceiver(autoPlayNextReceiver, filter2);

		stopThreadReceiver = new StopThreadReceiver();

		IntentFilter filter3 = new IntentFilter();
		filter3.addAction("toServiceSdcardstopthreadsnda");

		this.registerReceiver(stopThreadReceiver, filter3);

		// Started only after all four receivers are registered.
		startService(new Intent(ActivityBdzyPlay.this, MusicPlayServices.class));

		sBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Raw progress travels with the bar's max, so dest/sMax is the chosen fraction;
				// e.g. 30 of 100 marks 30 percent of the track.
				int dest = seekBar.getProgress();
				int sMax = sBar.getMax();
				Intent intent2 = new Intent("toServiceSdcardseekbarsnda");
				intent2.putExtra("dest", dest);
				intent2.putExtra("sMax", sMax);
				sendBroadcast(intent2);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}
		});

	}

	/* 为ListView加上内容，并关联该ListView到listener */
	private void ShowListView(File home) {

		// ListActivity requires the list to carry the android.R.id.list id.
		list = (ListView) findViewById(android.R.id.list);

		// 避免ListView刷新时闪动
		list.setCacheColorHint(0);

		// Rebuilt on each call; each entry maps "mp3filename" to the bare name and "mp3path" to
		// the directory, joined with "/" in PlayMp3SendBroadcast.
		listItem = new ArrayList<HashMap<String, Object>>();

		if (home.listFiles(new Mp3Filter()).length > 0) {
			for (File file : home.listFiles(new Mp3Filter())) {
				HashMap<String, Object> map = new HashMap<String, Object>();

				// 展示的文件名
				map.put("mp3filename", file.getName());
				// 文件的加载路径
				map.put("mp3path", home.getPath());

				listItem.add(map);
			}

			if (!listItem.isEmpty()) {
				// Plain String order, character by character, so "b_10.mp3" sorts before
				// "b_2.mp3".
				Collections.sort(listItem,
						new Comparator<HashMap<String, Object>>() {

							public int compare(
									HashMap<String, Object> object1,
									HashMap<String, Object> object2) {
								return ((String) object1.get("mp3filename"))
										.compareTo((String) object2
												.get("mp3filename"));

							}
						});
			}

			// Points currentListItem at the passed file; if no name matches, the index keeps its
			// earlier value.
			if (isFromTypeZhengChang) {
				for (int i = 0; i < listItem.size(); i++) {
					if ((listItem.get(i).get("mp3filename")).equals(longbookname)) {
						currentListItem = i;
					}
				}
			}

			// The adapter is created only here, and PlayMp3SendBroadcast relies on it for the
			// highlight.
			adapter = new MyAdapter(list.getContext());
			// 为ListView加上Adapter，几乎所有UI需要数据的组件都可以加上Adapter
			list.setAdapter(adapter);
		}
	}

	/**
	 * Keeps a file only when its text before the first "_" equals bookname; a name without "_" is
	 * compared whole, so "story.mp3" stays out when bookname is "story".
	 */
	class Mp3Filter implements FilenameFilter {
		public boolean accept(File dir, String name) {
			// 只留该书的文件：文件名第一个“_”之前的部分就是书名
			return (name.split("_")[0].equals(bookname));
		}
	}

	/* 为ListItem加上数据来源并处理样式 */
	public class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		/**
		 * -1 means no row is highlighted; PlayMp3SendBroadcast sets the chosen index.
		 */
		private int selectItem = -1;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {

			return listItem.size();
		}

		public Object getItem(int arg0) {

			return listItem.get(arg0);
		}

		public long getItemId(int arg0) {

			return arg0;
		}

		/**
		 * Reuses a recycled row when one is given, finding its TextView through the ViewHolder tag
		 * instead of a new lookup.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.bdzyplaylist, null);

				holder.titleText = (TextView) convertView
						.findViewById(R.id.ItemBdzyTitle);

				convertView.setTag(holder);

			} else {

				holder = (ViewHolder) convertView.getTag();
			}

			// 设置这条记录的标题
			holder.titleText.setText((String) listItem.get(position).get(
					"mp3filename"));

			// 设置选中项的背景色
			if (position == selectItem) {
				// Both branches set a color because a recycled row may still carry the grey of an
				// earlier selection.
				convertView.setBackgroundColor(Color.LTGRAY);
			} else {
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}

			return convertView;
		}

		public void setSelectItem(int selectItem) {
			this.selectItem = selectItem;
		}
	}

	/**
	 * Holds the title view of one row, stored as that row's tag.
	 */
	public final class ViewHolder {

		public TextView titleText;

	}

	/**
	 * position must be a valid index into listItem.
	 */
	private void PlayMp3SendBroadcast(int position) {
		// 当快速点击重放的时候，停止上次的线程，避免越重放越快
		dThread.stopCurrentThread();

		// position 为我们点击的命令,表示第几首歌
		adapter.setSelectItem(position);
		// Invalidating redraws every row, so the new selection turns grey and the old one clears.
		adapter.notifyDataSetInvalidated();

		final String tempmp3path = (String) listItem.get(position).get(
				"mp3path");
		final String tempmp3filename = (String) listItem.get(position).get(
				"mp3filename");

		// Full path of the file, e.g. the directory plus "/story_03.mp3".
		mp3filename = tempmp3path + "/" + tempmp3filename;

		Intent intent = new Intent("toServiceSdcardsnda");
		intent.putExtra("cmd", IntentParam.CMD_PLAY);
		intent.putExtra("mp3file", mp3filename);
		intent.putExtra("isnewmp3", 0);
		sendBroadcast(intent); // 发送广播，将被Service组件中的BroadcastReceiver接收到

		// Recording the path switches the play and stop buttons from starting item 0 to sending
		// toggle commands.
		stopPlayMp3FileName = mp3filename;
		startProgressUpdate();
	}

	/**
	 * Stores the status in the field the play button reads; an intent without "status" stores -1
	 * and changes no icon.
	 */
	public class UpdateReceiver extends BroadcastReceiver {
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
				// A stop resets the bar and the elapsed label but leaves the total label as it
				// was.
				sBar.setProgress(0);
				playingtime.setText("00:00");
				playPauseBtn.setImageResource(R.drawable.play);
				break;
			default:
				break;
			}
		}
	}

	public class UpdateReceiverPlayTime extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Both times arrive in milliseconds; a missing extra gives -1, which integer division
			// turns into 0 seconds.
			playingtime1 = intent.getIntExtra("playingtime", -1);
			playzongtime1 = intent.getIntExtra("playzongtime", -1);
			String bb_11;
			String bb_22;
			String zz_11;
			String zz_22;
			int ss = playingtime1 / 1000; // 秒数
			int zz = playzongtime1 / 1000; // 秒数

			// Example: 75000 ms gives 75 s, which is 1 min 15 s, shown as "01:15"; minutes never
			// roll into hours, so 3700 s shows "61:40".
			int zz_1 = zz / 60;
			int zz_2 = zz % 60;
			int bb_1 = ss / 60;
			int bb_2 = ss % 60;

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

			String zongshijian = zz_11 + ":" + zz_22; // 00:08
			String bofangshijian = bb_11 + ":" + bb_22; // 00:08
			int position = playingtime1;
			int mMax = playzongtime1;

			int sMax = sBar.getMax();
			int x = 0;

			// Scales elapsed time to the bar's range: 30000 ms of 120000 ms on a bar with max 100
			// gives 25. With a total of 0, elapsed is multiplied by the max without division.
			if (mMax != 0) {
				x = (position * sMax) / mMax;
			} else {
				x = (position * sMax) / 1;
			}

			sBar.setProgress(x);
			playingtime.setText(bofangshijian + "");
			playzongtime.setText(zongshijian + "");
		}
	}

	/**
	 * A positive "isOver" moves to the next item and plays it; on the last item nothing more
	 * plays.
	 */
	public class AutoPlayNextReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			int isOver = -1;
			boolean isPlay = false;

			isOver = intent.getIntExtra("isOver", -1);

			if (isOver > 0) {
				if (currentListItem < listItem.size() - 1) {
					currentListItem++;
					isPlay = true;
				}
			}

			if (isPlay) {
				if (currentListItem == 0) {
					mp3upBtn.setImageResource(R.drawable.mp3up_no);
				} else {
					mp3upBtn.setImageResource(R.drawable.mp3up);
				}
				if (currentListItem == listItem.size() - 1) {
					mp3downBtn.setImageResource(R.drawable.mp3down_no);
				} else {
					mp3downBtn.setImageResource(R.drawable.mp3down);
				}
				PlayMp3SendBroadcast(currentListItem);
			}

		}
	}

	/**
	 * Ends the time poll and zeroes both time labels.
	 */
	public class StopThreadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			dThread.stopCurrentThread();
			playingtime.setText("00:00");
			playzongtime.setText("00:00");
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Same arrow rule as the up/down buttons, using the list's row count.
		if (position == 0) {
			mp3upBtn.setImageResource(R.drawable.mp3up_no);
		} else {
			mp3upBtn.setImageResource(R.drawable.mp3up);
		}
		if (position == l.getCount() - 1) {
			mp3downBtn.setImageResource(R.drawable.mp3down_no);
		} else {
			mp3downBtn.setImageResource(R.drawable.mp3down);
		}

		currentListItem = position;
		PlayMp3SendBroadcast(currentListItem);
	}

	/**
	 * Ticks about every 400 ms: elapsed time is checked in a loop until 300 ms pass, then the
	 * thread sleeps 100 ms and posts a message to mHandle1.
	 */
	public class DelayThread1 extends Thread {
		/**
		 * volatile, so a stop set from the main thread is seen by the loop.
		 */
		private volatile boolean flag;

		public void setFlag(boolean flag) {
			this.flag = flag;
		}

		public void run() {
			// 得到开始时间
			long curr = System.currentTimeMillis();
			// The loop ends at the first check after the flag is cleared; a stop during the sleep
			// still lets one more message out.
			while (flag) {
				// 如果时间大于300毫秒
				if (System.currentTimeMillis() - curr > 300) {
					// 更新开始时间
					curr = System.currentTimeMillis();
					try {
						sleep(100);
					} catch (InterruptedException e) {
						// An interruption is only printed and the loop carries on.
						e.printStackTrace();
					}
					mHandle1.sendEmptyMessage(0);
				}
			}
		}

		synchronized public void stopCurrentThread() {
			this.flag = false;
		}
	}

	/**
	 * Sets the flag before starting, or the loop would end at once. Each call stops the running
	 * thread and starts a new DelayThread1 with a flag of its own: the old loop, still in its sleep,
	 * would never see a shared flag cleared and set again at once.
	 */
	public void startProgressUpdate() {
		dThread.stopCurrentThread();
		dThread = new DelayThread1();
		// 开始更新进度
		dThread.setFlag(true);
		// DelayThread1 is itself a Thread but is run through a new Thread, which calls its run().
		new Thread(dThread).start();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// 按返回键时保存状态并退出
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			// 停止更新进度条
			dThread.stopCurrentThread();
			// 保存退出时的状态信息
			sharedPreferences = getSharedPreferences("savaexitbookinfo",
					0);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("playStatus", "1");
			editor.putString("bookid", currentListItem + "");
			editor.putString("bookname", longbookname);
			editor.putString("page", "0");
			editor.commit();
			if (isFromTypeZhengChang) {
				this.finish();
			} else {
				Intent intent2 = new Intent();
				intent2.setClass(ActivityBdzyPlay.this, ActivityBdzy.class);
				ActivityBdzyPlay.this.startActivity(intent2);
				this.finish();

			}

		}

		// Returns false for every key, even after handling the back press.
		return false;

	}

	@Override
	protected void onDestroy() {
		// Stopping the poll ends further messages; the four unregisters match the four registers
		// in onCreate.
		super.onDestroy();
		// 停止更新进度，注销广播接收器
		dThread.stopCurrentThread();
		this.unregisterReceiver(receiver);
		this.unregisterReceiver(updateReceiverPlayTime);
		this.unregisterReceiver(autoPlayNextReceiver);
		this.unregisterReceiver(stopThreadReceiver);
	}

}
