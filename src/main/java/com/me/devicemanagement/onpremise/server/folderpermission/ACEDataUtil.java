/*
 * Reads and writes the folder-permission tables through the framework persistence layer, and also
 * names the local machine. Folders are keyed by the FOLDER_ID that their UniqueIdentifier
 * supplies, and entries point back to that id along with a state. A folder is registered with
 * addOrUpdateFolder before entries are stored under its id. Entries are read back filtered by
 * state, folder and any extra criteria. Failures reach the caller in every method but getFolderId
 * and getMachineInfo.
 */
package com.me.devicemanagement.onpremise.server.folderpermission;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The looked-after folders (FolderPermissionFolder: id, identifier, path) and their permission
 * entries (FOLDER_PERMISSION_DETAILS) as the database keeps them.
 */
public class ACEDataUtil {

    /**
     * Shares its logger name with FolderPermissionUtil, so both classes write to one log.
     */
    private static final Logger LOGGER = Logger.getLogger("FolderPermissionLogger");
    static final String FOLDER_TABLE = "FolderPermissionFolder";
    static final String DETAILS_TABLE = "FOLDER_PERMISSION_DETAILS";

    /** The name of this machine, which the folder's entries are for. */
    public static String getMachineInfo(String folderKey) {
        // The COMPUTERNAME variable is tried first; where it is unset the network host name is
        // used, and "localhost" when even that lookup fails.
        String name = System.getenv("COMPUTERNAME");
        if (name == null) {
            try {
                name = InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {
                name = "localhost";
            }
        }
        // Upper-cased whichever source gave it, e.g. "server01" comes back as "SERVER01".
        return name.toUpperCase();
    }

    /** The id of the registered folder; -1 when it is not registered. */
    public static long getFolderId(ACEConstants.UniqueIdentifier identifier) {
        try {
            // Only checks that a row exists; the id returned is the identifier's own, not a value
            // read from the row.
            DataObject dobj = SyMUtil.getPersistence().get(FOLDER_TABLE, new Criteria(Column.getColumn(FOLDER_TABLE, "FOLDER_ID"), identifier.getFolderId(), QueryConstants.EQUAL));
            return dobj == null || dobj.isEmpty() ? -1L : identifier.getFolderId();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to read the folder " + identifier, e);
            // A read failure is logged and answered like an unregistered folder, so callers cannot
            // tell the two apart.
            return -1L;
        }
    }

    /** Registers the folder (or changes its path). */
    static void addOrUpdateFolder(ACEConstants.UniqueIdentifier identifier, String folderPath, boolean monitor) throws Exception {
        // The first row found for the id is updated in place, otherwise a new row is added, so a
        // repeat call for one id changes that row rather than adding another.
        DataObject dobj = SyMUtil.getPersistence().get(FOLDER_TABLE, new Criteria(Column.getColumn(FOLDER_TABLE, "FOLDER_ID"), identifier.getFolderId(), QueryConstants.EQUAL));
        boolean isNew = dobj == null || dobj.isEmpty();
        Row row = isNew ? new Row(FOLDER_TABLE) : dobj.getFirstRow(FOLDER_TABLE);
        row.set("FOLDER_ID", identifier.getFolderId());
        row.set("UNIQUE_IDENTIFIER", identifier.getAbsoluteName());
        row.set("FOLDER_PATH", folderPath);
        // The monitor flag is rewritten on updates too, so the latest call's value wins.
        row.set("MONITOR_ACL", monitor);
        if (isNew) {
            DataObject added = DataAccess.constructDataObject();
            added.addRow(row);
            SyMUtil.getPersistence().add(added);
        } else {
            dobj.updateRow(row);
            SyMUtil.getPersistence().update(dobj);
        }
    }

    /** Keeps the entry for the folder in the given state. */
    static void addPermission(AccessControlEntity ace, long folderId, ACEConstants.STATE state) throws Exception {
        // Always adds a new row without looking for an existing one, so storing the same entry
        // twice yields two rows.
        Row row = new Row(DETAILS_TABLE);
        row.set("FOLDER_ID", folderId);
        row.set("FOLDER_KEY", ace.getFolderKey());
        row.set("PRINCIPAL_NAME", ace.getPrincipalName());
        row.set("SECURITY_ID", ace.getSecurityId());
        row.set("INHERITANCE", ace.getInheritance());
        row.set("PERMISSIONS", ace.getPermissions());
        row.set("IS_DENY", ace.isDeny());
        row.set("PERMISSION_FOR", ace.getPermissionFor());
        // Stored as the enum ordinal, so reordering the constants of ACEConstants.STATE would
        // change what stored rows mean.
        row.set("STATE", state.ordinal());
        DataObject added = DataAccess.constructDataObject();
        added.addRow(row);
        SyMUtil.getPersistence().add(added);
    }

    /** The folder's entries in the given state that also meet the criteria (which may be null). */
    public static List<AccessControlEntity> getFolderPermissionsFromDB(ACEConstants.STATE state, Long folderId, Criteria criteria) throws Exception {
        // State and folder id are always required; extra criteria are ANDed on top and can only
        // narrow the result.
        Criteria all = new Criteria(Column.getColumn(DETAILS_TABLE, "STATE"), state.ordinal(), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(DETAILS_TABLE, "FOLDER_ID"), folderId, QueryConstants.EQUAL));
        if (criteria != null) {
            all = all.and(criteria);
        }
        List<AccessControlEntity> entries = new ArrayList<AccessControlEntity>();
        DataObject dobj = SyMUtil.getPersistence().get(DETAILS_TABLE, all);
        // No matching row gives an empty list, never null.
        if (dobj == null || dobj.isEmpty()) {
            return entries;
        }
        Iterator rows = dobj.getRows(DETAILS_TABLE);
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // An IS_DENY that is null or anything but TRUE becomes an allow entry.
            AccessControlEntity ace = new AccessControlEntity((String) row.get("FOLDER_KEY"), (String) row.get("PRINCIPAL_NAME"), (String) row.get("SECURITY_ID"),
                    (String) row.get("INHERITANCE"), (String) row.get("PERMISSIONS"), Boolean.TRUE.equals(row.get("IS_DENY")));
            // PERMISSION_FOR is not a constructor argument, so it is set afterwards.
            ace.setPermissionFor((String) row.get("PERMISSION_FOR"));
            entries.add(ace);
        }
        return entries;
    }
}
