/*
 * Grants and withdraws extra module permissions for three default user roles by inserting and
 * deleting rows in UMRoleModuleRelation. customizeDefaultRolesForRAP and
 * revertRolesCustomizedForRAP follow the same path: take the fixed role list, take the AAA role
 * names of interest, resolve each name to a UMModule id through one joined query, then expand each
 * role into module ids with a fall-through switch. Because both directions share that switch and
 * name list, a revert targets exactly the pairs a customize inserts.
 * checkAndAddRDSWriteRoleForTech separately gives the technician role the RDS write module only
 * when it already holds the RDS admin module and lacks the write one. The public methods catch
 * every Exception, log it at INFO level and return normally.
 */
package com.adventnet.sym.server.tools.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.uac.core.RoleManagementConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RAPRoleHandler {

    /**
     * Class name that each public method puts in front of its log messages, in the form
     * "<class>::<method> - ".
     */
    private static String sourceClass = RAPRoleHandler.class.getName();
    /**
     * Shared named logger; all messages here, failures included, are written at INFO level.
     */
    protected static Logger logger = Logger.getLogger("ToolsLogger");

    /**
     * Resolves AAA role names to UMModule ids with one query: AaaRole is inner-joined to UMModule
     * on ROLE_ID and filtered by NAME IN the given list. A name with no UMModule row drops out of
     * the join, so it is absent from the map and later get calls return null for it. On any
     * exception the map built so far is logged past and returned.
     */
    public Map<String, Long> getAAARoleVsUMModuleIdMap(List<String> aaaRoleList) {
        Map<String, Long> aaaRoleToUMModule = new HashMap<>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaRole"));
            query.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
            query.addSelectColumn(Column.getColumn("AaaRole", "NAME"));
            query.addSelectColumn(Column.getColumn("UMModule", "UM_MODULE_ID"));
            query.addSelectColumn(Column.getColumn("UMModule", "ROLE_ID"));
            Join aaaRoleToUMModuleJoin = new Join("AaaRole", "UMModule", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN);
            query.addJoin(aaaRoleToUMModuleJoin);
            Criteria roleIdCri = new Criteria(Column.getColumn("AaaRole", "NAME"), aaaRoleList.toArray(), QueryConstants.IN);
            query.setCriteria(roleIdCri);
            DataObject dataObject = SyMUtil.getPersistence().get(query);

            if (!dataObject.isEmpty()) {
                Iterator<Row> rowIterator = dataObject.getRows("AaaRole");
                while (rowIterator.hasNext()) {
                    Row aaaRolerow = rowIterator.next();
                    // The DataObject holds the fetched rows per table, so the UMModule row
                    // belonging to each AaaRole row is found again by matching ROLE_ID; if several
                    // UMModule rows share a ROLE_ID, only the one getRow returns is used.
                    Row umModuleRow = dataObject.getRow("UMModule", new Criteria(Column.getColumn("UMModule", "ROLE_ID"), aaaRolerow.get("ROLE_ID"), QueryConstants.EQUAL));
                    aaaRoleToUMModule.put((String) aaaRolerow.get("NAME"), (Long) umModuleRow.get("UM_MODULE_ID"));
                }
            }

        } catch (Exception ex) {
            logger.log(Level.INFO, "getAAARoleVsUMModuleIdMap::Exception occurred,", ex);
        }
        return aaaRoleToUMModule;
    }

    /**
     * Expands a default role into the UMModule ids it should gain. The switch unboxes role, so a
     * null role throws NullPointerException. Each entry is a plain map lookup, so a name missing
     * from the map adds a null entry rather than being skipped. Any role other than the three
     * handled gives an empty list.
     */
    private List<Long> getCustomUMModulesForRole(Integer role, Map<String,Long> aaaRoleToUMRoleMap) throws DataAccessException {
        List<Long> UMRoleIdList = new ArrayList<>();

        // Cases fall through: each role also gets the modules of the roles below it
        switch (role) {
            // Traced through the fall-through, TECHNICIAN yields 12 ids (its own 2, then GUEST's
            // 1, then RD_VIEWER's 9), GUEST yields 10 and RD_VIEWER yields 9, in that order.
            case RAPRoleConstants.DefaultRoles.TECHNICIAN:
                UMRoleIdList.add(aaaRoleToUMRoleMap.get(RAPRoleConstants.ToolsAAARoles.TOOLS_RDS_WRITE)); // Tools RDS - Write
                UMRoleIdList.add(aaaRoleToUMRoleMap.get(RAPRoleConstants.MDMAAARoles.MODERNMGMT_REMOTECONTROL_WRITE)); // ModernMgmt Remote Control Module - Write 

            case RAPRoleConstants.DefaultRoles.GUEST:
                UMRoleIdList.add(aaaRoleToUMRoleMap.get(RAPRoleConstants.MDMAAARoles.MODERNMGMT_REMOTECONTROL_READ)); // MDM Remote Control Module - Read
    
            case RAPRoleConstants.DefaultRoles.RD_VIEWER:
            // The SOM names are literals here; they resolve only if the SOM module's role list
            // fetched in getRequiredAAARoles contains them, since only requested names reach the
            // map.
            UMRoleIdList.add(aaaRoleToUMRoleMap.get("SOM_Read")); // SOM Module - Read
            UMRoleIdList.add(aaaRoleToUMRoleMap.get("SOM_Write")); // SOM Module - Write
            UMRoleIdList.add(aaaRoleToUMRoleMap.get("SOM_Admin")); // SOM Module - Admin
            UMRoleIdList.add(aaaRoleToUMRoleMap.get(RAPRoleConstants.MDMAAARoles.MODERNMGMT_ENROLLMENT_READ)); //ModernMgmt Enrollement Module - Read
            UMRoleIdList.add(aaaRoleToUMRoleMap.get(RAPRoleConstants.MDMAAARoles.MODERNMGMT_ENROLLMENT_WRITE)); //ModernMgmt Enrollement Module - Write
            UMRoleIdList.add(aaaRoleToUMRoleMap.get(RAPRoleConstants.MDMAAARoles.MODERNMGMT_ENROLLMENT_ADMIN)); //ModernMgmt Enrollement Module - Admin
            UMRoleIdList.add(aaaRoleToUMRoleMap.get(RAPRoleConstants.MDMAAARoles.MODERNMGMT_DEPROVISION_READ)); // MDM Deprovision Module - Read
            UMRoleIdList.add(aaaRoleToUMRoleMap.get(RAPRoleConstants.MDMAAARoles.MODERNMGMT_DEPROVISION_WRITE)); // MDM Deprovision Module - Write
            UMRoleIdList.add(aaaRoleToUMRoleMap.get(RAPRoleConstants.MDMAAARoles.MODERNMGMT_DEPROVISION_ADMIN)); // MDM Deprovision Module - Admin
                break;

            default:
                break;
        }

        return UMRoleIdList;

    }

    /**
     * Builds the list of AAA role names whose module ids are fetched; every name read in
     * getCustomUMModulesForRole must be in it or that lookup yields null. The remote control admin
     * name is fetched too, though no case of the switch reads it.
     */
    private List<String> getRequiredAAARoles() {
        List<String> aaaRolesForRAP = new ArrayList<>();

//        SOM -> all roles of the module
        aaaRolesForRAP.addAll((List<String>) RoleManagementConstants.modulesRoleDetailsMap.get(RAPRoleConstants.SOM_MODULE));
        aaaRolesForRAP.add(RAPRoleConstants.ToolsAAARoles.TOOLS_RDS_WRITE);
        aaaRolesForRAP.add(RAPRoleConstants.MDMAAARoles.MODERNMGMT_REMOTECONTROL_READ); 
        aaaRolesForRAP.add(RAPRoleConstants.MDMAAARoles.MODERNMGMT_REMOTECONTROL_WRITE); 
        aaaRolesForRAP.add(RAPRoleConstants.MDMAAARoles.MODERNMGMT_REMOTECONTROL_ADMIN); 
//        ModernMgmt Enrollment -> Read, Write, Admin
        aaaRolesForRAP.add(RAPRoleConstants.MDMAAARoles.MODERNMGMT_ENROLLMENT_READ);
        aaaRolesForRAP.add(RAPRoleConstants.MDMAAARoles.MODERNMGMT_ENROLLMENT_WRITE);
        aaaRolesForRAP.add(RAPRoleConstants.MDMAAARoles.MODERNMGMT_ENROLLMENT_ADMIN);
//        ModernMgmt Deprovision -> Read, Write, Admin
        aaaRolesForRAP.add(RAPRoleConstants.MDMAAARoles.MODERNMGMT_DEPROVISION_READ);
        aaaRolesForRAP.add(RAPRoleConstants.MDMAAARoles.MODERNMGMT_DEPROVISION_WRITE);
        aaaRolesForRAP.add(RAPRoleConstants.MDMAAARoles.MODERNMGMT_DEPROVISION_ADMIN);
       
        return aaaRolesForRAP;
    }

    /**
     * Inserts one UMRoleModuleRelation row per role and module pair from
     * getCustomUMModulesForRole, for example 10 + 9 + 12 = 31 inserts when every name resolves.
     */
    public void customizeDefaultRolesForRAP() {
        
        String sourceMethod = String.format("%s::%s - ", sourceClass, "customizeDefaultRolesForRAP");
        try {
            
            List<Integer> rolesToCustomize= getRolesToCustomize();
            List<String> aaaRolesForRAP = getRequiredAAARoles();
            // The name-to-id map is built once and reused for all three roles, so only one lookup
            // query runs per call.
            Map<String,Long> aaaRoleVsUMRoleIdMap = getAAARoleVsUMModuleIdMap(aaaRolesForRAP);
            logger.log(Level.INFO, "{0}RoleVSModuleMap to customize - {1}", new Object[]{sourceMethod, aaaRoleVsUMRoleIdMap});

            for (Integer roleId : rolesToCustomize) {

                List<Long> umModuleIdList = getCustomUMModulesForRole(roleId,aaaRoleVsUMRoleIdMap);
                
                for (Long umModuleId : umModuleIdList) {
                    // Each insert is its own DataObject inside its own try, so one failed insert
                    // is logged and the remaining pairs are still attempted; the outer catch only
                    // covers building the lists and map.
                    try {
                        DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
                        Row row = new Row("UMRoleModuleRelation");
                        row.set("UM_ROLE_ID", roleId);
                        row.set("UM_MODULE_ID", umModuleId);
                        dataObject.addRow(row);
                        SyMUtil.getPersistence().add(dataObject);
                    } catch (Exception ex) {
                        logger.log(Level.INFO, sourceMethod + "Exception occurred", ex);
                    }
                }
            }

        } catch (Exception ex) {
            logger.log(Level.INFO, sourceMethod + "Exception occurred", ex);

        }
    }

    /**
     * Deletes the role and module pairs that customizeDefaultRolesForRAP would insert, leaving any
     * other modules of those roles in place. Since TOOLS_RDS_WRITE is among the technician's ids,
     * this also removes a write mapping added by checkAndAddRDSWriteRoleForTech.
     */
    public void revertRolesCustomizedForRAP() {

        String sourceMethod = String.format("%s::%s - ", sourceClass, "revertRolesCustomizedForRAP");
        logger.log(Level.INFO, "{0}Started reverting roles customized for RAP..", sourceMethod);
        // Unlike customize, a single try wraps the whole loop, so one failed delete stops the
        // roles after it.
        try {
            
            List<Integer> rolesToRevert= getRolesToCustomize();
            List<String> aaaRolesForRAP = getRequiredAAARoles();
            Map<String,Long> aaaRoleVsUMRoleIdMap = getAAARoleVsUMModuleIdMap(aaaRolesForRAP);
            logger.log(Level.INFO, "{0}RoleVSModuleMap to revert - {1}", new Object[]{sourceMethod, aaaRoleVsUMRoleIdMap});

            for (Integer roleId : rolesToRevert) {
                
                List<Long> umModuleIdList = getCustomUMModulesForRole(roleId,aaaRoleVsUMRoleIdMap);

                // Skipping here avoids building an IN criteria over an empty array for a role that
                // gains nothing.
                if (umModuleIdList.isEmpty()) {
                    continue;
                }

                Criteria roleCri = new Criteria(Column.getColumn("UMRoleModuleRelation", "UM_ROLE_ID"), roleId, QueryConstants.EQUAL);
                Criteria customModulesForRoleCri = new Criteria(Column.getColumn("UMRoleModuleRelation", "UM_MODULE_ID"), umModuleIdList.toArray(), QueryConstants.IN);

                // Both conditions are ANDed so only this role's rows with the listed modules
                // match; the IN alone would also match the same modules held by other roles.
                Criteria rapCustomRoleRevertCri = roleCri.and(customModulesForRoleCri);

                // The criteria-based delete removes the matching rows in one call, however many
                // there are.
                SyMUtil.getPersistence().delete(rapCustomRoleRevertCri);

            }

        } catch (Exception ex) {
            logger.log(Level.INFO, sourceMethod + "Exception occurred", ex);
        }

    }
    
    //API to return roles to be Customized/Reverted
    
    private List<Integer> getRolesToCustomize()
    {
        // The order GUEST, RD_VIEWER, TECHNICIAN sets the order of inserts and deletes; customize
        // and revert both read this list, so they touch the same roles.
        List<Integer> rapCustomizedDefRoles = new ArrayList<>();
        rapCustomizedDefRoles.add(RAPRoleConstants.DefaultRoles.GUEST);
        rapCustomizedDefRoles.add(RAPRoleConstants.DefaultRoles.RD_VIEWER);
        rapCustomizedDefRoles.add(RAPRoleConstants.DefaultRoles.TECHNICIAN);
        return rapCustomizedDefRoles;
    }
    
    
    
    //This Method is intended to ensure RDS write permission only when technicaian has RDS ADMIN Role
    public void checkAndAddRDSWriteRoleForTech() {
        // Gives the technician role TOOLS_RDS_WRITE only after two checks against
        // UMRoleModuleRelation: it holds the TOOLS_RDS_ADMIN module and does not yet hold the
        // write module. A repeat call after a grant stops at the second check, so each call adds
        // at most one row.
        String sourceMethod = String.format("%s::%s - ", sourceClass, "checkAndAddRDSWriteRoleForTech");
        try { 
        logger.log(Level.INFO, sourceMethod);
        
        List<String> aaaRoles = new ArrayList<>();
        aaaRoles.add(RAPRoleConstants.ToolsAAARoles.TOOLS_RDS_WRITE);
        aaaRoles.add(RAPRoleConstants.ToolsAAARoles.TOOLS_RDS_ADMIN);
        // Only these two names are resolved; if either has no UMModule row, its get below returns
        // null.
        Map<String,Long> aaaRoleVsUMRoleIdMap = getAAARoleVsUMModuleIdMap(aaaRoles);
        
        SelectQuery query = new SelectQueryImpl(Table.getTable("UMRoleModuleRelation"));
        query.addSelectColumn(Column.getColumn("UMRoleModuleRelation", "UM_MODULE_ID"));
        query.addSelectColumn(Column.getColumn("UMRoleModuleRelation", "UM_ROLE_ID"));
        // The technician criteria is combined with each module criteria in turn, once for the
        // admin check and once for the write check.
        Criteria techRoleCri = new Criteria(Column.getColumn("UMRoleModuleRelation", "UM_ROLE_ID"), RAPRoleConstants.DefaultRoles.TECHNICIAN, QueryConstants.EQUAL);
        
        //Tech has RDS Admin ?
        Criteria rdsAdminCri = new Criteria(Column.getColumn("UMRoleModuleRelation", "UM_MODULE_ID"), aaaRoleVsUMRoleIdMap.get(RAPRoleConstants.ToolsAAARoles.TOOLS_RDS_ADMIN), QueryConstants.EQUAL);
        Criteria isTechAnRDSAdminCri = techRoleCri.and(rdsAdminCri);
        // setCriteria replaces the earlier criteria, so the same query object is reused for the
        // write check below.
        query.setCriteria(isTechAnRDSAdminCri);
        DataObject resultDO = SyMUtil.getPersistence().get(query);
        // No admin mapping means the technician is left unchanged.
        if(resultDO.isEmpty()){
            logger.log(Level.INFO, "{0}RDS Admin Role not available..return", sourceMethod);
            return ;
        }
        
        // RDS Write is already available for technician ?
        Criteria rdsWriteCri = new Criteria(Column.getColumn("UMRoleModuleRelation", "UM_MODULE_ID"), aaaRoleVsUMRoleIdMap.get(RAPRoleConstants.ToolsAAARoles.TOOLS_RDS_WRITE), QueryConstants.EQUAL);
        Criteria isTechHasRDSWriteCri = techRoleCri.and(rdsWriteCri);
        query.setCriteria(isTechHasRDSWriteCri);
        resultDO = SyMUtil.getPersistence().get(query);
        // An existing write mapping also ends the method, which keeps the insert below from adding
        // a second copy.
        if(!resultDO.isEmpty()){
            logger.log(Level.INFO, "{0}RDS Write already available..return", sourceMethod);
            return ;
        }
        
        logger.log(Level.INFO, "{0}RDS Admin Role available and RDS Write not available..Going to provide RDS Write", sourceMethod);
        
        // If control reaches this place, RDS Admin  is available but RDS write is not available, So Provide RDS Write.
        DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
        // Inserts the single technician and RDS write pair, using the write id resolved at the
        // start.
        Row techWriteRoleMappingRow = new Row("UMRoleModuleRelation");
        techWriteRoleMappingRow.set("UM_ROLE_ID", RAPRoleConstants.DefaultRoles.TECHNICIAN);
        techWriteRoleMappingRow.set("UM_MODULE_ID",  aaaRoleVsUMRoleIdMap.get(RAPRoleConstants.ToolsAAARoles.TOOLS_RDS_WRITE));
        dataObject.addRow(techWriteRoleMappingRow);
        SyMUtil.getPersistence().add(dataObject);
  
        }
        catch(Exception ex)
        {
            logger.log(Level.INFO, sourceMethod+"Exception ", ex);
        }
    }
}
