package com.adventnet.sym.server.integration.servicenow;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.integration.servicenow.sgc.ServiceNowSGDataSyncHandler;
import com.adventnet.sym.server.integration.servicenow.sgc.batch.SGCBatchProcessorTask;
import com.adventnet.sym.server.integration.servicenow.sgc.batch.util.SGCBatchUtil;
import com.adventnet.sym.server.integration.servicenow.util.ServiceNowInvPropertyHandler;
import com.adventnet.sym.server.integration.servicenow.util.ServiceNowInvUtil;
import com.adventnet.sym.server.integration.servicenow.util.ServiceNowRequestPost;
import com.adventnet.sym.server.integration.servicenow.util.ServiceNowResponseParser;
import com.adventnet.sym.server.integration.servicenow.util.ServiceNowUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.integration.core.handler.InvPropertyHandler;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.util.Utils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.soap.SOAPMessage;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceNowDataSyncHandler
{
    /**
     * These five constants serve two roles. They are the keys of the column JSON built by the
     * get*Columns methods, and they are also the values that commonSyncProperties pairs with SOAP
     * parameter names. Changing one side without the other leaves constructDataMap unable to link
     * a parameter to its value.
     */
    public static final String ENCODED_QUERY = "encoded_query";
    public static final String EXCLUDED_COLUMNS = "excluded_columns";
    public static final String ORDER_BY = "order_by";
    /**
     * Every incremental request filters on this field and also orders by it. As a result, the
     * created time stored at the end of a run marks exactly where the next run's request resumes.
     */
    public static final String SYS_CREATED_ON = "sys_created_on";
    public static final String LIMIT = "limit";
    /**
     * Receives the progress and error records of the pull paths and dbFullSync. The integration
     * logger below takes the serial-number warnings, the old-table migration messages and the
     * push-side failures.
     */
    public static Logger serviceNowLogger = Logger.getLogger("ServiceNowSyncLogger");
    private static Logger logger = Logger.getLogger("ServiceNowIntegrationLogger");

    /**
     * Passed as the class name to every SyMLogger call, so log lines from all methods carry the
     * same source label.
     */
    private String sourceClass = "ServiceNowDataSyncHandler";

    private ServiceNowDataSyncHandler()
    {

    }

    /**
     * Returns a new object on every call. All state that has to outlive a call sits in the org
     * cache keys and the ServiceNow parameters, not in fields, so any instance sees the same sync
     * status.
     */
    public static ServiceNowDataSyncHandler getInstance()
    {
        return new ServiceNowDataSyncHandler();
    }
    
    /**
     * Returns 1 when the stored IS_DATA_SYNC_COMPLETED parameter reads "true" in any letter case,
     * and 0 otherwise; a cached -1 marks the value as stale. A null or -1 cache entry triggers a
     * reload from the parameter, and the reload rewrites the cache with 0 or 1. Any other cached
     * value is returned as is. Example: cache -1 and parameter "TRUE" leave cache 1 and return 1.
     */
    public int getIsDataSyncCompleted(){
    	Integer isDataSyncCompleted = getIsDataSyncCompletedCache();
    	if((isDataSyncCompleted!=null) && (isDataSyncCompleted.intValue() == -1)){    		
    		String dataSync = ServiceNowUtil.getInstance().getServiceNowParameter("IS_DATA_SYNC_COMPLETED");
    		setIsDataSyncCompletedCache(((dataSync!= null && "true".equalsIgnoreCase(dataSync))? 1:0)); 
    	}else if(isDataSyncCompleted==null){
    		String dataSync = ServiceNowUtil.getInstance().getServiceNowParameter("IS_DATA_SYNC_COMPLETED");
    		setIsDataSyncCompletedCache(((dataSync!= null && "true".equalsIgnoreCase(dataSync))? 1:0));
    	}    		
    	return getIsDataSyncCompletedCache();
    }
    
    /**
     * Reads only the cache. A missing entry is seeded to false by the private getter, so this
     * never returns a stale null.
     */
    public boolean getDataSyncInProgress(){
    	return getIsDataSyncInProgressCache();
    }
    
    /**
     * A cached false is trusted without reading the parameter. A cached true or a missing entry is
     * rechecked: the parameter merely existing, whatever its text, counts as failed, and the
     * result is written back to the cache. A null cache therefore becomes a definite TRUE or FALSE
     * after the first call.
     */
    public Boolean getIsDatasyncFailed(){
    	Boolean isDataSyncFailed = getIsDataSyncFailedCache();
    	if((isDataSyncFailed != null) && (isDataSyncFailed)){
    		isDataSyncFailed=  ((ServiceNowUtil.getInstance().getServiceNowParameter("IS_DATA_SYNC_FAILED")!= null) ? Boolean.TRUE : Boolean.FALSE);  
    		setIsDataSyncFailedCache(isDataSyncFailed);    
    	}else if(isDataSyncFailed==null){
    		isDataSyncFailed=  ((ServiceNowUtil.getInstance().getServiceNowParameter("IS_DATA_SYNC_FAILED")!= null) ? Boolean.TRUE : Boolean.FALSE);    		
    		setIsDataSyncFailedCache(isDataSyncFailed);    	
    	}    		
    	return isDataSyncFailed;
    }   
    
	/*
	 ************************************************************************** 
	 ** Cache Starts Here 
	 ************************************************************************** 
	 */
    private boolean getIsDataSyncInProgressCache(){
    	// A missing key is treated as false and written back, so the next read finds a stored
    	// value instead of null.
    	Boolean isDataSyncInProgress = CacheAccess.getBooleanImpl().OrgCache.key("SNOW_IS_DATA_SYNC_IN_PROGRESS").get();
    	if (isDataSyncInProgress == null) {                      
    		setIsDataSyncInProgressCache(Boolean.FALSE); 
    		return false;
    	}
    	return isDataSyncInProgress;
    }
    
    /**
     * Set to true at the start of syncDataFromServiceNow, and set to false in its catch block and
     * again after it. getDataSyncInProgress reads it through the private getter.
     */
    public void setIsDataSyncInProgressCache(boolean isDataSyncInProgress){
    	CacheAccess.getBooleanImpl().OrgCache.key("SNOW_IS_DATA_SYNC_IN_PROGRESS").set(isDataSyncInProgress);	
    }

    /**
     * Unlike the in-progress getter, this returns null for a missing key. getIsDatasyncFailed
     * relies on that null to decide to read the parameter.
     */
    private Boolean getIsDataSyncFailedCache(){
    	Boolean isDataSyncFailed = CacheAccess.getBooleanImpl().OrgCache.key("SNOW_IS_DATA_SYNC_FAILED").get();          
    	return isDataSyncFailed;
    }
    
    /**
     * Holds the flag that getIsDatasyncFailed trusts when false. It is kept in step with the
     * IS_DATA_SYNC_FAILED parameter whenever that parameter is written or deleted.
     */
    public void setIsDataSyncFailedCache(boolean isDataSyncFailed){
    	CacheAccess.getBooleanImpl().OrgCache.key("SNOW_IS_DATA_SYNC_FAILED").set(isDataSyncFailed);
    }
    
    /**
     * A null result tells getIsDataSyncCompleted to load the value from the parameter.
     */
    private Integer getIsDataSyncCompletedCache(){
    	Integer isDataSyncCompleted = CacheAccess.getIntegerImpl().OrgCache.key("SNOW_IS_DATA_SYNC_COMPLETED").get();
    	return isDataSyncCompleted;
    }

    /**
     * Callers store 1 for completed, 0 for not completed and -1 to force the next
     * getIsDataSyncCompleted call to reread the parameter.
     */
    public void setIsDataSyncCompletedCache(int isDataSyncCompleted){
    	CacheAccess.getIntegerImpl().OrgCache.key("SNOW_IS_DATA_SYNC_COMPLETED").set(isDataSyncCompleted);	
    }

	/*
	 ************************************************************************** 
	 ** Cache Ends Here 
	 ************************************************************************** 
	 */
     
    public String getDBObjectExcludedColumns()
    {
        // Comma-separated field names with no spaces, in the same form as the other
        // excluded-column lists below.
        String excludedColumns = "is_extendable,sys_replace_on_upgrade,sys_created_on,user_role,live_feed_enabled,sys_policy,sys_updated_by,sys_package,sys_update_name,number_ref,sys_mod_count,sys_name,actions_access,sys_updated_on,sys_id,label,alter_access,create_access_controls,access,sys_created_by,client_scripts_access,sys_class_name,extension_model,super_class,sys_customer_update,sys_scope,configuration_access,delete_access,read_access,update_access,create_access";
        return excludedColumns;
    }

    public String getComputerExcludedColumns()
    {
        // Sent as the excluded_columns value of computer getRecords requests. It must not list
        // name, sys_id, serial_number, sys_created_on, cpu_manufacturer or manufacturer, because
        // saveComputerResponse, updateLastCreatedTime and addManufacturerSysIds read those fields
        // from the reply.
        String excludedColumns = "asset_tag,assigned,assigned_to,assignment_group,attributes,can_print,category,cd_rom,cd_speed,change_control,chassis_type,checked_in,checked_out,comments,company,cost,cost_cc,cost_center,cpu_core_count,cpu_core_thread,cpu_count,cpu_name,cpu_speed,cpu_type,default_gateway,delivery_date,department,discovery_source,disk_space,dns_domain,due,due_in,fault_count,first_discovered,floppy,form_factor,fqdn,gl_account,hardware_status,hardware_substatus,install_date,install_status,invoice_number,ip_address,justification,last_discovered,lease_id,location,mac_address,maintenance_schedule,managed_by,model_id,model_number,monitor,operational_status,order_date,os,os_address_width,os_service_pack,os_version,owned_by,po_number,purchase_date,ram,schedule,short_description,skip_sync,start_date,subcategory,support_group,supported_by,sys_class_name,sys_created_by,sys_domain,sys_domain_path,sys_mod_count,sys_tags,sys_updated_by,sys_updated_on,unverified,vendor,virtual,warranty_expiration";
        return excludedColumns;
    }

    public String getSoftwareExcludedColumns()
    {
        // Used for package requests. package_name, sys_id, manufacturer and sys_created_on stay
        // off this list because the software matching, the manufacturer collection and the resume
        // time all read them.
        String excludedColumns = "asset_tag,asset,assigned_to,assigned,assignment_group,attributes,can_print,category,change_control,checked_in,checked_out,comments,company,correlation_id,cost_cc,cost_center,cost,delivery_date,department,discovery_source,dns_domain,due_in,due,fault_count,first_discovered,fqdn,gl_account,install_count,install_date,install_status,invoice_number,ip_address,justification,key,last_discovered,lease_id,license_available,license_count,location,mac_address,maintenance_schedule,managed_by,model_id,model_number,monitor,msft_sms_id,operational_status,order_date,owned_by,part_of,po_number,purchase_date,schedule,serial_number,short_description,skip_sync,start_date,subcategory,support_group,supported_by,sys_class_name,sys_created_by,sys_domain_path,sys_domain,sys_mod_count,sys_tags,sys_updated_by,sys_updated_on,unverified,vendor,warranty_expiration";
        return excludedColumns;
    }

    public String getNWAdapterExcludedColumns()
    {
        // Used for adapter requests. mac_address, cmdb_ci, name and sys_id stay available for
        // matching, but manufacturer is listed here. addManufacturerSysIds therefore picks up an
        // adapter's company only through mac_manufacturer.
        String excludedColumns = "warranty_expiration,virtual,vendor,unverified,sys_updated_on,sys_updated_by,sys_tags,sys_mod_count,sys_domain,sys_domain_path,sys_created_by,sys_class_name,supported_by,support_group,subcategory,start_date,skip_sync,serial_number,schedule,purchase_date,po_number,owned_by,order_date,operational_status,monitor,model_number,model_id,manufacturer,managed_by,maintenance_schedule,location,lease_id,last_discovered,justification,invoice_number,install_status,install_date,gl_account,fqdn,first_discovered,fault_count,due,due_in,dns_domain,discovery_source,dhcp_enabled,department,delivery_date,cost,cost_center,cost_cc,correlation_id,company,comments,checked_out,checked_in,change_control,category,can_print,attributes,assignment_group,assigned,assigned_to,asset,asset_tag,alias";
        return excludedColumns;
    }

    public String getManufacturerExcludedColumns()
    {
        // name and sys_id, the only fields saveManufacturerResponse reads, are absent from this
        // list.
        String excludedColumns = "apple_icon,banner_image_light,banner_image,banner_text,city,contact,country,customer,discount,fax_phone,fiscal_year,lat_long_error,latitude,longitude,manufacturer,market_cap,notes,num_employees,parent,phone,primary,profits,publicly_traded,rank_tier,revenue_per_year,state,stock_price,stock_symbol,street,sys_created_by,sys_mod_count,sys_tags,sys_updated_by,sys_updated_on,theme,vendor_manager,vendor_type,vendor,website,zip";
        return excludedColumns;
    }

    public String getSWInstallationExcludedColumns()
    {
        // The installation records keep software, installed_on, sys_id and sys_created_on, which
        // the installation matching, getSoftwareSysIDs and the resume time all depend on.
        String excludedColumns = "install_date,name,sys_created_by,sys_mod_count,sys_tags,sys_updated_by,sys_updated_on,uninstall_string";
        return excludedColumns;
    }

    /**
     * Runs the five bulk pulls in the order computer, software, installation, manufacturer,
     * network adapter. Installation and adapter matching join only on computers and packages that
     * are already mapped, so moving those steps ahead of steps 1 and 2 would leave them unmatched
     * on a first run. The servicenow-data queue is held suspended while the pulls run.
     */
    public void syncDataFromServiceNow()
    {
    	DCQueue serviceNowQueue;
	    // The sync is marked in progress before the queue is touched, so getDataSyncInProgress
	    // already reports true while the suspension happens.
	    setIsDataSyncInProgressCache(Boolean.TRUE);
        String sourceMethod = "syncDataFromServiceNow";
        SyMLogger.info(serviceNowLogger, sourceClass, sourceMethod, "Syncing of ServiceNow data started");
        SyMLogger.info(serviceNowLogger, sourceClass, sourceMethod, "Disabling the servicenow queue since data sync is going to start.. will be enabled after sync");
        ServiceNowUtil serviceNowUtil = ServiceNowUtil.getInstance();
        try
        {
        	serviceNowQueue = DCQueueHandler.getQueue("servicenow-data");
         	// Suspension is requested only when the queue is not already suspended.
         	if(!serviceNowQueue.isQueueSuspended()){
        	   serviceNowQueue.suspendQExecution();
         	}
            // Connection details are fetched once and reused by every page request of every
            // component type.
            HashMap<String, String> serverDetails = serviceNowUtil.getServerDetails();
            Long currentTime = System.currentTimeMillis();
            //Check for the computers in ServiceNow database, if computer found then it will update the data
            SyMLogger.info(serviceNowLogger, sourceClass, sourceMethod, "Syncing of ServiceNow computer data started");
            // componentType selects the SOAP body, the endpoint, the save routine and the
            // created-time key through the switch helpers below. The values are 1 computer, 2
            // software package, 3 software installation, 4 company and 5 network adapter.
            syncData(serverDetails,1);
            SyMLogger.info(serviceNowLogger, sourceClass, sourceMethod, "Syncing of ServiceNow comptuer data ended, time taken for syncing is " + (System.currentTimeMillis() - currentTime) / 1000 + "Seconds");

            currentTime = System.currentTimeMillis();
            SyMLogger.info(serviceNowLogger, sourceClass, sourceMethod, "Syncing of ServiceNow software data started");
            syncData(serverDetails,2);
            SyMLogger.info(serviceNowLogger, sourceClass, sourceMethod, "Syncing of ServiceNow software data ended, time taken for syncing is " + (System.currentTimeMillis() - currentTime) / 1000 + "Seconds");

            currentTime = System.currentTimeMillis();
            SyMLogger.info(serviceNowLogger, sourceClass, sourceMethod, "Syncing of ServiceNow software installation data started");
            syncData(serverDetails,3);
            SyMLogger.info(serviceNowLogger, sourceClass, sourceMethod, "Syncing of ServiceNow software installation data ended, time taken for syncing is " + (System.currentTimeMillis() - currentTime) / 1000 + "Seconds");

            currentTime = System.currentTimeMillis();
            SyMLogger.info(serviceNowLogger, sourceClass, sourceMethod, "Syncing of ServiceNow manufacturer data started");
            syncData(serverDetails,4);
            SyMLogger.info(serviceNowLogger, sourceClass, sourceMethod, "Syncing of ServiceNow manufacturer data ended, time taken for syncing is " + (System.currentTimeMillis() - currentTime) / 1000 + "Seconds");

            currentTime = System.currentTimeMillis();
            SyMLogger.info(serviceNowLogger, sourceClass, sourceMethod, "Syncing of ServiceNow Network Adapter data started");
            syncData(serverDetails,5);
            SyMLogger.info(serviceNowLogger, sourceClass, sourceMethod, "Syncing of ServiceNow Network Adapter data ended, time taken for syncing is " + (System.currentTimeMillis() - currentTime) / 1000 + "Seconds");
            // Resumes the queue only if it is still suspended after the fifth pull.
            if(serviceNowQueue.isQueueSuspended()){
            	serviceNowQueue.resumeQExecution();
            }
            SyMLogger.info(serviceNowLogger, sourceClass, sourceMethod, "Resuming servicenow queue since data sync is completed successfully");

        }
        catch (Exception e)
        {
        	// On failure the in-progress flag is cleared first. The failure event, the
        	// IS_DATA_SYNC_FAILED parameter and the security log entry are written only when
        	// getIsDatasyncFailed reports false. Once the parameter exists, a repeated failure
        	// records none of them again.
        	setIsDataSyncInProgressCache(Boolean.FALSE);        	
        	if(!getIsDatasyncFailed()){
        		DCEventLogUtil.getInstance().addEvent(1801, "DC-SYSTEM-USER", null, "dc.admin.servicenow.sync.failed", null, false, CustomerInfoUtil.getInstance().getCustomerId());
        		serviceNowUtil.updateServiceNowParameter("IS_DATA_SYNC_FAILED", "true");
        		setIsDataSyncFailedCache(Boolean.TRUE);
        		//Logging the event in security logger
        		org.json.simple.JSONObject jsonObject = new org.json.simple.JSONObject();
        		jsonObject.put("REMARK", "ServiceNow Data Sync has been failed.");
        		SecurityOneLineLogger.log("DC_Integration","DC_Integration_Products",jsonObject,Level.INFO);
        	}
        	// A previously completed state is downgraded. The parameter is set to "false" and the
        	// cache to -1, so the next getIsDataSyncCompleted call reloads from the parameter.
        	if(getIsDataSyncCompleted() == 1){
        		serviceNowUtil.updateServiceNowParameter("IS_DATA_SYNC_COMPLETED", "false");
        		setIsDataSyncCompletedCache(-1);
        	}
            SyMLogger.error(serviceNowLogger, sourceClass, sourceMethod, "Exception occurred while syncing Servicenow data", e);
        }
        SyMLogger.info(serviceNowLogger, sourceClass, sourceMethod, "Syncing of ServiceNow data ended");
        setIsDataSyncInProgressCache(Boolean.FALSE);
        if(getIsDataSyncCompleted() == -1 || getIsDataSyncCompleted() == 0){
			serviceNowUtil.updateServiceNowParameter("IS_DATA_SYNC_COMPLETED", "true");
			setIsDataSyncCompletedCache(1);
       	}      	
        if(getIsDatasyncFailed()){
        	serviceNowUtil.deleteServiceNowParameter("IS_DATA_SYNC_FAILED");
        	setIsDataSyncFailedCache(Boolean.FALSE);
        }
         DCEventLogUtil.getInstance().addEvent(1804, "DC-SYSTEM-USER", null, "dc.admin.servicenow.sync_success", null, false, CustomerInfoUtil.getInstance().getCustomerId());        
}

    /**
     * Fetches records in pages of 1000 until a shorter page comes back, then
     * stores the created time of the last record received.
     */
    private void syncData(HashMap<String, String> serverDetails, int componentType) throws Exception
    {
        // requestLimit is the page size the loop compares against; a page shorter than it is taken
        // as the last one. limit grows together with firstRow, but of the five request builders
        // only the software one places it in the request.
        int requestLimit = 1000;
        int firstRow = 0;
        int limit = 1000;
        ServiceNowRequestPost serviceNowRequestPost = ServiceNowRequestPost.getInstance();
        ServiceNowResponseParser serviceNowResponseParser = ServiceNowResponseParser.getInstance();
        SOAPMessage soapMessage = getSOAPMessage(componentType, firstRow, limit);
        // The reply records are read from the getRecordsResponse key. When that key is absent,
        // nothing is saved and the stored created time for this type stays unchanged.
        JSONObject responseObject = serviceNowResponseParser.processMultipleResponse(serviceNowRequestPost.postDataToServiceNow(serverDetails, getPostURI(componentType), soapMessage, false));
        JSONArray responseArray = responseObject.optJSONArray("getRecordsResponse");
        if (responseArray != null)
        {
            saveResponse(componentType, responseArray);
            JSONObject jsonObject = null;
            if (!responseArray.isEmpty())
            {
                // Keeps the last record of the latest non-empty page. Because every request sorts
                // by sys_created_on, that record carries the newest created time fetched so far.
                jsonObject = responseArray.getJSONObject(responseArray.length() - 1);
            }
            // Example: 2350 new records give a page of 1000 at first row 0, 1000 at first row 1000
            // and 350 at first row 2000, and the loop stops. The created time of record 2350 is
            // stored. With exactly 2000 records a third request returns an empty page, and
            // jsonObject keeps record 2000.
            while (responseArray.length() == requestLimit)
            {
                firstRow = firstRow + requestLimit;
                limit = limit + requestLimit;
                soapMessage = getSOAPMessage(componentType, firstRow, limit);
                responseObject = serviceNowResponseParser.processMultipleResponse(serviceNowRequestPost.postDataToServiceNow(serverDetails, getPostURI(componentType), soapMessage, false));
                responseArray = responseObject.optJSONArray("getRecordsResponse");
                saveResponse(componentType, responseArray);
                if (!responseArray.isEmpty())
                {
                    jsonObject = responseArray.getJSONObject(responseArray.length() - 1);
                }
            }
            // Saving the created time after the loop lets the next run's encoded query start just
            // after the newest record fetched. A null jsonObject, which comes from an empty first
            // page, leaves the parameter alone.
            updateLastCreatedTime(jsonObject, getSNPAramKey(componentType));
        }
    }

    /**
     * Hands each page to the save routine for its type and ignores unknown types. Every branch
     * falls through to return null.
     */
    private String saveResponse(int componentType, JSONArray responseArray) throws Exception
    {
        switch (componentType)
        {
            case 1:
                saveComputerResponse(responseArray);
                break;
            case 2:
                saveSoftwareResponse(responseArray);
                break;
            case 3:
                saveSoftwareInstallationResponse(responseArray);
                break;
            case 4:
                saveManufacturerResponse(responseArray);
                break;
            case 5:
                saveNWAdapterResponse(responseArray);
                break;
            default:
                break;
        }
        return null;
    }

    /**
     * Names the ServiceNow parameter holding each type's last created time. getCreatedTime reads
     * that key when a bulk request is built, and updateLastCreatedTime writes it after paging, so
     * both sides must use the same string.
     */
    private String getSNPAramKey(int componentType) throws Exception
    {
        switch (componentType)
        {
            case 1:
                return "COMPUTER_CREATED_TIME";
            case 2:
                return "SOFTWARE_CREATED_TIME";
            case 3:
                return "SOFTWARE_INSTALLATION_CREATED_TIME";
            case 4:
                return "MANUFACTURER_CREATED_TIME";
            case 5:
                return "NETWORK_ADAPTER_CREATED_TIME";
            default:
                return null;
        }
    }

    /**
     * Passes null ids, so each builder takes its incremental branch and filters on the stored
     * created time instead of naming specific records.
     */
    private SOAPMessage getSOAPMessage(int componentType, int firstRow, int limit) throws Exception
    {
        switch (componentType)
        {
            case 1:
                return constructComputerDataSync(null, firstRow);
            case 2:
                return constructSoftwareDataSync(null, firstRow, limit);
            case 3:
                return constructSoftwareInstallationDataSync(null, firstRow);
            case 4:
                return constructManufacturerDataSync(null, firstRow);
            case 5:
                return constructNWAdapterDataSync(null, firstRow);
            default:
                return null;
        }
    }

    /**
     * Each path names the ServiceNow table whose SOAP endpoint serves the records. It has to agree
     * with the table named in the SOAP namespace set by the matching construct method.
     */
    private String getPostURI(int componentType) throws Exception
    {
        switch (componentType)
        {
            case 1:
                return "/cmdb_ci_computer.do?SOAP";
            case 2:
                return "/cmdb_ci_spkg.do?SOAP";
            case 3:
                return "/cmdb_software_instance.do?SOAP";
            case 4:
                return "/core_company.do?SOAP";
            case 5:
                return "/cmdb_ci_network_adapter.do?SOAP";
            default:
                return null;
        }
    }

    /**
     * The single-computer form used by syncComputerDataFromServiceNow. With a non-null resourceID,
     * getComputerColumns leaves firstRow out of the request.
     */
    public SOAPMessage constructComputerDataSync(Long resourceID) throws Exception
    {
        return constructComputerDataSync(resourceID,0);
    }

    /**
     * Returns null when getComputerColumns cannot build criteria for the computer.
     * syncComputerDataFromServiceNow treats that null as the computer not being present in
     * ServiceNow.
     */
    public SOAPMessage constructComputerDataSync(Long resourceID, int firstRow) throws Exception
    {
        ServiceNowUtil serviceNowUtil = ServiceNowUtil.getInstance();
        SOAPMessage soapMessage = serviceNowUtil.createSOAPRequest("cmdb", "http://www.service-now.com/cmdb_ci_computer");
        String operation = "getRecords";
        JSONArray compColumns = getComputerColumns(resourceID, firstRow);
        if (compColumns != null)
        {
            // constructDataMap combines the single column object with the parameter-name map from
            // commonSyncProperties. createElement then writes the result under the getRecords
            // element in the cmdb namespace.
            HashMap compDetailsMap = ServiceNowInvDataHandler.getInstance().constructDataMap(compColumns, commonSyncProperties());
            serviceNowUtil.createElement(soapMessage.getSOAPPart().getEnvelope(), operation, "cmdb", compDetailsMap);
            // saveChanges brings the SOAP message up to date with the element just added before it
            // is posted.
            soapMessage.saveChanges();
            return soapMessage;
        }
        else
        {
            serviceNowLogger.log(Level.INFO, "Computer Data Sync failed due to Encoded Query failed");
            return null;
        }
    }

    /**
     * Used with lists of package sys_ids and the default limit of 1000.
     * syncComputerDataFromServiceNow passes at most 50 ids per call.
     */
    public SOAPMessage constructSoftwareDataSync(List softwareIDs) throws Exception
    {
        return constructSoftwareDataSync(softwareIDs, 0, 1000);
    }

    public SOAPMessage constructManufacturerDataSync(List sysIds) throws Exception
    {
        return constructManufacturerDataSync(sysIds, 0);
    }

    /**
     * A null softwareIDs selects the incremental created-time query, and a list selects an IN
     * query on sys_id. The limit argument becomes the request's limit field.
     */
    public SOAPMessage constructSoftwareDataSync(List softwareIDs, int firstRow, int limit) throws Exception
    {
        ServiceNowUtil serviceNowUtil = ServiceNowUtil.getInstance();
        SOAPMessage soapMessage = serviceNowUtil.createSOAPRequest("cmdb", "http://www.service-now.com/cmdb_ci_spkg");
        String operation = "getRecords";
        HashMap swDetailsMap = ServiceNowInvDataHandler.getInstance().constructDataMap(getSoftwareColumns(softwareIDs, firstRow, limit), commonSyncProperties());
        serviceNowUtil.createElement(soapMessage.getSOAPPart().getEnvelope(), operation, "cmdb", swDetailsMap);
        soapMessage.saveChanges();
        return soapMessage;
    }

    /**
     * sysID is a ServiceNow computer sys_id. The request asks for installation records whose
     * installed_on field equals it.
     */
    public SOAPMessage constructSoftwareInstallationDataSync(String sysID) throws Exception
    {
        return constructSoftwareInstallationDataSync(sysID, 0);
    }

    public SOAPMessage constructSoftwareInstallationDataSync(String sysID, int firstRow) throws Exception
    {
        ServiceNowUtil serviceNowUtil = ServiceNowUtil.getInstance();
        SOAPMessage soapMessage = serviceNowUtil.createSOAPRequest("cmdb", "http://www.service-now.com/cmdb_software_instance");
        String operation = "getRecords";
        HashMap swDetailsMap = ServiceNowInvDataHandler.getInstance().constructDataMap(getSoftwareInstallationColumns(sysID, firstRow), commonSyncProperties());
        serviceNowUtil.createElement(soapMessage.getSOAPPart().getEnvelope(), operation, "cmdb", swDetailsMap);
        soapMessage.saveChanges();
        return soapMessage;
    }

    /**
     * A null or an empty list both fall back to the incremental created-time query. The computer
     * and adapter builders test only for null.
     */
    public SOAPMessage constructManufacturerDataSync(List sysIds, int firstRow) throws Exception
    {
        ServiceNowUtil serviceNowUtil = ServiceNowUtil.getInstance();
        SOAPMessage soapMessage = serviceNowUtil.createSOAPRequest("cmdb", "http://www.service-now.com/core_company");
        String operation = "getRecords";
        HashMap manDetailsMap = ServiceNowInvDataHandler.getInstance().constructDataMap(getManufactureColumns(sysIds, firstRow), commonSyncProperties());
        serviceNowUtil.createElement(soapMessage.getSOAPPart().getEnvelope(), operation, "cmdb", manDetailsMap);
        soapMessage.saveChanges();
        return soapMessage;
    }

    /**
     * sysID is the computer's ServiceNow sys_id, and adapters are selected by their cmdb_ci field.
     */
    public SOAPMessage constructNWAdapterDataSync(String sysID) throws Exception
    {
        return constructNWAdapterDataSync(sysID, 0);
    }

    public SOAPMessage constructNWAdapterDataSync(String sysID, int firstRow) throws Exception
    {
        ServiceNowUtil serviceNowUtil = ServiceNowUtil.getInstance();
        SOAPMessage soapMessage = serviceNowUtil.createSOAPRequest("cmdb", "http://www.service-now.com/cmdb_ci_network_adapter");
        String operation = "getRecords";
        HashMap nwAdapterDetailsMap = ServiceNowInvDataHandler.getInstance().constructDataMap(getNWAdapterColumns(sysID, firstRow), commonSyncProperties());
        serviceNowUtil.createElement(soapMessage.getSOAPPart().getEnvelope(), operation, "cmdb", nwAdapterDetailsMap);
        soapMessage.saveChanges();
        return soapMessage;
    }

    /**
     * Pairs each getRecords parameter name with the key under which the column object stores its
     * value. __first_row is stored under its own literal name, because none of the constants
     * covers it.
     */
    public HashMap commonSyncProperties()
    {
        HashMap computerProperties = new HashMap();
        computerProperties.put("__limit", LIMIT);
        computerProperties.put("__first_row", "__first_row");
        computerProperties.put("__order_by", ORDER_BY);
        computerProperties.put("__exclude_columns", EXCLUDED_COLUMNS);
        computerProperties.put("__encoded_query", ENCODED_QUERY);
        return computerProperties;
    }

    /**
     * Builds the encoded query for incremental pulls. A stored value V gives sys_created_on>V, and
     * with no stored value the query falls back to sys_created_on>0 for the first run.
     */
    private String getCreatedTime(String key)
    {
        Object value = ServiceNowUtil.getInstance().getServiceNowParameter(key);
        if (value != null)
        {
            return SYS_CREATED_ON + ">" + value.toString();
        }
        return SYS_CREATED_ON + ">" + "0";
    }

    private JSONArray getComputerColumns(Long resourceID, int firstRow) throws Exception
    {
        // Bulk requests carry the created-time query, the first row and a fixed limit of "1000",
        // which matches syncData's page size. Single-computer requests carry the criteria from
        // getComputerCriteria and the ASSET_LIMIT parameter, or "2500" when that parameter is
        // unset, and no first row.
        JSONArray computerCols = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(ORDER_BY, SYS_CREATED_ON);
        jsonObject.put(EXCLUDED_COLUMNS, getComputerExcludedColumns());
        if (resourceID == null)
        {
            jsonObject.put(ENCODED_QUERY, getCreatedTime("COMPUTER_CREATED_TIME"));
            jsonObject.put("__first_row", firstRow);
            jsonObject.put(LIMIT, "1000");
        }
        else
        {
            String assetLimit = ServiceNowUtil.getInstance().getServiceNowParameter("ASSET_LIMIT");
            String compCriteria = getComputerCriteria(resourceID);
            if (compCriteria == null)
            {
                // Returns null when no criteria could be built, so constructComputerDataSync can
                // skip the request altogether.
                return null;
            }
            jsonObject.put(ENCODED_QUERY, compCriteria);
            if (assetLimit == null)
            {
                jsonObject.put(LIMIT, "2500");
            }
            else
            {
                jsonObject.put(LIMIT, assetLimit);
            }
        }
        computerCols.put(jsonObject);
        return computerCols;
    }

    /**
     * Builds the encoded query that identifies one computer. With a Resource row it returns
     * name=N^os_domain=D^NQserial_number=S, where ^ joins conditions and ^NQ starts an alternative
     * query. A record therefore matches on name plus domain, or on serial number alone. Example:
     * name PC1 from SoMUtil.getComputerName, domain CORP and tag X9 give
     * name=PC1^os_domain=CORP^NQserial_number=X9.
     */
    private String getComputerCriteria(Long resourceID)
    {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvComputer"));
        selectQuery.addJoin(new Join("InvComputer", "Resource", new String[] { "COMPUTER_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
        selectQuery.setCriteria(new Criteria(Column.getColumn("InvComputer", "COMPUTER_ID"), resourceID, QueryConstants.EQUAL));
        selectQuery.addSelectColumn(Column.getColumn("InvComputer", "COMPUTER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("InvComputer", "CAPTION"));
        selectQuery.addSelectColumn(Column.getColumn("InvComputer", "SERVICETAG"));
        selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
        DataObject dataObject = null;
        try
        {
            dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject == null || dataObject.isEmpty())
            {
                // The inner join above drops computers without a Resource row. This second query
                // on InvComputer alone still lets such a computer be matched by serial number
                // only.
                SelectQuery serviceTagQuery = new SelectQueryImpl(Table.getTable("InvComputer"));
                serviceTagQuery.addSelectColumn(Column.getColumn("InvComputer", "COMPUTER_ID"));
                serviceTagQuery.addSelectColumn(Column.getColumn("InvComputer", "SERVICETAG"));
                serviceTagQuery.setCriteria(new Criteria(Column.getColumn("InvComputer", "COMPUTER_ID"), resourceID, QueryConstants.EQUAL));
                DataObject serviceTagDO = SyMUtil.getPersistence().get(serviceTagQuery);
                if (serviceTagDO == null || serviceTagDO.isEmpty())
                {
                    serviceNowLogger.log(Level.INFO, "Data Object retrun Empty");
                    // With no InvComputer row at all, no criteria can be formed and null is
                    // returned.
                    return null;
                }
                Row computerRow = serviceTagDO.getRow("InvComputer");
                // A null SERVICETAG throws on toString, and the catch below logs it and returns
                // null.
                return "serial_number=" + computerRow.get("SERVICETAG").toString();
            }
            Row computerRow = dataObject.getRow("InvComputer");
            // Picks the Resource row whose RESOURCE_ID equals this computer's COMPUTER_ID, the
            // same key the join used.
            Row resourceRow = dataObject.getRow("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), computerRow.get("COMPUTER_ID"), QueryConstants.EQUAL));
            return "name=" + SoMUtil.getInstance().getComputerName(resourceID) + "^os_domain=" + resourceRow.get("DOMAIN_NETBIOS_NAME").toString() + "^NQserial_number=" + computerRow.get("SERVICETAG").toString();
        }
        catch (Exception e)
        {
            SyMLogger.error(serviceNowLogger, sourceClass, "getComputerCriteria", "Exception occurred while getting computer criteria for \t " + resourceID, e);
        }
        // Reached only after an exception, so any failure in the lookups results in null criteria.
        return null;
    }

    private JSONArray getSoftwareColumns(List softwareIDs, int firstRow, int limit) throws Exception
    {
        JSONArray computerCols = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        // The limit is a parameter here, unlike the other builders, so bulk pages and the
        // single-computer package lookups share one method.
        jsonObject.put(LIMIT, limit);
        jsonObject.put("__first_row", firstRow);
        jsonObject.put(ORDER_BY, SYS_CREATED_ON);
        jsonObject.put(EXCLUDED_COLUMNS, getSoftwareExcludedColumns());
        if (softwareIDs == null)
        {
            jsonObject.put(ENCODED_QUERY, getCreatedTime("SOFTWARE_CREATED_TIME"));
        }
        else
        {
            jsonObject.put(ENCODED_QUERY, getINCriteria(softwareIDs));
        }
        computerCols.put(jsonObject);
        return computerCols;
    }

    /**
     * Builds an IN query on sys_id by appending each id followed by a comma. Example: ids a and b
     * give sys_idINa,b,. The list must not be null.
     */
    public String getINCriteria(List softwareIDs)
    {
        StringBuilder softwareCri = new StringBuilder("sys_id" + "IN");
        for (Object softwareID : softwareIDs)
        {
            softwareCri.append(softwareID).append(",");
        }
        return softwareCri.toString();
    }

    private JSONArray getSoftwareInstallationColumns(String installedOn, int firstRow) throws Exception
    {
        JSONArray computerCols = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        // installedOn is a computer sys_id; null selects the incremental created-time query. Each
        // request asks for up to 10000 rows.
        jsonObject.put(LIMIT, "10000");
        jsonObject.put("__first_row", firstRow);
        jsonObject.put(ORDER_BY, SYS_CREATED_ON);
        jsonObject.put(EXCLUDED_COLUMNS, getSWInstallationExcludedColumns());
        if (installedOn == null)
        {
            jsonObject.put(ENCODED_QUERY, getCreatedTime("SOFTWARE_INSTALLATION_CREATED_TIME"));
        }
        else
        {
            jsonObject.put(ENCODED_QUERY, "installed_on=" + installedOn);
        }
        computerCols.put(jsonObject);
        return computerCols;
    }

    private JSONArray getManufactureColumns(List sysIds, int firstRow) throws Exception
    {
        JSONArray computerCols = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(LIMIT, "1000");
        jsonObject.put("__first_row", firstRow);
        jsonObject.put(ORDER_BY, SYS_CREATED_ON);
        jsonObject.put(EXCLUDED_COLUMNS, getManufacturerExcludedColumns());
        // The IN branch is used by syncComputerDataFromServiceNow for its manufacturer batches of
        // at most 1000 ids.
        if (sysIds == null || sysIds.isEmpty())
        {
            jsonObject.put(ENCODED_QUERY, getCreatedTime("MANUFACTURER_CREATED_TIME"));
        }
        else
        {
            jsonObject.put(ENCODED_QUERY, getINCriteria(sysIds));
        }
        computerCols.put(jsonObject);
        return computerCols;
    }

    private JSONArray getNWAdapterColumns(String sysID, int firstRow) throws Exception
    {
        JSONArray computerCols = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(LIMIT, "1000");
        jsonObject.put("__first_row", firstRow);
        jsonObject.put(ORDER_BY, SYS_CREATED_ON);
        jsonObject.put(EXCLUDED_COLUMNS, getNWAdapterExcludedColumns());
        // sysID is a computer sys_id matched against the adapter's cmdb_ci field. Null selects the
        // incremental created-time query.
        if (sysID == null)
        {
            jsonObject.put(ENCODED_QUERY, getCreatedTime("NETWORK_ADAPTER_CREATED_TIME"));
        }
        else
        {
            jsonObject.put(ENCODED_QUERY, "cmdb_ci=" + sysID);
        }
        computerCols.put(jsonObject);
        return computerCols;
    }

    private void saveComputerResponse(JSONArray sysObjResponse) throws Exception
    {
        // Links ServiceNow computer records to managed computers that have no mapping yet. One
        // query loads all unmapped candidates, and each record of the page is then matched against
        // them in memory.
        String sourceMethod = "saveComputerSysID";
        JSONArray unmatchedRes = new JSONArray();
        if (sysObjResponse != null)
        {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvComputer"));
            selectQuery.addJoin(new Join("InvComputer", "Resource", new String[] { "COMPUTER_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("InvComputer", "ServiceNowInvComputerMapping", new String[] { "COMPUTER_ID" }, new String[] { "COMPUTER_ID" }, Join.LEFT_JOIN));
            // The left join plus COMPUTER_ID = null keeps only computers without a
            // ServiceNowInvComputerMapping row. Already mapped computers are therefore never
            // mapped a second time by this method.
            selectQuery.setCriteria(new Criteria(Column.getColumn("ServiceNowInvComputerMapping", "COMPUTER_ID"), null, QueryConstants.EQUAL));
            selectQuery.addSelectColumn(Column.getColumn("InvComputer", "COMPUTER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("InvComputer", "CAPTION"));
            selectQuery.addSelectColumn(Column.getColumn("InvComputer", "SERVICETAG"));
            selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
            selectQuery.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "FULL_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
            DataObject dataObject = DataAccess.get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty())
            {
                DataObject serviceNowComputerObj = new WritableDataObject();
                int computersLen = sysObjResponse.length();
                // Tracks the computers mapped during this call, so two ServiceNow records for one
                // computer produce a single mapping row. The later record goes to unmatchedRes.
                HashMap hashMap = new HashMap();
                for (int i = 0; i < computersLen; i++)
                {
                    JSONObject computersObject = sysObjResponse.getJSONObject(i);
                    String computerName = computersObject.optString("name");
                    String sysID = computersObject.optString("sys_id");
                    String serialNumber = computersObject.optString("serial_number");
                    Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "FULL_NAME"), computerName, QueryConstants.EQUAL, false);
                    // Name candidates come from ManagedComputer.FULL_NAME compared with the
                    // record's name. Their RESOURCE_IDs start the candidate list, and serial
                    // number matches are added to it.
                    Iterator<Row> computerRows = dataObject.getRows("ManagedComputer", criteria);
                    ArrayList computerIDs = new ArrayList();
                    while (computerRows.hasNext())
                    {
                        computerIDs.add(computerRows.next().get("RESOURCE_ID"));
                    }
                    // Empty, "-" and "--" serials are skipped, because such placeholder tags would
                    // pull in every computer carrying the same placeholder.
                    if (serialNumber != null && !serialNumber.isEmpty() && !serialNumber.equalsIgnoreCase("-") && !serialNumber.equalsIgnoreCase("--"))
                    {
                        Criteria serialNumberCriteria = new Criteria(Column.getColumn("InvComputer", "SERVICETAG"), serialNumber, QueryConstants.EQUAL, false);
                        Iterator<Row> computerRowsforSerialNumber = dataObject.getRows("InvComputer", serialNumberCriteria);
                        while (computerRowsforSerialNumber.hasNext())
                        {
                            computerIDs.add(computerRowsforSerialNumber.next().get("COMPUTER_ID"));
                        }
                    }
                    else
                    {
                        logger.log(Level.WARNING, "Serial number is invalid for computer : {0}",computerName);
                    }
                    if (computerIDs.size() > 0)
                    {
                        // getRow yields a single Resource row from all the candidates, so at most
                        // one computer is mapped per ServiceNow record even when name and serial
                        // point to different ones.
                        criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), computerIDs.toArray(), QueryConstants.IN);
                        Row resourceRow = dataObject.getRow("Resource", criteria);
                        if (resourceRow != null && !hashMap.containsKey(resourceRow.get("RESOURCE_ID")))
                        {
                            Row newSNCompRow = new Row("ServiceNowInvComputerMapping");
                            newSNCompRow.set("COMPUTER_ID", resourceRow.get("RESOURCE_ID"));
                            newSNCompRow.set("SYS_ID", sysID);
                            serviceNowComputerObj.addRow(newSNCompRow);
                            hashMap.put(resourceRow.get("RESOURCE_ID"), resourceRow.get("RESOURCE_ID"));
                        }
                        else
                        {
                            unmatchedRes.put(computersObject);
                        }
                    }
                    else
                    {
                        unmatchedRes.put(computersObject);
                    }
                }
                if (!serviceNowComputerObj.isEmpty())
                {
                    // All mappings of the page are inserted in one add call after the loop. An
                    // exception here propagates through saveResponse and syncData into the catch
                    // block of syncDataFromServiceNow.
                    DataAccess.add(serviceNowComputerObj);
                }
            }
            else
            {
                SyMLogger.info(serviceNowLogger, sourceClass, sourceMethod, "No computers found in DesktopCentral, so stopping ServiceNow sync");
            }
        }
    }

    private void saveSoftwareResponse(JSONArray sysObjResponse) throws Exception
    {
        // Matches ServiceNow package records to unmapped local software by comparing package_name
        // with the name-and-version keys built by constructSoftwareMapFromDO.
        String sourceMethod = "saveSoftwareSysID";
        if (sysObjResponse != null)
        {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSW"));
            selectQuery.addJoin(new Join("InvSW", "ServiceNowInvSWMapping", new String[] { "SOFTWARE_ID" }, new String[] { "SOFTWARE_ID" }, Join.LEFT_JOIN));
            // Keeps software that has no mapping row yet and whose SW_FAMILY is not 3.
            selectQuery.setCriteria(
                    new Criteria(Column.getColumn("ServiceNowInvSWMapping", "SOFTWARE_ID"), null, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("InvSW", "SW_FAMILY"), 3, QueryConstants.NOT_EQUAL)));
            selectQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_VERSION"));
            DataObject dataObject = DataAccess.get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty())
            {
                HashMap hashMap = new HashMap();
                HashMap softwareMap = constructSoftwareMapFromDO(dataObject);
                DataObject serviceNowSoftwareObj = new WritableDataObject();
                int softwaresLen = sysObjResponse.length();
                for (int i = 0; i < softwaresLen; i++)
                {
                    JSONObject softwareObject = sysObjResponse.getJSONObject(i);
                    String sysID = softwareObject.optString("sys_id");
                    String packageName = softwareObject.optString("package_name");
                    // A package is mapped only if its package_name equals a key exactly and the
                    // software behind that key has not been mapped earlier in this page.
                    if (softwareMap.containsKey(packageName) && !hashMap.containsKey(softwareMap.get(packageName)))
                    {
                        Row newSNSoftwareRow = new Row("ServiceNowInvSWMapping");
                        newSNSoftwareRow.set("SOFTWARE_ID", softwareMap.get(packageName));
                        newSNSoftwareRow.set("SYS_ID", sysID);
                        serviceNowSoftwareObj.addRow(newSNSoftwareRow);
                        hashMap.put(softwareMap.get(packageName), softwareMap.get(packageName));
                    }
                }
                if (!serviceNowSoftwareObj.isEmpty())
                {
                    DataAccess.add(serviceNowSoftwareObj);
                }
            }
            else
            {
                SyMLogger.info(serviceNowLogger, sourceClass, sourceMethod, "No softwares found in DesktopCentral, so stopping ServiceNow sync");
            }
        }
    }

    private HashMap constructSoftwareMapFromDO(DataObject dataObject) throws Exception
    {
        // Keys local software by the text expected in ServiceNow's package_name: the name, a
        // space, then the version after updateVersion. Example: name "Tool 2.1" with version 2.1
        // loses its trailing 2.1 and is keyed "Tool 2.1", and name "Tool" with version 2.1 gets
        // the same key. When keys collide, the SOFTWARE_ID seen last wins.
        HashMap hashMap = new HashMap();
        Iterator<Row> iterator = dataObject.getRows("InvSW");
        while (iterator.hasNext())
        {
            Row softwareRow = iterator.next();
            String softwareName = softwareRow.get("SOFTWARE_NAME").toString();
            String softwareVersion = softwareRow.get("SOFTWARE_VERSION").toString();
            Long softwareID = (Long) softwareRow.get("SOFTWARE_ID");
            try
            {
                // The version is used as a regular expression, so a dot in it matches any
                // character. A version that is not a valid pattern throws, the error is logged and
                // the name is kept whole. The lastIndexOf check confirms that the literal version
                // text is present before it is cut off.
                if (softwareName.matches(".*" + softwareVersion + "$"))
                {
                    if (softwareName.lastIndexOf(softwareVersion) != -1)
                    {
                        softwareName = softwareName.substring(0, softwareName.lastIndexOf(softwareVersion)).trim();
                    }
                }
            }
            catch (Exception e)
            {
                SyMLogger.error(serviceNowLogger, sourceClass, "constructSoftwareMapFromDO", "Exception thrown while constructing software map from do ", e);
            }
            softwareVersion = ServiceNowInvDataHandler.getInstance().updateVersion(softwareVersion);
            // Placeholder versions also register the bare name, and "--" additionally registers
            // the name plus " -". Packages recorded without a version in ServiceNow can still
            // match this way. Example: Tool with version "--" is keyed as Tool, Tool - and Tool
            // --.
            if ("-".equalsIgnoreCase(softwareVersion) || "--".equalsIgnoreCase(softwareVersion))
            {
                hashMap.put(softwareName, softwareID);
            }
            if ("--".equalsIgnoreCase(softwareVersion))
            {
                hashMap.put(softwareName.concat(" -"), softwareID);
            }
            hashMap.put(softwareName.concat(" ").concat(softwareVersion), softwareID);
        }
        return hashMap;
    }

    private void saveManufacturerResponse(JSONArray sysObjResponse) throws Exception
    {
        // Maps ServiceNow company records to unmapped local manufacturers whose MANUFACTURER_NAME
        // equals the record's name. The first matching local row wins, and each manufacturer is
        // mapped at most once per page.
        String sourceMethod = "saveManufacturerSysID";
        if (sysObjResponse != null)
        {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvManufacturer"));
            selectQuery.addJoin(new Join("InvManufacturer", "ServiceNowInvManufacturerMapping", new String[] { "MANUFACTURER_ID" }, new String[] { "MANUFACTURER_ID" }, Join.LEFT_JOIN));
            selectQuery.setCriteria(new Criteria(Column.getColumn("ServiceNowInvManufacturerMapping", "MANUFACTURER_ID"), null, QueryConstants.EQUAL));
            selectQuery.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_NAME"));
            DataObject dataObject = DataAccess.get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty())
            {
                HashMap hashMap = new HashMap();
                DataObject serviceNowManuObj = new WritableDataObject();
                int manufacturersLen = sysObjResponse.length();
                for (int i = 0; i < manufacturersLen; i++)
                {
                    JSONObject manufacturerObject = sysObjResponse.getJSONObject(i);
                    String manufacturerName = manufacturerObject.optString("name");
                    String sysID = manufacturerObject.optString("sys_id");
                    Criteria criteria = new Criteria(Column.getColumn("InvManufacturer", "MANUFACTURER_NAME"), manufacturerName, QueryConstants.EQUAL, false);
                    Row manRow = dataObject.getRow("InvManufacturer", criteria);
                    if (manRow != null && !hashMap.containsKey(manRow.get("MANUFACTURER_ID")))
                    {
                        Row newSNManRow = new Row("ServiceNowInvManufacturerMapping");
                        newSNManRow.set("MANUFACTURER_ID", manRow.get("MANUFACTURER_ID"));
                        newSNManRow.set("SYS_ID", sysID);
                        serviceNowManuObj.addRow(newSNManRow);
                        hashMap.put(manRow.get("MANUFACTURER_ID"), manRow.get("MANUFACTURER_ID"));
                    }
                }
                if (!serviceNowManuObj.isEmpty())
                {
                    DataAccess.add(serviceNowManuObj);
                }
            }
            else
            {
                SyMLogger.info(serviceNowLogger, sourceClass, sourceMethod, "No manufacturers found in DesktopCentral, so stopping ServiceNow sync");
            }
        }
    }

    private void saveNWAdapterResponse(JSONArray sysObjResponse) throws Exception
    {
        // Maps ServiceNow adapter records to local network adapter components of computers that
        // already have a computer mapping. Matching is on computer sys_id plus MAC address, then
        // on the adapter name.
        String sourceMethod = "saveNWAdapterResponse";
        if (sysObjResponse != null)
        {
            HashMap nwAdapterMap = new HashMap();
            // Fills nwAdapterMap with lower-case computerSysId_mac keys, and returns the distinct
            // computer sys_ids that narrow the query below.
            ArrayList computerIds = getComputerIDs(sysObjResponse, nwAdapterMap);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvComputer"));
            // The inner join to ServiceNowInvComputerMapping limits the rows to computers already
            // mapped, so this step depends on the computer step having run first. The left join
            // with the null filter drops components that already have an adapter mapping.
            selectQuery.addJoin(new Join("InvComputer", "ServiceNowInvComputerMapping", new String[] { "COMPUTER_ID" }, new String[] { "COMPUTER_ID" }, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("InvComputer", "InvHWComponent", new String[] { "COMPUTER_ID" }, new String[] { "COMPUTER_ID" }, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("InvHWComponent", "InvHW", new String[] { "HW_ID" }, new String[] { "HW_ID" }, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("InvHWComponent", "InvNetworkAdapter", new String[] { "COMPONENT_ID" }, new String[] { "COMPONENT_ID" }, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("InvHWComponent", "ServiceNowInvHWComponentMapping", new String[] { "COMPONENT_ID" }, new String[] { "COMPONENT_ID" }, Join.LEFT_JOIN));
            selectQuery.setCriteria(
                    new Criteria(Column.getColumn("ServiceNowInvComputerMapping", "SYS_ID"), computerIds.toArray(), QueryConstants.IN).and(new Criteria(Column.getColumn("ServiceNowInvHWComponentMapping", "COMPONENT_ID"), null, QueryConstants.EQUAL)));
            selectQuery.addSelectColumn(Column.getColumn("ServiceNowInvComputerMapping", "COMPUTER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ServiceNowInvComputerMapping", "SYS_ID"));
            selectQuery.addSelectColumn(Column.getColumn("InvHWComponent", "COMPONENT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("InvHW", "HW_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("InvHWComponent", "DEVICE_ID"));
            Connection connection = null;
            try
            {
                DataObject serviceNowNWAdapterObj = new WritableDataObject();
                connection = RelationalAPI.getInstance().getConnection();
                DataSet dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
                HashMap hashMap = new HashMap();
                while (dataSet.next())
                {
                    // Values are read by position in the order the select columns were added
                    // above. Reordering those columns changes what each index returns.
                    long computerID = (Long) dataSet.getValue(1);
                    String computerSysID = (String) dataSet.getValue(2);
                    long componentID = (Long) dataSet.getValue(3);
                    String hwName = (String) dataSet.getValue(4);
                    String deviceID = (String) dataSet.getValue(5);
                    // DEVICE_ID stands in the place of the MAC address in the key, mirroring the
                    // mac_address field used by getComputerIDs. Example: computer sys_id AB and
                    // device id 00:1A give ab_00:1a on both sides.
                    String key = (computerSysID + "_" + deviceID).toLowerCase();
                    if (nwAdapterMap.containsKey(key) && !hashMap.containsKey(componentID))
                    {
                        JSONObject nwAdapterObject = (JSONObject) nwAdapterMap.get(key);
                        String nwAdapterSysId = nwAdapterObject.optString("sys_id");
                        // Even when the key matches, the local HW_NAME must equal the record's
                        // name ignoring case. A record without a name makes get throw; the catch
                        // below logs it, and the rows collected for this page are not added.
                        if (hwName.equalsIgnoreCase(nwAdapterObject.get("name").toString()))
                        {
                            Row newSNNWAdapterRow = new Row("ServiceNowInvHWComponentMapping");
                            newSNNWAdapterRow.set("COMPONENT_ID", componentID);
                            // Each new adapter mapping is stored with component type 22.
                            // migrateNWAdapterDataFromOldTable instead copies the type found in
                            // the old table.
                            newSNNWAdapterRow.set("COMPONENT_TYPE", 22);
                            newSNNWAdapterRow.set("COMPUTER_ID", computerID);
                            newSNNWAdapterRow.set("SYS_ID", nwAdapterSysId);
                            serviceNowNWAdapterObj.addRow(newSNNWAdapterRow);
                            hashMap.put(componentID, componentID);
                        }
                    }
                }
                if (!serviceNowNWAdapterObj.isEmpty())
                {
                    DataAccess.add(serviceNowNWAdapterObj);
                }
            }
            catch (Exception e)
            {
                SyMLogger.error(serviceNowLogger, sourceClass, sourceMethod, "Exception while updating network adapters data", e);
            }
            finally
            {
                // The connection is closed whether or not the query or the insert failed. Errors
                // inside the try are logged and not rethrown, so a failed adapter page does not
                // stop syncData.
                if (connection != null)
                {
                    connection.close();
                }
            }
        }
    }

    private void saveSoftwareInstallationResponse(JSONArray sysObjResponse) throws Exception
    {
        // Maps installation records to local InvSWInstalled components on computers and packages
        // that both already have mappings. Records are keyed by computer sys_id plus software
        // sys_id.
        String sourceMethod = "saveSoftwareInstallationResponse";
        if (sysObjResponse != null)
        {
            HashMap softwareInsMap = new HashMap();
            ArrayList computerIds = getSoftwareInsComputerIDs(sysObjResponse, softwareInsMap);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvComputer"));
            selectQuery.addJoin(new Join("InvComputer", "ServiceNowInvComputerMapping", new String[] { "COMPUTER_ID" }, new String[] { "COMPUTER_ID" }, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("InvComputer", "InvSWInstalled", new String[] { "COMPUTER_ID" }, new String[] { "COMPUTER_ID" }, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("InvSWInstalled", "InvSW", new String[] { "SOFTWARE_ID" }, new String[] { "SOFTWARE_ID" }, Join.INNER_JOIN));
            // The inner join to ServiceNowInvSWMapping means installations of packages not yet
            // mapped by the software step are never matched. The left join with the null filter
            // skips components already mapped.
            selectQuery.addJoin(new Join("InvSW", "ServiceNowInvSWMapping", new String[] { "SOFTWARE_ID" }, new String[] { "SOFTWARE_ID" }, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("InvSWInstalled", "ServiceNowInvSWInstalledMapping", new String[] { "COMPONENT_ID" }, new String[] { "COMPONENT_ID" }, Join.LEFT_JOIN));
            selectQuery.setCriteria(
                    new Criteria(Column.getColumn("ServiceNowInvComputerMapping", "SYS_ID"), computerIds.toArray(), QueryConstants.IN).and(new Criteria(Column.getColumn("ServiceNowInvSWInstalledMapping", "COMPONENT_ID"), null, QueryConstants.EQUAL)));
            selectQuery.addSelectColumn(Column.getColumn("ServiceNowInvComputerMapping", "COMPUTER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ServiceNowInvComputerMapping", "SYS_ID"));
            selectQuery.addSelectColumn(Column.getColumn("InvSWInstalled", "COMPONENT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ServiceNowInvSWMapping", "SYS_ID"));
            Connection connection = null;
            try
            {
                DataObject serviceNowSWInsObj = new WritableDataObject();
                connection = RelationalAPI.getInstance().getConnection();
                DataSet dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
                HashMap hashMap = new HashMap();
                while (dataSet.next())
                {
                    long computerID = (Long) dataSet.getValue(1);
                    String computerSysID = (String) dataSet.getValue(2);
                    long componentID = (Long) dataSet.getValue(3);
                    String softwareSysID = (String) dataSet.getValue(4);
                    // Both halves of the key are ServiceNow sys_ids, so it lines up with the
                    // installed_on_software key built by getSoftwareInsComputerIDs. Example:
                    // computer C1 and package P7 give c1_p7.
                    String key = (computerSysID + "_" + softwareSysID).toLowerCase();
                    // hashMap stops a component from being mapped twice when the join returns it
                    // more than once.
                    if (softwareInsMap.containsKey(key) && !hashMap.containsKey(componentID))
                    {
                        JSONObject softwareObject = (JSONObject) softwareInsMap.get(key);
                        Row softwareInsRow = new Row("ServiceNowInvSWInstalledMapping");
                        softwareInsRow.set("COMPONENT_ID", componentID);
                        softwareInsRow.set("COMPUTER_ID", computerID);
                        softwareInsRow.set("SYS_ID", softwareObject.get("sys_id"));
                        serviceNowSWInsObj.addRow(softwareInsRow);
                        hashMap.put(componentID, componentID);
                    }
                }
                if (!serviceNowSWInsObj.isEmpty())
                {
                    DataAccess.add(serviceNowSWInsObj);
                }
            }
            catch (Exception e)
            {
                SyMLogger.error(serviceNowLogger, sourceClass, sourceMethod, "Exception while updating software installation data", e);
            }
            finally
            {
                if (connection != null)
                {
                    connection.close();
                }
            }
        }
    }

    /**
     * Later records with the same computer and MAC overwrite earlier ones in the map, while the
     * returned list keeps first-seen order without repeats. A record lacking mac_address or
     * cmdb_ci makes get throw, and the exception propagates out of the save.
     */
    private ArrayList getComputerIDs(JSONArray sysObjResponse, HashMap hashMap) throws Exception
    {
        ArrayList computerIDs = new ArrayList();
        int nwAdaptersLen = sysObjResponse.length();
        for (int i = 0; i < nwAdaptersLen; i++)
        {
            JSONObject jsonObject = sysObjResponse.getJSONObject(i);
            String macaddress = jsonObject.get("mac_address").toString();
            String computerid = jsonObject.get("cmdb_ci").toString();
            if(!computerIDs.contains(computerid)){
                computerIDs.add(computerid);
            }
            hashMap.put((computerid + "_" + macaddress).toLowerCase(), jsonObject);
        }
        return computerIDs;
    }

    /**
     * Same pattern as getComputerIDs, keyed by installed_on and software. The list holds each
     * installed_on sys_id once, for the IN criterion of the installation query.
     */
    private ArrayList getSoftwareInsComputerIDs(JSONArray sysObjResponse, HashMap hashMap) throws Exception
    {
        ArrayList computerIDs = new ArrayList();
        int nwAdaptersLen = sysObjResponse.length();
        for (int i = 0; i < nwAdaptersLen; i++)
        {
            JSONObject jsonObject = sysObjResponse.getJSONObject(i);
            String software = jsonObject.get("software").toString();
            String computerid = jsonObject.get("installed_on").toString();
            if(!computerIDs.contains(computerid)){
                computerIDs.add(computerid);
            }
            hashMap.put((computerid + "_" + software).toLowerCase(), jsonObject);
        }
        return computerIDs;
    }

    /**
     * Collects the software field of every installation record, repeats included. A null array
     * gives an empty list, which later produces an IN query with no ids.
     */
    private ArrayList getSoftwareSysIDs(JSONArray sysObjResponse) throws Exception
    {
        ArrayList computerIDs = new ArrayList();
        if (sysObjResponse != null)
        {
            int objLen = sysObjResponse.length();
            for (int i = 0; i < objLen; i++)
            {
                JSONObject jsonObject = sysObjResponse.getJSONObject(i);
                String software = jsonObject.get("software").toString();
                computerIDs.add(software);
            }
        }
        return computerIDs;
    }

    /**
     * Stores the sys_created_on of the given record as the resume point under key. A null or empty
     * record leaves the old value in place, and any failure is only logged.
     */
    private void updateLastCreatedTime(JSONObject sysObjResponse, String key)
    {
        try
        {
            if (sysObjResponse != null && sysObjResponse.length() > 0)
            {
                SyMLogger.info(serviceNowLogger, sourceClass, "updateLastCreatedTime", "Latest created time for key : " + key + " is : " + sysObjResponse.get("sys_created_on"));
                ServiceNowUtil.getInstance().updateServiceNowParameter(key, sysObjResponse.get("sys_created_on").toString());
            }
        }
        catch (Exception ex)
        {
            SyMLogger.error(serviceNowLogger, sourceClass, "updateLastCreatedTime", "Exception while updating latest created time from servicenow.", ex);
        }
    }

    public String syncComputerDataFromServiceNow(Long resourceID)
    {
        // Refreshes the mappings for one computer and returns its ServiceNow sys_id, or null when
        // it cannot be found or mapped. The computer mapping must exist before installations and
        // adapters can match, and packages are saved before installations because installation
        // matching joins on package mappings. Company sys_ids referenced along the way are fetched
        // last, and any exception is logged while the sys_id found so far is returned.
        String sourceMethod = "syncComputerDataFromServiceNow";
        SyMLogger.info(serviceNowLogger, sourceClass, sourceMethod, "Syncing of ServiceNow data started for the comptuerid \t" + resourceID);
        String sysID = null;
        ServiceNowResponseParser serviceNowResponseParser = ServiceNowResponseParser.getInstance();
        Set<String> manufacturerSysIdSet = new HashSet<>();
        try
        {
            SyMLogger.info(serviceNowLogger, sourceClass, sourceMethod, "Syncing of ServiceNow computer data started");
            SOAPMessage soapMessage = constructComputerDataSync(resourceID);
            if (soapMessage != null)
            {
                HashMap<String, String> serverDetails = ServiceNowUtil.getInstance().getServerDetails();
                ServiceNowRequestPost serviceNowRequestPost = ServiceNowRequestPost.getInstance();
                JSONObject responseObject = serviceNowResponseParser.processMultipleResponse(serviceNowRequestPost.postDataToServiceNow(serverDetails, "/cmdb_ci_computer.do?SOAP", soapMessage, false));
                // saveComputerResponse maps only computers without an existing mapping. The sys_id
                // below is therefore read back from the table, which also covers a mapping made on
                // an earlier run.
                saveComputerResponse(responseObject.optJSONArray("getRecordsResponse"));
                SyMLogger.info(serviceNowLogger, sourceClass, sourceMethod, "Syncing of ServiceNow comptuer data ended");
                addManufacturerSysIds(manufacturerSysIdSet,responseObject.optJSONArray("getRecordsResponse"));
                DataObject dataObject = DataAccess.get("ServiceNowInvComputerMapping", new Criteria(Column.getColumn("ServiceNowInvComputerMapping", "COMPUTER_ID"), resourceID, QueryConstants.EQUAL));
                if (dataObject != null && !dataObject.isEmpty())
                {
                    Row row = dataObject.getRow("ServiceNowInvComputerMapping");
                    sysID = row.get("SYS_ID").toString();
                }
                // Without a sys_id nothing else is fetched, and null is returned.
                if (sysID != null)
                {
                    SyMLogger.info(serviceNowLogger, sourceClass, sourceMethod, "Syncing of ServiceNow software installation data started");
                    soapMessage = constructSoftwareInstallationDataSync(sysID);
                    responseObject = serviceNowResponseParser.processMultipleResponse(serviceNowRequestPost.postDataToServiceNow(serverDetails, "/cmdb_software_instance.do?SOAP", soapMessage, false));
                    List softwareIDs = getSoftwareSysIDs(responseObject.optJSONArray("getRecordsResponse"));
                    SyMLogger.info(serviceNowLogger, sourceClass, sourceMethod, "Syncing of ServiceNow software data started");
                    // Package ids are sent in IN queries of at most 50. Example: 120 ids go out as
                    // 50, 50 and 20, and exactly 50 ids skip the loop and go out as one batch.
                    if (softwareIDs.size() < 50)
                    {
                        soapMessage = constructSoftwareDataSync(softwareIDs);
                        JSONObject softwareResponseObject = serviceNowResponseParser.processMultipleResponse(serviceNowRequestPost.postDataToServiceNow(serverDetails, "/cmdb_ci_spkg.do?SOAP", soapMessage, false));
                        saveSoftwareResponse(softwareResponseObject.optJSONArray("getRecordsResponse"));
                        addManufacturerSysIds(manufacturerSysIdSet,softwareResponseObject.optJSONArray("getRecordsResponse"));
                    }
                    else
                    {
                        while (softwareIDs.size() > 50)
                        {
                            List subList = softwareIDs.subList(0, 50);
                            // subList returns a view, so softwareIDs becomes a view over the
                            // remaining tail of the list from getSoftwareSysIDs.
                            softwareIDs = softwareIDs.subList(50, softwareIDs.size());
                            soapMessage = constructSoftwareDataSync(subList);
                            JSONObject softwareResponseObject = serviceNowResponseParser.processMultipleResponse(serviceNowRequestPost.postDataToServiceNow(serverDetails, "/cmdb_ci_spkg.do?SOAP", soapMessage, false));
                            saveSoftwareResponse(softwareResponseObject.optJSONArray("getRecordsResponse"));
                            addManufacturerSysIds(manufacturerSysIdSet,softwareResponseObject.optJSONArray("getRecordsResponse"));
                        }
                        soapMessage = constructSoftwareDataSync(softwareIDs);
                        JSONObject softwareResponseObject = serviceNowResponseParser.processMultipleResponse(serviceNowRequestPost.postDataToServiceNow(serverDetails, "/cmdb_ci_spkg.do?SOAP", soapMessage, false));
                        saveSoftwareResponse(softwareResponseObject.optJSONArray("getRecordsResponse"));
                        addManufacturerSysIds(manufacturerSysIdSet,softwareResponseObject.optJSONArray("getRecordsResponse"));
                    }
                    // Installation records fetched before the package batches are saved only now,
                    // after the package mappings they join on exist. responseObject still holds
                    // those records at this point; it is overwritten by the adapter reply right
                    // after.
                    saveSoftwareInstallationResponse(responseObject.optJSONArray("getRecordsResponse"));
                    SyMLogger.info(serviceNowLogger, sourceClass, sourceMethod, "Syncing of ServiceNow software installation data ended");
                    // Copies this computer's rows from the older installation table into the
                    // mapping table once the fresh mappings are in place.
                    migrateInstalledSWDataFromOldTable(resourceID);
                    SyMLogger.info(serviceNowLogger, sourceClass, sourceMethod, "Syncing of ServiceNow software data ended");
                    SyMLogger.info(serviceNowLogger, sourceClass, sourceMethod, "Syncing of ServiceNow Network Adapter data started");
                    soapMessage = constructNWAdapterDataSync(sysID);
                    responseObject = serviceNowResponseParser.processMultipleResponse(serviceNowRequestPost.postDataToServiceNow(serverDetails, "/cmdb_ci_network_adapter.do?SOAP", soapMessage, false));
                    saveNWAdapterResponse(responseObject.optJSONArray("getRecordsResponse"));
                    addManufacturerSysIds(manufacturerSysIdSet,responseObject.optJSONArray("getRecordsResponse"));
                    // Runs after saveNWAdapterResponse, so components mapped just now are already
                    // in the new table and are skipped by the copy.
                    migrateNWAdapterDataFromOldTable(resourceID);
                    SyMLogger.info(serviceNowLogger, sourceClass, sourceMethod, "Syncing of ServiceNow Network Adapter data ended");
                    //Manufacturer
                    SyMLogger.info(serviceNowLogger, sourceClass, sourceMethod, "Syncing of ServiceNow Manufacturer data started");
                    // Company sys_ids are sent in IN queries of at most 1000, using the same
                    // remainder pattern as the packages. Example: 2500 ids go out as 1000, 1000
                    // and 500.
                    List manufacturerSysIds = Arrays.asList(manufacturerSysIdSet.toArray());
                    while (manufacturerSysIds.size() > 1000)
                    {
                        List manufacturerSubList = manufacturerSysIds.subList(0, 1000);
                        manufacturerSysIds = manufacturerSysIds.subList(1000, manufacturerSysIds.size());
                        soapMessage = constructManufacturerDataSync(manufacturerSubList);
                        responseObject = serviceNowResponseParser.processMultipleResponse(serviceNowRequestPost.postDataToServiceNow(serverDetails, "/core_company.do?SOAP", soapMessage, false));
                        saveManufacturerResponse(responseObject.optJSONArray("getRecordsResponse"));
                    }
                    soapMessage = constructManufacturerDataSync(manufacturerSysIds);
                    responseObject = serviceNowResponseParser.processMultipleResponse(serviceNowRequestPost.postDataToServiceNow(serverDetails, "/core_company.do?SOAP", soapMessage, false));
                    saveManufacturerResponse(responseObject.optJSONArray("getRecordsResponse"));
                    SyMLogger.info(serviceNowLogger, sourceClass, sourceMethod, "Syncing of ServiceNow Manufacturer data ended");

                }
            }
            else
            {
                SyMLogger.info(serviceNowLogger, sourceClass, sourceMethod, "Computer not present in ServiceNow database so returning null..");
            }
        }
        catch (Exception e)
        {
            SyMLogger.error(serviceNowLogger, sourceClass, sourceMethod, "Exception occurred while syncing computer data for the computer \t " + resourceID, e);
        }
        SyMLogger.info(serviceNowLogger, sourceClass, sourceMethod, "Syncing of ServiceNow data ended for the comptuerid \t" + resourceID);
        return sysID;
    }

    /*
     * Moves the computer's rows from ServiceNowInvSWInstalled that are not yet in
     * ServiceNowInvSWInstalledMapping into that table, then deletes them from the old table.
     */
    private void migrateInstalledSWDataFromOldTable(Long resourceId){
        try{
            logger.log(Level.INFO,"migrateInstalledSWDataFromOldTable() invoked");
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ServiceNowInvSWInstalled"));
            selectQuery.addSelectColumn(Column.getColumn("ServiceNowInvSWInstalled","COMPONENT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ServiceNowInvSWInstalled","COMPUTER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ServiceNowInvSWInstalled","SYS_ID"));
            selectQuery.addJoin(new Join("ServiceNowInvSWInstalled", "ServiceNowInvSWInstalledMapping", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.LEFT_JOIN));
            Criteria resIdCriteria = new Criteria(Column.getColumn("ServiceNowInvSWInstalled","COMPUTER_ID"),resourceId,QueryConstants.EQUAL);
            // The left join with the null filter copies only components that have no mapping row
            // yet, so rows already in the new table are not inserted twice.
            selectQuery.setCriteria(resIdCriteria.and(new Criteria(Column.getColumn("ServiceNowInvSWInstalledMapping", "COMPONENT_ID"), null, QueryConstants.EQUAL)));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if(dataObject!=null && dataObject.containsTable("ServiceNowInvSWInstalled")){
                logger.log(Level.INFO,"Migrating ServiceNowInvSWInstalled table entries ...");
                WritableDataObject writableDataObject = new WritableDataObject();
                Iterator iterator = dataObject.getRows("ServiceNowInvSWInstalled");
                while(iterator.hasNext()){
                    Row existingRow = (Row) iterator.next();
                    Row newRow = new Row("ServiceNowInvSWInstalledMapping");
                    newRow.set("COMPONENT_ID",existingRow.get("COMPONENT_ID"));
                    newRow.set("COMPUTER_ID",existingRow.get("COMPUTER_ID"));
                    newRow.set("SYS_ID",existingRow.get("SYS_ID"));
                    writableDataObject.addRow(newRow);
                }
                SyMUtil.getPersistence().add(writableDataObject);
                logger.log(Level.INFO,"Successfully migrated ServiceNowInvSWInstalled table entries to SERVICENOWINVSWINSTALLEDMAPPING ...");
                // The delete uses only the computer criterion. Every old row of the computer is
                // removed, including those skipped because a mapping already existed.
                DataAccess.delete("ServiceNowInvSWInstalled",resIdCriteria);
                logger.log(Level.INFO,"Cleared ServiceNowInvSWInstalled table entries for resourceId - {0} ...",resourceId);
            }
        }catch(Exception ex){
            // Failures are logged and not rethrown, so the computer sync goes on to the network
            // adapters.
            logger.log(Level.SEVERE,"Exception in migrating SW data from old table");
        }
    }

    private void migrateNWAdapterDataFromOldTable(Long resourceId){
        try{
            logger.log(Level.INFO,"migrateNWAdapterDataFromOldTable() invoked");
            // Same copy-then-delete as the installation migration, applied to adapter rows, with
            // COMPONENT_TYPE carried across unchanged.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ServiceNowInvHWComponent"));
            selectQuery.addSelectColumn(Column.getColumn("ServiceNowInvHWComponent","COMPONENT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ServiceNowInvHWComponent","COMPONENT_TYPE"));
            selectQuery.addSelectColumn(Column.getColumn("ServiceNowInvHWComponent","COMPUTER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ServiceNowInvHWComponent","SYS_ID"));
            selectQuery.addJoin(new Join("ServiceNowInvHWComponent", "ServiceNowInvHWComponentMapping", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.LEFT_JOIN));
            Criteria resIdCriteria = new Criteria(Column.getColumn("ServiceNowInvHWComponent","COMPUTER_ID"),resourceId,QueryConstants.EQUAL);
            selectQuery.setCriteria(resIdCriteria.and(new Criteria(Column.getColumn("ServiceNowInvHWComponentMapping", "COMPONENT_ID"), null, QueryConstants.EQUAL)));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if(dataObject!=null && dataObject.containsTable("ServiceNowInvHWComponent")){
                logger.log(Level.INFO,"Migrating ServiceNowInvHWComponent table entries ...");
                WritableDataObject writableDataObject = new WritableDataObject();
                Iterator iterator = dataObject.getRows("ServiceNowInvHWComponent");
                while(iterator.hasNext()){
                    Row existingRow = (Row) iterator.next();
                    Row newRow = new Row("ServiceNowInvHWComponentMapping");
                    newRow.set("COMPONENT_ID",existingRow.get("COMPONENT_ID"));
                    newRow.set("COMPONENT_TYPE",existingRow.get("COMPONENT_TYPE"));
                    newRow.set("COMPUTER_ID",existingRow.get("COMPUTER_ID"));
                    newRow.set("SYS_ID",existingRow.get("SYS_ID"));
                    writableDataObject.addRow(newRow);
                }
                SyMUtil.getPersistence().add(writableDataObject);
                logger.log(Level.INFO,"Successfully migrated ServiceNowInvHWComponent table entries to SERVICENOWINVHWCOMPONENTMAPPING ...");
                DataAccess.delete("ServiceNowInvHWComponent",resIdCriteria);
                logger.log(Level.INFO,"Cleared ServiceNowInvHWComponent table entries for resourceId - {0} ...",resourceId);
            }
        }catch(Exception ex){
            logger.log(Level.SEVERE,"Exception in migrating NW Adapter data from old table");
        }
    }

    private void addManufacturerSysIds(Set<String> manufacturerSysIdSet,JSONArray responseJsonArr){
        // Adds the company sys_ids referenced by each record: cpu_manufacturer when that key
        // exists, plus mac_manufacturer when that key exists or manufacturer otherwise. optString
        // yields an empty string for a missing key, and empty values are skipped. The set removes
        // repeats across the computer, package and adapter replies.
        if(responseJsonArr!=null && !responseJsonArr.isEmpty()){
            for(int i=0;i<responseJsonArr.length();i++){
                JSONObject responseJson =  responseJsonArr.getJSONObject(i);
                if(responseJson.has("cpu_manufacturer")){
                    String sysId = responseJson.optString("cpu_manufacturer");
                    if(!sysId.isEmpty()) {
                        manufacturerSysIdSet.add(sysId);
                    }
                }
                String sysId;
                if(responseJson.has("mac_manufacturer")){
                    sysId = responseJson.optString("mac_manufacturer");
                }else{
                    sysId = responseJson.optString("manufacturer");
                }
                if(!sysId.isEmpty()) {
                    manufacturerSysIdSet.add(sysId);
                }
            }
        }
    }
    /**
     * Syncs the database to ServiceNow, suspending the servicenow queue while the sync runs.
     */

    public void dbFullSync(boolean isFullDBSync,ArrayList computerList){
        String sourceMethod = "dbFullSync";
        try{
            SyMLogger.info(serviceNowLogger, sourceClass, sourceMethod, "Full DB Sync to Servicenow Started ");
            SyMLogger.info(serviceNowLogger, sourceClass, sourceMethod, "Disabling the servicenow queue since data sync is going to start.. will be enabled after sync");
            // Suspends the queue only if it is not already suspended. The finally block resumes it
            // whenever it is found suspended, whether the sync succeeded or threw.
            DCQueue serviceNowQueue = DCQueueHandler.getQueue("servicenow-data");
            if(!serviceNowQueue.isQueueSuspended()){
            	serviceNowQueue.suspendQExecution();
            }
            Long syncStartTime = System.currentTimeMillis();
            SyMLogger.info(serviceNowLogger, sourceClass, sourceMethod, "Full DB Sync to Servicenow Started {0}",new Object[]{syncStartTime});
            // isFullDBSync true pages through every computer whose managed status is 61, while
            // false restricts the push to computerList.
            computerFullSync(ServiceNowUtil.getInstance().getServerDetails(),isFullDBSync,computerList);
            SyMLogger.info(serviceNowLogger, sourceClass, sourceMethod, "Full DB Sync to Servicenow Ended,time taken for syncing is " + (System.currentTimeMillis() - syncStartTime) / 1000 + "Seconds");
            SyMLogger.info(serviceNowLogger, sourceClass, sourceMethod, "Resuming servicenow queue since data sync is completed successfully");
        }
        catch (Exception e)
        {
            serviceNowLogger.log(Level.WARNING, "Exception occurred while DB Full Sync to Servicenow", e);
        }finally{
        	try{
        	    SyMLogger.info(serviceNowLogger, sourceClass, sourceMethod, "Resuming servicenow queue since data sync is completed successfully");
        	    DCQueue serviceNowQueue = DCQueueHandler.getQueue("servicenow-data");
            	if(serviceNowQueue.isQueueSuspended()){
               	    serviceNowQueue.resumeQExecution();
            	}
        	 }catch(Exception e){
        		 serviceNowLogger.log(Level.WARNING,"Exception occurred while Resumoing Servicenow Queue");
        	 }
        }
    }

    /**
     * Posts managed computers and their software, network adapter, disk, file system,
     * memory module, IP address and serial number data to ServiceNow; a full DB sync
     * pages through all managed computers 1000 at a time, otherwise only the given
     * computers are sent.
     */
    public void computerFullSync(HashMap<String, String> serverDetails, boolean isDBFullSync,ArrayList computerList) throws Exception{
        Connection connection = null;
        DataSet dataSet = null;
        // The product name property, sent as u_discovery_source on every computer and copied into
        // commonProps for the child records.
        String discoverySource = SyMUtil.getProductProperty("productname");
        // Caches the DNS domain resolved for each NetBIOS domain name across all pages, so
        // SoMUtil.getADDomainName runs once per distinct domain.
        HashMap domainMap = new HashMap();
        // The Range start begins at 1 and advances by 1000 per page, giving starts 1, 1001, 2001
        // and so on.
        int offsetRange = 1;
        int totalComputers =0;
        Long resourceID = null;
        boolean isUserMappingEnabled = ServiceNowUtil.getInstance().isUserMappingEnabled();
        ServiceNowInvUtil serviceNowInvUtil = ServiceNowInvUtil.getInstance();
        do{
            totalComputers = 0;
            try{
                // The derived table supplies the motherboard serial number per computer. It is
                // attached with a left join, so computers without motherboard data still appear.
                SelectQuery baseBoardQuery = new SelectQueryImpl(Table.getTable("InvMotherboard"));
                baseBoardQuery.addJoin(new Join("InvMotherboard", "InvComponent", new String[] {"COMPONENT_ID"}, new String[] {"COMPONENT_ID"}, Join.INNER_JOIN));
                baseBoardQuery.addSelectColumn(Column.getColumn("InvMotherboard", "COMPONENT_ID"));
                baseBoardQuery.addSelectColumn(Column.getColumn("InvMotherboard", "SERIAL_NUMBER", "baseBoardSerialNumber"));
                baseBoardQuery.addSelectColumn(Column.getColumn("InvComponent", "COMPUTER_ID", "baseBoardComputerID"));
                DerivedTable baseBoardTable = new DerivedTable("BaseBoardTable", baseBoardQuery);
                //Computer Sync
                SelectQuery computerQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
                computerQuery.addJoin(new Join("ManagedComputer", "InvComputer", new String[]{"RESOURCE_ID"}, new String[]{"COMPUTER_ID"}, Join.INNER_JOIN));
                computerQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                computerQuery.addJoin(new Join("InvComputer", "InvComputerOSRel", new String[]{"COMPUTER_ID"}, new String[]{"COMPUTER_ID"}, Join.LEFT_JOIN));
                computerQuery.addJoin(new Join("InvComputerOSRel", "InvSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, Join.LEFT_JOIN));
                computerQuery.addJoin(new Join("InvComputer", "ResourceMACIP", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
                computerQuery.addJoin(new Join("InvComputer", "InvClientScanStatus", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
                computerQuery.addJoin(new Join("InvComputer", "InvComputerExtn", new String[]{"COMPUTER_ID"}, new String[]{"COMPUTER_ID"}, Join.LEFT_JOIN));
                computerQuery.addJoin(new Join("InvComputer", "InvManufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, Join.LEFT_JOIN));
                // InvHWComponent, InvProcessor and InvHW are inner joins, so computers without
                // processor component rows are left out of the push.
                computerQuery.addJoin(new Join("InvComputer", "InvHWComponent", new String[]{"COMPUTER_ID"}, new String[]{"COMPUTER_ID"}, Join.INNER_JOIN));
                computerQuery.addJoin(new Join("InvHWComponent", "InvProcessor", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.INNER_JOIN));
                computerQuery.addJoin(new Join("InvHWComponent", "InvHW", new String[]{"HW_ID"}, new String[]{"HW_ID"}, Join.INNER_JOIN));
                computerQuery.addJoin(new Join("InvComputer", "ComputerType", new String[]{"COMPUTER_TYPE"}, new String[]{"COMPUTER_TYPE_ID"}, Join.LEFT_JOIN));
                Column invHWCol = Column.getColumn("InvHW", "MANUFACTURER_ID");
                Column cpuManCol = Column.getColumn("cpuManufacturer", "MANUFACTURER_ID");
                Criteria cpuCriteria = new Criteria(invHWCol, cpuManCol, QueryConstants.EQUAL);
                // InvManufacturer is joined a second time under the alias cpuManufacturer, matched
                // on the processor hardware's MANUFACTURER_ID, to give the CPU maker separately
                // from the computer maker.
                computerQuery.addJoin(new Join(Table.getTable("InvHW"), Table.getTable("InvManufacturer", "cpuManufacturer"), cpuCriteria, Join.LEFT_JOIN));
                computerQuery.addJoin(new Join(Table.getTable("InvComputer"), baseBoardTable, new String[] { "COMPUTER_ID" }, new String[] { "baseBoardComputerID" }, Join.LEFT_JOIN));
                // The order of these columns is a contract. Value i+1 of each row is written under
                // key i of serviceNowInvUtil.computerSyncData, so adding, removing or moving a
                // column has to be mirrored there.
                ArrayList computerColumns = new ArrayList();
                computerColumns.add(Column.getColumn("ManagedComputer", "FULL_NAME"));
                computerColumns.add(Column.getColumn("Resource", "RESOURCE_ID"));
                computerColumns.add(Column.getColumn("InvComputer", "SERVICETAG"));
                computerColumns.add(Column.getColumn("BaseBoardTable", "baseBoardSerialNumber"));
                computerColumns.add(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
                computerColumns.add(Column.getColumn("InvSW", "SOFTWARE_NAME"));
                computerColumns.add(Column.getColumn("InvComputerOSRel", "OS_VERSION"));
                computerColumns.add(Column.getColumn("InvComputerOSRel", "SERVICE_PACK"));
                computerColumns.add(Column.getColumn("InvComputer", "MODEL"));
                computerColumns.add(Column.getColumn("InvComputer", "ASSET_TAG"));
                computerColumns.add(Column.getColumn("InvComputer", "TOTAL_RAM_MEMORY_MB"));
                computerColumns.add(Column.getColumn("InvComputer", "TOTAL_SIZE_GB"));
                computerColumns.add(Column.getColumn("ResourceMACIP", "IP_ADDRESS_ALL"));
                computerColumns.add(Column.getColumn("ResourceMACIP", "MAC_ADDRESS_ALL"));
                computerColumns.add(Column.getColumn("ManagedComputer", "AGENT_INSTALLED_ON"));
                computerColumns.add(Column.getColumn("InvClientScanStatus", "LAST_SUCCESSFUL_SCAN"));
                computerColumns.add(Column.getColumn("InvComputerExtn", "WARRANTY_EXPIRY_DATE"));
                computerColumns.add(Column.getColumn("InvComputer", "NO_OF_PROCESSORS"));
                computerColumns.add(Column.getColumn("InvManufacturer", "MANUFACTURER_NAME"));
                computerColumns.add(Column.getColumn("cpuManufacturer", "MANUFACTURER_NAME"));
                computerColumns.add(Column.getColumn("cpuManufacturer", "MANUFACTURER_NAME"));
                computerColumns.add(Column.getColumn("InvProcessor", "CLOCK_SPEED"));
                computerColumns.add(Column.getColumn("InvHW", "HW_NAME"));
                computerColumns.add(Column.getColumn("ComputerType", "DISPLAY_LABEL"));
                if(isUserMappingEnabled){    
                    computerQuery.addJoin(new Join("ManagedComputer", "AgentContact", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
                    // Added only when user mapping is enabled. The u_assigned_to key reads
                    // ACTIVE_LOGGED_ON_USERS by column name rather than by position.
                    computerColumns.add(Column.getColumn("AgentContact", "ACTIVE_LOGGED_ON_USERS"));
                }
                Criteria managedStatusCriteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL);
                // Rows are grouped on every listed column, and NO_OF_CORES is summed into an extra
                // column selected last. A computer with several processor rows thus yields one row
                // carrying their total core count.
                GroupByClause groupByClause = new GroupByClause(computerColumns);
                computerQuery.setGroupByClause(groupByClause);
                Column coreColumn = Column.getColumn("InvProcessor", "NO_OF_CORES");
                Column coreCount = coreColumn.summation();
                computerColumns.add(coreCount);
                computerQuery.addSelectColumns(computerColumns);
                // Sorting by RESOURCE_ID keeps the Range windows consistent from one page query to
                // the next.
                SortColumn sortColumn = new SortColumn("Resource", "RESOURCE_ID", true);
                computerQuery.addSortColumn(sortColumn);
                if(isDBFullSync){
                    computerQuery.setCriteria(managedStatusCriteria);
                    Range limit = new Range(offsetRange, 1000);
                    computerQuery.setRange(limit);
                    offsetRange +=1000;
                }else{
                    Criteria computerCriteria = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), computerList.toArray(), QueryConstants.IN);
                    computerQuery.setCriteria(computerCriteria.and(managedStatusCriteria));
                }
                // A connection is opened for each page and is closed, along with the data set, in
                // the finally block.
                connection = RelationalAPI.getInstance().getConnection();
                dataSet = RelationalAPI.getInstance().executeQuery(computerQuery, connection);
                if (dataSet != null) {
                    ArrayList<Long> resourceIDs = new ArrayList<>();
                    JSONArray computers = new JSONArray();
                    HashMap resourceMap = new HashMap();
                    JSONArray serialNumbers = new JSONArray();
                    boolean isDataPosted;
                    int computersCount = 0;
                    while (dataSet.next()) {
                        // Counts the rows of this page. The do-while repeats only when the count
                        // reaches exactly 1000.
                        totalComputers++;
                        JSONObject computer = new JSONObject();
                        ArrayList computerSyncData = serviceNowInvUtil.computerSyncData(isUserMappingEnabled);
                        for (int i = 0; i < computerSyncData.size(); i++) {
                            String propKey = String.valueOf(computerSyncData.get(i));
                            String propsValue = serviceNowInvUtil.filterValue(String.valueOf(dataSet.getValue(i + 1)));
                            // The discovery date keys hold epoch values: empty, -1 and 0 become an
                            // empty string, and other values are formatted as yyyy-MM-dd HH:mm:ss.
                            // The warranty key uses MM/dd/yyyy and treats 0 or empty as no date.
                            if (!propKey.equals("u_first_discovered") && !propKey.equals("u_last_discovered")) {
                                if (propKey.equals("u_warranty_expiration")) {
                                    if (!propsValue.equals("0") && !propsValue.equals("")) {
                                        computer.put(propKey, Utils.getDate(Long.valueOf(propsValue), "MM/dd/yyyy"));
                                    } else {
                                        computer.put(propKey, "");
                                    }
                                } else if (propKey.equals("u_assigned_to")) {
                                    String loggedOnUsers = (String) dataSet.getValue("ACTIVE_LOGGED_ON_USERS");
                                    String loggedUser = serviceNowInvUtil.getSingleUser(loggedOnUsers);
                                    computer.put("u_assigned_to", serviceNowInvUtil.filterValue(loggedUser));

                                } else {
                                    computer.put(propKey, InvPropertyHandler.filterValue(propsValue));
                                }
                            } else {
                                if (!propsValue.isEmpty() && !propsValue.equals("-1") && !propsValue.equals("0")) {
                                    computer.put(propKey, Utils.getDate(Long.valueOf(propsValue), "yyyy-MM-dd HH:mm:ss"));
                                } else {
                                    computer.put(propKey, "");
                                }
                            }
                        }
                        // u_os_domain comes from computerSyncData's keys, and getString throws if
                        // that key is missing, which ends the page.
                        String domainName = computer.getString("u_os_domain");
                        String dnsDomain = "";
                        if (domainMap.containsKey(domainName)) {
                            dnsDomain = (String) domainMap.get(domainName);
                        } else {
                            dnsDomain = serviceNowInvUtil.filterValue(SoMUtil.getInstance().getADDomainName(domainName));
                            domainMap.put(domainName, dnsDomain);
                        }
                        computer.put("u_dns_domain", InvPropertyHandler.filterValue(dnsDomain));
                        computer.put("u_discovery_source", discoverySource);
                        computer.put("u_custom_column", "");
                        String currentTimeStr = Utils.getDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
                        // u_last_discovered is overwritten with the current time, so the value
                        // from the query does not reach ServiceNow.
                        computer.put("u_last_discovered", currentTimeStr);
                        computers.put(computer);
                        resourceID = Long.parseLong(dataSet.getValue("RESOURCE_ID").toString());
                        resourceIDs.add(resourceID);
                        // commonProps carries the computer identity fields into every software,
                        // adapter, disk and other child record of this computer. resourceMap
                        // indexes it by RESOURCE_ID for the child sync methods.
                        HashMap commonProps = new HashMap();
                        commonProps.put("u_resource_id", computer.getString("u_resource_id"));
                        commonProps.put("u_computer_name", computer.getString("u_name"));
                        commonProps.put("u_serial_number", computer.getString("u_serial_number"));
                        commonProps.put("u_computer_dns_domain", computer.getString("u_dns_domain"));
                        commonProps.put("u_discovery_source", computer.getString("u_discovery_source"));
                        commonProps.put("u_first_discovered", computer.getString("u_first_discovered"));
                        commonProps.put("u_last_discovered", computer.getString("u_last_discovered"));
                        resourceMap.put(resourceID, commonProps);
                        JSONObject serialNumberJson = ServiceNowSGDataSyncHandler.getSerialNumberJsonFromComputer(computer, commonProps);
                        JSONArray additionalEntries = new JSONArray();
                        // transformProperties may add further serial number entries beside the
                        // main one, and all of them go into serialNumbers for the batch post.
                        ServiceNowInvPropertyHandler.transformProperties("serialNumbers", serialNumberJson, additionalEntries);
                        serialNumbers.put(serialNumberJson);
                        serialNumbers.putAll(additionalEntries);
                        computersCount++;
                        // Every 100 computers the batch is posted. Only when the computer post
                        // succeeds are that batch's software, adapters, removed software, disks,
                        // file systems, memory modules, IP addresses and serial numbers sent,
                        // keyed by the same resourceIDs.
                        if (computersCount == 100) {
                            isDataPosted = serviceNowInvUtil.postDataOrAddToQueue(serverDetails, resourceID, computers, "computer", "/api/now/import/x_manen_sgec_meec_computer/insertMultiple");
                            if (isDataPosted) {
                                softwareFullSync(serverDetails, resourceIDs, resourceMap);
                                JSONArray ipAddresses = new JSONArray();
                                networkFullSync(serverDetails, resourceIDs, resourceMap, ipAddresses);
                                serviceNowInvUtil.removedSoftwares(serverDetails, null, resourceMap, resourceIDs, Boolean.TRUE);
                                ServiceNowSGDataSyncHandler.disksFullSync(serverDetails, resourceIDs, resourceMap);
                                ServiceNowSGDataSyncHandler.fileSystemsFullSync(serverDetails, resourceIDs, resourceMap);
                                ServiceNowSGDataSyncHandler.memoryModulesFullSync(serverDetails, resourceIDs, resourceMap);
                                ServiceNowSGDataSyncHandler.ipAddressesFullSync(serverDetails, resourceIDs, ipAddresses);
                                ServiceNowSGDataSyncHandler.serialNumbersFullSync(serverDetails, resourceIDs, serialNumbers);
                            } else {
                                logger.log(Level.INFO, "Computer data posting failed for these computers {0}", new Object[]{resourceIDs});
                            }
                            // Starts a fresh batch of ids and computer records for the next 100
                            // rows.
                            resourceIDs = new ArrayList();
                            computers = new JSONArray();
                            computersCount = 0;
                        }
                    }
                    // The final partial batch is posted the same way, with its first resource id
                    // passed for queueing. For a non-full sync the combined outcome of all posts
                    // is then saved.
                    if(computersCount > 0) {
                        isDataPosted = serviceNowInvUtil.postDataOrAddToQueue(serverDetails, resourceIDs.get(0), computers, "computer", "/api/now/import/x_manen_sgec_meec_computer/insertMultiple");
                        if(isDataPosted){
                            boolean issoftwarePosted = softwareFullSync(serverDetails, resourceIDs,resourceMap);
                            JSONArray ipAddresses = new JSONArray();
                            boolean isNetworkPosted = networkFullSync(serverDetails, resourceIDs, resourceMap, ipAddresses);
                            boolean isremovedSoftwarePosted = serviceNowInvUtil.removedSoftwares(serverDetails, null, resourceMap, resourceIDs, Boolean.TRUE);
                            boolean isDisksPosted = ServiceNowSGDataSyncHandler.disksFullSync(serverDetails, resourceIDs, resourceMap);
                            boolean isFileSystemsPosted = ServiceNowSGDataSyncHandler.fileSystemsFullSync(serverDetails, resourceIDs, resourceMap);
                            boolean isMemoryModulesPosted = ServiceNowSGDataSyncHandler.memoryModulesFullSync(serverDetails, resourceIDs, resourceMap);
                            boolean isIpAddressesPosted = ServiceNowSGDataSyncHandler.ipAddressesFullSync(serverDetails, resourceIDs, ipAddresses);
                            boolean isSerialNumbersPosted = ServiceNowSGDataSyncHandler.serialNumbersFullSync(serverDetails, resourceIDs, serialNumbers);
                            if (!isDBFullSync) {
                                // Only when every child post succeeded is the posting response
                                // saved as "true", and the batch processor scheduler is switched
                                // on if it is off. Any failure saves "false".
                                if (issoftwarePosted && isNetworkPosted && isremovedSoftwarePosted && isDisksPosted && isFileSystemsPosted && isMemoryModulesPosted && isIpAddressesPosted && isSerialNumbersPosted) {
                                    ServiceNowInvDataHandler.getInstance().saveDataPostingResponse(resourceID, "true");
                                    if (!SGCBatchProcessorTask.isSchedulerEnabled()) {
                                        SGCBatchProcessorTask.setSchedulerState(true);
                                    }
                                } else {
                                    ServiceNowInvDataHandler.getInstance().saveDataPostingResponse(resourceID, "false");
                                }
                            }
                        }else{
                            if (!isDBFullSync) {
                                ServiceNowInvDataHandler.getInstance().saveDataPostingResponse(resourceID, "false");
                            }
                            logger.log(Level.INFO, "Computer data posting failed for these computers {0}", new Object[]{resourceIDs});
                        }
                    }

                }
            }catch(Exception e){
                // Exceptions are logged per page. A page that throws before 1000 rows are counted
                // ends the do-while, so later pages are not fetched.
                logger.log(Level.WARNING,"exception occurred while construct computer data ",e);
            }finally{
                try{
                    if(dataSet!=null){//Close the dataSet to release the result set if it returns multiple rows
                        dataSet.close();
                    }
                    if(connection!= null){
                        connection.close();
                    }
                }catch(SQLException e){
                    SyMLogger.error(logger, sourceClass, "dbFullSync", "SQLException while closing connection softwareLastUsage ", e);//No I18N
                }
            }
        }while(totalComputers == 1000);
    }
    /**
     * Posts the installed software of the given computers to ServiceNow in batches.
     */
    public boolean softwareFullSync(HashMap<String, String> serverDetails, ArrayList computerList,HashMap commonPropsArray){
        // Builds one record per installation from the computer's common props plus the package
        // name, version, manufacturer, uninstall string and install date. Full batches of
        // SGCBatchUtil.getBatchSize() go through postData, and a failure returns false at once.
        // The remainder goes through postDataOrAddToQueue and its result is returned, while no
        // rows or an exception give false.
        JSONArray softwares = new JSONArray();
        try{
            SelectQuery softwareQuery = new SelectQueryImpl(Table.getTable("InvSWInstalled"));
            softwareQuery.addJoin(new Join("InvSWInstalled", "InvSW", new String[] {"SOFTWARE_ID"}, new String[] {"SOFTWARE_ID"}, Join.INNER_JOIN));
            // The inner join to InvManufacturer excludes packages without a manufacturer row, so
            // the manufacturerRow lookup below finds a row for each package visited.
            softwareQuery.addJoin(new Join("InvSW", "InvManufacturer", new String[] {"MANUFACTURER_ID"}, new String[] {"MANUFACTURER_ID"}, Join.INNER_JOIN));

            softwareQuery.addSelectColumn(Column.getColumn("InvSWInstalled","COMPONENT_ID"));
            softwareQuery.addSelectColumn(Column.getColumn("InvSWInstalled","COMPUTER_ID"));
            softwareQuery.addSelectColumn(Column.getColumn("InvSWInstalled","SOFTWARE_ID"));
            softwareQuery.addSelectColumn(Column.getColumn("InvSWInstalled","INSTALLED_DATE"));
            softwareQuery.addSelectColumn(Column.getColumn("InvSWInstalled","UNINSTALL_STRING"));

            softwareQuery.addSelectColumn(Column.getColumn("InvSW","SOFTWARE_ID"));
            softwareQuery.addSelectColumn(Column.getColumn("InvSW","MANUFACTURER_ID"));
            softwareQuery.addSelectColumn(Column.getColumn("InvSW","SOFTWARE_NAME"));
            softwareQuery.addSelectColumn(Column.getColumn("InvSW","SOFTWARE_VERSION"));

            softwareQuery.addSelectColumn(Column.getColumn("InvManufacturer","MANUFACTURER_ID"));
            softwareQuery.addSelectColumn(Column.getColumn("InvManufacturer","MANUFACTURER_NAME"));

            Criteria computerCriteria = new Criteria(Column.getColumn("InvSWInstalled", "COMPUTER_ID"), computerList.toArray(), QueryConstants.IN);
            softwareQuery.setCriteria(computerCriteria);
            DataObject dataObject = DataAccess.get(softwareQuery);
            ServiceNowInvUtil serviceNowInvUtil = ServiceNowInvUtil.getInstance();
            if(dataObject!=null && !dataObject.isEmpty()){
                Iterator invsw= dataObject.getRows("InvSW");
                boolean isPosted ;
                int softwareCount = 0;
                while(invsw.hasNext()){
                    Row invswRow = (Row) invsw.next();
                    Row manufacturerRow = dataObject.getRow("InvManufacturer", new Criteria(Column.getColumn("InvManufacturer","MANUFACTURER_ID"), invswRow.get("MANUFACTURER_ID"), QueryConstants.EQUAL));
                    // Installations are visited per package, so a package's installs across all
                    // computers of the batch sit next to each other in the posted records.
                    Iterator invswInstalled = dataObject.getRows("InvSWInstalled", new Criteria(Column.getColumn("InvSWInstalled","SOFTWARE_ID"), invswRow.get("SOFTWARE_ID"), QueryConstants.EQUAL));
                    while(invswInstalled.hasNext()){
                        Row invswInstalledRow = (Row) invswInstalled.next();
                        Long resourceID = invswInstalledRow.getLong("COMPUTER_ID");
                        HashMap commonProps = (HashMap) commonPropsArray.get(resourceID);
                        // commonPropsArray is expected to hold an entry for every computer in
                        // computerList. The record starts from those fields and adds the package
                        // fields.
                        JSONObject software = new JSONObject(commonProps);
                        software.put("u_name",InvPropertyHandler.filterValue(invswRow.getString("SOFTWARE_NAME")));
                        software.put("u_version",InvPropertyHandler.filterValue(invswRow.getString("SOFTWARE_VERSION")));
                        software.put("u_manufacturer",InvPropertyHandler.filterValue(manufacturerRow.getString("MANUFACTURER_NAME")));
                        software.put("u_uninstall_string",InvPropertyHandler.filterValue(invswInstalledRow.getString("UNINSTALL_STRING")));
                        Long installedDate = invswInstalledRow.getLong("INSTALLED_DATE");
                        // An INSTALLED_DATE of 0 means no date and is sent as an empty string.
                        if(installedDate!=0){
                            software.put("u_installed_date",Utils.getDate(installedDate,"yyyy-MM-dd HH:mm:ss"));
                        }else{
                            software.put("u_installed_date","");
                        }
                        softwares.put(software);
                        softwareCount++;
                        if(softwareCount == SGCBatchUtil.getBatchSize()){
                            isPosted = serviceNowInvUtil.postData(serverDetails, softwares, "software", "/api/now/import/x_manen_sgec_meec_software/insertMultiple");
                            softwares = new JSONArray();
                            softwareCount = 0;
                            if(!isPosted){
                                return false;
                            }
                        }
                    }
                }
                if(softwareCount > 0) {
                    return serviceNowInvUtil.postDataOrAddToQueue(serverDetails, (Long) computerList.get(0), softwares, "software", "/api/now/import/x_manen_sgec_meec_software/insertMultiple");
                }
            }
        }catch(Exception e){
            logger.log(Level.WARNING,"Exception occurred while construct software data",e);
        }
        return false;
    }

    /**
     * Posts the network adapters of the given computers to ServiceNow in batches and
     * collects their IP address entries into ipAddresses.
     */
    public boolean networkFullSync(HashMap<String, String> serverDetails, ArrayList computerList, HashMap commonPropsArray,JSONArray ipAddresses){
        JSONArray networkAdapters = new JSONArray();
        int networkCount = 0;
        try{
            // Inner joins to InvNetworkAdapter, InvHW and InvManufacturer keep only adapters whose
            // hardware has a manufacturer row, so manufacturerRow and invnwAdapRow below are found
            // for every component.
            SelectQuery networkQuery = new SelectQueryImpl(Table.getTable("InvHWComponent"));
            networkQuery.addJoin(new Join("InvHWComponent", "InvNetworkAdapter", new String[] {"COMPONENT_ID"}, new String[] {"COMPONENT_ID"}, Join.INNER_JOIN));
            networkQuery.addJoin(new Join("InvHWComponent", "InvHW", new String[] {"HW_ID"}, new String[] {"HW_ID"}, Join.INNER_JOIN));
            networkQuery.addJoin(new Join("InvHW", "InvManufacturer", new String[] {"MANUFACTURER_ID"}, new String[] {"MANUFACTURER_ID"}, Join.INNER_JOIN));

            networkQuery.addSelectColumn(Column.getColumn("InvHW","HW_ID"));
            networkQuery.addSelectColumn(Column.getColumn("InvHW","HW_NAME"));
            networkQuery.addSelectColumn(Column.getColumn("InvHW","MANUFACTURER_ID"));

            networkQuery.addSelectColumn(Column.getColumn("InvNetworkAdapter","COMPONENT_ID"));
            networkQuery.addSelectColumn(Column.getColumn("InvNetworkAdapter","DEFAULT_IP_GATEWAY"));
            networkQuery.addSelectColumn(Column.getColumn("InvNetworkAdapter","IP_SUBNET"));
            networkQuery.addSelectColumn(Column.getColumn("InvNetworkAdapter","IP_ADDR"));
            networkQuery.addSelectColumn(Column.getColumn("InvNetworkAdapter","DNS_DOMAIN"));
            networkQuery.addSelectColumn(Column.getColumn("InvNetworkAdapter","IS_DHCP_ENABLED"));

            networkQuery.addSelectColumn(Column.getColumn("InvHWComponent","COMPONENT_ID"));
            networkQuery.addSelectColumn(Column.getColumn("InvHWComponent","COMPUTER_ID"));
            networkQuery.addSelectColumn(Column.getColumn("InvHWComponent","HW_ID"));
            networkQuery.addSelectColumn(Column.getColumn("InvHWComponent","DEVICE_ID"));

            networkQuery.addSelectColumn(Column.getColumn("InvManufacturer","MANUFACTURER_ID"));
            networkQuery.addSelectColumn(Column.getColumn("InvManufacturer","MANUFACTURER_NAME"));

            networkQuery.setCriteria(new Criteria(Column.getColumn("InvHWComponent","COMPUTER_ID"), computerList.toArray(), QueryConstants.IN));
            ServiceNowInvUtil serviceNowInvUtil = ServiceNowInvUtil.getInstance();
            DataObject dataObject = DataAccess.get(networkQuery);
            // No adapter rows for the batch returns false, which counts as a failed child post in
            // computerFullSync's final check.
            if(dataObject == null || dataObject.isEmpty() ){
                return false;
            }
            Iterator invHW = dataObject.getRows("InvHW");
            while(invHW.hasNext()){
                Row invHWRow = (Row) invHW.next();
                Row manufacturerRow = dataObject.getRow("InvManufacturer", new Criteria(Column.getColumn("InvManufacturer","MANUFACTURER_ID"), invHWRow.get("MANUFACTURER_ID"), QueryConstants.EQUAL));
                Iterator invHWComponent = dataObject.getRows("InvHWComponent", new Criteria(Column.getColumn("InvHWComponent","HW_ID"), invHWRow.get("HW_ID"), QueryConstants.EQUAL));
                while(invHWComponent.hasNext()){
                    Row invHWComponentROW = (Row) invHWComponent.next();
                    Row invnwAdapRow = dataObject.getRow("InvNetworkAdapter", new Criteria(Column.getColumn("InvNetworkAdapter","COMPONENT_ID") , invHWComponentROW.get("COMPONENT_ID"), QueryConstants.EQUAL));
                    Long resourceID = invHWComponentROW.getLong("COMPUTER_ID");
                    HashMap commonProps = (HashMap) commonPropsArray.get(resourceID);
                    JSONObject network = new JSONObject(commonProps);
                    network.put("u_name",InvPropertyHandler.filterValue(invHWRow.getString("HW_NAME")));
                    network.put("u_mac_manufacturer",InvPropertyHandler.filterValue(manufacturerRow.getString("MANUFACTURER_NAME")));
                    network.put("u_mac_address",InvPropertyHandler.filterValue(invHWComponentROW.getString("DEVICE_ID")));
                    network.put("u_dhcp_enabled",InvPropertyHandler.filterValue(String.valueOf(invnwAdapRow.get("IS_DHCP_ENABLED"))));
                    network.put("u_dns_domain",InvPropertyHandler.filterValue(invnwAdapRow.getString("DNS_DOMAIN")));
                    network.put("u_ip_address",InvPropertyHandler.filterValue(invnwAdapRow.getString("IP_ADDR")));
                    network.put("u_ip_default_gateway",InvPropertyHandler.filterValue(invnwAdapRow.getString("DEFAULT_IP_GATEWAY")));
                    network.put("u_netmask",InvPropertyHandler.filterValue(invnwAdapRow.getString("IP_SUBNET")));
                    network.put("u_custom_column","");
                    networkAdapters.put(network);
                    // The IP entry is derived from the finished adapter record.
                    // transformProperties may append further entries into ipv6addresses, and all
                    // of them go into the caller's ipAddresses for ipAddressesFullSync.
                    JSONObject ipAddressJson = ServiceNowSGDataSyncHandler.getIpAddressJsonFromNetwork(network, commonProps);
                    JSONArray ipv6addresses = new JSONArray();
                    ServiceNowInvPropertyHandler.transformProperties("ipAddresses", ipAddressJson, ipv6addresses);
                    ipAddresses.put(ipAddressJson);
                    ipAddresses.putAll(ipv6addresses);
                    networkCount++;
                    // Full batches are posted with postData. The remainder goes through
                    // postDataOrAddToQueue with the batch's first computer id, and its result is
                    // what the method returns.
                    if(networkCount == SGCBatchUtil.getBatchSize()){
                        serviceNowInvUtil.postData(serverDetails, networkAdapters, "network", "/api/now/import/x_manen_sgec_meec_network_adapter/insertMultiple");
                        networkAdapters = new JSONArray();
                        networkCount = 0;
                    }
                }
            }
            if(networkCount > 0) {
                return serviceNowInvUtil.postDataOrAddToQueue(serverDetails, (Long) computerList.get(0), networkAdapters, "network", "/api/now/import/x_manen_sgec_meec_network_adapter/insertMultiple");
            }
        }catch(Exception e){
            logger.log(Level.WARNING,"Exception occurred while construct network adapter data",e);
        }
        return false;
    }
}
