/*
 * Stand-in for the edu system's server, which can't be had here. It serves a folder on this machine:
 *   GET  /lessons/NAME                   answers with the folder's lessons/NAME (404 when missing)
 *   POST /upload?directory=D&fileName=F  stores the request body as uploads/D/F (403 for a name that climbs out)
 * Built on the JDK's com.sun.net.httpserver; the start (StartApp) and the tests run it on server_url's port.
 */
package eduserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class EduServer {

	public static HttpServer start(final File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/lessons/", exchange -> {
			File file = inside(new File(folder, "lessons"), exchange.getRequestURI().getPath().substring("/lessons/".length()));
			if (file == null || !file.isFile()) {
				answer(exchange, 404, new byte[0]);
			} else {
				answer(exchange, 200, Files.readAllBytes(file.toPath()));
			}
		});
		server.createContext("/upload", exchange -> {
			Map<String, String> query = new HashMap<>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				String[] parts = pair.split("=", 2);
				query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
			}
			File file = inside(new File(folder, "uploads"), query.get("directory") + "/" + query.get("fileName"));
			if (!"POST".equals(exchange.getRequestMethod()) || file == null || query.get("fileName") == null) {
				answer(exchange, 403, new byte[0]);
				return;
			}
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), exchange.getRequestBody().readAllBytes());
			answer(exchange, 200, "stored".getBytes(StandardCharsets.UTF_8));
		});
		server.start();
		return server;
	}

	/** The file at 'name' under 'root', or null when it climbs out of root */
	private static File inside(File root, String name) throws IOException {
		File file = new File(root, name).getCanonicalFile();
		return file.getPath().startsWith(root.getCanonicalPath() + File.separator) ? file : null;
	}

	private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
