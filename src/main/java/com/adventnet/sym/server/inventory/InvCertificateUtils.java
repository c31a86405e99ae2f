/*
 * Reads certificate store data for inventory. Both getCustomerStoreSettingDO overloads go through
 * storeSettings, which inner-joins each InvCertStoreSetting row to its InvCertificateStores row,
 * so a setting whose store row is missing is not returned. getStoresForCustomer reduces that
 * result to store IDs, getCertificateStoreMap loads every store's name, and getExpiringInCriteria
 * builds a VALID_TO window around the current time.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The certificate stores (InvCertificateStores), each customer's setting of which stores are scanned
 * (InvCertStoreSetting) and the certificates' expiry.
 */
public class InvCertificateUtils {

    private static Logger logger = Logger.getLogger("InventoryLog");

    /**
     * Milliseconds in one day (86,400,000); because it is long, days * DAY below is computed in
     * long arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** The customer's store settings with their stores. */
    public DataObject getCustomerStoreSettingDO(Long customerID) throws DataAccessException {
        return storeSettings(new Criteria(Column.getColumn("InvCertStoreSetting", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
    }

    /** The customer's store settings (with their stores) that are enabled, or disabled. */
    public DataObject getCustomerStoreSettingDO(Long customerID, boolean isEnabled) throws DataAccessException {
        // The enabled flag is ANDed onto the customer match, so a customer with no settings in
        // that state gives an empty data object, not an error.
        return storeSettings(new Criteria(Column.getColumn("InvCertStoreSetting", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("InvCertStoreSetting", "IS_ENABLED"), isEnabled, QueryConstants.EQUAL)));
    }

    private DataObject storeSettings(Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("InvCertStoreSetting"));
        query.addJoin(new Join("InvCertStoreSetting", "InvCertificateStores", new String[]{"STORE_ID"}, new String[]{"CERTIFICATE_STORE_ID"}, Join.INNER_JOIN));
        // Selecting all columns brings both the setting rows and the joined store rows into the
        // result, so callers can read either table from it.
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(criteria);
        return SyMUtil.getPersistence().get(query);
    }

    /** The IDs of the customer's enabled, or disabled, stores. */
    public HashSet<Integer> getStoresForCustomer(Long customerID, boolean isEnabled) {
        HashSet<Integer> stores = new HashSet<>();
        try {
            // Any failure here is logged and the IDs collected so far are returned, possibly none,
            // so callers cannot tell a failure from a customer without stores.
            Iterator rows = getCustomerStoreSettingDO(customerID, isEnabled).getRows("InvCertStoreSetting");
            while (rows.hasNext()) {
                // STORE_ID is read as a Number and narrowed to int, matching the Integer keys of
                // getCertificateStoreMap.
                stores.add(((Number) ((Row) rows.next()).get("STORE_ID")).intValue());
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the certificate stores of customer " + customerID, ex);
        }
        return stores;
    }

    /** The stores' names by ID. */
    public HashMap<Integer, String> getCertificateStoreMap() throws DataAccessException {
        HashMap<Integer, String> stores = new HashMap<>();
        // With no criteria every store row is loaded; if two rows shared an ID, the one read last
        // would keep its name.
        Iterator rows = SyMUtil.getPersistence().get("InvCertificateStores", (Criteria) null).getRows("InvCertificateStores");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            stores.put(((Number) row.get("CERTIFICATE_STORE_ID")).intValue(), (String) row.get("CERTIFICATE_STORE"));
        }
        return stores;
    }

    /** Certificates still valid that expire within the days. */
    public Criteria getExpiringInCriteria(int days) {
        long now = System.currentTimeMillis();
        Column validTo = Column.getColumn("InvCertificates", "VALID_TO");
        // Both bounds are inclusive: with days 30 and now T, a certificate matches when T <=
        // VALID_TO <= T + 2,592,000,000 ms, so expired certificates never match and days 0 matches
        // only VALID_TO equal to now.
        return new Criteria(validTo, now, QueryConstants.GREATER_EQUAL).and(new Criteria(validTo, now + days * DAY, QueryConstants.LESS_EQUAL));
    }
}
