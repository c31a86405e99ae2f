/*
 * Collects patch ids and names for declining whole patch families or products, and finds the
 * affected patches or managed computers within a customer and its custom groups. The two
 * ...ToDecline methods query through EPMDataProvider and switch to a chunked helper, which sends
 * at most 1000 declined patch ids per call, when both input arrays are given. getApplicablePatches
 * narrows a candidate list, and the two filter methods build DataObjects from the query supplied
 * by the instance's EPMQueryProvider. The affected-patch and affected-resource lookups run raw
 * queries on their own connection, temporarily set the thread-local customer filter flag to skip,
 * and restore it in finally. Most methods log errors and return an empty or partial result, while
 * the two filter methods declare DataAccessException and let it reach the caller.
 */
package com.me.uems.patch_mgmt.decline_patch.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.CustomerInfoThreadLocal;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.patch.epm.EPMCriteriaProvider;
import com.adventnet.sym.server.patch.epm.EPMDataProvider;
import com.adventnet.sym.server.patch.epm.EPMQueryProvider;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.patch.util.PatchUtils;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class includes methods associated with decline patch management.
 *
 */
public class PatchDeclineDataProvider {
    
    /**
     * Passed as the source-class tag to the SyMLogger.warning calls.
     */
    private final static String SOURCE_CLASS = "PatchDeclineDataProvider";
    private static final Logger PM_LOGGER = Logger.getLogger("PatchManagementLogger");
    
    /**
     * Supplies the base decline-patch query for the two filter methods; getInstance builds a fresh
     * object on every call, so each caller gets its own provider.
     */
    private EPMQueryProvider epmQueryProvider = new EPMQueryProvider();
    
    /**
     * Creates a new instance of {@link PatchDeclineDataProvider}.
     *
     * @return a new {@link PatchDeclineDataProvider} instance
     */
    public static PatchDeclineDataProvider getInstance() {
        return new PatchDeclineDataProvider();
    }

    /**
     * This method is used to get all the required patches when declining families.
     *
     * @param famList the declined family List
     * @param decPatches the decline patches details
     * @return the {@link List} of patches
     */
    public List getFamilyPatchesToDecline(Integer[] famList, Long[] decPatches) {
        
        final String sourceMethod = "getFamilyPatchesToDecline";
        // Stays empty if the lookup throws before anything is added, because the catch below only
        // logs.
        List patchList = new ArrayList();

        try {
        	if(famList != null && decPatches != null){        		//To avoid Bind variable error while pasing more than 1000 values to IN Query
        		// The helper's result is returned as it comes back, including an empty list when
        		// it hits a DataAccessException.
        		patchList = getDeclinePatchesDOBySplitting(famList, decPatches, null, 1);
        	}
        	else{
        		// With either array null, everything goes in a single call, and how a null famList
        		// or decPatches is treated is left to getDeclineFamilyPatchesDO.
        		DataObject patchDO = EPMDataProvider.getInstance().getDeclineFamilyPatchesDO(famList, decPatches, null);
                
                if (!patchDO.isEmpty()) {
                    Iterator it = patchDO.getRows("Patch");
                    while (it.hasNext()) {
                        Row patchRow = (Row) it.next();
                        Long patchId = (Long) patchRow.get("PATCHID");
                        // Duplicates are dropped with a linear contains check, so the order of
                        // first appearance is kept.
                        if (!patchList.contains(patchId)) {
                            patchList.add(patchId);
                        }
                    }
                    if (decPatches != null ) {
                        // test is the same list object as patchList, so these removals drop
                        // declined ids from the returned result itself; remove(Object) is used
                        // because decPatches[i] is a Long, and one removal is enough since the
                        // list holds no duplicates.
                        List test = patchList;
                        for (int i = 0; i < decPatches.length; i++) {
                            if (test.contains(decPatches[i])) {
                                test.remove(decPatches[i]);
                            }
                        }
                    }
                }
        	}
        } catch (Exception ee) {
        	// Unchecked exceptions from the helper also end here; whatever patchList holds at that
        	// point is returned.
        	SyMLogger.warning(PM_LOGGER, SOURCE_CLASS, sourceMethod, "Exception : " + ee);
        }
        return patchList;
    }

    /**
     * Queries decPatches in slices of at most 1000 ids, passing the full famList every time, and
     * merges the PATCHID values of the Patch rows into one list without duplicates. patchType 1
     * uses getDeclineFamilyPatchesDO and patchType 2 uses getDeclinePatchesDO. Example with 2500
     * ids: the loop runs for [0,1000) and [1000,2000), then the tail call covers [2000,2500).
     */
    private List getDeclinePatchesDOBySplitting(Integer[] famList, Long[] decPatches, String patchName, int patchType) {
    	List patchList = new ArrayList();
    	int size = decPatches.length;
    	int splitLimit = 1000;
    	int splitStart = 0;
    	int splitEnd = splitLimit;
    	// Number of full 1000-id slices; the rest goes to the tail call after the loop. For 2000
    	// ids this is 2 and the tail slice [2000,2000) is empty; for 500 ids it is 0 and only the
    	// tail call runs.
    	int splitSize = size / splitLimit;
		try {
			for (int iterator = 0; iterator < splitSize; iterator++) {
				DataObject patchDO = null;
				Long[] splitPatchList = Arrays.copyOfRange(decPatches, splitStart, splitEnd);
				if (patchType == 1) {
					patchDO = EPMDataProvider.getInstance()
							.getDeclineFamilyPatchesDO(famList, splitPatchList, null);
				} else if (patchType == 2) {
					patchDO = EPMDataProvider.getInstance()
							.getDeclinePatchesDO(famList, splitPatchList, null);
				}
				if (!patchDO.isEmpty()) {
					Iterator it = patchDO.getRows("Patch");
					while (it.hasNext()) {
						Row patchRow = (Row) it.next();
						Long patchId = (Long) patchRow.get("PATCHID");
						if (!patchList.contains(patchId)) {
							patchList.add(patchId);
						}
					}
				}
				// The next slice starts where this one ended; after the last full slice splitEnd
				// is not advanced, and the tail step then stretches it to size.
				splitStart = splitEnd;
				if (iterator < splitSize - 1) {
					splitEnd = splitEnd + splitLimit;
				}
			}
			splitEnd = size;
			DataObject patchDO = null;
			Long[] splitPatchList = Arrays.copyOfRange(decPatches, splitStart, splitEnd);
			if (patchType == 1) {
				patchDO = EPMDataProvider.getInstance()
						.getDeclineFamilyPatchesDO(famList, splitPatchList, null);
			} else if (patchType == 2) {
				patchDO = EPMDataProvider.getInstance()
						.getDeclinePatchesDO(famList, splitPatchList, null);
			}
			if (!patchDO.isEmpty()) {
				Iterator it = patchDO.getRows("Patch");
				while (it.hasNext()) {
					Row patchRow = (Row) it.next();
					Long patchId = (Long) patchRow.get("PATCHID");
					if (!patchList.contains(patchId)) {
						patchList.add(patchId);
					}
				}
			}
		} catch (DataAccessException e) {
			PM_LOGGER.log(Level.SEVERE, "EXCEPTION OCCURRED WHILE GETTING DECLINED PATCHES DO BY SPLITTING", e);
			// A DataAccessException in any slice discards the ids already merged, so callers get
			// an empty list rather than a partial one; other exceptions are not caught here and
			// reach the caller.
			patchList.clear();
		}
		return patchList;
	}
    
    /**
     * This method is used to get all the required patches when declining product.
     *
     * @param appList the decline product List
     * @param decPatches the decline patches details
     * @return the {@link List} of patches
     */
    public List getProductPatchesToDecline(Integer[] appList, Long[] decPatches) {
        final String sourceMethod = "getProductPatchesToDecline";
        List patchList = new ArrayList();

        try {
        	if(appList != null && decPatches != null){
        		// appList goes in the helper's family-list position, and patchType 2 routes it to
        		// getDeclinePatchesDO.
        		patchList = getDeclinePatchesDOBySplitting(appList, decPatches, null, 2);
        	}
        	else{
        		// Unlike the family variant, this branch does not remove the decPatches ids from
        		// the result.
        		DataObject patchDO = EPMDataProvider.getInstance().getDeclinePatchesDO(appList, decPatches, null);
        		if (!patchDO.isEmpty()) {
        			Iterator it = patchDO.getRows("Patch");
        			while (it.hasNext()) {
        				Row patchRow = (Row) it.next();
        				Long patchId = (Long) patchRow.get("PATCHID");
        				if (!patchList.contains(patchId)) {
        					patchList.add(patchId);
        				}
        			}
        		}
        	}
        } catch (Exception ee) {
        	SyMLogger.warning(PM_LOGGER, SOURCE_CLASS, sourceMethod, "Exception : " + ee);
        }
        return patchList;
    }

    /**
     * This method is used to get families name from DB.
     *
     * @param familyIDs family id values.
     * @return familyNameList
     */
    public String getFamilyNames(Object[] familyIDs) {
        // Each matching NAME is followed by a comma, so families named A and B give "A,B," with
        // the trailing comma kept; no match or an error gives an empty string.
        StringBuilder familyNameList = new StringBuilder();
        try {
            Criteria familyIdCriteria = new Criteria(Column.getColumn("Family", "FAMILYID"), familyIDs, QueryConstants.IN);
            DataObject familyPatchDO = SyMUtil.getPersistence().get("Family", familyIdCriteria);
            if (!familyPatchDO.isEmpty()) {
                Iterator it = familyPatchDO.getRows("Family");
                while (it.hasNext()) {
                    Row patchTypeRow = (Row) it.next();
                    familyNameList.append(patchTypeRow.get("NAME")).append(",");
                }
            }
        } catch (Exception e) {
            PM_LOGGER.log(Level.SEVERE, "EXCEPTION OCCURRED WHILE GETTING FAMILY NAMES ", e);
        }
        return familyNameList.toString();
    }

    /**
     * This method is used to get products name from DB.
     *
     * @param appIDs app EPMId values.
     * @return appNameList
     *
     */
    public String getProductNames(Object[] appIDs) {
        // Built the same way as the family names: each product NAME plus a comma, and an empty
        // string on no match or error.
        StringBuilder appNameList = new StringBuilder();
        try {
            Criteria productIdCriteria = new Criteria(Column.getColumn("Product", "PRODUCTID"), appIDs, QueryConstants.IN);
            DataObject appPatchDO = SyMUtil.getPersistence().get("Product", productIdCriteria);
            if (!appPatchDO.isEmpty()) {
                Iterator it = appPatchDO.getRows("Product");
                while (it.hasNext()) {
                    Row patchTypeRow = (Row) it.next();
                    appNameList.append(patchTypeRow.get("NAME")).append(",");
                }
            }
        } catch (Exception e) {
            PM_LOGGER.log(Level.SEVERE, "EXCEPTION OCCURRED WHILE GETTING PRODUCT NAMES", e);
        }
        return appNameList.toString();
    }

    /**
     * This method is used to get the applicable patches for the decline products.
     *
     * @param appList List of declined products.
     * @param decPatches Declined patch list
     * @return applicablePatchList This is the list of patches
     *
     */
    public List getApplicablePatches(Integer[] appList, List decPatches) {
        // The copy is made before the try, so decPatches must be non-null; the caller's list is
        // left unchanged.
        List applicablePatchList = new ArrayList(decPatches);
        
        Connection conn = null;
        DataSet ds = null;
        try {
            SelectQuery selectQuery = null;
            selectQuery = new SelectQueryImpl(Table.getTable("PatchApplicableDetails"));
            selectQuery.addSelectColumn(Column.getColumn("PatchApplicableDetails", "PATCHID"));
               
            // decPatches must hold only Long values for this array copy to succeed.
            Criteria patchCrit = new Criteria(Column.getColumn("PatchApplicableDetails", "PATCHID"),
                        (Long[]) decPatches.toArray(new Long[decPatches.size()]), QueryConstants.IN);
            // patches that also apply to products outside the declined list are excluded
            Criteria appCrit = new Criteria(Column.getColumn("PatchApplicableDetails", "PRODUCTID"), appList,
                        QueryConstants.NOT_IN);                
            // Limits the exclusion to applicable rows that also meet the shared affected
            // criterion.
            Criteria affectedCrit = EPMCriteriaProvider.getInstance().getAffectedCriteria();
            
            // Example: with appList {5} and decPatches [100, 200], if patch 200 has an affected
            // row for product 7, the query returns 200 and the result is [100].
            patchCrit = patchCrit.and(appCrit).and(affectedCrit);
               
            selectQuery.setCriteria(patchCrit);
            // Distinct, since one patch can have rows for several other products.
            selectQuery.setDistinct(true);
            
            RelationalAPI relapiadd = RelationalAPI.getInstance();
            conn = relapiadd.getConnection();
            ds = relapiadd.executeQuery(selectQuery, conn);
            List excludeList = new ArrayList();
            while (ds.next()) {
                // Column 1 is PATCHID, the only select column.
                excludeList.add((Long) ds.getValue(1));
            }
            if (excludeList != null && excludeList.size() > 0) {
                // removeAll drops every occurrence of each returned id. On a query error an empty
                // list is returned.
                applicablePatchList.removeAll(excludeList);
            }
        } catch (Exception e) {
            PM_LOGGER.log(Level.SEVERE, "EXCEPTION OCCURRED WHILE GETTING APPLICABLE PATCHES", e);
            applicablePatchList.clear();
        } finally {
            // Runs on success and failure alike, closing the data set before the connection it
            // reads from.
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ee) {
                PM_LOGGER.log(Level.SEVERE, "EXCEPTION WHILE CLOSING CONNECTION", ee);
            }
        }
        return applicablePatchList;
    }

    /**
     * Returns the rows of the supplied decline-patch query that meet the affected criterion,
     * belong to one of declinedFamily and are listed in newPatchList.
     */
    public DataObject filterPatchesMappedToDeclinedFamilies(Integer[] declinedFamily, ArrayList newPatchList) throws DataAccessException {
        SelectQuery selectQuery = epmQueryProvider.getQueryForDeclinePatches();

        Criteria affectedCrit = EPMCriteriaProvider.getInstance().getAffectedCriteria();
        Criteria famCri = new Criteria(Column.getColumn("Family", "FAMILYID"), declinedFamily, QueryConstants.IN);
        Criteria patchCri = new Criteria(Column.getColumn("Patch", "PATCHID"), newPatchList.toArray(), QueryConstants.IN);
        // The inner join on FAMILYID brings in the Family table that the family criterion filters
        // on, and drops patches with no matching Family row.
        Join famToPdJoin = new Join("Patch", "Family", new String[]{"FAMILYID"}, new String[]{"FAMILYID"}, Join.INNER_JOIN);
        selectQuery.addJoin(famToPdJoin);
        selectQuery.setCriteria(affectedCrit.and(famCri).and(patchCri));
        DataObject patchDO = ApiFactory.getEPMPersistence().get(selectQuery);
        return patchDO;
    }

    /**
     * Filters by declined product through PatchApplicableDetails, adding no join, so the base
     * query from getQueryForDeclinePatches must already reach that table.
     */
    public DataObject filterPatchesMappedToDeclinedApp(Integer[] declinedApp, ArrayList newPatchList) throws DataAccessException {
        SelectQuery selectQuery = epmQueryProvider.getQueryForDeclinePatches();
        Criteria affectedCrit = EPMCriteriaProvider.getInstance().getAffectedCriteria();
        Criteria decAppcri = new Criteria(Column.getColumn("PatchApplicableDetails", "PRODUCTID"), declinedApp, QueryConstants.IN);
        Criteria patchCri = new Criteria(Column.getColumn("PatchApplicableDetails", "PATCHID"), newPatchList.toArray(), QueryConstants.IN);
        selectQuery.setCriteria(affectedCrit.and(decAppcri).and(patchCri));
        DataObject patchDO = ApiFactory.getEPMPersistence().get(selectQuery);
        return patchDO;
    }
    
    /**
	 * This method will return Affected Patches within multiple CG
	 * @param patches
	 * @param customerId
	 * @param customGroupList
	 * @return the list of affected patch ids
	 */
	public ArrayList getAffectedPatchesForMultipleCG(List patches, Long[] customerId, List<Long> customGroupList) {
		// Collects the distinct PATCH_ID values from AffectedPatchStatus for resources owned by
		// any customer in customerId, optionally limited to the given patches and to members of
		// the custom groups. A null patches or customGroupList drops that restriction.
		ArrayList affectedPatches = new ArrayList();
		Connection conn = null;
		DataSet ds = null;
		RelationalAPI relapi = RelationalAPI.getInstance();
		// The current flag is read first so that finally can tell whether this method changed it.
		String skipCustomerFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
		boolean flagSet = false;
		try {
			// Only an exact "false" is switched; null or any other value is left alone and flagSet
			// stays false, so finally never writes a flag this method did not set. Customer
			// scoping then comes from the explicit CUSTOMER_ID criterion below.
			if (skipCustomerFilter != null && skipCustomerFilter.equals("false")) {
				CustomerInfoThreadLocal.setSkipCustomerFilter("true");
				flagSet = true;
			}
			conn = relapi.getConnection();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AffectedPatchStatus"));
			Join resJoin = new Join("AffectedPatchStatus", "Resource", new String[] { "RESOURCE_ID" },
					new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
			selectQuery.addJoin(resJoin);
			Criteria criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId,
					QueryConstants.IN);
			if (patches != null) {
				Long[] patchList = (Long[]) patches.toArray(new Long[0]);
				criteria = criteria.and(new Criteria(Column.getColumn("AffectedPatchStatus", "PATCH_ID"), patchList,
						QueryConstants.IN));
			}
			if (customGroupList != null) {
				Long[] customGrpIdArray = customGroupList.toArray(new Long[0]);
				// PatchUtils widens the given group ids to their full set of associated groups
				// before they are matched against GROUP_RESOURCE_ID.
				Set grpIdSet = PatchUtils.getAllAssociatedGroupIdSet(customGrpIdArray);
				Criteria cgCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"),
						grpIdSet.toArray(), QueryConstants.IN);
				Criteria joincriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"),
						Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), QueryConstants.EQUAL)
						.and(cgCriteria);
				// The join condition both pairs each resource with its group membership and
				// applies the group filter, so only members of those groups pass the inner join.
				Join cgJoin = new Join("Resource", "CustomGroupMemberRel", joincriteria, Join.INNER_JOIN);
				selectQuery.addJoin(cgJoin);
			}
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn("AffectedPatchStatus", "PATCH_ID"));
			selectQuery.setDistinct(true);
			ds = relapi.executeQuery(selectQuery, conn);
			while (ds.next()) {
				Long patchId = (Long) ds.getValue(1);
				// Distinct plus this check keep each id once, in query order.
				if (!affectedPatches.contains(patchId)) {
					affectedPatches.add(patchId);
				}
			}
		} catch (Exception ee) {
			// Ids read before the error stay in the returned list.
			PM_LOGGER.log(Level.WARNING, "Exception Occurred while getting Affected Patches for mutiple CG", ee);
		} finally {
			try {
				if (ds != null) {
					ds.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
				PM_LOGGER.log(Level.WARNING, "Exception Occurred while closing connection for Affected Patches for mutiple CG", e);
			}
			// Puts the flag back to "false" only when this method switched it, even after an
			// error.
			if (flagSet) {
				CustomerInfoThreadLocal.setSkipCustomerFilter("false");
			}
		}
		return affectedPatches;
	}
	
	/**
	 * Returns Affected Resources
	 * @param patches
	 * @param customerId
	 * @param customGroupIds
	 * @return the list of affected resource ids
	 */
	public ArrayList getAffectedResForMultipleCG(List patches, Long customerId, List<Long> customGroupIds) {
		// Returns the RESOURCE_ID of one customer's managed computers that have an
		// AffectedPatchStatus row for any of the given patches, optionally limited to custom-group
		// members. patches must be non-null, because its toArray call sits inside the try and a
		// null list ends in the catch with an empty result.
		ArrayList affectedResources = new ArrayList();
		String skipCustomerFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
		boolean flagSet = false;
		Connection connection = null;
		DataSet dataSet = null;
		try {
			// The same rule as the affected-patch lookup: only an exact "false" is switched, and
			// finally restores it.
			if (skipCustomerFilter != null && skipCustomerFilter.equals("false")) {
				CustomerInfoThreadLocal.setSkipCustomerFilter("true");
				flagSet = true;
			}
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AffectedPatchStatus"));
			Join mcJoin = new Join("AffectedPatchStatus", "ManagedComputer", new String[] { "RESOURCE_ID" },
					new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
			selectQuery.addJoin(mcJoin);
			// Resource is reached through ManagedComputer so that both the customer and the
			// managed-status criteria can apply.
			Join resJoin = new Join("ManagedComputer", "Resource", new String[] { "RESOURCE_ID" },
					new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
			selectQuery.addJoin(resJoin);
			
			if (customGroupIds != null) {
				Long[] customGrpIdArray = customGroupIds.toArray(new Long[0]);
				Set grpIdSet = PatchUtils.getAllAssociatedGroupIdSet(customGrpIdArray);
				Criteria cgCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"),
						grpIdSet.toArray(), QueryConstants.IN);
				Criteria joincriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"),
						Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), QueryConstants.EQUAL)
						.and(cgCriteria);
				Join cgJoin = new Join("Resource", "CustomGroupMemberRel", joincriteria, Join.INNER_JOIN);
				selectQuery.addJoin(cgJoin);
			}

			Criteria criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"),
					customerId, QueryConstants.EQUAL);
			// managed status 61: managed computers only
			criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"),
					Integer.valueOf(61), QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("AffectedPatchStatus", "PATCH_ID"),
					patches.toArray(), QueryConstants.IN));
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
			selectQuery.setDistinct(true);
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
			while (dataSet.next()) {
				// Read by column name; distinct keeps each computer once, even when several
				// patches affect it.
				Long resourceId = (Long) dataSet.getValue("RESOURCE_ID");
				affectedResources.add(resourceId);
			}
		} catch (Exception ee) {
			PM_LOGGER.log(Level.WARNING, "Exception when trying to get the Affected Resources for Multiple CG",
					ee);
		} finally {
			try {
				if (dataSet != null) {
					dataSet.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {
				PM_LOGGER.log(Level.WARNING,
						"Exception Occurred while closing connection for Affected Resources for mutiple CG", e);
			}
			// Restores the flag only if this method set it.
			if (flagSet) {
				CustomerInfoThreadLocal.setSkipCustomerFilter("false");
			}
		}
		return affectedResources;
	}

}
