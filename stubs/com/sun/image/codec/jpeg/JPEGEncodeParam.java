/*
 * Replacement for com.sun.image.codec.jpeg: the encoding settings, the quality alone.
 */
package com.sun.image.codec.jpeg;

public class JPEGEncodeParam {
	float quality = 0.75f;

	public void setQuality(float quality, boolean forceBaseline) {
		this.quality = quality;
	}
}
