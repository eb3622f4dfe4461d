/*
 * When an animation ends, fills the build layers with new images. The base layer gets the cheese
 * item's plain and melted pair, and only if a cheese item is set. It also gets the toppings, and
 * the bread and toasted bread layers get the arrays kept by the constructor. The start and repeat
 * callbacks do nothing.
 */
package com.bridabex.subway.buildmeal;

import android.view.animation.Animation;

final class BuildViewActivity$11
        implements android.view.animation.Animation.AnimationListener {

    public final void onAnimationEnd(Animation animation) {
        if (activity.cheeseOrderItem != null) {
            String s = "";
            String s2 = activity.getLayerImageName(activity.cheeseOrderItem.foodItem);
            // A %d placeholder takes the cheese quantity, e.g. quantity 2 turns
            // x_%d_sub_layer_1.png into x_2_sub_layer_1.png.
            if (s2.contains("%d"))
                s2 = String.format(s2, new Object[]{
                        Integer.valueOf(activity.cheeseOrderItem.quantity)
                });
            // Use the melted variant of the cheese layer as the second image
            if (s2.contains(",")) {
                // Only the text before the first comma is kept; if the name has no _sub_layer_1,
                // replace returns it unchanged and both entries are equal.
                s2 = s2.substring(0, s2.indexOf(","));
                s = s2.replace("_sub_layer_1", "_melted_sub_layer_1");
            } else {
                s = s2.replace("_sub_layer_1", "_melted_sub_layer_1");
            }
            String as[] = {
                    s2, s
            };
            ((BaseLayerView) activity.baseLayer).setLayerImages(as);
        }
        ((BaseLayerView) activity.baseLayer).setToppingImages(toppingImages);
        ((SingleItemView) activity.breadLayer).setImages(breadImages, true);
        ((SingleItemView) activity.toastedBreadLayer).setImages(toastedImages, true);
    }

    public final void onAnimationRepeat(Animation animation) {
    }

    public final void onAnimationStart(Animation animation) {
    }

    BuildViewActivity$11(BuildViewActivity ingredients, String as[], String as1[], String as2[]) {
        activity = ingredients;
        toppingImages = as;
        breadImages = as1;
        toastedImages = as2;
    }

    final BuildViewActivity activity;
    final String breadImages[];
    final String toastedImages[];
    final String toppingImages[];
}
