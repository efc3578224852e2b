/*
 * Scales and fades a view to mimic a picture tube switching off, pivoting on the view's centre.
 * The animation runs for 500 ms on an accelerating curve. Fill-after keeps the final state, which
 * is a zero-width, fully transparent view.
 */
package com.galvotec.products.feiyutv;

import android.graphics.Matrix;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * A TV switching off: the picture flattens into a thin line, then the line shrinks to a dot and fades.
 */
public class TVOffAnimation extends Animation {
	/**
	 * The pivot is the top-left corner until initialize runs and moves it to the view's centre.
	 */
	private float FCenterX = 0;
	private float FCenterY = 0;

	public TVOffAnimation() {
		setDuration(500);
		// Without fill-after, the view would snap back to full size once the animation ends.
		setFillAfter(true);
		setInterpolator(new AccelerateInterpolator());
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		FCenterX = width / 2.0f;
		FCenterY = height / 2.0f;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		Matrix matrix = t.getMatrix();
		// Flattening phase: at t=0 the scale is x 1, y 1.01; at t=0.8 it is x 1.5, y 0.01. The
		// extra 0.01 keeps the line from vanishing.
		if (interpolatedTime < 0.8f) {
			matrix.preScale(1 + 0.625f * interpolatedTime, 1 - interpolatedTime / 0.8f + 0.01f, FCenterX, FCenterY);
		} else {
			// Shrinking phase: at t=0.8 the x scale is 7.5×0.2=1.5, matching the first phase, and
			// it falls to 0 at t=1. Alpha goes from 5×0.2=1 to 0 over the same span.
			matrix.preScale(7.5f * (1 - interpolatedTime), 0.01f, FCenterX, FCenterY);
			t.setAlpha(5 * (1 - interpolatedTime));
		}
	}
}
