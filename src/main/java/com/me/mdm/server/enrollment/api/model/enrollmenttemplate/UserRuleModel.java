/*
 * Turns a user-assignment rule from a JSON request into the integer rule constants and validates
 * it for a customer. The rule_type string is lowercased and looked up in the shared static
 * userRuleMap. getRuleType and both static converters read this same map, so a name not in it
 * yields null everywhere. The include flag reads as true unless it spells exclude_user. Call
 * validateRuleType after deserialization or the setters have run, because it reads the user or
 * domain ids that the chosen rule needs.
 */
package com.me.mdm.server.enrollment.api.model.enrollmenttemplate;

import com.adventnet.sym.server.mdm.enroll.MDMEnrollmentConstants;
import com.adventnet.sym.server.mdm.util.MDMStringUtils;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.core.enrollment.settings.UserRuleHandler;
import com.me.mdm.server.enrollment.EnrollmentSettingsHandler;

import java.util.HashMap;
import java.util.Map;

@JsonIgnoreProperties( ignoreUnknown = true )
public class UserRuleModel {

    @JsonProperty ("rule_type")
    private String ruleType;

    /**
     * Defaults to assign_user, so getInclude returns true when the request omits include.
     */
    @JsonProperty ("include")
    private String include = INCLUDE_USER;

    @JsonProperty ("managed_user_id")
    private Long[] managedUsersResourceIds;

    @JsonProperty ("managed_domain_id")
    private Long[] adDomainIds;

    public static final String SAME_USER = "same_user";
    public static final String LOGGED_IN_USER = "logged_in_user";
    public static final String AUTHENTICATED_USER_TYPE = "authenticated_user";
    public static final String WORKGROUP_USER = "workgroup_user";
    public static final String SAML_AUTHENTICATION = "saml_authentication";
    public static final String ZOHO_AUTHENTICATION = "zoho_authentication";
    public static final String INCLUDE_USER = "assign_user";
    public static final String EXCLUDE_USER = "exclude_user";

    /**
     * The double-brace initializer builds an anonymous HashMap subclass and fills it once when the
     * class loads. Its keys are lowercase to match the lowercasing done before every lookup.
     * Because it is static, all instances and the static converters share it.
     */
    public static HashMap<String, Integer> userRuleMap = new HashMap<String, Integer>() { {
        put(SAME_USER, MDMEnrollmentConstants.UserAssignmentRules.UserRules.SAME_USER_TYPE);
        put(LOGGED_IN_USER, MDMEnrollmentConstants.UserAssignmentRules.UserRules.FIRST_LOGGED_IN_USER_TYPE);
        put(AUTHENTICATED_USER_TYPE, MDMEnrollmentConstants.UserAssignmentRules.UserRules.AUTHENTICATED_USER_TYPE);
        put(WORKGROUP_USER, MDMEnrollmentConstants.UserAssignmentRules.UserRules.WORKGROUP_USER);
        put(SAML_AUTHENTICATION, MDMEnrollmentConstants.UserAssignmentRules.UserRules.SAML_AUTHENTICATION);
        put(ZOHO_AUTHENTICATION, MDMEnrollmentConstants.UserAssignmentRules.UserRules.ZOHO_AUTHENTICATION);
    } };

    public UserRuleModel() {
    }

    public UserRuleModel(String ruleType, String include, Long[] managedUsersResourceId) {
        this.setRuleType(ruleType);
        this.setInclude(include);
        this.setManagedUsersResourceId(managedUsersResourceId);
    }

    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
    }

    public void setInclude(String include) {
        this.include = include;
    }

    public void setManagedUsersResourceId(Long[] managedUsersResourceIds) {
        this.managedUsersResourceIds = managedUsersResourceIds;
    }

    public void setADDomainId(Long[] adDomainIds) {
        this.adDomainIds = adDomainIds;
    }

    /**
     * Lowercases before the lookup, so Same_User and same_user give the same constant, and an
     * unrecognised name gives null. validateRuleType returns before reaching this call when the
     * name is null or empty.
     */
    public Integer getRuleType() {
        return userRuleMap.get(ruleType.toLowerCase());
    }

    /**
     * Only exclude_user, in any letter case, gives false; any other text, including an
     * unrecognised word, counts as include.
     */
    public Boolean getInclude() {
        if(include.toLowerCase().equals(EXCLUDE_USER)) {
            return false;
        }

        return true;
    }

    public Long[] getManagedUsersResourceId() {
        return managedUsersResourceIds;
    }

    /**
     * Reverse lookup. It scans the map entries and stops at the first one whose value equals type,
     * and returns null when no rule name maps to that constant.
     */
    public static String getRuleTypeAsString(Integer type) {
        String userTypeStr = null;
        for(Map.Entry<String, Integer> entry : userRuleMap.entrySet()) {
            if(type.equals(entry.getValue())) {
                userTypeStr = entry.getKey();
                break;
            }
        }
        return userTypeStr;
    }

    /**
     * Static form of getRuleType for callers that hold only the rule name.
     */
    public static Integer getRuleTypeAsValue(String type) { return userRuleMap.get(type.toLowerCase()); }

    public Long[] getADDomainIds() {
        return adDomainIds;
    }

    /**
     * Returns without checking when the rule is null, empty or not in the map. A same-user rule
     * sends its managed user ids and the customer id to validateUserCustomerRelation. An
     * authenticated-user rule runs the domain-customer relation check first and then the check for
     * a domain without an AD connector. Zoho and SAML rules throw ET011 or ET012 when the
     * enrollment settings disallow them. Logged-in and workgroup rules pass unchecked.
     */
    public void validateRuleType(Long customerId) throws Exception{
        if(ruleType == null || MDMStringUtils.isEmpty(ruleType)){
            return;
        }
        Integer type = getRuleType();
        if(type != null) {
            if(type.equals(MDMEnrollmentConstants.UserAssignmentRules.UserRules.SAME_USER_TYPE)) {
                UserRuleHandler.validateUserCustomerRelation(getManagedUsersResourceId(), customerId);
            }  else if(type.equals(MDMEnrollmentConstants.UserAssignmentRules.UserRules.AUTHENTICATED_USER_TYPE)) {
                UserRuleHandler.validateADDomainCustomerRelation(getADDomainIds(), customerId);
                UserRuleHandler.checkIsDomainAvailableWithoutADConnector(getADDomainIds(), customerId);
            } else if (type.equals(MDMEnrollmentConstants.UserAssignmentRules.UserRules.ZOHO_AUTHENTICATION) && !EnrollmentSettingsHandler.getInstance().isZohoAuthenticationAllowed()) {
                throw new APIHTTPException("ET011");
            } else if (type.equals(MDMEnrollmentConstants.UserAssignmentRules.UserRules.SAML_AUTHENTICATION) && !EnrollmentSettingsHandler.getInstance().isSamlAuthenticationAllowed()) {
                throw new APIHTTPException("ET012");
            }
        }
    }
}
