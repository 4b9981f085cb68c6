/*
 * Something that paints itself into a given rectangle.
 */
package com.alvotro.mplayer;

import java.awt.Graphics;
import java.awt.Rectangle;

interface Drawable {
	void draw(Graphics g, Rectangle r);
}
