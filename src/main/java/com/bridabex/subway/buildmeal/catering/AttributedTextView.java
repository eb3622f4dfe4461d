/*
 * Text view that shows a string of HTML markup as styled text by passing it through Html.fromHtml
 * before setting it; the constructors only forward to the parent.
 */
package com.bridabex.subway.buildmeal.catering;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;

import com.bridabex.subway.CustomTextView;

public class AttributedTextView extends CustomTextView {
    public AttributedTextView(Context context) {
        super(context);
    }

    public AttributedTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public final void setHtmlText(String str) {
        setText(Html.fromHtml(str));
    }
}
