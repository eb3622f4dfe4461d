/*
 * Shows and edits a checkout customer's name, email, phone and subscription choice. For a new
 * customer without credentials it also shows a password pair and registers that customer with the
 * server. Intent extras read in onCreate decide which settings object the form edits, which
 * buttons and panels appear, and where the screen goes next. Field values are copied into that
 * shared settings object and persisted on pause and on every validation, so background tasks read
 * the email from settings rather than from the view. Each background task shows a progress dialog,
 * then either moves to the next checkout screen through the tab group or finishes.
 */
package com.bridabex.subway.checkout;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.bridabex.subway.BackgroundTask;
import com.bridabex.subway.OrderNavigationHandler;
import com.bridabex.subway.R;
import com.bridabex.subway.SubwayActivity;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.dao.SettingsDao;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.entities.SettingsEntity;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.service.EntityService;
import com.bridabex.subway.service.Localizer;
import com.bridabex.subway.service.RestServiceClient;
import com.bridabex.subway.settings.TabGroupActivity;
import com.bridabex.subway.sync.AccountSync;
import com.bridabex.subway.utility.CheckoutIntentFactory;
import com.bridabex.subway.utility.FieldValidator;
import com.bridabex.subway.utility.Logger;
import com.bridabex.subway.utility.OrderHelper;
import com.bridabex.subway.utility.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerInfoActivity extends SubwayActivity
{

	private EditText firstNameField;
	private EditText lastNameField;
	private EditText emailField;
	private EditText phoneField;
	EditText passwordField;
	private EditText passwordConfirmField;
	private CheckBox subscribeCheckBox;
	private Button nextButton;
	/**
	 * Parent activity that hosts this screen; the next checkout screen and the browser intent are
	 * launched through it, so getParent() must be a TabGroupActivity for the cast in onCreate to
	 * succeed.
	 */
	private TabGroupActivity tabGroup = null;
	/**
	 * Kind of customer this form serves, taken from the CustomerType extra and defaulting to
	 * unknown; set to registered after a successful registration.
	 */
	CustomerType customerType;
	private LinearLayout helpLayout = null;
	private TextView helpTitle = null;
	private TextView helpLink = null;
	private Button helpButton = null;
	View passwordsView;
	/**
	 * Shared by every background task here: each assigns it in onPreExecute and dismisses it in
	 * onPostExecute.
	 */
	Dialog progressDialog;
	/**
	 * When true the form edits the current order's settings instead of the session-wide settings;
	 * it also becomes true after a registration in trail mode.
	 */
	boolean orderSettingsMode = false;
	boolean trailMode = false;
	/**
	 * The object the form reads and writes; it is the instance held by the session or by the
	 * current order, so edits made here are seen through them too.
	 */
	SettingsEntity settings;
	private Handler handler;
	/**
	 * Position of this step for the progress dots, with trailLimit as the number of steps; they
	 * default to step 1 of 5 when the extras are absent.
	 */
	private int trailIndex;
	private int trailLimit;
	/**
	 * Agreement text containing one %s, which onCreate fills with the label of the submitting
	 * button, Next or Save.
	 */
	private static String agreementTemplate;

	static {
		agreementTemplate = Localizer.translate("By tapping on '%s' to place your order, you are electronically agreeing to our license agreement. This electronic signature indicates that you have read our licensing agreement, understand it and agree to be legally bound by its terms and conditions.", "By tapping on '%s' to place your order, you are electronically agreeing to our license agreement. This electronic signature indicates that you have read our licensing agreement, understand it and agree to be legally bound by its terms and conditions.");
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.settings_customer_view);
		Localizer.getInstance().translateActivity(this);

		// Marks the window secure so its contents, including passwords, are kept out of
		// screenshots and non-secure displays; this is applied only on Honeycomb and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_SECURE,
					WindowManager.LayoutParams.FLAG_SECURE);


		customerType = (CustomerType)this.getIntent().getSerializableExtra("CustomerType");
		if (customerType == null)
			customerType = CustomerType.SWCustomerTypeUnknown;

		orderSettingsMode = this.getIntent().getBooleanExtra("isOrderSettings", false);
		trailMode = this.getIntent().getBooleanExtra("isTrailMode", false);

		trailIndex = getIntent().getIntExtra("trailIndex", 1);
		trailLimit = getIntent().getIntExtra("trailLimit", 5);

		// Outside order-settings mode the session-wide settings are edited; inside it the current
		// order's own settings are edited, so that order must already have them.
		if (!orderSettingsMode)
			settings = SessionManager.getSettings();
		else
			settings = SessionManager.getCurrentOrder().settings;

		tabGroup = (TabGroupActivity)this.getParent();
		nextButton = (Button)findViewById(R.id.btnCheckoutNext);
		firstNameField = (EditText)findViewById(R.id.etSettingsCustomerFirst);
		lastNameField = (EditText)findViewById(R.id.etSettingsCustomerLast);
		emailField = (EditText)findViewById(R.id.etSettingsCustomerEmail);
		phoneField = (EditText)findViewById(R.id.etSettingsCustomerPhone);
		phoneField.addTextChangedListener(new PhoneNumberWatcher(this, phoneField));
		passwordField = (EditText)findViewById(R.id.etSettingsPassword);
		passwordConfirmField = (EditText)findViewById(R.id.etSettingsPasswordConfirm);

		subscribeCheckBox = (CheckBox)findViewById(R.id.chkSettingsCustomerSubscribe);

		// Help view items
		passwordsView = findViewById(R.id.settings_customer_passwords);
		helpLayout = (LinearLayout) findViewById(R.id.help_layout);
		helpTitle = (TextView) findViewById(R.id.help_layout_title);
		helpLink = (TextView) findViewById(R.id.help_layout_link);
		helpButton = (Button) findViewById(R.id.help_button);

		// The agreement appears only for a new customer who has no credentials yet, the same
		// condition under which onResume shows the password rows.
		boolean showAgreement = !SessionManager.getCustomer().hasCredentials() && customerType == CustomerType.SWCustomerTypeNew;

		dismissKeyboard(emailField);

		if (trailMode) {
			Utilities.getInstance().addTrailDots(this, (LinearLayout)findViewById(R.id.checkout_header_selection), trailIndex, trailLimit);
			nextButton.setVisibility(View.VISIBLE);
		}

		// The Save tag is what onClickHandler checks to take the register-and-close path instead
		// of the next-step path; it is set only outside trail mode for new customers.
		if (!trailMode && customerType == CustomerType.SWCustomerTypeNew) {
			nextButton.setVisibility(View.VISIBLE);
			nextButton.setText(Localizer.translate("Save", "Save"));
			nextButton.setTag("Save");
		}


		if (showAgreement) {
			helpLayout.setVisibility(View.VISIBLE);
			helpTitle.setText(String.format(
					agreementTemplate,
					trailMode ? Localizer.translate("Next", "Next") : Localizer.translate("Save", "Save")));
			helpLink.setTextColor(0xFFCCFF00);
			helpLink.setText(Localizer.translate("End User License Agreement", "End User License Agreement"));
			helpButton.setVisibility(View.VISIBLE);
		}

		handler = new OrderNavigationHandler(this);
	}

	/**
	 * Toggles the agreement panel; clearing the animation cancels a fade still pending from
	 * onResume.
	 */
	public void onClickHelpButton(View view) {
		if (helpLayout.getVisibility() == View.GONE)
			helpLayout.setVisibility(View.VISIBLE);
		else
			helpLayout.setVisibility(View.GONE);

		helpLayout.clearAnimation();
	}

	/** Opens the link in the system web browser when the user clicks the link */
	public void openLink(View view) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("http://www.appvendor.example/termsofuse.pdf"));
		tabGroup.startActivity(intent);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		dismissKeyboard(emailField);

		// In trail mode an empty order sends message 1 to the navigation handler; the rest of
		// onResume still runs.
		if (trailMode) {
			if (OrderHelper.isOrderEmpty(SessionManager.getCurrentOrder())) {
				handler.sendEmptyMessage(1);
			}
		}

		boolean showingPasswords = false;
		if (!SessionManager.getCustomer().hasCredentials() && customerType == CustomerType.SWCustomerTypeNew)
			showingPasswords = true;
		// INVISIBLE rather than GONE keeps the password rows' space in the layout;
		// validatePasswords and the phone listener both decide their behaviour from this
		// visibility.
		passwordsView.setVisibility(showingPasswords ? View.VISIBLE : View.INVISIBLE);

		boolean enableEmail = false;

		// Email is editable only for guest, unknown and new customers; for a registered customer
		// it stays disabled.
		if (customerType == CustomerType.SWCustomerTypeGuest ||
				customerType == CustomerType.SWCustomerTypeUnknown ||
				customerType == CustomerType.SWCustomerTypeNew) enableEmail = true;

		emailField.setEnabled(enableEmail);
		emailField.setFocusable(enableEmail);

		// Fields are refilled from settings on every resume, so values stored by onPause reappear
		// when the user returns.
		firstNameField.setText(settings.customerFirstName);
		lastNameField.setText(settings.customerLastName);
		emailField.setText(settings.customerEmail);
		phoneField.setText(settings.customerPhone);

		// With passwords shown, the phone keyboard offers Next, which moves focus to the password
		// field; otherwise it offers Done, which hides the keyboard.
		if (showingPasswords)
			phoneField.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		else
			phoneField.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		phoneField.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				// Accepts either a soft-keyboard action, which arrives with a null event, or a
				// hardware Enter key-down, which arrives as IME_NULL with an event; returning true
				// consumes the key so the default focus handling does not also run.
				if ((event==null && (actionId==EditorInfo.IME_ACTION_DONE || actionId==EditorInfo.IME_ACTION_NEXT)) ||
						(actionId == EditorInfo.IME_NULL && event!=null && event.getAction()==KeyEvent.ACTION_DOWN && event.getKeyCode()==KeyEvent.KEYCODE_ENTER)) {
					if (passwordsView.getVisibility() == View.INVISIBLE) {
						InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					}
					else
						passwordField.requestFocus();
					return true;
				}
				return false;
			}
		});

		passwordConfirmField.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		passwordConfirmField.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				// Same matching as the phone listener, but Done or Search close the keyboard
				// because this is the last field.
				if ((event==null && (actionId==EditorInfo.IME_ACTION_DONE || actionId==EditorInfo.IME_ACTION_SEARCH)) ||
						(actionId == EditorInfo.IME_NULL && event!=null && event.getAction()==KeyEvent.ACTION_DOWN && event.getKeyCode()==KeyEvent.KEYCODE_ENTER)) {
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					return true;
				}
				return false;
			}
		});

		subscribeCheckBox.setChecked(settings.customerEmailSubscribe);

		if (showingPasswords) {
			Animation fadeout = AnimationUtils.loadAnimation(this, R.anim.startup_fadeout);
			fadeout.setDuration(500);
			fadeout.setFillAfter(false);
			// The fade waits 4500 ms and runs 500 ms, so the agreement panel starts fading 4.5 s
			// after resume and ends at 5 s; with fill-after false the view does not keep the faded
			// look once the animation ends.
			fadeout.setStartOffset(4500);
			fadeout.setAnimationListener(new CustomerInfoHideListener(this, helpLayout));
			helpLayout.startAnimation(fadeout);
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		dismissKeyboard(emailField);
	}

	@Override
	public void onClickHandler(View view)
	{
		switch (view.getId())
		{
		case R.id.btnCheckoutNext:
			// Save path: requires filled fields and matching passwords, then registers with action
			// 1, which closes the screen on success rather than advancing.
			if (nextButton.getTag() != null && nextButton.getTag().equals("Save")) {
				if (validateInput(true) && validatePasswords())
				{
					addNewCustomer(1, passwordField.getText().toString().trim());
				}
				return;
			}

			// Validation also saves the form, so settings.customerEmail read by the availability
			// check below holds the trimmed entry.
			if (!validateInput(true))
			{
				return;
			}

			// Add a new customer and clear the current activity
			// Validate the passwords
			if (customerType == CustomerType.SWCustomerTypeNew)
			{
				// If the passwords fail, nothing is started and control reaches the break, leaving
				// the user on this screen.
				if (validatePasswords())
				{
					new BackgroundTask("CustomerInfo_NextBarButton",tabGroup)
					{
						JSONObject response;
						@Override
						public void onPreExecute()
						{
							progressDialog = Utilities.getInstance().showInProgressDialog((Activity)getParent(), Localizer.translate("Verifying Email...", "Verifying Email..."));
						}

						@Override
						public void doInBackground()
						{
							response = RestServiceClient.checkAvailability(settings.customerEmail);
						}

						@Override
						public void onPostExecute()
						{
							progressDialog.dismiss();
							if (response != null)
							{
								// status stays empty when the response has no status string, so
								// that case is reported as already registered, like any status
								// other than Available.
								String status = "";
								try
								{
									status = response.getString("status");
								}
								catch (JSONException e)
								{
									Logger.logError("CustomerInfoActivity.AddNewCustomerWithEmailVerification.onPostExecute: " + e.getMessage());
								}
								if (status.equals("Available"))
								{
									// The email is available, continue to add the customer
									addNewCustomer(0, passwordField.getText().toString().trim());
								}
								else
									Utilities.getInstance().showAlertMessage((Activity)getParent(),
											Localizer.translate("Already Registered", "Already Registered"),
											Localizer.translate("This email has already been registered with an account.", "This email has already been registered with an account."));
							}
							else
								Utilities.getInstance().showAlertMessage((Activity)getParent(),
										Localizer.translate("Customer not added", "Customer not added"),
										Localizer.translate("A customer account could not be created for the email/password provided.", "A customer account could not be created for the email/password provided."));
						}
					}.start();
					return;
				}
			}
			else
			{
				// Customers who are not new go straight to the next checkout step with no server
				// call.
				clearCurrentActivity();
			}
			break;
		case R.id.bannerImage:
			Utilities utilities = Utilities.getInstance();
			utilities.showVersionDialog(this.getParent());
			break;
		}
	}
	
	/**
	 * Builds the next checkout step's intent, passing registered when the session customer has
	 * credentials and unknown otherwise, then launches its resolved class inside the tab group.
	 */
	final void clearCurrentActivity()
	{
		Intent newIntent;
		OrderEntity order = SessionManager.getCurrentOrder();
		SessionManager.getCurrentOrder();
		newIntent = CheckoutIntentFactory.buildCheckoutIntent(
				order, this, orderSettingsMode,
				(SessionManager.getCustomer().hasCredentials())
						? CustomerType.SWCustomerTypeRegistered
						: CustomerType.SWCustomerTypeUnknown,
				trailMode, trailIndex);

		// A null intent means there is no next screen to launch, and the user stays here.
		if (newIntent != null)
		{
			String className = newIntent.resolveActivity(this.getPackageManager()).getClassName();
			tabGroup.launchActivity(className, newIntent);
		}
	}

	/**
	 * Registers the customer with the entered password and the form's settings. On success, action
	 * 0 continues to the next checkout step and any other value finishes this screen; the
	 * availability check passes 0 and the Save button passes 1.
	 */
	final void addNewCustomer(final int action, final String enteredPassword)
	{
		new BackgroundTask("CustomerInfo - asyncAddCustomer", this)
		{
			ApiResponse result;

			@Override
			public void onPreExecute()
			{
				progressDialog = Utilities.getInstance().showInProgressDialog((Activity)getParent(), Localizer.translate("Registering...", "Registering..."));
			}

			@Override
			public void doInBackground()
			{
				result = AccountSync.registerCustomer(enteredPassword, settings);
			}

			@Override
			public void onPostExecute()
			{
				progressDialog.dismiss();

				// If add customer succeeded
				if (result.getStatusCode() == 200)
				{
					OrderEntity order = SessionManager.getCurrentOrder();
					// In trail mode the order's settings are filled from defaults when missing,
					// updated from session settings in order-settings mode, or copied from the
					// customer's settings otherwise.
					if (trailMode) {

						// Order settings that exist outside order-settings mode take the customer's
						// details just entered.
						if (order.settings == null) {
							Logger.logVerbose("Order settings are not assinged. Copying customer settings to order settings.");
							OrderHelper.ensureOrderDefaults(order);
						} else if (orderSettingsMode) {
							Logger.logVerbose("Order settings are already assigned.");
							EntityService.updateSettings(order.settings, SessionManager.getSettings());
						} else {
							OrderHelper.copyCustomerSettings(order);
						}

						// Repointing settings and switching on order-settings mode make later
						// saves and the back-button path work on the order's settings.
						settings = order.settings;
						orderSettingsMode = true;
					} else {
						OrderHelper.copyCustomerSettings(order);
					}

					customerType = CustomerType.SWCustomerTypeRegistered;
					if (action == 0) // This was a next button, so go there
						clearCurrentActivity();
					else
					{
						// Otherwise close this screen
						finish();
					}    
				}
				else
				{
					// Didn't like server response so show original response to user
					String msg = "";
					// The server's errorMessage field, when present, is shown to the user; a body
					// that is not JSON or lacks the field leaves msg empty.
					try
					{
						if (result.getBody() != null)
							msg = new JSONObject(result.getBody()).optString("errorMessage");
					}
					catch (JSONException e)
					{
						Logger.logError("CustomerInfoActivity.addNewCustomer.onPostExecute: " + e.getMessage());
					}

					// With an errorMessage of "Email invalid" and status 400, the alert reads
					// "Email invalid [code: 400]"; with no message a generic text is shown without
					// the code.
					if (msg.isEmpty())
						msg = Localizer.translate("A customer account could not be created for the email/password provided.", "A customer account could not be created for the email/password provided.");
					else
						msg = String.format(Localizer.translate("%s [code: %s]", "%s [code: %s]"), msg, result.getStatusCode());

					Utilities utilities = Utilities.getInstance();
					utilities.showAlertMessage((Activity)getParent(), Localizer.translate("Customer not added", "Customer not added"), msg);
				}
			}
		}.start();

	}

	/**
	 * Checks the passwords only while their rows are visible and returns true otherwise. An empty
	 * password or a mismatch is reported through showInvalidEntry, whose return value becomes the
	 * result; a mismatch also clears the confirm field and its tag.
	 */
	private boolean validatePasswords()
	{
		boolean validated = true;

		if (passwordsView.getVisibility() == View.VISIBLE) {
			validated = FieldValidator.validateText(passwordField, null, false);
			if (!validated)
				return FieldValidator.showInvalidEntry(getParent(),
						Localizer.translate("A password is required to create an account.", "A password is required to create an account."),
						passwordField, true);
			else
			{
				String enteredPassword = passwordField.getText().toString().trim();
				String confirmPassword = passwordConfirmField.getText().toString().trim();
				if (!enteredPassword.equals(confirmPassword))
				{
					passwordConfirmField.setTag("");
					passwordConfirmField.setText("");
					return FieldValidator.showInvalidEntry(getParent(), Localizer.translate("The password entries do not match. Please re-enter your password.", "The password entries do not match. Please re-enter your password."), passwordField, true);
				}
			}
		}

		return true;
	}

	/**
	 * With validate true, every empty required field is outlined in red before a single alert
	 * lists the problem, so all gaps show at once. The form is saved in either case, and format
	 * checks then run on the saved values.
	 */
	private boolean validateInput(boolean validate)
	{
		boolean allFieldsFilled = true;

		if (validate)
		{
			// Validate name fields first
			// first name
			if (firstNameField.getText().toString().trim().equals(""))
			{
				firstNameField.setBackgroundResource(R.drawable.edit_text_border_red);
				allFieldsFilled = false;
			}
			else
			{
				firstNameField.setBackgroundResource(R.drawable.edit_text_border);
			}
			// last name
			if (lastNameField.getText().toString().trim().equals(""))
			{
				lastNameField.setBackgroundResource(R.drawable.edit_text_border_red);
				allFieldsFilled = false;
			}
			else
			{
				lastNameField.setBackgroundResource(R.drawable.edit_text_border);
			}
			// email
			if (emailField.getText().toString().trim().equals(""))
			{
				emailField.setBackgroundResource(R.drawable.edit_text_border_red);
				allFieldsFilled = false;
			}
			else
			{
				emailField.setBackgroundResource(R.drawable.edit_text_border);
			}
			// phone
			if (phoneField.getText().toString().trim().equals(""))
			{
				phoneField.setBackgroundResource(R.drawable.edit_text_border_red);
				allFieldsFilled = false;
			}
			else
			{
				phoneField.setBackgroundResource(R.drawable.edit_text_border);
			}
			if (!allFieldsFilled)
			{
				Utilities utilities = Utilities.getInstance();
				utilities.showAlertMessage(this.getParent(), Localizer.translate("Required Input", "Required Input"), Localizer.translate("There are required field(s) without entry. Please enter values to continue.", "There are required field(s) without entry. Please enter values to continue."));
				return false;
			}
		}

		// Always save the current form values in the app globals
		saveFormValues();

		// Call validation routines
		if (!settings.customerEmail.trim().equals("") && !CheckoutValidator.isValidEmail(settings.customerEmail)) 
		{
			emailField.setBackgroundResource(R.drawable.edit_text_border_red);
			Utilities utilities = Utilities.getInstance();
			utilities.showAlertMessage(this.getParent(), Localizer.translate("Invalid Entry", "Invalid Entry"), Localizer.translate("The email address is not valid.", "The email address is not valid."));
			return false;
		}
		else if (!settings.customerPhone.trim().equals("") && !CheckoutValidator.isValidPhone(settings.customerPhone)) 
		{
			phoneField.setBackgroundResource(R.drawable.edit_text_border_red);
			Utilities utilities = Utilities.getInstance();
			utilities.showAlertMessage(this.getParent(), Localizer.translate("Invalid Entry", "Invalid Entry"), Localizer.translate("The phone number is not valid", "The phone number is not valid"));
			return false;
		}
		else
		{
			return true;
		}
	}

	@Override
	public void onPause()
	{
		// Saving on pause keeps edits when the user leaves this screen by any route.
		super.onPause();

		// Save the current form values in global settings
		saveFormValues();
	}

	/**
	 * Writes the trimmed field values into the shared settings object and persists it through the
	 * settings DAO.
	 */
	private void saveFormValues()
	{
		settings.customerFirstName = firstNameField.getText().toString().trim();
		settings.customerLastName = lastNameField.getText().toString().trim();
		settings.customerEmail = emailField.getText().toString().trim();
		settings.customerPhone = phoneField.getText().toString().trim();
		settings.customerEmailSubscribe = subscribeCheckBox.isChecked();

		// Update settings
		SettingsDao dao = new SettingsDao();
		dao.update(settings);
	}

	@Override
	public void onBackPressed()
	{
		// In order-settings mode registration is inferred from the customer type; otherwise it
		// comes from whether the session customer has credentials.
		boolean registered = (orderSettingsMode ? customerType != CustomerType.SWCustomerTypeNew : SessionManager.getCustomer().hasCredentials());
		// Required fields are enforced only outside trail mode for registered customers; if
		// validation fails, back leaves the screen open with the alert shown.
		if (validateInput(!trailMode && registered)) {
			// Sync the account changes with the server
			if (!orderSettingsMode) {
				new BackgroundTask("CustomerInfo - backbutton", (Activity) tabGroup) {
					@Override
					public void onPreExecute() {
						progressDialog = Utilities.getInstance().showInProgressDialog((Activity) getParent(), Localizer.translate("Updating Account...", "Updating Account..."));
					}

					@Override
					public void doInBackground() {
						AccountSync.syncServerUpdate();
					}

					@Override
					public void onPostExecute() {
						progressDialog.dismiss();
						finish();
					}
				}.start();
			} else {
				finish();
			}
		}
	}
}
