package io.meldatix.dieselmobile.models;

import com.google.gson.annotations.SerializedName;

/**
 * All amounts and dates are kept as the strings the server sends; nothing here parses them.
 */
public class PaymentReceipt {

    @SerializedName("reason")
    public String reason = "";
    @SerializedName("transaction_id")
    public String transactionId;
    @SerializedName("masked_pan")
    public String maskedPan;
    @SerializedName("account_number")
    public String accountNumber;
    @SerializedName("order_id")
    public String orderId;
    @SerializedName("transaction_date")
    public String transactionDate;
    @SerializedName("total_before_tax")
    public String totalBeforeTax;
    @SerializedName("grand_total")
    public String grandTotal;
    @SerializedName("estimated_tax")
    public String estimatedTax;
}
