/*
 * Wraps an OkHttp response body so that every read from its source reports the running byte count
 * to a RetrofitObserver through onProgress. Length and media type come straight from the wrapped
 * body; only the source is replaced.
 */
package app.callback;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

public final class ProgressResponseBody extends ResponseBody {
    private Response response;
    private RetrofitObserver<ResponseBody> callback;

    public ProgressResponseBody(RetrofitObserver<ResponseBody> callback, Response originalResponse) {

        this.response = originalResponse;
        this.callback = callback;
    }

    @Override
    public long contentLength() {
        return response.body().contentLength();
    }

    @Override
    public MediaType contentType() {
        return response.body().contentType();
    }

    @Override
    public BufferedSource source() {
        return Okio.buffer(new ForwardingSource(response.body().source()) {

            long bytesRead = 0;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long bytesIn = super.read(sink, byteCount);
                // End of stream returns -1, which adds nothing, so the last callback repeats the
                // total; e.g. a 500-byte body read as 300 then 200 reports 300, 500, 500.
                bytesRead += bytesIn == -1 ? 0 : bytesIn;
                callback.onProgress(contentLength(), bytesRead);
                return bytesIn;
            }
        });
    }
}
