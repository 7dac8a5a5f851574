/*
 * Shows a review prompt with three buttons that cannot be cancelled. Each button sends an
 * analytics event, stores the next time the prompt may show under one preference key, and
 * dismisses the dialog. Opening the store listing or declining stores Long.MAX_VALUE; choosing
 * later stores a time 30 days ahead.
 */
package com.priravel.browser.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.priravel.browser.R;
import com.priravel.browser.analytics.AnalyticsTracker;

import java.util.Calendar;

import jp.co.milarix.jsbv.helper.AppUtils;

public class ReviewDialogFragment extends DialogFragment implements DialogInterface.OnClickListener{

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.review_select, null);

        TextView summaryView = (TextView) view.findViewById(R.id.review_select_text);
        Button reviewBtn = (Button) view.findViewById(R.id.review_button);
        Button notReviewBtn = (Button) view.findViewById(R.id.not_review_button);
        Button laterBtn = (Button) view.findViewById(R.id.later_review_button);
        summaryView.setText(R.string.review_select_text);
        reviewBtn.setText(R.string.review_button);
        notReviewBtn.setText(R.string.not_review_button);
        laterBtn.setText(R.string.later_review_button);

        // Both the fragment and the built dialog are set non-cancelable, so back presses and
        // outside touches leave it open and the user must pick a button.
        setCancelable(false);

        reviewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMarketReview();
            }
        });
        notReviewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                disableReviewPrompt();
            }
        });

        laterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                postponeReview();
            }
        });


        Dialog dialog = new AlertDialog.Builder(getContext())
                .setView(view)
                .setCancelable(false)
                .create();

        return dialog;
    }

    /**
     * Tries to open this app's store listing, then records the event and the far-future date
     * whether or not an activity handled the link.
     */
    public void openMarketReview() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.priravel.browser&hl=ja"));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No application can open the market link; the date is still stored below.
        }
        AnalyticsTracker.sendEvent(
                R.string.screen_name_review,
                R.string.event_category_review,
                R.string.event_action_review,
                R.string.event_label_review);
        // Long.MAX_VALUE is the largest possible millisecond timestamp, so no real time reaches
        // it.
        saveNextShowDate(getContext(), Long.MAX_VALUE);
        this.dismiss();
    }

    public void disableReviewPrompt() {
        saveNextShowDate(getContext(), Long.MAX_VALUE);
        AnalyticsTracker.sendEvent(
                R.string.screen_name_review,
                R.string.event_category_review,
                R.string.event_action_notReview,
                R.string.event_label_notReview);
        this.dismiss();
    }

    public void postponeReview() {
        // The new date is 30 calendar days from now in the default time zone, stored in epoch
        // milliseconds.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, 30); // 30日後
        saveNextShowDate(getContext(), cal.getTimeInMillis());
        AnalyticsTracker.sendEvent(
                R.string.screen_name_review,
                R.string.event_category_review,
                R.string.event_action_laterReview,
                R.string.event_label_laterReview);
        this.dismiss();
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }

    /**
     * commit writes synchronously on the calling thread and returns whether the write succeeded;
     * that result is ignored here.
     */
    public void saveNextShowDate(Context context, long timestamp) {
        AppUtils.getDefaultPrefs(context).edit().putLong("pref.key.review_next_show_date_", timestamp).commit();
    }
}
