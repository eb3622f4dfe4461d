/*
 * Frame that stacks a progress view under a single-line bold label pinned to the bottom edge.
 */
package com.bridabex.subway.buildmeal.summary;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bridabex.subway.CustomTextView;
import com.bridabex.subway.R;
import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.utility.ContextHolder;

public final class SummaryLayout extends FrameLayout {
    private Context context;
    public ContextHolder progressView;
    public TextView labelView;

    public SummaryLayout(Context context) {
        super(context);
        this.context = context;
        this.progressView = new ContextHolder(this.context);
        addView(this.progressView);
        CustomTextView customTextView = new CustomTextView(this.context);
        customTextView.setTypeface(SubwayApplication.getBoldTypeface());
        // Gravity 1 centers the text horizontally, and size unit 1 below is dp, giving 13dp text.
        customTextView.setGravity(1);
        customTextView.setTextColor(getResources().getColor(R.color.Black));
        customTextView.setSingleLine(true);
        customTextView.setText("");
        customTextView.setTextSize(1, 13.0f);
        this.labelView = customTextView;
        addView(customTextView);
        // Layout params exist only after addView, so they are set here: -1 fills the parent's
        // width, -2 wraps the text height, and gravity 80 keeps the label at the bottom.
        this.labelView.getLayoutParams().width = -1;
        this.labelView.getLayoutParams().height = -2;
        ((FrameLayout.LayoutParams) this.labelView.getLayoutParams()).gravity = 80;
    }
}
