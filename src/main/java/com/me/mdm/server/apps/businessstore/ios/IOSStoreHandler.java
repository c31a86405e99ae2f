/*
 * Keeps a customer's Apple business store as two linked records: a Resource row whose generated
 * RESOURCE_ID becomes the store id, and a ManagedBusinessStore row keyed by that id.
 * addOrUpdateManagedStore adds both records when the handler holds no id or the id matches no
 * store. Otherwise it updates the identification and modifier, then stamps the Resource's update
 * time through touchResource. The businessStoreID field is state shared by these methods: it is
 * filled in on creation, so a later call on the same handler updates instead of adding again.
 * updateBusinessStoreIdentificationInDB works on the id it is given, not the field, and only logs
 * its failures.
 */
package com.me.mdm.server.apps.businessstore.ios;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.mdm.server.apps.businessstore.BusinessStoreSyncConstants;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A customer's Apple business store (the location of a volume purchase token): a ManagedBusinessStore of service
 * type BusinessStoreSyncConstants.BS_SERVICE_VPP, kept as a Resource of the customer (RESOURCE_TYPE
 * BUSINESS_STORE_RESOURCE_TYPE, named after the store's identification).
 */
public class IOSStoreHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMBStoreLogger");

    /** Resource.RESOURCE_TYPE of a business store (the tree names no other value for it). */
    public static final int BUSINESS_STORE_RESOURCE_TYPE = 1201;

    /**
     * Not final: it stays null until a store is added, then holds the new Resource id that
     * touchResource and later calls use.
     */
    private Long businessStoreID;
    private final Long customerID;

    public IOSStoreHandler(Long businessStoreID, Long customerID) {
        this.businessStoreID = businessStoreID;
        this.customerID = customerID;
    }

    /**
     * Adds the store (when this handler has no store id, or the id names no store) with the identification and the
     * user adding it, else sets the identification and the user who last changed it; gives the store id.
     */
    public Long addOrUpdateManagedStore(String identification, Long userID) throws Exception {
        // One timestamp is used for both the added and updated times, so on creation they are
        // equal.
        long now = System.currentTimeMillis();
        // A null id skips the lookup, and the null result sends control to the adding branch.
        DataObject storeDO = businessStoreID == null ? null : MDMUtil.getPersistence().get("ManagedBusinessStore",
                new Criteria(Column.getColumn("ManagedBusinessStore", "BUSINESSSTORE_ID"), businessStoreID, QueryConstants.EQUAL));
        if (storeDO == null || storeDO.isEmpty()) {
            Row resource = new Row("Resource");
            // The Resource must have a name, so a null identification falls back to a fixed label,
            // while the store row below still stores the null.
            resource.set("NAME", identification == null ? "Apple business store" : identification);
            resource.set("RESOURCE_TYPE", BUSINESS_STORE_RESOURCE_TYPE);
            resource.set("CUSTOMER_ID", customerID);
            resource.set("DB_ADDED_TIME", now);
            resource.set("DB_UPDATED_TIME", now);
            DataObject resourceDO = MDMUtil.getPersistence().constructDataObject();
            resourceDO.addRow(resource);
            // The generated RESOURCE_ID is read from the object add returns. The Resource must be
            // written first, because the store row takes its id.
            resourceDO = MDMUtil.getPersistence().add(resourceDO);
            businessStoreID = (Long) resourceDO.getFirstValue("Resource", "RESOURCE_ID");
            Row store = new Row("ManagedBusinessStore");
            store.set("BUSINESSSTORE_ID", businessStoreID);
            store.set("BUSINESSSTORE_SERVICE_TYPE", BusinessStoreSyncConstants.BS_SERVICE_VPP);
            store.set("BUSINESSSTORE_IDENTIFICATION", identification);
            store.set("BUSINESSSTORE_ADDED_BY", userID);
            store.set("LAST_MODIFIED_BY", userID);
            DataObject newStoreDO = MDMUtil.getPersistence().constructDataObject();
            newStoreDO.addRow(store);
            MDMUtil.getPersistence().add(newStoreDO);
            LOGGER.log(Level.INFO, "Apple business store {0} added for customer {1}", new Object[]{businessStoreID, customerID});
        } else {
            Row store = storeDO.getFirstRow("ManagedBusinessStore");
            // A null identification keeps the stored one, so the update then changes only
            // LAST_MODIFIED_BY.
            if (identification != null) {
                store.set("BUSINESSSTORE_IDENTIFICATION", identification);
            }
            store.set("LAST_MODIFIED_BY", userID);
            storeDO.updateRow(store);
            MDMUtil.getPersistence().update(storeDO);
            // In this branch businessStoreID already names an existing store, which is the id
            // touchResource looks up.
            touchResource(now);
        }
        return businessStoreID;
    }

    /** Changes the store's identification from the old one to the new one (nothing when it holds another). */
    public void updateBusinessStoreIdentificationInDB(Long businessStoreID, String oldIdentification, String newIdentification) {
        try {
            // Matching on the old identification as well makes the change conditional. If the
            // store holds any other value, the result is empty and nothing is written.
            DataObject storeDO = MDMUtil.getPersistence().get("ManagedBusinessStore",
                    new Criteria(Column.getColumn("ManagedBusinessStore", "BUSINESSSTORE_ID"), businessStoreID, QueryConstants.EQUAL)
                            .and(new Criteria(Column.getColumn("ManagedBusinessStore", "BUSINESSSTORE_IDENTIFICATION"), oldIdentification, QueryConstants.EQUAL)));
            if (storeDO.isEmpty()) {
                LOGGER.log(Level.WARNING, "Business store {0} does not hold identification {1}; not changed", new Object[]{businessStoreID, oldIdentification});
                return;
            }
            Row store = storeDO.getFirstRow("ManagedBusinessStore");
            store.set("BUSINESSSTORE_IDENTIFICATION", newIdentification);
            storeDO.updateRow(store);
            MDMUtil.getPersistence().update(storeDO);
            LOGGER.log(Level.INFO, "Business store {0} identification changed from {1} to {2}", new Object[]{businessStoreID, oldIdentification, newIdentification});
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot change the identification of business store " + businessStoreID, e);
        }
    }

    /**
     * Changes only DB_UPDATED_TIME; when no Resource has the id, it returns without writing or
     * failing.
     */
    private void touchResource(long now) throws Exception {
        DataObject resourceDO = MDMUtil.getPersistence().get("Resource",
                new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), businessStoreID, QueryConstants.EQUAL));
        if (!resourceDO.isEmpty()) {
            Row resource = resourceDO.getFirstRow("Resource");
            resource.set("DB_UPDATED_TIME", now);
            resourceDO.updateRow(resource);
            MDMUtil.getPersistence().update(resourceDO);
        }
    }
}
