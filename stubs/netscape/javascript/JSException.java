/*
 * Stand-in for the browser's JavaScript bridge: the error a page call raises.
 */
package netscape.javascript;

public class JSException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
