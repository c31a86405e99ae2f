package com.adventnet.sym.server.inventory;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * Besides the shared loggers, instances hold no state. The synchronized methods lock per instance,
 * so they serialize only calls made on the same object.
 */
public class InvSWUtils {

	private static Logger logger = Logger.getLogger("InventoryLog");
	private static String sourceClass = "InvSWUtils";

	/**
	 * This method returns a list of child SW_IDs belonging to a group
	 * 
	 * @param parentSWID
	 * 
	 * @return Sends a list of child SW_IDs
	 * @throws Exception
	 */
	public List getChildSWIDs(Long parentSWID) throws Exception {
		final String sourceMethod = "getChildSWIDs";
		try {
			List parentSWIDs = new ArrayList();
			parentSWIDs.add(parentSWID);
			// A single parent is wrapped in a list with no type filter, so members of any type are
			// returned.
			return getChildSWIDs(parentSWIDs, null);
		} catch(Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred.", ex);
			// Errors are logged and then rethrown, unlike most methods here, which log and return
			// a default.
			throw ex;
		}
	}

	/**
	 * This method returns a list of child SW_IDs belonging to a group
	 * 
	 * @param parentSWIDs
	 * @param type
	 * 
	 * @return Sends a list of child SW_IDs
	 * @throws Exception
	 */
	public List getChildSWIDs(List parentSWIDs, Integer type) throws Exception {
		final String sourceMethod = "getChildSWIDs";
		try {
			List lisSWID = new ArrayList();
			SelectQuery query = new SelectQueryImpl(Table
					.getTable("InvManagedSW"));
			Criteria crit = new Criteria(Column.getColumn("InvManagedSW",
					"MANAGED_SW_ID"), parentSWIDs.toArray(), QueryConstants.IN);
			if(type != null) {
				// The join matches InvManagedSW.MANAGED_SW_ID to InvSW.SOFTWARE_ID. The type
				// filter therefore tests the group's own SW_TYPE, not each child's.
				query.addJoin(new Join("InvManagedSW", "InvSW", new String[] {
						"MANAGED_SW_ID" }, new String[] { "SOFTWARE_ID" },
						Join.INNER_JOIN));
				crit = crit.and(new Criteria(Column.getColumn("InvSW",	"SW_TYPE"), type, QueryConstants.EQUAL));
			}
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.setCriteria(crit);
			DataObject dobj = DataAccess.get(query);
			// When nothing matches, an empty list is returned, never null.
			if (!dobj.isEmpty())
			{
				Iterator iter = dobj.getRows("InvManagedSW");
				while (iter.hasNext()) {
					Row row = (Row) iter.next();
					lisSWID.add(row.get("SOFTWARE_ID"));
				}
			}
			return lisSWID;
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception occurred.", ex);
			throw ex;
		}
	}

	/**
	 * Assigns the attributes of parent software to its child softwares. (This
	 * method is used when moving child softwares out of a group)
	 * 
	 * @param lisSWID
	 *            List of softwares that belonged to the group
	 * @param parentSWID
	 *            SOFTWARE_ID of software that was holding group data
	 */
	public void assignParentSWAttrToChildSW(List lisSWID, Long parentSWID,
			Long customerID) {
		final String sourceMethod = "assignParentSWAttrToChildSW";
		try {
			SyMLogger.info(logger, sourceClass, sourceMethod,
					"Function called!!");
			SyMLogger.debug(logger, sourceClass, sourceMethod,
					"List of SW_IDs : " + lisSWID);
			// Each step below depends on the previous one succeeding. Any exception skips the
			// remaining steps, is logged, and is not rethrown to the caller.
			Row row = InvDBUtil.getSWRowByID(parentSWID);

			// ------------------ change type ---------------------

			changeSWType(lisSWID, (Integer) row.get("SW_TYPE"), true);
			SyMLogger.info(logger, sourceClass, sourceMethod,
					"Changing type SUCCEEDED.");

			// ------------------- changing category ------------------

			Criteria crit = new Criteria(Column.getColumn("InvSWCategoryRel",
					"SOFTWARE_ID"), parentSWID, QueryConstants.EQUAL);
			DataObject dobj = SyMUtil.getPersistence().get(
					"InvSWCategoryRel", crit);
			// If the parent has no category, the children's category links are all deleted rather
			// than copied.
			if (dobj != null && !dobj.isEmpty()) {
				Row relRow = dobj.getRow("InvSWCategoryRel", crit);
				if (relRow != null) {
					assignSWToCategory(lisSWID, (Long) relRow
							.get("SW_CATEGORY_ID"));
				}
			} else {
				// deleting existing categories
				deleteSWCategoryRel(lisSWID, parentSWID, false);
			}
			SyMLogger.debug(logger, sourceClass, sourceMethod,
					"Changing Category SUCCEEDED.");

			// ----------------------- changing Access Settings -----------------

			Criteria crit1 = new Criteria(Column.getColumn("InvSW",
					"SOFTWARE_ID"), parentSWID, QueryConstants.EQUAL);
			DataObject dobj1 = SyMUtil.getPersistence().get("InvSW", crit1);
			if (dobj1 != null && !dobj1.isEmpty()) {
				Row swRow = dobj1.getRow("InvSW", crit1);
				if (swRow != null) {
					changeSWAccessType(lisSWID, (Integer) swRow
							.get("IS_USAGE_PROHIBITED"));
				}
			}
			SyMLogger.info(logger, sourceClass, sourceMethod,
					"Changing Access SUCCEEDED.");

			// ---------------------- changing silent switches ---------------

			Criteria crit2 = new Criteria(Column.getColumn("InvSWSwitches",
					"SOFTWARE_ID"), parentSWID, QueryConstants.EQUAL);
			DataObject dobj2 = SyMUtil.getPersistence().get("InvSWSwitches",
					crit2);
			if (dobj2 != null && !dobj2.isEmpty()) {
				Row silentSwitchRow = dobj2.getRow("InvSWSwitches", crit2);
				if (silentSwitchRow != null) {
					// Only the parent's switches row is read here, and it is repopulated under
					// parentSWID.
					InvDBUtil.populateInvSWSwitches((String) silentSwitchRow
							.get("SILENT_SWITCH"), parentSWID,
							(Integer)silentSwitchRow.get("MODE"));
				}
			}
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception occurred.", ex);
		}
	}

	/**
	 * Deletes associations of all SOFTWARE_IDs in lisSWID to their categories.
	 * 
	 * @param lisSWID
	 *            List of Software Ids which needs to be disassociated
	 * @param parentSWID
	 *            SOFTWARE_ID of the parent software
	 * @param addParentCrit
	 *            If true, the association of parentSWID itself is not deleted
	 */
	public synchronized void deleteSWCategoryRel(List lisSWID, Long parentSWID,
			boolean addParentCrit) throws Exception {
		final String sourceMethod = "deleteSWCategoryRel";
		try {
			Criteria crit = new Criteria(Column.getColumn("InvSWCategoryRel",
					"SOFTWARE_ID"), lisSWID.toArray(), QueryConstants.IN);

			// With addParentCrit true, the parent's own relation survives even when parentSWID
			// appears in lisSWID.
			if (addParentCrit) {
				crit = crit.and(new Criteria(Column.getColumn(
						"InvSWCategoryRel", "SOFTWARE_ID"), parentSWID,
						QueryConstants.NOT_EQUAL));
			}

			SyMLogger.debug(logger, sourceClass, sourceMethod,
					"Criteria for deleting category items : " + crit);
			
			if (crit != null) {
				SyMUtil.getPersistenceLite().delete(crit);
			}
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception occurred.", ex);
			throw ex;
		}
	}

	/**
	 * 
	 * Deletes all Filters that is associated with the softwares that reside
	 * within the List lisSWID
	 * 
	 * @param lisSWID
	 * @param parentSWID
	 * 
	 *            FilterToInvSW ; InvSWProhibited
	 */
	public synchronized void deleteSWFilter(List lisSWID, Long parentSWID)
			throws Exception {
		final String sourceMethod = "deleteSWFilter";
		// lisSWID is processed in sections of 200 entries.

		try {
			Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
			// childSWIDs keeps the whole incoming list, because lisSWID is reassigned to shorter
			// sub-lists below. The regeneration loop at the end must see every ID, not just the
			// last batch.
			List childSWIDs = lisSWID;
			// IDs are deleted in batches of 200 to keep each IN clause bounded. For example, 450
			// IDs run this loop twice (200 + 200) and leave 50 for the block after it. Exactly 200
			// IDs skip the loop. Each subList is a view of the caller's list, not a copy.
			while (lisSWID.size() > 200) {
				// Getting sub-list to process
				List subList = lisSWID.subList(0, 200);

				// The parent is excluded only from the FilterToInvSW delete. Its InvSWProhibited
				// rows are removed if parentSWID is among the IDs.
				Criteria crit = new Criteria(Column.getColumn("FilterToInvSW",
						"SOFTWARE_ID"), subList.toArray(), QueryConstants.IN);
				crit = crit.and(new Criteria(Column.getColumn("FilterToInvSW",
						"SOFTWARE_ID"), parentSWID, QueryConstants.NOT_EQUAL));
				SyMLogger.debug(logger, sourceClass, sourceMethod,
						"Criteria for deleting filter items : " + crit);
				SyMUtil.getPersistence().delete(crit);
				SyMUtil.getPersistenceLite().delete(
						new Criteria(Column.getColumn("InvSWProhibited",
								"SOFTWARE_ID"), subList.toArray(),
								QueryConstants.IN));

				// Sub-list is cut from lisSWID.

				lisSWID = lisSWID.subList(200, lisSWID.size());
			}

			// This handles the remaining 1 to 200 IDs. An empty input list deletes nothing.
			if (lisSWID.size() > 0) {
				Criteria crit = new Criteria(Column.getColumn("FilterToInvSW",
						"SOFTWARE_ID"), lisSWID.toArray(), QueryConstants.IN);
				crit = crit.and(new Criteria(Column.getColumn("FilterToInvSW",
						"SOFTWARE_ID"), parentSWID, QueryConstants.NOT_EQUAL));
				SyMUtil.getPersistence().delete(crit);

				SyMUtil.getPersistenceLite().delete(
						new Criteria(Column.getColumn("InvSWProhibited",
								"SOFTWARE_ID"), lisSWID.toArray(),
								QueryConstants.IN));
			}

			Criteria crit = new Criteria(Column.getColumn("FilterToInvSW",
					"SOFTWARE_ID"), parentSWID, QueryConstants.EQUAL);
			DataObject dobj = SyMUtil.getPersistence().get("FilterToInvSW",
					crit);
			// Exclusion filters are regenerated for every child only when the parent still has
			// filters of its own. Otherwise the children are left without regeneration.
			if (dobj != null && !dobj.isEmpty()) {
				// Calling method to update allowed softwares
				Iterator itr = childSWIDs.iterator();
				while (itr.hasNext()) {
					InvAutoUninstallSWUtils
							.getInstance()
							.generateExclusionFilterXML(
									Long.parseLong(itr.next().toString()), true,
									customerID);
				}
			}
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception occurred.", ex);
			throw ex;
		}
	}

	/**
	 * Method returns member software details as a list of hashtables
	 * 
	 * @param parentSWID
	 *            Id of group software
	 * 
	 * @return List of member software details.
	 */

	public List getMemberSWDetails(Long parentSWID) {
		final String sourceMethod = "getMemberSWDetails";
		try {
			List swDetailList = new ArrayList();
			SelectQuery selectQuery = new SelectQueryImpl(Table
					.getTable("InvSW"));
			selectQuery.addJoin(new Join("InvSW", "InvManagedSW",
							new String[] { "SOFTWARE_ID" },
							new String[] { "SOFTWARE_ID" },
							Join.INNER_JOIN));

			// Members are returned in ascending SOFTWARE_NAME order.
			SortColumn sortCol = new SortColumn("InvSW", "SOFTWARE_NAME",
					true);
			selectQuery.addSortColumn(sortCol);

			Column col = Column.getColumn("InvManagedSW", "MANAGED_SW_ID");
			Criteria crit = new Criteria(col, parentSWID,
					QueryConstants.EQUAL);

			selectQuery.addSelectColumn(Column
					.getColumn("InvSW", "SOFTWARE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("InvSW",
					"SOFTWARE_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("InvSW",
					"SOFTWARE_VERSION"));
			selectQuery.addSelectColumn(Column.getColumn("InvSW",
					"INSTALLED_FORMAT"));
			selectQuery.setCriteria(crit);
			
			DataObject dobj = SyMUtil.getPersistence().get(selectQuery);			
			if (dobj != null && !dobj.isEmpty()) {
				Iterator iter = dobj.getRows("InvSW");
				while (iter.hasNext()) {
					Row row = (Row) iter.next();
					String swName = (String) row.get("SOFTWARE_NAME");
					String version = (String) row.get("SOFTWARE_VERSION");
					Long swID = (Long) row.get("SOFTWARE_ID");
					// A null INSTALLED_FORMAT throws here, which makes the whole method return
					// null.
					String installedFmt = row.get("INSTALLED_FORMAT").toString();
					
					Hashtable swHash = new Hashtable();
					swHash.put("SW_NAME", swName);
					swHash.put("SW_VERSION", version);
					swHash.put("SW_ID", swID);
					swHash.put("INSTALLED_FORMAT", installedFmt);
					swDetailList.add(swHash);
				}
			}
			return swDetailList;
		} catch (Exception ex) {
			SyMLogger
					.error(
							logger,
							sourceClass,
							sourceMethod,
							"Exception occurred while getting member software details for group : "
									+ parentSWID, ex);
			// Callers must tell null (a failure) apart from an empty list (a group with no
			// members).
			return null;
		}
	}

	/**
	 * This method returns the license detail hash table
	 * 
	 * @param licDetailsHash
	 * @return licHash
	 */
	public Hashtable getLicenseDetailHash(HashMap licDetailsHash) {
		final String sourceMethod = "getLicenseDetailHash";
		Hashtable licHash = null;
		try {
			if (licDetailsHash != null) {
				String licensedTo = (String) licDetailsHash.get("LICENSED_TO");
				// Null or empty text fields are shown as "--".
				if (licensedTo == null || "".equals(licensedTo))
					licensedTo = "--";
				String remarks = (String) licDetailsHash.get("REMARKS");
				if (remarks == null || "".equals(remarks))
					remarks = "--";
				String licenseKey = (String) licDetailsHash.get("LICENSE_KEY");
				if (licenseKey == null || "".equals(licenseKey))
					licenseKey = "--";
				String licenseCanonicalPath = (String) licDetailsHash.get("LICENSE_CANONICAL_PATH");
				String licenseFile = "--";
				
				// A path of "--" counts as no file, the same as null. Otherwise the stored file
				// name is wrapped in a link that opens in a new window.
				if (licenseCanonicalPath != null &&  !"--".equals(licenseCanonicalPath)) {
					licenseFile = (String) licDetailsHash.get("LICENSE_FILE_NAME");
					licenseFile = "<a href=\"" + licenseCanonicalPath
							+ "\" target=\"_blank\">" + licenseFile + "</a>";
				}
								
				String invoiceCanonicalPath = (String) licDetailsHash.get("INVOICE_CANONICAL_PATH");
				String invoiceFile = "--";
				if (invoiceCanonicalPath != null && !"--".equals(invoiceCanonicalPath)) {
					invoiceFile = (String) licDetailsHash.get("INVOICE_FILE_NAME");
					invoiceFile = "<a href=\"" + invoiceCanonicalPath
							+ "\" target=\"_blank\">" + invoiceFile + "</a>";
				}
				
				Long purchaseDateLong = (Long) licDetailsHash.get("PURCHASE_DATE");
				Long expiryDateLong = (Long) licDetailsHash.get("EXPIRY_DATE");
				String purchaseDate = "--";
				// A missing expiry date, or one that is zero or negative, is shown as "Never". A
				// missing purchase date shows "--".
				String expiryDate = "Never";
				if(purchaseDateLong != null && purchaseDateLong > 0){
					purchaseDate = Utils.getEventTime(purchaseDateLong);
				}
				if(expiryDateLong != null && expiryDateLong > 0){
					expiryDate = Utils.getEventTime(expiryDateLong);					
				}
				licHash = new Hashtable();
				licHash.put("LICENSED_TO", licensedTo);
				licHash.put("NO_OF_COPIES", licDetailsHash.get("NO_OF_COPIES"));
				licHash.put("PURCHASE_DATE", purchaseDate);
				licHash.put("EXPIRY_DATE", expiryDate);
				licHash.put("REMARKS", remarks);
				licHash.put("LICENSE_KEY", licenseKey);
				licHash.put("LICENSE_FILE_NAME", licenseFile);
				licHash.put("INVOICE_FILE_NAME", invoiceFile);				
			}
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Inventory Management : Exception while getting license detail Hash : ", ex);
		}
		// The result is null when the input is null or when formatting fails.
		return licHash;
	}

	/**
	 * This method returns software detail Hashtable from a HashMap
	 * 
	 * @param swDetailHash
	 * @param softwareID
	 * @param technicianID
	 * @return swHash
	 */
	public Hashtable getSoftwareDetailHash(HashMap swDetailHash, Long softwareID, Long technicianID) {
		final String sourceMethod = "getSoftwareDetailHash";
		Hashtable swHash = null;
		// These two lookups run outside the try block. A failure in either one reaches the caller
		// instead of producing a null result. isAdmin is unboxed in the check below.
		Boolean isAdmin = DMUserHandler.isUserManagingAllComputers(technicianID);
		Boolean isMSP 	= CustomerInfoUtil.getInstance().isMSP();
		
		try {
			if (swDetailHash != null) {
				String swName = (String) swDetailHash.get("SOFTWARE_NAME");
				String version = (String) swDetailHash.get("SOFTWARE_VERSION");
				String manufacturer = (String) swDetailHash.get("MANUFACTURER");
				// SOFTWARE_TYPE, ACCESS_TYPE and TOTAL_INSTALLATIONS must be present. If one is
				// missing, unboxing throws, and the method logs the error and returns null.
				int swType = ((Integer) swDetailHash.get("SOFTWARE_TYPE")).intValue();
				int accessType = ((Integer) swDetailHash.get("ACCESS_TYPE")).intValue();
				int installations = ((Integer) swDetailHash.get("TOTAL_INSTALLATIONS")).intValue();
				int purchasedcopies =0,mappedcomputer =0;
				if(swDetailHash.get("TOTAL_COPIES")!=null){
					purchasedcopies = ((Integer) swDetailHash.get("TOTAL_COPIES")).intValue();
				}				
				if(swDetailHash.get("MAPPED_COMPUTER")!=null){
					mappedcomputer = ((Integer) swDetailHash.get("MAPPED_COMPUTER")).intValue();
				}
				Object complianceStatusObj = swDetailHash.get("COMPLIANCE_STATUS");				
				String licOwner= "";
				if(swDetailHash.get("LICENSEOWNER")!=null){
					licOwner = (String) swDetailHash.get("LICENSEOWNER");
				}				
				// A missing compliance status stays -1 and is shown as not available.
				int compliance = -1;
				if (complianceStatusObj != null)
					compliance = ((Integer) complianceStatusObj).intValue();
				
				
				
				String softwareType = I18N.getMsg("dc.common.UNIDENTIFIED", new Object[] {});
				// Type codes: 1 is commercial, 2 is non-commercial, and any other value is
				// unidentified. Access codes below: 1 is allowed, 2 is prohibited, anything else
				// is not assigned.
				if (swType == 1)
					softwareType = I18N.getMsg("dc.inv.sw.COMMERCIAL", new Object[] {});
				else if (swType == 2)
					softwareType = I18N.getMsg("dc.common.NON_COMMERCIAL", new Object[] {});
				String accessTypeStr = I18N.getMsg("dc.common.NOT_ASSIGNED", new Object[] {});
				if (accessType == 1)
					accessTypeStr = I18N.getMsg("dc.inv.sw.ALLOWED", new Object[] {});
				else if (accessType == 2)
					accessTypeStr = I18N.getMsg("dc.common.PROHIBITED", new Object[] {});
				
				String complianceStatus = I18N.getMsg("dc.common.NOT_AVAILABLE", new Object[] {});
				// Compliance codes: 2 is in compliance, 1 is over-licensed, 0 is under-licensed.
				if (compliance == 2)
					complianceStatus = I18N.getMsg("dc.common.IN_COMPLIANCE", new Object[] {});
				else if (compliance == 1)
					complianceStatus = I18N.getMsg("dc.common.OVER_LICENSED", new Object[] {});
				else if (compliance == 0)
					complianceStatus = I18N.getMsg("dc.common.UNDER_LICENSED", new Object[] {});
                
				// By default the managed count equals the total installations. A technician
				// restricted to some computers, outside MSP mode, gets a per-technician count
				// instead.
				int managedInstallations = 	installations;
				// technicians not managing all computers get the count of their own devices
				if(technicianID != null && !isAdmin && !isMSP) {
					Hashtable primaryColumns = new Hashtable();
					primaryColumns.put("SOFTWARE_ID", softwareID);
					managedInstallations = getCountForTechnician("InvTechSWSummary","SW_COUNT", technicianID, primaryColumns);
				}
					
				swHash = new Hashtable();
				swHash.put("SOFTWARE_NAME", swName);
				swHash.put("SOFTWARE_VERSION", version);
				swHash.put("EDITION_TYPE",swDetailHash.get("EDITION_TYPE"));
				swHash.put("MANUFACTURER", manufacturer);
				swHash.put("SOFTWARE_TYPE", softwareType);
				swHash.put("ACCESS_TYPE", accessTypeStr);
				swHash.put("INSTALLATIONS", installations);
				swHash.put("COMPLIANCE_STATUS", complianceStatus);						
				swHash.put("PURCHASED_COPIES", purchasedcopies);
				swHash.put("MAPPED_COMPUTER", mappedcomputer);
				swHash.put("LICENSE_OWNER", licOwner);
				swHash.put("MANAGED_INSTALLATIONS", managedInstallations);
			}
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Inventory Management : Exception while getting software detail Hash : ", ex);
		}
		return swHash;
	}
		
	
	/**
	 * This method checks the IS_UNINSTALLABLE column of InvSW
	 * @param softwareID
	 * @return
	 */
	public boolean isUninstallSupported(Long softwareID){
		boolean uninstallSupported = false;
		final String sourceMethod = "isUninstallSupported";
		try {
			Criteria criteria = new Criteria(Column.getColumn("InvSW","SOFTWARE_ID"), softwareID,
					QueryConstants.EQUAL);
			DataObject dobj = SyMUtil.getPersistence().get("InvSW",criteria);
			if (!dobj.isEmpty()) {
				Row row = dobj.getFirstRow("InvSW");
				String isUninstallable = (String)row.get("IS_UNINSTALLABLE");
				// The comparison ignores case, so "YES" and "Yes" also count. A null value throws
				// and is reported as not supported.
				if("yes".equals(isUninstallable.toLowerCase())){
					uninstallSupported = true;
				}
			}
	
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while checking isuninstall supported for softwre id : " +softwareID,ex);
		}
		// Any lookup failure is reported as false.
		return uninstallSupported;
	}
	/*
	 * When software is changed to allowed, all filters and user requests associated to the 
	 * software item are deleted. If no prohibited software remains for the customer, the
	 * configure prohibited software message is unhidden.
	 * 
	 */
	public void removeSoftwareFromProhibited(List listOfSWToAllow,Long customerID){
		final String sourceMethod = "removeSoftwareFromProhibited";

		/**
		 * Setting access type of softwares to allowed.
		 */
		changeSWAccessType(listOfSWToAllow, 1); //setting the software as allowed 
				
		/**
		 * All associated filters are deleted
		 */
		Long customerId = CustomerInfoUtil.getInstance().getCustomerId();

		try {
			Iterator iterator = listOfSWToAllow.iterator();
			while(iterator.hasNext()) {
				// Entries must be Long. A bad entry throws, which stops processing of the
				// remaining software and skips the wizard check.
				Long softwareID = (Long)iterator.next();
				//to delete the associated filters of the software
				deleteFilters(softwareID);
				//to delete the requests from user against this software
				deleteRequestsFromUsers(null,softwareID,customerId);
			}

			/**
			 * Wizard should be unhidden only when there are no other prohibited software
			 * in the customer.
			 */
			Criteria criteria =
				new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"),
						customerID, QueryConstants.EQUAL, false);
			// Value 2 of IS_USAGE_PROHIBITED marks prohibited software. The wizard message is
			// unhidden only when this customer has none left.
			criteria = criteria.and(new Criteria(
					Column.getColumn("InvSW", "IS_USAGE_PROHIBITED"),
					Integer.valueOf(2), QueryConstants.EQUAL, false));			
			DataObject prohSWDo = DataAccess.get("InvSW", criteria);			
			if(prohSWDo.isEmpty()) {
				// no other prohibited software in the database -> unhide the
				// configure prohibited software wizard
				MessageProvider msgProvider = MessageProvider.getInstance();
				msgProvider.unhideMessage("CONFIGURE_PROHIBITED_SOFTWARE", customerID);
			}
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Inventory Management : exception while deleting filters",ex);

		}
	}
	/**
	 * To delete the user requests for the software from usage prohibited exception requests.
	 * When resourceIDs is null, the requests for the software in the customer are deleted;
	 * otherwise the requests of each resource whose approval status is 0 are deleted.
	 * 
	 * @param resourceIDs
	 * @param softwareID
	 * @param customerId
	 */
	public void deleteRequestsFromUsers(List resourceIDs, Long softwareID, Long customerId){
		final String sourceMethod = "deleteRequestsFromUsers";
		try {
			SelectQuery query =
				new SelectQueryImpl(Table.getTable("InvSWProhibitedExcReq"));	
			query.addSelectColumn(Column.getColumn(null,"*"));
			if(resourceIDs == null){
			      SyMLogger.debug(logger, sourceClass, sourceMethod,"resorce ID list is empty.. Proceeding to remove with sw ID and customer ID" );

				Criteria criteria = new Criteria(Column.getColumn("InvSW","SOFTWARE_ID"), 
						softwareID, QueryConstants.EQUAL);
				Criteria criteria1 = new Criteria(Column.getColumn("InvSW","CUSTOMER_ID"), 
						customerId, QueryConstants.EQUAL);
				query.addJoin(new Join("InvSWProhibitedExcReq","InvSW", 
						new String[] {"SOFTWARE_ID"},new String[] {"SOFTWARE_ID"},
						Join.INNER_JOIN));
				query.setCriteria(criteria.and(criteria1));
				// When resourceIDs is null, every request for this software under the customer is
				// deleted, whatever its approval status.
				deleteRequestsFromDB(query);
			}
			else{
			      SyMLogger.debug(logger, sourceClass, sourceMethod,"resorce ID list is NOT empty.. Deleting from InvSWProhibitedExcReq" );

				// An empty list deletes nothing, while a null list takes the per-software branch
				// above. For each resource, only requests with approval status 0 are removed.
				for(int y=0;y<resourceIDs.size();y++){
					Criteria  criteria = new Criteria(Column.getColumn("InvSWProhibitedExcReq","RESOURCE_ID"), 
							resourceIDs.get(y), QueryConstants.EQUAL);
					Criteria approvalCrit = new Criteria(Column.getColumn("InvSWProhibitedExcReq", 
							"PSW_APPROVAL_STATUS"),Integer.valueOf(0), QueryConstants.EQUAL, false);
					// setCriteria replaces the previous resource's criteria, so one query object
					// can be reused for every resource.
					query.setCriteria(criteria.and(approvalCrit));
					deleteRequestsFromDB(query);
				}	
			}			
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Inventory Management : exception while deleting user requests "+softwareID,ex);
		}
	}	

}
