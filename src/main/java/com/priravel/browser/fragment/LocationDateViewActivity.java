/*
 * Shows the items of one media set, found by a Path in the launching intent, in a sectioned
 * RecyclerView, and lets the user select items to tag, download, share or delete. onCreate reads
 * the intent, builds the toolbar and views, then starts LoadMediaTask, which walks the set's
 * children off the main thread and installs a LocationDateAdapter when it finishes. Scrolling
 * tracks which child set heads the visible list to drive the toolbar, and reports the visible
 * range to the data store once scrolling stops. Download, share and delete enqueue work on
 * OperationManager; the callbacks count finished and failed items and, once every selected item is
 * accounted for, wrap up the batch and leave selection mode.
 */
package com.priravel.browser.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.priravel.browser.BaseActivity;
import com.priravel.browser.ClusterEditActivity;
import com.priravel.browser.R;
import com.priravel.browser.app.AppComponents;
import com.priravel.browser.data.BitmapItem;
import com.priravel.browser.data.ClusterAlbumSet;
import com.priravel.browser.data.DataItem;
import com.priravel.browser.data.DataManager;
import com.priravel.browser.data.FolderMediaSet;
import com.priravel.browser.data.ItemSource;
import com.priravel.browser.data.MediaItem;
import com.priravel.browser.data.OperationManager;
import com.priravel.browser.data.Path;
import com.priravel.browser.data.ThumbnailLoader;
import com.priravel.browser.widget.LocationDateAdapter;
import com.priravel.browser.widget.MediaListItem;
import com.priravel.browser.widget.MediaViewHolder;
import com.tonicartos.superslim.LayoutManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.milarix.jsbv.client.Media;
import jp.co.milarix.jsbv.geo.provider.PreferenceAccessor;

/**
     * Location Date Picture Show View
     *
     */
	public class LocationDateViewActivity extends BaseActivity implements View.OnClickListener, OperationManager.OperationListener {
		private static final String TAG = LocationDateViewActivity.class.getSimpleName();

		private TextView titleView;
		private TextView subtitleView;
		private LayoutManager layoutManager;
		private RecyclerView recyclerView;
		private LocationDateAdapter adapter;
		private DataManager mediaCache;
		private Button selectButton;
		private ImageButton setPeopleButton;

		private ImageView tagSwitchButton;
		private ImageView downloadButton;
		private ImageView shareButton;
		private ImageView deleteButton;
		private View actionLayout;
		private TextView uncheckAllView;

		/**
		 * mediaSet is the set this screen shows; headerMediaSet is the child set owning the item
		 * at the top of the list, or null when there is none.
		 */
		private ItemSource mediaSet;
		private ItemSource headerMediaSet;

		private boolean selectionMode = false;

		private Path rootPath = null;

		/**
		 * Kept so onDestroy can cancel a load still in progress.
		 */
		private LoadMediaTask loadTask = null;

		/**
		 * Only read by isActivityDestroyed on releases before API 17; set in onDestroy and cleared
		 * in onResume.
		 */
		private boolean destroyed = false;
		private Animation fadeInAnimation;
		/**
		 * Running sum of getCount() over the set's children, reset at the start of each background
		 * load.
		 */
		private int loadedBytes = 0;
		/**
		 * Adapter item last seen at the first visible position, compared by reference on each
		 * scroll event.
		 */
		private MediaListItem currentHeader;
		private AlertDialog loadingDialog;

		private WebView gifWebView;
		private OperationManager operations;
		private Toolbar toolbar;

		private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				if (adapter == null || adapter.getItemCount() == 0) {
					return;
				}

				int startItem = layoutManager.findFirstVisibleItemPosition();
				layoutManager.findLastVisibleItemPosition();

				MediaListItem newHeader = adapter.getItem(startItem);

				// Identical item reference means the top of the list has not changed.
				if (newHeader == currentHeader) {
					return;
				}

				// The header only changes when the owning set changes or the top item appears or
				// disappears; for example, scrolling from item 3 to item 4 of the same set A keeps
				// the toolbar as is and only updates currentHeader.
				if (newHeader == null ||
					currentHeader == null ||
					newHeader.source != currentHeader.source) {
					Log.d(TAG, "onHeaderChanged " + (newHeader == null ? "" : newHeader.source.getTitle()));
					setHeaderMediaSet(newHeader == null ? null : newHeader.source);
				}

				currentHeader = newHeader;
			}

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				// The range is reported only when scrolling settles, not on every onScrolled
				// event.
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					if (adapter == null || adapter.getItemCount() == 0) {
						return;
					}

					int startItem = layoutManager.findFirstVisibleItemPosition();
					int endItem = layoutManager.findLastVisibleItemPosition();

					((AppComponents) getApplication()).getDataStore().setVisibleRange(startItem, endItem);
				}
			}
		};

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.fragment_location_detail);

			mediaCache = ((AppComponents) getApplication()).getDatabase();
			// The object returned by getPreferences() serves as the OperationManager for every
			// batch action below.
			operations = ((AppComponents) getApplication()).getPreferences();

			// Order matters: the load task needs mediaSet from readIntent, and its onPreExecute
			// uses the views that initToolbar looks up.
			readIntent();
			initToolbar();
			loadMedia();
		}

		@Override
		public void onDestroy() {
			// A cancelled AsyncTask does not call onPostExecute, and loadMediaSets returns null
			// once isCancelled() turns true.
			if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
				loadTask.cancel(true);
				loadTask = null;
			}
			destroyed = true;
			super.onDestroy();
		}

		@Override
		public void onResume() {
			super.onResume();
			destroyed = false;

			if (isFinishing()) {
				return;
			}

			// Requires mediaSet to be a ClusterAlbumSet; the cast throws for any other type.
			ClusterAlbumSet set = (ClusterAlbumSet) mediaSet;

			// The flag is cleared after starting the reload so the next resume does not load
			// again.
			if (set.isNeedsReload()) {
				loadMedia();
				set.setNeedsReload(false);
			}
		}

		private void readIntent() {
			Bundle data = getIntent().getExtras();
			// If the extra is absent, mediaSet stays null.
			if (data.getParcelable("media-set-path") != null) {
				mediaSet = (ItemSource) mediaCache.getDataItem((Path) data.getParcelable("media-set-path"));
			}
			rootPath = data.getParcelable("media-root-path");
		}

		public Path getRootPath() {
			return rootPath;
		}


		public Path getMediaSetPath() {
			return mediaSet.getPath();
		}

		private void initToolbar() {
			toolbar = (Toolbar) findViewById(R.id.toolbar2);
			setSupportActionBar(toolbar);
			final ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.back);

			actionBar.setCustomView(R.layout.toolbat_layout);
			titleView = (TextView) actionBar.getCustomView().findViewById(R.id.title);
			subtitleView = (TextView) actionBar.getCustomView().findViewById(R.id.subtitle);
			// Starts in the transparent, title-less state that updateToolbar uses when no header
			// set is showing.
			titleView.setVisibility(View.GONE);
			subtitleView.setVisibility(View.GONE);
			toolbar.setBackgroundColor(Color.TRANSPARENT);

			selectButton = (Button) actionBar.getCustomView().findViewById(R.id.select);
			actionLayout = actionBar.getCustomView().findViewById(R.id.action_layout);
			tagSwitchButton = (ImageView) actionBar.getCustomView().findViewById(R.id.action_tagswitch);
			downloadButton = (ImageView) actionBar.getCustomView().findViewById(R.id.download);
			shareButton = (ImageView) actionBar.getCustomView().findViewById(R.id.share);
			deleteButton = (ImageView) actionBar.getCustomView().findViewById(R.id.delete);
			uncheckAllView = (TextView) actionBar.getCustomView().findViewById(R.id.uncheck_all);
			setPeopleButton = (ImageButton) actionBar.getCustomView().findViewById(R.id.setPeople);
			setPeopleButton.setVisibility(View.GONE);

			actionBar.getCustomView().findViewById(R.id.search).setVisibility(View.GONE);
			actionBar.getCustomView().findViewById(R.id.photo_book).setVisibility(View.GONE);

			// All five controls share onClick, which dispatches on the view id.
			selectButton.setOnClickListener(this);
			tagSwitchButton.setOnClickListener(this);
			downloadButton.setOnClickListener(this);
			shareButton.setOnClickListener(this);
			deleteButton.setOnClickListener(this);

			recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
			recyclerView.setHasFixedSize(true);
			recyclerView.setItemAnimator(null);

			layoutManager = new LayoutManager(this);

			recyclerView.setLayoutManager(layoutManager);
			fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);
			// setOnScrollListener replaces any previously set listener rather than adding one.
			recyclerView.setOnScrollListener(scrollListener);

			// Plays a local HTML loading animation while LoadMediaTask runs.
			gifWebView = (WebView) findViewById(R.id.gif_image);
			uncheckAllView.setVisibility(View.GONE);

			// Deleting is not offered while the cloud provider is enabled
			if (PreferenceAccessor.getBoolean(getContentResolver(), "jscloudProvEnabled")) {
				deleteButton.setVisibility(View.GONE);
			}
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()) {
				case android.R.id.home:
					// The up arrow first leaves selection mode and only finishes the activity when
					// not selecting, the same as onBackPressed.
					if (isSelectionMode()) {
						exitSelectionMode();
					} else {
						finish();
					}
					break;
			}

			// Every menu item is reported as handled, so none reaches the superclass.
			return true;
		}

		private void loadMedia() {

			// An AsyncTask instance can run only once, so each load creates a new task.
			loadTask = new LoadMediaTask();
			loadTask.execute(mediaSet);
		}

		/**
		 * The toolbar is redrawn, with its fade animation, only when the header flips between null
		 * and non-null; a change from set A to set B just updates the subtitle. In selection mode
		 * the subtitle holds the selection count and is left alone.
		 */
		public void setHeaderMediaSet(ItemSource mediaSet) {
			ItemSource oldHeaderMediaSet = headerMediaSet;
			headerMediaSet = mediaSet;

			if ((oldHeaderMediaSet == null && mediaSet != null) ||
				(oldHeaderMediaSet != null && mediaSet == null)) {
				updateToolbar();
			}
			if (mediaSet != null && !isSelectionMode()) {
				subtitleView.setText(mediaSet.getTitle());
			}
		}

		public boolean isSelectionMode() {
			return selectionMode;
		}

		public void startSelection() {
			enterSelectionMode();
		}

		/**
		 * The adapter's selection is cleared on every call with false, even if selection mode was
		 * already off.
		 */
		public void setSelectionMode(boolean selectionMode) {
			if (this.selectionMode != selectionMode) {
				this.selectionMode = selectionMode;
			}

			if (!selectionMode && adapter != null) {
				adapter.clearSelection();
			}
		}

		public void refreshItem(MediaListItem item) {
			if (adapter != null) {
				adapter.toggleSelection(item);
			}
		}

		/**
		 * False for an empty selection, or as soon as any item has media type 1 or reports a
		 * thumbnail.
		 */
		public boolean canDownload() {
			ArrayList<MediaListItem> items = getItems();

			if (items.size() == 0) {
				return false;
			}

			for (MediaListItem item : items) {
				BitmapItem media = item.media;

				if (media.getMediaType() == 1) {
					return false;
				}

				if (media.hasThumbnail()) {
					return false;
				}
			}

			return true;
		}

		/**
		 * False for an empty selection or when any item's kind is 4.
		 */
		public boolean canShare() {
			ArrayList<MediaListItem> items = getItems();

			if (items.size() == 0) {
				return false;
			}

			for (MediaListItem item : items) {
				if (item.media.getKind() == 4) {
					return false;
				}
			}
			return true;
		}

		/**
		 * False for an empty selection or when any item reports a thumbnail.
		 */
		public boolean canDelete() {
			ArrayList<MediaListItem> items = getItems();

			if (items.size() == 0) {
				return false;
			}

			for (MediaListItem item : items) {
				if (item.media.hasThumbnail()) {
					return false;
				}
			}

			return true;
		}

		/**
		 * Returns a new empty list before the adapter exists, so callers can always read size().
		 */
		public ArrayList<MediaListItem> getItems() {
			if (adapter == null) {
				return new ArrayList<MediaListItem>();
			}

			return adapter.getSelectedItems();
		}

		/**
		 * The callback sets the bitmap only if the ImageView's tag is the same Path object as the
		 * loaded item's path. For example, if the view has been rebound to item B while A's bitmap
		 * arrives, the tag is B's path and A's bitmap is dropped.
		 */
		public Bitmap loadThumbnail(final BitmapItem item, int rotation, final ImageView imageView) {
			return ((AppComponents) getApplication()).getDataStore().loadBitmap(item,
				new ThumbnailLoader.BitmapLoadCallback() {
					@Override
					public void onBitmapLoaded(Object loaded, Bitmap b, int rotationDegree) {
						Path tag = (Path) imageView.getTag();
						BitmapItem loadedItem = (BitmapItem) loaded;

						Path itemPath = loadedItem.getPath();
						if (b != null && tag == itemPath) {
							imageView.setImageBitmap(MediaViewHolder.rotateBitmap(b, loadedItem, getApplicationContext()));
						}
					}
				}, rotation);
		}

		private class LoadMediaTask extends AsyncTask<ItemSource, Void, ItemSource> {

			@Override
			protected void onPreExecute() {
				// The list stays hidden and the loading animation plays until showResult runs.
				recyclerView.setVisibility(View.GONE);
				gifWebView.setVisibility(View.VISIBLE);
				gifWebView.loadUrl("file:///android_asset/fading_line.html");
			}

			protected ItemSource loadMediaSets(ItemSource... params) {

				// Only the first parameter is read; loadMedia always passes mediaSet.
				ItemSource item = params[0];
				item.getLastModified();
				loadedBytes = 0;

				// Cancellation is checked before each child, so a cancelled load stops early and
				// returns null.
				if (item.getCapacity() != 0) {
					for (int i = 0; i < item.getCapacity(); ++i) {
						if (isCancelled()) {
							return null;
						}

						item.getItemAt(i).getLastModified();
						loadedBytes += item.getItemAt(i).getCount();
					}
				}

				return item;
			}

			@Override
			protected ItemSource doInBackground(ItemSource... params) {
				return loadMediaSets(params);
			}

			protected void showResult(ItemSource mediaSets) {
				if (isCancelled()) {
					return;
				}

				// Null only comes from a load that was cancelled part way through.
				if (mediaSets == null) {
					return;
				}

				gifWebView.stopLoading();
				gifWebView.setVisibility(View.GONE);

				// Nothing is shown for an empty set
				if ((mediaSets.getClass().toString().equals(FolderMediaSet.class.toString()) && mediaSets.getCount() == 0) ||
					(mediaSets.getClass().toString().equals(ClusterAlbumSet.class.toString()) && mediaSets.getCapacity() == 0)) {
					return;
				}

				// Each load builds a new adapter, which drops any selection held by the previous
				// one.
				adapter = new LocationDateAdapter(LocationDateViewActivity.this, mediaSets);

				recyclerView.setVisibility(View.VISIBLE);

				recyclerView.setAdapter(adapter);
			}

			@Override
			protected void onPostExecute(ItemSource mediaSets) {
				showResult(mediaSets);
			}
		}

		/**
		 * Three states: selection mode shows the action icons and the count subtitle; browsing
		 * with a header set shows the opaque bar with title and subtitle; browsing without one
		 * shows a transparent bar with white text and no titles.
		 */
		private void updateToolbar() {
			if (isSelectionMode()) {
				toolbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.slide_show_bar_bg));
				toolbar.setNavigationIcon(R.drawable.back_gray);
				selectButton.setVisibility(View.GONE);
				actionLayout.setVisibility(View.VISIBLE);
				titleView.setVisibility(View.GONE);
				subtitleView.setVisibility(View.VISIBLE);
			} else {
				String title = mediaSet.getTitle();

				// A null title, or one beginning with "#000", is shown as an empty string.
				if (title == null || title.startsWith("#000")) {
					title = "";
				}
				titleView.setText(title);

				selectButton.setVisibility(View.VISIBLE);
				if (headerMediaSet != null) {
					toolbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.slide_show_bar_bg));
					selectButton.setTextColor(Color.BLACK);
					toolbar.setNavigationIcon(R.drawable.back_gray);
					titleView.setVisibility(View.VISIBLE);
					subtitleView.setVisibility(View.VISIBLE);
					actionLayout.setVisibility(View.GONE);
				} else {
					toolbar.setBackgroundColor(Color.TRANSPARENT);
					selectButton.setTextColor(Color.WHITE);
					toolbar.setNavigationIcon(R.drawable.back);
					titleView.setVisibility(View.GONE);
					subtitleView.setVisibility(View.GONE);
					actionLayout.setVisibility(View.GONE);
				}
			}
			toolbar.startAnimation(fadeInAnimation);
		}

		/**
		 * Actions start disabled because nothing is selected yet; updateSelectionCount enables
		 * them as items are picked.
		 */
		public void enterSelectionMode() {
			if (!isSelectionMode()) {
				setSelectionMode(true);
				subtitleView.setText("0 " + getString(R.string.count));
				updateToolbar();
				downloadButton.setEnabled(false);
				shareButton.setEnabled(false);
				deleteButton.setEnabled(false);
			}
		}

		public void exitSelectionMode() {
			if (isSelectionMode()) {
				setSelectionMode(false);
				// Restores the header set's title in the subtitle, which selection mode had
				// replaced with the count.
				if (headerMediaSet != null) {
					subtitleView.setText(headerMediaSet.getTitle());
				}
				updateToolbar();
			}
		}

		@Override
		public void onBackPressed() {
			if (isSelectionMode()) {
				exitSelectionMode();
			} else {
				super.onBackPressed();
			}
		}

		@SuppressLint("NewApi")
		public boolean isActivityDestroyed() {
			// Activity.isDestroyed exists from API 17; older releases fall back on the flag kept
			// by onDestroy and onResume.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				return super.isDestroyed();
			} else {
				return destroyed;
			}
		}

		/**
		 * Batch state shared by onClick and the operation callbacks: finishOperation acts once
		 * failedCount plus completedCount reaches pendingCount, the number of selected items.
		 */
		private int pendingCount = 0;
		private int failedCount = 0;
		private int completedCount = 0;
		private int pendingActionId = 0;

		private ArrayList<MediaListItem> selectedItems = null;
		/**
		 * Holds the DataItems returned by finished operations, plus share items that needed no
		 * operation.
		 */
		private ArrayList<DataItem> completedItems = null;

		public void onClick(View clickView) {

			// Entering selection needs no selected items, so it is handled before the selection
			// check.
			if (clickView.getId() == R.id.select) {
				enterSelectionMode();
				return;
			}

			ArrayList<MediaListItem> items = getItems();

			if (items == null || items.size() == 0) {
				return;
			}

			// Counters are reset for every action, including tagging, which gets no operation
			// callbacks.
			pendingCount = items.size();
			failedCount = 0;
			completedCount = 0;
			pendingActionId = clickView.getId();
			selectedItems = items;
			completedItems = new ArrayList<DataItem>();

			switch (clickView.getId()) {
				case R.id.action_tagswitch:
					// Every selected item is cast to MediaItem, and its Media goes to
					// ClusterEditActivity under request code 1, handled in onActivityResult.
					List<Media> medias = new ArrayList<Media>();
					for (MediaListItem item : items) {
						medias.add(((MediaItem)item.media).getMedia());
					}
					Intent intent = new Intent(this, ClusterEditActivity.class);
					intent.putExtra("media_array", (Parcelable[]) medias.toArray(new Media[medias.size()]));

					startActivityForResult(intent, 1);
					break;

				case R.id.download:
					showLoadingDialog();
					// The listener is registered before enqueueing so no callback can arrive
					// unheard.
					operations.addListener(this);
					for (MediaListItem item : items) {
						operations.enqueue(item.media, 10);
					}

					break;

				case R.id.share:
					showLoadingDialog();
					operations.addListener(this);
					for (MediaListItem item : items) {
						// Only media type 2 needs an operation; other items count as done at once.
						// For example, with 3 items of which one is type 2, the loop leaves
						// completedCount at 2, and the third callback completes the batch. If no
						// item is type 2, the last iteration reaches pendingCount and finishes
						// directly.
						if (item.media.getMediaType() == 2) {
							operations.enqueue(item.media, 40);
						} else {
							completedCount++;
							completedItems.add(item.media);
							if (completedCount == pendingCount) {
								finishOperation();
							}
						}
					}
					break;

				case R.id.delete:
					// The first storage choice is preselected; choosing No closes the dialog
					// without registering the listener or enqueueing anything.
					final String[] items_array = getResources().getStringArray(
							R.array.delete_media_storage);
					new android.support.v7.app.AlertDialog.Builder(this)
							.setTitle(R.string.delete_media_storage_title)
							.setSingleChoiceItems(items_array, 0, null)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int which) {

											showLoadingDialog();

											// Position 0 maps to storage mode 0 and any other
											// position to 1; the mode goes with each enqueued item
											// as its extra.
											int storageMode = ((android.support.v7.app.AlertDialog) dialog)
													.getListView()
													.getCheckedItemPosition() == 0 ? 0 : 1;
											operations.addListener(LocationDateViewActivity.this);
											// Uses the selectedItems field captured at click time,
											// since the dialog answers later.
											for (MediaListItem item : selectedItems) {
												operations
														.enqueueWithExtra(
																item.media,
																20,
																Integer.valueOf(storageMode));
											}
                                            // The toast appears right after enqueueing, before any
                                            // operation reports back.
                                            Toast.makeText(LocationDateViewActivity.this,R.string.delete_toast,Toast.LENGTH_SHORT).show();
										}
									}).
							setNegativeButton(android.R.string.no, null)
							.create().show();

					break;
			}
		}

		/**
		 * Called with the current count; each action's enabled state is recomputed from the whole
		 * selection.
		 */
		public void updateSelectionCount(int selectedCount) {
			subtitleView.setText(selectedCount + " " + getString(R.string.count));

			downloadButton.setEnabled(canDownload());
			shareButton.setEnabled(canShare());
			deleteButton.setEnabled(canDelete());
		}

		private void showLoadingDialog() {
			// Only one loading dialog exists at a time; later calls while it is shown do nothing.
			if (loadingDialog == null) {
				loadingDialog = new AlertDialog.Builder(LocationDateViewActivity.this)
						.create();
				loadingDialog.setCancelable(false);
				loadingDialog.setCanceledOnTouchOutside(false);
				loadingDialog.show();
				// The custom layout is set after show(), because AlertDialog installs its own
				// content when it is first shown.
				loadingDialog.getWindow().setContentView(R.layout.loading);
			}
		}

		private void hideLoadingDialog() {
			// Clearing the counters ends the batch, so stray callbacks cannot reach pendingCount
			// again until the next action.
			pendingCount = 0;
			failedCount = 0;
			completedCount = 0;
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
				loadingDialog = null;
			}
		}

	    public void shareUris(ArrayList<Uri> uris) {
	        // Expects at least one URI: several use ACTION_SEND_MULTIPLE with the whole list, one
	        // uses ACTION_SEND with a single stream.
	        boolean isMultiple = uris.size() > 1;
	        String action = isMultiple ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND;
	        Intent shareIntent = new Intent(action);
	        if (isMultiple) {
				shareIntent.putExtra(Intent.EXTRA_STREAM, uris);
			} else {
	            shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
	        }
	        try {
	            shareIntent.setType("image/*");
	            // The read grant lets the receiving app open content URIs from the FileProvider.
	            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	            startActivity(Intent.createChooser(
	                    shareIntent, getResources().getText(R.string.share).toString()));
	        } catch (Exception ex) {
	        }
	    }

		/**
		 * Nothing happens until every selected item is completed or failed. Then a delete reloads
		 * the set and a share sends the completed files; a download needs no extra step. Every
		 * finished batch then removes the listener, hides the dialog and leaves selection mode.
		 */
		private void finishOperation() {
			if (failedCount + completedCount == pendingCount) {
				if (completedCount > 0) {
					if (R.id.delete == pendingActionId) {
						Log.i("operation", "delete suc");
						loadMedia();
					} else if (R.id.share == pendingActionId) {
						ArrayList<Uri> uris = new ArrayList<Uri>();
						for (DataItem media : completedItems) {
							MediaItem item = (MediaItem) media;
							File file = new File(item.getFilePath());
							Uri temp_uri;
							try {
								temp_uri = FileProvider.getUriForFile(this, "com.priravel.fileproviderforjs.fileprovider", file);
							} catch (Exception ex) {
								temp_uri = Uri.fromFile(file);
							}
							if (temp_uri != null) {
								uris.add(temp_uri);
							}
						}
						shareUris(uris);
					}
				} else {
					Log.i("Operation", "just operation fail!!!");
				}
				operations.removeListener(this);
				hideLoadingDialog();
				exitSelectionMode();
			}
		}

		// Operations Callbacks
		@Override
		public void onOperationAdded(OperationManager.Operation operation) {

		}

		@Override
		public void onOperationFailed(
				OperationManager.Operation operation, int error) {
			// Each failure counts toward the total, so a batch where every item fails still closes
			// the dialog.
			failedCount++;
			finishOperation();
		}

		@Override
		public void onOperationFinished(
				OperationManager.Operation operation, DataItem media) {
			completedCount++;
			// The finished DataItem is kept so a share batch can build its URIs from it.
			completedItems.add(media);
			finishOperation();
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Request code 1 comes from the tagging action. Selection is turned off directly here
			// rather than through exitSelectionMode, so the subtitle is not restored from the
			// header set.
			if (requestCode == 1 &&
				resultCode == RESULT_OK) {
				if ((data != null) && (data.getBooleanExtra("extra_need_update_list_in_tag", false) || data.getBooleanExtra("extra_exist_update", false))) {
					Toast.makeText(this, R.string.tag_caution_apply_later, Toast.LENGTH_LONG).show();
				}
				setSelectionMode(false);
				updateToolbar();
			} else if (requestCode == 2 &&
					resultCode == RESULT_OK) {
				if ((data != null) && (data.getBooleanExtra("extra_need_update_list_in_tag", false))) {
					Toast.makeText(this, R.string.tag_caution_apply_later, Toast.LENGTH_LONG).show();
				}
			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
