package com.melrotia.bluetooth.light.base;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import callbacks.ActivityCallbacks;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.activity.IdShowActivity;
import com.melrotia.bluetooth.light.activity.MainActivity;
import com.melrotia.bluetooth.light.activity.timer.TimerActionActivity;

import dialogs.CommonDialog;
import dialogs.LoadingDialog;

import app.util.ActivityStack;
import app.util.ActivityStack2;
import app.util.UiUtils;

public abstract class BaseActivity extends AppCompatActivity implements ActivityCallbacks, View.OnClickListener {

    public TextView titleTextView;
    public TextView confirmTextView;
    public TextView cancelTextView;

    public ImageButton addButton;
    public ImageButton backButton;
    public ImageButton editButton;

    public final String simpleName = getClass().getSimpleName();
    private CommonDialog alertDialog;
    private LoadingDialog loadingDialog;


    /**
     * init views
     */
    public void initViews() {
    }

    /**
     * init listeners
     */
    public void initListeners() {
    }

    public void loadData() {
    }

    /**
     * show option dialog
     *
     * @param title        dialog title
     * @param info         dialog content
     * @param cancelText   cancel text
     * @param okText       OK text
     * @param cancelClick  cancel click listener
     * @param okClick      OK click listener
     */
    public void showOptionDialog(String title, String info, String cancelText, String okText,
                                 View.OnClickListener cancelClick, View.OnClickListener okClick) {
        showAlertDialog(title, null, info, cancelText, okText,
                cancelClick, okClick, false, null, false, -1, null, null);
    }

    /**
     * show info dialog
     *
     * @param title  dialog title
     * @param info   dialog content info
     * @param okText OK text
     */
    public void showInfoDialog(String title, String info, String okText) {
        showAlertDialog(title, null, info, null, okText, null,
                null, false, null, false, -1, null, null);
    }

    /**
     * show download progress info
     */
    public void showDownloadDialog(String title, String updateInfo, int progress) {
        showAlertDialog(String.format(UiUtils.getString2(this, R.string.downloading), title), null, null, null, null,
                null, null, false, updateInfo, true, progress, null, null);
    }

    /**
     * show prompt info
     */
    public void showPromptDialog(String info,
                                 String okText,
                                 boolean progressTextVisible,
                                 int progress) {
        showAlertDialog(String.format(UiUtils.getString2(this, R.string.prompt)), null, info, null, okText,
                null, null, false, null, progressTextVisible, progress, null, null);
    }

    /**
     * show dialog
     */
    private void showAlertDialog(String title, String subtitle, String info, String cancelText, String okText,
                                 View.OnClickListener cancelClick, View.OnClickListener okClick, boolean cancelable,
                                 String updateInfo, boolean progressTextVisible, int progress,
                                 String inputHint, String inputContent) {
        dismissAlertDialog();
        alertDialog = new CommonDialog(this);
        alertDialog.setTitle(title);
        alertDialog.setSubTitle(subtitle);
        alertDialog.setMessage(info);
        alertDialog.setCancelText(cancelText);
        alertDialog.setOkText(okText);
        alertDialog.setCancelClick(cancelClick);
        alertDialog.setOKClick(okClick);
        alertDialog.setCancelable(cancelable);
        alertDialog.setUpdateInfo(updateInfo);
        alertDialog.setProgressTextVisible(progressTextVisible);
        alertDialog.showProgress(progress);
        alertDialog.setInputHint(inputHint);
        alertDialog.setInputText(inputContent);
        if (!isFinishing()) {
            alertDialog.show2();
        }
    }

    public void dismissAlertDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    /**
     * toast info
     *
     * @param msg content
     */
    public void showToast(String msg) {
        UiUtils.showToastMessage(TelinkLightApplication.getInstance(), msg);
    }

    /**
     * toast id
     *
     * @param id res params  R.string.id
     */
    public void showToastResId(int id) {
        UiUtils.showToastById(TelinkLightApplication.getInstance(), id);
    }

    /**
     * toast message
     *
     * @param msg content
     */
    public void showToastMessage(String msg) {
        UiUtils.showToastMessage(TelinkLightApplication.getInstance(), msg);
    }

    /**
     * init title bar
     */
    public void initTitleBar() {
        backButton = (ImageButton) findViewById(R.id.title_iv_back);
        titleTextView = (TextView) findViewById(R.id.title_tv_head);
        cancelTextView = (TextView) findViewById(R.id.title_tv_cancel);

        addButton = (ImageButton) findViewById(R.id.title_iv_add);
        editButton = (ImageButton) findViewById(R.id.title_iv_edit);
        confirmTextView = (TextView) findViewById(R.id.title_tv_confirm);

        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    public void navigateTo(Class<?> tClass) {
        startActivityWithExtras(tClass, null);
    }

    /**
     * starting activity with bundle
     *
     * @param tClass target activity
     * @param bundle bundle
     */
    public void startActivityWithExtras(Class<?> tClass, Bundle bundle) {
        Intent it = new Intent();
        it.setClass(this, tClass);
        if (bundle != null) {
            it.putExtras(bundle);
        }
        startActivity(it);
    }

    /**
     * apply app theme
     */
    public void applyTheme() {
        setTheme(R.style.AppDefaultTheme);
        // this package uses its own status bar color
        if (getApplicationInfo().packageName.equals("com.NorluxAs.bluetooth.light")) {
            getWindow().setStatusBarColor(UiUtils.getAppColor(R.color.bar_bg));
        }
    }

    public void showPermissionDeniedDialog() {
        showInfoDialog(UiUtils.getString2(this, R.string.permission_denied), UiUtils.getString2(this, R.string.permission_denied_tip), UiUtils.getString2(this, R.string.I_know));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // 主题设置应该放在setContentView之前，否则不起作用
        applyTheme();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_base_activity);
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.content_container);
        View view = getLayoutInflater().inflate(getLayoutId(), null);
        frameLayout.addView(view);
        ActivityStack.getInstance().register(this);
        initTitleBar();
        initContent();
        initViews();
        initListeners();
        loadData();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * show dialog with confirm and cancel button
     *
     * @param title           dialog title
     * @param info            dialog info
     * @param input           the default text on the input box
     * @param output          the output on the input box
     * @param cancelText      cancel text
     * @param okText          confirm
     * @param cancelClickLater cancel click listener
     * @param okClickLater     ok click listener
     */
    public void showConfirmDialog(String title, String info, String input, String output,
                                  final String cancelText, final String okText,
                                  View.OnClickListener cancelClickLater, View.OnClickListener okClickLater) {
        showAlertDialog(title, "", info, cancelText, okText, cancelClickLater,
                okClickLater, false, null, false, -1, input, output);
        if (alertDialog != null) {
            alertDialog.setAutoDismiss(false);
        }
    }

    /**
     * show loading dialog
     */
    public void showLoadingDialog() {
        if (null == loadingDialog || !loadingDialog.isShowing()) {
            loadingDialog = new LoadingDialog(this);
            loadingDialog.setMessage(null);
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }
    }

    public void showLoadingDialogWithMessage(String message) {
        if (null == loadingDialog) {
            loadingDialog = new LoadingDialog(this);
            loadingDialog.setMessage(message);
            loadingDialog.setCancelable(false);
        }
        if (loadingDialog.isShowing()) {
            dismissLoadingDialog();
        }
        loadingDialog.setMessage(message);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    /**
     * dismiss loading dialog
     */
    public void dismissLoadingDialog() {
        // Worker threads (exports, imports) call this too: the dialog's views are touched on the
        // main thread, at once when already on it.
        runOnUiThread(() -> {
            if (null != loadingDialog && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * show dialog with confirm button
     *
     * @param title           dialog title
     * @param info            dialog info
     * @param input           the default text on the input box
     * @param output          the output on the input box
     * @param cancelText      cancel text
     * @param okText          ok text
     * @param cancelClickLater cancel click listener
     * @param okClickLater     ok click listener
     */
    public void showPersistentDialog(String title, String info, String input, String output,
                                     final String cancelText, final String okText,
                                     View.OnClickListener cancelClickLater, View.OnClickListener okClickLater) {
        showAlertDialog(title, "", info, cancelText, okText, cancelClickLater,
                okClickLater, false, null, false, -1, input, output);
        if (alertDialog != null) {
            alertDialog.setInputNumeric();
            alertDialog.setAutoDismiss(false);
        }
    }

    /**
     * show dialog with confirm button
     *
     * @param title     dialog title
     * @param info      dialog info
     * @param btnString button string
     * @param okClick   ok click listener
     */
    public void showSingleButtonDialog(String title, String info, String btnString, final View.OnClickListener okClick) {
        showAlertDialog(title, null, info, null, btnString, null,
                okClick, false, null, false, -1, null, null);
    }

    public CommonDialog getAlertDialog() {
        return alertDialog;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        if (null != loadingDialog && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        ActivityStack.getInstance().unregister(this);
        if (ActivityStack2.currentActivity() == this) {
            ActivityStack2.popActivity();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View currentFocus = getCurrentFocus();
        if (imm != null && currentFocus instanceof EditText) {
            // hide the soft keyboard while an EditText has focus
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        if (!(this instanceof MainActivity) && !(this instanceof TimerActionActivity)) {
            if (!(this instanceof IdShowActivity)) {
                ActivityStack2.pushActivity(this);
            }
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onResume() {
        super.onResume();
        if (ActivityStack2.currentActivity() == this) {
            ActivityStack2.popActivity();
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

}
