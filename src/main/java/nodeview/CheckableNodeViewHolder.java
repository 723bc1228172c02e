package nodeview;

import android.view.View;

import app.tree.TreeNode;

/**
 * A row with a selection view: a CheckBox (picking the node) or an ImageView (a tap reported as a
 * node click), and a view handed to the listener on every bind (0: none).
 */
public abstract class CheckableNodeViewHolder extends BaseNodeViewHolder {

    public CheckableNodeViewHolder(View itemView) {
        super(itemView);
    }

    public abstract int getCheckBoxId();

    public abstract int getNodeViewId();

    /** Shows the node picked or not. */
    public void updateChecked(TreeNode node, boolean checked) {
    }
}
