package com.slidingmenu.lib;

import android.view.View;
import android.view.ViewGroup;

/**
 * Contract for activities hosting a SlidingMenu.
 */
public interface SlidingActivityBase {

	/**
	 * The behind view can come from a view, a view with layout params, or a layout resource.
	 */
	public abstract void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams);

	public abstract void setBehindContentView(View view);

	public abstract void setBehindContentView(int layoutResID);

	public abstract void toggle();

	public abstract void showContent();

	public abstract void showMenu();

	public abstract void showSecondaryMenu();

	/**
	 * Set whether sliding is enabled for the ActionBar
	 * @param slidingActionBarEnabled false disables sliding for the ActionBar
	 */
	public abstract void setSlidingActionBarEnabled(boolean slidingActionBarEnabled);
	
	
	/**
	 * @return The SlidingMenu attached to your Activity
	 */
	public abstract SlidingMenu getSlidingMenu();
	
	

}
