/*
 * Reads and writes each business store's VPP token row. Store lookups build on
 * getVppTokenDetailsQuery, whose inner joins mean a store lacking its Resource, link or token row
 * counts as having no token. The readers and updateVppTokenUUID catch every exception, log it and
 * fall back to null, "" or false, so a failed query looks like a missing token.
 * addOrUpdateVppTokenDetails and deleteVPPToken instead pass persistence errors to the caller.
 * Each write loads the rows into a DataObject, changes them there and saves them with a single
 * persistence add or update call.
 */
package com.me.mdm.server.apps.ios.vpp;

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
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.mdm.server.apps.businessstore.ios.IOSStoreHandler;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The Apple volume purchase (VPP) location tokens of the business stores: MdVPPTokenDetails, linked to its
 * ManagedBusinessStore (a Resource of the customer) through MdBusinessStoreToVppRel. The original (V1) form; the V2
 * form (VPPV2TokenDataHandler) keeps the same tables.
 */
public class VPPTokenDataHandler {

    protected static Logger logger = Logger.getLogger("MDMVPPAppsMgmtLogger");

    /** The business store with its resource, its token link and its token; the caller adds columns and criteria. */
    public static SelectQuery getVppTokenDetailsQuery() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedBusinessStore"));
        // All three joins are inner, so one missing row drops the store from the result.
        query.addJoin(new Join("ManagedBusinessStore", "Resource", new String[]{"BUSINESSSTORE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ManagedBusinessStore", "MdBusinessStoreToVppRel", new String[]{"BUSINESSSTORE_ID"}, new String[]{"BUSINESSSTORE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("MdBusinessStoreToVppRel", "MdVPPTokenDetails", new String[]{"TOKEN_ID"}, new String[]{"TOKEN_ID"}, Join.INNER_JOIN));
        return query;
    }

    /**
     * Selects all columns of the store, link and token rows for one store id and returns the first
     * token row, or null when the joins match nothing. Exceptions reach the caller, and each
     * public reader catches them.
     */
    private static Row getTokenRow(Long businessStoreID) throws Exception {
        SelectQuery query = getVppTokenDetailsQuery();
        query.addSelectColumn(Column.getColumn("ManagedBusinessStore", "*"));
        query.addSelectColumn(Column.getColumn("MdBusinessStoreToVppRel", "*"));
        query.addSelectColumn(Column.getColumn("MdVPPTokenDetails", "*"));
        query.setCriteria(new Criteria(Column.getColumn("ManagedBusinessStore", "BUSINESSSTORE_ID"), businessStoreID, QueryConstants.EQUAL));
        DataObject dataObject = MDMUtil.getPersistence().get(query);
        return dataObject.isEmpty() ? null : dataObject.getFirstRow("MdVPPTokenDetails");
    }

    /** The store's token (S_TOKEN); null when it has none. */
    public static String getVppToken(Long businessStoreID) {
        try {
            Row row = getTokenRow(businessStoreID);
            // A missing row and a failed query both give null, so callers cannot tell a store with
            // no token from an error.
            return row == null ? null : (String) row.get("S_TOKEN");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getVppToken", e);
            return null;
        }
    }

    /** The id this server gave the store's token in its client configuration; "" when none was given. */
    public static String getVppTokenUUID(Long businessStoreID) {
        try {
            Row row = getTokenRow(businessStoreID);
            Object uuid = row == null ? null : row.get("VPP_TOKEN_UUID");
            // A token row without VPP_TOKEN_UUID, a store without a token and a failed lookup all
            // give "", never null.
            return uuid == null ? "" : uuid.toString();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getVppTokenUUID", e);
            return "";
        }
    }

    /**
     * Sets VPP_TOKEN_UUID on the store's token row. A store with no token is logged and skipped,
     * and any exception is logged and swallowed, so the caller gets no sign that nothing was
     * saved.
     */
    public static void updateVppTokenUUID(String vppTokenUUID, Long businessStoreID) {
        try {
            SelectQuery query = getVppTokenDetailsQuery();
            query.addSelectColumn(Column.getColumn("MdVPPTokenDetails", "*"));
            query.setCriteria(new Criteria(Column.getColumn("ManagedBusinessStore", "BUSINESSSTORE_ID"), businessStoreID, QueryConstants.EQUAL));
            DataObject dataObject = MDMUtil.getPersistence().get(query);
            if (dataObject.isEmpty()) {
                logger.log(Level.WARNING, "No VPP token for business store {0}", businessStoreID);
                return;
            }
            Row row = dataObject.getFirstRow("MdVPPTokenDetails");
            row.set("VPP_TOKEN_UUID", vppTokenUUID);
            dataObject.updateRow(row);
            MDMUtil.getPersistence().update(dataObject);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in updateVppTokenUUID", e);
        }
    }

    /** The store's identification (ManagedBusinessStore.BUSINESSSTORE_IDENTIFICATION); "" when none. */
    public static String getVPPBusinessStoreIdentification(Long businessStoreID) {
        try {
            // Reads ManagedBusinessStore alone, without the token joins, so a store that has no
            // token still gives its identification.
            DataObject dataObject = MDMUtil.getPersistence().get("ManagedBusinessStore",
                    new Criteria(Column.getColumn("ManagedBusinessStore", "BUSINESSSTORE_ID"), businessStoreID, QueryConstants.EQUAL));
            Object identification = dataObject.isEmpty() ? null : dataObject.getFirstValue("ManagedBusinessStore", "BUSINESSSTORE_IDENTIFICATION");
            return identification == null ? "" : identification.toString();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getVPPBusinessStoreIdentification", e);
            return "";
        }
    }

    /** Whether the customer has a VPP token. */
    public static Boolean isVppTokenConfigured(Long customerID) {
        try {
            // True when any MdVPPTokenDetails row has this CUSTOMER_ID, whichever store it is
            // linked to; a failed query counts as false.
            return !MDMUtil.getPersistence().get("MdVPPTokenDetails",
                    new Criteria(Column.getColumn("MdVPPTokenDetails", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)).isEmpty();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in isVppTokenConfigured", e);
            return false;
        }
    }

    /** A schedule time in milliseconds; one kept in seconds (below 10^11) is turned into milliseconds. */
    public static Long getActualTimeForTriggeringScheduler(Long scheduleTime) {
        if (scheduleTime == null) {
            return null;
        }
        // 10^11 ms is about 3.2 years, while 10^11 seconds is over three thousand years, so
        // smaller values are read as seconds. For example, 1700000000 becomes 1700000000000, and
        // 1700000000000 is returned unchanged.
        return scheduleTime < 100000000000L ? scheduleTime * 1000L : scheduleTime;
    }

    /** The user who added the store's token (MdVPPTokenDetails.TOKEN_ADDED_BY); null for none. */
    public Long getVppTokenAddedByUserID(Long businessStoreID) {
        try {
            Row row = getTokenRow(businessStoreID);
            // A TOKEN_ADDED_BY that is not a Long would throw on the cast; that exception is
            // caught and gives null.
            return row == null ? null : (Long) row.get("TOKEN_ADDED_BY");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getVppTokenAddedByUserID", e);
            return null;
        }
    }

    /**
     * Adds or updates the store (BUSINESSSTORE_ID, CUSTOMER_ID, BUSINESSSTORE_IDENTIFICATION, BUSINESSSTORE_ADDED_BY)
     * and its token (S_TOKEN, EXPIRY_DATE, ORGANISATION_NAME, LOCATION_NAME, COUNTRY_CODE); the store id ends up in
     * the properties.
     */
    public void addOrUpdateVppTokenDetails(Properties prop) throws Exception {
        // A missing key gives null here. The customer and user ids flow into the store handler
        // and, for a new token, into its row.
        Long customerId = (Long) prop.get("CUSTOMER_ID");
        Long userID = (Long) prop.get("BUSINESSSTORE_ADDED_BY");
        // The id returned here, not the BUSINESSSTORE_ID passed in, is the one the token is looked
        // up by, linked to and written back into prop.
        Long businessStoreID = new IOSStoreHandler((Long) prop.get("BUSINESSSTORE_ID"), customerId)
                .addOrUpdateManagedStore((String) prop.get("BUSINESSSTORE_IDENTIFICATION"), userID);
        // Finds the token through the link table only, so a store that has no link yet matches
        // nothing and a new token row is built.
        SelectQuery query = new SelectQueryImpl(Table.getTable("MdVPPTokenDetails"));
        query.addJoin(new Join("MdVPPTokenDetails", "MdBusinessStoreToVppRel", new String[]{"TOKEN_ID"}, new String[]{"TOKEN_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("MdVPPTokenDetails", "*"));
        query.addSelectColumn(Column.getColumn("MdBusinessStoreToVppRel", "*"));
        query.setCriteria(new Criteria(Column.getColumn("MdBusinessStoreToVppRel", "BUSINESSSTORE_ID"), businessStoreID, QueryConstants.EQUAL));
        DataObject dataObject = MDMUtil.getPersistence().get(query);
        boolean isNew = dataObject.isEmpty();
        Row tokenRow = isNew ? new Row("MdVPPTokenDetails") : dataObject.getFirstRow("MdVPPTokenDetails");
        // Only non-null properties are copied, so an update never clears a stored column.
        for (String column : new String[]{"S_TOKEN", "EXPIRY_DATE", "ORGANISATION_NAME", "LOCATION_NAME", "COUNTRY_CODE"}) {
            if (prop.get(column) != null) {
                tokenRow.set(column, prop.get(column));
            }
        }
        // Set only on insert: later updates keep the first adder, customer and add time.
        if (isNew) {
            tokenRow.set("TOKEN_ADDED_BY", userID);
            tokenRow.set("CUSTOMER_ID", customerId);
            tokenRow.set("VPP_TOKEN_ADDED_TIME", System.currentTimeMillis());
            dataObject.addRow(tokenRow);
            Row relRow = new Row("MdBusinessStoreToVppRel");
            relRow.set("BUSINESSSTORE_ID", businessStoreID);
            // The link takes TOKEN_ID from the still unsaved token row, and both rows go in
            // through the one add call.
            relRow.set("TOKEN_ID", tokenRow.get("TOKEN_ID"));
            dataObject.addRow(relRow);
            MDMUtil.getPersistence().add(dataObject);
        } else {
            dataObject.updateRow(tokenRow);
            MDMUtil.getPersistence().update(dataObject);
        }
        // Written only after the save, so when an exception is thrown above, prop keeps its
        // incoming BUSINESSSTORE_ID.
        prop.put("BUSINESSSTORE_ID", businessStoreID);
    }

    /** Removes the store's token, its link and the store (with its resource); gives the token's LOCATION_NAME, empty when there was none. */
    public JSONObject deleteVPPToken(Long businessStoreID) throws DataAccessException {
        JSONObject response = new JSONObject();
        SelectQuery query = getVppTokenDetailsQuery();
        query.addSelectColumn(Column.getColumn("ManagedBusinessStore", "*"));
        query.addSelectColumn(Column.getColumn("MdBusinessStoreToVppRel", "*"));
        query.addSelectColumn(Column.getColumn("MdVPPTokenDetails", "*"));
        query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        query.setCriteria(new Criteria(Column.getColumn("ManagedBusinessStore", "BUSINESSSTORE_ID"), businessStoreID, QueryConstants.EQUAL));
        DataObject dataObject = MDMUtil.getPersistence().get(query);
        // A store lacking its link, token or resource row matches nothing here, so nothing is
        // deleted.
        if (!dataObject.isEmpty()) {
            Row tokenRow = dataObject.getFirstRow("MdVPPTokenDetails");
            // JSONObject.NULL keeps the LOCATION_NAME key present when the token has no location
            // name.
            response.put("LOCATION_NAME", tokenRow.get("LOCATION_NAME") == null ? JSONObject.NULL : tokenRow.get("LOCATION_NAME"));
            // All four rows are only marked deleted in the DataObject. The single update call
            // below removes them, and its exceptions reach the caller.
            dataObject.deleteRow(dataObject.getFirstRow("MdBusinessStoreToVppRel"));
            dataObject.deleteRow(dataObject.getFirstRow("ManagedBusinessStore"));
            dataObject.deleteRow(tokenRow);
            dataObject.deleteRow(dataObject.getFirstRow("Resource"));
            MDMUtil.getPersistence().update(dataObject);
            logger.log(Level.INFO, "VPP token of business store {0} removed", businessStoreID);
        }
        return response;
    }
}
