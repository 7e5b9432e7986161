/*
 * Base for SDK requests. It holds the method code, host, path, optional parameters and an HTTP
 * override, and turns them into a URL and a JSON body for a Transport. The transports send method
 * 1 as POST and method 2 as GET.
 */
package com.normezo.sdk;

import java.util.Map;

import org.json.JSONObject;

abstract class Request {

    private byte method;
    
    protected String path;
    
    private Map<String, Object> params;
    
    protected boolean forceHttp;
    
    protected String host;
    
    protected boolean enabled;
    
    public Request(byte method, String host, String path) {
        this.method = method;
        this.path = path;
        this.forceHttp = false;
        this.host = host;
        this.enabled = true;
    }

    
    byte getMethod() {
        return this.method;
    }
    
    String buildUrl() {
        String s = null;
        
        // Plain http is used when this request forces it or when the configuration turns HTTPS
        // off. Scheme, host and path are joined with no separator, so path needs its leading
        // slash.
        if (this.forceHttp || !NormeZoManager.getInstance().getConfiguration().isUseHttps()) {
            s = "http://";
        } else {
            s = "https://";
        }
        
        return new StringBuilder(s).append(this.host).append(this.path).toString();
    }
    
    protected void setParams(Map<String, Object> params) {
        this.params = params;
    }

    /**
     * Returns null for null or empty params, so no body is sent. Otherwise it returns the JSON
     * text encoded with the platform default charset.
     */
    byte[] toJsonBytes() {
        String s = null;
        if (params != null && !params.isEmpty()) {
            s = new JSONObject(params).toString();
        }
        
        return s != null ? s.getBytes() : null;
    }
    
    void setForceHttp(boolean isForce) {
        this.forceHttp  = isForce;
    }

}
