/*
 * Links legacy configuration collections to a modern management API, using a singleton that holds
 * a fixed table of legacy config IDs with their modern payload names and platform. Association
 * requests turn legacy resource IDs into modern ones and send them with the modern collection
 * found in CollectionToModernCollection. Status callbacks from the modern side go the other way:
 * each one becomes a JSON per device, is flattened into AgentParams rows, is wrapped in an
 * agent-params string and is posted to the "config-status-data" queue. Trash requests are grouped
 * per customer, and payload details are fetched per collection.
 */
package com.me.dc.integration.mdm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.dc.integration.mdm.mdmactions.ConfigurationAction;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only one instance is reachable, through getInstance; configIDMap is filled in the private
 * constructor and is only read afterwards.
 */
public class ModernConfigurationHandler {
	
	/**
	 * Keys are legacy CONFIG_ID values between 751 and 778. The range criteria further down covers
	 * 750 to 780, so it also matches IDs with no entry here (750, 752, 765, 779, 780).
	 */
	private HashMap<Integer, MDMConfigData> configIDMap = new HashMap<Integer, MDMConfigData>();
	Logger logger = Logger.getLogger("MDMModernMgmtLogger");

	/**
	 * Holds the legacy configName, which getConfigIDFromLegacyName matches against; the
	 * mdmConfigName, which is sent as the payload_id to the modern API; and a platform value,
	 * which is 1 for every entry built below.
	 */
	private class MDMConfigData {
		public String mdmConfigName;
		public String configName;
		public int platform;

		/**
		 * The parameter order is legacy name first, then modern name, which differs from the field
		 * declaration order; the constructor calls below follow this order.
		 */
		MDMConfigData(String configName, String mdmconfigName, int platform) {
			this.configName = configName;
			this.platform = platform;
			this.mdmConfigName = mdmconfigName;			
		}
	}

	private static  ModernConfigurationHandler modernMgmtHandler = null;

	/**
	 * Synchronized, so that concurrent first calls cannot create two instances with separate maps.
	 */
	public static synchronized ModernConfigurationHandler getInstance() {
		if (modernMgmtHandler == null) {
			modernMgmtHandler = new ModernConfigurationHandler();
		}
		return modernMgmtHandler;
	}

	/**
	 * Registers 26 distinct config IDs; legacy and modern names are not derivable from one
	 * another, e.g. 759 maps "SystemPreference" to "macsystempreference", so both must be listed
	 * explicitly.
	 */
	private ModernConfigurationHandler() {
		configIDMap.put(770, new MDMConfigData("MacFileVaultPolicy","macfilevault",1));
		configIDMap.put(771, new MDMConfigData("MacDirectoryBindPolicy","macdirectorybindpolicy",1));
		configIDMap.put(751, new MDMConfigData("MacRestrictionPolicy","macrestrictionspolicy",1));
		configIDMap.put(753, new MDMConfigData("MacFirmwarePassword","macfirmwarepassword",1));
		configIDMap.put(754, new MDMConfigData("MacPPPCPolicy","macpppcpolicy",1));
		configIDMap.put(755, new MDMConfigData("MacSystemExtensionPolicy","mackernelextension",1));
		configIDMap.put(756, new MDMConfigData("MacPerAppVPNPolicy","macperappvpn",1));
		configIDMap.put(757, new MDMConfigData("MacPasscodePolicy","macpasscodepolicy",1));
		configIDMap.put(759, new MDMConfigData("SystemPreference","macsystempreference",1));
		configIDMap.put(760, new MDMConfigData("MacEnergySaver","macenergysaverpolicy",1));
		configIDMap.put(761, new MDMConfigData("MacLoginWindow","macloginwindow",1));
		configIDMap.put(762, new MDMConfigData("MacLoginWindowItems","macloginwindowitems",1));
		configIDMap.put(763, new MDMConfigData("MacFontPolicy","macfontpolicy",1));
		configIDMap.put(764, new MDMConfigData("MacGateKeeper","macgatekeeperpolicy",1));
		configIDMap.put(774, new MDMConfigData("MacWifiPolicy","macwifipolicy",1));
		configIDMap.put(766, new MDMConfigData("MacVpnPolicy","macvpnpolicy",1));
		configIDMap.put(767, new MDMConfigData("MacCustomProfiles","maccustomprofiles",1));
		configIDMap.put(768, new MDMConfigData("MacGlobalHttpProxyPolicy","macglobalhttpproxypolicy",1));
		configIDMap.put(769, new MDMConfigData("MacAirprintPolicy","macairprintpolicy",1));
		configIDMap.put(772, new MDMConfigData("MacCertificatePolicy","maccertificatepolicy",1));
		configIDMap.put(773, new MDMConfigData("MacSCEPPolicy","macsceppolicy",1));
		configIDMap.put(775, new MDMConfigData("MacAppNotificationPolicy","macappnotificationpolicy",1));
		configIDMap.put(777, new MDMConfigData("MacExtensibleSSOPolicy","macextensiblessopolicy",1));
		configIDMap.put(776, new MDMConfigData("MacFirewallPolicy","macfirewallpolicy",1));
		configIDMap.put(778, new MDMConfigData("MacServiceMgmtPolicy","macservicemgmtpolicy",1));
		configIDMap.put(758, new MDMConfigData("MacWebContentFilter","macwebcontentfilterpolicy",1));
	}

	/**
	 * Associate a modern collectionID to a set of {@code DC resourceIDs}.
	 * A set of resource IDs is sent in this callback, which is associated with the collectionID
	 * for a single configuration.
	 * @param resourceIDs
	 * @param collectionID
	 * @param customerID [can be {@code null}]
	 * @throws Exception
	 */
	public void associateModernCollectionToResource(List<Long> resourceIDs,Long collectionID,Long customerID, int operationType) throws Exception{
		
		// When the caller passes no customer, it is read from CollnToCustomerRel by the legacy
		// collection ID.
		if(customerID == null)
		 customerID = (Long)DBUtil.getValueFromDB("CollnToCustomerRel","COLLECTION_ID",collectionID, "CUSTOMER_ID");
		
		
		// The result may be null or empty; in that case no association request is sent, but the
		// not-present status step below still runs for operation type 1.
		List modernResIDs = ModernMgmtHandler.getModernResourceIDForComputer(resourceIDs);
		
		SelectQuery selectQuery = new SelectQueryImpl(new Table("CollectionToModernCollection"));			
		// Inner join, so a collection with no modern mapping or no DCUsersCollectionMapping row
		// yields an empty DataObject and nothing is sent.
		selectQuery.addJoin(new Join("CollectionToModernCollection","DCUsersCollectionMapping",new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"},Join.INNER_JOIN));
		selectQuery.setCriteria(new Criteria(Column.getColumn("CollectionToModernCollection", "COLLECTION_ID"),collectionID, QueryConstants.EQUAL));
		selectQuery.addSelectColumn(Column.getColumn("CollectionToModernCollection", "*"));
		selectQuery.addSelectColumn(Column.getColumn("DCUsersCollectionMapping", "*"));

		DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);	
		
		if(dataObject.isEmpty() != true && modernResIDs != null && modernResIDs.size() > 0) {
			// Only the first row of each table is used, giving one modern collection and one user
			// for the whole request.
			Row row = dataObject.getFirstRow("CollectionToModernCollection");
			Row userRow = dataObject.getFirstRow("DCUsersCollectionMapping");
			
			Long modernCollnID = (Long) row.get("MODERN_COLLECTION_ID");
			Long userID = (Long) userRow.get("DC_USER_ID");

			// All resolved modern resource IDs go in one request as a JSONArray, together with the
			// modern (not legacy) collection ID.
			JSONObject request = new JSONObject();
			request.put("CUSTOMER_ID", customerID);
			request.put("USER_ID",userID);
			request.put("RESOURCE_ID", new JSONArray(modernResIDs));
			request.put("COLLECTION_ID", modernCollnID);
			request.put("operation_type", operationType);
			logger.log(Level.INFO,"[Modern] [Configuration][legacy]  : Going to associate Profile for DC resID {0} MDM resID {1} DC collection {2} MDM collection {3} opereation {4}",new Object[]{resourceIDs,modernResIDs,collectionID,modernCollnID,operationType});	
			DCApiFactoryProvider.getDCModernMgmtAPI().configurationListener(ConfigurationAction.ASSOCIATE_MODERN_COLLECTION, request); 
			logger.log(Level.INFO,"[Modern] [Configuration][legacy]  : Association for  DC resID {0} MDM resID {1} DC collection {2} MDM collection {3} opereation {4} has been added to MDM queue successfully",new Object[]{resourceIDs,modernResIDs,collectionID,modernCollnID,operationType});
		}
		// Operation type 1 is the value that getPayloadDetailsForCollection reports as "add". For
		// it, legacy devices without modern capability get a status entry even when no modern
		// resource was found above.
		if (operationType == 1) {			
			updateModernAgentNotPresentStatus(resourceIDs,collectionID);
		}
	}

	/**
	 * Listener for collectionupdate from modern mgmt.
	 * @param modernResID
	 * @param modernCollectionID
	 * @throws Exception
	 */
	public void updateMDMCollectionStatusforLegacyConfig(Long modernResID,Long modernCollectionID, int status, String remarks) throws Exception {
		
		
		// The returned legacy device JSON is empty when the modern resource has no legacy
		// counterpart, and then nothing happens. Otherwise it is reused as the base of every
		// status entry, so its CUSTOMER_ID, NAME and DOMAIN_NETBIOS_NAME end up in the rows and
		// the queue file name.
		JSONObject responseJSON = ModernMgmtHandler.getLegacyResourceIDForDevice(modernResID);
		
		if (responseJSON.length() != 0) {
			
			// Only statuses 3, 6, 7 and 8 are forwarded; any other status is dropped without
			// logging.
			if (isStatusUpdateRequired(status)) {
                
                remarks = getUpdatedRemarks(status, remarks);
			
			SelectQuery selectQuery = new SelectQueryImpl(new Table("CollectionToModernCollection"));			
			selectQuery.addJoin(new Join("CollectionToModernCollection","CfgDataToCollection",new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"},Join.INNER_JOIN));
			selectQuery.addJoin(new Join("CfgDataToCollection","ConfigData",new String[]{"CONFIG_DATA_ID"},new String[]{"CONFIG_DATA_ID"},Join.INNER_JOIN));
			// The join into CollnToResources is restricted to this legacy device, so only
			// collections that are actually assigned to the device contribute rows.
			Criteria columncriteria = new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"),Column.getColumn("CollnToResources","COLLECTION_ID"), QueryConstants.EQUAL);			
			Criteria rescriteria= new Criteria(Column.getColumn("CollnToResources","RESOURCE_ID"),   responseJSON.get("RESOURCE_ID") , QueryConstants.EQUAL);

			
			selectQuery.addJoin(new Join("CfgDataToCollection","CollnToResources",  rescriteria.and(columncriteria) ,Join.INNER_JOIN));


			selectQuery.addSelectColumn(Column.getColumn("ConfigData", "CONFIG_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ConfigData", "CONFIG_TYPE"));
			selectQuery.addSelectColumn(Column.getColumn("ConfigData","CONFIG_DATA_ID"));
			selectQuery.addSelectColumn(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"));
			selectQuery.addSelectColumn(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"));


			// Narrows the result to the legacy collections mapped to the reported modern
			// collection.
			selectQuery.setCriteria(new Criteria(Column.getColumn("CollectionToModernCollection", "MODERN_COLLECTION_ID"),modernCollectionID, QueryConstants.EQUAL));

			

			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			
			 // Each ConfigData row is one configuration; its legacy collection is found by looking
			 // up the CfgDataToCollection row with the same CONFIG_DATA_ID.
			 Iterator iterator = dataObject.getRows("ConfigData");
				
			 WritableDataObject writableDataObject = new WritableDataObject();
			 int idx = 0;
			 
			 while(iterator.hasNext())
			 {
				 Row row = (Row)iterator.next();
				 Integer cfgID = (Integer)row.get("CONFIG_ID");
				 Long configDataID = (Long)row.get("CONFIG_DATA_ID");	
				 Long collectionID = (Long)dataObject.getRow("CfgDataToCollection", new Criteria(Column.getColumn("CfgDataToCollection","CONFIG_DATA_ID"), configDataID, QueryConstants.EQUAL)).get("COLLECTION_ID");
				 			 				
				 // Configs that are not in configIDMap are skipped and add no rows.
				 if (ModernConfigurationHandler.getInstance().isModernConfig(cfgID)) { 
			             // responseJSON is overwritten on every match, but the rows for each idx
			             // are built from its values at that moment. So with two matching configs,
			             // idx 0 and idx 1 each carry their own COLLECTION_ID and CONFIG_DATA_ID.
			             responseJSON.put("REMARKS", remarks);
				         responseJSON.put("REMARKS_EN", remarks);
				         responseJSON.put("STATUS", status);
			             responseJSON.put("COLLECTION_ID", collectionID);
			             responseJSON.put("CONFIG_DATA_ID", configDataID);
			             responseJSON.put("COLL_REMARKS_EN", remarks);
			             responseJSON.put("COLL_REMARKS", remarks);
			             responseJSON.put("COLL_STATUS", status);
			             responseJSON.put("AGENT_TIME", System.currentTimeMillis());
			             // idx becomes AGENT_PARAM_ID, grouping all rows of one configuration
			             // under the same ID.
			             convertJSONToAgentParams(writableDataObject, responseJSON, idx);
			             idx++;
				 }
			 }					 
			 
			// Logged after the loop, so the JSON shows only the fields of the last matched
			// configuration.
			logger.log(Level.INFO,"[Modern] [Configuration][legacy] : A status update for the collection was recieved {0}",responseJSON);
			// An idx of 0 means no modern configuration matched, so nothing is queued.
			if(idx != 0)
			{
				DCQueue queue = DCQueueHandler.getQueue("config-status-data");
				DCQueueData queueData = new DCQueueData();
				long postTime = System.currentTimeMillis();
				// For example, customer 1, name PC1 and domain DOM give "1-PC1-DOM-<millis>.txt";
				// JSONObject.get throws if any of these keys is missing.
				String qFileName = responseJSON.get("CUSTOMER_ID") + "-"+ responseJSON.get("NAME") + "-" + responseJSON.get("DOMAIN_NETBIOS_NAME") + "-"+ postTime + ".txt";
				queueData.fileName = qFileName;
				queueData.postTime = postTime;
				queueData.queueData = getAsRowStringForAgentParams(writableDataObject);
				queueData.queueDataType = 1;
				
				queue.addToQueue(queueData);
				
				logger.log(Level.INFO,"[Modern] [Configuration][legacy]  : status update was added to queue");		
			}
		}
		}
	}

	/**
	 * Callback for trashing the modern collections.
	 * @param legacyCollectionIDs
	 * @throws SyMException
	 */
	public void initiateRemovalForModernCollection(List legacyCollectionIDs,Long userID) throws SyMException
	{
		try {
			// Maps a customer ID to the list of modern collection IDs owned by that customer, so
			// that one trash request is sent per customer.
			HashMap customerMap = new HashMap();
			
			SelectQuery selectQuery = new SelectQueryImpl(new Table("CollectionToModernCollection"));
			// Inner join, so legacy collections without a modern mapping or a customer relation
			// are left out of the request.
			selectQuery.addJoin(new Join("CollectionToModernCollection","CollnToCustomerRel",new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"},Join.INNER_JOIN));
			
			
			selectQuery.addSelectColumn(Column.getColumn("CollectionToModernCollection", "*"));
			selectQuery.addSelectColumn(Column.getColumn("CollnToCustomerRel", "*"));

			selectQuery.setCriteria(new Criteria(Column.getColumn("CollectionToModernCollection", "COLLECTION_ID"),legacyCollectionIDs.toArray(), QueryConstants.IN));

			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

			Iterator iterator = dataObject.getRows("CollectionToModernCollection");
			while(iterator.hasNext())
			{
				Row row = (Row)iterator.next();
				
				Long collectionID = (Long)row.get("COLLECTION_ID");

				Row customerRow = dataObject.getRow("CollnToCustomerRel",new Criteria(Column.getColumn("CollnToCustomerRel", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL));
				
				Long customerID = (Long)customerRow.get("CUSTOMER_ID");
				
				// Creates the customer's list on its first collection and reuses it for the rest.
				List list = (List) customerMap.get(customerID);
				if (list == null) {
					list = new ArrayList();
				}
				list.add(row.get("MODERN_COLLECTION_ID"));
				customerMap.put(customerID, list);
			}
			
			Iterator iterator1 = customerMap.keySet().iterator();
			
			while(iterator1.hasNext())
			{
				Long customerID= (Long)iterator1.next();
				List modernCollectionIDs = (List) customerMap.get(customerID);

				if(modernCollectionIDs.size() > 0)
				{
					JSONObject jsonObject = new JSONObject();
					JSONObject filter = new JSONObject();
					JSONObject header = new JSONObject();
					
					header.put("filters", filter);
					jsonObject.put("msg_header", header);

					filter.put("user_id", userID);
					filter.put("customer_id", customerID);
					
					// The body carries modern collection IDs only; user and customer travel in the
					// header filters.
					jsonObject.put("msg_body",new JSONObject().put("COLLECTION_ID", modernCollectionIDs.toArray()));
					
					JSONObject response = DCApiFactoryProvider.getDCModernMgmtAPI().configurationListener(ConfigurationAction.MOVE_MODERN_COLLECTION_TO_TRASH, jsonObject); 
                    
					// A missing isSuccessfull flag counts as failure. The throw stops the loop, so
					// customers not yet processed get no request, and the catch below rewraps the
					// error.
					if(!response.optBoolean("isSuccessfull",false))
					{
						throw new SyMException(1002,new Throwable("Error in Moving modern Collection to Trash"));
					}
				}
			}
		}
		catch(Exception e)
		{
			// Every failure, including query errors and the failed-response case, is logged and
			// rethrown as SyMException code 1002 with the original message.
			logger.log(Level.WARNING,"[Modern] [Configuration][legacy] : Trashing colleciton has failed",e);
			throw new SyMException(1002,e.getMessage(),e);
		}
	}



	/**
	 * Get the details of the collection from the modern Mgmt.
	 * @param collectionID
	 * @param customerID
	 * @return
	 * @throws Exception
	 */
	public JSONArray getPayloadDetailsForCollection(Long collectionID,Integer cfgID, Long customerID) throws Exception{
		// Returns null when the legacy collection has no modern mapping.
		SelectQuery selectQuery = new SelectQueryImpl(new Table("CollectionToModernCollection"));
		selectQuery.addSelectColumn(Column.getColumn("CollectionToModernCollection", "*"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("CollectionToModernCollection", "COLLECTION_ID"),collectionID, QueryConstants.EQUAL));

		DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

		if(!dataObject.isEmpty()){
			Row row = dataObject.getFirstRow("CollectionToModernCollection");
			// OPERATION_TYPE records whether the mapping associates the collection (1) or not; it
			// decides each payload's operation label below.
			int operation = (Integer) row.get("OPERATION_TYPE");
			JSONObject jsonObject = new JSONObject();
			JSONObject header = new JSONObject();
			JSONObject identifier = new JSONObject();
			JSONObject filters = new JSONObject();
			jsonObject.put("msg_header", header);
			header.put("resource_identifier", identifier);
			// cfgID must be a key of configIDMap; otherwise get returns null and reading
			// mdmConfigName fails.
			identifier.put("payload_id", configIDMap.get(cfgID).mdmConfigName);
			// The key becomes "collection_id"; the modern API expects lowercase keys in the
			// identifier and filters.
			identifier.put("COLLECTION_ID".toLowerCase(), row.get("MODERN_COLLECTION_ID"));
			filters.put("include", "payloaditems");
			filters.put("CUSTOMER_ID".toLowerCase(), customerID);
			header.put("filters", filters);
			JSONObject response = DCApiFactoryProvider.getDCModernMgmtAPI().configurationListener(ConfigurationAction.GET_MODERN_COLLECTION_DETAILS, jsonObject); 
			logger.log(Level.INFO,"Payload details successfully quired form modern");
			// getJSONArray throws when the response has no payloaditems array.
			JSONArray payloads = response.getJSONArray("payloaditems");
			for (int i = 0; i < payloads.length(); i++){
				// An operation of 1 gives "add"; any other value gives "remove".
				payloads.getJSONObject(i).put("operation", operation == 1 ? "add" : "remove");
			}
			/**
			 * returning the payload array with operation parameter denoting if the details are associated to 
			 * the resouces or not.
			 */
			return payloads;
		}
		else{
			return null;
		}
		
	}






	/**
	 * Writes msg_header into the caller's request object, replacing any existing header, then
	 * returns the modern API response unchanged.
	 */
	public JSONObject getMDMProfileUtils(JSONObject request,Long customerID,String operation) throws Exception
	{	
		JSONObject response = null;
		JSONObject filter = new JSONObject();
		filter.put("CUSTOMER_ID".toLowerCase(), customerID);
		JSONObject header = new JSONObject();
		header.put("filters", filter);
		header.put("operation", operation);
		request.put("msg_header", header);
		
		
		response = DCApiFactoryProvider.getDCModernMgmtAPI().configurationListener(ConfigurationAction.GET_PROFILE_UTIL_DETAILS, request); 
		return response;
	}

	/**
	 * Converts a JSON object to AgentParams rows,
	 * (key,value)->(paramName,paramValue), and adds them to the given data object.
	 * @param dataObject
	 * @param jsonObject
	 * @param idx
	 * @throws Exception
	 */
	private void convertJSONToAgentParams(DataObject dataObject, JSONObject jsonObject, int idx) throws Exception {
		// Each key becomes one AgentParams row with the value turned into a string by
		// concatenation. Row order follows JSONObject key iteration, which has no defined order.
		Iterator iterator = jsonObject.keys();

		while (iterator.hasNext()) {
			String paramName = (String) iterator.next();
			Object paramValue = jsonObject.get(paramName);

			dataObject.addRow(this.getAgentParamRow(idx, paramName, paramValue + ""));
		}
	}

	/**
	 * Creates a row for the AgentParam object.
	 * @param index
	 * @param paramName
	 * @param paramValue
	 * @return
	 */
	private Row getAgentParamRow(int index, String paramName, String paramValue) {
		Row row = new Row("AgentParams");
		row.set("PARAM_NAME", paramName);
		row.set("PARAM_VALUE", paramValue);
		// Rows that share an index belong to the same configuration entry, which is how several
		// configurations can travel in one queue item.
		row.set("AGENT_PARAM_ID", index);
		return row;
	}

	/**
	 * Lookup for the configID in the configIDMap.
	 * @param configID
	 * @return
	 */
	public Boolean isModernConfig(int configID ) {
		// Builds a fresh key list and scans it, which gives the same answer as a key lookup on
		// configIDMap.
		Boolean isMDMConfig = false;
		isMDMConfig = getModernConfigList().contains(configID);
		return isMDMConfig;
	}

	/**
	 * Returns null for IDs not in configIDMap.
	 */
	public String getModernConfigName(int configID) {
		if (isModernConfig(configID)) {
			return configIDMap.get(configID).mdmConfigName;
		}
		return null;
	}

	/**
	 * Returns null for unknown IDs; every registered entry carries platform 1.
	 */
	public Integer getModernConfigPlatform(int configID) {
		if (isModernConfig(configID)) {
			return configIDMap.get(configID).platform;
		}
		return null;
	}

	public Integer getConfigIDFromLegacyName(String legacyName) {
		// Returns -1 when no legacy name matches. The comparison ignores case, and the loop does
		// not stop early, although the registered names are distinct even ignoring case.
		Integer configId = -1;
		Iterator iterator = configIDMap.keySet().iterator();

		while (iterator.hasNext()) {
			Integer configID = (Integer) iterator.next();
			MDMConfigData mdmConfigData = configIDMap.get(configID);

			if (mdmConfigData.configName.equalsIgnoreCase(legacyName)) {
				configId = configID;
			}
		}
		return configId;
	}

	public List<Integer> getModernConfigList() {
		// Returns a copy of the keys, so changing the list does not alter configIDMap.
		return new ArrayList<Integer>(configIDMap.keySet());
	}

	/**
	 * Returns the name of the modern configuration file.
	 * @return
	 */
	public String getModernConfigFileName()
	{
		return "modern-config.xml";
	}


	/**
	 * Retruns the modern collectionID to which DC collectionID resides.
	 * @param collnID
	 * @return
	 * @throws Exception
	 */
	public Long getModernCollectionID(Object collnID) throws Exception
	{
		// Single-column lookup of MODERN_COLLECTION_ID by legacy COLLECTION_ID; what happens when
		// there is no row depends on DBUtil.getValueFromDB.
		return (Long) DBUtil.getValueFromDB("CollectionToModernCollection","COLLECTION_ID",collnID, "MODERN_COLLECTION_ID");
	}

	/**
	 * Function to return the custom added configurations by UEM
	 * @return Criteria
	 */
	public Criteria getModernConfigurationRageAsCriteria(){
		// Both bounds are inclusive, so CONFIG_ID 750 through 780 match.
		Criteria greaterThanStart = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), 750, QueryConstants.GREATER_EQUAL);
		Criteria lessThanEnd = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), 780, QueryConstants.LESS_EQUAL);
		Criteria range = greaterThanStart.and(lessThanEnd);
		return range;

	}
	
	/**
	 * Status 6 maps to the success key; status 7 wraps the given remarks, or uses the failed key
	 * when the remarks are null or empty; status 3 maps to the started key. Any other status,
	 * which here can only be 8, wraps the remarks as given, and a null turns into the text "null"
	 * inside the tags.
	 */
	private String getUpdatedRemarks(int status, String remarks) {
	    if (status == 6) {
	        return "[i18n]dc.configuration.modern.success[/i18n]";
        } else if (status == 7) {
            if (remarks != null && !remarks.isEmpty()) {
                return "[i18n]" + remarks + "[/i18n]";
            }
            return "[i18n]dc.configuration.modern.failed[/i18n]";
        } else if (status == 3) {
            return "[i18n]dc.db.agent.config.common.colln_started[/i18n]";
        } else {
            return "[i18n]" + remarks + "[/i18n]";
        }
    }
	
	private Boolean isStatusUpdateRequired(int status) {
	    // Accepts exactly statuses 3, 6, 7 and 8, the same set that getUpdatedRemarks
	    // distinguishes.
	    if (status == 3 || status == 6 || status == 7 || status == 8) {
	        return true;
        } else {
            return false;
        }
    }
	
	/**
	 * This method is to associate a not present status for
	 * the collection which has modern configuration and
	 * there is no associated modern resource
	 * @param legacyResList
	 * @param collectionID
	 * @throws Exception
	 */
	private void updateModernAgentNotPresentStatus(List legacyResList,Long collectionID) throws Exception
	{
	    // Every configuration in the collection is paired with every legacy device that lacks
	    // modern capability. Each pair is queued as its own item with status 7, whereas the status
	    // callback queues one item per device.
	    SelectQuery selectQuery = new SelectQueryImpl(new Table("CfgDataToCollection"));
		selectQuery.addSelectColumn(Column.getColumn("CfgDataToCollection", "*"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("CfgDataToCollection","COLLECTION_ID"), collectionID, QueryConstants.EQUAL));
		DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
		Iterator iterator = dataObject.getRows("CfgDataToCollection");
		int idx = 0;
		while(iterator.hasNext())
		{
			Row row = (Row)iterator.next();
			Long configDataID = (Long)row.get("CONFIG_DATA_ID");	
			
			// Added to display status for legacy resources
			JSONArray deviceList = ModernMgmtHandler.getLegacyResourceDetailsWithoutModernCapability(legacyResList);
			// The device list is fetched again for each configuration row, so two configurations
			// give two queue items per device.
			for (int i = 0; i < deviceList.length(); i++) {
				WritableDataObject writableDataObject = new WritableDataObject();
				JSONObject responseJSON = deviceList.getJSONObject(i);
				responseJSON.put("REMARKS", "[i18n]dc.configuration.modern.modern_not_present[/i18n]");
				responseJSON.put("REMARKS_EN", "[i18n]dc.configuration.modern.modern_not_present[/i18n]");
				// Status 7 is the same value that getUpdatedRemarks treats as a failure.
				responseJSON.put("STATUS", 7);
				responseJSON.put("COLLECTION_ID", collectionID);
				responseJSON.put("CONFIG_DATA_ID", configDataID);
				responseJSON.put("COLL_REMARKS_EN", "[i18n]dc.configuration.modern.modern_not_present[/i18n]");
				responseJSON.put("COLL_REMARKS", "[i18n]dc.configuration.modern.modern_not_present[/i18n]");
				responseJSON.put("COLL_STATUS", 7);
				responseJSON.put("AGENT_TIME", System.currentTimeMillis());
				// idx stays 0 here because each queue item holds a single configuration entry.
				convertJSONToAgentParams(writableDataObject, responseJSON, idx);
				DCQueue queue = DCQueueHandler.getQueue("config-status-data");
				DCQueueData queueData = new DCQueueData();
				long postTime = System.currentTimeMillis();
				// Uses the same file name format as the status callback, built from the legacy
				// device fields returned for each device.
				String qFileName = responseJSON.get("CUSTOMER_ID") + "-" + responseJSON.get("NAME") + "-" + responseJSON.get("DOMAIN_NETBIOS_NAME") + "-"	+ postTime + ".txt";
				queueData.fileName = qFileName;
				queueData.postTime = postTime;
				queueData.queueData = getAsRowStringForAgentParams(writableDataObject);
				queueData.queueDataType = 1;
				queue.addToQueue(queueData);
			}
		}	
	}


	/**
	 * Generates row string.
	 * @param dataObject
	 * @return String
	 */
	private String getAsRowStringForAgentParams(DataObject dataObject)
			throws DataAccessException {
		// The output is the concatenated Row.toString of every AgentParams row between
		// agent-params tags; its exact form depends on Row.toString.
		StringBuilder stringBuilder = new StringBuilder("");
		stringBuilder.append("<agent-params>");

		Iterator iterator = dataObject.getRows("AgentParams");

		while (iterator.hasNext()) {
			Row row = (Row) iterator.next();

			stringBuilder.append(row.toString());
		}
		stringBuilder.append("</agent-params>");

		return stringBuilder.toString();
	}
}
