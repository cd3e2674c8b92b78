/*
 * Shows a document in an in-app WebView under an optional title, which is hidden when the title
 * extra is absent.
 */
package ru.zallalin.androidmobile.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.Nullable;

import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.R;

/**
 * Документ (политика конфиденциальности, пользовательское соглашение, страница баннера) в WebView.
 * Адрес приходит в EX_DOC_URL или данными Intent; <country_code> заменяется кодом страны аккаунта
 */
public class ActivityDocs extends ActivityBasic {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_docs);
        String title = getIntent().getStringExtra("EX_DOC_TITLE");
        // EX_DOC_URL takes precedence whenever the extra is present; otherwise the Intent's data
        // URI string is used.
        String url = getIntent().hasExtra("EX_DOC_URL") ? getIntent().getStringExtra("EX_DOC_URL") : getIntent().getDataString();
        String countryCode = App.getSp().getCountryCode();

        TextView txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setText(title);
        txtTitle.setVisibility(title == null ? View.GONE : View.VISIBLE);
        WebView webView = findViewById(R.id.webView);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        webView.setWebViewClient(new WebViewClient());
        // With no country code the placeholder is removed, so "a/<country_code>/b" becomes "a//b";
        // with code de it becomes "a/de/b".
        webView.loadUrl(url.replace("<country_code>", countryCode == null ? "" : countryCode));
    }
}
