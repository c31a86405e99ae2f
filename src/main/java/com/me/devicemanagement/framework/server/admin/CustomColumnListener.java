/*
 * Callback contract fired when a custom column is added, modified or deleted, each receiving its
 * JSON details.
 */
package com.me.devicemanagement.framework.server.admin;

import org.json.simple.JSONObject;

public interface CustomColumnListener
{
	public void customColumnAdded(JSONObject customColumnInfo);
	public void customColumnModified(JSONObject customColumnInfo);
	public void customColumnDeleted(JSONObject customColumnInfo);
}
