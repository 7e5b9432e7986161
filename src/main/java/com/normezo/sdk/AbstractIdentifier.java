/*
 * Builds an id from the device's Android id and a '#', then whatever a subclass appends to the
 * shared builder, then a random UUID, and turns that text into a name-based UUID string. The
 * random part makes every call return a different id.
 */
package com.normezo.sdk;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

/**
 * Builds the user id kept in the SDK's preferences: the device's Android id, what the subclass
 * appends, and a random part, hashed into a UUID string.
 */
abstract class AbstractIdentifier {

    protected final StringBuilder builder = new StringBuilder();

    private final Context context;

    AbstractIdentifier(Context context) {
        this.context = context;
    }

    protected abstract void appendIdentifier();

    String generateId() {
        // Cleared first so that a second call does not hash the text left over from the first.
        builder.setLength(0);
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null) {
            builder.append(androidId).append('#');
        }
        appendIdentifier();
        builder.append(UUID.randomUUID());
        // nameUUIDFromBytes gives a version 3 (MD5-based) UUID. getBytes uses the platform's
        // default charset.
        return UUID.nameUUIDFromBytes(builder.toString().getBytes()).toString();
    }
}
