/*
 * Adds the agent tray icon proxy block to generated SGS proxy configuration by wrapping another
 * SGSProxyFileData, in the same way as the other dynamic modules. The wrapped text is fetched
 * first, and this module's template data is appended only when some AgentSettings row has
 * SHOW_AGENT_TRAYICON set to true.
 */
package com.me.dcop.securegatewayserver.proxy.dynamicmodules;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.me.ems.onpremise.security.securegatewayserver.proxy.BaseSGSProxyFileData;
import com.me.ems.onpremise.security.securegatewayserver.proxy.SGSProxyFileData;

import java.util.logging.Level;

public class SGSProxyFileDataTrayIcon extends BaseSGSProxyFileData {
    private SGSProxyFileData sgsProxyFileData = null;

    public SGSProxyFileDataTrayIcon(SGSProxyFileData sgsProxyFileData) {
        try {
            this.sgsProxyFileData = sgsProxyFileData;
            // Selects this module's own template under the inherited base directory through the
            // inherited filePath field.
            this.filePath = dynamicModuleBasePath + "nginx-proxy-tray-icon.conf.template";
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception initializing SGSProxyFileDataTrayIcon", e);
        }
    }

    @Override
    public StringBuilder getProxyFileData() {
        if (isProxyFileDataApplicable()) {
            logger.log(Level.INFO, "Agent tray icon SGS proxy file data included");
            // The block is appended to the builder the wrapped object returned, so it follows all
            // of the wrapped output.
            return sgsProxyFileData.getProxyFileData().append(getProxyData());
        } else {
            logger.log(Level.INFO, "Agent tray icon SGS proxy file data not applicable");
            return sgsProxyFileData.getProxyFileData();
        }
    }

    @Override
    public Boolean isProxyFileDataApplicable() {
        Boolean isApplicable = false;
        try {
            DataObject dataObject = DataAccess.get("AgentSettings", new Criteria(Column.getColumn("AgentSettings", "SHOW_AGENT_TRAYICON"), true, QueryConstants.EQUAL));
            // One matching settings row is enough; if the lookup throws, the logged exception
            // leaves false and the block is skipped.
            isApplicable = !dataObject.isEmpty();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in isProxyFileDatApplicable TrayIcon", e);
        }
        return isApplicable;
    }
}
