/*
 * Trampoline for the auth callback: a matching VIEW intent has its data forwarded to
 * GoogleCalendarAuthActivity in a new task, and the trampoline finishes itself in every case.
 */
package jp.co.milarix.jsbv;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class GoogleCalendarAuthActivityLauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (isAuthCallback(intent)) {
            launchAuth(intent.getData());
        }
        finish();
    }

    /**
     * Accepts only ACTION_VIEW with the fixed custom scheme, no host, and a path equal to the
     * string resource google_oauth2_callback_path, looked up by name; any mismatch returns false,
     * so nothing launches.
     */
    private boolean isAuthCallback(Intent intent) {
        if (!Intent.ACTION_VIEW.equals(intent.getAction())) {
            return false;
        }
        Uri data = intent.getData();
        if (data == null ||
                !"com.priravel.browser".equals(data.getScheme()) ||
                data.getHost() != null) {
            return false;
        }
        String expectedPath = getString(getResources().getIdentifier(
                "google_oauth2_callback_path", "string", "com.priravel.browser"));
        if (!expectedPath.equals(data.getPath())) {
            return false;
        }
        return true;
    }

    private void launchAuth(Uri callback) {
        Intent intent = new Intent(getApplicationContext(), GoogleCalendarAuthActivity.class);
        intent.setData(callback);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

}
