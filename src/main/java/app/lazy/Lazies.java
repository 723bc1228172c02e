package app.lazy;

import function.Initializer;

public final class Lazies extends LazyBase {

    public static LazyValue lazy(Initializer initializer) {
        return LazyFactory.create(initializer);
    }
}
