/*
 * Circle shape whose radius is set directly, or taken as half the longer side of a rectangle or
 * bounds provider and refit by setBounds; draw centers it on the given point grown by inflate, and
 * getSize reports the diameter.
 */
package app.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import app.target.BoundsProvider;

public class CircleShape implements Shape {
	private int radius = 200;
	private boolean fitToBounds = true;

	public CircleShape() {
	}

	public CircleShape(int radius) {
		this.radius = radius;
	}

	public CircleShape(Rect bounds) {
		this(computeRadius(bounds));
	}

	public CircleShape(BoundsProvider boundsProvider) {
		this(boundsProvider.getBounds());
	}

	public int getRadius() {
		return radius;
	}

	@Override
	public void draw(Canvas c, Paint p, int centerX, int centerY, int inflate) {
		// A zero or negative radius draws nothing, even when inflate is positive.
		if (radius > 0)
			c.drawCircle(centerX, centerY, radius + inflate, p);
	}

	@Override
	public void setBounds(BoundsProvider boundsProvider) {
		if (fitToBounds)
			radius = computeRadius(boundsProvider.getBounds());
	}

	@Override
	public int getSize() {
		return radius * 2;
	}

	/**
	 * Integer division truncates, so a 301 by 100 rectangle gives 301 / 2 = 150.
	 */
	public static int computeRadius(Rect bounds) {
		return Math.max(bounds.width(), bounds.height()) / 2;
	}
}
