/*
 * Keeps the checkout email field and the new-customer email field matched and refreshes the
 * activity's button states, with the copy direction chosen by mode.
 */
package com.bridabex.subway.checkout;

import android.text.Editable;
import android.text.TextWatcher;

final class SyncTextWatcher implements TextWatcher
{
  final CheckoutActivity activity;
  private int mode;

  SyncTextWatcher(CheckoutActivity activity, int mode, byte ignored)
  {
    this(activity, mode);
  }

  private SyncTextWatcher(CheckoutActivity activity, int mode)
  {
    this.activity = activity;
    this.mode = mode;
  }

  public final void afterTextChanged(Editable editable)
  {
    String newCustomerEmail = this.activity.newCustomerEmailField.getText().toString();
    String email = this.activity.emailField.getText().toString();
    // Mode 1 copies emailField into newCustomerEmailField, mode 3 copies the other way, mode 2
    // only refreshes the buttons, and any other mode does nothing; both fields are read on every
    // call, and the editable argument is not used.
    switch (this.mode)
    {
    case 1:
      // setText fires the other field's watcher; once both texts match, this equality check stops
      // the copying from bouncing back and forth.
      if (!newCustomerEmail.equals(email))
        this.activity.newCustomerEmailField.setText(email);
      break;
    case 2:
      break;
    case 3:
      if (!newCustomerEmail.equals(email))
        this.activity.emailField.setText(newCustomerEmail);
      this.activity.updateButtonStates();
      return;
    default:
      return;
    }
    this.activity.updateButtonStates();
  }

  public final void beforeTextChanged(CharSequence s, int start, int count, int after)
  {
  }

  public final void onTextChanged(CharSequence s, int start, int before, int count)
  {
  }
}
