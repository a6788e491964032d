/*
 * Opens a bank payment page in a WebView by POSTing the fields of the DemirSettingsModel passed as
 * the "data" extra, then decides the result from page loads. A finished load whose URL matches
 * okUrl ends with RESULT_OK, and one matching failUrl ends with RESULT_ERROR. Load errors set
 * RESULT_ERROR but leave the page open. Up, the close menu item and Back all ask for confirmation
 * before finishing with RESULT_CANCELED. A non-cancelable progress dialog covers each page load.
 */
package io.meldatix.dieselmobile.views;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.models.DemirSettingsModel;

import org.apache.http.util.EncodingUtils;

public class DemirPayActivity extends BaseActivity {

    WebView webView;

    DemirSettingsModel data;

    ProgressDialog pd;

    Toolbar toolbar;

    public static int REQUEST_CODE = 5;
    /**
     * A custom result code returned beside RESULT_OK and RESULT_CANCELED, which callers compare
     * against; neither static here is final.
     */
    public static int RESULT_ERROR = 5;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demir_pay);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.textColorPrimary));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(R.string.popolnit_balans);
        }

        pd = new ProgressDialog(this);
        // The dialog cannot be dismissed by the user, so it stays up until onPageFinished or an
        // error callback dismisses it.
        pd.setCancelable(false);
        pd.setMessage(getString(R.string.loading));

        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // This user agent is sent with every request this WebView makes.
        webView.getSettings().setUserAgentString("DieselMobile Android");
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // Runs on every page start, redirects included, so several starts can come before
                // one finish; the isShowing checks guard each dismiss.
                pd.show();
                Log.d("Demir", "onPageStarted: " + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                Log.d("Demir", "onPageFinished: " + url);

                // The comparison is exact apart from case, so a URL with extra query parameters
                // matches neither okUrl nor failUrl. data is always set before postUrl starts a
                // load.
                if (url.equalsIgnoreCase(data.okUrl)) {
                    setResult(RESULT_OK);
                    finish();
                } else if (url.equalsIgnoreCase(data.failUrl)) {
                    setResult(RESULT_ERROR);
                    finish();
                }
                if (pd.isShowing()) pd.dismiss();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                if (pd.isShowing()) pd.dismiss();
                Log.d("Demir", "onReceivedError: " + description);
                // Records the error without finishing; if a later load reaches okUrl, RESULT_OK
                // replaces it.
                setResult(RESULT_ERROR);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                if (pd.isShowing()) pd.dismiss();
                Log.d("Demir", "onReceivedError: " + error.toString());
                setResult(RESULT_ERROR);
            }
        });

        data = getIntent().getParcelableExtra("data");
        if (data != null) {
            // The fields are joined in this fixed order into one form-style body, using '&'
            // between pairs; each value is percent-encoded, so '+', '&', '=' and spaces survive.
            final String postData =
                    "islemtipi=" + Uri.encode(data.islemtipi) +
                            "&oid=" + Uri.encode(data.oid) +
                            "&refreshtime=" + data.refreshtime +
                            "&clientid=" + Uri.encode(data.clientid) +
                            "&rnd=" + Uri.encode(data.rnd) +
                            "&currency=" + Uri.encode(data.currency) +
                            "&storetype=" + Uri.encode(data.storetype) +
                            "&lang=" + Uri.encode(data.lang) +
                            "&taksit=" + Uri.encode(data.taksit) +
                            "&amount=" + Uri.encode(data.amount) +
                            "&hash=" + Uri.encode(data.hash) +
                            "&failUrl=" + Uri.encode(data.failUrl) +
                            "&okUrl=" + Uri.encode(data.okUrl) +
                            "&accountNumber=" + Uri.encode(data.account_number);
            Log.d(getClass().getSimpleName(), "webview: " + data.bank_base_url);
            // Loads bank_base_url as a POST whose body is the UTF-8 bytes of postData.
            webView.postUrl(data.bank_base_url, EncodingUtils.getBytes(postData, "UTF8"));
        } else {
            // Without data there is nothing to submit, so the screen ends with RESULT_ERROR before
            // any page loads.
            setResult(RESULT_ERROR);
            finish();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_demir, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.close:
                // The listener given here sets RESULT_CANCELED and finishes. Returning true
                // consumes the item, so the base class never handles Up.
                showSimpleAlert(R.string.attention, R.string.are_you_sure_cancel_payment, R.string.no, R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // super is never called, so Back neither closes the screen directly nor walks the
        // WebView's history; it only asks for confirmation.
        showSimpleAlert(R.string.attention, R.string.are_you_sure_cancel_payment, R.string.no, R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
