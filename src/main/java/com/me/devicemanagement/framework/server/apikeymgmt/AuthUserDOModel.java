package com.me.devicemanagement.framework.server.apikeymgmt;

import com.adventnet.persistence.Row;

/**
 * The login an API key belongs to (login id, user id, name and domain) together with the key
 * check itself (AuthFWDOModel).
 */
public class AuthUserDOModel {

    private Long loginId;
    private Long userId;
    private String userName;
    private String domainName;
    private AuthFWDOModel authFWDOModel = new AuthFWDOModel();

    /** Takes the login's id, user id, name and domain from its AaaLogin row; a null row changes nothing. */
    public void setUserDetails(Row loginRow) {
        if (loginRow == null) {
            return;
        }
        this.loginId = (Long) loginRow.get("LOGIN_ID");
        this.userId = (Long) loginRow.get("USER_ID");
        this.userName = (String) loginRow.get("NAME");
        this.domainName = (String) loginRow.get("DOMAINNAME");
        if (authFWDOModel != null) {
            authFWDOModel.setLoginId(loginId);
        }
    }

    public Long getLoginId() {
        return loginId;
    }

    public void setLoginId(Long loginId) {
        this.loginId = loginId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public AuthFWDOModel getAuthFWDOModel() {
        return authFWDOModel;
    }

    public void setAuthFWDOModel(AuthFWDOModel authFWDOModel) {
        this.authFWDOModel = authFWDOModel;
    }
}
