/*
 * Builds the SQL and the table model for a set of patch list views. getSQLString takes the base
 * query from the superclass, then keeps asking PatchFilterUtil for the next ${name} placeholder
 * and replaces it with the text getVariableValue returns, until none is left. getVariableValue
 * maps each placeholder name to an SQL fragment. It builds these from the selected customer, the
 * logged-in user's computer scope and request parameters such as severity, selectedPatchId,
 * criteriaJSON and the time categories, and hands unknown names to the superclass. getModelAsJSON
 * separately rewrites the criteria JSON sent back to the client table for five named views.
 */
package com.adventnet.sym.webclient.patch;

import com.adventnet.client.components.table.web.DMSqlViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.patch.filter.PatchFilterUtil;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.dc.core.featureflags.PatchFeatureFlags;
import com.me.dc.vulnerability.core.utils.MEVulnClickTrackUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class PatchFilterViewController extends DMSqlViewRetrieverAction
{
	private static final Logger logger = Logger.getLogger(PatchFilterViewController.class.getName());
	
    @Override
	public String getSQLString(ViewContext viewCtx) throws Exception
    {
    	// This check runs before any query is built, so under this feature flag every view served
    	// here fails with a RuntimeException instead of returning a query.
    	if(PatchFeatureFlags.getInstance().isVMPProfessional()) {
			throw new RuntimeException("You are not authorized to access the specified View.");
		}
        String sQuery=super.getSQLString(viewCtx);
        Long customerId=CustomerInfoUtil.getInstance().getCustomerId();
        // The request attribute autoApproval is set to true only when the customer's
        // PATCH_APPROVAL general setting is off and a customer is selected; with a null customer
        // id it is never set.
        boolean isManualApprovedEnabled=PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId,"PATCH_APPROVAL");
        if(isManualApprovedEnabled==false && customerId!=null){
        	ViewContext view = viewCtx;
        	view.getRequest().setAttribute("autoApproval", true);
        }
        String placeHolder="";
        // placeHolder starts as an empty string only so the loop is entered. The loop ends when
        // getNextPlaceHolder returns null. String.replace swaps every occurrence of the token at
        // once, so each name is resolved once per call. Text returned by getVariableValue that
        // itself holds a ${...} token is found on a later pass. getVariableValue must not return
        // null here, since replace throws NullPointerException on a null replacement.
        while (placeHolder != null) {
          placeHolder= PatchFilterUtil.getInstance().getNextPlaceHolder(sQuery);
            if (placeHolder != null) {
                String valueString = getVariableValue(viewCtx, placeHolder);
                sQuery = sQuery.replace("${" + placeHolder + "}", valueString);
            }
        }
        // Logs the fully resolved query at INFO on every view request.
        logger.log(Level.INFO, "Patch Details View Query  ---- " + sQuery);
        
        return sQuery;
    }
    @Override
    public JSONObject getModelAsJSON(ViewContext viewContext) throws Exception {
        
    	// The superclass builds the table data first; this method only amends the criteria in its
    	// TableModel and otherwise returns it unchanged.
    	JSONObject tableContextData = super.getModelAsJSON(viewContext);
    	JSONObject tableModel = tableContextData.getJSONObject("TableModel");
    	String dcViewFilterID = viewContext.getRequest().getParameter("dcViewFilterID");
    	String viewName = tableContextData.getString("name");
    	String criteriaJSONstr = viewContext.getRequest().getParameter("criteriaJSON");
    	JSONObject criteriaJSON = new JSONObject();
    	String reportID;
        if(criteriaJSONstr != null) {
        	criteriaJSON = new JSONObject(criteriaJSONstr);
        }
        // A saved filter id wins over the posted criteriaJSON: its stored criteria replace
        // whatever was parsed above. Long.parseLong throws NumberFormatException for a non-numeric
        // id, and that propagates to the caller.
        if(dcViewFilterID != null) {
        	criteriaJSON = DCViewFilterUtil.getInstance().getCriteriaJSONForFilter(Long.parseLong(dcViewFilterID)).dcViewFilterMapper();
        } 
        // With neither parameter, or with an empty criteria object, there is nothing to convert
        // and the superclass data is returned as is.
        if(criteriaJSON.length() == 0) {
        	return tableContextData;      
        }
    	
    	// Each view name selects the report whose column ids the criteria are converted to; the
    	// missing and installed view pairs share one id each, and any other view name leaves the
    	// data untouched.
    	if(viewName.equals("missingPatchFilterView") || viewName.equals("missingSystemFilterView")) {
    		reportID = "17258";
    		
    	}
    	else if(viewName.equals("installedPatchFilterView") || viewName.equals("installedSystemFilterView")) {
    		reportID = "17259";
    	}
    	else if(viewName.equals("applicablePatchFilterView")) {
    		reportID = "17257";
    	}
        else if(viewName.equals("applicablePatchSummaryView")) {
    		reportID = "17263";
    	}

        else if(viewName.equals("applicableSystemFilterView")) {
    		reportID = "17262";
    	}
    	else {
    		return tableContextData;
    	}
    	// getJSONArray throws if the criteria object has no "criteria" key. The converted array is
    	// stored back only when it is non-empty, as a JSON string wrapped in a new object under
    	// "criteria".
    	JSONArray newCriteriaArray = PatchFilterUtil.getInstance().changeColumndIDForDetailedView(Long.valueOf(reportID), criteriaJSON.getJSONArray("criteria"));
    	if(newCriteriaArray.length() > 0) {
    		JSONObject newCriteriaJSON = new JSONObject();
    		newCriteriaJSON.put("criteria",newCriteriaArray);
    		// tableModel is the nested object held inside tableContextData, so writing
    		// criteriaJSON into it already changes the data that is returned.
    		tableModel.put("criteriaJSON", newCriteriaJSON.toString());
    		tableContextData.put("tableModel", tableModel);
    	}
    	return tableContextData;
    }
    @Override
    public String getVariableValue(ViewContext viewCtx, String variableName)
    {
        // The view's unique id is the view name that the view-specific branches below compare
        // against.
        String uniqueID = viewCtx.getUniqueId();
        HttpServletRequest request = viewCtx.getRequest();

        // Copies applicablePatchType into a request attribute on every call, whichever placeholder
        // is being resolved.
        if(request.getParameterMap().containsKey("applicablePatchType"))
        {
            request.setAttribute("applicablePatchType", request.getParameter("applicablePatchType"));
        }

        logger.log(Level.INFO, "Patch Management  : ViewName : " + uniqueID);
        // loginID and isAllMgdComputer are computed before the name is examined and feed the
        // customer, user and scope branches below.
        Long loginID = SYMClientUtil.getLoginId(request);
        boolean isAllMgdComputer = DMUserHandler.isUserManagingAllComputers(loginID);
        // custId.toString() throws NullPointerException when no customer is selected; CUSTIDSTRING
        // below instead falls back to the default customer.
        if(variableName.equals("CUST_ID"))
        {
            Long custId = CustomerInfoUtil.getInstance().getCustomerId();
            return custId.toString();
        }
        else if("CUSTIDCRITERIA".equals(variableName))
        {
            // An empty customer criterion becomes " IS NULL", so the placeholder is never replaced
            // by nothing.
            String customerCrit = CustomerInfoUtil.getInstance().getCustomerCritForACSQLString("");
            if(!customerCrit.equals(""))
            {
                return customerCrit;
            }
            return " IS NULL";
        }
        else if("CUST_COLUMNS".equals(variableName))
        {
            // Customer id and name columns are added only for users who manage all computers under
            // isMSP; the leading comma means this text must follow another select column in the
            // template.
            if(CustomerInfoUtil.getInstance().isMSP() && isAllMgdComputer)
            {
                return ",CustomerInfo.CUSTOMER_ID AS \"CustomerInfo.CUSTOMER_ID\",CustomerInfo.CUSTOMER_NAME AS \"CustomerInfo.CUSTOMER_NAME\"";
            }
            else
            {
                return "";
            }
        }
        else if("CUSTCONDITION1".equals(variableName))
        {
            // CUSTCONDITION1 to CUSTCONDITION3 differ only in the subquery alias they join (q1,
            // q2, q3). Each is emitted only for applicablePatchFilterView, compared ignoring case,
            // under isMSP for all-computer users, and is empty otherwise.
            if(CustomerInfoUtil.getInstance().isMSP() && "applicablePatchFilterView".equalsIgnoreCase(uniqueID) && isAllMgdComputer)
            {
                return "and CustomerInfo.CUSTOMER_ID = q1.CUSTOMER_ID";
            }
            else
            {
                return "";
            }
        }
        else if("CUSTCONDITION2".equals(variableName))
        {
            if(CustomerInfoUtil.getInstance().isMSP() && "applicablePatchFilterView".equalsIgnoreCase(uniqueID) && isAllMgdComputer)
            {
                return "and CustomerInfo.CUSTOMER_ID = q2.CUSTOMER_ID";
            }
            else
            {
                return "";
            }
        }
        else if("CUSTCONDITION3".equals(variableName))
        {
            if(CustomerInfoUtil.getInstance().isMSP() && "applicablePatchFilterView".equalsIgnoreCase(uniqueID) && isAllMgdComputer)
            {
                return "and CustomerInfo.CUSTOMER_ID = q3.CUSTOMER_ID";
            }
            else
            {
                return "";
            }
        }
        else if("CUSTIDSTRING".equals(variableName))
        {
            // For all-computer users under isMSP the column name is returned, so the customer id
            // is taken per row. Otherwise a literal id is returned: the selected customer, or the
            // default customer when none is selected.
            if(CustomerInfoUtil.getInstance().isMSP() && isAllMgdComputer)
            {
                return " CustomerInfo.CUSTOMER_ID ";
            }
            else
            {
                Long custId = CustomerInfoUtil.getInstance().getCustomerId();
                if(custId != null)
                {
                    return custId.toString();
                }
                return CustomerInfoUtil.getInstance().getDefaultCustomer().toString();
            }
        }
        else if("CUSTJOINSCRITERIA".equals(variableName))
        {
            if (CustomerInfoUtil.getInstance().isMSP() && isAllMgdComputer)
            {
                // The join chain runs from techScopeRel through CustomerScopeRel to CustomerInfo.
                // With a selected customer, an AND narrows the last ON clause to that id. Without
                // one, GeneralPatchSettings is left-joined instead, which the CASE expression
                // built for csdLabelCrit reads in that same no-customer case.
                String customerJoinCrit = "INNER JOIN CustomerScopeRel on techScopeRel.SUMMARY_SCOPE_ID = CustomerScopeRel.SUMMARY_SCOPE_ID INNER JOIN CustomerInfo on CustomerScopeRel.CUSTOMER_ID = CustomerInfo.CUSTOMER_ID ";
                Long custId = CustomerInfoUtil.getInstance().getCustomerId();
                if(custId != null){
                    customerJoinCrit += "AND CustomerInfo.CUSTOMER_ID = "+custId;
                } else {
                    customerJoinCrit += " LEFT JOIN GeneralPatchSettings on CustomerInfo.CUSTOMER_ID = GeneralPatchSettings.CUSTOMER_ID";
                }
                return customerJoinCrit;
            }
            else
            {
                return "";
            }
        }
        else if (variableName.equals("SUPPORTED_PATCHES_CRIT"))
        {
        	// Parentheses are added so the supported patch types string can be used directly as an
        	// IN list.
        	return "("+PatchUtil.getInstance().SupportedPatchTypesStr()+")";
        }

        // The names from here on are checked with separate if statements rather than the else-if
        // chain above; TECH_ID throws if no login id is found.
        if(variableName.equals("TECH_ID"))
        {
            return loginID.toString();
        }

        // A missing sub-join from the superclass becomes an empty string, so the join is simply
        // left out.
        if ((variableName.equals("SUBJOIN1")) || (variableName.equals("SUBJOIN2")) || (variableName.equals("SUBJOIN3")))
        {
            String subCrit = super.getVariableValue(viewCtx, variableName);
            if (subCrit == null)
            {
                subCrit = "";
            }
            return subCrit;
        }
        
        // A missing or empty sub-criterion becomes "(1=1)", so the surrounding WHERE or AND clause
        // stays complete and matches every row.
        if ((variableName.equals("SCRITERIA1")) || (variableName.equals("SCRITERIA2")) || (variableName.equals("SCRITERIA3")))
        {
            String subCrit = super.getVariableValue(viewCtx, variableName);
            if ((subCrit == null) || ("".equals(subCrit)))
            {
                subCrit = "(1=1)";
            }
            return subCrit;
        }
        // USER_JOIN and USER_CRIT work as a pair: the join adds the urm alias that the criterion
        // filters on. Both are empty for users who manage all computers. USER_CRIT ends in " and",
        // so it must come before another condition in the template.
        if (variableName.equals("USER_JOIN"))
        {
            String userJoin = "";
            boolean isAdmin = DMUserHandler.isUserManagingAllComputers(loginID);
            if (!isAdmin)
            {
                userJoin = " inner join UserResourceMapping urm on m.RESOURCE_ID = urm.RESOURCE_ID";
            }
            return userJoin;
        }
        if (variableName.equals("USER_CRIT"))
        {
            String userCrit = "";
            boolean isAdmin = DMUserHandler.isUserManagingAllComputers(loginID);
            if (!isAdmin)
            {
                userCrit = " urm.LOGIN_ID=" + loginID + " and";
            }
            return userCrit;
        }
        // If the superclass throws here, the error is logged and control falls through to the
        // superclass call at the end of the method.
        if (variableName.equals("MAINJOIN"))
        {
            try
            {
                String joinString = super.getVariableValue(viewCtx, variableName);
                if (joinString == null)
                {
                    joinString = "";
                }
                return joinString;
            }

            catch (Exception e) {
                logger.log(Level.SEVERE,"Error while getting variable value for " + variableName, e);
            }
        }
        else
        {
            // SCRITERIA builds one conjunction. Starting from the superclass value, each active
            // filter is appended with " and ", or becomes the first term when nothing is there
            // yet. The order is severity, selected patch, scope, release time, approval time and
            // missing patches; then a "(1=1)" default, then a language clause and the patch status
            // clause.
            if (variableName.equals("SCRITERIA"))
            {
                String crit = super.getVariableValue(viewCtx, variableName);
                if ((request.getParameter("severity") != null) && (!request.getParameter("severity").equals("")))
                {
                    String severityValue = request.getParameter("severity");
                    // Parsing the severity to an int means only a number reaches the SQL; a
                    // non-numeric value throws NumberFormatException and stops the query build.
                    // For example, severity=3 with crit "x" gives "x and p.SEVERITYID=3".
                    int severityValueID = Integer.parseInt(severityValue);
                    if (!severityValue.equals(""))
                    {
                        if ((crit != null) && (!crit.equals("")))
                        {
                            crit +=  " and p.SEVERITYID=" + severityValueID;
                        } else {
                            crit =  "p.SEVERITYID=" + severityValueID;
                        }
                    }
                }

                String selectedPatchId = request.getParameter("selectedPatchId");
                if((selectedPatchId != null) && (!selectedPatchId.equals("")))
                {
                    // The same parse-then-append rule applies to the selected patch id, which is
                    // added as a saps.PATCH_ID equality.
                    long patchID = Long.parseLong(selectedPatchId);
                    if((crit != null) && (!crit.equals("")))
                    {
                        crit += " and saps.PATCH_ID=" + patchID;
                    }
                    else
                    {
                        crit =  "saps.PATCH_ID=" + patchID;
                    }
                }
               

                //For Adding Technician Preferences.
                if(CustomerInfoUtil.getInstance().isMSP())
                {
                    Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                    if(customerId != null)
                    {
                        // Under isMSP with a selected customer, the scope defaults to that
                        // customer's summary scope. It is replaced by the technician's own scope
                        // when the user does not manage all computers.
                        Long scopeId = PatchUtil.getInstance().getSummaryScopeIdForCustomer(customerId);
                        if (!DMUserHandler.isUserManagingAllComputers(loginID)){
                            scopeId = PatchUtil.getInstance().getSummaryScopeIdForTechnician(loginID);
                        }
                        if (crit != null && !crit.equals(""))
                        {
                            crit += " and techScopeRel.SUMMARY_SCOPE_ID=" + scopeId;
                        }
                        else
                        {
                        	   crit = "techScopeRel.SUMMARY_SCOPE_ID=" + scopeId;
                        }
                    }
                }
                String releaseCategory = request.getParameter("releaseDateCategory");

                if(releaseCategory!= null && !releaseCategory.equals("")){ 
                	// The click counter is bumped each time this placeholder is resolved with a
                	// release category present.
                	MEVulnClickTrackUtil.getInstance().updateVulnMEClickCount("MATRIX_CARD_CLICK_COUNT", "RELEASED_PATCH_MATRIX");
                	Map<String,long[]> intervals = new PatchConfigUtil().getTimeIntervalSplitMap();               
                	// An unknown category gives a null interval and adds no criterion. less_eq_30
                	// uses interval[0] as an inclusive lower bound, and gt_120 uses it as a strict
                	// upper bound. The three middle ranges use BETWEEN interval[1] AND
                	// interval[0]; for example, interval {a, b} for 30_to_60 gives
                	// "pd.RELEASEDTIME BETWEEN b AND a".
                	long[] interval = intervals.get(releaseCategory);
                	if(interval!=null){
                		String releaseCrit="";
                		if(releaseCategory.equals("less_eq_30"))
                			releaseCrit="pd.RELEASEDTIME >="+(interval[0]);  	              	  
                		else if(releaseCategory.equals("30_to_60") || releaseCategory.equals("60_to_90") || releaseCategory.equals("90_to_120"))  	            	  
                			releaseCrit="pd.RELEASEDTIME BETWEEN "+(interval[1])+" AND "+(interval[0]) ;
                		else if(releaseCategory.equals("gt_120"))
                			releaseCrit="pd.RELEASEDTIME <"+(interval[0]);  	            	  
                		crit=crit!=null && !crit.equals("") ? crit+" and "+releaseCrit : releaseCrit;
                	}	            
                }
                String approvedTimeCategory = request.getParameter("approvedTimeCategory");
                // Mirrors the release-date handling, using the approval time column
                // cps.UPDATED_TIME and its own click counter.
                if(approvedTimeCategory!= null && !approvedTimeCategory.equals("")){ 
                	MEVulnClickTrackUtil.getInstance().updateVulnMEClickCount("MATRIX_CARD_CLICK_COUNT", "APPROVED_PATCH_MATRIX");
                	Map<String,long[]> intervals = new PatchConfigUtil().getTimeIntervalSplitMap();               
                	long[] interval = intervals.get(approvedTimeCategory);
                	if(interval!=null){
                		String approveCrit="";
                		if(approvedTimeCategory.equals("less_eq_30"))
                			approveCrit="cps.UPDATED_TIME >="+(interval[0]);  	              	  
                		else if(approvedTimeCategory.equals("30_to_60") || approvedTimeCategory.equals("60_to_90") || approvedTimeCategory.equals("90_to_120"))  	            	  
                			approveCrit="cps.UPDATED_TIME BETWEEN "+(interval[1])+" AND "+(interval[0]) ;
                		else if(approvedTimeCategory.equals("gt_120"))
                			approveCrit="cps.UPDATED_TIME <"+(interval[0]);  	            	  
                		crit=crit!=null && !crit.equals("") ? crit+" and "+approveCrit : approveCrit;
                	}
                }

                String missingPatches = "";
                String missingPatchCrit = null;
                // Only the value "unapproved" adds a condition. Any other non-empty value adds
                // nothing, and when crit was empty it turns crit into null, which the default
                // below then replaces.
                if((request.getParameter("missingPatches") != null) && (!request.getParameter("missingPatches").equals("")))
                {
                    missingPatches = request.getParameter("missingPatches");
                    if (missingPatches.equals("unapproved")){
                    	missingPatchCrit="cps.STATUS_ID is NULL";
                    }
                    if((crit != null) && (!crit.equals("")))
                    {
                        crit += (missingPatchCrit != null) ? " and " + missingPatchCrit : "";
                    }
                    else
                    {
                        crit = missingPatchCrit;
                    }                	                	
                }
                
                // crit is guaranteed non-empty from here on, because the clauses below are
                // appended with a leading " AND ".
                if ((crit == null) || (crit.equals("")))
                {
                    crit = "(1=1)";
                }
                
                String criteriaJSONString = request.getParameter("criteriaJSON");
                
                String isDCViewFilterReset = request.getParameter("isDCViewFilterReset");
                // Posted criteriaJSON is used when present. Otherwise the view's stored state is
                // used, unless the isDCViewFilterReset parameter is present, in which case the
                // stored criteria are ignored. The same rule is repeated in the set_distinct,
                // LANG_JOIN_CRIT and SUBQUERY branches.
                criteriaJSONString = ((criteriaJSONString == null) && (isDCViewFilterReset==null)) ? (String)viewCtx.getStateParameter("criteriaJSON") : criteriaJSONString;
                boolean isLangFilterAvailable = false;
                boolean isSysFilterApplied = false;
                try{
                	if(criteriaJSONString != null) {
                		// Any decode, parse or id-conversion error is logged and both flags stay
                		// false, so the default language clause and the patch status filter still
                		// apply.
                		criteriaJSONString = URLDecoder.decode(criteriaJSONString,"UTF-8");
                        JSONObject criteriaJSON = new JSONObject(criteriaJSONString);
                        JSONArray criteriaArray  = criteriaJSON.getJSONArray("criteria");
                        isLangFilterAvailable = DCViewFilterUtil.getInstance().isFilterAvailableInCriteriaJSON(criteriaArray,"dc.common.COMPUTER","LANGUAGEID");
                        isSysFilterApplied = DCViewFilterUtil.getInstance().isFilterAvailableInCriteriaJSON(criteriaArray,"dc.common.COMPUTER","");

                        if(isLangFilterAvailable){
                        	// The chosen language ids plus 0 are allowed; for example, a list "5,
                        	// 7" gives " AND ppl.LANGUAGEID IN (5,7,0)".
                        	crit += " AND ppl.LANGUAGEID IN (" + toLanguageIdList(PatchFilterUtil.getInstance().getLangListStrFromJSON(criteriaArray))+",0)";
                        }
                	}
                }catch(Exception e){
                	logger.log(Level.SEVERE,"Error while appending criteria ", e);
                }
                // Without a language filter, rows for language 0 and the default patch language
                // are kept.
                if(!isLangFilterAvailable){
        			crit += " AND ppl.LANGUAGEID IN (0," + PatchUtil.getInstance().getPatchDefaultLanguageId() +")";
        		}
               /*Restricts to patch status 201 when requested and no system filter is applied.*/
               try{
            	   if(!isSysFilterApplied) {
            		   // Only the value 201, compared ignoring case, adds a condition; -1, any
            		   // other value or a missing parameter leaves crit as built.
            		   String patchStatus = request.getParameter("patchStatus");
                	   if(patchStatus != null) {
                		   if(!patchStatus.equals("-1")) {
                			   if(patchStatus.equalsIgnoreCase("201")) {
                				   crit += " AND saps.STATUS_ID = 201";
                			   } 
                		   }                       		                    		               	   
                	   }
            	   }
               }
               catch(Exception e){
                  	logger.log(Level.SEVERE,"Error while applying filter ", e);
               }
                return crit;
            }
            if(variableName.equals("csdLabelCrit")){
            	// Under isMSP with no selected customer, the label is computed by a CASE over
            	// GeneralPatchSettings.patch_approval and cps.status_ID, so the query must join
            	// GeneralPatchSettings; CUSTJOINSCRITERIA adds that join for all-computer users.
            	// In every other case the csd.LABEL column is used.
            	if(CustomerInfoUtil.getInstance().isMSP())
            	{
            		Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            		if(customerId==null){
            			return " case when GeneralPatchSettings.patch_approval = 'true' and cps.status_ID = 211 then 'dc.common.APPROVED' when (GeneralPatchSettings.patch_approval = 'false' or GeneralPatchSettings.patch_approval is null) and cps.status_ID is null then 'dc.common.APPROVED' else null end";	            			  
            		}
            		else
            			return "csd.LABEL";	            		
            	}
        		return "csd.LABEL";
            }else if(variableName.equals("set_distinct")){
            	// DISTINCT is emitted when the criteria filter on the patch NAME column with the
            	// Product argument or on CVEID with CVEDetails. Here a JSON parse error is not
            	// caught and propagates to getSQLString's caller, while a decode error is only
            	// printed.
            	String disStr="";
            	boolean isDistinctFilterAvailable = false;
        		String criteriaJSONString = request.getParameter("criteriaJSON");
        		String isDCViewFilterReset = request.getParameter("isDCViewFilterReset");
        		criteriaJSONString = ((criteriaJSONString == null) && (isDCViewFilterReset == null)) ? (String) viewCtx.getStateParameter("criteriaJSON") : criteriaJSONString;
        		if (criteriaJSONString != null && !criteriaJSONString.equals("")) {
        			try {
						criteriaJSONString = URLDecoder.decode(criteriaJSONString, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
        			JSONObject criteriaJSON = new JSONObject(criteriaJSONString);
        			JSONArray criteriaArray = criteriaJSON.getJSONArray("criteria");
        			isDistinctFilterAvailable = DCViewFilterUtil.getInstance().isFilterAvailableInCriteriaJSON(criteriaArray, "desktopcentral.common.patch", "NAME", "Product");
        			isDistinctFilterAvailable = isDistinctFilterAvailable || DCViewFilterUtil.getInstance().isFilterAvailableInCriteriaJSON(criteriaArray, "desktopcentral.common.patch", "CVEID", "CVEDetails");
        		}
        		if (isDistinctFilterAvailable) {
        			disStr = "DISTINCT";
        		}
        		return disStr;

            }else if(variableName.equals("CRITICAL_PATCHES_CRITERIA")){
            	// The default matches every row. Only criticalMissingPatchFilterView restricts
            	// rows, to the patch ids listed for the criticalVulType parameter; an empty list
            	// gives "(1!=1)", so no rows match. On an error the default is kept.
            	String critcalPatchesCriteria = " (1=1) ";
            	 try {
            		 if(uniqueID.equals("criticalMissingPatchFilterView")){
		            	 String criticalVulName = request.getParameter("criticalVulType");
					     String patchesCSV = PatchUtil.getInstance().getPatchesCSVForCriticalVul(criticalVulName);
					    
					     if(patchesCSV != null && !patchesCSV.equals("")){
					    	 critcalPatchesCriteria = " saps.PATCH_ID IN (" + patchesCSV + ") ";
					     }else{
					    	 critcalPatchesCriteria = "(1!=1)";
					     }
            		 }
				} catch (Exception e) {
					logger.log(Level.SEVERE,"Error while appending criteria ", e);
				}
				return critcalPatchesCriteria;
            } else if(variableName.equals("LANG_JOIN_CRIT")){
            	// Uses the same language id list as SCRITERIA but against the psl alias, with a
            	// leading "and" so it extends a join condition; it is empty when no language
            	// filter is present or parsing fails.
            	String joinCrit = "";
            	String criteriaJSONString = request.getParameter("criteriaJSON");
            	String isDCViewFilterReset = request.getParameter("isDCViewFilterReset");
            	criteriaJSONString = ((criteriaJSONString == null) && (isDCViewFilterReset==null)) ? (String)viewCtx.getStateParameter("criteriaJSON") : criteriaJSONString;
                
                try{                    
                    if(criteriaJSONString != null) {
                        	criteriaJSONString = URLDecoder.decode(criteriaJSONString,"UTF-8");
                            JSONObject criteriaJSON = new JSONObject(criteriaJSONString);
                            JSONArray criteriaArray  = criteriaJSON.getJSONArray("criteria");
                            boolean isLangFilterAvailable = DCViewFilterUtil.getInstance().isFilterAvailableInCriteriaJSON(criteriaArray,"dc.common.COMPUTER","LANGUAGEID");
                            if(isLangFilterAvailable){
                            	String langListStr = toLanguageIdList(PatchFilterUtil.getInstance().getLangListStrFromJSON(criteriaArray));
                            	joinCrit = "and psl.LANGUAGEID IN (" + langListStr +",0) ";
                            }
                    }
                }catch(Exception e){
                    	logger.log(Level.SEVERE,"Error while appending criteria ", e);
                }
				return joinCrit;
            } else if(variableName.equals("SUPERSEDE_EXTENSION_CRI")){
            	// When the extension is supported, patches released on or after the PatchDBHandler
            	// cutoff are kept, along with non-superseded patches whose ppt.STATUS is 0.
            	// Otherwise only non-superseded patches of the supported types are kept.
            	if(PatchDBHandler.isSupersededPatchesExtensionSupported()){            		
            		return "(pd.RELEASEDTIME >= "+PatchDBHandler.getSupersededMonthsInMills()+" or (p.ISSUPERCEDED = 0 and ppt.STATUS = 0 )) ";            		
            	} else {
            		return "p.ISSUPERCEDED=0 and ppt.STATUS in ("+PatchUtil.getInstance().SupportedPatchTypesStr()+") ";            		
            	}           	
            }else if(variableName.equals("SUBQUERY1") || variableName.equals("SUBQUERY2")|| variableName.equals("SUBQUERY3")){
            	try {
            		// The placeholder number selects which of the three system subqueries
            		// PatchFilterUtil builds.
            		int subQueryNum = 0;
            		if(variableName.equals("SUBQUERY1")){
            			subQueryNum = 1;
            		}else if(variableName.equals("SUBQUERY2")){
            			subQueryNum = 2;
            		}else if(variableName.equals("SUBQUERY3")){
            			subQueryNum = 3;
            		}
            		
            		String criteriaJSONString = request.getParameter("criteriaJSON");
            		String isDCViewFilterReset = request.getParameter("isDCViewFilterReset");
            		criteriaJSONString = ((criteriaJSONString == null) && (isDCViewFilterReset == null)) ? (String) viewCtx.getStateParameter("criteriaJSON") : criteriaJSONString;
            		boolean isSystemFilterAvailable = false;
            		if (criteriaJSONString != null) {
            			JSONObject criteriaJSON = new JSONObject(criteriaJSONString);
            			JSONArray criteriaArray = criteriaJSON.getJSONArray("criteria");
            			// A filter on any computer column, on DEPLOY_STATUS_ID or on
            			// INSTALLED_TIME switches to the dynamic systems subquery; otherwise the
            			// static one is used. Any error is logged and resolution falls through to
            			// the superclass.
            			isSystemFilterAvailable = DCViewFilterUtil.getInstance().
            					isFilterAvailableInCriteriaJSON(criteriaArray, "dc.common.COMPUTER", "") || 
            					DCViewFilterUtil.getInstance().
            					isFilterAvailableInCriteriaJSON(criteriaArray, "desktopcentral.common.patch", "DEPLOY_STATUS_ID") ||
            					DCViewFilterUtil.getInstance().
            					isFilterAvailableInCriteriaJSON(criteriaArray,"desktopcentral.common.patch","INSTALLED_TIME");
        			}
            		
            		String subquery;
            		if (!isSystemFilterAvailable) {
            			subquery = PatchFilterUtil.getInstance().getStaticSystemsSubqueryForPatchView(subQueryNum);
            		}
            		else {
            			subquery = PatchFilterUtil.getInstance().getDynamicSystemsSubqueryForPatchView(subQueryNum);
            		}
            		
            		return subquery;
            	}
            	catch (Exception e) {
            		logger.log(Level.SEVERE,"Error while appending sub-query ", e);
				}
            }            
        }
        // Reached for every name not handled above, and for the MAINJOIN and SUBQUERY branches
        // after they catch an error.
        return super.getVariableValue(viewCtx, variableName);
    }

    /**
     * Splits a comma list, trims each token and parses it as a long before joining with commas, so
     * only numbers reach the IN list; for example, " 5, 7" becomes "5,7". A null or blank input is
     * returned unchanged. A non-numeric or empty token, as in "5,,7", throws
     * NumberFormatException, which the calling branches catch and log.
     */
    private static String toLanguageIdList(String langListStr)
    {
        if (langListStr == null || langListStr.trim().isEmpty()) {
            return langListStr;
        }
        StringBuilder ids = new StringBuilder();
        for (String token : langListStr.split(",")) {
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(Long.parseLong(token.trim()));
        }
        return ids.toString();
    }
}
