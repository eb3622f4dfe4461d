/*
 * Binds the favorite-store list to row views, padding the list it is given with null entries so
 * that at least six rows are drawn. Null entries get a plain filler row. Real entries get a store
 * row showing name, address, phone, store number and distance in miles. Each store row's buttons
 * are tagged with the store or favorite object that the activity's click handlers read back. The
 * row for the session's current store has its select button disabled, and the delete button is
 * shown only in edit mode.
 */
package com.bridabex.subway.mysubway.stores;

import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridabex.subway.R;
import com.bridabex.subway.entities.FavoriteStoreEntity;
import com.bridabex.subway.entities.StoreEntity;
import com.bridabex.subway.mysubway.MySubwayActivity;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.service.Localizer;
import com.bridabex.subway.utility.Logger;

import java.util.List;

/**
 * Adapter for the favorite stores list.
 */
public final class FavoriteStoresAdapter extends BaseAdapter implements View.OnClickListener
{

    /** The inflater. */
    private LayoutInflater inflater; 

	/** The activity. */
	private FavoriteStoresActivity activity;

    // list of stores to show in list
    private List<?> favorites;
    
	/**
	 * Instantiates a new favorite stores adapter.
	 * 
	 * @param activity the context
	 */
	public FavoriteStoresAdapter(FavoriteStoresActivity activity, List<?> favorites) 
	{
		this.activity = activity;
		// The list is kept by reference, so padding and later sorts by the activity change the
		// same list.
		this.favorites = favorites;
		this.inflater = LayoutInflater.from(activity);

        // always ensure we fill the table until the bottom
        for (int i = this.favorites.size(); i < 6; ++i) {
            // Example: two favorites get four nulls appended, giving six rows. A list of six or
            // more entries is left unchanged.
            favorites.add(null);
        }
	}
	
	@Override
	public int getCount() 
	{
         // The count includes the null padding rows.
         return this.favorites.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return this.favorites.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public boolean isEnabled(int position) 
	{
		// No row is selectable as a list item, so clicks reach the activity only through the views
		// inside each row.
		return false;
	}
    
    @Override
    public int getViewTypeCount()
    {
      // Two view types, store rows and filler rows, so the list recycles each kind only into
      // positions of the same kind.
      return 2;
    }

    @Override
    public int getItemViewType(int position)
    {
      // Null padding entries use type 1, real favorites type 0.
      if (this.getItem(position) == null) { return 1; }
      return 0;
    }
    
  @Override
  public void onClick(View v)
  {
  }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        Logger.logVerbose("getView");

		FavoriteStoreEntity store = (FavoriteStoreEntity) this.getItem(position);

        if (convertView == null) {
            if (store == null) {
                // The filler row has no store data to bind, so it is returned as soon as it is
                // inflated.
                return this.inflater.inflate(R.layout.favorites_listview_null_row, parent, false);
              }

              // didn't have one to re-use
              convertView = this.inflater.inflate(R.layout.favorite_stores_list_row, null);
              // Store rows are translated once, when first inflated, using the "Locator" section.
              // Recycled rows are already translated.
              Localizer.getInstance().translateView(convertView, "Locator");
              
        } else {
            // got one for refresh
            if (store == null) {
                // Because of the view types, a recycled view at a null position is always a filler
                // row, so it can be returned unchanged.
                return convertView;
              }
        }

        // tag row for delete button and row selection
        convertView.setTag(store.store);
        
        //button for delete
		Button removeButton = (Button) convertView.findViewById(R.id.delete_button);
		// The static edit-mode flag is read on every bind, so notifyDataSetChanged is enough to
		// show or hide the delete buttons.
		if (MySubwayActivity.editMode) {
            removeButton.setVisibility(View.VISIBLE);
        } else {
            removeButton.setVisibility(View.GONE);
        }
		
		FavoriteStoreEntity favoriteStore = (FavoriteStoreEntity)this.getItem(position);
        removeButton.setTag(favoriteStore);
        
        
		// get current store for comparison
		StoreEntity currentStore = SessionManager.getCurrentStore();
		
        // save the store
        StoreEntity entity = favoriteStore.store;

        TextView tvStoreName = (TextView) convertView.findViewById(R.id.tvStoreLocatorListStoreName);
        TextView tvAddress = (TextView) convertView.findViewById(R.id.tvStoreLocatorListStreetName);
        TextView tvPhoneNumber = (TextView) convertView.findViewById(R.id.tvStoreLocatorListPhoneNumber);
        TextView tvDistance = (TextView) convertView.findViewById(R.id.tvStoreLocatorListDistance);
        TextView tvNumber = (TextView) convertView.findViewById(R.id.tvLocatorStoreDetailStoreNumber);
        Button btnSelect = (Button) convertView.findViewById(R.id.btnLocatorStoreDetailSelect);
        // The select button carries the StoreEntity that onSelectStoreClick reads.
        btnSelect.setTag(favoriteStore.store);
        Button btnPhone = (Button) convertView.findViewById(R.id.btnStoreListCallPhone);     
        ImageView ivPhone = (ImageView) convertView.findViewById(R.id.ivStoreLocatorPhoneImage);

        tvStoreName.setText(entity.name);
        tvAddress.setText(String.format("%s, %s, %s %s", entity.streetAddress, entity.city, entity.state, entity.zipCode));
        tvPhoneNumber.setText(entity.phoneNumber);
        tvNumber.setText(String.format(Localizer.translate("Store #%s", "Store #%s"), entity.key));

        if (SessionManager.lastLocation != null) {
            Location location = FavoriteStoresActivity.toLocation(entity);
            // distanceTo gives metres, and dividing by 1609.344 converts to miles. For example,
            // 3218.688 m is shown as "2.0 mi".
            double distanceBetween = SessionManager.lastLocation.distanceTo(location) / 1609.344F;
            tvDistance.setText(String.format("%.1f mi", new Object[] { Double.valueOf(distanceBetween) }));
        } else {
            tvDistance.setText("");
        }
        
        // The session's current store can't be selected again, so its select button is disabled.
        if (entity.key.equals(currentStore.key)) {
            btnSelect.setEnabled(false);
            ivPhone.setImageResource(R.drawable.app_friendly_list_icon_transparent);
        } else {
            // INVISIBLE rather than GONE keeps the row layout's spacing for stores without online
            // ordering.
            btnSelect.setVisibility(entity.onlineOrders ? View.VISIBLE : View.INVISIBLE);
            ivPhone.setVisibility(entity.onlineOrders ? View.VISIBLE : View.INVISIBLE);
            ivPhone.setImageResource(R.drawable.app_friendly_list_icon);
            btnSelect.setEnabled(true);
        }
        btnPhone.setTag(favoriteStore.store);

        // save the view 
        return convertView;
 	}
}
