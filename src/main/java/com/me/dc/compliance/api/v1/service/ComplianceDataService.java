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
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.dc.compliance.core.utils.ComplianceUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import java.io.File;
import java.util.Collections;
import java.util.Properties;
import org.json.simple.JSONObject;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.util.DBUtil;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.patch.util.PatchUtils;
import java.util.Map;
import javax.ws.rs.container.ContainerRequestContext;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Persistence;
import com.me.dc.uac.core.DCCoreUserUtil;
import java.util.Hashtable;
import com.adventnet.sym.server.agent.request.AgentRequestHandler;
import com.adventnet.sym.server.alerts.AlertsUtil;
import com.adventnet.sym.server.alerts.DCPushNotificationUtil;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.swpackage.SWPkgAutoUpdateHandler;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.scheduler.SchedulerProviderInterface;
import java.util.Arrays;
import javax.ws.rs.core.Response;
import org.json.JSONException;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.tools.WakeOnLanDataUpdator;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.vulnerability.core.utils.SMPUtil;
import com.me.dc.vulnerability.core.utils.VulUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupCoreUtil;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import java.util.stream.Collectors;
import com.me.dc.compliance.core.utils.ComplianceExportUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;

public class ComplianceDataService {
    private static final Logger logger = Logger.getLogger(ComplianceDataService.class.getName());
    /**
     * Supplies the MIME version read from the request in associatePolicyGrp and
     * dissociatePolicyGrp.
     */
    ConfigCollectionUtil cfgUtil = ConfigCollectionUtil.getInstance();
    /**
     * Turns the isImmediate flag into the deployAction value added to the association request.
     */
    SingleConfigUtil util = SingleConfigUtil.getInstance();
    /**
     * Receives the completed request map for association and dissociation of policy groups.
     */
    ComplianceAssociationService complianceAssociationService = new ComplianceAssociationService();
    /**
     * Regenerates collection versions and XML before a scan, and carries out the actual suspend
     * and resume of a collection.
     */
    PolicyGrpConfigHandler policyGrpConfigHandler = new PolicyGrpConfigHandler();

    /**
     * Returns a fresh object on every call rather than a shared one, so the instance fields above
     * are never shared between callers; getGroupStepsResult uses it only to reach the stateless
     * getXCCDFResultText.
     */
    public static ComplianceDataService getInstance() {
        return new ComplianceDataService();
    }


    /**
     * Result codes for XCCDF rules. Stored RESULT values are compared with these ordinals, so the
     * declaration order fixes the numbers: PASS 0, FAIL 1, UNKNOWN 2, ERROR 3, NOT_APPLICABLE 4,
     * NOT_CHECKED 5, NOT_SELECTED 6, INFORMATIONAL 7, FIXED 8. Reordering or inserting a constant
     * would shift every result filter built in getRulesForProfile.
     */
    enum XResultEnumeration {
        RESULT_PASS,
        RESULT_FAIL,
        RESULT_UNKNOWN,
        RESULT_ERROR,
        RESULT_NOT_APPLICABLE,
        RESULT_NOT_CHECKED,
        RESULT_NOT_SELECTED,
        RESULT_INFORMATIONAL,
        RESULT_FIXED
    }

    /**
     * Result codes for OVAL definitions, read by ordinal in getOvalResultText: TRUE 0, FALSE 1,
     * UNKNOWN 2, ERROR 3, NOT_EVALUATED 4, NOT_APPLICABLE 5. The order must stay as declared.
     */
    enum ResultEnumeration {
        RESULT_TRUE, RESULT_FALSE, RESULT_UNKNOWN, RESULT_ERROR, RESULT_NOT_EVALUATED, RESULT_NOT_APPLICABLE
    }

    /**
     * Builds the graph map for one profile on one computer from its ResultsSummaryTable row. The
     * map has scan (SCAN_COMPLETED or YET_TO_SCAN), result (a display string) and status, which
     * holds attention, totalRules, percentage and a breakdown of passed, failed, error and
     * unscored. profileType 1 means XCCDF and any other value OVAL; the type only matters when no
     * summary row exists and the rule count must be fetched. Any exception leaves the map empty or
     * half filled, and callers test its size to spot that.
     */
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
            // The criteria pin all four key columns, so one summary row is expected; getRow below
            // reads the first matching row.
            DataObject dataObject = SyMUtil.getPersistence().get(resultRuleQuery);

            if(!dataObject.isEmpty()){
                HashMap status = new HashMap();
                HashMap breakDown = new HashMap();
                
                // The counts are Integers unboxed in the arithmetic below, so a null count throws
                // and leaves the map partly filled.
                Row resultSummaryRow = dataObject.getRow("ResultsSummaryTable");
                Integer rulesPassed = (Integer) resultSummaryRow.get("RULES_PASSED");
                Integer rulesTotal = (Integer) resultSummaryRow.get("RULES_TOTAL");
                Integer rulesChecked = (Integer) resultSummaryRow.get("RULES_CHECKED");
                resultData.put("scan", "SCAN_COMPLETED");
                // scanned and inProgress are fixed numbers put in every branch of this method, not
                // counts taken from the data.
                status.put("scanned", 80);
                status.put("inProgress", 10);

                // a total of -1 marks a summary without rule counts
                if (rulesTotal != -1) {
                   
                    status.put("attention", resultSummaryRow.get("RULES_FAILED"));
                    status.put("totalRules", rulesTotal);
                    breakDown.put("passed", rulesPassed);
                    breakDown.put("failed", resultSummaryRow.get("RULES_FAILED"));
                    breakDown.put("error", resultSummaryRow.get("RULES_ERROR"));
                    // Unscored is the part of the total that was not checked: 50 total rules with
                    // 40 checked gives 10.
                    breakDown.put("unscored", (rulesTotal - rulesChecked));
                    status.put("breakdown", breakDown);
                    // The display text is passed/total followed by the localized rules-passed
                    // message, for example 30/50 and that message.
                    resultData.put("result",  rulesPassed + "/" + rulesTotal + " " + I18N.getMsg("dc.compliance.rules_passed"));
                    // The percentage is taken over checked rules, not the total, and rounded: 30
                    // passed of 40 checked is 3000 / 40 = 75.0, stored as 75. With zero rules
                    // checked the float division gives an infinite or NaN value, which Math.round
                    // turns into Integer.MAX_VALUE or 0.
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
                    // Without counts, result and percentage hold the string NA instead of numbers;
                    // getProfilesListForRes, getProfilesDataForRes and
                    // modifiedGraphValuesForResourceCG look for this NA.
                    resultData.put("result", "NA");
                    status.put("percentage", "NA");
                }
                resultData.put("status", status);
            }else {
                    // No summary row means this profile has not been scanned for this computer and
                    // collection, so every count is zero and the result text shows zero passed of
                    // the profile's full rule count.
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
                    // Type 1 counts the XCCDF rule items of the profile; any other type counts the
                    // OVAL definitions of the policy whose id is passed as profileId.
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
     * Batch form of getResultGraphDataForProfile: one query per profile type instead of one per
     * profile, returning profile id to the same result map shape. profileMap maps a type (1 XCCDF,
     * 0 OVAL) to a list of profile ids, and these lists are changed in place: every id that has a
     * summary row is removed, so afterwards only unscanned ids remain in the caller's lists. An
     * exception stops all processing and returns the profiles already mapped.
     */
    public HashMap<Long, HashMap> getResultGraphDataForProfileList(Long resourceId, Long collectionId, HashMap<Integer, List> profileMap) {
        HashMap<Long, HashMap> profilesToResultMap = new HashMap<Long, HashMap>();
        try {
            for (Integer profileType : profileMap.keySet()) {
                List<Long> profilesList = profileMap.get(profileType);
                SelectQuery resultRuleQuery = new SelectQueryImpl(Table.getTable("ResultsSummaryTable"));

                Criteria resCrit = new Criteria(Column.getColumn("ResultsSummaryTable", "RESOURCE_ID"), resourceId, 0);
                Criteria collnIdCrit = new Criteria(Column.getColumn("ResultsSummaryTable", "COLLECTION_ID"), collectionId, 0);
                // All profiles of this type are fetched by id list in a single query.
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

                    // Same -1 convention as the single-profile method: a total of -1 yields NA for
                    // result and percentage with all counts zero.
                    if (rulesTotal != -1) {

                        status.put("attention", resultSummaryRow.get("RULES_FAILED"));
                        status.put("totalRules", rulesTotal);
                        breakDown.put("passed", rulesPassed);
                        breakDown.put("failed", resultSummaryRow.get("RULES_FAILED"));
                        breakDown.put("error", resultSummaryRow.get("RULES_ERROR"));
                        breakDown.put("unscored", (rulesTotal - rulesChecked));
                        status.put("breakdown", breakDown);
                        resultData.put("result", rulesPassed + "/" + rulesTotal + " " + I18N.getMsg("dc.compliance.rules_passed"));
                        // Same rounding as the single-profile method: 30 passed of 40 checked
                        // gives 75.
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

                    // The Long argument selects List.remove(Object), so the id is removed by
                    // value; passing an int would remove by index instead.
                    profilesList.remove(profileId); //cleared what has been processed
                    profilesToResultMap.put(profileId, resultData);
                }
                //the profile_ids that have no entry in the summary table
                //are reported as yet to scan

                if (!profilesList.isEmpty()) {
                    // Rule counts for all unscanned profiles of this type come from one grouped
                    // query; a profile without counted rules is absent from resultMap and gets a
                    // null result text.
                    HashMap<Long, String> resultMap;
                    if (profileType == 1) {
                        resultMap = getxccdfRuleCountForProfilesList(profilesList);
                    } else {
                        resultMap = getOvalRuleCountForProfilesList(profilesList);
                    }

                    // Each leftover profile gets a YET_TO_SCAN map with zero counts and percentage
                    // 0, just as in the single-profile method.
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

                        // Both branches do the same thing; the type only mattered when choosing
                        // which count query filled resultMap.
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
     * Maps each OVAL definition id to a result map with status, css, fixText and remarks for one
     * computer, collection and policy. Only definitions in defnIds that have a result row appear,
     * so callers look ids up and treat a missing entry as having no result.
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
                    // getOvalResultText fills the map it is given and returns that same map, so
                    // the assignment keeps the filled object.
                    hashMap = getOvalResultText(hashMap, result);

                    // REMARKS is copied as stored here, whereas getRuleFixDetails uses its remarks
                    // as an I18N message key.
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
     * Fills status, css and fixText for an OVAL result code by comparing it with the
     * ResultEnumeration ordinals; for example code 1 gives Failed, the failed CSS class and View
     * Resolution. A code outside 0 to 5 leaves the map unchanged, and a null code throws on
     * unboxing. The map passed in is the one returned, so callers may ignore the return value.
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
     * XCCDF counterpart of getOvalResultText. The case labels are the XResultEnumeration ordinals
     * written as literals, with ordinal 5 (NOT_CHECKED) displayed as Unscored and 6 (NOT_SELECTED)
     * as Unselected. Codes outside 0 to 8 leave the map untouched, and a null code throws when the
     * switch unboxes it.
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
     * True when the id appears as a child in XCCDFGroupChildren, that is, when another group
     * contains it; a query error is logged and answered false.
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

    /**
     * Loads the description, rationale and fix text of one XCCDF rule and, when resourceId is
     * given, the localized reason stored with that computer's rule result. All three texts go
     * through the same rewrite that turns stored markup into display markup. A missing rule row or
     * null text throws inside the try, and the caller then gets only the fields filled before the
     * failure.
     */
    public HashMap<String, Object> getRuleFixDetails(String ruleId, Long resourceId, Long collectionId) {
        HashMap<String, Object> ruleDetails = new HashMap<String, Object>();
        try {
            SelectQuery ruleQuery = new SelectQueryImpl(Table.getTable("XCCDFGroupRuleExtendedInfo"));
            // The rationale lives in XCCDFGroupRuleExtendedInfo and the description and fix text
            // in XCCDFRules; one joined query brings back both rows.
            ruleQuery.addJoin(new Join("XCCDFGroupRuleExtendedInfo", "XCCDFRules", new String[]{"ITEM_ID"}, new String[]{"RULE_ID"}, 2));
            ruleQuery.setCriteria(new Criteria(Column.getColumn("XCCDFRules", "RULE_ID"), ruleId, 0));
            ruleQuery.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dataObject = SyMUtil.getPersistence().get(ruleQuery);
            Row row1 = dataObject.getRow("XCCDFGroupRuleExtendedInfo");
            Row row2 = dataObject.getRow("XCCDFRules");
            ruleDetails.put("ruleId", ruleId);
            String desc = (String) row2.get("DESCRIPTION");
            // The pattern matches the two characters backslash and n as they are stored in the
            // text, not a real newline character; the next line does the same for backslash r.
            desc = desc.replaceAll("\\\\n", "");
            desc = desc.replaceAll("\\\\r", "");
            // Appends the text--red class wherever code_block appears, and the line after inserts
            // class="anchor-text" after each xhtml:a tag name, because the escaped quotes in the
            // replacement come out as plain quotes.
            desc = desc.replaceAll("code_block", "code_block text--red");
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
            // Without a resourceId only the static rule text is returned, with no reason key.
            if (resourceId != null) {
                Criteria criteria = new Criteria(Column.getColumn("XCCDFRuleResult", "RESOURCE_ID"), resourceId, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("XCCDFRuleResult", "COLLECTION_ID"), collectionId, 0));
                criteria = criteria.and(new Criteria(Column.getColumn("XCCDFRuleResult", "RULE_ID"), ruleId, 0));
                criteria = criteria.and(new Criteria(Column.getColumn("XCCDFRuleResult", "REMARKS"), null, 1));
                DataObject remarksObject = DataAccess.get("XCCDFRuleResult", criteria);
                if (!remarksObject.isEmpty()) {
                    Row remarksRow = remarksObject.getRow("XCCDFRuleResult");
                    String remarks = (String) remarksRow.get("REMARKS");
                    // REMARKS is used as an I18N message key, so the reason comes out in the
                    // user's language.
                    ruleDetails.put("reason", I18N.getMsg(remarks));
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while fetching rule fix details", e);
        }
        return ruleDetails;
    }

	/**
	 * Creates a custom policy group from profilesMap, which must hold groupName, platform and
	 * profiles, a list of maps with id and type. The detail row and all mapping rows go into one
	 * DataObject and one DataAccess.add; only after that are the group JSON and templates
	 * generated and the event logged. Any failure yields status false, and rows already added
	 * remain.
	 */
	public HashMap<String, Object> createPolicyGroup (HashMap<String, Object> profilesMap, Long customerId, DCUser dcUser) {
		HashMap<String, Object> result = new HashMap<String, Object>();
		try {
			DataObject dataObject = new WritableDataObject();
			Row policyGrpDetailsRow = new Row("CustomPolicyGrpDetails");
			policyGrpDetailsRow.set("POLICY_GRP_NAME", profilesMap.get("groupName"));
			policyGrpDetailsRow.set("PLATFORM_ID", profilesMap.get("platform"));
			// Type 1 marks a group built from its own profile list; generatePolicyGrpJsonCreate
			// writes the profiles for type 1 and a reference to a default group for type 0.
			policyGrpDetailsRow.set("POLICY_GRP_TYPE", 1);
			policyGrpDetailsRow.set("CUSTOMER_ID", customerId);
			policyGrpDetailsRow.set("USER_ID", dcUser.getUserID());
			policyGrpDetailsRow.set("LAST_MODIFIED_BY", dcUser.getUserID());
			Long currentTime = System.currentTimeMillis();
			policyGrpDetailsRow.set("CREATED_TIME", currentTime);
			policyGrpDetailsRow.set("UPDATED_TIME", currentTime);
			dataObject.addRow(policyGrpDetailsRow);
			ArrayList profiles = (ArrayList)profilesMap.get("profiles");
			for(int i=0;i<profiles.size();i++) {
				Row policyGrpToProfilesRow = new Row("CustomPolicyGrpToProfiles");
				// Each mapping row takes POLICY_GRP_ID from the parent row of the same DataObject,
				// so the parent and its mappings are written together by the single add below.
				policyGrpToProfilesRow.set("POLICY_GRP_ID",policyGrpDetailsRow.get("POLICY_GRP_ID"));
				policyGrpToProfilesRow.set("PROFILE_ID",((HashMap)profiles.get(i)).get("id"));
				policyGrpToProfilesRow.set("PROFILE_TYPE",((HashMap)profiles.get(i)).get("type"));
				dataObject.addRow(policyGrpToProfilesRow);
			}
			DataAccess.add(dataObject);
			// The id is read from the row again after the add, and file generation reads the saved
			// rows back by this id and the customer.
			generatePolicyGrpJsonCreate(customerId, Collections.singletonList((Long)(policyGrpDetailsRow.get("POLICY_GRP_ID"))));
			// The event is logged only after both the rows and the files were written; a failure
			// in either skips it.
			DCEventLogUtil.getInstance().addEvent(14065, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, "vmp.common.policy_group_created", profilesMap.get("groupName"), true);
			result.put("status", true);
		}catch(Exception ex) {
			logger.log(Level.WARNING, "Exception while creating policy group and policyGrpToProfiles details", ex);
			result.put("status", false);
		}
		return result;
	}

	/**
	 * Renames the group when groupName is given, stamps the modifier and time, then replaces the
	 * whole profile membership: every mapping is deleted and the full profiles list re-added, so
	 * profilesMap must carry every profile that should remain, not just the changes. The lookup
	 * also requires the customer id, so a group of another customer is reported as not present
	 * with status false and a statusMsg.
	 */
	public HashMap<String, Object> editPolicyGroup (Long policyGrpId, HashMap<String, Object> profilesMap, Long customerId, DCUser dcUser) {
		HashMap<String, Object> result = new HashMap<String, Object>();
		try {
			Criteria policyGrpCrit = new Criteria(Column.getColumn("CustomPolicyGrpDetails", "POLICY_GRP_ID"), policyGrpId, 0);
			policyGrpCrit = policyGrpCrit.and(new Criteria(Column.getColumn("CustomPolicyGrpDetails", "CUSTOMER_ID"), customerId, 0));
			DataObject dataObject = DataAccess.get("CustomPolicyGrpDetails", policyGrpCrit);
			if(!dataObject.isEmpty()) {
				Row policyGrpDetailsRow = dataObject.getRow("CustomPolicyGrpDetails");
				if(profilesMap.get("groupName") != null) {
					policyGrpDetailsRow.set("POLICY_GRP_NAME", profilesMap.get("groupName"));
				}
				Long currentTime = System.currentTimeMillis();
				policyGrpDetailsRow.set("LAST_MODIFIED_BY", dcUser.getUserID());
				policyGrpDetailsRow.set("UPDATED_TIME", currentTime);
				dataObject.updateRow(policyGrpDetailsRow);
				DataAccess.update(dataObject);
				// The old mappings go before the new ones are added; from this point a failure
				// leaves the group with no profiles, and profiles must therefore be present in
				// profilesMap.
				ComplianceUtil.deleteProfileFromPolicyGrp(policyGrpId);
				dataObject = new WritableDataObject();

				ArrayList<HashMap<String, Object>> profiles = (ArrayList)profilesMap.get("profiles");
				for(int i=0;i<profiles.size();i++) {
					Row policyGrpToProfilesRow = new Row("CustomPolicyGrpToProfiles");
					policyGrpToProfilesRow.set("POLICY_GRP_ID",policyGrpId);
					policyGrpToProfilesRow.set("PROFILE_ID",profiles.get(i).get("id"));
					policyGrpToProfilesRow.set("PROFILE_TYPE",profiles.get(i).get("type"));
					dataObject.addRow(policyGrpToProfilesRow);
				}
				DataAccess.add(dataObject);
				DCEventLogUtil.getInstance().addEvent(14066, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, "vmp.common.policy_group_modified", ComplianceUtil.getCompliancePolicyGrpName(policyGrpId), true);
				// JSON and templates are regenerated only after the database holds the new
				// membership, because generation reads the rows back.
				generatePolicyGrpJsonCreate(customerId, Collections.singletonList(policyGrpId));
				result.put("status", true);
			}
			else {
				result.put("statusMsg", "policy grp id not present");
				result.put("status", false);
			}
		}catch(Exception ex) {
			logger.log(Level.WARNING, "Exception while creating policy group and policyGrpToProfiles details", ex);
			result.put("status", false);
		}
		return result;
	}

	/**
	 * Names of the custom groups a policy group is associated with for this customer, in query
	 * order, each name once even when several rows carry it.
	 */
	public ArrayList<String> getCGNamesForPolicyGrp(Long policyGrpId, Long custId, DCUser dcUser) {
		ArrayList<String> result = new ArrayList<String>();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PolicyGrpToCustomGrpRel"));
			// The joins go from the association row to the custom group and on to its Resource
			// row, which holds the display name.
			selectQuery.addJoin(new Join("PolicyGrpToCustomGrpRel", "CustomGroup", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
			selectQuery.addJoin(new Join("CustomGroup", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
			Criteria criteria = new Criteria(Column.getColumn("PolicyGrpToCustomGrpRel", "POLICY_GRP_ID"), policyGrpId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("PolicyGrpToCustomGrpRel", "CUSTOMER_ID"), custId, 0));
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			if(!dataObject.isEmpty()) {
				Iterator iterator =  dataObject.getRows("Resource");
				while(iterator.hasNext()) {
					Row row = (Row)iterator.next();
					String grpName = (String)row.get("NAME");
					if(!result.contains(grpName)) {
						result.add(grpName);
					}
				}
			}
		}
		catch(Exception ex) {
			logger.log(Level.WARNING, "Exception while getting cg names from policy group", ex);
		}
		return result;
	}

	/**
	 * Default groups live in PolicyGrpDetails and are matched by id alone; custom groups live in
	 * CustomPolicyGrpDetails and must also match the customer. A null isDefault counts as custom.
	 * The method returns null when nothing matches or any step fails.
	 */
	public String getPolicyGrpName(Long policyGrpId, Boolean isDefault, Long customerId) {
		String grpName = null;
		try {
			if(isDefault != null && isDefault != Boolean.FALSE) {//for default policy groups
				Criteria criteria = new Criteria(Column.getColumn("PolicyGrpDetails", "POLICY_GRP_ID"), policyGrpId, 0);
				DataObject dataObject = DataAccess.get("PolicyGrpDetails", criteria);
				Row row = dataObject.getRow("PolicyGrpDetails");
				grpName = (String)row.get("POLICY_GRP_NAME");
			}
			else {//for custom policy groups
				Criteria criteria = new Criteria(Column.getColumn("CustomPolicyGrpDetails", "POLICY_GRP_ID"), policyGrpId, 0);
				criteria = criteria.and(new Criteria(Column.getColumn("CustomPolicyGrpDetails", "CUSTOMER_ID"), customerId, 0));
				DataObject dataObject = DataAccess.get("CustomPolicyGrpDetails", criteria);
				Row row = dataObject.getRow("CustomPolicyGrpDetails");
				grpName = (String)row.get("POLICY_GRP_NAME");
			}
		}
		catch(Exception ex) {
			logger.log(Level.WARNING, "Exception while getting policy group name", ex);
		}
		return grpName;
	}

	/**
	 * Deletes one custom group of the customer together with its profile mappings, then rebuilds
	 * the platform template without it and logs the event. The name and the platform are read
	 * before the delete because both need the row the delete removes: the name for the event, the
	 * platform to choose which template to rebuild. Returns status success, or failed with a
	 * statusMsg when the group is not found.
	 */
	public HashMap<String, String> deletePolicyGrp (Long policyGrpId, Long customerId) {
		HashMap<String, String> result = new HashMap<String, String>();
		try {
			Criteria policyGrpCrit = new Criteria(Column.getColumn("CustomPolicyGrpDetails", "POLICY_GRP_ID"), policyGrpId, 0);
			policyGrpCrit = policyGrpCrit.and(new Criteria(Column.getColumn("CustomPolicyGrpDetails", "CUSTOMER_ID"), customerId, 0));
			DataObject dataObject = DataAccess.get("CustomPolicyGrpDetails", policyGrpCrit);
			if(!dataObject.isEmpty()) {
				Row policyGrpDetailsRow = dataObject.getRow("CustomPolicyGrpDetails");
				String poliGroupName = ComplianceUtil.getCompliancePolicyGrpName(policyGrpId);
				Integer platform = (Integer)policyGrpDetailsRow.get("PLATFORM_ID");
				// policyGrpCrit still holds the id-and-customer criteria here, so only this
				// customer's detail row is removed; the next assignment targets the mapping table
				// by group id alone.
				DataAccess.delete(policyGrpCrit);
				policyGrpCrit = new Criteria(Column.getColumn("CustomPolicyGrpToProfiles", "POLICY_GRP_ID"), policyGrpId, 0);
				DataAccess.delete(policyGrpCrit);
				generatePolicyGrpJsonDelete(customerId, platform, policyGrpId);
				result.put("status", "success");
				DCEventLogUtil.getInstance().addEvent(14064, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, "vmp.common.policy_group_deleted", poliGroupName, true);
			}
			else {
				result.put("statusMsg", "policy grp id not present");
				result.put("status", "failed");
			}
		}catch(Exception ee) {
			result.put("status", "failed");
			logger.log(Level.WARNING, "Exception while deleting policy group", ee);
		}
		return result;
	}

	/**
	 * Single-id overload that delegates to the list form.
	 */
	public void generatePolicyGrpJsonCreate(Long customerId, Long policyGroupId) {
		generatePolicyGrpJsonCreate(customerId, Collections.singletonList(policyGroupId));
	}

	/**
	 * Writes one pg_<id>.json file per custom group of this customer found among policyGrpIds,
	 * then passes the collected file details to generatetemplates. Each file holds one JSON object
	 * keyed by the group id, with template_name, modified_time and either profiles (type 1) or a
	 * reference to the default group (type 0). Ids of another customer or deleted groups produce
	 * no file, and when none match, templates are not regenerated at all.
	 */
	public void generatePolicyGrpJsonCreate(Long customerId, List policyGrpIds) {
		try {
			ArrayList templateLst = new ArrayList();
			Criteria policyGrpCrit = new Criteria(Column.getColumn("CustomPolicyGrpDetails", "POLICY_GRP_ID"), policyGrpIds.toArray(), 8);
			policyGrpCrit = policyGrpCrit.and(new Criteria(Column.getColumn("CustomPolicyGrpDetails", "CUSTOMER_ID"), customerId, 0));
			DataObject dataObject = DataAccess.get("CustomPolicyGrpDetails", policyGrpCrit);
			if(!dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("CustomPolicyGrpDetails");
				while(iterator.hasNext()) {
					HashMap templateMap = new HashMap();
					Row row = (Row)iterator.next();
					String policyGrpName = (String)row.get("POLICY_GRP_NAME");
					Integer policyGrpType = (Integer)row.get("POLICY_GRP_TYPE");
					// UPDATED_TIME becomes modified_time in the file, so every edit that stamps
					// the row also changes the file content.
					Long modifiedTime = (Long)row.get("UPDATED_TIME");
					Integer platform = (Integer)row.get("PLATFORM_ID");
					Long policyGrpId = (Long)row.get("POLICY_GRP_ID");
					HashMap templateRef = new HashMap();
					templateRef.put("template_name", policyGrpName);
					templateRef.put("modified_time", modifiedTime);
					// Type 1 groups list their policies and profiles as built by
					// getProfilesListforPolicyGrp; type 0 groups, as created by
					// addDefaultTemplateToCustom, point to their default group instead and carry
					// no profile list in the file.
					if(policyGrpType == 1) {//customised policy groups
						ArrayList profilesList = getProfilesListforPolicyGrp(Collections.singletonList(policyGrpId));
						templateRef.put("profiles", profilesList);
					}
					else if(policyGrpType == 0) {//default policy groups
						Long refPolicyGrpId = (Long)row.get("REF_POLICY_GRP_ID");
						HashMap refHashMap = new HashMap();
						refHashMap.put("template_id", refPolicyGrpId);
						refHashMap.put("type", "default");
						templateRef.put("reference", refHashMap);
					}
					JSONObject policyGrpDetailsMap = new JSONObject();
					policyGrpDetailsMap.put(String.valueOf(policyGrpId), templateRef);
					// The directory is <client data dir>/<customerId>/compliance-resources/custom,
					// shared by all group files and platform templates of the customer.
					String filePath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + customerId
							+ File.separator + "compliance-resources" + File.separator + "custom";
					String fileName = "pg_" + policyGrpId + ".json";
					// The directory is created on first use so the file write has a parent
					// directory.
					boolean exists = ApiFactory.getFileAccessAPI().isFileExists(filePath);
					if(!exists)
					{
						ApiFactory.getFileAccessAPI().createDirectory(filePath);
					}
					// templateMap carries the directory and file name separately;
					// generatetemplates rebuilds the full path and computes the file's checksum,
					// so the file must be written before that call.
					templateMap.put("filePath", filePath);
					templateMap.put("fileName", fileName);
					filePath = filePath + File.separator + fileName;
					// The JSON text is written as bytes in the platform default charset.
					ApiFactoryProvider.getFileAccessAPI().writeFile(filePath,
							policyGrpDetailsMap.toJSONString().getBytes());
					templateMap.put("policyGrpName", policyGrpName);
					templateMap.put("policyGrpId", policyGrpId);
					templateMap.put("platform", platform);
					templateLst.add(templateMap);
				}
				// Templates are regenerated in one call after every file of this call exists.
				generatetemplates(templateLst, customerId);
			}
		}
		catch(Exception ex) {
			logger.log(Level.WARNING, "Exception while generating policy group json", ex);
		}
	}

	/**
	 * For each written group file: records its checksum and relative location, rebuilds the
	 * platform template and its compressed copy, and registers the compressed file in the
	 * compliance meta data; after all groups the meta XML and customer meta are rebuilt once.
	 * Platform 1 uses template.json and platform 3 linux-template.json; the names are variables
	 * outside the loop and are set only for those two values. Any failure is logged and skips the
	 * remaining groups and the final meta steps.
	 */
	private void generatetemplates(ArrayList templateLst, Long customerId) {
		try {
			String templateName = null;
			String templateNameGz = null;
			String templateNameKey = null;
			for (Object template : templateLst) {
				HashMap templateDetails = (HashMap) template;
				String filePath = (String)templateDetails.get("filePath");
				String policyGrpName = (String)templateDetails.get("policyGrpName");
				Long policyGrpId = (Long)templateDetails.get("policyGrpId");
				String fileName = "pg_" + policyGrpId + ".json";
				filePath = filePath + File.separator + fileName;
				Integer platform = (Integer)templateDetails.get("platform");
				if (platform == 1){
					templateName = "template.json";
					templateNameGz = "template.json.gz";
					templateNameKey = "template";
				}
				else if (platform == 3){
					templateName = "linux-template.json";
					templateNameGz = "linux-template.json.gz";
					templateNameKey = "linux-template";
				}
				// The uncompressed platform template and its .gz target sit in the same custom
				// directory as the pg files.
				String source_filepath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + customerId
						+ File.separator + "compliance-resources" + File.separator + "custom" + File.separator + templateName;
				String destination_filepath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + customerId
						+ File.separator + "compliance-resources" + File.separator + "custom" + File.separator + templateNameGz;
				// The checksum is computed over the pg file just written, using the default
				// checksum type, and stored along with the type.
				String checkSumType = PatchUtil.getInstance().getDefaultCheckSumType();
				String checksum = PatchUtil.getInstance().getCheckSumByType(filePath, checkSumType);
				// The template data records the path relative to the client data directory, while
				// checksum and generation use the absolute one.
				filePath = DCMetaDataUtil.getInstance().getClientDataDirRelative() + File.separator + customerId
						+ File.separator + "compliance-resources" + File.separator + "custom";
				ComplianceUtil.getInstance().addorUpdateTemplateData(policyGrpName, policyGrpId, fileName, filePath, customerId, platform, checksum, checkSumType);
				filePath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + customerId
						+ File.separator + "compliance-resources";
				filePath = filePath + File.separator + "custom";
				boolean existsJson = ApiFactory.getFileAccessAPI().isFileExists(filePath);
				if(!existsJson)
				{
					ApiFactory.getFileAccessAPI().createDirectory(filePath);
				}
				filePath = filePath + File.separator + templateName;
				// The platform template is regenerated after the template data update above, and
				// only then compressed.
				ComplianceUtil.getInstance().generateTemplateData(templateName, filePath, customerId, platform);
				// When CustomerInfoUtil.isSAS() holds, the framework compressor runs on the
				// template; otherwise it is gzipped to the .gz path beside it.
				if (CustomerInfoUtil.isSAS()) {
					DCMetaDataUtil.getInstance().generateCompressedFile(source_filepath);
				} else {
					ComplianceUtil.compressGzipFile(source_filepath, destination_filepath);
				}
				// The compressed file is registered with its name, key, client-data relative
				// directory and the absolute path of the generated file.
				Properties properties = new Properties();
				properties.put("FILE_NAME", templateNameGz);
				properties.put("FILE_KEY", templateNameKey);
				String path = "client-data" + File.separator + customerId + File.separator + "compliance-resources" + File.separator + "custom";
				properties.put("FILE_PATH", path);
				properties.put("GENERATED_FILE_PATH", destination_filepath);
				ComplianceUtil.addOrUpdateCompilanceMetaFileDetails(properties);
				ComplianceUtil.customComplianceGunzipGeneration(customerId, path);
			}
			// Meta XML, both customer meta keys and the customer meta data are rebuilt once after
			// the loop rather than per group.
			ComplianceUtil.CompilanceMetaXMLGeneration(customerId);
			DCMetaDataUtil.getInstance().addOrUpdateCustomerMeta("CustomComplianceData",customerId.longValue());
			DCMetaDataUtil.getInstance().addOrUpdateCustomerMeta("custom-compliance-data",customerId.longValue());
			DCMetaDataUtil.getInstance().generateCustomerMetaData(customerId);
		}
		catch(Exception ex) {
			logger.log(Level.WARNING, "Exception while generating template json files", ex);
		}
	}

	/**
	 * Removes one group's pg file and template data, then rebuilds the platform template without
	 * the group, recompresses it and refreshes the meta data, in the same steps generatetemplates
	 * takes after a create. platformVal must be the platform read before the group rows were
	 * deleted; only 1 and 3 set the template names, any other value leaves them null.
	 */
	public void generatePolicyGrpJsonDelete(Long customerId, Integer platformVal, Long policyGrpIdVal) {
		try {
			String templateName = null;
			String templateNameGz = null;
			String templateNameKey = null;
			if (platformVal == 1){
				templateName = "template.json";
				templateNameGz = "template.json.gz";
				templateNameKey = "template";
			}
			else if (platformVal == 3){
				templateName = "linux-template.json";
				templateNameGz = "linux-template.json.gz";
				templateNameKey = "linux-template";
			}
			String filePath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + customerId
					+ File.separator + "compliance-resources" + File.separator + "custom";
			String fileName = "pg_" + policyGrpIdVal + ".json";
			filePath = filePath + File.separator + fileName;
			// The group file and then its template data are removed first, so the regeneration
			// below no longer includes this group.
			ApiFactoryProvider.getFileAccessAPI().deleteFile(filePath);
			ComplianceUtil.getInstance().deletePolicyGrpTemplateData(policyGrpIdVal);
			filePath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + customerId
					+ File.separator + "compliance-resources";
			fileName = templateName;
			filePath = filePath + File.separator + "custom" ;
			boolean existsJson = ApiFactory.getFileAccessAPI().isFileExists(filePath);
			if(!existsJson) {
				ApiFactory.getFileAccessAPI().createDirectory(filePath);
			}
			filePath = filePath + File.separator + fileName;
			// The platform template name serves both as the file name argument and as the last
			// part of the path.
			ComplianceUtil.getInstance().generateTemplateData(fileName, filePath, customerId, platformVal);
			String source_filepath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + customerId
					+ File.separator + "compliance-resources" + File.separator + "custom" + File.separator + templateName;
			String destination_filepath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + customerId
					+ File.separator + "compliance-resources" + File.separator + "custom" + File.separator + templateNameGz;
			if (CustomerInfoUtil.isSAS()) {
				DCMetaDataUtil.getInstance().generateCompressedFile(source_filepath);
			} else {
				ComplianceUtil.compressGzipFile(source_filepath, destination_filepath);
			}
			Properties properties = new Properties();
			properties.put("FILE_NAME", templateNameGz);
			properties.put("FILE_KEY", templateNameKey);
			String path = "client-data" + File.separator + customerId + File.separator + "compliance-resources" + File.separator + "custom";
			properties.put("FILE_PATH", path);
			properties.put("GENERATED_FILE_PATH", destination_filepath);
			ComplianceUtil.addOrUpdateCompilanceMetaFileDetails(properties);
			// Here the meta XML is rebuilt before the gunzip step, the reverse of
			// generatetemplates.
			ComplianceUtil.CompilanceMetaXMLGeneration(customerId);
			ComplianceUtil.customComplianceGunzipGeneration(customerId, path);
			DCMetaDataUtil.getInstance().addOrUpdateCustomerMeta("CustomComplianceData",customerId.longValue());
			DCMetaDataUtil.getInstance().addOrUpdateCustomerMeta("custom-compliance-data",customerId.longValue());
			DCMetaDataUtil.getInstance().generateCustomerMetaData(customerId);
		}
		catch(Exception ex) {
			logger.log(Level.WARNING, "Exception while generating policy group json", ex);
		}
	}

	/**
	 * Builds the profiles section of a custom group's JSON: one entry per CIS policy with
	 * policy_id, the XCCDF profile_ids chosen under it, and type default (SOURCE 1) or custom (any
	 * other SOURCE). OVAL ids are looked up directly as policies and get an empty profile list;
	 * XCCDF profile ids are resolved to their policy through XCCDFPolicyToProfiles and grouped
	 * under it. Example: XCCDF profiles 11 and 12 of built-in policy 5 give policy_id 5,
	 * profile_ids [11, 12], type default. Errors return the entries built so far.
	 */
	public ArrayList getProfilesListforPolicyGrp(List policyGrpIds) {
		ArrayList profilesList = new ArrayList();
		try {
			Criteria criteria = new Criteria(Column.getColumn("CustomPolicyGrpToProfiles", "POLICY_GRP_ID"),
					policyGrpIds.toArray(), 8);
			// Both criteria compare PROFILE_TYPE with 1 but with different comparators, splitting
			// the group's mappings into the OVAL and XCCDF lists below.
			Criteria ovalCrit = new Criteria(Column.getColumn("CustomPolicyGrpToProfiles", "PROFILE_TYPE"), 1, 1);
			Criteria xccdfCrit = new Criteria(Column.getColumn("CustomPolicyGrpToProfiles", "PROFILE_TYPE"), 1, 0);
			ArrayList ovalList = (ArrayList) DBUtil
					.getColumnValuesAsList(
							DataAccess.get("CustomPolicyGrpToProfiles", criteria.and(ovalCrit))
									.getRows("CustomPolicyGrpToProfiles"),
							"PROFILE_ID");
			ArrayList xccdfList = (ArrayList) DBUtil
					.getColumnValuesAsList(
							DataAccess.get("CustomPolicyGrpToProfiles", criteria.and(xccdfCrit))
									.getRows("CustomPolicyGrpToProfiles"),
							"PROFILE_ID");

			HashMap defaultMap = new HashMap();
			HashMap customMap = new HashMap();

			if (!ovalList.isEmpty()) {
				SelectQuery ovalQuery = new SelectQueryImpl(Table.getTable("CISPolicyDetails"));
				ovalQuery.setCriteria(
						new Criteria(Column.getColumn("CISPolicyDetails", "POLICYID"), ovalList.toArray(), 8));
				ovalQuery.addSelectColumn(Column.getColumn("CISPolicyDetails", "POLICYID"));
				ovalQuery.addSelectColumn(Column.getColumn("CISPolicyDetails", "SOURCE"));
				DataObject ovalObject = SyMUtil.getPersistence().get(ovalQuery);
				if (!ovalObject.isEmpty()) {
					Iterator ovalItr = ovalObject.getRows("CISPolicyDetails");
					while (ovalItr.hasNext()) {
						Row ovalRow = (Row) ovalItr.next();
						Long policyId = (Long) ovalRow.get("POLICYID");
						Integer source = (Integer) ovalRow.get("SOURCE");
						// SOURCE 1 files a policy under default, anything else under custom; OVAL
						// entries start and stay with an empty profile list.
						if (source == 1) {
							defaultMap.put(policyId, new ArrayList());
						} else {
							customMap.put(policyId, new ArrayList());
						}
					}
				}
			}

			if (!xccdfList.isEmpty()) {
				SelectQuery xccdfQuery = new SelectQueryImpl(Table.getTable("XCCDFPolicyToProfiles"));
				xccdfQuery.addJoin(new Join("XCCDFPolicyToProfiles", "CISPolicyDetails", new String[] { "POLICYID" },
						new String[] { "POLICYID" }, 2));
				xccdfQuery.setCriteria(
						new Criteria(Column.getColumn("XCCDFPolicyToProfiles", "PROFILE_ID"), xccdfList.toArray(), 8));
				xccdfQuery.addSelectColumn(Column.getColumn(null, "*"));
				DataObject xccdfObject = SyMUtil.getPersistence().get(xccdfQuery);
				if (!xccdfObject.isEmpty()) {
					Iterator xccdfItr = xccdfObject.getRows("XCCDFPolicyToProfiles");
					while (xccdfItr.hasNext()) {
						Row xccdfRow = (Row) xccdfItr.next();
						Long policyId = (Long) xccdfRow.get("POLICYID");
						Long profileId = (Long) xccdfRow.get("PROFILE_ID");

						// The joined policy row for this profile's policy is taken from the same
						// result by POLICYID, so no query runs per profile.
						Row policyRow = xccdfObject.getRow("CISPolicyDetails",
								new Criteria(Column.getColumn("CISPolicyDetails", "POLICYID"), policyId, 0));
						Integer source = (Integer) policyRow.get("SOURCE");
						ArrayList profileIdList = new ArrayList();
						// A policy already present, from the OVAL pass or an earlier profile,
						// keeps its list and gets this profile appended.
						if (source == 1) {
							if (defaultMap.containsKey(policyId)) {
								profileIdList = (ArrayList) defaultMap.get(policyId);
							}
							profileIdList.add(profileId);
							defaultMap.put(policyId, profileIdList);
						} else {
							if (customMap.containsKey(policyId)) {
								profileIdList = (ArrayList) customMap.get(policyId);
							}
							profileIdList.add(profileId);
							customMap.put(policyId, profileIdList);
						}

					}
				}
			}
			// Default policies come before custom ones; order within each part follows HashMap
			// iteration and is not stable.
			for (Object key : defaultMap.keySet()) {
				HashMap hashMap = new HashMap();
				Long policyId = (Long) key;
				ArrayList profiles = (ArrayList) defaultMap.get(policyId);
				hashMap.put("policy_id", policyId);
				hashMap.put("profile_ids", profiles);
				hashMap.put("type", "default");
				profilesList.add(hashMap);
			}

			for (Object key : customMap.keySet()) {
				HashMap hashMap = new HashMap();
				Long policyId = (Long) key;
				ArrayList profiles = (ArrayList) customMap.get(policyId);
				hashMap.put("policy_id", policyId);
				hashMap.put("profile_ids", profiles);
				hashMap.put("type", "custom");
				profilesList.add(hashMap);
			}

		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception while fetching profiles for policygrp", ex);
		}
		return profilesList;
	}

	/**
	 * Returns grpName and the profiles of one custom group in the shape createPolicyGroup and
	 * editPolicyGroup accept: maps with id and type. The criteria exclude other customers' groups;
	 * when nothing matches, reading the missing first row fails and the logged exception leaves
	 * the map empty.
	 */
	public HashMap<String, Object> getProfilesListSelectedForPolicyGrp(Long policyGrpId, Long customerId, DCUser dcUser) {
		HashMap<String, Object> result = new HashMap<String, Object>();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomPolicyGrpDetails"));
			selectQuery.addJoin(new Join("CustomPolicyGrpDetails", "CustomPolicyGrpToProfiles",
					new String[] { "POLICY_GRP_ID" }, new String[] { "POLICY_GRP_ID" }, 2));
			Criteria criteria = new Criteria(Column.getColumn("CustomPolicyGrpDetails", "POLICY_GRP_ID"), policyGrpId,
					0);
			criteria = criteria
					.and(new Criteria(Column.getColumn("CustomPolicyGrpDetails", "CUSTOMER_ID"), customerId, 0));
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			Row policyGrpRow = dataObject.getFirstRow("CustomPolicyGrpDetails");
			String policyGrpName = (String) policyGrpRow.get("POLICY_GRP_NAME");
			result.put("grpName", policyGrpName);
			Iterator iterator = dataObject.getRows("CustomPolicyGrpToProfiles");
			ArrayList<HashMap<String, Object>> profiles = new  ArrayList();
			while (iterator.hasNext()) {
				HashMap<String, Object> hashMap = new HashMap<String, Object>();
				Row row = (Row) iterator.next();
				hashMap.put("id", row.get("PROFILE_ID"));
				hashMap.put("type", row.get("PROFILE_TYPE"));
				profiles.add(hashMap);
			}
			result.put("profiles", profiles);
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception while fetching profiles in policy grp list", ex);
		}
		return result;
	}

	/**
	 * Lists this customer's custom groups with id, type, name and platform; platform 1 adds the
	 * Windows icon path and 3 the Linux one, while any other platform gets no image key.
	 */
	public ArrayList<HashMap<String, Object>> getPolicyGrpList(Long customerId) {
		ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomPolicyGrpDetails"));
			selectQuery.setCriteria(
					new Criteria(Column.getColumn("CustomPolicyGrpDetails", "CUSTOMER_ID"), customerId, 0));
			selectQuery.addSelectColumn(Column.getColumn("CustomPolicyGrpDetails", "*"));
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			Iterator iterator = dataObject.getRows("CustomPolicyGrpDetails");
			while (iterator.hasNext()) {
				HashMap<String, Object> hashMap = new HashMap<String, Object>();
				Row row = (Row) iterator.next();
				Long policyGrpId = (Long) row.get("POLICY_GRP_ID");
				hashMap.put("policyGrpId", policyGrpId);
				hashMap.put("policyGrpType",row.get("POLICY_GRP_TYPE"));
				hashMap.put("policyGrpName", row.get("POLICY_GRP_NAME"));
				Integer platformID = (Integer) row.get("PLATFORM_ID");
				hashMap.put("platform", platformID);
				if(platformID == 1){
					hashMap.put("image", "/images/windows.png");
				}else if(platformID == 3){
					hashMap.put("image", "/images/linux_icon.png");
				}
				result.add(hashMap);
			}

		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception while fetching policy grp list", ex);
		}
		return result;
	}

	/**
	 * Checks whether the name is already used by a group of the current customer, taken from
	 * CustomerInfoUtil rather than a parameter; passing a group's own id excludes it, so keeping a
	 * group's current name on edit is not a clash. With a null name no criteria is set and any
	 * custom group in the table makes the answer true. Errors answer false.
	 */
	public Boolean isPolicyGrpPresent(String grpName, Long policyGrpId) {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomPolicyGrpDetails"));
			selectQuery.addSelectColumn(Column.getColumn("CustomPolicyGrpDetails", "*"));
			Criteria criteria = null;
			if (grpName != null) {
				criteria = new Criteria(Column.getColumn("CustomPolicyGrpDetails", "POLICY_GRP_NAME"), grpName, 0);
				criteria = criteria.and(new Criteria(Column.getColumn("CustomPolicyGrpDetails", "CUSTOMER_ID"),
						CustomerInfoUtil.getInstance().getCustomerId(), 0));
				if (policyGrpId != null) {
					criteria = criteria
							.and(new Criteria(Column.getColumn("CustomPolicyGrpDetails", "POLICY_GRP_ID"), policyGrpId, 1));
				}
			}
			selectQuery.setCriteria(criteria);
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			if (!dataObject.isEmpty()) {
				return true;
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception while checking grp name present", ex);
		}
		return false;
	}

	/**
	 * Puts available true when a PoliciesCustomGroup row exists for the group, or any row at all
	 * when grpResourceId is null; on error the map has no available key.
	 */
	public HashMap<String, Object> isPoliciesCGPresent(Long grpResourceId) {
		HashMap<String, Object> result = new HashMap<String, Object>();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PoliciesCustomGroup"));
			selectQuery.addSelectColumn(Column.getColumn("PoliciesCustomGroup", "*"));
			if (grpResourceId != null) {
				selectQuery.setCriteria(
						new Criteria(Column.getColumn("PoliciesCustomGroup", "GROUP_RESOURCE_ID"), grpResourceId, 0));
			}
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			if (!dataObject.isEmpty()) {
				result.put("available", true);
			} else {
				result.put("available", false);
			}

		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception while fetching PoliciesCustomGroup present", ex);
		}
		return result;
	}

	/**
	 * Completes the association request and delegates it. The customer comes from the X-Customer
	 * request property and the user from the security context. The caller's map must hold
	 * customGroup as a String id and is extended with mimeVersion, configType 1, deployAction and
	 * configCategory 1. A user restricted on the custom group gets status false and nothing is
	 * associated.
	 */
	public HashMap<String, Object> associatePolicyGrp(int configId, Boolean isImmediate,
			Map<String, Object> policyGrpMap, ContainerRequestContext requestContext) throws DCAPIException {
		String customerIDStr = (String) requestContext.getProperty("X-Customer");
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		// A null or all X-Customer selects the default customer; any other value must parse as a
		// long, or NumberFormatException reaches the caller.
		Long customerID = (customerIDStr == null) || customerIDStr.equalsIgnoreCase("all")
				? CustomerInfoUtil.getInstance().getDefaultCustomer().longValue()
				: Long.parseLong(customerIDStr);
		String version = cfgUtil.getMimeVersionFromContentType(requestContext);
		String type = "customGrp";
		// customGroup must be a String holding the id; any other type fails the cast before the
		// access check.
		Long customGrpId = Long.parseLong((String) policyGrpMap.get("customGroup"));
		// Access is checked on the custom group through the customGrp branch of
		// isActionRestricted.
		boolean isActionRestricted = isActionRestricted(customGrpId, type, dcUser);
		if (isActionRestricted) {
			logger.log(Level.WARNING, "The user does not have privilege to perform this action." );
			HashMap<String, Object> hashMap = new HashMap<String, Object>();
			hashMap.put("status", false);
			return hashMap;
		}
		Integer configType = 1;
		// These puts change the caller's own map, which is then handed on to
		// ComplianceAssociationService.
		policyGrpMap.put("mimeVersion", version);

		policyGrpMap.put("configType", configType);
		policyGrpMap.put("deployAction", util.getDeployAction(isImmediate));
		policyGrpMap.put("configCategory", 1);
		return complianceAssociationService.associatePolicyGrp(customerID, policyGrpMap, dcUser);
	}

	/**
	 * Same request preparation as associatePolicyGrp without the deploy action and without an
	 * access check in this method, then delegates the removal of the association.
	 */
	public HashMap<String, Object> dissociatePolicyGrp(int configId, Map<String, Object> policyGrpMap,
			ContainerRequestContext requestContext) throws DCAPIException {
		String customerIDStr = (String) requestContext.getProperty("X-Customer");
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		Long customerID = (customerIDStr == null) || customerIDStr.equalsIgnoreCase("all")
				? CustomerInfoUtil.getInstance().getDefaultCustomer().longValue()
				: Long.parseLong(customerIDStr);
		String version = cfgUtil.getMimeVersionFromContentType(requestContext);

		Integer configType = 1;
		policyGrpMap.put("mimeVersion", version);
		policyGrpMap.put("configType", configType);
		policyGrpMap.put("configCategory", 1);

		return complianceAssociationService.dissociatePolicyGrp(customerID, policyGrpMap, dcUser);
	}

	/**
	 * Summarizes compliance across the managed computers of a custom group for its graph: each
	 * computer's stored percentage for the group's collection falls into a bucket, and the share
	 * of secure computers becomes the overall percentage. Rows are limited to the customer, to
	 * computers the login may see unless it holds All_Managed_Computer, to group members unless
	 * the category is 10, and to computers whose OS platform matches a platform of an associated
	 * policy group. scan is always SCAN_COMPLETED, even with no rows.
	 */
	public HashMap getGraphValuesForCG(Long grpResourceId, Long customerId, Long loginId) {
		HashMap graphValues = new HashMap();
		HashMap status = new HashMap();
		HashMap breakDown = new HashMap();
		graphValues.put("scan", "SCAN_COMPLETED");
		try {
			Long collectionId = getCollectionIdFromCG(grpResourceId);
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResToCGCompliancePercentage"));

			selectQuery.addJoin(new Join("ResToCGCompliancePercentage", "ManagedComputer",
					new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
			selectQuery.addJoin(new Join("ManagedComputer", "SecurityManagedResource", new String[] { "RESOURCE_ID" },
					new String[] { "RESOURCE_ID" }, 2));
			selectQuery.addJoin(new Join("ResToCGCompliancePercentage", "Computer", new String[] { "RESOURCE_ID" },
					new String[] { "RESOURCE_ID" }, 2));

			// For any category other than 10, rows are joined to membership in this group or any
			// group from PatchUtils.getAllAssociatedGroupId; category 10 skips that join and keeps
			// every computer passing the other conditions.
			int groupCategory = CustomGroupingHandler.getCustomGroupCategory(grpResourceId);
			if (groupCategory != 10) {
				Criteria cgCriteria = new Criteria(new Column("ResToCGCompliancePercentage", "RESOURCE_ID"),
						new Column("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), 0);
				cgCriteria = cgCriteria.and(new Criteria(new Column("CustomGroupMemberRel", "GROUP_RESOURCE_ID"),
						PatchUtils.getAllAssociatedGroupId(grpResourceId).toArray(), 8));
				selectQuery.addJoin(new Join("ResToCGCompliancePercentage", "CustomGroupMemberRel", cgCriteria, 2));
			}
			// Users without the All_Managed_Computer role see only computers mapped to their login
			// in UserResourceMapping.
			if (!DCCoreUserHandler.isUserInRole(loginId, "All_Managed_Computer")) {
				Criteria userResourceJoin = new Criteria(new Column("ManagedComputer", "RESOURCE_ID"),
						new Column("UserResourceMapping", "RESOURCE_ID"), 0);
				userResourceJoin = userResourceJoin
						.and(new Criteria(new Column("UserResourceMapping", "LOGIN_ID"), loginId, 0));
				selectQuery.addJoin(new Join("ManagedComputer", "UserResourceMapping", userResourceJoin, 2));
			}

			Criteria resourceJoinCriteria = new Criteria(new Column("ResToCGCompliancePercentage", "RESOURCE_ID"),
					new Column("Resource", "RESOURCE_ID"), 0);
			resourceJoinCriteria = resourceJoinCriteria
					.and(new Criteria(new Column("Resource", "CUSTOMER_ID"), customerId, 0));
			selectQuery.addJoin(new Join("ResToCGCompliancePercentage", "Resource", resourceJoinCriteria, 2));

			// The derived table lists the distinct platforms of all policy groups associated with
			// this custom group, and the join on Computer.OS_PLATFORM drops computers of any other
			// platform.
			SelectQuery platformSubQuery = new SelectQueryImpl(Table.getTable("CustomPolicyGrpDetails"));
			Criteria joinCriteria = new Criteria(new Column("CustomPolicyGrpDetails", "POLICY_GRP_ID"),
					new Column("PolicyGrpToCustomGrpRel", "POLICY_GRP_ID"), 0);
			joinCriteria = joinCriteria
					.and(new Criteria(new Column("PolicyGrpToCustomGrpRel", "GROUP_RESOURCE_ID"), grpResourceId, 0));
			platformSubQuery
					.addJoin(new Join("CustomPolicyGrpDetails", "PolicyGrpToCustomGrpRel", joinCriteria, 2));
			platformSubQuery.addSelectColumn(new Column("CustomPolicyGrpDetails", "PLATFORM_ID",
					"CustomPolicyGrpDetails.PLATFORM_ID"));
			Column column = new Column("CustomPolicyGrpDetails", "PLATFORM_ID");
			List<Column> gbcColumns = new ArrayList<>();
			gbcColumns.add(column);
			GroupByClause gbc = new GroupByClause(gbcColumns);
			platformSubQuery.setGroupByClause(gbc);

			DerivedTable derivedTable = new DerivedTable("platformTable", platformSubQuery);
			Criteria criteria = new Criteria(new Column("Computer", "OS_PLATFORM"),
					new Column(derivedTable.getTableAlias(), "CustomPolicyGrpDetails.PLATFORM_ID"), 0);
			selectQuery.addJoin(new Join(Table.getTable("Computer"),
			        derivedTable, criteria, 2));

			// Only this group's collection counts, and only computers whose MANAGED_STATUS is 61.
			selectQuery.setCriteria(
					new Criteria(Column.getColumn("ResToCGCompliancePercentage", "COLLECTION_ID"), collectionId, 0)
							.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, 0)));
			selectQuery.addSelectColumn(Column.getColumn("ResToCGCompliancePercentage", "*"));

			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			// The counters stay 0 when no rows match, giving percentage, attention and deployed
			// all 0.
			Integer vulnerable = 0;
			Integer decreasedCompliance = 0;
			Integer increasedCompliance = 0;
			Integer secure = 0;
			Integer successPercentage = 0;
			Integer scannedCompCount = 0;
			Integer NACount = 0;
			if (!dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("ResToCGCompliancePercentage");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					Float percentage = (Float) row.get("Percentage");
					// Buckets: -1 is not applicable, 0 to under 10 vulnerable, 10 to under 50
					// decreased, 50 to under 90 increased, anything else secure. Values 5, 40, 95,
					// 95 and -1 give one vulnerable, one decreased, two secure, one not applicable
					// and five scanned.
					if (percentage == -1) {
						NACount++;
					} else if (percentage < 10 && percentage >= 0) {
						vulnerable++;
					} else if (percentage >= 10 && percentage < 50) {
						decreasedCompliance++;
					} else if (percentage >= 50 && percentage < 90) {
						increasedCompliance++;
					} else {
						secure++;
					}
					// Not-applicable computers count as scanned as well.
					scannedCompCount++;
				}
			}
			if (scannedCompCount > 0) {
				// Integer division drops the fraction: 2 secure of 5 scanned gives 200 / 5 = 40,
				// and 3 of 8 gives 300 / 8 = 37.
				successPercentage = ((secure * 100) / scannedCompCount);
			}
			// Attention counts computers that are neither secure nor not applicable: 5 scanned, 2
			// secure and 1 not applicable give 2.
			status.put("attention", (scannedCompCount - secure - NACount));
			status.put("deployed", scannedCompCount);
			breakDown.put("vulnerable", vulnerable);
			breakDown.put("decreasedCompliance", decreasedCompliance);
			breakDown.put("increasedCompliance", increasedCompliance);
			breakDown.put("secure", secure);
			status.put("breakdown", breakDown);
			status.put("percentage", successPercentage);
			graphValues.put("status", status);
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception while getting graph values", ex);
		}
		return graphValues;
	}

	/**
	 * Fetches the list of profiles assigned for the resource id
	 */
	public HashMap<String, Object> getProfilesListForRes(Long grpResourceId, Long collectionId, Long resourceId, Long customerId, Long platformId, String applicabilityFilter){
		// Lists the benchmarks of a custom group as they apply to one computer. Profile ids come
		// from getProfilesForCG; XCCDF profiles are limited to platformId and titled with their
		// policy name plus profile title, OVAL policies are titled by policy name alone, and each
		// gets result and successPercentage from getResultGraphDataForProfile. resourceName and
		// cgName are set first, so they remain when a later step fails.
		HashMap<String, Object> benchmarkList = new HashMap<String, Object>();
		List<HashMap<String, Object>> benchmarkJSON = new ArrayList<HashMap<String, Object>>();
		try {
			DataObject resDo = DataAccess.get("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
			Row resDoFirstRow = resDo.getFirstRow("Resource");
			String resName = (String) resDoFirstRow.get("NAME");
			benchmarkList.put("resourceName", resName);
			
			DataObject cgDo = DataAccess.get("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), grpResourceId, QueryConstants.EQUAL));
			Row cgDoFirstRow = cgDo.getFirstRow("Resource");
			String cgName = (String) cgDoFirstRow.get("NAME");
			benchmarkList.put("cgName", cgName);
				
			// Fetch all profiles for CG
			HashMap profilesList = getProfilesForCG(grpResourceId, resourceId, customerId);
			// Both lists are already trimmed of profiles that isSupersededResultPresent removed
			// for this computer.
			ArrayList xccdfList = (ArrayList) profilesList.get("xccdf");
			ArrayList ovalList = (ArrayList) profilesList.get("oval");
			
			//Prepare JSON for XCCDF profile
			if(!xccdfList.isEmpty()){
				SelectQuery xccdfProfilesQuery = new SelectQueryImpl(Table.getTable("XCCDFProfileMetaData"));
				xccdfProfilesQuery.addJoin(new Join("XCCDFProfileMetaData", "XCCDFPolicyToProfiles", new String[] {"PROFILE_ID"},
						new String[]{"PROFILE_ID"}, Join.INNER_JOIN));
				xccdfProfilesQuery.addJoin(new Join("XCCDFPolicyToProfiles", "CISPolicyDetails", new String[] {"POLICYID"},
						new String[]{"POLICYID"}, Join.INNER_JOIN));
				xccdfProfilesQuery.setCriteria(new Criteria(Column.getColumn("XCCDFProfileMetaData", "PROFILE_ID"), xccdfList.toArray(), QueryConstants.IN)
				                               .and(new Criteria(Column.getColumn("XCCDFProfileMetaData", "PLATFORM_ID"), platformId, QueryConstants.EQUAL)));
				xccdfProfilesQuery.addSelectColumn(Column.getColumn(null, "*"));
				DataObject dataObject1 = SyMUtil.getPersistence().get(xccdfProfilesQuery);
				
				if(!dataObject1.isEmpty()){
					Iterator xccdfItr =dataObject1.getRows("XCCDFProfileMetaData");
					while (xccdfItr.hasNext()) {
						HashMap<String, Object> hashMap = new HashMap<String, Object>();
						Row xccdfRow = (Row) xccdfItr.next();
			    		Long profileId = (Long) xccdfRow.get("PROFILE_ID");
			    		Row xccdfPolicyDetailsRow = dataObject1.getRow("XCCDFPolicyToProfiles", new Criteria(Column.getColumn("XCCDFPolicyToProfiles", "PROFILE_ID"), profileId, QueryConstants.EQUAL));
			    		Long policyId = (Long) xccdfPolicyDetailsRow.get("POLICYID");
			    		Row cisPolicyDetailsRow = dataObject1.getRow("CISPolicyDetails", new Criteria(Column.getColumn("CISPolicyDetails", "POLICYID"), policyId, QueryConstants.EQUAL));
			    		String policyName = (String) cisPolicyDetailsRow.get("POLICYNAME");
			    		policyName = policyName.replaceAll("_", " ");
			    		String title = (String) xccdfRow.get("TITLE");
			    		// The title joins the policy name, underscores turned to spaces and cut
			    		// before -xccdf.xml, with the profile title: policy
			    		// Sample_Policy-xccdf.xml with profile Level 1 gives Sample Policy Level
			    		// 1.
			    		title=policyName.split("-xccdf.xml")[0]+ " "+title;
			    		String scapType = (String) cisPolicyDetailsRow.get("SCAPTYPE");
			    		
			    		hashMap.put("profileId", profileId);
						hashMap.put("profileType", 1);
			    		hashMap.put("title", title);
			    		hashMap.put("scapType", scapType);
			    		
						HashMap<String, Object> resultDataMap = getResultGraphDataForProfile(resourceId, collectionId, profileId, 1);
						// getResultGraphDataForProfile returns an empty map only when it caught an
						// exception; then the else branch counts the rule items and shows zero
						// passed.
						if(resultDataMap != null && resultDataMap.size() > 0){
							// A profile is skipped unless the filter is null or undefined, its
							// scan value equals the filter, or the filter is notApplicable and its
							// result is NA.
							if(applicabilityFilter != null && !applicabilityFilter.equals("undefined") && !(resultDataMap.get("scan").equals(applicabilityFilter)) && !(applicabilityFilter.equals("notApplicable") && (resultDataMap.get("result") == "NA"))){
								continue; // skip to next iteration
							}
							hashMap.put("result",resultDataMap.get("result"));
	    		    		hashMap.put("successPercentage",((HashMap)resultDataMap.get("status")).get("percentage"));
						} else {
			    			//Fetch rules count from XCCDFProfileToItems
			    			SelectQuery ruleQuery = new SelectQueryImpl(Table.getTable("XCCDFProfileToItems"));
			    			ruleQuery.addJoin(new Join("XCCDFProfileToItems", "XCCDFCommonItemProperties", new String[] {"POLICYID","ITEM_ID"},
			    					new String[]{"POLICYID","ITEM_ID"}, Join.INNER_JOIN));
			    			Criteria profileCrit = new Criteria(Column.getColumn("XCCDFProfileToItems", "PROFILE_ID"), profileId, QueryConstants.EQUAL);
			    			profileCrit=profileCrit.and(new Criteria(Column.getColumn("XCCDFCommonItemProperties", "TYPE"), "rule", QueryConstants.EQUAL));
			    			ruleQuery.setCriteria(profileCrit);
			    			ruleQuery.addSelectColumn(new Column("XCCDFProfileToItems", "ITEM_ID").count());
			    			Long ruleCount = (long) DBUtil.getRecordCount(ruleQuery);
			    			String result = "0/"+ruleCount+" "+I18N.getMsg("dc.compliance.rules_passed");
				    		hashMap.put("result",result);
			    			hashMap.put("successPercentage", 0);
					   }
					   benchmarkJSON.add(hashMap);
					}
				}
			}	
						
			//Prepare JSON for OVAL profile
			if(!ovalList.isEmpty()){
				SelectQuery cisPolicyDetailsQuery = new SelectQueryImpl(Table.getTable("CISPolicyDetails"));
				cisPolicyDetailsQuery.setCriteria(new Criteria(Column.getColumn("CISPolicyDetails", "POLICYID"), ovalList.toArray(), QueryConstants.IN));
				cisPolicyDetailsQuery.addSelectColumn(Column.getColumn("CISPolicyDetails", "*"));
				DataObject dataObject1 = SyMUtil.getPersistence().get(cisPolicyDetailsQuery);
				if(!dataObject1.isEmpty()){
					Iterator ovalItr =dataObject1.getRows("CISPolicyDetails");
					while (ovalItr.hasNext()) {
						HashMap<String, Object> hashMap = new HashMap<String, Object>();
			    		Row cisPolicyDetailsRow = (Row) ovalItr.next();
			    		Long profileId = (Long) cisPolicyDetailsRow.get("POLICYID");
			    		String policyName = (String) cisPolicyDetailsRow.get("POLICYNAME");
			    		policyName = policyName.replaceAll("_", " ");
			    		// OVAL titles drop everything from -oval.xml on; the POLICYID is used as
			    		// the profile id, including for the result lookup with type 0.
			    		policyName=policyName.split("-oval.xml")[0];
			    		String scapType = (String) cisPolicyDetailsRow.get("SCAPTYPE");
			    		
			    		hashMap.put("profileId", profileId);
						hashMap.put("profileType", 0);
			    		hashMap.put("title", policyName);
			    		hashMap.put("scapType", scapType);
				    		
						HashMap<String, Object> resultDataMap = getResultGraphDataForProfile(resourceId, collectionId, profileId, 0);
						// As for XCCDF, an empty result map means the lookup failed, and the
						// definition count is shown with zero passed.
						if(resultDataMap != null && resultDataMap.size() > 0){
							if(applicabilityFilter != null && !applicabilityFilter.equals("undefined") && !(resultDataMap.get("scan").equals(applicabilityFilter)) && !(applicabilityFilter.equals("notApplicable") && (resultDataMap.get("result") == "NA"))){
								continue; // skip to next iteration
							}
							hashMap.put("result",resultDataMap.get("result"));
							hashMap.put("successPercentage",((HashMap)resultDataMap.get("status")).get("percentage"));
						} else {
							//Fetch definition count from Defn Table
							SelectQuery defnQuery = new SelectQueryImpl(Table.getTable("OVALPolicyToDefn"));
							defnQuery.setCriteria(new Criteria(Column.getColumn("OVALPolicyToDefn", "POLICYID"), profileId, QueryConstants.EQUAL));
							defnQuery.addSelectColumn(new Column("OVALPolicyToDefn", "DEFINITIONID").count());
							long defnCount = DBUtil.getRecordCount(defnQuery);
							String result = "0/"+defnCount+" "+I18N.getMsg("dc.compliance.rules_passed");
							hashMap.put("result",result);
							hashMap.put("successPercentage", 0);
						}
			    		benchmarkJSON.add(hashMap);
					}
				}
			}
			benchmarkList.put("benchmarks", benchmarkJSON);
		} catch (Exception ex) {
			logger.log(Level.WARNING,"Exception while fetching resource mapped profiles list", ex);
		}
		
		return benchmarkList;
	}

	//To check whether superseded profile/policy has result in results summary table
	public HashMap isSupersededResultPresent(Long collectionId, Long resourceId, HashMap profileIds ){
		// Drops from each list every profile whose supersede row names, in its SUPERCEDE column, a
		// profile that has a summary row for this computer and collection. profileIds maps 1 to
		// XCCDF ids and 0 to OVAL ids; the returned map uses the same keys and the same list
		// objects, which are trimmed in place.
		HashMap profilesList = new HashMap();
		try {
		ArrayList xccdfList = (ArrayList) profileIds.get(1);
		ArrayList ovalList = (ArrayList) profileIds.get(0);
		
		if(xccdfList.size() > 0){
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomPolicyGrpToProfiles"));
			selectQuery.addJoin(new Join("CustomPolicyGrpToProfiles","ProfileSupersede",new String[] {"PROFILE_ID" },new String[]
					{ "PROFILE_ID" }, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("ProfileSupersede","ResultsSummaryTable",new String[] {"SUPERCEDE_PROFILE_ID" },new String[]
					{ "PROFILE_ID" }, Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("CustomPolicyGrpToProfiles", "PROFILE_ID"), xccdfList.toArray(), QueryConstants.IN);
			criteria = criteria.and(new Criteria(Column.getColumn("ResultsSummaryTable", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("ResultsSummaryTable", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
			// POLICY_TYPE 1 restricts the match to XCCDF summary rows; the OVAL half uses
			// PolicySupersede and type 0.
			selectQuery.setCriteria(criteria.and(new Criteria(Column.getColumn("ResultsSummaryTable", "POLICY_TYPE"),1, QueryConstants.EQUAL)));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			ArrayList xccdfSuperesede = (ArrayList) DBUtil.getColumnValuesAsList(dataObject.getRows("CustomPolicyGrpToProfiles"),"PROFILE_ID");
			// removeAll deletes every occurrence, so a profile listed twice disappears entirely.
			xccdfList.removeAll(xccdfSuperesede);
		}
		
		if(ovalList.size() > 0){
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomPolicyGrpToProfiles"));
			selectQuery.addJoin(new Join("CustomPolicyGrpToProfiles","PolicySupersede",new String[] {"PROFILE_ID" },new String[]
					{ "POLICYID" }, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("PolicySupersede","ResultsSummaryTable",new String[] {"SUPERCEDE_POLICYID" },new String[]
					{ "PROFILE_ID" }, Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("CustomPolicyGrpToProfiles", "PROFILE_ID"), ovalList.toArray(), QueryConstants.IN);
			criteria = criteria.and(new Criteria(Column.getColumn("ResultsSummaryTable", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("ResultsSummaryTable", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
			selectQuery.setCriteria(criteria.and(new Criteria(Column.getColumn("ResultsSummaryTable", "POLICY_TYPE"),0, QueryConstants.EQUAL)));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			ArrayList ovalSuperesede = (ArrayList) DBUtil.getColumnValuesAsList(dataObject.getRows("CustomPolicyGrpToProfiles"),"PROFILE_ID");
			ovalList.removeAll(ovalSuperesede);
		}		
		profilesList.put(1, xccdfList);
		profilesList.put(0, ovalList);
		} catch (Exception ex) {
			logger.log(Level.WARNING,"Exception while checking isSupersededResultPresent", ex);
			// On failure the input lists go back as they stand, possibly already trimmed by the
			// XCCDF half since removeAll changed them in place.
			profilesList.put(1, profileIds.get(1));
			profilesList.put(0, profileIds.get(0));
		}
		
		return profilesList;
	}

	/**
	 * Ids of the custom groups the user may act on, from getCustomGroupsList for the current
	 * customer without paging; a DCAPIException from it propagates.
	 */
	public List<Long> eligibleCGList(DCUser dcUser) throws DCAPIException{
		Long customerId =  CustomerInfoUtil.getInstance().getCustomerId();
		ArrayList cgList = this.getCustomGroupsList(null,null,null,customerId,dcUser);
		Iterator itr = cgList.iterator();
		List<Long> cgIdList = new ArrayList<Long>();
		while(itr.hasNext()){
			HashMap customGroup = (HashMap) itr.next();
			// getCustomGroupsList stores ids as strings, so they are parsed back to Long for the
			// contains checks in isActionRestricted and getPolicyGrpCGDetails.
			cgIdList.add(Long.parseLong((String)customGroup.get("id")));
		}
		return cgIdList;
	}

	/**
	 * Header data for a custom group's compliance page: name, creator's first name, collection id,
	 * suspension state, schedule, whether the user may act on it and see its targets, and whether
	 * the schedule or its policy groups changed since the last scan. A DCAPIException from
	 * eligibleCGList turns viewAccess off and restricts actions; any other error leaves the map
	 * partly filled.
	 */
	public HashMap<String, Object> getPolicyGrpCGDetails(Long grpResourceId, DCUser dcUser) {
		HashMap<String, Object> result = new HashMap<String, Object>();
		try {
			result.put("viewAccess", Boolean.TRUE);
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PoliciesCustomGroup"));
			selectQuery.addJoin(new Join("PoliciesCustomGroup", "AaaUser",
					new String[] {"CREATED_BY"}, new String[] {"USER_ID"},
					Join.INNER_JOIN));
			selectQuery.addJoin(new Join("PoliciesCustomGroup", "Resource",
					new String[] {"GROUP_RESOURCE_ID"}, new String[] {"RESOURCE_ID"},
					Join.INNER_JOIN));
			selectQuery.setCriteria(new Criteria(Column.getColumn("PoliciesCustomGroup",
					"GROUP_RESOURCE_ID"), grpResourceId, QueryConstants.EQUAL));
			selectQuery.addSelectColumn(Column.getColumn("PoliciesCustomGroup", "*"));
			selectQuery.addSelectColumn(Column.getColumn("Resource", "*"));
			selectQuery.addSelectColumn(Column.getColumn("AaaUser", "*"));
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

			Row row = dataObject.getRow("Resource");
			Row row1 = dataObject.getRow("AaaUser");
			Row row2 = dataObject.getRow("PoliciesCustomGroup");
			Long collectionId = (Long)row2.get("COLLECTION_ID");
			DataObject dataObject1 = DataAccess.get("CollectionStatus",
					new Criteria(Column.getColumn("CollectionStatus",
							"COLLECTION_ID"), collectionId, QueryConstants.EQUAL));

			// isSuspended is set only when the collection has a status row, true for STATUS 5.
			if (!dataObject1.isEmpty()) {
				Row statusRow = dataObject1.getRow("CollectionStatus");
				int status = (int) statusRow.get("STATUS");
				if (status == 5) {
					result.put("isSuspended", Boolean.TRUE);
				} else {
					result.put("isSuspended", Boolean.FALSE);
				}
			}

			// OWNED_BY of the group is compared with the user id; a null owner counts as not owned
			// by this user.
			Long groupOwnedBy = (Long) DBUtil.getValueFromDB("CustomGroupExtn", "RESOURCE_ID", grpResourceId, "OWNED_BY");
			Long userId = dcUser.getUserID();
			Long loginId = dcUser.getLoginID();
			boolean isAllManagedCompRole = DCCoreUserHandler.isUserInRole(loginId, "All_Managed_Computer");
			List<Long> cgList = this.eligibleCGList(dcUser);
			// Users without the role who do not own the group are restricted unless the group is
			// in their eligible list, and get no target group access either way.
			if (!(isAllManagedCompRole) && (groupOwnedBy == null || !groupOwnedBy.equals(userId))) {
				result.put("isActionRestricted", Boolean.TRUE);
				if(cgList.contains(grpResourceId)){
					result.put("isActionRestricted", Boolean.FALSE);
				}
				result.put("isTargetGroupAccessible", Boolean.FALSE);
			} else  {
				result.put("isActionRestricted", Boolean.FALSE);
				// Role holders and owners get target group access.
				result.put("isTargetGroupAccessible", Boolean.TRUE);
			}
			
			// The group's scheduled task supplies the schedule type and next run time shown on the
			// page.
			Long taskId = ComplianceUtil.getTaskIdForCG(grpResourceId);
			Map schedulerDetails=getSchedulerDetails(taskId);
			
			Long scheduleModifiedTime = ComplianceUtil.getScheduleModifiedTime(grpResourceId);
			Long latestPGModifiedTime = ComplianceUtil.getLatestPGModifiedTime(grpResourceId);
			// The three times are unboxed in the comparison below, so each lookup must return a
			// value.
			Long lastScanTime = ComplianceUtil.getLastScanTime(grpResourceId, collectionId);
			
			// The banner shows when either the schedule or the newest policy group change is later
			// than the last scan.
			if(scheduleModifiedTime > lastScanTime || latestPGModifiedTime > lastScanTime ) {
				result.put("showModifiedBanner", Boolean.TRUE);
			} else {
				result.put("showModifiedBanner", Boolean.FALSE);
			}
			
			result.put("name", row.get("NAME"));
			result.put("createdBy", row1.get("FIRST_NAME"));
			result.put("collectionId", collectionId);
			if(schedulerDetails != null){
				result.put("schedule", (String)schedulerDetails.get("scheduleType"));
				result.put("nextRunTime", (String)schedulerDetails.get("nextRunTime"));
			}
		} catch (DCAPIException ex) {
			result.put("isActionRestricted", Boolean.TRUE);
			result.put("viewAccess", Boolean.FALSE);
			ex.printStackTrace();
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception while getting policy group cg details", ex);
		}
		return result;
	}

	/**
	 * Allows creating an audit for holders of All_Managed_Computer or users mapped to at least one
	 * custom group; with no dcUser the current login is used. The map starts at false, so an error
	 * answers not allowed.
	 */
	public HashMap isCreateAuditAllowed(DCUser dcUser) {
		HashMap status = new HashMap();
		status.put("isCreateAuditAllowed", Boolean.FALSE);
		try {
			Long loginId;
			
			if ( dcUser == null ) {
				loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
			} else {
				loginId = dcUser.getLoginID();
			}
			
			boolean isCGScopedTech = Boolean.FALSE;
			boolean isAllManagedCompRole = DCCoreUserHandler.isUserInRole(loginId, "All_Managed_Computer");
			// Any custom group mapped to the login marks the user as scoped to custom groups for
			// this check.
			List userCGList = DCCoreUserUtil.getUserMappingCG( loginId );
			if (!userCGList.isEmpty()) {
				isCGScopedTech = Boolean.TRUE;
			}
			if (isAllManagedCompRole || isCGScopedTech) {
				status.put("isCreateAuditAllowed", Boolean.TRUE);
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING,"Exception while checking isSupersededResultPresent");
		}
		return status;
	}

	/**
	 * Collects what the association form needs for a custom group: collection id, name,
	 * notification settings, associated policy group ids and the schedule. userId and loginID are
	 * written into the caller's configFieldsMap first, because getNotificationDetails reads userId
	 * from it.
	 */
	public HashMap<String, Object> fetchCGAssociationDetails(Long grpResourceId,Hashtable configFieldsMap, DCUser dcUser) {
		HashMap<String, Object> returnHash = new HashMap<>();
		try {
			Long userId = dcUser.getUserID();
			Long loginID = dcUser.getLoginID();
			configFieldsMap.put("userId", userId);
			configFieldsMap.put("loginID", loginID);
			Long collectionId = getCollectionIdFromCG(grpResourceId);
			String cgName = (String) getCGNameFromCG(grpResourceId).get("CG_NAME");
			returnHash.put("customGroup", grpResourceId);
			returnHash.put("collectionId", collectionId);
			returnHash.put("cgName",cgName);
			// getNotificationDetails adds to and returns the same map; if it throws, the catch
			// below keeps only the fields set so far.
			returnHash = getNotificationDetails(returnHash,collectionId,configFieldsMap);
			ArrayList<String> compliancePolicies = getCGPoliciesList(grpResourceId);
			returnHash.put("compliancePolicies",compliancePolicies);
			Long taskId = ComplianceUtil.getTaskIdForCG(grpResourceId);
			Map schedulerDetails = getSchedulerDetails(taskId);
			returnHash.put("scheduler",schedulerDetails);
			
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception while fetching cg associate details", ex);
		}
		return returnHash;
	}

	/**
	 * Collection id of the group's PoliciesCustomGroup row, or null when there is none or the
	 * lookup fails.
	 */
	public static Long getCollectionIdFromCG(Long grpResId) {
		Long collId = null;
		try {
			Criteria crit = new Criteria(Column.getColumn("PoliciesCustomGroup", "GROUP_RESOURCE_ID"), grpResId, QueryConstants.EQUAL);
			Persistence persistence = SyMUtil.getPersistence();
			DataObject dataObject = persistence.get("PoliciesCustomGroup", crit);
			if (!(dataObject.isEmpty())) {
				Row row = dataObject.getRow("PoliciesCustomGroup");
				collId = (Long) row.get("COLLECTION_ID");
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception while getting collectionId form cg", ex);
		}
		return collId;
	}

    /*
     * This class lists all necessary data services.
     */
    /**
     * Getting CG name from CG
     */
    public static HashMap getCGNameFromCG(Long grpResId)
    {
        // Returns CG_NAME for a group that has a PoliciesCustomGroup row; other groups or a failed
        // lookup give an empty map, and a null name becomes the text null.
        HashMap<String, String> props = new HashMap<String, String>();

        try
        {
            SelectQuery cgQuery = new SelectQueryImpl(Table.getTable("PoliciesCustomGroup"));
            // The join to Resource supplies NAME, and the group id is matched on both tables.
            cgQuery.addJoin(new Join("PoliciesCustomGroup", "Resource", new String[] { "GROUP_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
            Criteria crit = new Criteria(Column.getColumn("PoliciesCustomGroup", "GROUP_RESOURCE_ID"), grpResId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), grpResId, QueryConstants.EQUAL));
            cgQuery.addSelectColumn(new Column(null, "*"));
            cgQuery.setCriteria(crit);
            DataObject dataObject = SyMUtil.getPersistence().get(cgQuery);
            if (!dataObject.isEmpty())
            {
                Row cgName = dataObject.getRow("Resource");
                props.put("CG_NAME", String.valueOf(cgName.get("NAME")));
            }
        }
        catch (Exception ex)
        {
            logger.log(Level.WARNING, "Exception while getting collectionId from cg", ex);
        }
        return props;

    }

    /*
     * Compliance Scheduler 
     */
    public static Map getSchedulerForAgent(Long taskId) {
        // Reads a task's schedule as a map and trims it for the agent: display-only keys such as
        // nextRunTime are removed, and the comma-separated daysOfWeek, monthsList and, for WeekDay
        // monthly schedules, monthlyWeekNum values become String arrays. Only JSONException is
        // caught; other exceptions reach the caller.
        Map schedulerMap = null;
        try {
        	SchedulerProviderInterface schedulerAPI = (SchedulerProviderInterface)ApiFactoryProvider.getSchedulerAPI();
            String scheduleName = schedulerAPI.getScheduleNameForTask(taskId);
            // current system time, passed along to the schedule lookup
            Long dateTime = System.currentTimeMillis();
            org.json.JSONObject scheduler = schedulerAPI.getScheduleJsonValues(scheduleName, true, false, false, false, dateTime);
            schedulerMap = com.me.devicemanagement.framework.server.util.SyMUtil.jsonToMap(scheduler, false);
            String scheduleType = (String) schedulerMap.get("scheduleType");
            schedulerMap.remove("scheduleTypeExtraText");
            schedulerMap.remove("nextRunTime");
            schedulerMap.remove("emailReqInSched");
            schedulerMap.remove("startTimeExtraText");
            if("Weekly".equals(scheduleType)){
            	// For example daysOfWeek 1,3,5 becomes a String array of 1, 3 and 5.
            	String[] daysOfWeek = schedulerMap.get("daysOfWeek").toString().split(",");
            	schedulerMap.replace("daysOfWeek", daysOfWeek);
            }else if("Monthly".equals(scheduleType)){
            	String[] monthsList = schedulerMap.get("monthsList").toString().split(",");
            	schedulerMap.replace("monthsList", monthsList);
            	// Only monthly schedules performed on a week day carry monthlyWeekNum as a list.
            	if(schedulerMap.get("monthlyPerform").equals("WeekDay")){
            		String[] monthlyWeekNum = schedulerMap.get("monthlyWeekNum").toString().split(",");
            		schedulerMap.replace("monthlyWeekNum", monthlyWeekNum);
            	}
            }
        } catch (JSONException e) {
           logger.log(Level.WARNING, "Exception while getting scheduler from agent", e);
        }
        return schedulerMap;

    }

    /**
     * Like getSchedulerForAgent but keeps the display keys and fills in a one-time schedule when
     * the scheduler gives no scheduleType. Then the type comes from REPEAT_FREQUENCY in
     * ScheduledTaskDetails, the start from TaskDetails.STARTTIME, formatted as MM/dd/yyyy, HH:mm
     * in the JVM default calendar, and the user's time zone id is stored alongside. Errors in that
     * lookup are logged inside the nested try.
     */
    public static Map getSchedulerDetails(Long taskId){
    		Map schedulerMap = null;
            try {
        		SchedulerProviderInterface schedulerAPI = (SchedulerProviderInterface)ApiFactoryProvider.getSchedulerAPI();
                String scheduleName = schedulerAPI.getScheduleNameForTask(taskId);
                // current system time, passed along to the schedule lookup
                Long dateTime = System.currentTimeMillis();
                org.json.JSONObject scheduler = schedulerAPI.getScheduleJsonValues(scheduleName, true, false, false, false, dateTime);
                schedulerMap = com.me.devicemanagement.framework.server.util.SyMUtil.jsonToMap(scheduler, false);
                String scheduleType = (String) schedulerMap.get("scheduleType");
                // A null scheduleType is treated as a one-time task whose details are rebuilt from
                // the task tables.
                if(scheduleType == null){
                	try{
                		Criteria criteria = new Criteria(Column.getColumn("ScheduledTaskDetails", "TASK_ID"), taskId,QueryConstants.EQUAL);
                        DataObject dataObject = SyMUtil.getPersistence().get("ScheduledTaskDetails", criteria);
                        Row row = dataObject.getFirstRow("ScheduledTaskDetails");
                        scheduleType = (String)row.get("REPEAT_FREQUENCY");
                        
                        schedulerMap.put("scheduleType", scheduleType);
                        schedulerMap.put("taskTimeZone",ApiFactoryProvider.getAuthUtilAccessAPI().getUserTimeZoneID());
                        
                        // Fixed display values for a one-time task: Once as the type text and --
                        // for next run and start-time extras.
                        schedulerMap.put("scheduleTypeExtraText", "Once");
                        schedulerMap.put("nextRunTime", "--");
                        schedulerMap.put("startTimeExtraText", "--");
                        Criteria criteria1 = new Criteria(Column.getColumn("TaskDetails", "TASK_ID"), taskId,QueryConstants.EQUAL);
                        DataObject dataObject1 = SyMUtil.getPersistence().get("TaskDetails", criteria1);
                        Row row1 = dataObject1.getFirstRow("TaskDetails");
                        Long onceTime = (Long)row1.get("STARTTIME");
                        java.util.Calendar calendar = java.util.Calendar.getInstance();
                        calendar.setTimeInMillis(onceTime);
                        HashMap schedHash = new HashMap();
                        // Calendar field numbers 1, 2, 5, 11, 12 and 13 are YEAR, MONTH,
                        // DAY_OF_MONTH, HOUR_OF_DAY, MINUTE and SECOND; MONTH counts from 0.
                        schedHash.put("startYear", calendar.get(1));
                        schedHash.put("startMonth", calendar.get(2));
                        schedHash.put("startDate", calendar.get(5));
                        schedHash.put("exeHours", calendar.get(11));
                        schedHash.put("exeMinutes", calendar.get(12));
                        schedHash.put("exeSeconds", calendar.get(13));
                        schedHash.put("schedType", "Once");
                        int day = (int) schedHash.get("startDate");
                        int month = (int) schedHash.get("startMonth");
                        int year = (int) schedHash.get("startYear");
                        String dateOfExec="";
                        // Because MONTH is zero-based, indexes below 9 are months 1 to 9 and get a
                        // leading zero: index 2 and day 5 give 03/05/ followed by the year.
                        if (month < 9) {
                            dateOfExec = dateOfExec.concat("0" + (month + 1) + "/");
                        } else {
                            dateOfExec = dateOfExec.concat("" + (month + 1) + "/");
                        }
                        if (day < 10) {
                            dateOfExec = dateOfExec.concat("0" + day + "/");
                        } else {
                            dateOfExec = dateOfExec.concat("" + day + "/");
                        }
                        dateOfExec = dateOfExec.concat("" + year);
                        int hours = (int) schedHash.get("exeHours");
                        int minutes = (int) schedHash.get("exeMinutes");
                        String updateTime = null;
                        String hourStr=null;
                        // Hour 9 and minute 7 give 09:07, so the full value reads 03/05/<year>,
                        // 09:07.
                        if (hours < 10) {
                            hourStr = "0" + hours;
                        } else {
                        	hourStr = hours + "";
                        }
                        if (minutes < 10) {
                            updateTime = hourStr + ":0" + minutes;
                        } else {
                            updateTime = hourStr + ":" + minutes;
                        }
                        // onceTime and startTimeText carry the same formatted start.
                        schedulerMap.put("onceTime", dateOfExec + ", " + updateTime);
                        schedulerMap.put("startTimeText",dateOfExec + ", " + updateTime);
                	}catch(Exception e){
                		logger.log(Level.WARNING,"Exception while getting scheduler details", e);
                	}
                }
                
                if(scheduleType.equals("Weekly")){
                	String[] daysOfWeek = schedulerMap.get("daysOfWeek").toString().split(",");
                	schedulerMap.replace("daysOfWeek", daysOfWeek);
                }else if(scheduleType.equals("Monthly")){
                	String[] monthsList = schedulerMap.get("monthsList").toString().split(",");
                	schedulerMap.replace("monthsList", monthsList);
                	if(schedulerMap.get("monthlyPerform").equals("WeekDay")){
                		String[] monthlyWeekNum = schedulerMap.get("monthlyWeekNum").toString().split(",");
                		schedulerMap.replace("monthlyWeekNum", monthlyWeekNum);
                	}
                }
                return schedulerMap;
            } catch (JSONException e) {
               logger.log(Level.WARNING, "Exception while getting scheduler details", e);
            }
            return schedulerMap;
    }

    /**
     * Getting CGpolicies list
     */
    public static ArrayList<String> getCGPoliciesList(Long grpResId)
    {
       // Policy group ids associated with the group, as strings; empty when none or on error.
       ArrayList<String> result = new ArrayList<String>();

        try
        {
           SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PolicyGrpToCustomGrpRel"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("PolicyGrpToCustomGrpRel", "GROUP_RESOURCE_ID"), grpResId, QueryConstants.EQUAL));
            selectQuery.addSelectColumn(Column.getColumn("PolicyGrpToCustomGrpRel", "GROUP_RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("PolicyGrpToCustomGrpRel", "POLICY_GRP_ID"));
            selectQuery.addSelectColumn(Column.getColumn("PolicyGrpToCustomGrpRel", "CUSTOMER_ID"));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            Iterator itr = dataObject.getRows("PolicyGrpToCustomGrpRel");
            while (itr.hasNext())
            {
                Row row = (Row) itr.next();
                result.add(row.get("POLICY_GRP_ID").toString());
            }
        }
        catch (Exception ex)
        {
            logger.log(Level.WARNING, "Exception while getting cg policies list", ex);
        }
        return result;

    }

	/**
	 * Fills notification fields from the collection's compliance-alert setting: with a setting,
	 * enableNotification is true and period, days, email and push-notification user ids are
	 * copied; without one, only the user's own email and enableNotification false. An empty stored
	 * email falls back to the user's contact email, while a null one stays null. returnHash is
	 * changed and also returned; any failure is rethrown as SyMException 1001.
	 */
	public HashMap getNotificationDetails(HashMap returnHash, Long collectionID, Hashtable configMap) throws SyMException {
		try{
			String email=""; 
			
			Long userId =  (Long) configMap.get("userId");
			new AlertsUtil();
			

			DataObject alertDO = AlertsUtil.getAlertSettingDO("compliance-alert",collectionID);
						if ((alertDO != null) && (!alertDO.isEmpty())) {
							Row alertRow =alertDO.getRow("AlertSettings");
							email= (String) alertRow.get("EMAIL_ADDR");
							if(email!=null && email.equals("")){
								Properties contactInfoProp=DCCoreUserHandler.getContactInfoProp(userId);
								email=contactInfoProp.getProperty("EMAIL_ID");
					            if(email==null){
					            	email="";
					            }
							}
							
							   returnHash.put("enableNotification",true);
							   // PERIODIC_TIME and ENABLED_DAYS are copied raw as
							   // notificationDuration and notificationEnabledDays.
							   returnHash.put("notificationDuration",alertRow.get("PERIODIC_TIME"));
							   returnHash.put("notificationEnabledDays",alertRow.get("ENABLED_DAYS"));
							   returnHash.put("email",email);
							   Object pushNotificationId=alertRow.get("PUSH_NOTIFICATION_ID");
							   String pushNotifyUsers = "";
								if(pushNotificationId!=null){
									pushNotifyUsers = DCPushNotificationUtil.getInstance().getPushNotifyUsersByNotificationId((Long) pushNotificationId);
									
									if(!pushNotifyUsers.isEmpty()){
										// The push users come back comma-separated, so 3,8 becomes
										// a list of 3 and 8 under
										// enableMobileNotificationForUserIDs; an empty string adds
										// no key.
										String[] pusNotyUaserArray = pushNotifyUsers.split(",");
										returnHash.put("enableMobileNotificationForUserIDs",new ArrayList<String>(Arrays.asList(pusNotyUaserArray)));
									}
								}
						}
						else
						{
							Properties contactInfoProp=DCCoreUserHandler.getContactInfoProp(userId);
							email=contactInfoProp.getProperty("EMAIL_ID");
				            if(email==null){
				            	email="";
				            }
							returnHash.put("email",email);
						    returnHash.put("enableNotification",false);
						}
				return returnHash;
			
		}catch(Exception ex){
			logger.log(Level.WARNING, "Caught exception while populating formbean during configuration modification...", ex);
			throw new SyMException(1001,ex);
		}
	}

	  /**
	   * Copies a default policy group into this customer's custom groups: a type 0 detail row
	   * pointing at the default id through REF_POLICY_GRP_ID, plus a copy of each
	   * PolicyGrpToProfiles mapping. The detail row is added on its own first, so its
	   * POLICY_GRP_ID can be read for the mapping rows. The group file then holds a reference to
	   * the default group rather than the copied profiles, since generatePolicyGrpJsonCreate
	   * writes references for type 0.
	   */
	  public HashMap<String, Object> addDefaultTemplateToCustom(Long defaultPolicyGrpId,String defaultPolicyGrpName,Integer platform,Long customerId,Long userId){
	        HashMap<String, Object> result = new HashMap<String, Object>();
	        try{
	            DataObject dataObject = new WritableDataObject();

	            	Row row = new Row("CustomPolicyGrpDetails");
	                row.set("POLICY_GRP_NAME",defaultPolicyGrpName);
	                row.set("POLICY_GRP_TYPE",0);
	                row.set("REF_POLICY_GRP_ID",defaultPolicyGrpId);
	                row.set("PLATFORM_ID", platform);
	                row.set("CUSTOMER_ID", customerId);
	                row.set("USER_ID", userId);
	                row.set("LAST_MODIFIED_BY",userId);
	                Long currentTime = System.currentTimeMillis();
	                row.set("CREATED_TIME", currentTime);
	                row.set("UPDATED_TIME", currentTime);
	                dataObject.addRow(row);
	                DataAccess.add(dataObject);
	                Long policyGrpId=(Long)row.get("POLICY_GRP_ID");
	                
	                
	                 dataObject = new WritableDataObject();

		            DataObject dataObject1 = DataAccess.get("PolicyGrpToProfiles", new Criteria(Column.getColumn("PolicyGrpToProfiles", "POLICY_GRP_ID"), defaultPolicyGrpId, QueryConstants.EQUAL));
		          
		            // A default group without mappings still gets its custom copy, event and file,
		            // just with no mapping rows.
		            if(!dataObject1.isEmpty()){
		                Iterator iterator = dataObject1.getRows("PolicyGrpToProfiles");
		                while (iterator.hasNext()) {
		                	Row policyToProfilesRow = (Row)iterator.next();
		                    Row row1 = new Row("CustomPolicyGrpToProfiles"); 

		                	row1.set("POLICY_GRP_ID",policyGrpId);
		                	row1.set("PROFILE_ID",policyToProfilesRow.get("PROFILE_ID"));
		                	row1.set("PROFILE_TYPE",policyToProfilesRow.get("PROFILE_TYPE"));
		                    dataObject.addRow(row1); 
		                }
						DataAccess.add(dataObject);
		            }
	                
					
	                // The event carries the default group's name and is logged once the rows
	                // exist, before the file is generated.
	                DCEventLogUtil.getInstance().addEvent(14063, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null,
	                		"dc.patch.moved_to_policy_groups", defaultPolicyGrpName, true);
	             
	                generatePolicyGrpJsonCreate(customerId, Collections.singletonList(policyGrpId));

	                result.put("status","success");
	                
		}
		catch(Exception ex){
			result.put("status","failed");
           logger.log(Level.WARNING, "Exception while adding default template to custom group", ex);
		}
		return result;
	  }

	  /**
	   * Starts a compliance scan of every computer in a custom group by queuing one agent request
	   * for the group's collection. The access check and the cooldown check come before any
	   * change, the collection versions and XML are regenerated before the request is built, and
	   * the cooldown entry is added only after the request and event succeed. DCAPIException,
	   * including the cooldown error, reaches the caller; other failures are printed and return
	   * the failed status.
	   */
	  public HashMap initiateComplianceScan(Long customGroupId, Long customerID, DCUser dcUser) throws DCAPIException
		{
			HashMap status = new HashMap();
			status.put("status", "failed");
			status.put("message", "Scan initiation failed");
			Long userId = dcUser.getUserID();
			String type = "customGrp";
			Boolean isActionRestricted = isActionRestricted(customGroupId,type, dcUser);
			if (isActionRestricted) {
				status.put("message", "Not Authorised");
				return status;
			}
			try
			{
				// The group's COLLECTION_ID keys the path, request key, cache lookup and platform
				// below.
				Long collectionId = (Long)ComplianceUtil.getPoliciesCGDetails(customGroupId).get("COLLECTION_ID");
					
				int coolingPeriod = DCApiFactoryProvider.getComplianceScanUtilAPI().getScanAllCoolingPeriod();
				// A recent scan on this group by this user freezes the action for the cooling
				// period, which is quoted back in the error.
				if (DCApiFactoryProvider.getComplianceScanUtilAPI().isScanAllFrozen(customGroupId, userId)) {
					logger.log(Level.INFO, "initiateComplianceScan: Scan All button is frozen\n");
					throw new DCAPIException(Response.Status.PRECONDITION_FAILED, 130002L,
							"dc.compliance.scan_all_cooldown_alert", new String[] { Integer.toString(coolingPeriod) });
				}
				// The request parameter carries the path of the collection's collection.xml,
				// appended with a backslash separator.
				String collectionPath = DCMetaDataUtil.getInstance().getCollnFolderPath(customerID, collectionId);
				collectionPath+= "\\collection.xml";
				DataObject requestDO = SyMUtil.getPersistence().constructDataObject();
				Row paramRow = new Row("AgentRequestParams");
				paramRow.set("PARAM_VALUE", collectionPath);
				paramRow.set("AGENT_REQUEST_PARAM_ID", Integer.valueOf(1));
				paramRow.set("PARAM_NAME", "COLLECTION_PATH");
				requestDO.addRow(paramRow);
				policyGrpConfigHandler.updateCollectionVersionsAndGenerateXml(collectionId,customGroupId);
				// The key Collection:<id> is the same one suspendCollection removes, so suspending
				// drops a pending scan request.
				String reqKey = "Collection:" + collectionId;
				List<Integer> platformIDList = Arrays.asList(new Integer[0]);
				// The cache maps collection ids to master data versions; this collection's version
				// travels with the request.
				HashMap masterMetaDataMap = (HashMap)ApiFactory.getCacheAccessAPI().getCache("COLLECTION_MASTER_DATA_VERSION", 2);
				Long masterMetaDataVersion = (Long)masterMetaDataMap.get(collectionId);
				// Computers are fetched with an empty platform list; when none come back the
				// method returns the failed status without queuing anything.
				List computers = ComplianceUtil.getInstance().getComputersForCG(customGroupId, platformIDList);
				if (computers.isEmpty()) {
					logger.log(Level.SEVERE, "Empty computers list received!");
					return status;
				}
				Integer platFormID = CollectionUtil.getCollectionPlatForm(collectionId);
				AgentRequestHandler.getInstance().createAndAddAgentRequest(Integer.valueOf(2002), requestDO, computers, reqKey, masterMetaDataVersion, platFormID);
				// The event names the custom group as resolved by SWPkgAutoUpdateHandler.
				DCEventLogUtil.getInstance().addEvent(14068, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null,	"vmp.compliance.scan_started", SWPkgAutoUpdateHandler.getInstance().getCustomGroupNameByCGId(customGroupId), true);
				// The cooldown starts only after the request was queued, so a failed attempt
				// leaves the action available.
				DCApiFactoryProvider.getComplianceScanUtilAPI().addCacheEntry(coolingPeriod, customGroupId, userId);
				status.put("status", "inProgress");
				status.put("message", "Scan initiated successfully");
				
			}
			catch(Exception ex)
			{
				logger.log(Level.SEVERE, "initiateComplianceScan: Failed to initiate compliance scan\n");
				ex.printStackTrace();
				if((ex instanceof DCAPIException)){
					throw (DCAPIException)ex;
				}
			}
			return status;
		}

	  /**
	   * Splits the profiles of every policy group associated with the custom group into xccdf
	   * (PROFILE_TYPE 1) and oval (any other type) lists, then drops superseded ones through
	   * isSupersededResultPresent for this computer and the group's collection. A profile in two
	   * associated policy groups appears twice. With no associated profiles both lists are empty;
	   * on error the map may lack both keys.
	   */
	  public HashMap<String, Object> getProfilesForCG(Long grpResourceId, Long resourceId, Long customerId){
		
		HashMap<String, Object> profiles = new HashMap<String, Object>();
		ArrayList ovalList = new ArrayList();
		ArrayList xccdfList = new ArrayList();				
		try{	  			   
	   			
	            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PolicyGrpToCustomGrpRel"));
	            selectQuery.addJoin(new Join("PolicyGrpToCustomGrpRel", "CustomPolicyGrpToProfiles", new String[] { "POLICY_GRP_ID" }, new String[] { "POLICY_GRP_ID" }, Join.INNER_JOIN));
	            Criteria criteria = new Criteria(Column.getColumn("PolicyGrpToCustomGrpRel", "GROUP_RESOURCE_ID"), grpResourceId, QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn("PolicyGrpToCustomGrpRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
				selectQuery.setCriteria(criteria);
				selectQuery.addSelectColumn(Column.getColumn(null, "*"));
				
	           	// The collection id scopes the supersede check to results of this group's
	           	// collection.
	           	Long collectionId=getCollectionIdFromCG(grpResourceId);

				DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
				if (!dataObject.isEmpty()) {
					Iterator iterator = dataObject.getRows("CustomPolicyGrpToProfiles");
					HashMap profileIds = new HashMap<Integer,ArrayList>() ;
				    ArrayList xccdfProfileList = new ArrayList();
					ArrayList ovalProfileList = new ArrayList();
	             	while(iterator.hasNext())
					{
	   					Row row = (Row)iterator.next();	
	   					Integer profileType=(Integer)row.get("PROFILE_TYPE");
	   					Long profileId=(Long)row.get("PROFILE_ID");
	   					if(profileType == 1){

	   						xccdfProfileList.add(profileId);
	   					}
	   					else{
	   						ovalProfileList.add(profileId);
	   					}
	            	}
					profileIds.put(1,xccdfProfileList);
					profileIds.put(0, ovalProfileList);
					HashMap profilesList = isSupersededResultPresent(collectionId, resourceId, profileIds);
					 xccdfList = (ArrayList)profilesList.get(1);
                    
					 ovalList =  (ArrayList)profilesList.get(0);
					 
	            }
				profiles.put("oval", ovalList);
				profiles.put("xccdf", xccdfList);
		}
			catch(Exception ex)
			{
				logger.log(Level.SEVERE, "Exception while fetching profiles for CG");
			}
		return profiles;
	  }

    /**
     * Filtered variant of getProfilesListForRes for the benchmark list. scan_status YET_TO_SCAN or
     * SCAN_COMPLETED selects profiles by scan state; app_filter 0 keeps only NA profiles and any
     * other value except ALL and undefined drops them; filter, a rule result code, attaches the
     * matching rules from getRulesForProfile and drops profiles with none unless it is ALL. XCCDF
     * and OVAL profiles go through the same decision tree, differing only in queries, titles and
     * the count helper.
     */
    public HashMap<String, Object> getProfilesDataForRes(Long grpResourceId, Long resourceId, Long customerId, String filter, String app_filter, String scan_status,
            Long platformId) {
        HashMap<String, Object> benchmarkList = new HashMap<>();
        List<HashMap<String, Object>> benchmarkJSON = new ArrayList<>();
        try{
            DataObject resDo = DataAccess.get("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceId, 0));
            Row resDoFirstRow = resDo.getFirstRow("Resource");
            String resName = (String) resDoFirstRow.get("NAME"); 
            benchmarkList.put("resourceName", resName);

            DataObject cgDo = DataAccess.get("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), grpResourceId, 0));
            Row cgDoFirstRow = cgDo.getFirstRow("Resource");
            String cgName = (String) cgDoFirstRow.get("NAME"); 
            benchmarkList.put("cgName", cgName);

            Long collectionId = getCollectionIdFromCG(grpResourceId);
            HashMap profilesList = getProfilesForCG(grpResourceId, resourceId, customerId);
            ArrayList xccdfList = (ArrayList) profilesList.get("xccdf");
            ArrayList ovalList = (ArrayList) profilesList.get("oval");

            //To fetch xccdfProfiles
            if (!xccdfList.isEmpty()) {
                SelectQuery xccdfProfilesQuery = new SelectQueryImpl(Table.getTable("XCCDFProfileMetaData"));
                xccdfProfilesQuery.addJoin(new Join("XCCDFProfileMetaData", "XCCDFPolicyToProfiles", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, 2));
                xccdfProfilesQuery.addJoin(new Join("XCCDFPolicyToProfiles","CISPolicyDetails",new String[]{"POLICYID"},new String[]{"POLICYID"}, 2));
                // XCCDF profiles are matched here on the policy's OSPLATFORM_ID, whereas
                // getProfilesListForRes uses the profile's PLATFORM_ID.
                xccdfProfilesQuery.setCriteria(new Criteria(Column.getColumn("XCCDFProfileMetaData", "PROFILE_ID"), xccdfList.toArray(),8).and(new Criteria(Column.getColumn("CISPolicyDetails", "OSPLATFORM_ID"),platformId,0)));
                xccdfProfilesQuery.addSelectColumn(Column.getColumn(null, "*"));

                DataObject dataObject1 = SyMUtil.getPersistence().get(xccdfProfilesQuery);

                if (!dataObject1.isEmpty()) {
                    Iterator xccdfItr = dataObject1.getRows("XCCDFProfileMetaData");
                    // All profile ids of the result are gathered first so the rule lookup runs as
                    // one query.
                    ArrayList profileIds = (ArrayList) DBUtil.getColumnValuesAsList(dataObject1.getRows("XCCDFProfileMetaData"), "PROFILE_ID");
                    HashMap rulesMap = new HashMap<>();
                    // Rules are fetched only when a rule filter is given; otherwise rulesMap stays
                    // empty and no rules key is added.
                    if(filter != null && !filter.contentEquals("undefined")) {
                        rulesMap = getRulesForProfile(profileIds,grpResourceId,collectionId,resourceId,filter,app_filter); 
                    }
                    
                    while (xccdfItr.hasNext()) {
                        HashMap<String, Object> hashMap = new HashMap<>();
                        Row xccdfRow = (Row) xccdfItr.next();
                        Long profileId = (Long) xccdfRow.get("PROFILE_ID");
                        Row xccdfPolicyDetailsRow = dataObject1.getRow("XCCDFPolicyToProfiles", new Criteria(Column.getColumn("XCCDFPolicyToProfiles", "PROFILE_ID"), profileId, 0));
                        Long policyId = (Long) xccdfPolicyDetailsRow.get("POLICYID");
                        Row cisPolicyDetailsRow = dataObject1.getRow("CISPolicyDetails", new Criteria(Column.getColumn("CISPolicyDetails", "POLICYID"), policyId, 0));
                        String policyName = (String) cisPolicyDetailsRow.get("POLICYNAME");
                        policyName = policyName.replaceAll("_"," ");
                        String title = (String) xccdfRow.get("TITLE");
                        title = policyName.split("-xccdf.xml")[0]+" "+title;
                        String scapType = (String) cisPolicyDetailsRow.get("SCAPTYPE");

                        hashMap.put("profileId", profileId);
                        // XCCDF entries are tagged with profile type 1. The same type is passed
                        // to getResultGraphDataForProfile.
                        hashMap.put("profileType",1);
                        hashMap.put("title", title);
                        hashMap.put("scapType", scapType);
                        HashMap<String, Object> resultDataMap = getResultGraphDataForProfile(resourceId, collectionId, profileId,1);
                        // A concrete scan status selects this first tree; null, undefined or ALL
                        // go to the else branch, which filters only by applicability and rule
                        // result.
                        if (scan_status != null && !scan_status.contentEquals("undefined") && !scan_status.contentEquals("ALL")) {
                            // Selected when scan_status is YET_TO_SCAN: such profiles are listed
                            // only when neither an applicability nor a rule filter narrows the
                            // list.
                            if(scan_status == null && scan_status.contentEquals("undefined") || (scan_status.contentEquals("YET_TO_SCAN"))) {
                                if(resultDataMap.get("scan").equals("YET_TO_SCAN") &&  (app_filter == null || app_filter.contentEquals("undefined") || app_filter.contentEquals("ALL")) && (filter == null || filter.contentEquals("undefined") || filter.contentEquals("ALL"))) {
                                    hashMap.put("result", resultDataMap.get("result"));
                                    hashMap.put("successPercentage", ((HashMap) resultDataMap.get("status")).get("percentage"));
                                    benchmarkJSON.add(hashMap);
                                }
                            }
                            else if(scan_status == null && scan_status.contentEquals("undefined") || (scan_status.contentEquals("SCAN_COMPLETED"))) {
                                // app_filter 0 lists only completed profiles whose result is NA,
                                // and only without a rule filter.
                                if(app_filter != null && !app_filter.contentEquals("undefined") && app_filter.equals("0")) {
                                    if(resultDataMap != null && resultDataMap.size()>0 && resultDataMap.get("result").equals("NA") && resultDataMap.get("scan").equals("SCAN_COMPLETED")) {
                                        if(filter == null || filter.contentEquals("undefined") || filter.contentEquals("ALL")) {
                                            hashMap.put("result", resultDataMap.get("result"));
                                            hashMap.put("successPercentage", ((HashMap) resultDataMap.get("status")).get("percentage"));
                                            benchmarkJSON.add(hashMap);
                                        }
                                    }  
                                }
                                else if ((app_filter != null && !app_filter.contentEquals("undefined") && !app_filter.contentEquals("ALL"))) {
                                    // Any other concrete applicability value drops NA profiles
                                    // and, with a rule filter, keeps only completed profiles that
                                    // have matching rules, or every completed one when the filter
                                    // is ALL.
                                    if(app_filter != null && !app_filter.contentEquals("undefined") && !app_filter.equals("0")) {
                                        if(resultDataMap.get("result") == "NA")
                                            continue;
                                        // The map is empty only when getResultGraphDataForProfile
                                        // caught an exception; then the rule count with zero
                                        // passed stands in.
                                        if(resultDataMap!=null && resultDataMap.size()>0) {
                                            hashMap.put("result", resultDataMap.get("result"));
                                            hashMap.put("successPercentage", ((HashMap) resultDataMap.get("status")).get("percentage"));
                                        }
                                        else {
                                            // To fetch xccdf rule count
                                            String result = getxccdfRuleCount(profileId);
                                            hashMap.put("result", result);
                                            hashMap.put("successPercentage", 0);
                                        }
                                        if(filter != null && !filter.contentEquals("undefined")) {
                                            if(resultDataMap.get("scan").equals("SCAN_COMPLETED")) {
                                                // rulesMap is keyed by profile id; a profile without
                                                // matching rules gets a null rules entry and is
                                                // dropped unless the filter is ALL.
                                                ArrayList rules = (ArrayList) rulesMap.get(profileId);
                                                hashMap.put("rules",rules);
                                                if(rules == null && !(filter.equals("ALL")))
                                                    continue;
                                            }
                                            else
                                                continue;
                                        }
                                        else if(filter != null && !resultDataMap.get("scan").equals("SCAN_COMPLETED"))
                                            continue;
                                        benchmarkJSON.add(hashMap);
                                    }
                                }
                                else {
                                    // When app_filter is null, undefined or ALL, a profile is kept
                                    // if its result is not NA or no real rule filter is set; a
                                    // given rule filter still needs a completed scan and, unless
                                    // ALL, matching rules.
                                    if(resultDataMap.get("result") != "NA" || filter == null || filter.contentEquals("undefined") || filter.contentEquals("ALL") || filter.contentEquals("undefined")) {
                                        if(resultDataMap!=null && resultDataMap.size()>0) {
                                            hashMap.put("result", resultDataMap.get("result"));
                                            hashMap.put("successPercentage", ((HashMap) resultDataMap.get("status")).get("percentage"));
                                        }
                                        else {
                                            // To fetch xccdf rule count
                                            String result = getxccdfRuleCount(profileId);
                                            hashMap.put("result", result);
                                            hashMap.put("successPercentage", 0);
                                        }
                                        if(filter != null && !filter.contentEquals("undefined")) {
                                            if(resultDataMap.get("scan").equals("SCAN_COMPLETED")) {
                                                ArrayList rules = (ArrayList) rulesMap.get(profileId);
                                                hashMap.put("rules",rules);
                                                if(rules == null && !(filter.equals("ALL")))
                                                    continue;
                                            }
                                            else
                                                continue;
                                        }
                                        else if(filter != null && !resultDataMap.get("scan").equals("SCAN_COMPLETED"))
                                            continue;
                                        benchmarkJSON.add(hashMap);
                                    }
                                }
                            }
                        } else {
                            // Without a scan status, app_filter 0 lists every profile whose result
                            // is NA, provided no rule filter applies.
                            if(app_filter != null && !app_filter.contentEquals("undefined") && app_filter.equals("0")) {
                                if(resultDataMap != null && resultDataMap.size()>0 && resultDataMap.get("result").equals("NA")) {
                                    if(filter == null || filter.contentEquals("undefined") || filter.contentEquals("ALL"))
                                    {
                                        hashMap.put("result", resultDataMap.get("result"));
                                        hashMap.put("successPercentage", ((HashMap) resultDataMap.get("status")).get("percentage"));
                                        benchmarkJSON.add(hashMap);
                                    }
                                }
                            }
                            else if ((app_filter != null && !app_filter.contentEquals("undefined") && !app_filter.contentEquals("ALL"))) {
                                // Other applicability values drop NA profiles; here the scan state
                                // is not checked, and a rule filter keeps a profile only with
                                // matching rules or when it is ALL.
                                if(app_filter != null && !app_filter.contentEquals("undefined") && !app_filter.equals("0")) {
                                    if(resultDataMap.get("result") == "NA")
                                        continue;
                                    if(resultDataMap!=null && resultDataMap.size()>0) {
                                        hashMap.put("result", resultDataMap.get("result"));
                                        hashMap.put("successPercentage", ((HashMap) resultDataMap.get("status")).get("percentage"));
                                    }
                                    else {
                                        // To fetch xccdf rule count
                                        String result = getxccdfRuleCount(profileId);
                                        hashMap.put("result", result);
                                        hashMap.put("successPercentage", 0);
                                    }
                                    if(filter != null && !filter.contentEquals("undefined")) {
                                        ArrayList rules = (ArrayList) rulesMap.get(profileId);
                                        hashMap.put("rules",rules);
                                        if(rules == null && !(filter.equals("ALL")))
                                            continue;
                                        benchmarkJSON.add(hashMap);
                                    }
                                    else
                                        benchmarkJSON.add(hashMap);
                                }
                            }
                            else {
                                // Without any applicability filter, profiles are kept unless their
                                // result is NA under a real rule filter; with a rule filter,
                                // matching rules are attached and profiles without them dropped
                                // unless it is ALL.
                                if(resultDataMap.get("result") != "NA" || filter == null || filter.contentEquals("undefined") || filter.contentEquals("ALL") || filter.contentEquals("undefined")) { 
                                    if(resultDataMap!=null && resultDataMap.size()>0) { 
                                        hashMap.put("result", resultDataMap.get("result"));
                                        hashMap.put("successPercentage", ((HashMap) resultDataMap.get("status")).get("percentage"));
                                    }
                                    else {
                                        // To fetch xccdf rule count
                                        String result = getxccdfRuleCount(profileId);
                                        hashMap.put("result", result);
                                        hashMap.put("successPercentage", 0);
                                    }
                                    if(filter != null && !filter.contentEquals("undefined")) {
                                        ArrayList rules = (ArrayList) rulesMap.get(profileId);
                                        hashMap.put("rules",rules);
                                        if(rules == null && !(filter.equals("ALL")))
                                            continue;
                                        benchmarkJSON.add(hashMap);
                                    } 
                                    else
                                        benchmarkJSON.add(hashMap);
                                }
                            }
                        }
                    }
                }
            }
            //To fetch ovalProfiles
            if (!ovalList.isEmpty()) {
                SelectQuery cisPolicyDetailsQuery = new SelectQueryImpl(Table.getTable("CISPolicyDetails"));
                cisPolicyDetailsQuery.setCriteria(new Criteria(Column.getColumn("CISPolicyDetails", "POLICYID"), ovalList.toArray(), 8));
                cisPolicyDetailsQuery.addSelectColumn(Column.getColumn("CISPolicyDetails", "*"));

                DataObject dataObject1 = SyMUtil.getPersistence().get(cisPolicyDetailsQuery);

                if (!dataObject1.isEmpty()) {
                    Iterator ovalItr = dataObject1.getRows("CISPolicyDetails");
                    // For OVAL the policy ids serve as profile ids, both for the rule lookup and
                    // as rulesMap keys.
                    ArrayList profileIds = (ArrayList) DBUtil.getColumnValuesAsList(dataObject1.getRows("CISPolicyDetails"), "POLICYID");
                    HashMap rulesMap = new HashMap<>();
                    if(filter != null && !filter.contentEquals("undefined")) {
                        rulesMap = getRulesForProfile(profileIds,grpResourceId,collectionId,resourceId,filter,app_filter); 
                    }
     
                    while (ovalItr.hasNext()) {
                        HashMap<String, Object> hashMap = new HashMap<>();
                        Row cisPolicyDetailsRow = (Row) ovalItr.next();
                        Long profileId = (Long) cisPolicyDetailsRow.get("POLICYID");
                        String policyName = (String) cisPolicyDetailsRow.get("POLICYNAME");
                        policyName = policyName.replaceAll("_"," ");
                        policyName = policyName.split("-oval.xml")[0];
                        String scapType = (String) cisPolicyDetailsRow.get("SCAPTYPE");

                        hashMap.put("profileId", profileId);
                        // OVAL entries are tagged with profile type 0; "scapType" carries the
                        // policy's own type.
                        hashMap.put("profileType",0);
                        hashMap.put("title", policyName);
                        hashMap.put("scapType", scapType);
                        HashMap<String, Object> resultDataMap = getResultGraphDataForProfile(resourceId, collectionId, profileId,0);
                        // Same decision tree as the XCCDF loop above, with getOvalRuleCount as the
                        // fallback count.
                        if (scan_status != null && !scan_status.contentEquals("undefined") && !scan_status.contentEquals("ALL")) {
                            if(scan_status == null && scan_status.contentEquals("undefined") || (scan_status.contentEquals("YET_TO_SCAN"))) {
                                if(resultDataMap.get("scan").equals("YET_TO_SCAN") && (app_filter == null || app_filter.contentEquals("undefined") || app_filter.contentEquals("ALL")) && (filter == null || filter.contentEquals("undefined") || filter.contentEquals("ALL"))) {
                                    hashMap.put("result", resultDataMap.get("result"));
                                    hashMap.put("successPercentage", ((HashMap) resultDataMap.get("status")).get("percentage"));
                                    benchmarkJSON.add(hashMap);
                                }
                            }
                            else if(scan_status == null && scan_status.contentEquals("undefined") || (scan_status.contentEquals("SCAN_COMPLETED"))) {
                                if(app_filter != null && !app_filter.contentEquals("undefined") && app_filter.equals("0")) {
                                    if(resultDataMap != null && resultDataMap.size()>0 && resultDataMap.get("result").equals("NA") && resultDataMap.get("scan").equals("SCAN_COMPLETED")) {
                                        if(filter == null || filter.contentEquals("undefined") || filter.contentEquals("ALL"))
                                        {
                                            hashMap.put("result", resultDataMap.get("result"));
                                            hashMap.put("successPercentage", ((HashMap) resultDataMap.get("status")).get("percentage"));
                                            benchmarkJSON.add(hashMap);
                                        }
                                    }
                                }
                                else if(app_filter != null && !app_filter.contentEquals("undefined") && !app_filter.contentEquals("ALL")) {
                                    if(app_filter != null && !app_filter.contentEquals("undefined") && !app_filter.equals("0")) {
                                        if(resultDataMap.get("result") == "NA")
                                            continue;
                                        if(resultDataMap!=null && resultDataMap.size()>0) {
                                            hashMap.put("result", resultDataMap.get("result"));
                                            hashMap.put("successPercentage", ((HashMap) resultDataMap.get("status")).get("percentage"));
                                        }
                                        else {
                                            // To fetch OVAL rule count
                                            String result = getOvalRuleCount(profileId);
                                            hashMap.put("result", result);
                                            hashMap.put("successPercentage", 0);
                                        }
                                        if(filter != null && !filter.contentEquals("undefined")) {
                                            if(resultDataMap.get("scan").equals("SCAN_COMPLETED")) {
                                                ArrayList rules = (ArrayList) rulesMap.get(profileId);
                                                hashMap.put("rules",rules);
                                                if(rules == null && !(filter.equals("ALL")))
                                                    continue;
                                            }
                                            else {
                                                continue;
                                            }
                                        }
                                        else if(filter != null && !resultDataMap.get("scan").equals("SCAN_COMPLETED")) {
                                            continue;
                                        }
                                        benchmarkJSON.add(hashMap);
                                    }
                                }
                                else {
                                    if(resultDataMap.get("result") != "NA" || filter == null || filter.contentEquals("undefined") || filter.contentEquals("ALL") || filter.contentEquals("undefined")) {
                                        if(resultDataMap!=null && resultDataMap.size()>0) {
                                            hashMap.put("result", resultDataMap.get("result"));
                                            hashMap.put("successPercentage", ((HashMap) resultDataMap.get("status")).get("percentage"));
                                        }
                                        else {
                                            // To fetch OVAL rule count
                                            String result = getOvalRuleCount(profileId);
                                            hashMap.put("result", result);
                                            hashMap.put("successPercentage", 0);
                                        }

                                        if(filter != null && !filter.contentEquals("undefined")) {
                                            if(resultDataMap.get("scan").equals("SCAN_COMPLETED")) {
                                                ArrayList rules = (ArrayList) rulesMap.get(profileId);
                                                hashMap.put("rules",rules);
                                                if(rules == null && !(filter.equals("ALL")))
                                                    continue;
                                            }
                                            else {
                                                continue;
                                            }
                                        }
                                        else if(filter != null && !resultDataMap.get("scan").equals("SCAN_COMPLETED")) {
                                            continue;
                                        }
                                        benchmarkJSON.add(hashMap);
                                    }
                                }
                            }
                        } else {
                            if(app_filter != null && !app_filter.contentEquals("undefined") && app_filter.equals("0")) {
                                if(resultDataMap != null && resultDataMap.size()>0 && resultDataMap.get("result").equals("NA")) {
                                    if(filter == null || filter.contentEquals("undefined") || filter.contentEquals("ALL"))
                                    {
                                        hashMap.put("result", resultDataMap.get("result"));
                                        hashMap.put("successPercentage", ((HashMap) resultDataMap.get("status")).get("percentage"));
                                        benchmarkJSON.add(hashMap);
                                    }
                                }
                            }
                            else if ((app_filter != null && !app_filter.contentEquals("undefined") && !app_filter.contentEquals("ALL"))) {
                                if(app_filter != null && !app_filter.contentEquals("undefined") && !app_filter.equals("0")) {
                                    if(resultDataMap.get("result") == "NA")
                                        continue;
                                    if(resultDataMap!=null && resultDataMap.size()>0) {
                                        hashMap.put("result", resultDataMap.get("result"));
                                        hashMap.put("successPercentage", ((HashMap) resultDataMap.get("status")).get("percentage"));
                                    }
                                    else {
                                        // To fetch OVAL rule count
                                        String result = getOvalRuleCount(profileId);
                                        hashMap.put("result", result);
                                        hashMap.put("successPercentage", 0);
                                    }
                                    if(filter != null && !filter.contentEquals("undefined")) {
                                        ArrayList rules = (ArrayList) rulesMap.get(profileId);
                                        hashMap.put("rules",rules);
                                        if(rules == null && !(filter.equals("ALL")))
                                            continue;
                                        benchmarkJSON.add(hashMap);
                                    }
                                    else
                                        benchmarkJSON.add(hashMap);
                                }
                            }
                            else {
                                if(resultDataMap.get("result") != "NA" || filter == null || filter.contentEquals("undefined") || filter.contentEquals("ALL") || filter.contentEquals("undefined")) {
                                    if(resultDataMap!=null && resultDataMap.size()>0) {
                                        hashMap.put("result", resultDataMap.get("result"));
                                        hashMap.put("successPercentage", ((HashMap) resultDataMap.get("status")).get("percentage"));
                                    }
                                    else {
                                        // To fetch OVAL rule count
                                        String result = getOvalRuleCount(profileId);
                                        hashMap.put("result", result);
                                        hashMap.put("successPercentage", 0);
                                    }
                                    if(filter != null && !filter.contentEquals("undefined")) {
                                        ArrayList rules = (ArrayList) rulesMap.get(profileId);
                                        hashMap.put("rules",rules);
                                        if(rules == null && !(filter.equals("ALL")))
                                            continue;
                                        benchmarkJSON.add(hashMap);
                                    }
                                    else
                                        benchmarkJSON.add(hashMap);
                                }
                            }
                        }
                    }
                }
            }
            benchmarkList.put("benchmarks", benchmarkJSON);
        }
        catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while fetching resource mapped profiles list", ex);
        }
        return benchmarkList;
    }

    /**
     * Counts the rule items of one XCCDF profile and formats them as zero passed of that count
     * followed by the localized rules-passed message, for example 0/120; returns null on failure.
     */
    private String getxccdfRuleCount(Long profileId)
    {
        String result = null;
        try
        {
            SelectQuery ruleQuery = new SelectQueryImpl(Table.getTable("XCCDFProfileToItems"));
            // The join keeps only items whose common properties have TYPE rule, so groups and
            // other item kinds are not counted.
            ruleQuery.addJoin(new Join("XCCDFProfileToItems", "XCCDFCommonItemProperties", new String[]{"POLICYID", "ITEM_ID"}, new String[]{"POLICYID", "ITEM_ID"}, 2));
            Criteria profileCrit = new Criteria(Column.getColumn("XCCDFProfileToItems", "PROFILE_ID"),profileId,0);
            profileCrit = profileCrit.and(new Criteria(Column.getColumn("XCCDFCommonItemProperties", "TYPE"),"rule",0));
            ruleQuery.setCriteria(profileCrit);
            ruleQuery.addSelectColumn(new Column("XCCDFProfileToItems","ITEM_ID").count());
            Long ruleCount = (long) DBUtil.getRecordCount(ruleQuery);
            result = "0/"+ruleCount+" "+I18N.getMsg("dc.compliance.rules_passed", new Object[0]);
        }
        catch(Exception e)
        {
            logger.log(Level.WARNING, "Exception while getting xccdf rule count",e);
        }
        return result;
    }

    /**
     * Grouped form of getxccdfRuleCount: one query counts rule items per PROFILE_ID and maps each
     * profile to its zero-passed text. Column 1 is the profile id and column 2 the count, aliased
     * ITEM_ID; profiles without rule items get no entry, and a failure returns what was mapped so
     * far.
     */
    private HashMap getxccdfRuleCountForProfilesList(List profileList)
    {
        String result = null;
        HashMap<Long, String> profileResultMap = new HashMap<Long, String>();
        try
        {
            SelectQuery ruleQuery = new SelectQueryImpl(Table.getTable("XCCDFProfileToItems"));
            ruleQuery.addJoin(new Join("XCCDFProfileToItems", "XCCDFCommonItemProperties", new String[]{"POLICYID", "ITEM_ID"}, new String[]{"POLICYID", "ITEM_ID"}, 2));
            Criteria profileCrit = new Criteria(Column.getColumn("XCCDFProfileToItems", "PROFILE_ID"),profileList.toArray(),8);
            profileCrit = profileCrit.and(new Criteria(Column.getColumn("XCCDFCommonItemProperties", "TYPE"),"rule",0));
            ruleQuery.setCriteria(profileCrit);
            ruleQuery.addSelectColumn(new Column("XCCDFProfileToItems","PROFILE_ID"));
            Column column = new Column("XCCDFProfileToItems","ITEM_ID").count();
            column.setColumnAlias("ITEM_ID");
            ruleQuery.addSelectColumn(column);
            List gbcColumns = new ArrayList();
            gbcColumns.add(new Column("XCCDFProfileToItems","PROFILE_ID"));
            GroupByClause gbc = new GroupByClause(gbcColumns);
            ruleQuery.setGroupByClause(gbc);
            DMDataSetWrapper dataSet = DMDataSetWrapper.executeQuery(ruleQuery);
            while(dataSet.next())
            {
                Long profileIdFromDB = (Long)dataSet.getValue(1);
                // The count value is converted through its string form, so whatever numeric type
                // the driver returns becomes an Integer.
                Integer ruleCount = Integer.valueOf(String.valueOf(dataSet.getValue(2)));
                result = "0/" +ruleCount+" "+I18N.getMsg("dc.compliance.rules_passed", new Object[0]);
                profileResultMap.put(profileIdFromDB, result);
            }
        }
        catch(Exception e)
        {
            logger.log(Level.WARNING, "Exception while getting xccdf rule count",e);
        }
        return profileResultMap;
    }

    /**
     * OVAL counterpart of getxccdfRuleCount, counting the definitions of one policy; returns null
     * on failure.
     */
    private String getOvalRuleCount(Long profileId)
    {
        String result = null;
        try
        {
            SelectQuery defnQuery = new SelectQueryImpl(Table.getTable("OVALPolicyToDefn"));
            defnQuery.setCriteria(new Criteria(Column.getColumn("OVALPolicyToDefn", "POLICYID"),profileId,0));
            defnQuery.addSelectColumn(new Column("OVALPolicyToDefn","DEFINITIONID").count());
            long defnCount = DBUtil.getRecordCount(defnQuery);
            result = "0/"+defnCount+" "+I18N.getMsg("dc.compliance.rules_passed", new Object[0]);
        }
        catch(Exception e)
        {
            logger.log(Level.WARNING, "Exception while getting oval rule count",e);
        }
        return result;
    }

    /**
     * Grouped OVAL counterpart of getxccdfRuleCountForProfilesList, one row per POLICYID with its
     * definition count aliased DEFINITIONID; on failure the map is empty or partial.
     */
    private HashMap getOvalRuleCountForProfilesList(List profileList)
    {
        String result = null;
        HashMap<Long, String> profileResultMap = new HashMap<Long, String>();
        try
        {
            SelectQuery defnQuery = new SelectQueryImpl(Table.getTable("OVALPolicyToDefn"));
            defnQuery.setCriteria(new Criteria(Column.getColumn("OVALPolicyToDefn", "POLICYID"),profileList,8));
            Column column = new Column("OVALPolicyToDefn","POLICYID");
            defnQuery.addSelectColumn(column);
            Column column1 = new Column("OVALPolicyToDefn","DEFINITIONID").count();
            column1.setColumnAlias("DEFINITIONID");
            defnQuery.addSelectColumn(column1);
            List<Column> gbcColumns = new ArrayList<Column>();
            gbcColumns.add(column);
            GroupByClause groupByClause = new GroupByClause(gbcColumns);
            defnQuery.setGroupByClause(groupByClause);
            DMDataSetWrapper dataSet = DMDataSetWrapper.executeQuery(defnQuery);
            while(dataSet.next())
            {
                Long profileIdFromDB = (Long)dataSet.getValue(1);
                Integer defnCount = Integer.valueOf(String.valueOf(dataSet.getValue(2)));
                result = "0/" +defnCount+" "+I18N.getMsg("dc.compliance.rules_passed", new Object[0]);
                profileResultMap.put(profileIdFromDB, result);
            }
        }
        catch(Exception e)
        {
            logger.log(Level.WARNING, "Exception while getting oval rule count",e);
        }
        return profileResultMap;
    }

    /**
     * Returns profile id to a list of rule maps (status, css, fixText, ruleId, and items holding
     * the rule title) for one computer's rule results in one collection that match the filter.
     * filter is a result code: 3 means unknown or error, 5 means not applicable, not checked, not
     * selected or informational, any other number that exact code. With appFilter 1, null,
     * undefined or ALL the filter applies; any other appFilter ignores it and keeps codes 0 to 7.
     * A non-numeric filter such as ALL makes parseLong throw, and the catch returns an empty map.
     */
    public HashMap getRulesForProfile(ArrayList profileIds, Long grpId, Long collectionId, Long resourceId, String filter, String appFilter) {
        HashMap rules = new HashMap();
        try {
            SelectQuery rulesQuery = new SelectQueryImpl(Table.getTable("XCCDFRules"));
            rulesQuery.addJoin(new Join("XCCDFRules", "XCCDFProfileToItems", new String[]{"POLICYID", "RULE_ID"}, new String[]{"POLICYID", "ITEM_ID"}, 2));
            rulesQuery.addJoin(new Join("XCCDFRules", "XCCDFRuleResult", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 2));
            rulesQuery.addJoin(new Join("XCCDFRules", "XCCDFCommonItemProperties", new String[]{"RULE_ID"}, new String[]{"ITEM_ID"}, 2));
            Criteria grpCrit = new Criteria(Column.getColumn("XCCDFProfileToItems", "PROFILE_ID"), profileIds.toArray(), 8);
            grpCrit = grpCrit.and(new Criteria(Column.getColumn("XCCDFRuleResult", "PROFILE_ID"), profileIds.toArray(), 8));
            if (appFilter != null && appFilter.equals("1")) {
                if(!filter.equals("3") && !filter.equals("5"))                
                    grpCrit = grpCrit.and(new Criteria(Column.getColumn("XCCDFRuleResult", "RESULT"), Long.parseLong(filter), 0));
                else if(filter.equals("3"))
                {
                    grpCrit = grpCrit.and(new Criteria(Column.getColumn("XCCDFRuleResult", "RESULT"),new Integer[]{XResultEnumeration.RESULT_UNKNOWN.ordinal(),XResultEnumeration.RESULT_ERROR.ordinal()},8));
                }
                else if(filter.equals("5"))
                {
                    grpCrit = grpCrit.and(new Criteria(Column.getColumn("XCCDFRuleResult", "RESULT"),new Integer[]{XResultEnumeration.RESULT_NOT_APPLICABLE.ordinal(),XResultEnumeration.RESULT_NOT_CHECKED.ordinal(),XResultEnumeration.RESULT_NOT_SELECTED.ordinal(),XResultEnumeration.RESULT_INFORMATIONAL.ordinal()},8));
                }
            }
            else
            {
                if(appFilter != null && !appFilter.contentEquals("undefined") && !appFilter.contentEquals("ALL")) {
                    grpCrit = grpCrit.and(new Criteria(Column.getColumn("XCCDFRuleResult", "RESULT"),new Integer[]{XResultEnumeration.RESULT_PASS.ordinal(),XResultEnumeration.RESULT_FAIL.ordinal(),XResultEnumeration.RESULT_UNKNOWN.ordinal(),XResultEnumeration.RESULT_ERROR.ordinal(),XResultEnumeration.RESULT_NOT_APPLICABLE.ordinal(),XResultEnumeration.RESULT_NOT_CHECKED.ordinal(),XResultEnumeration.RESULT_NOT_SELECTED.ordinal(),XResultEnumeration.RESULT_INFORMATIONAL.ordinal()},8));
                }
                else
                {
                    if(!filter.equals("3") && !filter.equals("5"))
                        grpCrit = grpCrit.and(new Criteria(Column.getColumn("XCCDFRuleResult", "RESULT"), Long.parseLong(filter), 0));
                    else if(filter.equals("3"))
                    {
                        grpCrit = grpCrit.and(new Criteria(Column.getColumn("XCCDFRuleResult", "RESULT"),new Integer[]{XResultEnumeration.RESULT_UNKNOWN.ordinal(),XResultEnumeration.RESULT_ERROR.ordinal()},8));
                    }
                    else if(filter.equals("5"))
                    {
                        grpCrit = grpCrit.and(new Criteria(Column.getColumn("XCCDFRuleResult", "RESULT"),new Integer[]{XResultEnumeration.RESULT_NOT_APPLICABLE.ordinal(),XResultEnumeration.RESULT_NOT_CHECKED.ordinal(),XResultEnumeration.RESULT_NOT_SELECTED.ordinal(),XResultEnumeration.RESULT_INFORMATIONAL.ordinal()},8));
                    }
                }
            }
            // Results are limited to one computer and collection on top of the result-code
            // condition.
            grpCrit = grpCrit.and(new Criteria(Column.getColumn("XCCDFRuleResult", "RESOURCE_ID"), resourceId, 0));
            grpCrit = grpCrit.and(new Criteria(Column.getColumn("XCCDFRuleResult", "COLLECTION_ID"), collectionId, 0));
            rulesQuery.setCriteria(grpCrit);
            rulesQuery.addSelectColumn(Column.getColumn((String) null, "*"));
            DataObject rulesDO = SyMUtil.getPersistence().get(rulesQuery);
            if (!rulesDO.isEmpty()) {
                Iterator ruleItr = rulesDO.getRows("XCCDFRuleResult");
                while (ruleItr.hasNext()) {
                    ArrayList rulesList = new ArrayList();
                    HashMap rulesMap = new HashMap();
                    Row rulesRow = (Row) ruleItr.next();
                    Long profileId = (Long) rulesRow.get("PROFILE_ID");
                    Long ruleId = (Long) rulesRow.get("RULE_ID");
                    // RESULT is unboxed to an int and turned into display text by
                    // getXCCDFResultText.
                    int status = (Integer) rulesRow.get("RESULT");
                    rulesMap = this.getXCCDFResultText(rulesMap, status);
                    rulesMap.put("ruleId", ruleId);
                    // The rule identifier comes from the joined XCCDFCommonItemProperties row
                    // whose item id is this rule id.
                    Row row = rulesDO.getRow("XCCDFCommonItemProperties", new Criteria(Column.getColumn("XCCDFCommonItemProperties", "ITEM_ID"), ruleId, 0));
                    String title = (String) row.get("ITEM_IDENTIFIER");
                    // The part after _rule_ becomes the title, underscores turned to spaces and
                    // the first space to a period and space: x_rule_1.1.1_Ensure_password_history
                    // gives 1.1.1. Ensure password history.
                    title = title.split("_rule_")[1].replaceAll("_", " ").replaceFirst(" ", ". ");
                    ArrayList item = new ArrayList();
                    item.add(title);
                    rulesMap.put("items", item);
                    // Rules accumulate per profile in the order the result rows arrive.
                    if (rules.containsKey(profileId)) {
                        rulesList = (ArrayList) rules.get(profileId);
                    }
                    rulesList.add(rulesMap);
                    rules.put(profileId, rulesList);
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while fetching rule details", e);
        }
        return rules;
    }

    /**
     * Result code and remarks of the one rule result row matching computer, collection, profile,
     * rule and exact result code; an empty map when none matches.
     */
    public HashMap getRuleList(Long resourceId, Long collectionId, Long profileId, Long ruleId, int filter) {
        HashMap resultData = new HashMap();
        try {
            SelectQuery resultRuleQuery = new SelectQueryImpl(Table.getTable("XCCDFRuleResult"));
            Criteria resCrit = new Criteria(Column.getColumn("XCCDFRuleResult", "RESOURCE_ID"), resourceId, 0);
            Criteria collnCrit = new Criteria(Column.getColumn("XCCDFRuleResult", "COLLECTION_ID"), collectionId, 0);
            Criteria profileIdCrit = new Criteria(Column.getColumn("XCCDFRuleResult", "PROFILE_ID"), profileId, 0);
            Criteria ruleIdCrit = new Criteria(Column.getColumn("XCCDFRuleResult", "RULE_ID"), ruleId, 0);
            Criteria resultCrit = new Criteria(Column.getColumn("XCCDFRuleResult", "RESULT"), filter, 0);
            resultRuleQuery.setCriteria(resCrit.and(collnCrit).and(profileIdCrit).and(ruleIdCrit).and(resultCrit));
            resultRuleQuery.addSelectColumn(Column.getColumn("XCCDFRuleResult", "*"));
            DataObject dataObject = SyMUtil.getPersistence().get(resultRuleQuery);
            if (!dataObject.isEmpty()) {
                Row ruleResultRow = dataObject.getRow("XCCDFRuleResult");
                resultData.put("result", ruleResultRow.get("RESULT"));
                resultData.put("remarks", ruleResultRow.get("REMARKS"));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting rules list", ex);
        }
        return resultData;
    }

    /**
     * Titles of the profile metadata for a profile that has a result row for this rule, computer
     * and collection; empty when none or on error.
     */
    public ArrayList getItemsList(Long resourceId, Long collectionId, Long profileId, Long ruleId) {
        ArrayList items = new ArrayList();
        try {
            SelectQuery itemListQuery = new SelectQueryImpl(Table.getTable("XCCDFProfileToItems"));
            itemListQuery.addJoin(new Join("XCCDFProfileToItems", "XCCDFProfileMetaData", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, 2));
            itemListQuery.addJoin(new Join("XCCDFProfileMetaData", "XCCDFRuleResult", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, 2));
            Criteria profCrit = new Criteria(Column.getColumn("XCCDFProfileMetaData", "PROFILE_ID"), profileId, 0);
            Criteria ruleCrit = new Criteria(Column.getColumn("XCCDFRuleResult", "RULE_ID"), ruleId, 0);
            Criteria resCrit = new Criteria(Column.getColumn("XCCDFRuleResult", "RESOURCE_ID"), resourceId, 0);
            Criteria collnCrit = new Criteria(Column.getColumn("XCCDFRuleResult", "COLLECTION_ID"), collectionId, 0);
            itemListQuery.setCriteria(profCrit.and(ruleCrit).and(resCrit).and(collnCrit));
            itemListQuery.addSelectColumn(Column.getColumn("XCCDFProfileMetaData", "*"));
            DataObject dataObject = SyMUtil.getPersistence().get(itemListQuery);
            if (!dataObject.isEmpty()) {
                Iterator itemItr = dataObject.getRows("XCCDFProfileMetaData");
                while (itemItr.hasNext()) {
                    Row itemRow = (Row) itemItr.next();
                    items.add(itemRow.get("TITLE"));
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting items lists", ex);
        }
        return items;
    }

    /**
     * Starts the CIS database sync as an asynchronous scheduler task unless the crawler parameter
     * cis_dbupdate_inprogress already reads true, in which case it reports alreadyInProgress. The
     * flag is set to true after the task is handed over, and any exception resets it to false and
     * reports failed. When CustomerInfoUtil.isSAS() holds the method returns null and does
     * nothing.
     */
    public HashMap updateCISDB(String loginName) throws DCAPIException {
        if(CustomerInfoUtil.isSAS()){
            return null;
        }
        HashMap status = new HashMap();
        try {
            boolean isUpdating = Boolean.valueOf(DBCrawlerSyncUtil.getStaticCrawlerParam("cis_dbupdate_inprogress"));
            if (!isUpdating) {
                HashMap taskInfoMap = new HashMap();
                taskInfoMap.put("taskName", "CISComplianceCRSSyncTemplate");
                // The task runs in syncPool right away, and the requesting login name travels in
                // its user properties.
                taskInfoMap.put("schedulerTime", System.currentTimeMillis());
                taskInfoMap.put("poolName", "syncPool");
                Properties userProps = new Properties();
                userProps.put("LOGIN_NAME", loginName);
                ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.dc.compliance.task.CISComplianceCRSSyncTask", taskInfoMap, userProps);
                DBCrawlerSyncUtil.updateStaticCrawlerParam("cis_dbupdate_inprogress", "true");
                status.put("status", "started");
                status.put("msg", I18N.getMsg("vmp.compliance.sync_initiated", new Object[0]));
            } else {
                status.put("status", "alreadyInProgress");
                status.put("msg", I18N.getMsg("vmp.compliance.sync_in_progress", new Object[0]));
            }
        } catch (Exception ex) {
            DBCrawlerSyncUtil.updateStaticCrawlerParam("cis_dbupdate_inprogress", "false");
            status.put("status", "failed");
            status.put("msg", I18N.getMsg("vmp.compliance.sync_failed", new Object[0]));
        }
        return status;
    }

    /**
     * Decides whether the user is barred from acting on a custom group (type customGrp, owner from
     * CustomGroupExtn.OWNED_BY) or a policy group (type policyGrp, owner from the group row's
     * USER_ID). Holders of All_Managed_Computer and the owner are never restricted; anyone else is
     * restricted unless id is among the custom group ids from eligibleCGList. Any exception,
     * including one from eligibleCGList, counts as restricted.
     */
    public boolean isActionRestricted(Long id, String type, DCUser dcUser) throws DCAPIException {

        try {
            Long userId = dcUser.getUserID();
            Long loginId = dcUser.getLoginID();
            Long techId = null;
            boolean isAllManagedCompRole = DCCoreUserHandler.isUserInRole(loginId, "All_Managed_Computer");

            if (type.equals("customGrp")) {
                techId = (Long) DBUtil.getValueFromDB("CustomGroupExtn", "RESOURCE_ID", id, "OWNED_BY");
            } else if (type.equals("policyGrp")) {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomPolicyGrpDetails"));
                selectQuery.setCriteria(new Criteria(Column.getColumn("CustomPolicyGrpDetails", "POLICY_GRP_ID"), id, 0));
                selectQuery.addSelectColumn(Column.getColumn("CustomPolicyGrpDetails", "*"));
                DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
                if (!dataObject.isEmpty()) {
                    Row row = dataObject.getRow("CustomPolicyGrpDetails");
                    techId = (Long) row.get("USER_ID");
                }
            }

            if (isAllManagedCompRole || (techId != null && techId.equals(userId))) {
                return false;
            } else {
                // The eligible list holds custom group ids, and the same contains test runs for
                // both types.
                List<Long> cgList = eligibleCGList(dcUser);
                if(!cgList.contains(id))
                    return true;
                else
                    return false;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            return true;
        }
    }

	/**
	 * Lists the customer's custom groups the login may see, sorted by name, as maps with id (a
	 * string), name, image and category. Users without All_Managed_Computer get an empty list
	 * unless isCreateAuditAllowed or QuarantineService admits them. Categories default to 1, 5, 10
	 * and 11, or come from the comma-separated groupCategories; offset and limit page the sorted
	 * list. Any error becomes an internal-error DCAPIException.
	 */
	public ArrayList getCustomGroupsList(String groupCategories, Integer offset, Integer limit, Long customerId, DCUser dcUser) throws DCAPIException {
		ArrayList cgList = new ArrayList();
		try {
			Long loginId;
			// Without dcUser the current login from the auth API is used.
			if(dcUser == null){
				loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
			}
			else {
				loginId = dcUser.getLoginID();
				dcUser.getUserID();
			}
			boolean isAllManagedCompRole = DCCoreUserHandler.isUserInRole(loginId, "All_Managed_Computer");
			boolean isCGScopedTech = Boolean.FALSE;
			if(!isAllManagedCompRole) {
				boolean isCreateAuditAllowed = (Boolean) (isCreateAuditAllowed(dcUser).get("isCreateAuditAllowed"));
				// A false answer from QuarantineService.isActionRestricted also admits a user who
				// may not create audits.
				boolean isCreateQuarantineCGAllowed = QuarantineService.getInstance().isActionRestricted(null, dcUser);
				if(isCreateAuditAllowed) {
					isCGScopedTech = Boolean.TRUE;
				} else if(!isCreateQuarantineCGAllowed) {
					isCGScopedTech = Boolean.TRUE;
				} else {
					return cgList;
				}
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
			query.addJoin(new Join("Resource", "CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
			Criteria criteria = new Criteria(com.adventnet.ds.query.Column.getColumn("CustomGroup", "GROUP_TYPE"), 1, 0);
			criteria = criteria.and(new Criteria(com.adventnet.ds.query.Column.getColumn("Resource", "CUSTOMER_ID"), customerId, 0));
			// groupCategories such as 1,5 becomes the Integer array 1 and 5; a non-numeric part
			// throws and ends as the internal error.
			if(groupCategories == null){
				criteria = criteria.and(new Criteria(com.adventnet.ds.query.Column.getColumn("CustomGroup", "GROUP_CATEGORY"), new Integer[]{1,5,10,11}, 8));
			}
			else if(groupCategories != null){
				String[] groupCategory = groupCategories.split(",");
				Integer[] groupCategoryList = new Integer[groupCategory.length];
				for(int i=0;i<groupCategory.length;i++){
					groupCategoryList[i] = Integer.valueOf(groupCategory[i]);
				}
				criteria = criteria.and(new Criteria(com.adventnet.ds.query.Column.getColumn("CustomGroup", "GROUP_CATEGORY"), groupCategoryList, 8));
			}
			query.setCriteria(criteria);
			Boolean isAdmin = DMUserHandler.isUserInAdminRole(loginId);
			boolean isCompCGShareSettingsEnabled = Boolean.parseBoolean(SyMUtil.getSyMParameter("isCompCGShareSettingsEnabled"));
			// Non-admins get VulUtil.appendCreatedByUserCriteria when exactly one of the
			// task-sharing setting and isCompCGShareSettingsEnabled is on; otherwise non-admins
			// without the role get created-or-scoped criteria, and everyone else the standard CG
			// share criteria.
			if(!isAdmin && SYMClientUtil.getTaskSharingSetting() && !isCompCGShareSettingsEnabled){
				VulUtil.appendCreatedByUserCriteria(query, loginId);
			}
			else if (!isAdmin && !SYMClientUtil.getTaskSharingSetting() && isCompCGShareSettingsEnabled){
				VulUtil.appendCreatedByUserCriteria(query, loginId);
			}
			else if (!isAdmin && !isAllManagedCompRole) {
                // Creator - Scoped tech role user - append the criteria
				appendCreatedandScopeByUserCriteria(query, loginId);
            }
            else {
				CustomGroupCoreUtil.appendCGShareCriteria(query, customerId, Arrays.asList(new Integer[]{1}), Arrays.asList(new Integer[]{1, 5, 10}), false, false);
			}
			query.addSelectColumn(com.adventnet.ds.query.Column.getColumn("Resource","NAME"));
			query.addSelectColumn(com.adventnet.ds.query.Column.getColumn("Resource","RESOURCE_ID"));
			query.addSelectColumn(com.adventnet.ds.query.Column.getColumn("CustomGroup","RESOURCE_ID"));
			query.addSelectColumn(com.adventnet.ds.query.Column.getColumn("CustomGroup","GROUP_CATEGORY"));
			SortColumn sortColumn = new SortColumn(com.adventnet.ds.query.Column.getColumn("Resource","NAME"),true);
			query.addSortColumn(sortColumn);
			query.setDistinct(true);
			DataObject cgDO = SyMUtil.getPersistence().get(query);
			if (cgDO != null && !cgDO.isEmpty()) {
				Iterator iter = cgDO.getRows("Resource");
				while (iter.hasNext()) {
					Row resRow = (Row) iter.next();
					Long cgId = (Long) resRow.get("RESOURCE_ID");
					String cgName = (String) resRow.get("NAME");

					Row cgRow = cgDO.getRow("CustomGroup", new Criteria(com.adventnet.ds.query.Column.getColumn("CustomGroup", "RESOURCE_ID"), cgId, 0));
					int cgCategory = (Integer) cgRow.get("GROUP_CATEGORY");

					HashMap cgData = new HashMap();
					cgData.put("id", String.valueOf(cgId));
					cgData.put("name", cgName);
					String image = "";
					// Category 2 only occurs when requested through groupCategories; category 11
					// and unlisted categories get an empty image.
					if (cgCategory == 1) {
						image = "/images/admin/customgroup/computer-static.png";
					} else if (cgCategory == 5) {
						image = "/images/admin/customgroup/computer-unique.png";
					} else if (cgCategory == 2) {
						image = "/images/admin/customgroup/computer-dynamic.png";
					} else if (cgCategory == 10) {
						image = "/images/allcomputers.png";
					}
					cgData.put("image", image);
					cgData.put("category", cgCategory);
					cgList.add(cgData);
				}
				// Paging treats offset as 1-based and limit 0 as no limit: 10 groups with offset 3
				// and limit 4 give groups 3 to 6, and offsets 0 and 1 both start at the first
				// group.
				if (offset != null && limit != null) {
					limit = limit == 0 ? cgList.size() : limit;
					offset = offset == 0 ? 0 : offset - 1;
					cgList = (ArrayList) cgList.stream().skip(offset).limit(limit).collect(Collectors.toList());
				}
			}

		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while fetching Custom Groups list ", ex);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
		}
		return cgList;
	}

	/**
	 * Restricts a custom group query to groups whose CustomGroupExtn.CREATED_BY is the login's
	 * user id or that are mapped to the login in UserCustomGroupMapping, ANDed with any criteria
	 * already set. The two joins are added only when CustomGroupExtn is not yet in the query, so a
	 * caller that already joined it must also have joined UserCustomGroupMapping. Errors are
	 * logged and the query is returned as it stands.
	 */
	public static SelectQuery appendCreatedandScopeByUserCriteria(SelectQuery selectQuery, Long loginID) {
		selectQuery.getTableList().contains(new Table("CustomGroup"));
		boolean CGExtnTableCheck = selectQuery.getTableList().contains(new Table("CustomGroupExtn"));
		Criteria createdByCriteria = null;
		Criteria scopeByCriteria = null;
		Criteria baseCriteria = selectQuery.getCriteria();
		try {
			if (!CGExtnTableCheck) {
				Join cgCgeJoin = new Join("CustomGroup", "CustomGroupExtn", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
				selectQuery.addJoin(cgCgeJoin);
				Join cgUgcmJoin = new Join("Resource", "UserCustomGroupMapping", new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, 1);
				selectQuery.addJoin(cgUgcmJoin);
			}

			// "SCOPE BY USER"/ "CREATED BY USER"
			createdByCriteria = new Criteria(com.adventnet.ds.query.Column.getColumn("CustomGroupExtn", "CREATED_BY"), DMUserHandler.getUserID(loginID), 0);
			scopeByCriteria = new Criteria(com.adventnet.ds.query.Column.getColumn("UserCustomGroupMapping", "LOGIN_ID"), loginID, 0);
			// Either condition admits a group: created by the user or mapped to the login.
			Criteria criteria = createdByCriteria.or(scopeByCriteria);
			if (baseCriteria != null) {
				baseCriteria = baseCriteria.and(criteria);
			} else {
				baseCriteria = criteria;
			}
			selectQuery.setCriteria(baseCriteria);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception occurred when setting CreatedByUser criteria ", e);
		}
		return selectQuery;
	}

	/**
	 * Hands out the next default name PolicyGroup<n> from the DCSequence row named CIS Compliance
	 * Policy and stores n + 1 for the next call: NEXT_VALUE 4 returns PolicyGroup4 and stores 5.
	 * Without a row, a new one is created holding 2 and PolicyGroup1 is returned. A failure
	 * returns null.
	 */
	public String nextGroupPolicyName() throws DataAccessException {
		String policyGroup = "CIS Compliance Policy";
		String taskName = null;
		long currentsequence = 1L;
		try {
			Criteria criteria = new Criteria(com.adventnet.ds.query.Column.getColumn("DCSequence", "SEQUENCE_NAME"), policyGroup, 0);
			DataObject dataObject = SyMUtil.getPersistence().get("DCSequence", criteria);
			if (!dataObject.isEmpty()) {
				Row dcSeqRow = dataObject.getFirstRow("DCSequence");
				currentsequence = (Long) dcSeqRow.get("NEXT_VALUE");
				dcSeqRow.set("NEXT_VALUE", new Long(currentsequence + 1L));
				dataObject.updateRow(dcSeqRow);
				SyMUtil.getPersistence().update(dataObject);
			} else {
				Row dcSeqRow = new Row("DCSequence");
				dcSeqRow.set("SEQUENCE_NAME", policyGroup);
				dcSeqRow.set("NEXT_VALUE", new Long(currentsequence + 1L));
				// The new row is added to the empty DataObject the lookup returned.
				dataObject.addRow(dcSeqRow);
				SyMUtil.getPersistence().add(dataObject);
			}
			taskName = "PolicyGroup" + currentsequence;

		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception while getting next group policy name", e);
		} 
		return taskName;
	}

	/**
	 * Suspends a custom group's compliance collection through PolicyGrpConfigHandler, then logs
	 * the event, suspends its Wake-on-LAN tasks and removes the pending agent request
	 * Collection:<id> that initiateComplianceScan queues. The group lookup and VulUtil.isCGInScope
	 * run before the try, so anything they throw reaches the caller unwrapped; inside, every
	 * failure becomes a CONFIG_INTERNAL_ERROR DCAPIException. The finally block writes the
	 * security one-line log in every case, with Success or the failure message as REMARKS.
	 */
	public Hashtable suspendCollection(Long collectionID, Long customerId, DCUser dcUser, Long loginID) throws Exception {
		SelectQuery grpResQuery = new SelectQueryImpl(Table.getTable("PoliciesCustomGroup"));
        grpResQuery.setCriteria(new Criteria(com.adventnet.ds.query.Column.getColumn("PoliciesCustomGroup", "COLLECTION_ID"), collectionID, 0));
        grpResQuery.addSelectColumn(com.adventnet.ds.query.Column.getColumn("PoliciesCustomGroup", "*"));
        DataObject grpResIdDO = SyMUtil.getPersistence().get(grpResQuery);
        // The collection's custom group is looked up only for the scope check that follows.
        Row row = grpResIdDO.getRow("PoliciesCustomGroup");
        Long grpResourceId = (Long) row.get("GROUP_RESOURCE_ID");
		VulUtil.getInstance();
		VulUtil.isCGInScope(grpResourceId, loginID);
		Hashtable hashtable = new Hashtable();
		String message = "success";
		JSONObject oneLineLogData = new JSONObject();
		try {
			oneLineLogData.put("CUSTOMER_ID", customerId);
			oneLineLogData.put("COLLECTION_ID", collectionID);
			logger.log(Level.INFO, "Configuration Details :: Going to suspend below collection id :: " + collectionID + ", username :: " + dcUser.getName());
			DataObject dataObject = CollectionUtil.getCollection(collectionID);
			if (dataObject.isEmpty()) {
				logger.log(Level.WARNING, "No Such Collection / Configuration data in DB...");
				throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error",new String[]{});
			} else {

				Properties props = new Properties();
				props.put("collectionId", collectionID);
				Long userId = dcUser.getUserID();
				props.put("userID",userId);
				props.put("isComplianceBasedConfig", true);
				// props is replaced by the handler's result, which supplies collectionName.
				props = policyGrpConfigHandler.suspendCollection(collectionID,userId);
				String collectionName = props.getProperty("collectionName");
				hashtable.put("collectionName", collectionName);
				oneLineLogData.put("CONFIGURATION_NAME", collectionName);

				int configId = CollectionUtil.getConfigIdForCollectionId(collectionID);
				// IS_SINGLE_CONFIG is compared as text, so the stored value is turned into a
				// string first.
				String isSingleConfig = dataObject.getFirstValue("Collection", "IS_SINGLE_CONFIG").toString();
				String configName = "Collection";
				// Single-configuration collections are named by their configuration's LABEL,
				// others by the word Collection, giving for example Collection - "Name" in the
				// event.
				if (isSingleConfig.equalsIgnoreCase("true")) {

					Properties configProp = ConfigUtil.getConfigurationParams(configId);
					configName = (String) configProp.get("LABEL");
				}

				if (props.containsKey("collectionName") && (props.getProperty("collectionName") !=null)) {
					collectionName = configName + " - " + "\"" + props.getProperty("collectionName") + "\"";
				}

				String userName = dcUser.getName();

				com.adventnet.sym.server.util.DCEventLogUtil.getInstance().addEvent(144, userName, (String)null, "dc.conf.confutil.suspend", collectionName, false, customerId);
				// The collection's Wake-on-LAN tasks are suspended with it, and its queued agent
				// request is dropped.
				WakeOnLanDataUpdator.getInstance().suspendWOLTasks(collectionID);
				String reqKey = "Collection:" + collectionID;
				AgentRequestHandler.getInstance().removeRequest(reqKey);
				oneLineLogData.put("REMARKS", "Success");
				hashtable.put("status", message);
			}
		} catch (Exception exp) {
			oneLineLogData.put("REMARKS", "Failure due to:" + exp.getMessage());
			logger.log(Level.WARNING, "Exception while suspending a configuration...", exp);
			throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error",new String[]{});
		} finally{
			SecurityOneLineLogger.log("Configuration", "Suspend", oneLineLogData, Level.INFO);
		}
		return hashtable;
	}

	/**
	 * Resumes the collection through PolicyGrpConfigHandler only when its STATUS is 5, the state
	 * getPolicyGrpCGDetails reports as suspended, and logs the event. Wake-on-LAN tasks are
	 * resumed and expired collections processed whatever the status. If the collection then has
	 * STATUS 75, the returned message is the localized EXPIRED text instead of the resumed or
	 * success text. Scope checking, error wrapping and one-line logging work as in
	 * suspendCollection.
	 */
	public Hashtable resumeCollection(Long collectionID, Long customerId, DCUser dcUser, Long loginID) throws Exception {

		SelectQuery grpResQuery = new SelectQueryImpl(Table.getTable("PoliciesCustomGroup"));
        grpResQuery.setCriteria(new Criteria(com.adventnet.ds.query.Column.getColumn("PoliciesCustomGroup", "COLLECTION_ID"), collectionID, 0));
        grpResQuery.addSelectColumn(com.adventnet.ds.query.Column.getColumn("PoliciesCustomGroup", "*"));
        DataObject grpResIdDO = SyMUtil.getPersistence().get(grpResQuery);
        Row row = grpResIdDO.getRow("PoliciesCustomGroup");
        Long grpResourceId = (Long) row.get("GROUP_RESOURCE_ID");
		VulUtil.getInstance();
		VulUtil.isCGInScope(grpResourceId, loginID);
		Hashtable hashtable = new Hashtable();
		String message = "success";
		String collectionName = " ";
		JSONObject oneLineLogData = new JSONObject();
		try {
			oneLineLogData.put("CUSTOMER_ID", customerId);
			oneLineLogData.put("COLLECTION_ID", collectionID);
			logger.log(Level.INFO, "Configuration Details :: Going to resume below collection id :: " + collectionID + ", username :: " + dcUser.getName());
			DataObject dataObject = CollectionUtil.getCollection(collectionID);
			if (dataObject.isEmpty()) {
				logger.log(Level.WARNING, "No Such Collection / Configuration data in DB...");
				throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error",new String[]{});
			} else {
				int status = CollectionUtil.getCollectionStatus(collectionID);
				if (status == 5) {
					Properties props = new Properties();
					props.put("collectionId", collectionID);
					Long userId = dcUser.getUserID();
					props.put("userID", userId);
					props.put("isComplianceBasedConfig", true);
					props = policyGrpConfigHandler.resumeCollection(collectionID,userId);
					collectionName = props.getProperty("collectionName");
					oneLineLogData.put("CONFIGURATION_NAME", collectionName);
					hashtable.put("collectionName", collectionName);
					int configId = CollectionUtil.getConfigIdForCollectionId(collectionID);
					String isSingleConfig = dataObject.getFirstValue("Collection", "IS_SINGLE_CONFIG").toString();
					String configName = "Collection";
					if (isSingleConfig.equalsIgnoreCase("true")) {
						Properties configProp = ConfigUtil.getConfigurationParams(configId);
						configName = (String) configProp.get("LABEL");
					}

					if (props.containsKey("collectionName") && (props.getProperty("collectionName") != null)) {
						collectionName = configName + " - " + "\"" + props.getProperty("collectionName") + "\"";
					}
					// The event user name is looked up from the user id here, whereas
					// suspendCollection takes it from dcUser.
					String userName = SYMClientUtil.getUserNameforUserID(userId);
					com.adventnet.sym.server.util.DCEventLogUtil.getInstance().addEvent(143, userName, (String)null, "dc.conf.confutil.resumed_msg", collectionName, false, customerId);
					message = I18N.getMsg("dc.conf.conf_util.resumed", new Object[]{});
				}
				WakeOnLanDataUpdator.getInstance().resumeWOLTasks(collectionID);
				// The status is read again after expiry processing, since that processing may have
				// changed it.
				ConfigHandler.getInstance().processForExpiredCollections();
				status = CollectionUtil.getCollectionStatus(collectionID);
				if (status == 75) {
					message = I18N.getMsg("dc.common.EXPIRED", new Object[]{});
				}
				oneLineLogData.put("REMARKS", "Success");
				hashtable.put("status", message);
			}
		} catch (Exception exp) {
			oneLineLogData.put("REMARKS", "Failure due to:" + exp.getMessage());
			logger.log(Level.WARNING, "Exception while resuming a configuration...", exp);
			throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error",new String[]{});
		} finally{
			SecurityOneLineLogger.log("Configuration", "Resume", oneLineLogData, Level.INFO);
		}
		return hashtable;
	}

	/**
	 * Maps each profile id from getQueryForProfilesList to its type, only when the
	 * DATA_POPULATION_ENABLE parameter is true; otherwise, or on error, the map is empty or
	 * partial. Values are read by position: 2 is profile_id and 3 profile_type.
	 */
	public HashMap getProfilesListForPlatform(int platformId) {
		HashMap<Long, Integer> profilesList = new HashMap<>();
		try {
			String access = SMPUtil.getVulnParameterFromDB("DATA_POPULATION_ENABLE");
			if(access != null && access.equalsIgnoreCase("true")){
				SelectQuery profilesListQuery = getQueryForProfilesList(platformId);
				DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(profilesListQuery);
				while(dmDataSetWrapper.next()) {
					Long profileId = (Long) dmDataSetWrapper.getValue(2);
					int profileType = (Integer) dmDataSetWrapper.getValue(3);
					profilesList.put(profileId, profileType);
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while getting profiles for platform" ,e);
		}
		return profilesList;
	}

    /**
     * Builds the grouped query behind getProfilesListForPlatform: one row per XCCDF profile whose
     * policy has IS_VIEW 1, or the CIS_CUSTOM_VALUE parameter when set, and targets the platform
     * or 0, carrying the highest policy id and policy type for the profile and the count of its
     * rule items. The WHERE clause compares PolicySupersede.SUPERCEDE_POLICYID with null on the
     * joined supersede row. The select order is policyid, profile_id, profile_type, items_count,
     * and callers read by that position.
     */
    public SelectQuery getQueryForProfilesList(int platformId) {
        Integer customVal = -1;
        List isViewConstants = new ArrayList();
        isViewConstants.add(1);
        try {
            // CIS_CUSTOM_VALUE must parse as an integer when set; a failure is logged and only
            // IS_VIEW 1 is used.
            String cisCustomVal = SMPUtil.getVulnParameter("CIS_CUSTOM_VALUE");
            if (cisCustomVal != null) {
                customVal = Integer.valueOf(cisCustomVal);
                isViewConstants.add(customVal);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception when fetching user id and value for param CIS_CUSTOM_VALUE", ex);
        }

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CISPolicyDetails"));
        Criteria supercedeJoinCriteria = new Criteria(new Column("CISPolicyDetails", "POLICYID"), new Column("PolicySupersede", "POLICYID"), 0);
        Join supercedeJoin = new Join("CISPolicyDetails", "PolicySupersede", supercedeJoinCriteria, 1);
        selectQuery.addJoin(supercedeJoin);

        Criteria profileJoinCriteria = new Criteria(new Column("CISPolicyDetails", "POLICYID"), new Column("XCCDFPolicyToProfiles", "POLICYID"), 0);
        profileJoinCriteria = profileJoinCriteria.and(new Criteria(new Column("CISPolicyDetails", "IS_VIEW"), isViewConstants.toArray(), 8));
        Criteria cisPlatformCriteria = new Criteria(new Column("CISPolicyDetails", "OSPLATFORM_ID"), platformId, 0);
        // Policies with OSPLATFORM_ID 0 match whatever platform is requested.
        cisPlatformCriteria = cisPlatformCriteria.or(new Criteria(new Column("CISPolicyDetails", "OSPLATFORM_ID"), 0, 0));
        profileJoinCriteria = profileJoinCriteria.and(cisPlatformCriteria);
        Join profileJoin = new Join("CISPolicyDetails", "XCCDFPolicyToProfiles", profileJoinCriteria, 2);
        selectQuery.addJoin(profileJoin);

        Join profileMetaJoin = new Join("XCCDFPolicyToProfiles", "XCCDFProfileMetaData", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, 2);
        selectQuery.addJoin(profileMetaJoin);

        Join profileItemJoin = new Join("XCCDFPolicyToProfiles", "XCCDFProfileToItems", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, 2);
        selectQuery.addJoin(profileItemJoin);

        Criteria profileCommonItemCriteria = new Criteria(new Column("XCCDFProfileToItems", "ITEM_ID"), new Column("XCCDFCommonItemProperties", "ITEM_ID"), 0);
        profileCommonItemCriteria = profileCommonItemCriteria.and(new Criteria(new Column("XCCDFCommonItemProperties", "TYPE"), "rule", 0));

        Join profileCommonItemJoin = new Join("XCCDFProfileToItems", "XCCDFCommonItemProperties", profileCommonItemCriteria, 2);
        selectQuery.addJoin(profileCommonItemJoin);

        List<Column> selectColumns = new ArrayList<>();
        // Rows are grouped by profile id, so policy id and type are taken through MAX and the
        // items through COUNT.
        Column policyIdColumn = new Column("CISPolicyDetails", "POLICYID").maximum();
        policyIdColumn.setColumnAlias("policyid");
        selectColumns.add(policyIdColumn);
        Column profileIdColumn = new Column("XCCDFProfileMetaData", "PROFILE_ID");
        profileIdColumn.setColumnAlias("profile_id");
        selectColumns.add(profileIdColumn);
        Column profileTypeColumn = new Column("CISPolicyDetails", "POLICY_TYPE").maximum();
        profileTypeColumn.setColumnAlias("profile_type");
        selectColumns.add(profileTypeColumn);
        Column itemsCount = new Column("XCCDFProfileToItems", "ITEM_ID").count();
        itemsCount.setColumnAlias("items_count");
        selectColumns.add(itemsCount);

        Criteria criteria = new Criteria(new Column("PolicySupersede", "SUPERCEDE_POLICYID"), null, 0);
        selectQuery.addSelectColumns(selectColumns);
        selectQuery.setCriteria(criteria);
        List<Column> groupByColumn = new ArrayList<>();
        groupByColumn.add(profileIdColumn);
        GroupByClause groupByClause = new GroupByClause(groupByColumn);
        selectQuery.setGroupByClause(groupByClause);
        return selectQuery;

    }

    /**
     * Assembles the detail view of one benchmark: title, summary, SCAP type, source (Built-in for
     * SOURCE 1, Custom otherwise), upload date and steps. For XCCDF (type 1) the steps are the
     * nested group and rule tree from getSummaryGroupQuery and getGroupStepsResult; for OVAL (type
     * 0) they are the policy's definitions. A resourceId adds scanStatus and, for OVAL,
     * per-definition results; XCCDF results come through the summary query's joins for whatever
     * resourceId is passed.
     */
    public HashMap<String, Object> getTotalBenchMarkDetails(Long profileId, Integer profileType, Long resourceId, Long collectionId) {
        ComplianceExportUtil complianceExportUtil = new ComplianceExportUtil();
        // The deepest group nesting sets how many level joins and columns the summary query has,
        // and getGroupStepsResult must use the same number to find its columns.
        int maximumGroupLevels = complianceExportUtil.maximumNumberOfGroupLevels();
        HashMap<String, Object> benchmarkDetailsMap = new HashMap<String, Object>();
        try {
            if (resourceId != null) {
                HashMap<String, Object> resultDataMap = this.getResultGraphDataForProfile(resourceId, collectionId, profileId, profileType);
                benchmarkDetailsMap.put("scanStatus", resultDataMap.get("scan"));
            }
            if (profileType.equals(1)) {
                // XCCDF details come from the profile metadata and the profile's first policy
                // mapping.
                DataObject profileDO = DataAccess.get("XCCDFProfileMetaData", new Criteria(Column.getColumn("XCCDFProfileMetaData", "PROFILE_ID"), (Object) profileId, 0));
                Row profileRow = profileDO.getFirstRow("XCCDFProfileMetaData");
                String title = (String) profileRow.get("TITLE");
                benchmarkDetailsMap.put("profileId", profileId);
                String desc = (String) profileRow.get("DESCRIPTION");
                // Same markup rewrite as getRuleFixDetails applies to the profile description.
                desc = desc.replaceAll("\\\\n", "");
                desc = desc.replaceAll("\\\\r", "");
                desc = desc.replaceAll("code_block", "code_block text--red");
                desc = desc.replaceAll("xhtml:a ", "xhtml:a class=\\\"anchor-text\\\" ");
                benchmarkDetailsMap.put("summary", desc);

                DataObject policyToProfileDO = DataAccess.get("XCCDFPolicyToProfiles", new Criteria(Column.getColumn("XCCDFPolicyToProfiles", "PROFILE_ID"), (Object) profileId, 0));
                Row policyToProfilesRow = policyToProfileDO.getFirstRow("XCCDFPolicyToProfiles");
                Long policyId = (Long) policyToProfilesRow.get("POLICYID");

                DataObject policyDO = DataAccess.get("CISPolicyDetails", new Criteria(Column.getColumn("CISPolicyDetails", "POLICYID"), (Object) policyId, 0));
                Row policyRow = policyDO.getRow("CISPolicyDetails");
                String policyName = (String) policyRow.get("POLICYNAME");
                policyName = policyName.replaceAll("_", " ");
                String scapType = (String) policyRow.get("SCAPTYPE");
                String policySource = ((int) policyRow.get("SOURCE") == 1) ? "Built-in" : "Custom";
                Long uploadTime = (Long) policyRow.get("TIMESTAMP");

                title = policyName.split("-xccdf.xml")[0] + " " + title;
                benchmarkDetailsMap.put("title", title);
                benchmarkDetailsMap.put("scapType", scapType);
                benchmarkDetailsMap.put("source", policySource);
                benchmarkDetailsMap.put("date", SyMUtil.getDate(uploadTime));

                SelectQuery summaryQuery = this.getSummaryGroupQuery(maximumGroupLevels, resourceId, collectionId, profileId, null);
                List groupSteps = this.getGroupStepsResult(summaryQuery, maximumGroupLevels);
                benchmarkDetailsMap.put("steps", groupSteps);

            } else if (profileType == Integer.valueOf(0)) {
                DataObject policyDO = DataAccess.get("CISPolicyDetails", new Criteria(Column.getColumn("CISPolicyDetails", "POLICYID"), (Object) profileId, 0));
                Row policyRow = policyDO.getRow("CISPolicyDetails");
                String policyName = (String) policyRow.get("POLICYNAME");
                policyName = policyName.replaceAll("_", " ");
                String scapType = (String) policyRow.get("SCAPTYPE");
                String policySource = ((int) policyRow.get("SOURCE") == 1) ? "Built-in" : "Custom";
                Long uploadTime = (Long) policyRow.get("TIMESTAMP");
                policyName = policyName.split("-oval.xml")[0];
                benchmarkDetailsMap.put("profileId", profileId);
                benchmarkDetailsMap.put("title", policyName);
                benchmarkDetailsMap.put("scapType", scapType);
                benchmarkDetailsMap.put("source", policySource);
                benchmarkDetailsMap.put("date", SyMUtil.getDate(uploadTime));

                SelectQuery defnQuery = new SelectQueryImpl(Table.getTable("OVALPolicyToDefn"));
                defnQuery.addJoin(new Join("OVALPolicyToDefn", "OVALDefinitions", new String[]{"DEFINITIONID"}, new String[]{"DEFINITIONID"}, 2));
                defnQuery.setCriteria(new Criteria(Column.getColumn("OVALPolicyToDefn", "POLICYID"), (Object) profileId, 0));
                defnQuery.addSelectColumn(Column.getColumn(null, "*"));
                DataObject defnDO = SyMUtil.getPersistence().get(defnQuery);
                Iterator defnItr = defnDO.getRows("OVALDefinitions");
                // The iterator and the id list read the same definition rows; the id list feeds
                // one result query for all of them.
                ArrayList defnIds = (ArrayList) DBUtil.getColumnValuesAsList(defnDO.getRows("OVALDefinitions"), "DEFINITIONID");
                ArrayList defnList = new ArrayList();
                HashMap defnResData = new HashMap();
                // Results are fetched once and looked up per definition; definitions without a
                // result get no status keys.
                if (resourceId != null) {
                    defnResData = this.getDefnResultData(resourceId, collectionId, profileId, defnIds);
                }
                while (defnItr.hasNext()) {
                    HashMap defnMap = new HashMap();
                    Row defnRow = (Row) defnItr.next();
                    Long defnId = (Long) defnRow.get("DEFINITIONID");
                    defnMap.put("itemId", defnId);
                    defnMap.put("title", defnRow.get("TITLE"));
                    defnMap.put("summary", defnRow.get("DESCRIPTION"));
                    if (resourceId != null) {
                        HashMap resultData = (HashMap)defnResData.get(defnId);
                        if (resultData != null && !resultData.isEmpty()) {
                            defnMap.put("status", resultData.get("status"));
                            defnMap.put("css", resultData.get("css"));
                            defnMap.put("fixText", resultData.get("fixText"));
                            defnMap.put("remarks", resultData.get("remarks"));
                        }
                    }
                    defnList.add(defnMap);
                }
                benchmarkDetailsMap.put("steps", defnList);
            }
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "Exception while fetching benchmarks list. ", e);
        }
        return benchmarkDetailsMap;
    }

    /**
     * Builds the flat query behind the XCCDF step tree: one row per rule of the profile with its
     * chain of groups. LEVEL1 is the rule's own group; for each level i, CHILDRENLEVEL i finds the
     * parent of LEVEL i, LEVEL i+1 is that parent, GROUP i its XCCDFGrpResult for this computer,
     * collection and profile, and XGROUP i its XCCDFGroups row. With N levels the columns are
     * policy name, profile title, then per level identifier, result, group id and description at
     * 4i-1 to 4i+2, then rule identifier, rule id, description, fix text, result resource id,
     * result and remarks at 4N+3 to 4N+9.
     */
    private SelectQuery getSummaryGroupQuery(Integer maximumGroupLevels, Long resourceId, Long collectionId, Long profileId, String filter) {
        SelectQuery summaryQuery = new SelectQueryImpl(Table.getTable("CISPolicyDetails"));
        Criteria joinCriteria = new Criteria(Column.getColumn("XCCDFPolicyToProfiles", "POLICYID"), Column.getColumn("CISPolicyDetails", "POLICYID"), 0);
        joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("XCCDFPolicyToProfiles", "PROFILE_ID"), (Object) profileId, 0));
        summaryQuery.addJoin(new Join("CISPolicyDetails", "XCCDFPolicyToProfiles", joinCriteria, 2));
        summaryQuery.addJoin(new Join("XCCDFPolicyToProfiles", "XCCDFProfileMetaData", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, 2));

        Criteria profileToGroupCriteria = new Criteria(new Column("XCCDFPolicyToProfiles", "PROFILE_ID"), new Column("XCCDFProfileToGroups", "PROFILE_ID"), 0);
        summaryQuery.addJoin(new Join("XCCDFPolicyToProfiles", "XCCDFProfileToGroups", profileToGroupCriteria, 2));

        Criteria ruleCriteria = new Criteria(new Column("CISPolicyDetails", "POLICYID"), new Column("XCCDFRules", "POLICYID"), 0);
        ruleCriteria = ruleCriteria.and(new Criteria(new Column("XCCDFProfileToGroups", "GROUP_ID"), new Column("XCCDFRules", "GROUP_ID"), 0));
        summaryQuery.addJoin(new Join("CISPolicyDetails", "XCCDFRules", ruleCriteria, 2));

        Criteria groupRuleXriteria = new Criteria(new Column("XCCDFRules", "RULE_ID"), new Column("XCCDFGroupRuleExtendedInfo", "ITEM_ID"), 0);
        groupRuleXriteria = groupRuleXriteria.and(new Criteria(new Column("XCCDFRules", "POLICYID"), new Column("XCCDFGroupRuleExtendedInfo", "POLICYID"), 0));
        summaryQuery.addJoin(new Join("XCCDFRules", "XCCDFGroupRuleExtendedInfo", groupRuleXriteria, 2));

        summaryQuery.addJoin(new Join("XCCDFRules", "XCCDFCommonItemProperties", new String[]{"RULE_ID"}, new String[]{"ITEM_ID"}, "XCCDFRules", "ruleProperties", 2));
        summaryQuery.addJoin(new Join("XCCDFRules", "XCCDFCommonItemProperties", new String[]{"GROUP_ID"}, new String[]{"ITEM_ID"}, "XCCDFRules", "LEVEL1", 2));

        Criteria profileItemCriteria = new Criteria(new Column("XCCDFRules", "RULE_ID"), new Column("XCCDFProfileToItems", "ITEM_ID"), 0);
        profileItemCriteria = profileItemCriteria.and(new Criteria(new Column("XCCDFProfileToItems", "POLICYID"), new Column("XCCDFRules", "POLICYID"), 0));
        profileItemCriteria = profileItemCriteria.and(new Criteria(new Column("XCCDFProfileToItems", "PROFILE_ID"), profileId, 0));
        summaryQuery.addJoin(new Join("XCCDFRules", "XCCDFProfileToItems", profileItemCriteria, 2));

        Criteria ruleJoinCriteria = new Criteria(new Column("XCCDFRules", "RULE_ID"), new Column("XCCDFRuleResult", "RULE_ID"), 0);
        ruleJoinCriteria = ruleJoinCriteria.and(new Criteria(new Column("XCCDFPolicyToProfiles", "PROFILE_ID"), new Column("XCCDFRuleResult", "PROFILE_ID"), 0));
        ruleJoinCriteria = ruleJoinCriteria.and(new Criteria(new Column("XCCDFRuleResult", "RESOURCE_ID"), resourceId, 0));
        ruleJoinCriteria = ruleJoinCriteria.and(new Criteria(new Column("XCCDFRuleResult", "COLLECTION_ID"), collectionId, 0));
        // The result join carries the rule, profile, computer and collection conditions in its own
        // join criteria rather than in the WHERE clause.
        summaryQuery.addJoin(new Join("XCCDFRules", "XCCDFRuleResult", ruleJoinCriteria, 1));

        summaryQuery.addSelectColumn(Column.getColumn("CISPolicyDetails", "POLICYNAME"));
        summaryQuery.addSelectColumn(Column.getColumn("XCCDFProfileMetaData", "TITLE"));

        for (int i = 1; i < maximumGroupLevels + 1; i++) {
            // Each level adds a parent lookup: LEVEL i's ITEM_ID matched as GRP_CHILDREN_ID yields
            // a GROUP_ID, which becomes LEVEL i+1.
            summaryQuery.addJoin(new Join("XCCDFCommonItemProperties", "XCCDFGroupChildren", new String[]{"ITEM_ID", "POLICYID"}, new String[]{"GRP_CHILDREN_ID", "POLICYID"}, "LEVEL" + i, "CHILDRENLEVEL" + i, 1));
            summaryQuery.addJoin(new Join("XCCDFGroupChildren", "XCCDFCommonItemProperties", new String[]{"GROUP_ID", "POLICYID"}, new String[]{"ITEM_ID", "POLICYID"}, "CHILDRENLEVEL" + i, "LEVEL" + (i+1), 1));

            Criteria criteria = new Criteria(Column.getColumn("LEVEL" + i, "ITEM_ID"), Column.getColumn("GROUP" + i, "GROUP_ID"), 0);
            criteria = criteria.and(new Criteria(Column.getColumn("GROUP" + i, "PROFILE_ID"), (Object) profileId, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("GROUP" + i, "COLLECTION_ID"), (Object) collectionId, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("GROUP" + i, "RESOURCE_ID"), (Object) resourceId, 0));
            summaryQuery.addJoin(new Join("XCCDFCommonItemProperties", "LEVEL" + i, "XCCDFGrpResult", "GROUP" + i, criteria, 1));

            Criteria groupIdCriteria = new Criteria(new Column("LEVEL" + i, "ITEM_ID"), new Column("XGROUP" + i, "GROUP_ID"), 0);
            groupIdCriteria = groupIdCriteria.and(new Criteria(new Column("LEVEL" + i, "POLICYID"), new Column("XGROUP" + i, "POLICYID"), 0));
            summaryQuery.addJoin(new Join("XCCDFCommonItemProperties", "LEVEL" + i, "XCCDFGroups", "XGROUP" + i, groupIdCriteria, 1));

            // Four columns per level, always in this order; getGroupStepsResult relies on it.
            summaryQuery.addSelectColumn(Column.getColumn("LEVEL" + i, "ITEM_IDENTIFIER"));
            summaryQuery.addSelectColumn(Column.getColumn("GROUP" + i, "RESULT"));
            summaryQuery.addSelectColumn(Column.getColumn("XGROUP" + i, "GROUP_ID"));
            summaryQuery.addSelectColumn(Column.getColumn("XGROUP" + i, "DESCRIPTION"));
        }

        summaryQuery.addSelectColumn(Column.getColumn("ruleProperties", "ITEM_IDENTIFIER"));
        summaryQuery.addSelectColumn(Column.getColumn("XCCDFRules", "RULE_ID"));
        summaryQuery.addSelectColumn(Column.getColumn("XCCDFRules", "DESCRIPTION"));
        summaryQuery.addSelectColumn(Column.getColumn("XCCDFRules", "FIX_TEXT"));
        summaryQuery.addSelectColumn(Column.getColumn("XCCDFRuleResult", "RESOURCE_ID"));
        summaryQuery.addSelectColumn(Column.getColumn("XCCDFRuleResult", "RESULT"));
        summaryQuery.addSelectColumn(Column.getColumn("XCCDFRuleResult", "REMARKS"));

        // filter 3 keeps result codes 2 and 3, filter 5 keeps 4 to 8, any other number that exact
        // code; null, empty, all and undefined add no condition. getTotalBenchMarkDetails passes
        // null.
        if (filter != null && filter.length() > 0 && !filter.equalsIgnoreCase("all") && !filter.equalsIgnoreCase("undefined")) {
            Criteria levelCriteria = new Criteria();
            if (Integer.valueOf(filter).equals(3)) {
                levelCriteria = levelCriteria.and(new Criteria(Column.getColumn("XCCDFRuleResult", "RESULT"), new Integer[]{2, 3}, 8));
            } else if (Integer.valueOf(filter).equals(5)) {
                levelCriteria = levelCriteria.and(new Criteria(Column.getColumn("XCCDFRuleResult", "RESULT"), new Integer[]{4, 5, 6, 7, 8}, 8));
            } else {
                levelCriteria = levelCriteria.and(new Criteria(Column.getColumn("XCCDFRuleResult", "RESULT"), Integer.valueOf(filter), 0));
            }
            summaryQuery.setCriteria(levelCriteria);
        }

        // Rows come sorted by the item id of the rule's own group.
        summaryQuery.addSortColumn(new SortColumn(Column.getColumn("LEVEL1", "ITEM_ID"), true));

        return summaryQuery;
    }

	/**
	 * Turns the flat rows of getSummaryGroupQuery into nested maps: top-level groups whose steps
	 * hold subgroups and, at the bottom, rule maps. For each row the present group levels are
	 * walked from the outermost ancestor inward, each group name seen for the first time being
	 * added to its parent's steps, and the rule is appended to its own group's steps.
	 * groupNameToIndexMapping records each group's index in the list it went into, keyed by
	 * display name only. Connection and data set are closed in finally; errors are logged and the
	 * groups built so far returned.
	 */
	private List getGroupStepsResult(SelectQuery summaryQuery, Integer maximumGroupLevels) throws Exception {
		Connection connection = null;
		DataSet ds = null;
		ArrayList grpSteps = new ArrayList();
		try {
			Long startTime = System.currentTimeMillis();
			logger.log(Level.INFO, "Start Time for Summary Group Query:{0}",SyMUtil.getDate(startTime));
			connection = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(summaryQuery, connection);
			int i = 0;
			ArrayList groupsList = new ArrayList<>();
			HashMap groupNameToIndexMapping = new HashMap();
			while(ds.next()){
				HashMap rulesMap = new HashMap<>();
				List rulesList = new ArrayList();
				int j=1;
				// each group level occupies four columns: name, result, id, description
				for( i = 3+(4*maximumGroupLevels); i>=(1+4); i=i-4){
					if(ds.getValue(i-1) != null){
						HashMap groupMap = new HashMap<>();
						String groupName = (String)ds.getValue(i-4);
						// The name is the part after _group_ with underscores as spaces:
						// x_group_1_Account_Policies becomes 1 Account Policies.
						groupName=groupName.split("_group_")[1].replaceAll("_", " ");
						Long groupId =  (Long)ds.getValue(i-2);
						String desc = (String)ds.getValue(i-1);
						desc = desc.replaceAll("\\\\n", "");
						desc = desc.replaceAll("\\\\r", "");
						desc = desc.replaceAll("code_block", "code_block text--red");
						desc = desc.replaceAll("xhtml:a ", "xhtml:a class=\\\"anchor-text\\\" ");
						// The group result is read as text and shown followed by the localized
						// rules-passed message; a null result adds no result key.
						String result = (String)ds.getValue(i-3);
						List steps = new ArrayList();

						groupMap.put("itemId", groupId);
						groupMap.put("title", groupName);
						groupMap.put("summary",desc);
						if(result!=null) {
							groupMap.put("result", result + " " + I18N.getMsg("dc.compliance.rules_passed", new Object[0]));
						}
						groupMap.put("steps",steps);
						groupsList.add(groupMap);
						int k = j;
						// The first group placed in a row is a top-level group and is added to
						// grpSteps only the first time its name is seen.
						if(k==1){
							if(!groupNameToIndexMapping.containsKey(groupName)) {
								grpSteps.add(groupMap);
								int len = grpSteps.size();
								groupNameToIndexMapping.put(groupName,len-1);
							}
						}else{
							// A deeper group goes into the steps of the group placed just before
							// it in this row, found by walking down from the top with
							// getStepsFromParent.
							ArrayList subList = getStepsFromParent(grpSteps,i,j,ds,groupNameToIndexMapping);
							if(!groupNameToIndexMapping.containsKey(groupName)) {

								subList.add(groupMap);
								int len = subList.size();
								groupNameToIndexMapping.put(groupName,len-1);
							}
						}
						j++;
					}
				}
				// Rule columns follow the last level: identifier 4N+3, rule id 4N+4, description
				// 4N+5, result resource id 4N+7, result 4N+8 and remarks 4N+9.
				String ruleName = (String)ds.getValue(3+(4*maximumGroupLevels));
				ruleName = ruleName.split("_rule_")[1].replaceAll("_", " ").replaceFirst(" ", ". ");
				String desc = String.valueOf(ds.getValue(5+(4*maximumGroupLevels)));
				String ruleResourceId = String.valueOf(ds.getValue(7+(4*maximumGroupLevels)));
				String ruleId = String.valueOf(ds.getValue(4+(4*maximumGroupLevels)));
				rulesMap.put("itemId", ruleId);
				rulesMap.put("title", ruleName);
				desc = desc.replaceAll("\\\\n", "");
				desc = desc.replaceAll("\\\\r", "");
				desc = desc.replaceAll("code_block", "code_block text--red");
				desc = desc.replaceAll("xhtml:a ", "xhtml:a class=\\\"anchor-text\\\" ");
				rulesMap.put("summary", desc);
				// String.valueOf turns a missing resource id into the text null, which marks a
				// rule without a result row for this computer; such a rule keeps only id, title
				// and summary.
				if(!ruleResourceId.equalsIgnoreCase("null")){
					Integer ruleResult = (Integer)ds.getValue(8+(4*maximumGroupLevels));
					String ruleRemarks = String.valueOf(ds.getValue(9+(4*maximumGroupLevels)));
					// getXCCDFResultText fills rulesMap itself, so the three puts below write back
					// the values just set.
					rulesMap = ComplianceDataService.getInstance().getXCCDFResultText(rulesMap, ruleResult);
					rulesMap.put("status", rulesMap.get("status"));
					rulesMap.put("css", rulesMap.get("css"));
					rulesMap.put("fixText", rulesMap.get("fixText"));
					rulesMap.put("remarks", ruleRemarks);
				}
				// Position 3 with j, now one more than the groups placed, walks from the outermost
				// group to the rule's own group: with two groups placed, j is 3 and the lookup
				// reads the level 2 name at column 7, then the level 1 name at column 3.
				rulesList = getStepsFromParent(grpSteps,3,j,ds,groupNameToIndexMapping);
				rulesList.add(rulesMap);
			}
			// The data set is closed here and set to null so the finally block does not close it a
			// second time.
			if(ds != null) {
				ds.close();
				ds = null;
			}
			Long endTime = SyMUtil.getCurrentTimeInMillis();
			logger.log(Level.INFO, "End Time for Summary Group Query:{0}", SyMUtil.getDate(endTime));
			logger.log(Level.INFO, "Time Taken for Query Execution: {0}", (endTime-startTime));

		}catch(Exception e) {
			logger.log(Level.SEVERE, "Exception in handling profile group steps", e);
		} finally{
			if (ds != null) {
				ds.close();
			}
			if (connection != null) {
				connection.close();
			}
		}
		return grpSteps;
	}

	// walks down the group hierarchy to the steps list of the parent group at the given depth
	public ArrayList getStepsFromParent(ArrayList groupList,int position,int iterations,DataSet dataSet, HashMap groupNameToIndexMapping) throws SQLException {
		// An empty list means no group has been placed yet, so the item goes to the top level.
		if (groupList.isEmpty()) {
			return groupList;
		}
		HashMap groupMap = new HashMap();
		// The ancestor name sits at column position + 4 * (iterations - 2). Called for level 1
		// (position 7) with iterations 3, it reads column 11, the level 3 name at the top, takes
		// that group's steps and recurses with iterations 2 to read column 7, the level 2 parent,
		// whose steps are returned.
		String superGroupName = (String)dataSet.getValue(position+((iterations-1)*4-4));
		superGroupName = superGroupName.split("_group_")[1].replaceAll("_", " ");
		// Indices are relative to the list each group went into and the map is keyed by name
		// alone, so the walk depends on display names being distinct across groups.
		Integer index = (Integer) groupNameToIndexMapping.get(superGroupName);
		groupMap = (HashMap) groupList.get(index);
		ArrayList subList = (ArrayList)groupMap.get("steps");
		if (iterations <= 2) {
			return subList;
		}
		iterations--;
		return getStepsFromParent(subList, position, iterations, dataSet, groupNameToIndexMapping);
	}

	//CG graph Values
	public HashMap<String, Object> modifiedGraphValuesForResourceCG(Long grpResourceId, Long collectionId, Long resourceId, Long customerId){
		// Aggregates rule counts for one computer across all profiles of the policy groups
		// associated with a custom group, after superseded profiles are dropped, and adds the
		// computer's scan state for the collection. customerId falls back to the current customer
		// when null. On error the map holds whatever was set before.
		HashMap<String, Object> graphValues = new HashMap<String, Object>();
		HashMap<Integer, Object> profilesList = new HashMap<Integer, Object>();
		int[] profileTypesSupported = {0, 1};
		try {
			if(customerId == null) {
				customerId = CustomerInfoUtil.getInstance().getCustomerId();
			}

			Integer rulesTotal = 0;
			Integer rulesPassed = 0;
			Integer rulesFailed = 0;
			Integer rulesUnscored = 0;
			Integer rulesError = 0;	
			Integer scanned = 0;
			Integer NACount = 0;
			Integer profileCount = 0;
			Integer successPercentage = 0;

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PolicyGrpToCustomGrpRel"));
			selectQuery.addJoin(new Join("PolicyGrpToCustomGrpRel","Resource", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"},2));
			selectQuery.addJoin(new Join("PolicyGrpToCustomGrpRel","CustomPolicyGrpToProfiles", new String[]{"POLICY_GRP_ID"}, new String[]{"POLICY_GRP_ID"},2));

			Criteria criteria = new Criteria(Column.getColumn("PolicyGrpToCustomGrpRel","GROUP_RESOURCE_ID"),grpResourceId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("PolicyGrpToCustomGrpRel","CUSTOMER_ID"),customerId, QueryConstants.EQUAL));
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));

			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

			if (!dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("CustomPolicyGrpToProfiles");  
				while(iterator.hasNext()){
					Row row = (Row)iterator.next();
					Integer profileType = (Integer)row.get("PROFILE_TYPE");
					// Sets drop repeated profile IDs; profileCount is reset below to the profiles
					// actually reported.
					HashSet profileSet = new HashSet();
					if(profilesList.containsKey(profileType)) {
						profileSet = (HashSet) profilesList.get(profileType);
					}
					Long profileId = (Long)row.get("PROFILE_ID");
					profileSet.add(profileId);
					profileCount++;
					profilesList.put(profileType, profileSet);
				}
			}
			//convert profile sets to lists, with an empty list for each missing type
			for(int profileType :profileTypesSupported){ 
				List <Long> profiles = new ArrayList<Long>();
				if(profilesList.containsKey(profileType)) {
					HashSet profilesSet = (HashSet) profilesList.get(profileType);
					profiles = new ArrayList<Long>(profilesSet); 
				}
				profilesList.put(profileType, profiles);
			}

			//isSuperseded and Profile graph Status
			HashMap filteredProfilesList = isSupersededResultPresent(collectionId, resourceId, profilesList);
			HashMap<Long, HashMap> profilesToResultMap = getResultGraphDataForProfileList(resourceId, collectionId, filteredProfilesList);
			// profileCount now counts the profiles actually reported, yet-to-scan ones included,
			// which is what the NA test below compares against.
			profileCount = profilesToResultMap.size();

			for(Long profileID : profilesToResultMap.keySet()){
				HashMap resultDataMap = profilesToResultMap.get(profileID);
				HashMap status = (HashMap) resultDataMap.get("status");
				if(status != null) {
					String percentage = String.valueOf(status.get("percentage"));
					if(percentage.contentEquals("NA")){
						NACount++;
					}
					// scanned sums totalRules, which is 0 for yet-to-scan and NA profiles, and
					// rulesTotal always equals it after the loop.
					scanned = scanned + (Integer) status.get("totalRules");
					rulesTotal = scanned;
					HashMap breakDown = (HashMap) status.get("breakdown");
					rulesPassed += (Integer) breakDown.get("passed");
					rulesFailed +=(Integer) breakDown.get("failed");
					rulesUnscored +=(Integer) breakDown.get("unscored");
					rulesError +=(Integer) breakDown.get("error");
				}
			}

			//aggregated data for the group
			HashMap status = new HashMap();
			HashMap breakDown = new HashMap();

			status.put("totalRules", rulesTotal);
			status.put("scanned", scanned);
			status.put("attention", rulesFailed);

			breakDown.put("passed", rulesPassed);
			breakDown.put("failed", rulesFailed);
			breakDown.put("unscored", rulesUnscored);
			breakDown.put("error", rulesError);

			status.put("breakdown", breakDown);

			//percentage calculation for groups
			if (scanned != 0) {
				// Percentage over the checked rules of all profiles: 70 total, 10 unscored and 45
				// passed give 4500 / 60 = 75. A divisor of zero gives an infinite or NaN float,
				// which Math.round maps to Integer.MAX_VALUE or 0.
				successPercentage = Math.round((Float.valueOf(rulesPassed * 100).floatValue() / (scanned - rulesUnscored)));
			}

			// NA only when every reported profile has an NA percentage; with no reported profiles
			// both counts are 0 and NA is shown as well.
			if(profileCount.intValue() == NACount.intValue()){
				status.put("percentage", "NA");
			}else{
				status.put("percentage", successPercentage);
			}
			graphValues.put("status", status);
			
			// The scan state comes from the computer's CollnToResources row, independent of the
			// summaries above; no row means YET_TO_SCAN.
			Criteria collnCrit = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
			collnCrit = collnCrit.and(new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
			DataObject scanStatusDo = DataAccess.get("CollnToResources", collnCrit);
			
			if (!scanStatusDo.isEmpty()) {
				Row row = scanStatusDo.getRow("CollnToResources");//No I18N
				int scanStatus = (Integer) row.get("STATUS");//No I18N
				// STATUS 18, 7 and 6 map to scheduled, failed and succeeded; any other value
				// leaves scan unset.
				if (scanStatus == 18) {
					graphValues.put("scan", "SCAN_SCHEDULED");//No I18N
				} else if (scanStatus == 7) {
					graphValues.put("scan", "SCAN_FAILED");//No I18N
				} else if (scanStatus == 6) {
					graphValues.put("scan", "SCAN_SUCCEEDED");//No I18N
				}
			} else {
				graphValues.put("scan", "YET_TO_SCAN");//No I18N
			}

		}catch(Exception ex){
			logger.log(Level.WARNING, "Exception while fetching resource mapped profiles list", ex);
		}
		return graphValues;
	}

}
