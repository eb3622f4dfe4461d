/*
 * Gives a Button the app's bold or regular typeface when it is built, choosing bold only if the
 * typeface that the inherited constructor set is bold.
 */
package com.bridabex.subway;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button drawn in the app's own typeface, like CustomTextView.
 */
public class CustomButton extends Button {
    public CustomButton(Context context) {
        super(context);
        initFont();
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFont();
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFont();
    }

    private void initFont() {
        // This is called after super(), so any typeface from XML attributes is already set; a null
        // typeface counts as regular.
        Typeface current = getTypeface();
        CustomTextView.applyFont(this, current != null && current.isBold());
    }
}
