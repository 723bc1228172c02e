/*
 * Declares the server endpoints as Retrofit methods that ApiClient turns into Observables: three
 * fixed PHP paths keyed by pin and flag, one of them a form post, plus downloadFile, which fetches
 * any URL as a raw body.
 */
package app.callback;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

import okhttp3.ResponseBody;

import io.reactivex.Observable;

public interface ApiService {
    /**
     * The leading slash makes the path resolve from the host root of the base URL.
     */
    @GET("/getdata.php")
    Observable<String> getData(
            @Query("pin") String pin,
            @Query("flag") String flag
    );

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

    @GET
    Observable<ResponseBody> downloadFile(
            @Url String fileUrl
    );
}
