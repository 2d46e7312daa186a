/*
 * Stand-in for the sounds' server, which can't be had here: a static file server on this
 * machine's loopback, over the JDK's com.sun.net.httpserver, serving the files of one folder
 * (stubs/sounds holds a few small sounds). The app reaches it through its sound_server_url setting.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class SoundServer {
    private SoundServer() {
    }

    /**
     * Serves the files of the folder on the given port (0 picks a free one) of the loopback.
     */
    public static HttpServer start(int port, final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(folder, exchange.getRequestURI().getPath());
                boolean found = file.isFile() && file.getCanonicalPath().startsWith(folder.getCanonicalPath());
                String name = file.getName();
                String type = !found || name.endsWith(".html") ? "text/html"
                        : name.endsWith(".wav") ? "audio/wav" : "application/octet-stream";
                byte[] body = found ? Files.readAllBytes(file.toPath()) : "<html><body>Not found</body></html>".getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(found ? 200 : 404, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return server;
    }
}
