/*
 * Small replacement for the web server of the applet: GET sends a file of the
 * folder (the TWAIN library jpostwain.dll), POST takes the multipart/form-data
 * upload of the scanned pages (the PHP page of PATH_URLSAUVER), stores the
 * files under <folder>/recus/ and answers one line per field and per file.
 * 
 * java -cp target/classes PosServer <port> <folder>
 */
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PosServer {

	private static File _folder;

	public static void main(String[] args) throws IOException {
		_folder = new File(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", PosServer::handle);
		server.start();
		System.out.println("PosServer on http://127.0.0.1:" + args[0] + "/ serving " + _folder.getAbsolutePath());
	}

	private static void handle(HttpExchange exchange) throws IOException {
		byte[] answer;
		if (exchange.getRequestMethod().equals("POST")) {
			answer = receive(exchange).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		} else {
			File file = new File(_folder, exchange.getRequestURI().getPath());
			if (!file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			answer = Files.readAllBytes(file.toPath());
		}
		exchange.sendResponseHeaders(200, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	/**
	 * Stores the file parts of the multipart/form-data body
	 * 
	 * @return a line per field (NAME=value) and per file (name: N bytes)
	 */
	private static String receive(HttpExchange exchange) throws IOException {
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
		// ISO-8859-1 keeps one char per byte: the parts are cut as text, their bytes unchanged
		String body = "\r\n" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		File recus = new File(_folder, "recus");
		recus.mkdirs();
		StringBuilder answer = new StringBuilder();
		for (String part : body.split(Pattern.quote("\r\n" + boundary))) {
			int iHeadersEnd = part.indexOf("\r\n\r\n");
			if (iHeadersEnd < 0)
				continue;
			String headers = part.substring(0, iHeadersEnd);
			byte[] content = part.substring(iHeadersEnd + 4).getBytes(StandardCharsets.ISO_8859_1);
			String name = attribute(headers, " name=\"");
			String fileName = attribute(headers, " filename=\"");
			String line;
			if (fileName == null) {
				line = name + "=" + new String(content, StandardCharsets.UTF_8);
			} else {
				Files.write(new File(recus, fileName).toPath(), content);
				line = name + ": " + content.length + " bytes";
			}
			System.out.println(line);
			answer.append(line).append("\n");
		}
		return answer.toString();
	}

	private static String attribute(String headers, String key) {
		int iStart = headers.indexOf(key);
		if (iStart < 0)
			return null;
		iStart += key.length();
		return headers.substring(iStart, headers.indexOf('"', iStart));
	}
}
