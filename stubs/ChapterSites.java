// Stand-in for the two chapter sites that the app reads, which cannot be reached here. It is not
// either site: it serves each site's chapter list in the format that the app's
// regex_current_chapter_mangastream and pattern_* strings match.
//
// Run: java stubs/ChapterSites.java PORT FILE
// and point the app's JVM at it as its HTTP proxy (http.proxyHost=localhost, http.proxyPort=PORT).
// Requests then arrive with absolute URIs; the Host header picks the site. At each request the
// latest chapter number is read from FILE, and the page lists the chapters from it down to 1.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ChapterSites {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String file = args[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> serve(exchange, file));
        server.start();
        System.out.println("Chapter sites stand-in on port " + port + ", latest chapter read from " + file);
    }

    private static void serve(HttpExchange exchange, String file) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String entry;
        if ("mangastream.com".equals(host)) {
            entry = "<li><a href=\"/r/one_piece/%1$d/1\">One Piece %1$d</a></li>\n";
        } else if ("jaiminisbox.com".equals(host)) {
            entry = "<li><a href=\"/reader/read/one-piece/en/0/%1$d/\">Chapter %1$d</a></li>\n";
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        int latest = Integer.parseInt(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8).trim());
        StringBuilder page = new StringBuilder("<html><body><ul>\n");
        for (int chapter = latest; chapter > 0; chapter--) {
            page.append(String.format(entry, chapter));
        }
        byte[] body = page.append("</ul></body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
