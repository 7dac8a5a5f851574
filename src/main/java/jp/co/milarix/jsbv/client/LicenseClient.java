/*
 * Fetches a fixed license page with an HTTP GET and reports only its status code, never reading
 * the body. fetchLicense builds the URL through buildUrl, which first passes the address through
 * ServerUrl.resolve. It then sets five-minute timeouts and a Connection: Close header on a fresh
 * DefaultHttpClient. An inline handler turns the response into a LicenseResult carrying that
 * status.
 */
package jp.co.milarix.jsbv.client;

import android.net.Uri;
import android.support.annotation.NonNull;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class LicenseClient {

    public LicenseResult fetchLicense() throws IOException {

        // リクエスト
        String getUrl = buildUrl("https://www.license.example/license_jp.html");
        HttpGet get = new HttpGet(getUrl);
        // タイムアウト指定
        HttpParams httpParameters = new BasicHttpParams();
        // 5 * 60 * 1000 = 300000 ms, so connecting and each socket read may each wait up to five
        // minutes.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 5 * 60 * 1000);
        HttpConnectionParams.setSoTimeout(httpParameters, 5 * 60 * 1000);

        // ヘッダ
        get.addHeader("Connection", "Close");

        // 実行
        HttpClient client = new DefaultHttpClient(httpParameters);
        // The request and handler exceptions are not caught here, so any IOException reaches the
        // caller of fetchLicense.
        return client.execute(get, new ResponseHandler<LicenseResult>() {
            @Override
            public LicenseResult handleResponse(HttpResponse response)
                    throws ClientProtocolException, IOException {
                return parseResponse(response);
            }

            public LicenseResult parseResponse(HttpResponse httpResponse) throws IOException {
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                return new LicenseResult(statusCode);
            }
        });
    }

    /**
     * fetchLicense passes no params, so here the result is just the resolved URL rebuilt by
     * Uri.Builder.
     */
    private String buildUrl(@NonNull String url, String... params) {

        Uri.Builder builder = Uri.parse(ServerUrl.resolve(url)).buildUpon();

        // Params are read as name/value pairs, so callers must pass an even count; an odd count
        // makes params[i + 1] throw.
        for (int i = 0; i < params.length; i += 2) {
            // A pair whose name or value is null is skipped. With ("a","1","b",null) only a=1 is
            // appended.
            if (params[i] == null || params[i + 1] == null) continue;
            builder.appendQueryParameter(params[i], params[i + 1]);
        }

        return builder.build().toString();
    }

    public static class LicenseResult {

        private final int statusCode;

        /**
         * The constructor is private, so only LicenseClient, through its response handler, can
         * create results.
         */
        private LicenseResult(int statusCode) {
            this.statusCode = statusCode;
        }

        public int getStatusCode3() {
            return statusCode;
        }
    }

    public static class StatusResult {

        private final int statusCode;

        StatusResult(int statusCode) {
            this.statusCode = statusCode;
        }
    }
}
