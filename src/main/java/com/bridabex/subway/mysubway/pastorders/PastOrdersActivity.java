/*
 * Lists the user's past orders and lets them copy one into the current order or see why one
 * failed. Each onResume reloads the thin past-order rows into a PastOrdersAdapter and schedules a
 * StatusCheckTask on a new Timer that onPause cancels, so onPause depends on onResume having run.
 * Row buttons carry their OrderEntity as the view tag, and both click handlers reload the full
 * order by Z_PK from that tag before acting.
 */
package com.bridabex.subway.mysubway.pastorders;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.bridabex.subway.R;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.buildmeal.ConflictResult;
import com.bridabex.subway.buildmeal.OrderConflictChecker;
import com.bridabex.subway.TabBarActivity;
import com.bridabex.subway.dao.OrderEntityDao;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.entities.OrderItemEntity;
import com.bridabex.subway.entities.StoreEntity;
import com.bridabex.subway.myorder.OrderGroupActivity;
import com.bridabex.subway.myorder.OrderViewActivity;
import com.bridabex.subway.mysubway.MySubwayActivity;
import com.bridabex.subway.mysubway.MySubwayGroupActivity;
import com.bridabex.subway.mysubway.MySubwayTab;
import com.bridabex.subway.mysubway.favorites.FavoritesActivity;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.service.Localizer;
import com.bridabex.subway.service.OrderValidator;
import com.bridabex.subway.utility.AlertUtils;
import com.bridabex.subway.utility.OrderHelper;
import com.bridabex.subway.utility.OrderInventory;
import com.bridabex.subway.utility.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;

public class PastOrdersActivity extends MySubwayActivity {
  private ListView listView;
  private StatusCheckTask statusTask;
  /**
   * Set in onResume and cancelled and cleared in onPause, so it is non-null only while the
   * activity is resumed.
   */
  private Timer checkStatusTimer;

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    setContentView(R.layout.past_orders_listview);
    Localizer.getInstance().translateActivity(this);
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();

    super.setActualActivity(MySubwayTab.PastOrders, false);
    listView = (ListView) findViewById(R.id.lvPastOrderList);
    listView.setClickable(true);

    final OrderEntityDao orderEntityDao = new OrderEntityDao();
    // Copied into a new ArrayList because PastOrdersAdapter appends null placeholder rows to the
    // list it receives.
    final List<OrderEntity> orders = new ArrayList<OrderEntity>(orderEntityDao.getThinPastOrders());
    final PastOrdersAdapter adapter = new PastOrdersAdapter(this, orders);
    listView.setAdapter(adapter);

    this.statusTask = new StatusCheckTask(new Date(), this);
    // Cancels a timer left from an earlier resume so that only the task created above stays
    // scheduled.
    if (this.checkStatusTimer != null) {
      Logger.logVerbose("stopping leftover timer!!!!");
      this.checkStatusTimer.cancel();
      this.checkStatusTimer = null;
    }
    Logger.logVerbose("starting timer to check status");
    // run the status check once, five seconds from now
    this.checkStatusTimer = new Timer();
    this.checkStatusTimer.schedule(this.statusTask, 5000);
  }

  public void onFavoritesClick(final View view) {
    final Intent intent = new Intent(this, FavoritesActivity.class);
    MySubwayGroupActivity.getInstance().launchActivity("FavoritesActivity", intent);
  }

  public void onAddOrderClick(final View view) {
    // Disabled at once so that repeated taps cannot add the order twice. It is re-enabled only if
    // the conflict check is cancelled or the current order ends up empty; otherwise the screen
    // moves on to the order view.
    view.setEnabled(false);
    Logger.logVerbose("Add to order");
    Utilities.getInstance().leaveBreadcrumb("PastOrdersActivity", "addToOrderAction", "%s", "Add past order"); 
    if (view.getTag() != null) {
      AlertUtils.showProgress(Localizer.translate("Adding order...", "Adding order..."));
      final OrderEntity thinOrderFromPastOrders = (OrderEntity) view.getTag();
      final OrderEntity pastOrder = new OrderEntityDao().getFullOrder(thinOrderFromPastOrders.Z_PK);
      final OrderEntity currentOrder = OrderHelper.getCurrentOrder();

      // A Handler made with no arguments is bound to the calling thread's looper. Both the
      // conflict checker's reply and the direct message below are therefore handled there, after
      // this method returns.
      final Handler conflictingTargetStoreHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
          AlertUtils.hideProgress();
          final ConflictResult conflictResult = (ConflictResult) msg.obj;
          if (conflictResult == ConflictResult.OrderConflictResultCancelled) {
            view.setEnabled(true);
            return;
          } else {
            OrderHelper.copyItemsToOrder(pastOrder, currentOrder, "$IsFromPastOrders");

            final OrderValidator orderValidator = new OrderValidator();
            // Validation uses the current order's store. If the order then has no items, the user
            // stays here and the button can be used again.
            orderValidator.validateOrder(currentOrder, currentOrder.store);
            if (currentOrder.orderItems.size() <= 0) {
              view.setEnabled(true);
              return;
            }
            Runtime.getRuntime().gc();
            // The current order's last item becomes the session's current item before the first
            // tab is selected and the order view is opened.
            final OrderItemEntity lastOrderItem = currentOrder.orderItems.get(currentOrder.orderItems.size() - 1);
            SessionManager.currentOrderItem = lastOrderItem;
            TabBarActivity.selectTab(0);
            final Intent intent = new Intent(PastOrdersActivity.this, OrderViewActivity.class);
            OrderGroupActivity.getInstance().launchActivity("OrderViewActivity", intent);
          }
        }
      };

      // The past order's inventory is checked against the current order's store, not against the
      // past order's own store.
      final StoreEntity targetStore = currentOrder.store;
      if (pastOrder.orderItems.size() > 0) {
        final OrderInventory orderInventory = OrderInventory.forOrder(pastOrder);
        OrderConflictChecker.checkTargetStore(orderInventory, targetStore, this, conflictingTargetStoreHandler);
      } else {
        final Message msg = new Message();
        msg.obj = ConflictResult.OrderConflictResultNone;
        conflictingTargetStoreHandler.sendMessage(msg);
      }
    }
  }

  @Override
  protected final void clearCurrentActivity() {

  }

  @Override
  public void onPause() {
    Utilities.getInstance().leaveBreadcrumbSimple("PastOrdersActivity", "onPause");
    Logger.logVerbose("onPause");
    Logger.logVerbose("invalidating timer: userInfo=" + this.statusTask.timestamp);
    // Cancelling discards the status check if it has not fired yet, and the next onResume
    // schedules a fresh one.
    this.checkStatusTimer.cancel();
    this.checkStatusTimer = null;
    Logger.logVerbose("self.checkStatusTimer=" + this.checkStatusTimer);
    super.onPause();
    // Hides a progress indicator that is still showing if the screen is left before the
    // add-to-order handler has run.
    AlertUtils.hideProgress();
  }

  public void showWarningAction(final View sender) {
    Logger.logVerbose("showWarningAction");
    // The alert uses the activity that embeds this one as its context.
    final Context context = this.getParent();
    // The tag is the thin list's entry, which lacks the server's status code and message: the full
    // order is reloaded by its key, as onAddOrderClick does.
    final OrderEntity order = new OrderEntityDao().getFullOrder(((OrderEntity) sender.getTag()).Z_PK);
    String title = Localizer.translate("Problem with Order", "Problem with Order");
    String message = Localizer.translate("There was a problem with your order.", "There was a problem with your order.");
    // Example: INVALID_ORDER with serverStatusCode 3 and serverMessage "Store closed" shows "Store
    // closed" under "Problem with Order". With a null or empty message, the generic text stays.
    // Any status other than INVALID_ORDER and CONNECTION_ERROR keeps the generic title and text.
    if (order.status.equals("INVALID_ORDER")) {
      switch (order.serverStatusCode) {
      case 1:
        message = Localizer.translate("Your credit card was declined.", "Your credit card was declined.");
        break;

      case 2:
        message = Localizer.translate("We were unable to take credit card orders.", "We were unable to take credit card orders.");
        break;

      default:
        final String serverMessage = order.serverMessage;
        if (serverMessage != null && !serverMessage.equals("")) {
          message = serverMessage;
        }
      }
    } else if (order.status.equals("CONNECTION_ERROR")) {
      title = Localizer.translate("Unable to connect", "Unable to connect");
      message = Localizer.translate("We were unable to send your order to the store.", "We were unable to send your order to the store.");
    }
    Utilities.getInstance().showAlertMessage(context, title, message);
  }
}
