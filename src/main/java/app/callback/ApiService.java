package app.callback;

import http.Field;
import http.FormUrlEncoded;
import http.GET;
import http.POST;
import http.Query;
import http.Url;

import okhttp3.ResponseBody;

import reactive.Observable;

/**
 * Paths begin with "/", so Retrofit resolves them against the root of the base URL's host.
 */
public interface ApiService {
    @GET("/getdata.php")
    Observable<String> getData(
            @Query("pin") String pin,
            @Query("flag") String flag
    );

    /**
     * Sent as a form-encoded POST body; a null field value is left out.
     */
    @FormUrlEncoded
    @POST("/putdata.php")
    Observable<String> putData(
            @Field("pin") String pin,
            @Field("version") String version,
            @Field("data") String ecg,
            @Field("flag") String flag,
            @Field("appVer") String appVer
    );

    @GET("/version.php")
    Observable<String> getVersion(
            @Query("pin") String pin,
            @Query("flag") String flag
    );

    /**
     * The full URL is passed per call and takes the place of the base URL.
     */
    @GET
    Observable<ResponseBody> downloadFile(
            @Url String fileUrl
    );
}
