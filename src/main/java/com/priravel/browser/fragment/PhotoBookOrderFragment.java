/*
 * Builds a photo book order as JSON from the chosen photos, posts it to a web page, and turns the
 * page's scheme navigations into callbacks on the host activity. newInstance stores the uuid,
 * photo list, front photo and title in the arguments. onViewCreated reads them back,
 * buildOrderRequest assembles 31 pages, and the JSON is posted in UTF-8. OrderWebViewClient
 * intercepts the three scheme URLs and tel: links, and handleBack sends the back key through the
 * page history first. The listener is set in onAttach and cleared in onDetach.
 */
package com.priravel.browser.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.priravel.browser.R;
import com.priravel.browser.photobook.PhotoListModel;

import java.nio.charset.Charset;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoBookOrderFragment extends BaseActionFragment {
	private static final String ARG_UUID = "ARG_UUID";
	private static final String ARG_SELECTED_PHOTO_LIST = "ARG_SELECTED_PHOTO_LIST";
	private static final String ARG_FRONT_PHOTO = "ARG_FRONT_PHOTO";
	private static final String ARG_TITLE_NAME = "ARG_TITLE_NAME";

	/**
	 * These three URLs are sent to the page as urlscheme1 to urlscheme3 and also matched exactly
	 * in OrderWebViewClient, so changing one value changes both sides of the exchange.
	 */
	private static final String KITAMURA_SCHEME_ORDER_COMPLETED = "com.priravel.browser.kitamura://1";
	private static final String KITAMURA_SCHEME_MEMBER_EDIT = "com.priravel.browser.kitamura://2";
	private static final String KITAMURA_SCHEME_CANCEL_ORDER = "com.priravel.browser.kitamura://3";
	private static final String TEL_SCHEME = "tel:";

	/**
	 * Assigned in onViewCreated, and handleBack dereferences it, so handleBack must not be called
	 * before the view exists.
	 */
	private WebView webView;

	public interface PhotoBookOrderListener {
		void onPageReady();

		void dialPhone(String url);

		void onOrderDestroyed();

		void onClose();

		void onRetry();
	}

	/**
	 * Set in onAttach and null after onDetach, so callbacks are only valid between those two.
	 */
	private PhotoBookOrderListener listener;

	public static PhotoBookOrderFragment newInstance(@NonNull String uuid, @NonNull ArrayList<PhotoListModel.Photo> list, @NonNull PhotoListModel.Photo front, String frontTitle) {
		PhotoBookOrderFragment fragment = new PhotoBookOrderFragment();
		Bundle arguments = new Bundle();
		arguments.putString(ARG_UUID, uuid);
		arguments.putParcelableArrayList(ARG_SELECTED_PHOTO_LIST, list);
		arguments.putParcelable(ARG_FRONT_PHOTO, front);
		arguments.putString(ARG_TITLE_NAME, frontTitle);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host activity must implement the listener; otherwise attaching fails at once with
		// ClassCastException rather than at the first callback.
		if (!(context instanceof PhotoBookOrderListener)) {
			throw new ClassCastException(context + " must implement OnPhotoBookOrderListener");
		}
		listener = (PhotoBookOrderListener) context;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_photo_book_order, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The host is told before the WebView is configured or the POST starts, so this fires as
		// soon as the view exists, not when the page has loaded.
		listener.onPageReady();

		webView = (WebView) view.findViewById(R.id.web);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new OrderWebViewClient());

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);

		String uuid = getArguments().getString(ARG_UUID);
		ArrayList<PhotoListModel.Photo> selected = getArguments().getParcelableArrayList(ARG_SELECTED_PHOTO_LIST);
		PhotoListModel.Photo front = getArguments().getParcelable(ARG_FRONT_PHOTO);
		String frontTitle = getArguments().getString(ARG_TITLE_NAME);
		OrderRequest request = buildOrderRequest(uuid, front, frontTitle, selected);
		// The JSON goes as the POST body in UTF-8, so a non-ASCII title keeps its characters; the
		// target address comes from the kitamura_url string resource.
		webView.postUrl(getString(R.string.kitamura_url), request.json.toString().getBytes(Charset.forName("UTF-8")));
	}

	private class OrderWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (KITAMURA_SCHEME_ORDER_COMPLETED.equals(url)) {
				listener.onClose();
				return true;
			} else if (KITAMURA_SCHEME_MEMBER_EDIT.equals(url)) {
				listener.onRetry();
				return true;
			} else if (KITAMURA_SCHEME_CANCEL_ORDER.equals(url)) {
				listener.onClose();
				return true;
			} else if (url.startsWith(TEL_SCHEME)) {
				// The whole url, tel: prefix included, is handed to dialPhone.
				listener.dialPhone(url);
				return true;
			} else {
				return false;
			}
		}
	}

	@NonNull
	private OrderRequest buildOrderRequest(@NonNull String uuid, @NonNull PhotoListModel.Photo front,
										   String frontTitle, @NonNull List<PhotoListModel.Photo> selected) {
		OrderPageList pages = new OrderPageList();
		String frontUrl = "https://images.example/" + front.thumbnailPath;
		// Page 0 is the cover: the front photo with the truncated title, an empty date, and
		// enhancement left on.
		pages.addPage(0, new PageUrlJson(frontUrl), frontTitle, "", false);
		// Pages 1 to 30; missing photos are filled with a stamp image.
		for (int i = 1; i <= 30; i++) {
			String path;
			boolean enhanceOff;
			// Example: with 25 selected photos, pages 1 to 25 use selected.get(0) to get(24), and
			// pages 26 to 30 use S100stamp.jpeg with enhance_off set. With more than 30, photos
			// past the thirtieth are never read. The request always has 31 pages.
			if (selected.size() < i) {
				path = "S100stamp.jpeg";
				enhanceOff = true;
			} else {
				path = selected.get(i - 1).thumbnailPath;
				enhanceOff = false;
			}
			String url = "https://images.example/" + path;
			pages.addPage(i, new PageUrlJson(url), "", "", enhanceOff);
		}
		return new OrderRequest(uuid, KITAMURA_SCHEME_ORDER_COMPLETED, KITAMURA_SCHEME_MEMBER_EDIT, KITAMURA_SCHEME_CANCEL_ORDER, pages);
	}


	/**
	 * Back moves through the page's own history while there is any, and only closes the order
	 * through onClose once none is left.
	 */
	public void handleBack() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			listener.onClose();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// onDestroy runs before onDetach, so the listener is still set here.
		listener.onOrderDestroyed();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}


	private static class OrderRequest {
		private final JSONObject json = new JSONObject();

		private OrderRequest(String uuid, String scheme1, String scheme2, String scheme3, OrderPageList pageList) {
			try {
				json.put("uuid", uuid);
				json.put("urlscheme1", scheme1);
				json.put("urlscheme2", scheme2);
				json.put("urlscheme3", scheme3);
				json.put("page", pageList.pages);
			} catch (JSONException e) {
				// Any JSONException from put is rethrown as Error instead of being returned, so no
				// partial request is built.
				throw new Error(e);
			}
		}
	}

	private static class OrderPageList {
		private final JSONArray pages = new JSONArray();

		private void addPage(int index, PageUrlJson urlJson, String title,
							 String date, boolean enhanceIsOff) {
			try {
				JSONObject json = new JSONObject();
				json.put("number", index);
				json.put("original", urlJson.json);
				// Titles pass through truncateText, so text1 holds at most 30 characters; date is
				// stored unchanged.
				String truncated = truncateText(title);
				json.put("text1", truncated);
				json.put("text2", date);
				// The enhance_off key is written only for stamp pages; on other pages it is absent
				// rather than 0.
				if (enhanceIsOff) {
					json.put("enhance_off", 1);
				}
				pages.put(json);
			} catch (JSONException e) {
				throw new Error(e);
			}
		}

		// Cuts the text to at most 30 characters, counting character boundaries.
		private static String truncateText(String src) {
			if (src == null) {
				return "";
			}
			// A character instance counts user-perceived characters, so a letter with a combining
			// mark counts as one and is never split.
			BreakIterator boundary = BreakIterator.getCharacterInstance();
			boundary.setText(src);
			// start stays at the first boundary, so the result is always a prefix of src.
			int start = boundary.first();
			int end = boundary.next();
			int count = 0;
			while (end != BreakIterator.DONE) {
				++count;
				// Example: a 40-character title reaches count 30 with end at 30 and returns
				// substring(0, 30). A 12-character title never reaches 30 and is returned whole.
				// An empty string gives DONE at once and is returned as it is.
				if (count == 30) {
					return src.substring(start, end);
				}
				end = boundary.next();
			}
			return src;
		}
	}

	private static class PageUrlJson {
		private final JSONObject json = new JSONObject();

		private PageUrlJson(String url) {
			try {
				json.put("url", url);
			} catch (JSONException e) {
				throw new Error(e);
			}
		}
	}
}
