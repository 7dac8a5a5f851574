package app.target;

import android.graphics.Rect;

/**
 * 図形の大きさの元になる矩形
 */
public interface BoundsProvider {
	Rect getBounds();
}
