// Stand-in for the 3-D Secure authorisation dialog, part of a card-billing service that cannot be had here.
// It shows nothing and always answers "not authorised" through the listener's failure callback.
package eu.livotov.labs.android.d3s;

import android.content.Context;

import java.util.Hashtable;

public class D3SDialog {
    /** Error code of the failure answer: the card holder was not authorised. */
    private static final int NOT_AUTHORISED = 1;

    private final String url;
    private final D3SDialogListener listener;

    private D3SDialog(String url, D3SDialogListener listener) {
        this.url = url;
        this.listener = listener;
    }

    /**
     * url is the bank's 3-D Secure page; md, paReq, termUrl, okUrl and failUrl are the values that page
     * would be posted and would answer with. The stand-in keeps only the page address for its answer.
     */
    public static D3SDialog newInstance(String url, String md, String paReq, String termUrl,
                                        String okUrl, String failUrl, D3SDialogListener listener) {
        return new D3SDialog(url, listener);
    }

    public void showDialogAndAuthenticate(Context context) {
        listener.onAuthorizationFailed(NOT_AUTHORISED, "3-D Secure authorisation is not available",
                "not authorised at " + url);
    }

    public interface D3SDialogListener {
        void onAuthorizationCompleted(String mid, String transId);

        void onAuthorizationCompleted(Hashtable<String, String> table);

        void onAuthorizationFailed(int errorCode, String errorMessage, String errorDetails);
    }
}
