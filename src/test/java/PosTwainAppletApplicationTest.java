/*
 * Launches the program once through PosTwainApplet.main with two arguments, then scans from
 * "Scanner A" or cancels the scanner dialog. The checks compare the working directory before and
 * after each scan and read trace.txt.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 
 * Le programme lance en application : main, Numeriser, le dialogue du scanner
 * 
 */
public class PosTwainAppletApplicationTest {

	static File _travail = new File(System.getProperty("user.dir"));

	@BeforeClass
	public static void lancer() throws Exception {
		Fenetres.chargerScanner();
		// Deleting the old trace means the assertions below read only this run's output.
		new File(_travail, "trace.txt").delete();
		PosTwainApplet.main(new String[] { "XY_RES=300", "PIXEL_FLAVOR=CHOCOLATE" });
	}

	@Test
	public void numeriserRangeLesPagesDansUnNouveauDossier() throws Exception {
		List<String> avant = Arrays.asList(_travail.list());
		Fenetres.numeriser(Fenetres.fenetre(), "Scanner A");

		// Only entries that are new and start with "dir" count, so exactly one folder per scan is
		// expected.
		File[] nouveaux = _travail.listFiles((dir, name) -> !avant.contains(name) && name.startsWith("dir"));
		assertEquals(1, nouveaux.length);
		assertArrayEquals(Fenetres.PAGE_TIFF, Files.readAllBytes(new File(nouveaux[0], "test0001.tiff").toPath()));
		assertArrayEquals(Fenetres.PAGE_JPEG, Files.readAllBytes(new File(nouveaux[0], "test0002.jpg").toPath()));
		String trace = new String(Files.readAllBytes(new File(_travail, "trace.txt").toPath()), "UTF-8");
		assertTrue(trace.contains("Argument XY_RES=300\nArgument PIXEL_FLAVOR=CHOCOLATE\n"));
		assertTrue(trace.contains("iChooseFlavorVanillaChocolate : 0"));
	}

	@Test
	public void annulerLeDialogueNeNumeriseRien() throws Exception {
		List<String> avant = Arrays.asList(_travail.list());
		Fenetres.numeriser(Fenetres.fenetre(), null);
		// Cancelling must leave the listing unchanged, including its order.
		assertEquals(avant, Arrays.asList(_travail.list()));
	}
}
