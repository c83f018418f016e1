/*
 * Stand-in for the purchase verification server of the old store (ActivityStore3 posts sku,
 * order_id, data and signature to /sticky/insert_purchase.php; the real server, a billing service,
 * cannot be had). A plain JDK HttpServer on 127.0.0.1 that keeps the forms it was sent and always
 * answers {"ok":0}: not verified. It never confirms a purchase.
 *
 * Start: PurchaseVerifyServer.start(0) and point the app at it with
 * -Dstore.verify.url=http://127.0.0.1:PORT/sticky/insert_purchase.php; or from the command line
 * `java -cp target/classes purchaseverify.PurchaseVerifyServer [port]`.
 */
package purchaseverify;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PurchaseVerifyServer {
    private final HttpServer http;
    /** The URL-encoded forms received, in order. */
    public final List<String> forms = new CopyOnWriteArrayList<>();

    private PurchaseVerifyServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public static PurchaseVerifyServer start(int port) throws IOException {
        PurchaseVerifyServer server = new PurchaseVerifyServer(port);
        server.http.start();
        return server;
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/sticky/insert_purchase.php"; }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        System.out.println("Purchase verification stand-in at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8081).url());
    }

    private void handle(HttpExchange ex) throws IOException {
        forms.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        byte[] out = "{\"ok\":0}".getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }
}
