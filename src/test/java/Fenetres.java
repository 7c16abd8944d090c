import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * 
 * Aides des tests : les feuilles du scanner, la fenetre ouverte, ses
 * composants, et la reponse au dialogue du choix du scanner
 * 
 */
class Fenetres {

	// Les fins de ligne et tirets verifient que les octets passent inchanges
	static final byte[] PAGE_TIFF = { 'I', 'I', '*', 0, '\r', '\n', '-', '-', (byte) 0xff, 0 };
	static final byte[] PAGE_JPEG = { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, '\r', '\n', '-', '-', 0 };

	/**
	 * Met une feuille TIFF puis une feuille JPEG dans le chargeur de la source
	 * "Scanner A"
	 */
	static void chargerScanner() throws IOException {
		File source = new File(System.getProperty("java.io.tmpdir"), "sources/Scanner A");
		source.mkdirs();
		Files.write(new File(source, "page1").toPath(), PAGE_TIFF);
		Files.write(new File(source, "page2").toPath(), PAGE_JPEG);
		System.setProperty("jtwain.sources", source.getParent());
	}

	static Frame fenetre() {
		for (Frame frame : Frame.getFrames()) {
			if (frame.isShowing())
				return frame;
		}
		return null;
	}

	static <T extends Component> T trouver(Container container, Class<T> type, String texte) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)
					&& (texte == null || texte.equals(((AbstractButton) component).getText())))
				return type.cast(component);
			if (component instanceof Container) {
				T trouve = trouver((Container) component, type, texte);
				if (trouve != null)
					return trouve;
			}
		}
		return null;
	}

	static void cliquer(Container container, String texte) throws Exception {
		SwingUtilities.invokeAndWait(trouver(container, JButton.class, texte)::doClick);
	}

	/**
	 * Appuie sur Numeriser et repond au dialogue du choix du scanner : la
	 * source, ou Annuler quand elle est null
	 */
	static void numeriser(Container container, String source) throws Exception {
		Timer timer = new Timer(100, null);
		timer.addActionListener(e -> {
			for (Window window : Window.getWindows()) {
				JOptionPane pane = window.isShowing() && window instanceof JDialog
						? trouver((JDialog) window, JOptionPane.class, null)
						: null;
				if (pane != null) {
					timer.stop();
					if (source != null)
						pane.setInputValue(source);
					pane.setValue(source != null ? JOptionPane.OK_OPTION : JOptionPane.CANCEL_OPTION);
				}
			}
		});
		timer.start();
		cliquer(container, "Numériser");
		timer.stop();
	}
}
