/*
 * Sends SDK requests through an Apache HttpClient and turns the reply into a Response. send first
 * checks the closed flag. It then has buildRequest map the request's method code to a POST with a
 * JSON body or a GET, sets 30-second timeouts and executes the request. Only a 200 reply has its
 * body read, through readBody, which consumes the entity afterwards when there is one. Other
 * replies have their entity consumed and return the default Response. close shuts the client down
 * and sets the flag, so later sends return without using the network.
 */
package com.normezo.sdk;

import android.annotation.TargetApi;
import android.net.http.AndroidHttpClient;
import android.os.Build;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Transport implementation for Apache http client. 
 */
final class ApacheTransport implements Transport {
    
    private final HttpClient client;
    
    /**
     * Volatile so that a close on one thread is seen by a send on another; it is only ever set to
     * true.
     */
    private volatile boolean closed;

    
    ApacheTransport(final HttpClient client) {
        super();
        this.client = client;
        this.closed = false;
    }

    /**
     * Build request based on Request type.
     *  
     * @param request Request to build
     * @return Valid HttpUriRequest to use with Apache http client.
     */
    HttpUriRequest buildRequest(final Request request) {
        HttpUriRequest result = null;
                
        // Method code 1 builds a POST and 2 builds a GET. Any other code throws
        // IllegalStateException, which send lets propagate to its caller.
        switch (request.getMethod()) {
        case 1: {
            HttpPost post = new HttpPost(request.buildUrl());
            post.addHeader("Content-Type", "application/json");
            attachBody(post, request);
            result = post;
        }
        break;
        case 2:
            result = new HttpGet(request.buildUrl());
            break;
        default:
            throw new IllegalStateException("Unknown request method.");
        }
        
        return result;
    }

    /**
     * The entity is set only when the request yields JSON bytes, so a POST with no params still
     * carries the JSON content type but has no body.
     */
    private static void attachBody(final HttpEntityEnclosingRequestBase request, final Request r) {
        final byte[] bytes = r.toJsonBytes();
        if (bytes != null) {
            request.setEntity(new ByteArrayEntity(bytes));
        }
    }
    
    @Override
    public Response send(Request request, ByteArrayPool byteArrayPool) throws Throwable {
        Response result = new Response();
        // After close nothing is sent and the default response is returned, with success false
        // and status 0.
        if (!this.closed) {
            final HttpUriRequest uriRequest = buildRequest(request);
            // The timeouts are written into this request's own params on each call: 30000 ms for
            // connect and 30000 ms for socket read.
            HttpParams params = uriRequest.getParams();
            HttpConnectionParams.setConnectionTimeout(params, 30000);
            HttpConnectionParams.setSoTimeout(params, 30000);
            final HttpResponse response = this.client.execute(uriRequest);
            if (response.getStatusLine() != null && response.getStatusLine().getStatusCode() == 200) {
                byte[] body = readBody(response, byteArrayPool);
                // A 200 reply whose body could not be read still reports status 200, but success
                // stays false.
                if (body == null) {
                    result.setSuccess(false);
                } else {
                    result.setBody(body);
                    result.setSuccess(true);
                }
                
                result.setStatusCode(response.getStatusLine().getStatusCode());
            } else if (response.getEntity() != null) {
                try {
                    response.getEntity().consumeContent();
                } catch (Throwable t) {
                    NormeZoLog.logErrorThrowable(t);
                }
            }
        }
        
        return result;
    }

    private byte[] readBody(HttpResponse response, ByteArrayPool byteArrayPool) {
        byte[] body = null;
        
        HttpEntity entity = null;
        try {
            entity = response.getEntity();
            // getContentLength returns a long, which is -1 when the length is unknown, and it is
            // cast to int before going to SdkUtils.readAll. Errors are logged and leave body null.
            body = SdkUtils.readAll(entity.getContent(), (int) entity.getContentLength(), byteArrayPool);
        } catch (Throwable t) {
            NormeZoLog.logErrorThrowable(t);
        } finally {
            if (entity != null) {
                try {
                    entity.consumeContent();
                } catch (Throwable t) {
                    NormeZoLog.logErrorThrowable(t);
                }
            }
        }
        
        return body;
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    @Override
    public void close() {
        // On FROYO and later only an AndroidHttpClient is closed, and other client types are left
        // open. Before FROYO the connection manager is shut down. The flag is set after either
        // path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            if (AndroidHttpClient.class.isInstance(this.client)) {
                AndroidHttpClient.class.cast(this.client).close();
            }
        } else {
            this.client.getConnectionManager().shutdown();
        }
        
        this.closed = true;
    }
}
