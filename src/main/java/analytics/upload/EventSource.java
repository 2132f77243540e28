/*
 * Source of upload groups with a format flag, priority and name, flushed after a successful
 * upload.
 */
package analytics.upload;

import java.util.List;

public interface EventSource {
    byte getFlags();

    int getPriority();

    List getGroups();

    void flush();

    String getName();

    boolean isReady();
}
