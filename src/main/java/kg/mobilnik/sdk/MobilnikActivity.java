/*
 * Payment screen started with the extras "sum", "by_card" and "jwt". It shows either the phone
 * flow or the card flow, and at the same time creates an order whose reply fills payment_id. The
 * phone flow sends an OTP first and pays with the code on a second press; a received SMS can fill
 * in the code and submit it. The card flow hands payment_id to CardScanner and moves between two
 * step panels. Every outcome ends in sendResult, which finishes with an Acquiring result code and
 * an "error" extra.
 */
package kg.mobilnik.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public class MobilnikActivity extends AppCompatActivity implements CardScanner.CardScannerInterface, SMSReceiver.SmsReceiveListener {

    public static int REQUEST_CODE = 967;
    /**
     * payment_id stays null until the createOrder reply arrives, so a login or scan started before
     * then sends a null id.
     */
    private String sum, payment_id, phone, otp;
    private boolean isCard;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private CardScanner.CardScannerCallback cardScanCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobilnik);

        sum = getIntent().getStringExtra("sum");

        isCard = getIntent().getBooleanExtra("by_card", false);

        // Picks which layout is shown before the order request is sent; the two flows use
        // different views.
        if (isCard) payCard(); else payMobilnik();

        createOrder(getIntent().getStringExtra("jwt"));

        // Looked up after the first request is sent, which is why showBusy and hideBusy check it
        // for null.
        mSwipeRefreshLayout = findViewById(R.id.swipe_refresh);

    }

    /**
     * A failed order finishes the activity through the shared error handler with MOBILNIK_ERROR.
     */
    private void createOrder(String jwt) {
        Acquiring.getInstance(this).createOrder(jwt, new Then() {
            @Override
            public boolean run(JSONObject result) {
                payment_id = (String) Utils.safeGet(result, "payment_id", null);
                return false;
            }
        }, error);
    }


    public void payMobilnik() {
        findViewById(R.id.content_login).setVisibility(View.VISIBLE);
        EditText p = findViewById(R.id.phoneNumber);
        p.setText("");
    }

    /**
     * Two-step button: while the SMS layout is hidden it sends an OTP to the typed phone, and once
     * the SMS layout is visible it pays with the typed code.
     */
    public void login(View view) {

        if (findViewById(R.id.smsLayout).getVisibility() != View.VISIBLE) {

            phone = ((EditText)findViewById(R.id.phoneNumber)).getText().toString();

            // Counts characters, not digits: "12345678" (8) is rejected with a toast, while 9 or
            // more pass.
            if (phone.length() <9 ) {toast("Номер телефона должен состоять как минимум из 9 цифр"); return; }

            // The false is the isSms flag; otpSuccess then switches the screen to code entry.
            Acquiring.getInstance(this).sendOtp(payment_id, phone, false, otpSuccess, otpError);

            showBusy();

        } else {

            otp = ((EditText)findViewById(R.id.smsCode)).getText().toString();

            if (otp.length()>0) {

                // A successful payment finishes through success, while a failure only shows a
                // toast and leaves the user on the code screen.
                Acquiring.getInstance(this).payWithMobilnik(payment_id, phone, otp, success, smsError);

                showBusy();

            } else toast("Введите код из СМС, высланный на указанный номер");

        }
    }


    /**
     * Switches to the code-entry layout with an empty field and a relabelled button, which makes
     * the next login call take the payment branch.
     */
    private Then otpSuccess = new Then() {

        @Override
        public boolean run(JSONObject result) {
            findViewById(R.id.phoneLayout).setVisibility(View.GONE);
            findViewById(R.id.smsLayout).setVisibility(View.VISIBLE);

            ((EditText)findViewById(R.id.smsCode)).setText("");

            ((Button)findViewById(R.id.loginBtn)).setText("Оплатить");

            hideBusy();

            return true;
        }
    };


    /**
     * getString throws when "message" is missing, so the exception's text is shown instead.
     */
    private Then otpError = new Then() {
        @Override
        public boolean run(JSONObject result) {
            hideBusy();
            try{
                toast(result.getString("message"));
            } catch (Exception e) {toast(""+e.getLocalizedMessage());}

            return false;
        }
    };


    private Then smsError = new Then() {
        @Override
        public boolean run(JSONObject result) {
            hideBusy();
            try{
                toast(result.getString("message"));
            } catch (Exception e) {toast(""+e.getLocalizedMessage());}

            return false;
        }
    };


    /**
     * Texts of 9 or more characters keep only their last 7 as the code, e.g. a 10-character text
     * drops its first 3. It then submits through login, which pays only if the SMS layout is
     * already showing.
     */
    @Override
    public boolean OnSmsReceived(String code) {
        if (code.length()>8) {
            otp = code.substring(code.length()-7);
            EditText c = findViewById(R.id.smsCode);
            c.setText(otp);
            login(null);
        }
        return true;
    }

    public void payCard() {
        findViewById(R.id.content_card).setVisibility(View.VISIBLE);
        Button pb = findViewById(R.id.cardPay);
        pb.setEnabled(true);

        // The sum label is set only for a non-empty "sum" extra.
        if (sum != null && sum.length()>0) {
            TextView t = findViewById(R.id.sum);
            t.setText("Сумма: "+sum+" сом");
        }

        findViewById(R.id.step1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setStep(1);
            }
        });
    }

    public void startScan(View view) {
        showBusy();
        // The card flow shares the success handler, but a failure stays on this screen: it shows
        // the raw JSON and returns to step 1.
        new CardScanner(this).process(payment_id).then(success).error(new Then() {
            @Override
            public boolean run(JSONObject result) {
                hideBusy();
                toast(result.toString());
                setStep(1);
                return false;
            }
        });
    }


    /**
     * Only the panel for the given step is visible, and the indicator circles fill up to that
     * step: step 2 fills both, step 1 only the first, and 0 clears the background.
     */
    public void setStep(int step) {
        findViewById(R.id.step1).setVisibility(step == 1 ? View.VISIBLE : View.GONE);
        findViewById(R.id.step2).setVisibility(step == 2 ? View.VISIBLE : View.GONE);
        TextView v1 = findViewById(R.id.one_button);
        TextView v2 = findViewById(R.id.two_button);

        v1.setBackgroundResource(step >=1 ? R.drawable.login_pad_circle_white : 0);
        v2.setBackgroundResource(step >=2 ? R.drawable.login_pad_circle_white : 0);
    }

    private Then success = new Then() {
        @Override
        public boolean run(JSONObject result) {
            hideBusy();
            sendResult(Acquiring.MOBILNIK_SUCCESS, null);
            return true;
        }
    };

    /**
     * Falls back to "extra" when "message" is empty. A missing key makes getString throw, and the
     * exception's text is sent instead.
     */
    private Then error = new Then() {
        @Override
        public boolean run(JSONObject result) {
            hideBusy();
            try {
                String m = result.getString("message");
                if (m == null || m.length() == 0) m = result.getString("extra");

                sendResult(Acquiring.MOBILNIK_ERROR, m);

            } catch (Exception e) {
                sendResult(Acquiring.MOBILNIK_ERROR, "" + e.getLocalizedMessage());
            }

            return false;
        }
    };

    /**
     * Holds a single callback, so a second scan started before the first returns replaces it.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode, CardScanner.CardScannerCallback callback) {
        startActivityForResult(intent, requestCode);
        cardScanCallback = callback;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the activity is recreated no callback is held, and the scan's result is dropped.
        if (cardScanCallback != null) cardScanCallback.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The "error" extra is null for success and cancel, so callers read a message only with
     * MOBILNIK_ERROR.
     */
    private void sendResult(int resultCode, String m) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("error", m);
        setResult(resultCode,returnIntent);
        finish();
    }

    /**
     * Back first steps inside the current flow (SMS code to phone, or card step 2 to step 1) and
     * cancels the payment only from the first step.
     */
    public void back(View view) {
        if (!isCard && findViewById(R.id.smsLayout).getVisibility() == View.VISIBLE) {
            findViewById(R.id.smsLayout).setVisibility(View.GONE);
            findViewById(R.id.phoneLayout).setVisibility(View.VISIBLE);
        } else if (isCard && findViewById(R.id.step2).getVisibility() == View.VISIBLE) {
            findViewById(R.id.step2).setVisibility(View.GONE);
            findViewById(R.id.step1).setVisibility(View.VISIBLE);
        } else {
            sendResult(Acquiring.MOBILNIK_CANCELED, null);
        }
    }

    private void toast(String text) {
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
    }

    /**
     * Routes the system back key through the same step-aware handling as the on-screen back
     * control.
     */
    @Override
    public void onBackPressed() {
        back(null);
    }

    public void showBusy() {
        if (mSwipeRefreshLayout != null) mSwipeRefreshLayout.setRefreshing(true);
    }

    public void hideBusy() {
        if (mSwipeRefreshLayout != null) mSwipeRefreshLayout.setRefreshing(false);
    }

}
