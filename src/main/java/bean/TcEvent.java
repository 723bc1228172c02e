package bean;

/**
 * Records the contractor server sends back about a change of its tree.
 */
public class TcEvent {

    /**
     * The node that contractor/app/syncAppData added (the "data" of a SyncResponse). id is numeric
     * text.
     */
    public static class TcEventItem {

        private String id;

        private String name;

        private String pin;

        private String dataType;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getPin() {
            return pin;
        }

        public String getDataType() {
            return dataType;
        }
    }
}
