/*
 * Drives the local list pages through menus, dialogs, typed text and confirm buttons. It then
 * checks Page's static lists and that their changes survive Servers.restart. Servers and browser
 * start once for the class, so entries one test makes remain for the next, and some indexes come
 * from list sizes. Bookmark and history entries hold the address at [0], bookmarks the title at
 * [1], and search entries the name at [0].
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Bookmarks, speed dials, search engines and history, through the local pages, menus and dialogs.
public class ListTest {
	static final String INDEX = "http://127.0.0.1:8000/index.html";
	static final String SECOND = "http://127.0.0.1:8000/page2.html";

	@BeforeClass
	public static void startAll() throws Exception {
		Servers.startAll("list");
	}

	@AfterClass
	public static void stopAll() throws Exception {
		Servers.stopAll();
	}

	static Page page() {
		return Servers.top().currentPage;
	}

	/**
	 * Opens the menu, waits for it to settle, then picks the item named "dialog:" followed by text
	 * id.
	 */
	static void dialog(int id) throws Exception {
		Messenger.canvas.showMenu();
		Servers.settle();
		Servers.select("dialog:" + Page.text(id));
	}

	static Object[] entry(java.util.Vector list, int index) {
		return (Object[]) list.elementAt(index);
	}

	/**
	 * The dialog leads to the local page text 101 with field u already holding the page's address;
	 * selecting text 116 adds the bookmark.
	 */
	static void addBookmark(String url) throws Exception {
		Servers.open(url);
		dialog(53);
		assertEquals(Page.text(101), page().url);
		assertEquals(url, page().formValues.get("u"));
		Servers.select(Page.text(116));
	}

	@Test
	public void aBookmarkIsAddedShownOpenedMovedEditedAndDeleted() throws Exception {
		addBookmark(INDEX);
		addBookmark(SECOND);
		assertEquals("Sample index", entry(Page.bookmarks, 0)[1]);
		assertEquals(SECOND, entry(Page.bookmarks, 1)[0]);
		Servers.open(Page.text(2));
		Servers.select("bookmark:1");
		assertEquals("Second page", page().title);
		Servers.open(Page.text(2));
		Servers.select("bookmark:1");
		Servers.open(Page.text(2));
		// One step down from the default focus reaches bookmark:1. Moving it with text 97 puts it
		// first, and the focus follows to bookmark:0.
		page().moveFocus(0, 1, 1);
		assertEquals("bookmark:1", page().getCommandUrl());
		Servers.linkMenu(Page.text(97));
		assertEquals("Second page", entry(Page.bookmarks, 0)[1]);
		assertEquals("bookmark:0", page().getCommandUrl());
		Servers.linkMenu("dialog:" + Page.text(100));
		Servers.press(Servers.action(javax.microedition.lcdui.Canvas.FIRE));
		Servers.type("Renamed");
		Servers.select(Page.text(116));
		assertEquals("Renamed", entry(Page.bookmarks, 0)[1]);
		Servers.restart();
		assertEquals("Renamed", entry(Page.bookmarks, 0)[1]);
		assertEquals(INDEX, entry(Page.bookmarks, 1)[0]);
		Servers.open(Page.text(2));
		// Deletes the focused first entry, the renamed second page, which leaves only INDEX.
		Servers.linkMenu("dialog:" + Page.text(99));
		Servers.select(Page.text(121));
		assertEquals(1, Page.bookmarks.size());
		assertEquals(INDEX, entry(Page.bookmarks, 0)[0]);
	}

	@Test
	public void aSpeedDialIsSetFromTheBookmarksOpenedAndDeleted() throws Exception {
		// Added straight to the list, so it sits at size - 1, the index picked in the chooser
		// below.
		Page.bookmarks.addElement(Page.newEntry(SECOND, "Second page", 65));
		Servers.open(Page.text(1));
		Servers.select("speeddial:3");
		assertEquals(Page.text(52), page().url);
		Servers.select("dialog:" + Page.text(54));
		Servers.select(String.valueOf(Page.bookmarks.size() - 1));
		assertEquals(SECOND, page().formValues.get("u"));
		Servers.select(Page.text(116));
		assertEquals("Second page", Page.entryAt(Page.speedDials, 3)[1]);
		Servers.restart();
		Servers.select("speeddial:3");
		assertEquals("Second page", page().title);
		Servers.open(Page.text(1));
		page().moveFocus(0, 1, 1);
		page().moveFocus(0, 1, 1);
		assertEquals("speeddial:3", page().getCommandUrl());
		Servers.linkMenu("dialog:" + Page.text(50));
		Servers.select(Page.text(121));
		assertTrue(Page.isEmptyEntry(Page.entryAt(Page.speedDials, 3)));
	}

	/**
	 * The template keeps %s where the query goes; the search test later finds the typed query
	 * echoed back as q.
	 */
	static void addSearch(String name, String template) throws Exception {
		Servers.open(Page.text(109));
		Servers.select(Page.text(47));
		Servers.press(Servers.action(javax.microedition.lcdui.Canvas.FIRE));
		Servers.type(name);
		page().moveFocus(0, 1, 1);
		Servers.press(Servers.action(javax.microedition.lcdui.Canvas.FIRE));
		Servers.type(template);
		Servers.select(Page.text(116));
		assertEquals(Page.text(109), page().url);
	}

	@Test
	public void aSearchEngineIsAddedMovedUsedAndDeleted() throws Exception {
		addSearch("Other", "http://127.0.0.1:8000/page2.html?%s");
		addSearch("Echo", "http://127.0.0.1:8000/cgi-bin/echo.py?q=%s");
		// After both additions Echo is last and Other is just before it. Moving Echo up with text
		// 41 swaps them. Deleting Echo later brings Other back to echo - 1 and the size down to
		// echo.
		int echo = Page.searches.size() - 1;
		Servers.focus("search:" + echo);
		Servers.linkMenu(Page.text(41));
		assertEquals("Echo", entry(Page.searches, echo - 1)[0]);
		Servers.restart();
		Servers.open(Page.text(109));
		Servers.select("search:" + (echo - 1));
		Servers.type("rivers and lakes");
		assertEquals("Result", page().title);
		assertTrue(PageTest.text(page()).indexOf("q: rivers and lakes") >= 0);
		Servers.open(Page.text(109));
		Servers.focus("search:" + (echo - 1));
		Servers.linkMenu("dialog:" + Page.text(43));
		Servers.select(Page.text(121));
		assertEquals(echo, Page.searches.size());
		assertEquals("Other", entry(Page.searches, echo - 1)[0]);
	}

	@Test
	public void historyListsVisitedPagesOpensOneAndIsCleared() throws Exception {
		Page index = Servers.open(INDEX);
		Servers.open(SECOND);
		Servers.restart();
		Servers.open(Page.text(65));
		// After the restart the newest visit is last, so the list's last index opens the second
		// page.
		Servers.select("history:" + (Page.history.size() - 1));
		assertEquals("Second page", page().title);
		Servers.open(Page.text(65));
		Servers.select("dialog:" + Page.text(32));
		Servers.select(Page.text(121));
		assertEquals(0, Page.history.size());
		assertEquals(Page.text(65), page().url);
		assertEquals(-1, PageTest.text(page()).indexOf("Second page"));
	}
}
