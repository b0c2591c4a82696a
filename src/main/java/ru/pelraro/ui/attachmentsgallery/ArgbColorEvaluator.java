/*
 * Interpolates each 8-bit channel of two packed ARGB ints on its own and packs the results back
 * into one int.
 */
package ru.pelraro.ui.attachmentsgallery;

import android.animation.TypeEvaluator;

/**
 * Blends two ARGB colours channel by channel.
 */
public class ArgbColorEvaluator implements TypeEvaluator<Integer> {
    @Override
    public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
        int start = startValue;
        int end = endValue;
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int from = (start >>> shift) & 0xff;
            int to = (end >>> shift) & 0xff;
            // Each channel moves its own share of the way: with fraction 0.5 from 0x00 to 0xff it
            // gives 0 + round(127.5) = 128, which is 0x80.
            result |= (from + Math.round((to - from) * fraction)) << shift;
        }
        return result;
    }
}
