/*
 * Attaches the given saved-state registry owner, or null, to this view as a tag.
 */
package viewtree

import android.view.View

import androidx.savedstate.R
import androidx.savedstate.SavedStateRegistryOwner

public fun View.setViewTreeSavedStateRegistryOwner(owner: SavedStateRegistryOwner?) {
    setTag(R.id.view_tree_saved_state_registry_owner, owner)
}
