package com.adventnet.sym.server.patch.util;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.uems.patch_mgmt.system_health_policy.util.SystemHealthPolicyUtil;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchUtil {
    private static final Logger logger = Logger.getLogger("PatchManagementLogger");
	/**
	 * Returns an empty Properties when there is no ProxyConfiguration row or reading fails.
	 */
	public Properties getProxyConfiguration()
	{
		Properties prop = new Properties();
		
		try
		{
			DataObject dobj = SyMUtil.getPersistence().get("ProxyConfiguration", (Criteria)null);
		
			if( !dobj.isEmpty() )
			{
				Row proxyRow = dobj.getFirstRow("ProxyConfiguration");
				if(proxyRow != null)
				{
					String proxyHost  = null;
					String proxyPort = null;
					String proxyUser = null;
					String proxyPass = null;
					Integer proxyScriptEna = 0;
					String proxyScript = "";
					
					proxyHost = proxyRow.get("HTTPPROXYHOST").toString();
					proxyPort = proxyRow.get("HTTPPROXYPORT").toString();
					proxyUser = proxyRow.get("HTTPPROXYUSER").toString();
					proxyPass = proxyRow.get("HTTPPROXYPASSWORD").toString();
					proxyScriptEna = Integer.parseInt(proxyRow.get("PROXYSCRIPT_ENABLED").toString());
					// The script column is read only when the flag is exactly 1.
					if (proxyScriptEna == 1) {
						proxyScript = proxyRow.get("PROXYSCRIPT").toString();
					}
					
					// Every column is read before anything is put, so a failed read leaves the
					// returned Properties empty rather than partly filled.
					prop.put("proxyHost", proxyHost);
					prop.put("proxyPort", proxyPort);
					prop.put("proxyUser", proxyUser);
					prop.put("proxyScript", proxyScript);
					// proxyScriptEna is stored as an Integer, not a String, so readers must not
					// cast it to String.
					prop.put("proxyScriptEna", proxyScriptEna);
					
					if(proxyPass != null)
					{
						prop.put("proxyPass", proxyPass);
					}    
				}
			}				
		}
		catch (Exception ex) {
			logger.log(Level.INFO,"Exception in ProxyConfig : ",ex);
		}
		return prop;
	}

	/**
	 * With an empty table the list holds only 1. Rows whose LANGUAGEID is 0 are skipped, so a
	 * table of only zeros yields an empty list.
	 */
	public ArrayList getLanguagesInNetwork() {
		ArrayList langList = new ArrayList();
		try{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("LanguagesInNetwork"));
			selectQuery.addSelectColumn(Column.getColumn("LanguagesInNetwork", "LANGUAGE_AUTO_ID"));
			selectQuery.addSelectColumn(Column.getColumn("LanguagesInNetwork", "LANGUAGEID"));
			
			DataObject dObj = SyMUtil.getPersistence().get(selectQuery);
			if(dObj.isEmpty()) {
				langList.add(1); 
			} else {
				Iterator<Row> rows = dObj.getRows("LanguagesInNetwork");
				while (rows.hasNext()) {
					Integer langId = (Integer) rows.next().get("LANGUAGEID");
					// Comparing with the int literal unboxes langId, so this is a value
					// comparison. A null LANGUAGEID throws here, and the catch returns whatever
					// was gathered so far.
					if(langId != 0){
						langList.add(langId); 
					}
				}
				
			}
			logger.log(Level.INFO, "List of languages present in the network is "+ langList);
		}catch(Exception ex) {
			logger.log(Level.WARNING, "Exception occured while finding the list of languages in the network", ex);
		}
		
		return langList;
	}
	
	/**
	 * Returns 1 when no PatchMgmtOSInfo row matches the device.
	 */
	public Integer getOSLangIdFromDeviceId(Long deviceId) {
		Integer osLangId = null;
		try {
			Persistence perAPI	= SyMUtil.getPersistence();
			SelectQuery selectQuery = new SelectQueryImpl(new Table("PatchMgmtOSInfo")); 
			Column col=Column.getColumn("PatchMgmtOSInfo", "RESOURCE_ID");
			selectQuery.addSelectColumn(col);
			col=Column.getColumn("PatchMgmtOSInfo", "LANGUAGEID");
			selectQuery.addSelectColumn(col);
			Column critcol = Column.getColumn("PatchMgmtOSInfo", "RESOURCE_ID");
			Criteria cri = new Criteria(critcol,deviceId,QueryConstants.EQUAL);
			selectQuery.setCriteria(cri);
			DataObject dataObject = perAPI.get(selectQuery);
			// The default is set only after the query succeeds, so a failed query returns null
			// while a missing row returns 1.
			osLangId = 1;
			if(!dataObject.isEmpty()){
				Row osLangRow = dataObject.getFirstRow(("PatchMgmtOSInfo"));
				osLangId = (Integer)osLangRow.get("LANGUAGEID");
			}
		} 
		catch (Exception ex) {
			logger.log(Level.WARNING, "Exception occured while finding the language Id from the Device Id.", ex);
		}
		return osLangId;
	}
	
	 /**
	  * Counts the given clients per scan status, limited to the current scope. For users not
	  * managing all computers, it also keeps only computers mapped to loginID. A null or empty
	  * clientsList means no per-client filter. On success all four count keys are present,
	  * defaulting to 0; on failure the Hashtable is empty.
	  */
	 public Hashtable getScanResult(List clientsList,Long loginID) {
	        final String sourceMethod = "getScanResult";
	        
	        final boolean isAdmin = DCCoreUserHandler.isUserManagingAllComputers(loginID);
	        
	        Hashtable scanInfoHash = new Hashtable();
	        int successCount = 0;
	        int failureCount = 0;
	        int inprogressCount = 0;
	        int notDoneCount = 0;        
	        Connection conn = null;
	        try {
	            DataSet dataSet = null;
	          
	        
	            final SelectQuery query = new SelectQueryImpl(Table.getTable("PatchClientScanStatus"));
	            query.addJoin(new Join("PatchClientScanStatus", "ManagedComputer", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));            
	            query.addJoin(new Join("ManagedComputer", "Resource", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
	            
	            Criteria somCriteria = SoMUtil.getInstance().getScopeCriteria();
	            
	            if(!isAdmin) {
	            	// Non-admin users only see computers linked to their login through
	            	// UserResourceMapping.
	            	Join join = new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
	 	           query.addJoin(join);
	            	somCriteria = somCriteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
	            }
	            
	            
	            if(clientsList != null && clientsList.size() > 0 ) {
	            	Criteria criteria = null;
	            	
	            	// The list elements must be Long. Any other type fails the cast or the array
	            	// copy, and the catch then returns an empty result.
	            	if(  clientsList.size() == 1 ){
	            		criteria = new Criteria(Column.getColumn("PatchClientScanStatus","RESOURCE_ID"),(Long)clientsList.get(0),QueryConstants.EQUAL);
	            	}else{
	            		Long[] clientsListLong = (Long[])(Long[])clientsList.toArray(new Long[0]);
	            		criteria = new Criteria(Column.getColumn("PatchClientScanStatus","RESOURCE_ID"),clientsListLong,QueryConstants.IN);
	            	}
	            	if(criteria != null) {
	            		somCriteria = somCriteria.and(criteria);
	            	}
	            }
	            
	            
	            query.setCriteria(somCriteria);
	        
	            // The two select columns are read by position below: value 1 is the count, value 2
	            // is SCAN_STATUS_ID. Changing this order breaks the loop.
	            query.addSelectColumn(Column.getColumn("PatchClientScanStatus", "RESOURCE_ID").count());
	            query.addSelectColumn(Column.getColumn("PatchClientScanStatus", "SCAN_STATUS_ID"));
	            query.addGroupByColumn(Column.getColumn("PatchClientScanStatus", "SCAN_STATUS_ID"));
	            logger.log(Level.INFO, RelationalAPI.getInstance().getSelectSQL(query));
	            conn = RelationalAPI.getInstance().getConnection();
	            dataSet = RelationalAPI.getInstance().executeQuery(query, conn);
	            
	            while (dataSet != null && dataSet.next()) {
	                final int count = (int) dataSet.getValue(1);
	                final int scanStatus = (int) dataSet.getValue(2);
	                if (scanStatus == 228) { // completed
	                    successCount = count;
	                }
	                else if (scanStatus == 226) { // failed
	                    failureCount = count;
	                }
	                else if (scanStatus == 227) { // in progress
	                    inprogressCount = count;
	                }else{
	                    notDoneCount = count;
	                }
	            }
	            if (dataSet != null) {
	                dataSet.close();
	            }
	            // Keys are added only after every row has been read, so an exception leaves the
	            // returned Hashtable with no keys at all.
	            scanInfoHash.put("SUCCESS_COUNT", successCount);
	            scanInfoHash.put("FAILURE_COUNT", failureCount);
	            scanInfoHash.put("NOTDONE_COUNT", notDoneCount);
	            scanInfoHash.put("INPROGRESS_COUNT", inprogressCount);
	        }
	        catch (final Exception ex) {
	            Logger.getLogger(PatchUtil.class.getName()).log(Level.SEVERE, "Exception occurred: ", ex);
	        } finally {
	            try {
	            	if (conn != null) {
	                    conn.close();
	                }
	        }catch (SQLException ex) {
	            Logger.getLogger(PatchUtil.class.getName()).log(Level.SEVERE, null, ex);
	        }
	        }
	        return scanInfoHash;
	    }
	
	/**
	 * True only when decline_patch_inprogress equals "true" exactly, with case mattering. A
	 * missing parameter or an error gives false.
	 */
	public boolean isDBUpdateRunning()
	{
		boolean dbrunning=false;
		try{
            String declinestatus=SyMUtil.getSyMParameter("decline_patch_inprogress");
            if(declinestatus!=null && declinestatus.equals("true"))
            {
                dbrunning=true;
                logger.log(Level.INFO, "decline_patch_inprogress is  true");
            }
		}
		catch(Exception ee)
		{
			ee.printStackTrace();
		}
		return dbrunning;
	}
	/**
	     * <p>To delete the patch Scan Error Data in
	     * <b>PatchClientScanError</b> table if it exists.</p>
	     * @param resID
	     *         Long representing the Resource Id
	     */
	    public static void deletePatchScanError(Long resID){
	    	// Deletes every PatchClientScanError row for resID. Errors are printed, not rethrown.
	    	try{
				Column col = new Column("PatchClientScanError", "RESOURCE_ID");
                Criteria criteria = new Criteria(col, resID, QueryConstants.EQUAL);
                
				DataAccess.delete(criteria);}
			catch(Exception ex){
					ex.printStackTrace();
				}
	    	}
	    
	    /**
	     * Returns the PATCHIDs of affected patches (AFFECTEDSTATUS 1) whose product is among the
	     * customer's included applications. Returns null rather than an empty array when nothing
	     * is found or a step fails.
	     */
	    public Object[] getPatchIDforIncludedApps(Long custID){
	    	DataObject TPListDO = null;
			ArrayList<Long> TPList = new ArrayList<Long>(), TPList2 = new ArrayList<Long>();
			try {
				TPListDO = SystemHealthPolicyUtil.getInstance().getInclTPAppDO(custID);
				if(!TPListDO.isEmpty()) {

					Iterator it= TPListDO.getRows("IncludedTPAppForHealthCalc");
					while (it.hasNext())
					{
						Row patchTypeRow = (Row)it.next();

						TPList.add((Long)patchTypeRow.get("APPLICATION_ID"));
					}

					Criteria crit = new Criteria(Column.getColumn("PatchApplicableDetails","PRODUCTID") ,TPList.toArray(),QueryConstants.IN);
					crit = crit.and(Column.getColumn("PatchApplicableDetails","AFFECTEDSTATUS"),1,QueryConstants.EQUAL);
					DataObject TPPatchDO = SyMUtil.getPersistence().get("PatchApplicableDetails", crit);

					if(!TPPatchDO.isEmpty()) {
						it= TPPatchDO.getRows("PatchApplicableDetails");
						while (it.hasNext())
						{
							Row patchTypeRow = (Row)it.next();

							TPList2.add((Long)patchTypeRow.get("PATCHID"));
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(!TPList2.isEmpty()){
	    	return TPList2.toArray();
			}else{
				return null;
			}
			
	    }
	    
	    /**
	     * Returns null if the query fails; otherwise the result, which may be empty.
	     */
	    public DataObject getHealthSettingTypeDO(long custID) {
	    	DataObject healthTypeDO = null;
	    	try {
				Criteria crit = new Criteria(Column.getColumn("HealthSettingType","CUSTOMER_ID"),custID,QueryConstants.EQUAL);
				
				healthTypeDO = (DataObject) SyMUtil.getPersistence().get("HealthSettingType", crit);
			} catch (Exception ee) {
				ee.printStackTrace();
				
			}
			return healthTypeDO;
	    }
	    
	    /**
	     * Returns the UPDATE_IDs of rows with STATUS true for the task. Returns null rather than
	     * an empty array when there are none or the query fails.
	     */
	    public Integer[] getPatchTypeList(Long taskId){
			Integer[] patchTypeList = null;
			ArrayList<Integer> patchTypeArrList = null;
			try{
				Criteria crit = new Criteria(Column.getColumn("APDTaskToUpdates","TASK_ID"),taskId,QueryConstants.EQUAL);
				Criteria crit1 = new Criteria(Column.getColumn("APDTaskToUpdates","STATUS"),Boolean.TRUE,QueryConstants.EQUAL);
				DataObject dataObject = SyMUtil.getPersistence().get("APDTaskToUpdates", crit.and(crit1));
				if(!dataObject.isEmpty()){

					Iterator it= dataObject.getRows("APDTaskToUpdates");
					int rowcount = dataObject.size("APDTaskToUpdates");
					patchTypeArrList = new ArrayList<Integer>();
					while (it.hasNext())
					{
						Row patchTypeRow = (Row)it.next();

						patchTypeArrList.add((Integer)patchTypeRow.get("UPDATE_ID"));
					}  
					patchTypeList = patchTypeArrList.toArray(new Integer[0]);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			return patchTypeList;
		}
	    
	    /**
	     * Returns the SEVERITY_IDs of rows with STATUS true for the task and update. Returns null
	     * when there are none or the query fails.
	     */
	    public Integer[] getSeverityList(Long taskId,Integer updateId){
			Integer[] severityList = null;
	    	ArrayList<Integer> severityArrList = null;
	    	try{
				Criteria crit = new Criteria(Column.getColumn("APDTaskToSeverity","TASK_ID"),taskId,QueryConstants.EQUAL);
				Criteria crit1 = new Criteria(Column.getColumn("APDTaskToSeverity","STATUS"),Boolean.TRUE,QueryConstants.EQUAL);
				Criteria updateCrit = new Criteria(Column.getColumn("APDTaskToSeverity","UPDATE_ID"),updateId,QueryConstants.EQUAL);
				SelectQuery sq = new SelectQueryImpl(Table.getTable("APDTaskToSeverity"));			
				sq.setCriteria(crit.and(crit1).and(updateCrit));
				sq.addSelectColumn(Column.getColumn("APDTaskToSeverity", "*"));

				DataObject dataObject = SyMUtil.getPersistence().get("APDTaskToSeverity", crit.and(crit1).and(updateCrit));
				if(!dataObject.isEmpty()){

					Iterator it= dataObject.getRows("APDTaskToSeverity");
					int rowcount = dataObject.size("APDTaskToSeverity");
					severityArrList = new ArrayList<Integer>();

					for(int i = 0; it.hasNext(); ++i)
					{
						Row severityRow = (Row)it.next();

						severityArrList.add((Integer)severityRow.get("SEVERITY_ID"));
					}  
					severityList = severityArrList.toArray(new Integer[0]);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			return severityList;    
		}
	    
	    /**
	     * colName is used directly as a GeneralPatchSettings column name. Only PATCH_APPROVAL goes
	     * through the per-customer cache; every other column is read from the database on each
	     * call. Any exception yields false.
	     */
	    public boolean isgeneralPatchSettingsEnabled(Long custId,String colName) {
			boolean isEnabled = false;
	    	try{
				if(colName.equalsIgnoreCase("PATCH_APPROVAL")){
					// A null from the cache means a miss. A cached false is returned as is,
					// without reading the database.
					Boolean isManualApprovalEnabled = (Boolean)CacheAccess.getBooleanImpl().OrgCache.key("IS_MANUAL_APPROVAL_ENABLED_FOR_CUSTOMER"+custId).get();
					if (isManualApprovalEnabled == null){
						Criteria criteria = new Criteria(Column.getColumn("GeneralPatchSettings","CUSTOMER_ID"),custId,QueryConstants.EQUAL);
						Persistence persistence = SyMUtil.getPersistence();
						DataObject dataObject = persistence.get("GeneralPatchSettings",criteria);
						if(!dataObject.isEmpty()){
							Row patchSettingsRow = dataObject.getRow("GeneralPatchSettings");
							isEnabled = (Boolean)patchSettingsRow.get(colName);
						}
						// The cache is filled even when the customer has no row, so later calls
						// return false until addOrUpdategenralPatchSettings stores a value.
						CacheAccess.getBooleanImpl().OrgCache.key("IS_MANUAL_APPROVAL_ENABLED_FOR_CUSTOMER"+custId).set(isEnabled);
						return isEnabled;
					}else{
						return isManualApprovalEnabled;
					}
				}else{
					Criteria criteria = new Criteria(Column.getColumn("GeneralPatchSettings","CUSTOMER_ID"),custId,QueryConstants.EQUAL);
					Persistence persistence = SyMUtil.getPersistence();
					DataObject dataObject = persistence.get("GeneralPatchSettings",criteria);
					if(!dataObject.isEmpty()){
						Row patchSettingsRow = dataObject.getRow("GeneralPatchSettings");
						isEnabled = (Boolean)patchSettingsRow.get(colName);
					}
				}
				
				
			}catch(Exception ee){
				logger.log(Level.INFO,"Exception in isgeneralPatchSettingsEnabled: ",ee);
			}
			return isEnabled;
		}
	    
	    /**
	     * Sets one column on the customer's row, or inserts a new row holding only CUSTOMER_ID and
	     * that column.
	     */
	    public void addOrUpdategenralPatchSettings(Long custId,String colName,boolean value) {
			try{
				Criteria criteria = new Criteria(Column.getColumn("GeneralPatchSettings","CUSTOMER_ID"),custId,QueryConstants.EQUAL);
				Persistence persistence = SyMUtil.getPersistence();
				DataObject dataObject = persistence.get("GeneralPatchSettings",criteria);
				if(!dataObject.isEmpty()){
					Row patchSettingsRow = dataObject.getRow("GeneralPatchSettings");
					patchSettingsRow.set(colName,value);
					dataObject.updateRow(patchSettingsRow);
					persistence.update(dataObject);		
				}else{
					dataObject = SyMUtil.getPersistence().constructDataObject();				
					Row patchSettingsRow = new Row("GeneralPatchSettings");
					patchSettingsRow.set("CUSTOMER_ID", custId);
					patchSettingsRow.set(colName, value);
					dataObject.addRow(patchSettingsRow);
					SyMUtil.getPersistence().add(dataObject);
				}
				// the cache only holds the manual approval setting
				if(colName.equalsIgnoreCase("PATCH_APPROVAL")){
	    		// This runs after the database write, so a write that throws leaves the cached
	    		// value unchanged.
	    		CacheAccess.getBooleanImpl().OrgCache.key("IS_MANUAL_APPROVAL_ENABLED_FOR_CUSTOMER"+custId).set(value);
				logger.log(Level.INFO, "Cache Value updated for IS_MANUAL_APPROVAL_ENABLED_FOR_CUSTOMER"+custId+" as "+value);
				}
			}catch(Exception ee){
				logger.log(Level.INFO,"Exception in addOrUpdategenralPatchSettings: ",ee);
				ee.printStackTrace();
			}
		}
	    
	    /**
	     * Returns a copy of the cached map, so edits by the caller reach the cache only through
	     * setVulDBRemarksHash. Returns an empty map when nothing is cached.
	     */
	    public static LinkedHashMap getVulDBRemarksHash()
		{
	    	String cacheName = "VUL_DB_REMARKS";
			LinkedHashMap vulRemarks = new LinkedHashMap();
			if(CacheAccess.getMapImpl().StaticCache.key(cacheName).get() != null)
			{
				vulRemarks = new LinkedHashMap<>(CacheAccess.getMapImpl().StaticCache.key(cacheName).get());
			}
			return vulRemarks;
		}
		
		public static void setVulDBRemarksHash(LinkedHashMap vulRemarks)
		{
			String cacheName = "VUL_DB_REMARKS";
			CacheAccess.getMapImpl().StaticCache.key(cacheName).set(vulRemarks);
		}
		
		/**
		 * Removing before putting moves an existing key to the end of the insertion order. For
		 * example, {A, B} updated at A becomes {B, A}; a plain put would keep A first.
		 */
		public static void addOrUpdateVulDBRemarksHash(String key,String value)
		{
			LinkedHashMap vulRemarks = getVulDBRemarksHash();
			if(vulRemarks.containsKey(key))
			{
				vulRemarks.remove(key);
			}
			vulRemarks.put(key, value);
			setVulDBRemarksHash(vulRemarks);
		}
		
		public static void updateVulDBRemarksToFail()
		{
			LinkedHashMap vulRemarks = getVulDBRemarksHash();
			// Only these sync keys are looked at; any other key keeps its value.
			String[] syncTypes = {"SYNC_SECURE_UPDATE","SYNC_NON_SECURE_UPDATE","SYNC_TU","SYNC_DEF_UPDATE","SYNC_MAC_UPDATE","SYNC_SP_UPDATE"};
			for(int i=0;i<syncTypes.length;i++)
			{
				String key = syncTypes[i];
				if(vulRemarks.containsKey(key))
				{
					String val = (String) vulRemarks.get(key);
					// Only "In progress", in any letter case, becomes "Failed". The
					// remove-then-put moves each changed key to the end of the order.
					if(val.equalsIgnoreCase("In progress"))
					{
						vulRemarks.remove(key);
						vulRemarks.put(key,"Failed");
					}
				}
			}
			setVulDBRemarksHash(vulRemarks);
		}
		
		public static void initiateVulDBRemarks()
		{
			// Replaces whatever is cached with an empty map.
			setVulDBRemarksHash(new LinkedHashMap());
		}
		
		// Checks if any patches asked for reboot is pending for reboot 
		public boolean isRebootPending(Long resId)
		{
			// A missing ResourceToRebootDetails value counts as no reboot pending.
			boolean rebootReq = false;
			try{
				Boolean isRebootRequired = (Boolean)DBUtil.getValueFromDB("ResourceToRebootDetails", "RESOURCE_ID", resId, "REBOOT_REQ_STATUS");
				if(isRebootRequired!=null)
				{
					rebootReq = isRebootRequired.booleanValue();
				}
			}
			catch(Exception ee)
			{
				ee.printStackTrace();
			}
			return rebootReq;
		}
		
		/**
		 * Returns 0 when no row matches or the query fails. Returns null when the row exists but
		 * LAST_SUCCESSFUL_SCAN is null.
		 */
		public Long getLastSuccessfulScanTime (Long resourceID) {
    		try {
    			Criteria criteria = new Criteria(Column.getColumn("PatchClientScanStatus","RESOURCE_ID"),resourceID,QueryConstants.EQUAL);
				SelectQuery sq = new SelectQueryImpl(Table.getTable("PatchClientScanStatus"));
				sq.addSelectColumn(Column.getColumn("PatchClientScanStatus", "RESOURCE_ID"));
				sq.addSelectColumn(Column.getColumn("PatchClientScanStatus", "LAST_SUCCESSFUL_SCAN"));
				sq.setCriteria(criteria);
				DataObject scanDetails = SyMUtil.getPersistence().get(sq);
				if(!scanDetails.isEmpty()) {
					Row scan = scanDetails.getFirstRow("PatchClientScanStatus");
					Long scanTime = (Long)scan.get("LAST_SUCCESSFUL_SCAN");
					return scanTime;
				}
    		} catch (Exception e) {
    			logger.log(Level.INFO, "Exception while geeting Data for Device Inventory: ", e);
    		}
    	return 0L;
    }
		
		
	}
