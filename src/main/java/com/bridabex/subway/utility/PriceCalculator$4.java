/*
 * Handles two message codes for an activity-bound handler that is built with order, item and
 * promotion data. Code 0 acts only when a promotion array is present: it appends the flag string
 * to the order's flags, then calls PriceCalculator.showPromotionsAndProceed with the array minus
 * the element at index, passing on the handler, activity and proceed values. Code 1 looks up the
 * menu for collectionKey in the order store's item collection and navigates to it with itemsArray.
 * Other codes are ignored.
 */
package com.bridabex.subway.utility;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.bridabex.subway.WeakActivityHandler;
import com.bridabex.subway.buildmeal.BuildMealNavigator;
import com.bridabex.subway.dao.MenuEntityDao;
import com.bridabex.subway.entities.OrderEntity;

import org.json.JSONArray;

final class PriceCalculator$4 extends WeakActivityHandler {
    final String collectionKey;
    final OrderEntity order;
    final JSONArray itemsArray;
    final Activity activity;
    final JSONArray jsonArray;
    final String flag;
    final int index;
    final Handler handler;
    final boolean proceed;
    final int codeZero = 0;
    final int codeOne = 1;
    PriceCalculator$4(Activity hostActivity, String collectionKey,
                                  OrderEntity order, JSONArray itemsArray,
            Activity activity, JSONArray jsonArray, String flag, int index, Handler handler, boolean proceed) {
        super(hostActivity);
        this.collectionKey = collectionKey;
        this.order         = order;
        this.itemsArray    = itemsArray;
        this.activity      = activity;
        this.jsonArray     = jsonArray;
        this.flag          = flag;
        this.index         = index;
        this.handler       = handler;
        this.proceed       = proceed;
    }


    @Override
    public void handleActivityMessage(Message message) {
        switch (message.what) {
            case 0/*codeZero*/:
            {
                if (jsonArray != null) {
                    // Appending only when the flags string does not already contain the flag keeps
                    // repeated code 0 messages from adding it again.
                    if (!order.flags.contains(flag)) {
                        order.flags += flag;
                    }
                    new JsonHelper();
                    // When index is out of range, removeJsonObject returns the array unchanged, so
                    // every promotion is passed on.
                    PriceCalculator.showPromotionsAndProceed(
                            JsonHelper.removeJsonObject(index, jsonArray),
                            handler,
                            activity,
                            proceed
                    );
                }
            }
            break;
            case 1/*codeOne*/:
            BuildMealNavigator.navigateToMenu (
                        (new MenuEntityDao()).fetchByKeyAndCollection(
                                collectionKey,
                                order.store
                                     .storeItemCollectionEntity
                        ),
                        null,
                        null,
                        itemsArray,
                        activity
            );
            return;
            default:
            break;
        }
    }
}
