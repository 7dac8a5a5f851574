// Stand-in for the material view pager's header settings (decompiled name a_2), as c_2.b(Context)
// gives them: a() is the header height in dp.
package com.github.florent37.materialviewpager;

public final class a_2 {

    private final float headerHeightDp;

    a_2(float headerHeightDp) {
        this.headerHeightDp = headerHeightDp;
    }

    public float a() {
        return headerHeightDp;
    }
}
