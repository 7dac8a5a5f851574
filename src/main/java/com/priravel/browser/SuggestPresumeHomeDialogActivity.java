/*
 * Shows a dialog asking the user to confirm a presumed home. Confirming clears the stored pre-home
 * result, resets the presume time and opens MyHomeActivity, forwarding the PreHomeResult from this
 * activity's intent. Cancelling or pressing Back resets the presume state without opening
 * anything.
 */
package com.priravel.browser;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import com.priravel.browser.data.HomeStore;

import jp.co.milarix.jsbv.client.PreHomeResult;
import jp.co.milarix.jsbv.geo.provider.PreferenceAccessor;

import org.json.JSONException;
import org.json.JSONObject;

public class SuggestPresumeHomeDialogActivity extends BaseActivity {

    /**
     * HomePresumptionService が保存した仮自宅 (preHomeResult) を、提案の期限が来ていれば提案する。
     */
    public static void suggestIfExpired(Context context) {
        String json = PreferenceAccessor.getString(context.getContentResolver(), "preHomeResult");
        if (json == null || !HomeStore.isPresumeExpired(context)) {
            return;
        }
        try {
            Intent intent = new Intent(context, SuggestPresumeHomeDialogActivity.class);
            intent.putExtra("com.priravel.browser.SuggestPresumeHomeDialogActivity.EXTRA_PRE_HOME_RESULT",
                    PreHomeResult.fromJson(new JSONObject(json)));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (JSONException e) {
            Log.e("SuggestPresumeHome", "preHomeResult", e);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggest_presume_home_dialog);

        findViewById(R.id.group_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPresumeConfirmed();
            }
        });
        findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPresumeCancelled();
            }
        });

    }

    @MainThread
    public void onPresumeConfirmed() {
        clearPreHomeResult();
        HomeStore.resetPresumeTime(getApplicationContext());
        openHome();
        finish();
    }

    @MainThread
    public void onPresumeCancelled() {
        resetPresumeHome();
        finish();
    }

    /**
     * super.onBackPressed finishes the dialog first; the reset still runs afterwards within the
     * same call.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        resetPresumeHome();
    }

    /**
     * The PreHomeResult is read from this activity's intent extra and passed on under
     * MyHomeActivity's own extra key; if the extra is absent, null is forwarded.
     */
    private void openHome() {
        Intent intent = new Intent(
                getApplicationContext(),
                MyHomeActivity.class);
        intent.putExtra("com.priravel.browser.MyHomeActivity.EXTRA_PRE_HOME_RESULT",
                (PreHomeResult) getIntent()
                        .getParcelableExtra("com.priravel.browser.SuggestPresumeHomeDialogActivity.EXTRA_PRE_HOME_RESULT"));
        startActivity(intent);
    }

    /**
     * The stored pre-home result is cleared only when a presume time exists, but the presume time
     * is reset either way.
     */
    private void resetPresumeHome() {
        if (HomeStore.hasPresumeTime(
                getApplicationContext())) {
            clearPreHomeResult();
        }
        HomeStore.resetPresumeTime(
                getApplicationContext());
    }

    private void clearPreHomeResult() {
        PreferenceAccessor.setString(getContentResolver(),
                "preHomeResult", null);
    }

}
