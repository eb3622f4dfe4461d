/*
 * Feeds menu entries into a grid filled three per row. Null entries are added so the last row is
 * complete. getView reuses row views through MyOrderRowHolder tags, sizes newly inflated rows from
 * the screen metrics, and hides every child view in padding cells. Clicks on the adapter do
 * nothing.
 */
package com.bridabex.subway.myorder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bridabex.subway.CustomImageView;
import com.bridabex.subway.CustomTextView;
import com.bridabex.subway.CustomTextViewEllipsized;
import com.bridabex.subway.R;
import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.entities.MainMenuEntity;
import com.bridabex.subway.settings.SettingsStore;

import java.util.List;

public final class MainMenuGridAdapter extends BaseAdapter implements View.OnClickListener {

    private List<MainMenuEntity> items;
    private Context context;

    /**
     * The caller's list is used directly rather than copied, so the padding nulls are added to the
     * caller's list too.
     */
    public MainMenuGridAdapter(final Context context, final List<MainMenuEntity> menuEntities) {
        this.context = context;
        items = menuEntities;

        // pad the list so the last grid row is full
        final int toAdd = items.size() % 3;
        // With 7 entries the remainder is 1, so 2 nulls are added, giving 9. With 6 entries the
        // remainder is 0 and nothing is added.
        final int numberOfItemsNeeded = toAdd == 0 ? 0 : 3 - toAdd;
        for (int i = 0; i < numberOfItemsNeeded; i++) {
            items.add(null);
        }

    }

    @Override
    public int getCount() {
        // The count includes the null padding entries.
        return items.size();
    }

    @Override
    public Object getItem(final int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // The position doubles as the id.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        MyOrderRowHolder holder;
        final MainMenuEntity item = items.get(position);

        // A recycled view without a holder tag is treated as new and inflated again.
        if (convertView == null || convertView.getTag() == null) {
            final LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.my_order_gridview_row, parent, false);

            holder = new MyOrderRowHolder();
            final CustomTextView titleView = (CustomTextView) convertView.findViewById(R.id.my_order_Title);
            final CustomTextViewEllipsized descriptionView = (CustomTextViewEllipsized) convertView.findViewById(R.id.My_Order_Description);
            // The description is limited to three lines, with ellipsizing turned on.
            descriptionView.ellipsizeEnabled = true;
            descriptionView.setMaxLines(3);

            final CustomImageView pictureView = (CustomImageView) convertView.findViewById(R.id.my_order_Picture);
            final ImageView arrowView = (ImageView) convertView.findViewById(R.id.my_order_disclosure_arrow);

            holder.descriptionView = descriptionView;
            holder.titleView = titleView;
            holder.pictureView = pictureView;
            holder.arrowView = arrowView;

            convertView.setTag(holder);

            // The base height is a quarter of the screen width. When portrait is not allowed, a
            // quarter of the screen height is used instead if it is larger. For example, at
            // 800x1280 the width gives 200 and the height gives 320, so the base is 320.
            int rowHeight;
            if (SettingsStore.getInstance().isPortraitOrientationAllowed()) {
                rowHeight = SubwayApplication.getAppResources().getDisplayMetrics().widthPixels / 4;
            } else {
                rowHeight = SubwayApplication.getAppResources().getDisplayMetrics().widthPixels / 4;
                final int maxHeight = SubwayApplication.getAppResources().getDisplayMetrics().heightPixels / 4;
                if (maxHeight >= rowHeight) {
                    rowHeight = maxHeight;
                }
            }
            // The row is 1.4 times the base, truncated to int, so a base of 320 gives 448. This is
            // set only on inflation, so recycled rows keep their earlier height.
            convertView.getLayoutParams().height = (int) (rowHeight * 1.4);

        } else {
            holder = (MyOrderRowHolder) convertView.getTag();
        }

        // Visibility is reset on every bind because a recycled row may have last shown either a
        // real entry or a padding cell.
        final int visibility = item != null ? View.VISIBLE : View.GONE;
        holder.titleView.setVisibility(visibility);
        holder.descriptionView.setVisibility(visibility);
        holder.pictureView.setVisibility(visibility);
        holder.arrowView.setVisibility(visibility);

        // Text and image are set only for real entries. A padding cell keeps its old content, but
        // that content is hidden.
        if (item != null) {
            holder.titleView.setText(item.title);
            holder.descriptionView.setText(item.desc);
            SubwayApplication.loadImage(holder.pictureView, item.imageName);
        }

        return convertView;
    }

    @Override
    public void onClick(final View v) {
    }
}
