/*
 * Saved pictures go into a per-account folder under a fixed external storage path, created on
 * demand. Progress and completion notifications use the account id as tag with two fixed ids, so
 * each account has one of each; cancelNotification clears only the progress one.
 * buildOpenFileIntent turns a saved file into an intent for MediaViewerLauncherActivity, but only
 * when some installed activity can view it.
 */
package jp.co.milarix.jsbv.helper;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.List;

import jp.co.milarix.jsbv.MediaViewerLauncherActivity;
import jp.co.milarix.jsbv.res.DrawableResources;

public class MediaFileHelper {

    /**
     * Paired with the account id as notification tag, so accounts do not replace each other's
     * notifications.
     */
    private static int PROGRESS_NOTIFICATION_ID = 1;
    private static int DONE_NOTIFICATION_ID = 2;

    public interface ProgressListener {
        void onProgress(long complete, long total);
    }

    /**
     * Returns null when external storage or the folder cannot be obtained. mkdirs returns false if
     * the folder already exists, for instance when it appeared after the first check, so
     * isDirectory is tested again before giving up.
     */
    @Nullable
    public static File getPictureDirectory(String accountId) {
        File downloadDir = getDownloadDirectory();
        if (downloadDir == null) {
            return null;
        }

        File accoundDirectory = new File(downloadDir, accountId);
        File directory = new File(accoundDirectory, "JSBViewer_picture");
        if (directory.isDirectory()) {
            return directory;
        }
        if (directory.mkdirs()) {
            return directory;
        }
        if (directory.isDirectory()) {
            return directory;
        }

        return null;
    }

    @Nullable
    private static File getDownloadDirectory() {
        File externalDir = Environment.getExternalStorageDirectory();
        if (externalDir == null) {
            return null;
        }
        File backupDir = new File(externalDir, "jsbackup/download");
        if (backupDir.isDirectory()) {
            return backupDir;
        }
        if (backupDir.mkdirs()) {
            return backupDir;
        }
        return null;
    }

    public static void showProgressNotification(Context context, String accountId, int complete, int total, String title, String text, boolean indeterminate) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel_id_default");
        builder.setSmallIcon(DrawableResources.ic_stat_jsbv_icon);
        builder.setTicker(title);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(title);
        builder.setContentText(text);
        // setProgress takes the maximum first, then the current value; indeterminate true shows an
        // unbounded bar instead.
        builder.setProgress(total, complete, indeterminate);

        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        manager.notify(accountId, PROGRESS_NOTIFICATION_ID, builder.build());
    }

    public static void showCompletedNotification(Context context, String accountId, String title, String text, PendingIntent intent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel_id_default");
        builder.setSmallIcon(DrawableResources.ic_stat_jsbv_icon);
        builder.setTicker(title);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setAutoCancel(true);
        builder.setContentIntent(intent);

        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        manager.notify(accountId, DONE_NOTIFICATION_ID, builder.build());
    }

    public static void cancelNotification(Context context, String accountId) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        manager.cancel(accountId, PROGRESS_NOTIFICATION_ID);
    }

    @Nullable
    public static Intent buildOpenFileIntent(File file, Context context) {
        String mimeType = MimeTypeUtil.getMimeType(file);
        if (mimeType == null) {
            mimeType = "image/*";
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri originalUri;
        // From API 24 a file URI passed to another app throws FileUriExposedException, so a
        // FileProvider content URI is used; its authority must match a provider declared in the
        // manifest.
        if (Build.VERSION.SDK_INT >= 24) {
            originalUri = FileProvider.getUriForFile(context,"com.priravel.fileproviderforjs.fileprovider", file);
        } else {
            originalUri = Uri.fromFile(file);
        }
        intent.setDataAndType(originalUri, mimeType);
        // The view intent is only probed for a handler. The result launches
        // MediaViewerLauncherActivity with the same URI and type, or is null when nothing can view
        // the file.
        if (hasActivityFor(intent, context)) {
            Intent launcherIntent = new Intent(context, MediaViewerLauncherActivity.class);
            launcherIntent.setDataAndType(originalUri, mimeType);
            return launcherIntent;
        } else {
            return null;
        }
    }

    private static boolean hasActivityFor(Intent intent, Context context) {
        // MATCH_DEFAULT_ONLY keeps only activities accepting CATEGORY_DEFAULT, which implicit
        // startActivity calls require.
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return activities.size() > 0;
    }
}
