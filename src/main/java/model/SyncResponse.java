package model;

import bean.TcEvent;

/**
 * Reply of the contractor server's contractor/app/syncAppData: on success, the node it added.
 */
public class SyncResponse {

    private boolean success;

    private TcEvent.TcEventItem data;

    public boolean isSuccess() {
        return success;
    }

    public TcEvent.TcEventItem getData() {
        return data;
    }
}
