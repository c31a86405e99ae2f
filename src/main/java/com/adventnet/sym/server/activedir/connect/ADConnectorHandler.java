package com.adventnet.sym.server.activedir.connect;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.distributionserver.BranchDSEvent;
import com.adventnet.sym.server.distributionserver.BranchDSListener;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The AD connector of a customer is a branch office distribution server through which the
 * customer's Active Directory is reached (ADConnectorResourceRel: the connector's resource and its
 * customer). A distribution server that leaves its office can no longer be a connector, so its
 * connector setting is removed; the customer then chooses another one.
 */
public class ADConnectorHandler implements BranchDSListener {

    private static Logger logger = SyMLogger.getADLogger();

    @Override
    public void branchDSAdded(BranchDSEvent dsEvent) {
        logger.log(Level.FINE, "Distribution server available as AD connector: {0}", dsEvent);
    }

    @Override
    public void branchDSDeleted(BranchDSEvent dsEvent) {
        if (dsEvent == null || dsEvent.resourceID == null) {
            return;
        }
        try {
            DeleteQuery deleteQuery = new DeleteQueryImpl("ADConnectorResourceRel");
            deleteQuery.setCriteria(new Criteria(Column.getColumn("ADConnectorResourceRel", "RESOURCE_ID"), dsEvent.resourceID, QueryConstants.EQUAL));
            int count = SyMUtil.getPersistence().delete(deleteQuery);
            if (count > 0) {
                logger.log(Level.INFO, "AD connector removed with its distribution server: {0}", dsEvent);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Cannot remove the AD connector of " + dsEvent, ex);
        }
    }
}
