/*
 * Single payment receipt with the inherited status fields.
 */
package io.meldatix.dieselmobile.models.responses;

import com.google.gson.annotations.SerializedName;

import io.meldatix.dieselmobile.models.PaymentReceipt;

public class PaymentReceiptResponse extends BaseErrorResponse
{
	/**
	 * The JSON key is spelled reciept; the annotation maps it onto receipt.
	 */
	@SerializedName("reciept")
	public PaymentReceipt receipt;
}
