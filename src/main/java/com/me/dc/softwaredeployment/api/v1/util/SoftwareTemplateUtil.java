/*
 * Reports the progress of template package creation from SWPatchPkgCreationSummary rows, whose
 * CREATION_STATUS is compared with SUCCESS, IN_PROGRESS and FAILED, and checks patch flavors in
 * PatchToFlavor. In single-package mode the SyM parameter pkgCreatingPatchId carries the patch ID
 * between polls. It is stored while a creation is running. A later poll that finds nothing running
 * reports that patch's final status, removes the parameter and prunes successful summary rows.
 * Package names are read from PackageExtn by patch ID.
 */
package com.me.dc.softwaredeployment.api.v1.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * This class is used for util config values for software template link up
 * process
 */

public class SoftwareTemplateUtil {

	private static Logger logger = Logger.getLogger("SWDeploymentLogger");
	private static Logger autologger = Logger.getLogger("SWAutoUpdateLogger");
	private static Logger settingslogger = Logger.getLogger("SWSettingsLogger");
	/**
	 * These are flavor and platform IDs; REDHAT is compared with PatchToFlavor.FLAVORID in
	 * isRedhatApplication.
	 */
	public static final int WINDOWS = 1;
	public static final int MAC = 2;
	public static final int LINUX = 3;
	public static final int REDHAT = 32;

	/**
	 * SUCCESS, IN_PROGRESS and FAILED are compared with SWPatchPkgCreationSummary.CREATION_STATUS
	 * throughout this class.
	 */
	public static final int SUCCESS = 0;
	public static final int IN_PROGRESS = 1;
	public static final int FAILED = 2;
	public static final int INSTALLER = 0;
	public static final int DEPFILE = 1;
	public static final int UPTODATE = 0;
	public static final int YETTOUPDATE = 1;
	public static final int ENABLED = 1;
	public static final int DISABLED = 0;
	public static final int COMMERCIAL = 1;
	public static final int NON_COMMERCIAL = 2;
	public static final int WITH_APPROVAL = 1;
	public static final int WITHOUT_APPROVAL = 0;

	public static final int FROM_MANUAL_PKG_PAGE = 1;
	public static final int FROM_TEMPLATE_PAGE = 2;

	/**
	 * Gets package creation status and its name.
	 * 
	 * @return Map
	 * 
	 */
	public static Map getPkgCreationStatus(Map patchIdArr) throws DCAPIException
	{
		Map returnMap = new HashMap();
		try
		{
			// A non-empty patchIds list selects multi-package mode; a missing, null or empty list
			// falls back to single-package mode, which relies on the stored pkgCreatingPatchId.
			String[] patchIds = getPatchIDsFromRequest(patchIdArr, "patchIds");
			if (patchIds!=null && patchIds.length !=0) {
				settingslogger.log(Level.INFO,"Getting package creation status for multiple package : ",patchIds);
				Long progressPatchid = checkIfAnyPkgInProgress(patchIds);
				// 0L means no package is in progress; otherwise the first in-progress patch found
				// is reported with its package name.
				if (progressPatchid != 0L) {
					returnMap.put("status", IN_PROGRESS);// INPROGRESS
					returnMap.put("patchId", progressPatchid);
					returnMap.put("packageName", getPackageNameUsingPatchId(progressPatchid));
				} else {
					returnMap.put("status", SUCCESS); // SUCCESS
					Criteria criteria = new Criteria(Column.getColumn("SWPatchPkgCreationSummary","PATCHID"),patchIds, QueryConstants.IN);
					Criteria statusCri = new Criteria(Column.getColumn("SWPatchPkgCreationSummary","CREATION_STATUS"), Integer.valueOf(FAILED), QueryConstants.EQUAL);
					// Counts only the requested patches marked FAILED: for patchIds 10, 11 and 12,
					// with 11 failed and none in progress, the map holds status 0 and failedCount
					// 1.
					int failedCount= DBUtil.getRecordCount("SWPatchPkgCreationSummary", "PATCHID", criteria.and(statusCri));
					returnMap.put("failedCount",failedCount);
				}
			}
			else {
				settingslogger.log(Level.INFO,"Getting package creation status for Single package");
				Properties pkgProps = getCurrentInProgressPkg();
				// getCurrentInProgressPkg logs and swallows its errors, so the Properties may lack
				// status, and then this takes the else branch.
				if (pkgProps.get("status") == "yes") {
					returnMap.put("status", IN_PROGRESS);// INPROGRESS
					Long patchId = (Long) pkgProps.get("patchId");
					returnMap.put("creatingPatchId", patchId);
					returnMap.put("packageName", pkgProps.get("packageName"));
					// Storing the patch ID lets a later poll, after the creation finishes, report
					// its outcome.
					SyMUtil.updateSyMParameter("pkgCreatingPatchId",String.valueOf(patchId));
				} else {
					if (SyMUtil.getSyMParameter("pkgCreatingPatchId")!=null) {
						Long patchId = Long.valueOf(SyMUtil.getSyMParameter("pkgCreatingPatchId"));
						DataObject dObj = getPackageCreationStatusDO(patchId);
						// Reports the stored final CREATION_STATUS; patchId is added only for
						// SUCCESS, so a FAILED result carries just the status and the package
						// name.
						int status = (Integer) dObj.getFirstValue("SWPatchPkgCreationSummary","CREATION_STATUS");
						returnMap.put("status", status); //FAILED (or) SUCCESS
						returnMap.put("packageName", getPackageNameUsingPatchId(patchId));
						if (status == SUCCESS) {
							returnMap.put("patchId", patchId);
						} 
						// Clearing the parameter makes the outcome reported once; the next poll
						// with nothing in progress returns -1.
						SyMUtil.deleteSyMParameter("pkgCreatingPatchId");
						deleteCreationStatus();
					} else {
						// -1 means no creation is running and none is waiting to be reported.
						returnMap.put("status", -1);
					}
				}
			}
		} catch (Exception e) {
			logger.log( Level.SEVERE, "Error while getting the Software Template Package creation status values",e);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
		}
		return returnMap;

	}
	
	/**
	 * Returns status "yes" with patchId and packageName for an in-progress creation. Otherwise it
	 * returns status "no", plus that patch's packageName when pkgCreatingPatchId is set. On error
	 * it logs and returns whatever was filled so far.
	 */
	public static Properties getCurrentInProgressPkg() throws Exception  {
		Properties pkgProps = new Properties();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SWPatchPkgCreationSummary"));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			Join join = new Join("SWPatchPkgCreationSummary","PMPatchType", new String[] { "PATCHID"}, new String[] { "PATCHID" }, Join.LEFT_JOIN);
			selectQuery.addJoin(join);
			
			Criteria criteria = new Criteria(Column.getColumn("SWPatchPkgCreationSummary", "CREATION_STATUS"),Integer.valueOf(1), QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria);
			
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("PMPatchType","PLATFORM_ID"), true ));
			// Rows come from this persistence lookup on CREATION_STATUS 1, so when several
			// creations are in progress the first row returned supplies the patch ID.
			DataObject statusDO = SyMUtil.getPersistence().get("SWPatchPkgCreationSummary",criteria);
			if(statusDO.isEmpty()){
				pkgProps.put("status", "no");
				if(SyMUtil.getSyMParameter("pkgCreatingPatchId")!=null) {
					Long patchId = Long.valueOf(SyMUtil.getSyMParameter("pkgCreatingPatchId"));
					pkgProps.put("packageName", getPackageNameUsingPatchId(patchId));
				}
			} else {
				pkgProps.put("status", "yes");
				Long patchid = (Long)statusDO.getFirstValue("SWPatchPkgCreationSummary","PATCHID");
				pkgProps.put("patchId", patchid);
				pkgProps.put("packageName", getPackageNameUsingPatchId(patchid));
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception in adding request params while setDeployAnimationReqParams Template package creation ", e);
		}
		return pkgProps;
	}
	
	/**
	 * Returns every summary row for the patch ID, possibly none, and lets lookup exceptions
	 * propagate.
	 */
	public static DataObject getPackageCreationStatusDO(Long patchid) throws Exception
	{
		Column packageIDColumn = Column.getColumn("SWPatchPkgCreationSummary","PATCHID");
		Criteria criteria = new Criteria(packageIDColumn, patchid, QueryConstants.EQUAL);
		DataObject statusDO = SyMUtil.getPersistence().get("SWPatchPkgCreationSummary",criteria);
		return statusDO;
	}

	/**
	 * Reads PACKAGE_NAME from the PackageExtn row matching the patch ID; lookup errors propagate
	 * to the caller.
	 */
	private static String getPackageNameUsingPatchId(Long patchId) throws Exception {
		Criteria pkgIDCrit = new Criteria(Column.getColumn("PackageExtn","PATCHID"), patchId, QueryConstants.EQUAL);
		DataObject preDefDO= SyMUtil.getPersistence().get("PackageExtn",pkgIDCrit);
		String name = (String) preDefDO.getRow("PackageExtn").get("PACKAGE_NAME");
		return name;
	}

	/**
	 * Gets the posted patch IDs of the given parameter as a string array
	 */
	public static String[] getPatchIDsFromRequest(Map postData, String paramName) throws JSONException {
		String[] valueList = null;
		// Returns null when the key is missing or the list is null or empty; the value must be an
		// ArrayList of Strings.
		if (postData.containsKey(paramName)) {
			ArrayList postedValues = (ArrayList) postData.get(paramName);
			if ((postedValues != null) && (!postedValues.isEmpty())) {
				valueList = new String[postedValues.size()];
				for (int i = 0; i < postedValues.size(); i++) {
					valueList[i] = (String) postedValues.get(i);
				}
			}
		}
		return valueList;
	}
	
	 /**
	  * Returns the first PATCHID among the given IDs whose status is IN_PROGRESS, or 0L when there
	  * is none. Errors while reading rows are logged and also yield 0L, while a failing lookup
	  * propagates.
	  */
	 private static Long checkIfAnyPkgInProgress(String[] packageids) throws Exception 
	    {
	        Criteria criteria = new Criteria(Column.getColumn("SWPatchPkgCreationSummary","PATCHID"),packageids, QueryConstants.IN);
	        DataObject dObj = SyMUtil.getPersistence().get("SWPatchPkgCreationSummary",criteria);
	        try {
	        	Iterator iter=dObj.getRows("SWPatchPkgCreationSummary");
		        Row row;
		        while(iter.hasNext()){
		        	row = (Row)iter.next();
		        	int creation_status=(Integer)row.get("CREATION_STATUS");
		        	if(creation_status == IN_PROGRESS) {
		        		return (Long)row.get("PATCHID");
		        	}
		        } 		        
	        } catch (Exception ex) {
	        	logger.log(Level.WARNING, "Exception in get getInProgressStatus :", ex);
	        }
			return 0L;
	    }
	 
	 /**
	  * Removes only SUCCESS rows whose PATCHID has no SWPackageToPatchRel entry, so FAILED and
	  * IN_PROGRESS rows stay. Errors are logged and not rethrown.
	  */
	 public static void deleteCreationStatus() throws Exception{
		 try {
			 DeleteQuery delQuery = new DeleteQueryImpl("SWPatchPkgCreationSummary");
			 Criteria deleteCri = new Criteria(Column.getColumn("SWPatchPkgCreationSummary","CREATION_STATUS"), Integer.valueOf(SUCCESS), QueryConstants.EQUAL);
			 SelectQuery subQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("SWPackageToPatchRel"));
			 subQuery.addSelectColumn(Column.getColumn("SWPackageToPatchRel","PATCHID"));
			 DerivedColumn patchIdColumn = new DerivedColumn("PATCHID", subQuery);
		     deleteCri = deleteCri.and(new Criteria(Column.getColumn("SWPatchPkgCreationSummary", "PATCHID"), patchIdColumn, QueryConstants.NOT_IN));
			 delQuery.setCriteria(deleteCri);
			 SyMUtil.getPersistence().delete(delQuery);
			 logger.log(Level.INFO, "Deleting entry on creation status");
		 } catch (Exception e){
			 logger.log(Level.WARNING, "Exception in deleting creation status in SWPatchPkgCreationSummary" , e);
		 }
	 }
	 
	 /**
	  * Returns true only when the first PatchToFlavor row for the patch has FLAVORID 32 (REDHAT);
	  * no rows or any error give false.
	  */
	 public static boolean isRedhatApplication(Long patchId) {
		 boolean isAvailable = false;
		 try {
			 DataObject dataObject = SyMUtil.getPersistence().get("PatchToFlavor", new Criteria(Column.getColumn("PatchToFlavor", "PATCHID"), patchId, QueryConstants.EQUAL));
			 if(!dataObject.isEmpty()){
        		 int flavorId = (Integer) dataObject.getFirstValue("PatchToFlavor", "FLAVORID");
        		 if(flavorId == REDHAT) {
        			 isAvailable = true;
        		 }
			 }
		 } catch (Exception e) {
			 logger.log(Level.WARNING, "Exception in checkRedhatAppFile....", e);
		 }
		 return isAvailable;
	 }
	 
	 /**
	  * Collects the FLAVORID of every PatchToFlavor row for the listed patches and reports whether
	  * more than one distinct value appears; errors give false.
	  */
	 public static boolean hasSelectedMultiOS(ArrayList patchIdList) {
		 boolean hasMultipleOS = Boolean.FALSE;
		 try {
		    ArrayList flavorList = new ArrayList();
		    Criteria patchIdCrit = new Criteria(Column.getColumn("PatchToFlavor", "PATCHID"), patchIdList.toArray(), QueryConstants.IN);
			DataObject dObj = SyMUtil.getPersistence().get("PatchToFlavor",patchIdCrit);
			for (Iterator itr = dObj.getRows("PatchToFlavor"); itr.hasNext();) {
				Row row = (Row) itr.next();
				int flavorid = (Integer) row.get("FLAVORID");
				flavorList.add(flavorid);
			}
			// The set collapses duplicates: flavors 1, 1 and 32 give two distinct values, so the
			// result is true, while flavors 1 and 1 give false.
			HashSet<String> set = new HashSet<String>(flavorList);
			if (set.size() > 1) {
				hasMultipleOS = Boolean.TRUE;
			}
		 } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting checkRedhatAppSelected :", ex);
         }
		 return hasMultipleOS;
	 }
}
