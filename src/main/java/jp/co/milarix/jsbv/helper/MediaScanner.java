package jp.co.milarix.jsbv.helper;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

public class MediaScanner {

    /**
     * Registers the file with the media store. With withMimeType the type guessed from the file
     * name is passed on; otherwise the scanner guesses it.
     */
    public static void scanFile(Context context, File file, boolean withMimeType,
                                MediaScannerConnection.OnScanCompletedListener listener) {
        String[] mimeTypes = withMimeType ? new String[] { AppUtils.getMimeType(file.getName()) } : null;
        MediaScannerConnection.scanFile(context.getApplicationContext(),
                new String[] { file.getAbsolutePath() }, mimeTypes, listener);
    }
}
