// Stand-in for the (ProGuard-named) kankan wheel list adapter: one text item per list entry.
package kankan.wheel.widget.a;

import android.content.Context;

import java.util.List;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class e extends AbstractWheelTextAdapter {
    private final List<String> items;

    public e(Context context, List<String> items) {
        super(context, -1);
        this.items = items;
    }

    @Override
    public int getItemsCount() {
        return items.size();
    }

    @Override
    protected CharSequence getItemText(int index) {
        return items.get(index);
    }
}
