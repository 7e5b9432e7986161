/*
 * Declares an empty interface that classes can implement and be checked against.
 */
package com.normezo.sdk;

public interface NormeZoFragment {
}
