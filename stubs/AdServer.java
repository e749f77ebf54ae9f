// A stand-in for the ad server, not the real one: it answers the calls that GreedyAPI builds (init,
// delivery, event) from a campaign folder, for the example game and for trying the SDK locally.
// Run with the JDK alone: java stubs/AdServer.java PORT FOLDER   (PORT 0 takes a free port)
// FOLDER/campaign.properties holds the campaign: theme_id (none: no campaign), random, force and
// last_update; unit.<id>=<file> for each unit, a file of the theme's folder FOLDER/<theme_id>/; and
// head.<unit>.url, .creative, .width, .height, .x, .y for each ad head, url and creative being files
// of the theme's folder, which it serves under /files/<theme_id>/.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class AdServer {
    private static Path folder;
    private static final Properties campaign = new Properties();

    public static void main(String[] args) throws IOException {
        folder = Paths.get(args[1]);
        try (Reader reader = Files.newBufferedReader(folder.resolve("campaign.properties"))) {
            campaign.load(reader);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", AdServer::answer);
        server.start();
        System.out.println("AdServer listening on port " + server.getAddress().getPort());
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String theme = campaign.getProperty("theme_id");
        String head = "head." + query.get("unit") + ".";
        String body = null;
        Path file = null;
        if (path.equals("/init")) {
            body = theme == null ? "{}" : String.format("{\"theme_id\":\"%s\",\"random\":\"%s\",\"force\":%s,\"last_update\":%s}",
                    theme, campaign.getProperty("random"), campaign.getProperty("force"), campaign.getProperty("last_update"));
        } else if (path.equals("/delivery") && "true".equals(query.get("head"))) {
            if (campaign.containsKey(head + "url")) {
                String files = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/" + query.get("theme_id") + "/";
                body = String.format("{\"url\":\"%s\",\"creative\":\"%s\",\"width\":%s,\"height\":%s,\"x\":%s,\"y\":%s}",
                        files + campaign.getProperty(head + "url"), files + campaign.getProperty(head + "creative"),
                        campaign.getProperty(head + "width"), campaign.getProperty(head + "height"),
                        campaign.getProperty(head + "x"), campaign.getProperty(head + "y"));
            }
        } else if (path.equals("/delivery")) {
            String name = query.containsKey("path") ? query.get("path") : campaign.getProperty("unit." + query.get("unit"));
            file = name == null ? null : folder.resolve(query.get("theme_id")).resolve(name);
        } else if (path.startsWith("/files/")) {
            file = folder.resolve(path.substring("/files/".length()));
        } else if (path.equals("/event")) {
            System.out.println("event " + query.get("value") + " from game " + query.get("game_id"));
            body = "{}";
        }
        byte[] bytes = body != null ? body.getBytes(StandardCharsets.UTF_8)
                : file != null && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        if (bytes == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }
}
