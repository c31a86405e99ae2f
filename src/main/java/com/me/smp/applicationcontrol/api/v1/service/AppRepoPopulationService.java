package com.me.smp.applicationcontrol.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.applicationcontrol.api.v1.model.AppRuleBean;
import com.me.smp.applicationcontrol.core.util.Rules;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Fills application control's repository of applications for product rules: a product
 * (ACPProductDetails) and a vendor (ACPVendorDetails) of the customer and platform, and their pair
 * (ACPProductVendorRel) that product rules name. The rule data names them as productName and
 * vendorName, and the platform as platformID (1, Windows, when absent); a missing or empty name
 * stands for the unknown one ("unknown-acp"). A pair a technician adds (techId not null) is
 * recorded as a custom repository entry (RepoToCustomRulesRel).
 */
public class AppRepoPopulationService {

    private static final Logger LOGGER = Logger.getLogger("AppCtrlLogger");

    /** The name of the product and of the vendor that stand for unknown ones. */
    public static final String UNKNOWN_APP = "unknown-acp";

    private static final int WINDOWS_PLATFORM = 1;

    /** Adds the rule data's product-vendor pair, or marks an existing one as modified by the technician now. */
    public AppRuleBean addOrUpdateRuleData(Long customerId, Long techId, JSONObject ruleData) throws Exception {
        return populate(customerId, techId, ruleData, true);
    }

    /** The rule data's product-vendor pair as it is, added when it is missing. */
    public AppRuleBean getOrAddRuleData(Long customerId, Long techId, JSONObject ruleData) throws Exception {
        return populate(customerId, techId, ruleData, false);
    }

    private AppRuleBean populate(Long customerId, Long techId, JSONObject ruleData, boolean updateExisting) throws Exception {
        int platformID = ruleData.optInt("platformID", WINDOWS_PLATFORM);
        String productName = nameOf(ruleData, "productName");
        String vendorName = nameOf(ruleData, "vendorName");
        Long productID = getOrAddEntry("ACPProductDetails", "PRODUCT_ID", "PRODUCT_NAME", productName, platformID, customerId);
        Long vendorID = getOrAddEntry("ACPVendorDetails", "VENDOR_ID", "VENDOR_NAME", vendorName, platformID, customerId);
        long now = System.currentTimeMillis();
        Criteria pairCriteria = new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), productID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), vendorID, QueryConstants.EQUAL));
        DataObject pairDO = SyMUtil.getPersistence().get("ACPProductVendorRel", pairCriteria);
        Long productVendorID;
        if (pairDO.isEmpty()) {
            Row pair = new Row("ACPProductVendorRel");
            pair.set("PRODUCT_ID", productID);
            pair.set("VENDOR_ID", vendorID);
            pair.set("CREATED_BY", techId);
            pair.set("MODIFIED_BY", techId);
            pair.set("MODIFIED_TIME", now);
            productVendorID = (Long) add(pair).getFirstValue("ACPProductVendorRel", "PRODUCT_VENDOR_ID");
            if (techId != null) {
                Row customEntry = new Row("RepoToCustomRulesRel");
                customEntry.set("REPO_ID", productVendorID);
                customEntry.set("REPO_TYPE", Rules.PRODUCT.getRuleType());
                customEntry.set("CUSTOMER_ID", customerId);
                add(customEntry);
            }
            LOGGER.log(Level.INFO, "Added product {0} of vendor {1} to the application repository (customer {2})", new Object[]{productName, vendorName, customerId});
        } else {
            Row pair = pairDO.getFirstRow("ACPProductVendorRel");
            productVendorID = (Long) pair.get("PRODUCT_VENDOR_ID");
            if (updateExisting) {
                pair.set("MODIFIED_BY", techId);
                pair.set("MODIFIED_TIME", now);
                pairDO.updateRow(pair);
                SyMUtil.getPersistence().update(pairDO);
            }
        }
        JSONObject details = new JSONObject();
        details.put("productVendorID", productVendorID);
        details.put("productID", productID);
        details.put("vendorID", vendorID);
        details.put("productName", productName);
        details.put("vendorName", vendorName);
        return new AppRuleBean(details.toString());
    }

    /** The ID of the customer's product or vendor of that name and platform, added when it is missing. */
    private Long getOrAddEntry(String tableName, String idColumn, String nameColumn, String name, int platformID, Long customerId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn(tableName, nameColumn), name, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(tableName, "PLATFORM_ID"), platformID, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn(tableName, "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        DataObject entryDO = SyMUtil.getPersistence().get(tableName, criteria);
        if (!entryDO.isEmpty()) {
            return (Long) entryDO.getFirstValue(tableName, idColumn);
        }
        Row entry = new Row(tableName);
        entry.set(nameColumn, name);
        entry.set("PLATFORM_ID", platformID);
        entry.set("CUSTOMER_ID", customerId);
        return (Long) add(entry).getFirstValue(tableName, idColumn);
    }

    private DataObject add(Row row) throws Exception {
        DataObject dataObject = new WritableDataObject();
        dataObject.addRow(row);
        return SyMUtil.getPersistence().add(dataObject);
    }

    private String nameOf(JSONObject ruleData, String key) {
        String name = ruleData.optString(key, "").trim();
        return name.isEmpty() ? UNKNOWN_APP : name;
    }
}
