package com.me.devicemanagement.framework.server.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * AuthUtilAccessAPI over a credential held for the running thread: set by setUserCredential (by a task that acts
 * for a user) and dropped by flushCredentials, else the user signed in on the request. What the credential does not hold is read from the
 * user tables through DMUserHandler.
 */
public class AuthUtilAccessImpl implements AuthUtilAccessAPI {

    private static final class Credential {
        private final String loginName;
        private final String serviceName;
        private final String domainName;
        private final Long userID;

        private Credential(String loginName, String serviceName, String domainName, Long userID) {
            this.loginName = loginName;
            this.serviceName = serviceName;
            this.domainName = domainName;
            this.userID = userID;
        }
    }

    private static final ThreadLocal<Credential> CREDENTIAL = new ThreadLocal<>();

    /** The thread's credential: the one set here, else the user the sign-in put on the request's thread. */
    private static Credential current() {
        Credential credential = CREDENTIAL.get();
        com.adventnet.authentication.Credential signedIn = com.adventnet.authentication.util.AuthUtil.getUserCredential();
        if (credential == null && signedIn != null) {
            credential = new Credential(signedIn.getLoginName(), signedIn.getServiceName(), signedIn.getDomainName(), signedIn.getUserId());
        }
        return credential;
    }

    @Override
    public void setUserCredential(String loginName, String serviceName, String domainName, Long userID) {
        CREDENTIAL.set(new Credential(loginName, serviceName, domainName, userID));
    }

    @Override
    public void flushCredentials() {
        CREDENTIAL.remove();
        com.adventnet.authentication.util.AuthUtil.setUserCredential(null);
    }

    @Override
    public Long getUserID() {
        Credential credential = current();
        return credential == null ? null : credential.userID;
    }

    @Override
    public Long getLoginID() {
        Long userID = getUserID();
        return userID == null ? null : DMUserHandler.getLoginIdForUserId(userID);
    }

    @Override
    public Long getAccountID() {
        Long loginID = getLoginID();
        return loginID == null ? null : DMUserHandler.getAccountIdForLoginId(loginID);
    }

    @Override
    public String getLoginName() {
        Credential credential = current();
        return credential == null ? null : credential.loginName;
    }

    @Override
    public String getDomainName() {
        Credential credential = current();
        return credential == null ? null : credential.domainName;
    }

    @Override
    public List<String> getRoles() {
        Long loginID = getLoginID();
        return loginID == null ? new ArrayList<>() : DMUserHandler.getRoleNameListForLoginUser(loginID);
    }

    @Override
    public Locale getUserLocale() {
        Long userID = getUserID();
        Locale locale = userID == null ? null : DMUserHandler.getUserLocaleFromDB(userID);
        return locale == null ? Locale.getDefault() : locale;
    }

    @Override
    public TimeZone getUserTimeZone() {
        return TimeZone.getDefault();
    }

    @Override
    public String getUserTimeZoneID() {
        return getUserTimeZone().getID();
    }

    @Override
    public String getUserTimeFormat() {
        return DMUserHandler.getUserTimeFormat();
    }

    /**
     * The name events are logged under: the name given, or the signed-in user's where none is given.
     */
    @Override
    public String getUserNameForEventLog(String userName) {
        return userName != null ? userName : getLoginName();
    }

    /**
     * Users sign in by name; an e-mail address stands for the name before its '@'.
     */
    @Override
    public String getUsernameFromEmail(String email) {
        if (email == null) {
            return null;
        }
        int at = email.indexOf('@');
        return at > 0 ? email.substring(0, at) : email;
    }

    /**
     * A super administrator's identity is verified when the signed-in user holds the administrator role.
     */
    @Override
    public Boolean isSuperAdminVerified() {
        Long loginID = getLoginID();
        return loginID != null && DMUserHandler.isUserInAdminRole(loginID);
    }

    /**
     * Keeps only active users: joins AaaUserStatus to the query's AaaLogin and adds STATUS = ACTIVE to its criteria.
     */
    @Override
    public SelectQuery getActiveUsersCriteria(SelectQuery selectQuery) {
        selectQuery.addJoin(new Join("AaaLogin", "AaaUserStatus", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        Criteria active = new Criteria(Column.getColumn("AaaUserStatus", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
        Criteria existing = selectQuery.getCriteria();
        selectQuery.setCriteria(existing == null ? active : existing.and(active));
        return selectQuery;
    }
}
