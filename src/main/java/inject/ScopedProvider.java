package inject;

import javax.inject.Provider;

/**
 * Marker type for scoped providers.
 */
public interface ScopedProvider<T> extends Provider<T> {}
