// Stand-in for the material view pager's header image helper (decompiled name header.b_2):
// a(imageView, bitmap, fadeMs) shows the bitmap, fading it in over fadeMs.
package com.github.florent37.materialviewpager.header;

import android.graphics.Bitmap;
import android.widget.ImageView;

public final class b_2 {

    private b_2() {
    }

    public static void a(ImageView imageView, Bitmap bitmap, int fadeMs) {
        imageView.setImageBitmap(bitmap);
        imageView.animate().cancel();
        if (fadeMs > 0) {
            imageView.setAlpha(0f);
            imageView.animate().alpha(1f).setDuration(fadeMs).start();
        } else {
            imageView.setAlpha(1f);
        }
    }
}
