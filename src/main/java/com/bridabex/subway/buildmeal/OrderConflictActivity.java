/*
 * Lists the items that are unavailable or cost more at a store, and reports whether the user
 * accepts or cancels. Callers set the statics before launch: conflictInfo, which onResume turns
 * into up to two titled groups, promptText and the listener. Accepting runs OrderValidator on the
 * current session order against the new store before calling the listener with false; cancelling
 * calls it with true. acceptMode switches the button labels and what Back means.
 */
package com.bridabex.subway.buildmeal;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bridabex.subway.R;
import com.bridabex.subway.SubwayActivity;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.entities.StoreEntity;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.service.Localizer;
import com.bridabex.subway.service.OrderValidator;
import com.bridabex.subway.utility.ActivityHandler;
import com.bridabex.subway.utility.ItemAvailability;

import java.util.ArrayList;
import java.util.List;

public class OrderConflictActivity extends SubwayActivity {

    private Button cancelButton;
    private Button acceptButton;
    private TextView promptLabel;
    private ListView conflictList;

    public static ItemAvailability conflictInfo;
    public static String promptText;
    public static ActivityHandler conflictListener;

    public List<ConflictGroup> conflictItems;
    public static boolean acceptMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_conflict_main);

        cancelButton = (Button) findViewById(R.id.cancel_button);
        acceptButton = (Button) findViewById(R.id.accept_button);

        promptLabel = (TextView) findViewById(R.id.prompt_label);

        conflictList = (ListView) findViewById(R.id.conflict_list);

        String sCancel = Localizer.translate("Cancel", "Cancel");
        String sDone = Localizer.translate("Done", "Done");

        cancelButton.setText(sCancel);

        String accept = sDone;
        // Outside accept mode the cancel button keeps the visibility the layout gives it, and the
        // accept button reads "Done".
        if (acceptMode) {
            cancelButton.setVisibility(View.VISIBLE);
            accept = Localizer.translate("Accept", "Accept");
        }

        acceptButton.setText(accept);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.overridePendingTransition(R.anim.price_and_calories_translate_down_to_up, R.anim.price_and_calories_stay_in_place);

        // Checked on each resume, not once in onCreate, so the screen closes whenever it resumes
        // without data.
        if (conflictInfo == null) {
            finish();
            return;
        }

        promptLabel.setText(promptText);

        // Rebuilt on every resume, so it reflects the current conflictInfo; with neither kind of
        // conflict the list is empty.
        conflictItems = new ArrayList<ConflictGroup>();

        if (conflictInfo.hasUnavailableItems()) {
            ConflictGroup group = new ConflictGroup(this);

            // The translated text must keep exactly one %s, which String.format fills with the
            // store name.
            String title = Localizer.translate("Products not available at %s", "Products not available at %s");
            title = String.format(title, conflictInfo.store.name);

            group.title = title;
            group.items = conflictInfo.unavailableItems;

            conflictItems.add(group);
        }

        if (conflictInfo.hasPriceIncreaseItems()) {
            ConflictGroup group = new ConflictGroup(this);

            String title = Localizer.translate("Products with a higher price at %s", "Products with a higher price at %s");
            title = String.format(title, conflictInfo.store.name);

            group.title = title;
            group.items = conflictInfo.priceIncreaseItems;

            conflictItems.add(group);
        }

        ConflictAdapter adapter = new ConflictAdapter(this, conflictItems);
        conflictList.setAdapter(adapter);
    }

    public void acceptChangesAction(View v) {
        OrderEntity order = SessionManager.getCurrentOrder();
        StoreEntity newStore = conflictInfo.store;

        OrderValidator validator = new OrderValidator();
        // Validation runs before the listener is told, so the listener sees the order after it was
        // checked against the new store.
        validator.validateOrder(order, newStore);

        if (conflictListener != null) conflictListener.handleActivity(this, false);
    }

    public void cancelChangesAction(View v) {
        if (conflictListener != null) conflictListener.handleActivity(this, true);
    }

    @Override
    public void onBackPressed() {
        // In accept mode Back counts as cancel; otherwise it counts as Done, which goes through
        // the accept path.
        if (acceptMode) cancelChangesAction(null);
        else acceptChangesAction(null);
    }
}
