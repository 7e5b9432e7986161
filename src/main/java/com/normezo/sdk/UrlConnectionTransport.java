/*
 * Sends SDK requests over HttpURLConnection. send builds the URL, opens a connection with fixed
 * timeouts, sets the method and writes any JSON body, then reads the status code. Only a 200 reply
 * has its body read, and the connection is disconnected in every case. Failures such as a
 * malformed URL or an I/O error propagate to the caller. close does nothing, so sends keep working
 * after it.
 */
package com.normezo.sdk;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Transport implementation class for HttpUrlConnection. 
 */
final class UrlConnectionTransport implements Transport {

    
    private byte[] readBody(HttpURLConnection httpConnection, ByteArrayPool byteArrayPool) {
        byte[] body = null;
        InputStream in = null;
        try {
            // When getInputStream throws IOException, the error stream is read instead.
            // getContentLength is -1 when the length is unknown.
            try {
                in = httpConnection.getInputStream();
            } catch (IOException t) {
                in = httpConnection.getErrorStream();
            }
            body = SdkUtils.readAll(in, httpConnection.getContentLength(), byteArrayPool);
        } catch (Throwable t) {
            NormeZoLog.logErrorThrowable(t);
        } 
        
        return body;
    }

    private HttpURLConnection openConnection(URL url) throws IOException {
        HttpURLConnection result = (HttpURLConnection) url.openConnection();
        result.setConnectTimeout(30000);
        result.setReadTimeout(30000);
        result.setUseCaches(false);
        // Asking for identity encoding keeps the body uncompressed, so the reported content length
        // matches the bytes read.
        result.setRequestProperty("Accept-Encoding", "identity");
        
        return result;
    }
    
    /**
     * Runs before getResponseCode, because the method and body have to be set before the request
     * goes out. Code 1 posts with a body, code 2 is a GET, and any other code throws
     * IllegalStateException.
     */
    private void applyMethod(HttpURLConnection httpConnection, Request request) throws IOException {
        switch (request.getMethod()) {
        case 1:
            httpConnection.setRequestMethod("POST");
            writeBody(httpConnection, request);
            break;
        case 2:
            httpConnection.setRequestMethod("GET");
            break;
        default:
            throw new IllegalStateException("Unknown method type.");
        }
    }
    
    private void writeBody(HttpURLConnection connection, Request request) throws IOException {
        BufferedOutputStream out = null;
        try {
            byte[] bytes = request.toJsonBytes();
            if (bytes != null) {
                connection.setDoOutput(true);
                connection.addRequestProperty("Content-Type", "application/json");
                // Fixed-length mode is set from the exact byte count before the output stream is
                // opened. With no params, nothing is written and no content type is added.
                connection.setFixedLengthStreamingMode(bytes.length);
                out = new BufferedOutputStream(connection.getOutputStream());
                out.write(bytes);
            } 
        } finally {
            SdkUtils.closeQuietly(out);
        }
    }
    
    @Override
    public Response send(final Request request, final ByteArrayPool byteArrayPool) throws Throwable {
        Response result = new Response();
        result.setSuccess(false);
        HttpURLConnection httpConnection = null;
        
        try {
            final String urlString = request.buildUrl();
            httpConnection = openConnection(new URL(urlString));
            applyMethod(httpConnection, request);

            final int code  = httpConnection.getResponseCode();
            // A code of -1 means no valid status line was received, and it is turned into an
            // IOException for the caller.
            if (code == -1) {
                throw new IOException("Could not retrieve response code from HttpUrlConnection.");
            }
            
            // The status is recorded for every code. A non-200 reply keeps success false and has
            // no body.
            result.setStatusCode(code);
            
            if (code == 200) {
                byte[] body = readBody(httpConnection, byteArrayPool);

                // A 200 reply whose body could not be read reports success false.
                if (body == null) {
                    result.setSuccess(false);
                } else {
                    result.setBody(body);
                    result.setSuccess(true);
                }
            }
        } finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
        
        return result;
    }

    @Override
    public void close() {
     
        
    }
}
