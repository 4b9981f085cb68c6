/*
 * Events a player raises for status, frames, buffer range, clicks and finished snapshots; the
 * applet's CallbackListener forwards them to JavaScript.
 */
package com.alvotro.mplayer;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

public interface MediaPlayerListener {
	public void statusChanged(int statusCode);
	
	public void newFrame(long currentTS, long bufferStartTS, long bufferEndTS, BufferedImage image);

	public void bufferChanged(long startTS, long endTS);

	public void mouseClicked(MouseEvent event, boolean isInsideImage);
	
	public void snapshotFinished(); 
}
