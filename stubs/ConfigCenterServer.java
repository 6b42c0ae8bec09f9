// Stand-in for the config center server, which cannot be had here: it answers the three calls the
// library makes from a folder of config files, DIR/<local>/local.json for a service's own config and
// DIR/<local>/<remote>.json for its config for calling <remote>. It does not push.
// Start: java stubs/ConfigCenterServer.java PORT DIR
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class ConfigCenterServer {
    static Path dir;

    public static void main(String[] args) throws IOException {
        dir = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 100);
        server.createContext("/configcenter/v1/", ConfigCenterServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("config center stand-in on port " + args[0] + ", configs in " + dir);
    }

    static void handle(HttpExchange t) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = t.getRequestURI().getRawQuery();
        for (String p : query == null ? new String[0] : query.split("&")) {
            String[] kv = p.split("=", 2);
            q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String call = t.getRequestURI().getPath().substring("/configcenter/v1/".length());
        String local = q.getOrDefault("local", "");
        Path file = null;
        if (call.equals("getLocalConfig")) {
            file = dir.resolve(local).resolve("local.json");
        } else if (call.equals("getRpcConfig")) {
            file = dir.resolve(local).resolve(q.getOrDefault("remote", "") + ".json");
        } else if (call.equals("heartbeat")) {
            System.out.println("heartbeat local=" + local + " pid=" + q.get("pid") + " interval=" + q.get("interval"));
            reply(t, 200, "{\"retCode\":200,\"retMsg\":\"OK\"}");
            return;
        }
        if (file == null || !Files.isRegularFile(file)) {
            reply(t, 404, "404 Not Found");
        } else {
            reply(t, 200, Files.readString(file));
        }
    }

    static void reply(HttpExchange t, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        t.sendResponseHeaders(code, b.length);
        try (OutputStream os = t.getResponseBody()) {
            os.write(b);
        }
    }
}
