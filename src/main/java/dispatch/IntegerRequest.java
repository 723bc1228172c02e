/*
 * Request with a String key carrying an Integer value; obtain constructs a new instance.
 */
package dispatch;

public class IntegerRequest
        extends ValueRequest<Integer> {

    public IntegerRequest(Object object, String str, Integer value) {
        super(object, str, value);
    }

    public static IntegerRequest obtain(Object object, String str, Integer value) {
        return new IntegerRequest(object, str, value);
    }
}
