package nodeview;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.tree.TreeNode;
import app.tree.TreeView;

/**
 * One row of a TreeView: its layout, the view that expands or collapses it (0: the whole row) and
 * how a node is shown in it.
 */
public abstract class BaseNodeViewHolder extends RecyclerView.ViewHolder {

    protected TreeView treeView;

    public BaseNodeViewHolder(View itemView) {
        super(itemView);
    }

    public abstract int getLayoutId();

    public int getClickViewId() {
        return 0;
    }

    public abstract void bind(TreeNode node, boolean expanded);

    public void attach(TreeView treeView) {
        this.treeView = treeView;
    }

    /** Called at the end of every bind. */
    public void onBound(TreeNode node) {
    }
}
