/*
 * Opens one of four legal or agreement pages in a WebView, chosen by the integer extra "web_index"
 * (1 to 4), in Japanese or English depending on the default locale.
 */
package com.priravel.browser;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

import jp.co.milarix.util.LocaleUtils;

public class HelpInitActivity extends BaseActivity {

	/** Web表示用View */
	private WebView webView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_init);

		webView = (WebView) findViewById(R.id.help_init);

		try {
			webView.getSettings().setJavaScriptEnabled(true);
			// Returning true after loading the URL here keeps every followed link inside this
			// WebView rather than passing it to another app.
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					view.loadUrl(url);
					return true;
				}
			});

			String loadUrl = null;
			Intent data = getIntent();
			if (data == null) {
				return;
			}

			// getInt yields 0 when the key is absent, which falls to the default branch and leaves
			// the page blank.
			int id = data.getExtras().getInt("web_index");
			// Only an exact ja_JP locale selects the Japanese pages; plain "ja" without a country,
			// or any other locale, gets English.
			boolean isJapanase = LocaleUtils.defaultLocale().equals(Locale.JAPAN);

			switch (id) {
			// ソフトウェア利用許諾条件
			case 1:
				if (isJapanase) {
					loadUrl = "https://www.help-docs.example/viewer/license_jp.html";
				} else {
					loadUrl = "https://www.help-docs.example/viewer/license_en.html";
				}
				break;
			// 利用規約
			case 2:
				if (isJapanase) {
					loadUrl = "https://www.help-docs.example/viewer/kpi_agreement_jp.html";
				} else {
					loadUrl = "https://www.help-docs.example/viewer/kpi_agreement_en.html";
				}
				break;
			// 位置情報取得および情報提供規約
			case 3:
				if (isJapanase) {
					loadUrl = "https://www.help-docs.example/viewer/geo_agreement_jp.html";
				} else {
					loadUrl = "https://www.help-docs.example/viewer/geo_agreement_en.html";
				}
				break;
			// 画像検索および画像等提供規約
			case 4:
				if (isJapanase) {
					loadUrl = "https://www.help-docs.example/viewer/img_agreement_jp.html";
				} else {
					loadUrl = "https://www.help-docs.example/viewer/img_agreement_en.html";
				}
				break;
			default:
				break;
			}

			if (null != loadUrl) {
				webView.loadUrl(loadUrl);
			}

		} catch (Exception e) {
			// Any failure during setup is only logged, so the activity stays open with whatever
			// the WebView already shows.
			Log.e("", "", e);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
