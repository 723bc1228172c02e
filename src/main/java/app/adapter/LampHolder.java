/*
 * Base row holder that looks up a lamp row's container, icons, name, selection checkbox and three
 * brightness bars by id. The lookups happen once, when the holder is created, and the views are
 * exposed as public fields for binders and subclasses to fill.
 */
package app.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.widget.HorizontalProgressBar;

public class LampHolder extends RecyclerView.ViewHolder {
    /**容器*/
    public RelativeLayout container;
    public ImageView typeIcon,stateIcon,autoIcon,rssiIcon;
    /**灯名*/
    public TextView nameText;

    /**顶部灯光*/
    public HorizontalProgressBar topBrightness;
    /**底部灯光*/
    public HorizontalProgressBar bottomBrightness;
    /**灯光亮度*/
    public HorizontalProgressBar brightness;
    /**多选*/
    public CheckBox selectCheck;


    /**
     * findViewById returns null for any id the inflated layout lacks. So for a given layout, some
     * of these fields may be null, and code using them must allow for that.
     */
    public LampHolder(View itemView) {
        super(itemView);
        container = itemView.findViewById(R.id.rl_content);
        typeIcon = itemView.findViewById(R.id.iv_lampType);
        stateIcon = itemView.findViewById(R.id.iv_lampState);
        autoIcon = itemView.findViewById(R.id.iv_lampAuto);
        rssiIcon = itemView.findViewById(R.id.iv_rssi_level);
        selectCheck = itemView.findViewById(R.id.check_isSelect);

        topBrightness = itemView.findViewById(R.id.progress_topBrightness);
        bottomBrightness = itemView.findViewById(R.id.progress_bottomBrightness);
        brightness = itemView.findViewById(R.id.progress_brightness);
        nameText = itemView.findViewById(R.id.tv_lampName);
    }


}
