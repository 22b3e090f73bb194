/*
 * Sends a byte array as the body of an HTTP POST to a fixed URL and reports whether the answer was
 * exactly 200.
 */
package com.cm.base.infoc.base;

import com.cm.base.infoc.util.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 把缓存的记录POST到上报服务器
 */
final class Reporter {

    private final String serverUrl;

    Reporter(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * Any IOException, such as a refused connection, gives false; other 2xx codes like 204 count
     * as failure too.
     */
    boolean post(byte[] body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // Sends the request and blocks until the status line arrives.
            int code = connection.getResponseCode();
            connection.disconnect();
            return code == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            Logger.e("上报失败:" + e);
            return false;
        }
    }
}
