/*
 * Scrolls a ListView one pixel per message, up or down. The direction and a stop flag are set by
 * message codes, such as those ListScrollListener sends at the list's ends.
 */
package com.bridabex.subway;

import android.os.Handler;
import android.os.Message;
import android.widget.ListView;

public final class AutoScrollHandler extends Handler {
    private ListView listView;
    private boolean scrolling = true;
    private boolean scrollDown = true;
    public AutoScrollHandler(ListView listArg) {
        super();
        this.listView = listArg;
    }

    public final boolean isScrollingStopped() {
        return !this.scrolling;
    }

    /**
     * Each message moves the list once and schedules nothing itself, so a steady scroll needs a
     * steady stream of messages; code 1 only moves, 25 turns upward, 26 downward, and 27 stops for
     * good, since nothing here sets scrolling back to true.
     */
    public final void handleMessage(Message message) {
        switch(message.what) {
            case 1 : {
                break;
            }
            case 25 : {
                this.scrollDown = false;
                break;
            }
            case 26 : {
                this.scrollDown = true;
                break;
            }
            case 27 : {
                this.scrolling = false;
                break;
            }
            default : {
            }
        }

        if(this.scrolling) {
            if(this.scrollDown) {
                // Moves 1 pixel over 50 milliseconds; a negative distance scrolls toward the top.
                this.listView.smoothScrollBy(1, 50);
                return;
            }

            this.listView.smoothScrollBy(-1, 50);
        }
    }
}
