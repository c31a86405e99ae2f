package com.adventnet.sym.server.patch.epm;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.idioms.tablenavigator.TableNavigatorModel;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public class EPMDataProvider {

	private static final String SOURCE_CLASS = "EPMDataProvider";
	private static final Logger PM_LOGGER = Logger
			.getLogger("PatchManagementLogger");
	private int patchType;
	private EPMCacheUtil epmCacheUtil = new EPMCacheUtil();
	private EPMQueryProvider epmQueryProvider = new EPMQueryProvider();

	private EPMDataProvider() {

	}

	/**
	 * Returns a new instance on every call, with its own EPMCacheUtil and EPMQueryProvider, so
	 * nothing is shared between callers through this class.
	 */
	public static EPMDataProvider getInstance() {
		return new EPMDataProvider();
	}

	/**
	 * To get the patch details based on the decline patches
	 * 
	 * @param appList
	 *            Product List
	 * @param decPatches
	 *            Decline Patches
	 * @param patchName
	 *            patchName
	 * @return DataObject
	 * @throws DataAccessException
	 */
	public DataObject getDeclinePatchesDO(Integer[] appList, Long[] decPatches,String patchName)
	throws DataAccessException {
		SelectQuery selectQuery = epmQueryProvider.getQueryForDeclinePatches();
		Criteria affectedCrit = EPMCriteriaProvider.getInstance()
				.getAffectedCriteria();
		Criteria declineCrit = EPMCriteriaProvider.getInstance()
				.getDeclinePatchesForProductList(appList, decPatches,patchName);
		// Declined patches are restricted to affected ones here; the family variant below applies
		// no affected criteria.
		selectQuery.setCriteria(affectedCrit.and(declineCrit));
		DataObject patchDO = ApiFactory.getEPMPersistence().get(selectQuery);
		return patchDO;
	}

	/**
	 * To get the platform list based on the Patch id
	 * 
	 * @param patchId
	 *            PatchID
	 * @return int Platform Type
	 */
	public int getPlatformType(Long patchId) {
		// see if they are from windows by default
		int platformType = 1;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table
					.getTable("PMPatchType"));
			Column col2 = Column.getColumn("PMPatchType", "PATCHID");
			Column col3 = Column.getColumn("PMPatchType", "PLATFORM_ID");
			selectQuery.addSelectColumn(col2);
			selectQuery.addSelectColumn(col3);
			Criteria patchIdCrit = new Criteria(Column.getColumn("PMPatchType",
					"PATCHID"), patchId, QueryConstants.EQUAL);
			selectQuery.setCriteria(patchIdCrit);

			DataObject platFormDO = ApiFactory.getEPMPersistence().get(
					selectQuery);
			if (!platFormDO.isEmpty()) {
				Row platFormRow = platFormDO.getRow("PMPatchType");
				// No row, or any exception, leaves the default of 1.
				platformType = (Integer) platFormRow.get("PLATFORM_ID");
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		return platformType;
	}
	/**
	 * To get all the platform list based on the Patch ids
	 * 
	 * @param patchList
	 *            Patch IDs
	 * @return ArrayList which will have the platforms
	 */
	public ArrayList getPlatformType(ArrayList patchList) {
		int platformType = 1;
		ArrayList platformList = new ArrayList();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table
					.getTable("PMPatchType"));
			Column col2 = Column.getColumn("PMPatchType", "PATCHID");
			Column col3 = Column.getColumn("PMPatchType", "PLATFORM_ID");
			selectQuery.addSelectColumn(col2);
			selectQuery.addSelectColumn(col3);
			Criteria patchIdCrit = new Criteria(Column.getColumn("PMPatchType",
					"PATCHID"), patchList.toArray(), QueryConstants.IN);
			selectQuery.setCriteria(patchIdCrit);

			DataObject platFormDO = ApiFactory.getEPMPersistence().get(
					selectQuery);
			if (!platFormDO.isEmpty()) {
				Iterator it = platFormDO.getRows("PMPatchType");
				while (it.hasNext()) {
					Row platFormRow = (Row) it.next();
					platformType = (Integer) platFormRow.get("PLATFORM_ID");
					// Integer equality keeps each platform once, in order of first appearance. On
					// no rows or on an error the list is empty.
					if(!platformList.contains(platformType)) {
						platformList.add(platformType);
					}
				}

			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		return platformList;
	}
	/**
	 * To check the patches want to install, is in same platform Type
	 * @param patchList
	 * @return true,if  patches in same platform
	 */
	public boolean isPatchesFromSamePlatForm(Long[] patchList) {
		boolean issamePlatForm = Boolean.FALSE;
		RelationalAPI relapi = RelationalAPI.getInstance();
		Connection conn = null;
		DataSet ds = null;
		int count = 0;
		try {
			SelectQuery selectQuery = epmQueryProvider.getQueryForPlatForm();
			Criteria cri = new Criteria(Column.getColumn("PMPatchType",
					"PATCHID"), patchList, QueryConstants.IN);

			selectQuery.setCriteria(cri);
			conn = relapi.getConnection();
			ds = relapi.executeQuery(selectQuery, conn);
			while (ds.next()) {
				count++;
			}
			ds.close();
			ds = null;

		} catch (Exception ee) {
			ee.printStackTrace();
		}
		finally {
			try {     //If list contains both windows and mac then count > 1
				// True only when the query yields exactly one row. An empty patch list, unknown
				// ids or a query that fails before reading a row all leave count at 0, so the
				// answer is false.
				if(count == 1){ 
					issamePlatForm = Boolean.TRUE;
				}
				if (ds != null) {
					try {
						ds.close();
					} catch (Exception ex3) {
						ex3.printStackTrace();
					}
				}
				// The connection is closed here whether or not the query succeeded.
				if (conn != null) {
					conn.close();
					conn = null;
				}
			}  catch (Exception ex2) {
				ex2.printStackTrace();
			}
		}
		return issamePlatForm;
	}
	
	/**
	 * To get the list of platforms
	 * 
	 * @return DataObject
	 * @throws DataAccessException
	 */
	public DataObject getPlatFormList() throws DataAccessException {
		SelectQuery selectQuery = epmQueryProvider.getPlatFormList();
		DataObject platFormList = ApiFactory.getEPMPersistence().get(
				selectQuery);
		return platFormList;
	}

	public DataObject getSeverityFormList() throws DataAccessException {
		SelectQuery selectQuery = epmQueryProvider.getPatchSeveritysList();
		DataObject severityList = ApiFactory.getEPMPersistence().get(
				selectQuery);
		return severityList;
	}
	/**
	 * To get the patch Type List from DB
	 * 
	 * @return
	 * @throws DataAccessException
	 */
	public DataObject getPatchTypeList() throws DataAccessException {
		SelectQuery selectQuery = epmQueryProvider.getPatchTypeList();
		DataObject patchTYpeList = ApiFactory.getEPMPersistence().get(
				selectQuery);
		return patchTYpeList;
	}

	/**
	 * To get the platform list from DB
	 *
	 * @param platFormDO DataObject
	 * @return List Which have the Plat form List
	 * @throws DataAccessException
	 */
	public List getPlatFormListFromDO(DataObject platFormDO)
	throws DataAccessException {
		Iterator listplatForm = platFormDO.getRows("Platform");
		ArrayList platFormList = new ArrayList();
		while (listplatForm.hasNext()) {
			Hashtable h = new Hashtable();
			Row r = (Row) listplatForm.next();
			// One Hashtable per Platform row with keys platFormID and platFormName, in row order.
			// Hashtable rejects null values, so a row with a null column would throw here.
			h.put("platFormID", (Integer) r.get("PLATFORM_ID"));
			h.put("platFormName", (String) r.get("PLATFORM_NAME"));
			platFormList.add(h);
		}
		return platFormList;
	}

	/**
	 * To get the patchtype list from DB
	 * 
	 * @return List
	 * @throws DataAccessException
	 */
	public List getPatchTypeListFromDO(DataObject patchListDO)
	throws DataAccessException {
		Iterator listPatchType = patchListDO.getRows("UpdateDefinition");
		ArrayList patchTypeList = new ArrayList();
		while (listPatchType.hasNext()) {
			Hashtable h = new Hashtable();
			Row r = (Row) listPatchType.next();
			h.put("updateID", (Integer) r.get("UPDATEID"));
			h.put("updateName", (String) r.get("UPDATENAME"));
			patchTypeList.add(h);
		}
		return patchTypeList;
	}

	/**
	 * To get the patch severity list from DB
	 * 
	 * @return List
	 * @throws DataAccessException
	 */
	public List getPatchSeverityListFromDO(DataObject severityList)
	throws DataAccessException {
		Iterator listPatchType = severityList.getRows("PMSeverity");
		ArrayList patchTypeList = new ArrayList();
		while (listPatchType.hasNext()) {
			Hashtable h = new Hashtable();
			Row r = (Row) listPatchType.next();
			// The severity id is stored as a String, while the platform and update ids in the
			// sibling methods stay Integer.
			h.put("severityID", String.valueOf((Integer) r.get("SEVERITYID")));
			h.put("severityName", (String) r.get("NAME"));
			patchTypeList.add(h);
		}
		return patchTypeList;
	}

	/**
	 * To get the patch details Based on the Patch ID
	 * 
	 * @param patchID
	 *            Patch ID
	 * @return DataObject with the patch details
	 */
	public DataObject getPatchDetails(Long patchID) throws DataAccessException {
		SelectQuery selectQuery = epmQueryProvider.getPatchQuery(patchID);
		DataObject dataObject = ApiFactory.getEPMPersistence().get(selectQuery);
		return dataObject;
	}

	/**
	 * To get the patch download status stored in db
	 * 
	 * @param patchID
	 * @return
	 * @throws DataAccessException
	 */
	public DataObject getPatchDownloadStatus(Long patchID)
	throws DataAccessException {
		SelectQuery selectQuery = epmQueryProvider
		.getPatchDownloadStatusQuery(patchID);
		return ApiFactory.getEPMPersistence().get(selectQuery);
	}

	/**
	 * To get the latest patch details from DB
	 * 
	 * @param lastLatestTime
	 *            Latest Time
	 * @return DataObject which will have the patches updated after that time
	 */
	public DataObject getLatestPatchDO(Long lastLatestTime,int platform, int flavorId, boolean isAllPlatformNewPatchesRequired)
	throws DataAccessException {

		// Strictly greater than, so a patch updated exactly at lastLatestTime is not returned
		// again on the next poll.
		Criteria crt = new Criteria(Column.getColumn("PatchDetails", "UPDATED"),lastLatestTime, QueryConstants.GREATER_THAN);

		crt = crt.and(new Criteria(Column.getColumn("PMPatchType", "PLATFORM_ID"), platform, QueryConstants.EQUAL));
		// flavor filter applies to linux patches only
		if (platform == 3 && flavorId != 0) {
			crt = crt.and(new Criteria(Column.getColumn("PatchToFlavor", "FLAVORID"), flavorId, QueryConstants.EQUAL));
		}

		SelectQuery selectQuery = epmQueryProvider.getLatestPatchQuery(crt, isAllPlatformNewPatchesRequired);
		DataObject newPatchDO = ApiFactory.getEPMPersistence().get(selectQuery);
		return newPatchDO;
	}

	/**
	 * To get the patch list based on the bulletin id
	 * 
	 * @param bulletinID
	 *            BulletinID
	 * @return TableNavigatorModel of patches
	 */
	public TableNavigatorModel getPatchesforBulletin(String bulletinID) throws SyMException {
		Criteria cri1 = new Criteria(Column.getColumn("PMBulletin", "BULLETINID"),bulletinID, QueryConstants.EQUAL);
		
		// Only patches whose applicable-details row is affected, status 1, are listed for the
		// bulletin.
		cri1 = cri1.and(new Criteria(Column.getColumn("PatchApplicableDetails","AFFECTEDSTATUS"),1,QueryConstants.EQUAL));
		
		SelectQuery selectQuery = epmQueryProvider.getPatchesforBulletin(cri1);
		SortColumn sortColumn = new SortColumn(Column.getColumn("Patch",
		"PATCHID"), true);
		selectQuery.addSortColumn(sortColumn);
		TableNavigatorModel patchesforbulletin = ApiFactory
		.getEPMTableNavigatorModel(selectQuery);
		// Loads every matching row into the model in one range, from 1 to the total count, sorted
		// by PATCHID ascending.
		patchesforbulletin.showRange(1L, patchesforbulletin
				.getTotalRecordsCount());
		return patchesforbulletin;

	}

	/**
	 * Gets the Bulletin Details
	 * @param bulletinId Bulletin Id of the Bulletin
	 * @return List of DO with details of Bulletin.
	 * @throws DataAccessException
	 */
	public DataObject getBulletInDetailsDO(String bulletinId, Long patchId) throws DataAccessException {
		final Criteria cri1 = new Criteria(Column.getColumn("MSBulletin",
				"BULLETINID"), bulletinId, QueryConstants.EQUAL);
		Criteria criteria = null;
		// Without a patchId, every patch row of the bulletin is returned.
		if(patchId != null) {
			Criteria cri2 = new Criteria(Column.getColumn("Patch",
			"PATCHID"), patchId, QueryConstants.EQUAL);

			criteria = cri1.and(cri2);
		}
		else {
			criteria = cri1;
		}
		return getBulletInDetailsDO(criteria);
	}

	/**
	 * Gets the Bulletin Details
	 * @param criteria The Criteria for retrieving the Bulletin Details
	 * @return List of DO with details of Bulletin.
	 * @throws DataAccessException
	 */
	private DataObject getBulletInDetailsDO(Criteria criteria) throws DataAccessException {
		SelectQuery selectQuery = epmQueryProvider.getBulletInDetailsSQ(criteria);
		DataObject bulletindetailsdo = ApiFactory.getEPMPersistence().get(selectQuery);
		return bulletindetailsdo;
	}

	/**
	 * Get All the Bulletins
	 * 
	 * @return DataObject
	 * @throws Exception
	 */
	public DataObject getBulletinDO() throws Exception {
		DataObject bulletinDO = (DataObject) ApiFactory.getEPMPersistence()
		.get("PMBulletin", (Criteria) null);
		return bulletinDO;
	}

	/**
	 * To get the Service Pack Details based on the service pack ID
	 * 
	 * @param spIds
	 * @return
	 */
	public DataObject getServicePackDO(Object[] spIds) {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table
					.getTable("MSServicePack"));
			Column spIdCol = Column.getColumn("MSServicePack", "SERVICEPACKID");
			Column spShortName = Column.getColumn("MSServicePack", "SHORTNAME");
			selectQuery.addSelectColumn(spIdCol);
			selectQuery.addSelectColumn(spShortName);
			// IN over spIds, selecting only the id and short name columns.
			Criteria crit = new Criteria(spIdCol, spIds, QueryConstants.IN);
			selectQuery.setCriteria(crit);
			DataObject dobj = ApiFactory.getEPMPersistence().get(selectQuery);
			return dobj;
		} 
		catch (Exception ex) {
			SyMLogger.warning(PM_LOGGER, SOURCE_CLASS, "getServicePackDO",
			"Exception : " + ex);
			// Returns null on failure; callers must check before reading rows.
			return null;
		}
	}

	/**
	 * To get the DataObject for the Productids and Apptype. This has a join on
	 * Product, Product Details, PMWinOS and Vendor tables.
	 * 
	 * @param appType
	 * @param productIds
	 * @return
	 * @throws Exception
	 */
	public DataObject getProductDOForAppType(int appType, Object[] productIds)
	throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table
				.getTable("Product"));
		Join join2 = new Join("Product", "ProductDetails",
				new String[] { "PRODUCTID" }, new String[] { "PRODUCTID" },
				Join.INNER_JOIN);
		Join join3 = new Join("Product", "PMWinOS",
				new String[] { "PRODUCTID" }, new String[] { "PRODUCTID" },
				Join.LEFT_JOIN);
		Join join4 = new Join("ProductDetails", "Vendor",
				new String[] { "VENDORID" }, new String[] { "VENDORID" },
				Join.INNER_JOIN);
		selectQuery.addJoin(join2);
		selectQuery.addJoin(join3);
		selectQuery.addJoin(join4);
		Criteria crit = new Criteria(Column.getColumn("ProductDetails", "TYPE"),
				appType, QueryConstants.EQUAL);
		crit = crit.and(Column.getColumn("Product", "PRODUCTID"), productIds,
				8);
		// The left join to PMWinOS plus this null test keeps only products that have no PMWinOS
		// row, so Windows OS products never come back from this query.
		crit = crit.and(Column.getColumn("PMWinOS", "PRODUCTID"), null,
				0);
		// hidden criteria is added here
		crit = crit.and(getInstance().getHiddenCriteria());
		selectQuery.setCriteria(crit);
		Column proColumns = Column.getColumn("Product", "*");
		Column pdColumns = Column.getColumn("ProductDetails", "*");
		Column venColumns = Column.getColumn("Vendor", "*");
		selectQuery.addSelectColumn(proColumns);
		selectQuery.addSelectColumn(pdColumns);
		selectQuery.addSelectColumn(venColumns);
		selectQuery.addSortColumn(new SortColumn("Product", "NAME", true));

		DataObject productDO = ApiFactory.getEPMPersistence().get(selectQuery);
		return productDO;
	}

	/**
	 * To get All the Patch details based on the Product id
	 * 
	 * @param productId
	 * @return
	 */
	public DataObject getPatchDetailedDO(Integer productId, Integer spId, boolean discardSupercededPatches) {
		SelectQuery selectQuery = null;
		Criteria crt = null;
		selectQuery = new SelectQueryImpl(Table.getTable("Product"));
		Join join1 = new Join("Product", "MSProduct",
				new String[] { "PRODUCTID" }, new String[] { "PRODUCTID" },
				Join.INNER_JOIN);
		Join join4 = new Join("MSProduct", "PatchApplicableDetails",
				new String[] { "PRODUCTID" }, new String[] { "PRODUCTID" },
				Join.INNER_JOIN);
		Join join5 = new Join("PatchApplicableDetails", "MSPatch",
				new String[] { "PATCHID" }, new String[] { "PATCHID" },
				Join.INNER_JOIN);
		Join join6 = new Join("PatchApplicableDetails", "MSServicePack",
				new String[] { "SERVICEPACKID" }, new String[] { "SERVICEPACKID" },
				Join.INNER_JOIN);

		selectQuery.addJoin(join1);
		selectQuery.addJoin(join4);
		selectQuery.addJoin(join5);
		selectQuery.addJoin(join6);

		crt = new Criteria(Column.getColumn("Product", "PRODUCTID"), productId,
				QueryConstants.EQUAL);
		// A null spId leaves out the service pack filter, so every service pack of the product is
		// included.
		if(spId != null) {
			Criteria crt2 = new Criteria(Column.getColumn("MSServicePack", "SERVICEPACKID"),
					spId, QueryConstants.EQUAL);
			
			crt = crt.and(crt2);
		}

		// Left join, so an MSPatch row without a Patch row does not drop the product here; the
		// Patch filters added below apply afterwards.
		Join join11 = new Join("MSPatch", "Patch", new String[] { "PATCHID" },
				new String[] { "PATCHID" }, Join.LEFT_JOIN);
		Criteria patchidCrit = new Criteria(Column.getColumn("Patch", "PATCHID"),
				Column.getColumn("PMPatchLocation", "PATCHID"), QueryConstants.EQUAL);
		
		// This join is built from an explicit criteria but still matches on equal PATCHID, the
		// same as the column-array joins around it.
		Join join13 = new Join("Patch", "PMPatchLocation",patchidCrit, Join.INNER_JOIN);
		Join join14 = new Join("Patch", "PMPatchType", new String[] { "PATCHID" },
				new String[] { "PATCHID" }, Join.INNER_JOIN);
		Join join15 = new Join("Patch", "PatchInstallRule", 
				new String[] { "PATCHID" },
				new String[] { "PATCHID" }, Join.LEFT_JOIN);
		Column col25 = Column.getColumn("PMPatchLocation", "PATCHID");
		Column col26 = Column.getColumn("PMPatchLocation", "LANGUAGEID");
		Column col26a = Column.getColumn("PMPatchLocation", "PMLOCATIONID");
		Column col27 = Column.getColumn("PMPatchType", "PATCHID");
		Column col28 = Column.getColumn("PMPatchType", "TYPE");
		selectQuery.addSelectColumn(col25);
		selectQuery.addSelectColumn(col26);
		selectQuery.addSelectColumn(col26a);
		selectQuery.addSelectColumn(col27);
		selectQuery.addSelectColumn(col28);
		selectQuery.addJoin(join11);
		selectQuery.addJoin(join13);
		selectQuery.addJoin(join14);
		selectQuery.addJoin(join15);
		Column col21 = Column.getColumn("Patch", "PATCHID");
		Column col22 = Column.getColumn("Patch", "BULLETINID");
		Column col23 = Column.getColumn("PatchInstallRule", "*");
		Column col24 = Column.getColumn("Patch", "SEVERITYID");
		selectQuery.addSelectColumn(col21);
		selectQuery.addSelectColumn(col22);
		selectQuery.addSelectColumn(col23);
		selectQuery.addSelectColumn(col24);
		
		if (discardSupercededPatches) {
		    // Applied only when asked; otherwise superseded patches stay in the result.
		    Criteria nonSpcd = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), Integer.valueOf(0), QueryConstants.EQUAL);
		    crt = crt.and(nonSpcd);
		}
		
		//PMPatchType.STATUS IN <list from PatchUtil>
		Criteria supportedCrit = new Criteria(Column.getColumn("PMPatchType", 
							"STATUS"),PatchUtil.getInstance().SupportedPatchTypes(),QueryConstants.IN);
		crt = crt.and(supportedCrit);
		//affected status
		Criteria affCrit = new Criteria(Column.getColumn("PatchApplicableDetails", "AFFECTEDSTATUS"),
						1,QueryConstants.EQUAL);
		crt = crt.and(affCrit);
		selectQuery.setCriteria(crt);
		// The inner joins to PMPatchLocation and PMPatchType fan out into one row per location and
		// type, so distinct removes the repeated combinations.
		selectQuery.setDistinct(true);
		try {
			DataObject patchDO = ApiFactory.getEPMPersistence().get(
					selectQuery);
			return patchDO;
		} catch (Exception ex) {
			SyMLogger.warning(PM_LOGGER, SOURCE_CLASS, "getPatchDetailedDO",
			"Exception : " + ex);
			// Callers get null, not an empty DataObject, when the query fails.
			return null;
		}

	}

	/**
	 * To get the data object of OS Languages
	 * 
	 * @return DataObject
	 */
	public DataObject getOSLanguagesDO() {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table
					.getTable("OSLanguage"));
			Column langColumns = Column.getColumn("OSLanguage", "*");
			selectQuery.addSelectColumn(langColumns);
			DataObject langDO = ApiFactory.getEPMPersistence().get(selectQuery);
			return langDO;
		} catch (Exception ex) {
			SyMLogger.warning(PM_LOGGER, SOURCE_CLASS, "getOSLanguagesDO",
			"Exception : " + ex);
			return null;
		}
	}

	/**
	 * This method is used to get the languages (id and name) as a list,
	 * excluding language id 0
	 *
	 * @param langIds
	 * @return
	 */
	public List getOSLanguagesList(Object[] langIds) {
		List langList = new ArrayList();
		Criteria cri = new Criteria(
				Column.getColumn("OSLanguage", "LANGUAGEID"), 0,
				QueryConstants.NOT_EQUAL);
		try {
			if (langIds != null) {
				cri = cri.and(new Criteria(Column.getColumn("OSLanguage",
						"LANGUAGEID"), langIds, QueryConstants.IN));
			}
			DataObject langDO = getOSLanguagesDO();
			// The filter runs in memory on the full language set. A null langIds keeps every
			// language except id 0; if the languages cannot be read, the null DataObject throws
			// here and the list comes back empty.
			Iterator it = langDO.getRows("OSLanguage", cri);
			while (it.hasNext()) {
				Row langRow = (Row) it.next();
				Integer langId = (Integer) langRow.get("LANGUAGEID");
				String langName = (String) langRow.get("I18N");
				Hashtable details = new Hashtable();
				details.put("languageId", langId);
				details.put("languageName", langName);
				langList.add(details);
			}
		}  catch (Exception ex) {
			SyMLogger.warning(PM_LOGGER, SOURCE_CLASS, "getOSLanguagesList",
			"Exception : " + ex);
		}
		return langList;
	}

	/**
	 * HIDE PRODUCT FEATURE To get the hiddenProductList
	 * 
	 * @return ArrayList which will have the hidden Products
	 */

	public ArrayList getHiddenProductList() {
		ArrayList productidList = new ArrayList();
		String sourceMethod ="getHiddenProductIdList";
		try {

			String hiddenProductsTable = "HiddenProducts";
			String hiddenPrColName = "PRODUCT_ID";
			SelectQuery selectQueryforDummy = new SelectQueryImpl(
					Table.getTable(hiddenProductsTable));
			selectQueryforDummy.addSelectColumn(Column.getColumn(
					hiddenProductsTable, hiddenPrColName));
			DataObject dummyDataObject;
			dummyDataObject = SyMUtil.getPersistence().get(selectQueryforDummy);

			// Reads through SyMUtil persistence, unlike the other lookups here, which use the EPM
			// persistence. On a DataAccessException the list is empty.
			if (!dummyDataObject.isEmpty()) {

				Iterator dummyIterator = dummyDataObject
				.getRows(hiddenProductsTable);
				while (dummyIterator.hasNext()) {
					Row row = (Row) dummyIterator.next();
					Integer product_id = (Integer) row.get("PRODUCT_ID");
					productidList.add(product_id);
				}

			}
		} catch (DataAccessException ex) {
			ex.printStackTrace();
			SyMLogger.warning(PM_LOGGER, SOURCE_CLASS, sourceMethod,
			"Exception : " + ex);
		}
		return productidList;
	}

	/**
	 * HIDE PRODUCT FEATURE To get the hiddenCriteria based on the criteria of
	 * the products which are hidden
	 * 
	 * @return Criteria excluding the hidden Products
	 */

	public Criteria getHiddenCriteria() {
		Criteria hideCriteria = null;
		String sourceMethod ="getHiddenCriteria";
		try {

			// The list comes from EPMCacheUtil, not from getHiddenProductList in this class.
			ArrayList productidList = epmCacheUtil.getHiddenProductsList();
			if (!productidList.isEmpty()) {
				Object[] arr = productidList.toArray();
				hideCriteria = new Criteria(Column.getColumn("Product",
						"PRODUCTID"), arr, QueryConstants.NOT_IN);
			} else {
				// With nothing hidden, a PRODUCTID not-null test stands in for an empty NOT IN
				// list; it matches every product and keeps the and-chain valid.
				hideCriteria = new Criteria(Column.getColumn("Product",
						"PRODUCTID"), null, QueryConstants.NOT_EQUAL);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			SyMLogger.warning(PM_LOGGER, SOURCE_CLASS, sourceMethod,
			"Exception : " + ex);
		}
		// This is null if reading the hidden list throws, and callers then and this null into
		// their own criteria.
		return hideCriteria;
	}
	
	/**
	 * This method is to get the Name and Id mapping for patches (key as id and value as name)
	 * @param patchIds
	 * @return
	 */
	public HashMap getPatchNameIDMap(Object[] patchIds) {
		String sourceMethod = "getPatchNameIDMap";
		HashMap nameIDMap = new HashMap();
		try{
			SelectQuery selectQuery = new SelectQueryImpl(Table
					.getTable("Patch"));
			selectQuery.addSelectColumn(Column.getColumn("Patch","PATCHID"));
			selectQuery.addSelectColumn(Column.getColumn("Patch","PATCHNAME"));
			Criteria cri = null;
			if(patchIds != null){
				cri = new Criteria(Column.getColumn("Patch","PATCHID"), patchIds, QueryConstants.IN);
			}
			else{
				// A null patchIds does not mean all patches; the criteria compares PATCHID to
				// null.
				cri = new Criteria(Column.getColumn("Patch","PATCHID"), null, QueryConstants.EQUAL);
			}
			selectQuery.setCriteria(cri);
			DataObject patchDO = ApiFactory.getEPMPersistence().get(selectQuery);
			if (!patchDO.isEmpty()) {
				Iterator it = patchDO.getRows("Patch");
				while (it.hasNext()) {
					Row patchRow = (Row) it.next();
					Long patchId = (Long)patchRow.get("PATCHID");
					String patchName = (String)patchRow.get("PATCHNAME");
					// Keys are the Long PATCHID values, so lookups must use Long, not Integer.
					nameIDMap.put(patchId, patchName);
				}
			}
		}catch(DataAccessException ex){
			SyMLogger.warning(PM_LOGGER, SOURCE_CLASS, sourceMethod,
			"Exception : " + ex);
		}
		
		return nameIDMap;
	}
	

	
	/**
	 * Gets the Deleted Patches from store.
	 * @param criteria The Criteria for retrieving the deleted patches
	 * @return DO with details of deleted patches.
	 * @throws DataAccessException
	 */
	public DataObject getDeletedPatchesDO(Criteria criteria) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(new Table("DeletedPatchesFromStore"));
		query.addSelectColumn(new Column("DeletedPatchesFromStore", "*"));
		// A null criteria returns every row of the table.
		if(criteria != null)
			query.setCriteria(criteria);
		DataObject resultDO =ApiFactory.getEPMPersistence().get(query);
		return resultDO;
	}
	
	/**
	 * To get the patch details based on the decline family patches
	 * 
	 * @param famList
	 *            Family List
	 * @param decPatches
	 *            Decline Patches
	 * @param patchName
	 *            patchName
	 * @return DataObject
	 * @throws DataAccessException
	 */
	public DataObject getDeclineFamilyPatchesDO(Integer[] famList, Long[] decPatches,String patchName)
	throws DataAccessException {
		SelectQuery selectQuery = epmQueryProvider.getQueryForDeclineFamilyPatches();
		Criteria declineCrit = EPMCriteriaProvider.getInstance()
				.getDeclinePatchesForFamilyList(famList, decPatches,patchName);
		// Only the decline criteria is set, with no affected filter.
		selectQuery.setCriteria(declineCrit);
		DataObject patchDO = ApiFactory.getEPMPersistence().get(selectQuery);
		return patchDO;
	}
	
	public boolean isPatchesFromSamePatchType(Long[] patchList){
		
		boolean issameType = Boolean.TRUE;
		
		RelationalAPI relapi = RelationalAPI.getInstance();
		Connection conn = null;
		DataSet ds = null;
		int count = 0;
		try {
			SelectQuery selectQuery = epmQueryProvider.getQueryForPatchType();
			Criteria cri = new Criteria(Column.getColumn("PMPatchType",
					"PATCHID"), patchList, QueryConstants.IN);
			// TYPE not equal to 5; only these rows are counted.
			Criteria cri1 = new Criteria(new Column("PMPatchType", "TYPE"),
					5, QueryConstants.NOT_EQUAL);
			selectQuery.setCriteria(cri.and(cri1));
			conn = relapi.getConnection();
			ds = relapi.executeQuery(selectQuery, conn);
			while (ds.next()) {
				count++;
			}
			ds.close();
			ds = null;

		} catch (Exception ee) {
			// A failure reports the patches as not of the same type.
			issameType = Boolean.FALSE;
			ee.printStackTrace();
		}
		finally {
			try {     
				// True when none of the patches or all of them have TYPE other than 5, so a mixed
				// selection is false. This assumes one PMPatchType row per patch, or count can
				// pass patchList.length by chance.
				if(count != patchList.length && count != 0){
					issameType = Boolean.FALSE;
				}
				if (ds != null) {
					try {
						ds.close();
					} catch (Exception ex3) {
						ex3.printStackTrace();
					}
				}
				if (conn != null) {
					conn.close();
					conn = null;
				}
			}  catch (Exception ex2) {
				ex2.printStackTrace();
			}
		}
		return issameType;

		
	}
	/**
	 * Builds the base query on PatchDetails with the platform (inner) and
	 * flavor (left) joins added manually
	 * @return
	 */
	public SelectQuery getPatchDetailsMaxQuery() {
		// No select columns are added here; callers must add them before running the query.
		SelectQuery selectqry = new SelectQueryImpl(new Table("PatchDetails"));
		Join platformjoin = new Join("PatchDetails", "PMPatchType", 
						new String[] {"PATCHID"}, new String[] {"PATCHID"}, Join.INNER_JOIN);
		Join flavorjoin = new Join("PatchDetails", "PatchToFlavor", 
				new String[] {"PATCHID"}, new String[] {"PATCHID"}, Join.LEFT_JOIN);
		selectqry.addJoin(platformjoin);
		selectqry.addJoin(flavorjoin);
		return selectqry;
	}
	
	
	/**
	 * To check if any patch present with patchtype = LINUX
	 * 
	 * @param patchList
	 * @return true,if patches of linux present
	 */
	public boolean isLinuxPlatFormPatches(ArrayList patchList) {
		// Every element must be a Long; any other type makes toArray throw ArrayStoreException.
		return isLinuxPlatFormPatches((Long[]) patchList.toArray(new Long[0]));
	}

	public boolean isLinuxPlatFormPatches(Long[] patchList) {
		boolean isLinuxPlatForm = Boolean.FALSE;

		RelationalAPI relapi = RelationalAPI.getInstance();
		Connection conn = null;
		DataSet ds = null;
		int count = 0;
		try {
			SelectQuery selectQuery = epmQueryProvider.getQueryForPlatForm();
			// PATCHID IN the given ids and PLATFORM_ID equal to 3.
			Criteria cri = new Criteria(Column.getColumn("PMPatchType", "PATCHID"), patchList, QueryConstants.IN);
			cri = cri.and(new Criteria(Column.getColumn("PMPatchType", "PLATFORM_ID"),
					3, QueryConstants.EQUAL));
			selectQuery.setCriteria(cri);
			conn = relapi.getConnection();
			ds = relapi.executeQuery(selectQuery, conn);
			while (ds.next()) {
				count++;
			}
			ds.close();
			ds = null;

		} catch (Exception ee) {
			ee.printStackTrace();
		}
		finally {
			try { 
				// True as soon as one of the given patches has platform 3. Zero rows, or a query
				// failure before the first row, give false.
				if (count != 0) {
					isLinuxPlatForm =  Boolean.TRUE;
				}
				if (ds != null) {
					try {
						ds.close();
					} catch (Exception ex3) {
						ex3.printStackTrace();
					}
				}
				if (conn != null) {
					conn.close();
					conn = null;
				}
			}  catch (Exception ex2) {
				ex2.printStackTrace();
			}
		}
		return isLinuxPlatForm;
	}
	
	/**
	 * Gets the Deleted Dependencies from store.
	 * @param criteria The Criteria for retrieving the deleted dependencies
	 * @return DO with details of deleted dependencies.
	 * @throws DataAccessException
	 */
	public DataObject getDepDeletedPatchesDO(Criteria criteria) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(new Table("DeletedDependenciesFromStore"));
		query.addSelectColumn(new Column("DeletedDependenciesFromStore", "*"));
		// A null criteria returns every row of the table.
		if(criteria != null) {
			query.setCriteria(criteria);
		}
		DataObject resultDO =ApiFactory.getEPMPersistence().get(query);
		return resultDO;
	}
}
