/*
 * Base for fragments that report string actions to their host. Attaching requires the host context
 * to implement OnActionListener, or a ClassCastException is thrown, and sendAction forwards each
 * action to that host.
 */
package com.priravel.browser.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;

public abstract class BaseActionFragment extends Fragment {

    private OnActionListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (!(context instanceof OnActionListener)) {
            throw new ClassCastException(context + " must implement OnActionListener");
        }
        listener = (OnActionListener) context;
    }

    protected void sendAction(String action) {
        listener.onAction(action);
    }

    public interface OnActionListener {
        void onAction(String action);
    }
}
