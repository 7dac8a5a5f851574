/*
 * Decides whether to recommend a backup to the user, shows that recommendation and opens the
 * backup app. RecommendBackupTask works out a code in the background from cloud account counts, a
 * stored opt-out, the account JSON and two content-provider queries; null means no recommendation.
 * BackupRecommendDialog carries that code in its arguments and hands it back to the host activity
 * when the user taps backup. createLauncherIntent turns such a code into a launch intent with a
 * matching guidance extra. Both dialog buttons can store the opt-out that makes the task return
 * null.
 */
package com.priravel.browser.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.priravel.browser.R;

import org.json.JSONObject;

import jp.co.milarix.jsbv.client.JsbvClient;
import jp.co.milarix.jsbv.helper.AppUtils;
import jp.co.milarix.jsbv.provider.BackupViewerUris;

public class BackupHelper {

    @NonNull
    public static Intent createLauncherIntent(int from) {
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launcherIntent.setClassName("jp.co.milarix.backup",
                "jp.co.milarix.backup.ui.activities.custom.TopActivity");
        // From 1 selects the cloud guidance extra; any other value, including the task's code 2,
        // selects the image guidance extra.
        if (from == 1) {
            launcherIntent.putExtra("extra_from_jsbv_cloud_backup_guidance", true);
        } else {
            launcherIntent.putExtra("extra_from_jsbv_backup_image_guidance", true);
        }
        return launcherIntent;
    }

    public static class BackupRecommendDialog extends AppCompatDialogFragment {

        private static final String ARG_RESULT = "ARG_RESULT";

        private BackupClickListener listener;

        public static BackupRecommendDialog newInstance(int result) {
            BackupRecommendDialog f = new BackupRecommendDialog();
            Bundle b = new Bundle();
            b.putInt(ARG_RESULT, result);
            f.setArguments(b);
            return f;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // The host activity must implement BackupClickListener; otherwise this cast throws
            // ClassCastException when the dialog attaches.
            listener = (BackupClickListener) activity;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.dialog_recommend_backup, null);

            CheckBox neverShow = view.findViewById(R.id.neverShow);

            final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
            view.findViewById(R.id.backup).setOnClickListener(v -> {
                // The opt-out is saved before acting, so checking the box suppresses later
                // recommendations whichever button is tapped.
                if (neverShow.isChecked()) {
                    AppUtils.getDefaultPrefs(getContext()).edit().putBoolean("pref.key.never.show.recommend.backup", true).apply();
                }
                // Passes back the code given to newInstance, which the host can feed to
                // createLauncherIntent as its from value.
                listener.onClickBackupImage(this, getArguments().getInt(ARG_RESULT));
                dialog.dismiss();
            });
            view.findViewById(R.id.close).setOnClickListener(v -> {
                if (neverShow.isChecked()) {
                    AppUtils.getDefaultPrefs(getContext()).edit().putBoolean("pref.key.never.show.recommend.backup", true).apply();
                }
                dialog.cancel();
            });
            dialog.setView(view);
            return dialog;
        }

        public interface BackupClickListener {
            void onClickBackupImage(BackupRecommendDialog dialog, int from);
        }
    }

    public static abstract class RecommendBackupTask extends AsyncTask<Void, Void, Integer> {

        private final Context context;

        protected RecommendBackupTask(Context context) {
            // Holds the application context, so a task that outlives its activity does not keep
            // that activity referenced.
            this.context = context.getApplicationContext();
        }

        private static boolean hasActiveCloudAccount(Context context) {
            return JsbvClient.countJs3Medias(context) + JsbvClient.countManageMedias(context) > 0;
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        protected Integer doInBackground(Void... params) {
            return computeRecommendation();
        }

        /**
         * Returns null for no recommendation and 1 or 2 for a recommendation. Returns -1 when
         * provider data is missing, reports an error or shows no existing images.
         */
        protected Integer computeRecommendation() {
            if (hasActiveCloudAccount(context)) {
                return null;
            }

            if (AppUtils.getDefaultPrefs(context).getBoolean("pref.key.never.show.recommend.backup", false)) {
                return null;
            }

            Pair<Integer, JSONObject> result = JsbvClient.fetchAccountJson(context);
            Integer resultCode = result.first;
            JSONObject jsonObject = result.second;

            if (jsonObject == null) {
                // With no JSON, a null result code or a 401 still leads to a recommendation of 1,
                // while any other failure code recommends nothing.
                if (resultCode == null || resultCode == 401) {
                    return 1;
                } else {
                    return null;
                }
            }

            if (!jsonObject.isNull("chargeAccountId")) {
                return null;
            }

            if (jsonObject.isNull("exServiceIdList")) {
                return 1;
            }

            try {
                return queryBackupState();
            } catch (UnsupportedOperationException ignore) {
                return -1;
            }
        }

        private int queryBackupState() {
            ContentResolver resolver = context.getContentResolver();
            Cursor c = resolver.query(BackupViewerUris.CloudManagementServerUris.AuthPrefsUris.buildUri(1), null, null, null, null);
            if (c == null) {
                return -1;
            }
            if (!c.moveToFirst()) {
                c.close();
                return -1;
            }
            int result = c.getInt(c.getColumnIndex("result"));
            String serviceAuthList = c.getString(c.getColumnIndex("auth_preference_list"));
            c.close();
            // Only a result of 0 counts as success; its auth_preference_list JSON is then parsed
            // into ServiceAuthList.
            if (result != 0) {
                return -1;
            }

            ServiceAuthList serviceAuthJson = new ServiceAuthList(serviceAuthList);

            boolean hasSugarSync = serviceAuthJson.hasSugarSync();
            boolean hasGoogleDrive = serviceAuthJson.hasGoogleDrive();
            boolean hasDropbox = serviceAuthJson.hasDropbox();
            boolean hasDatabox = serviceAuthJson.hasDatabox();

            // When hasSugarSync is the only true check, the outcome is 1 without running the
            // second query.
            if (hasSugarSync && !hasGoogleDrive && !hasDropbox && !hasDatabox) {
                return 1;
            }

            c = resolver.query(BackupViewerUris.CloudManagementServerUris.ExistImageUris.getUri(), null, null, null, null);
            if (c == null) {
                return -1;
            }
            try {
                if (!c.moveToFirst()) {
                    return -1;
                }
                int existResult = c.getInt(c.getColumnIndex("result"));

                boolean r = false;
                // A result of 1 gives -1 and a result of 2 gives 1. Any other value falls through
                // to the exist column, where Boolean.parseBoolean treats null or anything but
                // true, in any case, as false.
                switch (existResult) {
                    case 1:
                        return -1;
                    case 2:
                        return 1;
                    default:
                        r = Boolean.valueOf(Boolean.parseBoolean(c.getString(c.getColumnIndex("exist"))));
                        break;
                }
                // For example, existing images with only hasSugarSync or no service active give 1,
                // while existing images with any of the other three active give 2.
                if (r) {
                    if (!hasGoogleDrive && !hasDropbox && !hasDatabox) {
                        return 1;
                    }
                    return 2;
                } else {
                    return -1;
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }
}
