/*
 * Holds the two event action names shared by the tracking receivers and the report scheduler.
 */
package app.tracking;

import app.device.BitSwapper;

/**
 * 触发事件名称
 */
public abstract class Actions {

    public static final String mainAction = BitSwapper.decodeToString(new byte[]{});
    public static final String connectivityAction = BitSwapper.decodeToString(new byte[]{});

}
