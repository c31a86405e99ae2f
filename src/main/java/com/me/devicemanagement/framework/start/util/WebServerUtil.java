/*
 * Forwards static calls to an implementation of WebServerUtilAPI that is picked at runtime. A
 * caller registers the implementation's class name with setInstanceClass. getInstance then builds
 * that class by reflection and caches it, and every other static method forwards to the cached
 * object. The name must be set before the first successful getInstance; changing it later has no
 * effect once an instance is cached. If creation fails, getInstance returns null and each
 * forwarding method throws NullPointerException.
 */
package com.me.devicemanagement.framework.start.util;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WebServerUtil {
    /**
     * Stays null until creation succeeds, so a missing name or a failed creation is retried on the
     * next getInstance call.
     */
    private static WebServerUtilAPI webServerUtilAPI = null;
    private static String webServerUtilImplClassName = null;
    public static final String AGENT_GZIP_COMPRESSION = "agent.gzip.compression";
    private static final Logger LOGGER = Logger.getLogger(WebServerUtil.class.getName());

    public static void setInstanceClass(String classname) {
        WebServerUtil.webServerUtilImplClassName = classname;
    }

    public static Object getWebServerUtilAPI() {
        try {
            // A null or blank name such as "  " counts as not configured and gives null without
            // logging.
            if (WebServerUtil.webServerUtilImplClassName == null || webServerUtilImplClassName.trim().length()==0) {
                return null;
            }
            // Needs an accessible no-argument constructor. Each call builds a new object; only
            // getInstance shares one.
            return Class.forName(WebServerUtil.webServerUtilImplClassName).newInstance();
        } catch (ClassNotFoundException ce) {
            LOGGER.log(Level.SEVERE,"ClassNotFoundException  during Instantiation for" + WebServerUtil.webServerUtilImplClassName,ce);
        } catch (InstantiationException ie) {
            LOGGER.log(Level.SEVERE,"InstantiationException During Instantiation  for" + WebServerUtil.webServerUtilImplClassName,ie);
        } catch (IllegalAccessException ie) {
            LOGGER.log(Level.SEVERE,"IllegalAccessException During Instantiation  for" + WebServerUtil.webServerUtilImplClassName,ie);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE,"Exception During Instantiation  for" + WebServerUtil.webServerUtilImplClassName,ex);
        }
        return null;
    }

    public static WebServerUtilAPI getInstance() {
        if(webServerUtilAPI == null) {
            // The cast throws ClassCastException if the configured class does not implement
            // WebServerUtilAPI.
            webServerUtilAPI = (WebServerUtilAPI) getWebServerUtilAPI();
        }
        return webServerUtilAPI;
    }
    /**
     * Private so the class is used only through its static methods.
     */
    private WebServerUtil() {
    }
    
    public static Properties getWebServerSettings() throws Exception {
    	return getInstance().getWebServerSettings();
    }
    
    public static Properties getWebServerSettings(Boolean convertWebSettingsPropsBasedOnArch) throws Exception {
    	return getInstance().getWebServerSettings(convertWebSettingsPropsBasedOnArch);
    }

    public static void updateDsWebSettings(Properties wsProps) {
        getInstance().updateDsWebSettings(wsProps);
    }
    
    public static boolean isWebSocketGatewayEnabled() {
        return getInstance().isWebSocketGatewayEnabled();
    }
    
    public static Properties getWSSettingsProps() throws Exception {
    	return getInstance().getWSSettingsProps();
    }

    public static void storeProperWebServerSettings(Properties webServerProps) throws Exception {
    	getInstance().storeProperWebServerSettings(webServerProps);
    }

    public static boolean hasWriteAccess(String sharePath) {
    	return getInstance().hasWriteAccess(sharePath);
    }

	public static int refreshWebServerSettings(){
		return getInstance().refreshWebServerSettings();
	}

	public static Properties getRepositoriesAccessStatus(){
		return getInstance().getRepositoriesAccessStatus();
	}

	public static void setDsWebSettingsFileChangedStatus(String status) throws Exception{
		getInstance().setDsWebSettingsFileChangedStatus(status);
	}
}
