/*
 * Shows a dialog that cannot be cancelled by the user while a lamp receives an OTA update. It
 * displays lamp images, the lamp name, an old-to-new version text, block progress text, a progress
 * bar and a cancel button. The constructors are private, so a Builder creates the dialog and
 * inflates its layout at once, and the setters fill those views before build hands back that same
 * instance. Progress can also be pushed through the Handler returned by getHandler. getNewVersion
 * returns the version recorded by setVersionChange, or an empty string if it was never set.
 */
package ota;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Xone.bluetooth.light.R;

import app.util.LogHelper;
import app.util.UiUtils;

/**
 * 灯OTA自动更新时对话框
 */
public class OtaDialog extends Dialog {
    //灯图片
    private ImageView lampStateView;
    //灯类型图标
    private ImageView lampTypeView;
    //ota进度提示
    private TextView otaProgressText;
    private ProgressBar progressBar;
    //灯名称，版本号
    private TextView lampNameText,lampVersionText;
    //取消按钮
    private Button cancelButton;
    private Context context;
    //新的版本号
    private String targetVersion = "";
    private OtaDialog(Context context) {
        this(context, R.style.customDialog);
    }

    private OtaDialog(Context context, int theme) {
        super(context, theme);
        initViews(context);
    }
    private void initViews(Context context) {
        this.context = context;
        // The context must be an Activity or the cast throws ClassCastException. The content is
        // laid out 180 pixels narrower than the display width.
        int width = ((Activity)context).getWindowManager().getDefaultDisplay().getWidth();
        View dialogView = LayoutInflater.from(this.context).inflate(R.layout.layout_dialog_ota,null);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(width - 180,ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(dialogView,layoutParams);
        // These lookups only succeed after setContentView, so they must stay below it.
        lampTypeView = (ImageView) findViewById(R.id.iv_lampType);
        lampStateView = (ImageView) findViewById(R.id.iv_lampState);
        otaProgressText = (TextView) findViewById(R.id.tv_ota_progress);
        lampNameText = (TextView) findViewById(R.id.tv_lampName);
        lampVersionText = (TextView) findViewById(R.id.tv_lampVersion);
        progressBar =(ProgressBar) findViewById(R.id.progressBar_update);
        cancelButton = (Button) findViewById(R.id.btn_cancelUpdate);
        //点击，滑动边界不消失，不能因滑动消失
        this.setCanceledOnTouchOutside(false);
        // Touching outside and pressing back both leave the dialog open, so only an explicit
        // dismiss closes it.
        this.setCancelable(false);
    }

    //Handler接收更新状态消息
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 19:
                    //更新ota进度
                    updateProgress(msg.arg1);
                    break;
                case 5:
                    //ota完成
                    LogHelper.logObject("OTA完成了");
                    break;
            }
        }
    };

    @Override
    public void dismiss() {
        // Dismissing a dialog that is not showing does nothing, and its pending messages are kept.
        if (this.isShowing()){
            super.dismiss();
            //移除
            handler.removeCallbacksAndMessages(null);
        }
    }

    //builder方式
    public static class Builder{
        private OtaDialog dialog;
        public Builder(Context context){
            // The dialog is created here, so each setter changes it directly, and build returns
            // the same instance however many times it is called.
            dialog = new OtaDialog(context);
        }

        //灯名称
        public Builder setLampName(String name){
            if (!UiUtils.isEmpty(name)){
                dialog.lampNameText.setText(name);
            }
            return this;
        }
        //版本变化
        public Builder setVersionChange(String oldVersion,String newVersion){
            // Both versions must be non-empty; otherwise neither the version text nor the target
            // version changes.
            if (!UiUtils.isEmpty(oldVersion)&&!UiUtils.isEmpty(newVersion)){
                dialog.targetVersion = newVersion;
                dialog.lampVersionText.setText(oldVersion+"→"+newVersion);
            }
            return this;
        }
        //升级进度文本
        public Builder setProgressText(int curBlock,int totalBlock){
            // The format string resource receives the current block first and the total block
            // count second.
            dialog.otaProgressText.setText(String.format(UiUtils.getAppString(R.string.ota_progress),curBlock,totalBlock));
            return this;
        }
        //构建
        public OtaDialog build(){
            return dialog;
        }
        //取消升级监听
        public Builder setCancelClickListener(View.OnClickListener listener){
            dialog.cancelButton.setOnClickListener(listener);
            return this;
        }
        public Builder setLampStateImage(int resId){
            dialog.lampStateView.setImageResource(resId);
            return this;
        }
        public Builder setLampTypeImage(int resId){
            dialog.lampTypeView.setImageResource(resId);
            return this;
        }
        public Builder setProgress(int progress){
            dialog.progressBar.setProgress(progress);
            return this;
        }
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * 获取更新后的版本
     */
    public String getNewVersion(){
        return targetVersion;
    }

    /**
     * 更新进度
     */
    public void updateProgress(int progress){
        progressBar.setProgress(progress);
    }
}
