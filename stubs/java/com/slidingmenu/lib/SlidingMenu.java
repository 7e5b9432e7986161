// Stand-in for the SlidingMenu library's view (outside UI code, not served): a frame that holds
// the content above and a left (behind) and a right (secondary) menu, shown and hidden at once,
// without the library's dragging and animation.
package com.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int LEFT_RIGHT = 2;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	public interface OnOpenListener {
		void onOpen();
	}

	public interface OnCloseListener {
		void onClose();
	}

	public interface CanvasTransformer {
		void transformCanvas(Canvas canvas, float percentOpen);
	}

	private final FrameLayout behind;
	private final FrameLayout secondary;
	private final FrameLayout above;
	private OnOpenListener onOpenListener;
	private OnCloseListener onCloseListener;
	private int mode = LEFT;
	private int touchModeAbove = TOUCHMODE_MARGIN;

	public SlidingMenu(Context context) {
		super(context);
		above = new FrameLayout(context);
		behind = new FrameLayout(context);
		secondary = new FrameLayout(context);
		behind.setVisibility(View.GONE);
		secondary.setVisibility(View.GONE);
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(secondary, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setContent(View view) {
		above.removeAllViews();
		above.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public View getContent() {
		return above.getChildCount() > 0 ? above.getChildAt(0) : null;
	}

	public void setMenu(View view) {
		behind.removeAllViews();
		behind.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutResId) {
		setMenu(LayoutInflater.from(getContext()).inflate(layoutResId, behind, false));
	}

	public void setSecondaryMenu(int layoutResId) {
		secondary.removeAllViews();
		secondary.addView(LayoutInflater.from(getContext()).inflate(layoutResId, secondary, false));
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getMode() {
		return mode;
	}

	public void setTouchModeAbove(int touchModeAbove) {
		this.touchModeAbove = touchModeAbove;
	}

	public int getTouchModeAbove() {
		return touchModeAbove;
	}

	public void setBehindOffsetRes(int resId) {
		// The menu keeps this much of the content in view: its right margin.
		((LayoutParams) behind.getLayoutParams()).rightMargin = getResources().getDimensionPixelSize(resId);
		((LayoutParams) secondary.getLayoutParams()).leftMargin = getResources().getDimensionPixelSize(resId);
	}

	public void setShadowDrawable(int resId) {
		behind.setBackgroundResource(resId);
	}

	public void setSecondaryShadowDrawable(int resId) {
		secondary.setBackgroundResource(resId);
	}

	public void setShadowWidthRes(int resId) {
	}

	public void setOnOpenListener(OnOpenListener listener) {
		onOpenListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		onCloseListener = listener;
	}

	public boolean isMenuShowing() {
		return behind.getVisibility() == View.VISIBLE || secondary.getVisibility() == View.VISIBLE;
	}

	public boolean isSecondaryMenuShowing() {
		return secondary.getVisibility() == View.VISIBLE;
	}

	public void showMenu() {
		showMenu(true);
	}

	public void showMenu(boolean animate) {
		open(behind, secondary);
	}

	public void showSecondaryMenu() {
		showSecondaryMenu(true);
	}

	public void showSecondaryMenu(boolean animate) {
		open(secondary, behind);
	}

	public void showContent() {
		showContent(true);
	}

	public void showContent(boolean animate) {
		boolean wasShowing = isMenuShowing();
		behind.setVisibility(View.GONE);
		secondary.setVisibility(View.GONE);
		if (wasShowing && onCloseListener != null)
			onCloseListener.onClose();
	}

	public void toggle() {
		toggle(true);
	}

	public void toggle(boolean animate) {
		if (isMenuShowing())
			showContent(animate);
		else
			showMenu(animate);
	}

	private void open(FrameLayout menu, FrameLayout other) {
		other.setVisibility(View.GONE);
		if (menu.getVisibility() != View.VISIBLE) {
			menu.setVisibility(View.VISIBLE);
			menu.bringToFront();
			if (onOpenListener != null)
				onOpenListener.onOpen();
		}
	}
}
