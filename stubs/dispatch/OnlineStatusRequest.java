// Stand-in for the mesh SDK's status-notification event: the list a decoder made of one notification.
package dispatch;

import java.util.List;

public class OnlineStatusRequest extends ValueRequest<List<?>> {

    public OnlineStatusRequest(Object requester, String key, List<?> value) {
        super(requester, key, value);
    }

    public static OnlineStatusRequest obtain(Object requester, String key, List<?> value) {
        return new OnlineStatusRequest(requester, key, value);
    }
}
