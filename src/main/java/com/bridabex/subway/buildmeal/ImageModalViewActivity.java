/*
 * Shows a menu item as a zoomable layered image with its variant buttons, and reports the variant
 * the user taps back through a callback. Callers must call setOrderContext and set the public
 * statics before launch, because onCreate reads its data from these statics rather than from the
 * launching Intent. onCreate tags each variant row's views, loads the image, binds the buttons,
 * and shows the platter progress bar only when a platter model is set. Taps go through
 * varButtonPressed to variationButtonTouched, which turns the row's tag into an index. A result
 * from any screen started from here is passed straight back before this one closes.
 */
package com.bridabex.subway.buildmeal;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridabex.subway.R;
import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.ZoomImageView;
import com.bridabex.subway.baseclasses.BuildViewCallback;
import com.bridabex.subway.baseclasses.CartViewActivity;
import com.bridabex.subway.buildmeal.catering.AttributedTextView;
import com.bridabex.subway.buildmeal.catering.CateringInfo;
import com.bridabex.subway.buildmeal.catering.PlatterProgressBar;
import com.bridabex.subway.entities.MenuItemEntity;
import com.bridabex.subway.entities.MenuVariantEntity;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.entities.OrderItemEntity;
import com.bridabex.subway.entities.OrderMenuItemEntity;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.utility.OrderHelper;

import java.util.List;

public class ImageModalViewActivity extends CartViewActivity {


    RelativeLayout modalLayout;
    private PlatterProgressBar progressBar;
    String pendingText = null;
    /**
     * Static, so the values given to setOrderContext outlive this instance and are seen by later
     * instances until they are set again.
     */
    private static OrderEntity order;
    private static OrderItemEntity orderItem;
    private static OrderMenuItemEntity orderMenuItem;
    private static MenuItemEntity menuItem;
    /**
     * When non-null, the buttons are bound to this platter's variants and the progress bar is
     * shown; when null, menuVariants is used and the bar is hidden.
     */
    public static CateringInfo platterModel;
    public static int platterIndex;
    public static List<MenuVariantEntity> menuVariants;

    public static ImageModalCallback variationListener;
    public static BuildViewCallback cartState;
    ZoomImageView modalImageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The layout is set before super.onCreate runs, so its views already exist while the base
        // class's onCreate executes.
        setContentView(R.layout.image_modal_view);
        super.onCreate(savedInstanceState);

        progressBar = (PlatterProgressBar) findViewById(R.id.progress_bar);
        progressBar.secondaryButton = (Button) findViewById(R.id.add_item_button);
        progressBar.separatorView = findViewById(R.id.add_item_layout);
        progressBar.actionButton = (Button) findViewById(R.id.progress_bar_size_button);
        progressBar.descriptionView = (AttributedTextView) findViewById(R.id.platter_description);
        progressBar.dotsLayout = (LinearLayout) findViewById(R.id.progress_bar_dots_layout);

        modalLayout =  (RelativeLayout) findViewById(R.id.llImage_ModalLinearLayout);
        // Force the layout to be redrawn.
        modalLayout.invalidate();

        // Only menuItem is checked, but order must also be set, because order.store is read
        // further down.
        boolean bValid = menuItem != null;

        if (!bValid) {
            finish();
            return;
        }

        TextView title = (TextView) findViewById(R.id.tvImage_Modal_Title);
        title.setText(String.valueOf(menuItem.displayName));

        TextView sSixInch = (TextView) findViewById(R.id.six_inch_label);
        TextView sTwelveInch = (TextView) findViewById(R.id.twelve_inch_label);
        TextView sSalad = (TextView) findViewById(R.id.salad_label);

        // Tag 22 marks the size labels, 20 the buttons and 21 the price labels; only the row
        // layouts below carry the 11 to 13 tags that become indexes.
        sSixInch.setTag(22);
        sTwelveInch.setTag(22);
        sSalad.setTag(22);

        Button btSixInch = (Button) findViewById(R.id.six_inch_button);
        Button btTwelveInch  =(Button) findViewById(R.id.twelve_inch_button);
        Button btSalad = (Button) findViewById(R.id.salad_button);

        btSixInch.setTag(20);
        btTwelveInch.setTag(20);
        btSalad.setTag(20);

        View six = findViewById(R.id.six_inch_price_label);
        View twelve = findViewById(R.id.twelve_inch_price_label);
        View salad = findViewById(R.id.salad_price_label);

        six.setTag(21);
        twelve.setTag(21);
        salad.setTag(21);

        View sixInchLayout = (View) btSixInch.getParent();
        View twleveInchLayout = (View) btTwelveInch.getParent();
        View saladLayout = (View) btSalad.getParent();

        // These must stay 11, 12, 13 in six-inch, twelve-inch, salad order, because
        // variationButtonTouched subtracts 11 to get indexes 0, 1, 2.
        sixInchLayout.setTag(11);
        twleveInchLayout.setTag(12);
        saladLayout.setTag(13);

        View modalView = findViewById(R.id.image_modal_view);

        modalImageView = new ZoomImageView(this);
        modalImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Index 0 puts the zoom view first among modalLayout's children, so it is drawn beneath
        // them.
        modalLayout.addView(modalImageView, 0);

        String meatImage = OrderHelper.getImageName(menuItem);
        // A non-empty wrap image name replaces the regular one; the overlay image is always the
        // second entry.
        String amMeat = OrderHelper.getWrapImageName(SessionManager.menu, menuItem);
        if (!TextUtils.isEmpty(amMeat))
            meatImage = amMeat;

        String[] images  = new String[] {
                meatImage,
                menuItem.overlayImage
        };

        SubwayApplication.loadLayeredImage(modalImageView, images);

        List<MenuVariantEntity> entities = platterModel == null ? menuVariants : platterModel.variants;

        MenuItemTableActivity.bindVariantButtons(modalView, menuItem, orderMenuItem, order.store, entities, platterIndex);

        if (platterModel == null) progressBar.setVisibility(View.GONE);
        else{
            progressBar.setVisibility(View.VISIBLE);

            // With a platter the bar shows its state, but the separator is hidden and the size
            // button disabled, so it only displays progress here.
            progressBar.bindState(platterModel);
            progressBar.separatorView.setVisibility(View.INVISIBLE);
            progressBar.actionButton.setEnabled(false);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The child screen's result code and data become this screen's result before it closes, so
        // they reach whatever launched this modal.
        this.setResult(resultCode, data);
        finish();

        super.onActivityResult(requestCode, resultCode, data);
    }

    public static void setOrderContext(MenuItemEntity entity, OrderEntity orderEntity, OrderItemEntity orderItemEntity, OrderMenuItemEntity orderMenuItemEntity, ImageModalCallback callback) {
        order = orderEntity;
        orderItem = orderItemEntity;
        orderMenuItem = orderMenuItemEntity;

        menuItem = entity;
        variationListener = callback;
    }

    // When the back/home/exit button is pressed
    public void finish(View v)
    {
        finish();
    }

    /**
     * The three buttons hand off to their parent layout, since the index tags 11 to 13 sit on the
     * layouts and each button's tag is 20.
     */
    public void varButtonPressed(View v) {
        int id = v.getId();
        if (id == R.id.salad_button || id == R.id.six_inch_button || id == R.id.twelve_inch_button) {
            v = (View) v.getParent();
        }

        variationButtonTouched(v);
    }

    public void variationButtonTouched(View v) {
        // Example: the twelve-inch layout's tag 12 gives index 1; the salad tag 13 gives 2, which
        // becomes 3 - 2 - 1 = 0 when variationBottom is set, reversing the order.
        int index = (Integer) v.getTag() - 11;
        if (MenuItemTableActivity.variationBottom)
            index = 3 - index - 1;

        if (variationListener != null) variationListener.onModalAction(this, menuItem, index);
    }
}
