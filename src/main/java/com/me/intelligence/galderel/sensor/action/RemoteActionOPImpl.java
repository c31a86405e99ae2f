/*
 * Supplies remote-action script data for sensors. Script listing and library-ID validation are
 * forwarded to platform utilities, and getLibraryDetails builds a JSON descriptor for one script
 * from its repository row, its stored file record and its checksum. The descriptor is filled only
 * when the script's OS_PLATFORM is 1 and its extension is in a configured comma-separated list;
 * otherwise an empty object is returned. getInstance hands out one lazily created shared instance.
 */
package com.me.intelligence.galderel.sensor.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.ChecksumUtil;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.util.ScriptRepositoryUtil;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.eafw.factory.sensors.SensorsAPI;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class RemoteActionOPImpl implements SensorsAPI {

  private static final Logger LOGGER = Logger.getLogger(RemoteActionOPImpl.class.getName());

  /**
   * Set on the first getInstance call and returned by every later one.
   */
  public static RemoteActionOPImpl remoteActionOPImpl = null;

  public static RemoteActionOPImpl getInstance() {
    if (remoteActionOPImpl == null) {
      remoteActionOPImpl = new RemoteActionOPImpl();
    }
    return remoteActionOPImpl;
  }

  public List<Map> getScriptList(String platformName, Long customerID, Integer offset, Integer limit, String filter) throws Exception {
    return SingleConfigUtil.getInstance()
        .getScriptList(platformName, customerID, offset, limit, filter);
  }

  public JSONObject getLibraryDetails(Long sensorID) throws Exception {
    JSONObject result = new JSONObject();
    try {
      DataObject scriptDO = ScriptRepositoryUtil.getScriptDetails(sensorID);
      Row scriptRow = scriptDO.getFirstRow("ScriptRepo");
      String scriptName = scriptRow.getString("SCRIPT_NAME");
      // The extension keeps its dot, e.g. "cleanup.bat" gives ".bat", so configured entries must
      // include the dot to match. A name with no dot makes substring(-1) throw, and that exception
      // is not a DCAPIException, so it leaves the method.
      String extension = scriptName.substring(scriptName.lastIndexOf("."));
      String metaDataFilePath = "client-data";

      // Entries are trimmed, so a configured value such as ".bat, .ps1" yields ".bat" and ".ps1".
      Set<String> allowedExtensions = Arrays.stream(ProductUrlLoader.getInstance().getValue("ea.remote_action.allowed.platforms").split(",")).map(String::trim)
          .collect(Collectors.toSet());

      if ((scriptRow.getInt("OS_PLATFORM") == 1) && allowedExtensions.contains(extension)) {
        result.put("sensorID", String.valueOf(sensorID));
        result.put("scriptName", scriptRow.getString("SCRIPT_NAME"));
        result.put("description", scriptRow.getString("DESCRIPTION"));
        String fileID = String.valueOf(scriptRow.getLong("FILE_ID"));
        String filePath = (String) DBUtil.getValueFromDB("DCFiles", "FILE_ID", fileID, "FILE_SYSTEM_LOCATION");
        HashMap<String, String> details = new HashMap<>();
        // Keep the path relative to client-data
        int index = filePath.lastIndexOf(metaDataFilePath);
        if (index != -1) {
          filePath = filePath.substring(index);
        }
        details.put("path", filePath);
        details.put("exitCode", String.valueOf(scriptRow.getInt("EXIT_CODE")));
        details.put("inputArguments", scriptRow.getString("SCRIPT_ARGS"));

        // Fetch checkSum
        String checksum = ChecksumUtil.getInstance().getCheckSumValueFromTable("CSToDCFiles", "FILE_ID", Long.valueOf(fileID));
        details.put("checksum", checksum);

        // The details sit under the key "1", the same platform value tested above.
        result.put("1", details);
      }
    } catch (DCAPIException e) {
      LOGGER.log(Level.SEVERE, "Exception while getting remote action details for meta generation", e);
    }
    return result;
  }

  public Boolean areValidRemoteActionLibraries(List<Long> libraryIDs) throws Exception {
    return ScriptRepositoryUtil.areValidRemoteActionLibraries(libraryIDs);
  }
}
