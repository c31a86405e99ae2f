package com.adventnet.sym.server.activedir;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.resource.ResourceDataPopulator;
import com.adventnet.sym.winaccess.ADObjectsConvertor;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Brings the Active Directory objects of a domain into the database: updateBulkADContents reads the
 * domain's computers, users, sites, OUs, groups and containers through the AD access API, hands each
 * type's objects on as a batch to addToADObjectsQueue, which stores every object (Resource with its
 * ADResource row) of the customer being updated, and records each type's update status and time
 * (ADUpdateStatus of the domain's resource; 111 for the whole domain). The batches are stored in the
 * caller's thread, in the order they come.
 */
public class ADToDBUpdator {

    private static Logger logger = SyMLogger.getADLogger();
    private static String sourceClass = "ADToDBUpdator";

    /** The AD object types a bulk update reads: computer, user, site, OU, group, container. */
    private static final int[] AD_OBJECT_TYPES = {1, 2, 4, 6, 7, 9};

    private static ADToDBUpdator adToDBUpdator = null;

    /** The customer whose domain is being updated; the objects of the batches are stored under it. */
    private Long customerID = null;

    public static synchronized ADToDBUpdator getInstance() {
        if (adToDBUpdator == null) {
            adToDBUpdator = new ADToDBUpdator();
        }
        return adToDBUpdator;
    }

    /** Stores the objects of the batch; an object that fails to store is logged and the rest go on. */
    public synchronized void addToADObjectsQueue(ADQueueList qListADObjects) {
        String sourceMethod = "addToADObjectsQueue";
        SyMLogger.info(logger, sourceClass, sourceMethod, "Storing AD objects of type " + qListADObjects.containedResourceType + " from " + qListADObjects.startIndex + " to " + qListADObjects.endIndex + " of " + qListADObjects.totalSize);
        for (Object adObject : qListADObjects) {
            List rows = (List) adObject;
            try {
                for (Object row : rows) {
                    if ("Resource".equals(((Row) row).getTableName()) && ((Row) row).get("CUSTOMER_ID") == null && customerID != null) {
                        ((Row) row).set("CUSTOMER_ID", customerID);
                    }
                }
                ResourceDataPopulator.addOrUpdateResource(rows, qListADObjects.containedResourceType);
            } catch (Exception ex) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Could not store the AD object " + rows, ex);
            }
        }
    }

    /**
     * Updates the domain's objects for the customer. The update type 5003 records that the domain's
     * controller was not reachable; any other type reads every object type from the domain. A read
     * that fails is thrown after its type's status is set to 5006 (failed).
     */
    public synchronized void updateBulkADContents(String domainName, Integer updateType, long currentTime, Long customerID) throws SyMException {
        String sourceMethod = "updateBulkADContents";
        Long domainResourceID = getDomainResourceID(domainName, customerID);
        if (updateType != null && updateType == 5003) {
            ADDataUpdator.getInstance().updateADUpdateStatus(domainResourceID, 111, 5003, currentTime);
            return;
        }
        this.customerID = customerID;
        try {
            for (int objectType : AD_OBJECT_TYPES) {
                List adObjects;
                try {
                    adObjects = DCApiFactoryProvider.getDCADAccessAPI().getADObjects(domainName, objectType, null, null, false);
                } catch (SyMException ex) {
                    ADDataUpdator.getInstance().updateADUpdateStatus(domainResourceID, objectType, 5006, currentTime);
                    throw ex;
                }
                ADQueueList qListADObjects = new ADQueueList();
                qListADObjects.addAll(new ADObjectsConvertor().convertToListOfRows(domainName, objectType, adObjects));
                qListADObjects.containedResourceType = objectType;
                qListADObjects.totalSize = qListADObjects.size();
                qListADObjects.startIndex = 0;
                qListADObjects.endIndex = Math.max(qListADObjects.size() - 1, 0);
                qListADObjects.isFirstList = true;
                qListADObjects.isLastList = true;
                addToADObjectsQueue(qListADObjects);
                ADDataUpdator.getInstance().updateADUpdateStatus(domainResourceID, objectType, 5002, currentTime);
            }
            ADDataUpdator.getInstance().updateADUpdateStatus(domainResourceID, 111, 5002, currentTime);
            SyMLogger.info(logger, sourceClass, sourceMethod, "AD objects of the domain " + domainName + " are updated");
        } finally {
            this.customerID = null;
        }
    }

    /** The resource of the domain (type 5) for the customer; null when it is not kept. */
    private Long getDomainResourceID(String domainName, Long customerID) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("Resource", "NAME"), domainName, QueryConstants.EQUAL, false)
                    .and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), 5, QueryConstants.EQUAL));
            if (customerID != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            }
            DataObject dataObject = SyMUtil.getPersistence().get("Resource", criteria);
            return dataObject.isEmpty() ? null : (Long) dataObject.getFirstValue("Resource", "RESOURCE_ID");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Could not read the resource of the domain " + domainName, ex);
            return null;
        }
    }
}
