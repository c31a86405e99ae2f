/*
 * Standalone-server version of the remote registry interface, where export history is not
 * forwarded to a summary server. The update call writes one FINE log entry and ignores every
 * argument.
 */
package com.adventnet.sym.server.tools.standalone.registry;

import com.adventnet.sym.server.tools.factory.RemoteRegistryInterface;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RemoteRegistryImpl implements RemoteRegistryInterface {
	
    private Logger remRegLogger = Logger.getLogger("RemRegLogger");
    
	@Override
	public void updateSysMgrExportHistoryDataToSummaryServer(Long customerID, String sessionID, Long resourceId, Long updatedTime, String loginName, String toolName, String exportPath, String exportSettings, Long updatedFileLength, Integer status, Long remRegFileExportHistoryPK) {
		remRegLogger.log(Level.FINE,"Standalone Server - no need to updateSysMgrExportHistoryDataToSummaryServer");
	}

}
