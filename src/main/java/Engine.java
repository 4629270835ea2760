/*
 * The single screen: a stack of windows (the main window first, then menus, dialogs and overlays),
 * the title bar and the soft-key bar, keys and pointer for the top window, text entry and alerts.
 */
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Keeps every open window in one Vector and renders them as one screen: index 0 is the main page
 * and the last element is the top window, which receives all keys and pointer events. paint draws
 * the main window, then its title and soft-key bars, then each later window over it in order.
 * openWindow adds windows and closeWindow removes them. relayout lays out every loaded page again
 * after a size or full-screen change. relayout and paint are both synchronized on the canvas, so a
 * layout never runs during a frame. Text entry swaps the display to a TextBox, and commandAction
 * swaps back and sends the text to a search, a form field or an address.
 */
public final class Engine extends Canvas implements CommandListener {
	public static boolean running;
	public Timer timer;
	public boolean menuRequested;
	/**
	 * Element 0 is the main window and the last element is the top window that gets input; paint
	 * walks them in this order, so later windows cover earlier ones.
	 */
	public Vector windows;
	TextBox textBox;
	/**
	 * Search template for the open text box, or null when the text is an address or a form value;
	 * commandAction reads it back to pick where the text goes.
	 */
	private String textTarget;
	Command okCommand;
	/**
	 * Count of loadProgress calls since loadStarted; it sets the width of the bar painted under
	 * the title while a page is pending.
	 */
	private int progress;

	public Engine() {
		// The canvas is published first so that Page helpers such as requestRepaint and pageLoaded
		// can reach it from here on.
		Messenger.canvas = this;
		this.timer = new Timer();
		this.windows = new Vector();
		this.okCommand = new Command(Page.text(113), Command.OK, 1);
		// Full-screen mode is set before the size is read, because getWidth and getHeight report
		// the area left by that mode; sizeChanged may fire here before any window exists.
		this.setFullScreenMode(true);
		Page.screenWidth = this.getWidth();
		Page.screenHeight = this.getHeight();
		Page.alphaSupported = Messenger.display.numAlphaLevels() > 2;
		Page.loadSettings();
		// The first window is created with flag 1, which closeWindow refuses to remove, so index 0
		// keeps the main window.
		this.windows.addElement(new BrowserScreen(1, null));
		Messenger.display.setCurrent(this);
		this.open(Page.text(1));
		// Every 40 ms this repaints only while Page.animating is set; paint clears the flag and
		// the page sets it again while it still moves, so the timer idles once scrolling and
		// slides stop.
		this.timer.schedule(new TimerTask() {
			public void run() {
				if (Page.animating) {
					Engine.this.repaint();
				}
			}
		}, 40L, 40L);
	}

	public final BrowserScreen mainWindow() {
		return (BrowserScreen) this.windows.elementAt(0);
	}

	private BrowserScreen topWindow() {
		return (BrowserScreen) this.windows.lastElement();
	}

	public final boolean hasTitleBar() {
		return !Page.fullScreen;
	}

	public final boolean hasSoftKeyBar() {
		return !Page.fullScreen && !Page.softKeysOverlay;
	}

	public final void open(String url) {
		this.mainWindow().handleCommand(url, null, null);
	}

	public final void openWindow(String name, String parameters, int flags, BrowserScreen owner) {
		// The window is added before it loads its page, so it is already the top window when
		// handleCommand runs and any paint or key reaches it.
		BrowserScreen window = new BrowserScreen(flags, owner);
		this.windows.addElement(window);
		window.handleCommand(name, null, parameters);
		this.repaint();
	}

	public final void closeWindow(BrowserScreen window) {
		if (window.hasFlag(1)) {
			return;
		}

		this.windows.removeElement(window);
		this.relayout();
	}

	// Opens the main menu, or closes the menus when one is open.
	public final void showMenu() {
		// Menu windows carry flag 2 and can stack, a submenu over the menu, so each one on top is
		// closed until the first window without the flag is reached.
		if (this.topWindow().hasFlag(2)) {
			while (this.topWindow().hasFlag(2)) {
				this.closeWindow(this.topWindow());
			}
			return;
		}

		this.mainWindow().handleCommand("menu:" + Page.text(0), null, null);
	}

	// Serialised with paint: a window drops its buffer while it lays itself out again.
	public final synchronized void relayout() {
		for (int index = 0; index < this.windows.size(); ++index) {
			BrowserScreen window = (BrowserScreen) this.windows.elementAt(index);
			window.updateLayout();
			// Only pages at load state 4 or later have been laid out; a page still loading gets
			// its layout from its own finish call.
			if (window.currentPage != null && window.currentPage.loadState >= 4) {
				window.currentPage.prepare();
			}
		}

		this.mainWindow().needsRedraw = true;
		this.repaint();
	}

	public final void setFullScreen(boolean fullScreen) {
		Page.fullScreen = fullScreen;
		this.relayout();
	}

	public final void loadStarted() {
		this.progress = 0;
		this.repaint();
	}

	public final void loadProgress() {
		++this.progress;
		this.repaint();
	}

	public final void loadFinished() {
		this.repaint();
	}

	public final void showAlert(String title, String text) {
		Messenger.display.setCurrent(new Alert(title, text, null, AlertType.INFO), this);
	}

	public final void editUrl(String text) {
		this.editText(Page.text(80), text, null);
	}

	// Asks for a text: an address to open, a search query (target: the template) or a form field. A
	// reload under way in the main window stops, so that no new page comes in under the box.
	public final void editText(String title, String text, String target) {
		Page reloading = this.mainWindow().pendingPage;
		if (reloading != null && reloading.forceReload) {
			reloading.cancel();
		}

		this.textTarget = target;
		// The box takes up to 1024 characters of any kind; its OK command is the shared okCommand,
		// which commandAction recognises by identity.
		this.textBox = new TextBox(title, text, 1024, TextField.ANY);
		this.textBox.addCommand(this.okCommand);
		this.textBox.addCommand(new Command(Page.text(114), Command.CANCEL, 2));
		this.textBox.setCommandListener(this);
		Messenger.display.setCurrent(this.textBox);
	}

	public final void commandAction(Command command, Displayable displayable) {
		// The canvas comes back for OK and Cancel alike; only OK goes on to use the text.
		Messenger.display.setCurrent(this);
		if (command != this.okCommand) {
			return;
		}

		String text = this.textBox.getString();
		Page page = this.topWindow().currentPage;
		// A search template wins over a form field, and a field wins over opening the text as an
		// address; a field being edited is recognised by the page's selection being set.
		if (this.textTarget != null) {
			Messenger.openSearch(this.textTarget, text, 0, true);
		} else if (page != null && page.selection != null) {
			page.setField(text);
		} else {
			this.open(text);
		}
	}

	protected final void sizeChanged(int width, int height) {
		Page.screenWidth = width;
		Page.screenHeight = height;
		// sizeChanged can arrive while the constructor is still switching to full-screen mode,
		// before the first window exists, so relayout is skipped then.
		if (this.windows.size() > 0) {
			this.relayout();
		}
	}

	protected final synchronized void paint(Graphics graphics) {
		// Draw order: the main page, the title bar, the soft-key labels, then every other window
		// from bottom to top, all inside one clip covering the whole screen.
		Page.pushClip(graphics, 0, 0, Page.screenWidth, Page.screenHeight);
		BrowserScreen main = this.mainWindow();
		if (Page.animating) {
			// The page's smooth scroll sets animating again while it still moves.
			Page.animating = false;
			main.animate(true);
			Page.animating |= main.slideOffset != 0;
		}

		main.paintContent(graphics);
		if (main.currentPage != null) {
			main.paint(graphics);
			Page.popClip(graphics);
		}

		if (this.hasTitleBar()) {
			Page.fillGradient(graphics, 0, 0, Page.screenWidth, Page.titleHeight, Page.themeColors[6],
							Page.themeColors[4]);
			String title = main.currentPage != null ? main.currentPage.title : "";
			if (main.pendingPage != null) {
				// The bar grows by one eighth of the width per progress step and wraps: on a
				// 240-pixel screen, progress 0 gives 30 pixels, 6 gives 210, and 7 gives 240 % 240
				// = 0, so it starts again from empty.
				int width = (this.progress + 1) * Page.screenWidth / 8 % Page.screenWidth;
				Page.fillRect(graphics, 0, Page.titleHeight - 3, width, 3, Page.themeColors[16]);
			}

			Page.drawText(graphics, Page.font, title, 2, 2, 16777215);
		}

		if (!Page.fullScreen) {
			// updateSoftKeys sets Page.leftKeyAction and rightKeyAction, the string ids whose
			// labels are drawn next.
			this.topWindow().updateSoftKeys();
			int top = Page.screenHeight - Page.softKeyHeight;
			String left = Page.text(Page.leftKeyAction);
			String right = Page.text(Page.rightKeyAction);
			// The right label is right-aligned with a 2-pixel margin; the same x also places the
			// translucent box behind it.
			int rightX = Page.screenWidth - Page.font.measure(right) - 2;
			if (this.hasSoftKeyBar()) {
				Page.fillGradient(graphics, 0, top, Page.screenWidth, Page.softKeyHeight, Page.themeColors[6],
								Page.themeColors[4]);
			} else {
				// Soft keys over the page: each label on a translucent box, the page seen between them.
				Page.fillAlpha(graphics, 0, top, Page.font.measure(left) + 4, Page.softKeyHeight, -1610612736, false);
				Page.fillAlpha(graphics, rightX - 2, top, Page.screenWidth - rightX + 2, Page.softKeyHeight, -1610612736,
								false);
			}

			Page.drawText(graphics, Page.font, left, 2, top + 2, 16777215);
			Page.drawText(graphics, Page.font, right, rightX, top + 2, 16777215);
		}

		for (int index = 1; index < this.windows.size(); ++index) {
			((BrowserScreen) this.windows.elementAt(index)).paintContent(graphics);
		}

		Page.popClip(graphics);
	}

	/**
	 * Actions are string ids: 0 opens or closes the menu, 12 toggles zoom on the top page, 4 and
	 * 23 send the commands named by strings 81 and 79, and any other id is sent as its own string.
	 */
	private void softKey(int action) {
		BrowserScreen top = this.topWindow();
		switch (action) {
			case 0:
				this.showMenu();
				return;
			case 4:
				top.handleCommand(Page.text(81), null, null);
				return;
			case 12:
				top.currentPage.setZoomed(!top.currentPage.isZoomed());
				return;
			case 23:
				top.handleCommand(Page.text(79), null, null);
				return;
			default:
				top.handleCommand(Page.text(action), null, null);
				return;
		}
	}

	private void key(int keyCode, int repeat) {
		BrowserScreen top = this.topWindow();
		if (top.currentPage == null) {
			return;
		}

		// Codes -6 and -7 are taken as the left and right soft keys. Code -8 is passed on as 8 and
		// the digit codes 48 to 57 unchanged. Every other key becomes a game action, where FIRE
		// activates the focused link and 0 means none.
		if (keyCode == -6 || keyCode == -7) {
			top.updateSoftKeys();
			this.softKey(keyCode == -6 ? Page.leftKeyAction : Page.rightKeyAction);
		} else if (keyCode == -8 || keyCode >= 48 && keyCode <= 57) {
			top.onKeyAction(-keyCode == 8 ? 8 : keyCode, repeat);
		} else {
			int action = this.getGameAction(keyCode);
			if (action == Canvas.FIRE) {
				top.currentPage.activate();
			} else if (action != 0) {
				top.onKeyAction(action, repeat);
			}
		}

		// A menu requested while the key was handled opens only afterwards, on top of whatever the
		// key left on screen.
		if (this.menuRequested) {
			this.menuRequested = false;
			this.showMenu();
		}

		this.repaint();
	}

	protected final void keyPressed(int keyCode) {
		// The top window sees the raw key code before the key is interpreted; keyReleased sends it
		// 0.
		this.topWindow().onKeyPressed(keyCode);
		this.key(keyCode, 0);
	}

	// Holding Select opens the focused link's menu.
	protected final void keyRepeated(int keyCode) {
		if (this.getGameAction(keyCode) == Canvas.FIRE && this.topWindow().hasFlag(1)) {
			this.topWindow().handleCommand("menu:" + Page.text(123), null, null);
			this.repaint();
			return;
		}

		this.key(keyCode, 1);
	}

	protected final void keyReleased(int keyCode) {
		this.topWindow().onKeyPressed(0);
	}

	protected final void pointerPressed(int x, int y) {
		// The soft-key strip exists only outside full screen; a tap on its left half counts as the
		// left key and on its right half as the right key.
		if (!Page.fullScreen && y >= Page.screenHeight - Page.softKeyHeight) {
			this.topWindow().updateSoftKeys();
			this.softKey(x < Page.screenWidth / 2 ? Page.leftKeyAction : Page.rightKeyAction);
			this.repaint();
			return;
		}

		this.topWindow().onPointerPressed(x, y);
		this.repaint();
	}

	protected final void pointerDragged(int x, int y) {
		this.topWindow().onPointerDragged(x, y);
		this.repaint();
	}

	protected final void pointerReleased(int x, int y) {
		this.topWindow().onPointerReleased(x, y);
		this.repaint();
	}
}
