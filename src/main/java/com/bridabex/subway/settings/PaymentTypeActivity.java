/*
 * Shows and edits the payment settings of one SettingsEntity, shared by every method here.
 * onCreate turns getPaymentOptions into radio buttons, registers refreshReceiver and asks
 * AccountService for the encryption key. onResume and each broadcast call loadForm, which fills
 * the form from settings and AccountService. onPause and Next call saveForm, which writes back
 * only the values of the chosen method and saves the row through SettingsDao. showPanels follows
 * the checked method to show the card panel or the account panel.
 */
package com.bridabex.subway.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.bridabex.subway.R;
import com.bridabex.subway.ShippingMethod;
import com.bridabex.subway.SubwayActivity;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.checkout.CheckoutValidator;
import com.bridabex.subway.checkout.CustomerType;
import com.bridabex.subway.dao.SettingsDao;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.entities.SettingsEntity;
import com.bridabex.subway.entities.StoreEntity;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.service.AccountService;
import com.bridabex.subway.service.Localizer;
import com.bridabex.subway.utility.CheckoutIntentFactory;
import com.bridabex.subway.utility.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The payment step: the payment method of the order (order settings mode) or of the customer's
 * defaults (Settings tab), with the card, billing address and account numbers it needs. Card and
 * account values are kept in AccountService; the rest in the settings row. In trail mode Next
 * moves on through CheckoutIntentFactory.
 */
public class PaymentTypeActivity extends SubwayActivity {

	/**
	 * Local broadcast actions that refreshReceiver listens for. Senders must use these exact
	 * strings for the form to refresh.
	 */
	public static final String ACTION_ENCRYPTION_KEY_RECEIVED = "com.bridabex.subway.settings.PaymentTypeActivity.action.ENCRYPTION_KEY_RECEIVED";
	public static final String ACTION_REACHABILITY_CHANGED = "com.bridabex.subway.settings.PaymentTypeActivity.action.REACHABILITY_CHANGED";

	/**
	 * CARD_TYPES and CARD_CODES pair by index, so "Visa" goes with the character at index 0 of
	 * CARD_CODES. The card type radio group's children are read in this same order.
	 */
	private static final String[] CARD_TYPES = { "Visa", "MasterCard", "Discover", "American Express" };
	private static final String CARD_CODES = "VMDA";

	/**
	 * orderSettingsMode picks whether the current order's settings or the customer's defaults are
	 * edited, and which AccountService values are read and written. trailMode shows the checkout
	 * trail dots and the Next button.
	 */
	boolean orderSettingsMode = false;
	boolean trailMode = false;
	/**
	 * The position and length of the checkout trail, read from the intent. They default to 1 and
	 * 5.
	 */
	private int trailIndex;
	private int trailLimit;
	SettingsEntity settings;
	private TabGroupActivity tabGroup;

	private RadioGroup methodGroup;
	private RadioGroup cardTypeGroup;
	private View cardPanel;
	private View accountPanel;
	private EditText cardNumberField;
	private EditText cardHolderField;
	private EditText expMonthField;
	private EditText expYearField;
	private EditText securityCodeField;
	private EditText streetField;
	private EditText cityField;
	private EditText stateField;
	private EditText zipField;
	private CheckBox rememberCardBox;
	private EditText accountNumberField;

	/**
	 * On a reachability change the visible values are saved before the reload, so text the user
	 * has typed survives it. A key arrival only reloads.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The stored card values can only be read once the encryption key is known.
			if (ACTION_REACHABILITY_CHANGED.equals(intent.getAction()))
				saveForm();
			loadForm();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_payment_type_view);
		Localizer.getInstance().translateActivity(this);

		orderSettingsMode = getIntent().getBooleanExtra("isOrderSettings", false);
		trailMode = getIntent().getBooleanExtra("isTrailMode", false);
		trailIndex = getIntent().getIntExtra("trailIndex", 1);
		trailLimit = getIntent().getIntExtra("trailLimit", 5);

		// Both sources hand back the live entity, so saveForm's edits land on the object the
		// session holds.
		settings = orderSettingsMode ? SessionManager.getCurrentOrder().settings : SessionManager.getSettings();
		// This activity must be hosted inside a TabGroupActivity, which Next uses to launch the
		// following step.
		tabGroup = (TabGroupActivity) getParent();

		methodGroup = (RadioGroup) findViewById(R.id.payment_method_group);
		cardTypeGroup = (RadioGroup) findViewById(R.id.payment_card_type_group);
		cardPanel = findViewById(R.id.payment_card_panel);
		accountPanel = findViewById(R.id.payment_account_panel);
		cardNumberField = (EditText) findViewById(R.id.payment_card_number);
		cardHolderField = (EditText) findViewById(R.id.payment_card_holder);
		expMonthField = (EditText) findViewById(R.id.payment_exp_month);
		expYearField = (EditText) findViewById(R.id.payment_exp_year);
		securityCodeField = (EditText) findViewById(R.id.payment_security_code);
		streetField = (EditText) findViewById(R.id.payment_billing_street);
		cityField = (EditText) findViewById(R.id.payment_billing_city);
		stateField = (EditText) findViewById(R.id.payment_billing_state);
		zipField = (EditText) findViewById(R.id.payment_billing_zip);
		rememberCardBox = (CheckBox) findViewById(R.id.payment_remember_card);
		accountNumberField = (EditText) findViewById(R.id.payment_account_number);

		if (trailMode) {
			Utilities.getInstance().addTrailDots(this, (LinearLayout) findViewById(R.id.checkout_header_selection), trailIndex, trailLimit);
			findViewById(R.id.btnCheckoutNext).setVisibility(View.VISIBLE);
		}

		// Buttons get no explicit id. RadioGroup assigns ids to added children, and
		// getCheckedRadioButtonId relies on them. The PaymentOption in each tag is how the code is
		// read back later.
		for (PaymentOption option : getPaymentOptions()) {
			RadioButton button = new RadioButton(this);
			button.setText(option.description == null ? option.label : String.format("%s - %s", option.label, option.description));
			button.setTag(option);
			button.setEnabled(option.selectable);
			// Options the store doesn't take stay visible but are disabled and shown in gray.
			button.setTextColor(option.selectable ? 0xFF000000 : 0xFF999999);
			methodGroup.addView(button);
		}
		// Registered after the buttons are added. loadForm's setChecked calls also fire it, so the
		// panels follow every change.
		methodGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				showPanels();
			}
		});

		IntentFilter filter = new IntentFilter(ACTION_ENCRYPTION_KEY_RECEIVED);
		filter.addAction(ACTION_REACHABILITY_CHANGED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Paired with the unregister in onDestroy, so the receiver lives exactly as long as the
		// activity.
		LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, filter);
		// Fetches the key when none is cached; its arrival is broadcast to refreshReceiver.
		AccountService.getEncryptionKey(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume shows values another screen may have changed since this one
		// paused.
		loadForm();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving on every pause keeps edits even when the user leaves without pressing Next.
		saveForm();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
		super.onDestroy();
	}

	/**
	 * Cash, credit card, account receivable and payroll deduction, each selectable only where the
	 * store takes it. Credit cards need a signed-in customer unless the store allows guests.
	 */
	private List<PaymentOption> getPaymentOptions() {
		StoreEntity store = settings.store;
		// Drop-off orders use their own cash flag.
		boolean dropOff = settings.shippingMethod != null && settings.shippingMethodCode() == ShippingMethod.SWShippingMethodDropOff;
		// With no store, cash is always selectable. For example, a drop-off order at a store with
		// cashOrders true but dropOffCashOrders false gets a disabled cash option.
		boolean cash = store == null || (dropOff ? store.dropOffCashOrders : store.cashOrders);
		boolean credit = store == null || (store.creditOrders && (SessionManager.getCustomer().hasCredentials() || store.allowCCOrderForGuest));
		List<PaymentOption> options = new ArrayList<PaymentOption>();
		options.add(PaymentOption.create(PaymentType.CASH, PaymentOption.PAYMENT_CASH, null, cash));
		options.add(PaymentOption.create(PaymentType.CREDIT_CARD, Localizer.translate("Credit Card", "Credit Card"), null, credit));
		// Account receivable and payroll appear only for a known store that accepts them, and then
		// they are always selectable.
		if (store != null && store.accountReceivableAccepted)
			options.add(PaymentOption.create(PaymentType.ACCOUNT_RECEIVABLE, Localizer.translate("Account Receivable", "Account Receivable"), null, true));
		if (store != null && store.payrollDeductionAccepted)
			options.add(PaymentOption.create(PaymentType.PAYROLL, Localizer.translate("Payroll Deduction", "Payroll Deduction"), null, true));
		return options;
	}

	private int getSelectedCode() {
		// With nothing checked, the id is -1, no view is found and the code is NONE.
		View checked = methodGroup.findViewById(methodGroup.getCheckedRadioButtonId());
		return checked == null ? PaymentType.NONE : ((PaymentOption) checked.getTag()).code;
	}

	final void showPanels() {
		int code = getSelectedCode();
		cardPanel.setVisibility(code == PaymentType.CREDIT_CARD ? View.VISIBLE : View.GONE);
		// Account receivable and payroll share one panel and one number field.
		accountPanel.setVisibility(code == PaymentType.ACCOUNT_RECEIVABLE || code == PaymentType.PAYROLL ? View.VISIBLE : View.GONE);
	}

	final void loadForm() {
		int code = CheckoutValidator.getPaymentMethodCode(settings.paymentMethod);
		// If no option's code matches the stored method, for example when the store no longer
		// offers it, the checked button is left as it was.
		for (int i = 0; i < methodGroup.getChildCount(); i++) {
			RadioButton button = (RadioButton) methodGroup.getChildAt(i);
			if (((PaymentOption) button.getTag()).code == code)
				button.setChecked(true);
		}
		// Child i of the card type group is treated as CARD_TYPES[i] and CARD_CODES.charAt(i), so
		// the group may hold at most four buttons, in that order.
		for (int i = 0; i < cardTypeGroup.getChildCount(); i++) {
			RadioButton button = (RadioButton) cardTypeGroup.getChildAt(i);
			button.setChecked(CARD_TYPES[i].equals(settings.paymentCardType));
			// Only the cards the store accepts can be chosen.
			String accepted = settings.store == null ? null : settings.store.creditCardsAccepted;
			// With creditCardsAccepted "VM", the Discover and American Express buttons are
			// disabled. With no store or a null list, every card is enabled.
			button.setEnabled(accepted == null || accepted.contains(String.valueOf(CARD_CODES.charAt(i))));
		}
		cardNumberField.setText(AccountService.getCardNumber(orderSettingsMode));
		cardHolderField.setText(AccountService.getCardHolderName(orderSettingsMode));
		// Values of 0 or less show as an empty field. parseNumber turns an empty field back into
		// 0, so an unset date stays unset.
		expMonthField.setText(settings.paymentExpMonth > 0 ? String.valueOf(settings.paymentExpMonth) : "");
		expYearField.setText(settings.paymentExpYear > 0 ? String.valueOf(settings.paymentExpYear) : "");
		securityCodeField.setText(settings.paymentSecurityCode);
		streetField.setText(AccountService.getStreetAddress(orderSettingsMode));
		cityField.setText(AccountService.getCity(orderSettingsMode));
		stateField.setText(AccountService.getState(orderSettingsMode));
		zipField.setText(AccountService.getBillingCode(orderSettingsMode));
		rememberCardBox.setChecked(settings.paymentRememberCard);
		String storeKey = settings.store == null ? "" : settings.store.key;
		// The single account field shows the payroll number for payroll and the account number
		// otherwise. With no store, an empty key is passed.
		accountNumberField.setText(code == PaymentType.PAYROLL
				? AccountService.getPayrollNumber(storeKey, orderSettingsMode)
				: AccountService.getAccountNumber(storeKey, orderSettingsMode));
		showPanels();
	}

	final void saveForm() {
		// Only the chosen method's values are written. The values of the other methods keep
		// whatever they held before.
		int code = getSelectedCode();
		settings.paymentMethod = CheckoutValidator.getPaymentMethodName(code);
		if (code == PaymentType.CREDIT_CARD) {
			View checkedType = cardTypeGroup.findViewById(cardTypeGroup.getCheckedRadioButtonId());
			// The index of the checked child picks the name from CARD_TYPES. With no card type
			// checked, an empty string is stored.
			settings.paymentCardType = checkedType == null ? "" : CARD_TYPES[cardTypeGroup.indexOfChild(checkedType)];
			settings.paymentExpMonth = parseNumber(expMonthField);
			settings.paymentExpYear = parseNumber(expYearField);
			settings.paymentSecurityCode = securityCodeField.getText().toString().trim();
			settings.paymentRememberCard = rememberCardBox.isChecked();
			AccountService.setCardNumber(cardNumberField.getText().toString().trim(), orderSettingsMode);
			AccountService.setCardHolderName(cardHolderField.getText().toString().trim(), orderSettingsMode);
			AccountService.setStreetAddress(streetField.getText().toString().trim(), orderSettingsMode);
			AccountService.setCity(cityField.getText().toString().trim(), orderSettingsMode);
			AccountService.setState(stateField.getText().toString().trim(), orderSettingsMode);
			AccountService.setBillingCode(zipField.getText().toString().trim(), orderSettingsMode);
		} else if (code == PaymentType.ACCOUNT_RECEIVABLE && settings.store != null) {
			AccountService.setAccountNumber(settings.store.key, accountNumberField.getText().toString().trim(), orderSettingsMode);
		} else if (code == PaymentType.PAYROLL && settings.store != null) {
			AccountService.setPayrollNumber(settings.store.key, accountNumberField.getText().toString().trim(), orderSettingsMode);
		}
		// The row is saved on every call, even when no payment method is chosen.
		new SettingsDao().update(settings);
		Logger.logVerbose("PaymentTypeActivity saved paymentMethod=%s", settings.paymentMethod);
	}

	/**
	 * Empty or non-numeric text gives 0. For example, "07" gives 7 and "ab" gives 0.
	 */
	private static int parseNumber(EditText field) {
		try {
			return Integer.parseInt(field.getText().toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public void onClickHandler(View view) {
		switch (view.getId()) {
		case R.id.btnCheckoutNext:
			// Next is blocked until a method is chosen, with the alert shown on the parent tab
			// group.
			if (getSelectedCode() == PaymentType.NONE) {
				Utilities.getInstance().showAlertMessage(getParent(), Localizer.translate("Invalid Entry", "Invalid Entry"),
						Localizer.translate("Please select a payment type.", "Please select a payment type."));
				return;
			}
			// Saves first, so the intent builder sees the payment method just chosen.
			saveForm();
			OrderEntity order = SessionManager.getCurrentOrder();
			// A signed-in customer counts as registered, and anyone else as unknown.
			Intent next = CheckoutIntentFactory.buildCheckoutIntent(order, this, orderSettingsMode,
					SessionManager.getCustomer().hasCredentials() ? CustomerType.SWCustomerTypeRegistered : CustomerType.SWCustomerTypeUnknown,
					trailMode, trailIndex);
			// A null intent means no further step, and the activity stays as it is.
			if (next != null) {
				tabGroup.launchActivity(next.resolveActivity(getPackageManager()).getClassName(), next);
			}
			break;
		default:
			super.onClickHandler(view);
			break;
		}
	}
}
