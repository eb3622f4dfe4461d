/*
 * Runs the sign-on step of checkout, where a shopper signs in, signs out, registers a new email,
 * resets or changes a password, or goes on as a guest before the next checkout screen opens.
 * onCreate binds the views and reads the intent flags, and updateButtons then shows either the
 * signed-in or the signed-out layout from the customer held by SessionManager. Network work runs
 * in BackgroundTask subclasses that show a progress dialog, call the service, then update the
 * session and the screen. The orderSettings field decides which settings object each action edits.
 * proceedToCheckout builds the next intent and launches it inside the parent TabGroupActivity.
 */
package com.bridabex.subway.checkout;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridabex.subway.BackgroundTask;
import com.bridabex.subway.OrderNavigationHandler;
import com.bridabex.subway.R;
import com.bridabex.subway.SubwayActivity;
import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.dao.SettingsDao;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.entities.SettingsEntity;
import com.bridabex.subway.myorder.OrderHelpOverlay;
import com.bridabex.subway.ordering.Customer;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.service.AccountService;
import com.bridabex.subway.service.EntityService;
import com.bridabex.subway.service.Localizer;
import com.bridabex.subway.service.RestServiceClient;
import com.bridabex.subway.settings.SettingsStore;
import com.bridabex.subway.settings.TabGroupActivity;
import com.bridabex.subway.sync.AccountSync;
import com.bridabex.subway.utility.AlertHelper;
import com.bridabex.subway.utility.CheckoutIntentFactory;
import com.bridabex.subway.utility.FieldValidator;
import com.bridabex.subway.utility.Logger;
import com.bridabex.subway.utility.OrderHelper;

import org.json.JSONObject;

import java.util.regex.Pattern;

public class CheckoutActivity extends SubwayActivity {

	
	// Activity creation & help
	// =================================================================================================================

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Order-settings mode edits the current order's own settings rather than the global ones.
		// Trail mode shows the step as one of a series of numbered checkout screens, with progress
		// dots and a Continue button. The index and limit default to 1 and 5 when the extras are
		// absent.
		this.orderSettingsMode = this.getIntent().getBooleanExtra("isOrderSettings", false);  
		this.trailMode = this.getIntent().getBooleanExtra("isTrailMode", false);
		this.trailIndex = this.getIntent().getIntExtra("trailIndex", 1);  
		this.trailLimit = this.getIntent().getIntExtra("trailLimit", 5);
		
		// The change-password panel is half the screen width plus 5 pixels, so a 1080 px wide
		// screen gives 545. The same value is the slide distance for the panel's in and out
		// animations.
		this.panelWidth = this.getResources().getDisplayMetrics().widthPixels / 2 + 5;
		
		setContentView(R.layout.checkout_account_view);
        
        Localizer.getInstance().translateActivity(this);

        ((Button)this.findViewById(R.id.MainTitleBarHelp)).setVisibility(View.VISIBLE);
        this.signOnHelpImage = (ImageView)this.findViewById(R.id.ivCheckout_signon_help);
        SubwayApplication.loadImage(this.signOnHelpImage, Localizer.translate("help_sign_on", "help_sign_on"));
        
        // The activity is hosted in a tab group, and dialogs, alerts and the next checkout screen
        // are all attached to that parent.
        this.tabGroup = (TabGroupActivity) this.getParent();
        
        this.signInButton = (Button)this.findViewById(R.id.checkout_sign_in);
        this.signOutButton = (Button)this.findViewById(R.id.checkout_sign_out);
        this.registerButton = (Button)this.findViewById(R.id.checkout_register);
        this.forgotPasswordButton = (Button)this.findViewById(R.id.checkout_forgot_password);
        this.changePasswordButton = (Button)this.findViewById(R.id.checkout_change_password);
        this.continueButton = (Button)this.findViewById(R.id.checkout_continue);
        this.guestCheckoutText = (TextView)this.findViewById(R.id.checkout_without_registration);

        // Change password panel fields
        this.oldPasswordField = (EditText)this.findViewById(R.id.checkout_panel_change_password_old);
        this.newPasswordField = (EditText)this.findViewById(R.id.checkout_panel_change_password_new);
        this.confirmPasswordField = (EditText)this.findViewById(R.id.checkout_panel_change_password_confirm);
        this.submitPasswordButton = (Button)this.findViewById(R.id.checkout_panel_change_password_change);
        
        // All three password fields share one rule: the submit button is enabled only while none
        // of them is blank.
        this.oldPasswordField.addTextChangedListener(new CheckoutRefreshWatcher());
        this.newPasswordField.addTextChangedListener(new CheckoutRefreshWatcher());
        this.confirmPasswordField.addTextChangedListener(new CheckoutRefreshWatcher());
 
        this.rightPanel = (LinearLayout)this.findViewById(R.id.checkout_right_panel);
        this.changePasswordPanel = (LinearLayout)this.findViewById(R.id.checkout_panel_change_password);
        
        // Guest checkout and the trail dots exist only in trail mode; outside it the Next button
        // is removed as well.
        this.continueButton.setVisibility(this.trailMode ? View.VISIBLE : View.GONE);
        this.guestCheckoutText.setVisibility(this.trailMode ? View.VISIBLE : View.GONE);
        this.changePasswordPanel.getLayoutParams().width = this.panelWidth;
        
        if (!this.trailMode){
        	this.findViewById(R.id.btnCheckoutNext).setVisibility(View.GONE);
    	} else {
    		Utilities.getInstance().addTrailDots(this, (LinearLayout)this.findViewById(R.id.checkout_header_selection), this.trailIndex, this.trailLimit);
    	}
        
        // orderSettings becomes the current order's settings in order-settings mode, or the global
        // settings otherwise, and every later action edits that object.
        if (this.orderSettingsMode){
        	this.orderSettings = SessionManager.getCurrentOrder().settings;        	
        } else {
        	this.orderSettings = SessionManager.getSettings();
        }
        
        // Bind and define text fields
        this.emailField = (EditText)findViewById(R.id.checkout_email);
        this.passwordField = (EditText)findViewById(R.id.checkout_password);
        
        this.emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        	@Override
    		public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
    			boolean handled = false;
    	        // Pressing Next on the keyboard moves focus from the email field to the password
    	        // field and consumes the action.
    	        if (actionId == EditorInfo.IME_ACTION_NEXT) {
    	        	passwordField.requestFocus();    			
    	            handled = true;   		            		            
    	        } 
    		    return handled;
    		}	                            		        
        });
        
        this.passwordField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);        
        this.passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				// The first case covers a soft keyboard Done or Next, which arrives with no key
				// event; the second covers a hardware Enter, which arrives with action id 0 and a
				// key-down event. Both hide the keyboard, and sign-in starts only if the password
				// is not blank. The action is consumed either way, so the keyboard does nothing
				// further with it.
				if ((event == null && ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT))) ||
				    ((actionId == 0) && event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					if (!passwordField.getText().toString().trim().equals("")){
						signInFromForm();
					}
					return true;
				}
				return false;
			}      	
        });
        
        this.newCustomerEmailField = (EditText)findViewById(R.id.checkout_email_new_customer);
        // Each watcher is tagged with the field it watches, so the two email fields can mirror
        // each other and the button states refresh on every edit.
        this.emailField.addTextChangedListener(new SyncTextWatcher(1));
        this.passwordField.addTextChangedListener(new SyncTextWatcher(2));
        this.newCustomerEmailField.addTextChangedListener(new SyncTextWatcher(3));
        
        this.messageHandler = new OrderNavigationHandler(this);
        OrderHelpOverlay.showHelpOnce(this, this.signOnHelpImage, SessionManager.getCurrentOrder(), OrderHelpOverlay.signOnHelpShownFlag);
        
        this.dismissKeyboard(this.emailField);
	}
	
	@Override
    public void onResume(){

        super.onResume();
        
        this.dismissKeyboard(this.emailField);
        
        // An empty order cannot be checked out in trail mode, so message 1 is posted to the
        // navigation handler.
        if (this.trailMode && OrderHelper.isOrderEmpty(SessionManager.getCurrentOrder())){
        	this.messageHandler.sendEmptyMessage(1);
        }
        
        // Running this on every resume picks up a sign-in or sign-out made on another screen.
        this.updateButtons();
	}
	
	@Override
	public void onClickHandler(View view) {
		switch (view.getId()) {
		case R.id.bannerImage:
            Utilities.getInstance().showVersionDialog(this.getParent());
			break;

		case R.id.checkout_sign_in:
			this.signInFromForm();
			break;

		case R.id.checkout_sign_out:
			// A confirmation is asked for only when order-specific settings exist, because signing
			// out resets them; otherwise the sign-out runs at once.
			if (this.orderSettingsMode && this.orderSettings != null) {
				this.pendingDialog = Utilities.getInstance().showConfirmDialog(
						this.tabGroup,
						Localizer.translate("Warning", "Warning"),
						Localizer
								.translate(
										"By signing out, the settings for this order will return to defaults and may need to be re-entered.",
										"By signing out, the settings for this order will return to defaults and may need to be re-entered."),
						Localizer.translate("Sign Out", "Sign Out"),
						Localizer.translate("Cancel", "Cancel"),
						new View.OnClickListener() {
							public void onClick(View v) {
								if (pendingDialog != null) {
									pendingDialog.dismiss();
								}
								signOut();
							}
						});
			} else {
				this.signOut();
			}
			break;

		case R.id.checkout_register:
			// Registering first checks that the email is free. Only on an "Available" status is
			// the email stored and the flow continued as a new customer.
			final String email = this.newCustomerEmailField.getText().toString().trim();
			if (!CheckoutValidator.isValidEmail(email)) {
				this.newCustomerEmailField.requestFocus();
				FieldValidator.showInvalidEntry(
								this.tabGroup,
								Localizer
										.translate(
												"The email address is not valid.",
												"The email address is not valid."),
								this.newCustomerEmailField, false);
				return;
			}
			clearCurrentActivity();
			(new BackgroundTask("Checkout-checkEmail", this.tabGroup) {
				
				private JSONObject response;
		
				@Override
				public void onPreExecute() {
					progressDialog = Utilities.getInstance().showInProgressDialog(
							getParent(),
							Localizer
									.translate("Verifying Email...",
											"Verifying Email..."));
				}
		
				@Override
				public void doInBackground() {
					this.response = RestServiceClient.checkAvailability(email);
				}
		
				@Override
				public void onPostExecute() {
					progressDialog.dismiss();
					
					if (this.response != null){
						String statusString = this.response.optString("status");
						if (statusString.equals("Available")){
							// If some account is still signed in, its data is resynced before the
							// email is stored for the new customer.
							if (SessionManager.getCustomer().hasCredentials()) {
								AccountSync.resyncAllData();
							}
							// The email goes into the global settings when no settings object is
							// bound, and into the bound one otherwise.
							if (orderSettings == null){
								SessionManager.getSettings().customerEmail = email;
							} else {
								orderSettings.customerEmail = email;
							}
							customerType = CustomerType.SWCustomerTypeNew;
							// Passing the register button makes proceedToCheckout skip its sign-in
							// branch, even if the sign-in fields hold text.
							proceedToCheckout(CheckoutActivity.this.registerButton);
						} else {
							Utilities.getInstance().showAlertMessage(
									tabGroup,
									Localizer.translate("Already Registered",
											"Already Registered"),
									Localizer
											.translate("This email has already been registered with an account.",
													"This email has already been registered with an account."));
						}
					} else {
						Utilities.getInstance().showAlertMessage(
								tabGroup,
								Localizer
										.translate("Problem occured",
												"Problem occured"),
								Localizer
										.translate("There was a problem while checking the email. Please try again later.",
												"There was a problem while checking the email. Please try again later."));
					}				
				}
			}).start();
			break;

		case R.id.checkout_forgot_password:
			if (!CheckoutValidator.isValidEmail(this.emailField.getText()
					.toString().trim())) {
				this.emailField.requestFocus();
				FieldValidator.showInvalidEntry(this.tabGroup,
								Localizer.translate(
												"The email address is not valid.",
												"The email address is not valid."),
								this.emailField, false);
				return;
			}
			final String email2 = this.emailField.getText().toString().trim();

			(new BackgroundTask("Checkout-ResetPassword", this.tabGroup) {
				
				boolean succeeded = false;
				
				@Override
				public void onPreExecute() {
					progressDialog = Utilities.getInstance().showInProgressDialog(getParent(), Localizer.translate("Resetting password...", "Resetting password..."));
				}
		
				@Override
				public void doInBackground() {
					// The typed email is put into the reset URL in place of the placeholder.
					// Pattern.quote makes the braces match literally instead of as a regex
					// quantifier.
					String endpoint = SettingsStore.getInstance().getSecureSubwayServiceUrl() + "/Customer/{CustomerEmail}/ResetPassword";
					endpoint = endpoint.replaceAll(Pattern.quote("{CustomerEmail}"), email2);
					String[] response = RestServiceClient.doGet(endpoint, null, null);
					// A non-null body in slot 0 counts as success. The session is then cleared, so
					// the old credentials are no longer used.
					if (response[0] != null){
						AccountSync.clearSession();
						this.succeeded = true;
					}
				}
		
				@Override
				public void onPostExecute() {
					progressDialog.dismiss();
					if (this.succeeded){
						Utilities.getInstance().showAlertMessage(getParent(),
								Localizer.translate("Password Reset", "Password Reset"),
								Localizer
										.translate("An email with instructions to reset your password has been sent to you.", "An email with instructions to reset your password has been sent to you."));
					} else {
						Utilities.getInstance().showAlertMessage(getParent(),
								Localizer.translate("Password Reset Failed", "Password Reset Failed"),
								Localizer
										.translate("Your password could not be reset at this time. Verify that you are connected to the Internet and try again.", "Your password could not be reset at this time. Verify that you are connected to the Internet and try again."));
					}				
				}
			}).start();
			break;
		case R.id.checkout_change_password:
			// The same button toggles the panel. Opening it clears all three fields and slides the
			// panel in from its own width to zero over 500 ms, and fill-after holds it at the end
			// position.
			if (CheckoutActivity.this.changePasswordPanelOpen){
				this.hideChangePasswordPanel();
			} else {
				this.oldPasswordField.setText("");
				this.newPasswordField.setText("");
				this.confirmPasswordField.setText("");
				this.changePasswordPanel.setVisibility(View.VISIBLE);
				TranslateAnimation animation = new TranslateAnimation(this.panelWidth, 0, 0, 0);
				animation.setDuration(500);
				animation.setFillAfter(true);
				this.changePasswordPanel.startAnimation(animation);
				CheckoutActivity.this.changePasswordPanelOpen = true;
			}
			break;
		case R.id.checkout_continue:
			// Guest checkout sets the customer type before moving on, so the intent factory
			// receives the guest type.
			CheckoutActivity.this.customerType = CustomerType.SWCustomerTypeGuest;
			CheckoutActivity.this.proceedToCheckout(view);
			break;
		case R.id.btnCheckoutNext:
			CheckoutActivity.this.proceedToCheckout(view);
			break;

		case R.id.btnCheckoutShowMyOrder:
			this.finish();
			break;

		case R.id.checkout_panel_change_password_cancel:
			this.hideChangePasswordPanel();
			break;
			
		case R.id.checkout_panel_change_password_change:
			// With no customer in the session there is nothing to change, so the panel just
			// closes.
			if (SessionManager.getCustomer() == null){
				this.hideChangePasswordPanel();
				break;
			}
			
			final String oldPassword = oldPasswordField.getText().toString().trim();
			final String newPassword = newPasswordField.getText().toString().trim();
			// On a mismatch, only the new and confirmation fields are cleared and the old password
			// is kept; the blank fields then disable the submit button again.
			if (!newPassword.equals(confirmPasswordField.getText().toString().trim())){
				Utilities.getInstance().showAlertMessage(this.tabGroup,
						Localizer.translate("Password Mismatch", "Password Mismatch"),
						Localizer.translate("The new password and confirmation passwords do not match. Please re-enter both passwords again.", "The new password and confirmation passwords do not match. Please re-enter both passwords again."));
				this.newPasswordField.setText("");
				this.confirmPasswordField.setText("");
				break;
			}
			
			(new BackgroundTask("Checkout-newPassw", this) {
				
				// Slot 1 holds the error message and null means success. A null reply from the
				// client is replaced by this default, whose empty message sends onPostExecute down
				// the failure branch.
				String[] result = new String[]{ null, "" };
				
				@Override
				public void onPreExecute() {
					progressDialog = Utilities.getInstance().showInProgressDialog(getParent(), Localizer.translate("Changing password...", "Changing password..."));
				}
		
				@Override
				public void doInBackground() {
					Customer customer = SessionManager.getCustomer();
					this.result = RestServiceClient.changePasswordWithCredentials(customer, oldPassword, newPassword);
					if (this.result == null){
						this.result = new String[]{ null, "" };
					} else if (this.result[1] == null) {
						// On success the encryption key is reset and the credentials are saved
						// again with the new password, so later authenticated calls use it.
						AccountService.setEncryptionKey(null);
						customer.saveCredentials(customer.getEmail(), newPassword);
					}
				}
		
				@Override
				public void onPostExecute() {
					progressDialog.dismiss();
					String errorMessage = this.result[1];
					if (errorMessage == null){
						hideChangePasswordPanel();
					} else {
						// A server message is shown when AlertHelper reports one; otherwise a
						// generic "not changed" alert appears.
						if (!AlertHelper.showErrorIfPresent(getParent(), errorMessage)){
							Utilities.getInstance().showAlertMessage(getParent(),
									Localizer.translate("Password Not Changed", "Password Not Changed"),
									Localizer
											.translate("The password could not be changed. Please verify that your old password is correct.", "The password could not be changed. Please verify that your old password is correct."));
						}
					}				
				}
			}).start();
			
			break;
		}
	}
	
	/**
     * onHelpClick 
     * Event handler for help click 
     */
    @Override
    public void onHelpClick(View v){
        // Toggles the sign-on help image. Clearing its animation drops any animation still
        // attached to the image, so the new visibility takes effect.
        if (this.signOnHelpImage.getVisibility() == View.GONE){
            this.signOnHelpImage.setVisibility(View.VISIBLE);
        } else {
            this.signOnHelpImage.setVisibility(View.GONE);
        }
        this.signOnHelpImage.clearAnimation();
    }
    
	/**
	 * Puts the normal border back on both email fields, which takes off any marking left by an
	 * earlier invalid-entry check.
	 */
	private void clearCurrentActivity() {
		this.emailField.setBackgroundResource(R.drawable.edit_text_border);
		this.newCustomerEmailField.setBackgroundResource(R.drawable.edit_text_border);
	}
	
	// Utilities
	// =================================================================================================================
	
	final void signInFromForm(){
		// The fields are trimmed and the email is validated before any network call. An invalid
		// email focuses the field and shows the invalid-entry message.
		final String email = emailField.getText().toString().trim();
		final String password = passwordField.getText().toString().trim();
		if (!CheckoutValidator.isValidEmail(email)) {
			emailField.requestFocus();
			FieldValidator.showInvalidEntry(this.tabGroup,
							Localizer.translate(
											"The email address is not valid.",
											"The email address is not valid."),
							emailField, false);
			return;
		}
		clearCurrentActivity();
		// Only in trail mode with order-specific settings does sign-in replace those settings, so
		// the user confirms first; in every other case sign-in starts at once.
		if (this.trailMode && this.orderSettingsMode && this.orderSettings != null) {
			this.pendingDialog = Utilities
					.getInstance()
					.showConfirmDialog(
							this.tabGroup,
							Localizer.translate("Warning", "Warning"),
							Localizer
									.translate(
											"Any existing settings for this order will be replaced by the settings for this account.",
											"Any existing settings for this order will be replaced by the settings for this account."),
							Localizer.translate("Sign In", "Sign In"),
							Localizer.translate("Cancel", "Cancel"),
							new View.OnClickListener() {
								public void onClick(View v) {
									if (pendingDialog != null) {
										pendingDialog.dismiss();
									}
									signIn(email, password);
								}
							});
		} else {
			this.signIn(email, password);
		}
	}
	
	final void proceedToCheckout(View sender){

		// Sign in first when credentials were typed but the customer is not signed in yet
        Customer customer = SessionManager.getCustomer();
        // A customer with stored credentials counts as registered. Example: a signed-out user
        // types an email and password and taps Next, so this branch signs in, and on success
        // signIn calls back here with a null sender, when the customer is registered and the
        // launch goes ahead.
        boolean isRegistered = customer.hasCredentials();
		String email = this.emailField.getText().toString();
		String password = this.passwordField.getText().toString();
		boolean isRegisterClick = (sender != null && sender.getId() == R.id.checkout_register);
		if (!isRegisterClick && !isRegistered && !email.equals("") && !password.equals("")){
			this.signIn(email, password);
			return;
		}

		// Make sure the order has settings, then launch the next checkout step
		OrderEntity order = SessionManager.getCurrentOrder();
		if (order.settings == null){
			// An order without settings gets a copy from the bound settings, or from the global
			// settings when none are bound.
			SettingsEntity settings = this.orderSettings != null ? this.orderSettings : SessionManager.getSettings();
			Logger.logVerbose("Order settings are not assinged. Copying settings to order settings.");
			EntityService.getOrderSettings(order, settings);
		}
		Intent nextIntent = CheckoutIntentFactory.buildCheckoutIntent(SessionManager.getCurrentOrder(), this, orderSettingsMode, customerType, trailMode, trailIndex);
		if (nextIntent != null){
			// The resolved activity's class name is the key the tab group uses to launch the next
			// screen within itself.
			this.tabGroup.launchActivity(nextIntent.resolveActivity(getPackageManager()).getClassName() , nextIntent);
		}
	}

	final void updateButtons() {

		// Signed-in and signed-out states swap the button sets. The password field is made
		// invisible rather than gone so the layout keeps its space, and the email field is locked
		// while signed in.
		boolean signedIn = SessionManager.getCustomer().hasCredentials();
		this.signOutButton.setVisibility(signedIn ? View.VISIBLE : View.GONE);
		this.changePasswordButton.setVisibility(signedIn ? View.VISIBLE : View.GONE);
		this.emailField.setEnabled(!signedIn);
		clearCurrentActivity();
		this.signInButton.setVisibility(signedIn ? View.GONE : View.VISIBLE);
		this.passwordField.setVisibility(signedIn ? View.INVISIBLE : View.VISIBLE);
		this.forgotPasswordButton.setVisibility(signedIn ? View.GONE : View.VISIBLE);
		this.rightPanel.setVisibility(signedIn ? View.GONE : View.VISIBLE);

		if (signedIn) {
			Customer customer = SessionManager.getCustomer();
			// Setting the customer's email triggers the email watcher, which copies it into the
			// new-customer field as well.
			this.emailField.setText(customer.getEmail());
		}

		this.updateButtonStates();
	}

	final void updateButtonStates() {
		// Sign-in needs both email and password, forgot-password needs only the email, and
		// register needs only the new-customer email; all are judged after trimming. In the
		// disabled colour the alpha is 0x60, which is 96 of 255.
		boolean signInButtonState = !this.emailField.getText().toString().trim().equals("")
				&& !this.passwordField.getText().toString().trim().equals("");
		boolean forgotButtonState = !this.emailField.getText().toString().trim().equals("");
		boolean registerButtonState = !this.newCustomerEmailField.getText().toString().trim().equals("");

		// Disabled buttons use translucent white text
		this.signInButton.setEnabled(signInButtonState);
		this.signInButton.setTextColor(signInButtonState ? Color.WHITE : 0x60FFFFFF);
		this.forgotPasswordButton.setEnabled(forgotButtonState);
		this.forgotPasswordButton.setTextColor(forgotButtonState ? Color.WHITE : 0x60FFFFFF);
		this.registerButton.setEnabled(registerButtonState);
		this.registerButton.setTextColor(registerButtonState ? Color.WHITE : 0x60FFFFFF);
	}

	final void signOut() {
		// Data is resynced before any settings are touched. In trail mode with order settings, the
		// order's settings are cleared and the screen falls back to global settings for the rest
		// of its life. Otherwise the customer's settings are copied onto the order.
		AccountSync.resyncAllData();
		OrderEntity order = SessionManager.getCurrentOrder();
		if (this.orderSettingsMode) {
			if (this.trailMode){
				EntityService.getInstance().clearOrderSettings(order);
				this.orderSettingsMode = false; 
				this.orderSettings = SessionManager.getSettings();
			} else {
				OrderHelper.copyCustomerSettings(order);				
			}
		} else {
			OrderHelper.copyCustomerSettings(order);
		}
		(new SettingsDao()).update(this.orderSettings);
		this.updateButtons();
		this.hideChangePasswordPanel();
	}

	final void hideChangePasswordPanel(){
		if (this.changePasswordPanelOpen){
			// The panel is left visible so the 500 ms slide-out can be seen, then hidden once the
			// slide ends. The open flag makes this a no-op when the panel is already closed, so
			// cancel and sign-out can call it freely.
			this.changePasswordPanel.setVisibility(View.VISIBLE);
			TranslateAnimation animation = new TranslateAnimation(0, this.panelWidth, 0, 0);
			animation.setDuration(500);
			animation.setFillAfter(true);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation a) {
				}

				@Override
				public void onAnimationRepeat(Animation a) {
				}

				@Override
				public void onAnimationEnd(Animation a) {
					// The flag is checked again when the slide ends, so if the panel was reopened
					// during the 500 ms slide-out it is not hidden.
					if (!changePasswordPanelOpen) {
						changePasswordPanel.clearAnimation();
						changePasswordPanel.setVisibility(View.INVISIBLE);
					}
				}
			});
			this.changePasswordPanel.startAnimation(animation);
			this.changePasswordPanelOpen = false;
		}
	}
	
	final void signIn(final String email, final String password){		
		(new BackgroundTask("Checkout-SignIn", this.tabGroup) {

			// Slot 1 of the sign-in result holds the error message, and null means success; slot 0
			// is not read here.
			Object[] authResult = new Object[]{ null, null };
			
			@Override
			public void onPreExecute() {
				progressDialog = Utilities.getInstance().showInProgressDialog(getParent(), Localizer.translate("Signing In...", "Signing In..."));
			}

			@Override
			public void doInBackground() {
				this.authResult = AccountSync.signIn(email, password, tabGroup);
			}

			@Override
			public void onPostExecute() {

				progressDialog.dismiss();

				String errorMessage = (String)this.authResult[1];
				if (errorMessage == null) {
					Logger.logVerbose("Authenticated user");
					OrderEntity order = SessionManager.getCurrentOrder();
					// Successful sign-in marks the customer as registered and applies the same
					// settings rules as sign-out. Trail mode then goes straight on to checkout,
					// and outside it the buttons switch to the signed-in layout.
					customerType = CustomerType.SWCustomerTypeRegistered;
					if (orderSettingsMode && orderSettings != null){
						if (trailMode){
							EntityService.getInstance().clearOrderSettings(order);
							orderSettingsMode = false; 
							orderSettings = SessionManager.getSettings();
						} else {
							OrderHelper.copyCustomerSettings(order);				
						}
					} else {
						OrderHelper.copyCustomerSettings(order);
					}
					if (trailMode){
						proceedToCheckout(null);
					} else {
						updateButtons();
					}
				} else if (!AlertHelper.showErrorIfPresent(getParent(), errorMessage)) {					
					Utilities.getInstance().showAlertMessage(getParent(),
							Localizer.translate("Sign In Failed", "Sign In Failed"),
							Localizer
									.translate("The email and password combination you provided was incorrect. Please try again.", "The email and password combination you provided was incorrect. Please try again."));
				}
			}
		}).start();
	}

	private class SyncTextWatcher implements TextWatcher {
		
		// Identifies the watched field: 1 email, 2 password, 3 new customer email
		private int textViewId = 0;
		
		private SyncTextWatcher(int textViewId){
			this.textViewId = textViewId;
		}
		
        @Override
        public void afterTextChanged(Editable s) {
        	// The guard stops the watcher from acting before the email field has been bound.
        	if (CheckoutActivity.this.emailField == null){
        		return;        		
        	}
        	// The two email fields mirror each other: the email field (1) is copied into the new
        	// customer email field, and that one (3) back. Copying only when the texts differ ends
        	// the chain, since setText fires the target field's watchers again.
        	String newCustomerEmail = newCustomerEmailField.getText().toString();
        	String email = emailField.getText().toString();
        	if (textViewId == 1 && !newCustomerEmail.equals(email))
        		newCustomerEmailField.setText(email);
        	else if (textViewId == 3 && !newCustomerEmail.equals(email))
        		emailField.setText(newCustomerEmail);
            CheckoutActivity.this.updateButtonStates();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
	
	/**
	 * Refreshes the submit button of the change-password panel whenever one of its three fields
	 * changes.
	 */
	private class CheckoutRefreshWatcher implements TextWatcher {
		
        @Override
        public void afterTextChanged(Editable s) {
        	// The guard stops the watcher from acting before the panel fields have been bound.
        	if (CheckoutActivity.this.oldPasswordField == null){
        		return;
        	}
        	
        	boolean oldPasswordEmpty = oldPasswordField.getText().toString().trim().equals("");
        	boolean newPasswordEmpty = newPasswordField.getText().toString().trim().equals("");
        	boolean confirmPasswordEmpty = confirmPasswordField.getText().toString().trim().equals("");
        	
        	boolean enableButton = !oldPasswordEmpty && !newPasswordEmpty && !confirmPasswordEmpty;
        	
        	submitPasswordButton.setEnabled(enableButton);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

	
	// Fields
	// =================================================================================================================

	EditText oldPasswordField;
	EditText newPasswordField;
	EditText confirmPasswordField;
	EditText emailField;
	EditText passwordField;
	EditText newCustomerEmailField;
	private Button continueButton;
	private TextView guestCheckoutText;
	private Button signInButton;
	private Button signOutButton;
	private Button changePasswordButton;
	Button registerButton;
	private Button forgotPasswordButton;
	Button submitPasswordButton;
	
	private LinearLayout rightPanel;
	private LinearLayout changePasswordPanel;
	private ImageView signOnHelpImage;
	
	/**
	 * Shared by every background task: each task's onPreExecute sets it and its onPostExecute
	 * dismisses it.
	 */
	Dialog progressDialog;
	/**
	 * Holds the confirmation dialog currently on screen so its confirm handler can dismiss it
	 * before acting.
	 */
	Dialog pendingDialog = null;

	private Handler messageHandler;
	
	/**
	 * Either the current order's settings or the global settings, chosen in onCreate; signing in
	 * or out in trail mode can switch it to the global settings.
	 */
	SettingsEntity orderSettings;
	/**
	 * Null until guest checkout, registration or sign-in sets it, and passed as is to the intent
	 * factory.
	 */
	CustomerType customerType;

	private int panelWidth = 0;
	
	/**
	 * Tracks whether the change-password panel is open or sliding in, and is the flag both
	 * toggling and the slide-out end check rely on.
	 */
	private boolean changePasswordPanelOpen = false;
	/**
	 * Can drop to false after a trail-mode sign-in or sign-out, after which the screen works on
	 * the global settings.
	 */
	boolean orderSettingsMode = false;
	boolean trailMode = false;

	private int trailIndex;
	private int trailLimit;
	
	TabGroupActivity tabGroup;
}
