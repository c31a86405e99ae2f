// Stand-in for the maker's sign-in library: password hashing, the signed-in user of the current
// thread, and the sessions of each login (recorded in AaaAccSession from sign-in until they end).
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class AuthUtil {

    private static final Logger LOGGER = Logger.getLogger(AuthUtil.class.getName());
    private static final ThreadLocal<Credential> CREDENTIAL = new ThreadLocal<>();
    private static final Map<Long, List<HttpSession>> SESSIONS = new ConcurrentHashMap<>();
    private static final AuthHandler AUTH_HANDLER = new AuthHandler();

    public enum LOGIN_STATUS { SUCCESS, FAILED }

    /** Hashes passwords the way the stored ones are. */
    public static class AuthHandler {
        public String getHashedPassword(String password, String salt, String algorithm) {
            return getEncryptedPassword(password, salt, algorithm);
        }
    }

    public static AuthHandler getAuthHandler() {
        return AUTH_HANDLER;
    }

    /** Hex digest of salt followed by password, by the algorithm (SHA-512 when none is stored). */
    public static String getEncryptedPassword(String password, String salt, String algorithm) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm == null || algorithm.isEmpty() ? "SHA-512" : algorithm);
            byte[] hash = digest.digest(((salt == null ? "" : salt) + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("Unknown password algorithm " + algorithm, e);
        }
    }

    /** The user signed in on the current thread; null when none. */
    public static Credential getUserCredential() {
        return CREDENTIAL.get();
    }

    public static void setUserCredential(Credential credential) {
        CREDENTIAL.set(credential);
    }

    /** Records the session a sign-in to the account opens (AaaAccSession: the client's address, the time) and answers its id. */
    public static Long openSession(Long accountId, HttpServletRequest request) throws DataAccessException {
        Row row = new Row("AaaAccSession");
        row.set("ACCOUNT_ID", accountId);
        row.set("USER_HOST", request == null ? null : request.getRemoteAddr());
        row.set("OPENTIME", System.currentTimeMillis());
        DataObject session = DataAccess.constructDataObject();
        session.addRow(row);
        DataAccess.add(session);
        return (Long) row.get("SESSION_ID");
    }

    /** Records the end of the session (its AaaAccSession's CLOSETIME). */
    public static void closeSession(Long sessionId) {
        try {
            UpdateQuery update = new UpdateQueryImpl("AaaAccSession");
            update.setUpdateColumn("CLOSETIME", System.currentTimeMillis());
            update.setCriteria(new Criteria(Column.getColumn("AaaAccSession", "SESSION_ID"), sessionId, QueryConstants.EQUAL));
            DataAccess.update(update);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to record the end of session " + sessionId, ex);
        }
    }

    public static void registerSession(Credential credential, HttpSession session) {
        SESSIONS.computeIfAbsent(credential.getLoginId(), k -> new CopyOnWriteArrayList<>()).add(session);
    }

    /** Ends every other session of the login signed in on this request's session. */
    public static void closeAllOtherSessions(HttpServletRequest request) {
        HttpSession current = request.getSession(false);
        Credential credential = current == null ? null : (Credential) current.getAttribute("com.adventnet.authentication.Credential");
        if (credential == null) {
            return;
        }
        List<HttpSession> sessions = SESSIONS.getOrDefault(credential.getLoginId(), new CopyOnWriteArrayList<>());
        for (HttpSession session : new ArrayList<>(sessions)) {
            if (!session.getId().equals(current.getId())) {
                sessions.remove(session);
                try {
                    session.invalidate();
                } catch (IllegalStateException alreadyInvalid) {
                    // the session ended on its own
                }
            }
        }
    }

    /**
     * Ends every registered session of every login except the one whose signed-in user has the given session id
     * (Credential.getSessionId()); with null, every session ends.
     */
    public static void closeAllSessionsExcept(Long sessionId) {
        for (List<HttpSession> sessions : SESSIONS.values()) {
            for (HttpSession session : new ArrayList<>(sessions)) {
                Credential credential;
                try {
                    credential = (Credential) session.getAttribute("com.adventnet.authentication.Credential");
                } catch (IllegalStateException alreadyInvalid) {
                    sessions.remove(session);
                    continue;
                }
                if (sessionId != null && credential != null && sessionId.equals(credential.getSessionId())) {
                    continue;
                }
                sessions.remove(session);
                try {
                    session.invalidate();
                } catch (IllegalStateException alreadyInvalid) {
                    // the session ended on its own
                }
            }
        }
    }

    /** Records a sign-in attempt in the log. */
    public static void auditLoginStatus(String loginName, String serviceName, String domainName, LOGIN_STATUS status, HttpServletRequest request, Object reason) {
        LOGGER.log(Level.INFO, "Login {0} of {1} (domain {2}, service {3}) from {4}{5}", new Object[]{status, loginName, domainName, serviceName,
                request == null ? "-" : request.getRemoteAddr(), reason == null ? "" : ": " + reason});
    }
}
