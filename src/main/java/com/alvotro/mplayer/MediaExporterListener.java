/*
 * Receives export progress; errors arrive as a non-empty errString.
 */
package com.alvotro.mplayer;

public interface MediaExporterListener {
	public void newDataChunk(long totalSize, int progressBar, String errString);
}
