/*
 * Screen on which one menu item is assembled: the user picks food items from a list, each choice
 * is drawn as stacked image layers over a bread or salad-bowl picture, and finishing saves the
 * order item and opens the drinks screen. The item, its order item and any platter arrive through
 * static fields, so callers set currentMenuItem2, orderItem and platterInfo before launching, and
 * onCreate closes the screen when the menu item is missing. onCreate decides the build category,
 * creates the layer views, loads the allowed food items into layerMap and builds the list entries.
 * onResume inflates the layout again, attaches those layers and wires the touch and gesture
 * handlers. A row click goes through onFoodItemClicked and updateOrderItem, which edit
 * currentMenuItem2.orderFoodItems and redraw layers, badge and prices. The order button runs an
 * optional pizza-box or salad-shaking animation chain before finishBuild or navigateToCombo, and
 * onActivityResult passes the drinks screen's result back.
 */
package com.bridabex.subway.buildmeal;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.animation.AnimatorProxy;
import com.bridabex.subway.AutoScrollHandler;
import com.bridabex.subway.ListScrollListener;
import com.bridabex.subway.R;
import com.bridabex.subway.SlideLeftToRightPanel;
import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.baseclasses.CartViewActivity;
import com.bridabex.subway.buildmeal.catering.AnimationCallback;
import com.bridabex.subway.buildmeal.catering.AttributedTextView;
import com.bridabex.subway.buildmeal.catering.CateringInfo;
import com.bridabex.subway.buildmeal.catering.PlatterProgressBar;
import com.bridabex.subway.dao.OrderFoodItemDAO;
import com.bridabex.subway.dao.OrderItemDAO;
import com.bridabex.subway.dao.OrderMenuItemDao;
import com.bridabex.subway.entities.BuildInfoEntity;
import com.bridabex.subway.entities.ComboEntity;
import com.bridabex.subway.entities.FoodItemEntity;
import com.bridabex.subway.entities.MenuItemEntity;
import com.bridabex.subway.entities.MenuItemVariantEntity;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.entities.OrderFoodItemEntity;
import com.bridabex.subway.entities.OrderItemEntity;
import com.bridabex.subway.entities.OrderMenuItemEntity;
import com.bridabex.subway.myorder.OrderHelpOverlay;
import com.bridabex.subway.ordering.CachedLayer;
import com.bridabex.subway.ordering.BuildCategory;
import com.bridabex.subway.ordering.ItemSummary;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.service.EntityService;
import com.bridabex.subway.service.ItemExceptionHelper;
import com.bridabex.subway.service.Localizer;
import com.bridabex.subway.settings.LegacySettings;
import com.bridabex.subway.settings.SettingsStore;
import com.bridabex.subway.utility.AudioHelper;
import com.bridabex.subway.utility.BottomBarController;
import com.bridabex.subway.utility.Logger;
import com.bridabex.subway.utility.MenuSorter;
import com.bridabex.subway.utility.OrderHelper;
import com.bridabex.subway.utility.ReflectionHelper;
import com.bridabex.subway.utility.UiHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;

public class BuildViewActivity extends CartViewActivity
{
    /**
     * Proxies moved by the setIngredientsLocN setters: the index is the slot number that an
     * animator names in its property "ingredientsLoc" plus slot. onResume allocates fourteen
     * entries only for salad builds. Slots 0 to 12 carry dropped or tossed ingredient images and
     * slot 13 carries the shaken veggie layer.
     */
    static AnimatorProxy ingredientViews[];
    /**
     * The order menu item being built, shared with the launching code through this static field.
     * onCreate finishes at once when it is null (see hasOrder), and most methods read or edit its
     * orderFoodItems list, which is the selection that gets saved.
     */
    public static OrderMenuItemEntity currentMenuItem2;
    /**
     * The order item that owns currentMenuItem2. When no platter is being built, submitOrder makes
     * currentMenuItem2 its only menu item and saves it; clearCurrentActivity also saves it.
     */
    public static OrderItemEntity orderItem;
    /**
     * Variant flags stored by captureMenuFlags. adjustQuantities compares them with the current
     * variant's flags: a change from anything other than $12 to exactly $12 sets extras to
     * quantity 2.
     */
    static String menuFlags;
    /**
     * Non-null while the item is built as part of a platter. In that case food items are not
     * deleted through the DAO, submitOrder does not save the order item, the price button shows
     * the platter total, the progress bar is shown and the Meal bar button is disabled.
     * confirmBack sets it back to null.
     */
    public static CateringInfo platterInfo;
    /**
     * Set by BuildMealNavigator when an order item is opened for editing.
     */
    public static boolean isEditing;
    ImageView knifeImage;
    RelativeLayout layerContainer;
    ListView foodListView;
    private RelativeLayout foodItemsLayout;
    /**
     * Layer that draws the chosen fillings. A salad gets the factory's kind 1 view and any other
     * build kind 0. The toast and pizza code casts it to MultiItemView and the salad sauce code
     * casts it to SaladLayerView, so the kind must match the path that uses it.
     */
    ZoomableLayerView baseLayer;
    /**
     * Layer holding the bread or salad-bowl picture. Its touch listener receives every touch on
     * the build area and passes it on to the other layers and both gesture detectors.
     */
    ZoomableLayerView breadLayer;
    /**
     * Salad-only layer for chopped items. setViewLoc moves it along the ingredient path, and
     * shakeVeggieLayer rocks it.
     */
    ZoomableLayerView veggieLayer;
    ZoomableLayerView toastedBreadLayer;
    /**
     * Box front, back, lid and steam layers. They are created for every non-salad build but
     * attached to the screen only for pizza and flatizza, and stay null for salads.
     */
    ZoomableLayerView boxFrontLayer;
    ZoomableLayerView boxBackLayer;
    ZoomableLayerView boxTopLayer;
    ZoomableLayerView boxAnimLayer;
    /**
     * Salad-only cup layers, stacked above the fillings. onResume sets cupLayer to null for every
     * other build, and clearLayers expects all three to exist.
     */
    ZoomableLayerView cupLayer;
    ZoomableLayerView cupCoverLayer;
    ZoomableLayerView cupBaseLayer;
    /**
     * Sauce layers for dressing items on a salad. updateOrderItem adds and removes entries in its
     * layers list and restoreOrderLayers rebuilds them from the order.
     */
    SauceLayersView saladLayers;
    /**
     * Containers for the ingredient images of the salad animation. addIngredientView creates both
     * on first use, and clearLayers empties them and sets them back to null so the next run
     * creates fresh ones.
     */
    private LinearLayout frontCupContainer;
    private LinearLayout backCupContainer;
    private ImageView helpImage;
    FoodListAdapter foodAdapter;
    /**
     * Bread used for the bread and toast images: the first bread found in the order on resume, or
     * the bread last clicked in the list.
     */
    FoodItemEntity selectedBread;
    /**
     * Current cheese entry. Its image is replaced by a melted variant when the bread is toasted or
     * a pizza is baked, and a newly clicked cheese removes the old one from the base layer.
     */
    OrderFoodItemEntity cheeseOrderItem;
    private TextView breadTypeText;
    AutoScrollHandler listScroller;
    private BottomBarController barButtons;
    private PriceCalorieAdapter2 calorieAdapter;
    /**
     * Picked in onResume. True lets playIngredientAudio play the bacon sound, false the avocado
     * sound, so each menu item gets at most one of the two.
     */
    boolean audioChoice;
    private View slidePanelView;
    GestureDetector touchDetector;
    BuildInfoEntity buildInfo;
    /**
     * Food items allowed for this build after the store, platter-category and layer-image filters.
     * getBreadItems reads it.
     */
    List<FoodItemEntity> foodItems;
    /**
     * Timer that runs the list touch task. It is cancelled in onPause and a new one is scheduled
     * in every onResume.
     */
    private Timer timer;
    private PlatterProgressBar progressBar;
    /**
     * True while the build offers bread but the order holds none. The list then shows only bread
     * rows, and a double tap on the panel scrolls instead of ordering.
     */
    boolean breadPending;
    /**
     * True only for salad and default builds, and only when deluxe meat is available at the store.
     * It enables the deluxe badge, the extra portion in quantity images and quantity editing in
     * setQuantityFromStyle.
     */
    boolean quantityEditable;
    private ImageView deluxePicture;
    GestureDetector slideDetector;
    /**
     * Every list entry built so far, one per food item. Entries are only ever added, so rows keep
     * their quantities when showBreadItems is later followed by loadDisplayedItems.
     */
    List<OrderFoodItemEntity> addedItems;
    /**
     * Rows the list shows, a sorted copy of addedItems. Positions reported by the list index into
     * this list.
     */
    List<OrderFoodItemEntity> displayedItems;
    ListView calorieListView;
    /**
     * One of the BuildCategory values, chosen in onCreate. It selects the layer image field, the
     * base image and whether the order button runs the pizza-box animation.
     */
    public int foodCategoryType;
    boolean helpVisible;
    public boolean hasBread;
    String selectedBreadName;
    String cheeseName;
    /**
     * Set from the same salad test that picks SALAD first in onCreate, so it is true exactly when
     * foodCategoryType is SALAD. It selects the salad layer set and the cup animation.
     */
    boolean isPlatterBuild;
    Handler handler;
    boolean autoScroll;
    /**
     * Cleared by onPause and set again at the end of onResume. postItemUpdate skips its work while
     * it is false.
     */
    boolean active;
    boolean destroyed;
    /**
     * True while the salad shaking animation chain runs. Each step of the chain checks it before
     * going on, and a touch on the layers or a list click while it is true calls resetSaladBuild
     * instead.
     */
    boolean saladBuilding;
    /**
     * True when the screen opened an order item that already held food items. It decides whether
     * quantities are re-fitted and whether the bread drops in with an animation.
     */
    boolean orderExists;
    /**
     * Group name from the intent extra "onAppearScrollToGroup". onResume scrolls to it, and when
     * it is "meal" onActivityResult also closes this screen.
     */
    private String selectedFoodCategory;
    /**
     * Options for every allowed food item, keyed by food item key. It is built before the
     * layer-image filter, so it can hold items that the filtered foodItems list lacks.
     */
    private Map<String, FoodItemOptions> layerMap;
    final int bowlAnimDuration = 2000;
    final int ingredientsAnimDuration = 2000;
    final String bowlImageName = "bowl_salad_v1.png";
    final String ingredientsImageName = "chpd_salad_ingredients_v1.png";
    /**
     * Whether the toaster layer is shown. onFoodItemClicked toggles it, restoreOrderLayers sets it
     * for a toasted order, and onResume applies it to the layer's visibility.
     */
    boolean toastedShown;

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so
     * runnables posted to it run on the UI thread.
     */
    public BuildViewActivity()
    {
        helpVisible = LegacySettings.isAutoHelp();
        hasBread = false;
        selectedBreadName = "";
        cheeseName = "";
        isPlatterBuild = false;
        handler = new Handler();
        autoScroll = true;
        active = true;
        destroyed = false;
        saladBuilding = false;
        orderExists = false;
        selectedFoodCategory = "";
        layerMap = new HashMap<>();
        toastedShown = false;
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        layerContainer = new RelativeLayout(this);
        super.onCreate(bundle);
        Object logArgs[] = new Object[] {
            currentOrder, orderItem, currentMenuItem2
        };
        Logger.logVerbose(String.format("order: %s, \norderItem: %s, \norderMenuItem: %s", logArgs));
        // Without a menu item there is nothing to build. Finishing inside onCreate makes Android
        // skip onStart and onResume and go to onDestroy, which checks its fields for null.
        if (!hasOrder()) {
            orderExists = false;
            finish();
            return;
        }
        // An order counts as existing only when its order item is set and its menu item already
        // holds food items; only then does adjustQuantities re-fit the stored quantities.
        orderExists = orderItem != null && currentMenuItem2.orderFoodItems != null && currentMenuItem2.orderFoodItems.size() > 0;

        boolean isBlt12Variant;
        boolean isNewItem;
        selectedFoodCategory = getIntent().getStringExtra("onAppearScrollToGroup");
        quantityEditable = false;
        buildInfo = currentMenuItem2.menuItemVariant.menuVariant.buildInfo;
        String imageNameFlag = null;
        // The first matching test wins: salad, then a giant sub inside a platter, then the variant
        // flags $3 and $4, then pizza, flatizza, else the default sub. Only SALAD and DEFAULT
        // start with quantity editing, and both still need deluxe meat to be available at the
        // store. The giant sub also passes an image-name flag to buildFoodItemOptions.
        if (OrderHelper.isSaladItem(currentMenuItem2)) {
            foodCategoryType = BuildCategory.SALAD;
            quantityEditable = true;
        } else
        if (platterInfo != null && OrderHelper.isGiantSub(platterInfo.platterItem.menuItem)) {
            foodCategoryType = BuildCategory.GIANT_SUB;
            imageNameFlag = "$GiantSubImageName=";
        } else
        if (currentMenuItem2.menuItemVariant.menuVariant.flags.contains("$3")) {
            foodCategoryType = BuildCategory.SMALL;
        } else
        if (currentMenuItem2.menuItemVariant.menuVariant.flags.contains("$4")) {
            foodCategoryType = BuildCategory.FOUR_INCH;
        } else
        if (OrderHelper.isPizza(currentMenuItem2)) {
            foodCategoryType = BuildCategory.PIZZA;
        } else
        if (OrderHelper.isFlatizza(currentMenuItem2)) {
            foodCategoryType = BuildCategory.FLATIZZA;
        } else {
            foodCategoryType = BuildCategory.DEFAULT;
            quantityEditable = true;
        }
        if (quantityEditable)
            quantityEditable = OrderHelper.isDeluxeMeatAvailable(currentOrder.store, currentMenuItem2.menuItem);
        isPlatterBuild = OrderHelper.isSaladItem(currentMenuItem2);
        addedItems = new ArrayList<>();
        displayedItems = new ArrayList<>();
        new BuildViewFactory();
        // True only when the variant flags are exactly $12 and the menu item flags contain $Blt.
        // It is passed to every layer the factory builds except the four box layers, which always
        // get false.
        if (currentMenuItem2.menuItemVariant.menuVariant.flags.equals("$12") && currentMenuItem2.menuItem.flags.contains("$Blt"))
            isBlt12Variant = true;
        else
            isBlt12Variant = false;
        if (currentMenuItem2.orderFoodItems.size() == 0)
            isNewItem = true;
        else
            isNewItem = false;
        // breadLayer is built the same way for every build. Salads also get the veggie, cup and
        // sauce layers and leave the toast and box layers null; other builds get the toast and box
        // layers and leave the salad ones null, which is why the touch handler checks each layer
        // for null.
        breadLayer = BuildViewFactory.createView((byte)2, this, isBlt12Variant);
        if (isPlatterBuild)
        {
            baseLayer = BuildViewFactory.createView((byte)1, this, isBlt12Variant);
            baseLayer.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
            veggieLayer = BuildViewFactory.createView((byte)2, this, isBlt12Variant);
            cupLayer = BuildViewFactory.createView((byte)2, this, isBlt12Variant);
            cupCoverLayer = BuildViewFactory.createView((byte)2, this, isBlt12Variant);
            cupBaseLayer = BuildViewFactory.createView((byte)2, this, isBlt12Variant);
            saladLayers = new SauceLayersView(this);
        } else
        {
            baseLayer = BuildViewFactory.createView((byte)0, this, isBlt12Variant);
            baseLayer.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
            toastedBreadLayer = BuildViewFactory.createView((byte)2, this, isBlt12Variant);
            boxFrontLayer = BuildViewFactory.createView((byte)2, this, false);
            boxBackLayer = BuildViewFactory.createView((byte)2, this, false);
            boxTopLayer = BuildViewFactory.createView((byte)2, this, false);
            boxAnimLayer = BuildViewFactory.createView((byte)2, this, false);
            // Visibility 4 is INVISIBLE. The toaster layer stays hidden until a toast item is
            // chosen, and onResume sets it again from toastedShown.
            toastedBreadLayer.setVisibility(4);
        }
        // The fillings stay hidden until a bread is chosen or the stored layers are shown.
        baseLayer.setVisibility(4);
        foodAdapter = new FoodListAdapter(this, getApplicationContext());
        EntityService.getInstance();
        // Food items are loaded for the build info, narrowed to those enabled at the current store
        // and, inside a platter with a category, to that category, before layerMap is built from
        // them.
        foodItems = EntityService.getFoodItemsForBuildInfo(buildInfo);
        String foodCategory = buildInfo.foodCategory;
        foodItems = (List<FoodItemEntity>) ItemExceptionHelper.filterEnabled(foodItems, SessionManager.getCurrentStore());
        if (platterInfo != null && platterInfo.category != null)
            foodItems = BuildMealHelper.filterByCategory(foodItems, platterInfo.category);
        layerMap = BuildMealHelper.buildFoodItemOptions(foodItems, foodCategory, foodCategoryType, currentOrder.store, false, imageNameFlag);
        // Keeps only items that have an image for the layer this build draws: small or sub images
        // for breakfast, salad images for salads, four-inch images for kids meals and sub images
        // otherwise. An item whose image value is null or empty is dropped from foodItems but
        // keeps its layerMap entry.
        if (buildInfo.foodCategory.contains("Breakfast"))
        {
            if (foodCategoryType == BuildCategory.SMALL)
                foodItems = filterByLayerImage(foodItems, "smallLayerImageName");
            else
                foodItems = filterByLayerImage(foodItems, "subLayerImageName");
        } else
        if (buildInfo.foodCategory.contains("Salad"))
            foodItems = filterByLayerImage(foodItems, "saladLayerImageName");
        else
        if (buildInfo.foodCategory.contains("KidsMeal"))
            foodItems = filterByLayerImage(foodItems, "fourInchLayerImageName");
        else
            foodItems = filterByLayerImage(foodItems, "subLayerImageName");
        // Default items are added before the menu item's build commands run; the last argument is
        // 1 for a new item and 0 for an opened one.
        addDefaultFoodItems();
        BuildMealHelper.applyBuildCommands(currentMenuItem2, layerMap, currentOrder.store, isNewItem ? 1 : 0);
        MenuSorter.sortFoodItems(addedItems);
        // This call runs before setContentView, so findViewById finds no buttons and the adapter
        // is still null; the method's null checks skip every view here and onResume calls it
        // again.
        refreshPriceAndCalories();
        // Inside a platter the list entries get a suffix, and a new item also receives the
        // platter's flavor keys.
        if (platterInfo != null)
        {
            BuildMealHelper.appendSuffixToItems(addedItems);
            if (isNewItem && platterInfo.flavors != null)
                BuildMealHelper.addFoodItemsByKeys(currentMenuItem2, layerMap, platterInfo.flavors);
        }
        hasBread = false;
        // hasBread reflects only the stored order: true as soon as one order food item belongs to
        // the bread group.
        for (OrderFoodItemEntity orderFoodItem : currentMenuItem2.orderFoodItems)
        {
            if (orderFoodItem.foodItem.group.equals("bread"))
            {
                hasBread = true;
                break;
            }
        }
        if (orderExists)
            adjustQuantities(currentMenuItem2);
        // With bread on offer but none chosen, only bread rows are listed; once bread exists,
        // every group is listed.
        breadPending = BuildMealHelper.hasGroup(layerMap, "bread") && OrderHelper.findFoodItemByGroup(currentMenuItem2.orderFoodItems, "bread") == null;
        if (breadPending)
            showBreadItems();
        else
            loadDisplayedItems();
        // A new item that already has bread draws its stored layers and slides the fillings in; an
        // opened item just shows the fillings.
        if (!breadPending)
            if (isNewItem)
            {
                restoreOrderLayers();
                showFoodLayer();
            } else
            {
                baseLayer.setVisibility(0);
            }
        // The list touch listener and the bread layer's touch listener both feed this detector.
        touchDetector = new GestureDetector(this, new BuildTouchListener(this, (byte)0));
    }

    /**
     * Adds rows for every layerMap option, sorts addedItems and copies them into displayedItems,
     * so rows found earlier keep their entries and quantities.
     */
    final void loadDisplayedItems()
    {
        addLayerItems(layerMap.values());
        MenuSorter.sortFoodItems(addedItems);
        displayedItems.clear();
        displayedItems.addAll(addedItems);
    }

    /**
     * Same as loadDisplayedItems but limited to the bread group, used while breadPending is true.
     */
    private void showBreadItems()
    {
        List<FoodItemOptions> breadOptions = new ArrayList<>();
        for (FoodItemOptions options : layerMap.values())
        {
            if (options.item.group.equals("bread"))
                breadOptions.add(options);
        }

        addLayerItems(breadOptions);
        MenuSorter.sortFoodItems(addedItems);
        displayedItems.clear();
        displayedItems.addAll(addedItems);
    }

    /**
     * For each option the entry is looked up first among the order's food items, then among rows
     * already built, and only when both miss is a new entry made. This keeps a row and the order
     * pointing at the same entity, so a click on the row edits the order directly.
     */
    private void addLayerItems(Collection<FoodItemOptions> collection)
    {
        for (FoodItemOptions options : collection)
        {
            OrderFoodItemEntity orderFoodItem = findOrderItem(currentMenuItem2.orderFoodItems, options.item);
            if (orderFoodItem == null)
                orderFoodItem = findOrderItem(addedItems, options.item);
            if (orderFoodItem == null)
            {
                // A new entry starts at quantity 0 with the item's calories and price. The
                // option's price and quantity styles then replace the item's defaults, and null
                // flags become an empty string.
                orderFoodItem = new OrderFoodItemEntity(0, options.item.calories, options.item.price, options.item.defaultPriceStyle, 0, options.item.defaultQuantityStyle, options.item, null, null);
                orderFoodItem.priceStyle = options.priceStyle;
                orderFoodItem.quantityStyle = options.quantityStyle;
                String flags = options.item.flags;
                if (flags == null)
                    flags = "";
                orderFoodItem.flags = flags;
            }
            // The contains check keeps an entry that is already listed from being added a second
            // time.
            if (!addedItems.contains(orderFoodItem))
                addedItems.add(orderFoodItem);
        }

    }

    /**
     * Returns a new list holding only the items whose value for fieldName is neither null nor
     * empty; the input list is left unchanged.
     */
    private static List<FoodItemEntity> filterByLayerImage(List<FoodItemEntity> list, String fieldName)
    {
        List<FoodItemEntity> filtered = new ArrayList<>();
        for (FoodItemEntity foodItem : list)
        {
            String imageName = ReflectionHelper.getStringValue(foodItem, fieldName);
            if (imageName != null && !imageName.equals(""))
                filtered.add(foodItem);
        }
        return filtered;
    }

    @Override
    protected void onResume()
    {
        // The layout is inflated again on every resume. The layer views from onCreate are detached
        // from their old parent and added to the new layout, and handlers, adapters and the slide
        // panel are set up afresh.
        boolean isPizzaOrFlatizza = foodCategoryType == BuildCategory.PIZZA || foodCategoryType == BuildCategory.FLATIZZA;
        setContentView(R.layout.build_view);
        Localizer.getInstance().translateActivity(this);
        MenuItemEntity menuItem = currentMenuItem2.menuItem;
        // With null flags or $AudioSubAvocado, audioChoice becomes false, which allows only the
        // avocado sound. With $AudioSubBaconOrAvocado a coin flip picks bacon or avocado on each
        // resume. Any other flags leave the previous value.
        if (menuItem.flags != null && !menuItem.flags.contains("$AudioSubAvocado"))
        {
            if (menuItem.flags.contains("$AudioSubBaconOrAvocado"))
                audioChoice = (new Random()).nextInt(2) % 2 == 0;
        } else
        {
            audioChoice = false;
        }
        super.onResume();
        ((Button)findViewById(R.id.MainTitleBarHelp)).setVisibility(0);
        progressBar = (PlatterProgressBar)findViewById(R.id.progress_bar);
        progressBar.secondaryButton = (Button)findViewById(R.id.add_item_button);
        progressBar.separatorView = findViewById(R.id.add_item_layout);
        progressBar.actionButton = (Button)findViewById(R.id.progress_bar_size_button);
        progressBar.descriptionView = (AttributedTextView)findViewById(R.id.platter_description);
        progressBar.dotsLayout = (LinearLayout)findViewById(R.id.progress_bar_dots_layout);
        // Visibility 8 is GONE. Inside a platter the progress bar shows the platter state, with
        // its separator hidden and its size button disabled.
        if (platterInfo == null)
        {
            progressBar.setVisibility(8);
        } else
        {
            progressBar.setVisibility(0);
            progressBar.bindState(platterInfo);
            progressBar.separatorView.setVisibility(4);
            progressBar.actionButton.setEnabled(false);
        }
        foodListView = (ListView)findViewById(R.id.lvBuild_ViewFoodList);
        listScroller = new AutoScrollHandler(foodListView);
        Utilities.getInstance();
        // The task is scheduled on a new timer each resume because onPause cancels the previous
        // one, and a cancelled java.util.Timer cannot take new tasks.
        timer = Utilities.scheduleTask(new ListTouchListener(this, (byte)0));
        breadTypeText = (TextView)findViewById(R.id.tvBuild_View_Type_Of_Bread);
        // The list takes 0.4 of screenWidth. Example: a landscape-only 1280 by 800 screen gives
        // 1280, so the list is 512 px wide.
        foodListView.getLayoutParams().width = (int)(screenWidth() * 0.4);
        LinearLayout barLayout = (LinearLayout)findViewById(R.id.BuildViewBarButtons);
        // The Meal button is enabled only outside a platter and once the order holds bread.
        barButtons = new BottomBarController(this, isPlatterBuild, barLayout, MenuItemEntity.getBuildBarButtonCategoriesArray(), new BarButtonListener(this));
        barButtons.setEnabledByText(platterInfo == null && hasBread, Localizer.translate("Meal", "Meal"));
        foodListView.setSmoothScrollbarEnabled(true);
        foodListView.setAdapter(foodAdapter);
        foodListView.invalidateViews();
        foodItemsLayout = (RelativeLayout)findViewById(R.id.rlBuild_View_FoodItems);
        TextView titleView = (TextView)findViewById(R.id.tvBuild_View_Title);
        helpImage = (ImageView)findViewById(R.id.ivBuildview_help);
        SubwayApplication.loadImage(helpImage, Localizer.translate("build_help_panel", "build_help_panel"));
        deluxePicture = (ImageView)findViewById(R.id.Build_View_Deluxe_Picture);
        SubwayApplication.loadImage(deluxePicture, Localizer.translate("deluxe.png", "deluxe.png"));
        deluxePicture.setVisibility(4);
        // The badge is 0.3 of screenWidth wide with a height of 0.57 of that width. For 1280 the
        // badge is 384 by 218 px.
        int badgeWidth = (int)(screenWidth() * 0.3);
        deluxePicture.getLayoutParams().width = badgeWidth;
        deluxePicture.getLayoutParams().height = (int)(badgeWidth * 0.57);
        // A view that still has a parent cannot be added to another, and Android throws if it is.
        // Clearing the old parent frees every layer for the new layout.
        RelativeLayout oldParent = (RelativeLayout)baseLayer.getParent();
        if (oldParent != null)
            oldParent.removeAllViews();
        // Views added later draw above earlier ones. For salads the order from bottom to top is
        // sauce layers, bread (bowl), then base, cup base, cup, veggie and cup cover, added
        // further down.
        if (isPlatterBuild)
        {
            titleView.setText(currentMenuItem2.menuItem.displayName + " " + currentMenuItem2.menuItemVariant.menuVariant.displayName);
            ingredientViews = new AnimatorProxy[14];
            if (saladLayers != null)
                foodItemsLayout.addView(saladLayers);
            foodItemsLayout.addView(breadLayer);
            cupLayer.removeItem(null);
            ((Button)findViewById(R.id.buildViewOrderBtn)).setEnabled(true);
        } else
        {
            // cupLayer is set to null here so that code testing it for null treats non-salad
            // builds as having no cup.
            titleView.setText(currentMenuItem2.menuItemVariant.menuVariant.displayName + " " + currentMenuItem2.menuItem.displayName);
            cupLayer = null;
            // Bread and fillings are wrapped in layerContainer, which sits between the box front
            // below and the box back, lid and steam layers above. The container is detached from
            // any earlier parent before it is added again.
            if (isPizzaOrFlatizza)
            {
                if (layerContainer.getParent() != null)
                    ((ViewGroup)layerContainer.getParent()).removeAllViews();
                foodItemsLayout.addView(boxFrontLayer);
                layerContainer.addView(breadLayer);
                layerContainer.addView(baseLayer);
                foodItemsLayout.addView(layerContainer);
                foodItemsLayout.addView(boxBackLayer);
                foodItemsLayout.addView(boxTopLayer);
                foodItemsLayout.addView(boxAnimLayer);
                boxTopLayer.addImage("clear1.png");
            } else
            {
                foodItemsLayout.addView(toastedBreadLayer);
                foodItemsLayout.addView(breadLayer);
                foodItemsLayout.addView(baseLayer);
            }
        }
        if (isPlatterBuild)
        {
            foodItemsLayout.addView(baseLayer);
            foodItemsLayout.addView(cupBaseLayer);
            foodItemsLayout.addView(cupLayer);
            foodItemsLayout.addView(veggieLayer);
            foodItemsLayout.addView(cupCoverLayer);
        }
        foodItemsLayout.setClipChildren(false);
        foodItemsLayout.invalidate();
        breadLayer.addImage(getBaseImage());
        // Only a fresh item without bread animates the bread in; otherwise the bread just appears.
        if (!orderExists && !hasBread && breadLayer != null)
        {
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.build_bread_layer_onstart);
            animation.setStartOffset(0L);
            breadLayer.startAnimation(animation);
        } else
        {
            breadLayer.setVisibility(0);
        }
        // Stored order items are drawn again on every resume because the layers are re-attached to
        // a new layout.
        restoreOrderLayers();
        foodListView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View view, MotionEvent event)
            {
                touchDetector.onTouchEvent(event);
                switch (event.getAction())
                {
                case MotionEvent.ACTION_UP:
                    // While the list scrolls by itself, a tap is handed to the row under it.
                    if (!listScroller.isScrollingStopped())
                        Utilities.isTouchInsideList(foodListView, event);
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Every move notifies the auto-scroll handler with its message 27.
                    listScroller.sendEmptyMessage(27);
                    break;

                default:
                    break;
                }
                // Returning false lets the list handle the touch itself, so scrolling and row
                // clicks keep working.
                return false;
            }
        }
);
        // The scroll listener also reports to listScroller, so that handler follows both manual
        // scrolling and touches.
        foodListView.setOnScrollListener(new ListScrollListener(listScroller, foodListView));
        autoScroll = LegacySettings.isAutoScroll();
        // The help image set just above is replaced when UiHelper is disabled, and the overlay
        // shows it once per order.
        if (!UiHelper.isEnabled())
            SubwayApplication.loadImage(helpImage, Localizer.translate("build_help", "build_help"));
        OrderHelpOverlay.showHelpOnce(this, helpImage, SessionManager.getCurrentOrder(), OrderHelpOverlay.buildHelpShownFlag);
        if (currentMenuItem2.menuItem.flags.contains("$6Grams"))
            SubwayApplication.loadImage((ImageView)findViewById(R.id.Build_View_6Grams_Picture), Localizer.translate("six_grams_of_fat", "six_grams_of_fat"));
        if (breadLayer != null)
            breadLayer.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(View view, MotionEvent event)
                {
                    // Outside the salad animation every layer pans and pinches with the touch;
                    // during it any touch resets the salad build. A double tap also zooms the
                    // layers (BuildTouchListener).
                    if (!saladBuilding)
                    {
                        breadLayer.handleTouch(event);
                        if (veggieLayer != null)
                            veggieLayer.handleTouch(event);
                        if (toastedBreadLayer != null)
                            toastedBreadLayer.handleTouch(event);
                        if (boxFrontLayer != null)
                            boxFrontLayer.handleTouch(event);
                        if (boxBackLayer != null)
                            boxBackLayer.handleTouch(event);
                        if (boxTopLayer != null)
                            boxTopLayer.handleTouch(event);
                        if (boxAnimLayer != null)
                            boxAnimLayer.handleTouch(event);
                        if (cupCoverLayer != null)
                            cupCoverLayer.handleTouch(event);
                        if (cupLayer != null)
                            cupLayer.handleTouch(event);
                        if (cupBaseLayer != null)
                            cupBaseLayer.handleTouch(event);
                        if (saladLayers != null)
                        {
                            for (SauceLayerView layer : saladLayers.layers)
                                if (layer != null)
                                    layer.handleTouch(event);
                        }
                        baseLayer.handleTouch(event);
                    } else
                    {
                        resetSaladBuild();
                    }
                    touchDetector.onTouchEvent(event);
                    // slideDetector is assigned further down in onResume, which finishes before
                    // any touch can arrive, so it is set when this runs. Its result decides
                    // whether the touch is consumed.
                    return slideDetector.onTouchEvent(event);
                }
            }
);
        if (!isPlatterBuild)
        {
            // The first bread found becomes selectedBread, while every cheese overwrites the
            // previous one, so the last cheese in the list wins.
            for (OrderFoodItemEntity orderFoodItem : currentMenuItem2.orderFoodItems)
            {
                if (orderFoodItem.foodItem.group.equals("bread"))
                {
                    if (selectedBread == null)
                    {
                        selectedBread = orderFoodItem.foodItem;
                        selectedBreadName = orderFoodItem.foodItem.displayName;
                    }
                    continue;
                }
                if (orderFoodItem.foodItem.group.equals("cheese"))
                {
                    cheeseName = orderFoodItem.foodItem.displayName.trim();
                    cheeseOrderItem = orderFoodItem;
                }
            }
            if (hasBread)
                baseLayer.setVisibility(0);
            // With no tab chosen yet, the bar starts on the bread tab.
            if (BottomBarController.tabSelected.equals(""))
                barButtons.highlightTag("bread");
            breadLayer.invalidate();
            Button orderButton = (Button)findViewById(R.id.buildViewOrderBtn);
            // The order button stays disabled until a bread is chosen.
            if (selectedBread == null)
                orderButton.setEnabled(false);
            else
                orderButton.setEnabled(true);
            if (selectedBreadName != null && selectedBreadName.length() != 0)
                breadTypeText.setText(String.format(Localizer.translate("on %s", "on %s"), selectedBreadName));
            else
                breadTypeText.setText("");
        }
        if (isPlatterBuild)
        {
            // end() jumps the reverse path straight to its last point, so the veggie layer snaps
            // back to its rest position without animating.
            createIngredientsAnimator(true, -1800).end();
            boolean anySelected = false;
            // Any row with a quantity above 0 enables the order button, and the last selected
            // cheese becomes cheeseOrderItem.
            for (OrderFoodItemEntity orderFoodItem : displayedItems)
            {
                if (orderFoodItem.quantity > 0)
                {
                    if (orderFoodItem.foodItem.group.equals("cheese"))
                    {
                        cheeseName = orderFoodItem.foodItem.displayName.trim();
                        cheeseOrderItem = orderFoodItem;
                    }
                    anySelected = true;
                }
            }
            if (BottomBarController.tabSelected.equals(""))
                barButtons.highlightTag("");
            if (anySelected)
                ((Button)findViewById(R.id.buildViewOrderBtn)).setEnabled(true);
        }
        // A group named by the intent takes priority; otherwise the list jumps to the last
        // selected row.
        if (selectedFoodCategory != null && !selectedFoodCategory.equals(""))
            scrollToCategory(selectedFoodCategory);
        else
            scrollToSelected();
        updateDeluxeVisibility();
        RelativeLayout itemsLayout = foodItemsLayout;
        // The panel is inflated and added on top of the layers each resume, matching the parent in
        // both directions.
        slidePanelView = LayoutInflater.from(getBaseContext()).inflate(R.layout.slide_panel_layout, null);
        Localizer.getInstance().translateView(slidePanelView, "slide_panel_layout");
        slidePanelView.setWillNotCacheDrawing(true);
        ViewGroup.LayoutParams panelParams = new ViewGroup.LayoutParams(-1, -1);
        itemsLayout.addView(slidePanelView, panelParams);
        calorieListView = (ListView)findViewById(R.id.slide_panel_calorie_list);
        calorieAdapter = new PriceCalorieAdapter2(this);
        calorieListView.setAdapter(calorieAdapter);
        refreshPriceAndCalories();
        // 140 dp converted to pixels and rounded. At density 2.0 this is 280.5, truncated to 280
        // px.
        int calorieListWidth = (int)(getResources().getDisplayMetrics().density * 140.0F + 0.5);
        // While bread is pending a double tap scrolls to the group named by
        // buildInfo.foodCategory; otherwise it runs the order button action with a null view.
        GestureDetector.SimpleOnGestureListener overlaylistener = new GestureDetector.SimpleOnGestureListener() {

            public boolean onDoubleTap(MotionEvent event)
            {
                if (breadPending)
                {
                    scrollToCategory(buildInfo.foodCategory);
                    return true;
                } else
                {
                    onOrderClick(null);
                    return true;
                }
            }
        };
        slideDetector = new GestureDetector(this, overlaylistener);
        if (UiHelper.isEnabled())
            ((SlideLeftToRightPanel)findViewById(R.id.slide_topPanel)).setOverlayEnabled(true);
        calorieListView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View view, MotionEvent event)
            {
                return slideDetector.onTouchEvent(event);
            }
        }
);
        calorieListView.getLayoutParams().width = calorieListWidth;
        // toastedShown may have been set by restoreOrderLayers above, so the toaster layer shows
        // for a toasted order.
        if (toastedBreadLayer != null)
            toastedBreadLayer.setVisibility(!toastedShown ? 4 : 0);
        active = true;
    }

    /**
     * Resets the salad animation layers: clears frame names, removes the cup images, snaps the
     * veggie layer back to its rest position and drops both ingredient containers. It uses the cup
     * layers without null checks, so it needs a salad build.
     */
    final void clearLayers()
    {
        baseLayer.setLayerNames(null, 1);
        cupBaseLayer.setLayerNames(null, 1);
        cupCoverLayer.setLayerNames(null, 1);
        cupBaseLayer.removeItem(null);
        cupCoverLayer.removeItem(null);
        createIngredientsAnimator(true, -1800).end();
        if (frontCupContainer != null)
            frontCupContainer.removeAllViews();
        if (backCupContainer != null)
            backCupContainer.removeAllViews();
        frontCupContainer = null;
        backCupContainer = null;
    }

    /**
     * When portrait is not allowed the result is the longer screen side, otherwise a quarter of
     * the screen width. Example: a width of 800 with portrait allowed gives 200.
     */
    private static double screenWidth()
    {
        int width;
        if (!SettingsStore.getInstance().isPortraitOrientationAllowed())
        {
            width = SubwayApplication.getAppResources().getDisplayMetrics().widthPixels;
            int height = SubwayApplication.getAppResources().getDisplayMetrics().heightPixels;
            if (height >= width)
                width = height;
        } else
        {
            width = SubwayApplication.getAppResources().getDisplayMetrics().widthPixels / 4;
        }
        return width;
    }

    /**
     * Saves orderItem through the DAO; it reads the static field, so orderItem must be set.
     */
    public static void clearCurrentActivity()
    {
        new OrderItemDAO().save(orderItem);
    }

    /**
     * Must run before the variant changes for adjustQuantities to see the old flags; it reads
     * currentMenuItem2, which must not be null.
     */
    public static void captureMenuFlags()
    {
        menuFlags = currentMenuItem2.menuItemVariant.menuVariant.flags;
    }

    /**
     * Each group with a selected item gets a check on the bar. The deluxe badge shows when any
     * order item is deluxe meat, quantity editing is on, and the build is a salad or has bread;
     * the deluxe test does not look at quantity.
     */
    private void updateDeluxeVisibility()
    {
        barButtons.hideChecks();
        boolean noDeluxe = true;
        for (OrderFoodItemEntity orderFoodItem : currentMenuItem2.orderFoodItems)
        {
            if (orderFoodItem.quantity > 0)
                barButtons.showCheckFor(orderFoodItem.foodItem.group);
            if ((isPlatterBuild || hasBread) && quantityEditable && OrderHelper.isDeluxeMeatItem(orderFoodItem))
                noDeluxe = false;
        }
        int visibility;
        if (noDeluxe)
            visibility = 4;
        else
            visibility = 0;
        deluxePicture.setVisibility(visibility);
    }

    private void adjustQuantities(OrderMenuItemEntity orderMenuItem)
    {
        MenuItemVariantEntity variant = orderMenuItem.menuItemVariant;
        if (orderMenuItem.orderFoodItems.size() == 0)
            return;
        // The loop runs over a copy because entries are removed from orderFoodItems while
        // iterating.
        for (OrderFoodItemEntity orderFoodItem : new ArrayList<>(orderMenuItem.orderFoodItems))
        {
            FoodItemOptions options = layerMap.get(orderFoodItem.foodItem.key);
            // An item that is no longer offered for this build is dropped from the order, and
            // outside a platter it is deleted from storage too.
            if (options == null)
            {
                orderFoodItem.foodItem.category.equals("Meat");
                orderMenuItem.orderFoodItems.remove(orderFoodItem);
                if (platterInfo == null)
                    (new OrderFoodItemDAO()).delete(orderFoodItem);
                continue;
            }
            String variantFlags = variant.menuVariant.flags;
            if (options.item.group.equals("cheese"))
            {
                // allowedCount is the portion count now allowed, storedCount the count of the stored style, and quantity the
                // stored quantity. Over the limit clamps to allowedCount. If the limit grew and the quantity
                // was at the old maximum, it rises to the new one (1 of 1 becomes 2 of 2). If the
                // limit grew and the quantity was lower, it becomes 2. Any other change of limit
                // gives 1. An unchanged limit keeps the quantity.
                int allowedCount = OrderHelper.getPortionCount(options.quantityStyle);
                int storedCount = OrderHelper.getPortionCount(orderFoodItem.quantityStyle);
                int quantity = orderFoodItem.quantity;
                if (quantity > allowedCount)
                    orderFoodItem.quantity = allowedCount;
                else
                if (allowedCount > storedCount && quantity == storedCount)
                    orderFoodItem.quantity = allowedCount;
                else
                if (storedCount < allowedCount && quantity < storedCount)
                    orderFoodItem.quantity = 2;
                else
                if (allowedCount != storedCount)
                    orderFoodItem.quantity = 1;
                orderFoodItem.quantityStyle = OrderHelper.splitPortionSuffix(options.quantityStyle, null);
            } else
            if (options.item.group.equals("extra"))
            {
                // Extras become quantity 2 only when captured flags exist, were not $12, and the
                // current variant's flags are exactly $12.
                if (menuFlags != null && !menuFlags.equals("$12") && variantFlags.equals("$12"))
                    orderFoodItem.quantity = 2;
                orderFoodItem.quantityStyle = OrderHelper.splitPortionSuffix(options.quantityStyle, null);
            }
            // Every kept item takes the price style of its current option, so prices follow the
            // current variant.
            orderFoodItem.priceStyle = options.priceStyle;
        }

    }

    @Override
    protected void onPause()
    {
        // Cancelling and purging the timer stops the list task; clearing active makes pending
        // postItemUpdate runnables do nothing.
        super.onPause();
        timer.cancel();
        timer.purge();
        active = false;
    }

    @Override
    protected void onStop()
    {
        // Unbinds the whole window and empties foodItemsLayout, so the layers are detached when
        // onResume adds them to a new layout.
        super.onStop();
        View view = getWindow().getDecorView();
        Utilities.getInstance().unbindView(view);
        foodItemsLayout.removeAllViews();
    }

    @Override
    protected void onDestroy()
    {
        // Recycles the cached bitmaps of the base layer and the bread layer's bitmap and clears
        // their references, then unbinds the layer and list views.
        destroyed = true;
        if (baseLayer != null && baseLayer.layerBitmaps != null)
        {
            for (Map.Entry<String, CachedLayer> entry : baseLayer.layerBitmaps.entrySet())
            {
                if (entry.getValue() != null && entry.getValue().bitmap != null)
                {
                    entry.getValue().bitmap.recycle();
                    entry.getValue().bitmap = null;
                }
            }
            baseLayer.layerBitmaps.clear();
        }
        if (breadLayer != null && breadLayer.layer != null && breadLayer.layer.bitmap != null)
        {
            breadLayer.layer.bitmap.recycle();
            breadLayer.layer.bitmap = null;
        }
        if (baseLayer != null)
            Utilities.getInstance().unbindView(baseLayer);
        if (breadLayer != null)
            Utilities.getInstance().unbindView(breadLayer);
        if (foodListView != null)
            Utilities.getInstance().unbindView((View)foodListView);
        super.onDestroy();
    }

    /**
     * Every build except pizza and flatizza saves at once. Pizza and flatizza first play the box
     * animation, and the box lid's callback calls submitOrder. The view may be null when called
     * from a double tap or from scrollToCategory with "meal".
     */
    public void onOrderClick(final View view)
    {
        if (foodCategoryType != BuildCategory.PIZZA && foodCategoryType != BuildCategory.FLATIZZA)
        {
            submitOrder(view);
            return;
        }
        // The open box images go on the front and back layers, which stay invisible until the
        // animation ends, and the lid becomes visible.
        boxFrontLayer.addImage("box_flatizza_open.png");
        boxFrontLayer.setVisibility(4);
        boxBackLayer.addImage("front_flatizza_box.png");
        boxBackLayer.setVisibility(4);
        boxTopLayer.setVisibility(0);
        String breadImage = getLayerImageName(selectedBread);
        String toastedImage;
        if (foodCategoryType == BuildCategory.PIZZA)
            toastedImage = "pizza_bread_toasted_layer_1.png";
        else
            toastedImage = "flatizza_toasted_v2.png";
        // Bread frames: the chosen bread image, then the toasted pizza or flatizza image three
        // times.
        final String breadFrames[] = {
            breadImage, toastedImage, toastedImage, toastedImage
        };
        // Steam frames: two clear frames, the steam image and its "_2" and "_3" variants made by
        // replacing "_1", then clear.
        final String steamFrames[] = {
            "clear1.png", "clear1.png", "steam_effect_layer_1.png", "steam_effect_layer_1.png".replace("_1", "_2"), "steam_effect_layer_1.png".replace("_1", "_3"), "clear1.png"
        };
        final String boxFrames[] = {
            "box_flatizza_open4.png"
        };
        final String lidFrames[] = {
            "top_box_flatizza_open2.png", "top_box_flatizza_open3.png", "box_flatizza_closed.png"
        };
        // When the lid layer calls back, the front and back box layers are hidden and the order is
        // submitted with the original view.
        boxTopLayer.setCallback(new AnimationCallback<Integer>() {

            public void call(Integer frame)
            {
                boxFrontLayer.setVisibility(8);
                boxBackLayer.setVisibility(8);
                submitOrder(view);
            }
        }
);
        // A TranslateAnimation that moves nothing serves as a 3000 ms timer on the steam layer.
        // Its start begins the cheese melt, steam and toasting frames at 400 ms each, and its end
        // swaps in the box and lid frames.
        Animation animation = new TranslateAnimation(0.0F, 0.0F, 0.0F, 0.0F);
        animation.setDuration(3000L);
        animation.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationEnd(Animation animation)
            {
                boxBackLayer.setLayerNames(boxFrames, 400);
                boxTopLayer.setLayerNames(lidFrames, 400);
            }

            public void onAnimationRepeat(Animation animation)
            {
            }

            public void onAnimationStart(Animation animation)
            {
                if (cheeseOrderItem != null)
                {
                    // A "%d" in the name is filled with the cheese quantity, and a comma list
                    // keeps only its first name. Example: "a_pizza_layer_1.png" gives the melted
                    // name "a_melted_pizza_layer_1.png".
                    String meltedCheeseImage = "";
                    String cheeseImage = getLayerImageName(cheeseOrderItem.foodItem);
                    if (cheeseImage.contains("%d"))
                        cheeseImage = String.format(cheeseImage, new Object[] {
                            Integer.valueOf(cheeseOrderItem.quantity)
                        });
                    // Use the melted variant of the cheese layer as the second image
                    if (cheeseImage.contains(","))
                    {
                        cheeseImage = cheeseImage.substring(0, cheeseImage.indexOf(","));
                        meltedCheeseImage = cheeseImage.replace("_pizza_layer_1", "_melted_pizza_layer_1");
                    } else
                    {
                        meltedCheeseImage = cheeseImage.replace("_pizza_layer_1", "_melted_pizza_layer_1");
                    }
                    String cheeseImages[] = {
                        cheeseImage, meltedCheeseImage
                    };
                    ((MultiItemView)baseLayer).setLayerImages(cheeseImages);
                }
                boxAnimLayer.setLayerNames(steamFrames, 400);
                breadLayer.setLayerNames(breadFrames, 400);
            }
        }
);
        boxAnimLayer.startAnimation(animation);
    }

    /**
     * Outside a platter the order item is saved with this menu item as its only menu item and the
     * callback is cleared, so finishBuild then goes to the drinks screen. An empty done image
     * finishes at once; a chopped salad starts or cancels the shaking animation; otherwise the cup
     * cover is played.
     */
    private void submitOrder(View view)
    {
        if (platterInfo == null)
        {
            orderItem.orderMenuItems.clear();
            orderItem.orderMenuItems.add(currentMenuItem2);
            currentMenuItem2.orderItem = orderItem;
            new OrderItemDAO().save(orderItem);
            buildViewCallback = null;
        }
        String doneImage = buildInfo.doneAddImage;
        if (doneImage != null && !doneImage.equals(""))
        {
            if (OrderHelper.hasChoppedFood(currentMenuItem2))
            {
                // The first press starts the chain; a second press while it runs cancels it
                // through resetSaladBuild, which still finishes the build.
                if (!saladBuilding)
                {
                    saladBuilding = true;
                    cupLayer.prepareAnimation();
                    breadLayer.prepareAnimation();
                    baseLayer.prepareAnimation();
                    for (SauceLayerView sauceLayerView : saladLayers.layers)
                    {
                        if (sauceLayerView != null)
                            sauceLayerView.prepareAnimation();
                    }

                    veggieLayer.prepareAnimation();
                    cupBaseLayer.prepareAnimation();
                    // An empty callback replaces any callback left on the bread layer.
                    breadLayer.setCallback(new AnimationCallback<Integer>() {

                        public void call(Integer frame)
                        {
                        }
                    }
);
                    // The bread layer changes from the base image to the bowl over 2000 ms per
                    // frame.
                    String bowlFrames[] = {
                        getBaseImage(), "bowl_salad_v1.png"
                    };
                    breadLayer.setLayerNames(bowlFrames, 2000);
                    // Keyframes 0, 0, 1 keep the front bowl clear for the first half of the 2000
                    // ms and then fade it in; the start is delayed by 100 ms. The listener is
                    // attached after start and still receives the end event, which starts the
                    // ingredient animation.
                    ObjectAnimator fadeIn = ObjectAnimator.ofFloat(cupBaseLayer, "alpha", new float[] {
                        0.0F, 0.0F, 1.0F
                    });
                    fadeIn.setDuration(2000L).setStartDelay(100L);
                    fadeIn.start();
                    fadeIn.addListener(new AnimatorListenerAdapter() {

                        public void onAnimationStart(Animator animation)
                        {
                            cupBaseLayer.addImage("front_bowl_salad.png");
                        }

                        public void onAnimationEnd(Animator animation)
                        {
                            startIngredientsAnimation();
                        }
                    }
);
                    return;
                } else
                {
                    resetSaladBuild();
                    return;
                }
            } else
            {
                showCupCover(doneImage, view);
                return;
            }
        } else
        {
            finishBuild();
            return;
        }
    }

    /**
     * Clears saladBuilding first, so later steps of the chain stop at their checks, then hides the
     * cup cover, resets the salad layers and finishes the build.
     */
    final void resetSaladBuild()
    {
        saladBuilding = false;
        animateIngredients(true, 0);
        cupCoverLayer.setVisibility(8);
        clearLayers();
        finishBuild();
    }

    /**
     * Builds a curve for the veggie layer scaled by its height. Example with height 640: j = -210,
     * k = -255, l = -540, i1 = -150, j1 = -750. The reverse curve runs from the current offset
     * through (-150, -750) and (-210, -540) to (0, 0); the forward one through (-210, -540) and
     * (-150, -750) to (-210, -255).
     */
    private ObjectAnimator createIngredientsAnimator(boolean reverse, int delay)
    {
        AnimatorPath builder = new AnimatorPath();
        int height = veggieLayer.getMeasuredHeight();
        int j = (int)(height * 70 * 1.5 / -320.0);
        int k = (int)(height * 85 * 1.5 / -320.0);
        int l = (int)(height * 180 * 1.5 / -320.0);
        int i1 = (int)(height * 50 * 1.5 / -320.0);
        int j1 = (int)(height * 250 * 1.5 / -320.0);
        if (reverse)
        {
            builder.moveTo(veggieLayer.offsetX, veggieLayer.offsetY);
            builder.curveTo(i1, j1, j, l, 0.0F, 0.0F);
        } else
        {
            builder.moveTo(veggieLayer.offsetX, veggieLayer.offsetY);
            float f = j;
            builder.curveTo(f, l, i1, j1, f, k);
        }
        // The nineoldandroids ObjectAnimator looks up the public setter setViewLoc for the
        // property "viewLoc", so that method feeds each point to the veggie layer.
        ObjectAnimator animator = ObjectAnimator.ofObject(this, "viewLoc", new PathEvaluator(), builder.getPoints().toArray());
        animator.setDuration(2000L);
        // A positive delay becomes a start delay; zero or negative lengthens the 2000 ms duration
        // instead. Example: -1800 gives 3800 ms.
        if (delay > 0)
            animator.setStartDelay(delay);
        else
            animator.setDuration(animator.getDuration() - delay);
        return animator;
    }

    /**
     * Runs only while saladBuilding is true. Forward, the veggie layer moves into the cup and then
     * shakeVeggieLayer starts; reverse, it moves back and both ingredient containers are emptied
     * after 1000 ms.
     */
    final void animateIngredients(final boolean reverse, int delay)
    {
        if (!saladBuilding)
            return;
        ObjectAnimator animator = createIngredientsAnimator(reverse, delay);
        if (delay > 0)
            animator.setStartDelay(delay);
        else
            animator.setDuration(animator.getDuration() - delay);
        if (reverse)
            handler.postDelayed(new Runnable() {

                public void run()
                {
                    if (frontCupContainer != null)
                        frontCupContainer.removeAllViews();
                    if (backCupContainer != null)
                        backCupContainer.removeAllViews();
                }
            }
, 1000L);
        animator.addListener(new AnimatorListenerAdapter() {

            public void onAnimationEnd(Animator animation)
            {
                if (!reverse)
                    shakeVeggieLayer();
            }
        }
);
        animator.start();
        // Seven reverse or eight forward salad frames at 200 ms each play while the layer moves.
        String saladFrames[];
        if (reverse)
            saladFrames = (new String[] {
                "chopped_salad5.png", "chopped_salad4.png", "chopped_salad3.png", "chopped_salad2.png", "chopped_salad1.png", "chopped_salad_v2.png", "chopped_salad_v2.png"
            });
        else
            saladFrames = (new String[] {
                "chopped_salad_v2.png", "chopped_salad_v2.png", "chopped_salad_v2.png", "chopped_salad1.png", "chopped_salad2.png", "chopped_salad3.png", "chopped_salad4.png", "chopped_salad5.png"
            });
        veggieLayer.setLayerNames(saladFrames, 200);
    }

    /**
     * Fourteen setters named for the "ingredientsLoc" plus slot properties used by dropIngredient
     * and tossIngredient; each moves the proxy in that slot of ingredientViews to the point.
     * ObjectAnimator finds them by name, so they must stay public and keep these names.
     */
    public void setIngredientsLoc0(PathPoint point)
    {
        ingredientViews[0].setX(point.x);
        ingredientViews[0].setY(point.y);
    }

    public void setIngredientsLoc1(PathPoint point)
    {
        ingredientViews[1].setX(point.x);
        ingredientViews[1].setY(point.y);
    }

    public void setIngredientsLoc2(PathPoint point)
    {
        ingredientViews[2].setX(point.x);
        ingredientViews[2].setY(point.y);
    }

    public void setIngredientsLoc3(PathPoint point)
    {
        ingredientViews[3].setX(point.x);
        ingredientViews[3].setY(point.y);
    }

    public void setIngredientsLoc4(PathPoint point)
    {
        ingredientViews[4].setX(point.x);
        ingredientViews[4].setY(point.y);
    }

    public void setIngredientsLoc5(PathPoint point)
    {
        ingredientViews[5].setX(point.x);
        ingredientViews[5].setY(point.y);
    }

    public void setIngredientsLoc6(PathPoint point)
    {
        ingredientViews[6].setX(point.x);
        ingredientViews[6].setY(point.y);
    }

    public void setIngredientsLoc7(PathPoint point)
    {
        ingredientViews[7].setX(point.x);
        ingredientViews[7].setY(point.y);
    }

    public void setIngredientsLoc8(PathPoint point)
    {
        ingredientViews[8].setX(point.x);
        ingredientViews[8].setY(point.y);
    }

    public void setIngredientsLoc9(PathPoint point)
    {
        ingredientViews[9].setX(point.x);
        ingredientViews[9].setY(point.y);
    }

    public void setIngredientsLoc10(PathPoint point)
    {
        ingredientViews[10].setX(point.x);
        ingredientViews[10].setY(point.y);
    }

    public void setIngredientsLoc11(PathPoint point)
    {
        ingredientViews[11].setX(point.x);
        ingredientViews[11].setY(point.y);
    }

    public void setIngredientsLoc12(PathPoint point)
    {
        ingredientViews[12].setX(point.x);
        ingredientViews[12].setY(point.y);
    }

    public void setIngredientsLoc13(PathPoint point)
    {
        ingredientViews[13].setX(point.x);
        ingredientViews[13].setY(point.y);
    }

    private void dropIngredient(ImageView ingredientView, int pathIndex, byte slot)
    {
        if (saladBuilding)
        {
            Random random = new Random();
            // The factor 930/620 is about 1.5 of the layout height. For a height of 620, scaledHeight = 930.
            // Path 0, for example, then moves the first x point by 80..157 px.
            int scaledHeight = foodItemsLayout.getMeasuredHeight() * 930 / 620;
            int offsets[] = {
                0, 0, 0, 0, 0, 0
            };
            // Only paths 0 and 1 move the view. Any other pathIndex leaves all six offsets at 0, so the
            // view stays where it is.
            switch (pathIndex)
            {
            case 0:
                offsets[0] = (random.nextInt(25) + 25) * scaledHeight / 290;
                offsets[1] = (random.nextInt(50) + 50) * scaledHeight / 370;
                offsets[2] = (random.nextInt(25) + 50) * scaledHeight / 290;
                offsets[3] = (random.nextInt(25) + 70) * scaledHeight / 370;
                offsets[4] = (random.nextInt(25) + 70) * scaledHeight / 290;
                offsets[5] = scaledHeight * -70 / 320;
                break;

            case 1:
                offsets[0] = (random.nextInt(25) + 75) * scaledHeight / 290;
                offsets[1] = (random.nextInt(80) + 80) * scaledHeight / 370;
                offsets[2] = (random.nextInt(25) + 115) * scaledHeight / 290;
                offsets[3] = (random.nextInt(40) + 40) * scaledHeight / 370;
                offsets[4] = scaledHeight * (random.nextInt(25) + 125) / 290;
                offsets[5] = 0;
                break;

            default:
                break;
            }
            float startX = 0.0F;
            float startY = 0.0F;
            // Below API 11 the path begins at the view's current position read through ViewHelper;
            // on later versions it begins at 0,0. The drop lasts 1300 ms.
            if (Build.VERSION.SDK_INT < 11)
            {
                startX = ViewHelper.getX(ingredientView);
                startY = ViewHelper.getY(ingredientView);
            }
            AnimatorPath builder = new AnimatorPath();
            // The animator reads ingredientViews[slot] on every frame. A later drop or toss that
            // reuses the same slot while this one is still running moves the newer view instead.
            ingredientViews[slot] = AnimatorProxy.wrap(ingredientView);
            builder.moveTo(startX, startY);
            builder.curveTo(startX - (float)offsets[0], startY - (float)offsets[1], startX - (float)offsets[2], startY - (float)offsets[3], startX - (float)offsets[4], startY - (float)offsets[5]);
            ObjectAnimator animator = ObjectAnimator.ofObject(this, "ingredientsLoc" + (int)slot, new PathEvaluator(), builder.getPoints().toArray());
            animator.setDuration(1300L);
            animator.start();
        }
    }

    private void tossIngredient(ImageView ingredientView, boolean flag, byte slot)
    {
        if (saladBuilding)
        {
            // Offsets are random within fixed ranges, scaled like dropIngredient. With scaledHeight = 930,
            // the first x offset j falls in 16..48 px. flag false mirrors the three x offsets.
            int scaledHeight = foodItemsLayout.getMeasuredHeight() * 930 / 620;
            Random random = new Random();
            int j = (random.nextInt(11) + 5) * scaledHeight / 290;
            int k = (random.nextInt(100) + 100) * scaledHeight / 370;
            int l = (random.nextInt(11) + 15) * scaledHeight / 290;
            int i1 = (random.nextInt(50) + 50) * scaledHeight / 370;
            int j1 = (random.nextInt(11) + 25) * scaledHeight / 290;
            int k1 = scaledHeight * random.nextInt(50) / 370;
            if (!flag)
            {
                j = -j;
                l = -l;
                j1 = -j1;
            }
            // The toss path, like the drop path, is three offsets subtracted from the start point,
            // but lasts 1100 ms.
            float startX = 0.0F;
            float startY = 0.0F;
            if (Build.VERSION.SDK_INT < 11)
            {
                startX = ViewHelper.getX(ingredientView);
                startY = ViewHelper.getY(ingredientView);
            }
            AnimatorPath builder = new AnimatorPath();
            ingredientViews[slot] = AnimatorProxy.wrap(ingredientView);
            builder.moveTo(startX, startY);
            builder.curveTo(startX - (float)j, startY - (float)k, startX - (float)l, startY - (float)i1, startX - (float)j1, startY - (float)k1);
            ObjectAnimator animator = ObjectAnimator.ofObject(this, "ingredientsLoc" + (int)slot, new PathEvaluator(), builder.getPoints().toArray());
            animator.setDuration(1100L);
            animator.start();
        }
    }

    private ImageView addIngredientView(String imageName, int position)
    {
        int height = foodItemsLayout.getMeasuredHeight();
        // scaledHeight is 1.5 times the height, capped at the layout width.
        int scaledHeight = height * 930 / 620;
        if (scaledHeight >= foodItemsLayout.getMeasuredWidth())
            scaledHeight = foodItemsLayout.getMeasuredWidth();
        ImageView ingredientView = new ImageView(this);
        // The view is a tenth of the height wide and a tenth of scaledHeight tall. Example: height
        // 620 and width 1000 give scaledHeight 930, so the view is 62 by 93 px.
        ingredientView.setLayoutParams(new ViewGroup.LayoutParams((int)(height * 0.1F), (int)(scaledHeight * 0.1F)));
        ingredientView.setVisibility(0);
        // Both containers are made on first use: the front one goes two places below the veggie
        // layer, the back one just above the cup cover. Positions of 0 or less go to the front
        // container, others to the back.
        if (frontCupContainer == null || backCupContainer == null)
        {
            frontCupContainer = new LinearLayout(this);
            frontCupContainer.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
            foodItemsLayout.addView(frontCupContainer, foodItemsLayout.indexOfChild(veggieLayer) - 2);
            backCupContainer = new LinearLayout(this);
            backCupContainer.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
            foodItemsLayout.addView(backCupContainer, foodItemsLayout.indexOfChild(cupCoverLayer) + 1);
        }
        if (position <= 0)
            frontCupContainer.addView(ingredientView);
        else
            backCupContainer.addView(ingredientView);
        SubwayApplication.loadImage(ingredientView, imageName);
        // Each position sets a fixed start point as a fraction of scaledHeight and of the height. Unlisted
        // positions keep the view at its layout position.
        switch (position)
        {
        case -5:
            ViewHelper.setX(ingredientView, scaledHeight * 4 / 6);
            ViewHelper.setY(ingredientView, height * 2 / 6);
            break;
        case -4:
            ViewHelper.setX(ingredientView, scaledHeight * 4 / 6);
            ViewHelper.setY(ingredientView, height * 2 / 6);
            break;
        case -3:
            ViewHelper.setX(ingredientView, scaledHeight * 4 / 6);
            ViewHelper.setY(ingredientView, height * 2 / 6);
            break;
        case -2:
            ViewHelper.setX(ingredientView, scaledHeight * 3 / 4);
            ViewHelper.setY(ingredientView, height * 2 / 6);
            break;
        case -1:
            ViewHelper.setX(ingredientView, scaledHeight * 4 / 6);
            ViewHelper.setY(ingredientView, height * 1 / 2);
            break;
        case 1:
            ViewHelper.setX(ingredientView, scaledHeight * 4 / 6);
            ViewHelper.setY(ingredientView, height * 11 / 20);
            break;
        case 2:
            ViewHelper.setX(ingredientView, scaledHeight * 3 / 4);
            ViewHelper.setY(ingredientView, height * 6 / 10);
            break;
        case 3:
            ViewHelper.setX(ingredientView, scaledHeight * 5 / 6);
            ViewHelper.setY(ingredientView, height * 6 / 10);
            break;
        case 4:
            ViewHelper.setX(ingredientView, scaledHeight * 4 / 6);
            ViewHelper.setY(ingredientView, height * 6 / 10);
            break;
        case 5:
            ViewHelper.setX(ingredientView, scaledHeight * 1 / 2);
            ViewHelper.setY(ingredientView, height * 6 / 10);
            break;
        default:
            break;
        }
        return ingredientView;
    }

    /**
     * Each path point becomes the veggie layer's offset, shifted by 0.08 and 0.04.
     */
    public void setViewLoc(PathPoint point)
    {
        veggieLayer.offsetX = point.x + 0.08F;
        veggieLayer.offsetY = point.y + 0.04F;
    }

    /**
     * With a salad, a cup layer and a view, the cup layer is moved to sit just below the veggie
     * layer, the cover image is added and the cover animation plays; its end resets the salad
     * layers, clears saladBuilding and opens the drinks screen. In every other case the drinks
     * screen opens at once.
     */
    private void showCupCover(String coverImage, View view)
    {
        if (isPlatterBuild && cupLayer != null && view != null)
        {
            foodItemsLayout.removeView(cupLayer);
            foodItemsLayout.addView(cupLayer, foodItemsLayout.indexOfChild(veggieLayer));
            cupLayer.addImage(coverImage);
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.build_salad_cup_cover);
            animation.setStartOffset(100L);
            animation.setAnimationListener(new Animation.AnimationListener() {

                public void onAnimationEnd(Animation animation)
                {
                    clearLayers();
                    saladBuilding = false;
                    navigateToCombo();
                }

                public void onAnimationRepeat(Animation animation)
                {
                }

                public void onAnimationStart(Animation animation)
                {
                    cupLayer.setVisibility(0);
                }
            }
);
            cupLayer.startAnimation(animation);
            return;
        } else
        {
            navigateToCombo();
            return;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // The request code is the one navigateToCombo uses. Results 1 or 2 are passed on and close
        // this screen; any other result closes it only when it was opened for the "meal" group.
        if (requestCode == 428234674)
            if (resultCode == 1 || resultCode == 2)
            {
                setResult(resultCode);
                finish();
            } else
            if (selectedFoodCategory != null && selectedFoodCategory.equals("meal"))
                finish();
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onHelpClick(View view)
    {
        // Toggles the help image; it is clickable only while shown.
        if (helpVisible)
        {
            helpVisible = false;
            helpImage.clearAnimation();
            helpImage.setVisibility(8);
            helpImage.setClickable(false);
            return;
        } else
        {
            helpImage.clearAnimation();
            helpVisible = true;
            helpImage.setVisibility(0);
            helpImage.setClickable(true);
            return;
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    public void onClickHandler(View view)
    {
        // The back tab posts onBackPressed to the handler, so it runs after the current click
        // returns; every other view goes to the base class.
        if (view.getId() != R.id.btnBackTabBar)
        {
            super.onClickHandler(view);
            return;
        } else
        {
            handler.post(new Runnable() {

                public void run()
                {
                    onBackPressed();
                }
            }
);
            return;
        }
    }

    @Override
    public void onBackPressed()
    {
        confirmBack();
    }

    /**
     * Asks before discarding; the dialog's type depends on whether this is a salad. On confirm the
     * selected tab and current order item are cleared. Outside a platter the screen closes with
     * result 1; inside one, the static platter and callback are cleared after reporting, so the
     * next build starts without them.
     */
    final void confirmBack()
    {
        Logger.logVerbose("backButtonOverlayAction");
        Utilities.getInstance().showDiscardDialog(this, foodCategoryType == BuildCategory.SALAD, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                BottomBarController.tabSelected = "";
                SessionManager.setCurrentOrderItem(null);
                if (platterInfo != null)
                {
                    // A platter with child items reports through buildViewCallback when set, else
                    // result 1; an empty platter finishes with result 3.
                    if (platterInfo.platterItem.childOrderMenuItems.size() > 0)
                    {
                        if (buildViewCallback != null)
                        {
                            buildViewCallback.onBuildViewResult(BuildViewActivity.this, true);
                        } else
                        {
                            setResult(1);
                            finish();
                        }
                    } else
                    {
                        setResult(3);
                        finish();
                    }
                    platterInfo = null;
                    buildViewCallback = null;
                } else
                {
                    setResult(1);
                    finish();
                }
            }
        }
);
    }

    /**
     * Only small builds use the small base image; every other build uses the standard one.
     */
    final String getBaseImage()
    {
        if (foodCategoryType == BuildCategory.SMALL)
            return buildInfo.smallBaseImage;
        else
            return buildInfo.baseImage;
    }

    /**
     * Finds the first order food item with the same food item key, skipping null entries, removes
     * it and, outside a platter, deletes it from storage. Matching by key also removes an entry
     * that is a different object from the argument.
     */
    private static void removeOrderItem(OrderFoodItemEntity orderFoodItem)
    {
        Iterator<OrderFoodItemEntity> iterator = currentMenuItem2.orderFoodItems.iterator();
        OrderFoodItemEntity match;
        do
        {
            if (!iterator.hasNext())
            {
                match = null;
                break;
            }
            match = iterator.next();
        } while (match == null || !match.foodItem.key.equals(orderFoodItem.foodItem.key));
        if (match != null)
        {
            currentMenuItem2.orderFoodItems.remove(match);
            if (platterInfo == null)
                (new OrderFoodItemDAO()).delete(match);
        }
    }

    /**
     * portions is the portion count of the style. Deluxe-priced items add one portion, and quantity 2 or
     * a deluxe entry adds one to the quantity. Example: 2 portions, quantity 2, deluxe gives
     * "qty_3_3.png". A quantity of 0 or a null entry leaves imageName null.
     */
    final void updateQuantityImage(ImageView quantityImage, String quantityStyle, FoodItemEntity foodItem, OrderFoodItemEntity orderFoodItem)
    {
        int quantity;
        if (orderFoodItem == null)
            quantity = 0;
        else
            quantity = orderFoodItem.quantity;
        int portions = OrderHelper.getPortionCount(quantityStyle);
        if (quantityEditable && OrderHelper.hasDeluxePrice(foodItem))
        {
            portions++;
            if (quantity == 2 || OrderHelper.isDeluxeMeatItem(orderFoodItem))
                quantity++;
        }
        String imageName = null;
        if (quantity > 0)
            imageName = String.format("qty_%d_%d.png", Integer.valueOf(quantity), Integer.valueOf(portions));
        Logger.logInfo("updateQuantityImage: %s", imageName);
        SubwayApplication.loadImage(quantityImage, imageName);
        Logger.logInfo("updateQuantityImage exit");
    }

    public final void updateOrderItem(OrderFoodItemEntity orderFoodItem, boolean refresh)
    {
        // Quantity 0 on a non-bread item removes its image from the sauce, veggie or base layer
        // and removes the item from the order; toasted items are not removed from the base layer.
        if (orderFoodItem.quantity == 0 && !orderFoodItem.foodItem.category2.trim().equals("Breads")) {
            if (isPlatterBuild && isBowlItem(orderFoodItem.foodItem))
            {
                SauceLayersView sauceLayersView = saladLayers;
                // Compared as SauceLayersView stores it: text after the first comma dropped, trimmed.
                String saladLayerImageName = orderFoodItem.foodItem.saladLayerImageName.split(",", -1)[0].trim();
                SauceLayerView removedLayer = null;
                for (SauceLayerView sauceLayerView : sauceLayersView.layers)
                {
                    if (sauceLayerView != null && sauceLayerView.getImageName().equals(saladLayerImageName))
                    {
                        sauceLayerView.setTag(Boolean.valueOf(true));
                        sauceLayerView.startAnimation(SauceLayersView.slideUpAnimation);
                        removedLayer = sauceLayerView;
                        continue;
                    }
                    // layers above the removed one move down by one
                    if (removedLayer != null)
                        sauceLayerView.setPosition((byte)(sauceLayerView.getTargetPosition() - 1));
                }
                if (removedLayer != null)
                {
                    sauceLayersView.layers.remove(removedLayer);
                    sauceLayersView.removeView(removedLayer);
                }
            } else
            if (OrderHelper.isChopped(orderFoodItem.foodItem)) {
                veggieLayer.removeItem(orderFoodItem);
            } else if (baseLayer != null && (orderFoodItem.foodItem.flags == null || !isToasted(orderFoodItem.foodItem))) {
                baseLayer.removeItem(orderFoodItem);
            }
            removeOrderItem(orderFoodItem);
        } else if (orderFoodItem.quantity > 0 && !orderFoodItem.foodItem.category2.trim().equals("Breads")) {
            removeOrderItem(orderFoodItem);
            currentMenuItem2.orderFoodItems.add(orderFoodItem);
            if (isPlatterBuild && isBowlItem(orderFoodItem.foodItem))
            {
                // The first sauce layer gets the base layer as its callback each time a new sauce
                // layer is added.
                if (saladLayers.addSauceLayer(orderFoodItem.foodItem.saladLayerImageName))
                {
                    SauceLayersView sauceLayersView = saladLayers;
                    SaladLayerView saladLayerView = (SaladLayerView)baseLayer;
                    if (sauceLayersView.layers.size() > 0 && sauceLayersView.layers.get(0) != null)
                        sauceLayersView.layers.get(0).setCallback(saladLayerView);
                }
            } else
            if (OrderHelper.isChopped(orderFoodItem.foodItem))
                veggieLayer.addLayer(orderFoodItem, this, refresh);
            else
            if (orderFoodItem.foodItem.flags == null || !isToasted(orderFoodItem.foodItem))
                baseLayer.addLayer(orderFoodItem, this, refresh);
        }
        // Both layers are refreshed and the badge, list rows and prices updated for every call,
        // whatever branch ran above.
        baseLayer.refresh();
        if (breadLayer != null)
            breadLayer.refresh();
        updateDeluxeVisibility();
        foodAdapter.notifyDataSetChanged();
        refreshPriceAndCalories();
    }

    /**
     * True only when the flags are non-null and contain $SaladCup.
     */
    private static boolean isBowlItem(FoodItemEntity foodItem)
    {
        return foodItem.flags != null && foodItem.flags.contains("$SaladCup");
    }

    /**
     * Without bread on a non-salad build the list goes to the top. Otherwise it selects the last
     * row with a quantity above 0, or -1 when nothing is selected.
     */
    private void scrollToSelected()
    {
        if (!isPlatterBuild && !hasBread)
        {
            foodListView.setSelection(0);
            return;
        }
        int index = 0;
        int selection = -1;
        for (OrderFoodItemEntity orderFoodItem : displayedItems)
        {
            if (orderFoodItem.quantity > 0)
                selection = index;
            index++;
        }

        foodListView.setSelection(selection);
    }

    private void refreshPriceAndCalories()
    {
        // Before setContentView the buttons, adapter and subtitle view are null, and each is
        // checked before use.
        OrderHelper.getOrderItemSummaries(orderItem, SessionManager.getCurrentStore());
        Button priceButton = (Button)findViewById(R.id.MainBottom_Tab_Bar_Price);
        Button caloriesButton = (Button)findViewById(R.id.MainBottom_Tab_Bar_Calories);
        ItemSummary summary = OrderHelper.getMenuItemSummary(currentMenuItem2, currentOrder.store);
        if (summary != null && calorieAdapter != null)
        {
            calorieAdapter.setPriceData(summary);
            calorieAdapter.notifyDataSetChanged();
        }
        if (caloriesButton != null)
            DrinkOrderHandler.bindCaloriesButton(caloriesButton, currentMenuItem2);
        if (priceButton != null)
            if (platterInfo != null)
                DrinkOrderHandler.bindButton(priceButton, platterInfo.platterItem.totalPrice, false);
            else
                DrinkOrderHandler.bindPriceButton(priceButton, currentMenuItem2);
        if (currentMenuItem2 != null && breadTypeText != null)
        {
            TextView subtitleView = breadTypeText;
            OrderMenuItemEntity orderMenuItem = currentMenuItem2;
            String subtitle = null;
            // A salad's subtitle is the display name of the first order item flagged $Subtitle;
            // any other build shows the chosen bread as "on %s". With neither, the subtitle is
            // cleared.
            if (OrderHelper.isSaladItem(orderMenuItem))
            {
                Iterator<OrderFoodItemEntity> iterator = orderMenuItem.orderFoodItems.iterator();
                OrderFoodItemEntity orderFoodItem;
                do
                {
                    if (!iterator.hasNext())
                    {
                        orderFoodItem = null;
                        break;
                    }
                    orderFoodItem = iterator.next();
                } while (!orderFoodItem.foodItem.flags.contains("$Subtitle"));
                if (orderFoodItem != null)
                    subtitle = orderFoodItem.foodItem.displayName;
            } else
            {
                OrderFoodItemEntity orderFoodItem = OrderHelper.findFoodItemByGroup(orderMenuItem.orderFoodItems, "bread");
                if (orderFoodItem != null)
                    subtitle = String.format(Localizer.translate("on %s", "on %s"), orderFoodItem.foodItem.displayName);
            }
            subtitleView.setText(subtitle);
        }
    }

    /**
     * DEFAULT and FLATIZZA use the sub image, FOUR_INCH the four-inch image, PIZZA the pizza
     * variant's whole image, and every other category the small image. A null item, variant or
     * image name gives an empty string.
     */
    protected final String getLayerImageName(FoodItemEntity foodItem)
    {
        String imageName = "";
        if (foodItem != null)
            if (foodCategoryType == BuildCategory.DEFAULT)
                imageName = foodItem.subLayerImageName;
            else
            if (foodCategoryType == BuildCategory.FOUR_INCH)
                imageName = foodItem.fourInchLayerImageName;
            else
            if (foodCategoryType == BuildCategory.PIZZA)
            {
                if (foodItem.pizzaVariant != null)
                    imageName = foodItem.pizzaVariant.wholeImage;
            } else
            if (foodCategoryType == BuildCategory.FLATIZZA)
                imageName = foodItem.subLayerImageName;
            else
                imageName = foodItem.smallLayerImageName;
        if (imageName == null)
            return "";
        return imageName;
    }

    /**
     * The update runs on a later pass of the handler. It is skipped once onPause has cleared
     * active. The bread fades out and in while its layer is added (FoodSwapAnimationListener
     * phase 1, which then scrolls to cheese and meat).
     */
    private void postItemUpdate(final OrderFoodItemEntity orderFoodItem)
    {
        handler.post(new Runnable() {

            public void run()
            {
                if (active)
                {
                    updateOrderItem(orderFoodItem, true);
                    Animation fadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.build_alpha_fade_out);
                    Animation fadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.build_alpha_fade_in);
                    fadeOut.setAnimationListener(new FoodSwapAnimationListener(BuildViewActivity.this, (byte)1, fadeIn, orderFoodItem));
                    fadeOut.setStartOffset(0L);
                    breadLayer.startAnimation(fadeOut);
                }
            }
        }
);
    }

    /**
     * Shows the fillings and slides them down into place.
     */
    final void showFoodLayer()
    {
        foodAdapter.notifyDataSetChanged();
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.build_view_foodlayer_translate_up_to_down);
        baseLayer.setVisibility(0);
        baseLayer.startAnimation(animation);
    }

    /**
     * A name with exactly two comma parts scrolls to whichever group comes first; any other name
     * is one group. Example: "veggie,extra" with veggie at row 12 and extra at row 8 scrolls to 8.
     * "meal" runs the order button instead. Returns false when no group is listed.
     */
    public final boolean scrollToCategory(String category)
    {
        String groups[] = category.split(",");
        String firstGroup;
        String secondGroup;
        if (groups.length == 2)
        {
            secondGroup = groups[1];
            firstGroup = groups[0];
        } else
        {
            firstGroup = category;
            secondGroup = null;
        }
        barButtons.highlightTag(category);
        if (category.equals("meal"))
        {
            onOrderClick(null);
            return true;
        }
        int index = findFirstIndexForGroup(firstGroup);
        if (secondGroup != null)
        {
            int secondIndex = findFirstIndexForGroup(secondGroup);
            if (secondIndex >= 0 && (index < 0 || secondIndex < index))
                index = secondIndex;
        }
        if (index >= 0)
        {
            // After the smooth scroll, a 500 ms delayed step stops any remaining motion and
            // selects the row, so the list lands exactly on it.
            foodListView.smoothScrollToPosition(index);
            final int position = index;
            foodListView.postDelayed(new Runnable() {

                public void run()
                {
                    foodListView.smoothScrollBy(0, 0);
                    foodListView.setSelection(position);
                }
            }
, 500L);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Returns the first row of the group, or -1 when none matches.
     */
    private int findFirstIndexForGroup(String group)
    {
        for (int i = 0; i < displayedItems.size(); i++)
            if (displayedItems.get(i).foodItem.group.equals(group))
                return i;

        return -1;
    }

    /**
     * Draws every stored item on its layer: bread on the bread layer, dressings on the sauce
     * layers of a salad, toast on the toaster layer, chopped items on the veggie layer and
     * everything else on the base layer. A toast item also turns on toasted bread and melted
     * cheese. The loop runs over a copy of the list.
     */
    private void restoreOrderLayers()
    {
        OrderFoodItemEntity itemsCopy[] = new OrderFoodItemEntity[currentMenuItem2.orderFoodItems.size()];
        currentMenuItem2.orderFoodItems.toArray(itemsCopy);
        for (OrderFoodItemEntity orderFoodItem : itemsCopy)
        {
            if (orderFoodItem.foodItem.group.equals("bread"))
                breadLayer.addLayer(orderFoodItem, this, true);
            else
            if (orderFoodItem.foodItem.category2.equals("Dressing") && isPlatterBuild)
                saladLayers.addSauceLayer(orderFoodItem.foodItem.saladLayerImageName);
            else
            if (isToasted(orderFoodItem.foodItem))
            {
                toastedBreadLayer.addLayer(orderFoodItem, this, true);
                toastedShown = true;
                ((SingleItemView)breadLayer).toastBread = true;
                ((MultiItemView)baseLayer).meltingEnabled = true;
                ((SingleItemView)breadLayer).refreshImage();
                ((MultiItemView)baseLayer).refreshCheese();
            } else
            if (OrderHelper.isChopped(orderFoodItem.foodItem))
                veggieLayer.addLayer(orderFoodItem, this, true);
            else
                baseLayer.addLayer(orderFoodItem, this, true);
        }

    }

    /**
     * Matches by food item key, returning the first entry found or null.
     */
    private static OrderFoodItemEntity findOrderItem(List<OrderFoodItemEntity> list, FoodItemEntity foodItem)
    {
        for (OrderFoodItemEntity orderFoodItem : list)
        {
            if (orderFoodItem.foodItem.key.equals(foodItem.key))
                return orderFoodItem;
        }
        return null;
    }

    private void addDefaultFoodItems()
    {
        for (FoodItemEntity foodItem : buildInfo.defaultFoodItems)
            BuildMealHelper.addFoodItemByKey(currentMenuItem2, layerMap, foodItem.key, quantityEditable);

    }

    /**
     * True when the flags contain $Toasted or the display name is exactly "Toasted"; the flags
     * must be non-null.
     */
    static boolean isToasted(FoodItemEntity foodItem)
    {
        return foodItem.flags.contains("$Toasted") || foodItem.displayName.equals("Toasted");
    }

    /**
     * A callback set by the caller gets the result; otherwise the drinks screen opens.
     */
    private void finishBuild()
    {
        Logger.logVerbose("doneSaveOrderMenuItem");
        if (buildViewCallback != null)
        {
            buildViewCallback.onBuildViewResult(this, false);
            return;
        } else
        {
            navigateToCombo();
            return;
        }
    }

    /**
     * Uses the menu's combo, or the store's "StandardSubCombo" when the menu has none, and hands
     * it and the main menu's scroll category to the drinks screen through its static fields. The
     * result comes back in onActivityResult.
     */
    final void navigateToCombo()
    {
        Logger.logVerbose("navigateToComboView");
        ComboEntity combo = SessionManager.menu.combo;
        OrderEntity order = currentOrder;
        Logger.logVerbose("navigateToComboView");
        if (SessionManager.mainMenu != null)
            DrinksViewActivity.initialCategory = SessionManager.mainMenu.scrollToCategory;
        if (combo == null)
        {
            EntityService.getInstance();
            combo = EntityService.getCombo(order.store, "StandardSubCombo");
        }
        DrinksViewActivity.comboEntity = combo;
        Intent intent = new Intent().setClass(getApplicationContext(), DrinksViewActivity.class);
        intent.putExtra("IsMakeAMeal", true);
        startActivityForResult(intent, 428234674);
    }

    public static boolean hasOrder()
    {
        return currentMenuItem2 != null;
    }

    /**
     * Starts the forward veggie motion after 1000 ms, lets each frame callback of the base layer
     * drop its ingredients, and fades in the cup cover after 1100 ms over 1000 ms.
     */
    final void startIngredientsAnimation()
    {
        if (saladBuilding)
        {
            animateIngredients(false, 1000);
            if (saladBuilding)
            {
                baseLayer.setCallback(new AnimationCallback<Integer>() {

                    public void call(Integer frame)
                    {
                        dropIngredients(frame);
                    }
                }
);
                String ingredientFrames[] = {
                    "chpd_salad_ingredients_v1.png"
                };
                baseLayer.setLayerNames(ingredientFrames, 700);
                ObjectAnimator fadeIn = ObjectAnimator.ofFloat(cupCoverLayer, "alpha", new float[] {
                    0.0F, 1.0F
                });
                fadeIn.setDuration(1000L);
                fadeIn.setStartDelay(1100L);
                fadeIn.start();
            }
        }
    }

    final void shakeVeggieLayer()
    {
        if (saladBuilding)
        {
            // Example: height 640 gives 640 * 30 / -320 = -60, so offset is 60 px.
            int offset = -(veggieLayer.getMeasuredHeight() * 30 / -320);
            AnimatorSet animatorSet = new AnimatorSet();
            veggieLayer.clearAnimation();
            ingredientViews[13] = AnimatorProxy.wrap(veggieLayer);
            AnimatorProxy.wrap(veggieLayer).setPivotX(veggieLayer.getMeasuredWidth() * 1.1F);
            AnimatorProxy.wrap(veggieLayer).setPivotY(veggieLayer.getMeasuredHeight() * 3 / 4.0F);
            ingredientViews[13].setPivotX(veggieLayer.bitmapWidth * 1.2F);
            ingredientViews[13].setPivotY(veggieLayer.getMeasuredHeight() * 3 / 4.0F);
            View view = veggieLayer;
            float pivotX = veggieLayer.bitmapWidth * 1.2F;
            if (AnimatorProxy.NEEDS_PROXY)
                AnimatorProxy.wrap(view).setPivotX(pivotX);
            else
                view.setPivotX(pivotX);
            View view1 = veggieLayer;
            float pivotY = veggieLayer.getMeasuredHeight() * 3 / 4.0F;
            if (AnimatorProxy.NEEDS_PROXY)
                AnimatorProxy.wrap(view1).setPivotY(pivotY);
            else
                view1.setPivotY(pivotY);
            // Rotation swings to -14, 14 and -14 degrees while translationX moves 0, -60, 60, -60
            // px (for offset 60); both last 5000 ms. 450 ms after the start, eleven salad frames
            // play at 380 ms each and the pivot is set again. The end starts
            // reverseSaladAnimation.
            ObjectAnimator rotation = ObjectAnimator.ofFloat(veggieLayer, "rotation", new float[] {
                0.0F, 0.0F, -14.0F, 0.0F, 14.0F, 0.0F, -14.0F, 0.0F
            });
            float offsets[] = new float[11];
            offsets[0] = 0.0F;
            offsets[1] = 0.0F;
            float negativeOffset = -offset;
            offsets[2] = negativeOffset;
            offsets[3] = negativeOffset;
            offsets[4] = 0.0F;
            offsets[6] = offsets[5] = offset;
            offsets[7] = 0.0F;
            offsets[8] = negativeOffset;
            offsets[9] = negativeOffset;
            offsets[10] = 0.0F;
            ObjectAnimator translation = ObjectAnimator.ofFloat(veggieLayer, "translationX", offsets);
            translation.setDuration(5000L);
            rotation.setDuration(5000L);
            animatorSet.playTogether(translation, rotation);
            translation.addListener(new AnimatorListenerAdapter() {

                public void onAnimationStart(Animator animation)
                {
                    handler.postDelayed(new Runnable() {

                        public void run()
                        {
                            String saladFrames[] = {
                                "chopped_salad6.png", "chopped_salad7.png", "chopped_salad8.png", "chopped_salad6.png", "chopped_salad9.png", "chopped_salad10.png", "chopped_salad8.png", "chopped_salad6.png", "chopped_salad9.png", "chopped_salad10.png",
                                "chopped_salad6.png"
                            };
                            veggieLayer.setLayerNames(saladFrames, 380);
                            AnimatorProxy.wrap(veggieLayer).setPivotX(veggieLayer.getMeasuredWidth() * 1.1F);
                            AnimatorProxy.wrap(veggieLayer).setPivotY((3 * veggieLayer.getMeasuredHeight()) / 4F);
                        }
                    }
, 450L);
                }

                public void onAnimationEnd(Animator animation)
                {
                    reverseSaladAnimation();
                }
            }
);
            animatorSet.start();
            AnimatorProxy.wrap(veggieLayer).setPivotX(veggieLayer.getMeasuredWidth() * 1.1F);
            AnimatorProxy.wrap(veggieLayer).setPivotY(veggieLayer.getMeasuredHeight() * 3 / 4.0F);
        }
    }

    /**
     * Step is the frame index reported by the base layer. Steps 0 to 4 each add four to six
     * ingredient images and send them along drop or toss paths; other steps add nothing. Slots are
     * reused across steps, for example slot 12 in steps 0, 2 and 4.
     */
    final void dropIngredients(int step)
    {
        switch (step)
        {
        case 0:
            dropIngredient(addIngredientView("chpd_salad_tomatoes.png", 1), 0, (byte)0);
            tossIngredient(addIngredientView("chpd_salad_pickles.png", 3), true, (byte)1);
            tossIngredient(addIngredientView("chpd_salad_cukes.png", -4), true, (byte)12);
            tossIngredient(addIngredientView("chpd_salad_chicken.png", -2), false, (byte)3);
            return;
        case 1:
            tossIngredient(addIngredientView("chpd_salad_chicken.png", -2), false, (byte)4);
            tossIngredient(addIngredientView("chpd_salad_cukes.png", 3), false, (byte)5);
            tossIngredient(addIngredientView("chpd_salad_cheese.png", 4), false, (byte)6);
            tossIngredient(addIngredientView("chpd_salad_tomatoes.png", 5), true, (byte)7);
            tossIngredient(addIngredientView("chpd_salad_tomatoes.png", -3), true, (byte)8);
            tossIngredient(addIngredientView("chpd_salad_pickles.png", -1), true, (byte)9);
            return;
        case 2:
            tossIngredient(addIngredientView("chpd_salad_lettuce.png", 3), true, (byte)10);
            tossIngredient(addIngredientView("chpd_salad_pickles.png", 4), false, (byte)11);
            tossIngredient(addIngredientView("chpd_salad_tomatoes.png", 5), false, (byte)12);
            tossIngredient(addIngredientView("chpd_salad_chicken.png", -4), false, (byte)1);
            dropIngredient(addIngredientView("chpd_salad_cukes.png", 1), 1, (byte)2);
            return;
        case 3:
            tossIngredient(addIngredientView("chpd_salad_pickles.png", 3), true, (byte)3);
            tossIngredient(addIngredientView("chpd_salad_cukes.png", 4), true, (byte)4);
            tossIngredient(addIngredientView("chpd_salad_lettuce.png", 5), false, (byte)5);
            tossIngredient(addIngredientView("chpd_salad_cheese.png", -2), false, (byte)6);
            tossIngredient(addIngredientView("chpd_salad_chicken.png", -5), false, (byte)7);
            return;
        case 4:
            tossIngredient(addIngredientView("chpd_salad_tomatoes.png", 3), true, (byte)8);
            tossIngredient(addIngredientView("chpd_salad_pickles.png", 4), true, (byte)9);
            tossIngredient(addIngredientView("chpd_salad_chicken.png", 5), true, (byte)10);
            tossIngredient(addIngredientView("chpd_salad_lettuce.png", -2), false, (byte)11);
            tossIngredient(addIngredientView("chpd_salad_chicken.png", -5), false, (byte)12);
            break;
        default:
            break;
        }
    }

    /**
     * Reverses the veggie motion, fades the cover over 1500 ms after 120 ms and the cup base over
     * 1000 ms, and turns the bowl back into the base image. When the cup base has faded, the cup
     * images are removed and the cup cover animation runs with the cup base as its view.
     */
    final void reverseSaladAnimation()
    {
        if (saladBuilding && saladBuilding)
        {
            animateIngredients(true, 0);
            cupCoverLayer.addImage("top_chpd_salad_ingredients_v1.png");
            ObjectAnimator coverFade = ObjectAnimator.ofFloat(cupCoverLayer, "alpha", new float[] {
                1.0F, 0.0F
            });
            coverFade.setDuration(1500L).setStartDelay(120L);
            coverFade.start();
            ObjectAnimator baseFade = ObjectAnimator.ofFloat(cupBaseLayer, "alpha", new float[] {
                1.0F, 0.0F
            });
            baseFade.setDuration(1000L);
            baseFade.addListener(new AnimatorListenerAdapter() {

                public void onAnimationEnd(Animator animation)
                {
                    cupBaseLayer.removeItem(null);
                    cupCoverLayer.removeItem(null);
                    showCupCover(buildInfo.doneAddImage, cupBaseLayer);
                }
            }
);
            baseFade.start();
            String bowlFrames[] = {
                "bowl_salad_v1.png", getBaseImage()
            };
            breadLayer.setLayerNames(bowlFrames, 2000);
            breadLayer.setCallback(new AnimationCallback<Integer>() {

                public void call(Integer frame)
                {
                }
            }
);
        }
    }

    /**
     * Returns the allowed items whose group is "bread", in any letter case.
     */
    final List<FoodItemEntity> getBreadItems()
    {
        List<FoodItemEntity> list = new ArrayList<>();
        for (FoodItemEntity foodItem : foodItems)
        {
            if (foodItem.group.equalsIgnoreCase("bread"))
                list.add(foodItem);
        }
        return list;
    }

    /**
     * While the salad animation runs, a click cancels it. A cheese click replaces the previous
     * cheese, and the first cheese also scrolls to the veggie and extra groups. Toast toggles the
     * toaster; bread selects or swaps the bread; any other item changes its quantity by its style.
     * Radio groups then deselect the other items of the group before the order and layers are
     * updated.
     */
    final void onFoodItemClicked(View view, int position)
    {
        if (saladBuilding)
        {
            resetSaladBuild();
            return;
        }
        FoodRowHolder holder = (FoodRowHolder)view.getTag();
        final OrderFoodItemEntity entity = displayedItems.get(position);
        if (entity != null && entity.foodItem != null)
        {
            ImageView quantityImage = holder.quantityImage;
            if (entity.foodItem.category2.trim().equals("Cheese"))
            {
                if (cheeseName.equals(""))
                    scrollToCategory("veggie,extra");
                cheeseName = entity.foodItem.displayName.trim();
                if (cheeseOrderItem != null)
                    baseLayer.removeItem(cheeseOrderItem);
                cheeseOrderItem = entity;
            }
            if (isToasted(entity.foodItem))
            {
                toastedBreadLayer.addLayer(entity, this, true);
                // Toast toggles between 0 and 1. The layers slide up, then down after 400 ms.
                entity.quantity = entity.quantity == 0 ? 1 : 0;
                String toasterFrame1 = getLayerImageName(entity.foodItem);
                Animation slideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.build_veggie_layer_translate_up);
                Animation slideDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.build_veggie_layer_translate_down);
                slideDown.setStartOffset(400L);
                breadLayer.startAnimation(slideUp);
                baseLayer.startAnimation(slideUp);
                String toasterFrame2 = toasterFrame1.replace("_1", "_2");
                String toasterFrame3 = toasterFrame1.replace("_1", "_3");
                final String toasterFrames[] = {
                    toasterFrame1, toasterFrame2, toasterFrame3, toasterFrame3, toasterFrame2, toasterFrame1
                };
                String breadImage = getLayerImageName(selectedBread);
                // Toast frames replace "_open" in the bread image. Example: "a_open.png" gives
                // "a_toasted_layer_1.png", then "_2" and "_3".
                String toastedBreadImage = breadImage.replace("_open", "_toasted_layer_1");
                final String breadFrames[] = {
                    breadImage, toastedBreadImage, toastedBreadImage.replace("_1", "_2"), toastedBreadImage.replace("_1", "_3")
                };
                String steamFrame2 = "steam_effect_layer_1.png".replace("_1", "_2");
                String steamFrame3 = "steam_effect_layer_1.png".replace("_1", "_3");
                // Six clear frames at 300 ms delay the steam by about 1.8 s.
                final String steamFrames[] = {
                    "clear1.png", "clear1.png", "clear1.png", "clear1.png", "clear1.png", "clear1.png", "steam_effect_layer_1.png", steamFrame2, steamFrame3, steamFrame3, "clear1.png"
                };
                if (toastedShown)
                {
                    Animation slideOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.build_bread_translate_out);
                    slideOut.setAnimationListener(new Animation.AnimationListener() {

                        public void onAnimationEnd(Animation animation)
                        {
                            ((SingleItemView)breadLayer).toastBread = false;
                            ((SingleItemView)breadLayer).refreshImage();
                            ((MultiItemView)baseLayer).meltingEnabled = false;
                            ((MultiItemView)baseLayer).refreshCheese();
                            toastedBreadLayer.setVisibility(4);
                        }

                        public void onAnimationRepeat(Animation animation)
                        {
                        }

                        public void onAnimationStart(Animation animation)
                        {
                        }
                    }
);
                    toastedBreadLayer.startAnimation(slideOut);
                    toastedShown = false;
                } else
                {
                    Animation slideIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.build_bread_translate_in);
                    toastedBreadLayer.setVisibility(0);
                    slideIn.setAnimationListener(new Animation.AnimationListener() {

                        public void onAnimationEnd(Animation animation)
                        {
                            if (cheeseOrderItem != null)
                            {
                                String meltedCheeseImage = "";
                                String cheeseImage = getLayerImageName(cheeseOrderItem.foodItem);
                                if (cheeseImage.contains("%d"))
                                    cheeseImage = String.format(cheeseImage, new Object[] {
                                        Integer.valueOf(cheeseOrderItem.quantity)
                                    });
                                // Use the melted variant of the cheese layer as the second image
                                if (cheeseImage.contains(","))
                                {
                                    cheeseImage = cheeseImage.substring(0, cheeseImage.indexOf(","));
                                    meltedCheeseImage = cheeseImage.replace("_sub_layer_1", "_melted_sub_layer_1");
                                } else
                                {
                                    meltedCheeseImage = cheeseImage.replace("_sub_layer_1", "_melted_sub_layer_1");
                                }
                                String cheeseImages[] = {
                                    cheeseImage, meltedCheeseImage
                                };
                                ((MultiItemView)baseLayer).setLayerImages(cheeseImages);
                            }
                            breadLayer.setLayerNames(breadFrames, 300);
                            toastedBreadLayer.setLayerNames(steamFrames, 300);
                        }

                        public void onAnimationRepeat(Animation animation)
                        {
                        }

                        public void onAnimationStart(Animation animation)
                        {
                            toastedBreadLayer.setLayerNames(toasterFrames, 300);
                        }
                    }
);
                    toastedBreadLayer.startAnimation(slideIn);
                    toastedShown = true;
                }
                baseLayer.startAnimation(slideDown);
                breadLayer.startAnimation(slideDown);
            } else
            if (entity.foodItem.group.equals("bread"))
            {
                // Clicking the bread already chosen does nothing here.
                if (!selectedBreadName.equals(entity.foodItem.displayName))
                {
                    entity.quantity = 1;
                    selectedBreadName = entity.foodItem.displayName;
                    selectedBread = entity.foodItem;
                    // The first bread enables toasting and ordering, plays the knife animation
                    // unless the item has $NoKnife, adds the bread to the order and lists every
                    // group.
                    if (!hasBread)
                    {
                        hasBread = true;
                        toastedBreadLayer.setVisibility(0);
                        ((Button)findViewById(R.id.buildViewOrderBtn)).setEnabled(true);
                        knifeImage = (ImageView)findViewById(R.id.ivBuild_View_Build_knife);
                        FoodItemEntity foodItem = entity.foodItem;
                        if (foodItem.flags != null && foodItem.flags.contains("$NoKnife"))
                        {
                            postItemUpdate(entity);
                        } else
                        {
                            knifeImage.setVisibility(0);
                            knifeImage.setBackgroundResource(R.drawable.knife);
                            Animation knifeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.knife_translate_in);
                            knifeIn.setAnimationListener(new Animation.AnimationListener() {

                                public void onAnimationEnd(Animation animation)
                                {
                                    knifeImage.setVisibility(4);
                                    if (knifeImage.getBackground() != null)
                                    {
                                        knifeImage.getBackground().setCallback(null);
                                        knifeImage.setBackgroundDrawable(null);
                                    }
                                    postItemUpdate(entity);
                                }

                                public void onAnimationRepeat(Animation animation)
                                {
                                }

                                public void onAnimationStart(Animation animation)
                                {
                                }
                            }
);
                            knifeImage.startAnimation(knifeIn);
                        }
                        currentMenuItem2.orderFoodItems.add(entity);
                        loadDisplayedItems();
                        showFoodLayer();
                        foodListView.invalidate();
                    } else
                    {
                        // A bread swap slides the bread out and back in through
                        // FoodSwapAnimationListener phase 2 while the fillings move up and down.
                        // Every other selected bread is then deselected and removed, and the new
                        // bread is added to the order if missing.
                        Animation breadOut = AnimationUtils.loadAnimation(this, R.anim.build_bread_translate_out);
                        Animation breadIn = AnimationUtils.loadAnimation(this, R.anim.build_bread_translate_in);
                        Animation layerUp = AnimationUtils.loadAnimation(this, R.anim.build_veggie_layer_translate_up);
                        final Animation layerDown = AnimationUtils.loadAnimation(this, R.anim.build_veggie_layer_translate_down);
                        breadOut.setAnimationListener(new FoodSwapAnimationListener(this, (byte)2, breadIn, entity));
                        breadOut.setDuration(1000L);
                        breadLayer.startAnimation(breadOut);
                        layerUp.setAnimationListener(new Animation.AnimationListener() {

                            public void onAnimationEnd(Animation animation)
                            {
                                baseLayer.startAnimation(layerDown);
                            }

                            public void onAnimationRepeat(Animation animation)
                            {
                            }

                            public void onAnimationStart(Animation animation)
                            {
                            }
                        }
);
                        baseLayer.startAnimation(layerUp);
                        for (OrderFoodItemEntity orderFoodItem : displayedItems)
                        {
                            if (orderFoodItem.foodItem.category2 != null && orderFoodItem.foodItem.displayName != null)
                            {
                                if (orderFoodItem.foodItem.category2.trim().equals("Breads") && !orderFoodItem.foodItem.displayName.trim().equals(selectedBreadName) && orderFoodItem.quantity > 0)
                                {
                                    removeOrderItem(orderFoodItem);
                                    orderFoodItem.quantity = 0;
                                    foodListView.invalidate();
                                    foodAdapter.notifyDataSetChanged();
                                    continue;
                                }
                                if (orderFoodItem.foodItem.displayName.trim().equals(selectedBreadName) && !currentMenuItem2.orderFoodItems.contains(entity))
                                    currentMenuItem2.orderFoodItems.add(entity);
                            }
                        }
                    }
                }
            } else
            {
                String quantityStyle = entity.quantityStyle;
                // Extras on the variant keyed "MV-0002" use the style "2-1" instead of the entry's
                // own style.
                BuildMealHelper.setQuantityFromStyle(entity, entity.foodItem.group.equals("extra") && currentMenuItem2.menuItemVariant.menuVariant.key.equals("MV-0002") ? "2-1" : quantityStyle, quantityEditable);
            }
            // In a radio group only one item keeps a quantity above 0.
            if (entity.foodItem.groupStyle.equals("radio"))
            {
                for (OrderFoodItemEntity orderFoodItem : displayedItems)
                {
                    if (entity.foodItem != orderFoodItem.foodItem && entity.foodItem.group.equals(orderFoodItem.foodItem.group) && orderFoodItem.quantity > 0)
                    {
                        orderFoodItem.quantity = 0;
                        removeOrderItem(orderFoodItem);
                    }
                }
            }
            updateQuantityImage(quantityImage, entity.quantityStyle, entity.foodItem, entity);
            updateOrderItem(entity, true);
            view.invalidate();
        }
    }

    /**
     * Plays at most one sound per menu item: the tag is added to the item's flags and saved, and a
     * tag already present stops any further play. Bacon needs audioChoice true and avocado needs
     * it false, so $AudioSubAvocado items, whose audioChoice is false, only ever play avocado.
     */
    final void playIngredientAudio(FoodItemEntity foodItem)
    {
        if (LegacySettings.isSoundsEnabled() && currentMenuItem2 != null && foodItem.flags != null && !OrderHelper.isSaladItem(currentMenuItem2) && currentMenuItem2.menuItem.flags != null)
        {
            String audioTag;
            if (currentMenuItem2.menuItem.flags.contains("$AudioSubBaconOrAvocado"))
            {
                audioTag = "$AudioSubBaconOrAvocado";
            } else
            {
                if (!currentMenuItem2.menuItem.flags.contains("$AudioSubAvocado"))
                    return;
                audioTag = "$AudioSubAvocado";
            }
            if (currentMenuItem2.flags == null || !currentMenuItem2.flags.contains(audioTag))
            {
                if (foodItem.flags.contains("$Bacon"))
                {
                    if (audioChoice && LegacySettings.isSoundsEnabled())
                    {
                        Logger.logVerbose("playing bacon audio");
                        OrderMenuItemEntity menuItem = currentMenuItem2;
                        Utilities.getInstance();
                        menuItem.flags = Utilities.concatIfNotNull(currentMenuItem2.flags, audioTag);
                        OrderMenuItemEntity menuItem1 = currentMenuItem2;
                        Utilities.getInstance();
                        menuItem1.flags = Utilities.concatIfNotNull(currentMenuItem2.flags, "$AudioBaconPlayed");
                        new OrderMenuItemDao().update(currentMenuItem2);
                        AudioHelper.getInstance().playForKey("bacon");
                        return;
                    }
                } else
                if (foodItem.flags.contains("$Avocado") && !audioChoice && LegacySettings.isSoundsEnabled())
                {
                    Logger.logVerbose("playing avocado audio");
                    OrderMenuItemEntity menuItem = currentMenuItem2;
                    Utilities.getInstance();
                    menuItem.flags = Utilities.concatIfNotNull(currentMenuItem2.flags, audioTag);
                    OrderMenuItemEntity menuItem1 = currentMenuItem2;
                    Utilities.getInstance();
                    menuItem1.flags = Utilities.concatIfNotNull(currentMenuItem2.flags, "$AudioAvocadoPlayed");
                    new OrderMenuItemDao().update(currentMenuItem2);
                    AudioHelper.getInstance().playForKey("avocado");
                }
            }
        }
    }
}
