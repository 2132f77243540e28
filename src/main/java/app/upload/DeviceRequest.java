package app.upload;

import android.content.Context;

import java.util.List;

/**
 * A binary upload that describes the device: subclasses answer these hooks, which
 * codec.RequestInfoLoader and codec.BufferEncoder read.
 */
public abstract class DeviceRequest extends BodyRequest {

    public DeviceRequest(Context context) {
        super(context, "alex");
    }

    public abstract String afterResponse();

    /** The app version name. */
    public abstract String buildUrlSuffix();

    /** The channel. */
    public abstract String getCarrier(Context context);

    /** The process name. */
    public abstract String getPackageLabel(Context context);

    /** The SDK tag. */
    public abstract String getOsVersion();

    /** The SDK app key. */
    public abstract String getTimeZone();

    public abstract byte[] getSignature();

    /** The permission list. */
    public abstract List getSensors(Context context);

    public abstract String getSerial(Context context);
}
