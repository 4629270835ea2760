/*
 * Drives the main window with key presses, taps, drags and menu commands, then checks the pages,
 * scroll positions, form values and history that result. step waits for a navigation and returns
 * the new page; actions within a page are checked straight after the key. text and boxes read
 * Page's private fields by reflection. Static switches such as autoRefresh and zoomedView are
 * reset in finally blocks, since every test shares one browser.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Work in a page: keys, taps, anchors, forms, the window's history and scrolling.
public class PageTest {
	static final String INDEX = "http://127.0.0.1:8000/index.html";

	@BeforeClass
	public static void startAll() throws Exception {
		Servers.startAll("page");
	}

	@AfterClass
	public static void stopAll() throws Exception {
		Servers.stopAll();
	}

	static BrowserScreen main() {
		return Messenger.canvas.mainWindow();
	}

	static void press(int keyCode, int times) {
		for (int index = 0; index < times; ++index) {
			Servers.press(keyCode);
		}
	}

	static void press(int keyCode) {
		Servers.press(keyCode);
	}

	static int action(int gameAction) {
		return Servers.action(gameAction);
	}

	// Runs a user's step and waits until the main window shows another page, loaded.
	static Page step(Runnable user) throws Exception {
		Page before = main().currentPage;
		user.run();
		// Polls every 50 ms for up to 600 rounds, about 30 s, until the page has changed and
		// nothing is pending. It returns whatever page is current even after timing out.
		for (int wait = 0; wait < 600 && (main().currentPage == before || main().pendingPage != null); ++wait) {
			Thread.sleep(50);
		}

		return main().currentPage;
	}

	static Page fire() throws Exception {
		return step(new Runnable() {
			public void run() {
				press(action(Canvas.FIRE));
			}
		});
	}

	static Page command(final int id) throws Exception {
		return step(new Runnable() {
			public void run() {
				main().handleCommand(Page.text(id), null, null);
			}
		});
	}

	// The text a page holds, as its items came from the server.
	static String text(Page page) throws Exception {
		// Each item is an Object[] whose [2] holds its text.
		java.lang.reflect.Field field = Page.class.getDeclaredField("items");
		field.setAccessible(true);
		Vector items = (Vector) field.get(page);
		StringBuffer text = new StringBuffer();
		for (int index = 0; index < items.size(); ++index) {
			text.append(((Object[]) items.elementAt(index))[2]).append('\n');
		}

		return text.toString();
	}

	@Test
	public void linksAreFollowedByKeysAndByTapping() throws Exception {
		Page index = Servers.open(INDEX);
		assertEquals("http://127.0.0.1:8000/page2.html", index.getCommandUrl());
		Page second = fire();
		assertEquals("Second page", second.title);
		assertEquals("http://127.0.0.1:8000/index.html", second.getCommandUrl());
		// Canvas coordinates are the window's origin plus the focused link's position, nudged 3
		// right and 4 up; a press and release at one point make a tap.
		final int x = main().left + second.getFocusX() + 3;
		final int y = main().top + second.getFocusY() - 4;
		Page tapped = step(new Runnable() {
			public void run() {
				Messenger.canvas.pointerPressed(x, y);
				Messenger.canvas.pointerReleased(x, y);
			}
		});
		assertEquals("Sample index", tapped.title);
	}

	@Test
	public void anAnchorLinkJumpsWithinThePage() throws Exception {
		Page index = Servers.open(INDEX);
		Servers.focus("#end");
		// Pressed directly rather than through fire: the page does not change, so step would wait
		// out its whole 30 s.
		press(action(Canvas.FIRE));
		assertSame(index, main().currentPage);
		assertEquals(index.getContentHeight() - main().getVisibleHeight(), index.getScrollY());
		main().handleCommand(Page.text(81), null, null);
		assertSame(index, main().currentPage);
		assertEquals(0, index.getScrollY());
	}

	@Test
	public void aFormsTypedValueComesBackInTheResultPage() throws Exception {
		Page form = Servers.open("http://127.0.0.1:8000/form.html");
		press(action(Canvas.FIRE));
		Servers.type("Ann Smith");
		assertEquals("Ann Smith", form.formValues.get("name"));
		press(action(Canvas.DOWN));
		assertEquals("Submit", form.getCommandUrl());
		Page result = fire();
		assertEquals("Result", result.title);
		assertTrue(text(result).indexOf("name: Ann Smith") >= 0);
	}

	@Test
	public void historyGoesBackForwardReloadsAndStops() throws Exception {
		Page index = Servers.open(INDEX);
		// '8' scrolls down, as the scrolling test shows, so the back step can be checked to
		// restore that position.
		press('8');
		int scrolled = index.getScrollY();
		assertTrue(scrolled > 0);
		Page second = Servers.open("http://127.0.0.1:8000/page2.html");
		Page.rightKeyAction = 0;
		assertSame(index, step(new Runnable() {
			public void run() {
				press(-7);
			}
		}));
		assertEquals(4, Page.rightKeyAction);
		assertEquals(scrolled, index.getScrollY());
		// Command 82 returns the very Page object that back left; command 83 builds a new one with
		// the same title.
		assertSame(second, command(82));
		Page reloaded = command(83);
		assertNotSame(second, reloaded);
		assertEquals("Second page", reloaded.title);
		assertEquals(INDEX, ((Object[]) Page.history.elementAt(Page.history.size() - 2))[0]);
		assertEquals("http://127.0.0.1:8000/page2.html", ((Object[]) Page.history.lastElement())[0]);

		// A port that accepts connections but never answers, so the load below stays pending until
		// command 110 ends it with state 7. The page shown before it stays current.
		ServerSocket silent = new ServerSocket(8009);
		try {
			Messenger.canvas.open("http://127.0.0.1:8009/");
			Page loading = main().pendingPage;
			Thread.sleep(500);
			main().handleCommand(Page.text(110), null, null);
			assertEquals(7, loading.loadState);
			assertNull(main().pendingPage);
			assertSame(reloaded, main().currentPage);
		} finally {
			silent.close();
		}
	}

	@Test
	public void aLongPageScrollsByKeysAndByItsScrollBar() throws Exception {
		Page index = Servers.open(INDEX);
		press('8');
		assertEquals(index.pageHeight(), index.getScrollY());
		press('2');
		assertEquals(0, index.getScrollY());
		// Two pixels right of main().state from the window's left lies the column the tap and drag
		// below use as the scroll bar. A tap near its bottom scrolls one page; a drag to its
		// bottom reaches the end.
		int barX = main().left + main().state + 2;
		Messenger.canvas.pointerPressed(barX, main().top + main().getVisibleHeight() - 2);
		Messenger.canvas.pointerReleased(barX, main().top + main().getVisibleHeight() - 2);
		assertEquals(index.pageHeight(), index.getScrollY());
		press('2');
		Messenger.canvas.pointerPressed(barX, main().top + 2);
		Messenger.canvas.pointerDragged(barX, main().top + main().getVisibleHeight());
		assertEquals(index.getContentHeight() - main().getVisibleHeight(), index.getScrollY());
		Messenger.canvas.pointerReleased(barX, main().top + main().getVisibleHeight());
	}

	// With "Refresh pages" on, only the network page on show is loaded again, once some 4 s after its
	// load ends; a reload that falls due while the user's page loads, or while a text box is on show,
	// leaves the page alone (one under way stops when the box opens), and the program's own pages are
	// not reloaded.
	@Test
	public void autoRefreshReloadsOnlyThePageOnShow() throws Exception {
		Page.autoRefresh = true;
		ServerSocket silent = new ServerSocket(8009);
		try {
			Servers.open(INDEX);
			Thread.sleep(2000);
			Servers.open("http://127.0.0.1:8000/page2.html");
			int seen = Servers.log(0).length();
			Thread.sleep(9000);
			String requests = Servers.log(seen);
			// Splitting with limit -1 keeps trailing empty parts, so a log naming page2.html twice
			// gives 3 parts, hence 2 reloads. Nine seconds allows about two reloads at some 4 s
			// each.
			int reloads = requests.split("page2.html", -1).length - 1;
			assertTrue(requests, reloads >= 1 && reloads <= 3 && requests.indexOf("index.html") < 0);
			assertEquals("Second page", main().currentPage.title);
			Page form = Servers.open("http://127.0.0.1:8000/form.html");
			// A reload is under way when FIRE opens the text box; 5 s later the form is still
			// current and keeps the typed value.
			main().reload();
			press(action(Canvas.FIRE));
			Thread.sleep(5000);
			Servers.type("hello");
			assertSame(form, main().currentPage);
			assertEquals("hello", form.formValues.get("name"));
			Page settings = Servers.open(Page.text(73));
			Thread.sleep(5000);
			// Task 12 reloads only when pendingPage is null and Page.commandId of the url is
			// negative. So neither this local page nor the load pending to the silent port is
			// replaced.
			assertSame(settings, main().currentPage);
			Messenger.canvas.open("http://127.0.0.1:8009/");
			Page loading = main().pendingPage;
			Thread.sleep(5000);
			assertSame(loading, main().pendingPage);
		} finally {
			Page.autoRefresh = false;
			silent.close();
		}
	}

	// The boxes that a page laid out: { content, { x, y, width, height, color, link } }.
	static Vector boxes(Page page) throws Exception {
		java.lang.reflect.Field field = Page.class.getDeclaredField("boxes");
		field.setAccessible(true);
		return (Vector) field.get(page);
	}

	// The widths of the images that a page shows.
	static Vector imageWidths(Page page) throws Exception {
		Vector widths = new Vector();
		Vector boxes = boxes(page);
		for (int index = 0; index < boxes.size(); ++index) {
			Object content = ((Object[]) boxes.elementAt(index))[0];
			if (content instanceof javax.microedition.lcdui.Image) {
				widths.addElement(new Integer(((javax.microedition.lcdui.Image) content).getWidth()));
			}
		}

		return widths;
	}

	@Test
	public void aWidePageAsksToFitAndKey5ZoomsItToTheWindow() throws Exception {
		Page page = Servers.open("http://127.0.0.1:8000/images.html");
		assertEquals("timg:http://127.0.0.1:8000/images.html", page.getCommandUrl());
		Page shown = fire();
		// The page asks once its load has ended.
		for (int wait = 0; wait < 100 && Servers.top() == main(); ++wait) {
			Thread.sleep(50);
		}

		Servers.settle();
		assertEquals(Page.text(126), Servers.top().currentPage.url);
		assertEquals(java.util.Arrays.asList(320, 120), imageWidths(shown));
		Servers.select(Page.text(122));
		assertSame(shown, Servers.top().currentPage);
		assertTrue(shown.getContentWidth() > main().state);
		press('5');
		// Key 5 halves the 320-pixel image to 160 and leaves the 120-pixel one, so the content
		// fits within main().state; the next press restores both.
		assertEquals(java.util.Arrays.asList(160, 120), imageWidths(shown));
		assertTrue(shown.getContentWidth() <= main().state);
		press('5');
		assertEquals(java.util.Arrays.asList(320, 120), imageWidths(shown));

		// With "Zoom pages that fit", a page that fits (the server says so) opens zoomed.
		Page.zoomedView = true;
		// zoomedView is static, so the finally restores it even when the assertion fails.
		try {
			assertTrue(Servers.open(INDEX).isZoomed());
		} finally {
			Page.zoomedView = false;
		}
	}
}
