/*
 * Runs the HTTP downloader against a local JDK HttpServer that echoes the request path and the
 * X-Tv header. It covers synchronous string and file downloads and the async forms, which deliver
 * results as events to listeners chosen by argument type. It also covers failures, which give
 * null, false or an event marked unsuccessful.
 */
package com.galvotec.products.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EventObject;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TTommHttpDownloaderTest {
	private HttpServer FServer;
	private String FUrl;
	private final Map<String, String> FHeaders = Map.of("X-Tv", "7");

	@Before
	public void SetUp() throws Exception {
		// Port 0 lets the system choose a free port, which is read back when FUrl is built.
		FServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		FServer.createContext("/", exchange -> {
			// The body is "path <path>" and "header <value>" on two lines; the header reads null
			// when it is absent.
			byte[] body = ("path " + exchange.getRequestURI().getPath() + "\nheader " + exchange.getRequestHeaders().getFirst("X-Tv"))
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		FServer.start();
		FUrl = "http://localhost:" + FServer.getAddress().getPort() + "/list";
	}

	@After
	public void TearDown() {
		FServer.stop(0);
	}

	/** Collects the events of the argument type it names. */
	private static class Listener implements ITommEvent {
		private final String FType;
		/**
		 * Events arrive on download threads, so a blocking queue hands them to the test thread.
		 */
		private final BlockingQueue<EventObject> FEvents = new LinkedBlockingQueue<EventObject>();

		Listener(String type) {
			FType = type;
		}

		@Override
		public void OnGetEvent(Object sender, EventObject e) {
			FEvents.add(e);
		}

		@Override
		public String GetEventArgType() {
			return FType;
		}

		EventObject Next() throws InterruptedException {
			// A missing event comes back as null after 10 s, and the test's cast or assert on it
			// then fails.
			return FEvents.poll(10, TimeUnit.SECONDS);
		}
	}

	@Test
	public void DownloadsStringsAndFilesWithHeadersAndDispatchesByArgumentType() throws Exception {
		// The string result has no line break, "path /list" joined to "header 7", while the file
		// download below keeps it.
		assertEquals("path /listheader 7", TTommHttpDownloader.DownloadString(FUrl, null, FHeaders));
		File file = File.createTempFile("download", ".txt");
		// The longer old content shows that the download replaces the file instead of writing over
		// its start.
		Files.writeString(file.toPath(), "an older and longer file");
		assertTrue(TTommHttpDownloader.DownloadFile(FUrl, file.getPath(), null, FHeaders));
		assertEquals("path /list\nheader 7", Files.readString(file.toPath()));

		TTommHttpDownloader downloader = new TTommHttpDownloader();
		// The type name is given in lowercase yet still matches, so matching ignores case.
		Listener strings = new Listener("tondownloadstringcomplete");
		Listener files = new Listener("TOnDownloadFileComplete");
		downloader.AddTommEventListener(strings);
		downloader.AddTommEventListener(files);
		downloader.DownloadStringAsync(FUrl + "/a", null, FHeaders);
		TTommHttpDownloader.TOnDownloadStringComplete text = (TTommHttpDownloader.TOnDownloadStringComplete) strings.Next();
		assertTrue(text.IsSuccess());
		assertEquals("path /list/aheader 7", text.GetResult());
		// Null headers reach the server with no X-Tv, which is why the body reads "header null".
		downloader.DownloadFileAsync(FUrl + "/b", file.getPath(), null, null);
		assertTrue(((TTommHttpDownloader.TOnDownloadFileComplete) files.Next()).IsSucess());
		assertEquals("path /list/b\nheader null", Files.readString(file.toPath()));
		// Each event went only to the listener of its own type, leaving both queues empty.
		assertTrue(strings.FEvents.isEmpty());
		assertTrue(files.FEvents.isEmpty());
	}

	@Test
	public void FailuresGiveNullOrFalse() throws Exception {
		int closed;
		// The port is taken and then the socket is closed, so nothing listens there during the
		// failure checks.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		String file = File.createTempFile("download", ".txt").getPath();
		assertNull(TTommHttpDownloader.DownloadString("not a url"));
		assertFalse(TTommHttpDownloader.DownloadFile("not a url", file, null, null));
		assertNull(TTommHttpDownloader.DownloadString("http://localhost:" + closed + "/list"));
		assertFalse(TTommHttpDownloader.DownloadFile("http://localhost:" + closed + "/list", file, null, null));
		assertNull(TTommHttpDownloader.DownloadString(FUrl, new TTommProxy("localhost", closed), null));
		// Port 70000 lies outside the 0–65535 range, so the proxy setup fails.
		assertFalse(TTommHttpDownloader.DownloadFile(FUrl, file, new TTommProxy("localhost", 70000), null));

		TTommHttpDownloader downloader = new TTommHttpDownloader();
		Listener strings = new Listener("TOnDownloadStringComplete");
		downloader.AddTommEventListener(strings);
		// An async failure still fires an event, with success false and a null result.
		downloader.DownloadStringAsync("http://localhost:" + closed + "/list", null, null);
		TTommHttpDownloader.TOnDownloadStringComplete text = (TTommHttpDownloader.TOnDownloadStringComplete) strings.Next();
		assertFalse(text.IsSuccess());
		assertNull(text.GetResult());
	}
}
