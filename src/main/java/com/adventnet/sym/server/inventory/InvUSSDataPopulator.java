/*
 * Stores a user-specific software scan for one computer. It resolves the managed resource, then
 * writes system users, installed software and hardware, records the hardware and software audit
 * history, refreshes the software and hardware summaries and marks the scan successful. Later
 * steps reuse the audit lists returned by earlier ones. The resource details table built first
 * supplies name, ID, customer and domain to every helper. populateUSSData is synchronized on the
 * class, so only one call runs at a time, and any failure after the resource is resolved marks the
 * scan failed and is rethrown as SyMException code 1001.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMComputerUtil;
import com.adventnet.sym.server.admin.SoMHandler;
import com.adventnet.sym.server.integration.servicenow.ServiceNowDataSyncHandler;
import com.adventnet.sym.server.integration.servicenow.util.ServiceNowUtil;
import com.me.dc.som.core.Computer;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.queue.DCQueueData;

import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * This class will handle the User Specific Software data population. This will harvest for the data from the resource and then process the software data and get it inserted into the DB.
 */
public class InvUSSDataPopulator 
{
    private static String sourceClass = "InvUSSDataPopulator";
    private static Logger logger = Logger.getLogger("InventoryLog");
    
    /**
     * This method handles the User Specific Software data population.
     * @param dataObject
     * @param qData
     * @throws com.me.devicemanagement.framework.server.exception.SyMException
     */
    public static synchronized void populateUSSData(DataObject dataObject, DCQueueData qData) throws SyMException 
    {
        String sourceMethod = "populateUSSData";
        Long resourceID = null;
        String resourceName = "";
        long startTime = System.currentTimeMillis();
        // The shared log model collects client name, IDs, per-step timings, record counts, total
        // time and scan status for this run.
        InvLogger logModel = InvLogger.getInstance();
        SyMLogger.info(logger, sourceClass, sourceMethod, "Data population for User Specific Software data initiated...");
        try 
        {
            Row resRow = dataObject.getRow("Resource");
            Hashtable resDetailsHt = getResourceDetails(resRow);
            // A Resource row missing from the data object, or a computer that is not managed, ends
            // the run quietly: no scan status is set and nothing is thrown.
            if( resDetailsHt == null || resDetailsHt.isEmpty() ) 
            {
                SyMLogger.info(logger, sourceClass, sourceMethod, "Data population stopped as the computer is not available in resource table..");
                return;
            }
            // Values are read back through String.valueOf, so the conversion works whatever
            // numeric type the row column held.
            resourceID      = Long.valueOf(String.valueOf(resDetailsHt.get("RESOURCE_ID")));
            Long customerID = Long.valueOf(String.valueOf(resDetailsHt.get("CUSTOMER_ID")));
            resourceName    = String.valueOf(resDetailsHt.get("RESOURCE_NAME"));
            String domainName = String.valueOf(resDetailsHt.get("DOMAIN_NAME"));
            
            logModel.getLogObject().put("clientName", resourceName);
            logModel.getLogObject().put("resourceID", resourceID);
            logModel.addNestedObject(InventoryDataPopulator.populationTime);
            logModel.addNestedObject(InventoryDataPopulator.recordCounts);
            
            // First Harvest for the system user records
            InvSystemUsersDataPopulator.populateSysUserData(dataObject, resourceName, resourceID, customerID, false);
            // Timings are measured from startTime, so each entry is cumulative: the software entry
            // recorded next also includes the system-user time.
            logModel.addDataToNestedObject(InventoryDataPopulator.populationTime, Integer.toString(29), (System.currentTimeMillis() - startTime));
            // Then Harvest for the installed software data
            JSONArray swAuditList = populateSoftwareDetails( dataObject, resDetailsHt );
            logModel.addDataToNestedObject(InventoryDataPopulator.populationTime, Integer.toString(18), (System.currentTimeMillis() - startTime));
            // Then harvest for the hardware data  
            JSONArray hwAuditList = populateHardwareDetails( dataObject, resDetailsHt );
            boolean bUpdateStatus =  false;
            // Fetched here for the hardware audit; populateHistoryDetails fetches it again with
            // the same arguments for the software audit.
            Long auditID = InvDataPopulator.getAuditID(resourceID, dataObject, true);
            logModel.getLogObject().put("auditID", auditID);
            // The hardware audit is skipped when the hardware step returned null or an empty list,
            // but the hardware summary below still receives the list as returned.
            if(hwAuditList != null && hwAuditList.length()>0) {                
                // Written with the update flag false, before the software history entry, which
                // passes true.
                InvDataPopulator.populateAuditData(resourceName, resourceID, auditID, true, 
                                                                        bUpdateStatus, hwAuditList, null, null);
            }
            // Now move to History Scan table
            populateHistoryDetails( dataObject, resDetailsHt, swAuditList );
            
            // Domain properties and the branch office ID scope the summary updates below.
            Properties domainProps = SoMHandler.getInstance().getDomainInfo(domainName);
            Long boID = InvDataPopulator.getBranchOfficeID(resourceName, domainName, resourceID);
            InvSWDataPopulator.populateCompToManagedSWRel(resourceName,resourceID);
            // Updated from the same software audit list that was just recorded in history.
            InvSWUtils.getInstance().updateSWSummaryForFullScan(swAuditList, boID, domainProps, customerID,0L);
            
            // Then update the HWSummary  
            new InvHWSummaryUtil().updateHWSummary(hwAuditList, boID, domainProps);
            
            // Update the Scan Status as success
            InvDataPopulator.setClientScanStatus(resourceName,resourceID,true);
            // Reset the upToDate attribute of the complete summary
            InvDBUtil.markCompleteSummaryAsNotUpToDate(resourceID, customerID);
            
            //Add to service now queue if service now is enabled (This block belongs to service graph connector logic for servicenow & Soap code logic goes below)
            ServiceNowUtil serviceNowUtil = ServiceNowUtil.getInstance();
            // The graph connector takes precedence: when it is enabled, the SOAP path is not tried
            // even if that integration is also on.
            if(serviceNowUtil.getIsServiceGraphEnabled())
            {
            	SyMLogger.info(logger, sourceClass, sourceMethod, "--------------------------------------------");
                SyMLogger.info(logger, sourceClass, sourceMethod, "     Adding to servicenow queue");
            	InvDataPopulator.addToServiceNowQueue(resourceID,resourceName,domainName,customerID, qData, "SGC");
                SyMLogger.info(logger, sourceClass, sourceMethod, "  Done Adding to servicenow queue");
                SyMLogger.info(logger, sourceClass, sourceMethod, "--------------------------------------------");
            }
            //SOAP clients block
            else if(serviceNowUtil.getIsServiceNowEnabled()!=null && serviceNowUtil.getIsServiceNowEnabled().intValue()==1)
            {
                ServiceNowDataSyncHandler serviceNowDataSyncHandler = ServiceNowDataSyncHandler.getInstance();
                if(serviceNowDataSyncHandler.getIsDatasyncFailed()!=null && !serviceNowDataSyncHandler.getIsDatasyncFailed())
                {
                    SyMLogger.info(logger, sourceClass, sourceMethod, "--------------------------------------------");
                    SyMLogger.info(logger, sourceClass, sourceMethod, "     Adding to servicenow queue");
                    InvDataPopulator.addToServiceNowQueue(resourceID,resourceName,domainName,customerID, qData, "SOAP");
                    SyMLogger.info(logger, sourceClass, sourceMethod, "  Done Adding to servicenow queue");
                    SyMLogger.info(logger, sourceClass, sourceMethod, "--------------------------------------------");
                }
                else 
                {
                    SyMLogger.info(logger, sourceClass, sourceMethod, "Not adding to servicenow queue since the servicenow database sync is failed");
                }
            }
            
            SyMLogger.info(logger, sourceClass, sourceMethod, "Total population time = "+(System.currentTimeMillis() - startTime));
            logModel.getLogObject().put("totalTime", (System.currentTimeMillis() - startTime));
            logModel.getLogObject().put("scanStatus", "Success");
        }
        catch(Exception ex) 
        {
            // Without a resolved resource ID there is nothing to mark, so failures from
            // getResourceDetails are only rethrown.
            if(resourceID!=null){
                InvDataPopulator.setClientScanStatus(resourceName,resourceID,false);
                logModel.getLogObject().put("scanStatus", "Failure");
            }
            throw new SyMException(1001, ex);
        }
    }
    
    /**
     * Builds the details table for a Resource row, keyed RESOURCE_NAME, DOMAIN_NAME, CUSTOMER_ID,
     * UNIQUE_VALUE and RESOURCE_ID. The ID comes from the managed-computer lookup, not from the
     * row, so an unmanaged computer yields null, and a null row does too. A null column value
     * makes the conversion or Hashtable.put throw, which is rethrown as SyMException 1001.
     */
    private static Hashtable getResourceDetails(Row resourceRow) throws SyMException
    {
        String sourceMethod = "getResourceDetails";
        Hashtable resDetailsHt = null;
        try 
        {
            if(resourceRow!=null) 
            {
                // The computer is identified by name, NetBIOS domain, customer and unique value;
                // any RESOURCE_ID in the row is not used.
                Computer comp = new Computer(String.valueOf(resourceRow.get("NAME")),String.valueOf(resourceRow.get("DOMAIN_NETBIOS_NAME")),Long.valueOf(String.valueOf(resourceRow.get("CUSTOMER_ID"))),String.valueOf(resourceRow.get("UNIQUE_VALUE")));
                Long resourceID = SoMComputerUtil.getInstance().getManagedCompResourceId(comp);
                if(resourceID == null)
                {
                    return null;
                }
                resDetailsHt = new Hashtable();
                resDetailsHt.put("RESOURCE_NAME", resourceRow.get("NAME"));
                resDetailsHt.put("DOMAIN_NAME", resourceRow.get("DOMAIN_NETBIOS_NAME"));
                resDetailsHt.put("CUSTOMER_ID", resourceRow.get("CUSTOMER_ID"));
                resDetailsHt.put("UNIQUE_VALUE", resourceRow.get("UNIQUE_VALUE"));
                resDetailsHt.put("RESOURCE_ID", resourceID);
            }
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Returning Resource Details : "+resDetailsHt);
            return resDetailsHt;
        }
        catch(Exception ex) 
        {
            throw new SyMException(1001, ex);
        }
    }
    
    /**
     * Loads the software data from the data object into a master table, then hands it to
     * populateSWData for this resource and returns the resulting software audit list. Every
     * failure, including a SyMException, is wrapped in a new SyMException with code 1001.
     */
    private static JSONArray populateSoftwareDetails(DataObject dataObj, Hashtable resDetailsHt) throws SyMException
    {
        String sourceMethod = "populateSoftwareDetails";
        JSONArray swAuditList = new JSONArray();
        try {
        	long startTime = System.currentTimeMillis();
        	Hashtable softwareHash = InvWMIDataHandler.addWmiDOToMasterHash(18, dataObj);
            swAuditList = InvDataPopulator.populateSWData(
                                String.valueOf(resDetailsHt.get("RESOURCE_NAME")), 
                                Long.valueOf(String.valueOf(resDetailsHt.get("RESOURCE_ID"))), 
                                dataObj, false, 
                                Long.valueOf(String.valueOf(resDetailsHt.get("CUSTOMER_ID"))),0L, softwareHash,true);
        	SyMLogger.info(logger, sourceClass, sourceMethod, "Total SW Data population time for USS = "+(System.currentTimeMillis()- startTime));
            return swAuditList;
        }
        catch(SyMException ex)
        {
            throw new SyMException(1001, ex);
        }
        catch(Exception ex)
        {
            throw new SyMException(1001, ex);
        }
    }
    
    /**
     * Writes the hardware data for the resource through populateHWData and returns its hardware
     * audit list, which feeds both the hardware audit entry and the hardware summary. Every
     * failure is wrapped as SyMException 1001.
     */
    private static JSONArray populateHardwareDetails(DataObject dataObj, Hashtable resDetailsHt) throws SyMException
    {
        String sourceMethod = "populateHardwareDetails";
        JSONArray hwAuditList = new JSONArray();
        try {
            long startTime = System.currentTimeMillis();
            hwAuditList = InvDataPopulator.populateHWData(
                                    String.valueOf(resDetailsHt.get("RESOURCE_NAME")), 
                                    Long.valueOf(String.valueOf(resDetailsHt.get("RESOURCE_ID"))), 
                                    dataObj, false, 
                                    Long.valueOf(String.valueOf(resDetailsHt.get("CUSTOMER_ID"))), 
                                    String.valueOf(resDetailsHt.get("DOMAIN_NAME")),true);
            SyMLogger.info(logger, sourceClass, sourceMethod, "Total HW  Data population time for USS = "+(System.currentTimeMillis()-startTime));
            return hwAuditList;
        }
        catch(SyMException ex) 
        {
            throw new SyMException(1001, ex);
        }   
        catch(Exception ex) 
        {
           throw new SyMException(1001, ex);
        }
    }
    
    /**
     * Records the software audit list under the resource's audit ID, leaving the hardware slot
     * null because populateUSSData has already written the hardware list. It runs after the
     * hardware step and before the summary updates, and wraps failures as SyMException 1001.
     */
    private static void populateHistoryDetails(DataObject dataObj,Hashtable resDetailsHt, JSONArray swAuditList)
            throws SyMException 
    {
        String sourceMethod = "populateHistoryDetails";
        try 
        {
            SyMLogger.info(logger, sourceClass, sourceMethod, "------------- History Data handling for User Specific Software initiated ---------------");
            Long auditID = InvDataPopulator.getAuditID( Long.valueOf(String.valueOf(resDetailsHt.get("RESOURCE_ID"))), dataObj, true );
            // Only the software audit data is recorded here
            InvDataPopulator.populateAuditData(String.valueOf(resDetailsHt.get("RESOURCE_NAME")), Long.valueOf(String.valueOf(resDetailsHt.get("RESOURCE_ID"))), 
                                        auditID, true, true, null, swAuditList, null);
            SyMLogger.info(logger, sourceClass, sourceMethod, "------------- History Data handling for User Specific Software completed ---------------");
        }
        catch(Exception ex) 
        {
            throw new SyMException(1001, ex);
        }
    }
}
