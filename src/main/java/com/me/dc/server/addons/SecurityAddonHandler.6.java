package com.me.dc.server.addons;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.server.addons.license.SecurityLicenseFacade;
import com.me.dc.server.addons.task.SecurityAddonNSTask;
import com.me.dc.server.addons.utils.AddonUtils;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.addons.AddOnsApplicationHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.ems.framework.featureflags.SecurityAddOnFlags;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Keeps the security addon tables in step with managed computers and compares their counts with
 * the licence counts. Apart from the licence checks, the methods log exceptions and do not rethrow
 * them.
 */
public class SecurityAddonHandler implements AddOnsApplicationHandler
{
    private static String className = "SecurityAddonHandler";
    private static Logger logger = Logger.getLogger("SecurityAddonLogger");
    /**
     * Rows per persistence update in addMultipleSecurityManagedEntity.
     */
    private static int batchSize = 1000;

    /**
     * Adds a SecurityManagedEntity row for each id not already present. isCG picks whether
     * existing entities are matched through CustomGroup or through ManagedComputer.
     */
    public void addMultipleSecurityManagedEntity(List<Long> managedComputerIdList,  boolean isCG) {
        String methodName = "addMultipleSecurityManagedEntity";
        logger.log(Level.INFO,"Entered addMultipleSecurityManagedEntity");
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SecurityManagedEntity"));
            if(isCG) {
                selectQuery.addJoin(new Join("SecurityManagedEntity", "CustomGroup",  new String[]{"RESOURCE_ID"},
                        new String[]{"RESOURCE_ID"}, 2));
            }
            else {
                selectQuery.addJoin(new Join("SecurityManagedEntity", "ManagedComputer",  new String[]{"RESOURCE_ID"},
                        new String[]{"RESOURCE_ID"}, 2));
            }
            selectQuery.addSelectColumn(Column.getColumn("SecurityManagedEntity","*"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("SecurityManagedEntity","RESOURCE_ID"),managedComputerIdList.toArray(),8));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject!=null&&!dataObject.isEmpty())
            {
                Iterator<Row> securityManagedEntityRowIterator = dataObject.getRows("SecurityManagedEntity");
                List<Long> existingEntityList = DBUtil.getColumnValuesAsList(securityManagedEntityRowIterator,"RESOURCE_ID");
                //remove the entity present in db from method parameter
                managedComputerIdList.removeAll(existingEntityList);
                // The fetched rows are dropped so that each update below carries only new rows.
                dataObject = new WritableDataObject();
            } else {
                dataObject = new WritableDataObject();
            }
            int rowIndex = 0;
            for (Long managedComputerId : managedComputerIdList) {
                Row securityManagedEntityRow = new Row("SecurityManagedEntity");
                securityManagedEntityRow.set("RESOURCE_ID", managedComputerId);
                dataObject.addRow(securityManagedEntityRow);
                rowIndex++;
                // Rows are written in chunks of batchSize, so 2500 new ids give updates of 1000,
                // 1000 and 500.
                if(rowIndex == batchSize )
                {
                    SyMUtil.getPersistence().update(dataObject);
                    dataObject = new WritableDataObject();
                    rowIndex = 0;
                }
            }
            // This flushes the last partial chunk. An empty list, or one whose ids all exist
            // already, writes nothing.
            if(rowIndex != 0 ){
                SyMUtil.getPersistence().update(dataObject);
            }
        }
        catch(Exception exp)
        {
            logger.log(Level.SEVERE,"Exception occurred in Class : "+className+" ::  Method : "+methodName+".  Exception is :: "+exp.getMessage());
        }

    }

    public void removeMultipleSecurityManagedResource(List<Long> resIds, Long customerId ) {
        try{
            logger.log(Level.INFO,"Entered removeMultipleSecurityManagedResource");
            removeAddonForResources(resIds, customerId);
        }catch(Exception exp){
            logger.log(Level.SEVERE,"Exception occurred in Class : "+className+" ::  Method : removeMultipleSecurityManagedResource.  Exception is :: "+exp.getMessage());
        }
    }

    public void removeMultipleSecurityManagedEntity(List<Long> entityIds ) {
        String sourceMethod = "removeMultipleSecurityManagedEntity";
        try{
            logger.log(Level.INFO,"Entered removeMultipleSecurityManagedEntity");
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("SecurityManagedEntity","RESOURCE_ID"), entityIds.toArray(), 8));
            // Resource meta is regenerated only after the delete succeeds.
            generateAddonsResourceMeta();
            logger.log(Level.FINE, "Successfully removed ", entityIds);
        }catch(Exception exp){
            logger.log(Level.SEVERE,"Exception occurred in Class :   {0}  ::  Method : removeMultipleSecurityManagedEntity.  Exception is :: {1}", new Object[]{className, exp});
        }
    }

    public boolean isManagedComputerIsLessThanSecLicense()
    {
        int managedComputerCount = getManagedComputerIdList().size();
        SecurityAddOnFlags securityAddOnFlags = SecurityAddOnFlags.getInstance();
        if(securityAddOnFlags.isSecurityRegisteredEdition())
        {
            // A non-numeric count throws NumberFormatException, which is not caught here.
            int secAddonCompCount = Integer.parseInt(SecurityLicenseFacade.getSecurityLicenseImpl().getNoOfComputersManaged());
            int dcLicenseCount = Integer.parseInt(LicenseProvider.getInstance().getNoOfComutersManaged());
            Object dcServerLicenseCountObj = SecurityLicenseFacade.getSecurityLicenseImpl().getServersEndpointCount();
            // A missing server count is taken as zero.
            int dcServerLicenseCount = dcServerLicenseCountObj == null? 0 : Integer.parseInt(dcServerLicenseCountObj.toString());
            // Example: an addon count of 50 against 100 computer and 10 server licences gives true
            // with 40 managed computers and false with 50.
            if(secAddonCompCount<(dcLicenseCount+dcServerLicenseCount) && managedComputerCount<secAddonCompCount){
                return true;
            }
        }
        return false;
    }

    public boolean isLimitedComputerFeatureApplicable()
    {
        int managedComputerCount = getManagedComputerIdList().size();
        SecurityAddOnFlags securityAddOnFlags = SecurityAddOnFlags.getInstance();
        Boolean enableLimitedFeature = SyMUtil.getSyMParameter("ADDON_LIMITED_COMPUTER_FEATURE_ENABLED_MANUALLY") != null;
        boolean isDCRegistered = LicenseProvider.getInstance().getLicenseType().equalsIgnoreCase("R");
        boolean isDCFree = LicenseProvider.getInstance().getLicenseType().equalsIgnoreCase("F");
        // With the free security edition, only the licence types "R" and "F" are decided here. Any
        // other type falls through to the later checks.
        if(isDCRegistered && securityAddOnFlags.isSecurityFreeEdition())
        {
            return true;
        }else if(isDCFree && securityAddOnFlags.isSecurityFreeEdition()){
            return false;
        }
        if(securityAddOnFlags.isSecurityRegisteredEdition())
        {
            int secAddonCompCount = Integer.parseInt(SecurityLicenseFacade.getSecurityLicenseImpl().getNoOfComputersManaged());
            int dcLicenseCount = Integer.parseInt(LicenseProvider.getInstance().getNoOfComutersManaged());
            Object dcServerLicenseCountObj = SecurityLicenseFacade.getSecurityLicenseImpl().getServersEndpointCount();
            int dcServerLicenseCount = dcServerLicenseCountObj == null? 0 : Integer.parseInt(dcServerLicenseCountObj.toString());
            // True only when the addon count is positive and equals the computer plus server
            // licence total, e.g. 100 computers and 10 servers with an addon count of 110.
            if(secAddonCompCount>0 && ((dcLicenseCount+dcServerLicenseCount) - secAddonCompCount == 0))
            {
                return true;
            }
            return false;
        }
        // Reached when the security edition is neither free with a matching licence type nor
        // registered. The limit applies from 1000 managed computers, or when the parameter is set
        // with any value.
        return (managedComputerCount>= 1000 || enableLimitedFeature);
    }

    /**
     * Returns how far the resource count is above the addon count, not a boolean.
     */
    public int isSecurityManagedResourceCountExceeded()
    {
        Integer secAddonCompCount = Integer.parseInt(SecurityLicenseFacade.getSecurityLicenseImpl().getNoOfComputersManaged());
        //add server count to dc
        Integer licenseCount = Integer.parseInt(LicenseProvider.getInstance().getNoOfComutersManaged());
        Object dcServerLicenseCountObj = SecurityLicenseFacade.getSecurityLicenseImpl().getServersEndpointCount();
        int dcServerLicenseCount = dcServerLicenseCountObj == null? 0 : Integer.parseInt(dcServerLicenseCountObj.toString());
        // When the addon covers every computer and server licence, 0 is returned. Otherwise 120
        // resources against an addon count of 100 give 20, and a negative value is the remaining
        // headroom.
        if(secAddonCompCount.intValue() == (licenseCount.intValue()+dcServerLicenseCount))
        {
            return 0;
        }else {
            int resCount = getSecurityManagedResourceList().size();
            return (resCount - secAddonCompCount.intValue());
        }
    }

    public void truncateSecurityManagedEntityTable()
    {
        String methodName = "truncateSecurityManagedEntityTable";
        logger.log(Level.INFO,"Entered truncateSecurityManagedEntityTable");
        try {
            DeleteQuery deleteQuery = new DeleteQueryImpl("SecurityManagedEntity");
            // The delete has no criteria, so every row of SecurityManagedEntity is removed.
            SyMUtil.getPersistence().delete(deleteQuery);
        }
        catch(Exception exp)
        {
            logger.log(Level.SEVERE,"Exception occurred in Class : "+className+" ::  Method : "+methodName+".  Exception is :: "+exp.getMessage());
        }

    }

    public void copySMRToSME() {

        try{
            logger.log(Level.INFO,"Entered copySMRToSME");
            List<Long> smrList = getSecurityManagedResourceList();
            // Copies with isCG false, so existing entities are checked against ManagedComputer.
            addMultipleSecurityManagedEntity(smrList,false);
        }catch(Exception exp){
            logger.log(Level.SEVERE,"Exception occurred in Class : "+className+" ::  Method : copySMRToSME.  Exception is :: "+exp.getMessage());
        }
    }

    public void preferenceChangeCleared(String preference)
    {
        String preferenceInDB = SyMUtil.getSyMParameter("managedPreference");
        logger.log(Level.INFO,"Entered preferenceChangeCleared");
        // Nothing happens when either value is null or the preference is unchanged. Both values
        // are compared ignoring case.
        if(preference!=null && preferenceInDB!=null){
            // Going from Limit to All, every managed computer is added as a resource before the
            // entity table is emptied.
            if(preference.equalsIgnoreCase("All") && preferenceInDB.equalsIgnoreCase("Limit")){
                logger.log(Level.INFO,"Change Limit to All");
                addMultipleSecurityManagedResources(getManagedComputerIdList());
                truncateSecurityManagedEntityTable();
            }else if(preference.equalsIgnoreCase("Limit") && preferenceInDB.equalsIgnoreCase("All")){
                logger.log(Level.INFO,"Change All to Limit");
                truncateSecurityManagedEntityTable();
                truncateSecurityManagedResourceTable();
            }
        }
    }
    private void bspTableUpdateCall()
    {
        JSONObject obj = new JSONObject();
        try {
            // Sends the current resource ids as "resource_ids" to the bulk addon update.
            obj.put("resource_ids", new AddonUtils().convertListToJSONArray(getSecurityManagedResourceList()));
            addOrModifyAddonsForBulkResources(obj);
        }
        catch (Exception exp)
        {
            logger.log(Level.SEVERE,"Exception occurred in Class : "+className+" ::  Method : bspTableUpdateCall.  Exception is :: "+exp.getMessage());
        }
    }
    public void notifyAgentInstallation() {
        try {
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            HashMap taskInfoMap = new HashMap();
            taskInfoMap.put("taskName", "SecurityAddonNSTask");
            taskInfoMap.put("schedulerTime", System.currentTimeMillis());
            Properties taskProp = new Properties();
            taskProp.put("customerId", customerId);
            taskProp.put("requestCommand", 1002); //Agent Install notification request code
            // The task is handed to the scheduler to run asynchronously, so failures inside it are
            // not seen here.
            DCApiFactoryProvider.getSchedulerAPI().executeAsynchronously(SecurityAddonNSTask.class.getCanonicalName(), taskInfoMap, taskProp, null);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while initiating SecurityAddonNSTask ", ex);
        }
    }

    public List<Long> getSecurityManagedResourceList( Long customerId ) {
        String methodName = "getSecurityManagedResourceList";
        List<Long> securityManagedResourceList = new ArrayList<Long>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SecurityManagedResource"));
            selectQuery.addJoin(new Join("SecurityManagedResource", "ManagedComputer", new String[]{"RESOURCE_ID"},
                    new String[]{"RESOURCE_ID"},2));
            // Only computers whose MANAGED_STATUS equals 61 are counted.
            Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0);
            // A null customerId returns resources of all customers. The Resource join is added
            // only to filter by customer.
            if(customerId != null) {
                selectQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"},
                        new String[]{"RESOURCE_ID"}, 2));
                criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, 0));
            }
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("SecurityManagedResource", "*"));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject!=null&&!dataObject.isEmpty())
            {
                Iterator<Row> securityManagedResourceIterator = dataObject.getRows("SecurityManagedResource");
                securityManagedResourceList = DBUtil.getColumnValuesAsList(securityManagedResourceIterator,"RESOURCE_ID");
            }
        }
        catch(Exception exp)
        {
            logger.log(Level.SEVERE,"Exception occurred in Class : "+className+" ::  Method : "+methodName+".  Exception is :: "+exp.getMessage());
        }
        // When no rows match or the query fails, an empty list is returned.
        return securityManagedResourceList;
    }

    /**
     * Each list filter is skipped when null. ids must not be null, and an empty ids list means no
     * id filter. A rangeIndex of -1 returns every match without paging.
     */
    public List<Map<String, Object>> getDCManagedResourceEntityInfo(String searchStr, List<String> remoteOffice, List<String> osName, List<String> domainFilter, List<String> platform, int rangeIndex, int limit, String sortOrder, List ids ){

        String methodName = "getDCManagedResourceEntityInfo";
        List<Map<String,Object>> managedDCResouceEntityList = new ArrayList<Map<String, Object>>();
        new SecurityAddonHandler();

        try{
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
            selectQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"},
                    new String[]{"RESOURCE_ID"}, 2));
            selectQuery.addJoin(new Join("Resource", "BranchMemberResourceRel", new String[]{"RESOURCE_ID"},
                    new String[]{"RESOURCE_ID"}, 2));
            selectQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"},new String[]{"BRANCH_OFFICE_ID"}, 2));
            selectQuery.addJoin(new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"},
                    new String[]{"RESOURCE_ID"}, 2));

            Criteria managedStatus = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0);

            if (StringUtils.isNotEmpty(searchStr)) {
                Criteria name = new Criteria(Column.getColumn("Resource", "NAME"), searchStr, 12, false);
                managedStatus = managedStatus.and(name);
            }
            if(remoteOffice != null){
                Criteria remoteOfficeCri = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"),remoteOffice.toArray(),8);
                managedStatus=managedStatus.and(remoteOfficeCri);
            }
            if(osName != null){
                Criteria os = new Criteria(Column.getColumn("Computer", "OS_NAME"),osName.toArray(),8,false);
                managedStatus=managedStatus.and(os);
            }

            if(domainFilter != null){
                Criteria domain = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), (domainFilter).toArray(),8);
                managedStatus=managedStatus.and(domain);
            }

            if(platform != null){
                Criteria platformCri = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"),platform.toArray(),8);
                managedStatus=managedStatus.and(platformCri);
            }

            if( ids.size() > 0 ){
                Criteria resourceIdCri = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"),ids.toArray() , 8);
                managedStatus = managedStatus.and(resourceIdCri);
            }

            selectQuery.setCriteria(managedStatus);
            selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
            selectQuery.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_TYPE"));
            selectQuery.addSelectColumn(Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID","BR_ID"));
            selectQuery.addSelectColumn(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID","BO_ID"));
            selectQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("Computer", "RESOURCE_ID","CR_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Computer", "OS_PLATFORM"));
            selectQuery.addSelectColumn(Column.getColumn("Computer", "OS_NAME"));

            boolean isAsc = true;
            // Any sortOrder other than "desc", ignoring case, sorts ascending by name.
            if ( StringUtils.isNotEmpty(sortOrder) && sortOrder.equalsIgnoreCase("desc") ) {
                isAsc=false;
            }
            selectQuery.addSortColumn(new SortColumn("Resource", "NAME", isAsc));
            // Distinct is applied only to a paged query.
            if(rangeIndex!=-1) {
                selectQuery.setRange(new Range(rangeIndex,limit));
                selectQuery.setDistinct(true);
            }
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject!=null&&!dataObject.isEmpty())
            {
                Iterator unManagedComputerRowIterator = dataObject.getRows("Resource");
                while (unManagedComputerRowIterator.hasNext()) {

                    Row unManagedComputerRow = (Row) unManagedComputerRowIterator.next();
                    Map<String, Object> computerInfo = new LinkedHashMap<String, Object>();

                    computerInfo.put("resourceId", (Long) unManagedComputerRow.get("RESOURCE_ID"));
                    computerInfo.put("domain", (String) unManagedComputerRow.get("DOMAIN_NETBIOS_NAME"));
                    computerInfo.put("resourceName", (String) unManagedComputerRow.get("NAME"));
                    computerInfo.put("resourceType", unManagedComputerRow.get("RESOURCE_TYPE"));
                    // The remote office name is resolved in two steps: from the member row to the
                    // office id, then from the office id to the name.
                    Long officeID = (Long) dataObject.getValue("BranchMemberResourceRel", "BRANCH_OFFICE_ID", new Criteria(Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID"), unManagedComputerRow.get("RESOURCE_ID"), 0));
                    computerInfo.put("remoteOffice", (String) dataObject.getValue("BranchOfficeDetails", "BRANCH_OFFICE_NAME", new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), officeID, 0)));
                    computerInfo.put( "osName", (String)dataObject.getValue("Computer",("OS_NAME"), new Criteria(Column.getColumn("Computer","RESOURCE_ID"), unManagedComputerRow.get("RESOURCE_ID"),0)));
                    computerInfo.put( "platform", (Integer)dataObject.getValue("Computer",("OS_PLATFORM"),new Criteria(Column.getColumn("Computer","RESOURCE_ID"), unManagedComputerRow.get("RESOURCE_ID"),0)));

                    managedDCResouceEntityList.add(computerInfo);
                }
            }
        }
        catch(Exception exp)
        {
            logger.log(Level.SEVERE,"Exception occurred in Method Name" + methodName + "  Exception is :: "+exp.getMessage());
        }
        return managedDCResouceEntityList;
    }
}
