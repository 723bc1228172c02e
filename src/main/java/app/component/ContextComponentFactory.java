/*
 * Builds ComponentBuilder entries that each yield one RxTimers from a key and a string value.
 * component() defers the value: it declares a Context requirement and, when the factory runs,
 * passes the container's Context through the mapper. staticComponent() fixes the value
 * immediately.
 */
package app.component;

import android.content.Context;

import app.di.ComponentBuilder;
import app.di.ComponentContainer;
import app.di.LampDataStore;

public class ContextComponentFactory {

    public interface ContextMapper<T> {
        String map(T obj);
    }

    public static ComponentBuilder<?> component(final String key, final ContextMapper<Context> mapper) {
        return ComponentBuilder.setElementBuilder(RxTimers.class)
                .add(LampDataStore.required(Context.class))
                .factory(container -> buildFromContext(key, mapper, container))
                .build();
    }

    public static ComponentBuilder<?> staticComponent(final String key, final String value) {
        return ComponentBuilder.setElement(RxTimers.create(key, value), RxTimers.class);
    }

    private static RxTimers buildFromContext(String key, ContextMapper mapper, ComponentContainer container) {
        return RxTimers.create(key, mapper.map((Context) container.get(Context.class)));
    }
}
