package com.bridabex.subway.settings;

/**
 * Payment method codes of an order's settings (CheckoutValidator.getPaymentMethodCode maps the
 * stored names "Cash", "Credit Card", "AccountReceivable", "Payroll" to them).
 */
public final class PaymentType {
	public static final int UNKNOWN = -1;
	public static final int NONE = 0;
	public static final int CASH = 1;
	public static final int CREDIT_CARD = 2;
	public static final int ACCOUNT_RECEIVABLE = 3;
	public static final int PAYROLL = 4;
}
