/*
 * Fills the ${NAME} placeholders in a patch API SQL template and supplies the sort order for the
 * patch listing. setVariableValues takes one of two paths, chosen by the request's entity
 * parameter. The task-list path swaps three placeholders for the customer ID and always-true
 * tests. The other path stores a patchStatus request attribute, resolves most placeholders through
 * ApiViewFilters, and builds the search condition from the patch, platform and severity filters.
 * It then runs again while PatchFilterUtil still reports a placeholder, and either path ends by
 * passing the text to the parent controller's own substitution.
 */
package com.adventnet.sym.webclient.patch;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.patch.filter.PatchFilterUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.webclient.api.ApiViewFilters;
import com.me.devicemanagement.framework.webclient.api.util.APIRequest;
import com.me.devicemanagement.framework.webclient.api.util.ApiSQLViewController;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

public class PatchApiFilterViewController extends ApiSQLViewController {
	
    private static final Logger logger = Logger.getLogger(PatchApiFilterViewController.class.getName());

	/**
	 * Only the allpatches entity gets an ordering, newest release first, and every other entity
	 * gets an empty string. The entity parameter must be present, because its value is
	 * dereferenced without a null check.
	 */
	public String getSortString(APIRequest apiRequest) {
		HashMap parameterlist=apiRequest.getParameterList();
		String sortString = "";
		if(parameterlist.get("entity").toString().equals("allpatches")){
			sortString = " ORDER BY pd.RELEASEDTIME DESC";
		}
		return sortString;
	}
    
	public String setVariableValues(APIRequest apiRequest, String paramString) { 
		
		HashMap parameterlist=apiRequest.getParameterList();
		
		StringBuffer queryString = new StringBuffer(paramString);
		// Always-true condition passed to ApiViewFilters as the fallback text for each placeholder
		// it resolves.
		String constantScriteria = "(1 = 1)";
        
		if(parameterlist.get("entity").toString().equals("apdTaskListdetails")){
			
			int start;
			int end;
			
			
			// Each loop searches again after every replacement, so all occurrences are rewritten.
			// The end index is the start plus the full placeholder length including ${ and },
			// which is 14 for ${CUSTOMER_ID}.
			while(queryString.indexOf("${CUSTOMER_ID}") != -1) { 
				start = queryString.indexOf("${CUSTOMER_ID}");
				end = start + 14;
				queryString.replace(start, end, CustomerInfoUtil.getInstance().getCustomerId()+"");
			}
			
			
			// On this path the search and user-restriction placeholders become always-true tests,
			// so the task list is narrowed only by customer.
			while(queryString.indexOf("${SCRITERIA}") != -1) { 
				start = queryString.indexOf("${SCRITERIA}");
				end = start + 12;
				queryString.replace(start, end, " (2=2) "); 
			}
			
			
			while(queryString.indexOf("${RESTRICT_TASK_USER}") != -1) { 
				start = queryString.indexOf("${RESTRICT_TASK_USER}");
				end = start + 21;
				queryString.replace(start, end, " (3=3) "); 
			}

			paramString = queryString.toString();

		}else{

			HttpServletRequest request = apiRequest.getHttpServletRequest(); 
			parameterlist=apiRequest.getParameterList(); 
			int start;
			int end;
			
			ApiViewFilters apiViewFilters = new ApiViewFilters();

			// The parameter is compared as an object, so only the exact strings 202 and 201 pass
			// through. Any other value, or no value, stores -1 in the request attribute.
			if(parameterlist.get("patchstatusfilter")!=null){
				if(parameterlist.get("patchstatusfilter").equals("202")){ 
					request.setAttribute("patchStatus", "202"); 
				}else if(parameterlist.get("patchstatusfilter").equals("201")){
					request.setAttribute("patchStatus","201"); 
				}else {
					request.setAttribute("patchStatus","-1"); 
				}
			}else{
				request.setAttribute("patchStatus","-1"); 
			}
 
			queryString = new StringBuffer(paramString);
			constantScriteria = "(1 = 1)";

			// Each placeholder in this run is delegated to ApiViewFilters under its own name, with
			// the always-true text as fallback.
			while(queryString.indexOf("${LANG_JOIN_CRIT}") != -1) { 
				start = queryString.indexOf("${LANG_JOIN_CRIT}");
				end = start + 17;
				queryString.replace(start, end, apiViewFilters.getVariableValue(apiRequest, "LANG_JOIN_CRIT",constantScriteria)); 
			}
			while(queryString.indexOf("${TECH_ID}") != -1) { 
				start = queryString.indexOf("${TECH_ID}");
				end = start + 10;
				queryString.replace(start, end, apiViewFilters.getVariableValue(apiRequest, "TECH_ID",constantScriteria));   
			}
			while(queryString.indexOf("${SUBQUERY1}") != -1) {
				start = queryString.indexOf("${SUBQUERY1}");
				end = start + 12;
				queryString.replace(start, end, apiViewFilters.getVariableValue(apiRequest, "SUBQUERY1",constantScriteria));   
			}
			while(queryString.indexOf("${SUBQUERY2}") != -1) {
				start = queryString.indexOf("${SUBQUERY2}");
				end = start + 12;
				queryString.replace(start, end, apiViewFilters.getVariableValue(apiRequest, "SUBQUERY2",constantScriteria));   
			}
			while(queryString.indexOf("${SUBQUERY3}") != -1) {
				start = queryString.indexOf("${SUBQUERY3}");
				end = start + 12;
				queryString.replace(start, end, apiViewFilters.getVariableValue(apiRequest, "SUBQUERY3",constantScriteria));   
			} 
			while(queryString.indexOf("${MAINJOIN}") != -1) {
				start = queryString.indexOf("${MAINJOIN}");
				end = start + 11;
				queryString.replace(start, end, apiViewFilters.getVariableValue(apiRequest, "MAINJOIN",constantScriteria));   
			}
			while(queryString.indexOf("${CUST_COLUMNS}") != -1) {
				start = queryString.indexOf("${CUST_COLUMNS}");
				end = start + 15;
				queryString.replace(start, end, apiViewFilters.getVariableValue(apiRequest,"CUST_COLUMNS",constantScriteria));   
			}
			while(queryString.indexOf("${CUSTIDSTRING}") != -1) {
				start = queryString.indexOf("${CUSTIDSTRING}");
				end = start + 15;
				queryString.replace(start, end, apiViewFilters.getVariableValue(apiRequest,"CUSTIDSTRING",constantScriteria));
			}
			while(queryString.indexOf("${CUSTJOINSCRITERIA}") != -1) {
				start = queryString.indexOf("${CUSTJOINSCRITERIA}");
				end = start + 20;
				queryString.replace(start, end, apiViewFilters.getVariableValue(apiRequest,"CUSTJOINSCRITERIA",constantScriteria));
			}
			// SCRITERIA is expanded into a chain: each accepted filter writes its condition
			// followed by a fresh ${SCRITERIA}, then relocates start and end. The last step
			// replaces the remaining marker with the ApiViewFilters value. For patchid 42,
			// platform mac and severity 3, the text becomes p.PATCHID=42 and pf.PLATFORM_ID=2 and
			// s.SEVERITYID=3 and, followed by that value.
			while (queryString.indexOf("${SCRITERIA}") != -1) {
				start = queryString.indexOf("${SCRITERIA}");
				end = start + 12;
				// Each filter is read from the servlet request first, and from the API parameter
				// list only when absent there. If the stored value is not a String, the cast
				// throws, the error is logged and the filter stays null.
				String patchID = request.getParameter("patchid");
		        if(patchID == null) {
		            try {
		            	patchID = (String)parameterlist.get("patchid"); 
		            } catch (Exception e) {
		                logger.log(Level.SEVERE, "error trying to get patchid: ", e);
		            }
		        }
		        String platformName = request.getParameter("platformfilter");
		        if(platformName == null) {
		            try {
		            	platformName = (String)parameterlist.get("platformfilter");
		            } catch (Exception e) {
		                logger.log(Level.SEVERE, "error trying to get platformName: ", e);
		            }
		        }
		        String severityfilter = request.getParameter("severityfilter");
		        if (severityfilter == null) {
		            try {
		                severityfilter = (String) parameterlist.get("severityfilter");
		            } catch (Exception e) {
		                logger.log(Level.SEVERE, "error trying to get severityfilter: ", e);
		            }
		        }

		        // Allows up to ten digits, so the parsed value always fits in a long. Anything
		        // else, such as 12a, adds no patch condition.
		        Pattern patchPattern = Pattern.compile("\\d{1,10}");

		        Matcher patchMatcher=null;

		        // patch
		        if((patchID!=null) && !patchID.equals("") ){
		        	patchMatcher = patchPattern.matcher(patchID);
			        if(patchMatcher!=null && patchMatcher.matches()){
		        		String crit = "p.PATCHID=" + Long.parseLong(patchID)+" and ${SCRITERIA}";
		        		queryString.replace(start, end, crit);
		        		start = queryString.indexOf("${SCRITERIA}");
		        		end = start + 12;
			        }
		        }
		        
		        //platform
		        ArrayList<String> platformList = new  ArrayList<String>();
				platformList.add("windows");
				platformList.add("mac");
				platformList.add("linux");
				if(platformName!=null && !platformName.isEmpty()){
						// Quotes are stripped and spaces trimmed before the case-insensitive
						// lookup, so a quoted value like Linux with a trailing space maps to
						// platform 3.
						platformName = platformName.replaceAll("\"", "");
						platformName = platformName.trim();
				  if(platformList.contains(platformName.toLowerCase())){
					int platformID = -1;
					if(platformName.toLowerCase().equals("windows")){
						platformID=1;
					}else if(platformName.toLowerCase().equals("mac")){
						platformID=2;
					}else if(platformName.toLowerCase().equals("linux")){
						platformID=3;
					}
    				String crit = "pf.PLATFORM_ID="+platformID+" and ${SCRITERIA}";
    				queryString.replace(start, end, crit);
            		start = queryString.indexOf("${SCRITERIA}");
            		end = start + 12;
			   	  }else{
	    			// A non-empty name other than windows, mac or linux does not drop the filter.
	    			// Instead it selects rows whose platform is none of the three IDs.
	    			String crit = "pf.PLATFORM_ID NOT IN (1,2,3) and ${SCRITERIA}";
	    			queryString.replace(start, end, crit);
	        		start = queryString.indexOf("${SCRITERIA}");
	        		end = start + 12;
		    	  }
				}
		         
		        //severity
		        Pattern severityPattern = Pattern.compile("^[0-4]");
		        Matcher severityMatcher = null;
		        // matches needs the whole string to fit ^[0-4], so only a single digit from 0 to 4
		        // is accepted. Values such as 12 or 5 add no severity condition.
		        if(severityfilter!=null && !severityfilter.equals("")){
		        	severityMatcher = severityPattern.matcher(severityfilter);
		        	if(severityMatcher!=null && severityMatcher.matches()){
		        		int severityId = Integer.parseInt(severityfilter);
			        	
			        	String crit = "s.SEVERITYID="+severityId+" and ${SCRITERIA}";
			        	queryString.replace(start, end, crit);
			        	start = queryString.indexOf("${SCRITERIA}");
			            end = start + 12;
		        	}
		        }
		        

				queryString.replace(start, end, apiViewFilters.getVariableValue(apiRequest,"SCRITERIA",constantScriteria));
			}
			while(queryString.indexOf("${SCRITERIA1}") != -1) {
				start = queryString.indexOf("${SCRITERIA1}");
				end = start + 13;
				queryString.replace(start, end, apiViewFilters.getVariableValue(apiRequest,"SCRITERIA1",constantScriteria));
			}
			while(queryString.indexOf("${SCRITERIA2}") != -1) {
				start = queryString.indexOf("${SCRITERIA2}");
				end = start + 13;
				queryString.replace(start, end, apiViewFilters.getVariableValue(apiRequest,"SCRITERIA2",constantScriteria));
			}
			while(queryString.indexOf("${SCRITERIA2}") != -1) {
				start = queryString.indexOf("${SCRITERIA2}");
				end = start + 13;
				queryString.replace(start, end, apiViewFilters.getVariableValue(apiRequest,"SCRITERIA2",constantScriteria));
			}
			while(queryString.indexOf("${CUST_ID}") != -1) {
				start = queryString.indexOf("${CUST_ID}");
				end = start + 10;
				queryString.replace(start, end, apiViewFilters.getVariableValue(apiRequest,"CUST_ID",constantScriteria));
			}
			// The user join and user criteria markers are removed outright on this path, so no
			// per-user restriction is added here.
			while(queryString.indexOf("${USER_JOIN}") != -1) {
				start = queryString.indexOf("${USER_JOIN}");
				end = start + 12;
				queryString.replace(start, end, "");
			}
			while(queryString.indexOf("${USER_CRIT}") != -1) {
				start = queryString.indexOf("${USER_CRIT}");
				end = start + 12;
				queryString.replace(start, end, "");
			}
			// Critical-patch filtering is always-true on this path.
			while(queryString.indexOf("${CRITICAL_PATCHES_CRITERIA}") != -1) {
				start = queryString.indexOf("${CRITICAL_PATCHES_CRITERIA}");
				end = start + 28;
				queryString.replace(start, end, " (1=1) ");   
			}
			while(queryString.indexOf("${SUPERSEDE_EXTENSION_CRI}") != -1)
	        {
	            start = queryString.indexOf("${SUPERSEDE_EXTENSION_CRI}");
	            end = start + 26;
	            String temp;
	            // With the superseded-patch extension on, a row passes when it was released at or
	            // after the value from PatchDBHandler, or when it is not superseded and has type
	            // status 0. Otherwise only non-superseded rows of the supported patch types
	            // remain.
	            if(PatchDBHandler.isSupersededPatchesExtensionSupported()) {
	                temp = "(pd.RELEASEDTIME >= " + PatchDBHandler.getSupersededMonthsInMills() + " or (p.ISSUPERCEDED = 0 and ppt.STATUS = 0 )) ";
	            } else {
	                temp = "p.ISSUPERCEDED=0 and ppt.STATUS in ("+PatchUtil.getInstance().SupportedPatchTypesStr()+") ";
	            }
	            queryString.replace(start, end, temp);
	        } 
			while(queryString.indexOf("${SUPPORTED_PATCHES_CRIT}") != -1) {
				start = queryString.indexOf("${SUPPORTED_PATCHES_CRIT}");
				end = start + 25;
				queryString.replace(start, end, "("+PatchUtil.getInstance().SupportedPatchTypesStr()+")");   
			}
			while(queryString.indexOf("${CUSTIDCRITERIA}") != -1) {
				start = queryString.indexOf("${CUSTIDCRITERIA}");
				end = start + 17;
				queryString.replace(start, end, CustomerInfoUtil.getInstance().getCustomerCritForACSQLString("")); 
			}
			// In MSP mode each customer condition ties CustomerInfo to the customer of the q1
			// subquery. Otherwise the marker is dropped.
			while(queryString.indexOf("${CUSTCONDITION1}") != -1) {
				start = queryString.indexOf("${CUSTCONDITION1}");
				end = start + 17;
				if(CustomerInfoUtil.getInstance().isMSP()) {
					queryString.replace(start, end, "and CustomerInfo.CUSTOMER_ID = q1.CUSTOMER_ID");
				}
				else {
					queryString.replace(start, end, "");
				}
			}
			while(queryString.indexOf("${CUSTCONDITION2}") != -1) {
				start = queryString.indexOf("${CUSTCONDITION2}");
				end = start + 17;
				if(CustomerInfoUtil.getInstance().isMSP()) {
					queryString.replace(start, end, "and CustomerInfo.CUSTOMER_ID = q1.CUSTOMER_ID");
				}
				else {
					queryString.replace(start, end, "");
				}
			}
			while(queryString.indexOf("${CUSTCONDITION3}") != -1) {
				start = queryString.indexOf("${CUSTCONDITION3}");
				end = start + 17;
				if(CustomerInfoUtil.getInstance().isMSP()) {
					queryString.replace(start, end, "and CustomerInfo.CUSTOMER_ID = q1.CUSTOMER_ID");
				}
				else {
					queryString.replace(start, end, "");
				}
			}
			while(queryString.indexOf("${csdLabelCrit}") != -1) {
				start = queryString.indexOf("${csdLabelCrit}");
				end = start + 15;
				queryString.replace(start, end, "csd.LABEL");
			}
			while(queryString.indexOf("${set_distinct}") != -1) {
				start = queryString.indexOf("${set_distinct}");
				end = start + 15;
				queryString.replace(start, end, "");
			}
			
			// Replacement values may themselves contain placeholders, so while PatchFilterUtil
			// still finds one, the whole method runs again on the result. That inner call also
			// applies the parent substitution, and the recursion ends once no placeholder is
			// reported.
			String repString = PatchFilterUtil.getInstance().getNextPlaceHolder(queryString.toString());
			if(repString != null) {
				paramString = setVariableValues(apiRequest, queryString.toString());
		   	}
		   	else {
		   		paramString = queryString.toString();
		   	}
		}
		
		// Both paths finish with the parent controller's substitution for anything still left in
		// the text.
		String queryStr = super.setVariableValues(apiRequest, paramString);
		return queryStr;
	}
}
