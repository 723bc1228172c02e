package holder;

import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;

/**
 * A row of the factory parameter list (item_params_edit): the name and chosen value, and, while
 * the row is open, the value picker and the save button.
 */
public class ParamsViewHolder extends RecyclerView.ViewHolder {
    public TextView nameText;
    public TextView valueText;
    public View editLayout;
    public NumberPicker valuePicker;
    public Button saveButton;

    public ParamsViewHolder(View itemView) {
        super(itemView);
        nameText = itemView.findViewById(R.id.tv_params_name);
        valueText = itemView.findViewById(R.id.tv_params_value);
        editLayout = itemView.findViewById(R.id.ll_params_edit);
        valuePicker = itemView.findViewById(R.id.np_params_value);
        saveButton = itemView.findViewById(R.id.btn_params_save);
    }
}
