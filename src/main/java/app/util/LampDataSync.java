/*
 * Syncs the current pin's lamp data with the server. A sync first fetches the server's version
 * number. If that is higher than the version in LightPrefs, the data is downloaded through
 * DownloadObserver. Otherwise the callback succeeds and, when upload is enabled, local data is
 * uploaded with its version raised by one. Each network step is retried once before the error
 * reaches the callback. The pin's sync-tip flag and the loading dialog are updated as results
 * arrive.
 */
package app.util;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.base.BaseActivity;
import com.melrotia.bluetooth.light.model.LampData;
import com.melrotia.bluetooth.light.model.Pins;

import app.callback.ApiClient;
import app.callback.RequestConfig;
import app.callback.ResultCallback;
import app.callback.RetrofitObserver;
import com.google.gson.GsonBuilder;
import io.reactivex.functions.Consumer;

import java.util.HashMap;
import java.util.Map;

public class LampDataSync {

    /**
     * Given a new random value each time a sync starts.
     */
    private static String syncFlag = "";

    /**
     * flag marks the request as already retried; the request key is the current pin's data.
     */
    static void download(final BaseActivity context, final int serverVersion,
                         final ResultCallback<String> callback, final boolean flag, final boolean uploadFlag) {
        Map<String, String> params = new HashMap<>();
        params.put("flag", AppInfo.getFlag());
        ApiClient.getInstance().getData(new RequestConfig<String>()
                .setParams(params)
                .setKey(Pins.getInstance().getCurrentPin().getData())
                .setCallback(new DownloadObserver(null, callback, serverVersion, flag, context, uploadFlag)));
    }

    /**
     * flag marks a retry, uploadFlag allows uploading on failure or when the server is not newer,
     * and isWakeMode only adds a toast.
     */
    private static void fetchServerVersion(final BaseActivity context, final ResultCallback<String> callback, final boolean flag
            , final boolean uploadFlag, final boolean isWakeMode) {
        Map<String, String> params = new HashMap<>();
        params.put("flag", AppInfo.getFlag());
        String pinData = Pins.getInstance().getCurrentPin().getData();
        LogHelper.logInfo("syncData()--pinData", pinData);
        ApiClient.getInstance().fetchVersion(new RequestConfig<String>()
                .setParams(params)
                .setKey(pinData)
                .setCallback(new RetrofitObserver<String>(context) {
                    @Override
                    public void onNext(String version) {
                        LogHelper.logInfo("syncData()", "获取版本信息成功");
                        Pins.getInstance().getCurrentPin().setShowSyncTip(false);
                        LoadingDialog.dismiss();
                        super.onNext(version);

                        // The version text is handed on as is; parsing and the compare happen in
                        // handleServerVersion.
                        handleServerVersion(context, version, callback, uploadFlag);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The first failure repeats the request once with flag set to true.
                        if (!flag) {
                            LogHelper.logError(e, "syncData()", " 获取版本信息失败--->重试");
                            super.onError(e);
                            fetchServerVersion(context, callback, true, uploadFlag, isWakeMode);
                        } else {
                            super.onError(e);
                            LogHelper.logError(e, "syncData()", " 重试获取版本信息失败--->操作--->上传");
                            // Both branches report the error and may upload; the only difference
                            // is the toast shown in wake mode when an activity is present.
                            if (context != null) {
                                if (isWakeMode) {
                                    context.showToastResId(R.string.sync_down_error);
                                }
                                callback.onError("获取版本信息失败", (Exception) e);
                                retryUpload(uploadFlag);
                            } else {
                                callback.onError("获取版本信息失败", (Exception) e);
                                retryUpload(uploadFlag);
                            }
                        }
                    }
                }));

    }

    private static void handleServerVersion(BaseActivity context, String versionStr,
                                            ResultCallback<String> callback, boolean uploadFlag) {
        // Read before parsing so the catch block can still upload with the current local version.
        final int localVersion = LightPrefs.getLocalDataVersion();
        int serverVersion;
        try {
            Pins.getInstance().getCurrentPin().setShowSyncTip(false);
            LoadingDialog.dismiss();
            // Non-numeric text such as "" or "1.0" throws here and is reported as a bad server
            // version.
            serverVersion = Integer.parseInt(versionStr);
        } catch (Exception e) {
            LogHelper.logError(e, "syncData()", "服务器版本信息错误");
            callback.onError("服务器版本信息错误", e);
            if (uploadFlag) uploadLocalData(localVersion);
            return;
        }
        // Example: server 5, local 3, so the data is downloaded and DownloadObserver later stores
        // 5 as the local version.
        if (serverVersion > localVersion) {
            LogHelper.logInfo("syncData()", "serverVersion: " + serverVersion + " > localVersion: " + localVersion + " = ",
                    (serverVersion > localVersion) + "--->下载");
            download(context, serverVersion, callback, false, uploadFlag);
        } else {
            // Reached when the server is equal or older, e.g. server 3 and local 3; the callback
            // gets the raw version string.
            callback.onSuccess(versionStr);
            // Quiet syncs never upload here; they only log when the versions match.
            if (!uploadFlag) {
                if (serverVersion == localVersion) {
                    LogHelper.logInfo("syncData()", "serverVersion: " + serverVersion + " == localVersion: " + localVersion + " = ",
                            (serverVersion == localVersion) + "--->不上传");
                }
            } else {
                LogHelper.logInfo("syncData()", "serverVersion: " + serverVersion + " > localVersion: " + localVersion + " = ",
                        (serverVersion > localVersion) + "--->上传");
                // Example: local 3 uploads the current data as version 4.
                uploadLocalData(localVersion);
            }

        }
    }

    /**
     * Full sync: uploads when the server is not newer or when fetching the version fails twice.
     */
    public static void startSync(final BaseActivity context, final ResultCallback<String> callback) {
        syncFlag = RandomGenerator.generate(2, 10);
        fetchServerVersion(context, callback, false, true, false);
    }

    /**
     * Quiet sync: same version check and download, but no upload on any path.
     */
    public static void startSyncQuiet(final BaseActivity context, final ResultCallback<String> callback) {
        syncFlag = RandomGenerator.generate(2, 9);
        fetchServerVersion(context, callback, false, false, false);
    }

    /**
     * The raised version is stored before anything is sent, so it stays raised even if the upload
     * later fails. Example: local 7 saves and sends 8. If buildLampData fills nothing, the saved
     * text is loaded asynchronously and uploaded instead.
     */
    static void uploadLocalData(final int localVersion) {
        final int version = localVersion + 1;
        LightPrefs.setLocalDataVersion(version);
        final LampData data = new LampData();
        boolean hasFetchData = LampDataStore.buildLampData(data);
        if (hasFetchData) {
            // Serialized with exposed fields only, matching how downloads are parsed, and saved
            // locally before sending.
            String finalData = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(data);
            LampDataStore.saveLampData(finalData);
            uploadData(version, finalData);
        } else {
            LampDataStore.loadLampData(new Consumer<String>() {
                @Override
                public void accept(String s) throws Exception {
                    uploadData(version, s);
                }
            });
        }
    }

    /**
     * Sends the pin, the data, the version and app identifiers; the reply only drives the sync tip
     * and the loading dialog.
     */
    private static void uploadData(final int localVersion, String finalData) {
        Map<String, String> params = new HashMap<>();
        LogHelper.logLongDebug("syncData()--data==", finalData);
        params.put("pin", Pins.getInstance().getCurrentPin().getData());
        params.put("data", finalData);
        params.put("version", localVersion + "");
        params.put("flag", AppInfo.getFlag());
        params.put("appVer", AppInfo.getAppVersion());
        LogHelper.logInfo("syncData()--upload上传的版本==", localVersion + "," + "pinData=" + Pins.getInstance().getCurrentPin().getData());
        LogHelper.logInfo("syncData()--upload上传的数据==", new GsonBuilder().create().toJson(params));
        ApiClient.getInstance().putData(new RequestConfig<String>()
                .setParams(params)
                .setCallback(new RetrofitObserver<String>(null) {
                    @Override
                    public void onNext(String s) {
                        // A reply of "-1" counts as rejected and turns the sync tip on; any other
                        // reply clears it.
                        if (s.equals("-1")) {
                            Pins.getInstance().getCurrentPin().setShowSyncTip(true);
                            LoadingDialog.dismiss();
                            LogHelper.logWarn("upload 失败 localVersion", s, localVersion);
                        } else {
                            Pins.getInstance().getCurrentPin().setShowSyncTip(false);
                            LoadingDialog.dismiss();
                            LogHelper.logInfo("upload 成功", s, "localVersion", localVersion);
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        // A network failure also leaves the sync tip showing.
                        Pins.getInstance().getCurrentPin().setShowSyncTip(true);
                        LoadingDialog.dismiss();
                        LogHelper.logError(e, "upload 失败 localVersion", localVersion);
                    }

                }));

    }

    private static void retryUpload(boolean uploadFlag) {
        // Uses whatever version is stored now, which uploadLocalData then raises by one.
        if (uploadFlag) uploadLocalData(LightPrefs.getLocalDataVersion());
    }

    /**
     * 调用 syncWithActivity(null) 走同步数据逻辑
     */
    public static void sync() {
        syncWithActivity(null);
    }

    /**
     * Both outcomes only dismiss the activity's loading dialog; a null activity is allowed and
     * does nothing.
     */
    public static void syncWithActivity(final BaseActivity context) {
        startSync(context, new ResultCallback<String>() {
            @Override
            public void onSuccess(String s) {
                if (context != null) {
                    context.dismissLoadingDialog();
                }
            }

            @Override
            public void onError(String errMsg, Exception e) {
                if (context != null) {
                    context.dismissLoadingDialog();
                }
            }
        });
    }
}
