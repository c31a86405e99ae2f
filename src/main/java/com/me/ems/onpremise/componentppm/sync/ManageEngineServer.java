/*
 * Supplies sync server code 2 and builds the direct download URL of the component PPM file from a
 * configured root URL that is chosen by product code.
 */
package com.me.ems.onpremise.componentppm.sync;

import com.me.devicemanagement.framework.utils.FrameworkConfigurations;
import com.me.ems.onpremise.componentppm.ComponentPPMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ManageEngineServer implements ComponentPPMSyncServer {
	private static Logger logger = Logger.getLogger("ComponentPPMLogger");


	public int serverCode() {
		return 2;
	}

	public String getComponentPPMDirectURL() {
		try {
			// The root is looked up under the upper-cased product code. A missing entry returns
			// null, and any exception also ends in null after a severe log entry.
			String urlRootPath = (String) FrameworkConfigurations.getSpecificPropertyIfExists("COMPONENT_PPM_MES_SERVER_URL",ComponentPPMUtil.getInstance().getProductCode().toUpperCase(),null);
			if (urlRootPath == null) {
				return null;
			}
			// Plain concatenation, so the configured root must already end with its separator.
			return urlRootPath+ComponentPPMUtil.getInstance().getComponentPPMFileName();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while generate for MES sync server.",e);
		}
		return null;
	}
}
