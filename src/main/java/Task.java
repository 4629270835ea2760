/*
 * Background jobs run on the Engine's timer or on a thread: 12 reloads the network page in the main
 * window (the last one scheduled, when no page is loading there and nothing is on show in place of
 * the browser's window), 30 reads a stream that the server opened (the account's lists), 31
 * synchronises the account.
 */
import java.io.DataInputStream;
import java.util.TimerTask;

public final class Task extends TimerTask {
	public ConnectionInputStream stream;
	public BrowserScreen screen;
	public long dueTime;
	private int type;
	private static Task refresh;

	public Task(int type) {
		this.type = type;
		if (type == 12) {
			refresh = this;
		}
	}

	public void run() {
		switch (this.type) {
			case 12:
				BrowserScreen main = Messenger.canvas.mainWindow();
				if (Page.autoRefresh && refresh == this && main.pendingPage == null
								&& Messenger.display.getCurrent() == Messenger.canvas
								&& Page.commandId(main.currentPage.url) < 0) {
					main.reload();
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
