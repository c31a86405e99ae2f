/*
 * Maps role names onto the modern management roles they imply, and expands a user's role IDs with
 * those roles. A static block fills modernMgmtRolesMap with name-to-names rules and then calls
 * initialize. initialize reads every AaaRole row and turns both sides of each rule into role IDs,
 * stored in modernMgmtRolesIdMap. Both populationUEMRoles overloads look up IDs in that map, so
 * they only expand anything once the class has loaded and AaaRole held the names.
 * isUltimateEdition and isUEMRolesPopulationRequired read the license to decide whether the
 * edition qualifies.
 */
package com.me.galderel.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.DCLicenseHandler;
import com.me.devicemanagement.framework.server.authentication.UserMgmtUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public class UEMEditionHandler
{
    protected static Logger logger = Logger.getLogger(UEMEditionHandler.class.getName());
    /**
     * Maps a role name to the names of the modern roles it implies, e.g. Report_Read implies
     * ModernMgmt_Report_Read. Several names share the same targets, such as Configurations_Read
     * and ConfigFeaturesCommon_Read.
     */
    protected static HashMap<String, ArrayList<String>> modernMgmtRolesMap = new HashMap<String, ArrayList<String>>();
    /**
     * Maps a role ID, held as a string, to the string IDs of its implied modern roles; initialize
     * fills it and both populationUEMRoles overloads read it.
     */
    protected static HashMap<String, ArrayList<String>> modernMgmtRolesIdMap = new  HashMap<String, ArrayList<String>>();
    
    /**
     * Runs once at class load, and initialize is called last because it reads the name map filled
     * above it.
     */
    static
    {
    	modernMgmtRolesMap.put("Configurations_Read",new ArrayList<String>(Arrays.asList("ModernMgmt_Configurations_Read","ModernMgmt_MDMGroupMgmt_Read")));
    	modernMgmtRolesMap.put("ConfigFeaturesCommon_Read",new ArrayList<String>(Arrays.asList("ModernMgmt_Configurations_Read","ModernMgmt_MDMGroupMgmt_Read")));
    	modernMgmtRolesMap.put("Configurations_Write",new ArrayList<String>(Arrays.asList("ModernMgmt_Configurations_Write","ModernMgmt_MDMGroupMgmt_Write")));
    	modernMgmtRolesMap.put("ConfigFeaturesCommon_Write",new ArrayList<String>(Arrays.asList("ModernMgmt_Configurations_Write","ModernMgmt_MDMGroupMgmt_Write")));
    	modernMgmtRolesMap.put("Configurations_Admin",new ArrayList<String>(Arrays.asList("ModernMgmt_Configurations_Admin","ModernMgmt_EncryptionMgmt_Admin","ModernMgmt_MDMGroupMgmt_Admin")));
    	modernMgmtRolesMap.put("ConfigFeaturesCommon_Admin",new ArrayList<String>(Arrays.asList("ModernMgmt_Configurations_Admin","ModernMgmt_EncryptionMgmt_Admin","ModernMgmt_MDMGroupMgmt_Admin")));
    	modernMgmtRolesMap.put("SWDeploy_Read",new ArrayList<String>(Arrays.asList("ModernMgmt_AppMgmt_Read", "ModernMgmt_MDMGroupMgmt_Read")));
    	modernMgmtRolesMap.put("SWDeploy_Write",new ArrayList<String>(Arrays.asList("ModernMgmt_AppMgmt_Write", "ModernMgmt_MDMGroupMgmt_Write")));
    	modernMgmtRolesMap.put("SWDeploy_Admin",new ArrayList<String>(Arrays.asList("ModernMgmt_AppMgmt_Admin", "ModernMgmt_MDMGroupMgmt_Admin")));
    	modernMgmtRolesMap.put("Inventory_Read",new ArrayList<String>(Arrays.asList("ModernMgmt_Inventory_Read","ModernMgmt_Compliance_Read","ModernMgmt_Geofence_Read","ModernMgmt_Deprovision_Read")));
    	modernMgmtRolesMap.put("Inventory_Write",new ArrayList<String>(Arrays.asList("ModernMgmt_Inventory_Write","ModernMgmt_Compliance_Write","ModernMgmt_Geofence_Write","ModernMgmt_Deprovision_Write")));
    	modernMgmtRolesMap.put("Inventory_Admin",new ArrayList<String>(Arrays.asList("ModernMgmt_Inventory_Admin","ModernMgmt_Compliance_Admin","ModernMgmt_Geofence_Admin","ModernMgmt_Deprovision_Admin")));
    	modernMgmtRolesMap.put("Report_Read",new ArrayList<String>(Arrays.asList("ModernMgmt_Report_Read")));
    	modernMgmtRolesMap.put("Report_Write",new ArrayList<String>(Arrays.asList("ModernMgmt_Report_Write")));
    	modernMgmtRolesMap.put("Report_Admin",new ArrayList<String>(Arrays.asList("ModernMgmt_Report_Admin")));
    	modernMgmtRolesMap.put("SOM_Read",new ArrayList<String>(Arrays.asList("ModernMgmt_Enrollment_Read","ModernMgmt_Deprovision_Read")));
    	modernMgmtRolesMap.put("SOM_Write",new ArrayList<String>(Arrays.asList("ModernMgmt_Enrollment_Write","ModernMgmt_MDMGroupMgmt_Read","ModernMgmt_MDMGroupMgmt_Write","ModernMgmt_Deprovision_Write")));
    	modernMgmtRolesMap.put("SOM_Admin",new ArrayList<String>(Arrays.asList("ModernMgmt_Enrollment_Admin","ModernMgmt_MDMGroupMgmt_Admin","ModernMgmt_Deprovision_Admin")));
    	modernMgmtRolesMap.put("MDM_Inventory_Read",new ArrayList<String>(Arrays.asList("MDM_Compliance_Read","MDM_Geofence_Read")));
    	modernMgmtRolesMap.put("MDM_Inventory_Write",new ArrayList<String>(Arrays.asList("MDM_Compliance_Write","MDM_Geofence_Write")));
    	modernMgmtRolesMap.put("MDM_Inventory_Admin",new ArrayList<String>(Arrays.asList("MDM_Compliance_Admin","MDM_Geofence_Admin")));
    	modernMgmtRolesMap.put("Tool_RDS_Admin",new ArrayList<String>(Arrays.asList("ModernMgmt_RemoteControl_Admin")));
    	modernMgmtRolesMap.put("Tools_Common_Admin",new ArrayList<String>(Arrays.asList("ModernMgmt_RemoteControl_Admin")));
    	modernMgmtRolesMap.put("Tool_RDS_Write",new ArrayList<String>(Arrays.asList("ModernMgmt_RemoteControl_Write")));
    	modernMgmtRolesMap.put("Tools_Common_Write",new ArrayList<String>(Arrays.asList("ModernMgmt_RemoteControl_Write")));
    	modernMgmtRolesMap.put("Tool_RDS_Read",new ArrayList<String>(Arrays.asList("ModernMgmt_RemoteControl_Read")));
    	modernMgmtRolesMap.put("Tools_Common_Read",new ArrayList<String>(Arrays.asList("ModernMgmt_RemoteControl_Read")));
    	initialize();
    }

    public static void initialize()
    {
        // Maps each role name to its ID as text, built from the whole AaaRole table.
        final HashMap<String, String> aaaRoleTable = new HashMap<String, String>();
        final SelectQuery selectQuery = (SelectQuery)new SelectQueryImpl(new Table("AaaRole"));
        selectQuery.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("AaaRole", "NAME"));
        try {
            final DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            Iterator rowIterator = dataObject.getRows("AaaRole");
            while (rowIterator.hasNext()) {
                final Row row = (Row) rowIterator.next();
                final String roleId = String.valueOf(row.get("ROLE_ID"));
                final String roleName = String.valueOf(row.get("NAME"));
                aaaRoleTable.put(roleName, roleId);
            }
        }
        catch (final DataAccessException e) {
            // On a read failure this table stays empty or partial, so fewer or no rules reach the
            // ID map and expansion adds nothing for those roles.
            e.printStackTrace();
        }
        Object modernMgmtRole = null;           
        // Example: if AaaRole holds Report_Read with ID 7 and ModernMgmt_Report_Read with ID 42,
        // the rule is stored as "7" -> ["42"]. Repeated calls overwrite entries with the same key
        // and keep all other entries.
        for (String dcRole : modernMgmtRolesMap.keySet()) {
        	if (modernMgmtRolesMap.get(dcRole) != null) {
                final ArrayList list = modernMgmtRolesMap.get(dcRole);
                final Iterator iterator = list.iterator();
                ArrayList roleIdList = new ArrayList();
                while (iterator.hasNext()) {
                    modernMgmtRole = iterator.next();
                    // Modern roles absent from AaaRole (an edition without them) are left out.
                    if (aaaRoleTable.get(modernMgmtRole) != null) {
                        roleIdList.add(aaaRoleTable.get(modernMgmtRole));
                    }
                }
                // A DC role absent from AaaRole has no ID to map.
                if (aaaRoleTable.get(dcRole) != null) {
                    // The entry is stored even when roleIdList is empty, and such an entry then
                    // expands to nothing.
                    modernMgmtRolesIdMap.put(aaaRoleTable.get(dcRole), roleIdList);
                }
        	}
        }
		       
    }

    /**
     * True only for license type R combined with at least one of these: license version UEM,
     * product type UEM, the UEMTrailEnable user-management parameter set to Enabled, or the
     * security edition.
     */
    public static boolean isUltimateEdition() {
    	DCLicenseHandler dcLicenseHandler = DCLicenseHandler.getInstance();
    	String productType = dcLicenseHandler.getProductType();
    	String licenseType = dcLicenseHandler.getLicenseType();
    	String licenseVersion = dcLicenseHandler.getLicenseVersion();
    	String uemTrailEnableParameter = com.me.devicemanagement.framework.server.authentication.UserMgmtUtil.getUserMgmtParameter("UEMTrailEnable");
    	if ((licenseVersion.equals("UEM") || productType.equals("UEM") || (uemTrailEnableParameter != null && uemTrailEnableParameter.equals("Enabled"))
    			|| LicenseProvider.getGeneralLicenseAPI().isSecurityEdition()) && licenseType.equals("R"))
    	{
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    }
    
    /**
     * Wider than isUltimateEdition: besides the same UEM checks under license type R, it is true
     * for license types T and F, and for the security edition under any license type.
     */
    public static boolean isUEMRolesPopulationRequired() {
    	DCLicenseHandler dcLicenseHandler = DCLicenseHandler.getInstance();
    	String productType = dcLicenseHandler.getProductType();
    	String licenseVersion = dcLicenseHandler.getLicenseVersion();
    	String licenseType = dcLicenseHandler.getLicenseType();
    	String uemTrailEnableParameter = com.me.devicemanagement.framework.server.authentication.UserMgmtUtil.getUserMgmtParameter("UEMTrailEnable");
    	if (  ((licenseVersion.equals("UEM") || productType.equals("UEM") || (uemTrailEnableParameter != null && uemTrailEnableParameter.equals("Enabled")) ) &&  licenseType.equals("R")) || licenseType.equals("T") || licenseType.equals("F") || LicenseProvider.getGeneralLicenseAPI().isSecurityEdition())
    	{
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    }

    /**
     * Keeps every input ID in order and appends the mapped modern role IDs right after each
     * matching one, e.g. with "7" -> ["42"], ["7","3"] becomes ["7","42","3"]. Duplicates are not
     * removed, so two inputs that share a target add it twice, and an empty input gives an empty
     * array.
     */
    public static String[] populationUEMRoles(String[] rolesList) {
        final List<String> modernMgmtRolesToBeAdded = new ArrayList<String>();
        for (final String role : rolesList) {
        	modernMgmtRolesToBeAdded.add(role);
            // Scanning every key with equals finds the same entry that a direct lookup of role
            // would find.
            for (Object dcRole : modernMgmtRolesIdMap.keySet()) {
            	if (role.equals(dcRole)) {
            			modernMgmtRolesToBeAdded.addAll(modernMgmtRolesIdMap.get(dcRole));	
                }
            }
        }           
        return modernMgmtRolesToBeAdded.toArray(new String[modernMgmtRolesToBeAdded.size()]);
    }
    /**
     * Unlike the array overload, the result holds only the added modern role IDs, not the inputs:
     * with "7" -> ["42"], ["7","3"] returns ["42"].
     */
    public static List<String> populationUEMRoles(List<String> rolesList) 
    {
		List<String> modernMgmtRolesToBeAdded = new ArrayList<String>();
		for (String role : rolesList) 
		{
			for (Object dcRole : modernMgmtRolesIdMap.keySet()) 
			{
				if(role.equals(dcRole)){
					modernMgmtRolesToBeAdded.addAll(modernMgmtRolesIdMap.get(dcRole));
				}
			}				
		}
    	// Returns an empty list when no input ID has an entry in the ID map, including when
    	// initialize found no roles.
    	return modernMgmtRolesToBeAdded;
	}
}
