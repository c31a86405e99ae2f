/*
 * Reads one module's section out of the TrackTrial.json file in the server home's bin directory,
 * and supplies a fixed map from evaluator summary keys to module names. The server home comes
 * either from the "server.home" system property (no-argument constructor) or from the caller, and
 * it is the only state the file reader depends on.
 */
package com.me.galderel.start.metrack.util;

import com.adventnet.sym.start.metrack.util.DCEvaluatorConstants;
import com.me.devicemanagement.onpremise.start.metrack.util.DeviceMgmtEvaluatorUtil;

import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class DCEvaluatorUtil extends DeviceMgmtEvaluatorUtil implements DCEvaluatorConstants {
	
	/**
	 * Either constructor overwrites this value; if "server.home" is unset it becomes null, and
	 * string concatenation then makes the tracker path start with "null".
	 */
	private String serverHome = new String();
	private static Logger logger;
	static {
		logger = Logger.getLogger(DCEvaluatorUtil.class.getName());
	}
	
	public DCEvaluatorUtil() {
		serverHome = System.getProperty("server.home");
	}
	
	public DCEvaluatorUtil(String serverHome) {
		this.serverHome = serverHome;
	}
	
	public JSONObject getJSONFromFileForModule(String moduleName) {
		File trackerFile = new File(serverHome + File.separator + "bin"
				+ File.separator + "TrackTrial.json");
		try {
			// A missing file, a directory at that path, a parse error, or an absent module key all
			// give a new empty JSONObject rather than null, so callers never need a null check.
			if (trackerFile.isFile() && trackerFile.exists()) {
				try (FileReader trackerReader = new FileReader(trackerFile)) {
					JSONObject jsonFromFile = new JSONObject(IOUtils.toString(trackerReader));
					return jsonFromFile.has(moduleName) ? jsonFromFile.getJSONObject(moduleName) : new JSONObject();
				}
			}
		} 
		catch (Exception ex) {
			logger.log(Level.SEVERE,"Reading json object from TrackTrail.json failed.",ex);
		}
		return new JSONObject();
	}
	
	/**
	 * Every call builds a new map, so a caller can change the result without affecting later
	 * calls; keys are summary names such as "Patch_Evaluator_Summary" and values are module names
	 * such as "PatchMgmt".
	 */
	public HashMap<String, String> getMETrackKeyAndModule() {
		HashMap<String, String> meTrackKeyVsModule = new HashMap<>();
    	meTrackKeyVsModule.put("SoM_Evaluator_Summary", "SoM");
    	meTrackKeyVsModule.put("Patch_Evaluator_Summary", "PatchMgmt");
    	meTrackKeyVsModule.put("Inventory_Evaluator_Summary", "InventoryMgmt");
    	meTrackKeyVsModule.put("Configuration_Evaluator_Summary", "Configuration");
    	meTrackKeyVsModule.put("SD_Evaluator_Summary", "SoftwareDeployment");
    	meTrackKeyVsModule.put("Tools_Evaluator_Summary", "Tools");
    	meTrackKeyVsModule.put("OSD_Evaluator_Summary", "OS_DEPLOYMENT");
    	meTrackKeyVsModule.put("SS_Evaluator_Summary", "SummaryServer");
		return meTrackKeyVsModule;
	}
	
}
