/*
 * Holds peak values seen since a start time: the highest active connection count, maxCPS and
 * maxRPS, each paired with a time field. The peaks default to 0 and the times to -1 until set,
 * through the setters or from a JSON object whose keys match the field names.
 */
package com.me.devicemanagement.onpremise.server.webserver.nginx.metrack;

import org.json.JSONObject;

public class NginxStubData {
	
	private long startTime=-1;
	private long maxActiveConn =0;
	private long maxActiveConnTime=-1;
	private long maxCPS =0;
	private long maxCPSTime =-1;
	private long maxRPS =0;
	private long maxRPSTime =-1;
	
	public NginxStubData(){
		
	}
	
	public NginxStubData(JSONObject nginxStatusJSON){
		// A JSON object without "startTime" takes the current time in milliseconds at
		// construction, not -1 as the no-argument constructor leaves it.
		this.startTime = nginxStatusJSON.optLong("startTime",System.currentTimeMillis());
		// Missing peak keys fall back to 0 and missing time keys to -1, matching the field
		// defaults.
		this.maxActiveConn = nginxStatusJSON.optLong("maxActiveConn",0);
		this.maxActiveConnTime = nginxStatusJSON.optLong("maxActiveConnTime",-1);
		this.maxCPS = nginxStatusJSON.optLong("maxCPS",0);
		this.maxCPSTime = nginxStatusJSON.optLong("maxCPSTime",-1);
		this.maxRPS = nginxStatusJSON.optLong("maxRPS",0);
		this.maxRPSTime = nginxStatusJSON.optLong("maxRPSTime",-1);
	}
	
	public long getStartTime() {
		return startTime;
	}
	
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	
	public long getMaxActiveConn() {
		return maxActiveConn;
	}
	
	public void setMaxActiveConn(long maxActiveConn) {
		this.maxActiveConn = maxActiveConn;
	}
	
	public long getMaxActiveConnTime() {
		return maxActiveConnTime;
	}
	
	public void setMaxActiveConnTime(long maxActiveConnTime) {
		this.maxActiveConnTime = maxActiveConnTime;
	}
	
	public long getMaxCPS() {
		return maxCPS;
	}
	
	public void setMaxCPS(long maxCPS) {
		this.maxCPS = maxCPS;
	}
	
	public long getMaxCPSTime() {
		return maxCPSTime;
	}
	
	public void setMaxCPSTime(long maxCPSTime) {
		this.maxCPSTime = maxCPSTime;
	}

	public long getMaxRPS() {
		return maxRPS;
	}

	public void setMaxRPS(long maxRPS) {
		this.maxRPS = maxRPS;
	}

	public long getMaxRPSTime() {
		return maxRPSTime;
	}

	public void setMaxRPSTime(long maxRPSTime) {
		this.maxRPSTime = maxRPSTime;
	}
}
