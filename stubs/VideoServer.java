/*
 * Replacement for the video server's export and record service, which can't be had here.
 * Usage: java -cp <jar> VideoServer <port> <folder> [--sign]
 * It listens on loopback only, each connection on its own thread.
 * XEXPORT <url> RTSP/1.0: sends the folder's file named by the URL's path as video/quicktime
 * chunks of at most 256 KiB with their X-Progress, then a chunk of length 0 at 100%; with
 * --sign it says X-Signed: yes and sends a 'dsig' atom (size, 'dsig', the file's SHA-256) last.
 * XRECORD <url> RTSP/1.0: appends the audio/PCMU chunks it is sent, as they come, to the
 * folder's file named by the URL's path (raw 8 kHz mu-law).
 */
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.security.MessageDigest;

public class VideoServer extends Thread {
	private static final int CHUNK = 256 * 1024;

	private ServerSocket serverSocket;
	private File folder;
	private boolean sign;

	public VideoServer(int port, File folder, boolean sign) throws IOException {
		super("VideoServer");
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.folder = folder;
		this.sign = sign;
	}

	public static void main(String[] args) throws Exception {
		VideoServer server = new VideoServer(Integer.parseInt(args[0]), new File(args[1]),
				args.length > 2 && args[2].equals("--sign"));
		System.out.println("Serving " + server.folder + " on " + server.serverSocket.getLocalSocketAddress());
		server.run();
	}

	public void run() {
		while (!serverSocket.isClosed()) {
			try {
				final Socket socket = serverSocket.accept();
				new Thread("VideoServer connection") {
					public void run() {
						serve(socket);
					}
				}.start();
			} catch (IOException e) {
				System.out.println("VideoServer: " + e);
			}
		}
	}

	public void close() throws IOException {
		serverSocket.close();
	}

	private void serve(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			String[] request = in.readLine().split(" ");
			String cseq = "";
			String line;
			while ((line = in.readLine()) != null && line.length() > 0) {
				if (line.startsWith("CSeq:")) {
					cseq = line.substring(5).trim();
				}
			}
			System.out.println("VideoServer: " + request[0] + " " + request[1]);
			File file = new File(folder, new File(new URI(request[1]).getPath()).getName());
			if (request[0].equals("XEXPORT") && file.isFile()) {
				out.write(("RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\n" + (sign ? "X-Signed: yes\r\n" : "") + "\r\n").getBytes());
				export(file, out);
			} else if (request[0].equals("XRECORD")) {
				out.write(("RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\n\r\n").getBytes());
				record(in, file);
			} else if (request[0].equals("XEXPORT")) {
				out.write(("RTSP/1.0 404 Not Found\r\nCSeq: " + cseq + "\r\n\r\n").getBytes());
			} else {
				out.write(("RTSP/1.0 400 Bad Request\r\nCSeq: " + cseq + "\r\n\r\n").getBytes());
			}
		} catch (Exception e) {
			System.out.println("VideoServer: " + e);
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private void export(File file, OutputStream out) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		byte[] buf = new byte[CHUNK];
		long total = file.length(), sent = 0;
		InputStream in = new FileInputStream(file);
		try {
			int len;
			while ((len = in.read(buf)) > 0) {
				sent += len;
				digest.update(buf, 0, len);
				chunk(out, buf, len, (int)(sent * 100 / total));
			}
		} finally {
			in.close();
		}
		if (sign) {
			byte[] atom = new byte[40];
			atom[3] = (byte)atom.length;
			System.arraycopy("dsig".getBytes(), 0, atom, 4, 4);
			System.arraycopy(digest.digest(), 0, atom, 8, 32);
			chunk(out, atom, atom.length, 100);
		}
		out.write("Content-Length: 0\r\nX-Progress: 100%\r\n\r\n".getBytes());
		out.flush();
	}

	private void chunk(OutputStream out, byte[] data, int len, int progress) throws IOException {
		out.write(("Content-Type: video/quicktime\r\nContent-Length: " + len + "\r\nX-Progress: " + progress + "%\r\n\r\n").getBytes());
		out.write(data, 0, len);
	}

	private void record(DataInputStream in, File file) throws IOException {
		FileOutputStream out = new FileOutputStream(file, true);
		try {
			String line;
			int len = -1;
			while ((line = in.readLine()) != null) {
				if (line.startsWith("Content-Length:")) {
					len = Integer.parseInt(line.substring(15).trim());
				} else if (line.length() == 0 && len >= 0) {
					byte[] data = new byte[len];
					in.readFully(data);
					out.write(data);
					out.flush();
					len = -1;
				}
			}
		} finally {
			out.close();
		}
	}
}
