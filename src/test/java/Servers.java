import java.io.File;
import java.net.Socket;

// Starts the sample web server and the proxy stand-in as a user does (README), and waits for pages.
public class Servers {
	static Process web;
	static Process proxy;

	static void start() throws Exception {
		web = new ProcessBuilder("python3", "-m", "http.server", "8000", "--bind", "127.0.0.1", "--directory",
						"stubs/pages").redirectErrorStream(true).redirectOutput(new File("target/web.log")).start();
		proxy = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ProxyServer.java", "8070",
						"8071").redirectErrorStream(true).redirectOutput(new File("target/proxy.log")).start();
		for (int port : new int[] { 8000, 8070, 8071 }) {
			for (int wait = 0; !accepts(port); ++wait) {
				if (wait > 300) {
					throw new IllegalStateException("port " + port + " not open");
				}

				Thread.sleep(100);
			}
		}
	}

	static boolean accepts(int port) {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	static void stop() {
		web.destroy();
		proxy.destroy();
	}

	// Opens an address in the main window as "Go to address" does, and waits for the page.
	static Page open(String url) throws Exception {
		BrowserScreen main = Messenger.canvas.mainWindow();
		Page before = main.currentCode;
		Messenger.canvas.open(url);
		for (int wait = 0; wait < 600 && (main.currentCode == before || main.pendingPage != null); ++wait) {
			Thread.sleep(50);
		}

		return main.currentCode;
	}
}
