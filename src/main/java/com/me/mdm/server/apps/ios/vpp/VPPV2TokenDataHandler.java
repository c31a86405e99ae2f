/*
 * Saves, reads and deletes VPP token records that belong to a managed business store, reusing the
 * shared token query from VPPTokenDataHandler. To save, addOrUpdateVppTokenDetails first registers
 * the store through IOSStoreHandler. It then inserts or updates the MdVPPTokenDetails row and its
 * MdBusinessStoreToVppRel link in a single persistence call, copying caller properties through
 * setV2VPPTokenRow. Reads and the delete filter that query by BUSINESSSTORE_ID and use the first
 * matching rows. A failed lookup of the adding user is logged and yields null, while
 * getVppTokenDetails and the save method log the failure and rethrow it.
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
import com.adventnet.sym.server.mdm.util.MDMDBUtil;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.mdm.server.apps.businessstore.ios.IOSStoreHandler;

import java.text.ParseException;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Handler for version-two VPP tokens; each business store is linked to its token row through
 * MdBusinessStoreToVppRel.
 */
public class VPPV2TokenDataHandler extends VPPTokenDataHandler {

    /**
     * Reads BUSINESSSTORE_ADDED_BY from the store row matching the ID. It gives null when no row
     * matches, and also when any exception is caught, since the exception is only logged.
     */
    @Override
    public Long getVppTokenAddedByUserID(Long businessStoreID) {
        Long userID = null;
        try {
            SelectQuery selectQuery = getVppTokenDetailsQuery();

            selectQuery.addSelectColumn(Column.getColumn("ManagedBusinessStore", "BUSINESSSTORE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ManagedBusinessStore", "BUSINESSSTORE_ADDED_BY"));

            selectQuery.setCriteria(new Criteria(Column.getColumn("ManagedBusinessStore", "BUSINESSSTORE_ID"), businessStoreID, QueryConstants.EQUAL));
            DataObject tokenDO = MDMUtil.getPersistence().get(selectQuery);
            if (!tokenDO.isEmpty()) {
                Row tokenRow = tokenDO.getFirstRow("ManagedBusinessStore");
                userID = (Long) tokenRow.get("BUSINESSSTORE_ADDED_BY");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getVppTokenAddedByUserID", e);
        }

        return userID;
    }

    @Override
    public void addOrUpdateVppTokenDetails(Properties prop) throws Exception {
        try {
            Long businessStoreID = (Long) prop.get("BUSINESSSTORE_ID");
            Long customerId = (Long) prop.get("CUSTOMER_ID");


            String uID = (String) prop.get("BUSINESSSTORE_IDENTIFICATION");
            Long userID = (Long) prop.get("BUSINESSSTORE_ADDED_BY");
            
            // The ID returned here replaces the incoming one, so a store newly created by this
            // call supplies the ID used for the token lookup, the link row and the write-back into
            // prop below.
            businessStoreID = new IOSStoreHandler(businessStoreID, customerId).addOrUpdateManagedStore(uID, userID);

            SelectQuery tokenQuery = new SelectQueryImpl(Table.getTable("MdVPPTokenDetails"));
            tokenQuery.addJoin(new Join("MdVPPTokenDetails", "MdBusinessStoreToVppRel", new String[]{"TOKEN_ID"}, new String[]{"TOKEN_ID"}, Join.INNER_JOIN));
            tokenQuery.setCriteria(new Criteria(new Column("MdBusinessStoreToVppRel", "BUSINESSSTORE_ID"), businessStoreID, QueryConstants.EQUAL));
            tokenQuery.addSelectColumn(Column.getColumn("MdBusinessStoreToVppRel", "*"));
            tokenQuery.addSelectColumn(Column.getColumn("MdVPPTokenDetails", "*"));

            DataObject DO = MDMUtil.getPersistence().get(tokenQuery);
            // An empty result means no token is linked to this store yet. Only this insert path
            // sets TOKEN_ADDED_BY and CUSTOMER_ID, so later updates keep the original adder and
            // customer.
            if (DO.isEmpty()) {
                Row tokenRow = new Row("MdVPPTokenDetails");
                tokenRow = setV2VPPTokenRow(tokenRow, prop);
                tokenRow.set("TOKEN_ADDED_BY", userID);
                tokenRow.set("CUSTOMER_ID", customerId);
                DO.addRow(tokenRow);

                Row vppToBSRow = new Row("MdBusinessStoreToVppRel");
                vppToBSRow.set("BUSINESSSTORE_ID", businessStoreID);
                // The link row takes its TOKEN_ID from the token row built just above, and both
                // rows are added to the same DataObject in one add call.
                vppToBSRow.set("TOKEN_ID", tokenRow.get("TOKEN_ID"));
                DO.addRow(vppToBSRow);

                MDMUtil.getPersistence().add(DO);
            } else {
                Row tokenRow = DO.getFirstRow("MdVPPTokenDetails");
                tokenRow = setV2VPPTokenRow(tokenRow, prop);
                DO.updateRow(tokenRow);

                // The existing link row is set again to the same store and token, because the
                // lookup already matched on this BUSINESSSTORE_ID.
                Row vppToBSRow = DO.getFirstRow("MdBusinessStoreToVppRel");
                vppToBSRow.set("BUSINESSSTORE_ID", businessStoreID);
                vppToBSRow.set("TOKEN_ID", tokenRow.get("TOKEN_ID"));
                DO.updateRow(vppToBSRow);

                MDMUtil.getPersistence().update(DO);
            }

            // Writes the possibly new store ID back into the caller's Properties, so the caller
            // can read the ID of a store created during this call.
            if (businessStoreID != null) {
                prop.put("BUSINESSSTORE_ID", businessStoreID);
            }
            // After a token is saved, the customer's VPP expiry banners and silent-install banner
            // are hidden.
            MessageProvider.getInstance().hideMessage("VPP_EXPIRED", customerId);
            MessageProvider.getInstance().hideMessage("VPP_ABOUT_TO_EXPIRE", customerId);
            MessageProvider.getInstance().hideMessage("SILENT_INSTALL_APPS", customerId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in addOrUpdateVppV2TokenDetails", e);
            throw e;
        }
    }

    /**
     * Copies token fields from prop onto the row. Most fields are set only when present, so an
     * update keeps their stored values. ORG_TYPE, ORGANIZATION_ID, ORG_ID_HASH, APPLEID and EMAIL
     * are written every time. Each value is cast to a fixed type, so a value of a different type,
     * such as an Integer EXPIRY_DATE, throws ClassCastException.
     */
    private Row setV2VPPTokenRow(Row tokenRow, Properties prop) throws ParseException {

        String sToken = (String) prop.get("S_TOKEN");
        if (sToken != null) {
            tokenRow.set("S_TOKEN", sToken);
        }

        Long expDate = (Long)prop.get("EXPIRY_DATE");
        if (expDate != null) {
            tokenRow.set("EXPIRY_DATE",expDate);
        }
        
        String orgName = (String)prop.get("ORGANISATION_NAME");
        if(orgName != null) {
            tokenRow.set("ORGANISATION_NAME", orgName);
        }
        
        Integer licenseAssignType = (Integer) prop.get("LICENSE_ASSIGN_TYPE");
        if(licenseAssignType != null){
            tokenRow.set("LICENSE_ASSIGN_TYPE", licenseAssignType);
        }
        
        // When ORG_TYPE is absent, -1 is stored; for example, a prop holding only S_TOKEN leaves
        // the row with ORG_TYPE -1.
        tokenRow.set("ORG_TYPE", prop.getOrDefault("ORG_TYPE", -1));
        
        // Set even when absent, so an update without ORGANIZATION_ID or ORG_ID_HASH stores null in
        // these columns.
        String orgId = (String)prop.get("ORGANIZATION_ID");
        tokenRow.set("ORGANIZATION_ID",orgId);
        
        String orgIDHash = (String)prop.get("ORG_ID_HASH");
        tokenRow.set("ORG_ID_HASH",orgIDHash);
        
        String locationName = (String) prop.get("LOCATION_NAME");
        if (locationName != null) {
            tokenRow.set("LOCATION_NAME", locationName);
        }
        
        String locationId = (String) prop.get("LOCATION_ID");
        if (locationId != null) {
            tokenRow.set("LOCATION_ID", locationId);
        }

        // Like ORGANIZATION_ID, APPLEID and EMAIL are written unconditionally and become null when
        // prop lacks them.
        String appleId = (String) prop.get("APPLEID");
            tokenRow.set("APPLEID",appleId);

        String emailId = (String) prop.get("EMAIL");
            tokenRow.set("EMAIL", emailId);
            
        Integer defaultPlatform = (Integer) prop.get("DEFAULT_PLATFORM");
        if (defaultPlatform != null) {
            tokenRow.set("DEFAULT_PLATFORM", defaultPlatform);
        }

        String countryCode = (String) prop.get("COUNTRY_CODE");
        if (countryCode != null) {
            tokenRow.set("COUNTRY_CODE", countryCode);
        }

        Long tokenAddedTime = (Long) prop.get("VPP_TOKEN_ADDED_TIME");
        if (tokenAddedTime != null) {
            tokenRow.set("VPP_TOKEN_ADDED_TIME", tokenAddedTime);
        }
        return tokenRow;
    }

    /**
     * Returns an empty JSONObject when no store matches the ID. Otherwise it returns every token
     * column, plus the store's identification, ID, added-by and last-modified-by values and the
     * Resource added and updated times. Exceptions are logged and rethrown.
     */
    public static JSONObject getVppTokenDetails(Long businessStoreID) throws DataAccessException {
        JSONObject response = new JSONObject();
        DataObject tokenDo;
        try {
            SelectQuery tokenQuery = getVppTokenDetailsQuery();
            tokenQuery.setCriteria(new Criteria(Column.getColumn("ManagedBusinessStore", "BUSINESSSTORE_ID"), businessStoreID, QueryConstants.EQUAL));
            tokenQuery.addSelectColumn(Column.getColumn("ManagedBusinessStore", "BUSINESSSTORE_ID"));
            tokenQuery.addSelectColumn(Column.getColumn("ManagedBusinessStore", "BUSINESSSTORE_IDENTIFICATION"));
            tokenQuery.addSelectColumn(Column.getColumn("ManagedBusinessStore", "BUSINESSSTORE_ADDED_BY"));
            tokenQuery.addSelectColumn(Column.getColumn("ManagedBusinessStore", "LAST_MODIFIED_BY"));
            tokenQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            tokenQuery.addSelectColumn(Column.getColumn("Resource", "DB_ADDED_TIME"));
            tokenQuery.addSelectColumn(Column.getColumn("Resource", "DB_UPDATED_TIME"));
            tokenQuery.addSelectColumn(Column.getColumn("MdVPPTokenDetails", "*"));

            tokenDo = MDMUtil.getPersistence().get(tokenQuery);

            if (!tokenDo.isEmpty()) {
                Row storeRow = tokenDo.getFirstRow("ManagedBusinessStore");
                Row tokenRow = tokenDo.getFirstRow("MdVPPTokenDetails");
                Row resourceRow = tokenDo.getFirstRow("Resource");
                // The JSON starts from the full token row, and the store and resource fields are
                // then added as extra keys.
                response = MDMDBUtil.rowToJSON(tokenRow);
                response.put("BUSINESSSTORE_IDENTIFICATION", storeRow.get("BUSINESSSTORE_IDENTIFICATION"));
                response.put("BUSINESSSTORE_ID", storeRow.get("BUSINESSSTORE_ID"));
                response.put("BUSINESSSTORE_ADDED_BY", storeRow.get("BUSINESSSTORE_ADDED_BY"));
                response.put("LAST_MODIFIED_BY", storeRow.get("LAST_MODIFIED_BY"));
                response.put("DB_ADDED_TIME", resourceRow.get("DB_ADDED_TIME"));
                response.put("DB_UPDATED_TIME", resourceRow.get("DB_UPDATED_TIME"));
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getVppTokenDetails", ex);
            throw ex;
        }

        return response;
    }
    
    @Override
    public JSONObject deleteVPPToken(Long businessStoreID) throws DataAccessException {
        JSONObject response =new JSONObject();
        logger.log(Level.INFO, " Inside deleteVPPToken: {0}", businessStoreID);
        SelectQuery selectQuery = VPPTokenDataHandler.getVppTokenDetailsQuery();
        selectQuery.setCriteria(new Criteria(Column.getColumn("ManagedBusinessStore", "BUSINESSSTORE_ID"), businessStoreID, QueryConstants.EQUAL));
        selectQuery.addSelectColumn(Column.getColumn("MdVPPTokenDetails", "TOKEN_ID"));
        selectQuery.addSelectColumn(Column.getColumn("MdVPPTokenDetails", "LOCATION_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("MdVPPTokenDetails", "ORG_TYPE"));
        selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        DataObject dataObject = MDMUtil.getPersistence().get(selectQuery);
        if (!dataObject.isEmpty()) {
            Row row = dataObject.getFirstRow("MdVPPTokenDetails");
            Row resRow = dataObject.getFirstRow("Resource");
            response.put("LOCATION_NAME",row.get("LOCATION_NAME"));
            // ORG_TYPE falls back to 0 unless the token table is present with a row. It is read
            // from the same first token row as LOCATION_NAME.
            int orgType = 0;
            if(dataObject.containsTable("MdVPPTokenDetails")) {
                Row depRow = dataObject.getFirstRow("MdVPPTokenDetails");
                if(depRow!=null) {
                    orgType = (int)depRow.get("ORG_TYPE");
                }
            }
            response.put("ORG_TYPE", orgType);
            // Both deletions are staged on the DataObject and reach the database only through the
            // update call that follows.
            dataObject.deleteRow(row);
            dataObject.deleteRow(resRow);
            MDMUtil.getPersistence().update(dataObject);
            logger.log(Level.INFO, "Delete VPP token rows for businessStoreID: {0}", businessStoreID);
            logger.log(Level.INFO, "Deleted Rows: VPPRow: {0}, ResourceRow:{1}", new Object[]{row, resRow});
        } else {
            logger.log(Level.WARNING, "This case is improper since the token for deletion is not found in DB: {0}", businessStoreID);
        }
        return response;
    }

}
