/*
 * Shows every SceneIconTable constant as a selectable icon tile and highlights the tile at
 * selectedPosition. The constructor fixes two style flags: selectedStyle is true and useBgFlag is
 * false. Those flags choose whether the highlight uses shape drawables with a tint or a themed
 * background colour. getItem returns the enum constant at a position, so positions follow the
 * enum's declaration order.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.model.SceneIconTable;

import app.util.UiUtils;

/**
 * 描述：自定义场景-选择图标适配器
 */
public class SceneIconAdapter extends BaseAdapter {
    /** 场景图标 */
    private SceneIconTable[] icons;
    /**
     * -1 means no selection, since no position matches it.
     */
    private int selectedPosition;
    private boolean useBgFlag;
    /**
     * When true, the item's inner container gets the selected/normal shape and the icon is tinted.
     * When false, useBgFlag chooses between a shape on the whole item view and a plain themed
     * colour on the container.
     */
    private boolean selectedStyle;
    private Context context;
    /**
     * 静态内部类
     *
     */
    static class IconViewHolder {
        private final ImageView iconView;
        private final LinearLayout container;

        /**
         * 1. 构造时，绑定视图
         *
         * @param view
         */
        public IconViewHolder(View view) {
            iconView = view.findViewById(R.id.scene_icon);
            container = view.findViewById(R.id.item_package);
        }
    }

    public SceneIconAdapter(Context context) {
        // values() fixes the order, so position n is always the n-th declared constant.
        icons = SceneIconTable.values();
        this.useBgFlag = false;
        this.context = context;
        this.selectedPosition = -1;
        this.selectedStyle = true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IconViewHolder holder;
        // 1. 如果条目布局没有初始化或用的是缓存的布局，进行创建并赋值
        if (null == convertView) {
            convertView = LayoutInflater.from(context).inflate(R.layout.scene_icon_select_item, parent, false);
            holder = new IconViewHolder(convertView);
            convertView.setTag(holder); // 2. 绑定ViewHolder
        } else {
            holder = (IconViewHolder) convertView.getTag(); // 3. 复用条目视图
        }

        // 4. 绑定图标
        SceneIconTable icon = icons[position];
        holder.iconView.setImageDrawable(UiUtils.getDrawable(context, icon.getValue()));
        if (selectedPosition == position) {
            // 选中图标
            if (selectedStyle) {
                holder.container.setBackgroundResource(R.drawable.shape_scene_selected);
                holder.iconView.setColorFilter(UiUtils.getAppColor(R.color.white));
            } else {
                if (useBgFlag) {
                    // This branch puts the shape on the whole item view rather than on the inner
                    // container, and tints the icon the same in both states.
                    convertView.setBackgroundResource(R.drawable.shape_scene_selected);
                    holder.iconView.setColorFilter(UiUtils.getAppColor(R.color.bg_color));
                } else {
                    holder.container.setBackgroundColor(UiUtils.getTintedColor(context, R.attr.custom_attr_app_scene_icons_grib_select_bg_color));
                }
            }
        } else {
            // 未选中图标
            if (selectedStyle) {
                holder.container.setBackgroundResource(R.drawable.shape_scene_normal);
                holder.iconView.setColorFilter(UiUtils.getAppColor(R.color.theme_color));
            } else {
                if (useBgFlag) {
                    convertView.setBackgroundResource(R.drawable.shape_scene_normal);
                    holder.iconView.setColorFilter(UiUtils.getAppColor(R.color.bg_color));
                } else {
                    holder.container.setBackgroundColor(UiUtils.getTintedColor(context, R.attr.custom_attr_app_scene_icons_grib_normal_bg_color));
                }
            }
        }
        return convertView;
    }

    /**
     * 设置选中的图标
     *
     * @param selectedPosition
     */
    public void setSelectedPosition(int selectedPosition) {
        // Does not redraw; the caller must call notifyDataSetChanged() for the highlight to move.
        this.selectedPosition = selectedPosition;
    }

    @Override
    public int getCount() {
        return icons.length;
    }

    @Override
    public Object getItem(int position) {
        return icons[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
