/*
 * Declares one constant, the string "isFromSlidePanelView" held as an Object.
 */
package com.bridabex.subway;

public interface SlidePanelKeys {
    Object fromSlidePanelView = "isFromSlidePanelView";
}
