/*
 * A dialog with a spinning image and an optional message that neither back press nor outside
 * touches can close. The spin animation is loaded and started on every show and cleared on
 * dismiss, so each showing runs a fresh animation.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.Xone.bluetooth.light.R;

public class LoadingDialog extends Dialog {

    private ImageView loadingImage;
    private TextView messageView;
    private Context context;

    public LoadingDialog(Context context) {
        // Uses the loading theme when no theme is given.
        this(context, R.style.loadingDialog);
    }

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
        init(context);
    }

    private void init(Context mContext) {
        LayoutInflater mInflater = LayoutInflater.from(mContext);
        View view = mInflater.inflate(R.layout.layout_loading_dialog, null);
        setContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // These lookups go through the dialog, so they must follow setContentView or they return
        // null.
        loadingImage = findViewById(R.id.iv_loading);
        messageView = findViewById(R.id.tv_message);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public void setMessage(CharSequence message) {
        // Null or empty hides the message view instead of leaving a blank line.
        if (message != null && message.length() > 0) {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(message);
            messageView.invalidate();
        } else {
            messageView.setVisibility(View.GONE);
            messageView.invalidate();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Clears the animation attached in show, so the next show attaches a new one.
        loadingImage.clearAnimation();
    }

    @Override
    public void show() {
        super.show();
        // Loaded anew on each show; the linear interpolator keeps the speed constant through each
        // cycle.
        Animation mAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_loading);
        if (mAnimation != null) {
            LinearInterpolator lin = new LinearInterpolator();
            mAnimation.setInterpolator(lin);
            loadingImage.setAnimation(mAnimation);
            mAnimation.start();
        }
    }
}
