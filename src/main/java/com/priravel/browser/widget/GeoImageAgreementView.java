/*
 * Inflates an agreement screen with two checkboxes, two underlined link texts, a tip image and an
 * agree button, and gives the host listener hooks plus checkbox getters. Nothing here ties the
 * checkboxes to the agree button, so the host's agree listener has to read isCheckbox1Checked and
 * isCheckbox2Checked itself. Only a Context constructor exists, so the view is built in code and
 * cannot be inflated from an XML layout.
 */
package com.priravel.browser.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.priravel.browser.R;

import jp.co.milarix.util.LocaleUtils;

public class GeoImageAgreementView extends LinearLayoutCompat {
    private Button agreeButton;
    private ImageView tutorialTip;


    private CheckBox checkbox1;
    private TextView linkText3;
    private CheckBox checkbox2;
    private TextView linkText4;
       /**
     * GeoImageAgreementViewコンストラクタ
     *
     * @param context コンテキスト
     */
    public GeoImageAgreementView(Context context) {
        super(context);

        // Every getter and setter below uses views found during this call, so it must finish
        // before any of them is called.
        initViews();
    }

       /**
     * checkbox1の状態を取得する
     *
     * @return チェックされている場合true/チェックされていない場合false
     */
    public boolean isCheckbox1Checked() {
        return checkbox1.isChecked();
    }

    /**
     * checkbox2の状態を取得する
     *
     * @return チェックされている場合true/チェックされていない場合false
     */
    public boolean isCheckbox2Checked() {
        return checkbox2.isChecked();
    }

    /**
     * linkText3がクリックされたときに呼ばれるリスナーをセットする
     *
     * @param listener リンクのクリックリスナー
     */
    public void setOnClickLinkText3Listener(OnClickListener listener) {
        linkText3.setOnClickListener(listener);
    }

    /**
     * linkText4がクリックされたときに呼ばれるリスナーをセットする
     *
     * @param listener リンクのクリックリスナー
     */
    public void setOnClickLinkText4Listener(OnClickListener listener) {
        linkText4.setOnClickListener(listener);
    }

    /**
     * 同意ボタンがクリックされたときに呼ばれるリスナーをセットする
     *
     * @param listener 同意ボタンのクリックリスナー
     */
    public void setOnClickAgreeListener(OnClickListener listener) {
        agreeButton.setOnClickListener(listener);
    }

    /**
     * Viewにデータをセットする
     */
    private void initViews() {
        // Passing this as root makes the layout's views children of this LinearLayoutCompat, which
        // is what lets the findViewById calls below find them.
        View.inflate(getContext(), R.layout.geo_and_img_agreement, this);

        tutorialTip = (ImageView) findViewById(R.id.tutorial_tip);
        checkbox1 = (CheckBox) findViewById(R.id.tutorial_checkbox1);
        linkText3 = (TextView) findViewById(R.id.linkview3);
        checkbox2 = (CheckBox) findViewById(R.id.tutorial_checkbox2);
        linkText4 = (TextView) findViewById(R.id.linkview4);

        agreeButton = (Button) findViewById(R.id.agree);

        //小技铃图片根据语言改变
        if (!LocaleUtils.defaultLocale().getLanguage().equals("ja")) {
            // When the default language is not Japanese, the drawable at index 1 of the
            // tutorial_tip array replaces the image; in Japanese the image set in the layout
            // stays.
            TypedArray arrays = getResources().obtainTypedArray(R.array.tutorial_tip);
            tutorialTip.setImageDrawable(arrays.getDrawable(1));
            // The drawable is read before recycling because a recycled TypedArray must not be used
            // again.
            arrays.recycle();
        }

        //アンダーラインをセットする
        SpannableString text = new SpannableString(getResources().getString(R.string.tutorial_agreement_checkbox2));
        // The span runs from 0 to the string's length, so the whole link text is underlined.
        text.setSpan(new UnderlineSpan(), 0, text.length(), 0);
        linkText3.setText(text);
        SpannableString text1 = new SpannableString(getResources().getString(R.string.tutorial_agreement_checkbox3));
        text1.setSpan(new UnderlineSpan(), 0, text1.length(), 0);
        linkText4.setText(text1);
    }
}
