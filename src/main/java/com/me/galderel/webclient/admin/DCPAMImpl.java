/*
 * Creates the keystore for the privileged access management connection when that integration is
 * enabled in server settings, and returns whether the keystore call completed. The bind address
 * and port come from the same settings record, with fallbacks when they are absent.
 */
package com.me.galderel.webclient.admin;

import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.me.devicemanagement.onpremise.server.admin.DMSDPIntegration;
import com.me.devicemanagement.onpremise.server.mesolutions.notification.PAMNotificationUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DCPAMImpl implements DMSDPIntegration {
	private static Logger logger = Logger.getLogger("SDPIntegrationLog");

	@Override
	public boolean handleKeyStoreFile() {
		
	boolean isFileCreated = false;
	
	try{
		boolean isPAMEnabled=false;
		// A null record leaves the flag false, so the method returns false without touching the
		// keystore.
		Properties props = SolutionUtil.getInstance().getServerSettings("PrivilegedAccessManagement");
		if(props != null){
			isPAMEnabled = (Boolean)props.get("IS_ENABLED");
		}
		
		if(isPAMEnabled){
			String ipToBind = "";
			Integer webPort = 8282;
			
			if(props.getProperty("SERVER")!=null){
				ipToBind =props.getProperty("SERVER");
			}
			
			if(props.getProperty("PORT")!=null){
				String port = props.getProperty("PORT");
				if(!port.trim().isEmpty()){
					// A non-numeric PORT throws here; the catch below logs it and the method
					// returns false.
					webPort = Integer.parseInt(props.getProperty("PORT"));
				}
				
			}
			SolutionUtil.getInstance().handleKeystoreFile(ipToBind, webPort,PAMNotificationUtil.PAM_KEYSTORE_PATH,PAMNotificationUtil.PAM_KEYSTORE_PASSPHRASE,"pamCertificate");
			// Set only after handleKeystoreFile returns without throwing, so a failure there also
			// yields false.
			isFileCreated = true;
		}
	}
	catch(Exception e){
		logger.log(Level.SEVERE,"Exception occurred while creating key store file",e);
	}
	return isFileCreated;
  }
}
