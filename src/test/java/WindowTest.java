import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Menus, the link menu, dialogs, the overlay, settings, full screen and the server's messages.
public class WindowTest {
	/**
	 * Served by the python http.server that Servers.startWeb starts on port 8000 from stubs/pages.
	 */
	static final String INDEX = "http://127.0.0.1:8000/index.html";

	@BeforeClass
	public static void startAll() throws Exception {
		// Runs once per class: a fresh profile, both servers, then the browser, which waits for
		// its home page.
		Servers.startAll("window");
	}

	@AfterClass
	public static void stopAll() throws Exception {
		Servers.stopAll();
	}

	/**
	 * Counts every open window, the main window included, so 1 means no menu, dialog or overlay is
	 * open.
	 */
	static int windows() {
		return Messenger.canvas.windows.size();
	}

	@Test
	public void theMainMenuOpensSubmenusAndRunsItsCommandsOnThePage() throws Exception {
		Page.bookmarks.addElement(Page.newEntry("http://127.0.0.1:8000/page2.html", "Second page", 65));
		Servers.open(INDEX);
		Servers.press(-6);
		Servers.settle();
		BrowserScreen menu = Servers.top();
		assertEquals(Page.text(0), menu.currentPage.url);
		assertEquals(0, menu.left);
		// The menu's bottom edge (top plus step) rests on the top of the soft key bar.
		assertEquals(Page.screenHeight - Page.softKeyHeight, menu.top + menu.step);
		Image screen = Image.createImage(Page.screenWidth, Page.screenHeight);
		Messenger.canvas.paint(screen.getGraphics());
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, menu.left, menu.top + 5, 1, 1);
		// The mask keeps the 24 colour bits and drops alpha, so the pixel on the menu's left edge
		// can be compared with a plain RGB frame colour.
		assertEquals(Page.frameColors[3], pixel[0] & 16777215);

		Servers.select("menu:" + Page.text(2));
		assertEquals(3, windows());
		assertTrue(Servers.top().left > menu.left);
		// LEFT closes the submenu and RIGHT opens it again; key -7 also closes only the top window
		// and returns to the menu.
		Servers.press(Servers.action(Canvas.LEFT));
		assertEquals(2, windows());
		Servers.press(Servers.action(Canvas.RIGHT));
		Servers.settle();
		assertEquals(3, windows());
		Servers.press(-7);
		assertEquals(2, windows());
		assertEquals(menu, Servers.top());
		Servers.select("menu:" + Page.text(2));
		Servers.select("bookmark:" + (Page.bookmarks.size() - 1));
		Servers.settle();
		assertEquals(1, windows());
		assertEquals("Second page", Messenger.canvas.mainWindow().currentPage.title);

		// With menuOnRight set, the menu that '0' opens lies against the right edge (left plus
		// position equals the screen width) and just below the title bar.
		Page.menuOnRight = true;
		Servers.press('0');
		Servers.settle();
		assertEquals(Page.screenWidth, Servers.top().left + Servers.top().position);
		assertEquals(Page.titleHeight, Servers.top().top);
		Messenger.canvas.mainWindow().handleCommand(Page.text(120), null, null);
		assertEquals(1, windows());
		Page.menuOnRight = false;
	}

	@Test
	public void theLinkMenuOpensAtTheLinkAndSavesItToASpeedDial() throws Exception {
		Servers.open(Page.text(1));
		Page index = Servers.open(INDEX);
		// A repeated FIRE stands for holding Select, which opens the link menu.
		Messenger.canvas.keyRepeated(Servers.action(Canvas.FIRE));
		Servers.settle();
		BrowserScreen menu = Servers.top();
		assertEquals(Page.text(123), menu.currentPage.url);
		// The menu starts at the focused link's screen y, but no lower than the point where its
		// full height still fits above the soft key bar.
		assertEquals(Math.min(Messenger.canvas.mainWindow().top + index.getFocusY(), Page.screenHeight
						- Page.softKeyHeight - menu.step), menu.top);
		Servers.select("dialog:" + Page.text(89));
		assertEquals("http://127.0.0.1:8000/page2.html", Servers.top().currentPage.formValues.get("u"));
		Servers.select("dialog:" + Page.text(54));
		Servers.select("3");
		// Choosing link "3" stores the zero-based slot 2.
		assertEquals(2, Page.speedDialSlot);
		Servers.select(Page.text(116));
		assertEquals(1, windows());
		assertEquals("http://127.0.0.1:8000/page2.html", Page.entryAt(Page.speedDials, 2)[0]);
		// Back on the home page, the speed dial shows the link.
		assertTrue(PageTest.text(PageTest.command(81)).indexOf("2. Second page") >= 0);
	}

	@Test
	public void theOverlayShowsThePageAndClosesOnItsCommand() throws Exception {
		Servers.open(INDEX);
		Messenger.canvas.showMenu();
		Servers.settle();
		Servers.select("menu:" + Page.text(8));
		Servers.select("overlay:" + Page.text(76));
		BrowserScreen overlay = Servers.top();
		assertTrue(overlay.isOverlay());
		assertTrue(PageTest.text(overlay.currentPage).indexOf(INDEX) >= 0);
		// The page's title and address stand out light from the dark box.
		assertTrue(Servers.count(overlay.left + 3, overlay.top + 2, overlay.state - 6, 24, true) > 40);
		Servers.select(Page.text(113));
		assertEquals(1, windows());
	}

	@Test
	public void settingsAreShownAppliedAndKeptAfterARestart() throws Exception {
		Servers.open(INDEX);
		Servers.open(Page.text(73));
		Page settings = Servers.top().currentPage;
		assertEquals("0", settings.formValues.get("10"));
		for (int field = 0; field < 10; ++field) {
			// Ten focus steps from the first field lead to the field whose form value is "10".
			settings.moveFocus(0, 1, 1);
		}

		Servers.press(Servers.action(Canvas.FIRE));
		Servers.type("1");
		Servers.select(Page.text(116));
		assertTrue(Page.softKeysOverlay);
		assertEquals("Sample index", Messenger.canvas.mainWindow().currentPage.title);
		assertEquals(Page.screenHeight - Page.titleHeight, Messenger.canvas.mainWindow().step);
		// The soft key's label stands light on a darkened box over the page.
		int top = Page.screenHeight - Page.softKeyHeight;
		int width = Page.font.measure(Page.text(Page.leftKeyAction));
		// The row just under the bar's top edge, across the label's width, has no light pixels,
		// because the box behind the label is dark.
		assertEquals(0, Servers.count(0, top + 1, width, 1, true));
		assertTrue(Servers.count(2, top + 2, width, 11, true) > 10);
		Servers.restart();
		assertTrue(Page.softKeysOverlay);
		Page.softKeysOverlay = false;
	}

	@Test
	public void fullScreenHidesTheBars() throws Exception {
		// This command toggles: the first run gives the page the whole screen, the second puts it
		// back under the title bar.
		Messenger.canvas.mainWindow().handleCommand(Page.text(39), null, null);
		assertEquals(0, Messenger.canvas.mainWindow().top);
		assertEquals(Page.screenHeight, Messenger.canvas.mainWindow().step);
		Messenger.canvas.mainWindow().handleCommand(Page.text(39), null, null);
		assertEquals(Page.titleHeight, Messenger.canvas.mainWindow().top);
	}

	@Test
	public void resetShowsTheServersMessageAndStartsANewSession() throws Exception {
		Page.preferHttp = true;
		// Sends the next request through the server probe again, this time with HTTP preferred.
		Servers.fresh();
		Servers.open(INDEX);
		byte[] token = (byte[]) Page.sessionToken.clone();
		Servers.open(INDEX);
		// An unchanged token shows that the second request reused the first one's session.
		assertTrue(java.util.Arrays.equals(token, Page.sessionToken));
		Messenger.canvas.showMenu();
		Servers.settle();
		Servers.select("menu:" + Page.text(8));
		Servers.select("dialog:" + Page.text(33));
		Servers.select(Page.text(121));
		Servers.settle();
		assertEquals("Session reset", Messenger.canvas.mainWindow().currentPage.title);
		assertEquals("The session was reset", ((Alert) Messenger.display.getCurrent()).getString());
		// Dismisses the alert so that later key presses reach the canvas again.
		Messenger.display.setCurrent(Messenger.canvas);
		assertEquals("Sample index", Servers.open(INDEX).title);
		assertTrue(!java.util.Arrays.equals(token, Page.sessionToken));
		Page.preferHttp = false;
	}
}
