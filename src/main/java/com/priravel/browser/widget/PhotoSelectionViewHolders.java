/*
 * Holds the two row view holders used by the photo selection adapter: one shows a month label, the
 * other a photo with a check mark. The photo holder forwards taps on either image to its click
 * listener with the holder's current adapter position, so the adapter resolves which row was hit
 * at click time rather than at bind time.
 */
package com.priravel.browser.widget;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.priravel.browser.R;

public class PhotoSelectionViewHolders {

    public static class MonthViewHolder extends RecyclerView.ViewHolder {
        public final TextView monthView;

        public MonthViewHolder(View v) {
            super(v);
            monthView = v.findViewById(R.id.txt_month);
        }
    }

    public static class PhotoViewHolder extends RecyclerView.ViewHolder {

        public final ImageView photoView, checkView;

        private final PhotoClickListener listener;

        public interface PhotoClickListener {
            void onPhotoClick(int pos);
            void onCheckClick(int pos);
        }

        public PhotoViewHolder(@NonNull View itemView, @NonNull PhotoClickListener listener) {
            super(itemView);

            this.listener = listener;

            photoView = itemView.findViewById(R.id.img_photo);
            // getAdapterPosition is read when the tap happens, so a row that moved since binding
            // still reports its current position.
            photoView.setOnClickListener(v -> this.listener.onPhotoClick(getAdapterPosition()));

            checkView = itemView.findViewById(R.id.img_check);
            checkView.setOnClickListener(v -> this.listener.onCheckClick(getAdapterPosition()));
        }
    }

}
