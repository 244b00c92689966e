/*
 * Click handler for the right-hand button that runs the web view screen's back navigation through
 * onBackPressed.
 */
package com.telviren.idg.sdk.activity;

import android.view.View;

public class WebViewBackClickListener implements View.OnClickListener {
    public final WebViewActivity webViewActivity;

    public WebViewBackClickListener(WebViewActivity webViewActivity) {
        this.webViewActivity = webViewActivity;
    }

    @Override
    public void onClick(View v) {
        webViewActivity.onBackPressed();
    }
}
