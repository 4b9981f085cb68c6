/*
 * Replacement for com.sun.image.codec.jpeg: an image the encoder can't write.
 */
package com.sun.image.codec.jpeg;

public class ImageFormatException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ImageFormatException(String message) {
		super(message);
	}
}
