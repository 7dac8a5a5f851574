/*
 * One attachment row from TagApi; the unread file id stays 0.
 */
package jp.co.milarix.jsbv.client;

public class TagResult {
	public long userItemId;
	public long fileJs3Id;
	public long fileManageId;
	public long serverId;
	public long vSyncVersion;
	public int subdivisionFlag;
}
