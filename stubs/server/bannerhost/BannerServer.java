// Stand-in for the banner server http://www.bannerhost.example/ (not reachable here). It lists and
// serves the picture files of one folder:
//   POST /mobile/getbanners.do with format=json -> {"data":["upload/banner/<file>", ...]}
//   GET /upload/banner/<file>                   -> that file
//   anything else                               -> 404
// Run: java stubs/server/bannerhost/BannerServer.java DIR PORT, then start the app's JVM with
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT (requests in proxy form are answered too).
package bannerhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class BannerServer {
    static final String PREFIX = "upload/banner/";

    public static HttpServer start(File dir, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> answer(dir, exchange));
        server.start();
        return server;
    }

    private static void answer(File dir, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        if ("POST".equals(exchange.getRequestMethod()) && "/mobile/getbanners.do".equals(path)) {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (Arrays.asList(form.split("&")).contains("format=json")) {
                StringBuilder json = new StringBuilder("{\"data\":[");
                String[] names = dir.list();
                Arrays.sort(names);
                for (String name : names) {
                    if (new File(dir, name).isFile()) {
                        json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
                                .append('"').append(PREFIX).append(name.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
                    }
                }
                body = json.append("]}").toString().getBytes(StandardCharsets.UTF_8);
            }
        } else if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/" + PREFIX)) {
            File file = new File(dir, path.substring(PREFIX.length() + 1));
            if (file.isFile() && dir.equals(file.getParentFile())) {
                body = Files.readAllBytes(file.toPath());
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("banner server on 127.0.0.1:" + args[1] + " serving " + args[0]);
    }
}
