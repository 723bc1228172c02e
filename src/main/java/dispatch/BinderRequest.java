/*
 * Request with a String key that carries an IBinder value; obtain simply constructs a new
 * instance.
 */
package dispatch;

import android.os.IBinder;

public class BinderRequest
        extends ValueRequest<IBinder> {

    public BinderRequest(Object object, String str, IBinder value) {
        super(object, str, value);
    }

    public static BinderRequest obtain(Object object, String str, IBinder value) {
        return new BinderRequest(object, str, value);
    }
}
