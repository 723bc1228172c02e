/*
 * Shows a supplied bitmap with a title and one of two captions in a dialog that back press or an
 * outside touch can close. All content is fixed in the constructor, so a new image needs a new
 * instance; show and dismiss only toggle visibility.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.Xone.bluetooth.light.R;

import app.util.UiUtils;

public class QrCodeDialog {
    private Context context;
    private int dialogWidth;
    private Dialog dialog;
    private ImageView qrImage;
    private TextView qrTextView;
    private LayoutInflater inflater;
    private TextView titleView;

    public QrCodeDialog(Context context, String title, Bitmap bitmap, int errorType) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        // Requires an Activity context; the width is the display width minus 180 pixels.
        dialogWidth = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth() - 180;
        initView(bitmap, title, errorType);
    }

    private void initView(Bitmap bitmap, String title, int errorType) {
        View view = inflater.inflate(R.layout.layout_dialog_qr_code, null);
        qrImage = view.findViewById(R.id.imgQrCode);
        qrTextView = view.findViewById(R.id.tvQrCode);
        titleView = view.findViewById(R.id.tv_title);
        titleView.setText(title);
        qrImage.setImageBitmap(bitmap);
        // errorType 0 picks one caption, and every other value picks the other.
        String text = UiUtils.getString2(context, errorType == 0 ? R.string.icon_qr_high : R.string.icon_qr_little);
        qrTextView.setText(text);
        dialog = new Dialog(context, R.style.customDialog);
        dialog.setContentView(view, new ViewGroup.LayoutParams(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
    }

    public void dismiss() {
        // Does nothing when the dialog is not showing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void show() {
        dialog.show();
    }
}
