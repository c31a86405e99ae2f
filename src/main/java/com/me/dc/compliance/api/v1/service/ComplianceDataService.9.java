package com.me.dc.compliance.api.v1.service;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.compliance.core.utils.ComplianceExportUtil;
import com.me.dc.vulnerability.core.utils.SMPUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds compliance queries and benchmark detail maps for XCCDF profiles and OVAL policies.
 */
public class ComplianceDataService {

    private static final Logger logger = Logger.getLogger(ComplianceDataService.class.getName());

    /**
     * Builds an unexecuted query that gives one row per XCCDF profile of the visible policies for
     * the platform, with the profile's rule item count.
     */
    public SelectQuery getQueryForProfilesList(int platformId) {
        Integer customVal = -1;
        List isViewConstants = new ArrayList();
        isViewConstants.add(1);
        // If CIS_CUSTOM_VALUE is missing or not an integer, IS_VIEW is matched against 1 alone.
        // The value is added only after it parses.
        try {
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
        // Policies with OSPLATFORM_ID 0 are listed for every platformId.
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
        // Grouping is by profile id only, so policy id and type are taken as maximum to yield a
        // single value per profile.
        Column policyIdColumn = new Column("CISPolicyDetails", "POLICYID").maximum();
        policyIdColumn.setColumnAlias("policyid");
        selectColumns.add(policyIdColumn);
        Column profileIdColumn = new Column("XCCDFProfileMetaData", "PROFILE_ID");
        profileIdColumn.setColumnAlias("profile_id");
        selectColumns.add(profileIdColumn);
        Column profileTypeColumn = new Column("CISPolicyDetails", "POLICY_TYPE").maximum();
        profileTypeColumn.setColumnAlias("profile_type");
        selectColumns.add(profileTypeColumn);
        // Counts joined item rows whose common properties have TYPE "rule". For example, a profile
        // mapped to 12 rules and 3 groups gives 12.
        Column itemsCount = new Column("XCCDFProfileToItems", "ITEM_ID").count();
        itemsCount.setColumnAlias("items_count");
        selectColumns.add(itemsCount);

        // Rows are kept only when SUPERCEDE_POLICYID from the PolicySupersede join is null.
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
     * Returns the details of one benchmark. Profile type 1 reads an XCCDF profile and its grouped
     * rule steps, and type 0 reads an OVAL policy and its definitions. Any other type gives a map
     * holding at most scanStatus.
     */
    public HashMap<String, Object> getTotalBenchMarkDetails(Long profileId, Integer profileType, Long resourceId, Long collectionId) {
        ComplianceExportUtil complianceExportUtil = new ComplianceExportUtil();
        int maximumGroupLevels = complianceExportUtil.maximumNumberOfGroupLevels();
        HashMap<String, Object> benchmarkDetailsMap = new HashMap<String, Object>();
        try {
            // scanStatus is present only when a resource is given.
            if (resourceId != null) {
                HashMap<String, Object> resultDataMap = this.getResultGraphDataForProfile(resourceId, collectionId, profileId, profileType);
                benchmarkDetailsMap.put("scanStatus", resultDataMap.get("scan"));
            }
            // An exception from any lookup here, including a null profileType, is caught below.
            // The caller then gets whatever was put into the map before the failure.
            if (profileType.equals(1)) {
                DataObject profileDO = DataAccess.get("XCCDFProfileMetaData", new Criteria(Column.getColumn("XCCDFProfileMetaData", "PROFILE_ID"), (Object) profileId, 0));
                Row profileRow = profileDO.getFirstRow("XCCDFProfileMetaData");
                String title = (String) profileRow.get("TITLE");
                benchmarkDetailsMap.put("profileId", profileId);
                String desc = (String) profileRow.get("DESCRIPTION");
                // This pattern matches a backslash followed by the letter n, stored as two
                // characters, not a newline character. The next line does the same for "\r".
                desc = desc.replaceAll("\\\\n", "");
                desc = desc.replaceAll("\\\\r", "");
                // Every "code_block" gains a second word, so a class of "code_block" becomes
                // "code_block text--red".
                desc = desc.replaceAll("code_block", "code_block text--red");
                // The escaped quotes come out plain in the replacement, so "xhtml:a href=..."
                // becomes "xhtml:a class="anchor-text" href=...". The trailing space in both
                // strings leaves longer tag names that only start with "xhtml:a" untouched.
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

                // Underscores are already spaces at this point. For example,
                // "CIS_Win_11-xccdf.xml" with profile title "Level 1" gives "CIS Win 11 Level 1".
                // If the suffix is absent, the whole name is kept.
                title = policyName.split("-xccdf.xml")[0] + " " + title;
                benchmarkDetailsMap.put("title", title);
                benchmarkDetailsMap.put("scapType", scapType);
                benchmarkDetailsMap.put("source", policySource);
                benchmarkDetailsMap.put("date", SyMUtil.getDate(uploadTime));

                SelectQuery summaryQuery = this.getSummaryGroupQuery(maximumGroupLevels, resourceId, collectionId, profileId, null);
                List groupSteps = this.getGroupStepsResult(summaryQuery, maximumGroupLevels);
                benchmarkDetailsMap.put("steps", groupSteps);

            } else if (profileType == Integer.valueOf(0)) {
                // For type 0 the profileId argument is used as a CISPolicyDetails POLICYID, not as
                // a profile id.
                DataObject policyDO = DataAccess.get("CISPolicyDetails", new Criteria(Column.getColumn("CISPolicyDetails", "POLICYID"), (Object) profileId, 0));
                Row policyRow = policyDO.getRow("CISPolicyDetails");
                String policyName = (String) policyRow.get("POLICYNAME");
                policyName = policyName.replaceAll("_", " ");
                String scapType = (String) policyRow.get("SCAPTYPE");
                String policySource = (String) policyRow.get("SOURCE");
                Long uploadTime = (Long) policyRow.get("TIMESTAMP");
                // This is the same trimming as in the profile branch, without the profile title:
                // "Foo_Bar-oval.xml" becomes "Foo Bar".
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
                // The ids come from a second getRows call, so defnItr is still unread when the
                // loop below starts.
                ArrayList defnIds = (ArrayList) DBUtil.getColumnValuesAsList(defnDO.getRows("OVALDefinitions"), "DEFINITIONID");
                ArrayList defnList = new ArrayList();
                HashMap defnResData = new HashMap();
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
                    // Result fields are copied only when a resource is given and its map for this
                    // definition is non-empty. Otherwise the step holds just itemId, title and
                    // summary.
                    if (resourceId != null) {
                        HashMap resultData = (HashMap)defnResData.get(defnId);
                        if (!resultData.isEmpty()) {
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
     * Builds the rule query for one profile. Each rule row carries four columns per group level,
     * so nested groups up to maximumGroupLevels deep come back with it.
     */
    private SelectQuery getSummaryGroupQuery(Integer maximumGroupLevels, Long resourceId, Long collectionId, Long profileId, String filter) {
        SelectQuery summaryQuery = new SelectQueryImpl(Table.getTable("CISPolicyDetails"));
        Criteria joinCriteria = new Criteria(Column.getColumn("XCCDFPolicyToProfiles", "POLICYID"), Column.getColumn("CISPolicyDetails", "POLICYID"), 0);
        // The profile restriction sits in the join, so only this profile's policy mapping is
        // joined.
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

        // The same table is joined twice under two aliases. ruleProperties describes the rule
        // itself, and LEVEL1 describes its direct group, which starts the level chain below.
        summaryQuery.addJoin(new Join("XCCDFRules", "XCCDFCommonItemProperties", new String[]{"RULE_ID"}, new String[]{"ITEM_ID"}, "XCCDFRules", "ruleProperties", 2));
        summaryQuery.addJoin(new Join("XCCDFRules", "XCCDFCommonItemProperties", new String[]{"GROUP_ID"}, new String[]{"ITEM_ID"}, "XCCDFRules", "LEVEL1", 2));

        Criteria profileItemCriteria = new Criteria(new Column("XCCDFRules", "RULE_ID"), new Column("XCCDFProfileToItems", "ITEM_ID"), 0);
        profileItemCriteria = profileItemCriteria.and(new Criteria(new Column("XCCDFProfileToItems", "POLICYID"), new Column("XCCDFRules", "POLICYID"), 0));
        profileItemCriteria = profileItemCriteria.and(new Criteria(new Column("XCCDFProfileToItems", "PROFILE_ID"), profileId, 0));
        summaryQuery.addJoin(new Join("XCCDFRules", "XCCDFProfileToItems", profileItemCriteria, 2));

        // Rule results are limited to the given resource and collection inside the join itself.
        Criteria ruleJoinCriteria = new Criteria(new Column("XCCDFRules", "RULE_ID"), new Column("XCCDFRuleResult", "RULE_ID"), 0);
        ruleJoinCriteria = ruleJoinCriteria.and(new Criteria(new Column("XCCDFPolicyToProfiles", "PROFILE_ID"), new Column("XCCDFRuleResult", "PROFILE_ID"), 0));
        ruleJoinCriteria = ruleJoinCriteria.and(new Criteria(new Column("XCCDFRuleResult", "RESOURCE_ID"), resourceId, 0));
        ruleJoinCriteria = ruleJoinCriteria.and(new Criteria(new Column("XCCDFRuleResult", "COLLECTION_ID"), collectionId, 0));
        summaryQuery.addJoin(new Join("XCCDFRules", "XCCDFRuleResult", ruleJoinCriteria, 1));

        summaryQuery.addSelectColumn(Column.getColumn("CISPolicyDetails", "POLICYNAME"));
        summaryQuery.addSelectColumn(Column.getColumn("XCCDFProfileMetaData", "TITLE"));

        // Each pass links LEVELi to the group holding it, LEVEL(i+1), through CHILDRENLEVELi. With
        // maximumGroupLevels 3 this creates LEVEL1 to LEVEL4, but only LEVEL1 to LEVEL3 get result
        // and description joins and selected columns, 12 columns in all.
        for (int i = 1; i < maximumGroupLevels + 1; i++) {
            summaryQuery.addJoin(new Join("XCCDFCommonItemProperties", "XCCDFGroupChildren", new String[]{"ITEM_ID", "POLICYID"}, new String[]{"GRP_CHILDREN_ID", "POLICYID"}, "LEVEL" + i, "CHILDRENLEVEL" + i, 1));
            summaryQuery.addJoin(new Join("XCCDFGroupChildren", "XCCDFCommonItemProperties", new String[]{"GROUP_ID", "POLICYID"}, new String[]{"ITEM_ID", "POLICYID"}, "CHILDRENLEVEL" + i, "LEVEL" + (i+1), 1));

            // Group results are matched on the same profile, collection and resource as the rule
            // results, so GROUPi.RESULT comes from the same scan.
            Criteria criteria = new Criteria(Column.getColumn("LEVEL" + i, "ITEM_ID"), Column.getColumn("GROUP" + i, "GROUP_ID"), 0);
            criteria = criteria.and(new Criteria(Column.getColumn("GROUP" + i, "PROFILE_ID"), (Object) profileId, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("GROUP" + i, "COLLECTION_ID"), (Object) collectionId, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("GROUP" + i, "RESOURCE_ID"), (Object) resourceId, 0));
            summaryQuery.addJoin(new Join("XCCDFCommonItemProperties", "LEVEL" + i, "XCCDFGrpResult", "GROUP" + i, criteria, 1));

            Criteria groupIdCriteria = new Criteria(new Column("LEVEL" + i, "ITEM_ID"), new Column("XGROUP" + i, "GROUP_ID"), 0);
            groupIdCriteria = groupIdCriteria.and(new Criteria(new Column("LEVEL" + i, "POLICYID"), new Column("XGROUP" + i, "POLICYID"), 0));
            summaryQuery.addJoin(new Join("XCCDFCommonItemProperties", "LEVEL" + i, "XCCDFGroups", "XGROUP" + i, groupIdCriteria, 1));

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

        // "all", "undefined", null and empty all mean no filter. Any other value must parse as an
        // integer, or Integer.valueOf throws NumberFormatException to the caller.
        if (filter != null && filter.length() > 0 && !filter.equalsIgnoreCase("all") && !filter.equalsIgnoreCase("undefined")) {
            Criteria levelCriteria = new Criteria();
            // 3 and 5 each stand for a set of RESULT codes. Any other number matches RESULT
            // exactly.
            if (Integer.valueOf(filter).equals(3)) {
                levelCriteria = levelCriteria.and(new Criteria(Column.getColumn("XCCDFRuleResult", "RESULT"), new Integer[]{2, 3}, 8));
            } else if (Integer.valueOf(filter).equals(5)) {
                levelCriteria = levelCriteria.and(new Criteria(Column.getColumn("XCCDFRuleResult", "RESULT"), new Integer[]{4, 5, 6, 7, 8}, 8));
            } else {
                levelCriteria = levelCriteria.and(new Criteria(Column.getColumn("XCCDFRuleResult", "RESULT"), Integer.valueOf(filter), 0));
            }
            // No other criteria are set on this query, so this replaces nothing.
            summaryQuery.setCriteria(levelCriteria);
        }

        // Ordering on the direct group's item id keeps rules of the same group next to each other.
        summaryQuery.addSortColumn(new SortColumn(Column.getColumn("LEVEL1", "ITEM_ID"), true));

        return summaryQuery;
    }

}
