package d7;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;

/**
 * A row of the scene rotation list (item_scene_rotate): icon, name, fade and hold times, the
 * one-based play order, the row itself and the handle that starts a drag.
 */
public class SceneViewHolder extends RecyclerView.ViewHolder {
    public ImageView ivIcon;
    public TextView tvName;
    public TextView tvFadeTime;
    public TextView tvDuration;
    public TextView tvIndex;
    public View itemLayout;
    public View dragHandle;

    public SceneViewHolder(View itemView) {
        super(itemView);
        ivIcon = itemView.findViewById(R.id.iv_icon);
        tvName = itemView.findViewById(R.id.tv_name);
        tvFadeTime = itemView.findViewById(R.id.tv_fadeTime);
        tvDuration = itemView.findViewById(R.id.tv_durationTime);
        tvIndex = itemView.findViewById(R.id.tv_index);
        itemLayout = itemView.findViewById(R.id.ll_item);
        dragHandle = itemView.findViewById(R.id.iv_drag);
    }
}
