/*
 * Wraps PhotoAlbumApi calls for the signed-in account. Each method fetches the account JSON
 * through JsbvClient, uses its numeric id as userId and makes one request. A missing account,
 * JSONException or IOException becomes a fixed fallback value instead of an exception.
 * loadPhotoAlbums also keeps a log version in the default SharedPreferences, sends it with each
 * list request and advances it after a 200 response.
 */
package jp.co.milarix.jsbv.photo;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import java.io.IOException;
import java.util.List;

import jp.co.milarix.jsbv.client.JsbvClient;
import jp.co.milarix.jsbv.client.PhotoAlbumApi;
import jp.co.milarix.jsbv.client.dto.PhotoAlbumDto;
import jp.co.milarix.jsbv.client.response.AlbumListResponse;
import jp.co.milarix.jsbv.client.response.AlbumUpdateResponse;
import jp.co.milarix.jsbv.client.response.IdPair;
import jp.co.milarix.jsbv.helper.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoAlbumRepository {
    private final Context context;

    public PhotoAlbumRepository(Context context) {
        this.context = context;
    }

    // リストを取得（サーバ側から）
    public List<PhotoAlbumDto> loadPhotoAlbums() {
        SharedPreferences prefs = AppUtils.getDefaultPrefs(context);

        try {
            JSONObject account = JsbvClient.getAccountJson(context);
            if (account == null) {
                return null;
            }
            long userId = account.getLong("id");
            // Defaults to 0 until a 200 response has stored a version.
            long logVer = prefs.getLong("pref.key.photoalbumlistlogver", 0);
            AlbumListResponse response =  PhotoAlbumApi.fetchPhotoAlbumList(context, userId, logVer);
            if (response.getType() == 200) {
                // 更新データがあったときのみlogVerをインクリメント
                long id = response.getId();
                // Example: a response id of 57 stores 58, which the next call sends as logVer.
                prefs.edit().putLong("pref.key.photoalbumlistlogver", id + 1).apply();
            }
            // Albums are returned whatever the response type. A null return means no account or a
            // JSON or IO failure.
            return response.getAlbums();
        } catch (JSONException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    // アルバムIDを取得
    public Pair<Long, Long> getAlbumIdRange(PhotoAlbumDto photoAlbum) {
        // Returns the two ids from createPhotoAlbum; on any failure both pair elements are null,
        // so callers must check them before unboxing.
        try {
            JSONObject account = JsbvClient.getAccountJson(context);
            if (account == null) {
                return new Pair<>(null, null);
            }
            long userId = account.getLong("id");
            IdPair response = PhotoAlbumApi.createPhotoAlbum(context, userId, photoAlbum);
            return new Pair<>(response.getFirstId(), response.getSecondId());
        } catch (JSONException e) {
            return new Pair<>(null, null);
        } catch (IOException e) {
            return new Pair<>(null, null);
        }
    }

    /**
     * Sends the album with a null last argument and returns the response type and id; a type of 2
     * with a null id stands for no account or a JSON or IO failure.
     */
    public Pair<Integer, Long> addPhotoAlbum(long photoAlbumId, PhotoAlbumDto photoAlbum, long albumVer) {
        try {
            JSONObject account = JsbvClient.getAccountJson(context);
            if (account == null) {
                return new Pair<>(2, null);
            }
            long userId = account.getLong("id");
            AlbumUpdateResponse response = PhotoAlbumApi.updatePhotoAlbum(context, userId, photoAlbumId, albumVer, photoAlbum, null);
            return new Pair<>(response.getType(), response.getId());
        } catch (JSONException e) {
            return new Pair<>(2, null);
        } catch (IOException e) {
            return new Pair<>(2, null);
        }
    }

    /**
     * Sends no album and Integer 1 to the same update call and returns only the type. Failures
     * return 2, the same code addPhotoAlbum uses in that case.
     */
    public int getAlbumSyncStatus(long photoAlbumId, long albumVer) {
        try {
            JSONObject account = JsbvClient.getAccountJson(context);
            if (account == null) {
                return 2;
            }
            long userId = account.getLong("id");
            AlbumUpdateResponse response = PhotoAlbumApi.updatePhotoAlbum(context, userId, photoAlbumId, albumVer, null, Integer.valueOf(1));
            return response.getType();
        } catch (JSONException e) {
            return 2;
        } catch (IOException e) {
            return 2;
        }
    }
}
