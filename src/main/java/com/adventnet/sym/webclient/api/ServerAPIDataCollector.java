/*
 * Builds the JSON answers for a set of server-side API calls: the technician's domains, custom
 * groups and branch offices, login-page discovery data, server and license details, the module
 * menu read from dcurl_link.xml, module URL rows, and whether Jira credentials exist. Each public
 * method takes an APIRequest, reads values such as loginid, username, apiVersion, modulename or
 * resid from its parameter list, and returns a JSONObject. fetchModuleUrl is the most involved
 * path: it checks the login's account state, then either returns an activation link or loads the
 * menu XML through getXMLDataAsJSON. It then filters that menu by license, role and product code
 * with checkRoleAvailable and getSubMenuItem. Most methods catch their own exceptions and return
 * whatever was filled in before the failure.
 */
package com.adventnet.sym.webclient.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.DCLicenseHandler;
import com.adventnet.sym.server.admin.task.DCGlobalWeeklyTask;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.winaccess.WinAccessProvider;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.utils.XMLUtils;
import com.me.devicemanagement.framework.webclient.api.util.APIRequest;
import com.me.devicemanagement.framework.webclient.api.util.APIUtil;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ServerAPIDataCollector {
    /**
     * Shared instance, created on the first getInstance call and reused after that.
     */
    public static ServerAPIDataCollector serverAPICollector = null;
    private Logger logger = Logger.getLogger("DCAPILogger");

    public static ServerAPIDataCollector getInstance() {
        if (serverAPICollector == null) {
            serverAPICollector = new ServerAPIDataCollector();
        }
        return serverAPICollector;
    }

    /**
     * Each of the three lists is built from the technician's mappings with the helpers below. If
     * one lookup throws, the keys already put stay in the result and the later ones are left out.
     */
    public JSONObject getServerProperties(APIRequest apiRequest) {
        JSONObject serverProps = new JSONObject();
        try {
        	Long technicianID = (Long) apiRequest.getParameterList().get("loginid");
            serverProps.put("domains", getPropertiesValuesAsList(DCCoreUserHandler.getUserMappingDomainName(technicianID), "DOMAIN_NETBIOS_NAME"));
            serverProps.put("custom_groups",  getHashValuesAsList(DCCoreUserHandler.getUserMappingCG(technicianID), "CUSTOM_GP_NAME"));
            serverProps.put("branch_offices",  getHashValuesAsList(DCCoreUserHandler.getUserMappingRO(technicianID), "REMOTE_OFF_NAME"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return serverProps;
    }
    
    /**
     * Collects hashKeyName's value, as a string, from each Hashtable in the list. Entries without
     * that key are skipped, and a null list gives an empty list. An element that is not a
     * Hashtable throws ClassCastException, which reaches the caller's catch.
     */
    private List getHashValuesAsList(List list,String hashKeyName){
    	List values = new ArrayList();
    	if (list != null) {
        for (int sizeIte = 0; sizeIte < list.size(); sizeIte++) {
          Hashtable valuesHash = (Hashtable) list.get(sizeIte);
          if(valuesHash.containsKey(hashKeyName)){
              values.add(valuesHash.get(hashKeyName).toString());
          }
        }
    	}
      return values;  
    }
    
    /**
     * Same as getHashValuesAsList, but it reads Properties elements. getServerProperties uses it
     * for the domain mapping list.
     */
    private List getPropertiesValuesAsList(List list,String propertyName){
    	List values = new ArrayList();
    	if (list != null) {
        for (int sizeIte = 0; sizeIte < list.size(); sizeIte++) {
          Properties valuesHash = (Properties) list.get(sizeIte);
          if(valuesHash.containsKey(propertyName)){
              values.add(valuesHash.get(propertyName).toString());
          }
        }
    	}
      return values;  
    }
    
    /**
     * A missing apiVersion becomes the string "null", so parseFloat throws, and the method returns
     * an empty object without login_data.
     */
    public JSONObject getAppDiscoveryProps(APIRequest apiRequest){
        JSONObject serverProps = new JSONObject();
        try {
        	HashMap parametersList = apiRequest.getParameterList();
        	float requestAPIVersion = Float.parseFloat(String.valueOf(parametersList.get("apiVersion")));
        	// Both sides are float 1.3, so "1.3" passes and "1.2" is refused. Only the wording of
        	// the 10003 error depends on who is calling.
        	if (requestAPIVersion < new Float(1.3)){   
        		String integParam = "";
				if(apiRequest.getHttpServletRequest().getHeader("DC-Integ-Param") != null){
					integParam = apiRequest.getHttpServletRequest().getHeader("DC-Integ-Param");
    			}
    			String userAgent = (String) parametersList.get("User-Agent");
    			// Integration clients are recognised by the User-Agent parameter or the
    			// DC-Integ-Param header. They get the upgrade-the-app wording, and every other
    			// caller is told to use version 1.3.
    			if(userAgent != null && (userAgent.equalsIgnoreCase("Freshservice") || userAgent.equalsIgnoreCase("DCMobileAppAndroid") || userAgent.equalsIgnoreCase("DCMobileAppiOS") || userAgent.equalsIgnoreCase("ServiceNow") || userAgent.equalsIgnoreCase("DCSpiceworks")) || integParam.equalsIgnoreCase("Zendesk") || integParam.equalsIgnoreCase("Jira") || integParam.equalsIgnoreCase("JiraCloud") || integParam.equalsIgnoreCase("DCSpiceworks") || integParam.equalsIgnoreCase("Freshservice")){
    				return new APIUtil().getErrorObject("10003", "Requested API has been deprecated in versions lower than 1.3. Upgrade the app to proceed");
    			}	
    			return new APIUtil().getErrorObject("10003", "Requested API has been deprecated in versions lower than 1.3. Use the API in Version 1.3");
        		
        	}   
            HashMap loginData = new HashMap();
            Map adDomainInLogin = ApiFactoryProvider.getADAccessAPI().getADDomainNamesForLoginPage();
            // Local authentication only holds when no AD domain names are offered for the login
            // page, whether the map is null or empty.
            loginData.put("is_local_authentication_only", (adDomainInLogin == null || adDomainInLogin.isEmpty()));
            // A null map gives an empty string here instead of a set, so clients may see either
            // type under domain_list.
            loginData.put("domain_list", adDomainInLogin == null ? "" : adDomainInLogin.keySet());
            loginData.put("default_domain", WinAccessProvider.getInstance().getCurrentNetBIOSName());
            loginData.put("isLoginWebViewSupported", true);
            loginData.put("isSGSMobileAppCommunicationEnabled", ApiFactoryProvider.getUtilAccessAPI().isSgsMobileAppAccessEnabled());
            loginData.put("isSGSExternalAPIAccessEnabled", ApiFactoryProvider.getUtilAccessAPI().isSgsExtAPIAccessEnabled());
            loginData.put("isSGSWebConsoleAccessEnabled", ApiFactoryProvider.getUtilAccessAPI().isSgsUiAccessEnabled());
            serverProps.put("login_data", new JSONObject(loginData));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return serverProps;
    }
    
    public JSONObject getServerProps(APIRequest apiRequest){
        JSONObject serverProps = new JSONObject();
        try {
        	serverProps.put("server_data",new JSONObject(getServerInformation()));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return serverProps;
    }
    
    /**
     * Reads license, product, locale, build, server IP and integration flags into a plain map. The
     * first lookup that throws stops the filling, and the map is returned with only the keys put
     * before it.
     */
    public HashMap getServerInformation() {
    	HashMap serverData = new HashMap();
		try {
            serverData.put("license_type", DCLicenseHandler.getInstance().getLicenseType());
            serverData.put("product_type", DCLicenseHandler.getInstance().getProductType());
            serverData.put("product_name", DCLicenseHandler.getInstance().getProductName());
            serverData.put("base_language", Locale.getDefault());
            serverData.put("is_msp", CustomerInfoUtil.getInstance().isMSP());
            serverData.put("build_no", SyMUtil.getProductProperty("buildnumber"));
            Properties dcServerProps = SyMUtil.getDCServerInfo();
            serverData.put("server_ip", dcServerProps.get("SERVER_MAC_IPADDR"));
            serverData.put("sec_ip", dcServerProps.get("SERVER_SEC_IPADDR"));
            serverData.put("demo_mode", ApiFactoryProvider.getDemoUtilAPI().isDemoMode());
            serverData.put("sgs_configured", ApiFactoryProvider.getUtilAccessAPI().isSecureGatewayServerConfigured());
            serverData.put("is_ae_enabled", SolutionUtil.getInstance().isAEIntegrationMode());
            serverData.put("is_sdp_enabled",  SolutionUtil.getInstance().isIntegrationMode());
            Boolean isJATrackingEnabled = DCGlobalWeeklyTask.getMETrackSettings();
            serverData.put("jatracking_enabled", isJATrackingEnabled);
        } catch (Exception e) {
            e.printStackTrace();
        }
    	return serverData;
    }
    
    /**
     * needtoshow defaults to "true", which lets every matching menu through. With "false", only
     * menus that carry their own needtoshow entry pass, and any other value lets none through.
     */
    public JSONObject fetchModuleUrl(APIRequest apiRequest) {
    	HashMap parameterList = apiRequest.getParameterList();
    	String needtoshow = "true";
		if(parameterList.containsKey("needtoshow")){
			needtoshow = (String) parameterList.get("needtoshow");
    	    }
		JSONObject urlData = new JSONObject();
		JSONObject responseData = new JSONObject();
		boolean isMsp = CustomerInfoUtil.getInstance().isMSP();
    	// The menu file is always looked up under the server home's conf/DesktopCentral folder.
    	String dcMenuXml = ApiFactoryProvider.getUtilAccessAPI().getServerHome() + File.separator + "conf" 
    		+ File.separator + "DesktopCentral"+ File.separator + "dcurl_link.xml";
		try {
			Long technicianID = (Long) apiRequest.getParameterList().get("loginid");
			String loginUserName = (String) apiRequest.getParameterList().get("username");
			Long accountID = DMUserHandler.getAccountIdForLoginId(technicianID);
            Map<String,Long> authorizedRoleMap = DMUserHandler.getAuthorizedRolesForAccId(accountID);
            // The returned role is not kept.
            DMUserHandler.getRoleForUser(loginUserName);
            // account state 0 is an active account, 1 is one awaiting activation
            int userAccountExtnstate = DMUserHandler.getAAAAccountStatusForLoginID(technicianID);
            boolean isHiddenUser = ApiFactoryProvider.getIntegrationDMAPI().isHiddenUser(technicianID);
            // A hidden login whose account is not active gets null rather than a menu or an error
            // object.
            if(userAccountExtnstate != 0 && (isHiddenUser) ){
            	logger.log(Level.INFO, "[SDP_ACTIVATION_IFRAME]  User is SDPManaged state hence not allow this user to IFrame login or Disabled user");
				return null;
			}
			// Example: state 1, not hidden and activation flow compatible returns the activation
			// link. State 1 with an incompatible flow skips both branches and ends at the final
			// return of the empty urlData.
			if(userAccountExtnstate == 1 && !isHiddenUser &&  SolutionUtil.getInstance().isUserActivationFlowCompatible()){
			  return getUserIframeActivationObject(technicianID);		 
			}else if(userAccountExtnstate == 0 && (!isHiddenUser)){
            // getXMLDataAsJSON returns null when the file is missing, lies outside server.home or
            // fails to parse. That null is passed straight back to the caller.
            urlData = getXMLDataAsJSON(dcMenuXml);
            if (urlData == null) {
                logger.log(Level.INFO, "DCUrl XML is null due to response is empty ");
                return urlData;
            }
            String xmlString = null;
            try {
                JSONArray menuResult = new JSONArray();
            	// org.json turns a single repeated element into an object, not an array, so a file
            	// with one DCMenuItems entry makes getJSONArray throw. This ends in the 4000 error
            	// object.
            	JSONArray menus = urlData.getJSONObject("DCMenus").getJSONArray("DCMenuItems");
                String currentLicense = DCLicenseHandler.getInstance().getProductType();
                String pCode = ProductUrlLoader.getInstance().getValue("productcode");
                String displayName = "displayname";
                String url = "url";
                // The product-specific keys are the product code followed by "displayname" or
                // "url". For code xy these are xydisplayname and xyurl. MSP servers read
                // mspdisplayname instead, but the URL key stays product-specific.
                String productDisplayName = pCode + displayName;
                String productUrl = pCode + url;
                if(isMsp){
                	productDisplayName = "msp" + displayName;
                }
                for(int i =0;i< menus.length() ;i++){
                	JSONObject menu = menus.getJSONObject(i);
                	String headerProducts = menu.has("header") ? menu.getString("header") : null;
                	String menulicense = menu.get("license").toString();
                    String menuRole = menu.get("role").toString();
                    boolean roleAvailable = checkRoleAvailable(menuRole,authorizedRoleMap);
                    // A menu is kept only when all four tests pass: the needtoshow rule, its
                    // license list holds the current license type, the user has one of its roles,
                    // and its header list names this product code.
                    if(((needtoshow.equalsIgnoreCase("false") && menu.has("needtoshow")) || needtoshow.equalsIgnoreCase("true"))
                    		&& menulicense.contains(currentLicense) && roleAvailable && headerProducts != null && headerProducts.contains(pCode)){
                    	 if(menu.has("SUBMenuItems") || menu.has("FeatureItems")){
                    		 JSONArray subMenuItems = menu.optJSONArray("SUBMenuItems");
                             int j = 0;
                             // optJSONArray gives null when SUBMenuItems is absent or not an
                             // array. Then k is 0, the pairing loop does not run, and only the
                             // header's FeatureItems are handled.
                             int k = subMenuItems != null ? subMenuItems.length() : 0;
                             int headerTabIndex = i + 1;
                             
                             // the sub menu entries follow their header menu in the list
                             while(j < k && headerTabIndex < menus.length()) {
                            	 JSONObject subMenu = menus.getJSONObject(headerTabIndex);
                            	 String featureLicense = subMenu.getString("license");
                            	 menuRole = subMenu.getString("role");
                            	 String featureProducts = subMenu.optString("product");
                                 roleAvailable = checkRoleAvailable(menuRole,authorizedRoleMap);
    							if(roleAvailable && featureProducts != null && featureProducts.contains(pCode)) {
    								// Removing slot j and stepping j and k back keeps the next
    								// submenu at the same array position, while headerTabIndex
    								// still moves on to the next menu entry.
    								if(!featureLicense.contains(currentLicense)) {
        								subMenuItems.remove(j);
        								j--; k--;
    								} else {
                            	 		subMenuItems.put(j, getSubMenuItem(menus.getJSONObject(headerTabIndex),pCode,productDisplayName,  productUrl , false));
    								}
    							 }
                            	 j++;
                            	 headerTabIndex++;
                             }
                         	// getSubMenuItem changes menu in place. With getAsSubMenu true, any
                         	// kept FeatureItems move under the SUBMenuItems key, separate from the
                         	// lowercase subMenuItems key put next.
                         	JSONObject menuValue = getSubMenuItem(menu,pCode,productDisplayName,  productUrl, true);
                         	if(subMenuItems != null && subMenuItems.length() > 0) {
                         		menuValue.put("subMenuItems", subMenuItems);
                         	}
                         	menuResult.put(menuValue);
                         } else {
                         	// Menus with no submenus get the same display name and URL overrides
                         	// inline. Here the product-specific display key is tried only on MSP
                         	// servers.
                         	if(isMsp && menu.has(productDisplayName)){
                         		menu.put("displayname", I18N.getMsg(menu.get(productDisplayName).toString()));
                         	}else{
                         		menu.put("displayname", I18N.getMsg(menu.get("displayname").toString()));
                         	}
                         	if(menu.has(productUrl)){
                         		menu.put("url", menu.get(productUrl).toString());
                         	}
                         	menuResult.put(menu);
                         }
                    }
                	// This runs on every pass of the outer loop, so the same growing menuResult
                	// array is put again each time.
                	logger.log(Level.INFO,menuResult.isEmpty() ? "DC Moduleurl MenuItems Response is empty " : "DC Moduleurl MenuItems is not Empty ");
                	responseData.put("DCMenuItems", menuResult);
                }
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while parsing the DCMENU xml", ex);
                JSONObject errorJsonObj = new JSONObject();
				errorJsonObj.put("error_code", "4000");			
			 	errorJsonObj.put("error_description", "UnknownError");
				return errorJsonObj;
            }
        }
        	 // This test repeats the branch condition, so only active, visible logins get
        	 // responseData. Other states that reach this point fall through to the final return.
        	 if(userAccountExtnstate == 0 && !isHiddenUser) {
        	 return responseData;
        	 }
        } catch (Exception e) {
        	try {
				logger.log(Level.SEVERE, "Exception while getting the dcmenu list", e);
        		JSONObject errorJsonObj = new JSONObject();
				errorJsonObj.put("error_code", "4000");			
			 	errorJsonObj.put("error_description", "UnknownError");
				return errorJsonObj;
        	} catch(Exception ex) { 
        		logger.log(Level.SEVERE, "Exception while setting error object", ex);
        	}
        }
    	return urlData;
	
       }
    /**
     * Mutates subMenu and returns the same object. The display name prefers the product-specific
     * key and is always resolved through I18N.getMsg, and the product-specific URL replaces url
     * when present.
     */
    public JSONObject getSubMenuItem(JSONObject subMenu,String pCode , String productDisplayName, String productUrl, boolean getAsSubMenu){
    	try {
    		if(subMenu.has(productDisplayName)){
    			subMenu.put("displayname", I18N.getMsg(subMenu.get(productDisplayName).toString()));
    		}else{
    			subMenu.put("displayname", I18N.getMsg(subMenu.get("displayname").toString()));
    		}
    		if(subMenu.has(productUrl)){
    			subMenu.put("url", subMenu.get(productUrl).toString());
    		}
    		JSONArray featureMenuItem = new JSONArray();
    		if(subMenu.has("FeatureItems")){
    			JSONArray featureItems = subMenu.getJSONArray("FeatureItems");
    			for(int featureRole=0;featureRole<featureItems.length();featureRole++){
    				JSONObject featureMenu = featureItems.getJSONObject(featureRole);
    				String featureProducts = featureMenu.has("product") ? featureMenu.getString("product") : null;
    				// A feature is kept when it names no product, when its product list holds this
    				// code, or on any server where CustomerInfoUtil.isDC() is true.
    				if( featureProducts == null || featureProducts.contains(pCode)  || CustomerInfoUtil.isDC()){
    					if(featureMenu.has(productDisplayName)){
							featureMenu.put("displayname", I18N.getMsg(featureMenu.get(productDisplayName).toString()));
						}else{
							featureMenu.put("displayname", I18N.getMsg(featureMenu.get("displayname").toString()));
						}
						if(featureMenu.has(productUrl)){
							featureMenu.put("url", featureMenu.get(productUrl).toString());
						}
						featureMenuItem.put(featureMenu);
    				}
    			}
    			// Headers (getAsSubMenu true) expose kept features as SUBMenuItems, while submenus
    			// keep them as FeatureItems. If nothing is kept, FeatureItems is dropped either
    			// way.
    			if(featureMenuItem.length() != 0) {
    				if(getAsSubMenu) {
    					subMenu.put("SUBMenuItems", featureMenuItem);
    					subMenu.remove("FeatureItems");
    					
    				} else {
    					subMenu.put("FeatureItems", featureMenuItem);
    				}
    			} else {
    				subMenu.remove("FeatureItems");
    			}
    		}
    	}catch(Exception e){
    		logger.log(Level.SEVERE, "Exception while parsing XML as JSON ", e);
    	}
		return subMenu;
    }
    
    /**
     * Parses the file, writes its root element back to text with a Transformer, and converts that
     * text with org.json's XML.toJSONObject.
     */
    public JSONObject getXMLDataAsJSON(String xmlPath) {
        JSONObject resultantJson = null;
        try {
        	File file = new File(xmlPath);
        	// The file is read only when it exists and its canonical path begins with the
        	// canonical server.home path. Otherwise the method logs and returns null.
        	if(file.exists() && file.getCanonicalPath().startsWith(new File(System.getProperty("server.home")).getCanonicalPath())) {
        		String xmlString = null;
        		DocumentBuilder builder = XMLUtils.getDocumentBuilderInstance();
        		Document doc = builder.parse(xmlPath);
        		Node dcMenuNode = doc.getDocumentElement();
        		StringWriter writer = new StringWriter();
        		StreamResult result = new StreamResult(writer);
        		Transformer xformer = XMLUtils.getTransformerInstance();
        		DOMSource source = new DOMSource(dcMenuNode);
        		xformer.transform(source, result);
        		xmlString = writer.toString();
        		resultantJson = XML.toJSONObject(xmlString);
        	} else {
        		 logger.log(Level.SEVERE, "File cant be found with the Scope ");
        	}
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while parsing XML as JSON ", e);
        }
        return resultantJson;
    }
    
    /**
     * Returns true when at least one comma-separated name in role is a key of authorizedRoleMap.
     * Only the whole string is trimmed, so in "Admin, Tech" the second name keeps its leading
     * space and does not match Tech. An empty map always gives false.
     */
    public boolean checkRoleAvailable(String role,Map authorizedRoleMap){
    	 String[] roles = role.trim().split(",");
    	 // The key set is copied into a new list, so retainAll leaves the caller's map untouched.
    	 List userRoleList =new ArrayList(authorizedRoleMap.keySet());
		 userRoleList.retainAll(Arrays.asList(roles));
		 if(userRoleList.size() > 0){
			 return true;
		 }
		 return false;
    } 
    /**
     * Without a modulename parameter, every ModuleUrlRel row is returned.
     */
    public JSONObject fetchModuleUrlRelation(APIRequest apiRequest) {
    	JSONObject urlData = new JSONObject();
    	JSONArray jsonArray = new JSONArray();
    	try {
    		String requestedModuleName = (String) apiRequest.getParameterList().get("modulename");
    		SelectQuery urlSelectQuery = new SelectQueryImpl(new Table("ModuleUrlRel"));
    		urlSelectQuery.addSelectColumn(new Column("ModuleUrlRel", "*"));
    		if(requestedModuleName != null){
    			urlSelectQuery.setCriteria( new Criteria(Column.getColumn("ModuleUrlRel", "MODULE_NAME"), requestedModuleName , 0) );
    		}
    		DataObject dataObject = SyMUtil.getPersistence().get(urlSelectQuery);
    		Iterator urlIterator = dataObject.getRows("ModuleUrlRel");
    		while(urlIterator.hasNext()) {
    			JSONObject rowObject = new JSONObject();
    			Row urlRow = (Row) urlIterator.next();
    			String moduleName = (String) urlRow.get("MODULE_NAME");
    			String urlValue = (String) urlRow.get("URL_VALUE");
    			rowObject.put("module_name", moduleName);
    			// For these three modules the URL holds a placeholder that is swapped for the
    			// resid parameter. A missing resid makes replace throw, and the result then lacks
    			// module_url_rel.
    			if(moduleName.equalsIgnoreCase("computerDetails") || moduleName.equalsIgnoreCase("mobileDetails") || moduleName.equalsIgnoreCase("geoLocation")){
    				String resourceId = (String)apiRequest.getParameterList().get("resid");
    				urlValue = urlValue.replace("resourceIDForModification", resourceId);
    			}
    			rowObject.put("url_value", urlValue);
    			jsonArray.put(rowObject);
    		}
    		urlData.put("module_url_rel", jsonArray);
    	}
    	catch (Exception e) {
    		e.printStackTrace();
		}
    	return urlData;
    }
    
    /**
     * Jira counts as configured when the JiraCredentials table holds at least one row. If the read
     * throws, the object has no isJiraConfigured key.
     */
    public JSONObject checkJiraIntegrated(APIRequest apiRequest) {
        JSONObject jiraIntegObj = new JSONObject();
        boolean isJiraConfigured = false;
    	try {
    		DataObject dataObject = DataAccess.get("JiraCredentials", (Criteria) null);
    		if(dataObject != null && !dataObject.isEmpty()){
    			isJiraConfigured = true;
    		}
            jiraIntegObj.put("isJiraConfigured", isJiraConfigured);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return jiraIntegObj;
    }
    
    /**
     * Builds a one-item DCMenuItems array whose only entry links to password creation for local
     * users or to account activation for domain users.
     */
    private JSONObject getUserIframeActivationObject(Long loginId) throws DataAccessException{
    	JSONObject resultJson = new JSONObject();
    	JSONObject activationUrlJson = new JSONObject();
		JSONArray dcMenuArray = new JSONArray();
		logger.log(Level.INFO, "[SDP_ACTIVATION_IFRAME] Entering into User Token Append in Iframe login ");
		DataObject userDataObject = getUserTokenDetails(loginId);
		Row userLinkDetailRow = userDataObject.getRow("AaaUserLinkDetails");
		// Without a link-details row the URL carries "-1" as its token.
		String token = "-1";
		if(userLinkDetailRow != null) {
			token = (String) userLinkDetailRow.getString("TOKEN");
		}
		Row aaaLoginRow = userDataObject.getRow("AaaLogin");
		// A missing AaaLogin row throws NullPointerException here. It reaches fetchModuleUrl's
		// outer catch and becomes the 4000 error object.
		String domainName = (String) aaaLoginRow.getString("DOMAINNAME");
		// A null domain name or "-" marks a local account.
		boolean localUser = (domainName == null || domainName.equalsIgnoreCase("-"));
		activationUrlJson.put("name", "iframe");
		if(localUser) {
			activationUrlJson.put("url","client?#/login/create-password?userToken="
					+ token);
		}else {
			activationUrlJson.put("url","client?#/login/activate?userToken="
					+ token);
		}
		activationUrlJson.put("displayname",I18N.getMsg("dc.admin.helpdeskserver.iframe_user_activation_msg"));
		dcMenuArray.put(activationUrlJson);
		resultJson.put("DCMenuItems", dcMenuArray);
		logger.log(Level.INFO, " [SDP_ACTIVATION_IFRAME] Successfully Send User Activation Token in Iframe Drop Down");
		return resultJson;
    }
    
	/**
	 * Joins the login to its link-details row on USER_ID and reads the token columns together with
	 * the login's domain name.
	 */
	private DataObject getUserTokenDetails(Long loginId) throws DataAccessException{
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
		selectQuery.addJoin(new Join("AaaLogin", "AaaUserLinkDetails", new String[] { "USER_ID" },
				new String[] { "USER_ID" }, 1));
		Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId,
				0);
		selectQuery.setCriteria(criteria);
		selectQuery.addSelectColumn(Column.getColumn("AaaUserLinkDetails", "TOKEN"));
		selectQuery.addSelectColumn(Column.getColumn("AaaUserLinkDetails", "USER_ID"));
		selectQuery.addSelectColumn(Column.getColumn("AaaUserLinkDetails", "TOKEN_TYPE"));
		selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
		selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));
		DataObject tokenDO = SyMUtil.getPersistence().get(selectQuery);
		return tokenDO;
	}
}
