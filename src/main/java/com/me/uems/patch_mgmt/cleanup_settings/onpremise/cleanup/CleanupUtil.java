/*
 * Cleans the server's patch store on disk together with the database rows that describe it.
 * patchStoreCleanup is the entry point: once the last patch database update succeeded, it runs, in
 * order, a size-limit alert, superseded-patch cleanup, period-based cleanup followed by Linux
 * dependency cleanup, network firmware cleanup on VMP builds, and removal of failed dependency
 * packages. The selector methods build framework queries and return "patchId_languageId" keys that
 * go to PatchStoreCleanupUtil.cleanupPatches; deletePatchesFromServerStore accepts the same key
 * form, and deleteStoredPatches removes a binary only when no other store row still points at it.
 * The remaining methods measure the store directory and check that a configured store path is not
 * inside the server or a system folder.
 */
package com.me.uems.patch_mgmt.cleanup_settings.onpremise.cleanup;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.patch.util.DownloadUtil;
import com.adventnet.sym.server.patch.util.PatchHandler;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.AgentSettingsUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.vulnerability.core.NetworkDevicesUtil;
import com.me.dcop.patch.util.PatchDownloadUtils;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.eventlog.EventConstant;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.uems.patch_mgmt.cleanup_settings.util.PatchCleanupSettingsUtil;
import com.me.uems.patch_mgmt.cleanup_settings.util.PatchStoreCleanupUtil;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;
import com.me.uems.patch_mgmt.upload.util.PatchUploadUtil;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class CleanupUtil {
    
    /**
     * Captured once in the constructor; updatePatchStoreDirSize skips measuring while it is true.
     */
    private Boolean isDirectDownloadEnabled = Boolean.FALSE;
    
    /**
     * Loaded at construction. MAX_SPACE_LIMIT and DELETE_PATCHES_BY_PERIOD are read from here as
     * strings and parsed with Integer.parseInt, so a missing or non-numeric value throws
     * NumberFormatException in the calling method.
     */
    public Properties cleanupSettings = null;
    
    private Logger logger = Logger.getLogger("PatchManagementLogger");
    
    
    /**
     * Private, so getInstance is the only way to obtain an object, and each object reads the
     * direct-download flag and the cleanup settings at creation.
     */
    private CleanupUtil () {
         
    isDirectDownloadEnabled = PatchUtil.getInstance().isDSDirectDownloadEnabled();
    cleanupSettings =  PatchCleanupSettingsUtil.getPatchCleanupSettings();  
    }
	
	/**
	 * Builds a new object on every call, so every caller sees freshly read settings and no state
	 * is shared between calls.
	 */
	public static CleanupUtil getInstance() {
		return new CleanupUtil();
	}
    
	public void patchStoreCleanup(){
        Long startTime = System.currentTimeMillis();
        logger.log(Level.INFO,"********** Patch Store Cleanup Task is invoked at "+startTime+" **********");
        try {
            // The whole cleanup runs only when this report parameter equals dc.common.SUCCESS,
            // ignoring case; null or any other value just logs and ends the task.
            String dbUpdateStatus = PatchUtil.getInstance().getPatchReportParameter("LAST_UPDATE_STATUS");
            if ( dbUpdateStatus != null && dbUpdateStatus.equalsIgnoreCase("dc.common.SUCCESS")){
                // Settings are read again into a local that shadows the field; the three flags
                // below come from this copy, while isServerPatchStoreSizeExceeded uses the copy
                // loaded at construction.
                Properties cleanupSettings = PatchCleanupSettingsUtil.getPatchCleanupSettings();
                logger.log(Level.INFO, "Configured Patch Store Cleanup Task Details ::"+cleanupSettings);

                // Boolean.valueOf yields false for null or for anything other than "true" ignoring
                // case, so a missing setting turns its step off.
                Boolean NOTIFY_SPACE = Boolean.valueOf ( cleanupSettings.getProperty("NOTIFY_IF_SPACE_EXCEED") );
                Boolean SUPERSEDE_CLEANUP = Boolean.valueOf ( cleanupSettings.getProperty("SUPERSEDE_CLEANUP")  );
                Boolean DELETE_NOT_REQUIRED_PATCHES = Boolean.valueOf ( cleanupSettings.getProperty("DELETE_NOT_REQUIRED_PATCHES") );

                // The size alert needs the notify flag and direct download turned off, the same
                // condition under which updatePatchStoreDirSize measures the store.
                if ( NOTIFY_SPACE && !PatchUtil.getInstance().isDSDirectDownloadEnabled() ){
                    Boolean isSizeExceeded = isServerPatchStoreSizeExceeded();
                    if ( isSizeExceeded ){
                        // The limit is parsed and the store measured again so the alert carries
                        // the limit with a " GB" suffix, such as "50 GB", next to the measured
                        // display size.
                        Integer MAX_SPACE_LIMIT = Integer.parseInt( cleanupSettings.getProperty("MAX_SPACE_LIMIT") );
                        String storeSize = getStoreDirSize( getStoreFullPath() );
                        Properties mailProps = new Properties();
                        mailProps.put("LimitSpecified", MAX_SPACE_LIMIT+ " GB");
                        mailProps.put("CurrentSize", storeSize);                
                        mailProps = PatchStoreCleanupUtil.getInstance().constructStoreCleanupMailProps( mailProps );
                        SyMUtil.getInstance().sendMail(mailProps);
                        PatchUtil.getInstance().sendMobileNotification(mailProps);
                    }
                }

                // Superseded cleanup
                if( SUPERSEDE_CLEANUP ){
                    ArrayList patchDetails = getSuperceededPatchesToCleanup();
                    PatchStoreCleanupUtil.getInstance().cleanupPatches( patchDetails, null );
                }

                // Time based cleanup
                if ( DELETE_NOT_REQUIRED_PATCHES ){
                    // Period-based cleanup; the Linux dependency step runs only under this same
                    // flag and after the patch keys have been handed over.
                    ArrayList patchDetails = getPatchesToBeDeleted();
                    PatchStoreCleanupUtil.getInstance().cleanupPatches( patchDetails,  null);
					 cleanupLinuxDepPatchesFromServerStore();
                }
                
                // VMP builds only: expired uploaded network patches are deleted once for each
                // customer id in the database, each call getting the same id list under the key
                // fileIds and the system user as actor.
                if(CustomerInfoUtil.isVMPProduct())
                {
                	List expNWPatches = NetworkDevicesUtil.getInstance().getExpiredUploadedPatches();
                
                	Map configFieldsMap = new HashMap();
                	configFieldsMap.put("fileIds", expNWPatches);
                	
                	Long[] customerIds = CustomerInfoUtil.getInstance().getCustomerIdsFromDB(); 
					// A null or empty customer array skips the firmware deletion.
					if(customerIds != null && customerIds.length > 0) {
						for(Long customerID : customerIds) {	
								NetworkDevicesUtil.getInstance().deleteFirmwarePatches(customerID, DMUserHandler.getUserID(EventConstant.DC_SYSTEM_USER),configFieldsMap );
							}
                	}
                }

                PatchStoreCleanupUtil.getInstance().deletedPatchesDataCleanup();
				
				// getSupersededDependencyPackages returns null when nothing matches or the query
				// fails, and deletePackageDetails returns at once for null or an empty list.
				List<Long> downloadFailedPkg = getSupersededDependencyPackages();
				deletePackageDetails(downloadFailedPkg);
            }else{
                logger.log(Level.INFO,"Last Patch DB Update is not success");
            }
        }
        catch(Exception ex) {
            logger.log(Level.WARNING, "Caught exception while executing EventLog Cleanup Task.", ex);
        }
		Long endTime = System.currentTimeMillis();
		logger.log(Level.INFO,"********** Patch Store Cleanup Task is completed at "+endTime+" **********");
    }
   
    /**
     * Parses the display string from getStoreDirSize, taken as a number, a space and a unit. Only
     * a GB reading is compared: the number is truncated to int and checked against
     * MAX_SPACE_LIMIT, so "12.7 GB" with a limit of 12 gives 12 <= 12 and true, while a limit of
     * 13 gives false. Any other unit returns false.
     */
    public boolean isServerPatchStoreSizeExceeded() throws Exception
    {
        Integer MAX_SPACE_LIMIT = Integer.parseInt( cleanupSettings.getProperty("MAX_SPACE_LIMIT") );
        String storeSize = getStoreDirSize( getStoreFullPath() );

        String [] tempArray = storeSize.split(" ");
        Double tempStore =new Double (tempArray[0]);
        int  currentStoresize = tempStore.intValue();

        if( tempArray[1].equals("GB") && MAX_SPACE_LIMIT <= currentStoresize )
        {
          return true;
        }
      return false;
    }

    /**
     * Sums the sizes of all files below storeDir with Commons IO sizeOfDirectory, which throws
     * IllegalArgumentException when the path is missing or not a directory, then formats the byte
     * count for display through PatchUtil.
     */
    public String getStoreDirSize(String storeDir){
        long size = FileUtils.sizeOfDirectory( new File(storeDir));
        String storeSize = PatchUtil.getInstance().byteCountToDisplaySize(size);
        return storeSize;   
        }
    
    /**
     * Saves the current display size of the store under the PATCH_STORE_DIR_SIZE parameter;
     * nothing is measured when direct download was enabled at construction, and any failure is
     * only logged.
     */
    public void updatePatchStoreDirSize(){
      try { 
          if (!isDirectDownloadEnabled ){
              String storePath = getStoreFullPath();
              String storeSize = getStoreDirSize(storePath);
              logger.log(Level.FINEST,"Patch Store Dir Size :"+storeSize+", Patch Store Location Path : "+storePath);
              SyMUtil.getInstance();
              SyMUtil.updateSyMParameter("PATCH_STORE_DIR_SIZE",storeSize);
          }
      }catch(Exception e){
          logger.log(Level.WARNING,"Caught exception while updating patch store dir size",e);
         }
      }
    
    /**
     * Returns the storedir parameter, resolving a value that starts with ".." against the parent
     * of the working directory. With a working directory of /opt/server/bin and storedir
     * ../webapps/store, the parent /opt/server is joined with /webapps/store, giving
     * /opt/server/webapps/store. If getCanonicalPath fails, the unresolved value is returned.
     */
    public String getStoreFullPath(){
        String storePath = SyMUtil.getSyMParameter("storedir");
        if(storePath.startsWith("..")){  //relative store path, resolved against the parent of the working directory
            String path ="";
            try{
                File f = new File(".");  
                path =  f.getCanonicalPath();
                File f1 = new File(path);
                path = f1.getParent();
                // replaceFirst takes a regular expression, but since the string starts with "..",
                // the first match is exactly those two leading characters.
                storePath = storePath.replaceFirst("..", "");
                path = path + storePath;
                storePath = path;
            }catch(Exception e){
               logger.log(Level.WARNING,"Exception in getStoreFullPath method: ", e);
            }
        }
        return storePath;
    }
    
    
    /**
     * Logs and returns the keys from getCompleteSupersededPatches; the result is never null,
     * because that method creates its list before any query work.
     */
    public ArrayList getSuperceededPatchesToCleanup() throws Exception
    {  
          ArrayList patchDetails = getCompleteSupersededPatches();
          logger.log(Level.INFO," Patch Store Cleanup, Superseded Patches List  :: "+patchDetails);     
        
          return patchDetails;
    }
  
    /**
     * Gathers "patchId_languageId" keys for store entries whose DOWNLOAD_TIME passes the period
     * criterion, plus their stale dependencies. The cutoff is now minus DELETE_PATCHES_BY_PERIOD
     * calendar months in epoch milliseconds: a period of 3 moves it back three months, and 0 makes
     * it the current instant. Two queries fill the list, then getOldDependencyPatches adds
     * dependency keys for every patch id gathered.
     */
    public ArrayList getPatchesToBeDeleted() throws Exception
    {
          Calendar now = Calendar.getInstance();
          Integer DELETE_PATCHES_BY_PERIOD = Integer.parseInt( cleanupSettings.getProperty("DELETE_PATCHES_BY_PERIOD") );
          now.add(Calendar.MONTH,  -DELETE_PATCHES_BY_PERIOD);
          long cleanupBefore = now.getTimeInMillis();
          
        
          Criteria cleanupCri = getTimeBasedStoreCleanupCri(cleanupBefore);
          // timeCrit keeps the bare period criterion for reuse, because cleanupCri is reassigned
          // below with the status, dependency and package conditions added.
          Criteria timeCrit = cleanupCri;

          //highest ScopeAffPatchStatus status per patch, used as a derived table in the joins below
	  SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ScopeAffPatchStatus"));
	  subQuery.addSelectColumn(Column.getColumn("ScopeAffPatchStatus", "PATCH_ID", "PATCH_ID"));
	  Column statusIdMax = Column.getColumn("ScopeAffPatchStatus", "STATUS_ID").maximum();
	  statusIdMax.setColumnAlias("STATUS_ID");
	  subQuery.addSelectColumn(statusIdMax);
		List grpByElements = new ArrayList();
		grpByElements.add(new Column("ScopeAffPatchStatus", "PATCH_ID"));
	  	subQuery.setGroupByClause(new GroupByClause(grpByElements));
	  
	  String sapStatusDerivedTable = "ScopeAffPatchStatusSubQuery";
	  // The grouped query is wrapped as a derived table under this alias, so its STATUS_ID can be
	  // joined to PatchStoreLocation by patch id and filtered on.
	  DerivedTable sapDerivedTable = new DerivedTable(sapStatusDerivedTable, subQuery);
	  
	  SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchStoreLocation")); 
          selectQuery.addSelectColumn(Column.getColumn("PatchStoreLocation", "PATCHID"));
          selectQuery.addSelectColumn(Column.getColumn("PatchStoreLocation", "LANGUAGEID"));
          selectQuery.addSelectColumn(Column.getColumn(sapStatusDerivedTable, "STATUS_ID"));
          Join sapsJoin =  new Join(Table.getTable("PatchStoreLocation"), sapDerivedTable, new String[] { "PATCHID" },
                  new String[] { "PATCH_ID" }, 1);
          selectQuery.addJoin(sapsJoin);

          Join pdJoin =  new Join("PatchStoreLocation", "PatchDependencies", new String[]{ "PATCHID"}, new String[]{ "DEPENDENCYPATCHID"}, 1);
          selectQuery.addJoin(pdJoin);
          Join pkgJoin =  new Join("PatchStoreLocation", "SWPackageToPatchRel", new String[]{ "PATCHID"}, new String[]{ "PATCHID"}, 1);
          selectQuery.addJoin(pkgJoin);

          // The status filter matches the patch's highest ScopeAffPatchStatus value against 201,
          // or accepts a null derived STATUS_ID, which happens when the patch had no status row to
          // join.
          Criteria statusCri = new Criteria(Column.getColumn(sapStatusDerivedTable, "STATUS_ID"), Integer.valueOf(201), 0);  
          Criteria sapsStatusCriteria = new Criteria(Column.getColumn(sapStatusDerivedTable, "STATUS_ID"), null, 0);
          // pkgCri and pdPatchCriteria match rows where the joined column is null, that is, store
          // entries with no SWPackageToPatchRel link and not named by any PatchDependencies row as
          // its DEPENDENCYPATCHID.
          Criteria pkgCri = new Criteria(Column.getColumn("SWPackageToPatchRel", "PATCHID"), null, 0);
          statusCri = statusCri.or(sapsStatusCriteria);
          Criteria pdPatchCriteria = new Criteria(Column.getColumn("PatchDependencies", "DEPENDENCYPATCHID"), null, 0 );
          // First query: in-period entries that pass the status filter and are neither another
          // patch's dependency nor linked to a software package, read as distinct rows.
          cleanupCri = cleanupCri.and(statusCri).and(pdPatchCriteria).and(pkgCri);
          selectQuery.setCriteria(cleanupCri);
		  selectQuery.setDistinct(true);
		  
		  // Run now but read only after the second query below, so its keys are appended last.
		  DMDataSetWrapper dataSet = DMDataSetWrapper.executeQuery(selectQuery);
          ArrayList cleanupPatches = new ArrayList();
          ArrayList cleanupPatchesList = new ArrayList();
		  
		  //Patches within the cleanup period; their dependency-type entries are added to the cleanup list
		  
		    SelectQuery Query = new SelectQueryImpl(Table.getTable("PatchStoreLocation")); 
            Query.addSelectColumn(Column.getColumn("PatchStoreLocation", "PATCHID"));
            Query.addSelectColumn(Column.getColumn("PatchStoreLocation", "LANGUAGEID"));
            Query.addJoin(sapsJoin);
            Query.addJoin(pdJoin);
            Query.addJoin(pkgJoin);
			Query.setCriteria(timeCrit);
			Query.setDistinct(true);
			
			DMDataSetWrapper dob = DMDataSetWrapper.executeQuery(Query);
			ArrayList Patchids = new ArrayList();
			
				if(dob != null) {
						// Patchids collects each in-period patch id, once per language row, and
						// becomes the value list for the PatchDependencies.PATCHID filter below.
						while (dob.next()) {
							long patchId = (long) dob.getValue("PATCHID");
							Patchids.add(patchId);
							}
						
						Criteria pddCriteria = new Criteria(Column.getColumn("PatchDependencies", "PATCHID"), Patchids.toArray(), 8 );
						Criteria dependencyCriteria = new Criteria(Column.getColumn("PatchDependencies", "DEPENDENCY_TYPE"),"1", 0);
						Criteria pddDepCriteria = pddCriteria.and(dependencyCriteria);
						// Second pass: period, status filter and package filter, plus either a
						// PatchDependencies row whose main PATCHID is an in-period id with
						// DEPENDENCY_TYPE "1", or no dependency row at all. An entry that is a
						// dependency of an in-period patch can therefore qualify here even though
						// the first query excludes it.
						Query.setCriteria(timeCrit.and(statusCri).and(pddDepCriteria.or(pdPatchCriteria)).and(pkgCri));
						
						dob = DMDataSetWrapper.executeQuery(Query);
						
						// Keys from this pass go in first, and the first query can add the same
						// key again, since neither list is de-duplicated.
						while (dob.next()) {
							
							long patchId = (long) dob.getValue("PATCHID");
							// The casts expect PATCHID as a Long and LANGUAGEID as an Integer;
							// patch 1024 in language 1 becomes the key "1024_1".
							int languageId = (int) dob.getValue("LANGUAGEID");
                                           
							cleanupPatches.add(patchId+"_"+languageId);
							cleanupPatchesList.add(patchId);
							}
							
							

						
				}
          if(dataSet != null) {
	          while (dataSet.next()) {
	              long patchId = (long) dataSet.getValue("PATCHID");
	              int languageId = (int) dataSet.getValue("LANGUAGEID");
                cleanupPatches.add(patchId+"_"+languageId);
                cleanupPatchesList.add(patchId);
                }
          }		  
           // cleanupPatches is never null at this point, so the size test alone decides;
           // getOldDependencyPatches gets timeCrit, so only dependencies inside the same period
           // are added.
           if (cleanupPatches != null && cleanupPatches.size() != 0) {
               ArrayList dependencyPatchesList = getOldDependencyPatches(cleanupPatchesList, timeCrit);
               cleanupPatches.addAll(dependencyPatchesList);
           }
          logger.log(Level.INFO,"Patches to be cleaned: "+cleanupPatches);
          return cleanupPatches;
    }
	
    /**
     * Used to cleanup Linux Dependency patch from serverstore 
     * when Linux settings are enabled, using the configured cleanup period.
     */
	
	public void cleanupLinuxDepPatchesFromServerStore() throws Exception
    {  
			Integer DELETE_PATCHES_BY_PERIOD = Integer.parseInt( cleanupSettings.getProperty("DELETE_PATCHES_BY_PERIOD") );
			Calendar now = Calendar.getInstance();
			// Same month-based cutoff as getPatchesToBeDeleted; getTimeBasedStoreDepCleanupCri
			// turns it into seconds for PackageDownloadStatus.
			now.add(Calendar.MONTH,  -DELETE_PATCHES_BY_PERIOD);
			long cleanupBefore = now.getTimeInMillis();
			Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
			AgentSettingsUtil agentSettingsUtil = new AgentSettingsUtil();
			// The Linux setting is read from the agent settings cache for the current customer id
			// and must be the exact string "true"; any other value skips dependency cleanup.
			String isLinuxEnabled = agentSettingsUtil.getLinuxSettingsfromCache(customerID);
			if (isLinuxEnabled.equals("true")){
				logger.log(Level.INFO,"Linux Dependency patch cleanup begins");
				Criteria depCleanupCri = getTimeBasedStoreDepCleanupCri(cleanupBefore);
				depCritBasedStoreCleanup(depCleanupCri);
			}
		}
	 /**
     * Actual method to cleanup from store
     * @param cleanupCri   Criteria on patch import date basis.
     */
	 public void depCritBasedStoreCleanup(Criteria cleanupCri){
        try{
          Long affDepPatchesAry[] = null;
          //Gets a list of affected patches from DB
          ArrayList affDepPatches = getAffDependencyPatchList();

          //Execute cleanup only when there are affected patches to be retained/filtered
           if (affDepPatches.size() > 0) {
          // The affected package ids become the array for availableCri; when that list is empty,
          // nothing is deleted and only a log line is written.
          affDepPatchesAry = (Long[]) affDepPatches.toArray(new Long[affDepPatches.size()]);
          SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PackageDownloadStatus")); 
          // The joins tie each download status row to its patch relation, package info, per-scope
          // patch status and customer scope, and PackageInfo.PACKAGE_ID is the value collected.
          Join join1 =  new Join("PackageDownloadStatus", "PatchToPackageRel", new String[]{ "PACKAGE_ID"}, new String[]{ "PACKAGE_ID"}, 2);
          selectQuery.addJoin(join1);
          Join join2 =  new Join("PackageDownloadStatus", "PackageInfo", new String[]{ "PACKAGE_ID"}, new String[]{ "PACKAGE_ID"}, 2);
          selectQuery.addJoin(join2);
          Join join3 =  new Join("PatchToPackageRel", "ScopeAffPatchStatus", new String[]{ "PATCH_ID"}, new String[]{ "PATCH_ID"}, 1);
          selectQuery.addJoin(join3);
          selectQuery.addJoin(new Join("ScopeAffPatchStatus","CustomerScopeRel",new String[]{ "SUMMARY_SCOPE_ID"},new String[]{ "SUMMARY_SCOPE_ID"},1));
          selectQuery.addSelectColumn(Column.getColumn("PackageInfo", "PACKAGE_ID"));
          selectQuery.addSelectColumn(Column.getColumn("PackageInfo", "PACKAGE_NAME"));        
          // Candidates share download status 222 with the packages gathered by
          // getAffDependencyPatchList, and those gathered packages are then skipped through
          // availableCri.
          Criteria dloadStatusCrit = new Criteria(Column.getColumn("PackageDownloadStatus", "STATUS_ID"), Integer.valueOf(222), 0);  
                //Skip entries listed by getAffDependencyPatchList.
            Criteria availableCri = new Criteria(Column.getColumn("PackageInfo", "PACKAGE_ID"), affDepPatchesAry, 9);

            selectQuery.setCriteria(cleanupCri.and(dloadStatusCrit).and(availableCri));
            selectQuery.setDistinct(true);
            DataObject dobj = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().get(selectQuery);
            ArrayList cleanupPatches = new ArrayList();
            if (!dobj.isEmpty()) {
                Iterator rows = dobj.getRows("PackageInfo");
                while (rows.hasNext()) {
                        Row row = (Row) rows.next();
                        long packageId = (long) row.get("PACKAGE_ID");
                        cleanupPatches.add(packageId);
                    }
            }
            if (cleanupPatches != null && cleanupPatches.size() != 0) {
				logger.log(Level.INFO,"Below dependency patches  removing from store :: " + cleanupPatches);
				// All selected package ids go to DownloadUtil.deleteDependenciesForPackID in one
				// call.
				Long[] depeList = (Long[]) cleanupPatches.toArray(new Long[cleanupPatches.size()]);
				DownloadUtil dUtil = new DownloadUtil();
				dUtil.deleteDependenciesForPackID(depeList);
            }               
          }else{
           logger.log(Level.INFO,"Affected Dependency patch list is empty :: ");
          }
        }catch(DataAccessException ex){
          // DataAccessException is logged at SEVERE under the PatchUtil logger name with no
          // message; other exceptions reach the caller.
          Logger.getLogger(PatchUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
      }

    /**
     * Actual method to delete patches from store
     * @param patchIds   Patches to delete, as "patchId_languageId" strings or maps with PATCHID and LANGUAGEID.
     */
	public void deletePatchesFromServerStore( ArrayList patchIds ){
        try{
            long startTime = System.currentTimeMillis();
            ArrayList<Long> deletedPatchIds = new ArrayList<Long>(); 
            // Each item runs in its own try, so a malformed key or a failed deletion is logged and
            // the loop moves on to the next item.
            for(int i=0;i<patchIds.size();i++){
                try{
                long patchID;
                int langId;
                // Map items carry PATCHID and LANGUAGEID as strings; every other item must be a
                // "patchId_languageId" string, so "1024_1" splits into patch 1024 and language 1.
                if(patchIds.get(i) instanceof HashMap){
                    HashMap hash = (HashMap)patchIds.get(i);
                    patchID = Long.parseLong((String)hash.get("PATCHID"));
                    langId = Integer.parseInt((String)hash.get("LANGUAGEID"));
                }else{
                String patchValue = (String)patchIds.get(i);
                String[] patchVal = patchValue.split("_");
                patchID = Long.parseLong(patchVal[0]);
                langId = Integer.parseInt(patchVal[1]);
                }
                logger.log(Level.INFO,"Deleting Patch ::"+patchID+" with langId as ::"+langId);
                DownloadUtil dUtil = new DownloadUtil();
                // For patches with PM patch actions, the patch's folder under the server logs
                // directory goes first: a server.home of /opt/server gives /opt/server/logs/1024
                // for patch 1024.
                if(dUtil.hasEntryInPMPatchActions(patchID)){
                      String logDir = System.getProperty("server.home") + File.separator + "logs" + File.separator;
                      // A server.home starting with ".." is resolved against the parent of the
                      // working directory, the same way getStoreFullPath resolves the store path.
                      if(logDir.startsWith("..")) {
                        String path = "";
                        try {
                            File f = new File(".");
                            path =  f.getCanonicalPath();
                            File f1 = new File(path);
                            path = f1.getParent();
                            logDir = logDir.replaceFirst("..", "");
                            path = path + logDir;
                        }catch(Exception e){
                             logger.log(Level.WARNING,"Exception while finding working directory", e);
                        }
                        logDir = path;
                       }
                        String fileToDelete = logDir.concat(patchID+"");
                        try{
                            if (ApiFactory.getFileAccessAPI().isFileExists(fileToDelete)) {
                                boolean success = ApiFactory.getFileAccessAPI().deleteDirectory(fileToDelete);
                                if(success){
                                 logger.log(Level.INFO,"LOGS DELETED" );
                                }
                            }
                        }catch(Exception e){
                           logger.log(Level.WARNING,"Exception while deleting logs directory", e);
                                }
                            }
                // Timestamp and checksum rows are cleaned, and the id recorded, only when
                // deleteStoredPatches reports success.
                boolean deleteStatus = deleteStoredPatches(patchID, langId);
                if(deleteStatus){
				  deleteBinaryModifiedTime(patchID, langId);
				  // The checksum lookup goes through the patch's location id. If the first
				  // CSToPatch row found holds a checksum id that no other CSToPatch row shares,
				  // the ChecksumValues rows for that id are deleted; otherwise only the CSToPatch
				  // rows for this location id are deleted.
				  Long pmLocationId = EPMPatchUtil.getInstance().getPatchLocationId(patchID,langId);
                  Column pmLocIdcol = Column.getColumn("CSToPatch","PMLOCATIONID");
                  Criteria pmLocIdCrit  = new Criteria(pmLocIdcol,pmLocationId,0);
                  DataObject checkSumDobj = SyMUtil.getPersistence().get("CSToPatch",pmLocIdCrit);
                    if(!checkSumDobj.isEmpty()){
                      Row checkSumDelRow = checkSumDobj.getFirstRow("CSToPatch");
                      Long checkSumId = (Long) checkSumDelRow.get("CHECKSUM_ID");
                      Criteria checkIdCrit = new Criteria(Column.getColumn("CSToPatch","CHECKSUM_ID"), checkSumId,0);
                      DataObject checkDobj = SyMUtil.getPersistence().get("CSToPatch",checkIdCrit);
                      if(checkDobj.size("CSToPatch") == 1){
                        Criteria checkSumValCrit = new Criteria(Column.getColumn("ChecksumValues", "CHECKSUM_ID"), checkSumId, 0);
                        SyMUtil.getPersistence().delete(checkSumValCrit);
                        logger.log(Level.INFO,"Deleted checkSumId from CheckSumValues is ::"+checkSumId);
                      }else{
                        SyMUtil.getPersistence().delete(pmLocIdCrit);
                        logger.log(Level.INFO,"Deleted CheckSumCriteria from CSToPatch is ::"+pmLocIdCrit);
                      }
                    }
                      deletedPatchIds.add(patchID);
                    }
                    // Called once per item, with every id successfully deleted so far in this
                    // call.
                    Long[] deletedPatchIdArr = deletedPatchIds.toArray(new Long[deletedPatchIds.size()]);
                    PatchHandler.getInstance().deletePatchVersion(deletedPatchIdArr);
                }catch(Exception ex){
                    logger.log(Level.SEVERE,"Exception while deleting patch - ", ex);
                       }    
                }
 			// After the loop, an asynchronous task with OPERATION_TYPE 1 is queued whether or not
 			// any patch was deleted.
 			Properties pro = new Properties();
            pro.setProperty("OPERATION_TYPE", String.valueOf(1));
            PatchUtil.getInstance().executeAsAsynTask(pro);
            }catch(Exception e){
                logger.log(Level.INFO, "Exception : ",e);
           }
        }

    /**
     * Delete the binary file and update the PatchStoreLocation
     * @param patchID  Patch ID.
     */
	 public boolean deleteStoredPatches(long patchID , int langId) throws Exception {
        // The same store-row criterion finds the stored path here and is the row deleted further
        // down.
        Criteria cri = new DownloadUtil().getPatchStoreCriteria(patchID, langId);
        String location = PatchDownloadUtils.getInstance().getPatchStoreLocation(cri); 
        if(location != null){
             // count is how many PatchStoreLocation rows share this STOREPATH. A count of 1
             // deletes the binary and records its name as deleted; a count of 2 or more keeps the
             // file for the other rows and removes only this row. A count of 1 with a failed
             // delete, or a count of 0, returns false with nothing changed.
             int count = getPatchStoreLocationCount(location);
             // Empty properties, as for a location of "NA", skip all deletion and the method still
             // returns true, as it also does when no location is found.
             Properties locationDetails = getPatchLocationPro(location);
             if(!locationDetails.isEmpty()){
                    // The path is rebuilt from the storedir parameter and the last
                    // backslash-separated segment of the stored location.
                    location = locationDetails.getProperty("storedPath") + File.separator + locationDetails.getProperty("storedPatchName");
                    boolean deleteBinary = false;
                    if(count == 1){ //Delete the binary file only when one patch refers to that binary file
                        deleteBinary = deletePatchBinary(location);
                        EPMPatchUtil.getInstance().addOrUpdateDeletedPatches(locationDetails.getProperty("storedPatchName"));
                    }
                        if((!deleteBinary)&&count <= 1){
                        return false;
                     }         
                     //check whether there are other patches that refer to same dependency file.
                     Long fileId = EPMPatchUtil.getInstance().getFileIdForPatch(patchID,langId);
                     if(fileId != 0 && !fileHasOtherPatchStoreEntries(fileId)){
                         String fileToDelete = PatchDownloadUtils.getInstance().getFileStoreLocation(fileId);
                         //this will be true only when there is only one entry in the PatchToDepFiles table with file id
                         //there may be use cases where dependency file may get deleted while deleting other patches as well.
                         if(deletePatchBinary(fileToDelete))//deleting dependency file
                         {
                              logger.log(Level.INFO,"Dependency file successfully deleted");
                              Criteria fileToDeleteFromStore = new Criteria(Column.getColumn("FileStoreLocation","FILE_ID"),fileId,0);
                              SyMUtil.getPersistence().delete(fileToDeleteFromStore);

                         }else
                         {
                              logger.log(Level.INFO,"Dependency file deletion unsuccessful");
                         }

                     }
                     logger.log(Level.INFO,"Deleted the patch from location ::"+location);
                     logger.log(Level.INFO,"Criteria to delete from DB is ::"+ cri);
                    // This row is removed only after the binary and dependency-file decisions,
                    // because both counts above still include it and their thresholds rely on
                    // that.
                    ApiFactory.getEPMPersistence().delete(cri);//Deleting the patch from PatchStoreLocation
                    PatchUploadUtil.deleteUploadedPatch(patchID, langId);
                   // Office patches also keep a folder at storedPath/office/patchId, which is
                   // removed when present.
                   if (PatchUtil.getInstance().isOfficePatch(patchID)) {
                       String officeFolderLoc = locationDetails.getProperty("storedPath") + File.separator + "office" + File.separator + patchID;
                       if (ApiFactoryProvider.getFileAccessAPI().isFileExists(officeFolderLoc)) {
                       ApiFactory.getFileAccessAPI().deleteDirectory(officeFolderLoc);
                       logger.log(Level.INFO, "Deleted the patch from location :: {0}", new Object[]{officeFolderLoc});
                   }
                   }
               //delete the downloaded binary kept in the server store for patches having PM patch actions
                DownloadUtil dUtil = new DownloadUtil();
                // Patches with PM patch actions also have a downloaded file named
                // patchId-downloadName directly under the raw storedir parameter; the result of
                // that delete does not change the return value.
                if (dUtil.hasEntryInPMPatchActions(patchID)) {
                    String storeDir = SyMUtil.getSyMParameter("storedir");
                    String file = storeDir + File.separator
                            + patchID + "-"
                            + EPMPatchUtil.getInstance().getDownloadPatchName(patchID, langId);
                    deletePatchBinary(file);
                }
                }
               }
        return true;
     }
	 
	/**
	 * Splits the stored location on single backslashes and keeps the last segment as the file
	 * name, so a\b\kb1.msu gives kb1.msu, paired with the storedir parameter as the directory.
	 * "NA" yields empty properties, which deleteStoredPatches treats as nothing to delete.
	 */
	private Properties getPatchLocationPro(String patchStore){ 
    	Properties locationDetails = new Properties();
        try {
            if (!patchStore.equals("NA")) 
            {
            	String[] patch = patchStore.split("\\\\");	
            	int len = patch.length;
            	String storedPatchName = patch[len - 1];
            	
            	String storedPath = SyMUtil.getSyMParameter("storedir");

            	locationDetails.put("storedPatchName", storedPatchName);
       	    locationDetails.put("storedPath", storedPath);
            }
        } catch (Exception ee) {
            logger.log(Level.INFO,"Exception occurred while getting patch location properties : ",ee);
        }
    	return locationDetails;
    }
	 /**
	  * Returns true when the file is absent or the delete call returns without throwing; false
	  * when a non-SAS server lacks write permission on the file or any exception occurs.
	  * deleteStoredPatches uses false to keep the database rows that still point at the file.
	  */
	 public boolean deletePatchBinary(String location){
        try{
            if (ApiFactoryProvider.getFileAccessAPI().isFileExists(location)) {
                File patchLocation = new File(location);
                if (!CustomerInfoUtil.isSAS() && !patchLocation.canWrite()) {
                    logger.log(Level.INFO,"File not have the Write Permission ::"+location );
                    return false;
                }
                ApiFactoryProvider.getFileAccessAPI().deleteFile(location);
            }
          }catch(IOException ex){
            logger.log(Level.INFO,"File delete throws below IO Exception ::"+ ex);
                return false;
        }catch(Exception ex){
              logger.log(Level.INFO,"File delete throws below exception ::"+ ex);
                return false;
                
        }
       return true;
     }
    /**
     * Gives the list of dependency patches which are no more used by any main patch
     * @param cleanupPatches   Patch ids selected for cleanup.
     * @param cleanupCrit  Criteria on patch import date basis;
     */
     public ArrayList getOldDependencyPatches(ArrayList cleanupPatches, Criteria cleanupCrit){
     ArrayList cleanupDepPatches = new ArrayList();
        try{
               logger.log(Level.INFO,"Entering into getOldDependencyPatches for {0}", cleanupPatches);
               ArrayList dependencyPatches = new ArrayList();
               Object cleanupPatchesArray[] = cleanupPatches.toArray();
               // Step one: the DEPENDENCYPATCHID values of every PatchDependencies row whose main
               // patch is among the cleanup ids.
               DataObject dependencyPatchDO = EPMPatchUtil.getInstance().getPatchDependenciesDOForPatchIDs(cleanupPatchesArray);
               // Only the next assignment is guarded by this if; the logging and later steps
               // always run, with an empty list when no dependency rows exist.
               if (!dependencyPatchDO.isEmpty())
                    dependencyPatches = EPMPatchUtil.getInstance().getColumnValuesAsList(dependencyPatchDO, "PatchDependencies","DEPENDENCYPATCHID");
                    logger.log(Level.INFO,"Dependency Patches List: {0}", dependencyPatches);
                    //get all installed main patches for a dependency.
                    if (dependencyPatches.size() > 0) {
                        // When PatchUtil returns main patches for those dependencies, the
                        // dependency list is replaced by the dependencies of the returned patches.
                        ArrayList missingMainPatches = PatchUtil.getInstance().installedMainPatchesForDependency(dependencyPatches,"PatchDependencies", "DEPENDENCYPATCHID");
                        if(missingMainPatches.size() > 0) {
                            dependencyPatchDO = EPMPatchUtil.getInstance().getPatchDependenciesDOForPatchIDs(missingMainPatches.toArray());
                            if (!dependencyPatchDO.isEmpty())
                                dependencyPatches = EPMPatchUtil.getInstance().getColumnValuesAsList(dependencyPatchDO, "PatchDependencies","DEPENDENCYPATCHID");
                        }
                    }

                    // Final filter: store entries of those dependency ids that pass the caller's
                    // period criterion and have no software package link, each turned into a
                    // "patchId_languageId" key.
                    if (dependencyPatches.size() > 0) {
                    SelectQuery query = new SelectQueryImpl(Table.getTable("PatchStoreLocation"));
                    query.addSelectColumn(Column.getColumn("PatchStoreLocation", "PATCHID"));
                    query.addSelectColumn(Column.getColumn("PatchStoreLocation", "LANGUAGEID"));
                    Join join = new Join("PatchStoreLocation", "SWPackageToPatchRel", new String[] { "PATCHID" },
                            new String[] { "PATCHID" }, 1);
                    query.addJoin(join);

                    Criteria crit = new Criteria(Column.getColumn("SWPackageToPatchRel", "PATCHID"), null, 0);
                    Criteria patchCrit = new Criteria(Column.getColumn("PatchStoreLocation", "PATCHID"),
                            dependencyPatches.toArray(), 8);
                    query.setCriteria(cleanupCrit.and(patchCrit).and(crit));

                        DataObject dobj = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().get(query);

                        if (!dobj.isEmpty()) {
                            Iterator rows = dobj.getRows("PatchStoreLocation");
                            while (rows.hasNext()) {
                                Row row = (Row) rows.next();
                                long patchId = (long) row.get("PATCHID");
                                int languageId = (int) row.get("LANGUAGEID");
                                cleanupDepPatches.add(patchId + "_" + languageId);
                            }
                        }

                    }
              
         }catch(Exception e){
              e.printStackTrace();
              logger.log(Level.WARNING,"Exception occurred while getting dependency patches list", e.getMessage());
               }
          return cleanupDepPatches;
        }
    /**
     * Gives the list of dependency patches which are available or is being downloaded
     */
    public static ArrayList getAffDependencyPatchList() {
        ArrayList cleanupPatches = new ArrayList();
        try{
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PackageDownloadStatus"));
            Join join1 = new Join("PackageDownloadStatus", "PatchToPackageRel", 
                     new String[] {"PACKAGE_ID"}, new String[] {"PACKAGE_ID"}, 2);
            selectQuery.addJoin(join1);
            Join join2 = new Join("PatchToPackageRel", "ScopeAffPatchStatus", 
                     new String[] {"PATCH_ID"}, new String[] {"PATCH_ID"}, 2);
            selectQuery.addJoin(join2);
            selectQuery.addJoin(new Join("ScopeAffPatchStatus","CustomerScopeRel",new String[] { "SUMMARY_SCOPE_ID" },new String[] { "SUMMARY_SCOPE_ID" },2));
            selectQuery.addSelectColumn(Column.getColumn("PackageDownloadStatus", "PACKAGE_ID"));
            // A package qualifies when its download status is 222 and a scope status of its patch
            // is 202 or 203; ids are read as distinct longs.
            Criteria dloadStatusCrit = new Criteria(Column.getColumn("PackageDownloadStatus", "STATUS_ID"), Integer.valueOf(222), 0);  
              //Get the patches to be cleaned only for Status 202 and 203.        
            Criteria availableCri = new Criteria(Column.getColumn("ScopeAffPatchStatus", "STATUS_ID"), new Integer[]{Integer.valueOf(202), Integer.valueOf(203)}, 8);

            selectQuery.setCriteria(dloadStatusCrit.and(availableCri));
            selectQuery.setDistinct(true);
            DataObject dobj = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().get(selectQuery);

            if (!dobj.isEmpty()) {
                Iterator rows = dobj.getRows("PackageDownloadStatus");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    long packageId = (long) row.get("PACKAGE_ID");
                    cleanupPatches.add(packageId);
                }
            }
        }catch(DataAccessException ex){
          // On DataAccessException the list gathered so far, possibly empty, is returned, and an
          // empty list makes depCritBasedStoreCleanup skip its cleanup.
          Logger.getLogger(PatchUtil.class.getName()).log(Level.SEVERE, null, ex);
        } 
        return cleanupPatches;
    }
    
    
     /**
      * Criterion on PatchStoreLocation.DOWNLOAD_TIME against an epoch-millisecond value with
      * comparator code 6, used by getPatchesToBeDeleted and, through it, by
      * getOldDependencyPatches.
      */
     public Criteria getTimeBasedStoreCleanupCri(long time) {
          Criteria releaseTimeCri = new Criteria(Column.getColumn("PatchStoreLocation", "DOWNLOAD_TIME"),
         time, 6);
    
        return releaseTimeCri;
    }
    
    /**
     * Same comparison for PackageDownloadStatus.DOWNLOAD_TIME, but the value is divided by 1000 so
     * it is compared in seconds: 90000 ms becomes 90.
     */
    public Criteria getTimeBasedStoreDepCleanupCri(long time) {
          Criteria releaseTimeCri = new Criteria(Column.getColumn("PackageDownloadStatus", "DOWNLOAD_TIME"),
         time/1000, 6);
    
        return releaseTimeCri;
    }
        
    /**
     * Removes PatchBinaryLastModified rows matching both patch and language through the EPM data
     * access; errors are printed, not thrown, so the caller's deletion goes on.
     */
    public void deleteBinaryModifiedTime(Long patchId,Integer langId ) {
        try {
            Criteria crit = new Criteria(Column.getColumn("PatchBinaryLastModified", "PATCHID"), patchId, 0);
            Criteria crit1 = new Criteria(Column.getColumn("PatchBinaryLastModified", "LANGUAGEID"), langId, 0);
            crit = crit.and(crit1);
            PatchAPIFactoryProvider.getEPMDataAccess().delete(crit);
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }
    
    /**
     * Reads DeletedDependenciesFromStore rows for the criterion first and deletes them only when
     * some exist, logging the rows read.
     */
    public void deletedDepPatchesTableCleanup(Criteria cri) {
        try {
            DataObject dobj = SyMUtil.getPersistence().get("DeletedDependenciesFromStore", cri);
                if(!dobj.isEmpty()) {
        DataAccess.delete("DeletedDependenciesFromStore", cri);
                    logger.log(Level.WARNING,"Data deleted from DeletedDependenciesFromStore table, ",dobj);
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }
  
    /**
     * Counts PatchStoreLocation rows joined to PatchToDepFiles on patch and language for the given
     * file id. The count includes the patch being deleted, so 1 means only that patch uses the
     * file and gives false, while 2 or more gives true. The data set and connection are closed in
     * finally, which also runs after the early return.
     */
    public boolean fileHasOtherPatchStoreEntries(long fileId) {
        SelectQuery selectQuery;
        Join join;
        Criteria fileCrit;
        Column selCol;
        DataSet ds = null;
        Connection conn = null;
        try {
            selectQuery = new SelectQueryImpl(Table.getTable("PatchStoreLocation"));
            join = new Join("PatchStoreLocation", "PatchToDepFiles", new String[]{"PATCHID", "LANGUAGEID"}, new String[]{"PATCHID", "LANGUAGEID"}, 2);
            fileCrit = new Criteria(Column.getColumn("PatchToDepFiles", "FILE_ID"), fileId, 0);
            selectQuery.addJoin(join);
            selCol = new Column("PatchStoreLocation", "PATCHID");
            selCol = selCol.count();
            selectQuery.addSelectColumn(selCol);

            selectQuery.setCriteria(fileCrit);
            String squery = RelationalAPI.getInstance().getSelectSQL(selectQuery);
            logger.log(Level.INFO, "###########################################" + squery);
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(selectQuery, conn);

            while (ds.next()) {
                // Reads the single count column by position and casts it to Integer.
                int patchCount = (Integer) ds.getValue(1);
                if (patchCount > 1) {
                    return true;
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error Occurred in fileHasOtherPatchStoreEntries() :: ", e);
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error Occurred in fileHasOtherPatchStoreEntries() :: ", e);
            }
        }
        return false;
    }

    /**
     * Selects store entries regardless of download time. An entry qualifies when its Patch row has
     * ISSUPERCEDED 1, or PMPatchType STATUS 6 while PatchDBHandler reports superseded patches
     * disabled, and its package platform is null or compared with 3 by code 1. An entry whose
     * patch has no Patch row qualifies on its own.
     */
    public ArrayList getCompleteSupersededPatches(){
    	ArrayList cleanupPatches = null; 
    	try{
    		cleanupPatches = new ArrayList();
    		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchStoreLocation"));
    		Join join = new Join("PatchStoreLocation", "Patch", new String[] { "PATCHID" }, 
				new String[] { "PATCHID" }, 1);
    		selectQuery.addJoin(join);	
			
			Join pkgJoin =  new Join("PatchStoreLocation", "SWPackageToPatchRel", new String[]{ "PATCHID"}, new String[]{ "PATCHID"}, 1);
            selectQuery.addJoin(pkgJoin);
			Join pkgPlatformJoin =  new Join("SWPackageToPatchRel", "SWPackage", new String[]{ "PACKAGE_ID"}, new String[]{ "PACKAGE_ID"}, 1);
            selectQuery.addJoin(pkgPlatformJoin); 
			
            Join pmJoin =  new Join("PatchStoreLocation", "PMPatchType", new String[]{ "PATCHID"}, new String[]{ "PATCHID"}, 1);
            selectQuery.addJoin(pmJoin);
			
			//criteria to check whether patch is superceded
			Criteria supersedeCri = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED")
							    , 1, 0);
			if (!PatchDBHandler.isSupersededPatchesEnabled()) {
				supersedeCri = supersedeCri.or(new Criteria(Column.getColumn("PMPatchType", "STATUS"), 
						Integer.valueOf(6), 0));
			}

			//store entries whose patch has no entry in the Patch table
			Criteria notSupportedCri = new Criteria(Column.getColumn("Patch", "PATCHID"), null, 0);
			
			//criteria on the package platform
			Criteria pkgCri = new Criteria(Column.getColumn("SWPackage", "OS_PLATFORM"), null, 0);
			Criteria pkgPlatformCri = new Criteria(Column.getColumn("SWPackage", "OS_PLATFORM"), new Integer(3), 1);
    		selectQuery.addSelectColumn(Column.getColumn("PatchStoreLocation", "PATCHID"));
            selectQuery.addSelectColumn(Column.getColumn("PatchStoreLocation", "LANGUAGEID"));
            selectQuery.setDistinct(true);
    		// Grouping is (supersede and platform) or missing Patch row; moving the final or would
    		// change which entries are removed.
    		selectQuery.setCriteria(supersedeCri.and(pkgCri.or(pkgPlatformCri)).or(notSupportedCri));
            logger.log(Level.INFO,"Query for superseded patches cleanup {0}",RelationalAPI.getInstance().getSelectSQL(selectQuery));
    	
            DataObject dobj = SyMUtil.getPersistence().get(selectQuery);
                if(!dobj.isEmpty()) {
                        Iterator rows = dobj.getRows("PatchStoreLocation");
                        while(rows.hasNext()){
                                Row row = (Row) rows.next();								
                                   		
    					long patchId = (long) row.get("PATCHID");
    					int languageId = (int) row.get("LANGUAGEID");    					
    					cleanupPatches.add(String.valueOf(patchId)+"_"+String.valueOf(languageId));
                                 }

                 }
    	}catch(Exception ex){
    		logger.log(Level.WARNING,"Exception : "+ex);
    	}
    	return cleanupPatches;
    }
    /**
     * Counts rows whose STOREPATH matches location; deleteStoredPatches uses it to decide whether
     * the binary is shared.
     */
    public int getPatchStoreLocationCount(String location) throws DataAccessException {
        Criteria locCrit = new Criteria(Column.getColumn("PatchStoreLocation", "STOREPATH"), location,
                0);
        DataObject locDobj = ApiFactory.getEPMPersistence().get("PatchStoreLocation", locCrit);
        return locDobj.size("PatchStoreLocation");
    }
    
    /**
     * Normalises the path first: canonical form, lower case, both slash styles turned into the
     * platform separator, and a trailing separator added. The default store under server home
     * returns false; otherwise it returns true when the path is inside server home, is a parent of
     * it, contains a .. segment, or lies under program files, program files (x86), programdata,
     * windows or users on the system drive. With server home c:\server, a location of C:\ becomes
     * c:\, a prefix of the server path, and is restricted.
     */
    public boolean isRestrictedStorePath(String storeLocation) {
        try {
            storeLocation = ApiFactoryProvider.getFileAccessAPI().getCanonicalPath(storeLocation); // to resolve ./ or ..
            String driveLetter = System.getenv("SystemDrive");
            driveLetter = driveLetter.toLowerCase();
            storeLocation = storeLocation.toLowerCase();
            storeLocation = storeLocation.replace("/", File.separator);
            storeLocation = storeLocation.replace("\\", File.separator); // normalise both separator styles
            if (!storeLocation.endsWith(File.separator)) {
                storeLocation = storeLocation + File.separator;	
            }
            String serverPath = SyMUtil.getServerHomeDir().toLowerCase();
            // Built from the lowered server path with lower-case folder names, so it can be
            // compared with the normalised location.
            String defaultPath = serverPath + File.separator + "webapps" + File.separator
                    + "desktopcentral" + File.separator + "store" + File.separator;
            if (storeLocation.equals(defaultPath)) {
                return false;
            }		
            if ((storeLocation.startsWith(serverPath) || serverPath.startsWith(storeLocation) || storeLocation.contains(File.separator + ".." + File.separator)) ||  (storeLocation.startsWith(driveLetter +  File.separator+"program files"+File.separator)) || (storeLocation.startsWith(driveLetter +  File.separator+"program files (x86)"+File.separator)) || (storeLocation.startsWith(driveLetter +  File.separator+"programdata"+File.separator)) || (storeLocation.startsWith(driveLetter +  File.separator+"windows"+File.separator)) || (storeLocation.startsWith(driveLetter +  File.separator+"users"+File.separator))) {
                return true;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING,"Caught Exception : ",e);
        }
        return false;
    }
    
    /**
     * Throws when the storedir parameter is restricted, checked on a fresh instance from
     * getInstance, or when it differs from the default store path, compared canonically and
     * ignoring case, and FileAccessUtil flags characters in it.
     */
    public void isValidPatchStorePath() throws Exception {
        String localStoreDir = SyMUtil.getSyMParameter("storedir");
        String defaultStorePath = SyMUtil.getServerHomeDir() + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator + "store";
        if ((!ApiFactoryProvider.getFileAccessAPI().getCanonicalPath(localStoreDir).equalsIgnoreCase(ApiFactoryProvider.getFileAccessAPI().getCanonicalPath(defaultStorePath)) && FileAccessUtil.isPathHasVulnerableChars(localStoreDir)) || CleanupUtil.getInstance().isRestrictedStorePath(localStoreDir)) {
            logger.log(Level.WARNING,"Vulnerability in file path :{0}",new Object[]{localStoreDir});
            throw new Exception("Vulnerability in file name" + localStoreDir);
        }
    }
	
	/**
	 * Returns ids of packages whose download status is 223, whose REMARKS_ARGS is "404" and whose
	 * RETRY_COUNT is compared with 3 by code 4. The list is null, not empty, when no row matches
	 * or the query fails.
	 */
	public List<Long> getSupersededDependencyPackages()
	{
		List<Long> packageIds = null;
		try
		{
			SelectQuery pkgDetailsQuery = new SelectQueryImpl(new Table("PackageDownloadStatus"));
			Criteria downloadStatusCriteria = new Criteria(new Column("PackageDownloadStatus", "STATUS_ID"), Integer.valueOf(223), 0);
			Criteria downloadRemarksCriteria = new Criteria(new Column("PackageDownloadStatus", "REMARKS_ARGS"), "404", 0);
			Criteria downloadRetryCriteria = new Criteria(new Column("PackageDownloadStatus", "RETRY_COUNT"), 3, 4);
			pkgDetailsQuery.setCriteria(downloadStatusCriteria.and(downloadRemarksCriteria).and(downloadRetryCriteria));
			pkgDetailsQuery.addSelectColumn(new Column("PackageDownloadStatus", "PACKAGE_ID"));
			DataObject packageDO = SyMUtil.getPersistence().get(pkgDetailsQuery);
			if (!packageDO.isEmpty())
			{
				Iterator<Row> pkgRows = packageDO.getRows("PackageDownloadStatus");
				packageIds = new ArrayList<>();
				while (pkgRows.hasNext()) {
					Row pkgRow = pkgRows.next();
					packageIds.add(pkgRow.getLong("PACKAGE_ID"));
				}
				logger.log(Level.INFO, "Retrieved superseded dependency packages : {0}", packageIds);
			} else {
				logger.log(Level.INFO, "No superseded dependency packages found");
			}
		}
		catch (DataAccessException e)
		{
			logger.log(Level.SEVERE, "Exception occurred while fetching superseded packages info : {0}", e);
		}
		return packageIds;
	}
	
	/**
	 * Removes dependencies through DownloadUtil first, then PatchToPackageRel rows, then
	 * PackageInfo rows only if some relation rows were deleted. Success is logged only when both
	 * deletes removed rows; DataAccessException is logged, and other exceptions reach the caller.
	 */
	public void deletePackageDetails(List<Long> packageIdsList)
	{
		try
		{
			if (packageIdsList == null || packageIdsList.isEmpty()) {
				return;
			}
			Long[] packageIds = packageIdsList.toArray(new Long[0]);
			DownloadUtil dUtil = new DownloadUtil();
			dUtil.deleteDependenciesForPackID(packageIds);
			DeleteQuery deletePatchPkgRelQuery = new DeleteQueryImpl("PatchToPackageRel");
			Criteria removePatchPkgRelCriteria = new Criteria(new Column("PatchToPackageRel", "PACKAGE_ID"), packageIds, 8);
			deletePatchPkgRelQuery.setCriteria(removePatchPkgRelCriteria);
			int patchPkgDeletedRecords = SyMUtil.getPersistence().delete(deletePatchPkgRelQuery);
			int pkgInfoDeletedRecords = 0;
			if (patchPkgDeletedRecords > 0) 
			{
				DeleteQuery deletePkgQuery = new DeleteQueryImpl("PackageInfo");
				Criteria removePackagesCriteria = new Criteria(new Column("PackageInfo", "PACKAGE_ID"), packageIds,
						8);
				deletePkgQuery.setCriteria(removePackagesCriteria);
				pkgInfoDeletedRecords = SyMUtil.getPersistence().delete(deletePkgQuery);
			}
			if (patchPkgDeletedRecords > 0 && pkgInfoDeletedRecords > 0)
			{
				logger.log(Level.INFO, "Superseded packages info deleted from DB successfully : {0}", packageIdsList);
			} else {
				logger.log(Level.INFO, "Superseded packages info deletion from DB failed : {0}", packageIdsList);
			}	
		} 
		catch (DataAccessException e)
		{
			logger.log(Level.SEVERE, "Exception occurred while deleting superseded packages info from DB : {0}", e);
		}	
	}
}
