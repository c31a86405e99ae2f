package com.me.devicemanagement.framework.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.SoMADUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

/**
 * The domains the server manages (Resource and ManagedDomain rows), the listeners told of their changes,
 * and checking a domain account's password against the domain's controller (an LDAP bind).
 */
public class DomainHandler {

    private static final Logger LOGGER = Logger.getLogger("SoMLogger");
    private static final DomainHandler INSTANCE = new DomainHandler();

    /** LDAP result code of a bind with a wrong user name or password. */
    public static final int INVALID_CREDENTIALS = 49;
    /** The controller could not be reached (over SSL: its certificate not trusted). */
    public static final int SERVER_NOT_REACHABLE = 81;

    private final List<DomainListener> listeners = new CopyOnWriteArrayList<>();

    public static DomainHandler getInstance() {
        return INSTANCE;
    }

    public void addDomainListener(DomainListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeDomainListener(DomainListener listener) {
        listeners.remove(listener);
    }

    /** The listeners told of domain changes. */
    public List<DomainListener> getDomainListeners() {
        return listeners;
    }

    /** The managed domains under the criteria, with their Resource and ManagedDomain rows. */
    public DataObject getDomainsDO(Criteria criteria) {
        return SoMADUtil.getInstance().getManagedDomainsDO(criteria);
    }

    /** The managed domain of that id, as Properties of its Resource and ManagedDomain columns; empty when none. */
    public Properties getDomainInfo(Long domainID) {
        List<Properties> domains = SoMADUtil.getInstance().constructManagedDomainsFromDO(
                getDomainsDO(new Criteria(Column.getColumn("ManagedDomain", "RESOURCE_ID"), domainID, QueryConstants.EQUAL)));
        return domains.isEmpty() ? new Properties() : domains.get(0);
    }

    /** The managed domain known by that NetBIOS or AD name; null when none is. */
    public Properties getDomainInfo(String domainName) {
        return SoMADUtil.getInstance().getManagedDomainInfo(domainName);
    }

    /** The message of a password check's error code; empty when the code has none of its own. */
    public String getErrorMessageForErrorID(int errorID) {
        try {
            switch (errorID) {
                case INVALID_CREDENTIALS:
                    return I18N.getMsg("desktopcentral.webclient.admin.som.addDomain.Validation_Error");
                case SERVER_NOT_REACHABLE:
                    return I18N.getMsg("dc.webclient.admin.som.addDomain.SSL_failure");
                default:
                    return "";
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the message of error " + errorID, ex);
            return "";
        }
    }

    /**
     * Checks the account's password by binding to the domain controller (LDAP, or LDAPS when isSSL) as
     * userName@adDomainName. The answer holds VALID_PASSWORD and, on failure, ERROR_CODE and ERROR_MESSAGE.
     */
    public Map validatePassWordForDomain(Long domainID, String domainName, String adDomainName, String dcName, String userName, String password,
            int authType, boolean isSSL, int port) {
        Map<String, Object> result = new HashMap<>();
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, (isSSL ? "ldaps://" : "ldap://") + dcName + ":" + port);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        String domain = adDomainName != null && !adDomainName.isEmpty() ? adDomainName : domainName;
        env.put(Context.SECURITY_PRINCIPAL, userName.contains("@") || userName.contains("\\") ? userName : userName + "@" + domain);
        env.put(Context.SECURITY_CREDENTIALS, password == null ? "" : password);
        env.put("com.sun.jndi.ldap.connect.timeout", "10000");
        int errorCode = 0;
        try {
            if (password == null || password.isEmpty()) {
                throw new AuthenticationException("Empty password");
            }
            new InitialDirContext(env).close();
        } catch (AuthenticationException ex) {
            errorCode = INVALID_CREDENTIALS;
        } catch (CommunicationException ex) {
            errorCode = SERVER_NOT_REACHABLE;
        } catch (NamingException ex) {
            LOGGER.log(Level.WARNING, "Unable to check the password of " + userName + " on " + dcName, ex);
            errorCode = 1;
        }
        result.put("VALID_PASSWORD", errorCode == 0);
        if (errorCode != 0) {
            result.put("ERROR_CODE", errorCode);
            String message = getErrorMessageForErrorID(errorCode);
            result.put("ERROR_MESSAGE", message.isEmpty() ? getErrorMessageForErrorID(INVALID_CREDENTIALS) : message);
        }
        return result;
    }
}
