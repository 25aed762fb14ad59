/*
 * Shares one set of image display options, with decoded images cached in memory.
 */
package com.solvito.tiku.util;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class Utils {
    /**
     * 图片显示选项
     */
    public static DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .build();
}
