package com.obrilor.configcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// One start of the library per JVM, against the stand-in in stubs/ run as its README starts it.
public class ConfigCenterTest {
    /**
     * Maps each remote name to its last config, with "local" holding the service's own. The
     * callback fills it from the library's threads, which is why the push tests must poll it.
     */
    static final Map<String, String> configs = new ConcurrentHashMap<>();
    /**
     * Holds the rendered text of every event on the test logger; tests find failures by prefix,
     * "handle:" or "heartbeat:".
     */
    static final List<String> logged = new CopyOnWriteArrayList<>();
    static final ByteArrayOutputStream stubOut = new ByteArrayOutputStream();
    static Path dir;
    static Process stub;
    static int port;

    @BeforeClass
    public static void start() throws Exception {
        dir = Files.createTempDirectory("configs");
        Files.createDirectory(dir.resolve("svc"));
        // freePort() closes its socket before returning, so the port is only likely to be free.
        int stubPort = freePort();
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ConfigCenterServer.java",
                "" + stubPort, dir.toString()).redirectErrorStream(true).start();
        // Draining the output keeps the child from blocking on a full pipe and also gathers the
        // text the tests search.
        new Thread(() -> {
            try {
                stub.getInputStream().transferTo(stubOut);
            } catch (IOException e) {
                // the stand-in has ended
            }
        }).start();
        // Waits up to about 10 s so the library never starts against a server that is not yet
        // listening.
        await(() -> stubOut.toString().contains("stand-in on port"));
        Logger log = Logger.getLogger(ConfigCenterTest.class);
        log.addAppender(new AppenderSkeleton() {
            protected void append(LoggingEvent e) {
                logged.add(e.getRenderedMessage());
            }
            public boolean requiresLayout() {
                return false;
            }
            public void close() {
            }
        });
        ConfigCenter.interval = 1;
        ConfigCenter.regConfigNotify(new IConfigCenter() {
            public void configNotify(String remote, String config) {
                configs.put(remote, config);
            }
            public String getSys(String key) {
                // The "sys " prefix lets the /sys test see that the answer came from this
                // callback.
                return "sys " + key;
            }
        });
        port = freePort();
        ConfigCenter.start("127.0.0.1:" + stubPort, "svc", port, log);
    }

    @AfterClass
    public static void stop() {
        stub.destroy();
    }

    @Test
    public void startListensOnPort() throws IOException {
        new Socket("127.0.0.1", port).close();
    }

    @Test
    public void ownConfigReachesCallback() throws IOException {
        put("local", "{\"threads\":4}");
        // The assertion runs at once, without polling, so the callback must have fired before
        // getLocalConfig() returns.
        ConfigCenter.getLocalConfig();
        assertEquals("{\"threads\":4}", configs.get("local"));
    }

    @Test
    public void rpcConfigReachesCallbackAndMissingOneThrows() throws IOException {
        put("pay svc", "{\"timeout\":3}");
        ConfigCenter.getRpcConfig("pay svc");
        assertEquals("{\"timeout\":3}", configs.get("pay svc"));
        try {
            ConfigCenter.getRpcConfig("none");
            // AssertionError is not an IOException, so it escapes the catch and fails the test if
            // no exception is thrown.
            throw new AssertionError("no IOException");
        } catch (IOException e) {
            // as the caller is told
        }
    }

    @Test
    public void pushFetchesConfigAgain() throws Exception {
        put("pay svc", "{\"timeout\":5}");
        // The remote name is URL-encoded ("pay%20svc"), and the reply must carry both HTTP 200 and
        // retCode 200.
        String answer = get("/jConfigNotify?push=1&remote=pay%20svc");
        assertTrue(answer, answer.startsWith("200 ") && answer.contains("\"retCode\":200"));
        // Polls because the fetch happens after the push has already been answered.
        await(() -> "{\"timeout\":5}".equals(configs.get("pay svc")));
        put("local", "{\"threads\":9}");
        get("/jConfigNotify");
        await(() -> "{\"threads\":9}".equals(configs.get("local")));
    }

    @Test
    public void failedPushFetchIsLogged() throws Exception {
        get("/jConfigNotify?remote=none");
        await(() -> logged.stream().anyMatch(m -> m.startsWith("handle:")));
    }

    @Test
    public void sysAnswersGetSys() throws IOException {
        assertEquals("200 sys java.version", get("/sys?key=java.version"));
        // The key must be found even when it is not the first query parameter.
        assertEquals("200 sys k", get("/sys?a=1&key=k"));
    }

    @Test
    public void otherPathIs404() throws IOException {
        assertEquals("404 404 Not Found", get("/config"));
    }

    @Test
    public void heartbeatReachesServerAndGoesOnAfterFailure() throws Exception {
        String line = "heartbeat local=svc pid=" + ProcessHandle.current().pid() + " interval=1";
        await(() -> stubOut.toString().contains(line));
        String host = ConfigCenter.host;
        ConfigCenter.host = "127.0.0.1:1";
        try {
            await(() -> logged.stream().anyMatch(m -> m.startsWith("heartbeat:")));
        } finally {
            ConfigCenter.host = host;
        }
        // The output only grows, so a later occurrence of the line proves heartbeats went on after
        // the failure.
        int seen = stubOut.toString().lastIndexOf(line);
        await(() -> stubOut.toString().lastIndexOf(line) > seen);
    }

    static void put(String name, String config) throws IOException {
        Files.writeString(dir.resolve("svc").resolve(name + ".json"), config);
    }

    static String get(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // HttpURLConnection throws from getInputStream() for codes of 400 and above, so the error
        // stream is read instead.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        // Gives the status, a space, then the body, e.g. "200 sys k" or "404 404 Not Found".
        return c.getResponseCode() + " " + new String(in.readAllBytes(), "UTF-8");
    }

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Checks up to 100 times, 100 ms apart (about 10 s); the final assertTrue checks once more, so
     * a late success still passes.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }
}
