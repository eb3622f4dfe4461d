/*
 * Shows the result of the most recently submitted order from SessionManager: the store's address
 * on a fixed map, a survey help panel that fades, and buttons to call, get directions, tweet, view
 * orders or resend. onCreate builds the views and starts a one-second timer. checkOrderStatus
 * fills in the confirmation, error or connection message once the order's status is final, then
 * cancels and clears that timer, which onDestroy also cancels. onResume centers the map on the
 * store and, for a confirmed order, posts the buffered application log to the service on a
 * background thread.
 */
package com.bridabex.subway.checkout;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.bridabex.subway.R;
import com.bridabex.subway.ShippingMethod;
import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.entities.StoreEntity;
import com.bridabex.subway.locator.LocatorMapActivity;
import com.bridabex.subway.locator.PinDrawableCache;
import com.bridabex.subway.myorder.MyOrderActivity;
import com.bridabex.subway.myorder.OrderViewActivity;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.service.Localizer;
import com.bridabex.subway.service.OrderSyncService;
import com.bridabex.subway.service.RestServiceClient;
import com.bridabex.subway.settings.SettingsStore;
import com.bridabex.subway.settings.TabGroupActivity;
import com.bridabex.subway.settings.LegacySettings;
import com.bridabex.subway.twitter.TweetComposer;
import com.bridabex.subway.twitter.TwitterLogin;
import com.bridabex.subway.utility.Logger;
import com.bridabex.subway.utility.OrderHelper;
import com.bridabex.subway.utility.AudioHelper;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Timer;
import java.util.regex.Pattern;

import org.apache.http.Header;

public class SubmitOrderActivity extends LocatorMapActivity {
	
	/**
	 * Package-visible, like the other views and the button below, so the static checkOrderStatus
	 * can update them through the activity reference.
	 */
	ProgressBar progressBar = null;

	TextView statusText = null;
	TextView confirmationText = null;
	TextView shippingText = null;
	TextView pickupTimeText = null;
	TextView extraText = null;
	TextView avoidLineMessage = null;

	private TextView storeText = null;
	private TextView streetText = null;
	private TextView cityText = null;
	private TextView phoneText = null;
	private TextView helpText;
	private View helpLayout;
	
	/**
	 * Made visible by checkOrderStatus only when the status is INVALID_ORDER.
	 */
	Button reviewResendButton;
	
	/**
	 * The latest order, read once in onCreate; onResume and the click handlers use this copy,
	 * while checkOrderStatus reads SessionManager again on each call.
	 */
	private OrderEntity order = null;
	
	private String surveyText;
	
	/**
	 * Shared by checkOrderStatus and onDestroy; both null-check it, cancel it and set it to null,
	 * so whichever runs first stops the ticks and the other skips.
	 */
	Timer statusTimer;

	private TabGroupActivity tabGroup;
	
	/**
	 * Passed to TweetComposer in sendTweet; a message whose what is 1 opens the Twitter login
	 * screen, and any other value is ignored. It is built without a looper argument, so it handles
	 * messages on the thread that created the activity.
	 */
	private Handler tweetHandler = new Handler() {
		public final void handleMessage(Message msg) {
			if(msg.what == 1) {
				Intent intent = new Intent(getApplicationContext(), TwitterLogin.class);
				startActivity(intent);
			}
		}
	};

	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Assumes the activity runs inside a TabGroupActivity; tabGroup is used later to switch
		// tabs from reviewResendOrderAction and onClickHandler.
		tabGroup = (TabGroupActivity)getParent();

		setContentView(R.layout.checkout_submit_order);

		Localizer.getInstance().translateActivity(this);

		statusTimer = new Timer();
		// The first tick comes after one second, then one every second at a fixed rate, until the
		// timer is cancelled.
		statusTimer.scheduleAtFixedRate(new SubmitOrderTimerTask(this, (byte) 0), 1000, 1000);
		
		progressBar = (ProgressBar)findViewById(R.id.pbCheckoutSubmitOrder);
		statusText = (TextView)findViewById(R.id.tvCheckoutSubmitOrderStatus);

		confirmationText = (TextView)findViewById(R.id.checkout_submit_order_label2);
		shippingText = (TextView)findViewById(R.id.checkout_submit_order_label3);
		pickupTimeText = (TextView)findViewById(R.id.checkout_submit_order_label4);
		avoidLineMessage = (TextView)findViewById(R.id.checkout_submit_order_avoid_line_message);
		extraText = (TextView)findViewById(R.id.checkout_submit_order_label5);
		
		storeText = (TextView)findViewById(R.id.checkout_submit_order_store);
		streetText = (TextView)findViewById(R.id.checkout_submit_order_street);
		cityText = (TextView)findViewById(R.id.checkout_submit_order_city);
		phoneText = (TextView)findViewById(R.id.checkout_submit_order_phone);
		
		helpText = (TextView)findViewById(R.id.checkout_submit_order_help);
		helpLayout = findViewById(R.id.checkout_submit_order_help_layout);
		
		reviewResendButton = (Button)findViewById(R.id.btn_review_resend);
		
		// The order, its store and its settings must be non-null here, since the lines below use
		// them directly.
		order = SessionManager.getLatestOrder();
		
		storeText.setText(order.store.name);
		streetText.setText(order.store.streetAddress);
		// For example, city Austin, state TX and zip 78701 give "Austin, TX 78701".
		cityText.setText(String.format("%s, %s %s", order.store.city, order.store.state, order.store.zipCode));
		phoneText.setText(order.store.phoneNumber);

		String howObtained = (order.settings.delivery) ?
				Localizer.translate("your order is delivered", "your order is delivered")
				:
				Localizer.translate("you pickup your order", "you pickup your order");

		// The translated text must keep the {youObtainYourOrder} and {surveyUrl} placeholders, or
		// the replacements below leave it unchanged.
		surveyText = Localizer.translate(
				"After {youObtainYourOrder},<br/> take our one minute survey at <br/>{surveyUrl}<br/>and receive a free cookie. You will need information from <br/>your receipt provided by the store.",
				"After {youObtainYourOrder},<br/> take our one minute survey at <br/>{surveyUrl}<br/>and receive a free cookie. You will need information from <br/>your receipt provided by the store.");
		surveyText = surveyText.replace("{youObtainYourOrder}", howObtained);
		surveyText = surveyText.replace("{surveyUrl}", "<font color=\"#FFFF00\"><a href=\"http:www.feedback-survey.example\">www.feedback-survey.example</a></font>");
		
		// Html.fromHtml turns the <br/> tags into line breaks and renders the colored survey link.
		helpText.setText(Html.fromHtml(surveyText));
		
		// The fade waits 4500 ms and then runs for 500 ms, so it ends about five seconds after
		// creation; with fillAfter false the faded look is not kept, and helpLayout is given to
		// the listener for the end of the animation.
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.startup_fadeout);
		animation.setDuration(500);
		animation.setFillAfter(false);
		animation.setStartOffset(4500);
		animation.setAnimationListener(new AnimationHideListener(this, helpLayout));
		helpLayout.startAnimation(animation);
		
		PinDrawableCache cache = PinDrawableCache.getInstance();
		StoreEntity store = order.store;
		// Stores the store's key as the pin cache's last query, or null when the order has no
		// store.
		cache.lastQuery = (store == null) ? null : store.key;

	}
	

	@Override
	public void onResume() {
		
		super.onResume();

		// googleMap may be null; when it is present, the zoom controls and every gesture are
		// turned off so the map stays fixed on the store.
		if (googleMap != null) {
			googleMap.getUiSettings().setZoomControlsEnabled(false);
			googleMap.getUiSettings().setAllGesturesEnabled(false);
		}

		addPushpinMarker(order.store);
		// Centers the map on the store's coordinates at zoom level 14.
		animateToLocation(new LatLng(order.store.latitude, order.store.longitude), 14f);
		
		// This runs on every resume while the status is CONFIRMED. The sent text is removed from
		// the buffer after each send, so a later resume posts only the lines logged since.
		if (order.status.equals("CONFIRMED")) {
			// Copied to a final local so the background thread can use it.
			final String confirmationNumber = order.confirmationNumber;
			new Thread(new Runnable() {

				@Override
				public void run() {
					// A snapshot of the buffer taken at the start; its length decides how much
					// text is removed afterwards.
					String logText = SubwayApplication.logBuffer.toString(); 
					
					String urlSendLogs;
					urlSendLogs = SettingsStore.getInstance().getSecureSubwayServiceUrl() + "/PriceOrderLogs/{confirmationNumber}";
					// Pattern.quote makes the braces match as plain text, so the placeholder is
					// swapped for the confirmation number.
					urlSendLogs = urlSendLogs.replaceAll(Pattern.quote("{confirmationNumber}"), confirmationNumber);
					try {
						// The network call runs on this new thread, away from the UI thread, and
						// sends no header.
						RestServiceClient.postJsonString(urlSendLogs, logText, (Header) null);
					} catch (Exception e) {
						// A failed post is logged and not rethrown, and the sent text is still
						// removed from the buffer afterwards.
						Logger.logError("Error calling RestServiceClient.sendOrderPriceLogs Method params: " + Arrays.toString(new Object[]{confirmationNumber, logText}), e);
					}
					// Logs the whole buffer as it stands now, including any lines appended while
					// the post ran.
					Logger.logError(SubwayApplication.logBuffer.toString());
					// Removes only the snapshot's length from the front, so lines appended during
					// the post stay for the next send.
					SubwayApplication.logBuffer.delete(0, logText.length());
				}
			}).start();
		}
		
	}



	@Override
	public void onPause() {
		
		super.onPause();
		
	}

	@Override
	public void onDestroy() {
		// Stops further ticks once the activity is gone; checkOrderStatus then sees null and skips
		// its own cancel.
		if (statusTimer != null) {
			statusTimer.cancel();
			statusTimer = null;
		}
		super.onDestroy();
	}



	/**
	 * Copies the items of the submitted order into the current order and opens the order view tab;
	 * if the current order ends up with no items, SessionManager.currentOrderItem keeps its old
	 * value.
	 */
	public void reviewResendOrderAction(View view) {

		OrderEntity oldOrder = SessionManager.getLatestOrder();
		OrderEntity currentOrder = OrderHelper.getCurrentOrder();
		OrderHelper.copyItemsToOrder(oldOrder, currentOrder, null);
		
		if (currentOrder.orderItems.size() > 0) {
			SessionManager.currentOrderItem = currentOrder.orderItems.get(0);			
		}
		
		Intent intent = new Intent().setClass(tabGroup, OrderViewActivity.class);
		tabGroup.switchTab("OrderViewActivity", intent);
	}



	public void onCallClick(View view) {
		
		Utilities.getInstance().callStore(getParent(), order.store);
		
	}
	
	@Override
	public void onClickHandler(View view) {
		
		// Only the show-my-order button and the banner are handled; every other id does nothing.
		switch (view.getId()) {
			case R.id.btnCheckoutShowMyOrder:
				Intent intent = new Intent().setClass(tabGroup, MyOrderActivity.class);
				tabGroup.switchTab("MyOrderActivity", intent);
				break;

			case R.id.bannerImage:
				Utilities.getInstance().showVersionDialog(getParent());
				break;

			default:
				break;
		
		}
		
	}
	
	public void onHelpClicked(View view) {
		
		// Clearing the animation cancels the pending fade before the clicked view is hidden.
		helpLayout.clearAnimation();
		view.setVisibility(View.GONE);
		
	}


	public void onCompassClick(View view) {

		Utilities.getInstance().openMapDirections(this, order.store);
		
	}
	

	public void onClickHelpButton(View view) {
		
		// Toggles the help panel between shown and gone, then clears any pending fade on it.
		if (helpLayout.getVisibility() == View.GONE) {
			helpLayout.setVisibility(View.VISIBLE);
		} else {
			helpLayout.setVisibility(View.GONE);
		}
		
		helpLayout.clearAnimation();
		
	}
	
	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning true consumes the marker click, so the map's default camera move and info
		// window don't happen.
		return true;
	}
	
	public void sendTweet(View v) {
		TweetComposer twitterComposer = new TweetComposer();
		twitterComposer.sendTweet(getParent(), tweetHandler);
	}

	// Polled by the status timer: shows the outcome once the order reaches a final state, then stops polling.
	static void checkOrderStatus(SubmitOrderActivity activity) {
		// Reads the order from SessionManager on every call rather than the activity's own copy,
		// so status changes made elsewhere are seen.
		OrderEntity entity = SessionManager.getLatestOrder();
		// Only CONFIRMED, INVALID_ORDER and CONNECTION_ERROR count as final; any other status
		// clears this flag, and the timer keeps running.
		boolean finished = true;
		// Logged at error level on every call, including routine checks.
		Logger.logError("Checking the order status now. Status=%s", entity.status);
		ShippingMethod shippingMethod = entity.settings.shippingMethodCode();
		if (entity.status.equals("CONFIRMED")) {
			if (LegacySettings.isSoundsEnabled()) {
				AudioHelper.getInstance().playForKey("goodbye");
			}
			// The texts are set only when the status view was found, but the visibility changes
			// below run either way.
			if (activity.statusText != null) {
				activity.statusText.setText(Localizer.translate("Your order has been received.",
						"Your order has been received."));
				activity.confirmationText.setText(String.format(Localizer.translate("Your confirmation number is: %s",
						"Your confirmation number is: %s"), entity.confirmationNumber));
				// Any other shipping method leaves shippingText as it was.
				switch (shippingMethod) {
					case SWShippingMethodDelivery:
						activity.shippingText.setText(Localizer.translate("Your order will be delivered on:",
								"Your order will be delivered on:"));
						break;
					case SWShippingMethodDropOff:
						activity.shippingText.setText(Localizer.translate("Your order will be dropped-off:",
								"Your order will be dropped-off:"));
						break;
					case SWShippingMethodPickUp:
						activity.shippingText.setText(Localizer.translate("Your order will be ready for pickup on:",
								"Your order will be ready for pickup on:"));
						break;
					default:
						break;
				}
				// The pattern gives the weekday name, month/day/year, the word "at", then the
				// 12-hour time with AM/PM; the store is passed to OrderHelper.getDateFormat along
				// with it.
				SimpleDateFormat format = OrderHelper.getDateFormat(entity.store,
						Localizer.translate("EEEE MM/dd/yyyy 'at' h:mm a", "EEEE MM/dd/yyyy 'at' h:mm a"));
				activity.pickupTimeText.setText(format.format(entity.pickupDeliveryTime));
			}
			activity.confirmationText.setVisibility(View.VISIBLE);
			activity.shippingText.setVisibility(View.VISIBLE);
			activity.pickupTimeText.setVisibility(View.VISIBLE);
			// The message about avoiding the line is shown only for pickup orders.
			if (shippingMethod == ShippingMethod.SWShippingMethodPickUp) {
				activity.avoidLineMessage.setVisibility(View.VISIBLE);
			}
			activity.extraText.setVisibility(View.VISIBLE);
			// Starts OrderSyncService's order and account syncs once the order is confirmed.
			OrderSyncService.syncOrders(null, true);
			OrderSyncService.syncAccount(null, true);
		} else if (entity.status.equals("INVALID_ORDER")) {
			// The server's error text becomes the status message, and the resend button is shown.
			String message = OrderHelper.getServerErrorMessage(entity);
			activity.reviewResendButton.setVisibility(View.VISIBLE);
			if (activity.statusText != null) {
				activity.statusText.setText(message);
			}
		} else if (entity.status.equals("CONNECTION_ERROR")) {
			if (activity.statusText != null) {
				activity.statusText.setText(Localizer.translate("We were unable to send your order to the store at this time. Please try again later using Past Orders in the My Subway tab.",
						"We were unable to send your order to the store at this time. Please try again later using Past Orders in the My Zestwich tab."));
			}
		} else {
			finished = false;
		}
		// On a final status the spinner is hidden and the timer is cancelled and cleared, so no
		// more checks run; onDestroy's check later finds null.
		if (finished) {
			if (activity.progressBar != null) {
				activity.progressBar.setVisibility(View.INVISIBLE);
			}
			if (activity.statusTimer != null) {
				Logger.logError("Stopping timer.");
				activity.statusTimer.cancel();
				activity.statusTimer = null;
			}
		}
	}

}
