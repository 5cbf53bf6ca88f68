package app.background;

import app.printer.PrinterReceiver;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;

import androidx.fragment.app.N_2;

import collection.CompactMap;

import compat.CompatMenuItem;

import delegate.ActivityDelegate;

import java.util.concurrent.Executors;

import menu.MenuItemWrapper;

import signal.CancelSignal;

/**
 * receiver and handler are untyped, and their role depends on the constructor and methods used.
 * Every method casts them, so mixing roles throws ClassCastException.
 */
public abstract class BroadcastHelper {
  public Object receiver;
  public Object handler;

  public BroadcastHelper() {
    receiver = Executors.newSingleThreadExecutor(new DaemonThreadFactory());
  }

  public BroadcastHelper(final Context paramContext) {
    receiver = paramContext;
  }

  public BroadcastHelper(final N_2 paramContext, final CancelSignal paramCallback) {
    receiver = paramContext;
    handler = paramCallback;
  }

  public BroadcastHelper(final ActivityDelegate paramContext) {
    handler = paramContext;
  }

  public abstract IntentFilter createFilter();

  public abstract int getResultCode();

  public abstract Object load(String path);

  public void onResult(final Object obj) {
  }

  public void prepare() {
  }

  /**
   * b() is called only when this handler was removed from e and e is then empty.
   */
  public void release() {
    final var context = ((N_2) receiver);
    if (context.e.remove((CancelSignal) handler)) {
      if (context.e.isEmpty()) context.b();
    }
  }

  public void register() {
    // Unregistering first keeps repeated register calls from leaving an older receiver registered.
    unregister();
    final var filter = createFilter();
    // A filter with no actions registers nothing and leaves receiver null.
    if (filter.countActions() == 0) return;
    if (receiver == null) receiver = new PrinterReceiver(2, this);
    ((ActivityDelegate) this.handler).context.registerReceiver((PrinterReceiver) receiver, filter);
  }

  public abstract void reset();

  public void unregister() {
    final PrinterReceiver receiver = (PrinterReceiver) this.receiver;
    if (receiver != null) {
      // unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
      // Swallowing it keeps unregister repeatable.
      try {
        ((ActivityDelegate) handler).context.unregisterReceiver(receiver);
      } catch (final java.lang.IllegalArgumentException exception) {}
      this.receiver = null;
    }
  }

  public void post2(final String paramString) {
    getHandler().post(new BackgroundTask(this, paramString, 0));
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

  public MenuItem wrapMenuItem(MenuItem item) {
    if (item instanceof CompatMenuItem) {
      final CompatMenuItem supportItem = (CompatMenuItem) item;
      if (handler == null) {
        handler = new CompactMap();
      }
      final CompactMap menuItems = (CompactMap) handler;
      // One wrapper per CompatMenuItem is cached, so repeated calls return the same wrapper.
      // receiver must be a Context. Other items are returned unchanged.
      item = (MenuItem) menuItems.getOrDefault(supportItem, null);
      if (item == null) {
        item = new MenuItemWrapper((Context) receiver, supportItem);
        menuItems.put(supportItem, item);
      }
    }
    return item;
  }
}
