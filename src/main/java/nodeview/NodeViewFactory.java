package nodeview;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.Xone.bluetooth.light.R;

import app.tree.TreeNode;

/**
 * The rows of the contractor tree, by node level: 8 is a zone, a leaf that is picked with its
 * check box and shows a sync tip view; 0 to 7 are the folders above, which expand on a tap and,
 * where the user administers them (marked), offer an add button for a new zone.
 */
public class NodeViewFactory {

    public BaseNodeViewHolder createHolder(View view, int level) {
        return level == 8 ? new ZoneHolder(view) : new FolderHolder(view);
    }

    static class FolderHolder extends CheckableNodeViewHolder {
        private final ImageView arrowView;
        private final TextView nameView;
        private final ImageView addView;

        FolderHolder(View itemView) {
            super(itemView);
            arrowView = itemView.findViewById(R.id.tree_iv_arrow);
            nameView = itemView.findViewById(R.id.tree_tv_name);
            addView = itemView.findViewById(R.id.tree_iv_add);
        }

        @Override
        public int getLayoutId() {
            return R.layout.item_tree_folder;
        }

        @Override
        public int getCheckBoxId() {
            return R.id.tree_iv_add;
        }

        @Override
        public int getNodeViewId() {
            return 0;
        }

        @Override
        public void bind(TreeNode node, boolean expanded) {
            nameView.setText(String.valueOf(node.getValue()));
            arrowView.setImageResource(expanded ? R.drawable.chevron_down : R.drawable.chevron_right);
            arrowView.setVisibility(node.hasChildren() ? View.VISIBLE : View.INVISIBLE);
            addView.setVisibility(node.isMarked() ? View.VISIBLE : View.GONE);
        }
    }

    static class ZoneHolder extends CheckableNodeViewHolder {
        private final CheckBox checkBox;
        private final TextView nameView;

        ZoneHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.tree_cb_select);
            nameView = itemView.findViewById(R.id.tree_tv_name);
        }

        @Override
        public int getLayoutId() {
            return R.layout.item_tree_zone;
        }

        @Override
        public int getCheckBoxId() {
            return R.id.tree_cb_select;
        }

        @Override
        public int getNodeViewId() {
            return R.id.tree_sync_tip;
        }

        @Override
        public void bind(TreeNode node, boolean expanded) {
            nameView.setText(String.valueOf(node.getValue()));
        }

        @Override
        public void updateChecked(TreeNode node, boolean checked) {
            checkBox.setChecked(checked);
        }
    }
}
