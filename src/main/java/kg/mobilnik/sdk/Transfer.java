package kg.mobilnik.sdk;

import android.content.Context;

import org.json.JSONObject;

/**
 * Класс перевода средств
 */
public class Transfer {
    private static Transfer instance;
    private Context context;

    /**
     * статичный метод для инициализации
     * @param context контекст из активити
     * @return Transfer object
     */
    public static Transfer getInstance(Context context) {
        if (instance == null) {
            instance = new Transfer(context);
        }
        return instance;
    }

    private Transfer(Context context) {
        Utils.API_URL = context.getApplicationContext().getResources().getString(R.string.api_url);
        this.context = context;
    }

    /**
     * метод отправки средств
     * @param phone номер телефона
     * @param otp код авторизации
     * @param to номер получателя
     * @param amount сумма перевода
     * @param success метод вызова при положительном результате
     * @param error метод вызова при отрицательном результате
     */
    public void send(String phone, String otp, String to, float amount, Then success, Then error) {
        JSONObject sender = new JSONObject();
        Utils.safePut(sender, "phonenumber", phone);
        Utils.safePut(sender, "otp", otp);

        JSONObject receiver = new JSONObject();
        Utils.safePut(receiver, "phonenumber", to);

        JSONObject json = new JSONObject();
        Utils.safePut(json, "sender", sender);
        Utils.safePut(json, "receiver", receiver);
        Utils.safePut(json, "amount", amount);
        Utils.safePut(json, "currency_id", 417);
        new RequestService()
                .post("open/transfer.order/", json)
                .then(success)
                .error(error);
    }

    /**
     * отправка otp
     * @param phone номер телефона
     * @param success метод вызова при положительном результате
     * @param error метод вызова при отрицательном результате
     */
    public void sendOtp(String phone, Then success, Then error) {

        JSONObject json = new JSONObject();
        Utils.safePut(json, "phonenumber", phone);
        Utils.safePut(json, "is_sms", true);

        new RequestService()
                .post("open/user.send_otp/", json)
                .then(success)
                .error(error);
    }

}
