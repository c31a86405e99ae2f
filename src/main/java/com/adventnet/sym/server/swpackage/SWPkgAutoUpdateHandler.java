/*
 * Keeps the list of software enabled for automatic package updates and uses it to create and
 * publish newer packages without user action. The AutoUpdateEnabledSW table holds one settings row
 * per enabled software; addorupdateAutoEnablingSW writes it, while getAutoUpdateEnabledSW,
 * isSWEnabledForUpdate, canDeleteAutoUpdate and deleteAutoEnablingSW read or remove it.
 * autoCreateTemplatePkg takes upgraded template patch ids, keeps those whose software is enabled
 * (getAutoCreationPkgList), and hands them to an asynchronous package creation task. After a newer
 * package exists, checkAndAutoUpgradeInGroups finds the patches it supersedes, maps each group
 * that has an older package published to those package ids, swaps them for the new package and
 * republishes the group. Each query helper catches and logs its own exceptions and returns a
 * default value, so callers see empty lists, -1, 0, false, null or "" rather than errors.
 */
package com.adventnet.sym.server.swpackage;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.softwaredeployment.api.v1.util.SWTemplateCreationUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * This is the Software Package Auto Update Handler class for updating the latest Software Packages Automatically.
 *
 */

public class SWPkgAutoUpdateHandler implements SDConstants {

    private String className = SWPkgAutoUpdateHandler.class.getCanonicalName();
    /**
     * Named logger, so every class asking for "SWAutoUpdateLogger" writes to the same log.
     */
    private static Logger logger = Logger.getLogger("SWAutoUpdateLogger");
    /**
     * Shared instance, created lazily by getInstance; being public, it can also be read or
     * replaced directly.
     */
    public static SWPkgAutoUpdateHandler handler = null;

    /**
    * Returns the AutoupdateHandle instance
    * @return SWPkgAutoUpdateHandler
    */
    public static synchronized SWPkgAutoUpdateHandler getInstance()
    {
       // The method is synchronized, so concurrent first calls still create only one instance.
       if ( handler == null )
       {
          handler = new SWPkgAutoUpdateHandler();
       }
       return handler;        
    }
    
    /**
     * Returns the list of Software Id's that are enabled for Auto Update new package
     * @return ArrayList
     */
    public ArrayList getAutoUpdateEnabledSW()
    {
        // Stays empty when the table has no rows or the read fails.
        ArrayList autoUpdateEnabledSWList = new ArrayList();
        try
        {
            // A null Criteria reads every row of the table, so the result holds one entry per
            // enabled software row.
            DataObject settingsDO = SyMUtil.getPersistence().get("AutoUpdateEnabledSW", (Criteria)null);
            if (!settingsDO.isEmpty())
            {
                Iterator itr = settingsDO.getRows("AutoUpdateEnabledSW");
                while(itr.hasNext())
                {
                    Row swRow = (Row)itr.next();
                    autoUpdateEnabledSWList.add(swRow.get("SOFTWARE_ID"));
                }
            }
        }
        catch (Exception ex)
        {
            logger.log(Level.WARNING,"Exception occured in getting the AutoUpdate enabled Software values",ex);
        }
        return autoUpdateEnabledSWList;
    }
    
    /**
     * Returns the Latest Templates PackageId list that are need to be Created
     * @return ArrayList : Latest Templates PackageId list
     */
    public ArrayList getAutoCreationPkgList()
    {
        ArrayList autoCreationPkgList = new ArrayList();
        try
        {
            // Enabled software ids are loaded once and reused for every upgraded patch in the loop
            // below.
            ArrayList softwareList = getAutoUpdateEnabledSW();
            logger.log(Level.INFO,"Software list that are enabled for Auto Updation :"+softwareList);
            ArrayList upgradedPkgList = SWPackageUtil.getInstance().getUpgradeTemplatePkgList();
            logger.log(Level.INFO,"Upgraded Template packages list :"+upgradedPkgList);
            for (int i=0;i<upgradedPkgList.size();i++)
            {
                // Elements of the upgraded list are cast to Long, so that list must hold Long
                // patch ids.
                Long patchId = (Long)upgradedPkgList.get(i);
                // Returns -1 when no PatchToSoftwareRel row exists, and such a patch is kept only
                // if -1 is itself in the enabled list.
                Long softwareID = getSoftwareIdForPatchId(patchId);
                if (softwareList.contains(softwareID))
                {
                    // Ids are stored as strings, so the duplicate check compares strings; a patch
                    // id repeated in the upgraded list, such as 501 appearing twice, is added once
                    // as "501".
                    String patchIdStr = patchId.toString();
                    if (!autoCreationPkgList.contains(patchIdStr))
                    autoCreationPkgList.add(patchId.toString());
                }
            }
            logger.log(Level.INFO,"Patch id's that are applicable for the Auto Upgradation list :"+autoCreationPkgList);
        }
        catch (Exception ex)
        {
            logger.log(Level.WARNING,"Exception occured in getting AutoCreation Pkg List",ex);
        }
        return autoCreationPkgList;
    }
    
    /**
     * Returns the Software Id for the patch id
     * @param patchId : Patch Id
     * @return Long: Software Id 
     */
    public Long getSoftwareIdForPatchId(Long patchId)
    {
        // Default returned when no mapping row exists or the read fails.
        Long softwareId = -1L;
        try
        {
            Criteria cri = new Criteria(Column.getColumn("PatchToSoftwareRel", "PATCHID"), patchId, QueryConstants.EQUAL);
            DataObject patchDO = SyMUtil.getPersistence().get("PatchToSoftwareRel", cri);
            if (!patchDO.isEmpty())
            {
                // getRow gives the first matching row, so if a patch maps to several software ids
                // only one of them is returned.
                Row patchRow = patchDO.getRow("PatchToSoftwareRel");
                softwareId = (Long) patchRow.get("SOFTWARE_ID");
            }
        }
        catch (Exception ex)
        {
            logger.log(Level.WARNING,"Exception occured in getting the SoftwareId For PatchId", ex);
        }
        return softwareId;
    }
    
    /**
     * Returns whether Software id is enabled for update the latest package
     * @param softwareId : Software Id
     * @return boolean : true if it is enabled 
     */
    public boolean isSWEnabledForUpdate(Long softwareId)
    {
        boolean isEnabled = false;
        //AutoUpdateEnabledSW
        try
        {
            // Only the presence of a row matters; its status and policy columns are not looked at.
            Criteria cri = new Criteria(Column.getColumn("AutoUpdateEnabledSW", "SOFTWARE_ID"), softwareId, QueryConstants.EQUAL);
            DataObject swDO = SyMUtil.getPersistence().get("AutoUpdateEnabledSW", cri);
            if (!swDO.isEmpty())
            {
                isEnabled = true;
            }
        }
        catch (Exception ex)
        {
            logger.log(Level.WARNING,"Exception occured in the method isSWEnabledForUpdate", ex);
        }
        return isEnabled;
    }

    /**
    * Add or Update the Row for enabling the AutoUpdate Latest Package for the Software
    * @param softwareID
    */
    public void addorupdateAutoEnablingSW(Long softwareID, Properties props)
    {
        try
        {
            // props must carry at least "status", and for a new row also "userID" and "addedTime";
            // the optional keys "updatedTime", "remarks" and "policyId" are read by
            // setAutoUpdateEnableRow.
            logger.log(Level.FINE,"Add or Updating the Status of the Auto update Enabled Software DO for SWID :: "+softwareID+" with Props :"+props);
            DataObject enableDO = null;
            Column swIDColumn = Column.getColumn("AutoUpdateEnabledSW", "SOFTWARE_ID");
            Criteria criteria = new Criteria(swIDColumn, (Object)softwareID, QueryConstants.EQUAL);
            enableDO = SyMUtil.getPersistence().get("AutoUpdateEnabledSW", criteria);
            // No row yet for this software: a new row is built with platform and template name
            // looked up from the software id, then inserted.
            if (enableDO.isEmpty())
            {
                enableDO = SyMUtil.getPersistence().constructDataObject();
                Row enableRow = new Row("AutoUpdateEnabledSW");
                enableRow.set("SOFTWARE_ID", softwareID);
                // The platform value from the util is boxed to Integer before it is stored in
                // PLATFORM_ID.
                enableRow.set("PLATFORM_ID", Integer.valueOf(SWPackageUtil.getInstance().getPlatformUsingSoftwareId(softwareID)));
                enableRow.set("SOFTWARE_NAME", SWPackageUtil.getInstance().getTemplateSWName(softwareID));
                setAutoUpdateEnableRow(enableRow, props);
                enableDO.addRow(enableRow);
                SyMUtil.getPersistence().add(enableDO);
            }
            else
            {
                // Existing row: the stored adder and added time are copied into props first, so an
                // update keeps the original user and time and overwrites whatever the caller
                // passed for them; this changes the caller's Properties object.
                Row enableRow = enableDO.getRow("AutoUpdateEnabledSW");
                props.put("userID", enableRow.get("ADDED_USER_ID"));
                props.put("addedTime", enableRow.get("ADDED_TIME"));
                setAutoUpdateEnableRow(enableRow, props);
                enableDO.updateRow(enableRow);
                SyMUtil.getPersistence().update(enableDO);
            }
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "Exception in adding or updating AutoEnablingSW  :: "+softwareID, e);
        }
    }

    /**
     * Delete the row using softwareid
     * @param softwareID
     * @return true if the row was deleted
     */
    public boolean deleteAutoEnablingSW(Long softwareID) {
        boolean isDeleted = false;
        try {
            // The same criteria serves both the existence check and the delete.
            Criteria criteria = new Criteria(
                    Column.getColumn("AutoUpdateEnabledSW", "SOFTWARE_ID"),
                    (Object) softwareID, QueryConstants.EQUAL);
            DataObject enableDO = SyMUtil.getPersistence().get("AutoUpdateEnabledSW", criteria);
            // The read beforehand lets the method report false when nothing matched; the delete
            // then removes every row matching this software id.
            if (!enableDO.isEmpty()) {
                SyMUtil.getPersistence().delete(criteria);
                isDeleted = true;
            } else {
                logger.log(Level.WARNING,
                        "No rows available for this softwareID :: " + softwareID);
            }
        } catch (Exception e) {            
            logger.log(Level.WARNING,
                    "Exception in deleting AutoEnablingSW :: " + softwareID, e);
            isDeleted = false;
        }
        return isDeleted;
    }
    /**
     * Checks if the passed user can disable auto update for all passed software ids
     * @param userId
     * @param softwareIds
     * @return true if all software can be disabled for auto update by given user, false otherwise
     */
    public boolean canDeleteAutoUpdate(Long userId, List<Long> softwareIds) {
        // The query keeps only rows that were added by this user and belong to one of the given
        // software ids.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AutoUpdateEnabledSW"));

        Criteria userCriteria = new Criteria(new Column("AutoUpdateEnabledSW", "ADDED_USER_ID"), userId, QueryConstants.EQUAL);
        Criteria softwareCriteria = new Criteria(new Column("AutoUpdateEnabledSW", "SOFTWARE_ID"), softwareIds.toArray(), QueryConstants.IN);
        Criteria selectCriteria = userCriteria.and(softwareCriteria);
        selectQuery.setCriteria(selectCriteria);

        selectQuery.addSelectColumn(new Column("AutoUpdateEnabledSW", "SOFTWARE_ID"));
        selectQuery.addSelectColumn(new Column("AutoUpdateEnabledSW", "ADDED_USER_ID"));

        try {
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            // No matching row at all means the user added none of these software entries.
            if (dataObject.isEmpty()) {
                return false;
            }

            List<Long> validSoftwareIds = DBUtil.getColumnValuesAsList(dataObject.getRows("AutoUpdateEnabledSW"), "SOFTWARE_ID");
            // Every requested id must be among the rows found; for ids [10, 11] with only 10 added
            // by this user, containsAll fails and the result is false.
            if (!validSoftwareIds.containsAll(softwareIds)) {
                return false;
            }

            return true;

        } catch (Exception e) {
            logger.log(Level.WARNING, "Cannot validate if user can delete auto update", e);
            return false;
        }
    }

    /**
     * Fills the mutable columns of an AutoUpdateEnabledSW row from props; any exception is logged
     * here, so a caller goes on to add or update the row even if only some columns were set.
     */
    private void setAutoUpdateEnableRow(Row enableRow, Properties props) {
        try {
            Long addedTime = (Long) props.get("addedTime");
            // LAST_UPDATED_TIME is stored as -1 unless props supplies "updatedTime".
            Long updatedTime = -1L;
            if (props.get("updatedTime") != null) {
                updatedTime = (Long) props.get("updatedTime");
            }
            String remarks = null;
            // The localized success remark is the default, and a non-null "remarks" value in props
            // replaces it.
            remarks = I18N.getMsg("dc.sd.package.autoupdate_enabled_successremarks");
            if (props.get("remarks") != null) {
                remarks = (String) props.get("remarks");
            }
            // "status" has no default: if absent, unboxing throws before any column is set, and
            // the row keeps only the values it already had.
            int updateStatus = ((Integer) props.get("status")).intValue();
            Long userID = (Long) props.get("userID");
            Long policyId;
            // POLICY_ID comes first from props, then from the row's current value, and only for a
            // row with neither from the default auto update policy.
            if (props.get("policyId") != null) {
                policyId = (Long) props.get("policyId");
            } else {
                policyId = (enableRow.get("POLICY_ID") != null) ? (Long) enableRow.get("POLICY_ID")
                        : AutoUpdatePolicyHandler.getInstance().getDefaultAutoUpdatePolicy();
            }
            enableRow.set("POLICY_ID", policyId);
            enableRow.set("ADDED_USER_ID", userID);
            enableRow.set("ADDED_TIME", addedTime);
            enableRow.set("LAST_UPDATED_TIME", updatedTime);
            enableRow.set("CURRENT_STATUS", Integer.valueOf(updateStatus));
            enableRow.set("REMARKS", remarks);
            // DB_UPDATED_TIME is always set to the current time, on insert and on update alike.
            enableRow.set("DB_UPDATED_TIME", System.currentTimeMillis());

        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while enabling auto update",e);
        }
    }

    
    /**
     * Create Packages for Patch Id,s if required
     * @param userID - replaced by the system user's id
     */
    public void autoCreateTemplatePkg(Long userID)
    {
        try {
            logger.log(Level.INFO,"Going to Auto Create Template Package");
            // String patch ids of upgraded templates whose software is enabled; nothing is
            // scheduled when it is empty.
            ArrayList templatePkgList = getAutoCreationPkgList();
            if(!templatePkgList.isEmpty())
            {
                Properties requestAttributes = new Properties();
                // The userID argument is replaced by the id of the DC-SYSTEM-USER account, so the
                // value passed in is never used.
                userID = DCCoreUserHandler.getUserID("DC-SYSTEM-USER");
                requestAttributes.put("userId", userID);
                requestAttributes.put("userName", "DC-SYSTEM-USER");
                // The map tells the creation task that these ids come from auto update rather than
                // from the templates view.
                Map patchIdMap = new HashMap();
                patchIdMap.put("isFromTemplates", "false");
                patchIdMap.put("isFromAutoUpdate", "true");
                patchIdMap.put("patchIds", templatePkgList);
                requestAttributes.put("patchIdMap", patchIdMap);
                Long customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
                // With no default customer, -1 is sent as the customer id.
                if(customerId == null){
                    customerId = -1L;
                }
	            Boolean is_AsynTask = true;
	            requestAttributes.put("Is_AsynTask", is_AsynTask);
                requestAttributes.put("customerId", customerId);
               
                /** Added thread to put the Template PkgIds in the Async task and execute as Thread **/
                          if(!(SWTemplateCreationUtil.isInProgress()))  {
                              logger.log(Level.INFO,"Auto Package Creation from templates invoked for package-ids :: {0}", templatePkgList);
                                HashMap taskInfoMap = new HashMap();
                                taskInfoMap.put("taskName", "CreatePackage");
                                taskInfoMap.put("schedulerTime", System.currentTimeMillis());
                              // The creation task is named by class, runs on the
                              // "asynchThreadPool" pool, and receives taskInfoMap and
                              // requestAttributes as its inputs.
                              ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.dc.softwaredeployment.api.v1.util.SWTemplateCreationUtil",
                                                                  taskInfoMap, requestAttributes,
                                                                  "asynchThreadPool");
                          }
            } else {
                logger.log(Level.INFO,"No Latest Packages available for AutoUpdate");
            }
            
        }
        catch (Exception ex)
        {
           logger.log(Level.WARNING,"Exception occured in auto updating the latest packages....",ex);
        }
    }
    
    /**
     * Returns the Software package status - whether it has latest package or need to be upgraded to Latest package.
     * @param softwareID
     * @return status 0 : need to have latest packat, 1: already has the latest package
     */
    public int getSoftwarePkgStatus(Long softwareID)
    {
        // 0 is returned when no row matches and also when the query fails.
        int status = 0;
        try
        {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchToSoftwareRel"));  
            // The left join keeps patches with no supersede row, but the criteria below then keeps
            // only those whose joined SUPERSEDEDPATCHID is non-null.
            selectQuery.addJoin(new Join("PatchToSoftwareRel", "SupersededByLatestPatch",  
                                        new String [] {"PATCHID"}, new String [] {"PATCHID"}, Join.LEFT_JOIN)); 
            // The inner join restricts the check to patches that already have a package created
            // for them.
            selectQuery.addJoin(new Join("PatchToSoftwareRel", "SWPackageToPatchRel", new String [] {"PATCHID"}, new String [] {"PATCHID"}, Join.INNER_JOIN)); 
            Column col1 = Column.getColumn("PatchToSoftwareRel","PATCHID");
            Column col2 = Column.getColumn ("SWPackageToPatchRel","PACKAGE_ID");
            Column col3 = Column.getColumn ("SupersededByLatestPatch","PATCHID");
            Column col4 = Column.getColumn ("SupersededByLatestPatch","SUPERSEDEDPATCHID");
            selectQuery.addSelectColumn(col1);
            selectQuery.addSelectColumn(col2);
            selectQuery.addSelectColumn(col3);
            selectQuery.addSelectColumn(col4);
            Criteria swdIdCrit = new Criteria(Column.getColumn("PatchToSoftwareRel","SOFTWARE_ID"),softwareID,QueryConstants.EQUAL);
            Criteria supersedCrit = new Criteria(Column.getColumn("SupersededByLatestPatch","SUPERSEDEDPATCHID"),null,QueryConstants.NOT_EQUAL);
            swdIdCrit = swdIdCrit.and(supersedCrit);
            selectQuery.setCriteria(swdIdCrit);
            DataObject supersedDO = SyMUtil.getPersistence().get(selectQuery);
            if(!supersedDO.isEmpty())
            {
                 // One matching row is enough: a packaged patch of this software that appears in
                 // SupersededByLatestPatch with a SUPERSEDEDPATCHID gives status 1.
                 status = 1;
            }
            
        }
        catch (Exception ee)
        {
            logger.log(Level.WARNING,"Exception occured in getting the getSoftwarePkgStatus....",ee);
        }
        return status;
    }
    
    /**
     * Returns the allready created Latest Packages details
     * @param softwareID
     * @return Row
     */
    public Row getLatestPackage(Long softwareID)
    {
        // Stays null when the software has no patch with a created package.
        Row pkgRow = null;
        try
        {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchToSoftwareRel"));  
            // Two inner joins go from patch to package mapping to package, so only patches with a
            // created package produce rows.
            selectQuery.addJoin(new Join("PatchToSoftwareRel", "SWPackageToPatchRel",  
                                        new String [] {"PATCHID"}, new String [] {"PATCHID"}, Join.INNER_JOIN)); 
            selectQuery.addJoin(new Join("SWPackageToPatchRel", "SWPackage", new String [] {"PACKAGE_ID"}, new String [] {"PACKAGE_ID"}, Join.INNER_JOIN)); 
            Column col1 = Column.getColumn("PatchToSoftwareRel","PATCHID");
            Column col2 = Column.getColumn ("SWPackageToPatchRel","PACKAGE_ID");
            Column col3 = Column.getColumn ("SWPackage","PACKAGE_ID");
            Column col4 = Column.getColumn ("SWPackage","CREATION_TIME");
            selectQuery.addSelectColumn(col1);
            selectQuery.addSelectColumn(col2);
            selectQuery.addSelectColumn(col3);
            selectQuery.addSelectColumn(col4);
            Criteria swdIdCrit = new Criteria(Column.getColumn("PatchToSoftwareRel","SOFTWARE_ID"),softwareID,QueryConstants.EQUAL);
            // The third argument false sorts PATCHID descending, so the result is ordered highest
            // patch id first.
            SortColumn sortColumn = new SortColumn("PatchToSoftwareRel", "PATCHID", false);
            selectQuery.addSortColumn(sortColumn);
            selectQuery.setCriteria(swdIdCrit);
            DataObject pkgDO = SyMUtil.getPersistence().get(selectQuery);
            if(!pkgDO.isEmpty())
            {
                 // The first SWPackage row of that result is returned, carrying PACKAGE_ID and
                 // CREATION_TIME as selected above.
                 pkgRow = pkgDO.getFirstRow("SWPackage");
            }
        }
        catch (Exception ee)
        {
            logger.log(Level.WARNING,"Exception occured in getting the AutoUpdateSettings table values....", ee);
        }
        return pkgRow;
    }
    
    /**
     * Returns the vendor name for the softwareID
     * @param softwareID
     * @return String
     */
    public String getVendorName(Long softwareID)
    {
        // Empty string is returned when the software has no vendor row or the query fails.
        String vendorName = "";
        try
        {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Software"));  
            // Inner join, so software whose VENDORID has no Vendor row yields no result and the
            // name stays empty.
            selectQuery.addJoin(new Join("Software", "Vendor",  
                                        new String [] {"VENDORID"}, new String [] {"VENDORID"}, Join.INNER_JOIN)); 
            Column col1 = Column.getColumn("Software","SOFTWARE_ID");
            Column col2 = Column.getColumn ("Vendor","VENDORID");
            Column col3 = Column.getColumn ("Vendor","NAME");
            selectQuery.addSelectColumn(col1);
            selectQuery.addSelectColumn(col2);
            selectQuery.addSelectColumn(col3);
            Criteria swdIdCrit = new Criteria(Column.getColumn("Software","SOFTWARE_ID"),softwareID,QueryConstants.EQUAL);
            selectQuery.setCriteria(swdIdCrit);
            DataObject vendorDO = SyMUtil.getPersistence().get(selectQuery);
            if(!vendorDO.isEmpty())
            {
                 Row vendorRow = vendorDO.getRow("Vendor");
                 vendorName = (String) vendorRow.get("NAME");
            }
        	else
        	{
        		logger.log(Level.INFO,"Vendor DO is empty for the SoftwareID "+softwareID);
        	}
        }
        catch (Exception ee)
        {
            logger.log(Level.WARNING,"Exception occured in getting the AutoUpdateSettings table values....", ee);
        }
        return vendorName;
    }


	/**
	 * Republishes each group that has an older version of the package published, with the older
	 * package ids swapped for latestPkgIDtoUpgrade. requestAttributes must hold a Long under
	 * "CUSTOMER_ID" and is merged into every group's publish properties; the request argument is
	 * not read here.
	 */
	public void checkAndAutoUpgradeInGroups(long latestPkgIDtoUpgrade,long latestPatchID, Properties requestAttributes, HttpServletRequest request) {
		
		SWPackageUtil.getInstance(); 
		// This local handler is a publish handler and is unrelated to the static singleton field
		// of the same name.
		SWPublishPkgHandler handler = new SWPublishPkgHandler();
		try
		{
			Long customerId = (Long) requestAttributes.get("CUSTOMER_ID");
			logger.log(Level.INFO,"------------- Checking for the Groups in SSP for the Package to be replaced  ----------");
			// Older patch ids recorded as superseded by latestPatchID, in ascending order.
			ArrayList supersededByLatestPatchList = getSupersededPatchIds(latestPatchID);
             // Maps each group id to the list of older package ids published to it; the map is
             // empty, never null, when nothing was published.
             Hashtable publishedGroupMap = getPublishedGroupIDs(supersededByLatestPatchList);
             if(publishedGroupMap!=null)
            {
                 Enumeration e = publishedGroupMap.keys();
                  while(e.hasMoreElements())
                  {
                        Long groupId = (Long)e.nextElement();
                     
                        logger.log(Level.INFO,"Modifying the GroupId : "+groupId);
                		// The group's current package list, one HashMap per package with
                		// "packageId" and an optional "packageApproval".
                		ArrayList addedPkgList = handler.getSwAddedPackages(groupId);
                        // finalpackageApproval becomes 1 when any package listed for the group has
                        // approval 1, and is only logged.
                        int packageApproval=0;
                        int finalpackageApproval=0;
                        int removedPkgIdApproval=0;
                        // The older package ids to take out of this group, as gathered by
                        // getPublishedGroupIDs.
                        ArrayList toRemovePkgIds = (ArrayList)publishedGroupMap.get(groupId);
                        for(int i = 0; i < addedPkgList.size(); i++) {
                            HashMap map = (HashMap) addedPkgList.get(i);
                            Long pkgId = Long.valueOf(map.get("packageId").toString());
                            if (map.get("packageApproval") != null) {
                            packageApproval = (int) map.get("packageApproval");
                            if (packageApproval == 1){
                            finalpackageApproval=1;
                            logger.log(Level.INFO,"Old version of Package id is published with approval in this group : "+pkgId+" : "+finalpackageApproval);
                            }
                            }
                            // Every package whose id is in the replace list is taken out of the
                            // group's list. A package with no packageApproval value counts as
                            // approval 0.
                            if(toRemovePkgIds.contains(pkgId))
                            {
                                // If several packages are removed, only the last one's approval is
                                // kept and later passed on to the new package.
                                removedPkgIdApproval = (map.get("packageApproval") != null) ? (int) map.get("packageApproval") : 0;
                                addedPkgList.remove(i);
                                // the next element has shifted into index i
                                i--;
                            }
                        }
                        logger.log(Level.INFO,"Packages list for the Groupid with the replaced package id : "+addedPkgList);
                		// The new package is appended after the remaining ones with the
                		// carried-over approval; with an old package at approval 1 removed, the
                		// new one is added with approval 1, and with none removed it gets 0.
                		addedPkgList.add(handler.getPkgDetailsForAutomation(Long.valueOf(latestPkgIDtoUpgrade),removedPkgIdApproval));
                        // The remaining and new packages are serialized into the JSON string the
                        // publish call reads.
                        String selectedPackagesIds = getSelectedPkgIdDetailsForPublish(addedPkgList);
		
                         Properties props = new Properties();
                         props.put("selectedPackagesIds", selectedPackagesIds);
                		 props.put("GROUP_RESOURCE_ID", groupId);
                         Hashtable cgProps = CustomGroupingHandler.getResourceProperties(groupId);
                         // GROUP_TYPE from the group's resource properties is passed through as
                         // the publish type.
                         int publishType = (int) cgProps.get("GROUP_TYPE");
		                 props.put("publishType", publishType);
                		 props.put("pkgCount", addedPkgList.size());
                		 Integer group_category = (Integer)cgProps.get("GROUP_CATEGORY");
                		 // The environment type is derived from the group category: 1 or 5 gives
                		 // 11, 2 gives 12, and any other category, such as 3, keeps 10.
                		 int environmentType=10;
                		 if((group_category == 1) || (group_category == 5)){
                			 environmentType =11;
                		 }
                		 else if(group_category == 2){
                			 environmentType =12;
                		 }
                		 props.put("includeValue", cgProps.get("NAME"));
                		 props.put("environmentType", environmentType);
                		 props.put("includeValueDN", groupId.toString());
                		 props.put("environmentValue", cgProps.get("DOMAIN_NAME"));
                         
                		 String groupName = (String)cgProps.get("NAME");
                		 props.put("GROUP_NAME", groupName);
                		 props.put("Is_AsynTask", true);
                         // MODIFY_COLLECTION asks the publish handler to change the group's
                         // existing collection, identified by COLLECTION_ID, rather than create a
                         // new one.
                         props.put("COLLECTION_ID", handler.getCollectionIdforCG(groupId));
   				         props.put("MODIFY_COLLECTION", true);
                         // Added last, so any caller attribute with the same key as one set above
                         // replaces it.
                         props.putAll(requestAttributes);
			
                        logger.log(Level.INFO,"Into automatic publishing the upgraded Packages to the Group");
                		String groupNameModified = handler.autoPublishUpgradePackageToGroups(props);
                		String i18nkey = "dc.sd.swpackage.new_group_modified_withCount";
                		// Event remark arguments are joined with "@@@", giving for example
                		// "Sales@@@3" for group Sales with three packages after the swap.
                		String remarksArgs = groupName + "@@@" + addedPkgList.size();
                		// Each republished group adds one event, 602, attributed to DC-SYSTEM-USER
                		// for the request's customer.
                		DCEventLogUtil.getInstance().addEvent(602, "DC-SYSTEM-USER", null, i18nkey, remarksArgs, false, (Long)requestAttributes.get("CUSTOMER_ID"));
                		logger.log(Level.INFO,"Group has been modified with the automatically created package"+groupNameModified);
                }
            }                  
			
		
		}
		catch (Exception ex) {
			logger.log(Level.WARNING,"Exception while checking and updating the Published group :", ex);
		}
		
	}


	/**
	 * Produces a string such as {"packagesDetails":[{"pacakgeId":12,"isApprovalRequired":1}]}, one
	 * object per map in list order; the key names are read by the publish side and must stay as
	 * written.
	 */
	public String getSelectedPkgIdDetailsForPublish(ArrayList addedPkgList) {

		String selectedPackagesIds = "";
		try {
			JSONArray  jsonArray = new JSONArray();
			JSONObject groupActions = new JSONObject();
			for (int i = 0; i < addedPkgList.size(); i++) {
				HashMap map = (HashMap) addedPkgList.get(i);
				JSONObject  jsonPro = new JSONObject();
				jsonPro.put("pacakgeId", map.get("packageId"));
				// org.json skips a null value, so a package with no "packageApproval" gets an
				// object without "isApprovalRequired".
				jsonPro.put("isApprovalRequired", map.get("packageApproval"));
				jsonArray.put(jsonPro);	
			}
			groupActions.put("packagesDetails", jsonArray);  
			selectedPackagesIds = groupActions.toString(); 
	             			
		}
		 catch (JSONException ex) {
	            logger.log(Level.WARNING,"Exception occured while getSelectedPkgIdDetailsForPublish", ex);
	     }
		// Empty string when JSON building fails.
		return selectedPackagesIds;	
	}


	/**
	 * Builds group id to older package id lists for the given patch ids; patches with no created
	 * package or no publication add nothing, and a failure midway returns whatever was gathered so
	 * far.
	 */
	public Hashtable getPublishedGroupIDs(ArrayList supersededByLatestPatchList) {

		List affectedGroupList = new ArrayList();
		 ArrayList affectedCollnList = new ArrayList();	
         Hashtable groupMap = new Hashtable();
		 SWPackageUtil util = SWPackageUtil.getInstance();
		 SWPublishPkgHandler  publishhandler = new SWPublishPkgHandler();
		try
		{
            logger.log(Level.INFO,"-- Getting the Published Group Ids of the Older version --");
			for(int i=0;i<supersededByLatestPatchList.size();i++)
			{                      
				 // Both lists are recreated for each patch, so groups from one package never carry
				 // over to the next.
				 affectedCollnList = new ArrayList();
				 affectedGroupList = new ArrayList();
				long patchId = (Long) supersededByLatestPatchList.get(i);
				// Checked first so the package id lookup only runs for patches that have a
				// package.
				boolean isPkgCreated = isPkgCreatedFromPatchId(patchId);
                if(isPkgCreated){
				long packageID = util.getPackageIDFromPatchID(patchId);
				logger.log(Level.INFO,"Patch ID and the Corresponding Package ID : "+patchId +" and : "+ packageID);
                // The second argument true is passed through to the publish lookup; an empty
                // result means the package is not published.
                DataObject pkgPublishedDO = publishhandler.isPkgPublished(packageID,true);
                boolean isPackagePublished= !pkgPublishedDO.isEmpty();
                logger.log(Level.INFO,"Is this package Id is Published : "+isPackagePublished);	
				if(isPackagePublished){
                
				affectedCollnList = publishhandler.getAssociatedCollectionIdsList(packageID);
				affectedGroupList = publishhandler.getCGIdsForCollectionIdList(affectedCollnList);
                logger.log(Level.INFO,"Published for the GroupIds : "+affectedGroupList+" with Collection id's : "+affectedCollnList);				
				// LinkedHashSet drops repeated group ids while keeping their order, so a package
				// published to group 7 through two collections is recorded once for 7.
				Set s = new LinkedHashSet(affectedGroupList);
				List publishedDistinctGroupList = new ArrayList();
				publishedDistinctGroupList.addAll(s);
                for (int j=0;j<publishedDistinctGroupList.size();j++)
                {
                    // An existing list for the group is extended in place; otherwise a new
                    // one-element list is stored, so for packages 40 and 41 both on group 7 the
                    // entry becomes 7 -> [40, 41].
                    if(groupMap.containsKey(publishedDistinctGroupList.get(j)))
                    {
                        ArrayList pkgValue = (ArrayList)groupMap.get(publishedDistinctGroupList.get(j));
                        pkgValue.add(packageID);
                        groupMap.put(publishedDistinctGroupList.get(j), pkgValue);
                    }
                    else
                    {
                        ArrayList packValue = new ArrayList();
                        packValue.add(packageID);
                        groupMap.put(publishedDistinctGroupList.get(j), packValue);
                    }
					
                }                
                             
				}else{
                logger.log(Level.INFO,"As this package is not published to any group, so returning.");
                }
             }
            }
		
		}
		catch (Exception ex) {
			logger.log(Level.WARNING,"Exception occured in getting published group ids of the superseded by patch ids : ", ex);
		}
		return groupMap;
		
	}


	/**
	 * A patch counts as having a package when any SWPackageToPatchRel row refers to it; false also
	 * on a failed read.
	 */
	private boolean isPkgCreatedFromPatchId(long patchID) {

      boolean isPkgCreated  = false;
      try
        {
            Criteria cri = new Criteria(Column.getColumn("SWPackageToPatchRel", "PATCHID"), patchID, QueryConstants.EQUAL);
            DataObject patchDO = SyMUtil.getPersistence().get("SWPackageToPatchRel", cri);
            if (!patchDO.isEmpty())
            {   
                isPkgCreated = true;  
                logger.log(Level.INFO,"Is Package has been created from this PatchID : "+patchID+" : "+isPkgCreated);  
            } else logger.log(Level.FINE,"Package has not been created from this PatchID");     
        }
        catch (Exception ex) {
			logger.log(Level.WARNING,"Exception occured in isHasLatest....", ex);
		}
		return isPkgCreated;
    }


	public ArrayList getSupersededPatchIds(long latestPatchID) {
		
		ArrayList supersededPatchidList = new ArrayList();
		try
		{
		    // Rows name the latest patch in SUPERSEDEDPATCHID and an older patch in PATCHID, so
		    // this selects every older patch replaced by latestPatchID.
		    Criteria cri = new Criteria(Column.getColumn("SupersededByLatestPatch", "SUPERSEDEDPATCHID"), latestPatchID, QueryConstants.EQUAL);
            DataObject patchDO = SyMUtil.getPersistence().get("SupersededByLatestPatch", cri); 
            // Sorting happens in memory on the fetched DataObject before its rows are read, so the
            // list is in ascending PATCHID order.
            patchDO.sortRows("SupersededByLatestPatch" , new SortColumn[]{new SortColumn(Column.getColumn("SupersededByLatestPatch","PATCHID"), true)});
            if (!patchDO.isEmpty())
            {
                Iterator iter = patchDO.getRows("SupersededByLatestPatch");
                while (iter.hasNext())
                {
                   Row patchRow = (Row) iter.next();
                   supersededPatchidList.add(patchRow.get("PATCHID"));
                }
               logger.log(Level.INFO,"Older versions patchids list of the latest Patch id that to be upgraded : "+supersededPatchidList);
            }
            else logger.log(Level.INFO,"No older versions of Patch Ids found for this latest patch id");
        }
		catch (Exception ex)
        {
            logger.log(Level.WARNING,"Exception occured in getting supersededby patch ids....", ex);
        }
        return supersededPatchidList;
    }

    /**
     * Counts PackageToSoftwareRel rows for one software through a direct query; 0 when there are
     * none or the query fails.
     */
    public int getPkgCountForSoftware(Long softwareId) {
        int packageCount = 0;
        Connection connection = null;
        DataSet ds = null;
        try {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            SelectQuery pkgCountQuery = new SelectQueryImpl(Table.getTable("PackageToSoftwareRel"));
            // The count is taken over PACKAGE_ID and read back below by that column name.
            pkgCountQuery.addSelectColumn(Column.getColumn("PackageToSoftwareRel", "PACKAGE_ID").count());
            pkgCountQuery.addSelectColumn(Column.getColumn("PackageToSoftwareRel", "SOFTWARE_ID"));
            pkgCountQuery.setCriteria(new Criteria(Column.getColumn("PackageToSoftwareRel", "SOFTWARE_ID"), softwareId, QueryConstants.EQUAL));
            List groupList = new ArrayList();
            groupList.add(new Column("PackageToSoftwareRel", "SOFTWARE_ID"));
            // Grouping by SOFTWARE_ID with a criteria on a single id leaves at most one row, so
            // the loop ends with that row's count.
            pkgCountQuery.setGroupByClause(new GroupByClause(groupList));
            // The connection and DataSet are opened here and closed in the finally block, also
            // when the query throws.
            connection = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(pkgCountQuery, connection);
            while(ds.next()) {
                packageCount = (int)ds.getValue("PACKAGE_ID");
            }
            ds.close();
        } catch (Exception e) {
            logger.log(Level.WARNING,"Caught exception while getting automatic collection updated time", e);
        }finally{
            if(ds!=null){
                try {
                    ds.close();
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception in Closing the DataSet ",e);
                }
            }
            if(connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                    logger.log(Level.WARNING,"Caught exception while closing connection", e);
                }
            }
        }
        return packageCount;
    }

    public String getCustomGroupNameByCGId(Long groupId) {
        // Empty string is returned when no Resource row has this id or the read fails.
        String groupName = "";
        try {
            Criteria groupIdCri = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"),groupId,QueryConstants.EQUAL);
            DataObject dObj = SyMUtil.getPersistence().get("Resource",groupIdCri);
            if(!dObj.isEmpty()){
                // The first NAME value of the matching Resource rows is used.
                groupName = (String) dObj.getFirstValue("Resource","NAME" );
            }
        } catch (Exception e) {
            logger.log(Level.WARNING,"Caught exception while closing connection", e);
        }
        return groupName;
    }
}
