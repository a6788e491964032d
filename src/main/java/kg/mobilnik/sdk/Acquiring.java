/*
 * Single shared entry point to the payment API: the first getInstance call reads the API base URL
 * from resources into Utils.API_URL, and each method sends one JSON POST through RequestService.
 * The success and error callbacks are passed on unchanged, so callers get the server reply
 * directly. MobilnikActivity calls createOrder first to get a payment_id, and then calls sendOtp
 * and payWithMobilnik with that id.
 */
package kg.mobilnik.sdk;

import android.content.Context;

import org.json.JSONObject;

public class Acquiring {
    private static Acquiring instance;
    /**
     * Result codes that MobilnikActivity passes to setResult when it finishes.
     */
    public static final int MOBILNIK_CANCELED = 0;
    public static final int MOBILNIK_ERROR = -1;
    public static final int MOBILNIK_SUCCESS = 1;

    /**
     * Only the first call's context is used; later calls return the same instance and ignore their
     * argument.
     */
    public static Acquiring getInstance(Context context) {
        if (instance == null) instance = new Acquiring(context);
        return instance;
    }

    private Context context;

    private Acquiring(Context context) {
        Utils.API_URL = context.getApplicationContext().getResources().getString(R.string.api_url);
        this.context = context;
    }

    void createOrder(String jwt, Then success, Then error) {
        JSONObject params = new JSONObject();
        Utils.safePut(params, "jwt", jwt);
        new RequestService().post("open/acquiring.create_order/", params).then(success).error(error);
    }

    void sendOtp(String paymentId, String phonenumber, Boolean isSms, Then success, Then error) {
        JSONObject params = new JSONObject();
        Utils.safePut(params, "payment_id", paymentId);
        Utils.safePut(params, "phonenumber", phonenumber);
        Utils.safePut(params, "is_sms", isSms);
        new RequestService().post("open/user.send_otp/", params).then(success).error(error);
    }

    void payWithMobilnik(String paymentId, String phonenumber, String sms, Then success, Then error) {
        JSONObject params = new JSONObject();

        Utils.safePut(params, "payment_id", paymentId);

        Utils.safePut(params, "phonenumber", phonenumber);

        // The "otp" key is left out entirely when sms is null, rather than being sent as null.
        if (sms != null) Utils.safePut(params, "otp", sms);

        new RequestService().post("open/acquiring.pay_order/", params).then(success).error(error);
    }

}
