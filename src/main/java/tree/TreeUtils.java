/*
 * Walks a TreeNode hierarchy to change expanded and selected flags and returns the affected nodes
 * in depth-first order, each child listed before its descendants. The collapse helpers gather the
 * children visible under expanded nodes while collapsing them. checkAndCollect expands a node and
 * gathers the children that become visible. The selection helpers push a selected state down to
 * descendants or up through ancestors. A node whose parent is null is treated as the root: it is
 * skipped when ancestors are updated and never returned by the search.
 */
package tree;

import app.tree.TreeNode;

import java.util.ArrayList;
import java.util.List;

public class TreeUtils {
    /**
     * 通过递归收起子节点
     * 该方法不会改变根节点自身的展开状态
     *
     * @param root 根节点，他的所有子节点将会被收起
     */
    public static void uncheckAll(TreeNode root) {
        // The root's own expanded flag is untouched, every child subtree is collapsed with the
        // flag set to true, and the lists collectChildren returns are discarded.
        if (root == null) {
            return;
        }
        for (TreeNode node : root.getChildren()) {
            collectChildren(node, true);
        }
    }


    /**
     * 收集子节点并收起
     * 会设置目标节点自身为未展开状态
     *
     * @param targetNode 目标节点，他的子节点将会被收集
     */
    public static List<TreeNode> uncheckAndCollect(TreeNode targetNode, boolean isUncheck) {
        // targetNode must not be null: collectChildren accepts null but the setExpanded call below
        // would throw. When isUncheck is false, only the target itself is collapsed.
        List<TreeNode> list = collectChildren(targetNode, isUncheck);
        //设置自身展开状态
        targetNode.setExpanded(false);
        return list;
    }


    /**
     * 展开目标节点并收集他的子节点
     * 已展开的子节点会被递归展开并收集
     *
     * @param targetNode  要展开的节点
     * @param selectChild 是否递归展开所有子节点，包括未展开的子节点
     */
    public static List<TreeNode> checkAndCollect(TreeNode targetNode, boolean selectChild) {
        List<TreeNode> list = new ArrayList<>();
        if (targetNode == null) {
            return list;
        }
        //设置展开
        targetNode.setExpanded(true);
        //没有子节点则直接返回
        if (targetNode.hasChildren()) {
            for (TreeNode node : targetNode.getChildren()) {
                list.add(node);
                //递归处理已展开的子节点，selectChild为true时处理所有子节点
                if (selectChild||node.isExpanded()) {
                    list.addAll(checkAndCollect(node, selectChild));
                }
            }
        }
        return list;
    }


    /**
     * 找到第一个选中的灯节点
     * （包括子节点，并且已选）
     */
    public static TreeNode findFirstSelectable(TreeNode targetNode) {
        TreeNode selectedNode = null;
        if (targetNode == null) {
            return null;
        }
        //排除root自身
        if (targetNode.isSelected() && targetNode.getParent() != null) {
            selectedNode = targetNode;
        }
        for (TreeNode node : targetNode.getChildren()) {
            //如果找到，直接返回
            if (selectedNode != null) {
                break;
            }
            selectedNode = findFirstSelectable(node);
        }
        return selectedNode;
    }


    /**
     * 递归收集指定节点树中的子节点
     *
     * @param currentNode   当前处理的节点
     * @param isSelectChild 是否收起当前节点及未展开的子节点树
     */
    private static List<TreeNode> collectChildren(TreeNode currentNode, boolean isSelectChild) {
        List<TreeNode> list = new ArrayList<>();
        if (currentNode == null) {
            return list;
        }

        //需要时收起当前节点
        if (isSelectChild) {
            currentNode.setExpanded(false);
        }
        for (TreeNode treeNode : currentNode.getChildren()) {
            list.add(treeNode);
            // Expanded children are recursed into; collapsed children are listed without their
            // descendants, and when isSelectChild is true their whole subtree is collapsed through
            // uncheckRecursively.
            if (treeNode.isExpanded()) {
                list.addAll(collectChildren(treeNode, isSelectChild));
            } else if (isSelectChild) {
                uncheckRecursively(treeNode);
            }
        }
        return list;
    }

    /**
     * 递归收起节点
     */
    private static void uncheckRecursively(TreeNode targetNode) {
        if (targetNode == null) {
            return;
        }
        targetNode.setExpanded(false);
        for (TreeNode treeNode : targetNode.getChildren()) {
            uncheckRecursively(treeNode);
        }
    }

    /**
     * 设置节点及其子孙节点的选中状态，并收集已展开部分的子节点
     *
     * @return 收集到的子节点
     */
    public static List<TreeNode> expandAndCollect(TreeNode targetNode, boolean isSelect) {
        List<TreeNode> list = new ArrayList<>();
        if (targetNode == null) {
            return list;
        }
        // The target's selected flag is set before the leaf check, so a leaf is updated and yields
        // an empty list.
        targetNode.setSelected(isSelect);
        if (!targetNode.hasChildren()) {
            return list;
        }
        if (targetNode.isExpanded()) {
            //选中已展开的节点
            for (TreeNode node : targetNode.getChildren()) {
                list.add(node);
                if (node.isExpanded()) {
                    list.addAll(expandAndCollect(node, isSelect));
                } else {
                    //递归设置选中
                    setExpandedRecursively(targetNode, isSelect);
                }
            }
        } else {
            //递归设置选中
            setExpandedRecursively(targetNode, isSelect);
        }
        return list;
    }


    /**
     * 递归设置节点及其所有子节点的选中状态
     */
    private static void setExpandedRecursively(TreeNode root, boolean isSelect) {
        if (root == null) {
            return;
        }
        // Sets the selected flag on the root and every descendant, with no return value.
        root.setSelected(isSelect);
        if (root.hasChildren()) {
            for (TreeNode node : root.getChildren()) {
                setExpandedRecursively(node,isSelect);
            }
        }
    }

    /**
     * 递归收集所有选中的或者取消选中的父节点
     *
     * @param targetNode 刚刚选中的或者取消选中的节点
     * @param isSelect   选中，或者取消选中
     */
    public static List<TreeNode> collectParents(TreeNode targetNode, boolean isSelect) {
        List<TreeNode> list = new ArrayList<>();
        if (targetNode == null) {
            return list;
        }
        TreeNode parent = targetNode.getParent();
        //根节点不参与判断
        if (parent != null && parent.getParent() != null) {
            // The count includes the target itself, whose new state the caller must already have
            // set.
            int selectCount = 0;
            List<TreeNode> childList = parent.getChildren();
            //遍历同一节点下的所有孩子节点，判断他们的父节点是否应该被选中
            for (TreeNode node : childList) {
                if (node.isSelected()) {
                    selectCount++;
                }
            }
            //根据子节点的选择状态，判断父节点选择状态
            if (isSelect && selectCount == childList.size()) {
                //如果同级结点都被选中，那么父节点也被选中，并继续向上判断
                parent.setSelected(true);
                list.add(parent);
                list.addAll(collectParents(parent, true));
            } else if (!isSelect && selectCount == childList.size() - 1) {
                //取消选中父节点，并继续向上判断
                parent.setSelected(false);
                list.add(parent);
                list.addAll(collectParents(parent, false));
            }
        }
        return list;
    }

}
