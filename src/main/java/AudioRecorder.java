/*
 * Captures audio from a chosen sound mixer and streams it to a server over a TCP connection opened
 * with an RTSP-style XRECORD request. Page script calls startRecording, which passes a URL and a
 * timeout through a SynchronousQueue to a background event thread. That thread connects, opens the
 * capture line and starts a RecordThread, which converts 8 kHz 16-bit mono PCM to u-law and writes
 * each chunk behind Content-Type and Content-Length headers. The isRecording flag is shared by the
 * caller, the recording thread and a timer task, and clearing it ends the loop. Results reach the
 * page through JavaScript callbacks whose names come from applet parameters.
 */
import java.applet.Applet;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.SynchronousQueue;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

import netscape.javascript.JSObject;

public class AudioRecorder extends Applet
{
    /**
     * Holds only mixers that accepted a line request for the capture format in init.
     * setInputDevice and startRecordingThread index into it, so a page must use the order given by
     * getAllInputDevices.
     */
    private Vector< Mixer > mixers = null;
    private AudioFormat audioFormat = null;
    private DataLine.Info dataLineInfo = null;
    private TargetDataLine targetDataLine = null;
    /**
     * -1 means no device has been chosen. isConfigured checks this, and startRecordingThread does
     * nothing until setInputDevice sets it.
     */
    private int currentMixer = -1;
    /**
     * Written by the page's thread, the event thread, the recording thread and the timer task.
     * RecordThread polls it to decide when to stop.
     */
    private boolean isRecording = false;
    private boolean isConfigured = false;

    /**
     * Socket output stream set by setupRecording and then written to by RecordThread for every
     * chunk.
     */
    private OutputStream recordOutputStream = null;
    
    private Timer cancelRecordingTimer = null;

    /**
     * Because this is a SynchronousQueue, startRecording blocks until the event thread takes the
     * request.
     */
    private SynchronousQueue<String []> javaScriptEventQueue = null;
    private JavaScriptEventThread javaScriptEventThread = null;
    private JSObject jsObject = null;

    /**
     * Indexes into jsCallbacks. Each slot holds the page function name read from the matching
     * applet parameter.
     */
    private static int JSCALL_AUDIORECORDER_ERROR = 0;
    private static int JSCALL_AUDIORECORDER_READY = 1;
    private static int JSCALL_AUDIORECORDER_TIMEOUT = 2;

    private String [] jsCallbacks = new String [3];

    public void init()
    {
        mixers = new Vector< Mixer >();
        audioFormat = getAudioFormat();
        dataLineInfo = new DataLine.Info( TargetDataLine.class, audioFormat );

        Mixer.Info[] mixerInfo = AudioSystem.getMixerInfo();
        for( int i = 0; i < mixerInfo.length; i++ )
        {
            try
            {
                Mixer mixer = AudioSystem.getMixer( mixerInfo[i] );
                // The line is requested only to test whether this mixer supports the capture
                // format. It is dropped at once, and a mixer that throws is left out of the list.
                targetDataLine = (TargetDataLine)mixer.getLine( dataLineInfo );
                targetDataLine = null;
                mixers.add( mixer );
            }
            catch( Exception e )
            {
                System.out.println( "Not compatible mixer:" + mixerInfo[i].getName() + "(" + e + ")" );
            }
        }
    }

    public void start() {
    	// Returns early so a second start does not create another event thread; the existing
    	// thread is reused.
    	if (javaScriptEventThread != null)
    		return;
        jsObject = JSObject.getWindow(this);
        jsCallbacks[JSCALL_AUDIORECORDER_ERROR] = getParameter("onAudioRecorderError");
        jsCallbacks[JSCALL_AUDIORECORDER_READY] = getParameter("onAudioRecorderReady");
        jsCallbacks[JSCALL_AUDIORECORDER_TIMEOUT] = getParameter("onAudioRecorderTimeout");
        
        javaScriptEventQueue = new SynchronousQueue< String []>();
        javaScriptEventThread = new JavaScriptEventThread();
        javaScriptEventThread.start();
    }

    public void stop()
    {
        // Clears the recording flag so a running RecordThread loop exits, then sends the done
        // marker that ends the event thread.
        stopRecording();
        if (javaScriptEventThread != null) {
        	javaScriptEventThread.done();
        }
    }

    public String getAllInputDevices()
    {
        // Each name is followed by '|', so two mixers give "A|B|" and no mixers give an empty
        // string.
        String result = new String();
        System.out.println( "Available mixers: " );
        for( int i = 0; i < mixers.size(); i++ )
        {
            String name = mixers.elementAt( i ).getMixerInfo().getName();
            System.out.println( name );
            result += name + "|";
        }

        return result;
    }

    public void setInputDevice( int mixer )
    {
        currentMixer = mixer;
        // The position given here is the one from the getAllInputDevices list, and the log line
        // reads the mixer at that position.
        System.out.println( "Current mixer: " + mixers.elementAt( currentMixer ).getMixerInfo().getName() );
    }

    public void startRecording( String url, int timeout )
    {
        // A call made while a recording is active is ignored.
        if ( isRecording() )
            return;

        String [] args = { url, Integer.toString(timeout) };
        try {
        	// put blocks until the event thread takes the pair. The timeout travels as text and is
        	// parsed back on that thread.
        	javaScriptEventQueue.put(args);
        	// Set once the hand-off succeeds, before any connection exists, so a repeated call is
        	// refused. startRecordingThread clears it again if setup fails.
        	isRecording = true;
        }
        catch (Exception e)
        {
        	System.out.println(e);
        }
    }
    
    private void callJSFunction(int func_id, String params)
    {
    	String funcName = jsCallbacks[func_id];
    	if (funcName != null)
    	{
    		try
    		{
    			// Builds a call such as name("msg") from the stored name and params, which callers
    			// pass already quoted. A missing parameter leaves the name null, and then nothing
    			// is called.
    			jsObject.eval(funcName + "(" + params + ")");
    		}
    		catch (Exception e)
    		{
    			System.out.println("Caught " + e.getClass().getName() + ", msg=" + e.getMessage() + " in " + funcName + " callback");
    		}
    	}
    }
    
    /**
     * Opens the socket and sends XRECORD with CSeq 1. It reads the status line, then skips header
     * lines until a blank line or end of stream. Any status without "RTSP/1.0 200" closes the
     * socket and throws with that line.
     */
    private void setupRecording(String url) throws Exception
    {
    	try {
	    	String host = getHostFromURL(url);
	    	// 8554 is used when the URL has no port or its port does not parse.
	    	int port = getPortFromURL(url, 8554);
	    	Socket socket = new Socket(host, port);
	    	BufferedReader in = new BufferedReader(new InputStreamReader( socket.getInputStream()));
	    	recordOutputStream = socket.getOutputStream();
	        System.out.println("Connected to " + host + ":" + port);    	
	    	String request = "";
	    	request += "XRECORD " + url + " RTSP/1.0\r\n";
	    	request += "CSeq: 1\r\n";
	    	request += "\r\n";
	    	System.out.println("Request:");
	    	System.out.println(request);
	    	recordOutputStream.write(request.getBytes());
	    	String ret = in.readLine();
	    	while (true) {
	    		String hdr = in.readLine();
	    		if (hdr == null || hdr.length() == 0)
	    			break;
	    	}
	    	System.out.println("Response:");
	   		System.out.println(ret);
	    	if (!ret.contains("RTSP/1.0 200")) {
	    		socket.close();
	    		throw new Exception("Could not connect to receiver: " + ret);
	    	}
    	} catch (Exception e) {
    		throw e;
    	}
    }
    
    /**
     * Runs on the event thread. It connects first, then opens and starts the capture line for the
     * chosen mixer, and only then starts a RecordThread. Any failure clears isRecording and passes
     * the message to the error callback.
     */
    private void startRecordingThread(String url, int timeout)
    {
        if ( !isConfigured() )
            return;

        System.out.println( "Starting recording from \"" + mixers.elementAt( currentMixer ).getMixerInfo().getName() + "\" for " + url);
        
        try
        {
        	setupRecording(url);
            targetDataLine = (TargetDataLine)mixers.elementAt( currentMixer ).getLine( dataLineInfo );
            targetDataLine.open( audioFormat );
            targetDataLine.start();

            ( new RecordThread( timeout ) ).start();
        }
        catch( Exception e )
        {
        	isRecording = false;
        	System.out.println(e);
            callJSFunction(JSCALL_AUDIORECORDER_ERROR, "\"" + e.getMessage() + "\"");
        }
    }

    public void stopRecording()
    {
    	// Only clears the flag. RecordThread sees it at its next loop check and closes the line
    	// itself.
    	isRecording = false;
    }

    public boolean isRecording()
    {
        return isRecording;
    }

    public boolean isConfigured()
    {
        return ( currentMixer!=-1 );
    }

    private AudioFormat getAudioFormat()
    {
        // 8 kHz, 16-bit signed little-endian mono. RecordThread converts this to u-law, which uses
        // one byte per sample.
        float sampleRate = 8000.0F;
        int sampleSizeInBits = 16;
        int channels = 1;
        boolean signed = true;
        boolean bigEndian = false;

        return new AudioFormat( sampleRate, sampleSizeInBits,
            channels, signed, bigEndian );
    }

    class RecordThread extends Thread
    {
        /**
         * At 8000 one-byte u-law samples per second, a full 480-byte read holds 60 ms of audio.
         */
        byte [] buffer = new byte [480];
        int timeout;
       
        public
        RecordThread( int timeout_secs )
        {
                super( "RecordThread" );
                setDaemon( true );
                timeout = timeout_secs;
        }

        public void run()
        {
            try
            {
            	// Schedules CancelRecordingTask timeout seconds from now; for example, timeout 30
            	// schedules it 30000 ms ahead. The timer is cancelled after the loop in case
            	// recording ends first.
            	cancelRecordingTimer = new Timer();
            	cancelRecordingTimer.schedule(new CancelRecordingTask(), new Date(new Date().getTime() + timeout*1000));
                
                AudioInputStream audioInputStream = new AudioInputStream( targetDataLine );
                // Wraps the PCM line stream in a converter to u-law, which matches the audio/PCMU
                // type sent with each chunk.
                audioInputStream = AudioSystem.getAudioInputStream( AudioFormat.Encoding.ULAW, audioInputStream );

                while( isRecording )
                {
                	int ret = audioInputStream.read( buffer, 0, buffer.length );
                	if (ret > 0)
                	{
                		// Each chunk is framed as text headers followed by exactly ret bytes; a
                		// full read sends "Content-Length: 480".
                		String hdr = "Content-Type: audio/PCMU\r\n" +
                					 "Content-Length: " + ret + "\r\n" +
                					 "\r\n";
                		recordOutputStream.write( hdr.getBytes() );
                		recordOutputStream.write( buffer, 0, ret );
                	}
            	}
            }
            catch( Exception e )
            {
            	isRecording = false;
            	System.out.println(e);
            	callJSFunction(JSCALL_AUDIORECORDER_ERROR, "\"" + e.getMessage() + "\"");
            }

            System.out.println( "Done recording" );

            if (cancelRecordingTimer != null)
            	cancelRecordingTimer.cancel();
            
            // Closing the line after the loop releases the device for the next recording.
            if ( targetDataLine != null )
                targetDataLine.close();
        }
    }

    /**
     * Sole consumer of javaScriptEventQueue, so recordings are started one at a time on this
     * thread.
     */
    class JavaScriptEventThread extends Thread {
    	public void run() {
    		try {
    			// Waits three seconds before telling the page it is ready.
    			Thread.sleep(3000);
    		}
    		catch (Exception e) {
    			
    		}
    		callJSFunction(JSCALL_AUDIORECORDER_READY, "");
    		while (true) {
    			try {
    				String [] args = javaScriptEventQueue.take();
    				// The done marker from done() ends the loop. Any other entry is a url and
    				// timeout pair.
    				if (args[0].compareTo("done") == 0)
    					break;
    				try {
    					// parseInt throws on a non-numeric timeout. The exception is printed and
    					// the loop goes back to waiting.
    					startRecordingThread(args[0], Integer.parseInt(args[1]));
    				}
    				catch (Exception e) {
    					e.printStackTrace();
    				}
    			}
    			catch (InterruptedException e) {      
    	        }
    		}
    	}
    	
    	/**
    	 * put blocks until the event thread takes the marker.
    	 */
    	public void done() {
    		try {
   				String [] args = new String [1];
   				args[0] = "done";
   				javaScriptEventQueue.put(args);
        	}
        	catch (InterruptedException e) {      
            }
    	}
    }
    
    class CancelRecordingTask extends TimerTask
    {
    	public void run() {
    		// Clearing the flag ends the RecordThread loop at its next check, and the page is told
    		// through the timeout callback.
    		isRecording = false;
    		System.out.println("Recording canceled by timeout...");
    		callJSFunction(JSCALL_AUDIORECORDER_TIMEOUT, "");
    	}
    }
    
    private int getPortFromURL(String url, int default_port) {
    	String port = null;
		int i = url.indexOf("//");
    	if (i < 0) {
    		return default_port;
    	}
		String rest_of_url = url.substring(i + 2);
    	i = rest_of_url.indexOf("/");
    	if (i < 0) {
    		i = rest_of_url.length();
    	}
    	String host_and_port = rest_of_url.substring(0, i);
    	i = host_and_port.indexOf(':');
    	if (i < 0) {
    		return default_port;
    	}
    	port = host_and_port.substring(i + 1).trim();
   		try {
   			return Integer.parseInt(port);
   		} catch (NumberFormatException e) { }
    	return default_port;
    }
    
    private String getHostFromURL(String url) {
		int i = url.indexOf("//");
    	if (i < 0)
    		return "";
		String rest_of_url = url.substring(i + 2);
    	i = rest_of_url.indexOf("/");
    	if (i < 0)
    		i = rest_of_url.length();
    	String host_and_port = rest_of_url.substring(0, i);
    	i = host_and_port.indexOf(':');
    	if (i < 0)
    		return host_and_port;
    	else
    		return host_and_port.substring(0, i);
    }
}
