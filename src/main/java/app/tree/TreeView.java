/*
 * Wraps a TreeNode root in a lazily built RecyclerView with a linear layout and a TreeNodeAdapter,
 * and relays adapter events to an OnNodeClickListener. getRecyclerView must run before expandNode,
 * because the adapter is only created there, while notifyDataChanged does nothing until then.
 */
package app.tree;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import animator.NodeItemAnimator;
import nodeview.NodeViewFactory;
import tree.TreeUtils;

public class TreeView {

    private RecyclerView recyclerView;

    private TreeNodeAdapter adapter;

    private NodeViewFactory factory;

    private RecyclerView.ItemAnimator itemAnimator;

    private boolean enabled = true;

    private TreeNode root;

    private Context context;

    private OnNodeClickListener listener;

    public TreeView(TreeNode root, Context context, NodeViewFactory factory, OnNodeClickListener listener) {
        this.root = root;
        this.context = context;
        this.factory = factory;
        this.listener = listener;
        // The factory is required; a null one throws before any view is built.
        if (this.factory == null) {
            throw new IllegalArgumentException("You must assign a BaseNodeViewFactory!");
        }
    }

    private RecyclerView createRecyclerView() {
        RecyclerView recyclerView = new RecyclerView(context);
        // With split motion events disabled, touches are not sent to two rows at once.
        recyclerView.setMotionEventSplittingEnabled(false);
        // Falls back to NodeItemAnimator when none is set; whichever animator is used must be a
        // SimpleItemAnimator, because the next line casts it to turn off change animations.
        recyclerView.setItemAnimator(itemAnimator == null ? new NodeItemAnimator() : itemAnimator);
        ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        adapter = new TreeNodeAdapter(context, root, factory, new TreeNodeAdapter.OnNodeListener() {

            @Override
            public void onNodeClick(TreeNode node) {
                listener.onNodeClick(node);
            }

            @Override
            public void onNodeViewClick(TreeNode node, View view) {
                listener.onNodeViewClick(node,view);
            }

            @Override
            public void onNodeSelected(TreeNode node) {
                listener.onNodeSelected(node);
            }
        });
        // Set before setAdapter so every holder created later is attached to this view.
        adapter.setTreeView(this);
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }

    public void expandAll(){
        if (root == null) return;
        // After TreeUtils.uncheckAll updates the node flags, the visible rows are rebuilt from
        // them.
        TreeUtils.uncheckAll(root);
        notifyDataChanged();
    }

    //获得放耀节点的view
    public RecyclerView getRecyclerView() {
        // Built on the first call and reused after; the adapter is created at the same time.
        if (recyclerView == null) {
            this.recyclerView = createRecyclerView();
        }
        return this.recyclerView;
    }

    //通知刷新界面
    public void notifyDataChanged() {
        if (this.recyclerView != null) {
            TreeNodeAdapter adapter = (TreeNodeAdapter)this.recyclerView.getAdapter();
            adapter.refreshAll();
        }
    }

    public interface OnNodeClickListener {

        void onNodeClick(TreeNode node);

        void onNodeViewClick(TreeNode node, View holderView);

        void onNodeSelected(TreeNode node);
    }

    public void expandNode(TreeNode node) {
        adapter.expandNode(node);
    }

    public TreeNode getSelectedNode() {
        // Delegates to TreeUtils.findFirstSelectable on the root; the adapter's selection records
        // are not consulted.
        return TreeUtils.findFirstSelectable(root);
    }
}
