package io.meldatix.dieselmobile.models;

import com.google.gson.annotations.SerializedName;

/**
 * Defaults keep fields non-null when the JSON omits them, since Gson keeps field initializers on
 * classes with a no-arg constructor.
 */
public class PaymentModel {

    public String reason = "";
    public String created = "";
    public Double money = 0.0;
    public String currency = "сом";
    @SerializedName("payment_id")
    public int paymentId = 0;
    @SerializedName("show_receipt")
    public boolean showReceipt = false;
}
