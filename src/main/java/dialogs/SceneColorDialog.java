/*
 * Shows a dialog that cannot be cancelled, with two number pickers for brightness and color, each
 * ranging from 0 to 100, and hands the picked values to a listener when OK is pressed. Callers go
 * through Builder, which creates the dialog, sets the picker ranges and any starting values,
 * attaches the listener and returns the dialog from build() without showing it. When the app runs
 * under one specific package name, the color row is hidden and only brightness is reported,
 * through onBrightnessConfirm.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.widget.NumberPickerView;

public class SceneColorDialog extends Dialog {
    private Context mContext;
    private OnColorConfirmListener mListener;
    private NumberPickerView npBrigtness;
    private NumberPickerView npColor;
    private LinearLayout llColor;
    private Button btnOk;


    /**
     * Maps the indices 0 to 3 to the values 20, 50, 75 and 100, and is rebuilt at the start of
     * every initView call.
     */
    private SparseIntArray presetColors;
    private boolean bHideColor = false;

    /**
     * Must run after bHideColor is set, because both the hidden color row and the OK button's
     * choice of callback depend on it. Each call inflates the layout again and rebinds every view
     * field.
     */
    private void initView(Context context) {
        initPresets();
        mContext = context;
        // The cast throws ClassCastException unless the context is an Activity. The dialog is 100
        // pixels narrower than the default display.
        int width = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth() -100;

        View contentView = LayoutInflater.from(mContext).inflate(R.layout.layout_dialog_sc, null);
        setContentView(contentView, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));


        llColor = findViewById(R.id.ll_scColor);
        npBrigtness = findViewById(R.id.np_scBri);
        npColor = findViewById(R.id.np_scColor);
        btnOk = findViewById(R.id.btn_scOk);

        if(bHideColor){
            llColor.setVisibility(View.GONE);
        }

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    if(bHideColor) {
                        mListener.onBrightnessConfirm(npBrigtness.getValue());
                    }else{
                        mListener.onConfirm(npBrigtness.getValue(), npColor.getValue());
                    }
                }
                dismiss();
            }
        });

        // Back presses and outside touches are both ignored, so the OK button, which always
        // dismisses, is the only way to close the dialog.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    private void initPresets() {
        presetColors = new SparseIntArray();
        presetColors.put(0, 20);
        presetColors.put(1, 50);
        presetColors.put(2, 75);
        presetColors.put(3, 100);
    }

    @Override
    public void dismiss() {
        // A dismiss call while the dialog is not showing, such as a second call or one made before
        // show, is ignored.
        if (isShowing()) {
            super.dismiss();
        }
    }

    private SceneColorDialog(Context context) {
        // The delegated constructor has already run initView with bHideColor still false. The flag
        // is set here and initView runs again, so the hidden color row takes effect from the
        // second inflation.
        this(context, R.style.customDialog);
        if(context.getApplicationInfo().packageName.equals("com.keystone.smartloop.light3")) {
            bHideColor = true;
        }
        initView(context);
    }

    public SceneColorDialog(Context context, int themeResId) {
        super(context, themeResId);
        initView(context);
    }

    public interface OnColorConfirmListener {
        void onConfirm(int brightness, int color);
        void onBrightnessConfirm(int brightness);
    }

    public static class Builder {
        private SceneColorDialog dialog;

        public Builder(Context context) {
            dialog = new SceneColorDialog(context);
            // The ranges are set here, before any setBrightness or setColor call on this builder,
            // so starting values apply to pickers that already span 0 to 100.
            dialog.npBrigtness.setMinValue(0);
            dialog.npBrigtness.setMaxValue(100);
            dialog.npColor.setMinValue(0);
            dialog.npColor.setMaxValue(100);
        }

        public SceneColorDialog build() {
            return dialog;
        }

        public Builder setListener(OnColorConfirmListener listener) {
            dialog.mListener = listener;
            return this;
        }

        public Builder setBrightness(int b) {
            dialog.npBrigtness.setValue(b);
            return this;
        }

        public Builder setColor(int c) {
            dialog.npColor.setValue(c);
            return this;
        }

    }


}
