/*
 * Checks the lines LogFormatter builds for player cam7: a time, the level, the id in brackets and
 * the trimmed message, plus the source and stack for a thrown exception. A SocketException gets
 * only its cause, with no stack.
 */
package com.alvotro.mplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.Test;

public class LogFormatterTest {
	private LogFormatter formatter = new LogFormatter("cam7");

	private LogRecord record(String message, Throwable thrown) {
		// A record with an exception is SEVERE, and one without is INFO.
		LogRecord record = new LogRecord(thrown == null ? Level.INFO : Level.SEVERE, message);
		record.setSourceClassName("com.alvotro.mplayer.MediaPlayer");
		record.setSourceMethodName("play");
		record.setThrown(thrown);
		return record;
	}

	@Test
	public void messageLineShowsPlayerIdAndTrimsTheMessage() {
		String line = formatter.format(record("Player initialized \n", null));
		assertTrue(line, line.matches("\\d\\d:\\d\\d:\\d\\d\\.\\d\\d\\d INFO \\[cam7\\] Player initialized\n"));
	}

	@Test
	public void exceptionLineShowsPlayerIdSourceAndStackButNoStackForSocketErrors() {
		String line = formatter.format(record("Failed", new IOException("boom")));
		assertTrue(line, line.contains(" SEVERE [cam7] MediaPlayer:play Failed/boom\n"));
		assertTrue(line, line.contains("LogFormatterTest"));

		SocketException socket = new SocketException();
		socket.initCause(new IOException("reset"));
		line = formatter.format(record("Lost", socket));
		// substring(12) drops the 12-character time HH:mm:ss.SSS; the SocketException has no
		// message, so its class name comes first, then the class and message of its cause.
		assertEquals(" SEVERE [cam7] MediaPlayer:play Lost/java.net.SocketException Caused by java.io.IOException - reset\n",
				line.substring(12));
	}
}
