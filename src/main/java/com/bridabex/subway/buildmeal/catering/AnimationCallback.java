package com.bridabex.subway.buildmeal.catering;

/**
 * Called when an animation is done, with its result (for layer frame animations: the index of
 * the frame it ended on).
 */
public interface AnimationCallback<T> {
    void call(T value);
}
