/*
 * Stand-in for the browser's Java plug-in bridge to the page's JavaScript:
 * no browser here, a call is written on standard output.
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {

	public static JSObject getWindow(Applet applet) {
		return new JSObject();
	}

	public Object call(String szFunction, Object[] args) {
		System.out.println("JavaScript: " + szFunction);
		return null;
	}
}
