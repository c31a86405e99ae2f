package com.me.dc.compliance.api.v1.service;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ComplianceDataService { 

private static final Logger logger = Logger.getLogger(ComplianceDataService.class.getName());

    /**
     * Filters below compare RESULT with ordinal() values, so this declaration order must match the
     * integers stored in XCCDFRuleResult.RESULT. Reordering or inserting constants changes which
     * rows every filter selects.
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
     * Builds the "0/N <rules passed>" label for one profile, counting only items whose TYPE is
     * "rule". For 42 rules it gives "0/42 " followed by the localized text. Returns null if the
     * query fails.
     */
    private String getxccdfRuleCount(Long profileId)
    {
        String result = null;
        try
        {
            SelectQuery ruleQuery = new SelectQueryImpl(Table.getTable("XCCDFProfileToItems"));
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
     * Batch form of getxccdfRuleCount, keyed by profile id. A profile with no rule items gets no
     * row from the grouped query, so it has no key in the map. On failure the map holds whatever
     * was added before the exception.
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
            // The alias keeps the count column named ITEM_ID in the result set.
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
                // The count is parsed from its string form, so any numeric type the driver returns
                // for COUNT is accepted.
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
     * Counts the OVAL definitions attached to the policy, using the same "0/N" label as the XCCDF
     * count. Returns null on failure.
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
     * Batch form of getOvalRuleCount. A policy with no definitions has no entry in the map.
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
     * Returns profile id mapped to a list of rule maps. Each map holds the result-text entries,
     * "ruleId" and "items", a one-element list with the display title. Any exception ends the
     * loop, so the map may be partly filled or empty.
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
            // When appFilter is "1", filter picks the result codes. "3" means unknown or error,
            // "5" means the four not-applicable, not-checked, not-selected and informational
            // states, and any other value must be a numeric RESULT code. A non-numeric filter
            // throws, and the method returns an empty map.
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
                // Any other non-null appFilter except "undefined" and "ALL" ignores filter and
                // accepts every result except RESULT_FIXED.
                if(appFilter != null && !appFilter.contentEquals("undefined") && !appFilter.contentEquals("ALL")) {
                    grpCrit = grpCrit.and(new Criteria(Column.getColumn("XCCDFRuleResult", "RESULT"),new Integer[]{XResultEnumeration.RESULT_PASS.ordinal(),XResultEnumeration.RESULT_FAIL.ordinal(),XResultEnumeration.RESULT_UNKNOWN.ordinal(),XResultEnumeration.RESULT_ERROR.ordinal(),XResultEnumeration.RESULT_NOT_APPLICABLE.ordinal(),XResultEnumeration.RESULT_NOT_CHECKED.ordinal(),XResultEnumeration.RESULT_NOT_SELECTED.ordinal(),XResultEnumeration.RESULT_INFORMATIONAL.ordinal()},8));
                }
                else
                {
                    // A null appFilter, "undefined" or "ALL" falls back to the same filter codes
                    // as the appFilter "1" branch, so filter must be non-null here.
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
            // Results are limited to this one resource and collection, so each rule appears once
            // per profile.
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
                    // Rows are read from XCCDFRuleResult, so each entry reflects that resource's
                    // result rather than the rule definition.
                    int status = (Integer) rulesRow.get("RESULT");
                    // The map created above is replaced by whatever getXCCDFResultText returns.
                    rulesMap = this.getXCCDFResultText(rulesMap, status);
                    rulesMap.put("ruleId", ruleId);
                    Row row = rulesDO.getRow("XCCDFCommonItemProperties", new Criteria(Column.getColumn("XCCDFCommonItemProperties", "ITEM_ID"), ruleId, 0));
                    String title = (String) row.get("ITEM_IDENTIFIER");
                    // The title is the text after "_rule_", with underscores turned into spaces
                    // and the first space turned into ". ". For example "x_rule_1_1_Ensure_y"
                    // becomes "1. 1 Ensure y". If the identifier lacks "_rule_", index 1 throws
                    // and the outer catch ends processing.
                    title = title.split("_rule_")[1].replaceAll("_", " ").replaceFirst(" ", ". ");
                    ArrayList item = new ArrayList();
                    item.add(title);
                    rulesMap.put("items", item);
                    // Entries for the same profile are appended to one shared list, so rule order
                    // follows row order in the DataObject.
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
     * The result is matched exactly against filter. Only the first matching row is reported, and
     * an empty map means no match or an error.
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
     * Returns the TITLE of each matching XCCDFProfileMetaData row. The rule, resource and
     * collection only restrict which profiles qualify through the joined result rows.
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
     * Cloud (SAS) setups return null instead of a status map. Otherwise the map holds "status"
     * ("started", "alreadyInProgress" or "failed") and a localized "msg".
     */
    public HashMap updateCISDB(String loginName) throws DCAPIException {
        if(CustomerInfoUtil.isSAS()){
            return null;
        }
        HashMap status = new HashMap();
        try {
            // The crawler parameter serves as a busy flag, so a second request while a sync runs
            // only reports that one is in progress.
            boolean isUpdating = Boolean.valueOf(DBCrawlerSyncUtil.getStaticCrawlerParam("cis_dbupdate_inprogress"));
            if (!isUpdating) {
                HashMap taskInfoMap = new HashMap();
                taskInfoMap.put("taskName", "CISComplianceCRSSyncTemplate");
                taskInfoMap.put("schedulerTime", System.currentTimeMillis());
                taskInfoMap.put("poolName", "syncPool");
                Properties userProps = new Properties();
                userProps.put("LOGIN_NAME", loginName);
                ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.dc.compliance.task.CISComplianceCRSSyncTask", taskInfoMap, userProps);
                // The flag is set only after scheduling succeeds. If scheduling throws, the catch
                // writes "false" so a later call can start the sync again.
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
     * Returns true when the user may not act on the group. Users with the All_Managed_Computer
     * role and the group's owner are never restricted. Other users are allowed only if id is in
     * their eligible group list. Any exception counts as restricted.
     */
    public boolean isActionRestricted(Long id, String type, DCUser dcUser) throws DCAPIException {

        try {
            Long userId = dcUser.getUserID();
            Long loginId = dcUser.getLoginID();
            Long techId = null;
            boolean isAllManagedCompRole = DCCoreUserHandler.isUserInRole(loginId, "All_Managed_Computer");

            // Types other than "customGrp" and "policyGrp" leave techId null, so only the role or
            // the eligible list can grant access.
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

            // Owner check: the group's stored owner id is compared with the user id, not the login
            // id.
            if (isAllManagedCompRole || (techId != null && techId.equals(userId))) {
                return false;
            } else {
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
}
