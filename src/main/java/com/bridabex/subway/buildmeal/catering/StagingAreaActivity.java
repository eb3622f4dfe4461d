/*
 * Lets the user review and adjust the children of a platter or giant sub before it is added to the
 * order. Callers set the static fields before starting the activity, and onResume requires
 * platterItem, opens a database transaction when data is loaded, and lists the platter's children
 * sorted by position. Quantity, size, delete and edit actions change the entities in memory and
 * refresh the progress bar; orderAction commits the transaction, while leaving through back rolls
 * it back or clears shared state. Row views carry tags that the click handlers read back to find
 * their entity.
 */
package com.bridabex.subway.buildmeal.catering;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bridabex.subway.R;
import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.baseclasses.BuildViewCallback;
import com.bridabex.subway.buildmeal.BuildViewActivity;
import com.bridabex.subway.buildmeal.MenuItemTableActivity;
import com.bridabex.subway.dao.OrderFoodItemDAO;
import com.bridabex.subway.dao.OrderMenuItemDao;
import com.bridabex.subway.entities.MenuItemEntity;
import com.bridabex.subway.entities.MenuItemVariantEntity;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.entities.OrderFoodItemEntity;
import com.bridabex.subway.entities.OrderItemEntity;
import com.bridabex.subway.entities.OrderMenuItemEntity;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.service.EntityService;
import com.bridabex.subway.service.Localizer;
import com.bridabex.subway.service.OrderStoreHelper;
import com.bridabex.subway.utility.AlertHelper;
import com.bridabex.subway.utility.CollectionUtils;
import com.bridabex.subway.utility.Logger;
import com.bridabex.subway.utility.OrderHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * This controller manages the staging area for building catering items.
 */
public class StagingAreaActivity extends CateringBaseActivity
{
  /**
   * Static hand-off state written by the screens that open this one and read across onResume, the
   * actions and the edit callback; it outlives the activity instance.
   */
  public static OrderEntity         cateringOrder;
  public static OrderItemEntity     orderItem;
  public static OrderMenuItemEntity platterItem;
  public static CateringMenuItem    menuItem;
  public static int                 variantIndex;
  public static CateringInfo        cateringInfo;
  public static boolean             isEditing;
  public static boolean             finishWhenEmpty;
  /**
   * Set by BuildMealNavigator when it opens the staging area to edit a platter.
   */
  public static boolean             cateringMode;
  /**
   * Set in onCreate; the transaction begun on it in onResume stays open while the user moves to
   * the builder or picker and back, and is ended only by orderAction, the back handling or an
   * empty finish.
   */
  static SQLiteDatabase             database;

  // UI
  private ListView stagingList;

  private Button orderButton;

  private PlatterProgressBar progressBar;

  private TextView titleLabel;

  /**
   * Sorted copy of the platter's children; it holds the same entity objects, so quantity edits
   * reach the platter directly, while deletions are applied to both lists.
   */
  private List<OrderMenuItemEntity> stagedItems;
  private StagingAreaAdapter        adapter;
  /**
   * Direction flag for the size cycle: false steps up through the variants and true steps down, so
   * the sizes bounce between the two ends.
   */
  private boolean                   wrapped;

  @Override public void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.catering_staging_area_view);
    Localizer.getInstance().translateActivity(this);

    // The progress bar's subviews are wired here by id and must be assigned before refreshUi calls
    // bindState.
    this.progressBar = (PlatterProgressBar) this.findViewById(R.id.progress_bar);
    this.orderButton = (Button) this.findViewById(R.id.order_bar_button);
    this.stagingList = (ListView) this.findViewById(R.id.catering_staging_area_list);
    this.progressBar.secondaryButton = (Button) this.findViewById(R.id.add_item_button);
    this.progressBar.separatorView = this.findViewById(R.id.add_item_layout);
    this.progressBar.actionButton = (Button) this.findViewById(R.id.progress_bar_size_button);
    this.progressBar.descriptionView = (AttributedTextView) this.findViewById(R.id.platter_description);
    this.progressBar.dotsLayout = (LinearLayout) this.findViewById(R.id.progress_bar_dots_layout);
    this.titleLabel = (TextView) this.findViewById(R.id.catering_title_label);

    database = SubwayApplication.getDataManager().getDatabase();
  }

  @Override protected void onResume()
  {
    super.onResume();

    // Without a platter there is nothing to stage, so the activity closes before touching the
    // database.
    if ((platterItem != null) == false) {
      Logger.logError("StagingAreaActivity: Invalid data to start the activity");
      this.finish();
      return;
    }

    // The transaction is only begun when none is open, so returning from the builder or picker
    // keeps the existing one and their changes share the same commit or rollback.
    if (EntityService.dataLoaded && !database.inTransaction()) {
      database.beginTransaction();
    }

    stagedItems = new ArrayList<OrderMenuItemEntity>(CollectionUtils.sortByField(platterItem.childOrderMenuItems, "position"));

    // finishWhenEmpty lets the caller close this screen when it comes back with no children;
    // ending the transaction without marking it successful rolls it back.
    if (finishWhenEmpty && stagedItems.size() == 0) {
      if (EntityService.dataLoaded && database.inTransaction()) {
        database.endTransaction();
      }
      clearGlobalState();
      finish();
      return;
    }

    this.refreshUi();

    String title;
    if (cateringInfo.type == CateringType.GIANT_SUB) {
      title = "Build Your Giant Sub";
    } else {
      title = Localizer.translate("Build Your Platter", "Build Your Platter");
    }
    this.titleLabel.setText(title);

    // The adapter is rebuilt on each resume, because stagedItems is replaced with a fresh sorted
    // copy above.
    adapter = new StagingAreaAdapter(this, stagedItems);
    this.stagingList.setAdapter(adapter);

    OrderStoreHelper.serializeOrderItem2(orderItem);
  }

  private void refreshUi()
  {
    // editQuantity and remainingParts are zeroed before binding, so values that editAction set for
    // the builder do not show here. The order button is enabled only when filledParts equals
    // totalParts as they stand in cateringInfo.
    cateringInfo.editQuantity = cateringInfo.remainingParts = 0;
    this.progressBar.bindState(cateringInfo);
    boolean complete = cateringInfo.filledParts == cateringInfo.totalParts;

    this.orderButton.setEnabled(complete);

    if (cateringInfo.type != CateringType.GIANT_SUB) {
      int visibility = complete ? View.INVISIBLE : View.VISIBLE;
      this.progressBar.separatorView.setVisibility(visibility);
    }
  }

  /**
   * Moves the platter one size per tap. Example with three variants at index 0 and wrapped false:
   * taps give 1, 2, 1, 0, 1, because index 2 sets wrapped and steps down and index 0 clears it and
   * steps up. Giant subs and single-variant items ignore the tap.
   */
  public void sizeButtonAction(final View view)
  {
    if (cateringInfo.type != CateringType.GIANT_SUB) {
      Logger.logVerbose("platterSizeButtonAction");
      List<MenuItemVariantEntity> variants = menuItem.variants;
      if (variants.size() > 1) {
        int index = variantIndex;
        if (wrapped) {
          if (index != 0) {
            index--;
          } else {
            wrapped = false;
            index++;
          }
        } else {
          if (index == variants.size() - 1) {
            wrapped = true;
            index--;
          } else {
            index++;
          }
        }
        MenuItemVariantEntity variant = variants.get(index);
        // A size whose itemCount is smaller than the staged total is refused with an alert, and
        // the variant and index stay as they were.
        if (this.getTotalQuantity() > variant.menuVariant.itemCount) {

          String message = Localizer.translate("You must remove items from the %s to change to a smaller size.",
              "You must remove items from the %s to change to a smaller size.");
          message = String.format(message, cateringInfo.displayName.toLowerCase());
          Utilities.getInstance().showAlertMessage(this, Localizer.translate("Too many items", "Too many items"), message);
          // Clearing wrapped means the next tap steps up from the kept index, unless that index is
          // the last one.
          wrapped = false;
          return;
        }

        // variantIndex is static, so the chosen size carries over when the screen is reopened for
        // the same flow.
        platterItem.menuItemVariant = variants.get(index);
        variantIndex = index;
        this.refreshUi();
      }
    }
  }

  private int getTotalQuantity()
  {
    int quantity = 0;
    for (OrderMenuItemEntity item : stagedItems) {
      quantity += item.quantity;
    }
    return quantity;
  }

  /**
   * Nulls the static hand-off fields on the builder, table and platter screens and empties
   * PlatterActivity's order menu items, so a later catering flow starts without this platter; the
   * static fields of this activity are left as they are.
   */
  static void clearGlobalState()
  {
    MenuItemTableActivity.parentPlatter = null;
    BuildViewActivity.platterInfo = null;
    BuildViewActivity.buildViewCallback = null;
    BuildViewActivity.orderItem = null;
    MenuItemTableActivity.parentPlatter = null;
    MenuItemTableActivity.selectionBlock = null;

    PlatterActivity.parentMenuItem = null;
    if ((PlatterActivity.orderItem != null) && PlatterActivity.orderItem.orderMenuItems.size() > 0) {
      PlatterActivity.orderItem.orderMenuItems.clear();
    }
  }

  public void orderAction(final View view)
  {
    // Marking the transaction successful before ending it commits every staging edit made since
    // onResume.
    if (EntityService.dataLoaded && database.inTransaction()) {
      SubwayApplication.getDataManager().getDatabase().setTransactionSuccessful();
      SubwayApplication.getDataManager().getDatabase().endTransaction();
    }

    if (!(platterItem.orderItem != null)) {
      platterItem.orderItem = orderItem;
    }

    // Falls back to an empty store name when the session has no current store.
    String storeName = (SessionManager.getCurrentStore() != null) ? SessionManager.getCurrentStore().name : "";
    OrderHelper.updateDisplayName(orderItem, storeName);

    SessionManager.currentOrderItem = orderItem;
    OrderHelper.addToOrderAndPopToRoot(this);
  }

  public void addItemAction(final View view)
  {
    // For giant subs the add button does nothing; new children are only picked for platters here.
    if (cateringInfo.type != CateringType.GIANT_SUB) {
      openItemPicker();
    }
  }

  private void openItemPicker()
  {
    // The giant sub category can still be reached through deleteConfirmAction, which opens the
    // picker for any type once the list is empty.
    String category = (cateringInfo.type == CateringType.GIANT_SUB) ? "$GiantSubFlavor" : "$CateringSub";
    List<MenuItemEntity> menuItems = CateringMenuItemActivity.filterMenuItems(cateringOrder.store, category);
    // The picker reads these statics, so they must be set before startMenuItemTable.
    CateringMenuItemActivity.orderItem = orderItem;
    CateringMenuItemActivity.currentOrder = cateringOrder;
    CateringMenuItemActivity.startMenuItemTable(this, menuItems, cateringInfo);
  }

  public void onAddQuantityClick(final View view)
  {
    this.quantityChangeAction(view);
  }

  public void onMinusQuantityClick(final View view)
  {
    this.quantityChangeAction(view);
  }

  /**
   * Both quantity buttons end up here and are told apart by the view tag set in
   * StagingAreaAdapter: 100 decrements and any other value increments. The row entity is read from
   * the tag on the button's parent.
   */
  public void quantityChangeAction(final View view)
  {
    int tag = (Integer) view.getTag();

    // the parent frame carries the order menu item of the row
    View frame = (View) view.getParent();
    OrderMenuItemEntity orderItemEntity = (OrderMenuItemEntity) frame.getTag();

    int currentQuantity = orderItemEntity.quantity;
    int newQuantity = currentQuantity;

    // remove
    if (tag == 100) {
      // Quantity never drops below 1 here; a row is removed only through deleteConfirmAction.
      if (currentQuantity > 1) {
        newQuantity--;
      }
    }
    // add
    else {
      int quantityToRemove;
      if (cateringInfo.type == CateringType.GIANT_SUB) {
        quantityToRemove = cateringInfo.totalParts - this.getTotalQuantity();
      } else {
        // quantityToRemove holds the parts still free: giant subs count against totalParts and
        // platters against the current variant's itemCount. Example: itemCount 12 with 10 staged
        // leaves 2, so this tap adds one.
        quantityToRemove = platterItem.menuItemVariant.menuVariant.itemCount - this.getTotalQuantity();
      }

      if (quantityToRemove > 0) {
        newQuantity++;
      }
    }

    // only change the quantity if it was modified
    if (newQuantity != currentQuantity) {
      // The entity is shared with the platter's children, so the new quantity is seen there at
      // once; the row and the progress bar are then redrawn.
      orderItemEntity.quantity = newQuantity;
      adapter.notifyDataSetChanged();
      this.refreshUi();
    }
  }

  public void deleteConfirmAction(final View view)
  {
    Logger.logVerbose("Delete Confirm hit!");
    // The delete button's tag holds the row entity, set in StagingAreaAdapter.getView.
    OrderMenuItemEntity item = (OrderMenuItemEntity) view.getTag();

    // remove child relationship using both forms
    item.parentOrderMenuItem.childOrderMenuItems.remove(item);
    item.parentOrderMenuItem = null;

    if (EntityService.dataLoaded && database.inTransaction()) {
      // The stored row is deleted only while a transaction is open, so rolling back on back press
      // brings it back.
      new OrderMenuItemDao().delete(item);
    }

    stagedItems.remove(item);
    adapter.notifyDataSetChanged();
    this.refreshUi();

    boolean empty = stagedItems.size() == 0;
    // An emptied platter sends the user straight to the item picker to choose a replacement.
    if (empty) {
      openItemPicker();
    }
  }

  /** push back to the makeline and restore the current selections */
  public void editAction(final View view)
  {
    final OrderMenuItemEntity tag = (OrderMenuItemEntity) view.getTag();
    // A copy of the row is taken before editing so the callback can put the entity back with
    // reset.
    final OrderMenuItemEntity entity = new OrderMenuItemEntity(tag, true);

    BuildViewActivity.currentOrder = cateringOrder;
    BuildViewActivity.orderItem = orderItem;
    BuildViewActivity.currentMenuItem2 = tag;
    BuildViewActivity.platterInfo = cateringInfo;
    // The builder receives the row's quantity through the shared info object; refreshUi zeroes it
    // again when this screen resumes.
    cateringInfo.editQuantity = tag.quantity;
    BuildViewActivity.buildViewCallback = new BuildViewCallback()
    {
      @Override
      public void onBuildViewResult(final BuildViewActivity builder, final boolean saved)
      {
        // The first order menu item of orderItem is used as the parent written back with the
        // update below.
        OrderMenuItemEntity parentItem = orderItem.orderMenuItems.get(0);
        if (saved) {
          Logger.logVerbose("restoring orderMenuItem");
          tag.reset(entity, true);
        } else {
          for (OrderFoodItemEntity foodItem : tag.orderFoodItems) {
            // Each food item's quantityStyle goes through splitPortionSuffix before the rows are
            // rewritten.
            foodItem.quantityStyle = OrderHelper.splitPortionSuffix(foodItem.quantityStyle, null);
          }
        }

        if (EntityService.dataLoaded && database.inTransaction() && !saved) {
          Logger.logVerbose("committing changes");
          // clear old list of order food items
          new OrderFoodItemDAO().deleteByOrderMenuItem(tag);

          OrderFoodItemDAO dao = new OrderFoodItemDAO();
          for (OrderFoodItemEntity foodItem : tag.orderFoodItems) {
            dao.insert(foodItem);
          }

          tag.parentOrderMenuItem = parentItem;
          new OrderMenuItemDao().update(tag);
        }
        builder.setResult(1);
        builder.finish();
      }
    };
    this.startActivity(new Intent().setClass(this, BuildViewActivity.class));
  }

  @Override public void onBackPressed()
  {
    Logger.logVerbose("backButtonOverlayAction");
    if (stagedItems.size() > 0) {
      // Shown only when something is staged; the first handler is empty and leaves the user here,
      // the second discards.
      AlertHelper.showDiscardDialog(this, cateringInfo.displayName, cateringInfo.displayName.toLowerCase(), new Handler()
      {
        @Override public void handleMessage(final Message msg)
        {
        }
      }, new Handler()
      {
        @Override public void handleMessage(final Message msg)
        {
          // With a transaction open, it is rolled back and the platter is reloaded from its stored
          // row by Z_PK, keeping the stored keys so later saves update those rows. Without one, the
          // in-memory children and shared state are cleared.
          if (EntityService.dataLoaded && database.inTransaction()) {
            database.endTransaction();
            OrderMenuItemDao orderMenuItemDao = new OrderMenuItemDao();
            platterItem.reset(orderMenuItemDao.get(platterItem.Z_PK, true), true);
          } else {
            EntityService.getInstance().clearChildOrderItems(platterItem);
            clearGlobalState();
          }

          finish();
        }
      });
    } else {
      // With nothing staged, the transaction is ended without being marked successful, which rolls
      // it back before closing.
      if (EntityService.dataLoaded && database.inTransaction()) {
        database.endTransaction();
      }
      finish();
    }
  }
}
