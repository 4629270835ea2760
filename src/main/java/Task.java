/*
 * Background jobs run on the Engine's timer or on a thread: 12 reloads the main window, 30 reads a
 * stream that the server opened (the account's lists), 31 synchronises the account.
 */
import java.io.DataInputStream;
import java.util.TimerTask;

public final class Task extends TimerTask {
	public ConnectionInputStream stream;
	public BrowserScreen screen;
	public long dueTime;
	private int type;

	public Task(int type) {
		this.type = type;
	}

	public void run() {
		switch (this.type) {
			case 12:
				if (Page.autoRefresh) {
					Messenger.canvas.mainWindow().reload();
				}
				return;
			case 30:
				try {
					Page.readSyncRecord(new DataInputStream(this.stream));
				} catch (Throwable e) {
				}
				return;
			case 31:
				if (System.currentTimeMillis() < this.dueTime) {
					return;
				}

				this.cancel();
				if (Page.pendingSync == this || this.screen != null) {
					Page.synchronise();
				}
				return;
			default:
				return;
		}
	}
}
