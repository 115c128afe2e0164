/*
 * Casts a URLConnection to HttpURLConnection and forwards the few calls needed to send a request
 * body and read the status.
 */
package com.safedk.android.network;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URLConnection;

/**
 * Hands each call on to the HTTP connection it wraps
 */
public class HttpConnectionWrapper {

    private final HttpURLConnection connection;

    public HttpConnectionWrapper(URLConnection connection) {
        // The cast throws ClassCastException here, at construction, for any non-HTTP connection
        // such as a file: URL.
        this.connection = (HttpURLConnection) connection;
    }

    public void setRequestMethod(String method) throws ProtocolException {
        connection.setRequestMethod(method);
    }

    public void setUseCaches(boolean useCaches) {
        connection.setUseCaches(useCaches);
    }

    public void setRequestProperty(String key, String value) {
        connection.setRequestProperty(key, value);
    }

    public void setDoOutput(boolean doOutput) {
        connection.setDoOutput(doOutput);
    }

    public OutputStream getOutputStream() throws IOException {
        // Opening this stream starts the connection, so setDoOutput(true) and the request settings
        // must be called before it.
        return connection.getOutputStream();
    }

    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }
}
