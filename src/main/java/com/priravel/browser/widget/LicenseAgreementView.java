/*
 * Inflates a licence and KPI agreement screen with two checkboxes, two underlined link texts and
 * an agree button, and exposes checkbox state and listener hooks to the host. The agree button
 * follows only the first checkbox: each click on it enables or disables the button. The second
 * checkbox never affects the button, so the host reads it through isCheckbox2Checked.
 */
package com.priravel.browser.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.priravel.browser.R;

public class LicenseAgreementView extends LinearLayoutCompat {
    /**
     * Package-private, unlike the checkboxes, so other classes in this package can reach the
     * button and link views directly.
     */
    Button agreeButton;
    private CheckBox checkbox1;
    TextView linkLicense;
    private CheckBox checkbox2;
    TextView linkKpi;

    /**
     * LicenseAgreementViewコンストラクタ
     *
     * @param context コンテキスト
     */
    public LicenseAgreementView(Context context) {
        super(context);

        initViews();
    }

    /**
     * チェックボックス1の状態を取得する
     *
     * @return チェックボックス1のチェック状態
     */
    public boolean isCheckbox1Checked() {
        return checkbox1.isChecked();
    }

    /**
     * チェックボックス2の状態を取得する
     *
     * @return チェックボックス2のチェック状態
     */
    public boolean isCheckbox2Checked() {
        return checkbox2.isChecked();
    }

    /**
     * ライセンスリンクテキストがクリックされたときに呼ばれるリスナーをセットする
     *
     * @param listener ライセンスリンクテキストをクリックに用いるリスナー
     */
    public void setOnClickLicenseLinkTextListener(OnClickListener listener) {
        linkLicense.setOnClickListener(listener);
    }

    /**
     * KPI同意のリンクテキストがクリックされたときに呼ばれるリスナーをセットする
     *
     * @param listener KPI同意のリンクテキストをクリックに用いるリスナー
     */
    public void setOnClickKpiAgreementLinkTextListener(OnClickListener listener) {
        linkKpi.setOnClickListener(listener);
    }

    /**
     * 同意ボタンがクリックされたときに呼ばれるリスナーをセットする
     *
     * @param listener 同意ボタンをクリックに用いるリスナー
     */
    public void setOnClickAgreeButtonListener(OnClickListener listener) {
        agreeButton.setOnClickListener(listener);
    }

    /**
     * Viewにデータをセットする
     */
    private void initViews() {
        // Attaches the layout's children to this view; the findViewById calls below depend on it.
        View.inflate(getContext(), R.layout.license_and_kpi_agreement, this);

        checkbox1 = (CheckBox) findViewById(R.id.tutorial_checkbox1);
        linkLicense = (TextView) findViewById(R.id.linkview1);
        checkbox2 = (CheckBox) findViewById(R.id.tutorial_checkbox2);
        linkKpi = (TextView) findViewById(R.id.linkview2);
        agreeButton = (Button) findViewById(R.id.agree);

        //アンダーラインをセットする
        SpannableString text = new SpannableString(getResources().getString(R.string.tutorial_agreement_checkbox));
        // Underlines the full string, from index 0 to its length.
        text.setSpan(new UnderlineSpan(), 0, text.length(), 0);
        linkLicense.setText(text);
        SpannableString text1 = new SpannableString(getResources().getString(R.string.tutorial_agreement_checkbox1));
        text1.setSpan(new UnderlineSpan(), 0, text1.length(), 0);
        linkKpi.setText(text1);

        // Runs after the click has toggled the box, so isChecked is the new state: checking
        // enables agree and unchecking disables it. Until the first click, the button keeps
        // whatever enabled state the layout gives it.
        checkbox1.setOnClickListener(view -> agreeButton.setEnabled(((CheckBox) view).isChecked()));

    }
}
