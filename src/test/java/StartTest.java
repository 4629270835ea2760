import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Vector;

import org.junit.Test;

// The start, run as a user runs it: MicroEmulator loads Browser, which opens the home page.
public class StartTest {
	static Vector profiles = new Vector();

	// A phone's own profile, new at its first use in a run: the emulator keeps its record stores
	// under user.home, which it reads once unless told again.
	static void profile(String name) throws Exception {
		File folder = new File("target/home-" + name);
		if (!profiles.contains(name)) {
			profiles.addElement(name);
			delete(folder);
		}

		System.setProperty("user.home", folder.getAbsolutePath());
		java.lang.reflect.Field home = org.microemu.app.Config.class.getDeclaredField("meHome");
		home.setAccessible(true);
		home.set(null, null);
	}

	static void delete(File file) {
		File[] files = file.listFiles();
		for (int index = 0; files != null && index < files.length; ++index) {
			delete(files[index]);
		}

		file.delete();
	}

	static void startBrowser(String jad) throws Exception {
		Messenger.canvas = null;
		org.microemu.app.Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "Browser",
						"--propertiesjad", jad });
		for (int wait = 0; wait < 100 && (Messenger.canvas == null || home() == null || home().loadState != 5); ++wait) {
			Thread.sleep(100);
		}
	}

	static Page home() {
		return Messenger.canvas.mainWindow().currentPage;
	}

	@Test
	public void homePageListsItsLinksInOrder() throws Exception {
		profile("start");
		startBrowser("stubs/browser.jad");
		Page page = home();
		assertEquals(Page.text(1), page.url);
		Vector urls = new Vector();
		int lastY = -1;
		for (int index = 0; index < 13; ++index) {
			urls.addElement(page.getCommandUrl());
			assertTrue(page.getFocusY() + page.getScrollY() > lastY);
			lastY = page.getFocusY() + page.getScrollY();
			Messenger.canvas.keyPressed(Messenger.canvas.getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
		}

		for (int slot = 1; slot <= 9; ++slot) {
			assertEquals("speeddial:" + slot, urls.elementAt(slot - 1));
		}

		assertEquals(Page.text(80), urls.elementAt(9));
		assertEquals(Page.text(2), urls.elementAt(10));
		assertEquals(Page.text(65), urls.elementAt(11));
		assertEquals(Page.text(109), urls.elementAt(12));
		Messenger.canvas.keyPressed(Messenger.canvas.getKeyCode(javax.microedition.lcdui.Canvas.UP));
		assertEquals(Page.text(65), page.getCommandUrl());

		// The page is drawn in the bitmap font: dark glyph pixels under the first link.
		assertTrue(Servers.count(0, Page.titleHeight + 2, Page.screenWidth, 11, false) > 20);
		Messenger.quit();
	}

	@Test
	public void exitSavesAndTheNextStartReadsBack() throws Exception {
		profile("exit");
		startBrowser("stubs/browser.jad");
		Page.history.addElement(Page.newEntry("http://127.0.0.1/a.html", "Page A", 0));
		Page.menuOnRight = true;
		// A server key as long as the JAD's signing key: the key state is kept whole.
		Page.sessionKey = new int[40];
		Messenger.probingServers = false;
		Page.leftKeyAction = 0;
		Messenger.canvas.keyPressed(-7);
		assertFalse(Engine.running);

		Page.history = new Vector();
		Page.menuOnRight = false;
		startBrowser("stubs/browser.jad");
		assertTrue(Engine.running);
		assertEquals(1, Page.history.size());
		assertEquals("http://127.0.0.1/a.html", ((Object[]) Page.history.elementAt(0))[0]);
		assertEquals("Page A", ((Object[]) Page.history.elementAt(0))[1]);
		assertTrue(Page.menuOnRight);
		assertEquals(40, Page.sessionKey.length);
		Messenger.quit();
	}
}
