/*
 * Filters the per-computer declined patch view by building one ANDed Criteria from request
 * parameters and handing the query to the superclass. The requested resource id is first checked
 * against the computers the user manages; if not accessible, it becomes -1. Existing joins to
 * Collection have their conditions replaced in place, and a service pack filter adds its own join.
 * If something throws before the full criteria is set, the query is pinned to RESOURCE_ID -1. Once
 * past the feature-flag check, the superclass setCriteria runs on both paths.
 */
package com.me.uems.patch_mgmt.decline_patch.webclient;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.dc.core.featureflags.PatchFeatureFlags;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ResDeclinePatchTRAction extends DCViewRetrieverAction {
	
	private static final Logger out = Logger.getLogger(ResDeclinePatchTRAction.class.getName());
	
	@Override
	  public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
		  // This check is outside the try, so the RuntimeException reaches the caller and no
		  // criteria is set.
		  if(PatchFeatureFlags.getInstance().isVMPProfessional()) {
				throw new RuntimeException("You are not authorized to access the specified View.");
		  }
		  out.log(Level.FINE,"Entered into ResDeclinePatchTRAction.setCriteria()");
		  HttpServletRequest request = viewCtx.getRequest();
		  String resId = request.getParameter("resourceId");
		  String patchStatus = request.getParameter("patchStatus");
		  String patchType = request.getParameter("patchType");
		  String productId = request.getParameter("productId");
		  String servicePackId = request.getParameter("servicePackId");
		  String severity = request.getParameter("severity");
		  // Language defaults to "1" when the request has no languageId.
		  String langId = "1";
		  if(request.getParameter("languageId") != null){
			  langId = request.getParameter("languageId");
		  }
		  Criteria crit = null;
		  Criteria resCrit = null;
		  boolean criteriaApplied = false;
		  try {
			  Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
			  // A missing or empty resourceId skips the access check. A non-numeric one makes
			  // Long.parseLong throw, which leads to the fallback criteria in the catch.
			  if (resId != null && !resId.isEmpty()) {
					boolean isResourceAccessible = DCCoreUserHandler.isUserManagingComputer(loginId, Long.parseLong(resId));
					if (!isResourceAccessible) {
						out.log(Level.WARNING, "User does not have access to the resource - " + resId);
						// The resource id is replaced rather than rejected, so the rest of the
						// criteria still builds, but against -1.
						resId = "-1";
					}
				}
			  // Restrict the Collection join to install statuses that have a collection
			  Iterator it = selectQuery.getJoins().iterator(); 
			  // Each join whose referenced alias equals Collection (ignoring case) loses its
			  // original condition. It is replaced by the COLLECTION_ID match plus a not-null test
			  // on InstallPatchStatus.COLLECTION_ID.
			  while (it.hasNext()) {
				  Join join = (Join) it.next();
				  String table = join.getReferencedTableAlias();
				  if (table.equalsIgnoreCase("Collection"))
				  {
					  Criteria joinCrit = new Criteria(Column.getColumn("InstallPatchStatus", "COLLECTION_ID"),
							  Column.getColumn("Collection", "COLLECTION_ID"),
							  QueryConstants.EQUAL);
					  Criteria statusCrit = new Criteria(Column.getColumn("InstallPatchStatus", "COLLECTION_ID"),
							  null,
							  QueryConstants.NOT_EQUAL);
					  join.setCriteria(joinCrit.and(statusCrit));
				  } 

			  }

			  Long custId  = CustomerInfoUtil.getInstance().getCustomerId();
			  // With no customer in context, the customer is looked up from the resource.
			  // Long.valueOf throws if resId is null, which ends in the fallback.
			  if(custId == null) {
				  custId = CustomerInfoUtil.getInstance().getCustomerIDForResID(Long.valueOf(resId));
			  }

			  out.log(Level.FINE,"resId : "+resId+" , patchStatus : "+patchStatus+", patchType : "+patchType+", productId : "+productId+" , servicepackId : "+servicePackId+", serverity : "+severity);

			  Column resColumn = Column.getColumn("DeclinedAffPatchStatus", "RESOURCE_ID");
			  // Here resId is compared as the request string, while the ResourceToMSSoftware
			  // criteria below uses it as a Long.
			  resCrit = new Criteria(resColumn, resId, QueryConstants.EQUAL);
			  crit = resCrit;

			  Criteria resToMSCrit = new Criteria(Column.getColumn("ResourceToMSSoftware","RESOURCE_ID"), Long.valueOf(resId), QueryConstants.EQUAL);
			  crit = crit.and(resToMSCrit);
			  // When supported, PatchDBHandler supplies the superseded-patch criteria. Otherwise
			  // only rows with ISSUPERCEDED 0 and a PMPatchType STATUS in SupportedPatchTypes are
			  // kept.
			  if(PatchDBHandler.isSupersededPatchesExtensionSupported()) {

				  crit = crit == null ? PatchDBHandler.getSupersededPatchExtensionSupportCri() : crit.and(PatchDBHandler.getSupersededPatchExtensionSupportCri());
			  } else {
				  Criteria patchCrit = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"),
						  Integer.valueOf(0), 
						  QueryConstants.EQUAL);

				  Criteria crit2 = new Criteria(Column.getColumn("PMPatchType", "STATUS"), PatchUtil.getInstance().SupportedPatchTypes(), QueryConstants.IN);

				  crit=crit==null?patchCrit.and(crit2):crit.and(patchCrit).and(crit2);

			  }

			  // An empty value or "-1" means no filter, as in the other request filters below.
			  // "Missing" maps to status 202, and any other value maps to 201.
			  if(patchStatus != null && !patchStatus.equals("") && !patchStatus.equals("-1")){
				  int patchStatusId = 201;
				  if(patchStatus.equals("Missing")){
					  patchStatusId = 202;
				  }
				  Column statusColumn = Column.getColumn("DeclinedAffPatchStatus", "STATUS_ID");
				  Criteria statusCrit = new Criteria(statusColumn, patchStatusId, QueryConstants.EQUAL);
				  crit = crit.and(statusCrit);

			  }

			  if(patchType != null && !patchType.equals("") && !patchType.equals("-1")){
				  Column updateCategory = Column.getColumn("UpdateDefinition", "CATEGORY");
				  Criteria patchTypeCrit = null;
				  // A non-numeric patchType throws here and ends in the fallback. Type 1 maps to
				  // category 0, 2 to 1, 3 to 8, any other nonzero value to 12, and 0 adds no
				  // filter. For example, patchType=3 keeps only rows with CATEGORY 8.
				  int type = Integer.parseInt(patchType);
				  if(type !=0 ){
					  if(type == 1){
						  patchTypeCrit = new Criteria(updateCategory, 0, QueryConstants.EQUAL);
					  }else if(type == 2){
						  patchTypeCrit = new Criteria(updateCategory, 1, QueryConstants.EQUAL);
					  }else if(type == 3){
						  patchTypeCrit = new Criteria(updateCategory, 8, QueryConstants.EQUAL);
					  }else{
						  patchTypeCrit = new Criteria(updateCategory, 12, QueryConstants.EQUAL);
					  }
					  crit = crit.and(patchTypeCrit);
				  }
			  }

			  String platFormId = request.getParameter("platFormId");
			  if(platFormId != null && !platFormId.equals("") && !platFormId.equals("-1")){
				  Column platformColumn = Column.getColumn("Platform", "PLATFORM_ID");
				  new Criteria(platformColumn, platFormId, QueryConstants.EQUAL);
			  }


			  String vendorName = request.getParameter("vendorName");
			  if(vendorName != null && !vendorName.equals("") && !vendorName.equals("-1")){
				  Column vendorColumn = Column.getColumn("Vendor", "NAME");
				  Criteria vendorCrit = new Criteria(vendorColumn, vendorName, QueryConstants.EQUAL);
				  crit = crit.and(vendorCrit);
			  }

			  // Unlike the other filters, severity is not checked for empty, so an empty string is
			  // still added as a criteria.
			  if(severity != null && !severity.equals("-1")){
				  Column severityColumn = Column.getColumn("Patch", "SEVERITYID");
				  Criteria severityCrit = new Criteria(severityColumn, severity, QueryConstants.EQUAL);
				  crit = crit.and(severityCrit);
			  }
			  
			  // Only rows whose PatchApplicableDetails AFFECTEDSTATUS is 1 are listed, whatever
			  // the other filters are.
			  Criteria affCrit = new Criteria(Column.getColumn("PatchApplicableDetails", "AFFECTEDSTATUS"), 1, QueryConstants.EQUAL);
			  crit = crit.and(affCrit);

			  if (productId != null && !productId.equals("") && !productId.equals("-1")) {
				  Criteria crt1 = new Criteria(Column.getColumn("Product", "PRODUCTID"),
						  productId, QueryConstants.EQUAL);
				  crit = crit.and(crt1);
			  }

			  if (servicePackId != null && !servicePackId.equals("-1") && !servicePackId.equals("")) {
				  // The MSServicePack join is added only for this filter. It is an inner join on
				  // SERVICEPACKID, so patch rows without a matching service pack drop out.
				  Join joinE = new Join("PatchApplicableDetails", "MSServicePack",
						  new String[] { "SERVICEPACKID" },
						  new String[] { "SERVICEPACKID" }, Join.INNER_JOIN);
				  selectQuery.addJoin(joinE);
				  Criteria crt2 = new Criteria(Column.getColumn("MSServicePack",
						  "SERVICEPACKID"), servicePackId,
						  QueryConstants.EQUAL);
				  Criteria crt3 = new Criteria(Column.getColumn("PatchApplicableDetails",
						  "AFFECTEDSTATUS"), 1,
						  QueryConstants.EQUAL);
				  crit = crit.and(crt2).and(crt3);
			  }
			  // Both language 0 and the requested language are accepted; for example, languageId=3
			  // gives LANGUAGEID IN (0, 3). A non-numeric languageId throws and leads to the
			  // fallback.
			  Integer[] langIds = new Integer[2];
			  langIds[0]=0;
			  langIds[1]=Integer.parseInt(langId);
			  Criteria langidCrit = new Criteria(Column.getColumn("PMPatchLocation", "LANGUAGEID"), langIds, QueryConstants.IN);
			  crit = crit.and(langidCrit);

			  selectQuery.setCriteria(crit);
			  // Set right after the criteria is applied, so an exception thrown later, such as
			  // during SQL rendering for the log, keeps the full criteria.
			  criteriaApplied = true;
			  selectQuery.setDistinct(true);
			  String sQuery = RelationalAPI.getInstance().getSelectSQL(selectQuery);
			  out.log(Level.INFO, "Query  testing  ----- " + sQuery);
		  } catch (Exception ex) {
			  out.log(Level.WARNING, "Exception Occured while setting criteria ",ex);
			  // The fallback replaces any partly built criteria with
			  // DeclinedAffPatchStatus.RESOURCE_ID = -1.
			  if (!criteriaApplied) {
				  selectQuery.setCriteria(new Criteria(Column.getColumn("DeclinedAffPatchStatus", "RESOURCE_ID"), Long.valueOf(-1L), QueryConstants.EQUAL));
			  }
		  }
		  // Reached both after a successful build and after the fallback.
		  super.setCriteria(selectQuery, viewCtx);
		  out.log(Level.FINE, "Finished ResDeclinePatchTRAction.setCriteria()");
	  }
}
