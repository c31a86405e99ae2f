/*
 * Keeps a PostgreSQL login role for remote readers and the list of computers allowed to use it.
 * updateRemoteUserCredential checks pg_roles, has the server build a quoted CREATE or ALTER ROLE
 * statement, runs it, and only then stores the encrypted password that getRemoteDBPassword
 * decrypts. Computers are added, found and removed through the persistence layer, with failures
 * logged and turned into FAILURE, false or null. checkDisableAutoPortChangeHandling only ever
 * clears the port flag, and only once the computer table is empty; setting it is left to
 * disableAutoPortChangeHandling.
 */
package com.me.devicemanagement.onpremise.webclient.admin;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Access to the bundled database from other computers: the read-only database user (medc) those
 * computers sign in as, its password (kept encrypted in the server parameter remote_db_password),
 * and the computers granted access (table RemoteDBComputers). While any computer has access the
 * database port is not changed automatically (server parameter disable_auto_port_change).
 */
public class RemoteDBAccessUtil {

    private static final Logger LOGGER = Logger.getLogger(RemoteDBAccessUtil.class.getName());
    /**
     * Returned by the add and delete methods, which catch and log every exception instead of
     * throwing.
     */
    public static final int SUCCESS = 1000;
    public static final int FAILURE = 1001;
    private static final String REMOTE_DB_USER = "medc";
    private static final String TABLE = "RemoteDBComputers";
    private static final Pattern HOST = Pattern.compile("^[A-Za-z0-9]([A-Za-z0-9.\\-]*[A-Za-z0-9])?(/\\d{1,2})?$");

    public static String getRemoteDBUserName() {
        return REMOTE_DB_USER;
    }

    /** The remote user's password; empty when none was set. */
    public static String getRemoteDBPassword() throws Exception {
        // A missing parameter gives "" without calling decrypt.
        String stored = SyMUtil.getServerParameter("remote_db_password");
        return stored == null ? "" : ApiFactoryProvider.getCryptoAPI().decrypt(stored);
    }

    /** Sets the remote user's password in the database (creating the read-only user when missing) and keeps it. */
    public static void updateRemoteUserCredential(String newPassword, String userName) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            boolean exists;
            // Whether the role exists decides between ALTER and CREATE below, and whether the read
            // grant is given.
            try (PreparedStatement ps = conn.prepareStatement("SELECT 1 FROM pg_roles WHERE rolname = ?")) {
                ps.setString(1, REMOTE_DB_USER);
                try (ResultSet rs = ps.executeQuery()) {
                    exists = rs.next();
                }
            }
            String sql;
            try (PreparedStatement ps = conn.prepareStatement(exists ? "SELECT format('ALTER ROLE %I WITH LOGIN PASSWORD %L', ?::text, ?::text)" : "SELECT format('CREATE ROLE %I WITH LOGIN PASSWORD %L', ?::text, ?::text)")) {
                ps.setString(1, REMOTE_DB_USER);
                ps.setString(2, newPassword);
                try (ResultSet rs = ps.executeQuery()) {
                    // format returns exactly one row, so the result of next() is not checked.
                    rs.next();
                    sql = rs.getString(1);
                }
            }
            try (Statement st = conn.createStatement()) {
                st.execute(sql);
                if (!exists) {
                    // Only a newly created role gets the grant; an existing role keeps the grants
                    // it already has.
                    st.execute("GRANT pg_read_all_data TO " + REMOTE_DB_USER);
                }
            }
        }
        // Reached only after the database statements succeed; if they throw, the stored password
        // stays as it was.
        SyMUtil.updateServerParameter("remote_db_password", ApiFactoryProvider.getCryptoAPI().encrypt(newPassword));
        SyMUtil.updateServerParameter("is_Remote_DB_password_Random", "false");
        LOGGER.log(Level.INFO, "Remote database password changed by {0}", userName);
    }

    private static Criteria nameCriteria(String computerName) {
        return new Criteria(Column.getColumn(TABLE, "COMPUTER_NAME"), computerName, QueryConstants.EQUAL, false);
    }

    private static Criteria idCriteria(Long computerId) {
        return new Criteria(Column.getColumn(TABLE, "COMPUTER_ID"), computerId, QueryConstants.EQUAL);
    }

    public static boolean isComputerExist(String computerName) {
        try {
            // A null name throws inside the try and so reads as not existing.
            DataObject dobj = SyMUtil.getPersistence().get(TABLE, nameCriteria(computerName.trim()));
            return dobj != null && !dobj.isEmpty();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to look up " + computerName, e);
            return false;
        }
    }

    /** A host name, an IPv4 address, or an address range (address/bits). */
    public static boolean remoteComputerNameValidation(String computerName) {
        return computerName != null && HOST.matcher(computerName).matches();
    }

    /**
     * Neither validates the name nor checks for duplicates; remoteComputerNameValidation and
     * isComputerExist are separate calls.
     */
    public static int addRemoteComputerToDB(String computerName, Long userID) {
        try {
            Row row = new Row(TABLE);
            row.set("COMPUTER_NAME", computerName);
            row.set("ADDED_BY", userID);
            // Milliseconds since the epoch.
            row.set("ADDED_TIME", System.currentTimeMillis());
            DataObject dobj = DataAccess.constructDataObject();
            dobj.addRow(row);
            SyMUtil.getPersistence().add(dobj);
            return SUCCESS;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to add " + computerName, e);
            return FAILURE;
        }
    }

    public static String getRemoteDBComputerNameById(Long computerId) {
        try {
            DataObject dobj = SyMUtil.getPersistence().get(TABLE, idCriteria(computerId));
            return dobj == null || dobj.isEmpty() ? null : (String) dobj.getFirstValue(TABLE, "COMPUTER_NAME");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to look up computer " + computerId, e);
            return null;
        }
    }

    public static int deleteRemoteComputer(Long computerId) {
        try {
            // SUCCESS means the delete ran without an exception, not that a row matched the id.
            SyMUtil.getPersistence().delete(idCriteria(computerId));
            return SUCCESS;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to remove computer " + computerId, e);
            return FAILURE;
        }
    }

    public static void disableAutoPortChangeHandling(Boolean disable) {
        // A null argument is stored as the text "null".
        SyMUtil.updateServerParameter("disable_auto_port_change", String.valueOf(disable));
    }

    /** Once no computer has access, the database port may be changed automatically again. */
    public static void checkDisableAutoPortChangeHandling() throws Exception {
        // A null criteria reads every row; any row at all leaves the flag unchanged.
        DataObject dobj = SyMUtil.getPersistence().get(TABLE, (Criteria) null);
        if (dobj == null || dobj.isEmpty()) {
            disableAutoPortChangeHandling(Boolean.FALSE);
        }
    }
}
