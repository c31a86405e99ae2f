package com.me.mdm.server.apps.blacklist.batchprocessor;

import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.persistence.DataObject;
import java.util.HashMap;

/**
 * Receives the batches that BaseQueryBatchProcessor reads: as a DataObject or as a data set,
 * with the same params map for every batch.
 */
public interface BatchProcessorInterface {

    void processDOData(DataObject dataObject, HashMap params) throws Exception;

    int processDSData(DMDataSetWrapper dataSet, HashMap params) throws Exception;
}
