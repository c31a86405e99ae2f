/*
 * Loads the access-log settings once, when the class initialises, from access_log.conf in the
 * server home's conf/user-conf folder. It answers two lookups against them: whether a request URI
 * is on the blackListedURIs list, and the raw value of any key.
 */
package com.me.devicemanagement.onpremise.server.util;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.start.StartupUtil;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class AccessLogUtil {

    private static final Path ACCESS_LOG_CONF = Paths.get(ApiFactoryProvider.getUtilAccessAPI().getServerHome(), "conf", "user-conf", "access_log.conf");
    private static final Properties ACCESS_LOG_CONG_PROP = StartupUtil.getProperties(ACCESS_LOG_CONF.toString());
    /**
     * With no blackListedURIs key the list holds only an empty string. Otherwise the value is
     * trimmed and split on commas, dropping the spaces around them, so " /a , /b" gives [/a, /b],
     * and each lookup is an exact, case-sensitive match.
     */
    private static final List<String> BLACKLISTED_URLS = 
                                      (ACCESS_LOG_CONG_PROP.getProperty("blackListedURIs") == null) ? 
                                      (Arrays.asList("")) : (Arrays.asList(ACCESS_LOG_CONG_PROP.getProperty("blackListedURIs").trim().split("\\s*,\\s*"))) ;

    public static boolean isBlackListedURL(String reqURI){

        return BLACKLISTED_URLS.contains(reqURI);
    } 
    
     public static String getValueOf(String key){

        String val = null;
        if(ACCESS_LOG_CONG_PROP.containsKey(key)) {

            val = ACCESS_LOG_CONG_PROP.getProperty(key);
        }
        return val;
    } 

}
