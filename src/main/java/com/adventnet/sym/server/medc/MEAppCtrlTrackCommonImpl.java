/*
 * Gathers Application Control usage statistics from the database into one Properties object for
 * tracking. getTrackerProperties calls a fixed sequence of private add… methods. Each method runs
 * its own queries, fills a JSONObject and stores it under its own top-level key in the shared
 * appCtrlTrackerProperties field. Most sections seed their counters with zero first and bump them
 * through the increaseCount helpers. Each section logs its own exceptions and still stores
 * whatever it built before the failure, so a broken query never stops the other sections.
 * setRecordCount and getRepoCountByRepoName wrap DBUtil counts with a fallback of 0.
 */
package com.adventnet.sym.server.medc;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.smp.applicationcontrol.api.v1.model.countcard.ApplicationCountBean;
import com.me.smp.applicationcontrol.api.v1.service.DiscoveryAndRemediationService;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.util.AppCtrlCountDBUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlDBUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlParamUtil;
import com.me.smp.applicationcontrol.core.util.DiscoveryAndRemediationDBUtil;
import com.me.smp.applicationcontrol.core.util.Rules;
import com.me.smp.applicationcontrol.metracker.ACPMETrackerSQUtil;
import com.me.smp.applicationcontrol.metracker.MEAppCtrlTrackerConstant;
import com.me.smp.applicationcontrol.metracker.RepoTables;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.common.util.SMPDataProviderUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * getTrackerProperties is the only public method, and it is the one that builds the map. Every
 * other method writes into appCtrlTrackerProperties, so they only make sense when run from it.
 */
public class MEAppCtrlTrackCommonImpl implements MEDCTracker {
    private String sourceClass = MEAppCtrlTrackCommonImpl.class.getName();
    /**
     * Holds one entry per section. Every value is a JSONObject except dynamic_Cg_Associated_Count,
     * which is a boxed long.
     */
    private Properties appCtrlTrackerProperties = new Properties();
    private static Logger meAppCtrlLogger = Logger.getLogger("MEAppCtrlLogger");

    @Override
    public Properties getTrackerProperties() {
    	// An earlier call leaves entries behind, so a non-empty map is replaced with a new
    	// instance rather than cleared. The Properties object returned by the earlier call
    	// therefore keeps its content. An empty map is reused as it is.
    	if(!appCtrlTrackerProperties.isEmpty()) {
    		appCtrlTrackerProperties = new Properties();
    	}
        // Each call below writes a distinct top-level key, so no section overwrites another. The
        // sequence only decides the order in which the queries run.
        addAppGroupDetails();
        addDeploymentSummaryDetails();
        greyListActionEventDrivenDetails();
        addCustomRuleDetails();
        addPrivilegeApplicationDetails();
        addAllComputerGroupPolicyAppliedStatus();
        addRepoTablesCount();
        addElevatedApplicationDetails();
        addTempAccessData();
        addremoveAdminData();
        addReportUsageCount();
        addScheduleReportUsageCount();
        addDynamicCGAssociatedCount();
        meAppCtrlLogger.log(Level.INFO,"METracking Data: "+appCtrlTrackerProperties);
        return appCtrlTrackerProperties;
    }
    
    /**
     * Counts the rows of every RepoTables constant's table on that constant's column, with no
     * criteria. Each count is stored under the constant's jsonKey. A table whose count fails shows
     * 0, because getRepoCountByRepoName swallows the error.
     */
    private void addRepoTablesCount() {
        JSONObject repoObject = new JSONObject();
        for (RepoTables repoMeta : RepoTables.values()) {
            Integer repoCount = this.getRepoCountByRepoName(repoMeta.repoTable, repoMeta.columnName, null);
            repoObject.put(repoMeta.jsonKey, repoCount);
        }
        // The orphan executable count is added to the same RepoCount object under its own key,
        // next to the per-table counts.
        addOrphanExecutableCount(repoObject);
        appCtrlTrackerProperties.put("RepoCount", repoObject);
    }
    
    /**
     * Finds an AppGroup policy deployed to the custom group named "All Computers Group" with
     * category 10. The join path runs from the group through its filter, collection and config
     * data to the policy and its ApplicationPolicyDetails row. It reports whether such a policy
     * exists and which flexibility mode it uses.
     */
    private void addAllComputerGroupPolicyAppliedStatus(){
    	String SOURCE_METHOD = "addAllComputerGroupPolicyAppliedStatus";
    	JSONObject AllCGPolicyDetails = new JSONObject();
    	// Stored as the string "true" or "false", not as a JSON boolean.
    	String isACGPolicyDeployed = Boolean.FALSE.toString();
    	// This placeholder stays in the output when no matching policy row is found.
    	String flex="--";
    	
    	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroup"));
    	selectQuery.addJoin(new Join("CustomGroup","Resource",new String[]{"RESOURCE_ID"},new String[] {"RESOURCE_ID"},Join.INNER_JOIN));
    	selectQuery.addJoin(new Join("CustomGroup","FilterToCustomGroupRel", new String[]{"RESOURCE_ID"}, new String[] {"GROUP_RESOURCE_ID"},Join.INNER_JOIN));
    	selectQuery.addJoin(new Join("FilterToCustomGroupRel","Filter", new String[]{"FILTER_ID"}, new String[] {"FILTER_ID"},Join.INNER_JOIN));
    	selectQuery.addJoin(new Join("Filter","FilterToCollection", new String[]{"FILTER_ID"}, new String[] {"FILTER_ID"},Join.INNER_JOIN));
    	selectQuery.addJoin(new Join("FilterToCollection","CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[] {"COLLECTION_ID"},Join.INNER_JOIN));
    	selectQuery.addJoin(new Join("CfgDataToCollection","CFGDataToPolicy", new String[]{"CONFIG_DATA_ID"}, new String[] {"CONFIG_DATA_ID"},Join.INNER_JOIN));
    	selectQuery.addJoin(new Join("CFGDataToPolicy","Policy", new String[]{"POLICY_ID"}, new String[] {"POLICY_ID"},Join.INNER_JOIN));
    	selectQuery.addJoin(new Join("Policy","ApplicationPolicyDetails", new String[]{"POLICY_ID"}, new String[] {"APP_POLICY_ID"},Join.INNER_JOIN));
    	
    	Criteria criteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), 10, QueryConstants.EQUAL);
    	criteria = criteria.and(new Criteria(Column.getColumn("Resource", "NAME"),"All Computers Group", QueryConstants.EQUAL));
    	criteria = criteria.and(new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), "AppGroup", QueryConstants.EQUAL));
    	selectQuery.setCriteria(criteria);
    	
    	selectQuery.addSelectColumn(Column.getColumn("Policy", "POLICY_ID"));
    	selectQuery.addSelectColumn(Column.getColumn("ApplicationPolicyDetails","APP_POLICY_ID"));
    	selectQuery.addSelectColumn(Column.getColumn("ApplicationPolicyDetails","FLEXIBILITY"));
    	
    	// Only DataAccessException is caught here. If it is thrown, both puts below are skipped
    	// and ACGPolicyDeploymentStatus is stored as an empty object.
    	try{
    		DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
    		if(dataObject!=null && !dataObject.isEmpty()){
    			// Only the first ApplicationPolicyDetails row decides the mode. HIGH_FLEXIBILITY
    			// maps to "Audit Mode" and any other value maps to "Strict Mode". If several
    			// policies match, the rest are ignored.
    			if(dataObject.getRow("ApplicationPolicyDetails")!=null){
    				isACGPolicyDeployed = Boolean.TRUE.toString();
    				Row row = dataObject.getFirstRow("ApplicationPolicyDetails");
    				flex = row.getInt("FLEXIBILITY").equals(AppCtrlConstants.HIGH_FLEXIBILITY)? "Audit Mode" : "Strict Mode";
    				AllCGPolicyDetails.put("Flexibility",flex);
    			}
    		}
				// This runs whether or not a row was found, so after a successful query both keys
				// are present. With no match they hold "--" and "false".
				AllCGPolicyDetails.put("Flexibility",flex);
				AllCGPolicyDetails.put("AllComputerGroupSelected", isACGPolicyDeployed);
    	} catch (DataAccessException ex) {
    		meAppCtrlLogger.log(Level.SEVERE, "addAllComputerGroupPolicyAppliedStatusException while Adding All Computer Group policy deployment status Details To METracking", ex);
    	}
    	appCtrlTrackerProperties.put("ACGPolicyDeploymentStatus", AllCGPolicyDetails);
    }

    /**
     * Produces three counts: distinct executable mappings that have an elevation event, the subset
     * of those on server operating systems, and rows in ElevatedApplications. All three puts
     * happen after all three queries, so any failure leaves ElevatedApplicationDetails empty.
     */
    private void addElevatedApplicationDetails() {
        String SOURCE_METHOD = "addElevatedApplicationDetails";
        JSONObject elevatedApplicationDetails = new JSONObject();
        Integer count = 0;
        Integer serverCount = 0;
        Integer manualElevatedCount = 0;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ACPEventReport"));
            selectQuery.addJoin(new Join("ACPEventReport", "ACPResourceExecutableList", new String[]{"RESOURCE_EXE_MAP_ID"}, new String[]{"RESOURCE_EXE_MAP_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ACPResourceExecutableList", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            // COUNT(DISTINCT RESOURCE_EXE_MAP_ID) makes a mapping that has several elevation
            // events count once.
            selectQuery.addSelectColumn(Column.getColumn("ACPEventReport", "RESOURCE_EXE_MAP_ID").distinct().count());
            selectQuery.setCriteria(new Criteria(Column.getColumn("ACPEventReport", "EVENT_TYPE_ID"), AppCtrlConstants.APPLICATION_IS_ELEVATED, QueryConstants.EQUAL));
            count = DBUtil.getRecordCount(selectQuery);
            // Reuses the same query object and ANDs the server-OS condition onto the elevation
            // criteria set above. It must therefore run after the first count, and serverCount can
            // never exceed count.
            selectQuery.setCriteria(selectQuery.getCriteria().and(new Criteria(Column.getColumn("Computer", "IS_SERVER_OS"), true, QueryConstants.EQUAL)));
            serverCount = DBUtil.getRecordCount(selectQuery);
            // Counted directly on the ElevatedApplications table, independent of the event query.
            manualElevatedCount = DBUtil.getRecordCount("ElevatedApplications", "RESOURCE_EXE_MAP_ID", null);
            elevatedApplicationDetails.put("ElevatedApplicationCount", count);
            elevatedApplicationDetails.put("ApplicationsElevatedInServerOSCount", serverCount);
            elevatedApplicationDetails.put("AppsElevatedWithReason", manualElevatedCount);
        } catch (Exception ex) {
            meAppCtrlLogger.log(Level.SEVERE, "addElevatedApplicationDetailsException while Adding Elevated Application Summary Details To METracking", ex);
        }
        appCtrlTrackerProperties.put("ElevatedApplicationDetails", elevatedApplicationDetails);
    }

    /**
     * Fills five JSON objects from query builders in ACPMETrackerSQUtil, each picked by a pair of
     * integer arguments. 0/0 fills WhiteList, 1/0 BlackList, 0/2 DefaultWhiteList, 1/2
     * DefaultBlackList and 6/0 ChildProcess. setRecordCount catches count failures and writes 0,
     * so the outer catch only sees errors raised while building the queries.
     */
    private void addAppGroupDetails() {
        String SOURCE_METHOD = "addAppGroupDetails";
        JSONObject whiteListAppGroupDetails = new JSONObject();
        JSONObject blackListAppGroupDetails = new JSONObject();
        JSONObject defaultWhiteListAppGroupDetails = new JSONObject();
        JSONObject defaultBlackListAppGroupDetails = new JSONObject();
        JSONObject childProcessAppGroupDetails = new JSONObject();
        try {
            ACPMETrackerSQUtil acpMETrackerSQUtil = new ACPMETrackerSQUtil();
            setRecordCount(whiteListAppGroupDetails, "AppGroupCount", acpMETrackerSQUtil.getAppGroupCountSQ(0, 0, false, null));
            setRecordCount(blackListAppGroupDetails, "AppGroupCount", acpMETrackerSQUtil.getAppGroupCountSQ(1, 0, false, null));
            setRecordCount(defaultWhiteListAppGroupDetails, "AppGroupCount", acpMETrackerSQUtil.getAppGroupCountSQ(0, 2, false, null));
            setRecordCount(defaultBlackListAppGroupDetails, "AppGroupCount", acpMETrackerSQUtil.getAppGroupCountSQ(1, 2, false, null));

            // The third argument true produces AssociatedAppGroupCount. Only the two non-default
            // objects get this key.
            setRecordCount(whiteListAppGroupDetails, "AssociatedAppGroupCount", acpMETrackerSQUtil.getAppGroupCountSQ(0, 0, true, null));
            setRecordCount(blackListAppGroupDetails, "AssociatedAppGroupCount", acpMETrackerSQUtil.getAppGroupCountSQ(1, 0, true, null));

            // Every rule type adds a key named after its rule table to both non-default objects.
            // The default objects get only ACPProductRules, ACPFileHashRules and StoreAppRuleList,
            // matched case-insensitively.
            for (Rules rule : Rules.values()) {
                setRecordCount(whiteListAppGroupDetails, rule.getRuleTable(), acpMETrackerSQUtil.getAppRulesCountSQ(0, 0, rule.getRuleTable(), null));
                setRecordCount(blackListAppGroupDetails, rule.getRuleTable(), acpMETrackerSQUtil.getAppRulesCountSQ(1, 0, rule.getRuleTable(), null));
                if (rule.getRuleTable().equalsIgnoreCase("ACPProductRules") || rule.getRuleTable().equalsIgnoreCase("ACPFileHashRules") || rule.getRuleTable().equalsIgnoreCase("StoreAppRuleList")) {
                    setRecordCount(defaultWhiteListAppGroupDetails, rule.getRuleTable(), acpMETrackerSQUtil.getAppRulesCountSQ(0, 2, rule.getRuleTable(), null));
                    setRecordCount(defaultBlackListAppGroupDetails, rule.getRuleTable(), acpMETrackerSQUtil.getAppRulesCountSQ(1, 2, rule.getRuleTable(), null));
                }
            }
            // The child-process object gets only two keys, product rules and executable rules.
            setRecordCount(childProcessAppGroupDetails, "ACPProductRules", acpMETrackerSQUtil.getAppRulesCountSQ(6, 0, "ACPProductRules", null));
            setRecordCount(childProcessAppGroupDetails, "ACPExecutableRuleList", acpMETrackerSQUtil.getAppRulesCountSQ(6, 0, "ACPExecutableRuleList", null));
        } catch (Exception ex) {
            meAppCtrlLogger.log(Level.SEVERE, "addAppGroupDetailsException while Adding Application Group Details To METracking", ex);
        }
        appCtrlTrackerProperties.put("WhiteListAppGroup", whiteListAppGroupDetails);
        appCtrlTrackerProperties.put("BlackListAppGroup", blackListAppGroupDetails);
        appCtrlTrackerProperties.put("DefaultWhiteListAppGroup", defaultWhiteListAppGroupDetails);
        appCtrlTrackerProperties.put("DefaultBlackListAppGroup", defaultBlackListAppGroupDetails);
        appCtrlTrackerProperties.put("ChildProcessAppGroup", childProcessAppGroupDetails);
    }

    /**
     * Copies every map entry into the JSON object and overwrites any key that already exists with
     * the map's value.
     */
    private void generateJSONDetails(JSONObject jsonObject, Map<String, Long> details) {
        for (Map.Entry<String, Long> jsonValues : details.entrySet()) {
            jsonObject.put(jsonValues.getKey(), jsonValues.getValue());
        }
    }
    
    
    /**
     * Summarises AppGroup policy deployments. It tallies flexibility levels and privilege use per
     * policy, then classifies every custom group associated with any of these policies by its
     * greylist counts.
     */
    private void addDeploymentSummaryDetails() {
        String SOURCE_METHOD = "addDeploymentSummaryDetails";
        JSONObject deploymentDetailsObj = new JSONObject();
        JSONArray cgGreylist = new JSONArray();
        // Custom group id mapped to the Integer the policy data provider returns with it; that
        // value is passed on to the greylist count. putAll merges the groups from every policy, so
        // a group shared by several policies is processed once, and the value from the last policy
        // read wins.
        HashMap<Long,Integer> allCGDetails = new HashMap<>();
        int count = 0;
        try {
            // The eight counters are seeded with 0 so the keys exist even when there are no
            // policies or no associated groups.
            deploymentDetailsObj.put("PolicyWithPrivCount", count);
            deploymentDetailsObj.put("LowFlexibility", count);
            deploymentDetailsObj.put("MediumFlexibility", count);
            deploymentDetailsObj.put("HighFlexibility", count);
            deploymentDetailsObj.put("GreylistClearedCGCount", count);
            deploymentDetailsObj.put("CGwithNonZeroGreyProductCount", count);
            deploymentDetailsObj.put("CGwithNonZeroGreyExeCount", count);
            deploymentDetailsObj.put("CGwithNonZeroGreyStoreappCount", count);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Policy"));
            selectQuery.addJoin(new Join("Policy", "ApplicationPolicyDetails", new String[]{"POLICY_ID"}, new String[]{"APP_POLICY_ID"}, Join.INNER_JOIN));
            selectQuery.setCriteria(new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), "AppGroup", QueryConstants.EQUAL));
            selectQuery.addSelectColumn(Column.getColumn("ApplicationPolicyDetails", "*"));
            DataObject policyDeploymentDO = SyMUtil.getPersistenceLite().get(selectQuery);
            Iterator policyIterator = policyDeploymentDO.getRows("ApplicationPolicyDetails");
            SMPPolicyDataProvider smpPolicyDataProvider = new SMPPolicyDataProvider();
            while (policyIterator.hasNext()) {
                Row row = (Row) policyIterator.next();
                // A null FLEXIBILITY or NEED_PRIVILEGE fails on unboxing. The outer catch logs it,
                // and the policy loop and the group classification stop, keeping the counts
                // tallied so far.
                int flexibility = (int) row.get("FLEXIBILITY");
                Long policyID = (Long) row.get("APP_POLICY_ID");
                HashMap<Long,Integer> cgDetails = smpPolicyDataProvider.getCustomGroupDetailsAssociatedToPolicy(policyID, "AppGroup",-1L);
                allCGDetails.putAll(cgDetails);
                boolean isPrivGroupAssociated = (boolean) row.get("NEED_PRIVILEGE");
                // A flexibility value that matches none of the three constants adds to no counter.
                // The privilege check below still runs for that policy.
                if (flexibility == AppCtrlConstants.LOW_FLEXIBILITY.intValue()) {
                    increaseCount(deploymentDetailsObj, "LowFlexibility");
                } else if (flexibility == AppCtrlConstants.MEDIUM_FLEXIBILITY.intValue()) {
                    increaseCount(deploymentDetailsObj, "MediumFlexibility");
                } else if (flexibility == AppCtrlConstants.HIGH_FLEXIBILITY.intValue()) {
                    increaseCount(deploymentDetailsObj, "HighFlexibility");
                }
                if (isPrivGroupAssociated) {
                    increaseCount(deploymentDetailsObj, "PolicyWithPrivCount");
                }
            }
            // Runs once per distinct custom group gathered above. Returning from the lambda on an
            // error skips only that group; the remaining groups are still classified.
            allCGDetails.keySet().stream().forEach(cg->{
                ApplicationCountBean countBean=null;
                try {
                    countBean = new AppCtrlCountDBUtil().getGreylistApplicationCountBean(cg,allCGDetails.get(cg), null,null,Boolean.TRUE);
                } catch (Exception e) {
                    meAppCtrlLogger.log(Level.SEVERE, SOURCE_METHOD+"Exception while getGreylistApplicationCountBean", e);
                    return;
                }
                // A group with a zero total counts as cleared. Otherwise each non-zero category
                // counts on its own, so one group can raise several counters. For example, product
                // 2, file hash 0 and store app 1 raise the product and store-app counters by one
                // each.
                if(countBean.getTotalCount().intValue()==0) {
                    increaseCount(deploymentDetailsObj, "GreylistClearedCGCount");
                }else {
                    if (countBean.getProductCount().intValue()!=0) {
                        increaseCount(deploymentDetailsObj, "CGwithNonZeroGreyProductCount");
                    }
                    if(countBean.getFileHashCount().intValue()!=0) {
                        increaseCount(deploymentDetailsObj, "CGwithNonZeroGreyExeCount");
                    }
                    if(countBean.getStoreAppCount().intValue()!=0) {
                    	increaseCount(deploymentDetailsObj, "CGwithNonZeroGreyStoreappCount");
                    }
                    
                }              
            });
            deploymentDetailsObj.put("GreylistAppsCount", cgGreylist);
        } catch (Exception ex) {
            meAppCtrlLogger.log(Level.SEVERE, "addDeploymentSummaryDetailsException while Adding Deployment Summary Details To METracking", ex);
        }
        appCtrlTrackerProperties.put("DeploymentSummary", deploymentDetailsObj);
    }

    /**
     * Reports application counts per group type from GreyListActionDrivenDetailRepo. WHITELIST and
     * BLACKLIST start at 0 so both keys exist even when the table is empty.
     */
    private void greyListActionEventDrivenDetails() {
        String SOURCE_METHOD = "greyListActionEventDrivenDetails";
        JSONObject greyListEventDrivenObj = new JSONObject();
        long applicationCount = 0L;
        greyListEventDrivenObj.put("WHITELIST", applicationCount);
        greyListEventDrivenObj.put("BLACKLIST", applicationCount);
        try {
        	DataObject greyListActionDrivenDO = DataAccess.get("GreyListActionDrivenDetailRepo",(Criteria)null);
        	if(greyListActionDrivenDO!=null && !greyListActionDrivenDO.isEmpty()){
        		Iterator greyListItr = greyListActionDrivenDO.getRows("GreyListActionDrivenDetailRepo");
        		while(greyListItr.hasNext()){
        			Row row = (Row)greyListItr.next();
        			// The row's GROUP_TYPE_NAME becomes the key. A name other than the two seeded
        			// ones adds a new key, and if two rows share a name the last row read wins.
        			String groupType = row.get("GROUP_TYPE_NAME").toString();
        			// The count is parsed from its string form. A non-numeric or null value
        			// throws, and the catch keeps the keys set so far.
        			applicationCount = Long.valueOf(row.get("APPLICATION_COUNT").toString());
        			greyListEventDrivenObj.put(groupType, applicationCount); 
        		}
        	}
        } catch (Exception ex) {
            meAppCtrlLogger.log(Level.SEVERE, "greyListActionEventDrivenDetailsException while Adding Grey List Action Event Driven Details To METracking", ex);
        }
        appCtrlTrackerProperties.put("GreyListActionDriven", greyListEventDrivenObj);
    }

    /**
     * Counts custom rules per rule table. RepoToCustomRulesRel is LEFT JOINed to the repo table of
     * every rule type that has one, and each result row is assigned to a rule type by its
     * REPO_TYPE.
     */
    private void addCustomRuleDetails() {
        String SOURCE_METHOD = "customRuleDetails";
        SelectQuery customRuleSQ = new SelectQueryImpl(Table.getTable("RepoToCustomRulesRel"));
        List<Column> selectableColumns = new ArrayList<>();
        JSONObject customRuleObj = new JSONObject();
        long count = 0l;
        // Every rule table name starts at 0, so rule types with no custom rules still appear in
        // the output.
        for (String ruleTableName : Rules.getRuleTables()) {
            customRuleObj.put(ruleTableName, count);
        }
        for (Rules rule : Rules.values()) {
            if (rule.getRepoAvail()) {
                // The left join keeps relation rows whose REPO_ID has no match in a given repo
                // table, so each relation row appears in the result at least once.
                Join join = new Join("RepoToCustomRulesRel", rule.getRepoTable(), new String[]{"REPO_ID"}, new String[]{rule.getRuleColumn()}, Join.LEFT_JOIN);
                Column selectableColumn = Column.getColumn(rule.getRepoTable(), rule.getRepoColumn());
                selectableColumns.add(selectableColumn);
                customRuleSQ.addJoin(join);
            }
        }
        selectableColumns.add(Column.getColumn("RepoToCustomRulesRel", "REPO_TYPE"));
        customRuleSQ.addSelectColumns(selectableColumns);
        DataSet customRuleDS = null;
        Connection connection = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            customRuleDS = RelationalAPI.getInstance().executeQuery(customRuleSQ, connection);
            while (customRuleDS != null && customRuleDS.next()) {
                // REPO_TYPE is read as a string and parsed, then mapped back to its Rules
                // constant. That constant's rule table is the counter that gets bumped.
                Integer appRepoType = Integer.parseInt(customRuleDS.getAsString("REPO_TYPE"));
                Rules rule = Rules.getRulesByRuleType(appRepoType);
                String ruleTable = rule.getRuleTable();
                increaseCount(customRuleObj, ruleTable);
            }
        } catch (Exception ex) {
            meAppCtrlLogger.log(Level.SEVERE, "customRuleDetailsException while Adding Custom Rule Details To METracking", ex);
        } finally {
            // Runs on success and on failure, so the dataset and connection opened above are
            // handed back even when the query throws.
            new AppCtrlDBUtil().safelyClosingConnection(customRuleDS, connection, "customRuleDetails");
        }
        appCtrlTrackerProperties.put("CustomRule", customRuleObj);
    }

    /**
     * Counts rules in privilege-type application groups, grouped by GROUP_TYPE and limited to
     * AppCtrlConstants.PRIVILEGE_TYPES. The counts are then summed into two buckets. For example,
     * type 3 with 4 rules, type 5 with 2 rules and another privilege type with 7 rules gives 6
     * all-allow-list and 7 specific.
     */
    private void addPrivilegeApplicationDetails() {
        String SOURCE_METHOD = "addProductCountDetailsForNW";
        DataSet privilegeDS = null;
        Connection connection = null;
        JSONObject privilegeProductDetails = new JSONObject();
        SelectQuery privilegeApplicationSQ = new SelectQueryImpl(Table.getTable("ApplicationGroupDetails"));
        privilegeApplicationSQ.addJoin(new Join("ApplicationGroupDetails", "ACPApplicationGroupToRulesRel", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
        List<Column> selectableColumns = new ArrayList<>();
        selectableColumns.add(Column.getColumn("ApplicationGroupDetails", "GROUP_TYPE"));
        selectableColumns.add(Column.getColumn("ACPApplicationGroupToRulesRel", "APP_RULE_ID").count());
        privilegeApplicationSQ.addSelectColumns(selectableColumns);
        List<Column> groupByList = new ArrayList<>();
        groupByList.add(Column.getColumn("ApplicationGroupDetails", "GROUP_TYPE"));
        GroupByClause groupByClause = new GroupByClause(groupByList);
        privilegeApplicationSQ.setGroupByClause(groupByClause);
        Criteria privilegeCriteria = new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_TYPE"), AppCtrlConstants.PRIVILEGE_TYPES, QueryConstants.IN);
        privilegeApplicationSQ.setCriteria(privilegeCriteria);
        Integer specificCount = 0;
        Integer allWhiteListCount = 0;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            privilegeDS = RelationalAPI.getInstance().executeQuery(privilegeApplicationSQ, connection);
            while (privilegeDS != null && privilegeDS.next()) {
                Integer appGroupType = Integer.parseInt(privilegeDS.getAsString("GROUP_TYPE"));
                // The count is read by position, as the second select column, because that
                // aggregate column has no alias.
                Integer count = Integer.parseInt(privilegeDS.getAsString(2));

                // Group types 3 and 5 cover all allow-listed applications; the rest are specific ones
                if (appGroupType.equals(3) || appGroupType.equals(5)) {
                    allWhiteListCount += count;
                } else {
                    specificCount += count;
                }
            }
            // Both puts run only after the whole result is read, so a failure leaves
            // PrivilegeProductDetails empty.
            privilegeProductDetails.put("Specific Privilege Application", specificCount);
            privilegeProductDetails.put("All Allow List Privilege Application", allWhiteListCount);
        } catch (Exception ex) {
            meAppCtrlLogger.log(Level.SEVERE, "addProductCountDetailsForNWException while Adding Privilege Application Count Details To METracking", ex);
        } finally {
            new AppCtrlDBUtil().safelyClosingConnection(privilegeDS, connection, "addProductCountDetailsForNW");
        }
        appCtrlTrackerProperties.put("PrivilegeProductDetails", privilegeProductDetails);
    }

    /**
     * Counts executable-to-hash mappings whose product name or vendor name is "unknown-acp". The
     * join chain runs from executable details through the product-vendor links to the file hash,
     * product and vendor tables, and the count is taken on HASH_EXE_PROD_VENDOR_ID. On failure the
     * count stays 0.
     */
    private void addOrphanExecutableCount(JSONObject repoCountJson) {
        int orphanExecutablesCount=0;
        try{
        	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ACPExecutableDetails"));
                selectQuery.addJoin(new Join("ACPExecutableDetails", "ACPExeProductVendorRel", new String[]{"EXECUTABLE_ID"}, new String[]{"EXECUTABLE_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPFileHashDetails", new String[]{"FILE_HASH_ID"}, new String[]{"FILE_HASH_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, Join.INNER_JOIN));
                Criteria criteria = new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), "unknown-acp", QueryConstants.EQUAL).or(new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"), "unknown-acp", QueryConstants.EQUAL));
                selectQuery.setCriteria(criteria);
            orphanExecutablesCount  = DBUtil.getRecordCount(selectQuery,"ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID");
    	}catch(Exception e){
    		meAppCtrlLogger.log(Level.SEVERE, "Exception occurred while getting orphan Executable Count : "+e);
    	}
    	repoCountJson.put("OrphanExecutableCount", orphanExecutablesCount);
    }

    /**
     * Wraps DBUtil's table count. Any exception is logged with the table name and 0 is returned,
     * so a 0 can mean an empty table or a failed query.
     */
    private Integer getRepoCountByRepoName(String tableName, String columnName, Criteria criteria) {
        String SOURCE_METHOD = "getRepoCountByRepoName";
        int repoCount = 0;
        try {
            repoCount = DBUtil.getRecordCount(tableName, columnName, criteria);
        } catch (Exception ex) {
            meAppCtrlLogger.log(Level.SEVERE, "getRepoCountByRepoNameException while Adding " + tableName + " count Details To METracking", ex);
        }
        return repoCount;
    }

    /**
     * Sums per-batch counts over the given file hash ids, querying at most offSet ids in each IN
     * list. A null or empty set returns 0 without touching the database.
     */
    private int getOrphanExecutableCount(Set fileHashId) {
        String SOURCE_METHOD = "getOrphanExecutableCount";
        int orphanExeCount = 0;
        int offSet = 20000;
        int start = 0;
        int end = offSet;
        if (fileHashId == null || fileHashId.size() == 0) {
            return 0;
        }
        try {
            List hashes = (List) fileHashId.stream().collect(Collectors.toList());
            // A set smaller than offSet ends in a single batch.
            end = Math.min(hashes.size(), offSet);
            // Query the hashes in batches of offSet entries
            while (start < hashes.size()) {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ACPExecutableDetails"));
                selectQuery.addJoin(new Join("ACPExecutableDetails", "ACPExeProductVendorRel", new String[]{"EXECUTABLE_ID"}, new String[]{"EXECUTABLE_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPFileHashDetails", new String[]{"FILE_HASH_ID"}, new String[]{"FILE_HASH_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, Join.INNER_JOIN));
                Criteria criteria = new Criteria(Column.getColumn("ACPFileHashDetails", "FILE_HASH_ID"), hashes.subList(start, end), QueryConstants.IN);
                criteria = criteria.and(new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), "unknown-acp", QueryConstants.EQUAL)).or(new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"), "unknown-acp", QueryConstants.EQUAL));
                orphanExeCount += DBUtil.getRecordCount("ACPExecutableDetails", "EXECUTABLE_ID", criteria);
                // The next batch starts where this one ended, and min keeps end within the list so
                // subList never overruns.
                start = end;
                end = Math.min(end + offSet, hashes.size());
            }
        } catch (Exception ex) {
            meAppCtrlLogger.log(Level.SEVERE, "getOrphanExecutableCountException while checking Orphan Executable", ex);
        }
        return orphanExeCount;
    }

    /**
     * Summarises temporary access policies: the duration type, self-elevation and allow-all-apps
     * flags per policy, plus the largest rule count in temporary-access application groups of each
     * type. All ten counters start at 0, so every key exists even when there are no policies.
     */
    private void addTempAccessData() {
        String SOURCE_METHOD = "addTempAccessData";
        int count = 0;
        JSONObject tempAccessData = new JSONObject();
        tempAccessData.put("FixedDurationPolicyCount", count);
        tempAccessData.put("WindowDurationPolicyCount", count);
        tempAccessData.put("AllAppsAccessCount", count);
        tempAccessData.put("AllowAllAppsCount", count);
        tempAccessData.put("AllowSpecificCount", count);
        tempAccessData.put("MaxAllowSpecificAppsCount", count);
        tempAccessData.put("SelfElevatedCount", count);
        tempAccessData.put("ElevateAllAppsCount", count);
        tempAccessData.put("ElevateSpecificCount", count);
        tempAccessData.put("MaxElevateSpecificAppsCount", count);

        try {
        	SelectQuery tempAccessSQ = new SelectQueryImpl(Table.getTable("TemporaryAccess"));
        	tempAccessSQ.addJoin(new Join("TemporaryAccess", "ApplicationAccessDetails", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
        	tempAccessSQ.addSelectColumn(Column.getColumn("TemporaryAccess", "*"));
        	tempAccessSQ.addSelectColumn(Column.getColumn("ApplicationAccessDetails", "*"));

        	DataObject tempAccessDO = SyMUtil.getPersistence().get(tempAccessSQ);
            // Rows come from a join on POLICY_ID, so every TemporaryAccess row read here has at
            // least one ApplicationAccessDetails row for the lookup below.
            Iterator iterator = tempAccessDO.getRows("TemporaryAccess");
            while (iterator.hasNext()) {
                Row tempRow = (Row) iterator.next();
                Row appAccessRow = tempAccessDO.getRow("ApplicationAccessDetails", new Criteria(Column.getColumn("ApplicationAccessDetails", "POLICY_ID"), tempRow.get("POLICY_ID"), QueryConstants.EQUAL));
                // Both flags are read as Long. A null value fails on unboxing, and the catch keeps
                // the counts made so far.
                Long isSelElevated = (Long) appAccessRow.get("IS_SELF_ELEVATION");
                Long isAllAppsAllowed = (Long) appAccessRow.get("IS_ALLOW_ALL_APPS");
                int durationType = (int) tempRow.get("DURATION_TYPE");
                // DURATION_TYPE 1 counts as fixed and 2 as window. Any other value counts as
                // neither.
                if (durationType == 1) {
                    increaseCount(tempAccessData, "FixedDurationPolicyCount");
                } else if (durationType == 2) {
                    increaseCount(tempAccessData, "WindowDurationPolicyCount");
                }

                // The values 1 and 2 both count as self elevation; 1 also counts ElevateAllApps
                // and 2 counts ElevateSpecific. For example, self elevation 2 with allow-all 1
                // adds one each to SelfElevated, ElevateSpecific, AllAppsAccess and AllowAllApps.
                if (isSelElevated.longValue() == 1L) {
                    increaseCount(tempAccessData, "SelfElevatedCount");
                    increaseCount(tempAccessData, "ElevateAllAppsCount");
                } else if (isSelElevated.longValue() == 2L) {
                    increaseCount(tempAccessData, "SelfElevatedCount");
                    increaseCount(tempAccessData, "ElevateSpecificCount");
                }

                if (isAllAppsAllowed.longValue() == 1L) {
                    increaseCount(tempAccessData, "AllAppsAccessCount");
                    increaseCount(tempAccessData, "AllowAllAppsCount");
                } else if (isAllAppsAllowed.longValue() == 2L) {
                    increaseCount(tempAccessData, "AllAppsAccessCount");
                    increaseCount(tempAccessData, "AllowSpecificCount");
                }

                // The inner query counts rules per application group of category 3, grouped by
                // group id and type. It is wrapped as derived table MaxTaRuleCount, and the outer
                // query takes MAX(ruleCount) per GROUP_TYPE. For example, two type-0 groups with 3
                // and 8 rules give 8.
                SelectQuery taRuleCountQuery = new SelectQueryImpl(Table.getTable("ApplicationGroupDetails"));
                taRuleCountQuery.addJoin(new Join("ApplicationGroupDetails", "ACPApplicationGroupToRulesRel", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
                taRuleCountQuery.setCriteria(new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_CATEGORY"), 3, QueryConstants.EQUAL));
                Column ruleCountColumn = Column.getColumn("ACPApplicationGroupToRulesRel", "APP_RULE_ID", "ruleCount").count();
                // The alias lets the outer query refer to the inner count column as ruleCount.
                ruleCountColumn.setColumnAlias("ruleCount");
                taRuleCountQuery.addSelectColumn(ruleCountColumn);
                taRuleCountQuery.addSelectColumn(Column.getColumn("ApplicationGroupDetails", "GROUP_TYPE"));

                List<Column> groupByList = new ArrayList<>();
                groupByList.add(Column.getColumn("ACPApplicationGroupToRulesRel", "APP_GROUP_ID"));
                groupByList.add(Column.getColumn("ApplicationGroupDetails", "GROUP_TYPE"));

                taRuleCountQuery.setGroupByClause(new GroupByClause(groupByList));
                // This query does not use tempRow, so every iteration yields the same maxima. With
                // no TemporaryAccess rows it never runs and both maxima stay 0.
                DerivedTable derivedTable = new DerivedTable("MaxTaRuleCount", taRuleCountQuery);
                // The variable is reused for the outer query. The inner query is already held by
                // derivedTable.
                taRuleCountQuery = new SelectQueryImpl(derivedTable);
                Column maxRuleColumn = Column.getColumn(derivedTable.getTableAlias(), "ruleCount").maximum(); // No I18N
                maxRuleColumn.setColumnAlias("maxRule");
                taRuleCountQuery.addSelectColumn(maxRuleColumn);
                taRuleCountQuery.addSelectColumn(Column.getColumn(derivedTable.getTableAlias(), "GROUP_TYPE"));
                taRuleCountQuery.setGroupByClause(new GroupByClause(Collections.singletonList(Column.getColumn(derivedTable.getTableAlias(), "GROUP_TYPE"))));
                DMDataSetWrapper dataSetWrapper = DMDataSetWrapper.executeQuery(taRuleCountQuery);
                while (dataSetWrapper.next()) {
                    int groupType = Integer.parseInt(dataSetWrapper.getValue("GROUP_TYPE").toString());
                    // Group type 0 fills MaxAllowSpecificAppsCount and type 2 fills
                    // MaxElevateSpecificAppsCount. The raw value from the wrapper replaces the
                    // seeded 0, and any other type is ignored.
                    if (groupType == 0) {
                        tempAccessData.put("MaxAllowSpecificAppsCount", dataSetWrapper.getValue("maxRule"));
                    } else if (groupType == 2) {
                        tempAccessData.put("MaxElevateSpecificAppsCount", dataSetWrapper.getValue("maxRule"));
                    }
                }
            }

        } catch (Exception ex) {
            meAppCtrlLogger.log(Level.SEVERE, "addTempAccessDataException while Adding Temporary Access Count Details To METracking", ex);
        }
        appCtrlTrackerProperties.put("TempAccessDetails", tempAccessData);
    }

    /**
     * Precondition: key must already map to a Long. A missing key fails on unboxing and any other
     * boxed type fails on the cast. The incremented value is written back as a long.
     */
    private void increaseCount(Map jsonDetails, String key) {
        long count = (long) jsonDetails.get(key);
        count += 1;
        jsonDetails.put(key, count);
    }

    /**
     * A missing key starts at 0. Any Number is read through intValue, so a seeded long 0 is stored
     * as an int after the first increment.
     */
    private void increaseCount(JSONObject jsonObject, String key) {
        if(!jsonObject.has(key)) {
            jsonObject.put(key, 0);
        }
        int count = ((Number) jsonObject.get(key)).intValue();
        count += 1;
        jsonObject.put(key, count);
    }

    /**
     * Reports remove-admin policies: how many are automatic and manual, whether the All Computers
     * group is targeted, how many distinct resources are covered, and how many admin accounts are
     * excluded. Keys written after a failure point are missing from the output.
     */
    private void addremoveAdminData() {
        String SOURCE_METHOD = "addDiscAndRemData";
        JSONObject removeAdminObj = new JSONObject();
        boolean isAllComputerSelected = Boolean.FALSE;
        try {
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            // The set keeps resource ids distinct when a resource belongs to several custom
            // groups, so RemAdminDeployedResourceCount counts machines once.
            Set resSet = new HashSet<>();
            int count = 0;
            removeAdminObj.put("RemoveAdminAutomaticPolicyCount", count);
            removeAdminObj.put("RemoveAdminManualPolicyCount", count);
            DataObject discRem = DataAccess.get("DiscoveryAndRemediation", (Criteria) null);
            Iterator iterator = discRem.getRows("DiscoveryAndRemediation");
            DiscoveryAndRemediationDBUtil discoveryAndRemediationDBUtil = new DiscoveryAndRemediationDBUtil();
            DiscoveryAndRemediationService discoveryAndRemediationService = new DiscoveryAndRemediationService();
            while (iterator.hasNext()) {
                Row discRow = (Row) iterator.next();
                int discType = (int) discRow.get("TYPE");
                // TYPE 1 counts as automatic. Every other value, including unexpected ones, counts
                // as manual.
                if (discType == 1) {
                    increaseCount(removeAdminObj, "RemoveAdminAutomaticPolicyCount");
                } else {
                    increaseCount(removeAdminObj, "RemoveAdminManualPolicyCount");
                }
                // These lookups use only customerID, not the current row, so each iteration gets
                // the same groups. The flag keeps the last result. With no rows the flag stays
                // false and the resource count is 0.
                List<Long> cgIDs = discoveryAndRemediationService.getAssociatedDiscoveryAndRemediationCGIds(customerID);
                isAllComputerSelected = discoveryAndRemediationDBUtil.isAllComputerCustomGroupSelected(cgIDs, customerID);
                List<Long> resIDs = discoveryAndRemediationDBUtil.getCustomGroupMemberIds(cgIDs, customerID);
                resSet.addAll(resIDs);
            }
            removeAdminObj.put("ACGPolicyDeploymentStatus", isAllComputerSelected);
            removeAdminObj.put("RemAdminDeployedResourceCount", resSet.size());
            // Counted on ACCOUNT_NAME over the whole LocalAdminExcludeUser table, independent of
            // the policy rows.
            int excludedAdmincount=DBUtil.getRecordCount("LocalAdminExcludeUser", "ACCOUNT_NAME", null);

            removeAdminObj.put("ExcludedAdminCount",excludedAdmincount);
        } catch (Exception ex) {
            meAppCtrlLogger.log(Level.SEVERE, "addDiscAndRemDataException while Adding Remove Admin Details To METracking", ex);
        }
        appCtrlTrackerProperties.put("RemoveAdminDetails", removeAdminObj);
    }

    /**
     * Every tracked report name starts at the integer 0. Names that have an AppCtrlParams row are
     * overwritten with that row's PARAM_VALUE as the stored string. For example, a report with no
     * row shows 0 and a report whose row holds "12" shows "12".
     */
    private void addReportUsageCount() {
        String method = "addReportUsageCount";
        JSONObject reportUsageObj = new JSONObject();
        try {
            for (String report : MEAppCtrlTrackerConstant.ACP_METRACK_REPORTS) {
                reportUsageObj.put(report, 0);
            }
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AppCtrlParams"));
            Criteria criteria = new Criteria(Column.getColumn("AppCtrlParams", "PARAM_NAME"), MEAppCtrlTrackerConstant.ACP_METRACK_REPORTS, QueryConstants.IN);
            // A null table with "*" selects all columns of the joined tables.
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.setCriteria(criteria);
            DataObject dataObject = SyMUtil.getPersistenceLite().get(selectQuery);
            Iterator iterator = dataObject.getRows("AppCtrlParams");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                String reportName = (String) row.get("PARAM_NAME");
                String usageCount = (String) row.get("PARAM_VALUE");
                reportUsageObj.put(reportName, usageCount);
            }
        } catch (Exception ex) {
            meAppCtrlLogger.log(Level.SEVERE, "addReportUsageCountException while Adding Report usage Details To METracking", ex);
        }
        appCtrlTrackerProperties.put("ReportUsageDetails", reportUsageObj);
    }
    
    /**
     * Marks each tracked report name true if at least one scheduled report task is linked to a
     * view of that name, and false otherwise. The set means several schedules of the same report
     * still yield a single true.
     */
    private void addScheduleReportUsageCount() {
        String method = "addReportUsageCount";
        JSONObject reportUsageObj = new JSONObject();
        Set reports = new HashSet<>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ScheduleRepTask"));
            selectQuery.addJoin(new Join("ScheduleRepTask", "ScheduleRepToReportRel", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ScheduleRepToReportRel", "ViewParams", new String[]{"REPORT_ID"}, new String[]{"VIEW_ID"}, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("ViewParams", "VIEW_NAME"), MEAppCtrlTrackerConstant.ACP_METRACK_SCHEDULE_REPORTS, QueryConstants.IN);
            // The query selects all columns so the ViewParams rows, and their VIEW_NAME, are
            // present in the returned DataObject.
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.setCriteria(criteria);
            DataObject dataObject = SyMUtil.getPersistenceLite().get(selectQuery);
            Iterator iterator = dataObject.getRows("ViewParams");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                String reportName = (String) row.get("VIEW_NAME");
                reports.add(reportName);
            }
            // The keys are written only after the query succeeds, so a failure leaves
            // ScheduleReportUsageDetails empty rather than all false.
            Arrays.stream(MEAppCtrlTrackerConstant.ACP_METRACK_SCHEDULE_REPORTS).forEach(report->{
                reportUsageObj.put(report, reports.contains(report)?Boolean.TRUE:Boolean.FALSE);
            });
           
        } catch (Exception ex) {
            meAppCtrlLogger.log(Level.SEVERE, "addReportUsageCountException while Adding Schedule Report usage Details To METracking", ex);
        }
        appCtrlTrackerProperties.put("ScheduleReportUsageDetails", reportUsageObj);
    }
    

    /**
     * Counts CONFIG_DATA_ID values of the query that SMPDataProviderUtil builds from the argument
     * 2000. The result is stored directly as a long, not inside a JSON object, and a failure
     * leaves 0.
     */
    private void addDynamicCGAssociatedCount() {
        long count=0l;
        String method = "addDynamicCGAssociatedCount";
        try{
            SelectQuery selectQuery=new SMPDataProviderUtil().getDynamicCGAssociatedCount(2000);
            count = DBUtil.getRecordActualCount(selectQuery,"ConfigData","CONFIG_DATA_ID");
        } catch (Exception ex) {
            meAppCtrlLogger.logp(Level.SEVERE, "MEAppCtrlTrackCommonImpl", "addDynamicCGAssociatedCount", "Exception ",ex);
        }
        appCtrlTrackerProperties.put("dynamic_Cg_Associated_Count",count);
    }

    /**
     * Stores the inverse of the invalidExeCleanUp parameter. The flag is true when the parameter
     * is missing or anything other than "true" ignoring case. For example, "TRUE" stores false and
     * a null parameter stores true.
     */
    private void invalidExeCount(JSONObject jsonObject) {
        String exeCleanUpParam=AppCtrlParamUtil.getAppCtrlParameter("invalidExeCleanUp");
        boolean result = exeCleanUpParam == null || !exeCleanUpParam.equalsIgnoreCase("true");
        jsonObject.put("invalid_exe_cleanup",result);
    }

    /**
     * Runs the count query and always writes the key. On any exception it logs and stores 0, so a
     * 0 can mean no rows or a failed count.
     */
    private void setRecordCount(JSONObject jsonObject,String key,SelectQuery selectQuery) {
        int count = 0;
        String method = "setRecordCount";
        try {
            count = DBUtil.getRecordCount(selectQuery);
        } catch (Exception e) {
            meAppCtrlLogger.logp(Level.SEVERE, "setRecordCount : Exception while getting record count for the key", "setRecordCount", "Exception ",e);
        }
        jsonObject.put(key, count);
    }
    
}
