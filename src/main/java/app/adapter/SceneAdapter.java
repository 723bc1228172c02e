/*
 * BaseAdapter for a list of scenes, each row showing the scene icon, its name and a delete button.
 * Rows are recycled through a SceneRowHolder stored as the view's tag. A tap on delete hands the
 * row position to the DeleteListener, which carries out any removal.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.model.Scene;
import com.melrotia.bluetooth.light.model.SceneIconTable;

import java.util.List;

import app.util.UiUtils;

public class SceneAdapter extends BaseAdapter {
    private Context context;
    private DeleteListener listener;
    private List<Scene> scenes;

    public SceneAdapter(Context context, List<Scene> scenes, DeleteListener deleteListener) {
        this.context = context;
        this.scenes = scenes;
        this.listener = deleteListener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        SceneRowHolder holder;
        // The first use inflates the row and caches its views in the tag; recycled rows reuse the
        // cached holder instead of looking the views up again.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.sequence_add_scene_item_layout, viewGroup, false);
            holder = new SceneRowHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (SceneRowHolder) convertView.getTag();
        }
        Scene scene = scenes.get(position);
        // A null entry rebinds nothing, so the recycled row keeps its previous content and click
        // handler.
        if (scene != null) {
            // The scene's icon value is mapped to a drawable resource through SceneIconTable.
            holder.iconView.setImageDrawable(UiUtils.getDrawable(context, SceneIconTable.getSceneIcon(scene.getIcon())));
            holder.nameView.setText(scene.getScnName());

            holder.deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is captured at bind time, so after the list changes the adapter
                    // must be refreshed for handlers to carry current positions.
                    listener.onDeleteClick(position);
                }
            });
        }
        return convertView;
    }

    @Override
    public int getCount() {
        return scenes == null ? 0 : scenes.size();
    }

    @Override
    public Object getItem(int i) {
        return scenes.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the ID, so IDs change whenever rows move.
        return i;
    }

    public interface DeleteListener {
        void onDeleteClick(int position);
    }

    static class SceneRowHolder {
        private final ImageView deleteView;
        private final TextView nameView;
        private final ImageView iconView;

        public SceneRowHolder(View convertView) {
            iconView = convertView.findViewById(R.id.iv_seq);
            nameView = convertView.findViewById(R.id.tv_seq_name);
            deleteView = convertView.findViewById(R.id.iv_seq_delete);
        }
    }
}
