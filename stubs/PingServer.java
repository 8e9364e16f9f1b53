import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.concurrent.Executors;

/**
 * Stand-in for the web server the applet is deployed on and its /graph
 * script: streams pings of a host, and serves the code base's files
 * from the classpath. Port 80, or the one given.
 */

public class PingServer implements HttpHandler {

    public static void main(String args[]) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(args.length > 0 ? Integer.parseInt(args[0]) : 80), 0);
        server.createContext("/", new PingServer());
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/graph")) {
            graph(exchange);
            return;
        }
        InputStream file = PingServer.class.getResourceAsStream(path);
        if (file == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte data[] = file.readAllBytes();
            exchange.sendResponseHeaders(200, data.length);
            exchange.getResponseBody().write(data);
        }
        exchange.close();
    }

    /**
     * GET /graph?host=H&delay=D: a line "<epoch millis>,<latency ms>"
     * every D seconds (-1 = no reply), until the client goes.
     */
    private void graph(HttpExchange exchange) throws IOException {
        String host = "", delay = "5";
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : (query == null ? "" : query).split("&")) {
            String value = URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8");
            if (pair.startsWith("host=")) host = value;
            else if (pair.startsWith("delay=")) delay = value;
        }
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        try {
            if (host.length() == 0) throw new UnknownHostException("no host given");
            InetAddress address = InetAddress.getByName(host);
            int delayMs = 1000 * Integer.parseInt(delay);
            // Each line carries its slot's time, so that samples lie delayMs apart
            for (long slot = System.currentTimeMillis(); ; slot += delayMs) {
                Thread.sleep(Math.max(0, slot - System.currentTimeMillis()));
                long start = System.currentTimeMillis();
                int latency = address.isReachable(delayMs) ? (int) (System.currentTimeMillis() - start) : -1;
                out.write((slot + "," + latency + "\n").getBytes());
                out.flush();
            }
        } catch (UnknownHostException e) {
            out.write(("ERR unknown host: " + e.getMessage() + "\n").getBytes());
        } catch (IOException | InterruptedException e) {
            // The client has gone
        } finally {
            exchange.close();
        }
    }
}
