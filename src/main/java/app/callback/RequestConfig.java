/*
 * Carries one request's inputs for ApiClient: a key, a string map of parameters, an optional URL
 * and the observer that receives the result. Setters return this so calls can be chained. Nothing
 * is checked here, and ApiClient reads params and callback with no null checks.
 */
package app.callback;

import java.util.Map;

public class RequestConfig<T> {
    private String url;

    private String key;

    private Map<String, String> params;

    private RetrofitObserver<T> callback;

    public RequestConfig<T> setUrl(String url) {
        this.url = url;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public String getKey() {
        return key;
    }

    public RetrofitObserver<T> getCallback() {
        return this.callback;
    }

    public RequestConfig<T> setParams(Map<String, String> params) {
        this.params = params;
        return this;
    }

    public RequestConfig<T> setKey(String key) {
        this.key = key;
        return this;
    }

    public RequestConfig<T> setCallback(RetrofitObserver<T> callback) {
        this.callback = callback;
        return this;
    }
}
