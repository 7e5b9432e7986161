/*
 * Wraps ImageView drawing so that a runtime exception thrown while drawing leaves that frame blank
 * instead of ending the app.
 */
package ru.draralix.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An ImageView that skips a frame instead of crashing when its bitmap was recycled meanwhile. */
public class SafeImageView extends ImageView {

	public SafeImageView(Context context) {
		super(context);
	}

	public SafeImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try {
			// Every RuntimeException raised by the drawing is swallowed, not only the
			// recycled-bitmap one.
			super.onDraw(canvas);
		} catch (RuntimeException e) {
			// "trying to use a recycled bitmap": the next cover is on its way.
		}
	}
}
