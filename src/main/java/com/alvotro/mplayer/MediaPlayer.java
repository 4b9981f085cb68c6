/*
 * Shows decoded video frames on an AWT canvas and passes playback commands to a native media
 * library that the static initialiser extracts from the jar and loads. Callers call init first,
 * then configure with setParameter and drive playback with sendCommand; both do nothing once
 * destroy clears isWorking. Native calls address sessions by the ids in mpVideoID and mpAudioID.
 * The private frame, PCM and buffer methods update the timestamps, write audio to a SourceDataLine
 * and repaint from the shared image im, which is fitted into screenRect. Status changes go one at
 * a time to a listener thread, and overlay objects are decoded from a bit stream and drawn over
 * the frame.
 */
package com.alvotro.mplayer;

import com.sun.image.codec.jpeg.ImageFormatException;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public class MediaPlayer extends Canvas implements ComponentListener
{
	private static final long serialVersionUID = 6546613028913051662L;
	/**
	 * Default cap passed to native play as maxHWFrameRate; setParameter replaces it only with
	 * integers above 1.
	 */
	public static final int DEFAULT_MAX_HARDWARE_FRAME_RATE = 120;
	/**
	 * STATUS_INITIALIZED is sent to the listener once, when the status thread starts; the other
	 * codes are stored in status by changeStatus and may be forwarded to the listener.
	 */
	public static final int STATUS_INITIALIZED = -1;
	public static final int STATUS_IDLE = 0;
	public static final int STATUS_PLAY_SERVER = 1;
	public static final int STATUS_PLAY_BUFFER = 2;
	public static final int STATUS_STOP = 3;
	public static final int SIGN_NONE = 0;
	public static final int SIGN_RED_CROSS = 1;
	private Logger log;
	private String playerId;	
	/**
	 * Set by init and cleared by destroy. While it is false, setParameter and sendCommand return
	 * early, update skips painting, the frame callbacks skip drawing and audio, and isDisplayReady
	 * reports 0.
	 */
	private boolean isWorking = false;
	/**
	 * Overlay decoder for the last frame that carried object data. While it is non-null, paint
	 * draws through the back buffer so the objects can be painted over the frame; the stop command
	 * resets it to null.
	 */
	private ObjectsTracker objsTracker = null;
	private int width = 0;
	private int height = 0;
	/**
	 * True only while paint copies im to the screen or back buffer; isDisplayReady reports 0
	 * during that time.
	 */
	private boolean displayBusy = false;
	/**
	 * Frame buffer whose bytes are handed out by createRGB24Image; it is reallocated only when the
	 * frame size changes.
	 */
	private BufferedImage im = null;
	/**
	 * Off-screen image sized exactly to screenRect, used when zooming or drawing overlays;
	 * updatePaintParameters recreates it when that size changes.
	 */
	private BufferedImage backBufferImage = null;
	/**
	 * Destination of the frame in canvas coordinates. The same object is handed to zoomControl, so
	 * updatePaintParameters changes it in place for both.
	 */
	private Rectangle screenRect = new Rectangle(0, 0, 1, 1);
	private int streamOverTCP = 1;
	private int streamOverHTTP = 0;
	private int maxHWFrameRate = DEFAULT_MAX_HARDWARE_FRAME_RATE;
	private int cacheSize = 0;
	private int jitterBuffer = 0;
	private int useHWDecoder = 0;
	private String videoURL = null;
	/**
	 * Native session id for video; 0 means no session. Callers check for a nonzero id before
	 * passing it to stop, pause, speed and the other id-taking native calls.
	 */
	private long mpVideoID = 0;
	private VideoSession videoSession = null;
	/**
	 * When true, the next VideoSession.start resumes the native session instead of opening a new
	 * one with play.
	 */
	private boolean videoPaused = false;
	/**
	 * While true, pauseSessions sends no further pause for video.
	 */
	private boolean serverVideoPaused = false;
	private String audioURL = null;
	private long mpAudioID = 0;
	private AudioSession audioSession = null;
	/**
	 * Opened by configureAudioDevice, flushed on pause and mute, closed on stop; while it is null,
	 * PCM frames are dropped.
	 */
	private SourceDataLine audioLine = null;
	private boolean audioPaused = false;
	private boolean serverAudioPaused = false;
	/**
	 * Set to 1 when a session starts a new play, and reset to 0 on every status change that
	 * changeStatus applies.
	 */
	public int isConnecting = 0;
	/**
	 * Either 1 or -1, set by the "direction" parameter and passed to native resume.
	 */
	private int direction = 1;
	/**
	 * When 1, each displayed video frame (or each audio frame when there is no video) pauses the
	 * sessions, so every play advances one step.
	 */
	private int stepMode = 0;
	private int status = STATUS_IDLE;
	/**
	 * Starts true, so no PCM data is written until the "mute" parameter is set to 0 or off.
	 */
	private boolean mute = true;
	/**
	 * False while on hold; displayFrame then still updates im but does not request a repaint.
	 */
	private boolean isActive = true;
	/**
	 * When true, paint fills the canvas with the background instead of drawing the frame, and it
	 * skips the signs.
	 */
	private boolean isScreenCleared = false;
	private String errorMessage = null;
	private int signId = SIGN_NONE;
	private String resultMsg = "";
	private int resultCode = 0;
	private Font messageFont = new Font("Dialog", Font.BOLD, 14);
	/**
	 * Maps metadata tag strings to their "view" JSON values; ObjectsTracker draws a metadata
	 * object only if its Y coordinate, written as text, is a key here.
	 */
	private Hashtable visibleMetadata = new Hashtable();
	private boolean isCenterSignShown = false;
	/**
	 * paint takes it with compareAndSet, so the margins around screenRect are filled once for each
	 * request; methods that change the layout or the overlays set it again.
	 */
	private AtomicBoolean clearScreenMargins = new AtomicBoolean(true);
	protected float frameRate = 0;
	/**
	 * Derived from frameRate as 1000/fps rounded plus 2000 ms, e.g. 25 fps gives 40 + 2000 = 2040
	 * ms; a frame rate of zero or unparseable gives 2000.
	 */
	protected int nextFrameTimeout = 2000; // ms
	protected boolean isStretchPixelAspectRatio = false;
	/**
	 * Zero means not yet known; createRGB24Image then adopts the decoder's value unless stretch
	 * mode is on.
	 */
	protected float pixelAspectRatio = 0;
	protected String streamType;
	protected String analyticsWarnMsg = null;
	/**
	 * True when the last URL set has no "start=" in it.
	 */
	protected boolean liveMode = false;
	/**
	 * Timestamps are in milliseconds, built from the seconds and microseconds the callbacks
	 * receive.
	 */
	protected long frameTimestamp = 0;
	protected long framePrevTimestamp = 0;
	protected long bufferStartTimestamp = 0;
	protected long bufferEndTimestamp = 0;
	private ChangeStatusEvent changeStatusEvent = new ChangeStatusEvent();
	private ZoomControl zoomControl = new ZoomControl();
	private String snapshotFileName = null;
	private MediaPlayerListener listener;
	private boolean showSnapshotDialog = true;

	/**
	 * Runs once when the class loads: it prepares AWT, picks the native library file name from
	 * os.name and os.arch, and extracts and loads that library from the jar.
	 */
	static
	{
		// Load AWT lib
		Toolkit.getDefaultToolkit();
		// Initialising the default toolkit first loads AWT's own native libraries, which the jawt
		// library depends on.
		System.loadLibrary("jawt");
			
		// The version becomes a suffix of the extracted file name, so a null version yields a name
		// ending in ".null" through string concatenation.
		String version = getPlayerVersion();
		if (version == null)
			System.err.println("Player version is not set");
		String libName = null; 
		String osName = System.getProperty("os.name");
		String osArch = System.getProperty("os.arch");
		
		if (osName == null)
			System.err.println("Unable to identify your OS");
		
		if (osName.startsWith("Windows")) {
			// An os.arch starting with "x86" picks the 32-bit file; any other value, such as
			// "amd64", picks the 64-bit one.
			if (osArch.startsWith("x86")) {
				libName = "VNMediaClient-jni.dll";
			} else {
				libName = "VNMediaClient64-jni.dll";
			}
		} else if (System.getProperty("mrj.version") != null || osName.startsWith("Mac")) {
			libName = "libVNMediaClient-jni.dylib";
		} else {
			libName = "libVNMediaClient-jni.so";
		}
		
		// A failure is only printed, so the class still loads; the first native method call would
		// then throw UnsatisfiedLinkError.
		try {
			NativeHelper.loadFromJar(version, libName);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Reads every META-INF/MANIFEST.MF on the context class loader and returns the first
	 * Bundle-Version attribute it finds. Manifests that cannot be read or parsed are skipped, and
	 * it returns null when none has the attribute.
	 */
	public static String getPlayerVersion()
	{
		try { 
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			Enumeration en = cl.getResources("META-INF/MANIFEST.MF");
			String value = null;
			while (en.hasMoreElements()) { // should have one
				try {
					URL url = (URL)en.nextElement();
					InputStream is = url.openStream();
					if (is != null) {
						Manifest manifest = new Manifest(is);
						is.close();
						Attributes mainAttribs = manifest.getMainAttributes();
						value = mainAttribs.getValue("Bundle-Version");
						if (value != null) {
							return value;
						}
					}
				}
				catch (Exception e) {
					// Silently ignore wrong manifests on classpath
				}
			}
		} catch (IOException e1) {
			// Silently ignore wrong manifests on classpath
		}
		return null;		
	}
    
	/**
	 * Builds its own anonymous logger with a console handler that formats with the player id at
	 * INFO level. Parent handlers are turned off, so each message is printed by this handler only.
	 */
	public MediaPlayer(String playerId)
	{
		this(playerId, Logger.getAnonymousLogger());
		ConsoleHandler handler = new ConsoleHandler();
		handler.setLevel(Level.ALL);
		handler.setFormatter(new LogFormatter(playerId));
		log.addHandler(handler);
		log.setLevel(Level.INFO);
		log.setUseParentHandlers(false);
	}
	
	/**
	 * Uses the caller's logger as it is, with no handler or level set.
	 */
	public MediaPlayer(String playerId, Logger logger)
	{
		this.playerId = playerId;
		this.log = logger;
	}

	/**
	 * audioFlag is 0 for the video session and 1 for the audio session, as VideoSession and
	 * AudioSession pass it.
	 */
	private native void play(String videoURL, int streamOverTCP, int streamOverHTTP, int audioFlag, int maxHWFrameRate);
	private native void stop(long id);
	private native void pause(long id);
	private native void speed(long id, float speed);
	private native void stepMode(long id, int stepMode);
	private native void jumpToTimestamp(long id, int seconds);
	/**
	 * Receives the chosen file name and the JPEG bytes that SaveSnapshotThread encoded from im.
	 */
	private native void saveCurrentVideoFrame(String fileServerName, byte[] screenShot);
	/**
	 * A bandwidth of 0 requests auto, -1 requests full, and any other value is the number parsed
	 * by setParameter.
	 */
	private native void setBandwidth(long id, int bandwidth);
	private native void setAnalyticsKeysVisualisation(long id, String firstRunKey);
	private native void resume(long id, int direction);
	
	public void setCacheSize(int value)
	{
		this.cacheSize = value;
	}
	
	public void setJitterBuffer(int value)
	{
		this.jitterBuffer = value;
	}
	
	public void setUseHWDecoder(int value)
	{
		this.useHWDecoder = value;
	}
	
	/**
	 * The same listener also goes to zoomControl, so zoom events and player events reach one
	 * receiver.
	 */
	public void setMediaPlayerListener(MediaPlayerListener l)
	{
		listener = l;
		zoomControl.setMediaPlayerListener(l);
	}
	
	/**
	 * Init. player: registers component and zoom listeners and starts the status event thread.
	 */
	public void init(String tmpDir, String playerVersion) throws Exception
	{
		// The screen starts out cleared, so paint shows only the background until the first frame
		// arrives.
		this.isScreenCleared = true;
		
		//listen changing screen parameters
		this.addComponentListener(this);
		
		//listen changing screen parameters for zoom
		this.addMouseListener(zoomControl);
		// All three mouse listener kinds go to zoomControl, which also receives the shared
		// screenRect and this canvas to work with.
		this.addMouseMotionListener(zoomControl);
		this.addMouseWheelListener(zoomControl);
		zoomControl.setScreenRect(this.screenRect);
		zoomControl.setCanvas(this);
		
		// isWorking is set before the status thread starts, so a status change fired from the
		// listener's callback is not ignored by changeStatus(int).
		this.isWorking = true;
		changeStatusEvent.start();
		log.info("Player initialized");
	}
	
	/**
	 * Hold on/off repainting on new frames as the player is inactive/active.
	 */
	public void setOnHold(boolean onHold)
	{
		// Resuming from hold repaints at once, so a frame that arrived while on hold is shown.
		if (onHold)
		{
			this.isActive = false;
		} else
		{
			this.isActive = true;
			repaint();
		}
	}
	
	/**
	 * Destroy method.
	 */
	public void destroy()
	{
		// isWorking is cleared first, so frame callbacks and later commands stop acting while
		// teardown runs.
		this.isWorking = false;
		// stopSessions ends with changeStatus(STATUS_STOP, false), which queues no event, so it
		// does not block on the status thread.
		stopSessions();
		// done() puts a sentinel on the synchronous queue and waits until the thread takes it;
		// join then waits for the run loop to exit.
		if (changeStatusEvent.isAlive())
			changeStatusEvent.done();
		try
		{
			changeStatusEvent.join();
		} catch (InterruptedException e)
		{
		} catch (IllegalMonitorStateException e)
		{
		}
		changeStatusEvent = null;
		removeComponentListener(this);
		removeMouseWheelListener(zoomControl);
		removeMouseMotionListener(zoomControl);
		removeMouseListener(zoomControl);
		if (im != null)
			im.flush();
		messageFont = null;
	}
	
	/**
	 * Boolean-like parameters accept "1"/"on" and "0"/"off". Other values are ignored silently for
	 * the stream flags and with a warning for stepMode, showSnapshotDialog and mute. Unknown names
	 * do nothing apart from the framePrevTimestamp reset at the end.
	 */
	public void setParameter(String name, String value)
	{
		if(!isWorking)
		{
			log.severe("Setting parameter \"" + name +" = " +value +"\" when player is not ready");
			return;
		}
		log.info("setParameter: "+name+" = "+value);
		if(name.equals("streamOverTCP"))
		{
			if(value.equals("1") || value.equals("on"))
			{
				streamOverTCP = 1;
			}else if(value.equals("0") || value.equals("off"))
			{
				streamOverTCP = 0;
			}
		}else if(name.equals("streamOverHTTP"))
		{
			if(value.equals("1") || value.equals("on"))
			{
				streamOverHTTP = 1;
			}else if(value.equals("0") || value.equals("off"))
			{
				streamOverHTTP = 0;
			}
		}else if(name.equals("videoURL"))
		{
			videoURL = value;
			// A URL containing "start=" marks archive playback, so liveMode becomes false. The
			// timestamps are zeroed because they belong to the previous stream.
			liveMode = !videoURL.contains("start=");
			frameTimestamp = 0;
			bufferStartTimestamp = 0;
			bufferEndTimestamp = 0;
		}else if(name.equals("audioURL"))
		{
			audioURL = value;
			// Setting audioURL also decides liveMode; whichever URL was set last wins.
			liveMode = !audioURL.contains("start=");
			frameTimestamp = bufferStartTimestamp = bufferEndTimestamp = 0;
		}else if(name.equals("direction"))
		{
			// Only "1" and "-1" are accepted; the value takes effect on the next resume.
			if (value.equals("1"))
			{
				direction = 1;
			} else if (value.equals("-1"))
			{
				direction = -1;
			}
		}else if(name.equals("streamSpeed"))
		{
			try
			{
				// The speed is sent to the live sessions at once and is not stored, so it applies
				// only to sessions that already exist.
				changeSessionsSpeed(Float.parseFloat(value));
			} catch (NumberFormatException e)
			{
				log.warning("Parameter \"streamSpeed\" must be float value!");
			}
			
		}else if(name.equals("stepMode"))
		{
			if(value.equals("1") || value.equals("on"))
			{
				// Step mode is stored and also pushed to any live session.
				changeStepMode(1);
			}else if(value.equals("0") || value.equals("off"))
			{
				changeStepMode(0);
			}else
			{
				log.warning("Parameter \"stepMode\" must be one of [0,1,on, off]");
			}
		}else if(name.equals("jump2timestamp"))
		{
			try
			{
				// The target is in whole seconds and is sent to each live session.
				jump2timestamp(Integer.parseInt(value));
			} catch (NumberFormatException e)
			{
				log.warning("Parameter \"jump2timestamp\" must be integer value!");
			} 
		}else if(name.equals("snapshotFileName"))
		{
			this.snapshotFileName = value;
		}else if(name.equals("showSnapshotDialog"))
		{
			if(value.equals("1") || value.equals("on"))
			{
				showSnapshotDialog = true;
			}else if(value.equals("0") || value.equals("off"))
			{
				showSnapshotDialog = false;
			}else
			{
				log.warning("Parameter \"showSnapshotDialog\" must be one of [0,1,on, off]");
			}
		}else if(name.equals("frameRate"))
		{
			try
			{
				// Negative rates are made positive; for example "-30" gives 30 fps and a timeout
				// of 33 + 2000 = 2033 ms.
				this.frameRate = Math.abs(Float.parseFloat(value));
				this.nextFrameTimeout = this.frameRate == 0.0?2000:Math.round(1000f/frameRate)+2000;
			} catch (NumberFormatException e)
			{
				log.warning("Parameter \"frameRate\" must be float value!");
				this.frameRate = 0;
				this.nextFrameTimeout = 2000;
			} 
		}else if(name.equals("pixelAspectRatio"))
		{
			// "stretch" makes updatePaintParameters compute a ratio that fills the canvas. A
			// number sets a fixed ratio, and an unparseable value turns stretch off but keeps the
			// previous ratio.
			if(value.equals("stretch"))
			{
				isStretchPixelAspectRatio = true;
			}else
			{
				isStretchPixelAspectRatio = false;
				try
				{
					this.pixelAspectRatio = Math.abs(Float.parseFloat(value));
					zoomControl.setPixelAspectRatio(pixelAspectRatio);
				} catch (NumberFormatException e)
				{
					//nothing
				} 
			}
		}else if(name.equals("bandwidth"))
		{
			int bandwidth;
			try
			{
				// The bandwidth is only forwarded to live sessions, never stored, so a session
				// started later does not get it.
				if (value.equals("auto"))
				{
					// request auto bandwidth
					bandwidth = 0;
				} else if (value.equals("full")) {					
					// request full bandwidth
					bandwidth = -1;
				} else {
				// translate limited bandwidth
					bandwidth = Integer.parseInt(value);
				}
				if (mpVideoID != 0)
					setBandwidth(mpVideoID, bandwidth);
				if (mpAudioID != 0)
					setBandwidth(mpAudioID, bandwidth);
			} catch (NumberFormatException e)
			{
				log.warning("Parameter \"bandwidth\" must be integer value!");
			} 
		} else if (name.equalsIgnoreCase("maxHWFrameRate")) {
			try {
				int frameRate = Integer.parseInt(value);
				if (frameRate <= 1) {
					throw new NumberFormatException();
				}
				maxHWFrameRate = frameRate;
			} catch (NumberFormatException e) {
				log.warning("Invalid value of parameter \"" + name + "\"");
			}
		} else if(name.equals("mute"))
		{
			// Muting flushes the line, which drops audio already queued there.
			if(value.equals("1") || value.equals("on"))
			{
				mute = true;
				if(audioLine != null)
					audioLine.flush();
			}else if(value.equals("0") || value.equals("off"))
			{
				mute = false;
			}else
			{
				log.warning("Parameter \"mute\" must be one of [0,1,on,off]");
			}
		} else if (name.equals("metadataTagInfo"))
		{
			// The JSON is parsed only when a session exists; each parse replaces the shared
			// visibleMetadata table.
			if (mpVideoID != 0)
				setMetadataTagInfo(mpVideoID, value);
			if (mpAudioID != 0)
				setMetadataTagInfo(mpAudioID, value);
		} else if (name.equals("analyticsKeysVisualisation"))
		{
			if (mpVideoID != 0)
				setAnalyticsKeysVisualisation(mpVideoID, value);
		}		
		// Resetting it means the next audio-only frame passes the 250 ms gap check in
		// playPCMFrame, unless its timestamp is below 250 ms.
		framePrevTimestamp = 0;
	}
	
	/**
	 * Accepts "play", "stop", "pause", "snapshot" and "clear"; any other command is logged and
	 * ignored.
	 */
	public void sendCommand (String command)
	{
		if(!isWorking)
		{
			log.severe("Sending command \"" + command +"\" when player is not ready");
			return;
		}
		log.info("sendCommand: "+command);
		if(command.equals("play"))
		{
			// In step mode, play is refused while a session is playing. Each step ends with
			// pauseSessions setting status to idle, so the next play advances one more frame.
			if(stepMode == 1 && (status == STATUS_PLAY_SERVER || status == STATUS_PLAY_BUFFER))
				log.info("Not ready");
			else
			{
				clearResults();
				// Pausing first turns a running session into a paused one with videoSession
				// cleared, so playSessions builds a new session object that resumes it with the
				// current direction. Without this, a non-null session would make play do nothing.
				pauseSessions(false, false);
				playSessions();
			}
		}else if(command.equals("stop"))
		{
			clearResults();
			// Dropping the tracker stops stale overlay objects from being drawn after stop.
			objsTracker = null;
			stopSessions();
			repaint();
		}else if(command.equals("pause"))
		{
			clearResults();
			// The status becomes idle without a listener event, because fireEvent is false.
			pauseSessions(true, false);
			repaint();
		}else if(command.equals("snapshot"))
		{
			saveSnapshot();
		}else if(command.equals("clear"))
		{
			clear();
		}
	}
	
	private void playSessions()
	{
		// The error is only logged; with both URLs null, neither branch below starts anything.
		if(videoURL == null && audioURL == null)
		{
			log.severe("Please specify 'videoURL' or 'audioURL' param");
		}
		
		// A non-null session object means playback was already started or resumed, so no second
		// play or resume is sent.
		if(videoSession == null && videoURL != null)
		{
			videoSession = new VideoSession();
			videoSession.start();
		}
		
		if(audioSession == null && audioURL != null)
		{
			audioSession = new AudioSession();
			audioSession.start();
		}
	}
	
	private void stopSessions()
	{
		// Locks the same monitor as pauseSessions, so a stop and a pause never change the ids and
		// flags at the same time.
		synchronized(this)
		{
			if(mpVideoID != 0)
			{
				stop(mpVideoID);
				videoSession = null;
				mpVideoID = 0;
				videoPaused = false;
				serverVideoPaused = false;
			}
			
			if(mpAudioID != 0)
			{
				stop(mpAudioID);
				audioSession = null;
				mpAudioID = 0;
				audioPaused = false;
				serverAudioPaused = false;
			}
			
			if(audioLine != null)
			{
				try
				{
					audioLine.close();
				}catch(Exception e)
				{
					log.warning(e.toString());
				}
			}
		}
		// STOP is always applied by changeStatus, even when status is already STOP, and it zeroes
		// the buffer timestamps without telling the listener.
		changeStatus(STATUS_STOP, false);
	}
	
	/**
	 * Used by step mode; unlike the pause command, this notifies the listener of the idle status.
	 */
	private void pauseSessions()
	{
		pauseSessions(true, true);
	}
	
	private void pauseSessions(boolean paintWhenPaused, boolean fireEvent)
	{
		synchronized(this)
		{
			if((mpVideoID != 0) && (!serverVideoPaused))
			{
				pause(mpVideoID);
				// Clearing the session object lets the next playSessions create one whose start
				// resumes, because videoPaused is now true.
				videoSession = null;
				videoPaused = true;
			}
			
			if((mpAudioID != 0) && (!serverAudioPaused))
			{
				pause(mpAudioID);
				audioSession = null;
				audioPaused = true;
			}
			
			if(audioLine != null)
			{
				audioLine.flush();
			}
		}
		// The status changes only if some session exists, so pausing with nothing open leaves
		// status as it was.
		if(paintWhenPaused && (mpVideoID != 0 || mpAudioID != 0))
			changeStatus(STATUS_IDLE, fireEvent);
	}
	
	private void jump2timestamp(int seconds)
	{
		if(mpVideoID != 0)
		{
			jumpToTimestamp(mpVideoID, seconds);
		}
		
		if(mpAudioID != 0)
		{
			jumpToTimestamp(mpAudioID, seconds);
		}
	}

	private void changeSessionsSpeed(float speed)
	{
		if (mpVideoID != 0)
		{
			speed(mpVideoID, speed);
		}
		if (mpAudioID != 0)
		{
			speed(mpAudioID, speed);
		}
	}

	/**
	 * The field is stored even when no session exists, so sendCommand and the frame callbacks see
	 * the new mode.
	 */
	private void changeStepMode(int stepMode)
	{
		this.stepMode = stepMode;
		if(mpVideoID != 0)
		{
			stepMode(mpVideoID, stepMode);
		}
		if(mpAudioID != 0)
		{
			stepMode(mpAudioID, stepMode);
		}
	}
	
	/**
	 * Ignored before init and after destroy; otherwise the change always fires a listener event.
	 */
	private void changeStatus(int newStatus)
	{
		if(!this.isWorking)
			return;
		changeStatus(newStatus, true);
	}
	
	private void changeStatus(int newStatus, boolean fireEvent)
	{
		// A repeated status is skipped, with two exceptions: STOP is always applied, and IDLE with
		// fireEvent is always applied and fired. For example, with status IDLE, (IDLE, true) fires
		// again, (IDLE, false) returns, and (PLAY_SERVER, true) twice in a row fires only once.
		if((newStatus != STATUS_STOP)&&(this.status == newStatus)&&(!((newStatus == STATUS_IDLE)&&(fireEvent))))
			return;
		log.info("changeStatus: "+newStatus);
		this.status = newStatus;
		isConnecting = 0;
		// STOP releases the native video session and resets the pause flags and audio fields, so
		// the next play opens fresh sessions.
		if(newStatus == STATUS_STOP)//if stop called
		{
			if(mpVideoID != 0)
			{
				stop(mpVideoID);
				videoSession = null;
				mpVideoID = 0;
				videoPaused = false;
				serverVideoPaused = false;
			}
			
			if(mpAudioID != 0)
			{
				audioSession = null;
				mpAudioID = 0;
				audioPaused = false;
				serverAudioPaused = false;
			}
			
			if(audioLine != null)
			{
				try
				{
					audioLine.close();
				}catch(Exception e)
				{
					log.warning(e.toString());
				}
			}
			// Buffer bounds are zeroed so the getters report no buffer after a stop.
			bufferStartTimestamp = 0;
			bufferEndTimestamp = 0;
			
		}else if((newStatus == STATUS_IDLE)&&(mpAudioID != 0)&&(audioLine != null))
		{
			// Entering idle with an audio session flushes any queued PCM, so the sound stops at
			// once.
			audioLine.flush();
		}
		if(fireEvent)
			changeStatusEvent.add(newStatus);
	}
	
	private void saveSnapshot()
	{
		// A snapshot needs a frame in im, a live video session and a preset file name; the
		// encoding and the file dialog run on their own thread.
		if((im != null) && (mpVideoID != 0) && (snapshotFileName != null))
		{
			new SaveSnapshotThread().start();
		}
	}
	
	/**
	 * Expects a JSON array of objects with a "tag" string and a "view" value, e.g.
	 * [{"tag":"3","view":{}}] maps key "3". The table is cleared only after the whole text parses.
	 * An entry without a string "tag" throws midway, leaving the entries read so far, and the
	 * error is logged.
	 */
	private void setMetadataTagInfo(long id, String value)
	{
		try
		{
			JsonLiteReader reader = new JsonLiteReader(value);
			JsonValue tagInfo = reader.value();
			visibleMetadata.clear();
			for (int i = 0; i < tagInfo.size(); i++)
			{
				JsonValue entry = tagInfo.at(i);
				JsonValue tag = entry.at("tag");
				visibleMetadata.put(tag.asString(), entry.at("view"));
			}
		} catch (Exception e)
		{
			this.log.warning("MediaPlayer.setMetadataTagInfo: " + e.toString());
		}
	}
	
	/**
	 * Return ready status for display.If isDisplayReady = 0 then codec need 
	 * skip current frame.
	 * @return int [0|1] 
	 */
	private int isDisplayReady()
	{
		// Reads as (displayBusy || !isWorking) ? 0 : 1.
		return displayBusy || !isWorking?0:1;
	}
	
	/**
	 * Returns the backing bytes of a TYPE_3BYTE_BGR image, so pixel data written into the array
	 * appears in im without a copy. Each pixel takes three bytes in blue, green, red order, e.g.
	 * 640x480 gives 921600 bytes.
	 */
	private byte[] createRGB24Image(int W, int H, float pixelAspectRatio)
	{
		// The decoder's aspect ratio is adopted only when stretch is off and no ratio has been set
		// yet.
		if(!isStretchPixelAspectRatio && this.pixelAspectRatio == 0)
		{
			this.pixelAspectRatio = pixelAspectRatio;
			zoomControl.setPixelAspectRatio(pixelAspectRatio);
		}
		// The image is reallocated only when the size changes; zoomControl must get the new one,
		// or zooming would keep reading the old image.
		if((im == null)||(im.getWidth() != W)||(im.getHeight() != H))
		{
			//create new buffered image
			im = new BufferedImage(W, H, BufferedImage.TYPE_3BYTE_BGR);
			zoomControl.setIm(im);
		}
		im.setAccelerationPriority(1.0f);
		clearScreenMargins.set(true);
		// The layout is recomputed for every frame buffer request, so screenRect and the back
		// buffer follow the frame size.
		this.updatePaintParameters();
		//return BUFF ADDR
		return ((DataBufferByte)im.getRaster().getDataBuffer()).getData();
	}
	
	private void configureAudioDevice(int nSamplesPerSec, int nBitsPerSample, int nChannels)
	{
		log.info("Configure audio device: rate=" + nSamplesPerSec + " bits=" + nBitsPerSample + " channeld=" + nChannels);

		// Set audio format for the java line
		AudioFormat format = new AudioFormat(nSamplesPerSec, 16, nChannels, true, false);
		DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
		// A LineUnavailableException is logged and not rethrown; playPCMFrame writes nothing while
		// audioLine is null.
		try
		{
			audioLine = (SourceDataLine)AudioSystem.getLine(info);
			audioLine.open(format);
			audioLine.start();
		} catch(LineUnavailableException e)
		{
			log.log(Level.WARNING, "Failed to get audio line", e);
		}
	}
	
	
	private void displayFrame(int ts, int us,
								int tsb, int usb, int tse, int use,
								int dataLen, byte[] objsData)
	{
		// Times arrive as seconds plus microseconds; for example ts=10 and us=500000 give 10*1000
		// + 500 = 10500 ms. They are stored before the isWorking check, so the getters stay
		// current.
		frameTimestamp = ts*1000L+us/1000;
		bufferStartTimestamp = tsb*1000L+usb/1000;
		bufferEndTimestamp = tse*1000L+use/1000;
		if(!this.isWorking)
			return;
		if(im == null)
		{
			log.warning("["+playerId+"] Buffered image was not created yet");
		}else
		{
			if(listener != null)
			{
				// The listener receives im itself, which the next frame overwrites.
				listener.newFrame(frameTimestamp, bufferStartTimestamp, bufferEndTimestamp, im);
			}
			framePrevTimestamp = frameTimestamp;
			// A frame without object data keeps the previous tracker, so its overlay stays drawn.
			if (objsData != null)
			{
				this.objsTracker = new ObjectsTracker(objsData);
			}
			// A new frame clears any error message and sign, and it ends the cleared-screen state.
			this.isScreenCleared = false;
			this.errorMessage = null;
			this.signId = SIGN_NONE;
			if(this.isActive)
			{
				repaint();
			}
		}
		// In step mode the video session pauses after each shown frame, and the listener is told
		// the status is idle.
		if((stepMode == 1) && (mpVideoID != 0))
		{
			pauseSessions();
		}
	}
	
	private void playPCMFrame(byte[] pcmData,
								int dataLen,
								int ts, int us,
								int tsb, int usb,
								int tse, int use,
								int seekTime)
	{
		// Audio timestamps drive the getters only when there is no video session.
		if(videoSession == null)
		{
			frameTimestamp = ts*1000L+us/1000;
			bufferStartTimestamp = tsb*1000L+usb/1000;
			bufferEndTimestamp = tse*1000L+use/1000;
		}
		if(this.isWorking)
		{
			if((audioLine != null)&&(!mute))
			{
				int available = audioLine.available();
				int bytesWritten;
				// Clipping to available() keeps write from blocking; PCM bytes beyond the free
				// space are dropped.
				if(dataLen > available)
				{
					log.warning("size > available ("+ dataLen +" > "+available+")");
					dataLen = available;
				}
				bytesWritten = audioLine.write(pcmData, 0, dataLen);
				if(bytesWritten != dataLen)
				{
					log.warning("bytesWritten != size ("+bytesWritten+" != "+dataLen+")");
				}
				if(videoSession == null)
				{
					// Audio-only playback informs the listener in step mode, or when the time
					// moved by at least 250 ms either way. For example, with the previous time at
					// 1000, 1200 is skipped while 1250 or 700 is reported.
					if((listener != null)&&
						((stepMode == 1)||
						(frameTimestamp >= framePrevTimestamp+250)||
						(frameTimestamp <= framePrevTimestamp-250)))
					{
						listener.newFrame(frameTimestamp, bufferStartTimestamp, bufferEndTimestamp, null);
						framePrevTimestamp = frameTimestamp;
					}
					if(stepMode == 1)
					{
						pauseSessions();
					}
				}
			}
		}
		
	}
	
	private void bufferChanged(int tsb, int usb, int tse, int use)
	{
		// Uses the same seconds and microseconds to milliseconds conversion as displayFrame.
		bufferStartTimestamp = tsb*1000L+usb/1000;
		bufferEndTimestamp = tse*1000L+use/1000;
		if(this.isWorking && listener != null)
		{
			listener.bufferChanged(bufferStartTimestamp, bufferEndTimestamp);
		}
	}
	
	private void log(String logMsg)
	{
		log.info(logMsg);	
	}
	
	private void clear()
	{
		// The position is reset only when nothing is playing or paused, so a cleared screen during
		// playback keeps its time.
		if((status == STATUS_INITIALIZED)||(status == STATUS_STOP))
		{
			frameTimestamp = 0;
		}
		this.isScreenCleared = true;
		this.errorMessage = null;
		this.signId = SIGN_NONE;
		clearScreenMargins.set(true);
		repaint();
	}
	
	private void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	public String getStreamType()
	{
	   return this.streamType;
	}
	
	private void setResultMsg(String msg)
	{
		this.resultMsg = msg;
	}
	
	public String getResultMsg()
	{
		return resultMsg;
	}
	
	private void setResultCode(int code)
	{
		this.resultCode = code;
	}
	
	public int getResultCode()
	{
		return resultCode;
	}
	
	private void clearResults()
	{
		resultCode = 0;
		resultMsg = "";
	}
	
	public void printError(String errMsg)
	{
		errorMessage = errMsg;
		clearScreenMargins.set(true);
		repaint();
	}
	
	public void displaySign(int signId)
	{
		this.signId = signId;
		clearScreenMargins.set(true);
		repaint();
	}
	
	public void showCenterSign(boolean isShown)
	{
		this.isCenterSignShown = isShown;
		clearScreenMargins.set(true);
		repaint();	
	}
	
	public Rectangle getFramePosition()
	{
		return screenRect;
	}
	
	public long getCurrentTS()
	{
		return frameTimestamp;
	}
	
	public long getBufferStartTS()
	{
		return bufferStartTimestamp;
	}
	
	public long getBufferEndTS()
	{
		return bufferEndTimestamp;
	}
	
	/**
	 * Returns the ratio that makes the image fill the screen. For example, a 640x480 image on an
	 * 800x400 canvas gives 1.333/2.0 = 0.667, and updatePaintParameters then gets 1.333/0.667 =
	 * 2.0, the screen ratio.
	 */
	private float calculateStretchPixelAspectRatio(int ImW, int ImH, int ScrW, int ScrH)
	{
		return ((float)ImW/ImH)/((float)ScrW/ScrH);
	}

	/**
	 * Replaces the default AWT update, which first clears the whole component, with a request to
	 * clear only the margins before painting.
	 */
	public void update(Graphics g)
	{
		if(!this.isWorking)
			return;
		clearScreenMargins.set(true);
		paint(g);
	}

	public void paint(Graphics g)
	{
		int W = getWidth();
		int H = getHeight();
		// With no frame, or a cleared screen, the whole canvas is filled and the margin request is
		// used up.
		if((im == null) || (isScreenCleared))
		{
			g.setColor(getBackground());
			g.fillRect(0, 0, W, H);
			clearScreenMargins.set(false);
		}else
		{
			if(clearScreenMargins.compareAndSet(true, false))
			{
				g.setColor(getBackground());
				// A positive x means bars at left and right; otherwise a positive y means bars at
				// top and bottom; a frame that fills the canvas needs none.
				if(screenRect.x > 0)
				{
					// Horizontal margins
					g.fillRect(0, 0, screenRect.x, H);
					g.fillRect(screenRect.x+screenRect.width, 0, W - (screenRect.x+screenRect.width), H);
				}else if(screenRect.y > 0)
				{
					//Vertical margins
					g.fillRect(0, 0, W, screenRect.y);
					g.fillRect(0, screenRect.y+screenRect.height, W, H - (screenRect.y+screenRect.height));
				}
			}
			// Fast path: with no zoom and no overlay, the frame is scaled straight onto the
			// canvas.
			if (!zoomControl.isZoomed() && objsTracker == null)
			{
				displayBusy = true;
				g.drawImage(im, screenRect.x, screenRect.y, screenRect.width, screenRect.height, null);
				displayBusy = false;
			}else
			{
				// This drawImage overload takes source corner coordinates, so when not zoomed (0,
				// 0, width, height) names the whole image's corners; the part rectangle is used
				// the same way.
				Rectangle sourceRect = zoomControl.isZoomed()? zoomControl.getPartRect() : new Rectangle(0, 0, im.getWidth(), im.getHeight());
				// The back buffer exists whenever im does, because createRGB24Image runs
				// updatePaintParameters after setting im.
				Graphics2D backBufferGraphics = (Graphics2D)backBufferImage.getGraphics();
				displayBusy = true;
				backBufferGraphics.drawImage(im, 0, 0, screenRect.width, screenRect.height, sourceRect.x, sourceRect.y, sourceRect.width, sourceRect.height, null);
				if(objsTracker != null)
				{
					backBufferGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					if(!zoomControl.isZoomed())
					{
						objsTracker.parseAndDraw(backBufferGraphics);
					}else
					{
						// The corner coordinates become width and height here, because
						// parseAndDraw expects a real rectangle for scaling.
						sourceRect.width -= sourceRect.x;
						sourceRect.height -= sourceRect.y;
						objsTracker.parseAndDraw(backBufferGraphics, new Rectangle(0, 0, screenRect.width, screenRect.height), sourceRect, zoomControl.getImageZoomFactor());
					}
				}
				if(zoomControl.isZoomed())
				{
					zoomControl.paint(backBufferGraphics, objsTracker);
				}
				displayBusy = false;
				backBufferGraphics.dispose();
				// The back buffer already has the size of screenRect, so it is copied without
				// scaling.
				g.drawImage(backBufferImage, screenRect.x, screenRect.y, null);
			}
		}
		// Signs are hidden on a cleared screen, but an error message is drawn in every case.
		if(!isScreenCleared)
		{
			if(signId != SIGN_NONE)
			{
				paintSign(g, signId, screenRect.x, screenRect.y, screenRect.width, screenRect.height);
			}
			if(isCenterSignShown)
			{
				paintCenterSign(g);
			}
		}
		if(errorMessage != null)
		{
			paintMessage(g, errorMessage);
		}
	}
	
	//used only paint
	protected void paintSign(Graphics g, int id, int x, int y, int W, int H)
	{
		// Draws a red X of side len from the frame's top-left corner, or from the canvas corner
		// when the frame width is not positive. Each diagonal is a four-point polygon sz pixels
		// thick; sz is 1 up to len 24, then len*10/240, e.g. len 100 gives 4 and len 240 gives 10.
		int len;
		int x0;
		int y0;
		if(id == SIGN_RED_CROSS)
		{
			if(W>0)
			{
				len = Math.min(W/2 , H/2);
				x0 = x; y0 = y; 
			}else
			{
				len = Math.min(this.getWidth()/2 , this.getHeight()/2);
				x0 = 0; y0 = 0;
			}
			// thickness of each diagonal bar
			int sz = len <= 24 ? 1 : len*10 / 240;
			Polygon polyu = new Polygon();
			polyu.addPoint(x0 + sz, y0 + 0);
			polyu.addPoint(x0 + len - 0, y0+len-sz);
			polyu.addPoint(x0 + len - sz, y0+len-0);
			polyu.addPoint(x0 + 0, y0+0+sz);
			
			Polygon polyd = new Polygon();
			polyd.addPoint(x0 + 0, y0+len-sz);
			polyd.addPoint(x0 + len - sz, y0+0);
			polyd.addPoint(x0 + len - 0, y0+0+sz);
			polyd.addPoint(x0 + sz, y0+len-0);
			g.setColor(Color.RED);
			g.fillPolygon(polyu);
			g.fillPolygon(polyd);
		}
	}
	
	protected void paintCenterSign(Graphics g)
	{
		// Draws a 32-pixel square around the canvas centre with four 16-pixel ticks that start 8
		// pixels from the centre. getWidth()/2 is integer division, so the rounding has nothing to
		// round.
		g.setColor(Color.RED);
		int x = Math.round(this.getWidth()/2);
		int y = Math.round(this.getHeight()/2);
		int sz = 16;
		g.drawRect(x-sz, y-sz, 2*sz, 2*sz);
		g.drawLine(x-sz/2, y, x-sz/2-sz, y);
		g.drawLine(x+sz/2, y, x+sz/2+sz, y);
		g.drawLine(x, y-sz/2, x, y-sz/2-sz);
		g.drawLine(x, y+sz/2, x, y+sz/2+sz);
	}
	
	protected void paintMessage(Graphics g, String message)
	{
		// The text baseline sits 6 pixels plus the descent above the bottom edge, centred
		// horizontally with a minimum x of 1. The box is inset by two thirds of the text's left
		// gap; for example, a 400-pixel canvas with 100-pixel text gives msgX 150, delta 100 and a
		// box from 100 to 300.
		FontMetrics fontMetrics = getFontMetrics(messageFont);
		int msgY = this.getHeight()-6-fontMetrics.getDescent();
		int msgX = (this.getWidth()-fontMetrics.stringWidth(message))/2;
		if(msgX < 1) msgX = 1;
		int delta = (msgX/3)*2;
		int rectY = this.getHeight()-fontMetrics.getHeight()-9;
		Graphics2D g2d = (Graphics2D) g;
		// The composite is restored after the 70 % white fill, so the border and the text are
		// drawn opaque.
		Composite original = g2d.getComposite();
		g2d.setColor(Color.WHITE);
	    AlphaComposite alpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f);
	    g2d.setComposite(alpha);
		g2d.fillRoundRect(delta, rectY,
				this.getWidth()-delta*2, fontMetrics.getHeight()+6, 12, 12);
		g2d.setComposite(original);
		g2d.setColor(Color.BLACK);
		g2d.drawRoundRect(delta, rectY,
				this.getWidth()-delta*2, fontMetrics.getHeight()+6, 12, 12);
		g2d.setColor(Color.RED);
		g2d.setFont(messageFont);
		g2d.drawString(message, msgX, msgY);
	}

	@Override
	public void componentResized(ComponentEvent e)
	{
		// Resizing recomputes screenRect and the back buffer; the next paint uses them.
		updatePaintParameters();
	}

	@Override
	public void componentMoved(ComponentEvent e)
	{
		//Do nothing
	}

	@Override
	public void componentShown(ComponentEvent e)
	{
		//Do nothing
	}

	@Override
	public void componentHidden(ComponentEvent e)
	{
		//Do nothing
	}
	
	private void updatePaintParameters()
	{
		if(im == null)
			return;
		// Stretch mode recomputes the ratio from the current canvas size for each layout.
		if(isStretchPixelAspectRatio)
		{
			pixelAspectRatio = calculateStretchPixelAspectRatio(im.getWidth(), im.getHeight(), getWidth(), getHeight());
			zoomControl.setPixelAspectRatio(pixelAspectRatio);
		}
		final int maxX = getWidth();
		final int maxY = getHeight();
		float scrRatio =  ((float)maxX/maxY);
		// imageRatio is the displayed width over height. For example, 640x480 with ratio 1 on an
		// 800x400 canvas is 1.333, not above 2.0, so the frame takes height 400 and width 533 at
		// x=133.
		final float imageRatio = ((float)im.getWidth()/im.getHeight())/pixelAspectRatio;
	    if (imageRatio <= scrRatio) 
	    {
	    	
	        screenRect.height = maxY;
	        screenRect.width = Math.round(maxY*imageRatio);
	        screenRect.x = (maxX-screenRect.width)/2;
	        screenRect.y = 0;
	    }
	    else 
	    {
	    	screenRect.width = maxX;
	    	screenRect.height = Math.round(maxX/imageRatio);
	        screenRect.x = 0;
	        screenRect.y = (maxY-screenRect.height)/2;
	    }
	    // The back buffer uses TYPE_4BYTE_ABGR and is replaced only when screenRect's size
	    // changes.
	    if((backBufferImage == null)||
	    		(backBufferImage.getWidth() != screenRect.width)||
			    	(backBufferImage.getHeight() != screenRect.height))
	    {
	    	backBufferImage = new BufferedImage(screenRect.width, screenRect.height, BufferedImage.TYPE_4BYTE_ABGR);
	    }
	    // zoomControl gets the rectangle again and recomputes its image rectangle from the new
	    // layout.
	    zoomControl.setScreenRect(screenRect);
	    zoomControl.calculateImageRectSize();
	}
	
	class SaveSnapshotThread extends Thread
	{
		/**
		 * Walks up the parents to the first Frame or Dialog, because a FileDialog needs one as its
		 * owner, and returns null when there is none.
		 */
		private String selectFileName()
		{
			FileDialog fileDialog = null;
			Container c = getParent();
			
			while(c != null)
			{
				if(c instanceof Frame)
				{
					fileDialog = new FileDialog((Frame)c, "Save snapshot", FileDialog.SAVE);
					break;
				}else if(c instanceof Dialog)
				{
					fileDialog = new FileDialog((Dialog)c, "Save snapshot", FileDialog.SAVE);
					break;
				}else
				{
					c = c.getParent();
				}
			}
			if(fileDialog == null)
			{
				log.severe("["+playerId+"] Failed to get parent component to display File input dialog");
				return null;
			}
			fileDialog.setFile(snapshotFileName);
			// setVisible blocks until the user closes the dialog; getFile returns null on cancel.
			fileDialog.setVisible(true);
			if(fileDialog.getFile() != null)
			{
				String fileName = fileDialog.getDirectory()+fileDialog.getFile().replaceAll(".%unused%", "");
				// A name without the extension gets it appended, e.g. "shot" becomes "shot.jpg".
				if(!fileName.endsWith(".jpg"))
					fileName+=".jpg";
				return fileName;
			}
			return null;
		}
		@Override
		public void run()
		{
			// When the dialog is off, the preset name is used as it is.
			String fileName = snapshotFileName;
			if(showSnapshotDialog)
				fileName = selectFileName();
			if(fileName != null)
				try
				{
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					// im is encoded to JPEG in memory at quality 0.75, and the bytes go to the
					// native side together with the file name.
					JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(out);
					JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam(im);
					final float quality = 0.75f;
					param.setQuality(quality, false);
					encoder.setJPEGEncodeParam(param);
					encoder.encode(im);
					saveCurrentVideoFrame(fileName, out.toByteArray());
				}catch(ImageFormatException e)
				{
					e.printStackTrace();
				}catch(IOException e)
				{
					e.printStackTrace();
				}
			// The listener is told the snapshot is finished after every attempt, including a
			// cancel or an encoding error.
			if(listener != null)
				listener.snapshotFinished();
		}
	}
	
	/**
	 * Holds no state of its own; start reads the outer fields to decide between resuming the
	 * paused video session and opening a new one.
	 */
	class VideoSession
	{
		public VideoSession()
		{}
		
		///resume paused video session, otherwise play a new one
		public void start()
		{
			// A resume clears both pause flags, so the next pauseSessions can pause this session
			// again.
			if(videoPaused)
			{
				videoPaused = false;
				serverVideoPaused = false;
				MediaPlayer.this.resume(mpVideoID, direction);
			}else
			{
				isConnecting = 1;
				MediaPlayer.this.play(videoURL, streamOverTCP, streamOverHTTP, 0, maxHWFrameRate);
			}
		}
	}
	
	/**
	 * Same as VideoSession but for audioURL and mpAudioID, and it passes audioFlag 1 to play.
	 */
	class AudioSession 
	{
		public AudioSession()
		{}
		
		///resume paused audio session, otherwise play a new one
		public void start()
		{
			if(audioPaused)
			{
				audioPaused = false;
				serverAudioPaused = false;
				MediaPlayer.this.resume(mpAudioID, direction);
			}else
			{
				isConnecting = 1;
				MediaPlayer.this.play(audioURL, streamOverTCP, streamOverHTTP, 1, maxHWFrameRate);
			}
		}
	}
	
	/**
	 * Delivers status codes to the listener on its own thread. A fair SynchronousQueue makes each
	 * add wait until run takes the code, so the codes arrive in order, one at a time.
	 */
	class ChangeStatusEvent extends Thread
	{
		private SynchronousQueue<Integer> changeStatusQueue = new SynchronousQueue<Integer>(true);
		private Object readySync = new Object();

		@Override
		public void start()
		{
			// Starting while holding readySync means run's first block, which sends
			// STATUS_INITIALIZED, can only run after start returns.
			synchronized (this.readySync)
			{
				super.start();
			}
		}
		
		public void add(int newStatus)
		{
			// An interrupted put is swallowed, so that status is not delivered.
			try
			{
				changeStatusQueue.put(newStatus);
			} catch (InterruptedException e)
			{
			}
		}
		
		@Override
		public void run()
		{
			synchronized (this.readySync)
			{
				if(listener != null)
				{
					listener.statusChanged(STATUS_INITIALIZED);
				}					
			}
			for(;;)
			{
				try
				{
					int newStatus = changeStatusQueue.take();
					// Integer.MIN_VALUE is the sentinel put by done; it ends the loop and the
					// listener never sees it.
					if(newStatus == Integer.MIN_VALUE)
						break;
					if(listener != null)
					{
                        listener.statusChanged(newStatus);
					}					
				} 
				catch (InterruptedException e)
				{
				}
				
			}
		}
		
		public void done()
		{
			try
			{
				changeStatusQueue.put(Integer.MIN_VALUE);
			} catch (InterruptedException e)
			{
			}
		}
	}
	/**
	 * Decodes a tagged bit stream of overlay objects and draws them. Each 8-bit code is followed
	 * by a field of fixed width: 16 bits for the id and coordinates, 8 for the draw type, line
	 * width and arrow size, and 32 for colors. Fields pile up, and an object is drawn when the
	 * next object code or the end code arrives. The stream is decoded again on every paint.
	 */
	class ObjectsTracker implements Drawable
	{
		private byte[] bitstream; /**< Pointer to bitstream */
		private int offset;/**< offset from stream beginning */
		private int length;/**< bitstream length */
		/**
		 * bufa and bufb form a 64-bit window over the stream; position is the index of the next
		 * bit inside bufa.
		 */
		private int bufa;/**< bitstream buffer */
		private int bufb;/**< bitstream buffer */
		private int position;/**< Position of current bit from bufa beginning */
		private Rectangle dstRect;
		private Rectangle srcRect;
		private float zoomFactor;
		private float kW;
		private float kH;

		private int objID;
		private int objDrawType;
		private int objXcoord;
		private int objYcoord;
		private int objWidth;
		private int objHeight;
		/**
		 * Passed to new Color(int), which uses the low 24 bits as RGB and ignores the top byte.
		 */
		private int objColor;
		private int objEndColor;
		private int objLineWidth;
		private int arrowHead;
		private String text;
		private int xPoints[];
		private int yPoints[];
		private int nPoints;
		private float xTripPoints[];
		private float yTripPoints[];
		
	    /**
	     * Flag tells that object metadata sequence start code is found
	     */
		private static final byte OBJ_SEQUENCE_START_CODE = 0x0A;
	    /**
	     * Flag tells that object start code is found
	     */
		private static final byte OBJ_START_CODE = 0x01;
	    /**
	     * Flag tells that object draw type start code is found
	     */
		private static final byte OBJ_DRAW_TYPE_START_CODE = 0x02;
	    /**
	     * Flag tells that object X coord start code is found
	     */
		private static final byte OBJ_X_COORD_START_CODE = 0x03;
	    /**
	     * Flag tells that object Y coord start code is found
	     */
		private static final byte OBJ_Y_COORD_START_CODE = 0x04;
	    /**
	     * Flag tells that object height start code is found
	     */
		private static final byte OBJ_HEIGHT_START_CODE = 0x05;
	    /**
	     * Flag tells that object width start code is found
	     */
		private static final byte OBJ_WIDTH_START_CODE = 0x06;
	    /**
	     * Flag tells that object color start code is found
	     */
		private static final byte OBJ_COLOR_START_CODE = 0x07;
	    /**
	     * Flag tells that object line width start code is found
	     */
		private static final byte OBJ_LINEWIDTH_START_CODE = 0x08;
	    /**
	     * Flag tells that object text start code is found
	     */
		private static final byte OBJ_TEXT_START_CODE = 0x09;
	    /**
	     * Flag tells that object polygon data start code is found
	     */
		private static final byte OBJ_POLYDATA_START_CODE = 0x0B;
	    /**
	     * Flag tells that object arrow head size start code is found
	     */
		private static final byte OBJ_ARROWHEADSIZE_START_CODE = 0x0C;
	    /**
	     * Flag tells that object metadata sequence end code is found
	     */
		private static final byte OBJ_SEQUENCE_END_START_CODE = (byte)0x7F;

		private static final byte OBJ_DRAW_TYPE_BOX = 1;
		private static final byte OBJ_DRAW_TYPE_MLINE = 2;
		private static final byte OBJ_DRAW_TYPE_TEXT = 3;
		private static final byte OBJ_DRAW_TYPE_TIMESTAMP = 4;
		private static final byte OBJ_DRAW_TYPE_POLYGON = 5;
		private static final byte OBJ_DRAW_TYPE_TRIPWIRE_ARROW = 6;
		private static final byte OBJ_DRAW_TYPE_ARROW = 7;
		private static final byte OBJ_DRAW_TYPE_OVAL = 8;
		
		/**
		 * Objects with this id are metadata text lines, filtered and stacked by parseAndDraw.
		 */
		private static final int METADATA_TAGID = 65535;
		
		public ObjectsTracker(byte[] bitstream)
		{
			// An id of -1 means no object is pending, so the first start code draws nothing.
			objID = -1;
			this.position = 0;
			this.objDrawType = 0;
			this.objXcoord = 0;
			this.objYcoord = 0;
			this.objWidth = 0;
			this.objHeight = 0;
			this.objColor = -1;
			objEndColor = -1;
			objLineWidth = 2;
			arrowHead = 8;
			this.text = null;
			this.bitstream = bitstream;
			// Tripwire endpoints always have two slots; they are filled only when polygon data
			// with exactly two points arrives.
			xTripPoints = new float[2];
			yTripPoints = new float[2];
		}
		
		/**
		 * Past 32 bits, the window slides: bufb becomes bufa and the next four bytes load into
		 * bufb. A read past the array end is swallowed, leaving bufb partly refilled, but offset
		 * still advances, so showBits later reports the overrun.
		 */
		private void skipBits(int nBits)
		{
			position += nBits;
			if (position >= 32)
			{
				bufa = bufb;
				try
				{
					bufb = (bitstream[offset + 0] & 0xff) << 24;
					bufb |= (bitstream[offset + 1] & 0xff) << 16;
					bufb |= (bitstream[offset + 2] & 0xff) << 8;
					bufb |= bitstream[offset + 3] & 0xff;
				} catch (ArrayIndexOutOfBoundsException e)
				{
				} 		
				offset += 4;
				position -= 32;
			}
		}

		/**
		 * Returns the next nBits without consuming them, or -1 once offset is more than 8 bytes
		 * past the data. No valid 8-bit read can be -1, so parseAndDraw treats it as the end.
		 */
		private int showBits(int nBits)
		{
			if(offset > length+8)
			{
				log.warning("[" + playerId +"] Broken objects data!!!");
				return -1;
			}
			// A positive shift means the bits cross into bufb. For example, position 28 and nBits
			// 8 give shift 4: the low 4 bits of bufa, shifted left 4, are joined with the top 4
			// bits of bufb.
			int shift = nBits + position - 32;
			if (shift > 0)
				return ((bufa & (0xffffffff >>> position)) << shift)
						| (bufb >>> (32 - shift));
			else
				return (bufa & (0xffffffff >>> position)) >>> (32 - position - nBits);
		}

		private int getBits(int nBits)
		{
			int res = showBits(nBits);
			skipBits(nBits);
			return res;
		}

		private String getText()
		{
			// Text is a length byte (0 to 255) followed by that many bytes, turned into a String
			// with the platform default charset.
			int len = getBits(8);
			byte str[] = new byte[len];
			for (int i = 0; i < len; i++)
				str[i] = (byte)getBits(8);
			return new String(str);
		}

		private void fillPolygonData()
		{
			// Up to 255 points follow the count, each as 16-bit x then 16-bit y.
			nPoints = getBits(8);
			xPoints = new int[nPoints];
			yPoints = new int[nPoints];
			for(int i=0; i<nPoints; i++)
			{
			    this.xPoints[i] = getBits(16);
			    this.yPoints[i] = getBits(16);
			}
			// A two-point shape also becomes the endpoints used by the tripwire and arrow draw
			// types.
			if(nPoints == 2)//Init tripwire arrow coordinates
			{
				for(int i=0; i<nPoints; i++)
				{
					this.xTripPoints[i] = this.xPoints[i];
					this.yTripPoints[i] = this.yPoints[i];
				}
			}
		}
		
		public void parseAndDraw(Graphics2D g)
		{
			// Draws over the whole frame, scaled into a rectangle of the size of screenRect at the
			// origin, which is how the back buffer is laid out.
			parseAndDraw(g, new Rectangle(screenRect.width, screenRect.height), new Rectangle(im.getWidth(), im.getHeight()), zoomControl.getImageZoomFactor());
		}

		@Override
		public void draw(Graphics g, Rectangle drawRect)
		{
			// The Drawable entry point draws the whole frame into the given rectangle, with a
			// line-width factor of screen width over image width.
			parseAndDraw((Graphics2D)g, drawRect, new Rectangle(im.getWidth(), im.getHeight()), (float)screenRect.width/im.getWidth());
		}

		public void parseAndDraw(Graphics2D g, final Rectangle dstRect, final Rectangle srcRect, final float zoomFactor)
		{
			this.dstRect = dstRect;
			this.srcRect = srcRect;
			this.zoomFactor = zoomFactor;
			// kW and kH scale source pixels to destination pixels; for example, a 640-wide source
			// in a 320-wide destination gives kW 0.5.
			this.kW = (float)dstRect.width/srcRect.width;
			this.kH = (float)dstRect.height/srcRect.height;
			// The reader state is reset on each call, so the same tracker can draw its stream
			// again on every paint.
			objEndColor = -1;
			objID = -1;
			this.position = 0;
			this.offset = 0;
			this.length = this.bitstream.length;
			try
			{
				this.bufa = (bitstream[offset + 0] & 0xff) << 24;
				this.bufa |= (bitstream[offset + 1] & 0xff) << 16;
				this.bufa |= (bitstream[offset + 2] & 0xff) << 8;
				this.bufa |= bitstream[offset + 3] & 0xff;
				this.bufb = (bitstream[offset + 4] & 0xff) << 24;
				this.bufb |= (bitstream[offset + 5] & 0xff) << 16;
				this.bufb |= (bitstream[offset + 6] & 0xff) << 8;
				this.bufb |= bitstream[offset + 7] & 0xff;
			} catch (ArrayIndexOutOfBoundsException e)
			{
			} 
			offset += 8;
			boolean isEnd = false;
			boolean isStartColorRead = false;
			// Metadata lines stack from y=7, each (imageHeight+12)/25 high plus 2 pixels of gap;
			// for example, a 480-pixel frame gives 19 and lines at 7, 28 and 49.
			int nextMetadataLineY = 7;
			while (!isEnd)
			{
				switch (getBits(8))
				{
					case OBJ_START_CODE:
						// For a metadata object the Y coordinate acts as its tag. Known tags are
						// moved to the next line in the left column at x=3, and unknown ones are
						// dropped by setting the id to -1.
						if(objID == METADATA_TAGID)
						{
							if(visibleMetadata.containsKey(""+objYcoord))
							{
								objYcoord = nextMetadataLineY;
								objXcoord = 3;
								objHeight = (im.getHeight()+12)/25;
								nextMetadataLineY += objHeight+2;
							}
							else
							{
								objID = -1;				
							}
						}
						// The pending object is drawn only now, because its fields arrive after
						// its start code and end only at the next start code.
						if(objID != -1)
						{
							drawObject(g);
						}
						objID = getBits(16);
						// Line width and arrow size go back to their defaults for each object;
						// other fields keep the previous object's values unless the stream sends
						// them again.
						objLineWidth = 2;
						arrowHead = 8;
						isStartColorRead = false;
						break;
					case OBJ_DRAW_TYPE_START_CODE:
						objDrawType = getBits(8);
						break;
					case OBJ_X_COORD_START_CODE:
						objXcoord = getBits(16);
						break;
					case OBJ_Y_COORD_START_CODE:
						objYcoord = getBits(16);
						break;
					case OBJ_HEIGHT_START_CODE:
						objHeight = getBits(16);
						break;
					case OBJ_WIDTH_START_CODE:
						objWidth = getBits(16);
						break;
					case OBJ_COLOR_START_CODE:
						// The first color code of an object sets the main color, and a second one
						// sets the end color of a gradient polyline.
						if(isStartColorRead)
							objEndColor = getBits(32);
						else{
							objColor = getBits(32);
							isStartColorRead = true;
						}
						break;
					case OBJ_LINEWIDTH_START_CODE:
						objLineWidth = getBits(8);
						break;
					case OBJ_TEXT_START_CODE:
						text = getText();
						break;
					case OBJ_POLYDATA_START_CODE:
						fillPolygonData();
						break;
					case OBJ_ARROWHEADSIZE_START_CODE:
						arrowHead = getBits(8);
						break;
					// getBits returns an int here, so this case is reached only from the overrun
					// value of showBits.
					case -1: // broken data, ended without the sequence end code
						isEnd = true;
						break;
					// Codes with no case, the sequence start code among them, fall into the empty
					// default and are skipped without reading a field.
					case OBJ_SEQUENCE_END_START_CODE:
						if(objID == METADATA_TAGID)
						{
							if(visibleMetadata.containsKey(""+objYcoord))
							{
								objYcoord = nextMetadataLineY;
								objXcoord = 3;
								objHeight = (im.getHeight()+12)/25;
								nextMetadataLineY += objHeight+2;
							}
							else
							{
								objID = -1;				
							}
						}
						if(objID != -1)
						{
							drawObject(g);
						}
						isEnd = true;
					default:
				}
			}
		}
		
		private void drawObject(Graphics2D g)
	    {
			int w, h;
			Stroke oldStroke = g.getStroke();
			// Line width is scaled by the zoom factor and kept at least 1 where strokes are set.
			// The fill and draw use 70 % opacity, and the old composite is restored at the end.
			int strokeWidth = (int)(zoomFactor * objLineWidth);
			Composite oldComposite = g.getComposite();
			g.setColor(new Color(objColor));
			AlphaComposite alpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f);
			g.setComposite(alpha);
			switch(objDrawType)
			{
			case OBJ_DRAW_TYPE_BOX:
				g.setStroke(new BasicStroke(strokeWidth < 1?1:strokeWidth));
				// Box and oval coordinates are centres; for example, x=100 and width 40 with
				// srcRect.x=0 and kW=0.5 give a left edge of 40 and a width of 20.
				w = (int)(kW*objWidth+0.5); h = (int)(kH*objHeight+0.5);
				g.drawRect((int)(dstRect.x+kW*(objXcoord-srcRect.x-(objWidth/2f))+0.5),
				    			(int)(dstRect.y+kH*(objYcoord-srcRect.y-(objHeight/2f))+0.5),
				    			w,
				    			h);
				g.setStroke(oldStroke);
				break;
			case OBJ_DRAW_TYPE_MLINE:
			case OBJ_DRAW_TYPE_POLYGON:
				for(int i = 0; i < nPoints; i++)
				{
					// Points are changed in place; this works because every parse fills the arrays
					// again before the draw.
					xPoints[i] = (int)(dstRect.x+kW*(xPoints[i]-srcRect.x)+0.5);
					yPoints[i] = (int)(dstRect.y+kH*(yPoints[i]-srcRect.y)+0.5);
				}
				if(objDrawType == OBJ_DRAW_TYPE_MLINE)
				{ 
					g.setStroke(new BasicStroke(strokeWidth < 1?1:strokeWidth));
					// A gradient is used only when both colors have the top bit clear. Segment i
					// ends at fraction i/(n-1) between them, so three points from red to blue make
					// the middle point about half-way, purple.
					if(objColor >= 0 && objEndColor >= 0)
					{
						Color startColor = new Color(objColor);
						Color endColor = new Color(objEndColor);
						Color prevColor = startColor;
						for(int i = 1; i < nPoints; ++i)
						{
							float k = (float)i/(nPoints-1);
							Color cl = new Color( startColor.getRed()+(int)((endColor.getRed()-startColor.getRed())*k), 
												  startColor.getGreen()+(int)((endColor.getGreen()-startColor.getGreen())*k),
												  startColor.getBlue()+(int)((endColor.getBlue()-startColor.getBlue())*k));
							g.setPaint(new GradientPaint(xPoints[i-1], yPoints[i-1], prevColor, xPoints[i], yPoints[i], cl));
							g.drawLine(xPoints[i-1], yPoints[i-1], xPoints[i], yPoints[i]);
							prevColor = cl;
						}
					}else
					{
						g.drawPolyline(xPoints, yPoints, nPoints);
					}
					g.setStroke(oldStroke);
				}else
				{
					g.fillPolygon(xPoints, yPoints, nPoints);
				}
				// The end color is cleared so the next object does not inherit a gradient.
				objEndColor = -1;
				break;
			case OBJ_DRAW_TYPE_TEXT:
				if(text != null)
				{
					// Font size is the object height scaled by kH; the baseline is moved down so
					// objYcoord marks the top of the text.
					Font font = new Font("Serif", Font.BOLD, (int)(kH*objHeight));
					FontMetrics fontMetrics = getFontMetrics(font);
					g.setFont(font);
					g.drawString(text,
										(int)(dstRect.x+kW*(objXcoord-srcRect.x)+0.5),
										(int)(dstRect.y+kH*(objYcoord-srcRect.y+fontMetrics.getAscent()-fontMetrics.getDescent())+0.5));
				}
				break;
			case OBJ_DRAW_TYPE_TRIPWIRE_ARROW:
				double[] arrowX;
				double[] arrowY;
				if(xTripPoints.length >= 2 && yTripPoints.length >= 2)
				{
					for(int i = 0; i < 2; ++i)
					{
						// Endpoints are moved to destination space in place; dx and dy form the
						// unit direction of the tripwire, multiplied by kW and kH again.
						xTripPoints[i] = dstRect.x + kW*(xTripPoints[i]-srcRect.x);
						yTripPoints[i] = dstRect.y + kH*(yTripPoints[i]-srcRect.y);
					}
					arrowX = new double[4];
					arrowY = new double[4];
					double dist = Math.sqrt( Math.pow(xTripPoints[1]-xTripPoints[0],2) + Math.pow(yTripPoints[1]-yTripPoints[0],2));
					int arrowSize = 10;
					double dx = kW*(xTripPoints[1]-xTripPoints[0])/dist;
					double dy = kH*(yTripPoints[1]-yTripPoints[0])/dist;
					double x = (xTripPoints[0] + xTripPoints[1])/2f;
					double y = (yTripPoints[0] + yTripPoints[1])/2f;
					
					// Points 0 and 1 lie 10 units either side of the midpoint, square to the
					// tripwire; points 2 and 3 are moved 4 units along it. The last three polygon
					// points form a head near point 3, with a width set by arrowHead.
					arrowX[0] = x-arrowSize*dy; //xx, yy
					arrowY[0] = y+arrowSize*dx;
					arrowX[1] = x+arrowSize*dy; //x, y
					arrowY[1] = y-arrowSize*dx;
					
					arrowX[2] = arrowX[1]+4*dx;
					arrowY[2] = arrowY[1]+4*dy;

					arrowX[3] = arrowX[0]+4*dx;
					arrowY[3] = arrowY[0]+4*dy;
					
					/* Tripwire arrow type
					 *       x                             xx 
					 *       |                               
					 *       |                             *           
					 *       |_______________                
					 *       |               |                
					 *       |               |              **         
					 *       |               |                
					 *       |                             *       
					 *      xx                             x 
					 */
					int usePoligonSize = 7;
					int usePoligonX[] = new int[usePoligonSize];
					int usePoligonY[] = new int[usePoligonSize];
					for(int i = 0; i < arrowX.length; ++i)
					{
						usePoligonX[i] = (int)(arrowX[i]-0.5);
						usePoligonY[i] = (int)(arrowY[i]-0.5);
					}
					final int arrowlen = 2;
					final int arrowWidthShift = arrowHead;
					
					usePoligonX[usePoligonSize-3] = (int)(arrowX[3]-arrowlen*dx+arrowWidthShift*dx-0.5);
					usePoligonY[usePoligonSize-3] = (int)(arrowY[3]-arrowlen*dy+arrowWidthShift*dy-0.5);
					
					usePoligonX[usePoligonSize-2] = (int)(arrowX[3]-arrowlen*dx-arrowWidthShift*dy-0.5);
					usePoligonY[usePoligonSize-2] = (int)(arrowY[3]-arrowlen*dy+arrowWidthShift*dx-0.5);
					
					usePoligonX[usePoligonSize-1] = (int)(arrowX[3]-arrowlen*dx-arrowWidthShift*dx-0.5);
					usePoligonY[usePoligonSize-1] = (int)(arrowY[3]-arrowlen*dy-arrowWidthShift*dy-0.5);
					g.fillPolygon(usePoligonX, usePoligonY, usePoligonSize);
				}
				break;
			case OBJ_DRAW_TYPE_ARROW:
				if(xTripPoints.length >= 2 && yTripPoints.length >= 2)
				{
					for(int i = 0; i < 2; ++i)
					{
						// Like the tripwire, the endpoints move to destination space in place; the
						// arrow is a triangle at the midpoint.
						xTripPoints[i] = dstRect.x + kW*(xTripPoints[i]-srcRect.x);
						yTripPoints[i] = dstRect.y + kH*(yTripPoints[i]-srcRect.y);
					}

					double dist = Math.sqrt( Math.pow(xTripPoints[1]-xTripPoints[0],2) + Math.pow(yTripPoints[1]-yTripPoints[0],2));
					int arrowSize = arrowHead;
					double dx = (xTripPoints[1]-xTripPoints[0])*kW/dist;
					double dy = (yTripPoints[1]-yTripPoints[0])*kH/dist;
					double x = (xTripPoints[0] + xTripPoints[1])/2f;
					double y = (yTripPoints[0] + yTripPoints[1])/2f;
					
					int triangleSize = 3;
					int trianglePointsX[] = new int[triangleSize];
					int trianglePointsY[] = new int[triangleSize];
					
					// The two base corners lie arrowHead units either side of the midpoint, and
					// the tip lies arrowHead units along the direction from the first endpoint to
					// the second.
					trianglePointsX[0] = (int)(x-arrowSize*dy+0.5); //xx, yy
					trianglePointsY[0] = (int)(y+arrowSize*dx+0.5);
					
					trianglePointsX[1] = (int)(x+arrowSize*dy+0.5); //x, y
					trianglePointsY[1] = (int)(y-arrowSize*dx+0.5);
					
					trianglePointsX[2] = (int)(x+arrowSize*dx+0.5); 
					trianglePointsY[2] = (int)(y+arrowSize*dy+0.5);
					
					g.fillPolygon(trianglePointsX, trianglePointsY, triangleSize);
				}
				break;
			case OBJ_DRAW_TYPE_OVAL:
				g.setStroke(new BasicStroke(strokeWidth < 1?1:strokeWidth));
				w = (int)(kW*objWidth+0.5); h = (int)(kH*objHeight+0.5);
				g.drawOval((int)(dstRect.x+kW*(objXcoord-srcRect.x-(objWidth/2f))+0.5),
				    			(int)(dstRect.y+kH*(objYcoord-srcRect.y-(objHeight/2f))+0.5),
				    			w,
				    			h);
				g.setStroke(oldStroke);
				break;
			default:
				break;
			}
			g.setComposite(oldComposite);
	    }
	}
	/**
	 * The JSON kinds this reader supports; numbers, booleans and literal null are not among them.
	 */
	public enum JsonValueType {jsNull, jsString, jsArray, jsObject};

	//Partial implementation of JSON (function lite) - all we need here
	class JsonValue
	{
		/**
		 * Arrays and objects both store their items in a Hashtable, keyed by Integer index or by
		 * String key; arraySize is the highest index used plus one.
		 */
		private JsonValueType type;
		private int arraySize = 0;
		private Object value;

		public JsonValue()
		{
			this.type = JsonValueType.jsNull;
		}

		public JsonValue(String value)
		{
			this.type = JsonValueType.jsString;
			this.value = value;
		}

		/**
		 * Passing jsNull falls to the default branch and keeps a null value.
		 */
		public JsonValue(JsonValueType type)
		{
			this.type = type;
			switch (this.type)
			{
				case jsString:
					value = "";
					break;
				case jsArray:
					value = new Hashtable();
					break;
				case jsObject:
					value = new Hashtable();
					break;
				default:
					this.type = JsonValueType.jsNull;
					value = null;
					break;
			}
		}

		public boolean isNull()
		{
			return (this.type == JsonValueType.jsNull);
		}

		public boolean isArray()
		{
			return (this.type == JsonValueType.jsArray);
		}

		public boolean isObject()
		{
			return (this.type == JsonValueType.jsObject);
		}

		public boolean isString()
		{
			return (this.type == JsonValueType.jsString);
		}

		public String asString() throws Exception
		{
			if (isString())
			{
				return (String)value;
			}
			else
			{
				throw new Exception("json asString - not a string");
			}
		}

		public void set(String value)
		{
			this.type = JsonValueType.jsString;
			this.value = value;
		}

		/**
		 * Reading a missing index stores a new null value and grows the size; for example, at(5)
		 * on an empty array makes size 6.
		 */
		public JsonValue at(int i) throws Exception
		{
			if (isArray())
			{
				Hashtable h = (Hashtable)value;
				if (i + 1 > this.arraySize) this.arraySize = i + 1;

				if (h.containsKey(i))
				{
					return (JsonValue)h.get(i);
				}
				else
				{
					h.put(i, new JsonValue());
					return (JsonValue)h.get(i);
				}
			}
			else
			{
				throw new Exception("json at - not an array");
			}
		}

		/**
		 * Like at(int), reading a missing key inserts a null value, so a later exists(key) returns
		 * true.
		 */
		public JsonValue at(String key) throws Exception
		{
			if (isObject())
			{
				Hashtable h = (Hashtable)value;
				if (h.containsKey(key))
				{
					return (JsonValue)h.get(key);
				}
				else
				{
					h.put(key, new JsonValue());
					return (JsonValue)h.get(key);
				}
			}
			else
			{
				throw new Exception("json at - not an object");
			}
		}

		public JsonValue put(int i, JsonValue jv) throws Exception
		{
			if (this.isArray())
			{
				Hashtable h = (Hashtable)value;
				if (i + 1 > this.arraySize) this.arraySize = i + 1;
				return (JsonValue)h.put(i, jv);
			}
			else
			{
				throw new Exception("json put - not an array");
			}
		}

		public JsonValue put(String key, JsonValue jv) throws Exception
		{
			if (this.isObject())
			{
				Hashtable h = (Hashtable)value;
				return (JsonValue)h.put(key, jv);
			}
			else
			{
				throw new Exception("json put - not an object");
			}
		}

		public boolean exists(String key) throws Exception
		{
			if (this.isObject())
			{
				Hashtable h = (Hashtable)value;
				return h.containsKey(key);
			}
			else
			{
				throw new Exception("json exists - not an object");
			}
		}

		/**
		 * Throws for non-arrays, which makes setMetadataTagInfo reject a top-level object.
		 */
		public int size() throws Exception
		{
			if (this.isArray())
			{
				return this.arraySize;
			}
			else
			{
				throw new Exception("json size - not an array");
			}
		}
	}


	/**
	 * Recursive-descent reader for objects, arrays and strings only. The whole text is parsed in
	 * the constructor, text after the first value is ignored, and running off the end throws
	 * StringIndexOutOfBoundsException from charAt.
	 */
	class JsonLiteReader
	{
		private String json;
		private int idx;
		private JsonValue value;

		private JsonLiteReader(String s) throws Exception
		{
			this.json = s;
			this.idx = 0;
			this.value = eatNext();
		}

		public JsonValue value()
		{
			return this.value;
		}

		private void eatWhitespace()
		{
			// No end check: text that ends in whitespace runs off the string and throws.
			while (" \t\n\r".indexOf(this.json.charAt(this.idx)) >= 0)
			{
				idx++;
			}
		}
	    private JsonValue eatNext() throws Exception
	    {
	    	JsonValue v = null;
			eatWhitespace();
			JsonValue k = null;
			int i = 0;

			switch (this.json.charAt(this.idx))
			{
				case '{':
					idx++;
					i = 0;
					v = new JsonValue(JsonValueType.jsObject);
					eatWhitespace();
					// An empty object is accepted. After each member, a comma continues the loop
					// and anything else must be a closing brace; a trailing comma makes eatString
					// throw on the brace.
					while (this.json.charAt(this.idx) != '}')
					{
						eatWhitespace();
						k = eatString();
						eatWhitespace();
						if (this.json.charAt(this.idx) == ':')
						{
							this.idx++;
						}
						else
						{
							throw new Exception("object, ':' expected but '" + this.json.charAt(this.idx) + "' found, at " + this.idx);
						}
						eatWhitespace();
						v.put(k.asString(), eatNext());
						eatWhitespace();
						if (this.json.charAt(this.idx) == ',')
						{
							this.idx++;
						}
						else
							break;
					}
					if (this.json.charAt(this.idx) == '}')
					{
						this.idx++;
					}
					else
					{
						throw new Exception("object, at " + this.idx);
					}
					break;
				case '[':
					this.idx++;
					i = 0;

					v = new JsonValue(JsonValueType.jsArray);
					eatWhitespace();
					while (this.json.charAt(this.idx) != ']')
					{
						// Items are stored at 0, 1, 2 and so on, which keeps size() equal to the
						// item count.
						v.put(i++, eatNext());
						eatWhitespace();
						if (this.json.charAt(this.idx) == ',')
						{
							idx++;
						}
						else
							break;
					}
					if (this.json.charAt(this.idx) == ']')
					{
						this.idx++;
					}
					else
					{
						throw new Exception("array, at " + this.idx);
					}
					break;
				case '"':
					v = eatString();
					break;

				default:
					// string/number/bool/null not supported!
					throw new Exception("unknown, at " + this.idx);
			}
			return v;
	    }
	    
		private JsonValue eatString() throws Exception
		{
			StringBuilder s = new StringBuilder();
			JsonValue v = null;
			int i = 0;
			if (this.json.charAt(this.idx) == '"')
			{
				this.idx++;
				i = this.idx;
				while (this.json.charAt(this.idx) != '"')
				{
					// Escapes b, f, n, r, t and u are translated; any other escaped char, such as
					// a quote or backslash, is copied as it is.
					if (this.json.charAt(this.idx) == '\\')
					{
						this.idx++;
						switch (this.json.charAt(this.idx))
						{
							case 'b':
								s.append('\b');
								break;
							case 'f':
								s.append('\f');
								break;
							case 'n':
								s.append('\n');
								break;
							case 'r':
								s.append('\r');
								break;
							case 't':
								s.append('\t');
								break;
							case 'u':
								String unicode;
								this.idx++;
								// Exactly four hex digits become one char; idx moves 3 here, and
								// the loop's increment below moves past the last digit.
								unicode = this.json.substring(this.idx, this.idx + 4).toUpperCase();
								if (unicode.matches("[0-9A-F]{4}"))
								{
									this.idx+=3;
									int unicodeChar = Integer.parseInt(unicode, 16);
									s.append((char)unicodeChar);
								}
								else
								{
									throw new Exception("\\u not followed by 4 hex-digits: " + unicode);
								}
								break;
							default:
								s.append(this.json.charAt(this.idx));
								break;
						}
					}
					else
					{
						s.append(this.json.charAt(this.idx));
					}
					this.idx++;
				}
				v = new JsonValue(s.toString());
				this.idx++;
			}
			else
			{
				throw new Exception("object, ':' expected but '" + this.json.charAt(this.idx) + "' found, at " + this.idx);
			}
			return v;
		}
	}
	
	/**
	 * Extracts the native library from the jar into the temp directory as libName.version and
	 * loads it. The copy is reused when its bytes match the resource. If the load fails with
	 * UnsatisfiedLinkError, it loads a second copy under a unique name that is deleted on exit.
	 */
	static class NativeHelper
	{
		/**
		 * Deletes copies with the .jcltmplib suffix left by earlier runs; a file that cannot be
		 * deleted is skipped quietly.
		 */
		public static void removeTemLibs()
		{
			//clean old copies
		    File temp = new File(System.getProperty("java.io.tmpdir"));
		    File[] files = temp.listFiles(new FilenameFilter() 
		    {
	            public boolean accept(File dir, String name) 
	            {
	                return name.endsWith(".jcltmplib");
	            }
	        });
		    for(int i = 0; i < files.length; i++)
		    {
		    	try
		    	{
		    		files[i].delete();
		    	}catch(Exception e)
		    	{
		    	}
		    }
		}
		
		public static void copyFile(File sourceFile, File destFile) throws Exception 
		{
		    // Copies with a channel transfer; both channels are closed in the finally block even
		    // if the transfer throws.
		    FileChannel source = new FileInputStream(sourceFile).getChannel();
		    FileChannel destination = new FileOutputStream(destFile).getChannel();
		    try
		    {
		    	source.transferTo(0, source.size(), destination);
		    } finally
		    {
		    	source.close();
		    	destination.close();
		    }
		}

		/**
		 * Size of the first resource with this name, or 0 if it is missing or unreadable;
		 * getContentLength gives -1 when the size is unknown, which never equals a file length.
		 */
		private static long getPlayerLibSize(String libName)
		{
			try
			{
				ClassLoader cl = Thread.currentThread().getContextClassLoader();
				Enumeration en = cl.getResources(libName);
				if (en.hasMoreElements()) 
				{
					URL url = (URL) en.nextElement();
					URLConnection connection = url.openConnection();
					return connection.getContentLength();
				}
				return 0;
			} catch (IOException e)
			{
				return 0;
			}
		}
		
		/**
		 * Compares the file and the resource byte by byte; the loop ends only when both reach end
		 * of stream together, so files of different lengths differ.
		 */
		private static boolean isSameAsResource(File f, String resource)
		{
			InputStream a = null;
			InputStream b = null;
			try
			{
				InputStream res = MediaPlayer.class.getResourceAsStream(resource);
				if (res == null)
					return false;
				b = new BufferedInputStream(res);
				a = new BufferedInputStream(new FileInputStream(f));
				int ca, cb;
				do
				{
					ca = a.read();
					cb = b.read();
					if (ca != cb)
						return false;
				} while (ca != -1);
				return true;
			} catch (IOException e)
			{
				return false;
			} finally
			{
				try { if (a != null) a.close(); } catch (IOException e) {}
				try { if (b != null) b.close(); } catch (IOException e) {}
			}
		}
		
		public static void loadFromJar(String version, String libName) throws Exception 
		{
		    removeTemLibs();
		    // Example: a version "2" gives a file named libName followed by ".2" in the temp
		    // directory.
		    String tmpLibPath = new File(System.getProperty("java.io.tmpdir"), libName+"."+version).getPath();
		    System.out.println("loadFromJar: "+tmpLibPath);
		    try 
		    {
		    	File f = new File(tmpLibPath);
		    	// The cheap size check runs first; the full byte comparison runs only when the
		    	// sizes match, before the copy is reused.
		    	if((f.length() > 0)&&(f.length() == getPlayerLibSize("jni-lib/"+libName))
		    			&&isSameAsResource(f, "/jni-lib/" + libName))
		    	{
		    		System.out.println("loadFromJar: skipping");
		    		System.load(tmpLibPath);
		    	}else
		    	{
		    		// copy the library out of the jar with a stream
		    		InputStream in = MediaPlayer.class.getResourceAsStream("/jni-lib/" + libName);
		    		OutputStream out = null;
		    		boolean copied = false;
				    try
				    {
				    	 byte[] buf = new byte[64*1024];
				          out = new FileOutputStream((new File(tmpLibPath)));
				          int len;
				          // Copies in 64 KiB chunks until read returns no more bytes.
				          while((len=in.read(buf))>0){
				            out.write(buf,0,len);
				          }
				          copied = true;
				    }catch(Exception e)
				    {
				    	System.err.println("Could not copy jni library: "+e.toString());
				    }
			        in.close();
			        if(out != null)
			        	out.close();
			        // A failed copy is reported as an IOException after both streams are closed,
			        // so the partial file is not loaded.
			        if(!copied)
			        	throw new IOException("Could not copy jni library to " + tmpLibPath);
			        System.out.println("Load native library: "+tmpLibPath);
			        System.load(tmpLibPath);
		    	}
		    }catch(UnsatisfiedLinkError e)
		    {
		    	//load a copy
		    	String fromTmpLibPath = tmpLibPath;
		    	// The time-based suffix gives a file name not yet loaded in this process, because
		    	// the JVM will not load one library file into two class loaders.
		    	tmpLibPath += "_" + new Date().hashCode() + ".jcltmplib";
			    File from = new File(fromTmpLibPath);
				File to = new File(tmpLibPath);
				to.deleteOnExit();
		    	try
		    	{
		    		copyFile(from, to);
		    		try
		    		{
		    			System.load(tmpLibPath);
		    			System.out.println("Warning: "+fromTmpLibPath+" has been loaded already by another classloader. Issue is resolved");
				    }catch(UnsatisfiedLinkError e2)
				    {
				    	// A copy that also fails to load is deleted before the error is rethrown.
				    	to.delete();
				    	throw e2;
				    }
		    	}catch (Exception er)
		    	{
		    		System.out.println("Failed to make a copy of " + fromTmpLibPath + " as " + tmpLibPath + ": " + er);
		    		// If copying or loading the second copy fails, the original link error is
		    		// rethrown to the static initialiser.
		    		throw e;
		    	}
		    }
		}
	}
}
