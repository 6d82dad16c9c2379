/*
 * STAND-IN: not part of the app. The real sticker server can't be had, so this small HTTP server
 * takes its place. Given a folder with one subfolder per category key (hair, lips, eyes, ...), it
 * answers the sticker list request with {"<key>": [{"id": ..., "url": ...}, ...], ...} built from the
 * PNG files it finds, and serves those files. The app reaches it through the JVM proxy settings
 * (http.proxyHost / http.proxyPort), so requests arrive as absolute URIs and are answered by path.
 */
package bramevia.crazy_photo_editor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class StickerServer {
    public static final String HOST = "http://www.sticker-host.example";
    public static final String LIST_PATH = "/crazy_photo_editor/stickers.json";
    public static final String[] KEYS = {"hair", "lips", "eyes", "mustaches", "ears", "nose", "masks",
            "spects", "beards", "horns", "ladyhair", "hats", "scars"};

    private final File folder;
    private HttpServer server;

    public StickerServer(File folder) {
        this.folder = folder;
    }

    /** Starts on the given port (0 = any free one) of the loopback address; returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        InputStream body = exchange.getRequestBody();
        while (body.read() != -1) {
            // the list request's JSON body is not needed
        }
        String path = exchange.getRequestURI().getPath();
        byte[] data = null;
        String type = "image/png";
        if (LIST_PATH.equals(path)) {
            data = list().getBytes(StandardCharsets.UTF_8);
            type = "application/json";
        } else if (path != null && path.startsWith("/files/")) {
            String[] parts = path.substring("/files/".length()).split("/");
            if (parts.length == 2 && Arrays.asList(KEYS).contains(parts[0])
                    && parts[1].endsWith(".png") && !parts[1].startsWith(".")) {
                File file = new File(new File(folder, parts[0]), parts[1]);
                if (file.isFile()) {
                    data = Files.readAllBytes(file.toPath());
                }
            }
        }
        if (data == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    /** The sticker list: one array per key, one item per PNG file in that key's subfolder. */
    String list() {
        StringBuilder json = new StringBuilder("{");
        for (int k = 0; k < KEYS.length; k++) {
            json.append(k == 0 ? "" : ",").append(quote(KEYS[k])).append(":[");
            String[] names = new File(folder, KEYS[k]).list();
            if (names != null) {
                Arrays.sort(names);
                boolean first = true;
                for (String name : names) {
                    if (!name.endsWith(".png")) {
                        continue;
                    }
                    String id = name.substring(0, name.length() - ".png".length());
                    json.append(first ? "" : ",").append("{\"id\":").append(quote(id))
                            .append(",\"url\":").append(quote(HOST + "/files/" + KEYS[k] + "/" + name)).append("}");
                    first = false;
                }
            }
            json.append("]");
        }
        return json.append("}").toString();
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** Run by hand: java ... StickerServer <folder> <port>; then point the app's JVM proxy at it. */
    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: StickerServer <folder> <port>");
            System.exit(2);
        }
        int port = new StickerServer(new File(args[0])).start(Integer.parseInt(args[1]));
        System.out.println("sticker server stand-in on port " + port + " (use -Dhttp.proxyHost=localhost -Dhttp.proxyPort=" + port + ")");
    }
}
