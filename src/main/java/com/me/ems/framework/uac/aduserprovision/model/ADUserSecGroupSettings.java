/*
 * Holds one directory security group's link to a role and a list of scopes, filled through setters
 * that return the object so calls can be chained. toMap copies only the non-null fields, merges
 * each scope's own map, then passes the result through the helper's include/exclude filter. equals
 * and compare both require matching object GUIDs, ignoring case. compare also copies a missing
 * group id from one side to the other, then reports 0 for the same settings, 1 for a changed role
 * or scope set, and -1 for a different group or an unmatched scope.
 */
package com.me.ems.framework.uac.aduserprovision.model;

import com.adventnet.persistence.DataAccessException;
import com.me.ems.framework.uac.aduserprovision.ADUserProvisionHelper;
import com.me.ems.framework.uac.aduserprovision.scope.ScopeUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADUserSecGroupSettings {

    public static final String CLASS_NAME = "AdUserSecGroupConfig";
    public static final Logger LOGGER = Logger.getLogger("UserManagementLogger");
    private Long groupId;
    private String groupName;
    private String domainName;
    private String objectGUID;
    private String distinguishedName;
    /**
     * Kept as text. getRoleIdLong and the CLOUD result type of toMap parse it to a long.
     */
    private String roleId = null;

    private List<Scope> scopeGroups;
    /**
     * toMap emits this flag only when it is true, so false and absent look the same in the map.
     */
    private boolean loggedInUserBelongToSameGroup = false;

    public Long getGroupId() {
        return groupId;
    }

    public ADUserSecGroupSettings setGroupId(Long groupId) {
        this.groupId = groupId;
        return this;
    }

    public String getGroupName() {
        return groupName;
    }

    public ADUserSecGroupSettings setGroupName(String groupName) {
        this.groupName = groupName;
        return this;
    }

    public String getDomainName() {
        return domainName;
    }

    public ADUserSecGroupSettings setDomainName(String domainName) {
        this.domainName = domainName;
        return this;
    }

    public String getObjectGUID() {
        return objectGUID;
    }

    public ADUserSecGroupSettings setObjectGUID(String objectGUID) {
        this.objectGUID = objectGUID;
        return this;
    }

    public String getDistinguishedName() {
        return distinguishedName;
    }

    public ADUserSecGroupSettings setDistinguishedName(String distinguishedName) {
        this.distinguishedName = distinguishedName;
        return this;
    }

    public String getRoleId() {
        return roleId;
    }

    public ADUserSecGroupSettings setRoleId(String roleId) {
        this.roleId = roleId;
        return this;
    }

    /**
     * Null when roleId is null; throws NumberFormatException when it is not a decimal long.
     */
    public Long getRoleIdLong() {
        return roleId == null ? null : Long.parseLong(roleId);
    }

    public List<Scope> getScopeGroups() {
        return scopeGroups;
    }

    public ADUserSecGroupSettings setScopeGroups(List<Scope> scopeGroups) {
        this.scopeGroups = scopeGroups;
        return this;
    }

    public boolean isLoggedInUserBelongToSameGroup() {
        return loggedInUserBelongToSameGroup;
    }

    public ADUserSecGroupSettings setLoggedInUserBelongToSameGroup(boolean loggedInUserBelongToSameGroup) {
        this.loggedInUserBelongToSameGroup = loggedInUserBelongToSameGroup;
        return this;
    }

    public Map<String, Object> toMap() throws DataAccessException {
        return toMap(null, null, Scope.GroupActions.GET_API);
    }

    public Map<String, Object> toMap(int scopeResultType) throws DataAccessException {
        return toMap(null, null, scopeResultType);
    }

    /**
     * scopeGroups must be set before this is called, because the loop reads it without a null
     * check. Scope maps are merged last, so a scope key equal to a field key replaces it, and a
     * later scope replaces an earlier one.
     */
    public Map<String, Object> toMap(Set<String> includeKeySet, Set<String> excludeKeySet, int scopeResultType) throws DataAccessException {

        Map<String, Object> result = new HashMap<>();
        if (getGroupId() != null) {
            result.put("groupID", getGroupId());
        }
        if (getGroupName() != null) {
            result.put("name", getGroupName());
        }
        if (getDomainName() != null) {
            result.put("domainName", getDomainName());
        }
        if (getObjectGUID() != null) {
            result.put("objectGUID", getObjectGUID());
        }
        if (getDistinguishedName() != null) {
            result.put("distinguishedName", getDistinguishedName());
        }
        if (getRoleId() != null) {
            // Only the CLOUD result type gives a numeric roleID, and that parse throws
            // NumberFormatException for non-decimal text. Every other type keeps the string.
            result.put("roleID", scopeResultType == Scope.GroupActions.CLOUD ? Long.parseLong(getRoleId()) : getRoleId());
        }
        if(isLoggedInUserBelongToSameGroup()){
            result.put("loggedInUserBelongsToSameGroup", isLoggedInUserBelongToSameGroup());
        }
        for (Scope scope : getScopeGroups()) {
            result.putAll(scope.getScopeDetailsMap(scopeResultType));
        }

        return ADUserProvisionHelper.filterDetails(result, includeKeySet, excludeKeySet);
    }

    public void logValues() throws DataAccessException {
        // Logs with the ADD_OR_MODIFY scope result type and no key filtering.
        LOGGER.log(Level.INFO, "{0}.logValues : {1}", new Object[]{CLASS_NAME, toMap(Scope.GroupActions.ADD_OR_MODIFY)});
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ADUserSecGroupSettings)) {
            return false;
        }
        ADUserSecGroupSettings adUserSecGroupSettings = (ADUserSecGroupSettings) obj;
        // The instanceof test returns false for null before any getter runs. The argument's object
        // GUID must be non-null. Here role ids must match exactly, while compare ignores their
        // case.
        return obj == this
                || (Objects.equals(adUserSecGroupSettings.getGroupId(), getGroupId())
                && adUserSecGroupSettings.getObjectGUID().equalsIgnoreCase(getObjectGUID())
                && Objects.equals(getRoleId(), adUserSecGroupSettings.getRoleId())
                && ScopeUtil.compareScopes(getScopeGroups(), adUserSecGroupSettings.getScopeGroups()));
    }

    /**
     * Changes group ids on both objects as a side effect. If the ids differ but both are set,
     * nothing is copied, and the difference does not affect the result.
     */
    public int compare(ADUserSecGroupSettings adUserSecGroupSettings) throws DataAccessException {
        if (adUserSecGroupSettings == null || !adUserSecGroupSettings.getObjectGUID().equalsIgnoreCase(getObjectGUID())) {
            return -1;
        }
        if (!Objects.equals(adUserSecGroupSettings.getGroupId(), getGroupId())) {
            // For example, if this has id 5 and the other has null, the other gets 5. The next
            // branch handles the reverse case.
            if (adUserSecGroupSettings.getGroupId() == null && getGroupId() != null) {
                adUserSecGroupSettings.setGroupId(getGroupId());
            }
            if (getGroupId() == null && adUserSecGroupSettings.getGroupId() != null) {
                setGroupId(adUserSecGroupSettings.getGroupId());
            }
        }
        // Roles are compared ignoring case; a missing role equals only a missing role.
        if (getRoleId() == null ? adUserSecGroupSettings.getRoleId() != null : !getRoleId().equalsIgnoreCase(adUserSecGroupSettings.getRoleId())) {
            return 1;
        }
        // Different scope counts mean changed settings, so the pairwise search below is skipped.
        if (adUserSecGroupSettings.getScopeGroups().size() != getScopeGroups().size()) {
            return 1;
        }
        // Records this side's scopes already matched, so each one is paired at most once. The
        // inner loop does not stop after a match, so one scope from the other side can mark
        // several of this side's scopes.
        Set<Scope> excludeSet = new HashSet<>();
        for (Scope s1 : adUserSecGroupSettings.getScopeGroups()) {
            for (Scope s2 : getScopeGroups()) {
                if (excludeSet.contains(s2)) {
                    continue;
                }
                // A result of 1 from any pair ends the whole comparison with 1. A result of 0
                // marks this side's scope as matched. Any other value moves on to the next pair.
                int compareResult = s2.compare(s1);
                if (compareResult == 1) {
                    return 1;
                }
                if (compareResult == 0) {
                    excludeSet.add(s2);
                }
            }
        }
        // For example, with two scopes on each side and both matched, the set holds 2 and the
        // result is 0. One unmatched scope leaves 1 and falls through.
        if (excludeSet.size() == adUserSecGroupSettings.getScopeGroups().size()) {
            return 0;
        }
        // Reached only when some scope found no match without any pair reporting a change. Both
        // maps are logged before returning -1.
        LOGGER.log(Level.SEVERE, "{0}.compare Something went wrong: match not  found this : {1},adUserSecGroupSettings : {2} ", new Object[]{ADUserSecGroupSettings.CLASS_NAME, toMap(), adUserSecGroupSettings.toMap()});

        return -1;
    }

}
