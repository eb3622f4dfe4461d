/*
 * Four customer kinds, unknown through registered, each holding a fixed code from one to four.
 */
package com.bridabex.subway.checkout;

import java.io.Serializable;

public enum CustomerType implements Serializable
{ 
	SWCustomerTypeUnknown(1), 
	SWCustomerTypeGuest(2), 
	SWCustomerTypeNew(3), 
	SWCustomerTypeRegistered(4);
	 
   private CustomerType(int n) {code = n;}
   private int code;
}
