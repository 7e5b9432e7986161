package com.normezo.sdk;

/**
 * The send method of an implementation may throw; close is meant to stop later sends.
 */
interface Transport {
    
    public Response send(final Request request, final ByteArrayPool bytePool) throws Throwable;
    
    public void close();

}
