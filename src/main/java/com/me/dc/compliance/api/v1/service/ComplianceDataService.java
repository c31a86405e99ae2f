package com.me.dc.compliance.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.compliance.intermediate.compliance.PolicyGrpConfigHandler;
import com.me.dc.configuration.api.v1.util.ConfigCollectionUtil;
import com.me.dc.configuration.core.SingleConfigUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ComplianceDataService {
    private static final Logger logger = Logger.getLogger(ComplianceDataService.class.getName());
    ConfigCollectionUtil cfgUtil = ConfigCollectionUtil.getInstance();
    SingleConfigUtil util = SingleConfigUtil.getInstance();
    ComplianceAssociationService complianceAssociationService = new ComplianceAssociationService();
    PolicyGrpConfigHandler policyGrpConfigHandler = new PolicyGrpConfigHandler();

    /**
     * Each call builds a new instance with its own helper objects; nothing is shared between
     * callers.
     */
    public static ComplianceDataService getInstance() {
        return new ComplianceDataService();
    }


    enum XResultEnumeration {
        RESULT_PASS, RESULT_FAIL, RESULT_UNKNOWN, RESULT_ERROR, RESULT_NOT_APPLICABLE, RESULT_NOT_CHECKED,
        RESULT_NOT_SELECTED, RESULT_INFORMATIONAL, RESULT_FIXED
    }

    /**
     * getOvalResultText matches stored RESULT values against these ordinals, so reordering or
     * inserting constants changes how existing rows are labelled.
     */
    enum ResultEnumeration {
        RESULT_TRUE, RESULT_FALSE, RESULT_UNKNOWN, RESULT_ERROR, RESULT_NOT_EVALUATED, RESULT_NOT_APPLICABLE
    }

    public HashMap<String, Object> getResultGraphDataForProfile(Long resourceId, Long collectionId, Long profileId, Integer profileType) {
        HashMap<String, Object> resultData = new HashMap<String, Object>();
        try {

            SelectQuery resultRuleQuery = new SelectQueryImpl(Table.getTable("ResultsSummaryTable"));
            Criteria resCrit = new Criteria(Column.getColumn("ResultsSummaryTable", "RESOURCE_ID"), resourceId, 0);
            Criteria collnIdCrit = new Criteria(Column.getColumn("ResultsSummaryTable", "COLLECTION_ID"), collectionId, 0);
            Criteria profileIdCrit = new Criteria(Column.getColumn("ResultsSummaryTable", "PROFILE_ID"), profileId, 0);
            Criteria policyTypeCrit = new Criteria(Column.getColumn("ResultsSummaryTable", "POLICY_TYPE"), profileType, 0);
            resultRuleQuery.setCriteria(resCrit.and(collnIdCrit).and(profileIdCrit).and(policyTypeCrit));
            resultRuleQuery.addSelectColumn(Column.getColumn("ResultsSummaryTable", "*"));
            DataObject dataObject = SyMUtil.getPersistence().get(resultRuleQuery);

            if(!dataObject.isEmpty()){
                HashMap status = new HashMap();
                HashMap breakDown = new HashMap();
                
                // getRow returns a single row; if several summaries match, only that one is
                // reported.
                Row resultSummaryRow = dataObject.getRow("ResultsSummaryTable");
                Integer rulesPassed = (Integer) resultSummaryRow.get("RULES_PASSED");
                Integer rulesTotal = (Integer) resultSummaryRow.get("RULES_TOTAL");
                Integer rulesChecked = (Integer) resultSummaryRow.get("RULES_CHECKED");
                resultData.put("scan", "SCAN_COMPLETED");
                // These two values are fixed and never read from the summary row.
                status.put("scanned", 80);
                status.put("inProgress", 10);

                // a total of -1 marks a summary without rule counts
                if (rulesTotal != -1) {
                   
                    status.put("attention", resultSummaryRow.get("RULES_FAILED"));
                    status.put("totalRules", rulesTotal);
                    breakDown.put("passed", rulesPassed);
                    breakDown.put("failed", resultSummaryRow.get("RULES_FAILED"));
                    breakDown.put("error", resultSummaryRow.get("RULES_ERROR"));
                    // Rules counted in the total but never checked, e.g. total 12 and checked 9
                    // gives 3.
                    breakDown.put("unscored", (rulesTotal - rulesChecked));
                    status.put("breakdown", breakDown);
                    resultData.put("result",  rulesPassed + "/" + rulesTotal + " " + I18N.getMsg("dc.compliance.rules_passed"));
                    // The percentage is of checked rules, not of all rules, and rounds half up: 7
                    // passed of 9 checked gives 700/9 = 77.78, stored as 78. With 0 checked the
                    // float division yields NaN or Infinity, which Math.round turns into 0 or
                    // Integer.MAX_VALUE.
                    Integer successPercentage = Math.round(Float.valueOf(rulesPassed * 100).floatValue() / (rulesChecked));
                    status.put("percentage", successPercentage);
                } else {
                    status.put("attention", 0);
                    status.put("totalRules", 0);
                    breakDown.put("passed", 0);
                    breakDown.put("failed", 0);
                    breakDown.put("error", 0);
                    breakDown.put("unscored", 0);
                    status.put("breakdown", breakDown);
                    resultData.put("result", "NA");
                    // Here "percentage" is the String "NA", while other paths store an Integer, so
                    // readers of the map must accept both types.
                    status.put("percentage", "NA");
                }
                resultData.put("status", status);
            }else {
                    HashMap status = new HashMap();
                    HashMap breakDown = new HashMap();
                    resultData.put("scan", "YET_TO_SCAN");
                    status.put("scanned", 80);
                    status.put("inProgress", 10);
                    status.put("attention", 0);
                    status.put("totalRules", 0);
                    breakDown.put("passed", 0);
                    breakDown.put("failed", 0);
                    breakDown.put("error", 0);
                    breakDown.put("unscored", 0);
                    // Type 1 takes its rule count from the XCCDF side and every other type from
                    // the OVAL side. A null profileType throws when unboxed and ends in the catch
                    // with a partial map.
                    if (profileType == 1) {

                        String result = getxccdfRuleCount(profileId);
                        resultData.put("result", result);
                        status.put("percentage", 0);
                    } else {
                        String result = getOvalRuleCount(profileId);
                        resultData.put("result", result);
                        status.put("percentage", 0);

                    }
                    status.put("breakdown", breakDown);
                    resultData.put("status", status);
                }

        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while generating policy group json", ex);
        }
        return resultData;
    }

    /**
     * Runs one query per profile type, with all of that type's ids in a single IN match. Results
     * are keyed by profile id only, so an id listed under two types keeps whichever type HashMap
     * iteration reaches last.
     */
    public HashMap<Long, HashMap> getResultGraphDataForProfileList(Long resourceId, Long collectionId, HashMap<Integer, List> profileMap) {
        HashMap<Long, HashMap> profilesToResultMap = new HashMap<Long, HashMap>();
        try {
            for (Integer profileType : profileMap.keySet()) {
                List<Long> profilesList = profileMap.get(profileType);
                SelectQuery resultRuleQuery = new SelectQueryImpl(Table.getTable("ResultsSummaryTable"));

                Criteria resCrit = new Criteria(Column.getColumn("ResultsSummaryTable", "RESOURCE_ID"), resourceId, 0);
                Criteria collnIdCrit = new Criteria(Column.getColumn("ResultsSummaryTable", "COLLECTION_ID"), collectionId, 0);
                // Operator 8 takes the array and matches any listed id.
                Criteria profileIdCrit = new Criteria(Column.getColumn("ResultsSummaryTable", "PROFILE_ID"), profilesList.toArray(), 8);
                Criteria policyTypeCrit = new Criteria(Column.getColumn("ResultsSummaryTable", "POLICY_TYPE"), profileType, 0);
                resultRuleQuery.setCriteria(resCrit.and(collnIdCrit).and(profileIdCrit).and(policyTypeCrit));
                resultRuleQuery.addSelectColumn(Column.getColumn("ResultsSummaryTable", "*"));

                DataObject dataObject = SyMUtil.getPersistence().get(resultRuleQuery);

                for (Iterator<Row> iterator = dataObject.getRows("ResultsSummaryTable"); iterator.hasNext(); ) {
                    HashMap<String, Object> resultData = new HashMap<String, Object>();
                    HashMap status = new HashMap();
                    HashMap breakDown = new HashMap();
                    Row resultSummaryRow = iterator.next();
                    Integer rulesPassed = (Integer) resultSummaryRow.get("RULES_PASSED");
                    Integer rulesTotal = (Integer) resultSummaryRow.get("RULES_TOTAL");
                    Integer rulesChecked = (Integer) resultSummaryRow.get("RULES_CHECKED");
                    Long profileId = (Long) resultSummaryRow.get("PROFILE_ID");
                    resultData.put("scan", "SCAN_COMPLETED");
                    status.put("scanned", 80);
                    status.put("inProgress", 10);

                    if (rulesTotal != -1) {

                        status.put("attention", resultSummaryRow.get("RULES_FAILED"));
                        status.put("totalRules", rulesTotal);
                        breakDown.put("passed", rulesPassed);
                        breakDown.put("failed", resultSummaryRow.get("RULES_FAILED"));
                        breakDown.put("error", resultSummaryRow.get("RULES_ERROR"));
                        breakDown.put("unscored", (rulesTotal - rulesChecked));
                        status.put("breakdown", breakDown);
                        resultData.put("result", rulesPassed + "/" + rulesTotal + " " + I18N.getMsg("dc.compliance.rules_passed"));
                        Integer successPercentage = Math.round(Float.valueOf(rulesPassed * 100).floatValue() / (rulesChecked));
                        status.put("percentage", successPercentage);
                    } else {
                        status.put("attention", 0);
                        status.put("totalRules", 0);
                        breakDown.put("passed", 0);
                        breakDown.put("failed", 0);
                        breakDown.put("error", 0);
                        breakDown.put("unscored", 0);
                        status.put("breakdown", breakDown);
                        resultData.put("result", "NA");
                        status.put("percentage", "NA");
                    }
                    resultData.put("status", status);

                    // profileId is a Long, so this is remove(Object), dropping the first equal
                    // element rather than an index. It mutates the caller's list, which must
                    // therefore be modifiable. A fixed-size list throws, and the catch then skips
                    // every remaining profile type.
                    profilesList.remove(profileId); //cleared what has been processed
                    // If an id appears twice in the input list, one copy survives the removal. The
                    // loop below then replaces this completed entry with a yet-to-scan one.
                    profilesToResultMap.put(profileId, resultData);
                }
                //the profile_ids that have no entry in the summary table
                //are reported as yet to scan

                if (!profilesList.isEmpty()) {
                    HashMap<Long, String> resultMap;
                    if (profileType == 1) {
                        // Fetches rule counts for all unscanned ids in one call; an id missing
                        // from the returned map ends up with a null "result".
                        resultMap = getxccdfRuleCountForProfilesList(profilesList);
                    } else {
                        resultMap = getOvalRuleCountForProfilesList(profilesList);
                    }

                    for (Long profileId : profilesList) {
                        HashMap status = new HashMap();
                        HashMap breakDown = new HashMap();
                        HashMap<String, Object> resultData = new HashMap<String, Object>();
                        resultData.put("scan", "YET_TO_SCAN");
                        status.put("scanned", 80);
                        status.put("inProgress", 10);
                        status.put("attention", 0);
                        status.put("totalRules", 0);
                        breakDown.put("passed", 0);
                        breakDown.put("failed", 0);
                        breakDown.put("error", 0);
                        breakDown.put("unscored", 0);

                        // Both branches read the same way because resultMap was already chosen by
                        // type above.
                        if (profileType == 1) {

                            String result = resultMap.get(profileId);
                            resultData.put("result", result);
                            status.put("percentage", 0);
                        } else {

                            String result = resultMap.get(profileId);
                            resultData.put("result", result);
                            status.put("percentage", 0);

                        }
                        status.put("breakdown", breakDown);
                        resultData.put("status", status);
                        profilesToResultMap.put(profileId, resultData);
                    }
                }
            }


        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while generating policy group json", ex);
        }

        return profilesToResultMap;
    }

    /**
     * Keyed by DEFINITIONID. Requested ids with no result row are absent from the map, and when
     * several rows share an id the last one read wins.
     */
    public HashMap getDefnResultData(Long resourceId, Long collectionId, Long policyId, ArrayList defnIds) {
        HashMap resultData = new HashMap();
        try {
            SelectQuery resultDefnQuery = new SelectQueryImpl(Table.getTable("OvalDefnResult"));
            Criteria resCrit = new Criteria(Column.getColumn("OvalDefnResult", "RESOURCE_ID"), resourceId, 0);
            Criteria collnCrit = new Criteria(Column.getColumn("OvalDefnResult", "COLLECTION_ID"), collectionId, 0);
            Criteria profileIdCrit = new Criteria(Column.getColumn("OvalDefnResult", "POLICYID"), policyId, 0);
            Criteria ruleIdCrit = new Criteria(Column.getColumn("OvalDefnResult", "DEFINITIONID"), defnIds.toArray(), 8);
            resultDefnQuery.setCriteria(resCrit.and(collnCrit).and(profileIdCrit).and(ruleIdCrit));
            resultDefnQuery.addSelectColumn(Column.getColumn("OvalDefnResult", "*"));
            DataObject dataObject = SyMUtil.getPersistence().get(resultDefnQuery);
            if (!dataObject.isEmpty()) {
                Iterator defnResItr = dataObject.getRows("OvalDefnResult");
                while (defnResItr.hasNext()) {
                    Row ruleResultRow = (Row) defnResItr.next();
                    Long defnId = (Long) ruleResultRow.get("DEFINITIONID");
                    HashMap hashMap = new HashMap();
                    Integer result = (Integer) ruleResultRow.get("RESULT");
                    // getOvalResultText fills and returns the same map it is given.
                    hashMap = getOvalResultText(hashMap, result);

                    hashMap.put("remarks", ruleResultRow.get("REMARKS"));
                    resultData.put(defnId, hashMap);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting result data", ex);
        }
        return resultData;
    }


    /**
     * Integer == int unboxes, so a null result throws NullPointerException. A value outside 0..5
     * adds no keys and returns the map unchanged.
     */
    public HashMap getOvalResultText(HashMap resultData, Integer result) {
        if (result == ResultEnumeration.RESULT_TRUE.ordinal()) {
            resultData.put("status", "Passed");
            resultData.put("css", "compliance--status__passed");
            resultData.put("fixText", "View Details");
        } else if (result == ResultEnumeration.RESULT_FALSE.ordinal()) {
            resultData.put("status", "Failed");
            resultData.put("css", "compliance--status__failed");
            resultData.put("fixText", "View Resolution");
        } else if (result == ResultEnumeration.RESULT_UNKNOWN.ordinal()) {
            resultData.put("status", "Unknown");
            resultData.put("css", "compliance--status__others");
            resultData.put("fixText", "View Details");
        } else if (result == ResultEnumeration.RESULT_ERROR.ordinal()) {
            resultData.put("status", "Error");
            resultData.put("css", "compliance--status__error");
            resultData.put("fixText", "View Reasons");
        } else if (result == ResultEnumeration.RESULT_NOT_EVALUATED.ordinal()) {
            resultData.put("status", "Not Evaluated");
            resultData.put("css", "compliance--status__others");
            resultData.put("fixText", "View Details");
        } else if (result == ResultEnumeration.RESULT_NOT_APPLICABLE.ordinal()) {
            resultData.put("status", "Not Applicable");
            resultData.put("css", "compliance--status__others");
            resultData.put("fixText", "View Details");
        }
        return resultData;
    }

    /**
     * The case numbers follow the order of XResultEnumeration's constants. Switching on a null
     * Integer throws, and any value outside 0..8 leaves the map unchanged.
     */
    public HashMap getXCCDFResultText(HashMap resultData, Integer result) {

        switch (result) {
            case 0:
                resultData.put("status", "Passed");
                resultData.put("css", "compliance--status__passed");
                resultData.put("fixText", "View Details");
                break;
            case 1:
                resultData.put("status", "Failed");
                resultData.put("css", "compliance--status__failed");
                resultData.put("fixText", "View Resolution");
                break;
            case 2:
                resultData.put("status", "Unknown");
                resultData.put("css", "compliance--status__others");
                resultData.put("fixText", "View Details");
                break;
            case 3:
                resultData.put("status", "Error");
                resultData.put("css", "compliance--status__error");
                resultData.put("fixText", "View Reason");
                break;
            case 4:
                resultData.put("status", "Not Applicable");
                resultData.put("css", "compliance--status__others");
                resultData.put("fixText", "View Details");
                break;
            case 5:
                resultData.put("status", "Unscored");
                resultData.put("css", "compliance--status__unscored");
                resultData.put("fixText", "View Details");
                break;
            case 6:
                resultData.put("status", "Unselected");
                resultData.put("css", "compliance--status__others");
                resultData.put("fixText", "View Details");
                break;
            case 7:
                resultData.put("status", "Informational");
                resultData.put("css", "compliance--status__others");
                resultData.put("fixText", "View Details");
                break;
            case 8:
                resultData.put("status", "Fixed");
                resultData.put("css", "compliance--status__others");
                resultData.put("fixText", "View Details");
                break;
        }
        return resultData;
    }

    /**
     * True when the id appears as a child of some group. A lookup failure is logged and reported
     * as false.
     */
    public Boolean isSubGrp(Long id) {
        try {
            DataObject dataObject = DataAccess.get("XCCDFGroupChildren", new Criteria(Column.getColumn("XCCDFGroupChildren", "GRP_CHILDREN_ID"), id, 0));
            if (!dataObject.isEmpty()) {
                return true;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while checking ifSubGrp", e);
        }
        return false;
    }

    public HashMap<String, Object> getRuleFixDetails(String ruleId, Long resourceId, Long collectionId) {
        HashMap<String, Object> ruleDetails = new HashMap<String, Object>();
        try {
            SelectQuery ruleQuery = new SelectQueryImpl(Table.getTable("XCCDFGroupRuleExtendedInfo"));
            // Links each extended-info row to its rule through ITEM_ID = RULE_ID.
            ruleQuery.addJoin(new Join("XCCDFGroupRuleExtendedInfo", "XCCDFRules", new String[]{"ITEM_ID"}, new String[]{"RULE_ID"}, 2));
            ruleQuery.setCriteria(new Criteria(Column.getColumn("XCCDFRules", "RULE_ID"), ruleId, 0));
            // A null table with "*" selects every column of both joined tables.
            ruleQuery.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dataObject = SyMUtil.getPersistence().get(ruleQuery);
            // If the rule is not found these rows are null. The first get then throws, and the
            // catch returns a map holding only "ruleId".
            Row row1 = dataObject.getRow("XCCDFGroupRuleExtendedInfo");
            Row row2 = dataObject.getRow("XCCDFRules");
            ruleDetails.put("ruleId", ruleId);
            String desc = (String) row2.get("DESCRIPTION");
            // The regex \\n matches a literal backslash followed by n, that is, escaped line
            // breaks stored as text, not real newline characters.
            desc = desc.replaceAll("\\\\n", "");
            desc = desc.replaceAll("\\\\r", "");
            desc = desc.replaceAll("code_block", "code_block text--red");
            // In a replaceAll replacement a backslash escapes the next character, so this inserts
            // xhtml:a class="anchor-text" with plain quotes. The same four rewrites are repeated
            // for rationale and fix text, and a null column value throws here.
            desc = desc.replaceAll("xhtml:a ", "xhtml:a class=\\\"anchor-text\\\" ");
            ruleDetails.put("summary", desc);
            String rationale = (String) row1.get("RATIONALE");
            rationale = rationale.replaceAll("\\\\n", "");
            rationale = rationale.replaceAll("\\\\r", "");
            rationale = rationale.replaceAll("code_block", "code_block text--red");
            rationale = rationale.replaceAll("xhtml:a ", "xhtml:a class=\\\"anchor-text\\\" ");
            ruleDetails.put("rationale", rationale);
            String fix = (String) row2.get("FIX_TEXT");
            fix = fix.replaceAll("\\\\n", "");
            fix = fix.replaceAll("\\\\r", "");
            fix = fix.replaceAll("code_block", "code_block text--red");
            fix = fix.replaceAll("xhtml:a ", "xhtml:a class=\\\"anchor-text\\\" ");
            ruleDetails.put("fix", fix);
            // Without a resource id only the rule text is returned, with no "reason".
            if (resourceId != null) {
                Criteria criteria = new Criteria(Column.getColumn("XCCDFRuleResult", "RESOURCE_ID"), resourceId, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("XCCDFRuleResult", "COLLECTION_ID"), collectionId, 0));
                criteria = criteria.and(new Criteria(Column.getColumn("XCCDFRuleResult", "RULE_ID"), ruleId, 0));
                // The null value with operator 1 limits the match to result rows that carry
                // remarks.
                criteria = criteria.and(new Criteria(Column.getColumn("XCCDFRuleResult", "REMARKS"), null, 1));
                DataObject remarksObject = DataAccess.get("XCCDFRuleResult", criteria);
                if (!remarksObject.isEmpty()) {
                    Row remarksRow = remarksObject.getRow("XCCDFRuleResult");
                    String remarks = (String) remarksRow.get("REMARKS");
                    // The stored remark is used as a message key; only the first matching row is
                    // read.
                    ruleDetails.put("reason", I18N.getMsg(remarks));
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while fetching rule fix details", e);
        }
        return ruleDetails;
    }

}
