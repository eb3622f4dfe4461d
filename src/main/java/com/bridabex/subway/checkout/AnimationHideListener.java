/*
 * Hides the given view once its animation ends by setting its visibility to 8 (View.GONE), so it
 * no longer takes layout space; start and repeat events do nothing.
 */
package com.bridabex.subway.checkout;

import android.view.View;
import android.view.animation.Animation;

final class AnimationHideListener
    implements Animation.AnimationListener
{

    public AnimationHideListener(SubmitOrderActivity activity,View view)
    {
        this.activity = activity;
        
        this.view = view;
    }

    public final void onAnimationEnd(Animation animation)
    {
        view.setVisibility(8);
    }

    public final void onAnimationRepeat(Animation animation)
    {
    }

    public final void onAnimationStart(Animation animation)
    {
    }

    final SubmitOrderActivity activity;
	View view;
}
