/*
 * Fans out ViewPager page-change callbacks to up to two listeners, so a pager that holds a single
 * listener can drive two consumers. Every callback goes to listener1 first, then listener2, and a
 * null slot is skipped. The setters may be called at any time and take effect on the next
 * callback.
 */
package com.viewpagerindicator;

import android.support.v4.view.ViewPager;

public class CustomViewPagerOnPageChangeListener implements ViewPager.OnPageChangeListener
{
	/**
	 * Either slot may stay null; setting a slot again replaces its previous listener.
	 */
	private ViewPager.OnPageChangeListener listener1;
	private ViewPager.OnPageChangeListener listener2;
	
	public void setListener1(ViewPager.OnPageChangeListener listener1) 
	{
		this.listener1 = listener1;
	}
	public void setListener2(ViewPager.OnPageChangeListener listener2)
	{
		this.listener2 = listener2;
	}
	
	@Override
	public void onPageScrollStateChanged(int state)
	{
		if (listener1 != null)
		{
			listener1.onPageScrollStateChanged(state);
		}
		if (listener2 != null)
		{
			listener2.onPageScrollStateChanged(state);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
		if (listener1 != null)
		{
			listener1.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
		if (listener2 != null)
		{
			listener2.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position)
	{
		if (listener1 != null)
		{
			listener1.onPageSelected(position);
		}
		if (listener2 != null)
		{
			listener2.onPageSelected(position);
		}
	}

}
