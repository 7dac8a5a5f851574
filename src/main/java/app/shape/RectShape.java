/*
 * Rectangle shape kept centered on the origin and shifted to the drawing center; only the height
 * follows the given size when unlimitedWidth is set, since width is then pinned to
 * Integer.MAX_VALUE. setBounds refits it and getSize reports the height alone.
 */
package app.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import app.target.BoundsProvider;

/**
 * 矩形
 */
public class RectShape implements Shape {
	private Rect bounds;
	private boolean unlimitedWidth = false;
	private int width = 0;
	private int height = 0;
	private boolean resizable = true;

	public RectShape(Rect size, boolean unlimitedWidth) {
		this.unlimitedWidth = unlimitedWidth;
		height = size.height();
		if (unlimitedWidth) {
			width = Integer.MAX_VALUE;
		} else {
			width = size.width();
		}
		rebuildBounds();
	}

	private void rebuildBounds() {
		// Integer division halves each side, so an odd width loses a pixel: width 101 gives left
		// -50 and right 50, and unlimited width spans -1073741823 to 1073741823.
		bounds = new Rect(-width / 2, -height / 2, width / 2, height / 2);
	}

	@Override
	public void draw(Canvas c, Paint p, int centerX, int centerY, int inflate) {
		if (!bounds.isEmpty()) {
			c.drawRect(bounds.left + centerX - inflate, bounds.top + centerY
					- inflate, bounds.right + centerX + inflate, bounds.bottom
					+ centerY + inflate, p);
		}
	}

	@Override
	public void setBounds(BoundsProvider boundsProvider) {
		if (resizable) {
			Rect newSize = boundsProvider.getBounds();
			height = newSize.height();
			if (unlimitedWidth) {
				width = Integer.MAX_VALUE;
			} else {
				width = newSize.width();
			}
			rebuildBounds();
		}
	}

	@Override
	public int getSize() {
		return height;
	}

}
