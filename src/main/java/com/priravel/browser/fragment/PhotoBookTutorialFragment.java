/*
 * Introductory photo book screen with an underlined help link and a create button. The link opens
 * PhotoBookHelpActivity directly. The create button only reports to the host activity through
 * OnPhotoBookTutorialListener, leaving the host to decide what comes next. The host must implement
 * that interface or onAttach throws.
 */
package com.priravel.browser.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.priravel.browser.PhotoBookHelpActivity;
import com.priravel.browser.R;

public class PhotoBookTutorialFragment extends BaseActionFragment {

    /**
     * Set in onAttach and not cleared in this class.
     */
    private OnPhotoBookTutorialListener listener;

    public static PhotoBookTutorialFragment newInstance() {
        PhotoBookTutorialFragment fragment = new PhotoBookTutorialFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public PhotoBookTutorialFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnPhotoBookTutorialListener) {
            listener = (OnPhotoBookTutorialListener) context;
        } else {
            throw new ClassCastException(context +
                    " must implement OnPhotoBookTutorialListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo_book_tutorial, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        sendAction(getString(R.string.title_photo_book));

        TextView detailLink = (TextView) view.findViewById(R.id.detail_link);
        SpannableString content = new SpannableString(getString(R.string.message_detail_link));
        // The underline covers the whole text, from index 0 to its length, so the plain TextView
        // reads as a link; the span flags are 0.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        detailLink.setText(content);

        detailLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The help screen is started from here with no result expected back.
                Intent intent = new Intent(getContext(), PhotoBookHelpActivity.class);
                startActivity(intent);
            }
        });

        Button createButton = (Button) view.findViewById(R.id.btn_create);
        // The fragment only signals; the host activity decides the next step.
        createButton.setOnClickListener(v -> listener.onCreateRequested());
    }

    public interface OnPhotoBookTutorialListener {

        void onCreateRequested();

    }

}
