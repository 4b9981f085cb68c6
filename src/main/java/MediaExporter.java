/*
 * Downloads a media clip from a server into a local file and reports progress to the page through
 * a JavaScript callback. startExport passes a URL and file name through a SynchronousQueue to an
 * event thread, which starts an ExportThread for each request. That thread sends an XEXPORT
 * request, checks the status line, then reads header blocks, each followed by a Content-Length
 * body that it writes to the file at any X-Seek offset. A zero-length chunk at 100% progress marks
 * success, and any other ending deletes the partial file. cancelExport sets a flag that the read
 * loop checks between lines.
 */
import java.applet.Applet;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Frame;
import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.Socket;
import java.util.concurrent.SynchronousQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import netscape.javascript.JSObject;

public class MediaExporter extends Applet {

	private static final long serialVersionUID = 349441547471105161L;

	/**
	 * Holds the most recently started export, which is the only one cancelExport can reach.
	 */
	private ExportThread exportThread;

	private JSObject jsObject = null;

	/**
	 * Indexes into jsCallbacks, which is filled from the onNewDataChunk and onExporterReady applet
	 * parameters.
	 */
	private static int JSCALL_NEWDATACHUNK = 0;
	private static int JSCALL_EXPORTERREADY = 1;
	
	private String [] jsCallbacks = new String [2];
	
	/**
	 * Read only by the JavaScriptEventThread. put blocks until that thread takes the entry.
	 */
	private SynchronousQueue< String []> exportQueue = null;
	private JavaScriptEventThread javaScriptEventThread = null;
	
	public boolean rtspSupported() { return true; }

	public void init() {

	}

	public void start() {
		// All setup happens here rather than in init, and each start creates a new queue and a new
		// event thread.
		jsObject = JSObject.getWindow(this);
		exportThread = null;
		jsCallbacks[JSCALL_NEWDATACHUNK] = getParameter("onNewDataChunk");
		jsCallbacks[JSCALL_EXPORTERREADY] = getParameter("onExporterReady");
		exportQueue = new SynchronousQueue< String []>();
        javaScriptEventThread = new JavaScriptEventThread();
        javaScriptEventThread.start();
	}

	public void stop() {
		// Cancels the current export, then stops the event thread with the done marker.
		cancelExport();
        if (javaScriptEventThread != null) {
        	javaScriptEventThread.done();
        }
	}

	public String selectOutputFile(String def_name) {
		Frame frame = findParentFrame();

		FileDialog fd = new FileDialog(frame, "Export media clip",
				FileDialog.SAVE);

		fd.setFile(def_name);
		fd.show(true);
		String filename = fd.getFile();

		// getFile returns null when the user cancels the dialog. Otherwise directory and name are
		// joined, e.g. "/tmp/" + "clip.mov".
		if (filename == null) {
			return null;
		}

		return fd.getDirectory() + fd.getFile();
	}

	public boolean startExport(String url, String real_filename) {
        // Rejects a null or empty name before queueing, so an ExportThread never receives one from
        // here.
        if (real_filename == null || real_filename.length() == 0) {
        	System.out.println("Output file name is not specified.");
        	return false;
        }

        String [] args = { url, real_filename };
        try {
        	exportQueue.put(args);
        }
		catch (InterruptedException e) {      
			e.printStackTrace();
        }
    	// true only means the request was queued. The outcome of the download arrives through the
    	// callback.
    	return true;
	}

	public void cancelExport() {
		if (exportThread != null) {
			exportThread.cancel();
		}
	}

	private Frame findParentFrame() {
		// Walks up the parent chain to the first Frame so the dialog has an owner, and returns
		// null if none is found.
		for (Container f = this; f != null; f = f.getParent()) {
			if (f instanceof Frame)
				return (Frame) f;
		}
		return null;
	}
	
	private void callJSFunction(int func_id, String params) {
		String funcName = jsCallbacks[func_id];
		if (funcName != null) {
			try {
				// params must already be valid script text, such as 0,100,null or a quoted
				// message.
				jsObject.eval(funcName + "(" + params + ")");
			} catch (Exception e) {
				System.out.println("Caught " + e.getClass().getName() + ", msg="
					+ e.getMessage() + " in " + funcName + " callback");
			}
		}
	}

	class ExportThread extends Thread {
		/**
		 * volatile so the read loop sees a cancel made on the page's thread.
		 */
		private volatile Boolean canceled = false;
		private String outFileName = null;
		private String url = null;

		public ExportThread(String url, String filename)
				throws MalformedURLException {
			super("ExportThread");
			this.setDaemon(true);
			this.url = url;
			this.outFileName = filename;			
		}

		public void cancel() {
			canceled = true;
		}
		
		public void run() {
			Socket socket = null;
			DataInputStream in = null;
			OutputStream out = null;
			RandomAccessFile file = null;
			// Stays false unless the final zero-length chunk at 100% arrives. It decides at the
			// end whether the file is kept or deleted.
			Boolean status = false;
			try {
		    	String host = getHostFromURL(url);
		    	int port = getPortFromURL(url, 8554);
		        socket = new Socket(host, port);
		        in = new DataInputStream(socket.getInputStream());
		        out = socket.getOutputStream();
		        System.out.println("Connected to " + host + ":" + port);
				boolean signed = false;
				String request = "";
		    	request += "XEXPORT " + url + " RTSP/1.0\r\n";
				request += "CSeq: 1\r\n";
				request += "\r\n";
				System.out.println("Request:");
		    	System.out.println(request);
		    	out.write(request.getBytes());
		    	String ret = in.readLine();
		    	while (true) {
		    		String hdr = in.readLine();
		    		if (hdr == null || hdr.length() == 0)
		    			break;
		    		// The header X-Signed: yes turns on the signature check made at the final
		    		// chunk.
		    		if (hdr.contains("X-Signed: yes")) {
		    			signed = true;   			
		    		}
		    	}
		    	System.out.println("Response:");
		   		System.out.println(ret);
		    	if (!ret.contains("RTSP/1.0 200")) {
		    		socket.close();
		    		// Strips the protocol and code from the status line, so "RTSP/1.0 404 Not
		    		// Found" reaches the callback as "Not Found".
		    		throw new Exception(ret.replaceAll("RTSP/1.0 \\d+ ", ""));
		    	}			
				byte[] buf = new byte[256*1024];
				String line, content_type = null;
				int content_len = -1, progress = 0, prev_progress = 0;
				long seek = 0;
				long total_len = 0;
				Pattern content_type_pattern = Pattern
						.compile("^Content-Type: (.+)");
				Pattern content_length_pattern = Pattern
						.compile("^Content-Length: (.+)");
				Pattern progress_pattern = Pattern
						.compile("^X-Progress: (.+)%");
				Pattern seek_pattern = Pattern.compile("^X-Seek: (.+)");
				System.out.println("Downloading " + outFileName + " from " + url);
				// setLength(0) truncates an existing file so no old bytes remain past the new
				// data.
				file = new RandomAccessFile(outFileName, "rw");
				file.setLength(0);
				int rlen;
				// Each header line sets one pending value. A blank line ends the block and, if a
				// Content-Length was seen, its body follows at once.
				while ((line = in.readLine()) != null && !canceled) {
					Matcher m;

					if ((m = content_type_pattern.matcher(line)).find()) {
						content_type = m.group(1);
						continue;
					}

					if ((m = content_length_pattern.matcher(line)).find()) {
						content_len = Integer.parseInt(m.group(1));
						continue;
					}

					if ((m = progress_pattern.matcher(line)).find()) {
						progress = Integer.parseInt(m.group(1));
						continue;
					}

					if ((m = seek_pattern.matcher(line)).find()) {
						seek = Long.parseLong(m.group(1));
						continue;
					}

					if (line.length() == 0) {
						if (content_len >= 0) {
							// A zero-length chunk at 100% ends the export. The signature check
							// reads buf as the previous chunk left it.
							if (content_len == 0 && progress == 100) {
								status = true;
								// a signed movie must carry the 'dsig' marker at bytes 4..7 of the last chunk
								if (!signed || 
										(buf[4] == 'd' && buf[5] == 's' &&
										 buf[6] == 'i' && buf[7] == 'g') ) {
									callJSFunction(JSCALL_NEWDATACHUNK, "0," + progress + ",null");								
								}
								else {
									callJSFunction(JSCALL_NEWDATACHUNK, "0," + progress + ",\"Digital signature is missing in the movie. Please contact your system administrator.\"");
								}
								break;
							}
							// Each body must fit the 256 KiB buffer, because it is read whole
							// before being written.
							if (content_len > buf.length) {
								System.out.println("ERROR: chunk length " + content_len + " exceeds buffer size " + buf.length);
								callJSFunction(JSCALL_NEWDATACHUNK, "0,0,\"Export failed due server issues\"");
								break;
							}
							int total = 0;
							// Loops because read may return fewer bytes than asked; for example, a
							// 1000-byte chunk may arrive as 600 and then 400.
							while (total < content_len) {
								rlen = in.read(buf, total, content_len - total);
								if (rlen <= 0) {
									System.out.println("ERROR ret <= 0");
									callJSFunction(JSCALL_NEWDATACHUNK, "0,0,\"Read data from network failed\"");
									break;
								}
								total += rlen;
							}

							// Expects a Content-Type header earlier in the stream. Any type other
							// than video/quicktime stops the export.
							if (!content_type.equalsIgnoreCase("video/quicktime")) {
								System.out.println("ERROR: content type is " + content_type);
								System.out.println(new String(buf));
								callJSFunction(JSCALL_NEWDATACHUNK, "0,0,\"Export failed due server issues\"");
								break;
							}
							total_len += content_len;
							// The callback fires only when the progress value changes, so several
							// chunks at the same percentage give one call.
							if (prev_progress != progress) {
								callJSFunction(JSCALL_NEWDATACHUNK, total_len + "," + progress + "," + "null");
								prev_progress = progress;
							}
							
							// An X-Seek value moves the write position for this chunk only and is
							// then reset, so later chunks continue from where it ends.
							if (seek != 0) {
								file.seek(seek);
								seek = 0;
							}
							file.write(buf, 0, content_len);
							// Reset so that a blank line without a new Content-Length does not
							// read another body.
							content_len = -1;
						}
					}
				}
				if (file != null)
					file.close();
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (Exception e) {
		    	System.err.println("Error: " + e.toString());
		    	e.printStackTrace(System.err);
		    	// Reports the failure with zero size and progress, then closes the file and socket
		    	// and ignores errors raised while closing.
		    	callJSFunction(JSCALL_NEWDATACHUNK, "0,0,\"" + e.getMessage() + "\"");
		    	try {
		    		if (file != null)
		    			file.close();
		    		if (socket != null)
		    			socket.close();
		    	} catch (Exception ce) {
		    	}
			}
			if (status)
				System.out.println(outFileName + " downloaded successfully");
			else {
				// Any ending other than the success chunk, cancel included, removes the partial
				// file.
				new File(outFileName).delete();
				System.out.println(outFileName + " download failed");				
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
	    
	    /**
	     * Returns the host part before any ':', or an empty string when the URL has no "//".
	     */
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
	
    class JavaScriptEventThread extends Thread {
    	public void run() {
    		// Signals readiness as soon as the thread starts, before any request is taken.
    		callJSFunction(JSCALL_EXPORTERREADY, "");
    		while (true) {
    			try {
    				String [] args = exportQueue.take();
    				if (args[0].compareTo("done") == 0)
    					break;

					try {
						// Each request gets a new ExportThread. An earlier one keeps running but
						// is no longer reachable through cancelExport.
						exportThread = new ExportThread(args[0], args[1]);
					} catch (MalformedURLException e) {
						e.printStackTrace();
						callJSFunction(JSCALL_NEWDATACHUNK, "0,0,\"" + e.toString() + "\"");
					}
					exportThread.start();
				}
				catch (InterruptedException e) {
				}
    		}
    	}
    	
    	/**
    	 * The done marker ends the run loop once the thread takes it.
    	 */
    	public void done() {
    		try {
   				String [] args = new String [1];
   				args[0] = "done";
   				exportQueue.put(args);
        	}
        	catch (InterruptedException e) {      
            }
    	}
    }    
}
