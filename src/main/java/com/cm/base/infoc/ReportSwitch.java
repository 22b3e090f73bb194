/*
 * Holds one process-wide on/off flag for reporting; volatile, so a change made on any thread is
 * seen at once by readers on others.
 */
package com.cm.base.infoc;

/**
 * 上报开关，默认打开
 */
public final class ReportSwitch {

    private static volatile boolean enabled = true;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }
}
