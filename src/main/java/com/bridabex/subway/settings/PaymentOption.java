/*
 * Describes one payment method by code, label, description and whether it can be selected.
 * Instances come only from create, because the constructor is private.
 */
package com.bridabex.subway.settings;

import com.bridabex.subway.service.Localizer;

public final class PaymentOption {
	/**
	 * Translated once, when the class is first initialized.
	 */
	public static final String PAYMENT_CASH = Localizer.translate("Cash", "Cash");
	
	public int code;
	public String label;
	public String description;
	public boolean selectable;
	
	public static PaymentOption create(int code, String label, String description, boolean selectable){
		PaymentOption paymentOption = new PaymentOption();
		paymentOption.code = code;
		paymentOption.label = label;
		paymentOption.description = description;
		paymentOption.selectable = selectable;
		
		return paymentOption;
	}
	
	private PaymentOption(){
		
	}
}
