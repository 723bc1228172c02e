/*
 * Sends the app's server requests through Retrofit services backed by OkHttp clients that take
 * their TLS and hostname checks from SslUtils. One lazily created instance holds two services. The
 * short-timeout service is built at construction. The long-timeout service is built by
 * setMode(MODE_LONG). getData, fetchVersion and putData each pick between the two by the current
 * mode. download builds a fresh client per call, whose interceptor wraps the response so the
 * caller's observer gets byte counts. Every request runs on the io scheduler and delivers to the
 * RequestConfig's observer on the Android main thread.
 */
package app.callback;

import retrofit2.Retrofit;

import retrofit2.converter.scalars.ScalarsConverterFactory;

import io.reactivex.schedulers.Schedulers;

import app.util.LogHelper;

import io.reactivex.android.schedulers.AndroidSchedulers;

import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ApiClient {

    /**
     * The JVM initialises this holder, and so creates the instance, on the first getInstance call;
     * class initialisation makes that happen once even under concurrent calls.
     */
    private static final class SingletonHolder {
        private static ApiClient instance = new ApiClient();
    }

    public static ApiClient getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Starts short, so longApi is read only after setMode(MODE_LONG), which is also what builds
     * it.
     */
    private Mode mode = Mode.MODE_SHORT;

    private ApiService shortApi;

    private ApiService longApi;

    private ApiClient() {
        // Only the short service exists after construction, with 3000 ms for connect, read and
        // write.
        shortApi = createApi(baseUrl(), 3000, 3000, 3000).create(ApiService.class);
    }

    /**
     * The sync server's address: the system property "sync.server.url" where it is set (a run on
     * this machine points it at the stand-in server), else the code's own address.
     */
    private static String baseUrl() {
        return System.getProperty("sync.server.url", "https://server.example");
    }

    public enum Mode {
        MODE_SHORT,
        MODE_LONG
    }

    /**
     * Timeouts are in milliseconds; the scalars converter returns response bodies as raw Strings
     * and the RxJava2 adapter lets service methods return Observables.
     */
    private Retrofit createApi(String baseUrl, int connectTimeout, int readTime, int writeTime) {
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .sslSocketFactory(SslUtils.createSslContext().getSocketFactory(), (X509TrustManager)SslUtils.trustManager)
                .hostnameVerifier(SslUtils.createHostnameVerifier())
                .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(readTime, TimeUnit.MILLISECONDS)
                .writeTimeout(writeTime, TimeUnit.MILLISECONDS)
                .build();
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    /**
     * Sets no write timeout, and the 600000 ms read timeout (ten minutes) leaves room for slow,
     * large bodies.
     */
    private Retrofit createDownloadApi(final RetrofitObserver<ResponseBody> callback) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .sslSocketFactory(SslUtils.createSslContext().getSocketFactory(), (X509TrustManager)SslUtils.trustManager)
                .hostnameVerifier(SslUtils.createHostnameVerifier())
                .connectTimeout(10000, TimeUnit.MILLISECONDS)
                .readTimeout(600000, TimeUnit.MILLISECONDS)
                ;
        // A network interceptor sees the body as it comes off the wire, so wrapping it here makes
        // each read of the file report progress to callback.
        builder.networkInterceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Response originalResponse = chain.proceed(chain.request());
                return originalResponse.newBuilder()
                        .body(new ProgressResponseBody(callback, originalResponse))
                        .build();
            }
        });

        return new Retrofit.Builder()
                .baseUrl(baseUrl())
                .client(builder.build())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    public void getData(final RequestConfig<String> config) {
        LogHelper.logInfo("RetrofitBuilder", "getData");
        // Mode is read on each call, so a setMode between requests changes the timeouts of later
        // requests only.
        ApiService apiService = mode == Mode.MODE_LONG ? longApi : shortApi;
        // params must be non-null; a missing "flag" entry yields null, which Retrofit leaves out
        // of the query.
        Map<String, String> params = config.getParams();
        apiService.getData(config.getKey(), params.get("flag"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(config.getCallback());
    }

    public void fetchVersion(final RequestConfig<String> config) {
        ApiService apiService = mode == Mode.MODE_LONG ? longApi : shortApi;
        Map<String, String> params = config.getParams();
        apiService.getVersion(config.getKey(), params.get("flag"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(config.getCallback());
    }

    public void download(final RequestConfig<ResponseBody> requestConfig) {
        RetrofitObserver<ResponseBody> callback = requestConfig.getCallback();
        // A new OkHttp client and Retrofit are built on every download, binding the progress
        // interceptor to this request's own callback.
        ApiService downloadApi = createDownloadApi(callback).create(ApiService.class);
        // The URL goes through @Url as given; a relative value resolves against baseUrl().
        downloadApi.downloadFile(requestConfig.getUrl())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(requestConfig.getCallback());
    }

    public void setMode(Mode mode) {
        this.mode = mode;
        // Each switch to MODE_LONG builds a new 10000 ms service that replaces any earlier one;
        // switching back to short keeps it but stops using it.
        if (mode == Mode.MODE_LONG) {
            longApi = createApi(baseUrl(), 10000, 10000, 10000).create(ApiService.class);
        }
    }

    public void putData(final RequestConfig<String> config) {
        Map<String, String> params = config.getParams();
        ApiService apiService = mode == Mode.MODE_LONG ? longApi : shortApi;
        // All five form fields come from params; a key absent from the map gives null, which
        // Retrofit omits from the form.
        apiService.putData(params.get("pin"), params.get("version"), params.get("data"), params.get("flag"), params.get("appVer"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(config.getCallback());
    }
}
