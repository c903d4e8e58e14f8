package com.evsara.education.widget.snappyrecyclerview;

/**
 * Lets the adapter decide, per item position, whether a swipe gesture applies.
 */
public interface SwipeGestureAdapter {
    /**
     * Prevent swipe for position
     */
    boolean shouldSwipe(int position);
}
