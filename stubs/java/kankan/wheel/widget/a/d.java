// Stand-in for the (ProGuard-named) kankan wheel numeric adapter: the numbers min..max, or given values in a
// format such as "%02d"; a(index) is the item's text.
package kankan.wheel.widget.a;

import android.content.Context;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class d extends AbstractWheelTextAdapter {
    private final int[] values;
    private final String format;

    public d(Context context, int min, int max) {
        super(context, -1);
        values = new int[max - min + 1];
        for (int i = 0; i < values.length; i++) {
            values[i] = min + i;
        }
        format = null;
    }

    public d(Context context, int[] values, String format) {
        super(context, -1);
        this.values = values;
        this.format = format;
    }

    public CharSequence a(int index) {
        return format != null ? String.format(format, values[index]) : Integer.toString(values[index]);
    }

    @Override
    public int getItemsCount() {
        return values.length;
    }

    @Override
    protected CharSequence getItemText(int index) {
        return a(index);
    }
}
