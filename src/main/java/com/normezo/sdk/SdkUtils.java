/*
 * Static helpers used across the SDK: quiet stream closing, hit-testing a view tree at a window
 * point, time and bit conversions, and pooled stream reading. It also covers resource and package
 * lookups, an attribution ID query through a content provider, and AES string encryption with
 * Base64 encoding. The only mutable shared state is the lazily parsed attribution URI. The key and
 * IV arrays are fixed when the class loads and are used by both encrypt and decrypt, so a round
 * trip depends on both sides using the same arrays.
 */
package com.normezo.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class SdkUtils {
    /**
     * Parsed on the first getAttributionId call that finds the package installed, then reused by
     * later calls.
     */
    private static Uri attributionUri;
    /**
     * The IV and key are set once in the static block; text produced by encrypt only decrypts with
     * this same pair.
     */
    private static final byte[] aesIv;
    private static final byte[] aesKey;

    static {
        // Placeholder AES key and IV; the real values must be supplied
        aesKey = new byte[32];
        aesIv = new byte[16];
        SdkUtils.attributionUri = null;
    }

    /**
     * Closes the stream and swallows any exception, so it can run in a finally block without
     * hiding an earlier error; null is ignored.
     */
    static void closeQuietly(final InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            }
            catch (Exception ex) {}
        }
    }

    static void closeQuietly(final OutputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            }
            catch (Exception ex) {}
        }
    }


    
    
    
    
    /**
     * Starts the search at depth 1 for the root's direct children and returns null, not an empty
     * list, when nothing is hit or the root is not a ViewGroup.
     */
    static List<ViewSnapshot> findViewsAt(final float x, final float y, final View rootView, final String screenName) {
        return findViewsAt(x, y, rootView, screenName, 1);
    }
    
    /**
     * Walks the tree depth-first and adds each hit before its own hits, so a parent always comes
     * before its descendants in the list.
     */
    private static List<ViewSnapshot> findViewsAt(final float x, final float y, final View rootView, final String screenName, final int level) {
        if (rootView instanceof ViewGroup) {
            final ViewGroup parentViewGroup = (ViewGroup)rootView;
            final int childCount = parentViewGroup.getChildCount();
            if (childCount != 0) {
                List<ViewSnapshot> views = null;
                final int[] points = new int[2];
                for (int i = 0; i < childCount; ++i) {
                    final View view = parentViewGroup.getChildAt(i);
                    // 0 is View.VISIBLE, so invisible and gone children, and everything below
                    // them, are skipped.
                    if (view != null && view.getVisibility() == 0) {
                        view.getLocationInWindow(points);
                        // Bounds are strict. For a child at window position (100, 200) with size
                        // 50×40, the point x=120, y=210 hits, but x=100 on the left edge misses.
                        if (x > points[0] && x < points[0] + view.getWidth()) {
                            if (y > points[1] && y < points[1] + view.getHeight()) {
                                if (views == null) {
                                    views = new ArrayList<ViewSnapshot>();
                                }
                                views.add(new ViewSnapshot(view, points, screenName, level));
                                // Descends only into children that contain the point, tagging
                                // their hits one level deeper.
                                final List<ViewSnapshot> children = findViewsAt(x, y, view, screenName, level + 1);
                                if (children != null && !children.isEmpty()) {
                                    views.addAll(children);
                                }
                            }
                        }
                    }
                }
                return views;
            }
        }
        return null;
    }
    
    
    
    
    
    
    static String randomUuid() {
        return UUID.randomUUID().toString();
    }

    static long now() {
        return System.currentTimeMillis();
    }

    static long minutesToMillis(final long minutes) {
        return 60000L * minutes;
    }

    static long secondsToMillis(final long seconds) {
        return 1000L * seconds;
    }

    /** Helper method to read all bytes from an input stream; the stream is closed afterwards.
     *  @param stream The input stream.
     *  @param avgSize The estimated size of the data.
     *  @param pool The pool that supplies the read buffer.
     *  @return The data read from the input stream, or null if reading failed.
     */
    static byte[] readAll( final InputStream stream, final int avgSize, final ByteArrayPool pool ) throws IOException
    {
        // Stays null unless the loop reaches end of stream, so any Throwable during reading makes
        // the method return null rather than throw.
        byte[] data = null;
        PooledByteStream output = null;
        try
        {
            output = new PooledByteStream( pool, avgSize );
            // Reads in 1024-byte chunks until read returns -1, appending each chunk to the pooled
            // output.
            final byte[] dataChunk = pool.take( 1024 );
            int bytesRead = 0;

            while ( true )
            {
                bytesRead = stream.read( dataChunk );
                if( -1 == bytesRead )
                {
                    data = output.toByteArray();
                    break;
                }

                output.write( dataChunk, 0, bytesRead );
            }
        }
        catch( Throwable error )
        {
            NormeZoLog.logErrorThrowable( error );
        }
        finally
        {
            try
            {
                pool.release( null );
            }
            catch( Exception ex )
            {
                NormeZoLog.logErrorThrowable( ex );
            }
            // Both streams are closed on every path, including after an error.
            SdkUtils.closeQuietly( stream );
            SdkUtils.closeQuietly( output );
        }

        return data;
    }

    static String describe(final Object object) {
        // The class name is followed directly by the identity hash with no separator; for example,
        // a java.lang.Object with hash 12345 gives java.lang.Object12345.
        return String.valueOf(object.getClass().getName()) + System.identityHashCode(object);
    }

    static boolean isOne(final String s) {
        // Null, or any text other than exactly "1", gives false.
        return "1".equals(s);
    }

    static int toBit(final boolean value) {
        return value ? 1 : 0;
    }


    /**
     * Reverses toBit for its outputs; any other value, such as 2, counts as unset.
     */
    static boolean isSet(final int bitValue) {
        return bitValue == 1;
    }

    static int parseColor(final String colorString) {
        try {
            return Color.parseColor(colorString);
        }
        catch (Throwable t) {
            // Unparseable or null input gives 0, the same int as fully transparent black, so
            // callers cannot tell the two apart.
            return 0;
        }
    }

    static Drawable loadDrawable(final Context context, final String fileName) {
        if (!TextUtils.isEmpty(fileName)) {
            try {
                // getIdentifier returns 0 for an unknown name, getDrawable then throws, and the
                // catch turns that into null.
                return context.getResources().getDrawable(context.getResources().getIdentifier(fileName, "drawable", context.getPackageName()));
            }
            catch (Exception ex) {}
        }
        return null;
    }

    static boolean isPackageInstalled(final Context context, final String packageName) {
        try {
            // getApplicationInfo throws NameNotFoundException for a missing package rather than
            // returning null, so the catch is the false path.
            return context.getPackageManager().getApplicationInfo(packageName, 0) != null;
        }
        catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    
    /**
     * Retrieves the attribution ID of the current device, if the official FB
     * client is on the device.
     * 
     * @return null if there is no attribution id
     */
    static String getAttributionId(final Context context) {
        Cursor cursor = null;
        try {
            if (context != null) {
                // The provider is queried only when its package is installed; otherwise the method
                // returns null.
                if (isPackageInstalled(context, "com.facebook.katana")) {
                    if (SdkUtils.attributionUri == null) {
                        SdkUtils.attributionUri = Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");
                    }
                    if (SdkUtils.attributionUri == null) {
                        return null;
                    }
                    final String columnName = "aid";
                    cursor = context.getContentResolver().query(SdkUtils.attributionUri, new String[] { columnName }, (String)null, (String[])null, (String)null);
                    // Only the first row is read; a null or empty cursor gives null.
                    if (cursor != null && cursor.moveToFirst()) {
                        final int columnIndex = cursor.getColumnIndex(columnName);
                        return cursor.getString(columnIndex);
                    }
                }
            }
            return null;
        }
        catch (Throwable t) {
            // This one IllegalStateException is logged at the lower logThrowable level, while
            // every other failure goes to logErrorThrowable; both paths return null.
            if (t instanceof IllegalStateException && !TextUtils.isEmpty(t.getMessage()) && t.getMessage().contains("OrcaSharedPreferences used before initialized")) {
                NormeZoLog.logThrowable(t);
                return null;
            }
            NormeZoLog.logErrorThrowable(t);
            return null;
        }
        finally {
            // Closes the cursor on every path, including the early returns.
            DatabaseManager.closeCursor(cursor);
        }
    }

    static String encrypt(final String plaintext) {
        try {
            final SecretKeySpec key = new SecretKeySpec(SdkUtils.aesKey, "AES");
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            // Mode 1 is Cipher.ENCRYPT_MODE. The UTF-8 bytes are encrypted with the fixed key and
            // IV, then Base64-encoded; any failure, including null input, is logged and returns
            // null.
            cipher.init(1, key, new IvParameterSpec(SdkUtils.aesIv));
            final byte[] ciphertext = cipher.doFinal(plaintext.getBytes("UTF-8"));
            final Base64Codec base64Codec = Base64Codec.create();
            final String encodedString = base64Codec.encode(ciphertext);
            return new String(encodedString.getBytes("UTF-8"));
        }
        catch (Throwable t) {
            NormeZoLog.logErrorThrowable(t);
            return null;
        }
    }
    
    
    static String decrypt(final String ciphertext) {
        try {
            final SecretKeySpec key = new SecretKeySpec(SdkUtils.aesKey, "AES");
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            // Mode 2 is Cipher.DECRYPT_MODE. The text is Base64-decoded before decryption, which
            // reverses encrypt; on failure the ciphertext is reported with the cause and null is
            // returned.
            cipher.init(2, key, new IvParameterSpec(SdkUtils.aesIv));
            final Base64Codec base64Codec = Base64Codec.create();
            final byte[] plaintext = cipher.doFinal(base64Codec.decode(ciphertext.getBytes()));
            return new String(plaintext, "UTF-8");
        }
        catch (Throwable error) {
            NormeZoLog.reportWarningWithCause(ciphertext, error);
            return null;
        }
    }

    /**
     * Replaces every [app_name] but only the first %s; for example, "[app_name] has %s and %s"
     * with Foo gives "Foo has Foo and %s".
     */
    static String replaceAppName(final String template, final String actualName) {
        final StringBuilder str = new StringBuilder(template);
        int refIndex = str.indexOf("[app_name]");
        while (refIndex != -1) {
            str.replace(refIndex, refIndex + "[app_name]".length(), actualName);
            refIndex = str.indexOf("[app_name]");
        }
        refIndex = str.indexOf("%s");
        if (refIndex != -1) {
            str.replace(refIndex, refIndex + 2, actualName);
        }
        return str.toString();
    }

}
