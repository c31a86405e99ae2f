/*
 * Supplies the servlet security filter with per-client throttle keys and per-URL throttle rules,
 * and adds role, server-type and summary-server checks to authorization. Throttle settings come
 * from a JSON file in the installation directory. A static block loads that file once and
 * re-indexes each "dynamic-urls" entry under a key built from its path and lowercased method.
 * getDynamicThrottleRuleList rebuilds the same key from the request to find its settings.
 * getDynamicThrottlesKey picks the client address to throttle on, and trusts a forwarding header
 * only when the direct peer is the configured proxy, the gateway server or loopback.
 */
package com.me.devicemanagement.onpremise.webclient.filter.security;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.FixedWindowThrottleRule;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.RollingWindowThrottleRule;
import com.adventnet.iam.security.ThrottleRule;
import com.adventnet.iam.security.ThrottlesRule;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.EMSServerUtil;
import com.me.devicemanagement.framework.server.util.SecurityUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.filter.security.ExtendedSecurityProvider;
import com.me.ems.framework.security.waf.WAFConstants;
import com.me.ems.framework.security.waf.WAFUtils;
import com.me.ems.onpremise.security.securegatewayserver.core.SecureGatewayServerPropertiesUtils;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ExtendedOPSecurityProvider extends ExtendedSecurityProvider{

    private static final Logger logger = Logger.getLogger("SecurityFilter");

    /**
     * Shared by all instances and filled once at class load; it stays null when the file is absent
     * or cannot be parsed.
     */
    private static JSONObject throttleConfigurations;
    /**
     * Read once in the constructor, so a changed security parameter takes effect only for a new
     * instance.
     */
    private boolean isThrottleDisabled;
    private String endUserProxyHeader;
    private String trustedProxyHeaderIP;

    /**
     * auth-handler values that count as web console; the empty string is included, and a missing
     * attribute is handled separately in isWebConsoleUrl.
     */
    private final List<String> apiAuthHandlerKey = Arrays.asList("default", "");

    static {
        try {
            final String throttleJsonFilePath = SyMUtil.getInstallationDir() + File.separator + WAFConstants.THROTTLE_JSON;
            if(ApiFactoryProvider.getFileAccessAPI().isFileExists(throttleJsonFilePath)) {
                throttleConfigurations = (JSONObject) new JSONParser().parse(new String(ApiFactoryProvider.getFileAccessAPI().readFileContentAsArray(throttleJsonFilePath)));
                if(throttleConfigurations != null && throttleConfigurations.containsKey("dynamic-urls")) {
                    JSONArray dynamicThrottleArray = (JSONArray) throttleConfigurations.get("dynamic-urls");
                    for (Object urlJsonObject: dynamicThrottleArray) {
                        JSONObject dynamicUrlsJson = (JSONObject) urlJsonObject;
                        // For an entry with url "/api/x" and method "POST", this builds
                        // "_url.path=/api/x?post". The lowercasing matches the lookup key built
                        // from request.getMethod().
                        StringBuilder dynamicUrlThrottleKey = new StringBuilder();
                        dynamicUrlThrottleKey.append("_url.path=");
                        dynamicUrlThrottleKey.append((String)dynamicUrlsJson.get("url"));
                        dynamicUrlThrottleKey.append("?");
                        dynamicUrlThrottleKey.append(dynamicUrlsJson.get("method").toString().toLowerCase());
                        throttleConfigurations.put(dynamicUrlThrottleKey.toString(), dynamicUrlsJson);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as an entry without "method", stops the loop here; entries added
            // before it stay in the map and the class still loads.
            logger.log(Level.SEVERE, "### Inside ExtendedSecurityProvider -> static block DynamicUrls handling ### ", e);
        }
    }

    public ExtendedOPSecurityProvider() {
        // Boolean.parseBoolean of a null or unset value gives false, so throttling stays on unless
        // the parameter is explicitly "true".
        isThrottleDisabled = Boolean.parseBoolean(SecurityUtil.getSecurityParameter("DISABLE_THROTTLE"));
        endUserProxyHeader = SecurityUtil.getSecurityParameter("END_USER_PROXY_HEADER");
        trustedProxyHeaderIP = SecurityUtil.getSecurityParameter("TRUSTED_PROXY_HEADER_IP");
    }

    /**
     * Returns null when throttling is disabled, when the throttles name is "skip", or when the
     * rule's category differs from keyName. It returns the resolved client IP when they match, and
     * the direct remote address when keyName is null, no category matches, or an exception occurs.
     */
    public String getDynamicThrottlesKey(HttpServletRequest request, ActionRule rule, ThrottlesRule throttles, String keyName, ThrottlesRule.KeyType keyType) {
        try {
            if(isThrottleDisabled) {
                return null;
            }

            if(throttles.getName() != null &&  throttles.getName().equalsIgnoreCase("skip")) {
                return null;
            }

            if(keyName != null) {
                String remoteIP = null;
                String remoteAddr = request.getRemoteAddr();

                if(endUserProxyHeader != null && !endUserProxyHeader.isEmpty()) {
                    String proxyValue = request.getHeader(endUserProxyHeader);
                    if(trustedProxyHeaderIP != null && !trustedProxyHeaderIP.isEmpty() && remoteAddr.equalsIgnoreCase(trustedProxyHeaderIP)){
                        if(proxyValue != null && !proxyValue.isEmpty()) {
                            remoteIP = proxyValue.split(",") [0];
                        }
                    }
                }

                // Requests relayed by the gateway server carry the client address in
                // X-SGS-Forwarded-For; it is used only when the peer equals the configured gateway
                // IP.
                if(remoteIP == null || remoteIP.isEmpty()) {
                    String sgsIP = SecureGatewayServerPropertiesUtils.getSGSProperty("sgsIP");
                    if (sgsIP != null && !sgsIP.isEmpty() && sgsIP.equalsIgnoreCase(remoteAddr)) {
                        remoteIP = request.getHeader("X-SGS-Forwarded-For");
                    }
                }

                // Requests from loopback may carry the client address in X-DC-Forwarded-For; this
                // is tried only when no earlier source gave an address.
                if((remoteIP == null || remoteIP.isEmpty()) && remoteAddr.equalsIgnoreCase(InetAddress.getLoopbackAddress().getHostAddress())){
                    remoteIP = request.getHeader("X-DC-Forwarded-For");
                }

                // With no usable header, the key falls back to the socket peer address.
                if (remoteIP == null || remoteIP.isEmpty()) {
                    remoteIP = remoteAddr;
                }

                // Checked in this order, so a rule that counts as agent never reaches the later
                // checks. isWebConsoleUrl is also true when auth-handler is missing.
                if(isAgentUrl(rule)){
                    return keyName.equals("agent") ? remoteIP : null;
                } else if(isMdmAgentUrl(rule)) {
                    return keyName.equals("mdm-agent") ? remoteIP : null;
                } else if(isWebConsoleUrl(rule)) { //WebConsole
                    return keyName.equals("webconsole") ? remoteIP : null;
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception inside getDynamicThrottlesKey() {0}", e);
        }
        // Uses the raw peer address, not the resolved remoteIP, for the fall-through and exception
        // paths.
        return request.getRemoteAddr();
    }

    /**
     * Returns null when throttlesName is null, when no entry matches, or on an exception.
     * Otherwise it returns a list of zero or one rule.
     */
    public List<ThrottleRule> getDynamicThrottleRuleList(HttpServletRequest request, ActionRule actionRule, ThrottlesRule throttlesRule, String throttlesName) {
        try{

            if ( throttlesName == null){
                return null;
            }
            // Must reproduce the key format built in the static block exactly, or no entry will be
            // found.
            StringBuilder urlKeyName = new StringBuilder();
            urlKeyName.append("_url.path=");
            urlKeyName.append(request.getRequestURI());
            urlKeyName.append("?");
            urlKeyName.append(request.getMethod().toLowerCase());

            /*
             * Configuration is read from the throttle json file in the installation folder.
             * A threshold of 0, or a duration or lock-period of 0M, creates no throttle rule.
            */
            if(throttleConfigurations == null || !throttleConfigurations.containsKey(urlKeyName.toString())) {
                return null;
            }

            List<ThrottleRule> throttleRuleList = new ArrayList<ThrottleRule>();
            JSONObject urlJsonObject = (JSONObject)throttleConfigurations.get(urlKeyName.toString());

            // Missing values fall back to defaults that create no throttle rule
            String thresholdLimit = (String) urlJsonObject.getOrDefault("threshold", "0");
            String duration = (String) urlJsonObject.getOrDefault("duration", "0M");

            // "100" gives 100; a non-numeric threshold throws and ends in the catch block.
            int threshold = Integer.parseInt(thresholdLimit);
            ThrottleRule throttleRule = null;

            // Check For Agent URL's
            // Fixed Window Throttle Rule for Agent URL's
            if(isMdmAgentUrl(actionRule) || isAgentUrl(actionRule)){
                if(threshold != 0 && !duration.equals("0M")) {
                    throttleRule = new FixedWindowThrottleRule(duration, threshold);
                }
            } else { // Rolling Throttle Rule for Other URL's
                // Other URLs need threshold, duration and lock-period all non-zero; if any one is
                // zero, no rule is made.
                String lockPeriod = (String) urlJsonObject.getOrDefault("lock-period", "0M");
                if(threshold != 0 && !duration.equals("0M") && !lockPeriod.equals("0M")) {
                    throttleRule = new RollingWindowThrottleRule(duration, threshold, lockPeriod);
                }
            }
            if(throttleRule != null) {
                throttleRuleList.add(throttleRule);
            }
            // May be empty when the configured values disable throttling; that case is distinct
            // from the null results above.
            return throttleRuleList;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception inside getDynamicThrottleRuleList() {0}", e);
        }
        return null;
    }

    @Override
    public void authorize(HttpServletRequest request, HttpServletResponse response, ActionRule actionRule)
    {
        // The parent check runs first; if it throws, none of the checks below run.
        super.authorize(request, response, actionRule);

        boolean authorisedUser = false;

        // A null result means the action has no role restriction, so the user is allowed.
        String[] configuredRoles = WAFUtils.getUEMRolesConfigured(request);

        if(configuredRoles != null){
            try {
                for(String role : configuredRoles) {
                    if(authorisedUser) {
                        break;
                    } else {
                        // Holding any one configured role is enough; each role is trimmed before
                        // the lookup. If the role lookup throws, authorisedUser stays false and
                        // the request is denied.
                        authorisedUser = ApiFactoryProvider.getAuthUtilAccessAPI().getRoles().contains(role.trim());
                    }
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while getting roles : {0}", e);
            }
        } else {
            authorisedUser = true;
        }

        if(!authorisedUser) {
            throw new IAMSecurityException("UNAUTHORISED");
        }

        // When the server type does not match, the request is still allowed if it is being
        // forwarded to a probe.
        String ems_server_type = actionRule.getCustomAttribute("ems_server_type");
        if(ems_server_type != null){
            boolean allow = EMSServerUtil.isMatchingServerType(ems_server_type);
            if (!allow) {
                allow = isForwardToProbeRequest(request);
            }
            if(!allow) {
                throw new IAMSecurityException("UNAUTHORISED");
            }
        }

        // On a summary server the extended role is required, except for requests forwarded to a
        // probe. A failed role lookup leaves rolecheck false, so the request is denied.
        String ss_extended_roles = actionRule.getCustomAttribute("ss_extended_roles");
        boolean rolecheck=false;
        if(ss_extended_roles != null && SyMUtil.isSummaryServerOP()) {
            if(!isForwardToProbeRequest(request)){
                try {
                    rolecheck = ApiFactoryProvider.getAuthUtilAccessAPI().getRoles().contains(ss_extended_roles.trim());
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while getting roles :", e);
                }
                if(!rolecheck) {
                    throw new IAMSecurityException("UNAUTHORISED");
                }
            }
        }
    }

    private boolean isForwardToProbeRequest(HttpServletRequest request) {
        // Only a summary server can forward to a probe. The header is read first and the request
        // parameter is used only when the header is absent. "0" and "-1" are not treated as probe
        // IDs.
        if(SyMUtil.isSummaryServerOP()) {
            String prbId = request.getHeader("X-ProbeID");
            prbId = (prbId != null) ? prbId : request.getParameter("X-ProbeID");
            if (prbId != null && !prbId.equals("0") && !prbId.equals("-1")) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * True when auth-handler is missing, "default" or empty, and false for any other value.
     */
    public boolean isWebConsoleUrl(ActionRule rule){ //WebConsole
        String authType = rule.getCustomAttribute("auth-handler");
        if(authType != null && apiAuthHandlerKey.contains(authType))
        {
            return true;
        }
        if(authType == null){
            return true;
        }
        return false;
    }
}
