/*
 * Pages through a list of photos one at a time, starting at a given position. The photos and the
 * start position come only from the arguments set by newInstance. Each page is an ImageView filled
 * by PhotoBookDetailFragment.bindPhoto. The info button passes the photo on the current page to
 * the host, which must implement OnPhotoBookDisplayListener.
 */
package com.priravel.browser.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.priravel.browser.R;
import com.priravel.browser.photobook.PhotoListModel.Photo;

import java.util.ArrayList;

/**
 * 写真閲覧画面。渡された写真を1枚ずつめくり、表示中の写真の情報をホストに求める。
 */
public class PhotoBookDisplayFragment extends BaseActionFragment {

    private OnPhotoBookDisplayListener listener;

    public static PhotoBookDisplayFragment newInstance(ArrayList<Photo> photos, int position) {
        PhotoBookDisplayFragment fragment = new PhotoBookDisplayFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("arg_photo_list", photos);
        args.putInt("arg_position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof OnPhotoBookDisplayListener)) {
            throw new ClassCastException(context + " must implement OnPhotoBookDisplayListener");
        }
        listener = (OnPhotoBookDisplayListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo_book_display, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        sendAction(getString(R.string.title_photo_display));

        final ArrayList<Photo> photos = getArguments().getParcelableArrayList("arg_photo_list");
        final ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
        pager.setAdapter(new PhotoPagerAdapter(photos));
        // false skips the scroll animation, so the pager opens directly on the requested photo.
        pager.setCurrentItem(getArguments().getInt("arg_position"), false);

        view.findViewById(R.id.btn_info).setOnClickListener(
                v -> listener.onPhotoInfoRequested(photos.get(pager.getCurrentItem())));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private static class PhotoPagerAdapter extends PagerAdapter {
        private final ArrayList<Photo> photos;

        PhotoPagerAdapter(ArrayList<Photo> photos) {
            this.photos = photos;
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its ImageView itself, so identity is the match.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A new ImageView is made for every page. bindPhoto gives it a placeholder at once and
            // swaps in the bitmap when loading finishes.
            final ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            PhotoBookDetailFragment.bindPhoto(imageView, photos.get(position), position);
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the view is enough: the page holds no other state, and the tag check in
            // bindPhoto drops any result that arrives late.
            container.removeView((View) object);
        }
    }

    public interface OnPhotoBookDisplayListener {
        void onPhotoInfoRequested(Photo photo);
    }
}
