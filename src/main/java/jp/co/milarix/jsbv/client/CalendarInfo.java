/*
 * Holds one calendar entry parsed from JSON. fromJson returns null instead of throwing when any of
 * its four keys is missing or has the wrong type.
 */
package jp.co.milarix.jsbv.client;

import org.json.JSONObject;

public class CalendarInfo {
	public long gcalServiceId;
	public String calendarId;
	public String calendarName;
	public int active;

	/**
	 * Only the value 1 counts as active; 0, 2 or any other number is inactive.
	 */
	public boolean isActive() {
		return active == 1;
	}

	public static CalendarInfo fromJson(JSONObject json) {
		CalendarInfo calendarInfo;
		try {
			calendarInfo = new CalendarInfo();
			calendarInfo.gcalServiceId = json.getLong("gcalServiceId");
			calendarInfo.calendarId = json.getString("calendarId");
			calendarInfo.calendarName = json.getString("calendarName");
			calendarInfo.active = json.getInt("active");
		} catch (Exception e) {
			return null;
		}
		return calendarInfo;
	}
}
