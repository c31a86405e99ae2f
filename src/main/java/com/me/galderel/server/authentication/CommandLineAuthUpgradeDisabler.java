/*
 * Command-line tool that turns nginx-level authentication of agent upgrade requests on or off,
 * taking "enable" or "disable" as its single argument. It keeps two copies of each nginx template,
 * the live one and one under conf/AuthUpgrade. It swaps them, mirrors the new live template into
 * nginxCustom, and records the choice as auth.upgrade in the web server settings.
 */
package com.me.galderel.server.authentication;

import com.me.galderel.server.util.SecurityUtil;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;
import com.me.devicemanagement.onpremise.tools.backuprestore.util.FileUtil;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CommandLineAuthUpgradeDisabler {
	
	private static final Logger LOGGER = Logger.getLogger(CommandLineAuthUpgradeDisabler.class.getName());

	  public static void main(String[] args)
	  {
	    // args[0] is read before the try, so a run with no argument ends in an uncaught exception
	    // instead of the logged path.
	    String upgradeAuth = args[0]; 
	    try
	    {
	      Properties properties = WebServerUtil.getWebServerSettings();
	      String serverHome = WebServerUtil.getServerHomeCanonicalPath();
	      String nginxConfTemplate = serverHome + File.separator + "nginx" + File.separator + "conf" + File.separator + "nginx.conf.template";
	      String nginxCustomConfTemplate = serverHome + File.separator + "nginxCustom" + File.separator + "conf" + File.separator + "nginx.conf.template";
	      String nginxConfExcludeTemplate = serverHome + File.separator + "conf" + File.separator + "AuthUpgrade" + File.separator + "nginx.conf.template";
	      String nginxsslConfTemplate = serverHome + File.separator + "nginx" + File.separator + "conf" + File.separator + "nginx-ssl.conf.template";
	      String nginxCustomsslConfTemplate = serverHome + File.separator + "nginxCustom" + File.separator + "conf" + File.separator + "nginx-ssl.conf.template";
	      String nginxsslExcludeTemplate = serverHome + File.separator + "conf" + File.separator + "AuthUpgrade" + File.separator + "nginx-ssl.conf.template";
	      String nginxExcludeFileContent = new String(FileAccessUtil.getFileAsByteArray(nginxConfExcludeTemplate));
		  boolean modifiedFlag = false;
	      // Whether the AuthUpgrade copy of the plain template mentions AgentUpgrader.exe shows
	      // which state is live. Disable acts only when the stored copy has it, and enable only
	      // when it lacks it, so repeating the current state changes nothing.
	      if(upgradeAuth.equalsIgnoreCase("disable") && nginxExcludeFileContent.contains("AgentUpgrader.exe")) {
	        properties.setProperty("auth.upgrade","disable");
		    SecurityUtil.disableDSAuthUpgrade(Boolean.TRUE);
		    modifiedFlag = true;
	      }
	      else if(upgradeAuth.equalsIgnoreCase("enable") && !nginxExcludeFileContent.contains("AgentUpgrader.exe")) {
		    properties.setProperty("auth.upgrade","enable");
    		SecurityUtil.disableDSAuthUpgrade(Boolean.FALSE);
    		modifiedFlag = true;        	   
	      }
		    // Both the plain and the SSL templates are swapped together, but only the plain one is
		    // checked. The two are assumed to be in the same state, and swapping again restores
		    // the previous pair.
		    if (modifiedFlag) {
			  FileUtil.swapFiles(nginxConfExcludeTemplate, nginxConfTemplate);
		      FileUtil.copy(serverHome, nginxConfTemplate, nginxCustomConfTemplate, null);
		      FileUtil.swapFiles(nginxsslExcludeTemplate, nginxsslConfTemplate);
		      FileUtil.copy(serverHome, nginxsslConfTemplate, nginxCustomsslConfTemplate, null);
		      WebServerUtil.storeProperWebServerSettings(properties);
		    }
	    }
	    catch (Exception e)
	    {
	      LOGGER.log(Level.WARNING, "Exception Occured", e);
	      System.exit(0);
	    }
	    // The run ends with status 1 once the try completes and with status 0 after a logged
	    // exception.
	    System.exit(1);
	  }
	}
