/*
 * Supplies the external download tool helper for patch code, picking the implementation class by
 * server role and creating it by reflection on first use; later calls on the same provider reuse
 * that instance.
 */
package com.adventnet.sym.server.patch.dcop.factory;

import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.patch.factory.ExternalDownloadToolUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.uems.patch_mgmt.common.factory.PatchFactoryConstants;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchAPIFactoryProvider {

	private static final Logger LOGGER = Logger.getLogger(PatchAPIFactoryProvider.class.getName());
	private static Logger logger = Logger.getLogger(ApiFactory.class.getName());
	private ExternalDownloadToolUtil externalDownloadToolUtil = null;

	public ExternalDownloadToolUtil getExternalDownloadToolUtil() {
		try {
			// On a summary server the class named by ssExternalDownloadToolUtilClass is loaded,
			// otherwise the one named by externalDownloadToolUtilClass; it needs a public
			// no-argument constructor.
			if (externalDownloadToolUtil == null) {
				if (SyMUtil.isSummaryServer()) {
					externalDownloadToolUtil = (ExternalDownloadToolUtil)Class.forName(PatchFactoryConstants.ssExternalDownloadToolUtilClass).newInstance();
				} else {
					externalDownloadToolUtil = (ExternalDownloadToolUtil)Class.forName(PatchFactoryConstants.externalDownloadToolUtilClass).newInstance();
				}
			}
		}catch(ClassNotFoundException | IllegalAccessException | InstantiationException ex) {
			LOGGER.log(Level.SEVERE,"Exception in getting patch External Download Tool ",ex);
		}
		return externalDownloadToolUtil;
	}	
}
