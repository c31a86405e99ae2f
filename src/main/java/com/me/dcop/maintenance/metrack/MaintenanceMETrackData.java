/*
 * Holds one record of server maintenance metrics: whether maintenance is enabled, the last run
 * time, the total duration, a status code, a failure reason, and four maps keyed by task or queue
 * name. An instance is either built empty with field defaults or rebuilt from a stored JSON
 * record. Callers then fill it through the setters and add methods. The handler turns it back into
 * JSON through its public getters.
 */
package com.me.dcop.maintenance.metrack;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.devicemanagement.framework.server.scalability.ScalabilityUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MaintenanceMETrackData {
	
	private boolean maintenanceEnabled = true; // Maintenance is enabled or disabled
	private long lastMaintenanceRunTime = -1L; // Last Maintenance run time
	private long totalMaintenanceTime = -1L; // total Time taken for Maintenance
	/**
	 * Stays -1 until a status is set or loaded.
	 */
	private int  maintenanceStatus  = -1;
	private String failureReason = "-"; //default -, else failure reason
	private HashMap<String, Long> tasks = new HashMap<>(); //Time taken for tasks
	
	
	private HashMap<String, Integer> queueJunkFilesCleanUp = new HashMap<>(); //Queue Junk Files Clean Up
	
	
	private HashMap<String, Integer> databaseMaintenanceTask = new HashMap<>(); //Database Maintenance Task
		
	private HashMap<String, String> taskFailureReasons = new HashMap<>(); //Task Failure Reasons
	
	
	
	/**
	 * There is no getter for the logger, so it is left out of the JSON the handler builds from
	 * this object.
	 */
	private Logger logger = ScalabilityUtil.getScalabilityLogger();
	
	/**
	 * Used when nothing is stored yet, so every field keeps its initializer default.
	 */
	public MaintenanceMETrackData() {
	}
	
	/**
	 * A key missing from the JSON falls back to the same default as the field initializer, so a
	 * partial record loads like a fresh one. All reads share one try block. If any step throws, a
	 * warning is logged, fields read before it keep their loaded values, and fields after it keep
	 * their defaults.
	 */
	public MaintenanceMETrackData(JSONObject meTrackJSON) {
		try {
			maintenanceEnabled = meTrackJSON.optBoolean("maintenanceEnabled", true);
			lastMaintenanceRunTime = meTrackJSON.optLong("lastMaintenanceRunTime", -1L);
			totalMaintenanceTime = meTrackJSON.optLong("totalMaintenanceTime", -1L);
			maintenanceStatus  = meTrackJSON.optInt("maintenanceStatus",  -1);
			failureReason = meTrackJSON.optString("failureReason", "-");
			// optJSONObject returns null when a key is absent or null, so a missing map is read as
			// empty and the remaining maps are still loaded.
			tasks = new ObjectMapper().readValue(meTrackJSON.optJSONObject("tasks") != null ? meTrackJSON.optJSONObject("tasks").toString() : new JSONObject().toString(),  HashMap.class);
			queueJunkFilesCleanUp = new ObjectMapper().readValue(meTrackJSON.optJSONObject("queueJunkFilesCleanUp") != null ? meTrackJSON.optJSONObject("queueJunkFilesCleanUp").toString() : new JSONObject().toString(), HashMap.class);
			databaseMaintenanceTask = new ObjectMapper().readValue(meTrackJSON.optJSONObject("databaseMaintenanceTask") != null ? meTrackJSON.optJSONObject("databaseMaintenanceTask").toString() : new JSONObject().toString(), HashMap.class);
			taskFailureReasons = new ObjectMapper().readValue(meTrackJSON.optJSONObject("taskFailureReasons") != null ? meTrackJSON.optJSONObject("taskFailureReasons").toString() : new JSONObject().toString(), HashMap.class);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception in creating MaintenanceMETrackData from JSON", e);
		}
	}

	/**
	 * The handler serializes this class by its getters, so each getter name, with "get" dropped
	 * and the next letter lowered, is the key this class's JSON constructor reads back. For
	 * example, getMaintenanceEnabled becomes "maintenanceEnabled". Renaming a getter breaks that
	 * round trip.
	 */
	public boolean getMaintenanceEnabled() {
		return maintenanceEnabled;
	}

	public void setMaintenanceEnabled(boolean maintenanceEnabled) {
		this.maintenanceEnabled = maintenanceEnabled;
	}

	public long getLastMaintenanceRunTime() {
		return lastMaintenanceRunTime;
	}

	public void setLastMaintenanceRunTime(long lastMaintenanceRunTime) {
		this.lastMaintenanceRunTime = lastMaintenanceRunTime;
	}

	public long getTotalMaintenanceTime() {
		return totalMaintenanceTime;
	}

	public void setTotalMaintenanceTime(long totalMaintenanceTime) {
		this.totalMaintenanceTime = totalMaintenanceTime;
	}
	
	public int getMaintenanceStatus() {
		return maintenanceStatus;
	}

	public void setMaintenanceStatus(int maintenanceStatus) {
		this.maintenanceStatus = maintenanceStatus;
	}
	
	public String getFailureReason() {
		return failureReason;
	}

	public void setFailureReason(String failureReason) {
		this.failureReason = failureReason;
	}

	/**
	 * Returns the live map, so a caller's edits change this record directly.
	 */
	public HashMap<String, Long> getTasks() {
		return tasks;
	}

	/**
	 * Stores the given map itself, not a copy, so later changes made by the caller show up here.
	 */
	public void setTasks(HashMap<String, Long> tasks) {
		this.tasks = tasks;
	}
	
	/**
	 * A second call with the same task name replaces the earlier value.
	 */
	public void addTaskData(String taskName, Long taskValue){
		tasks.put(taskName, taskValue);
	}

	public HashMap<String, Integer> getQueueJunkFilesCleanUp() {
		return queueJunkFilesCleanUp;
	}

	public void setQueueJunkFilesCleanUp(HashMap<String, Integer> queueJunkFilesCleanUp) {
		this.queueJunkFilesCleanUp = queueJunkFilesCleanUp;
	}
	
	/**
	 * The int count is boxed into the Integer map. A repeated queue name overwrites its earlier
	 * count.
	 */
	public void addQueueJunkFileData(String queueName, int cleanupFileCount){
		queueJunkFilesCleanUp.put(queueName, cleanupFileCount);
	}

	public HashMap<String, Integer> getDatabaseMaintenanceTask() {
		return databaseMaintenanceTask;
	}

	public void setDatabaseMaintenanceTask(HashMap<String, Integer> databaseMaintenanceTask) {
		this.databaseMaintenanceTask = databaseMaintenanceTask;
	}
	
	public void addDatabaseMaintenanceTask( String taskName, Integer runCount){
		databaseMaintenanceTask.put( taskName, runCount);
	}

	public HashMap<String, String> getTaskFailureReasons() {
		return taskFailureReasons;
	}

	public void setTaskFailureReasons(HashMap<String, String> taskFailureReasons) {
		this.taskFailureReasons = taskFailureReasons;
	}
	
	/**
	 * Keeps only the latest reason for each task name.
	 */
	public void addTaskFailureReason(String taskName, String failureReason){
		taskFailureReasons.put(taskName, failureReason);
	}

}
