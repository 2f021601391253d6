/*
 * Runs one GET per command-line argument through a single client built with the utility's default
 * timeouts and SSL errors not ignored, printing each response body or the exception message.
 */
package com.company.product.utils.web;

import java.io.IOException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;

// Prints the body of each URL given, or the error that its GET met.
public class HttpClientUtilsExample {

    public static void main(String[] args) throws Exception {
        try (CloseableHttpClient client = HttpClientUtils.createHttpClient(HttpClientUtils.CONNECT_TIMEOUT,
                HttpClientUtils.SOCKET_TIMEOUT, HttpClientUtils.GET_CONNECTION_FROM_POOL_TIMEOUT, false)) {
            for (final String url : args) {
                // The catch is inside the loop so one failed URL does not stop the rest, and the
                // client closes once, after the last URL.
                try {
                    System.out.println(HttpClientUtils.runRequest(client, new HttpGet(url)));
                } catch (IOException e) {
                    System.out.println(e.getMessage());
                }
            }
        }
    }
}
