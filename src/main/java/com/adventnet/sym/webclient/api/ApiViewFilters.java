/*
 * Resolves named placeholder variables for patch report queries from one API request.
 * getVariableValue first gets a filter JSON string. It takes it from the URL-decoded "jsonObj"
 * parameter or, when that is absent, builds it with buildCriteriaJsonString from separate filter
 * parameters. It then returns a string chosen by variableName: an id, a SQL join or column
 * fragment, a criteria string, or a systems subquery with its placeholders filled. PatchFilterUtil
 * turns the JSON into SQL fragments, CustomerInfoUtil supplies customer and MSP state, and
 * DMUserHandler and DCCoreUserHandler decide whether the login sees all computers.
 */
package com.adventnet.sym.webclient.api;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.patch.filter.PatchFilterUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.webclient.api.util.APIRequest;
import com.me.devicemanagement.framework.webclient.reportcriteria.ReportCriteriaUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Holds no fields; each getVariableValue call recomputes everything from the request it is given.
 */
public class ApiViewFilters {
    
    /**
     * Builds a {"criteria":[...]} JSON string with one criterion object per non-empty filter, each
     * joined with comp AND and naming a selcol column number, a selCrit operator and matching
     * selValues and selString. For example, domainfilter "a%20b" and severityfilter "3" give two
     * objects: one with selValues "a b," and one with selValues "3,". Only URLDecoder can raise
     * UnsupportedEncodingException.
     */
    private String buildCriteriaJsonString(HttpServletRequest request, APIRequest apiRequest) throws UnsupportedEncodingException{
        // Each filter is looked up first among the servlet request parameters and only when
        // missing there in the APIRequest parameter list. A failed lookup or cast is logged and
        // leaves the value null, which later skips that criterion.
        String domain = request.getParameter("domainfilter");
        if (domain == null) {
            try {
                domain = (String) apiRequest.getParameterList().get("domainfilter");
            } catch (Exception e) {
                Logger.getLogger(ApiViewFilters.class.getName()).log(Level.SEVERE, "Error while getting domain filter", e);
            }
        }
        String branchOffice = request.getParameter("branchofficefilter");
        if (branchOffice == null) {
            try {
                branchOffice = (String) apiRequest.getParameterList().get("branchofficefilter");
            } catch (Exception e) {
                Logger.getLogger(ApiViewFilters.class.getName()).log(Level.SEVERE, "Error while getting branchOffice filter", e);
            }
        }
        String customGroup = request.getParameter("customgroupfilter");
        if (customGroup == null) {
            try {
                customGroup = (String) apiRequest.getParameterList().get("customgroupfilter");
            } catch (Exception e) {
                Logger.getLogger(ApiViewFilters.class.getName()).log(Level.SEVERE, "Error while getting customGroup filter", e);
            }
        }
        // Severity has no fallback to the APIRequest parameter list; it is read only from the
        // servlet request.
        String severity = request.getParameter("severityfilter");
        String bulletinID = request.getParameter("bulletinid");
        if (bulletinID == null) {
            try {
                bulletinID = (String) apiRequest.getParameterList().get("bulletinid");
            } catch (Exception e) {
                Logger.getLogger(ApiViewFilters.class.getName()).log(Level.SEVERE, "Error while getting bulletinID filter", e);
            }
        }
        String approval = request.getParameter("approvalstatusfilter");
        if (approval == null) {
            try {
                approval = (String) apiRequest.getParameterList().get("approvalstatusfilter");
            } catch (Exception e) {
                Logger.getLogger(ApiViewFilters.class.getName()).log(Level.SEVERE, "Error while getting approval filter", e);
            }
        }
        String depStatus = request.getParameter("patchstatusfilter");
        if (depStatus == null) {
            try {
                depStatus = (String) apiRequest.getParameterList().get("patchstatusfilter");
            } catch (Exception e) {
                Logger.getLogger(ApiViewFilters.class.getName()).log(Level.SEVERE, "Error while getting depStatus filter", e);
            }
        }
        String depStatusFilter = request.getParameter("deploymentstatusfilter");
        if (depStatusFilter == null) {
            try {
                depStatusFilter = (String) apiRequest.getParameterList().get("deploymentstatusfilter");
            } catch (Exception e) {
                Logger.getLogger(ApiViewFilters.class.getName()).log(Level.SEVERE, "Error while getting depStatusFilter filter", e);
            }
        }
        // When patchstatusfilter equals "206", an extra deployment-status criterion is appended
        // last. This happens independently of deploymentstatusfilter, so both can appear with
        // selcol 29.
        Boolean addDepFilter = false;
        if(depStatus!=null && depStatus.equals("206")){
            addDepFilter = true;
        }
        
        StringBuffer jsonStringTemp = new StringBuffer("{\"criteria\":[");
        // Counts appended criteria so that every criterion after the first is preceded by a comma
        // separator.
        int count=0;
        if(domain != null && !domain.equals("")) {
            // Only domain, branch office and custom group values are URL-decoded; the other values
            // are inserted exactly as received.
            domain = URLDecoder.decode(domain, "UTF-8");
            jsonStringTemp.append("{\"comp\":\"AND\",");
            jsonStringTemp.append("\"selcol\":\"43\",");
            jsonStringTemp.append("\"selcolStr\":\" Domain Name \",");
            jsonStringTemp.append("\"selCrit\":\"equal\",");
            jsonStringTemp.append("\"selValues\":");
            // For "equal" criteria the value is written with a trailing comma inside the quotes,
            // e.g. "corp,". The "like" bulletin criterion below omits it.
            jsonStringTemp.append("\"" + domain + ",\"");
            jsonStringTemp.append(",\"selString\":");
            jsonStringTemp.append("\"" + domain + ",\"");
            jsonStringTemp.append("}");
            count++;
        }
        if(bulletinID != null && !bulletinID.equals("")) {
            if(count>0){
                jsonStringTemp.append(",");
            }
            jsonStringTemp.append("{\"comp\":\"AND\",");
            jsonStringTemp.append("\"selcol\":\"24\",");
            jsonStringTemp.append("\"selcolStr\":\" Bulletin ID \",");
            jsonStringTemp.append("\"selCrit\":\"like\",");
            jsonStringTemp.append("\"selValues\":");
            jsonStringTemp.append("\"" + bulletinID + "\"");
            jsonStringTemp.append(",\"selString\":");
            jsonStringTemp.append("\"" + bulletinID + "\"");
            jsonStringTemp.append("}");
            count++;
        }
        if(branchOffice != null && !branchOffice.equals("")){
            if(count>0){
                jsonStringTemp.append(",");
            }
            branchOffice = URLDecoder.decode(branchOffice, "UTF-8");
            jsonStringTemp.append("{\"comp\":\"AND\",");
            jsonStringTemp.append("\"selcol\":\"44\",");
            jsonStringTemp.append("\"selcolStr\":\" Remote Office \",");
            jsonStringTemp.append("\"selCrit\":\"equal\",");
            jsonStringTemp.append("\"selValues\":");
            jsonStringTemp.append("\"" + branchOffice + ",\"");
            jsonStringTemp.append(",\"selString\":");
            jsonStringTemp.append("\"" + branchOffice + ",\"");
            jsonStringTemp.append("}");
            count++;
        }
        if(customGroup != null && !customGroup.equals("")){
            if(count>0){
                jsonStringTemp.append(",");
            }
            customGroup = URLDecoder.decode(customGroup, "UTF-8");
            jsonStringTemp.append("{\"comp\":\"AND\",");
            jsonStringTemp.append("\"selcol\":\"45\",");
            jsonStringTemp.append("\"selcolStr\":\" Custom Group \",");
            jsonStringTemp.append("\"selCrit\":\"equal\",");
            jsonStringTemp.append("\"selValues\":");
            jsonStringTemp.append("\"" + customGroup + ",\"");
            jsonStringTemp.append(",\"selString\":");
            jsonStringTemp.append("\"" + customGroup + ",\"");
            jsonStringTemp.append("}");
            count++;
        }
        if ((severity != null) && !severity.equals("")) {
            if(count>0){
                jsonStringTemp.append(",");
            }
            jsonStringTemp.append("{\"comp\":\"AND\",");
            jsonStringTemp.append("\"selcol\":\"23\",");
            jsonStringTemp.append("\"selcolStr\":\" Severity \",");
            jsonStringTemp.append("\"selCrit\":\"equal\",");
            jsonStringTemp.append("\"selValues\":");
            jsonStringTemp.append("\"" + severity + ",\"");
            jsonStringTemp.append(",\"selString\":");
            jsonStringTemp.append("\"" + severity + ",\"");
            jsonStringTemp.append("}");
            count++;
        }
        if ((approval != null) && !approval.equals("")) {
            if(count>0){
                jsonStringTemp.append(",");
            }
            jsonStringTemp.append("{\"comp\":\"AND\",");
            jsonStringTemp.append("\"selcol\":\"27\",");
            jsonStringTemp.append("\"selcolStr\":\" Approve Status \",");
            jsonStringTemp.append("\"selCrit\":\"equal\",");
            jsonStringTemp.append("\"selValues\":");
            // The customer id and PATCH_APPROVAL setting are fetched only when an approval filter
            // is present.
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerID,"PATCH_APPROVAL");
            // Maps the incoming code to the stored value. "211" becomes "1" with the setting off
            // and "0" with it on. "212" always becomes "2". Any other value becomes "0" with the
            // setting off and "1" with it on.
            if (approval.equals("211")) {
                if(!isManualApprovedEnabled) {
                    approval = "1";
                } else {
                    approval = "0";
                }
            } else if (approval.equals("212")) {
                approval = "2";
            } else {
                if(!isManualApprovedEnabled) {
                    approval = "0";
                } else {
                    approval = "1";
                }
            }
            jsonStringTemp.append("\"" + approval + ",\"");
            jsonStringTemp.append(",\"selString\":");
            jsonStringTemp.append("\"" + approval + ",\"");
            jsonStringTemp.append("}");
            count++;
        }
        if ((depStatusFilter != null) && !depStatusFilter.equals("")) {
            if(count>0){
                jsonStringTemp.append(",");
            }
            jsonStringTemp.append("{\"comp\":\"AND\",");
            jsonStringTemp.append("\"selcol\":\"29\",");
            jsonStringTemp.append("\"selcolStr\":\" Deployment Status \",");
            jsonStringTemp.append("\"selCrit\":\"equal\",");
            jsonStringTemp.append("\"selValues\":");
            jsonStringTemp.append("\"" + depStatusFilter + ",\"");
            jsonStringTemp.append(",\"selString\":");
            jsonStringTemp.append("\"" + depStatusFilter + ",\"");
            jsonStringTemp.append("}");
            count++;
        }
        // Nothing follows this criterion, so count is not incremented here.
        if (addDepFilter) {
            if(count>0){
                jsonStringTemp.append(",");
            }
            jsonStringTemp.append("{\"comp\":\"AND\",");
            jsonStringTemp.append("\"selcol\":\"29\",");
            jsonStringTemp.append("\"selcolStr\":\" Deployment Status \",");
            jsonStringTemp.append("\"selCrit\":\"equal\",");
            jsonStringTemp.append("\"selValues\":");
            jsonStringTemp.append("\"206,\"");
            jsonStringTemp.append(",\"selString\":");
            jsonStringTemp.append("\"Failed,\"");
            jsonStringTemp.append("}");
        }
        // With no usable filters the result is {"criteria":[]}.
        jsonStringTemp.append("]}");
        return jsonStringTemp.toString();
    }
    
    /**
     * Returns the text for one placeholder, or null for names it does not handle and for some
     * failure paths. The passed criteria is used only for SCRITERIA, as the base that the filter
     * conditions extend. loginid is cast straight from the parameter list, so TECH_ID throws
     * NullPointerException when it is absent.
     */
    public String getVariableValue(APIRequest apiRequest,String variableName,String criteria) {
        Long loginID = (Long) apiRequest.getParameterList().get("loginid");
        boolean isAllMgdComputer = DMUserHandler.isUserManagingAllComputers(loginID);
        HttpServletRequest request = apiRequest.getHttpServletRequest();
        // A full JSON filter in "jsonObj" takes precedence over the individual filter parameters.
        String jsonString = request.getParameter("jsonObj");
        if(jsonString == null){
            try {
                jsonString = buildCriteriaJsonString(request,apiRequest);
            } catch (UnsupportedEncodingException ex) {
                Logger.getLogger(ApiViewFilters.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            try {
                jsonString  = URLDecoder.decode(jsonString, "UTF-8");
            } catch (Exception e) {
                Logger.getLogger(ApiViewFilters.class.getName()).log(Level.SEVERE, "Error while getting variable value", e);
            }
        }
        
        // Names handled in this chain return without looking at the scheduled-report parameters
        // below. MAINJOIN and SCRITERIA can still fall through when their JSON handling throws or,
        // for MAINJOIN, when no JSON exists.
        if(variableName.equals("CUST_ID")){
            Long custId = CustomerInfoUtil.getInstance().getCustomerId();
            return custId.toString();
        } else if (variableName.equals("TECH_ID")) {
            return loginID.toString();
        } else if (variableName.equals("SUMMARY_SCOPE_ID")) {
            Long custId = CustomerInfoUtil.getInstance().getCustomerId();
            Long summaryScopeId;
            // An MSP login that manages all computers uses the current customer's summary scope;
            // any other login uses its own technician scope.
            if (CustomerInfoUtil.getInstance().isMSP() && isAllMgdComputer) {
                summaryScopeId = PatchUtil.getInstance().getSummaryScopeIdForCustomer(custId);
            } else {
                summaryScopeId = PatchUtil.getInstance().getSummaryScopeIdForTechnician(loginID);
            }
            return summaryScopeId.toString();
        }else if(variableName.equals("MAINJOIN")){
            // Builds the main join from the filter JSON with subquery number 0 and adds a trailing
            // space. Without JSON, or on a parse error, control falls past the chain and the
            // method returns null.
            String joinStr="";
            int subJoinNum = 0;
            try {
                if(jsonString != null) {
                    JSONObject jsonObject   = new JSONObject(jsonString);
                    joinStr  = PatchFilterUtil.getInstance().getJoinString(jsonObject, joinStr, 0, subJoinNum);
                    return joinStr+" ";
                }
            } catch (Exception e) {
                Logger.getLogger(ApiViewFilters.class.getName()).log(Level.SEVERE, "Error while appending criteria", e);
            }
        }else if("CUSTJOINSCRITERIA".equals(variableName)){
            // The fragment joins onto the alias techScopeRel, which the surrounding query must
            // define. When a customer id exists it is added as an extra condition on the last ON
            // clause.
            if(CustomerInfoUtil.getInstance().isMSP() && isAllMgdComputer) {
                String customerJoinCrit = "INNER JOIN CustomerScopeRel on techScopeRel.SUMMARY_SCOPE_ID = CustomerScopeRel.SUMMARY_SCOPE_ID INNER JOIN CustomerInfo on CustomerScopeRel.CUSTOMER_ID = CustomerInfo.CUSTOMER_ID ";
                Long custId = CustomerInfoUtil.getInstance().getCustomerId();
                if(custId != null) {
                    customerJoinCrit += "AND CustomerInfo.CUSTOMER_ID = " + custId;
                }
                return customerJoinCrit;
            } else {
                return "";
            }
        } else if("CUST_COLUMNS".equals(variableName)){
            // Starts with a comma so it can be appended after an existing select column list.
            if(CustomerInfoUtil.getInstance().isMSP() && isAllMgdComputer) {
                return ",CustomerInfo.CUSTOMER_ID AS \"CustomerInfo.CUSTOMER_ID\",CustomerInfo.CUSTOMER_NAME AS \"CustomerInfo.CUSTOMER_NAME\"";
            } else {
                return "";
            }
        }else if("CUSTIDSTRING".equals(variableName)){
            // For MSP all-computer logins this returns a column reference, so the query compares
            // per row. Otherwise it returns the current customer id, or the default customer when
            // none is set.
            if(CustomerInfoUtil.getInstance().isMSP() && isAllMgdComputer) {
                return " CustomerInfo.CUSTOMER_ID ";
            }
            Long custId = CustomerInfoUtil.getInstance().getCustomerId();
            if (custId != null) {
                return custId.toString();
            }
            return CustomerInfoUtil.getInstance().getDefaultCustomer().toString();
        } else if(variableName.equals("SCRITERIA")){
            // Extends the caller's criteria with the JSON rule conditions for subquery 0. Without
            // JSON, the criteria comes back unchanged. An exception skips the return and leads to
            // null at the end.
            int subqueryNum = 0;
            try{
                if(jsonString != null){
                    JSONObject jsonObject = new JSONObject(jsonString);
                    criteria = PatchFilterUtil.getInstance().getRuleCriteriaString(jsonObject, criteria, 0 , subqueryNum);
                    boolean isSystemFilterAvailable =  PatchFilterUtil.getInstance().isJsonHasSystemRelatedFilters(jsonObject);
                    // patchStatus is read from a request attribute, not a parameter. "201"
                    // requires q3.INSTALLED_SYSTEM>0 and "202" requires q1.MISSING_SYSTEM>0; "-1"
                    // or null adds nothing.
                    String patchStatus = (String)request.getAttribute("patchStatus");
                    if(patchStatus != null && !patchStatus.equals("-1")) {
                        if(patchStatus.equalsIgnoreCase("201")) {
                            criteria = criteria + " AND q3.INSTALLED_SYSTEM>0";
                        } else if(patchStatus.equalsIgnoreCase("202")) {
                            criteria = criteria + " AND q1.MISSING_SYSTEM>0";
                        } 
                    }
                    // For "201" without any system-related filter in the JSON, the saps status
                    // condition is also added.
                    if(!isSystemFilterAvailable && ( patchStatus != null && !patchStatus.equals("-1") ) && patchStatus.equalsIgnoreCase("201")) {
                         criteria = criteria + " AND saps.STATUS_ID = 201";
                    }
                }
                return criteria;
            } catch (Exception e) {
                Logger.getLogger(ApiViewFilters.class.getName()).log(Level.SEVERE, "Error while appending criteria", e);
            }
        } else if(variableName.equals("LANG_JOIN_CRIT")){
            // Always returns a string. It is empty when there is no JSON, when no language ids are
            // found, or when an exception occurs; otherwise it is an "and psl.LANGUAGEID IN ..."
            // clause.
            String joinCrit="";
            try{
                if(jsonString != null){
                    JSONObject jsonObject = new JSONObject(jsonString);
                    String languageStr = PatchFilterUtil.getInstance().getLanguageIdStringFromJSon(jsonObject);
                    if(!languageStr.equals("")) {
                        joinCrit = "and psl.LANGUAGEID IN "+languageStr+" ";
                    }
                }
            } catch(Exception e) {
                Logger.getLogger(ApiViewFilters.class.getName()).log(Level.SEVERE, "Error while appending join", e);
            }
            return joinCrit;
        }
        
        // String.valueOf turns a missing parameter into the text "null". So an absent
        // isScheduledReport fails the "true" test, and the scheduleId "null" is what gets passed
        // on.
        String isScheduleReport = String.valueOf(request.getParameter("isScheduledReport"));
        String scheduleId = String.valueOf(request.getParameter("scheduleID"));
        ReportCriteriaUtil reportUtil = ReportCriteriaUtil.getInstance();
        // Scheduled reports that are not custom take their subquery criteria from stored
        // placeholders instead of the request JSON.
        if(isScheduleReport.equalsIgnoreCase("true") && !reportUtil.isCustomScheduleReport(scheduleId)) {
            if( variableName.equals("SUBQUERY1") || variableName.equals("SUBQUERY2") || variableName.equals("SUBQUERY3")){
                String subquery="";
                try{
                    int subQueryNum=0;
                    if(variableName.equals("SUBQUERY1")){
                        subQueryNum=1;
                    } else if(variableName.equals("SUBQUERY2")){
                        subQueryNum=2;
                    } else if(variableName.equals("SUBQUERY3")){
                        subQueryNum=3; 
                    }
                    // Fetches the stored criteria for "SCRITERIA" plus the subquery number. An
                    // empty result selects the static subquery with no filtering. A null result
                    // makes equalsIgnoreCase throw, which is caught, and "" is returned.
                    String scrit = reportUtil.getPlaceHolderCriteriaString(isScheduleReport, scheduleId, request.getParameter("toolID"), "SCRITERIA" + subQueryNum);
                    if(scrit.equalsIgnoreCase("")) {
                        subquery = PatchFilterUtil.getInstance().getStaticSystemsSubqueryForPatchView(subQueryNum);
                    } else {
                        subquery = PatchFilterUtil.getInstance().getFullDynamicSystemsSubqueryForPatchView(subQueryNum);
                        String userJoin = "";
                        boolean isAdmin = DCCoreUserHandler.isUserInRole(loginID, "All_Managed_Computer");
                        if(!isAdmin){
                            // Each subquery number gets its own aliases (urm1/m1, urm2/m2,
                            // urm3/m3). This keeps the LOGIN_ID condition added below, built as
                            // "urm" plus the number, matched to its join.
                            String tableAlias = "urm1";
                            String parentAlias = "m1";
                            if(subQueryNum == 2){
                                tableAlias = "urm2";
                                parentAlias = "m2";
                            } else if(subQueryNum == 3){
                                tableAlias = "urm3";
                                parentAlias = "m3";
                            }
                            userJoin = "inner join UserResourceMapping " + tableAlias + " on " + parentAlias + ".RESOURCE_ID = " + tableAlias + ".RESOURCE_ID ";
                        }
                        // For logins with the All_Managed_Computer role, the ${SUBJOIN}
                        // placeholder is replaced with an empty string, so no user-resource join
                        // is added.
                        if(subquery.contains("${SUBJOIN}")) {
                            subquery = subquery.replace("${SUBJOIN}", userJoin);
                        }
                        if(!DCCoreUserHandler.isUserInRole(loginID, "All_Managed_Computer")){
                            scrit += " and (urm"+subQueryNum+".LOGIN_ID = "+loginID+")";
                        }
                        // The same criteria text fills whichever of the three SCRITERIA
                        // placeholders the template contains.
                        if(subquery.contains("${SCRITERIA1}")) {
                            subquery = subquery.replace("${SCRITERIA1}" , scrit);
                        }
                        if(subquery.contains("${SCRITERIA2}")) {
                            subquery = subquery.replace("${SCRITERIA2}" , scrit);
                        }
                        if(subquery.contains("${SCRITERIA3}")) {
                            subquery = subquery.replace("${SCRITERIA3}" , scrit);
                        }
                        if(subquery.contains("${CUST_ID}")) {
                            Long custId = CustomerInfoUtil.getInstance().getCustomerId();
                            // Substitutes customer id 1 when no current customer is set.
                            if(custId == null) {
                                custId = 1L;
                            }
                            subquery = subquery.replace("${CUST_ID}", String.valueOf(custId));
                        }
                    }
                } catch (Exception e) {
                    // After an exception the method returns whatever subquery text was built so
                    // far: "" or a partly filled template.
                    Logger.getLogger(ApiViewFilters.class.getName()).log(Level.SEVERE, "Error while appending join", e);
                }
                return subquery;
            }
        } else {
            // Non-scheduled and custom scheduled requests build the subquery from the request
            // JSON. A jsonString that cannot be parsed throws, and the catch returns null.
            if( variableName.equals("SUBQUERY1") || variableName.equals("SUBQUERY2") || variableName.equals("SUBQUERY3")){
                try{
                    int subQueryNum=0;
                    if(variableName.equals("SUBQUERY1")){
                        subQueryNum=1;
                    } else if(variableName.equals("SUBQUERY2")){
                        subQueryNum=2;
                    } else if(variableName.equals("SUBQUERY3")){
                        subQueryNum=3; 
                    }
                    String subquery;
                    JSONObject jsonObject = new JSONObject(jsonString);
                    Boolean isSystemFilterAvailable =  PatchFilterUtil.getInstance().isJsonHasSystemRelatedFilters(jsonObject);
                    // Without system-related filters the static subquery is used and no
                    // placeholders are filled.
                    if(!isSystemFilterAvailable) {
                        subquery = PatchFilterUtil.getInstance().getStaticSystemsSubqueryForPatchView(subQueryNum);
                    } else {
                        subquery = PatchFilterUtil.getInstance().getDynamicSystemsSubqueryForPatchView(subQueryNum);
                        String userJoin = "";
                        boolean isAdmin = DCCoreUserHandler.isUserInRole(loginID, "All_Managed_Computer");
                        if(!isAdmin){
                            // Here every subquery number uses the same aliases urm and m. The
                            // LOGIN_ID condition below refers to urm accordingly.
                            String tableAlias = "urm";
                            String parentAlias = "m";
                            if(subQueryNum == 2){
                                tableAlias = "urm";
                                parentAlias = "m";
                            } else if(subQueryNum == 3){
                                tableAlias = "urm";
                                parentAlias = "m";
                            }
                            userJoin = "inner join UserResourceMapping " + tableAlias + " on " + parentAlias + ".RESOURCE_ID = " + tableAlias + ".RESOURCE_ID ";
                        }
                        // Adds the JSON filter joins for this subquery number to the user join.
                        // The combined text then replaces any SUBJOIN1 to SUBJOIN3 placeholder.
                        userJoin = PatchFilterUtil.getInstance().getJoinString(jsonObject, userJoin, 0, subQueryNum);
                        if(subquery.contains("${SUBJOIN1}")) {
                            subquery = subquery.replace("${SUBJOIN1}", userJoin);
                        }
                        if(subquery.contains("${SUBJOIN2}")) {
                            subquery = subquery.replace("${SUBJOIN2}", userJoin);
                        }
                        if(subquery.contains("${SUBJOIN3}")) {
                            subquery = subquery.replace("${SUBJOIN3}", userJoin);
                        }
                        // Starts from the always-true "(1 = 1)", so the placeholder still gets a
                        // valid condition when the JSON adds no rules.
                        String crit = "(1 = 1)";
                        crit = PatchFilterUtil.getInstance().getRuleCriteriaString(jsonObject, crit, 0 , subQueryNum);
                        // subQueryNum is 1 to 3 on this path, so only the role check decides
                        // whether the login restriction is added.
                        if(subQueryNum > 0 && !DCCoreUserHandler.isUserInRole(loginID, "All_Managed_Computer")){
                            crit += " and (urm.LOGIN_ID = "+loginID+")";
                        }
                        if(subquery.contains("${SCRITERIA1}")) {
                            subquery = subquery.replace("${SCRITERIA1}" , crit);
                        }
                        if(subquery.contains("${SCRITERIA2}")) {
                            subquery = subquery.replace("${SCRITERIA2}" , crit);
                        }
                        if(subquery.contains("${SCRITERIA3}")) {
                            subquery = subquery.replace("${SCRITERIA3}" , crit);
                        }
                        if(subquery.contains("${CUST_ID}")) {
                            Long custId = CustomerInfoUtil.getInstance().getCustomerId();
                            if(custId == null) {
                                custId = 1L;
                            }
                            subquery = subquery.replace("${CUST_ID}", String.valueOf(custId));
                        }
                    }
                    return subquery;
                } catch (Exception e) {
                    Logger.getLogger(ApiViewFilters.class.getName()).log(Level.SEVERE, "Error while appending sub-query", e);
                    return null;
                }
            }
        }
        // Reached for unknown names, for MAINJOIN and SCRITERIA after a failure or missing JSON,
        // and for other names on the scheduled path.
        return null;
    }
}
