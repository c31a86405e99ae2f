/*
 * Fills two nginx proxy config templates from the web server settings, writing each result beside
 * its template under the nginx config directory. It first derives server.ip.ajp from server.ip so
 * the templates can use it. Any exception is logged, not thrown to the caller.
 */
package com.me.mdm.onpremise.server.service.common;

import com.me.devicemanagement.onpremise.start.StartupUtil;
import com.me.devicemanagement.onpremise.start.util.NginxServerUtils;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NginxProxyConfigGenerator {

	private static Logger logger = Logger.getLogger("MDMLogger");

	public static void generateMdmNginxConf() {
		try{
			String nginxConfFile = NginxServerUtils.getNginxConfDirPath() + "mdm-nginx-proxy.conf";
			String nginxConfTemplateFile = nginxConfFile + ".template";
			String mdmpNginxConfFile = NginxServerUtils.getNginxConfDirPath() + "mdmp-nginx-proxy.conf";
			String mdmpNginxConfTemplateFile = mdmpNginxConfFile + ".template";
			Properties webServerSettings = WebServerUtil.getWebServerSettings();
			if (webServerSettings.containsKey("server.ip") && !webServerSettings.getProperty("server.ip").isEmpty() && !webServerSettings.getProperty("server.ip").equalsIgnoreCase("localhost")) {
				webServerSettings.setProperty("server.ip.ajp", webServerSettings.getProperty("server.ip"));
			} else {
				webServerSettings.setProperty("server.ip.ajp", "127.0.0.1");
			}
			// Each template is optional; if one is absent, its output file is skipped without
			// error.
			if(new File(nginxConfTemplateFile).exists()){
				StartupUtil.findAndReplaceStrings(nginxConfTemplateFile, nginxConfFile, webServerSettings, "%");
			}
			if(new File(mdmpNginxConfTemplateFile).exists()){
				StartupUtil.findAndReplaceStrings(mdmpNginxConfTemplateFile, mdmpNginxConfFile, webServerSettings, "%");
			}
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception while generating mdm-nginx.conf file", exp);
		}
	}
}
