/*
 * Draws a round knob with a mark line and turns touch positions into an angle from 0 to 270.
 * onTouchEvent maps each down or move event to an angle, snaps positions in the dead zone to the
 * nearer stop, and calls rotate. onDraw then draws the mark from the stored angle. Only touch
 * changes reach the listener; calls to rotate do not.
 */
package ru.draralix.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A knob turned by dragging round its centre, from 0 to 270 degrees clockwise from its lower left
 * stop; the listener hears each new angle.
 */
public class RotaryKnobView extends View {

	public interface RotaryKnobListener {
		void onKnobChanged(int arg);
	}

	private static final int MAX_ANGLE = 270;

	private RotaryKnobListener listener;
	/**
	 * Always within 0..MAX_ANGLE, because every write goes through rotate.
	 */
	private int angle;
	private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RotaryKnobView(Context context, AttributeSet attrs) {
		super(context, attrs);
		knobPaint.setColor(Color.rgb(0x44, 0x44, 0x44));
		markPaint.setColor(Color.rgb(0xFF, 0x98, 0x00));
		markPaint.setStrokeWidth(6);
	}

	public void setKnobListener(RotaryKnobListener listener) {
		this.listener = listener;
	}

	/** Turns the knob to the angle, kept within 0..270, without telling the listener. */
	public void rotate(int degrees) {
		// For example, rotate(300) stores 270 and rotate(-5) stores 0.
		angle = Math.max(0, Math.min(MAX_ANGLE, degrees));
		invalidate();
	}

	public int getAngle() {
		return angle;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Up and cancel events are consumed but change nothing, so a lifted finger leaves the knob
		// where it is.
		if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_MOVE)
			return true;
		// Degrees clockwise from the lower left stop (225 degrees on a clock face from the top).
		double fromTop = Math.toDegrees(Math.atan2(event.getX() - getWidth() / 2f, getHeight() / 2f - event.getY()));
		// Adding 135 moves zero to the lower left stop. For example, the top (fromTop 0) gives
		// 135, the right (90) gives 225, and the lower left (225, or -135 from atan2) gives 0.
		int newAngle = (int) ((fromTop + 360 + 135) % 360);
		if (newAngle > MAX_ANGLE)
			newAngle = newAngle > (MAX_ANGLE + 360) / 2 ? 0 : MAX_ANGLE;
		// The listener hears only real changes, so small moves that map to the same whole degree
		// stay silent.
		if (newAngle != angle) {
			rotate(newAngle);
			if (listener != null)
				listener.onKnobChanged(angle);
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
		canvas.drawCircle(cx, cy, r, knobPaint);
		// Subtracting 135 turns the knob angle back into degrees from the top. For example, angle
		// 0 points the mark down-left, 135 points it up, and 270 points it down-right.
		double a = Math.toRadians(angle - 135);
		canvas.drawLine(cx, cy, (float) (cx + r * Math.sin(a)), (float) (cy - r * Math.cos(a)), markPaint);
	}
}
