/*
 * Records per-customer patch approval in the CustomerPatchStatus table: rows it writes as
 * "Approved" carry STATUS_ID 211, and several queries also look at STATUS_ID 212. Most methods
 * first read the customer's "PATCH_APPROVAL" general setting through PatchUtil and branch on it.
 * With the setting on, approval rows are written and read. With it off, approvePatches writes
 * nothing and the marked-patch lookup hands back the caller's own list. getUnApprovedLatestPatches
 * builds on getAlreadyMarkedLatestPatches to filter a caller's list. Failures inside the try
 * blocks are logged to the shared PatchManagementLogger instead of being thrown, so callers see
 * them only as null, empty or partial results.
 */
package com.me.dc.patch.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.patch.util.PatchDBUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ApprovePatchesUtil {
	private static final Logger PM_LOGGER = Logger.getLogger("PatchManagementLogger");

	/**
	 * Returns a fresh instance on each call; the class keeps no instance state, so any instance
	 * behaves the same.
	 */
	public static ApprovePatchesUtil getInstance() {
		return new ApprovePatchesUtil();
	}

	/**
	 * Approve all the patches available in the repository
	 * 
	 * @param customerId
	 * @param userId
	 */
	public void approveAllPatches(Long customerId, Long userId) {
		// The outer try only guards getting the RelationalAPI. A failed insert is caught by the
		// inner block and logged at INFO, so neither failure reaches the caller.
		try {

			RelationalAPI relapi = RelationalAPI.getInstance();
			try {
				PM_LOGGER.log(Level.INFO, "Inserting rows into CustomerPatchStatus table for customerId ::" + customerId + " userID :: " + userId);
				// The insert is built by DBUtil as an INSERT-from-SELECT around the SQL that
				// PatchDBUtil returns for this customer and user, so the rows are produced and
				// inserted by the one executed statement.
				String query1 = DBUtil.getInsertIntoSelectQuery("CustomerPatchStatus", PatchDBUtil.getInstance().getInsertCustomerPatchStatusSQL(customerId, userId));
				relapi.execute(query1);
				PM_LOGGER.log(Level.INFO, "Inserted rows into CustomerPatchStatus table");
			} catch (Exception ee) {
				PM_LOGGER.log(Level.INFO, "Caught exception while inserting rows into CustomerPatchStatus table.",ee);
			}
		} catch (Exception ee) {
			PM_LOGGER.log(Level.SEVERE, "EXCEPTION OCCURED WHILE APPROVING ALL PATCHES" ,ee);
		}

	}
	
	/**
	 * Removes all the customer's patch status rows except the declined ones
	 * 
	 * @param customerId
	 */
	public void unApproveAllPatches(Long customerId) {
		try {
			// Deletes every row of this customer except those whose STATUS_ID is 212, so those
			// rows survive an un-approve-all.
			Column col = Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID");
			Criteria criteria = new Criteria(col, customerId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), Integer.valueOf(212), QueryConstants.NOT_EQUAL));
			DataAccess.delete(criteria);
		} catch (Exception ee) {
			PM_LOGGER.log(Level.SEVERE, "EXCEPTION OCCURED WHILE UN APPROVING ALL PATCHES",ee);
		}

	}

	/**
	 * Gets the un approved latest patches for the newly updated ones
	 * 
	 * @param customerId, newPatchList
	 * @return Long[] newPatches
	 */
	public Long[] getUnApprovedLatestPatches(Long customerId, ArrayList newPatchList) {
		Long[] newPatches = null;
		try {
			// When manual approval is off, the returned list is newPatchList itself, which is why
			// the loop walks a copy; in that case every element is removed and the method returns
			// null.
			ArrayList indvPatchList = getAlreadyMarkedLatestPatches(newPatchList, customerId);

			// iterate over a copy, the marked list may be newPatchList itself
			for (Object patchId : new ArrayList(indvPatchList)) {
				if (newPatchList.contains(patchId)) {
					// remove(Object) drops only the first equal element, so a patch id listed
					// twice in newPatchList keeps one copy.
					newPatchList.remove(patchId);
				}
			}

			// An empty remainder gives null rather than an empty array, as does an exception.
			if (newPatchList.size() > 0) {
				newPatches = (Long[]) newPatchList.toArray(new Long[0]);
			}
		} catch (Exception ee) {
			PM_LOGGER.log(Level.SEVERE, "EXCEPTION OCCURED WHILE GETTING LATEST UN APPROVED PATCHES" ,ee);
		}
		return newPatches;
	}

	/**
	 * Gets the un approved patches available in the patchList
	 * 
	 * @param customerId, patchList
	 * @return ArrayList unapprovedPatches
	 */
	public ArrayList getNotApprovedPatchListInGivenPatches(Long customerId, Long[] patchList) {
		ArrayList unapprovedPatches = null;
		try {
			boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId, "PATCH_APPROVAL");
			Criteria customerIdCriteria = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
			Criteria patchIdCriteria = new Criteria(Column.getColumn("CustomerPatchStatus", "PATCH_ID"), patchList, QueryConstants.IN);
			if(isManualApprovedEnabled){
				// With manual approval on, the method starts from every given id and removes those
				// that have a status 211 row. For example, given [5, 6, 7] with a 211 row only for
				// 6, the result is [5, 7]. The ArrayList wrapper is needed because the
				// Arrays.asList view cannot shrink.
				unapprovedPatches = new ArrayList<>(Arrays.asList(patchList));
				Criteria patchApprovedCriteria = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), Integer.valueOf(211), QueryConstants.EQUAL);
				DataObject dataObject = SyMUtil.getPersistence().get("CustomerPatchStatus",customerIdCriteria.and(patchApprovedCriteria).and(patchIdCriteria));
				if (!dataObject.isEmpty()) {
					Iterator it = dataObject.getRows("CustomerPatchStatus");
					while(it.hasNext()) {
						Row decPatchListRow = (Row) it.next();
						Long patchId = (Long) decPatchListRow.get("PATCH_ID");
						// patchId is a Long object, so this call resolves to remove(Object), not
						// to remove(int index).
						unapprovedPatches.remove(patchId);
					}			
				}
			}else{
				// With manual approval off, the result starts empty and holds only the ids that
				// have a status 212 row. For example, given [5, 6, 7] with a 212 row for 7, the
				// result is [7].
				unapprovedPatches = new ArrayList<>();
				Criteria patchDeclinedCriteria = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), Integer.valueOf(212), QueryConstants.EQUAL);
				DataObject dataObject = SyMUtil.getPersistence().get("CustomerPatchStatus",customerIdCriteria.and(patchDeclinedCriteria).and(patchIdCriteria));
				if (!dataObject.isEmpty()) {
					Iterator it = dataObject.getRows("CustomerPatchStatus");
					while(it.hasNext()) {
						Row decPatchListRow = (Row) it.next();
						Long patchId = (Long) decPatchListRow.get("PATCH_ID");
						unapprovedPatches.add(patchId);
					}			
				}				
			}
		} catch (Exception e) {
			PM_LOGGER.log(Level.SEVERE, "EXCEPTION OCCURED WHILE GETTING NOT APPROVED PATCHES IN GIVEN PATCHES LIST ",e);
		}
		// An exception before either branch assigns the list gives null; a later exception gives a
		// partially built list.
		return unapprovedPatches;
	}

	/**
	 * Approve the patches available in the patchList
	 * 
	 * @param patchList
	 * @param customerId
	 * @param userId
	 */
	public void approvePatches(Long[] patchList, Long customerId, Long userId) {
		DataObject approvePatchDO = null;
		try {
			boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId, "PATCH_APPROVAL");

			if(isManualApprovedEnabled){
				// The time is taken once before the loop, so every row written by this call shares
				// the same UPDATED_TIME.
				long time = System.currentTimeMillis();
				if (patchList != null) {
					approvePatchDO = SyMUtil.getPersistence().constructDataObject();
					for (int i = 0; i < patchList.length; i++) {						
						Row approvePatchRow = new Row("CustomerPatchStatus");
						// Null entries are skipped, so fewer rows than patchList.length can be
						// added.
						if (patchList[i] != null) {
							approvePatchRow.set("PATCH_ID", patchList[i]);
							approvePatchRow.set("CUSTOMER_ID", customerId);
							approvePatchRow.set("STATUS", "Approved");
							approvePatchRow.set("STATUS_ID", Integer.valueOf(211));
							approvePatchRow.set("UPDATED_TIME", Long.valueOf(time));
							approvePatchRow.set("USER_ID", userId);
							approvePatchDO.addRow(approvePatchRow);
						}
					}
					// All rows go in one DataAccess.add call; with manual approval off or a null
					// patchList, nothing is written.
					DataAccess.add(approvePatchDO);
				}
			}
		} catch (Exception ee) {
			// Only the exception's string form is logged here, without a stack trace.
			PM_LOGGER.severe("Error while approve the patches " + ee);
		}
	}

	/**
	 * UnApprove the patches available in the patchList.
	 * 
	 * @param customerId
	 * @param patchList
	 */
	public void unApprovePatches(Long[] patchList, Long customerId) {
		// Deletes in batches of at most splitLimit patch ids per IN criteria
		int size = patchList.length;
	    int splitLimit = 1500;
	    int splitStart = 0;
	    int splitEnd = splitLimit;
	    // This counts the full batches, and the remainder is deleted after the loop. For example,
	    // size 3200 gives splitSize 2: the batches are [0,1500) and [1500,3000), then [3000,3200).
	    // A size under 1500 skips the loop and deletes [0,size) once.
	    int splitSize = size/splitLimit;
		try {
			Criteria customerIdCriteria = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
			for(int iterator = 0; iterator < splitSize; iterator++) {
				Long[] splitPatchList = Arrays.copyOfRange(patchList, splitStart, splitEnd);
				Criteria criteria = new Criteria(Column.getColumn("CustomerPatchStatus", "PATCH_ID"), splitPatchList, QueryConstants.IN);
				criteria = criteria.and(customerIdCriteria);
				DataAccess.delete(criteria);
				splitStart = splitEnd;
				// splitEnd stops advancing on the last full batch, so after the loop splitStart
				// marks where the remainder begins.
				if (iterator < splitSize-1) {
					splitEnd += splitLimit;
				}
			}
			// The final range runs from the end of the last full batch to the end of the array.
			splitEnd = size;
			Long[] splitPatchList = Arrays.copyOfRange(patchList, splitStart, splitEnd);
			Criteria criteria = new Criteria(Column.getColumn("CustomerPatchStatus", "PATCH_ID"), splitPatchList, QueryConstants.IN);
			criteria = criteria.and(customerIdCriteria);
			DataAccess.delete(criteria);
		} catch (Exception e) {
			PM_LOGGER.log(Level.SEVERE, "EXCEPTION OCCURED WHILE UN APPROVING PATCHES ",e);
		}
	}


	/**
	 * Getting the list of latests patches which are already marked as approved or declined
	 * 
	 * @param patchIdList
	 * @param customerId
	 * @return ArrayList<Long>
	 */
	public ArrayList<Long> getAlreadyMarkedLatestPatches(ArrayList<Long> patchIdList, Long customerId) {
		ArrayList<Long> patchList = new ArrayList<>();
		DataObject dataObject;
		try {
			boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId, "PATCH_APPROVAL");
			if(!isManualApprovedEnabled){
				// With manual approval off, the caller's list object itself is returned, not a
				// copy, so changes to the result also change the input.
				return patchIdList;
			}
			Criteria criteria = new Criteria(Column.getColumn("CustomerPatchStatus", "PATCH_ID"), patchIdList.toArray(), QueryConstants.IN);
			criteria = criteria.and(new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
			// A patch counts as marked if this customer has a row for it with STATUS_ID 211 or
			// 212.
			criteria = criteria.and(new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), new Integer[] { Integer.valueOf(211), Integer.valueOf(212) }, QueryConstants.IN));
			dataObject = SyMUtil.getPersistence().get("CustomerPatchStatus", criteria);

			if (!dataObject.isEmpty()) {
				Iterator it = dataObject.getRows("CustomerPatchStatus");

				while (it.hasNext()) {
					Row newPatchRow = (Row) it.next();
					Long patchId = (Long) newPatchRow.get("PATCH_ID");
					patchList.add(patchId);
				}
			}
		} catch (Exception ee) {
			PM_LOGGER.log(Level.SEVERE, "EXCEPTION OCCURED WHILE GETTING ALREADY MARKED LATEST PATCHES ",ee);
		}
		// On exception the list holds whatever rows were read before the failure, possibly none.
		return patchList;
	}
}
