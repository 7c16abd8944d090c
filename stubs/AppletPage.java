/*
 * Stand-in for the web page and the browser that host the applet: it gives
 * PosTwainApplet its code base and PARAMs, calls init() and start() as a
 * browser does, and shows it in a window.
 * 
 * java --limit-modules java.se,jdk.httpserver -cp target/classes AppletPage <code base URL> NAME=VALUE ...
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

public class AppletPage implements AppletStub {

	private URL _codeBase;

	private Map<String, String> _params = new HashMap<String, String>();

	public static void main(String[] args) throws Exception {
		AppletPage page = new AppletPage();
		page._codeBase = new URL(args[0]);
		for (int i = 1; i < args.length; i++) {
			page._params.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
		}
		PosTwainApplet applet = new PosTwainApplet();
		applet.setStub(page);
		JFrame jFrame = new JFrame("PosTwainApplet");
		jFrame.getContentPane().add(applet);
		applet.init();
		applet.start();
		jFrame.setSize(330, 200);
		jFrame.setVisible(true);
		jFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return _codeBase;
	}

	public URL getCodeBase() {
		return _codeBase;
	}

	public String getParameter(String name) {
		return _params.get(name);
	}

	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int width, int height) {
	}
}
