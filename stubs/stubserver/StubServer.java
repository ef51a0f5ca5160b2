/*
 * Stand-in for the maker's servers (master and app config, ad server, VPAID template, skip and
 * timer pages, tracking), which can't be had here. A small HTTP server on 127.0.0.1 that serves the
 * files of a folder, with {base} in them replaced by its own address, and records every request it
 * gets. The files are the ones in stubs/, beside this folder.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StubServer {

    /** One request as the server got it. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final String body;
        public final Map<String, String> headers = new HashMap<>();

        Request(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query == null ? "" : query;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (query.isEmpty() ? "" : "?" + query) + (body.isEmpty() ? "" : " body=" + body);
        }
    }

    private final File folder;
    private final HttpServer server;
    private final List<Request> requests = new ArrayList<>();
    private final Map<String, Integer> statuses = new HashMap<>();

    public StubServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The stubs/ folder of the project. */
    public static File defaultFolder() {
        return new File(System.getProperty("user.dir"), "stubs");
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Makes the server answer path with this status and no body. */
    public synchronized void setStatus(String path, int status) {
        statuses.put(path, status);
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** The requests whose path is path. */
    public List<Request> requests(String path) {
        List<Request> found = new ArrayList<>();
        for (Request request : requests()) {
            if (request.path.equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(body);
        }
        String path = exchange.getRequestURI().getPath();
        Request request = new Request(exchange.getRequestMethod(), path, exchange.getRequestURI().getRawQuery(),
                body.toString(StandardCharsets.UTF_8));
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            request.headers.put(header.getKey().toLowerCase(), String.join(",", header.getValue()));
        }
        Integer status;
        synchronized (this) {
            requests.add(request);
            status = statuses.get(path);
        }
        System.out.println("stub server: " + request);
        File file = new File(folder, path.substring(1));
        byte[] content = new byte[0];
        if (status == null) {
            status = file.isFile() ? 200 : 404;
            if (status == 200) {
                content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                        .replace("{base}", base()).getBytes(StandardCharsets.UTF_8);
            }
        }
        String name = file.getName();
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".json") ? "application/json"
                : name.endsWith(".xml") ? "text/xml" : "text/html");
        exchange.sendResponseHeaders(status, content.length == 0 ? -1 : content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }

    public static void main(String[] args) throws Exception {
        StubServer stubServer = new StubServer(args.length > 0 ? new File(args[0]) : defaultFolder());
        System.out.println("stub server serving " + stubServer.folder + " at " + stubServer.base() + "/master.json");
        Thread.currentThread().join();
    }
}
