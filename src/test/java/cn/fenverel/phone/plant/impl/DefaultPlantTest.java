/*
 * Exercises DefaultPlant and DefaultProductLine through the real proxy against a local HttpServer.
 * Helpers start the server, send a GET through a proxy port with an optional X-Dev-Key header, and
 * run triples of path, dev key and expected body through a freshly planted line. The tests cover
 * per-key cookie replay, html url rewriting, saving and reloading the warehouse, and the lifecycle
 * rules.
 */
package cn.fenverel.phone.plant.impl;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cn.fenverel.phone.plant.ProductLine;
import cn.fenverel.phone.plant.ProductLineStatus;
import cn.fenverel.phone.plant.exception.ProductLineAbandonedException;
import cn.fenverel.phone.plant.exception.StopPlantingExeption;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DefaultPlantTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** a server on 127.0.0.1: /login sets a cookie, /page is html with media, any other path echoes the request's cookies */
    public static HttpServer startServer() throws IOException {
        // Port 0 picks a free port, which callers read from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/login")) {
                exchange.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
            }
            boolean page = path.equals("/page");
            exchange.getResponseHeaders().add("Content-Type", page ? "text/html" : "text/plain");
            // String.valueOf turns a missing Cookie header into the body "null", which the tests
            // use as the answer for no cookies.
            byte[] body = (page ? "<img src=\"/logo.png\"><script src=\"//cdn/x.js\">" : String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"))).getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static String get(int proxyPort, String url, String devKey) throws IOException {
        // Passing a Proxy makes HttpURLConnection send the absolute url to the proxy port.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxyPort)));
        if (devKey != null) {
            connection.setRequestProperty("X-Dev-Key", devKey);
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    private String config(String name) {
        // Each name gets its own project folder under the temporary root.
        return "<productLine name=\"" + name + "\" project=\"" + new File(tmp.getRoot(), name) + "\" debug=\"false\"/>";
    }

    private void throughProxy(String... urlsAndExpectedBodies) throws Exception {
        HttpServer server = startServer();
        // The temporary root doubles as the warehouse, though the plant is never saved there.
        ProductLine line = new DefaultPlant(tmp.getRoot().getPath()).createProductLine(config("shop"));
        line.startPlanting(0);
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // Arguments are consumed three at a time: the path, the dev key or null, and the
            // expected body, in which BASE stands for the server's base url.
            for (int i = 0; i < urlsAndExpectedBodies.length; i += 3) {
                String body = get(line.getPlantingPort(), base + urlsAndExpectedBodies[i], urlsAndExpectedBodies[i + 1]);
                assertEquals(urlsAndExpectedBodies[i + 2].replace("BASE", base), body);
            }
        } finally {
            // dispose stops the proxy and saves the project even when an assertion fails.
            line.dispose();
            server.stop(0);
        }
    }

    @Test
    public void attachesCookiesOfTheSameDevKeyOnly() throws Exception {
        // Trace: /login without a key has the cookie set but sends none, so its body is "null",
        // and /me without a key gets nothing attached. /login with k1 stores sid=abc for k1, and
        // /me with k1 gets sid=abc back. /me with k2 gets nothing, so cookies do not leak across
        // keys.
        throughProxy("/login", null, "null", "/me", null, "null", "/login", "k1", "null", "/me", "k1", "sid=abc", "/me", "k2", "null");
    }

    @Test
    public void makesRootRelativeMediaUrlsFull() throws Exception {
        throughProxy("/page", null, "<img src=\"BASE/logo.png\"><script src=\"//cdn/x.js\">");
    }

    @Test
    public void savesAndReloadsProductLines() {
        String warehouse = new File(tmp.getRoot(), "warehouse").getPath();
        DefaultPlant plant = new DefaultPlant(warehouse);
        ProductLine shop = plant.createProductLine(config("shop"));
        plant.createProductLine(config("mall"));
        assertEquals(List.of(shop), plant.getProductLineByName("shop"));
        // createProductLine does not return the id, so it is found by identity among all ids.
        String shopId = plant.getProductLineIds().stream().filter(id -> plant.getProductLineById(id) == shop).findFirst().get();
        plant.save();

        DefaultPlant reloaded = new DefaultPlant(warehouse);
        // The ids match because save writes one file per id and the constructor reads each file
        // name back as the id.
        assertEquals(plant.getProductLineIds(), reloaded.getProductLineIds());
        assertEquals(shop.getProduct().getProjectSourceLoc(), reloaded.getProductLineById(shopId).getProduct().getProjectSourceLoc());
        assertEquals(1, reloaded.getProductLineByName("mall").size());
        // A truncated config fails to parse and surfaces as IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> plant.createProductLine("<productLine name="));
    }

    @Test
    public void refusesStopWhenIdleAndAnyUseWhenAbandoned() {
        ProductLine line = new DefaultPlant(tmp.getRoot().getPath()).createProductLine(config("shop"));
        // A fresh line is IDLE, so stopping it is refused.
        assertThrows(StopPlantingExeption.class, line::stopPlanting);
        line.dispose();
        assertEquals(ProductLineStatus.ABANDONED, line.getStatus());
        // Disposing an idle line still saves, which creates the project folder and
        // apis.properties.
        assertTrue(new File(tmp.getRoot(), "shop/apis.properties").exists());
        assertThrows(ProductLineAbandonedException.class, () -> line.startPlanting(0));
        // Abandonment is final: both a restart and a second dispose throw.
        assertThrows(ProductLineAbandonedException.class, line::dispose);
    }
}
