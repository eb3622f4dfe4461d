/*
 * An ImageView showing a black star that is visible only while an animation runs on it. As that
 * animation starts or ends, it updates the starImage background of its StoreDetailActivity. A
 * highlighted star sets starImage to the star drawable when it finishes; a plain one sets it to
 * star_black when it begins.
 */
package com.bridabex.subway.locator;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bridabex.subway.R;

final class StarView extends ImageView {
    final StoreDetailActivity activity;

    boolean highlighted = false;

    public StarView(StoreDetailActivity activity, Context context) {
        super(context);
        this.activity = activity;
        this.setBackgroundResource(R.drawable.star_black);
        // Starts hidden; only onAnimationStart makes it visible.
        this.setVisibility(View.INVISIBLE);
    }

    /**
     * Creates a highlighted star; the byte argument only selects this overload.
     */
    public StarView(StoreDetailActivity activity, Context context, byte highlighted) {
        this(activity, context);
        this.highlighted = true;
    }

    @Override
    protected final void onAnimationEnd() {
        super.onAnimationEnd();

        // Hiding the view and clearing its animation after the end returns it to its invisible
        // resting state.
        this.setVisibility(View.INVISIBLE);
        this.clearAnimation();
        if (highlighted) {
            activity.starImage.setBackgroundResource(R.drawable.star);
        }
    }

    @Override
    protected final void onAnimationStart() {
        super.onAnimationStart();

        this.setVisibility(View.VISIBLE);
        if (!highlighted) {
            activity.starImage.setBackgroundResource(R.drawable.star_black);
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
