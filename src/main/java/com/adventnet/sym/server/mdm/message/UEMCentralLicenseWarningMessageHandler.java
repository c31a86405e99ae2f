/*
 * Reports status by passing the license-limit warning key to the utility API's
 * showEndpointCentralLicenseMessageBox and returning its result unchanged; no exception is caught
 * here.
 */
package com.adventnet.sym.server.mdm.message;

import com.me.mdm.server.factory.MDMApiFactoryProvider;

import java.util.logging.Logger;

public class UEMCentralLicenseWarningMessageHandler implements MessageListener {
	public static Logger logger = Logger.getLogger("MDMLogger");
	@Override
	public Boolean getMessageStatus(Long customerId) {
		return MDMApiFactoryProvider.getMDMUtilAPI().showEndpointCentralLicenseMessageBox(MDMMessageConstant.UEM_CENTRAL_LICENSE_LIMIT_EXCEED_WARNING);
	}

}
