/*
 * Stand-in for the browser and its page, the applets' host, which can't be had here.
 * Usage: java --limit-modules java.se -cp <jar> Page <applet class> [NAME=value ...]
 * The NAME=value pairs are the page's applet parameters (WIDTH and HEIGHT size the window).
 * The applet is shown in a window, then init() and start() are called; each line of standard
 * input is a page-script call, "method arg1 arg2 ...", the last argument taking the rest of the
 * line, and what the method returns is printed. At the end of input, or when the window is
 * closed, stop() and destroy() are called.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class Page implements AppletStub {
	private Map<String, String> parameters = new HashMap<String, String>();
	private Applet applet;
	private Frame frame;
	private boolean active = false;

	public Page(String[] args) throws Exception {
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			parameters.put(args[i].substring(0, eq).toUpperCase(), args[i].substring(eq + 1));
		}
		applet = (Applet)Class.forName(args[0]).newInstance();
		applet.setStub(this);
		applet.setPreferredSize(new Dimension(size("WIDTH", 640), size("HEIGHT", 480)));
		frame = new Frame(args[0]);
		frame.add(applet);
		frame.pack();
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
				System.exit(0);
			}
		});
		applet.init();
		frame.setVisible(true);
		applet.start();
		active = true;
	}

	public static void main(String[] args) throws Exception {
		Page page = new Page(args);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.trim().length() > 0) {
				String result = page.call(line.trim());
				if (result != null) {
					System.out.println(result);
				}
			}
		}
		page.close();
		System.exit(0);
	}

	/** Calls a public method of the applet from a page-script line; gives what it returns. */
	public String call(String line) throws Exception {
		String name = line.split(" ", 2)[0];
		for (Method method : applet.getClass().getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			String[] words = line.split(" ", types.length + 1);
			if (!method.getName().equals(name) || words.length != types.length + 1) {
				continue;
			}
			Object[] args = new Object[types.length];
			for (int i = 0; i < types.length; i++) {
				String word = words[i + 1];
				args[i] = types[i] == int.class ? (Object)Integer.valueOf(word)
						: types[i] == boolean.class ? (Object)Boolean.valueOf(word) : word;
			}
			try {
				Object result = method.invoke(applet, args);
				if (result != null && result.getClass().isArray()) {
					StringBuilder sb = new StringBuilder("[");
					for (int i = 0; i < Array.getLength(result); i++) {
						sb.append(i > 0 ? ", " : "").append(Array.get(result, i));
					}
					return sb.append("]").toString();
				}
				return method.getReturnType() == void.class ? null : String.valueOf(result);
			} catch (InvocationTargetException e) {
				return "error: " + e.getCause();
			}
		}
		return "error: no method " + line;
	}

	public synchronized void close() {
		if (active) {
			active = false;
			applet.stop();
			applet.destroy();
			frame.dispose();
		}
	}

	public Applet getApplet() {
		return applet;
	}

	private int size(String name, int value) {
		String param = getParameter(name);
		return param == null ? value : Integer.parseInt(param);
	}

	public boolean isActive() {
		return active;
	}

	public URL getDocumentBase() {
		return null;
	}

	public URL getCodeBase() {
		return null;
	}

	public String getParameter(String name) {
		return parameters.get(name.toUpperCase());
	}

	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int width, int height) {
		applet.setSize(width, height);
	}
}
