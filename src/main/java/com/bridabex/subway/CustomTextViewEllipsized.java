/*
 * Keeps the view's ellipsize mode in step with ellipsizeEnabled on every measure pass, turning end
 * truncation on or off before the inherited measuring lays out the text.
 */
package com.bridabex.subway;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * CustomTextView that, while ellipsizeEnabled is set, ends text cut at its maxLines with "...".
 */
public class CustomTextViewEllipsized extends CustomTextView {
    /**
     * This is read only in onMeasure, so a change shows once the view is measured again, for
     * example after requestLayout().
     */
    public boolean ellipsizeEnabled;

    public CustomTextViewEllipsized(Context context) {
        super(context);
    }

    public CustomTextViewEllipsized(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTextViewEllipsized(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        TextUtils.TruncateAt wanted = ellipsizeEnabled ? TextUtils.TruncateAt.END : null;
        if (getEllipsize() != wanted) {
            setEllipsize(wanted);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
