/*
 * This default listener has no reaction to changes; its safety check runs trusted-communication
 * pre-checks in order. It tests server certificate expiry, then certificate distribution, then,
 * only when a third-party SSL certificate is installed, that the NAT address and any secondary
 * server IP match the certificate. A failed check throws APIException with NOT_ACCEPTABLE and
 * TC_PRE_CHECKS_FAILED plus a localized message. Any other error is logged and the method returns
 * false.
 */
package com.me.ems.onpremise.security.settings.tc;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.certificate.CertificateUtils;
import com.me.devicemanagement.framework.server.certificate.SSLCertificateUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SecurityUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.response.APIErrorCodes;
import com.me.ems.framework.common.api.utils.APIException;

import java.io.File;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class TCListenerCommonImpl implements TCListener {
	protected static Logger logger = Logger.getLogger("SecurityLogger");

	@Override
	public void tcModified() {
	}

	@Override
	public boolean isTCUpdateSafe() throws Exception {

		// Starts false so that an unexpected exception caught at the end makes the method report
		// unsafe.
		boolean isActionSafe = false;
		try {
			logger.log(Level.FINE, "inside passedTrustedCommunicationPreChecks() method");

			// Only expiry blocks the update; any other certificate problem, such as a
			// not-yet-valid certificate or an unreadable file, is logged and the checks go on.
			try {
				X509Certificate x509Certificate = CertificateUtils
						.loadX509CertificateFromApiFactory(new File(SSLCertificateUtil.getInstance().getServerCertificateFilePath()));
				x509Certificate.checkValidity();
			} catch (CertificateExpiredException exception) {
				logger.log(Level.SEVERE, "unable to enable trusted communication due to uploaded certificate has been expired ");
				throw new APIException(Response.Status.NOT_ACCEPTABLE, String.valueOf(APIErrorCodes.TC_PRE_CHECKS_FAILED),
						I18N.getMsg("trusted.communication.certificate.prechecks.failed", new Object[0]));

			} catch (Exception exception) {
				logger.log(Level.SEVERE, "Exception occurred while validating the certificate : {0}", exception);
			}
			boolean isSchedulerDisabled = ApiFactoryProvider.getSchedulerAPI().isSchedulerDisabled("CertificateDistributionScheduler");
			// Blocks only while CertificateDistributionScheduler is enabled and the isTCUpdateSafe
			// parameter does not parse as true; parseBoolean gives false for null or any text but
			// "true" in any case, so an enabled scheduler with a missing parameter fails here.
			if (!isSchedulerDisabled && !Boolean.parseBoolean(SecurityUtil.getSecurityParameter("isTCUpdateSafe"))) {
				logger.log(Level.SEVERE, "unable to enable trusted communication due to certificate distribution in progress");
				throw new APIException(Response.Status.NOT_ACCEPTABLE, String.valueOf(APIErrorCodes.TC_PRE_CHECKS_FAILED),
						I18N.getMsg("trusted.comm.enable.fail.cert.dist.inprogress", new Object[0]));
			}
			boolean isThirdPartySSLInstalled = SSLCertificateUtil.getInstance().isThirdPartySSLInstalled();
			// Without a third-party certificate, the NAT and secondary IP checks are skipped and
			// the update counts as safe.
			if (!isThirdPartySSLInstalled) {
				return true;
			}
			String givenNATAddress;
			boolean isNatConfigured = false;
			boolean isNATAddressSuitable = false;

			Properties natProps = ApiFactoryProvider.getServerSettingsAPI().getNATConfigurationProperties();
			// NAT counts as configured only when NAT_ADDRESS is present and non-empty; its trimmed
			// value must then be valid for the certificate's host names.
			if (!(natProps == null || natProps.isEmpty())) {
				givenNATAddress = (String) natProps.get("NAT_ADDRESS");
				logger.log(Level.INFO, "NAT FQDN : " + givenNATAddress);
				if (!(givenNATAddress == null || givenNATAddress.isEmpty())) {
					isNatConfigured = true;
					isNATAddressSuitable = SSLCertificateUtil.getInstance().checkHostNameValidWithSSL(givenNATAddress.trim());
					logger.log(Level.FINE, "isNATAddressSuitable : {0}", isNATAddressSuitable);
				}
			}
			// Both must hold: for example, missing NAT properties leave isNatConfigured false and
			// the update is refused.
			if (!(isNatConfigured && isNATAddressSuitable)) {
				logger.log(Level.SEVERE, "unable to enable trusted communication due to NAT Issues");
				throw new APIException(Response.Status.NOT_ACCEPTABLE, String.valueOf(APIErrorCodes.TC_PRE_CHECKS_FAILED),
						I18N.getMsg("trusted.communication.prechecks.failed", new Object[0]));
			}
			DataObject dcServerInfoDO = SyMUtil.getDCServerInfoDO();
			// With no server info record the secondary IP check is skipped entirely.
			if (!(dcServerInfoDO == null || dcServerInfoDO.isEmpty())) {
				Row row = dcServerInfoDO.getRow("DCServerInfo");
				String secondaryIP = (String) row.get("SERVER_SEC_IPADDR");
				logger.log(Level.INFO, "secondaryIP : " + secondaryIP);
				// A null, empty or "--" value means no secondary IP is set, so there is nothing to
				// match against the certificate.
				if (!(secondaryIP == null || secondaryIP.isEmpty() || secondaryIP.equalsIgnoreCase("--"))) {
					if (!SSLCertificateUtil.getInstance().checkHostNameValidWithSSL(secondaryIP)) {
						throw new APIException(Response.Status.NOT_ACCEPTABLE, String.valueOf(APIErrorCodes.TC_PRE_CHECKS_FAILED),
								I18N.getMsg("trusted.communication.secondaryip.prechecks.failed", new Object[0]));
					}
				}
				logger.log(Level.FINE, "secondaryIP matches with Uploaded certificates SAN value");
			}
			isActionSafe = true;
			logger.log(Level.FINE, "passedTrustedCommunicationPreChecks() method completed");
		} catch (APIException ex) {
			logger.log(Level.WARNING, "Trusted Communication Pre-Checks Failed :", ex.getErrorMsg());
			throw ex;
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception occurred while performing Trusted Communication Pre-Checks ", e);
		}
		return Boolean.valueOf(isActionSafe);
	}
}
