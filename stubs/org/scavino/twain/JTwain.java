/*
 * Stand-in for org.scavino.twain.JTwain, the Java front of a TWAIN scanner
 * (native library jpostwain.dll). No device and nothing native here: the pages
 * come from files. The system property jtwain.sources names a folder; each of
 * its sub-folders is a source named after it, and its files, in name order, are
 * the sheets in that scanner's feeder. The settings are taken, not applied.
 */
package org.scavino.twain;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

public class JTwain {

	private static JTwain _instance;

	private static String _szLibraryPath;

	private File[] _feeder = new File[0];

	private int _iNextSheet;

	public static void setLibraryPath(String szLibraryPath) {
		_szLibraryPath = szLibraryPath;
	}

	public static synchronized JTwain getInstance() {
		if (_instance == null)
			_instance = new JTwain();
		return _instance;
	}

	public String getVersionDll() {
		return "JTwain stand-in, library " + _szLibraryPath;
	}

	public String[] getAvailableSources() {
		String szFolder = System.getProperty("jtwain.sources");
		String[] sources = szFolder == null ? null
				: new File(szFolder).list((dir, name) -> new File(dir, name).isDirectory());
		if (sources == null)
			return new String[0];
		Arrays.sort(sources);
		return sources;
	}

	/**
	 * Loads the source's sheets in the feeder
	 * 
	 * @return 1 when opened, 0 when there is no such source
	 */
	public int openSource(String szSource) {
		String szFolder = System.getProperty("jtwain.sources");
		File[] sheets = szFolder == null ? null : new File(szFolder, szSource).listFiles(File::isFile);
		if (sheets == null)
			return 0;
		Arrays.sort(sheets);
		_feeder = sheets;
		_iNextSheet = 0;
		return 1;
	}

	public void setResolution(int iResolution) {
	}

	public void setDuplexEnabled(boolean bDuplexEnabled) {
	}

	public void setShowUI(boolean bShowUI) {
	}

	public void setPixelType(int iPixelType) {
	}

	public void setPixelFlavor(int iPixelFlavor) {
	}

	/**
	 * Copies the next sheet to a new temporary file beside the library
	 * 
	 * @return that file's path, null when the feeder is empty
	 */
	public String acquire(String szSource) throws IOException {
		if (!isNextImage())
			return null;
		File image = File.createTempFile("twain", null, new File(_szLibraryPath).getAbsoluteFile().getParentFile());
		Files.copy(_feeder[_iNextSheet++].toPath(), image.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return image.getPath();
	}

	public boolean isNextImage() {
		return _iNextSheet < _feeder.length;
	}

	public void closeSource() {
		_feeder = new File[0];
	}
}
