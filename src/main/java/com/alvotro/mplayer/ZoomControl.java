/*
 * Shows a magnified video frame with a thumbnail navigator. The mouse wheel moves a zoom factor
 * between a minimum (screen height divided by image height) and 2.0. A viewport box inside a
 * thumbnail, which takes a third of the screen in the bottom-right corner, is dragged to pan. All
 * handlers share the image rectangle (scaled size and offset), the thumbnail, the viewport box and
 * the close button, which calculateZoomRectangles recomputes. The screen rectangle, canvas, image
 * and listener must be set before events or painting arrive.
 */
package com.alvotro.mplayer;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;

class ZoomControl implements MouseListener, MouseMotionListener, MouseWheelListener {

	
	/**
	 * Step added per wheel notch: a negative rotation adds it and a positive one subtracts it.
	 */
	private static final float imageZoomFactorDX = 0.05f;
	private Canvas canvas;
	

	private Rectangle screenRect;
	private BufferedImage image;
	/**
	 * Zero means no aspect correction: above 1 narrows the scaled width, below 1 shortens the
	 * scaled height.
	 */
	private float pixelAspectRatio=0.0f;
	/**
	 * Size of the scaled image, with its offset relative to the screen; calculateZoomRectangles
	 * keeps the offset between screen minus image size and zero.
	 */
	private Rectangle imageRect = new Rectangle(0, 0, 1, 1);
	private Point currentMousePos = new Point(0, 0);
	private Point lastDraggedMousePos = new Point(0, 0);
	/**
	 * Where the press landed inside littleRect, so a drag moves the box by the same amount as the
	 * cursor instead of snapping its corner to the cursor.
	 */
	private Point mouseInLittleRectClickPos = new Point(0, 0);
	private boolean isMouseLeftButtonPressed = false;
	/**
	 * Overwritten on each calculateImageZoomFactor call with screen height / image height, so the
	 * unzoomed image fills the screen vertically.
	 */
	private float minImageZoomFactor = 0.1f;
	private final float maxImageZoomFactor = 2.0f;
	/**
	 * Thumbnail in screenRect's coordinates; paint subtracts screenRect.x/y before drawing.
	 */
	private Rectangle smallRect = new Rectangle(0, 0, 1, 1);
	private Rectangle littleRect = new Rectangle(0, 0, 1, 1);
	private float imageZoomFactor = 1.5f;
	/**
	 * Kept 12x12 and placed just above the thumbnail's top-right corner.
	 */
	private Rectangle closeButtonRect = new Rectangle(0, 0, 12, 12);

	private boolean isZoom=false;
	private MediaPlayerListener listener;

	
	public void setMediaPlayerListener(MediaPlayerListener listener){
		this.listener = listener;
	}
	
	public void setScreenRect(Rectangle screenRect){
		this.screenRect = screenRect;
	}
	public void setCanvas(Canvas canvas){
		this.canvas =canvas;
	}
	
	public void setIm(BufferedImage image){
		this.image = image;
	}
	
	
	public void setPixelAspectRatio(float pixelAspectRatio){
		this.pixelAspectRatio = pixelAspectRatio;
	}
	
	public Rectangle getSmallRect(){
		return smallRect;
	}
	
	/**
	 * Clicks on the viewport box or close button are swallowed; every other click goes to the
	 * listener. Both rectangles are tested whether or not zoom is on.
	 */
	public void mouseClicked(MouseEvent evt){
		currentMousePos.setLocation(evt.getX(), evt.getY());
		if (!(littleRect.contains(currentMousePos) || closeButtonRect
				.contains(currentMousePos))) {
			listener.mouseClicked(evt, true);
		}
	}

	/**
	 * A left press inside littleRect starts a pan. A press on the close button only clears the
	 * zoom flag.
	 */
	public void mousePressed(MouseEvent evt){
		currentMousePos.setLocation(evt.getX(), evt.getY());
		if (evt.getButton() == MouseEvent.BUTTON1) {
			if (littleRect.contains(currentMousePos)) {
				isMouseLeftButtonPressed = true;
				mouseInLittleRectClickPos.setLocation(
						currentMousePos.x - littleRect.x, currentMousePos.y
								- littleRect.y);
				lastDraggedMousePos.setLocation(currentMousePos);
				calculateZoomRectangles();
			}
			if (closeButtonRect.contains(currentMousePos)) {
				isZoom = false;
			}
		}
	 }

	public void mouseReleased(MouseEvent evt){
		if (evt.getButton() == MouseEvent.BUTTON1) {
			isMouseLeftButtonPressed = false;
			canvas.setCursor(Cursor
					.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}

	public void mouseEntered(MouseEvent evt){
		canvas.repaint(); 
	}

	public void mouseExited(MouseEvent evt){
		canvas.repaint();
	}

	/**
	 * Panning needs zoom on and a press that began inside littleRect; the cursor position becomes
	 * the new drag anchor.
	 */
	public void mouseDragged(MouseEvent evt){
		currentMousePos.setLocation(evt.getX(), evt.getY());
		if (isZoom && isMouseLeftButtonPressed) {
			lastDraggedMousePos.setLocation(currentMousePos);
			calculateZoomRectangles();
			canvas.repaint();
			canvas.setCursor(Cursor
					.getPredefinedCursor(Cursor.MOVE_CURSOR));
		}
	}

	public void mouseMoved(MouseEvent evt){
		currentMousePos.setLocation(evt.getX(), evt.getY());
		int cursorType = Cursor.DEFAULT_CURSOR;
		if (isZoom) {
			if (littleRect.contains(currentMousePos)) {
				cursorType = Cursor.MOVE_CURSOR;
			}
			if (closeButtonRect.contains(currentMousePos)) {
				cursorType = Cursor.HAND_CURSOR;
			}
		}
		canvas.setCursor(Cursor.getPredefinedCursor(cursorType));
	}

	/**
	 * Rectangles are refreshed first so the thumbnail matches the current screen before the factor
	 * changes and the image is rescaled.
	 */
	public void mouseWheelMoved(MouseWheelEvent evt){
		calculateZoomRectangles();
		int rotation = evt.getWheelRotation();
		if (rotation < 0) {
			// calculate and set zoom factor
			calculateImageZoomFactor(imageZoomFactorDX);
		} else if (rotation > 0) {
			calculateImageZoomFactor(-imageZoomFactorDX);
		}
		calculateImageRectSize();
		canvas.repaint();
	}

	public boolean isZoomed(){
		return isZoom;
	}
	
	public float getImageZoomFactor(){
		return imageZoomFactor;
	}
	
	
	/**
	 * The Rectangle packs edges, not a size: width and height hold the right and bottom edges in
	 * image pixels. Example: offset x -200, zoom 2, screen 800 wide, prx 1 gives x 100 and right
	 * edge (200+800)/2 = 500.
	 */
	public Rectangle getPartRect(){
		float prx = 1.0f;
		float pry = 1.0f;
		// Undoes the aspect shrink from calculateImageRectSize so edges are in source pixels.
		if (pixelAspectRatio > 1.0) {
			prx = pixelAspectRatio;
		} else if (pixelAspectRatio < 1.0f && pixelAspectRatio!=0) {
			pry = 1.0f / pixelAspectRatio;
		}

		return  new Rectangle((int)(prx*-imageRect.x/imageZoomFactor),(int)(pry*-imageRect.y/imageZoomFactor),
				(int)(prx*(-imageRect.x+screenRect.width)/imageZoomFactor),(int)(pry*(-imageRect.y + screenRect.height)/ imageZoomFactor));
	}
	
	
	/**
	 * Draws the overlay only when the scaled image size differs from the screen size. It draws the
	 * whole frame into the thumbnail, then the optional drawable, then four bands (top, right,
	 * bottom, left) around littleRect, then the borders and an X-shaped close button.
	 */
	public Boolean paint(Graphics g,Drawable drawable){
	 
		Boolean isZoomed=false;
		if (imageRect.width != screenRect.width
				|| imageRect.height != screenRect.height) {

			isZoomed=true;
			
			g.drawImage(image, smallRect.x - screenRect.x, smallRect.y
					- screenRect.y, smallRect.width, smallRect.height, null);

			
			if (drawable!=null) {
				drawable.draw(g, new Rectangle( smallRect.x - screenRect.x, smallRect.y
						- screenRect.y, smallRect.width, smallRect.height));
			}
			
			
			// Alpha 200 dims the thumbnail outside the viewport box.
			g.setColor(new Color(100, 100, 100, 200));
			g.fillRect( smallRect.x - screenRect.x, smallRect.y
					- screenRect.y, smallRect.width, littleRect.y
					- smallRect.y);
			g.fillRect( littleRect.x + littleRect.width
					- screenRect.x, smallRect.y - screenRect.y, smallRect.x
					+ smallRect.width
					- (littleRect.x + littleRect.width),
					smallRect.height);
			g.fillRect( smallRect.x - screenRect.x,
					littleRect.y + littleRect.height - screenRect.y,
					smallRect.width, smallRect.y + smallRect.height
							- (littleRect.y + littleRect.height));
			g.fillRect( smallRect.x - screenRect.x,
					smallRect.y - screenRect.y, littleRect.x
							- smallRect.x, smallRect.height);

			g.setColor(Color.GREEN);
			// draw small rectangle borders:
			g.drawRect( smallRect.x - screenRect.x, smallRect.y
					- screenRect.y, smallRect.width, smallRect.height);

			// draw close button:
			g.drawRect( closeButtonRect.x - screenRect.x, closeButtonRect.y
					- screenRect.y, closeButtonRect.width,
					closeButtonRect.height);
			g.drawLine( closeButtonRect.x - screenRect.x, closeButtonRect.y
					- screenRect.y, closeButtonRect.x - screenRect.x
					+ closeButtonRect.width, closeButtonRect.y
					- screenRect.y + closeButtonRect.height);
			g.drawLine( closeButtonRect.x - screenRect.x, closeButtonRect.y
					- screenRect.y + closeButtonRect.height,
					closeButtonRect.x - screenRect.x + closeButtonRect.width,
					closeButtonRect.y - screenRect.y);

			// draw little green rectangle borders:
			g.drawRect( littleRect.x - screenRect.x, littleRect.y
					- screenRect.y, littleRect.width, littleRect.height);
		}
		return isZoomed;
	}

	 
	/**
	 * Steps: place rectangles, re-clamp the factor with a zero step, scale the image, then place
	 * rectangles again, because littleRect depends on the new image width. Example: a 1920x1080
	 * image on a 1280x720 screen while unzoomed gives factor 0.667 and a 1280x720 image, so paint
	 * draws nothing.
	 */
	public void calculateImageRectSize() {

		if (image == null) {
			System.out.println("im is null");
			return;
		}

		calculateZoomRectangles();

		calculateImageZoomFactor(0);

		Rectangle imRect = new Rectangle();

		imRect.width = (int) (image.getWidth() * imageZoomFactor);
		imRect.height = (int) (image.getHeight() * imageZoomFactor);

		if (pixelAspectRatio > 1.0) {
			imRect.width = (int) (imRect.width / pixelAspectRatio);
		} else if (pixelAspectRatio < 1.0f && pixelAspectRatio!=0) {
			imRect.height = (int) (imRect.height * pixelAspectRatio);
		}
		imageRect.width = imRect.width;
		imageRect.height = imRect.height;

		calculateZoomRectangles();
	}

	
	/**
	 * Example with minimum 0.667 and zoom off: wheel up gives 0.717, at least min+0.01, so zoom
	 * turns on. Wheel down from there gives 0.667, below min+0.01, so the factor snaps to the
	 * minimum and zoom turns off.
	 */
	private void calculateImageZoomFactor(float step) {
		if (image == null) {
			System.out.println("im is null");
			return;
		}

		minImageZoomFactor = (float) screenRect.height
				/ (float) image.getHeight();

		float newImageZoomFactor = imageZoomFactor;

		boolean newIsZoom = isZoom;

		if (!isZoom) {
			newIsZoom = true;
			newImageZoomFactor = minImageZoomFactor;
		}

		// If the minimum is already 2.0 or more, zoom is turned off and the factor is left as it
		// was.
		if (minImageZoomFactor < maxImageZoomFactor) {
			newImageZoomFactor += step;
			// clamp to the zoom limits
			if (newImageZoomFactor > maxImageZoomFactor) {
				newImageZoomFactor = maxImageZoomFactor;
			} else {
				if (newImageZoomFactor < minImageZoomFactor + 0.01f) {
					newImageZoomFactor = minImageZoomFactor;
					newIsZoom = false;
				}
			}
			imageZoomFactor = newImageZoomFactor;
			isZoom = newIsZoom;
		} else {
			// minimum zoom already reaches the maximum: disable zoom
			isZoom = false;
		}
	}

	/**
	 * The thumbnail is a third of the screen, 3 px in from the bottom-right corner. Zero sizes
	 * return early, before the divisions below.
	 */
	private void calculateZoomRectangles() {
		smallRect.width = screenRect.width / 3;
		smallRect.height = screenRect.height / 3;
		smallRect.x = screenRect.x + screenRect.width - smallRect.width
				- 3;
		smallRect.y = screenRect.y + screenRect.height - smallRect.height
				- 3;

		closeButtonRect.x = smallRect.x + smallRect.width
				- closeButtonRect.width;
		closeButtonRect.y = smallRect.y - closeButtonRect.height;

		if (smallRect.width == 0 || smallRect.height == 0) {
			return;
		}

		Point imPos = new Point();
		// inverse scale (small rect to full screen rect)
		imPos.x = -(lastDraggedMousePos.x - mouseInLittleRectClickPos.x - smallRect.x)
				* imageRect.width / smallRect.width;
		imPos.y = -(lastDraggedMousePos.y - mouseInLittleRectClickPos.y - smallRect.y)
				* imageRect.width / smallRect.width;

		// Clamps the offset so the image edges stay outside the screen edges.
		if (imPos.x > 0) {
			imPos.x = 0;
		} else if (imPos.x + imageRect.width < screenRect.width) {
			imPos.x = screenRect.width - imageRect.width;
		}
		if (imPos.y > 0) {
			imPos.y = 0;
		} else if (imPos.y + imageRect.height < screenRect.height) {
			imPos.y = screenRect.height - imageRect.height;
		}

		// set image rect position:
		imageRect.x = imPos.x;
		imageRect.y = imPos.y;

		// calculate little rect position:
		// direct scale:
		littleRect.x = smallRect.x - imageRect.x * smallRect.width
				/ imageRect.width;
		littleRect.y = smallRect.y - imageRect.y * smallRect.width
				/ imageRect.width;
		littleRect.width = screenRect.width * smallRect.width
				/ imageRect.width;
		littleRect.height = screenRect.width * smallRect.height
				/ imageRect.width;
	 
	}

}
