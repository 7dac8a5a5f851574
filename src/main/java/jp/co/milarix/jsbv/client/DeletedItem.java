/*
 * One deleted tag or location row; fileJs3Id or fileManageId stays null.
 */
package jp.co.milarix.jsbv.client;

public class DeletedItem {
	public long userItemId;
	public String itemName;
	public Long fileJs3Id;
	public Long fileManageId;
	public long vSyncVersion;
}
