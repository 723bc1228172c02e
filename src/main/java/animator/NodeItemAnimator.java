package animator;

import androidx.recyclerview.widget.DefaultItemAnimator;

/**
 * The animator of the tree rows (TreeView): the RecyclerView defaults, fading rows in and out as
 * nodes expand and collapse.
 */
public class NodeItemAnimator extends DefaultItemAnimator {
}
