/*
 * Watches a list's scroll position and tells an AutoScrollHandler to reverse. It sends 25 (go up)
 * once the end of the list is fully shown, and 26 (go down) once the top is reached.
 */
package com.bridabex.subway;

import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public final class ListScrollListener implements AbsListView.OnScrollListener {
    private ListView listView;
    private Handler handler;
    public ListScrollListener(Handler messageHandler, ListView view) {
        super();
        this.listView = view;
        this.handler = messageHandler;
    }

    public final void onScroll(AbsListView view, int firstVisibleItem, int currentItemCount, int totalItemCount) {
        int totalItemCountIndex = this.listView.getCount() - 1;
        int firstVisibleParagraphInList = this.listView.getFirstVisiblePosition() - this.listView.getHeaderViewsCount();
        // Child index taken from the item count and the first visible position: with 10 items, no
        // headers and position 4 first, it gives 10 - 1 - 4 = 5.
        int lastVisibleParagraphInList = totalItemCountIndex - firstVisibleParagraphInList;
        View lastViewInView = this.listView.getChildAt(lastVisibleParagraphInList);
        View firstViewInView = this.listView.getChildAt(firstVisibleParagraphInList);
        // The bottom is reached when the visible range ends at the last item and that child's
        // bottom edge lies within the list's height.
        if(firstVisibleItem + currentItemCount == totalItemCount && lastViewInView != null && lastViewInView.getBottom() <= this.listView.getHeight()) {
            handler.sendEmptyMessage(25);
            return;
        }
        if (this.listView.getFirstVisiblePosition() != 0 || firstViewInView == null) {
            return;
        }

        // A first child partly above the list's top edge means the top is not fully shown yet, so
        // no message is sent.
        if (firstViewInView.getTop() < 0) {
            return;
        }

        this.handler.sendEmptyMessage(26);
    }

    public final void onScrollStateChanged(AbsListView view, int scrollState) {
        return;
    }
}
