/*
 * Collects API usage counts for tracking. On first use, getTrackerProperties loads
 * "entity.operation" names from the API mapper XML into a static list shared by every instance.
 * Each module is then reported as a JSON object of the nonzero per-client counts for names
 * starting with that module's text. The desktop module also gets the API explorer access count and
 * the latest API use time from the database. Errors are logged, and the properties filled before
 * the error are still returned.
 */
package com.adventnet.sym.server.medc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.utils.XMLUtils;
import com.me.devicemanagement.framework.webclient.api.mapper.RequestMapper;
import com.me.devicemanagement.framework.webclient.api.util.APIRequestMapper;
import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class METrackerCommonAPIImpl implements MEDCTracker 
{
    private static Logger logger = Logger.getLogger(METrackerCommonAPIImpl.class.getName());
    private static String sourceClass = METrackerCommonAPIImpl.class.getSimpleName();
    /**
     * Static, so these are filled once and reused by all instances. Nothing here clears them, so
     * each extra call to initApiMETrackProperties appends duplicate names.
     */
    static List<String> apiMETrackProperties = new ArrayList<>();
    static List<String> apiEntityList = new ArrayList<>();
    
    /**
     * Each request yields "<entity name>.<operation name>", falling back to the lowercased URI
     * when no operation name is set; entity names keep their case. A missing file leaves both
     * lists empty.
     */
    public void initApiMETrackProperties() {
		String fileName = APIRequestMapper.getAPIFileName();
		String apiProperty = "";
		try {
			File file = new File(fileName);
			if(file.exists()) {
				RequestMapper requestMapper = (RequestMapper) XMLUtils.getJAXBUnmarshalledObjectFromFile(fileName, "com.me.devicemanagement.framework.webclient.api.mapper");
				List<RequestMapper.Entity> entities = requestMapper.getEntity();
				for(RequestMapper.Entity entity : entities) {
					String entityName = entity.getName();
					apiEntityList.add(entityName);
					List<RequestMapper.Entity.Request> requests = entity.getRequest();
					for(RequestMapper.Entity.Request request : requests) {
						String uri = request.getUri().toLowerCase();
						String operationName = request.getOperationName();
						if(operationName == null){
							operationName = uri;
						}
						apiProperty = entityName+"."+operationName; // No I18N
						apiMETrackProperties.add(apiProperty);
					}
				}
			}
		}
		catch(Exception e) {
			logger.log(Level.INFO, "Exception occurs while initializinf METrack Properties:",e);
		}
    }

    @Override
    public Properties getTrackerProperties() 
    {
        logger.log(Level.INFO,"METracking for InputAPIForm Starts here");     
        final String COMMON_API_DETAILS = "CommonAPIDetails";
        final String CONFIG_API_DETAILS = "ConfigAPIDetails";
        final String INV_API_DETAILS = "InventoryAPIDetails";
        final String PATCH_API_DETAILS = "PatchAPIDetails";
        final String RC_API_DETAILS = "RCAPIDetails";
        final String SHUTDOWN_API_DETAILS = "ShutdownAPIDetails";
        final String SOM_API_DETAILS = "SoMAPIDetails";
        final String SWD_API_DETAILS = "SwDAPIDetails";
        final String SYSMANAGE_API_DETAILS = "SysManagerAPIDetails";
        final String TOOLS_API_DETAILS = "ToolsAPIDetails";
        final String USERS_API_DETAILS = "UsersAPIDetails";
        final String WLAN_API_DETAILS = "WLanAPIDetails";
        final String API_EXPLORER_ACCESS_COUNT = "APIExplorerAccessCount";
        final String APILastUsedTime = "APILastUsedTime";
        SyMLogger.info(logger, sourceClass, "getTrackerProperties", "API Usage Summary starts here......");
        Properties apiMETrackingProps = new Properties();
        
        try		
		{
		    // Emptiness is the only load guard, so a missing mapper file, or one with no requests,
		    // triggers a fresh load attempt on every call.
		    if (apiMETrackProperties.isEmpty()) {
				initApiMETrackProperties();
			}
    		// Module names are matched as case-sensitive prefixes of the loaded names, so each
    		// must match the start of an entity name exactly, as "userManagement" does.
    		apiMETrackingProps.put(CONFIG_API_DETAILS,getAPIMETrackJSON("configuration"));
    		apiMETrackingProps.put(INV_API_DETAILS,getAPIMETrackJSON("inventory"));
    		apiMETrackingProps.put(PATCH_API_DETAILS,getAPIMETrackJSON("patch"));
    		apiMETrackingProps.put(RC_API_DETAILS,getAPIMETrackJSON("remotecontrol"));
    		apiMETrackingProps.put(SHUTDOWN_API_DETAILS,getAPIMETrackJSON("remoteshutdown"));
    		apiMETrackingProps.put(SOM_API_DETAILS,getAPIMETrackJSON("som"));
    		apiMETrackingProps.put(SWD_API_DETAILS,getAPIMETrackJSON("swdeployment"));
    		apiMETrackingProps.put(SYSMANAGE_API_DETAILS,getAPIMETrackJSON("sysmanager"));
    		apiMETrackingProps.put(TOOLS_API_DETAILS,getAPIMETrackJSON("tools"));
    		apiMETrackingProps.put(USERS_API_DETAILS,getAPIMETrackJSON("userManagement"));
    		apiMETrackingProps.put(WLAN_API_DETAILS,getAPIMETrackJSON("wakeonlan"));
    		
	        // The count is zero when no stored parameter exists. A stored value that is not an
	        // integer throws here and ends the summary early, which leaves the common details
	        // unset.
	        Properties apiExplorerAccessCount = METrackerUtil.getMETrackParams(API_EXPLORER_ACCESS_COUNT);
	        int accessCount = 0;
    		if(!apiExplorerAccessCount.isEmpty()) 
	        {
    			accessCount = Integer.parseInt(apiExplorerAccessCount.getProperty(API_EXPLORER_ACCESS_COUNT));
	        }
    		// The desktop module's counts become the common entry, with the explorer count and
    		// last use time added to the same JSON.
    		JSONObject commonJson = getAPIMETrackJSON("desktop");
    		commonJson.put(API_EXPLORER_ACCESS_COUNT, accessCount);
    		long apiLastAccessTime = getAPILastAccessTime();
    		commonJson.put(APILastUsedTime, apiLastAccessTime);			
    		apiMETrackingProps.put(COMMON_API_DETAILS,commonJson);
    		SyMLogger.info(logger, sourceClass, "getTrackerProperties", "API Usage Tracking Summary : " + apiMETrackingProps); // No I18N

		}
		catch(Exception e)
		{
			SyMLogger.info(logger, sourceClass, "getTrackerProperties", "API Usage Tracking Summary Exception : " + e); // No I18N
		}	
			 
		return apiMETrackingProps;        
    }
    /**
     * The two arrays are parallel by index: for type GeneralAPI and name "patch.approve", the
     * count is looked up under "API_patch.approve". Only nonzero counts are kept, so a module with
     * no usage gives an empty object.
     */
    public JSONObject getAPIMETrackJSON(String moduleName) throws JSONException
    {
    	JSONObject apiJSON = new JSONObject();
    	String[] apiType = {"GeneralAPI","APIExplorer","ios","Android","ServiceNow","DCSpiceworks","Spiceworks","Zendesk","Jira","ServiceDeskPlus","Freshservice","JiraCloud"};
    	String[] apiPrefix = {"API_","Explorer_","IOS_","Android_","SNOW_","SPW_","SPW_","ZEN_","Jira_","SDP_","FS_","JiraCloud_"};
    	String propertyName;
    	for(int iValue = 0; iValue<apiMETrackProperties.size();iValue++) {
    		propertyName = apiMETrackProperties.get(iValue);
    		// A plain prefix test: module "som" matches any name that begins with those letters,
    		// not only names whose entity is exactly "som".
    		if(propertyName.startsWith(moduleName)) {
	            for(int jValue = 0; jValue<apiType.length;jValue++) {
		            // parseInt throws on a non-numeric count; nothing here catches that, so the
		            // exception reaches the caller.
		            int meTrackCount = Integer.parseInt(MEDCAPIParamsUtil.getAPIMETrackCount(apiPrefix[jValue]+propertyName, apiType[jValue]));
		            if(meTrackCount!=0) {
			            apiJSON.put(apiPrefix[jValue]+propertyName, meTrackCount);
		            }
    			}
    		}
    	}
    	return apiJSON;
    }
    /**
     * Sorts APIMETrackParams by LAST_UPDATED_TIME, newest first, and reads the first row, so the
     * result is the latest update time across all tracked parameters. It is 0 when the table is
     * empty or the query fails.
     */
    public long getAPILastAccessTime (){
    	long lastUpdateTime = 0l;
    	try {
    		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APIMETrackParams")); // No I18N
    		Column lastupdatedTime = new Column("APIMETrackParams", "LAST_UPDATED_TIME"); // No I18N
    		Column apimetrackparamid = new Column("APIMETrackParams", "API_METRACK_PARAM_ID"); // No I18N
    		selectQuery.addSelectColumn(lastupdatedTime);
    		selectQuery.addSelectColumn(apimetrackparamid);
    		List<SortColumn> sortList = new ArrayList<SortColumn>();
    		SortColumn sortColumn = new SortColumn(lastupdatedTime, false);
    		sortList.add(sortColumn);
    		selectQuery.addSortColumns(sortList);
    		DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
    		if (dataObject != null && !dataObject.isEmpty()){
    			Row row = dataObject.getFirstRow("APIMETrackParams"); // No I18N
    			lastUpdateTime = (Long) row.get("LAST_UPDATED_TIME");
    		}
    	}
    	catch(Exception e) {
			logger.log(Level.WARNING,"Exception in method last updated time of api: ", e);
    	}
    	return lastUpdateTime;
    }
}
