/*
 * Parses a layer key string into LayerPlacement entries and keeps them with the bitmap and order
 * food item they belong to. Groups are split on ';' and fields on ','. For example,
 * "pan,10,20;*,30,40,90" gives two MULTIPLE placements, both keyed "pan", the second at (30,40)
 * and rotated 90.
 */
package com.bridabex.subway.ordering;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.bridabex.subway.entities.OrderFoodItemEntity;
import com.bridabex.subway.utility.Logger;

import java.util.Arrays;

@SuppressWarnings("unused")
final public class CachedLayer {

    public LayerPlacement[] placements;
    public Bitmap bitmap = null;
    public OrderFoodItemEntity orderFoodItem;
    public float scale;


    /**
     * A NumberFormatException from a bad number is logged and not rethrown. placements then keeps
     * the entries parsed before it and null for the rest.
     */
    public CachedLayer(String imageKeyString, OrderFoodItemEntity orderFoodItem, Bitmap bitmap) {
        this.orderFoodItem = orderFoodItem;
        this.bitmap = bitmap;

        this.scale = 1.0F;


        try {
            parseLayers(imageKeyString);
        } catch(NumberFormatException ex) {
            Logger.logError("Error calling FoodImageLayerInfo.parseImageString() " +
                    "NumberFormatException {...}" +
                    ".run Method params: " + Arrays.toString(new Object[]{}), ex);
        }

    }

    private void parseLayers(String imageKeyString) {
        String[] layerGroups = imageKeyString.split(";");
        this.placements = new LayerPlacement[layerGroups.length];

        // split drops trailing empty strings, so only a string made of separators, such as ";;",
        // gives zero groups. An empty string gives one group.
        if(layerGroups.length == 0) {
            return;
        }

        // Every placement gets the same type: MULTIPLE when there are two or more groups, SINGLE
        // otherwise.
        int placementType = (layerGroups.length > 1) ? LayerPlacementType.MULTIPLE : LayerPlacementType.SINGLE;
        byte j = 0;
        // Declared outside the loop so a group without its own key, such as a two-token group or a
        // "*" key, takes the previous group's key.
        String imageKey = null;

        // parse each layer group.
        for(String data : layerGroups) {
            PointF position = new PointF();
            Float rotation = 0f;
            // When a group gives no scale, it stays (0,0), not (1,1). Groups of 4 or 5 tokens set
            // only the rotation.
            PointF scale = new PointF();

            // tokens: key, x, y[, rotation[, scaleX, scaleY]]
            String[] tokens = data.split(",");
            if(tokens.length == 1) {
                imageKey = tokens[0];
            }

            // needs at least key, x and y; a key of "*" reuses the previous key.
            if(tokens.length >= 3) {

                // get the imageKey, might be null.
                if(!tokens[0].equals("*")) {
                    imageKey = tokens[0];
                }

                // x and y go through Integer.valueOf, so "10.5" throws NumberFormatException;
                // rotation and scale accept decimals.
                position.x = Integer.valueOf(tokens[1]);
                position.y = Integer.valueOf(tokens[2]);

                if(tokens.length >= 4) {
                    rotation = Float.valueOf(tokens[3]);

                    if(tokens.length == 6) {
                        // get the associated scale.
                        scale.x = Float.valueOf(tokens[4]);
                        scale.y = Float.valueOf(tokens[5]);
                    }
                }
            }

            LayerPlacement placement = new LayerPlacement(
                    this,
                    imageKey,
                    position,
                    rotation,
                    scale,
                    placementType);

            this.placements[j] = placement;
            j++;
        }
    }
}
