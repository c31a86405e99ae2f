package com.adventnet.sym.server.tools.registry;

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
 * The registry values of a computer that a remote registry session fetched from it
 * (RemoteRegistryKeyValue), and the registry tool's usage counts.
 */
public class RemoteRegistryDataHandler {

    private static final Logger LOGGER = Logger.getLogger("RemRegLogger");
    private static RemoteRegistryDataHandler handler = null;

    /** Code of starting the registry tool, counted as RemoteRegistryCount. */
    private static final int REGISTRY_INIT = 9999;

    public static synchronized RemoteRegistryDataHandler getInstance() {
        if (handler == null) {
            handler = new RemoteRegistryDataHandler();
        }
        return handler;
    }

    /** The value (UNIQUE_ID) of the computer fetched in the session. */
    public DataObject getRegistryDataValueDO(Long uniqueID, Long resourceID, Long sessionID) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("RemoteRegistryKeyValue", "UNIQUE_ID"), uniqueID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("RemoteRegistryKeyValue", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("RemoteRegistryKeyValue", "SESSION_ID"), sessionID, QueryConstants.EQUAL));
        return SyMUtil.getPersistence().get("RemoteRegistryKeyValue", criteria);
    }

    /** Drops the values under the key that the session fetched for the computer. */
    public Boolean deleteKeyValueData(Long resourceID, String keyPath, Long sessionID) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("RemoteRegistryKeyValue", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("RemoteRegistryKeyValue", "KEY_PATH"), keyPath, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("RemoteRegistryKeyValue", "SESSION_ID"), sessionID, QueryConstants.EQUAL));
        SyMUtil.getPersistence().delete(criteria);
        LOGGER.log(Level.INFO, "Registry values under {0} of resource {1} deleted", new Object[]{keyPath, resourceID});
        return Boolean.TRUE;
    }

    public void incrementMETrackValues(int actionCode) {
        if (actionCode == REGISTRY_INIT) {
            METrackParamManager.incrementMETrackParams("RemoteRegistryCount");
        }
    }
}
