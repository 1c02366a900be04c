// Stand-in for the analytics collector (a server that can't be had): it takes the SDK's POSTs of
// track.csv, answers 401 to a request without X-AUTH-KEY and X-CLIENT-ID or with another key than its
// own, else 200, and prints each line it received.
// Run: java stubs/collector/collector/Collector.java [port] [clientKey]   (defaults: 18476 nest-local-key)
package collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Collector implements HttpHandler {
    private final String clientKey;
    private final HttpServer server;
    private final List<String> lines = Collections.synchronizedList(new ArrayList<String>());

    private Collector(int port, String clientKey) throws IOException {
        this.clientKey = clientKey;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public static Collector start(int port, String clientKey) throws IOException {
        return new Collector(port, clientKey);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18476;
        String key = args.length > 1 ? args[1] : "nest-local-key";
        start(port, key);
        System.out.println("collector listening on http://localhost:" + port + "/");
    }

    /** The lines received so far, in order. */
    public List<String> lines() {
        synchronized (lines) {
            return new ArrayList<String>(lines);
        }
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestHeaders().getFirst("X-AUTH-KEY");
        String client = exchange.getRequestHeaders().getFirst("X-CLIENT-ID");
        int status = 200;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else if (key == null || client == null || !key.equals(clientKey)) {
            status = 401;
        } else {
            BufferedReader reader = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.isEmpty()) {
                    lines.add(line);
                    System.out.println(client + " " + line);
                }
            }
        }
        exchange.getRequestBody().close();
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
