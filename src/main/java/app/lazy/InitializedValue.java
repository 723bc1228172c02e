/*
 * A kotlin Lazy that holds a value supplied up front. getValue just returns it, isInitialized is
 * always true, and toString prints the value or "null".
 */
package app.lazy;

import java.io.Serializable;

import kotlin.Lazy;

public final class InitializedValue<T> implements Lazy<T>, Serializable {

    private final T value;

    public InitializedValue(T value) {
        this.value = value;
    }

    @Override
    public T getValue() {
        return this.value;
    }

    public boolean isInitialized() {
        return true;
    }

    @Override
    public String toString() {
        return String.valueOf(getValue());
    }
}
