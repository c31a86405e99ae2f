/*
 * Decides whether an imported server certificate may be uploaded by returning a JSON object whose
 * "status" is true unless one mismatch is found. The check runs only when trusted communication is
 * on, NAT settings and DCServerInfo data exist, and both a NAT address and a secondary IP are set.
 * Upload is refused when the secondary IP is neither covered by the certificate's host-name check
 * nor equal to the trimmed NAT address. Any exception yields the accepting default, and
 * certificateChanged does nothing.
 */
package com.me.dcop.certificate.listeners;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.certificate.SSLCertificateUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SecurityUtil;
import com.me.ems.onpremise.security.certificate.api.core.events.ImportSSLCertificateChangeEvent;
import com.me.ems.onpremise.security.certificate.api.core.listeners.ImportSSLCertificateListener;

import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ImportSSLCertificateListenerDCOPImpl implements ImportSSLCertificateListener {
	
	Logger logger = Logger.getLogger("ImportCertificateLogger");	

	/**
	 * No action is taken on a certificate change; only the upload check below has behaviour.
	 */
	@Override
	public void certificateChanged() {
		
	}

	@Override
	public JSONObject canUploadCertificate(ImportSSLCertificateChangeEvent importSSLCertificateChangeEvent) 
	{
		logger.log(Level.FINE, "##########Entered into canUploadCertificate method of ImportSSLCertificateListenerDCOPImpl #########");
		
		JSONObject remarkJSON = new JSONObject();
		
		// Status is set to true before the try, so every early return and the catch path report
		// acceptance.
		remarkJSON.put("status", true);
		try {
			
			boolean isTCEnabled = SecurityUtil.getTrustedCommunicationStatus();
			
			// With trusted communication off, no secondary IP check is made and the upload is
			// allowed.
			if(!isTCEnabled)
			{
				return remarkJSON;
			}
			X509Certificate serverCertificate = (X509Certificate) importSSLCertificateChangeEvent.certificateChainObject.getServerCertificate();
			
			DataObject dcServerInfoDO  = SyMUtil.getDCServerInfoDO();
			
			Properties natProps = ApiFactoryProvider.getServerSettingsAPI().getNATConfigurationProperties();
			
			// Without NAT properties or a server info row there is nothing to compare, so the
			// certificate is accepted.
			if(natProps == null || natProps.isEmpty() || dcServerInfoDO == null || dcServerInfoDO.isEmpty())
			{
				return remarkJSON;
			}
			String givenNATAddress = (String) natProps.get("NAT_ADDRESS");
			logger.log(Level.INFO,"NAT FQDN : " + givenNATAddress);
			
			if(givenNATAddress == null || givenNATAddress.isEmpty())
			{
				return remarkJSON;
			}
			
			Row row = dcServerInfoDO.getRow("DCServerInfo");
			String secondaryIP = (String) row.get("SERVER_SEC_IPADDR");
			
			logger.log(Level.INFO,"secondaryIP : " + secondaryIP);
			
			// The string "--" counts as no secondary IP, just like null or empty.
			if(secondaryIP ==null || secondaryIP.isEmpty() || secondaryIP.equalsIgnoreCase("--"))
			{
				return remarkJSON;
			}
			else
			{
				boolean contains = SSLCertificateUtil.getInstance().checkHostNameValidWithCertificate(secondaryIP, serverCertificate);
				
				if(!contains && !givenNATAddress.trim().equals(secondaryIP))
				{
					remarkJSON.put("status", false);
					// errorCode and errorKey go with the English errorMsg so the caller has a code
					// and a key as well as text for this one refusal.
					remarkJSON.put("errorCode", 80040);
					remarkJSON.put("errorMsg","Secondary IP in DCServerInfo should match with Certificate SAN List when Trusted Communication enabled.");
					remarkJSON.put("errorKey", "ems.ssl.import.cert.secondipmismatch_sc_enabled");
					logger.log(Level.INFO,"Secondary IP in DCServerInfo should match with Certificate SAN List when Trusted Communication enabled.");
					return remarkJSON;
				}
			}
			return remarkJSON;
			
		} 
		catch (Exception e) 
		{
			// Any failure, such as a missing DCServerInfo row, is logged without its stack trace
			// and the upload is allowed.
			logger.log(Level.WARNING,"Exception in canUploadCertificate() method in ServerSSLCertificateListenerDCOPImpl");
			return remarkJSON;
		}
	}
}
