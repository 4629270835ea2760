/*
 * Tests that the browser accepts a server key only when its signature matches and its expiry is
 * still ahead. It also checks that stopped servers, a proxy signing with another key, or one
 * corrupted reply byte each end in an error page within 20 s. offerKey runs the key check through
 * Page's static fields, while the other tests start web and proxy servers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPrivateKey;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

// The server key check, the packet MACs, and pages that end in an error instead of hanging.
public class KeyTest {
	@BeforeClass
	public static void startBrowser() throws Exception {
		StartTest.profile("key");
		StartTest.startBrowser("stubs/browser.jad");
	}

	/**
	 * Runs after every test, so the test that starts no servers of its own never meets ones left
	 * by an earlier test.
	 */
	@After
	public void stopServers() throws Exception {
		Servers.stop();
		Servers.fresh();
	}

	// A key answer's signature: the stand-in's signing key over expiry and session key.
	static int[] sign(long expiry, byte[] sessionKey) throws Exception {
		List lines = Files.readAllLines(Paths.get("stubs/signing.key"));
		ByteArrayOutputStream signed = new ByteArrayOutputStream();
		new DataOutputStream(signed).writeLong(expiry);
		signed.write(sessionKey);
		// The 160-byte block has byte 0 as 0, byte 1 as 1, bytes 2 to 126 as 0xFF and byte 127 as
		// 0. Bytes 128 to 159 get the SHA-256 digest of the 8-byte expiry followed by the session
		// key.
		byte[] block = new byte[160];
		for (int index = 2; index < 127; ++index) {
			block[index] = -1;
		}

		block[1] = 1;
		System.arraycopy(MessageDigest.getInstance("SHA-256").digest(signed.toByteArray()), 0, block, 128, 32);
		BigInteger signature = new BigInteger(1, block).modPow(new BigInteger((String) lines.get(1), 16),
						new BigInteger((String) lines.get(0), 16));
		byte[] bytes = new byte[160];
		// toByteArray may add a sign byte or drop leading zeros, so the value is right-aligned
		// into 160 bytes. 161 bytes copy from offset 1; 158 bytes land at offset 2 behind two
		// zeros.
		byte[] value = signature.toByteArray();
		int count = Math.min(value.length, 160);
		System.arraycopy(value, value.length - count, bytes, 160 - count, count);
		return Page.toInts(bytes, 0, 160);
	}

	static void offerKey(long expiry, int[] signature, byte[] sessionKey) throws Exception {
		Messenger.probingServers = false;
		Page.serverIndex = 0;
		Page.sessionKey = Page.toInts(sessionKey, 0, 128);
		Page.keySignature = signature;
		Page.keyTimestamp = expiry;
		// Cleared first, so the assertions after each call see what this request left rather than
		// an earlier offer's result.
		Page.encryptedSecret = null;
		Object[] values = new Object[60];
		values[53] = "http://127.0.0.1:8000/index.html";
		BrowserScreen.request(values, new int[60]);
	}

	@Test
	public void keyCheckAcceptsOnlyAFreshKeyWithTheServersSignature() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		byte[] key = new byte[128];
		// A 1024-bit modulus has its top bit set, so toByteArray gives 129 bytes with a leading
		// zero; copying from modulus.length - 128 keeps the last 128.
		byte[] modulus = ((RSAPrivateKey) generator.generateKeyPair().getPrivate()).getModulus().toByteArray();
		System.arraycopy(modulus, modulus.length - 128, key, 0, 128);
		long future = System.currentTimeMillis() + 3600000L;
		offerKey(future, sign(future, key), key);
		assertNotNull(Page.encryptedSecret);
		assertNotNull(Page.sessionKey);

		int[] forged = sign(future, key);
		forged[20] ^= 1;
		offerKey(future, forged, key);
		assertNull(Page.encryptedSecret);
		assertNull(Page.sessionKey);

		long past = System.currentTimeMillis() - 1000L;
		offerKey(past, sign(past, key), key);
		assertNull(Page.encryptedSecret);
		assertNull(Page.sessionKey);
	}

	static Page assertFails(String url) throws Exception {
		long start = System.currentTimeMillis();
		Page page = Servers.open(url);
		// State 6 with the title of text 144 marks a failed page; the 20 s bound checks that the
		// load ended rather than hung.
		assertEquals(6, page.loadState);
		assertEquals(Page.text(144), page.title);
		assertTrue(System.currentTimeMillis() - start < 20000L);
		return page;
	}

	@Test
	public void pageFailsWhenTheStandInIsStopped() throws Exception {
		// The failure code, then the exception on a line of its own.
		java.util.Vector boxes = PageTest.boxes(assertFails("http://127.0.0.1:8000/index.html"));
		Object[] second = (Object[]) boxes.elementAt(1);
		assertTrue(((String) second[0]).startsWith("java.net."));
		assertEquals(2, ((int[]) second[1])[0]);
	}

	@Test
	public void pageFailsWhenTheStandInSignsWithAnotherKey() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// 1280 bits is the size of sign's 160-byte block, and the file keeps sign's layout:
		// modulus, then private exponent, as hex lines.
		generator.initialize(1280);
		RSAPrivateKey key = (RSAPrivateKey) generator.generateKeyPair().getPrivate();
		FileWriter out = new FileWriter("target/foreign.key");
		out.write(key.getModulus().toString(16) + "\n" + key.getPrivateExponent().toString(16) + "\n");
		out.close();
		Servers.startWeb();
		Servers.startProxy(8070, 8071, "target/foreign.key");
		assertFails("http://127.0.0.1:8000/index.html");
	}

	// A relay on the JAD's socket address flips one byte of the first packet the stand-in sends.
	@Test
	public void pageFailsWhenAPacketMacIsWrong() throws Exception {
		Servers.startWeb();
		Servers.startProxy(9070, 9071, "stubs/signing.key");
		final ServerSocket relay = new ServerSocket(8070);
		// Loops until relay.close in the finally makes accept throw. Each connection gets its own
		// socket to port 9070 and two copying threads; -1 never falls inside a read, so only
		// replies are altered.
		Thread thread = new Thread() {
			public void run() {
				try {
					while (true) {
						final Socket client = relay.accept();
						final Socket server = new Socket("127.0.0.1", 9070);
						new Thread() {
							public void run() {
								pipe(client, server, -1);
							}
						}.start();
						new Thread() {
							public void run() {
								pipe(server, client, 15);
							}
						}.start();
					}
				} catch (Exception e) {
				}
			}
		};
		thread.start();
		try {
			Page.preferHttp = false;
			assertFails("http://127.0.0.1:8000/index.html");
		} finally {
			relay.close();
		}
	}

	// Copies from one socket to the other; in a session answer (first byte 3) flips byte `flip`.
	static void pipe(Socket from, Socket to, int flip) {
		try {
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			byte[] buffer = new byte[4096];
			int first = -1;
			for (int position = 0, count; (count = in.read(buffer)) > 0; position += count) {
				first = position == 0 ? buffer[0] : first;
				// flip counts from the stream's start: reads of 10 then 20 bytes put byte 15 in
				// the second read, at buffer[5].
				if (first == 3 && flip >= position && flip < position + count) {
					buffer[flip - position] ^= 1;
				}

				out.write(buffer, 0, count);
				out.flush();
			}
		} catch (Exception e) {
		}

		// Closing both sockets also ends the pipe running the other way, whose read then fails.
		try {
			from.close();
			to.close();
		} catch (Exception e) {
		}
	}
}
