/*
 * Shows a swipeable full-screen pager of photos and videos drawn from a data item named in the
 * intent extras, with menu actions for favoriting, sharing, saving, deleting, showing details and
 * editing tags. parseIntent fills the shared items list through the DataManager, and showPager
 * builds a fresh ImagePagerAdapter over that list. The shared position field tracks the current
 * page and drives the menu state. Each page first shows a thumbnail and then a larger bitmap, both
 * rotated by applyOrientation. Menu actions are queued on the OperationManager, and the activity,
 * registered as its listener, updates items, pager and menu when an operation finishes or fails.
 */
package com.priravel.browser.playback;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.priravel.browser.BaseActivity;
import com.priravel.browser.ClusterEditActivity;
import com.priravel.browser.R;
import com.priravel.browser.app.AppComponents;
import com.priravel.browser.data.BitmapItem;
import com.priravel.browser.data.ClusterAlbumSet;
import com.priravel.browser.data.DataItem;
import com.priravel.browser.data.DataManager;
import com.priravel.browser.data.ItemSource;
import com.priravel.browser.data.MediaItem;
import com.priravel.browser.data.OperationManager;
import com.priravel.browser.data.Path;
import com.priravel.browser.data.ThumbnailLoader;
import com.priravel.browser.settings.BrowserSettings;
import com.priravel.browser.util.ImageLoader;
import com.priravel.browser.util.LoadResult;
import com.priravel.browser.util.ResultListener;
import com.priravel.browser.widget.LoadingDialog;
import com.priravel.browser.widget.PhotoTapHost;
import com.priravel.browser.widget.PhotoViewAttacher;
import com.priravel.browser.widget.TagAdapter;
import com.tonicartos.superslim.LayoutManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.co.milarix.jsbv.client.Cluster;
import jp.co.milarix.jsbv.client.JsbvClient;
import jp.co.milarix.jsbv.client.ServerAppInfo;
import jp.co.milarix.jsbv.client.UserDefClusterItem;
import jp.co.milarix.jsbv.geo.provider.PreferenceAccessor;

/**
 * Activity that owns both the item list and the pager built over it. It also listens to
 * OperationManager so that finished deletes, favorites and attaches are reflected on screen.
 */
public class SlideShowActivity extends BaseActivity implements
		OperationManager.OperationListener {

	private ViewPager pager;

	/**
	 * Data item resolved from the intent's path extras. Later load passes read from it again
	 * through LoadItemsTask.
	 */
	private DataItem source;
	/**
	 * Items shown by the pager, in page order. It is created once in initViews and then cleared
	 * and refilled in place, so the adapter and every index-based lookup read this same list.
	 */
	private ArrayList<BitmapItem> items;
	private DataManager dataManager;
	private OperationManager operationManager;
	private ThumbnailLoader thumbnailLoader;

	/**
	 * Item that was on screen when the activity was paused. onResume uses it to find the page
	 * again, in case the list has changed.
	 */
	private BitmapItem pausedItem;
	/**
	 * Last Intent handled by parseIntent. It lets repeated calls from onStart skip parsing the
	 * same Intent twice.
	 */
	private Intent intent;
	/**
	 * Saved state from onCreate. parseIntent reads it once and then clears it, so later intents
	 * fall back to "index-hint".
	 */
	private Bundle savedState;
	/**
	 * MIME type found by the most recent video lookup. If a later lookup finds no row, this older
	 * value is passed on.
	 */
	private String mimeType = null;

	/**
	 * finished makes onOptionsItemSelected ignore menu actions after finish(). Only a false value
	 * of loaded makes onResume start a reload.
	 */
	private boolean finished = false, loaded = true;
	/**
	 * Album paths taken from the intent. setSourcesNeedUpdate marks these albums for reload after
	 * a delete or a favorite.
	 */
	private Path rootPath = null;
	private Path subrootPath = null;

	/**
	 * Handler bound to the main thread. It delivers results from the background bitmap loader to
	 * the image views.
	 */
	private final Handler handler = new Handler();

	/**
	 * Index of the current page in items. It can be -1 after onResume if the paused item is gone,
	 * and it can be out of range until showPager resets it.
	 */
	private int position;
	/**
	 * These stay null until onCreateOptionsMenu has run. updateFavoriteMenu checks for that before
	 * using them.
	 */
	private MenuItem favorMenuItem = null;
	private MenuItem downloadMenuItem = null;
	private MenuItem shareMenuItem = null;
	private MenuItem deleteMenuItem = null;
	private MenuItem tagSwitchMenuItem = null;
	private LoadItemsTask loadTask;

	/**
	 * Set from ClusterEditActivity's result and passed back to the caller by finish().
	 */
	private boolean needUpdateList;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.slide_show);

		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		final ActionBar actionBar = getSupportActionBar();
		// DataManager and OperationManager come from the application object, so this activity
		// shares them with other screens.
		dataManager = ((AppComponents) getApplication()).getDatabase();

		operationManager = ((AppComponents) getApplication()).getPreferences();

		if (actionBar != null) {
			actionBar
					.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.slide_show_bar_bg));
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setHomeAsUpIndicator(R.drawable.back_gray);
		}

		savedState = savedInstanceState;
		finished = false;

		thumbnailLoader = new ThumbnailLoader(
				(AppComponents) getApplication(),
				128, 3);

		// Must run before the page-change listener below is attached, because it creates pager and
		// items.
		initViews();

		// Paired with removeListener in finish() and onDestroy(). Callbacks arriving before then can touch items,
		// pager and the menu items.
		operationManager.addListener(this);

		// Called when a page becomes selected. It starts loading that page's image and then
		// refreshes every menu item for the new item.
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Pages are found by the "slideshowitem:" tag set in instantiateItem. The view may
				// not exist yet, and in that case nothing is loaded here.
				final View item = pager.findViewWithTag("slideshowitem:"
						+ position);
				if (item != null) {
					loadPageImage(item, position);
				}
				// The menu is refreshed only when the index really changes. setPrimaryItem may
				// already have updated position, and in that case this block is skipped.
				if (position != SlideShowActivity.this.position) {
					SlideShowActivity.this.position = position;
					Log.d("SlideShowActivity", "update mSelectedPosition : "
							+ SlideShowActivity.this.position);
					final BitmapItem item1 = items
							.get(SlideShowActivity.this.position);
					updateFavoriteMenu(item1);
					updateMenuState(item1);
					updateDeleteVisibility();
					if (tagSwitchMenuItem != null) {
						// media type 1: video
						if (item1.getMediaType() == 1) {
							tagSwitchMenuItem.setEnabled(false);
						} else {
							tagSwitchMenuItem.setEnabled(true);
						}
					}
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// do nothing.
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				// do nothing.
			}
		});
	}

	/**
	 * Puts an image in the page's ImageView in two steps. loadBitmap either returns a cached
	 * bitmap at once or returns null and delivers one later through the callback. In both cases
	 * loadLargeThumbnail then replaces it with a larger bitmap. Kind 4 items with no bitmap get
	 * the default video image.
	 */
	private void loadPageImage(View item, int position) {

		final BitmapItem item1 = items.get(position);
		final ImageView imageView = (ImageView) item
				.findViewById(R.id.image);

		final Bitmap bitmap = thumbnailLoader.loadBitmap(item1,
				new ThumbnailLoader.BitmapLoadCallback() {
					@Override
					public void onBitmapLoaded(Object key, Bitmap bitmap, int progress) {
						if (bitmap != null) {
							imageView.setImageBitmap(applyOrientation(
									bitmap, item1));
						} else {
							if (item1.getKind() == 4) {
								// 動画はdefaultのthumbnail表示
								imageView
										.setImageResource(R.drawable.video_playback_default);
							}
						}
						// This runs even when the callback bitmap is null, so a still image with
						// no thumbnail can still get a large bitmap.
						loadLargeThumbnail(item1, imageView);
					}

				}, position);
		if (bitmap != null) {
			imageView.setImageBitmap(applyOrientation(bitmap,
					item1));
			loadLargeThumbnail(item1, imageView);
		} else {
			if (item1.getKind() == 4) {
				// 動画はdefaultのthumbnail表示
				imageView
						.setImageResource(R.drawable.video_playback_default);
			}
		}
	}

	/**
	 * Only kind 2 items get the larger bitmap. The loader runs on the executor returned by
	 * getSettings(), and its result is posted through handler so the ImageView is changed on the
	 * main thread. A null result leaves the thumbnail in place.
	 */
	private void loadLargeThumbnail(final BitmapItem item, final ImageView imageView) {
		// kind 2: still image
		if (item.getKind() == 2) {
			ImageLoader.ExecutionCallback<Bitmap> callback = item
					.createBitmapLoader(7);
			((AppComponents) getApplication()).getSettings().submit(
					callback, new ResultListener<Bitmap>() {
						@Override
						public void onResult(
								final LoadResult<Bitmap> result) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (result.getResult() != null) {
										imageView
												.setImageBitmap(applyOrientation(
														result.getResult(),
														item));
									}

								}
							});
						}
					});
		}
	}


	/**
	 * Items with a thumbnail get both download and delete disabled, and all others get both
	 * enabled. It needs onCreateOptionsMenu to have set those fields, because it does not check
	 * them for null.
	 */
	private void updateMenuState(final BitmapItem item) {


		if (item.hasThumbnail()) {
			downloadMenuItem.setEnabled(false);
			deleteMenuItem.setEnabled(false);
		} else {
			downloadMenuItem.setEnabled(true);
			deleteMenuItem.setEnabled(true);
		}

	}

	/**
	 * pausedItem is cleared so onResume does not replace the position read from the new intent.
	 * setIntent makes getIntent return the new Intent, so parseIntent handles it instead of
	 * returning early.
	 */
	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		pausedItem = null;
		parseIntent();

	}

	/**
	 * Resolves the item list and starting page from the current intent. Saved state wins over
	 * "index-hint". "media-item-path" can then move position to that item's index, and showPager
	 * builds the pager. An empty list only logs, and the pager keeps whatever adapter it already
	 * had.
	 */
	private void parseIntent() {
		final Intent intent = getIntent();
		// Intent does not override equals, so this skips parsing only when the exact same Intent
		// object is seen again. That is the case in onStart after a pause.
		if (this.intent != null && this.intent.equals(intent)) {
			return;
		}
		this.intent = intent;

		final Bundle bundle = intent.getExtras();
		if (savedState != null) {
			position = savedState.getInt("select_key");
			savedState = null;
		} else {
			position = bundle.getInt("index-hint");
		}
		rootPath = bundle.getParcelable("media-root-path");
		subrootPath = bundle.getParcelable("media-subroot-path");
		// A subroot path is reloaded and fully listed first. Otherwise "media-set-path" gives
		// either a single BitmapItem or a set. ClusterAlbumSet is listed with getSubItems, and any
		// other set with getItems over its whole count.
		if (subrootPath != null) {
			// A ClusterAlbumSet reads as an ItemSource through this cast, so the subroot item must
			// be an ItemSource, or a ClassCastException follows.
			source = dataManager.getDataItem(subrootPath);
			((ItemSource) source).getLastModified();
			items.clear();
			for (BitmapItem item : ((ItemSource) source).getSubItems()) {
				items.add(item);
			}
		} else if (bundle.getParcelable("media-set-path") != null) {
			source = dataManager.getDataItem((Path) bundle
					.getParcelable("media-set-path"));
			if (source instanceof BitmapItem) {
				items.clear();
				items.add((BitmapItem) source);
			} else {
				items.clear();
				for (BitmapItem item : (source instanceof ClusterAlbumSet) ? ((ItemSource) source)
						.getSubItems() : ((ItemSource) source).getItems(0,
						((ItemSource) source).getCount())) {
					items.add(item);
				}
			}
		}

		// items is never null here, because initViews creates it. The size check is what separates
		// the two branches.
		if (items != null && items.size() > 0) {

			final Path mediaItemPath = bundle.getParcelable("media-item-path");

			// The hint index is checked against the item path. When the index is too large, or the
			// item there has a different Path object, position becomes the index of the path's
			// item. That index is -1 if the item is not in the list, and showPager then turns it
			// into 0.
			if (mediaItemPath != null) {
				if (items.size() <= position) {
					final BitmapItem mediaItem = (BitmapItem) getDataManager().getDataItem(mediaItemPath);
					position = items.indexOf(mediaItem);
				} else if (items.get(position).getPath() != mediaItemPath) {
					final BitmapItem mediaItem = (BitmapItem) getDataManager().getDataItem(mediaItemPath);
					position = items.indexOf(mediaItem);
				}
			}
			Log.d("SlideShowActivity", "mSelectedPosition : " + position);
			Log.d("", "old mImageItems size:" + items.size());

			showPager();
		} else {
			//crashする事があるので対応
			if (items.size() <= position) {
				Log.e("", "error, crash cannot mImageItems size : "
						+ items.size()
						+ ",but try to access position:" + position);
			}

		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		// parseIntent reads "select_key" back through savedState after the activity is recreated.
		outState.putInt("select_key", position);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Adds nothing to the default. The saved position is restored through savedState in onCreate
	 * and parseIntent.
	 */
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}


	/**
	 * Back is handled on key up and calls finish(), so the result extras are set before the
	 * activity closes.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				finish();
				return true;
			default:
				return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// parseIntent runs on every start, but after the first run it returns early unless
		// setIntent has put in a different Intent.
		parseIntent();
	}

	@Override
	protected void onResume() {
		// Finds the paused item again by equality. For example, if it moved from index 3 to index
		// 2 after a list change, position becomes 2, and if it is gone, position becomes -1.
		super.onResume();
		if (this.pausedItem != null && items != null) {
			position = items.indexOf(this.pausedItem);
		}
		if (!loaded) {
			reloadItems();
		}
	}

	/**
	 * pausedItemを設定
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// getItemRange returns null for an out-of-range position, for example -1 after a removed
		// item. So pausedItem is updated only when the index is valid.
		if (position != -1 && getItemRange(position, 1) != null
				&& getItemRange(position, 1).size() > 0) {
			pausedItem = getItemRange(position, 1).get(0);
		}
	}

	/**
	 * The result must be set before super.finish() to reach the caller. The listener is then
	 * removed, and finished stops later menu actions.
	 */
	@Override
	public void finish() {
		final Intent data = new Intent();
		data.putExtra("extra_need_update_list_in_tag", needUpdateList);
		setResult(Activity.RESULT_OK, data);
		super.finish();
		operationManager.removeListener(this);
		finished = true;
	}

	@Override
	protected void onDestroy() {
		// A running load is cancelled so that onPostExecute does not call showPager on a destroyed
		// activity.
		if (loadTask != null
				&& loadTask.getStatus() == AsyncTask.Status.RUNNING) {
			loadTask.cancel(true);
			loadTask = null;
		}
		operationManager.removeListener(this);
		super.onDestroy();
	}

	/**
	 * Reloads items in the background and then rebuilds the pager. The list is cleared and
	 * refilled on the worker thread, so the pager must not read it until onPostExecute.
	 */
	private class LoadItemsTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
		}

		/**
		 * Clears the list and then fills it with each item that appendItems visits, in visit
		 * order. If source is not an ItemSource, the list is left empty, and showPager then
		 * finishes the activity.
		 */
		protected Void loadItems(Void... params) {

			items.clear();
			if (source != null && source instanceof ItemSource) {
				((ItemSource) source).appendItems(new ItemSource.ItemVisitor() {
					@Override
					public void visit(int index, BitmapItem item) {
						items.add(item);
					}
				});
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			onLoadFinished(aVoid);

		}

		/**
		 * A cancelled task does nothing, so a load replaced by reloadItems cannot overwrite the
		 * pager.
		 */
		protected void onLoadFinished(final Void params) {
			if (isCancelled()) {
				return;
			}
			loaded = true;
			showPager();
		}

		@Override
		protected Void doInBackground(Void... params) {
			return loadItems(params);
		}

	}

	private void initViews() {
		pager = (ViewPager) findViewById(R.id.pager);
		items = new ArrayList<>();
	}

	/**
	 * An empty list closes the activity. An out-of-range position is set to 0: with 5 items, both
	 * 7 and -1 become 0. Each call installs a new adapter, so every page is built again.
	 */
	private void showPager() {

		if (getItemCount() == 0) {
			finish();
			return;
		}
		if (position >= getItemCount() || position < 0) {
			// 範囲外はログに出さない
			position = 0;
		}
		// A new adapter makes the pager rebuild all pages. The page at position then loads its
		// image through instantiateItem.
		pager.setAdapter(new ImagePagerAdapter());
		pager.setCurrentItem(position, true);
	}

	/**
	 * Builds one inflated page per item and tags it "slideshowitem:" plus its index.
	 * onPageSelected, setTagBarVisible and onActivityResult look pages up by that tag.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		private final LayoutInflater inflater;

		ImagePagerAdapter() {
			inflater = getLayoutInflater();
		}

		@Override
		public void destroyItem(final ViewGroup container, final int position,
				final Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object instantiateItem(final ViewGroup view, final int position) {

			final BitmapItem item = items.get(position);

			final View imageLayout = inflater.inflate(R.layout.item_pager_image, view,
					false);
			final ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
			final ImageView playView = (ImageView) imageLayout.findViewById(R.id.play);
			imageLayout.setTag("slideshowitem:" + position);

			populateTagList(imageLayout, item);

			// kind 4: video
			if (item.getKind() == 4) {
				playView.setVisibility(View.VISIBLE);
			} else {
				playView.setVisibility(View.GONE);
			}
			// A video with a content URI is opened in an external player, with its MIME type
			// looked up in MediaStore by file path. A video without one gets a dialog that queues
			// operation 10 when confirmed.
			playView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (item.getContentUri() != null) {
						Uri uri = item.getContentUri();
						String[] columnNames = new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.MIME_TYPE};

						// sqlEscapeString quotes the path, so a path containing quotes still forms
						// a single literal in the selection.
						String selection = MediaStore.Video.Media.DATA + "=" + DatabaseUtils.sqlEscapeString(uri.getPath());
						Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columnNames, selection, null, null);

						if (cursor != null && cursor.moveToFirst()) {
							mimeType = cursor.getString(1);
						}
						if (cursor != null) cursor.close();

						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(item.getContentUri(), mimeType);
						// From Android N onward, read and write URI permissions are granted to the
						// receiving app.
						if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						}
						startActivity(intent);
					} else {
						new AlertDialog.Builder(SlideShowActivity.this)
								.setTitle(R.string.download)
								.setMessage(R.string.download_confirm)
								.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// 10: save
												operationManager.enqueue(
														item,
														10);
											}
										}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								}
								)
								.show();
					}


				}
			});

			// The ImageView in item_pager_image must implement PhotoTapHost, or this cast throws.
			PhotoTapHost ph = (PhotoTapHost) imageView;

			ph.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

				@Override
				public void onPhotoTap(View view, float x, float y) {
					// A tap hides or shows the action bar and the current page's tag bar together,
					// so the two always match.
					if (getSupportActionBar() != null
							&& getSupportActionBar().isShowing()) {
						getSupportActionBar().hide();
						setTagBarVisible(false);
					} else {
						getSupportActionBar().show();
						setTagBarVisible(true);
					}
				}
			});

			// Only the current page loads its image here. Neighbouring pages get theirs when
			// onPageSelected fires.
			if (position == pager.getCurrentItem()) {
				SlideShowActivity.this.loadPageImage(imageLayout, position);
			}


			view.addView(imageLayout, 0);

			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(final View view, final Object object) {
			return view.equals(object);
		}

		/**
		 * Keeps position in step with the page the pager treats as primary. Only the favorite,
		 * share and download items are refreshed here, and onPageSelected updates the rest.
		 */
		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			super.setPrimaryItem(container, position, object);
			if (position != SlideShowActivity.this.position) {
				SlideShowActivity.this.position = position;
				final BitmapItem item = items.get(position);
				updateFavoriteMenu(item);
			}
		}

		/**
		 * POSITION_NONE makes notifyDataSetChanged drop and recreate every page, which the delete
		 * handler relies on to show the shifted list.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		/**
		 * No adapter state is saved or restored, so the page index comes back only through
		 * "select_key".
		 */
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}
	}

	/**
	 * Returns a view of len items starting at start, backed by items. For start -1, or start + len
	 * above the size, subList throws, and the caller gets null.
	 */
	private List<BitmapItem> getItemRange(int start, int len) {
		try {
			return items.subList(start, start + len);
		} catch (Exception e) {
			return null;
		}
	}

	private int getItemCount() {
		return items.size();
	}

	/**
	 * Updates share, favorite and download for the given item. It returns early until the menu
	 * exists. Share is disabled for kind 4. Favorite and download are enabled only for media type
	 * 2, and the favorite icon there follows loadFavorite.
	 */
	private void updateFavoriteMenu(final DataItem item) {
		if (downloadMenuItem == null || favorMenuItem == null
				|| shareMenuItem == null) {
			// onCreateOptionsMenu以前に呼ばれる場合を想定

			return;
		}
		// kind 4: video
		if (item.getKind() == 4) {
			shareMenuItem.setEnabled(false);
		} else {
			shareMenuItem.setEnabled(true);
		}

		// media type 2: image
		if (item.getMediaType() == 2) {
			favorMenuItem.setEnabled(true);
			if (item.loadFavorite()) {
				favorMenuItem.setIcon(R.drawable.favorite_check);
			} else {
				favorMenuItem.setIcon(R.drawable.favorite_state);
			}
			downloadMenuItem.setEnabled(true);
		} else {
			favorMenuItem.setEnabled(false);
			downloadMenuItem.setEnabled(false);
			favorMenuItem.setIcon(R.drawable.favorite_state);
		}

		// This line alone decides whether favorite is enabled, and it replaces what the media-type
		// branch set. The icon from that branch stays.
		favorMenuItem.setEnabled(BrowserSettings.isJsbvAccount(this));

	}

	/**
	 * Delete is only ever hidden here, while the "jscloudProvEnabled" preference is true. This
	 * method never makes it visible again.
	 */
	private void updateDeleteVisibility() {
		if (PreferenceAccessor.getBoolean(
				getContentResolver(),
				"jscloudProvEnabled")) {
			deleteMenuItem.setVisible(false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_slide_show, menu);
		shareMenuItem = menu.findItem(R.id.action_share);
		favorMenuItem = menu.findItem(R.id.action_favor);
		downloadMenuItem = menu.findItem(R.id.ab_download);
		deleteMenuItem = menu.findItem(R.id.action_delete);
		tagSwitchMenuItem = menu.findItem(R.id.action_tagswitch);
		if (items != null && items.size() > 0 && position < items.size()) {
			final BitmapItem item = items.get(position);
			updateFavoriteMenu(item);
			updateMenuState(item);
			updateDeleteVisibility();
			// media type 1: video
			if (item.getMediaType() == 1) {
				tagSwitchMenuItem.setEnabled(false);
			} else {
				tagSwitchMenuItem.setEnabled(true);
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Actions are ignored after finish() or when position is not a valid index, so items.get
		// below does not throw.
		if (finished || position < 0 || position >= items.size()) {
			return true;
		}

		final BitmapItem selectedItem = items.get(position);

		switch (id) {
		case R.id.action_favor:
			// media type 2: image, operation 30: favorite
			if (selectedItem.getMediaType() == 2) {
				operationManager.enqueue(
						selectedItem,
						30);
			}
			break;
		case R.id.action_share:
			// type 2: cloud item, operation 40: attach
			if (selectedItem.getType() == 2) {
				LoadingDialog.show(this);
				operationManager.enqueue(
						selectedItem,
						40);
			} else {
				shareFile(selectedItem.getFilePath());
			}

			break;
		case R.id.ab_download:
			// type 2: cloud item, operation 10: save
			if (selectedItem.getType() == 2) {
				operationManager.enqueue(
						selectedItem,
						10);
			}
			break;
		case R.id.action_delete:
			// The chosen row is read when OK is pressed. Row 0 sends extra 0 and any other row
			// sends 1 with delete operation 20. The item is read again from items at that moment,
			// using the current position.
			String[] storageOptions = getResources().getStringArray(R.array.delete_media_storage);
			new AlertDialog.Builder(SlideShowActivity.this)
					.setTitle(R.string.delete_media_storage_title)
					.setSingleChoiceItems(storageOptions, 0, null)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							int checkedItem = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
							int leftOnly = checkedItem == 0 ? 0 : 1;
							final BitmapItem selectedItem1 = items.get(position);
							// operation 20: delete
							operationManager.enqueueWithExtra(
									selectedItem1,
									20,
									Integer.valueOf(leftOnly));
							dialog.dismiss();
							Toast.makeText(SlideShowActivity.this, R.string.delete_toast, Toast.LENGTH_SHORT).show();
						}
					})
					.setNegativeButton(android.R.string.no, null)
					.create().show();
			break;
		case R.id.action_info:
			showDetailDialog();
			break;
		case R.id.action_tagswitch:
			// Opens ClusterEditActivity with request code 1, only when the refreshed account has
			// geo or recognition enabled. selectedItem must be a MediaItem for the cast.
			try {
				// refreshAccount runs off the main thread. Any exception, including a null
				// result, ends this case without opening anything.
				new AsyncTask<Void, Void, ServerAppInfo>() {
					@Override
					protected ServerAppInfo doInBackground(Void... params) {
						try {
							return JsbvClient.refreshAccount(SlideShowActivity.this);
						} catch (Exception e) {
							return null;
						}
					}

					@Override
					protected void onPostExecute(ServerAppInfo ret) {
						if (ret != null && (ret.geoEnabled || ret.recognitionEnabled)) {
							Intent intent = new Intent(SlideShowActivity.this, ClusterEditActivity.class);
							intent.putExtra("media", ((MediaItem) selectedItem).getMedia());
							startActivityForResult(intent, 1);
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (Exception e) {
			}
			break;
		case android.R.id.home:
			finish();
			break;

		// Every menu id without a case here throws, so a new menu entry needs its own case.
		default:
			throw new IllegalArgumentException("invalid item id. -> "
					+ item.getItemId());
		}

		return true;
	}

	private DataManager getDataManager() {
		return ((AppComponents) getApplication()).getDatabase();
	}

	private void shareFile(String filePath) {
		try {
			File file = new File(filePath);
			Uri contentUri;
			try {
				contentUri = FileProvider.getUriForFile(
						this,
						"com.priravel.fileproviderforjs.fileprovider",
						file);
			} catch (Exception e) {
				contentUri = Uri.fromFile(file);
			}
			Intent shareIntent = new Intent();
			if (contentUri != null) {
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.setType("image/*");
				shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
				startActivity(Intent.createChooser(
						shareIntent,
						getResources().getText(R.string.share)
								.toString()));
			}
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	/**
	 * Builds the details dialog from the current item's extra info as HTML lines for device, path,
	 * name with size, date and backup type. A missing value shows the str_null text. With no valid
	 * position, the dialog shows an empty message.
	 */
	private void showDetailDialog() {
		String device = "";
		String local_path = "";
		String file_path = "";
		String produced_date = "";
		String service_type = "";

		BitmapItem item = null;
		List<BitmapItem> items = getItemRange(position, 1);
		if (items != null) {
			item = items.get(0);
		}

		String description = "";
		if (item != null) {
			Map<String, String> extra_info = item.getExtraInfo();
			device = extra_info.get("device_name");
			if (device == null) {
				device = getResources().getText(R.string.str_null).toString();
			}
			device = "<br><font color='#C0C0C0'>"
					+ getResources().getText(R.string.device).toString()
					+ " : " + device + "</font>";
			local_path = extra_info.get("local_path");
			if (local_path == null) {
				local_path = getResources().getText(R.string.str_null)
						.toString();
			}
			file_path = "<br><font color='#C0C0C0'>"
					+ getResources().getText(R.string.file_path).toString()
					+ " : " + local_path + "</font>";

			String file_name = extra_info.get("file_name");
			// "file_size" must be present and numeric, because parseLong throws on null or other
			// text.
			long file_size = Long.parseLong(extra_info.get("file_size"));
			String file_size_str;
			// Sizes of 1 MiB or more are shown in MB, and smaller ones in KB, rounded to two
			// decimals. For example, 3,500,000 bytes becomes round(3.338 × 100) / 100.0, which is
			// "3.34MB", and 512,000 bytes becomes "500.0KB".
			if (((file_size / (1024 * 1024)) > 0)) {
				file_size_str = Math.round((file_size / (1024f * 1024)) * 100)
						/ 100.0 + "MB";
			} else {
				file_size_str = Math.round((file_size / 1024f) * 100) / 100.0
						+ "KB";
			}
			if (file_name == null) {
				file_name = getResources().getText(R.string.str_null)
						.toString();
			} else {
				file_name += "(" + file_size_str + ")";
			}
			file_name = "<br><font color='#C0C0C0'>"
					+ getResources().getText(R.string.file_name).toString()
					+ " : " + file_name + "</font>";

			String str_produced_date = extra_info.get("production_date");
			// A missing "production_date" stays 0, so the dialog shows the epoch start in the
			// device's default time zone.
			long ulproduced_date = 0;
			if (str_produced_date != null) {
				ulproduced_date = Long.parseLong(str_produced_date);
			}
			String df = "yyyy/MM/dd HH:mm";
			SimpleDateFormat sdf = new SimpleDateFormat(df);
			String date = sdf.format(new Date(ulproduced_date));

			produced_date = "<br><font color='#C0C0C0'>"
					+ getResources().getText(R.string.date).toString() + " : "
					+ date + "</font>";

			service_type = extra_info.get("service_type");
			if (service_type == null) {
				service_type = getResources().getText(R.string.str_null)
						.toString();
			}
			service_type = "<br><font color='#C0C0C0'>"
					+ getResources().getText(R.string.backup_decription)
							.toString() + " : " + service_type + "</font>";

			description = device + file_path + file_name + produced_date
					+ service_type;
		}

		new AlertDialog.Builder(SlideShowActivity.this)
				.setTitle(R.string.detail)
				.setMessage(Html.fromHtml(description))
				.setNegativeButton(R.string.tutorial_close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				})
				.show();
	}

	/**
	 * 画像の向きに合わせてBitmapを回転します
	 */
	private Bitmap applyOrientation(Bitmap bitmap, BitmapItem item) {
		// Only a MediaItem is rotated. Its getOrder value is used first, and if that is null, the
		// EXIF orientation is read. When neither gives an angle, the bitmap is returned as it is.
		// Otherwise a new rotated and filtered bitmap is created.
		if (item != null && bitmap != null && item instanceof MediaItem) {
			MediaItem mediaItem = (MediaItem) item;
			Integer rotation = mediaItem.getOrder();
			if (rotation == null) {
				rotation = readExifRotation(mediaItem);
				if (rotation == null) {
					return bitmap;
				}
			}
			Matrix matrix = new Matrix();
			matrix.setRotate(rotation.intValue());
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);
		}
		return bitmap;
	}

	/**
	 * ExifのOrientationから回転角度を取得します (読めない場合はnull)
	 */
	private Integer readExifRotation(MediaItem mediaItem) {
		// EXIF is read from the cached copy of the large image, not from the bitmap passed in.
		String localPath = mediaItem.getMedia().getLargeUrl(getApplicationContext());
		File file = MediaItem.cacheFileFor(mediaItem.getMedia(), localPath,
				getApplicationContext());
		try {
			int orientation = new ExifInterface(file.getAbsolutePath())
					.getAttributeInt(ExifInterface.TAG_ORIENTATION,
							ExifInterface.ORIENTATION_UNDEFINED);
			// Only the three pure rotations are mapped to degrees. Undefined, normal and mirrored
			// orientations all give 0, and an unreadable file gives null.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Cancels a running load before starting a new one. LoadItemsTask's cancel check then keeps
	 * the old task from showing its results.
	 */
	private void reloadItems() {
		if (loadTask != null
				&& loadTask.getStatus() == AsyncTask.Status.RUNNING) {
			loadTask.cancel(true);
		}
		loadTask = new LoadItemsTask();
		loadTask.execute();
	}

	@Override
	public void onOperationAdded(OperationManager.Operation operation) {
	}

	@Override
	public void onOperationFinished(final OperationManager.Operation task, final DataItem item) {
		Log.i("SlideShow--",
				"OperationTask onOperationFinished for " + task.getType());

			switch (task.getType()) {
			case 20: // delete
				setSourcesNeedUpdate(true);
				// Removes the deleted item. If that was the last page, the
				// activity finishes. Otherwise the pager is rebuilt at the same index, which now
				// shows the next item.
				final BitmapItem selectedItem = (BitmapItem) item;
				// Removal uses equals. For example, with 3 items and position 2, deleting leaves 2
				// items, so position becomes 1 and the activity finishes. With position 0, it
				// stays 0 and the rebuilt pager shows what used to be the second item.
				items.remove(selectedItem);
				if (position >= items.size()) {
					position--;
					finish();
				} else {
					pager.getAdapter().notifyDataSetChanged();
					pager.setCurrentItem(position, true);
				}
				break;
			case 10: // save
				break;
			case 30: // favorite
				if (item.loadFavorite()) {
					Toast.makeText(this,
							R.string.add_favorite, Toast.LENGTH_SHORT)
							.show();
					favorMenuItem.setIcon(R.drawable.favorite_check);
				} else {
					Toast.makeText(this,
							R.string.remove_favorite,
							Toast.LENGTH_SHORT).show();
					favorMenuItem.setIcon(R.drawable.favorite_state);
				}
				setSourcesNeedUpdate(true);
				break;
			// The loading dialog opened by the share action is closed. The file path comes from
			// the item returned by the operation, not from the page item.
			case 40: // attach
				if (LoadingDialog.isShowing()) {
					LoadingDialog.dismissIfShowing();
				}
				shareFile(item.getFilePath());
				break;
			default:
				throw new IllegalArgumentException(
						"invalid transfer type. -> " + task.getType());
			}

	}

	@Override
	public void onOperationFailed(OperationManager.Operation operation, int errorCode) {
		Log.i("SlideShow--",
				"OperationTask onOperationFailed for " + operation.getType());
		// Only failed deletes and favorites show a toast. The other types fail silently.
		switch (operation.getType()) {
			case 20: // delete
			case 30: // favorite
				Toast.makeText(this, R.string.message_operation_fail, Toast.LENGTH_SHORT).show();
				break;
			case 10: // save
				break;
			case 40: // attach
				break;
			default:
				break;
		}
	}

	/**
	 * findDataItem must return a ClusterAlbumSet for each path that is set, or the cast throws.
	 */
	private void setSourcesNeedUpdate(boolean needUpdate) {
		if (rootPath != null) {
			((ClusterAlbumSet) dataManager.findDataItem(rootPath))
					.setNeedsReload(needUpdate);
		}
		if (subrootPath != null) {
			((ClusterAlbumSet) dataManager.findDataItem(subrootPath))
					.setNeedsReload(needUpdate);
		}
	}

	/**
	 * タグリストの表示/非表示を切り替えます
	 */
	private void setTagBarVisible(boolean visible) {
		// The current page is found by its tag. The page view and its tagLayout must exist,
		// because neither is checked for null.
		int selectedIndex = pager.getCurrentItem();
		View imageLayout = pager.findViewWithTag("slideshowitem:" + selectedIndex);
		View tagLayout = imageLayout.findViewById(R.id.tagLayout);
		tagLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * タグリストに表示するタグを登録します
	 */
	private void populateTagList(View view, BitmapItem item) {
		final AppComponents app = (AppComponents) getApplication();

		// Every item in the pager must be a MediaItem, because this cast is not checked.
		final MediaItem mediaItem = (MediaItem) item;

		List<UserDefClusterItem> userDefClusterItems = jp.co.milarix.jsbv.client.JsbvClient.listUserDefItemsForMedia(this, mediaItem.getMedia());
		List<UserDefClusterItem> userDefTagClusterItems = jp.co.milarix.jsbv.client.JsbvClient.listUserDefTagItemsForMedia(this, mediaItem.getMedia());
		List<Cluster> eventClusters = jp.co.milarix.jsbv.client.JsbvClient.listEventClustersForMedia(this, mediaItem.getMedia());
		List<Cluster> faceClusters = jp.co.milarix.jsbv.client.JsbvClient.listFaceClustersForMedia(this, mediaItem.getMedia());

		ArrayList<UserDefClusterItem> tmpItems = new ArrayList<>();
		tmpItems.addAll(userDefClusterItems);
		tmpItems.addAll(userDefTagClusterItems);

		List<ItemSource> tagList = new ArrayList<>();

		for (UserDefClusterItem userDefClusterItem : tmpItems) {
			if (!userDefClusterItem.selected) {
				continue;
			}

			Cluster cluster = userDefClusterItem.cluster.cluster;

			ClusterAlbumSet albumSet;
			// Cluster type 1 goes under the location album root, and every other type goes under
			// the pickup root.
			if (cluster.clusterType == 1) {
				final String hex = MediaItem.sha1Hex(cluster.getClusterName() + cluster.localId);
				final Path path = ClusterAlbumSet.locationAlbumPath.getChild(hex);
				albumSet = new ClusterAlbumSet(path, app,
						5,
						ClusterAlbumSet.locationAlbumPath);
			} else {
				final String hex = MediaItem.sha1Hex(cluster.getClusterName() + cluster.localId);
				final Path path = ClusterAlbumSet.pickupAlbumPath.getChild(hex);
				albumSet = new ClusterAlbumSet(path, app,
						7,
						ClusterAlbumSet.pickupAlbumPath);
			}
			albumSet.setPayload(cluster);
			albumSet.setTitle(cluster.getClusterName());

			tagList.add(albumSet);
		}

		Collections.sort(eventClusters, new Comparator<Cluster>() {
			@Override
			public int compare(Cluster lhsItem, Cluster rhsItem) {
				return lhsItem.clusterName.compareTo(rhsItem.clusterName);
			}
		});
		for (Cluster cluster : eventClusters) {
			String hex = MediaItem.sha1Hex(cluster.getClusterName() + cluster.localId);
			final Path path = ClusterAlbumSet.pickupAlbumPath.getChild(hex);
			ClusterAlbumSet albumSet = new ClusterAlbumSet(path, app,
					7,
					ClusterAlbumSet.pickupAlbumPath);
			albumSet.setPayload(cluster);
			albumSet.setTitle(cluster.getClusterName());

			tagList.add(albumSet);
		}

		for (Cluster cluster : faceClusters) {
			// Face clusters whose names start with "#000" get no tag.
			if (cluster.getClusterName().startsWith("#000")) {
				continue;
			}

			String hex = MediaItem.sha1Hex(cluster.getClusterName() + cluster.localId);
			final Path path = ClusterAlbumSet.peopleAlbumPath.getChild(hex);
			ClusterAlbumSet albumSet = new ClusterAlbumSet(path, app,
					11,
					ClusterAlbumSet.peopleAlbumPath);

			albumSet.setPayload(cluster);
			albumSet.setTitle(cluster.getClusterName());

			tagList.add(albumSet);
		}

		RecyclerView tagRecyclerView = (RecyclerView)view.findViewById(R.id.tagList);
		TagAdapter tagAdapter = (TagAdapter) tagRecyclerView.getAdapter();
		// A freshly inflated page has no adapter yet, so the layout manager, spacing and adapter
		// are set up once. Later calls for the same view, as from onActivityResult, only replace
		// the list.
		if (tagAdapter == null) {
			tagAdapter = new TagAdapter(
					this,
					18,
					tagList);
			LayoutManager layoutManager = new LayoutManager(this);
			layoutManager.setAutoMeasureEnabled(true);
			tagRecyclerView.setLayoutManager(layoutManager);
			tagRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
				@Override
				public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
					// getItemOffsets values are in pixels, so this adds 24 px to the right of and
					// below each tag, whatever the screen density.
					final int leftRightSpace = 24;
					final int bottomSpace = 24;

					outRect.right = leftRightSpace;
					outRect.bottom = bottomSpace;
				}
			});
			tagRecyclerView.setAdapter(tagAdapter);
		} else {
			tagAdapter.replaceItems(tagList);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The tags of the current page are rebuilt after any result, since ClusterEditActivity may
		// have changed them. needUpdateList then takes the "extra_exist_update" value only from a
		// successful request-1 result, and every other case resets it to false.
		int selectedIndex = pager.getCurrentItem();
		View imageLayout = pager.findViewWithTag("slideshowitem:" + selectedIndex);
		final BitmapItem item = items.get(selectedIndex);
		populateTagList(imageLayout, item);

		if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
			needUpdateList = data.getBooleanExtra("extra_exist_update", false);
		} else {
			needUpdateList = false;
		}
	}
}
