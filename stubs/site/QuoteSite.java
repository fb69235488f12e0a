/*
 * Stand-in for the quote site that DownloadActivity reads, which can't be reached here. It serves
 * quote pages made from a data file (number|date|text a line) in the shape the downloader reads.
 * The app reaches it through the JVM's proxy setting (http.proxyHost, http.proxyPort).
 * Run by hand: java stubs/site/QuoteSite.java PORT stubs/quotes.txt QUOTES_PER_PAGE
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class QuoteSite {
	private final List<String[]> mQuotes = new ArrayList<String[]>();
	private final int mPerPage;

	private QuoteSite(Path data, int perPage) throws IOException {
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8))
			if (!line.isBlank())
				mQuotes.add(line.split("\\|", 3));
		mQuotes.sort(Comparator.comparingInt(q -> Integer.parseInt(q[0])));
		mPerPage = perPage;
	}

	/** Page 1 holds the oldest quotes; the newest page is the last one. */
	private int pages() {
		return (mQuotes.size() + mPerPage - 1) / mPerPage;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private String page(int number) {
		StringBuilder html = new StringBuilder("<html><body>\n<span>").append(number).append("</span>\n");
		html.append("<div class=\"q\">Newest first</div>\n");
		int from = (number - 1) * mPerPage;
		for (int i = Math.min(from + mPerPage, mQuotes.size()) - 1; i >= from; i--) {
			String[] q = mQuotes.get(i);
			html.append("<div class=\"q\">\n<div>\n<a href=\"#\">#</a>").append(q[0]).append("<br>").append(q[1])
				.append("</div>\n<div>").append(escape(q[2])).append("</div>\n</div>\n");
		}
		return html.append("</body></html>\n").toString();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String rest = exchange.getRequestURI().getPath().replaceFirst("^/abyssbest/?", "");
		int number;
		try {
			number = rest.isEmpty() ? pages() : Integer.parseInt(rest);
		} catch (NumberFormatException e) {
			number = 0;
		}
		boolean found = number >= 1 && number <= pages();
		byte[] body = (found ? page(number) : "Not found\n").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(found ? 200 : 404, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static HttpServer start(int port, Path data, int perPage) throws IOException {
		QuoteSite site = new QuoteSite(data, perPage);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/abyssbest", site::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), Paths.get(args[1]), Integer.parseInt(args[2]));
	}
}
