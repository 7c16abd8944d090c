/*
 * Scans pages through a TWAIN library wrapper and then either uploads them to a server or keeps
 * them on disk. It runs as a browser applet or, through main, as a desktop window, and the static
 * bModeApplication flag picks the mode. init must run before drawPanel, because it loads the label
 * bundle and the applet parameters the form reads. The scan button calls getTmpDirNum and then
 * lancerNumerisation, which in applet mode downloads the native library and checks its SHA-256
 * digest before use, then loops over acquired images and renames each into the scan folder. The
 * collected file names go either to posterListeFichier, which sends a multipart POST and then
 * deletes the files, or into a fresh subfolder in application mode.
 */
import java.awt.Color;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import netscape.javascript.JSObject;

import org.scavino.twain.JTwain;

/**
 * Also acts as the ActionListener for both of its buttons, telling them apart by event source.
 */
public class PosTwainApplet extends JApplet implements ActionListener {

	private static final long serialVersionUID = 1L;

	public static final char[] INCH_RESOLUTION_UNIT = { 2 };

	public static final String VERSION = "2.006";

	public static final String TEMP_DEFAULT_DIR = "c:\\temp\\";

	/**
	 * Set to true by init only when the DEBUG parameter is "OUI" or "1".
	 */
	public static boolean MODE_DEBUG = false;

	/**
	 * Used both as the file name inside the scan folder and as the base name of the bundled digest
	 * resource "/resources/jpostwain.dll.sha256".
	 */
	public static final String DLL_TWAIN_NAME = "jpostwain.dll";

	// Parameters in URL
	String _urlName;
	/**
	 * Document identifiers read from applet parameters; each is null when its parameter is absent,
	 * and they are sent back as form fields when posting.
	 */
	String _szNumDoc;
	String _szNumPage;
	String _szNumSsPage;
	String _szTypePJ;
	String _szPhpSessId;
	String _szSaveUrl;
	String _szUrlServeurEtPort;
	String _szSaveLibelle;
	String _szUnSaveLibelle;
	String _szFermerLibelle;

	/**
	 * RGB int for white (0xFFFFFF); it stays this default unless the BGCOLOR parameter overrides
	 * it.
	 */
	int _iBgColor = 16777215;
	Color bgColor;

	GridBagLayout _gbl;
	GridBagConstraints _gbc;

	JButton _numeriser;
	JButton _fermer;

	String _tempFilePathName;
	String _urlPath;

	// Application execution directory
	String _tmpDir;

	// URL de téléchargement de la dll, renseignée uniquement en mode applet
	String _downloadUrlDll;

	String tmp;

	String _typeFermeture;

	String _lang = "fr";

	private JRadioButton _manualSelect, _autoSelect;

	private JCheckBox _testVanillaSelect;

	private JRadioButton _noiretblancSelect, _colorSelect;

	private JTextField _tfNomFichier;

	private JLabel _labNomFichier;

	private JCheckBox _rectoVerso;

	private JPanel _mainPanel;

	// Flag false pour un lancement en tant qu'applet
	static boolean bModeApplication = false;

	// Scanner list for flavor type CHOCOLATE
	String[] tabScannerChocolate = new String[0];

	// Default Flag Vanilla/Chocolate (1 = vanilla, 0 = chocolate)
	int iChooseFlavorVanillaChocolate = 1;

	// Resolution in X, Y
	int _iXResolution = 200;
	int _iYResolution = 200;

	// Labels
	private static ResourceBundle resourceLabels;

	/**
	 * 
	 * Initialisation de l'IHM du dialogue
	 * 
	 */
	public void init() {
		// temp values for boolean params

		String szIsDebug = null;

		if (!bModeApplication) {
			// Stockage du nom du serveur dans _szUrlServeurEtPort
			_szUrlServeurEtPort = getCodeBase().getProtocol() + "://" + getCodeBase().getHost()
					+ (getCodeBase().getPort() != -1 && getCodeBase().getPort() != 80 ? ":" + getCodeBase().getPort()
							: "");

			_szNumDoc = getParameter("POS_NUM_DOC");
			_szNumPage = getParameter("POS_NUM_PAGE");
			_szNumSsPage = getParameter("POS_NUM_SSPAGE");
			_szTypePJ = getParameter("TYPE_PJ");
			_szPhpSessId = getParameter("PHPSESSID");

			// Integer.parseInt throws NumberFormatException on a non-numeric BGCOLOR, XRESOLUTION
			// or YRESOLUTION, and that exception escapes init.
			_iBgColor = Integer.parseInt((getParameter("BGCOLOR") != null ? getParameter("BGCOLOR") : "16777215"));
			_iXResolution = Integer
					.parseInt((getParameter("XRESOLUTION") != null ? getParameter("XRESOLUTION") : "200"));
			_iYResolution = Integer
					.parseInt((getParameter("YRESOLUTION") != null ? getParameter("YRESOLUTION") : "200"));
			// Relative paths from the parameters are appended to the server origin, so
			// PATH_DOWNLOAD_URL_DLL and PATH_URLSAUVER are expected to start with "/".
			_downloadUrlDll = _szUrlServeurEtPort + getParameter("PATH_DOWNLOAD_URL_DLL");

			tmp = getParameter("LANG");
			if (tmp != null && tmp.length() != 0) {
				_lang = tmp;
			}

			bgColor = new Color(_iBgColor);
			_szSaveUrl = _szUrlServeurEtPort + getParameter("PATH_URLSAUVER");
			
			// Mode Debug
			szIsDebug = getParameter("DEBUG");
			if (szIsDebug != null && (szIsDebug.equals("OUI") || szIsDebug.equals("1")))
				MODE_DEBUG = true;

			_tmpDir = System.getProperty("java.io.tmpdir");
			if (_tmpDir == null)
				_tmpDir = TEMP_DEFAULT_DIR;

			// Scanner list for flavor Chocolate
			tmp = getParameter("SCANNERS_CHOCOLATE");
			// Entries are split on ';' and later matched as substrings of the chosen scanner name.
			if (tmp != null && tmp.length() != 0)
				tabScannerChocolate = tmp.split(";");

		} else {
			// Application mode uses the working directory; getTmpDirNum appends the separator for
			// this case.
			_tmpDir = System.getProperty("user.dir");
			if (_tmpDir == null)
				_tmpDir = TEMP_DEFAULT_DIR;
		}

		// The bundle base name depends on _lang, so a LANG value without a matching
		// resources/label_<lang> bundle makes getBundle throw MissingResourceException.
		resourceLabels = ResourceBundle.getBundle("resources/label_" + _lang);

		trace("PosTwainApplet, Version : " + VERSION);

		trace("Répertoire temporaire utilisé : " + _tmpDir);
		trace("Nom du système : " + System.getProperty("os.name"));
		trace("Version du système : " + System.getProperty("os.version"));
		trace("Version du système : " + System.getProperty("os.version"));

	} // FIN init

	/**
	 * 
	 * Lance la création du panel
	 * 
	 */
	public void start() {
		// removeAll clears the content pane first, so each call to start rebuilds the form instead
		// of adding a second copy of it.
		setBackground(bgColor);
		getContentPane().removeAll();
		drawPanel(getContentPane());
	}

	/**
	 * 
	 * Dessine le panel de l'application
	 * 
	 * @param container
	 * 
	 */
	private void drawPanel(Container container) {
		// Layout manager of the applet
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();

		// The outer GridBagLayout holds one component, the main panel, which carries all the
		// fields.
		container.setLayout(gbl);
		_mainPanel = new JPanel();
		_mainPanel.setBackground(bgColor);
		gbl.setConstraints(_mainPanel, gbc);
		container.add(_mainPanel);
		container.setBackground(bgColor);

		_numeriser = new JButton(resourceLabels.getString("btn_numeriser"));
		_fermer = new JButton(resourceLabels.getString("fermer"));
		_labNomFichier = new JLabel(resourceLabels.getString("lab_nomfichier"));

		_tfNomFichier = new JTextField();
		// Default file name from TYPE_PJ; other values leave the field empty. For example, PJO
		// with POS_NUM_PAGE "3" gives "piece_jointe_3".
		if (_szTypePJ != null) {
			if (_szTypePJ.equals("COU")) {
				_tfNomFichier.setText("Courrier");
			} else if (_szTypePJ.equals("PJO")) {
				_tfNomFichier.setText("piece_jointe_" + _szNumPage);
			} else if (_szTypePJ.equals("PJU")) {
				_tfNomFichier.setText("piece_justificative_" + _szNumPage);
			}
		}

		// Automatic mode later hides the scanner's own dialog through setShowUI(false); manual
		// mode shows it.
		ButtonGroup selectGroup = new ButtonGroup();
		_autoSelect = new JRadioButton(resourceLabels.getString("choix_automatique"), true);
		_manualSelect = new JRadioButton(resourceLabels.getString("choix_manuel"), false);
		_autoSelect.setBackground(bgColor);
		_manualSelect.setBackground(bgColor);
		selectGroup.add(_autoSelect);
		selectGroup.add(_manualSelect);

		_rectoVerso = new JCheckBox(resourceLabels.getString("choix_rectoverso"));
		_rectoVerso.setBackground(bgColor);

		_testVanillaSelect = new JCheckBox("Test fond blanc");
		_testVanillaSelect.setBackground(bgColor);

		// Black and white maps to TWAIN pixel type 0, colour to 2, in lancerNumerisation.
		ButtonGroup colorGroup = new ButtonGroup();
		_noiretblancSelect = new JRadioButton(resourceLabels.getString("choix_noirblanc"), true);
		_colorSelect = new JRadioButton(resourceLabels.getString("choix_couleur"), false);
		_noiretblancSelect.setBackground(bgColor);
		_colorSelect.setBackground(bgColor);
		colorGroup.add(_noiretblancSelect);
		colorGroup.add(_colorSelect);

		// Construction des composants de l'applet

		_gbl = new GridBagLayout();
		// One constraints object is reused for every component; GridBagLayout.setConstraints
		// stores a copy, so changing it afterwards does not move components already placed.
		_gbc = new GridBagConstraints();
		_mainPanel.setLayout(_gbl); // layout manager of the fields
		_mainPanel.setBackground(new Color(_iBgColor));
		_gbc.insets = new Insets(2, 2, 2, 2);
		_gbc.fill = GridBagConstraints.BOTH;

		// organisation des zones d'edition de scanner
		_gbc.gridx = 0;
		_gbc.gridy = 0;
		_gbc.gridwidth = 2;
		_gbc.weightx = 0.0;
		_gbc.weighty = 0.0;
		_gbl.setConstraints(_labNomFichier, _gbc);
		_mainPanel.add(_labNomFichier);

		_gbc.gridx = 1;
		_gbc.gridy = 0;
		_gbc.gridwidth = 2;
		_gbc.weightx = 0.0;
		_gbc.weighty = 0.0;
		_gbl.setConstraints(_tfNomFichier, _gbc);
		_mainPanel.add(_tfNomFichier);

		// gridwidth goes back to 1 here and carries over to the next three components, because
		// later steps do not reset it.
		_gbc.gridx = 0;
		_gbc.gridy = 1;
		_gbc.gridwidth = 1;
		_gbl.setConstraints(_noiretblancSelect, _gbc);
		_mainPanel.add(_noiretblancSelect);

		_gbc.gridx = 1;
		_gbc.gridy = 1;
		_gbl.setConstraints(_autoSelect, _gbc);
		_mainPanel.add(_autoSelect);

		_gbc.gridx = 2;
		_gbc.gridy = 1;
		_gbl.setConstraints(_rectoVerso, _gbc);
		_mainPanel.add(_rectoVerso);

		_gbc.gridx = 0;
		_gbc.gridy = 2;
		_gbl.setConstraints(_colorSelect, _gbc);
		_mainPanel.add(_colorSelect);

		_gbc.gridx = 1;
		_gbc.gridy = 2;
		_gbc.gridwidth = 2;
		_gbc.weightx = 0.0;
		_gbc.weighty = 0.0;
		_gbl.setConstraints(_manualSelect, _gbc);
		_mainPanel.add(_manualSelect);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setBackground(bgColor);
		// One row with two cells and a 20-pixel horizontal gap between the two buttons.
		buttonPanel.setLayout(new GridLayout(1, 2, 20, 0));
		buttonPanel.add(_numeriser);
		_numeriser.addActionListener(this);
		buttonPanel.add(_fermer);
		_fermer.addActionListener(this);

		_gbc.gridx = 0;
		_gbc.gridy = 3;
		_gbc.gridwidth = 3;
		// weightx 1.0 lets the button row take the spare horizontal space across all three
		// columns.
		_gbc.weightx = 1.0;
		_gbc.weighty = 0.0;
		_gbl.setConstraints(buttonPanel, _gbc);
		_mainPanel.add(buttonPanel);

	}

	/**
	 * Recovery the current temp directory for file scanning
	 * 
	 * @return the scanning directory, ending with the file separator
	 */
	public String getTmpDirNum() {
		// Applet mode adds a "numerisation" subfolder and creates it if missing, ignoring whether
		// mkdir succeeds; for example "C:\Temp\" becomes "C:\Temp\numerisation\". Application mode
		// only appends the separator.
		String tmpDirNum = _tmpDir;
		if (!bModeApplication) {
			tmpDirNum = _tmpDir + "numerisation" + System.getProperty("file.separator");
			if (!new File(tmpDirNum).exists()) {
				new File(tmpDirNum).mkdir();
			}
		} else {
			tmpDirNum = _tmpDir + System.getProperty("file.separator");
		}
		return tmpDirNum;
	}

	/**
	 * Recovery actions:
	 * 
	 * - Press on the scan button _numeriser
	 * 
	 * - Press on the close button _fermer <br>
	 * 
	 * @param ae
	 *            : ActionEvent
	 */
	public void actionPerformed(ActionEvent ae) {

		if (ae.getSource() == _numeriser) {
			String tmpDirNum = getTmpDirNum();
			Vector listeFichier = new Vector();

			// listeFichier receives bare file names relative to tmpDirNum, not full paths.
			boolean bNumOk = lancerNumerisation(tmpDirNum, listeFichier);
			if (bNumOk) {
				if (!bModeApplication) {
					posterListeFichier(tmpDirNum, listeFichier);
				} else {
					try {
						// createTempFile reserves a unique name; deleting it and calling mkdir
						// turns that name into a new folder, and each scanned file is moved there
						// with renameTo, whose result is not checked.
						File dir = File.createTempFile("dir", "", new File(tmpDirNum));
						dir.delete();
						dir.mkdir();
						for (int i = 0; i < listeFichier.size(); i++) {
							File f = new File(tmpDirNum + listeFichier.elementAt(i));
							trace("File " + f.getAbsolutePath());
							trace("New file " + new File(dir.getAbsolutePath() + System.getProperty("file.separator")
									+ listeFichier.elementAt(i)).getAbsolutePath());
							f.renameTo(new File(dir.getAbsolutePath() + System.getProperty("file.separator")
									+ listeFichier.elementAt(i)));
						}
					} catch (Exception e) {
						trace(e.getMessage());
					}
				}
			}
			// Runs whether or not the scan succeeded, so the hosting page is asked to close in
			// applet mode; in application mode the window stays open for another scan.
			stop();
			if (!bModeApplication) {
				callFonctionJs("fermerFenetreApplet");
			}
		} else if (ae.getSource() == _fermer) {
			stop();
			if (!bModeApplication) {
				callFonctionJs("fermerFenetreApplet");
			} else {
				// Ends the JVM in application mode.
				System.exit(0);
			}
		}// Fin gestion boutons

	} // Fin actionPerformed

	/**
	 * 
	 * Permet de lancer une fonction javascript passee en parametre de cette
	 * fonction
	 * 
	 * @param szFonction
	 *            nom de la fonction à executer
	 * 
	 */
	public void callFonctionJs(String szFonction) {
		// Gets the browser window hosting the applet through the Java–JavaScript bridge and calls
		// the named page function with no arguments.
		JSObject win = JSObject.getWindow(this);
		win.call(szFonction, null);
	}

	///////////////////////////////////////////////////////////////////////////
	/**
	 * 
	 * Arret de l'applet, methode By-Pass
	 * 
	 */
	///////////////////////////////////////////////////////////////////////////

	public void stop() {
		super.stop();
	}

	///////////////////////////////////////////////////////////////////////////
	/**
	 * 
	 * Methode qui permet de telecharger la librairie pour la numerisation
	 * 
	 * @param address
	 * 
	 * @param localFileName
	 * 
	 */
	///////////////////////////////////////////////////////////////////////////
	public void downloadLibraryFromUrl(String address, String localFileName) {
		// Errors are printed, not rethrown; the caller finds a failed or partial download through
		// the digest check instead.
		OutputStream out = null;
		URLConnection connection = null;
		InputStream in = null;

		try {
			URL url = new URL(address);
			boolean bFileCreated;

			File f = new File(localFileName);
			bFileCreated = f.createNewFile();
			// createNewFile returns false when the file already exists, and then nothing is
			// downloaded; lancerNumerisation deletes any old copy first for this reason.
			if (bFileCreated) {
				out = new BufferedOutputStream(new FileOutputStream(f));
				connection = url.openConnection();
				in = connection.getInputStream();

				byte[] buffer = new byte[1024];
				int numRead;

				// Copies in 1 KB chunks until read returns -1 at end of stream.
				while ((numRead = in.read(buffer)) != -1) {
					out.write(buffer, 0, numRead);
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				// Closing the buffered stream flushes its last bytes to the file.
				if (out != null) {
					out.close();
				}
			} catch (IOException ioe) {
			}
		}
	}

	/**
	 * 
	 * Controle la librairie telechargee : son empreinte SHA-256 doit etre celle
	 * livree dans l'applet signee (resources/jpostwain.dll.sha256)
	 * 
	 * @param localFileName
	 * 
	 * @return false si la librairie est absente, incomplete ou modifiee
	 * 
	 */
	public boolean isLibraryDigestValid(String localFileName) {
		// A missing digest resource leaves in as null, which makes the result false.
		try (InputStream in = getClass().getResourceAsStream("/resources/" + DLL_TWAIN_NAME + ".sha256")) {
			byte[] digest = MessageDigest.getInstance("SHA-256")
					.digest(Files.readAllBytes(new File(localFileName).toPath()));
			// "%064x" pads the digest to 64 hex digits, so a hash starting with a zero byte still
			// matches; BigInteger(1, …) keeps it positive. The expected value is trimmed, which
			// drops a trailing newline, and compared ignoring case.
			return in != null && new String(in.readAllBytes(), StandardCharsets.US_ASCII).trim()
					.equalsIgnoreCase(String.format("%064x", new BigInteger(1, digest)));
		} catch (Exception exception) {
			return false;
		}
	}

	/**
	 * True when any configured entry is a substring of the source name; for example, list
	 * "ABC;XYZ" matches "ABC 200". An empty list gives false.
	 */
	public boolean isScannerPixelFlavorChocolate(String sourceName) {
		boolean isScannerPixelFlavorChocolate = false;
		for (int i = 0; i < tabScannerChocolate.length; i++) {
			if (sourceName.indexOf(tabScannerChocolate[i]) > -1) {
				isScannerPixelFlavorChocolate = true;
				break;
			}

		}
		return isScannerPixelFlavorChocolate;
	}

	///////////////////////////////////////////////////////////////////////////
	/**
	 * Lance la procedure de numerisation et retourne dans listeFichier les noms
	 * des fichiers numerises
	 * 
	 * @return true si tous s'est bien passe, false s'il y a eu un probleme
	 * @param listeFichier
	 *            : vecteur auquel on ajoute les noms des fichiers scannes
	 */
	///////////////////////////////////////////////////////////////////////////
	public boolean lancerNumerisation(String tmpDirNum, Vector listeFichier) {
		boolean bRetour = true;

		int i;
		String szNomFichier = "";

		// Applet mode always replaces the library with a fresh download and refuses to scan unless
		// its digest matches; application mode expects the library to be present already in
		// tmpDirNum.
		if (!bModeApplication) {
			if (new File(tmpDirNum + DLL_TWAIN_NAME).exists()) {
				new File(tmpDirNum + DLL_TWAIN_NAME).delete();
			}
			downloadLibraryFromUrl(_downloadUrlDll, tmpDirNum + DLL_TWAIN_NAME);
			if (!isLibraryDigestValid(tmpDirNum + DLL_TWAIN_NAME)) {
				new File(tmpDirNum + DLL_TWAIN_NAME).delete();
				JOptionPane.showMessageDialog(this, "Erreur lors du téléchargement de la librairie " + DLL_TWAIN_NAME,
						"Erreur lors de la numérisation", JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}

		// The library path is set before getInstance is called.
		JTwain.setLibraryPath(tmpDirNum + DLL_TWAIN_NAME);
		JTwain jtwainInst = JTwain.getInstance();
		trace("Version de la dll : " + jtwainInst.getVersionDll());

		String libSelectScanner = resourceLabels.getString("lib_select_scanner");
		String libScanners = resourceLabels.getString("lib_scanners");

		String source = null;
		String[] twainSources = jtwainInst.getAvailableSources();

		// Passing the array of sources shows a selection list; the result is null when the user
		// cancels, which ends the scan with false.
		source = (String) JOptionPane.showInputDialog(this, libSelectScanner, libScanners, JOptionPane.PLAIN_MESSAGE,
				null, twainSources, null);
		if (source != null) { // A scanner was selected
			int retourOpenSource = jtwainInst.openSource(source);
			trace("retourOpenSource:" + retourOpenSource);
			// A non-zero result from openSource is treated as success; 0 makes the method return
			// false without scanning.
			if (retourOpenSource != 0) {
				try {

					// Only the X resolution is passed to the scanner.
					jtwainInst.setResolution(_iXResolution);
					jtwainInst.setDuplexEnabled(_rectoVerso.isSelected());
					if (_autoSelect.isSelected())
						jtwainInst.setShowUI(false);
					else
						jtwainInst.setShowUI(true);
					if (_noiretblancSelect.isSelected()) {
						jtwainInst.setPixelType(0);
					} else {
						jtwainInst.setPixelType(2);
					}
					
					// Flag Vanilla/Chocolate recovery
					if (isScannerPixelFlavorChocolate(source))
						iChooseFlavorVanillaChocolate = 0;
					// Once a matching scanner sets the flavor to 0, it stays 0 for later scans by
					// this instance, because the field is never reset here.
					trace("AVSCAN-iChooseFlavorVanillaChocolate : " + iChooseFlavorVanillaChocolate);
					jtwainInst.setPixelFlavor(iChooseFlavorVanillaChocolate);

					// Each pass acquires one image into a file path from JTwain; a null path ends
					// the loop, and isNextImage decides whether another page follows.
					i = 0;
					do {
						i++;
						String szFilename;
						trace("AVSCAN-SourceName : " + source);
						trace("AVSCAN-getUIEnabled : " + _autoSelect.isSelected());
						trace("AVSCAN-rectoVerso : " + _rectoVerso.isSelected());
						trace("AVSCAN-noiretblanc : " + _noiretblancSelect.isSelected());
						szFilename = jtwainInst.acquire(source);
						if (szFilename == null) {
							break;
						}
						// The page counter is padded to four digits: page 1 gives "test0001", page
						// 12 gives "test0012".
						szNomFichier = "test" + intToString(i, 4);
						FileInputStream fis = new FileInputStream(szFilename);
						// "II" at the start of the file marks a TIFF image, anything else is saved as JPEG
						byte firstTwoBytes[] = new byte[2];
						fis.read(firstTwoBytes, 0, 2);
						fis.close();
						szNomFichier += ((firstTwoBytes[0] == 0x49 && firstTwoBytes[1] == 0x49) ? ".tiff" : ".jpg");
						// Any old file with the target name is removed first, because
						// File.renameTo onto an existing file fails on some platforms.
						if (new File(tmpDirNum + szNomFichier).exists()) {
							new File(tmpDirNum + szNomFichier).delete();
						}
						new File(szFilename).renameTo(new File(tmpDirNum + szNomFichier));
						listeFichier.addElement(szNomFichier);
					} while (jtwainInst.isNextImage());

				} catch (Exception e) {
					// On any exception, a message is shown and false is returned; files already
					// renamed stay in tmpDirNum and are not posted.
					JOptionPane.showMessageDialog(this,
							"Erreur lors de la numérisation, " + e.getMessage(),
							"Erreur lors de la numérisation", JOptionPane.ERROR_MESSAGE);
					e.printStackTrace();
					bRetour = false;
				} finally {
					// The source is closed on both success and failure, once it has been opened.
					jtwainInst.closeSource();
				}
			} else {
				bRetour = false;
			}
		} else {
			bRetour = false;
		}
		return bRetour;
	}

	///////////////////////////////////////////////////////////////////////////
	/**
	 * Poste la liste des fichiers passe en parametre
	 * 
	 * @param listeFichier
	 *            : les fichiers a poster
	 */
	///////////////////////////////////////////////////////////////////////////
	private void posterListeFichier(String tmpDirNum, Vector listeFichier) {
		MultiPartFormOutputStream out = null;
		BufferedReader in = null;
		try {
			URL url = new URL(_szSaveUrl);
			// The same boundary goes into the Content-Type header and into the stream; if they
			// differ, the server cannot split the parts.
			String boundary = MultiPartFormOutputStream.createBoundary();
			URLConnection urlConn = MultiPartFormOutputStream.createConnection(url);
			urlConn.setRequestProperty("Accept", "*/*");
			urlConn.setRequestProperty("Content-Type", MultiPartFormOutputStream.getContentType(boundary));
			// set some other request headers...
			urlConn.setRequestProperty("Connection", "Keep-Alive");
			urlConn.setRequestProperty("Cache-Control", "no-cache");
			// no need to connect cuz getOutputStream() does it
			out = new MultiPartFormOutputStream(urlConn.getOutputStream(), boundary);
			out.writeField("POS_NUM_DOC", _szNumDoc);
			out.writeField("POS_NUM_PAGE", _szNumPage);
			out.writeField("POS_NUM_SSPAGE", _szNumSsPage);
			if (_szTypePJ != null)
				out.writeField("TYPE_PJ", _szTypePJ);
			out.writeField("POS_NOM_FICHIER", _tfNomFichier.getText());
			for (int i = 0; i < listeFichier.size(); i++) {
				out.writeFile((String) listeFichier.elementAt(i), "text/plain",
						new File(tmpDirNum + listeFichier.elementAt(i)));
			}
			// The multipart body has to be closed before the response is read.
			out.close();
			// read response from server
			in = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
			String line = "";
			// The server reply is only traced; its content does not change the result.
			while ((line = in.readLine()) != null) {
				trace(line);
			}
			in.close();

			// Une fois le fichier posté, on le supprime
			for (int i = 0; i < listeFichier.size(); i++) {
				// Files are deleted only after the post and the read of the reply finish without
				// an IOException; on error they stay in tmpDirNum.
				new File(tmpDirNum + listeFichier.elementAt(i)).delete();
				trace("Fichier supprimé : " + listeFichier.elementAt(i));
			}
		} catch (MalformedURLException mae) {
			trace("MalformedURLException exception " + mae.getMessage());
			mae.printStackTrace();
		} catch (IOException ioe) {
			trace("IOException exception " + ioe.getMessage());
			ioe.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException ioe) {
			}
		}

	}

	/**
	 * 
	 * Ecrit une trace sur la console en mode applet, ou dans le fichier
	 * trace.txt en mode application
	 * 
	 * @param message
	 * 
	 */
	public void trace(String message) {
		// Applet mode writes to standard output.
		if (!bModeApplication) {
			System.out.println(message);
		} else {
			try {
				// Application mode appends to trace.txt in the working directory, opening and
				// closing the file for each message and ignoring any write errors.
				FileWriter fstream = new FileWriter("trace.txt", true); // true => append
				BufferedWriter out = new BufferedWriter(fstream);
				out.write(message + "\n");
				out.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Zero-pads to at least the given number of digits without cutting longer values: (7, 4) gives
	 * "0007", while (12345, 4) gives "12345".
	 */
	static String intToString(int num, int digits) {
		char[] zeros = new char[digits];
		Arrays.fill(zeros, '0');
		DecimalFormat df = new DecimalFormat(String.valueOf(zeros));
		return df.format(num);
	}

	// method called only when run as application
	public static void main(String[] args) {
		// Must be set before init so that init takes the application branch.
		bModeApplication = true;
		PosTwainApplet posTwainApplet = new PosTwainApplet();
		posTwainApplet.init();
		JFrame jFrame = new JFrame();
		// drawPanel is called directly here, since start is never called in application mode.
		posTwainApplet.drawPanel(jFrame.getContentPane());
		jFrame.setSize(330, 200);
		jFrame.setVisible(true);
		jFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		// Arguments are read after the window is shown and take effect on the next scan.
		// PIXEL_FLAVOR=CHOCOLATE selects flavor 0 and any other value selects 1; XY_RES=300 sets
		// both resolutions, and a non-numeric value is ignored.
		for (int i = 0; i < args.length; i++) {
			posTwainApplet.trace("Argument " + args[i]);
			if (args[i].startsWith("PIXEL_FLAVOR=")) {
				if (args[i].substring("PIXEL_FLAVOR=".length()).equals("CHOCOLATE")) {
					posTwainApplet.iChooseFlavorVanillaChocolate = 0;
				} else {
					posTwainApplet.iChooseFlavorVanillaChocolate = 1;
				}
			}
			if (args[i].startsWith("XY_RES=")) {
				try {
					int res = Integer.parseInt(args[i].substring("XY_RES=".length()));
					posTwainApplet._iXResolution = res;
					posTwainApplet._iYResolution = res;
				} catch (NumberFormatException e) {
				}
			}
		}
	}
}
