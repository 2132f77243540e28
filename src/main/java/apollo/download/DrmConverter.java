/*
 * Wraps an Android DrmManagerClient convert session for one mime type. open starts a session, and
 * convert turns chunks of a DRM download into converted bytes, returning null when conversion
 * fails.
 */
package apollo.download;

import android.content.Context;
import android.drm.DrmConvertedStatus;
import android.drm.DrmManagerClient;

public class DrmConverter {
    public int convertSessionId;
    public DrmManagerClient client;

    public DrmConverter(DrmManagerClient client, int convertSessionId) {
        this.client = client;
        this.convertSessionId = convertSessionId;
    }

    /**
     * Returns null when context is null, mimeType is null or empty, the client or session throws
     * IllegalArgumentException or IllegalStateException, or the session id is negative.
     */
    public static  DrmConverter open(Context context, String mimeType) {
        DrmManagerClient drmClient = null;

        int convertSessionId = -1;
        if (context != null
                && mimeType != null && !mimeType.equals("")) {
            try {
                drmClient = new DrmManagerClient(context);
                convertSessionId = drmClient.openConvertSession(mimeType);

            } catch (IllegalArgumentException e) {

            } catch (IllegalStateException e) {

            }
        }

        if ((drmClient == null) || (convertSessionId < 0)) {
            return null;
        } else {
            return new DrmConverter(drmClient, convertSessionId);
        }
    }

    /**
     * Only the first length bytes are converted. Example: a 16384-byte buffer holding 1000 read
     * bytes is copied into a 1000-byte array first. A null buffer throws IllegalArgumentException.
     */
    public byte[] convert(byte[] buffer, int length) {
        if (buffer == null) {
            throw new IllegalArgumentException("Parameter inBuffer is null");
        }

        byte[] result = null;

        try {
            DrmConvertedStatus status = null;
            if (length != buffer.length) {
                byte[] inBuffer = new byte[length];
                System.arraycopy(buffer, 0, inBuffer, 0, length);
                status = client.convertData(convertSessionId, inBuffer);
            } else {
                status = client.convertData(convertSessionId, buffer);
            }

            // The result is null unless the status is STATUS_OK, and also when either caught
            // exception occurs.
            if (status != null && status.statusCode == DrmConvertedStatus.STATUS_OK) {
                result = status.convertedData;
            }
        } catch (IllegalArgumentException e) {

        } catch (IllegalStateException e) {

        }

        return result;
    }
}
