/*
 * Stand-in for the blob store that /cli?reqid=R reads a stored request from (its page, DOM info
 * and examples), which cannot be reached from here. An HTTP server on loopback that answers
 * "?reqid=R&type=T" with the file DIR/R/T (T is document, metainfo or examples), or 404 when there
 * is none. Start: java -cp target/smartwrap.jar standin.BlobStore PORT DIR, then start the server with
 * -Dsw.blob.url=http://localhost:PORT/admin/blob?token=TOKEN_PLACEHOLDER
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class BlobStore {

    public static HttpServer start(int port, final File dir) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> query = new HashMap<String, String>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(URLDecoder.decode(nameValue[0], "UTF-8"),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
            }
            File blob = new File(new File(dir, query.getOrDefault("reqid", "")), query.getOrDefault("type", ""));
            if (blob.isFile()) {
                exchange.sendResponseHeaders(200, blob.length());
                OutputStream out = exchange.getResponseBody();
                Files.copy(blob.toPath(), out);
                out.close();
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }
}
