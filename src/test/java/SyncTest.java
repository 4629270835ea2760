import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Account sync of bookmarks and speed dials through the stand-in, between two phones' profiles.
public class SyncTest {
	@BeforeClass
	public static void startServers() throws Exception {
		Servers.start();
	}

	@AfterClass
	public static void stopAll() throws Exception {
		Servers.stopAll();
	}

	// Starts the browser on another phone's profile: its own record stores, no session yet.
	static void phone(String name) throws Exception {
		if (Engine.running) {
			Messenger.quit();
			Page.sessionToken = null;
			Page.savedDecompressor = null;
			Page.activeConnection = null;
			Page.pendingRequests = 0;
			Page.syncEnabled = Page.accountSynced = false;
			Page.syncVersion = Page.savedVersion = Page.loginVersion = 0;
		}

		StartTest.profile("sync-" + name);
		StartTest.startBrowser("stubs/browser.jad");
	}

	// Types the user and password on the account page (from the settings page) and runs a command.
	static void account(String user, String password, int command) throws Exception {
		Servers.open(Page.text(73));
		Servers.select(Page.text(9));
		Servers.press(Servers.action(Canvas.FIRE));
		Servers.type(user);
		Servers.top().currentPage.moveFocus(0, 1, 1);
		Servers.press(Servers.action(Canvas.FIRE));
		Servers.type(password);
		Servers.select(Page.text(command));
	}

	static void waitFor(int bookmarks) throws Exception {
		for (int wait = 0; wait < 100 && (Page.bookmarks.size() != bookmarks || !Page.syncEnabled
						|| Page.syncVersion != Page.savedVersion); ++wait) {
			Thread.sleep(50);
		}

		assertEquals(bookmarks, Page.bookmarks.size());
	}

	static String title(int index) {
		return (String) ((Object[]) Page.bookmarks.elementAt(index))[1];
	}

	@Test
	public void bookmarksGoToTheAccountAndComeToAnotherPhone() throws Exception {
		phone("a");
		Page.bookmarks.addElement(Page.newEntry("http://127.0.0.1:8000/page2.html", "Second page", 65));
		Page.saveList(Page.bookmarks, true);
		account("ann", "secret", 11);
		waitFor(1);
		assertEquals(new Integer(83), ((Object[]) Page.bookmarks.elementAt(0))[5]);

		phone("b");
		account("ann", "wrong", 10);
		Thread.sleep(500);
		assertEquals("Wrong user name or password", ((Alert) Messenger.display.getCurrent()).getString());
		Messenger.display.setCurrent(Messenger.canvas);
		assertFalse(Page.syncEnabled);
		account("ann", "secret", 10);
		waitFor(1);
		assertEquals("Second page", title(0));
		ListTest.addBookmark("http://127.0.0.1:8000/index.html");
		waitFor(2);

		phone("a");
		Messenger.canvas.mainWindow().handleCommand(Page.text(49), null, null);
		waitFor(2);
		assertEquals("Sample index", title(1));

		// On a new start the session's first request brings the lists along with its own page.
		phone("a");
		assertEquals("Second page", Servers.open("http://127.0.0.1:8000/page2.html").title);
	}

	@Test
	public void logOutStopsSync() throws Exception {
		phone("c");
		account("bob", "pass", 11);
		waitFor(0);
		assertTrue(Page.syncEnabled);
		account("bob", "pass", 13);
		assertFalse(Page.syncEnabled);
		Page.bookmarks.addElement(Page.newEntry("http://127.0.0.1:8000/page2.html", "Second page", 65));
		Page.saveList(Page.bookmarks, true);
		// Neither Synchronise nor a page's request brings the sync record to the stand-in (its log).
		int seen = Servers.log(0).length();
		Messenger.canvas.mainWindow().handleCommand(Page.text(49), null, null);
		Servers.open("http://127.0.0.1:8000/page2.html");
		Thread.sleep(1000);
		assertEquals("request http://127.0.0.1:8000/page2.html\n", Servers.log(seen));
	}
}
