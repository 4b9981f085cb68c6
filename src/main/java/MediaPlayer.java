/*
 * Embeds the player component in an applet, configures it from applet parameters, and forwards its
 * events to the page's JavaScript. init builds a logger with a console handler and an optional
 * file handler, creates the player, attaches a CallbackListener, and applies the cache size and
 * background. It then lays the player out and finally initializes it. start, stop and destroy map
 * the applet lifecycle onto putting the player on hold and tearing it down. The remaining public
 * methods delegate to the player or read its state. CallbackListener turns player events into
 * calls of JavaScript functions whose names come from applet parameters.
 */
import com.alvotro.mplayer.LogFormatter;
import com.alvotro.mplayer.MediaPlayerListener;

import java.applet.Applet;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class MediaPlayer extends Applet {
	private static final long serialVersionUID = 6546613028913051661L;

	/**
	 * Each applet instance has its own anonymous logger; init adds its handlers and destroy closes
	 * them.
	 */
	private Logger log = Logger.getAnonymousLogger();
	private com.alvotro.mplayer.MediaPlayer player;
	private CallbackListener callbackListener;
	private Color bgColor = Color.DARK_GRAY;
	/**
	 * getTimestamps reuses this array, so callers always get the same object, and each call
	 * overwrites it.
	 */
	private long[] timestampsArray = new long[3];

	public MediaPlayer() {
		super();
	}

// -----------------------------
// APPLET METHODS
// -----------------------------	
	
	@Override
	public void init() {
		// Parent handlers are turned off so records reach only the handlers added here, all
		// formatted with the player id.
		log.setUseParentHandlers(false);
		LogFormatter formatter = new LogFormatter(getName());
		Handler handler = new ConsoleHandler();
		handler.setLevel(Level.ALL);
		handler.setFormatter(formatter);
		log.addHandler(handler);
		String param = getParameter("LOGFILE");
		if (param != null && param.length() > 0) {
			// "%name" in LOGFILE becomes the ID parameter, or the component name when ID is
			// absent, so several applets can write to separate files.
			param = param.replace("%name", getName());
			try {
				Handler handler4LogFile = new FileHandler(param);
				handler4LogFile.setLevel(Level.ALL);
				handler4LogFile.setFormatter(formatter);
				log.addHandler(handler4LogFile);
			} catch (Exception e) {
				// If the file can't be opened, only console logging remains.
				log.log(Level.WARNING, "Failed to open the log file " + param, e);
			}
		}

		try {
			// A missing LOGLEVEL makes Level.parse fail on null, as does an unknown level name;
			// both cases fall back to INFO.
			log.setLevel(Level.parse(getParameter("LOGLEVEL")));
		} catch (Exception ex) {
			log.setLevel(Level.INFO);
		}
				
		player = new com.alvotro.mplayer.MediaPlayer(getName(), log);
		callbackListener = new CallbackListener();
		player.setMediaPlayerListener(callbackListener);
		
		try {
			String cacheSizeStr = getParameter("CACHESIZE");
			if (cacheSizeStr == null) {
				// With no CACHESIZE parameter the cache size is set to 0; a value without 'M' only
				// logs a warning and leaves the player's cache size untouched.
				player.setCacheSize(0);
			}
			else if (cacheSizeStr.indexOf("M") == -1) {
				log.warning("Incorrect \"CACHESIZE\" format. \"CACHESIZE\" must be integer value with 'M' postfix symbol!\n");
			}	
			else {
				// Each 'M' becomes six zeros, so "64M" gives 64000000. Values from "2148M" upward
				// exceed int range, and the resulting NumberFormatException is caught below.
				Integer cacheSize = Integer.parseInt(cacheSizeStr.replace("M", "000000"));
				player.setCacheSize(cacheSize);					
			}
		} catch (NumberFormatException ex) {
			log.warning("Incorrect \"CACHESIZE\" format. \"CACHESIZE\" must be integer value with 'M' postfix symbol!\n");
		}
		
		//set background
		String bgColorStr = getParameter("BGCOLOR");
		if (bgColorStr != null) {
			try {
				// Color.decode accepts decimal, "#" or "0x" hex, and octal; an unparsable string
				// leaves the default DARK_GRAY.
				bgColor = Color.decode(bgColorStr);
			} catch (NumberFormatException ex) {
				log.warning("Incorrect \"BGCOLOR\" format.\n");
			}
		}
		setBackground(bgColor);
		player.setBackground(bgColor);
		
		// A 1x1 grid makes the player fill the whole applet area.
		setLayout(new GridLayout(1,1));
		add(player);
		doLayout();
		
		String playerVersion = getParameter("PLAYER_VERSION"); 
		if (playerVersion == null) {
			log.warning("Please specify \"PLAYER_VERSION\" param\n");
			// Without a version the player is still shown and wired to callbacks, but its init is
			// never called.
			return;
		}
		
		try {
			player.init(System.getProperty("java.io.tmpdir"), playerVersion);
		} catch (Exception ex) {
			log.log(Level.SEVERE,"Failed to initilize MediaPlayer",ex);
		}
	}

	@Override
	public void start() {
		player.setOnHold(false);
	}

	@Override
	public void stop() {
		// Stopping the applet only puts the player on hold; start releases the hold rather than
		// rebuilding anything.
		player.setOnHold(true);
	}

	@Override
	public void destroy() {		
		// Callbacks are disabled before the player is destroyed, so any events it raises during
		// teardown reach no JavaScript.
		callbackListener.destroy();		
		player.destroy();
		for (Handler handler : log.getHandlers()) {
			handler.close();
		}
	}

	@Override
	public String getName() {
		// The ID parameter overrides the component name; init uses the result for the log prefix,
		// the LOGFILE substitution and the player's name.
		String name = getParameter("ID");
		return (name==null) ? super.getName() : name;
	}

// -----------------------------
// CODEBASE METHODS
// -----------------------------
	
	public void beforeStop() {
		// Only silences JavaScript callbacks; the player itself keeps running.
		callbackListener.destroy();
	}
	
	public void setParameter(String name, String value) {
		player.setParameter(name, value);
	}

	public void sendCommand(String cmd) {
		player.sendCommand(cmd);
	}

	@Override
	public void setSize(int width, int height) {
		super.setSize(width, height);
		// Revalidating makes the grid layout resize the player to the new applet size.
		validate();
	}

	public void printError(String msg) {
		player.printError(msg);
	}

	public void displaySign(int msgId) {
		player.displaySign(msgId);
	}
	
	public void showCenterSign(boolean isShow) {
		player.showCenterSign(isShow);
	}
	
	public String getStreamType() {
		return player.getStreamType();
	}
	
	public String getResultMsg() {
		return player.getResultMsg();
	}
	public int getResultCode() {
		return player.getResultCode();
	}
	public int isConnecting() {
		return player.isConnecting;
	}	
	
	public long getCurrentTS() {
		return player.getCurrentTS();
	}

	public long[] getTimestamps() {
		timestampsArray[0] = player.getCurrentTS();
		timestampsArray[1] = player.getBufferStartTS();
		timestampsArray[2] = player.getBufferEndTS();
		return timestampsArray;
	}
	
	public void log(String msg) {
		log.info(msg);
	}
	
// -----------------------------
// JAVASCRIPT METHODS
// -----------------------------
	
	protected class CallbackListener implements MediaPlayerListener {
		/**
		 * These constants index jsCallbacks; each slot holds the JavaScript function name from the
		 * matching parameter, or null when that parameter is absent.
		 */
		private static final int JSCALL_STATUSCHANGE  = 0;
		private static final int JSCALL_NEWIMAGE      = 1;
		private static final int JSCALL_BUFFERCHANGE  = 2;
		private static final int JSCALL_IMAGECLICK    = 3;
		private static final int JSCALL_PLAYERREADY   = 4;
		private static final int JSCALL_SNAPSHOTFINISH   = 5;
		
		private boolean isDevEnvironment = false;
		private JSObject jsObject;
		private boolean isJSCallbackEnabled = false;
		private String[] jsCallbacks   = new String[6];
		private Long[] jsTimestampParam = new Long[6];
		private Long[] jsBufTimestampParam = new Long[4];
		
		public CallbackListener() {
			// Under AppletViewer no JSObject is fetched, so callbacks stay disabled and a ready
			// status runs dev_SelfTest instead.
			isDevEnvironment = "sun.applet.AppletViewer".equals(System.getProperty("browser"));
			if (!isDevEnvironment) {
				try {
					jsObject = JSObject.getWindow(MediaPlayer.this);
					if (jsObject != null) {
						isJSCallbackEnabled = true;
						// A missing parameter leaves the slot null, and callJSFunction then skips
						// that event.
						jsCallbacks[JSCALL_STATUSCHANGE] = getParameter("onStatusChange");						
						jsCallbacks[JSCALL_NEWIMAGE]     = getParameter("onNewImage");
						jsCallbacks[JSCALL_BUFFERCHANGE] = getParameter("onBufferChange");
						jsCallbacks[JSCALL_IMAGECLICK]   = getParameter("onImageClick");
						jsCallbacks[JSCALL_PLAYERREADY]  = getParameter("onPlayerReady");
						jsCallbacks[JSCALL_SNAPSHOTFINISH]  = getParameter("onSnapshotFinish");
					}					
				} catch(JSException ex) {
					log.log(Level.SEVERE,"Failed to get JSObject reference. JavaScript callbacks are disabled",ex);
				}
			}
		}
		
		public void destroy() {
			isJSCallbackEnabled = false;
			jsObject = null;
		}
		
		//MediaPlayerListener implementation
		public void statusChanged(int statusCode) {
			// -1 signals that the player is ready
			if (statusCode == -1) {
				callJSFunction(JSCALL_PLAYERREADY, new Integer[]{});
				if (isDevEnvironment) {
					dev_SelfTest();
				}
			}
			else {
				callJSFunction(JSCALL_STATUSCHANGE, new Integer[]{statusCode});
			}
		}
		public void newFrame(long currentTS, long bufferStartTS, long bufferEndTS, BufferedImage image) {		
			// Each timestamp is split into whole seconds and hundredths, so 12345 becomes 12 and
			// 34. The Long array is reused on every frame, and the image is not passed on.
			jsTimestampParam[0] = Long.valueOf(currentTS/1000);
			jsTimestampParam[1] = Long.valueOf(currentTS%1000/10);
			jsTimestampParam[2] = Long.valueOf(bufferStartTS/1000);
			jsTimestampParam[3] = Long.valueOf(bufferStartTS%1000/10);
			jsTimestampParam[4] = Long.valueOf(bufferEndTS/1000);
			jsTimestampParam[5] = Long.valueOf(bufferEndTS%1000/10);
			callJSFunction(JSCALL_NEWIMAGE, jsTimestampParam);
		}
		public void bufferChanged(long startTS, long endTS) {
			jsBufTimestampParam[0] = Long.valueOf(startTS/1000);
			jsBufTimestampParam[1] = Long.valueOf(startTS%1000/10);
			jsBufTimestampParam[2] = Long.valueOf(endTS/1000);
			jsBufTimestampParam[3] = Long.valueOf(endTS%1000/10);
			callJSFunction(JSCALL_BUFFERCHANGE, jsBufTimestampParam);
		}
		public void mouseClicked(MouseEvent event, boolean isInsideImage) {
			if (jsCallbacks[JSCALL_IMAGECLICK] != null) {
				// The name is checked here so the boxed argument array is only built when a
				// handler exists.
				callJSFunction(JSCALL_IMAGECLICK, new Object[]{event.getX(), event.getY(), isInsideImage});
			}		
		}
		
		public void snapshotFinished() {
			callJSFunction(JSCALL_SNAPSHOTFINISH, new Integer[]{});		
		}
		
		//internal methods
		private void callJSFunction(int id, Object[] params) {
			if (isJSCallbackEnabled) {	
				String fnName = jsCallbacks[id];
				if (fnName != null) {
					try {
						// Exceptions from the script are logged and never propagate back into the
						// player.
						jsObject.call(fnName, params);
					} catch (Exception ex) {
						log.log(Level.SEVERE,"Failed to invoke JavaScript function \""+fnName+"\"", ex);
					}
				}
			}
		}		
	}
	
	//for testing purposes 
	private void dev_SelfTest() {
		// Runs only when SELF_TEST_URL is set; it configures forward TCP playback at speed 1 and
		// starts it.
		String testURL = getParameter("SELF_TEST_URL");
		if (testURL != null) {
			log.info("start selftesting");
			player.setParameter("videoURL", testURL);
			player.setParameter("streamOverTCP", "on");
			player.setParameter("direction", "1");
			player.setParameter("streamSpeed", "1");
			player.setParameter("stepMode", "0");
			player.sendCommand("play");
			// Mute is turned off only when "audio=" occurs after the first character of the URL.
			if (testURL.indexOf("audio=") > 0) {
				player.setParameter("mute", "off");
			}
		}		
	}
}
