/*
 * Stand-in for the track-info web service and the host of the track files, so that the player
 * can run on this machine. It answers the player's two lookups from two data files in DIR, and
 * serves DIR's files:
 *   GET /track?title=T   from tracks.tsv, lines of "title<TAB>release id" (the id may be empty)
 *   GET /release?id=I    from releases.tsv, lines of "id<TAB>artist<TAB>album<TAB>year"
 * It answers in Java properties form, and 404 for what the files don't hold.
 *
 * Run: java stubs/TrackInfoServer.java PORT DIR
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class TrackInfoServer
{
	public static void main(String[] args) throws IOException
	{
		int port = Integer.parseInt(args[0]);
		Path dir = Paths.get(args[1]).toAbsolutePath().normalize();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/track", exchange -> answer(exchange,
			lookUp(dir.resolve("tracks.tsv"), parameter(exchange, "title")), "release"));
		server.createContext("/release", exchange -> answer(exchange,
			lookUp(dir.resolve("releases.tsv"), parameter(exchange, "id")), "artist", "album", "year"));
		server.createContext("/", exchange -> {
			Path file = dir.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
			if (!file.startsWith(dir) || !Files.isRegularFile(file))
				send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			else {
				String type = Files.probeContentType(file);
				send(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file));
			}
		});
		server.start();
		System.out.println("Track info and files from " + dir + " on http://127.0.0.1:" + port + "/");
	}

	static String parameter(HttpExchange exchange, String name)
	{
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null)
			for (String pair : query.split("&"))
				if (pair.startsWith(name + "="))
					return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
		return null;
	}

	//  The line of a data file whose first field is the key, split at tabs, or null
	static String[] lookUp(Path file, String key) throws IOException
	{
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			String[] fields = line.split("\t", -1);
			if (fields[0].equals(key))
				return fields;
		}
		return null;
	}

	static void answer(HttpExchange exchange, String[] row, String... names) throws IOException
	{
		if (row == null) {
			send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		Properties answer = new Properties();
		for (int i = 0; i < names.length; i++)
			answer.setProperty(names[i], i + 1 < row.length ? row[i + 1] : "");
		StringWriter text = new StringWriter();
		answer.store(text, null);
		send(exchange, 200, "text/plain; charset=utf-8", text.toString().getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
