/*
 * Robolectric tests of the rules, branches and error paths the screens rely on, run against the
 * local server on port 8765 that setUp starts. Some tests call utility classes directly: the
 * byte-limited substring, the XML fetchers, and the database helper. Others open activities
 * through TestSupport and wait for their background tasks to fill the lists. The expected counts,
 * such as the chapters per book or the single search hit, depend on the data in
 * stubs/server/catalogue.xml.
 */
package com.quarerex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quarerex.utility.CheckString;
import com.quarerex.utility.MyDbHelper;
import com.quarerex.utility.SingletonChaptersListSDCard;
import com.quarerex.utility.UtilityClass;

import java.io.File;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** 各个界面所依靠的规则、分支和出错路径。 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	@Before
	public void setUp() throws Exception {
		// This runs before every test, and a second start in the same JVM is absorbed inside
		// startServer.
		TestSupport.startServer();
	}

	@Test
	public void bSubstringCutsAtTheByteLimitWithoutSplittingACharacter() throws Exception {
		// A Chinese character counts as two bytes here. With a limit of 3, "ab" uses 2 bytes and 中
		// would need bytes 3–4, so it is dropped whole rather than split; a limit of 4 fits it
		// exactly.
		assertEquals("ab", CheckString.bSubstring("ab中文", 3));
		assertEquals("ab中", CheckString.bSubstring("ab中文", 4));
		assertEquals("ab中文", CheckString.bSubstring("ab中文", 6));
		assertEquals("abc", CheckString.bSubstring("abcd", 3));
		String summary = "有声".repeat(40);
		// There are 80 characters of 有声, and 60 bytes at two bytes each allow exactly 30
		// characters.
		assertEquals(summary.substring(0, 30), CheckString.bSubstring(summary, 60));
	}

	@Test
	public void getBooksReturnsNullOnDeadPortHttpErrorAndBadXml() {
		UtilityClass utility = new UtilityClass();
		// Three failure kinds each expect null: port 1 refuses the connection, the unknown path
		// gets a 404, and a PNG body is not XML.
		assertNull(utility.GetBooks("http://127.0.0.1:1/catalog"));
		assertNull(utility.GetBooks("http://127.0.0.1:8765/no-such-page"));
		assertNull(utility.GetBooksUTF8("http://127.0.0.1:8765/images/cover/11.png"));
		assertEquals("catalogs", utility.GetBooks("http://127.0.0.1:8765/catalog").getDocumentElement().getTagName());
	}

	@Test
	public void searchKeywordInChineseReachesTheServer() {
		// The keyword is appended unencoded, so this checks that raw Chinese bytes survive the
		// request and are matched. The data must contain exactly one hit.
		String url = RuntimeEnvironment.getApplication().getString(R.string.SearchUrl) + "三国&page=0";
		assertEquals("1", new UtilityClass().GetBooksUTF8(url).getDocumentElement().getAttribute("totalcount"));
	}

	@Test
	public void dbHelperCreatesFetchesDeletesAndCounts() {
		MyDbHelper db = new MyDbHelper(RuntimeEnvironment.getApplication());
		db.open();
		// The table is expected to be empty when the test starts.
		assertEquals(0, db.getCount());
		db.createNote("11", "岳飞传");
		db.createNote("23", "三国演义");
		assertEquals(2, db.getCount());
		// fetchNote gives the stored id as an int, and 0 when no row matches. Deleting a row that
		// is already gone returns false.
		assertEquals(11, db.fetchNote("11"));
		assertEquals(0, db.fetchNote("99"));
		assertTrue(db.deleteNote("11"));
		assertFalse(db.deleteNote("11"));
		assertEquals(0, db.fetchNote("11"));
		assertEquals(1, db.getCount());
		db.close();
	}

	@Test
	public void shelfGroupsFilesByBookWithAndWithoutBookId() throws Exception {
		File dir = new File(TestSupport.mountCard(), "sndatingshu");
		dir.mkdirs();
		// Two files carry a numeric book id and a title; the abc files have neither. The shelf
		// should still group them into two books, with abc listed first.
		for (String name : new String[] {"12_杨家将_第2回.mp3", "12_杨家将_第1回.mp3", "abc_01.mp3", "abc_02.mp3"})
			new File(dir, name).createNewFile();
		ActivityBookDownloadList shelf = Robolectric.buildActivity(ActivityBookDownloadList.class).setup().get();
		ListView books = TestSupport.filled(shelf);
		assertEquals(2, books.getCount());
		assertEquals("abc", ((Map<?, ?>) books.getItemAtPosition(0)).get("mp3filename2"));
		assertEquals("杨家将", ((Map<?, ?>) books.getItemAtPosition(1)).get("mp3filename2"));

		// Row 0 is the abc group. Its two files are listed, and row 1 is abc_02.
		shadowOf(books).performItemClick(0);
		ActivityBookDownloadList2 files = TestSupport.next(shelf, ActivityBookDownloadList2.class);
		assertEquals(2, TestSupport.filled(files).getCount());
		shadowOf(files.getListView()).performItemClick(1);
		Intent play = shadowOf(files).getNextStartedActivity();
		assertEquals("0_abc_02.mp3", play.getStringExtra("mp3filename"));
		Map<?, ?> row = SingletonChaptersListSDCard.getInstanceSDCard().GetChaptersListSDCard().get(1);
		// A file without a book id is given bookid "0", which also prefixes the filename passed to
		// the player.
		assertEquals("0", row.get("bookid"));
		assertEquals("abc_02.mp3", row.get("mp3filename"));
	}

	@Test
	public void chapterPagesFollowTheServerCountAtThePageBoundary() {
		// 20 章正好一页：没有页码下拉框；21 章是两页，第二页只有一章
		ActivityChaptersShowList one = chapterList("22");
		// Book 22 has exactly 20 chapters, so there is one page and the page-selector bar is
		// hidden.
		assertEquals(20, one.getListView().getCount());
		assertEquals(View.GONE, one.findViewById(R.id.RelativeLayout_bottom).getVisibility());
		ActivityChaptersShowList two = chapterList("35");
		assertEquals("页码：1/2页", ((TextView) two.findViewById(R.id.view_top)).getText().toString());
		// loadMore waits 2 seconds on the main looper before fetching. idleFor skips that delay,
		// then waitFor lets the background fetch add the 21st chapter.
		two.loadMore(null);
		TestSupport.idleFor(2000);
		TestSupport.waitFor(() -> two.getListView().getCount() > 20);
		assertEquals(21, two.getListView().getCount());
	}

	/**
	 * Opens the chapter list for a book and returns only once the first page has arrived.
	 */
	private static ActivityChaptersShowList chapterList(String bookid) {
		Intent intent = new Intent().putExtra("bookid", bookid).putExtra("bookname", "书");
		ActivityChaptersShowList chapters = TestSupport.open(ActivityChaptersShowList.class, intent);
		TestSupport.filled(chapters);
		return chapters;
	}

	@Test
	public void commentOfOneOrMoreThanHundredCharactersIsRefused() {
		Intent intent = new Intent().putExtra("bookid", "46");
		ActivityWoYaoPingLun write = TestSupport.open(ActivityWoYaoPingLun.class, intent);
		// Both bounds are tested from just outside: 1 character and 101 characters are refused
		// with a toast, and the screen stays open.
		for (String comment : new String[] {"好", "好".repeat(101)}) {
			((EditText) write.findViewById(R.id.et)).setText(comment);
			write.findViewById(R.id.tijiao).performClick();
			assertEquals("字数不能少于两个字，不能超过100个字", ShadowToast.getTextOfLatestToast());
			assertFalse(write.isFinishing());
		}
		// The inclusive bounds, 2 and 100 characters, are both accepted.
		for (String comment : new String[] {"好好", "好".repeat(100)}) {
			((EditText) write.findViewById(R.id.et)).setText(comment);
			write.findViewById(R.id.tijiao).performClick();
			assertEquals("评论提交成功", ShadowToast.getTextOfLatestToast());
		}
	}
}
