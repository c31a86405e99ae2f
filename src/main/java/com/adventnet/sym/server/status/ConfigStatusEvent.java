package com.adventnet.sym.server.status;

import java.util.Hashtable;

/**
 * The computed status of a collection, with the status of each of its configurations
 * (CONFIG_DATA_ID to status) when they were computed too; that table may be null.
 */
public class ConfigStatusEvent {

    public Long collectionId = null;

    public Integer collnStatus = null;

    public Hashtable configDataIdVsStatus = null;

    public ConfigStatusEvent(Long collectionId, int collnStatus, Hashtable configDataIdVsStatus) {
        this.collectionId = collectionId;
        this.collnStatus = collnStatus;
        this.configDataIdVsStatus = configDataIdVsStatus;
    }

    @Override
    public String toString() {
        return "ConfigStatusEvent[collectionId=" + collectionId + ", collnStatus=" + collnStatus + ", configs=" + configDataIdVsStatus + "]";
    }
}
