/*
 * A plain stand-in for the PayPal MEP checkout library, which is not served.
 * It charges nothing and answers unpaid unless a test's own call sets it paid
 * (setPaidForTesting).
 */
package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;

public class PayPal {

	private static PayPal instance = null;
	private static boolean paid = false;

	private PayPal() {
	}

	public static PayPal initWithAppID(Context context, String appId, int env) {
		if (instance == null) {
			instance = new PayPal();
		}
		return instance;
	}

	public static PayPal getInstance() {
		return instance;
	}

	/** Only tests call this; without it every checkout is cancelled. */
	public static void setPaidForTesting(boolean isPaid) {
		paid = isPaid;
	}

	static boolean isPaidForTesting() {
		return paid;
	}

	public CheckoutButton getCheckoutButton(Context context, int style, int type) {
		return new CheckoutButton(context);
	}

	public Intent checkout(PayPalPayment payment, Context context) {
		Intent intent = new Intent(context, PayPalActivity.class);
		intent.putExtra("com.paypal.android.SUBTOTAL",
				String.valueOf(payment.getSubtotal()));
		return intent;
	}

}
