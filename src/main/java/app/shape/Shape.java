package app.shape;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.target.BoundsProvider;

/**
 * 図形
 */
public interface Shape {
	void draw(Canvas c, Paint p, int centerX, int centerY, int inflate);

	void setBounds(BoundsProvider boundsProvider);

	int getSize();
}
