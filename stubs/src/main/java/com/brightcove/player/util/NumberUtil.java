// Stand-in for the host player SDK's NumberUtil.
package com.brightcove.player.util;

public class NumberUtil {
    public static int safeLongToInt(long value) {
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, value));
    }
}
