// Stand-in for the remote scraper server that the app posts page HTML to (UtilsHandler); that server
// can't be had here. It serves the four scraper paths over HTTPS and turns the table rows of the
// posted page into the reply layout that each screen parses.
package scraper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ScraperServer {

    static final String LIVE = "/BDZ/scraper_live_firewall.php";
    static final List<String> TABLES = Arrays.asList("/BDZ/scraper_table_firewall.php",
            "/BDZ/scraper_number_firewall.php", "/BDZ/scraper_destination_firewall.php");
    private static final int FLAGS = Pattern.DOTALL | Pattern.CASE_INSENSITIVE;
    private static final Pattern ROW = Pattern.compile("<tr\\b[^>]*>(.*?)</tr>", FLAGS);
    private static final Pattern CELL = Pattern.compile("<td\\b[^>]*>(.*?)</td>", FLAGS);

    private final HttpsServer server;

    /**
     * Serves on 127.0.0.1 at the port given, with the key and certificate in the PKCS12 key store.
     */
    public ScraperServer(int port, String keyStore, char[] password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/BDZ/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] reply = new byte[0];
        int status = 404;
        if (path.equals(LIVE) || TABLES.contains(path)) {
            reply = reply(path.equals(LIVE), form(body).getOrDefault("site", ""))
                    .getBytes(StandardCharsets.UTF_8);
            status = 200;
        }
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /**
     * One line a table row that has cells, one field a cell. The table paths join fields with "|"
     * and lines with "<br>"; the live path makes each row one notice and joins them with "|".
     * A post without page text gets "ERROR"; a page without rows gets an empty reply.
     */
    static String reply(boolean live, String site) {
        if (site.trim().isEmpty()) return "ERROR";
        List<String> lines = new ArrayList<>();
        Matcher row = ROW.matcher(site);
        while (row.find()) {
            List<String> fields = new ArrayList<>();
            Matcher cell = CELL.matcher(row.group(1));
            while (cell.find()) {
                fields.add(cell.group(1).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
            }
            if (fields.isEmpty()) continue;
            lines.add(live ? String.join(" ", fields).replaceAll("\\s+", " ").trim() : String.join("|", fields));
        }
        return String.join(live ? "|" : "<br>", lines);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> values = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    /**
     * Runs the stand-in on port 443: java -cp target/classes scraper.ScraperServer [key store]
     */
    public static void main(String[] args) throws Exception {
        new ScraperServer(443, args.length > 0 ? args[0] : "target/scraper.jks", "changeit".toCharArray());
        System.out.println("Scraper stand-in on https://127.0.0.1:443" + LIVE + " and " + TABLES);
    }
}
