/*
 * start binds to loopback only and returns the running server for the caller to stop. list builds
 * each url from the request's Host header, so links point back at the address the client used.
 * image answers 404 unless the path is exactly /images/folder/file, neither part starts with a
 * dot, and the file exists.
 */
package imagesapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Stand-in for the images API that R.string.api_url names, which can't be had here. On loopback
 * it serves GET /background_images.json?locale=xx as a JSON list of {"title", "url"}, one for each
 * PNG it holds in images/xx/ (images/en/ for a language it has no folder for), titled by its file
 * name with underscores as spaces, and serves those files under /images/.
 * Start: java stubs/imagesapi/ImagesApiServer.java [port] [images folder]
 */
public class ImagesApiServer {

    public static HttpServer start(int port, File images) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/background_images.json", exchange -> list(exchange, images));
        server.createContext("/images/", exchange -> image(exchange, images));
        server.start();
        return server;
    }

    private static void list(HttpExchange exchange, File images) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String locale = query != null && query.startsWith("locale=")
                ? URLDecoder.decode(query.substring("locale=".length()), StandardCharsets.UTF_8) : "";
        if (!locale.matches("[a-z]+") || !new File(images, locale).isDirectory()) {
            locale = "en";
        }
        String[] names = new File(images, locale).list((dir, name) -> name.endsWith(".png"));
        Arrays.sort(names);
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/images/" + locale + "/";
        StringBuilder json = new StringBuilder("[");
        for (String name : names) {
            String title = name.substring(0, name.length() - ".png".length()).replace('_', ' ');
            json.append(json.length() > 1 ? "," : "")
                .append("{\"title\":\"").append(title.replace("\\", "\\\\").replace("\"", "\\\""))
                .append("\",\"url\":\"").append(base).append(name.replace(" ", "%20")).append("\"}");
        }
        send(exchange, 200, "application/json; charset=utf-8", json.append("]").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void image(HttpExchange exchange, File images) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        File file = parts.length == 4 ? new File(new File(images, parts[2]), parts[3]) : null;
        if (file == null || parts[2].startsWith(".") || parts[3].startsWith(".") || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File images = new File(args.length > 1 ? args[1] : "stubs/imagesapi/images");
        start(port, images);
        System.out.println("Images API stand-in on http://127.0.0.1:" + port + " serving " + images);
    }
}
