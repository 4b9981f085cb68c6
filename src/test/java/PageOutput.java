import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/** Keeps what the page prints (its callback lines) for the tests, and still prints it. */
public class PageOutput extends OutputStream {
	private static final PrintStream console = System.out;
	private static final ByteArrayOutputStream kept = new ByteArrayOutputStream();

	static {
		System.setOut(new PrintStream(new PageOutput(), true));
	}

	/** Opens the page once its output is kept, so that no callback line is missed. */
	public static Page open(String... args) throws Exception {
		return new Page(args);
	}

	/** Where the output stands now, for awaiting only what comes after it. */
	public static synchronized int mark() {
		return kept.size();
	}

	/** Waits up to ms milliseconds for text to be printed after the mark. */
	public static boolean await(String text, int from, long ms) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
			if (since(from).contains(text)) {
				return true;
			}
		}
		return false;
	}

	public static synchronized String since(int from) {
		return kept.toString().substring(from);
	}

	@Override
	public void write(int b) throws IOException {
		synchronized (PageOutput.class) {
			kept.write(b);
		}
		console.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		synchronized (PageOutput.class) {
			kept.write(b, off, len);
		}
		console.write(b, off, len);
	}
}
