/*
 * Shows the user's favorite stores in a list sorted by distance from the session's last known
 * location, and handles each row's call, select, open and delete buttons. Favorites are loaded
 * from the local database into the favorites field, and the adapter then pads that same list with
 * null rows, so every reload is followed by building a new adapter. When the session has no
 * location yet, a location request stores one in SessionManager and re-sorts the list in place.
 * Selecting a store refreshes its data, may show the store's selection alert, checks the current
 * order for a conflict and then switches the order to that store. Deleting removes the favorite on
 * the server first, and only on success updates the database and rebuilds the list.
 */
package com.bridabex.subway.mysubway.stores;

import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;

import com.bridabex.subway.R;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.WeakActivityHandler;
import com.bridabex.subway.buildmeal.ConflictResult;
import com.bridabex.subway.buildmeal.OrderConflictChecker;
import com.bridabex.subway.dao.FavoriteStoreDao;
import com.bridabex.subway.dao.StoreEntityDao;
import com.bridabex.subway.entities.FavoriteStoreEntity;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.entities.StoreEntity;
import com.bridabex.subway.locator.StoreDetailActivity;
import com.bridabex.subway.mysubway.MySubwayActivity;
import com.bridabex.subway.mysubway.MySubwayTab;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.service.Localizer;
import com.bridabex.subway.service.OrderStoreHelper;
import com.bridabex.subway.settings.LocationCallback;
import com.bridabex.subway.settings.MyLocation;
import com.bridabex.subway.settings.TabGroupActivity;
import com.bridabex.subway.sync.AccountSync;
import com.bridabex.subway.utility.Logger;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The Class FavoriteStoresActivity.
 */
public class FavoriteStoresActivity extends MySubwayActivity {

    /**
     * Kept as a field so the Proceed listener, which is built before the dialog is shown, can
     * dismiss it.
     */
    Dialog selectionAlertDialog = null;
    
    /** The favorites list. */
    ListView       				  favoritesList;

    /** The favorites. */
    List<?> 					  favorites;

    /** The adapter. */
    FavoriteStoresAdapter   		  adapter;
    
    // helper for user location updates
    private MyLocation locationUpdater;
    
    /**
     * Shown while store data is refreshed in onSelectStoreClick, and dismissed in that refresh's
     * callback.
     */
    Dialog loadingDialog = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout is set and translated before the superclass onCreate runs, so any view
		// lookups made there see the inflated, translated layout.
		this.setContentView(R.layout.mysubway_stores);
		// make sure to translate copy
		Localizer.getInstance().translateActivity(this);
		super.onCreate(savedInstanceState);
		
		// grab the favorites ListVIew 
		this.favoritesList = (ListView)this.findViewById(R.id.lvFavoriteStores);
		this.favoritesList.setClickable(true);
		
		// load the favorites
		this.refreshEditButton();
		
		// set the favorites adapter
		this.adapter = new FavoriteStoresAdapter(this, this.favorites);
		// The adapter appends null padding rows to this same list object, so later in-place sorts
		// must cope with null entries.
		this.favoritesList.setAdapter(this.adapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// reload the favorites
		this.refreshEditButton();
		
		// make sure to set the correct tab as active
		this.setActualActivity(MySubwayTab.Stores, favorites.size() > 0);
		
		// update the data
		this.adapter = new FavoriteStoresAdapter(this, this.favorites);
		this.favoritesList.setAdapter(this.adapter);
	}
	
	/*
	 * Loads the favorite stores from the database and sorts them by distance.
	 */
	final void refreshEditButton() {
		
		Logger.logVerbose("Favorite Stores : loadTableSource");

		// fetch stores from database
		this.favorites = new FavoriteStoreDao().getAll();
		
		// sort stores into proper order based on location
		this.sortByDistance();
		
		// location may be null at this point, update it once we have it
		if (SessionManager.lastLocation == null) {
			// When a location arrives, it is stored in the session and the current list is
			// re-sorted in place. The adapter is notified rather than rebuilt.
			LocationCallback callback = new LocationCallback() {
				@Override
				public void onLocation(Location location) {
					
					// A failed lookup leaves the list in database order and leaves the session
					// location unset.
					if (location == null) {
						Logger.logError("retryValidation tryUpdateUserLocationWithUpdateHandler: error");
						return;
					}

					// Storing the location in the session lets later sorts and the adapter's
					// distance labels use it without another request.
					SessionManager.lastLocation = location;
					
					// re-sort the stores based on the new location
					FavoriteStoresActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							sortByDistance();
							// A simulated location arrives at once, before onCreate has set the adapter.
							if (FavoriteStoresActivity.this.adapter != null) {
								FavoriteStoresActivity.this.adapter.notifyDataSetChanged();
							}
						}
					});
				}
			};
			
			// The request is only made while the session has no location; once one is stored,
			// later refreshes sort at once.
			this.locationUpdater = new MyLocation();
			this.locationUpdater.getLocation(this, callback);
		}
	}
	
	final void sortByDistance()
	{
		final Location userLocation = SessionManager.lastLocation;
		if (userLocation == null) { return; }
		
		// Sorts ascending by straight-line distance in metres, and puts nulls (the adapter's
		// padding rows) last so they stay at the bottom. For example, stores 500 m and 2000 m away
		// compare as -1, so the 500 m store is listed first.
		Collections.sort(this.favorites, new Comparator<Object>() {
		    @Override
		    public int compare(Object o1, Object o2) {
		        
		    	FavoriteStoreEntity favorite1 = (FavoriteStoreEntity)o1;
		    	FavoriteStoreEntity favorite2 = (FavoriteStoreEntity)o2;
		    	
		        // null-safe
		        if (favorite1 == null && favorite2 == null) {
		            return 0;
		        } else if (favorite1 == null) {
		            return 1;
		        } else if (favorite2 == null) {
		            return -1;
		        }
		        
		        float distanceTo1 = userLocation.distanceTo(toLocation(favorite1.store));
		    	float distanceTo2 = userLocation.distanceTo(toLocation(favorite2.store));
		    	
		    	if (distanceTo1 < distanceTo2) {
		    		return -1;
		    	} else if (distanceTo1 > distanceTo2) {
		    		return 1;
		    	} else {
		    		return 0;
		    	}
		    }
		});
	}
	
	
	/**
	 * Builds a Location from the store's coordinates so Location.distanceTo can be used. The
	 * provider name is only a label.
	 */
	static Location toLocation(StoreEntity store) {
		double latitude = store.latitude;
		double longitude = store.longitude;
		Location location = new Location("storeLocation");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	public void onPhoneCallClick(View view)
	{
        Logger.logVerbose("onPhoneCallClick event triggered.");

        // The adapter tags the phone button with the row's StoreEntity.
        StoreEntity store = (StoreEntity) view.getTag();
        // Uses the parent activity, because this screen runs inside a tab group, as didSelectRow's
        // cast shows.
        Utilities.getInstance().callStore(this.getParent(), store);
	}
	
	public void onSelectStoreClick(final View view) {
		Logger.logVerbose("onSelectStoreClick");
        
		// get the store associated with the view clicked
        final StoreEntity store = (StoreEntity) view.getTag();
        
        // show a loading indicator while the store data is pulled
        this.loadingDialog = Utilities.getInstance().showInProgressDialog(this.getParent(), Localizer.translate("Loading Store Data...", "Loading Store Data..."));
        
        // pull menu and store data
        OrderStoreHelper.refreshStoreData(store, new Callback() {
			@Override
			public boolean handleMessage(Message msg0) {
	        	
				// This code does not fix which thread the refresh callback runs on, so dialog and
				// adapter work is posted to the UI thread.
				FavoriteStoresActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						
						// clear activity indicator
						FavoriteStoresActivity.this.loadingDialog.dismiss();
						
						// check for an alert tied to this store
				        if (store.selectionAlert != null && !store.selectionAlert.equals("")) {
					
				        	// display the alert, and react if the usr chooses to proceed
				        	OnClickListener postiveListener = new OnClickListener() {
								@Override
								public void onClick(View view) {
									// Guards the dismiss in case the dialog reference was not set.
									if (FavoriteStoresActivity.this.selectionAlertDialog != null) {
										FavoriteStoresActivity.this.selectionAlertDialog.dismiss();
									}
									
									// present confirmation alert form clearing the order
									Logger.logVerbose("StoreDetailActivity.attemptSwitchCurrentOrderToStore");
									// The current order and its store are compared with the chosen
									// store. The checker reports its ConflictResult through
									// msg.obj of the handler.
									final OrderEntity order = SessionManager.getCurrentOrder();
									OrderConflictChecker.checkSwappedStores(order, order.store, store, FavoriteStoresActivity.this, new Handler() {
										@Override
										public void handleMessage(Message msg) {
									    	ConflictResult cr = (ConflictResult) msg.obj;
									        // Any result other than cancelled proceeds with the
									        // switch.
									        if (cr != ConflictResult.OrderConflictResultCancelled) {
									        	
												// error calls back on the main thread
									        	Logger.logVerbose("acceptSwitchToStore");
									        	// The first callback runs after a successful switch,
									        	// the second when the store's menu can't be used.
									        	OrderStoreHelper.switchToStore(store,
												new Callback()
												{
										            @Override
										            public boolean handleMessage(android.os.Message msg)
										            {
										            	FavoriteStoresActivity.this.runOnUiThread(new Runnable() {
															@Override
															public void run() {
																// The adapter is rebuilt so the current-store check
																// in getView disables the newly chosen store's
																// select button. The list is already padded, so no
																// rows are added.
																refreshLabel(null);
																
																// update the data
																FavoriteStoresActivity.this.adapter = new FavoriteStoresAdapter(FavoriteStoresActivity.this, FavoriteStoresActivity.this.favorites);
																FavoriteStoresActivity.this.favoritesList.setAdapter(FavoriteStoresActivity.this.adapter);
															}
														});
										                return false;
										            }
										        },

										        new Callback()
										        {
										            @Override
										            public boolean handleMessage(android.os.Message msg)
										            {
											            FavoriteStoresActivity.this.runOnUiThread(new Runnable() {
															@Override
															public void run() {
																OrderStoreHelper.reportStoreMenuUnavailable();
															}
														});
										                return false;
										            }
										        });
									        }
										}
									});
								}
							};
							
							// display the modal alert
							selectionAlertDialog = Utilities.getInstance().showConfirmDialog(FavoriteStoresActivity.this.getParent(), Localizer.translate("Store Selection Warning", "Store Selection Warning"), 
									store.selectionAlert, Localizer.translate("Proceed", "Proceed"), Localizer.translate("Cancel", "Cancel"), postiveListener);
							
					        // When an alert exists, the switch only happens through the Proceed
					        // button.
					        return;
				        }
						
						// no alert, perform normal selection sequenece
						Logger.logVerbose("StoreDetailActivity.attemptSwitchCurrentOrderToStore");
						// Same conflict check and switch as the Proceed path, used when the store
						// has no selection alert.
						final OrderEntity order = SessionManager.getCurrentOrder();
						OrderConflictChecker.checkSwappedStores(order, order.store, store, FavoriteStoresActivity.this, new Handler() {
							@Override
							public void handleMessage(Message msg) {
						    	ConflictResult cr = (ConflictResult) msg.obj;
						        if (cr != ConflictResult.OrderConflictResultCancelled) {
						        	
									// error calls back on the main thread
						        	Logger.logVerbose("acceptSwitchToStore");
						        	OrderStoreHelper.switchToStore(store,
									new Callback()
									{
							            @Override
							            public boolean handleMessage(android.os.Message msg)
							            {
											FavoriteStoresActivity.this.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													refreshLabel(null);
													
													// update the data
													FavoriteStoresActivity.this.adapter = new FavoriteStoresAdapter(FavoriteStoresActivity.this, FavoriteStoresActivity.this.favorites);
													FavoriteStoresActivity.this.favoritesList.setAdapter(FavoriteStoresActivity.this.adapter);
												}
											});
							                return false;
							            }
							        },

							        new Callback()
							        {
							            @Override
							            public boolean handleMessage(android.os.Message msg)
							            {
								            FavoriteStoresActivity.this.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													OrderStoreHelper.reportStoreMenuUnavailable();
												}
											});
							                return false;
							            }
							        });
						        }
							}
						});
					}
				});
				return false;
			}
		});
	}

	public void didSelectRow(View v)
	{
        // The adapter tags each store row's view with its StoreEntity.
        StoreEntity entity = (StoreEntity)v.getTag();
        Intent i = new Intent(this, StoreDetailActivity.class);
        i.putExtra("store", entity);
        // Marks the detail screen as opened from the favorites list rather than for the settings'
        // current store.
        i.putExtra("isCurrentStoreForSettings", false);
		((TabGroupActivity)this.getParent()).launchActivity("StoreDetailActivity", i);
	}

    public void onDeleteFavoriteStoreClick(View view) {
        Logger.logVerbose("onDeleteFavoriteStoreClick");

        // The adapter tags the delete button with the FavoriteStoreEntity, not the store.
        FavoriteStoreEntity favoriteStore = (FavoriteStoreEntity) view.getTag();
        final StoreEntity store = favoriteStore.store;
        
        // remove from server and DB
        AccountSync.removeFavoriteStore(favoriteStore,

        		// remove from DB after server success
        		new WeakActivityHandler(this) {
                    // Runs after the server confirms the removal. Only then is the local data
                    // changed.
                    @Override
                    public void handleActivityMessage(Message msg) {
                    
                        // remove favorite from store
                        store.favoriteStore = null;
                        // Clears the store's link to the favorite and persists it, so the store
                        // record no longer refers to the removed favorite.
                        new StoreEntityDao().update(store);

                    // Reloads the favorites from the database into a new list, which the new
                    // adapter below pads again.
                    refreshEditButton();
						
						// rebuild the table
					    FavoriteStoresActivity.this.adapter = new FavoriteStoresAdapter(FavoriteStoresActivity.this, FavoriteStoresActivity.this.favorites);
						FavoriteStoresActivity.this.favoritesList.setAdapter(FavoriteStoresActivity.this.adapter);
						updateEditVisibility(favorites);
                    }
                },

                new WeakActivityHandler(this) {
                    // On failure the database and list are left unchanged, and the user only sees
                    // a warning.
                    @Override
                    public void handleActivityMessage(Message msg) {
                        Utilities.getInstance().showAlertMessage(getParent(), Localizer.translate("Warning", "Warning"), Localizer.translate("Unable to remove favorite store from your account.", "Unable to remove favorite store from your account."));
                    }
                }
        );
    }
    
    @Override
    protected final void clearCurrentActivity()
	{
    	// Re-binding the rows makes getView re-read MySubwayActivity.editMode, so the delete
    	// buttons appear or hide to match it.
    	this.adapter.notifyDataSetChanged();
		updateEditVisibility(this.favorites);
	}
}
