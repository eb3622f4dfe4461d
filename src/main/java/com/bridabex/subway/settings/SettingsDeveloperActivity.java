/*
 * A developer settings screen, hosted in a tab group, that copies values from the SettingsStore
 * singleton into check boxes, text fields and labels and writes user edits straight back to that
 * store. onResume inflates the layout fresh and calls loadPreferences, which fills every control,
 * attaches text watchers that save as the user types, and then calls loadLoggingLevel,
 * loadSimulateServerSicMode and loadCacheStats to render the derived labels. The public handlers
 * take the clicked View and branch on its id to update one setting, run one action or launch one
 * screen. The two choice dialogs are built by showChoiceDialog and share the single dialog field,
 * which each item listener dismisses and clears before it stores the chosen value and refreshes
 * its label. Choosing a SIC mode can start a configuration fetch and mode conversion, which then
 * reload the whole screen.
 */
package com.bridabex.subway.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bridabex.subway.R;
import com.bridabex.subway.SubwayActivity;
import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.service.OrderStoreHelper;
import com.bridabex.subway.settings.entityexplorer.EntityExplorerHomeActivity;
import com.bridabex.subway.utility.Logger;

import java.util.Arrays;
import java.util.Map;

public class SettingsDeveloperActivity extends SubwayActivity {
	/**
	 * Set from getParent() in onCreate and used by onRowClick, so that launched screens open
	 * inside the same tab group.
	 */
	TabGroupActivity tabGroup = null;
	LayoutInflater layoutInflater = null;
	SettingsStore settings = null;
	Utilities cacheManager = null;
  /**
   * The one open choice dialog, or null. It is shared between showChoiceDialog, which replaces it,
   * and the item listeners, which dismiss it and set it back to null.
   */
  Dialog dialog;
  /**
   * Used by the choice dialog's adapter to inflate the centered list rows.
   */
  LayoutInflater inflater;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The cast needs this activity to be hosted by a TabGroupActivity; any other parent fails
		// here with a ClassCastException.
		this.tabGroup = (TabGroupActivity) getParent();
		this.layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The same singleton instance that every watcher and click handler below writes to, so an
		// edit is visible to the rest of the app as soon as it is made.
		this.settings = SettingsStore.getInstance();
		this.cacheManager = Utilities.getInstance();
    inflater = LayoutInflater.from(this);
	}

	/**
	 * The layout is set again on every resume, before super.onResume(), so each visit starts from
	 * fresh views that loadPreferences() then fills from the stored settings and wires with
	 * new listeners.
	 */
	@Override
	public void onResume()
	{
		setContentView(R.layout.settings_developer_view);
		super.onResume();
		loadPreferences();
	}

	/**
	 * Reads each setting into its control and attaches listeners to the views that onResume just
	 * created. In every field, setText runs before addTextChangedListener, so the initial fill
	 * does not trigger a write back to the store.
	 */
	final void loadPreferences()
	{
    ((CheckBox)findViewById(R.id.cbDeveloperUseServerConnection)).setChecked(settings.isUserServerConnection());
		((CheckBox)findViewById(R.id.cbDeveloperUseProductionServer)).setChecked(settings.isUserProductionServer());
		((CheckBox)findViewById(R.id.cbDeveloperUseValidateSecureCertificate)).setChecked(settings.isValidateSecureCertificates());

		EditText etDeveloperProductionUrl = (EditText)findViewById(R.id.etDeveloperProductionUrl);
		etDeveloperProductionUrl.setText(settings.getProductionServerUrl());
		// Saves on every change, so a partly typed URL is stored as it stands; typing "ab" stores
		// "a" and then "ab".
		etDeveloperProductionUrl.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				settings.setProductionServerUrl(String.valueOf(s));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		EditText etDeveloperTestUrl = (EditText)findViewById(R.id.etDeveloperTestUrl);
		etDeveloperTestUrl.setText(settings.getTestServerUrl());
		etDeveloperTestUrl.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				settings.setTestServerUrl(String.valueOf(s));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		EditText etDeveloperRequestTimeout = (EditText)findViewById(R.id.etDeveloperRequestTimeout);
		// Concatenating with "" turns the int timeout into text for display.
		etDeveloperRequestTimeout.setText(settings.getRequestTimeout() + "");
		etDeveloperRequestTimeout.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any text that is not a valid int stores 0. Deleting every digit leaves "", and
				// typing "12a" or a number too large for an int such as "99999999999" also throws
				// NumberFormatException, so the timeout becomes 0 until valid digits are typed
				// again.
				try {
					settings.setRequestTimeout(Integer.parseInt(String.valueOf(s)));
				} catch (NumberFormatException e) {
					Logger.logError("Error calling SettingsDeveloperActivity.loadPreferences().new OnKeyListener() {...}.onKey Method params: " + Arrays.toString(new Object[] {s}), e);
					settings.setRequestTimeout(0);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		EditText etDeveloperProductionSecureUrl = (EditText)findViewById(R.id.etDeveloperProductionSecureUrl);
		// Concatenating with "" means a null secure URL is shown as the literal text "null", and
		// that text is what gets saved if the field is then edited.
		etDeveloperProductionSecureUrl.setText(settings.getProductionServerSecureUrl() + "");
		etDeveloperProductionSecureUrl.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				settings.setProductionServerSecureUrl(String.valueOf(s));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		EditText etDeveloperTestSecureUrl = (EditText)findViewById(R.id.etDeveloperTestSecureUrl);
		// The same concatenation applies here, so a null test secure URL also shows as "null".
		etDeveloperTestSecureUrl.setText(settings.getTestServerSecureUrl() + "");
		etDeveloperTestSecureUrl.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				settings.setTestServerSecureUrl(String.valueOf(s));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		CheckBox cbDeveloperResetToDefault = (CheckBox)findViewById(R.id.cbDeveloperResetToDefault);
		cbDeveloperResetToDefault.setChecked(settings.isResetOnRestart());
		CheckBox cbDeveloperAlwaysReset = (CheckBox)findViewById(R.id.cbDeveloperAlwaysReset);
		cbDeveloperAlwaysReset.setChecked(settings.isAlwaysResetOnRestart());
		CheckBox cbDeveloperShowFirstOrderSpecial = (CheckBox)findViewById(R.id.cbDeveloperShowFirstOrderSpecial);
		cbDeveloperShowFirstOrderSpecial.setChecked(settings.isShowFirstOrderSpecial());
		CheckBox cbDeveloperPortraitOrientationAllowed = (CheckBox)findViewById(R.id.cbDeveloperPortraitOrientationAllowed);
		cbDeveloperPortraitOrientationAllowed.setChecked(settings.isPortraitOrientationAllowed());
		CheckBox cbDeveloperKioskModeEnabled = (CheckBox)findViewById(R.id.cbDeveloperKioskModeEnabled);
		cbDeveloperKioskModeEnabled.setChecked(settings.isKioskMode());
		CheckBox cbDeveloperPrintOrderAllowed = (CheckBox)findViewById(R.id.cbDeveloperPrintOrderAllowed);
		cbDeveloperPrintOrderAllowed.setChecked(settings.isPrintOrderAllowed());

		TextView tvDeveloperId = (TextView)findViewById(R.id.tvDeveloperId);
		tvDeveloperId.setText(settings.getUniqueId());

		CheckBox cbDeveloperAllowFailedOrderRetry = (CheckBox)findViewById(R.id.cbDeveloperAllowFailedOrderRetry);
		cbDeveloperAllowFailedOrderRetry.setChecked(settings.isAllowFailedOrderRetry());
		
		// Renders the logging level label here so that it stays in step with the other controls on
		// each visit.
		loadLoggingLevel();

		EditText etDeveloperLatitude = (EditText)findViewById(R.id.etDeveloperLatitude);
		// The latitude is kept as text. Conversion is left to the setter, and the catch below
		// handles any NumberFormatException it throws.
		etDeveloperLatitude.setText(settings.getSimulateLatitude() + "");
		etDeveloperLatitude.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				try {
					settings.setSimulateLatitude(String.valueOf(s));
				} catch (NumberFormatException e) {
					Logger.logError("Error calling SettingsDeveloperActivity.loadPreferences().new OnKeyListener() {...}.onKey Method params: " + Arrays.toString(new Object[] {s}), e);
					// A value the setter rejects is logged and dropped, and the previously stored
					// latitude stays in place.
					return;
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		EditText etDeveloperLongitude = (EditText)findViewById(R.id.etDeveloperLongitude);
		etDeveloperLongitude.setText(settings.getSimulateLongitude() + "");
		etDeveloperLongitude.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				try {
					settings.setSimulateLongitude(String.valueOf(s));
				} catch (NumberFormatException e) {
					Logger.logError("Error calling SettingsDeveloperActivity.loadPreferences Method params: " + Arrays.toString(new Object[] {s}), e);
					// A value rejected here is logged and dropped in the same way as latitude, so
					// the stored longitude stays unchanged.
					return;
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		CheckBox cbDeveloperSimulateCurrentLocation = (CheckBox)findViewById(R.id.cbDeveloperSimulateCurrentLocation);
		cbDeveloperSimulateCurrentLocation.setChecked(settings.isSimulateCurrentLocation());
		
		EditText etDeveloperLockUseToSingleStore = (EditText)findViewById(R.id.etDeveloperLockUseToSingleStore);
		// Any text typed here, including an empty field, is stored as the single store key as soon
		// as it changes.
		etDeveloperLockUseToSingleStore.setText(settings.getSingleStoreKey());
		etDeveloperLockUseToSingleStore.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				settings.setSingleStoreKey(String.valueOf(s));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		CheckBox cbDeveloperAlwaysAllowCatering = (CheckBox)findViewById(R.id.cbDeveloperAlwaysAllowCatering);
		cbDeveloperAlwaysAllowCatering.setChecked(settings.isAlwaysAllowCatering());
		
		CheckBox cbDeveloperEnableSICChanges = (CheckBox)findViewById(R.id.cbDeveloperEnableSICChanges);
		cbDeveloperEnableSICChanges.setChecked(settings.isEnableSicChanges());
		
		EditText etDeveloperStoreUpdateTime = (EditText)findViewById(R.id.etDeveloperStoreUpdateTime);
		// The number is stored as an int but shown as text. Unlike the fields above, edits are
		// saved in afterTextChanged and passed to the setter as a string, so parsing is left to
		// the setter.
		etDeveloperStoreUpdateTime.setText(Integer.valueOf(settings.getStoreUpdateCheckTime()).toString());
		etDeveloperStoreUpdateTime.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				settings.setStoreUpdateCheckTime(s.toString());
			}
		});

		TextView tvDeveloperCurrentSicMode = (TextView)findViewById(R.id.tvDeveloperCurrentSicMode);
		// Read-only display of the current SIC mode; nothing on this screen edits it directly.
		tvDeveloperCurrentSicMode.setText(settings.getSicMode());

		EditText etDeveloperCheckSicMinutes = (EditText)findViewById(R.id.etDeveloperCheckSicMinutes);
		// Edited in the same way as the store update time: the text is saved after each change and
		// the setter receives the raw string.
		etDeveloperCheckSicMinutes.setText(Integer.valueOf(settings.getCheckSicMinutes()).toString());
		etDeveloperCheckSicMinutes.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				settings.setCheckSicMinutes(s.toString());
			}
		});
		
		CheckBox cbDeveloperSimulateMultiLevelSic = (CheckBox)findViewById(R.id.cbDeveloperSimulateMultiLevelSic);
		cbDeveloperSimulateMultiLevelSic.setChecked(settings.isSimulateMlSic());
		
    // These calls fill labels that are derived from settings and cache state rather than bound to
    // an editable field.
    loadSimulateServerSicMode();
    
		loadCacheStats();
	}

	/**
	 * Maps the stored android.util.Log priority to a label. Only ERROR, WARN, INFO and VERBOSE
	 * have names, so any other value, including Log.DEBUG, shows "Undefined". The choice dialog in
	 * onLoggingLevelClick only offers those four levels.
	 */
	final void loadLoggingLevel()
	{
		TextView tvLoggingLevelValue = (TextView)findViewById(R.id.logging_level_value);
		String loggingLevel;
		switch (SettingsStore.getInstance().getLoggingLevel())
		{
		case Log.VERBOSE:
			loggingLevel = "Verbose";
			break;
		case Log.INFO:
			loggingLevel = "Info";
			break;
		case Log.WARN:
			loggingLevel = "Warning";
			break;
		case Log.ERROR:
			loggingLevel = "Error";
			break;
		default:
			loggingLevel = "Undefined";
			break;
		}
		tvLoggingLevelValue.setText(loggingLevel);
	}

  public void onMoreClick(View view) {
      finish();
  }

  /**
   * Item positions map to stored codes: 0 stores "", 1 stores "SL" and 2 stores "ML". Every pick
   * then refreshes the label and offers a configuration reload.
   */
  public void onSimulateServerSicModeClick(View view) {
    showChoiceDialog("Simulate Server SIC Mode",
                     new String[] {"Use Server Configuration", "Force Single-Level SIC", "Force Multi-Level SIC"},
                     new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            // The dialog is closed and the field cleared before anything else runs, so the field
            // never refers to a dismissed dialog.
            if (dialog != null) {
              dialog.dismiss();
              dialog = null;
            }

            switch (pos) {
              case 0: {
                SettingsStore.getInstance().setSimulateServerSicMode("");
                break;
              }
              case 1: {
                SettingsStore.getInstance().setSimulateServerSicMode("SL");
                break;
              }
              case 2: {
                SettingsStore.getInstance().setSimulateServerSicMode("ML");
                break;
              }
            }

            loadSimulateServerSicMode();
            
            // offer to reload the configuration so the new mode takes effect
            Utilities.getInstance().showConfirmDialog(getParent(), "Simulate Server SIC Mode", "Reload Configuration Now?", "Reload", "No", 
              new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  // On success, the fetched configuration goes through checkAndConvertSicMode, and
                  // its handler reloads the screen. On failure, the error callback logs a warning
                  // and reloads at once.
                  OrderStoreHelper.currentSicService().fetchConfiguration(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                      OrderStoreHelper.checkAndConvertSicMode(new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                          // loadPreferences touches views, so it is posted to the UI thread
                          // instead of running on the thread that delivers the conversion message.
                          runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                              loadPreferences();
                            }
                          });
                          
                          super.handleMessage(msg);
                        }
                      });
                      
                      return false;
                    }
                  }, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                      Logger.logWarn("Unable to retrieve configuration.");
                      // Unlike the success path, this reload is not posted through runOnUiThread,
                      // so it runs on whichever thread calls the error callback.
                      loadPreferences();
                      return false;
                    }
                  });
                }
              });
        }
      });
  }
   
  /**
   * Turns the stored code back into the text used by the dialog items. Any code other than "",
   * "SL" or "ML" leaves the label empty, and getSimulateServerSicMode must return a non-null
   * string, because equals is called on its result.
   */
  final void loadSimulateServerSicMode() {
    TextView tvSimulateServerSicMode = (TextView)findViewById(R.id.tvSettingsDeveloperSimulateServerSicMode);
    String simulateServerSicMode = SettingsStore.getInstance().getSimulateServerSicMode();
    String simulateServerSicModeDesc = "";
    if (simulateServerSicMode.equals("")) {
      simulateServerSicModeDesc = "Use Server Configuration";
    } else if (simulateServerSicMode.equals("SL")) {
      simulateServerSicModeDesc = "Force Single-Level SIC";
    } else if (simulateServerSicMode.equals("ML")) {
      simulateServerSicModeDesc = "Force Multi-Level SIC";
    }
    tvSimulateServerSicMode.setText(simulateServerSicModeDesc);
  }
  
  /**
   * Positions 0 to 3 store ERROR, WARN, INFO and VERBOSE. Position 4, "Cancel", matches no case,
   * so it only closes the dialog and relabels the level, which is unchanged.
   */
  public void onLoggingLevelClick(View view) {
      showChoiceDialog("Logging Level",
                       new String[] {"Error", "Warning", "Info", "Verbose", "Cancel"},
                       new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            if (dialog != null) {
              dialog.dismiss();
              dialog = null;
            }

            switch (pos) {
               case 0: {
                  SettingsStore.getInstance().setLoggingLevel(Log.ERROR);
                  break;
               }
               case 1: {
                  SettingsStore.getInstance().setLoggingLevel(Log.WARN);
                  break;
               }
               case 2: {
                  SettingsStore.getInstance().setLoggingLevel(Log.INFO);
                  break;
               }
               case 3: {
                  SettingsStore.getInstance().setLoggingLevel(Log.VERBOSE);
                  break;
               }
            }
            
			    	// Refreshes the label after every item click, including Cancel, so it always
			    	// shows what is stored.
			    	loadLoggingLevel();
         }
      });
	}

  /**
   * Builds a full-screen list dialog with no title bar for a one-of-N choice. The item click
   * listener is responsible for dismissing it through the dialog field. Calling this again
   * dismisses any earlier dialog before replacing the field.
   */
  private void showChoiceDialog(String title, String[] items, AdapterView.OnItemClickListener onItemClickListener) {
    // Closes any earlier dialog so that two choice dialogs are never open at once. The new dialog
    // is then assigned to the same field.
    if (dialog != null) {
      dialog.dismiss();
    }
    // Uses the parent activity as the context, so the dialog belongs to the tab host's window and
    // not to this embedded activity.
    dialog = new Dialog(getParent(), R.style.StoreNewOrderDialog);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    // Both choice dialogs reuse this layout. Only the title text and the list items differ.
    dialog.setContentView(R.layout.logging_level_layout);
    // Stretches the dialog window to fill the screen in both directions. This is done after
    // setContentView, on the window that call set up.
    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
     
    TextView dialogTitle = (TextView)dialog.findViewById(R.id.dialogTitle);
    dialogTitle.setText(title);
     
    ListView loggingLevelListview = (ListView)dialog.findViewById(R.id.list);
    loggingLevelListview.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
               // Recycles row views: it inflates a new row only when no view is offered for reuse.
               // The inflated layout must contain a TextView with the id android.R.id.text1.
               if (convertView == null) {
                  convertView = inflater.inflate(R.layout.tv_centered_text, null);
               }
               
               TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
               tv.setText(this.getItem(position));
               // Color and gravity are set again on every call, because a recycled row is reused
               // for a different position.
               tv.setTextColor(Color.BLACK);
               tv.setGravity(Gravity.CENTER);
               
               return convertView;
            }
         });
    loggingLevelListview.invalidate();          
    // The caller's listener receives the position of the tapped row, which each caller maps to its
    // own value list.
    loggingLevelListview.setOnItemClickListener(onItemClickListener);
    dialog.show();
  }
	
	/**
	 * Reads isChecked when the click arrives, so the box's new state is stored. The view must be a
	 * CheckBox for the cast to work, and an id not listed below leaves every setting unchanged.
	 */
	public void onCheckBoxClick(View view)
	{
		CheckBox checkbox = (CheckBox)view;
		switch (view.getId())
		{
		case R.id.cbDeveloperAllowFailedOrderRetry:
			settings.setAllowFailedOrderRetry(checkbox.isChecked());
			break;
		case R.id.cbDeveloperAlwaysAllowCatering:
			settings.setAlwaysAllowCatering(checkbox.isChecked());
			break;
		case R.id.cbDeveloperAlwaysReset:
			settings.setAlwaysResetOnRestart(checkbox.isChecked());
			break;
		case R.id.cbDeveloperEnableSICChanges:
			settings.setEnableSicChanges(checkbox.isChecked());
			break;
		case R.id.cbDeveloperKioskModeEnabled:
			settings.setKioskMode(checkbox.isChecked());
			break;
		case R.id.cbDeveloperPortraitOrientationAllowed:
			settings.setPortraitOrientationAllowed(checkbox.isChecked());
			break;
		case R.id.cbDeveloperPrintOrderAllowed:
			settings.setPrintOrderAllowed(checkbox.isChecked());
			break;
		case R.id.cbDeveloperResetToDefault:
			settings.setResetOnRestart(checkbox.isChecked());
			break;
		case R.id.cbDeveloperShowFirstOrderSpecial:
			settings.setShowFirstOrderSpecial(checkbox.isChecked());
			break;
		case R.id.cbDeveloperSimulateCurrentLocation:
			settings.setSimulateCurrentLocation(checkbox.isChecked());
			break;
		case R.id.cbDeveloperSimulateMultiLevelSic:
			settings.setSimulateMlSic(checkbox.isChecked());
			break;
		case R.id.cbDeveloperUseProductionServer:
			settings.setUserProductionServer(checkbox.isChecked());
			break;
		case R.id.cbDeveloperUseServerConnection:
			settings.setUserServerConnection(checkbox.isChecked());
			break;
		case R.id.cbDeveloperUseValidateSecureCertificate:
			settings.setValidateSecureCertificates(checkbox.isChecked());
			break;
		}
	}
	
	/**
	 * Each branch runs a single action. Clearing the disk cache and loading SIC data both end by
	 * refreshing the cache statistics shown on screen.
	 */
	public void onButtonClick(View view)
	{
		switch (view.getId())
		{
		case R.id.btnDeveloperClearDiskUsage:

			Utilities.clearImageCache();
			loadCacheStats();
			break;
		case R.id.btnDeveloperResetNow:

			SubwayApplication app = (SubwayApplication) getApplication();
			// The resetApp(true) call is handed to the application object; this screen does
			// nothing more after it.
			app.resetApp(true);
			break;
		case R.id.btnLoadSicData:
		  // Loads SIC data for the store item collection of the current session's store. A current
		  // store must exist, or the field access throws.
		  OrderStoreHelper.loadSicData(SessionManager.getCurrentStore().storeItemCollectionEntity, new Handler.Callback() {
		    @Override
        public boolean handleMessage(Message msg) {
          // On success, the current order is saved before the statistics are refreshed, with the
          // parent activity passed to the save call.
          OrderStoreHelper.saveOrderChanges(SessionManager.getCurrentOrder(), getParent());
          runOnUiThread(new Runnable() {
            public void run() {
              loadCacheStats();
            }
          });
          return false;
        }
    }, new Handler.Callback() {
      @Override
      public boolean handleMessage(Message msg) {
        // On failure, only the statistics are refreshed, so the screen still shows the latest
        // cache state.
        runOnUiThread(new Runnable() {
          public void run() {
            loadCacheStats();
          }
        });
        return false;
      }
    });
		  break;
		}
	}

	/**
	 * Throws a checked Exception whose message includes the app name from resources. Nothing here
	 * catches it, so it reaches whatever invoked the handler.
	 */
	public void crashNow(View view) throws Exception
	{
		throw new Exception("test crash for " + SubwayApplication.getAppResources().getString(R.string.app_name) + " - crash only!");
	}
	
	/**
	 * The entity explorer is launched through the tab group under the name
	 * "EntityExplorerHomeActivity", so it opens inside this tab. The reachability row matches a
	 * case that does nothing.
	 */
	public void onRowClick(View view)
	{
		switch (view.getId())
		{
		case R.id.settings_developer_entity_explorer:
	    Intent intent = new Intent(this.getApplicationContext(), EntityExplorerHomeActivity.class);
	    tabGroup.launchActivity("EntityExplorerHomeActivity", intent);
			break;
      case R.id.settings_developer_reachability_tests:
          break;
		}
	}
	

	/**
	 * Formats the disk cache line as used size followed by the file count in parentheses; for
	 * example, "2.1 MB" and "37" give "2.1 MB (37)". If either key is missing from the map, the
	 * concatenation shows "null" in its place.
	 */
	final void loadCacheStats()
	{
		Utilities.getInstance();
		Map<String, String> cacheStats = Utilities.getCacheStats();
		String cacheStatString = cacheStats.get("diskCacheUsed") + " (" + cacheStats.get("diskCacheFileCount") + ")";
		
		TextView tvDeveloperDiskUsage = (TextView)findViewById(R.id.tvDeveloperDiskUsage);
		tvDeveloperDiskUsage.setText(cacheStatString);
		
		// Each SIC property is read by its key name and shown as given, with no formatting or
		// parsing.
		Map<String, String> sicProperties = OrderStoreHelper.getSicProperties();
		TextView tvDeveloperSicTime = (TextView)findViewById(R.id.tvDeveloperSicTime);
		tvDeveloperSicTime.setText(sicProperties.get("storeSicTime"));
		
		TextView tvDeveloperCacheConfigurationStatus = (TextView)findViewById(R.id.tvDeveloperCacheConfigurationStatus);
		tvDeveloperCacheConfigurationStatus.setText(sicProperties.get("cacheConfigurationStatus"));
		TextView tvDeveloperCacheConfigurationTime = (TextView)findViewById(R.id.tvDeveloperCacheConfigurationTime);
		tvDeveloperCacheConfigurationTime.setText(sicProperties.get("cacheConfigurationTime"));
		TextView tvDeveloperCacheSicStatus = (TextView)findViewById(R.id.tvDeveloperCacheSicStatus);
		tvDeveloperCacheSicStatus.setText(sicProperties.get("cacheSicStatus"));
		TextView tvDeveloperCacheSicTime = (TextView)findViewById(R.id.tvDeveloperCacheSicTime);
		tvDeveloperCacheSicTime.setText(sicProperties.get("cacheSicTime"));
		TextView tvDeveloperSicProcessed = (TextView)findViewById(R.id.tvDeveloperSicProcessed);
		tvDeveloperSicProcessed.setText(sicProperties.get("cacheSicProcessed"));
	}
}
