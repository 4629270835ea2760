/*
 * Program-wide state and helpers as statics (settings, lists, server and session keys, strings,
 * drawing, the SHA-256, inflate and RSA arithmetic helpers), and one page of one window as an
 * instance: loaded from the server or built locally, laid out with the bitmap fonts and drawn.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Statics hold what every window shares: settings and lists kept in record stores with matching
 * save and load formats, session-key state, strings read once from a resource, and clip, gradient
 * and text drawing helpers. A Page instance moves through load states that it reports to its
 * owner. start either builds a local page with buildLocal or fetches one on its own thread through
 * BrowserScreen.request. read then parses the tagged item stream, and finish lays it out and sets
 * the final state. layout turns items into positioned boxes and links, which rendering, focus
 * movement, scrolling and pointer hit-testing all read. Form values survive re-layout in
 * formValues, and apply and setList write dialog results back into settings and lists.
 */
public final class Page implements Runnable {
	// Settings, saved by Messenger.shutdown() and serverChanged().
	public static boolean fullScreen;
	public static boolean zoomedView;
	public static boolean menuOnRight;
	public static boolean backMode;
	public static boolean autoRefresh;
	public static boolean preferHttp;
	public static boolean noTimeouts;
	public static boolean noTransitions;
	public static boolean noShadows;
	public static boolean largeScrollThumb;
	public static boolean softKeysOverlay;
	public static boolean optionFlag;
	public static boolean syncEnabled;
	public static boolean altRendering;

	// Server state and the session keys.
	public static String[] serverUrls = split(getAppProperty("servers"));
	/**
	 * Index into serverUrls, saved with the settings; loadSettings restores the key block only
	 * when this index still falls inside the list.
	 */
	public static int serverIndex;
	public static int transportMode;
	public static byte[] serverId = new byte[1];
	public static int[] sessionKey;
	public static int[] keySignature;
	/**
	 * keysExpired compares this with the clock as an absolute time in milliseconds, so 0 counts as
	 * expired.
	 */
	public static long keyTimestamp;
	public static byte[] encryptedSecret;
	public static byte[] clientNonce = new byte[32];
	public static byte[] sessionNonce = new byte[8];
	public static BrowserScreen random = new BrowserScreen(0);
	public static BrowserScreen entropyHash = new BrowserScreen(0, 0, 0, 0, 0);
	public static int randomCounter;
	public static int requestCounter;
	public static boolean keysChanged;
	public static boolean settingsDirty;
	public static boolean pingPending;
	public static BrowserScreen activeConnection;
	public static BrowserScreen savedDecompressor;
	public static byte[] sessionToken;
	public static int pendingRequests;
	public static Object[] lastValues = new Object[60];
	public static int[] lastInts = new int[60];
	public static int capabilityLevel = 160;
	public static String clientInfo = System.getProperty("microedition.locale") + ";"
					+ System.getProperty("microedition.configuration");
	public static Object deviceState;
	public static long totalBytes;
	public static long sessionBytes;

	// Account sync.
	public static boolean accountSynced;
	public static boolean syncForced;
	public static int syncFlags = 3;
	/**
	 * Raised by saveList for each change the user makes; readSyncRecord sets both this and
	 * savedVersion to the server's version.
	 */
	public static int syncVersion;
	public static int savedVersion;
	public static int loginVersion;
	public static String syncUser = "";
	public static String syncPassword = "";
	public static String syncDevice = "";
	public static Task pendingSync;

	// Lists: entries are Object[9]: url, title, extra bytes, -, -, status, flags, ids.
	public static Vector bookmarks = new Vector();
	public static Vector speedDials = new Vector();
	public static Vector searches = new Vector();
	public static Vector history = new Vector();
	public static Vector visitedUrls = new Vector();
	/**
	 * The list that the chooser page 54 offers: buildLocal sets it to bookmarks for dialog 52 and
	 * to speedDials for dialog 89.
	 */
	public static Vector currentList;
	/**
	 * Address and title of the page or link that a menu was opened for; buildLocal fills it for
	 * the main and link menus, and the save-link dialog shows it.
	 */
	public static Object[] selectedLink = new Object[3];
	/**
	 * The 1-based speed-dial slot that setList writes into; dialogs 100 and 89 reset it to 0.
	 */
	public static int speedDialSlot;
	public static int searchIndex;
	public static boolean editing;

	// Screen, fonts and colours.
	public static int screenWidth;
	public static int screenHeight;
	public static int titleHeight = 15;
	public static int softKeyHeight = 15;
	public static int scrollbarSize = 7;
	public static boolean alphaSupported;
	public static boolean animating;
	public static int leftKeyAction;
	public static int rightKeyAction;
	public static int[] rgbBuffer;
	public static byte[] regularGlyphWidths;
	public static byte[] smallGlyphWidths;
	public static BrowserScreen font;
	public static BrowserScreen smallFont;
	/**
	 * Indices 4 and 6 are the two ends of the bar gradients and of the scroll thumb, and index 16
	 * colours the load-progress bar.
	 */
	public static int[] themeColors = { 0, 0, 0, 0, 2117792, 6324416, 4222144, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8421504,
					0, 0, 0, 0, 10526880, 12632256, 14737632, 15790320 };
	public static int[] frameColors = { 0, 0, 0, 2105376 };
	public static Image shadowTopRight;
	public static Image shadowRight;
	public static Image shadowCorner;
	public static Image shadowBottom;
	public static Image shadowBottomLeft;
	/**
	 * Four ints per pushClip, so 64 slots allow 16 nested clips.
	 */
	private static int[] clipStack = new int[64];
	private static int clipDepth;
	private static String[] strings;

	// SHA-256 and inflate tables.
	public static int[] roundConstants = { 1116352408, 1899447441, -1245643825, -373957723, 961987163, 1508970993,
					-1841331548, -1424204075, -670586216, 310598401, 607225278, 1426881987, 1925078388, -2132889090,
					-1680079193, -1046744716, -459576895, -272742522, 264347078, 604807628, 770255983, 1249150122,
					1555081692, 1996064986, -1740746414, -1473132947, -1341970488, -1084653625, -958395405, -710438585,
					113926993, 338241895, 666307205, 773529912, 1294757372, 1396182291, 1695183700, 1986661051,
					-2117940946, -1838011259, -1564481375, -1474664885, -1035236496, -949202525, -778901479, -694614492,
					-200395387, 275423344, 430227734, 506948616, 659060556, 883997877, 958139571, 1322822218,
					1537002063, 1747873779, 1955562222, 2024104815, -2067236844, -1933114872, -1866530822, -1538233109,
					-1090935817, -965641998 };
	/**
	 * Sized for the 29 length codes and 30 distance codes of deflate.
	 */
	public static int[] lengthBase = new int[29];
	public static int[] distanceBase = new int[30];

	// One page.
	public BrowserScreen owner;
	public String url = "";
	public String title = "";
	public String referrer;
	/**
	 * States set in this class: 0 new, 1 started, 2 fetching, 4 laid out, 5 loaded, 6 error page,
	 * 7 cancelled; each change goes through setState, which tells the owner.
	 */
	public int loadState;
	public boolean forceReload;
	public boolean showImages;
	public boolean isDialog;
	public boolean temporary;
	public boolean noHistory;
	public boolean autoFit;
	/**
	 * String ids of the soft-key labels from the page header; -1 means none.
	 */
	public int leftSoftKey = -1;
	public int rightSoftKey = -1;
	public int preferredWidth;
	public int preferredHeight;
	/**
	 * Width to lay out at when it is positive and the page is not zoomed; otherwise the window
	 * width is used.
	 */
	public int layoutWidth;
	/**
	 * Field name to current value; layout copies a field's default in only when no value exists
	 * yet, so edits survive re-layout.
	 */
	public Hashtable formValues = new Hashtable();
	/**
	 * Name of the field being edited; while it is set, commandAction sends the text box result to
	 * setField.
	 */
	public Object selection;
	public int dirtyX;
	public int dirtyY;
	public int dirtyWidth;
	public int dirtyHeight;
	/**
	 * request[0] is the address, request[3] is sent as values[38], request[7] holds a saved view
	 * and request[8] a cached page.
	 */
	private Object[] request;
	/**
	 * Each item is Object[3] holding the tag, the first value and the second value, as read()
	 * builds it.
	 */
	private Vector items = new Vector();
	/**
	 * Each box is Object[2]: its content (a String, an Image, or null for a placeholder) and
	 * int[6] of x, y, width, height, colour and link index, -1 for none.
	 */
	private Vector boxes = new Vector();
	/**
	 * Each link is Object[3]: the target, int[2] with its first and last box index, and the field
	 * name for a form field, null otherwise.
	 */
	private Vector links = new Vector();
	private Hashtable anchors = new Hashtable();
	/**
	 * -1 forces the next prepare to lay out again.
	 */
	private int laidOutWidth = -1;
	private int contentWidth;
	private int contentHeight;
	private int scrollX;
	private int scrollY;
	/**
	 * -1 when no smooth scroll is under way; otherwise the position that stepAnimation moves
	 * scrollY toward.
	 */
	private int targetScrollY = -1;
	private int focus = -1;
	/**
	 * -1 when no pointer press is pending, so drags and releases are ignored after a key press.
	 */
	private int pressX = -1;
	private int pressY;
	private boolean dragged;
	private boolean zoomed;
	private boolean cancelled;
	private ConnectionInputStream stream;

	public Page(BrowserScreen owner) {
		this.owner = owner;
	}

	// ---- Strings, resources and properties ----

	public static String getAppProperty(String name) {
		// Returns null until the MIDlet is set; serverUrls is built from this value, and split
		// turns null into an empty list.
		return Messenger.midlet == null ? null : Messenger.midlet.getAppProperty(name);
	}

	/**
	 * Splits on single spaces and drops empty pieces: "a  b " gives {"a", "b"}.
	 */
	private static String[] split(String text) {
		Vector parts = new Vector();
		int start = 0;
		text = text == null ? "" : text.trim();
		while (start < text.length()) {
			int end = text.indexOf(' ', start);
			end = end < 0 ? text.length() : end;
			if (end > start) {
				parts.addElement(text.substring(start, end));
			}

			start = end + 1;
		}

		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	public static DataInputStream openResource(int number) {
		// Resources are named by their number at the jar root; a missing one gives null.
		InputStream in = Page.class.getResourceAsStream("/" + number);
		return in == null ? null : new DataInputStream(in);
	}

	public static Image loadBitmap(int number) {
		return BrowserScreen.loadImage("/" + number + ".png");
	}

	public static synchronized String text(int id) {
		// Loaded on the first call under the class lock. Only lines ended by '\n' are kept, and an
		// id out of range gives an empty string.
		if (strings == null) {
			DataInputStream in = openResource(2);
			Vector lines = new Vector();
			OutputBuffer data = new OutputBuffer();
			try {
				for (int value; (value = in.read()) >= 0;) {
					data.write(value);
				}

				String all = new String(data.toByteArray(), "UTF-8");
				int start = 0;
				for (int end; (end = all.indexOf('\n', start)) >= 0; start = end + 1) {
					lines.addElement(all.substring(start, end));
				}
			} catch (IOException e) {
			}

			Messenger.closeQuietly(in);
			strings = new String[lines.size()];
			lines.copyInto(strings);
		}

		return id >= 0 && id < strings.length ? strings[id] : "";
	}

	public static int commandId(String command) {
		// Ensures strings is loaded. Empty strings never match, a null command gives -1, and the
		// first id with that exact text wins.
		text(0);
		for (int id = 0; command != null && id < strings.length; ++id) {
			if (strings[id].length() > 0 && strings[id].equals(command)) {
				return id;
			}
		}

		return -1;
	}

	public static String getClientString(int which) {
		// Any value other than 0 gives the platform property, or "null" when it is unset.
		if (which == 0) {
			return "Browser/" + getAppProperty("MIDlet-Version");
		}

		return String.valueOf(System.getProperty("microedition.platform"));
	}

	public static boolean debugMode() {
		return false;
	}

	// ---- Small helpers ----

	public static int[] toInts(byte[] data, int offset, int length) {
		// Reads big-endian words; bytes past the last whole word are dropped, so 10 bytes give 2
		// words.
		int[] words = new int[length >> 2];
		for (int index = 0; index < words.length; ++index) {
			words[index] = readInt(data, offset + (index << 2));
		}

		return words;
	}

	public static byte[] toBytes(int[] words) {
		byte[] data = new byte[words.length << 2];
		for (int index = 0; index < words.length; ++index) {
			putInt(words[index], data, index << 2);
		}

		return data;
	}

	public static byte[] fromHex(String hex) {
		// Two hex digits per byte: "0aff" gives {10, -1}; a trailing odd digit is ignored.
		byte[] data = new byte[hex.length() >> 1];
		for (int index = 0; index < data.length; ++index) {
			data[index] = (byte) Integer.parseInt(hex.substring(index << 1, (index << 1) + 2), 16);
		}

		return data;
	}

	public static int readInt(byte[] data, int offset) {
		return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8
						| data[offset + 3] & 255;
	}

	public static int readShort(byte[] data, int offset) {
		return (data[offset] & 255) << 8 | data[offset + 1] & 255;
	}

	public static void putInt(int value, byte[] data, int offset) {
		// Big-endian: the top two bytes here, the low two through writeShortAt.
		data[offset] = (byte) (value >> 24);
		data[offset + 1] = (byte) (value >> 16);
		writeShortAt(value, data, offset + 2);
	}

	public static void writeShortAt(int value, byte[] data, int offset) {
		data[offset] = (byte) (value >> 8);
		data[offset + 1] = (byte) value;
	}

	public static String readString(byte[] data, int offset) throws IOException {
		// readUTF expects a 2-byte length followed by modified UTF-8, starting at offset.
		return new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset)).readUTF();
	}

	public static int utfLength(String text) {
		// Counts bytes as DataOutputStream.writeUTF writes them: char 0 and chars up to 2047 take
		// 2, others from 2048 take 3, so "aé€" counts 1 + 2 + 3 = 6.
		int length = 0;
		for (int index = 0; index < text.length(); ++index) {
			char c = text.charAt(index);
			length += c >= 1 && c < 128 ? 1 : c < 2048 ? 2 : 3;
		}

		return length;
	}

	public static boolean equalBytes(byte[] first, byte[] second) {
		if (first.length != second.length) {
			return false;
		}

		for (int index = 0; index < first.length; ++index) {
			if (first[index] != second[index]) {
				return false;
			}
		}

		return true;
	}

	public static int clamp(int value, int min, int max) {
		return value < min ? min : value > max ? max : value;
	}

	public static boolean intersects(int x, int y, int width, int height, int x2, int y2, int width2, int height2) {
		// Rectangles are half-open, so touching edges do not count: (0,0,10,10) and (10,0,5,5)
		// give false.
		return x < x2 + width2 && x2 < x + width && y < y2 + height2 && y2 < y + height;
	}

	public static boolean hasPrefix(String command, String prefix) {
		return command != null && command.startsWith(prefix);
	}

	public static String stripPrefix(String command) {
		// Text after the first colon, or the whole string when there is none, since indexOf gives
		// -1: "menu:Tools" gives "Tools".
		return command.substring(command.indexOf(':') + 1);
	}

	public static int parseIndex(String command) {
		return Integer.parseInt(stripPrefix(command));
	}

	public static String getParameter(String parameters, String name) {
		// Matches the name only at the start of an '&'-separated pair, so "ab=1&b=2" with name "b"
		// gives "2", not a piece of "ab"; a missing name gives null.
		String prefix = name + "=";
		int start = 0;
		while (parameters != null && start < parameters.length()) {
			int end = parameters.indexOf('&', start);
			end = end < 0 ? parameters.length() : end;
			if (parameters.startsWith(prefix, start)) {
				return parameters.substring(start + prefix.length(), end);
			}

			start = end + 1;
		}

		return null;
	}

	public static String urlEncode(String text) {
		// Unreserved characters stay, and each other UTF-8 byte becomes %XX in upper-case hex: "a
		// é" gives "a%20%C3%A9".
		StringBuffer result = new StringBuffer();
		byte[] data;
		try {
			data = text.getBytes("UTF-8");
		} catch (IOException e) {
			data = text.getBytes();
		}

		for (int index = 0; index < data.length; ++index) {
			int c = data[index] & 255;
			if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.~".indexOf(c) >= 0) {
				result.append((char) c);
			} else {
				result.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
			}
		}

		return result.toString();
	}

	public static int glyphIndex(int c) {
		// Printable ASCII maps to 0 to 94 and Latin-1 160 to 255 to 95 to 190; anything else maps
		// to 31, the index of '?'.
		if (c >= 32 && c <= 126) {
			return c - 32;
		}

		return c >= 160 && c <= 255 ? c - 65 : 31;
	}

	public static int ease(int value, int target, int from, int startTime) {
		// Quadratic ease-out over 250 ms: elapsed * (500 - elapsed) / 62500 runs from 0 to 1, so
		// at 125 ms a move from 0 to 100 is at 125 * 375 / 62500 = 75 percent; a negative elapsed
		// time also snaps to the target.
		int elapsed = (int) System.currentTimeMillis() - startTime;
		if (noTransitions || value == target || elapsed >= 250 || elapsed < 0) {
			return target;
		}

		return from + (target - from) * elapsed * (500 - elapsed) / 62500;
	}

	// ---- SHA-256, inflate and RSA arithmetic ----

	public static int choose(int e, int f, int g) {
		// The SHA-256 round term Sigma1(e) + Ch(e, f, g), with the rotations written as shift
		// pairs.
		return ((e >>> 6 | e << 26) ^ (e >>> 11 | e << 21) ^ (e >>> 25 | e << 7)) + ((e & f) ^ (~e & g));
	}

	public static int majority(int a, int b, int c) {
		// The SHA-256 round term Sigma0(a) + Maj(a, b, c).
		return ((a >>> 2 | a << 30) ^ (a >>> 13 | a << 19) ^ (a >>> 22 | a << 10)) + ((a & b) ^ (a & c) ^ (b & c));
	}

	// Builds the decoding tree of canonical Huffman codes: pairs of children, leaves negative.
	public static void buildTree(byte[] lengths, int count, short[] tree) {
		int[] lengthCounts = new int[16];
		for (int index = 0; index < count; ++index) {
			// Lengths are 0 to 15; 0 marks a symbol with no code.
			++lengthCounts[lengths[index]];
		}

		int[] nextCode = new int[16];
		// Unused symbols must not shift the codes, so the count for length 0 is cleared after
		// counting.
		lengthCounts[0] = 0;
		for (int bits = 1, code = 0; bits < 16; ++bits) {
			// Canonical first code per length: lengths {2, 1, 3, 3} give 1 code of length 1, 1 of
			// length 2 and 2 of length 3, so nextCode[1] = 0, nextCode[2] = (0 + 1) << 1 = 2 and
			// nextCode[3] = (2 + 1) << 1 = 6.
			code = code + lengthCounts[bits - 1] << 1;
			nextCode[bits] = code;
		}

		for (int index = 0; index < tree.length; ++index) {
			tree[index] = 0;
		}

		// Slots 0 and 1 are the root's pair; each new inner node takes the next free pair.
		int nodes = 2;
		for (int symbol = 0; symbol < count; ++symbol) {
			int length = lengths[symbol];
			if (length == 0) {
				continue;
			}

			int code = nextCode[length]++;
			int node = 0;
			// Walks the code from its highest bit, creating inner pairs on the way; in the
			// example, symbol 2 with code 110 goes right, right, then sits in the left slot of
			// that pair.
			for (int bit = length - 1; bit > 0; --bit) {
				int slot = node + (code >> bit & 1);
				if (tree[slot] == 0) {
					tree[slot] = (short) nodes;
					nodes += 2;
				}

				node = tree[slot];
			}

			// The last bit picks the leaf slot; bit 15 marks it as a symbol, which makes the short
			// negative.
			tree[node + (code & 1)] = (short) (symbol | 32768);
		}
	}

	// base^65537 mod modulus on big-endian words, with Montgomery multiplication.
	public static int[] modExp(int[] base, int[] modulus) {
		int count = modulus.length;
		int[] m = reverse(modulus);
		// Newton steps for m[0]^-1 mod 2^32: an odd m[0] is its own inverse to 3 bits, each step
		// doubles that, and five steps give 3, 6, 12, 24, 48 bits.
		int inverse = m[0];
		for (int round = 0; round < 5; ++round) {
			inverse *= 2 - m[0] * inverse;
		}

		// R^2 mod m with R = 2^(32 * count), made by doubling 1 count * 64 times and reducing
		// after each step; it moves the base into Montgomery form.
		int[] r2 = new int[count];
		r2[0] = 1;
		for (int bit = 0; bit < count << 6; ++bit) {
			int carry = 0;
			for (int index = 0; index < count; ++index) {
				int word = r2[index];
				r2[index] = word << 1 | carry;
				carry = word >>> 31;
			}

			if (carry != 0 || !lessThan(r2, m)) {
				subtract(r2, m);
			}
		}

		int[] a = montgomery(reverse(base), r2, m, -inverse);
		int[] x = a;
		// The exponent 65537 is 2^16 + 1: sixteen squarings give a^(2^16), and one more multiply
		// by a adds the +1.
		for (int round = 0; round < 16; ++round) {
			x = montgomery(x, x, m, -inverse);
		}

		x = montgomery(x, a, m, -inverse);
		int[] one = new int[count];
		one[0] = 1;
		// A Montgomery multiply by 1 leaves Montgomery form; reversing returns to big-endian
		// words.
		return reverse(montgomery(x, one, m, -inverse));
	}

	private static int[] reverse(int[] words) {
		int[] result = new int[words.length];
		for (int index = 0; index < words.length; ++index) {
			result[index] = words[words.length - 1 - index];
		}

		return result;
	}

	private static boolean lessThan(int[] a, int[] b) {
		// Little-endian words compared from the top; flipping the sign bit turns the signed
		// comparison into an unsigned one. Equal values give false.
		for (int index = a.length - 1; index >= 0; --index) {
			if (a[index] != b[index]) {
				return (a[index] ^ Integer.MIN_VALUE) < (b[index] ^ Integer.MIN_VALUE);
			}
		}

		return false;
	}

	private static void subtract(int[] a, int[] b) {
		// In-place little-endian a -= b; the arithmetic shift leaves a borrow of -1 or 0 for the
		// next word.
		long borrow = 0;
		for (int index = 0; index < a.length; ++index) {
			borrow = (a[index] & 4294967295L) - (b[index] & 4294967295L) + borrow;
			a[index] = (int) borrow;
			borrow >>= 32;
		}
	}

	/**
	 * Returns a * b * R^-1 mod m word by word; factor is -m^-1 mod 2^32. Inputs must be below m
	 * and as long as m.
	 */
	private static int[] montgomery(int[] a, int[] b, int[] m, int factor) {
		int count = m.length;
		int[] t = new int[count + 2];
		for (int i = 0; i < count; ++i) {
			long carry = 0;
			long ai = a[i] & 4294967295L;
			for (int j = 0; j < count; ++j) {
				carry += (t[j] & 4294967295L) + ai * (b[j] & 4294967295L);
				t[j] = (int) carry;
				carry >>>= 32;
			}

			carry += t[count] & 4294967295L;
			t[count] = (int) carry;
			t[count + 1] = (int) (carry >>> 32);
			// u makes t + u * m divisible by 2^32, so adding it and shifting down one word divides
			// by 2^32 exactly.
			long u = t[0] * factor & 4294967295L;
			carry = (t[0] & 4294967295L) + u * (m[0] & 4294967295L) >>> 32;
			for (int j = 1; j < count; ++j) {
				carry += (t[j] & 4294967295L) + u * (m[j] & 4294967295L);
				t[j - 1] = (int) carry;
				carry >>>= 32;
			}

			carry += t[count] & 4294967295L;
			t[count - 1] = (int) carry;
			t[count] = t[count + 1] + (int) (carry >>> 32);
		}

		int[] result = new int[count];
		System.arraycopy(t, 0, result, 0, count);
		// The sum can reach up to twice m, so one subtraction brings it below m.
		if (t[count] != 0 || !lessThan(result, m)) {
			subtract(result, m);
		}

		return result;
	}

	// ---- Keys and session ----

	public static boolean keysExpired() {
		return keyTimestamp < System.currentTimeMillis();
	}

	public static void addEntropy(int value) {
		// Mixes the value with the low 32 bits of the clock and the free memory, so repeated calls
		// with the same value still differ.
		entropyHash.pushInt(value);
		entropyHash.pushInt((int) System.currentTimeMillis());
		entropyHash.pushInt((int) Runtime.getRuntime().freeMemory());
	}

	public static String currentServerUrl() {
		// serverIndex is not checked here; loadSettings keeps a stored index even when the list is
		// shorter.
		return serverUrls[serverIndex];
	}

	public static void serverChanged() {
		saveSettings();
	}

	public static void refreshDeviceState(boolean unused) {
		deviceState = screenWidth + "x" + screenHeight;
	}

	// A page from the network, as it was loaded; the program's own pages are built again from the
	// lists as they are now.
	public static Page findCachedPage(Object[] request) {
		Page page;
		// request[8] is the page that getRequest stored. Only a fully loaded page (state 5) whose
		// address is not one of the program's command names is reused.
		if (request.length > 8 && (page = (Page) request[8]) != null && page.loadState == 5
						&& commandId(page.url) < 0) {
			return page;
		}

		return null;
	}

	public static void requestRepaint() {
		if (Messenger.canvas != null) {
			Messenger.canvas.repaint();
		}
	}

	public static void pageLoaded() {
		Messenger.canvas.relayout();
	}

	// ---- Settings and lists ----

	private static boolean[] getFlags() {
		// The order is the saved order and also the field names "0" to "12" of settings page 73;
		// setFlags must use the same positions.
		return new boolean[] { fullScreen, zoomedView, menuOnRight, backMode, autoRefresh, preferHttp, noTimeouts,
						noTransitions, noShadows, largeScrollThumb, softKeysOverlay, optionFlag, syncEnabled };
	}

	private static void setFlags(boolean[] flags) {
		fullScreen = flags[0];
		zoomedView = flags[1];
		menuOnRight = flags[2];
		backMode = flags[3];
		autoRefresh = flags[4];
		preferHttp = flags[5];
		noTimeouts = flags[6];
		noTransitions = flags[7];
		noShadows = flags[8];
		largeScrollThumb = flags[9];
		softKeysOverlay = flags[10];
		optionFlag = flags[11];
		syncEnabled = flags[12];
	}

	public static synchronized void saveSettings() {
		// Layout, read back in the same order by loadSettings: 13 flags, four ints, three strings,
		// two flags, server index, transport mode, then an optional key block. Any change must be
		// made on both sides.
		OutputBuffer buffer = new OutputBuffer();
		DataOutputStream out = new DataOutputStream(buffer);
		try {
			boolean[] flags = getFlags();
			for (int index = 0; index < flags.length; ++index) {
				out.writeBoolean(flags[index]);
			}

			out.writeInt(syncFlags);
			out.writeInt(syncVersion);
			out.writeInt(savedVersion);
			out.writeInt(loginVersion);
			out.writeUTF(syncUser);
			out.writeUTF(syncPassword);
			out.writeUTF(syncDevice);
			out.writeBoolean(accountSynced);
			out.writeBoolean(syncForced);
			out.writeInt(serverIndex);
			out.writeInt(transportMode);
			// The key state is saved whole or not at all.
			out.writeBoolean(sessionKey != null && !Messenger.probingServers);
			if (sessionKey != null && !Messenger.probingServers) {
				writeBytes(out, serverId);
				writeBytes(out, toBytes(sessionKey));
				writeBytes(out, keySignature == null ? new byte[0] : toBytes(keySignature));
				out.writeLong(keyTimestamp);
				out.write(sessionNonce);
			}
		} catch (IOException e) {
		}

		BrowserScreen.saveRecords("settings", buffer.toByteArray(), null);
	}

	public static void loadSettings() {
		// Fonts and shadow images are created once; the shadows are 4x4 images of all-transparent
		// pixels.
		if (font == null) {
			try {
				font = new BrowserScreen(false);
				smallFont = new BrowserScreen(true);
			} catch (IOException e) {
			}

			shadowTopRight = shadowRight = shadowCorner = shadowBottom = shadowBottomLeft = Image.createRGBImage(
							new int[16], 4, 4, true);
		}

		history = loadList("h1");
		visitedUrls = loadList("eurls");
		bookmarks = loadList("bm");
		searches = loadList("se");
		speedDials = loadList("sd");
		while (speedDials.size() < 9) {
			speedDials.addElement(newEntry("www.", "", 83));
		}

		Vector records = BrowserScreen.loadRecords("settings");
		// Without a saved key the program starts probing servers again; a partial read after an
		// IOException keeps whatever values were read before it.
		sessionKey = null;
		Messenger.probingServers = true;
		Messenger.probeIndex = -1;
		if (records.size() == 0) {
			return;
		}

		DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) records.elementAt(0)));
		try {
			boolean[] flags = getFlags();
			for (int index = 0; index < flags.length; ++index) {
				flags[index] = in.readBoolean();
			}

			setFlags(flags);
			syncFlags = in.readInt();
			syncVersion = in.readInt();
			savedVersion = in.readInt();
			loginVersion = in.readInt();
			syncUser = in.readUTF();
			syncPassword = in.readUTF();
			syncDevice = in.readUTF();
			accountSynced = in.readBoolean();
			syncForced = in.readBoolean();
			serverIndex = in.readInt();
			transportMode = in.readInt();
			if (in.readBoolean() && serverIndex < serverUrls.length) {
				serverId = readBytes(in);
				byte[] key = readBytes(in);
				sessionKey = toInts(key, 0, key.length);
				byte[] signature = readBytes(in);
				keySignature = signature.length == 0 ? null : toInts(signature, 0, signature.length);
				keyTimestamp = in.readLong();
				in.readFully(sessionNonce);
				Messenger.probingServers = false;
			}
		} catch (IOException e) {
		}
	}

	private static void writeBytes(DataOutputStream out, byte[] data) throws IOException {
		// A 16-bit length followed by the bytes; readBytes reads it back as unsigned, so lengths
		// up to 65535 round-trip.
		out.writeShort(data.length);
		out.write(data);
	}

	private static byte[] readBytes(DataInputStream in) throws IOException {
		byte[] data = new byte[in.readUnsignedShort()];
		in.readFully(data);
		return data;
	}

	public static Object[] newEntry(String url, String title, int status) {
		// Slots 2, 3, 4, 7 and 8 start empty; the status goes in slot 5 and the flags in slot 6
		// start at 0.
		Object[] entry = new Object[9];
		entry[0] = url;
		entry[1] = title;
		entry[5] = new Integer(status);
		entry[6] = new Integer(0);
		return entry;
	}

	private static String storeName(Vector list) {
		// Any list other than the four named ones is stored as "se".
		return list == history ? "h1" : list == visitedUrls ? "eurls" : list == bookmarks ? "bm"
						: list == speedDials ? "sd" : "se";
	}

	public static Object[] entryAt(Vector list, int index) {
		// Speed dials are addressed by slot 1 to 9, so slot 1 is element 0; other lists use plain
		// indexes.
		return (Object[]) list.elementAt(list == speedDials ? index - 1 : index);
	}

	public static int intAt(Object[] entry, int index) {
		return entry.length > index && entry[index] instanceof Integer ? ((Integer) entry[index]).intValue() : 0;
	}

	public static boolean isEmptyEntry(Object[] entry) {
		return entry[1] == null || "".equals(entry[1]) && ("".equals(entry[0]) || "www.".equals(entry[0]));
	}

	public static void moveEntry(Vector list, int from, int to) {
		// An index out of range leaves the list unchanged; only moving a bookmark counts as a
		// change for sync.
		if (from < 0 || to < 0 || from >= list.size() || to >= list.size()) {
			return;
		}

		Object entry = list.elementAt(from);
		list.removeElementAt(from);
		list.insertElementAt(entry, to);
		saveList(list, list == bookmarks);
	}

	// Gives each bookmark the ids that the sync record carries.
	public static void prepareList(Vector list) {
		for (int index = 0; index < list.size(); ++index) {
			Object[] entry = (Object[]) list.elementAt(index);
			// Only entries without ids get new ones; each id is the first 16 of 32 bytes filled by
			// BrowserScreen.create, matching the 16 bytes that loadList reads back.
			for (int id = 7; id < 9; ++id) {
				if (!(entry[id] instanceof byte[])) {
					byte[] seed = new byte[32];
					BrowserScreen.create(seed);
					entry[id] = new byte[16];
					System.arraycopy(seed, 0, entry[id], 0, 16);
				}
			}
		}
	}

	public static synchronized void saveList(Vector list, boolean changed) {
		// A user change raises syncVersion and stores it at once, so the count survives a restart.
		if (changed) {
			++syncVersion;
			saveSettings();
		}

		Vector records = new Vector();
		// One record per entry, in loadList's order: address, title, extra bytes, status, flags,
		// and a flag saying whether both 16-byte ids follow.
		for (int index = 0; index < list.size(); ++index) {
			Object[] entry = (Object[]) list.elementAt(index);
			OutputBuffer buffer = new OutputBuffer();
			DataOutputStream out = new DataOutputStream(buffer);
			try {
				out.writeUTF(String.valueOf(entry[0]));
				out.writeUTF(entry[1] == null ? "" : (String) entry[1]);
				writeBytes(out, entry[2] instanceof byte[] ? (byte[]) entry[2] : new byte[0]);
				out.writeInt(intAt(entry, 5));
				out.writeInt(intAt(entry, 6));
				out.writeBoolean(entry.length > 8 && entry[7] instanceof byte[] && entry[8] instanceof byte[]);
				if (entry.length > 8 && entry[7] instanceof byte[] && entry[8] instanceof byte[]) {
					out.write((byte[]) entry[7]);
					out.write((byte[]) entry[8]);
				}
			} catch (IOException e) {
			}

			records.addElement(buffer.toByteArray());
		}

		BrowserScreen.saveRecords(storeName(list), null, records);
	}

	private static Vector loadList(String name) {
		// A record that fails to parse is skipped; empty extra bytes come back as null.
		Vector records = BrowserScreen.loadRecords(name);
		Vector list = new Vector();
		for (int index = 0; index < records.size(); ++index) {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) records.elementAt(index)));
			try {
				Object[] entry = newEntry(in.readUTF(), in.readUTF(), 0);
				byte[] extra = readBytes(in);
				entry[2] = extra.length == 0 ? null : extra;
				entry[5] = new Integer(in.readInt());
				entry[6] = new Integer(in.readInt());
				if (in.readBoolean()) {
					in.readFully((byte[]) (entry[7] = new byte[16]));
					in.readFully((byte[]) (entry[8] = new byte[16]));
				}

				list.addElement(entry);
			} catch (IOException e) {
			}
		}

		return list;
	}

	// Sends the sync record in the background (Task 31); the answer's page is read and dropped.
	// It waits (ten seconds at most) for the requests under way and for a page in the main window
	// that is about to send one: a socket connection takes its requests one after another.
	public static void synchronise() {
		Object[] values = new Object[60];
		// Slot 53 carries the address, as in run().
		values[53] = "myopera:async";
		try {
			for (int wait = 0; wait < 100
							&& (pendingRequests > 0 || Messenger.canvas.mainWindow().pendingPage != null); ++wait) {
				Thread.sleep(100);
			}

			ConnectionInputStream in = BrowserScreen.request(values, new int[60]);
			for (byte[] rest = new byte[256]; in != null;) {
				in.read(rest);
			}
		} catch (Exception e) {
		}
	}

	// Reads the account's lists that the server sent after a sync (Task 30): they replace the
	// local bookmarks and speed dials, and their version becomes the one in step with the server.
	// Home or the bookmarks on show are built again, unless a page is on its way to replace them.
	public static void readSyncRecord(DataInputStream in) throws IOException {
		// Fields other than the version are read and dropped. The header order is a byte, a
		// string, the version int, a byte and two strings, then a 16-bit entry count.
		in.readByte();
		in.readUTF();
		int version = in.readInt();
		in.readByte();
		in.readUTF();
		in.readUTF();
		Vector marks = new Vector();
		Vector dials = new Vector();
		for (int slot = 0; slot < 9; ++slot) {
			dials.addElement(newEntry("www.", "", 83));
		}

		for (int count = in.readUnsignedShort(); count > 0; --count) {
			// Each entry has a slot byte (0 for a bookmark, 1 to 9 for that speed dial), a dropped
			// byte and a flags byte. A bookmark then carries a 16-byte id, flag bit 2 adds a
			// second id, and the address, title and length-prefixed extra bytes follow.
			int slot = in.readUnsignedByte();
			in.readByte();
			int flags = in.readUnsignedByte();
			Object[] entry = newEntry(null, null, 83);
			if (slot == 0) {
				in.readFully((byte[]) (entry[7] = new byte[16]));
			}

			if ((flags & 2) != 0) {
				in.readFully((byte[]) (entry[8] = new byte[16]));
			}

			entry[0] = in.readUTF();
			entry[1] = in.readUTF();
			byte[] extra = new byte[in.readUnsignedShort()];
			in.readFully(extra);
			entry[2] = extra.length == 0 ? null : extra;
			if (slot == 0) {
				marks.addElement(entry);
			} else {
				dials.setElementAt(entry, slot - 1);
			}
		}

		bookmarks = marks;
		speedDials = dials;
		syncVersion = savedVersion = version;
		syncEnabled = true;
		// Saved with changed false so that syncVersion is not raised past the server's version;
		// saveSettings then stores that version.
		saveList(bookmarks, false);
		saveList(speedDials, false);
		saveSettings();
		BrowserScreen main = Messenger.canvas.mainWindow();
		if (main.pendingPage == null && main.currentPage != null
						&& (main.currentPage.url.equals(text(2)) || main.currentPage.isHome())) {
			main.reload();
		}
	}

	// ---- Drawing ----

	public static void pushClip(Graphics graphics, int x, int y, int width, int height) {
		clipStack[clipDepth++] = graphics.getClipX();
		clipStack[clipDepth++] = graphics.getClipY();
		clipStack[clipDepth++] = graphics.getClipWidth();
		clipStack[clipDepth++] = graphics.getClipHeight();
		graphics.clipRect(x, y, width, height);
	}

	/**
	 * Must pair with the latest pushClip: it restores the clip saved there, dropping any clipping
	 * done since.
	 */
	public static void popClip(Graphics graphics) {
		clipDepth -= 4;
		graphics.setClip(clipStack[clipDepth], clipStack[clipDepth + 1], clipStack[clipDepth + 2],
						clipStack[clipDepth + 3]);
	}

	public static void fillRect(Graphics graphics, int x, int y, int width, int height, int color) {
		graphics.setColor(color);
		graphics.fillRect(x, y, width, height);
	}

	public static void fillGradient(Graphics graphics, int x, int y, int width, int height, int top, int bottom) {
		// Each channel is blended on its own from top at row 0 to bottom at the last row; with
		// height 3 and a channel going from 0 to 255, row 1 gets 127. Math.max avoids dividing by
		// zero when the height is 1.
		for (int row = 0; row < height; ++row) {
			int color = 0;
			for (int shift = 0; shift < 24; shift += 8) {
				int from = top >> shift & 255;
				color |= from + ((bottom >> shift & 255) - from) * row / Math.max(height - 1, 1) << shift;
			}

			graphics.setColor(color);
			graphics.drawLine(x, y + row, x + width - 1, y + row);
		}
	}

	public static void fillAlpha(Graphics graphics, int x, int y, int width, int height, int color, boolean rounded) {
		int[] row = new int[Math.max(width, 1)];
		for (int line = 0; line < height; ++line) {
			// Rounded corners trim 2 pixels on the first and last rows and 1 on the second and
			// second-last; with height 10, rows 0 and 9 lose 2 at each end and rows 1 and 8 lose
			// 1.
			int inset = rounded ? Math.max(2 - Math.min(line, height - 1 - line), 0) : 0;
			for (int index = 0; index < width; ++index) {
				row[index] = index < inset || index >= width - inset ? 0 : color;
			}

			graphics.drawRGB(row, 0, width, x, y + line, width, 1, true);
		}
	}

	public static void drawScrollThumb(Graphics graphics, int x, int y, int width, int height) {
		fillRect(graphics, x + 1, y + 1, width - 2, height - 2, themeColors[6]);
		graphics.setColor(themeColors[4]);
		graphics.drawRect(x, y, width - 1, height - 1);
	}

	public static void drawText(Graphics graphics, BrowserScreen font, String text, int x, int y, int color) {
		// The font is set to the colour once, then each glyph advances x by the width that
		// drawGlyph returns.
		font.selectImage(color);
		for (int index = 0; index < text.length(); ++index) {
			x += font.drawGlyph(graphics, text.charAt(index), x, y);
		}
	}

	// ---- One page: loading ----

	public void setRequest(Object[] request) {
		this.request = request;
		// The address is taken only before the page starts, so a final address set by read() is
		// not overwritten later.
		if (this.loadState == 0) {
			this.url = (String) request[0];
		}

		if (request.length > 8 && request[7] instanceof int[]) {
			int[] view = (int[]) request[7];
			// Slots 2, 3 and 4 of the saved view are scroll x, scroll y and focus, as getRequest
			// writes them; a page already laid out clamps them and redraws at once.
			this.scrollX = view[2];
			this.scrollY = view[3];
			this.focus = view[4];
			if (this.loadState >= 4) {
				this.scrollBy(0, 0, false, true);
				this.owner.needsRedraw = true;
			}
		}
	}

	public Object[] getRequest() {
		// Nine slots, matching findCachedPage's length check; slot 7 saves the view for setRequest
		// and slot 8 the page itself.
		Object[] copy = new Object[9];
		copy[0] = this.request[0];
		copy[1] = this.title;
		copy[3] = this.request.length > 3 ? this.request[3] : null;
		copy[7] = new int[] { this.scrollX, this.scrollY, this.scrollX, this.scrollY, this.focus, 0 };
		copy[8] = this;
		return copy;
	}

	private void setState(int state) {
		this.loadState = state;
		this.owner.onLoadState(this);
	}

	public void start(String referrer, boolean startFlag) {
		this.referrer = referrer;
		this.setState(1);
		// A command name builds its page locally and synchronously; any other address is fetched
		// on a new thread by run().
		int id = commandId(this.url);
		if (id == 10 || id == 11 || id == 13) {
			// Log in, sign up or log out: the account page's user and password go with the request.
			Page account = this.owner.currentPage;
			if (id != 13 && account != null && account.formValues.get("user") != null) {
				syncUser = (String) account.formValues.get("user");
				syncPassword = (String) account.formValues.get("password");
				syncDevice = getClientString(1);
			}

			// Logging out turns sync off, while logging in or signing up leaves it as it was. The
			// command is then replaced by the account address in both url and request[0], and id
			// -1 sends it to the network.
			syncEnabled = syncEnabled && id != 13;
			saveSettings();
			this.url = id == 10 ? "myopera:login" : id == 11 ? "myopera:signup" : "myopera:logout";
			this.request[0] = this.url;
			id = -1;
		}

		if (id < 0) {
			Messenger.startThread(this);
			return;
		}

		try {
			// buildLocal writes the same format that read() parses; an IOException still leaves
			// the page to be finished as loaded.
			this.read(new DataInputStream(new ByteArrayInputStream(this.buildLocal(id))));
		} catch (IOException e) {
		}

		this.finish(5);
	}

	public void run() {
		Object[] values = new Object[60];
		int[] ints = new int[60];
		values[53] = this.request[0];
		values[38] = this.request.length > 3 ? this.request[3] : null;
		// Bit 0 asks for images and bit 1 for the alternative rendering.
		ints[33] = (this.showImages ? 1 : 0) | (altRendering ? 2 : 0);
		String error = "";
		this.setState(2);
		// Up to eight attempts. A cancel stops them between attempts, and a cancelled page shows
		// no error page.
		for (int attempt = 0; attempt < 8 && !this.cancelled; ++attempt) {
			ConnectionInputStream in;
			try {
				in = BrowserScreen.request(values, ints);
			} catch (IOException e) {
				error = e.toString();
				break;
			}

			if (in == null) {
				break;
			}

			this.stream = in;
			try {
				this.read(new DataInputStream(in));
				in.pump();
				this.finish(5);
				return;
			} catch (IOException e) {
				if (in.getError() != null) {
					error = in.getError();
				}

				// Only the status bits in mask 30 allow another attempt: flag 16, set while
				// servers are probed, retries, but 32 alone, as abort sets it, gives up.
				if ((in.getStatusFlags() & 30) == 0) {
					break;
				}
			}
		}

		if (this.cancelled) {
			return;
		}

		this.items.removeAllElements();
		// The error page is one black text item holding the error message, kept out of history.
		this.items.addElement(new Object[] { new Integer(1), new Integer(0), error });
		this.title = text(144);
		this.noHistory = true;
		this.finish(6);
	}

	private void finish(int state) {
		// A cancelled page changes nothing. Otherwise the page is laid out afresh and the owner
		// sees state 4 before the final 5 or 6.
		if (this.cancelled) {
			return;
		}

		this.laidOutWidth = -1;
		this.prepare();
		this.setState(4);
		this.setState(state);
		// A page wider than the flag-1 window that does not fit itself opens a dialog, message
		// 126.
		if (this.owner.hasFlag(1) && !this.autoFit && this.contentWidth > this.viewWidth()) {
			Messenger.canvas.open("dialog:" + text(126));
		}
	}

	// Reads a page: header, then items up to the end tag, then the rest of the stream.
	private void read(DataInputStream in) throws IOException {
		// Header: final address (empty keeps the current one), title, flags byte and two signed
		// soft-key ids. Items follow: tag 1 has an int colour and text, tag 2 a target and label,
		// tag 3 nothing, tag 4 a string and int-length bytes, tag 5 a name and default, and tag 6
		// and others a single string, until tag 0.
		String finalUrl = in.readUTF();
		String pageTitle = in.readUTF();
		int flags = in.readByte();
		int left = in.readByte();
		int right = in.readByte();
		Vector read = new Vector();
		for (int tag; (tag = in.readByte()) != 0;) {
			Object[] item = new Object[3];
			item[0] = new Integer(tag);
			if (tag == 1) {
				item[1] = new Integer(in.readInt());
			} else if (tag != 3) {
				item[1] = in.readUTF();
			}

			if (tag == 1 || tag == 2 || tag == 5) {
				item[2] = in.readUTF();
			} else if (tag == 4) {
				in.readFully((byte[]) (item[2] = new byte[in.readInt()]));
			}

			read.addElement(item);
		}

		try {
			// The rest of the stream is drained, and its errors ignored, so the connection is read
			// to its end.
			for (byte[] rest = new byte[64]; in.read(rest) >= 0;) {
			}
		} catch (IOException e) {
		}

		// The fields change under the page lock that layout and rendering hold, so they are never
		// seen half replaced.
		synchronized (this) {
			this.url = finalUrl.length() > 0 ? finalUrl : this.url;
			this.title = pageTitle;
			this.isDialog = (flags & 1) != 0;
			this.temporary = (flags & 2) != 0;
			this.noHistory = (flags & 4) != 0;
			this.autoFit = (flags & 8) != 0;
			this.leftSoftKey = left;
			// In a dialog or overlay, Cancel closes the window unless the page names another key.
			this.rightSoftKey = right < 0 && this.owner.hasFlag(12) ? 114 : right;
			this.items = read;
		}

		if (!this.noHistory && commandId(this.url) < 0 && !isVisited(this.url)) {
			// The visited list keeps the newest 100 addresses by dropping the oldest.
			if (visitedUrls.size() >= 100) {
				visitedUrls.removeElementAt(0);
			}

			visitedUrls.addElement(newEntry(this.url, pageTitle, 0));
		}
	}

	public void cancel() {
		this.cancelled = true;
		if (this.stream != null) {
			try {
				// Cancelling the stream makes a read that is still waiting throw, which ends run()
				// early.
				this.stream.cancel(false);
			} catch (IOException e) {
			}
		}

		this.setState(7);
	}

	public boolean isCancelled() {
		return this.cancelled;
	}

	// ---- Local pages, built in the page format ----

	private static void writeHeader(DataOutputStream out, String title, int flags, int left, int right)
					throws IOException {
		// An empty final address makes read() keep this.url. write() keeps the low byte, so -1
		// goes out as 255 and readByte returns -1 again.
		out.writeUTF("");
		out.writeUTF(title);
		out.write(flags);
		out.write(left);
		out.write(right);
	}

	private static void writeItem(DataOutputStream out, int tag, String first, String second) throws IOException {
		// Every link is followed by a line break (tag 3), so each link sits on its own line; field
		// callers write their own break.
		out.write(tag);
		out.writeUTF(first);
		out.writeUTF(second);
		if (tag == 2) {
			out.write(3);
		}
	}

	private static void writeText(DataOutputStream out, String text) throws IOException {
		// Colour 0 with a line break after the text.
		out.write(1);
		out.writeInt(0);
		out.writeUTF(text);
		out.write(3);
	}

	private static void writeLinks(DataOutputStream out, int[] ids) throws IOException {
		writeDialogLinks(out, "", ids);
	}

	private static String label(Object[] entry) {
		return entry[1] == null || "".equals(entry[1]) ? (String) entry[0] : (String) entry[1];
	}

	private static void writeDialogLinks(DataOutputStream out, String prefix, int[] ids) throws IOException {
		// Each target is the prefix plus the command name, with the name as label: prefix
		// "dialog:" with id 53 gives target "dialog:" + text(53).
		for (int index = 0; index < ids.length; ++index) {
			writeItem(out, 2, prefix + text(ids[index]), text(ids[index]));
		}
	}

	private static void writeFields(DataOutputStream out, Object title, Object address) throws IOException {
		// Fields "t" and "u", each with its label on the line above; setList reads them back by
		// these names.
		writeText(out, text(6));
		writeItem(out, 5, "t", title == null ? "" : (String) title);
		out.write(3);
		writeText(out, text(5));
		writeItem(out, 5, "u", address == null ? "" : (String) address);
		out.write(3);
	}

	private byte[] buildLocal(int id) throws IOException {
		OutputBuffer buffer = new OutputBuffer();
		DataOutputStream out = new DataOutputStream(buffer);
		// The menu window's owner chain is climbed past other menus (flag 2) to reach the window
		// the menu was opened over.
		BrowserScreen opener = this.owner.owner;
		while (opener != null && opener.hasFlag(2)) {
			opener = opener.owner;
		}

		Page openerPage = opener == null ? null : opener.currentPage;
		// getBookmarkIndex is -1 when no list entry is focused; the list pages and dialogs below
		// use it to pick the entry.
		int index = openerPage == null ? -1 : opener.getBookmarkIndex();
		switch (id) {
			case 0: {
				// The main menu: the page's own commands, then those of the program.
				writeHeader(out, text(0), 4, -1, 115);
				int pageId = commandId(openerPage.url);
				selectedLink[0] = openerPage.url;
				selectedLink[1] = openerPage.title;
				if (openerPage.focus >= 0) {
					writeDialogLinks(out, "menu:", new int[] { 123 });
				}

				if (pageId == 2 || pageId == 109) {
					writeDialogLinks(out, "dialog:", new int[] { pageId == 2 ? 101 : 45 });
				}

				writeLinks(out, new int[] { 80, 81, 82, 83, 110 });
				writeDialogLinks(out, "dialog:", new int[] { 53 });
				writeDialogLinks(out, "menu:", new int[] { 2 });
				writeLinks(out, new int[] { 65, 109 });
				writeDialogLinks(out, "menu:", new int[] { 8 });
				writeLinks(out, new int[] { 79 });
				break;
			}
			case 8:
				// The tools submenu: settings page 73 is among its links, along with an overlay
				// and a confirmation dialog.
				writeHeader(out, text(8), 4, -1, 115);
				writeLinks(out, new int[] { 39, 73, 49 });
				writeDialogLinks(out, "overlay:", new int[] { 76 });
				writeDialogLinks(out, "dialog:", new int[] { 33 });
				break;
			case 123: {
				// The focused link's menu: the commands of a list entry, or those of a link.
				writeHeader(out, text(123), 4, -1, 115);
				int pageId = commandId(openerPage.url);
				selectedLink[0] = openerPage.getCommandUrl();
				selectedLink[1] = openerPage.focusLabel();
				writeLinks(out, new int[] { 119 });
				if (index < 0) {
					writeDialogLinks(out, "dialog:", new int[] { 53, 89 });
				} else if (pageId == 1) {
					writeDialogLinks(out, "dialog:", new int[] { 52, 50 });
				} else {
					writeDialogLinks(out, "dialog:", pageId == 2 ? new int[] { 100, 99 } : new int[] { 44, 43 });
					writeLinks(out, pageId == 2 ? new int[] { 97, 98 } : new int[] { 41, 42 });
				}
				break;
			}
			case 73: {
				writeHeader(out, text(73), 4, -1, -1);
				// One checkbox-like field per flag, named by its index and valued "1" or "0";
				// apply() reads them back by the same names.
				boolean[] flags = getFlags();
				for (int flag = 0; flag < flags.length; ++flag) {
					writeText(out, text(130 + flag));
					writeItem(out, 5, String.valueOf(flag), flags[flag] ? "1" : "0");
					out.write(3);
				}

				writeLinks(out, new int[] { 116, 114, 9 });
				break;
			}
			case 9:
				// The account page: fields "user" and "password" that start() sends with login,
				// sign-up and logout (10, 11, 13).
				writeHeader(out, text(9), 4, -1, -1);
				writeText(out, text(14));
				writeItem(out, 5, "user", syncUser);
				out.write(3);
				writeText(out, text(15));
				writeItem(out, 5, "password", syncPassword);
				out.write(3);
				writeLinks(out, new int[] { 10, 11, 13 });
				break;
			case 76:
				// Page info for the opener's page, with the byte counters and one confirming link.
				writeHeader(out, text(76), 4, 113, -1);
				writeText(out, openerPage.title);
				writeText(out, openerPage.url);
				writeText(out, sessionBytes + " / " + totalBytes);
				writeLinks(out, new int[] { 113 });
				break;
			case 1:
				writeHeader(out, text(1), 4, -1, -1);
				// Home: nine speed-dial links "speeddial:1" to "speeddial:9", with empty slots
				// labelled by string 3.
				for (int slot = 1; slot <= 9; ++slot) {
					Object[] entry = entryAt(speedDials, slot);
					writeItem(out, 2, "speeddial:" + slot, slot + ". " + (isEmptyEntry(entry) ? text(3) : label(entry)));
				}

				writeLinks(out, new int[] { 80, 2, 65, 109 });
				break;
			case 2:
			case 54:
				// The bookmarks, or the list to choose from: bookmarks, or where to save a link.
				writeHeader(out, text(id), id == 2 ? 4 : 5, -1, id != 2 ? 114 : this.owner.hasFlag(2) ? 115 : -1);
				// Saving a link as a speed dial: "0" chooses the bookmarks, and slots 1 to 9 are
				// offered as "2" to "10".
				if (id == 54 && currentList == speedDials) {
					writeItem(out, 2, "0", text(2));
					for (int slot = 1; slot <= 9; ++slot) {
						writeItem(out, 2, String.valueOf(slot + 1), text(7) + " " + slot);
					}
					break;
				}

				for (int entry = 0; entry < bookmarks.size(); ++entry) {
					// Entries with status 82 are skipped, but every link keeps the entry's index
					// in the whole list, so indexes may have gaps.
					if (intAt((Object[]) bookmarks.elementAt(entry), 5) != 82) {
						writeItem(out, 2, id == 2 ? "bookmark:" + entry : String.valueOf(entry),
										label((Object[]) bookmarks.elementAt(entry)));
					}
				}

				if (this.owner.hasFlag(2)) {
					writeLinks(out, new int[] { 2 });
				}
				break;
			case 65:
				writeHeader(out, text(65), 4, -1, -1);
				// History is shown newest first, while each link keeps its index in the list.
				for (int entry = history.size() - 1; entry >= 0; --entry) {
					writeItem(out, 2, "history:" + entry, label((Object[]) history.elementAt(entry)));
				}

				writeDialogLinks(out, "dialog:", new int[] { 32 });
				break;
			case 109:
				writeHeader(out, text(109), 4, -1, -1);
				for (int entry = 0; entry < searches.size(); ++entry) {
					Object[] search = (Object[]) searches.elementAt(entry);
					if (intAt(search, 5) != 82) {
						writeItem(out, 2, "search:" + entry, (String) search[0]);
					}
				}

				writeLinks(out, new int[] { 47 });
				break;
			case 44:
			case 45:
			case 47: {
				// A search engine: its name, and its address with %s where the query goes.
				writeHeader(out, text(id), 4, -1, -1);
				Object[] search = id == 44 ? entryAt(searches, index) : new Object[2];
				writeFields(out, search[0], search[1] == null ? "http://" : search[1]);
				writeLinks(out, new int[] { 116, 114 });
				break;
			}
			case 52:
			case 89:
			case 100:
			case 101: {
				// A bookmark or speed dial to edit, a new bookmark, or the link to save.
				writeHeader(out, text(id), 4, -1, -1);
				Object[] entry = id == 52 ? entryAt(speedDials, index) : id == 100 ? entryAt(bookmarks, index)
								: new Object[2];
				// Dialog 89, or any dialog opened with referrer "keep", shows the address and
				// title that the menu stored in selectedLink.
				if (id == 89 || "keep".equals(this.referrer)) {
					entry = selectedLink;
				}

				if (id == 100 || id == 89) {
					speedDialSlot = 0;
				}

				writeFields(out, entry[1], id == 101 ? "http://" : entry[0]);
				// These dialogs offer chooser 54, which shows bookmarks for 52 and speed-dial
				// slots for 89.
				if (id == 52 || id == 89) {
					currentList = id == 52 ? bookmarks : speedDials;
					writeDialogLinks(out, "dialog:", new int[] { 54 });
				}

				writeLinks(out, new int[] { 116, 114 });
				break;
			}
			case 32:
			case 33:
			case 43:
			case 50:
			case 99:
			case 126:
				// Confirmation pages: the question mark is appended to the command name, with
				// links 121 and 122 to answer.
				writeHeader(out, text(id), 4, -1, -1);
				writeText(out, text(id) + "?");
				writeLinks(out, new int[] { 121, 122 });
				break;
			default:
				writeHeader(out, text(id), 4, -1, -1);
				break;
		}

		// The 0 tag ends the items that read() collects.
		out.write(0);
		return buffer.toByteArray();
	}

	// ---- Layout ----

	private int viewWidth() {
		// Menus (flag 2) are 16 pixels narrower than the screen. Flag-8 windows take nine tenths
		// less the scrollbar, so 240 gives 216 - 7 = 209. Other windows use the owner's state,
		// which scrollBy and pageWidth also treat as the visible width.
		if (this.owner.hasFlag(2)) {
			return screenWidth - 16;
		}

		return this.owner.hasFlag(8) ? screenWidth * 9 / 10 - scrollbarSize : this.owner.state;
	}

	public synchronized void prepare() {
		// Layout runs again only when the width changes, or after laidOutWidth is reset to -1.
		int width = this.layoutWidth > 0 && !this.zoomed ? this.layoutWidth : this.viewWidth();
		if (width != this.laidOutWidth) {
			this.layout(width);
		}

		// Outside the flag-1 window the first link gets focus, so a menu opens with an item
		// selected.
		if (this.focus < 0 && !this.owner.hasFlag(1) && this.links.size() > 0) {
			this.focus = 0;
		}

		// A zero scroll clamps the position to the new content size; focus is refreshed except
		// where hasFlag(6) holds.
		this.scrollBy(0, 0, false, !this.owner.hasFlag(6));
	}

	private int cursorX;
	private int cursorY;
	private int lineHeight;
	private int wrapWidth;

	private void layout(int width) {
		this.boxes = new Vector();
		this.links = new Vector();
		this.anchors = new Hashtable();
		// A 2-pixel margin on each side: text starts at x 2 and wraps before width - 2.
		this.wrapWidth = width - 2;
		this.cursorX = 2;
		this.cursorY = 2;
		this.lineHeight = 13;
		this.contentWidth = 0;
		for (int index = 0; index < this.items.size(); ++index) {
			Object[] item = (Object[]) this.items.elementAt(index);
			switch (((Integer) item[0]).intValue()) {
				// Menus and overlays are dark: their text and links are white.
				case 1:
					this.addText((String) item[2], this.owner.hasFlag(10) ? 16777215 : ((Integer) item[1]).intValue(),
									-1);
					break;
				case 2: {
					// Visited links get their own colour; the range records the link's first box
					// now and its last box once the label is placed.
					boolean visited = isVisited(item[1]);
					int[] range = new int[] { this.boxes.size(), 0 };
					this.links.addElement(new Object[] { item[1], range, null });
					this.addText((String) item[2], this.owner.hasFlag(10) ? 16777215 : visited ? 8388736 : 204,
									this.links.size() - 1);
					range[1] = this.boxes.size() - 1;
					break;
				}
				case 3:
					this.newLine();
					break;
				case 4:
					this.addImage((byte[]) item[2]);
					break;
				case 5: {
					// A field's default is used only when no value is stored yet, so values typed
					// earlier survive later layouts.
					if (this.formValues.get(item[1]) == null) {
						this.formValues.put(item[1], item[2]);
					}

					String value = (String) this.formValues.get(item[1]);
					this.links.addElement(new Object[] { "", new int[] { this.boxes.size(), this.boxes.size() }, item[1] });
					this.addBox(value, Math.max(font.measure(value) + 6, 40), 14, 0, this.links.size() - 1);
					break;
				}
				case 6:
					// An anchor keeps the y of the line it sits on, and activate() scrolls to it
					// through loadAnchor.
					this.anchors.put(item[1], new int[] { 0, this.cursorY });
					break;
				default:
					break;
			}
		}

		// Closing the last line makes contentHeight include its height.
		this.newLine();
		this.contentHeight = this.cursorY;
		this.contentWidth += 2;
		this.preferredWidth = this.contentWidth;
		this.preferredHeight = this.contentHeight;
		this.laidOutWidth = width;
		// A focus index past the new link count is dropped.
		if (this.focus >= this.links.size()) {
			this.focus = -1;
		}
	}

	// An image that came with the page, scaled down by halves until it fits when the page is zoomed;
	// a placeholder that reloads the page with its images when it came without; a corrupt one stays
	// a placeholder.
	private void addImage(byte[] data) {
		if (data.length == 0) {
			// An image sent without data is a 20x20 link that reloads the page through "timg:".
			this.links.addElement(new Object[] { "timg:" + this.url, new int[] { this.boxes.size(), this.boxes.size() },
							null });
			this.addBox(null, 20, 20, 0, this.links.size() - 1);
			return;
		}

		Image image = null;
		try {
			// The first call, with its last argument true, only measures; the high 16 bits of its
			// result are the width.
			int size = new JpegDecoder().decode(data, 0, data.length, 0, true);
			int shift = 0;
			// Scaling halves the width at most three times, to one eighth: with wrapWidth 238,
			// width 600 fails the 236 limit, 300 fails, and 150 fits, so shift is 2.
			while (this.zoomed && (size >>> 16 >> shift) > this.wrapWidth - 2 && shift < 3) {
				++shift;
			}

			JpegDecoder decoder = new JpegDecoder();
			// Only a decode that returns 0 and reaches state 6 yields an image; anything else
			// stays a placeholder box.
			if (decoder.decode(data, 0, data.length, shift, false) == 0 && decoder.state == 6) {
				image = Image.createRGBImage(decoder.outputPixels, decoder.scaledWidth, decoder.scaledHeight, false);
			}
		} catch (IllegalArgumentException e) {
		}

		if (image == null) {
			this.addBox(null, 20, 20, 0, -1);
		} else {
			this.addBox(image, image.getWidth(), image.getHeight(), 0, -1);
		}
	}

	private static boolean isVisited(Object url) {
		// Linear search of up to 100 addresses, called once for each link at layout.
		for (int entry = 0; entry < visitedUrls.size(); ++entry) {
			if (url.equals(((Object[]) visitedUrls.elementAt(entry))[0])) {
				return true;
			}
		}

		return false;
	}

	private void newLine() {
		// Adds the height of the line just closed; a line is at least 13 pixels high.
		this.cursorX = 2;
		this.cursorY += this.lineHeight;
		this.lineHeight = 13;
	}

	private void addBox(Object content, int width, int height, int color, int link) {
		// Wraps unless the cursor is at the line start, so a box wider than the line stands alone
		// instead of wrapping forever.
		if (this.cursorX + width > this.wrapWidth && this.cursorX > 2) {
			this.newLine();
		}

		this.boxes.addElement(new Object[] { content, new int[] { this.cursorX, this.cursorY, width, height, color, link } });
		this.cursorX += width;
		// Two pixels of leading: a text box of height 11 gives a 13-pixel line, and a 20-pixel
		// image a 22-pixel line.
		this.lineHeight = Math.max(this.lineHeight, height + 2);
		this.contentWidth = Math.max(this.contentWidth, this.cursorX);
	}

	private void addText(String text, int color, int link) {
		// Each '\n' closes the line, and the text after it is laid out on the next line.
		int newline = text.indexOf('\n');
		if (newline >= 0) {
			this.addText(text.substring(0, newline), color, link);
			this.newLine();
			this.addText(text.substring(newline + 1), color, link);
			return;
		}

		for (int start = 0; start < text.length();) {
			// Words keep their trailing space, so widths include it and joined runs keep the
			// spacing.
			int end = text.indexOf(' ', start) + 1;
			end = end <= 0 ? text.length() : end;
			String word = text.substring(start, end);
			if (this.cursorX + font.measure(word) > this.wrapWidth && this.cursorX > 2) {
				this.newLine();
			}

			// A word longer than the line is cut into the longest pieces that fit, each at least
			// one character, each on its own line.
			while (this.cursorX + font.measure(word) > this.wrapWidth && word.length() > 1) {
				int count = word.length() - 1;
				while (count > 1 && this.cursorX + font.measure(word.substring(0, count)) > this.wrapWidth) {
					--count;
				}

				this.addRun(word.substring(0, count), color, link);
				this.newLine();
				word = word.substring(count);
			}

			this.addRun(word, color, link);
			start = end;
		}
	}

	private void addRun(String word, int color, int link) {
		// Extends the previous text box when it is on the same line, ends exactly at the cursor
		// and has the same colour and link, so a link of several words usually becomes one box.
		int width = font.measure(word);
		Object[] last = this.boxes.size() > 0 ? (Object[]) this.boxes.lastElement() : null;
		int[] geometry;
		if (last != null && last[0] instanceof String && (geometry = (int[]) last[1])[1] == this.cursorY
						&& geometry[0] + geometry[2] == this.cursorX && geometry[4] == color && geometry[5] == link) {
			last[0] = (String) last[0] + word;
			geometry[2] += width;
			this.cursorX += width;
			this.contentWidth = Math.max(this.contentWidth, this.cursorX);
			return;
		}

		this.addBox(word, width, 11, color, link);
	}

	// ---- Drawing ----

	private boolean isField(int link) {
		return link >= 0 && ((Object[]) this.links.elementAt(link))[2] != null;
	}

	public synchronized void render(Graphics graphics, int x, int y) {
		// Clip limits are moved into page coordinates, so boxes wholly above or below the clip are
		// skipped.
		int clipTop = graphics.getClipY() - y;
		int clipBottom = clipTop + graphics.getClipHeight();
		for (int index = 0; index < this.boxes.size(); ++index) {
			Object[] box = (Object[]) this.boxes.elementAt(index);
			int[] geometry = (int[]) box[1];
			if (geometry[1] + geometry[3] < clipTop || geometry[1] > clipBottom) {
				continue;
			}

			int left = x + geometry[0];
			int top = y + geometry[1];
			if (box[0] instanceof Image) {
				graphics.drawImage((Image) box[0], left, top, Graphics.TOP | Graphics.LEFT);
			} else if (box[0] == null || this.isField(geometry[5])) {
				graphics.setColor(8421504);
				graphics.drawRect(left, top, geometry[2] - 1, geometry[3] - 1);
				if (box[0] != null) {
					drawText(graphics, font, (String) box[0], left + 3, top + 2, 0);
				}
			} else {
				drawText(graphics, font, (String) box[0], left, top, geometry[4]);
				if (geometry[5] >= 0) {
					graphics.setColor(geometry[4]);
					// Link text is underlined at y + 11, the bottom of a text box.
					graphics.drawLine(left, top + 11, left + geometry[2] - 1, top + 11);
				}
			}
		}
	}

	public synchronized void renderFocus(Graphics graphics, int x, int y) {
		// Draws a frame one pixel outside each box of the focused link, white in flag-10 windows.
		if (this.focus < 0) {
			return;
		}

		int[] range = (int[]) ((Object[]) this.links.elementAt(this.focus))[1];
		graphics.setColor(this.owner.hasFlag(10) ? 16777215 : themeColors[4]);
		for (int index = range[0]; index <= range[1]; ++index) {
			int[] geometry = (int[]) ((Object[]) this.boxes.elementAt(index))[1];
			graphics.drawRect(x + geometry[0] - 1, y + geometry[1] - 1, geometry[2] + 1, geometry[3] + 1);
		}
	}

	// Shows the address of the focused link at the bottom of the window.
	public void paintOverlay(Graphics graphics, int x, int y) {
		String target = this.getCommandUrl();
		// No address strip without a focused link, on the program's own pages, or in windows where
		// hasFlag(6) holds.
		if (target.length() == 0 || commandId(this.url) >= 0 || this.owner.hasFlag(6)) {
			return;
		}

		int top = y + this.owner.getVisibleHeight() - 12;
		fillRect(graphics, x, top, smallFont.measure(target) + 4, 12, 16777184);
		drawText(graphics, smallFont, target, x + 2, top, 0);
	}

	// A page that changes asks its window to redraw it whole (needsRedraw), so it keeps no dirty
	// area: dirtyWidth stays 0.
	public void setOrigin(int x, int y) {
	}

	// ---- Scrolling and focus ----

	public int getScrollX() {
		return this.scrollX;
	}

	public int getScrollY() {
		return this.scrollY;
	}

	public int getContentWidth() {
		return this.contentWidth;
	}

	public int getContentHeight() {
		return this.contentHeight;
	}

	public int pageWidth() {
		// Scroll steps leave 13 pixels of overlap but never go below 13.
		return Math.max(this.owner.state - 13, 13);
	}

	public int pageHeight() {
		return Math.max(this.owner.getVisibleHeight() - 13, 13);
	}

	private int[] focusBox() {
		int[] range = (int[]) ((Object[]) this.links.elementAt(this.focus))[1];
		return (int[]) ((Object[]) this.boxes.elementAt(range[0]))[1];
	}

	public int getFocusX() {
		// Relative to the viewport: the left of the link's first box, and its bottom for the y
		// value.
		return this.focus < 0 ? 0 : this.focusBox()[0] - this.scrollX;
	}

	public int getFocusY() {
		return this.focus < 0 ? 0 : this.focusBox()[1] + this.focusBox()[3] - this.scrollY;
	}

	private boolean isVisible(int link, int top) {
		// A link counts as visible when its first box lies wholly inside the window height
		// starting at top.
		int[] range = (int[]) ((Object[]) this.links.elementAt(link))[1];
		int[] geometry = (int[]) ((Object[]) this.boxes.elementAt(range[0]))[1];
		return geometry[1] >= top && geometry[1] + geometry[3] <= top + this.owner.getVisibleHeight();
	}

	public synchronized void scrollBy(int dx, int dy, boolean smooth, boolean updateFocus) {
		int maxY = Math.max(this.contentHeight - this.owner.getVisibleHeight(), 0);
		// Movement adds to the target of a smooth scroll under way, so quick key presses build up
		// instead of restarting from the current position.
		int top = Page.clamp((this.targetScrollY >= 0 ? this.targetScrollY : this.scrollY) + dy, 0, maxY);
		this.scrollX = Page.clamp(this.scrollX + dx, 0, Math.max(this.contentWidth - this.owner.state, 0));
		this.targetScrollY = -1;
		// A smooth move only records the target and sets animating; stepAnimation moves scrollY on
		// each frame.
		if (smooth && !noTransitions && top != this.scrollY) {
			this.targetScrollY = top;
			animating = true;
		} else {
			this.scrollY = top;
		}

		// When focus is missing or off screen, the first visible link is taken, searching from the
		// bottom when scrolling up, so focus enters from the side that scrolled into view.
		if (updateFocus && (this.focus < 0 || !this.isVisible(this.focus, top))) {
			this.focus = -1;
			for (int index = 0; index < this.links.size(); ++index) {
				if (this.isVisible(dy < 0 ? this.links.size() - 1 - index : index, top)) {
					this.focus = dy < 0 ? this.links.size() - 1 - index : index;
					break;
				}
			}
		}

		requestRepaint();
	}

	public void stepAnimation(boolean running) {
		if (this.targetScrollY < 0) {
			return;
		}

		// Each frame covers half the remaining distance: from 0 to 100 the positions are 50, 75,
		// 87, 93, 96, 98, 99, then a step of 0 snaps to 100. A stop (running false) snaps at once.
		int step = (this.targetScrollY - this.scrollY) / 2;
		if (step == 0 || !running) {
			this.scrollY = this.targetScrollY;
			this.targetScrollY = -1;
			return;
		}

		this.scrollY += step;
		animating = true;
	}

	public void scrollVertical(int position, int range) {
		// Maps a position in 0..range onto 0..maxY: position 50 of range 100 with maxY 400 scrolls
		// to 200; a zero range goes to the top.
		int maxY = Math.max(this.contentHeight - this.owner.getVisibleHeight(), 0);
		this.scrollBy(0, (range > 0 ? position * maxY / range : 0) - this.scrollY, false, true);
	}

	public void scrollHorizontal(int position, int range) {
		int maxX = Math.max(this.contentWidth - this.owner.state, 0);
		this.scrollBy((range > 0 ? position * maxX / range : 0) - this.scrollX, 0, false, false);
	}

	public synchronized void moveFocus(int dx, int dy, int repeat) {
		// Sideways keys scroll half a page across and leave focus as it is.
		if (dy == 0) {
			this.scrollBy(dx * this.pageWidth() / 2, 0, false, false);
			return;
		}

		int next = this.focus + dy;
		int top = this.targetScrollY >= 0 ? this.targetScrollY : this.scrollY;
		int step = this.pageHeight() / 2;
		if (next >= 0 && next < this.links.size()) {
			if (this.isVisible(next, top)) {
				this.focus = next;
				requestRepaint();
				return;
			}

			int[] range = (int[]) ((Object[]) this.links.elementAt(next))[1];
			int[] geometry = (int[]) ((Object[]) this.boxes.elementAt(range[0]))[1];
			// The distance that brings the next link's first box just into view, its bottom to the
			// window bottom when moving down or its top to the window top when moving up.
			int shift = dy > 0 ? geometry[1] + geometry[3] - top - this.owner.getVisibleHeight() : geometry[1] - top;
			// A link within half a page is reached by that exact scroll; farther links wait, and
			// the page scrolls half a page, refocusing on what comes into view.
			if (Math.abs(shift) <= step) {
				this.focus = next;
				this.scrollBy(0, shift, repeat == 0, false);
				return;
			}
		}

		// Only the first press scrolls smoothly; repeats jump.
		this.scrollBy(0, dy * step, repeat == 0, true);
	}

	private int linkAt(int x, int y) {
		// Takes page coordinates and returns the first box with a link that contains the point.
		for (int index = 0; index < this.boxes.size(); ++index) {
			int[] geometry = (int[]) ((Object[]) this.boxes.elementAt(index))[1];
			if (geometry[5] >= 0 && x >= geometry[0] && x < geometry[0] + geometry[2] && y >= geometry[1]
							&& y < geometry[1] + geometry[3]) {
				return geometry[5];
			}
		}

		return -1;
	}

	public void pointerPressed(int x, int y) {
		// Position is stored in screen terms, but the hit test adds the scroll offset.
		this.pressX = x;
		this.pressY = y;
		this.dragged = false;
		int link = this.linkAt(x + this.scrollX, y + this.scrollY);
		if (link >= 0) {
			this.focus = link;
		}
	}

	public void pointerDragged(int x, int y) {
		// A move of under 6 pixels, summed over both axes, still counts as a tap; once dragging,
		// every move scrolls the content against the finger.
		if (this.pressX < 0 || !this.dragged && Math.abs(x - this.pressX) + Math.abs(y - this.pressY) < 6) {
			return;
		}

		this.dragged = true;
		this.scrollBy(this.pressX - x, this.pressY - y, false, false);
		this.pressX = x;
		this.pressY = y;
	}

	public void pointerReleased() {
		// Activates only a tap that was not dragged and that ends over the link it focused.
		if (this.pressX >= 0 && !this.dragged && this.focus >= 0
						&& this.linkAt(this.pressX + this.scrollX, this.pressY + this.scrollY) == this.focus) {
			this.activate();
		}

		this.pressX = -1;
	}

	public void keyPressed(int key) {
		this.pressX = -1;
	}

	// ---- Actions ----

	public String getCommandUrl() {
		// The focused link's target, or "" when nothing is focused; a form field gives "".
		return this.focus < 0 ? "" : (String) ((Object[]) this.links.elementAt(this.focus))[0];
	}

	private String focusLabel() {
		// Joins the texts of the link's boxes and trims the trailing space that words carry.
		StringBuffer label = new StringBuffer();
		int[] range = (int[]) ((Object[]) this.links.elementAt(this.focus))[1];
		for (int index = range[0]; index <= range[1]; ++index) {
			label.append(((Object[]) this.boxes.elementAt(index))[0]);
		}

		return label.toString().trim();
	}

	public void activate() {
		if (this.focus < 0) {
			return;
		}

		Object[] link = (Object[]) this.links.elementAt(this.focus);
		String target = (String) link[0];
		// A form field opens the text box with its current value; the answer comes back through
		// setField.
		if (link[2] != null) {
			this.selection = link[2];
			Messenger.canvas.editText(this.title, (String) this.formValues.get(link[2]), null);
			return;
		}

		int hash = target.indexOf('#');
		int[] anchor;
		// "#name" or this page's own address with "#name" scrolls to a known anchor instead of
		// loading; other targets go to the owner with this address as referrer.
		if (hash >= 0 && (hash == 0 || target.substring(0, hash).equals(this.url))
						&& (anchor = (int[]) this.anchors.get(target.substring(hash + 1))) != null) {
			this.owner.loadAnchor(anchor[0], anchor[1], target.substring(hash + 1));
			return;
		}

		this.owner.handleCommand(target, this.url, null);
	}

	public void setField(String value) {
		// The field is laid out again at once, since its box width follows the value.
		this.formValues.put(this.selection, value);
		this.selection = null;
		this.laidOutWidth = -1;
		this.prepare();
		this.owner.needsRedraw = true;
		requestRepaint();
	}

	public void openSubmenu() {
		if (hasPrefix(this.getCommandUrl(), "menu:")) {
			this.activate();
		}
	}

	public void back() {
		// The flag-1 window goes back through command 81; other windows just close.
		if (this.owner.hasFlag(1)) {
			this.owner.handleCommand(text(81), null, null);
			return;
		}

		Messenger.canvas.closeWindow(this.owner);
	}

	public void dismiss(boolean keepEditing) {
		// Editing stays on only when it was on and keepEditing asks for it.
		editing = editing && keepEditing;
		Messenger.canvas.closeWindow(this.owner);
	}

	public void submit(String value) {
		this.owner.handleCommand(this.url, this.url, value);
	}

	public String getParameters() {
		// Pairs are URL-encoded and joined by '&' in Hashtable order, which follows no fixed
		// sequence.
		StringBuffer result = new StringBuffer();
		for (java.util.Enumeration names = this.formValues.keys(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			if (result.length() > 0) {
				result.append('&');
			}

			result.append(urlEncode(name)).append('=').append(urlEncode((String) this.formValues.get(name)));
		}

		return result.toString();
	}

	public String getBaseUrl() {
		int end = this.url.indexOf('?');
		String base = end < 0 ? this.url : this.url.substring(0, end);
		return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
	}

	public boolean isHome() {
		return this.url.equals(text(1));
	}

	public boolean isZoomed() {
		return this.zoomed;
	}

	public void setZoomed(boolean zoomed) {
		this.zoomed = zoomed;
		// A page not yet laid out picks the zoom up in its first layout.
		if (this.loadState >= 4) {
			this.laidOutWidth = -1;
			this.prepare();
			this.owner.needsRedraw = true;
		}
	}

	public void toggleView() {
		this.owner.handleCommand("tssr:" + text(83), null, null);
	}

	// Writes the dialog's fields into the list: a new entry, or the one the owner's focus names.
	public void setList(Vector list) {
		String address = (String) this.formValues.get("u");
		String name = (String) this.formValues.get("t");
		// For searches, entry[0] holds the "t" field and entry[1] the "u" field, as buildLocal
		// case 44 writes them, so the values swap here.
		if (list == searches) {
			name = address;
			address = (String) this.formValues.get("t");
		}

		int pageId = commandId(this.url);
		// Edit dialogs overwrite the entry focused in the window below; others add a new entry or
		// fill speedDialSlot.
		if (pageId == 100 || pageId == 44 || pageId == 52) {
			Object[] entry = entryAt(list, this.owner.owner.getBookmarkIndex());
			entry[0] = address;
			entry[1] = name;
			// Status 65 marks an entry added here and stays; an edited older entry gets 77.
			if (intAt(entry, 5) != 65) {
				entry[5] = new Integer(77);
			}
		} else if (list == speedDials) {
			speedDials.setElementAt(newEntry(address, name, 65), speedDialSlot - 1);
		} else {
			list.addElement(newEntry(address, name, 65));
		}

		// Changes to searches do not raise the sync version; other lists do.
		saveList(list, list != searches);
	}

	public void apply() {
		boolean[] flags = getFlags();
		for (int index = 0; index < flags.length; ++index) {
			// A field whose value is not exactly "1", including a missing one, turns its flag off.
			flags[index] = "1".equals(this.formValues.get(String.valueOf(index)));
		}

		setFlags(flags);
		saveSettings();
		Messenger.canvas.relayout();
	}
}
