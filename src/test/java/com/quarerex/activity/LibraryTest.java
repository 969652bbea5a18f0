/*
 * Checks the online library screens against the server from TestSupport.startServer. It pages
 * through categories, books, chapters, comments and search results, saves a favourite once, posts
 * a comment and uses the floating keywords. watchNetwork records network requests made on the main
 * thread into TestSupport.askedOnMainThread, and loadMore asserts that list stays empty.
 * TestSupport.offline makes requests fail, to check that a missed page is asked for again once the
 * network returns.
 */
package com.quarerex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quarerex.utility.MyDbHelper;
import com.quarerex.utility.UtilityClass;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** 在线书库、收藏、评论、搜索。 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		// Starts recording main-thread network requests; tearDown stops it so later tests are not
		// affected.
		TestSupport.watchNetwork();
	}

	@After
	public void tearDown() {
		TestSupport.unwatchNetwork();
	}

	/**
	 * Builds an Intent from name/value pairs: extras("bookid", "11") sets bookid to "11". An odd
	 * count throws ArrayIndexOutOfBoundsException.
	 */
	private static Intent extras(String... pairs) {
		Intent intent = new Intent();
		for (int i = 0; i < pairs.length; i += 2) intent.putExtra(pairs[i], pairs[i + 1]);
		return intent;
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** 点“加载更多”，走过 2 秒的延时。 */
	private static void tapLoadMore(ListView list) {
		// The footer is the last adapter row. A fresh view from getView is clicked, since it may
		// not be laid out on screen.
		View footer = list.getAdapter().getView(list.getCount() - 1, null, list);
		footer.findViewById(R.id.loadMoreButton).performClick();
		// Moves the main looper past the 2 second delay the screens wait before fetching.
		TestSupport.idleFor(2000);
	}

	/** 加载更多，等后台取到下一页：主线程上不访问网络。 */
	private static void loadMore(ListView list) {
		int count = list.getCount();
		// Cleared first so the check below only sees requests made during this load.
		TestSupport.askedOnMainThread.clear();
		tapLoadMore(list);
		// The fetch runs in the background, so the test waits until the row count changes.
		TestSupport.waitFor(() -> list.getCount() != count);
		assertEquals(List.of(), TestSupport.askedOnMainThread);
	}

	/** 等“没有网络”的提示。 */
	private static void waitForNoNetwork(int toastsBefore) {
		// Waits for a new toast, counted from toastsBefore, then checks it is the no-network
		// message.
		TestSupport.waitFor(() -> ShadowToast.shownToastCount() > toastsBefore);
		assertEquals("当前没有可用的网络，无法加载数据...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void catalogueBooksAndChaptersPageToTheLastItem() {
		// Mounted card, so the test can check below that nothing is written to it.
		File card = TestSupport.mountCard();
		ActivityYssk catalogue = Robolectric.buildActivity(ActivityYssk.class).setup().get();
		ListView classes = TestSupport.filled(catalogue);
		// The catalogue has three categories.
		assertEquals(3, classes.getCount());
		ImageView icon = (ImageView) classes.getChildAt(0).findViewById(R.id.ItemImage);
		// The category icon must be replaced once its image arrives.
		TestSupport.waitFor(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.default_image_class);
		assertFalse(new File(card, "sndatingshuimages").exists()); // 分类不是图书，图片不存到卡上
		shadowOf(classes).performItemClick(0);
		ActivityYsskBooks books = TestSupport.next(catalogue, ActivityYsskBooks.class);
		// The book list of category 0, filled from the server.
		ListView bookList = TestSupport.filled(books);
		ImageView cover = (ImageView) bookList.getChildAt(0).findViewById(R.id.ItemImage);
		TestSupport.waitFor(() -> shadowOf(cover.getDrawable()).getCreatedFromResId() != R.drawable.default_image);
		assertEquals("评书曲艺(页码1/2)", text(books, R.id.view_top));
		// First page of two: ten books plus the load-more row.
		assertEquals(11, bookList.getCount()); // 10 本书和“加载更多”
		loadMore(bookList);
		assertEquals("评书曲艺(页码2/2)", text(books, R.id.view_top));
		assertEquals(12, bookList.getCount());
		// Row 11 being a book shows the footer is gone once the last page is loaded.
		shadowOf(bookList).performItemClick(11);
		ActivityChaptersShowList chapters = TestSupport.next(books, ActivityChaptersShowList.class);
		assertEquals("22", chapters.getIntent().getStringExtra("bookid"));

		// Opened directly for book 11, which has 45 chapters over three pages.
		chapters = TestSupport.open(ActivityChaptersShowList.class, extras("bookid", "11", "bookname", "岳飞传"));
		ListView chapterList = TestSupport.filled(chapters);
		assertEquals("页码：1/3页", text(chapters, R.id.view_top));
		// The first page holds 20 chapters.
		assertEquals(20, chapterList.getCount());
		Spinner pages = (Spinner) chapters.findViewById(R.id.Spinner01);
		assertEquals(3, pages.getCount());
		TestSupport.askedOnMainThread.clear();
		// Calls the listener directly as if the user picked page 3, then passes the 2 second
		// delay.
		pages.getOnItemSelectedListener().onItemSelected(pages, null, 2, 2); // 用户选“第3页”
		TestSupport.idleFor(2000);
		TestSupport.waitFor(() -> chapterList.getCount() > 0);
		// Page change must also fetch off the main thread.
		assertEquals(List.of(), TestSupport.askedOnMainThread);
		assertEquals("页码：3/3页", text(chapters, R.id.view_top));
		// 20 + 20 + 5 = 45, so page 3 holds 5 rows and its last is 第45回.
		assertEquals(5, chapterList.getCount());
		assertEquals("第45回", ((Map<?, ?>) chapterList.getItemAtPosition(4)).get("ItemTitle"));
		TestSupport.tapRow(chapterList, 4, R.id.ItemChaptersTitle);
		Intent play = shadowOf(chapters).getNextStartedActivity();
		assertEquals(ActivityBookPlayUrl.class.getName(), play.getComponent().getClassName());
		// The last row on page 3 opens the online player with chapterid "4".
		assertEquals("4", play.getStringExtra("chapterid"));
	}

	@Test
	public void favouriteStoresTheBookOnce() {
		ActivityBookWysc wysc = TestSupport.open(ActivityBookWysc.class, extras("bookid", "23"));
		// Waits for the book's details to load before pressing confirm.
		TestSupport.waitFor(() -> text(wysc, R.id.wysc_Text).startsWith("三国演义"));
		wysc.findViewById(R.id.wysc_qd_Button).performClick();
		assertEquals("图书收藏成功", ShadowToast.getTextOfLatestToast());
		// Saving shows a toast and closes the screen.
		assertTrue(wysc.isFinishing());
		MyDbHelper db = new MyDbHelper(wysc);
		db.open();
		// The favourite is stored under bookid 23.
		assertEquals(23, db.fetchNote("23"));
		db.close();

		ActivityBookWysc again = TestSupport.open(ActivityBookWysc.class, extras("bookid", "23"));
		TestSupport.waitFor(() -> text(again, R.id.wysc_Text).length() > 0);
		// Saving the same book again only shows a message.
		again.findViewById(R.id.wysc_qd_Button).performClick();
		assertEquals("该图书已经收藏", ShadowToast.getTextOfLatestToast());

		// An empty bookid is reported as a book that is no longer on the server.
		TestSupport.open(ActivityBookWysc.class, extras("bookid", ""));
		assertEquals("不存在的图书ID，可能该作品已从服务器下架。", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void commentsPageAndANewCommentIsListed() {
		ActivityChaptersPinglunList comments = TestSupport.open(ActivityChaptersPinglunList.class, extras("bookid", "11", "bookname", "岳飞传"));
		String url = comments.getString(R.string.CommentsUrl) + "11&pagesize=20&pageindex=1";
		// A UtilityClass without a Context is enough for GetBooks. Count is the server's total of
		// comments for book 11.
		int count = Integer.parseInt(new UtilityClass().GetBooks(url).getDocumentElement().getAttribute("Count"));
		ListView list = TestSupport.filled(comments);
		// The first page shows 20 comments plus the load-more row.
		assertEquals(21, list.getCount()); // 第一页 20 条和“加载更多”
		loadMore(list);
		// After the second page, the list holds exactly Count rows, so no load-more row is left.
		assertEquals(count, list.getCount());

		comments.findViewById(R.id.btn_tijiaopinglun).performClick();
		ActivityWoYaoPingLun write = TestSupport.next(comments, ActivityWoYaoPingLun.class);
		((EditText) write.findViewById(R.id.et)).setText("这部书讲得真好");
		// Submitting shows a toast and closes the editor.
		write.findViewById(R.id.tijiao).performClick();
		assertEquals("评论提交成功", ShadowToast.getTextOfLatestToast());
		assertTrue(write.isFinishing());
		// Submission is not finished when the toast shows; waits until the server's Count grows by
		// one.
		TestSupport.waitFor(() -> new UtilityClass().GetBooks(url).getDocumentElement().getAttribute("Count").equals("" + (count + 1)));
		ActivityChaptersPinglunList after = TestSupport.open(ActivityChaptersPinglunList.class, extras("bookid", "11", "bookname", "岳飞传"));
		// Reopening the list shows the new comment first.
		Map<?, ?> first = (Map<?, ?>) TestSupport.filled(after).getItemAtPosition(0);
		assertEquals("这部书讲得真好", first.get("Content"));
		// The source label the server returns for a comment sent from the app.
		assertEquals("来自：示例客户端", first.get("CommentType"));
	}

	@Test
	public void searchFromFloatingKeywordsAndPagedResults() {
		ActivityBookSearch search = Robolectric.buildActivity(ActivityBookSearch.class).setup().get();
		KeywordsFlow flow = (KeywordsFlow) search.findViewById(R.id.keywordsFlow);
		// The search box suggests every keyword in ActivityBookSearch.keywords.
		assertEquals(ActivityBookSearch.keywords.length, ((AutoCompleteTextView) search.findViewById(R.id.searchTextView)).getAdapter().getCount());
		// Ten keywords float, the KeywordsFlow maximum.
		TestSupport.waitFor(() -> flow.getChildCount() == 10);
		TextView keyword = (TextView) flow.getChildAt(3);
		keyword.performClick();
		Intent byKeyword = shadowOf(search).getNextStartedActivity();
		// Clicking a floating keyword starts a search with its text.
		assertEquals(keyword.getText().toString(), byKeyword.getStringExtra("keyword"));
		String before = shown(flow);
		search.findViewById(R.id.btnIn).performClick();
		// btnIn must show ten keywords again, and a different set from before.
		TestSupport.waitFor(() -> flow.getChildCount() == 10 && !shown(flow).equals(before));
		AutoCompleteTextView box = (AutoCompleteTextView) search.findViewById(R.id.searchTextView);
		box.setText("有声");
		search.findViewById(R.id.searchBtn).performClick();
		// The search button sends the typed text as the keyword.
		assertEquals("有声", shadowOf(search).getNextStartedActivity().getStringExtra("keyword"));

		ActivityBookSearchListView results = TestSupport.open(ActivityBookSearchListView.class, extras("keyword", "有声"));
		ListView list = TestSupport.filled(results);
		// 36 results over two pages of 20.
		assertEquals("搜索“有声”共有36个结果(页码1/2)", text(results, R.id.search_txt));
		assertEquals(21, list.getCount());
		loadMore(list);
		// After page 2, all 36 results are listed and no load-more row is left.
		assertEquals(36, list.getCount());
		shadowOf(list).performItemClick(35);
		Intent book = shadowOf(results).getNextStartedActivity();
		assertEquals(ActivityChaptersShowList.class.getName(), book.getComponent().getClassName());
		// The last result opens book 46's chapter list.
		assertEquals("46", book.getStringExtra("bookid"));
	}

	@Test
	public void anotherPageWithoutNetworkShowsTheMessageAndIsAskedForAgain() {
		// All three lists are filled while online, so the failures below happen on a second page.
		ActivityBookSearchListView results = TestSupport.open(ActivityBookSearchListView.class, extras("keyword", "有声"));
		ListView found = TestSupport.filled(results);
		ActivityChaptersPinglunList comments = TestSupport.open(ActivityChaptersPinglunList.class, extras("bookid", "11", "bookname", "岳飞传"));
		ListView said = TestSupport.filled(comments);
		ActivityChaptersShowList chapters = TestSupport.open(ActivityChaptersShowList.class, extras("bookid", "11", "bookname", "岳飞传"));
		ListView chapterList = TestSupport.filled(chapters);
		Spinner pages = (Spinner) chapters.findViewById(R.id.Spinner01);

		// From here, requests fail as if there were no network.
		TestSupport.offline = true;
		for (ListView list : new ListView[] {found, said}) {
			int toasts = ShadowToast.shownToastCount();
			tapLoadMore(list);
			waitForNoNetwork(toasts);
			// A failed load adds no rows.
			assertEquals(21, list.getCount());
		}
		int toasts = ShadowToast.shownToastCount();
		// Picking page 3 offline must also show the no-network message.
		pages.getOnItemSelectedListener().onItemSelected(pages, null, 2, 2);
		TestSupport.idleFor(2000);
		waitForNoNetwork(toasts);

		// 网络恢复后再要的还是同一页
		TestSupport.offline = false;
		// The next load gets page 2, so the failed attempt was not counted as a loaded page.
		loadMore(found);
		assertEquals("搜索“有声”共有36个结果(页码2/2)", text(results, R.id.search_txt));
		loadMore(said);
		String url = comments.getString(R.string.CommentsUrl) + "11&pagesize=20&pageindex=1";
		// All comments are now listed, so the row count equals the server's Count.
		assertEquals(new UtilityClass().GetBooks(url).getDocumentElement().getAttribute("Count"), "" + said.getCount());
		pages.getOnItemSelectedListener().onItemSelected(pages, null, 2, 2);
		TestSupport.idleFor(2000);
		TestSupport.waitFor(() -> chapterList.getCount() > 0);
		// Picking page 3 again succeeds once the network is back.
		assertEquals("页码：3/3页", text(chapters, R.id.view_top));
	}

	/** 飘动区现在显示的关键词。 */
	private static String shown(KeywordsFlow flow) {
		StringBuilder s = new StringBuilder();
		// Joins the keyword texts with spaces, so a change in the shown set can be detected.
		for (int i = 0; i < flow.getChildCount(); i++) s.append(((TextView) flow.getChildAt(i)).getText()).append(' ');
		return s.toString();
	}
}
