import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Pages loaded from the proxy stand-in through BrowserScreen's protocol, over each transport.
public class LoadTest {
	@BeforeClass
	public static void startAll() throws Exception {
		Servers.startAll("load");
	}

	@AfterClass
	public static void stopAll() throws Exception {
		Servers.stopAll();
	}

	static void checkIndex(Page page) {
		assertEquals(page.getCommandUrl(), 5, page.loadState);
		assertEquals("Sample index", page.title);
		assertEquals("http://127.0.0.1:8000/index.html", page.url);
		assertEquals("http://127.0.0.1:8000/page2.html", page.getCommandUrl());
		assertTrue(page.getContentHeight() > 3 * Page.screenHeight);
		// The page's end came in a later packet than its start (it deflates to more than 1012 bytes).
		page.scrollBy(0, page.getContentHeight(), false, true);
		assertEquals("#top", page.getCommandUrl());
	}

	@Test
	public void socketTransportLoadsPagesWithTheKeptDictionary() throws Exception {
		Servers.fresh();
		Page.preferHttp = false;
		checkIndex(Servers.open("http://127.0.0.1:8000/index.html"));
		assertEquals(1, Page.transportMode);
		BrowserScreen decompressor = Page.activeConnection.prevScreen;
		Page second = Servers.open("http://127.0.0.1:8000/page2.html");
		assertEquals("Second page", second.title);
		assertSame(decompressor, Page.activeConnection.prevScreen);
		checkIndex(Servers.open("http://127.0.0.1:8000/index.html"));
	}

	@Test
	public void httpTransportLoadsPagesWithTheKeptDictionary() throws Exception {
		Servers.fresh();
		Page.preferHttp = true;
		checkIndex(Servers.open("http://127.0.0.1:8000/index.html"));
		assertEquals(2, Page.transportMode);
		BrowserScreen decompressor = Page.savedDecompressor;
		// Each request here opens its own connection with keys from the request counter; as the
		// session's 257th, both of the counter's bytes go into the keys, as into the header.
		Page.requestCounter = 256;
		assertEquals("Second page", Servers.open("http://127.0.0.1:8000/page2.html").title);
		assertSame(decompressor, Page.savedDecompressor);
		checkIndex(Servers.open("127.0.0.1:8000/index.html"));
	}
}
