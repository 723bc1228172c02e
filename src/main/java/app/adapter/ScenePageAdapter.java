/*
 * RecyclerView adapter that feeds Scene tiles into a PageRecyclerView, showing each scene's icon
 * and name with the delete marker hidden. The adapter is itself the click listener for every item
 * view created in onCreateViewHolder. onClick finds the tapped item through the recycler and
 * forwards it to an optional ItemClickListener. reloadAdapter re-attaches the adapter to its
 * recycler and rebinds all items.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.model.Scene;
import com.melrotia.bluetooth.light.model.SceneIconTable;
import com.melrotia.bluetooth.light.widget.page.PageRecyclerView;

import java.util.List;

import app.util.UiUtils;

//网格分屏显示Adapter
public class ScenePageAdapter extends RecyclerView.Adapter<SceneViewHolder> implements View.OnClickListener{
	private final PageRecyclerView recyclerView;
	private final Context context;
	private final List<Scene> scenes;
	private ScenePageAdapter.ItemClickListener itemClickListener;
	
	public ScenePageAdapter(Context context, PageRecyclerView recyclerView, List<Scene> scenes, ScenePageAdapter.ItemClickListener itemClickListener) {
		this.context = context;
		this.recyclerView = recyclerView;
		this.scenes = scenes;
		this.itemClickListener = itemClickListener;
	}
	
	@SuppressLint("NotifyDataSetChanged")
	public void reloadAdapter() {
		// 重新关联列表并刷新全部数据
		recyclerView.setAdapter(this);
		notifyDataSetChanged();
	}
	
	// 显示数据
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onBindViewHolder(SceneViewHolder holder, int position) {
		
		Scene scene = scenes.get(position);
		holder.iconView.setVisibility(View.VISIBLE);
		holder.iconView.setImageDrawable(UiUtils.getDrawable(context, SceneIconTable.getSceneIcon(scene.getIcon())));
		holder.statusView.setText(scene.getScnName());
		// Always hidden; this adapter offers no delete mode.
		holder.deleteView.setVisibility(View.GONE);
	}
	
	// 创建视图
	@Override
	public SceneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(context).inflate(R.layout.item_scene_grid_default, parent, false);
		// One shared listener for all items; the position is looked up at click time, so recycled
		// views report their current item.
		view.setOnClickListener(this);
		return new SceneViewHolder(view);
	}
	
	@Override
	public void onClick(View v) {
		// This returns RecyclerView.NO_POSITION (-1) for a view that is not bound to an adapter
		// position, and that value is forwarded as is.
		int position = recyclerView.getChildAdapterPosition(v);
		if (itemClickListener != null) {
			itemClickListener.onItemClick(recyclerView,v,position);
		}
	}
	
	@Override
	public int getItemCount() {
		// A null scene list counts as empty, so nothing is bound.
		return scenes == null ? 0 : scenes.size();
	}
	
	/**
	 * 点击的条目回调
	 *
	 */
	public interface ItemClickListener {
		public void onItemClick(RecyclerView parent, View view, int position);
	}
}
