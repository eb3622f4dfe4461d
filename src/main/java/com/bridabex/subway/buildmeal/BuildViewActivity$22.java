/*
 * Runs a pizza box sequence in two phases. At animation start it sets the base layer's cheese pair
 * (plain and melted) if a cheese item exists, then the toppings and bread without the flag
 * setImages gets as true elsewhere. At animation end it moves the layer container up and brings in
 * the visible box front and back. When the up move ends, BuildViewActivity$22$1 starts the down
 * move, and when that ends, BuildViewActivity$22$2 puts the front and top images on the box.
 */
package com.bridabex.subway.buildmeal;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.bridabex.subway.R;

final class BuildViewActivity$22
        implements android.view.animation.Animation.AnimationListener {

    public final void onAnimationEnd(Animation animation) {
        Animation animation1 = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.build_pizza_translate_up);
        Animation animation2 = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.build_pizza_translate_in);
        Animation animation3 = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.build_pizza_translate_down);
        // Fill-after keeps the container at each move's end position instead of snapping back, so
        // down starts where up stopped.
        animation1.setFillAfter(true);
        animation3.setFillAfter(true);
        activity.layerContainer.startAnimation(animation1);
        activity.boxFrontLayer.setVisibility(View.VISIBLE);
        activity.boxBackLayer.setVisibility(View.VISIBLE);
        // The 200 ms offset delays the box entry, and one animation object is given to both box
        // layers.
        animation2.setStartOffset(200L);
        activity.boxFrontLayer.startAnimation(animation2);
        activity.boxBackLayer.startAnimation(animation2);
        // The down animation goes to the up animation's listener, so it starts only when up ends.
        animation1.setAnimationListener(new BuildViewActivity$22$1(this, animation3));
        animation3.setAnimationListener(new BuildViewActivity$22$2(this));
    }

    public final void onAnimationRepeat(Animation animation) {
    }

    public final void onAnimationStart(Animation animation) {
        if (activity.cheeseOrderItem != null) {
            String s = "";
            String s2 = activity.getLayerImageName(activity.cheeseOrderItem.foodItem);
            // With quantity 3, a name like x_%d_pizza_layer_1.png becomes x_3_pizza_layer_1.png.
            if (s2.contains("%d"))
                s2 = String.format(s2, new Object[] { Integer.valueOf(activity.cheeseOrderItem.quantity) });
            // Use the melted variant of the cheese layer as the second image
            if (s2.contains(",")) {
                // Text after the first comma is dropped; a name without _pizza_layer_1 leaves both
                // array entries the same.
                s2 = s2.substring(0, s2.indexOf(","));
                s = s2.replace("_pizza_layer_1", "_melted_pizza_layer_1");
            } else {
                s = s2.replace("_pizza_layer_1", "_melted_pizza_layer_1");
            }
            String as[] = { s2, s };
            ((BaseLayerView) activity.baseLayer).setLayerImages(as);
        }

        ((BaseLayerView) activity.baseLayer).setToppingImages(toppingImages);
        ((SingleItemView) activity.breadLayer).setImages(breadImages, false);
    }

    BuildViewActivity$22(BuildViewActivity ingredients, String as[], String as1[], String as2[],
            String as3[]) {
        activity = ingredients;
        toppingImages = as;
        breadImages = as1;
        frontImages = as2;
        topImages = as3;
    }

    final BuildViewActivity activity;
    final String breadImages[];
    final String frontImages[];
    final String toppingImages[];
    final String topImages[];
}
