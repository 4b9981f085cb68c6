/*
 * Plays the archive URL in the MediaPlayer applet inside a Page window, then checks it through
 * page-script calls, the callback lines kept by PageOutput, and counts of canvas pixels painted
 * into an image. open puts the applet class and five callbacks ahead of the test's own parameters.
 * play sets the URL, moves the mark, and waits for status(1) and a first image. Reflection reaches
 * the private zoomControl field and displayFrame method of the canvas, the applet's first
 * component.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The MediaPlayer applet in the page, playing streams of the native media client stand-in. */
public class PlayerTest {
	/**
	 * The start is given in seconds, and the player reports times in milliseconds, so it shows up
	 * as 1700000000000.
	 */
	private static final String ARCHIVE = "rtsp://127.0.0.1:8554/cam1?start=1700000000";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Page page;
	private int mark;

	private void open(String... params) throws Exception {
		// Six fixed slots come first, the applet class and five callbacks, and the test's
		// parameters are copied in after them.
		String[] args = new String[params.length + 6];
		args[0] = "MediaPlayer";
		args[1] = "PLAYER_VERSION=1";
		args[2] = "onPlayerReady=ready";
		args[3] = "onStatusChange=status";
		args[4] = "onNewImage=image";
		args[5] = "onImageClick=click";
		System.arraycopy(params, 0, args, 6, params.length);
		mark = PageOutput.mark();
		page = PageOutput.open(args);
		assertTrue(await("ready()"));
	}

	@After
	public void close() {
		if (page != null) {
			page.close();
		}
	}

	private boolean await(String text) throws InterruptedException {
		return PageOutput.await(text, mark, 10000);
	}

	private String call(String line) throws Exception {
		return page.call(line);
	}

	private long currentTS() throws Exception {
		return Long.parseLong(call("getCurrentTS"));
	}

	/**
	 * The URL is set before the mark, so only callbacks from this play command are awaited.
	 */
	private void play(String url) throws Exception {
		call("setParameter videoURL " + url);
		mark = PageOutput.mark();
		call("sendCommand play");
		assertTrue(await("status(1)"));
		assertTrue(await("image("));
	}

	private Component canvas() {
		return ((java.applet.Applet)page.getApplet()).getComponent(0);
	}

	/** The canvas painted into an image, on the event thread as AWT paints it. */
	private BufferedImage shot() throws Exception {
		final Component canvas = canvas();
		final BufferedImage shot = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
		// invokeAndWait paints on the event thread and returns only after the image is drawn.
		EventQueue.invokeAndWait(() -> canvas.paint(shot.getGraphics()));
		return shot;
	}

	/**
	 * Counts the pixels whose red, green and blue each fall between the matching bytes of rgbMin
	 * and rgbMax; for 0x969600 to 0xFFFF3C that is red and green from 150 to 255 and blue from 0
	 * to 60.
	 */
	private int count(BufferedImage shot, int rgbMin, int rgbMax) {
		int n = 0;
		for (int y = 0; y < shot.getHeight(); y++) {
			for (int x = 0; x < shot.getWidth(); x++) {
				int[] c = {shot.getRGB(x, y) >> 16 & 255, shot.getRGB(x, y) >> 8 & 255, shot.getRGB(x, y) & 255};
				boolean in = true;
				for (int i = 0; i < 3; i++) {
					// Shifts of 16, 8 and 0 pick the red, green and blue byte for i = 0, 1 and 2.
					int shift = 16 - 8 * i;
					in &= c[i] >= (rgbMin >> shift & 255) && c[i] <= (rgbMax >> shift & 255);
				}
				n += in ? 1 : 0;
			}
		}
		return n;
	}

	@Test
	public void playGivesFramesStatusAndTimesFromStart() throws Exception {
		open("ID=play1", "onBufferChange=buffer");
		play(ARCHIVE);
		assertTrue(await("image(1700000000,"));
		assertTrue(await("buffer(1700000000,0,"));
		assertEquals("archive", call("getStreamType"));
		// The middle timestamp must equal the start in milliseconds, and the other two must lie
		// within 99999 ms after it.
		assertTrue(call("getTimestamps"), call("getTimestamps").matches("\\[17000000\\d{5}, 1700000000000, 17000000\\d{5}\\]"));
		assertEquals("0", call("isConnecting"));
		assertTrue(count(shot(), 0xF0F0F0, 0xFFFFFF) > 0); // the bar is painted
	}

	@Test
	public void pauseHoldsTheStreamAndPlayResumesIt() throws Exception {
		open("ID=pause1");
		play(ARCHIVE);
		call("sendCommand pause");
		// The first wait lets frames already under way arrive; after that the time must hold still
		// over 500 ms.
		Thread.sleep(300);
		long held = currentTS();
		Thread.sleep(500);
		assertEquals(held, currentTS());
		mark = PageOutput.mark();
		call("sendCommand play");
		assertTrue(await("status(1)"));
		Thread.sleep(500);
		assertTrue(currentTS() > held);
	}

	@Test
	public void stopEndsTheSessionAndPlayStartsANewOne() throws Exception {
		open("ID=stop1");
		play(ARCHIVE);
		call("sendCommand stop");
		Thread.sleep(300);
		long stopped = currentTS();
		// After stop, the last two timestamps read 0, and the current time keeps its last value
		// until clear sets it to 0.
		assertTrue(call("getTimestamps").endsWith(", 0, 0]"));
		mark = PageOutput.mark();
		Thread.sleep(500);
		assertFalse(PageOutput.since(mark).contains("image("));
		assertEquals(stopped, currentTS());
		call("sendCommand clear");
		assertEquals(0, currentTS());
		play(ARCHIVE);
	}

	@Test
	public void speedJumpAndDirectionChangeTheTimes() throws Exception {
		open("ID=controls1");
		play(ARCHIVE);
		call("setParameter streamSpeed 4");
		long from = currentTS();
		Thread.sleep(1000);
		// At speed 4, one second should move the stream by about 4000 ms; more than 2500 allows
		// for delays.
		assertTrue(currentTS() - from > 2500);

		// The jump target is in seconds, so the time must land within ten seconds after
		// 1800000000000 ms.
		call("setParameter jump2timestamp 1800000000");
		Thread.sleep(500);
		assertTrue(currentTS() >= 1800000000000L && currentTS() < 1800000010000L);

		call("setParameter direction -1");
		// The direction is checked after a pause and a play, and the time must then decrease.
		call("sendCommand pause");
		call("sendCommand play");
		Thread.sleep(300);
		from = currentTS();
		Thread.sleep(500);
		assertTrue(currentTS() < from);
	}

	@Test
	public void stepModeShowsOneFrameForEachPlay() throws Exception {
		open("ID=step1");
		play(ARCHIVE);
		mark = PageOutput.mark();
		call("setParameter stepMode on");
		// Turning step mode on stops playback, which is reported as status(0).
		assertTrue(await("status(0)"));
		long step = currentTS();
		Thread.sleep(300);
		assertEquals(step, currentTS());
		mark = PageOutput.mark();
		call("sendCommand play");
		assertTrue(await("status(0)"));
		// Each play in step mode moves exactly 100 ms and stops again.
		assertEquals(step + 100, currentTS());
	}

	@Test
	public void snapshotWithoutDialogWritesTheJpeg() throws Exception {
		open("ID=snap1", "onSnapshotFinish=snapshotDone");
		play(ARCHIVE);
		File file = new File(folder.getRoot(), "snap.jpg");
		call("setParameter showSnapshotDialog off");
		call("setParameter snapshotFileName " + file);
		call("sendCommand snapshot");
		assertTrue(await("snapshotDone()"));
		BufferedImage image = ImageIO.read(file);
		// The JPEG has the size of the frame, 320 by 240.
		assertEquals(320, image.getWidth());
		assertEquals(240, image.getHeight());
	}

	@Test
	public void metadataTagInfoShowsTheTaggedTextLine() throws Exception {
		open("ID=meta1");
		play(ARCHIVE);
		Thread.sleep(200);
		assertEquals(0, count(shot(), 0x969600, 0xFFFF3C)); // yellow text over the picture
		assertTrue(count(shot(), 0x00A000, 0x60FF60) > 0); // the object's green box
		call("setParameter metadataTagInfo [{\"tag\":\"1\",\"view\":\"text\"}]");
		Thread.sleep(300);
		assertTrue(count(shot(), 0x969600, 0xFFFF3C) > 0);
	}

	@Test
	public void metadataCutShortIsStillPainted() throws Exception {
		open("ID=meta2", "LOGLEVEL=SEVERE");
		play(ARCHIVE);
		call("sendCommand pause");
		call("stop"); // on hold: no repaint on the event thread, which broken data could hang
		Thread.sleep(300);
		byte[] box = {0x01, 0, 1, 0x02, 1, 0x03, 0, 100, 0x04, 0, 100, 0x06, 0, 40, 0x05, 0, 40}; // no sequence end code
		Method displayFrame = com.alvotro.mplayer.MediaPlayer.class.getDeclaredMethod("displayFrame",
				int.class, int.class, int.class, int.class, int.class, int.class, int.class, byte[].class);
		displayFrame.setAccessible(true); // as the native media client calls it
		// The call goes straight to the canvas with the paused stream, so nothing repaints it
		// before the test paints it itself.
		displayFrame.invoke(canvas(), 1700000000, 0, 1700000000, 0, 1700000000, 0, 320 * 240 * 3, box);
		final BufferedImage shot = new BufferedImage(canvas().getWidth(), canvas().getHeight(), BufferedImage.TYPE_INT_RGB);
		// Painting runs on a daemon thread joined for five seconds, so a paint stuck on the short
		// data fails the test instead of hanging it.
		Thread paint = new Thread(() -> canvas().paint(shot.getGraphics()));
		paint.setDaemon(true);
		paint.start();
		paint.join(5000);
		assertFalse(paint.isAlive());
		assertTrue(count(shot, 0xF0F0F0, 0xFFFFFF) > 0);
	}

	private Object zoomControl(String method) throws Exception {
		// The field is declared on com.alvotro.mplayer.MediaPlayer and read from the canvas, so
		// the canvas must be that class.
		Field field = com.alvotro.mplayer.MediaPlayer.class.getDeclaredField("zoomControl");
		field.setAccessible(true);
		Object zoomControl = field.get(canvas());
		// getMethod finds only public methods, and no arguments are passed, so method must name a
		// public method that takes no arguments.
		Method m = zoomControl.getClass().getMethod(method);
		m.setAccessible(true);
		return m.invoke(zoomControl);
	}

	private Rectangle zoom(String method) throws Exception {
		return (Rectangle)zoomControl(method);
	}

	private void mouse(int id, int x, int y) {
		Component c = canvas();
		// Every event carries button 1 down and a click count of 1.
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
	}

	@Test
	public void wheelZoomsDragMovesTheViewAndAClickDoesNot() throws Exception {
		open("ID=zoom1", "WIDTH=400", "HEIGHT=300");
		play(ARCHIVE);
		Rectangle whole = zoom("getPartRect");
		Component c = canvas();
		for (int i = 0; i < 10; i++) {
			// Ten wheel notches of -1 at the centre of the 400 by 300 canvas zoom in, and the part
			// shown becomes smaller than the whole.
			c.dispatchEvent(new MouseWheelEvent(c, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0, 200, 150, 0, false,
					MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1));
		}
		Rectangle zoomed = zoom("getPartRect");
		assertEquals(true, zoomControl("isZoomed"));
		assertTrue(zoomed.width - zoomed.x < whole.width - whole.x);

		// The small rectangle is the thumbnail; dragging inside it by 20 and 15 pixels moves the
		// zoomed part right and down.
		Rectangle thumb = zoom("getSmallRect");
		mouse(MouseEvent.MOUSE_PRESSED, thumb.x + 5, thumb.y + 5);
		mouse(MouseEvent.MOUSE_DRAGGED, thumb.x + 25, thumb.y + 20);
		mouse(MouseEvent.MOUSE_RELEASED, thumb.x + 25, thumb.y + 20);
		Rectangle dragged = zoom("getPartRect");
		assertTrue(dragged.x > zoomed.x && dragged.y > zoomed.y);

		// A press and release without a drag, then a click, all on the thumbnail, may move the
		// view only by rounding and must not send a click callback.
		mouse(MouseEvent.MOUSE_PRESSED, thumb.x + 40, thumb.y + 40);
		mouse(MouseEvent.MOUSE_RELEASED, thumb.x + 40, thumb.y + 40);
		mouse(MouseEvent.MOUSE_CLICKED, thumb.x + 40, thumb.y + 40);
		Rectangle clicked = zoom("getPartRect"); // the same view, but for one thumbnail pixel of rounding
		assertTrue(clicked + " after " + dragged, Math.abs(clicked.x - dragged.x) <= 3 && Math.abs(clicked.y - dragged.y) <= 3);
		assertFalse(PageOutput.since(mark).contains("click("));

		// A click outside the thumbnail reaches the page with its canvas coordinates.
		mouse(MouseEvent.MOUSE_CLICKED, 30, 40);
		assertTrue(await("click(30,40,true)"));

		mouse(MouseEvent.MOUSE_PRESSED, thumb.x + thumb.width - 3, thumb.y - 3); // the close button
		assertEquals(false, zoomControl("isZoomed"));
	}

	@Test
	public void invalidUrlGivesResultCodeAndMessage() throws Exception {
		open("ID=bad1");
		call("setParameter videoURL foo://nowhere/cam1");
		call("sendCommand play");
		// The result code and message are read right after the play command, before status(3) is
		// awaited.
		assertNotEquals("0", call("getResultCode"));
		assertTrue(call("getResultMsg").contains("foo://nowhere/cam1"));
		assertTrue(await("status(3)"));
		// A good play afterwards sets the result code back to 0.
		play(ARCHIVE);
		assertEquals("0", call("getResultCode"));
	}

	@Test
	public void audioOnlyPlaybackReportsItsPosition() throws Exception {
		open("ID=audio1");
		// Only audioURL is set; the image callbacks still report the playing position, moving from
		// 1700000000 to 1700000001.
		call("setParameter audioURL " + ARCHIVE + "&audio=1");
		call("setParameter mute off");
		call("sendCommand play");
		assertTrue(await("status(1)"));
		assertTrue(await("image(1700000000,"));
		assertTrue(await("image(1700000001,"));
	}

	@Test
	public void signsAndErrorsArePaintedOverThePausedPicture() throws Exception {
		open("ID=sign1");
		play(ARCHIVE);
		// Each new frame would clear the signs, so the stream is paused first.
		call("sendCommand pause"); // each new frame clears them
		Thread.sleep(300);
		// That is red from 200 to 255, and green and blue from 0 to 50.
		int red = 0xC80000, redMax = 0xFF3232;
		assertEquals(0, count(shot(), red, redMax));
		call("displaySign 1");
		assertTrue(count(shot(), red, redMax) > 1000); // the red cross
		call("displaySign 0");
		assertEquals(0, count(shot(), red, redMax));
		call("showCenterSign true");
		assertTrue(count(shot(), red, redMax) > 0);
		call("showCenterSign false");
		// printError draws red text on a light box, counted as pixels from 0xB0B0B0 to white.
		call("printError No signal");
		assertTrue(count(shot(), red, redMax) > 0);
		assertTrue(count(shot(), 0xB0B0B0, 0xFFFFFF) > 1000); // its light box
	}

	@Test
	public void beforeStopEndsTheCallbacksAndDestroyTheStream() throws Exception {
		open("ID=life1");
		play(ARCHIVE);
		// Stop and start come first, so beforeStop is checked on a restarted applet.
		call("stop");
		call("start");
		call("beforeStop");
		Thread.sleep(200);
		mark = PageOutput.mark();
		long before = currentTS();
		Thread.sleep(500);
		// After beforeStop the stream keeps moving, but no image callbacks reach the page.
		assertTrue(currentTS() > before);
		assertFalse(PageOutput.since(mark).contains("image("));
		page.close(); // stop() and destroy()
		Thread.sleep(300);
		before = currentTS();
		Thread.sleep(500);
		// After close, the time stays where it was.
		assertEquals(before, currentTS());
		// Set to null so that the @After method does not close the page again.
		page = null;
	}

	@Test
	public void appletViewerPlaysTheSelfTestUrlOnceReady() throws Exception {
		// With this browser property, the player plays SELF_TEST_URL by itself and sends no ready
		// callback; the finally block clears the property so that later pages open as usual.
		System.setProperty("browser", "sun.applet.AppletViewer");
		try {
			mark = PageOutput.mark();
			page = PageOutput.open("MediaPlayer", "PLAYER_VERSION=1", "SELF_TEST_URL=" + ARCHIVE, "onPlayerReady=ready");
			// Polls every 50 ms, for up to five seconds, until playback sets a time.
			for (int i = 0; i < 100 && currentTS() == 0; i++) {
				Thread.sleep(50);
			}
			assertTrue(currentTS() >= 1700000000000L);
			assertFalse(PageOutput.since(mark).contains("ready()"));
		} finally {
			System.clearProperty("browser");
		}
	}
}
