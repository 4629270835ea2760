import java.io.File;
import java.net.Socket;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

// Starts the sample web server and the proxy stand-in as a user does (README), and waits for pages.
public class Servers {
	static Vector processes = new Vector();

	// A fresh profile, the web server and the stand-in, and the browser started.
	static void startAll(String profile) throws Exception {
		StartTest.profile(profile);
		start();
		StartTest.startBrowser("stubs/browser.jad");
	}

	static void stopAll() throws Exception {
		Messenger.quit();
		stop();
	}

	static void start() throws Exception {
		startWeb();
		startProxy(8070, 8071, "stubs/signing.key");
	}

	static void startWeb() throws Exception {
		launch(8000, new String[] { "python3", "-m", "http.server", "--cgi", "8000", "--bind", "127.0.0.1", "--directory",
						"stubs/pages" });
	}

	static void startProxy(int socketPort, int httpPort, String keyFile) throws Exception {
		launch(httpPort, new String[] { System.getProperty("java.home") + "/bin/java", "stubs/ProxyServer.java",
						"" + socketPort, "" + httpPort, keyFile });
	}

	static void launch(int port, String[] command) throws Exception {
		processes.addElement(new ProcessBuilder(command).redirectErrorStream(true)
						.redirectOutput(new File("target/server-" + port + ".log")).start());
		for (int wait = 0; !accepts(port); ++wait) {
			if (wait > 300) {
				throw new IllegalStateException("port " + port + " not open");
			}

			Thread.sleep(100);
		}
	}

	static boolean accepts(int port) {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	static void stop() throws Exception {
		for (int index = 0; index < processes.size(); ++index) {
			((Process) processes.elementAt(index)).destroy();
			((Process) processes.elementAt(index)).waitFor();
		}

		processes.removeAllElements();
	}

	// The server state of a profile that never reached a server.
	static void fresh() {
		Messenger.probingServers = true;
		Messenger.probeIndex = -1;
		Page.transportMode = 0;
	}

	// Opens an address in the main window as "Go to address" does, and waits for the page.
	static Page open(String url) throws Exception {
		BrowserScreen main = Messenger.canvas.mainWindow();
		Page before = main.currentPage;
		Messenger.canvas.open(url);
		for (int wait = 0; wait < 600 && (main.currentPage == before || main.pendingPage != null); ++wait) {
			Thread.sleep(50);
		}

		return main.currentPage;
	}

	// Draws the screen as the phone shows it and counts the light (all channels over 200) or the
	// dark (red under 128) pixels of a rectangle.
	static int count(int x, int y, int width, int height, boolean light) {
		javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(Page.screenWidth,
						Page.screenHeight);
		Messenger.canvas.paint(screen.getGraphics());
		int[] pixels = new int[width * height];
		screen.getRGB(pixels, 0, width, x, y, width, height);
		int count = 0;
		for (int index = 0; index < pixels.length; ++index) {
			int pixel = pixels[index];
			count += light ? ((pixel & 255) > 200 && (pixel >> 8 & 255) > 200 && (pixel >> 16 & 255) > 200 ? 1 : 0)
							: (pixel >> 16 & 255) < 128 ? 1 : 0;
		}

		return count;
	}

	static BrowserScreen top() {
		return (BrowserScreen) Messenger.canvas.windows.lastElement();
	}

	// Waits until no window is loading.
	static void settle() throws Exception {
		for (int wait = 0; wait < 600; ++wait) {
			boolean loading = false;
			for (int index = 0; index < Messenger.canvas.windows.size(); ++index) {
				BrowserScreen window = (BrowserScreen) Messenger.canvas.windows.elementAt(index);
				loading |= window.pendingPage != null || window.currentPage == null || window.currentPage.loadState < 5;
			}

			if (!loading) {
				return;
			}

			Thread.sleep(50);
		}
	}

	// A key press, and the frames the screen draws until its animation ends.
	static void press(int keyCode) {
		Messenger.canvas.keyPressed(keyCode);
		Messenger.canvas.keyReleased(keyCode);
		for (int frame = 0; frame < 100 && Page.animating; ++frame) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}

			Messenger.canvas.serviceRepaints();
		}
	}

	static int action(int gameAction) {
		return Messenger.canvas.getKeyCode(gameAction);
	}

	// Moves the focus in the top window to the link with this address and opens it.
	static void select(String url) throws Exception {
		focus(url);
		press(action(Canvas.FIRE));
		settle();
	}

	static void focus(String url) throws Exception {
		Page page = top().currentPage;
		page.scrollBy(0, -page.getContentHeight(), false, true);
		for (int step = 0; step < 60 && !url.equals(page.getCommandUrl()); ++step) {
			press(action(Canvas.DOWN));
		}

		if (!url.equals(page.getCommandUrl())) {
			throw new IllegalStateException("no link " + url + " on " + page.url);
		}
	}

	// Holds Select on the focused link and chooses from its menu.
	static void linkMenu(String url) throws Exception {
		Messenger.canvas.keyRepeated(action(Canvas.FIRE));
		settle();
		select(url);
	}

	// Types a text into the text box that the focused field (or a search) opened, as OK does.
	static void type(String text) throws Exception {
		for (int wait = 0; wait < 50 && Messenger.display.getCurrent() != Messenger.canvas.textBox; ++wait) {
			Thread.sleep(20);
		}

		Messenger.canvas.textBox.setString(text);
		Messenger.canvas.commandAction(Messenger.canvas.okCommand, Messenger.canvas.textBox);
		settle();
	}

	// What the stand-in has printed (its log), from this many characters on.
	static String log(int from) throws Exception {
		return new String(java.nio.file.Files.readAllBytes(new File("target/server-8071.log").toPath())).substring(from);
	}

	// Quits as Exit does and starts the browser again on the same profile.
	static void restart() throws Exception {
		Messenger.quit();
		StartTest.startBrowser("stubs/browser.jad");
	}
}
