/*
 * Holds two RecyclerView view holders, one for a single photo cell and one for an album header.
 * Each looks up its child views once in its constructor and forwards clicks to a listener given at
 * construction, so the owning adapter decides what a click does.
 */
package com.priravel.browser.widget;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.priravel.browser.R;

public class PhotoViewHolders {

    public static class PhotoViewHolder extends RecyclerView.ViewHolder {

        /**
         * Exposed so the adapter can set the image directly when it binds.
         */
        public final ImageView imageView;

        private final PhotoClickListener clickListener;

        public PhotoViewHolder(View itemView, PhotoClickListener clickListener) {
            super(itemView);
            this.clickListener = clickListener;

            imageView = (ImageView) itemView.findViewById(R.id.img_photo);
            // The position is read at click time, so it follows later moves, and it is
            // RecyclerView.NO_POSITION (-1) when the holder is no longer bound to an adapter item.
            imageView.setOnClickListener(v -> clickListener.onPhotoClick(getAdapterPosition()));
        }

        public interface PhotoClickListener {
            void onPhotoClick(int position);
        }
    }

    /**
     * The listener receives no position, so one callback set serves the whole header.
     */
    public static class AlbumViewHolder extends RecyclerView.ViewHolder {

        public final TextView editFrontText;
        public final FrameLayout container;
        public final ImageView frontImage;
        public final ImageView editTitleImage;
        public final TextView titleText;
        public final TextView periodText;

        private final AlbumActionListener actionListener;

        public AlbumViewHolder(View itemView, AlbumActionListener actionListener) {
            super(itemView);
            this.actionListener = actionListener;

            editFrontText = (TextView) itemView.findViewById(R.id.txt_edit_front);
            // This lambda uses the constructor parameter, while the others below use the field,
            // but both refer to the same listener.
            editFrontText.setOnClickListener(v -> actionListener.onEditFrontClick());

            container = (FrameLayout) itemView.findViewById(R.id.container);
            frontImage = (ImageView) itemView.findViewById(R.id.img_front);
            frontImage.setOnClickListener(v -> this.actionListener.onFrontImageClick());

            editTitleImage = (ImageView) itemView.findViewById(R.id.img_edit_title);
            // The edit icon and the title text both lead to onTitleClick.
            editTitleImage.setOnClickListener(v -> this.actionListener.onTitleClick());

            titleText = (TextView) itemView.findViewById(R.id.txt_title);
            titleText.setOnClickListener(v -> this.actionListener.onTitleClick());

            // The period text gets no click handler and only displays a value.
            periodText = (TextView) itemView.findViewById(R.id.txt_period);
        }

        public interface AlbumActionListener {
            void onEditFrontClick();

            void onFrontImageClick();

            void onTitleClick();
        }
    }
}
