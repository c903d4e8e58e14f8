package com.evsara.education.widget.snappyrecyclerview;

/**
 * Some common math functionality.
 */
public abstract class MathUtils {

    /**
     * Linearly interpolates a value between the two bounds based on a factor.
     *
     * @param min the min value
     * @param max the max value
     * @param factor the factor e.g. 0.2 (a factor of 0 returns {@code min} and 1 returns {@code max})
     * @return an interpolated value between the bound {@code min} and {@code max} based on the given {@code factor}
     */
    public static float lerp(final float min, final float max, final float factor) {
        // Written as min - (min - max) * factor, so factor 0 gives exactly min; for example min
        // 10, max 20, factor 0.2 gives 12. The factor is not clamped, so values outside 0 to 1
        // extrapolate past the bounds.
        return min - (min - max) * factor;
    }

    /**
     * Linearly interpolates a value between the two bounds based on a factor.
     *
     * @param min the min value
     * @param max the max value
     * @param factor the factor e.g. 0.2 (a factor of 0 returns {@code min} and 1 returns {@code max})
     * @return an interpolated value between the bound {@code min} and {@code max} based on the given {@code factor}
     */
    public static double lerp(final double min, final double max, final double factor) {
        return min - (min - max) * factor;
    }

}
