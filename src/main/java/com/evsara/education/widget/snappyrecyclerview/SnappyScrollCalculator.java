package com.evsara.education.widget.snappyrecyclerview;

/**
 * Provides a calculation mechanism to determine which item position you want to snap to.
 */
public interface SnappyScrollCalculator {

    /**
     * Calculates the item position that you want to snap to.
     *
     * @param dx fling velocity in the x dimension
     * @param dy fling velocity in the y dimension
     * @return the item position to snap to
     */
    int computeScrollToItemIndex(
        final int dx,
        final int dy
    );
}
