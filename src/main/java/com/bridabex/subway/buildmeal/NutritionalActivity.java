/*
 * Fills a nutrition table for a menu or food item and sets up the header views above it. onCreate
 * takes either the menu item path, with its chosen image, overlay, fat badge and category-based
 * heading, or the food item path, then picks the matching nutrition record. The list is attached
 * to its adapter over an empty sorted map. populateRunnable fills that map about 30 ms later on
 * the main thread and notifies the adapter. A row tap restripes the visible rows and highlights
 * the tapped one, and each close goes through the overridden finish so the exit animation plays.
 */
package com.bridabex.subway.buildmeal;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bridabex.subway.CustomTextView;
import com.bridabex.subway.R;
import com.bridabex.subway.SubwayActivity;
import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.entities.FoodItemEntity;
import com.bridabex.subway.entities.MenuItemEntity;
import com.bridabex.subway.entities.NutritionEntity;
import com.bridabex.subway.service.Localizer;
import com.bridabex.subway.utility.Logger;

import java.text.DecimalFormat;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Shows the image, title and nutrition table for menuItem, or for foodItem when that is also set.
 * Both statics must be assigned before launch, and onStop clears them once the screen closes.
 */
public class NutritionalActivity extends SubwayActivity {

    public static MenuItemEntity menuItem;
    public static FoodItemEntity foodItem;

    ListView nutritionList;
    /**
     * Keyed by a running counter in populateRunnable, so the TreeMap returns rows in the order
     * they were added; the adapter is built over this same map.
     */
    SortedMap<Integer, NutritionalRow> rows;
    NutritionalAdapter adapter;
    NutritionEntity nutrition;
    private Context context;
    DecimalFormat formatter;
    {
        // Up to two decimals with trailing zeros dropped: 7.0 gives "7", 12.5 gives "12.5" and
        // 3.456 gives "3.46".
        formatter = new DecimalFormat("0.##");
    }
    Handler handler;
    {
        handler = new Handler();
    }

    /**
     * Set when foodItem is present; onCreate then shows the food item's image, title and nutrition
     * instead of the menu item's.
     */
    private boolean usingFoodItem = false;
    private boolean showDescription = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context, not this activity, is what the adapter receives as its second
        // argument.
        context = super.getApplicationContext();
        setContentView(R.layout.price_calorie_view);
        Localizer.getInstance().translateActivity(this);
        
        boolean bValid = menuItem != null;


        if (!bValid){
            Logger.logError("Unable to create activity, there isn't valid data.");
            this.finish();
            return;
        }

        if (foodItem != null) {
            usingFoodItem = true;

            // Even on the food path, the menu item's description is shown when the menu item
            // carries this flag.
            if (menuItem.flags.contains("$showFlavorDescription")) showDescription = true;
        }

        ImageView mainPicture = (ImageView) findViewById(R.id.priceCalorieImage);
        CustomTextView title = (CustomTextView) findViewById(R.id.priceCalorieTitle);
        ImageView overlay = (ImageView) findViewById(R.id.overlay_image);

        ImageView sixGrams = (ImageView) findViewById(R.id.priceCalories6Grams_Picture);
        CustomTextView description = (CustomTextView) findViewById(R.id.priceCalorieDescription);

        CustomTextView nutritionalInfoTitle = (CustomTextView) findViewById(R.id.priceCalorieTitleBreakdown);

        final CustomTextView nutritionListDescription = (CustomTextView) findViewById(R.id.priceCalorieDetails);

        if (!usingFoodItem) {
            if (menuItem.flags.contains("$6Grams")){
                // The badge's image name is itself passed through Localizer, so the translation
                // table decides which image loads.
                SubwayApplication.loadImage(sixGrams, Localizer.translate("six_grams_of_fat","six_grams_of_fat"));
            }
            else
                sixGrams.setImageResource(0);

            // Use the second comma-separated image name when there is one.
            String[] segments = menuItem.imageName.split(",");
            // Index 1 when there are two or more names, else 0: "a.png, b.png" loads "b.png",
            // while "a.png," loads "a.png" because split drops trailing empty strings.
            int end = segments.length > 1? 1 : 0;
            String image = segments[end].trim();

            SubwayApplication.loadImage(mainPicture, image);
            SubwayApplication.loadImage(overlay, menuItem.overlayImage);

            mainPicture.setScaleType(ImageView.ScaleType.FIT_CENTER);
            overlay.setScaleType(ImageView.ScaleType.FIT_CENTER);

            title.setText(menuItem.displayName);
            description.setText(menuItem.desc);

            // Capped at two lines on the menu item path; the food item path clears this text
            // instead.
            nutritionListDescription.setMaxLines(2);
            nutritionListDescription.setText(menuItem.nutrition.desc);

            String category = menuItem.category;

            // category must be non-null here; giant subs and platters get a caution heading
            // instead of the plain one.
            if (category.equals("GiantSubs") || category.equals("Platters")) {
                nutritionalInfoTitle.setText(Localizer.translate("Nutritional information may vary.","Nutritional information may vary."));
            }
            else
                nutritionalInfoTitle.setText(Localizer.translate("Nutritional info:", "Nutritional info:"));
        }
        else {
            SubwayApplication.loadImage(mainPicture, foodItem.imageName);

            title.setText(foodItem.displayName);

            if (showDescription) description.setText(menuItem.desc);

            nutritionListDescription.setText("");
            nutritionalInfoTitle.setText(Localizer.translate("Nutritional info:","Nutritional info:"));
        }

        nutritionList = (ListView) findViewById(R.id.priceCalorieList);

        // Bump the nutritional info down.
        LinearLayout.LayoutParams lp;

        // The nutritional info title
        lp = (LinearLayout.LayoutParams) ((View) nutritionalInfoTitle.getParent().getParent()).getLayoutParams();
        // 18 dp converted to pixels for this display and truncated by the int cast, so at density
        // 2.0 this is 36 px. The heading's grandparent must sit in a LinearLayout, or the cast
        // above fails.
        lp.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics());

        // The list itself
        lp = (LinearLayout.LayoutParams) ((View) nutritionList.getParent()).getLayoutParams();
        // The list's parent gets no top margin, so the heading's 18 dp is the only gap above the
        // table.
        lp.topMargin = 0;

        if (!usingFoodItem) {
            // Picked from the same source as the header, so populateRunnable reads the record that
            // matches the path taken above.
            nutrition = menuItem.nutrition;
        } else {
            nutrition = foodItem.nutrition;
        }

        // Made visible on both paths, even when the food path has just emptied it.
        nutritionListDescription.setVisibility(View.VISIBLE);


        // Starts empty and stays so until populateRunnable runs.
        rows = new TreeMap<Integer, NutritionalRow>();
        nutritionList.setDrawSelectorOnTop(true);

        adapter = new NutritionalAdapter(this, context, rows);
        nutritionList.setAdapter(adapter);

        nutritionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Even child positions get light green, odd ones transparent.
                final int[] colors = new int[] {
                    0xFFDDF3CC, 0x00000000
                };

                ViewGroup group = (ViewGroup) view.getParent();
                // Walks the row views currently inside the list, not the adapter's data, resetting
                // each to its stripe and default text colors before the tapped row is highlighted.
                for (int i = 0; i < group.getChildCount(); i++) {
                    View child = group.getChildAt(i);
                    // Striped by child position: the third child, i = 2, gets colors[0].
                    int index = i % 2;
                    child.findViewById(R.id.main_layout).setBackgroundColor(colors[index]);

                    CustomTextView key = (CustomTextView) child.findViewById(R.id.nutritionalItemDesc);
                    CustomTextView var = (CustomTextView) child.findViewById(R.id.nutritionalItemValue);

                    key.setTextColor(0xFF000000);
                    var.setTextColor(0xFF454589);

                }

                // This is our selected item
                CustomTextView key = (CustomTextView) view.findViewById(R.id.nutritionalItemDesc);
                CustomTextView var = (CustomTextView) view.findViewById(R.id.nutritionalItemValue);


                // White text on blue marks the tapped row until another tap restripes the rows.
                key.setTextColor(0xFFFFFFFF);
                var.setTextColor(0xFFFFFFFF);
                view.findViewById(R.id.main_layout).setBackgroundColor(0xFF007FEA);
            }
        });

        // The map is filled 30 ms after onCreate on the main thread, so the list is first attached
        // empty.
        nutritionList.postDelayed(populateRunnable, 30);
    }

    /**
     * The View parameter matches the signature of click handlers named in layout XML; it calls the
     * overridden finish, so the exit animation plays.
     */
    public void finish(View v)
    {
        finish();
    }

    Runnable populateRunnable = new Runnable() {
        @Override
        public void run() {
            // A record with both serving size and calories at 0 yields an empty table. Otherwise
            // these two rows come first, at keys 0 and 1, even if one of them is 0.
            if (nutrition.servingSize != 0 || nutrition.calories != 0) {
                int key = 0;

                // The unit goes in parentheses after the translated label, so a unit of "g" reads
                // "Serving Size (g)".
                rows.put(key++,new NutritionalRow(Localizer.translate("Serving Size","Serving Size") + " (" + nutrition.servingSizeUnit + ")", formatter.format(nutrition.servingSize)));
                rows.put(key++,new NutritionalRow(Localizer.translate("Calories","Calories"), formatter.format(nutrition.calories)));

                // NaN marks an absent value and gets no row; key only advances when a row is
                // added, so keys have no gaps, and if calories from fat is NaN, total fat takes
                // key 2.
                if (!Double.isNaN(nutrition.caloriesFromFat)){ rows.put(key++,new NutritionalRow(Localizer.translate("Calories from fat","Calories from fat"), formatter.format(nutrition.caloriesFromFat)));
                }
                if (!Double.isNaN(nutrition.totalFat)){ rows.put(key++,new NutritionalRow(Localizer.translate("Total fat (g)","Total fat (g)"), formatter.format(nutrition.totalFat)));
                }
                if (!Double.isNaN(nutrition.saturatedFat)){ rows.put(key++,new NutritionalRow(Localizer.translate("Saturated fat (g)","Saturated fat (g)"), formatter.format(nutrition.saturatedFat)));
                }
                if (!Double.isNaN(nutrition.transFat)){ rows.put(key++,new NutritionalRow(Localizer.translate("Trans fat (g)","Trans fat (g)"), formatter.format(nutrition.transFat)));
                }
                if (!Double.isNaN(nutrition.monounsaturatedFat)){ rows.put(key++,new NutritionalRow(Localizer.translate("Monounsaturated Fat","Monounsaturated Fat"), formatter.format(nutrition.monounsaturatedFat)));
                }
                if (!Double.isNaN(nutrition.polyunsaturatedFat)){ rows.put(key++,new NutritionalRow(Localizer.translate("Polyunsaturated Fat","Polyunsaturated Fat"), formatter.format(nutrition.polyunsaturatedFat)));
                }
                if (!Double.isNaN(nutrition.cholesterol)){ rows.put(key++,new NutritionalRow(Localizer.translate("Cholesterol (mg)","Cholesterol (mg)"), formatter.format(nutrition.cholesterol)));
                }
                if (!Double.isNaN(nutrition.sodium)){ rows.put(key++,new NutritionalRow(Localizer.translate("Sodium (mg)","Sodium (mg)"), formatter.format(nutrition.sodium)));
                }
                if (!Double.isNaN(nutrition.potassium)){ rows.put(key++,new NutritionalRow(Localizer.translate("Potassium","Potassium"), formatter.format(nutrition.potassium)));
                }
                if (!Double.isNaN(nutrition.carbohydrates)){ rows.put(key++,new NutritionalRow(Localizer.translate("Carbohydrates (g)","Carbohydrates (g)"), formatter.format(nutrition.carbohydrates)));
                }
                if (!Double.isNaN(nutrition.dietaryFiber)){ rows.put(key++,new NutritionalRow(Localizer.translate("Dietary fiber (g)","Dietary fiber (g)"), formatter.format(nutrition.dietaryFiber)));
                }
                if (!Double.isNaN(nutrition.sugars)){ rows.put(key++, new NutritionalRow(Localizer.translate("Sugars (g)","Sugars (g)"), formatter.format(nutrition.sugars)));
                }
                if (!Double.isNaN(nutrition.protein)){ rows.put(key++, new NutritionalRow(Localizer.translate("Protein (g)","Protein (g)"), formatter.format(nutrition.protein)));
                }
                if (!Double.isNaN(nutrition.vitamineA)){ rows.put(key++,new NutritionalRow(Localizer.translate("Vitamin A (%DV)","Vitamin A (%DV)"), formatter.format(nutrition.vitamineA)));
                }
                if (!Double.isNaN(nutrition.vitamineC)){ rows.put(key++,new NutritionalRow(Localizer.translate("Vitamin C (%DV)","Vitamin C (%DV)"), formatter.format(nutrition.vitamineC)));
                }
                if (!Double.isNaN(nutrition.calcium)){ rows.put(key++,new NutritionalRow(Localizer.translate("Calcium (%DV)","Calcium (%DV)"), formatter.format(nutrition.calcium)));
                }
                if (!Double.isNaN(nutrition.iron)){ rows.put(key++,new NutritionalRow(Localizer.translate("Iron (%DV)","Iron (%DV)"), formatter.format(nutrition.iron)));
                }
                if (!Double.isNaN(nutrition.vitamineE)){ rows.put(key++,new NutritionalRow(Localizer.translate("Vitamin E (%DV)","Vitamin E (%DV)"), formatter.format(nutrition.vitamineE)));
                }
                if (!Double.isNaN(nutrition.thiamin)){ rows.put(key++,new NutritionalRow(Localizer.translate("Thiamin (%DV)","Thiamin (%DV)"), formatter.format(nutrition.thiamin)));
                }
                if (!Double.isNaN(nutrition.riboflavin)){ rows.put(key++,new NutritionalRow(Localizer.translate("Riboflavin","Riboflavin"), formatter.format(nutrition.riboflavin)));
                }
                if (!Double.isNaN(nutrition.niacin)){ rows.put(key++,new NutritionalRow(Localizer.translate("Niacin (%DV)","Niacin (%DV)"), formatter.format(nutrition.niacin)));
                }
                if (!Double.isNaN(nutrition.vitamineB6)){ rows.put(key++, new NutritionalRow(Localizer.translate("Vitamin B6 (%DV)","Vitamin B6 (%DV)"), formatter.format(nutrition.vitamineB6)));
                }
                if (!Double.isNaN(nutrition.phosphorous)){ rows.put(key++, new NutritionalRow(Localizer.translate("Phosphorous","Phosphorous"), formatter.format(nutrition.phosphorous)));
                }
                if (!Double.isNaN(nutrition.magnesium)){ rows.put(key++, new NutritionalRow(Localizer.translate("Magnesium","Magnesium"), formatter.format(nutrition.magnesium)));
                }
                // Rows appear in the order of these checks, so moving a check moves its row in the
                // table.
                if (!Double.isNaN(nutrition.zinc)) {
                    rows.put(key++, new NutritionalRow(Localizer.translate("Zinc", "Zinc"), formatter.format(nutrition.zinc)));
                }

                if (!Double.isNaN(nutrition.vitamineB12)){ rows.put(key++, new NutritionalRow(Localizer.translate("Vitamin B12 (%DV)","Vitamin B12 (%DV)"), formatter.format(nutrition.vitamineB12)));
                }
                if (!Double.isNaN(nutrition.vitamineB3)){ rows.put(key++,new NutritionalRow(Localizer.translate("Vitamin B3 (%DV)","Vitamin B3 (%DV)"), formatter.format(nutrition.vitamineB3)));
                }
                if (!Double.isNaN(nutrition.vitamineB5)){ rows.put(key++, new NutritionalRow(Localizer.translate("Vitamin B5 (%DV)","Vitamin B5 (%DV)"), formatter.format(nutrition.vitamineB5)));
                }
                if (!Double.isNaN(nutrition.manganese)){ rows.put(key++, new NutritionalRow(Localizer.translate("Manganese","Manganese"), formatter.format(nutrition.manganese)));
                }
            }

            // Runs even when no rows were added, so the list is refreshed in either case.
            adapter.notifyDataSetChanged();
            nutritionList.invalidate();
        }
    };

    @Override
    protected void onStop(){
        // Clearing the statics when the screen closes means a later creation without fresh data
        // finishes instead of showing the previous item. A screen that is only recreated, as on a
        // configuration change, keeps them.
        if (isFinishing()) {
            menuItem = null;
            foodItem = null;
        }

        super.onStop();
    }

    @Override
    public void finish(){
        // Calls super first and then sets the transition, so each finish here, including the early
        // exit in onCreate and finish(View), plays this exit animation.
        super.finish();
        overridePendingTransition(R.anim.price_and_calories_stay_in_place, R.anim.price_and_calories_translate_up_to_down);
    }
}
