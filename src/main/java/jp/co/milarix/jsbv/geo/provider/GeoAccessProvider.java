/*
 * Answers read-only queries from other apps after checking the caller with PackageVerifier. query
 * checks the caller, then routes by URI code. The photo-location path takes a picture path in
 * selectionArgs[0]. It tries the photo's EXIF coordinates first, then the latest stored GPS tag
 * within ten minutes after the photo's EXIF time, and finally a zero-coordinate row. The
 * live-country path reads one country value from the geo database. Both paths first read on/off
 * preferences through PreferenceAccessor and answer with a single-row MatrixCursor, while insert,
 * update, delete and getType run the same caller check and then always throw.
 */
package jp.co.milarix.jsbv.geo.provider;

import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;
import java.util.List;

import jp.co.milarix.jsbv.geo.database.GeoDatabaseHelper;
import jp.co.milarix.jsbv.geo.model.GpsTagInfo;
import jp.co.milarix.jsbv.geo.sync.ExifReader;
import jp.co.milarix.jsbv.geo.sync.GeoUtils;
import jp.co.milarix.jsbv.helper.PackageVerifier;

/**
 * JSBVの内部情報に外部アプリからアクセス可能とするためのProvider。
 * 信頼された（{@link PackageVerifier}で許可された）アプリ以外からの呼び出しはすべて拒否する
 */
public class GeoAccessProvider extends ContentProvider {
    
    private static final String logTag = GeoAccessProvider.class.getSimpleName();
    
    /**
     * Maps the two supported paths under this provider's authority to codes 1000 (photo location)
     * and 2000 (live country), which query switches on; any other path matches NO_MATCH and is
     * rejected.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    
    static {
        uriMatcher.addURI("jp.co.milarix.jsbv.geo.provider.geoaccessprovider", "getgeodb/v1", 1000);
        uriMatcher.addURI("jp.co.milarix.jsbv.geo.provider.geoaccessprovider", "get_live_country/v1", 2000);
    }
    
    @Override
    public boolean onCreate() {
        // No setup happens here; the database helper and preferences are obtained on each query.
        return true;
    }

    private Context getAppContext() {
        return getContext().getApplicationContext();
    }
    
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        try {
            // The caller check runs before URI matching, so an unverified app gets a
            // SecurityException even for an unknown path; on older platforms resolveCallingPackage
            // can hand null to the verifier.
            if (!PackageVerifier.isVerifiedPackage(getContext(), resolveCallingPackage(getContext()))) {
                throw new SecurityException("The calling application is not a partner app");
            }
            switch (uriMatcher.match(uri)) {
            case 1000:
                return queryPhotoLocation(uri, projection, selection, selectionArgs, sortOrder);
            case 2000:
                return queryLiveCountry(uri, projection, selection, selectionArgs, sortOrder);
            default:
                throw new UnsupportedOperationException("Unsupported path : " + uri.getPath());
            }
        } catch (RuntimeException e) {
            throw e;
        }
    }
    
    /**
     * Contract: projection, selection and sortOrder must be null, and selectionArgs[0] holds the
     * picture path, which is also echoed back as photo_id. The result has one row with columns
     * photo_id, lat, lon and acquisition, all as strings.
     */
    private Cursor queryPhotoLocation(
            Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        
        if (projection != null) {
            throw new IllegalArgumentException("projection must be null or empty");
        }
        if (selection != null) {
            throw new IllegalArgumentException("selection must be null");
        }
        // Only the first element is used; a non-empty array whose first element is null or empty
        // passes here and is handled by queryExifLocation and findGpsTag.
        if (selectionArgs == null || selectionArgs.length == 0) {
            throw new IllegalArgumentException("selectionArgs must not be null");
        }
        if (sortOrder != null) {
            throw new IllegalArgumentException("sortOrder must be null");
        }
        // Lookups are tried only when at least one of these three preferences is on; with all
        // three off the method goes straight to the zero-coordinate row.
        boolean positioningEnabled =
              PreferenceAccessor.getBoolean(getAppContext().getContentResolver(), "positioningEnabled");
        boolean jsCloudChargeEnabled =
              PreferenceAccessor.getBoolean(getAppContext().getContentResolver(), "jsCloudChargeEnabled");
        boolean jscloudProvEnabled =
              PreferenceAccessor.getBoolean(getAppContext().getContentResolver(), "jscloudProvEnabled");
        
        if (positioningEnabled || jsCloudChargeEnabled || jscloudProvEnabled) {
            Cursor exifCsr = null;
            
            try {
                exifCsr = queryExifLocation(selectionArgs, positioningEnabled);
                if (exifCsr != null) {
                    if (exifCsr.moveToFirst()) {
                        // queryExifLocation builds rows only with isAccurate true, so a non-null
                        // cursor here carries acquisition 0 and is returned as is.
                        int accquisition =
                                Integer.parseInt(exifCsr.getString(exifCsr.getColumnIndex("acquisition")));
                        if (accquisition == 0) {
                            return exifCsr;
                        }
                    }
                }
            } finally {
                // This block runs on every exit, including the return above, so the cursor handed
                // to the caller is positioned before its first row, as a fresh cursor would be.
                if (exifCsr != null) {
                    exifCsr.moveToPosition(-1);
                }
            }
            
            // With no usable EXIF location, the GPS tag log is matched by the photo's EXIF time
            // instead; a match is reported as accurate, giving acquisition 0.
            GpsTagInfo gpsTag = findGpsTag(getAppContext(), selectionArgs[0]);
            if (gpsTag != null) {
                return buildLocationCursor(selectionArgs[0],
                        gpsTag.getLatitude(), gpsTag.getLongitude(), true, positioningEnabled);
            }
        }
        // Fallback row with lat and lon 0; acquisition becomes 1 when positioningEnabled is on and
        // 2 otherwise.
        return buildLocationCursor(selectionArgs[0], 0, 0, false, positioningEnabled);
    }
    
    /**
     * Returns a one-row cursor built from the photo's EXIF GPS data, or null when the path is null
     * or empty, the file has no location, or reading fails; each null case is logged.
     */
    private Cursor queryExifLocation(String[] selectionArgs, boolean positioningEnabled) {
        
        String picturePath = selectionArgs[0];
        if (picturePath != null && picturePath.length() != 0) {
            try {
                ExifReader exifReader = readExif(picturePath);
                if (exifReader.hasLocation()) {
                    return buildLocationCursor(picturePath,
                            exifReader.getLatitude(), exifReader.getLongitude(), true, positioningEnabled);
                }
                Log.i(logTag, "No exif geo data.");
                return null;
                
            } catch (Exception e) {
                Log.e(logTag, "PICTURE_PATH has invalid exif.");
                return null;
            }
        }

        Log.e(logTag, "PICTURE_PATH is not passed to the GeoAccessProvider.");
        return null;
    }

    /**
     * Wraps construction and loading of the ExifReader: a thrown error is logged and rethrown as a
     * checked Exception, and a load that reports false yields null rather than a reader.
     */
    private ExifReader readExif(String picturePath) throws Exception {
        boolean readExif;
        ExifReader exifReader;
        try {
            exifReader = new ExifReader(picturePath);
            readExif = exifReader.load();
        } catch (Exception e) {
            Log.e(logTag, "PICTURE_PATH has invalid exif.");
            throw new Exception(e);
        }
        
        return (readExif)? exifReader: null;
    }
    
    /**
     * Builds the one-row result for the photo-location path. acquisition is 0 for an accurate fix
     * whatever the preference, 1 for an inexact result while positioning is enabled, and 2
     * otherwise; e.g. isAccurate false with positioningEnabled true gives 1.
     */
    private Cursor buildLocationCursor(String photoId, double lat, double lon, boolean isAccurate, boolean positioningEnabled) {

        int acquisition = 0;
        if (isAccurate) {
            acquisition = 0;
        } else if (positioningEnabled) {
            acquisition = 1;
        } else {
            acquisition = 2;
        }
        
        MatrixCursor csr = new MatrixCursor(new String[] {
                "photo_id",
                "lat",
                "lon",
                "acquisition",
        });

        // Every value, numbers included, is stored as a string; queryPhotoLocation relies on this
        // when it parses acquisition back with Integer.parseInt.
        csr.addRow(new String[] {
                photoId,
                String.valueOf(lat),
                String.valueOf(lon),
                String.valueOf(acquisition),
        });
        return csr;
    }

    /**
     * Finds the latest gps_tag row recorded in the ten minutes starting at the photo's EXIF
     * date-time. Returns null if the file has no readable date-time, nothing matches, or any step
     * throws.
     */
    private GpsTagInfo findGpsTag(Context context, String picturePath) {
        try {
            ExifReader exifReader = readExif(picturePath);
            if (exifReader == null || !exifReader.hasDateTime()) {
                return null;
            }
            
            // マッチングデータ日時・時刻
            Calendar targetCal = Calendar.getInstance();
            targetCal.setTimeInMillis(exifReader.getDateTimeMillis());
            // Date and time are parsed into integers to bind against the yyyymmdd and hhmmss
            // columns; a parse failure falls into the outer catch and gives null.
            int targetDate = Integer.parseInt(GeoUtils.formatDateYmd(targetCal.getTime()));
            int targetTime = Integer.parseInt(GeoUtils.formatTime(targetCal.getTime()));
            
            // 判断日時、時刻
            Calendar limitCal = (Calendar) targetCal.clone();
            limitCal.add(Calendar.MINUTE, 10);
            int limitDate = Integer.parseInt(GeoUtils.formatDateYmd(limitCal.getTime()));
            int limitTime = Integer.parseInt(GeoUtils.formatTime(limitCal.getTime()));
            
            // Only the day of month is compared, which is enough to see that the window crosses
            // midnight; e.g. a photo at 23:55 gives a limit of 00:05 on the following day.
            boolean withinSameDay = (targetCal.get(Calendar.DAY_OF_MONTH) == limitCal.get(Calendar.DAY_OF_MONTH))? true: false;
            
            // マッチングデータが同日内に収まる場合
            StringBuilder where = new StringBuilder();
            String[] args = null;
            // Same-day case: one date plus an inclusive BETWEEN on the time, e.g. 12:00 to 12:10
            // on the photo's date.
            if (withinSameDay) {
                where.append("yyyymmdd")
                    .append(" = ")
                    .append("?")
                    .append(" AND ")
                    .append("(")
                        .append("hhmmss")
                        .append(" BETWEEN ")
                        .append("?")
                        .append(" AND ")
                        .append("?")
                    .append(")");
                args = new String[] {
                        Integer.toString(targetDate),
                        Integer.toString(targetTime),
                        Integer.toString(limitTime),
                };
            } else {
                where.append("(")
                        .append("yyyymmdd")
                        .append(" = ")
                        .append("?")
                        .append(" AND ")
                        .append("?")
                        .append(" <= ")
                        .append("hhmmss")
                    .append(")")
                    .append(" OR ")
                    .append("(")
                        .append("yyyymmdd")
                        .append(" = ")
                        .append("?")
                        .append(" AND ")
                        .append("hhmmss")
                        .append(" <= ")
                        .append("?")
                    .append(")");
                // Crossing midnight: rows from the target time onward on the photo's date, or up
                // to the limit time on the next date; the four args bind in that order.
                args = new String[] {
                        Integer.toString(targetDate),
                        Integer.toString(targetTime),
                        Integer.toString(limitDate),
                        Integer.toString(limitTime),
                };
            }
            
            // Descending date, then time, puts the latest row in the window first, and only that
            // first row is read below.
            String orderBy = "yyyymmdd" + " DESC "
                    + "," + "hhmmss" + " DESC ";
            
            SQLiteDatabase db = GeoDatabaseHelper.getInstance(context).getReadableDatabase();
            // A null column list selects every gps_tag column, so the indexes 0 to 9 read below
            // follow the table's column order; reordering the table's columns breaks this mapping.
            Cursor cursor = db.query("gps_tag", null, where.toString(), args, null, null, orderBy);
            try {
                if (cursor.moveToFirst()) {
                    GpsTagInfo gpsTag = new GpsTagInfo();
                    gpsTag.setTimeMillis(cursor.getLong(0));
                    gpsTag.setLatitude(cursor.getDouble(1));
                    gpsTag.setLongitude(cursor.getDouble(2));
                    gpsTag.setAccuracy(cursor.getInt(3));
                    gpsTag.setPlaceName(cursor.getString(4));
                    gpsTag.setStatus(cursor.getInt(5));
                    gpsTag.setPhotoCount(cursor.getInt(6));
                    gpsTag.setSourceType(cursor.getInt(7));
                    gpsTag.setAltitude(cursor.getDouble(8));
                    gpsTag.setFileName(cursor.getString(9));
                    return gpsTag;
                }
            } finally {
                // Closes the cursor on both the match and the no-match paths.
                cursor.close();
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Contract: every query argument must be null. Returns null when the localePositionEnabled
     * preference is off, and otherwise one row with a single country column.
     */
    private Cursor queryLiveCountry(
            Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        
        if (projection != null) {
            throw new IllegalArgumentException("projection must be null or empty");
        }
        if (selection != null) {
            throw new IllegalArgumentException("selection must be null");
        }
        if (selectionArgs != null) {
            throw new IllegalArgumentException("selectionArgs must be null");
        }
        if (sortOrder != null) {
            throw new IllegalArgumentException("sortOrder must be null");
        }
        
        boolean localePositionEnabled =
                PreferenceAccessor.getBoolean(getAppContext().getContentResolver(), "localePositionEnabled");
        if (!localePositionEnabled) {
            return null;
        }
        
        // The country is looked up for the fixed photo id GEO_LOCALE_PICTUREPATH rather than for a
        // photo the caller supplies.
        String country = queryCountry(getAppContext(), "GEO_LOCALE_PICTUREPATH");
        
        MatrixCursor csr = new MatrixCursor(new String[] {
                "country",
        });

        csr.addRow(new String[] {
                country,
        });
        return csr;
    }

    /**
     * 国名を取得します。(tile_cacheも利用)
     * @param context アプリケーションコンテキスト
     * @param selectionArg 写真ID
     * @return 国名
     */
    private String queryCountry(Context context, String selectionArg) {
        // Joins each photo's tile coordinates to the tile cache; prefecture and city are selected,
        // but only column 0, country, is read.
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ")
             .append("    country, ")
             .append("    prefecture, ")
             .append("    city ")
             .append("FROM ")
             .append("    photo_geo a ")
             .append("    inner join ")
             .append("        tile_cache b ")
             .append("    on  a.tile_x = b.tile_x ")
             .append("    and a.tile_y = b.tile_y ");
        StringBuilder where = new StringBuilder();
        String[] whereArgs = null;
        // With a null argument there is no WHERE clause, and the first row of the whole join is
        // used.
        if (selectionArg != null) {
            where.append(" WHERE a.photo_id = ? ");
            whereArgs = new String[] { selectionArg };
        }
        sql.append(where);
        
        SQLiteDatabase db = GeoDatabaseHelper.getInstance(context).getReadableDatabase();
        // Starting from the empty string means no matching row yields "" rather than null; only a
        // thrown exception returns null.
        String country = "";
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(sql.toString(), whereArgs);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    country = cursor.getString(0);
                }
            }
        } catch (Exception exception) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return country;
    }
    
    /**
     * Writes and type lookups are checked like queries: an unverified caller gets
     * SecurityException, and a verified one always gets UnsupportedOperationException.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!PackageVerifier.isVerifiedPackage(getContext(), resolveCallingPackage(getContext()))) {
            throw new SecurityException("The calling application is not a partner app");
        }
        throw new UnsupportedOperationException("Unsupported path : " + uri.getPath());
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        if (!PackageVerifier.isVerifiedPackage(getContext(), resolveCallingPackage(getContext()))) {
            throw new SecurityException("The calling application is not a partner app");
        }
        throw new UnsupportedOperationException("Unsupported path : " + uri.getPath());
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (!PackageVerifier.isVerifiedPackage(getContext(), resolveCallingPackage(getContext()))) {
            throw new SecurityException("The calling application is not a partner app");
        }
        throw new UnsupportedOperationException("Unsupported path : " + uri.getPath());
    }

    @Override
    public String getType(Uri uri) {
        if (!PackageVerifier.isVerifiedPackage(getContext(), resolveCallingPackage(getContext()))) {
            throw new SecurityException("The calling application is not a partner app");
        }
        throw new UnsupportedOperationException("Unsupported path : " + uri.getPath());
    }
    
    /**
     * Returns the package name of the app behind the current binder call. From KitKat on, the
     * platform reports it directly. Earlier versions search the running processes for the calling
     * pid and take the last name in that process's package list, returning null when nothing
     * matches or the list is unavailable.
     */
    private String resolveCallingPackage(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return super.getCallingPackage();
        } else {
            // 呼び出し元PIDに一致するプロセスからパッケージ名を求める
            List<ActivityManager.RunningAppProcessInfo> procs =
                    ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
            // Binder.getCallingPid identifies the remote caller only while a binder call is being
            // handled, so this must run inside query or the other entry points.
            int me = Binder.getCallingPid();
            if (procs != null) {
                for (ActivityManager.RunningAppProcessInfo p: procs) {
                    if (p.pid == me) {
                        return p.pkgList[p.pkgList.length - 1];
                    }
                }
            }
            return null;
        }
    }
}
