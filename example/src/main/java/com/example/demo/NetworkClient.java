/*
 * Returns the HTTP status code of an address, or -1 in place of an exception.
 */
package com.example.demo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/** URL.openConnection() is replaced with URLConnectionOpen.openConnection(URL). */
public final class NetworkClient {
    private NetworkClient() {
    }

    public static int fetchStatus(String address) {
        try {
            URLConnection connection = new URL(address).openConnection();
            // A connection that is not HTTP, such as one for a file URL, gives -1 without being
            // read.
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                try {
                    return http.getResponseCode();
                } finally {
                    http.disconnect();
                }
            }
            return -1;
        } catch (IOException e) {
            return -1;
        }
    }
}
