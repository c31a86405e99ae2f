// Stand-in for the maker's sign-in library: who signed in on this session, with the roles the
// database grants the account; when the session ends, its record (AaaAccSession) is closed.
package com.adventnet.authentication;

import com.adventnet.authentication.util.AuthUtil;

import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

public class Credential implements HttpSessionBindingListener {

    private final Long userId;
    private final Long loginId;
    private final Long accountId;
    private final String loginName;
    private final String domainName;
    private final String serviceName;
    private final List<String> roles;
    private final Long sessionId;

    public Credential(Long userId, Long loginId, Long accountId, String loginName, String domainName, String serviceName, List<String> roles, Long sessionId) {
        this.userId = userId;
        this.loginId = loginId;
        this.accountId = accountId;
        this.loginName = loginName;
        this.domainName = domainName;
        this.serviceName = serviceName;
        this.roles = Collections.unmodifiableList(roles);
        this.sessionId = sessionId;
    }

    public Long getUserId() {
        return userId;
    }

    public Long getLoginId() {
        return loginId;
    }

    public Long getAccountId() {
        return accountId;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getDomainName() {
        return domainName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public List<String> getRoles() {
        return roles;
    }

    public boolean isUserInRole(String role) {
        return roles.contains(role);
    }

    public Long getSessionId() {
        return sessionId;
    }

    /** The session ends, or another sign-in on it replaces this one. */
    @Override
    public void valueUnbound(HttpSessionBindingEvent event) {
        AuthUtil.closeSession(sessionId);
    }
}
