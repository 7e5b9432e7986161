/*
 * Scales the canvas width by the open fraction from its left edge, leaving height unchanged.
 */
package com.slidingmenu.lib;

import android.graphics.Canvas;

public class CustomScaleAnimation implements SlidingMenu.CanvasTransformer{
	
	public CustomScaleAnimation(){}
	
	@Override
	public void transformCanvas(Canvas canvas, float percentOpen){
		canvas.scale(percentOpen, 1.0f, 0, 0);
	}

}
