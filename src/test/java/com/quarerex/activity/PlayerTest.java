/*
 * Robolectric tests cover the online chapter player, cover caching from search results, chapter
 * downloads to the card, the download shelf and its card player, resuming from the home screen,
 * and the favourites list. setUp starts the test server, mounts a card and creates
 * MusicPlayServices before every test. The tests move from one screen to the next with
 * TestSupport.next and steer the player through its buttons and seek bar. They make chosen sources
 * fail by returning null from the media-info provider. They check the savaexitbookinfo preferences
 * each player writes when it is destroyed.
 */
package com.quarerex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.quarerex.utility.MusicPlayServices;
import com.quarerex.utility.MyDbHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** 在线播放、下载章节、我的书架和 SD 卡播放、收藏列表。 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	/**
	 * Root of the card; downloads go to sndatingshu and covers to sndatingshuimages under it.
	 */
	private File card;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		card = TestSupport.mountCard();
		// 启动页请求的播放服务，由宿主创建
		Robolectric.buildService(MusicPlayServices.class).create();
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int image(android.app.Activity activity, int id) {
		// Gives the R.drawable id the button's image was created from, so checks can compare it
		// with play, pause, mp3up or mp3up_no.
		return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static ActivityChaptersShowList chapters(String bookid, String bookname) {
		Intent intent = new Intent().putExtra("bookid", bookid).putExtra("bookname", bookname);
		ActivityChaptersShowList chapters = TestSupport.open(ActivityChaptersShowList.class, intent);
		// The list is filled before it returns, so callers can tap row 0 at once.
		TestSupport.filled(chapters);
		return chapters;
	}

	@Test
	public void onlinePlayerPlaysMovesSharesAndSavesItsSession() {
		String ticker = ActivityBookPlayUrl.DelayThread1.class.getName();
		// Tickers that already exist are recorded so the one-ticker check below counts only those
		// this test starts.
		Set<Thread> before = TestSupport.running(ticker);
		ActivityChaptersShowList chapters = chapters("23", "三国演义");
		TestSupport.tapRow(chapters.getListView(), 0, R.id.ItemChaptersTitle);
		ActivityBookPlayUrl player = TestSupport.next(chapters, ActivityBookPlayUrl.class);
		TestSupport.idleFor(0);
		// The cover loads in the background, so the test waits for it before reading the other
		// views.
		TestSupport.waitFor(() -> ((ImageView) player.findViewById(R.id.a_temp_book_big)).getDrawable() != null);
		assertEquals("第1回", text(player, R.id.playing_chapter));
		assertEquals(R.drawable.pause, image(player, R.id.playorpause));
		// mp3up_no on 第1回 marks that there is no earlier chapter; it switches to mp3up once 第2回
		// plays.
		assertEquals(R.drawable.mp3up_no, image(player, R.id.mp3up));
		player.findViewById(R.id.playorpause).performClick();
		TestSupport.idleFor(0);
		assertEquals(R.drawable.play, image(player, R.id.playorpause));

		TestSupport.waitReal(800); // 计时线程这时在一秒的休眠里
		player.findViewById(R.id.mp3down).performClick();
		TestSupport.idleFor(0);
		assertEquals("第2回", text(player, R.id.playing_chapter));
		assertEquals(R.drawable.mp3up, image(player, R.id.mp3up));
		SeekBar seek = (SeekBar) player.findViewById(R.id.seekb);
		seek.setProgress(seek.getMax() / 2);
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		TestSupport.idleFor(600); // 从一半处播完，自动播放下一章
		assertEquals("第3回", text(player, R.id.playing_chapter));
		TestSupport.waitFor(() -> text(player, R.id.playzongtime).equals("00:01"));
		// 换了章节，只留一个计时线程
		TestSupport.waitFor(() -> {
			Set<Thread> tickers = TestSupport.running(ticker);
			tickers.removeAll(before);
			return tickers.size() == 1;
		}, 3000);

		// 打不开的音频：提示，按钮回到“播放”，再点只是重试
		ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource("http://127.0.0.1:8765/audio/23/2.mp3")) ? null : new MediaInfo(1000, 0));
		player.findViewById(R.id.mp3up).performClick();
		TestSupport.idleFor(0);
		assertEquals("此音频不能播放，请反馈给我们", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.play, image(player, R.id.playorpause));
		player.findViewById(R.id.playorpause).performClick();
		TestSupport.idleFor(0);
		assertEquals(R.drawable.play, image(player, R.id.playorpause));
		player.findViewById(R.id.mp3down).performClick();
		TestSupport.idleFor(0);
		assertEquals(R.drawable.pause, image(player, R.id.playorpause));

		player.findViewById(R.id.add_share).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("分享失败"));
		// A broadcast carrying an access token lets the second share succeed where the first
		// failed for lack of one.
		player.sendBroadcast(new Intent("com.tencent.auth.BROWSER").putExtra("access_token", "token"));
		TestSupport.idleFor(0);
		player.findViewById(R.id.add_share).performClick();
		TestSupport.idleFor(0);
		assertEquals("成功分享到QQ空间！", ShadowToast.getTextOfLatestToast());

		player.findViewById(R.id.hongxin).performClick();
		assertEquals("23", TestSupport.next(player, ActivityBookWysc.class).getIntent().getStringExtra("bookid"));

		// Destroying the player writes the session that the next lines read back.
		TestSupport.destroy(player);
		SharedPreferences saved = player.getSharedPreferences("savaexitbookinfo", 0);
		assertEquals("23", saved.getString("bookid", ""));
		assertEquals("2", saved.getString("chapterid", ""));
	}

	@Test
	public void coverShownInSearchResultsIsKeptOnTheCardForThePlayerAndTheFavourite() {
		ActivityBookSearchListView results = TestSupport.open(ActivityBookSearchListView.class, new Intent().putExtra("keyword", "有声"));
		ListView found = TestSupport.filled(results);
		ImageView image = (ImageView) found.getChildAt(0).findViewById(R.id.ItemImage);
		// The cover is fetched asynchronously, and the check waits until it replaces
		// default_image.
		TestSupport.waitFor(() -> shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.default_image);
		String bookid = ((ImageAndText) found.getItemAtPosition(0)).getBookid();
		// Covers are cached as <bookid>_<bookid>.png; book 23 would give 23_23.png.
		assertTrue(new File(card, "sndatingshuimages/" + bookid + "_" + bookid + ".png").exists());

		// 记下之后向服务器要的每个地址
		TestSupport.watchNetwork();
		// The finally block turns watching off even when an assertion inside fails.
		try {
			ActivityChaptersShowList chapters = chapters(bookid, "");
			TestSupport.tapRow(chapters.getListView(), 0, R.id.ItemChaptersTitle);
			ActivityBookPlayUrl player = TestSupport.next(chapters, ActivityBookPlayUrl.class);
			assertNotNull(((ImageView) player.findViewById(R.id.a_temp_book_big)).getDrawable());
			ActivityBookWysc wysc = TestSupport.open(ActivityBookWysc.class, new Intent().putExtra("bookid", bookid));
			TestSupport.waitFor(() -> text(wysc, R.id.wysc_Text).length() > 0);
			assertNotNull(((ImageView) wysc.findViewById(R.id.wysc_Image)).getDrawable());
			TestSupport.destroy(player);
		} finally {
			TestSupport.unwatchNetwork();
		}
		// The list must be non-empty so that the loop cannot pass on nothing; no request under
		// /images/ means the player and the favourite screen took the cover from the card.
		assertFalse(TestSupport.asked.isEmpty());
		for (String path : TestSupport.asked)
			assertFalse(path, path.startsWith("/images/"));
	}

	@Test
	public void chaptersFromTwoPagesDownloadIntoOneShelfBookThatPlaysFromTheCard() {
		ActivityChaptersShowList chapters = chapters("11", "岳飞传");
		ListView list = chapters.getListView();
		TestSupport.tapRow(list, 0, R.id.download);
		// Downloads are named <bookid>_<bookname>_<chapter>.mp3, here 11_岳飞传_第1回.mp3.
		File first = new File(card, "sndatingshu/11_岳飞传_第1回.mp3");
		TestSupport.waitFor(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(first.length() > 0);
		// The download adapter must have written to this log tag.
		assertFalse(ShadowLog.getLogsForTag("downloadButtonAdapter").isEmpty());
		Spinner pages = (Spinner) chapters.findViewById(R.id.Spinner01);
		pages.getOnItemSelectedListener().onItemSelected(pages, null, 1, 1); // 用户选“第2页”
		// Gives the page 2 request time to run before the list is checked.
		TestSupport.idleFor(2000);
		TestSupport.waitFor(() -> list.getCount() > 0);
		assertEquals("第21回", ((Map<?, ?>) list.getItemAtPosition(0)).get("ItemTitle"));
		TestSupport.tapRow(list, 0, R.id.download);
		File second = new File(card, "sndatingshu/11_岳飞传_第21回.mp3");
		// The toast may still be the one from the first download, so the test waits for the second
		// file to exist before it waits for the toast.
		TestSupport.waitFor(second::exists);
		TestSupport.waitFor(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast()));

		// 记下服务打开的每个文件
		List<DataSource> played = new ArrayList<DataSource>();
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new MediaInfo(1000, 0);
		});
		// Both files share the 11_岳飞传 prefix, so the shelf shows one book.
		ActivityBookDownloadList shelf = Robolectric.buildActivity(ActivityBookDownloadList.class).setup().get();
		ListView books = TestSupport.filled(shelf);
		assertEquals(1, books.getCount());
		assertEquals("岳飞传", ((Map<?, ?>) books.getItemAtPosition(0)).get("mp3filename2"));
		shadowOf(books).performItemClick(0);
		ActivityBookDownloadList2 files = TestSupport.next(shelf, ActivityBookDownloadList2.class);
		assertEquals(2, TestSupport.filled(files).getCount());
		// Row 1 is 第21回, the file checked as played just below.
		TestSupport.tapRow(files.getListView(), 1, R.id.ItemChaptersTitle);
		ActivityBookPlaySdcard player = TestSupport.next(files, ActivityBookPlaySdcard.class);
		TestSupport.idleFor(0);
		// The player shows the chapter part of the file name, without the book id and name.
		assertEquals("第21回.mp3", text(player, R.id.playing_chapter));
		assertEquals(R.drawable.pause, image(player, R.id.playorpause));
		assertEquals(DataSource.toDataSource("file://" + second), played.get(played.size() - 1));
		player.findViewById(R.id.add_share).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("分享失败"));
		player.findViewById(R.id.mp3up).performClick();
		TestSupport.idleFor(0);
		assertEquals("第1回.mp3", text(player, R.id.playing_chapter));
		// Each file reports 1000 ms, so a second of idle time runs 第1回 to its end and starts the
		// next file.
		TestSupport.idleFor(1000); // 播完自动播放下一章
		assertEquals("第21回.mp3", text(player, R.id.playing_chapter));
		player.findViewById(R.id.mp3down).performClick();
		TestSupport.destroy(player);
		SharedPreferences saved = player.getSharedPreferences("savaexitbookinfo", 0);
		// The card player saves 9999999 as the book id, not 11.
		assertEquals("9999999", saved.getString("bookid", ""));

		ActivityPhb home = Robolectric.buildActivity(ActivityPhb.class).setup().get();
		// 服务停止时保存的播放位置：续播从这里开始
		home.getSharedPreferences("savaexitbookinfoTime", 0).edit().putInt("sBarProgress", 600).commit();
		home.findViewById(R.id.title_play).performClick();
		Intent resume = shadowOf(home).getNextStartedActivity();
		ActivityBookPlaySdcard resumed = TestSupport.open(ActivityBookPlaySdcard.class, resume);
		TestSupport.idleFor(0);
		// The progress written above makes playback resume partway through, so the seek bar
		// reaches at least 50.
		TestSupport.waitFor(() -> ((SeekBar) resumed.findViewById(R.id.seekb)).getProgress() >= 50);
		assertEquals("第21回.mp3", text(resumed, R.id.playing_chapter));
		TestSupport.destroy(resumed);
	}

	/** 首页点“正在播放”，打开卡上播放界面。 */
	private static ActivityBookPlaySdcard resume() {
		ActivityPhb home = Robolectric.buildActivity(ActivityPhb.class).setup().get();
		// Tapping title_play starts the card player with whatever session was saved last.
		TestSupport.tap(home.findViewById(R.id.title_play));
		return TestSupport.next(home, ActivityBookPlaySdcard.class);
	}

	/** 在书架的文件列表里删去第一行。 */
	private static void deleteFirst(ListView list) {
		TestSupport.tapRow(list, 0, R.id.download);
		// The positive button confirms the delete dialog that the row's download button opens.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idleFor(0);
	}

	@Test
	public void cardPlayerResumesItsFileWithinItsBookAfterTheShelfChanges() throws Exception {
		File dir = new File(card, "sndatingshu");
		dir.mkdirs();
		for (String name : new String[] { "11_岳飞传_第1回.mp3", "11_岳飞传_第2回.mp3", "12_杨家将_第1回.mp3" })
			new File(dir, name).createNewFile();
		ActivityBookDownloadList shelf = Robolectric.buildActivity(ActivityBookDownloadList.class).setup().get();
		ListView books = TestSupport.filled(shelf);
		// Here mp3filename1 carries the book name and mp3filename2 the id.
		Intent book = new Intent().putExtra("mp3filename1", "岳飞传").putExtra("mp3filename2", "11");
		ActivityBookDownloadList2 files = TestSupport.open(ActivityBookDownloadList2.class, book);
		ListView list = TestSupport.filled(files);

		// 播放第2回，再在书架上点另一本书：续播的仍是第2回，上一章、下一章不离开这本书
		TestSupport.tapRow(list, 1, R.id.ItemChaptersTitle);
		TestSupport.destroy(TestSupport.next(files, ActivityBookPlaySdcard.class));
		TestSupport.tapRow(books, 1, R.id.ItemTitle);
		ActivityBookPlaySdcard resumed = resume();
		assertEquals("岳飞传", text(resumed, R.id.view_top));
		assertEquals("第2回.mp3", text(resumed, R.id.playing_chapter));
		// 第2回 is the last of book 11's two files, so mp3down stays on it instead of moving on to
		// 杨家将.
		resumed.findViewById(R.id.mp3down).performClick();
		assertEquals("第2回.mp3", text(resumed, R.id.playing_chapter));
		resumed.findViewById(R.id.mp3up).performClick();
		assertEquals("第1回.mp3", text(resumed, R.id.playing_chapter));
		// Going back to 第2回 before destroy makes it the saved chapter again.
		resumed.findViewById(R.id.mp3down).performClick();
		TestSupport.destroy(resumed);

		// 从书架播放第2回，删去第1回后续播
		TestSupport.tapRow(list, 1, R.id.ItemChaptersTitle);
		TestSupport.destroy(TestSupport.next(files, ActivityBookPlaySdcard.class));
		// Row 0 is 第1回; the resumed 第2回 is unaffected.
		deleteFirst(list);
		resumed = resume();
		assertEquals("第2回.mp3", text(resumed, R.id.playing_chapter));
		TestSupport.destroy(resumed);

		// 文件已删去：提示播放记录为空，关闭
		deleteFirst(list);
		resumed = resume();
		assertEquals("当前您的播放记录为空", ShadowToast.getTextOfLatestToast());
		assertTrue(resumed.isFinishing());

		// 卡上的文件打不开：按钮回到“播放”，再点只是重试
		ShadowMediaPlayer.setMediaInfoProvider(source -> null);
		Intent other = new Intent().putExtra("mp3filename1", "杨家将").putExtra("mp3filename2", "12");
		ActivityBookDownloadList2 yang = TestSupport.open(ActivityBookDownloadList2.class, other);
		TestSupport.tapRow(TestSupport.filled(yang), 0, R.id.ItemChaptersTitle);
		ActivityBookPlaySdcard broken = TestSupport.next(yang, ActivityBookPlaySdcard.class);
		TestSupport.idleFor(0);
		assertEquals(R.drawable.play, image(broken, R.id.playorpause));
		broken.findViewById(R.id.playorpause).performClick();
		TestSupport.idleFor(0);
		assertEquals(R.drawable.play, image(broken, R.id.playorpause));
		TestSupport.destroy(broken);
	}

	@Test
	public void shelfDeletesAFileAfterAsking() throws Exception {
		File dir = new File(card, "sndatingshu");
		dir.mkdirs();
		File file = new File(dir, "12_杨家将_第1回.mp3");
		file.createNewFile();
		Intent intent = new Intent().putExtra("mp3filename1", "杨家将").putExtra("mp3filename2", "12");
		ActivityBookDownloadList2 files = TestSupport.open(ActivityBookDownloadList2.class, intent);
		ListView list = TestSupport.filled(files);
		TestSupport.tapRow(list, 0, R.id.download);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idleFor(0);
		assertFalse(file.exists());
		// The adapter is expected to drop the row as well as the file.
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void favouritesListDeletesAfterAskingAndOpensABook() {
		// The helper is opened on the application context because no activity exists yet.
		MyDbHelper db = new MyDbHelper(org.robolectric.RuntimeEnvironment.getApplication());
		db.open();
		db.createNote("35", "安徒生童话");
		db.createNote("12", "杨家将");
		db.close();
		ActivityBookShouCangList favourites = Robolectric.buildActivity(ActivityBookShouCangList.class).setup().get();
		ListView list = favourites.getListView();
		assertEquals(2, list.getCount());
		TestSupport.tapRow(list, 0, R.id.download);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idleFor(0);
		assertEquals(1, list.getAdapter().getCount());
		db.open();
		assertEquals(1, db.getCount());
		// Row 0 held 杨家将, the note added second; after the delete, fetchNote for 12 is expected to
		// give 0, and the 35 row that remains is tapped below.
		assertEquals(0, db.fetchNote("12"));
		db.close();
		TestSupport.tapRow(list, 0, R.id.ItemChaptersTitle);
		assertEquals("35", TestSupport.next(favourites, ActivityChaptersShowList.class).getIntent().getStringExtra("bookid"));
	}
}
