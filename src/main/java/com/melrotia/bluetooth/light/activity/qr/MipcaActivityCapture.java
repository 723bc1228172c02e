/*
 * Scans a QR code and returns its text to the calling activity. Text comes either from the live
 * camera view, through the scan delegate, or from a picked photo decoded on a background thread.
 * Both paths end in onScanQRCodeSuccess, which vibrates and then either shows a failure toast or
 * sets RESULT_OK with "qr_code_result" and finishes. The camera runs between onStart and onStop,
 * and onDestroy disposes any pending decode and closes its dialog.
 */
package com.melrotia.bluetooth.light.activity.qr;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.LogHelper;
import app.util.UiUtils;

import io.reactivex.functions.Consumer;

import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerActivity;
import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zxing.QRCodeDecoder;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.base.BaseActivity;

import io.reactivex.schedulers.Schedulers;

import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

/**
 * 二维码扫描界面
 */
public class MipcaActivityCapture extends BaseActivity implements QRCodeView.Delegate {

    private LinearLayout pictureLayout;
    private LinearLayout flashLayout;
    private QRCodeView scanView;
    private TextView flashText;

    private ProgressDialog progressDialog;
    /**
     * Tracks the flashlight state so setFlashOn can skip repeat calls and the click handler can
     * toggle it.
     */
    private boolean flashOn = false;
    /**
     * Kept so onDestroy can dispose a photo decode that is still running.
     */
    private Disposable decodeDisposable;

    @Override
    public int getLayoutId() {
        return R.layout.activity_capture;
    }

    @Override
    public void loadData() {
        super.loadData();
    }

    @Override
    public void initViews() {
        titleTextView.setText(R.string.qrCode_scan);
        addButton.setVisibility(View.GONE);

        flashLayout = findViewById(R.id.line_open_flash);
        pictureLayout = findViewById(R.id.line_open_picture);
        flashText = findViewById(R.id.tv_open_flash);

        scanView = (ZXingView) findViewById(R.id.zxingview);
        // Registers this activity to receive scan results and camera-open errors from the view.
        scanView.setDelegate(this);
    }

    @Override
    public void onCameraAmbientBrightnessChanged(boolean isDark) {

    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        vibrate();

        if (TextUtils.isEmpty(result)) {
            showToast(UiUtils.getString2(this, R.string.scan_fail));
        } else {
            Intent resultIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("qr_code_result", result);
            LogHelper.logInfo("扫描到的pin", result);
            resultIntent.putExtras(bundle);
            // The caller gets the text under "qr_code_result" in the returned intent.
            this.setResult(RESULT_OK, resultIntent);
            finish();
        }
    }

    private void setFlashOn(boolean on) {//开关闪光灯
        // Skips the work when the flash is already in the requested state, so the light and the
        // label stay in step.
        if (on == flashOn) return;

        flashOn = on;
        if(on){
            scanView.openFlashlight();
            flashText.setText(getResources().getString(R.string.close_flash));
        }else{
            scanView.closeFlashlight();
            flashText.setText(getResources().getString(R.string.open_flash));
        }
    }

    private void vibrate() {
        // Vibrates for 200 ms, using VibrationEffect on API 26 and later and the older overload
        // below it; nothing happens if the service is missing.
        Vibrator vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
        if(vibrator != null){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(200);
            }
        }

    }

    @Override
    public void initListeners() {
        super.initListeners();
        flashLayout.setOnClickListener(this);
        pictureLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.line_open_flash:
                setFlashOn(!flashOn);
                break;

            case R.id.line_open_picture:
                // Opens the photo picker for a single image with request code 100, which
                // onActivityResult checks.
                startActivityForResult(new BGAPhotoPickerActivity.IntentBuilder(this)
                                .cameraFileDir(null)
                                .maxChooseCount(1)
                                .selectedPhotos(null)
                                .pauseOnScroll(false)
                                .spanCount(2)
                                .rootDirName("MyQRCode")
                                .build(),
                        100);
                break;


        }


    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Scanning restarts for any returned result, including a cancelled picker.
        scanView.startSpotAndShowRect();


        // Only an OK result for request 100 is decoded, using the first selected path.
        if (resultCode == RESULT_OK && requestCode == 100) {
            List<String> photoSelect = BGAPhotoPickerActivity.getSelectedPhotos(data);
            final String imagePath = photoSelect.get(0);
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(UiUtils.getString2(this, R.string.scanning));
            // The dialog can't be cancelled, so it stays up until the decode emits.
            progressDialog.setCancelable(false);
            progressDialog.show();

            decodeDisposable = Observable.create(new ObservableOnSubscribe<String>() {

                @Override
                public void subscribe(ObservableEmitter<String> e) throws Exception {
                    // Decodes the same file a second time if the first attempt is empty. If both
                    // are empty it emits "", which onScanQRCodeSuccess turns into the failure
                    // toast.
                    String result = QRCodeDecoder.syncDecodeQRCode(imagePath);
                    if(TextUtils.isEmpty(result)){
                        result = QRCodeDecoder.syncDecodeQRCode(imagePath);
                        if(TextUtils.isEmpty(result)){
                            e.onNext("");
                        }else {
                            e.onNext(result);
                        }

                    }else {
                        e.onNext(result);
                    }

                }
            }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new Consumer<String>() {
                @Override
                public void accept(String s) throws Exception {
                    progressDialog.dismiss();
                    onScanQRCodeSuccess(s);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Disposal comes first, so a late decode result can't reach the dialog or scan view after
        // they are torn down.
        if (decodeDisposable != null) decodeDisposable.dispose();
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        scanView.onDestroy();
        super.onDestroy();


    }

    @Override
    protected void onStart() {
        super.onStart();
        // Started in onStart and stopped in onStop, so the camera runs only while the screen is
        // visible.
        scanView.startCamera();
        scanView.startSpotAndShowRect();
        scanView.showScanRect();

        // Tints the scan-line drawable with the color from the theme attribute before the scan box
        // uses it.
        Drawable drawable = UiUtils.tintDrawable(this, UiUtils.getDrawable(this, R.drawable.qr_scan_line), ColorStateList.valueOf(UiUtils.getTintedColor(this, R.attr.custom_attr_app_qrcode_scan_box_image_tint_color)));
        scanView.getScanBoxView().setCustomScanLineDrawable(drawable);

    }

    @Override
    protected void onStop() {
        scanView.stopCamera();
        super.onStop();

    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        // When the camera can't open, the dialog offers a button that opens system settings; the
        // second button has no listener.
        showOptionDialog(UiUtils.getString2(this,R.string.prompt),
                getResources().getString(R.string.no_permission),
                UiUtils.getString2(this,R.string.go_setting),
                UiUtils.getString2(this,R.string.I_know),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                        startActivity(intent);
                    }
                }, null);

        LogHelper.logWarn("Exception 没有相机权限");



    }
}
