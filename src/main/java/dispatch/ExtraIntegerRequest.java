/*
 * Request keyed by an Integer with no requester, optionally carrying an untyped extra object.
 */
package dispatch;

public final class ExtraIntegerRequest
        extends Request<Integer> {

    private Object extra = null;

    public ExtraIntegerRequest(Integer integer) {
        super(null, integer);
    }

    public ExtraIntegerRequest(Integer integer, Object extra) {
        super(null, integer);
        this.extra = extra;
    }

    public Object getExtra() {
        return this.extra;
    }
}
