/*
 * Draws the image as a circle and overlays a check mark when checked. The checked flag is changed
 * only through the Checkable methods; they do not redraw the view, so the new state appears on the
 * next draw.
 */
package com.priravel.browser.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

import com.priravel.browser.R;

/*
 * 人物アイコン用のImageViewクラスです。丸アイコンとして表示します。
 * レイアウトにはこのクラスの設定項目はありません。
 */
public class FamilyImageView extends ImageView implements Checkable {
    private boolean checked;

    public FamilyImageView(Context context) {
        super(context);
    }

    public FamilyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FamilyImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FamilyImageView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }


    /**
     * super.onDraw is never called. The drawable must be a BitmapDrawable, or the cast throws.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // here, get the drawable from ImageView
        BitmapDrawable bd = (BitmapDrawable) getDrawable();
        if(bd == null)
            return;

        // The bitmap is scaled to a square whose side is the canvas's shorter side.
        final int minSize = Math.min(canvas.getWidth(), canvas.getHeight());
        final Bitmap scaleImage = Bitmap.createScaledBitmap(bd.getBitmap(), minSize, minSize, false);
        BitmapShader shader = new BitmapShader(scaleImage, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        final Matrix shaderMatrix = new Matrix();
        shaderMatrix.setTranslate(canvas.getWidth()/2 - minSize/2, 0);
        shader.setLocalMatrix(shaderMatrix);
        Paint paint = new Paint();
        // アンチエイリアス
        paint.setAntiAlias(true);
        paint.setShader(shader);
        // For a 120x100 canvas, minSize is 100, so the circle is centred at (60, 50) with radius
        // 49. The shader reads the scaled bitmap shifted so that its centre matches the circle's
        // centre, and CLAMP fills any area beyond it.
        canvas.drawCircle(canvas.getWidth()/2, minSize/2, minSize/2 - 1, paint);
        if (checked) {
            // The select_face drawable is scaled to the same square and drawn over the circle.
            final BitmapDrawable checkedImage = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.select_face);
            canvas.drawBitmap(Bitmap.createScaledBitmap(
                    checkedImage.getBitmap(), minSize, minSize, false), canvas.getWidth()/2 - minSize/2, 0, new Paint());
        }
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        this.checked = !checked;
    }
}
