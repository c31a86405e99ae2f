/*
 * Produces the SQL for the patch compliance report views by filling ${name} placeholders in the
 * superclass's SQL template. getSQLString refuses the view when the VMP professional flag is set,
 * then replaces placeholders one name at a time using getVariableValue, and returns an empty query
 * for custom-group technicians on ROComplianceReport. getVariableValue builds each fragment from
 * the login, its roles, request parameters and the saved criteriaJSON, and the fragments depend on
 * each other. The urm alias that ID_JOIN joins for non-admins is what the login criteria filter
 * on, and BO_JOIN adds UserRemoteOfficeMapping under the same remote-office check that SCRITERIA
 * uses. getModelAsJSON rewrites the filter criteria sent back for ROComplianceReport.
 */
package com.adventnet.sym.webclient.patch;

import com.adventnet.client.components.table.web.DMSqlViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.patch.filter.PatchFilterUtil;
import com.adventnet.sym.server.patch.util.LinuxPatchUtils;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.dc.core.featureflags.PatchFeatureFlags;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterUtil;
import com.me.devicemanagement.framework.server.sql.SQLProvider;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComplianceReportFilterViewController extends DMSqlViewRetrieverAction{
	private static final Logger logger = Logger.getLogger(ComplianceReportFilterViewController.class.getName());
	@Override
	public String getSQLString(ViewContext viewCtx) throws Exception {
		// The check runs before the template is fetched, so no placeholder is resolved for a
		// refused request.
		if (PatchFeatureFlags.getInstance().isVMPProfessional()) {
			throw new RuntimeException("You are not authorized to access the specified View.");
		}
		String sQuery = super.getSQLString(viewCtx);
		String placeHolder = "";
		// placeHolder starts as an empty string only so the loop is entered, and the loop ends
		// once getNextPlaceHolder returns null. Each pass rescans the whole query, so values
		// carrying placeholders of their own are resolved later: SUPERSEDED_CRITERIA inserts
		// ${SUPPORTED_PATCHES_CRIT}, which a following pass replaces with the parenthesized patch
		// type list.
		while(placeHolder != null) {
			placeHolder = PatchFilterUtil.getInstance().getNextPlaceHolder(sQuery);
			if(placeHolder != null) {
				// String.replace substitutes every occurrence of the placeholder at once and
				// throws NullPointerException on a null value, so each value handed back here must
				// be non-null.
				sQuery = sQuery.replace("${"+placeHolder+"}", getVariableValue(viewCtx, placeHolder));
			}
		}
		logger.log(Level.INFO, "Compliance Report  View Query  ---- "+sQuery);
		HttpServletRequest request=viewCtx.getRequest();
	
		Long loginID = SYMClientUtil.getLoginId(request);
		boolean isTechMapWithCG=DCCoreUserHandler.isUserMappedWithCustomGroup(loginID);
		String uniqueID = viewCtx.getUniqueId(); 
		// The custom-group test matches the view name case-insensitively; other views and other
		// users get the filled query.
		if(isTechMapWithCG && uniqueID.equalsIgnoreCase("ROComplianceReport")) {
			logger.log(Level.INFO, "Compliance Report  View is not loaded for CG Tech for RO Compliance");
			return "";
		}
		return sQuery;
	}

	@Override
    public JSONObject getModelAsJSON(ViewContext viewContext) throws Exception {
		JSONObject tableContextData = super.getModelAsJSON(viewContext);
		JSONObject tableModel = tableContextData.getJSONObject("TableModel");
		String dcViewFilterID = viewContext.getRequest().getParameter("dcViewFilterID");
		String viewName = tableContextData.getString("name");
		// Only the view named exactly ROComplianceReport is changed; every other view gets the
		// superclass model as it is.
		if(viewName.equals("ROComplianceReport")) {
			String criteriaJSONstr = viewContext.getRequest().getParameter("criteriaJSON");
			JSONObject criteriaJSON = new JSONObject();
			if(criteriaJSONstr != null) {
				criteriaJSON = new JSONObject(criteriaJSONstr); 
			}
			// A saved filter id wins over the criteriaJSON request parameter; Long.valueOf throws
			// NumberFormatException when the id is not numeric.
			if (dcViewFilterID != null) {
				criteriaJSON = DCViewFilterUtil.getInstance().getCriteriaJSONForFilter(Long.valueOf(dcViewFilterID)).dcViewFilterMapper();
			}
			// With no criterion from either source the model goes back untouched; otherwise the
			// object must hold a criteria array, or getJSONArray throws JSONException.
			if(criteriaJSON.length() == 0) {
				return tableContextData;
			}
			JSONArray newCriteriaArray = PatchFilterUtil.getInstance().changeColumndIDForSystemComplianceView(15015l,criteriaJSON.getJSONArray("criteria"));
			// The remapped criteria are written into the table model as a string only when the
			// array has entries, so an empty result leaves the model's own criteria in place.
			if(newCriteriaArray.length()>0) {
				JSONObject newCriteriaJSON = new JSONObject();
				newCriteriaJSON.put("criteria", newCriteriaArray);
				tableModel.put("criteriaJSON", newCriteriaJSON.toString());
				tableContextData.put("tableModel", tableModel);
			}
		}
		return  tableContextData;
	}

	@Override
	public String getVariableValue(ViewContext viewCtx, String variableName) {
		try {
			String uniqueID = viewCtx.getUniqueId();
		    HttpServletRequest request=viewCtx.getRequest();
		    logger.log(Level.INFO, "Patch Managemnet System : ViewName : "+uniqueID+" | variableName : "+variableName);
			Long custId=null,loginID=null;
			loginID=SYMClientUtil.getLoginId(request);
			// Keep the selected tab available as a request attribute.
			String selectedTab = request.getParameter("selectedTab");
			if(selectedTab !=null && !selectedTab.equals("")){
				request.setAttribute("selectedTab", selectedTab);
			}
			if (variableName.equals("CUST_ID")) {
				custId=CustomerInfoUtil.getInstance().getCustomerId();
				return custId.toString();
			}
			else if ("CUSTSCRITERIA".equals(variableName)) {
				// A blank or whitespace-only customer criterion becomes " IS NULL"; a non-blank
				// one is returned untrimmed.
				String customerCrit = CustomerInfoUtil.getInstance().getCustomerCritForACSQLString("");
				if(!customerCrit.trim().isEmpty()){
					return customerCrit;
				}
				else{
					return " IS NULL";
				}
			}
			else if(variableName.equals("SUPPORTED_PATCHES_CRIT")){
				// The parentheses let the result follow IN directly, as in the "PMPatchType.STATUS
				// IN ${SUPPORTED_PATCHES_CRIT}" text from SUPERSEDED_CRITERIA.
				return "("+PatchUtil.getInstance().SupportedPatchTypesStr()+")";
			}
			else if(variableName.equals("MISSING_PATCHES_JOIN") || variableName.equals("INSTALLED_PATCHES_JOIN")){
				// A null join becomes an empty string, so nothing is inserted and the replace in
				// getSQLString is never handed null.
				String subCrit= super.getVariableValue(viewCtx, variableName);
				if(subCrit==null){
					subCrit="";
				}
				return subCrit;
			}
			else if(variableName.equals("MISSING_PATCHES_CRITERIA") || variableName.equals("INSTALLED_PATCHES_CRITERIA")){
				// An absent criterion becomes the always-true (1=1) so later fragments can be
				// appended with " and ". For ROComplianceReport the platform filter keeps
				// OS_PLATFORM 1 or 2, or 3 only with a matching flavor and PROCESSOR_ARCHITECTURE
				// 1 or 2. It reads Computer and OSFamily, which ID_JOIN joins for that view.
				String crit= super.getVariableValue(viewCtx, variableName);
				if(crit==null || crit.isEmpty()){
					crit="(1=1)" ;
				}
				if(uniqueID.equalsIgnoreCase("ROComplianceReport")){
					String flavorNames = LinuxPatchUtils.getInstance().getFlavorCriteria("OSFamily.OSFLAVOR_ID");
					crit = crit+" and (Computer.OS_PLATFORM=1 or Computer.OS_PLATFORM=2 or (Computer.OS_PLATFORM=3 and ("+flavorNames+") and (Computer.PROCESSOR_ARCHITECTURE IN (1,2))))";
					}
				return crit;
			}						
			else if (variableName.equals("set_distinct")) {
				String disStr="";
				boolean isDistinctFilterAvailable=false;
				String criteriaJSONString=request.getParameter("criteriaJSON");
				String isDCViewFilterReset=request.getParameter("isDCViewFilterReset");
				// The request parameter wins. The view-state criteria are used only when that
				// parameter is missing and no isDCViewFilterReset parameter is sent, so a reset
				// ignores the saved criteria; SUBQUERY and PatchDetails_JOIN pick their criteria
				// the same way.
				criteriaJSONString=criteriaJSONString== null && isDCViewFilterReset == null? (String) viewCtx.getStateParameter("criteriaJSON"):criteriaJSONString;
				if(criteriaJSONString!=null && !criteriaJSONString.equals("")){
					try {
						// If UTF-8 decoding is reported unsupported, the trace is printed and the
						// undecoded string is parsed.
						criteriaJSONString = URLDecoder.decode(criteriaJSONString, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					JSONObject criteriaJSON=new JSONObject(criteriaJSONString);
					JSONArray criteriaArray=criteriaJSON.getJSONArray("criteria");
					isDistinctFilterAvailable = DCViewFilterUtil.getInstance().isFilterAvailableInCriteriaJSON(criteriaArray,"desktopcentral.common.patch","NAME");
				}
				// DISTINCT is emitted only when the criteria filter on NAME under
				// desktopcentral.common.patch; otherwise the placeholder becomes empty.
				if(isDistinctFilterAvailable){
					disStr="DISTINCT";
				}
				return disStr;
			}
			else if (variableName.equals("ID_JOIN")) {
				String joinStr= super.getVariableValue(viewCtx, variableName);
				if(uniqueID.equalsIgnoreCase("ROComplianceReport")){
					// These joins come first so the Computer and OSFamily columns used by the
					// ROComplianceReport platform filters are available.
					String joinStr1 = " inner join Computer ON Resource.RESOURCE_ID=Computer.RESOURCE_ID inner join OSFamily ON Computer.OSFAMILY_ID=OSFamily.OSFAMILY_ID  ";
					if(joinStr!=null) {
						joinStr=joinStr1+joinStr;
					} else {
						joinStr=joinStr1;
					}
				}
				// Users without the All_Managed_Computer role get the urm join, which the
				// urm.LOGIN_ID criteria of MANAGED_SYS_CRITERIA and SCRITERIA need. For example,
				// with no base join, a view other than ROComplianceReport and a non-admin user,
				// the result is just the urm join.
				boolean isAdmin =  DCCoreUserHandler.isUserInRole(loginID, "All_Managed_Computer");
				if(!isAdmin){
					if(joinStr!=null){
						joinStr=joinStr+" inner join UserResourceMapping urm on Resource.RESOURCE_ID = urm.RESOURCE_ID";
						return joinStr;
					}
					joinStr=" inner join UserResourceMapping urm on Resource.RESOURCE_ID = urm.RESOURCE_ID";	                	
				}	          
				return joinStr;
			}
			else if (variableName.equals("MANAGED_SYS_CRITERIA") || variableName.equals("NON_COMPLIANT_SYS_CRITERIA")) {
				try{
					String crit= super.getVariableValue(viewCtx, variableName);
					if(crit==null || crit.isEmpty()){
						crit="(1=1)" ;
					}
					// This is the same role test as in ID_JOIN, so the urm.LOGIN_ID filter is
					// added exactly when the urm join is.
					if(! DCCoreUserHandler.isUserInRole(loginID, "All_Managed_Computer")){
						String userCrit = "urm.LOGIN_ID = "+loginID ;
						crit = crit + " and "+ userCrit ;
					}
					// Unlike MISSING_PATCHES_CRITERIA, this platform filter is added for every
					// view.
					String flavorNames = LinuxPatchUtils.getInstance().getFlavorCriteria("OSFamily.OSFLAVOR_ID");
					crit = crit+" and (Computer.OS_PLATFORM=1 or Computer.OS_PLATFORM=2 or (Computer.OS_PLATFORM=3 and ("+flavorNames+") and (Computer.PROCESSOR_ARCHITECTURE IN (1,2))))";
					return crit;
				}catch(Exception e){
					e.printStackTrace();
				}
			}else if (variableName.equals("SCRITERIA")) {
				String crit= super.getVariableValue(viewCtx, variableName);
				if(crit==null || crit.isEmpty()){
					crit="(1=1)" ;
				}
				// The user, branch and compliance filters apply only to SystemComplianceReport,
				// matched case-sensitively.
				if (uniqueID.equals("SystemComplianceReport")) {
					if(! DCCoreUserHandler.isUserInRole(loginID, "All_Managed_Computer")){
						String userCrit = "urm.LOGIN_ID = "+loginID ;
						crit = crit + " and "+ userCrit ;
					}
					String branchId = request.getParameter("branchId");
					if(branchId!=null && !branchId.equals("-1") && !branchId.equals("")) {
						// Long.parseLong throws on a non-numeric branchId. The outer catch then
						// returns a criterion that matches no rows.
						String branchCrit = " BranchOfficeDetails.BRANCH_OFFICE_ID = "+Long.parseLong(branchId);
						if(crit != null && !crit.equals("")) {
							crit = crit + " and " + branchCrit;
						} else {
							crit = branchCrit;
						}
					}
					// compliantStatus 0 keeps systems with no missing patches, counting a null
					// count as none, and 1 keeps systems with at least one. Other numbers add
					// nothing, and a non-numeric value throws just as a bad branchId does.
					String compliantStatus = request.getParameter("compliantStatus");
					if(compliantStatus != null){
						Integer compliantStatusId = Integer.valueOf(compliantStatus);
						if(compliantStatusId.intValue()==0){
							crit+=" and (q1.MISSING_PATCHES=0 OR q1.MISSING_PATCHES IS NULL)";
						} else if(compliantStatusId.intValue()==1){
							crit+=" and q1.MISSING_PATCHES>0";
						}
					}
					String flavorNames = LinuxPatchUtils.getInstance().getFlavorCriteria("OSFamily.OSFLAVOR_ID");
					crit = crit+" and (Computer.OS_PLATFORM=1 or Computer.OS_PLATFORM=2 or (Computer.OS_PLATFORM=3 and ("+flavorNames+") and (Computer.PROCESSOR_ARCHITECTURE IN (1,2))))";
				}	             
				// Relies on the UserRemoteOfficeMapping join that BO_JOIN adds under the same
				// isUserMappedWithRO check.
				if ((uniqueID.equals("ROComplianceReport")) && DCCoreUserHandler.isUserMappedWithRO(loginID)) {
					crit+=" and UserRemoteOfficeMapping.LOGIN_ID="+loginID;
				}
				return crit;
			}
			else if (variableName.equals("BO_JOIN")) {
				String joinStr = "";
				// Users mapped with a remote office get the join; everyone else gets an empty
				// string.
				if(DCCoreUserHandler.isUserMappedWithRO(loginID)){
					joinStr=joinStr +" INNER JOIN  UserRemoteOfficeMapping ON BranchOfficeDetails.BRANCH_OFFICE_ID=UserRemoteOfficeMapping.BRANCH_OFFICE_ID";
				}
				return joinStr;	            
			}
			else if (variableName.equals("SUBQUERY")) {
				String subquery = "";
				try {
                    String criteriaJSONString = request.getParameter("criteriaJSON");
                    String isDCViewFilterReset = request.getParameter("isDCViewFilterReset");
                    criteriaJSONString = criteriaJSONString == null && isDCViewFilterReset == null? (String) viewCtx.getStateParameter("criteriaJSON"):criteriaJSONString;
                    boolean isPatchFilterAvailable = false;
                    boolean isProductFilterAvailable = false;
                    if(criteriaJSONString!=null && !criteriaJSONString.equals("")) {
                        criteriaJSONString = URLDecoder.decode(criteriaJSONString, "UTF-8");
                        JSONObject criteriaJSON = new JSONObject(criteriaJSONString);
                        JSONArray criteriaArray = criteriaJSON.getJSONArray("criteria");
                        isProductFilterAvailable = DCViewFilterUtil.getInstance().isFilterAvailableInCriteriaJSON(criteriaArray, "desktopcentral.common.patch", "NAME","Product");
                        isPatchFilterAvailable = DCViewFilterUtil.getInstance().isFilterAvailableInCriteriaJSON(criteriaArray,"desktopcentral.common.patch","");
                    }
                    // With no patch filter, SQL 41014 is taken from SQLProvider. A patch filter
                    // together with the NAME filter checked under Product selects 41016, and any
                    // other patch filter selects 41015.
                    if(!isPatchFilterAvailable) {
                        subquery = SQLProvider.getInstance().getSQLString(41014, null);
                    }else if(isProductFilterAvailable){
                        subquery = SQLProvider.getInstance().getSQLString(41016, null);
                    }else{
                        subquery = SQLProvider.getInstance().getSQLString(41015, null);
                    }
                    return subquery;
				} catch (Exception ee) {
					// A failure is logged with the placeholder name and falls through to the base
					// class value.
					logger.log(Level.INFO, ee, () -> "Exception arose in SUBQUERY placeholder. Variable Name: " + variableName);
				}
			}else if (variableName.equals("CUSTOM_FIELDS_SELECT")) {
				String selectColumns = DCApiFactoryProvider.getDCCustomColumnHandler().getManagedComputerCustomColumns();
				// The leading comma lets the custom columns extend a select list already in the
				// template; when there are no custom columns the result is an empty string.
				if(selectColumns != null && !selectColumns.isEmpty() && selectColumns != ""){
					selectColumns = ",".concat(selectColumns);
				}else{
					selectColumns = "";
				}
				return selectColumns;
			}else if (variableName.equals("SUPERSEDED_CRITERIA")) {
				String crit = "";
				// With the superseded-patches extension, a patch passes if it was released at or
				// after the time from getSupersededMonthsInMills, or if it is not superseded and
				// its type status is 0. PatchDetails is joined by PatchDetails_JOIN under the same
				// extension check.
				if(PatchDBHandler.isSupersededPatchesExtensionSupported()){
					crit = " (PatchDetails.RELEASEDTIME >= " + PatchDBHandler.getSupersededMonthsInMills() + " OR (Patch.ISSUPERCEDED=0 AND PMPatchType.STATUS=0)) ";
					return crit;
				}
				// Without the extension only non-superseded patches of supported types pass, and
				// the nested placeholder is filled on a later pass of getSQLString.
				crit = " Patch.ISSUPERCEDED=0 AND PMPatchType.STATUS IN ${SUPPORTED_PATCHES_CRIT} ";
				return crit;
			} else if (variableName.equals("PatchDetails_JOIN")) {
				String join = "";
				boolean isPatchDetailsFilterAvailable = false;
				String criteriaJSONString = request.getParameter("criteriaJSON");
				String isDCViewFilterReset = request.getParameter("isDCViewFilterReset");
				criteriaJSONString =
						criteriaJSONString == null && isDCViewFilterReset == null ? (String) viewCtx.getStateParameter("criteriaJSON") : criteriaJSONString;
				if (criteriaJSONString != null && !criteriaJSONString.equals("")) {
					try {
						criteriaJSONString = URLDecoder.decode(criteriaJSONString, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					JSONObject criteriaJSON = new JSONObject(criteriaJSONString);
					JSONArray criteriaArray = criteriaJSON.getJSONArray("criteria");
					isPatchDetailsFilterAvailable = DCViewFilterUtil.getInstance().isFilterAvailableInCriteriaJSON(criteriaArray, "desktopcentral.common.patch", "", "PatchDetails");
				}
				// The join is added only when the extension is supported and the criteria do not
				// already filter on PatchDetails.
				if(PatchDBHandler.isSupersededPatchesExtensionSupported() && !isPatchDetailsFilterAvailable){
					join = "LEFT JOIN PatchDetails ON Patch.PATCHID = PatchDetails.PATCHID";
				}
				return join;
			}
		}catch(Exception ee) {
			// The exception itself is not logged, and the base class value is returned for
			// placeholders other than SCRITERIA.
			logger.log(Level.SEVERE, "Exception occured in {0} ", ComplianceReportFilterViewController.class.getName());
			if (variableName.equals("SCRITERIA")) {
				return "(1=0)";
			}
		}	
		// Reached for placeholders not handled above, and after the inner catches of
		// MANAGED_SYS_CRITERIA, NON_COMPLIANT_SYS_CRITERIA and SUBQUERY.
		return super.getVariableValue(viewCtx, variableName);
	}	
}
