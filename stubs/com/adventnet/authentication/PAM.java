// Stand-in for the maker's sign-in library: signs a user in against the accounts, passwords, user status and
// roles held in the database (AaaLogin, AaaAccount, AaaService, AaaPassword, AaaUserStatus, AaaAuthorizedRole), and
// records the session each sign-in opens (AaaAccSession).
package com.adventnet.authentication;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class PAM {

    /** The session attribute that holds the signed-in user's domain. */
    public static final String DOMAINNAME = "DOMAINNAME";

    /** The session attribute that holds the signed-in user's Credential. */
    public static final String CREDENTIAL = "com.adventnet.authentication.Credential";

    /**
     * Signs the login name in to the service with the password; on success the session holds the
     * Credential, whose session id is that of the AaaAccSession row the sign-in opens, and the calling
     * thread runs as that user. Throws PasswordException when the
     * login, the account of the service or the password does not match, or the user is not ACTIVE
     * (AaaUserStatus, such as a disabled user).
     */
    public static Credential login(String loginName, String password, String serviceName, HttpServletRequest request) throws Exception {
        String domainName = request == null || request.getSession(false) == null ? null : (String) request.getSession(false).getAttribute(DOMAINNAME);
        DataObject accountDO = AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
        Row passwordRow = accountDO.isEmpty() ? null : accountDO.getFirstRow("AaaPassword");
        if (passwordRow == null || password == null) {
            AuthUtil.auditLoginStatus(loginName, serviceName, domainName, AuthUtil.LOGIN_STATUS.FAILED, request, null);
            throw new PasswordException("Invalid loginName/password");
        }
        String hashed = AuthUtil.getEncryptedPassword(password, (String) passwordRow.get("SALT"), (String) passwordRow.get("ALGORITHM"));
        if (!hashed.equals(passwordRow.get("PASSWORD"))) {
            AuthUtil.auditLoginStatus(loginName, serviceName, domainName, AuthUtil.LOGIN_STATUS.FAILED, request, null);
            throw new PasswordException("Invalid loginName/password");
        }
        Row loginRow = accountDO.getFirstRow("AaaLogin");
        String status = AuthDBUtil.getUserStatus((Long) loginRow.get("USER_ID"));
        if (!"ACTIVE".equals(status)) {
            AuthUtil.auditLoginStatus(loginName, serviceName, domainName, AuthUtil.LOGIN_STATUS.FAILED, request, "user status " + status);
            throw new PasswordException("User " + loginName + " is not active");
        }
        Row accountRow = accountDO.getFirstRow("AaaAccount");
        Long accountId = (Long) accountRow.get("ACCOUNT_ID");
        List<String> roles = AuthDBUtil.getRoles(accountId);
        HttpSession session = request == null ? null : request.getSession(true);
        Long sessionId = AuthUtil.openSession(accountId, request);
        Credential credential = new Credential((Long) loginRow.get("USER_ID"), (Long) loginRow.get("LOGIN_ID"), accountId,
                loginName, (String) loginRow.get("DOMAINNAME"), serviceName, roles, sessionId);
        if (session != null) {
            session.setAttribute(CREDENTIAL, credential);
            AuthUtil.registerSession(credential, session);
        }
        AuthUtil.setUserCredential(credential);
        AuthUtil.auditLoginStatus(loginName, serviceName, domainName, AuthUtil.LOGIN_STATUS.SUCCESS, request, null);
        return credential;
    }
}
