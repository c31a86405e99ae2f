/*
 * Collects the string keys, numeric settings and scope-group codes shared by the API key
 * management code, plus two enums that map stored integer codes to named values. The lookup
 * methods on both enums scan their values in declaration order and return null for an unknown or
 * null code.
 */
package com.me.ems.onpremise.apikeymgmt.core;

import java.util.ArrayList;
import java.util.List;

public class ApiKeyMgmtConstants {

    /**
     * Holds the same name that APIKeyValidations passes to Logger.getLogger, so both refer to one
     * logger.
     */
    public static final String API_KEY_MGMT_LOGGER = "APIKeyMgmtLogger";
    public static final String STATUS = "status";
    public static final String SERVICE_TYPE = "serviceType";
    //APIKEY KEYS
    public static final String API_KEY_LOGIN_ID = "loginId";
    public static final String IS_MODIFY = "isModify";
    public static final String IS_REGENERATE = "isRegenerate";
    public static final String IS_INACTIVE = "isInActive";
    public static final String IS_DELETE = "isDelete";
    public static final String IS_KEY_REGENERATION = "IS_KEY_REGENERATION";
    public static final String API_KEY_DELETED_BY = "API_KEY_DELETED_BY";
    public static final Long MOBILE_KEY_EXPIRES_ON = 7776000000L;
    public static final String API_KEY_MIGRATED_TIMESTAMP = "API_KEY_MIGRATED_TIMESTAMP";
    public static final long API_KEY_DELETION_TIME_PERIOD = 2592000L;
    public static final String KEY_COUNT = "KEY_COUNT";
    public static final String KEY_USAGE = "KEY_USAGE";
    public static final String LAST_ACCESS = "LAST_ACCESS";

    public static final String API_KEY_MAP = "API_KEY_MAP";
    public static final String API_KEY_STATUS = "apiKeyStatus";
    public static final String API_KEY_STATUS_CODE = "apiKeyStatusCode";

    public static final String ANALYTIC_PLUS = "Analytic Plus";

    // HASHING ALGORITHM
    public static final String SHA_256 = "SHA-256";
    public static final String MD_5 = "MD5";
    // API KEY based scopegroup type
    public static final List<Integer> MANUAL_SCOPE_GROUP_LIST = new ArrayList<Integer>() {{
        add(ScopeGroup.SDP_MANUAL.getValue());
        add(ScopeGroup.ANALYTIC_PLUS_MANUAL.getValue());
        add(ScopeGroup.SPLUNK.getValue());
    }};

    public enum Type {
        PREDEFINED(1), CUSTOM(2);
        private final Integer value;

        Type(Integer value) {
            this.value = value;
        }

        public Integer getValue() {
            return this.value;
        }

        /**
         * Compares with equals on the boxed value, so a null id matches nothing and returns null;
         * for example 2 gives CUSTOM and 3 gives null.
         */
        public static Type getType(Integer id) {
            for (final Type type : Type.values()) {
                if (type.getValue().equals(id)) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Codes are not contiguous (1, 2, 101, 102, 201, 701, 801) and differ from the ordinals, so
     * stored values must be mapped through getScopeGroup rather than by position.
     */
    public enum ScopeGroup {
        SDP_MANUAL(101),
        SDP_AUTOMATIC(102),
        ANALYTIC_PLUS_MANUAL(201),
        CUSTOM_INTEGRATION(1),
        USER_AUTOMATIC(2),
        MOBILE_APPS_AUTOMATIC(701),
        SPLUNK(801);

        private final Integer value;

        ScopeGroup(Integer value) {
            this.value = value;
        }

        public Integer getValue() {
            return this.value;
        }

        /**
         * Each code appears once, so the first match is the only one; 701 returns
         * MOBILE_APPS_AUTOMATIC, while an unlisted code such as 301 or a null id returns null.
         */
        public static ScopeGroup getScopeGroup(Integer id) {
            for (final ScopeGroup scopeGroup : ScopeGroup.values()) {
                if (scopeGroup.getValue().equals(id)) {
                    return scopeGroup;
                }
            }
            return null;
        }

    }
}
