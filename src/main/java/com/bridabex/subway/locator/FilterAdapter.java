/*
 * Supplies rows for a list of filter strings shown by LocatorActivity. Each row is inflated from
 * store_filter_row and shows one string in its text view. When the list is empty, a single grey
 * placeholder row with LocatorActivity.emptyHistoryLabel is shown instead.
 */
package com.bridabex.subway.locator;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bridabex.subway.R;

import java.util.ArrayList;
import java.util.List;

final class FilterAdapter extends BaseAdapter {
    final LocatorActivity activity;

    private List<String> items;

    public FilterAdapter(LocatorActivity activity, List<String> items) {
        super();
        this.activity = activity;
        setItems(items);
    }

    public final void setItems(List<String> items) {
        // Copies into a fresh ArrayList, so later edits to the caller's list do not show here, and
        // getCount can add to this list even when the caller's list is fixed-size.
        this.items = new ArrayList<>(items);
    }

    @Override
    public final int getCount() {
        // An empty list gets the placeholder label added in place, so the count is never below one
        // and getItem(0) then returns the label.
        if (items.size() == 0) {
            items.add(LocatorActivity.emptyHistoryLabel);
        }
        return items.size();
    }

    @Override
    public final Object getItem(int index) {
        return items.get(index);
    }

    @Override
    public final long getItemId(int index) {
        return index;
    }

    @Override
    public final View getView(int index, View convertView, ViewGroup parent) {
        View view;

        if (convertView == null) {
            // Inflates with no parent; a recycled convertView is reused as is and only its text,
            // colour and tag are rewritten.
            view = activity.inflater.inflate(R.layout.store_filter_row, null);
        } else {
            view = convertView;
        }

        TextView itemText = (TextView) view.findViewById(R.id.store_filter_row_text);
        String item = items.get(index);

        // The row is grey only when the placeholder is the first row; a real item with the same
        // text at another index stays black.
        if (index == 0 && item.equals(LocatorActivity.emptyHistoryLabel)) {
            itemText.setTextColor(Color.GRAY);
        } else {
            itemText.setTextColor(Color.BLACK);
        }

        itemText.setText(item);
        // The row's tag holds the item string, so it can be read back from the clicked view.
        view.setTag(item);

        return view;
    }
}
