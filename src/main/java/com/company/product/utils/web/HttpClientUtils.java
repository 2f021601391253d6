/*
 * Builds a preconfigured Apache HttpClient and runs requests through it, returning the body text
 * of successful responses. createHttpClient wires a TLSv1.2 socket factory, a 20-connection pool,
 * timeouts, a redirect limit and a cookie store into one client. runRequest executes a request on
 * such a client and turns any status other than 200, or a missing entity, into an IOException.
 * consumeQuietly drains the response entity on every path out of runRequest.
 */
package com.company.product.utils.web;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;

import org.apache.http.HttpEntity;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;

public class HttpClientUtils {

    /**
     * Values are in milliseconds, the unit HttpClient expects for the timeouts passed to
     * createHttpClient.
     */
    public static final int CONNECT_TIMEOUT = 10000; // 10s
    public static final int SOCKET_TIMEOUT = 60000; // 1m
    public static final int GET_CONNECTION_FROM_POOL_TIMEOUT = 60000; // 1m

    private static final String TLS_NAME = "TLSv1.2";

    private static final int MAX_REDIRECTS = 4;

    /**
     * Only TLSv1.2 is offered for https. When ignoreSSLError is true, any server certificate is
     * accepted and host names are not checked. When it is false, the default trust material and
     * hostname verifier apply.
     */
    public static CloseableHttpClient createHttpClient(int connectTimeout, int readTimeout,
                                                       int poolTimeout, boolean ignoreSSLError)
            throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {

        // certificates are only trusted blindly when SSL errors are meant to be ignored
        final SSLContextBuilder builder = new SSLContextBuilder()
                .loadTrustMaterial(null, ignoreSSLError ? new TrustAllStrategy() : null)
                .setProtocol(TLS_NAME);

        final SSLConnectionSocketFactory sslsf
                = new SSLConnectionSocketFactory(builder.build(), new String[] { TLS_NAME }, null,
                ignoreSSLError ? NoopHostnameVerifier.INSTANCE : new DefaultHostnameVerifier());

        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory())
                        .register("https", sslsf)
                        .build());
        // The total and per-route limits are equal, so a single host may take all 20 connections.
        // Further requests wait up to poolTimeout for one to free up.
        cm.setMaxTotal(20);
        cm.setDefaultMaxPerRoute(20);

        SocketConfig socketConfig = SocketConfig.custom()
                .setSoTimeout(readTimeout)
                .build();
        cm.setDefaultSocketConfig(socketConfig);

        // There is one cookie store per client, so cookies set by one response are sent with later
        // requests made through the same client.
        CookieStore httpCookieStore = new BasicCookieStore();

        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(poolTimeout)
                .setConnectTimeout(connectTimeout)
                .setSocketTimeout(readTimeout)
                .setRedirectsEnabled(true)
                .setMaxRedirects(MAX_REDIRECTS)
                .build();

        // With no connection reuse, each request opens a fresh connection. The pool therefore caps
        // concurrency rather than keeping connections alive.
        CloseableHttpClient httpClient = HttpClients.custom().setSSLSocketFactory(sslsf)
                .setConnectionManager(cm)
                .setDefaultCookieStore(httpCookieStore)
                .setDefaultRequestConfig(requestConfig)
                .setConnectionReuseStrategy(NoConnectionReuseStrategy.INSTANCE)
                .build();

        return httpClient;
    }


    public static String runRequest(CloseableHttpClient httpClient, HttpUriRequest request)
            throws IOException {
        CloseableHttpResponse response = null;
        HttpEntity responseEntity = null;
        try {
            response = httpClient.execute(request);
            responseEntity = response.getEntity();

            // Only exactly 200 passes, so 201 or 204 also raise an error. The number pattern
            // prints the code without grouping, for example "503: Service Unavailable".
            if (response.getStatusLine().getStatusCode() != 200) {
                String reason = MessageFormat.format("{0,number,#####}: {1}",
                        response.getStatusLine().getStatusCode(),
                        response.getStatusLine().getReasonPhrase());
                throw new IOException(reason);
            }

            // The body is decoded with the charset from Content-Type, or with UTF-8 when none is
            // given. A response with no entity ends in the "empty response" error.
            String responseText = responseEntity != null
                    ? EntityUtils.toString(responseEntity, StandardCharsets.UTF_8) : null;
            if (responseText == null) {
                throw new IOException("empty response was received");
            }

            return responseText;
        } finally {
            // This runs on success and on every exception, including the status error, so the
            // entity stream is drained before control leaves.
            consumeQuietly(responseEntity);
        }
    }

    /**
     * Errors while draining are printed and swallowed, so they cannot replace the result or the
     * exception of runRequest.
     */
    public static void consumeQuietly(HttpEntity responseEntity) {
        try {
            EntityUtils.consume(responseEntity);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
