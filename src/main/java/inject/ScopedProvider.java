package inject;

import j9.a_2;

/**
 * Marker type for scoped providers.
 */
public interface ScopedProvider<T> extends a_2<T> {}
