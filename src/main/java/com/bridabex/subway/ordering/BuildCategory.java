package com.bridabex.subway.ordering;

/**
 * Kind of item the build view assembles (BuildViewActivity.foodCategoryType). It picks the
 * layer images of the food items and the layer options built for them. DEFAULT is the sub
 * sandwich, the fallback kind.
 */
public final class BuildCategory {
    public static final int DEFAULT = 0;
    public static final int SALAD = 1;
    public static final int GIANT_SUB = 2;
    public static final int SMALL = 3;
    public static final int FOUR_INCH = 4;
    public static final int PIZZA = 5;
    public static final int FLATIZZA = 6;

    private BuildCategory() {
    }
}
