/*
 * Handles the reply to a lamp-data download. On success it turns unsigned-style -1 values back
 * into -1, swaps in the current pin, stores the data with its version and reports the text to the
 * callback. On the first failure it reissues the same download once, marked as retried. After a
 * second failure it either shows a continue/retry dialog or, with no activity, reports the error.
 * RetryClickListener reads this observer's fields to repeat the request.
 */
package app.util;

import android.content.Context;
import android.view.View;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.base.BaseActivity;
import com.melrotia.bluetooth.light.model.LampData;
import com.melrotia.bluetooth.light.model.Pins;

import app.callback.ResultCallback;
import app.callback.RetrofitObserver;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class DownloadObserver extends RetrofitObserver<String> {

    final ResultCallback callback;
    /**
     * Server version recorded as the local data version once the download has been stored.
     */
    final int version;
    /**
     * True on the second attempt, so a further failure goes to the dialog instead of another
     * automatic retry.
     */
    final boolean retried;
    final BaseActivity activity;
    /**
     * When set, choosing to continue after a failed download uploads the local data instead.
     */
    final boolean uploadOnFail;

    @Override
    public void onNext(String download) {
        LogHelper.logInfo("syncData()", "download 成功", download);
        Pins.getInstance().getCurrentPin().setShowSyncTip(false);
        LoadingDialog.dismiss();
        // Empty text ends here with an error, so onSuccess is not reached for it.
        if (UiUtils.isEmpty(download)) {
            LogHelper.logWarn("syncData()", "服务器数据信息为空", download);
            callback.onError("服务器数据信息为空", new Exception("服务器数据信息为空"));
            return;
        } else {
            // 兼容旧数据：把以无符号形式保存的 -1 还原
            if (download.contains("18446744073709551615")) download = download.replaceAll("18446744073709551615", "-1");
            // Both replacements work on the raw text before parsing, so every occurrence anywhere
            // in the body becomes -1.
            if (download.contains("4294967295")) download = download.replaceAll("4294967295", "-1");

            // Only fields carrying @Expose are read into LampData; a null result skips storing but
            // still falls through to onSuccess.
            LampData lampData = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(download, LampData.class);
            if (lampData != null) {
                // 以当前 pin 为准
                if (lampData.getPin() == null || "".equals(lampData.getPin())) {
                    //nothing to do
                } else {
                    String currentPin = Pins.getInstance().getCurrentPin().getData();
                    // The pin is rewritten in the raw JSON rather than by reserializing LampData,
                    // which keeps fields the exposed-only model would drop.
                    if (!lampData.getPin().equals(currentPin)) {
                        JsonObject json = JsonParser.parseString(download).getAsJsonObject();
                        json.addProperty("pin", currentPin);
                        download = json.toString();
                    }
                }

                // The version is saved together with the data so the next version check sees this
                // download as current.
                LightPrefs.setLocalDataVersion(version);
                LampDataStore.saveLampData(download);
                LampDataStore.parseLampData(download);
            }
        }
        callback.onSuccess(download);
    }

    @Override
    public void onError(Throwable e) {
        LogHelper.logError(e, "syncData() download 失败 localVersion", LightPrefs.getLocalDataVersion());
        if (!retried) {
            LogHelper.logError(e, "syncData()", "download 失败--->重试");
            super.onError(e);
            // The retry reuses the same callback, so the caller gets a single outcome covering
            // both attempts.
            LampDataSync.download(activity, version, callback, true, uploadOnFail);
        } else {
            super.onError(e);
            LogHelper.logError(e, "syncData()", "重试download 失败--->操作--->上传");
            if (activity != null) {
                activity.showOptionDialog(
                        UiUtils.getAppString(R.string.prompt),
                        UiUtils.getAppString(R.string.sync_down_error),
                        UiUtils.getAppString(R.string.go_on),
                        UiUtils.getAppString(R.string.try_again),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Continuing reports the failure and, if enabled, uploads local
                                // data using the currently stored version.
                                callback.onError("获取服务器数据信息失败", (Exception) e);
                                if (uploadOnFail) LampDataSync.uploadLocalData(LightPrefs.getLocalDataVersion());
                            }
                        },
                        new RetryClickListener(this));
            } else {
                // Without an activity no dialog can be shown, so the error is reported at once.
                callback.onError("获取服务器数据信息失败", (Exception) e);
            }
        }
    }

    /**
     * serverVersion becomes version and flag becomes retried; LampDataSync creates this with a
     * null Context and passes the activity separately.
     */
    DownloadObserver(Context context, ResultCallback callback, int serverVersion, boolean flag, BaseActivity context1, boolean uploadFlag) {
        super(context);
        this.callback = callback;
        this.version = serverVersion;
        this.retried = flag;
        this.activity = context1;
        this.uploadOnFail = uploadFlag;
    }
}
