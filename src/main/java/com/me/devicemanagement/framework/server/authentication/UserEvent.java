package com.me.devicemanagement.framework.server.authentication;

import java.util.HashMap;
import java.util.List;

/**
 * Tells the user listeners about a user that was added, changed or deleted: the user's login and ids, contact
 * details, role and scope, and what changed.
 */
public class UserEvent {

    public Long loginID;

    public Long userID;

    public String userName;

    public HashMap userContactInfo;

    public boolean isAdminUser;

    /** The customers the user works for. */
    public List managedCustomers;

    public boolean isUserRoleChanged;

    public boolean isUserScopeChanged;

    public boolean isPreviouslyManagingAllComputers;

    /** The user's computer scope (DCLoginExtn.SCOPE). */
    public int scope;

    public List<Long> scopeList;

    public List deviceGroupList;

    /** The API keys of the user, removed with the user. */
    public List<Long> apiKeyIds;
}
