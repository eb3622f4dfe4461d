/*
 * Shows the current store's specials in a ViewFlipper, where child 0 is the list and child 1 is
 * the detail view for one special. On resume, clearCurrentActivity first shows the locally stored
 * specials. It fetches fresh data from the StoreItemCollection specials endpoint only when
 * reloadNeeded is set, when there has been no update yet, or when the last update is more than a
 * minute old. Each local load marks every special as viewed and saves it, then swaps in a new list
 * and adapter on the UI thread. Tapping a row flips to the detail view, whose redeem button sends
 * the current order with the special's promo code and reports the coupon status. The visible and
 * updating fields decide whether a late network response is applied or dropped.
 */
package com.bridabex.subway.specials;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bridabex.subway.R;
import com.bridabex.subway.SubwayActivity;
import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.TabBarActivity;
import com.bridabex.subway.dao.SpecialEntityDao;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.entities.SpecialEntity;
import com.bridabex.subway.entities.StoreItemCollectionEntity;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.service.EntityService;
import com.bridabex.subway.service.Localizer;
import com.bridabex.subway.service.OrderStoreHelper;
import com.bridabex.subway.service.ResponseCallback;
import com.bridabex.subway.service.RestServiceClient;
import com.bridabex.subway.settings.SettingsStore;
import com.bridabex.subway.utility.CollectionUtils;
import com.bridabex.subway.utility.JsonHelper;
import com.bridabex.subway.utility.ListenerRegistry;
import com.bridabex.subway.utility.Logger;
import com.bridabex.subway.Utilities;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity that displays and decodes a list of SpecialEntitys retreived from the Web
 *
 */
public class SpecialsActivity extends SubwayActivity {
    /**
     * Backing list of the current adapter; loadSpecials2 replaces this reference together with the
     * adapter instead of changing the list in place.
     */
    List<SpecialEntity> specials;
    SpecialsAdapter adapter;

    /**
     * Static so that the static flipBack and showListView can reach it; it is set only in
     * onCreate.
     */
    private static ViewFlipper flipper;
    ListView listView;
    private View bannerImage;
    private ImageView largeImage;
    private TextView titleView;
    private TextView detailsView;
    private TextView expirationView;
    private View detailView;
    /**
     * Carries the shown special in its tag, which redeemButtonAction reads back.
     */
    private Button redeemButton = null;

    /**
     * Set by showProgress; dismissProgress closes it and clears the reference, so a second
     * dismissal does nothing.
     */
    private Dialog progressDialog = null;
    /**
     * When true, clearCurrentActivity fetches from the server whatever the age of the data; only a
     * successful response clears it.
     */
    public static boolean reloadNeeded;
    /**
     * When non-empty, the progress dialog is shown, and after a successful fetch the special with
     * this key is opened in the detail view; the key is then cleared whether or not it was found.
     */
    public static String targetSpecialKey;
    /**
     * The most recently created activity, returned by getInstance.
     */
    private static SpecialsActivity instance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.specials_flipview);
        super.onCreate(savedInstanceState);
        instance = this;
        flipper = (ViewFlipper) findViewById(R.id.vfSpecialsViewFlipper);
        detailView = flipper.findViewById(R.id.specialsDetailView);
        bannerImage = detailView.findViewById(R.id.bannerImage);
        bannerImage.setVisibility(View.INVISIBLE);
        listView = (ListView) findViewById(R.id.lvSpecials);
        specials = new ArrayList<SpecialEntity>();
        adapter = new SpecialsAdapter(this, specials);
        listView.setAdapter(adapter);
        largeImage = (ImageView) findViewById(R.id.ivSpecialDetailLargeImage);
        titleView = (TextView) findViewById(R.id.tvSpecialDetailTitle);
        detailsView = (TextView) findViewById(R.id.tvSpecialDetailDetails);
        expirationView = (TextView) findViewById(R.id.tvSpecialDetailExpirationDate);
        redeemButton = (Button) findViewById(R.id.specialDetailRedeemButton);
        // The position indexes the specials field, which is the same list the current adapter was
        // built from.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
                SpecialEntity special = specials.get(position);
                showSpecialDetail(special);
            }
        });

    }

    /**
     * True while a specials request is outstanding; it stops a second request, and a callback that
     * finds it cleared discards its result.
     */
    boolean updating;
    @Override
    public void onResume() {
        super.onResume();
        visible = true;
        refreshLabel(detailView);
        clearCurrentActivity();
        ListenerRegistry.getInstance().notifyListeners("$SpecialCountNotification");
    }

    /**
     * True between onResume and onPause; response callbacks do nothing while it is false, so no
     * dialog is shown over a hidden screen.
     */
    boolean visible;
    @Override
    protected void onPause() {
        super.onPause();
        visible = false;
        dismissProgress();
    }

    /**
     * Decides between a local-only load and a server fetch. For example, with reloadNeeded false
     * and a last update 45 s ago, 45000 is not more than 60000, so only loadSpecials2(false) runs.
     * At 61 s, 61000 is more than 60000, so a request is made. A null last update always forces a
     * request.
     */
    public final void clearCurrentActivity() {
        Logger.logInfo("SpecialsViewController: reloadSpecials");
        if (!reloadNeeded) {
            Date lastUpdated = SessionManager.lastSpecialsUpdate;
            if (lastUpdated == null) {
                reloadNeeded = true;
            } else {
                long lastUpdatedInterval = new Date().getTime() - lastUpdated.getTime();
                if (lastUpdatedInterval > 60000) {
                    reloadNeeded = true;
                }
            }

            if (!reloadNeeded) {
                loadSpecials2(false);
                return;
            }
        }

        // While a request is pending, no second one is sent, but the local data is still shown by
        // the final loadSpecials2 call.
        if (!updating) {
            // Captured before the request so the response is loaded into this same collection even
            // if the current store changes meanwhile.
            final StoreItemCollectionEntity storeItemCollectionEntity = SessionManager.getCurrentStore().storeItemCollectionEntity;
            final String storeItemCollectionKey = storeItemCollectionEntity.key;
            updating = true;
            // The progress dialog is shown only for an empty list or a pending target special, so
            // refreshing a list that already has data does not block the user.
            if (specials.size() == 0 || (targetSpecialKey != null && !targetSpecialKey.equals(""))) {
                final String msg = Localizer.translate("Updating Specials. Please wait...", "Updating Specials. Please wait...");
                showProgress(getParent(), msg);
            }

            ResponseCallback callback = new ResponseCallback() {
                @Override
                public void onResult(Object result, Object error) {
                    // When the activity is hidden, the whole response is dropped, including
                    // clearing reloadNeeded, so the next resume requests again.
                    if (visible) {
                        dismissProgress();
                        // Updating is false here only if onStop cleared it after the request was
                        // sent; the result is then ignored.
                        if (updating) {
                            updating = false;
                            if (error != null) {
                                String title = Localizer.translate("Update Unavailable", "Update Unavailable");
                                String msg = Localizer.translate("An update to the specials is not available. Please try again later.", "An update to the specials is not available. Please try again later.");
                                showMessage(title, msg);

                            } else {
                                // The flag and timestamp are set before the body is parsed, so an
                                // unparsable body still counts as fresh for the next minute.
                                reloadNeeded = false;
                                SessionManager.lastSpecialsUpdate = new Date();

                                JSONArray json = JsonHelper.parseArray((String) result);
                                if (json != null) {
                                    EntityService.loadSpecials(json, storeItemCollectionEntity);
                                    // Passing true lets loadSpecials2 open the targeted special
                                    // now that server data is in.
                                    loadSpecials2(true);
                                } else {
                                    String title2 = Localizer.translate("Update Unavailable", "Update Unavailable");
                                    String msg2 = Localizer.translate("An update to the specials is not available. Please try again later.", "An update to the specials is not available. Please try again later.");
                                    showMessage(title2, msg2);
                                }
                            }
                            Logger.logInfo("after update");
                        } else {
                            Logger.logInfo("Specials not updated!");
                        }
                    } else {
                        Logger.logError("Cannot update specials while activity is not present");
                    }
                }
            };
            Logger.logInfo(String.format("updateSpecialsWithStoreItemCollectionKey %s", storeItemCollectionKey));
            RestServiceClient.asyncServiceRequest(String.format("/StoreItemCollection/%s/Specials", storeItemCollectionKey), callback);
        }
        // Always runs, so cached specials appear at once; after a successful fetch the callback
        // runs it again with true.
        loadSpecials2(false);
    }

    /**
     * Posts to the UI thread so callbacks can call it from any thread; the alert is attached to
     * the parent activity.
     */
    protected final void showMessage(final String title, final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Utilities.getInstance().showAlertMessage(getParent(), title, msg);
            }
        });
    }

    /**
     * Reads the current store's specials from EntityService, marks each one viewed and saves it
     * through a new DAO, then replaces the list and adapter on the UI thread. For example, null
     * flags become "" and then "$SpecialIsViewed"; on a later call contains finds the marker, so
     * the text is left unchanged, although update still runs.
     */
    private void loadSpecials2(final boolean reload) {
        Logger.logInfo("SpecialsViewController: loadSpecials(%d)", reload ? 1 : 0);
        final List<SpecialEntity> loaded = EntityService.getInstance().getSpecials(SessionManager.getCurrentStore());

        for (SpecialEntity special : loaded) {
            // Null flags are normalized first so that contains cannot be called on null.
            if (special.flags == null)
                special.flags = "";
            if (!special.flags.contains("$SpecialIsViewed"))
                special.flags = special.flags + "$SpecialIsViewed";
            new SpecialEntityDao().update(special);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The specials reference and its adapter are replaced together on the UI thread.
                specials = loaded;
                adapter = new SpecialsAdapter(SpecialsActivity.this, specials);
                listView.setAdapter(adapter);
                // The target is opened only after a server fetch, never on a cache-only load;
                // clearing the key afterwards means the detail view or the not-found alert happens
                // once.
                if (reload) {
                    Logger.logInfo(String.format("SpecialsViewController: displayTargetedSpecial(%s)", targetSpecialKey));
                    if (targetSpecialKey != null && !targetSpecialKey.equals("")) {
                        SpecialEntity special = (SpecialEntity) CollectionUtils.findByKey(specials, targetSpecialKey);
                        if (special != null) {
                            Logger.logInfo(String.format("SpecialsViewController: pushingSpecialDetail: %s", special));
                            showSpecialDetail(special);
                        } else {
                            String msg = String.format(Localizer.translate("We were unable to retreive the desired special (%s).", "We were unable to retreive the desired special (%s)."), targetSpecialKey);
                            Utilities.getInstance().showAlertMessage(getParent(), Localizer.translate("Can't Find Special", "Can't Find Special"), msg);
                        }
                        targetSpecialKey = null;
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // On the list, back goes to the tab bar's previous screen; on the detail view, it slides
        // back to the list.
        switch (flipper.getDisplayedChild()) {
        case 0:
            TabBarActivity.goBack();
            return;
        case 1:
            flipBack(true);
            return;
        default:
            return;
        }
    }

    /**
     * Fills the detail view from the special, then slides the flipper from the list to the detail
     * child. Without a promo code the redeem button is hidden. With one, it reads "Redeemed" and
     * is disabled when redeemStatus is "used"; otherwise it reads "Redeem" and is enabled. Its tag
     * is always set to the special.
     */
    private void showSpecialDetail(SpecialEntity special) {
        boolean hasPromo = special.promoCode != null && !special.promoCode.equals("");
        boolean used = special.redeemStatus != null && special.redeemStatus.equals("used");

        if (!hasPromo) {
            // INVISIBLE keeps the button's space in the layout, so the other detail views do not
            // shift.
            redeemButton.setVisibility(View.INVISIBLE);
        } else {
            redeemButton.setVisibility(View.VISIBLE);

            String title;
            if (used)
                title = Localizer.translate("Redeemed", "Redeemed");
            else
                title = Localizer.translate("Redeem", "Redeem");

            redeemButton.setEnabled(!used);
            redeemButton.setText(title);
            redeemButton.setTag(special);
        }

        SubwayApplication.loadImage(largeImage, special.largeImageName);
        titleView.setText(special.title);
        detailsView.setText(special.details);

        // The cast assumes the locale's date-time format is a SimpleDateFormat; the translated
        // pattern then replaces its layout, while the locale still supplies the symbols.
        SimpleDateFormat dateFormat = (SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, SettingsStore.getInstance().getLocale());
        dateFormat.applyPattern(Localizer.translate("MM/dd/yyyy", "MM/dd/yyyy"));
        // A null expiration date means the offer has no end, and a different message is shown.
        if (special.expirationDate != null)
            expirationView.setText(String.format(Localizer.translate("Offer expires on %s", "Offer expires on %s"), dateFormat.format(special.expirationDate)));
        else
            expirationView.setText(Localizer.translate("This offer is always available.", "This offer is always available."));

        // Slide in right
        Animation lInAnim = Utilities.getInstance().slideInFromRight();
        Animation lOutAnim = Utilities.getInstance().slideOutToLeft();
        flipper.setInAnimation(lInAnim);

        flipper.setOutAnimation(lOutAnim);
        flipper.showNext();
    }

    /**
     * Called with the redeem button, whose tag was set in showSpecialDetail. It does nothing when
     * there is no current order or the special has no promo code. Otherwise it writes the code
     * into order.coupons, replacing any earlier value. The email comes from the order settings, or
     * from the customer when that is empty.
     */
    public void redeemButtonAction(View buttonView) {
        Object tag = buttonView.getTag();
        SpecialEntity special = ((SpecialEntity) tag);
        OrderEntity order = SessionManager.getCurrentOrder();
        String code = special.promoCode;

        if (order != null && code != null && !code.equals("")) {
            order.coupons = code;
            String email = null;
            if (order.settings != null)
                email = order.settings.customerEmail;
            if (email == null || email.equals(""))
                email = SessionManager.getCustomer().getEmail();

            // The order is serialized for the "SpecialDetail" view and sent with the email; the
            // callback receives a JSONObject.
            String body = OrderStoreHelper.serializeOrderForView(order, "SpecialDetail");
            String msg = Localizer.translate("Redeeming Special. Please wait...", "Redeeming Special. Please wait...");
            showProgress(getParent(), msg);

            OrderStoreHelper.loadOrderFromResource(body, email, new ResponseCallback() {
                @Override
                public void onResult(Object result, Object error) {
                    if (visible) {
                        dismissProgress();
                        if (error != null) {
                            String title = Localizer.translate("Redemption Error", "Redemption Error");
                            String msg = Localizer.translate("There was a problem redeeming this Special at this time. Please try again later.", "There was a problem redeeming this Special at this time. Please try again later.");
                            showMessage(title, msg);
                        } else {
                            // Only the first coupon's status and message are read; a missing or
                            // empty coupons array leaves both as "", so no alert appears.
                            JSONObject json = (JSONObject) result;
                            JSONArray coupons = json.optJSONArray("coupons");
                            String status = "";
                            String message = "";

                            if (coupons != null && coupons.length() > 0) {
                                JSONObject coupon = coupons.optJSONObject(0);
                                status = coupon.optString("status");
                                message = coupon.optString("message");
                            }

                            // An "invalid" status gets a default text when the server sent no
                            // message. "accepted" and "applied" each get their own default. Any
                            // other status keeps the server's message, even if it is empty.
                            if (status.equals("invalid")) {
                                if (message.equals("")) {
                                    message = Localizer.translate("This Promo Code is invalid", "This Promo Code is invalid");
                                }
                            } else if (message.equals("")) {
                                if (status.equals("accepted")) {
                                    message = Localizer.translate("This Promo Code has been validated", "This Promo Code has been validated");
                                } else if (status.equals("applied")) {
                                    message = Localizer.translate("This Promo Code has been redeemed", "This Promo Code has been redeemed");
                                }
                            }

                            // A status reply is shown only when the server returned a status.
                            if (status != null && !status.equals("")) {
                                String title2 = Localizer.translate("Redemption Status", "Redemption Status");
                                showMessage(title2, message);
                            }
                        }
                    }
                }
            });
        }
    }

    private void showProgress(Activity activity, String msg) {
        progressDialog = Utilities.getInstance().showInProgressDialog(activity, msg);
    }

    /**
     * Called from onPause and from both response callbacks.
     */
    final void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing updating makes any response still pending be discarded, and lets the next
        // clearCurrentActivity send a fresh request.
        if (updating)
            updating = false;
    }

    /**
     * A handler for all click-able elements on this screen
     *
    */
    @Override
    public void onClickHandler(View v) {
        super.onClickHandler(v);
        switch (v.getId()) {
        case R.id.trSpecialsListViewRow:
            // The view will be the tableviewrow
            onItemClick(v);
            break;

        }
    }

    /**
     * The guard on the displayed child stops showPrevious from wrapping from the list round to the
     * last child. When animated is false, the flipper keeps whatever animations were set last.
     */
    private static void flipBack(boolean animated) {
        if (animated) {
            Animation lInAnim = Utilities.getInstance().slideInFromLeft();
            Animation lOutAnim = Utilities.getInstance().slideOutToRight();
            flipper.setInAnimation(lInAnim);

            flipper.setOutAnimation(lOutAnim);
        }
        int i = flipper.getDisplayedChild();
        if (i > 0) {
            flipper.showPrevious();
        }
    }

    private void onItemClick(View element) {
        int index = (Integer) element.getTag();

    }

    /**
     * Returns to the list without changing the flip animations; this relies on onCreate having set
     * flipper.
     */
    public static void showListView() {
        SpecialsActivity.flipBack(false);
    }

    /**
     * Returns null until the first onCreate has run.
     */
    public static SpecialsActivity getInstance() {
        return instance;
    }
}
