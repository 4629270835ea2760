/*
 * Program-wide services: the MIDlet, its display and canvas, threads, record stores, quitting and
 * shutting down, and searches.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Holds the program's shared MIDP objects as statics and wraps thread start, record-store calls
 * and stream closing so that their failures are swallowed. Sync requests are debounced through a
 * timer task. Quitting runs the MIDlet's destroyApp, and shutdown stores settings and visited
 * addresses before closing the active connection.
 */
public final class Messenger {
	public static Engine canvas;
	public static MIDlet midlet;
	public static Display display;
	public static boolean timerCancelled;
	/**
	 * Stays true until loadSettings restores a saved session key; while it is true, saveSettings
	 * leaves the key out and ConnectionInputStream adds 16 to its status flags.
	 */
	public static boolean probingServers = true;
	public static int probeIndex = -1;

	public static void startThread(Runnable task) {
		new Thread(task).start();
	}

	public static void closeQuietly(Object resource) {
		try {
			if (resource instanceof InputStream) {
				((InputStream) resource).close();
			} else if (resource instanceof OutputStream) {
				((OutputStream) resource).close();
			} else if (resource instanceof Connection) {
				((Connection) resource).close();
			}
		} catch (Throwable e) {
		}
	}

	public static void deleteStore(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Throwable e) {
		}
	}

	public static void closeStore(RecordStore store) {
		try {
			store.closeRecordStore();
		} catch (Throwable e) {
		}
	}

	public static int addRecord(RecordStore store, byte[] record) throws RecordStoreException {
		return store.addRecord(record, 0, record.length);
	}

	// Sends the changed lists in the background ten seconds after the last change.
	public static void scheduleSync() {
		// Each call cancels the task still waiting, so several changes in a row lead to one send,
		// ten seconds after the last of them.
		if (Page.pendingSync != null) {
			Page.pendingSync.cancel();
		}

		Page.pendingSync = new Task(31);
		Page.pendingSync.dueTime = System.currentTimeMillis() + 10000L;
		canvas.timer.schedule(Page.pendingSync, 10000L, 1000L);
	}

	public static void quit() {
		((Browser) midlet).destroyApp(true);
		midlet.notifyDestroyed();
	}

	public static void shutdown() {
		Page.saveSettings();
		Page.saveList(Page.visitedUrls, false);
		if (Page.activeConnection != null) {
			closeQuietly(Page.activeConnection.connection);
		}
	}

	// Opens the search template with the query in place of %s, asking for the query when empty.
	public static void openSearch(String template, String query, int unused, boolean asked) {
		// commandAction calls back with asked set to true, so an empty answer is not asked for
		// again. Only the first %s is replaced: template "s?q=%s" with query "a b" opens
		// "s?q=a%20b".
		if (query.length() == 0 && !asked) {
			canvas.editText(Page.text(109), "", template);
			return;
		}

		int index = template.indexOf("%s");
		if (index < 0) {
			canvas.open(template);
			return;
		}

		canvas.open(new StringBuffer().append(template.substring(0, index)).append(Page.urlEncode(query))
						.append(template.substring(index + 2)).toString());
	}
}
