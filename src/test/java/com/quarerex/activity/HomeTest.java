/*
 * Checks the home screen end to end under Robolectric against the server from
 * TestSupport.startServer. The launch helper goes through the load screen, which must show its
 * image, start MusicPlayServices and then open ActivityPhb. The tests cover carousel data and
 * clicks, the tab bar, the exit dialog, the six ranking lists, resuming playback from saved
 * preferences, and the featured apps button. ActivityPhb.listItemAd is static and shared across
 * activities, so it is reset before each test.
 */
package com.quarerex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quarerex.utility.MusicPlayServices;
import com.quarerex.utility.SingletonBjtj;
import com.quarerex.utility.SingletonChaptersList;
import com.quarerex.utility.SingletonChaptersListSDCard;
import com.quarerex.utility.SingletonJpsc;
import com.quarerex.utility.SingletonPpzq;
import com.quarerex.utility.SingletonRmph;
import com.quarerex.utility.SingletonXssj;
import com.quarerex.utility.SingletonZmbk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** 首页：启动、底部导航、轮播图、排行圆圈、正在播放、精品推荐。 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		// A previous test's carousel data would otherwise leak into tests that build ActivityPhb
		// directly.
		ActivityPhb.listItemAd = null;
	}

	private ActivityPhb launch() {
		ActivityLoadMain load = Robolectric.buildActivity(ActivityLoadMain.class).setup().get();
		ViewGroup content = (ViewGroup) load.findViewById(android.R.id.content);
		// The first child of the content view must be the load page image, shown before any data
		// arrives.
		assertEquals(R.drawable.loadpage, shadowOf(((ImageView) content.getChildAt(0)).getDrawable()).getCreatedFromResId());
		TestSupport.waitFor(load::isFinishing);
		// The load screen must have started the music service before handing over to the home
		// screen.
		Intent service = shadowOf(load).getNextStartedService();
		assertEquals(MusicPlayServices.class.getName(), service.getComponent().getClassName());
		return TestSupport.next(load, ActivityPhb.class);
	}

	@Test
	public void launcherLoadsCarouselThenOpensHome() {
		launch();
		// Four entries came from the server. Entry 0 has typeid "1"; entry 2 carries a web
		// address.
		assertEquals(4, ActivityPhb.listItemAd.size());
		HashMap<String, Object> first = ActivityPhb.listItemAd.get(0);
		assertEquals("1", first.get("typeid"));
		assertEquals("评书曲艺", first.get("classname"));
		assertEquals("https://www.example.com/", ActivityPhb.listItemAd.get(2).get("urladdress"));
	}

	@Test
	public void homeWithoutCarouselDataShowsTheDefaultImage() {
		// 启动页取不到数据时 listItemAd 为空，首页只显示默认图片
		ActivityPhb home = Robolectric.buildActivity(ActivityPhb.class).setup().get();
		// With listItemAd null, the gallery holds only the default image, no type is chosen and no
		// dots are drawn.
		assertEquals(1, home.images_ga.getCount());
		assertNull(home.c_typeid);
		assertEquals(0, ((LinearLayout) home.findViewById(R.id.gallery_point_linear)).getChildCount());
	}

	@Test
	public void tabBarOpensEachTabScreenAndFinishesThisOne() {
		Class<?>[] screens = {ActivityPhb.class, ActivityYssk.class, ActivityBookDownloadList.class,
				ActivityBookSearch.class, ActivityOtherMore.class};
		int[] tabs = {R.id.Phb, R.id.Wdsj, R.id.Yssk, R.id.Zzbf, R.id.Bdzy};
		ActivityPhb home = Robolectric.buildActivity(ActivityPhb.class).setup().get();
		home.findViewById(R.id.Phb).performClick();
		// Pressing the tab of the current screen must not start anything.
		assertNull(shadowOf(home).getNextStartedActivity());
		for (int i = 1; i < tabs.length; i++) {
			// A fresh home screen for each tab, because a successful tab press finishes the
			// previous one.
			home = Robolectric.buildActivity(ActivityPhb.class).setup().get();
			home.findViewById(tabs[i]).performClick();
			// Loop starts at 1: each other tab must open its own screen and finish the home
			// screen.
			assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
			assertTrue(home.isFinishing());
		}
		ActivityOtherMore more = Robolectric.buildActivity(ActivityOtherMore.class).setup().get();
		assertEquals("更多设置", ((TextView) more.findViewById(R.id.view_top)).getText().toString());
		// The same tab bar on the settings screen leads back to the home screen.
		more.findViewById(R.id.Phb).performClick();
		assertEquals(ActivityPhb.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backOnTabScreenAsksAndConfirmStopsPlayer() {
		for (Class<? extends Activity> tab : List.of(ActivityPhb.class, ActivityYssk.class, ActivityBookDownloadList.class,
				ActivityBookSearch.class, ActivityBookShouCangList.class)) {
			Activity screen = Robolectric.buildActivity(tab).setup().get();
			// Remembers the newest dialog so the check below sees that pressing back created a new
			// one.
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertNotSame(tab.getSimpleName(), before, ShadowAlertDialog.getLatestAlertDialog());
		}
		ActivityOtherMore more = Robolectric.buildActivity(ActivityOtherMore.class).setup().get();
		more.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Cancel must leave the screen running and must not stop the music service.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Runs tasks already posted to the main looper so any reaction to the click has happened.
		TestSupport.idleFor(0);
		assertFalse(more.isFinishing());
		assertNull(shadowOf(more).getNextStoppedService());

		more.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(more.getString(R.string.exitinfo), shadowOf(dialog).getMessage().toString());
		// Confirm must finish the screen and stop MusicPlayServices.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idleFor(0);
		assertTrue(more.isFinishing());
		assertEquals(MusicPlayServices.class.getName(), shadowOf(more).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void carouselDotsFollowTheShownImageAndTapOpensByType() {
		// Timer threads alive before launch, so the new one belonging to this home screen can be
		// picked out later.
		Set<Thread> timers = TestSupport.running("java.util.TimerThread");
		ActivityPhb home = launch();
		LinearLayout dots = (LinearLayout) home.findViewById(R.id.gallery_point_linear);
		// One dot per carousel entry.
		assertEquals(4, dots.getChildCount());
		home.images_ga.setSelection(5); // 无限循环：位置 5 是第 2 张图
		TestSupport.idleFor(0);
		// Position 5 shows entry 1, so dot 1 is current and dot 0 is not.
		assertEquals(shadowOf(dots.getChildAt(1).getBackground()).getCreatedFromResId(), R.drawable.feature_point_cur);
		assertEquals(shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId(), R.drawable.feature_point);
		// Waits for entry 1's image to be loaded into the cache before clicking it.
		TestSupport.waitFor(() -> home.imagesCache.containsKey(home.urls.get(1)));

		// Entry 1 opens a book's chapter list with bookid "11".
		shadowOf(home.images_ga).performItemClick(5);
		Intent book = shadowOf(home).getNextStartedActivity();
		assertEquals(ActivityChaptersShowList.class.getName(), book.getComponent().getClassName());
		assertEquals("11", book.getStringExtra("bookid"));

		// Position 4 maps to entry 0, whose typeid "1" opens a category's book list.
		home.images_ga.setSelection(4);
		TestSupport.idleFor(0);
		shadowOf(home.images_ga).performItemClick(4);
		Intent books = shadowOf(home).getNextStartedActivity();
		assertEquals(ActivityYsskBooks.class.getName(), books.getComponent().getClassName());
		assertEquals("1", books.getStringExtra("classid"));

		// Position 6 maps to entry 2, which opens its web address with ACTION_VIEW.
		home.images_ga.setSelection(6);
		TestSupport.idleFor(0);
		shadowOf(home.images_ga).performItemClick(6);
		Intent web = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https://www.example.com/", web.getDataString());
		// 每 18 秒自动轮播到下一张（真实时间的 Timer）
		TestSupport.waitFor(() -> home.images_ga.getSelectedItemPosition() == 7, 25000);
		// 离开首页后自动轮播的 Timer 线程随之结束
		Set<Thread> mine = TestSupport.running("java.util.TimerThread");
		// Exactly one timer thread must belong to this screen.
		mine.removeAll(timers);
		assertEquals(1, mine.size());
		TestSupport.destroy(home);
		// Destroying the screen must end that timer thread within 3 seconds.
		TestSupport.waitFor(() -> !mine.iterator().next().isAlive(), 3000);
	}

	@Test
	public void eachRankingCircleListsItsOwnBooks() {
		// The six circles, in the order of the type IDs 1..6 they must send.
		int[] circles = {R.id.title_rmph, R.id.title_xssj, R.id.title_zmbk, R.id.title_jpsc, R.id.title_ppzq, R.id.title_bjtj};
		// Expected bookid of the first row in each circle's list, matching the circles above by
		// index.
		String[] firstBooks = {"11", "46", "26", "27", "12", "37"};
		ActivityPhb home = Robolectric.buildActivity(ActivityPhb.class).setup().get();
		for (int i = 0; i < circles.length; i++) {
			home.findViewById(circles[i]).performClick();
			Intent intent = shadowOf(home).getNextStartedActivity();
			// The circle's index plus one is passed as the list type.
			assertEquals(i + 1, intent.getIntExtra("mainYuanQuanTypeid", 0));
			ActivityMainYuanQuanBooks books = TestSupport.open(ActivityMainYuanQuanBooks.class, intent);
			// Waits until the list has rows from the server before clicking row 0.
			ListView list = TestSupport.filled(books);
			shadowOf(list).performItemClick(0);
			Intent chapters = shadowOf(books).getNextStartedActivity();
			assertEquals(ActivityChaptersShowList.class.getName(), chapters.getComponent().getClassName());
			assertEquals(firstBooks[i], chapters.getStringExtra("bookid"));
		}
		// 每个排行榜只取一次，缓存在各自的 Singleton 里
		for (Object doc : new Object[] {SingletonRmph.getInstance().GetYyskDoc(), SingletonXssj.getInstance().GetYyskDoc(),
				SingletonZmbk.getInstance().GetYyskDoc(), SingletonJpsc.getInstance().GetYyskDoc(),
				SingletonPpzq.getInstance().GetYyskDoc(), SingletonBjtj.getInstance().GetYyskDoc()})
			assertNotNull(doc);
	}

	@Test
	public void nowPlayingResumesTheSavedSessionInItsPlayer() {
		ActivityPhb home = Robolectric.buildActivity(ActivityPhb.class).setup().get();
		// With no saved session, only a toast appears.
		home.findViewById(R.id.title_play).performClick();
		assertEquals("当前您的播放记录为空", ShadowToast.getTextOfLatestToast());

		// The preference file and keys are the ones the home screen reads when resuming.
		SharedPreferences saved = home.getSharedPreferences("savaexitbookinfo", 0);
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		// Empty chapter lists in both singletons so the resume path starts from a known state.
		SingletonChaptersList.getInstanceUrl().SetChaptersListUrl(list);
		SingletonChaptersListSDCard.getInstanceSDCard().SetChaptersListSDCard(list);
		// A normal bookid resumes in the online player at the saved chapter.
		saved.edit().putString("bookid", "11").putString("chapterid", "3").putString("a6", "9999").commit();
		home.findViewById(R.id.title_play).performClick();
		Intent url = shadowOf(home).getNextStartedActivity();
		assertEquals(ActivityBookPlayUrl.class.getName(), url.getComponent().getClassName());
		assertEquals("3", url.getStringExtra("chapterid"));

		// bookid "9999999" makes the resume go to the SD card player with the saved file name.
		saved.edit().putString("bookid", "9999999").putString("a1", "11_岳飞传_第1回.mp3").commit();
		home.findViewById(R.id.title_play).performClick();
		Intent card = shadowOf(home).getNextStartedActivity();
		assertEquals(ActivityBookPlaySdcard.class.getName(), card.getComponent().getClassName());
		assertEquals("11_岳飞传_第1回.mp3", card.getStringExtra("mp3filename"));
	}

	@Test
	public void featuredAppsButtonRunsThroughRecommendApi() {
		ActivityPhb home = Robolectric.buildActivity(ActivityPhb.class).setup().get();
		// The button must have a listener, but clicking it starts no activity.
		assertTrue(home.findViewById(R.id.btn_jptj).hasOnClickListeners());
		home.findViewById(R.id.btn_jptj).performClick();
		assertNull(shadowOf(home).getNextStartedActivity());
	}
}
