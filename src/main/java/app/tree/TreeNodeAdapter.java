/*
 * Shows a TreeNode hierarchy as a flat RecyclerView list of the visible nodes, built depth-first
 * so each node is followed by its descendants only when it is expanded. Row view types are node
 * levels, and a NodeViewFactory builds the matching holders. Clicking a row, or its designated
 * click view, toggles expansion by inserting or removing child rows in place. Checking a node's
 * checkbox acts like a radio button: every other row is deselected and collapsed, the list is
 * rebuilt, and the chosen node goes to the OnNodeListener.
 */
package app.tree;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import nodeview.BaseNodeViewHolder;
import nodeview.CheckableNodeViewHolder;
import nodeview.NodeViewFactory;
import tree.TreeUtils;

import java.util.ArrayList;
import java.util.List;

public class TreeNodeAdapter extends RecyclerView.Adapter {

    /**
     * Static, so every adapter instance reads and writes the same value; -1 means no selection has
     * been recorded.
     */
    public static int selectedPosition = -1; // 默认未选中

    private SparseBooleanArray selections; // 保存选框的状态

    private Context context;

    private TreeNode rootNode;

    private List<TreeNode> nodes;

    private NodeViewFactory factory;

    private OnNodeListener listener;

    /**
     * Given to the factory only so it can build a throwaway holder that reports its layout id
     * before the real row is inflated.
     */
    private View dummyView;

    private TreeView treeView;

    public TreeNodeAdapter(Context context, TreeNode rootNode, NodeViewFactory factory, OnNodeListener listener) {
        this.context = context;
        this.rootNode = rootNode;
        this.factory = factory;
        this.listener = listener;
        //创建一个虚拟view
        this.dummyView = new View(this.context);
        nodes = new ArrayList<>();
        selections = new SparseBooleanArray(); // 初始化选框状态

        //重建所有可见节点
        rebuildNodes();

        //初始化选中状态
        initSelection();
    }

    /**
     * Rebuilds from scratch; the root itself is skipped, and each of its children starts a
     * depth-first walk.
     */
    private void rebuildNodes() {
        nodes.clear();
        for (TreeNode node : rootNode.getChildren()) {
            collectNodes(nodes, node);
        }
    }


    /**
     * Records the selected flags of leaf rows by position and stops at the first row that has
     * children: with rows leaf, leaf, branch, leaf, only rows 0 and 1 are recorded, and the last
     * selected leaf among them sets selectedPosition.
     */
    private void initSelection() {
        if (nodes.size() > 0) {
            for(int i = 0; i < nodes.size(); i++) {
                if(nodes.get(i).hasChildren()){ // 如果存在子节点
                    return;
                }
                if(nodes.get(i).isSelected()){
                    selectedPosition = i; // 记录默认选择的位置
                    selections.put(i, true);
                } else {
                    selections.put(i, false);
                }
            }
        }
    }

    /**
     * 获得所有可见的节点
     */
    private void collectNodes(List<TreeNode> result, TreeNode node) {
        // Pre-order: a node is added before its children, so a parent always precedes its
        // descendants, and the children of a collapsed node are skipped at every depth.
        result.add(node);
        if (!node.hasChildren()) return;
        if (node.isExpanded()) {
            for (TreeNode n : node.getChildren()) {
                collectNodes(result, n);
            }
        }
    }

    private void insertNodes(int pos, List<TreeNode> list) {
        // Inserts right after the row at pos; a pos of -1 from indexOf, for a node not currently
        // shown, makes this do nothing.
        if (pos < 0 || pos > nodes.size() - 1) return;
        if (list != null) {
            nodes.addAll(pos + 1, list);
            notifyItemRangeInserted(pos + 1, list.size());
        }
    }

    private void toggleNode(TreeNode node) {
        node.setExpanded(!node.isExpanded());
        if(node.isExpanded()){
            expandNode(node);
        } else {
            collapseNode(node);
        }
    }

    private void removeNodes(int pos, List<TreeNode> list) {
        if (pos < 0 || pos > nodes.size() - 1) return;
        if (list != null) {
            // Removes by equality anywhere in nodes but reports one range starting at pos + 1,
            // which matches only when the removed rows sit directly below pos.
            nodes.removeAll(list);
            notifyItemRangeRemoved(pos + 1, list.size());
        }
    }

    private void refreshNodeChildren(TreeNode node, boolean checked){
        List<TreeNode> list = TreeUtils.expandAndCollect(node, checked);
        int pos = nodes.indexOf(node);
        if (pos != -1) {
            if (list.size() > 0) {
                // Redraws the node's row and the list.size() rows after it; a node at row 3 with 2
                // collected nodes redraws rows 3 to 5.
                notifyItemRangeChanged(pos, list.size() + 1);
            }
        }
    }

    private void refreshDescendants(TreeNode node, boolean checked){
        List<TreeNode> list = TreeUtils.collectParents(node, checked);
        if (list.size() > 0) {
            for (TreeNode n : list) {
                int pos = nodes.indexOf(n);
                if (pos != -1) {
                    notifyItemChanged(pos);
                }
            }
        }
    }


    public void collapseNode(TreeNode node) {
        if (node == null) return;
        List<TreeNode> list = TreeUtils.uncheckAndCollect(node,false);
        int pos = nodes.indexOf(node);
        removeNodes(pos, list);
    }

    public void expandNode(TreeNode node) {
        if (node == null) return;

        List<TreeNode> list = TreeUtils.checkAndCollect(node,false);
        int pos = nodes.indexOf(node);
        insertNodes(pos, list);
    }

    public void refreshAll(){
        //重建所有可见节点
        rebuildNodes();
        notifyDataSetChanged();
    }

    public void setNodeSelected(boolean selected, TreeNode node) {
        node.setSelected(selected);
        //刷新子节点的显示状态
        refreshNodeChildren(node, selected);

        //刷新上级节点的显示状态
        refreshDescendants(node, selected);
    }

    public interface OnNodeListener {

        void onNodeClick(TreeNode node);

        void onNodeViewClick(TreeNode node, View holderView);

        void onNodeSelected(TreeNode node);
    }

    @Override
    @SuppressLint("RecyclerView")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        View view = holder.itemView;

        final TreeNode node = nodes.get(position);

        // Every holder must be a BaseNodeViewHolder from the factory; rows are indented by level *
        // 25 pixels, so level 2 gets 50 pixels of left padding.
        final BaseNodeViewHolder itemHolder = (BaseNodeViewHolder)holder;

        //获得项目view距离左侧的边距
        view.setPadding(node.getLevel() * 25, 0, 0, 0);

        itemHolder.bind(node, node.isExpanded());

        // A holder that names a click view gets the expand toggle on that view only; otherwise the
        // whole row toggles, but only for visible nodes. The holder is rebound right after
        // toggling so its expanded look updates at once.
        if (itemHolder.getClickViewId() != 0) { //有点击子view需要绑定
            View clickView = view.findViewById(itemHolder.getClickViewId());
            if (clickView != null) {
                clickView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleNode(node);
                        itemHolder.bind(node, node.isExpanded());
                    }
                });
            }
        } else { //如果整个item都可以点
            if (node.isVisible()) { //当前node是可见的
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleNode(node);
                        itemHolder.bind(node, node.isExpanded());
                    }
                });

            }
        }

        if (itemHolder instanceof CheckableNodeViewHolder) {
            View checkBoxView = view.findViewById(((CheckableNodeViewHolder)itemHolder).getCheckBoxId());
            //有复选框需要绑定
            if (checkBoxView instanceof CheckBox) {
                final CheckBox cb = ((CheckBox)checkBoxView);
                // Detaching the listener before setChecked keeps the restore of node.isSelected()
                // from running the selection logic during bind.
                cb.setOnCheckedChangeListener(null);
                cb.setChecked(node.isSelected());
                cb.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @SuppressLint("NotifyDataSetChanged")
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Only the checked transition acts, and the click listener below makes
                        // every tap end checked, so tapping never clears the box.
                        if(isChecked){
                            for(int i = 0; i < nodes.size(); i++) {
                                if(node.equals(nodes.get(i))){
                                    selections.put(i, true); // 选中时更新选框状态
                                    nodes.get(i).setSelected(true); // 选中时更新选框状态
                                    nodes.get(i).setExpanded(true); // 选中时更新分支状态
                                } else{
                                    selections.put(i, false); // 未选中的选框全部更新为false
                                    nodes.get(i).setSelected(false); // 未选中的选框全部设置为未选中状态
                                    nodes.get(i).setExpanded(false); // 未选中的分支全部收起
                                }
                            }
                            // Rebuilds the rows from the new expanded flags and redraws them all,
                            // so a box checked before redraws unchecked.
                            refreshAll(); // 按分支状态重建可见节点
                            Log.d("TreeNodeAdapter", selectedPosition + "," + position);
                            // selections holds a key for each row 0..n-1 of the pre-rebuild list,
                            // so indexOfValue gives the checked node's index in that list.
                            selectedPosition = selections.indexOfValue(true); // 更新已选择的节点位置

                            // Runs after the rebuild, so its row lookups use the new list.
                            setNodeSelected(true, node);
                            ((CheckableNodeViewHolder)itemHolder).updateChecked(node, true);
                            listener.onNodeSelected(node);
                        }
                    }
                });

                checkBoxView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // CompoundButton toggles before calling this click listener, so a tap on a
                        // checked box is set back to checked here.
                        cb.setChecked(true);
                    }
                });
            } else {
                if (checkBoxView instanceof ImageView) {

                    // An ImageView in place of a checkbox only forwards the tap as onNodeClick and
                    // leaves the selection state alone.
                    checkBoxView.setOnClickListener(v -> onNodeViewClicked(node, v));
                }
            }

        }

        if (itemHolder instanceof CheckableNodeViewHolder) {
            View viewById = view.findViewById(((CheckableNodeViewHolder)itemHolder).getNodeViewId());
            listener.onNodeViewClick(node, viewById);
        }

        itemHolder.onBound(node);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(context);
        //根据viewType 来判断
        //获得该类型的节点的layout
        int layoutId = factory.createHolder(dummyView, viewType).getLayoutId();
        //创建节点对应的view
        View item = inflater.inflate(layoutId, parent, false);
        //创建viewHolder
        BaseNodeViewHolder viewHolder = factory.createHolder(item, viewType);

        // treeView must be set through setTreeView before any holder is created; TreeView does
        // this before it sets the adapter.
        viewHolder.attach(this.treeView);

        return viewHolder;
    }

    private void onNodeViewClicked(TreeNode node, View v) {
        listener.onNodeClick(node);
    }

    //获得节点数量
    @Override
    public int getItemCount() {
        return nodes == null ? 0 : nodes.size();
    }

    /**
     * Level doubles as view type, so the factory receives the node level as viewType in
     * onCreateViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        //返回当前节点类型
        return nodes.get(position).getLevel();
    }

    public void setTreeView(TreeView treeView) {
        this.treeView = treeView;
    }
}
