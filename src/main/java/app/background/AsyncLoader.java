/*
 * Base for background loads started by execute, which posts a BackgroundTask to the main thread
 * through a lazily created Handler. Subclasses supply load and may override prepare and onResult,
 * both empty here. executor and handler are typed Object and cast where they are used.
 */
package app.background;

import android.os.Handler;
import android.os.Looper;
import java.util.concurrent.Executors;

/**
 * executor is the single daemon thread that runs load; handler is the main-thread Handler.
 */
public abstract class AsyncLoader {
  public Object executor;
  public Object handler;

  public AsyncLoader() {
    // Each instance creates its own single-thread executor, so loads on one loader run one at a
    // time.
    executor = Executors.newSingleThreadExecutor(new DaemonThreadFactory());
  }

  public abstract Object load(String path);

  public void onResult(final Object obj) {
  }

  public void prepare() {
  }

  public void execute(final String loadPath) {
    getHandler().post(new BackgroundTask(this, loadPath, 0));
  }

  public Handler getHandler() {
    // Tasks posted through this handler run on the main thread.
    if (handler == null) {
      synchronized (AsyncLoader.class) {
        handler = new Handler(Looper.getMainLooper());
      }
    }
    return (Handler) handler;
  }
}
