/*
 * Binds a list of scenes to RecyclerView rows, showing each scene's icon, name, fade and duration
 * times as minutes and seconds, a one-based index and its selected state. Clicks, long clicks and
 * drag-handle touches go to a SceneActionListener along with the holder's current adapter
 * position. Drag reordering swaps list entries and their stored indexes, and dismissal removes
 * entries, both editing the given list in place.
 */
package com.melrotia.bluetooth.light.activity.demo;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.model.Scene;
import com.melrotia.bluetooth.light.model.SceneIconTable;

import d7.ItemTouchAdapter;
import d7.SceneViewHolder;

import java.util.Collections;
import java.util.List;

import app.util.UiUtils;
import app.util.LogHelper;

public class SceneListAdapter extends RecyclerView.Adapter<SceneViewHolder> implements ItemTouchAdapter {

    /**
     * Held as passed in, without copying, so moves and removals here change the caller's list too.
     */
    private List<Scene> scenes;

    private SceneActionListener listener;

    public SceneListAdapter(List<Scene> scenes, SceneActionListener listener) {
        this.scenes = scenes;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(final SceneViewHolder holder, int position) {
        // The scene is looked up through the holder's current adapter position, not through the
        // position argument.
        Scene scene = this.scenes.get(holder.getAdapterPosition());
        holder.ivIcon.setImageDrawable(UiUtils.getDrawable(TelinkLightApplication.getInstance(), SceneIconTable.getSceneIcon(scene.getIcon())));
        holder.tvName.setText(scene.getScnName());
        // Times are stored in milliseconds and split into whole minutes and leftover seconds;
        // 125000 ms shows as 2 and 5.
        holder.tvFadeTime.setText(String.format(UiUtils.getAppString(R.string.scene_fade_time2), (scene.getFadeTime() / 1000L / 60L),
                (scene.getFadeTime() / 1000L % 60L)));
        holder.tvDuration.setText(String.format(UiUtils.getAppString(R.string.scene_duration_time2), (scene.getDurationTime() / 1000L / 60L),
                (scene.getDurationTime() / 1000L % 60L)));
        // The stored index is zero-based but shown one-based, so index 0 displays as "1".
        holder.tvIndex.setText((scene.getIndex() + 1) + "");
        holder.itemLayout.setSelected(scene.isSelect());

        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens, so it stays correct after drags
                // have moved this row.
                listener.onItemClick(v, holder.getAdapterPosition());

            }
        });

        holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return listener.onItemLongClick(v, holder.getAdapterPosition());
            }
        });

        // Touching the drag handle starts a drag of this row
        holder.dragHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                listener.onStartDrag(holder);
                // Returning false leaves the touch unconsumed, so other handling of the event
                // still runs.
                return false;
            }
        });
    }

    @Override
    public SceneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_scene_rotate, parent, false);
        return new SceneViewHolder(view);
    }

    @Override
    public boolean onItemDismiss(int position) {
        scenes.remove(position);
        notifyItemRemoved(position);
        return true;

    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // The two scenes trade index values before trading places; moving from 2 to 3 gives the
        // scene at 2 index 3 and the scene at 3 index 2.
        scenes.get(fromPosition).setIndex(toPosition);
        scenes.get(toPosition).setIndex(fromPosition);
        Collections.swap(this.scenes, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        LogHelper.logInfo("fromPosition", fromPosition, "toPosition", toPosition);
        // Every row between the two positions, inclusive, is rebound so its shown number
        // refreshes; moving from 5 to 3 rebinds rows 3 to 5, a start of 3 and a count of 3.
        notifyItemRangeChanged(fromPosition > toPosition ? toPosition : fromPosition, Math.abs(fromPosition - toPosition) + 1);
        return true;
    }

    @Override
    public int getItemCount() {
        return this.scenes.size();
    }

    /**
     * The host implements these callbacks to handle row taps and to start a drag from the handle.
     */
    public interface SceneActionListener {
        void onItemClick(View v, int pos);

        boolean onItemLongClick(View v, int pos);

        void onStartDrag(RecyclerView.ViewHolder viewHolder);
    }
}
