/*
 * Wraps another Provider so that its value is computed once and then cached. scope() is the entry
 * point, and it returns an already scoped provider unchanged so that a provider is never wrapped
 * twice. UNINITIALIZED is a sentinel object rather than null, so a delegate that returns null is
 * still cached and is not asked again.
 */
package app.di;

import javax.inject.Provider;

public final class ScopedProvider implements Provider {
  public static final Object UNINITIALIZED = new Object();
  public volatile Provider delegate;
  public volatile Object cachedValue;

  public static Provider scope(Provider delegate) {
    if (delegate instanceof ScopedProvider) {
      return delegate;
    }

    ScopedProvider scopedProvider = new ScopedProvider();
    // cachedValue must hold the sentinel before the first get(); with the default null, get()
    // would return null without ever calling the delegate.
    scopedProvider.cachedValue = UNINITIALIZED;
    scopedProvider.delegate = delegate;
    return scopedProvider;
  }

  // Double-checked locking: the delegate is asked once, then its value is cached.
  @Override
  public final Object get() {
    Object result = this.cachedValue;
    if (result == UNINITIALIZED) {
      synchronized (this) {
        result = this.cachedValue;
        if (result == UNINITIALIZED) {
          result = this.delegate.get();
          // Re-reading the cache after delegate.get() catches a recursive call through this same
          // provider that already stored a value; a different second value means a dependency
          // cycle.
          Object currentValue = this.cachedValue;
          if (currentValue != UNINITIALIZED && currentValue != result) {
            throw new IllegalStateException(
                "Scoped provider was invoked recursively returning different results: "
                    + currentValue
                    + " & "
                    + result
                    + ". This is likely due to a circular dependency.");
          }
          this.cachedValue = result;
          // The delegate is dropped once its value is cached so it can be collected; it is never
          // read again because cachedValue no longer equals the sentinel.
          this.delegate = null;
        }
      }
    }
    return result;
  }
}
