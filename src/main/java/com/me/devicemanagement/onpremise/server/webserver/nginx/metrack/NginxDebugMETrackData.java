/*
 * Holds tracking values for web server debug logging: whether debug is on, the mode and reason it
 * was enabled with, when it was enabled, for how many days, two counters and the log size, plus
 * optional peak statistics in a nested NginxStubData. An instance is built either empty with
 * sentinel defaults or from a JSON object whose keys match the getter names. That is the shape
 * NginxDebugMETrackHandler stores when it passes this object to JSONObject's bean constructor.
 */
package com.me.devicemanagement.onpremise.server.webserver.nginx.metrack;

import com.me.devicemanagement.onpremise.server.webserver.nginx.NginxDebugEnableMode;

import org.json.JSONObject;

public class NginxDebugMETrackData {
	
	/**
	 * Unset numbers are -1, the reason is "-" and the mode is the OTHERS code; the JSON
	 * constructor uses the same defaults for missing keys.
	 */
	private boolean debugEnabled = false;
	private int enableMode = NginxDebugEnableMode.OTHERS.code;
	private String enableReason="-";
	private long enableTime=-1;
	private int debugDays=-1;
	private long debugEnableCount=-1;
	private long debugUploadLimitExceedCount=-1;
	private long debugLogSize=-1;
	/**
	 * Stays null unless the loaded JSON contains a nested nginxStubData object or one is set
	 * later.
	 */
	private NginxStubData nginxStubData = null;

	public NginxDebugMETrackData() {
		
	}
	
	public NginxDebugMETrackData(JSONObject meTrackData){
		this.debugEnabled = meTrackData.optBoolean("debugEnabled",false);
		this.enableMode = meTrackData.optInt("enableMode",NginxDebugEnableMode.OTHERS.code);
		this.enableReason = meTrackData.optString("enableReason","-");
		this.enableTime = meTrackData.optLong("enableTime",-1);
		this.debugDays = meTrackData.optInt("debugDays",-1);
		// These two counts are read with optInt and widened into long fields.
		this.debugEnableCount = meTrackData.optInt("debugEnableCount",-1);
		this.debugUploadLimitExceedCount = meTrackData.optInt("debugUploadLimitExceedCount",-1);
		this.debugLogSize = meTrackData.optLong("debugLogSize",-1);
		
		JSONObject nginxStatusJSON = meTrackData.optJSONObject("nginxStubData");
		if(nginxStatusJSON!=null){
			nginxStubData = new NginxStubData(nginxStatusJSON);
		}
	}
	
	public boolean isDebugEnabled() {
		return debugEnabled;
	}

	public void setDebugEnabled(boolean debugEnabled) {
		this.debugEnabled = debugEnabled;
	}

	public int getEnableMode() {
		return enableMode;
	}

	/**
	 * Choosing the API mode also overwrites the reason with "Manual". A later setEnableReason call
	 * replaces it, so call order decides the stored reason; other modes leave the current reason
	 * unchanged.
	 */
	public void setEnableMode(int enableMode) {
		this.enableMode = enableMode;
		if(enableMode == NginxDebugEnableMode.API.code){
			this.enableReason = "Manual";
		}
	}

	public String getEnableReason() {
		return enableReason;
	}

	public void setEnableReason(String enableReason) {
		this.enableReason = enableReason;
	}

	public long getEnableTime() {
		return enableTime;
	}

	public void setEnableTime(long enableTime) {
		this.enableTime = enableTime;
	}

	public int getDebugDays() {
		return debugDays;
	}

	public void setDebugDays(int debugDays) {
		this.debugDays = debugDays;
	}

	public long getDebugEnableCount() {
		return debugEnableCount;
	}

	public void setDebugEnableCount(long debugEnableCount) {
		this.debugEnableCount = debugEnableCount;
	}

	public long getDebugUploadLimitExceedCount() {
		return debugUploadLimitExceedCount;
	}

	public void setDebugUploadLimitExceedCount(long debugUploadLimitExceedCount) {
		this.debugUploadLimitExceedCount = debugUploadLimitExceedCount;
	}

	public long getDebugLogSize() {
		return debugLogSize;
	}

	public void setDebugLogSize(long debugLogSize) {
		this.debugLogSize = debugLogSize;
	}

	public NginxStubData getNginxStubData() {
		return nginxStubData;
	}

	public void setNginxStubData(NginxStubData nginxStubData){
		this.nginxStubData=nginxStubData;
	}

}
