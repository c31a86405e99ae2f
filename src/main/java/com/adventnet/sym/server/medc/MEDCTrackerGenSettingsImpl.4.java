package com.adventnet.sym.server.medc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.authentication.DCUserConstants;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.dc.customgroup.core.CustomGroupCoreUtil;
import com.me.dc.customgroup.core.SoMCustomGroupCoreUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class MEDCTrackerGenSettingsImpl implements MEDCTracker {
    private Logger logger = Logger.getLogger("METrackLog");
    private String sourceClass = "MEDCTrackerGenSettingsImpl";

    /**
     * Builds a JSON string of custom group counts split by category, membership type and creation
     * mode. It also includes the two sync feature flags.
     */
    private String getAutomatedCGDetails() throws JSONException {
        
        JSONObject jsonObject = new JSONObject();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("CustomGroup"));
            query.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID").count());
            Criteria staticCGCri = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), 1, 0);
            query.setCriteria(staticCGCri);
            // One query object is reused for every count. Each setCriteria replaces the previous
            // filter rather than adding to it, so narrower counts rebuild the full chain with
            // and().
            int totalStaticCGCount = DBUtil.getRecordCount(query);
            Criteria adGroupStaticCGCri = new Criteria(Column.getColumn("CustomGroup", "MEMBERSHIP_TYPE"), 7, 0);
            query.setCriteria(staticCGCri.and(adGroupStaticCGCri));
            int totalADGroupStaticCGCount = DBUtil.getRecordCount(query);
            Criteria adGroupSyncSettingCGCri = new Criteria(Column.getColumn("CustomGroup", "CG_CREATION_MODE"), 3, 0);
            query.setCriteria(staticCGCri.and(adGroupStaticCGCri).and(adGroupSyncSettingCGCri));
            int adGroupSyncSettingCGCount = DBUtil.getRecordCount(query);
            // Groups from sync settings are taken out of the AD-group figure. For example, 10
            // AD-group static groups with 4 from sync settings give 6.
            int adGroupStaticCGCount = totalADGroupStaticCGCount - adGroupSyncSettingCGCount;

            // Unique customgroups
            Criteria staticUniqueCriteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), 5, 0);
            query.setCriteria(staticUniqueCriteria);
            int totalStaticUniqueCGCount = DBUtil.getRecordCount(query);
            
            Criteria ouStaticUniqueCriteria = new Criteria(Column.getColumn("CustomGroup", "MEMBERSHIP_TYPE"), 6, 0);

            Criteria syncSettingsCGCriteria = new Criteria(Column.getColumn("CustomGroup", "CG_CREATION_MODE"), 3, 0);

            query.setCriteria(staticUniqueCriteria.and(ouStaticUniqueCriteria));
            int totalOUStaticUniqueCGCount = DBUtil.getRecordCount(query);

            query.setCriteria(staticUniqueCriteria.and(ouStaticUniqueCriteria).and(syncSettingsCGCriteria));
            int ouSyncSettingCGCount = DBUtil.getRecordCount(query);


            Criteria domainStaticUniqueCriteria = new Criteria(Column.getColumn("CustomGroup", "MEMBERSHIP_TYPE"), 5, 0);
            query.setCriteria(staticUniqueCriteria.and(domainStaticUniqueCriteria));
            int totalDomainStaticUniqueCGCount = DBUtil.getRecordCount(query);

            query.setCriteria(staticUniqueCriteria.and(domainStaticUniqueCriteria).and(syncSettingsCGCriteria));
            int domainSyncSettingCGCount = DBUtil.getRecordCount(query);
            
            // This filters only on CG_CREATION_MODE, so it counts sync-setting groups of every
            // category, not just unique ones.
            query.setCriteria(syncSettingsCGCriteria);
            int syncSettingsCGCount = DBUtil.getRecordCount(query);


           
            Criteria compNewCriteria = new Criteria(Column.getColumn("CustomGroup", "MEMBERSHIP_TYPE"), 2, 0);

            // This is not limited by GROUP_CATEGORY, so it counts computer-name groups of every
            // category.
            query.setCriteria(compNewCriteria);

            int compNameNewBasedCG = DBUtil.getRecordCount(query);


            Criteria ipRangeNewCriteria = new Criteria(Column.getColumn("CustomGroup", "MEMBERSHIP_TYPE"), 3, 0);

            query.setCriteria(ipRangeNewCriteria);

            int ipRangeNewBasedCG = DBUtil.getRecordCount(query);

            boolean isOldFeatureEnabled = SoMCustomGroupCoreUtil.isAutoSyncEnabled();
            boolean isCriteriaFeatureEnabled = SoMCustomGroupCoreUtil.isCriteriaSyncEnabled();

            Join autoSyncJoin = new Join(Table.getTable("CustomGroup"), 
                                        Table.getTable("CGAutoSyncDetails"), 
                                        new String[] {
                                            "RESOURCE_ID"
                                        }, 
                                        new String[] {
                                            "RESOURCE_ID"
                                        }, 1);
            // This join stays on the shared query for every later count. Counts that must cover
            // CustomGroup alone have to stay above this line, and any new count placed below it
            // runs over the joined rows.
            query.addJoin(autoSyncJoin);

            
            Criteria ouOldBasedCriteria = new Criteria(Column.getColumn("CGAutoSyncDetails", "CG_CREATION_MODE"), 6, 0);

            query.setCriteria(ouOldBasedCriteria);

            int ouOldBasedCG = DBUtil.getRecordCount(query);


            Criteria compOldCriteria = new Criteria(Column.getColumn("CGAutoSyncDetails", "CG_CREATION_MODE"), 2, 0);

            query.setCriteria(compOldCriteria);

            int compNameOldBasedCG = DBUtil.getRecordCount(query);


            Criteria ipRangeOldCriteria = new Criteria(Column.getColumn("CGAutoSyncDetails", "CG_CREATION_MODE"), 3, 0);

            query.setCriteria(ipRangeOldCriteria);

            int ipRangeOldBasedCG = DBUtil.getRecordCount(query);
            
            // Manual static groups are all static groups less the AD-group ones, including those
            // from sync settings.
            int manualStaticCG = totalStaticCGCount - totalADGroupStaticCGCount;
            
            // This assumes OU and domain groups are disjoint subsets of the unique groups. For
            // example, 20 unique, 5 OU and 3 domain leave 12 manual.
            int manualStaticUniqueCG = totalStaticUniqueCGCount - totalOUStaticUniqueCGCount - totalDomainStaticUniqueCGCount;

            jsonObject.put("totalStaticCG", totalStaticCGCount);
            jsonObject.put("manualStaticCG", manualStaticCG);
            jsonObject.put("totalADGroupStaticCG", totalADGroupStaticCGCount);
            jsonObject.put("adGroupStaticCG", adGroupStaticCGCount);
            jsonObject.put("totalStaticUniqueCG", totalStaticUniqueCGCount);
            jsonObject.put("manualStaticUniqueCG", manualStaticUniqueCG);
            jsonObject.put("totalOUStaticUniqueCG", totalOUStaticUniqueCGCount);
            jsonObject.put("totalDomainStaticUniqueCG", totalDomainStaticUniqueCGCount);
            // The OU and domain figures sent here exclude groups created by sync settings. Those
            // are reported under their own keys.
            jsonObject.put("ouStaticUniqueCG", totalOUStaticUniqueCGCount - ouSyncSettingCGCount);
            jsonObject.put("domainStaticUniqueCG", totalDomainStaticUniqueCGCount - domainSyncSettingCGCount);
            jsonObject.put("syncSettingsCG", syncSettingsCGCount);
            jsonObject.put("domainSyncSettingCG", domainSyncSettingCGCount);
            jsonObject.put("ouSyncSettingCG", ouSyncSettingCGCount);
            jsonObject.put("adGroupSyncSettingCG", adGroupSyncSettingCGCount);

            jsonObject.put("isCriteriaSyncEnabled", isCriteriaFeatureEnabled);
            // The membership-type count is reduced by groups also recorded in CGAutoSyncDetails
            // with the matching mode. For example, 8 overall with 3 old-style gives 5.
            jsonObject.put("compNameBasedCG", compNameNewBasedCG - compNameOldBasedCG);
            jsonObject.put("ipRangeBasedCG", ipRangeNewBasedCG - ipRangeOldBasedCG);


            jsonObject.put("isAutoScopedCGSyncEnabledOld", isOldFeatureEnabled);
            jsonObject.put("ouBasedOld", ouOldBasedCG);
            jsonObject.put("compNameBasedOld", compNameOldBasedCG);
            jsonObject.put("ipRangeBasedOld", ipRangeOldBasedCG);  

        } catch (Exception e) {
            // All puts come after the last query, so a failure in any count leaves only this key.
            // No partial counts are sent. Putting into the JSON here can itself throw, which is
            // why the method declares JSONException.
            jsonObject.put("exception", e.getMessage());
            logger.log(Level.INFO, "Exception while getting automatedCGDetails", e);
        }
        return jsonObject.toString();
    }



    /**
     * Reports per-scope counts for groups created by technicians whose roles pass the role filter.
     * If a count map comes back empty, each get returns null, and putting null into a JSONObject
     * removes the key, so those keys are absent rather than zero.
     */
    private void setTechBasedCGData(JSONObject customGroupJSON){
        try{
            logger.log(Level.INFO, "Entered into setTechBasedCGData");
            List<Long> cgScopedUsersIds = getUserForThisScope(DCUserConstants.CG_MAPPED_USER);
            List<Long> roScopedUsersIds = getUserForThisScope(DCUserConstants.RO_MAPPED_USER);
            List<Long> adminAndAllScopedUsersIds = getUserForThisScope(DCUserConstants.ALL_MGD_USER);

            Map<String, Integer> cgAndCountDetailsMap = getCGCountAndDetailsMap(cgScopedUsersIds);

            customGroupJSON.put("StaticCGCreatedByCGTechs", cgAndCountDetailsMap.get("staticCG"));
            customGroupJSON.put("DynamicCGCreatedByCGTechs", cgAndCountDetailsMap.get("dynamicCG"));
            customGroupJSON.put("TotalCGCreatedByCGTechs", cgAndCountDetailsMap.get("totalCG"));

            customGroupJSON.put("StaticCGCreatedByCGTechsUsedInConfig", cgAndCountDetailsMap.get("staticCGConfigCount"));
            customGroupJSON.put("DynamicCGCreatedByCGTechsUsedInConfig", cgAndCountDetailsMap.get("dynamicCGConfigCount"));
            customGroupJSON.put("TotalCGCreatedByCGTechsUsedInConfig", cgAndCountDetailsMap.get("totalCGConfigCount"));

            // The map is replaced for each scope, so the keys above must be read before this
            // reassignment.
            cgAndCountDetailsMap = getCGCountAndDetailsMap(roScopedUsersIds);

            customGroupJSON.put("StaticCGCreatedByROTechs", cgAndCountDetailsMap.get("staticCG"));
            customGroupJSON.put("DynamicCGCreatedByROTechs", cgAndCountDetailsMap.get("dynamicCG"));
            customGroupJSON.put("TotalCGCreatedByROTechs", cgAndCountDetailsMap.get("totalCG"));

            customGroupJSON.put("StaticCGCreatedByROTechsUsedInConfig", cgAndCountDetailsMap.get("staticCGConfigCount"));
            customGroupJSON.put("DynamicCGCreatedByROTechsUsedInConfig", cgAndCountDetailsMap.get("dynamicCGConfigCount"));
            customGroupJSON.put("TotalCGCreatedByROTechsUsedInConfig", cgAndCountDetailsMap.get("totalCGConfigCount"));

            cgAndCountDetailsMap = getCGCountAndDetailsMap(adminAndAllScopedUsersIds);

            customGroupJSON.put("StaticCGCreatedByAllScopeTechs", cgAndCountDetailsMap.get("staticCG"));
            customGroupJSON.put("DynamicCGCreatedByAllScopeTechs", cgAndCountDetailsMap.get("dynamicCG"));
            customGroupJSON.put("TotalCGCreatedByAllScopeTechs", cgAndCountDetailsMap.get("totalCG"));

            customGroupJSON.put("StaticCGCreatedByAllScopeTechsUsedInConfig", cgAndCountDetailsMap.get("staticCGConfigCount"));
            customGroupJSON.put("DynamicCGCreatedByAllScopeTechsUsedInConfig", cgAndCountDetailsMap.get("dynamicCGConfigCount"));
            customGroupJSON.put("TotalCGCreatedByAllScopeTechsUsedInConfig", cgAndCountDetailsMap.get("totalCGConfigCount"));
            
            customGroupJSON.put("IsCompCGShareSettingsEnabled", Boolean.parseBoolean(SyMUtil.getSyMParameter("isCompCGShareSettingsEnabled")));
            customGroupJSON.put("IsUserCGShareSettingsEnabled", Boolean.parseBoolean(SyMUtil.getSyMParameter("isUserCGShareSettingsEnabled")));

            logger.log(Level.INFO, "Completed setTechBasedCGData");

        } catch (Exception exp) {
            SyMLogger.error(logger, sourceClass, "setTechBasedCGData", "Exception in setTechBasedCGData ", exp);
        }
    }
    
    /**
     * Any failure stops the remaining puts, so keys after the failing call are missing from the
     * JSON.
     */
    private void setTechCGSharingData(JSONObject customGroupJSON){
        try{
            customGroupJSON.put("TechCGShareEnabled",CustomGroupCoreUtil.isTechCGShareEnabled(null));
            customGroupJSON.put("AdminComputerCGShareEnabled",Boolean.parseBoolean(SyMUtil.getSyMParameter("isCompCGShareSettingsEnabled")));
            customGroupJSON.put("AdminUserCGShareEnabled",Boolean.parseBoolean(SyMUtil.getSyMParameter("isUserCGShareSettingsEnabled")));
            customGroupJSON.put("HighTechCGShareEnabled",CustomGroupCoreUtil.isHigherTechShareEnabled(null));
            customGroupJSON.put("SameScopeModifiedCount",SoMUtil.getSoMParameter("SameScopeModifiedCount"));
            customGroupJSON.put("HigherScopeModifiedCount",SoMUtil.getSoMParameter("HigherScopeModifiedCount"));
            customGroupJSON.put("LowerScopeModifiedCount",SoMUtil.getSoMParameter("LowerScopeModifiedCount"));
            customGroupJSON.put("LowerScopeDeletedCount",SoMUtil.getSoMParameter("LowerScopeDeletedCount"));
            
            // Config and SSP count                
            String configCount = SyMUtil.getSyMParameterFromDB("CgUsageInConfigCount");
            // A missing parameter is reported as the string "0", matching the string type of a
            // stored value.
            customGroupJSON.put("CgUsageInConfigCount", configCount == null ? "0" : configCount);
            String sspCount = SyMUtil.getSyMParameterFromDB("CgUsageInSSPCount");
            customGroupJSON.put("CgUsageInSSPCount", sspCount == null ? "0" : sspCount);
        } catch (Exception exp) {
            SyMLogger.error(logger, sourceClass, "setTechCGSharingData", "Exception in setTechCGSharingData ", exp);
        }
    }

    /**
     * Counts groups created by the given users that pass the editable and domain filters.
     * GROUP_CATEGORY 1 counts as static and 2 as dynamic. Other categories fall in neither, and
     * total is only static plus dynamic.
     */
    private Map<String, Integer> getCGCountAndDetailsMap(List<Long> usersIds){
        Map<String, Integer> cgAndCountDetailsMap = new HashMap<>();
        int staticCGCount = 0;
        int dynamicCGCount = 0;
        int staticCGConfigCount  = 0;
        int dynamicCGConfigCount  = 0;

        try{
            logger.log(Level.INFO, "Entered into getCGCountAndDetailsMap");
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroupExtn"));
            Join customGroupJoin = new Join("CustomGroupExtn", "CustomGroup", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 2);
            Join resourceJoin = new Join("CustomGroup", "Resource", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 2);
        
            selectQuery.addSelectColumn(Column.getColumn("CustomGroupExtn", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CustomGroupExtn", "CREATED_BY"));
            selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "GROUP_CATEGORY"));
            selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "IS_EDITABLE"));
            selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));

            // The user list can be empty when no user matches or the lookup failed.
            Criteria createdByCriteria = new Criteria(Column.getColumn("CustomGroupExtn", "CREATED_BY"), usersIds.toArray(), 8);
            Criteria isValidCG = new Criteria(new Column("CustomGroup", "IS_EDITABLE"), true, 0);
            Criteria mdmCriteria = new Criteria(new Column("Resource", "DOMAIN_NETBIOS_NAME"), "MDM", 1);

            selectQuery.addJoin(customGroupJoin);
            selectQuery.addJoin(resourceJoin);
            selectQuery.setCriteria(createdByCriteria.and(isValidCG).and(mdmCriteria));
            DataObject dataObject = DataAccess.get(selectQuery);
            if (dataObject != null && (!dataObject.isEmpty())) {
                
                Iterator iterator = dataObject.getRows("CustomGroup");
                while (iterator.hasNext()) {
                    Row aaaLoginRow = (Row)iterator.next();
                    Long cgId =  (Long)aaaLoginRow.get("RESOURCE_ID");
                    // This makes one lookup per group row, so the cost grows with the number of
                    // matching groups.
                    boolean isUsedInCollection = SYMClientUtil.isCustomGroupUsedCollection(cgId);
                    // A null GROUP_CATEGORY fails the unboxing. The exception aborts the whole
                    // loop, and the map is returned empty because it is filled only after the
                    // loop.
                    int groupCategory = (Integer)aaaLoginRow.get("GROUP_CATEGORY");
                    if(groupCategory == 1){
                        staticCGCount ++;
                        if(isUsedInCollection){
                            staticCGConfigCount ++;
                        }
                    }else if(groupCategory == 2){
                        dynamicCGCount ++;
                        if(isUsedInCollection){
                            dynamicCGConfigCount ++;
                        }
                    }

                }
                

            }
            cgAndCountDetailsMap.put("staticCG", staticCGCount);
            cgAndCountDetailsMap.put("dynamicCG", dynamicCGCount);
            cgAndCountDetailsMap.put("totalCG", staticCGCount + dynamicCGCount);

            cgAndCountDetailsMap.put("staticCGConfigCount", staticCGConfigCount);
            cgAndCountDetailsMap.put("dynamicCGConfigCount", dynamicCGConfigCount);
            cgAndCountDetailsMap.put("totalCGConfigCount", staticCGConfigCount + dynamicCGConfigCount);

            logger.log(Level.INFO, "Completed getCGCountAndDetailsMap");

        } catch (Exception exp) {
            SyMLogger.error(logger, sourceClass, "getCGCountAndDetailsMap", "Exception in getCGCountAndDetailsMap ", exp);
        }        
        // On failure the map is empty, not zero-filled, and callers read null from it.
        return cgAndCountDetailsMap;
    }
    
    /**
     * Returns the AaaLogin USER_ID values for logins in the given scope that pass the role filter.
     * These are compared against CustomGroupExtn.CREATED_BY. The list is empty on no match or on
     * any exception.
     */
    private List<Long> getUserForThisScope(Long scopeId){
        List<Long> userIds = new ArrayList<>();
        try{
            logger.log(Level.INFO, "Entered into getUserForThisScope");    
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DCLoginExtn"));
            Join aaaLoginJoin = new Join("DCLoginExtn", "AaaLogin", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, 2);
            Join usersRoleMappingJoin = new Join("AaaLogin", "UsersRoleMapping", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, 2);
            Join umRoleMappingJoin = new Join("UsersRoleMapping", "UMRole", new String[] {"UM_ROLE_ID"}, new String[] {"UM_ROLE_ID"}, 2);
            
            selectQuery.addJoin(aaaLoginJoin);
            selectQuery.addJoin(usersRoleMappingJoin);
            selectQuery.addJoin(umRoleMappingJoin);
            
            selectQuery.addSelectColumn(Column.getColumn("DCLoginExtn", "LOGIN_ID"));
            selectQuery.addSelectColumn(Column.getColumn("DCLoginExtn", "SCOPE"));
            selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
            selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("UsersRoleMapping", "LOGIN_ID"));
            selectQuery.addSelectColumn(Column.getColumn("UsersRoleMapping", "UM_ROLE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("UMRole", "UM_ROLE_ID"));

            Criteria scopeCriteria = new Criteria(Column.getColumn("DCLoginExtn", "SCOPE"), scopeId, 0);

            List<String> adminRolesList =  Arrays.asList("Administrator","Customer Administrator","Summary Server Admin");

            // The role filter compares role names against these three fixed strings. A role
            // renamed in the database would no longer match.
            Criteria exceptAdminUsersCriteria =  new Criteria(Column.getColumn("UMRole", "UM_ROLE_NAME"), adminRolesList.toArray(), 9);

            selectQuery.setCriteria(scopeCriteria.and(exceptAdminUsersCriteria));

            DataObject dataObject = DataAccess.get(selectQuery);
            if (dataObject != null && (!dataObject.isEmpty())) {
                
                // Rows are read from AaaLogin, not DCLoginExtn, because USER_ID lives there.
                Iterator iterator = dataObject.getRows("AaaLogin");
                while (iterator.hasNext()) {
                    Row aaaLoginRow = (Row)iterator.next();
                    userIds.add((Long)aaaLoginRow.get("USER_ID"));
                }                

            }
            logger.log(Level.INFO, "Completed getUserForThisScope");    
        } catch (Exception exp) {
            SyMLogger.error(logger, sourceClass, "getUserForThisScope", "Exception in getUserForThisScope ", exp);
        }

        return userIds;
    }

    /**
     * Counts groups joined to MultiDomainCGMetaData whose CG_STATE equals the given status. The
     * distinct count keeps a group with several metadata rows from being counted more than once.
     * It returns 0 on failure, which cannot be told apart from no match.
     */
    private int getCGCountByMetaDataStatus(int metaDataStatus) {
        int recordCount = 0;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroupExtn"));
            Join metaDataTableJoin = new Join("CustomGroupExtn", "MultiDomainCGMetaData", new String[]{"RESOURCE_ID"},
                    new String[]{"GROUP_RESOURCE_ID"}, 2);
            selectQuery.addJoin(metaDataTableJoin);
            selectQuery.addSelectColumn(Column.getColumn("CustomGroupExtn", "RESOURCE_ID").distinct().count());
            selectQuery.setCriteria(new Criteria(Column.getColumn("CustomGroupExtn", "CG_STATE"), metaDataStatus, 0));
            recordCount = DBUtil.getRecordCount(selectQuery);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getCGCountByMetaDataStatus ", e);
        }
        return recordCount;
    }
}
