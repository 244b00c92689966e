/*
 * Shows a web page in a WebView under a title bar, taking the URL and title from the launching
 * intent. An integer resource decides which of two buttons is shown, and both buttons only trigger
 * back navigation.
 */
package com.telviren.idg.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.idcapture.CaptureOrder;

import res.IntegerIds;
import res.LayoutIds;
import res.ViewIds;

import util.ViewUtils;

public class WebViewActivity extends AppCompatActivity {
    public WebView webView;
    public ImageView leftButton;
    public ImageView rightButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.WEBVIEW);
        Intent intent = getIntent();
        // Either extra may be null. A null title leaves the title text empty, and a missing or
        // empty URL loads the fixed policy page instead.
        String url = intent.getStringExtra("extra.URL");
        String title = intent.getStringExtra("extra.TITLE");

        webView = findViewById(ViewIds.WEB_VIEW);
        leftButton = findViewById(ViewIds.LEFT_BUTTON);
        rightButton = findViewById(ViewIds.RIGHT_BUTTON);
        TextView textView = findViewById(ViewIds.TITLE_TEXT);

        textView.setText(title);
        webView.setVerticalScrollbarOverlay(true);
        webView.setHorizontalScrollbarOverlay(true);
        // A wide viewport lets pages with a viewport meta tag lay out at their declared width. DOM
        // storage lets pages use localStorage and sessionStorage.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDomStorageEnabled(true);

        if (!ViewUtils.isEmpty(url)) {
            webView.loadUrl(url);
        } else {
            webView.loadUrl("https://policy.example/vi/policy");
        }
        // Only the values matching FIRST or SECOND change visibility. With FIRST the right button
        // shows, with SECOND the left one does, and any other value leaves both as the layout
        // defines them.
        if (this.getResources().getInteger(IntegerIds.NAV_MODE) == CaptureOrder.FIRST.getValue()) {
            leftButton.setVisibility(View.GONE);
            rightButton.setVisibility(View.VISIBLE);
        } else if (this.getResources().getInteger(IntegerIds.NAV_MODE) == CaptureOrder.SECOND.getValue()) {
            leftButton.setVisibility(View.VISIBLE);
            rightButton.setVisibility(View.GONE);
        }

        rightButton.setOnClickListener(new WebViewBackClickListener(this));
        leftButton.setOnClickListener(new WebViewNavClickListener(this));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        rightButton = null;
        leftButton = null;
        webView = null;
    }
}
