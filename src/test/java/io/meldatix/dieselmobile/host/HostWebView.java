/*
 * Replays a postUrl call as real HTTP traffic on a background thread and reports progress to the
 * WebView's client on the main looper. load posts the form once, reads each response, and keeps
 * fetching while the body holds a meta refresh. Each page gets onPageStarted before its request,
 * then onPageFinished, or onReceivedError on an I/O failure, which ends loading.
 */
package io.meldatix.dieselmobile.host;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host's part of a WebView, which loads nothing under Robolectric: a form that the app posts with postUrl
 * (DemirPayActivity's bank page) is sent over HTTP, and HTTP redirects and meta refreshes are followed as a
 * browser follows them. The WebViewClient hears of each page's start and finish (or of a failed connection),
 * on the main looper. Registered in robolectric.properties.
 */
@Implements(WebView.class)
public class HostWebView extends ShadowWebView {
    /**
     * Group 1 takes the text after url= up to the next quote or >, so content="0; url=A?b=1"
     * yields A?b=1.
     */
    private static final Pattern REFRESH = Pattern.compile(
            "(?i)<meta[^>]*http-equiv=[\"']?refresh[\"']?[^>]*content=[\"']?\\s*\\d+\\s*;\\s*url=([^\"'>]+)");

    @RealObject
    private WebView webView;

    /**
     * Every client callback is posted through this handler so it runs on the main looper.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    @Implementation
    protected void postUrl(final String url, final byte[] postData) {
        // Loading runs off the main thread so the blocking HTTP calls don't stall the looper that
        // delivers the callbacks.
        new Thread(() -> load(url, postData)).start();
    }

    private void load(String url, byte[] postData) {
        // The cap of ten pages ends a chain of pages that keep refreshing to one another.
        for (int pages = 0; url != null && pages < 10; pages++) {
            final String started = url;
            main.post(() -> client().onPageStarted(webView, started, null));
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                if (postData != null) {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(postData);
                    }
                }
                // Codes of 400 and above are read from the error stream, which may be null, in
                // which case the page counts as empty.
                InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
                String page = in == null ? "" : read(in);
                // getURL gives the address after any HTTP redirects the connection followed, so
                // the client hears where the chain ended.
                final String finished = connection.getURL().toString();
                main.post(() -> client().onPageFinished(webView, finished));
                Matcher refresh = REFRESH.matcher(page);
                // For url=A?b=1&amp;c=2 the next request goes to A?b=1&c=2; with no refresh, url
                // becomes null and the loop stops.
                url = refresh.find() ? refresh.group(1).trim().replace("&amp;", "&") : null;
                // Only the first request is a POST; refreshed pages are fetched with GET.
                postData = null;
            } catch (IOException e) {
                main.post(() -> client().onReceivedError(webView, WebViewClient.ERROR_CONNECT, e.toString(), started));
                return;
            }
        }
    }

    private WebViewClient client() {
        WebViewClient client = getWebViewClient();
        // A fresh client absorbs the callbacks when none is set.
        return client != null ? client : new WebViewClient();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
