/*
 * Replacement for the JPEG codec that old JDKs shipped as com.sun.image.codec.jpeg:
 * only what the player calls, encoding through javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

public class JPEGCodec {

	public static JPEGImageEncoder createJPEGEncoder(OutputStream dest) {
		return new JPEGImageEncoder(dest);
	}
}
