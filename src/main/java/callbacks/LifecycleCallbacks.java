package callbacks;

/**
 * Base of lifecycle.Lifecycle, which declares the callbacks; nothing else is asked of it.
 */
public interface LifecycleCallbacks {
}
