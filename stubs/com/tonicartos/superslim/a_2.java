// Stand-in for SuperSLiM's GridSLM under its decompiled name (a_2): a is GridSLM.ID, and a_3 is
// GridSLM.LayoutParams with the decompiled member names (fields a isHeader, b headerDisplay, e/f
// header start/end margin is auto; a(params) from, b(int) column count, c(int) first position,
// d(String) section layout, f() header inline, g() header overlay).
package com.tonicartos.superslim;

import android.view.ViewGroup;

public final class a_2 {

    public static final String a = GridSLM.ID;

    private a_2() {
    }

    public static class a_3 extends SectionParams {

        /** isHeader */
        public boolean a;
        /** headerDisplay */
        public int b = HEADER_INLINE;
        /** headerStartMarginIsAuto */
        public boolean e = true;
        /** headerEndMarginIsAuto */
        public boolean f = true;

        a_3(ViewGroup.LayoutParams source) {
            super(source);
        }

        /** source itself when it already is one, else a copy of it. */
        public static a_3 a(ViewGroup.LayoutParams source) {
            if (source == null) {
                source = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            return source instanceof a_3 ? (a_3) source : new a_3(source);
        }

        /** number of columns */
        public void b(int columns) {
            numColumns = columns;
            columnWidth = -1;
        }

        /** first position of the section */
        public void c(int position) {
            firstPosition = position;
        }

        /** section layout id */
        public void d(String id) {
            slm = id;
        }

        /** isHeaderInline */
        public boolean f() {
            return (b & HEADER_INLINE) != 0;
        }

        /** isHeaderOverlay */
        public boolean g() {
            return (b & HEADER_OVERLAY) != 0;
        }

        @Override
        boolean header() {
            return a;
        }

        @Override
        int display() {
            return b;
        }

        @Override
        boolean startMarginAuto() {
            return e;
        }

        @Override
        boolean endMarginAuto() {
            return f;
        }

        @Override
        void setHeader(boolean header, int display, boolean startMarginAuto, boolean endMarginAuto) {
            a = header;
            b = display;
            e = startMarginAuto;
            f = endMarginAuto;
        }
    }
}
