// Stand-in for PayPal's Mobile Payments Library invoice item (the fields the app sets).
package com.paypal.android.MEP;

import java.math.BigDecimal;

public class PayPalInvoiceItem {

	private String name;
	private String id;
	private BigDecimal unitPrice;
	private int quantity;

	public void setName(String name) {
		this.name = name;
	}

	public void setID(String id) {
		this.id = id;
	}

	public void setUnitPrice(BigDecimal unitPrice) {
		this.unitPrice = unitPrice;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
}
