package com.priravel.browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.github.florent37.materialviewpager.MaterialViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import jp.co.milarix.backup.provider.BackupAppInstaller;
import jp.co.milarix.jsbv.client.ServerUrl;
import jp.co.milarix.server.ReplacementServer;

/**
 * The start: runs the app in its host. Starts the replacement server with stubs/server-data.json
 * (-Dstart.data=FILE for another one), points the app at it, installs the companion app's provider
 * stand-in, builds MainActivity through the manifest and the real Application, agrees to the
 * first-launch terms the way a user would, runs the services the app starts, and prints what the
 * screen shows, tab by tab. Not a test (the name doesn't end in Test); README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReplacementServer server = ReplacementServer.start(
                new File(System.getProperty("start.data", "stubs/server-data.json")), 0);
        System.setProperty(ServerUrl.PROPERTY, server.baseUrl());
        BackupAppInstaller.install(app);
        try {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            runStartedServices(app);
            agree();
            runStartedServices(app);

            MaterialViewPager pager = activity.findViewById(R.id.materialViewPager);
            ShadowActivity.PermissionsRequest lastAsked = null;
            StringBuilder out = new StringBuilder("\n=== " + app.getString(R.string.app_name) + " ===\n");
            dump(activity.findViewById(R.id.main_state_message), out, "");
            for (int i = 0; i < pager.getViewPager().getAdapter().getCount(); i++) {
                pager.getViewPager().setCurrentItem(i);
                runStartedServices(app);
                out.append("--- ").append(pager.getViewPager().getAdapter().getPageTitle(i)).append(" ---\n");
                View page = activity.getPage(i).getView();
                page.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
                page.layout(0, 0, 480, 8000);
                dump(page, out, "  ");
                ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
                if (asked != null && asked != lastAsked) {
                    out.append("  [system asks for ").append(String.join(", ", asked.requestedPermissions)).append("]\n");
                    lastAsked = asked;
                }
                for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                    if (dialog.isShowing()) {
                        out.append("  [dialog]\n");
                        dump(dialog.getWindow().getDecorView(), out, "    ");
                        dialog.dismiss();
                    }
                }
            }
            System.out.println(out);
        } finally {
            server.stop();
        }
    }

    /** First launch: ticks every box of the two agreements and taps their agree buttons. */
    private static void agree() {
        Dialog dialog;
        while ((dialog = ShadowDialog.getLatestDialog()) != null && dialog.isShowing()
                && dialog.getWindow().getDecorView().findViewById(R.id.agree) != null) {
            View agreement = dialog.getWindow().getDecorView();
            for (int id : new int[] {R.id.tutorial_checkbox1, R.id.tutorial_checkbox2}) {
                CheckBox box = agreement.findViewById(id);
                if (!box.isChecked()) {
                    box.performClick();
                }
            }
            agreement.findViewById(R.id.agree).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs each service the app has started, the way the host would, until none is left, and lets
     * the main thread handle what they posted.
     */
    private static void runStartedServices(Application app) throws Exception {
        long end = System.currentTimeMillis() + 120000;
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null && System.currentTimeMillis() < end) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
            // An IntentService works on its own thread and stops itself when its queue is done.
            while (service instanceof IntentService && !shadowOf(service).isStoppedBySelf()
                    && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The screens load on AsyncTask threads: let their results reach the main thread.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Visible texts, and a mark for each photo cell. */
    private static void dump(View view, StringBuilder out, String indent) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(indent).append(((TextView) view).getText()).append('\n');
        } else if (view.getId() == R.id.photo_thumb) {
            out.append(indent).append("[photo]\n");
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), out, indent);
            }
        }
    }
}
