package com.bridabex.subway.checkout;

/**
 * Which checkout trail steps are already complete (CheckoutValidator.validateOrder(order,
 * settings)); CheckoutIntentFactory skips those screens.
 */
public final class CheckoutState
{
  public boolean hasCustomerInfo;
  public boolean hasStore;
  public boolean hasTime;
  public boolean hasPaymentType;
}
