/*
 * Shows app dialogs with localized text through the shared Utilities instance: a discard
 * confirmation whose button result is forwarded to one of two caller handlers, an error alert
 * built from a JSON response, and a fixed notice that card details were not saved.
 */
package com.bridabex.subway.utility;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.bridabex.subway.Utilities;
import com.bridabex.subway.service.Localizer;

import org.json.JSONObject;

public final class AlertHelper {
	
	public static void showDiscardDialog(Activity activity, String typeOfProsess, String item, final Handler deleteHandler, final Handler cancelHandler ) {
		
		String alertTitle = Localizer.translate("Discard %s?", "Discard %s?");
		// Each translated template is filled by String.format, so a translation with an extra %s
		// placeholder would throw.
		alertTitle = String.format(alertTitle, typeOfProsess);
		
		String messagePlaceHolder = Localizer.translate("Are you sure you want to discard the building of this %s?", "Are you sure you want to discard the building of this %s?");
		String alertMessage = String.format(messagePlaceHolder, item);
		
		String deleteLbl = Localizer.translate("Discard", "Discard");
		String cancelLbl = Localizer.translate("Cancel", "Cancel");
		
		Utilities.getInstance().showAlertWithHandler( activity, alertTitle, alertMessage, deleteLbl, cancelLbl,
				new Handler() {
					@Override
					public void handleMessage (Message msg) {
						// Discard sits on the dialog's cancel button, which sends what 1 and so reaches
						// cancelHandler; the Cancel text sends what 0 to deleteHandler. The caller
						// (StagingAreaActivity) passes its handlers in that sense.
						if ( msg.what == 0 )
							deleteHandler.sendEmptyMessage(0);
						else
							cancelHandler.sendEmptyMessage(0);
					}
			});

	}
	
	/**
	 * Returns true and shows an alert only when the parsed object has both a non-empty errorCode
	 * and a non-empty errorMessage. optString gives an empty string for absent keys, so a missing
	 * key counts as no error, as does a null parse result.
	 */
	public static boolean showErrorIfPresent(Context ctx, String result) {
		JSONObject jsonObj = JsonHelper.parseObject(result);
		boolean hasError = false;
		if (jsonObj!=null) {
			String errMsg = jsonObj.optString("errorMessage");
			String errCode = jsonObj.optString("errorCode");
			if (errCode!=null && !errCode.equals("") && errMsg!=null && !errMsg.equals("")) {
				hasError = true;
				String alertTemplate = Localizer.translate("%s [code: %s]","%s [code: %s]");
				// For errorMessage "Card declined" and errorCode "42", the untranslated template
				// gives "Card declined [code: 42]".
				String alertMessage = String.format(alertTemplate, errMsg, errCode);
				Utilities.getInstance().showAlertMessage(ctx, Localizer.translate("Error","Error"), alertMessage);
			}
		}
		return hasError;
	}
	
	public static void showCreditCardNotSavedDialog(Context ctx) {
		String alertMessage = Localizer.translate("We could not save your Credit Card information to the server. For security reasons, we will clear this information and you will need to re-enter it later.",
				"We could not save your Credit Card information to the server. For security reasons, we will clear this information and you will need to re-enter it later.");
		Utilities.getInstance().showAlertMessage(ctx,
				Localizer.translate("Credit Card info not saved","Credit Card info not saved"),
				alertMessage);
	}
}
