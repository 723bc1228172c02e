/*
 * Adapter for a grid of Scene tiles, each with an icon, a name and an optional delete marker. The
 * constructor picks a theme from the application package name. getView combines that theme with
 * scene.isSelect() to choose the background and icon tint. It then either sets the icon directly
 * for a few fixed scene ids or hands off to bindScene, which maps the icon through SceneIconTable
 * and manages the delete marker. The caller shares checkedIds, and setCheckable switches the
 * marker mode.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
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

public class SceneGridAdapter extends BaseAdapter {
    private Context context;
    /**
     * The constructor leaves exactly one of these true: defaultTheme, unless the package name
     * matches one of the two cases in the switch.
     */
    private boolean eliteTheme, nicorTheme, defaultTheme;
    private List<Scene> scenes;
    /**
     * Ids of scenes marked for deletion, compared with contains() against getScnID(). A null list
     * counts as nothing marked.
     */
    private List<String> checkedIds;
    private LayoutInflater inflater;
    private boolean  checkable;

    public SceneGridAdapter(List<Scene> scene2s, Context context, List<String> checkedIds, boolean isSetting){
        this.eliteTheme =false;
        this.nicorTheme =false;
        this.defaultTheme =false;
        this.context = context;
        this.scenes = scene2s;
        this.checkedIds = checkedIds;
        this.checkable = isSetting;
        this.inflater = LayoutInflater.from(context);
        defaultTheme=true;
        String idStr = context.getApplicationInfo().packageName;
        // Any package name other than the two cases keeps defaultTheme.
        switch (idStr) {
            case "com.melrotia.elite.bluetooth.light3":
                eliteTheme = true;
                defaultTheme = false;
                break;
            case "com.melrotia.nicor.bluetooth.light3":
                nicorTheme = true;
                defaultTheme = false;
                break;
        }
    }

    /**
     * 绑定场景
     * @param holder
     * @param scene
     */
    public void bindScene(SceneItemHolder holder, Scene scene) {
        // 1. 绑定场景图标
        holder.sceneIcon.setImageDrawable(UiUtils.getDrawable(context, SceneIconTable.getSceneIcon(scene.getIcon())));
        // 2. 是否显示可删除标记
        if (checkable) {
            // Both branches below set the selected flag, so a recycled view never keeps the
            // previous scene's mark.
            holder.deleteTag.setVisibility(View.VISIBLE);
            // 3. 是否选中将删除的场景
            if (null != checkedIds && checkedIds.contains(scene.getScnID())) {
                holder.deleteTag.setSelected(true);
            } else {
                holder.deleteTag.setSelected(false);
            }
        } else {    // 隐藏可删除标记
            // With checkable off, the marker is GONE, so it takes no space in the tile.
            holder.deleteTag.setVisibility(View.GONE);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 1. 非空判断
        SceneItemHolder holder;
        if (null == convertView) {
            // New views get a holder stored as the tag; recycled views reuse the one found in
            // their tag.
            convertView = inflater.inflate(R.layout.item_scene_grid_default, parent, false);
            // 3. 绑定ViewHolder
            holder = new SceneItemHolder(convertView);
            convertView.setTag(holder);
        } else {
            // 2. 获取ViewHolder
            holder = (SceneItemHolder) convertView.getTag();
        }
        Scene scene = scenes.get(position);
        // Every branch sets both the background and the tint, so a recycled tile never keeps the
        // other state's look.
        if (scene.isSelect()) {
            if (defaultTheme) {
                convertView.setBackgroundResource(R.drawable.shape_scene_selected);
                holder.sceneIcon.setColorFilter(Color.WHITE);
            } else if (eliteTheme) {
                convertView.setBackgroundResource(R.drawable.shape_scene_selected);
                holder.sceneIcon.setColorFilter(Color.BLACK);
            } else if (nicorTheme) {
                convertView.setBackgroundResource(R.drawable.shape_scene_selected);
                holder.sceneIcon.setColorFilter(Color.WHITE);
            } else {
                convertView.setBackgroundColor(UiUtils.getTintedColor(context, R.attr.custom_attr_app_scene_grid_select_bg_color));
                holder.sceneIcon.setColorFilter(Color.WHITE);
            }
        } else {
            if (defaultTheme) {
                convertView.setBackgroundResource(R.drawable.shape_scene_normal);
                holder.sceneIcon.setColorFilter(UiUtils.getAppColor(R.color.theme_color));
            } else if (eliteTheme) {
                convertView.setBackgroundResource(R.drawable.shape_scene_normal);
                holder.sceneIcon.setColorFilter(Color.BLACK);
            } else if (nicorTheme) {
                convertView.setBackgroundColor(UiUtils.getTintedColor(context, R.attr.custom_attr_app_scene_grid_normal_bg_color));
                holder.sceneIcon.setColorFilter(Color.WHITE);
            } else {
                convertView.setBackgroundColor(UiUtils.getTintedColor(context, R.attr.custom_attr_app_scene_grid_normal_bg_color));
                holder.sceneIcon.setColorFilter(Color.WHITE);
            }
        }
        // The label's selected state mirrors the scene's, so its styling follows selection too.
        holder.statusDesc.setSelected(scene.isSelect());
        holder.statusDesc.setText(scene.getScnName());
        // 4. 绑定场景
        if (Integer.parseInt(scene.getScnID()) == 1 || Integer.parseInt(scene.getScnID()) == 2 || Integer.parseInt(scene.getScnID()) == 0xffff)
        {
            // Reached when the scene id, parsed as a decimal int, is 1, 2 or 0xffff (65535). Here
            // getIcon() is parsed as a drawable resource id directly instead of going through
            // SceneIconTable. The delete marker is always hidden, so these scenes can't be marked.
            // A non-numeric id throws NumberFormatException.
            holder.sceneIcon.setImageDrawable(UiUtils.getDrawable(context, Integer.parseInt(scene.getIcon())));
            holder.deleteTag.setVisibility(View.GONE);
        }else {
            bindScene(holder, scene);
        }
        return convertView;
    }
    /** 是否可选 */
    public void setCheckable(boolean checkable) {
        // Nothing is refreshed here; the new mode shows only when getView runs again, for example
        // after notifyDataSetChanged().
        this.checkable = checkable;
    }

    @Override
    public int getCount() {
        return scenes.size();
    }

    @Override
    public Object getItem(int position) {
        return scenes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * 场景视图容器
     *
     */
    class SceneItemHolder {
        private TextView statusDesc;
        private ImageView sceneIcon;
        private ImageView deleteTag;

        public SceneItemHolder(View view) {
            statusDesc = (TextView) view.findViewById(R.id.item_tv_status_desc);
            sceneIcon = (ImageView) view.findViewById(R.id.item_iv_scene);
            deleteTag = (ImageView) view.findViewById(R.id.scene_delete_tag);
            // For one package name the icon gets an initial image. Every getView call replaces it,
            // so it only shows until the first bind.
            if (context.getApplicationInfo().packageName.equals("com.keystone.smartloop.light3")) {
                sceneIcon.setImageResource(R.drawable.icon_scene_all_on_selected);
            }
        }
    }
}
