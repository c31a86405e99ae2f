/*
 * Builds the collection model for announcement configurations from request maps, turns it into
 * DataObjects for saving, and reads saved collections back into maps of the same shape.
 * constructCollnObject fills the base fields first, then one SingleToolsConfiguration per
 * configDetails entry, each holding a single handler object. constructConfigurationDO then has a
 * handler of the same class fill a ConfigData DataObject for each entry. Handler classes are
 * looked up by config id in configClassPaths and created by reflection, so every path that needs a
 * handler first builds that table if it is still null. getSingleConfigDetails reverses the flow by
 * loading saved configurations and calling each handler's populateConfigDetails.
 */
package com.me.dc.tools.announcement.core;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.webclient.configurations.SYMConfigUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.dc.tools.announcement.api.v1.model.AnnouncementCollection;
import com.me.dc.tools.announcement.api.v1.model.ToolsCommonCollection;
import com.me.dc.tools.announcement.api.v1.util.AnnouncementCollectionHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ToolsCollectionUtil {
	
	/**
	 * Single instance, created lazily by getInstance.
	 */
	private static ToolsCollectionUtil toolsColUtil = null;
	private static Logger logger = Logger.getLogger("ToolsCollectionUtil");
	
	 /**
	  * Config id to handler class name; built on first use by constructConfigPathHash and shared
	  * by all callers of the instance.
	  */
	 Hashtable configClassPaths = null;
	    
	    // Maps config ids to the class that handles them
	    public void constructConfigPathHash(){
	    	// Only id 251 has an entry; for any other id the lookup yields null and the reflective
	    	// class load that follows fails.
	    	Hashtable paths = new Hashtable();
	    	paths.put(251, "com.me.dc.tools.announcement.api.v1.service.AnnouncementConfig");
	    	configClassPaths = paths;
	    }

	private ToolsCollectionUtil() {
		
	}
	
	public static ToolsCollectionUtil getInstance(){
		toolsColUtil = ((toolsColUtil == null) ? new ToolsCollectionUtil() : toolsColUtil);
		return toolsColUtil;
	}

	public ToolsCommonCollection constructCollnObject(Map configFieldsMap) throws DCAPIException {
		
		ToolsCommonCollection collnObj = new ToolsCommonCollection();
		logger.log(Level.INFO,"Into Constructing Collection Object");
		
		// customerID must be numeric text, or Long.valueOf throws NumberFormatException.
		// customerId and the base properties must be on collnObj before setConfigCollectionArray
		// runs, because it copies configType, platform and customerId from collnObj into its
		// Properties.
		collnObj.customerId = Long.valueOf((String)configFieldsMap.get("customerID"));
		//Setting Collection Base Properties
		setCollnBaseProperties(collnObj,configFieldsMap);
		
		logger.log(Level.INFO,"Base Properties for the Collection has been constructed");
			
		//Setting Specific Configuration Properties
		collnObj.configurationArray = setConfigCollectionArray(collnObj,configFieldsMap);
		
		//Setting Target Details
		collnObj.targetDataMap = (LinkedHashMap) configFieldsMap.get("targetDetails");
		
		return collnObj;
	}

	/**
	 * Only label and configType come from the map; description is always ANNOUNCEMENT, platform 1,
	 * not a tools collection, and single-config.
	 */
	public void setCollnBaseProperties(ToolsCommonCollection collnObj,Map configFieldsMap) {
		collnObj.label = (String)configFieldsMap.get("label");
		collnObj.description = "ANNOUNCEMENT";
		collnObj.configType = (String)configFieldsMap.get("configType");
		collnObj.platform = 1;
		collnObj.iSTools = Boolean.FALSE;
		collnObj.isSingleConfig = Boolean.TRUE;
	}
	
	/**
	 * Builds one SingleToolsConfiguration per configDetails entry, in list order; a null
	 * configDetails list throws NullPointerException, which is not caught here.
	 */
	private SingleToolsConfiguration[] setConfigCollectionArray(ToolsCommonCollection collnObj,Map configFieldsMap) throws DCAPIException {
        SingleToolsConfiguration[] collectionArray=null;
		try {
			logger.log(Level.INFO,"Into Constructing Specific Configuration Object");
			ArrayList configDetailsList= (ArrayList)configFieldsMap.get("configDetails");
			
			int listSize = configDetailsList.size();
			collectionArray = new SingleToolsConfiguration[listSize];
			String configType =  collnObj.configType;
			int platform = collnObj.platform;
			Long customerId = collnObj.customerId;
			int collectionType = collnObj.collectionType;
			// One Properties object is shared by all entries; configId and configName are
			// overwritten as each entry is read, so an entry's toolDetails sees the values set by
			// the most recent configName.
			Properties configProps = new Properties();
			configProps.put("configType", configType);
			configProps.put("platform", platform);
			configProps.put("customerId", customerId);
			// userID is stored as text; a missing userID becomes the string "null" through
			// String.valueOf, and a non-Long value throws ClassCastException.
			configProps.put("userID", String.valueOf((Long)configFieldsMap.get("userID")));
			configProps.put("collectionType", collectionType);
			for(int i=0;i<configDetailsList.size();i++){
				SingleToolsConfiguration singleConfigArray =  new SingleToolsConfiguration();
				LinkedHashMap configDetailsMap = (LinkedHashMap)configDetailsList.get(i);
				
				int configId=0;
				// Keys are visited in insertion order, so configName must come before toolDetails
				// for the handler to receive this entry's config id; otherwise it gets the
				// previous entry's id or none.
				Iterator it = configDetailsMap.entrySet().iterator();
				while(it.hasNext()){
					Map.Entry entry=(Map.Entry)it.next();
					String mapKey = (String)entry.getKey();
					if(mapKey.equalsIgnoreCase("configName")){
						String configName = (String)configDetailsMap.get(mapKey);
						configId = SYMConfigUtil.getConfigID(configName);
						singleConfigArray.configID = configId;
						configProps.put("configId",configId);
						configProps.put("configName", configName);
						logger.log(Level.INFO,"----- Config ID & Config Name to be deployed :{0}({1})-----",new Object[]{configName,configId});
					}
					if(mapKey.equalsIgnoreCase("toolDetails")){
						LinkedHashMap cfgDetailsList = (LinkedHashMap) configDetailsMap.get(mapKey);
						// The title is the collection label with each "Announcement : " removed,
						// e.g. label "Announcement : Maintenance" gives title "Maintenance"; a
						// missing label throws on toString.
						cfgDetailsList.put("title", configFieldsMap.get("label").toString().replace("Announcement : ", ""));
						singleConfigArray.configArray = getSpecificConfigArray(configProps,cfgDetailsList);
					}
				}
				collectionArray[i] = singleConfigArray;
			}
		}catch (DCAPIException e) {
			
			// Only DCAPIException is caught and rethrown here; runtime errors such as a failed
			// cast pass through without this log line.
			logger.log(Level.SEVERE, "Exception while adding config collection ArrayObject...", e);
			throw e;
			
		}
			return collectionArray;
	}

	/**
	 * Returns a one-element array holding a new handler for the configId in props, already given
	 * the tool details through setConfigProps. Every failure, including an unknown id, a missing
	 * configName or an empty detail map rejected by setConfigProps, is replaced by a
	 * DCAPIException with INTERNAL_ERROR.
	 */
	@SuppressWarnings("deprecation")
	private AnnouncementCollection[] getSpecificConfigArray(Properties props,LinkedHashMap configDetailsList) throws DCAPIException {
		AnnouncementCollection[] configArray = null;
		try{
			configArray= new AnnouncementCollection[1];
			Integer configID = (Integer) props.get("configId");
			AnnouncementCollection configObj = null;
			
			if(configClassPaths == null){
				constructConfigPathHash();
			}
			
			String configName = props.get("configName").toString();
			
			// userID is copied into the tool details only for the ANNOUNCEMENT config name,
			// matched ignoring case; AnnouncementConfig later writes it to USER_ID.
			if(configName.equalsIgnoreCase("ANNOUNCEMENT")){
				configDetailsList.put("userID",props.get("userID").toString());
			}
			
			configObj = ((AnnouncementCollection) Class.forName(
					(String) configClassPaths.get(configID))
					.newInstance());
			configObj.setConfigProps(configDetailsList, props);
	         logger.log(Level.INFO,"Properties of specific configuration has been constructed");
			configArray[0] = configObj;
		}catch(Exception e){
			logger.log(Level.WARNING, "Exception while adding single configuration to DB...", e);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"dc.mdm.db.agent.location.error_msg.internal_error",new String[0]);
		}
		return configArray;
	}
	
	/**
	 * Returns one Object[] per configuration, holding the filled DataObject and its index in
	 * configurationArray as the order. Reflection failures and SyMException from the handler
	 * become CONFIG_INTERNAL_ERROR, while DataAccessException is declared and passes through.
	 */
	public List constructConfigurationDO(ToolsCommonCollection collnObj, int status) throws DCAPIException, DataAccessException {
		 List configDOList = new ArrayList();
		 try{
			 SingleToolsConfiguration[] specificConfigArray =  collnObj.configurationArray;
			   int arrayCount = specificConfigArray.length;
			   logger.log(Level.INFO,"Into constructing ConfigDO for the configs count : {0}",arrayCount);
			    for (int i = 0; i < arrayCount; i++) {
			    	SingleToolsConfiguration configObj = specificConfigArray[i];
			    	DataObject configDO = null;
			        int configId = configObj.configID;
			        int configOrder = i;
			        AnnouncementCollection[] configArray = configObj.configArray;
			        int configCount = configArray.length;
			        AnnouncementCollection cfGObj=null;
			        
			     	logger.log(Level.INFO,"Going to construct ConfigDO for the config id : {0}",configId);
			     	// The base DataObject with its ConfigData row is built first and the handler
			     	// adds its own rows to it; AnnouncementConfig depends on this because it reads
			     	// the first ConfigData row.
			     	configDO = getSingleConfigDataDO(collnObj,configCount,configId,status);
			     	
			     	 if(configClassPaths == null){
			 			constructConfigPathHash();
			 		}
			     	 
			 		 // A fresh handler fills the DataObject; for AnnouncementConfig the new
			 		 // instance's own field is never read, because getDataObject takes its data
			 		 // from the configArray elements built in getSpecificConfigArray.
			 		 cfGObj = (AnnouncementCollection) Class.forName(
			 					(String) configClassPaths.get(configId))
			 					.newInstance();
			 		 
			 		 configDO = cfGObj.getDataObject(configArray, configDO);
			 		 Object[] configurationObj = new Object[2];
			 		 configurationObj[0] = configDO;
			 		 configurationObj[1] = configOrder;
			 		 configDOList.add( configurationObj);  
			 		 
			    }
			  }catch(InstantiationException ie){
				  logger.log( Level.WARNING, "InstantiationException while constructing config DO...", ie);
			      throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error",new String[0]);
			
			}catch(IllegalAccessException ia){
				  logger.log( Level.WARNING, "IllegalAccessException while constructing config DO...", ia);
			      throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error",new String[0]);
			
			}catch(ClassNotFoundException cf){
				  logger.log( Level.WARNING, "ClassNotFoundException while constructing config DO...", cf);
			      throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error",new String[0]);
			
			}catch(SyMException se){
				  logger.log( Level.WARNING, "SyMException while constructing config DO...", se);
			      throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error",new String[0]);
			}
		 return configDOList;
	}
	
	/**
	 * Ids 409, 408, 411 and 413 go to createMultipleConfigDataDO, which is also given configCount;
	 * every other id, including 251, uses createConfigDataDO.
	 */
	public DataObject getSingleConfigDataDO(ToolsCommonCollection collnObj,int configCount,int configId,int status) throws SyMException {
		 DataObject configDO = null;
			
			if(isConfigWithDiffCfgDataIdForAddMore(configId)){
				configDO = AnnouncementCollectionHandler.createMultipleConfigDataDO(collnObj,configCount,configId,status);
			}else{
				configDO = AnnouncementCollectionHandler.createConfigDataDO(collnObj,configId,status);
			}
			return configDO;
	}
	
    /**
     * The id is boxed to Integer and contains compares with equals, so matching is by numeric
     * value; the list is rebuilt on every call.
     */
    private Boolean isConfigWithDiffCfgDataIdForAddMore(Integer configID){
    	boolean isValid = false;
    	ArrayList configsList = getConfigListWithDiffCfgDataIdForAddMore();
    	if(configsList.contains(configID)){
    		isValid = true;
    }
    	return isValid;
    }
	
	 private ArrayList getConfigListWithDiffCfgDataIdForAddMore(){
	    	ArrayList cfgList = new ArrayList();
	    	cfgList.add(409);
	    	cfgList.add(408);
	    	cfgList.add(411);
	    	cfgList.add(413);
	    	return cfgList;
		}

	   /**
	    * Copies a saved collection's label, description, collection type and platform name into
	    * returnHash and returns that same map. A description of "--" comes back as empty text, and
	    * collectionType is 3 for a tools collection and 1 otherwise. Any failure, including a
	    * missing Collection row, becomes SyMException 1001.
	    */
	   public Map getBaseCollectionDetails(Map returnHash,Long collectionID,Map configMap)
	   throws SyMException {
		   	try {
				DataObject collectionDO = CollectionUtil
						.getCollection(collectionID);
				Row collectionRow = collectionDO.getRow("Collection");
				int platformID = (Integer) collectionRow.get("PLATFORM_ID");
				String description = (String) collectionRow.get("DESCRIPTION");
				if(description.equals("--")){
					description = "";
				}
			    boolean isTools =   CollectionUtil.isToolsCollection(collectionID);
				int collectionType = 1;
			    if(isTools){
			    	collectionType = 3;
				}
				
				String label = collectionRow.get("COLLECTION_NAME").toString();
				returnHash.put("label", label);
				returnHash.put("description",description);
				returnHash.put("collectionType",collectionType);
				returnHash.put("platform", SingleConfigUtil.getInstance().getPlatformStrfromId(platformID));
		   	} catch (Exception ex) {
				logger.log(Level.WARNING,"Caught exception while populating formbean during configuration modification...",ex);
				throw new SyMException(1001, ex);
	   	}
	   	return returnHash;
	   }
	   
	    
	    /**
	     * Rebuilds the configDetails list in the shape constructCollnObject reads, with one
	     * configName plus toolDetails map per saved configuration, and leaves the last
	     * configuration's id and name in configMap. With no configurations, configDetails is an
	     * empty list, configName is empty text and configType is not set.
	     */
	    public Map getSingleConfigDetails(Map returnHash,Long collectionID,Map configMap) 
	    throws SyMException, DCAPIException {
	         try {
	        	 LinkedHashMap configDetailsHash = new LinkedHashMap();
	        	 ArrayList allCfgDetailsArray = new ArrayList();
	             String config_Type = "User"; //No I18N
	         	 String configName  = "";
	             List configDOs =null;
	             configDOs = com.me.dc.configuration.core.SingleConfigUtil.getConfigurations(collectionID);
	             logger.log(Level.INFO,"Getting the Config details for the collectionID : {0}",collectionID);
					for (int i = 0; i < configDOs.size(); i++) {
	                    DataObject configDO = (DataObject) configDOs.get(i);
	                    Row configDataRow = configDO.getRow("ConfigData");
	                    Integer configID = (Integer) configDataRow.get("CONFIG_ID");
	                    configMap.put("configId",configID);
	                    
	                    int configType = (Integer) configDataRow.get("CONFIG_TYPE");
	                    // config_Type is never reset, so returnHash ends with Computer if any
	                    // configuration has CONFIG_TYPE 1, and with User otherwise.
	                    if(configType == 1){
	                        config_Type = "Computer"; //No I18N
	                    }
	                    returnHash.put("configType", config_Type);
	                    AnnouncementCollection stCfgObj = null;
	                    LinkedHashMap allCfgDetailsHash = new LinkedHashMap();
	                    
	                    if(configClassPaths == null){
	            			constructConfigPathHash();
	            		}
	                    stCfgObj = ((AnnouncementCollection) Class.forName(
									(String) configClassPaths.get(configID))
									.newInstance());
	                    configDetailsHash = stCfgObj.populateConfigDetails((DataObject) configDOs.get(i));
	                 	configName = getConfigNameForConfigDetails(configID);
	                 	allCfgDetailsHash.put("configName",configName);
	                 	allCfgDetailsHash.put("toolDetails",configDetailsHash);
	                    allCfgDetailsArray.add(allCfgDetailsHash);
	                }

					returnHash.put("configDetails",allCfgDetailsArray);
					configMap.put("configName",configName);
	         }catch(InstantiationException ie){
				  logger.log( Level.WARNING, "InstantiationException while populating form data during configuration modification...", ie);
			      throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error",new String[0]);
			}catch(IllegalAccessException ia){
				  logger.log( Level.WARNING, "IllegalAccessException while populating form data during configuration modification...", ia);
			      throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error",new String[0]);
			
			}catch(ClassNotFoundException cf){
				  logger.log( Level.WARNING, "ClassNotFoundException while populating form data during configuration modification...", cf);
			      throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error",new String[0]);
			
			}catch (Exception ex) {
	             logger.log(Level.WARNING,"Exception while populating form data during configuration modification...", ex);
	             throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error",new String[0]);
	         }
	         return returnHash;
	    }

	    public String getConfigNameForConfigDetails(Integer configID) {
	    	String configName = SYMConfigUtil.getConfigName(configID);
	    	// Config 132 is reported under the name DISPLAY
	    	if(configID.intValue()==132){
	    	       configName = "DISPLAY";
	    	}
			return configName;
	    }
}
