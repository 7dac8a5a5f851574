/*
 * Shows the photo book help screen. BaseActivity's onCreate runs first, then the layout is set,
 * the toolbar gets its title, and its navigation button finishes the activity.
 */
package com.priravel.browser;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

/**
 * フォトブックの説明画面。
 */
public class PhotoBookHelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_book_help);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_photo_book_help);
        // 戻るボタンで閉じる。
        toolbar.setNavigationOnClickListener(v -> finish());
    }
}
