package app.experiment;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/** Main-thread handler that moves the pending entries out to onFlush on message 2. */
public abstract class PendingFlushHandler extends Handler {
  public static final long FLUSH_DELAY_MS = TimeUnit.MINUTES.toMillis(5);
  public final ConcurrentHashMap pending = new ConcurrentHashMap<>();

  public PendingFlushHandler() {
    super(Looper.getMainLooper());
  }

  public abstract void onFlush(HashMap batch);

  @Override
  public final void handleMessage(Message msg) {
    super.handleMessage(msg);
    if (null == msg) {
      return;
    }

    if (msg.what == 2 && !pending.isEmpty()) {
      // Each entry is moved out on its own, so one added meanwhile waits for the next flush.
      HashMap batch = new HashMap<>();
      for (Object key : pending.keySet()) {
        batch.put(key, pending.remove(key));
      }
      onFlush(batch);
    }
  }
}
