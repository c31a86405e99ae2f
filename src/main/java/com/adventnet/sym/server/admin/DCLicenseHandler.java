/*
 * Applies the installed licence's edition rules to stored server state: which roles stay active,
 * which home page summaries role summary groups carry, which schedulers run, which configurations
 * are suspended, hidden or moved to trash, and the software notification settings. One cached
 * handler (getInstance, replaced by reGenerateDcLicenseHandler) answers edition and product-type
 * questions through the LicenseProvider base class. The public entry points read that licence and
 * then run the private steps. Nearly every step catches and logs its own exceptions, so a failure
 * in one step does not stop the steps after it.
 */
package com.adventnet.sym.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.agent.AgentUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.inventory.InvSWUtils;
import com.adventnet.sym.server.userlogon.UserLogonUtil;
import com.adventnet.sym.server.util.AgentSettingsUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.compliance.core.utils.ComplianceUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerConstants;
import com.me.devicemanagement.framework.webclient.schedulereport.ScheduleReportUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * 
 * <code>DCLicenseHandler<code> is an impl for <code>LicenseProvider</code>
 * 
 */
public class DCLicenseHandler extends LicenseProvider {

    /**
     * Shared by the instance methods and by the static helpers getSchedulerList and
     * getColumnValues.
     */
    private static Logger logger = Logger.getLogger("LicenseLogger");

    /**
     * Created lazily by getInstance and replaced by reGenerateDcLicenseHandler; references taken
     * earlier keep pointing at the old object.
     */
    private static DCLicenseHandler dcLicenseHandler = null;

    public static final String PRODUCT_TYPE_RESGISTERED = "R";
    /**
     * The methods below test editions through getGeneralLicenseAPI() or literal product-type
     * strings, not through these constants.
     */
    public static final String PROFESSIONAL_EDITION = "Professional";
    public static final String ENTERPRISE_EDITION = "Enterprise";
    public static final String UEM_EDITION = "UEM";
    public static final String STANDARD_EDITION = "Standard";

    /**
     * Builds the handler on the first call and returns that same object until
     * reGenerateDcLicenseHandler swaps in a new one.
     */
    public static DCLicenseHandler getInstance(){
        if(dcLicenseHandler == null){
            dcLicenseHandler= new DCLicenseHandler();
        }
        return dcLicenseHandler;
    }

    public static DCLicenseHandler reGenerateDcLicenseHandler(){
        // The base licence handler is rebuilt before the new DCLicenseHandler is made, so the new
        // instance works against the regenerated base state.
        LicenseProvider.reGenerateLicenseHandler();
        dcLicenseHandler = new DCLicenseHandler();
        return dcLicenseHandler;
    }

    /**
     * After a license change, the roles the product type can give (SyMUtil.getRoleList) are made
     * active (UMRole.STATUS true) and the other roles inactive; nothing changes when no role is
     * read. Failures are logged.
     */
    public void rolehandleForLicenseChage(String productType){
        try{
            // Only the map's values are compared with role ids below; the keys are used only in
            // the closing log line.
            java.util.Map applicableRoles = com.me.devicemanagement.framework.server.util.SyMUtil.getInstance().getRoleList(productType);
            // Without this guard an empty map would make containsValue false for every row and
            // mark every role inactive.
            if (applicableRoles.isEmpty()) {
                logger.log(Level.WARNING, "No roles read for product type {0}; the roles are left as they are", productType);
                return;
            }
            // A null criteria reads every UMRole row, so roles outside the product type are also
            // visited and set inactive.
            DataObject roleDO = SyMUtil.getPersistence().get("UMRole", (Criteria) null);
            Iterator rows = roleDO.getRows("UMRole");
            while (rows.hasNext())
            {
                Row row = (Row)rows.next();
                // containsValue uses equals, so the map values must have the same type as
                // UM_ROLE_ID to match. For example, with values {1, 2}, roles 1 and 2 get STATUS
                // true and role 3 gets false.
                row.set("STATUS", applicableRoles.containsValue(row.get("UM_ROLE_ID")));
                roleDO.updateRow(row);
            }
            // All changed rows are written in one update after the loop, so an exception inside
            // the loop writes none of them.
            SyMUtil.getPersistence().update(roleDO);
            logger.log(Level.INFO, "Roles of product type {0}: {1}", new Object[]{productType, applicableRoles.keySet()});
        }catch(Exception ex){
            logger.log(Level.WARNING, "Exception while updating the roles for product type " + productType, ex);
        }
    }

    /**
     * Depending on the edition, adds the summaries selected below to, or removes them from, every
     * summary group mapped to the roles named in users. Adds and deletes are collected in one
     * DataObject and written together at the end.
     */
    public void summaryGroupHandleForLicenseChange(){
        String method = "summaryGroupHandleForLicenseChange";
        try{
            logger.log(Level.FINEST, "Entered into {0} method" , method);
            ArrayList summaryIds = new ArrayList();
            // The VIEW_NAME values that the first query is filtered on; the SUMMARY_IDs of the
            // matching rows are collected into summaryIds.
            String [] list = new String[]{"ResourceShutdownSummary" , "wolLastTask"};
            DataObject dataObj =null;
            SelectQuery selectQuery = new SelectQueryImpl(new Table("HomePageSummary"));
            selectQuery.addSelectColumn(new Column("HomePageSummary", "SUMMARY_ID"));
            selectQuery.addSelectColumn(new Column("HomePageSummary", "VIEW_NAME"));
            selectQuery.setCriteria(new Criteria(new Column("HomePageSummary", "VIEW_NAME"),list,8));
            dataObj = SyMUtil.getPersistence().get(selectQuery);
            Iterator rows = dataObj.getRows("HomePageSummary");
            while (rows.hasNext())
            {
                Row row = (Row)rows.next();
                summaryIds.add(row.get("SUMMARY_ID"));
            }

            logger.log(Level.FINEST, "Add this ids to Corresponding roles" ,summaryIds);
            // UM_ROLE_NAME values the second query is filtered on.
            String[] users = new String[] {"Administrator" , "Technician" , "Guest"};
            selectQuery = new SelectQueryImpl(new Table("UMRole"));
            // UMRole is chained through RoleSummaryGroupMapping to SummaryGroup, so the result
            // holds the SummaryGroup rows that belong to those roles.
            Join join = new Join("UMRole", "RoleSummaryGroupMapping",new String[]{"UM_ROLE_ID"},new String[]{"UM_ROLE_ID"},2);
            Join join1 = new Join("RoleSummaryGroupMapping", "SummaryGroup",new String[]{"SUMMARYGROUP_ID"},new String[]{"SUMMARYGROUP_ID"},2);
            Criteria cri  = new Criteria(new Column("UMRole", "UM_ROLE_NAME"),users,8);
            selectQuery.addSelectColumn(new Column("UMRole" , "UM_ROLE_ID"));
            selectQuery.addSelectColumn(new Column("UMRole" , "UM_ROLE_NAME"));
            selectQuery.addSelectColumn(new Column("RoleSummaryGroupMapping" , "*"));
            selectQuery.addSelectColumn(new Column("SummaryGroup", "*"));
            selectQuery.setCriteria(cri);
            selectQuery.addJoin(join);
            selectQuery.addJoin(join1);
            dataObj = SyMUtil.getPersistence().get(selectQuery);
            // A group id can appear on several SummaryGroup rows, one per summary it already
            // holds, so the loop sees the same id more than once.
            Iterator sgRows = dataObj.getRows("SummaryGroup");
            ArrayList temp = new ArrayList();
            while (sgRows.hasNext())
            {                   
                Row row = (Row)sgRows.next();
                Object sgId = row.get("SUMMARYGROUP_ID");
                // temp records the groups already handled, so each group gets one pass over
                // summaryIds however many rows carry its id.
                if (!temp.contains(sgId)){
                    temp.add(sgId);
                    for (int i=0;i<summaryIds.size();i++){
                        Row newRow = new Row("SummaryGroup");
                        newRow.set("SUMMARYGROUP_ID", sgId);
                        newRow.set("SUMMARY_ID", summaryIds.get(i));
                        // Standard edition adds the (group, summary) pair without looking it up.
                        // Tools Add-on adds it only when getRow finds no equal row in the result.
                        // Professional, Enterprise, UEM, Patch and Security editions delete the
                        // pair instead. Any other edition leaves it alone. For example, group 7
                        // with summaryIds {11, 12} on Professional queues deletes of (7,11) and
                        // (7,12).
                        if( getGeneralLicenseAPI().isStandardEdition() || (getGeneralLicenseAPI().isToolsAddonEdition() && dataObj.getRow("SummaryGroup" , newRow)==null)){
                            dataObj.addRow(newRow);
                        }else if(getGeneralLicenseAPI().isProfessionalEdition()||getGeneralLicenseAPI().isEnterpriseEdition() || getGeneralLicenseAPI().isUEMEdition() || getGeneralLicenseAPI().isPatchEdition() || getGeneralLicenseAPI().isSecurityEdition()){
                            dataObj.deleteRow(newRow);   
                        }
                    }
                }
            }
            logger.log(Level.FINEST," {0} method.. Final DO::{1}",new Object[]{method,dataObj});
            // Adds and deletes queued in the loop are persisted here in a single update.
            SyMUtil.getPersistence().update(dataObj);
        }catch(Exception ex){
            logger.log(Level.WARNING, "Exception in {0} method ",new Object[]{method,ex});
        }
    }
    /**
     * Runs the edition-dependent changes in a fixed order. Schedulers are disabled before
     * SoftwareCRSSyncTemplate is resumed, then the edition-specific configuration work runs, and
     * agent component settings are updated last for every edition.
     */
    public void licenseOrientedChanges()
    {
        disableSchedulersUnderLicense();
        enableSchedulersUnderLicense();
        // Tools Add-on turns off email alerts and then suspends and trashes the collections picked
        // by deleteConfigurations.
        if(getGeneralLicenseAPI().isToolsAddonEdition()) {
            resetConfigureAlertInINV();
            deleteConfigurations();
        }
        // Professional suspends and hides backup configurations. Enterprise, UEM and Security only
        // unhide them; backups suspended earlier are not resumed here.
        if(getGeneralLicenseAPI().isProfessionalEdition()) {
            suspendBackupConfigs();
            showBackupConfigsInView(Boolean.FALSE);
            ComplianceUtil.getInstance().suspendComplianceConfigs();
        }
        if(getGeneralLicenseAPI().isEnterpriseEdition() || getGeneralLicenseAPI().isUEMEdition() || getGeneralLicenseAPI().isSecurityEdition() ) {
            showBackupConfigsInView(Boolean.TRUE);
        }
        updateAgentComponentSettings();
    }
    
    private void updateAgentComponentSettings(){
        AgentUtil agentutil = new AgentUtil();
        // The argument values are passed to AgentUtil as they stand.
        agentutil.updateComponentSettings("1", "1", true);
        AgentSettingsUtil.updateAgentComponentSettings();
    }
    
     public void licenseChanges(HttpServletRequest request)
      {
        // The product type is read from the cached instance, not from this object. It must not be
        // null, because equalsIgnoreCase is called on it.
        String productType = DCLicenseHandler.getInstance().getProductType();
        logger.log(Level.SEVERE,"licenseChanges method invoked..DC license type->"+productType);
        if(productType.equalsIgnoreCase("Patch")) {
            // The scheduled reports with these ids are removed only for the Patch product type.
            Integer[] reportList = {1,2,3,6,10,78,179};
            ScheduleReportUtil.getInstance().deleteADAndUserLogonReportScheduledReports( reportList );
        }
        // Software notification settings are rewritten only for non-MSP setups.
        boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
        if(!isMSP) {
            updateSoftwareNotificationSettings();
        }
    }

    /**
     * Both branches pass the same arguments except the third, which depends on whether the product
     * type is Patch. The notification XML is then regenerated.
     */
    private void updateSoftwareNotificationSettings() {
        String productType = DCLicenseHandler.getInstance().getProductType();
        logger.log(Level.SEVERE,"updateSoftwareNotificationSettings method invoked..");
        if(productType.equalsIgnoreCase("Patch")){
            InvSWUtils.getInstance().updateSWNotification( "5","3600","0",String.valueOf(false),null );
        }
        else{
            InvSWUtils.getInstance().updateSWNotification( "5","3600","1",String.valueOf(false),null );
        }
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        // XML is populated only for the single customer id returned by getCustomerId.
        InvSWUtils.getInstance().populateSWNotificationXML( new Long[]{customerId} );
    }

    /**
     * Product types are matched case-insensitively. Types other than Standard, TOOLSADDON and
     * Patch suspend nothing here.
     */
    private void disableSchedulersUnderLicense(){
        String productType = getProductType();
        logger.log(Level.SEVERE,"deleteOrDisableSchedulersUnderLicense method invoked..");
        if(productType.equalsIgnoreCase("Standard"))
        {
            suspendScheduler("PatchManagement","AutoPatchScanTask");
            suspendScheduler("PatchManagement","AutoUpdateDBTask");
            suspendScheduler("SWDeployment","SoftwareCRSSyncTemplate");
            suspendScheduler("Inventory","InvScanTaskCallerTemplate");
        }
        else if(productType.equalsIgnoreCase("TOOLSADDON"))
        {
            suspendScheduler("PatchManagement","AutoPatchScanTask");
            suspendScheduler("PatchManagement","AutoUpdateDBTask");
            suspendScheduler("SWDeployment","SoftwareCRSSyncTemplate");
            suspendScheduler("ScheduleReport","DCScheduleReport");
            suspendADScheduler();
        }
        else if(productType.equalsIgnoreCase("Patch")) {
            suspendScheduler("Inventory","InvScanTaskCallerTemplate");
            suspendADScheduler();
            suspendScheduler("DesktopCentral", "ULHCleanTemplate");
            // Patch also turns off user logon tracking, alongside suspending the logon cleanup
            // template.
            UserLogonUtil.getInstance().disableUserLogonTracking();
        }
    }

    public void enableSchedulersUnderLicense()
    {
        String productType = getInstance().getProductType();
        logger.log(Level.SEVERE,"enableSchedulersUnderLicense method invoked..DC license type->"+productType);
        // SoftwareCRSSyncTemplate is resumed for every product type except Standard and
        // TOOLSADDON, the two types that disableSchedulersUnderLicense suspends it for. Running
        // disable first and enable second therefore leaves it on only for the other types.
        if(!(productType.equalsIgnoreCase("Standard")))
        {
            if(!(productType.equalsIgnoreCase("TOOLSADDON")))
            {
                resumeScheduler("SWDeployment","SoftwareCRSSyncTemplate");
            }
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void resetConfigureAlertInINV()
    {
        try{
            // No criteria is set on this update, so EMAIL_ALERT is cleared across the
            // CustomerTechAlertTypeRel table, not for one customer.
            UpdateQuery updateQuery = new UpdateQueryImpl("CustomerTechAlertTypeRel");
            updateQuery.setUpdateColumn("EMAIL_ALERT", false);
            SyMUtil.getPersistence().update(updateQuery);
        }
        catch(Exception e){
            logger.log(Level.SEVERE,"Exception in resetConfigureAlertInINV method ",e);
        }
    }

    private void suspendADScheduler()
    {
        // Suspending the workflow's schedulers alone is not enough: the stored AD scheduler
        // setting IS_SCHEDULER_ENABLE is also set to false.
        suspendScheduler("ADReports","ADUpdateTask");
        SyMUtil.updateADSchedulersettings("IS_SCHEDULER_ENABLE", false);
    }

    private void suspendScheduler(String module, String taskName)
    {
        // Every schedule registered for the workflow is disabled by name. An empty list, which is
        // also what getSchedulerList returns when the lookup fails, disables nothing.
        List schedulerList = getSchedulerList(taskName);
        logger.log(Level.SEVERE,"SuspendScheduler invoked..module->{0}, taskName->{1}, scheduler list-{2} ",new Object[]{module,taskName,schedulerList});
        for (Iterator list = schedulerList.iterator(); list.hasNext();) {
            Properties disProp = new Properties();
            disProp.setProperty("workEngineId",module);
            disProp.setProperty("workflowName",taskName);
            String scheduleName=String.valueOf(list.next());
            disProp.setProperty("schedulerName",scheduleName);
            ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.DISABLE, scheduleName);
        }
    }

    private void resumeScheduler(String module, String taskName) {
        // Mirrors suspendScheduler, but sets each schedule of the workflow to the ENABLE state.
        List schedulerList = getSchedulerList(taskName);
        logger.log(Level.SEVERE,"resumeScheduler invoked..module->{0}, taskName->{1}, scheduler list-{2} ",new Object[]{module,taskName,schedulerList});
        for (Iterator list = schedulerList.iterator(); list.hasNext();) {
            Properties enableSchedulerProp = new Properties();
            enableSchedulerProp.setProperty("workEngineId",module);
            enableSchedulerProp.setProperty("workflowName",taskName);
            String scheduleName=String.valueOf(list.next());
            enableSchedulerProp.setProperty("schedulerName",scheduleName);
            ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.ENABLE, scheduleName);
        }
    }

   /**
    * Asks the scheduler API for the schedule names of a workflow. On an exception it logs and
    * returns the empty list it started with, so callers can iterate the result without a try
    * block.
    */
   public static List getSchedulerList(String taskName)
    {
        List schedulerList = new ArrayList();
        try
        {
            schedulerList = ApiFactoryProvider.getSchedulerAPI().getScheduleNamesForWorkflow(taskName);
        }catch(Exception e)
        {
            logger.log(Level.SEVERE,"Exception occured while getting scheduler names for corresponding task name.taskName->{0} ,schedulerList->{1}",new Object[]{taskName,schedulerList});
            logger.log(Level.SEVERE, "", e);
        }
        return schedulerList;
    }
   
    // Suspends the active backup configurations
    private void suspendBackupConfigs(){
        logger.log(Level.INFO,"suspendBackupConfigs invoked. ");
        try{
            // The backup collections are picked by a join of Collection with its config data and
            // its status.
            SelectQuery sq = new SelectQueryImpl(Table.getTable("Collection"));
            sq.addJoin( new Join("Collection", "CfgDataToCollection", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, 2) );
            sq.addJoin( new Join("CfgDataToCollection", "ConfigData", new String[] {"CONFIG_DATA_ID"}, new String[] {"CONFIG_DATA_ID"}, 2) );
            sq.addJoin( new Join("Collection", "CollectionStatus", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, 2));
            // Three conditions are combined with and: a config id, a collection state and a status
            // set. The numeric operators and values are passed to the query framework as they
            // stand.
            Criteria crit = new Criteria( Column.getColumn("ConfigData","CONFIG_ID"), 136, 0);
            crit = crit.and(new Criteria( Column.getColumn("Collection","COLLECTION_STATE"), 0, 0));
            crit = crit.and( new Criteria(Column.getColumn("CollectionStatus","STATUS"), new Integer[]{9,5}, 9));
            sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn(null,"*"));
            DataObject collectionDO = SyMUtil.getPersistence().get(sq);
            // getColumnValues returns an empty list on failure, in which case suspendCollections
            // does nothing.
            List suspendIDs = getColumnValues(collectionDO.getRows("Collection"),"COLLECTION_ID");
            // The suspension is recorded under the DC-SYSTEM-USER id, while deleteConfigurations
            // uses the id from the auth API.
            Long userID = DCCoreUserHandler.getUserID("DC-SYSTEM-USER");
            suspendCollections(suspendIDs, userID);
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception while handling suspendBackupConfigs.", e);
        }
        
    }
    
    // Sets SHOW_IN_VIEW for backup configurations that are not templates
    private void showBackupConfigsInView(Boolean showInView){
        logger.log(Level.INFO,"Backup config restricting /revoking from UI. ");
        
        try{
            SelectQuery sq = new SelectQueryImpl(Table.getTable("Collection"));
            sq.addJoin( new Join("Collection", "CfgDataToCollection", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, 2) );
            sq.addJoin( new Join("CfgDataToCollection", "ConfigData", new String[] {"CONFIG_DATA_ID"}, new String[] {"CONFIG_DATA_ID"}, 2) );
            sq.addJoin( new Join("Collection", "CollectionStatus", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, 2));
            // The CollectionTemplate join, together with the null COLLECTION_ID criteria below, is
            // what leaves templates out.
            sq.addJoin( new Join("Collection", "CollectionTemplate", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, 1));
            Criteria crit = new Criteria( Column.getColumn("ConfigData","CONFIG_ID"), 136, 0);
            crit = crit.and(new Criteria( Column.getColumn("CollectionTemplate","COLLECTION_ID"), null, 0));
            // When showing, only rows currently hidden are selected, so rows already visible are
            // not rewritten. When hiding, every matching row is selected.
            if(showInView==Boolean.TRUE)
               crit = crit.and(new Criteria( Column.getColumn("Collection","SHOW_IN_VIEW"), Boolean.FALSE, 0));
            sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn(null,"*"));
            DataObject collectionDO = SyMUtil.getPersistence().get(sq);
            Row crow = new Row("Collection");
            // SHOW_IN_VIEW and DB_UPDATED_TIME are set on the fetched Collection data and written
            // back in one update.
            collectionDO.set("Collection", "SHOW_IN_VIEW", showInView);
                 collectionDO.set("Collection", "DB_UPDATED_TIME", System.currentTimeMillis());
            SyMUtil.getPersistence().update(collectionDO);
            
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception while handling restricting /revoking BackupConfigs from UI.", e);
        }
        
    }

    /**
     * For Tools Add-on, gathers the non-deleted collections that match the config-id and
     * tools-collection conditions. It stops message boxes and custom scripts, updates versions and
     * XML for the single-config collections, suspends the rest, and then moves every gathered
     * collection to trash.
     */
    private void deleteConfigurations()
    {
        logger.log(Level.INFO,"deleteConfigurations invoked. ");

        try{
            SelectQuery sq = new SelectQueryImpl(Table.getTable("Collection"));

            Join join = new Join("Collection", "CfgDataToCollection", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, 2);
            Join join1 = new Join("CfgDataToCollection", "ConfigData", new String[] {"CONFIG_DATA_ID"}, new String[] {"CONFIG_DATA_ID"}, 2);
            Join join2 = new Join("Collection", "CollnToCustomerRel", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, 2);

            Criteria crit = new Criteria(Column.getColumn("Collection","IS_DELETED"),false,0);
            crit = crit.and(new Criteria( Column.getColumn("ConfigData","CONFIG_ID"), 251, 1));
            // These tools collection ids feed the array condition on COLLECTION_ID; the criteria's
            // operator value is passed to the framework as it stands.
            List systemToolsIds = CollectionUtil.getToolsCollectionIDs();
            crit = crit.and(new Criteria( Column.getColumn("Collection","COLLECTION_ID"), systemToolsIds.toArray(),9));

            sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn(null,"*"));

            sq.addJoin(join);
            sq.addJoin(join1);
            sq.addJoin(join2);
            // This full candidate set is read twice below: filtered to exclude the special ids for
            // suspension, and whole for moving to trash.
            DataObject collectionDO = SyMUtil.getPersistence().get(sq);

            //Special Cases
            stopAllMsgBoxes();
            // Both helpers rewrite their operation column across the table and log their own
            // failures, so the collection work continues even if they fail.
            stopAllCustomScript();


            // The conditions are appended to the same crit, so the special set is a subset of
            // collectionDO: the earlier conditions plus the two config ids and IS_SINGLE_CONFIG
            // true. The query sq is reused with the narrowed criteria.
            crit = crit.and(new Criteria( Column.getColumn("ConfigData","CONFIG_ID"), new Integer[]{117,121}, 8));
            crit = crit.and(new Criteria( Column.getColumn("Collection","IS_SINGLE_CONFIG"), Boolean.valueOf(true),0));
            sq.setCriteria(crit);
            DataObject splDO = SyMUtil.getPersistence().get(sq);

            //Updating version for collection ids before deleting
            List splIds = getColumnValues(splDO.getRows("Collection"),"COLLECTION_ID");
            logger.log(Level.INFO,"update colln version and target version for collIDs:{0}",splIds);
            // Each id is cast to Long, so the column values must be Longs. A failed cast or update
            // ends the method through the outer catch before anything is suspended or trashed.
            for(int i = 0 ;i<splIds.size();i++)
            {
                ConfigHandler.getInstance().updateVersionsAndGenerateXml(((Long)splIds.get(i)).longValue());
            }

            //Collections other than the single-config ones
            crit = new Criteria( Column.getColumn("Collection","COLLECTION_ID"), splIds.toArray(),13);
            // getRows with a criteria filters the rows already fetched, in memory, without a new
            // query.
            List collnIds = getColumnValues(collectionDO.getRows("Collection",crit),"COLLECTION_ID");

            //Suspending Collection First
            Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
            // Only the non-special collections are suspended. For example, with candidates {10,
            // 11, 12} and special {11}, ids 10 and 12 are suspended.
            suspendCollections(collnIds, userID);

            //Moving Collections to trash
            List deleteIDs = getColumnValues(collectionDO.getRows("Collection"),"COLLECTION_ID");
            ConfigHandler.getInstance().moveCollectionsToTrash(deleteIDs,userID);
        }catch(Exception e)
        {
            logger.log(Level.SEVERE, "Exception while handling deleteConfigurations.", e);
        }

    }

    /**
     * Wraps DBUtil.getColumnValuesAsList. On an exception it logs and returns an empty list, so
     * callers loop zero times rather than fail.
     */
    public static List getColumnValues(Iterator itr,String columnName)
    {
        List temp = new ArrayList();
        try
        {
            temp =  DBUtil.getColumnValuesAsList(itr, columnName);
        }catch(Exception e)
        {
            logger.log(Level.SEVERE, "Exception while getColumnValuesAsList.", e);
        }
        return temp;
    }
    /**
     * No criteria is set, so MSG_OPERATION is set to 2 in every MessageBoxConfig row. Exceptions
     * are logged here, not thrown, even though the signature declares DataAccessException.
     */
    private void stopAllMsgBoxes() throws DataAccessException
    {
        logger.log(Level.INFO, "stopAllMsgBoxes invoked ..");
        try{
             UpdateQuery updateQuery = new UpdateQueryImpl("MessageBoxConfig");
             updateQuery.setUpdateColumn("MSG_OPERATION", 2);
             SyMUtil.getPersistence().update(updateQuery);
             
        }catch(Exception exc)
        {
            logger.log(Level.SEVERE,"Exception occured while updating MessageBoxConfig table..",exc);
        }
    }
    /**
     * The same pattern as stopAllMsgBoxes, applied to SCRIPT_OPERATION in every ScriptConfig row.
     */
    private void stopAllCustomScript() throws DataAccessException
    {
        logger.log(Level.INFO, "stopAllCustomScript invoked ..");
        try{
             UpdateQuery updateQuery = new UpdateQueryImpl("ScriptConfig");
             updateQuery.setUpdateColumn("SCRIPT_OPERATION", 2);
             SyMUtil.getPersistence().update(updateQuery);
             
        }catch(Exception exc)
        {
            logger.log(Level.SEVERE,"Exception occured while updating SCRIPTCONFIG table..",exc);
        }
    }
    
        /**
         * Each id is suspended in its own try block, so a failed suspension or a non-Long element
         * is logged and the loop moves on to the next id.
         */
        private void suspendCollections(List collnIDs,Long userID) throws DataAccessException
        {
            logger.log(Level.INFO,"suspendCollections invoked for collection ids..{0}",collnIDs);
            for(int i=0;i<collnIDs.size();i++)
            {
                try
                {
                    ConfigHandler.getInstance().suspendCollection((Long)collnIDs.get(i), userID);
                }catch(Exception exe)
                {
                    logger.log(Level.SEVERE,"Exception occured while suspendCollections..",exe);
                }
            }
        }
       
       /**
        * For a VMP product the base class's product category string is reported instead of the
        * licence version.
        */
       @Override
       public String getLicenseVersion(){
            CustomerInfoUtil ci = CustomerInfoUtil.getInstance();
            if(ci.isVMPProduct()){
               return super.getProductCategoryString();
            }
            return super.getLicenseVersion();
       } 


 
    /** Whom the installed licence is for, by its type: "Registered", "Trial" or "Free"; null without a licence. */
    public String getLicenseUserType() {
        String licenseType = getLicenseType();
        // The constant is the receiver of equalsIgnoreCase, so a null licence type falls through
        // every test and the method returns null instead of throwing.
        if (LICENSE_TYPE_REGISTERED.equalsIgnoreCase(licenseType)) {
            return "Registered";
        }
        if (LICENSE_TYPE_TRIAL.equalsIgnoreCase(licenseType)) {
            return "Trial";
        }
        return LICENSE_TYPE_FREE.equalsIgnoreCase(licenseType) ? "Free" : null;
    }
}
