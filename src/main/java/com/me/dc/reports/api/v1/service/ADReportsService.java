/*
 * Serves the Active Directory reports API: it checks that a requested resource belongs to a
 * report's resource type, adds self links to resource lists, starts an AD sync for chosen domains,
 * and reports sync status, scheduler state and view summaries. getLinkDetails calls
 * getMethodDetails once per row to build each link from a per-type relative URL and Accept media
 * type. getActiveDirectoryDetails reuses getADUpdateStatusMap for its status fields. Most database
 * and framework failures are logged and rethrown as a DCAPIException with an internal error
 * status, while validation failures carry their own status. The only shared state is the static
 * logger.
 */
package com.me.dc.reports.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.SoMHandler;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.util.SchedulerUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.admin.MSPWebClientUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.api.v1.model.DCHATEOAS;
import com.me.dc.common.api.v1.model.DCHATEOASLink;
import com.me.dc.reports.api.v1.model.ADReportConstants;
import com.me.dc.reports.core.ADReportsUtility;
import com.me.dc.reports.core.ADUpdateScopeProvider;
import com.me.dc.reports.core.ADUpdateTaskExecutor;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SoMADUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class ADReportsService {
    
    /**
     * Shared AD logger written to by every catch block in this class.
     */
    private static Logger logger = SyMLogger.getADLogger();
    
    /*Function to check whether the requested resource is available in the current reportType*/                                                                                                                                               
    public static void validateResourceType(Long resourceID,Integer resourceType) throws DCAPIException{
        // Loads the Resource row by ID from cached persistence and compares its RESOURCE_TYPE with
        // the requested type. On a match it returns quietly. On a mismatch it reads the requested
        // type's DISPLAY_LABEL and appends "s" for the message argument, so a label "Computer"
        // becomes "Computers".
        try {
            DataObject dataObject = SyMUtil.getCachedPersistence().get("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"),resourceID, QueryConstants.EQUAL));     
            Row row = dataObject.getRow("Resource");
            // A null resourceType unboxes to a NullPointerException here, and the
            // DataAccessException handler below does not catch it.
            if(resourceType.intValue() != ((Integer) row.get("RESOURCE_TYPE")).intValue()){
                DataObject resourceTypeDo = SyMUtil.getCachedPersistence().get("ResourceType", new Criteria(Column.getColumn("ResourceType", "RESOURCE_TYPE_ID"),resourceType, QueryConstants.EQUAL));
                Row resourceRow = resourceTypeDo.getRow("ResourceType");
                String resource = resourceRow.get("DISPLAY_LABEL")+"s";
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.RESOURCE_TYPE_MISMATCH,"dc.reports.resource_not_available",new String[]{resource});
            }
        }
        catch (DataAccessException ex){
                // Only data access failures are turned into an internal error; the mismatch
                // exception thrown above is a separate BAD_REQUEST case.
                logger.log(Level.SEVERE, "Exception while fetching  resource type details for resourceID: "+resourceID, ex);
                throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }
    
    /**
     * Each element of resList must be a Map holding "ID" (Long), "resourceTypeID" (Integer),
     * "resourceType" and "name". The output keeps input order and an empty input gives an empty
     * list. Each row gets a fresh LinkedHashMap, so keys come out as name, ID, resourceType,
     * resourceTypeID, the optional containerTypeID, then the link entries.
     */
    public static List getLinkDetails(List resList,Integer childResourceType) throws DCAPIException{
        List resultantList = new ArrayList();
        // One DCHATEOAS instance is reused for every row; each row's map takes its converted
        // contents right after that row's link is set.
        DCHATEOAS dchateoas = new DCHATEOAS();
        for(int member=0;member<resList.size();member++){
            Map hashMap = new LinkedHashMap();
            Map linkMap = (Map)resList.get(member);
            Long resourceID = (Long)linkMap.get("ID");
            // Casting the Object to int unboxes an Integer, so a missing "resourceTypeID" entry
            // throws NullPointerException.
            int resourceTypeID = (int)linkMap.get("resourceTypeID");
            String resourceType = (String)linkMap.get("resourceType");
            String resourceName = (String)linkMap.get("name");
            
            DCHATEOASLink dchateoasLink = getMethodDetails(resourceID,resourceTypeID,resourceType,resourceName);
            dchateoas.setDcHateoasLinks(dchateoasLink);
            hashMap.put("name", resourceName);
            hashMap.put("ID", resourceID);
            hashMap.put("resourceType", resourceType);
            hashMap.put("resourceTypeID",resourceTypeID);
            // 9: container resource
            if(resourceTypeID == 9){
                // For containers the name is looked up in the report constants, and its
                // "reportConstant" value becomes the containerTypeID.
                int containerType = (Integer) ADReportsUtility.getReportConstant(resourceName).get("reportConstant");
                // custom containers listed under a group (type 7) map to the user custom container type
                if(containerType == 800){
                    // For example, constant 800 with childResourceType 7 gives 801, and with any
                    // other child type stays 800. childResourceType is only read on this path, so
                    // callers listing no 800 containers may pass null.
                    containerType = (childResourceType.intValue() == 7) ? 801 : containerType;
                }
                hashMap.put("containerTypeID", containerType);
            }
            // The link entries are merged last, so any key they share with the fields above would
            // replace that field.
            hashMap.putAll(DCHATEOAS.getDCHateoasAsMAP(dchateoas));
            resultantList.add(hashMap);
        }
        return resultantList;
    }
        
        
    /**
     * Builds a GET link with rel "_self". For most types the href is "dcapi" plus the type's
     * relative URL plus "/" and the ID, and the header map holds that type's Accept media type.
     * For example, type 1 with ID 301 yields "dcapi" + COMPUTER_RELATIVE_URL + "/301". An unknown
     * type gets href "--" and an empty header map.
     */
    public static DCHATEOASLink getMethodDetails(Long resourceID,int resourceTypeID,String resourceType,String resourceName) {
        String reportUrl;
        Map headerMap = new HashMap();
        DCHATEOASLink dchateoasLink = new DCHATEOASLink();
        dchateoasLink.setType("GET"); 
        dchateoasLink.setRel("_self");
        switch(resourceTypeID){
            case 1: // computer
                reportUrl = "dcapi"+ADReportConstants.COMPUTER_RELATIVE_URL+"/"+resourceID;
                headerMap.put("Accept",ADReportConstants.COMPUTER_ACCEPT_MEDIA_TYPE);
            break;
            case 2: // user
                reportUrl = "dcapi"+ADReportConstants.USER_RELATIVE_URL+"/"+resourceID;
                headerMap.put("Accept",ADReportConstants.USER_ACCEPT_MEDIA_TYPE);
            break;
            case 5: // domain
                reportUrl = "dcapi"+ADReportConstants.DOMAIN_RELATIVE_URL+"/"+resourceID;       
                headerMap.put("Accept",ADReportConstants.DOMAIN_ACCEPT_MEDIA_TYPE);
            break;
            case 6: // OU
                reportUrl = "dcapi"+ADReportConstants.OU_RELATIVE_URL+"/"+resourceID;
                headerMap.put("Accept",ADReportConstants.OU_ACCEPT_MEDIA_TYPE);
            break;
            case 7: // group
                reportUrl = "dcapi"+ADReportConstants.GROUP_RELATIVE_URL+"/"+resourceID;
                headerMap.put("Accept",ADReportConstants.GROUP_ACCEPT_MEDIA_TYPE);
            break;
            case 9: // container
                // Containers are addressed by name through a query parameter, so resourceID plays
                // no part in this href.
                reportUrl = "dcapi"+ADReportConstants.CONTAINER_RELATIVE_URL+"?"+ADReportConstants.CONTAINER_TYPE+"="+resourceName;
                headerMap.put("Accept",ADReportConstants.CONTAINER_ACCEPT_MEDIA_TYPE);
            break;
            case 3: // domain controller
                reportUrl = "dcapi"+ADReportConstants.DOMAIN_CONTROLLERS_RELATIVE_URL+"/"+resourceID;
                headerMap.put("Accept",ADReportConstants.DOMAIN_CONTROLLER_ACCEPT_MEDIA_TYPE);
            break;
            case 4: // site
                reportUrl = "dcapi"+ADReportConstants.SITE_RELATIVE_URL+"/"+resourceID;
                headerMap.put("Accept",ADReportConstants.SITE_ACCEPT_MEDIA_TYPE);
            break;
            default:
                reportUrl = "--";
                dchateoasLink.setHref(reportUrl);
            break;
        }
        dchateoasLink.setHref(reportUrl);
        dchateoasLink.setHeader(headerMap);
        return dchateoasLink;
    }
    
        
    /**
     * domains must hold a "domains" entry whose string form is a comma-separated list of NetBIOS
     * domain names. Names are split exactly as given, with no trimming, so "A, B" yields "A" and "
     * B". The steps run in order: resolve the names to domain resource IDs, check access for
     * non-admins, validate the flag, check the names against AD managed domains, then start the
     * update task and return a localized success map.
     */
    public Map updateADContents(Boolean updateOnlyModified,Map domains,String userName) throws DCAPIException{
        Map statusMap = new LinkedHashMap();
        try{
            Long customerID = MSPWebClientUtil.getCustomerID(null);
            String domainString = domains.get("domains").toString();
            String[] domainNames = domainString.split(",");
            List domainList = Arrays.asList(domainNames);
            HashMap attributes = new HashMap();
            List<Long> userInputDomainIDs = new ArrayList();
            SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
            // The IN criteria matches every requested name at once, and the second criteria keeps
            // only rows of resource type 5, the domain type in getMethodDetails.
            Criteria criteria=new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"),domainList.toArray(), QueryConstants.IN);
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), Integer.valueOf(5),QueryConstants.EQUAL));
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            DataObject dataObject=(DataObject)SyMUtil.getPersistence().get(query);
            if(!dataObject.isEmpty()){
                Iterator resRows = dataObject.getRows("Resource");
                while(resRows.hasNext()){
                    Row row = (Row)resRows.next();
                    userInputDomainIDs.add((Long)row.get("RESOURCE_ID"));
                }
            }
            // Users in the "All_Managed_Computer" role skip the per-domain access check.
            Boolean isAdmin = DCCoreUserHandler.isUserInRole(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID(),"All_Managed_Computer");
            if(!isAdmin){
                List<Long> managedDomainIds = Arrays.asList(SoMHandler.getInstance().getManagedDomainResIdsWithSoMComputers());
                    // Names that matched no Resource row add no ID, so they pass this check and
                    // are rejected later by the containment check against AD managed domains.
                    if(!managedDomainIds.containsAll(userInputDomainIDs)){
                        logger.log(Level.INFO,"User is not an admin. While Checking Few domains(s) not accessible");
                        statusMap.put("statusCode", Response.Status.PRECONDITION_FAILED);
                        statusMap.put("errorCode", DCAPIErrorCodes.RESOURCE_NOT_ACCESSIBLE);
                        statusMap.put("message", "dc.rest.api_resource_not_accessible");
                        statusMap.put("status", Boolean.TRUE);
                        throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.RESOURCE_NOT_ACCESSIBLE, "dc.rest.api_resource_not_accessible");
                    }
            }
            // This null check runs after the query and access check, so a non-admin without access
            // gets PRECONDITION_FAILED even when the flag is also missing.
            if(updateOnlyModified == null){
                throw new DCAPIException(Response.Status.BAD_REQUEST,DCAPIErrorCodes.INSUFFICIENT_DATA,"dc.rest.api_param_missing",new String[]{"updateOnlyModified"});
            }
            List adManagedDomains = SoMADUtil.getInstance().getADManagedDomainNames();
            if(adManagedDomains.size()==0){
                throw new DCAPIException(Response.Status.BAD_REQUEST,DCAPIErrorCodes.NO_MANAGED_DOMAIN,"desktopcentral.common.NO_DOMAIN_AVAILABLE");
            }
            // List.containsAll compares with equals, so each requested name must exactly match a
            // managed domain name, including case and spaces.
            if(!adManagedDomains.containsAll(domainList)){
                throw new DCAPIException(Response.Status.BAD_REQUEST,DCAPIErrorCodes.NO_SUCH_DOMAIN,"dc.reports.active_directory.no_such_domain");
            }
            // 5000: complete update, 5001: only modified objects
            Integer updateType = !updateOnlyModified ? 5000 : 5001;
            // These attribute keys are what the update executor receives: requesting user, the
            // domain name list, the customer, and the update type chosen above.
            attributes.put("USER_NAME",userName);
            attributes.put("DOMAIN_NAMES",domainList);
            attributes.put("CUSTOMER_ID",customerID);
            attributes.put("UPDATE_TYPE", updateType);
            ADUpdateTaskExecutor.executeTaskNow(attributes);
            statusMap.put("status",I18N.getMsg("dc.common.SUCCESS"));
            statusMap.put("statusMessage",I18N.getMsg("dc.reports.active_directory.sync_started",new Object[]{domainString}));
            return statusMap;
        } catch (SyMException ex) {
            logger.log(Level.SEVERE, "Exception while fetching next AD update schedule time", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
        catch (DCAPIException ex){
            logger.log(Level.SEVERE, "Exception while fetching next AD update schedule time", ex);
            throw ex;
        }
        catch (Exception ex){
            logger.log(Level.SEVERE, "Exception while fetching next AD update schedule time", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }
    
    /**
     * Maps the executor's numeric update status to a localized label and returns both under
     * "status" and "statusCode".
     */
    public static Map getADUpdateStatusMap() throws DCAPIException{
        Map updateMap = new HashMap();
        try {
            int statusCode = ADUpdateTaskExecutor.getADUpdateStatus();
            String status;
            switch (statusCode) {
                case 5002: // completed
                    status = I18N.getMsg("dc.common.COMPLETED");
                break;
                case 5004: // in progress
                    status = I18N.getMsg("dc.sd.sidetree.update_in_progress");
                break;
                case 5005: // not started
                    status = I18N.getMsg("dc.common.NOT_STARTED");
                break;
                default:
                    // Any code outside the three known ones is reported as 5006 with the failed
                    // label, so 5003 comes back as 5006; callers only ever see four codes.
                    statusCode = 5006;
                    status = I18N.getMsg("dc.admin.fos.failed");
                break;
            }
            updateMap.put("status", status);
            updateMap.put("statusCode", statusCode);
            return updateMap;
        }   
        catch (DataAccessException ex) {
            // Both handlers log and give the same internal error, so callers cannot tell a data
            // access failure from any other failure.
            logger.log(Level.SEVERE, "Exception while fetching next AD update schedule time", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
        catch (Exception ex){
            logger.log(Level.SEVERE, "Exception while fetching next AD update schedule time", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }
    
    public List getDomainUpdateDetails(Long customerID) throws DCAPIException{
        // Passes customerID through unchanged and returns the scope provider's list as is.
        return ADUpdateScopeProvider.getInstance().getOnlyADUpdateScopeProps(customerID);
    }
    
    /**
     * Combines the AD update status, the count of AD managed domains, whether "ADUpdateScheduler"
     * is enabled, and its next run time into one ordered map.
     */
    public Map getActiveDirectoryDetails() throws DCAPIException{
        try {
            Map detailsMap = new LinkedHashMap();
            Map statusMap = getADUpdateStatusMap();
            List managedDomainList = SoMADUtil.getInstance().getADManagedDomainNames();
            // Only the number of managed domain names is reported, not the names themselves.
            detailsMap.put("adManagedDomainsCount", managedDomainList.size());
            detailsMap.put("adUpdateStatus", statusMap.get("status"));
            detailsMap.put("adUpdateStatusCode", statusMap.get("statusCode"));
            boolean disabled = ApiFactoryProvider.getSchedulerAPI().isSchedulerDisabled("ADUpdateScheduler");    
            // The scheduler API reports a disabled flag, so it is negated to fill the enabled
            // field.
            detailsMap.put("isADUpdateSchedulerEnabled",!disabled);
            SchedulerUtil schedulerUtil = new SchedulerUtil();
            Properties executionTime = schedulerUtil.executionTime("ADUpdateScheduler");
            // Properties.getProperty returns null for a missing key, and LinkedHashMap stores that
            // null as the value.
            detailsMap.put("nextScheduledTime",executionTime.getProperty("nextScheduledTime"));
            return detailsMap;
        } catch (DataAccessException ex) {
            logger.log(Level.SEVERE, "Exception while fetching active directory details", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
        catch (SyMException ex){
                logger.log(Level.SEVERE, "Exception while fetching active directory details", ex);
                throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }
        
    
    /**
     * Returns null, not an empty map, in three cases: no report names, no report categories, or no
     * ViewSummary rows. Otherwise the view list is built from the categories and the report name
     * table.
     */
    public Map getViewSummary() throws DCAPIException{
        try {
            Hashtable reportID = ADReportsUtility.getReportNameList();
            if(reportID == null || reportID.isEmpty()){
                return null;
            }
            HashSet<Integer> categoryList = ADReportsUtility.getReportCategoryList(reportID);
            if(categoryList == null || categoryList.isEmpty()){
                return null;
            }
            // The whole ViewSummary table is read with no criteria, and the result is only tested
            // for emptiness; the returned views come from getViewListForADReport.
            DataObject dataObject = SyMUtil.getPersistence().get("ViewSummary", (Criteria)null);
            if(dataObject == null || dataObject.isEmpty()){
                return null;
            }
            return ADReportsUtility.getViewListForADReport(categoryList,reportID);
        } catch (DataAccessException ex) {
            // Only data access failures are caught here; other exceptions from the utility calls
            // propagate unchanged.
            logger.log(Level.SEVERE, "Exception while fetching view summary", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }
}
