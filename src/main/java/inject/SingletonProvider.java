/*
 * Wraps a Provider so that its get runs at most once and every later call returns the cached
 * result. Double-checked locking over a volatile field with a sentinel keeps calls after the first
 * from taking the lock.
 */
package inject;


import javax.inject.Provider;

/**
 * Provider implementation that creates its value once and then always returns the same instance.
 */
public final class SingletonProvider<T> implements Provider<T> {

  /**
   * The sentinel differs from every provided value, null included, so a null result is cached as
   * well.
   */
  private static final Object UNINITIALIZED = new Object();

  private volatile Object value = UNINITIALIZED;
  private volatile Provider<T> provider;

  private SingletonProvider(Provider<T> provider) {
    this.provider = provider;
  }

  public static <P extends Provider<T>, T> Provider<T> of(P provider) {
    java.util.Objects.requireNonNull(provider);
    // A provider that is already wrapped is returned unchanged rather than wrapped twice.
    if (provider instanceof SingletonProvider) return provider;
    return new SingletonProvider<T>(provider);
  }

  /**
   * If the delegate re-enters get on the same thread and stores a value there, the outer result
   * must be the same object, or it throws.
   */
  public static Object assertSameValue(Object first, Object second) {
    if (first != UNINITIALIZED && first != second) {
      throw new IllegalStateException("Scoped provider was invoked recursively returning "
          + "different results: " + first + " & " + second + ". This is likely due to a "
          + "circular dependency.");
    }
    return second;
  }

  @SuppressWarnings("DoubleCheckedLocking") // Intentional.
  @Override
  public T get() {
    Object result = value;
    if (result == UNINITIALIZED) {
      synchronized (this) {
        result = value;
        if (result == UNINITIALIZED) {
          result = provider.get();
          value = assertSameValue(value, result);
          // Dropping the delegate frees it; later calls never reach it because value is already
          // set.
          provider = null;
        }
      }
    }
    // This cast is safe as long the value/UNINITIALIZED check guarantees that result is T.
    @SuppressWarnings("unchecked") T t = (T) result;
    return t;
  }

}
