/*
 * Shows a read-only dialog of details for one photo passed in the arguments: device name, local
 * path, file name with a readable size, production date and storage name. Each detail is built as
 * a gray HTML fragment, and the fragments are joined and rendered with Html.fromHtml as the
 * message. The dialog cannot be cancelled and closes through its close button.
 */
package com.priravel.browser.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.Html;
import android.text.TextUtils;

import com.priravel.browser.R;
import com.priravel.browser.photobook.PhotoListModel;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoDetailDialogFragment extends AppCompatDialogFragment {

    public static PhotoDetailDialogFragment newInstance(PhotoListModel.Photo photo){
        PhotoDetailDialogFragment fragment = new PhotoDetailDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("ARG_PHOTO", photo);
        fragment.setArguments(args);
        return fragment;
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read under the same key that newInstance writes.
        PhotoListModel.Photo photo = getArguments().getParcelable("ARG_PHOTO");

        // values are escaped so that names containing markup are shown as plain text
        String deviceName = "<br><font color='#C0C0C0'>"+getString(R.string.device) +" : "+ TextUtils.htmlEncode(String.valueOf(photo.deviceName)) + "</font>";
        // String.valueOf turns a null field into the text null rather than throwing.
        String filePath = "<br><font color='#C0C0C0'>"+ getString(R.string.file_path) + " : " + TextUtils.htmlEncode(String.valueOf(photo.localPath)) + "</font>";
        String fileName = "<br><font color='#C0C0C0'>"+ getString(R.string.file_name) + " : " + TextUtils.htmlEncode(String.valueOf(photo.metadata1)) + "("+formatFileSize(photo.fileSize)+")" + "</font>";
        // productionDate is read as milliseconds since the epoch and formatted in the device's
        // default time zone.
        String date = "<br><font color='#C0C0C0'>"+ getString(R.string.date) + " : " + new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(photo.productionDate)) + "</font>";
        String backupLocation = "<br><font color='#C0C0C0'>"+ getString(R.string.backup_decription) + " : " + TextUtils.htmlEncode(String.valueOf(photo.getStorageName(getContext())));

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.detail)
                .setMessage(Html.fromHtml(deviceName+filePath+fileName+date+backupLocation))
                .setCancelable(false)
                .setNegativeButton(R.string.button_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Needed because the dialog is not cancellable; this is its only way out.
                        dismiss();
                    }
                })
                .create();
    }

    /**
     * Divides by 1024 until the value drops below 1024, counting the divisions to pick a prefix.
     * For example, 1536 divides once to 1.5 with u at 1, giving 1.5KB; 1048576 divides twice to 1,
     * giving 1MB; and 500 never divides, giving 500B.
     */
    private String formatFileSize( long size) {
        String unit[] = {"", "K", "M", "G", "T", "P", "E", "Z", "Y"};
        int u = 0;
        double d = size;
        while(d>=1024){
            d /= 1024;
            u++;
        }
        // Up to two decimals with trailing zeros dropped: 1.5 stays 1.5, 1.0 prints as 1, and
        // 1.256 rounds to 1.26.
        DecimalFormat df = new DecimalFormat("###0.##");
        df.format(d);
        // A count past the last prefix shows a dash instead of a unit.
        return   String.format("%s%sB", df.format(d), ((u<unit.length)?unit[u]:"-"));
    }
}
