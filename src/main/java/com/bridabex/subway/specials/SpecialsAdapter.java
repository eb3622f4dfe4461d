/*
 * Binds a list of specials to list rows, showing each special's title, small image and short
 * description. Rows are recycled: a new row caches its child views in a SpecialRowHolder tag, and
 * a reused row reads them back. The list reference is kept as given; the activity swaps in a new
 * adapter instead of changing it.
 */
package com.bridabex.subway.specials;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridabex.subway.R;
import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.entities.SpecialEntity;

import java.util.List;

/**
 * Adapter to handle a list of special rewards.
 *
 */
public final class SpecialsAdapter extends BaseAdapter implements View.OnClickListener {
    private SpecialsActivity activity;
    private List<SpecialEntity> specials;
    private float textSize;

    @Override
    public void onClick(View v) {

    }

    /**
     * Stores the caller's list reference, so getCount and getView read the activity's list
     * directly.
     */
    public SpecialsAdapter(SpecialsActivity activity, List<SpecialEntity> specials) {
        this.activity = activity;
        this.specials = specials;
        textSize = Utilities.getInstance().getDisplayDensity();
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        return specials.size();
    }

    @Override
    public Object getItem(int position) {
        return specials.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids are not stable across reloads.
        return position;
    }

    private LayoutInflater inflater;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SpecialRowHolder holder;
        SpecialEntity special = specials.get(position);

        // A null convertView means no row is available for reuse, so one is inflated and its
        // holder is stored in the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.specials_listview_row, null);
            holder = new SpecialRowHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.tvSpecialsTitle);
            holder.shortDescView = (TextView) convertView.findViewById(R.id.tvSpecialsShortDescription);
            holder.imageView = (ImageView) convertView.findViewById(R.id.ivSpecialsImage);
            convertView.setTag(holder);
        } else {
            holder = (SpecialRowHolder) convertView.getTag();
        }

        // All three views are rebound on every call, so a recycled row keeps no data from the
        // special it showed before.
        holder.titleView.setText(special.title);
        SubwayApplication.loadImage(holder.imageView, special.smallImageName);
        holder.shortDescView.setText(special.shortDesc);
        return convertView;
    }
}
