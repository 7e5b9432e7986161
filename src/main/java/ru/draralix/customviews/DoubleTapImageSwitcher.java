/*
 * Feeds every touch on the switcher to a GestureDetector and turns its callbacks into four
 * TapListener calls. With no listener set, gestures are still consumed but nothing is told.
 */
package ru.draralix.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageSwitcher;

/** An ImageSwitcher that tells its listener of single and double taps and of sideways flings. */
public class DoubleTapImageSwitcher extends ImageSwitcher {

	public interface TapListener {
		void onSingleTap();

		void onDoubleTap();

		void onRightFling();

		void onLeftFling();
	}

	private TapListener tapListener;
	private final GestureDetector detector;

	public DoubleTapImageSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true for the down event keeps the view receiving the rest of the
				// gesture, without which no tap or fling is detected.
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (tapListener != null)
					tapListener.onSingleTap();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (tapListener != null)
					tapListener.onDoubleTap();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Mostly vertical flings and flings with no start event return false. For example,
				// velocityX 800 and velocityY -1200 is ignored.
				if (tapListener == null || e1 == null || Math.abs(velocityX) < Math.abs(velocityY))
					return false;
				// The direction comes from where the finger started and ended, not from the sign
				// of the velocity.
				if (e2.getX() > e1.getX())
					tapListener.onRightFling();
				else
					tapListener.onLeftFling();
				return true;
			}
		});
	}

	public void setTapListener(TapListener tapListener) {
		this.tapListener = tapListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return detector.onTouchEvent(event);
	}
}
