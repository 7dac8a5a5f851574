/*
 * Lets the user register, list and delete home locations on a Google map. Once the map is ready, a
 * blocking loading dialog stays up until HomeStore calls back, and the callback picks ShowHome if
 * any address is stored and AddHome otherwise. In AddHome, map taps, a typed search or the current
 * location move one placement marker and fill the address field, and the add button stores that
 * point unless it lies within about 0.2 miles of a saved one. ShowHome lists saved places with one
 * map marker each, and rows can be selected or deleted. The list rows and the markers are both
 * built from homeStore.getAddresses() in the same order, so a row position indexes its marker.
 */
package com.priravel.browser;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.priravel.browser.data.HomeStore;
import com.priravel.browser.data.PlaceInfo;
import com.priravel.browser.util.AddressResolver;
import com.priravel.browser.widget.ConfirmDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.milarix.jsbv.client.PreHomeResult;
import jp.co.milarix.jsbv.geo.service.GeocodingService;

/**
 * 「自宅の地域」
 *
 */
public class MyHomeActivity extends BaseActivity implements OnMapReadyCallback,
    HomeStore.HomeStoreListener {

  private Toolbar toolbar;
  private ListView addressList;
  private HomeListAdapter listAdapter;
  private Button searchButton;
  private Button addButton;
  private GoogleMap map;
  private Geocoder geocoder;
  /** 現在の状態 */
  private HomeMode mode = HomeMode.AddHome;
  /** 一覧で選択中の自宅の位置 */
  private int selectedIndex;

  /** 自宅マーカー */
  private ArrayList<Marker> markers = new ArrayList<Marker>();
  /**
   * Bound to the main looper so the location worker thread and showToast can post UI work back to
   * the main thread.
   */
  private Handler handler = new Handler(Looper.getMainLooper());
  private EditText searchText;
  private TextView titleView;
  private ImageView plusButton;
  private TextView messageView;
  private AddressResolver addressResolver;
  /**
   * Non-null only while the loading dialog is shown; it is set back to null when the dialog is
   * dismissed.
   */
  private AlertDialog loadingDialog;

  /**
   * The single placement marker used in AddHome, kept apart from markers; clearMarkers and
   * refreshMarkers never remove it, and setMode only toggles its a(...) flag.
   */
  private Marker homeMarker;
  private HomeStore homeStore;

  /** MyHomeActivityを起動するintentのキー */
  private static final String EXTRA_PRE_HOME_RESULT = "com.priravel.browser.MyHomeActivity.EXTRA_PRE_HOME_RESULT";
  
  /**
   * The mode decides which views updateViewVisibility shows and whether map taps move the
   * placement marker.
   */
  private enum HomeMode {
    /** 追加しているモード */
    AddHome,
    /** リスト表示モード */
    ShowHome,
  }

	@Override
	protected void onCreate(@Nullable final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addressResolver = new AddressResolver(getApplicationContext());
		geocoder = new Geocoder(getApplicationContext());
		homeStore = new HomeStore(getApplicationContext());

		setContentView(R.layout.activity_my_home);

		// リソース解決
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		addressList = (ListView) findViewById(R.id.address_list);
		searchText = (EditText) findViewById(R.id.search_text);
		titleView = (TextView) findViewById(R.id.my_home_title);
		addButton = (Button) findViewById(R.id.add_button);
		searchButton = (Button) findViewById(R.id.search_button);
		plusButton = (ImageView) findViewById(R.id.plus_button);
		messageView = (TextView) findViewById(R.id.message_show_home);

		listAdapter = new HomeListAdapter(this, R.layout.list_item_my_home);
		addressList.setAdapter(listAdapter);

		// Must come after the findViewById calls because it dereferences those fields; it also
		// requests the map, and setup continues in onMapReady.
		setupListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Without an active connection this only warns with a toast; the screen still loads.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo nInfo = cm.getActiveNetworkInfo();
		if (null == nInfo || !nInfo.isConnected()) {
			Toast.makeText(this, R.string.message_check_communication_env, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onMapReady(final GoogleMap map) {

		this.map = map;
		// Every map tap is forwarded to onMapClicked, which ignores taps outside AddHome.
		map.a(new GoogleMap.a_2() {
			@Override
			public void a(LatLng arg0) {
				onMapClicked(arg0);
			}
		});

		// 読み込み中のダイアログを表示する。CancelableはFalseにする。
		if (loadingDialog == null) {
			// The dialog cannot be cancelled by back or an outside touch, so the screen is blocked
			// until a HomeStore callback dismisses it; the null check avoids stacking a second
			// dialog.
			loadingDialog = new AlertDialog.Builder(this).create();
			loadingDialog.setCancelable(false);
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.show();
			loadingDialog.getWindow().setContentView(R.layout.loading);
		}

		// Registers this activity as the store listener, so onHomesLoaded or onHomesFailed later
		// pick the first mode, with map already set.
		homeStore.attach(getApplicationContext(), this);
	}

	/**
	 * マップのクリック時、追加モードであればその場所にマップとマーカーを移動する。
	 * 
	 * @param latLng
	 */
	private void onMapClicked(LatLng latLng) {
		switch (mode) {
		case AddHome:
			moveMapTo(map, latLng, false);
			showAddressFor(latLng);
			break;
		case ShowHome:
			break;
		}
	}

	/**
	 * 指定した座標の住所検索を実行し、結果をテキストエリアに書き出す。
	 * 
	 * @param latLng
	 */
	private void showAddressFor(LatLng latLng) {
		// A null result leaves the search text as it was.
		Address address = addressResolver.resolve(latLng.a, latLng.b, false);
		if (address == null) {
			return;
		}
		searchText.setText(PlaceInfo.formatAddress(address));
	}

	/**
	 * Viewのモードに応じて表示ビューを切り替える。
	 */
	private void updateViewVisibility() {
		// Every view is hidden first so nothing from the previous mode stays visible, then the
		// current mode's set is shown.
		searchText.setVisibility(View.GONE);
		titleView.setVisibility(View.GONE);
		addButton.setVisibility(View.GONE);
		searchButton.setVisibility(View.GONE);
		addressList.setVisibility(View.GONE);
		plusButton.setVisibility(View.GONE);
		messageView.setVisibility(View.GONE);
		
		switch (mode) {
		case AddHome:
			searchText.setVisibility(View.VISIBLE);
			addButton.setVisibility(View.VISIBLE);
			searchButton.setVisibility(View.VISIBLE);
			break;
		case ShowHome:
			addressList.setVisibility(View.VISIBLE);
			plusButton.setVisibility(View.VISIBLE);
			titleView.setVisibility(View.VISIBLE);
			messageView.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 *ユーザが入力した住所検索を行う。
	 * 
	 * @param addressString
	 */
	private void searchAddress(String addressString) {
		try {
		  // Only the first of at most one match moves the map; no match does nothing, and an
		  // IOException from the geocoder shows the error toast.
		  List<Address> addresses = geocoder.getFromLocationName(addressString, 1);
		  if (addresses != null && addresses.size() > 0) {
		    Address first = addresses.get(0);
		    moveMapTo(map, new LatLng(first.getLatitude(), first.getLongitude()), false);
		  }
		} catch (IOException e) {
			showToast(R.string.message_error);
		}
	}

	/**
	 * 登録処理
	 * 
	 * <pre>
	 * 登録モード：マーカーの位置の住所を登録し、リストの状態へと遷移する。
	 * それ以外のモードでは何もしない。
	 * </pre>
	 */
	private void saveHome() {
		// AddHome モード以外は無視。
		if (mode != HomeMode.AddHome) {
			return;
		}
		// 起動時の引数を取得。
		PreHomeResult preHomeResult = getPreHomeResult();

		// 新規登録
		LatLng target = homeMarker.getPosition();
		Address address;
		// 登録済みの地点から約0.2マイル以上離れていれば登録
		if (isNearSavedHome(target.a, target.b)) {
			setMode(HomeMode.ShowHome);
		} else {
			address = addressResolver.resolve(target.a, target.b, false);
			if (address != null) {
				PlaceInfo placeInfo = new PlaceInfo(0, PlaceInfo
						.formatAddress(address), target.a, target.b);
				// preHomeInfoId is null when the activity was started without the PreHomeResult
				// extra.
				Long preHomeInfoId = (preHomeResult == null) ? null
						: preHomeResult.id;
				homeStore.addAddress(getApplicationContext(), placeInfo,
						preHomeInfoId);
				// 引数付きで起動された場合
				if (null != preHomeResult) {
					// When started with the extra, the screen closes after one add instead of
					// showing the list.
					Toast.makeText(getApplicationContext(), getString(R.string.message_wait_create_user_home),
							Toast.LENGTH_SHORT).show();
					// 登録後、画面を閉じる。
					finish();
				} else {
					refreshHomeList();
					setMode(HomeMode.ShowHome);
				}
			} else {
				// No address could be resolved for the marker position, so nothing is stored.
				showToast(R.string.message_error);
			}
		}
	}

	/**
	 * 自宅地点を削除する
	 * 
	 * @param index 削除する自宅の登録順
	 */
	private void confirmDelete(final int index) {
		final ConfirmDialog dialog = new ConfirmDialog(this);
		dialog.setTitle(R.string.my_home_delete);
		dialog.setSubTitle(R.string.message_delete_my_home);
		dialog.setPositiveButton(R.string.ok, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// index is the row position; markers and rows are rebuilt from the store
				// afterwards, and an empty list sends the screen back to AddHome.
				homeStore.removeAddress(getApplicationContext(), index);
				refreshMarkers();
				if (refreshHomeList() == false) {
					setMode(HomeMode.AddHome);
				}
				dialog.dismiss();
			}
		});
		dialog.setNegativeButton(R.string.cancel, new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
  /**
   * 自宅の地点を選択した状態にし、その場所を中心にマップを移動する。
   * 
   * @param index
   */
  private void selectHome(int index) {
    // index must be a valid row position; it also indexes markers because both lists come from the
    // same getAddresses order.
    Marker marker = markers.get(index);
    selectedIndex = index;
    fitCameraToMarkers(marker.getPosition());
  }

	/**
	 * 地点リストビューのアダプタ
	 *
	 */
	private class HomeListAdapter extends ArrayAdapter<PlaceInfo> {

		HomeListAdapter(Context context, @LayoutRes int resource) {
			super(context, resource);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A recycled row may carry another position's data and listeners, so the icon, text
			// and both click listeners are reassigned on every call.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.list_item_my_home, parent, false);
			}
			TextView address = (TextView) convertView.findViewById(R.id.address);
			Button deleteButton = (Button) convertView
					.findViewById(R.id.delete_button);
			ImageView icon = (ImageView)convertView.findViewById(R.id.icon);

			PlaceInfo placeInfo = (PlaceInfo) getItem(position);
			
			//選択された自宅にアイコンをセットする。
			if (selectedIndex == position) {
				icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.my_home_selected, null));
			} else {
				icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.my_home, null));
			}
			
			address.setText(placeInfo.name);
			deleteButton.setText(R.string.my_home_delete);
			deleteButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmDelete(position);
				}
			});

			// 行クリックで選択状態にする
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					selectHome(position);
					// Invalidating redraws all rows, moving the selected icon to the tapped row.
					listAdapter.notifyDataSetInvalidated();
				}
			});
			return convertView;
		}
	}

	private void setupListeners() {
		// Map
		MapFragment mapFragment = (MapFragment) getFragmentManager()
				.findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);

		searchText.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId,
					@Nullable KeyEvent event) {
				// A null event covers IME action buttons; with a hardware key only ACTION_DOWN is
				// accepted, so one Enter press searches once rather than on both down and up.
				if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
					if (actionId == EditorInfo.IME_ACTION_SEARCH
							|| event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
						searchAddress(searchText.getText().toString());
						((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
								.hideSoftInputFromWindow(
										searchText.getWindowToken(),
										InputMethodManager.HIDE_NOT_ALWAYS);
						// Returning true consumes the action so the IME does not also handle it.
						return true;
					}
				}
				return false;
			}
		});

		toolbar.setNavigationOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The back arrow always reports RESULT_OK, whether or not anything was added.
				setResult(RESULT_OK);
				finish();
			}
		});

		addButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				saveHome();
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(searchText.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
		// Kept disabled until moveMapTo places the marker, which guarantees saveHome reads a
		// non-null homeMarker.
		addButton.setEnabled(false);

		searchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				searchAddress(searchText.getText().toString());
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(searchText.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});

		plusButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				resetToAddMode();
			}
		});
	}

	private double toRadians(double d) {
		return d * Math.PI / 180;
	}

	private double toDegrees(double r) {
		return r * 180 / Math.PI;
	}

  /**
   * 地球上の二地点間の距離をマイルで求める。
   *
   * @param lat1
   * @param lng1
   * @param lat2
   * @param lng2
   * @return
   */
  private double distanceMiles(double lat1, double lng1, double lat2,
      double lng2) {
    // Spherical law of cosines; the clamp keeps rounding for identical or antipodal points (a
    // product slightly above 1 or below -1) from making acos return NaN.
    double d_radian = Math.acos(Math.max(-1.0, Math.min(1.0, Math.sin(toRadians(lat1)) * Math.sin(toRadians(lat2))
        + Math.cos(toRadians(lat1)) * Math.cos(toRadians(lat2)) * Math.cos(toRadians(lng1 - lng2)))));
    // 取得した距離データを「分」と「マイル」に変換する。
    return toDegrees(d_radian) * 60 * 1.1515;
  }

	/**
	 * 登録済みの住所地点から半径約0.2マイル範囲の場所かどうかを判定する。
	 * 
	 * @param lat
	 * @param lng
	 * @return　登録済みかどうか
	 */
	private boolean isNearSavedHome(double lat, double lng) {
		// An empty list returns false; the first saved point under 0.2 miles ends the loop. 0.2
		// miles is about 0.2 / 69.09 ≈ 0.0029 degrees of arc.
		List<PlaceInfo> list = homeStore.getAddresses();
		for (PlaceInfo placeInfo : list) {
			double distance = distanceMiles(lat, lng, placeInfo.latitude,
					placeInfo.longitude);
			//約0.2マイル
			if (distance < 0.2)
				return true;
		}
		return false;
	}

  /**
	 * 自宅登録したリスト情報をリフレッシュし、リスト表示をする。
	 */
	private boolean refreshHomeList() {
		// The adapter is cleared first so reloading does not duplicate rows; the return value
		// tells confirmDelete whether any address remains.
		listAdapter.clear();
		boolean haveAddress = false;
		List<PlaceInfo> list = homeStore.getAddresses();
		for (PlaceInfo placeInfo : list) {
			listAdapter.add(placeInfo);
			haveAddress = true;
		}
		listAdapter.notifyDataSetChanged();
		return haveAddress;
	}
  
 /**
   * 指定した座標にマップを移動し、ズームレートをコントロールする。
   * 
   * @param map
   * @param latLng
   * @param animation
   */
  private void moveMapTo(GoogleMap map, LatLng latLng, boolean animation) {
    // Both paths zoom to 14; the flag only chooses between map.a and map.b. Afterwards the
    // placement marker follows and the add button is enabled.
    if (animation) {
      map.a(CameraUpdateFactory.newLatLngZoom(latLng, 14f));
    } else {
      map.b(CameraUpdateFactory.newLatLngZoom(latLng, 14f));
    }
    getHomeMarker().setPosition(latLng);
    addButton.setEnabled(true);
  }
  
  /**
   * 現在地を取得し、その座標にマップを移動する。
   * 
   * @param map
   * @throws SecurityException
   */
  private void locateCurrentPosition(final GoogleMap map)
      throws SecurityException {

    // GPSの取得可否判定
    try {
      LocationManager lManager = (LocationManager) getSystemService(LOCATION_SERVICE);
      //GPSを使用しているのみ
      if (!lManager.isProviderEnabled("gps")) {
        showToast(R.string.message_try_box);
        return;
      }
    } catch (Exception e) {
      showToast(R.string.message_try_box);
      return;
    }

    // requestLocation runs on its own thread, and the result is posted through handler because
    // moveMapTo and updateAddressField touch the map and views; showToast posts itself, so the
    // null branch can call it directly.
    new Thread(new Runnable() {
      @Override
      public void run() {
        final Location location = GeocodingService
            .requestLocation(MyHomeActivity.this.getApplicationContext());

        if (location != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
              moveMapTo(map, latLng, true);
              updateAddressField(latLng);
            }
          });
        } else {
          showToast(R.string.message_try_box);
        }
      }
    }).start();
  }
	/**
	 * 指定した座標の住所を逆引きし、検索テキストにセットする。
	 * 
	 * @param latLng
	 */
	private void updateAddressField(LatLng latLng) {
		Address address = addressResolver.resolve(latLng.a, latLng.b, false);
		if (address == null) {
			return;
		}
		searchText.setText(PlaceInfo.formatAddress(address));
	}

	/**
	 * メインスレッドでトースト表示を行う。
	 */
	private void showToast(final int message) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(MyHomeActivity.this, message,
						Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onHomesLoaded() {
		//読み込み中のダイアログを消す。
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
		// 自宅が登録されているか否かで処理を分岐
		List<PlaceInfo> addresses = homeStore.getAddresses();
		boolean haveAddress = (0 != addresses.size());
		if (haveAddress) {
			setMode(HomeMode.ShowHome);
		} else {
			setMode(HomeMode.AddHome);
		}
	}

	@Override
	public void onHomesFailed() {
		//読み込み中のダイアログを消す。
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
		
		// After a failure the mode is still chosen from whatever getAddresses returns at this
		// point.
		showToast(R.string.message_error);
		// 自宅が登録されているか否かで処理を分岐
		List<PlaceInfo> addresses = homeStore.getAddresses();
		boolean haveAddress = (0 != addresses.size());
		if (haveAddress) {
			setMode(HomeMode.ShowHome);
		} else {
			setMode(HomeMode.AddHome);
		}
	}

  /**
   * 自宅登録用のマーカを取得する
   * 
   * @return
   */
  private Marker getHomeMarker() {
    // Requires map to be set, so this is only valid after onMapReady; the marker starts at (0, 0)
    // and is moved by moveMapTo.
    if (homeMarker == null) {
      MarkerOptions opts = new MarkerOptions();
      opts.position(new LatLng(0, 0));
      homeMarker = map.addMarker(opts);
    }
    return homeMarker;
  }

  /**
   * 自宅マーカーをクリアする。
   */
  private void clearMarkers() {
    // Removes only saved-home markers from the map; homeMarker is not in this list.
    for (Marker marker : markers) {
      marker.remove();
    }
    markers.clear();
  }

	/**
	 * 登録済みの自宅から自宅マーカーを作り直す。
	 */
	private void refreshMarkers() {
		List<PlaceInfo> list = homeStore.getAddresses();

		ArrayList<Marker> markers = new ArrayList<Marker>();

		// The old markers are removed from the map before the field is replaced, so no saved-home
		// marker is left behind unreferenced.
		for (Marker marker : this.markers) {
			marker.remove();
		}
		this.markers = markers;

		for (PlaceInfo placeInfo : list) {
			LatLng latLng = new LatLng(placeInfo.latitude, placeInfo.longitude);
			MarkerOptions marker = new MarkerOptions();
			marker.position(latLng);
			Marker marker2 = map.addMarker(marker);
			marker2.setPosition(latLng);
			marker2.a(true);
			// Markers are added in getAddresses order, which keeps markers.get(i) matching list
			// row i.
			markers.add(marker2);
		}
		this.markers = markers;
	}

	/**
	 * 自宅マーカー全体がMapに収まるように調整する。指定があればその座標を中心にする。
	 * 
	 * @param optionalBound
	 */
	private void fitCameraToMarkers(LatLng optionalBound) {
		// One marker is centred at zoom 14 and optionalBound is ignored; it can only be that same
		// point. With none, the camera is left unchanged. With two or more, all markers are fitted
		// with 100 px padding, then the camera re-centres on optionalBound and keeps that fitted
		// zoom; selecting row 2 of 3 fits all three and then centres on the second.
		if (markers.size() == 1) {
			map.b(CameraUpdateFactory.newLatLngZoom(markers.get(0).getPosition(), 14));
		} else if (markers.size() == 0) {
			// do nothing
		} else {
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			for (Marker marker : markers) {
				builder.include(marker.getPosition());
			}
			CameraUpdate update = CameraUpdateFactory.newLatLngBounds(builder.build(), 100);
			map.b(update);
			if (optionalBound != null) {
				map.b(CameraUpdateFactory.newLatLng(optionalBound));
			}
		}
	}

	/**
	 * モードを変更する。
	 * 
	 * @param mode
	 */
	private void setMode(@NonNull HomeMode mode) {
		this.mode = mode;
		switch (this.mode) {
		case AddHome:
			// Before onMapReady map is null, so only the view visibility changes.
			if (map != null) {
				clearMarkers();
				//起動時の引数を取得する。
				PreHomeResult preHomeResult = getPreHomeResult();
				// Without the launch extra the current location seeds the marker; with it, the
				// extra's lat and lon are used.
				if (preHomeResult == null) {
					//現在地取得
					locateCurrentPosition(map);
				} else {
					//引数の座標lat ,lonを使う。
					LatLng latLng = new LatLng(preHomeResult.lat, preHomeResult.lon);
					moveMapTo(map, latLng, true);
					updateAddressField(latLng);
				}
				// The placement marker's a(...) flag is true in AddHome and false in ShowHome.
				getHomeMarker().a(true);
			}
			break;
		case ShowHome:
			if (map != null) {
				// -1 matches no row, so the list starts with no home highlighted.
				selectedIndex = -1;
				getHomeMarker().a(false);
				refreshMarkers();
				refreshHomeList();
				fitCameraToMarkers(null);
			}
			break;
		}
		// Runs even when map is null, so the views always match the mode.
		updateViewVisibility();
	}

  /**
   * 自宅の追加モードに切り替える。
   */
  private void resetToAddMode() {
    setMode(HomeMode.AddHome);
  }

	/**
	 * GoogleMap 住所登録する場合のPreHomeResultを取得する。
	 * 
	 * @return
	 */
	@Nullable
	private PreHomeResult getPreHomeResult() {
		// Null when the activity was started without the extra; it is read fresh from the intent
		// on each call.
		return (PreHomeResult) getIntent().getParcelableExtra(
				EXTRA_PRE_HOME_RESULT);
	}
}
