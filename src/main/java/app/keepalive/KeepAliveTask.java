/*
 * Contract for keep-alive tasks: a grouping id, an id-and-bundle match test, and a run reporting
 * whether it passed.
 */
package app.keepalive;

import android.os.Bundle;

public interface KeepAliveTask {
    int getId();

    boolean matches(int taskId, Bundle bundle);

    boolean run();
}
