/*
 * A Parcelable record of one event: a record id, start, end and term integers, an event name and a
 * notificationTarget integer. writeToParcel and the private Parcel constructor share one field
 * order. The public constructor with setters builds instances directly.
 */
package jp.co.milarix.jsbv.geo.model;

import android.os.Parcel;
import android.os.Parcelable;

public class TravelJudgmentInfo implements Parcelable{
	private int recordId;
	private int startDate;
	private int endDate;
	private int termDate;
	private String eventName;
	private int notificationTarget;
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes four ints, a string, then notificationTarget. A new field must be appended at the
		// same position here and in the Parcel constructor.
		dest.writeInt(recordId);
		dest.writeInt(startDate);
		dest.writeInt(endDate);
		dest.writeInt(termDate);
		dest.writeString(eventName);
		dest.writeInt(notificationTarget);
	}
	
	/**
	 * Android finds this through the name CREATOR. newArray lets the framework allocate typed
	 * arrays when it reads lists of these records.
	 */
	public static final Parcelable.Creator<TravelJudgmentInfo> CREATOR = new Creator<TravelJudgmentInfo>() {
		@Override
		public TravelJudgmentInfo createFromParcel(Parcel source) {
			return new TravelJudgmentInfo(source);
		}
		
		@Override
		public TravelJudgmentInfo[] newArray(int size) {
			return new TravelJudgmentInfo[size];
		}
	};
	
	private TravelJudgmentInfo(Parcel source) {
		this.recordId = source.readInt();
		this.startDate = source.readInt();
		this.endDate = source.readInt();
		this.termDate = source.readInt();
		this.eventName = source.readString();
		this.notificationTarget = source.readInt();
	}
	
	public TravelJudgmentInfo() {
		
	}

	public int getRecordId() {
		return recordId;
	}

	public void setRecordId(int recordId) {
		this.recordId = recordId;
	}

	public int getStartDate() {
		return startDate;
	}

	public void setStartDate(int startDate) {
		this.startDate = startDate;
	}

	public int getEndDate() {
		return endDate;
	}

	public void setEndDate(int endDate) {
		this.endDate = endDate;
	}

	public void setTermDate(int termDate) {
		this.termDate = termDate;
	}

	public String getEventName() {
		return eventName;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	public void setNotificationTarget(int notificationTarget) {
		this.notificationTarget = notificationTarget;
	}

	@Override
	public String toString() {
		// The labels use id for recordId and snake_case names, so log lines read id=…,
		// start_date=… rather than the Java field names.
		return "TravelJudgmentInfo [id=" + recordId + ", start_date="
				+ startDate + ", end_date=" + endDate + ", term_date="
				+ termDate + ", event_name=" + eventName
				+ ", notification_target=" + notificationTarget + "]";
	}
}
