// Stand-in for YouTube's search results page (www.youtube.com/results), which these machines cannot
// reach. An HTTP server on loopback that answers GET /results?search_query=... with an HTML page
// whose embedded data carries "videoId":"<id>" for each of its own few videos (VIDEOS) whose title
// holds every word of the query, in the list's order; a page without videos when none does.
// WidgetsPlugin.youtube points the app at it. Alone: java YouTube.java [port]
package youtube;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

public final class YouTube {
    /** Its videos: id, title. */
    public static final String[][] VIDEOS = {
        {"q3Xv9LmTz0A", "Cumbia del sol naciente (video oficial)"},
        {"Kp7Rw2sYb8E", "Cumbia de la luna - en vivo"},
        {"tN4hJd6Fq1U", "Bolero del mar en calma"},
        {"Zs8Wc3Ve5Ro", "Lluvia de verano - cumbia del sol (remix)"},
    };

    private final HttpServer http;

    public YouTube(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/results", this::results);
        http.start();
    }

    public String address() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    private void results(HttpExchange x) throws IOException {
        String q = "";
        String raw = x.getRequestURI().getRawQuery();
        if (raw != null) for (String p : raw.split("&"))
            if (p.startsWith("search_query=")) q = URLDecoder.decode(p.substring(13), StandardCharsets.UTF_8);
        String[] words = q.toLowerCase(Locale.ROOT).trim().split("\\s+");
        StringBuilder data = new StringBuilder();
        for (String[] v : VIDEOS) {
            if (q.isBlank() || !Arrays.stream(words).allMatch(v[1].toLowerCase(Locale.ROOT)::contains)) continue;
            if (data.length() > 0) data.append(',');
            data.append("{\"videoRenderer\":{\"videoId\":\"").append(v[0]).append("\",\"title\":\"").append(v[1]).append("\"}}");
        }
        byte[] b = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>YouTube</title></head><body>"
            + "<script>var ytInitialData = {\"contents\":[" + data + "]};</script></body></html>")
            .getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        x.sendResponseHeaders(200, b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }

    public static void main(String[] args) throws IOException {
        YouTube y = new YouTube(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("YouTube results stand-in on " + y.address());
    }
}
