/*
 * Translates strings and on-screen views into the language code held by a lazily created
 * singleton, which reads that code from SettingsStore on first use. Lookups go to the
 * LocalizedStrings bundle for that code. translateActivity derives a page name from the activity
 * class and walks the leaves of the decor view. For each tagged Button, EditText or TextView it
 * looks up the text or hint and writes any different result back through the matching setter.
 */
package com.bridabex.subway.service;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bridabex.subway.settings.SettingsStore;
import com.bridabex.subway.utility.LocalizedStrings;
import com.bridabex.subway.utility.ReflectionHelper;

public final class Localizer {
	private String language;

	private static Localizer instance;

	// Avoid instantiation
	private Localizer() {
	}

	public static Localizer getInstance() {
		if (instance == null) {
			instance = new Localizer();
			instance.language = SettingsStore.getInstance().getLanguageCode();
		}
		return instance;
	}

	public static String translate(String page, String key) {
		return getInstance().lookupTranslation(page, key, null);
	}

	public static String translateWithDefault(String page, String defaultPage, String key) {
		return getInstance().lookupTranslation(page, key, defaultPage);
	}

	private String lookupTranslation(String page, String key, String defaultPage) {
		LocalizedStrings localizedStrings = LocalizedStrings.forBundle(language);
		return localizedStrings.getString(page, key, defaultPage);
	}

	public void setLanguage(String lang) {
		language = lang;
		LocalizedStrings.forBundle(language);
	}

	public void translateIfNeeded(Activity activity) {
		// English screens are left as laid out, and language must be non-null here.
		if (!language.equals("en"))
			translateActivity(activity);
	}

	public void translateActivity(Activity activity) {
		// For example, MyOrderActivity gives the page name "MyOrder", which serves as the fallback
		// page for lookups.
		String pageName = activity.getClass().getSimpleName().replace("Activity", "");
		View view = activity.getWindow().getDecorView();
		translateView(view, pageName);
	}

	public void translateView(View view, final String pageName) {
		ViewVisitor visitor = new ViewVisitor() {
			public void visit(View view) {
				if (view.getTag() != null) {
					if (view.getTag().equals("5999")) {
						return;
					}

					// Button and EditText extend TextView, so they must be tested first or they
					// would take the TextView branch.
					if ((view instanceof Button)) {
						Button button = (Button) view;
						applyTranslation(button, "text", button.getText(), pageName);
					} else if ((view instanceof EditText)) {
						EditText editText = (EditText) view;
						applyTranslation(editText, "hint", editText.getHint(), pageName);
						applyTranslation(editText, "text", editText.getText().toString(), pageName);
					} else if ((view instanceof TextView)) {
						TextView aTextView = (TextView) view;
						applyTranslation(aTextView, "text", aTextView.getText(), pageName);
					}
				}
			}
		};
		visitViews(view, visitor);
	}

	private void visitViews(View base, ViewVisitor viewVisitor) {
		// Only leaves are visited, and a ViewGroup itself is never passed to the visitor.
		if (base instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) base).getChildCount(); i++) {
				View view = ((ViewGroup) base).getChildAt(i);
				visitViews(view, viewVisitor);
			}
		} else {
			viewVisitor.visit(base);
		}
	}

	void applyTranslation(View view, String property, CharSequence str, String pageName) {
		if ((str == null) || (str.length() <= 0)) {
			return;
		}
		// A view tagged "title" with property "text" is looked up on page "tag_title.text", with
		// its current text as the key and the activity page as the fallback. The setter is then
		// named "setText".
		String tagPropertyKey = String.format("tag_%s.%s", new Object[]{view.getTag(), property});
		String translated = lookupTranslation(tagPropertyKey, str.toString(), pageName);
		if (!translated.equals(str)) {
			ReflectionHelper.invokeMethod(view, ReflectionHelper
					.findMethod(view, property.length() > 0 ? "set" + property.substring(0, 1).toUpperCase() + property
							.substring(1) : null, new Class[]{CharSequence.class}), new Object[]{translated});
		}
	}
}
