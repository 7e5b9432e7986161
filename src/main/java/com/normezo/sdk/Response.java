/*
 * Carries the outcome of one transport send: status code, raw body bytes and a success flag. These
 * start at 0, null and false, so an unsent or failed request reads as a failure.
 */
package com.normezo.sdk;

import org.json.JSONException;
import org.json.JSONObject;

final class Response {
    private int statusCode;
    
    private byte[] body;
    
    private boolean success;
    
    public Response() {
        super();
        this.body = null;
        this.success = false;
        this.statusCode = 0;
    }
    
    int getStatusCode() {
        return this.statusCode;
    }
    
    void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
    
    
    byte[] getBody() {
        return body;
    }
    
    void setBody(byte[] body) {
    	this.body = body;
    }
    
    boolean isSuccess() {
        return this.success;
    }
    
    void setSuccess(boolean success) {
        this.success = success;
    }
    
    boolean hasBody() {
        return (this.body != null && this.body.length != 0);
    }
    
    /**
     * Returns null when the body is null or zero length. Otherwise it decodes the body with the
     * platform default charset and throws JSONException if the text is not a JSON object.
     */
    JSONObject toJson() throws JSONException {
        if (!hasBody()) {
            return null;
        }  
        
	       String s = new String(getBody());
           return new JSONObject(s);
    }
}
