package com.me.ems.onpremise.uac.core;

import com.adventnet.persistence.DataObject;
import com.me.dc.server.factory.UserAccountManagementAPI;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The on-premise server's user accounts (DC_USER_ACCOUNT_MANAGEMENT_CLASS): whether the default administrator
 * ("admin") still signs in with the password the server was installed with (SyM parameter IS_PASSWORD_CHANGED not
 * "true"), in which case that user must change it before using the console, and whether the password policy was
 * changed for the signed-in user (user parameter PASSWORD_POLICY_CHANGED). The add and update user forms take no
 * details beyond the product's own.
 */
public class UserManagementUtil implements UserAccountManagementAPI {

    private static final String DEFAULT_ADMIN = "admin";

    @Override
    public Map<? extends String, ?> getAddUserDetails() {
        return new HashMap<String, Object>();
    }

    @Override
    public Map<? extends String, ?> getUpdateUserDetails(final DataObject userDataObject) {
        return new HashMap<String, Object>();
    }

    @Override
    public boolean isPasswordChangeRequired() {
        String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
        return DEFAULT_ADMIN.equalsIgnoreCase(loginName) && isDefaultCredActive();
    }

    @Override
    public boolean isDefaultCredActive() {
        return !Boolean.parseBoolean(SyMUtil.getSyMParameter("IS_PASSWORD_CHANGED"));
    }

    @Override
    public boolean isPasswordPolicyChanged() {
        Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
        return userID != null && Boolean.parseBoolean(SyMUtil.getUserParameter(userID, "PASSWORD_POLICY_CHANGED"));
    }
}
