/*
 * Holds fixed file paths and key names for throttle settings, plus the temporary directory name
 * that WAFUtils appends to the server temp path. The two XML paths are built when the class loads,
 * so loading it requires DCMetaDataUtil to be ready.
 */
package com.me.ems.framework.security.waf;

import com.adventnet.sym.server.deploy.DCMetaDataUtil;

import java.io.File;

public class WAFConstants {

    /**
     * Relative path with no leading separator. The JSON file and its template differ only by the
     * .template suffix.
     */
    public static final String THROTTLE_JSON = "conf" + File.separator + "security" + File.separator + "throttle" + File.separator + "apiThrottles.json";
    public static final String THROTTLE_JSON_TEMPLATE = "conf" + File.separator + "security" + File.separator + "throttle" + File.separator + "apiThrottles.json.template";

    public static final String SECURITY_THROTTLE_TEMPLATE = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "WEB-INF" + File.separator + "security-throttle.xml.template";
    public static final String SECURITY_THROTTLE = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "WEB-INF" + File.separator + "security-throttle.xml";

    public static final String GLOBAL = "global";
    public static final String AGENT = "agent";
    public static final String WEBCONSOLE = "webconsole";
    public static final String DYNAMIC_URLS_UI = "dynamic-url-ui";
    public static final String DYNAMIC_URLS_AGENT = "dynamic-url-agent";
    public static final String MDMAGENT = "mdm-agent";
    public static final String DYNAMICURLS = "dynamic-urls";
    public static final String URL = "url";
    public static final String METHOD = "method";
    public static final String THRESHOLD = "threshold";
    public static final String LOCKPERIOD = "lock-period";
    public static final String DURATION = "duration";
    public static final String KEY_PREFIX_SUFFIX = "%";

    /**
     * WAFUtils.processTempDir appends this directly to the server temp directory string, with no
     * separator added.
     */
    public static final String WAF_TEMP_DIR = "waf_temp";

}
