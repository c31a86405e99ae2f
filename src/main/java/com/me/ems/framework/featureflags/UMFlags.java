/*
 * Decides whether a user may sign in with basic authentication, using an optional comma-separated
 * whitelist read from product settings. The constructor seeds three fields from an
 * organisation-level cache, and isBasicAuthAllowedForUser fills in any that are still null,
 * writing them back to that cache so later instances start with them. When the caching setting is
 * off, the whitelist is reread from settings on every call. Two static helpers read unrelated
 * boolean parameters.
 */
package com.me.ems.framework.featureflags;

import com.me.devicemanagement.framework.server.authentication.UserMgmtUtil;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UMFlags {

     private static Logger logger = Logger.getLogger("UserManagementLogger");

    /**
     * A null field means the value is not known yet; isBasicAuthAllowedForUser loads it on first
     * need.
     */
    private HashSet<String> usersWithBasicAuth = null;
    private Boolean isLoginWhitelistActive = null;
    private Boolean shouldLoginWhitelistBeCached =  null;

    private static final String IS_STATIC_GROUP_SCOPE_FEATURE_APPLICABLE = "isStaticGroupScopeFeatureApplicable";
    private static final String SHOULD_LOGIN_WHITELIST_BE_CACHED = "shouldLoginWhitelistBeCached";
    private static final String IS_LOGIN_WHITELIST_ACTIVE = "isLoginWhitelistActive";
    private static final String USERS_WITH_BASIC_AUTH = "usersWithBasicAuthStr";


    public UMFlags() {
        // Any of these cache lookups may return null when the key was never stored, which forces a
        // load from product settings later.
        shouldLoginWhitelistBeCached = CacheAccess.getBooleanImpl().OrgCache.key(SHOULD_LOGIN_WHITELIST_BE_CACHED)
                .get();
        isLoginWhitelistActive = CacheAccess.getBooleanImpl().OrgCache.key(IS_LOGIN_WHITELIST_ACTIVE)
                .get();
        usersWithBasicAuth = (HashSet<String>) CacheAccess.getSetImpl().OrgCache.key(USERS_WITH_BASIC_AUTH).get();
    }

    public boolean isBasicAuthAllowedForUser(String usernameWithDomain){
        // A null username skips the whitelist check entirely and is allowed.
        if(usernameWithDomain == null) return true;
        boolean isUserAllowed = true;
        // Decided once per instance; if the settings read throws, caching is assumed on, so the
        // whitelist is loaded only once.
        if(shouldLoginWhitelistBeCached == null){
            try {
                shouldLoginWhitelistBeCached = Boolean.valueOf(SyMUtil.getProductSettingsProperty("cache_users_with_basic_auth", "true"));
            } catch (Exception e) {
                shouldLoginWhitelistBeCached = true;
            }
            CacheAccess.getBooleanImpl().OrgCache.key(SHOULD_LOGIN_WHITELIST_BE_CACHED).set(shouldLoginWhitelistBeCached);
        }
        // With caching off this block runs on every call, so edits to the setting apply at once;
        // with caching on it runs only while the active flag is unknown.
        if(!shouldLoginWhitelistBeCached || isLoginWhitelistActive == null) {
            String usersWithBasicAuthStr = SyMUtil.getProductSettingsProperty("users_with_basic_auth", null);
            if(usersWithBasicAuthStr != null) {
                // For example "admin, CORP\bob" gives entries "admin" and " CORP\bob"; the leading
                // space is trimmed only when comparing.
                usersWithBasicAuth = new HashSet<>(Arrays.asList(usersWithBasicAuthStr.split(",")));
                CacheAccess.getSetImpl().OrgCache.key(USERS_WITH_BASIC_AUTH).set(usersWithBasicAuth);
                isLoginWhitelistActive = true;
            }
            else{
                // No property means no restriction, so every user passes.
                isLoginWhitelistActive = false;
            }
            CacheAccess.getBooleanImpl().OrgCache.key(IS_LOGIN_WHITELIST_ACTIVE).set(isLoginWhitelistActive);
            logger.log(Level.INFO, "DMUserHandler - BasicAuthRestriction - Restrict basic authentication = " + isLoginWhitelistActive);
        }

        if(isLoginWhitelistActive) {
            // Matching ignores case and surrounding spaces in entries, so an entry " Admin"
            // matches the username "admin".
            isUserAllowed = usersWithBasicAuth.stream().anyMatch(s1 -> s1.trim().equalsIgnoreCase(usernameWithDomain));
        }

        if(!isUserAllowed){
            logger.log(Level.FINE, "DMUserHandler - BasicAuthRestriction - Basic auth is not allowed for the user {0}. Allowed users: {1}", new Object[]{usernameWithDomain, usersWithBasicAuth.toString()});
        }
        return isUserAllowed;
    }

    /**
     * parseBoolean gives true only for "true" in any case; null or any other text gives false.
     */
    public static boolean isStaticGroupScopeSupported(){
        return Boolean.parseBoolean(UserMgmtUtil.getUserMgmtParameter(IS_STATIC_GROUP_SCOPE_FEATURE_APPLICABLE));
    }
    
    public static boolean isLicensePromoted(){
        return Boolean.parseBoolean(SyMUtil.getSyMParameter("IS_LICENSE_PROMOTED"));
    }
}
