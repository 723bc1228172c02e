/*
 * A tree node that holds an arbitrary value plus the view flags (expanded, selected, marked,
 * visible) that the adapter reads when it flattens the tree into rows. addChild links a child to
 * its parent and numbers it, but level is set only through setLevel, so callers must assign it
 * themselves; the adapter uses it for indentation and view type.
 */
package app.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {

    private long id;

    private TreeNode parent;

    private List<TreeNode> children;

    private int level;

    private int index;

    private boolean expanded;

    private boolean selected;

    private boolean marked;

    /**
     * Starts true; the adapter installs a whole-row click listener only on visible nodes.
     */
    private boolean visible = true;

    //与节点相关联的数据
    private Object value;

    public TreeNode(Object value) {
        this.value = value;
        children = new ArrayList<>();
    }

    //添加子节点
    public void addChild(TreeNode childNode) {
        if (childNode == null) return;
        children.add(childNode);
        // The index is set after the add, so it is 1-based: the first child gets 1 and the third
        // gets 3.
        childNode.setIndex(getChildren().size());

        childNode.setParent(this);
    }

    //获得子节点
    public List<TreeNode> getChildren() {
        // Returns the live list, so changes made to it change this node's children.
        return children == null ? new ArrayList<TreeNode>() : children;
    }

    //创建一个根节点
    public static TreeNode createRoot() {
        // Has a null value; the adapter lists the root's children as top-level rows and never
        // shows the root itself.
        return new TreeNode(null);
    }

    public long getId() {
        return id;
    }

    public int getLevel() {
        return level;
    }

    public TreeNode getParent() {
        return parent;
    }

    public Object getValue() {
        return value;
    }

    public boolean hasChildren() {
        return children.size() > 0;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isMarked() {
        return marked;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setParent(TreeNode parent) {
        this.parent = parent;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }
}
