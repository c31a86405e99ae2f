/*
 * Serves the API explorer, with the "action" request parameter choosing between two paths. One
 * forwards to the explorer JSP and counts the visit. The other returns a JSON API document as the
 * response body. That document is picked from WEB-INF by product type and the caller's
 * PatchMgmt_Read role, then read into one string. Next, modules in its "apilist" are dropped when
 * their add-on is disabled, and the Device Control Reports module has its attributes filtered by a
 * forSAS flag. If filtering fails, the error is logged and the unfiltered text is returned.
 */
package com.adventnet.sym.webclient.admin;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.metracker.METrackParamManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class APIExplorerServlet extends HttpServlet{
    
    
    private static Logger logger = Logger.getLogger("AdminLogger");
    
    @Override
    public void doGet(HttpServletRequest req,HttpServletResponse res)throws ServletException, IOException {
        String action = req.getParameter("action");
	// Actions are compared ignoring case; any value other than these two leaves the response body
	// empty.
	if(action.equalsIgnoreCase("showAPIExplorerPage")){
	   this.showAPIExplorerPage(req,res);
	}
	else if(action.equalsIgnoreCase("APIajaxResponse")){
	   String asd = this.APIajaxResponse(req,res);
           res.setContentType("application/json");
           res.getWriter().write(asd);
	}
    }

    public void showAPIExplorerPage(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException {
    	// The access counter is bumped on each page visit, before the forward.
    	METrackParamManager.incrementMETrackParams("APIExplorerAccessCount");
				RequestDispatcher rd = request.getRequestDispatcher("/jsp/admin/APIExplorer.jsp");
				rd.forward(request,response);
    }
    
    public String APIajaxResponse(HttpServletRequest request,
				  HttpServletResponse response) throws ServletException, IOException {
	// The checks below run in order and each later match overwrites path, so later checks win. MSP
	// beats DLP, which beats UES, ACP, DCP and the role-based choices. Example: a VMP user without
	// PatchMgmt_Read gets apidoc_vmp_prof.json unless a later product check also matches.
	String path = "//WEB-INF//apidoc.json";
		Boolean isPatchRead = request.isUserInRole("PatchMgmt_Read");
		if (isPatchRead && CustomerInfoUtil.isPMPProduct()) {
			path = "//WEB-INF//apidoc_pmp.json";
		}else if(!isPatchRead && CustomerInfoUtil.isVMPProduct()){
			path = "//WEB-INF//apidoc_vmp_prof.json";
		}
		else if(isPatchRead && CustomerInfoUtil.isVMPProduct()){
			path = "//WEB-INF//apidoc_vmp.json";
		}

                if(CustomerInfoUtil.isDCPProduct()) {
	            path = "//WEB-INF//apidoc_dcp.json";
		}
		if(CustomerInfoUtil.isACPProduct()) {
			path = "//WEB-INF//apidoc_acp.json";
		}
		if(CustomerInfoUtil.isUESProduct()) {
			path = "//WEB-INF//apidoc_ues.json";
		}
		if(CustomerInfoUtil.isDLPProduct())
		{
			path = "//WEB-INF//apidoc_dlp.json";
		}

		if(CustomerInfoUtil.getInstance().isMSP()){
			path = "//WEB-INF//apidoc_msp.json";
		}
	logger.log(Level.INFO,"entered explorer ajax");
	Logger.getLogger("APIExplorer").info("Into the Method APIajaxResponse");
	InputStream inputStream = request.getServletContext().getResourceAsStream(path);
	try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
    	StringBuilder sb = new StringBuilder();
	String line;
	String asd = "";
    	// readLine drops line ends, so the file's lines are joined into one string with no
    	// separators.
    	while ((line = reader.readLine()) != null) {
        	sb.append(line);
    	}
	asd = sb.toString();
	asd = this.filterDataBasedOnAddonStatus(asd);
	return asd;
	}
    }
    private String filterDataBasedOnAddonStatus(String data) {
	try{
			JSONObject apiJSON = SyMUtil.convertStringToJSONObject(data);
			// A document without "apilist" yields an empty array, so the output then carries an
			// empty apilist.
			JSONArray moduleJSONArray = apiJSON.has("apilist") ? apiJSON.getJSONArray("apilist") : new JSONArray();
            JSONArray filteredJSONArray = new JSONArray();
            List<String> disabledModules = this.getDisabledModules();
            logger.log(Level.INFO,"ArrayLength"+moduleJSONArray.length());
            logger.log(Level.INFO,"modules Disabled:"+disabledModules.size());
			for(int i=0; i < moduleJSONArray.length();i++){
			    JSONObject moduleJSON = moduleJSONArray.getJSONObject(i);
                // Modules are matched by exact entityname against the disabled names, and kept
                // modules retain their order. A module without entityname throws, which sends
                // control to the catch.
                if(!disabledModules.contains(moduleJSON.get("entityname").toString())){
                	filterModuleJSONUsingForSAS(moduleJSON.get("entityname").toString(),moduleJSON);
                    filteredJSONArray.put(moduleJSON);
                }
            }
            // Overwrites the original apilist inside the parsed object before it is serialized
            // back.
            apiJSON.put("apilist",filteredJSONArray);
            data = apiJSON.toString();
		}
		catch(Exception ex){
			logger.log(Level.SEVERE,"Exception while modifying the JSON content"+ex.getMessage());
			logger.log(Level.SEVERE,"Exception while modifying the JSON content"+ex.getStackTrace());
		}
			// After any exception, data still holds the text as read from the file, so the caller
			// gets the unfiltered document.
			return data;
    }

    private List<String> getDisabledModules() {
        // Each disabled add-on adds one module entityname. If a check throws, the names gathered
        // so far are still returned.
        List<String> disabledModules = new ArrayList<>();
    	try {
	        if (!CustomerInfoUtil.isDCPAddonEnabled()) {
            	logger.log(Level.INFO,"DCM disabled");
	            disabledModules.add("Device Control Reports");
	        }

	        if (!CustomerInfoUtil.isBLMEnabled()) {
            	logger.log(Level.INFO,"BLM disabled");
	            disabledModules.add("BitLocker");
	        }
	        
	       	if (!CustomerInfoUtil.isDLPAddonEnabled()) {
            	logger.log(Level.INFO,"DLP disabled");
	           disabledModules.add("Data Loss Prevention Reports");
	       	}

	        if (!CustomerInfoUtil.isVulnerabilityEnabled()) {
	            logger.log(Level.INFO,"Vulnerability Addon disabled");
	            disabledModules.add("Threat Details");
	        }
	        
    	}
    	catch(Exception ex){
    			logger.log(Level.SEVERE,"Exception while modifying the JSON content"+ex.getMessage());
			logger.log(Level.SEVERE,"Exception while modifying the JSON content"+ex.getStackTrace());
    	}
	        return disabledModules;
	 }
	 
	 /**
	  * Only the "Device Control Reports" module is changed. Attributes without forSAS are kept;
	  * those with it are kept only when the flag equals isSAS(). parseBoolean treats anything but
	  * "true" (any case) as false. Example: forSAS "true" on a non-SAS install is dropped, while
	  * forSAS "false" is kept.
	  */
	 private void filterModuleJSONUsingForSAS(String entityName , JSONObject moduleJSON){
	 	try{
	 		if(entityName.equals("Device Control Reports")){
	 			JSONArray modifiedAttributes = new JSONArray();
	 			Boolean isSas = CustomerInfoUtil.isSAS();
	 			JSONArray attributes = moduleJSON.getJSONArray("attributes");
	 			for(int i = 0 ;i <attributes.length();i++){
	 				JSONObject attribute = attributes.getJSONObject(i);
	 				if(attribute.has("forSAS")){
							Boolean forSAS = Boolean.parseBoolean(attribute.get("forSAS").toString()); 
							if( (forSAS && isSas) || (!forSAS && !isSas) ){
								modifiedAttributes.put(attribute);
							}
	 				}
	 				else{
	 					modifiedAttributes.put(attribute);
	 				}
	 			}
	 			// The new array replaces attributes only after the whole loop finishes. If the
	 			// loop throws partway, the module keeps its original attributes. moduleJSON is the
	 			// same object the caller puts into the filtered list.
	 			moduleJSON.put("attributes",modifiedAttributes);
	 		}
	 	}
	 	catch(Exception ex){
	 		logger.log(Level.SEVERE, "Exception while filtering module json using ForSAS keyword",ex);
	 	}
	 }
}
