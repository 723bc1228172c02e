/*
 * Provides null-aware equality, array-based hashing and a builder that renders an object as its
 * simple class name followed by name=value pairs in braces.
 */
package quameto;

import com.google.android.gms.common.internal.zzai;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ObjectUtils {

    public static final class ToStringHelper {
        private final Object target;
        private final List parts;

        ToStringHelper(Object target, zzai marker) {
            // Rejects a null target, which toString would otherwise dereference; the second
            // argument is not kept.
            Preconditions.checkNotNull(target);
            this.target = target;
            this.parts = new ArrayList<>();
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder(100);
            builder.append(target.getClass().getSimpleName());
            builder.append('{');
            int size = parts.size();
            for (int i = 0; i < size; i++) {
                // For example, parts x=1 and y=null render as Foo{x=1, y=null} for a Foo target.
                builder.append((String) parts.get(i));
                if (i < size - 1) {
                    builder.append(", ");
                }
            }
            return builder.append('}').toString();
        }

        public ToStringHelper add(String name, Object value) {
            Preconditions.checkNotNull(name);
            // A null value becomes the text null; only a null name throws.
            parts.add(name + "=" + value);
            return this;
        }
    }

    public static boolean equal(Object o1, Object o2) {
        boolean result = false;
        // The same reference, including both being null, counts as equal; a null o1 against a
        // non-null o2 does not.
        if (o1 == o2) {
            result = true;
        } else if (o1 == null) {
            result = false;
        } else {
            result = o1.equals(o2);
        }
        return result;
    }

    public static int hash(Object... objects) {
        return Arrays.hashCode(objects);
    }

    public static ToStringHelper toStringHelper(Object target) {
        return new ToStringHelper(target, null);
    }
}
