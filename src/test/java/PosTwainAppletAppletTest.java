/*
 * Tests the applet as hosted by AppletPage against a PosServer that is started once and serves a
 * temporary folder holding a library file. Each test reopens the applet with a shared set of page
 * parameters plus its own, then drives it through the Fenetres helpers. The checks look at
 * uploaded files under recus, at the temporary numerisation folder, and at standard output, where
 * the server prints each field and JSObject prints each JavaScript call. JUnit makes a new
 * instance for each test, so each test captures output into a fresh buffer.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 
 * L'applet dans sa page (AppletPage), face au serveur (PosServer)
 * 
 */
public class PosTwainAppletAppletTest {

	static final byte[] DLL = { 'M', 'Z', '\r', '\n', 0, 1, 2, (byte) 0x90 };

	static File _www;

	static String _codeBase;

	ByteArrayOutputStream _console = new ByteArrayOutputStream();

	@BeforeClass
	public static void demarrerServeur() throws Exception {
		Fenetres.chargerScanner();
		_www = Files.createTempDirectory("www").toFile();
		Files.write(new File(_www, "jpostwain.dll").toPath(), DLL);
		int port;
		// Binds port 0 to get a free port, then closes the socket so that PosServer can bind the
		// same port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		PosServer.main(new String[] { String.valueOf(port), _www.getPath() });
		_codeBase = "http://127.0.0.1:" + port + "/";
	}

	@Before
	public void ecouterConsole() {
		System.setOut(new PrintStream(_console, true));
	}

	private PosTwainApplet ouvrir(String... params) throws Exception {
		// Disposes the frames that are still showing, so that Fenetres.fenetre returns only the
		// frame opened below.
		for (Frame frame : Frame.getFrames()) {
			if (frame.isShowing())
				frame.dispose();
		}
		// AppletPage keeps the last value for a repeated name, so extra params override these
		// defaults; for example, POS_NUM_PAGE=5 replaces 3.
		List<String> args = new ArrayList<String>(Arrays.asList(_codeBase, "POS_NUM_DOC=12", "POS_NUM_PAGE=3",
				"POS_NUM_SSPAGE=1", "PHPSESSID=abc", "PATH_DOWNLOAD_URL_DLL=/jpostwain.dll",
				"PATH_URLSAUVER=/sauver.php"));
		args.addAll(Arrays.asList(params));
		AppletPage.main(args.toArray(new String[0]));
		return Fenetres.trouver(Fenetres.fenetre(), PosTwainApplet.class, null);
	}

	@Test
	public void numeriserEnvoieLesPagesAuServeur() throws Exception {
		PosTwainApplet applet = ouvrir("TYPE_PJ=PJO");
		assertEquals("piece_jointe_3", Fenetres.trouver(applet, JTextField.class, null).getText());
		Fenetres.numeriser(applet, "Scanner A");

		File recus = new File(_www, "recus");
		// Identical bytes show that the CR LF and dash bytes inside the pages survived the
		// multipart upload.
		assertArrayEquals(Fenetres.PAGE_TIFF, Files.readAllBytes(new File(recus, "test0001.tiff").toPath()));
		assertArrayEquals(Fenetres.PAGE_JPEG, Files.readAllBytes(new File(recus, "test0002.jpg").toPath()));
		String console = _console.toString();
		for (String champ : new String[] { "POS_NUM_DOC=12", "POS_NUM_PAGE=3", "POS_NUM_SSPAGE=1", "TYPE_PJ=PJO",
				"POS_NOM_FICHIER=piece_jointe_3" })
			assertTrue(champ, console.contains(champ));
		File numerisation = new File(System.getProperty("java.io.tmpdir"), "numerisation");
		assertArrayEquals(DLL, Files.readAllBytes(new File(numerisation, "jpostwain.dll").toPath()));
		// The scanned pages are expected to be gone from the local folder once they have been
		// sent.
		assertFalse(new File(numerisation, "test0001.tiff").exists());
		assertFalse(new File(numerisation, "test0002.jpg").exists());
		assertTrue(console.contains("JavaScript: fermerFenetreApplet"));
	}

	@Test
	public void librairieModifieeNonChargee() throws Exception {
		File dll = new File(_www, "jpostwain.dll");
		// This content differs from DLL only in its last byte; the finally block restores DLL so
		// that the other tests download the original.
		Files.write(dll.toPath(), new byte[] { 'M', 'Z', '\r', '\n', 0, 1, 2, 0 });
		try {
			Fenetres.numeriser(ouvrir(), "Scanner A");
		} finally {
			Files.write(dll.toPath(), DLL);
		}
		// No version line and no local copy means the altered library was never loaded.
		assertFalse(_console.toString().contains("Version de la dll"));
		assertFalse(new File(System.getProperty("java.io.tmpdir"), "numerisation/jpostwain.dll").exists());
	}

	@Test
	public void fermerAppelleLaPage() throws Exception {
		Fenetres.cliquer(ouvrir(), "Fermer");
		assertTrue(_console.toString().contains("JavaScript: fermerFenetreApplet"));
	}

	@Test
	public void parametresDeLaPage() throws Exception {
		PosTwainApplet applet = ouvrir("TYPE_PJ=COU", "LANG=en", "SCANNERS_CHOCOLATE=Fujitsu;Canon");
		assertEquals("Courrier", Fenetres.trouver(applet, JTextField.class, null).getText());
		assertNotNull(Fenetres.trouver(applet, JButton.class, "Scan"));
		// Canon appears in SCANNERS_CHOCOLATE and Epson does not.
		assertTrue(applet.isScannerPixelFlavorChocolate("Canon DR-C225"));
		assertFalse(applet.isScannerPixelFlavorChocolate("Epson DS-530"));

		applet = ouvrir("TYPE_PJ=PJU", "POS_NUM_PAGE=5");
		assertEquals("piece_justificative_5", Fenetres.trouver(applet, JTextField.class, null).getText());
	}
}
