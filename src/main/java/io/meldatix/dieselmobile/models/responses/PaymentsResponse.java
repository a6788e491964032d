/*
 * List of PaymentModel entries with the inherited success flag and message.
 */
package io.meldatix.dieselmobile.models.responses;

import io.meldatix.dieselmobile.models.PaymentModel;

import java.util.List;

public class PaymentsResponse extends BaseErrorResponse
{
	public List<PaymentModel> payments;
}
