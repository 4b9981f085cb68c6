/*
 * Downloads a recorded video fragment into a local file over one socket, on a background daemon
 * thread, and reports progress to an optional MediaExporterListener. startExport creates and
 * starts an ExportThread; cancelExport sets its flag, which the thread checks between header
 * lines. The thread sends one XEXPORT request and reads the response headers. It then reads
 * chunks, each a block of header lines ended by a blank line, followed by Content-Length bytes
 * that are written into the file. The file is kept only if the closing chunk arrives; otherwise it
 * is deleted.
 */
package com.alvotro.mplayer;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaExporter {
	
	/**
	 * Only the latest thread is remembered, so after a second startExport, cancelExport reaches
	 * only the newest export.
	 */
	private ExportThread exportThread = null;
	private MediaExporterListener listener = null;

	public void setMediaExporterListener(MediaExporterListener listener) {
		this.listener = listener;
	}
	
	public boolean startExport(String url, String fileName) {
		if (fileName == null || fileName.length() == 0) {
			System.out.println("Output file name is not specified.");
			return false;
		}
		
		try {
			exportThread = new ExportThread(url, fileName);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			return false;
		}
		exportThread.start();
		return true;
	}
	
	public void cancelExport() {
		if (exportThread != null) {
			exportThread.cancel();
		}
	}
	
	class ExportThread extends Thread {
		/**
		 * Volatile so that a cancel from another thread is seen by the read loop.
		 */
		private volatile Boolean canceled = false;
		private String outFileName = null;
		private String url = null;
		
		public ExportThread(String url, String fileName) throws MalformedURLException {
			super("ExportThread");
			setDaemon(true);
			this.url = url;
			outFileName = fileName;
		}
		
		public void cancel() {
			canceled = true;
		}
		
		public void run() {
			Socket sock = null;
			DataInputStream is = null;
			RandomAccessFile out = null;
			OutputStream os = null;
			Boolean mdatReceived = false;
			try {
				String host = getHostFromURL(url);
				// The port falls back to 8554 when the URL has none or it doesn't parse.
				int port = getPortFromURL(url, 8554);
				sock = new Socket(host, port);
				is = new DataInputStream(sock.getInputStream());
				os = sock.getOutputStream();
				System.out.println("Connected to "+host+":"+port);
				// One request line with CSeq 1, ended by an empty line.
				String request = "XEXPORT "+url+" RTSP/1.0\r\nCSeq: 1\r\n\r\n";
				System.out.println("Request:");
				System.out.println(request);
				os.write(request.getBytes());
				
				int ret = 0;
				String response = is.readLine();
				String line;
				String digSign = "X-Signed: yes";
				Boolean signed = false;
				// Response headers are read up to the first blank line; only "X-Signed: yes" is
				// looked for.
				while ((line = is.readLine()) != null && line.length() != 0) {
					if (line.contains(digSign)) {
						signed = true;
					}
				}
				
				System.out.println("Response:");
				System.out.println(response);
				// Any status other than 200 raises an exception, so the catch block reports the
				// error and the file is deleted.
				if (!response.contains("RTSP/1.0 200")) { //check return code
					sock.close();
					throw new Exception("Request failed. Server returns: "+response);
				}
				// One 256 KiB buffer is reused for every chunk; larger chunks are rejected below.
				byte[] data = new byte[256*1024];
				String contentType = null;
				long totalSize = 0;
				int chunkLen = -1, prevProgress = 0, chunkProgress = 0;
				long chunkStart = 0;
				
				Pattern mTypePtrn = Pattern.compile("^Content-Type: (.+)");
				Pattern mLengthPtrn = Pattern.compile("^Content-Length: (.+)");
				Pattern mProgressPtrn = Pattern.compile("^X-Progress: (.+)%");
				Pattern mSeekPtrn = Pattern.compile("^X-Seek: (.+)");
				Matcher m = null;
				
				System.out.println("Downloading "+outFileName+" from "+url);
				out = new RandomAccessFile(outFileName, "rw");
				// Truncates any existing file of that name.
				out.setLength(0);
				
				// Header values persist across chunks until overwritten; only chunkLen and
				// chunkStart are reset after each chunk is written.
				while ((line = is.readLine()) != null && !canceled) {
					if ((m = mTypePtrn.matcher(line)).find()) {
						contentType = m.group(1);
					}
					else if ((m = mLengthPtrn.matcher(line)).find()) {
						chunkLen = Integer.parseInt(m.group(1));
					}
					else if ((m = mProgressPtrn.matcher(line)).find()) {
						chunkProgress = Integer.parseInt(m.group(1));
					}
					else if ((m = mSeekPtrn.matcher(line)).find()) {
						chunkStart = Long.parseLong(m.group(1));
					}
					
					// A blank line seen before any Content-Length, with chunkLen still -1, is
					// ignored.
					if (line.length() == 0 && chunkLen >= 0) {
						// Content-Length 0 together with X-Progress 100 marks the end, and no body
						// is read.
						if (chunkLen == 0 && chunkProgress == 100) {
							mdatReceived = true;
							// For a signed export, the buffer still holds the previously read
							// chunk, and its bytes 4 to 7 must read "dsig"; otherwise the listener
							// receives the signature message, while the file itself is kept.
							if (!signed || (data[4] == 'd' && data[5] == 's' && data[6] == 'i' && data[7] == 'g')) {
								if (listener != null) {
									listener.newDataChunk(0L, 100, "");
								}
							} else {
								if (listener != null) {
									listener.newDataChunk(0, 100, "Digital signature is missing in the movie. Please contact your system administrator.");
								}
							}
							break; //mdat is last chunk
						}
						if (chunkLen > data.length) {
							throw new Exception("Chunk length "+chunkLen+" exceeds buffer size "+data.length);
						}
						//read chunk
						int pos = 0;
						// Reads until the whole chunk is in the buffer; a read returning 0 or -1
						// reports a network error and leaves the loop with fewer bytes than
						// chunkLen.
						while (pos < chunkLen) {
							if ((ret = is.read(data, pos, chunkLen-pos)) > 0) {
								pos += ret;
							}
							else {
								System.out.println("ERROR ret <= 0");
								if (listener != null) {
									listener.newDataChunk(0, 0, "Read data from network failed");
								}
								break;
							}
						}
						
						// The type comes from the most recent Content-Type header; anything other
						// than video/quicktime stops the export, and the file is then deleted.
						if (!contentType.equalsIgnoreCase("video/quicktime")) {
							System.out.println("ERROR: content type is "+contentType);
							System.out.println(new String(data));
							if (listener != null) {
								listener.newDataChunk(0, 0, "Export failed due server issues");
							}
							break;
						}	
						totalSize += chunkLen;
						// The listener hears only when the percentage changes, together with the
						// bytes received so far.
						if (chunkProgress != prevProgress) {
							if (listener != null) {
								listener.newDataChunk(totalSize, chunkProgress, "");
							}
							prevProgress = chunkProgress;
						}
						if (chunkStart != 0) {
							// X-Seek sets an absolute write offset for this chunk only; it is
							// cleared so later chunks continue from where this one ends.
							out.seek(chunkStart);
							chunkStart = 0;
						}	
						out.write(data, 0, chunkLen);
						// Reset so the next chunk needs its own Content-Length before a blank line
						// triggers a read.
						chunkLen = -1;
					}
				}
				
				if (out != null) out.close();
                if (is != null) is.close();
                if(os != null) os.close();
				
			} catch (Exception e) {
				System.err.println("Error: " + e.toString());
				e.printStackTrace(System.err);
				if (listener != null) {
					// Every exception, including a bad status or an oversized chunk, is reported
					// with this same message.
					listener.newDataChunk(0L, 0, "Requested video fragment is not available in videoarchive");
				}
				try {
					if (out != null) out.close();
					if (sock != null) sock.close();
				} catch (Exception ce) {
				}
			}
			// Only a received end marker keeps the file; cancellation, errors and a stream that
			// closes early all delete it.
			if (mdatReceived) {
				System.out.println(outFileName+" downloaded successfully");
			} else {
				new File(outFileName).delete();
				System.out.println(outFileName+" download failed");
			}
		}
		
		private int getPortFromURL(String url, int defaultPort) {
			String hostStr = null;
			
			//search '//'
			int p1 = url.indexOf("//");
			if (p1 < 0)  
				return defaultPort;
			
			//search first '/' symbol after '//'
			int p2 = url.substring(p1 + 2).indexOf("/");
			if (p2 < 0) 
				p2 = url.length() - p1 - 2;
			hostStr = url.substring(p1 + 2, p1 + 2 + p2);
			
			//search ':' symbol
			int p3 = hostStr.indexOf(':');
			if (p3 < 0) 
				return defaultPort;
			else {
				String portStr = hostStr.substring(p3 + 1).trim();
				try {
					return Integer.parseInt(portStr);
				} catch (NumberFormatException ex) {
					return defaultPort;
				}
			}
		}
		
		private String getHostFromURL(String url) {
			String hostStr = null;
			
			//search '//'
			int p1 = url.indexOf("//");
			if (p1 < 0)  
				return "";
			
			//search first '/' symbol after '//'
			int p2 = url.substring(p1 + 2).indexOf("/");
			if (p2 < 0) 
				p2 = url.length() - p1 - 2;
			hostStr = url.substring(p1 + 2, p1 + 2 + p2);
			
			//search ':' symbol
			int p3 = hostStr.indexOf(':');
			if (p3 < 0) 
				return hostStr;
			else {
				return hostStr.substring(0, p3);
			}
		}		
	}
}
