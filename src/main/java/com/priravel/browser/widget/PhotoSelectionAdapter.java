/*
 * Builds a RecyclerView list that interleaves month header rows with photo rows and lets the user
 * toggle which photos are selected. The constructor walks the given photo list once. It converts
 * each production time to a local date in the device's default zone and adds a header whenever the
 * year or month changes from the previous photo. Click callbacks from the photo view holders
 * arrive with adapter positions, which count header rows too, so each photo row keeps photoIndex
 * to reach back into the shared photos list. Selection state lives on each row item, is copied
 * into the matching photo, and is reported through the listener given to setListener.
 */
package com.priravel.browser.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.priravel.browser.R;
import com.priravel.browser.app.AppComponents;
import com.priravel.browser.data.ThumbnailLoader;
import com.priravel.browser.data.MediaItem;
import com.priravel.browser.data.Path;
import com.priravel.browser.photobook.PhotoListModel;

import java.util.ArrayList;
import java.util.List;

public class PhotoSelectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * This is the same list passed to the constructor and is not copied; check clicks write
     * selection back into its elements.
     */
    private final List<PhotoListModel.Photo> photos;
    /**
     * Flat row list of month headers and photo rows in display order; its indexes are the adapter
     * positions.
     */
    private final List<ListItem> items;
    /**
     * Must be set before any photo or check click, since both handlers call it without a null
     * check.
     */
    private SelectionListener listener;

    private final PhotoSelectionViewHolders.PhotoViewHolder.PhotoClickListener itemListener = new PhotoSelectionViewHolders.PhotoViewHolder.PhotoClickListener() {
        @Override
        public void onPhotoClick(int position) {
            // Positions count header rows, so the row's photoIndex is what goes out; e.g. rows
            // [header, P0, P1, header, P2] map position 4 to index 2.
            ListItem.PhotoItem item = (ListItem.PhotoItem) items.get(position);
            listener.onPhotoClick(item.photoIndex);
        }

        @Override
        public void onCheckClick(int position) {
            ListItem.PhotoItem item = (ListItem.PhotoItem) items.get(position);

            // at most 30 photos can be selected; deselecting is always allowed
            if (countSelected() < 30 || item.selected) {
                // countSelected scans every row on each click, so with 30 selected an unselected
                // photo is ignored, while a selected one flips to unselected and leaves 29.
                item.selected = !item.selected;
                // Rebinds only this row so its check icon swaps drawables.
                notifyItemChanged(position);

                // Copies the new state into the photo's isDummy field, which the constructor reads
                // back as each row's initial selected flag.
                photos.get(((ListItem.PhotoItem) items.get(position)).photoIndex).isDummy = item.selected;
                listener.onSelectionChanged();
            }
        }
    };

    public PhotoSelectionAdapter(List<PhotoListModel.Photo> photos) {
        List<ListItem> lilist = new ArrayList<>(photos.size());
        // Rules are fetched once for the default zone, but the offset is looked up per instant
        // below, so daylight-saving changes apply per photo.
        org.threeten.bp.zone.ZoneRules timeZone = org.threeten.bp.ZoneId.systemDefault().getRules();
        org.threeten.bp.LocalDate curMonth = null;
        for (int i = 0; i < photos.size(); i++) {
            PhotoListModel.Photo photo = photos.get(i);
            // local calendar day of the production date: (epoch seconds + zone offset) / seconds per day
            org.threeten.bp.Instant instant = org.threeten.bp.Instant.ofEpochMilli(photo.productionDate);
            // E.g. epoch second 86399 with a +3600 offset gives floorDiv(89999, 86400) = 1, so the
            // photo lands on day 1, not day 0; floorDiv rounds down, so times before 1970 fall on
            // the earlier day.
            org.threeten.bp.LocalDate pmonth = org.threeten.bp.LocalDate.ofEpochDay(org.threeten.bp.jdk8.Jdk8Methods.floorDiv(instant.getEpochSecond() + timeZone.getOffset(instant).getTotalSeconds(), 86400L));
            // A header is added only when pmonth differs from the previous photo's by year or month.
            // Photos of one month share a header only if they are adjacent in the input.
            if (curMonth == null || pmonth.getYear() != curMonth.getYear()
                    || pmonth.getMonth() != curMonth.getMonth()) {
                // E.g. photos from months May, May, April, May yield header, photo, photo, header,
                // photo, header, photo: seven rows for four photos.
                lilist.add(new ListItem.MonthItem(pmonth));
                curMonth = pmonth;
            }
            lilist.add(new ListItem.PhotoItem(i, photo, photo.isDummy));
        }
        items = lilist;
        this.photos = photos;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Linear in the number of rows; header rows are skipped by viewType before the cast.
     */
    public int countSelected() {
        int count = 0;
        for (ListItem item : items) {
            if (item.viewType == ListItem.TYPE_PHOTO && ((ListItem.PhotoItem) item).selected) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case ListItem.TYPE_MONTH: {
                View view = inflater.inflate(R.layout.item_photo_book_photo_selection_header, parent, false);
                return new PhotoSelectionViewHolders.MonthViewHolder(view);
            }
            case ListItem.TYPE_PHOTO: {
                View view = inflater.inflate(R.layout.item_photo_book_photo_selection_photo, parent, false);
                return new PhotoSelectionViewHolders.PhotoViewHolder(view, itemListener);
            }
        }
        // Reached for any view type other than the two row constants.
        throw new IllegalArgumentException("viewType=" + viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder_, final int position) {
        switch (holder_.getItemViewType()) {
            case ListItem.TYPE_MONTH: {
                PhotoSelectionViewHolders.MonthViewHolder holder = (PhotoSelectionViewHolders.MonthViewHolder) holder_;
                ListItem.MonthItem item = (ListItem.MonthItem) items.get(position);
                holder.monthView.setText(item.title);
                break;
            }
            case ListItem.TYPE_PHOTO: {
                final PhotoSelectionViewHolders.PhotoViewHolder holder = (PhotoSelectionViewHolders.PhotoViewHolder) holder_;
                Context context = holder.itemView.getContext();
                final ListItem.PhotoItem item = (ListItem.PhotoItem) items.get(position);
                // storageType 1 picks one base path and every other value picks the other; the
                // photo's serverId names the child under it.
                Path mediaItemPath = item.photo.storageType == 1 ?
                        MediaItem.THUMBNAIL_SIZE_PATH : MediaItem.jImageItemPath;
                Path path = mediaItemPath.getChild(item.photo.serverId);

                // The tag records which photo this recycled view currently shows, so a late load
                // for an earlier binding can be recognised.
                holder.photoView.setTag(item.photo);
                Bitmap bitmap = ((AppComponents) context.getApplicationContext()).getDataStore()
                        .loadBitmap(path, item.photo, new ThumbnailLoader.BitmapLoadCallback() {
                            @Override
                            public void onBitmapLoaded(Object item, Bitmap bitmap, int status) {
                                // Drops bitmaps whose item no longer matches the tag, because the
                                // view was rebound to another photo while loading.
                                if (bitmap != null && item == holder.photoView.getTag()) {
                                    holder.photoView.setImageBitmap(bitmap);
                                }

                            }
                        }, position);

                // A null return shows the placeholder, which the callback may replace later.
                if (bitmap == null) {
                    holder.photoView.setImageResource(R.drawable.photo_l_default);
                } else {
                    holder.photoView.setImageBitmap(bitmap);
                }

                holder.checkView.setImageResource(item.selected ?
                        R.drawable.check_photo_selected_on : R.drawable.check_photo_selected_off);
                break;
            }
            default:
                throw new IllegalArgumentException("holder=" + holder_);
        }
    }

    private static class ListItem {
        static final int TYPE_MONTH = 1;
        static final int TYPE_PHOTO = 2;

        int viewType;

        /**
         * The pattern gives the year, a dot and the month without a leading zero, so month 3
         * renders ending in ".3".
         */
        private static final org.threeten.bp.format.DateTimeFormatter monthFormatter = org.threeten.bp.format.DateTimeFormatter.ofPattern("yyyy.M");

        private static class MonthItem extends ListItem {
            final String title;


            MonthItem(org.threeten.bp.LocalDate m) {
                viewType = TYPE_MONTH;
                title = m.format(monthFormatter);
            }


            @Override
            public boolean equals(Object other) {
                if (other == this) {
                    return true;
                }
                if (other.getClass() != getClass()) {
                    return false;
                }
                MonthItem item = (MonthItem) other;
                // Two headers are equal when their formatted year-and-month text matches.
                return title.equals(item.title);
            }
        }

        private static class PhotoItem extends ListItem {
            /**
             * Index into the adapter's photos list, distinct from the row's adapter position.
             */
            public final int photoIndex;
            public final PhotoListModel.Photo photo;
            /**
             * Mutable; flipped by onCheckClick and read by countSelected and onBindViewHolder.
             */
            public boolean selected;

            PhotoItem(int photoIndex, PhotoListModel.Photo photo, boolean selected) {
                viewType = TYPE_PHOTO;

                this.photoIndex = photoIndex;
                this.photo = photo;
                this.selected = selected;
            }


        }
    }

    public interface SelectionListener {
        void onSelectionChanged();

        /**
         * Receives the photo's index in the photos list, not the adapter position.
         */
        void onPhotoClick(int position);
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }
}
