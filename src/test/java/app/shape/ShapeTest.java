/*
 * Draws a circle shape and a rectangle shape around the same target, records each Canvas call as a
 * string, and checks where the shapes land and what size they report.
 */
package app.shape;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.target.BoundsProvider;

// the library needs none of the app's start-up
@Config(application = android.app.Application.class)
@RunWith(RobolectricTestRunner.class)
public class ShapeTest {

    @Test
    public void shapesDrawOnCanvasAroundCenter() {
        final List<String> drawn = new ArrayList<>();
        // The anonymous Canvas overrides only the two calls the shapes make here, so nothing is
        // rendered and each call adds one entry, in call order.
        Canvas canvas = new Canvas() {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                drawn.add("circle " + cx + " " + cy + " " + radius);
            }

            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                drawn.add(new RectF(left, top, right, bottom).toShortString());
            }
        };
        BoundsProvider target = new BoundsProvider() {
            @Override
            public Rect getBounds() {
                return new Rect(0, 0, 40, 100);
            }
        };
        Shape circle = new CircleShape(target);
        Shape rect = new RectShape(new Rect(0, 0, 10, 10), false);
        // The rectangle's own 10 by 10 rect gives way to the target's 40 by 100 bounds, as the
        // expected values below show.
        rect.setBounds(target);

        circle.draw(canvas, new Paint(), 100, 200, 5);
        rect.draw(canvas, new Paint(), 100, 200, 5);

        // With a target 100 high and 5 passed last, the radius is 100 / 2 + 5 = 55, centred on the
        // given point 100, 200.
        assertEquals("circle 100.0 200.0 55.0", drawn.get(0));
        // The 40 by 100 bounds grow by 5 on each side to 50 by 110, centred on 100, 200: left 100
        // - 25 = 75, top 200 - 55 = 145.
        assertEquals("[75.0,145.0][125.0,255.0]", drawn.get(1));
        assertEquals(100, circle.getSize());
        assertEquals(100, rect.getSize());
    }
}
