/*
 * A plain stand-in for the PayPal MEP checkout library, which is not served.
 * It charges nothing and answers unpaid unless a test's own call sets it paid
 * (PayPal.setPaidForTesting). This class only holds what the app sets.
 */
package com.paypal.android.MEP;

import java.math.BigDecimal;

public class PayPalPayment {

	private BigDecimal subtotal;
	private String currencyType;
	private String recipient;
	private String merchantName;

	public void setSubtotal(BigDecimal subtotal) {
		this.subtotal = subtotal;
	}

	public BigDecimal getSubtotal() {
		return subtotal;
	}

	public void setCurrencyType(String currencyType) {
		this.currencyType = currencyType;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

}
