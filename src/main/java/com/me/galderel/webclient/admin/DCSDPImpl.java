package com.me.galderel.webclient.admin;

import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.sdp.SdpRequestConstants;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sets up the keystore file used for the ServiceDesk Plus (or Asset Explorer) integration, as
 * DCPAMImpl does for Privileged Access Management.
 */
public class DCSDPImpl {
	private static Logger logger = Logger.getLogger("SDPIntegrationLog");

	/**
	 * Returns true only when HelpDesk (or, when HelpDesk is off, AssetExplorer) is enabled and the
	 * keystore call finished without an exception. The HelpDesk settings win when both are enabled.
	 */
	public boolean handleKeyStoreFile() {
		boolean isFileCreated = false;
		try {
			Properties props = getEnabledServerSettings("HelpDesk");
			if (props == null) {
				props = getEnabledServerSettings("AssetExplorer");
			}
			if (props != null) {
				String serverName = props.getProperty("SERVER");
				int serverPort = Integer.parseInt(props.getProperty("PORT").trim());
				SolutionUtil.getInstance().handleKeystoreFile(serverName, serverPort, SdpRequestConstants.SDP_KEYSTORE_PATH,
						SdpRequestConstants.SDP_KEYSTORE_PASSPHRASE, "sdpCertificate");
				isFileCreated = true;
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while creating key store file", e);
		}
		return isFileCreated;
	}

	private Properties getEnabledServerSettings(String appName) throws Exception {
		Properties props = SolutionUtil.getInstance().getServerSettings(appName);
		if (props != null && Boolean.TRUE.equals(props.get("IS_ENABLED"))) {
			return props;
		}
		return null;
	}
}
