/*
 * Caches the icon, status text and delete views of a scene row, so a RecyclerView adapter can bind
 * them without repeated lookups.
 */
package app.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;

public class SceneViewHolder extends RecyclerView.ViewHolder {
    public ImageView iconView;
    public TextView statusView;
    public ImageView deleteView;

    public SceneViewHolder(View itemView) {
        super(itemView);
        iconView = itemView.findViewById(R.id.item_iv_scene);
        statusView = itemView.findViewById(R.id.item_tv_status_desc);
        deleteView = itemView.findViewById(R.id.scene_delete_tag);
    }
}
