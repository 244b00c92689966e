/*
 * Click handler for the left-hand button. Like the right-hand one, it calls onBackPressed on the
 * web view screen.
 */
package com.telviren.idg.sdk.activity;

import android.view.View;

public class WebViewNavClickListener implements View.OnClickListener {
    public final WebViewActivity webViewActivity;

    public WebViewNavClickListener(WebViewActivity webViewActivity) {
        this.webViewActivity = webViewActivity;
    }

    @Override
    public void onClick(View v) {
        webViewActivity.onBackPressed();
    }
}
