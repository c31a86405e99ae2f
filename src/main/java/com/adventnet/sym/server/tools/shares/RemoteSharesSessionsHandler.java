/*
 * Removes the shares, sessions and open-file rows fetched for a computer, reads one share row and
 * counts share-member views. The three delete methods each pass their own table to
 * deleteForResource, which deletes every row of that table with the given RESOURCE_ID and logs the
 * deletion. The only state is the lazily created singleton.
 */
package com.adventnet.sym.server.tools.shares;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.metracker.METrackParamManager;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The shares, sessions and open files of a computer that the system manager's shares tool
 * fetched from it (RemoteSharesList, RemoteSessions, SharedFilesOpenList), and their usage
 * counts.
 */
public class RemoteSharesSessionsHandler {

    private static final Logger LOGGER = Logger.getLogger("SystemManagerLogger");
    private static RemoteSharesSessionsHandler handler = null;

    /** Code of viewing a share's members, counted as SMShareViewMembersCount. */
    private static final int VIEW_SHARE_MEMBERS = 8888;

    /**
     * Synchronized so that concurrent first calls create a single instance.
     */
    public static synchronized RemoteSharesSessionsHandler getInstance() {
        if (handler == null) {
            handler = new RemoteSharesSessionsHandler();
        }
        return handler;
    }

    public boolean deleteShareDetails(Long resourceID) throws DataAccessException {
        return deleteForResource("RemoteSharesList", resourceID);
    }

    public boolean deleteSessionDetails(Long resourceID) throws DataAccessException {
        return deleteForResource("RemoteSessions", resourceID);
    }

    public boolean deleteOpenFilesDetails(Long resourceID) throws DataAccessException {
        return deleteForResource("SharedFilesOpenList", resourceID);
    }

    /**
     * Returns true whenever the delete does not throw, even when no row matched; a failed delete
     * reaches the caller as DataAccessException.
     */
    private boolean deleteForResource(String tableName, Long resourceID) throws DataAccessException {
        SyMUtil.getPersistence().delete(new Criteria(Column.getColumn(tableName, "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
        LOGGER.log(Level.INFO, "{0} rows of resource {1} deleted", new Object[]{tableName, resourceID});
        return true;
    }

    /** The RemoteSharesList row of the share (UNIQUE_ID) of the computer. */
    public DataObject getShareDataObject(Long uniqueID, Long resourceID) throws DataAccessException {
        // Both UNIQUE_ID and RESOURCE_ID must match, so a share id belonging to another computer
        // finds no row.
        Criteria criteria = new Criteria(Column.getColumn("RemoteSharesList", "UNIQUE_ID"), uniqueID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("RemoteSharesList", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
        return SyMUtil.getPersistence().get("RemoteSharesList", criteria);
    }

    public void incrementMETrackValues(int actionCode) {
        // Only code 8888 increments the counter; any other action code is ignored.
        if (actionCode == VIEW_SHARE_MEMBERS) {
            METrackParamManager.incrementMETrackParams("SMShareViewMembersCount");
        }
    }
}
