/*
 * Records from the AudioRecorder applet in a Page window to a VideoServer or a ScriptedServer, and
 * checks the ready, timeout and error callbacks that the page prints.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The AudioRecorder applet in the page, recording from the sound-card stand-in to the video server replacement. */
public class RecorderTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Page page;
	private int mark;

	@Before
	public void open() throws Exception {
		mark = PageOutput.mark();
		page = PageOutput.open("AudioRecorder", "onAudioRecorderReady=ready", "onAudioRecorderTimeout=timeout",
				"onAudioRecorderError=failed");
		assertTrue(PageOutput.await("ready()", mark, 10000));
	}

	@After
	public void close() {
		page.close();
	}

	@Test
	public void recordingSendsPcmuChunksToTheServerUntilItsTimeout() throws Exception {
		int port = ScriptedServer.freePort();
		VideoServer server = new VideoServer(port, folder.getRoot(), false);
		server.start();
		try {
			// The first device listed is the default one, and the recorder counts as configured
			// only after a device is chosen.
			assertTrue(page.call("getAllInputDevices").startsWith("default"));
			assertEquals("false", page.call("isConfigured"));
			page.call("setInputDevice 0");
			assertEquals("true", page.call("isConfigured"));
			mark = PageOutput.mark();
			// The trailing 2 is startRecording's second argument; the recording then ends by
			// itself with the timeout() callback.
			page.call("startRecording rtsp://127.0.0.1:" + port + "/rec1 2");
			assertEquals("true", page.call("isRecording"));
			assertTrue(PageOutput.await("timeout()", mark, 10000));
			assertEquals("false", page.call("isRecording"));
			// The pause lets the last chunks reach the file; after that its size must not change,
			// which shows that sending stopped at the timeout.
			Thread.sleep(500);
			long recorded = new File(folder.getRoot(), "rec1").length();
			assertTrue("recorded " + recorded, recorded >= 480); // mu-law chunks of up to 480 bytes
			Thread.sleep(500);
			assertEquals(recorded, new File(folder.getRoot(), "rec1").length());
		} finally {
			server.close();
		}
	}

	@Test
	public void refusedOrUnreachableServerGivesTheErrorCallback() throws Exception {
		page.call("setInputDevice 0");
		ScriptedServer script = new ScriptedServer("RTSP/1.0 403 Forbidden\r\nCSeq: 1\r\n\r\n");
		mark = PageOutput.mark();
		page.call("startRecording " + script.url("rec2") + " 2");
		// When the RTSP answer is not 200, the error message carries the server's status line.
		assertTrue(PageOutput.await("failed(\"Could not connect to receiver: RTSP/1.0 403 Forbidden\")", mark, 10000));
		assertEquals("false", page.call("isRecording"));

		// Nothing listens on this port, so the error callback starts with the socket's refusal
		// message.
		int port = ScriptedServer.freePort();
		page.call("startRecording rtsp://127.0.0.1:" + port + "/rec3 2");
		assertTrue(PageOutput.await("failed(\"Connection refused", mark, 10000));
	}
}
