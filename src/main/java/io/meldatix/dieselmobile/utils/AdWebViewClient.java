package io.meldatix.dieselmobile.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * Client for the advert WebViews in the lists. The progress bar is hidden once the advert has
 * loaded, and a clicked link opens outside the app instead of replacing the advert.
 */
public class AdWebViewClient extends WebViewClient {

    private Context context;
    private WebView webView;
    private ProgressBar progressBar;

    public AdWebViewClient(Context context, WebView webView, ProgressBar progressBar) {
        this.context = context;
        this.webView = webView;
        this.progressBar = progressBar;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // A recycled row may still be bound to this client; only its own WebView counts.
        if (view == webView && progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (view == webView && progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return openOutside(Uri.parse(url));
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Navigation the advert starts by itself, such as frames or script redirects, stays inside
        // it; only a tap sends the user outside.
        if (!request.hasGesture()) {
            return false;
        }
        return openOutside(request.getUrl());
    }

    private boolean openOutside(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("AdWebViewClient", "No app opens " + uri);
        }
        return true;
    }
}
