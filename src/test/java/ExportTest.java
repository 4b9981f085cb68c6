/*
 * Checks exports from the MediaExporter applet in a Page window, and from the library's exporter
 * directly, against a VideoServer that serves the temporary folder or a ScriptedServer that
 * replays fixed replies. Each export moves the PageOutput mark, so an await sees only the callback
 * lines printed after that mark. A chunk callback with total 0 ends an export: progress 100 and a
 * null message on success, or progress 0 and an error text on failure.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.alvotro.mplayer.MediaExporterListener;

/** The MediaExporter applet in the page, and the library's exporter, against the video server replacement. */
public class ExportTest {
	/**
	 * Status reply the exporter reads first; the data chunks follow on the same connection.
	 */
	private static final String OK = "RTSP/1.0 200 OK\r\nCSeq: 1\r\n\r\n";
	/**
	 * A chunk with no data and 100% progress, which closes a scripted export so that it reports
	 * chunk(0,100,null).
	 */
	private static final String END = "Content-Length: 0\r\nX-Progress: 100%\r\n\r\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Page page;
	private int mark;
	private VideoServer server;
	private byte[] clip = new byte[600000];
	private File out;

	@Before
	public void open() throws Exception {
		// The fixed seed gives the same 600000 bytes on each run, and this file is what
		// VideoServer serves as clip.mov.
		new Random(7).nextBytes(clip);
		Files.write(new File(folder.getRoot(), "clip.mov").toPath(), clip);
		out = new File(folder.getRoot(), "out.mov");
		mark = PageOutput.mark();
		page = PageOutput.open("MediaExporter", "onExporterReady=ready", "onNewDataChunk=chunk");
		assertTrue(await("ready()"));
	}

	@After
	public void close() throws Exception {
		page.close();
		if (server != null) {
			server.close();
		}
	}

	private boolean await(String text) throws InterruptedException {
		return PageOutput.await(text, mark, 10000);
	}

	/** Starts the video server replacement on the test folder; gives its URL base. */
	private String serve(boolean sign) throws Exception {
		int port = ScriptedServer.freePort();
		server = new VideoServer(port, folder.getRoot(), sign);
		server.start();
		return "rtsp://127.0.0.1:" + port + "/";
	}

	/**
	 * The mark is moved before the export, so later awaits skip the callbacks of an earlier export
	 * in the same test.
	 */
	private boolean export(String url) throws Exception {
		mark = PageOutput.mark();
		return ((MediaExporter)page.getApplet()).startExport(url, out.getPath());
	}

	@Test
	public void exportWritesTheServedBytesWithRisingProgress() throws Exception {
		assertEquals("true", page.call("rtspSupported"));
		assertTrue(export(serve(false) + "clip.mov"));
		assertTrue(await("chunk(0,100,null)"));
		String calls = PageOutput.since(mark);
		// The expected totals grow by 262144 bytes, and each percentage is the total over the file
		// size rounded down: 262144*100/600000 = 43.69 gives 43, and 524288*100/600000 = 87.38
		// gives 87.
		int p1 = calls.indexOf("chunk(262144,43,null)"), p2 = calls.indexOf("chunk(524288,87,null)"),
				p3 = calls.indexOf("chunk(600000,100,null)"), end = calls.indexOf("chunk(0,100,null)");
		assertTrue(calls, p1 >= 0 && p1 < p2 && p2 < p3 && p3 < end);
		assertArrayEquals(clip, Files.readAllBytes(out.toPath()));
	}

	@Test
	public void chunksWithSeekLandAtTheirOffset() throws Exception {
		// The second chunk carries X-Seek: 10, so "xyz" lands at byte 10 after "abc" and the gap
		// is seven zero bytes, 13 bytes in all.
		ScriptedServer script = new ScriptedServer(OK + ScriptedServer.chunk("video/quicktime", "abc", 30)
				+ "Content-Type: video/quicktime\r\nContent-Length: 3\r\nX-Progress: 60%\r\nX-Seek: 10\r\n\r\nxyz" + END);
		export(script.url("clip.mov"));
		assertTrue(await("chunk(0,100,null)"));
		assertEquals("abc\0\0\0\0\0\0\0xyz", new String(Files.readAllBytes(out.toPath()), "ISO-8859-1"));
	}

	@Test
	public void signedMoviePassesOnlyWithItsDsigChunk() throws Exception {
		export(serve(true) + "clip.mov");
		assertTrue(await("chunk(0,100,null)"));
		byte[] signed = Files.readAllBytes(out.toPath());
		// With signing on, the file is the clip followed by 40 more bytes, and bytes 4 to 7 of
		// that tail read "dsig".
		assertEquals(clip.length + 40, signed.length);
		assertEquals("dsig", new String(signed, clip.length + 4, 4, "ISO-8859-1"));

		// X-Signed announces a signed movie, but the data has no dsig part, so the export must end
		// with the signature error.
		ScriptedServer script = new ScriptedServer("RTSP/1.0 200 OK\r\nCSeq: 1\r\nX-Signed: yes\r\n\r\n"
				+ ScriptedServer.chunk("video/quicktime", "movie without its signature", 100) + END);
		export(script.url("clip.mov"));
		assertTrue(await("chunk(0,100,\"Digital signature is missing in the movie. Please contact your system administrator.\")"));
	}

	@Test
	public void serverAndContentErrorsAreReportedAndLeaveNoFile() throws Exception {
		export(serve(false) + "missing.mov");
		// The applet passes the server's reason phrase on as the message, and a failed export
		// leaves no output file.
		assertTrue(await("chunk(0,0,\"Not Found\")"));
		assertTrue(await("download failed"));
		assertFalse(out.exists());

		ScriptedServer script = new ScriptedServer(OK + ScriptedServer.chunk("text/html", "<html>busy</html>", 50) + END);
		export(script.url("clip.mov"));
		assertTrue(await("chunk(0,0,\"Export failed due server issues\")"));
		assertTrue(await("download failed"));
		assertFalse(out.exists());

		// With an empty output path, startExport returns false at once.
		assertFalse(((MediaExporter)page.getApplet()).startExport("rtsp://127.0.0.1:8554/clip.mov", ""));
	}

	@Test
	public void cancelExportStopsTheWriting() throws Exception {
		// The second part is held on the semaphore until the test has cancelled, so the cancel
		// always falls between the two chunks.
		ScriptedServer script = new ScriptedServer(OK + ScriptedServer.chunk("video/quicktime", "first", 10),
				ScriptedServer.chunk("video/quicktime", "second", 20) + END);
		export(script.url("clip.mov"));
		assertTrue(await("chunk(5,10,null)"));
		page.call("cancelExport");
		script.next.release();
		assertTrue(await("download failed"));
		// "first" and "second" make 5 and then 11 bytes, so chunk(11,20,null) would show that
		// writing went on after the cancel.
		assertFalse(PageOutput.since(mark).contains("chunk(11,20,null)"));
		assertFalse(out.exists());
	}

	@Test
	public void libraryExporterReportsProgressAndResultToItsListener() throws Exception {
		final List<String> calls = new CopyOnWriteArrayList<String>();
		com.alvotro.mplayer.MediaExporter exporter = new com.alvotro.mplayer.MediaExporter();
		exporter.setMediaExporterListener(new MediaExporterListener() {
			// The library passes an empty string where the applet prints null, so a success shows
			// nothing after the last comma.
			public void newDataChunk(long totalSize, int progressBar, String errString) {
				calls.add(totalSize + "," + progressBar + "," + errString);
			}
		});
		String base = serve(false);
		assertTrue(exporter.startExport(base + "clip.mov", out.getPath()));
		for (int i = 0; i < 100 && !calls.contains("0,100,"); i++) {
			Thread.sleep(50);
		}
		assertEquals(Arrays.asList("262144,43,", "524288,87,", "600000,100,", "0,100,"), calls);
		assertArrayEquals(clip, Files.readAllBytes(out.toPath()));

		calls.clear();
		exporter.startExport(base + "missing.mov", out.getPath());
		for (int i = 0; i < 100 && calls.isEmpty(); i++) {
			Thread.sleep(50);
		}
		// For the same missing file, the library gives its own message, not the reason phrase that
		// the applet reports.
		assertEquals(Arrays.asList("0,0,Requested video fragment is not available in videoarchive"), calls);
		assertFalse(exporter.startExport("rtsp://127.0.0.1:8554/clip.mov", ""));
	}
}
