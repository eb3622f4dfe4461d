/*
 * Progress strip for a platter that binds a CateringInfo to an action button, an HTML description
 * and a row of dots. The child views are public fields filled in from outside, and each is
 * optional, since bindState skips any that is null. bindState recounts the controller first, so
 * the label, text and dots all reflect the same counts.
 */
package com.bridabex.subway.buildmeal.catering;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bridabex.subway.Utilities;
import com.bridabex.subway.buildmeal.BuildMealNavigator;
import com.bridabex.subway.utility.UiHelper;

public class PlatterProgressBar extends RelativeLayout {
    private Context context;
	public Button actionButton;
	public Button secondaryButton;
	public LinearLayout dotsLayout;
    public AttributedTextView descriptionView;	
	public View separatorView;
    
    public PlatterProgressBar(Context context) {
        super(context);
        this.context = context;
    }
    
    public PlatterProgressBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
    }    

    public final void bindState(CateringInfo cateringInfo) {
        cateringInfo.updateCounts();      

        String buttonTitle = cateringInfo.getButtonLabel();
        if (this.actionButton != null) {
            BuildMealNavigator.bindRoundButton(this.actionButton, buttonTitle, true);
        }

        String displayName = cateringInfo.displayName;
        String countFormat = cateringInfo.countFormat;
        // The number shown is totalParts formatted into countFormat, which needs one integer
        // placeholder; for example a countFormat of %d subs with 6 parts gives the bold name
        // followed by 6 subs.
        int remainingParts = cateringInfo.totalParts;
        if (this.descriptionView != null) {
        	AttributedTextView attributedTextView = this.descriptionView;
            StringBuilder sb = new StringBuilder();
            sb.append("<b>").append(displayName).append("</b> ");
            sb.append(String.format(countFormat, Integer.valueOf(remainingParts)));
            attributedTextView.setHtmlText(sb.toString());
        }
        // Parts being edited move from done to pending; for example 5 total, 3 filled, 1 remaining
        // and 1 in edit draws 2 done, 2 pending and 1 open dot.
        addDots(cateringInfo.totalParts, cateringInfo.remainingParts + cateringInfo.editQuantity, cateringInfo.filledParts - cateringInfo.editQuantity);
    }

    /**
     * Clears the old dots, then draws totalDots dots: doneDots done first, then pendingDots pending, then open ones.
     * Counts beyond totalDots are ignored.
     */
    private void addDots(int totalDots, int pendingDots, int doneDots) {
        if (this.dotsLayout != null) {
            // Removing the old dots first lets bindState run again without stacking rows of dots.
            UiHelper.trimChildren(this.dotsLayout, 0);
            Utilities.getInstance();
            int drawableResource = Utilities.getDrawableResource("dot_open.png");
            Utilities.getInstance();
            int drawableResource2 = Utilities.getDrawableResource("dot_pending.png");
            Utilities.getInstance();
            int drawableResource3 = Utilities.getDrawableResource("dot_done.png");
            for (int dotIndex = 0; dotIndex < totalDots; dotIndex++) {
                int dotResource;
                // Only positive counts are drawn, so a negative done count, when editQuantity
                // exceeds filledParts, acts as zero.
                if (doneDots > 0) {
                    doneDots--;
                    dotResource = drawableResource3;
                } else if (pendingDots > 0) {
                    pendingDots--;
                    dotResource = drawableResource2;
                } else {
                    dotResource = drawableResource;
                }
                ImageView imageView = new ImageView(this.context);
                imageView.setBackgroundResource(dotResource);
                this.dotsLayout.addView(imageView);
            }
        }
    }
}
