/*
 * Keeps server-monitor EDR details in a JSON file under the server's bin directory. One method
 * copies that file into a properties set, and the other writes a single key into it. Both use the
 * same path, built once when the class loads.
 */
package com.me.devicemanagement.onpremise.server.metrack;

import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.utils.FrameworkConfigurations;
import com.me.devicemanagement.onpremise.server.servermonitor.SmStartupHandler;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ServerMonitorTrackerUtil {
    private static final Logger logger = Logger.getLogger(ServerMonitorTrackerUtil.class.getName());
    /**
     * Built from the server.home system property when the class loads, so changing that property
     * later does not move the file.
     */
    private static final String SMMeTrackJson = System.getProperty("server.home") + File.separator + "bin" + File.separator + "smMeTrack.json";

    public static void addServMonEdrDetails(Properties props, String MeTrackKey){
        JSONObject servMonEdrDetails = null;
        try {
            // The file is read only when the EDR agent flag is on. Otherwise the variable stays
            // null and the property below gets the text "null".
            if(FrameworkConfigurations.getFrameworkConfigurations().optBoolean("edr_agent_status",false)) {
                servMonEdrDetails = FileAccessUtil.secureReadJSONFile(new File(SMMeTrackJson));
                SmStartupHandler.getServMonEdrDetails(servMonEdrDetails);
            }
            props.setProperty(MeTrackKey, String.valueOf(servMonEdrDetails));
        } catch (Exception e) {
            // Unlike the writer below, a failure here is rethrown unchecked, so callers see read
            // or configuration errors.
            throw new RuntimeException(e);
        }
    }

    public static void addOrUpdateServerMonitorJson(String serverMonitorJsonKey, String serverMonitorJsonValue) {
        try {
            File serverMonitorMeTrackJson = new File(SMMeTrackJson);
            FileAccessUtil.addOrUpdateJSON(serverMonitorMeTrackJson, serverMonitorJsonKey, serverMonitorJsonValue);
        } catch (Exception e) {
            // Write failures are only logged, so callers cannot tell whether the key was stored.
            logger.log(Level.SEVERE, "Exception in addOrUpdateServerMonitorJson()", e);
        }
    }
}
