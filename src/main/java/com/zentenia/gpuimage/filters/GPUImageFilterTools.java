/*
 * Maps a FilterType to a new filter instance. VHS is the only type, and the default branch throws
 * for any value that has no case.
 */
package com.zentenia.gpuimage.filters;

import android.content.Context;

public class GPUImageFilterTools {

    public enum FilterType {
        VHS
    }

    public static GPUImageFilter createFilterForType(Context context, FilterType type) {
        switch (type) {
            case VHS:
                return new GPUImageVHSFilter();
            default:
                throw new IllegalStateException("No filter of type " + type);
        }
    }
}
