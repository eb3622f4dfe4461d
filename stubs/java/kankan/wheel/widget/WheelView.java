// Stand-in for the (ProGuard-named) kankan WheelView: a wheel showing its current item between its neighbours.
// A tap above/below the middle or a vertical drag moves it; each user change old->new is first put to the veto
// listeners (while j is true): a refusal keeps the old item, or goes to the index the listener put in
// entries[0] (which is put to them again).
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class WheelView extends View {
    /** While false, changes are not put to the veto listeners. */
    public static boolean j = true;

    /**
     * The row count is fixed at three, the current item and one neighbour on each side, with no
     * setter; the kankan library's wheel defaults to five visible items and lets the count be
     * changed.
     */
    private static final int VISIBLE_ITEMS = 3;
    private final List<c> listeners = new ArrayList<c>();
    private final Paint framePaint = new Paint();
    private WheelViewAdapter adapter;
    private int current;
    private boolean cyclic;
    private float downY;

    public WheelView(Context context) {
        super(context);
        init();
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        framePaint.setColor(Color.argb(0x40, 0x30, 0x60, 0xC0));
        setBackgroundColor(Color.WHITE);
        setClickable(true);
    }

    /** Initialisation hook for subclasses; the wheel itself is ready after construction. */
    protected void a(Context context) {
    }

    /** Current item index. */
    public int f() {
        return current;
    }

    /** Sets the current item. */
    public void a(int index) {
        changeTo(index, 0);
    }

    /** Sets the current item. */
    public void b(int index) {
        changeTo(index, 0);
    }

    /** Cyclic: the first item follows the last. */
    public void a(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public void a(WheelViewAdapter adapter) {
        this.adapter = adapter;
        if (current >= count()) {
            current = 0;
        }
        requestLayout();
        invalidate();
    }

    public WheelViewAdapter c() {
        return adapter;
    }

    /** Adds a veto listener. */
    public void a(c listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    private int count() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private void changeTo(int index, int tries) {
        int count = count();
        if (count == 0) {
            return;
        }
        if (cyclic) {
            index = ((index % count) + count) % count;
        } else if (index < 0 || index >= count) {
            return;
        }
        if (index == current) {
            return;
        }
        if (j) {
            for (c listener : listeners) {
                Integer[] entries = new Integer[1];
                if (!listener.a(current, index, entries)) {
                    if (entries[0] != null && tries < count) {
                        changeTo(entries[0], tries + 1);
                    }
                    return;
                }
            }
        }
        // The new item takes effect at once with a redraw; the kankan library's wheel scrolls to
        // the new item with an animation instead.
        current = index;
        invalidate();
    }

    private View itemView(int index) {
        View view = adapter.getItem(index, null, null);
        view.measure(MeasureSpec.makeMeasureSpec(Math.max(getWidth(), 1), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        return view;
    }

    private int itemHeight() {
        if (count() == 0) {
            return 48;
        }
        View view = adapter.getItem(current, null, null);
        view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return Math.max(view.getMeasuredHeight(), 1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        if (count() > 0) {
            View view = adapter.getItem(current, null, null);
            view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            width = view.getMeasuredWidth();
        }
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(itemHeight() * VISIBLE_ITEMS, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = count();
        if (count == 0) {
            return;
        }
        int itemHeight = itemHeight();
        int middleTop = (getHeight() - itemHeight) / 2;
        canvas.drawRect(0, middleTop, getWidth(), middleTop + itemHeight, framePaint);
        for (int offset = -1; offset <= 1; offset++) {
            int index = current + offset;
            if (cyclic) {
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            View view = itemView(index);
            canvas.save();
            canvas.translate(0, middleTop + offset * itemHeight + (itemHeight - view.getHeight()) / 2f);
            if (offset != 0) {
                canvas.saveLayerAlpha(0, 0, view.getWidth(), view.getHeight(), 0x80);
            }
            view.draw(canvas);
            canvas.restore();
            if (offset != 0) {
                canvas.restore();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || count() == 0) {
            return false;
        }
        // Only the down and up positions count, so the wheel neither scrolls while the finger
        // moves nor flings, unlike the kankan library's wheel, which follows the drag.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            int itemHeight = itemHeight();
            float dy = event.getY() - downY;
            int steps;
            if (Math.abs(dy) > itemHeight / 2f) {
                steps = -Math.round(dy / itemHeight);
            } else if (event.getY() < getHeight() / 3f) {
                steps = -1;
            } else if (event.getY() > getHeight() * 2f / 3f) {
                steps = 1;
            } else {
                steps = 0;
            }
            if (steps != 0) {
                changeTo(current + steps, 0);
            }
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
