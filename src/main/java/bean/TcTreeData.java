package bean;

import java.util.ArrayList;
import java.util.List;

/**
 * The contractor server's zone tree (reply of contractor/app/getData): its version and the
 * top-level nodes. Parsed by ContractorData.dispatchData; the node list is cached as JSON.
 */
public class TcTreeData {

    private int version;

    private List<TcTreeNode> data;

    public int getVersion() {
        return version;
    }

    public List<TcTreeNode> getData() {
        return data;
    }

    /**
     * One node of the tree: a "project", a folder or a "zone" (which carries a pin). assignType
     * is "adminuser" or "user" and decides the permission of the zones below it.
     */
    public static class TcTreeNode implements Cloneable {

        private long id;

        private String name;

        private String dataType;

        private String assignType;

        private String pin;

        private boolean expand;

        private List<TcTreeNode> children;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDataType() {
            return dataType;
        }

        public void setDataType(String dataType) {
            this.dataType = dataType;
        }

        public String getAssignType() {
            return assignType;
        }

        public void setAssignType(String assignType) {
            this.assignType = assignType;
        }

        public String getPin() {
            return pin;
        }

        public void setPin(String pin) {
            this.pin = pin;
        }

        public boolean isExpand() {
            return expand;
        }

        public void setExpand(boolean expand) {
            this.expand = expand;
        }

        public List<TcTreeNode> getChildren() {
            return children;
        }

        public void setChildren(List<TcTreeNode> children) {
            this.children = children;
        }

        /**
         * A copy with its own child list (the search filter replaces the copy's children).
         */
        @Override
        public TcTreeNode clone() throws CloneNotSupportedException {
            TcTreeNode node = (TcTreeNode) super.clone();
            if (children != null) {
                node.children = new ArrayList<>(children);
            }
            return node;
        }
    }
}
