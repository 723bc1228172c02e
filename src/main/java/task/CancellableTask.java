package task;

/**
 * A running job that can be stopped; SystemFragment holds the lamp info count as one.
 */
public interface CancellableTask {

    void cancel();
}
