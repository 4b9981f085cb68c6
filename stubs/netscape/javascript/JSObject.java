/*
 * Stand-in for the browser's JavaScript bridge (the Java plug-in's netscape.javascript),
 * which can't be had here: each call the applets make into the page is printed as one line
 * on standard output, so that a user or a test can follow the page's callbacks.
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {

	public static JSObject getWindow(Applet applet) throws JSException {
		return new JSObject();
	}

	public Object call(String methodName, Object[] args) throws JSException {
		StringBuilder line = new StringBuilder(methodName).append('(');
		for (int i = 0; i < args.length; i++) {
			line.append(i > 0 ? "," : "").append(args[i]);
		}
		return eval(line.append(')').toString());
	}

	public Object eval(String s) throws JSException {
		System.out.println(s);
		return null;
	}
}
