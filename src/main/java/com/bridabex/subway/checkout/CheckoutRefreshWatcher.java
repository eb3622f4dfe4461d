/*
 * Text watcher that, once each edit to its field is done, calls
 * CheckoutActivity.onFieldTextChanged with the stored activity; the before and during callbacks do
 * nothing.
 */
package com.bridabex.subway.checkout;

import android.text.Editable;
import android.text.TextWatcher;

final class CheckoutRefreshWatcher
  implements TextWatcher
{
  final CheckoutActivity activity;

  /**
   * The byte argument is never read; it only picks this overload, which hands off to the private
   * constructor.
   */
  CheckoutRefreshWatcher(CheckoutActivity activity, byte ignored)
  {
    this(activity);
  }

  private CheckoutRefreshWatcher(CheckoutActivity activity)
  {
    this.activity = activity;
  }

  public final void afterTextChanged(Editable editable)
  {
	  CheckoutActivity.onFieldTextChanged(activity);
  }

  public final void beforeTextChanged(CharSequence charsequence, int i, int j, int k)
  {
  }

  public final void onTextChanged(CharSequence charsequence, int i, int j, int k)
  {
  }
}
