/*
 * Default observer for ApiClient requests: it logs each event and, when built with a still-live
 * BaseActivity, shows that activity's loading dialog on subscription. onProgress is the hook
 * ProgressResponseBody calls during downloads and does nothing here.
 */
package app.callback;

import android.content.Context;

import com.melrotia.bluetooth.light.base.BaseActivity;

import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;

import app.util.LoadingDialog;
import app.util.LogHelper;

import rx.SimpleObserver;

public class RetrofitObserver<T> implements SimpleObserver<T> {

    /**
     * Weak, so a pending request does not hold a finished activity in memory; left null when
     * constructed with no context.
     */
    private WeakReference<Context> context;

    public RetrofitObserver(Context context) {
        if (context != null) {
            this.context = new WeakReference<>(context);
        }
    }

    @Override
    public void onComplete() {
        LogHelper.logInfo("RetrofitConsumer", "onComplete");
    }

    @Override
    public void onError(Throwable throwable) {
        LogHelper.logInfo("RetrofitConsumer", "onError");
    }

    @Override
    public void onNext(T t) {
        LogHelper.logInfo("RetrofitConsumer", "onNext" + hashCode());
    }

    @Override
    public void onSubscribe(Disposable disposable) {
        LogHelper.logInfo("RetrofitConsumer", "onSubscribe" + hashCode());
        // Both checks are needed: the field is null for a null context, and get() returns null
        // once the activity has been collected.
        if (this.context !=null && this.context.get() != null) {
            if (this.context.get() instanceof BaseActivity) {
                ((BaseActivity) this.context.get()).showLoadingDialog();
                LoadingDialog.shownOn((BaseActivity) this.context.get());
            }
        }
    }

    public void onProgress(long totalLength, long currentLength) {
    }

}
