/*
 * Shows a read-only preview of the session's current order item and lets the user save a copy of
 * it as a favorite. onCreate copies the current item into a new entity with a zeroed primary key
 * and a fresh UUID key. clearCurrentActivity then builds the preview from that copy: an others-row
 * layout for a drink or side order, and a sub-row layout for a single sandwich or platter. On
 * confirm the copy is saved and linked to the source, the source is updated, and an account sync
 * runs with two handlers that close the screen. toggleCaloriesPrices flips the shared showCalories
 * flag and rebuilds the whole preview.
 */
package com.bridabex.subway.myorder;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridabex.subway.CustomTextView;
import com.bridabex.subway.R;
import com.bridabex.subway.SubwayActivity;
import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.WeakActivityHandler;
import com.bridabex.subway.dao.MenuEntityDao;
import com.bridabex.subway.dao.OrderItemDAO;
import com.bridabex.subway.entities.OrderItemEntity;
import com.bridabex.subway.entities.OrderMenuItemEntity;
import com.bridabex.subway.entities.OrderPackageEntity;
import com.bridabex.subway.ordering.ItemSummary;
import com.bridabex.subway.ordering.OrderDetailValue;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.service.Localizer;
import com.bridabex.subway.sync.AccountSync;
import com.bridabex.subway.utility.ItemDescriptionFormatter;
import com.bridabex.subway.utility.OrderHelper;
import com.bridabex.subway.utility.UiHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class AddToFavoritesActivity extends SubwayActivity {
    /**
     * Display density factor used to turn dp offsets into pixels with +0.5f rounding; at 2.0 a 10
     * dp margin becomes (int) 20.5 = 20 px.
     */
    private float density;
    private LinearLayout contentLayout;
    private LayoutInflater inflater;

    // display state
    private DecimalFormat priceFormat = new DecimalFormat("0.00");
    /**
     * Starts false, so the first render shows prices. Every render branch reads it to choose
     * between "N cal" text in green and "$x.xx" text.
     */
    private boolean showCalories = false;

    /**
     * The session's current item. It is left as it is until onAddToFavoritesClick gives it a
     * favoriteClone link and updates it.
     */
    private OrderItemEntity sourceOrderItem;
    /**
     * The copy that is rendered, bound to the name and instruction inputs, and saved as the
     * favorite.
     */
    private OrderItemEntity editedOrderItem;

    // handlers
    private WeakActivityHandler addedHandler;
    /**
     * Both sync handlers are built in onCreate and passed to AccountSync.syncAllOrderItems. The
     * success handler finishes the activity; the failure handler shows a warning first.
     */
    private WeakActivityHandler failedHandler;

    /**
     * Sets up views and state in a fixed order: layout, translation, density, content view and
     * inflater come first, because clearCurrentActivity uses them.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.order_add_to_favorites);

        Localizer.getInstance().translateActivity(this);

        density = Utilities.getInstance().getDisplayDensity();
        contentLayout = (LinearLayout) findViewById(R.id.order_add_to_favorites_content_view);
        inflater = LayoutInflater.from(this);

        // Requires a current order item in the session; everything below reads from it.
        sourceOrderItem = SessionManager.getCurrentOrderItem();
        editedOrderItem = new OrderItemEntity(sourceOrderItem);
        // Zeroing Z_PK and assigning a new UUID key give the copy its own identity, while the copy
        // constructor carries over the source's other contents.
        editedOrderItem.Z_PK = 0;
        editedOrderItem.key = Utilities.getInstance().generateUuid();


        // Must run after editedOrderItem is assigned, since the preview is built entirely from the
        // copy.
        clearCurrentActivity();
        dismissKeyboard(null);

        addedHandler = new WeakActivityHandler(this) {
            @Override
            public final void handleActivityMessage(Message msg) {
                // finish this activity
                AddToFavoritesActivity.this.finish();
            }
        };

        failedHandler = new WeakActivityHandler(this) {
            @Override
            public final void handleActivityMessage(Message msg) {
                // The alert is given a Handler that finishes the activity, so the failure path
                // also closes this screen.
                Utilities.getInstance().showAlertWithHandler(
                        AddToFavoritesActivity.this,
                        Localizer.translate("Warning", "Warning"),
                        Localizer.translate("Unable to add favorite item to your account.",
                                "Unable to add favorite item to your account."),
                        Localizer.translate("OK", "OK"),
                        null,
                        new Handler() {
                            @Override
                            public final void handleMessage(Message msg) {
                                // finish this activity
                                AddToFavoritesActivity.this.finish();
                            }
                        }
                );
            }
        };
    }

    /**
     * Removes every child view and rebuilds the preview from editedOrderItem; it runs on create
     * and on each calories/prices toggle. Drink and side orders are checked first. If the item is
     * neither a drink, a side, a single sandwich nor a single platter, the content stays empty.
     */
    private void clearCurrentActivity() {
        contentLayout.removeAllViews();

        // Summaries are computed against the session's current store.
        final List<ItemSummary> summaries = OrderHelper.getOrderItemSummaries(editedOrderItem, SessionManager.getCurrentStore());
        final boolean isDrink = OrderHelper.isDrinkOrder(editedOrderItem);

        // drink or side order: use the others row
        if (isDrink || OrderHelper.isSideOrder(editedOrderItem)) {
            // inflate the row
            final LinearLayout rowView = (LinearLayout) inflater.inflate(R.layout.order_others_row, null);

            Localizer.getInstance().translateView(rowView, "OrderView");

            // This is a preview, so the expand/collapse button is hidden and the per-item actions
            // are removed.
            rowView.findViewById(R.id.order_others_image_expand_collapse).setVisibility(ImageView.INVISIBLE); // hide expand collapse button
            rowView.findViewById(R.id.order_actions_layout).setVisibility(LinearLayout.GONE);
            rowView.setTag(editedOrderItem);

            // side text
            final TextView sideDescription = (TextView) rowView.findViewById(R.id.order_others_text_description);
            final MenuEntityDao menuEntityDao = new MenuEntityDao();
            // The description is the title of the menu tied to the first menu item's category, so
            // this branch expects at least one menu item.
            sideDescription.setText(menuEntityDao.fetchAssociatedMenu(editedOrderItem.orderMenuItems.get(0).menuItem.category).title);

            final TextView valueTop = (TextView) rowView.findViewById(R.id.order_text_value_top);
            final TextView valueBottom = (TextView) rowView.findViewById(R.id.order_text_value_bottom);
            // The same text goes to both value fields; for example a totalPrice of 5.5 gives
            // "$5.50", and 480 calories gives "480 cal".
            final String valueText = showCalories ? String.valueOf(editedOrderItem.totalCalories) + " cal" : "$" + priceFormat.format(editedOrderItem.totalPrice);
            valueTop.setText(valueText);
            valueBottom.setText(valueText);

            // Only calories mode recolors. Each render inflates a fresh row, so toggling back to
            // prices restores the layout's default colors.
            if (showCalories) {
                valueTop.setTextColor(getResources().getColor(R.color.RGB_SUBWAY_GREEN));
                valueBottom.setTextColor(getResources().getColor(R.color.RGB_SUBWAY_GREEN));
            }

            final ListView optionsListView = (ListView) rowView.findViewById(R.id.order_others_list_items);
            final GridView optionsGridView = (GridView) rowView.findViewById(R.id.order_others_grid_items);

            final ItemPriceAdapter priceAdapter = new ItemPriceAdapter(this, summaries, showCalories);
            optionsListView.setAdapter(priceAdapter);
            Utilities.getInstance().setListViewHeight(optionsListView);
            // Drinks get 5 columns and sides 4. The same value goes to the grid, its adapter and
            // setGridViewHeight so all three agree.
            final int columns = isDrink ? 5 : 4;
            optionsGridView.setNumColumns(columns);
            final OrderItemGridAdapter gridAdapter = new OrderItemGridAdapter(this, collectMenuItems(editedOrderItem), columns);
            optionsGridView.setAdapter(gridAdapter);
            Utilities.getInstance().setGridViewHeight(optionsGridView, columns);

            // Binds the name and instruction inputs inside this row to the copy.
            bindInputs(editedOrderItem, rowView);

            contentLayout.addView(rowView); // add row to content view
        }
        // single sub or platter: use the expandable separate item summary
        else if (OrderHelper.hasSingleSandwich(editedOrderItem) || OrderHelper.hasSinglePlatter(editedOrderItem)) {
            // get summary info
            final ItemSummary summary = summaries.get(0);
            // A single sandwich or platter means index 0 is the only menu item this branch
            // renders.
            final OrderMenuItemEntity orderMenuItemEntity = editedOrderItem.orderMenuItems.get(0);

            // inflate sub row
            final LinearLayout rowView = (LinearLayout) inflater.inflate(R.layout.order_sub_row, null);

            Localizer.getInstance().translateView(rowView, "OrderView");

            rowView.findViewById(R.id.order_sub_image_expand_collapse).setVisibility(ImageView.INVISIBLE); // hide expand collapse button
            rowView.findViewById(R.id.order_actions_layout).setVisibility(LinearLayout.GONE);
            rowView.setTag(editedOrderItem);

            final TextView nameTextView = (TextView) rowView.findViewById(R.id.order_sub_text_name);
            // A quantity above one adds an orange count, e.g. label L with quantity 3 reads "L
            // (x3)".
            if (orderMenuItemEntity.quantity > 1) {
                nameTextView.setText(Html.fromHtml(summary.baseValue.label + " (<font color=\"#FF6600\" >x" + orderMenuItemEntity.quantity + "</font>)"));
            } else {
                nameTextView.setText(summary.baseValue.label);
            }

            final TextView valueTop = (TextView) rowView.findViewById(R.id.order_text_value_top);
            // The summary is stored on the top value view as its tag.
            valueTop.setTag(summary);
            final TextView valueBottom = (TextView) rowView.findViewById(R.id.order_text_value_bottom);
            // The bottom field shows the summary total and the top field shows the base value. For
            // example, a base of 4.00 and a total of 6.25 give "$4.00" over "$6.25". In calories
            // mode the base value's quantity is printed as its calorie count.
            final String valueOkText = showCalories ? String.valueOf(summary.totalCalories) + " cal" : "$" + priceFormat.format(summary.totalPrice);
            final String valueUpText = showCalories ? String.valueOf(summary.baseValue.quantity) + " cal" : "$" + priceFormat.format(summary.baseValue.value);
            valueTop.setText(valueUpText);
            valueBottom.setText(valueOkText);

            // Passes the same calories mode and price format so the quantity controls match the
            // rest of the row.
            UiHelper.bindQuantity(orderMenuItemEntity, rowView, false, showCalories, priceFormat);

            if (showCalories) {
                valueTop.setTextColor(getResources().getColor(R.color.RGB_SUBWAY_GREEN));
                valueBottom.setTextColor(getResources().getColor(R.color.RGB_SUBWAY_GREEN));
            }

            // create and set item description into text view
            final TextView descTextView = ((TextView) rowView.findViewById(R.id.order_text_description));
            descTextView.setText(Html.fromHtml(OrderHelper.getCartItemText(summary)));

            // extras
            if (summary.extras.size() > 0) {
                final LinearLayout rowContent = (LinearLayout) rowView.findViewById(R.id.order_sub_content);

                // add title for extras
                final TextView extraHeader = new TextView(this);
                extraHeader.setText(Localizer.translate("Extra", "Extra"));
                extraHeader.setTextColor(getResources().getColor(R.color.Black));
                extraHeader.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                extraHeader.setTypeface(SubwayApplication.getRegularTypeface());
                extraHeader.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);

                rowContent.addView(extraHeader);

                for (OrderDetailValue orderDetailValue : summary.extras) {
                    final RelativeLayout subRowView = (RelativeLayout) inflater.inflate(R.layout.order_others_item,
                            null);
                    subRowView.setTag(orderDetailValue);

                    final CustomTextView itemDescTextView = (CustomTextView) subRowView
                            .findViewById(R.id.order_others_item_desc);
                    final CustomTextView itemPriceTextView = (CustomTextView) subRowView
                            .findViewById(R.id.order_others_item_value);

                    itemDescTextView.setText(Html.fromHtml(ItemDescriptionFormatter.formatItemDescription(
                            "", orderDetailValue)));
                    // As with the base value, calories mode prints the detail value's quantity as
                    // calories.
                    itemPriceTextView.setText(showCalories ? String.valueOf(orderDetailValue.quantity) + " cal" : "$"
                            + priceFormat.format(orderDetailValue.value));

                    if (showCalories) {
                        itemPriceTextView.setTextColor(getResources().getColor(R.color.RGB_SUBWAY_GREEN));
                    }

                    rowContent.addView(subRowView);
                }
            }

            // meals
            if (summary.comboItems.size() > 0) {
                final LinearLayout rowContent = (LinearLayout) rowView.findViewById(R.id.order_sub_content);

                // add meal header
                final RelativeLayout subRowView = (RelativeLayout) inflater.inflate(R.layout.order_others_item, null);
                // The "IsMeal" string tag sets the header apart from item rows, which are tagged
                // with their OrderDetailValue.
                subRowView.setTag("IsMeal");

                final CustomTextView itemDescTextView = (CustomTextView) subRowView
                        .findViewById(R.id.order_others_item_desc);
                itemDescTextView.setText(Localizer.translate("Meal", "Meal"));
                final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) itemDescTextView.getLayoutParams();
                // Pulls the meal label 10 dp further left; at density 1.5 that is (int) 15.5 = 15
                // px off the left margin.
                layoutParams.leftMargin -= (int) (10 * density + 0.5f);

                final CustomTextView itemPriceTextView = (CustomTextView) subRowView
                        .findViewById(R.id.order_others_item_value);

                // When comboValue is null the price keeps whatever text the layout provides.
                if (summary.comboValue != null) {
                    itemPriceTextView.setText("$" + priceFormat.format(summary.comboValue.value));
                }

                // In calories mode the meal price is hidden rather than converted to calories.
                if (showCalories) {
                    itemPriceTextView.setVisibility(CustomTextView.INVISIBLE);
                }

                itemDescTextView.setTypeface(SubwayApplication.getRegularTypeface());

                rowContent.addView(subRowView);

                for (OrderDetailValue orderDetailValue : summary.comboItems) {
                    final RelativeLayout subRowView2 = (RelativeLayout) inflater.inflate(R.layout.order_others_item,
                            null);
                    subRowView2.setTag(orderDetailValue);

                    final CustomTextView itemDescTextView2 = (CustomTextView) subRowView2
                            .findViewById(R.id.order_others_item_desc);
                    final CustomTextView itemPriceTextView2 = (CustomTextView) subRowView2
                            .findViewById(R.id.order_others_item_value);

                    itemDescTextView2.setText(Html.fromHtml(ItemDescriptionFormatter.formatItemDescription(
                            "", orderDetailValue)));
                    itemPriceTextView2.setText(showCalories ? String.valueOf(orderDetailValue.quantity) + " cal" : "$"
                            + priceFormat.format(orderDetailValue.value));

                    if (showCalories) {
                        itemPriceTextView2.setTextColor(getResources().getColor(R.color.RGB_SUBWAY_GREEN));
                    }

                    rowContent.addView(subRowView2);
                }
            }

            // image combo
            final ImageView image1 = (ImageView) rowView.findViewById(R.id.order_sub_combo1_image);
            final ImageView image2 = (ImageView) rowView.findViewById(R.id.order_sub_combo2_image);
            final ImageView imageCap2 = (ImageView) rowView.findViewById(R.id.order_sub_combo2_image_cap);
            final ImageView imageMain = (ImageView) rowView.findViewById(R.id.order_sub_combo_main_image);

            // load the main image
            SubwayApplication.loadImage(imageMain, OrderHelper.getWrappedImageName(editedOrderItem.orderMenuItems.get(0)));

            // Combo images are shown only when a combo exists, has items, and its first item is
            // present; otherwise the else branch collapses the image area.
            if (editedOrderItem.orderMenuItems.get(0).orderCombo != null
                    && editedOrderItem.orderMenuItems.get(0).orderCombo.comboOrderMenuItems.size() > 0
                    && editedOrderItem.orderMenuItems.get(0).orderCombo.comboOrderMenuItems.get(0) != null) { // combo images
                final OrderMenuItemEntity comboMenuItem1 = editedOrderItem.orderMenuItems.get(0).orderCombo.comboOrderMenuItems.get(0);
                final OrderMenuItemEntity comboMenuItem2 = editedOrderItem.orderMenuItems.get(0).orderCombo.comboOrderMenuItems.get(1);

                SubwayApplication.loadImage(image1, comboMenuItem1.menuItem.imageName);
                SubwayApplication.loadImage(image2, comboMenuItem2.menuItem.imageName);

                // A Fountain second item gets its overlay cap image only when it has exactly one
                // food item. For any other category the cap is hidden.
                if (comboMenuItem2.menuItem.category2.equals("Fountain")) {
                    if (comboMenuItem2.orderFoodItems != null && comboMenuItem2.orderFoodItems.size() == 1) {
                        SubwayApplication.loadImage(imageCap2, comboMenuItem2.orderFoodItems.get(0).foodItem.overlayImage);
                    }
                } else {
                    imageCap2.setVisibility(ImageView.INVISIBLE);
                }
            }
            // no combo images to show
            else {
                // 8 is View.GONE, so the three combo images take no space, unlike the INVISIBLE
                // cap above.
                image1.setVisibility(8);
                image2.setVisibility(8);
                imageCap2.setVisibility(8);
                final FrameLayout.LayoutParams imageLayoutParams = (FrameLayout.LayoutParams) imageMain
                        .getLayoutParams();
                final FrameLayout imageLayout = (FrameLayout) rowView.findViewById(R.id.order_sub_image_layout);
                // Without combo images the main image gets an extra 50 dp right margin and the
                // frame is fixed at 100 dp tall; at density 2.0 that adds 100 px of margin and
                // sets a 200 px height.
                imageLayoutParams.rightMargin += (int) (50 * density + 0.5f); // add extra 50 dp
                imageLayout.getLayoutParams().height = (int) (100 * density + 0.5f);
            }

            bindInputs(editedOrderItem, rowView);

            contentLayout.addView(rowView); // add row to content view
        }
    }

    /**
     * Builds the grid's item list: first the order's non-packaged menu items in their order, then
     * every item of each package in package order. A null or empty orderPackages adds nothing.
     */
    private static List<OrderMenuItemEntity> collectMenuItems(OrderItemEntity order) {
        List<OrderMenuItemEntity> items = new ArrayList<OrderMenuItemEntity>();

        for (OrderMenuItemEntity item : order.orderMenuItems) {
            if (!OrderHelper.isPackaged(item.menuItem)) {
                items.add(item);
            }
        }

        if (order.orderPackages != null && order.orderPackages.size() > 0) {
            for (OrderPackageEntity orderPackage : order.orderPackages) {
                for (OrderMenuItemEntity orderMenuItem : orderPackage.packageOrderMenuItems) {
                    items.add(orderMenuItem);
                }
            }
        }

        return items;
    }

    /**
     * Fills the name and instructions fields from the given item, tags each field with that item
     * and attaches a watcher. The boolean is true for the name field and false for instructions.
     * Each render inflates new fields, so watchers go onto fresh views.
     */
    private void bindInputs(OrderItemEntity orderItem, LinearLayout rowView) {
        final LinearLayout orderInputLayout = (LinearLayout) rowView.findViewById(R.id.order_input_layout);
        // bind name text view
        final EditText nameInput = (EditText) orderInputLayout.findViewById(R.id.order_input_name);
        nameInput.setText(orderItem.name);
        nameInput.setTag(orderItem);
        nameInput.addTextChangedListener(new OrderItemTextWatcher(this, nameInput, true));

        // bind instructions text view
        final EditText instructionsInput = (EditText) orderInputLayout.findViewById(R.id.order_input_instructions);
        instructionsInput.setText(orderItem.instructions);
        instructionsInput.setTag(orderItem);
        instructionsInput.addTextChangedListener(new OrderItemTextWatcher(this, instructionsInput, false));
    }

    /**
     * Flips the mode and rebuilds the whole preview; the input fields are recreated and refilled
     * from editedOrderItem.
     */
    public void toggleCaloriesPrices(View v) {
        final boolean showCalories = !this.showCalories;
        this.showCalories = showCalories;
        clearCurrentActivity();
    }

    /**
     * Leaves without saving, so neither the source nor the copy is stored.
     */
    public void onCancelClick(View v) {
        finish();
    }

    /**
     * The clone is saved before the source is updated, so the source's favoriteClone refers to an
     * item that has already been stored. Clearing order detaches the favorite from any order. The
     * screen stays open until a sync handler finishes it.
     */
    public void onAddToFavoritesClick(View v) {
        final OrderItemDAO orderItemDAO = new OrderItemDAO();

        // save the favorite (clone), and associate it with the original
        editedOrderItem.isFavorite = true;
        editedOrderItem.favoriteSource = sourceOrderItem;
        editedOrderItem.order = null;
        orderItemDAO.save(editedOrderItem);

        // save the source
        sourceOrderItem.favoriteClone = editedOrderItem;
        orderItemDAO.update(sourceOrderItem);

        AccountSync.syncAllOrderItems(addedHandler, failedHandler);
    }

    /**
     * Plays the slide-up entry animation on every resume, not only the first.
     */
    @Override
    public void onResume() {
        super.onResume();
        overridePendingTransition(R.anim.price_and_calories_translate_down_to_up, R.anim.price_and_calories_stay_in_place);
    }

    /**
     * Every exit path, including cancel and both sync handlers, passes through here and plays the
     * slide-down animation; the transition is set right after super.finish().
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.price_and_calories_stay_in_place, R.anim.price_and_calories_translate_up_to_down);
    }
}
