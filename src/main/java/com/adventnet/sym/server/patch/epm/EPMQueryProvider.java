/*
 * Builds select queries over patch, bulletin, product, service-pack, platform and severity tables,
 * and returns them to callers without running them. Each builder starts a new SelectQueryImpl on
 * one base table, adds inner or left joins, chooses the select columns and may add a criteria,
 * sort, grouping or distinct flag. Several builders take their filters from the
 * EPMCriteriaProvider singleton and combine them with caller criteria through Criteria.and. Most
 * builders log the finished query text at debug level through the shared logger. The only state is
 * the two static constants, so the methods can be called in any order and each call gets a fresh
 * query.
 */
package com.adventnet.sym.server.patch.epm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.SyMLogger;

import java.util.logging.Logger;

public class EPMQueryProvider {

	/**
	 * Passed as the source-class tag on every debug log call in this class.
	 */
	private static final String SOURCE_CLASS= "EPMQueryProvider";
	/**
	 * Static, so all instances write to the one logger named PatchManagementLogger.
	 */
	private static final Logger PM_LOGGER 		= 	Logger.getLogger("PatchManagementLogger");

	/**
	 * Looks up one Patch row by id with no joins, returning its id, bulletin id, name and
	 * no-reboot flag.
	 */
	protected SelectQuery getPatchQuery(Long patchID)		
	{
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Patch"));

		Criteria  crit  =   new Criteria(Column.getColumn("Patch","PATCHID"),patchID,QueryConstants.EQUAL); 

		selectQuery.setCriteria(crit);
		selectQuery.addSelectColumn(Column.getColumn("Patch","PATCHID"));
		selectQuery.addSelectColumn(Column.getColumn("Patch","BULLETINID"));
		selectQuery.addSelectColumn(Column.getColumn("Patch","PATCHNAME"));
		selectQuery.addSelectColumn(Column.getColumn("Patch","NOREBOOT"));
		return selectQuery;

	} 


	/**
	 * Both joins are inner, so an applicability row is returned only when its product id and its
	 * service pack id each match a row. The caller's criteria alone decides which applicability
	 * rows are included.
	 */
	public SelectQuery getDependentServicePackDetails(Criteria crit)		
	{
		String sourceMethod = "getDependentServicePackDetails";
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchApplicableDetails"));

		Join join1 = new Join("PatchApplicableDetails","Product",new String[] {"PRODUCTID"},new String[]{"PRODUCTID"},Join.INNER_JOIN);
		Join join2 = new Join("PatchApplicableDetails","MSServicePack",new String[] {"SERVICEPACKID"},new String[]{"SERVICEPACKID"},Join.INNER_JOIN);

		selectQuery.addJoin(join1);
		selectQuery.addJoin(join2);

		// Product and MSServicePack both have a NAME column, so each is aliased (PRODUCTNAME,
		// SPNAME) to keep the two apart in the result.
		selectQuery.addSelectColumn(Column.getColumn("Product", "NAME","PRODUCTNAME"));
		selectQuery.addSelectColumn(Column.getColumn("MSServicePack", "NAME","SPNAME"));
		selectQuery.addSelectColumn(Column.getColumn("MSServicePack", "SHORTNAME"));

		selectQuery.setCriteria(crit);
		// Sorts on the same aliased PRODUCTNAME column that was selected above.
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("Product", "NAME","PRODUCTNAME"),true));

		SyMLogger.debug(PM_LOGGER, SOURCE_CLASS, sourceMethod, selectQuery.toString());
		return selectQuery;

	}

	/**
	 * Uses the same two inner joins as getDependentServicePackDetails. Product adds no column
	 * here, but its join still drops applicability rows with no matching product. No distinct flag
	 * is set, so one service pack appears once for each matching applicability row.
	 */
	protected SelectQuery getServicePacks(Criteria crit)		
	{
		String sourceMethod = "getServicePacks";
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchApplicableDetails"));

		Join join1 = new Join("PatchApplicableDetails","Product",new String[] {"PRODUCTID"},new String[]{"PRODUCTID"},Join.INNER_JOIN);
		Join join2 = new Join("PatchApplicableDetails","MSServicePack",new String[] {"SERVICEPACKID"},new String[]{"SERVICEPACKID"},Join.INNER_JOIN);

		selectQuery.addJoin(join1);
		selectQuery.addJoin(join2);
		selectQuery.addSelectColumn(Column.getColumn("MSServicePack", "NAME"));
		selectQuery.addSelectColumn(Column.getColumn("MSServicePack", "SERVICEPACKID"));
		selectQuery.setCriteria(crit);
		SyMLogger.debug(PM_LOGGER, SOURCE_CLASS, sourceMethod, selectQuery.toString());
		return selectQuery;

	}

	// Query for new, not superseded patches of supported applications
	protected SelectQuery getNewPatchQuery()		
	{

		// Every join below is inner, so a new patch is kept only if it has rows in
		// PatchApplicableDetails, PMPatchType and Patch, and its product appears in
		// DCSupportedApplications.
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("NewPatchInfo"));

		selectQuery.addJoin(new Join("NewPatchInfo","PatchApplicableDetails",new String[] {"PATCHID"},new String[]{"PATCHID"},Join.INNER_JOIN));        

		selectQuery.addJoin(new Join("NewPatchInfo","PMPatchType",new String[] {"PATCHID"},new String[]{"PATCHID"},Join.INNER_JOIN));        
		// Joined on PRODUCTID from the applicability table, which limits results to products
		// listed as supported applications.
		selectQuery.addJoin(new Join("PatchApplicableDetails","DCSupportedApplications",new String[] {"PRODUCTID"},new String[]{"PRODUCTID"},Join.INNER_JOIN));
		selectQuery.addJoin(new Join("NewPatchInfo","Patch",new String[] {"PATCHID"},new String[]{"PATCHID"},Join.INNER_JOIN));        

		selectQuery.addSelectColumn(Column.getColumn("NewPatchInfo","PATCHID"));
		selectQuery.addSelectColumn(Column.getColumn("PatchApplicableDetails","PATCHID"));
		selectQuery.addSelectColumn(Column.getColumn("PatchApplicableDetails","PRODUCTID"));
		selectQuery.addSelectColumn(Column.getColumn("PatchApplicableDetails","SERVICEPACKID"));
		selectQuery.addSelectColumn(Column.getColumn("PatchApplicableDetails","CRTGROUPID"));

		// The filter is built in four steps: the affected criteria, then a PMPatchType STATUS
		// not-equal test, then whatever setPatchDBCriteriaForPatch returns, then the
		// not-superseded criteria. The result is reassigned at each step, so each step builds on
		// the previous one.
		Criteria cri = EPMCriteriaProvider.getInstance().getAffectedCriteria();

		cri = cri.and(new Criteria(Column.getColumn("PMPatchType","STATUS"), Integer.valueOf(3), QueryConstants.NOT_EQUAL));

		// The criteria built so far is handed over and the returned criteria replaces it; what is
		// added is decided inside EPMCriteriaProvider.
		cri = EPMCriteriaProvider.getInstance().setPatchDBCriteriaForPatch(cri);

		Criteria patchCrit = EPMCriteriaProvider.getInstance().getNotSuperceededCriteria();

		cri = cri.and(patchCrit);

		selectQuery.setCriteria(cri);

		return selectQuery;
	}

	/**
	 * Patch, applicability, supported applications and patch type are joined with inner joins and
	 * must all match. PatchDetails and PatchToFlavor are left joins, so a patch with no details
	 * row still comes back, with PatchDetails.PATCHID null.
	 */
	public SelectQuery getLatestPatchQuery(Criteria crit,boolean isAllPlatformNewPatchesRequired)		
	{

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Patch"));
		selectQuery.addJoin(new Join("Patch","PatchApplicableDetails",new String[] {"PATCHID"},new String[]{"PATCHID"},Join.INNER_JOIN));
		selectQuery.addJoin(new Join("PatchApplicableDetails","DCSupportedApplications",new String[] {"PRODUCTID"},new String[]{"PRODUCTID"},Join.INNER_JOIN));
		selectQuery.addJoin(new Join("PatchApplicableDetails","PatchDetails",new String[] {"PATCHID"},new String[]{"PATCHID"},Join.LEFT_JOIN));

		selectQuery.addJoin(new Join("PatchApplicableDetails","PMPatchType",new String[] {"PATCHID"},new String[]{"PATCHID"},Join.INNER_JOIN));
		// PatchToFlavor adds no select column, so it affects the result only through criteria that
		// refer to it or through extra rows when a patch has several flavor rows.
		selectQuery.addJoin(new Join("Patch","PatchToFlavor",new String[] {"PATCHID"},new String[]{"PATCHID"},Join.LEFT_JOIN));

		selectQuery.addSelectColumn(Column.getColumn("PatchDetails","PATCHID"));
		selectQuery.addSelectColumn(Column.getColumn("PatchApplicableDetails","PATCHID"));
		selectQuery.addSelectColumn(Column.getColumn("PatchApplicableDetails","PRODUCTID"));
		selectQuery.addSelectColumn(Column.getColumn("PatchApplicableDetails","SERVICEPACKID"));
		selectQuery.addSelectColumn(Column.getColumn("PatchApplicableDetails","CRTGROUPID"));

		EPMCriteriaProvider epmCrit = EPMCriteriaProvider.getInstance();
		// The affected criteria is always the base filter, even when the caller passes none.
		Criteria cri = epmCrit.getAffectedCriteria();

		// With a null crit the query is filtered by the affected criteria alone; otherwise the two
		// are ANDed.
		if(crit!=null){
			cri = cri.and(crit);
		}

		// When isAllPlatformNewPatchesRequired is true, the setPatchDBCriteriaForPatch step is
		// skipped. For example, false with a caller crit gives affected AND crit, then passed
		// through setPatchDBCriteriaForPatch. The PMPatchType inner join applies either way.
		if(!isAllPlatformNewPatchesRequired){
			cri =  epmCrit.setPatchDBCriteriaForPatch(cri);
		}

		selectQuery.setCriteria(cri);

		return selectQuery;
	}


	/**
	 * Reads every Platform row, with no criteria, ordered by PLATFORM_ID.
	 */
	protected SelectQuery getPlatFormList(){
		String sourceMethod = "getPlatFormList";
		SelectQuery selectQuery=new SelectQueryImpl(Table.getTable("Platform"));
		selectQuery.addSelectColumn(Column.getColumn("Platform", "PLATFORM_ID"));
		selectQuery.addSelectColumn(Column.getColumn("Platform", "PLATFORM_NAME"));
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("Platform", "PLATFORM_ID"),true));
		SyMLogger.debug(PM_LOGGER, SOURCE_CLASS, sourceMethod, selectQuery.toString());
		return selectQuery;
	}

	/**
	 * The inner join keeps only update definitions mapped to at least one platform. There is no
	 * distinct flag, so a definition mapped to two platforms comes back twice.
	 */
	protected SelectQuery getPatchTypeList(){
		String sourceMethod = "getPatchTypeList";
		SelectQuery selectQuery=new SelectQueryImpl(Table.getTable("UpdateDefinition"));
		Join join1 = new Join("UpdateDefinition","UpdateDefToPlatform",new String[] {"UPDATEID"},new String[]{"UPDATEID"},Join.INNER_JOIN);
		selectQuery.addJoin(join1);
		selectQuery.addSelectColumn(Column.getColumn("UpdateDefinition", "UPDATEID"));
		selectQuery.addSelectColumn(Column.getColumn("UpdateDefinition", "UPDATENAME"));
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("UpdateDefinition", "UPDATEID"),true));
		SyMLogger.debug(PM_LOGGER, SOURCE_CLASS, sourceMethod, selectQuery.toString());
		return selectQuery;
	}


	/**
	 * Reads every severity with its name and I18N column, ordered by SEVERITYID.
	 */
	protected SelectQuery getPatchSeveritysList(){
		String sourceMethod = "getPatchSeveritysList";
		SelectQuery selectQuery=new SelectQueryImpl(Table.getTable("PMSeverity"));
		selectQuery.addSelectColumn(Column.getColumn("PMSeverity", "SEVERITYID"));
		selectQuery.addSelectColumn(Column.getColumn("PMSeverity", "NAME"));
		selectQuery.addSelectColumn(Column.getColumn("PMSeverity", "I18N"));
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("PMSeverity", "SEVERITYID"),true));
		SyMLogger.debug(PM_LOGGER, SOURCE_CLASS, sourceMethod, selectQuery.toString());
		return selectQuery;
	}

	/**
	 * Inner joins require applicability, product, PatchDetails, service pack, MSPatch and
	 * PMPatchLocation rows for a patch to appear. Store location, patch type, bulletin, bulletin
	 * location and upload list are left joins, so their columns may be null.
	 */
	public SelectQuery getPatchDetailsSQ(Criteria criteria)	
	{
		String sourceMethod = "getPatchDetailsSQ";

		SelectQuery selectQuery =  new SelectQueryImpl(Table.getTable("Patch"));

		Join join3  =   new Join("Patch","PatchApplicableDetails",new String[] {"PATCHID"},new String[] {"PATCHID"},Join.INNER_JOIN);
		Join join3a  =   new Join("PatchApplicableDetails","Product",new String[] {"PRODUCTID"},new String[] {"PRODUCTID"},Join.INNER_JOIN);
		Join join3b  =   new Join("Patch","PatchDetails",new String[] {"PATCHID"},new String[] {"PATCHID"},Join.INNER_JOIN);

		Join join4  =   new Join("PatchApplicableDetails","MSServicePack",new String[] {"SERVICEPACKID"},new String[] {"SERVICEPACKID"},Join.INNER_JOIN);

		Join join6  =   new Join("Patch","MSPatch",new String[] {"PATCHID"},new String[] {"PATCHID"},Join.INNER_JOIN);

		Join join7  =   new Join("Patch","PMPatchLocation",new String[] {"PATCHID"},new String[] {"PATCHID"},Join.INNER_JOIN);

		Join join8  =   new Join("Patch","PatchStoreLocation",new String[] {"PATCHID"},new String[] {"PATCHID"},Join.LEFT_JOIN);

		Join join10 =   new Join("Patch","PMPatchType",new String[] {"PATCHID"},new String[] {"PATCHID"},Join.LEFT_JOIN);

		Join join11 =   new Join("Patch","PMBulletin",new String[] {"BULLETINID"},new String[] {"BULLETINID"},Join.LEFT_JOIN);

		// The key names differ on the two sides: PMBulletin.BULLETINLOCATIONID is matched to
		// Location.LOCATIONID.
		Join join12 =   new Join("PMBulletin","Location",new String[] {"BULLETINLOCATIONID"},new String[] {"LOCATIONID"},Join.LEFT_JOIN);

		// Hangs off PMPatchLocation rather than Patch, so each patch location row carries its own
		// upload entry, if one exists.
		Join join13 =   new Join("PMPatchLocation","UploadPatchList",new String[] {"PMLOCATIONID"},new String[] {"PMLOCATIONID"},Join.LEFT_JOIN);

		selectQuery.addJoin(join3);
		selectQuery.addJoin(join3a);
		selectQuery.addJoin(join3b);
		selectQuery.addJoin(join4);
		selectQuery.addJoin(join6);
		selectQuery.addJoin(join7);
		selectQuery.addJoin(join8);
		selectQuery.addJoin(join10);
		selectQuery.addJoin(join11);
		selectQuery.addJoin(join12);
		selectQuery.addJoin(join13);

		selectQuery.addSelectColumn(Column.getColumn("Patch","PATCHID"));
		selectQuery.addSelectColumn(Column.getColumn("MSServicePack", "SERVICEPACKID"));
		selectQuery.addSelectColumn(Column.getColumn("Patch","SEVERITYID"));
		selectQuery.addSelectColumn(Column.getColumn("Location","LOCATIONID"));
		selectQuery.addSelectColumn(Column.getColumn("Product", "PRODUCTID"));
		selectQuery.addSelectColumn(Column.getColumn("Patch","PATCHNAME"));
		selectQuery.addSelectColumn(Column.getColumn("Patch","UNINSTALL_STATUS"));
		selectQuery.addSelectColumn(Column.getColumn("Product", "NAME","PRODUCTNAME"));
		selectQuery.addSelectColumn(Column.getColumn("Product", "VERSION"));
		selectQuery.addSelectColumn(Column.getColumn("MSServicePack", "SHORTNAME"));
		selectQuery.addSelectColumn(Column.getColumn("Patch", "NOREBOOT"));
		selectQuery.addSelectColumn(Column.getColumn("MSPatch", "SQNUMBER"));
		selectQuery.addSelectColumn(Column.getColumn("Patch", "BULLETINID"));
		selectQuery.addSelectColumn(Column.getColumn("Patch", "PATCHCOMMENT"));
		selectQuery.addSelectColumn(Column.getColumn("Patch", "PATCHLOCATIONID"));
		selectQuery.addSelectColumn(Column.getColumn("PMPatchLocation", "PATH"));
		selectQuery.addSelectColumn(Column.getColumn("Patch", "ISCONFIGURATION"));
		selectQuery.addSelectColumn(Column.getColumn("MSPatch", "CVEID"));
		selectQuery.addSelectColumn(Column.getColumn("MSPatch", "BUGTRAQID"));
		selectQuery.addSelectColumn(Column.getColumn("PatchStoreLocation", "STATUS_ID"));
		selectQuery.addSelectColumn(Column.getColumn("PatchStoreLocation", "PATCH_SIZE"));
		// SUPERCEDEDBY is read under the alias MSBULLETIN, so result readers must use that name.
		selectQuery.addSelectColumn(Column.getColumn("Patch", "SUPERCEDEDBY","MSBULLETIN"));
		selectQuery.addSelectColumn(Column.getColumn("PMPatchType","TYPE"));
		// Aliased LOCATIONPATH so it does not clash with PMPatchLocation.PATH, which is selected
		// under its plain name.
		selectQuery.addSelectColumn(Column.getColumn("Location","PATH","LOCATIONPATH"));
		selectQuery.addSelectColumn(Column.getColumn("PatchDetails","DESCRIPTION"));
		selectQuery.addSelectColumn(Column.getColumn("PatchDetails","RELEASEDTIME"));
		selectQuery.addSelectColumn(Column.getColumn("PatchDetails","SUPPORTEDTIME"));
		selectQuery.addSelectColumn(Column.getColumn("PMPatchType","PLATFORM_ID"));
		selectQuery.addSelectColumn(Column.getColumn("PMPatchLocation", "PMLOCATIONID"));
		selectQuery.addSelectColumn(Column.getColumn("PMPatchLocation", "LANGUAGEID"));
		selectQuery.addSelectColumn(Column.getColumn("UploadPatchList", "PMLOCATIONID"));
		selectQuery.addSelectColumn(Column.getColumn("UploadPatchList", "HOWTOURL"));
		// The affected criteria is fetched on every call but ANDed in only when the caller
		// supplies criteria. With null, null is what reaches setCriteria below, and the affected
		// filter is not applied.
		Criteria affCrt = EPMCriteriaProvider.getInstance().getAffectedCriteria(); 
		if(criteria!=null)
		{
			criteria = criteria.and(affCrt);
		}

		selectQuery.setCriteria(criteria);
		// Ordering by PATCHID keeps all rows for one patch together, since the joins can give a
		// patch several rows.
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("Patch", "PATCHID"),true));
		SyMLogger.debug(PM_LOGGER, SOURCE_CLASS, sourceMethod, selectQuery.toString());
		return selectQuery;
	}

	/**
	 * Reads download-store rows for one patch. Each returned row gives a LANGUAGEID with its
	 * REMARKS, and there are no joins to other tables.
	 */
	public SelectQuery getPatchDownloadStatusQuery(Long patchID)	
	{
		SelectQuery selectQuery =  new SelectQueryImpl(Table.getTable("PatchStoreLocation"));

		selectQuery.setCriteria(new Criteria(Column.getColumn("PatchStoreLocation","PATCHID"),patchID,QueryConstants.EQUAL));
		selectQuery.addSelectColumn(Column.getColumn("PatchStoreLocation","PATCHID"));
		selectQuery.addSelectColumn(Column.getColumn("PatchStoreLocation","LANGUAGEID"));
		selectQuery.addSelectColumn(Column.getColumn("PatchStoreLocation","REMARKS"));

		SyMLogger.debug(PM_LOGGER, SOURCE_CLASS, "getPatchDownloadStatusQuery", selectQuery.toString());

		return selectQuery;
	}

	/**
	 * Walks from bulletin to patch to applicability, then to service pack and product, all with
	 * inner joins, so only patches that have full applicability data are listed. The caller's
	 * criteria chooses the bulletins or patches.
	 */
	protected SelectQuery getPatchesforBulletin(Criteria crit)		
	{
		String sourceMethod = "getPatchesforBulletin";

		SelectQuery sq = new SelectQueryImpl(Table.getTable("PMBulletin"));

		Join join1 = new Join("PMBulletin","Patch",new String[] {"BULLETINID"},new String[]{"BULLETINID"},Join.INNER_JOIN);
		Join join2 = new Join("Patch","PatchApplicableDetails",new String[] {"PATCHID"},new String[]{"PATCHID"},Join.INNER_JOIN);

		Join join3 = new Join("PatchApplicableDetails","MSServicePack",new String[] {"SERVICEPACKID"},new String[]{"SERVICEPACKID"},Join.INNER_JOIN);
		Join join4 = new Join("PatchApplicableDetails","Product",new String[] {"PRODUCTID"},new String[]{"PRODUCTID"},Join.INNER_JOIN);
		sq.addJoin(join1);
		sq.addJoin(join2);
		sq.addJoin(join3);
		sq.addJoin(join4);

		sq.addSelectColumn(Column.getColumn("Patch", "PATCHNAME"));
		sq.addSelectColumn(Column.getColumn("Product", "NAME","PRODUCTNAME"));
		sq.addSelectColumn(Column.getColumn("MSServicePack", "SHORTNAME"));
		sq.addSelectColumn(Column.getColumn("Patch", "PATCHID"));
		sq.addSelectColumn(Column.getColumn("Product", "PRODUCTID"));

		sq.setCriteria(crit);
		SyMLogger.debug(PM_LOGGER, SOURCE_CLASS, sourceMethod, sq.toString());
		return sq;

	}

	/**
	 * MSBulletin and PMBulletin are joined on BULLETINID, and both BULLETINID columns are
	 * selected. The MSBulletin one is aliased ID so the two can be told apart. PMPatchType and
	 * Location are left joins, so bulletins without those rows still appear.
	 */
	protected SelectQuery getBulletInDetailsSQ(Criteria criteria)	
	{
		String sourceMethod = "getBulletInDetailsSQ";

		SelectQuery selectQuery =  new SelectQueryImpl(Table.getTable("MSBulletin"));

		Join join1 = new Join("MSBulletin","PMBulletin",new String[]{"BULLETINID"},new String[]{"BULLETINID"},Join.INNER_JOIN);

		Join join2 = new Join("PMBulletin","Patch",new String[] {"BULLETINID"},new String[] {"BULLETINID"},Join.INNER_JOIN);

		Join join3 = new Join("Patch","PatchDetails",new String[] {"PATCHID"},new String[] {"PATCHID"},Join.INNER_JOIN);

		Join join4 = new Join("Patch","MSPatch",new String[] {"PATCHID"},new String[] {"PATCHID"},Join.INNER_JOIN);

		Join join5  =   new Join("Patch","PMPatchType",new String[] {"PATCHID"},new String[] {"PATCHID"},Join.LEFT_JOIN);

		Join join6  =   new Join("PMBulletin","Location",new String[] {"BULLETINLOCATIONID"},new String[] {"LOCATIONID"},Join.LEFT_JOIN);


		selectQuery.addJoin(join1);
		selectQuery.addJoin(join2);
		selectQuery.addJoin(join3);
		selectQuery.addJoin(join4);
		selectQuery.addJoin(join5);
		selectQuery.addJoin(join6);

		selectQuery.addSelectColumn(Column.getColumn("Patch","PATCHID"));
		selectQuery.addSelectColumn(Column.getColumn("MSBulletin","BULLETINID","ID"));
		selectQuery.addSelectColumn(Column.getColumn("MSPatch","PATCHID"));
		selectQuery.addSelectColumn(Column.getColumn("PMBulletin","BID"));
		selectQuery.addSelectColumn(Column.getColumn("PMBulletin","BULLETINID"));
		selectQuery.addSelectColumn(Column.getColumn("PMBulletin","DATEPOSTED"));
		selectQuery.addSelectColumn(Column.getColumn("PMBulletin","DATEREVISED"));
		selectQuery.addSelectColumn(Column.getColumn("MSBulletin","FAQPAGENAME"));
		selectQuery.addSelectColumn(Column.getColumn("PatchDetails","PATCHID"));
		selectQuery.addSelectColumn(Column.getColumn("PatchDetails","DESCRIPTION"));
		selectQuery.addSelectColumn(Column.getColumn("MSPatch","SQNUMBER"));
		selectQuery.addSelectColumn(Column.getColumn("Patch","PATCHNAME"));
		selectQuery.addSelectColumn(Column.getColumn("PMBulletin","TITLE"));
		selectQuery.addSelectColumn(Column.getColumn("PMBulletin","SUMMARY"));
		selectQuery.addSelectColumn(Column.getColumn("PMPatchType","PATCHID"));
		selectQuery.addSelectColumn(Column.getColumn("PMPatchType","TYPE"));
		selectQuery.addSelectColumn(Column.getColumn("PMPatchType","PLATFORM_ID"));
		selectQuery.addSelectColumn(Column.getColumn("Location","LOCATIONID"));
		selectQuery.addSelectColumn(Column.getColumn("Location","PATH"));
		// With null criteria no criteria is set on the query, so it covers every joined row.
		if(criteria!=null){
			selectQuery.setCriteria(criteria);
		}
		SyMLogger.debug(PM_LOGGER, SOURCE_CLASS, sourceMethod, selectQuery.toString());

		return selectQuery;
	}

	/**
	 * Lists applicable patches with their product. The inner join to Product drops rows whose
	 * product id has no match. No criteria is set here, so callers add their own before running
	 * it.
	 */
	public SelectQuery getQueryForDeclinePatches(){
		String sourceMethod ="getQueryForDeclinePatches";
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchApplicableDetails"));
		Join Join1 = new Join("PatchApplicableDetails", "Patch", new String [] {"PATCHID"},new String [] {"PATCHID"},Join.INNER_JOIN);
		selectQuery.addJoin(Join1);
		selectQuery.addJoin(new Join("PatchApplicableDetails", "Product", new String [] {"PRODUCTID"},new String [] {"PRODUCTID"},Join.INNER_JOIN));
		selectQuery.addSelectColumn(Column.getColumn("Patch", "PATCHID"));
		selectQuery.addSelectColumn(Column.getColumn("Patch", "PATCHNAME"));
		selectQuery.addSelectColumn(Column.getColumn("Product", "PRODUCTID"));
		// This equals Product.PRODUCTID on every row because of the inner join, but both are
		// selected.
		selectQuery.addSelectColumn(Column.getColumn("PatchApplicableDetails", "PRODUCTID"));
		selectQuery.addSelectColumn(Column.getColumn("PatchApplicableDetails", "PATCHID"));
		selectQuery.addSelectColumn(Column.getColumn("PatchApplicableDetails", "SERVICEPACKID"));
		selectQuery.addSelectColumn(Column.getColumn("PatchApplicableDetails", "CRTGROUPID"));
		// Distinct collapses rows that repeat all seven selected columns.
		selectQuery.setDistinct(true);
		SyMLogger.debug(PM_LOGGER, SOURCE_CLASS, sourceMethod, selectQuery.toString());

		return selectQuery;
	}

	/**
	 * Distinct patch id, name and family id from Patch alone, with no joins or criteria, for
	 * callers to filter.
	 */
	protected SelectQuery getQueryForDeclineFamilyPatches(){

		String sourceMethod ="getQueryForDeclineFamilyPatches";
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Patch"));
		selectQuery.addSelectColumn(Column.getColumn("Patch", "PATCHID"));
		selectQuery.addSelectColumn(Column.getColumn("Patch", "PATCHNAME"));
		selectQuery.addSelectColumn(Column.getColumn("Patch", "FAMILYID"));
		selectQuery.setDistinct(true);

		SyMLogger.debug(PM_LOGGER, SOURCE_CLASS, sourceMethod, selectQuery.toString());

		return selectQuery;
	}

	/**
	 * Groups PMPatchType by PLATFORM_ID and counts patch ids in each group. For example, three
	 * rows with platform 1 and one with platform 2 yield (1, 3) and (2, 1).
	 */
	protected SelectQuery getQueryForPlatForm(){
		String sourceMethod ="getQueryForPlatForm";
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PMPatchType"));
		selectQuery.addSelectColumn(Column.getColumn("PMPatchType", "PLATFORM_ID"));
		selectQuery.addSelectColumn(Column.getColumn("PMPatchType", "PATCHID").count());
		selectQuery.addGroupByColumn(Column.getColumn("PMPatchType", "PLATFORM_ID"));

		SyMLogger.debug(PM_LOGGER, SOURCE_CLASS, sourceMethod, selectQuery.toString());

		return selectQuery;
	}

	/**
	 * Groups by PATCHID and counts rows for each id, so a count above 1 shows a patch with more
	 * than one PMPatchType row.
	 */
	protected SelectQuery getQueryForPatchType(){
		String sourceMethod ="getQueryForType";
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PMPatchType"));
		selectQuery.addSelectColumn(Column.getColumn("PMPatchType", "PATCHID"));
		selectQuery.addSelectColumn(Column.getColumn("PMPatchType", "PATCHID").count());
		selectQuery.addGroupByColumn(Column.getColumn("PMPatchType", "PATCHID"));
		SyMLogger.debug(PM_LOGGER, SOURCE_CLASS, sourceMethod, selectQuery.toString());
		return selectQuery;
	}
}
