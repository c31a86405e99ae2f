/*
 * Builds the status map for the component PPM status REST call. It reads the stored numeric status
 * from ComponentPPMUtil and stores it as a string. For any status other than 2001 it also adds a
 * localized message, the kit download URL and the server directory to copy the kit into. Any
 * exception is logged and rethrown as an internal-server-error APIException.
 */
package com.me.ems.onpremise.componentppm.api.v1.service;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.onpremise.componentppm.ComponentPPMUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class ComponentPPMService {

	private Logger logger = Logger.getLogger("ComponentPPMLogger");

	public Map getComponentPPMStatus() throws APIException {
		Map<String, String> statusMap = new HashMap();
		try {
			int componentPPMStatus = ComponentPPMUtil.getInstance().getComponentPPMStatus();
			String status = Integer.toString(componentPPMStatus);
			statusMap.put("componentInstallationStatus", status);
			// When the status is 2001 the map holds only componentInstallationStatus; every other
			// code also gets the three extra keys.
			if (componentPPMStatus != 2001) {
				statusMap.put("componentInstallationMessage", getComponentPPMInstallationMessage(componentPPMStatus));
				statusMap.put("implementationKitURL", ComponentPPMUtil.getInstance().getComponentPPMDownloadURL());
				statusMap.put("serverPathTocopyKit", ComponentPPMUtil.getInstance().componentPPMDirectUploadDir()+File.separator);
			}
			return statusMap;
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception while getting component ppm status", e);
			throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
		}
	}

	/**
	 * Maps the status code to a localized message: 1000 or 1003 give the download-failure text,
	 * 2000, 1001, 1002 or -1 give in-progress, and 2002 gives install-failure with a support link.
	 * Any other code leaves the message null, and the map stores that null.
	 */
	private String getComponentPPMInstallationMessage(Integer componentPPMStatus) throws Exception{
		String installationMessage=null;
		if (componentPPMStatus == 1003 || componentPPMStatus == 1000) {
			installationMessage = I18N.getMsg("ems.server.componentppm_download_failure");
		} else if (componentPPMStatus == 2000 || componentPPMStatus == 1001 || componentPPMStatus == 1002 || componentPPMStatus == -1 ) {
			installationMessage = I18N.getMsg("ems.server.componentppm_implementation_inprogress");
		} else if (componentPPMStatus == 2002) {
			String serverURL =  ApiFactoryProvider.getUtilAccessAPI().getServerURL();
			// The support link is the server URL plus a fixed web client route, passed as the
			// message argument.
			String supporturl = serverURL + "/webclient#/uems/support/create";
			installationMessage =  I18N.getMsg("ems.server.componentppm_install_failure", supporturl);
		}
		return installationMessage;
	}
}
