/*
 * Shared contract for the channels: channel name, cache key suffix and numeric type.
 */
package app.analytics;

public abstract class ReportChannel {
    public abstract String getChannelName();
    public abstract String getKeySuffix();
    public abstract int getChannelType();
}
