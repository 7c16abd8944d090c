import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * 
 * Ecrit un formulaire multipart/form-data (RFC 7578) sur le flux d'une
 * connexion : des champs et des fichiers
 * 
 */
public class MultiPartFormOutputStream {

	private static final String NEWLINE = "\r\n";

	private static final String PREFIX = "--";

	private OutputStream _out;

	private String _boundary;

	public MultiPartFormOutputStream(OutputStream os, String boundary) {
		_out = os;
		_boundary = boundary;
	}

	/**
	 * Frontiere entre les parties, absente des donnees
	 * 
	 * @return des tirets suivis de l'heure courante en hexadecimal
	 */
	public static String createBoundary() {
		return "--------------------" + Long.toString(System.currentTimeMillis(), 16);
	}

	/**
	 * Ouvre une connexion qui envoie un corps et lit la reponse, sans cache
	 */
	public static URLConnection createConnection(URL url) throws IOException {
		URLConnection urlConn = url.openConnection();
		urlConn.setDoInput(true);
		urlConn.setDoOutput(true);
		urlConn.setUseCaches(false);
		return urlConn;
	}

	public static String getContentType(String boundary) {
		return "multipart/form-data; boundary=" + boundary;
	}

	/**
	 * Ecrit un champ du formulaire
	 */
	public void writeField(String name, String value) throws IOException {
		write(PREFIX + _boundary + NEWLINE);
		write("Content-Disposition: form-data; name=\"" + name + "\"" + NEWLINE + NEWLINE);
		write(value + NEWLINE);
	}

	/**
	 * Ecrit un fichier du formulaire, ses octets inchanges
	 */
	public void writeFile(String name, String mimeType, File file) throws IOException {
		write(PREFIX + _boundary + NEWLINE);
		write("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + file.getName() + "\""
				+ NEWLINE);
		write("Content-Type: " + mimeType + NEWLINE + NEWLINE);
		Files.copy(file.toPath(), _out);
		write(NEWLINE);
	}

	/**
	 * Ecrit la frontiere de fin et ferme le flux
	 */
	public void close() throws IOException {
		write(PREFIX + _boundary + PREFIX + NEWLINE);
		_out.flush();
		_out.close();
	}

	private void write(String text) throws IOException {
		_out.write(text.getBytes(StandardCharsets.UTF_8));
	}
}
