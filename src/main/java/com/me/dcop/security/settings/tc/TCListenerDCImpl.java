/*
 * Decides whether trusted communication settings may change, checking the queued certificate, and
 * reacts after they change. With no third-party SSL certificate installed, the update is allowed
 * at once. Otherwise a configured NAT address must pass the queued certificate's host name check,
 * and any recorded secondary server IP must pass it too. A failed check throws an APIException
 * with status NOT_ACCEPTABLE; the method never returns false.
 */
package com.me.dcop.security.settings.tc;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.response.APIErrorCodes;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.onpremise.security.certificate.api.core.utils.SSLCertificateUtil;
import com.me.ems.onpremise.security.settings.tc.TCListener;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class TCListenerDCImpl implements TCListener {

	protected static Logger logger = Logger.getLogger("SecurityLogger");

	@Override
	public boolean isTCUpdateSafe() throws Exception {
		logger.log(Level.FINE, "Entered into isTCUpdateSafe of TCListenerDCImpl");
		boolean isThirdPartySSLInstalled = SSLCertificateUtil.getInstance().isThirdPartySSLInstalled();
		if (!isThirdPartySSLInstalled) {
			return true;
		}
		boolean isNatConfigured = false;
		boolean isNATAddressSuitable = false;
		Properties natProps = ApiFactoryProvider.getServerSettingsAPI().getNATConfigurationProperties();
		// NAT counts as configured only when the properties hold a non-empty NAT_ADDRESS, which is
		// trimmed before the certificate check.
		if (natProps != null && !natProps.isEmpty()) {
			String givenNATAddress = (String)natProps.get("NAT_ADDRESS");
			logger.log(Level.INFO, "NAT FQDN : " + givenNATAddress);
			if (givenNATAddress != null && !givenNATAddress.isEmpty()) {
				isNatConfigured = true;
				isNATAddressSuitable = SSLCertificateUtil.getInstance().checkHostNameValidWithQueuedCert(givenNATAddress.trim());
				logger.log(Level.FINE, "isNATAddressSuitable : {0}", isNATAddressSuitable);
			}
		}
		if (isNatConfigured && isNATAddressSuitable) {
			DataObject dcServerInfoDO = SyMUtil.getDCServerInfoDO();
			if (dcServerInfoDO != null && !dcServerInfoDO.isEmpty()) {
				Row row = dcServerInfoDO.getRow("DCServerInfo");
				String secondaryIP = (String)row.get("SERVER_SEC_IPADDR");
				logger.log(Level.INFO, "secondaryIP : " + secondaryIP);
				// A value of "--" is treated like null or empty, meaning no secondary IP, so its
				// check is skipped.
				if (secondaryIP != null && !secondaryIP.isEmpty() && !secondaryIP.equalsIgnoreCase("--")) {
					boolean isSecondaryIPSuitable = SSLCertificateUtil.getInstance().checkHostNameValidWithQueuedCert(secondaryIP);
					if (!isSecondaryIPSuitable) {
						throw new APIException(Response.Status.NOT_ACCEPTABLE, String.valueOf(APIErrorCodes.TC_PRE_CHECKS_FAILED), I18N.getMsg("trusted.communication.secondaryip.prechecks.failed", new Object[0]));
					}
				}
				logger.log(Level.FINE, "secondaryIP matches with Uploaded queued certificates SAN value");
			}
			return true;
		}
		// Reached when NAT is not configured or its address fails the check; this gives the
		// general pre-check message rather than the secondary IP one.
		throw new APIException(Response.Status.NOT_ACCEPTABLE, String.valueOf(APIErrorCodes.TC_PRE_CHECKS_FAILED), I18N.getMsg("trusted.communication.prechecks.failed", new Object[0]));
	}

	@Override
	public void tcModified() {
		// Asks the getDCOSDApi object to update the trusted communication enabled or enforced
		// status once the change has been made.
		DCApiFactoryProvider.getDCOSDApi().updateTCEnabledOrEnforcedStatus();
	}
}
