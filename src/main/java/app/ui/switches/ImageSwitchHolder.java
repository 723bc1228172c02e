/*
 * Shows a switch with no keys as a row holding its group name and a picture. In bind, only type
 * "166" swaps in a specific image, and other types leave the image view as it is.
 */
package app.ui.switches;

import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.model.Switche;

public class ImageSwitchHolder extends SwitchViewHolder<Switche> {

    public TextView deviceIdText;
    public ImageView switchImage;

    public ImageSwitchHolder(View itemView) {
        super(itemView);

        deviceIdText = itemView.findViewById(R.id.tv_switch_deviceId);
        switchImage = itemView.findViewById(R.id.switch_image);

    }

    @Override
    void bind(int position, Switche switche, SparseBooleanArray selectedItems) {
        setGroupName(deviceIdText, switche);

        if(switche.getType().equals("166")){
            switchImage.setImageResource(R.drawable.ic_iws102);
        }
    }


}
