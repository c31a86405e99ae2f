/*
 * Refreshes the deployed state of device control collections. One method has
 * TargetBasedConfigHandler raise versions and regenerate files for each collection id in turn; the
 * other reads a collection's type and platform and rewrites its meta data once per domain found in
 * CollectionMetaData. The two methods share only the logger.
 */
package com.me.smp.dcm.core.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.config.TargetBasedConfigHandler;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Regenerates the files of the collections that deploy device control policies.
 */
public class DCMConfigHandler {

    private static final Logger LOGGER = Logger.getLogger("DCMLogger");

    /** Raises each collection's versions and rewrites its configuration files and meta data. */
    public void updateVersionsAndGenerateXml(List<Long> collectionIds) throws Exception {
        // An exception for one collection stops the loop, leaving the later ids untouched and the
        // log line unwritten.
        for (Long collectionId : collectionIds) {
            TargetBasedConfigHandler.getInstance().updateTargetCollnVersionsAndGenerateXml(collectionId);
        }
        LOGGER.log(Level.INFO, "Regenerated the configuration files of collections {0}", collectionIds);
    }

    /**
     * Rewrites the collection meta data of the collection's domains (CollectionMetaData) for the
     * given apply type; nothing when the collection is unknown.
     */
    public void generateDCMMetaData(Long collectionId, Long customerId, int applyType) throws Exception {
        Criteria collectionCriteria = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
        // The collection row is read once and its COLLECTION_TYPE and PLATFORM_ID are reused for
        // every domain below.
        Row collectionRow = SyMUtil.getPersistence().get("Collection", collectionCriteria).getRow("Collection");
        if (collectionRow == null) {
            LOGGER.log(Level.INFO, "No collection {0}, no meta data written", collectionId);
            return;
        }
        DataObject metaDataDO = SyMUtil.getPersistence().get("CollectionMetaData", new Criteria(Column.getColumn("CollectionMetaData", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
        Iterator iterator = metaDataDO.getRows("CollectionMetaData");
        // One call per CollectionMetaData row; with no rows nothing is written and no message is
        // logged.
        while (iterator.hasNext()) {
            String domainName = (String) ((Row) iterator.next()).get("DOMAIN_NETBIOS_NAME");
            // applyType fills two of the arguments.
            DCMetaDataUtil.getInstance().addOrUpdateMetaData(collectionId, (Integer) collectionRow.get("COLLECTION_TYPE"), applyType, applyType,
                    domainName, customerId, (Integer) collectionRow.get("PLATFORM_ID"), Integer.valueOf(-1));
        }
    }
}
