/*
 * App-wide helpers live behind a lazily created singleton. They cover breadcrumb logging, alert,
 * confirm, input and progress dialogs, device and version lookups, drawable-name resolution, slide
 * animations, list and grid sizing, image-cache statistics and order summaries. The dialog
 * builders create an AlertDialog, attach one of the small listener classes, and call show only
 * when the activity is not finishing. Those listener classes keep the dialog so they can dismiss
 * it or forward the click. Handler-based dialogs report the chosen button as a message code: 0 for
 * confirm, 1 for cancel. The only static state is the singleton, the breadcrumb switch and a
 * per-name image size cache.
 */
package com.bridabex.subway;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.InputFilter;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.bridabex.subway.dao.MenuItemDao;
import com.bridabex.subway.entities.MenuItemEntity;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.entities.OrderItemEntity;
import com.bridabex.subway.entities.OrderMenuItemEntity;
import com.bridabex.subway.entities.OrderPackageEntity;
import com.bridabex.subway.entities.SICLevelEntity;
import com.bridabex.subway.entities.StoreEntity;
import com.bridabex.subway.entities.StoreItemCollectionEntity;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.service.EntityService;
import com.bridabex.subway.service.Localizer;
import com.bridabex.subway.service.OrderStoreHelper;
import com.bridabex.subway.service.ReachabilityManager;
import com.bridabex.subway.settings.SettingsStore;
import com.bridabex.subway.utility.EntityCache;
import com.bridabex.subway.utility.Logger;
import com.bridabex.subway.utility.OrderHelper;
import com.bridabex.subway.utility.TranslucentDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor is private, so getInstance is the only way to get an instance. Instance methods
 * are mostly the dialog builders, which pass this into the listener constructors.
 */
public final class Utilities {
	/**
	 * getInstance checks and assigns this without any locking.
	 */
	private static Utilities instance;
	/**
	 * Both breadcrumb methods return without logging when this flag is false.
	 */
	private static boolean breadcrumbsEnabled = true;
	private Utilities() {}

    /**
     * Maps a name as passed to getImageSize to its {width, height}. Only successful decodes are
     * stored, and no code here ever removes an entry.
     */
    private static Map<String, int[]> drawableSizeCache = new HashMap<String, int[]>();

    public static Utilities getInstance() {
		if (Utilities.instance == null)
			Utilities.instance = new Utilities();

		return Utilities.instance;
	}

    /**
     * message is itself a format string filled from parameters, then prefixed with
     * "controller.method". For example ("Cart","onPause","%d items",3) logs "Cart.onPause 3
     * items". A bad format throws an IllegalFormatException, which is caught and logged, so a
     * breadcrumb never breaks its caller.
     */
    public static void leaveBreadcrumb(String controllerName, String controllerMethod, String message, Object ... parameters) {

        if(breadcrumbsEnabled) {
            try {
                String breadcrumb = String.format("%s.%s %s", controllerName, controllerMethod, String.format(message, parameters));
                Crashlytics.log(breadcrumb);
                Logger.logInfo("***Breadcrumb*** " + breadcrumb);
            } catch (Exception ex) {
                Logger.logError("Error while trying to leave a breadcrumb. The error is silently handled in-order to prevent futher complications.");
            }
        }
    }

    /**
     * Same as leaveBreadcrumb without the message part, so ("Cart","onResume") logs
     * "Cart.onResume".
     */
    public static void leaveBreadcrumbSimple(String controllerName, String controllerMethod) {
        if(breadcrumbsEnabled) {
            try {
                String breadcrumb = String.format("%s.%s", controllerName, controllerMethod);
                Crashlytics.log(breadcrumb);
                Logger.logInfo("***Breadcrumb*** " + breadcrumb);
            } catch (Exception ex) {
                Logger.logError("Error while trying to leave a breadcrumb. The error is silently handled in-order to prevent futher complications.");
            }
        }
    }


    /**
     * Opens a mail chooser prefilled with a troubleshooting block. The runs of &nbsp; pad each
     * label so the values line up in the mail client.
     */
    public static void sendFeedbackEmail(Activity activity) {
        Intent i = new Intent(Intent.ACTION_SEND);
        // The text/html type together with Html.fromHtml below lets mail clients that support it
        // show the bold labels and line breaks.
        i.setType("text/html");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@company.example"});
        i.putExtra(Intent.EXTRA_SUBJECT,Localizer.translate("Feedback on Android App","Feedback on Android App"));

        String body =   "";
        body +=         Localizer.translate("<strong>Description of Problem or Feedback:</strong><br/><br/>(insert problem description here)<br/><br/>","<strong>Description of Problem or Feedback:</strong><br/><br/>(insert problem description here)<br/><br/>");
        body +=         Localizer.translate("<strong>Troubleshooting information:</strong><br/><br/>","<strong>Troubleshooting information:</strong><br/><br/>");
        // Each value comes from a helper further down.
        body +=       "appName:&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + Utilities.getAppName();
        body +=       "<br/>appVersion:&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + Utilities.getInstance().getVersionName(SubwayApplication.getAppContext());
        body +=       "<br/>appBuild:&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + Utilities.getInstance().getVersionCode(SubwayApplication.getAppContext());
        body +=       "<br/>appInstanceId:&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + Utilities.getInstance().getAndroidId(SubwayApplication.getAppContext());
        // Passing false skips Looper.prepare on the calling thread.
        body +=       "<br/>deviceName:&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + Utilities.getDeviceName(false);
        body +=       "<br/>deviceSystemName:&nbsp;&nbsp;&nbsp;&nbsp;Android";
        body +=       "<br/>deviceSystemVersion:&nbsp;" + Build.VERSION.RELEASE;
        body +=       "<br/>deviceModel:&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + Build.MODEL;
        body +=     "<br/>";

        i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));

        // createChooser shows a picker even when the user has set a default mail app. The chooser
        // title is not translated.
        activity.startActivity(Intent.createChooser(i, "Send mail..."));
    }
    
	/**
	 * Passes both Runnables to SwipeDetector. Which swipe direction triggers which action is
	 * decided there.
	 */
	public GestureDetector.OnGestureListener createSwipeListener(Activity activity, Runnable moveLeftAction, Runnable moveRightAction) {
		return new SwipeDetector(this, activity, moveLeftAction, moveRightAction);
	}
	
	/**
	 * Prefers the Bluetooth adapter name. It falls back to Build.MODEL when there is no adapter,
	 * when the name is null or empty, or when any exception occurs. With isPrepareNeeded true it
	 * first calls Looper.prepare. That throws if the thread already has a Looper, and the
	 * exception is caught, so such a call also yields Build.MODEL.
	 */
	public static String getDeviceName(boolean isPrepareNeeded) {
        String deviceName = null;
		try {
            if(isPrepareNeeded) {
                Looper.prepare();
            }
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
	        if (btAdapter != null) {
	        	String btDeviceName = btAdapter.getName();
		        if (btDeviceName == null || btDeviceName.equals("")) {
		            deviceName = Build.MODEL;
		        } else {
		        	deviceName = btDeviceName;
		        }
	        } else {
	        	deviceName = Build.MODEL;
	        }
		} catch (Exception ex) {
			deviceName = Build.MODEL;
		}
        return deviceName;
	}
	
    /**
     * Returns true only when the alert was actually built. A null parent returns false without
     * checking reachability, so callers that treat false as "proceed" will proceed.
     */
    public final boolean alertIfNetworkUnavailable(Activity parent) {
        if(parent != null && !ReachabilityManager.isReachable()) {
            showAlertMessage(parent, Localizer.translate("Network Unavailable","Network Unavailable"), Localizer.translate("The network is not available at this time. Please check your network access and try again.","The network is not available at this time. Please check your network access and try again."));
            return true;
        } else {
        	return false;
        }
    }
    
    /**
     * Releases drawable references held by a view tree, typically before the view is discarded.
     */
    public final void unbindView(View vw) {
                                unbindDrawables(vw);
    }

    /**
     * Clears the background first, then either the image of an ImageView or, for a ViewGroup, each
     * child in turn. The try sits inside each recursive call, so a failure in one child is logged
     * and its siblings are still processed.
     */
    private void unbindDrawables(View view) {
        try {
            if (view.getBackground() != null) {
                // Clearing the callback stops the drawable from calling back into this view.
                // setBackgroundDrawable is the older name for setBackground.
                view.getBackground().setCallback(null);
                view.setBackgroundDrawable(null);
            }

            // CustomImageView is checked before ImageView so that the more specific type takes
            // this branch.
            if (view instanceof CustomImageView && ((ImageView)view).getDrawable() != null) {
                if (((CustomImageView)view).getDrawable() != null)
                    ((CustomImageView)view).getDrawable().setCallback(null);
                ((CustomImageView)view).setImageDrawable(null);
            } else if (view instanceof ImageView && ((ImageView)view).getDrawable() != null) {
                ((ImageView)view).getDrawable().setCallback(null);
                ((ImageView)view).setImageDrawable(null);
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup)view).getChildAt(i));
                }
            }
        } catch (Exception ex) {
            Logger.logError("Error calling Utilities.unbindDrawables Method params: " + Arrays.toString(new Object[]{view}), ex);
        }

    }

    /**
     * Turns an asset-style file name into a resource id by rewriting it to fit resource naming
     * rules. For example "12-Inch$Bread.png" loses ".png", then "$" and "-" become "_", giving
     * "12_Inch_Bread", which lowercases to "12_inch_bread" and gets the "n" prefix because it
     * starts with a digit. The result is "n12_inch_bread". The "9grain" replacement runs before
     * lowercasing, so "9Grain" is not rewritten.
     */
    public static int getDrawableResource(String name) {
        try {
            if (name.endsWith(".png")) {
                name = name.substring(0, name.length() - ".png".length());
            }

            name = name.replace("9grain", "grain9");
            name = name.replace("$", "_");
            name = name.replace("-", "_");
            name = name.toLowerCase();

            // Resource names cannot start with a digit, hence the prefix. An empty name throws
            // here; the catch below turns that into no_image.
            if (Character.isDigit(name.charAt(0))) {
                name = "n" + name;
            }

            // getIdentifier returns 0 when no such resource exists, and the fallbacks below test
            // for that.
            int result = SubwayApplication.getAppResources().getIdentifier("com.bridabex.subway:drawable/" + name, null, null);
            if (result != 0)
                return result;

            // Only names containing "_layer_" get further attempts; any other unknown name goes
            // straight to no_image.
            if (name.contains("_layer_")) {
                // Both toasted bread layers map to the single bread_open image.
                if (name.contains("bread_toasted_layer_1") || name.contains("bread_toasted_layer_2")) {
                    name = name.replace("bread_toasted_layer_1", "bread_open");
                    name = name.replace("bread_toasted_layer_2", "bread_open");
                } else {
                    // Swap layer 1 and layer 2, and shift layer 3 down to layer 2
                    name = name.replace(name.contains("_layer_2") ? "_layer_2" : "_layer_1", name.contains("_layer_2") ? "_layer_1" : "_layer_2");
                    // Traces: "x_layer_2" becomes "x_layer_1". "x_layer_1" becomes "x_layer_2".
                    // "x_layer_3" is left alone by the first replace and becomes "x_layer_2" here.
                    name = name.replace("_layer_3", "_layer_2");
                }

                result = SubwayApplication.getAppResources().getIdentifier("com.bridabex.subway:drawable/" + name, null, null);
                if (result != 0)
                    return result;

                // The last attempt drops "_melted_". For example "cheese_melted_layer_1" was
                // turned into "cheese_melted_layer_2" above, and is now tried as "cheese_layer_2".
                if (name.contains("_melted_")) {
                    name = name.replace("_melted_", "_");

                    result = SubwayApplication.getAppResources().getIdentifier("com.bridabex.subway:drawable/" + name, null, null);
                    if (result != 0)
                        return result;
                }
            }

            // The log shows the rewritten name, not the one passed in. Returning no_image means
            // callers always get a usable id.
            Logger.logWarn("Missing image : " + name);
            return R.drawable.no_image;
        } catch (Exception ex) {
            Logger.logError("Error calling Utilities.getDrawableResource Method params: " + Arrays.toString(new Object[]{name}), ex);
            return R.drawable.no_image;
        }
    }

	/**
	 * The pattern always gives two decimals and at least one integer digit, so 3.5 gives "3.50".
	 * DecimalFormat rounds half-even by default, so 0.125 gives "0.12". It also uses the default
	 * locale's separator, which in some locales gives "3,50".
	 */
	public static String formatTwoDecimals(double value) {
        return new DecimalFormat("0.00").format(value);
    }

    /**
     * Cancel sits in the positive slot, and the destructive Discard in the negative slot goes
     * straight to confirmListener. isSpecialty chooses "Salad" over "Sub" in both the title and
     * the message.
     */
    public final void showDiscardDialog(final Activity activity, boolean isSpecialty, DialogInterface.OnClickListener confirmListener) {

        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setTitle(String.format(Localizer.translate("Discard %s?","Discard %s?"),isSpecialty ? Localizer.translate("Salad","Salad") : Localizer.translate("Sub","Sub")));
        alertDialog.setMessage(String.format(Localizer.translate("Are you sure you want to discard the building of this %s?","Are you sure you want to discard the building of this %s?"),isSpecialty ? Localizer.translate("salad","salad") : Localizer.translate("sub","sub")));

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, Localizer.translate("Cancel","Cancel"), new DiscardCancelListener(this, alertDialog));
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, Localizer.translate("Discard","Discard"), confirmListener);

        // Showing a dialog for a finishing activity can fail with a window token error, so the
        // dialog is then silently not shown.
        if(!activity.isFinishing()) {
            alertDialog.show();
            // getButton only has a view to return once the dialog is shown, so focus is set inside
            // this block. The focus moves to Cancel, the safe choice.
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
        }
    }

    /**
     * Does nothing unless SubwayApplication.debuggable is true. The message looks like "AppName
     * v1.2 (build 34)", followed on a second line by the result of OrderStoreHelper.getSicCode().
     */
    public final void showVersionDialog(final Activity activity) {
        if(SubwayApplication.debuggable) {
            Map<String, String> info = getVersionInfo(activity);
            String message = String.format("%s v%s (build %s)\n%s",
                    info.get("appName"),
                    info.get("versionName"),
                    info.get("versionCode"),
                    OrderStoreHelper.getSicCode());

            AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
            alertDialog.setTitle("Version / Build");
            alertDialog.setMessage(message);
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new VersionOkListener(this, alertDialog));

            if(!activity.isFinishing()) {
                alertDialog.show();
            }
        }
    }

    /**
     * Appends trailCount dots to the panel without clearing it, so repeated calls add more dots.
     * Indices are 1-based: the dot whose i equals currentTrailIndex is drawn closed. A
     * currentTrailIndex of 0 or beyond trailCount leaves every dot open.
     */
    public static void addTrailDots(Context context, LinearLayout trailIndicatorPanel, int currentTrailIndex, int trailCount) {
        float scale = context.getResources().getDisplayMetrics().density;
        int dps = 15;
        // Converts dp to px with +0.5 rounding. At density 2.0 the 15 dp dot becomes 30 px, and
        // the 2 dp margin below becomes 4 px.
        int dotPx = (int) (dps * scale + 0.5f);
        int trailIndicatorWidth = dotPx;
        
        dps = 2;
        dotPx = (int) (dps * scale + 0.5f);
        int trailIndicatorMargin = dotPx;  

        // A single LayoutParams instance is shared by every dot, so they all get the same size and
        // left margin.
        android.widget.LinearLayout.LayoutParams trailIndParams = new android.widget.LinearLayout.LayoutParams(trailIndicatorWidth, trailIndicatorWidth);
        trailIndParams.leftMargin = trailIndicatorMargin;
        
        for (int i = 1; i <= trailCount; i++) {
        	
            ImageView indicatorImage = new ImageView(context);
            indicatorImage.setLayoutParams(trailIndParams);
            
            if (i == currentTrailIndex) {
            	indicatorImage.setImageResource(R.drawable.trail_dot_closed);
            } else {
            	indicatorImage.setImageResource(R.drawable.trail_dot_open);
            }
            
            trailIndicatorPanel.addView(indicatorImage);
        }
	}
    
	/**
	 * Builds the dialog but, unlike the show methods, does not show it. The title goes into the
	 * custom layout's TextView rather than setTitle. The input field is emptied and given no hint.
	 * okListener goes on the positive button and cancelListener on the negative one.
	 */
	public static AlertDialog createTitledAlertDialog(Context ctx, String title, String desc, String btnText, String cancelText, DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener okListener) {
		AlertDialog alertDialog = new AlertDialog.Builder(ctx).create();

		LayoutInflater inflater = LayoutInflater.from(ctx);
		final View alertView = inflater.inflate(R.layout.alert_view_with_title_layout, null);
		alertDialog.setView(alertView);

		EditText alertInput = (EditText)alertView.findViewById(R.id.alert_view_input);
		TextView alertViewTitle = (TextView)alertView.findViewById(R.id.alert_view_title);
		TextView alertViewDesc = (TextView)alertView.findViewById(R.id.alert_view_desc);
		alertViewTitle.setText(title);

		alertViewDesc.setText(desc);
		alertInput.setText("");
		alertInput.setHint("");
		
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, btnText, okListener);        
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelText, cancelListener);	      

		return alertDialog;
	}
	
	/**
	 * Returns null when there is no current activity. When the current activity has a parent
	 * activity, the alert is attached to the parent instead.
	 */
	public final Dialog showAlertOnCurrentActivity(String title, String message) {

        Dialog result = null;
        Activity parent = SubwayApplication.getCurrentActivity();

        if(parent != null) {
            if(parent.getParent() != null) {
                result = showAlertMessage(parent.getParent(), title, message);
            } else {
                result = showAlertMessage(parent, title, message);
            }
        }

        return result;
	}
	
	/**
	 * The context is cast to Activity to check isFinishing. A non-Activity context throws
	 * ClassCastException, which the generic catch logs, so the dialog is returned without being
	 * shown. The dialog is returned whether or not it was shown.
	 */
	public final Dialog showAlertMessage(Context context, String title, String message) {
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();

		alertDialog.setTitle(title);
		alertDialog.setMessage(message);

		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new AlertOkListener(this, alertDialog));

        try {
            if (!((Activity)context).isFinishing()) {
                alertDialog.show();
            }
        } catch (Resources.NotFoundException ex) {
            Logger.logError("Error calling Utilities.showAlertMessage Method params: " + Arrays.toString(new Object[]{context, title, message}), ex);
        } catch (Exception ex) {
            Logger.logError("Error calling Utilities.showAlertMessage Method params: " + Arrays.toString(new Object[]{context, title, message}), ex);
        }

		return alertDialog;
	}

    /**
     * The parameter names are the reverse of the behaviour. confirmButtonText labels the positive
     * button, which only dismisses. cancelButtonText labels the negative button, which calls
     * okListener. For example showEditOrderDialog passes "Edit" as cancelButtonText, so pressing
     * "Edit" runs okListener.
     */
    public final Dialog showConfirmDialog(Activity parent, String title, String message, String cancelButtonText, String confirmButtonText, View.OnClickListener okListener)
    {
        AlertDialog alertDialog = new AlertDialog.Builder(parent).create();

        alertDialog.setTitle(title);
        alertDialog.setMessage(message);

        // Positive button only dismisses the dialog
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, confirmButtonText, new ConfirmDismissListener(this, alertDialog));

        // Negative button forwards the click to the listener
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelButtonText, new NegativeDelegateListener(this, okListener, alertDialog));

        if(!parent.isFinishing()) {
            alertDialog.show();
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
        }

        return alertDialog;
    }

    /**
     * okText is the positive button and goes to okListener. The neutral button, extraText, is
     * added only when extraText is not null.
     */
    public final AlertDialog showDialog(Activity parent, String title, String message, String okText, String extraText, DialogInterface.OnClickListener extraListener, DialogInterface.OnClickListener okListener)
    {
        AlertDialog alertDialog = new AlertDialog.Builder(parent).create();

        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        // Non-cancelable, so the back key and outside touches cannot close it and the user has to
        // press a button.
        alertDialog.setCancelable(false);

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, okText, okListener);
        // A non-null extraListener is not attached unless extraText is also non-null.
        if (extraText != null) {
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, extraText, extraListener);
        }

        if(!parent.isFinishing()) {
            alertDialog.show();
        }

        return alertDialog;
    }

    /**
     * The only button forwards to okListener through PositiveDelegateListener, with the button
     * view as the argument.
     */
    public final AlertDialog showSingleButtonDialog(Activity parent, String title, String message, String confirmButtonText, View.OnClickListener okListener)
    {
        AlertDialog alertDialog = new AlertDialog.Builder(parent).create();

        alertDialog.setTitle(title);
        alertDialog.setMessage(message);

        // Setting OK Button
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, confirmButtonText, new PositiveDelegateListener(this, okListener, alertDialog));

        if(!parent.isFinishing()) {
            alertDialog.show();
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
        }

        return alertDialog;
    }
	
	/**
	 * Uses the same layout as createTitledAlertDialog. The button labelled cancelText sits in the
	 * negative slot and runs the validation in InputConfirmListener. The btnText button in the
	 * positive slot only dismisses the dialog.
	 */
	public final AlertDialog showInputDialog(Context context, String testValidation, String title, String desc, String btnText, String cancelText, View.OnClickListener okListener, View.OnClickListener cancelListener) {

		AlertDialog alertDialog = new AlertDialog.Builder(context).create();

		LayoutInflater inflater = LayoutInflater.from(context);
		final View alertView = inflater.inflate(R.layout.alert_view_with_title_layout, null);
		alertDialog.setView(alertView);
		
		EditText alertInput = (EditText)alertView.findViewById(R.id.alert_view_input);
		TextView alertViewTitle = (TextView)alertView.findViewById(R.id.alert_view_title);
		TextView alertViewDesc = (TextView)alertView.findViewById(R.id.alert_view_desc);
		alertViewTitle.setText(title);

		alertViewDesc.setText(desc);
		// Typed or pasted text is cut at 100 characters, so an expected string longer than 100 can
		// never match.
		alertInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(100)});
		alertInput.setText("");
		alertInput.requestFocus();
		
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelText, new InputConfirmListener(this, alertInput, testValidation, okListener, alertDialog, cancelListener));        
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, btnText, new InputDismissListener(this, alertDialog));	        
		
		// The same Activity cast as in showAlertMessage, but without a catch here, so a
		// non-Activity context throws to the caller.
		if (!((Activity)context).isFinishing())
			alertDialog.show();
		
		return alertDialog;
	}
	
	/**
	 * If building or showing fails on parent, it retries on parent's parent activity. A second
	 * failure reaches the caller.
	 */
	public final void showAlertWithHandlerFallback(Activity parent, String title, String message, String cancelButtonText, String confirmButtonText, Handler handler)
	{
		try {
			showAlertWithHandler(parent, title, message, cancelButtonText, confirmButtonText, handler);
		} catch (Exception ex) {
			showAlertWithHandler(parent.getParent(), title, message, cancelButtonText, confirmButtonText, handler);
		}
	}
	
	/**
	 * The dialog is non-cancelable, so each close happens through a button and posts a message to
	 * the handler: 1 for the negative button labelled cancelButtonText, 0 for the positive one.
	 * When confirmButtonText is null, only the negative button exists.
	 */
	public final void showAlertWithHandler(Activity parent, String title, String message, String cancelButtonText, String confirmButtonText, Handler handler)
	{
        AlertDialog alertDialog = new AlertDialog.Builder(parent).create();

        // Setting Dialog Title
        alertDialog.setTitle(title);

        // Setting Dialog Message
        alertDialog.setMessage(message);

        alertDialog.setCancelable(false);

        // Setting Cancel Button
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelButtonText, new DismissAndSendOneListener(this, alertDialog, handler));

        // Setting YES Button
        if (confirmButtonText != null) {
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, confirmButtonText, new DismissAndSendZeroListener(this, alertDialog, handler));
        }

        // Showing Alert Message
        if(!parent.isFinishing()) {
            alertDialog.show();
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
        }
	}

    public final Dialog showEditOrderDialog(Activity context, View.OnClickListener okListener)
    {
        // Attaches to the parent activity when there is one.
        Activity parent = (context.getParent() != null) ? context.getParent() : context;
		// Through showConfirmDialog's swapped slots, "Edit" runs okListener and "Cancel" only
		// dismisses. The texts are not passed through Localizer.
		return showConfirmDialog(parent,"Error","We can not proceed, you have an order missing Bread. Do you want to edit ?", "Edit", "Cancel", okListener);
    }
	
	/**
	 * Non-cancelable, so the caller has to dismiss the returned dialog. It is returned even when
	 * it was not shown. requestWindowFeature must come before setContentView, or Android throws.
	 */
	public static Dialog showInProgressDialog(Activity context, String title) {
		Dialog dialog = new TranslucentDialog(context);
		dialog.setCancelable(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.generic_in_progress_layout);
        TextView titleTextView = (TextView)dialog.findViewById(R.id.generic_in_progress_dialog_title);
        titleTextView.setText(title);

        if(!context.isFinishing()) {
            dialog.show();
        }

		return dialog;
	}
    
    /**
     * Returns the keys appName, versionName and versionCode. If the package lookup fails,
     * versionName is "" and versionCode is "0". Each field is fetched with its own getPackageInfo
     * call.
     */
    public static Map<String, String> getVersionInfo(Context context) {
		Map<String, String> map = new HashMap<String, String>();
		String versionName = "";
		int versionCode = 0;
		
		String appName = SubwayApplication.getAppResources().getString(R.string.app_name);
		
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException ex) {
            Logger.logError("Error calling Utilities.getVersionMap Method params: " + Arrays.toString(new Object[]{context}), ex);
            versionCode = 0;
		}
		
		map.put("appName", appName);
		map.put("versionName", versionName);
		map.put("versionCode", String.valueOf(versionCode));
		
		return map;
	}

    /**
     * Returns "" only on NameNotFoundException. Unlike getVersionName, runtime exceptions
     * propagate. A package that declares no versionName yields null.
     */
    public static String getVersionString(Context context) {
        String version = "";

        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            Logger.logError("Error calling Utilities.getVersionString Method params: " + Arrays.toString(new Object[]{context}), ex);
        }

        return version;
    }

    /**
     * Also catches RuntimeException, so every failure yields "".
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            Logger.logError("Error calling Utilities.getVersionName Method params: " + Arrays.toString(new Object[]{context}), ex);
        } catch (RuntimeException ex) {
            Logger.logError("Error calling Utilities.getVersionName Method params: " + Arrays.toString(new Object[]{context}), ex);
        }

        return "";
    }

    /**
     * Gives the version code as a decimal string. On failure it returns "", whereas getVersionInfo
     * uses "0".
     */
    public static String getVersionCode(Context context) {
        try {
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException ex) {
            Logger.logError("Error calling Utilities.getVersionCode Method params: " + Arrays.toString(new Object[]{context}), ex);
        } catch (RuntimeException ex) {
            Logger.logError("Error calling Utilities.getVersionName Method params: " + Arrays.toString(new Object[]{context}), ex);
        }

        return "";
    }
	
	/**
	 * Reads the per-device ANDROID_ID from secure settings. From Android 8 it is also scoped to
	 * the app's signing key.
	 */
	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
	}
	
	/**
	 * Returns null if any step throws, for example when the wifi service is unavailable. Newer
	 * Android versions return a fixed placeholder instead of the hardware address.
	 */
	public static String getWifiMacAddress(Context context) {

        String macAddress;
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            macAddress = wifiInfo.getMacAddress();
        } catch (Exception ex) {
            macAddress = null;
            Logger.logError("Unable to retrieve Wireless Mac Address");
        }
        return macAddress;
	}
	
	/**
	 * Without READ_PHONE_STATE it returns "". With the permission it returns the telephony device
	 * id. If that id is null, it reads ro.serialno through the hidden SystemProperties.get, and
	 * returns null if the reflection fails.
	 */
	public static String getDeviceIdentifier(Context context) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = tm.getDeviceId();
            if (deviceId != null)
                return deviceId;

            String serial = null;
            try {
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get", String.class);
                // get is static, so the target passed to invoke is ignored.
                serial = (String) get.invoke(c, "ro.serialno");
            }
            catch (Exception ignored)
            {
                Logger.logError("Unable to get device serial number");
            }
            return serial;
        } else {
            return "";
        }
	}
	
	/**
	 * Returns the ISO 3166 alpha-3 code of the default locale, e.g. "USA" for en_US. It is "" when
	 * the locale has no country, and MissingResourceException is thrown when no 3-letter code
	 * exists.
	 */
	public static String getCountryCode() {
		Locale locale = Locale.getDefault();
		return locale.getISO3Country();
	}
	
    /**
     * All four slide animations move by whole parent widths over 200 ms at constant speed. This
     * one enters from x = +1.0 to 0 and pairs with slideOutToLeft, which leaves from 0 to -1.0.
     */
    public static Animation slideInFromRight() { 
	    Animation inFromRight = new TranslateAnimation( Animation.RELATIVE_TO_PARENT, +1.0f, 
	                                                    Animation.RELATIVE_TO_PARENT,  0.0f, 
	                                                    Animation.RELATIVE_TO_PARENT,  0.0f, 
	                                                    Animation.RELATIVE_TO_PARENT,  0.0f );  
	    inFromRight.setDuration(200);  
	    inFromRight.setInterpolator(new LinearInterpolator());  
	    return inFromRight; 
	}
    
    public static Animation slideOutToLeft() { 
    	Animation outtoLeft = new TranslateAnimation( Animation.RELATIVE_TO_PARENT, 0.0f, 
    	                                              Animation.RELATIVE_TO_PARENT, -1.0f, 
    	                                              Animation.RELATIVE_TO_PARENT,  0.0f, 
    	                                              Animation.RELATIVE_TO_PARENT,  0.0f );  
    	outtoLeft.setDuration(200);  
    	outtoLeft.setInterpolator(new LinearInterpolator());  
	    return outtoLeft;
    } 

	/**
	 * Mirror pair of the ones above: this one enters from -1.0 and pairs with slideOutToRight,
	 * which leaves toward +1.0.
	 */
	public static Animation slideInFromLeft() { 
	    Animation inFromLeft = new TranslateAnimation( Animation.RELATIVE_TO_PARENT, -1.0f, 
	                                                   Animation.RELATIVE_TO_PARENT,  0.0f, 
	                                                   Animation.RELATIVE_TO_PARENT,  0.0f, 
	                                                   Animation.RELATIVE_TO_PARENT,  0.0f );  
	    inFromLeft.setDuration(200);  
	    inFromLeft.setInterpolator(new LinearInterpolator());  
	    return inFromLeft; 
	}  
	
    public static Animation slideOutToRight() { 
    	Animation outtoRight = new TranslateAnimation( Animation.RELATIVE_TO_PARENT, 0.0f, 
    	                                               Animation.RELATIVE_TO_PARENT, 1.0f, 
    	                                               Animation.RELATIVE_TO_PARENT, 0.0f, 
    	                                               Animation.RELATIVE_TO_PARENT, 0.0f );  
    	outtoRight.setDuration(200);  
    	outtoRight.setInterpolator(new LinearInterpolator());  
	    return outtoRight;
    } 
    
    /**
     * Safe to call with null or with an already-closed cursor.
     */
    public static void closeCursor(Cursor cursor) {
        // close the cursor
        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * The scale factor relative to 160 dpi, e.g. 1.0 on mdpi and 2.0 on xhdpi screens.
     */
    public static float getDisplayDensity() {
        Resources res = SubwayApplication.getAppResources();
        return res.getDisplayMetrics().density;
    }

    public static int dpToPx(int dp) {
        float density = getInstance().getDisplayDensity();
        // Rounds up with ceil, unlike the +0.5 rounding in addTrailDots. 15 dp at density 1.5 is
        // 22.5, giving 23 px.
        return (int)Math.ceil(dp * density);
    }

    /**
     * A cache hit returns the stored array itself, so a caller that changes it changes the cache.
     * An unknown name resolves to no_image, and that image's size is then cached under the name. A
     * failed decode or an OutOfMemoryError returns {0, 0} without caching, so the next call
     * retries. decodeResource scales to the screen density, so sizes are in device pixels.
     */
    public static int[] getImageSize(Context context, String name) {
        int[] result = new int[] { 0, 0 };
        Bitmap bitmap = null;
        Bitmap mutableBitmap = null;

        int[] cachedValue = Utilities.drawableSizeCache.get(name);
        if (cachedValue != null) {
            return cachedValue;
        }

        try {
            Resources res = context.getResources();
            int drawableResource = Utilities.getInstance().getDrawableResource(name);
            bitmap = BitmapFactory.decodeResource(res, drawableResource);

            if (bitmap != null) {
                // The copy has the same width and height as the decoded bitmap, so the reported
                // size is the size of the decoded resource.
                mutableBitmap = Bitmap.createBitmap(bitmap).copy(Bitmap.Config.ARGB_4444, true);
                if (mutableBitmap != null) {
                    result[0] = mutableBitmap.getWidth();
                    result[1] = mutableBitmap.getHeight();

                    drawableSizeCache.put(name, result);
                }
            }
        } catch (java.lang.OutOfMemoryError ex) {
            // System.gc only requests a collection; the method still returns {0, 0}.
            System.gc();
        }

        return result;
    }

    /**
     * Measures only the first row and multiplies by the count, which assumes equal row heights,
     * then adds the dividers between rows. With 4 rows of 50 px and a 2 px divider the height is
     * 200 + 3 × 2 = 206. An empty adapter gives height 0. A null adapter leaves the height
     * unchanged.
     */
    public static void setListViewHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();

        if (adapter == null) return;

        int listViewHeight = 0;

        // Before the first layout getWidth is 0, so items are then measured against a zero width.
        int widthDefaultMeasureSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        if (adapter.getCount() > 0) {
            View sampleListItem = adapter.getView(0, null, listView);
            // A height spec of 0 is MeasureSpec.UNSPECIFIED, which lets each item report its
            // natural height.
            sampleListItem.measure(widthDefaultMeasureSpec, 0);
            listViewHeight = sampleListItem.getMeasuredHeight() * adapter.getCount();
        }

        ViewGroup.LayoutParams listViewLayoutParams = listView.getLayoutParams();
        listViewLayoutParams.height = listViewHeight + ((listView.getDividerHeight()) * Math.max(adapter.getCount() - 1, 0));
        listView.setLayoutParams(listViewLayoutParams);
        listView.requestLayout();
    }

    /**
     * Sums the measured height of one sample item per row and adds no vertical spacing. numColumns
     * must be positive, since 0 divides by zero.
     */
    public static void setGridViewHeight(GridView gridView, int numColumns) {
        ListAdapter adapter = gridView.getAdapter();
        if (adapter == null || adapter.getCount() == 0)
            return;

        // rows = ceil(count / numColumns). With 9 items in 3 columns this gives 3 rows.
        int row = (adapter.getCount() / numColumns) + ((adapter.getCount() % numColumns) > 0 ? 1 : 0);
        int indexStep = (numColumns / 2) + ((numColumns % 2) > 0 ? 1 : 0);

        int gridViewHeight = 0;
        // The sample is in column ceil(numColumns / 2) - 1. For 3 columns the samples are items 1,
        // 4 and 7.
        int sampleItemIndex = indexStep - 1;

        int widthDefaultMeasureSpec = View.MeasureSpec.makeMeasureSpec(gridView.getWidth(), View.MeasureSpec.AT_MOST);
        for (int i = 0; i < row; i++) {
            View sampleListItem = adapter.getView(sampleItemIndex + i * numColumns, null, gridView);
            sampleListItem.measure(widthDefaultMeasureSpec, 0);
            gridViewHeight += sampleListItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams styleLayoutParams = gridView.getLayoutParams();
        styleLayoutParams.height = gridViewHeight;
        gridView.setLayoutParams(styleLayoutParams);
        gridView.requestLayout();
    }

    /**
     * A random (version 4) UUID in upper case, 36 characters including hyphens.
     */
    public static String generateUuid() {
        return UUID.randomUUID().toString().toUpperCase();
    }

    /**
     * The origin is the last known location from SessionManager, or the literal "Current Location"
     * when there is none. It first targets the Google Maps activity explicitly. If that fails, for
     * example because the app is not installed, it sends the same maps URL to any ACTION_VIEW
     * handler.
     */
    public static void openMapDirections(Activity parent, StoreEntity storeEntity) {
        String origin = SessionManager.getLocationPair().first == null ? "Current Location" : SessionManager.getLocationPair().first.getLatitude() + "," + SessionManager.getLocationPair().first.getLongitude();
        String destination = storeEntity.latitude + "," + storeEntity.longitude;
        String uri = "http://maps.google.com/maps?saddr=" + origin + "&daddr=" + destination;
        try {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setClassName("com.google.android.apps.maps","com.google.android.maps.MapsActivity");
            intent.setData(Uri.parse(uri));
            parent.startActivity(intent);
        } catch (Exception ex) {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setData(Uri.parse(uri));
            parent.startActivity(intent);
        }
    }

    /**
     * Opens the resource id from getDrawableResource as a raw stream and decodes it. It returns
     * null on IOException. Other exceptions reach the caller.
     */
    public static Bitmap loadBitmapFromResource(String resourceName) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            options.inInputShareable = true;
            Resources res = SubwayApplication.getAppContext().getResources();
            InputStream is = res.openRawResource(Utilities.getInstance().getDrawableResource(resourceName));
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
            is.close();
            return bitmap;
        } catch (IOException ex) {
            Logger.logError("Error calling Utilities.getBitmapFromResource Method params: " + Arrays.toString(new Object[]{resourceName}), ex);
            return null;
        }
    }

    public static String formatMegabytes(double value) {
        // Divides by 1024 twice, so 3145728 bytes gives "3.00 MB".
        return formatTwoDecimals(((value / 1024) / 1024)) + " MB";
    }

    /**
     * Disk usage sums only the files directly inside picasso-cache, and an empty or missing folder
     * counts as 0. The file count comes from the SettingsStore counter, not from the directory
     * listing.
     */
    public static Map<String, String> getCacheStats() {
        Map<String, String> stats = new HashMap<String, String>();

        Long size = getDirectorySize(new File(SubwayApplication.getAppContext().getCacheDir(), "picasso-cache"));
        String diskUsed = formatMegabytes(size == null ? 0 : size);

        SettingsStore settingsStore = SettingsStore.getInstance();

        // Memory cache is not used.
        stats.put("memoryCacheUsed", "0.00 MB");
        stats.put("memoryCacheFileCount", "0");

        stats.put("diskCacheUsed", diskUsed);
        stats.put("diskCacheFileCount", String.format("%d", settingsStore.getDickImageCacheCount()));

        return stats;
    }

    /**
     * Deletes only the direct children and keeps the directory itself. File.delete fails on a
     * non-empty subdirectory, and its result is not checked.
     */
    public static void deleteFiles(File fileOrDirectory) {
        File[] fileList = fileOrDirectory.listFiles();
        if(fileList != null && fileList.length > 0) {
            for (File file : fileList) {
                Logger.logVerbose("removing file: " + file.getName());
                file.delete();
            }
        }
    }

    /**
     * Resets the SettingsStore counter together with the files, so getCacheStats then reports an
     * empty disk cache.
     */
    public static void clearImageCache() {
        deleteFiles(new File(SubwayApplication.getAppContext().getCacheDir(), "picasso-cache"));

        SettingsStore settingsStore = SettingsStore.getInstance();
        settingsStore.resetDickImageCacheCount();
    }

    /**
     * Returns null, not 0, when the path is missing, is not a directory or is empty. Only the
     * direct children are summed.
     */
    public static Long getDirectorySize(File fileOrDirectory) {
        Long result;
        File[] fileList = fileOrDirectory.listFiles();
        if(fileList != null && fileList.length > 0) {
            result = 0L;
            for (File file : fileList) {
                result += file.length();
            }
        } else {
            result = null;
        }

        return result;
    }

    public final void callStore(final Activity parent, final StoreEntity storeEntity) {
        // "Not Available" is used only for display; CallConfirmListener dials the entity's raw
        // phoneNumber.
        final String phone = storeEntity.phoneNumber != null && !storeEntity.phoneNumber.equals("") ? storeEntity.phoneNumber : "Not Available";

        TelephonyManager telephonyManager = (TelephonyManager) parent.getSystemService(Context.TELEPHONY_SERVICE);
        int phoneType = telephonyManager.getPhoneType();

        // Devices without telephony report PHONE_TYPE_NONE and only see the number in a plain
        // alert.
        if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
        {
            // No Calling Capabilities
            // Just show the phone number
            showAlertMessage(parent,Localizer.translate("Store Phone Number","Store Phone Number"), String.format(Localizer.translate("Phone Number: %s","Phone Number: %s"), phone));
        }
        else
        {
            // Popup dialog to ask user if they wish to call
            AlertDialog alertDialog = new AlertDialog.Builder(parent).create();
            alertDialog.setTitle(Localizer.translate("Call Subway Store","Call Subway Store"));
            alertDialog.setMessage(String.format(Localizer.translate("Place call to %s ?","Place call to %s ?"), phone));

            // As in the other prompts, Cancel takes the positive slot and the action, here Call,
            // takes the negative slot.
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, Localizer.translate("Cancel","Cancel"), new CallCancelListener(this, alertDialog));
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, Localizer.translate("Call","Call"), new CallConfirmListener(this, storeEntity, parent, alertDialog));

            if(!parent.isFinishing())
                alertDialog.show();
        }
    }

    /**
     * Flattens an order item into one list. First come the top-level menu items that
     * OrderHelper.isPackaged reports as not packaged, in order. Then come the items of each
     * package in order. A null or empty orderPackages adds nothing.
     */
    public static List<OrderMenuItemEntity> getOrderMenuItems(OrderItemEntity orderItem) {
        List<OrderMenuItemEntity> orderMenuItems = new ArrayList<OrderMenuItemEntity>();

        for(OrderMenuItemEntity menuItem : orderItem.orderMenuItems) {
            if(!OrderHelper.isPackaged(menuItem.menuItem)) {
                orderMenuItems.add(menuItem);
            }
        }

        if (orderItem.orderPackages != null && orderItem.orderPackages.size() > 0) {
            for (OrderPackageEntity orderPackage : orderItem.orderPackages) {
                for (OrderMenuItemEntity orderMenuItem : orderPackage.packageOrderMenuItems) {
                    orderMenuItems.add(orderMenuItem);
                }
            }
        }

        return orderMenuItems;
    }

    /**
     * A null prefix returns suffix unchanged. A null suffix is appended as the text "null".
     */
    public static String concatIfNotNull(String prefix, String suffix) {
        if (prefix == null) {
            return suffix;
        }

        return prefix + suffix;
    }

    /**
     * Inflates notify_layout, translates its views and prefills the email with the cursor at the
     * end. Cancel sits in the positive slot. "Notify Me" in the negative slot goes to
     * NotifySubmitListener, which sends operationAreaIdentifier and operationStoreId with the
     * typed address.
     */
    public final void showEmailNotifyDialog(Activity activity, String storedEmail, final String operationAreaIdentifier, final String operationStoreId) {

        Activity activeActivity = activity;

        // Both constructor arguments are the same activity.
        final EmailSaveErrorHandler emailSaveErrorHandler = new EmailSaveErrorHandler(this, activeActivity, activity);

        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();

        LayoutInflater inflater = LayoutInflater.from(activity);
        final View alertView = inflater.inflate(R.layout.notify_layout, null);
        Localizer.getInstance().translateView(alertView, "notify_layout");
        alertDialog.setView(alertView);

        EditText email = (EditText)alertView.findViewById(R.id.email);

        email.setText(storedEmail);
        email.setSelection(email.getText().length());

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, Localizer.translate("Cancel","Cancel"), new NotifyCancelListener(this, alertDialog));
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, Localizer.translate("Notify Me","Notify Me"), new NotifySubmitListener(this, alertDialog, email, operationAreaIdentifier, operationStoreId, emailSaveErrorHandler));

        if(!activity.isFinishing())
            alertDialog.show();
    }

    /**
     * Same dialog as showEmailNotifyDialog, but a null storedEmail becomes "". Submission goes to
     * EmailConfirmListener, which receives the whole view, the error handler and params. Server
     * errors are shown with translated text.
     */
    public final void showJsonNotifyDialog(Activity activity, String storedEmail, final JSONObject params) {

        Activity activeActivity = activity;

        if(storedEmail == null)
            storedEmail = "";

        final LocalizedEmailSaveErrorHandler emailSaveErrorHandler = new LocalizedEmailSaveErrorHandler(this, activeActivity, activity);

        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();

        LayoutInflater inflater = LayoutInflater.from(activity);
        final View alertView = inflater.inflate(R.layout.notify_layout, null);
        Localizer.getInstance().translateView(alertView, "notify_layout");
        alertDialog.setView(alertView);

        EditText email = (EditText)alertView.findViewById(R.id.email);

        email.setText(storedEmail);
        email.setSelection(email.getText().length());

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, Localizer.translate("Cancel","Cancel"), new JsonNotifyCancelListener(this, alertDialog));
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, Localizer.translate("Notify Me","Notify Me"), new EmailConfirmListener(alertDialog, alertView, emailSaveErrorHandler, params));

        if(!activity.isFinishing())
            alertDialog.show();
    }

    /**
     * Runs the task every 50 ms after a 50 ms delay, on the Timer's own background thread, not the
     * UI thread. new Timer() starts a non-daemon thread, so the caller must cancel the returned
     * Timer to stop it.
     */
    public static Timer scheduleTask(TimerTask task) {
        Timer timeoutTimer = new Timer();
        timeoutTimer.scheduleAtFixedRate(task, 50, 50);

        return timeoutTimer;
    }

    /**
     * Walks the visible rows and returns true as soon as one child contains the touch and its
     * dispatchTouchEvent consumes it. Child indices run from 0 to last - first, and null children
     * are skipped.
     */
    public static boolean isTouchInsideList(ListView list, MotionEvent event) {

        int first = list.getFirstVisiblePosition() - list.getHeaderViewsCount();
        int last = list.getLastVisiblePosition();

        for (int i = first; i <= last; i++)
        {
            View child = list.getChildAt(i - first);

            if(child != null) {

                if (Utilities.dispatchTouchIfInside(child, event)) {
                    return true;
                }
            }
        }
        
        return false;
    }

    /**
     * Compares the raw screen coordinates of the touch with the child's on-screen bounds, edges
     * included. A child at (100, 200) that is 50 px wide and 40 px high contains the touch (150,
     * 240). Each check is logged at warn level.
     */
    public static boolean dispatchTouchIfInside(View child, MotionEvent event) {

        boolean result = false;

        while(child != null) {
            if(child instanceof ListView) {
                continue;
            }

            int[] location = new int[2];
            child.getLocationOnScreen(location);
            int top = location[1];
            int left = location[0];
            int right = left + child.getWidth();
            int height = child.getHeight();
            int bottom = top + height;

            float touchX = event.getRawX();
            float touchY = event.getRawY();

            Logger.logWarn("mouse.x: " + touchX + ", mouse.y: " + touchY + ", top: " + top + ", left: " + left + ", right: " + right + ", bottom: " + bottom + ", height: " + height);

            if(touchX >= left && touchX <= right)
                if (touchY >= top && touchY <= bottom) {
                        result = child.dispatchTouchEvent(event);
                        break;
                }
            break;
        }

        return result;
    }

    /**
     * Leading parts that are equal as strings are skipped. The first differing parts are then
     * compared as integers, so "1.10" vs "1.9" gives 1 and "1.02" vs "1.2" gives 0. When one
     * version is a prefix of the other, the one with more parts is greater: "1.2" vs "1.2.0" gives
     * -1. Non-numeric differing parts are logged and give 0.
     */
    public static int compareVersions(String version1, String version2)
    {
        int comparisonResult = 0;
        String[] version1Parts = version1.split("\\.");
        String[] version2Parts = version2.split("\\.");

        int i = 0;
        while(i < version1Parts.length && i < version2Parts.length && version1Parts[i].equals(version2Parts[i])) {
            i++;
        }

        if (i < version1Parts.length && i < version2Parts.length) {
            try {
                Integer v1Part = Integer.valueOf(version1Parts[i]);
                Integer v2Part = Integer.valueOf(version2Parts[i]);
                int diff = v1Part.compareTo(v2Part);
                comparisonResult = diff < 0 ? -1 : diff == 0 ? 0 : 1;
            } catch (NumberFormatException nfe) {
                Logger.logInfo("Utilities.compareVersion " + nfe);
            }
        }
        else {
            comparisonResult = version1Parts.length < version2Parts.length ? -1 : version1Parts.length == version2Parts.length ? 0 : 1;
        }

        return comparisonResult;
    }

    /**
     * A LayerDrawable contributes only its bottom layer 0. Any drawable that is not a
     * BitmapDrawable at that point throws ClassCastException.
     */
    public static Bitmap getBitmapFromDrawable(Drawable drawable) {
        if (drawable instanceof LayerDrawable) {
            drawable = ((LayerDrawable)drawable).getDrawable(0);
        }

        return ((BitmapDrawable)drawable).getBitmap();
    }

    public static double feetToMeters(double feet)
    {
        // Uses 3.2808 feet per metre, so 100 feet is about 30.48 metres.
        return feet / 3.2808;
    }

    public static String getAppName()
    {
        return  SubwayApplication.getAppContext().getString(R.string.app_name);
    }

    /**
     * Uses the customer's email as the Crashlytics user id, or "Not Registered User" when the
     * email is the empty string.
     */
    public static void setCrashlyticsUser()
    {
        String userIdentifier;
        if(SessionManager.getCustomer().getEmail().equals("") ) {
            userIdentifier = "Not Registered User";
        }
        else {
            userIdentifier = SessionManager.getCustomer().getEmail();
        }

        Crashlytics.setUserIdentifier(userIdentifier);
    }

    public static boolean isGooglePlayAvailable(Activity activity){

        int googlePlayStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        // Missing, outdated or disabled Play services all give false; only SUCCESS gives true.
        return (googlePlayStatus==ConnectionResult.SUCCESS);
    }

    public static void appendDebugLog(String logMessage)
    {
        Date now = Calendar.getInstance().getTime();
        String nowString = now.toString();
        // Each entry is Date.toString(), then " :", the message and a newline, appended to the
        // shared SubwayApplication.logBuffer.
        SubwayApplication.logBuffer.append(nowString + " :" + logMessage+'\n');
    }

    /**
     * Lists only the top-level orderMenuItems of each order item, not the items inside packages.
     * Each entry uses the appendMenuItem layout.
     */
    public static String getOrderSummary(OrderEntity order)
    {
        StringBuilder orderMenuItems = new StringBuilder();

        for (OrderItemEntity orderItemEntity : order.orderItems) {

            for (OrderMenuItemEntity orderMenuItemEntity : orderItemEntity.orderMenuItems) {
                appendMenuItem(orderMenuItems, orderMenuItemEntity.menuItem);
            }
        }

        return orderMenuItems.toString();
    }

    /**
     * Matches each order menu item by key against the menuItems array in the SIC level's JSON
     * data, scanning the whole array for every order item. Bad JSON leaves the count at 0, so the
     * result is "".
     */
    public static String getSicLevelSummary(SICLevelEntity sicLevel, OrderEntity order)
    {
        StringBuilder results = new StringBuilder();
        JSONArray jsonMenuItems = new JSONArray();
        int sicMenuItemCount = 0;
        try {
            JSONObject sicLevelData = new JSONObject(sicLevel.data);
            EntityService entityService = EntityService.getInstance();
            jsonMenuItems = entityService.toJSONArray(sicLevelData.opt("menuItems"));
            if (jsonMenuItems != null) {
                sicMenuItemCount = jsonMenuItems.length();
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        for (OrderItemEntity orderItemEntity : order.orderItems) {

            for (OrderMenuItemEntity orderMenuItemEntity : orderItemEntity.orderMenuItems) {
                String orderItemKey = orderMenuItemEntity.menuItem.key;

                for (int ix = 0; ix < sicMenuItemCount; ix++) {
                    JSONObject sicItem = jsonMenuItems.optJSONObject(ix);
                    String itemKey = sicItem.optString("key");

                    if (orderItemKey.equals(itemKey))
                    {
                        results.append("\n" + itemKey + "\n" + sicItem.optString("displayName") + "\n");
                        // The branch depends on the order item's price, not the JSON entry's. A 0
                        // price prints the five sized prices, and missing JSON fields print as NaN
                        // from optDouble.
                        if (orderMenuItemEntity.menuItem.price == 0) {
                            results.append(sicItem.optDouble("price12") + "\n" + sicItem.optDouble("price6") + "\n" + sicItem.optDouble("price4") + "\n" + sicItem.optDouble("price3") + "\n" + sicItem.optDouble("priceSalad") + "\n\n");
                        } else {
                            results.append(sicItem.optDouble("price") + "\n\n");
                        }
                    }

                }
            }
        }

        return results.toString();
    }

    /**
     * Runs one database query per order menu item, matching its key and the collection's Z_PK. A
     * key with no row produces a "Not Found in Database." line instead of item details.
     */
    public static String getCollectionSummary(StoreItemCollectionEntity sic, OrderEntity order)
    {
        StringBuilder results = new StringBuilder();

        for (OrderItemEntity orderItem : order.orderItems) {

            for (OrderMenuItemEntity orderMenuItem : orderItem.orderMenuItems) {
                String orderItemKey = orderMenuItem.menuItem.key;

                MenuItemDao menuItemDao = new MenuItemDao();
                MenuItemEntity menuItem = menuItemDao.fetchFirstWhere("Zkey = ? AND Zsic = ?", new String[]{orderItemKey, String.valueOf(sic.Z_PK)});

                if(menuItem != null) {
                    appendMenuItem(results, menuItem);
                } else {
                    results.append("\n" + orderItemKey + ": " + "Not Found in Database.\n");
                }
            }
        }

        return results.toString();
    }

    /**
     * Same output as getCollectionSummary, but looks items up with EntityCache.findMenuItem
     * instead of querying the database.
     */
    public static String getCachedCollectionSummary(StoreItemCollectionEntity sic, OrderEntity order)
    {
        StringBuilder results = new StringBuilder();

        for (OrderItemEntity orderItem : order.orderItems) {

            for (OrderMenuItemEntity orderMenuItem : orderItem.orderMenuItems) {
                String orderItemKey = orderMenuItem.menuItem.key;

                MenuItemEntity menuItem = EntityCache.findMenuItem(sic, orderItemKey);

                if(menuItem != null) {
                    appendMenuItem(results, menuItem);
                } else {
                    results.append("\n" + orderItemKey + ": " + "Not Found in Database Cache.\n");
                }
            }
        }

        return results.toString();
    }

    /**
     * Appends a blank line, the key, the display name and then the prices, each on its own line,
     * followed by an empty line. A price of 0 means sized pricing, so the 12, 6, 4, 3 and salad
     * prices are listed instead of one price.
     */
    private static void appendMenuItem (StringBuilder results, MenuItemEntity menuItem)
    {
        results.append("\n" + menuItem.key + "\n" + menuItem.displayName + "\n");
        if (menuItem.price == 0) {
            results.append(menuItem.price12 + "\n" + menuItem.price6 + "\n" + menuItem.price4 + "\n" + menuItem.price3 + "\n" + menuItem.priceSalad + "\n\n");
        } else {
            results.append(menuItem.price + "\n\n");
        }
    }

    /**
     * A null state shows the no-location notice once, gated and then cleared by its SettingsStore
     * flag. A state other than California shows the notice on every call, with no flag. California
     * shows the install suggestion once. Each flag is cleared before the dialog is shown, so a
     * notice skipped because the activity is finishing will not come back.
     */
    public static void showRegionNotice(String state, Activity activity) {
        String message = null;
        String buttonText = null;
        boolean displayDialog = false;

        if (state == null) {
            if (SettingsStore.getInstance().isDisplayNoLocationWarning()) {
                SettingsStore.getInstance().dismissNoLocationWarning();
                displayDialog = true;

                message = Localizer.translate("This App can only be used in California. You may want to try the national SUBWAY App if you want to place an order outside of California", "This App can only be used in California. You may want to try the national SUBWAY App if you want to place an order outside of California");
                buttonText = Localizer.translate("Install National Subway App","Install National Subway App");
            }
        } else {
            // The match is exact and case-sensitive, so "california" or "Ca" count as outside the
            // state.
            boolean isCalifornia = state.equals("California") || state.equals("CA");

            if(!isCalifornia) {
                message = Localizer.translate("This App can only be used in California. You may want to try the national SUBWAY\u00ae App if you want to place an order outside of California","This App can only be used in California. You may want to try the national SUBWAY\u00ae App if you want to place an order outside of California");
                buttonText = Localizer.translate("Install National Subway\u00ae App","Install National Subway\u00ae App");
                displayDialog = true;
            } else {
                if (SettingsStore.getInstance().isDisplayLocationWarning()) {
                    SettingsStore.getInstance().dismissLocationWarning();
                    message = Localizer.translate("Have you tried the new national SUBWAY App?","Have you tried the new national SUBWAY App?");
                    buttonText = Localizer.translate("Install","Install");
                    displayDialog = true;
                }
            }
        }

        if(displayDialog) {
            // buttonText lands in showConfirmDialog's negative slot and runs InstallAppListener.
            // "No Thank You" only dismisses. The title is empty.
            Utilities.getInstance().showConfirmDialog(activity, "", message, buttonText, Localizer.translate("No Thank You","No Thank You"), new InstallAppListener(activity));
        }
    }
}
