/*
 * Reads and updates a customer's certificate store settings as JSON and removes
 * certificate-to-computer links for stores that are switched off. The read for the settings UI
 * joins store names from InvCertificateStores with the enabled flags from InvCertStoreSetting by
 * store ID. The agent read returns only store short names from the DataObject that
 * InvCertificateUtils selects for the requested flag. The update writes the new flags back in one
 * persistence call, then calls deleteExcludedSubComponents with every store it disabled, and its
 * result depends on that delete.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvCertStoreFetcher implements SubComponentFetcher
{
    /**
     * These four constants are the JSON keys shared by the read and update methods, so both sides
     * must use the same names.
     */
    public static final String STORE_ID = "storeID";
    public static final String STORE_NAME = "storeName";
    public static final String STORE_SHORT_NAME = "storeShortName";
    public static final String IS_ENABLED = "isEnabled";

    private static String sourceClass = "InvCertStoreFetcher";

    private static Logger logger = Logger.getLogger("InventoryLog");

    @Override
    public JSONArray getSubComponentValues(Long customerID)
    {
        String sourceMethod = "getSubComponentValues";
        JSONArray values = new JSONArray();
        try
        {
            InvCertificateUtils invCertUtils = new InvCertificateUtils();
            DataObject storeDO = invCertUtils.getCustomerStoreSettingDO(customerID);
            // The setting rows are sorted by STORE_ID ascending, and the second loop follows that
            // order, so the output array lists stores by ID.
            storeDO.sortRows("InvCertStoreSetting",
                    new SortColumn[] { new SortColumn(Column.getColumn("InvCertStoreSetting", "STORE_ID"), true) });
            if (!storeDO.isEmpty())
            {
                Iterator storeIter = storeDO.getRows("InvCertificateStores");
                // Maps each store ID to its partly built JSON object, so the enabled flag from the
                // setting rows can be joined onto it later.
                HashMap<Integer, JSONObject> storeMap = new HashMap<Integer, JSONObject>();
                while (storeIter.hasNext())
                {
                    Row storeRow = (Row) storeIter.next();
                    JSONObject storeJSON = new JSONObject();
                    Integer storeID = (Integer) storeRow.get("CERTIFICATE_STORE_ID");
                    storeJSON.put(STORE_ID, storeID);
                    String storeName = (String) storeRow.get("CERTIFICATE_STORE");
                    try
                    {
                        // If the lookup throws, the raw CERTIFICATE_STORE value is kept as the
                        // name.
                        storeName = I18N.getMsg(storeName);
                    }
                    catch (Exception e)
                    {
                        SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception occurred while getting stores name I18N ");
                    }
                    storeJSON.put(STORE_NAME, storeName);
                    storeMap.put(storeID, storeJSON);
                }
                storeIter = storeDO.getRows("InvCertStoreSetting");

                while (storeIter.hasNext())
                {
                    Row row = (Row) storeIter.next();
                    Integer storeID = (Integer) row.get("STORE_ID");
                    // Only stores that have both a store row and a setting row are emitted. A
                    // setting row whose ID has no store row is skipped.
                    if(storeMap.containsKey(storeID))
                    {
                        JSONObject storeJSON = storeMap.get(storeID);
                        Boolean isEnabled = (Boolean) row.get("IS_ENABLED");
                        storeJSON.put(IS_ENABLED, isEnabled);
                        values.put(storeJSON);
                    }
                }
            }
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Stores array to be sent " + values);
        }
        catch (DataAccessException e)
        {
            SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occurred while getting stores information ", e);
        }
        catch (JSONException e)
        {
            SyMLogger.error(logger, sourceClass, sourceMethod, "JSONException occurred while getting stores information ", e);
        }
        return values;
    }

    @Override
    public boolean updateSubComponentValues(Long customerID, JSONArray values)
    {
        String sourceMethod = "updateSubComponentValues";
        boolean success = false;
        try
        {
            int stores = values.length();
            List<Integer> excludedStoreIDs = new ArrayList<Integer>();
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Stores array received "+ values);
            InvCertificateUtils invCertUtils = new InvCertificateUtils();
            DataObject storeDO = invCertUtils.getCustomerStoreSettingDO(customerID);
            // Each element must carry storeID and isEnabled; a missing key throws JSONException,
            // and in that case nothing is persisted and false is returned.
            for (int i = 0; i < stores; i++)
            {
                JSONObject storeJSON = values.getJSONObject(i);
                Integer storeID = storeJSON.getInt(STORE_ID);
                // 0: equal comparison
                Criteria storeCrit = new Criteria(Column.getColumn("InvCertStoreSetting", "STORE_ID"), storeID,
                        QueryConstants.EQUAL);
                // The row is looked up in the customer's loaded setting DataObject, not re-queried
                // from the database.
                Row storeRow = storeDO.getRow("InvCertStoreSetting", storeCrit);
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Store Row to be updated " + storeRow);
                Boolean prevIsEnabled = (Boolean) storeRow.get("IS_ENABLED");
                Boolean isEnabled = storeJSON.getBoolean(IS_ENABLED);
                storeRow.set("IS_ENABLED", isEnabled);
                if (prevIsEnabled != isEnabled)
                {
                    storeRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                }
                storeDO.updateRow(storeRow);
                // Each store set to disabled is collected so its certificate links can be removed
                // after the settings are saved.
                if (!isEnabled)
                {
                    excludedStoreIDs.add(storeID);
                }
            }
            // All flag changes are persisted together before the delete runs, and success depends
            // only on the delete. For example, if stores 2 and 5 are disabled, they are saved
            // first and then their links are deleted.
            SyMUtil.getPersistence().update(storeDO);
            success = deleteExcludedSubComponents(customerID, excludedStoreIDs);
        }
        catch (DataAccessException e)
        {
            SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occurred while updating stores information ", e);
        }
        catch (JSONException e)
        {
            SyMLogger.error(logger, sourceClass, sourceMethod, "JSONException occurred while updating stores information ", e);
        }
        return success;
    }

    @Override
    public JSONArray getSubComponentForAgent(Long customerID, boolean isEnabled)
    {
        String sourceMethod = "getSubComponentForAgent";
        JSONArray values = new JSONArray();
        try
        {
            InvCertificateUtils invCertUtils = new InvCertificateUtils();
            DataObject storeDO = invCertUtils.getCustomerStoreSettingDO(customerID,isEnabled);
            if (!storeDO.isEmpty())
            {
                // The DataObject is already limited by the isEnabled argument, so every store row
                // in it is emitted as a short name.
                Iterator storeIter = storeDO.getRows("InvCertificateStores");

                while (storeIter.hasNext())
                {
                    Row storeRow = (Row) storeIter.next();
                    values.put(storeRow.get("STORE_SHORT_NAME"));
                }
            }
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Stores array to be sent for Agent " + values);
        }
        catch (DataAccessException e)
        {
            SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occurred while getSubComponentForAgent information ", e);
        }
        return values;
    }

    @Override
    public boolean deleteExcludedSubComponents(Long customerID, List excludedStoreID)
    {
        String sourceMethod = "deleteExcludedSubComponents";
        boolean success = false;
        try
        {
            // The join to Resource lets the delete filter on the customer, because the relation
            // table itself has only COMPUTER_ID.
            DeleteQuery deleteQuery = new DeleteQueryImpl("InvCertToComputerRel");
            // 2: inner join
            deleteQuery.addJoin(new Join("InvCertToComputerRel", "Resource", new String[] { "COMPUTER_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
            // 0: equal comparison, 8: IN comparison
            Criteria criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            Criteria storeCrit = new Criteria(Column.getColumn("InvCertToComputerRel", "STORE_ID"), excludedStoreID.toArray(), QueryConstants.IN);
            // A link is removed only if its computer belongs to this customer and its STORE_ID is
            // in the list, so links for other customers' computers are kept.
            deleteQuery.setCriteria(criteria.and(storeCrit));
            DataAccess.delete(deleteQuery);
            // This is set only after the delete returns without throwing; a DataAccessException
            // leaves the method returning false.
            success = true;
            SyMLogger.info(logger, sourceClass, sourceMethod, "Store data deleted for customerID "+customerID+" excluded store ID "+ excludedStoreID);
        }
        catch (DataAccessException e)
        {
            SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occurred while deleteExcludedSubComponents ", e);
        }
        return success;
    }
}
