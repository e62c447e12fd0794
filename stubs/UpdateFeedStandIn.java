/*
 * UpdateFeedStandIn: a stand-in for the update server that cn.solrelin.feed asks at the app's start
 * (VersionCheckThread's GET http://dc.updates.example/ver/[debug/]<deviceId>/<appKey>/<versionCode>/
 * <language>/<package>/<mac>/3.3). It answers on 127.0.0.1 only with the
 * feed XML that FeedHandler reads, built from the request: status 1 (update) when the request's
 * version code is below --latest, else 0, or the status given with --status (2 promotion,
 * 3 infringement, 4 forced update, 5 please rate); with the one promotion item the code reads
 * (none with --items 0), shown as --display says (2 a button dialog, 1 and 3..8 a web overlay).
 * Its links carry a query, so the XML holds them with an escaped ampersand.
 *
 * The app's URL is not changed: point the JVM that runs the app at this server with the standard
 * proxy settings -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>; the request then arrives here
 * with its absolute URL.
 *
 *   java stubs/UpdateFeedStandIn.java --latest N [--status S] [--display D] [--items N] [--port P]
 *
 * Prints one line per request. Single file, no dependencies: also compiled into the app's tests
 * (stubs/ is a test source folder).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UpdateFeedStandIn implements AutoCloseable {
    private int latest = 1, status = -1, display = 2, items = 1, port;
    private HttpServer server;
    private final List<String> lines = new ArrayList<>();

    /** Takes the command-line options (see the file comment). */
    public UpdateFeedStandIn(String... args) {
        for (int i = 0; i < args.length; i += 2) {
            if (i + 1 >= args.length) throw new IllegalArgumentException("missing value for " + args[i]);
            int v = Integer.parseInt(args[i + 1]);
            switch (args[i]) {
                case "--latest": latest = v; break;
                case "--status": status = v; break;
                case "--display": display = v; break;
                case "--items": items = v; break;
                case "--port": port = v; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
    }

    public synchronized UpdateFeedStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ver/", this::answer);
        server.start();
        port = server.getAddress().getPort();
        say("update feed stand-in on 127.0.0.1:" + port + ", latest version " + latest);
        return this;
    }

    public int port() { return port; }

    /** The lines printed so far (a copy). */
    public List<String> log() { synchronized (lines) { return new ArrayList<>(lines); } }

    /** Waits up to timeoutMs for a line containing the text; true if one came. */
    public boolean awaitLine(String text, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (lines) {
            while (lines.stream().noneMatch(l -> l.contains(text))) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) return false;
                try { lines.wait(left); } catch (InterruptedException e) { return false; }
            }
            return true;
        }
    }

    @Override
    public synchronized void close() {
        if (server != null) server.stop(0);
        server = null;
    }

    private void say(String line) {
        synchronized (lines) { lines.add(line); lines.notifyAll(); }
        System.out.println(line);
    }

    private void answer(HttpExchange ex) throws IOException {
        // through a proxy setting the request line holds the absolute URL; the path is what counts
        String path = ex.getRequestURI().getRawPath();
        List<String> p = new ArrayList<>(Arrays.asList(path.substring("/ver/".length()).split("/", -1)));
        if (!p.isEmpty() && p.get(0).equals("debug")) p.remove(0);
        byte[] body;
        int code = 200;
        if (!ex.getRequestMethod().equals("GET") || p.size() != 7 || !p.get(2).matches("\\d+")) {
            code = 400;
            body = "bad request\n".getBytes(StandardCharsets.UTF_8);
            say(ex.getRequestMethod() + " " + path + " -> 400");
        } else {
            int version = Integer.parseInt(p.get(2));
            int st = status >= 0 ? status : version < latest ? 1 : 0;
            body = feed(st, version, p.get(1), p.get(4)).getBytes(StandardCharsets.UTF_8);
            say("GET " + path + " (app " + p.get(1) + ", version " + version + ", " + p.get(3) + ") -> status " + st);
        }
        ex.getResponseHeaders().set("Content-Type", code == 200 ? "text/xml; charset=utf-8" : "text/plain");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private String feed(int st, int version, String appKey, String pkg) {
        String description;
        switch (st) {
            case 0: description = "Version " + version + " is the latest."; break;
            case 1: description = "<b>Version " + latest + "</b> is out; you have version " + version + "."; break;
            case 3: description = "This copy of " + appKey + " is not a licensed one; get it from its own page."; break;
            case 4: description = "<b>Version " + latest + "</b> is required; you have version " + version + "."; break;
            case 5: description = "Do you like " + appKey + "? Please rate it."; break;
            default: description = "";
        }
        String link = st == 5 ? "market://details?id=" + pkg : "http://dc.updates.example/download/" + pkg + "?from=" + version + "&to=" + latest;
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<channel>"
            + tag("title", appKey + " " + latest) + tag("link", link) + tag("description", description)
            + tag("status", "" + st)
            + "<promotion>" + tag("display", "" + display) + (items == 0 ? "" : "<item>"
            + tag("title", "Get " + appKey + " " + latest)
            + tag("link", "http://dc.updates.example/promotion/" + pkg + "?from=" + version + "&to=" + latest)
            + tag("description", "<html><body><h3>" + appKey + " " + latest + "</h3></body></html>")
            + tag("width", "240") + tag("height", "160") + tag("position", "10,20")
            + "</item>") + "</promotion></channel>\n";
    }

    private static String tag(String name, String text) {
        return "<" + name + ">" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
    }

    public static void main(String[] args) throws Exception {
        UpdateFeedStandIn feed;
        try { feed = new UpdateFeedStandIn(args); } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage() + "\nusage: java stubs/UpdateFeedStandIn.java --latest N [--status S] [--display D] [--items N] [--port P]");
            System.exit(2);
            return;
        }
        feed.start();
        Runtime.getRuntime().addShutdownHook(new Thread(feed::close));
    }
}
