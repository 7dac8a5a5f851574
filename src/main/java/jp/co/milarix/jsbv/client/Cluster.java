/*
 * Holds one media cluster, built from database cursors, server JSON or a Parcel, and written back
 * as ContentValues keyed by the same column names the cursors read. Each factory fills a different
 * subset of fields and stores mode: location JSON gives clusterType 1, tag JSON gives 2 and the
 * people cursor gives 4. Callers can add related ids, exclusions and keywords before loadMonths or
 * loadMonthsByName fetch the month list through JsbvClient. Both methods store that list in one
 * shared months cache. updateDisplayCountry derives clusterName from the country fields.
 */
package jp.co.milarix.jsbv.client;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.milarix.jsbv.service.json.JsonFields;

import org.json.JSONException;
import org.json.JSONObject;

public class Cluster implements Parcelable {
	
	/**
	 * Cached month list, null until loadMonths or loadMonthsByName runs or a Parcel supplies it;
	 * once set, both methods return it without querying again.
	 */
	private List<Month> months;
	public List<Long> pendingIds = new ArrayList<Long>();
	public List<Long> relatedIds = new ArrayList<Long>();
	/**
	 * Exclusions for the month query; loadMonths works on a copy, so alternateServerId never ends
	 * up in this list itself.
	 */
	public List<Long> excludedIds = new ArrayList<Long>();
    public List<Long> mediaIdsToExclude = new ArrayList<>();
	private List<Media> mediaList;
	public long localId;
	public long serverId;
	public int clusterType;
	public String clusterName;
	/**
	 * Set only by fromCursorLite; when positive, loadMonths excludes it from the month query.
	 */
	public Long alternateServerId;
	public String countryCode;
	public String adminArea1;
	public String adminArea2;
	public String recoResultPoi;
	
	public String tagResult;
	public String estimationTarget;
	public String eventTitle;
	public String schoolName;
	public int tagType;
	public int rank;
	public Long userHomeId;
	
	/**
	 * Chooses the JSON and cursor branches, controls whether toContentValues includes
	 * reco_result_poi, and is passed on to JsbvClient.
	 */
	public int mode;
	
	public int count;
	public long lastUpdated;
	public long syncVersion;
	
	// 顔で使う場合
	public long peopleServiceId;
	public long peopleFileId;
	public int peopleFaceNumber;

	public Cluster() {

	}
	
	/**
	 * Rebuilds instances through the Parcel constructor, which must read fields in exactly the
	 * order writeToParcel writes them.
	 */
	public static final Creator<Cluster> CREATOR = new Creator<Cluster>() {
		@Override
		public Cluster createFromParcel(Parcel source) {
			return new Cluster(source);
		}
		@Override
		public Cluster[] newArray(int size) {
			return new Cluster[size];
		}
	};
	
	/**
	 * Apart from reco_result_poi, each column read here is looked up without an existence check,
	 * and the people columns are read only for type 4 rows, so the cursor must supply them.
	 */
	public static Cluster fromCursor(Context context, Cursor c, int mode) {
		Cluster ret = new Cluster();
		ret.localId = c.getLong(c.getColumnIndex("_id"));
		ret.serverId = c.getLong(c.getColumnIndex("server_id"));
		ret.clusterType = c.getInt(c.getColumnIndex("cluster_type"));
		ret.clusterName = c.getString(c.getColumnIndex("name"));
		ret.countryCode = c.getString(c.getColumnIndex("country_code"));
		ret.adminArea1 = c.getString(c.getColumnIndex("admin1"));
		ret.adminArea2 = c.getString(c.getColumnIndex("admin2"));
		ret.tagResult = c.getString(c.getColumnIndex("tag_result"));
		ret.estimationTarget = c.getString(c.getColumnIndex("estimation_target"));
		ret.eventTitle = c.getString(c.getColumnIndex("event_title"));
		ret.schoolName = c.getString(c.getColumnIndex("school_name"));
		ret.tagType = c.getInt(c.getColumnIndex("tag_type"));
		ret.syncVersion = c.getLong(c.getColumnIndex("v_sync_version"));
        // getColumnIndex returns -1 for an absent column, leaving recoResultPoi null.
        final int indexRecoResultPoi = c.getColumnIndex("reco_result_poi");
        if (indexRecoResultPoi >= 0) {
            ret.recoResultPoi = c.getString(indexRecoResultPoi);
        }
		ret.mode = mode;
		
		// 人物クラスタのみ顔情報を持つ
		if (ret.clusterType == 4) {
			ret.peopleServiceId = c.getLong(c.getColumnIndex("people_service_id"));
			ret.peopleFaceNumber = c.getInt(c.getColumnIndex("people_face_number"));
			ret.peopleFileId = c.getLong(c.getColumnIndex("people_file_id"));
		}

		return ret;
	}

	/**
	 * 省略版。
	 */
	public static Cluster fromCursorLite(Context context, Cursor c, int mode) {
		// Reads the type from column type, not cluster_type, and keeps server_id in
		// alternateServerId while serverId is -1. As a result, loadMonths queries -1 plus
		// relatedIds and excludes the row's server id.
		Cluster ret = new Cluster();
		ret.localId = c.getLong(c.getColumnIndex("_id"));
		ret.serverId = -1;
		ret.clusterName = c.getString(c.getColumnIndex("name"));
		ret.clusterType = c.getInt(c.getColumnIndex("type"));
		ret.syncVersion = c.getLong(c.getColumnIndex("v_sync_version"));
		ret.alternateServerId = c.getLong(c.getColumnIndex("server_id"));
		ret.mode = mode;
		// An empty code rather than null lets updateDisplayCountry call countryCode.equals without
		// failing; fromPeopleCursor does the same.
		ret.countryCode = "";
		return ret;
	}

	public static Cluster fromPeopleCursor(Context context, Cursor c, int mode) {
		Cluster ret = new Cluster();
		ret.localId = c.getLong(c.getColumnIndex("_id"));
		ret.serverId = c.getLong(c.getColumnIndex("server_id"));
		ret.clusterName = c.getString(c.getColumnIndex("people_name"));
		ret.clusterType = 4;
		ret.syncVersion = c.getLong(c.getColumnIndex("v_sync_version"));
		ret.peopleFileId = c.getLong(c.getColumnIndex("file_id"));
		ret.peopleFaceNumber = c.getInt(c.getColumnIndex("face_number"));
		// Mode 2 reads the service id from charge_account_id and any other mode from
		// ex_service_id; if the chosen column is absent, peopleServiceId stays 0.
		if(mode == 2) {
			int index = c.getColumnIndex("charge_account_id");
			if(index >= 0) {
				ret.peopleServiceId = c.getLong(index);
			}
		} else {
			int index = c.getColumnIndex("ex_service_id");
			if(index >= 0) {
				ret.peopleServiceId = c.getLong(index);
			}
		}
		ret.mode = mode;
		ret.countryCode = "";

		// '#' plus "000" concatenates to "#000", so an unnamed person with localId 42 is named
		// "#00042", the prefix loadMonthsByName checks for.
		if(ret.clusterName == null) {
			ret.clusterName = '#' + "000" + ret.localId;
		}
		return ret;
	}

	/**
	 * シャローコピー
	 */
	public static Cluster copy(Cluster source) {
		// The copy starts with empty id and keyword lists, no cached months, and default people
		// fields, alternateServerId and rank, so loading months on it runs a fresh, unfiltered
		// query.
		Cluster ret = new Cluster();
		ret.localId = source.localId;
		ret.serverId = source.serverId;
		ret.clusterType = source.clusterType;
		ret.clusterName = source.clusterName;
		ret.countryCode = source.countryCode;
		ret.adminArea1 = source.adminArea1;
		ret.adminArea2 = source.adminArea2;
		ret.tagResult = source.tagResult;
		ret.estimationTarget = source.estimationTarget;
		ret.eventTitle = source.eventTitle;
		ret.schoolName = source.schoolName;
		ret.tagType = source.tagType;
		ret.syncVersion = source.syncVersion;
		ret.mode = source.mode;
		ret.userHomeId = source.userHomeId;
        ret.recoResultPoi = source.recoResultPoi;
		return ret;
	}

	/**
	 * Keys read with getLong, getString or getInt must exist in modes 1 and 2, or org.json throws
	 * JSONException.
	 */
	public static Cluster fromTagJson(JSONObject jobj, int mode) throws JSONException {
		Cluster ret = new Cluster();
		// Modes 1 and 2 read recoResultPoi only when it is present and non-null. Any
		// other mode fills nothing from the JSON except type and mode.
		if (mode == 1) {
			ret.serverId = jobj.getLong("id");
			ret.tagResult = jobj.getString("tagResult");
			ret.estimationTarget       = JsonFields.getStringOrNull(jobj, "estimationTarget");
			ret.eventTitle         = JsonFields.getStringOrNull(jobj, "eventTitle");
			ret.schoolName         = JsonFields.getStringOrNull(jobj, "schoolName");
			ret.tagType = jobj.getInt("tagType");
			ret.syncVersion = jobj.getLong("vSyncVersion");
			if (!jobj.isNull("recoResultPoi")) {
				ret.recoResultPoi = jobj.getString("recoResultPoi");
			}
		} else if (mode == 2) {
			ret.serverId = jobj.getLong("id");
			ret.tagResult = jobj.getString("tagResult");
            ret.estimationTarget       = JsonFields.getStringOrNull(jobj, "estimationTarget");
            ret.eventTitle         = JsonFields.getStringOrNull(jobj, "eventTitle");
            ret.schoolName         = JsonFields.getStringOrNull(jobj, "schoolName");
            ret.tagType = jobj.getInt("tagType");
			ret.syncVersion = jobj.getLong("vSyncVersion");
			if (!jobj.isNull("recoResultPoi")) {
				ret.recoResultPoi = jobj.getString("recoResultPoi");
			}
		}

		// Set after the branches, so an unrecognised mode still yields a type 2 cluster, with
		// serverId 0.
		ret.clusterType = 2;
		ret.mode = mode;
		return ret;
	}
	
	/**
	 * Builds a type 1 cluster; countryCode and admin1 are required keys, while userHomeId and
	 * recoResultPoi are read only when present and non-null.
	 */
	public static Cluster fromLocationJson(JSONObject jobj, int mode) throws JSONException {
		Cluster ret = new Cluster();
		if (mode == 1) {
			ret.serverId = jobj.getLong("id");
			ret.clusterName = null;
			ret.countryCode = jobj.getString("countryCode");
			ret.adminArea1 = jobj.getString("admin1");
			ret.adminArea2 = JsonFields.getStringOrNull(jobj, "admin2");
			ret.syncVersion = jobj.getLong("vSyncVersion");
			if (!jobj.isNull("userHomeId")) {
				ret.userHomeId = jobj.getLong("userHomeId");
			}
			if (!jobj.isNull("recoResultPoi")) {
				ret.recoResultPoi = jobj.getString("recoResultPoi");
			}
		} else if (mode == 2) {
			ret.serverId = jobj.getLong("id");
			ret.clusterName = null;
			ret.countryCode = jobj.getString("countryCode");
			ret.adminArea1 = jobj.getString("admin1");
			ret.adminArea2 = JsonFields.getStringOrNull(jobj, "admin2");
			ret.syncVersion = jobj.getLong("vSyncVersion");
			if (!jobj.isNull("userHomeId")) {
				ret.userHomeId = jobj.getLong("userHomeId");
			}
			if (!jobj.isNull("recoResultPoi")) {
				ret.recoResultPoi = jobj.getString("recoResultPoi");
			}
		}

		ret.clusterType = 1;
		ret.mode = mode;
		return ret;
	}

	/**
	 * server_id, cluster_type and v_sync_version are written for every type; localId is never
	 * included, and types other than 1 and 2 get only those three columns.
	 */
	public ContentValues toContentValues() {

		ContentValues values = new ContentValues();

		// Server-side id
		values.put("server_id", serverId);
		// Cluster type
		values.put("cluster_type", clusterType);
		// Sync version
		values.put("v_sync_version", syncVersion);

		switch (clusterType) {
		case 1:
			// Location details
			values.put("country_code", countryCode);
			values.put("admin1", adminArea1);
			values.put("admin2", adminArea2);
            // In modes 3 and 4 the reco_result_poi key is left out of the values entirely rather
            // than written as null.
            if (mode != 4 && mode != 3) {
                if (TextUtils.isEmpty(recoResultPoi)) {
                    values.putNull("reco_result_poi");
                } else {
                    values.put("reco_result_poi", recoResultPoi);
                }
            }
			break;
		case 2:
			// Tag details
			values.put("tag_result", tagResult);
			values.put("estimation_target", estimationTarget);
			values.put("tag_type", tagType);
			// Null and "" both become SQL NULL here, as they do for schoolName and recoResultPoi.
			if (TextUtils.isEmpty(eventTitle)) {
				values.putNull("event_title");
			} else {
				values.put("event_title", eventTitle);
			}
			if (TextUtils.isEmpty(schoolName)) {
				values.putNull("school_name");
			} else {
				values.put("school_name", schoolName);
			}
            if (mode != 4 && mode != 3) {
                if (TextUtils.isEmpty(recoResultPoi)) {
                    values.putNull("reco_result_poi");
                } else {
                    values.put("reco_result_poi", recoResultPoi);
                }
            }
			break;
		}

		return values;
	}

	/**
	 * 国内ならば都道府県、海外なら国の表示名を使う
	 */
	public void updateDisplayCountry(String displayCountry) {
		// Needs a non-null countryCode. A code exactly equal to displayCountry (case-sensitive)
		// takes adminArea1 as the name; any other code is named as a country.
		if(!(countryCode.equals(displayCountry))) {
			String upperCountryCode = countryCode.toUpperCase(Locale.ENGLISH);
			Locale displayLocale = null;

			// Example: countryCode "fr" becomes "FR", the first locale whose country is FR wins,
			// and its getDisplayCountry() text becomes the name. An empty or unknown code never
			// matches and falls back to the raw countryCode.
			for (Locale locale : Locale.getAvailableLocales()) {
				if(locale.getCountry().equals(upperCountryCode) && upperCountryCode.length() > 0) {
					displayLocale = locale;
					break;
				}
			}
			if(displayLocale == null) {
				clusterName = countryCode;
			} else {
				clusterName = displayLocale.getDisplayCountry();
			}
		} else {
			clusterName = adminArea1;
		}
	}

	public String getClusterName() {
		return clusterName;
	}

	public int getRank() {
		return rank;
	}

	/**
	 * Queries only when months is null, so later changes to relatedIds, excludedIds, keywords or
	 * mediaIdsToExclude are ignored while the cache is set.
	 */
	public List<Month> loadMonths(Context context) {
		if (months == null) {
			List<Long> serverIds = new ArrayList<Long>();
			serverIds.add(serverId);
			serverIds.addAll(relatedIds);

            List<Long> copyExcludedIds = new ArrayList<>(excludedIds);
            // Example: serverId 10, relatedIds [11, 12], excludedIds [5] and alternateServerId 7
            // query ids [10, 11, 12] and exclude [5, 7]. A null, zero or already listed
            // alternateServerId adds nothing.
            if (!copyExcludedIds.contains(alternateServerId) && alternateServerId != null && alternateServerId > 0) {
                copyExcludedIds.add(alternateServerId);
            }
			months = JsbvClient.listMediaMonthsFiltered(context,
                    Integer.valueOf(mode), copyExcludedIds, keywordsList, mediaIdsToExclude, serverIds.toArray(new Long[serverIds.size()]));
		}
		return months;
	}

	/**
	 * clusterに指定された名前で月一覧を取得。
	 */
	public java.util.List<Month> loadMonthsByName(Context context) {
		// Shares the months cache with loadMonths, so whichever runs first decides what both
		// return; clusterName must be non-null.
		if (months == null) {
			List<Long> serverIds = new ArrayList<Long>();
			serverIds.add(serverId);
			serverIds.addAll(relatedIds);

            List<Long> copyExcludedIds = new ArrayList<>(excludedIds);
            if ( !copyExcludedIds.contains(alternateServerId) && alternateServerId != null && alternateServerId > 0 ) {
                copyExcludedIds.add(alternateServerId);
            }
			// Placeholder names made by fromPeopleCursor start with #000, so those clusters are
			// queried by serverId; any other name goes to listMonthsBySource.
			if (!clusterName.startsWith("#000")) {
				months = JsbvClient.listMonthsBySource(context,
						 Integer.valueOf(mode), clusterName);
			} else {
				// #000群
				months = JsbvClient.listMonthsByTagId(context, Integer.valueOf(mode), serverId);
			}
		}
		return months;
	}

	public List<Media> getMediaList() {
		return mediaList;
	}

	void setMediaList(List<Media> mediaList) {
		this.mediaList = mediaList;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Changing the fields sent across means editing this and the Parcel constructor in the same
	 * order. Fields not written here, such as relatedIds, keywordsList, recoResultPoi and the
	 * people fields, come back at their initial values.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeTypedList(months);
		dest.writeTypedList(mediaList);
		dest.writeLong(localId);
		dest.writeLong(serverId);
		dest.writeInt(clusterType);
		dest.writeString(clusterName);
		dest.writeLong(syncVersion);
		dest.writeInt(mode);

		dest.writeString(countryCode);
		dest.writeString(adminArea1);
		dest.writeString(adminArea2);
		dest.writeString(tagResult);
		dest.writeString(estimationTarget);
		dest.writeString(eventTitle);
		dest.writeString(schoolName);
		dest.writeInt(tagType);
		dest.writeInt(rank);
		// writeValue records a null marker, so a null userHomeId survives the round trip.
		dest.writeValue(userHomeId);
	}
	
	protected Cluster(Parcel in) {
		months = in.createTypedArrayList(Month.CREATOR);
		mediaList = in.createTypedArrayList(Media.CREATOR);
		localId = in.readLong();
		serverId = in.readLong();
		clusterType = in.readInt();
		clusterName = in.readString();
		syncVersion = in.readLong();
		mode = in.readInt();

		countryCode = in.readString();
		adminArea1 = in.readString();
		adminArea2 = in.readString();
		tagResult = in.readString();
		estimationTarget = in.readString();
		eventTitle = in.readString();
		schoolName = in.readString();
		tagType = in.readInt();
		rank = in.readInt();
		userHomeId = (Long) in.readValue(Long.class.getClassLoader());
	}

	/**
	 * Its initializer runs in every constructor, including the Parcel one, so the list always
	 * starts empty; loadMonths passes it to the month query.
	 */
	private List<String> keywordsList = new ArrayList<String>();

	public void addKeyword(String keyword) {
		keywordsList.add(keyword);
	}

	public void addKeywords(List<String> keywordsList2) {
		keywordsList.addAll(keywordsList2);
	}

	/**
	 * Returns the live list, so a caller's changes alter what loadMonths sends.
	 */
	public List<String> getKeywords() {
		return keywordsList;
	}

	/**
	 * Compares content, not ids. Type 1 clusters match on country and admin areas, and every other
	 * type matches on the tag fields plus recoResultPoi, with null treated as "". For example, two
	 * tag clusters whose eventTitle is null and "" are equal.
	 */
	@Override
	public boolean equals(Object o) {
		Cluster c = (Cluster) o;
		if (c == null) {
			return false;
		}
		if (this.clusterType != c.clusterType) {
			return false;
		}
		if (this.clusterType == 1) {
			if(!(emptyIfNull(this.countryCode).equals(emptyIfNull(c.countryCode)))) {
				return false;
			}
			if(!(emptyIfNull(this.adminArea1).equals(emptyIfNull(c.adminArea1)))) {
				return false;
			}
			if(!(emptyIfNull(this.adminArea2).equals(emptyIfNull(c.adminArea2)))) {
				return false;
			}
			return true;
		} else {
			if(!(emptyIfNull(this.tagResult).equals(emptyIfNull(c.tagResult)))) {
				return false;
			}
			if(!(emptyIfNull(this.estimationTarget).equals(emptyIfNull(c.estimationTarget)))) {
				return false;
			}
			if(!(emptyIfNull(this.eventTitle).equals(emptyIfNull(c.eventTitle)))) {
				return false;
			}
			if(!(emptyIfNull(this.schoolName).equals(emptyIfNull(c.schoolName)))) {
				return false;
			}
            if(!(emptyIfNull(this.recoResultPoi).equals(emptyIfNull(c.recoResultPoi)))) {
                return false;
            }
			return true;
		}
	}
	
	private String emptyIfNull(String target) {
		return target == null ? "" : target;
	}
}
