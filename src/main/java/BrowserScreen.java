import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class BrowserScreen implements Runnable {
	private BrowserScreen parent;
	public BrowserScreen prevScreen;
	public Page sparePage;
	public boolean needsRedraw;
	public Object closingOutput;
	public byte[] buffer;
	public byte[] windowBuffer;
	public byte[] outerPad;
	public int kind;
	public Image offscreen;
	public Connection connection;
	public DataInputStream input;
	public DataOutputStream output;
	public OutputBuffer outBuffer;
	public long startTime;
	public int timeout;
	public boolean pageChanged;
	public Vector entries;
	public String errorText;
	public int state;
	public int step;
	public int position;
	public static int[] keyWords = Page.toInts(Page.fromHex(Page.getAppProperty("key") != null ? Page
					.getAppProperty("key")
					: "c1dd7ab77e2c967746fe10681026c920f864811321bcb8be6bbfa5a03fda4e16c9c8db3af280f7703366e778e93c55e7159a8852d2b1381e521a337f22b1406cddf41a3114aecb4f4bfe79e0c5aa2ba8824fc989cb8bdcbf8ec5cef5176bfd4059f229b91bfa025126b295f9c409e75f6f6415ee094fd7f5dfd395a1f431668c5a08e88de891dc4dd38d4e9aa9b9c00dc604a0428e3aa5a28ccfa75af099147b"),
					0, 160);
	public Page currentPage;
	public Page pendingPage;
	public BrowserScreen outMac;
	public BrowserScreen inMac;
	public BrowserScreen outCipher;
	public BrowserScreen inCipher;
	public int top;
	public int left;
	public Resources currentResource;
	public byte[] block;
	public int[] words;
	public Resources[] resourceCache;
	public BrowserScreen owner;
	public int bitCount;
	public int historyIndex;
	public int historyTop;
	public int scrollX;
	public int scrollY;
	public int slideOffset;
	public int bufferOffsetX;
	public int bufferOffsetY;
	public int slideTarget;
	public int slideStart;
	public int dragMode;
	public int dragOffset;
	public short[] literalTree;
	public short[] distanceTree;
	public Object closingInput;
	public Object closingConnection;

	// Verifies the signed server key and, if needed, builds the encrypted session secret.
	private static synchronized void checkKeys() {
		if (!Page.keysExpired() && Page.sessionKey != null) {
			if (Page.keySignature != null) {
				BrowserScreen hash = new BrowserScreen(0, 0, 0, 0, 0);
				byte[] signed;
				if ((signed = Page.toBytes(Page.modExp(Page.keySignature, keyWords)))[0] != 0 || signed[1] != 1
								|| signed[signed.length - 32 - 1] != 0) {
					resetState();
					return;
				}

				for (int index = 2; index < signed.length - 32 - 2; ++index) {
					if (signed[index] != -1) {
						resetState();
						return;
					}
				}

				hash.pushInt((int) (Page.keyTimestamp >> 32));
				hash.pushInt((int) Page.keyTimestamp);
				hash.update(Page.toBytes(Page.sessionKey), 0, Page.sessionKey.length << 2);
				hash.digest(signed);

				for (int index = 0; index < 32; ++index) {
					if (signed[index] != signed[index + signed.length - 32]) {
						resetState();
						return;
					}
				}

				Page.keySignature = null;
			}

			if (Page.encryptedSecret == null) {
				BrowserScreen generator = create(Page.clientNonce);
				byte[] secret = new byte[Page.sessionKey.length << 2];

				for (int index = 2; index < secret.length - 32; ++index) {
					while (secret[index] == 0) {
						generator.computeMac(secret, index);
					}
				}

				secret[0] = 0;
				secret[1] = 2;
				secret[secret.length - 32 - 1] = 0;
				generator.computeMac(secret, secret.length - 32);
				Page.random.initMac(secret, secret.length - 32);
				generator.initMac(secret, secret.length - 32);
				Page.encryptedSecret = Page.toBytes(Page.modExp(Page.toInts(secret, 0, secret.length),
								Page.sessionKey));
				Page.requestCounter = 0;
			}

			return;
		}

		if (Page.debugMode() && Page.sessionKey != null && Page.keyTimestamp >= System.currentTimeMillis()) {
			System.currentTimeMillis();
		}

		resetState();
	}

	public BrowserScreen(int variant) {
		this.block = new byte[64];
		this.buffer = new byte[32];
	}

	public static synchronized BrowserScreen create(byte[] seed) {
		Page.addEntropy(Page.randomCounter++);
		Page.entropyHash.digest(seed);
		Page.entropyHash.update(seed, 0, 32);
		BrowserScreen generator;
		(generator = new BrowserScreen(0)).initMac(seed, 0);
		generator.absorbKey(Page.serverId, Page.serverId.length);
		generator.computeMac(seed, 0);
		return generator;
	}

	public BrowserScreen(int flags, BrowserScreen parentScreen) {
		this.kind = -1;
		this.entries = new Vector(30);
		this.historyIndex = -1;
		this.historyTop = -1;
		this.bitCount = flags;
		this.owner = parentScreen;
		this.updateLayout();
	}

	private void initMac(byte[] key, int offset) {
		this.owner = new BrowserScreen(key, offset);
	}

	private void disconnect() {
		this.outBuffer = null;
		clearCurrent(this);
		DataOutputStream out = this.output;
		DataInputStream in = this.input;
		Connection conn = this.connection;
		Messenger.startThread(new BrowserScreen(out, in, conn));
		this.output = null;
		this.input = null;
		this.connection = null;
		this.abortRecords(0);
	}

	public final boolean contains(int x, int y) {
		if (x >= this.left && x <= this.left + this.position && y >= this.top
						&& y <= this.top + this.step) {
			return true;
		} else {
			return false;
		}
	}

	public final void release() {
		Page.savedDecompressor = this.prevScreen;
		if (!this.pageChanged) {
			this.disconnect();
			Page.sessionToken = null;
			Page.savedDecompressor = null;
		}
	}

	private void load(Object[] request, String referrer, boolean force, boolean showImages,
					boolean startFlag, boolean backwards) {
		this.stopLoading();
		Page cached = Page.findCachedPage(request);
		if (force || cached == null) {
			this.pendingPage = new Page(this);
			this.pendingPage.forceReload = force;
			this.pendingPage.setRequest(request);
			this.pendingPage.showImages = showImages;
			this.pendingPage.start(referrer, startFlag);
			return;
		}

		cached.setRequest(request);
		this.setCurrentPage(cached, backwards);
		this.onLoadState(cached);
	}

	public static synchronized ConnectionInputStream request(Object[] values, int[] ints)
					throws IOException {
		BrowserScreen screen = Page.activeConnection;
		if (Messenger.probingServers) {
			if (screen != null) {
				screen.disconnect();
				screen = null;
			}

			if (Page.preferHttp) {
				Page.transportMode = 2;
			}

			int mode;
			do {
				++Messenger.probeIndex;
				if (Messenger.probeIndex >= Page.serverUrls.length) {
					Messenger.probeIndex = -1;
					return null;
				}

				mode = Page.transportMode;
			} while (Page.serverUrls[Messenger.probeIndex].startsWith("socket://") ? mode == 2 : mode == 1);

			Page.serverIndex = Messenger.probeIndex;
			Page.sessionToken = null;
			Page.savedDecompressor = null;
			resetState();
			Page.serverChanged();
		}

		if (screen == null) {
			screen = new BrowserScreen();
			if (Page.serverUrls[Page.serverIndex].startsWith("socket://")) {
				Page.activeConnection = screen;
			}
		}

		return screen.sendRequest(values, ints);
	}

	public BrowserScreen() {
		this.buffer = new byte[1024];
		this.entries = new Vector(1);
	}

	public static synchronized void resetState() {
		Page.sessionKey = null;
		Page.keySignature = null;
		Page.encryptedSecret = null;
		System.arraycopy(Page.clientNonce, 0, Page.sessionNonce, 0, 8);
	}

	// Keyed hash (HMAC construction over SHA-256).
	private BrowserScreen(byte[] key, int offset) {
		this.parent = new BrowserScreen(0, 0, 0, 0, 0);
		this.outerPad = new byte[64];
		this.windowBuffer = new byte[64];
		this.buffer = new byte[32];
		System.arraycopy(key, offset, this.outerPad, 0, 32);
		System.arraycopy(key, offset, this.windowBuffer, 0, 32);

		for (int index = 0; index < 64; ++index) {
			this.windowBuffer[index] = (byte) (this.windowBuffer[index] ^ 54);
			this.outerPad[index] = (byte) (this.outerPad[index] ^ 92);
		}

		this.parent.update(this.windowBuffer, 0, 64);
	}

	private void finishInto(byte[] target, int offset, int length) {
		this.parent.digest(this.buffer);
		this.parent.update(this.outerPad, 0, 64);
		this.parent.update(this.buffer, 0, 32);
		this.parent.digest(this.buffer);
		System.arraycopy(this.buffer, 0, target, offset, length);
		this.parent.update(this.windowBuffer, 0, 64);
	}

	private void writeInt(int value) {
		this.parent.pushInt(value);
	}

	private void initHash() {
		this.left = 0;
		this.position = 0;

		int index;
		for (index = 0; index < this.block.length; ++index) {
			this.block[index] = 0;
		}

		this.top = 0;

		for (index = 0; index < this.words.length; ++index) {
			this.words[index] = 0;
		}

		this.dragOffset = 1779033703;
		this.dragMode = -1150833019;
		this.slideStart = 1013904242;
		this.slideTarget = -1521486534;
		this.bufferOffsetY = 1359893119;
		this.timeout = -1694144372;
		this.state = 528734635;
		this.step = 1541459225;
	}

	private void absorbKey(byte[] data, int length) {
		for (int index = length; index < 64; ++index) {
			this.block[index] = 0;
		}

		System.arraycopy(data, 0, this.block, 0, Math.min(64, length));
		this.owner.feed(this.block, 0, 64);
		this.owner.finishInto(this.buffer, 0, 32);
	}

	private void computeMac(byte[] target, int offset) {
		this.owner.feed(this.buffer, 0, 32);
		this.owner.feed(this.block, 0, 64);
		this.owner.finishInto(target, offset, 32);
		this.owner.feed(this.buffer, 0, 32);
		this.owner.finishInto(this.buffer, 0, 32);
	}

	public static synchronized boolean saveRecords(String name, byte[] record, Vector records) {
		RecordStore store = null;
		boolean success = true;

		try {
			Messenger.deleteStore(name);
			store = RecordStore.openRecordStore(name, true);
			if (record != null) {
				Messenger.addRecord(store, record);
			} else if (records != null) {
				for (int index = 0; index < records.size(); ++index) {
					Messenger.addRecord(store, (byte[]) records.elementAt(index));
				}
			}
		} catch (Throwable e) {
			success = false;
		}

		try {
			store.closeRecordStore();
		} catch (Throwable e) {
			success = false;
		}

		return success;
	}

	public static synchronized int saveRecord(int unused, byte[] record, String name) {
		Messenger.deleteStore(name);
		RecordStore store = null;

		int recordId;
		try {
			store = RecordStore.openRecordStore(name, true);
			recordId = Messenger.addRecord(store, record);
		} catch (Throwable e) {
			Messenger.closeStore(store);
			return -1;
		}

		int result = recordId;
		Messenger.closeStore(store);
		return result;
	}

	private int readBits(int count) throws IOException {
		int value = 0;

		for (int bit = 0; bit < count; ++bit) {
			if (this.bitCount == 0) {
				this.left = this.readByte();
				this.bitCount = 8;
			}

			value |= (this.left & 1) << bit;
			this.left >>>= 1;
			--this.bitCount;
		}

		return value;
	}

	private void feed(byte[] data, int offset, int length) {
		this.parent.update(data, offset, length);
	}

	private synchronized ConnectionInputStream sendRequest(Object[] values, int[] ints)
					throws IOException {
		Page.pendingSync = null;
		String command = (String) values[53];
		if ("myopera:async".equals(command)) {
			Page.accountSynced = false;

			for (int index = 0; index < values.length; ++index) {
				values[index] = Page.lastValues[index];
				ints[index] = Page.lastInts[index];
			}

			if (Page.transportMode == 1) {
				values[53] = "server:test";
			} else {
				values[53] = "myopera:sync";
			}

			values[38] = null;
		}

		this.pageChanged = Page.capabilityLevel >= 160;
		checkKeys();
		this.setTimeout(240000);
		int headerSize = 0;
		short sequence = 0;

		int streamId;
		for (streamId = 1; this.findRecord(streamId) != null; ++streamId) {
		}

		ConnectionInputStream stream = new ConnectionInputStream();
		this.entries.addElement(stream);
		stream.source = this;
		stream.streamId = streamId;
		if (!this.needsRedraw) {
			short counter;
			if (Page.encryptedSecret == null) {
				counter = -1;
			} else {
				byte[] keyBytes = this.buffer;
				keyBytes[0] = (byte) (Page.requestCounter >> 8);
				keyBytes[1] = (byte) (Page.requestCounter & 255);
				Page.random.absorbKey(keyBytes, 2);
				Page.random.computeMac(keyBytes, 0);
				this.outMac = new BrowserScreen(keyBytes, 0);
				this.outMac.feed(Page.sessionNonce, 0, 8);
				Page.random.computeMac(keyBytes, 0);
				this.inMac = new BrowserScreen(keyBytes, 0);
				this.inMac.feed(Page.sessionNonce, 0, 8);
				Page.random.computeMac(keyBytes, 0);
				this.outCipher = new BrowserScreen(keyBytes, 0, 0);
				this.outCipher.process(keyBytes, 0, 1024);
				Page.random.computeMac(keyBytes, 0);
				this.inCipher = new BrowserScreen(keyBytes, 0, 0);
				this.inCipher.process(keyBytes, 0, 1024);
				counter = (short) Page.requestCounter++;
			}

			sequence = counter;
			if (counter < 0) {
				this.newOutBuffer(11);
				this.outBuffer.write(1);
				this.outBuffer.write(1);
				this.outBuffer.write(0);
				create(Page.clientNonce);
				System.arraycopy(Page.clientNonce, 0, Page.sessionNonce, 0, 8);
				this.outBuffer.write(Page.sessionNonce);
				Messenger.startThread(this);
				return stream;
			}

			headerSize = 39
							+ new StringBuffer().append(Page.getClientString(0)).append("\u0000")
											.append(Page.clientInfo).append("\u0000").toString().getBytes().length
							+ Page.serverId.length + (this.pageChanged ? Page.getClientString(1).length() : 0)
							+ Page.encryptedSecret.length;
			this.prevScreen = Page.savedDecompressor;
			Page.savedDecompressor = null;
			if (Page.pendingRequests > 0) {
				Page.sessionToken = null;
				this.prevScreen = null;
				Page.pendingRequests = 0;
			}

			if (Page.sessionToken != null) {
				headerSize += 8 + Page.sessionToken.length;
			} else {
				for (int index = 0; index < 60; ++index) {
					Page.lastValues[index] = null;
					Page.lastInts[index] = 0;
				}

				this.prevScreen = null;
				Page.accountSynced = false;
			}

			if (this.prevScreen == null) {
				headerSize += 8;
			}
		}

		if (Page.deviceState == null) {
			Page.refreshDeviceState(false);
		}

		values[6] = Page.deviceState;
		ints[32] = (!Page.optionFlag ? 1 : 0) << 2;
		int fieldsSize = 4;

		for (int index = 0; index < 60; ++index) {
			if (values[index] != null) {
				if (values[index] instanceof byte[]
								&& (!(Page.lastValues[index] instanceof byte[]) || !Page.equalBytes(
												(byte[]) values[index], (byte[]) Page.lastValues[index]))) {
					fieldsSize += 5 + ((byte[]) values[index]).length;
				} else if ((Page.lastValues[index] == null || !values[index].equals(Page.lastValues[index]))
								&& values[index] instanceof String) {
					int length = Page.utfLength((String) values[index]);
					fieldsSize += length + (length <= 254 ? 2 : 5);
				}
			} else if (Page.lastInts[index] != ints[index] || Page.lastValues[index] != null) {
				if (ints[index] <= 254) {
					fieldsSize += 2;
				} else {
					fieldsSize += 5;
				}
			}
		}

		int totalSize = headerSize + (16 + fieldsSize + 8 * (fieldsSize / 65529));
		OutputBuffer syncData = null;
		if (command.equals("myopera:logout")
						|| (command.startsWith("myopera:login") || command.startsWith("myopera:signup"))
						&& (!Page.accountSynced || Page.syncVersion != Page.loginVersion) || Page.syncEnabled
						&& (!Page.accountSynced || Page.syncForced || Page.syncVersion != Page.savedVersion)) {
			Page.prepareList(Page.bookmarks);
			boolean includeSpeedDials = command.startsWith("myopera:login") || (Page.syncFlags & 1) != 0;
			boolean includeBookmarks = command.startsWith("myopera:login") || (Page.syncFlags & 2) != 0;
			DataOutputStream data = new DataOutputStream(syncData = new OutputBuffer());
			data.write(6);
			data.writeUTF(Page.syncUser);
			data.writeInt(Page.syncVersion);
			data.write(Page.syncFlags | (command.equals("myopera:logout") ? 1 : 0) << 3);
			data.writeUTF(Page.syncPassword);
			data.writeUTF(Page.syncDevice);
			int countOffset = syncData.size();
			data.writeShort(0);
			int count = 0;
			int bookmarkCount = includeBookmarks ? Page.bookmarks.size() : 0;
			int fromSpeedDials = 0;
			int total = bookmarkCount + (includeSpeedDials ? Page.speedDials.size() : 0);

			for (int index = 0; index < total; ++index) {
				Object[] entry;
				if (index < bookmarkCount) {
					entry = (Object[]) Page.bookmarks.elementAt(index);
				} else {
					entry = (Object[]) Page.speedDials.elementAt(index - bookmarkCount);
					fromSpeedDials = 1;
				}

				if (Page.intAt(entry, 5) != 83) {
					++count;
					data.write(fromSpeedDials == 0 ? 0 : index - bookmarkCount + 1);
					data.write(((Integer) entry[5]).intValue());
					int entryFlags = fromSpeedDials * -3 + 31;
					data.write(entryFlags);
					if (fromSpeedDials == 0) {
						data.write((byte[]) entry[7], 0, 16);
					}

					if ((entryFlags & 2) != 0) {
						data.write((byte[]) entry[8], 0, 16);
					}

					data.writeUTF((String) entry[0]);
					data.writeUTF((String) entry[1]);
					byte[] extra;
					if ((extra = (byte[]) entry[2]) != null && extra.length != 0) {
						data.writeShort(extra.length);
						data.write(extra, 0, extra.length);
					} else {
						data.writeShort(0);
					}
				}
			}

			Page.writeShortAt(count, syncData.getBuffer(), countOffset);
			totalSize += 25 + syncData.size() + 8 * (syncData.size() / 65529);
		}

		this.newOutBuffer(totalSize);
		DataOutputStream out = new DataOutputStream(this.outBuffer);
		int encryptFrom = 0;
		if (!this.needsRedraw) {
			out.write(1);
			out.write(1);
			out.write(1);
			out.write(Page.clientNonce, 0, 8);
			out.write(Page.serverId);
			out.writeShort(sequence);
			out.write(Page.encryptedSecret);
			int cipherStart = this.outBuffer.size();
			out.writeUTF(this.pageChanged ? Page.getClientString(1) : "");
			this.outMac.feed(this.outBuffer.getBuffer(), 2, this.outBuffer.size() - 2);
			this.inMac.feed(this.outBuffer.getBuffer(), 2, this.outBuffer.size() - 2);
			this.outMac.finishInto(this.outBuffer.getBuffer(), this.outBuffer.size(), 16);
			this.outBuffer.setSize(this.outBuffer.size() + 16);
			this.outCipher.process(this.outBuffer.getBuffer(), cipherStart, this.outBuffer.size() - cipherStart);
			encryptFrom = this.outBuffer.size();
			byte[] info = new StringBuffer().append(Page.getClientString(0)).append("\u0000")
							.append(Page.clientInfo).append("\u0000").toString().getBytes();
			this.writeHeader(128, 2, info.length);
			out.write(info);
			if (Page.sessionToken != null) {
				this.writeHeader(15, 0, 8);
				out.write(Page.sessionToken);
			}

			if (this.prevScreen == null) {
				this.writeHeader(16, 0, 0);
			}
		}

		if (syncData != null) {
			this.writeHeader(5, 0, 1);
			out.write(1);
			int size = syncData.size();

			for (int offset = 0; offset < size; offset += 65529) {
				int chunk = Math.min(size - offset, 65529);
				this.writeHeader(10, 0, chunk);
				System.arraycopy(syncData.getBuffer(), offset, this.outBuffer.getBuffer(), this.outBuffer.size(),
								chunk);
				this.outBuffer.setSize(this.outBuffer.size() + chunk);
			}

			this.writeHeader(6, 0, 0);
			Page.accountSynced = true;
			Page.loginVersion = Page.syncVersion;
		}

		if ("myopera:logout".equals(command)) {
			Page.accountSynced = false;
		}

		++Page.pendingRequests;
		this.writeHeader(5, streamId, 0);
		this.writeHeader(8, streamId, Math.min(fieldsSize, 65529));
		out.writeInt(fieldsSize - 4);

		for (int index = 0; index < 60; ++index) {
			if (values[index] != null) {
				if (values[index] instanceof byte[]
								&& (!(Page.lastValues[index] instanceof byte[]) || !Page.equalBytes(
												(byte[]) values[index], (byte[]) Page.lastValues[index]))) {
					out.write(64 | index);
					out.writeInt(((byte[]) values[index]).length);
					out.write((byte[]) values[index]);
				} else if ((Page.lastValues[index] == null || !values[index].equals(Page.lastValues[index]))
								&& values[index] instanceof String) {
					if (Page.utfLength((String) values[index]) <= 254) {
						int lengthOffset = this.outBuffer.size();
						out.writeUTF((String) values[index]);
						this.outBuffer.getBuffer()[lengthOffset] = (byte) index;
					} else {
						out.write(64 | index);
						out.writeShort(0);
						out.writeUTF((String) values[index]);
					}
				}
			} else if (Page.lastInts[index] != ints[index] || Page.lastValues[index] != null) {
				int value;
				if ((value = ints[index]) <= 254) {
					out.write(128 | index);
					out.write(value);
				} else {
					out.write(192 | index);
					out.writeInt(value);
				}
			}

			Page.lastValues[index] = values[index];
			Page.lastInts[index] = ints[index];
		}

		// Split the field block into packets of at most 65529 bytes.
		int chunkStart = this.outBuffer.size() - fieldsSize;
		while (fieldsSize > 65529) {
			System.arraycopy(this.outBuffer.getBuffer(), chunkStart + 65529, this.outBuffer.getBuffer(),
							chunkStart + 65529 + 8, fieldsSize - 65529);
			chunkStart += 65537;
			fieldsSize -= 65529;
			this.outBuffer.setSize(chunkStart - 8);
			this.writeHeader(8, streamId, Math.min(fieldsSize, 65529));
		}

		this.outBuffer.setSize(totalSize);
		this.signAndEncrypt(encryptFrom);
		this.needsRedraw = true;
		Messenger.startThread(this);
		return stream;
	}

	private void flushOutput() throws IOException {
		byte[] data = this.outBuffer.getBuffer();
		this.outBuffer = null;
		this.position = 1;
		this.output.write(data);
		this.position = 2;
		Page.totalBytes += data.length;
		Page.sessionBytes += data.length;
		if (this.connection instanceof SocketConnection) {
			this.output.flush();
		}

		this.position = 3;
	}

	public void connect() {
		Throwable failure;
		attempt: {
			if (Page.pingPending) {
				Page.pingPending = false;
				try {
					BrowserScreen pinger;
					Messenger.startThread(pinger = new BrowserScreen(this));
					waitOn(pinger, 30000);
					waitOn(pinger, 5000);
					Messenger.startThread(pinger);
					waitOn(pinger, 30000);
					waitOn(pinger, 5000);
				} catch (Throwable e) {
					failure = e;
					break attempt;
				}
			}

			try {
				String url = Page.serverUrls[Page.serverIndex];
				this.setTimeout(Messenger.probingServers ? 30000 : 240000);
				boolean reused = this.connection != null;
				if (url.startsWith("socket://")) {
					if (this.output == null) {
						this.state = 1;
						SocketConnection socket = (SocketConnection) Connector.open(url, Connector.READ_WRITE,
										!Page.noTimeouts);
						this.connection = socket;
						this.state = 2;
						socket.setSocketOption(SocketConnection.LINGER, 0);
						this.state = 3;
						this.output = socket.openDataOutputStream();
						this.state = 4;
						this.input = socket.openDataInputStream();
						this.state = 5;
					} else {
						this.setTimeout(10000);
					}

					this.flushOutput();
				} else {
					this.state = 9;
					HttpConnection http = (HttpConnection) Connector.open(url, Connector.READ_WRITE,
									!Page.noTimeouts);
					this.connection = http;
					this.state = 10;
					http.setRequestMethod("POST");
					http.setRequestProperty("Content-Type", "application/xml");
					this.state = 11;
					this.output = http.openDataOutputStream();
					this.flushOutput();
					this.output.close();
					this.output = null;
					this.state = 12;
					this.input = http.openDataInputStream();
					this.state = 13;
				}

				if (reused) {
					return;
				}

				this.readInto(0, 5);
				switch (this.buffer[0]) {
					case 2: {
						resetState();
						int keyLength = ((this.buffer[1] & 255) << 2) + 128;
						int idLength = this.buffer[2] & 255;
						this.readInto(5, 166 + idLength + keyLength);
						Page.serverId = new byte[idLength + 1];
						System.arraycopy(this.buffer, 2, Page.serverId, 0, idLength + 1);
						int[] signature = Page.toInts(this.buffer, 3 + idLength, 160);
						int[] key = Page.toInts(this.buffer, 163 + idLength, keyLength);
						byte[] reply = this.buffer;
						int timeOffset = 163 + idLength + keyLength;
						Page.keyTimestamp = (long) Page.readInt(reply, timeOffset) << 32
										| Page.readInt(reply, timeOffset + 4) & 4294967295L;
						Page.keySignature = signature;
						Page.sessionKey = key;
						Page.keysChanged = true;
						Page.transportMode = Page.currentServerUrl().startsWith("socket://") ? 1 : 2;
						Messenger.probingServers = false;
						Page.settingsDirty = true;
						Page.serverChanged();
						if (Page.keysExpired()) {
							resetState();
							this.errorText = Page.text(143);
						} else {
							this.abortRecords(8);
						}

						this.disconnect();
						return;
					}
					case 3:
						this.inCipher.process(this.buffer, 1, 4);
						this.inMac.finishInto(this.buffer, 5, 4);
						if (this.buffer[1] == this.buffer[5] && this.buffer[2] == this.buffer[6]
										&& this.buffer[3] == this.buffer[7] && this.buffer[4] == this.buffer[8]) {
							this.receiveLoop(false);
							break;
						}

						this.disconnect();
						return;
					default:
						this.disconnect();
						return;
				}

				return;
			} catch (Throwable e) {
				failure = e;
			}
		}

		if (this.errorText == null) {
			this.errorText = new StringBuffer()
							.append(Integer.toString((this.state << 8) + (this.step << 4) + this.position, 16))
							.append('\n').append(failure.getClass().getName()).append(": ")
							.append(failure.getMessage()).toString();
		}

		this.disconnect();
	}

	public void pingServer() {
		String[] urls = Page.serverUrls;

		try {
			HttpConnection http = (HttpConnection) Connector.open(urls[1], Connector.READ_WRITE, true);
			wakeAll(this);
			http.openDataInputStream().close();
			http.close();
			return;
		} catch (Throwable e) {
			return;
		}
	}

	private void setTimeout(int millis) {
		this.startTime = System.currentTimeMillis();
		this.timeout = millis;
	}

	public final void loadAnchor(int x, int y, String anchor) {
		Object[] request;
		int hashIndex;
		if ((hashIndex = ((String) (request = this.currentPage.getRequest())[0]).indexOf('#')) >= 0) {
			request[0] = ((String) request[0]).substring(0, hashIndex);
		}

		request[0] = new StringBuffer().append((String) request[0]).append("#").append(anchor).toString();
		int[] viewState;
		System.arraycopy(viewState = (int[]) request[7], 0,
						((Object[]) this.entries.elementAt(this.historyIndex))[7], 0, 6);
		viewState[2] += x - viewState[0];
		viewState[3] += y - viewState[1];
		viewState[0] = x;
		viewState[1] = y;
		this.load(request, null, false, false, false, false);
	}

	private void newOutBuffer(int size) {
		this.outBuffer = new OutputBuffer(size);
	}

	public final synchronized void ackRecord(int id, int type) {
		ConnectionInputStream stream;
		if ((stream = this.findRecord(id)) != null && !stream.acknowledged) {
			stream.finished = true;
			stream.acknowledged = true;
			if (!(this.connection instanceof HttpConnection)) {
				try {
					this.newOutBuffer(8);
					this.writeHeader(type, id, 0);
					this.signAndEncrypt(0);
					this.flushOutput();
					return;
				} catch (Throwable e) {
					this.disconnect();
				}
			}
		}
	}

	public final boolean containsBounds(BrowserScreen other) {
		if (other.contains(this.left, this.top)
						&& other.contains(this.left + this.position, this.top + this.step)) {
			return true;
		} else {
			return false;
		}
	}

	public final void checkTimeout(ConnectionInputStream stream) throws IOException {
		int limit = this.timeout;
		if (this.startTime + limit - System.currentTimeMillis() < 0L) {
			stream.errorFlags = limit == 10000 ? 2 : 0;
			stream.timedOut = true;
			this.disconnect();
			throw new IOException();
		}
	}

	private void writeHeader(int type, int id, int length) throws IOException {
		this.outBuffer.setSize(this.outBuffer.size() + 4);
		this.outBuffer.write(length + 2 >> 8);
		this.outBuffer.write(length + 2);
		this.outBuffer.write(type);
		this.outBuffer.write(id);
	}

	// Signs every packet from the given offset and encrypts the result.
	private void signAndEncrypt(int from) throws IOException {
		int length;
		for (int offset = from; offset < this.outBuffer.size(); offset += length + 6) {
			length = Page.readShort(this.outBuffer.getBuffer(), offset + 4);
			this.outMac.writeInt(this.left++);
			this.outMac.feed(this.outBuffer.getBuffer(), offset + 4, length + 2);
			this.outMac.finishInto(this.outBuffer.getBuffer(), offset, 4);
		}

		this.outCipher.process(this.outBuffer.getBuffer(), from, this.outBuffer.size() - from);
	}

	private void readInto(int offset, int length) throws IOException {
		if (Page.debugMode()) {
			int read;
			for (int done = 0; done < length; done += read) {
				DataInputStream in = this.input;
				byte[] target = this.buffer;
				int start = offset + done;
				int remaining = length - done;

				try {
					if ((read = in.read(target, start, remaining)) < 0) {
						throw new IOException("MSS: EOF");
					}
				} catch (Throwable e) {
					throw e;
				}
			}
		} else {
			this.input.readFully(this.buffer, offset, length);
		}

		Page.totalBytes += length;
		Page.sessionBytes += length;
	}

	public void setBuffer(byte[] data, int offset, int length) {
		this.buffer = data;
		this.position = offset;
		this.top = offset + length;
	}

	public final void selectImage(int color) {
		if (this.currentResource != null && this.currentResource.glyphImages != null
						&& this.currentResource.color == color) {
			return;
		}

		for (int index = 0; index < this.step; ++index) {
			if (color == this.resourceCache[index].color && this.resourceCache[index].glyphImages != null) {
				this.currentResource = this.resourceCache[index];
				return;
			}
		}

		this.state = (this.state + 1) % this.step;
		this.currentResource = this.resourceCache[this.state];
		this.currentResource.glyphImages = new Image[10];
		if (Page.rgbBuffer == null || Page.rgbBuffer.length < this.top * 11) {
			Page.rgbBuffer = new int[this.top * 11];
		}

		this.currentResource.color = color;
		this.currentResource.palette = new int[8];

		for (int index = 0; index < 8; ++index) {
			this.currentResource.palette[index] = this.words[index] << 24 | color & 16777215;
		}
	}

	public final boolean hasFlag(int flag) {
		if ((flag & this.bitCount) != 0) {
			return true;
		} else {
			return false;
		}
	}

	private void receiveLoop(boolean once) throws IOException {
		packets: while (true) {
			this.step = 1;
			this.readInto(0, 6);
			this.step = 2;
			this.setTimeout(240000);
			this.inCipher.process(this.buffer, 0, 6);
			int length;
			if ((length = Page.readShort(this.buffer, 4)) > 1014) {
				throw new IOException();
			}

			this.step = 3;
			this.readInto(6, length);
			this.step = 4;
			this.inCipher.process(this.buffer, 6, length);
			this.inMac.writeInt(this.top++);
			this.inMac.feed(this.buffer, 4, length + 2);
			this.inMac.finishInto(this.buffer, 1020, 4);
			if (this.buffer[1020] != this.buffer[0] || this.buffer[1021] != this.buffer[1]
							|| this.buffer[1022] != this.buffer[2] || this.buffer[1023] != this.buffer[3]) {
				throw new IOException();
			}

			byte type = this.buffer[6];
			byte id = this.buffer[7];
			length -= 2;
			switch (type) {
				case 4:
					this.abortRecords(1);
					this.disconnect();
					continue;
				case 5: {
					byte accepted = this.buffer[8];
					ConnectionInputStream stream = new ConnectionInputStream();
					this.entries.addElement(stream);
					stream.source = this;
					stream.streamId = id;
					if (accepted == 1) {
						Task task;
						(task = new Task(30)).stream = stream;
						Messenger.startThread(task);
						continue;
					}

					stream.close();
					continue;
				}
				case 6:
					this.ackRecord(id, 7);
					break;
				case 7:
					break;
				case 9:
					Page.pendingRequests = Math.max(Page.pendingRequests - 1, 0);
					Page.refreshDeviceState(false);
					continue;
				case 11: {
					BrowserScreen decompressor = this.prevScreen;
					decompressor.owner = this;
					this.prevScreen.setBuffer(this.buffer, 8, length);
					if (once) {
						return;
					}
				}
				case 10: {
					ConnectionInputStream stream = this.findRecord(id);
					int offset = 8;
					int done = 0;
					while (true) {
						if (stream == null) {
							if (type == 11) {
								while (this.prevScreen.inflate(null, 0, 1024) > 0) {
								}
							}

							continue packets;
						}

						while (true) {
							if (stream.target == null) {
								if (!stream.finished) {
									waitOn(stream, 1000);
									continue;
								}

								stream = null;
							} else {
								int count = Math.min(stream.length, length);
								if (type == 10) {
									System.arraycopy(this.buffer, offset, stream.target, stream.targetOffset, count);
									done = count == length ? 1 : 0;
									stream.received += count;
								} else {
									count = this.prevScreen.inflate(stream.target, stream.targetOffset,
													stream.length);
									done = count == 0 ? 1 : 0;
									stream.received += this.prevScreen.state;
								}

								stream.length = count;
								stream.target = null;
								wakeAll(stream);
								offset += count;
								length -= count;
							}

							if (done != 0) {
								continue packets;
							}

							break;
						}
					}
				}
				case 12: {
					String message = Page.readString(this.buffer, 8);
					Messenger.canvas.showAlert("Server says", message);
					continue;
				}
				case 15:
					if (this.pageChanged) {
						if (Page.sessionToken != null) {
							System.arraycopy(this.buffer, 8, Page.sessionToken, 0, 8);
							this.abortRecords(4);
							continue;
						}

						Page.sessionToken = new byte[8];
						System.arraycopy(this.buffer, 8, Page.sessionToken, 0, 8);
					}
					continue;
				case 17:
					this.prevScreen = new BrowserScreen(0, 0);
					continue;
				default:
					continue;
			}

			this.removeRecord(id);
		}
	}

	private void loadCurrent(boolean startFlag, boolean showImages) {
		if (this.currentPage == null) {
			return;
		}

		this.load(this.currentPage.getRequest(), this.currentPage.referrer, true, showImages, startFlag, false);
	}

	private BrowserScreen(Object output, Object input, Object connection) {
		this.kind = 2;
		this.closingOutput = output;
		this.closingInput = input;
		this.closingConnection = connection;
	}

	private synchronized ConnectionInputStream findRecord(int id) {
		for (int index = 0; index < this.entries.size(); ++index) {
			ConnectionInputStream stream;
			if ((stream = (ConnectionInputStream) this.entries.elementAt(index)).streamId == id) {
				return stream;
			}
		}

		return null;
	}

	private static synchronized void clearCurrent(BrowserScreen screen) {
		if (Page.activeConnection == screen) {
			Page.activeConnection = null;
		}
	}

	private synchronized void abortRecords(int flags) {
		for (int index = 0; index < this.entries.size(); ++index) {
			ConnectionInputStream stream = (ConnectionInputStream) this.entries.elementAt(index);
			stream.errorFlags |= flags;
			stream.finished = true;
		}

		this.entries.removeAllElements();
	}

	private synchronized void removeRecord(int id) {
		ConnectionInputStream stream;
		if ((stream = this.findRecord(id)) != null) {
			this.entries.removeElement(stream);
		}
	}

	public BrowserScreen(boolean small) throws IOException {
		this.left = 1;
		if (Page.regularGlyphWidths == null) {
			byte[] regular = new byte[225];
			byte[] smaller = new byte[225];
			DataInputStream in = null;

			try {
				in = Page.openResource(0);
				short width = 0;

				for (int index = 0; index < 225; ++index) {
					regular[index] = (byte) (width += in.readByte());
				}

				for (int index = 0; index < 225; ++index) {
					smaller[index] = (byte) (regular[index] + in.readByte());
				}
			} catch (Throwable e) {
				Messenger.closeQuietly(in);
				throw e;
			}

			Page.regularGlyphWidths = regular;
			Page.smallGlyphWidths = smaller;
			Messenger.closeQuietly(in);
		}

		Image image;
		if (small) {
			image = Page.loadBitmap(4);
			this.buffer = Page.smallGlyphWidths;
			this.left = 0;
			this.step = 4;
		} else {
			image = Page.loadBitmap(5);
			this.buffer = Page.regularGlyphWidths;
			this.left = 1;
			this.step = 7;
		}

		if (image == null) {
			return;
		}

		this.top = image.getWidth();
		this.position = image.getHeight();
		this.resourceCache = new Resources[this.step];

		for (int index = 0; index < this.step; ++index) {
			this.resourceCache[index] = new Resources(null);
		}

		this.state = 0;
		int[] pixels = new int[this.top * this.position];
		image.getRGB(pixels, 0, this.top, 0, 0, this.top, this.position);
		this.block = new byte[this.top * this.position];
		this.words = new int[8];
		int count = pixels.length;

		for (int index = 0; index < count; ++index) {
			this.block[index] = (byte) (7 - ((pixels[index] & 255) >> 5));
			this.words[this.block[index]] = 255 - (pixels[index] & 255);
		}

		if (!Page.alphaSupported) {
			for (int index = 0; index < this.words.length; ++index) {
				this.words[index] = index < 3 ? 0 : 255;
			}
		}

		this.windowBuffer = new byte[225];
		this.outerPad = new byte[225];
		byte column = 0;
		byte row = 0;

		for (int index = 0; index < 225; ++index) {
			if (column + this.buffer[index] >= this.top) {
				column = 0;
				row++;
			}

			this.windowBuffer[index] = column;
			this.outerPad[index] = row;
			column += this.buffer[index];
		}

		this.buffer[0] -= this.left;
	}

	private void stopLoading() {
		Page page;
		if ((page = this.getActivePage()) != null && page.loadState != 5 && !page.isCancelled()) {
			page.cancel();
		}
	}

	public int measure(String text) {
		int width = 0;

		for (int index = 0; index < text.length(); ++index) {
			width += this.buffer[Page.glyphIndex(text.charAt(index))] + this.left;
		}

		return width;
	}

	public final void paint(Graphics graphics) {
		Page.pushClip(graphics, this.left, this.top, this.state, this.getVisibleHeight());
		this.currentPage.paintOverlay(graphics, this.left, this.top);
	}

	public final synchronized void onLoadState(Page page) {
		if (page != this.currentPage && page != this.pendingPage) {
			return;
		}

		switch (page.loadState) {
			case 1:
				Messenger.canvas.loadStarted();
				return;
			case 2:
				Messenger.canvas.loadProgress();
				return;
			case 3:
				return;
			case 4:
				this.setCurrentPage(this.pendingPage, false);
				this.pendingPage = null;
				return;
			case 5:
			case 6:
			case 7:
				this.pendingPage = null;
				if (!page.isCancelled()) {
					Messenger.canvas.loadFinished();
				}

				Page.pageLoaded();
				if (Page.autoRefresh) {
					Task task = new Task(12);
					Messenger.canvas.timer.schedule(task, 4000);
				}
				break;
			default:
				break;
		}
	}

	private void updateList(Vector list, int offset) {
		int index = this.getBookmarkIndex();
		if (list == Page.bookmarks) {
			Object[] entry;
			if (((Integer) (entry = (Object[]) Page.bookmarks.elementAt(index))[5]).intValue() != 65) {
				entry[5] = new Integer(77);
				int flags = ((Integer) entry[6]).intValue();
				entry[6] = new Integer(flags | 2);
			}

			Page.moveEntry(list, index, index + offset);
			if (Page.pendingSync == null) {
				if (Page.syncVersion != Page.savedVersion) {
					Messenger.scheduleSync();
				}
			} else {
				Page.pendingSync.dueTime = System.currentTimeMillis() + 10000L;
			}
		} else {
			Page.moveEntry(list, index, index + offset);
		}

		this.onKeyAction(offset > 0 ? 6 : 1, 0);
		this.pageChanged = true;
		this.loadCurrent(true, false);
	}

	public final int drawGlyph(Graphics graphics, int character, int x, int y) {
		int index;
		if ((index = Page.glyphIndex(character)) != 0) {
			byte row = this.outerPad[index];
			if (this.currentResource.glyphImages[row] == null) {
				int rowSize = 11 * this.top;
				int rowStart = row * rowSize;

				for (int pixel = 0; pixel < rowSize; ++pixel) {
					Page.rgbBuffer[pixel] = this.currentResource.palette[this.block[pixel + rowStart]];
				}

				this.currentResource.glyphImages[row] = Image.createRGBImage(Page.rgbBuffer, this.top, 11, true);
			}

			graphics.drawRegion(this.currentResource.glyphImages[row], this.windowBuffer[index], 0,
							this.buffer[index], 11, 0, x, y, 0);
		}

		return this.buffer[index] + this.left;
	}

	public final void updateLayout() {
		this.left = 0;
		this.top = Messenger.canvas.hasTitleBar() ? Page.titleHeight : 0;
		this.position = Page.screenWidth;
		this.step = Page.screenHeight - (Messenger.canvas.hasSoftKeyBar() ? Page.softKeyHeight : 0) - this.top;
		this.timeout = this.state = this.position - Page.scrollbarSize;
		int preferredWidth = 0;
		int preferredHeight = 0;
		if (this.currentPage != null) {
			preferredWidth = this.currentPage.preferredWidth;
			preferredHeight = this.currentPage.preferredHeight;
		}

		if (this.hasFlag(2)) {
			int bottomMargin = Page.softKeysOverlay ? 0 : Page.softKeyHeight;
			this.timeout = this.position;
			this.state = preferredWidth;
			this.position = preferredWidth;
			this.step = Math.min(preferredHeight, Page.screenHeight);
			int x = this.owner.left + this.owner.getFocusX();
			int y = this.owner.top + this.owner.getFocusY();
			if (this.owner.hasFlag(2)) {
				if ((x = this.owner.left + this.owner.position - 6) + this.position > Page.screenWidth
								&& this.owner.left - this.position + 6 >= 0) {
					x = this.owner.left - this.position + 6;
				}

				y -= 14;
				if (y + this.step > Page.screenHeight - bottomMargin) {
					y += 28 - this.step;
				}
			} else if (this.currentPage == null || Page.commandId(this.currentPage.url) != 123) {
				x = Page.menuOnRight ? Page.screenWidth - this.position : 0;
				if (Page.menuOnRight) {
					y = Page.titleHeight;
				} else {
					y = Page.screenHeight;
				}
			}

			this.left = Page.clamp(x, 0, Page.screenWidth - this.position);
			this.top = Page.clamp(Math.max(y, this.top), 0, Page.screenHeight - bottomMargin - this.step);
		}

		if (this.hasFlag(8)) {
			this.timeout = Page.screenWidth * 9 / 10;
			this.position = this.state = Math.min(preferredWidth, this.timeout);
			this.step = Math.min(preferredHeight, (Page.screenHeight << 3) / 10);
			if (preferredHeight > this.step) {
				this.position += Page.scrollbarSize;
			}

			this.left = Page.screenWidth - this.position >> 1;
			this.top = Page.screenHeight - this.step >> 1;
		}

		createBuffer: {
			if (this.hasFlag(1)
							&& (this.offscreen == null || this.state != this.offscreen.getWidth() || this.step != this.offscreen
											.getHeight())) {
				this.offscreen = null;
				int width = this.state;
				int height = this.step;
				Image image;
				try {
					image = Image.createImage(width, height);
				} catch (Throwable e) {
					break createBuffer;
				}

				this.offscreen = image;
				this.needsRedraw = true;
			}
		}

		if (this.currentPage != null) {
			this.currentPage.scrollBy(0, 0, false, false);
		}
	}

	public final boolean hasHorizontalScrollbar() {
		if (this.getVisibleHeight() != this.step) {
			return true;
		} else {
			return false;
		}
	}

	public final boolean isOverlay() {
		return this.hasFlag(8);
	}

	public final int getVisibleHeight() {
		if (this.position != this.state && this.currentPage != null
						&& this.currentPage.getContentWidth() > this.state) {
			if (this.hasFlag(5) && this.left + this.step < Page.screenHeight) {
				return this.step - Page.scrollbarSize + 1;
			}

			return this.step - Page.scrollbarSize;
		}

		return this.step;
	}

	public final synchronized void handleCommand(String command, String referrer, String parameters) {
		if (command.length() == 0) {
			return;
		}

		if (this.currentPage != null && this.historyIndex >= 0) {
			((Object[]) this.entries.elementAt(this.historyIndex))[7] = this.currentPage.getRequest()[7];
		}

		boolean startFlag = true;
		int id = Page.commandId(command);
		int pageId = -1;
		if (this.currentPage != null) {
			pageId = Page.commandId(this.currentPage.url);
		}

		if (Page.hasPrefix(command, "menu:")) {
			Messenger.canvas.openWindow(Page.stripPrefix(command), parameters, 2, this);
			return;
		}

		if (this.currentPage != null && this.hasFlag(2)) {
			if (id == 115) {
				this.currentPage.back();
				return;
			}

			Messenger.canvas.closeWindow(this);
			if (id != 114 || this.owner.hasFlag(2)) {
				this.owner.handleCommand(command, referrer, parameters);
			}
			return;
		}

		if (this.currentPage != null && this.hasFlag(8) && pageId == 76) {
			Messenger.canvas.closeWindow(this);
			if (id != 114) {
				this.owner.handleCommand(command, referrer, parameters);
			}
			return;
		}

		if (Page.hasPrefix(command, "nint:")) {
			if (this.currentPage != null && this.currentPage.isCancelled()) {
				return;
			}

			id = Page.commandId(command = Page.stripPrefix(command));
		}

		if (Page.hasPrefix(command, "dialog:")) {
			Messenger.canvas.openWindow(Page.stripPrefix(command), parameters, 4, this);
			return;
		}

		if (Page.hasPrefix(command, "overlay:")) {
			Messenger.canvas.openWindow(Page.stripPrefix(command), parameters, 8, this);
			return;
		}

		boolean showImages = false;
		if (Page.hasPrefix(command, "tssr:")) {
			Page.altRendering = !Page.altRendering;
			id = Page.commandId(command = Page.stripPrefix(command));
			startFlag = false;
		}

		if (Page.hasPrefix(command, "timg:")) {
			showImages = true;
			id = Page.commandId(command = Page.stripPrefix(command));
			startFlag = false;
		}

		if (this.currentPage != null && this.currentPage.isDialog) {
			if (id == 115) {
				this.currentPage.dismiss(false);
				return;
			}

			if (id == 113) {
				Page target = this.owner.currentPage;
				Hashtable values = this.currentPage.formValues;
				StringBuffer joined = new StringBuffer();
				Enumeration elements = values.elements();

				while (elements.hasMoreElements()) {
					if (joined.length() != 0) {
						joined.append("\u0000");
					}

					joined.append((String) elements.nextElement());
				}

				target.submit(joined.toString());
			} else if (id != 114) {
				if (pageId == 54) {
					int selected = Integer.parseInt(command);
					if (Page.currentList != Page.bookmarks && Page.currentList != Page.history) {
						Page.speedDialSlot = selected - 1;
					} else {
						Object[] entry = (Object[]) Page.currentList.elementAt(selected);

						for (int index = 0; index < 3; ++index) {
							Page.selectedLink[index] = entry[index];
						}

						this.owner.currentPage.referrer = "keep";
						this.owner.reload();
					}
				} else {
					this.owner.currentPage.submit(command);
				}
			}

			Messenger.canvas.closeWindow(this);
			return;
		}

		if (Page.backMode && id == 115 && this.currentPage != null) {
			this.currentPage.back();
			return;
		}

		switch (id) {
			case 39:
				Messenger.canvas.setFullScreen(!Page.fullScreen);
				return;
			case 41:
				this.updateList(Page.searches, -1);
				return;
			case 42:
				this.updateList(Page.searches, 1);
				return;
			case 49:
				if (Page.syncEnabled) {
					Task task;
					(task = new Task(31)).screen = this;
					Messenger.startThread(task);
					return;
				}
				break;
			case 53: {
				if (Page.getParameter(parameters, "b") != null) {
					Page.selectedLink[0] = Page.getParameter(parameters, "b");
				}

				this.handleCommand(new StringBuffer().append("server:gettitle?u=")
								.append(Page.urlEncode((String) Page.selectedLink[0])).toString(), null, null);
				return;
			}
			case 79:
				Messenger.quit();
				return;
			case 80:
				this.currentPage.selection = null;
				Messenger.canvas.editUrl("www.");
				return;
			case 81:
				this.navigate(-1, 0);
				return;
			case 82:
				this.navigate(1, 0);
				return;
			case 83:
				this.loadCurrent(startFlag, showImages);
				return;
			case 92:
			case 93:
			case 96: {
				this.currentPage.formValues.put("s", "1");
				this.handleCommand(this.currentPage.url, this.currentPage.url, this.currentPage.getParameters());
				return;
			}
			case 94: {
				String base;
				if ((base = this.currentPage.getBaseUrl()) != null && base.length() > 0
								&& !base.startsWith("myopera:///b/f/")) {
					this.handleCommand(new StringBuffer().append(base).append("/c/").toString(),
									this.currentPage.url, this.currentPage.getParameters());
					return;
				}
				break;
			}
			case 97:
				this.updateList(Page.bookmarks, -1);
				return;
			case 98:
				this.updateList(Page.bookmarks, 1);
				return;
			case 110:
				this.stopLoading();
				return;
			case 113:
				Messenger.canvas.closeWindow(this);
				return;
			case 114:
				Page.editing = false;
				if (!this.hasFlag(1)) {
					Messenger.canvas.closeWindow(this);
					return;
				}

				this.navigate(this.currentPage != null && this.currentPage.temporary ? 0 : -1, 65);
				return;
			case 116: {
				if (pageId == 73) {
					this.currentPage.apply();
					this.navigate(this.currentPage != null && this.currentPage.temporary ? 0 : -1, 0);
					return;
				}

				if (pageId != 101 && pageId != 100 && pageId != 45 && pageId != 44 && pageId != 52 && pageId != 89) {
					if (pageId == 47) {
						this.currentPage.setList(Page.searches);
						Page.searchIndex = Page.searches.size() - 1;
						Messenger.canvas.open(Page.text(109));
						return;
					}
					break;
				}

				Messenger.canvas.closeWindow(this);
				Page page;
				Vector list;
				if (pageId != 100 && pageId != 89) {
					page = this.currentPage;
					list = pageId == 52 ? Page.speedDials : pageId > 47 ? Page.bookmarks : Page.searches;
				} else if (Page.speedDialSlot > 0) {
					page = this.currentPage;
					list = Page.speedDials;
				} else {
					page = this.currentPage;
					list = Page.bookmarks;
				}

				page.setList(list);
				if (pageId != 89) {
					this.owner.pageChanged = true;
					this.owner.loadCurrent(true, false);
				}

				if (pageId > 47) {
					Page.editing = false;
					if (Page.syncVersion != Page.savedVersion) {
						this.handleCommand(Page.text(49), null, null);
						return;
					}
				}
				break;
			}
			case 117:
				this.currentPage.setZoomed(true);
				return;
			case 119:
				this.currentPage.activate();
				return;
			case 120:
				Messenger.canvas.showMenu();
				return;
			case 121:
				switch (pageId) {
					case 32:
						Page.visitedUrls.removeAllElements();
						Page.history.removeAllElements();
						Messenger.deleteStore("eurls");
						Messenger.deleteStore("h1");
						Messenger.canvas.closeWindow(this);
						Messenger.canvas.open(Page.text(65));
						return;
					case 33:
						Messenger.canvas.closeWindow(this);
						Messenger.canvas.open("server:reset");
						return;
					case 43:
					case 50:
					case 99: {
						Vector list = pageId == 99 ? Page.bookmarks : pageId == 50 ? Page.speedDials : Page.searches;
						int index = this.owner.getBookmarkIndex();
						if (list != null) {
							Object[] entry;
							(entry = Page.entryAt(list, index))[1] = "";
							entry[0] = list == Page.speedDials ? "www." : "";
							entry[2] = null;
							if (Page.intAt(entry, 5) == 65) {
								if (list != Page.speedDials) {
									list.removeElementAt(index);
								}
							} else {
								entry[5] = new Integer(82);
							}

							Page.saveList(list, true);
						}

						Messenger.canvas.closeWindow(this);
						this.owner.pageChanged = true;
						this.owner.loadCurrent(true, false);
						if (pageId != 99 && pageId != 50) {
							return;
						}

						Page.editing = false;
						if (Page.syncVersion != Page.savedVersion) {
							this.handleCommand(Page.text(49), null, null);
							return;
						}
						return;
					}
					case 126:
						Messenger.canvas.closeWindow(this);
						this.owner.reload();
						return;
					default:
						return;
				}
			case 122:
				Page.editing = false;
				Messenger.canvas.closeWindow(this);
				if (pageId == 126) {
					this.owner.currentPage.layoutWidth = Page.screenWidth;
					return;
				}
				break;
			default: {
				if (Page.hasPrefix(command, "bookmark:")) {
					Messenger.canvas.open(new StringBuffer().append("ext:")
									.append((String) Page.entryAt(Page.bookmarks, Page.parseIndex(command))[0])
									.toString());
					return;
				}

				if (Page.hasPrefix(command, "search:")) {
					Page.searchIndex = Page.parseIndex(command);
					Messenger.openSearch((String) Page.entryAt(Page.searches, Page.searchIndex)[1], "", 0, false);
					return;
				}

				if (Page.hasPrefix(command, "speeddial:")) {
					if (Page.isEmptyEntry(Page.entryAt(Page.speedDials, Page.parseIndex(command)))) {
						Messenger.canvas.open(new StringBuffer().append("dialog:").append(Page.text(52)).toString());
						return;
					}

					String address;
					if (!(address = (String) Page.entryAt(Page.speedDials, Page.parseIndex(command))[0])
									.equals("www.")) {
						Messenger.canvas.open(new StringBuffer().append("ext:").append(address).toString());
						return;
					}
					break;
				}

				Object[] request;
				if (Page.hasPrefix(command, "history:")) {
					request = (Object[]) Page.history.elementAt(Page.parseIndex(command));
				} else {
					if (Page.hasPrefix(command, "ext:") && (command = Page.stripPrefix(command)).length() == 0) {
						return;
					}

					(request = new Object[4])[0] = command;
					request[3] = parameters;
				}

				this.load(request, referrer, false, showImages, false, false);
				break;
			}
		}
	}

	private void setCurrentPage(Page page, boolean backwards) {
		if (this.currentPage != page) {
			if (this.currentPage != null) {
				if (this.offscreen != null) {
					Graphics buffered = this.offscreen.getGraphics();
					this.bufferOffsetX = 0;
					this.bufferOffsetY = 0;
					Page.fillRect(buffered, 0, 0, this.offscreen.getWidth(), this.offscreen.getHeight(), 16777215);
					if (!Page.noTransitions) {
						this.currentPage.render(buffered, -this.currentPage.getScrollX(),
										-this.currentPage.getScrollY());
					}

					if (this.pageChanged) {
						this.needsRedraw = true;
						this.pageChanged = false;
					} else {
						Page.animating = true;
						this.slideOffset = this.historyTop >= this.historyIndex
										&& (this.historyIndex < 0 || !this.currentPage.temporary) ? this.offscreen
										.getWidth() : -this.offscreen.getWidth();
						this.slideTarget = this.slideOffset;
						this.slideStart = (int) System.currentTimeMillis();
					}
				}

				this.onKeyPressed(0);
				if (page.autoFit && !backwards && Page.zoomedView && !page.forceReload) {
					page.setZoomed(true);
				}

				page.prepare();
				this.scrollX = page.getScrollX();
				this.scrollY = page.getScrollY();
				this.currentPage.getRequest();
			} else if (!backwards) {
				page.setZoomed(true);
			}

			page.prepare();
			this.currentPage = page;
			Page.requestRepaint();
		}

		Object[] request = this.currentPage.getRequest();
		Page source;
		if ((source = (Page) request[8]) != null && !source.noHistory) {
			for (int index = 0; index < Page.history.size(); ++index) {
				if (request[0].equals(((Object[]) Page.history.elementAt(index))[0])) {
					Page.history.removeElementAt(index);
					break;
				}
			}

			if (Page.history.size() >= 30) {
				Page.history.removeElementAt(0);
			}

			Page.history.addElement(request);
		}

		if (!this.currentPage.temporary) {
			if (this.historyTop == this.historyIndex) {
				boolean sameUrl = false;
				Object[] previous;
				if (this.historyIndex > -1 && this.historyIndex < this.entries.size()
								&& (previous = (Object[]) this.entries.elementAt(this.historyIndex)) != null
								&& request != null && previous.length > 0 && request.length > 0
								&& request[0] != null && request[0].equals(previous[0])) {
					sameUrl = true;
				}

				if (!sameUrl) {
					++this.historyIndex;
					this.entries.setSize(this.historyIndex + 1);
				}

				if (this.historyIndex > 30) {
					this.entries.removeElementAt(0);
					--this.historyIndex;
				}

				this.historyTop = this.historyIndex;
			}

			this.historyIndex = this.historyTop;
			this.entries.setElementAt(request, this.historyIndex);
		}
	}

	public final void run() {
		if (this.kind != 2) {
			if (this.kind != 1) {
				this.connect();
				return;
			}

			this.pingServer();
			return;
		}

		Messenger.closeQuietly(this.closingOutput);
		Messenger.closeQuietly(this.closingInput);
		Messenger.closeQuietly(this.closingConnection);
	}

	public final void reload() {
		this.loadCurrent(false, false);
	}

	private int computeThumbHeight() {
		return Math.max((this.getVisibleHeight() * this.getVisibleHeight() - (!this.hasHorizontalScrollbar() ? 1 : 0))
						/ Math.max(this.currentPage.getContentHeight(), this.getVisibleHeight()),
						Page.largeScrollThumb ? Math.max(this.getVisibleHeight() >> 3, 5) : 5);
	}

	public final Page getActivePage() {
		if (this.currentPage != null && this.currentPage.loadState <= 4) {
			return this.currentPage;
		}

		return this.pendingPage;
	}

	public final void updateSoftKeys() {
		Page.leftKeyAction = 0;
		Page.rightKeyAction = this.canNavigate(-1) ? 4 : 23;
		if (this.currentPage != null) {
			if (this.currentPage.isHome()) {
				if (Page.zoomedView) {
					Page.rightKeyAction = 12;
				}

				if (this.historyIndex > 0
								&& ((Object[]) this.entries.elementAt(this.historyIndex - 1))[8] == this.currentPage) {
					Page.rightKeyAction = 4;
				}
			}

			if (this.currentPage.leftSoftKey >= 0) {
				Page.leftKeyAction = this.currentPage.leftSoftKey;
			}

			if (this.currentPage.rightSoftKey >= 0) {
				Page.rightKeyAction = this.currentPage.rightSoftKey;
			}
		}
	}

	public final int getBookmarkIndex() {
		String source;
		if (!Page.hasPrefix(source = this.currentPage.getCommandUrl(), "bookmark:")
						&& !Page.hasPrefix(source, "speeddial:") && !Page.hasPrefix(source, "search:")) {
			return -1;
		}

		return Page.parseIndex(source);
	}

	public final int getFocusY() {
		return Page.clamp(this.currentPage.getFocusY(), 0, this.getVisibleHeight() - 1);
	}

	public final void onPointerReleased(int x, int y) {
		if (this.currentPage == null) {
			return;
		}

		if (this.dragMode == 0) {
			this.currentPage.pointerReleased();
		}
	}

	public final void onKeyPressed(int key) {
		if (this.currentPage != null) {
			this.currentPage.keyPressed(key);
		}
	}

	public final boolean canNavigate(int offset) {
		if (this.historyIndex + offset >= 0 && this.historyIndex + offset < this.entries.size()) {
			return true;
		} else {
			return false;
		}
	}

	private void navigate(int offset, int messageId) {
		if (!this.canNavigate(offset)) {
			if (messageId > 0) {
				Messenger.canvas.open(Page.text(messageId));
			}
			return;
		}

		this.historyTop = this.historyIndex + offset;
		this.load((Object[]) this.entries.elementAt(this.historyTop), null, false, false, false, offset < 0);
	}

	private BrowserScreen(int unusedWidth, int unusedHeight) {
		this(new byte[32768]);
	}

	private BrowserScreen(BrowserScreen unused) {
		this.kind = 1;
	}

	public final void onKeyAction(int action, int repeat) {
		int pageWidth = this.currentPage.pageWidth();
		int pageHeight = this.currentPage.pageHeight();
		switch (action) {
			case 1:
				this.currentPage.moveFocus(0, -1, repeat);
				return;
			case 2:
				if (this.hasFlag(2)) {
					Messenger.canvas.closeWindow(this);
					return;
				}

				this.currentPage.moveFocus(-1, 0, repeat);
				return;
			case 5:
				if (this.hasFlag(2)) {
					this.currentPage.openSubmenu();
					return;
				}

				this.currentPage.moveFocus(1, 0, repeat);
				return;
			case 6:
				this.currentPage.moveFocus(0, 1, repeat);
				return;
			case 8:
				this.currentPage.back();
				return;
			case 48:
				Messenger.canvas.menuRequested = true;
				return;
			case 49:
				this.currentPage.toggleView();
				break;
			case 50:
				this.currentPage.scrollBy(0, -pageHeight, true, true);
				return;
			case 52:
				this.currentPage.scrollBy(-pageWidth, 0, true, true);
				return;
			case 53:
				this.currentPage.setZoomed(!this.currentPage.isZoomed());
				return;
			case 54:
				this.currentPage.scrollBy(pageWidth, 0, true, true);
				return;
			case 56:
				this.currentPage.scrollBy(0, pageHeight, true, true);
				return;
			default:
				break;
		}
	}

	public static synchronized Vector loadRecords(String name) {
		RecordStore store = null;
		Vector records = new Vector();

		int count;
		int recordId;
		try {
			(store = RecordStore.openRecordStore(name, false)).getSizeAvailable();
			count = store.getNumRecords();
			recordId = 1;
		} catch (Throwable e) {
			Messenger.closeStore(store);
			return records;
		}

		try {
			while (recordId <= count) {
				try {
					records.addElement(store.getRecord(recordId));
				} catch (RecordStoreException e) {
				}

				++recordId;
			}
		} catch (Throwable e) {
		}

		Messenger.closeStore(store);
		return records;
	}

	public final void onPointerPressed(int x, int y) {
		if (this.currentPage == null) {
			return;
		}

		int localX = x - this.left;
		int localY = y - this.top;
		if (localX >= this.state) {
			if (localY < this.computeThumbY()) {
				this.dragMode = 1;
				this.currentPage.scrollBy(0, -this.currentPage.pageHeight(), false, true);
				return;
			}

			if (localY < this.computeThumbY() + this.computeThumbHeight()) {
				this.dragMode = 2;
				this.dragOffset = localY - this.computeThumbY();
				return;
			}

			this.dragMode = 3;
			this.currentPage.scrollBy(0, this.currentPage.pageHeight(), false, true);
			return;
		}

		if (localY >= this.getVisibleHeight()) {
			if (localX < this.computeThumbX()) {
				this.dragMode = 4;
				this.currentPage.scrollBy(-this.currentPage.pageWidth(), 0, true, true);
				return;
			}

			if (localX < this.computeThumbX() + this.computeThumbWidth()) {
				this.dragMode = 5;
				this.dragOffset = localX - this.computeThumbX();
				return;
			}

			this.dragMode = 6;
			this.currentPage.scrollBy(this.currentPage.pageWidth(), 0, true, true);
			return;
		}

		this.dragMode = 0;
		this.currentPage.pointerPressed(localX, localY);
	}

	public final void onPointerDragged(int x, int y) {
		if (this.currentPage == null) {
			return;
		}

		int localX = x - this.left;
		int localY = y - this.top;
		if (this.dragMode == 2) {
			this.currentPage.scrollVertical(localY - this.dragOffset,
							this.getVisibleHeight() - this.computeThumbHeight());
			return;
		}

		if (this.dragMode == 5) {
			this.currentPage.scrollHorizontal(localX - this.dragOffset, this.state - this.computeThumbWidth());
			return;
		}

		if (this.dragMode == 0) {
			this.currentPage.pointerDragged(localX, localY);
		}
	}

	public static Image loadImage(String name) {
		try {
			InputStream resource;
			if ((resource = name.getClass().getResourceAsStream(name)) == null) {
				return null;
			}

			Messenger.closeQuietly(resource);
			return Image.createImage(name);
		} catch (Throwable e) {
			return null;
		}
	}

	public final int getFocusX() {
		return Page.clamp(this.currentPage.getFocusX(), 0, this.state - 1);
	}

	public final void animate(boolean running) {
		if (this.currentPage != null) {
			this.currentPage.stepAnimation(running);
		}

		this.scrollX -= this.slideOffset;
		this.slideOffset = Page.ease(this.slideOffset, 0, this.slideTarget, this.slideStart);
		this.scrollX += this.slideOffset;
	}

	private int computeThumbY() {
		return this.scrollY * (this.getVisibleHeight() - this.computeThumbHeight()
						- (!this.hasHorizontalScrollbar() ? 1 : 0))
						/ Math.max(Math.max(this.currentPage.getContentHeight(), this.getVisibleHeight())
										- this.getVisibleHeight(), 1);
	}

	private int computeThumbX() {
		return this.scrollX * (this.state - this.computeThumbWidth())
						/ Math.max(Math.max(this.currentPage.getContentWidth(), this.state) - this.state, 1);
	}

	private int computeThumbWidth() {
		return Math.max(this.state * this.state / Math.max(this.currentPage.getContentWidth(), this.state), 5);
	}

	public final void paintContent(Graphics graphics) {
		if (this.bitCount == 2) {
			graphics.setColor(Page.frameColors[3]);
			graphics.drawRect(this.left, this.top, this.position - 1, this.step - 1);
			Page.fillGradient(graphics, this.left + 3, this.top + 2, this.position - 6, this.step - 3,
							Page.themeColors[6], Page.themeColors[4]);
			graphics.setColor(Page.themeColors[4]);
			graphics.drawRect(this.left + 1, this.top + 1, this.position - 3, this.step - 3);
			graphics.setColor(Page.themeColors[5]);
			graphics.drawLine(this.left + 2, this.top + 2, this.left + 2, this.top + this.step - 2);
			graphics.drawLine(this.left + this.position - 3, this.top + 2, this.left + this.position - 3, this.top
							+ this.step - 2);
			if (Page.alphaSupported && !Page.noShadows) {
				int right = this.left + this.position;
				graphics.drawImage(Page.shadowTopRight, right, this.top, 0);
				int bottom = this.top + this.step;

				for (int y = this.top + 4; y < bottom; ++y) {
					graphics.drawImage(Page.shadowRight, right, y, 0);
				}

				graphics.drawImage(Page.shadowCorner, right, bottom, 0);

				for (int x = this.left + 4; x < right; ++x) {
					graphics.drawImage(Page.shadowBottom, x, bottom, 0);
				}

				graphics.drawImage(Page.shadowBottomLeft, this.left, bottom, 0);
			}
		}

		if (this.currentPage != null && this.currentPage.loadState >= 4) {
			Page page = this.currentPage;
			synchronized (page) {
				int deltaX = this.currentPage.getScrollX() - this.scrollX;
				int deltaY = this.currentPage.getScrollY() - this.scrollY;
				this.scrollX += deltaX;
				this.scrollY += deltaY;
				Page.pushClip(graphics, this.left, this.top, this.position, this.step);
				int viewWidth = this.state;
				int viewHeight = this.getVisibleHeight();
				if (viewWidth != this.position) {
					graphics.setColor(Page.themeColors[16]);
					graphics.drawLine(this.left + viewWidth, this.top, this.left + viewWidth, this.top + viewHeight - 1);
					graphics.drawLine(this.left + this.position - 1, this.top, this.left + this.position - 1, this.top
									+ this.step - 1);
					graphics.setColor(Page.themeColors[21]);
					graphics.drawLine(this.left + viewWidth + 1, this.top, this.left + viewWidth + 1, this.top
									+ viewHeight);
					graphics.setColor(Page.themeColors[22]);
					graphics.drawLine(this.left + viewWidth + 2, this.top, this.left + viewWidth + 2, this.top
									+ viewHeight + 1);
					graphics.setColor(Page.themeColors[23]);
					graphics.drawLine(this.left + viewWidth + 3, this.top, this.left + viewWidth + 3, this.top
									+ viewHeight + 2);
					Page.fillRect(graphics, this.left + viewWidth + 4, this.top, Page.scrollbarSize - 5,
									viewHeight + 4, Page.themeColors[24]);
					Page.drawScrollThumb(graphics, this.left + viewWidth, this.top + this.computeThumbY(),
									Page.scrollbarSize - 1, this.computeThumbHeight());
				}

				if (viewHeight != this.step) {
					graphics.setColor(Page.themeColors[16]);
					graphics.drawLine(this.left, this.top + viewHeight, this.left + viewWidth, this.top + viewHeight);
					graphics.drawLine(this.left, this.top + this.step - 1, this.left + this.position, this.top
									+ this.step - 1);
					graphics.setColor(Page.themeColors[21]);
					graphics.drawLine(this.left, this.top + viewHeight + 1, this.left + viewWidth + 1, this.top
									+ viewHeight + 1);
					graphics.setColor(Page.themeColors[22]);
					graphics.drawLine(this.left, this.top + viewHeight + 2, this.left + viewWidth + 2, this.top
									+ viewHeight + 2);
					graphics.setColor(Page.themeColors[23]);
					graphics.drawLine(this.left, this.top + viewHeight + 3, this.left + viewWidth + 3, this.top
									+ viewHeight + 3);
					Page.fillRect(graphics, this.left, this.top + viewHeight + 4, this.position - 1,
									Page.scrollbarSize - 5, Page.themeColors[24]);
					Page.drawScrollThumb(graphics, this.left + this.computeThumbX(), this.top + viewHeight,
									this.computeThumbWidth(), Page.scrollbarSize - 1);
				}

				Page.popClip(graphics);
				Page.pushClip(graphics, this.left, this.top, this.state, this.getVisibleHeight());
				if (graphics.getClipWidth() > 0 && graphics.getClipHeight() > 0) {
					if (this.offscreen != null) {
						Graphics buffered = this.offscreen.getGraphics();
						this.bufferOffsetX = (this.bufferOffsetX + deltaX) % this.offscreen.getWidth();
						if (this.bufferOffsetX < 0) {
							this.bufferOffsetX += this.offscreen.getWidth();
						}

						this.bufferOffsetY = (this.bufferOffsetY + deltaY) % this.offscreen.getHeight();
						if (this.bufferOffsetY < 0) {
							this.bufferOffsetY += this.offscreen.getHeight();
						}

						// Scrolling in one direction only: repaint just the newly exposed strip.
						if (!this.needsRedraw && (deltaX == 0 || deltaY == 0)
										&& (deltaY == 0 || this.bufferOffsetX == 0)
										&& (deltaX == 0 || this.bufferOffsetY == 0)) {
							this.currentPage.setOrigin(this.slideOffset - this.scrollX, -this.scrollY);
							int x = deltaX > 0 ? this.offscreen.getWidth() - deltaX : 0;
							int y = deltaY > 0 ? this.offscreen.getHeight() - deltaY : 0;
							int width = deltaY == 0 ? Math.abs(deltaX) : this.offscreen.getWidth();
							int height = deltaX == 0 ? Math.abs(deltaY) : this.offscreen.getHeight();
							if (width == 0) {
								x = this.currentPage.dirtyX;
								y = this.currentPage.dirtyY;
								width = this.currentPage.dirtyWidth;
								height = this.currentPage.dirtyHeight;
							} else if (this.currentPage.dirtyWidth > 0
											&& this.currentPage.dirtyHeight > 0
											&& Page.intersects(this.currentPage.dirtyX, this.currentPage.dirtyY,
															this.currentPage.dirtyWidth, this.currentPage.dirtyHeight,
															0, 0, this.offscreen.getWidth(), this.offscreen.getHeight())) {
								if (this.currentPage.dirtyX < x) {
									width += x - this.currentPage.dirtyX;
									x = this.currentPage.dirtyX;
								}

								width = Math.max(x + width, this.currentPage.dirtyX + this.currentPage.dirtyWidth) - x;
								if (this.currentPage.dirtyY < y) {
									height += y - this.currentPage.dirtyY;
									y = this.currentPage.dirtyY;
								}

								height = Math.max(y + height, this.currentPage.dirtyY + this.currentPage.dirtyHeight)
												- y;
							}

							if (x < this.offscreen.getWidth() - this.bufferOffsetX
											&& x + width > this.offscreen.getWidth() - this.bufferOffsetX
											|| y < this.offscreen.getHeight() - this.bufferOffsetY
											&& y + height > this.offscreen.getHeight() - this.bufferOffsetY) {
								this.needsRedraw = true;
							} else {
								if (x < 0) {
									width += x;
									x = 0;
								}

								if (y < 0) {
									height += y;
									y = 0;
								}

								int bufferX = x + this.bufferOffsetX;
								int bufferY = y + this.bufferOffsetY;
								int originX = this.bufferOffsetX;
								int originY = this.bufferOffsetY;
								if (bufferX >= this.offscreen.getWidth()) {
									bufferX -= this.offscreen.getWidth();
									originX -= this.offscreen.getWidth();
									width = Math.min(bufferX + width, this.bufferOffsetX) - bufferX;
								}

								if (bufferY >= this.offscreen.getHeight()) {
									bufferY -= this.offscreen.getHeight();
									originY -= this.offscreen.getHeight();
									height = Math.min(bufferY + height, this.bufferOffsetY) - bufferY;
								}

								buffered.setClip(Math.max(bufferX, -this.slideOffset), bufferY, width, height);
								if (buffered.getClipWidth() > 0 && buffered.getClipHeight() > 0) {
									Page.fillRect(buffered, 0, 0, this.offscreen.getWidth(),
													this.offscreen.getHeight(), 16777215);
									this.currentPage.render(buffered, this.slideOffset + originX - this.scrollX,
													originY - this.scrollY);
									if (Page.debugMode()) {
										buffered.setColor(65280);
										buffered.drawRect(buffered.getClipX(), buffered.getClipY(),
														buffered.getClipWidth() - 1, buffered.getClipHeight() - 1);
									}
								}
							}
						} else {
							this.needsRedraw = true;
						}

						if (this.needsRedraw) {
							this.needsRedraw = false;
							if (this.slideOffset > 0) {
								this.bufferOffsetX = this.offscreen.getWidth() - this.slideOffset;
							} else {
								this.bufferOffsetX = -this.slideOffset;
							}

							this.bufferOffsetY = 0;
							buffered.setClip(Math.max(0, -this.slideOffset), 0,
											Math.min(this.offscreen.getWidth(), this.offscreen.getWidth()
															- this.slideOffset), this.offscreen.getHeight());
							Page.fillRect(buffered, 0, 0, this.offscreen.getWidth(), this.offscreen.getHeight(),
											16777215);
							this.currentPage.render(buffered, -this.scrollX, -this.scrollY);
						}

						if (this.bufferOffsetX != 0) {
							graphics.drawImage(this.offscreen, this.left - this.bufferOffsetX, this.top,
											Graphics.TOP | Graphics.LEFT);
							Page.pushClip(graphics, this.left + this.offscreen.getWidth() - this.bufferOffsetX,
											this.top, this.bufferOffsetX, this.getVisibleHeight());
							graphics.drawImage(this.offscreen, this.left + this.offscreen.getWidth()
											- this.bufferOffsetX, this.top, Graphics.TOP | Graphics.LEFT);
							Page.popClip(graphics);
							if (Page.debugMode()) {
								graphics.setColor(16711680);
								graphics.drawLine(this.left + this.offscreen.getWidth() - this.bufferOffsetX,
												this.top, this.left + this.offscreen.getWidth() - this.bufferOffsetX,
												this.top + this.step);
							}
						} else {
							graphics.drawImage(this.offscreen, this.left, this.top - this.bufferOffsetY,
											Graphics.TOP | Graphics.LEFT);
							Page.pushClip(graphics, this.left, this.top + this.offscreen.getHeight()
											- this.bufferOffsetY, this.state, this.bufferOffsetY);
							graphics.drawImage(this.offscreen, this.left, this.top + this.offscreen.getHeight()
											- this.bufferOffsetY, Graphics.TOP | Graphics.LEFT);
							Page.popClip(graphics);
							if (Page.debugMode()) {
								graphics.setColor(16711680);
								graphics.drawLine(this.left, this.top + this.offscreen.getHeight()
												- this.bufferOffsetY, this.left + this.position, this.top
												+ this.offscreen.getHeight() - this.bufferOffsetY);
							}
						}
					} else {
						this.slideOffset = 0;
						if (this.hasFlag(1) || this.hasFlag(4)) {
							Page.fillRect(graphics, graphics.getClipX(), graphics.getClipY(),
											graphics.getClipWidth(), graphics.getClipHeight(), 16777215);
						}

						if (this.hasFlag(8)) {
							if (Page.alphaSupported) {
								Page.fillAlpha(graphics, this.left, this.top, this.state, this.step, -654311424, true);
							} else {
								int x = this.left;
								int y = this.top;
								int width = this.state;
								int height = this.step;
								Page.pushClip(graphics, x, y, width, height);
								Page.fillRect(graphics, x, y + 5, width, height - 10, 3092271);
								int inset = 20;

								// Rounded top and bottom edges.
								for (int row = 0; row < 5; ++row) {
									inset = (inset >> 1) + 1;
									graphics.drawLine(x + (inset >> 1), y + row, x + width - (inset >> 1) - 1, y + row);
									graphics.drawLine(x + (inset >> 1), y + height - row - 1, x + width - (inset >> 1)
													- 1, y + height - row - 1);
								}

								Page.popClip(graphics);
							}
						}

						this.currentPage.render(graphics, this.left - this.scrollX, this.top - this.scrollY);
					}

					this.currentPage.renderFocus(graphics, this.left + this.slideOffset - this.scrollX, this.top
									- this.scrollY);
				}

				Page.popClip(graphics);
			}
			return;
		}

		Page.fillRect(graphics, this.left, this.top, this.position, this.step, 16777215);
	}

	// RC4 key schedule.
	private BrowserScreen(byte[] key, int unusedOffset, int unused) {
		this.block = new byte[256];

		for (int index = 0; index < 256; ++index) {
			this.block[index] = (byte) index;
		}

		int keyIndex = 0;
		int swapIndex = 0;

		for (int index = 0; index < 256; ++index) {
			swapIndex = key[keyIndex] + this.block[index] + swapIndex & 255;
			byte value = this.block[index];
			this.block[index] = this.block[swapIndex];
			this.block[swapIndex] = value;
			keyIndex = (keyIndex + 1) % 32;
		}
	}

	private void process(byte[] data, int offset, int length) {
		for (int index = 0; index < length; ++index) {
			this.dragOffset = this.dragOffset + 1 & 255;
			this.dragMode = this.block[this.dragOffset] + this.dragMode & 255;
			byte value = this.block[this.dragOffset];
			this.block[this.dragOffset] = this.block[this.dragMode];
			this.block[this.dragMode] = value;
			data[offset + index] = (byte) (data[offset + index] ^ this.block[this.block[this.dragOffset]
							+ this.block[this.dragMode] & 255]);
		}
	}

	// SHA-256 compression of one 64-byte block.
	private void processBlock() {
		for (int index = 16; index <= 63; ++index) {
			int prev2;
			int prev15;
			this.words[index] = (((prev2 = this.words[index - 2]) >>> 17 | prev2 << 15)
							^ (prev2 >>> 19 | prev2 << 13) ^ prev2 >>> 10)
							+ this.words[index - 7]
							+ (((prev15 = this.words[index - 15]) >>> 7 | prev15 << 25)
											^ (prev15 >>> 18 | prev15 << 14) ^ prev15 >>> 3) + this.words[index - 16];
		}

		int a = this.dragOffset;
		int b = this.dragMode;
		int c = this.slideStart;
		int d = this.slideTarget;
		int e = this.bufferOffsetY;
		int f = this.timeout;
		int g = this.state;
		int h = this.step;
		int w = 0;

		for (int round = 0; round < 8; ++round) {
			int t1 = h + (Page.choose(e, f, g) + Page.roundConstants[w] + this.words[w++]);
			int e1 = d + t1;
			int a1 = t1 + Page.majority(a, b, c);
			int t2 = g + (Page.choose(e1, e, f) + Page.roundConstants[w] + this.words[w++]);
			int e2 = c + t2;
			int a2 = t2 + Page.majority(a1, a, b);
			int t3 = f + (Page.choose(e2, e1, e) + Page.roundConstants[w] + this.words[w++]);
			int e3 = b + t3;
			int a3 = t3 + Page.majority(a2, a1, a);
			int t4 = e + (Page.choose(e3, e2, e1) + Page.roundConstants[w] + this.words[w++]);
			int e4 = a + t4;
			int a4 = t4 + Page.majority(a3, a2, a1);
			int t5 = e1 + (Page.choose(e4, e3, e2) + Page.roundConstants[w] + this.words[w++]);
			h = a1 + t5;
			d = t5 + Page.majority(a4, a3, a2);
			int t6 = e2 + (Page.choose(h, e4, e3) + Page.roundConstants[w] + this.words[w++]);
			g = a2 + t6;
			c = t6 + Page.majority(d, a4, a3);
			int t7 = e3 + (Page.choose(g, h, e4) + Page.roundConstants[w] + this.words[w++]);
			f = a3 + t7;
			b = t7 + Page.majority(c, d, a4);
			int t8 = e4 + (Page.choose(f, g, h) + Page.roundConstants[w] + this.words[w++]);
			e = a4 + t8;
			a = t8 + Page.majority(b, c, d);
		}

		this.dragOffset += a;
		this.dragMode += b;
		this.slideStart += c;
		this.slideTarget += d;
		this.bufferOffsetY += e;
		this.timeout += f;
		this.state += g;
		this.step += h;
		this.top = 0;

		for (int index = 0; index < 16; ++index) {
			this.words[index] = 0;
		}
	}

	// Inflates deflate data from the buffer into the window and copies it to the target.
	public int inflate(byte[] target, int offset, int length) throws IOException {
		this.state = 0;
		if (this.slideStart == this.dragMode) {
			this.slideStart = 0;
		}

		int available = this.dragMode - this.slideStart;
		int wanted = length < available ? length : available;
		this.bufferOffsetY = this.slideStart + wanted;
		int start = this.slideStart;

		blocks: while (this.bufferOffsetY != this.slideStart && this.position < this.top) {
			switch (this.dragOffset) {
				case 0: {
					this.bitCount = 0;
					this.timeout = this.readBits(16);
					this.readBits(16);
					this.dragOffset = 3;
				}
				case 3:
					while (this.timeout > 0) {
						--this.timeout;
						this.block[this.slideStart++] = (byte) this.readByte();
						if (this.bufferOffsetY == this.slideStart) {
							break blocks;
						}
					}
					break;
				case 1: {
					int index;
					for (index = 0; index < 144; ++index) {
						this.windowBuffer[index] = 8;
					}

					for (; index < 256; ++index) {
						this.windowBuffer[index] = 9;
					}

					for (; index < 280; ++index) {
						this.windowBuffer[index] = 7;
					}

					for (; index < 288; ++index) {
						this.windowBuffer[index] = 8;
					}

					Page.buildTree(this.windowBuffer, 288, this.literalTree);

					for (int distance = 0; distance < 32; ++distance) {
						this.windowBuffer[distance] = 5;
					}

					Page.buildTree(this.windowBuffer, 32, this.distanceTree);
					this.dragOffset = 4;
				}
				case 4:
					if (this.decodeBlock()) {
						break blocks;
					}
					break;
				case 2: {
					int literalCount = this.readBits(5) + 257;
					int distanceCount = this.readBits(5) + 1;
					int codeCount = this.readBits(4) + 4;

					for (int index = 0; index < 19; ++index) {
						int symbol;
						if (index < 3) {
							symbol = index + 16;
						} else if (index == 3) {
							symbol = 0;
						} else if ((index & 1) == 1) {
							symbol = 7 - (index - 5 >>> 1);
						} else {
							symbol = 8 + (index - 4 >>> 1);
						}

						this.windowBuffer[symbol] = index < codeCount ? (byte) this.readBits(3) : (byte) 0;
					}

					short[] codeTree = new short[36];
					Page.buildTree(this.windowBuffer, 19, codeTree);
					Page.buildTree(this.readCodeLengths(codeTree, literalCount), literalCount, this.literalTree);
					Page.buildTree(this.readCodeLengths(codeTree, distanceCount), distanceCount, this.distanceTree);
					this.dragOffset = 5;
				}
				case 5:
					if (!this.decodeBlock()) {
						break;
					}
					break blocks;
				case 7:
					return 0;
				default:
					break;
			}

			if (this.step == 1) {
				this.dragOffset = 7;
				break;
			}

			this.step = this.readBits(1);
			this.dragOffset = this.readBits(2);
		}

		if (target != null) {
			System.arraycopy(this.block, start, target, offset, this.slideStart - start);
		}

		return this.slideStart - start;
	}

	private byte[] readCodeLengths(short[] tree, int count) throws IOException {
		byte[] lengths = new byte[count];
		int index = 0;

		while (index < count) {
			int symbol;
			if ((symbol = this.decodeSymbol(tree)) < 16) {
				lengths[index++] = (byte) symbol;
				continue;
			}

			int repeat = this.readBits(symbol == 18 ? 7 : symbol - 14) + 3;
			if (symbol == 18) {
				repeat += 8;
			}

			byte value = symbol > 16 ? 0 : lengths[index - 1];

			while (repeat-- > 0) {
				lengths[index++] = value;
			}
		}

		return lengths;
	}

	private boolean copyMatch() {
		while (this.timeout-- > 0) {
			this.block[this.slideStart++] = this.block[this.slideTarget++];
			if (this.slideTarget == this.dragMode) {
				this.slideTarget = 0;
			}

			if (this.bufferOffsetY == this.slideStart) {
				return true;
			}
		}

		return false;
	}

	public BrowserScreen(int unused1, int unused2, int unused3, int unused4, int unused5) {
		this.block = new byte[4];
		this.words = new int[64];
		this.initHash();
	}

	private void loadWord(byte[] data, int offset) {
		this.words[this.top++] = (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16
						| (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
		if (this.top == 16) {
			this.processBlock();
		}
	}

	public static void waitOn(Object lock, int millis) {
		synchronized (lock) {
			try {
				lock.wait(millis);
			} catch (InterruptedException e) {
			}
		}
	}

	public static void wakeAll(Object lock) {
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	public BrowserScreen(byte[] window) {
		this.dragOffset = 6;
		this.literalTree = new short[574];
		this.distanceTree = new short[62];
		this.windowBuffer = new byte[288];
		this.block = window;
		this.dragMode = window.length;
		if (Page.distanceBase[0] == 0) {
			Page.distanceBase[0] = 1;
			Page.distanceBase[1] = 2;

			for (int index = 1; index < 29; ++index) {
				Page.distanceBase[index + 1] = (1 << (index >> 1)) + (1 << (index - 1 >> 1)) + 1;
			}

			int length = 3;

			for (int index = 0; index < 28; ++index) {
				Page.lengthBase[index] = length;
				length += index < 8 ? 1 : 1 << (index - 4 >> 2);
			}

			Page.lengthBase[28] = 258;
		}
	}

	private boolean decodeBlock() throws IOException {
		if (this.timeout > 0 && this.copyMatch()) {
			return true;
		}

		int symbol;
		while ((symbol = this.decodeSymbol(this.literalTree)) != 256) {
			if (symbol > 256) {
				int lengthCode = symbol - 257;
				this.timeout = Page.lengthBase[lengthCode];
				if (lengthCode > 7 && lengthCode != 28) {
					this.timeout += this.readBits((lengthCode >> 2) - 1);
				}

				int distanceCode = this.decodeSymbol(this.distanceTree);
				int distance = Page.distanceBase[distanceCode];
				if (distanceCode > 3) {
					distance += this.readBits((distanceCode >> 1) - 1);
				}

				this.slideTarget = this.slideStart - distance;
				if (this.slideTarget < 0) {
					this.slideTarget = this.dragMode + this.slideTarget;
				}

				if (this.copyMatch()) {
					return true;
				}
			} else {
				this.block[this.slideStart++] = (byte) symbol;
			}

			if (this.bufferOffsetY == this.slideStart) {
				return true;
			}
		}

		return false;
	}

	private int readByte() throws IOException {
		while (this.position >= this.top) {
			this.owner.receiveLoop(true);
		}

		++this.state;
		return this.buffer[this.position++] & 255;
	}

	private void writeByte(int value) {
		this.block[this.position++] = (byte) value;
		if (this.position == this.block.length) {
			this.loadWord(this.block, 0);
			this.position = 0;
		}

		++this.left;
	}

	public void pushInt(int value) {
		this.writeByte((byte) (value >>> 24));
		this.writeByte((byte) (value >>> 16));
		this.writeByte((byte) (value >>> 8));
		this.writeByte((byte) value);
	}

	private int decodeSymbol(short[] tree) throws IOException {
		short node = 0;

		while (node >= 0) {
			if (this.bitCount == 0) {
				this.left = this.readByte();
				this.bitCount = 8;
			}

			node = tree[node + (this.left & 1)];
			this.left >>>= 1;
			--this.bitCount;
		}

		return node & 4095;
	}

	public void update(byte[] data, int offset, int length) {
		for (; this.position != 0 && length > 0; --length) {
			this.writeByte(data[offset]);
			++offset;
		}

		while (length > this.block.length) {
			this.loadWord(data, offset);
			offset += this.block.length;
			length -= this.block.length;
			this.left += this.block.length;
		}

		for (; length > 0; --length) {
			this.writeByte(data[offset]);
			++offset;
		}
	}

	public void digest(byte[] target) {
		int bitLength = this.left << 3;
		this.writeByte(-128);

		while (this.position != 0) {
			this.writeByte(0);
		}

		if (this.top > 14) {
			this.processBlock();
		}

		this.words[15] = bitLength;
		this.processBlock();
		Page.putInt(this.dragOffset, target, 0);
		Page.putInt(this.dragMode, target, 4);
		Page.putInt(this.slideStart, target, 8);
		Page.putInt(this.slideTarget, target, 12);
		Page.putInt(this.bufferOffsetY, target, 16);
		Page.putInt(this.timeout, target, 20);
		Page.putInt(this.state, target, 24);
		Page.putInt(this.step, target, 28);
		this.initHash();
	}
}
