/*
 * Holds the tab name TextView found in a tab view, so the tab text can be set without looking it
 * up again.
 */
package app.adapter;

import android.view.View;
import android.widget.TextView;

import com.Xone.bluetooth.light.R;

/**
 * 标签切换的控件缓存
 */
public class TabViewHolder {
    public TextView tabNameView;

    public TabViewHolder(View view) {
        tabNameView = view.findViewById(R.id.tv_tab_name);
    }
}
