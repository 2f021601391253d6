/*
 * Exercises HttpClientUtils against two in-process JDK servers on loopback, one plain and one TLS,
 * both serving the same fixed routes. The servers start once before all tests and stop after them,
 * so every test shares them. Each test builds its own client through a helper that varies only the
 * read timeout and whether SSL errors are ignored. It then checks either the body runRequest
 * returns or the exception it throws.
 */
package com.company.product.utils.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class HttpClientUtilsTest {

    /**
     * Non-ASCII characters make the body test fail if bytes written as UTF-8 are decoded with
     * another charset.
     */
    private static final String TEXT = "Grüße ✓";
    /**
     * The same password opens the keystore and its private key.
     */
    private static final char[] PASSWORD = "changeit".toCharArray();

    private static HttpServer http;
    private static HttpsServer https;

    @BeforeClass
    public static void startServers() throws Exception {
        // Port 0 lets the OS choose a free port, and url reads it back from getAddress, so no port
        // is hardcoded.
        http = serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));

        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // The server's key and certificate come from the localhost.p12 test resource on the
        // classpath.
        try (InputStream in = HttpClientUtilsTest.class.getResourceAsStream("/localhost.p12")) {
            keyStore.load(in, PASSWORD);
        }
        final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        final SSLContext context = SSLContext.getInstance("TLSv1.2");
        // Null trust managers and random source make the context use the JSSE defaults, so the
        // server presents only its own key.
        context.init(keys.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        serve(https);
    }

    @AfterClass
    public static void stopServers() {
        http.stop(0);
        https.stop(0);
    }

    // no context answers /missing, so the server itself replies 404
    private static <T extends HttpServer> T serve(T server) {
        server.createContext("/text", exchange -> reply(exchange, 200, TEXT));
        server.createContext("/set", exchange -> {
            // The 302 both sets a cookie and points at /echo, so an echoed Cookie header shows the
            // client kept the cookie across the redirect.
            exchange.getResponseHeaders().add("Set-Cookie", "session=42; Path=/");
            exchange.getResponseHeaders().add("Location", "/echo");
            reply(exchange, 302, "");
        });
        server.createContext("/echo", exchange -> reply(exchange, 200, exchange.getRequestHeaders().getFirst("Cookie")));
        server.createContext("/slow", exchange -> {
            try {
                // One second outlasts the 200 ms read timeout used in the redirect test, so the
                // client gives up before this reply is sent.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Restoring the interrupt flag keeps the interruption visible after the catch.
                Thread.currentThread().interrupt();
            }
            reply(exchange, 200, TEXT);
        });
        server.start();
        return server;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // A HEAD reply carries no body, and length -1 tells sendResponseHeaders that none follows;
        // the empty-body test depends on this.
        final boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(code, head ? -1 : bytes.length);
        if (!head) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    private static String url(HttpServer server, String path) {
        final String scheme = server instanceof HttpsServer ? "https" : "http";
        return scheme + "://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Connect and pool-wait timeouts stay at the utility's defaults in every test.
     */
    private static CloseableHttpClient client(int readTimeout, boolean ignoreSSLError) throws Exception {
        return HttpClientUtils.createHttpClient(HttpClientUtils.CONNECT_TIMEOUT, readTimeout,
                HttpClientUtils.GET_CONNECTION_FROM_POOL_TIMEOUT, ignoreSSLError);
    }

    @Test
    public void returnsTheBodyAsUtf8Text() throws Exception {
        try (CloseableHttpClient client = client(HttpClientUtils.SOCKET_TIMEOUT, false)) {
            assertEquals(TEXT, HttpClientUtils.runRequest(client, new HttpGet(url(http, "/text"))));
        }
    }

    @Test
    public void failsOnAnErrorStatusOrAMissingBody() throws Exception {
        try (CloseableHttpClient client = client(HttpClientUtils.SOCKET_TIMEOUT, false)) {
            // An error status is expected as an IOException whose message is the code, a colon and
            // the reason phrase.
            assertEquals("404: Not Found", assertThrows(IOException.class,
                    () -> HttpClientUtils.runRequest(client, new HttpGet(url(http, "/missing")))).getMessage());
            // HEAD on /text gets a 200 with no body, which separates the missing-body failure from
            // the status check.
            assertEquals("empty response was received", assertThrows(IOException.class,
                    () -> HttpClientUtils.runRequest(client, new HttpHead(url(http, "/text")))).getMessage());
        }
    }

    @Test
    public void trustsASelfSignedCertificateOnlyWhenSSLErrorsAreIgnored() throws Exception {
        // Two clients against the same server show that the flag alone decides whether its
        // certificate is accepted.
        try (CloseableHttpClient lenient = client(HttpClientUtils.SOCKET_TIMEOUT, true);
             CloseableHttpClient strict = client(HttpClientUtils.SOCKET_TIMEOUT, false)) {
            assertEquals(TEXT, HttpClientUtils.runRequest(lenient, new HttpGet(url(https, "/text"))));
            // The strict client is expected to fail during the handshake with an SSLException, not
            // with an error-status IOException.
            assertThrows(SSLException.class,
                    () -> HttpClientUtils.runRequest(strict, new HttpGet(url(https, "/text"))));
        }
    }

    @Test
    public void followsRedirectsWithItsCookiesAndTimesOutOnSlowReads() throws Exception {
        try (CloseableHttpClient client = client(200, false)) {
            // A single GET to /set returns the /echo body, so runRequest follows the redirect
            // itself.
            assertEquals("session=42", HttpClientUtils.runRequest(client, new HttpGet(url(http, "/set"))));
            assertThrows(SocketTimeoutException.class,
                    () -> HttpClientUtils.runRequest(client, new HttpGet(url(http, "/slow"))));
        }
    }

    @Test
    public void consumesQuietly() {
        // A null entity must not throw.
        HttpClientUtils.consumeQuietly(null);
        // An entity whose stream fails on close checks that consumeQuietly swallows that
        // IOException; the test passes simply by returning.
        HttpClientUtils.consumeQuietly(new InputStreamEntity(new ByteArrayInputStream(new byte[1]) {
            @Override
            public void close() throws IOException {
                throw new IOException("close failed on purpose");
            }
        }));
    }
}
