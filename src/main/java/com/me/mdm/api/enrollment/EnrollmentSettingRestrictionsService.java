/*
 * Saves and reads each customer's enrollment restriction rows, keyed by rule type, platform type
 * and model type. The save path looks up the customer's enrollment settings id and builds the new
 * rows in memory. In one transaction it then deletes the stored rows for that rule, treating rule
 * types 2 and 3 as one group, and writes the new rows. The read paths load all of the customer's
 * restriction rows with a query built by EnrollRestrictionHandler, then regroup them in memory
 * into one list model per rule type, with one entry for each value in platformTypes. A
 * manufacturer search returns at most seven names from ManufacturersData.
 */
package com.me.mdm.api.enrollment;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.mdm.enroll.MDMEnrollmentUtil;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.constants.ManufacturersData;
import com.me.mdm.server.device.api.model.EnrollmentSettingRestrictionValuesModel;
import com.me.mdm.server.device.api.model.EnrollmentSettingRestrictionsListModel;
import com.me.mdm.server.device.api.model.EnrollmentSettingRestrictionsModel;
import com.me.mdm.server.enrollment.EnrollRestrictionHandler;
import com.me.mdm.server.util.MDMTransactionManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EnrollmentSettingRestrictionsService {
    Logger logger = Logger.getLogger("MDMEnrollment");
    /**
     * The read path walks these four values in order and emits one platform entry for each, even
     * when a platform has no stored rows.
     */
    public static final int[] platformTypes = {1,2,3,4};

    /**
     * Replaces every stored row of the given rule for the customer with the rows described by
     * rulesList, which must not be null. An empty rulesList still runs the delete, so it clears
     * that rule and writes nothing.
     */
    public void addOrUpdateEnrollmentSettingRestrictions(Long customerId, List<EnrollmentSettingRestrictionsModel> rulesList, Integer ruleType) throws Exception {

        if (ruleType == null) {
            logger.log(Level.SEVERE, "While performing addOrUpdateEnrollmentSettingRestrictions, rule is not present. so RESTRICTION_RULE is null and throwing exception");
            throw new APIHTTPException("COM0009");
        }

        // The customer's enrollment settings id keys each new row and also limits the delete to
        // this customer's rows.
        Long enrollmentSettingsId = (Long) DBUtil.getValueFromDB("EnrollmentSettings", "CUSTOMER_ID", customerId, "ENROLLMENT_SETTINGS_ID");;

        if (enrollmentSettingsId == null) {
            logger.log(Level.SEVERE, "While performing addOrUpdateEnrollmentSettingRestrictions, Enrollment Settings is not present for this customer. so ENROLLMENT_SETTINGS_ID is null and throwing exception");
            throw new APIHTTPException("COM0009");
        }

        // Rows are first collected in this unsaved DataObject, so a null platform or model type
        // throws before the transaction starts and leaves the stored rows as they were.
        DataObject enrollmentSettingRestrictionsDataObject = new WritableDataObject();

        for (EnrollmentSettingRestrictionsModel enrollmentSettingRestrictionsModel : rulesList) {
            Integer platformType = enrollmentSettingRestrictionsModel.getPlatformType();
            if (platformType == null) {
                logger.log(Level.SEVERE, "While performing addOrUpdateEnrollmentSettingRestrictions, platform type is not present. so PLATFORM_TYPE is null and throwing exception");
                throw new APIHTTPException("COM0005");
            }
            List<EnrollmentSettingRestrictionValuesModel> modelsList = enrollmentSettingRestrictionsModel.getModelsList();
            for (EnrollmentSettingRestrictionValuesModel enrollmentSettingRestrictionsValuesModel : modelsList) {
                Integer modelType = enrollmentSettingRestrictionsValuesModel.getModelType();
                if (modelType == null) {
                    logger.log(Level.SEVERE, "While performing addOrUpdateEnrollmentSettingRestrictions, model type is not present. so MODEL_TYPE is null and throwing exception");
                    throw new APIHTTPException("COM0005");
                }
                String restrictionValue = enrollmentSettingRestrictionsValuesModel.getRestrictionValue();
                List manufacturersList = enrollmentSettingRestrictionsValuesModel.getManufacturers();
                // The manufacturer list is joined into one semicolon-separated string, and the
                // read path splits it on ";" again.
                String manufacturersString = MDMEnrollmentUtil.getSemiColanSeperatedString(manufacturersList);
                Row enrollmentSettingRestrictionsRow = new Row("EnrollmentSettingRestrictions");
                enrollmentSettingRestrictionsRow.set("ENROLLMENT_SETTINGS_ID", enrollmentSettingsId);
                enrollmentSettingRestrictionsRow.set("PLATFORM_TYPE", platformType);
                enrollmentSettingRestrictionsRow.set("MODEL_TYPE", modelType);
                // A non-empty restriction value takes priority over the manufacturers. For
                // example, a value of "X" is stored as "X" and the manufacturers are ignored,
                // while an empty value with manufacturers [A, B] stores their joined string.
                if (restrictionValue != null && !restrictionValue.isEmpty()) {
                    enrollmentSettingRestrictionsRow.set("RESTRICTION_VALUE", restrictionValue);
                } else {
                    enrollmentSettingRestrictionsRow.set("RESTRICTION_VALUE", manufacturersString);
                }
                enrollmentSettingRestrictionsRow.set("RESTRICTION_RULE", ruleType);
                enrollmentSettingRestrictionsDataObject.addRow(enrollmentSettingRestrictionsRow);
            }
        }

        // The delete matches the settings id AND the rule criteria. For ruleType 0, only this
        // customer's rule-0 rows are removed. For ruleType 2, both rule-2 and rule-3 rows are
        // removed.
        DeleteQuery deleteQuery = new DeleteQueryImpl("EnrollmentSettingRestrictions");
        Criteria enrollmentSettingsCriteria = new Criteria(Column.getColumn("EnrollmentSettingRestrictions","ENROLLMENT_SETTINGS_ID"), enrollmentSettingsId, QueryConstants.EQUAL);
        Criteria restrictionRuleCriteria = null;
        // Rule types 2 and 3 (model lists) replace each other, so both are cleared together
        if (ruleType.intValue() == 2 || ruleType.intValue() == 3) {
            Criteria blockedRuleCriteria = new Criteria(Column.getColumn("EnrollmentSettingRestrictions","RESTRICTION_RULE"), Integer.valueOf(2), QueryConstants.EQUAL);
            Criteria allowedRuleCriteria = new Criteria(Column.getColumn("EnrollmentSettingRestrictions","RESTRICTION_RULE"), Integer.valueOf(3), QueryConstants.EQUAL);
            restrictionRuleCriteria = blockedRuleCriteria.or(allowedRuleCriteria);
        } else {
            restrictionRuleCriteria = new Criteria(Column.getColumn("EnrollmentSettingRestrictions","RESTRICTION_RULE"), ruleType, QueryConstants.EQUAL);
        }
        Criteria allCriteria = enrollmentSettingsCriteria.and(restrictionRuleCriteria);
        deleteQuery.setCriteria(allCriteria);
        // The delete runs before the update, so the new rows are not removed by it. If either step
        // fails, the rollback keeps the old rows and the exception reaches the caller.
        MDMTransactionManager transactionManager = new MDMTransactionManager();
        transactionManager.begin();
        try {
            MDMUtil.getPersistence().delete(deleteQuery);
            MDMUtil.getPersistence().update(enrollmentSettingRestrictionsDataObject);
            transactionManager.commit();
        } catch (Exception e) {
            transactionManager.rollBack();
            throw e;
        }
        logger.log(Level.INFO, "Successfully added and Updated EnrollmentSettingRestrictions for customer:{0} with rulesList:{1} and ruleType:{2}", new Object[]{customerId,rulesList,ruleType});
    }

    /**
     * Builds the model for one rule out of the rows already loaded for the customer. For rule
     * types 0 and 1 each entry carries the stored value, and for 2 and 3 it carries the split
     * manufacturer list. Any other rule type produces entries that hold only the model type.
     */
    private EnrollmentSettingRestrictionsListModel fetchEnrollmentSettingRestrictionsListModel(Integer ruleType, DataObject dataObject) throws DataAccessException {
        EnrollmentSettingRestrictionsListModel enrollmentSettingRestrictionsListModel = new EnrollmentSettingRestrictionsListModel();
        enrollmentSettingRestrictionsListModel.setRuleType(ruleType);
        Criteria restrictionRuleCriteria = new Criteria(Column.getColumn("EnrollmentSettingRestrictions","RESTRICTION_RULE"), ruleType, QueryConstants.EQUAL);
        // Reassigning the parameter changes only this local variable, so the caller's DataObject
        // still holds every rule's rows and can be reused for other rules.
        dataObject = dataObject.getDataObject("EnrollmentSettingRestrictions", restrictionRuleCriteria);
        List<EnrollmentSettingRestrictionsModel> enrollmentSettingRestrictionsModelList = new ArrayList<>();
        for (int platform : platformTypes) {
            Criteria platformCriteria = new Criteria(Column.getColumn("EnrollmentSettingRestrictions", "PLATFORM_TYPE"), platform, QueryConstants.EQUAL);
            // A platform with no matching rows still gets its own entry, whose models list is
            // empty.
            Iterator<Row> rows = dataObject.getRows("EnrollmentSettingRestrictions", platformCriteria);
            EnrollmentSettingRestrictionsModel enrollmentSettingRestrictionsModel = new EnrollmentSettingRestrictionsModel();
            List<EnrollmentSettingRestrictionValuesModel> enrollmentSettingRestrictionValuesList = new ArrayList<>();
            enrollmentSettingRestrictionsModel.setPlatformType(platform);
            while (rows.hasNext()) {
                EnrollmentSettingRestrictionValuesModel enrollmentSettingRestrictionValuesModel = new EnrollmentSettingRestrictionValuesModel();
                Row row = rows.next();
                Integer modelType = (Integer) row.get("MODEL_TYPE");
                String restrictionValue = (String) row.get("RESTRICTION_VALUE");
                enrollmentSettingRestrictionValuesModel.setModelType(modelType);
                // Rule types 0 and 1 keep a single value; 2 and 3 keep a semicolon-separated manufacturer list
                if (ruleType.equals(1) || ruleType.equals(0)) {
                    enrollmentSettingRestrictionValuesModel.setRestrictionValue(restrictionValue);
                } else if (ruleType.equals(2) || ruleType.equals(3)) {
                    // A stored "A;B" becomes [A, B]. Java's split turns an empty stored string
                    // into a one-element list holding "".
                    String[] restrictionValueArr = restrictionValue.split(";");
                    List restrictionValueList = new ArrayList<>();
                    for (String manufacturer : restrictionValueArr) {
                        restrictionValueList.add(manufacturer);
                    }
                    enrollmentSettingRestrictionValuesModel.setManufacturers(restrictionValueList);
                }
                enrollmentSettingRestrictionValuesList.add(enrollmentSettingRestrictionValuesModel);
            }
            enrollmentSettingRestrictionsModel.setModelsList(enrollmentSettingRestrictionValuesList);
            enrollmentSettingRestrictionsModelList.add(enrollmentSettingRestrictionsModel);
        }
        enrollmentSettingRestrictionsListModel.setRulesList(enrollmentSettingRestrictionsModelList);

        return enrollmentSettingRestrictionsListModel;
    }

    /**
     * A null ruleType is rejected with ENR00105 before any query runs. The customer's restriction
     * rows are loaded once, and the private overload then filters them to this rule.
     */
    public EnrollmentSettingRestrictionsListModel fetchEnrollmentSettingRestrictionsListModel(Long customerId, Integer ruleType) throws Exception {
        if (ruleType == null) {
            logger.log(Level.SEVERE, "Rule Type is null");
            throw new APIHTTPException("ENR00105");
        }
        EnrollRestrictionHandler enrollRestrictionHandler = new EnrollRestrictionHandler();
        SelectQuery selectQuery = enrollRestrictionHandler.fetchEnrollmentSettingRestrictionsForRule(customerId);
        DataObject dataObject = MDMUtil.getPersistence().get(selectQuery);
        return fetchEnrollmentSettingRestrictionsListModel(ruleType, dataObject);
    }

    /**
     * Returns one list model for each distinct rule type in the customer's rows, in the order each
     * rule type first appears. If no rows are found, the result is an empty list.
     */
    public List<EnrollmentSettingRestrictionsListModel> fetchEnrollmentSettingAllRestrictionsListModel(Long customerId) throws Exception {
        EnrollRestrictionHandler enrollRestrictionHandler = new EnrollRestrictionHandler();
        SelectQuery selectQuery = enrollRestrictionHandler.fetchEnrollmentSettingRestrictionsForRule(customerId);
        DataObject dataObject = MDMUtil.getPersistence().get(selectQuery);
        List<EnrollmentSettingRestrictionsListModel> enrollmentSettingRestrictionsListModelList = new ArrayList<>();
        if (dataObject != null && !dataObject.isEmpty()) {
            Iterator<Row> rows = dataObject.getRows("EnrollmentSettingRestrictions");
            // The set records rule types that are already built, so each rule is grouped only
            // once. Each grouping still filters the whole DataObject.
            Set restrictionRulesSet = new HashSet<>();
            while (rows.hasNext()) {
                Row row = rows.next();
                Integer ruleType = (Integer) row.get("RESTRICTION_RULE");
                if (!restrictionRulesSet.contains(ruleType)) {
                    restrictionRulesSet.add(ruleType);
                    enrollmentSettingRestrictionsListModelList.add(fetchEnrollmentSettingRestrictionsListModel(ruleType, dataObject));
                }
            }
        }
        return enrollmentSettingRestrictionsListModelList;
    }

    /**
     * A null or empty query returns the first seven entries of manufacturersList. Otherwise the
     * result holds up to seven names, in list order, that contain the query as a case-insensitive
     * substring; for example, "sa" matches any name containing "SA" or "sa".
     */
    public List<String> searchManufacturers (String manufacturer) {
        ManufacturersData manufacturersDataObj = new ManufacturersData();
        if (manufacturer == null || manufacturer.isEmpty()) {
            // subList returns a view backed by manufacturersList, not a separate copy.
            List<String> searchManufacturerList = manufacturersDataObj.manufacturersList.subList(0, 7);
            return searchManufacturerList;
        }
        List<String> manufacturerList = new ArrayList<>();
        int count = 0;
        if (manufacturer != null) {
            for (String manufacturerStr : manufacturersDataObj.manufacturersList) {
                if (manufacturerStr.toLowerCase().contains(manufacturer.toLowerCase())) {
                    manufacturerList.add(manufacturerStr);
                    count += 1;
                }
                // The count is checked after each add, so the loop stops exactly at the seventh
                // match and skips the rest of the list.
                if (count == 7) {
                    break;
                }
            }
        }
        return manufacturerList;
    }
}
