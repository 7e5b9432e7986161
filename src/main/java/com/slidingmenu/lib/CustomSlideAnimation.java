/*
 * Slides the canvas up from a full height below as the menu opens, easing out.
 */
package com.slidingmenu.lib;

import android.graphics.Canvas;
import android.view.animation.Interpolator;

public class CustomSlideAnimation implements SlidingMenu.CanvasTransformer{
	/**
	 * This interpolator will dictate the speed of the menu animation.
	 */
	private static Interpolator interp = new Interpolator() {
		@Override
		public float getInterpolation(float t) {
			t-=1.0f;
			// Ease-out cubic: an input of 0.5 gives (-0.5)^3 + 1 = 0.875, so motion slows near the
			// end.
			return t*t*t + 1.0f;
		}		
	};
	
	public CustomSlideAnimation(){
		
	}
	
	@Override
	public void transformCanvas(Canvas canvas, float percentOpen){
		canvas.translate(0, canvas.getHeight() * (1-interp.getInterpolation(percentOpen)));
	}
}
