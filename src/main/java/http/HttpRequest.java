package http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import http.c_2;
import v4.f_2;

/**
 * Simple class that can perform a HTTPS GET request.
 */
public class HttpRequest {

    // Web service they are accessing
    private final String url;

    // GET Params
    private final Map<String, String> params;

    // HTTP Headers
    private final Map<String, String> headers;

    /**
     * Creates a request for the given url and GET parameters.
     */
    public HttpRequest(String url, Map<String, String> params) {
        this.url = url;
        this.params = params;
        this.headers = new HashMap<>();
    }

    /**
     * Encode the Get Parameters Map
     */
    private String buildQuery(Map<String, String> params) throws UnsupportedEncodingException {

        StringBuilder query = new StringBuilder();
        Iterator<Map.Entry<String, String>> itr = params.entrySet().iterator();

        // No parameters give an empty query
        if (!itr.hasNext()) {
            // With no parameters, appendQuery returns the url unchanged.
            return "";
        }

        Map.Entry<String, String> next = itr.next();
        // Only values are URL-encoded; keys are appended as given, and a null value gives "key=".
        query.append(next.getKey()).append("=").append(next.getValue() != null ? URLEncoder.encode(next.getValue(), "UTF-8") : "");
        while (itr.hasNext()) {
            next = itr.next();
            query.append("&").append(next.getKey()).append("=")
                    .append(next.getValue() != null ? URLEncoder.encode(next.getValue(), "UTF-8") : "");
        }

        return query.toString();
    }

    /**
     * Safely append the query map to the end of the url
     */
    private String appendQuery(String url, Map<String, String> params) throws UnsupportedEncodingException {

        String query = buildQuery(params);

        if (query.isEmpty()) {
            return url;
        } else if (url.contains("?")) {
            if (url.endsWith("&")) {
                url += query;
            } else {
                url = url + "&" + query;
            }
        } else {
            url = url + "?" + query;
        }

        return url;
    }

    /**
     * Reads in the input stream
     */
    private String readStream(InputStream is) throws IOException {

        BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        // The body is decoded as UTF-8 whatever charset the response declares, in chunks of up to
        // 8192 chars.
        char[] chBuff = new char[8192];
        StringBuilder jsonBuilder = new StringBuilder();
        int readBytes;
        // read the characters of the response
        while ((readBytes = in.read(chBuff)) != -1) {
            jsonBuilder.append(chBuff, 0, readBytes);
        }

        return jsonBuilder.toString();
    }

    /**
     * Perform the HTTP request
     * @throws IOException
     */
    public c_2 execute() throws IOException {

        HttpsURLConnection connection = null;
        InputStream is = null;

        c_2 response = null;
        try {

            // Append the URL with the get parameters
            String url = appendQuery(this.url, this.params);
            f_2.f().i("GET Request URL: " + url);

            // Create the connection
            URL targetUrl = new URL(url);
            // Only https URLs work here; any other scheme makes this cast throw.
            connection = (HttpsURLConnection) targetUrl.openConnection();
            // Both timeouts are 10 seconds, given in milliseconds.
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(10000);
            connection.setRequestMethod("GET");

            // Add the headers
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.addRequestProperty(header.getKey(), header.getValue());
            }

            // Connect and get Response Code
            connection.connect();
            int responseCode = connection.getResponseCode();

            // Read in the response body
            is = connection.getInputStream();
            String body = null;
            if (is != null)
                body = readStream(is);

            // Create the response object
            response = new c_2(responseCode, body);

        } finally {
            // Runs on success and on exception: the stream is closed first, then the connection is
            // released.
            if (is != null) {
                is.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        // A normal return always carries a non-null response; failures leave by exception.
        return response;
    }

    /**
     * Add request headers.
     */
    public HttpRequest addHeader(String key, String value) {
        this.headers.put(key, value);
        // A later value for the same key replaces the earlier one. Returns this so calls can be
        // chained.
        return this;
    }
}
