/*
 * Produces a Component whose description joins every RxTimers in the container's set as key/value
 * pairs. createComponent declares the set dependency, and its factory builds the instance. The
 * set's text is fixed at construction, while the source's entries are formatted again on each
 * getDescription call.
 */
package app.component;

import java.util.Iterator;
import java.util.Set;

import app.di.ComponentBuilder;
import app.di.ComponentContainer;
import app.di.LampDataStore;

public class DeviceInfoComponent implements Component {
    private final String description;
    private final ComponentSource source;

    DeviceInfoComponent(Set<RxTimers> cal, ComponentSource source) {
        this.description = formatEntries(cal);
        this.source = source;
    }

    public static ComponentBuilder<Component> createComponent() {
        return ComponentBuilder.builder(Component.class)
                .add(LampDataStore.setOf(RxTimers.class))
                .factory(container -> create(container))
                .build();
    }

    private static Component create(ComponentContainer container) {
        return new DeviceInfoComponent(container.getSet(RxTimers.class), ComponentSource.get());
    }

    /**
     * Pairs are separated by single spaces with none trailing, so keys a and b with values 1 and 2
     * give "a/1 b/2". An empty set gives "", and the order follows the set's iterator.
     */
    private static String formatEntries(Set<RxTimers> cal) {
        StringBuilder stringBuilder = new StringBuilder();
        Iterator<RxTimers> it = cal.iterator();
        while (it.hasNext()) {
            RxTimers c = it.next();
            stringBuilder.append(c.getKey());
            stringBuilder.append('/');
            stringBuilder.append(c.getValue());
            if (it.hasNext()) {
                stringBuilder.append(' ');
            }
        }
        return stringBuilder.toString();
    }

    @Override
    public String getDescription() {
        // With no source entries the stored text is returned as is, so no trailing space is added.
        if (this.source.getEntries().isEmpty()) {
            return this.description;
        }
        return this.description + " " + formatEntries(this.source.getEntries());
    }
}
