/*
 * Builds a set of patch-tracking properties for the tracker. Each call to getTrackerProperties
 * reads a JSON file from the server home's Patch folder. It sorts that file's keys into duration,
 * first-install, first-revert, install, revert and other groups, and stores each group as a JSON
 * string. It also adds a customer ID from one conf properties file and, when present, a
 * comma-separated unique_id list and its entry count from another. The results are kept in one
 * field that is refreshed in place and returned directly.
 */
package com.adventnet.sym.server.medc;

import com.adventnet.sym.server.SyMLogger;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;

import java.io.File;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MEDCTrackerPPMImpl implements MEDCTracker {

	private Logger logger = Logger.getLogger("METrackLog");
	private String sourceClass = "MEDCPPMImpl";
	/**
	 * Shared between the refresh and getter; every refresh writes the same seven keys, so earlier
	 * values are overwritten rather than accumulated.
	 */
	private Properties ppmDetailsProp = new Properties();
	private static final String CUSTOMER_ID = "customerid";
	private static final String DURATION_DETAILS = "DurationDetails";
	private static final String FIRST_INSTALL_STACK_TRACE = "First_Install_Stack_Trace";
	private static final String FIRST_REVERT_STACK_TRACE = "First_Revert_Stack_Trace";
	private static final String INSTALL_STACKTRACE = "Install_Stack_Trace";
	private static final String REVERT_STACKTRACE = "Revert_Stack_Trace";
	private static final String OTHER_DETAILS = "Other_Details";
	private static final String UPDMGR_TRACKER_JSONFILE = "UpdMgrTracker.json";
	public final String QPM_TRACING = "qpmTracing";
	public final String QPM_ID_COUNT = "qpmIDCount";

	@Override
	public Properties getTrackerProperties() {
		SyMLogger.info(logger, sourceClass, "getProperties", "PPM params implementation starts...");
		
		updatePPMProperties();

		return getPPMTrackerProperties();
	}

	private Properties getPPMTrackerProperties() {
		return ppmDetailsProp;
	}

	private void updatePPMProperties() {
		// A non-empty object is kept and updated in place, so a caller still holding the
		// previously returned Properties sees the new values; only an empty one is swapped for a
		// fresh instance.
		if (ppmDetailsProp.isEmpty()) {
			ppmDetailsProp = new Properties();
		}

		String updmgrTrackerJsonFilePath = System.getProperty("server.home") + File.separator + "Patch"
				+ File.separator + UPDMGR_TRACKER_JSONFILE;

		JSONObject ppmInstallationJsonObj = getJSONObjectFromFile(updmgrTrackerJsonFilePath);

		JSONObject durationJSON = new JSONObject();
		JSONObject firstInstallStackTraceJSON = new JSONObject();
		JSONObject firstRevertStackTraceJSON = new JSONObject();
		JSONObject installStackTraceJSON = new JSONObject();
		JSONObject revertStackTraceJSON = new JSONObject();
		JSONObject otherJSON = new JSONObject();

		// When the tracker file is missing or unreadable this object is empty, so every group
		// below is stored as an empty JSON object.
		for (Object keyObj : ppmInstallationJsonObj.keySet()) {
			String key = (String) keyObj;

			// Skiping the keys which are added temporarily.
			if (key.endsWith("_temp")) {
				continue;
			}

			String value = ppmInstallationJsonObj.get(key).toString();

			// Matching is case-sensitive substring matching and the order decides ties:
			// "first_duration_StackTrace_Install" lands in durations, "firstStackTrace_Install_1"
			// in first installs, "StackTrace_Install_2" in installs.
			if (key.contains("duration")) {
				durationJSON.put(key, value);
			}
			else if (key.contains("first") && key.contains("StackTrace_Install")) {
				firstInstallStackTraceJSON.put(key, value);
			}
			else if (key.contains("first") && key.contains("StackTrace_Revert")) {
				firstRevertStackTraceJSON.put(key, value);
			}
			else if (key.contains("StackTrace_Install") && !key.contains("first")) {
				installStackTraceJSON.put(key, value);
			}
			else if (key.contains("StackTrace_Revert") && !key.contains("first")) {
				revertStackTraceJSON.put(key, value);
			}
			else {
				otherJSON.put(key, value);
			}
		}

		String zcPropFilePath = System.getProperty("server.home") + File.separator + "conf" + File.separator
				+ "ZohoCreator.properties";
		String fixedIDPropFileName = System.getProperty("server.home") + File.separator + "conf" + File.separator
				+ "jarTracker" + File.separator + "fixes_id.properties";
		Properties zcProp = new Properties();
		Properties fixedIDProp = new Properties();
		// If the first read throws, the second is skipped and both keep their empty Properties, so
		// the customer ID falls back to the getProperty default and no unique_id details are
		// added.
		try {
			zcProp = FileAccessUtil.readProperties(zcPropFilePath);
			fixedIDProp = FileAccessUtil.readProperties(fixedIDPropFileName);
		}
		catch (Exception e) {
			SyMLogger.error(logger, sourceClass, "updatePPMProperties", "Caught error while read properties file", e);
		}

		ppmDetailsProp.put(CUSTOMER_ID, zcProp.getProperty("ID", ""));
		ppmDetailsProp.put(DURATION_DETAILS, durationJSON.toString());
		ppmDetailsProp.put(FIRST_INSTALL_STACK_TRACE, firstInstallStackTraceJSON.toString());
		ppmDetailsProp.put(FIRST_REVERT_STACK_TRACE, firstRevertStackTraceJSON.toString());
		ppmDetailsProp.put(INSTALL_STACKTRACE, installStackTraceJSON.toString());
		ppmDetailsProp.put(REVERT_STACKTRACE, revertStackTraceJSON.toString());
		if (fixedIDProp.containsKey("unique_id")) {
			otherJSON.put(QPM_TRACING, fixedIDProp.getProperty("unique_id"));
			// Counts comma-separated entries, e.g. "a,b,c" gives 3; split drops trailing empty
			// parts, so "a,b," gives 2.
			otherJSON.put(QPM_ID_COUNT, fixedIDProp.getProperty("unique_id").split(",").length);
		}
		ppmDetailsProp.put(OTHER_DETAILS, otherJSON.toString());
	}

	/**
	 * Never throws: a missing file, a read failure or invalid JSON is logged and an empty
	 * JSONObject is returned.
	 */
	private JSONObject getJSONObjectFromFile(String filePath) {
		String methodName = "getJSONObjectFromFile";
		JSONObject json = new JSONObject();
		try {
			if (ApiFactoryProvider.getFileAccessAPI().isFileExists(filePath)) {
				json = new JSONObject(ApiFactoryProvider.getFileAccessAPI().readFileIntoString(filePath));
				SyMLogger.info(logger, sourceClass, methodName,
						"Successfully loaded the JSON file : " + filePath);
			}
			else {
				SyMLogger.info(logger, sourceClass, methodName,
						"File : " + filePath + " not found.");
			}
		}
		catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, methodName,
					"Exception while getting PPM installation tracking details",
					ex);
		}
		return json;
	}
}
