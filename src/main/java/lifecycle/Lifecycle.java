/*
 * Adds resume, pause and destroy callbacks to those inherited from LifecycleCallbacks.
 */
package lifecycle;

import callbacks.LifecycleCallbacks;

public interface Lifecycle extends LifecycleCallbacks {
    void onResume();

    void onPause();

    void onDestroy();
}
