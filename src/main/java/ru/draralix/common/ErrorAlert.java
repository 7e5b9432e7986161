/*
 * Builds, but does not show, a titled dialog whose single "Ok" button dismisses it; the caller
 * must call show().
 */
package ru.draralix.common;

import android.app.AlertDialog;
import android.content.Context;

/** A message dialog with a title and one button that closes it. */
public class ErrorAlert {

	public static AlertDialog Construct(Context context, String title, String message) {
		return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton("Ok", null).create();
	}
}
