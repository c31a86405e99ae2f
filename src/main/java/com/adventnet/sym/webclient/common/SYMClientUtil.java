/*
 * Static helpers behind web-client pages. Several methods decide whether home-page alerts appear:
 * they read stored server parameters or probe results, write results back through
 * SyMUtil.updateSyMParameter, and then hide or unhide a named message through MessageProvider.
 * Others query persistence tables and format the rows for display, such as browser compatibility,
 * script IDs, GPO names and domain lists. renderResourceAction builds the HTML for a computer cell
 * with a live-status icon, using the two private encoders for the name and domain. Shared state is
 * the logging fields plus server parameters; isDestinationLocationReachable clears the
 * reachability flag and alert before generateMessgageFromProps may set them again, so that order
 * matters.
 */
package com.adventnet.sym.webclient.common;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.LiveStatusConstants;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.start.util.DateTime;
import com.adventnet.sym.webclient.chat.DCChatUtil;
import com.adventnet.sym.webclient.configurations.views.ViewConfigTableRetrieverAction;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.UserMgmtUtil;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.resource.ResourceDataProvider;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.framework.start.util.WebServerUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds only static members; the private constructor below keeps it from being instantiated.
 */
public class SYMClientUtil extends SYMClientUtilCore{
    
    /**
     * Same numbers that renderResourceAction compares the resource status against: 1 gets the
     * green icon and 2 gets the red one.
     */
    public static final int COMPUTER_LIVE =1;
    public static final int COMPUTER_DOWN =2; 
	
	private SYMClientUtil()
	{
		
	}

		
    /**
     * Shows the no-proxy alert only when both conditions hold: the last updates check failed or
     * recorded no status, and proxy_defined is absent or "false". For example,
     * UPDATES_CHECK_STATUS "failed" with no proxy_defined unhides the alert. UPDATES_CHECK_STATUS
     * "success" hides it whatever the proxy setting is.
     */
    public static void setProxyConfigMsg() {
        Boolean isProxyChanged = Boolean.FALSE;

        String updatesCheckStatus = SyMUtil.getSyMParameter("UPDATES_CHECK_STATUS");
        logger.log(Level.INFO, "UPDATES_CHECK_STATUS : " + updatesCheckStatus);
        try {
            // A missing status is treated the same as "failed", so a server that has never run an
            // update check still gets the proxy check.
            if (updatesCheckStatus == null || "failed".equals(updatesCheckStatus)) {
                String proxyDefined = SyMUtil.getSyMParameter("proxy_defined");
                logger.log(Level.INFO, "proxy_defined : " + proxyDefined);
                if (proxyDefined == null || "false".equals(proxyDefined)) {
                    logger.log(Level.INFO, "Proxy Not Defined!!!");
                    isProxyChanged = Boolean.TRUE;
                }
            }
            if(isProxyChanged){
                MessageProvider.getInstance().unhideMessage("NO_PROXY_ALERT");
            } else {
                MessageProvider.getInstance().hideMessage("NO_PROXY_ALERT");
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception DCHomePageAction setProxyConfigMsg() ", e);
        }
    }
    
    /**
     * Returns true unless generateMessgageFromProps reports a failure. If the probe itself throws,
     * the result stays true and the alert stays hidden, because the reset below has already run.
     */
    public static boolean isDestinationLocationReachable()
    {
    	boolean reachableStatus = Boolean.TRUE;
    	
	    try 
	    {
	    	// Resetting the values
	    	MessageProvider.getInstance().hideMessage("APACHE_SHARE_ACCESS_UNREACHABLE");
	    	// The flag is cleared first. generateMessgageFromProps sets it back to TRUE only when
	    	// a location is unreachable, so a location that recovers drops its old alert.
	    	SyMUtil.updateSyMParameter("Show_Apache_Reachability_Msg", String.valueOf(Boolean.FALSE));
	    	
	    	Properties shareAccess = DCApiFactoryProvider.getDCUtilAccessAPI().webServerLocationReachableProps();
	    	reachableStatus = generateMessgageFromProps(shareAccess);
		}
	    catch(Exception e)
	    {
	    	SYMClientUtil.out.log(Level.WARNING,"Caught exception while checking share access status.",e);
	    }
    	return reachableStatus;
    }

	/**
	 * Both status properties go through Boolean.valueOf, so a missing key or any text other than
	 * "true" (in any case) counts as unreachable. On failure it stores the localized text, heading
	 * and show flag as server parameters, unhides the alert, and returns false. It returns true
	 * when both are reachable, and also when anything throws, including a null shareAccess.
	 */
	public static boolean generateMessgageFromProps(Properties shareAccess) {
		String patchStoreAccessStatus="store_access_status";
		String swRepoAccessStatus="swrepository_access_status";
		String storeLocation="store.loc";
		String swRepoLocation="swrepository.loc";
		boolean reachableStatus = Boolean.TRUE;
		
		try {
			Boolean storeStatus = Boolean.valueOf(shareAccess.getProperty(patchStoreAccessStatus));      
			Boolean swStatus = Boolean.valueOf(shareAccess.getProperty(swRepoAccessStatus));	          
			  
			// Unboxing both Booleans is safe here because Boolean.valueOf never returns null.
			if(storeStatus && swStatus)
			{
				SYMClientUtil.out.log(Level.INFO,"Share Access of SW Repository & Store Location is Reachable");
				return reachableStatus;
			}
			else
			{
				// The paths read from the web server settings are only used as arguments in the
				// localized message, so the user sees which location failed.
				Properties websServerProps=WebServerUtil.getWebServerSettings();
				String patchStoreLocation=websServerProps.getProperty(storeLocation);
				String swRepositoryLocation=websServerProps.getProperty(swRepoLocation);
				String nonReachabilityMsg="";
				String nonReachabilityHeading="";
				
				// Example: store "true" and sw repository "false" skips the first two branches and
				// uses the sw_repository message with swRepositoryLocation as its only argument.
				if(!storeStatus && !swStatus)
				{
					nonReachabilityMsg=I18N.getMsg("dc.home.alerts.patch_store_and_sw_repository_unreachable_message",new Object[]{patchStoreLocation,swRepositoryLocation});
					nonReachabilityHeading=I18N.getMsg("dc.home.alerts.patch_store_and_sw_repository_unreachable_heading",new Object[]{});
				}  
				else if(!storeStatus)
				{
						nonReachabilityMsg=I18N.getMsg("dc.home.alerts.patch_store_unreachable_message",new Object[]{patchStoreLocation});
						nonReachabilityHeading=I18N.getMsg("dc.home.alerts.patch_store_unreachable_heading",new Object[]{});
				}
				else if(!swStatus)
				{
					nonReachabilityMsg=I18N.getMsg("dc.home.alerts.sw_repository_unreachable_message",new Object[]{swRepositoryLocation});
					nonReachabilityHeading=I18N.getMsg("dc.home.alerts.sw_repository_unreachable_heading",new Object[]{});
				} 
				
				// The three parameters are written together with the alert, and the show flag is
				// the one isDestinationLocationReachable resets on each run.
				if(nonReachabilityMsg!=""&&nonReachabilityMsg!=null)
				{
					SyMUtil.updateSyMParameter("Apache_Reachability_Msg",nonReachabilityMsg);
					SyMUtil.updateSyMParameter("Apache_Reachability_Msg_Heading",nonReachabilityHeading);
					SyMUtil.updateSyMParameter("Show_Apache_Reachability_Msg",String.valueOf(Boolean.TRUE));
					MessageProvider.getInstance().unhideMessage("APACHE_SHARE_ACCESS_UNREACHABLE");
					SYMClientUtil.out.log(Level.WARNING,nonReachabilityMsg);
					reachableStatus = Boolean.FALSE;
				}
				else
				{
					SYMClientUtil.out.log(Level.INFO,"SW Repository/store path is not Reachable but we are unable to find it.");
				}	
			}	  
			
		} catch (Exception e) {
			SYMClientUtil.out.log(Level.WARNING,"Caught exception while generating unreachable message ",e);
			 
		}
		return reachableStatus;
	} 
   
    /**
     * Turns a ';'-separated value that uses '^' as escape into newline-separated lines. Null or
     * empty input returns "". Trace of "a;b^;c": the ';' at index 1 closes "a". The ';' at index 4
     * has one '^' before it, so it is escaped and does not split. The last character closes
     * "b^;c", giving "a\nb^;c". The replacements then turn it into "a\nb;c".
     */
    public static String removeEscapeRegMultiSZ(String value) {
        if(!((value != null) && (((value != null) &&  (value != ""))))) {
            return "";
        }

        // Splitting works on the raw text and unescaping happens only after all pieces are joined,
        // so an escaped ';' can never be taken for a split point.
        String input = String.valueOf(value);
        String output = new String();

        char delimiter = ';';
        char escape = '^';
        int lastIndex = 0;

        for(int i=0;i<input.length();i++){
            // A ';' counts as a split point only when an even number of '^' directly precede it. A
            // ';' at index 0 is never a split point. The last character always closes the final piece.
            if(((input.charAt(i) == delimiter) && (i != 0) && !isEscapedAt(input, i, escape)) || (i == input.length()-1)){
                // Two adjacent unescaped delimiters, as in "a;;b", yield an empty piece, so the
                // result "a\n\nb" keeps a blank line.
                if(!output.equals(""))
                    output = output + "\n";

                // Advancing i past the end lets substring include the final character. Since i
                // then equals the length, the loop also stops.
                if(i == input.length()-1){
                    i++;
                }

                output = output + input.substring(lastIndex, i);
                lastIndex = i + 1;
            }
        }
        // replace escape character from components
        output = output.replace("^;",";");
        // Runs after the "^;" replacement, so a doubled escape becomes a single literal '^'.
        // Example: the piece "x^^" becomes "x^".
        output = output.replace("^^","^");

        return output;
    }

    // A character is escaped when an odd number of escape characters directly precede it.
    public static boolean isEscapedAt(String input, int index, char escape) {
        // Walks left from index-1 and stops at the first non-escape character or the start of the
        // string, so only the unbroken run directly before index counts. In "a^b^^;" the check at
        // index 5 sees two carets, ignores the one before 'b', and returns false. At index 0 the
        // loop never runs and the result is false.
        int count = 0;
        for(int j = index - 1; j >= 0 && input.charAt(j) == escape; j--) {
            count++;
        }
        return count % 2 == 1;
    }
    
    /**
     * Returns a map from each row's COLUMN_NAME to Properties holding the IE, GC, FF and EG
     * values. It returns null when the table has no rows or anything throws. Properties is a
     * Hashtable, so a null in any of these four columns or in COLUMN_NAME makes put throw, and the
     * catch turns that into a null result.
     */
    public static Properties getBrowserConfigCompatibility(){
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("BrowserCompatibility"));
			query.addSelectColumn(new Column("BrowserCompatibility", "*"));
			DataObject dataObject = SyMUtil.getPersistence().get(query);
			int size = dataObject.size("BrowserCompatibility");
			if(size <= 0){
				return null;
			}
			Iterator iter = dataObject.getRows("BrowserCompatibility");
			Properties formProps = new Properties();
			while (iter.hasNext()) {
				Row compatRow = (Row) iter.next();
				Properties props = new Properties();
				props.put("IE", compatRow.get("INTERNET_EXPLORER"));				
				props.put("GC", compatRow.get("GOOGLE_CHROME"));
				props.put("FF", compatRow.get("FIREFOX"));
				props.put("EG", compatRow.get("EDGE"));
				// A later row with the same COLUMN_NAME replaces the earlier entry.
				formProps.put(compatRow.get("COLUMN_NAME"), props);
			}
			return formProps;
		} catch(Exception ex) {
			SYMClientUtil.out.log(Level.WARNING, 
				"Caught DataAccessException while getting compatibility list for Browser Configuration.", ex);
		}
		return null;
	}
    	
	 /**
	  * Loads every ScriptRepo row and returns the SCRIPT_ID, as text, of the first row whose name
	  * matches ignoring case. It returns null when none matches. Persistence errors, and a row
	  * with a null SCRIPT_NAME, are thrown to the caller rather than caught.
	  */
	 public static String validateScript(String scriptNameToValidate) throws Exception{
		 
		 DataObject dataObject = SyMUtil.getPersistence().get("ScriptRepo", (Criteria) null);
		 Iterator iterator= dataObject.getRows("ScriptRepo");
		 
		 while(iterator.hasNext())
		 {
			 Row row = (Row)iterator.next();
			 String scriptName = (String)row.get("SCRIPT_NAME");
			 
			 if(scriptName.equalsIgnoreCase(scriptNameToValidate))
			 {
				 String script_id = String.valueOf(row.get("SCRIPT_ID"));
				 return script_id; 
			 }
		 }
		return null;   
	}
	 
	 private static Hashtable ht = new Hashtable();
	
	    /**
	     * Returns null when the resource has no details or the lookup throws. Otherwise it returns
	     * the first DISPLAY_NAME found in the GroupPolicyObject rows of the resource's details.
	     */
	    public static String getDisplayNameOfGPO(Long resourceID)
	    {
	        String nameOfResource = null;
	        try
	        {
	            DataObject dataObject = ResourceDataProvider.getResourceDetails(resourceID);
	            if (!dataObject.isEmpty())
	            {
	                nameOfResource = (String) dataObject.getFirstValue("GroupPolicyObject", "DISPLAY_NAME");
	            }
	        }
	        catch (Exception ex)
	        {
	        	SYMClientUtil.out.log(Level.WARNING, "Exception while getting the display name of GPO :" + resourceID,ex);    
	        }
	        return nameOfResource;
	    }
	    
	    /**
	     * Maps the six status codes listed below to fixed English labels, which are not localized.
	     * Any other code returns null, so callers must handle a missing label.
	     */
	    public static String getAgentStatusString(int status){
	    	String typeString = null;
	    	if (status == 21) {
    			typeString = "Yet To Install";
    		} else if (status == 23) {
    			typeString = "Uninstalled";   			
    		}
    		else if (status == 22) { 
    			typeString = "Installed";   			
    		}
    		else if (status == 26) {
    			typeString = "Not Installed";   			
    		}else if (status == 29) {
    			typeString = "Installation Failed";   			
    		}else if (status == 31) {
    			typeString = "Uninstallation Failed";   			
    		}
		return typeString;		
	    }
	    
	    /**
    	 * Get Selected Theme from session or request context. If not available, return default theme name
    	 * @param request
    	 * @return <String> theme
    	 */
        public static String getSelectedTheme(HttpServletRequest request) {
            String theme = "";
            // Takes the value the framework helper finds in the session or the request, and falls
            // back to the configured theme only when that value is null.
            theme = (String) com.me.devicemanagement.framework.webclient.common.SYMClientUtil.getInstance()
                    .getValueFromSessionOrRequest(request, "selectedskin");
            if (theme == null) {
                theme = com.me.devicemanagement.framework.server.util.SyMUtil.getInstance().getTheme();
            }
            // A scheduleReportTheme parameter overrides both earlier sources whenever its key is
            // present, even when its value is empty.
            if (request.getParameterMap().containsKey("scheduleReportTheme")) {
                theme = request.getParameter("scheduleReportTheme");
            }
            return theme;
        }
	    
	    /**
	     * Joins the NETBIOS names of domains whose password changed with ", ". For example, CORP
	     * and LAB give "CORP, LAB", and an empty list gives "". An exception is logged and stops
	     * the loop, so only the names joined up to that point are returned.
	     */
	    public static String getPasswordChangedRead() {
		    	String domains = "";
		    	try{
		    		List domainList = SoMUtil.getInstance().getPasswordChangedManagedDomains();
		    		int domainLen = domainList.size();
		    		if(domainLen > 0){    				
		    			for(int i=0; i<domainLen; i++){
		    				java.util.Properties props = (java.util.Properties)domainList.get(i);
		    				String domainName = (String)props.get("DOMAIN_NETBIOS_NAME");
		    				if(i == 0){
		    					domains = domainName;
		    				}else{
		    					domains = domains + ", " + domainName;
		    				}
		    			}
		    		} 
		    	}catch(Exception e){
		    		SYMClientUtil.out.log(Level.SEVERE,"Exception ",e);
		    	}
		    	return domains;
		    }
        
        /**
         * Builds the same ", "-joined list as getPasswordChangedRead for domains that have no
         * credential. Unlike that method, it lets a SyMException from the lookup reach the caller.
         */
        public static String getCredentialNotSpecifiedRead() throws SyMException{
        	List domainList = SoMUtil.getInstance().getManagedDomainsWithoutCredential();
        	SYMClientUtil.out.log(Level.INFO,"Domains with no credential list :"+domainList);
    		int domainLen = domainList.size();
    		String domains = "";
    		if(domainLen > 0){    				
    			for(int i=0; i<domainLen; i++){
    				java.util.Properties props = (java.util.Properties)domainList.get(i);
    				String domainName = (String)props.get("DOMAIN_NETBIOS_NAME");
    				if(i == 0){
    					domains = domainName;
    				}else{
    					domains = domains + ", " + domainName;
    				}
    			}
    		}    	
    		return domains;
        }
        
        
        /**
         * Name passed to SyMLogger.error as the source class in isCustomGroupUsedCollection.
         */
        private static String sourceClass = "SYMClientUtil";
        /**
         * Logger used by setProxyConfigMsg, getFirewallAndDCOMStatus and
         * isCustomGroupUsedCollection.
         */
        private static Logger logger = SyMLogger.getADLogger();
      

    	/**
    	 * Counts collections whose filter component values equal the resource ID and that also
    	 * pass the status and state criteria. It returns true when the count is above zero. The ID
    	 * is compared as text because the criteria value is resourceID.toString(). A query failure
    	 * is logged and leaves the count at 0, so errors read as "not used".
    	 */
    	public static boolean isCustomGroupUsedCollection(Long resourceID){     		
    		String sourceMethod="getComputerCount";
    		
    	    SelectQuery query = new SelectQueryImpl(Table.getTable("Collection"));
    	    // Inner joins follow Collection to FilterToCollection, FilterExpression,
    	    // FilterComponentExpr and FilterComponentValue, plus CollectionStatus. A collection
    	    // missing any of these rows is therefore not counted.
    	    Join join = new Join("Collection", "FilterToCollection",  new String[] { "COLLECTION_ID" },  new String[] { "COLLECTION_ID"},Join.INNER_JOIN);
    	    query.addJoin(join);
    	    join = new Join("FilterToCollection", "FilterExpression",  new String[] { "FILTER_ID" },  new String[] { "FILTER_ID"},Join.INNER_JOIN);
    	    query.addJoin(join);
    	    join = new Join("FilterExpression", "FilterComponentExpr",  new String[] { "FILTER_EXPRESSION_ID" },  new String[] { "FILTER_EXPRESSION_ID"},Join.INNER_JOIN);
    	    query.addJoin(join);
    	    join = new Join("FilterComponentExpr", "FilterComponentValue",  new String[] { "FILTER_COMP_EXPR_ID" },  new String[] { "FILTER_COMP_EXPR_ID"},Join.INNER_JOIN);
    	    query.addJoin(join);
    	    join = new Join("Collection", "CollectionStatus",  new String[] { "COLLECTION_ID" },  new String[] { "COLLECTION_ID"},Join.INNER_JOIN);
    	    query.addJoin(join);
    	    
    	    Criteria statusCriteria = new Criteria(Column.getColumn("FilterComponentValue", "ID"), resourceID.toString(),QueryConstants.EQUAL);
    	    statusCriteria = statusCriteria.and(Column.getColumn("CollectionStatus", "STATUS"), new Integer[] {4,75},9);
    	    statusCriteria = statusCriteria.and(Column.getColumn("Collection", "COLLECTION_STATE"), new Integer[] {0},8);
    	    
    	    query.setCriteria(statusCriteria);
    	    // The only selected column is a count, so the result has one row and column 1 holds
    	    // the number.
    	    query.addSelectColumn(new Column(null, "*").count());
    	    
    		RelationalAPI relapi = RelationalAPI.getInstance();
    		Connection conn = null;
    		int recordCount = 0;
    	    try {
    	        conn = relapi.getConnection();
    	        DataSet ds= relapi.executeQuery(query, conn);
    	        while(ds.next())
    			{
    				Object value = ds.getValue(1);
    				if (value != null) {
    					recordCount = (Integer) value;
    				}    							
    			} 
    	           ds.close();
    	     } catch (Exception ex) {
    	    	 SyMLogger.error(logger, sourceClass, sourceMethod,"Caught exception Resource ID  " +resourceID, ex);
    	     }
    	     finally{
    	    	// The connection is closed in finally on both the success and the failure path.
    	    	// Errors while closing are swallowed so they cannot replace the computed result.
    	    	try{
    	    			if(conn != null)
    		    		{
    		    			conn.close();
    		    		}
    	    	}
    	    	catch(Exception e){}    		    		
    	    }    	    
    	    if (recordCount > 0) {
    	    	return true;
    	    }
    		return false;
    	}   
    	
    /**
     * Despite the name it returns nothing. It reads the HTTP and SSL ports, stores the
     * getFirewallAndDCOMSettings result as FIREWALL_AND_DCOM_STATUS, and toggles the PORT_BLOCKED
     * alert. Only a SyMException is caught; it is logged and rethrown, and other runtime
     * exceptions pass through unlogged.
     */
    public static void getFirewallAndDCOMStatus() throws SyMException {

        int fireWallAndDCOMStatus = -1;
        try {
            int portNo = ApiFactoryProvider.getUtilAccessAPI().getHttpServerPort();
            logger.log(Level.INFO,"getFirewallAndDCOMSettings portNo : "+portNo);
            int httpsPortNo = ApiFactoryProvider.getUtilAccessAPI().getSSLPort();
            logger.log(Level.INFO,"getFirewallAndDCOMSettings httpsPortNo : "+httpsPortNo);
            fireWallAndDCOMStatus = getFirewallAndDCOMSettings(portNo, httpsPortNo);
            logger.log(Level.INFO,"fireWallAndDCOMStatus : "+fireWallAndDCOMStatus);
            SyMUtil.updateSyMParameter("FIREWALL_AND_DCOM_STATUS", String.valueOf(fireWallAndDCOMStatus));

            // Check Firewall exception
            boolean chatNioportStatus = DCChatUtil.getInstance().updateChatFirewallPortStatus();

            // The alert is hidden only when the stored status is -1 and the chat port check
            // returned false. Any other combination shows it.
            if (fireWallAndDCOMStatus == -1 && !chatNioportStatus) {
                MessageProvider.getInstance().hideMessage("PORT_BLOCKED");
            } else {
                MessageProvider msgProvider = MessageProvider.getInstance();
                msgProvider.unhideMessage("PORT_BLOCKED");
            }

        } catch (SyMException ex) {
            logger.log(Level.WARNING, "Caught SyMException : ", ex);
            throw ex;
        }
    }
    
    /**
     * Passes a null user, so the three-argument version uses the login and user IDs of the current
     * session.
     */
    public static Boolean showActionLinkForTechinician(Long collectionId, Long collectionUserId)
    {
    	return showActionLinkForTechinician(collectionId, collectionUserId, null);
    } 
    
    /**
     * Returns true when the user has the All_Managed_Computer role. Otherwise it returns true only
     * if three lists all miss: the admin user list and the scope-mapped user list must not contain
     * the collection's creator, and the excluded collection list must not contain the collection.
     * Any exception prints a stack trace and returns false, hiding the link.
     */
    public static Boolean showActionLinkForTechinician(Long collectionId, Long collectionUserId, DCUser dcUser)
    {
    	Boolean showLink=Boolean.FALSE;
    	try
    	{	
    		Long loginID = -1L;
    		Long userID = -1L;    		
    		if(dcUser == null) {
    			loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID(); 
    			userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
    		}
    		else {
    			loginID = dcUser.getLoginID();
    			userID = dcUser.getUserID();
    		}    		
    		ArrayList collectionIDList = new ArrayList();
    		ArrayList colllist  = new ArrayList();
    		ArrayList roCollectionList = new ArrayList();
    		boolean isTechMapWithRO = DCCoreUserHandler.isUserMappedWithRO(loginID);
    		boolean isTechMapWithCG = DCCoreUserHandler.isUserMappedWithCustomGroup(loginID);
    		ViewConfigTableRetrieverAction viewconf = new ViewConfigTableRetrieverAction();
    		ArrayList adminLogonList = DCCoreUserHandler.getLoginIDsForAAARoleName("All_Managed_Computer");//get login id of admin
    		ArrayList adminUserList = viewconf.getUserIDforLogin(adminLogonList);
    		ArrayList adminCollIDList = new ArrayList();
    		if(isTechMapWithCG){
    			adminCollIDList = viewconf.getAdminCollID();         
    			collectionIDList=viewconf.getExcludeCollectionIDForCGScopeView(loginID,false);
    			viewconf.getCollectionIDForDeletedUser("FilterToRemoteOfficeMap",collectionIDList);
    			colllist = viewconf.getCollectionIDsforDeletedCG(userID);
    			collectionIDList.addAll(colllist);
    			collectionIDList.addAll(adminCollIDList);
    			roCollectionList = viewconf.getScopeMappedUserIDs("UserRemoteOfficeMapping");
    		}

    		// This block runs after the custom-group block and reassigns collectionIDList and
    		// roCollectionList. For a user mapped to both scopes, the lists built here are the
    		// ones checked below.
    		if(isTechMapWithRO){
    			adminCollIDList = viewconf.getAdminCollID();         
    			collectionIDList=viewconf.getCollectionIDForROScopeView(loginID,false);
    			viewconf.getCollectionIDForDeletedUser("FilterToCustomGroupMap",collectionIDList);
    			roCollectionList = viewconf.getScopeMappedUserIDs("UserCustomGroupMapping");
    			colllist  = viewconf.getCollectionIDsforDeletedRO(userID);
    			collectionIDList.addAll(colllist);
    			collectionIDList.addAll(adminCollIDList);
    		}
    		Boolean isAdmin = DCCoreUserHandler.isUserInRole(loginID,"All_Managed_Computer");
    		// Example: a non-admin technician looking at a collection created by a user in
    		// adminUserList gets false, even when the collection is outside the excluded list.
    		if(isAdmin || (!(adminUserList.contains(collectionUserId)) && !(roCollectionList.contains(collectionUserId)) && !(collectionIDList.contains(collectionId)))){
    			showLink = Boolean.TRUE;
    		}

    	}catch(Exception ee){
    		ee.printStackTrace();
    	}
    	return showLink;
    }
    
    /**
     * Replaces a computer-name cell with HTML: a status icon, a tooltip with the status and last
     * update time, and urlLink. Each value is read from the table context under several alias
     * names, taking the first non-null one. Live and down rows also get an onclick that opens the
     * action list with the resource's details. Any error is logged and the column properties are
     * left unchanged.
     */
    public static void renderResourceAction(TransformerContext tableContext,HashMap columnProperties,Object data,String resourceId,String urlLink) throws Exception {
   	 try{
             String compName = (String)data;
            
             Object lastGlobalSyncTime;
                     if(tableContext.getAssociatedPropertyValue("LiveStatusSettings.LAST_SYNC_TIME")!=null )
                             lastGlobalSyncTime = tableContext.getAssociatedPropertyValue("LiveStatusSettings.LAST_SYNC_TIME");
                     else
                             lastGlobalSyncTime = tableContext.getAssociatedPropertyValue("lss.LAST_SYNC_TIME");
                     Object status; 
                         if(tableContext.getAssociatedPropertyValue("ResourceLiveStatus.STATUS")!=null)
                                 status = tableContext.getAssociatedPropertyValue("ResourceLiveStatus.STATUS");
                         else
                                 status = tableContext.getAssociatedPropertyValue("mcls.STATUS");
                         Object lastIndivSyncTime; 
                             if(tableContext.getAssociatedPropertyValue("ResourceLiveStatus.STATUS_UPDATE_TIME")!=null)
                                     lastIndivSyncTime = tableContext.getAssociatedPropertyValue("ResourceLiveStatus.STATUS_UPDATE_TIME");
                             else
                                     lastIndivSyncTime = tableContext.getAssociatedPropertyValue("mcls.STATUS_UPDATE_TIME");
                             Integer platFormId;
                                     // The last alias is read without a null check, so a missing
                                     // platform ends up as the text "null" in the onclick
                                     // arguments.
                                     if(tableContext.getAssociatedPropertyValue("Computer.OS_PLATFORM")!=null)
                                             platFormId  = (Integer) tableContext.getAssociatedPropertyValue("Computer.OS_PLATFORM");
                                     else if(tableContext.getAssociatedPropertyValue("com.OS_PLATFORM")!=null)
                                             platFormId  = (Integer) tableContext.getAssociatedPropertyValue("com.OS_PLATFORM");
                                     else
                                             platFormId  = (Integer) tableContext.getAssociatedPropertyValue("computer.os_platform");
                                     String domain;
                                             if(tableContext.getAssociatedPropertyValue("Resource.DOMAIN_NETBIOS_NAME")!=null)
                                              domain = (String)tableContext.getAssociatedPropertyValue("Resource.DOMAIN_NETBIOS_NAME");
                                             else if(tableContext.getAssociatedPropertyValue("res.DOMAIN_NETBIOS_NAME")!=null)
                                              domain = (String)tableContext.getAssociatedPropertyValue("res.DOMAIN_NETBIOS_NAME");
                                             else if(tableContext.getAssociatedPropertyValue("resource.domain_netbios_name")!=null)
                                              domain = (String)tableContext.getAssociatedPropertyValue("resource.domain_netbios_name");
                                             else if(tableContext.getAssociatedPropertyValue("domain_netbios_name")!=null )
                                              domain = (String)tableContext.getAssociatedPropertyValue("domain_netbios_name");
                                             else
                                              domain = (String)tableContext.getAssociatedPropertyValue("r.DOMAIN_NETBIOS_NAME");
             Long indivSyncTime;
                 // A missing sync time counts as 0. A value whose text is not a number throws
                 // NumberFormatException, which the outer catch handles.
                 if(lastIndivSyncTime == null)
                         indivSyncTime = new Long(0l);
                 else
                         indivSyncTime = new Long(lastIndivSyncTime.toString());
             Long globalSyncTime;
                 if(lastGlobalSyncTime  == null)
                         globalSyncTime = new Long(0L);
                 else
                         globalSyncTime = new Long(lastGlobalSyncTime.toString() );
    
             /*
              * 1 -> Live
              * 2 -> Down
              * anything else -> Unknown
              */
             int statusVal = LiveStatusConstants.resourceUnknown;
             // Any status other than 1 or 2, and a missing status, gets the grey unknown icon
             // below.
             if(status != null){
                     statusVal = Integer.parseInt(status.toString());
             }
         long osflavorId=0;		
 		    // The flavor defaults to 0 when absent. A present value must be a Long or the cast
 		    // throws into the outer catch.
 		    if(tableContext.getAssociatedPropertyValue("OSFamily.OSFLAVOR_ID")!=null){
 			    osflavorId = (Long)tableContext.getAssociatedPropertyValue("OSFamily.OSFLAVOR_ID");
 		    } 
             Date date;
             // The tooltip shows the later of the two timestamps. With global 1000 and individual
             // 2000 it shows 2000, and with both missing it shows time 0.
             if( globalSyncTime.longValue()  >indivSyncTime.longValue())
                     date = new Date(globalSyncTime.longValue() );
             else
                     date = new Date(indivSyncTime.longValue());
    
             int processorFamily = 0;
             if(tableContext.getAssociatedPropertyValue("Computer.PROCESSOR_ARCHITECTURE")!=null){
                 int processor = (Integer) tableContext.getAssociatedPropertyValue("Computer.PROCESSOR_ARCHITECTURE");

                 // Architecture values 1 and 2 map to family 1, and 3 and 4 map to family 2.
                 // Anything else, or a missing value, leaves 0.
                 if(processor==1 || processor==2) {
                     processorFamily = 1;
                 }
                 else if(processor==3 || processor==4) {
                     processorFamily = 2;
                 }
             }
             String shownTime =Utils.getEventTime(Long.valueOf(date.getTime()));
             Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID(); 
             String  displayStart ="<table><tr><td class=caText nowrap>"+I18N.getMsg("dc.som.allSoMComputers.liveStatus",new Object[]{})+"</td><td class=caText nowrap>:&nbsp;";
             String  displayMid   = "</b></td></tr><tr><td class=caText nowrap>"+I18N.getMsg("xml.som.Updated_Time",new Object[]{})+"</td><td class=caText nowrap>:&nbsp;";
             String displayEnd  ="</b></td></tr></table>";	
             // The name is encoded twice because it appears in two contexts: the id attribute
             // needs HTML escaping, and the quoted openActionList arguments need script escaping.
             String compNameAttr = encodeForHtmlAttribute(compName);
             String compNameScript = encodeForScriptInAttribute(compName);
             String domainScript = encodeForScriptInAttribute(domain);
             if(statusVal == 1){
             	compName = "<span class=\"dontwrap\" id=\""+ compNameAttr +"connStatusDiv\">&nbsp;&nbsp;<img src=\"/images/ls_computer_green-hover.gif\"  "+
                                 "hspace=\"0\" vspace=\"0\" align=\"absmiddle\" onclick=\"javascript:openActionList('"+ resourceId +"','"+ compNameScript +"','"+ domainScript +"','"+ loginID +"','"+ platFormId +"','"+ statusVal +"','"+ osflavorId +"','"+ processorFamily+"')\" "+
                                 "onmouseover=\"javascript:showCustomMessage('"+displayStart+I18N.getMsg("dc.common.live",new Object[]{})+displayMid+shownTime+displayEnd+"', this, 'dccustomalert')\" "+
                                 "onmouseout=\"hideCustomMessage()\" id=\"liveStatusIcon_"+resourceId+"\" class=\"liveStatusIcon\" > &nbsp"+ urlLink+"</span>";
             }	else if(statusVal == 2 ){
             	compName = "<span class=\"dontwrap\" id=\""+ compNameAttr +"connStatusDiv\">&nbsp;&nbsp;<img src=\"/images/ls_computer_red-hover.gif\" "+
                                 "hspace=\"0\" vspace=\"0\" align=\"absmiddle\" onclick=\"javascript:openActionList('"+ resourceId +"','"+ compNameScript +"','"+ domainScript +"','"+ loginID +"','"+ platFormId +"','"+ statusVal +"','"+ osflavorId +"','"+ processorFamily + "')\" "+
                                 "onmouseover=\"javascript:showCustomMessage('"+displayStart+I18N.getMsg("dc.common.down",new Object[]{})+displayMid+shownTime+displayEnd+"', this, 'dccustomalert')\" "+
                                 "onmouseout=\"hideCustomMessage()\" id=\"liveStatusIcon_"+resourceId+"\" class=\"liveStatusIcon\" > &nbsp"+ urlLink+ "</span>";
             }else{
             	// The unknown icon has no onclick and no liveStatusIcon id, so only live and down
             	// computers open the action list.
             	compName = "<span class=\"dontwrap\" id=\""+ compNameAttr +"connStatusDiv\">&nbsp;&nbsp;<img src=\"/images/ls_computer_grey.gif\"  "+
                                 "hspace=\"0\" vspace=\"0\" align=\"absmiddle\" "+
                                 "onmouseover=\"javascript:showCustomMessage('"+displayStart+I18N.getMsg("dc.common.UNKNOWN",new Object[]{})+displayMid+shownTime+displayEnd+"', this, 'dccustomalert')\" "+
                                 "onmouseout=\"hideCustomMessage()\"> &nbsp"+ urlLink+"</span>";
             }
             // The HTML goes to TRIMMED_VALUE when the view already uses that key. Otherwise it
             // goes to VALUE, so the cell shows the markup under whichever key it renders.
             if ( columnProperties.containsKey("TRIMMED_VALUE")) {
                 columnProperties.put("TRIMMED_VALUE",compName);
             } else {	  	  	  			
                 columnProperties.put("VALUE",compName);
             }
     } catch (Exception ex) {
     	SYMClientUtil.out.log(Level.WARNING,"Exception while renderResourceAction method :",ex);
     }

}

	/**
	 * Escapes the five characters that can end or break a quoted HTML attribute. For example, a"b
	 * becomes a&quot;b. A null value is rendered as the text "null".
	 */
	private static String encodeForHtmlAttribute(Object value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			switch (ch) {
				// '&' is escaped too, so text like "&lt;" in a name appears literally instead of
				// being decoded by the browser.
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}

	private static String encodeForScriptInAttribute(Object value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			// The ch < 128 test matters because Character.isLetterOrDigit also accepts non-ASCII
			// letters, and those must be escaped too.
			if ((ch < 128 && Character.isLetterOrDigit(ch)) || ch == '.' || ch == '-' || ch == '_' || ch == ' ') {
				sb.append(ch);
			} else {
				// Characters outside the Basic Multilingual Plane arrive as two surrogate chars,
				// and each one is escaped separately.
				sb.append(String.format("\\u%04x", (int) ch));
			}
		}
		return sb.toString();
	}


	/**
	 * Sets a status attribute plus msgTittle and msgContent on the request when the stored
	 * validation parameter for the given type equals "failed". The type must be patch, inv or mdm;
	 * any other type sets nothing. Nothing is set either when proxyType equals 3, which is only
	 * logged. A null type throws inside the try and is logged. The same request is returned.
	 */
	public static HttpServletRequest setDomainValFailedAttributes(HttpServletRequest request,String type){
		String sourceMethod = "setDomainValFailedAttributes";
		
		try {
			
			DownloadManager.getInstance(); 
			int proxyType=DownloadManager.proxyType;
	    	if(proxyType!=3){

                if(type.equals("patch")){
                    if(SyMUtil.getSyMParameter("patch_domain_validation")!=null){
                        String patchDomainStatus = SyMUtil.getSyMParameter("patch_domain_validation");
                        if(patchDomainStatus.equals("failed")){
                            request.setAttribute("patch_domain_validation", patchDomainStatus);
                            request.setAttribute("msgTittle",I18N.getMsg("dm.proxy.admin.domain_failed_message_box_header",new Object[]{}));
                            request.setAttribute("msgContent",I18N.getMsg("desktopcentral.proxySettings.admin.patch_msg_desc",new Object[]{}));
                        }
                    }
                }else if(type.equals("inv")){
                    if(SyMUtil.getSyMParameter("inv_domain_validation")!=null){
                        String invDomainStatus = SyMUtil.getSyMParameter("inv_domain_validation");
                        if(invDomainStatus.equals("failed")){
                            request.setAttribute("inv_domain_validation", SyMUtil.getSyMParameter("inv_domain_validation"));
                            request.setAttribute("msgTittle",I18N.getMsg("dm.proxy.admin.domain_failed_message_box_header",new Object[]{}));
                            request.setAttribute("msgContent",I18N.getMsg("desktopcentral.proxySettings.admin.inv_msg_desc",new Object[]{}));
                        }
                    }
                }else if(type.equals("mdm")){
                    if(SyMUtil.getSyMParameter("mdm_domain_validation")!=null){
                        String mdmDomainStatus = SyMUtil.getSyMParameter("mdm_domain_validation");
                        if(mdmDomainStatus.equals("failed")){
                        request.setAttribute("mdm_domain_validation", SyMUtil.getSyMParameter("mdm_domain_validation"));
                        request.setAttribute("msgTittle",I18N.getMsg("dm.proxy.admin.domain_failed_message_box_header",new Object[]{}));
                        request.setAttribute("msgContent",I18N.getMsg("desktopcentral.proxySettings.admin.mdm_msg_desc",new Object[]{}));
                        }
                    }
                }

	    	}else{

	    		SYMClientUtil.out.log(Level.INFO, sourceMethod+ " No Internet connection configured");
	    	}						
		} catch (Exception exp) {
			SYMClientUtil.out.log(Level.WARNING,sourceMethod+ "--> Exception while adding customer",exp); 
		}
		 return request;		
	}
	
	/**
	 * Finds the next two deployment start times from templates whose digits sit at even positions,
	 * such as "1,3" for weeks and "2,4" for weekdays. Each (week, weekday) pair yields one
	 * candidate. The candidates are de-duplicated and the two earliest are returned as
	 * "first,second" using Date.toString. If no candidate is produced, get(0) throws
	 * IndexOutOfBoundsException to the caller.
	 */
	public static String identifyDeploymentDay(String templateWeeks, String templateDays, int startTimeHours,
			int startTimeMinutes, int startTimeSeconds, int endTimeHours,
			int endTimeMinutes, int endTimeSeconds) throws Exception {
		int startVsNow;
		int nowVsEnd;
		int teweek;
		int teday;
		int today;
		int week;
		int month;
		int week_day;

		boolean nextdayinvolved = false;

		Calendar c = Calendar.getInstance();
		Calendar c1 = Calendar.getInstance();	

		ArrayList depWindowArray = new ArrayList();

		// When the start hour is later than the end hour, the window ends on the following day.
		// Example: 22:00 to 02:00.
		if ( startTimeHours > endTimeHours) { // Checks there is change in day
			nextdayinvolved = true;
		}
		for (int i=0;i<templateWeeks.length();i = i+2) {

			// First day of the month that falls in the given week
			teweek = Integer.parseInt(templateWeeks.charAt(i)+ "");
				// Week n starts on day (n-1)*7+1 of the month: week 1 is day 1 and week 3 is day
				// 15.
				week = (((teweek - 1) * 7) + 1);
				c1 = Calendar.getInstance(); // For reseting calander for set day
				c.set(Calendar.DAY_OF_MONTH, week); //Traverse upto day for the week

				for (int j = 0; j < templateDays.length(); j = j + 2) {
					teday = Integer.parseInt(templateDays.charAt(j) + "");
					week_day = c.get(Calendar.DAY_OF_WEEK);
					month = c.getActualMaximum(Calendar.DAY_OF_MONTH);
					//for the day meant today
					int diff = teday - week_day;
					// Weekday digits are compared with Calendar.DAY_OF_WEEK, where Sunday is 1 and
					// Saturday is 7. The diff is the number of days forward to that weekday.
					// Example: if day 15 is a Wednesday (4) and the template day is 2 (Monday),
					// the diff is -2+7=5, giving day 20.
					if (diff < 0) {
						diff = diff + 7;
					}
					
					today = week + diff;
					// A date past the month's last day steps back one week, so the fifth week of a
					// short month yields that weekday's final occurrence.
					if (today > month) {
						today -= 7;
					}
					
					c1.set(Calendar.DAY_OF_MONTH, today);
					c1.set(Calendar.HOUR_OF_DAY, startTimeHours);
					c1.set(Calendar.MINUTE, startTimeMinutes);
					c1.set(Calendar.SECOND, startTimeSeconds);

					startVsNow = 1;
										
					// End of the deployment window
					Calendar c2=Calendar.getInstance();
										
					if (nextdayinvolved) {
						// Calendar is lenient by default, so today+1 past the month's end rolls
						// into the next month.
						c2.set(Calendar.DAY_OF_MONTH, today+1);
						c2.set(Calendar.HOUR_OF_DAY, endTimeHours);
						c2.set(Calendar.MINUTE, endTimeMinutes);
						c2.set(Calendar.SECOND, endTimeSeconds);
					} else {
						c2.set(Calendar.DAY_OF_MONTH, today);
						c2.set(Calendar.HOUR_OF_DAY, endTimeHours);
						c2.set(Calendar.MINUTE, endTimeMinutes);
						c2.set(Calendar.SECOND, endTimeSeconds);
					}										
					startVsNow = c2.getTime().compareTo(Calendar.getInstance().getTime());
					
					Calendar current_time = Calendar.getInstance();
					Date cur_date = current_time.getTime();
					long time1=cur_date.getTime();
					cur_date.setTime(time1);
					current_time.setTime(cur_date);

					// Date.compareTo returns exactly -1, 0 or 1, which the equality tests against
					// -1 below rely on.
					startVsNow = c1.getTime().compareTo(current_time.getTime());
					nowVsEnd = current_time.getTime().compareTo(c2.getTime());						

					// A window that started before now and has already ended is replaced by the
					// same week and weekday in the next month. Month 12 rolls into January of the
					// next year through Calendar's leniency.
					if((startVsNow == -1) && (nowVsEnd == 1)) { // window already over, take the same day next month
						Calendar cal = Calendar.getInstance();
						cal.set(Calendar.MONTH,c1.get(Calendar.MONTH)+1);
						cal.set(Calendar.DAY_OF_MONTH,week);
						cal.set(Calendar.HOUR_OF_DAY,startTimeHours);
						cal.set(Calendar.MINUTE,startTimeMinutes);
						cal.set(Calendar.SECOND,startTimeSeconds);
						week_day = cal.get(Calendar.DAY_OF_WEEK);
						month = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
						teday = teday = Integer.parseInt(templateDays.charAt(j) + "");
						diff = teday - week_day;
						if (diff < 0) {
							diff = diff + 7;
						}
						
						week = (((teweek - 1) * 7) + 1);
						today = week + diff;
						if (today > month) {
							today -= 7;
						}					
						cal.set(Calendar.DAY_OF_MONTH, today);
						depWindowArray.add(cal.getTime().getTime());
						cal.set(Calendar.HOUR_OF_DAY, startTimeHours);
						cal.set(Calendar.MINUTE, startTimeMinutes);
						cal.set(Calendar.SECOND, startTimeSeconds);
					} else if ((startVsNow == -1) && (nowVsEnd == -1)) {
						if ((startVsNow == -1) && (nowVsEnd == -1)) {
							depWindowArray.add(current_time.getTime().getTime());
						}
					} else {
						// Windows that start now or later contribute their start time unchanged.
						depWindowArray.add(c1.getTime().getTime());
					}
				}
		}


		// Duplicates are found by their text at second precision. remove(i--) keeps the index on
		// the element that moves into the removed slot.
		ArrayList windowArray =new ArrayList();
		for(int i=0;i<depWindowArray.size();i++) {
			long datetime = (Long)depWindowArray.get(i);
			String date_time = DateTime.longdateToString(datetime, "yyyy-MM-dd, HH:mm:ss");
			if(!windowArray.contains(date_time)) {
				windowArray.add(date_time);
			} else {
				depWindowArray.remove(i--);
			}
		}
		long firstMin = (Long)depWindowArray.get(0);
		long secondMin=0;

		if (depWindowArray.size() != 0) {
			if (depWindowArray.size() > 1) {

				secondMin = (Long)depWindowArray.get(1);
			}
		}
		// Scans for the smallest and the next distinct value. With a single candidate, secondMin
		// stays 0, and the second date returned is time 0.
		for (int x = 0; x < depWindowArray.size(); x++)
		{

			long windowValue = (Long)depWindowArray.get(x);
			if (firstMin > windowValue) {
				secondMin = firstMin;
				firstMin = windowValue;
			}
			if (windowValue != firstMin) {
				if(secondMin > windowValue) {
					secondMin = windowValue;
				}
			}
		}
        Date firstMinDate=new Date();
        firstMinDate.setTime(firstMin);
		Date secondMinDate=new Date();
		secondMinDate.setTime(secondMin);
		return firstMinDate+","+secondMinDate;

	}

	public static boolean getTaskSharingSetting(){
    	// default value is true - allow users to view tasks created by other users in the scope
    	String enableTaskSharingStr = UserMgmtUtil.getUserMgmtParameter("ENABLE_TASK_SHARING");    	
    	boolean enableTaskSharing = true;
    	// parseBoolean turns any stored value other than "true" (in any case) into false.
    	if(enableTaskSharingStr != null) {
    		enableTaskSharing = Boolean.parseBoolean(enableTaskSharingStr);
    	}
		
    	return enableTaskSharing;
    }
	
	/**
	 * Writes the parameter only when it is missing or differs from the new value ignoring case. It
	 * then removes the RESTRICT_USER_TASKS role from existing users when sharing is enabled, or
	 * maps it to them when it is disabled. It returns true only when that write happened. Example:
	 * stored "true" and new "TRUE" changes nothing and returns false.
	 */
	public static boolean setTaskSharingSetting(String newEnableTaskSharing) {
		
		boolean isTaskSharingUpdated = false;
		String oldEnableTaskSharing = UserMgmtUtil.getUserMgmtParameter("ENABLE_TASK_SHARING");    	
    	if(oldEnableTaskSharing == null || !oldEnableTaskSharing.equalsIgnoreCase(newEnableTaskSharing)) {
    		UserMgmtUtil.updateUserMgmtParameter("ENABLE_TASK_SHARING", newEnableTaskSharing);  // enable or disable task sharing
    		boolean enableTaskSharing = Boolean.parseBoolean(newEnableTaskSharing);
    		
    		if(enableTaskSharing) {
    			DCCoreUserHandler.deleteRoleForUsers("RESTRICT_USER_TASKS");  // remove RESTRICT_USER_TASKS role from existing techs
    		}
    		else {
    			DCCoreUserHandler.mapRoleForUsers("RESTRICT_USER_TASKS");  // restrict existing techs to view only own tasks
    		}
    		
    		isTaskSharingUpdated = true;
    	}
		
		return isTaskSharingUpdated;
	}
}
