// Stand-in for the (ProGuard-named) viewbadger BadgeView: a TextView badge over a tab of a TabWidget. The app
// badges the fourth tab (index 3, which it also removes the badge from); starts hidden, a() shows it.
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TabWidget;
import android.widget.TextView;

public class BadgeView extends TextView {
    private final FrameLayout container;

    public BadgeView(Context context, View target) {
        super(context);
        container = new FrameLayout(context);
        setVisibility(View.GONE);
        container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        View tab = target instanceof TabWidget ? ((TabWidget) target).getChildTabViewAt(3) : target;
        ((ViewGroup) tab).addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** The frame holding the badge inside the tab. */
    public FrameLayout b() {
        return container;
    }

    /** Centres the count inside the badge. */
    public void c() {
        setGravity(Gravity.CENTER);
    }

    /** Smallest badge width and height, in pixels. */
    public void a(int px) {
        setMinWidth(px);
        setMinHeight(px);
    }

    /** Called after the background is set; nothing more to place here. */
    public void d() {
    }

    /** Shows the badge. */
    public void a() {
        setVisibility(View.VISIBLE);
    }
}
