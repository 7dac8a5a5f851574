/*
 * Groups media under an id and a list of tags, loading the media list once and caching it. Each
 * load method queries JsbvClient only while the cache is empty, so whichever one is called first
 * decides the contents. Later calls return that same list whatever their arguments. The whole
 * object, including any loaded media, can travel through a Parcel.
 */
package jp.co.milarix.jsbv.client;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Month implements Parcelable {

	private long id;
	private int kind;

	private List<String> tags = new ArrayList<String>();

	private List<Media> media;

	public Month() {
	}

	public void setKind(int kind) {
		this.kind = kind;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	/**
	 * Appends, so repeated calls accumulate tags, duplicates included. The tags feed
	 * loadMediaByIds and loadMediaWithTags.
	 */
	public void addTags(List<String> tags) {
		this.tags.addAll(tags);
	}

	public List<Media> loadMediaByIds(Context context,
			Integer sortType, List<Long> excludeIds, Long... limitIds) {
		if (media == null) {
			media = JsbvClient.listMedia(context,
					id, tags, sortType, excludeIds, limitIds);
		}
		return media;
	}

	public List<Media> loadMediaByQuery(Context context, Integer sortType, String query) {
		if (media == null) {
			media = JsbvClient.listMediaBySource(context, id, sortType, query);
		}
		return media;
	}

	public List<Media> loadMediaByFolder(Context context,
			Integer sortType, long tagId) {
		if (media == null) {
			media = JsbvClient.listMediaByTagId(context,
					id, sortType, tagId);
		}
		return media;
	}

	public List<Media> loadMediaWithTags(Context context,
			Integer sortType, List<Long> excludeTagIds, Long... includeTagIds) {
		if (media == null) {
			media = JsbvClient.listMediaForCluster(context, id, tags,
					sortType, excludeTagIds, includeTagIds);
		}
		return media;
	}

	// /////////////////////////////////////////
	// Parcelable
	// /////////////////////////////////////////
	protected Month(Parcel in) {
		// Fields are read in the order writeToParcel writes them; changing one side alone misreads
		// every later field.
		id = in.readLong();
		kind = in.readInt();
		in.readStringList(tags);
		// A null media list is written as absent and read back as null, so the cache is still
		// empty after the trip.
		media = in.createTypedArrayList(Media.CREATOR);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeInt(kind);
		dest.writeStringList(tags);
		dest.writeTypedList(media);
	}

	@SuppressWarnings("unused")
	public static final Parcelable.Creator<Month> CREATOR = new Parcelable.Creator<Month>() {
		@Override
		public Month createFromParcel(Parcel in) {
			return new Month(in);
		}

		@Override
		public Month[] newArray(int size) {
			return new Month[size];
		}
	};
}
