/*
 * Favorites tab screen. On every resume it reloads the stored favorite orders, keeps only those
 * that can be displayed, and hands them to a FavoritesAdapter on the list view. It reports itself
 * as the current My Subway tab, showing the Edit button only when at least one favorite passed the
 * filter. When edit mode toggles, it redraws the list and recomputes the Edit button from a fresh
 * query.
 */
package com.bridabex.subway.mysubway.favorites;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.bridabex.subway.R;
import com.bridabex.subway.dao.OrderItemDAO;
import com.bridabex.subway.entities.OrderItemEntity;
import com.bridabex.subway.entities.OrderMenuItemEntity;
import com.bridabex.subway.mysubway.MySubwayActivity;
import com.bridabex.subway.mysubway.MySubwayGroupActivity;
import com.bridabex.subway.mysubway.MySubwayTab;
import com.bridabex.subway.mysubway.pastorders.PastOrdersActivity;
import com.bridabex.subway.service.Localizer;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.utility.Logger;
import com.bridabex.subway.utility.OrderHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class FavoritesActivity extends MySubwayActivity {

    FavoritesAdapter adapter;
    OrderItemDAO orderRepository = new OrderItemDAO();
    DecimalFormat priceFormat = new DecimalFormat("0.00");

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The layout must be in place before super.onCreate, which looks up the tab selector
        // buttons by id; translating the screen also needs the inflated views.
        setContentView(R.layout.favorites_listview);
        Localizer.getInstance().translateActivity(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        final ListView listView = (ListView) findViewById(R.id.lvFavoritesListView);
        listView.setClickable(true);

        List<FavoriteItem> favoriteItems = new ArrayList<>();

        for (OrderItemEntity order : orderRepository.findFavorites()) {
            if (checkOrderItem(order)) {
                favoriteItems.add(new FavoriteItem(order));
            }
        }
        // This runs before the adapter pads the list with null rows, so the count covers real
        // favorites only.
        setActualActivity(MySubwayTab.Favorites, favoriteItems.size() > 0);

        adapter = new FavoritesAdapter(this, this, favoriteItems);
        listView.setAdapter(adapter);

    }

    @Override
    protected final void clearCurrentActivity() {
        adapter.notifyDataSetChanged();
        // Queries the repository again instead of reusing the adapter's list.
        updateEditVisibility(orderRepository.findFavorites());
    }

    public void onPastOrdersClick(final View view) {
        MySubwayGroupActivity activityGroup = MySubwayGroupActivity.getInstance();
        activityGroup.launchActivity("PastOrdersActivity", new Intent(this, PastOrdersActivity.class));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        View view = getWindow().getDecorView();
        // Passes the whole window's view tree to unbindView after the screen is destroyed.
        Utilities.getInstance().unbindView(view);
    }

    private boolean checkOrderItem(final OrderItemEntity order) {
        boolean result = true;
        // Null orders and orders without menu items are dropped; other multi-item orders pass
        // without further checks.
        if (order == null || order.orderMenuItems.size() <= 0)
        {
            Logger.logError("FavoritesActivity.checkOrderItem :Cannot add orderItem");
            result = false;
        }
        else if (OrderHelper.hasSingleSandwich(order) || OrderHelper.hasSinglePlatter(order))
        {
            // Singles are only shown when both the menu item and its variant are present.
            OrderMenuItemEntity omie = order.orderMenuItems.get(0);
            if (omie.menuItem == null || omie.menuItemVariant == null)
            {
                Logger.logError("FavoritesActivity.checkOrderItem :Cannot add orderItem");
                result = false;
            }
        }

        return result;
    }
}
