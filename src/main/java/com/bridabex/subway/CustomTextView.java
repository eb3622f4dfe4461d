package com.bridabex.subway;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView drawn in the app's own typeface: "bold" for bold text (textStyle), "regular" for the
 * rest.
 */
public class CustomTextView extends TextView {
    public static final String REGULAR = "regular";
    public static final String BOLD = "bold";

    private String customFont;

    public CustomTextView(Context context) {
        super(context);
        initFont();
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFont();
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFont();
    }

    private void initFont() {
        Typeface current = getTypeface();
        setCustomFont((current != null && current.isBold()) ? BOLD : REGULAR);
    }

    public String getCustomFont() {
        return customFont;
    }

    public void setCustomFont(String font) {
        customFont = font;
        applyFont(this, BOLD.equals(font));
    }

    /** Sets the app's bold or regular typeface on the view (CustomButton's too). */
    static void applyFont(TextView view, boolean bold) {
        Typeface typeface = bold ? SubwayApplication.getBoldTypeface() : SubwayApplication.getRegularTypeface();
        // The app's typefaces are set in SubwayApplication.onCreate; before that the default stays.
        if (typeface != null) {
            view.setTypeface(typeface);
        }
    }
}
