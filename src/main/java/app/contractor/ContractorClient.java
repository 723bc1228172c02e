/*
 * Talks to a contractor server over OkHttp and reports outcomes to the caller's Handler as
 * Messages, with the what code telling success from failure. login posts the credentials and
 * handleLoginResponse checks the reply. A usable token is saved to LightPrefs together with the
 * credentials and host, and fetchVersion is then started. fetchVersion and fetchData read the host
 * back from LightPrefs, so they depend on that earlier save. Network failures arrive as -1
 * carrying the IOException. Callbacks run on OkHttp threads, and the Handler delivers each message
 * on its own Looper's thread.
 */
package app.contractor;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import model.LoginResponse;
import model.SyncResponse;
import app.util2.StringBytesUtils;
import app.util.LogHelper;
import app.util.LightPrefs;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ContractorClient {

    private OkHttpClient client;

    private final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    private final Handler handler;

    /**
     * A new instance has no client yet, so this always builds one with 15-second read, write and
     * connect timeouts.
     */
    public ContractorClient(Handler handler) {
        this.handler = handler;
        if (this.client == null) {
            this.client = new OkHttpClient.Builder()
                    .readTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .build();
        }
    }

    public void login(String username, String password, String host) {
        JsonObject loginObject = new JsonObject();
        loginObject.addProperty("username", username);
        loginObject.addProperty("password", password);

        String json = loginObject.toString();
        Gson gson = new Gson();
        JsonObject jsonObject = gson.fromJson(json, JsonObject.class);

        String url = host + "contractor/app/login";
        RequestBody body = RequestBody.create(JSON_TYPE, String.valueOf(jsonObject));
        Request request = new Request.Builder()
                .url(url)
                .addHeader("client-token", "eyJ0eXAiOiJKV1QiLCJhbGciOiJIUzI1NiJ9")
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message message = new Message();
                message.what = -1;
                message.obj = e;
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // When the body is null no message is sent at all, so the caller gets no result in
                // that case.
                if (response.body() != null) {
                    String data = response.body().string();
                    handleLoginResponse(username, password, host, data);
                }
            }
        });
    }

    /**
     * Maps the login reply to exactly one outcome. A server-reported failure sends -2 with the
     * server's code, and a blank token sends -3. Unparseable or incomplete text sends -2 with the
     * value 2. Success sends nothing here; fetchVersion produces the next message instead.
     */
    private void handleLoginResponse(String username, String password, String host, String data) {
        Gson gson = new Gson();
        Message message;
        try {
            LoginResponse response = gson.fromJson(data, LoginResponse.class);
            // A null parse, such as from an empty body, or a success without a result is turned
            // into a parse error, so it reaches the catch instead of dereferencing null below.
            if (response == null || (response.isSuccess() && response.getResult() == null)) {
                throw new JsonSyntaxException("incomplete login response");
            }
            if (!response.isSuccess()) {
                message = new Message();
                message.what = -2;
                message.obj = response.getCode();
                handler.sendMessage(message);
            } else {
                String token = response.getResult().getToken();
                if (!StringBytesUtils.isBlank(token)) {
                    LightPrefs.setTcUserName(username);
                    LightPrefs.setTcPsw(password);
                    LightPrefs.setTcDomain(host);
                    // The domain must be stored before fetchVersion runs, because that method
                    // builds its URL from LightPrefs rather than from host.
                    LightPrefs.setTcToken(token);
                    fetchVersion(token);
                } else {
                    message = new Message();
                    message.what = -3;
                    message.obj = token;
                    handler.sendMessage(message);
                }
            }
        } catch (IllegalStateException | JsonSyntaxException jsonSyntaxException) {
            message = new Message();
            message.what = -2;
            message.obj = 2;
            handler.sendMessage(message);
        }
    }

    /**
     * Posts an empty JSON body to the stored domain plus contractor/app/getData, authenticated by
     * the X-Access-Token header. The raw response text is forwarded unparsed as message 102.
     */
    public void fetchData(String token) {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .readTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        // The thread only builds the request; enqueue already runs the call asynchronously, so
        // both callbacks execute on OkHttp threads rather than this one.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The domain comes from LightPrefs, so it must have been saved by a successful
                // login beforehand.
                String url = LightPrefs.getTcDomain() + "contractor/app/getData";
                RequestBody body = RequestBody.create(JSON_TYPE, "");
                Request request = new Request.Builder()
                        .url(url)
                        .addHeader("X-Access-Token", token)
                        .post(body)
                        .build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message message = new Message();
                        message.what = -1;
                        message.obj = e;
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A null body sends no message.
                        if (response.body() != null) {
                            String serverData = response.body().string();
                            LogHelper.logLongDebug("ldk--serverData=", serverData);
                            Message message = new Message();
                            message.what = 102;
                            message.obj = serverData;
                            handler.sendMessage(message);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Has the same request shape as fetchData but targets getVersion, and expects the whole
     * response body to be a bare integer.
     */
    public void fetchVersion(String token) {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .readTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = LightPrefs.getTcDomain() + "contractor/app/getVersion";
                RequestBody body = RequestBody.create(JSON_TYPE, "");
                Request request = new Request.Builder()
                        .url(url)
                        .addHeader("X-Access-Token", token)
                        .post(body)
                        .build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message message = new Message();
                        message.what = -1;
                        message.obj = e;
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // With a body, the message carries the token in obj and the version in
                        // arg1; a body "7" gives what 101 and arg1 7. parseInt does no trimming,
                        // so "7\n" or any non-numeric text switches it to -1 with the exception. A
                        // null body still sends 101, with obj null and arg1 0.
                        Message message = new Message();
                        message.what = 101;
                        if (response.body() != null) {
                            message.obj = token;
                            try {
                                message.arg1 = Integer.parseInt(response.body().string());
                            } catch (NumberFormatException e) {
                                message.what = -1;
                                message.obj = e;
                            }
                        }

                        handler.sendMessage(message);
                    }
                });

            }
        }).start();
    }

    /**
     * An empty username, password or domain falls back to the value saved at login. Every field,
     * including parentId as decimal text, is sent as AES hex ciphertext. No token header is added.
     */
    public void syncAppData(String username, String psw, String domain, String pin, String name, String type, long parentId) {
        if (TextUtils.isEmpty(username)) username = LightPrefs.getTcUserName();
        if (TextUtils.isEmpty(psw)) psw = LightPrefs.getTcPsw();
        if (TextUtils.isEmpty(domain)) domain = LightPrefs.getTcDomain();

        JsonObject request = new JsonObject();
        request.addProperty("username", AesCipher.encrypt(username));
        request.addProperty("password", AesCipher.encrypt(psw));
        request.addProperty("pin", AesCipher.encrypt(pin));
        request.addProperty("name", AesCipher.encrypt(name));
        request.addProperty("dataType", AesCipher.encrypt(type));
        request.addProperty("parentId", AesCipher.encrypt(String.valueOf(parentId)));

        String json = request.toString();
        String url = domain + "contractor/app/syncAppData";

        RequestBody body = RequestBody.create(JSON_TYPE, json);
        Request requestSync = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        // Uses the client built in the constructor.
        client.newCall(requestSync).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message message = new Message();
                message.what = -1;
                message.obj = e;
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    // obtainMessage takes a pooled Message that already targets this handler.
                    final Message message = handler.obtainMessage();
                    String data = response.body().string();
                    // An empty body is reported as -1 with an empty string, the same as a
                    // server-side failure below.
                    if (TextUtils.isEmpty(data)) {
                        message.what = -1;
                        message.obj = "";
                        handler.sendMessage(message);
                        return;
                    }

                    LogHelper.logLongDebug("sync data =", data);
                    Gson gson = new Gson();
                    final SyncResponse syncResponse = gson.fromJson(data, SyncResponse.class);
                    // Success sends 203 with the sync payload in obj; otherwise -1 with "".
                    if (syncResponse.isSuccess()) {
                        message.what = 203;
                        message.obj = syncResponse.getData();
                    } else {
                        message.what = -1;
                        message.obj = "";
                    }

                    handler.sendMessage(message);
                }
            }
        });
    }

}
