/*
 * Two public fields, an id string and a Bitmap, with no behaviour of their own.
 */
package ru.draralix.common;

import android.graphics.Bitmap;

/** A loaded cover and the id of what it belongs to, as a handler message carries it. */
public class BitmapWithId {
	public String id;
	public Bitmap bitmap;
}
