// Stand-in for the (ProGuard-named) kankan wheel array adapter: one text item per string.
package kankan.wheel.widget.a;

import android.content.Context;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class c extends AbstractWheelTextAdapter {
    private final String[] items;

    public c(Context context, String[] items) {
        super(context, -1);
        this.items = items;
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }

    @Override
    protected CharSequence getItemText(int index) {
        return items[index];
    }
}
