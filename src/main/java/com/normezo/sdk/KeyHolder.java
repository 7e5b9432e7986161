package com.normezo.sdk;

/**
 * Holds the key bytes.
 */
final class KeyHolder {
    
    /**
     * Encoded with the platform default charset.
     */
    static final byte[] key = "KEY_PLACEHOLDER".getBytes();
}
