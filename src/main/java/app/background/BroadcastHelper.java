package app.background;

import android.os.Handler;
import android.os.Looper;
import java.util.concurrent.Executors;

/**
 * receiver is the single daemon-thread executor that runs load; handler is the main-thread Handler.
 */
public abstract class BroadcastHelper {
  public Object receiver;
  public Object handler;

  public BroadcastHelper() {
    receiver = Executors.newSingleThreadExecutor(new DaemonThreadFactory());
  }

  public abstract Object load(String path);

  public void onResult(final Object obj) {
  }

  public void prepare() {
  }

  public void post2(final String loadPath) {
    getHandler().post(new BackgroundTask(this, loadPath, 0));
  }

  public Handler getHandler() {
    // Tasks posted through this handler run on the main thread.
    if (handler == null) {
      synchronized (BroadcastHelper.class) {
        handler = new Handler(Looper.getMainLooper());
      }
    }
    return (Handler) handler;
  }
}
