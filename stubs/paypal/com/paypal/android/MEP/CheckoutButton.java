/*
 * A plain stand-in for the PayPal MEP checkout library, which is not served.
 * It charges nothing and answers unpaid unless a test's own call sets it paid
 * (PayPal.setPaidForTesting). This is a plain button that says what it does.
 */
package com.paypal.android.MEP;

import android.content.Context;
import android.widget.Button;

public class CheckoutButton extends Button {

	public CheckoutButton(Context context) {
		super(context);
		setText("Pay with PayPal");
	}

}
