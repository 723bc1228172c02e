package app.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;

/**
 * Header holder for item_nearby_devices_check_header. All three views must exist there, because
 * bindHeaderViewHolder in NearbyDeviceAdapter uses each of them unconditionally.
 */
public class MeshHeaderViewHolder extends RecyclerView.ViewHolder {

    public TextView meshNameView;
    public TextView qrCodeNameView;
    public Button connectButton;

    public MeshHeaderViewHolder(View itemView) {
        super(itemView);
        initViews(itemView);
    }

    private void initViews(View view) {
        this.meshNameView = (TextView) view.findViewById(R.id.tv_meshName);
        this.qrCodeNameView = (TextView) view.findViewById(R.id.tv_QRCodeName);
        this.connectButton = (Button) view.findViewById(R.id.btn_connect_mesh);

    }
}
