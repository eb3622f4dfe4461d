package com.bridabex.subway.myorder;

import android.content.Intent;
import android.os.Bundle;

import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.settings.TabGroupActivity;

/**
 * Group Activity for Order group.
 */
public class OrderGroupActivity extends TabGroupActivity {
    /**
     * Holds the most recently created group. It is null until the first onCreate and is never
     * cleared.
     */
    private static OrderGroupActivity instance;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        
        // The first child uses the same rule as the My Order button. An order with items opens the
        // order view, and anything else opens the menu grid.
        if(SessionManager.getCurrentOrder() != null && SessionManager.getCurrentOrder().orderItems != null && SessionManager.getCurrentOrder().orderItems.size() > 0) {
            // There is an order in progress. Direct the user to the order view activity.
            launchActivity("OrderViewActivity", new Intent(this, OrderViewActivity.class));
        } else {
            // There is no order in progress. Direct the user to the main menu view. 
            launchActivity("MyOrderActivity", new Intent(this, MyOrderActivity.class));
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    /**
     * Handle activity results coming from child activities.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        
        // For these three request codes, result 2 or 100 switches to the order view. Other codes
        // and results are only passed to super.
        switch (requestCode) {
        case 428235894:
        case 428234674:
        case 428234675:
            if(resultCode == 2 || resultCode == 100) {
                switchTab("OrderViewActivity", new Intent(this, OrderViewActivity.class));
            }
            break;
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Access the instance of the Order group activity.
     * 
     * @return Current instance of OrderGroupActivity.
     */
    public static OrderGroupActivity getInstance() {
        return instance;
    }
}
