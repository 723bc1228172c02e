/*
 * Downloads an app update and installs it once the storage permission result arrives.
 * onPermissionResult picks a file name from the channel type and calls downloadApk; subscribing
 * opens the download dialog, progress callbacks feed percentages to it, and the response body is
 * copied to a file on an IO thread before ApkInstaller is called. Network or file errors show a
 * toast and close the dialog on the UI thread. The download subscription is kept in updateTask so
 * onDestroy can dispose it.
 */
package com.melrotia.bluetooth.light.base;

import android.os.Message;

import com.Xone.bluetooth.light.R;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import app.util.ApkInstaller;
import app.util.AppFiles;
import app.util.LogHelper;
import app.util.UiUtils;

import app.callback.ApiClient;
import app.callback.RequestConfig;
import app.callback.RetrofitObserver;

import dialogs.CommonDialog;

import okhttp3.ResponseBody;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * check app update
 */
public abstract class BaseCheckAppUpdateActivity extends BasePermissionActivity {
    public AtomicBoolean downloadRunning = new AtomicBoolean(false);
    public boolean checking = false;
    private String channelType;
    private String downloadUrl;
    private String versionName;
    private String appName;
    /**
     * Subscription of the running download, captured in onSubscribe; onDestroy disposes it so that
     * no more download callbacks arrive after the activity is gone.
     */
    private Disposable updateTask;

    /**
     * 下载Apk安装包文件
     */
    private void downloadApk(String url, final String dirPath, String apkName) {
        final String apkVersionCodeName = apkName;
        final String apkVersionCodeDirPath = dirPath;
        ApiClient.getInstance().download(new RequestConfig<ResponseBody>()
                .setUrl(url)
                .setCallback(new RetrofitObserver<ResponseBody>(null) {
                    @Override
                    public void onProgress(long contentLength, long currentLength) {
                        super.onProgress(contentLength, currentLength);
                        // Percentage from bytes received, e.g. 2,500,000 of 10,000,000 gives
                        // 250,000,000 / 10,000,000 = 25; multiplying before dividing keeps integer
                        // precision, and the long arithmetic holds large byte counts.
                        int progress = (int) (currentLength * 100 / contentLength);
                        updateDownloadProgress(progress);
                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {
                        super.onNext(responseBody);
                        // The body is handed to saveApkFile, which does the blocking copy on an IO
                        // scheduler thread rather than in this callback.
                        saveApkFile(responseBody, apkVersionCodeDirPath, apkVersionCodeName);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        onDownloadFailed(e);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        super.onSubscribe(d);
                        updateTask = d;
                        // Opens the download dialog at 0 percent as soon as the request is
                        // subscribed, so later progress updates find a showing dialog.
                        startDownload();
                    }
                }));
    }

    private void installApk(String localPath, String apkName) {
        // Closes the progress dialog before the saved file is handed to the installer.
        dismissAlertDialog();
        File file = new File(localPath, apkName);
        ApkInstaller.install(this, file);
    }

    /**
     * update download progress
     */
    private void updateDownloadProgress(int progress) {
        CommonDialog alertDialog = getAlertDialog();
        // Progress is dropped while no dialog is showing, e.g. after onDownloadFailed has
        // dismissed it.
        if (alertDialog != null && alertDialog.isShowing()) {
            Message msg = new Message();
            msg.what = 4;
            msg.arg1 = progress;
            // The percent goes to the dialog through its handler as a message with what 4 and arg1
            // set to the percent, rather than by setting views from this callback.
            alertDialog.getHandler().sendMessage(msg);
        }
    }

    @Override
    public void onPermissionResult(boolean hasPermission) {
        LogHelper.logInfo("onPermissionResult22222222222",hasPermission);
        if (hasPermission) {
            // Only channel types "M" and "O" start a download, each with its own name prefix:
            // version "1.2" on "M" gives Spiral2017_M_v1.2.apk. A denied permission or any other
            // channel value does nothing.
            switch (channelType) {
                case "M":
                    // The folder returned by AppFiles.getLogDirectory is also where the downloaded
                    // package is saved.
                    String fileDirName = AppFiles.getLogDirectory().getPath();
                    downloadApk(downloadUrl, fileDirName, "Spiral2017_M_v" + versionName + ".apk");
                    break;
                case "O":
                    fileDirName = AppFiles.getLogDirectory().getPath();
                    downloadApk(downloadUrl, fileDirName, "Spiral2017_O_v" + versionName + ".apk");
                    break;
            }
        }
    }

    /**
     * 保存文件到指定路径
     */
    private void saveApkFile(final ResponseBody response,
                             final String localPath,
                             final String apkName) {
        // Wraps the body in an Observable subscribed and observed on Schedulers.io(), so the
        // stream read and file write below stay off the main thread.
        Observable.create(new ObservableOnSubscribe<ResponseBody>() {
            @Override
            public void subscribe(ObservableEmitter<ResponseBody> observableEmitter) {
                observableEmitter.onNext(response);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new Consumer<ResponseBody>() {
                    @Override
                    public void accept(ResponseBody responseBody) {
                        InputStream is = null;
                        byte[] buf = new byte[4096];
                        int len;
                        FileOutputStream fos = null;
                        try {
                            // 下载文件存放的目录
                            File dir = new File(localPath);
                            // mkdir creates only the last level of the path; if the folder is
                            // still missing, opening the FileOutputStream throws and the catch
                            // reports failure.
                            if (!dir.exists()) {
                                dir.mkdir();
                            }
                            // 创建文件
                            final File file = new File(localPath, apkName);
                            final long total = responseBody.contentLength();
                            is = responseBody.byteStream();
                            fos = new FileOutputStream(file);
                            // Copies in 4096-byte chunks until read returns -1 at the end of the
                            // stream.
                            while ((len = is.read(buf)) != -1) {
                                fos.write(buf, 0, len);
                            }
                            fos.flush();
                            // 安装APK文件
                            installApk(localPath, apkName);
                        } catch (IOException e) {
                            e.printStackTrace();
                            LogHelper.logInfo("Exception1", e.toString());
                            // onDownloadFailed moves to the UI thread itself, so it can be called
                            // from this IO thread.
                            onDownloadFailed(e);
                        } finally {
                            // Both streams are closed on success and on failure; a failed close is
                            // also reported as a download failure.
                            try {
                                if (is != null)
                                    is.close();
                                if (fos != null)
                                    fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                                LogHelper.logInfo("Exception2", e.toString());
                                onDownloadFailed(e);
                            }
                        }
                    }
                });
    }

    /**
     * start download
     */
    private void startDownload() {
        showDownloadDialog(versionName, appName, 0);
    }

    /**
     * 显示下载失败
     */
    private void onDownloadFailed(final Throwable e) {
        // Runs on the UI thread because callers include the network error callback and the
        // IO-thread save step.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToastMessage(UiUtils.getAppString(R.string.download_fail));
                dismissAlertDialog();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing stops a download still in progress when the activity is destroyed.
        if (updateTask != null && !updateTask.isDisposed()) {
            updateTask.dispose();
        }
    }
}
