/*
 * Wraps one int fixed at construction, with no setter.
 */
package com.normezo.sdk;

final class IdHolder {
    private int value;

    IdHolder(int value) {
        this.value = value;
    }

    int getValue() {
        return value;
    }
}
