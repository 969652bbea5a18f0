/*
 * Robolectric tests drive the bdzy card list and its player, the wdsj shelf with the chapters
 * player, and the invoker banner screen, using a test server and a card that TestSupport provides.
 * setUp starts the server, makes the sndatingshu folder on the card and installs a media-info
 * provider that records each data source the media player opens. assertPlayed compares the newest
 * recorded source with an expected path. Each player test checks that the screen asked for
 * MusicPlayServices, creates that service itself, and then drives buttons, rows and the seek bar.
 * It ends by reopening the screen with an empty Intent to check what was restored.
 */
package com.quarerex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quarerex.utility.MusicPlayServices;
import com.quarerex.utility.MyDbHelper;
import com.selrorio.AdViewLayout;
import com.selrorio.Invoker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** 旧界面：本地资源与其播放器、我的书架与章节播放器、广告条示例。 */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {
	/**
	 * Holds the data sources in the order they were opened; assertPlayed reads only the last
	 * entry, so an earlier open never satisfies a later check.
	 */
	private final List<DataSource> played = new ArrayList<DataSource>();
	private File dir;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		// mkdirs is needed because File.createNewFile throws IOException when the parent folder
		// does not exist.
		dir = new File(TestSupport.mountCard(), "sndatingshu");
		dir.mkdirs();
		// 记下播放服务打开的每个音频，每个长 125 秒
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			// 125000 ms is shown as 02:05, the total the card test waits for; the zero preparation
			// delay makes prepare finish at once.
			return new MediaInfo(125000, 0);
		});
	}

	@After
	public void tearDown() {
		// Runs after every test, including those that never turned watching on.
		TestSupport.unwatchNetwork();
	}

	/**
	 * Creates empty files; createNewFile returns false and leaves an existing file alone, so a
	 * repeated name does no harm.
	 */
	private void card(String... names) throws Exception {
		for (String name : names)
			new File(dir, name).createNewFile();
	}

	private void assertPlayed(String source) {
		// Lets pending work run before the check; with nothing recorded yet, get(-1) throws
		// IndexOutOfBoundsException.
		TestSupport.idleFor(0);
		assertEquals(DataSource.toDataSource(source), played.get(played.size() - 1));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		TestSupport.idleFor(0);
	}

	private static void back(Activity activity) {
		// Only a key-down event is sent, straight to onKeyDown with no key-up, so the result rests
		// on the activity's own back handling.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** 只有一个 type 的计时线程在运行（before 是测试前已有的）。 */
	private static void oneTicker(Class<?> type, Set<Thread> before) {
		// Threads alive before the test are removed first, so only new tickers count; the wait
		// passes only when exactly one new ticker is running, and two tickers left by chapter
		// changes keep it waiting.
		TestSupport.waitFor(() -> {
			Set<Thread> tickers = TestSupport.running(type.getName());
			tickers.removeAll(before);
			return tickers.size() == 1;
		}, 3000);
	}

	/** 界面销毁后不再响应播放时间的广播。 */
	private static void deafAfterDestroy(Activity activity, String action) {
		TestSupport.destroy(activity);
		// 61000 ms formats as 01:01, so any text other than 01:01 shows the destroyed screen
		// ignored the broadcast.
		activity.sendBroadcast(new Intent(action).putExtra("playingtime", 61000).putExtra("playzongtime", 125000));
		TestSupport.idleFor(0);
		assertFalse(text(activity, R.id.playingtime).equals("01:01"));
	}

	@Test
	public void cardFilesAreListedAndDeleteRemovesOne() throws Exception {
		// 岳飞传_第1回 is created last but is expected in row 0, so the list order does not follow
		// creation order.
		card("岳飞传_第2回.mp3", "杨家将_第1回.mp3", "岳飞传_第1回.mp3");
		ActivityBdzy bdzy = Robolectric.buildActivity(ActivityBdzy.class).setup().get();
		ListView list = bdzy.getListView();
		// Lays out the rows so getChildAt returns a row view.
		shadowOf(list).populateItems();
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("岳飞传_第1回.mp3", ((TextView) list.getChildAt(0).findViewById(R.id.ItemChaptersTitle)).getText().toString());
		// Row 1 holds 岳飞传_第2回, the file checked as deleted below; its download button opens a
		// confirm dialog rather than deleting at once.
		TestSupport.tapRow(list, 1, R.id.download);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idleFor(0);
		assertFalse(new File(dir, "岳飞传_第2回.mp3").exists());
		assertTrue(new File(dir, "岳飞传_第1回.mp3").exists());
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("提示：删除MP3文件成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cardFileTapPlaysThatBookWithNextPreviousSeekAndRestore() throws Exception {
		// 岳飞传全 shares the 岳飞传 prefix and 杨家将 is another book; the player list counting 2 shows
		// that only the two exact 岳飞传 files are kept.
		card("岳飞传_第1回.mp3", "岳飞传_第2回.mp3", "杨家将_第1回.mp3", "岳飞传全_第1回.mp3");
		Set<Thread> before = TestSupport.running(ActivityBdzyPlay.DelayThread1.class.getName());
		ActivityBdzy bdzy = Robolectric.buildActivity(ActivityBdzy.class).setup().get();
		TestSupport.tapRow(bdzy.getListView(), 1, R.id.ItemChaptersTitle);
		ActivityBdzyPlay play = TestSupport.next(bdzy, ActivityBdzyPlay.class);
		assertEquals(MusicPlayServices.class.getName(), shadowOf(play).getNextStartedService().getComponent().getClassName());
		// The screen only requests the service; the test creates it so that play requests have a
		// service to reach.
		Robolectric.buildService(MusicPlayServices.class).create();
		assertEquals("本地资源《岳飞传》的播放列表", text(play, R.id.view_top_bdzy));
		ListView list = play.getListView();
		assertEquals(2, list.getAdapter().getCount());
		click(play, R.id.mp3up);
		assertPlayed("file://" + dir + "/岳飞传_第1回.mp3");

		shadowOf(list).performItemClick(0);
		assertPlayed("file://" + dir + "/岳飞传_第1回.mp3");
		TestSupport.waitFor(() -> text(play, R.id.playzongtime).equals("02:05"));
		click(play, R.id.mp3down);
		assertPlayed("file://" + dir + "/岳飞传_第2回.mp3");
		SeekBar seek = (SeekBar) play.findViewById(R.id.seekb);
		// Half of a 125 s file is 62.5 s, which the player shows as 01:02.
		seek.setProgress(seek.getMax() / 2);
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		TestSupport.waitFor(() -> text(play, R.id.playingtime).equals("01:02"));
		click(play, R.id.mp3up);
		assertPlayed("file://" + dir + "/岳飞传_第1回.mp3");
		TestSupport.waitReal(350); // 计时线程这时在 100 毫秒的休眠里
		click(play, R.id.mp3down);
		oneTicker(ActivityBdzyPlay.DelayThread1.class, before);
		back(play);
		assertTrue(play.isFinishing());

		// 不带参数打开时恢复上次的书和章节
		ActivityBdzyPlay again = TestSupport.open(ActivityBdzyPlay.class, new Intent());
		assertEquals("本地资源《岳飞传》的播放列表", text(again, R.id.view_top_bdzy));
		// The last chapter played before back was 第2回, after mp3up then mp3down, so mp3up here
		// playing 第1回 shows 第2回 was restored.
		click(again, R.id.mp3up);
		assertPlayed("file://" + dir + "/岳飞传_第1回.mp3");
		back(again);
		// The card player listens on this action, while the chapters player uses
		// toActivityplaytimesnda.
		deafAfterDestroy(again, "toActivitySdcardplaytimesnda");
	}

	@Test
	public void favouritesAreListedAndTapPlaysChaptersFromServer() {
		// Watching stays on for the rest of this test and is turned off by tearDown.
		TestSupport.watchNetwork();
		Set<Thread> before = TestSupport.running(ActivityChaptersPlay.DelayThread1.class.getName());
		ActivityWdsj empty = Robolectric.buildActivity(ActivityWdsj.class).setup().get();
		assertEquals("当前您没有收藏任何图书", ShadowToast.getTextOfLatestToast());
		// The notes are written after the first wdsj has loaded its empty list, so a new wdsj is
		// built to read them.
		MyDbHelper db = new MyDbHelper(empty).open();
		db.createNote("11", "岳飞传");
		db.createNote("12", "杨家将");
		db.close();
		ActivityWdsj wdsj = Robolectric.buildActivity(ActivityWdsj.class).setup().get();
		ListView shelf = wdsj.getListView();
		assertEquals(2, shelf.getAdapter().getCount());
		// Row 1 opens book 11, 岳飞传, as the title and audio paths below show.
		TestSupport.tapRow(shelf, 1, R.id.ItemChaptersTitle);
		ActivityChaptersPlay play = TestSupport.next(wdsj, ActivityChaptersPlay.class);
		assertEquals(MusicPlayServices.class.getName(), shadowOf(play).getNextStartedService().getComponent().getClassName());
		Robolectric.buildService(MusicPlayServices.class).create();
		ListView list = TestSupport.filled(play);
		// Pages hold 20 chapters, so page 1 shows 第1回 to 第20回 out of 3 pages.
		assertEquals("岳飞传(页码1/3)", text(play, R.id.view_top));
		assertEquals(20, list.getAdapter().getCount());

		TestSupport.tapRow(list, 0, R.id.ItemChaptersTitle);
		assertPlayed("http://127.0.0.1:8765/audio/11/1.mp3");
		TestSupport.waitFor(() -> text(play, R.id.playzongtime).equals("00:01"));
		click(play, R.id.mp3down);
		assertPlayed("http://127.0.0.1:8765/audio/11/2.mp3");
		TestSupport.waitReal(350); // 计时线程这时在 100 毫秒的休眠里
		click(play, R.id.mp3up);
		assertPlayed("http://127.0.0.1:8765/audio/11/1.mp3");
		oneTicker(ActivityChaptersPlay.DelayThread1.class, before);
		ImageButton button = (ImageButton) play.findViewById(R.id.playorpause);
		click(play, R.id.playorpause);
		assertEquals(R.drawable.play, shadowOf(button.getDrawable()).getCreatedFromResId());
		// Counting the opens before stop lets the check below show that playorpause after stop
		// opens the chapter again instead of resuming it.
		int opened = played.size();
		click(play, R.id.stop);
		click(play, R.id.playorpause); // 停止后重新打开本章
		assertTrue(played.size() > opened);
		assertEquals(R.drawable.pause, shadowOf(button.getDrawable()).getCreatedFromResId());

		click(play, R.id.pagedown);
		// Page 2 begins with 第21回, which is 20 × 1 + 1.
		TestSupport.waitFor(() -> ((Map<?, ?>) list.getAdapter().getItem(0)).get("ItemTitle").equals("第21回"));
		assertEquals("岳飞传(页码2/3)", text(play, R.id.view_top));
		click(play, R.id.wysc);
		Intent wysc = shadowOf(play).getNextStartedActivity();
		assertEquals(ActivityBookWysc.class.getName(), wysc.getComponent().getClassName());
		assertEquals("11", wysc.getStringExtra("bookid"));
		back(play);
		TestSupport.settle();
		back(play);

		// 没有网络、还没读到总页数时，点下一页不改上次的页
		TestSupport.offline = true;
		ActivityChaptersPlay offline = Robolectric.buildActivity(ActivityChaptersPlay.class).setup().get();
		TestSupport.waitFor(() -> "当前没有可用的网络，无法加载数据...".equals(ShadowToast.getTextOfLatestToast()));
		click(offline, R.id.pagedown);
		back(offline);
		// "2" is the page from before the last exit, so the offline pagedown left the saved page
		// as it was.
		assertEquals("2", offline.getSharedPreferences("savaexitbookinfo", 0).getString("page", ""));
		TestSupport.offline = false;

		// 不带参数打开时回到上次的书和页
		ActivityChaptersPlay again = TestSupport.open(ActivityChaptersPlay.class, new Intent());
		ListView pageTwo = TestSupport.filled(again);
		assertEquals("岳飞传(页码2/3)", text(again, R.id.view_top));
		assertEquals("第21回", ((Map<?, ?>) pageTwo.getAdapter().getItem(0)).get("ItemTitle"));
		// Brings row 15 on screen before it is tapped; on page 2 that row is 第36回, which is 20 +
		// 15 + 1.
		pageTwo.setSelection(15);
		TestSupport.tapRow(pageTwo, 15, R.id.ItemChaptersTitle);
		assertPlayed("http://127.0.0.1:8765/audio/11/36.mp3");
		click(again, R.id.pagedown);
		TestSupport.waitFor(() -> ((Map<?, ?>) pageTwo.getAdapter().getItem(0)).get("ItemTitle").equals("第41回"));
		assertEquals("岳飞传(页码3/3)", text(again, R.id.view_top));
		// 第3页只有5章：上一章是其中的第4章
		click(again, R.id.mp3up);
		// Page 3 starts at 第41回, so its fourth chapter is 44.
		assertPlayed("http://127.0.0.1:8765/audio/11/44.mp3");
		deafAfterDestroy(again, "toActivityplaytimesnda");
	}

	@Test
	public void invokerShowsItsBanner() {
		Invoker invoker = Robolectric.buildActivity(Invoker.class).setup().get();
		LinearLayout ad = (LinearLayout) invoker.findViewById(R.id.adLayout);
		// The banner is expected as the last child of adLayout, so a view added after it would
		// fail this check.
		assertTrue(ad.getChildAt(ad.getChildCount() - 1) instanceof AdViewLayout);
	}
}
