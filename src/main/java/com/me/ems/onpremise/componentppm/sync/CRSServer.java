/*
 * Builds the download URL for the component PPM file on the CRS source, reported as server code 1,
 * in the form base/componentppm/productCode/buildNumber/fileName.
 */
package com.me.ems.onpremise.componentppm.sync;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.onpremise.componentppm.ComponentPPMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CRSServer implements ComponentPPMSyncServer{
	private static Logger logger = Logger.getLogger("ComponentPPMLogger");
	public int serverCode() {
		return 1;
	}

	public String getComponentPPMDirectURL() {
		String componentPPMUrl = null ;
		try {
			String componentPPMFileName = ComponentPPMUtil.getInstance().getComponentPPMFileName();
			String crsurl= ApiFactoryProvider.getUtilAccessAPI().getCrsBaseUrl();
			// A null or empty configured base falls back to the built-in default, so a URL is
			// produced whenever no exception occurs.
			if (crsurl == null || crsurl.equals("")) {
				crsurl = "https://patchdb.example";
				logger.log(Level.INFO, "Assigning default value for CRS : "+crsurl);
			}
			String productCode =  ComponentPPMUtil.getInstance().getProductCode();
			Integer buildversion =  ComponentPPMUtil.getInstance().getCurrentBuildNumber();
			String folderName = "componentppm";
			// Example: product code "pc", build 100 and file "f.ppm" give
			// base/componentppm/pc/100/f.ppm.
			componentPPMUrl = crsurl+"/"+folderName+"/"+productCode+"/"+buildversion+"/"+componentPPMFileName;
		} catch (Exception e) {
			// Any failure while reading the parts leaves the URL null, and the caller still passes
			// it to its download attempt.
			logger.log(Level.WARNING, "Exception occurred while getting componentPPMURL", e);
		}
		return componentPPMUrl;
	}
}
