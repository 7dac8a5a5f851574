/*
 * Implements FaceDownloader by uploading the given file as a multipart POST and returning only the
 * response status code. downloadFace first checks ServerChecker and stops early if the server is
 * unreachable. It then builds the URL with the secret and account ID as query parameters through
 * buildUrl and ServerUrl.resolve, and sets five-minute timeouts and headers. Finally an inline
 * handler wraps the status in an UploadStatusResult.
 */
package jp.co.milarix.jsbv.client;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import jp.co.milarix.jsbv.helper.ServerChecker;

public class SearchDataUploader implements FaceDownloader {

    private final Context context;

    public SearchDataUploader(Context context) {
        // Only the application context is kept, so an Activity passed in is not held by this
        // object.
        this.context = context.getApplicationContext();
    }

    @Override
    @NonNull
    public DownloadResult downloadFace(@NonNull String secret, long accountId, @NonNull File file)
            throws IOException {
        // Fails with an IOException before any request is built when the reachability check says
        // no.
        if (!ServerChecker.getInstance().isJsusReachable(context)) {
            throw new IOException("JSBVUSServer status is revoked.");
        }

        // リクエスト
        String url = "https://upload.service.example/api/data/searchUpload/";
        // Arguments go as name then value: accountId 42 adds jsbvAccountId=42 beside secret, and
        // Uri.Builder percent-encodes both values.
        String getUrl = buildUrl(
                url,
                "secret", secret,
                "jsbvAccountId", Long.toString(accountId));
        HttpPost post = new HttpPost(getUrl);
        MultipartEntity entity = new MultipartEntity();
        // The part is named content and labelled application/zip whatever the file holds.
        entity.addPart("content", new FileBody(file, "application/zip"));
        post.setEntity(entity);
        // タイムアウト指定
        HttpParams httpParameters = new BasicHttpParams();
        // 5 * 60 * 1000 = 300000 ms, giving both the connect and the socket read a five-minute
        // limit.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 5 * 60 * 1000);
        HttpConnectionParams.setSoTimeout(httpParameters, 5 * 60 * 1000);

        // ヘッダ
        post.addHeader("X-JSBVUSAPI", Long.toString(1));
        post.addHeader("Connection", "Close");

        // 実行
        HttpClient client = new DefaultHttpClient(httpParameters);
        // A result is returned for any status code, error codes included; only transport failures
        // surface as IOException.
        return client.execute(post, new ResponseHandler<DownloadResult>() {
            @Override
            public DownloadResult handleResponse(HttpResponse response)
                    throws ClientProtocolException, IOException {
                return parseResponse(response);
            }

            public DownloadResult parseResponse(HttpResponse httpResponse) {
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                return new UploadStatusResult(statusCode);
            }
        });
    }

    private String buildUrl(@NonNull String url, String... params) {

        Uri.Builder builder = Uri.parse(ServerUrl.resolve(url)).buildUpon();

        // Callers must pass an even number of strings; a pair with a null name or value is
        // skipped.
        for (int i = 0; i < params.length; i += 2) {
            if (params[i] == null || params[i + 1] == null) continue;
            builder.appendQueryParameter(params[i], params[i + 1]);
        }

        return builder.build().toString();
    }

    /**
     * Private, so callers only see it through the DownloadResult interface.
     */
    private static class UploadStatusResult implements DownloadResult {

        private final int statusCode;

        private UploadStatusResult(int statusCode) {
            this.statusCode = statusCode;
        }

        @Override
        public int getStatusCode() {
            return statusCode;
        }
    }

}
