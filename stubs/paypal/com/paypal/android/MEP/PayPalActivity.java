/*
 * A plain stand-in for the PayPal MEP checkout library, which is not served.
 * It charges nothing and answers unpaid (RESULT_CANCELED) unless a test's own
 * call sets it paid (PayPal.setPaidForTesting): then it answers RESULT_OK with
 * a made-up pay key.
 */
package com.paypal.android.MEP;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PayPalActivity extends Activity {

	private static int payKeyCounter = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (PayPal.isPaidForTesting()) {
			payKeyCounter++;
			Intent result = new Intent();
			result.putExtra("com.paypal.android.PAY_KEY", "TEST-" + payKeyCounter);
			setResult(RESULT_OK, result);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

}
