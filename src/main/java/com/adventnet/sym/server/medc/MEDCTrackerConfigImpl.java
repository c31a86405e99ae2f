/*
 * Gathers configuration-usage statistics from the database into a Properties object whose values
 * are JSON strings. getTrackerProperties resets the shared configTrackerProperties field and seeds
 * eight per-platform keys with empty JSON objects. It then runs every add* helper in a fixed
 * sequence. Most helpers build a SelectQuery over collection and config tables and pass it to one
 * of three runners: updateProperty merges one scalar sub-key into a seeded key,
 * updateMaxConfigCountProperty merges the largest per-group count, and updateConfigProperty
 * replaces a key with a column-one-to-column-two map. Failures are caught and logged inside the
 * helpers, so a failed query normally leaves the other keys in place.
 */
package com.adventnet.sym.server.medc;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.util.DBUtil;
import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MEDCTrackerConfigImpl collects configuration usage details into
 * the tracker Properties.
 *
 */
public class MEDCTrackerConfigImpl implements MEDCTracker{

    /**
     * Shared output of every helper: each add* method and the three update* runners write JSON
     * strings into it. getTrackerProperties swaps in a new instance once this one holds entries,
     * so a later call does not change a Properties returned by an earlier one.
     */
    private Properties configTrackerProperties = new Properties();
    /**
     * All log calls go through SyMLogger with this logger and the sourceClass label below; the
     * method name passed alongside is only a label in the log text.
     */
    private Logger logger = Logger.getLogger("METrackLog");
    private String sourceClass = "MEDCTrackerConfigImpl";
    
    /**
     * Raw list of ten Integer config ids, filled once in the static block and never changed
     * afterwards. Its toArray() result is compared with code 9 against ConfigData.CONFIG_ID in the
     * config-count, apply-type-count, max-count, technician and per-config-id queries, so every
     * one of those queries sees the same ten ids.
     */
    private static final ArrayList OTHER_COLLN_LIST = new ArrayList();
    
    static {
    	// Config IDs excluded from the configuration counts
    	OTHER_COLLN_LIST.add(124);
    	OTHER_COLLN_LIST.add(151);
    	OTHER_COLLN_LIST.add(153);
    	OTHER_COLLN_LIST.add(451);
    	OTHER_COLLN_LIST.add(401);
    	OTHER_COLLN_LIST.add(162);
    	OTHER_COLLN_LIST.add(403);
    	OTHER_COLLN_LIST.add(800);
    	OTHER_COLLN_LIST.add(802);
    	OTHER_COLLN_LIST.add(803);
    }

    /**
     * Builds the configuration tracker properties.
     *
     * @return the collected properties
     */
    @Override
    public Properties getTrackerProperties() {
        SyMLogger.info(logger, sourceClass, "getProperties", "Configuation implementation starts...");
        // After the first call the field always holds at least the seeded keys, so every later
        // call starts from a fresh Properties. Keys from helpers that fail on this run therefore
        // do not linger from the previous run.
        if (!configTrackerProperties.isEmpty()) {
            configTrackerProperties = new Properties();
        }
        
        // Config Details
        configTrackerProperties.setProperty("Win_Config_Details", new JSONObject().toString());
        // The seeds must exist before the helpers run. updateProperty and
        // updateMaxConfigCountProperty remove a key and parse its value as JSON before adding a
        // sub-key, so the three *_Config_Details keys need a starting "{}". The *_User_Config and
        // *_Comp_Config seeds stay "{}" only when their updateConfigProperty call fails before
        // writing; a successful run replaces them. There is no Linux user seed and no Linux user
        // query.
        configTrackerProperties.setProperty("Win_User_Config", new JSONObject().toString());
        configTrackerProperties.setProperty("Win_Comp_Config", new JSONObject().toString());
        configTrackerProperties.setProperty("Mac_Config_Details", new JSONObject().toString());
        configTrackerProperties.setProperty("Mac_User_Config", new JSONObject().toString());
        configTrackerProperties.setProperty("Mac_Comp_Config", new JSONObject().toString());
        configTrackerProperties.setProperty("Linux_Config_Details", new JSONObject().toString());
        configTrackerProperties.setProperty("Linux_Comp_Config", new JSONObject().toString());
        
        // Helpers that share a *_Config_Details key each write a distinct sub-key, and the
        // remaining helpers own their property names outright. Their relative order therefore only
        // has to follow the seeding above. Windows and Mac keys receive user and computer
        // sub-keys, while Linux keys receive computer ones only.
        addUserCollnCount();
        addCompCollnCount();
        addCompConfigCount();
        addUserConfigCount();
        addUserConfigAACount();
        addCompConfigAACount();
        addMaxConfigCountInUserColln();
        addMaxConfigCountInCompColln();
        addCollnCountFromTemplate();
        addClonedConfigCount();
        addTechnicianCountFromConfig();
        addDeployImmediatelyCount();
        addIPPrinterConfigTypeCount();
        addBrowserConfigBrowserCount();
        addWindowsUserConfigurations();
        addWindowsCompConfigurations();
        addMacCompConfigurations();
        addMacUserConfigurations();
        addLinuxCompConfigurations();
        addConfigAlertCount();
        addScriptRepoDetails();
        addGenericDetails();
        addSecPoliciesCount();
        addUserDefTemplateCount();
        addFeatureRolesUsageCount();
        
        // The whole property set, JSON values included, is written to the log before the same
        // object is returned.
        SyMLogger.info(logger, sourceClass, "getProperties", "Details Summary : " + configTrackerProperties);
        SyMLogger.info(logger, sourceClass, "getProperties", "Configuation implementation ends...");
        return configTrackerProperties;
    }
    
    /**
     * Stores four counts under UserDefConfigTemplates: DCTemplate rows whose TEMPLATE_SOURCE
     * matches 1, the subset reached from SDPMappedDCTemplate, and two counters read from stored
     * tracker parameters. Any exception skips the final setProperty, including a
     * NumberFormatException from a non-numeric stored counter. In that case the key is absent for
     * this run rather than partly filled.
     */
    private void addUserDefTemplateCount(){
        JSONObject mainObj = new JSONObject();
        try {
        	// One criteria object is shared by the plain record count and the SDPMappedDCTemplate
        	// join query, so both apply the same TEMPLATE_SOURCE filter.
        	Criteria userDefCriteria = new Criteria(Column.getColumn("DCTemplate", "TEMPLATE_SOURCE"),Integer.valueOf(1),0);
        	
        	SelectQuery query = new SelectQueryImpl(Table.getTable("SDPMappedDCTemplate"));
			query.addJoin(new Join("SDPMappedDCTemplate", "DCTemplate", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, 2));
			query.setCriteria(userDefCriteria);

			
			SelectQuery query1 = new SelectQueryImpl(Table.getTable("CollectionExtn"));
			query1.addJoin(new Join("CollectionExtn", "CollectionTemplate", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
			query1.addJoin(new Join("CollectionTemplate", "DCTemplate", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, 2));
			query1.setCriteria(userDefCriteria);
			
			int userDefTemplateCount = DBUtil.getRecordCount("DCTemplate", "TEMPLATE_ID", userDefCriteria);
			// Counts TEMPLATE_ID values through the SDPMappedDCTemplate-to-DCTemplate join, so
			// only templates that have a mapping row and the matching source are included.
			int userDefTemplatePublishedCount = DBUtil.getRecordCount(query,"SDPMappedDCTemplate", "TEMPLATE_ID");
			
            mainObj.put("User_Def_Template_Count", userDefTemplateCount);
            mainObj.put("User_Def_Published_Template_Count",userDefTemplatePublishedCount);
            
            // getMETrackParams returns a Properties. When it is empty the count stays 0; otherwise
            // the value under the same key name is parsed as an int, so a stored "12" becomes 12.
            Properties userDefConfigTemplateCount = METrackerUtil.getMETrackParams("UD_ConfigTemplate_Count");
            int configFromuserDefTemplateCount = 0;

            if (!userDefConfigTemplateCount.isEmpty()) {
            	configFromuserDefTemplateCount = Integer.parseInt(userDefConfigTemplateCount.getProperty("UD_ConfigTemplate_Count"));
            }
            mainObj.put("Config_Count_By_UserDef_Template",configFromuserDefTemplateCount);
            
            // Same read-or-zero pattern for the SDP_ConfigTemplate_Count counter, stored as
            // Sdp_Config_Count_By_UserDef_Template.
            Properties sdpConfigTemplateCount = METrackerUtil.getMETrackParams("SDP_ConfigTemplate_Count");

            int sdpTempCount = 0;
            if(!sdpConfigTemplateCount.isEmpty()){
            	sdpTempCount = Integer.parseInt(sdpConfigTemplateCount.getProperty("SDP_ConfigTemplate_Count"));
            }
            mainObj.put("Sdp_Config_Count_By_UserDef_Template", sdpTempCount);
            configTrackerProperties.setProperty("UserDefConfigTemplates", mainObj.toString());
        } 
        catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "addGenericDetails", "Exception : ", e);
        }
    }
    
    /**
     * Records two per-platform tallies. Script_Repo_Details maps each ScriptRepo OS_PLATFORM value
     * to its distinct SCRIPT_ID count through updateConfigProperty, which opens and closes its own
     * connection. Script_Details comes from a second query read here directly, mapping platform 1
     * to Win_Temp, platform 2 to Mac_Temp and any other value to Linux_Temp.
     */
    private void addScriptRepoDetails() {
        RelationalAPI relationalAPI = null;
        Connection conn = null;
        DataSet ds = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ScriptRepo"));
            Column osPlatform = new Column("ScriptRepo","OS_PLATFORM");
            // distinct() counts a script id once per platform group however many rows carry it.
            // Three rows for the same script on platform 1 add one to the "1" entry.
            Column scriptCount = new Column("ScriptRepo","SCRIPT_ID").distinct().count();
            query.addGroupByColumn(new Column("ScriptRepo","OS_PLATFORM"));
            query.addSelectColumn(osPlatform);
            query.addSelectColumn(scriptCount);
            updateConfigProperty(query ,"Script_Repo_Details");
            
            // The variable is reused for a new query. The first query has already run inside
            // updateConfigProperty, so replacing it does not affect Script_Repo_Details.
            query = new SelectQueryImpl(Table.getTable("ScriptRepoToTemplateRel"));
            query.addJoin(new Join("ScriptRepoToTemplateRel", "ScriptRepo",new String[]{"SCRIPT_ID"}, new String[]{"SCRIPT_ID"}, 2));
            query.addJoin(new Join("ScriptRepoToTemplateRel", "ScriptTemplate",new String[]{"SCRIPT_TEMPLATE_ID"}, new String[]{"SCRIPT_TEMPLATE_ID"}, 2));
            
            // Groups by the template's platform rather than the script's and counts
            // SCRIPT_TEMPLATE_ID without distinct. A template linked to two scripts through
            // ScriptRepoToTemplateRel therefore adds two to its platform's total.
            query.addGroupByColumn(new Column("ScriptTemplate","OS_PLATFORM"));
            query.addSelectColumn(new Column("ScriptTemplate","OS_PLATFORM"));
            query.addSelectColumn(new Column("ScriptTemplate","SCRIPT_TEMPLATE_ID").count());
            
            JSONObject mainObj = new JSONObject();
            
            // The rows are read here rather than through updateConfigProperty because the platform
            // number is translated into the Win_Temp, Mac_Temp and Linux_Temp keys.
            relationalAPI = RelationalAPI.getInstance();
            conn = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(query, conn);
            while (ds.next()) {
                // Both values are cast to Integer, and a row with either value null is skipped. A
                // cast failure falls to the Exception catch, and Script_Details is then not
                // written.
                Integer osplatform = (Integer) ds.getValue(1);
                Integer scriptcount = (Integer) ds.getValue(2);
                if(osplatform != null && scriptcount != null){
                    if (osplatform==1) {
                    	mainObj.put("Win_Temp", scriptcount);
                    } else if (osplatform==2) {
                    	mainObj.put("Mac_Temp", scriptcount);
                    } else {
                    	mainObj.put("Linux_Temp", scriptcount);
                    }
                }
            }
            configTrackerProperties.setProperty("Script_Details", mainObj.toString());
        } catch (Exception exc) {
            SyMLogger.error(logger, sourceClass, "addScriptCount", "Exception : ", exc);
        } finally {
            // Closes the DataSet before the connection that produced it. An exception while
            // closing is logged and not rethrown, so the caller carries on with the next helper.
            try {
                if (ds != null) {
                    ds.close();
                }
                if (!conn.isClosed()) {
                    conn.close();
                }
            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, "updateProperty","Exception when closing streams : ", e);
            }
        }
    }
    
    /**
     * Writes Config_Details with five string values. They are the number of collections in
     * COLLECTION_STATE 3, the CollnActivePeriod counts for START_TIME and END_TIME compared
     * against -1, and the highest MAX_IDLE_DAYS and TRASH_CLEANUP_DAYS found in
     * ConfigurationSettings.
     */
    private void addGenericDetails(){
        try {
            JSONObject mainObj = new JSONObject();
        	String trashCount = String.valueOf(DBUtil.getRecordCount("Collection","COLLECTION_ID",new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), Integer.valueOf(3), 0)));
        	
        	Object maxIdleDaysObj = DBUtil.getMaxOfValue("ConfigurationSettings", "MAX_IDLE_DAYS", null);
            Object maxTrashCleanupDaysObj = DBUtil.getMaxOfValue("ConfigurationSettings", "TRASH_CLEANUP_DAYS", null);
            
            String maxIdleDays = "0";
            String trashCleanupDays = "0";
            
            // A null maximum is reported as "0" rather than omitted, so readers of Config_Details
            // always find both day keys.
            if(maxIdleDaysObj != null) {
        		maxIdleDays = maxIdleDaysObj.toString();
        	} 
            if(maxTrashCleanupDaysObj != null) {
        		trashCleanupDays = maxTrashCleanupDaysObj.toString();
        	}

            // Both counts compare against -1 with code 1, each through its own
            // DBUtil.getRecordCount over COLLECTION_ID. The results are turned into strings, like
            // every other value in Config_Details.
            String startTimeConfiguredCount = String.valueOf(DBUtil.getRecordCount("CollnActivePeriod","COLLECTION_ID", new Criteria(Column.getColumn("CollnActivePeriod", "START_TIME"), Long.valueOf(-1l), 1)));
        	String endTimeConfiguredCount = String.valueOf(DBUtil.getRecordCount("CollnActivePeriod","COLLECTION_ID", new Criteria(Column.getColumn("CollnActivePeriod", "END_TIME"), Long.valueOf(-1l), 1)));
        	
            mainObj.put("Install_After_Configured_Count",startTimeConfiguredCount);
            mainObj.put("Expiry_Configured_Count",endTimeConfiguredCount);
            mainObj.put("Max_Config_Idle_Days",maxIdleDays);
            mainObj.put("Trash_Count",trashCount);
            mainObj.put("Max_Trash_Cleanup_Days",trashCleanupDays);

            configTrackerProperties.setProperty("Config_Details", mainObj.toString());
        } 
        catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "addGenericDetails", "Exception : ", e);
        }
    }
    
    /**
     * Pulls five alert tallies through METrackerUtil.getConfigAlertCount. Its first argument pairs
     * with the Comp keys when 1 and the User keys when 2; its second pairs with Win, Mac and Linux
     * as 1, 2 and 3. These keys are not seeded, so a query failing inside updateConfigProperty
     * leaves only that key missing. An exception from getConfigAlertCount itself skips all
     * remaining calls.
     */
    private void addConfigAlertCount() {
        try {
            SelectQuery query = METrackerUtil.getConfigAlertCount(1, 1);
            updateConfigProperty(query, "Win_Comp_Config_Alert");

            query = METrackerUtil.getConfigAlertCount(2, 1);
            updateConfigProperty(query, "Win_User_Config_Alert");

            query = METrackerUtil.getConfigAlertCount(1, 2);
            updateConfigProperty(query, "Mac_Comp_Config_Alert");

            query = METrackerUtil.getConfigAlertCount(2, 2);
            updateConfigProperty(query, "Mac_User_Config_Alert");
            
            query = METrackerUtil.getConfigAlertCount(1, 3);
            updateConfigProperty(query, "Linux_Comp_Config_Alert");
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "addConfigAlertCount", "Exception : ", e);
        }
    }
    
    /**
     * Counts registry entries for config id 111 per CONFIG_TYPE. ConfigData is joined to its
     * collection and to RegistryConfig, and the CollectionTemplate join is paired with a null test
     * on its COLLECTION_ID. The result, for example {"1":4,"2":1}, is stored as
     * Security_Policies_Details.
     */
    private void addSecPoliciesCount(){
    	try{
    		Criteria criteria = null;
            Criteria configIDCriteria = null;
            Criteria templateConfigCriteria = null;
            
            SelectQuery query = new SelectQueryImpl(Table.getTable("ConfigData"));
            query.addJoin(new Join("ConfigData","CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
            query.addJoin(new Join("CfgDataToCollection", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
            query.addJoin(new Join("Collection", "CollectionTemplate", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 1));
            query.addJoin(new Join("ConfigData", "RegistryConfig",new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
            configIDCriteria = new Criteria(new Column("ConfigData","CONFIG_ID"), new Integer(111), 0);
            templateConfigCriteria = new Criteria(new Column("CollectionTemplate", "COLLECTION_ID"), null, 0);
            criteria = configIDCriteria.and(templateConfigCriteria);
            
            Column configType = new Column("ConfigData", "CONFIG_TYPE");
            // distinct() counts a CONFIG_KEY_ID once within a config type, even when several
            // config rows of that type carry the same key id.
            Column countColumn = new Column("RegistryConfig","CONFIG_KEY_ID").distinct().count();
            query.addGroupByColumn(configType);
            query.addSelectColumn(configType);
            query.addSelectColumn(countColumn);
            query.setCriteria(criteria);
            updateConfigProperty(query ,"Security_Policies_Details");
    	}
        catch(Exception e){
        	SyMLogger.error(logger, sourceClass, "addSecPoliciesCount", "Exception : ", e);
        }
    }
    
    
    /**
     * Collects six role tallies under Config_Restricted_Roles_Count. Each helper returns 0 when
     * its own query throws, so a failing sub-count shows up as 0 instead of being left out.
     */
    private void addFeatureRolesUsageCount() {
        try {
            JSONObject featureRolesUsageCountMap = new JSONObject();
            int overallConfigRestrictedRolesCount = getOverallConfigRestrictedRolesCount();
            int overallConfigRestrictedUsersCount = getOverallConfigRestrictedUsersCount();
            // The four feature-specific counts share one query shape and differ only in the
            // AaaRole name passed in.
            int firewallRestrictedRolesCount = getSpecificConfigRestrictedRolesCount("Firewall_Write");
            int groupMgmtRestrictedRolesCount = getSpecificConfigRestrictedRolesCount("GroupMgmt_Write");
            int legalNoticeRestrictedRolesCount = getSpecificConfigRestrictedRolesCount("LegalNotice_Write");
            int secUsbRestrictedRolesCount = getSpecificConfigRestrictedRolesCount("SecureUSB_Write");
            featureRolesUsageCountMap.put("overallConfigRestrictedRolesCount", overallConfigRestrictedRolesCount);
            featureRolesUsageCountMap.put("overallConfigRestrictedUsersCount", overallConfigRestrictedUsersCount);
            featureRolesUsageCountMap.put("firewallRestrictedRolesCount", firewallRestrictedRolesCount);
            featureRolesUsageCountMap.put("groupMgmtRestrictedRolesCount", groupMgmtRestrictedRolesCount);
            featureRolesUsageCountMap.put("legalNoticeRestrictedRolesCount", legalNoticeRestrictedRolesCount);
            featureRolesUsageCountMap.put("secUsbRestrictedRolesCount", secUsbRestrictedRolesCount);
            configTrackerProperties.setProperty("Config_Restricted_Roles_Count", featureRolesUsageCountMap.toString());
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "addFeatureRolesUsageCount", "Exception : ", e);
        }
    }
    
    /**
     * Joins AaaRole to UMRole through UMModule and UMRoleModuleRelation, keeps rows for the
     * AaaRole named ConfigFeaturesCommon_Read, and selects a count over them. Each
     * module-to-UM-role link of that role therefore contributes one. The number comes back through
     * DBUtil.getRecordCount; any exception is logged and 0 is returned.
     */
    private int getOverallConfigRestrictedRolesCount() {
    	int recordCount = 0;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("AaaRole"));

            selectQuery.addJoin(new Join("AaaRole", "UMModule", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, 2));
            selectQuery.addJoin(new Join("UMModule", "UMRoleModuleRelation", new String[] {"UM_MODULE_ID"}, new String[] {"UM_MODULE_ID"}, 2));
            selectQuery.addJoin(new Join("UMRoleModuleRelation", "UMRole", new String[] {"UM_ROLE_ID"}, new String[] {"UM_ROLE_ID"}, 2));

            selectQuery.setCriteria(new Criteria(new Column("AaaRole", "NAME"), "ConfigFeaturesCommon_Read", 0));

            selectQuery.addSelectColumn(new Column("AaaRole", "NAME").count());
            
            recordCount = DBUtil.getRecordCount(selectQuery);
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getOverallConfigRestrictedRolesCount", "Exception : ", e);
        }
        return recordCount;
    }
    
    /**
     * Same shape as the roles count, but joined through AaaAuthorizedRole to AaaAccount. Each
     * account authorized with ConfigFeaturesCommon_Read contributes one row. Returns 0 when the
     * query throws.
     */
    private int getOverallConfigRestrictedUsersCount() {
    	int recordCount = 0;
        try {

            SelectQuery selectQuery = new SelectQueryImpl(new Table("AaaRole"));

            selectQuery.addJoin(new Join("AaaRole", "AaaAuthorizedRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, 2));
            selectQuery.addJoin(new Join("AaaAuthorizedRole", "AaaAccount", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, 2));

            selectQuery.setCriteria(new Criteria(new Column("AaaRole", "NAME"), "ConfigFeaturesCommon_Read", 0));

            selectQuery.addSelectColumn(new Column("AaaRole", "NAME").count());
            recordCount = DBUtil.getRecordCount(selectQuery);
           
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getOverallConfigRestrictedUsersCount", "Exception : ", e);
        }
        return recordCount;
    }
    
    /**
     * Counts UM roles that pass the having test on two per-role sums. For each UM_ROLE_ID the
     * subquery adds 1 for every linked AaaRole named ConfigFeaturesCommon_Read and 1 for every one
     * named aaaRoleName. The outer query wraps the grouped rows as a derived table and counts
     * them.
     */
    private int getSpecificConfigRestrictedRolesCount(String aaaRoleName) {
    	
    	int recordCount = 0;
        try {
        	
        	SelectQuery subQuery = new SelectQueryImpl(new Table("UMRole"));
            
            subQuery.addJoin(new Join("UMRole", "UMRoleModuleRelation", new String[] {"UM_ROLE_ID"}, new String[] {"UM_ROLE_ID"}, 2));
            subQuery.addJoin(new Join("UMRoleModuleRelation", "UMModule", new String[] {"UM_MODULE_ID"}, new String[] {"UM_MODULE_ID"}, 2));
            subQuery.addJoin(new Join("UMModule", "AaaRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, 2));
            subQuery.addSelectColumn(new Column("UMRole", "UM_ROLE_ID"));
            
            List groupByList = new ArrayList();
            Column groupByCol = Column.getColumn("UMRole", "UM_ROLE_ID"); 
            groupByList.add(groupByCol);
            
            Column aaaRoleColumn = new Column("AaaRole", "NAME");
            Criteria commonRoleCrit = new Criteria(aaaRoleColumn, "ConfigFeaturesCommon_Read", 0);
            Criteria specificConfigRoleCrit = new Criteria(aaaRoleColumn, aaaRoleName, 0);
            
            // SUM_IF with (criteria, 1, 0) adds 1 per joined row meeting the criteria. Take a UM
            // role whose modules link AaaRoles ConfigFeaturesCommon_Read and SecureUSB_Write: the
            // common sum is 1, and the specific sum is 1 when aaaRoleName is SecureUSB_Write and 0
            // for any other name.
            Column commonRoleSumColumn = Column.createFunction("SUM_IF", new Object[] {commonRoleCrit,1,0});
            Column specificConfigRoleSumColumn = Column.createFunction("SUM_IF", new Object[] {specificConfigRoleCrit,1,0});
            commonRoleSumColumn.setType(4);
            specificConfigRoleSumColumn.setType(4);
            
            // The having clause compares the common sum with 0 under code 5 and the specific sum
            // with 0 under code 0. It applies after grouping, so each UM role is judged on its two
            // totals rather than per joined row.
            Criteria havingCriteria = new Criteria(commonRoleSumColumn, Integer.valueOf(0), 5);
            havingCriteria = havingCriteria.and(new Criteria(specificConfigRoleSumColumn, Integer.valueOf(0), 0));
            
            subQuery.setGroupByClause(new GroupByClause(groupByList, havingCriteria));
            
            // Wrapping the grouped subquery lets the outer count of "*" count the surviving
            // groups, one per UM role, rather than the joined rows beneath them.
            DerivedTable subQueryTable = new DerivedTable("subQueryTable",subQuery);
            
            SelectQuery mainQuery = new SelectQueryImpl(subQueryTable);
            mainQuery.addSelectColumn(Column.getColumn(null, "*").count());
            
            recordCount = DBUtil.getRecordCount(mainQuery);
           
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getSpecificConfigRestrictedRolesCount", "Exception : ", e);
        }
        return recordCount;
	}
    
    /**
     * Counts collections of COLLECTION_TYPE 2 that have IS_CONFIG_COLLECTION true and
     * IS_SINGLE_CONFIG false, with the CollectionTemplate join paired with a null test. The count
     * is merged as UColl_Count into Win_Config_Details and Mac_Config_Details for platforms 1 and
     * 2. No Linux pass runs, so Linux_Config_Details gets no UColl_Count.
     */
    private void addUserCollnCount(){
    	try{
            Criteria collnTypecriteria = null;
            Criteria toolCollncriteria = null;
            Criteria singleConfigcriteria = null;
            Criteria templateCollncriteria = null;
            Criteria platformCriteria = null;
            Criteria criteria = null;
            
            SelectQuery query = new SelectQueryImpl(Table.getTable("Collection"));
            query.addJoin(new Join("Collection", "CollectionTemplate", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 1));
            Column userCollnCount = new Column("Collection","COLLECTION_ID").count();
            query.addSelectColumn(userCollnCount);
            collnTypecriteria = new Criteria(new Column("Collection", "COLLECTION_TYPE"), new Integer(2), 0);
            toolCollncriteria = new Criteria(new Column("Collection", "IS_CONFIG_COLLECTION"), Boolean.TRUE, 0);
            singleConfigcriteria = new Criteria(new Column("Collection", "IS_SINGLE_CONFIG"),Boolean.FALSE, 0);
            templateCollncriteria = new Criteria(new Column("CollectionTemplate", "COLLECTION_ID"), null, 0);

            // The shared filters are combined once, and each platform gets its own setCriteria
            // call on the same query. Joins and the count column are built a single time and
            // reused.
            criteria = collnTypecriteria.and(toolCollncriteria).and(singleConfigcriteria).and(templateCollncriteria);
            platformCriteria = new Criteria(new Column("Collection", "PLATFORM_ID"), Integer.valueOf(1), 0);
            query.setCriteria(criteria.and(platformCriteria));
            // updateProperty stores the count as a string next to any sub-keys already present,
            // for example {"UColl_Count":"3"}.
            updateProperty(query, "UColl_Count", "Win_Config_Details");
            
            platformCriteria = new Criteria(new Column("Collection", "PLATFORM_ID"), Integer.valueOf(2), 0);
            query.setCriteria(criteria.and(platformCriteria));
            updateProperty(query, "UColl_Count", "Mac_Config_Details");
        }
        catch(Exception e){
        	SyMLogger.error(logger, sourceClass, "addUserCollnCount", "Exception : ", e);
        }
    }
    
    /**
     * Same filters as addUserCollnCount but with COLLECTION_TYPE 1. The result is written as
     * CColl_Count for all three platforms, including Linux_Config_Details for platform 3.
     */
    private void addCompCollnCount(){
    	try{
            Criteria collnTypecriteria = null;
            Criteria toolCollncriteria = null;
            Criteria singleConfigcriteria = null;
            Criteria templateCollncriteria = null;
            Criteria platformCriteria = null;
            Criteria criteria = null;
            
            SelectQuery query = new SelectQueryImpl(Table.getTable("Collection"));
            query.addJoin(new Join("Collection", "CollectionTemplate", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 1));
            Column compCollnCount = new Column("Collection","COLLECTION_ID").count();
            query.addSelectColumn(compCollnCount);
            
            collnTypecriteria = new Criteria(new Column("Collection", "COLLECTION_TYPE"), new Integer(1), 0);
            toolCollncriteria = new Criteria(new Column("Collection", "IS_CONFIG_COLLECTION"), Boolean.TRUE, 0);
            singleConfigcriteria = new Criteria(new Column("Collection", "IS_SINGLE_CONFIG"),Boolean.FALSE, 0);
            templateCollncriteria = new Criteria(new Column("CollectionTemplate", "COLLECTION_ID"), null, 0);
            
            criteria = collnTypecriteria.and(toolCollncriteria).and(singleConfigcriteria).and(templateCollncriteria);
            platformCriteria = new Criteria(new Column("Collection", "PLATFORM_ID"), Integer.valueOf(1), 0);
            query.setCriteria(criteria.and(platformCriteria));
            updateProperty(query, "CColl_Count", "Win_Config_Details");
            
            platformCriteria = new Criteria(new Column("Collection", "PLATFORM_ID"), Integer.valueOf(2), 0);
            query.setCriteria(criteria.and(platformCriteria));
            updateProperty(query, "CColl_Count", "Mac_Config_Details");
            
            platformCriteria = new Criteria(new Column("Collection", "PLATFORM_ID"), Integer.valueOf(3), 0);
            query.setCriteria(criteria.and(platformCriteria));
            updateProperty(query, "CColl_Count", "Linux_Config_Details");
        }
        catch(Exception e){
        	SyMLogger.error(logger, sourceClass, "addCompCollnCount", "Exception : ", e);
        }
    }
    
    /**
     * Counts distinct collections holding at least one ConfigData row of CONFIG_TYPE 2. The
     * collection must have IS_CONFIG_COLLECTION and IS_SINGLE_CONFIG true, the config id must pass
     * the OTHER_COLLN_LIST test, and the CollectionTemplate null test must hold. A collection
     * reached through three config rows still counts once because of distinct(). Results go to
     * UConf_Count for platforms 1 and 2.
     */
    private void addUserConfigCount(){
    	try{
    		Criteria criteria = null;
            Criteria configTypeCriteria = null;
            Criteria otherConfigCriteria = null;
            Criteria toolsConfigCriteria = null;
            Criteria templateConfigCriteria = null;
            Criteria singleConfigcriteria = null;
            Criteria platformCriteria = null;
            
            SelectQuery query = new SelectQueryImpl(Table.getTable("ConfigData"));
            query.addJoin(new Join("ConfigData","CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
            query.addJoin(new Join("CfgDataToCollection", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
            query.addJoin(new Join("Collection", "CollectionTemplate", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 1));
            Column column = new Column ("Collection", "COLLECTION_ID").distinct().count();
            query.addSelectColumn(column);
            
            configTypeCriteria = new Criteria(new Column("ConfigData","CONFIG_TYPE"), new Integer(2), 0);
            // OTHER_COLLN_LIST.toArray() is taken fresh for each query that uses it, so each query
            // gets its own array of the same ten ids.
            otherConfigCriteria = new Criteria(new Column("ConfigData","CONFIG_ID"), OTHER_COLLN_LIST.toArray(), 9);
            toolsConfigCriteria = new Criteria(new Column("Collection", "IS_CONFIG_COLLECTION"), Boolean.TRUE, 0);
            singleConfigcriteria = new Criteria(new Column("Collection", "IS_SINGLE_CONFIG"), Boolean.TRUE, 0);
            templateConfigCriteria = new Criteria(new Column("CollectionTemplate", "COLLECTION_ID"), null, 0);
            criteria = configTypeCriteria.and(otherConfigCriteria).and(toolsConfigCriteria).and(templateConfigCriteria).and(singleConfigcriteria);
            
            platformCriteria = new Criteria(new Column("Collection", "PLATFORM_ID"), Integer.valueOf(1), 0);
            query.setCriteria(criteria.and(platformCriteria));
            updateProperty(query, "UConf_Count", "Win_Config_Details");
            
            platformCriteria = new Criteria(new Column("Collection", "PLATFORM_ID"), Integer.valueOf(2), 0);
            query.setCriteria(criteria.and(platformCriteria));
            updateProperty(query, "UConf_Count", "Mac_Config_Details");
            
        }
        catch(Exception e){
        	SyMLogger.error(logger, sourceClass, "addUserConfigCount", "Exception : ", e);
        }
    }
    
    /**
     * Computer-side counterpart of addUserConfigCount, using CONFIG_TYPE 1 instead of 2. A third
     * pass for platform 3 writes CConf_Count into all three *_Config_Details keys.
     */
    private void addCompConfigCount(){
        try {
            Criteria criteria = null;
            Criteria configTypeCriteria = null;
            Criteria otherConfigCriteria = null;
            Criteria toolsConfigCriteria = null;
            Criteria templateConfigCriteria = null;
            Criteria singleConfigcriteria = null;
            Criteria platformCriteria = null;
            
            SelectQuery query = new SelectQueryImpl(Table.getTable("ConfigData"));
            query.addJoin(new Join("ConfigData","CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
            query.addJoin(new Join("CfgDataToCollection", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
            query.addJoin(new Join("Collection", "CollectionTemplate", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 1));
            Column column = new Column ("Collection", "COLLECTION_ID").distinct().count();
            query.addSelectColumn(column);
            
            configTypeCriteria = new Criteria(new Column("ConfigData","CONFIG_TYPE"), new Integer(1), 0);
            otherConfigCriteria = new Criteria(new Column("ConfigData","CONFIG_ID"), OTHER_COLLN_LIST.toArray(), 9);
            toolsConfigCriteria = new Criteria(new Column("Collection", "IS_CONFIG_COLLECTION"), Boolean.TRUE, 0);
            singleConfigcriteria = new Criteria(new Column("Collection", "IS_SINGLE_CONFIG"), Boolean.TRUE, 0);
            templateConfigCriteria = new Criteria(new Column("CollectionTemplate", "COLLECTION_ID"), null, 0);
            criteria = configTypeCriteria.and(otherConfigCriteria).and(toolsConfigCriteria).and(templateConfigCriteria).and(singleConfigcriteria);
                
            platformCriteria = new Criteria(new Column("Collection", "PLATFORM_ID"), Integer.valueOf(1), 0);
            query.setCriteria(criteria.and(platformCriteria));
            updateProperty(query, "CConf_Count", "Win_Config_Details");
            
            platformCriteria = new Criteria(new Column("Collection", "PLATFORM_ID"), Integer.valueOf(2), 0);
            query.setCriteria(criteria.and(platformCriteria));
            updateProperty(query, "CConf_Count", "Mac_Config_Details");
            
            platformCriteria = new Criteria(new Column("Collection", "PLATFORM_ID"), Integer.valueOf(3), 0);
            query.setCriteria(criteria.and(platformCriteria));
            updateProperty(query, "CConf_Count", "Linux_Config_Details");
            
        }
        catch(Exception e){
        	SyMLogger.error(logger, sourceClass, "addCompConfigCount", "Exception : ", e);
        }
    }
    
    /**
     * Adds one filter to the addUserConfigCount query, Collection.APPLY_TYPE matching 2, and
     * writes UConf_AA_Count for platforms 1 and 2. With the same data its count cannot exceed the
     * matching UConf_Count, because the filters only narrow the rows.
     */
    private void addUserConfigAACount(){
    	try{
    		Criteria criteria = null;
            Criteria configTypeCriteria = null;
            Criteria otherConfigCriteria = null;
            Criteria toolsConfigCriteria = null;
            Criteria templateConfigCriteria = null;
            Criteria applyAlwaysCriteria = null;
            Criteria singleConfigcriteria = null;
            Criteria platformCriteria = null;
            
            SelectQuery query = new SelectQueryImpl(Table.getTable("ConfigData"));
            query.addJoin(new Join("ConfigData","CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
            query.addJoin(new Join("CfgDataToCollection", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
            query.addJoin(new Join("Collection", "CollectionTemplate", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 1));
            Column column = new Column ("Collection", "COLLECTION_ID").distinct().count();
            query.addSelectColumn(column);

            configTypeCriteria = new Criteria(new Column("ConfigData","CONFIG_TYPE"), new Integer(2), 0);
            applyAlwaysCriteria = new Criteria(new Column("Collection","APPLY_TYPE"), new Integer(2), 0);
            otherConfigCriteria = new Criteria(new Column("ConfigData","CONFIG_ID"), OTHER_COLLN_LIST.toArray(), 9);
            toolsConfigCriteria = new Criteria(new Column("Collection", "IS_CONFIG_COLLECTION"), Boolean.TRUE, 0);
            singleConfigcriteria = new Criteria(new Column("Collection", "IS_SINGLE_CONFIG"), Boolean.TRUE, 0);
            templateConfigCriteria = new Criteria(new Column("CollectionTemplate", "COLLECTION_ID"), null, 0);
            criteria = configTypeCriteria.and(applyAlwaysCriteria).and(otherConfigCriteria).and(toolsConfigCriteria).and(templateConfigCriteria).and(singleConfigcriteria);
            platformCriteria = new Criteria(new Column("Collection", "PLATFORM_ID"), Integer.valueOf(1), 0);
            query.setCriteria(criteria.and(platformCriteria));
            updateProperty(query, "UConf_AA_Count", "Win_Config_Details");
            
            platformCriteria = new Criteria(new Column("Collection", "PLATFORM_ID"), Integer.valueOf(2), 0);
            query.setCriteria(criteria.and(platformCriteria));
            updateProperty(query, "UConf_AA_Count", "Mac_Config_Details");
        }
        catch(Exception e){
        	SyMLogger.error(logger, sourceClass, "addUserConfigAACount", "Exception : ", e);
        }
    }
    
    /**
     * CONFIG_TYPE 1 version of addUserConfigAACount, covering platforms 1 to 3 and writing
     * CConf_AA_Count. For the same data that count likewise cannot exceed CConf_Count.
     */
    private void addCompConfigAACount(){
    	try{
    		Criteria criteria = null;
            Criteria configTypeCriteria = null;
            Criteria otherConfigCriteria = null;
            Criteria toolsConfigCriteria = null;
            Criteria templateConfigCriteria = null;
            Criteria applyAlwaysCriteria = null;
            Criteria singleConfigcriteria = null;
            Criteria platformCriteria = null;
            
            SelectQuery query = new SelectQueryImpl(Table.getTable("ConfigData"));
            query.addJoin(new Join("ConfigData","CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
            query.addJoin(new Join("CfgDataToCollection", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
            query.addJoin(new Join("Collection", "CollectionTemplate", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 1));
            Column column = new Column ("Collection", "COLLECTION_ID").distinct().count();
            query.addSelectColumn(column);
                
            configTypeCriteria = new Criteria(new Column("ConfigData","CONFIG_TYPE"), new Integer(1), 0);
            applyAlwaysCriteria = new Criteria(new Column("Collection","APPLY_TYPE"), new Integer(2), 0);
            otherConfigCriteria = new Criteria(new Column("ConfigData","CONFIG_ID"), OTHER_COLLN_LIST.toArray(), 9);
            toolsConfigCriteria = new Criteria(new Column("Collection", "IS_CONFIG_COLLECTION"), Boolean.TRUE, 0);
            singleConfigcriteria = new Criteria(new Column("Collection", "IS_SINGLE_CONFIG"), Boolean.TRUE, 0);
            templateConfigCriteria = new Criteria(new Column("CollectionTemplate", "COLLECTION_ID"), null, 0);
            criteria = configTypeCriteria.and(applyAlwaysCriteria).and(otherConfigCriteria).and(toolsConfigCriteria).and(templateConfigCriteria).and(singleConfigcriteria);
                
            platformCriteria = new Criteria(new Column("Collection", "PLATFORM_ID"), Integer.valueOf(1), 0);
            query.setCriteria(criteria.and(platformCriteria));
            updateProperty(query, "CConf_AA_Count", "Win_Config_Details");
            
            platformCriteria = new Criteria(new Column("Collection", "PLATFORM_ID"), Integer.valueOf(2), 0);
            query.setCriteria(criteria.and(platformCriteria));
            updateProperty(query, "CConf_AA_Count", "Mac_Config_Details");
            
            platformCriteria = new Criteria(new Column("Collection", "PLATFORM_ID"), Integer.valueOf(3), 0);
            query.setCriteria(criteria.and(platformCriteria));
            updateProperty(query, "CConf_AA_Count", "Linux_Config_Details");
        }
        catch(Exception e){
        	SyMLogger.error(logger, sourceClass, "addCompConfigAACount", "Exception : ", e);
        }
    }
    
    /**
     * Finds the largest number of config rows in a single multi-config user collection per
     * platform. The query groups CfgDataToCollection by COLLECTION_ID and counts CONFIG_DATA_ID
     * per group for COLLECTION_TYPE 2 collections with IS_SINGLE_CONFIG false.
     * updateMaxConfigCountProperty keeps the biggest group count as UColl_Max_Conf_Count.
     */
    private void addMaxConfigCountInUserColln(){
    	try{
    		Criteria criteria = null;
            Criteria templateConfigCriteria = null;
            Criteria configTypeCriteria = null;
            Criteria singleConfigcriteria = null;
            Criteria toolsConfigCriteria = null;
            Criteria otherConfigCriteria = null;
            Criteria platformCriteria = null;
            
            SelectQuery query = new SelectQueryImpl(Table.getTable("CfgDataToCollection"));
            query.addJoin(new Join("CfgDataToCollection", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
            query.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
            query.addJoin(new Join("Collection", "CollectionTemplate", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 1));
            Column collnColumn = new Column("CfgDataToCollection","COLLECTION_ID");
            Column countColumn = new Column("CfgDataToCollection","CONFIG_DATA_ID").count();
            query.addSelectColumn(collnColumn);
            query.addSelectColumn(countColumn);
            
            templateConfigCriteria = new Criteria(new Column("CollectionTemplate", "COLLECTION_ID"), null, 0);
            toolsConfigCriteria = new Criteria(new Column("Collection", "IS_CONFIG_COLLECTION"), Boolean.TRUE, 0);
            singleConfigcriteria = new Criteria(new Column("Collection", "IS_SINGLE_CONFIG"), Boolean.FALSE, 0);
            otherConfigCriteria = new Criteria(new Column("ConfigData","CONFIG_ID"), OTHER_COLLN_LIST.toArray(), 9);
            configTypeCriteria = new Criteria(new Column("Collection","COLLECTION_TYPE"), new Integer(2), 0);
            criteria = configTypeCriteria.and(templateConfigCriteria).and(singleConfigcriteria).and(toolsConfigCriteria).and(otherConfigCriteria);
            query.setCriteria(criteria);
            List list = new ArrayList();
            Column groupByCol = Column.getColumn("CfgDataToCollection", "COLLECTION_ID");
            list.add(groupByCol);
            // Grouping by collection makes each result row one collection, with its config count
            // in column 2, the column updateMaxConfigCountProperty reads.
            GroupByClause groupBy = new GroupByClause(list);
            query.setGroupByClause(groupBy);
            
            // If Windows collections 5 and 7 have 3 and 8 matching config rows, the rows are (5,3)
            // and (7,8), and Win_Config_Details gets UColl_Max_Conf_Count "8". With no matching
            // collection the value is "0".
            platformCriteria = new Criteria(new Column("Collection", "PLATFORM_ID"), Integer.valueOf(1), 0);
            query.setCriteria(criteria.and(platformCriteria));
            updateMaxConfigCountProperty(query, "UColl_Max_Conf_Count", "Win_Config_Details");
            
            platformCriteria = new Criteria(new Column("Collection", "PLATFORM_ID"), Integer.valueOf(2), 0);
            query.setCriteria(criteria.and(platformCriteria));
            updateMaxConfigCountProperty(query, "UColl_Max_Conf_Count", "Mac_Config_Details");
        }
        catch(Exception e){
        	SyMLogger.error(logger, sourceClass, "addMaxConfigCountInUserColln", "Exception : ", e);
        }
    }
    
    /**
     * Computer-side version using COLLECTION_TYPE 1, run for platforms 1 to 3 and stored as
     * CColl_Max_Conf_Count.
     */
    private void addMaxConfigCountInCompColln(){
        try {
           Criteria criteria = null;
           Criteria templateConfigCriteria = null;
           Criteria configTypeCriteria = null;
           Criteria singleConfigcriteria = null;
           Criteria toolsConfigCriteria = null;
           Criteria otherConfigCriteria = null;
           Criteria platformCriteria = null;
           
           SelectQuery query = new SelectQueryImpl(Table.getTable("CfgDataToCollection"));
           query.addJoin(new Join("CfgDataToCollection", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
           query.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
           query.addJoin(new Join("Collection", "CollectionTemplate", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 1));
           Column collnColumn = new Column("CfgDataToCollection","COLLECTION_ID");
           Column countColumn = new Column("CfgDataToCollection","CONFIG_DATA_ID").count();
           
           query.addSelectColumn(collnColumn);
           query.addSelectColumn(countColumn);

           templateConfigCriteria = new Criteria(new Column("CollectionTemplate", "COLLECTION_ID"), null, 0);
           toolsConfigCriteria = new Criteria(new Column("Collection", "IS_CONFIG_COLLECTION"), Boolean.TRUE, 0);
           singleConfigcriteria = new Criteria(new Column("Collection", "IS_SINGLE_CONFIG"), Boolean.FALSE, 0);
           otherConfigCriteria = new Criteria(new Column("ConfigData","CONFIG_ID"), OTHER_COLLN_LIST.toArray(), 9);
           configTypeCriteria = new Criteria(new Column("Collection","COLLECTION_TYPE"), new Integer(1), 0);
           criteria = configTypeCriteria.and(templateConfigCriteria).and(singleConfigcriteria).and(toolsConfigCriteria).and(otherConfigCriteria);
           query.setCriteria(criteria);
           
           List list = new ArrayList();
           Column groupByCol = Column.getColumn("CfgDataToCollection", "COLLECTION_ID");
           list.add(groupByCol);
           GroupByClause groupBy = new GroupByClause(list);
           query.setGroupByClause(groupBy);
           
           platformCriteria = new Criteria(new Column("Collection", "PLATFORM_ID"), Integer.valueOf(1), 0);
           query.setCriteria(criteria.and(platformCriteria));
           updateMaxConfigCountProperty(query, "CColl_Max_Conf_Count", "Win_Config_Details");
           
           platformCriteria = new Criteria(new Column("Collection", "PLATFORM_ID"), Integer.valueOf(2), 0);
           query.setCriteria(criteria.and(platformCriteria));
           updateMaxConfigCountProperty(query, "CColl_Max_Conf_Count", "Mac_Config_Details");
           
           platformCriteria = new Criteria(new Column("Collection", "PLATFORM_ID"), Integer.valueOf(3), 0);
           query.setCriteria(criteria.and(platformCriteria));
           updateMaxConfigCountProperty(query, "CColl_Max_Conf_Count", "Linux_Config_Details");
       }
       catch(Exception e){
       	SyMLogger.error(logger, sourceClass, "addMaxConfigCountInCompColln", "Exception : ", e);
       }
    }
    
    /**
     * Counts CollectionExtn rows whose TEMPLATE_TYPE is compared against 0 under code 1, per
     * Collection platform, as Conf_From_Templates_Count in each *_Config_Details key. Unlike the
     * collection counts above, it applies no IS_CONFIG_COLLECTION, single-config or
     * CollectionTemplate filter.
     */
    private void addCollnCountFromTemplate(){
    	try{
            Criteria platformCriteria = null;
            Criteria criteria = null;

            SelectQuery query = new SelectQueryImpl(Table.getTable("CollectionExtn"));
            query.addJoin(new Join("CollectionExtn", "Collection",new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 1));
            Column column = new Column("CollectionExtn","COLLECTION_ID").count();
            query.addSelectColumn(column);
            criteria = new Criteria(new Column("CollectionExtn","TEMPLATE_TYPE"), Integer.valueOf(0), 1);
                
            platformCriteria = new Criteria(new Column("Collection", "PLATFORM_ID"), Integer.valueOf(1), 0);
            query.setCriteria(criteria.and(platformCriteria));
            updateProperty(query, "Conf_From_Templates_Count", "Win_Config_Details");
            
            platformCriteria = new Criteria(new Column("Collection", "PLATFORM_ID"), Integer.valueOf(2), 0);
            query.setCriteria(criteria.and(platformCriteria));
            updateProperty(query, "Conf_From_Templates_Count", "Mac_Config_Details");
            
            platformCriteria = new Criteria(new Column("Collection", "PLATFORM_ID"), Integer.valueOf(3), 0);
            query.setCriteria(criteria.and(platformCriteria));
            updateProperty(query, "Conf_From_Templates_Count", "Linux_Config_Details");
        }
        catch(Exception e){
        	SyMLogger.error(logger, sourceClass, "addCollnCountFromTemplate", "Exception : ", e);
        }
    }
    
    /**
     * Same CollectionExtn-to-Collection count as addCollnCountFromTemplate, but testing
     * CLONED_CONFIG_TYPE against 0 under code 1. The result is stored as Cloned_Conf_Count.
     */
    private void addClonedConfigCount(){
    	try{
            Criteria criteria = null;
            Criteria platformCriteria = null;

            SelectQuery query = new SelectQueryImpl(Table.getTable("CollectionExtn"));
            query.addJoin(new Join("CollectionExtn", "Collection",new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 1));
            Column column = new Column("CollectionExtn","COLLECTION_ID").count();
            query.addSelectColumn(column);
            criteria = new Criteria(new Column("CollectionExtn","CLONED_CONFIG_TYPE"), Integer.valueOf(0), 1);
                
            platformCriteria = new Criteria(new Column("Collection", "PLATFORM_ID"), Integer.valueOf(1), 0);
            query.setCriteria(criteria.and(platformCriteria));
            updateProperty(query, "Cloned_Conf_Count", "Win_Config_Details");
            
            platformCriteria = new Criteria(new Column("Collection", "PLATFORM_ID"), Integer.valueOf(2), 0);
            query.setCriteria(criteria.and(platformCriteria));
            updateProperty(query, "Cloned_Conf_Count", "Mac_Config_Details");
            
            platformCriteria = new Criteria(new Column("Collection", "PLATFORM_ID"), Integer.valueOf(3), 0);
            query.setCriteria(criteria.and(platformCriteria));
            updateProperty(query, "Cloned_Conf_Count", "Linux_Config_Details");
        }
        catch(Exception e){
        	SyMLogger.error(logger, sourceClass, "addClonedConfigCount", "Exception : ", e);
        }
    }
    
    /**
     * Same shape again, testing DEPLOY_IMMEDIATE_TARGET_COUNT against 200 under code 4. The result
     * is stored as DI_Target_GT200_Count per platform.
     */
    private void addDeployImmediatelyCount(){
    	try{
            Criteria criteria = null;
            Criteria platformCriteria = null;

            SelectQuery query = new SelectQueryImpl(Table.getTable("CollectionExtn"));
            query.addJoin(new Join("CollectionExtn", "Collection",new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 1));
            Column column = new Column("CollectionExtn","COLLECTION_ID").count();
            query.addSelectColumn(column);
            criteria = new Criteria(new Column("CollectionExtn","DEPLOY_IMMEDIATE_TARGET_COUNT"),new Integer(200), 4);
                
            platformCriteria = new Criteria(new Column("Collection", "PLATFORM_ID"), Integer.valueOf(1), 0);
            query.setCriteria(criteria.and(platformCriteria));
            updateProperty(query, "DI_Target_GT200_Count", "Win_Config_Details");
            
            platformCriteria = new Criteria(new Column("Collection", "PLATFORM_ID"), Integer.valueOf(2), 0);
            query.setCriteria(criteria.and(platformCriteria));
            updateProperty(query, "DI_Target_GT200_Count", "Mac_Config_Details");
            
            platformCriteria = new Criteria(new Column("Collection", "PLATFORM_ID"), Integer.valueOf(3), 0);
            query.setCriteria(criteria.and(platformCriteria));
            updateProperty(query, "DI_Target_GT200_Count", "Linux_Config_Details");
        }
        catch(Exception e){
        	SyMLogger.error(logger, sourceClass, "addDeployImmediatelyCount", "Exception : ", e);
        }
    }
    
    /**
     * Counts distinct DC_USER_ID values mapped to collections on each platform whose config rows
     * pass the OTHER_COLLN_LIST test. The joins repeat a user once per config row, so distinct()
     * keeps a user counted once. For example, user 4 mapped to collections 10 and 11 with five
     * configs between them counts 1. The result is stored as Tech_Count_By_Conf.
     */
    private void addTechnicianCountFromConfig(){
        try {
            Criteria otherConfigCriteria = null;
            Criteria platformCriteria = null;

            SelectQuery query = new SelectQueryImpl(Table.getTable("DCUsersCollectionMapping"));
            query.addJoin(new Join("DCUsersCollectionMapping", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
            query.addJoin(new Join("DCUsersCollectionMapping", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
            query.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
            Column column = new Column("DCUsersCollectionMapping","DC_USER_ID").distinct().count();
            query.addSelectColumn(column);
            
            otherConfigCriteria = new Criteria(new Column("ConfigData","CONFIG_ID"), OTHER_COLLN_LIST.toArray(), 9);
            
            platformCriteria = new Criteria(new Column("Collection", "PLATFORM_ID"), Integer.valueOf(1), 0);
            query.setCriteria(otherConfigCriteria.and(platformCriteria));
            updateProperty(query, "Tech_Count_By_Conf", "Win_Config_Details");
            
            platformCriteria = new Criteria(new Column("Collection", "PLATFORM_ID"), Integer.valueOf(2), 0);
            query.setCriteria(otherConfigCriteria.and(platformCriteria));
            updateProperty(query, "Tech_Count_By_Conf", "Mac_Config_Details");
            
            platformCriteria = new Criteria(new Column("Collection", "PLATFORM_ID"), Integer.valueOf(3), 0);
            query.setCriteria(otherConfigCriteria.and(platformCriteria));
            updateProperty(query, "Tech_Count_By_Conf", "Linux_Config_Details");
        }
        catch(Exception e){
        	SyMLogger.error(logger, sourceClass, "addTechnicianCountFromConfig", "Exception : ", e);
        }
    }
    
    /**
     * Builds Win_User_Config as a map from CONFIG_ID to the number of matching ConfigData rows.
     * The filters are CONFIG_TYPE 2 on platform 1, IS_CONFIG_COLLECTION true, the OTHER_COLLN_LIST
     * test and the CollectionTemplate null test. There is no IS_SINGLE_CONFIG filter, so single-
     * and multi-config collections both count. updateConfigProperty replaces the seeded "{}" with
     * a map such as {"20":5,"31":2}.
     */
    private void addWindowsUserConfigurations(){
    	try{
            Criteria criteria = null;
            Criteria otherConfigCriteria = null;
            Criteria configTypeCriteria = null;
            Criteria templateConfigCriteria = null;
            Criteria toolsConfigCriteria = null;
            Criteria platformCriteria = null;
            
            SelectQuery query = new SelectQueryImpl(Table.getTable("ConfigData"));
            query.addJoin(new Join("ConfigData","CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
            query.addJoin(new Join("CfgDataToCollection", "Collection", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, 2));
            // CollectionTemplate is joined from CfgDataToCollection here, on the same
            // COLLECTION_ID value that the Collection join uses.
            query.addJoin(new Join("CfgDataToCollection", "CollectionTemplate", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, 1));
            Column column = new Column("ConfigData","CONFIG_ID");
            Column column1 = new Column("ConfigData", "CONFIG_DATA_ID").count();
            query.addSelectColumn(column);
            query.addSelectColumn(column1);

            otherConfigCriteria = new Criteria(new Column("ConfigData","CONFIG_ID"), OTHER_COLLN_LIST.toArray(), 9);
            templateConfigCriteria = new Criteria(new Column("CollectionTemplate", "COLLECTION_ID"), null, 0);
            toolsConfigCriteria = new Criteria(new Column("Collection", "IS_CONFIG_COLLECTION"), Boolean.TRUE, 0);
            configTypeCriteria = new Criteria(new Column("ConfigData","CONFIG_TYPE"), new Integer(2), 0);
            platformCriteria = new Criteria(new Column("Collection","PLATFORM_ID"),Integer.valueOf(1), 0);
            criteria = configTypeCriteria.and(platformCriteria).and(otherConfigCriteria).and(templateConfigCriteria).and(toolsConfigCriteria);
            
            query.setCriteria(criteria);
            
            List list = new ArrayList();
            Column groupByCol = Column.getColumn("ConfigData", "CONFIG_ID");
            list.add(groupByCol);
            GroupByClause groupBy = new GroupByClause(list);
            // Grouping by CONFIG_ID makes column 1 the JSON key and the count in column 2 its
            // value.
            query.setGroupByClause(groupBy);
            
            updateConfigProperty(query, "Win_User_Config");
        }
        catch(Exception e){
        	SyMLogger.error(logger, sourceClass, "addUserConfigurations", "Exception : ", e);
        }
    }
    
    /**
     * CONFIG_TYPE 1 counterpart of addWindowsUserConfigurations, replacing the Win_Comp_Config
     * seed.
     */
    private void addWindowsCompConfigurations(){
        try {
            Criteria criteria = null;
            Criteria otherConfigCriteria = null;
            Criteria configTypeCriteria = null;
            Criteria templateConfigCriteria = null;
            Criteria toolsConfigCriteria = null;
            Criteria platformCriteria = null;

            SelectQuery query = new SelectQueryImpl(Table.getTable("ConfigData"));
            query.addJoin(new Join("ConfigData","CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
            query.addJoin(new Join("CfgDataToCollection", "Collection", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, 2));
            query.addJoin(new Join("CfgDataToCollection", "CollectionTemplate", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, 1));
            Column column = new Column("ConfigData","CONFIG_ID");
            Column column1 = new Column("ConfigData", "CONFIG_DATA_ID").count();
            query.addSelectColumn(column);
            query.addSelectColumn(column1);

            otherConfigCriteria = new Criteria(new Column("ConfigData","CONFIG_ID"), OTHER_COLLN_LIST.toArray(), 9);
            templateConfigCriteria = new Criteria(new Column("CollectionTemplate", "COLLECTION_ID"), null, 0);
            toolsConfigCriteria = new Criteria(new Column("Collection", "IS_CONFIG_COLLECTION"), Boolean.TRUE, 0);
            configTypeCriteria = new Criteria(new Column("ConfigData","CONFIG_TYPE"), new Integer(1), 0);
            platformCriteria = new Criteria(new Column("Collection","PLATFORM_ID"),Integer.valueOf(1), 0);
            criteria = configTypeCriteria.and(platformCriteria).and(otherConfigCriteria).and(templateConfigCriteria).and(toolsConfigCriteria);
            
            query.setCriteria(criteria);
            
            List list = new ArrayList();
            Column groupByCol = Column.getColumn("ConfigData", "CONFIG_ID");
            list.add(groupByCol);
            GroupByClause groupBy = new GroupByClause(list);
            query.setGroupByClause(groupBy);
            
            updateConfigProperty(query, "Win_Comp_Config");
        }
        catch(Exception e){
        	SyMLogger.error(logger, sourceClass, "addCompConfigurations", "Exception : ", e);
        }
    }
    
    /**
     * Builds Mac_Comp_Config for CONFIG_TYPE 1 on platform 2. It counts Collection.COLLECTION_ID
     * rather than CONFIG_DATA_ID, and only over rows whose CfgDataToCollection.ORDER_OF_EXECUTION
     * is 0. The other filters match the Windows version.
     */
    private void addMacCompConfigurations(){
    	try{
            Criteria criteria = null;
            Criteria otherConfigCriteria = null;
            Criteria configTypeCriteria = null;
            Criteria templateConfigCriteria = null;
            Criteria toolsConfigCriteria = null;
            Criteria macConfigCriteria = null;
            Criteria execOrderCriteria = null;
            
            SelectQuery query = new SelectQueryImpl(Table.getTable("ConfigData"));
            query.addJoin(new Join("ConfigData","CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
            query.addJoin(new Join("CfgDataToCollection", "Collection", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, 2));
            query.addJoin(new Join("CfgDataToCollection", "CollectionTemplate", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, 1));
            Column column = new Column("ConfigData","CONFIG_ID");
            Column column1 = new Column("Collection", "COLLECTION_ID").count();
            query.addSelectColumn(column);
            query.addSelectColumn(column1);

            otherConfigCriteria = new Criteria(new Column("ConfigData","CONFIG_ID"), OTHER_COLLN_LIST.toArray(), 9);
            templateConfigCriteria = new Criteria(new Column("CollectionTemplate", "COLLECTION_ID"), null, 0);
            toolsConfigCriteria = new Criteria(new Column("Collection", "IS_CONFIG_COLLECTION"), Boolean.TRUE, 0);
            macConfigCriteria = new Criteria(new Column("Collection", "PLATFORM_ID"), Integer.valueOf(2), 0);
            execOrderCriteria = new Criteria(new Column("CfgDataToCollection", "ORDER_OF_EXECUTION"), new Integer(0), 0);
            configTypeCriteria = new Criteria(new Column("ConfigData","CONFIG_TYPE"),new Integer(1), 0);
            criteria = configTypeCriteria.and(otherConfigCriteria).and(templateConfigCriteria).and(toolsConfigCriteria).and(macConfigCriteria).and(execOrderCriteria);
            
            query.setCriteria(criteria);
            
            List list = new ArrayList();
            Column groupByCol = Column.getColumn("ConfigData", "CONFIG_ID");
            list.add(groupByCol);
            GroupByClause groupBy = new GroupByClause(list);
            query.setGroupByClause(groupBy);
            
            updateConfigProperty(query, "Mac_Comp_Config");
        }
        catch(Exception e){
        	SyMLogger.error(logger, sourceClass, "addCompConfigurations", "Exception : ", e);
        }
    }
    
    /**
     * CONFIG_TYPE 2 version of addMacCompConfigurations, written to Mac_User_Config with the same
     * ORDER_OF_EXECUTION test.
     */
    private void addMacUserConfigurations(){
    	try{
            Criteria criteria = null;
            Criteria otherConfigCriteria = null;
            Criteria configTypeCriteria = null;
            Criteria templateConfigCriteria = null;
            Criteria toolsConfigCriteria = null;
            Criteria macConfigCriteria = null;
            Criteria execOrderCriteria = null;
            
            SelectQuery query = new SelectQueryImpl(Table.getTable("ConfigData"));
            query.addJoin(new Join("ConfigData","CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
            query.addJoin(new Join("CfgDataToCollection", "Collection", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, 2));
            query.addJoin(new Join("CfgDataToCollection", "CollectionTemplate", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, 1));
            Column column = new Column("ConfigData","CONFIG_ID");
            Column column1 = new Column("Collection", "COLLECTION_ID").count();
            query.addSelectColumn(column);
            query.addSelectColumn(column1);

            otherConfigCriteria = new Criteria(new Column("ConfigData","CONFIG_ID"), OTHER_COLLN_LIST.toArray(), 9);
            templateConfigCriteria = new Criteria(new Column("CollectionTemplate", "COLLECTION_ID"), null, 0);
            toolsConfigCriteria = new Criteria(new Column("Collection", "IS_CONFIG_COLLECTION"), Boolean.TRUE, 0);
            macConfigCriteria = new Criteria(new Column("Collection", "PLATFORM_ID"), Integer.valueOf(2), 0);
            execOrderCriteria = new Criteria(new Column("CfgDataToCollection", "ORDER_OF_EXECUTION"), new Integer(0), 0);
            configTypeCriteria = new Criteria(new Column("ConfigData","CONFIG_TYPE"), new Integer(2), 0);
            criteria = configTypeCriteria.and(otherConfigCriteria).and(templateConfigCriteria).and(toolsConfigCriteria).and(macConfigCriteria).and(execOrderCriteria);
            
            query.setCriteria(criteria);

            List list = new ArrayList();
            Column groupByCol = Column.getColumn("ConfigData", "CONFIG_ID");
            list.add(groupByCol);
            GroupByClause groupBy = new GroupByClause(list);
            query.setGroupByClause(groupBy);
            
            updateConfigProperty(query, "Mac_User_Config");
        }
        catch(Exception e){
        	SyMLogger.error(logger, sourceClass, "addUserConfigurations", "Exception : ", e);
        }
    }
    
    /**
     * Groups IPPrinterConfig rows by PRINTER_OPERATION and counts distinct CONFIG_DATA_ITEM_ID
     * values per operation. No collection tables are joined. The map is stored as
     * IPPrinterConfig_Details through updateConfigProperty.
     */
    private void addIPPrinterConfigTypeCount() {
		try{
            Criteria criteria = null;
            Criteria configIDCriteria = null;
            Criteria templateConfigCriteria = null;
            
            SelectQuery query = new SelectQueryImpl(Table.getTable("IPPrinterConfig"));
            Column ipprinterType = new Column("IPPrinterConfig","PRINTER_OPERATION");
            Column countColumn = new Column("IPPrinterConfig","CONFIG_DATA_ITEM_ID").distinct().count();
            query.addGroupByColumn(ipprinterType);
            query.addSelectColumn(ipprinterType);
            query.addSelectColumn(countColumn);
            query.setCriteria(criteria);
            updateConfigProperty(query ,"IPPrinterConfig_Details");
        }
        catch(Exception e){
        	SyMLogger.error(logger, sourceClass, "addIPPrinterConfigTypeCount", "Exception : ", e);
        }
	}
    
    /**
     * Reads the four browser flag columns of each BrowserConfig row and counts, per column, the
     * rows whose value is Boolean TRUE. False and null values add nothing. BrowserTypeCount gets
     * one entry per column with a non-zero count.
     */
    private void addBrowserConfigBrowserCount() {
    	Criteria criteria = null;
        Criteria configIDCriteria = null;
        Criteria templateConfigCriteria = null;
        RelationalAPI relationalAPI = null;
        Connection conn = null;
        DataSet ds = null;
        try {
        	SelectQuery query = new SelectQueryImpl(Table.getTable("BrowserConfig"));
            Column internetExplorer = new Column("BrowserConfig","INTERNET_EXPLORER");
            Column chrome = new Column("BrowserConfig","GOOGLE_CHROME");
            Column firefox = new Column("BrowserConfig","FIREFOX");
            Column edge = new Column("BrowserConfig","EDGE");
            
            query.addSelectColumn(internetExplorer);
            query.addSelectColumn(chrome);
            query.addSelectColumn(firefox);
            query.addSelectColumn(edge);
            
            JSONObject mainObj = new JSONObject();
            
            relationalAPI = RelationalAPI.getInstance();
            conn = relationalAPI.getConnection();
            // The rows are read here directly because they hold four flag columns rather than the
            // key and count pair that updateConfigProperty expects.
            ds = relationalAPI.executeQuery(query, conn);
            int columnCount = ds.getColumnCount();

            // Both arrays are sized columnCount + 1 so that index i matches the 1-based column
            // number passed to ds.getValue. Slot 0 keeps its default.
            int[] browserCount = new int[columnCount+1];
            Boolean[] isBrowserEnabled = new Boolean[columnCount+1];

            while (ds.next()) {
            	for (int i=1; i <=columnCount; i++) {
            		isBrowserEnabled[i] = (Boolean) ds.getValue(i);
            		// Boolean.TRUE.equals accepts a null cell and simply does not count it.
            		if (Boolean.TRUE.equals(isBrowserEnabled[i])) {
            			browserCount[i]++;
            		}
            	}
            }

            // Column names are read after the row loop but before the finally block closes the
            // DataSet. Columns with a zero count are left out, so a browser enabled nowhere has no
            // key.
            for (int i=1; i<=columnCount; i++) {
                if (browserCount[i] != 0) {
                	// capitalizeFully lowercases the name and capitalizes only after whitespace,
                	// so a column name GOOGLE_CHROME becomes the key Google_chrome.
                	mainObj.put(WordUtils.capitalizeFully(ds.getColumnName(i)), browserCount[i]);
                }
            }

            configTrackerProperties.setProperty("BrowserTypeCount", mainObj.toString());
            
         } 
        catch (SQLException exc) {
            SyMLogger.error(logger, sourceClass, "browserCount", "SQLException : ", exc);
        } 
        catch (QueryConstructionException exc) {
            SyMLogger.error(logger, sourceClass, "browserCount", "QueryConstructionException : ", exc);
        } 
        catch (JSONException exc) {
            SyMLogger.error(logger, sourceClass, "browserCount", "JSONException : ", exc);
        } 
        finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (!conn.isClosed()) {
                    conn.close();
                }
            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, "browserCount", "Exception when closing streams : ", e);
            }
        }
	}
    
    /**
     * Builds Linux_Comp_Config for CONFIG_TYPE 1 on platform 3, counting Collection.COLLECTION_ID
     * per CONFIG_ID. It uses the same filters as the Mac version apart from the ORDER_OF_EXECUTION
     * test. No Linux user counterpart is built.
     */
    private void addLinuxCompConfigurations(){
    	try{
            Criteria criteria = null;
            Criteria otherConfigCriteria = null;
            Criteria configTypeCriteria = null;
            Criteria templateConfigCriteria = null;
            Criteria toolsConfigCriteria = null;
            Criteria linuxConfigCriteria = null;
            
            SelectQuery query = new SelectQueryImpl(Table.getTable("ConfigData"));
            query.addJoin(new Join("ConfigData","CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
            query.addJoin(new Join("CfgDataToCollection", "Collection", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, 2));
            query.addJoin(new Join("CfgDataToCollection", "CollectionTemplate", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, 1));
            Column column = new Column("ConfigData","CONFIG_ID");
            Column column1 = new Column("Collection", "COLLECTION_ID").count();
            query.addSelectColumn(column);
            query.addSelectColumn(column1);

            otherConfigCriteria = new Criteria(new Column("ConfigData","CONFIG_ID"), OTHER_COLLN_LIST.toArray(), 9);
            templateConfigCriteria = new Criteria(new Column("CollectionTemplate", "COLLECTION_ID"), null, 0);
            toolsConfigCriteria = new Criteria(new Column("Collection", "IS_CONFIG_COLLECTION"), Boolean.TRUE, 0);
            linuxConfigCriteria = new Criteria(new Column("Collection", "PLATFORM_ID"), Integer.valueOf(3), 0);
            configTypeCriteria = new Criteria(new Column("ConfigData","CONFIG_TYPE"), new Integer(1), 0);
            criteria = configTypeCriteria.and(otherConfigCriteria).and(templateConfigCriteria).and(toolsConfigCriteria).and(linuxConfigCriteria);
            
            query.setCriteria(criteria);
            
            List list = new ArrayList();
            Column groupByCol = Column.getColumn("ConfigData", "CONFIG_ID");
            list.add(groupByCol);
            GroupByClause groupBy = new GroupByClause(list);
            query.setGroupByClause(groupBy);
            
            updateConfigProperty(query, "Linux_Comp_Config");
        }
        catch(Exception e){
        	SyMLogger.error(logger, sourceClass, "addCompConfigurations", "Exception : ", e);
        }
    }
    
    /**
     * Runs a single-value count query and merges the result into the JSON string at jsonKey under
     * subKey. The count is the first column of the last row with a non-null value, and stays "0"
     * when there are no rows or only nulls; it is always stored as a string. The existing JSON is
     * removed, parsed, extended and written back, so earlier sub-keys survive and a repeated
     * subKey is overwritten.
     */
    private void updateProperty(SelectQuery query, String subKey, String jsonKey) {
        RelationalAPI relationalAPI = null;
        Connection conn = null;
        DataSet ds = null;
        String count = "0";
        try {
            relationalAPI = RelationalAPI.getInstance();
            conn = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(query, conn);
            Object value;
            // An aggregate query without grouping returns one row, so keeping the last non-null
            // value amounts to taking that row's count.
            while (ds.next()) {
                value = ds.getValue(1);
                if(value != null){
                    count = value.toString();
                }
            }
            // remove returns the current string, such as {"UColl_Count":"3"}. Adding CColl_Count
            // "2" writes back a JSON holding both entries. The key must already hold a JSON
            // string, which is why getTrackerProperties seeds the *_Config_Details keys.
            JSONObject jsonObj = new JSONObject((String)configTrackerProperties.remove(jsonKey));
            jsonObj.put(subKey, count);
            configTrackerProperties.setProperty(jsonKey, jsonObj.toString());
        } catch (SQLException exc) {
            SyMLogger.error(logger, sourceClass, "updateProperty", "SQLException : ", exc);
        } catch (QueryConstructionException exc) {
            SyMLogger.error(logger, sourceClass, "updateProperty", "QueryConstructionException : ", exc);
        } catch (JSONException exc) {
            SyMLogger.error(logger, sourceClass, "updateProperty", "JSONException : ", exc);
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (!conn.isClosed()) {
                    conn.close();
                }
            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, "updateProperty","Exception when closing streams : ", e);
            }
        }
    }
    
    /**
     * Reads column 2 of every row, parses it as an int and keeps the largest, starting from 0. The
     * result is merged as a string under subKey in the same remove-parse-put way as
     * updateProperty. Queries passed here must put the per-group count in column 2, as the grouped
     * max-count queries do after COLLECTION_ID.
     */
    private void updateMaxConfigCountProperty(SelectQuery query, String subKey, String jsonKey) {
        RelationalAPI relationalAPI = null;
        Connection conn = null;
        DataSet ds = null;
        Integer maxConfigCount = 0;
        try {
            relationalAPI = RelationalAPI.getInstance();
            conn = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(query, conn);
            Object value = null;
            while (ds.next()) {
                value = ds.getValue(2);
                // Parsing through toString accepts whatever numeric type the DataSet returns for
                // the count, as long as its text is an int. Rows counting 3, 8 and 5 leave
                // maxConfigCount at 8.
                if(maxConfigCount < Integer.parseInt(value.toString())){
                    maxConfigCount = Integer.parseInt(value.toString());
                }
            }
            JSONObject jsonObj = new JSONObject((String)configTrackerProperties.remove(jsonKey));
            jsonObj.put(subKey, maxConfigCount.toString());
            configTrackerProperties.setProperty(jsonKey, jsonObj.toString());
        } catch (SQLException exc) {
            SyMLogger.error(logger, sourceClass, "updateProperty", "SQLException : ", exc);
        } catch (QueryConstructionException exc) {
            SyMLogger.error(logger, sourceClass, "updateProperty", "QueryConstructionException : ", exc);
        } catch (JSONException exc) {
            SyMLogger.error(logger, sourceClass, "updateProperty", "JSONException : ", exc);
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (!conn.isClosed()) {
                    conn.close();
                }
            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, "updateProperty","Exception when closing streams : ", e);
            }
        }
    }
    
    /**
     * Turns a two-column result into a fresh JSON object, with column 1 as the text key and column
     * 2 as the value, and stores it under propertyName, replacing any earlier value. No rows gives
     * "{}". A failure before setProperty leaves the previous value, seed or absence, unchanged.
     */
    private void updateConfigProperty(SelectQuery query ,String propertyName) {
        RelationalAPI relationalAPI = null;
        Connection conn = null;
        DataSet ds = null;
        JSONObject mainObj = new JSONObject();
        try {
            relationalAPI = RelationalAPI.getInstance();
            conn = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(query, conn);
            while (ds.next()) {
                Object configType = ds.getValue(1);
                Object configCount = ds.getValue(2);
                // Rows with a null in either column are skipped. If two rows give the same key
                // text, the later put replaces the earlier one.
                if(configType != null && configCount != null){
                    // configType is turned into text while configCount goes in as the DataSet
                    // returned it, so a row of platform 1 with 5 scripts becomes {"1":5}.
                    mainObj.put(configType.toString(), configCount);
                }
            }
            configTrackerProperties.setProperty(propertyName, mainObj.toString());
        } catch (SQLException exc) {
            SyMLogger.error(logger, sourceClass, "updateProperty", "SQLException : ", exc);
        } catch (QueryConstructionException exc) {
            SyMLogger.error(logger, sourceClass, "updateProperty", "QueryConstructionException : ", exc);
        } catch (JSONException exc) {
            SyMLogger.error(logger, sourceClass, "updateProperty", "JSONException : ", exc);
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                // Same close order as the other runners: DataSet first, then the connection. Close
                // errors are only logged.
                if (!conn.isClosed()) {
                    conn.close();
                }
            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, "updateProperty","Exception when closing streams : ", e);
            }
        }
    }
    
}
