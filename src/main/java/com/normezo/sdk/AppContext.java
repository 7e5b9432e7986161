/*
 * Wraps one class or path name, and every accessor returns that same name. Equality lets a name
 * starting with a dot match any full name that ends in it. Hashing uses only the text after the
 * last dot, so such matching names share a hash.
 */
package com.normezo.sdk;

/**
 * Names a place in the host app: an activity, fragment or listener class, or a path that a rule
 * gives relative to the app's package (".Main" for "com.app.Main"). Two contexts are equal when
 * their names are, or when a relative path ends the other's full name.
 */
final class AppContext {

    private final String name;

    AppContext(Class<?> type) {
        this(type.getName());
    }

    AppContext(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    String getValue() {
        return name;
    }

    String getKey() {
        return name;
    }

    String getPathString() {
        return name;
    }

    String serialize() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        // Example: ".Main" equals "com.app.Main" in either order, because the dotted name is a
        // suffix of the other; "Main" without the dot matches only "Main". A null name equals
        // nothing, not even the same object.
        if (!(obj instanceof AppContext) || name == null) {
            return false;
        }
        String other = ((AppContext) obj).name;
        return name.equals(other) || other != null
                && (other.startsWith(".") && name.endsWith(other) || name.startsWith(".") && other.endsWith(name));
    }

    @Override
    public int hashCode() {
        // Relative and full names can be equal, so only their last segment is hashed.
        return name == null ? 0 : name.substring(name.lastIndexOf('.') + 1).hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
