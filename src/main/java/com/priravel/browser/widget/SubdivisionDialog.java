/*
 * Asks the user what to do about a subdivision of one cluster and carries out the chosen option.
 * onCreateDialog builds three radio options from the cluster kept in the fragment arguments. For
 * location clusters it also replaces the title and third option with a name fetched in the
 * background. The first option starts SubdivisionUpdateTask. That task refreshes the account and
 * gets a server id for the user-defined cluster through resolveClusterId. It then creates the
 * subdivision entry on the server, or finds it locally, and refreshes the client cache. The other
 * two options only write a next-show time into the default preferences under a key built from the
 * subdivision name and the mode.
 */
package com.priravel.browser.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.priravel.browser.R;

import java.util.Calendar;

import jp.co.milarix.jsbv.client.Cluster;
import jp.co.milarix.jsbv.client.JsbvClient;
import jp.co.milarix.jsbv.client.ServerAppInfo;
import jp.co.milarix.jsbv.client.SubdivisionApi;
import jp.co.milarix.jsbv.client.SubdivisionDto;
import jp.co.milarix.jsbv.client.TagApi;
import jp.co.milarix.jsbv.client.UserDefCluster;
import jp.co.milarix.jsbv.database.JsbvSchemaHelper;
import jp.co.milarix.jsbv.database2.UserClusterDao;
import jp.co.milarix.jsbv.helper.AppUtils;
import jp.co.milarix.jsbv.helper.LocaleHelper;
import jp.co.milarix.util.LocaleUtils;

public class SubdivisionDialog extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Set by the one-argument constructor and read back from the arguments in onCreateDialog, so a
     * recreated fragment gets it from the parcel in the bundle.
     */
    private Cluster cluster;
    /**
     * Application context for the schema helper in both find methods; updateSubdivision assigns it
     * before either of them runs.
     */
    private Context dbContext;


    /**
     * Used when the fragment is made again after its activity was recreated; the cluster comes
     * back from the arguments.
     */
    public SubdivisionDialog() {
        super();
    }

    public SubdivisionDialog(Cluster cluster){
        super();
        this.cluster = cluster;
        Bundle args = new Bundle();
        // Kept as an argument because a recreated fragment is built through the no-argument
        // constructor and has no other way to get the cluster.
        args.putParcelable("cluster", cluster);
        setArguments(args);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        cluster = getArguments().getParcelable("cluster");
        String title;
        String button1;
        String button2;
        String button3;

        // For location clusters the localized name is loaded after an account refresh off the UI
        // thread; until then the subdivision name is shown.
        final String clusterName = cluster.getClusterName();
        final String adminArea2Name = getSubdivisionName(getContext(), cluster);
        // Placeholders are plain text swapped with String.replace; if clusterName or
        // adminArea2Name is null, replace throws NullPointerException.
        title = getString(R.string.tag_subdivision_recommend_title)
                .replace("%%CLUSTER%%", clusterName)
                .replace("%%SUBDIVISION%%", adminArea2Name);
        button1 = getString(R.string.tag_subdivision_recommend_radio1);
        button2 = getString(R.string.tag_subdivision_recommend_radio2);
        button3 = getString(R.string.tag_subdivision_recommend_radio3)
                .replace("%%SUBDIVISION%%", adminArea2Name);

        View root = LayoutInflater.from(getContext()).inflate(R.layout.dialog_recommend_subdivision, null);
        final TextView titleText = (TextView) root.findViewById(R.id.title);
        RadioGroup radioGroup = (RadioGroup) root.findViewById(R.id.radioGroup);
        RadioButton radio1 = (RadioButton) root.findViewById(R.id.radio1);
        RadioButton radio2 = (RadioButton) root.findViewById(R.id.radio2);
        final RadioButton radio3 = (RadioButton) root.findViewById(R.id.radio3);
        titleText.setText(title);
        radio1.setText(button1);
        radio2.setText(button2);
        radio3.setText(button3);
        radio1.setChecked(true);
        // Only location clusters (type 1) fetch a longer name. The templates and application
        // context are taken here on the UI thread, so the background work and onPostExecute need
        // only these strings and the captured views.
        if (cluster.clusterType == 1) {
            final Context appContext = getContext().getApplicationContext();
            final String titleTemplate = getString(R.string.tag_subdivision_recommend_title)
                    .replace("%%CLUSTER%%", clusterName);
            final String radio3Template = getString(R.string.tag_subdivision_recommend_radio3);
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    return getLocalizedClusterName(appContext, cluster);
                }

                @Override
                protected void onPostExecute(String name) {
                    // Null means the account refresh failed or returned no locale; the title and
                    // option keep the subdivision-only text.
                    if (name == null) return;
                    titleText.setText(titleTemplate.replace("%%SUBDIVISION%%", name));
                    radio3.setText(radio3Template.replace("%%SUBDIVISION%%", name));
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Cancelable is off on both the fragment and the dialog, so the back key and outside
        // touches leave it open and only OK closes it.
        setCancelable(false);
        return new AlertDialog.Builder(getContext())
                .setView(root)
                .setPositiveButton(android.R.string.ok, this)
                .setCancelable(false)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The group is found again through the dialog because the root view is local to
        // onCreateDialog; radio1 was checked at creation, so one option is normally selected.
        RadioGroup radioGroup = (RadioGroup) ((AlertDialog) dialog).findViewById(R.id.radioGroup);
        int checkedId = radioGroup.getCheckedRadioButtonId();
        switch (checkedId) {
            case R.id.radio1:
                // The update runs on the thread pool, so this handler returns at once and the
                // dialog closes while the work continues.
                new SubdivisionDialog.SubdivisionUpdateTask(getContext())
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case R.id.radio2:
                // Example: choosing this option stores the current time plus 30 days, in
                // milliseconds, as the next time to show the dialog.
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DATE, 30);
                saveNextShowDate(getContext(), cluster.mode,
                        getSubdivisionName(getContext(), cluster),
                        cal.getTimeInMillis());
                break;
            case R.id.radio3:
                // Picks the same field that getSubdivisionName returns for each type;
                // Long.MAX_VALUE is a time that is never reached, so the dialog is not shown again
                // for this name and mode.
                String subdivisionName = cluster.clusterType == 1 ? cluster.adminArea2 : cluster.estimationTarget;
                saveNextShowDate(getContext(), cluster.mode, subdivisionName,
                        Long.MAX_VALUE);
                break;
        }
    }

    /**
     * Inner class that reads the fragment's cluster field. It toasts on the UI thread before
     * starting, does the update off it, and toasts again only on failure.
     */
    private class SubdivisionUpdateTask extends AsyncTask<Void, Void, Exception> {
        private Context context;

        public SubdivisionUpdateTask(Context context) {
            super();
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            Toast.makeText(context, R.string.tag_subdivision_recommend_processing, Toast.LENGTH_LONG).show();
        }

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                updateSubdivision(context, cluster);
                // Reached whenever updateSubdivision returns normally. That method logs other
                // exceptions and reports them as SubdivisionException, so the cache is not
                // refreshed after those errors.
                JsbvClient.refreshCache(context, cluster.clusterType);
            } catch (Exception e) {
                // Every exception, SubdivisionException included, is handed to onPostExecute
                // instead of being thrown, so the failure toast is shown.
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Exception e) {
            if (e != null) {
                ThrowableExtension.printStackTrace(e);
                Toast.makeText(context, R.string.tag_subdivision_failed, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Example key: subdivision name A and mode 3 give pref.key.subdivision_next_show_date_A_3.
     * commit writes synchronously before returning.
     */
    private void saveNextShowDate(final Context context, final int mode, final String subdivisionName, final long time) {
        AppUtils.getDefaultPrefs(context)
                .edit()
                .putLong("pref.key.subdivision_next_show_date_" + subdivisionName + "_" + mode, time)
                .commit();
    }


    /**
     * Must run off the UI thread, because it blocks on get() until the nested account refresh
     * finishes.
     */
    private void updateSubdivision(Context context, Cluster cluster) throws SubdivisionException {
        try {
            ServerAppInfo app = new AsyncTask<Context, Void, ServerAppInfo>() {
                @Override
                protected ServerAppInfo doInBackground(Context... params) {
                    return JsbvClient.refreshAccount(params[0]);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context).get();
            // A null account ends the method without an exception, so the calling task goes on to
            // refresh the cache and no failure toast appears.
            if (app == null) return;
            UserClusterDao userClusterDao = new UserClusterDao(context);

            // Set here because findSubdivisionLocation and findSubdivisionTag read it.
            dbContext = context.getApplicationContext();
            // create user cluster
            long userClusterId = resolveClusterId(app, context, cluster);
            // resolveClusterId returns -1 on each of its failure paths.
            if (userClusterId == -1) {
                throw new SubdivisionException();
            }

            if (cluster.clusterType == 1) {

                // get serverId from server.
                long serverId = SubdivisionApi.createSubdivisionLocation(context.getApplicationContext(), app.id, cluster.adminArea1, userClusterId);

                // How the result is handled: -2 counts as failure, -1 leads to a lookup of the
                // existing local row, and any other value is saved as a new local row.
                if (serverId == -2) {
                    throw new SubdivisionException();
                } else if (serverId == -1) {
                    // look up the existing entry in the local table
                    SubdivisionDto dto = findSubdivisionLocation(cluster.adminArea1, userClusterId);
                    if (dto == null) {
                        throw new SubdivisionException();
                    }
                    serverId = dto.serverId;
                } else {
                    // create local data from server
                    SubdivisionDto dto = new SubdivisionDto();
                    dto.serverId = serverId;
                    dto.admin1 = cluster.adminArea1;
                    dto.userLocationId = userClusterId;
                    SubdivisionApi.saveSubdivisionLocation(context, dto);
                }
            } else {
                // The tag branch handles the return codes the same way as the location branch,
                // using tagResult and the user tag id.
                long serverId = SubdivisionApi.createSubdivisionTag(context.getApplicationContext(), app.id, cluster.tagResult, userClusterId);

                if (serverId == -2) {
                    throw new SubdivisionException();
                } else if (serverId == -1) {
                    // look up the existing entry in the local table
                    SubdivisionDto dto = findSubdivisionTag(cluster.tagResult, userClusterId);
                    if (dto == null) {
                        throw new SubdivisionException();
                    }
                    serverId = dto.serverId;
                } else {
                    // create local data from server
                    SubdivisionDto dto = new SubdivisionDto();
                    dto.serverId = serverId;
                    dto.tagResult = cluster.tagResult;
                    dto.userTagId = userClusterId;
                    SubdivisionApi.saveSubdivisionTag(context, dto);
                }
            }
        } catch (SubdivisionException e) {
            throw e;
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            throw new SubdivisionException();
        }
    }

    /**
     * Unchecked, as a subclass of IllegalStateException, so it can leave the task code without a
     * throws clause.
     */
    private class SubdivisionException extends IllegalStateException {
    }

    /**
     * Returns the first row matching both admin1 and the user location id, or null when there is
     * no row or no cursor. The cursor is closed before returning.
     */
    private SubdivisionDto findSubdivisionLocation(String admin1, long userClusterId) {
        SQLiteDatabase db = JsbvSchemaHelper.getInstance(dbContext).getReadableDatabase();
        Cursor c = db.query(
                "subdivision_location",
                null,
                "admin1"
                        + "=? and "
                        + "user_location_id" + "=?",
                new String[]{admin1, Long.toString(userClusterId)},
                null,
                null,
                null);
        if (c == null) return null;
        SubdivisionDto dto = null;
        if (c.moveToFirst()) {
            // Passes 1 to fromCursor here, while findSubdivisionTag passes 2 for tag rows.
            dto = SubdivisionDto.fromCursor(1, c);
        }
        c.close();
        return dto;
    }

    /**
     * Same lookup as findSubdivisionLocation, against the tag table and keyed by tag result and
     * user tag id.
     */
    private SubdivisionDto findSubdivisionTag(String tag, long userClusterId) {
        SQLiteDatabase db = JsbvSchemaHelper.getInstance(dbContext).getReadableDatabase();
        Cursor c = db.query(
                "subdivision_tag",
                null,
                "tag_result"
                        + "=? and "
                        + "user_tag_id" + "=?",
                new String[]{tag, Long.toString(userClusterId)},
                null,
                null,
                null);
        if (c == null) return null;
        SubdivisionDto dto = null;
        if (c.moveToFirst()) {
            dto = SubdivisionDto.fromCursor(2, c);
        }
        c.close();
        return dto;
    }

    /**
     * Finds the user-defined cluster for type, mode, server country and subdivision name, and
     * returns its server id. It calls the server when there is no local entry, or when the entry
     * is a preset with no positive server id. Returns -1 if that call path throws or no server id
     * is found.
     */
    private long resolveClusterId(final ServerAppInfo app, final Context context, final Cluster cluster) {
        // The lookup uses the country of the server account's locale, while a newly inserted row
        // below stores the device language code.
        final String countryCode = LocaleUtils.countryOf(app.locale);
        final String subdivisionName = getSubdivisionName(context, cluster);
        UserClusterDao userClusterDao = new UserClusterDao(context);
        UserDefCluster userCluster = userClusterDao.findUserDefCluster(
                cluster.clusterType,
                cluster.mode,
                countryCode,
                subdivisionName
        );
        // && binds tighter than ||: the server is called when there is no entry, or when a preset
        // entry lacks a positive server id. A non-preset entry with any server id skips the call.
        if (userCluster == null || userCluster.preset == 1 && (userCluster.serverId == null || userCluster.serverId <= 0)) {
            try {
                // Blocks this thread on get(). The inner catch turns any API exception into -1,
                // and the app id goes through as a string and is parsed back.
                final long serverId = new AsyncTask<String, Void, Long>() {
                    @Override
                    protected Long doInBackground(String... params) {
                        try {
                            if (cluster.clusterType == 1) {
                                return TagApi.createUserLocation(context.getApplicationContext(), Long.parseLong(params[0]), params[1]);
                            } else {
                                return TagApi.createUserTag(context.getApplicationContext(), Long.parseLong(params[0]), params[1]);
                            }

                        } catch (Exception e) {
                            return -1l;
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Long.toString(app.id), subdivisionName).get();

                // -1 means the create call failed. The local entry is read again and whatever
                // server id it holds is checked below.
                if (serverId == -1) {
                    userCluster = userClusterDao.findUserDefCluster(
                            cluster.clusterType,
                            cluster.mode,
                            countryCode,
                            subdivisionName
                    );
                } else {
                    userCluster = userClusterDao.findUserDefCluster(
                            cluster.clusterType,
                            cluster.mode,
                            countryCode,
                            subdivisionName
                    );
                    if (userCluster != null) {
                        // A result of 0 or below leaves the existing entry's server id unchanged.
                        if (serverId > 0) {
                            userCluster.serverId = serverId;
                        }
                    } else {
                        // No local entry exists yet, so a new one is built; localId is not set
                        // here, and the check below decides whether to insert it.
                        userCluster = new UserDefCluster(subdivisionName, cluster.clusterType);
                        userCluster.serverId = serverId;
                        userCluster.preset = 0;
                    }
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
                return -1l;
            }
        }

        if (userCluster == null || userCluster.serverId == null) return -1l;

        String countryCode2 = LocaleHelper.getLanguageCode(context);

        // A row with a positive localId is updated in place. Otherwise a new row is inserted and
        // its returned id is kept on the object.
        if (userCluster.localId != null && userCluster.localId > 0) {
            userClusterDao.updateUserClusterById(
                    userCluster.localId,
                    userCluster.serverId,
                    cluster.clusterType,
                    userCluster.name,
                    -1);
        } else {
            userCluster.localId = userClusterDao.insertUserCluster(
                    userCluster.serverId,
                    subdivisionName,
                    cluster.clusterType,
                    countryCode2,
                    -1);
        }

        // Auto-unboxing; the null case was ruled out just above.
        return userCluster.serverId;
    }

    /**
     * Location clusters return adminArea2 in both language branches; every other type returns
     * estimationTarget.
     */
    public static String getSubdivisionName(final Context context, final Cluster cluster) {
        if (cluster.clusterType == 1) {
            String countryCode
                    = LocaleHelper.getLanguageCode(context);
            if (TextUtils.equals(countryCode, "jp")) {
                return cluster.adminArea2;
            } else {
                return cluster.adminArea2;
            }
        } else {
            return cluster.estimationTarget;
        }
    }

    /**
     * Returns null when the account refresh throws, returns null, or has an empty locale. Example:
     * adminArea1 A and adminArea2 B give AB for a jp server locale and A B for any other locale.
     */
    private static String getLocalizedClusterName(final Context context, final Cluster cluster) {
        if (cluster.clusterType == 1) {
            String serverCountryCode;
            ServerAppInfo app = null;
            try {
                // get() waits on the caller's thread, a background task started by onCreateDialog.
                app = new AsyncTask<Void, Void, ServerAppInfo>() {
                    @Override
                    protected ServerAppInfo doInBackground(Void... params) {
                        return JsbvClient.refreshAccount(context);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();

                if (app == null || TextUtils.isEmpty(app.locale)) throw new IllegalStateException("failed to get account");
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
                return null;
            }
            serverCountryCode
                    = LocaleUtils.countryOf(app.locale);
            if (TextUtils.equals(serverCountryCode, "jp")) {
                return cluster.adminArea1 + cluster.adminArea2;
            } else {
                return cluster.adminArea1 + " " + cluster.adminArea2;
            }
        } else {
            return cluster.estimationTarget;
        }
    }
}
