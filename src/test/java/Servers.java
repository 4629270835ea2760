import java.io.File;
import java.net.Socket;
import java.util.Vector;

// Starts the sample web server and the proxy stand-in as a user does (README), and waits for pages.
public class Servers {
	static Vector processes = new Vector();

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
		Page before = main.currentCode;
		Messenger.canvas.open(url);
		for (int wait = 0; wait < 600 && (main.currentCode == before || main.pendingPage != null); ++wait) {
			Thread.sleep(50);
		}

		return main.currentCode;
	}
}
