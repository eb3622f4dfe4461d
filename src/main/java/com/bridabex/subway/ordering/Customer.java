/*
 * Keeps the customer's email and password in the app's default SharedPreferences under fixed keys,
 * through one lazily created shared instance. A missing value reads as an empty string, which
 * hasCredentials treats as absent.
 */
package com.bridabex.subway.ordering;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;

@SuppressWarnings("unused")
final public class Customer {

    private static Customer instance;
    private SharedPreferences prefs = null;

    private static String emailKey = "EMAIL";
    private static String passwordKey = "PASSWORD";

    private Customer(SharedPreferences sharedPrefs) {
        prefs = sharedPrefs;
    }

    /**
     * Built on the first call from the application context; later calls return the same object.
     */
    public static Customer getInstance() {
        if(instance == null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SubwayApplication.getAppContext());
            instance  = new Customer(sp);
        }
        return instance;
    }

    public final boolean hasCredentials() {
        String email = this.getEmail();
        String password = this.getPassword();

        // Either value being empty means no credentials. After clearCredentials, both read as "".
        if(email.equals("") || password.equals("")) {
            return false;
        }

        return true;
    }

    public final void clearCredentials() {
        SharedPreferences.Editor editor = prefs.edit();

        editor.remove(emailKey);
        editor.remove(passwordKey);
        // commit writes synchronously, so a read straight after sees the change.
        editor.commit();
    }

    public final String getCredentials() {
        // Example: "user" and "pw" give "user/pw"; with nothing saved, the result is "/".
        return String.format("%s/%s", this.getEmail(), this.getPassword());
    }

    public final String getEmail() {
        return prefs.getString(emailKey, "");
    }

    public final String getPassword() {
        return prefs.getString(passwordKey, "");
    }

    public final void saveCredentials(String email, String password) {
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(emailKey, email);
        editor.putString(passwordKey, password);
        editor.commit();

        Utilities.setCrashlyticsUser();
    }
}
