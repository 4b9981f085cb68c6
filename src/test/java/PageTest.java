/*
 * Opens each applet kind in a Page window and waits for its ready callback; it also checks the
 * player's log file and that a player without PLAYER_VERSION still closes.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PageTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void mediaPlayerStartsReadyAndLogsToItsFile() throws Exception {
		int mark = PageOutput.mark();
		Page page = PageOutput.open("MediaPlayer", "ID=start1", "PLAYER_VERSION=1",
				"LOGFILE=" + folder.getRoot() + "/%name.log", "onPlayerReady=ready_start1");
		assertTrue(PageOutput.await("ready_start1()", mark, 10000));
		// Page.call takes the first word as the method and the rest as its one String argument.
		page.call("log written by the page");
		page.close();
		String log = new String(Files.readAllBytes(new File(folder.getRoot(), "start1.log").toPath()));
		assertTrue(log, log.contains("INFO [start1] written by the page\n"));
	}

	@Test
	public void mediaPlayerWithoutVersionStillCloses() throws Exception {
		final Page page = PageOutput.open("MediaPlayer", "ID=start2");
		// The close runs on a daemon thread joined for five seconds, so a hang fails the test
		// instead of blocking the run.
		Thread close = new Thread(page::close);
		close.setDaemon(true);
		close.start();
		close.join(5000);
		assertFalse(close.isAlive());
	}

	@Test
	public void recorderAndExporterCallTheirReadyCallbacks() throws Exception {
		int mark = PageOutput.mark();
		Page recorder = PageOutput.open("AudioRecorder", "onAudioRecorderReady=recorderReady");
		Page exporter = PageOutput.open("MediaExporter", "onExporterReady=exporterReady");
		assertTrue(PageOutput.await("exporterReady()", mark, 10000));
		assertTrue(PageOutput.await("recorderReady()", mark, 10000));
		recorder.close();
		exporter.close();
	}
}
