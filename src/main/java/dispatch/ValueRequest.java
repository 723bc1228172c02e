/*
 * Request keyed by a String that also carries a typed value.
 */
package dispatch;

public class ValueRequest<A>
        extends Request<String> {

    protected A extra;

    public ValueRequest(Object object, String str, A a) {
        super(object, str);
        this.extra = a;
    }

    public A getExtra() {
        return this.extra;
    }
}
