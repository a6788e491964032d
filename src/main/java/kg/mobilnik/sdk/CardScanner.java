/*
 * Card payment flow. process opens the card.io scanner through the host activity's
 * CardScannerInterface. A scan result is turned into card JSON, and pay posts it to the pay_order
 * endpoint. If the reply has a "3durl", a D3SDialog runs 3-D Secure and reports back through the
 * D3SDialogListener methods, which commit the card. Every outcome ends in the success or error
 * Then. Because replies arrive later, then() and error() are chained right after process(), before
 * any result can call goDone or goError.
 */
package kg.mobilnik.sdk;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import eu.livotov.labs.android.d3s.D3SDialog;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.Hashtable;

import org.json.JSONObject;

public class CardScanner implements D3SDialog.D3SDialogListener {
    public static final int SCAN_REQUEST_CODE = 200;
    /**
     * The host activity; process casts it to CardScannerInterface, and the progress and step calls
     * apply only when it is a MobilnikActivity.
     */
    FragmentActivity listener;
    String payment;
    private Then success;
    private Then error;
    /**
     * Taken from the pay reply's "acquiring.id" before the 3-D Secure dialog opens, and sent back
     * later by the table-based commit.
     */
    Object acquiringId;
    /** Hands a request's failed reply (an error result, no connection) to goError. */
    private final Then replyError = new Then() {
        @Override
        public boolean run(JSONObject result) {
            goError(result);
            return false;
        }
    };

    public CardScanner(FragmentActivity context) {
        listener = context;
    }

    public CardScanner process(String payment) {

        this.payment = payment;

        // Asks card.io for the expiry date and CVV as well as the number, because hasCard reads
        // all three. The logo and PayPal icon are hidden and the app theme is kept.
        Intent scanIntent = new Intent(listener, CardIOActivity.class);

        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_SCAN_EXPIRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_RETURN_CARD_IMAGE, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_CAPTURED_CARD_IMAGE, true);

        scanIntent.putExtra(CardIOActivity.EXTRA_USE_PAYPAL_ACTIONBAR_ICON, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true);

        scanIntent.putExtra(CardIOActivity.EXTRA_KEEP_APPLICATION_THEME, true);

        ((CardScannerInterface) listener).startActivityForResult(scanIntent, SCAN_REQUEST_CODE, new CardScannerCallback() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {

                // A cancelled scan or a result without scan data skips payment and only clears the
                // busy state, so neither success nor error runs.
                if (requestCode == SCAN_REQUEST_CODE && data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {

                    if (listener instanceof MobilnikActivity) ((MobilnikActivity) listener).setStep(2);

                    CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);

                    hasCard(scanResult);
                }
                if (listener instanceof MobilnikActivity) {((MobilnikActivity) listener).hideBusy();}
            }
        });

        return this;
    }


    public CardScanner then(Then then) {
        success = then;
        return this;
    }

    public CardScanner error(Then then) {
        error = then;
        return this;
    }

    public void hasCard(CreditCard scanResult) {
        JSONObject card = new JSONObject();
                Utils.safePut(card, "type", scanResult.getCardType().name);
                Utils.safePut(card, "card", scanResult.cardNumber);
                // Pads the month to two digits, e.g. an expiryMonth of 3 becomes "03"; the year is
                // sent as the number card.io returns.
                String month = Utils.padLeft("" + scanResult.expiryMonth, '0', 2);
                Utils.safePut(card, "month", month);
                Utils.safePut(card, "year", scanResult.expiryYear);
                Utils.safePut(card, "cvv", scanResult.cvv);
        pay(card);
    }

    @Override
    public void onAuthorizationCompleted(String mid, String transId) {
        JSONObject params = new JSONObject();
        Utils.safePut(params, "TransId", transId);
        // The reply to this commit goes straight to goDone; unlike the other commit, its status is
        // not checked.
        new RequestService().post("user/card.commit/", params).then(new Then() {
            @Override
            public boolean run(JSONObject jsonObject) {
                goDone(jsonObject);
                return true;
            }
        }).error(replyError);
    }

    @Override
    public void onAuthorizationCompleted(Hashtable<String, String> table) {
        JSONObject params = new JSONObject();
        Utils.safePut(params, "acquiring_id", acquiringId);
        JSONObject args = new JSONObject();
        // Copies every entry the 3-D Secure dialog returned into "args", sent alongside the
        // acquiring id saved by pay.
        for (String key : table.keySet()) Utils.safePut(args, key, table.get(key));
        Utils.safePut(params, "args", args);
        new RequestService().post("open/card.commit/", params).then(new Then() {
            @Override
            public boolean run(JSONObject jsonObject) {
                // A reply that has a status counts as failed unless that status equals 1:
                // {"status":0} goes to goError, while {"status":1} or a reply with no status goes
                // to goDone.
                if (jsonObject.has("status") && !Utils.safeGet(jsonObject, "status", 0).equals(1)) goError(jsonObject);
                else goDone(jsonObject);
                return false;
            }
        }).error(replyError);
    }

    @Override
    public void onAuthorizationFailed(int errorCode, String errorMessage, String errorDetails) {
        // Only the message reaches the caller, wrapped as {"message": errorMessage}; the error
        // code and details are dropped.
        goError(errorMessage);
    }

    public void pay(JSONObject card) {
        JSONObject params = new JSONObject();
        Utils.safePut(params, "card", card);
        Utils.safePut(params, "payment_id", payment);
        new RequestService().post("open/acquiring.pay_order/", params).then(new Then() {
            @Override
            public boolean run(JSONObject result) {
                // Same status rule as the table commit. A successful reply without "3durl"
                // completes the payment at once; with it, the card needs 3-D Secure first.
                if (result.has("status") && !Utils.safeGet(result, "status", 0).equals(1)) goError(result);
                else {

                    if (!result.has("3durl")) {goDone(result);return true;}

                    JSONObject receipt = (JSONObject) Utils.safeGet(result, "acquiring", null);

                    acquiringId = Utils.safeGet(receipt, "id", null);

                    JSONObject _3dparams = (JSONObject) Utils.safeGet(result, "3dparams", null);

                    // The dialog gets the bank URL, the MD, PaReq and TermUrl fields, and the OK
                    // and fail URLs from "3dparams", with this scanner as the listener for the
                    // result.
                    D3SDialog dialog = D3SDialog.newInstance(
                            (String) Utils.safeGet(result, "3durl", null),
                            (String) Utils.safeGet(_3dparams, "MD", null),
                            (String) Utils.safeGet(_3dparams, "PaReq", null),
                            (String) Utils.safeGet(_3dparams, "TermUrl", null),
                            (String) Utils.safeGet(_3dparams, "OkUrl", null),
                            (String) Utils.safeGet(_3dparams, "FailUrl", null),
                            CardScanner.this);

                    dialog.showDialogAndAuthenticate(listener);
                }
                return true;
            }
        }).error(replyError);
    }

    private void goError(String message) {
        JSONObject result = new JSONObject();
        Utils.safePut(result, "message", message);
        goError(result);
    }

    /**
     * error() must have been called before any failure arrives, since the stored Then is run here
     * without a check; goDone has the same requirement for then().
     */
    private void goError(JSONObject result) {
        error.run(result);
    }

    private void goDone(JSONObject result) {
        success.run(result);
    }

    /**
     * Lets the host forward onActivityResult back to the scanner that started the scan.
     */
    public interface CardScannerCallback {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Implemented by the host activity: it starts the intent and keeps the callback until the
     * result comes back.
     */
    public interface CardScannerInterface {
        void startActivityForResult(Intent intent, int requestCode, CardScannerCallback callback);
    }
}
