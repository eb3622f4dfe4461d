/*
 * Animation listener that sets the given view to View.GONE (the value 8) when the animation ends,
 * so the view also stops taking layout space; start and repeat events are ignored.
 */
package com.bridabex.subway.checkout;

import android.view.View;
import android.view.animation.Animation;

final class SummaryHideListener
  implements Animation.AnimationListener
{
  final CheckoutSummaryActivity activity;
  View view;

  public SummaryHideListener(CheckoutSummaryActivity activity, View view)
  {
    this.activity = activity;
    this.view = view;
  }

  public final void onAnimationEnd(Animation animation)
  {
    this.view.setVisibility(8);
  }

  public final void onAnimationRepeat(Animation animation)
  {
  }

  public final void onAnimationStart(Animation animation)
  {
  }
}
