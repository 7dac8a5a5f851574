/*
 * Asks whether recognition should be redone, saves the "do not ask again" checkbox, and sends the
 * choice to the server off the UI thread. Either button stores the checkbox and starts
 * applyRecognitionChoiceInBackground, which loads the account, picks a service type and makes two
 * updateReanalyze requests in order. When OK succeeds, the local recognition results are deleted
 * and a toast is shown. Any dismissal also clears the need-re-recognize preference.
 */
package com.priravel.browser.fragment;

import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.priravel.browser.R;

import java.util.ArrayList;

import jp.co.milarix.jsbv.client.JsbvClient;
import jp.co.milarix.jsbv.database2.ClusterDao;
import jp.co.milarix.jsbv.helper.AppUtils;
import jp.co.milarix.jsbv.provider.JSBVRecognitionProvider;

import org.json.JSONObject;

public class ReRecognitionDialog extends AppCompatDialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent; the AlertDialog receives it through setView.
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_re_recognition, null);
        view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checkbox is found by climbing two parents up from the clicked button. Both
                // buttons must therefore stay two levels below a view that contains doNotAskAgain.
                boolean doNotAskAgain = ((CheckBox) ((View) ((View) view.getParent()).getParent()).findViewById(R.id.doNotAskAgain)).isChecked();
                AppUtils.getDefaultPrefs(getContext()).edit().putBoolean("pref.key.do.not.ask.re.recognize", doNotAskAgain).apply();
                // OK asks for a reset. removeTemp is the checkbox inverted, so a checked box sends
                // false.
                applyRecognitionChoiceInBackground(view, true, !doNotAskAgain);
            }
        });
        view.findViewById(R.id.ng).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean doNotAskAgain = ((CheckBox) ((View) ((View) view.getParent()).getParent()).findViewById(R.id.doNotAskAgain)).isChecked();
                AppUtils.getDefaultPrefs(getContext()).edit().putBoolean("pref.key.do.not.ask.re.recognize", doNotAskAgain).apply();
                // NG sends false for both values, whatever the checkbox says.
                applyRecognitionChoiceInBackground(view, false, false);
            }
        });
        return new AlertDialog.Builder(getContext())
                .setView(view)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every dismissal, including the one from applyRecognitionChoice and a cancel;
        // commit writes the preference synchronously.
        AppUtils.getDefaultPrefs(getContext()).edit().putBoolean("pref.key.need.re.recognize", false).commit();
    }

    /**
     * The requests are waited for off the UI thread.
     */
    private void applyRecognitionChoiceInBackground(final View view, final boolean reset, final boolean removeTemp) {
        // A worker thread is needed because applyRecognitionChoice blocks on get() for both the
        // account load and the requests.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                applyRecognitionChoice(view, reset, removeTemp);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs off the UI thread. If the account cannot be loaded, this returns before the try block
     * and the dialog stays open. Every later path, including an account with neither field,
     * dismisses it in finally.
     */
    private void applyRecognitionChoice(final View view, final boolean reset, final boolean removeTemp) {
        // The clicked button's parent is kept so onPostExecute can look up the OK button and tell
        // by identity which button started this.
        final View parent = (View) view.getParent();
        final JSONObject accountJson = loadAccountInfo();
        if (accountJson == null) {
            return;
        }
        try {
            int serviceType = 0;
            final long accountId = accountJson.getLong("id");
            boolean hasChargeAccount = !accountJson.isNull("chargeAccountId");
            boolean hasExServiceList = !accountJson.isNull("exServiceIdList");
            // 課金アカウントがあれば 2、外部サービス一覧のみなら 1、どちらもなければ何もしない
            if (hasChargeAccount) {
                serviceType = 2;
            } else if (hasExServiceList) {
                serviceType = 1;
            } else {
                return;
            }

            final int finalServiceType = serviceType;
            // The nested task's get() blocks this worker until doInBackground returns its result.
            new AsyncTask<Void, Void, Exception>() {
                @Override
                protected Exception doInBackground(Void... voids) {
                    try {
                        // The first call sends reset with the removeTemp slot null. The second
                        // sends removeTemp with the reset slot null, and runs only if the first
                        // returned true.
                        boolean requestResult = JsbvClient.updateReanalyze(getContext(), accountId, null, reset, finalServiceType);
                        if (!requestResult) {
                            // Failures are returned, not thrown, so get() returns normally;
                            // onPostExecute then sees a non-null value and skips clearing.
                            return new Exception("Error returned from server");
                        }
                        requestResult = JsbvClient.updateReanalyze(getContext(), accountId, removeTemp, null, finalServiceType);
                        if (requestResult) {
                            // 再認識の確認済みバージョンを保存
                            AppUtils.getDefaultPrefs(getContext()).edit()
                                    .putString("pref.key.re.recognize.last.check.ver", JsbvClient.getAppVersionName(getContext()))
                                    .commit();
                            return null;
                        } else {
                            return new Exception("Error returned from server");
                        }
                    } catch (Exception e) {
                        return e;
                    }
                }

                @Override
                protected void onPostExecute(Exception ex) {
                    // Local results are cleared and the toast shown only for OK, and only when
                    // ex is null.
                    if (ex == null && view == parent.findViewById(R.id.ok)) {
                        clearRecognitionData();
                        Toast.makeText(getContext(), R.string.re_recognition_now, Toast.LENGTH_LONG).show();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
        } catch (Exception e) {
            // Catches a missing id from getLong and failures of get(); the error is only printed.
            ThrowableExtension.printStackTrace(e);
        } finally {
            // Dismissed from the worker thread; the dialog may be gone if it was cancelled
            // meanwhile.
            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Deletes results with selection argument "1" and "3" from both result tables in one batch.
     * The media id argument is empty, not null: the batch passes its arguments on as text, and
     * null would arrive as "null". Subdivision tags are deleted only if the batch throws nothing.
     */
    private void clearRecognitionData() {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        ops.add(ContentProviderOperation.newDelete(JSBVRecognitionProvider.resultDeleteJs3Uri)
                .withSelection(null, new String[] { "", "1" })
                .build());
        ops.add(ContentProviderOperation.newDelete(JSBVRecognitionProvider.resultDeleteJs3Uri)
                .withSelection(null, new String[] { "", "3" })
                .build());

        ops.add(ContentProviderOperation.newDelete(JSBVRecognitionProvider.resultDeleteManageUri)
                .withSelection(null, new String[] { "", "1" })
                .build());
        ops.add(ContentProviderOperation.newDelete(JSBVRecognitionProvider.resultDeleteManageUri)
                .withSelection(null, new String[] { "", "3" })
                .build());

        try {
            getContext().getContentResolver().applyBatch("jp.co.milarix.jsbv.recognition.provider", ops);
            ClusterDao.deleteSubdivisionTags(getContext());
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Runs the account request on the pool and waits with get(), so it must not be called on the
     * UI thread. Any exception during the wait, including one thrown by getAccountJson, yields
     * null.
     */
    private JSONObject loadAccountInfo() {
        try {
            return new AsyncTask<Void, Void, JSONObject>() {
                @Override
                protected JSONObject doInBackground(Void... voids) {
                    return JsbvClient.getAccountJson(getContext());
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return null;
        }
    }
}
