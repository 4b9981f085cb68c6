/*
 * Listens on a loopback port that the system picks and answers one connection. It reads the
 * request up to its blank line, then writes each scripted part, and waits on next before every
 * part after the first. chunk builds one data chunk with its headers, and freePort gives a port
 * with no listener.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Semaphore;

/** Answers one request with scripted parts, for what the video server replacement does not send. */
public class ScriptedServer extends Thread {
	private final ServerSocket serverSocket;
	private final String[] parts;
	/** Released once for each part after the first. */
	public final Semaphore next = new Semaphore(0);

	public ScriptedServer(String... parts) throws Exception {
		// Port 0 lets the system choose, and a backlog of 1 is enough for the one connection
		// accepted.
		serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		this.parts = parts;
		setDaemon(true);
		start();
	}

	public String url(String path) {
		return "rtsp://127.0.0.1:" + serverSocket.getLocalPort() + "/" + path;
	}

	/** A loopback port that nothing listens on. */
	public static int freePort() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	/**
	 * For example, chunk("video/quicktime", "abc", 30) gives Content-Length: 3 and X-Progress:
	 * 30%.
	 */
	public static String chunk(String type, String data, int progress) {
		return "Content-Type: " + type + "\r\nContent-Length: " + data.length() + "\r\nX-Progress: " + progress + "%\r\n\r\n" + data;
	}

	@Override
	public void run() {
		try (Socket socket = serverSocket.accept()) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			while (in.readLine().length() > 0) {
			}
			for (int i = 0; i < parts.length; i++) {
				if (i > 0) {
					next.acquire();
				}
				// ISO-8859-1 writes one byte per character, so the Content-Length taken from
				// data.length() matches the bytes sent.
				socket.getOutputStream().write(parts[i].getBytes("ISO-8859-1"));
				socket.getOutputStream().flush();
			}
			Thread.sleep(500);
			serverSocket.close();
		} catch (Exception e) {
			System.out.println("ScriptedServer: " + e);
		}
	}
}
