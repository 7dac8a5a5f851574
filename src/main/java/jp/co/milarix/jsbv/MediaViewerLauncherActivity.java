/*
 * Relays the incoming URI and MIME type to whichever app views them, in a new task, then finishes
 * at once.
 */
package jp.co.milarix.jsbv;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class MediaViewerLauncherActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Uri data = intent.getData();
        String type = intent.getType();

        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        // From API 24 the forwarded intent also carries read and write grants for the URI.
        if (Build.VERSION.SDK_INT >= 24) {
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        i.setDataAndType(data, type);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(i);

        finish();
    }
}
