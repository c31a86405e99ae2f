package com.adventnet.sym.server.patch.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.crawler.DBSyncHandler;
import com.adventnet.sym.server.patch.epm.EPMDataProvider;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.uems.patch_mgmt.deployment.common.DeploymentUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Persistence;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import java.util.Arrays;
import java.util.Properties;
import javax.servlet.http.HttpServletRequest;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.server.message.MessageBoard;
import com.adventnet.sym.server.message.MessageUtil;
import com.adventnet.sym.server.util.TaskUtil;
import com.adventnet.sym.webclient.reports.DCUtilAccessImpl;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import java.sql.Connection;
import java.util.Date;
import java.util.Set;
import com.adventnet.ds.query.QueryConstants;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.uems.patch_mgmt.system_health_policy.util.SystemHealthPolicyUtil;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import com.adventnet.sym.server.admin.SoMComputerUtil;
import com.adventnet.sym.server.patch.data.DataHandler;
import com.me.dc.som.core.Computer;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.persistence.WritableDataObject;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;
import java.net.URL;
import java.util.HashSet;
import java.util.Objects;
import com.adventnet.sym.server.patch.filter.PatchFilterUtil;
import com.me.dc.patch.util.PatchUtils;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilter;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterUtil;
import org.json.JSONArray;
import com.adventnet.sym.server.alerts.DCPushNotificationUtil;
import com.adventnet.sym.server.config.ConfigConstants;
import com.adventnet.sym.webclient.reports.DCPdfDocument;
import com.adventnet.sym.webclient.reports.DCPdfImageSection;
import com.adventnet.sym.webclient.reports.SYMReportUtil;
import com.lowagie.text.Document;
import com.me.devicemanagement.framework.server.pushnotification.PushNotificationUtil;
import com.me.devicemanagement.framework.server.util.EMSProductUtil;
import com.me.devicemanagement.framework.server.util.UrlReplacementUtil;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Enumeration;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.sql.SQLProvider;
import java.io.File;
import org.json.JSONException;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventNotifier;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventNotifierConstants;
import com.adventnet.sym.server.patch.epm.EPMCriteriaProvider;
import com.adventnet.sym.server.patch.epm.ScanXmlGenerator;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;
import java.util.Calendar;
import java.util.Locale;
import com.adventnet.sym.server.util.BranchOfficeUtil;
import com.me.dc.core.featureflags.PatchFeatureFlags;
import org.apache.commons.collections.IteratorUtils;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.webclient.common.ProductUrlLoader;
import com.me.dc.vulnerability.core.utils.VulUtil;
import java.util.LinkedHashSet;
import com.adventnet.sym.server.filter.TargetsUpdateUtilNew;
import com.me.devicemanagement.framework.compliance.fips.EMSFIPSUtils;
import com.me.devicemanagement.framework.server.util.ChecksumProvider;
import java.util.Optional;
import com.me.ems.framework.summaryscope.utils.SummaryScopeConstants;
import com.adventnet.sym.webclient.admin.SettingsUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.compliance.core.utils.QuarantineUtil;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;

/**
 * Patch management helpers: device and resource lookups scoped by customer and login, missing
 * patch selection for deployment tasks, and report parameters for new patch and application
 * counts.
 */
public class PatchUtil {

    DCEventLogUtil dcEventLogUtil = null;
    
    private static final Integer DEPENDENCY_UPDATE_LOCK = 1;
    
    private static final Logger logger = Logger.getLogger("PatchManagementLogger"); //NO OI18N
    /**
     * Used only for logging rollback failures in the DS download handlers.
     */
    private static final Logger queueLogger = Logger.getLogger("PatchQueueLogger");
    private static final Logger actionLogger = Logger.getLogger("PatchActionLogger");
    
    private static final String CRAWLER_PARAMS_CACHE_NAME = "CRAWLER_PARAMS_CACHE";
    
    public static final String IS_PATCH_DB_SETTINGS_PAGE_VISITED="IS_PATCH_DB_SETTINGS_PAGE_VISITED";
    
    /**
     * Passed as the class name in SyMLogger.error calls.
     */
    private static String sourceClass = "PatchUtil";
    
    private final DBSyncHandler dbSyncHandler = DBSyncHandler.getInstance();

    /**
     * This is not a singleton. Every call builds a new instance with its own DCEventLogUtil.
     */
    public static PatchUtil getInstance() {
        return new PatchUtil();
    }

    private PatchUtil() {
		dcEventLogUtil = new DCEventLogUtil();
    }
    
    /**
     * Returns resource IDs of managed computers within the scope criteria, optionally narrowed by
     * criteria. On any exception the trace is printed and the IDs gathered so far are returned.
     */
    public ArrayList getDeviceList(Criteria criteria, Long loginID) {
        
        ArrayList deviceArray = new ArrayList();
        
        try {
            boolean isAdmin = true;
            
            // A null loginID is treated as managing all computers, so no user-to-resource
            // restriction is added.
            if (loginID != null) {
                isAdmin = DCCoreUserHandler.isUserManagingAllComputers(loginID);
            }
            
             Criteria scopeCriteria = SoMUtil.getInstance().getScopeCriteria();
            
            if (criteria != null) {
                scopeCriteria = scopeCriteria.and(criteria);
            }
            
            SelectQuery sq = new SelectQueryImpl(new Table("ManagedComputer"));
            Join resJoin = new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);  
            
            Join patchScanStatus = new Join("ManagedComputer", "PatchClientScanStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);  
            
            sq.addJoin(resJoin);
            sq.addJoin(patchScanStatus);
            
            
            // The null alternative keeps computers whose scan status is null, alongside those
            // passing the status check.
            scopeCriteria = scopeCriteria.and(new Criteria(Column.getColumn("PatchClientScanStatus", "SCAN_STATUS_ID"), 227, QueryConstants.NOT_EQUAL).or((new Criteria(Column.getColumn("PatchClientScanStatus", "SCAN_STATUS_ID"), null, QueryConstants.EQUAL))));
            
            // Non-admins see only computers mapped to their login in UserResourceMapping.
            if (!isAdmin) {
                Join join = new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                sq.addJoin(join);
                scopeCriteria = scopeCriteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
            }
            
            sq.setCriteria(scopeCriteria);
            sq.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
            DataObject dataObject = SyMUtil.getPersistence().get(sq);
            
            if (!dataObject.isEmpty()) {
                Iterator it = dataObject.getRows("ManagedComputer");

                while (it.hasNext()) {
                    Row deviceTaskInputRow = (Row) it.next();
                    Long deviceId = (Long) deviceTaskInputRow.get("RESOURCE_ID");
                    deviceArray.add(deviceId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return deviceArray;
    }

    public void updateNewPatchesCount(String lastpatchsupportedtime) {
        HashMap patchHash = EPMPatchUtil.getInstance().getLatestSuppPatchCount(lastpatchsupportedtime, null);
        Integer patchCount = (Integer) patchHash.get("all");
        // Nothing is written when the lookup has no "all" entry.
        if (patchCount != null) {
            updatePatchReportParameter("PATCH_COUNT", Integer.toString(patchCount));
        }
    }

    public void updateNewAppsCount(String lastappsupportedtime) {
        HashMap appHash = EPMPatchUtil.getInstance().getLatestProductList(lastappsupportedtime, null);
        Integer appsCount = (Integer) appHash.get("all");
        if (appsCount != null) {
            updatePatchReportParameter("APPLICATIONS_COUNT", Integer.toString(appsCount));
        }
    }

    /**
     * Writes one report parameter per severity key, named by getSeverityName. Keys and values must
     * be Integer or the casts throw.
     */
    public void updateSeverityWiseNewPatchesCount(String lastpatchsupportedtime) {
        HashMap severityHash = EPMPatchUtil.getInstance().getLatestSuppPatchCount(lastpatchsupportedtime, "severity");
        Iterator it = severityHash.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            Integer severity = (Integer) entry.getKey();
            Integer cnt = (Integer) entry.getValue();
            String severityName = EPMPatchUtil.getInstance().getSeverityName(severity);
            updatePatchReportParameter(severityName, Integer.toString(cnt));
        }
    }

    /**
     * Writes one report parameter per update type key, named by getUpdateName. Keys and values
     * must be Integer.
     */
    public void updateTypeWiseNewPatchesCount(String lastpatchsupportedtime) {
        HashMap typeHash = EPMPatchUtil.getInstance().getLatestSuppPatchCount(lastpatchsupportedtime, "type");
        Iterator it = typeHash.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            Integer updateID = (Integer) entry.getKey();
            Integer cnt = (Integer) entry.getValue();
            String updateName = EPMPatchUtil.getInstance().getUpdateName(updateID);

            updatePatchReportParameter(updateName, Integer.toString(cnt));
        }
    }

    /**
     * Writes one report parameter per platform key, named by getPlatformName. Keys and values must
     * be Integer.
     */
    public void updatePlatformWiseNewAppsCount(String lastappsupportedtime) {
        HashMap platformHash = EPMPatchUtil.getInstance().getLatestProductList(lastappsupportedtime, "platform");
        Iterator it = platformHash.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            Integer platformID = (Integer) entry.getKey();
            Integer cnt = (Integer) entry.getValue();
            String platformName = EPMPatchUtil.getInstance().getPlatformName(platformID);
            updatePatchReportParameter(platformName, Integer.toString(cnt));
        }
    }

    /**
     * Deletes the report parameter for every listed severity name. An exception stops the loop,
     * leaving the names after the failing one in place.
     */
    public void deleteSeverityCount() {
        try {
            DataObject severityDO = EPMDataProvider.getInstance().getSeverityFormList();
            List severityList = EPMDataProvider.getInstance().getPatchSeverityListFromDO(severityDO);
            for (int i = 0; i < severityList.size(); i++) {
                Hashtable hash = (Hashtable) severityList.get(i);
                String severityName = (String)hash.get("severityName");
                deletePatchReportParam(severityName);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception while updating Parameter: deleteTypeCount in DB.", ex);
        }
    }

    /**
     * Deletes the report parameter for every listed update type name. An exception leaves the
     * remaining names in place.
     */
    public void deleteTypeCount() {
        try {

            DataObject updateTypeDO = EPMDataProvider.getInstance().getPatchTypeList();
            List updateTypeList = EPMDataProvider.getInstance().getPatchTypeListFromDO(updateTypeDO);
            for (int i = 0; i < updateTypeList.size(); i++) {
                Hashtable hash = (Hashtable) updateTypeList.get(i);
                String updateName = (String)hash.get("updateName");
                deletePatchReportParam(updateName);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception while updating Parameter: deleteTypeCount in DB.", ex);
        }

    }

    /**
     * Deletes the report parameter for every listed platform name. An exception leaves the
     * remaining names in place.
     */
    public void deletePlatformCount() {
        try {

            DataObject platformDO = EPMDataProvider.getInstance().getPlatFormList();
            List platformList = EPMDataProvider.getInstance().getPlatFormListFromDO(platformDO);
            for (int i = 0; i < platformList.size(); i++) {
                Hashtable hash = (Hashtable) platformList.get(i);
                String platFormName = (String)hash.get("platFormName");
                deletePatchReportParam(platFormName);
            }

        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception while updating Parameter: deleteTypeCount in DB.", ex);
        }

    }
    
    /**
     * Returns distinct resource IDs of managed computers of the customer that have status statusId
     * for any of the given patches. Results are limited to the login's computers unless the user
     * manages all computers. On exception, the resources found so far are returned.
     */
    public List getResourceForPatches(List patchIds,Long customerId,int statusId,Long loginID)
    {
        List resList = new ArrayList();
        try
        {
            boolean isAdmin = DCCoreUserHandler.isUserManagingAllComputers(loginID); 
            
            // Patch IDs are consumed from the head of the caller's list in batches of 250, so no
            // single IN criterion holds more than 250 IDs. The caller's list is empty afterwards.
            // The body runs once even for an empty list.
            do
            {
                int size =patchIds.size();
                logger.log(Level.INFO,"The resource list size for remaining : "+size);

                if(size >250)
                {
                    size=250;
                }
                logger.log(Level.INFO,"The resource list size for sub query : "+size);

                ArrayList<Long> patchesLongList=new ArrayList<Long>();

                for(int i=0;i<size;i++){
                    Long patchId=(Long)patchIds.get(0);
                    patchIds.remove(0);
                    patchesLongList.add(patchId);
                }
                Long[] patches = patchesLongList.toArray(new Long[0]);
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AffectedPatchStatus"));
                Join mcJoin = new Join("AffectedPatchStatus", "ManagedComputer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
                selectQuery.addJoin(mcJoin);
                Join custJoin = new Join("ManagedComputer", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
                selectQuery.addJoin(custJoin);
                Criteria criteria = new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), statusId, QueryConstants.EQUAL);
                Criteria mccriteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL);
                Criteria patchcriteria = new Criteria(Column.getColumn("AffectedPatchStatus", "PATCH_ID"), patches, QueryConstants.IN);
                Criteria custcriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                criteria = criteria.and(patchcriteria).and(mccriteria).and(custcriteria);
                selectQuery.addSelectColumn(Column.getColumn("AffectedPatchStatus", "PATCH_ID"));
                selectQuery.addSelectColumn(Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"));
                
                if (!isAdmin) {
                    Join userJoin = new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                    selectQuery.addJoin(userJoin);
                    Criteria logidCri = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
                    criteria = criteria.and(logidCri);
                }

                selectQuery.setDistinct(true);
                selectQuery.setCriteria(criteria);
                DataObject missingDO = SyMUtil.getPersistence().get(selectQuery);

                Iterator iterator = missingDO.getRows("AffectedPatchStatus");
                while(iterator.hasNext())
                {
                    Row missingRow = (Row)iterator.next();
                    Long resId = (Long) missingRow.get("RESOURCE_ID");
                    // A resource affected by several patches, or found in more than one batch, is
                    // added once, in order of first appearance.
                    if (!resList.contains(resId))
                    {
                        resList.add(resId);
                    }
                }
            }while(patchIds.size()>0);
            
        }
        catch(Exception ee)
        {
            ee.printStackTrace();
        }
        return resList;
    }
    /**
     * Collects distinct patch IDs with status statusId on the given resources, as mapped by
     * DeploymentUtil for the task. The result may then be narrowed to approved patches and by the
     * task's day window. On any exception the trace is printed and the list built so far is
     * returned.
     */
    public List getMissingPatchForResource(List resourceIds,int statusId,Long taskId,Long customerId,boolean isOnlyApproved){
        List patchList = new ArrayList();
        boolean isenabled = false;
        boolean affPatchAvail = false;
        
        
    try{

         if(customerId != null) {
        // Approval filtering applies only with a customer ID, the PATCH_APPROVAL setting enabled
        // and isOnlyApproved true.
        isenabled = isgeneralPatchSettingsEnabled(customerId, "PATCH_APPROVAL") && isOnlyApproved;
         }
    // Resource IDs are taken 250 at a time from the head of the caller's list and removed, so the
    // caller's list is empty after a normal return. The body runs once even if the list starts
    // empty.
    do{
                int size =resourceIds.size();
                logger.log(Level.INFO,"The resource list size for remaining : "+size);
                if(size >250)
                {
                    size=250;
                }
                       
                logger.log(Level.INFO,"The resource list size for sub query : "+size);
                ArrayList<Long> resLongList=new ArrayList<Long>();
                
                for(int i=0;i<size;i++){
                      // Going through the string form accepts any element whose toString is a
                      // decimal long, such as Integer or String IDs. Anything else throws
                      // NumberFormatException and ends the whole method in the catch.
                      Long resourceID= Long.valueOf(resourceIds.get(0)+"");
                      resourceIds.remove(0);
                      resLongList.add(resourceID);
                }                 
                 Long[] resources  =      resLongList.toArray(new Long[0]);
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AffectedPatchStatus"));
                Criteria criteria = new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), statusId, QueryConstants.EQUAL);
                Criteria resourcecriteria = new Criteria(Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), resources, QueryConstants.IN);
                criteria = criteria.and(resourcecriteria);
                selectQuery.addSelectColumn(Column.getColumn("AffectedPatchStatus", "PATCH_ID"));
                selectQuery.addSelectColumn(Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"));
                selectQuery.setDistinct(true);
                selectQuery.setCriteria(criteria);

                DataObject missingPatches = SyMUtil.getPersistence().get(selectQuery);

                Object[] patchIds = EPMPatchUtil.getInstance().getColumnValues(missingPatches, "AffectedPatchStatus", "PATCH_ID");

                if(patchIds != null)
                {
                    // This blocks while the sql_sync_inprogress crawler flag reads "true", polling
                    // every 10 seconds with no upper bound, so the affected patch lookup does not
                    // run during the dump. The wait happens only for batches where getColumnValues
                    // returned non-null.
                    while (true)
                    {
                        String syncInProgress = DBCrawlerSyncUtil.getStaticCrawlerParam("sql_sync_inprogress");
                        if (syncInProgress != null && syncInProgress.equalsIgnoreCase("true"))
                        {
                            Thread.sleep(10000);
                            logger.log(Level.INFO, "Waiting to complete sql dumping during apd task ::" + taskId);
                        }
                        else
                        {
                            break;
                        }
                    }

                    affPatchAvail = true;

                    List affectedPatchList = DeploymentUtil.getAffectedPatchList(patchIds, taskId);
                    Iterator iterator = affectedPatchList.iterator();

                    while (iterator.hasNext())
                    {
                        Long patches = (Long) iterator.next();
                        if (!patchList.contains(patches))
                        {
                            patchList.add(patches);
                        }
                    }                
                }
     }while(resourceIds.size()>0);
        
         logger.log(Level.INFO, "The missing patch list is : "+patchList);
        if (isenabled && patchList.size() > 0)
        {
            logger.log(Level.INFO, "Approve Feature Enabled ,filtering missing patches based approve status and approved time");
            Criteria approveCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), 211, QueryConstants.EQUAL);
            Criteria custCrit    = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            Criteria missingPatchCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "PATCH_ID"),patchList.toArray(),QueryConstants.IN);

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomerPatchStatus"));
            selectQuery.addSelectColumn(Column.getColumn("CustomerPatchStatus", "PATCH_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"));
            selectQuery.setCriteria(approveCrit.and(custCrit).and(missingPatchCrit));

            DataObject missingPatchApproveDO = SyMUtil.getPersistence().get(selectQuery);
            // Only approved missing patches survive. If none are approved the list is empty, and
            // the day window below is then skipped because it needs a non-empty list.
            patchList = new ArrayList();
            if (!missingPatchApproveDO.isEmpty())
            {
                Iterator it = missingPatchApproveDO.getRows("CustomerPatchStatus");
                while (it.hasNext())
                {
                    Row custRow = (Row) it.next();
                    Long patchId = (Long) custRow.get("PATCH_ID");
                    if (!patchList.contains(patchId))
                    {
                        patchList.add(patchId);
                    }
                }
            }
            
            logger.log(Level.INFO, "Approved missing patch list  is : "+patchList);

        }
         if(taskId!= null && patchList.size() >0){
            Criteria taskCrit = new Criteria(Column.getColumn("APDTaskToDays", "TASK_ID"), taskId, QueryConstants.EQUAL);
            DataObject dobj = SyMUtil.getPersistence().get("APDTaskToDays", taskCrit);
            
            if(!dobj.isEmpty())
            {
                Row r = (Row) dobj.getRows("APDTaskToDays").next();
                Integer daysInt= (Integer) r.get("DAYS");
                // A DAYS value of -1 means no time window, and the patch list passes through
                // unchanged. A null DAYS or DATE_TYPE throws on unboxing and ends in the catch
                // below.
                if(daysInt !=  -1)
                {
                    Integer dateType= (Integer) r.get("DATE_TYPE");
                    // Type 1 asks for approval time, but when approval filtering is off (no
                    // customer, PATCH_APPROVAL off, or isOnlyApproved false) it falls back to
                    // release time. Any type other than 0 or 1 leaves the list as it is.
                    if(dateType == 0 || (dateType == 1 && !isenabled)){
                         // The cutoff below is now minus daysInt days in milliseconds, computed as
                         // in the approval branch. The long widening matters for any window of 25
                         // days or more (25 × 86,400,000 = 2,160,000,000).
                         logger.log(Level.INFO, "Criteria: Patches released before "+daysInt+" days");
                        //Fetching the patches based on patch released time
                        Long releasedTime = System.currentTimeMillis()- (Long.valueOf(daysInt)*24*60*60*1000);

                        SelectQuery patchDetailsQuery = new SelectQueryImpl(Table.getTable("Patch"));
                        Join j = new Join("Patch","PatchDetails",new String[]{"PATCHID"},new String[]{"PATCHID"},Join.INNER_JOIN);
                        patchDetailsQuery.addJoin(j); 
                        Criteria patchCrit = new Criteria(Column.getColumn("Patch", "PATCHID"), patchList.toArray(),QueryConstants.IN);
                        patchCrit = patchCrit.and(new Criteria(Column.getColumn("PatchDetails", "RELEASEDTIME"),releasedTime,QueryConstants.LESS_EQUAL));
                        patchDetailsQuery.setCriteria(patchCrit);
                        patchDetailsQuery.addSelectColumn(Column.getColumn("Patch", "PATCHID"));
                        DataObject patchDO = SyMUtil.getPersistence().get(patchDetailsQuery);
                        // The list is replaced, not narrowed in place, so when no patch meets the
                        // cutoff the result is empty.
                        patchList = new ArrayList();
                        if (!patchDO.isEmpty())
                        {    
                            patchList= EPMPatchUtil.getInstance().getColumnValuesAsList(patchDO, "Patch","PATCHID");
                            logger.log(Level.INFO, "Patches released before "+daysInt+" days : "+patchList);
                        }
                    }else if(dateType == 1){
                        logger.log(Level.INFO, "Criteria: Patches approved before "+daysInt+" days");
                       // Long.valueOf widens the day count before multiplying, so the product is
                       // computed in long. For example, 30 days gives 30 × 86,400,000 =
                       // 2,592,000,000 ms, which is past Integer.MAX_VALUE (2,147,483,647) and
                       // would wrap in int arithmetic.
                       Long approvedTime = System.currentTimeMillis()- (Long.valueOf(daysInt)*24*60*60*1000);
                       SelectQuery patchDetailsQuery = new SelectQueryImpl(Table.getTable("CustomerPatchStatus"));
                       Criteria patchCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "PATCH_ID"), patchList.toArray(),QueryConstants.IN);
                       patchCrit = patchCrit.and(new Criteria(Column.getColumn("CustomerPatchStatus", "UPDATED_TIME"),approvedTime,QueryConstants.LESS_EQUAL));
                       
                        if (customerId != null){
                            patchCrit = patchCrit.and(new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"),customerId,QueryConstants.EQUAL));
                        }
                      
                       patchDetailsQuery.setCriteria(patchCrit);
                       patchDetailsQuery.addSelectColumn(Column.getColumn("CustomerPatchStatus", "PATCH_ID"));
                       patchDetailsQuery.addSelectColumn(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"));
                       DataObject patchDO = SyMUtil.getPersistence().get(patchDetailsQuery);
                       // As in the release branch, the list is replaced; no patch meeting the
                       // cutoff gives an empty result.
                       patchList = new ArrayList();
                       if (!patchDO.isEmpty())
                        {    
                            patchList= EPMPatchUtil.getInstance().getColumnValuesAsList(patchDO, "CustomerPatchStatus","PATCH_ID");
                            logger.log(Level.INFO, "Patches approved before "+daysInt+" days : "+patchList);
                        }
                        
                    }       
                }else{
                    logger.log(Level.INFO, "No time criteria specified");
                }
                }else{
                logger.log(Level.INFO, "No time criteria specified");
                }
            }

  }catch(Exception e ){
        e.printStackTrace();

    }
      return patchList;
    }

	 /**
	  * Returns distinct patch ids, collected from AffectedPatchStatus rows with status 202 for the
	  * given resources in batches of 250. When the task has a date rule, the list is then narrowed
	  * by patch release time. customerId does not change the result.
	  */
	 public ArrayList getMissingPatchesForTG(List resourceIds,Long taskId, Long customerId){
    	 ArrayList patchList = new ArrayList();
    	 ArrayList resLongList = new ArrayList();
    	  if(resourceIds == null)
         	 resourceIds = new ArrayList();
    	  try{
          // This is a do-while, so an empty or null id list still runs one query, with an empty id
          // array.
          do{
          	 int size = resourceIds.size();
          	 if(size > 250){
          		 size = 250;
          	 }
          	 resLongList = new ArrayList();
         	for(int i=0;i< size;i++){
         		Long resourceID = (Long)resourceIds.get(0);
         		// This empties the caller's list. Each pass takes and removes up to 250 ids from
         		// the front, so after the call the list passed in is left empty.
         		resourceIds.remove(0);
         		resLongList.add(resourceID);
         	}
         
        Long[] resources = (Long[])resLongList.toArray(new Long[0]);
  	  	SelectQuery selectQuery =  new SelectQueryImpl(Table.getTable("AffectedPatchStatus"));
  	  	Criteria resourcecriteria = new Criteria(Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), resources, QueryConstants.IN);
  	  	resourcecriteria = resourcecriteria.and(new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), new Integer(202), QueryConstants.EQUAL));
  	  	selectQuery.addSelectColumn(Column.getColumn("AffectedPatchStatus", "PATCH_ID"));
  	  	selectQuery.addSelectColumn(Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"));
  	  	selectQuery.setDistinct(true);
	    selectQuery.setCriteria(resourcecriteria);
	  	DataObject missingPatches =  SyMUtil.getPersistence().get(selectQuery);
	    Object[] patchIds = EPMPatchUtil.getInstance().getColumnValues(missingPatches, "AffectedPatchStatus", "PATCH_ID");
	    if(patchIds != null){
	    	int total = patchIds.length;
	    	
	    	Object[] totalPatchIds = null;
		    	if(patchIds != null) {
		    		ArrayList totalPatchIdsList = new ArrayList(Arrays.asList(patchIds));
		    		totalPatchIds = totalPatchIdsList.toArray();
		    	}
	    	// This polls every 10 seconds while the crawler reports an SQL sync in progress, and
	    	// there is no timeout. The task thread blocks until the flag is cleared or is no
	    	// longer "true".
	    	while (true) {
		        String syncInProgress = DBCrawlerSyncUtil.getStaticCrawlerParam("sql_sync_inprogress");
		        if ((syncInProgress != null) && syncInProgress.equalsIgnoreCase("true")) {
		         Thread.sleep(10000);
		         logger.log(Level.INFO, "Waiting to complete sql dumping during Test Group Creation task ::" + taskId);
		       } else {
		        break;
		       }
		      }	    	
		      List affectedPatchList = DeploymentUtil.getAffectedPatchList(totalPatchIds, taskId, Boolean.FALSE);
			  Iterator iterator = affectedPatchList.iterator();
			  while (iterator.hasNext()) {
				  Long patches = (Long) iterator.next();
				  // The same patch can come back from several batches, so it is added only once.
				  if (!patchList.contains(patches)) {
					  patchList.add(patches);
				 }
			 }
	    
	      }
         
         }while((resourceIds.size() > 0));
	 
	 if(taskId != null && patchList.size() > 0){
		Criteria taskCrit = new Criteria(Column.getColumn("APDTaskToDays", "TASK_ID"), taskId, QueryConstants.EQUAL);
		DataObject dobj = SyMUtil.getPersistence().get("APDTaskToDays", taskCrit);
		if(!dobj.isEmpty()){
			Row r = (Row)dobj.getRows("APDTaskToDays").next();
			Integer daysInt = (Integer) r.get("DAYS");
			// DAYS -1 means no release-time filter. Only DATE_TYPE 0 applies the cutoff; any other
			// DATE_TYPE leaves the list unfiltered and logs nothing.
			if(daysInt.intValue() != -1){
			Integer dateType = (Integer) r.get("DATE_TYPE");
			if(dateType.intValue() == 0){
				logger.log(Level.INFO, "Test Group Criteria: Patches released before "+daysInt+" days");
				// The long cast must come before the multiplications, or they overflow int. For
				// example, DAYS 30 gives 30*24*60*60*1000 = 2,592,000,000 ms, which is above
				// Integer.MAX_VALUE, so the cutoff is now minus 2,592,000,000.
				Long releasedTime = (System.currentTimeMillis() - ((long)daysInt)*24*60*60*1000L);
				SelectQuery patchDetailsQuery = new SelectQueryImpl(Table.getTable("Patch"));
				Join j = new Join("Patch", "PatchDetails", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN);
				patchDetailsQuery.addJoin(j);
				Criteria patchCrit = new Criteria(Column.getColumn("Patch", "PATCHID"), patchList.toArray(), QueryConstants.IN);
				patchCrit = patchCrit.and(new Criteria(Column.getColumn("PatchDetails", "RELEASEDTIME"), releasedTime, QueryConstants.LESS_EQUAL));
				patchDetailsQuery.setCriteria(patchCrit);
				patchDetailsQuery.addSelectColumn(Column.getColumn("Patch", "PATCHID"));
				DataObject patchDO = SyMUtil.getPersistence().get(patchDetailsQuery);
				// The filter replaces the list, so if no patch passes the cutoff the result is
				// empty.
				patchList = new ArrayList();
				if (!patchDO.isEmpty()) {
					patchList = EPMPatchUtil.getInstance()
							.getColumnValuesAsList(patchDO, "Patch", "PATCHID");
					logger.log(Level.INFO, "Test Group Patches released before "+daysInt+" days : "+patchList);
					}
				}
			}else{
					logger.log(Level.INFO, "No time criteria specified in TestGroup");
				}
		}else{
			logger.log(Level.INFO, "No time criteria specified in TestGroup");
		}
	 }
	 logger.log(Level.INFO, "The patch list is :The patch list is : " + patchList);
	 if(patchList.size() <= 0){
		 return patchList;
	 }else if(patchList.size() > 0){
		 logger.log(Level.INFO, "filtering patches for test Group");
		 if(customerId != null){
			 logger.log(Level.INFO, "patch list for test group : "+ patchList);
			 return patchList;
		 }else{
		return patchList;
		 }
	 }
    	  }catch(Exception ex){
    		  ex.printStackTrace();
    	  }
		return patchList;
     }

	 public List getUnApprovedPatchListForTask(Object[] patchIds,Long taskId, Long customerId) throws Exception{
    	 List patchList = new ArrayList();
    	 // When the PATCH_APPROVAL setting is off, nothing counts as unapproved and the list comes
    	 // back empty.
    	 boolean isManualApprovedEnabled = getInstance().isgeneralPatchSettingsEnabled(customerId,"PATCH_APPROVAL");
    	 if( isManualApprovedEnabled == false){
    		 return patchList;
    	 }else{
    		 List affectedPatchList = DeploymentUtil.getAffectedPatchList(patchIds, taskId, Boolean.FALSE);
    		 Iterator it = affectedPatchList.iterator();
    		 while(it.hasNext())
 			{
 				Long patchid = (Long) it.next();
 				if(!patchList.contains(patchid)) {
 					patchList.add(patchid);
 				}
 			}
    		 logger.log(Level.INFO, "The patch list is : " + patchList);
	    	 if(patchList.size() <= 0){
	    		 return patchList;
	    	 }else if(patchList.size() > 0){
	    		 logger.log(Level.INFO, "filtering unapproved patches");
	    		 if(customerId == null){
	    			 return patchList;
	    		 }else{
	    			 Criteria custCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"),customerId, QueryConstants.EQUAL);
	    			 Criteria patchCrit= new Criteria(Column.getColumn("CustomerPatchStatus", "PATCH_ID"),patchList.toArray(),QueryConstants.IN);
	    			 SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomerPatchStatus"));
					 selectQuery.addSelectColumn(Column.getColumn("CustomerPatchStatus", "PATCH_ID"));
				     selectQuery.addSelectColumn(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"));
					 selectQuery.setCriteria(custCrit.and(patchCrit));
					 DataObject patchDO = SyMUtil.getPersistence().get(selectQuery);
					 if (!patchDO.isEmpty()) {
						 List appDecPatchList = EPMPatchUtil.getInstance().getColumnValuesAsList(patchDO,"CustomerPatchStatus","PATCH_ID");
						 // A patch that has any CustomerPatchStatus row for this customer is
						 // dropped, so only patches with no row are returned. With a null
						 // customerId, no patch is dropped.
						 patchList.removeAll(appDecPatchList);
					 }
					
	    		 }
	    	 }
    	 }
    	return patchList;
     }

	/**
	 * This fills the given Properties in place and returns the same object. When no report row
	 * matches, nothing is added.
	 */
	public Properties getCustomerPatchReports(Properties properties)
    {
        Persistence persistence = null;
        try
        {
    		Long techId = DCCoreUserHandler.getLoginId("PatchMgmt");
    		// With no logged-in technician, API calls fall back to the session's loginid. A
    		// missing or non-numeric value throws, and the catch below leaves the properties
    		// unchanged.
    		if((techId == null) && (properties.getProperty("isAPI") != null  && properties.getProperty("isAPI").equals("true"))){
    			techId = Long.parseLong(properties.getProperty("loginid"));
    		}
    		
    		SelectQuery selectQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("ScopePatchReports"));
			selectQuery.addJoin(new Join("ScopePatchReports","TechnicianScopeRel",new String[]{"SUMMARY_SCOPE_ID"},new String[]{"SUMMARY_SCOPE_ID"},Join.INNER_JOIN));		
			Criteria criteria = new Criteria(Column.getColumn("TechnicianScopeRel", "TECH_ID"), techId, QueryConstants.EQUAL);
			boolean isAllMgdTech = DCCoreUserHandler.isUserManagingAllComputers(techId);
			// On MSP setups, a technician managing all computers is limited to the summary scope
			// of the current customer.
			if(CustomerInfoUtil.getInstance().isMSP() && isAllMgdTech){
				criteria = criteria.and(new Criteria(Column.getColumn("TechnicianScopeRel", "SUMMARY_SCOPE_ID"), getSummaryScopeIdForCustomer(CustomerInfoUtil.getInstance().getCustomerId()), QueryConstants.EQUAL));
			}
			selectQuery.addSelectColumn(Column.getColumn("ScopePatchReports", "*"));
			selectQuery.setCriteria(criteria);
			persistence = (Persistence)SyMUtil.getPersistence();
            DataObject reportDetailsDO = persistence.get(selectQuery);
            if(reportDetailsDO.isEmpty()){
            	return properties;
            }
            // Only the first matching report row is used.
            Row reportRow = reportDetailsDO.getFirstRow("ScopePatchReports");
    		properties.setProperty("TECH_ID", ""+techId);
    		properties.setProperty("CUSTOMER_ID", "" + CustomerInfoUtil.getInstance().getCustomerId());
            List cols = reportRow.getColumns();
            List values = reportRow.getValues();
            for (int paramNum = 0; (paramNum < cols.size()) && (paramNum < values.size()); paramNum++) {
                String colName = "" + cols.get(paramNum);
                // Every column is copied as a string, so a null column becomes the text "null".
                // For REPORT_GENERATED_ON that text fails Long.valueOf, and the loop stops with
                // only some columns copied.
                String colValue = "" + values.get(paramNum);
                
               	if ("REPORT_GENERATED_ON".equals(colName)) {
                   	Long time = Long.valueOf(colValue);
                  	colValue = Utils.getEventTime(time);
             	}				
                properties.setProperty(colName, colValue);
            }
        }
        catch (Exception ex) {
        	    ex.printStackTrace();
        	 }
        return properties;
    }

    public Properties getPatchReportDetails()
    {
        Properties properties = null;
        Persistence persistence = null;
        try {
        	properties = new Properties();
			// This is stored with put as a Boolean, not a String, so getProperty returns null for
			// this key. Readers must use get.
			properties.put("isClosedNetwork", DownloadManager.getInstance().isClosedNetwork());
            persistence = (Persistence)SyMUtil.getPersistence();
            DataObject reportDetailsDO = persistence.get("PatchReportDetails", (Criteria)null);
            // With no PatchReportDetails rows this returns early, so customer report values are
            // not added either.
            if(reportDetailsDO.isEmpty()){
            	return properties;
            }
            Iterator iterator = reportDetailsDO.getRows("PatchReportDetails");
    		while (iterator.hasNext()) 
    		{
                
                Row reportRow = (Row)iterator.next();

                String paramName = (String)reportRow.get("PARAM_NAME");
                String paramValue = (String)reportRow.get("PARAM_VALUE");
                if ("REPORT_GENERATED_ON".equals(paramName) || "LATEST_DB_UPDATED_TIME".equals(paramName)) {
                	Long time = Long.valueOf(paramValue);
                	paramValue = Utils.getEventTime(time);
                }
                else if("TOTAL_SYSTEMS".equals(paramName))
                {
                	// The stored value is ignored and the live managed-computer count is shown
                	// instead.
                	Integer systemCount = InvDBUtil.getManagedComputersCount();
                	paramValue = systemCount.toString();
                }
                
                else if("LAST_UPDATE_STATUS".equals(paramName))
                {
                	// The stored status is a message key and is translated here. That is why the
                	// failure check below compares it with the translated FAILURE message.
                	paramValue = I18N.getMsg(paramValue);                	
                }
                else if("LAST_UPDATE_REPORT".equals(paramName))
                {
                		// Only the first part of the parsed i18n string is shown.
                		String[] strArray = I18NUtil.parseI18NString(paramValue);
                		paramValue= 	I18NUtil.transformRemarks(strArray[0], null); 	 
                }
                                
                properties.setProperty(paramName, paramValue);
            }
            
            if(properties.getProperty("LAST_UPDATE_ERROR_CODE") != null)
            {
				String lastUpdateStatus = properties.getProperty("LAST_UPDATE_STATUS");
				if(lastUpdateStatus.equals(I18N.getMsg("dc.common.FAILURE"))) {
					String patchDbErrorCode = properties.getProperty("LAST_UPDATE_ERROR_CODE");
					if(patchDbErrorCode != null && !patchDbErrorCode.isEmpty()) {
						String errorKBURL = getfailureAppendStringFromErrorCode(Integer.parseInt(patchDbErrorCode));
						properties.setProperty("ERROR_KB_URL", errorKBURL);
					}
				}
            }
            getCustomerPatchReports(properties);
        }
        catch (Exception ex) {
       	    ex.printStackTrace();
       	 }
        return properties;
    }

    /**
     * This does the same work as the no-argument version, and also passes the session's API flag
     * and login id on to the customer report.
     */
    public Properties getPatchReportDetails(HttpServletRequest request)
    {
        Properties properties = null;
        Persistence persistence = null;
        try {
        	properties = new Properties();
			properties.put("isClosedNetwork", DownloadManager.getInstance().isClosedNetwork());
            persistence = (Persistence)SyMUtil.getPersistence();
            DataObject reportDetailsDO = persistence.get("PatchReportDetails", (Criteria)null);
            if(reportDetailsDO.isEmpty()){
            	return properties;
            }
            Iterator iterator = reportDetailsDO.getRows("PatchReportDetails");
    		while (iterator.hasNext()) 
    		{
                
                Row reportRow = (Row)iterator.next();

                String paramName = (String)reportRow.get("PARAM_NAME");
                String paramValue = (String)reportRow.get("PARAM_VALUE");
                if ("REPORT_GENERATED_ON".equals(paramName) || "LATEST_DB_UPDATED_TIME".equals(paramName)) {
                	Long time = Long.valueOf(paramValue);
                	paramValue = Utils.getEventTime(time);
                }
                else if("TOTAL_SYSTEMS".equals(paramName))
                {
                	Integer systemCount = InvDBUtil.getManagedComputersCount();
                	paramValue = systemCount.toString();
                }
                
                else if("LAST_UPDATE_STATUS".equals(paramName))
                {
                	paramValue = I18N.getMsg(paramValue);                	
                }
                else if("LAST_UPDATE_REPORT".equals(paramName))
                {
                		String[] strArray = I18NUtil.parseI18NString(paramValue);
                		paramValue= 	I18NUtil.transformRemarks(strArray[0], null); 	 
                }
                                
                properties.setProperty(paramName, paramValue);
            }
            
            if(properties.getProperty("LAST_UPDATE_ERROR_CODE") != null)
            {
				String lastUpdateStatus = properties.getProperty("LAST_UPDATE_STATUS");
				if(lastUpdateStatus.equals(I18N.getMsg("dc.common.FAILURE"))) {
					String patchDbErrorCode = properties.getProperty("LAST_UPDATE_ERROR_CODE");
					String errorKBURL = getfailureAppendStringFromErrorCode(Integer.parseInt(patchDbErrorCode));
					properties.setProperty("ERROR_KB_URL", errorKBURL);
				}
            }
            // These session values feed the technician fallback in getCustomerPatchReports when no
            // login id is available.
            properties.setProperty("isAPI", (String) request.getSession().getAttribute("isAPI"));
            properties.setProperty("loginid", ((Long) request.getSession().getAttribute("loginid")).toString());
            getCustomerPatchReports(properties);
        }
        catch (Exception ex) {
       	    ex.printStackTrace();
       	 }
        return properties;
    }

	 @Deprecated
	 public String getPatchReportParameter(String paramName) {
			
			
			// Returns null both when the parameter has no row and when the lookup fails.
			String paramValue = null;

			try {
			Column col = Column.getColumn("PatchReportDetails", "PARAM_NAME");
			Criteria criteria = new Criteria(col, paramName, QueryConstants.EQUAL);

			DataObject symParamDO = SyMUtil.getPersistence().get(
					"PatchReportDetails", criteria);
					
			if (symParamDO.isEmpty()) {
				return null;
			}

			paramValue = (String) symParamDO.getFirstValue("PatchReportDetails", "PARAM_VALUE");
			}
			catch(Exception ex){
				
				logger.log(Level.WARNING, "Caught exception while retrieving Parameter value :"+paramName+" in DB.", ex);
			}
			
			return paramValue;
		}

	 /**
	  * This is read-then-write, and failures are only logged, so callers cannot tell whether the
	  * value was stored.
	  */
	 public void updatePatchReportParameter(String paramName, String paramValue){
		 
		 try{
			 Column col = Column.getColumn("PatchReportDetails", "PARAM_NAME");
				Criteria criteria = new Criteria(col, paramName, QueryConstants.EQUAL);
		 DataObject symParamDO = SyMUtil.getPersistence().get(
					"PatchReportDetails", criteria);
					
		if (symParamDO.isEmpty()) {
			
			// The insert is set to update on a duplicate primary key, so a row added by another
			// caller between the read and this insert does not make it fail.
			InsertQueryImpl insertQuery = new InsertQueryImpl("PatchReportDetails",1 ,InsertQueryImpl.Condition.ON_DUPLICATE_PK_UPDATE);
			Row symParamRow = new Row("PatchReportDetails");
			
			symParamRow.set("PARAM_NAME", paramName);
			symParamRow.set("PARAM_VALUE", paramValue);
			
			insertQuery.addRow(symParamRow);
			DataAccess.add(insertQuery);
			logger.log(Level.FINER,
							"Parameter added in DB:- param name: "+paramName+"  param value: "+paramValue);
		}
		else{
					
		Row symParamRow = symParamDO.getFirstRow("PatchReportDetails");
		symParamRow.set("PARAM_VALUE", paramValue);
		symParamDO.updateRow(symParamRow);
		SyMUtil.getPersistence().update(symParamDO);
			logger.log(Level.FINER,
							"Parameter updated in DB:- param name: "+paramName+"  param value: "+paramValue);
		}
	 }catch(Exception ex){
		
		logger.log(Level.WARNING, "Caught exception while updating Parameter:"+paramName+" in DB.", ex);
	}

	 }

	 //Special handling for OSes specific to Linux
	 public String getOSName(Long resourceId, String osName) throws Exception
		{
			// Debian 7-9 and the listed Ubuntu releases are reduced to their release name, with no
			// point release. For example, "Ubuntu 14.04.5 (x64)" becomes "Ubuntu 14.04 LTS (x64)".
			// The trailing dot in each match means a name with no point release goes on to the
			// product lookup.
			if(osName.contains("Debian GNU/Linux 7.") || osName.contains("Debian GNU/Linux 8.") || osName.contains("Debian GNU/Linux 9.")) {
				if(osName.contains("Debian GNU/Linux 7.") && osName.contains("(x64)")) {
					osName = "Debian GNU/Linux 7 (wheezy) (x64)";
				} else if(osName.contains("Debian GNU/Linux 7.") ) {
					osName = "Debian GNU/Linux 7 (wheezy)";
				} else if(osName.contains("Debian GNU/Linux 8.") && osName.contains("(x64)")) {
					osName = "Debian GNU/Linux 8 (jessie) (x64)";
				} else if(osName.contains("Debian GNU/Linux 8.") ){
					osName = "Debian GNU/Linux 8 (jessie)";
				} 
				else if(osName.contains("Debian GNU/Linux 9.") && osName.contains("(x64)")) {
					osName = "Debian GNU/Linux 9 (Stretch) (x64)";
				}else if(osName.contains("Debian GNU/Linux 9.") ) {
					osName = "Debian GNU/Linux 9 (Stretch)";
				}
			}else if(osName.contains("Ubuntu 12.04.") || osName.contains("Ubuntu 14.04.") || osName.contains("Ubuntu 15.04.") || osName.contains("Ubuntu 15.10.") || osName.contains("Ubuntu 16.04.")) {
				if(osName.contains("Ubuntu 12.04.") && osName.contains("(x64)")) {
					osName = "Ubuntu 12.04 LTS (x64)";
				} else if(osName.contains("Ubuntu 12.04.")) {
					osName = "Ubuntu 12.04 LTS";
				} else if(osName.contains("Ubuntu 14.04.") && osName.contains("(x64)")) {
					osName = "Ubuntu 14.04 LTS (x64)";
				} else if(osName.contains("Ubuntu 14.04.")) {
					osName = "Ubuntu 14.04 LTS";
				} else if(osName.contains("Ubuntu 15.04.") && osName.contains("(x64)")) {
					osName = "Ubuntu 15.04 (x64)";
				} else if(osName.contains("Ubuntu 15.04.")) {
					osName = "Ubuntu 15.04";
				} else if(osName.contains("Ubuntu 15.10.") && osName.contains("(x64)")) {
					osName = "Ubuntu 15.10 (x64)";
				} else if(osName.contains("Ubuntu 15.10.")) {
					osName = "Ubuntu 15.10";
				} else if(osName.contains("Ubuntu 16.04.") && osName.contains("(x64)")) {
					osName = "Ubuntu 16.04 LTS (x64)";
				} else if(osName.contains("Ubuntu 16.04.")) {
					osName = "Ubuntu 16.04 LTS";
				}
			} else {
				// Other systems take their name from the OS product id. If that id is null, the
				// name passed in is returned as it was. resourceId is used only in this branch.
				Integer prodID = getOSProductID(resourceId);
				if(prodID != null) {
					osName = EPMPatchUtil.getInstance().getProductName(prodID);
				}
			}
			return osName;
		}

	/**
	 * Returns null when the resource has no software row that joins to PMWinOS.
	 */
	public Integer getOSProductID(Long resourceID )throws Exception{

		Integer prodID = null;
		SelectQuery query = new SelectQueryImpl(Table.getTable("ResourceToMSSoftware"));
		query.addJoin(new Join("ResourceToMSSoftware","PMWinOS",new String[]{"PRODUCTID"},new String[]{"PRODUCTID"},Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("ResourceToMSSoftware", "PRODUCTID"));
		query.addSelectColumn(Column.getColumn("ResourceToMSSoftware", "SERVICEPACKID"));
		query.addSelectColumn(Column.getColumn("ResourceToMSSoftware", "RESOURCE_ID"));
		query.setCriteria(new Criteria (Column.getColumn("ResourceToMSSoftware", "RESOURCE_ID"),resourceID,QueryConstants.EQUAL));
		// The ascending sort makes the first value the lowest PRODUCTID when a resource matches
		// several OS rows.
		query.addSortColumn(new SortColumn(Column.getColumn("ResourceToMSSoftware", "PRODUCTID"),true));
		DataObject resDO = SyMUtil.getPersistence().get(query);
		if(resDO != null && !resDO.isEmpty()){
			prodID = (Integer)resDO.getFirstValue("ResourceToMSSoftware","PRODUCTID");
		}
		return prodID;
	}

	public String generateTaskRemarks(Long taskID) {
		return generateTaskRemarks(taskID, false);
	}

	public String generateTaskRemarks(Long taskID,boolean task_complete) {
		return generateTaskRemarks(taskID,null,task_complete);
	}

	/**
	 * Synchronized on this instance, so concurrent remark builds through the same object run one
	 * at a time.
	 */
	public synchronized String generateTaskRemarks(Long taskID,Integer operationType,boolean taskcomplete) { 
		MessageUtil messageutil = null;
		String taskRemarkMsg = "";
		int intTaskType = 0;
		int taskCounter = 0;
		Row pmTaskDetailsRow=null;
		SelectQuery selectQuery = null;
		messageutil = new MessageUtil();
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("TaskDetails"));
			sq.addSelectColumn(Column.getColumn("TaskDetails", "TASK_ID"));
			sq.addSelectColumn(Column.getColumn("TaskDetails", "TYPE"));
			sq.addSelectColumn(Column.getColumn("TaskDetails", "COUNTER"));
			sq.setCriteria(new Criteria(Column.getColumn("TaskDetails", "TASK_ID"),taskID,QueryConstants.EQUAL));
			DataObject pmTaskDetailsDO = SyMUtil.getPersistence().get(sq);
			if (!pmTaskDetailsDO.isEmpty()) {
				pmTaskDetailsRow=pmTaskDetailsDO.getFirstRow("TaskDetails");
				intTaskType=(Integer)pmTaskDetailsRow.get("TYPE");
				taskCounter=(Integer)pmTaskDetailsRow.get("COUNTER");
			}
		} catch (Exception ex) {
			// A failed TaskDetails lookup returns an empty remark. A missing row leaves type and
			// counter at 0, so no remark is built unless operationType supplies 3.
			return "";
		}
		// A non-null operationType replaces the stored task type, so callers can force the event
		// summary.
		if (operationType != null) {
			intTaskType = operationType;
		}
		if (intTaskType == 3 && taskID != null) {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("TaskToEventLog"));
			Join patchToEventLogJoin = new Join("TaskToEventLog","EventLog",new String[]{"EVENT_LOG_ID"},new String[]{"EVENT_LOG_ID"},Join.INNER_JOIN);
			sq.addJoin(patchToEventLogJoin);
			sq.addSelectColumn(Column.getColumn("EventLog", "EVENT_ID"));
			sq.addSelectColumn(Column.getColumn("TaskToEventLog", "EVENT_LOG_ID").count());
			sq.setCriteria(new Criteria(Column.getColumn("TaskToEventLog", "TASK_ID"),taskID,QueryConstants.EQUAL));
			List groupByCols = new ArrayList();
			groupByCols.add(Column.getColumn("EventLog", "EVENT_ID"));
			GroupByClause gbc = new GroupByClause(groupByCols);
			sq.setGroupByClause(gbc);
			Connection conn = null;
			try {
				conn = RelationalAPI.getInstance().getConnection();
				DataSet ds = RelationalAPI.getInstance().executeQuery(sq, conn);
				int successCounter = 0;
				int failedCounter = 0;
				int availableCounter = 0;
				// per event id: 105 = success, 106 = failed, 107 = available
				while(ds != null && ds.next()) {
					// Rows are grouped by EVENT_ID, so each status arrives at most once and plain
					// assignment is enough.
					int status = (Integer) ds.getValue(1);
					int count = (Integer) ds.getValue(2);
					if (status == 105) {
						successCounter = count;
					} else if (status == 106) {
						failedCounter = count;
					} else if (status == 107) {
						availableCounter = count;
					}
				}
				if(ds != null){
					ds.close();
				}
				int performedCounter = successCounter + failedCounter + availableCounter;
				// The listener is dropped only when every event counted for the task matches the
				// stored COUNTER and the caller marks the task complete; a partial count keeps it
				// registered.
				if (taskCounter == performedCounter && taskcomplete)  {
					MessageBoard.getInstance().removeListener(taskID);
				}
		
				// The string order is success, available, failed, unlike the order of counting; 4
				// succeeded, 1 available and 2 failed gives "4,1,2".
				taskRemarkMsg = successCounter +","+ availableCounter +","+ failedCounter;
			}catch (Exception ex) { 
				logger.log(Level.SEVERE, "Exception occurred ", ex);
			}finally {
				try {
					if (conn != null) {
						conn.close();
					}
				} catch (Exception e){
                    e.printStackTrace();
                }
			}
		}
		if(taskcomplete)
		{
			logger.log(Level.INFO, "Task Remark Message : "+taskRemarkMsg);
		}
		return taskRemarkMsg;
	}

	/**
	 * Returns null when no relation row exists or the lookup throws.
	 */
	public static Long getWOLtaskID(Object collId){
		Long taskID = null;
		try {
			Criteria crit = new Criteria(Column.getColumn("CollnToWOLTaskRel","COLLECTION_ID"),collId,QueryConstants.EQUAL);
			DataObject collDO = DataAccess.get("CollnToWOLTaskRel",crit);
			Row collRow = collDO.getRow("CollnToWOLTaskRel",crit);
			if(collRow != null) {
				taskID  = (Long)collRow.get("TASK_ID");
			}
		} catch (Exception excep) {
			excep.printStackTrace();
		}
		return taskID;
	}

	/**
	 * Returns true if any config attached to any of the given collections has one of the listed
	 * ids.
	 */
	public boolean isPatchOrSPConfig(List collectionIdList) throws Exception { 
		boolean	isPatchConfig = false;
		SelectQuery query = new SelectQueryImpl(Table.getTable("Collection"));
		query.addJoin(new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID"));
		query.addSelectColumn(Column.getColumn("ConfigData", "CONFIG_DATA_ID"));
		query.addSelectColumn(Column.getColumn("ConfigData", "CONFIG_ID"));
		Criteria criteria = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionIdList.toArray(), QueryConstants.IN);
		query.setCriteria(criteria);
		DataObject dataObject = SyMUtil.getPersistence().get(query); 
		if(!dataObject.isEmpty()) { 
			Iterator dataItr = dataObject.getRows("ConfigData");
			Set configIdList = DBUtil.getColumnValuesAsSet(dataItr, "CONFIG_ID");
			// The literals box to Integer, so a match depends on CONFIG_ID values being Integer,
			// as the cast in isPatchConfig also assumes.
			if (configIdList.contains(151) || configIdList.contains(401) || configIdList.contains(162) || configIdList.contains(403) || configIdList.contains(153) || configIdList.contains(800) || configIdList.contains(802) || configIdList.contains(152)) {
				isPatchConfig = true;
			}
		}
			return isPatchConfig;
	}

	public boolean isPatchConfig(Long collectionID) throws Exception {
		boolean	isPatchConfig = false;
		SelectQuery query = new SelectQueryImpl(Table.getTable("Collection"));
		query.addJoin(new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID"));
		query.addSelectColumn(Column.getColumn("ConfigData", "CONFIG_DATA_ID"));
		query.addSelectColumn(Column.getColumn("ConfigData", "CONFIG_ID"));
		Criteria criteria = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL);
		query.setCriteria(criteria);
		DataObject dataObject = SyMUtil.getPersistence().get(query);
		if(!dataObject.isEmpty()) {
			// Only the first ConfigData row is checked; a collection with several configs gives a
			// result that depends on row order. The accepted set is narrower than in
			// isPatchOrSPConfig.
			Row configDataRow = dataObject.getRow("ConfigData");
			int configID = (Integer) configDataRow.get("CONFIG_ID");
			if (configID == 151 || configID == 401 || configID == 153 || configID == 800) {
				isPatchConfig = true;
			}
		}
		return isPatchConfig;
	}

	/**
	 * Defaults: no remark arguments, scanDiff 1, no agent scan time.
	 */
	public void updateClientScanStatus(Long resourceID, int status, int statusId, String remarks) {
		updateClientScanStatus(resourceID, status, statusId, remarks, null, Integer.valueOf(1));
	}

	public void updateClientScanStatus(Long resourceID, int status, int statusId, String remarks, String remarksArgs) {
		updateClientScanStatus(resourceID, status, statusId, remarks, remarksArgs, Integer.valueOf(1));
	}

	public void updateClientScanStatus(Long resourceID, int status, int statusId, String remarks, String remarksArgs, int scanDiff) {
		updateClientScanStatus(resourceID, status, statusId, remarks, remarksArgs, scanDiff, null);
	}

	/**
	 * Inserts the PatchClientScanStatus row for the resource if none exists, otherwise updates it.
	 */
	public void updateClientScanStatus(Long resourceID, int status, int statusId, String remarks, String remarksArgs, int scanDiff, Long agentScanTime) {
		try {
			Persistence persistence = SyMUtil.getPersistence();
			Criteria criteria = new Criteria(Column.getColumn("PatchClientScanStatus", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
			DataObject dataObject = persistence.get("PatchClientScanStatus", criteria);
			logger.log(Level.FINE, "resourceID :::: " + resourceID);
			logger.log(Level.FINE, "dataObject :::: " + dataObject);
			Row scanStatusRow = null;
			if(dataObject.isEmpty()) {
				scanStatusRow = new Row("PatchClientScanStatus");
			} else { 
				scanStatusRow = dataObject.getRow("PatchClientScanStatus");
			}
			boolean agentInstalled = SoMUtil.getInstance().isAgentInstalled(resourceID);
			// Without an agent the row is overwritten with fixed values, and the status, remarks
			// and times passed in are ignored.
			if (!agentInstalled){
				scanStatusRow.set("RESOURCE_ID", resourceID);
				scanStatusRow.set("SCAN_STATUS",-1);
				scanStatusRow.set("SCAN_STATUS_ID",229);
				scanStatusRow.set("REMARKS", "dc.common.AGENT_NOT_INSTALLED");
				scanStatusRow.set("REMARKS_ARGS", null);
				scanStatusRow.set("DB_UPDATED_TIME",System.currentTimeMillis());	
				logger.log(Level.INFO,"Scan error - Agent not installed | Resource_ID:"+resourceID);
			} else {
			 	scanStatusRow.set("RESOURCE_ID", resourceID);
				long timestamp = new Date().getTime();
				// Both 226 and 228 stamp LAST_SCAN_TIME; only 228 also records
				// LAST_SUCCESSFUL_SCAN and the agent time.
				if (statusId == 226 || statusId == 228) {
					scanStatusRow.set("LAST_SCAN_TIME", timestamp);
				}
				if (statusId == 228) {			
					logger.log(Level.INFO, "Update patch scan status with diff value : " + timestamp);
					scanStatusRow.set("LAST_SUCCESSFUL_SCAN", timestamp);
					// SCAN_DIFF is only ever set here, never cleared;
					// updateClientScanWithNoScanDiff resets it.
					if (scanDiff == 1) {
						scanStatusRow.set("SCAN_DIFF", new Integer(scanDiff));
						scanStatusRow.set("LAST_SCAN_DIFF_TIME", new Long(timestamp));
					}
					if (agentScanTime != null) {
						scanStatusRow.set("LAST_SCAN_TIME_AGENT", agentScanTime);
					}else{
						logger.log(Level.INFO,"Scan error - LAST_SCAN_TIME_AGENT is empty | Resource_ID:"+resourceID);
					}
				}
				scanStatusRow.set("SCAN_STATUS", status);
				scanStatusRow.set("SCAN_STATUS_ID", statusId);
				scanStatusRow.set("REMARKS", remarks);
				scanStatusRow.set("REMARKS_ARGS", remarksArgs);
				scanStatusRow.set("DB_UPDATED_TIME",System.currentTimeMillis());	
			}
			logger.log(Level.FINE, "scanStatusRow :::: " + scanStatusRow);
			// This tests the DataObject read at the start, so it picks insert or update correctly;
			// it has to run before dataObject is replaced below.
			if(dataObject.isEmpty()) {
				dataObject = persistence.constructDataObject();
				dataObject.addRow(scanStatusRow);
				persistence.add(dataObject);
			} else { 
				dataObject.updateRow(scanStatusRow);
				persistence.update(dataObject);
			}				

		}catch (Exception ex) {
			logger.log(Level.WARNING, "Caught exception while updating PatchClientScanStatus for the resource " + resourceID + " with status constant " + status, ex);
		}
	}

	/**
	 * Resets SCAN_DIFF from 1 to 0 and stamps DB_UPDATED_TIME. With a null or empty list, every
	 * row with SCAN_DIFF 1 is reset.
	 */
	public void updateClientScanWithNoScanDiff(Long[] resList, boolean isAllresources) {
		try {
			int size = 0;
			Long[] resListTemp = null;
			if (resList != null) {
				size = resList.length;
			}
			if (!isAllresources && resList != null) {
				// The copy keeps the criteria from sharing the caller's array.
				resListTemp = Arrays.copyOf(resList, resList.length);
			}
			logger.log(Level.INFO, "updateClientScanWithNoScanDiff resource size: " + size);
			logger.log(Level.INFO,"updateClientScanWithNoScanDiff The resource list size for sub query : "+size);
			Criteria criteria = new Criteria(Column.getColumn("PatchClientScanStatus","SCAN_DIFF"),Integer.valueOf(1),QueryConstants.EQUAL);
			if(size > 0) {
				criteria = criteria.and(new Criteria(Column.getColumn("PatchClientScanStatus","RESOURCE_ID"),resListTemp,QueryConstants.IN));
			}
	
			UpdateQuery updateQuery = new UpdateQueryImpl("PatchClientScanStatus");
			updateQuery.setUpdateColumn("SCAN_DIFF",0);
			updateQuery.setUpdateColumn("DB_UPDATED_TIME",System.currentTimeMillis());
			updateQuery.setCriteria(criteria);
			SyMUtil.getPersistence().update(updateQuery);
		}catch (Exception ee) {
			ee.printStackTrace();
		}
	}

	/**
	 * Marks every matching scan status row as failed and interrupted, with status 0 and id 226.
	 */
	public void updateScanStatusToFail(Criteria scanStatusCrit)
	{
		try {
			long loginID = DCCoreUserHandler.getLoginId("PatchMgmt");        //logged user id
			boolean isAdmin = DCCoreUserHandler.isUserManagingAllComputers(loginID);
			SelectQuery sq = new SelectQueryImpl(new Table("PatchClientScanStatus"));
			// Users who do not manage all computers are limited to resources mapped to their
			// login.
			if(!isAdmin){ 
				Join join = new Join("PatchClientScanStatus","UserResourceMapping",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN);
				sq.addJoin(join);
				scanStatusCrit =  scanStatusCrit.and(new Criteria(Column.getColumn("UserResourceMapping","LOGIN_ID"), loginID,QueryConstants.EQUAL));
			}
			sq.setCriteria(scanStatusCrit);
			sq.addSelectColumn(new Column("PatchClientScanStatus","*"));
			DataObject dobj = SyMUtil.getPersistence().get(sq);
			logger.log(Level.FINE,"DataObject in InvUtil : "+dobj);
			if(!dobj.isEmpty()) { 
				Iterator rowIterator = dobj.getRows("PatchClientScanStatus");
				while(rowIterator.hasNext()) { 
					Row row = (Row)rowIterator.next();
					row.set("SCAN_STATUS", 0);
					row.set("SCAN_STATUS_ID", 226);
					row.set("REMARKS", "dc.wc.inv.common.PATCH_SCAN_FAILED_INTERRUPTED");
					row.set("REMARKS_ARGS", null);
					row.set("DB_UPDATED_TIME",System.currentTimeMillis());	
					Long resourceId = (Long)row.get("RESOURCE_ID");
					// The scan error is deleted per resource inside the loop, while the status
					// rows are written in one update after it.
					deletePatchScanError(resourceId);
					dobj.updateRow(row);
				}
				SyMUtil.getPersistence().update(dobj);
			}
		} catch (DataAccessException ex) {
			logger.log(Level.WARNING,"Caught exception while retrieving Inventory population status : ", ex);
		} catch(Exception ex2) {
			logger.log(Level.WARNING,"Caught exception while retrieving Inventory population status : ", ex2);
		}

	}

	/**
	 * Only operationType 5 adds database update details. Exceptions are printed and swallowed, so
	 * the result may be null or only partly filled.
	 */
	public Properties getMailContentProperties(Long taskID,int operationType) {

		TaskUtil taskUtil = TaskUtil.getInstance();
		new PatchConfigUtil();
		Properties mailContentProps = null;

		try {
			mailContentProps = taskUtil.getTaskProperties(taskID);
			if(operationType == 5) {
				String updateStatus = null;
				Properties patchReportDetails = getPatchReportDetails();
				updateStatus = (String)patchReportDetails.get("LAST_UPDATE_STATUS");
				String remarks = (String)patchReportDetails.get("LAST_UPDATE_REPORT");

				// A successful update mails the stored report. Otherwise the mail links to a KB
				// article when one is given, or else to a support page.
				if(updateStatus != null && updateStatus.equalsIgnoreCase("dc.common.SUCCESS")) {
					mailContentProps.put("UPDATE_REMARKS", remarks);	
				} else {
					String erroKBUrl = (String)patchReportDetails.get("ERROR_KB_URL");
					if(erroKBUrl == null || erroKBUrl.equals("")) { //No KB is available to link
						new DCUtilAccessImpl();
						String serverURL = getBaseServerUrl();
						String baseURLStr = serverURL + "/supportPage.do?actionToCall=supportFile&selectedTreeElem=supportFileLayout";

						// Outside SAS the support link points to the web client route instead of
						// the support page action.
						if (!CustomerInfoUtil.isSAS()){
							baseURLStr = serverURL + "/webclient#/uems/support/create";
						}
						remarks = I18N.getMsg("dc.patch.util.updatedbfailremarks", new Object[0]) + I18N.getMsg("dc.patch.util.contact_support_with_server_logs", new Object[]{baseURLStr});		
					} else {
						String i18n = I18N.getMsg("dc.common.READ_KB", new Object[0]);
						remarks = remarks + "&nbsp;<a href=\"" + erroKBUrl + "\" style=\"color: rgb(0, 0, 204);\" target=\"_blank\" >"+i18n +"</a>";		
					}
					mailContentProps.put("UPDATE_REMARKS", remarks);	
				}		
				mailContentProps.put("SUBJECT", I18N.getMsg("dc.patch.util.updatedbsubject", new Object[0]));	

				boolean isAutoUpdateDBSchedulerDisable = ApiFactoryProvider.getSchedulerAPI().isSchedulerDisabled("AutoUpdateDBScheduler");
				// The next update time is added only while the AutoUpdateDBScheduler is enabled.
				if(!isAutoUpdateDBSchedulerDisable) {
					Long prevExecTime = ApiFactoryProvider.getSchedulerAPI().getNextExecutionTimeForSchedule("AutoUpdateDBScheduler");
					Long timeObj = ApiFactoryProvider.getSchedulerAPI().calculateNextScheduleTime("AutoUpdateDBScheduler",prevExecTime);	
					mailContentProps.put("NEXT_DB_UPDATE_TIME", new Date(timeObj.longValue()).toString());
				}			
			}

		} catch (Exception ee) {
			ee.printStackTrace();
		}

		return mailContentProps;
	}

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
	            		Long[] clientsListLong = (Long[])clientsList.toArray(new Long[0]);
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
					Boolean isManualApprovalEnabled = CacheAccess.getBooleanImpl().OrgCache.key("IS_MANUAL_APPROVAL_ENABLED_FOR_CUSTOMER"+custId).get();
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

public HashMap getLastSuccessfullyPatchedTime(Long resourceID) 
	{
			HashMap installPatchStatusData = new HashMap();
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("InstallPatchStatus"));
			Criteria criteria = new Criteria(Column.getColumn("InstallPatchStatus", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
			Criteria successCrit = new Criteria(Column.getColumn("InstallPatchStatus", "DEPLOY_STATUS_ID"), new Integer[] {Integer.valueOf(209),Integer.valueOf(207)}, QueryConstants.IN);
			SortColumn col = new SortColumn("InstallPatchStatus", "INSTALLED_TIME", false);
			query.setCriteria(criteria.and(successCrit));
			query.addSortColumn(col);
					
			query.addSelectColumn(new Column("InstallPatchStatus", "RESOURCE_ID"));
			query.addSelectColumn(new Column("InstallPatchStatus", "PATCH_ID"));
			query.addSelectColumn(new Column("InstallPatchStatus", "INSTALLED_TIME"));
			DataObject installDetails = SyMUtil.getPersistence()
					   .get(query);
			if (installDetails.isEmpty())
			{
				return installPatchStatusData;
			}
			Row installRow = installDetails.getFirstRow("InstallPatchStatus");
			installPatchStatusData.put("INSTALLED_TIME", installRow.get("INSTALLED_TIME"));
			installPatchStatusData.put("PATCH_ID", installRow.get("PATCH_ID"));
			return installPatchStatusData;
			
		}catch (Exception e) {
			logger.log(Level.INFO, "Exception while geeting Data for Device Inventory: ",e);
			return installPatchStatusData;
		}
	}

 public synchronized String removeNonPrintableChar(String strReceivedXML,String sourceClass) throws Exception
    {
          String sourceMethod="removeNonPrintableChar";
          SyMLogger.debug(logger, sourceClass, sourceMethod,"Entered the function!!");
          String strXML = "";
          SyMLogger.debug(logger, sourceClass, sourceMethod,"Received patch XML : "+strReceivedXML);
        
        try{
            int size = strReceivedXML.length();
            for(int i=0;i<size;i++) {
		char c = strReceivedXML.charAt(i);
		int charCode = (int)c;
                /* Control characters (below 32) and DEL (127) are dropped,
                   all other characters are kept
                */
                
     		if(charCode > 31 && charCode != 127) {		
			 strXML = strXML + c;
		}
            }
            SyMLogger.debug(logger, sourceClass, sourceMethod,"Patch XML after removal of Non-Printable characters: "+strXML);
            SyMLogger.debug(logger, sourceClass, sourceMethod,"Entered the function!!");
            
          }catch(Exception ex)
          {
              SyMLogger.error(logger, sourceClass, sourceMethod,"Exception while removing non-printable characters from XML.",ex);
              throw ex;
          }
          
          return strXML;
    }

public long populatePatchDetails(DataObject patchData)
	  {
		    Long resourceID = null;
		    Long taskId = null;
		    Integer scanDiff = 1;
		    String resourceName = null;
		    String userName = null;
		    String domainName = null;
		    String uniqueValue = null;
		    String scanMode="1";
		    String scanType=null;
		    Long customerId =null;
		    Long agentScanTime = null;
		    String isresNull = "false";
		    Integer esuActivationStatus = -1;
		    String osPlatForm = null;
		    Properties deviceProp = new Properties();
		    int isOfflineMetaMissing=0;
		    try {
		      if (patchData.containsTable("AffectedPatchStatusExtn")) 
		      {
		        Persistence persistence = SyMUtil.getPersistence();
		        Long resID = (Long)patchData.getFirstValue("AffectedPatchStatusExtn", "RESOURCE_ID");
		        Column critcol = Column.getColumn("AffectedPatchStatusExtn", "RESOURCE_ID");
		        Criteria resourcecriteria = new Criteria(critcol, resID, QueryConstants.EQUAL);
		        DataAccess.delete("AffectedPatchStatusExtn", resourcecriteria);
		        logger.log(Level.FINE, "DataObject returned for a Update Scan ::: {0} ", new Object[] { patchData });
		        persistence.add(patchData);
		        return resourceID;
		      }
		      
		      if(patchData.containsTable("PackageInfoFromAgent"))
		      {
		    	  if(!isDSDirectDownloadEnabled())
		    	  {
		    		  updateDepPackageDetails(patchData, 35);
		    	  }
		      }
		      
		      if (patchData.containsTable("AgentParams"))
		      {
		        Criteria criteria = new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"), "TASK_ID", QueryConstants.EQUAL);
		        Row paramRow = patchData.getRow("AgentParams", criteria);
		        if (paramRow != null) 
		        {
		          taskId = Long.valueOf((String)paramRow.get("PARAM_VALUE"));
		        } else {
		          criteria = new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"), "COLLECTION_ID", QueryConstants.EQUAL);
		          paramRow = patchData.getRow("AgentParams", criteria);
		        }
		        if (taskId == null) 
		        {
		            userName = "DC-SYSTEM-USER";
		        }
		        else {
		          Properties taskProp = TaskUtil.getInstance().getTaskProperties(taskId);
		          userName = (String)taskProp.get("OWNER");
		        }
		        criteria = new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"), "NAME", QueryConstants.EQUAL);
		        paramRow = patchData.getRow("AgentParams", criteria);
		        resourceName = (String)paramRow.get("PARAM_VALUE");
		        

		        
		        criteria = new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"), "DOMAIN_NETBIOS_NAME", QueryConstants.EQUAL);
		        paramRow = patchData.getRow("AgentParams", criteria);
		        domainName = (String)paramRow.get("PARAM_VALUE");
		       


		        
		        criteria = new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"), "UNIQUE_VALUE", QueryConstants.EQUAL);
		        paramRow = patchData.getRow("AgentParams", criteria);
		        if(paramRow != null){		        
		 		        uniqueValue = (String)paramRow.get("PARAM_VALUE");
		 		 }
		       

		        criteria = new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"), "CUSTOMER_ID", QueryConstants.EQUAL);
		        paramRow = patchData.getRow("AgentParams", criteria);
		        if (paramRow == null) {
		          boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
		          if (!isMSP) {
		            customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
		          }
		        } else {
		          customerId = Long.valueOf((String)paramRow.get("PARAM_VALUE"));
		        }
		        
		        if(customerId != null){
		        	deviceProp.put("customerId",customerId);
		        }
		        
		        criteria = new Criteria(Column.getColumn(
		          "AgentParams", 
		          "PARAM_NAME"), "RESOURCE_ID", QueryConstants.EQUAL);
		        paramRow = patchData.getRow("AgentParams", criteria);
		        
		        Criteria osCriteria = new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"), "OS_PLATFORM", QueryConstants.EQUAL);
		        Row osRow = patchData.getRow("AgentParams",osCriteria);
		        if(osRow != null){
		        	    osPlatForm = (String)osRow.get("PARAM_VALUE");
		        }
		        if (paramRow != null) {
		          resourceID = Long.valueOf((String)paramRow.get("PARAM_VALUE"));
		        } else {
		          Computer computerObj = new Computer(resourceName, domainName, customerId,uniqueValue,osPlatForm != null ? Integer.parseInt(osPlatForm) : null);
		          resourceID = SoMComputerUtil.getInstance().getManagedCompResourceId(computerObj);
		          isresNull = "true";
		         }
		        
		        if(patchData.containsTable("AgentParams"))
		        {
		        criteria = new Criteria(Column.getColumn(
		          "AgentParams", 
		          "PARAM_NAME"), "SCAN_MODE", QueryConstants.EQUAL);
		        paramRow = patchData.getRow("AgentParams", criteria);
		        scanMode = (String)paramRow.get("PARAM_VALUE");
		        deviceProp.put("SCAN_MODE",scanMode);
		        }else{
		        	deviceProp.put("SCAN_MODE",scanMode);
		        }
		        
		        criteria = new Criteria(Column.getColumn(
		          "AgentParams", 
		          "PARAM_NAME"), "SCAN_TYPE", QueryConstants.EQUAL);
		        paramRow = patchData.getRow("AgentParams", criteria);
		        if(paramRow != null){
		        	scanType = (String)paramRow.get("PARAM_VALUE");
		        	if(scanType != null && scanType.equalsIgnoreCase("Reboot")){
		        		deviceProp.put("scanType",scanType);
		        	}
		        }
		        
		        criteria = new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"), "SCAN_DIFF", QueryConstants.EQUAL);
		        paramRow = patchData.getRow("AgentParams", criteria);
		        if (paramRow != null) {
		          scanDiff = Integer.valueOf((String)paramRow.get("PARAM_VALUE"));
		        }
		        
		        Criteria osChangeCrit = new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"), "OS_CHANGED", QueryConstants.EQUAL);
				Row osChangeParamRow = patchData.getRow("AgentParams", osChangeCrit);
				if(osChangeParamRow != null){
					String isOsCahnged = (String)osChangeParamRow.get("PARAM_VALUE");
					deviceProp.put("OS_CHANGED", isOsCahnged);
				} 
                                criteria = new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"), "OS_PRODUCT_ID", QueryConstants.EQUAL);
		                paramRow = patchData.getRow("AgentParams", criteria);
                                if (paramRow != null) {
		                   String osProductId = (String)paramRow.get("PARAM_VALUE");
                                   deviceProp.put("OS_PRODUCT_ID", osProductId);
                                }
		        
		        criteria = new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"), "currScanTime", QueryConstants.EQUAL);
		        paramRow = patchData.getRow("AgentParams", criteria);
		        if (paramRow != null) {
		        String currScanTime = (String)paramRow.get("PARAM_VALUE");
		        agentScanTime = Long.valueOf(Long.parseLong(currScanTime));
		        }
		        
		        criteria = new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"), "ESU_ACTIVATION_STATUS", QueryConstants.EQUAL);
		        paramRow = patchData.getRow("AgentParams", criteria);
		        if (paramRow != null) {
		        	 String esuActivationStatusStr = (String)paramRow.get("PARAM_VALUE");
		        	 esuActivationStatus = Integer.parseInt(esuActivationStatusStr);
		        }
		        
		        addOrUpdateESUActivationStatus(resourceID, esuActivationStatus);
		        
		        criteria = new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"), "MISSINGOFFLINEMETA", QueryConstants.EQUAL);
                        paramRow = patchData.getRow("AgentParams", criteria);
                        if (paramRow != null) {
			     String param_value = paramRow.get("PARAM_VALUE").toString();
                        isOfflineMetaMissing=param_value.isEmpty() ? isOfflineMetaMissing : Integer.parseInt(param_value);
                        }


		      
				//Scan diff check
				if(scanDiff != 1)
				{
					if(scanType != null && scanType.equalsIgnoreCase("Reboot")){
						PatchConfigUtil configUtil = new PatchConfigUtil();

						 if(patchData.containsTable("AffectedPatchStatus") || patchData.containsTable("DeclinedAffPatchStatus"))
						 {
							configUtil.updateInstallPatchStatusAfterScan(resourceID, true,false);
						 }

				        configUtil.addOrUpdateResDeployStatus(resourceID);
			    }
					String remarks="dc.patch.util.Scanning_completedsuccessfully";

                                if (isOfflineMetaMissing !=0) {
                                        if (isOfflineMetaMissing == 1) {
                                                remarks="dc.db.agent.config.patchscan.scan_succes_without_offlinemeta_server";
                                        } else if (isOfflineMetaMissing == 2) {
                                                remarks="dc.db.agent.config.patchscan.scan_succes_without_offlinemeta_DS";
                                        } else if (isOfflineMetaMissing == 3) {
                                                remarks="dc.db.agent.config.patchscan.scan_succes_without_offlinemeta_invalid_agent_certificate";
                                        } else if (isOfflineMetaMissing == 4) {
                                                remarks="dc.db.agent.config.patchscan.scan_succes_without_offlinemeta_unmanaged_edition";
                                        }
                                        updatePatchScanFailedErrorCode(resourceID,5027);
                                }
					updateClientScanStatus(resourceID, 2, 228, remarks, null, scanDiff.intValue(),agentScanTime);
					return resourceID;
				}
		      }
		      if (taskId != null)
		      {
		        deviceProp.put("taskId",taskId);
		      }
		      if (userName != null)
		      {
		        deviceProp.put("userName",userName);
		      }
		      if (resourceID != null)
		      {
		        deviceProp.put("RESOURCE_ID",resourceID);
		      }
		      if (resourceName != null)
		      {
		        deviceProp.put("DEVICENAME",resourceName);
		      }
		      
		      if (customerId != null)
		      {
		        deviceProp.put("customerId",customerId);
		      }

		      deviceProp.put("operationType",0);
		      deviceProp.put("isresNull",isresNull);
		      DataHandler dth = new DataHandler();
		      if (dth.processScanData(patchData, deviceProp))
		      {
		    	logger.log(Level.INFO, "Full Scan | Resource_ID:"+resourceID+" | Computer_Name:"+resourceName+" | AgentScanTime:"+agentScanTime);  
		        deletePatchScanError(resourceID);
		        String remarks="dc.patch.util.Scanning_completedsuccessfully";

                                if (isOfflineMetaMissing !=0) {
                                        if (isOfflineMetaMissing == 1) {
                                                remarks="dc.db.agent.config.patchscan.scan_succes_without_offlinemeta_server";
                                        } else if (isOfflineMetaMissing == 2) {
                                                remarks="dc.db.agent.config.patchscan.scan_succes_without_offlinemeta_DS";
                                        } else if (isOfflineMetaMissing == 3) {
                                                remarks="dc.db.agent.config.patchscan.scan_succes_without_offlinemeta_invalid_agent_certificate";
                                        } else if (isOfflineMetaMissing == 4) {
                                                remarks="dc.db.agent.config.patchscan.scan_succes_without_offlinemeta_unmanaged_edition";
                                        }
                                        updatePatchScanFailedErrorCode(resourceID,5027);
                                }

		        updateClientScanStatus(resourceID, 2, 228, remarks, null,
		        		scanDiff.intValue(),agentScanTime);
		        SyMUtil.updateSyMParameter("device_scan", "true");
		        
		        if(resourceID != null && customerId != null){
		        	ArrayList resList = new ArrayList();
		        	resList.add(resourceID);
		        	String noResSS = PatchResourceSummaryUtil.getPatchReportDetails("noResourceSummarySchedulerExec");
		        	String fallBack = PatchResourceSummaryUtil.getPatchReportDetails("fallBackResSummary");
		        	Boolean noResSummaryScheduler= noResSS == null ? Boolean.FALSE : Boolean.parseBoolean(noResSS) ;	
		        	Boolean fallBackFlag=fallBack == null ? Boolean.FALSE : Boolean.parseBoolean(fallBack) ;	
		        	if(noResSummaryScheduler||fallBackFlag)
		        	{
		        		Properties prop = new Properties();
		    			prop.put("resourceID", resourceID);
		    			prop.put("customerID", customerId);
		    			prop.put("METHOD_EXECUTOR", "initiateResourceAndDeploymentSummaryForResourceID");
		    			prop.put("isScan", true);
		    			prop.put("triggerDeploymentSummary", true);
		    			HashMap taskMapInfo = new HashMap();
		    			taskMapInfo.put("taskName", "PatchSummaryTrigger");
		    			taskMapInfo.put("poolName", "patchPool");
		    			taskMapInfo.put("schedulerTime", System.currentTimeMillis());
		    			
		    			Logger patchSummarylogger = Logger.getLogger("PatchSummaryLogger");
		    			patchSummarylogger.log(Level.INFO, "Initiating RDS for ResourceID: {0} :: TriggerPoint: OnDemand Scan", new Object[] { resourceID});
		    			ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.adventnet.sym.server.patch.util.PatchResourceSummaryGenTask", taskMapInfo, prop, "patchPool");
		    		
		        	}
		        }
		      }
		      else
		      {
		        updateClientScanStatus(resourceID, 0, 226, "dc.patch.util.Scanning_failedPlease_Contact_Support_with");
		        deletePatchScanError(resourceID);
		      }
		    }
		    catch (Exception ee) {
		      ee.printStackTrace();
		    }
		    return resourceID;
		  }

public void addOrUpdateESUActivationStatus(Long resourceId,
				Integer esuActivationStatus) {
			try {
				if (esuActivationStatus == null || esuActivationStatus == -1) {
					return;
				}
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ESUActivationStatus"));
				Column resourceColumn = Column.getColumn("ESUActivationStatus", "RESOURCE_ID");
				selectQuery.addSelectColumn(resourceColumn);
				selectQuery.setCriteria(new Criteria(resourceColumn, resourceId, QueryConstants.EQUAL));

				DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

				Row row = new Row("ESUActivationStatus");
				row.set("RESOURCE_ID", resourceId);
				row.set("STATUS", esuActivationStatus);
				if (dataObject.isEmpty()) {
					dataObject.addRow(row);
					DataAccess.add(dataObject);
				} else {
					dataObject.updateRow(row);
					DataAccess.update(dataObject);
				}
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "Error while updating ESUActivationStatus",ex);
			}
		}

    public void updateDepPackageDetails(DataObject patchData, int queueType) {
        Long packageID = null;
        Boolean notify = false;
        int batchSize=2500;
        // SAS setups return at once and leave every table untouched.
        if (CustomerInfoUtil.isSAS()) {
            return;
        }
        try {
            // Clears leftovers so the staging table holds only this call's rows.
            DataAccess.delete("PackageInfoFromAgent", (Criteria) null);
            // Every PatchUtil instance shares this static lock, so only one thread at a time can
            // run the refresh of PackageInfo and PatchToPackageRel below.
            synchronized (DEPENDENCY_UPDATE_LOCK) {
                if (patchData.containsTable("PackageInfoFromAgent")) {
                    Iterator patchDataIterator = patchData.getRows("PackageInfoFromAgent");
                    long currenttime = System.currentTimeMillis();
                    DataObject packageInfoDO = patchData.getDataObject("PackageInfoFromAgent", null);
                    DataAccess.add(packageInfoDO);
       	     logger.log(Level.INFO, "Time taken for populating PackageInfoFromAgent table is {0}.", (System.currentTimeMillis() - currenttime));
            
                    // This one timestamp is written to every PackageInfo row the update changes.
                    // The download-status queries below select rows whose LAST_UPDATE_TIME equals
                    // it exactly, so it must be captured once and reused, not read again.
                    long checkSumUrlChangeUpdatedTime = System.currentTimeMillis();
                    UpdateQuery updatequery = new UpdateQueryImpl("PackageInfo");
                    updatequery.addJoin(new Join("PackageInfo", "PackageInfoFromAgent", new String[]{"PACKAGE_NAME", "PRODUCT_ID"}, new String[]{"PACKAGE_NAME", "PRODUCT_ID"}, Join.INNER_JOIN));
                    updatequery.setUpdateColumn("URL", Column.getColumn("PackageInfoFromAgent", "URL"));
                    updatequery.setUpdateColumn("CHECKSUM", Column.getColumn("PackageInfoFromAgent", "CHECKSUM"));
                    updatequery.setUpdateColumn("CHECKSUM_TYPE", Column.getColumn("PackageInfoFromAgent", "CHECKSUM_TYPE"));
                    updatequery.setUpdateColumn("SIZE", Column.getColumn("PackageInfoFromAgent", "SIZE"));
                    updatequery.setUpdateColumn("LAST_UPDATE_TIME", checkSumUrlChangeUpdatedTime);
                    updatequery.setUpdateColumn("FLAVOR_ID", Column.getColumn("PackageInfoFromAgent", "FLAVOR_ID"));
                    // The chained calls give (agent checksum not empty AND checksum differs) OR
                    // URL differs. A URL change alone updates the row even when the agent sends an
                    // empty checksum.
                    Criteria updateCriteria = new Criteria(Column.getColumn("PackageInfoFromAgent", "CHECKSUM"), "", QueryConstants.NOT_EQUAL);
                    updateCriteria = updateCriteria.and(new Criteria(Column.getColumn("PackageInfoFromAgent", "CHECKSUM"), Column.getColumn("PackageInfo", "CHECKSUM"), QueryConstants.NOT_EQUAL));
                    updateCriteria = updateCriteria.or(new Criteria(Column.getColumn("PackageInfoFromAgent", "URL"), Column.getColumn("PackageInfo", "URL"), QueryConstants.NOT_EQUAL));
          	    updatequery.setCriteria(updateCriteria);
                    logger.log(Level.INFO, "PackageInfo Update Query is {0}.", (RelationalAPI.getInstance().getUpdateSQL(updatequery)));
                    DataAccess.update(updatequery);     
             logger.log(Level.INFO, "Time taken for updating PackageInfo table is {0}.", (System.currentTimeMillis() - currenttime));

                    // Only queue type 37 resets download statuses here and creates a status row
                    // for each new package below.
                    if (queueType == 37) {
                        //When checksum/url changes, update the existing package download status records based on status id
                        Criteria updTimeCrit = new Criteria(Column.getColumn("PackageInfo", "LAST_UPDATE_TIME"), checkSumUrlChangeUpdatedTime, QueryConstants.EQUAL);
               
                        //failed/successful downloads
                        UpdateQuery uQuery1 = new UpdateQueryImpl("PackageDownloadStatus");
                        uQuery1.addJoin(new Join("PackageDownloadStatus", "PackageInfo", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.INNER_JOIN));
                        uQuery1.setUpdateColumn("STATUS_ID", 224);
                        uQuery1.setUpdateColumn("DOWNLOAD_SIZE", 0);
                        uQuery1.setUpdateColumn("DOWNLOAD_TIME", -1);
                        uQuery1.setUpdateColumn("REMARKS", "--");
                        uQuery1.setUpdateColumn("REMARKS_ARGS", "");
                        // Rows with status 222 or 223 go back to 224, with size 0, time -1 and the
                        // remarks cleared.
                        Criteria sucFailDloadCrit = updTimeCrit.and(new Criteria(Column.getColumn("PackageDownloadStatus", "STATUS_ID"), new Integer[] {222,223}, QueryConstants.IN));
                        uQuery1.setCriteria(sucFailDloadCrit);
                        logger.log(Level.INFO, "Checksum/URL mismatch for success/fail PackageDownloadStatus Update Query is {0}.", (RelationalAPI.getInstance().getUpdateSQL(uQuery1)));
                        DataAccess.update(uQuery1);
               
                        //in-progress downloads
                        UpdateQuery uQuery2 = new UpdateQueryImpl("PackageDownloadStatus");
                        uQuery2.addJoin(new Join("PackageDownloadStatus", "PackageInfo", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.INNER_JOIN));
                        uQuery2.setUpdateColumn("STATUS_ID", 225);
                        // Rows with status 220 change only their status, to 225. Their size, time
                        // and remarks are kept.
                        Criteria inProgDloadCrit = updTimeCrit.and(new Criteria(Column.getColumn("PackageDownloadStatus", "STATUS_ID"), 220, QueryConstants.EQUAL));
                        uQuery2.setCriteria(inProgDloadCrit);
                        logger.log(Level.INFO, "Checksum/URL mismatch for inprogress PackageDownloadStatus Update Query is {0}.", (RelationalAPI.getInstance().getUpdateSQL(uQuery2)));
                        DataAccess.update(uQuery2);
                    }

	      currenttime = System.currentTimeMillis();
                    SelectQuery patchPackageInfoSelectQuery = new SelectQueryImpl(Table.getTable("PackageInfoFromAgent"));
                    patchPackageInfoSelectQuery.addJoin(new Join("PackageInfoFromAgent", "PackageInfo", new String[]{"PACKAGE_NAME", "PRODUCT_ID"}, new String[]{"PACKAGE_NAME", "PRODUCT_ID"}, Join.LEFT_JOIN));
                    patchPackageInfoSelectQuery.addSelectColumn(Column.getColumn("PackageInfoFromAgent", "*"));
                    // A null PackageInfo name keeps only agent rows with no PackageInfo match,
                    // which are the (name, product) pairs not stored yet.
                    patchPackageInfoSelectQuery.setCriteria(new Criteria(Column.getColumn("PackageInfo", "PACKAGE_NAME"), null, QueryConstants.EQUAL));
                    // Sorting by name and then product puts the rows of one package next to each
                    // other. The loop relies on that to create one PackageInfo row per pair and
                    // one relation row per patch.
                    patchPackageInfoSelectQuery.addSortColumn(new SortColumn(Column.getColumn("PackageInfoFromAgent", "PACKAGE_NAME"), true));
                    patchPackageInfoSelectQuery.addSortColumn(new SortColumn(Column.getColumn("PackageInfoFromAgent", "PRODUCT_ID"), true));
                    logger.log(Level.INFO, "Select Query for fetching new package is {0}.", (RelationalAPI.getInstance().getSelectSQL(patchPackageInfoSelectQuery)));

                    DataObject packageInfodobj = DataAccess.get(patchPackageInfoSelectQuery);
                    DataObject packageInfoDOToPersist = new WritableDataObject();
                    Iterator packageInfoRowIterator = packageInfodobj.getRows("PackageInfoFromAgent");
                    String packageName = "";
                    Long productId = 0L;
                    Row basePackageRow = null;
                    int rowCount=0;
                    while (packageInfoRowIterator.hasNext()) {
                        Row packageInfoRow = (Row) packageInfoRowIterator.next();
                        //If (Name,Product) for the current row is different from the previous row, then create new
                        if (!packageName.equalsIgnoreCase((String) packageInfoRow.get("PACKAGE_NAME")) || !Objects.equals(productId, packageInfoRow.get("PRODUCT_ID"))) {
                            Row depPacRow = new Row("PackageInfo");
                            depPacRow.set("PACKAGE_NAME", packageInfoRow.get("PACKAGE_NAME"));
                            depPacRow.set("PRODUCT_ID", packageInfoRow.get("PRODUCT_ID"));
                            depPacRow.set("URL", packageInfoRow.get("URL"));
                            depPacRow.set("CHECKSUM", packageInfoRow.get("CHECKSUM"));
                            depPacRow.set("CHECKSUM_TYPE", packageInfoRow.get("CHECKSUM_TYPE"));
                            depPacRow.set("SIZE", packageInfoRow.get("SIZE"));
                            depPacRow.set("LAST_UPDATE_TIME", System.currentTimeMillis());
                            if (packageInfoRow.get("FLAVOR_ID") != null) {
                                depPacRow.set("FLAVOR_ID", packageInfoRow.get("FLAVOR_ID"));
                            }
				    		//If this is for a different Package ID than the previous row, set the current row to be base record
                            basePackageRow = depPacRow;
                            packageName = (String) packageInfoRow.get("PACKAGE_NAME");
                            productId = (Long) packageInfoRow.get("PRODUCT_ID");
                            packageInfoDOToPersist.addRow(depPacRow);
                            Row patchPackageRelRow = new Row("PatchToPackageRel");
                            // PACKAGE_ID is read from the unsaved row. The relation and status
                            // rows depend on that value already being present before the batch is
                            // added.
                            patchPackageRelRow.set("PACKAGE_ID", depPacRow.get("PACKAGE_ID"));
                            patchPackageRelRow.set("PATCH_ID", packageInfoRow.get("PATCH_ID"));
                            packageInfoDOToPersist.addRow(patchPackageRelRow);

                            if (queueType == 37) {
                                Row pkgDLoadStatusRow = new Row("PackageDownloadStatus");
                                pkgDLoadStatusRow.set("PACKAGE_ID", depPacRow.get("PACKAGE_ID"));
                                pkgDLoadStatusRow.set("STATUS_ID", 224);
                                pkgDLoadStatusRow.set("DOWNLOAD_SIZE", 0);
                                pkgDLoadStatusRow.set("DOWNLOAD_TIME", -1);
                                pkgDLoadStatusRow.set("REMARKS", "--");
                                pkgDLoadStatusRow.set("REMARKS_ARGS", "");
                                packageInfoDOToPersist.addRow(pkgDLoadStatusRow);
                            }
                        } else {
                            //PackageInfo is the same as previous record. Hence, just add Patch as a new row
                            Row patchPackageRelRow = new Row("PatchToPackageRel");
                            // basePackageRow is always set here, because this branch is reached
                            // only after an earlier row has opened a group.
                            patchPackageRelRow.set("PACKAGE_ID", basePackageRow.get("PACKAGE_ID"));
                            patchPackageRelRow.set("PATCH_ID", packageInfoRow.get("PATCH_ID"));
                            packageInfoDOToPersist.addRow(patchPackageRelRow);
                        }
                // rowCount counts agent rows, not rows to persist. Under queue type 37 a batch of
                // 2500 new packages holds 7500 rows: PackageInfo, relation and status. A flush can
                // fall inside a group, so later relation rows point at a package added in an
                // earlier batch.
                rowCount++;
                if(rowCount == batchSize)
                    {
                            DataAccess.add(packageInfoDOToPersist);
                            packageInfoDOToPersist = new WritableDataObject();
                            rowCount=0;
                            }                        
                    }
            // Flushes the remainder. The object may be empty when the count was an exact multiple
            // of 2500 or no agent row was new.
            DataAccess.add(packageInfoDOToPersist);

	     logger.log(Level.INFO, "Time taken for populating PackageInfo and PatchToPackageRel table is {0}.", (System.currentTimeMillis() - currenttime));
	                   
        DMDataSetWrapper dataSet = null;
         try{           
            // This runs after the inserts above, so pairs just written to PatchToPackageRel are
            // already there and are not selected again. What remains are new patches for packages
            // that already existed.
            SelectQuery addNewPatchForExistingPackagesQuery = new SelectQueryImpl(Table.getTable("PackageInfo"));
                    addNewPatchForExistingPackagesQuery.addJoin(new Join("PackageInfo", "PackageInfoFromAgent", new String[]{"PACKAGE_NAME", "PRODUCT_ID"}, new String[]{"PACKAGE_NAME", "PRODUCT_ID"}, Join.INNER_JOIN));
                    Criteria joinCriteria =  new Criteria(Column.getColumn("PackageInfo", "PACKAGE_ID"), Column.getColumn("PatchToPackageRel", "PACKAGE_ID"), QueryConstants.EQUAL);
                    joinCriteria = joinCriteria.and(Column.getColumn("PackageInfoFromAgent", "PATCH_ID"), Column.getColumn("PatchToPackageRel", "PATCH_ID"), QueryConstants.EQUAL);
                    addNewPatchForExistingPackagesQuery.addJoin(new Join("PackageInfo", "PatchToPackageRel",joinCriteria , Join.LEFT_JOIN));
                    // A null PATCH_ID keeps only (package, patch) pairs that have no relation row
                    // yet.
                    addNewPatchForExistingPackagesQuery.setCriteria(new Criteria(Column.getColumn("PatchToPackageRel", "PATCH_ID"), null, QueryConstants.EQUAL));
                    addNewPatchForExistingPackagesQuery.addSelectColumn(Column.getColumn("PackageInfo", "PACKAGE_ID"));
                    addNewPatchForExistingPackagesQuery.addSelectColumn(Column.getColumn("PackageInfoFromAgent", "PATCH_ID"));
                    
                    logger.log(Level.INFO, "Query for adding the newly discovered Patches for Existing Packages is {0}.", (RelationalAPI.getInstance().getSelectSQL(addNewPatchForExistingPackagesQuery))); 
    
                    dataSet = DMDataSetWrapper.executeQuery(addNewPatchForExistingPackagesQuery);
                    DataObject patchPkgRelDO = new WritableDataObject();
                    rowCount=0;
    
                    while (dataSet.next()) {
                        Long patchId = (Long) dataSet.getValue("PATCH_ID");
                        Long packageId = (Long) dataSet.getValue("PACKAGE_ID");
        
                        Row patchtoPackageRelRow = new Row("PatchToPackageRel");
                        patchtoPackageRelRow.set("PACKAGE_ID", packageId);
                        patchtoPackageRelRow.set("PATCH_ID", patchId);
                        patchPkgRelDO.addRow(patchtoPackageRelRow);
                         rowCount++;
        		        if(rowCount == batchSize)   
                         {
                                  DataAccess.add(patchPkgRelDO);
                                  patchPkgRelDO = new WritableDataObject();
                                 rowCount=0;             
                        }
                    }      
                    DataAccess.add(patchPkgRelDO);     
            } catch( Exception exp){
            logger.log(Level.SEVERE, "Exception occurred while adding newly discovered Patches for Existing Packages",exp);
            }
            // currenttime was reset before the insert phase, so this total leaves out the staging
            // fill and the PackageInfo update.
            logger.log(Level.INFO, "Total time for completion is {0}.", (System.currentTimeMillis() - currenttime));
          }
        }
      } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while updateDepPackageDetails", e);
        } finally {
            try {
                // The staging table is emptied on success and on failure. The SAS return happens
                // before the try, so that path never reaches this cleanup.
                DataAccess.delete("PackageInfoFromAgent", (Criteria) null);
            } catch (DataAccessException e) {
                logger.log(Level.SEVERE, "Error occurred while deleting entries from PackageInfoFromAgent Table - ", e);
            }
        }
    }

    /**
     * Returns true only if the URL host exactly matches an entry in the cached domain list.
     * Subdomains and case variants do not match. A malformed URL throws, and a null path fails on
     * toString.
     */
    public boolean checkDownloadPathIsTrusted(Object downloadPath) throws Exception {
        String domain = new URL(downloadPath.toString()).getHost();
        HashSet<String> whiteList = (HashSet<String>) CacheAccess.getSetImpl().StaticCache.key("LINUX_PACKAGE_WHITE_LISTED_DOMAINS").get();
               // When the cache is not set, the list is synced once and read again. If it is still
               // unset after the sync, the HashSet copy throws.
               if(whiteList == null){
                EPMPatchUtil.syncWhiteListedDomainForLinuxDependency();
                whiteList = new HashSet<>((HashSet<String>) CacheAccess.getSetImpl().StaticCache.key("LINUX_PACKAGE_WHITE_LISTED_DOMAINS").get());
            }
               // An empty list makes every path untrusted. The log points to a patch DB sync as
               // the way to fill it.
               if(whiteList.size() == 0){
                    logger.log(Level.INFO, "Perform Patch DB Sync");
            }
        return whiteList.contains(domain);
    }

    public void downloadDependenciesForLinux(ArrayList patchList) {
        PatchAPIFactoryProvider.getDownloadAPI().downloadDependenciesForLinux(patchList);
    }

    /**
     * Overwrites URL, checksum, size and time on the PackageInfo row found by name and product.
     * FLAVOR_ID is replaced only when the agent sends one. Returns the existing row's PACKAGE_ID,
     * or null if anything throws.
     */
    public Long updateDepPacDetails(Row depPackRowFromAgent, Row existingDepPackRow) {
        Long patchID = null;
        Long packageID = null;
        try {
            UpdateQuery updateDepPackage = new UpdateQueryImpl("PackageInfo");
            Criteria cr = new Criteria(Column.getColumn("PackageInfo", "PACKAGE_NAME"), depPackRowFromAgent.get("PACKAGE_NAME"), QueryConstants.EQUAL);
            Criteria cr2 = new Criteria(Column.getColumn("PackageInfo", "PRODUCT_ID"), depPackRowFromAgent.get("PRODUCT_ID"), QueryConstants.EQUAL);
            updateDepPackage.setCriteria(cr.and(cr2));
            updateDepPackage.setUpdateColumn("URL", depPackRowFromAgent.get("URL"));
            updateDepPackage.setUpdateColumn("CHECKSUM", depPackRowFromAgent.get("CHECKSUM"));
            updateDepPackage.setUpdateColumn("CHECKSUM_TYPE", depPackRowFromAgent.get("CHECKSUM_TYPE"));
            updateDepPackage.setUpdateColumn("SIZE", depPackRowFromAgent.get("SIZE"));
            updateDepPackage.setUpdateColumn("LAST_UPDATE_TIME", System.currentTimeMillis());
            if (depPackRowFromAgent.get("FLAVOR_ID") != null) {
                updateDepPackage.setUpdateColumn("FLAVOR_ID", depPackRowFromAgent.get("FLAVOR_ID"));
            }
            SyMUtil.getPersistence().update(updateDepPackage);
            patchID = (Long) depPackRowFromAgent.get("PATCH_ID");
            packageID = (Long) existingDepPackRow.get("PACKAGE_ID");
            // Links the agent's patch to the existing package id, not to any id from the update.
            addOrUpdatePatchToDep(patchID, packageID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packageID;
    }

    /**
     * Inserts one PackageInfo row and links the agent's patch to it. Returns the new PACKAGE_ID,
     * or null if anything throws.
     */
    public Long addDepPacDetails(Row depPackRowFromAgent) {
        Long patchID = null;
        Long packageID = null;
        try {
            DataObject DepPackageDO = (DataObject) SyMUtil.getPersistence().constructDataObject();
            Row depPacRow = new Row("PackageInfo");
            depPacRow.set("PACKAGE_NAME", depPackRowFromAgent.get("PACKAGE_NAME"));
            depPacRow.set("PRODUCT_ID", depPackRowFromAgent.get("PRODUCT_ID"));
            depPacRow.set("URL", depPackRowFromAgent.get("URL"));
            depPacRow.set("CHECKSUM", depPackRowFromAgent.get("CHECKSUM"));
            depPacRow.set("CHECKSUM_TYPE", depPackRowFromAgent.get("CHECKSUM_TYPE"));
            depPacRow.set("SIZE", depPackRowFromAgent.get("SIZE"));
            depPacRow.set("LAST_UPDATE_TIME", System.currentTimeMillis());
            if (depPackRowFromAgent.get("FLAVOR_ID") != null) {
                depPacRow.set("FLAVOR_ID", depPackRowFromAgent.get("FLAVOR_ID"));
            }
            DepPackageDO.addRow(depPacRow);
            SyMUtil.getPersistence().add(DepPackageDO);
            // The row is read back from the data object after add, and PACKAGE_ID is taken from
            // that row.
            depPacRow = DepPackageDO.getRow("PackageInfo");
            patchID = (Long) depPackRowFromAgent.get("PATCH_ID");
            packageID = (Long) depPacRow.get("PACKAGE_ID");
            addOrUpdatePatchToDep(patchID, packageID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packageID;
    }

    /**
     * Looks up PackageInfo by name and product. Returns the first match, or null when there is no
     * match or the query fails.
     */
    public Row getExistingDepPackageRow(Row depPackageRow) {
        Row existingDepRow = null;
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("PackageInfo"));
            sq.addSelectColumn(Column.getColumn("PackageInfo", "*"));
            Criteria criteria = new Criteria(Column.getColumn("PackageInfo", "PACKAGE_NAME"), depPackageRow.get("PACKAGE_NAME"), QueryConstants.EQUAL);
            Criteria criteria2 = new Criteria(Column.getColumn("PackageInfo", "PRODUCT_ID"), depPackageRow.get("PRODUCT_ID"), QueryConstants.EQUAL);
            sq.setCriteria(criteria.and(criteria2));
            DataObject dataObject = SyMUtil.getPersistence().get(sq);
            if (!dataObject.isEmpty()) {
                existingDepRow = dataObject.getFirstRow("PackageInfo");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return existingDepRow;
    }

    /**
     * Inserts the patch and package pair only when it is absent; an existing row is left as it is.
     * Errors are printed and not thrown, so callers cannot tell whether the row was written.
     */
    public void addOrUpdatePatchToDep(Long patchID,Long packageID)
    {
        try {
            DataObject patchToDepDO = null;
            SelectQuery sq  = new SelectQueryImpl(Table.getTable("PatchToPackageRel"));
            sq.addSelectColumn(Column.getColumn("PatchToPackageRel","*"));
            Criteria criteria = new Criteria(Column.getColumn("PatchToPackageRel","PATCH_ID"),patchID,QueryConstants.EQUAL);
            Criteria criteria2 = new Criteria(Column.getColumn("PatchToPackageRel","PACKAGE_ID"),packageID,QueryConstants.EQUAL);
            sq.setCriteria(criteria.and(criteria2));
            patchToDepDO = SyMUtil.getPersistence().get(sq);
            
            if (patchToDepDO.isEmpty())
            {
                Row patchToDepRow = new Row("PatchToPackageRel");
                patchToDepRow.set("PATCH_ID", patchID);
                patchToDepRow.set("PACKAGE_ID",packageID);
                // The empty DataObject from the lookup is reused as the container for the new row.
                patchToDepDO.addRow(patchToDepRow);
                SyMUtil.getPersistence().add(patchToDepDO);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Errors are logged under the caller's class name and rethrown. A null strXML fails here too.
     */
    public DataObject getPatchDataObject(String strXML, String sourceClass) throws Exception{
        DataObject doXML=null;
        String sourceMethod="getPatchDataObject";
        try{
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Entered the function!!");
            // getBytes uses the platform default charset, so non-ASCII XML depends on the server's
            // encoding.
            doXML = SyMUtil.convertXMLToDO(strXML.getBytes());
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Leaving the function!!");
        }catch(Exception exp){
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while converting StringReader to InputSource. ",exp);
            throw exp;
        }
        return doXML;
    }

    /**
     * Returns 0 when the resource has no matching patch IDs or when any step throws.
     */
    public Integer getPatchCount(Long agentId,int statusId,Integer prdID,Integer spID, long taskId, String tabSelection){
        Integer count=0;
        try {
            
            Object[] patchIds=null;
            patchIds = getAffectedPatchObject(agentId,statusId,taskId, tabSelection);
            if(patchIds!=null && patchIds.length!=0){
                EPMPatchUtil patchUtilEPM=EPMPatchUtil.getInstance();
                count=patchUtilEPM.getPatchCountForProduct(patchIds,statusId,prdID,spID);
            }
            
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return count;
    }

    /**
     * Same as getPatchCount but reads the declined table, with no task filter.
     */
    public Integer getDeclinedPatchCount(Long agentId,int statusId,Integer prdID,Integer spID){
        Integer count=0;
        try {
            
            Object[] patchIds=null;
            patchIds = getDeclinedAffectedPatchIds(agentId,statusId);
            if(patchIds!=null && patchIds.length!=0){
                EPMPatchUtil patchUtilEPM=EPMPatchUtil.getInstance();
                count=patchUtilEPM.getPatchCountForProduct(patchIds,statusId,prdID,spID);
            }
            
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return count;
    }

    /**
     * A taskId of -1 returns the resource's affected IDs for the status unchanged. Otherwise, when
     * the lookup gave an array, the result is never null and may be empty.
     */
    public Object[] getAffectedPatchObject(Long resId,int statusId, Long taskId, String tabSelection) throws Exception{
        Object[] patchIds=null;
        patchIds=getAffectedPatchIds(resId,statusId);
        if(taskId != -1 && patchIds != null) {
            // Only status 201 with a type 18 task is narrowed first through
            // getInstalledPatchIdsForNEWTask. That call may yield null or an empty array, which
            // the length check below turns into an empty result.
            if(statusId==201){
                    DataObject taskDO = TaskUtil.getInstance().getTaskDetailsDO(taskId);
                    Row taskRow = taskDO.getRow("TaskDetails");
                    Integer opType = (Integer) taskRow.get("TYPE");
                    if(opType == 18){
                        patchIds = getInstalledPatchIdsForNEWTask(resId, patchIds, taskId);
                    }
            }
            List affectedPatchList = new ArrayList();
            if(patchIds != null && patchIds.length > 0) {
                affectedPatchList = getPatchesForTask(taskId, patchIds, tabSelection);
            }
            patchIds=affectedPatchList.toArray();
        }
        return patchIds;
    }

    /**
     * Narrows the given patch IDs to those the task applies to, then to those old enough by the
     * task's APDTaskToDays row. On an exception the list reached so far is returned, which can
     * still be the unfiltered list.
     */
    public List getPatchesForTask(Long taskId, Object[] patchIds, String tabSelection){
        List affectedPatchList =new ArrayList();
        try{
            new PatchConfigUtil();
            PatchConfigUtil.getCurrentTaskStatus(taskId);
            DataObject taskDO = TaskUtil.getInstance().getTaskDetailsDO(taskId);
            Row taskRow = taskDO.getRow("TaskDetails");
            Integer opType = (Integer) taskRow.get("TYPE");
            // Task type 4 keeps every given ID and type 18 lets DeploymentUtil narrow them. Any
            // other type leaves the list empty, so nothing is returned for that task.
            if(opType == 4){
             affectedPatchList = Arrays.asList(patchIds);
            }else if(opType == 18){
                affectedPatchList = DeploymentUtil.getAffectedPatchList(patchIds,taskId);
            }
            // With no APDTaskToDays row for the task, the list is returned without any day filter.
            if(taskId != null && affectedPatchList.size() > 0){
                Criteria taskCrit = new Criteria(Column.getColumn("APDTaskToDays","TASK_ID"), taskId, QueryConstants.EQUAL);
                DataObject dobj = SyMUtil.getPersistence().get("APDTaskToDays", taskCrit);
                if(!dobj.isEmpty()){
                    Row r = (Row) dobj.getRows("APDTaskToDays").next();
                    Integer daysInt = (Integer) r.get("DAYS");
                    // -1 means no day-based filtering
                    if(daysInt != -1){
                        Integer dateType = (Integer) r.get("DATE_TYPE");
                        Long custId = TaskUtil.getInstance().getCustomerIDFromTaskID(taskId);
                        boolean isManualApprovedEnabled=PatchUtil.getInstance().isgeneralPatchSettingsEnabled(custId,"PATCH_APPROVAL");
                        // Date type 0 filters by release date. Date type 1 filters by approval
                        // date only when the PATCH_APPROVAL setting is on; with it off, date type
                        // 1 also falls back to release date. Any other date type leaves the list
                        // unfiltered.
                        if(dateType==0 || (dateType==1 && !(isManualApprovedEnabled))){
                            logger.log(Level.INFO, "Criteria: Patches released before "+daysInt+" days");
                            // Long.valueOf makes the product a long, so large day counts do not
                            // overflow int: 30 days gives 30 * 86400 * 1000 = 2,592,000,000 ms,
                            // already above Integer.MAX_VALUE.
                            Long releasedTime =System.currentTimeMillis()-Long.valueOf(daysInt).longValue()*86400*1000; // keep only patches released up to this time
                            SelectQuery patchDetailsQuery = new SelectQueryImpl(Table.getTable("Patch"));
                            Join j = new Join("Patch", "PatchDetails", new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN);
                            patchDetailsQuery.addJoin(j);
                            Criteria patchCrit = new Criteria(Column.getColumn("Patch","PATCHID"),affectedPatchList.toArray(),QueryConstants.IN);
                            patchCrit = patchCrit.and(new Criteria(Column.getColumn("PatchDetails","RELEASEDTIME"),releasedTime,QueryConstants.LESS_EQUAL));
                            patchDetailsQuery.setCriteria(patchCrit);
                            patchDetailsQuery.addSelectColumn(Column.getColumn("Patch", "PATCHID"));
                            DataObject patchDO = SyMUtil.getPersistence().get(patchDetailsQuery);
                            // The list is reset before the result is read, so if no patch meets
                            // the cutoff the task gets an empty list rather than the unfiltered
                            // one.
                            affectedPatchList = new ArrayList();
                            if (!patchDO.isEmpty()) {
                             affectedPatchList = EPMPatchUtil.getInstance().getColumnValuesAsList(patchDO, "Patch", "PATCHID");
                            }                                                        
                        }else if(dateType==1){
                            logger.log(Level.INFO, "Criteria: Patches approved before "+daysInt+" days");
                            Long approvedTime =System.currentTimeMillis()-Long.valueOf(daysInt).longValue()*86400*1000; // keep only patches approved up to this time
                            Long customerId = TaskUtil.getInstance().getCustomerIDFromTaskID(taskId);
                            SelectQuery patchDetailsQuery = new SelectQueryImpl(Table.getTable("CustomerPatchStatus"));
                            Criteria patchCrit = new Criteria(Column.getColumn("CustomerPatchStatus","PATCH_ID"),affectedPatchList.toArray(),QueryConstants.IN);
                            patchCrit = patchCrit.and(new Criteria(Column.getColumn("CustomerPatchStatus","UPDATED_TIME"),approvedTime,QueryConstants.LESS_EQUAL));
                            // Without a customer ID the approval rows of every customer are
                            // matched.
                            if(customerId != null){
                             patchCrit = patchCrit.and(new Criteria(Column.getColumn("CustomerPatchStatus","CUSTOMER_ID"),customerId,QueryConstants.EQUAL));
                            }
                            patchDetailsQuery.setCriteria(patchCrit);
                            patchDetailsQuery.addSelectColumn(Column.getColumn("CustomerPatchStatus", "PATCH_ID"));
                            patchDetailsQuery.addSelectColumn(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"));
                            DataObject patchDO = SyMUtil.getPersistence().get(patchDetailsQuery);
                            // As in the release-date branch, an empty result here leaves the task
                            // with no patches.
                            affectedPatchList = new ArrayList();
                            if (!patchDO.isEmpty()) {
                             affectedPatchList = EPMPatchUtil.getInstance().getColumnValuesAsList(patchDO, "CustomerPatchStatus", "PATCH_ID");
                            }
                        }
                    }
                }
            }
        }catch(Exception ee){
            ee.printStackTrace();
        }
        return affectedPatchList;
    }

    /**
     * Returns every PATCH_ID of the resource in the given status, or null if the query fails.
     */
    public Object[] getAffectedPatchIds(Long agentId,int statusId){
        
        SelectQuery sq  = new SelectQueryImpl(Table.getTable("AffectedPatchStatus"));
        Criteria crit=new Criteria(Column.getColumn("AffectedPatchStatus","RESOURCE_ID"),agentId,QueryConstants.EQUAL);
        Column col1 = Column.getColumn("AffectedPatchStatus","RESOURCE_ID");
        Column col2 = Column.getColumn("AffectedPatchStatus","PATCH_ID");
        sq.addSelectColumn(col1);
        sq.addSelectColumn(col2);
        
        
        Criteria crit2=new Criteria(Column.getColumn("AffectedPatchStatus","STATUS_ID"),statusId,QueryConstants.EQUAL);
        
        crit=crit.and(crit2);
        sq.setCriteria(crit);
        try {
            DataObject patchdobj = SyMUtil.getPersistence().get(sq);
            Object[] patchIds = EPMPatchUtil.getInstance().getColumnValues(patchdobj,"AffectedPatchStatus","PATCH_ID");
            return patchIds;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getting affected patch ids", e);
        }
        return null;
    }

    /**
     * A statusId of -1 drops the status filter and returns declined patches in any status. Returns
     * null if the query fails.
     */
    public Object[] getDeclinedAffectedPatchIds(Long agentId,int statusId){
        
        SelectQuery sq  = new SelectQueryImpl(Table.getTable("DeclinedAffPatchStatus"));
        Criteria crit=new Criteria(Column.getColumn("DeclinedAffPatchStatus","RESOURCE_ID"),agentId,QueryConstants.EQUAL);
        Column col1 = Column.getColumn("DeclinedAffPatchStatus","RESOURCE_ID");
        Column col2 = Column.getColumn("DeclinedAffPatchStatus","PATCH_ID");
        sq.addSelectColumn(col1);
        sq.addSelectColumn(col2);
        if(statusId!=-1){
            Criteria crit2=new Criteria(Column.getColumn("DeclinedAffPatchStatus","STATUS_ID"),statusId,QueryConstants.EQUAL);
            crit=crit.and(crit2);
        }
        sq.setCriteria(crit);
        try {
            DataObject patchdobj = SyMUtil.getPersistence().get(sq);
            Object[] patchIds = EPMPatchUtil.getInstance().getColumnValues(patchdobj,"DeclinedAffPatchStatus","PATCH_ID");
            return patchIds;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getting affected patch ids", e);
        }
        return null;
    }

    /**
     * Only the exact, case-sensitive string "true" limits the list to languages in the network;
     * any other value passes null IDs on. A null argument throws inside the try, so null is
     * returned.
     */
    public List getLanguagesList(String onlyNetworkLangs){
        try{
            Object[] langIds=null;
            if(onlyNetworkLangs.equals("true")){
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("LanguagesInNetwork"));
                Column NWLangColumns = Column.getColumn("LanguagesInNetwork","*");
                selectQuery.addSelectColumn(NWLangColumns);

                DataObject langDO = SyMUtil.getPersistence().get(selectQuery);
                langIds = EPMPatchUtil.getInstance().getColumnValues(langDO,"LanguagesInNetwork","LANGUAGEID");
            }
            
            List langList = EPMDataProvider.getInstance().getOSLanguagesList(langIds);
            // Each entry's languageName is replaced in place by its I18N message.
            for (int i=0;i<langList.size();i++){
                Hashtable details = (Hashtable)langList.get(i);
                String lang = (String)details.get("languageName");
                lang = I18N.getMsg(lang);
                details.put("languageName",lang);
            }
            return langList;
        }catch(Exception e){
            logger.log(Level.WARNING, "Exception in getting languages list", e);
        }
        return null;
    }

    /**
     * Returns an empty table when the resource has no PatchMgmtOSInfo row. Hashtable rejects null
     * values, so a null column throws and a partly filled table is returned after logging.
     */
    public Hashtable getOSDetails(Long resourceId){
        Hashtable resourceDetails = new Hashtable();
        SelectQuery query = new SelectQueryImpl(Table.getTable("PatchMgmtOSInfo"));
        Criteria cri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
        query.setCriteria(cri);
        query.addSelectColumn(new Column(null,"*"));
        DataObject resultDO = null;
        try{
            resultDO = SyMUtil.getPersistence().get(query);
            if(!resultDO.isEmpty()){
                resourceDetails.put("resourceID",(Long)resultDO.getFirstValue("PatchMgmtOSInfo", "RESOURCE_ID"));
                resourceDetails.put("OperatingSystem",(String)resultDO.getFirstValue("PatchMgmtOSInfo", "OS_NAME"));
                resourceDetails.put("ServicePack",(String)resultDO.getFirstValue("PatchMgmtOSInfo", "SERVICE_PACK"));
                Integer languageId = (Integer)resultDO.getFirstValue("PatchMgmtOSInfo","LANGUAGEID");
                resourceDetails.put("OSLanguage", EPMPatchUtil.getInstance().getLangNameFromLangId(languageId));
            }            
        }catch(Exception ex){
            logger.log(Level.WARNING, "Exception in getting OS details", ex);
        }
        return resourceDetails;
    }

    /**
     * Matches are case-insensitive. A key with no match, including null, is returned unchanged.
     * Only the first three checks are separate ifs; the rest form one else-if chain, so at most
     * one of those applies.
     */
    public String getI18NedKey(String key){
        try{
            
            if("CONNECT_TO_SERVER".equalsIgnoreCase(key))
                key = I18N.getMsg("dc.patch.patchdetailsaction.Connecting_to_the_Central_Repository");

            if("DOWNLOADING_ALL_REQUIRED_FILES".equalsIgnoreCase(key))
                key = I18N.getMsg("dc.patch.patchdetailsaction.downloading_all_required_files");

            if("FAILED_TO_DOWNLOAD_FILES".equalsIgnoreCase(key))
                key = I18N.getMsg("dc.patch.patchdetailsaction.failed_to_download_files");

            if("CHECK_FOR_UPDATES".equalsIgnoreCase(key))
                key = I18N.getMsg("dc.patch.patchdetailsaction.Checking_fornewupdates");
            else if("CHECK_FOR_MAC_UPDATES".equalsIgnoreCase(key))
                key = I18N.getMsg("dc.patch.patchdetailsaction.Checking_fornew_mac_updates");
            else if("CHECK_FOR_LINUX_UPDATES".equalsIgnoreCase(key))
                key = I18N.getMsg("dc.patch.patchdetailsaction.Checking_fornew_linux_updates");
            else if("DOWNLOAD_SQLS".equalsIgnoreCase(key))
                key = I18N.getMsg("dc.patch.patchdetailsaction.Downloading_patchSQLs");
            else if("DOWNLOAD_MAC_SQLS".equalsIgnoreCase(key))
                key = I18N.getMsg("dc.patch.patchdetailsaction.Downloading_mac_patchSQLs");
            else if("DOWNLOAD_LINUX_SQLS".equalsIgnoreCase(key))
                key = I18N.getMsg("dc.patch.patchdetailsaction.Downloading_linux_patchSQLs");
            else if("DOWNLOAD_DEBIAN_SQLS".equalsIgnoreCase(key))
                key = I18N.getMsg("dc.patch.patchdetailsaction.Downloading_linux_patchSQLs");
            else if("SYNC_SECURE_UPDATE".equalsIgnoreCase(key))
                key = I18N.getMsg("dc.patch.patchdetailsaction.Syncing_securityupdates");
            else if("SYNC_NON_SECURE_UPDATE".equalsIgnoreCase(key))
                key = I18N.getMsg("dc.patch.patchdetailsaction.Syncing_nonsecurityupdates");
            else if("SYNC_TU".equalsIgnoreCase(key))
                key = I18N.getMsg("dc.patch.patchdetailsaction.Syncing_thirdpartyupdates");
            else if("SYNC_DEF_UPDATE".equalsIgnoreCase(key))
                key = I18N.getMsg("dc.patch.patchdetailsaction.Syncing_definitionupdates");
            else if("SYNC_MAC_UPDATE".equalsIgnoreCase(key))
                key = I18N.getMsg("dc.patch.patchdetailsaction.Syncing_mac_updates");
            else if("SYNC_SP_UPDATE".equalsIgnoreCase(key))
                key = I18N.getMsg("dc.patch.patchdetailsaction.Syncing_sp_updates");
            else if("SYNC_LINUX_UPDATE".equalsIgnoreCase(key))
                key = I18N.getMsg("dc.patch.patchdetailsaction.Syncing_linux_updates");
            else if("SYNC_DEBIAN_UPDATE".equalsIgnoreCase(key))
                key = I18N.getMsg("dc.patch.patchdetailsaction.Syncing_debian_updates");
            else if("PREPARE_PATCH_SCAN".equalsIgnoreCase(key))
                key = I18N.getMsg("dc.patch.patchdetailsaction.Preparing_data_for_Patch_Scan");
            else if("DOWNLOAD_SCAN_DATA".equalsIgnoreCase(key))
                key = I18N.getMsg("dc.patch.patchdetailsaction.Preparing_data_for_Patch_Scan");
            else if("DOWNLOAD_MAC_SCAN_DATA".equalsIgnoreCase(key))
                key = I18N.getMsg("dc.patch.patchdetailsaction.Preparing_data_for_Mac_Patch_Scan");
            else if("DOWNLOAD_LINUX_SCAN_DATA".equalsIgnoreCase(key))
                key = I18N.getMsg("dc.patch.patchdetailsaction.Preparing_data_for_Linux_Patch_Scan");
            else if("DOWNLOAD_DEBIAN_SCAN_DATA".equalsIgnoreCase(key))
                key = I18N.getMsg("dc.patch.patchdetailsaction.Preparing_data_for_Linux_Patch_Scan");
            else if("DOWNLOAD_SYNC_WINDOWS_DATA".equalsIgnoreCase(key))
                key = I18N.getMsg("dc.patch.patchdetailsaction.Download_sync_patchSQLs");
            else if("DOWNLOAD_SYNC_MAC_DATA".equalsIgnoreCase(key))
                key = I18N.getMsg("dc.patch.patchdetailsaction.Download_sync_mac_patchSQLs");
            else if("DOWNLOAD_SYNC_LINUX_DATA".equalsIgnoreCase(key))
                key = I18N.getMsg("dc.patch.Download_sync_linux_patchSQLs");
            else if("DOWNLOAD_SYNC_DEBIAN_DATA".equalsIgnoreCase(key))
                key = I18N.getMsg("dc.patch.patchdetailsaction.Download_sync_debian_patchSQLs");
            else if("DOWNLOAD_VULNERABLE_SCAN_DATA".equalsIgnoreCase(key))
                key = I18N.getMsg("vmp.vuldetailsaction.Preparing_data_for_Vuln_Scan");
            else if("DOWNLOAD_NETWORKDEVICE_SCAN_DATA".equalsIgnoreCase(key))
                key = I18N.getMsg("vmp.nwd.Preparing_data_for_NetDev_Scan");
            else if("DOWNLOADING_NETWORKDEVICE_SQLS".equalsIgnoreCase(key))
                key = I18N.getMsg("vmp.nwd.Downloading_netdev_patchSQLs");
            else if("DOWNLOAD_SYNC_NETWORKDEVICE_DATA".equalsIgnoreCase(key))
                key = I18N.getMsg("vmp.nwd.Download_sync_netdev_patchSQLs");
            else if("DOWNLOADING_LINUX_VULNERABLE_SCAN_DATA".equalsIgnoreCase(key))
                key = I18N.getMsg("vmp.vuldetailsaction.Prep_data_for_Lin_Vuln_Scan");
        }catch(Exception ee){
            ee.printStackTrace();
        }
        return key;
    }

    /*
     * Helper queries for patch management: settings, platform checks, scan status and filtering of
     * resource and patch id lists.
     */
    /**
     * Returns the PARAM_VALUE of the first PatchDBDetails row whose PARAM_NAME matches paramKey.
     * Returns null both when no row matches and when the lookup throws, so callers cannot tell the
     * two apart.
     */
    public String getPatchDBParameter(String paramKey) {
        try {
            Column col = Column.getColumn("PatchDBDetails", "PARAM_NAME");
            Criteria criteria = new Criteria(col, paramKey, QueryConstants.EQUAL, false);
            DataObject sharefolderDO = DataAccess.get("PatchDBDetails", criteria);
            if(sharefolderDO.isEmpty()){
                return null;
            }
            Row sfrow = sharefolderDO.getFirstRow("PatchDBDetails");
            String paramValue=(String) sfrow.get("PARAM_VALUE");
            return paramValue;
        } catch(Exception ex){
            logger.log(Level.WARNING, "Caught exception while retrieving Patch DB Parameter:"+paramKey+" from DB.",ex);
        }
        return null;
    }

    /**
     * Uses defaultValue whenever the instance lookup yields null, which includes a failed lookup
     * as well as a missing row.
     */
    public static String getPatchDBParameter(String paramKey, String defaultValue){
        String value=PatchUtil.getInstance().getPatchDBParameter(paramKey);
        return value == null ? defaultValue : value;
    }

    /**
     * Groups the given computers by OS_PLATFORM, leaving out platform 0, and counts the groups.
     * Zero or one group means true. An empty array, or computers that all have platform 0, also
     * give true.
     */
    public boolean isResourcesFromSamePlatform(Long[] resourceList) {
    	boolean issamePlatForm = Boolean.FALSE;
        RelationalAPI relapi = RelationalAPI.getInstance();
    	Connection conn = null;
    	int count=0;
    	try {
    		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Computer"));
    		selectQuery.addSelectColumn(Column.getColumn("Computer", "OS_PLATFORM"));
    		selectQuery.addSelectColumn(Column.getColumn("Computer", "RESOURCE_ID").count());
    		Criteria cri = new Criteria(Column.getColumn("Computer", "RESOURCE_ID"), resourceList, QueryConstants.IN);
    		cri = cri.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"),0,QueryConstants.NOT_EQUAL));
    		selectQuery.setCriteria(cri);
    		List groupByCols = new ArrayList();
    		groupByCols.add(Column.getColumn("Computer", "OS_PLATFORM"));
    		GroupByClause gbc = new GroupByClause(groupByCols);
    		selectQuery.setGroupByClause(gbc);
    		conn = relapi.getConnection();
    		DataSet ds = relapi.executeQuery(selectQuery, conn);
            // Each row is one distinct platform, so the row count is the number of platforms. For
            // example, two Windows machines and one Mac give 2 and the result is false.
            while (ds.next()) {
		    	count++;
            }
    		ds.close();
    	} catch(Exception ee) {
    		ee.printStackTrace();
    	} finally {
    		try {
    			// This runs in finally, so if the query throws before any row is read, count stays
    			// 0 and the method still returns true.
    			if(count<=1) {
    				issamePlatForm=Boolean.TRUE;
    			}
    			if (conn != null) {
    				conn.close();
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	return issamePlatForm;
    }

    /**
     * True only when a PatchClientScanStatus row exists for the resource and its
     * LAST_SUCCESSFUL_SCAN is above 0. Exceptions reach the caller.
     */
    public boolean isScanDataPresent(Long resourceId) throws Exception {
        boolean scanDataPresent = false;
        Criteria crit = new Criteria(Column.getColumn("PatchClientScanStatus","RESOURCE_ID"),resourceId,QueryConstants.EQUAL);
        SelectQuery sq = new SelectQueryImpl(Table.getTable("PatchClientScanStatus"));
        sq.setCriteria(crit);
        sq.addSelectColumn(Column.getColumn("PatchClientScanStatus","RESOURCE_ID"));
        sq.addSelectColumn(Column.getColumn("PatchClientScanStatus","LAST_SUCCESSFUL_SCAN"));
        DataObject affectedDO = DataAccess.get("PatchClientScanStatus", crit);
        if (affectedDO != null && !affectedDO.isEmpty()) {
            Row patchrow = affectedDO.getFirstRow("PatchClientScanStatus");
            Long scannedTime= (Long) patchrow.get("LAST_SUCCESSFUL_SCAN");
            if(scannedTime != null && scannedTime > 0){
                scanDataPresent = true;
            }
        }
        return scanDataPresent;
    }

    /**
     * This method will return the resources of the given list that match
     *  the filters of the JSON criteria
     */
    public List getResourceListForJsonCrit(List resList, JSONArray jsonObject,Long customerId) {
        List critResList =  new ArrayList();
        try {
            int size = resList.size();
            Long reId = null;
            ArrayList<Long> resourcesLongList = new ArrayList<Long>();
            for (int i = 0; i < size; i++) {
                reId = (Long) resList.get(i);
                resourcesLongList.add(reId);
            }
            Long[] resources = resourcesLongList.toArray(new Long[]{});
            SelectQuery selctQuery = PatchFilterUtil.getInstance().getResourceSelectQuery(jsonObject,customerId);
            if (selctQuery != null) {
                Criteria resCrit = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resources, QueryConstants.IN);
                selctQuery.setCriteria(resCrit);
                boolean isSystemFilterAvailable = false;
                isSystemFilterAvailable =  DCViewFilterUtil.getInstance().isFilterAvailableInCriteriaJSON(jsonObject, "dc.common.COMPUTER");
                if(isSystemFilterAvailable) {
                    jsonObject =  PatchFilterUtil.getInstance().getOnlyCategoryFilters(jsonObject,"dc.common.COMPUTER");
                    if (jsonObject != null) {
                        DCViewFilter dcViewFilter = new DCViewFilter();
                        dcViewFilter.setDcViewFilterCriteriaList(jsonObject);
                        selctQuery = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(selctQuery, dcViewFilter.getDcViewFilterCriteriaList());
                    }
                }
                selctQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
                selctQuery.setDistinct(true);
                DataObject resDO = SyMUtil.getPersistence().get(selctQuery);
                Iterator iterator = resDO.getRows("Resource");
                while (iterator.hasNext()) {
                    Row resRow = (Row) iterator.next();
                    Long resourceId = (Long) resRow.get("RESOURCE_ID");
                    // A resource can appear in more than one row, so ids are added only once and
                    // keep their first-seen order.
                    if (!critResList.contains(resourceId)){
                        critResList.add(resourceId);
                    }
                }
            } else {
                // No filter query could be built, so the caller's own list object is returned
                // unchanged rather than a copy.
                critResList = resList;
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return critResList;
    }

    /**
     * This method will return criteria list available for patches based on jsonObject
     */
    public List getPatchListForJsonCrit(List patchList, JSONArray jsonObject,Long customerId){
       List rePatchList =  new ArrayList();
       try {
            int size = patchList.size();
            Long patch = null;
            ArrayList<Long> patchesLongList = new ArrayList<Long>();
            for (int i = 0; i < size; i++) {
                patch = (Long) patchList.get(i);
                patchesLongList.add(patch);
            }
            Long[] patches = patchesLongList.toArray(new Long[]{});
            SelectQuery selctQuery = PatchFilterUtil.getInstance().getPatchSelectQuery(jsonObject,customerId);
            if (selctQuery != null) {
                Criteria patchCrit = new Criteria(Column.getColumn("Patch", "PATCHID"), patches, QueryConstants.IN);
                selctQuery.setCriteria(patchCrit);
                boolean isPatchFilterAvailable = false;
                isPatchFilterAvailable = DCViewFilterUtil.getInstance().isFilterAvailableInCriteriaJSON(jsonObject, "desktopcentral.common.patch");
                if (isPatchFilterAvailable) {
                    jsonObject = PatchFilterUtil.getInstance().getOnlyCategoryFilters(jsonObject, "desktopcentral.common.patch");
                    if (jsonObject != null) {
                        DCViewFilter dcViewFilter = new DCViewFilter();
                        dcViewFilter.setDcViewFilterCriteriaList(jsonObject);
                        selctQuery = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(selctQuery, dcViewFilter.getDcViewFilterCriteriaList());
                     }
                }
                Iterator joinsIterator = selctQuery.getJoins().iterator();
                while (joinsIterator.hasNext()) {
                    Join join = (Join)joinsIterator.next();
                    String table = join.getReferencedTableAlias();
                    Long summaryScopeID=null;
                    // The scope join is narrowed to the logged-in technician's summary scope, so
                    // patch status is counted once per patch for that scope.
                    if (table.equalsIgnoreCase("ScopeAffPatchStatus")) {
                        summaryScopeID = getSummaryScopeIdForTechnician(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID());
                        Criteria joinCriteria = new Criteria(Column.getColumn("Patch", "PATCHID"), Column.getColumn("ScopeAffPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
                        joinCriteria = joinCriteria.and(Column.getColumn("ScopeAffPatchStatus", "SUMMARY_SCOPE_ID"), summaryScopeID, QueryConstants.EQUAL);
                        join.setCriteria(joinCriteria);
                    } else if (table.equalsIgnoreCase("CustomerPatchStatus")) {
                        Criteria joinCriteria = new Criteria(Column.getColumn("ScopeAffPatchStatus", "PATCH_ID"), Column.getColumn("CustomerPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
                        // The customer here comes from CustomerInfoUtil, not from the customerId
                        // argument.
                        joinCriteria = joinCriteria.and(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL);
                        join.setCriteria(joinCriteria);
                    }
                }
                Column patchColumn = new Column("Patch","PATCHID");
                selctQuery.addSelectColumn(patchColumn);
                ArrayList colList = new ArrayList();
                colList.add(patchColumn);
                // Grouping on PATCHID merges the duplicate rows that the joins produce for one
                // patch.
                GroupByClause groupByClause = new GroupByClause(colList);
                selctQuery.setGroupByClause(groupByClause);
                logger.log(Level.INFO, RelationalAPI.getInstance().getSelectSQL(selctQuery));
                DataObject patchDO = SyMUtil.getPersistence().get(selctQuery);
                Iterator iterator = patchDO.getRows("Patch");
                while (iterator.hasNext()) {
                    Row patchRow = (Row) iterator.next();
                    Long patchId = (Long) patchRow.get("PATCHID");
                    if (!rePatchList.contains(patchId)){
                        rePatchList.add(patchId);
                    }
                }
            } else {
                rePatchList = patchList;
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return rePatchList;
    }

    /**
     * Returns the managed computers whose scan diff time is newer than this technician's last
     * summary report. Returns null, not an empty array, when nothing matches or a step throws.
     */
    public Long[] getSuccessfullyScannedResources(Long customerId, Long loginID, Boolean scanDiffInclude){
        Long[] arrayList = null;
		ArrayList<Long> list = null;
        try{
        	// With no report row, the cutoff stays at 0, so every computer with a positive
        	// LAST_SCAN_DIFF_TIME qualifies.
        	Long techSummaryTime = Long.valueOf("0");
        	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ScopePatchReports"));
            selectQuery.addSelectColumn(Column.getColumn("ScopePatchReports", "*"));
            selectQuery.addJoin(new Join("ScopePatchReports", "TechnicianScopeRel",new String[] { "SUMMARY_SCOPE_ID" }, new String[] { "SUMMARY_SCOPE_ID" }, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("TechnicianScopeRel", "TECH_ID"), loginID, QueryConstants.EQUAL);
            boolean isAllMgdTech = DCCoreUserHandler.isUserManagingAllComputers(loginID);
            // An MSP technician who manages all computers is linked to many scopes. Narrowing to
            // the customer's summary scope picks that customer's report time instead of any
            // scope's.
            if(customerId != null && CustomerInfoUtil.getInstance().isMSP() && isAllMgdTech){
                criteria = criteria.and(new Criteria(Column.getColumn("TechnicianScopeRel", "SUMMARY_SCOPE_ID"), getSummaryScopeIdForCustomer(customerId), QueryConstants.EQUAL));
            }

            selectQuery.setCriteria(criteria);
            
            DataObject dObj = SyMUtil.getPersistence().get(selectQuery);
    		if (!dObj.isEmpty()) {
    			Row tempRow = dObj.getFirstRow("ScopePatchReports");
    			techSummaryTime = (Long) tempRow.get("REPORT_GENERATED_ON");
    		}
    		DataObject dobj = getSucessFulScanDiffDO(customerId, loginID,techSummaryTime,scanDiffInclude);
    		if (dobj!=null) {
    			int count = dobj.size("ManagedComputer");
    			if (count > 0) {
    				list = new ArrayList<Long>();
    				int i = 0;
    				Iterator iterator = dobj.getRows("ManagedComputer");
    				while (iterator.hasNext()) {
    					Row resRow = (Row) iterator.next();
    					Long resourceId = (Long) resRow.get("RESOURCE_ID");
    					list.add(resourceId);
    					i++;
    				}
    				arrayList = list.toArray(new Long[]{});
    			}
    		}
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return arrayList;
    }

    /**
     * Returns distinct ManagedComputer RESOURCE_IDs inside the current scope. Returns null if the
     * query throws.
     */
    public static DataObject getSucessFulScanDiffDO(Long customerId, Long loginID, Long techSummaryTime, Boolean scandiffInclude){
    	DataObject dobj=null;
    	try{
			SelectQuery selectQuery = new SelectQueryImpl(new Table("PatchClientScanStatus"));
			Join mcJoin = new Join("PatchClientScanStatus", "ManagedComputer", new String[] { "RESOURCE_ID" },new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
			selectQuery.addJoin(mcJoin);
			Join resJoin = new Join("ManagedComputer", "Resource", new String[] { "RESOURCE_ID" },new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
			selectQuery.addJoin(resJoin);
	        selectQuery.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID"));
	    
			Criteria criteria = new Criteria(Column.getColumn("PatchClientScanStatus", "LAST_SCAN_DIFF_TIME"), techSummaryTime,QueryConstants.GREATER_THAN);
			Criteria scopeCriteria = SoMUtil.getInstance().getScopeCriteria();
	    	criteria = criteria.and(scopeCriteria);
			if(customerId!=null){
				criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId,QueryConstants.EQUAL));
			}
			// Unboxing a null scandiffInclude throws here, and the method then returns null.
			if (scandiffInclude) {
		     	Criteria scanDiffCrit = new Criteria(Column.getColumn("PatchClientScanStatus", "SCAN_DIFF"), 1, QueryConstants.EQUAL);
		     	criteria = criteria.and(scanDiffCrit);
			}
			if(loginID!=null){
				boolean isAdmin = DCCoreUserHandler.isUserManagingAllComputers(loginID);
				// Users who do not manage all computers only see resources mapped to them through
				// UserResourceMapping.
				if (!isAdmin) {
					Join userJoin = new Join("PatchClientScanStatus", "UserResourceMapping",new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
					selectQuery.addJoin(userJoin);
					Criteria logidCri = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
					criteria = criteria.and(logidCri);
				}
			}
			selectQuery.setCriteria(criteria);
			selectQuery.setDistinct(true);
			dobj = SyMUtil.getPersistence().get(selectQuery);
    	}catch(Exception ee){
    		ee.printStackTrace();
    	}
    	return dobj;
    }

    public ArrayList getAffectedPatches(List patches,Long[] customerId,Long[] techId){
     return getAffectedPatches(patches,customerId,techId,null);
    }

    /**
     * Returns each distinct PATCH_ID from AffectedPatchStatus for resources of the given
     * customers. The result can be narrowed by technician mapping and by custom group. The
     * caller's patches list is emptied as it is read.
     */
    public ArrayList getAffectedPatches(List patches,Long[] customerId,Long[] techId,Long customGroupId){
        ArrayList affectedPatches = new ArrayList();
        Connection conn = null;
        DataSet ds = null;
        RelationalAPI relapi  = RelationalAPI.getInstance();
        String skipCustomerFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
        boolean flagSet = false;
        try {
            // The skip flag is changed only when it reads exactly "false". The finally block
            // restores it only in that case, so a null or "true" flag is left as it was.
            if (skipCustomerFilter != null && skipCustomerFilter.equals("false")) {
                CustomerInfoThreadLocal.setSkipCustomerFilter("true");
                flagSet = true;
            }
            Long[] patchList = null;
            ArrayList<Long> patchLongList = null;
            conn = relapi.getConnection();
            // patches are consumed in batches of at most 250 ids per query
            do{
                // For example, 600 ids run as three queries of 250, 250 and 100 on one connection.
                int size = patches.size();
                logger.log(Level.INFO, "getAffectedPatches patch size: "+size);
                if(size > 250){
                    size = 250;
                }
                Long patchId = null;
                // An empty patches list still runs the loop once. In that run patchList stays
                // null, so no PATCH_ID filter is added.
                if(size > 0){
                    patchLongList = new ArrayList<Long>();
                    for (int i = 0; i < size; i++) {
                        // Reading and removing index 0 takes ids from the front of the list. This
                        // shrinks patches until the loop condition ends the loop.
                        patchId = (Long) patches.get(0);
                        patches.remove(0);
                        patchLongList.add(patchId);
                    }
                    patchList = patchLongList.toArray(new Long[]{});
                }

                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AffectedPatchStatus"));
                Join resJoin = new Join("AffectedPatchStatus","Resource",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN);
                selectQuery.addJoin(resJoin);
                Criteria criteria = new Criteria(Column.getColumn("Resource","CUSTOMER_ID"),customerId,QueryConstants.IN);
                // A null techId skips the UserResourceMapping join, which leaves the results
                // unrestricted by technician.
                if(techId != null){
                    Criteria userCriteria = new Criteria(Column.getColumn("UserResourceMapping","LOGIN_ID"),techId,QueryConstants.IN);
                    Criteria joincriteria = new Criteria(Column.getColumn("Resource","RESOURCE_ID"),Column.getColumn("UserResourceMapping","RESOURCE_ID"),QueryConstants.EQUAL);
                    joincriteria = joincriteria.and(userCriteria);
                    Join userJoin = new Join("Resource","UserResourceMapping",joincriteria,Join.INNER_JOIN);
                    selectQuery.addJoin(userJoin);
                }
                if(patchList != null){
                  criteria = criteria.and(new Criteria(Column.getColumn("AffectedPatchStatus","PATCH_ID"),patchList,QueryConstants.IN));
                }
                if (customGroupId != null) {
                    // The member filter covers every group returned for customGroupId, not only
                    // that group's own id.
                    Set groupIdSet = PatchUtils.getAllAssociatedGroupId(customGroupId);
                    Criteria cgCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), groupIdSet.toArray(), QueryConstants.IN);
                    Criteria joincriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), QueryConstants.EQUAL);
                    joincriteria = joincriteria.and(cgCriteria);
                    Join cgJoin = new Join("Resource", "CustomGroupMemberRel", joincriteria, Join.INNER_JOIN);
                    selectQuery.addJoin(cgJoin);
                }
                selectQuery.setCriteria(criteria);
                selectQuery.addSelectColumn(Column.getColumn("AffectedPatchStatus","PATCH_ID"));
                selectQuery.setDistinct(true);
                ds = relapi.executeQuery(selectQuery,conn);
                while(ds.next()){
                    Long patchId1 = (Long) ds.getValue(1);
                    // A patch affected in more than one batch is recorded only once.
                    if(!affectedPatches.contains(patchId1)){
                        affectedPatches.add(patchId1);
                    }
                }
            }while(patches.size() > 0);
        } catch (Exception ee){
            ee.printStackTrace();
        } finally {
            try{
                if(conn != null){
                    conn.close();
                }
                if(ds != null){
                    ds.close();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            if(flagSet){
                CustomerInfoThreadLocal.setSkipCustomerFilter("false");
            }
        }
        return affectedPatches;
    }

    /**
     * Delegates with no custom group.
     */
    public ArrayList getDeclinedAffectedPatches(List patches,Long customerId) {
        return getDeclinedAffectedPatches(patches,customerId,null);
    }

    /**
     * Delegates with the final flag set to false.
     */
    public ArrayList getDeclinedAffectedPatches(List patches,Long customerId, Long customGroupId) {
    	return getDeclinedAffectedPatches(patches, customerId, customGroupId, false);
    }

        /**
         * Returns the distinct patch ids from DeclinedAffPatchStatus that belong to this
         * customer's resources and appear in patches. The results can be narrowed to a custom
         * group.
         */
        public ArrayList getDeclinedAffectedPatches(List patches, Long customerId, Long customGroupId, boolean currentGroupOnly) {
                ArrayList decaffectedPatches = new ArrayList();
                Connection conn = null;
                DataSet ds = null;
                RelationalAPI relapi = RelationalAPI.getInstance();
                // Bypass the thread-level customer filter for this query; it is restored in finally
                String skipCustomerFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
                boolean flagSet = false;
                try {

                    // The filter is switched only when it is exactly "false". If it is null or
                    // already "true", it is left alone, flagSet stays false, and the finally block
                    // does not touch it. Customer scoping then comes only from the
                    // Resource.CUSTOMER_ID criterion below.
                    if (skipCustomerFilter != null && skipCustomerFilter.equals("false")) {
                        CustomerInfoThreadLocal.setSkipCustomerFilter("true");
                        flagSet = true;
                    }

                SelectQuery selectQuery = new SelectQueryImpl(Table
                .getTable("DeclinedAffPatchStatus"));
                Join resJoin = new Join("DeclinedAffPatchStatus", "Resource",
                new String[] {"RESOURCE_ID"}, new String[] { "RESOURCE_ID" },
                Join.INNER_JOIN);
                selectQuery.addJoin(resJoin);
                if(customGroupId!=null)
                    {
                    Criteria cgCriteria = null;
                        // When currentGroupOnly is true, only direct members of customGroupId
                        // match. Otherwise, members of every group returned by
                        // PatchUtils.getAllAssociatedGroupId match. A null customGroupId adds no
                        // group join at all.
                        if(currentGroupOnly) {
                           cgCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel","GROUP_RESOURCE_ID"),customGroupId,QueryConstants.EQUAL);
                        } else {
                           Set groupIdSet = PatchUtils.getAllAssociatedGroupId(customGroupId);
                           cgCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel","GROUP_RESOURCE_ID"),groupIdSet.toArray(),QueryConstants.IN);
                        }
                    // The group condition is part of the CustomGroupMemberRel join criteria, not
                    // the WHERE criteria set below.
                    Criteria joincriteria =new Criteria(Column.getColumn("Resource","RESOURCE_ID"),Column.getColumn("CustomGroupMemberRel","MEMBER_RESOURCE_ID"), QueryConstants.EQUAL).and(cgCriteria);
                    Join cgJoin = new Join("Resource", "CustomGroupMemberRel", joincriteria, Join.INNER_JOIN);
                    selectQuery.addJoin(cgJoin);
                    }
                Criteria criteria = new Criteria(Column.getColumn("Resource",
                "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn(
                "DeclinedAffPatchStatus", "PATCH_ID"), patches.toArray(), QueryConstants.IN));
                selectQuery.setCriteria(criteria);
                selectQuery.addSelectColumn(Column.getColumn("DeclinedAffPatchStatus",
                "PATCH_ID"));
                conn = relapi.getConnection();
                ds = relapi.executeQuery(selectQuery, conn);
                while(ds.next()) {
                Long patchId = (Long) ds.getValue(1);
                // A patch can appear once per resource. The contains check keeps each id once, in
                // first-seen order.
                if (!decaffectedPatches.contains(patchId)) {
                    decaffectedPatches.add(patchId);
                }
                }
                } catch (Exception ee) {
                ee.printStackTrace();
                } finally {
                    try {
                        if(conn != null)
                        {
                            conn.close();
                        }  

                        if(ds != null){
                        ds.close();}
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The filter is reset only when this method set it, so a caller's "true"
                    // survives the call. This runs even when the query throws.
                    if(flagSet) {
                        CustomerInfoThreadLocal.setSkipCustomerFilter("false");
                    }
                }
                        return decaffectedPatches;
        }

        public ArrayList getAffectedResources(List patches,Long customerId)
        {
                // Calls the full method with no group restriction.
                return getAffectedResources(patches , customerId , null);
        }

        /**
         * Returns the distinct ManagedComputer resource ids of this customer that have any of the
         * given patches in AffectedPatchStatus. It also requires MANAGED_STATUS 61.
         */
        public ArrayList getAffectedResources(List patches,Long customerId , Long customGroupId)
        {
            ArrayList affectedResources = new ArrayList();
            // Bypass the thread-level customer filter for this query; it is restored in finally
            String skipCustomerFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
            boolean flagSet = false;
            try {
                if (skipCustomerFilter != null && skipCustomerFilter.equals("false")) {
                    CustomerInfoThreadLocal.setSkipCustomerFilter("true");
                    flagSet = true;
                }

                SelectQuery selectQuery = new SelectQueryImpl(Table
                        .getTable("AffectedPatchStatus"));
                Join mcJoin = new Join("AffectedPatchStatus", "ManagedComputer",
                        new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" },
                        Join.INNER_JOIN);
                selectQuery.addJoin(mcJoin);
                Join resJoin = new Join("ManagedComputer", "Resource",
                        new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" },
                        Join.INNER_JOIN);
                selectQuery.addJoin(resJoin);
                if(customGroupId!=null)
                {
                    // Unlike the declined variants, this always expands to all associated groups.
                    // It has no current-group-only option.
                    Set groupIdSet = PatchUtils.getAllAssociatedGroupId(customGroupId); 
                    Criteria cgCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel","GROUP_RESOURCE_ID"),groupIdSet.toArray(),QueryConstants.IN);
                    Criteria joincriteria =new Criteria(Column.getColumn("Resource","RESOURCE_ID"),Column.getColumn("CustomGroupMemberRel","MEMBER_RESOURCE_ID"), QueryConstants.EQUAL).and(cgCriteria);
                    Join cgJoin = new Join("Resource", "CustomGroupMemberRel", joincriteria, Join.INNER_JOIN);
                    selectQuery.addJoin(cgJoin);
                }
                Criteria criteria = new Criteria(Column.getColumn("Resource",
                        "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn(
                        "ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL));
                criteria = criteria.and(new Criteria(Column.getColumn(
                        "AffectedPatchStatus", "PATCH_ID"), patches.toArray(), QueryConstants.IN));
                selectQuery.setCriteria(criteria);
                selectQuery.addSelectColumn(Column.getColumn("ManagedComputer",
                        "RESOURCE_ID"));

                Persistence perAPI = SyMUtil.getPersistence();
                DataObject dobj = perAPI.get(selectQuery);
                if (!dobj.isEmpty()) {
                    for (Iterator it = dobj.getRows("ManagedComputer"); it.hasNext();) {
                        Row resRow = (Row) it.next();
                        Long resourceId = (Long) resRow.get("RESOURCE_ID");
                        if (!affectedResources.contains(resourceId)) {
                            affectedResources.add(resourceId);
                        }
                    }
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            } finally {
                if(flagSet) {
                    CustomerInfoThreadLocal.setSkipCustomerFilter("false");
                }
            }
            return affectedResources;
        }

        public ArrayList getDecAffectedResources(List patches,Long customerId)
        {
                // Calls the full method with no group restriction.
                return getDecAffectedResources(patches , customerId , null);
        }

        public ArrayList getDecAffectedResources(List patches,Long customerId , Long customGroupId)
        {
             // Expands to all groups associated with customGroupId rather than only that group.
             return getDecAffectedResources(patches , customerId , customGroupId , false);
        }

        /**
         * This is the declined counterpart of getAffectedResources. It returns distinct resource
         * ids from DeclinedAffPatchStatus and has the same group options as
         * getDeclinedAffectedPatches.
         */
        public ArrayList getDecAffectedResources(List patches,Long customerId , Long customGroupId , boolean currentGroupOnly)
        {
                ArrayList decaffectedResources = new ArrayList();
                // Bypass the thread-level customer filter for this query; it is restored in finally
                String skipCustomerFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
                boolean flagSet = false;
                try {

                    if (skipCustomerFilter != null && skipCustomerFilter.equals("false")) {
                        CustomerInfoThreadLocal.setSkipCustomerFilter("true");
                        flagSet = true;
                    }

                 SelectQuery selectQuery = new SelectQueryImpl(Table
                .getTable("DeclinedAffPatchStatus"));
                Join mcJoin = new Join("DeclinedAffPatchStatus", "ManagedComputer",
                new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" },
                Join.INNER_JOIN);
                selectQuery.addJoin(mcJoin);
                Join resJoin = new Join("ManagedComputer", "Resource",
                new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" },
                Join.INNER_JOIN);
                selectQuery.addJoin(resJoin);
                if(customGroupId!=null)
                    {
                        Criteria cgCriteria = null;
                        if(currentGroupOnly) {
                            cgCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel","GROUP_RESOURCE_ID"),customGroupId,QueryConstants.EQUAL);
                        } else {
                            Set groupIdSet = PatchUtils.getAllAssociatedGroupId(customGroupId); 
                            cgCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel","GROUP_RESOURCE_ID"),groupIdSet.toArray(),QueryConstants.IN);
                        }
                    Criteria joincriteria =new Criteria(Column.getColumn("Resource","RESOURCE_ID"),Column.getColumn("CustomGroupMemberRel","MEMBER_RESOURCE_ID"), QueryConstants.EQUAL).and(cgCriteria);
                    Join cgJoin = new Join("Resource", "CustomGroupMemberRel", joincriteria, Join.INNER_JOIN);
                    selectQuery.addJoin(cgJoin);
                    }
                Criteria criteria = new Criteria(Column.getColumn("Resource",
                "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn(
                "ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL));
                criteria = criteria.and(new Criteria(Column.getColumn(
                "DeclinedAffPatchStatus", "PATCH_ID"), patches.toArray(), QueryConstants.IN));
                selectQuery.setCriteria(criteria);
                selectQuery.addSelectColumn(Column.getColumn("ManagedComputer",
                "RESOURCE_ID"));

                Persistence perAPI = SyMUtil.getPersistence();
                DataObject dobj = perAPI.get(selectQuery);
                if (!dobj.isEmpty()) {
                for (Iterator it = dobj.getRows("ManagedComputer"); it.hasNext();) {
                Row resRow = (Row) it.next();
                Long resourceId = (Long) resRow.get("RESOURCE_ID");
                if (!decaffectedResources.contains(resourceId)) {
                decaffectedResources.add(resourceId);
                }
                }
                }
                } catch (Exception ee) {
                ee.printStackTrace();
                } finally {
                    if(flagSet) {
                        CustomerInfoThreadLocal.setSkipCustomerFilter("false");
                    }
                }
                return decaffectedResources;
        }

        /**
         * Returns this customer's resources with MANAGED_STATUS 61 whose PatchClientScanStatus
         * SCAN_DIFF is 1. Unlike the methods above, it does not bypass the customer filter.
         */
        public ArrayList getSummaryNotGeneratedResources(Long customerId)
        {
            ArrayList  resourcesList = new ArrayList();
            try
            {
            SelectQuery selectQuery = new SelectQueryImpl(Table
                    .getTable("PatchClientScanStatus"));
            Join mcJoin = new Join("PatchClientScanStatus", "ManagedComputer",
                    new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" },
                    Join.INNER_JOIN);
            selectQuery.addJoin(mcJoin);
            Join resJoin = new Join("ManagedComputer", "Resource",
                    new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" },
                    Join.INNER_JOIN);
            selectQuery.addJoin(resJoin);
            Criteria criteria  = new Criteria( Column.getColumn("Resource", "CUSTOMER_ID"),customerId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"),Integer.valueOf(61),QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("PatchClientScanStatus", "SCAN_DIFF"),Integer.valueOf(1),QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("ManagedComputer",
                    "RESOURCE_ID"));
            // The query is distinct, and the contains check below also guards against duplicates.
            // Both keep each resource id once.
            selectQuery.setDistinct(true);

            Persistence perAPI = SyMUtil.getPersistence();
            DataObject dobj = perAPI.get(selectQuery);
          if (!dobj.isEmpty()) {
                for (Iterator it = dobj.getRows("ManagedComputer"); it.hasNext();) {
                    Row mcRow = (Row) it.next();
                    Long resourceId = (Long) mcRow.get("RESOURCE_ID");
                    if (!resourcesList.contains(resourceId)) {
                    	resourcesList.add(resourceId);
                    }
                }
            }
            }
            catch(Exception ee)
            {
                ee.printStackTrace();
            }
            return resourcesList;
        }

        /**
         * Returns the distinct patch ids affecting any of the given resources. Results are
         * gathered in a HashSet, so the returned order is not defined.
         */
        public ArrayList getAffectedPatchesForResources(List resources)
        {
            Set affectedPatches = new HashSet();
            try
            {

                    SelectQuery selectQuery = new SelectQueryImpl(Table
                            .getTable("AffectedPatchStatus"));
                Join mcJoin = new Join("AffectedPatchStatus", "ManagedComputer",
                        new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" },
                        Join.INNER_JOIN);
                    selectQuery.addJoin(mcJoin);
                    int size = resources.size();
                // Consumes the given list in chunks of at most 250 resources per query
                do
                {
                        if(size > 250)
                        {
                                size = 250;
                        }
                        ArrayList resourceLongList = new ArrayList();
                        for(int i=0;i<size && !resources.isEmpty();i++)
                        {
                                Long resId = (Long) resources.get(0);
                                // Removing from the caller's list is what advances the loop. A
                                // successful call leaves the passed list empty, so callers must
                                // pass a mutable list they no longer need. Elements must be Long.
                                resources.remove(0);
                                resourceLongList.add(resId);
                        }
                        Long[] resourceArray = (Long[]) resourceLongList.toArray(new Long[0]);
                        Criteria criteria  = new Criteria( Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"),resourceArray, QueryConstants.IN);
                        // The same query object is reused for every chunk. setCriteria replaces
                        // the previous chunk's condition, so each query sees only its own resource
                        // ids. The result is also limited by the SoMUtil scope criteria.
                        selectQuery.setCriteria(criteria.and(SoMUtil.getInstance().getScopeCriteria()));
                    selectQuery.addSelectColumn(Column.getColumn("AffectedPatchStatus",
                            "RESOURCE_ID"));
                        selectQuery.addSelectColumn(Column.getColumn("AffectedPatchStatus",
                                "PATCH_ID"));

                    Persistence perAPI = SyMUtil.getPersistence();
                    DataObject dobj = perAPI.get(selectQuery);
                    if (!dobj.isEmpty()) {
                        for (Iterator it = dobj.getRows("AffectedPatchStatus"); it.hasNext();) {
                            Row patchRow = (Row) it.next();
                            Long patchId = (Long) patchRow.get("PATCH_ID");
                            affectedPatches.add(patchId);
                        }
                    }

                }while(resources.size() >0);
            }catch(Exception ee)
            {
                ee.printStackTrace();
            }
            return new ArrayList(affectedPatches);
        }

        /**
         * Returns the distinct declined patch ids for the given resources, in first-seen order. No
         * SoMUtil scope criteria is applied here.
         */
        public ArrayList getDeclinedAffPatchesForResources(List resources)
        {
            ArrayList affectedDecPatches = new ArrayList();
            try
            {
                    SelectQuery selectQuery = new SelectQueryImpl(Table
                            .getTable("DeclinedAffPatchStatus"));
                Join mcJoin = new Join("DeclinedAffPatchStatus", "ManagedComputer",
                        new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" },
                        Join.INNER_JOIN);
                    selectQuery.addJoin(mcJoin);
                    int size = resources.size();
                // Consumes the given list in chunks of at most 250 resources per query
                do
                {
                        if(size > 250)
                        {   size = 250;
                        }
                    ArrayList resLongList = new ArrayList();
                        for(int i=0;i<size && !resources.isEmpty();i++)
                        {
                        Long resId = (Long) resources.get(0);
                        // The caller's list is drained the same way as in
                        // getAffectedPatchesForResources. A successful call leaves it empty.
                        resources.remove(0);
                                resLongList.add(resId);
                        }
                        Long[] resourceArray = (Long[]) resLongList.toArray(new Long[0]);
                    Criteria criteria  = new Criteria( Column.getColumn("DeclinedAffPatchStatus", "RESOURCE_ID"),resourceArray, QueryConstants.IN);
                    selectQuery.setCriteria(criteria);
                    selectQuery.addSelectColumn(Column.getColumn("DeclinedAffPatchStatus",
                            "RESOURCE_ID"));
                        selectQuery.addSelectColumn(Column.getColumn("DeclinedAffPatchStatus",
                                "PATCH_ID"));

                    Persistence perAPI = SyMUtil.getPersistence();
                    DataObject dobj = perAPI.get(selectQuery);
                    if (!dobj.isEmpty()) {
                        for (Iterator it = dobj.getRows("DeclinedAffPatchStatus"); it.hasNext();) {
                            Row patchRow = (Row) it.next();
                            Long patchId = (Long) patchRow.get("PATCH_ID");
                            if(!affectedDecPatches.contains(patchId))
                            {
                                affectedDecPatches.add(patchId);
                            }
                        }
                    }

                }while(resources.size() >0);
            }catch(Exception ee)
            {
                ee.printStackTrace();
            }
            return affectedDecPatches;
        }

        /**
         * Keeps only the login ids for which DCCoreUserHandler reports that the user does not
         * manage all computers. Elements must be Long.
         */
        public ArrayList getLimitedCompsManagedTechs(ArrayList allTechs)
        {
            ArrayList limitedTechs  = new ArrayList();
            try
            {
                for(int i =0;i<allTechs.size();i++)
                {
                    Long loginID = (Long)allTechs.get(i);
                    boolean isAllManagedTech = DCCoreUserHandler.isUserManagingAllComputers(loginID);
		    if(!isAllManagedTech)
		    {
                        limitedTechs.add(loginID);
                    }
                }
            }catch(Exception ee)
            {
                ee.printStackTrace();
            }
            return limitedTechs;
        }    

        /**
         * Returns true if the technician is linked through TechnicianScopeRel to at least one
         * SummaryReqScopes row. When customerId is null, any scope counts.
         */
        public boolean isTechSummaryRequired(Long techId ,Long customerId)
        {
            boolean isTechSummaryReq = false;
            
            try
            {
            Persistence persistence = SyMUtil.
            getPersistence();
            SelectQuery selectQuery  =
            new SelectQueryImpl(Table.getTable("SummaryReqScopes"));
            selectQuery.addSelectColumn(Column.
            getColumn("SummaryReqScopes","*"));
            selectQuery.addJoin(new Join("SummaryReqScopes",
                    "TechnicianScopeRel"
            ,new String []{"SUMMARY_SCOPE_ID"},new String []{"SUMMARY_SCOPE_ID"},Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.
            getColumn("TechnicianScopeRel","TECH_ID"),techId,
            QueryConstants.EQUAL);
            if(customerId != null)
            {
                // With a customer, only the summary scope id returned for that customer counts.
                criteria = criteria.and(new Criteria(Column.getColumn
                ("TechnicianScopeRel","SUMMARY_SCOPE_ID"),getSummaryScopeIdForCustomer(customerId),QueryConstants.EQUAL));
            }
            selectQuery.setCriteria(criteria);
            
            DataObject dataObject = persistence.get(selectQuery);
                    if(!dataObject.isEmpty()){
                        isTechSummaryReq = true;
                    }
                    
            } catch (Exception ee)
            {
                ee.printStackTrace();
            }
            return  isTechSummaryReq;
        }

        /**
         * Returns true if techId holds PatchMgmt_Read, VulnerabilityMgmt_Read or Report_Read. It
         * returns false otherwise or on any exception.
         */
        public boolean isPatchSummaryGenerationRequired(Long techId)
        {
            Boolean summaryGenRequired = Boolean.FALSE;
            try
            {
                ArrayList techArray = DCCoreUserHandler.getLoginIDsForAAARoleName("PatchMgmt_Read");
                ArrayList techVulArray = DCCoreUserHandler.getLoginIDsForAAARoleName("VulnerabilityMgmt_Read");
                if(techArray.contains(techId))
                {
                    summaryGenRequired = Boolean.TRUE;
                    
                }
                else if(techVulArray.contains(techId)) {
                       summaryGenRequired = Boolean.TRUE; 
                    }
                else
                    {
                        // The Report_Read list is fetched only when neither of the first two roles
                        // matched.
                        ArrayList reportTechArray = DCCoreUserHandler.getLoginIDsForAAARoleName("Report_Read");
                        
				if(reportTechArray.contains(techId))
				{
                            summaryGenRequired	=	Boolean.TRUE;                            
                    }
                }
            } catch(Exception ee)
            {
                ee.printStackTrace();
            }
            // summaryGenRequired is never null here, so auto-unboxing to boolean cannot throw.
            return summaryGenRequired;
        }

    /**
     * Consumes the caller's list: every id is removed as it is batched, so patchIds is empty on a
     * normal return and must be a mutable list of Long. Each resource is returned once, and on an
     * exception the resources gathered from earlier batches are still returned.
     */
    public List getInstalledResourceForDeclinePatches(List patchIds, Long customerId) {
        List resList = new ArrayList();
        try {
            // Patch ids are consumed from the list and queried in batches of at most 250
            do {
                int size = patchIds.size();
                logger.log(Level.INFO, "The resource list size for remaining : " + size);
                // Example: 600 ids run as batches of 250, 250 and 100.
                if (size > 250) {
                    size = 250;
                }
                logger.log(Level.INFO, "The resource list size for sub query : " + size);
                ArrayList<Long> patchesLongList = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    // Always takes the head, so ids are queried in list order and the list shrinks
                    // by size on each pass.
                    Long patchId = (Long) patchIds.get(0);
                    patchIds.remove(0);
                    patchesLongList.add(patchId);
                }
                Long[] patches = patchesLongList.toArray(new Long[0]);
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DeclinedAffPatchStatus"));
                Join mcJoin = new Join("DeclinedAffPatchStatus", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                selectQuery.addJoin(mcJoin);
                Join custJoin = new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                selectQuery.addJoin(custJoin);
                Criteria criteria = new Criteria(Column.getColumn("DeclinedAffPatchStatus", "STATUS_ID"), Integer.valueOf(201), QueryConstants.EQUAL);
                Criteria mccriteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL);
                Criteria patchcriteria = new Criteria(Column.getColumn("DeclinedAffPatchStatus", "PATCH_ID"), patches, QueryConstants.IN);
                Criteria custcriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                criteria = criteria.and(patchcriteria).and(mccriteria).and(custcriteria);
                selectQuery.addSelectColumn(Column.getColumn("DeclinedAffPatchStatus", "PATCH_ID"));
                selectQuery.addSelectColumn(Column.getColumn("DeclinedAffPatchStatus", "RESOURCE_ID"));
                selectQuery.setDistinct(Boolean.TRUE);
                selectQuery.setCriteria(criteria);
                RelationalAPI.getInstance().getSelectSQL(selectQuery);
                DataObject missingDO = SyMUtil.getPersistence().get(selectQuery);
                Iterator iterator = missingDO.getRows("DeclinedAffPatchStatus");
                while (iterator.hasNext()) {
                    Row missingRow = (Row) iterator.next();
                    Long resId = (Long) missingRow.get("RESOURCE_ID");
                    // A resource may match several patches or batches, so this check keeps each id
                    // once, in first-seen order.
                    if (!resList.contains(resId)) {
                        resList.add(resId);
                    }
                }
            } while (patchIds.size() > 0);
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return resList;
    }

    /**
     * True when at least one of the given patches has a declined-status row for a resource of this
     * customer within the current scope.
     */
    public boolean isDeclinedPatches(Long[] copyPatchList, Long customerID) {
        boolean isDeclinedPatches = Boolean.FALSE;
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        int count = 0;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DeclinedAffPatchStatus"));
            Join mcJoin = new Join("DeclinedAffPatchStatus", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(mcJoin);
            Join custJoin = new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(custJoin);
            Column editionColumn = Column.getColumn("DeclinedAffPatchStatus", "PATCH_ID").count();
            selectQuery.addSelectColumn(editionColumn);
            Criteria cri = new Criteria(Column.getColumn("DeclinedAffPatchStatus", "PATCH_ID"), copyPatchList, QueryConstants.IN);
            Criteria custcriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            cri = cri.and(custcriteria).and(SoMUtil.getInstance().getScopeCriteria());
            selectQuery.setCriteria(cri);
            List groupByCols = new ArrayList();
            groupByCols.add(Column.getColumn("DeclinedAffPatchStatus", "PATCH_ID"));
            GroupByClause gbc = new GroupByClause(groupByCols);
            selectQuery.setGroupByClause(gbc);
            conn = relapi.getConnection();
            DataSet ds = relapi.executeQuery(selectQuery, conn);
            // With GROUP BY PATCH_ID each row is one distinct patch, so count is the number of
            // listed patches with any such row. Only zero versus nonzero matters.
            while (ds.next()) {
                count++;
            }
            ds.close();
        } catch (Exception ee) {
            ee.printStackTrace();
        } finally {
            try {
                // The result is decided in finally, so rows counted before an exception still
                // yield true. A failure before any row yields false.
                if (count != 0) {
                    isDeclinedPatches = Boolean.TRUE;
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }
        return isDeclinedPatches;
    }

    /**
     * Deletes every row with this PARAM_NAME. Failures are printed and not rethrown.
     */
    public void deletePatchReportParam(String paramName) {
        try {
            Column col = Column.getColumn("PatchReportDetails", "PARAM_NAME");
            Criteria criteria = new Criteria(col, paramName, QueryConstants.EQUAL);
            DataAccess.delete("PatchReportDetails", criteria);
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Returns "" when no KB URL row matches this error code for the current product, or on any
     * error.
     */
    private String getfailureAppendStringFromErrorCode(int errorcode) {
        String appendString = "";
        try {
            Criteria errorCodeCrit = new Criteria(Column.getColumn("ErrorCodeToKBUrl", "ERROR_CODE"), errorcode, QueryConstants.EQUAL);
            Criteria productCodeCriteria = EMSProductUtil.constructProductCodeCriteria("ErrorCodeToKBUrl", "PRODUCT_CODE");
            DataObject dataObject = SyMUtil.getPersistence().get("ErrorCodeToKBUrl", errorCodeCrit.and(productCodeCriteria));
            Row errorCodeRow;
            if (!dataObject.isEmpty()) {
                errorCodeRow = dataObject.getFirstRow("ErrorCodeToKBUrl");
                if (errorCodeRow != null) {
                    appendString = (String) errorCodeRow.get("KB_URL");
                    appendString = UrlReplacementUtil.replaceUrlAndAppendTrackCode(appendString);
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return appendString;
    }

    /**
     * customerID is set only outside MSP mode. The caller's props are copied afterwards, so a
     * caller key of the same name replaces it. Keys must be Strings, otherwise the cast fails and
     * no task is scheduled.
     */
    public void executeAsAsynTask(Properties props) {
        try {
            String taskClassName = "com.me.uems.patch_mgmt.task.AsynPatchTask";
            Properties taskProps = new Properties();
            Boolean isMsp = CustomerInfoUtil.getInstance().isMSP();
            if (!isMsp) {
                Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                if (customerId != null) {
                    taskProps.put("customerID", customerId);
                }
            }
            if (props != null && !props.isEmpty()) {
                Enumeration keys = props.keys();
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    taskProps.put(key, props.get(key));
                }
            }
            HashMap taskInfoMap = new HashMap();
            taskInfoMap.put("schedulerTime", System.currentTimeMillis());
            ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(taskClassName, taskInfoMap, taskProps, "asynchThreadPool");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void populatePdf(HttpServletRequest request, Document document) throws Exception {
        DCPdfDocument pdfDocument = new DCPdfDocument(document);
        final DCPdfImageSection imageSection = new DCPdfImageSection();
        final ByteArrayOutputStream imgStream = SYMReportUtil.getAllManagedSysChart("Bar3D", request, 300, 500);
        imageSection.imageByteArrayStream = imgStream;
        imageSection.horizontalAlignment = 1;
        imageSection.verticalAlignment = 5;
        imageSection.imageScalePercentage = 50f;
        pdfDocument.addImage(imageSection);
        Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
        pdfDocument.setThemeColorValue(request, userID);
    }

    /**
     * Falls back to 1 when no row exists or the stored value is not an integer. That failure is
     * logged only at INFO.
     */
    public int getPatchDefaultLanguageId() {
        int languageId = 1;
        try {
            Column col = Column.getColumn("PatchDBDetails", "PARAM_NAME");
            Criteria criteria = new Criteria(col, "PATCH_VIEW_LANGUAGE", QueryConstants.EQUAL, false);
            DataObject dataObj = SyMUtil.getPersistence().get("PatchDBDetails", criteria);
            if (!dataObj.isEmpty()) {
                Row row = dataObj.getFirstRow("PatchDBDetails");
                languageId = Integer.parseInt((String) row.get("PARAM_VALUE"));
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "getPatchDefaultLanguageId method throws Exception ::" + ex);
        }
        return languageId;
    }

    /**
     * Users come as a comma-separated id list, and empty parts are skipped, so "5,,7" notifies 5
     * and 7. A non-numeric id or a null emailObject ends in the logged warning and nothing is
     * sent.
     */
    public void sendMobileNotification(Properties emailObject) {
        JSONObject messageObject = new JSONObject();
        JSONObject customPayLoad = new JSONObject();
        try {
            logger.log(Level.INFO, "PatchCleanUp-Entered SendMobileNotification");
            String pushNotifyUsers = DCPushNotificationUtil.getInstance().getPushNotifyUsersByModuleName("PatchStoreCleanup_PushNotification");
            if (StringUtils.isNotEmpty(pushNotifyUsers)) {
                List<Long> userIdList = Stream.of(pushNotifyUsers.split(",")).filter(StringUtils::isNotEmpty).map(Long::parseLong).collect(Collectors.toList());
                String title = "Patch database size limit has exceeded";
                if (emailObject.containsKey("RemoteOffice") && StringUtils.isNotEmpty(emailObject.getProperty("RemoteOffice")))
                    title = new StringBuilder(title).append(" for ").append(emailObject.getProperty("RemoteOffice")).toString();
                messageObject.put("title", title);
                // A missing LimitSpecified or CurrentSize prints as "null" in the message.
                String message = "Limit Specified:" + emailObject.get("LimitSpecified") + " Current Size:" + emailObject.get("CurrentSize");
                messageObject.put("message", message);
                customPayLoad.put("n_type", "prod");
                customPayLoad.put("moduleId", 5);
                PushNotificationUtil.getInstance().sendPushNotification(userIdList, messageObject, customPayLoad);
            } else {
                logger.log(Level.INFO, "PatchCleanUp-Empty PushNotify Users");
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "sendMobileNotification - Exception in sending mobile Notification ", e);
        }
    }

    /**
     * A unit is used only when the value is strictly above one of it. 1024 bytes gives k = 1.0 and
     * falls through to "1024 Bytes", 1536 gives "1.5 KB", and 3221225472 gives "3 GB".
     */
    public String byteCountToDisplaySize(long size) {
        String hrSize = "";
        double k = size / 1024.0;
        double m = size / 1048576.0;
        double g = size / 1073741824.0;
        // "#.##" keeps at most two decimals with no grouping, and the separator is forced to '.'
        // whatever the default locale.
        DecimalFormat dec = new DecimalFormat("#.##");
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        dec.setDecimalFormatSymbols(dfs);
        if (g > 1) {
            hrSize = dec.format(g).concat(" GB");
        } else if (m > 1) {
            hrSize = dec.format(m).concat(" MB");
        } else if (k > 1) {
            hrSize = dec.format(k).concat(" KB");
        } else if (size >= 1) {
            hrSize = dec.format(size).concat(" Bytes");
        } else {
            // Sizes of 0 or negative show as "0 KB".
            hrSize = "0 KB";
        }
        return hrSize;
    }

    /**
     * A 0 from the inventory lookup triggers the OS-name fallback. 0 is also returned when nothing
     * matches or an exception occurs.
     */
    public int getPlatFormIdForResource(Long resourceId) {
        int platFormId = 0;
        try {
            platFormId = InvDBUtil.getOSType(resourceId);
            if (platFormId == 0) {
                Hashtable resourceDetails = getOSDetails(resourceId);
                if (resourceDetails.get("OperatingSystem") != null) {
                    String osName = (String) resourceDetails.get("OperatingSystem");
                    osName = osName.toLowerCase();
                    // Windows and Mac are substring matches on the lowercased name. The flavor
                    // check needs the whole lowercased name to equal one of the FLAVOR_NAMES
                    // values exactly.
                    if (osName.contains("windows")) {
                        platFormId = 1;
                    } else if (osName.contains("mac")) {
                        platFormId = 2;
                    } else if (PatchConstants.FLAVOR_NAMES.values().contains(osName)){
                        platFormId = 3;
                    }
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return platFormId;
    }

    /**
     * Does nothing on SAS. The message is hidden first and shown again only when no update time is
     * stored, or when it is older than 10 days while the scheduler is disabled.
     */
    public void checkToShowSyncNowMsg() {
        if (!CustomerInfoUtil.isSAS()) {
            String latestDbUpdatedTimeStr = getPatchReportParameter("LATEST_DB_UPDATED_TIME");
            MessageProvider.getInstance().hideMessage("PATCH_DB_OLD_SYNC_NOW");
            if (latestDbUpdatedTimeStr == null || latestDbUpdatedTimeStr.trim().equalsIgnoreCase("")) {
                MessageProvider.getInstance().unhideMessage("PATCH_DB_OLD_SYNC_NOW");
            } else {
                // A non-numeric stored value throws NumberFormatException out of this method after
                // the message has already been hidden.
                Long latestDbUpdatedTime = Long.valueOf(latestDbUpdatedTimeStr);
                if (latestDbUpdatedTime < SyMUtil.getInstance().getImmediateTimeOlderThanGivenDays(10L)) {
                    boolean isAutoUpdateDBSchedulerDisable = ApiFactoryProvider.getSchedulerAPI().isSchedulerDisabled("AutoUpdateDBScheduler");
                    if (isAutoUpdateDBSchedulerDisable) {
                        MessageProvider.getInstance().unhideMessage("PATCH_DB_OLD_SYNC_NOW");
                    }
                }
            }
        }
    }

    /**
     * Keeps Windows and Mac computers, and Linux ones only when the flavor is in LINUX_FLAVORS and
     * the architecture is in LINUX_AMD. Any query using this criteria must join Computer and
     * OSFamily.
     */
    public Criteria setLinuxCriteria(Criteria criteria) {
        Criteria windowsCri = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), 1, QueryConstants.EQUAL);
        Criteria macCri = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), 2, QueryConstants.EQUAL);
        Criteria linuxCri = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), 3, QueryConstants.EQUAL);
        Criteria ubuntuCri = new Criteria(Column.getColumn("OSFamily", "OSFLAVOR_ID"), PatchConstants.LINUX_FLAVORS, QueryConstants.IN);
        Criteria archCrit = new Criteria(Column.getColumn("Computer", "PROCESSOR_ARCHITECTURE"), ConfigConstants.LINUX_AMD, QueryConstants.IN);
        // A null criteria yields the platform filter alone. Otherwise the filter is ANDed onto the
        // caller's criteria.
        if (criteria == null) {
            criteria = windowsCri.or(macCri).or(linuxCri.and(ubuntuCri).and(archCrit));
        } else {
            criteria = criteria.and(windowsCri.or(macCri).or(linuxCri.and(ubuntuCri).and(archCrit)));
        }
        return criteria;

    }

    /**
     * Returns null both when no row exists and on any failure, so callers cannot tell the two
     * apart.
     */
    public static String getPatchCrawlerParameter(String paramKey) {
        try {
            Column col = Column.getColumn("PatchCrawlerParams", "PARAM_NAME");
            Criteria criteria = new Criteria(col, paramKey, QueryConstants.EQUAL, false);
            DataObject crawlerDO = DataAccess.get("PatchCrawlerParams", criteria);
            if (crawlerDO.isEmpty()) {
                return null;
            }
            Row crawlerRow = crawlerDO.getFirstRow("PatchCrawlerParams");
            String paramValue = (String) crawlerRow.get("PARAM_VALUE");
            return paramValue;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception while retrieving SyM Parameter:" + paramKey + " from DB.", ex);
            return null;
        }
    }

    /**
     * A stored null PARAM_VALUE also gives defaultValue.
     */
    public static String getPatchCrawlerParameter(String paramKey, String defaultValue) {
        String value = PatchUtil.getPatchCrawlerParameter(paramKey);
        return value == null ? defaultValue : value;
    }

    /**
     * Selects computers with managed status 61 whose deployment status is 206 or 207, or whose
     * reboot flag is set. The left join lets computers without a reboot row match on deployment
     * status alone. The inner join drops computers without a deployment status row.
     */
    private List getAllDeploymentIncompleteResources() {
        List resList = new ArrayList();
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ManagedComputer"));
            Join j1 = new Join("ManagedComputer", "ResourceDeploymentStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
            Join j2 = new Join("ManagedComputer", "ResourceToRebootDetails", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);
            Criteria crit1 = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL);
            Criteria failed_criteria = new Criteria(Column.getColumn("ResourceDeploymentStatus", "DEPLOY_STATUS_ID"), Integer.valueOf(206), QueryConstants.EQUAL);
            Criteria pending_criteria = new Criteria(Column.getColumn("ResourceDeploymentStatus", "DEPLOY_STATUS_ID"), Integer.valueOf(207), QueryConstants.EQUAL);
            Criteria crit3 = new Criteria(Column.getColumn("ResourceToRebootDetails", "REBOOT_REQ_STATUS"), true, QueryConstants.EQUAL);
            sq.addJoin(j1);
            sq.addJoin(j2);
            sq.setCriteria(crit1.and((failed_criteria.or(pending_criteria)).or(crit3)));
            sq.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
            DataObject resDO = SyMUtil.getPersistence().get(sq);
            // An empty result or an exception leaves the empty list, never null.
            if (!resDO.isEmpty()) {
            resList = EPMPatchUtil.getInstance().getColumnValuesAsList(resDO, "ManagedComputer", "RESOURCE_ID");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resList;
    }

    public void updateResDepStatus() {
        try {

            List resourceList = getAllDeploymentIncompleteResources();

            PatchConfigUtil configUtil = new PatchConfigUtil();
            // Process the resources in batches of at most 250
            do {
            int size = resourceList.size();
            if(size > 250){
                size = 250;
            }
            ArrayList<Long> tempLongList = new ArrayList<Long>();
            for (int i = 0; i < size; i++) {
                // Taking from the head of the list consumes it, so the do-while ends once every id
                // has been moved into a batch. For example, 600 ids run as batches of 250, 250 and
                // 100.
                tempLongList.add((Long) resourceList.get(0));
                resourceList.remove(0);
            }

            Long[] tempList = tempLongList.toArray(new Long[0]);
            ArrayList failedResList = configUtil.getPatchFailedResources(tempList);
            // The whole batch is read in one fetch. Each resource's row is then picked out of that
            // object in memory.
            Criteria crit = new Criteria(Column.getColumn("ResourceDeploymentStatus", "RESOURCE_ID"), tempList, QueryConstants.IN); //No I18N
            DataObject resDeployStatusDO = SyMUtil.getPersistence().get("ResourceDeploymentStatus", crit); //No I18N
            if(!resDeployStatusDO.isEmpty()){
                // Every resource in the batch gets the same default state unless it appears in the
                // failed list for this batch.
                for (int i = 0; i < tempList.length; i++) {
                    int depStatus = 208; //No I18N
                    int status = 5;
                    if(failedResList.contains(tempList[i])){
                        depStatus = 206;
                        status = 0;
                    }
                    Criteria crit1 = new Criteria(Column.getColumn("ResourceDeploymentStatus", "RESOURCE_ID"), tempList[i], QueryConstants.EQUAL); //No I18N
                    Iterator rows = resDeployStatusDO.getRows("ResourceDeploymentStatus", crit1); //No I18N
                    Row resourceDeployRow = null;
                    if (rows.hasNext()) {
                        resourceDeployRow = (Row) rows.next();
                    } else {
                        continue;
                    }
                    resourceDeployRow.set("RESOURCE_ID", tempList[i]); //No I18N
                    resourceDeployRow.set("DEPLOY_STATUS", status); //No I18N;
                    resourceDeployRow.set("DEPLOY_STATUS_ID", depStatus); //No I18N;
                     resourceDeployRow.set("DB_UPDATED_TIME", System.currentTimeMillis());//No I18N
                    resDeployStatusDO.updateRow(resourceDeployRow); //No I18N
                }
                // Persist once per batch and refresh failed counts only for batches whose fetch
                // returned rows.
                SyMUtil.getPersistence().update(resDeployStatusDO); //No I18N
                ArrayList resList = new ArrayList(Arrays.asList(tempList));
                updateResourceFailedPatchCount(resList);
            }
            }while(resourceList.size() > 0);
            // This runs once, after all batches have been written.
            String updateTimeSQL = SQLProvider.getInstance().getSQLString(15010, null);
            RelationalAPI.getInstance().execute(updateTimeSQL);

        } catch (Exception e) {
            logger.warning("Trying to update value for last_patched_time as null in InstallPatchStatus");
            e.printStackTrace();
        }
    }

    /**
     * True only for a TASK_ID whose row has TYPE 4 and TASKNAME exactly "ScanDevice". A missing
     * row or any exception gives false.
     */
    public boolean isScanTask(Long taskId) {
        Row r;

        try {

            SelectQuery sq = new SelectQueryImpl(Table.getTable("TaskDetails"));
            Criteria crit = new Criteria(Column.getColumn("TaskDetails", "TASK_ID"), (Object) taskId, QueryConstants.EQUAL);
            sq.addSelectColumn(Column.getColumn(null, "*"));
            sq.setCriteria(crit);
            DataObject dobj = SyMUtil.getPersistence().get(sq);
            if (dobj.isEmpty()) {
                return false;
            } else {
                r = dobj.getFirstRow("TaskDetails");
                Integer type = (Integer) r.get("TYPE");
                String taskName = (String) r.get("TASKNAME");
                // A null TYPE or TASKNAME throws here and ends in the catch, which returns false.
                if (type == 4 && taskName.equals("ScanDevice")) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
            logger.info(e.getMessage());
        }
        return false;
    }

    public static Object getMaxOfValue(SelectQuery query, String tableName, String columnName, Criteria criteria) throws Exception {
        String sourceMethod = "getMaxOfValue";
        // This changes the caller's query: it adds the MAXIMUM column and, when criteria is given,
        // replaces any criteria already set.
        Column selCol = new Column(tableName, columnName);
        selCol = selCol.maximum();
        selCol.setColumnAlias("MAXIMUM");
        query.addSelectColumn(selCol);
        if (criteria != null) {
            query.setCriteria(criteria);
        }
        Object resultVal = null;
        try {
            DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(query);
            // If several rows come back, the last value wins. If none come back, the method
            // returns null.
            while (ds.next()) {
                resultVal = ds.getValue("MAXIMUM");
            }
            return resultVal;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Returns the stored value, or null when no row matches or the lookup fails.
     */
    public static String getCrawlerParam(String paramKey){
        try {
            Column col = Column.getColumn("CrawlerParams", "PARAM_NAME");
            Criteria criteria = new Criteria(col, paramKey, QueryConstants.EQUAL, false);
            DataObject sharefolderDO = DataAccess.get("CrawlerParams", criteria);
            if (sharefolderDO.isEmpty()) {
                return null;
            }
            Row sfrow = sharefolderDO.getFirstRow("CrawlerParams");
            String paramValue = (String) sfrow.get("PARAM_VALUE");
            return paramValue;
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while getting data from table - CrawlerParams");
            ex.printStackTrace();
        }
        return null;
    }

    public static void updateCrawlerParam(String paramName, String paramValue) {
        try {

            // The whole table is loaded and the row is found in memory. A missing name becomes a
            // new row, so one call both inserts and updates.
            DataObject crawlerParamsDO = DataAccess.get("CrawlerParams", (Criteria) null);
    
            // This uses the same fourth argument as getCrawlerParam, so the read and the write
            // match the same row for a given name.
            Criteria criteria = new Criteria(Column.getColumn("CrawlerParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL, false);
            Row crawlerParamRow = crawlerParamsDO.getRow("CrawlerParams", criteria);
            if (crawlerParamRow == null) {
            	crawlerParamRow = new Row("CrawlerParams");
            	crawlerParamRow.set("PARAM_NAME", paramName);
            	crawlerParamRow.set("PARAM_VALUE", paramValue);                
            	crawlerParamsDO.addRow(crawlerParamRow);
                logger.log(Level.FINER, "Parameter added in DB:- param name: " + paramName + "  param value: " + paramValue);
            } else {
            	crawlerParamRow.set("PARAM_VALUE", paramValue);  
                crawlerParamsDO.updateRow(crawlerParamRow);
                logger.log(Level.FINER, "Parameter updated in DB:- param name: " + paramName + "  param value: " + paramValue);
            }
            // The table write comes before the cache update, so a failed write throws past the
            // cache call and the cache is left unchanged.
            SyMUtil.getPersistence().update(crawlerParamsDO);
            addOrUpdateCrawlerParamsCache(paramName, paramValue);
            
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception while updating Parameter:" + paramName + " in DB.", ex);
        }
    }

    /**
     * The first row with the name is updated, or a new row is added when none exists.
     */
    public void setPatchDBParam(String paramName,String paramValue){
        try {
            Criteria criteria = new Criteria(Column.getColumn("PatchDBDetails", "PARAM_NAME"), paramName, QueryConstants.EQUAL);
            DataObject dataObject = SyMUtil.getPersistence().get("PatchDBDetails", criteria);
            if (!dataObject.isEmpty()) {
                Row r = dataObject.getFirstRow("PatchDBDetails");
                r.set("PARAM_VALUE", paramValue);
                dataObject.updateRow(r);
            } else {
                Row r = new Row("PatchDBDetails");
                r.set("PARAM_NAME", paramName);
                r.set("PARAM_VALUE", paramValue);
                dataObject.addRow(r);
            }
            SyMUtil.getPersistence().update(dataObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On SAS the XML is built in the calling thread. Otherwise the same work is queued to the
     * asynchThreadPool scheduler under operation type "102".
     */
    public void generateCpsXml(Long custId) {
        if (CustomerInfoUtil.isSAS()) {
            generateCpsXmlInAsyncThread(custId);
        } else {
            String taskClassName = "com.me.uems.patch_mgmt.task.AsynPatchTask";
            HashMap taskInfoMap = new HashMap();
            taskInfoMap.put("schedulerTime", System.currentTimeMillis());
            Properties taskProps = new Properties();
            taskProps.put("customerID", custId);
            taskProps.put("OPERATION_TYPE", "102");
            ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(taskClassName, taskInfoMap, taskProps, "asynchThreadPool");
        }
    }

    public void generateCpsXmlInAsyncThread(final Long custId) {
        try {
            // The file is produced only when the PATCH_APPROVAL setting is enabled for this
            // customer. Otherwise the method does nothing.
            boolean isManualApprovedEnabled = isgeneralPatchSettingsEnabled(custId, "PATCH_APPROVAL");
            if (isManualApprovedEnabled) {
                String fileName = "approved-patches.xml";
                String clientdatadir = DCMetaDataUtil.getInstance().getClientDataDir(custId);
                String fileNameAbsolute = clientdatadir + File.separator + fileName;
                SelectQuery sq = new SelectQueryImpl(Table.getTable("CustomerPatchStatus"));
                sq.addSelectColumn(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"));
                sq.addSelectColumn(Column.getColumn("CustomerPatchStatus", "PATCH_ID"));
                sq.addSelectColumn(Column.getColumn("CustomerPatchStatus", "UPDATED_TIME"));
                Criteria crit = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), (Object) 211, QueryConstants.EQUAL); //No I18N
                crit = crit.and(new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), custId, QueryConstants.EQUAL));
                sq.setCriteria(crit);
                DataObject dobj = SyMUtil.getPersistence().get(sq);
                Iterator rowIterator = dobj.getRows("CustomerPatchStatus");
                // Store the updated time in seconds instead of milliseconds
                while(rowIterator.hasNext()){
                	Row row = (Row) rowIterator.next();
                	Long timeInms = (Long) row.get("UPDATED_TIME");
                	// Only the in-memory rows are changed to seconds, and integer division drops
                	// the remainder: 5500 ms becomes 5. The object is never written back, so the
                	// stored column keeps milliseconds.
                	row.set("UPDATED_TIME",(timeInms/1000));
                	dobj.updateRow(row);
                }
                DCMetaDataUtil.getInstance().generateXML(dobj, fileNameAbsolute);
                    DCMetaDataUtil.getInstance().generateCompressedFileIfNeeded(fileNameAbsolute);
                String directory = "client-data" + File.separator + custId;
                DCMetaDataUtil metaDataUtil = DCMetaDataUtil.getInstance();
                metaDataUtil.addOrUpdateCustomerMeta("approved-patches", custId);
                metaDataUtil.generateCustomerMetaData(custId);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Unable to generate approvedpatches.xml");
            e.printStackTrace();
        }
    }

    public void updateMetaData(String mode, Long customerID) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedDomain"));
        query.addJoin(new Join("ManagedDomain", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(new Column("Resource", "DOMAIN_NETBIOS_NAME"));
        Criteria criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), (Object) customerID, QueryConstants.EQUAL);
        query.setCriteria(criteria);
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        try {
            conn = relapi.getConnection();
            DataSet dataSet = relapi.executeQuery(query, conn);
            while (dataSet.next()) {
                // Index 1 is DOMAIN_NETBIOS_NAME, the only selected column.
                String domain = (String) dataSet.getValue(1);
                DCMetaDataUtil.getInstance().addOrUpdateMetaData(mode, customerID, domain);
            }
            dataSet.close();
        } catch (Exception ex) {
            logger.log(java.util.logging.Level.WARNING, "Exception while setting meta data params", ex);
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
                // This runs in finally, so metadata for the mode is generated even when the domain
                // query failed or returned no rows.
                DCMetaDataUtil.getInstance().generateMetaData(customerID, true, new String[]{mode}, "PATCH");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void generateCollnPatchVersionXML(Long customerId){
	    try{
	        if(customerId != null) {
	            String fileName = "collnpatchversion.xml";
	            String clientdatadir = DCMetaDataUtil.getInstance().getClientDataDir(customerId);
	             String directory = "client-data" + File.separator + customerId; //NOI18N
	            SelectQuery sq = new SelectQueryImpl(Table.getTable("CollnPatchVersion"));
	            Join join1 = new Join("CollnPatchVersion", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
	            sq.addJoin(join1);
	            Join join2 = new Join("Collection", "CollnToCustomerRel", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
	            sq.addJoin(join2);
	            Criteria crit = new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
	            sq.setCriteria(crit);
	            sq.addSelectColumn(Column.getColumn("CollnPatchVersion", "*"));
	            DataObject collPatchVersionDO = SyMUtil.getPersistence().get(sq);
	            // With no collection rows for the customer, the version data is removed and no XML
	            // is written, so no stale file stays behind.
	            if (collPatchVersionDO.isEmpty()) {
	                new PatchConfigUtil().deleteCollnVersionDataIfReq(customerId);
	                return;
	            }
	            String fileNameAbsolute = clientdatadir + File.separator + fileName;
	            // The old file is removed first, so the generated XML starts from a fresh file.
	            File f = new File(fileNameAbsolute);
	            if (f.exists()) {
	                f.delete();
	            }
	            DCMetaDataUtil metaDataUtil = DCMetaDataUtil.getInstance();
	            metaDataUtil.generateXML(collPatchVersionDO, fileNameAbsolute);
	            metaDataUtil.addOrUpdateMasterRepository("collnpatchversion", directory, fileName, DCMetaDataUtil.DS_GLOBAL_DATA, customerId); // NOI18N
	            metaDataUtil.generateMasterMetaData(customerId);
	        } else {
	            // A null customer id goes straight to the cleanup call with null and writes no
	            // file.
	            new PatchConfigUtil().deleteCollnVersionDataIfReq(null);
	        }
	    }catch (Exception e) {
	        e.printStackTrace();
	    }
	    
    }

    public void deleteCollnPatchVersionXML(Long customerId){
	    try {
	        // A null customer id does nothing.
	        if(customerId!=null){
	        String fileName = "collnpatchversion.xml";
	        String clientdatadir = DCMetaDataUtil.getInstance().getClientDataDir(customerId);
	        String fileNameAbsolute = clientdatadir + File.separator + fileName;
	        File file = new File(fileNameAbsolute);
	        if (file.exists()) {
	            file.delete();
	        }
	        // This delete matches on the file name alone, not on the customer.
	        Criteria crit = new Criteria(Column.getColumn("MasterRepository", "REPOSITORY_FILE_NAME"), fileName,QueryConstants.EQUAL);			
	        SyMUtil.getPersistence().delete(crit);                    
	        DCMetaDataUtil.getInstance().generateMasterMetaData(customerId);
	    }
	    }catch (Exception e) {
	        e.printStackTrace();
	    }
    }

    public HashMap getPatchCountHash(Long loginID, Long customerID) {
        HashMap countMap = new HashMap();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ScopePatchReports"));
            selectQuery.addJoin(new Join("ScopePatchReports", "TechnicianScopeRel", new String[]{"SUMMARY_SCOPE_ID"}, new String[]{"SUMMARY_SCOPE_ID"}, Join.INNER_JOIN));
            Criteria techCriteria = new Criteria(Column.getColumn("TechnicianScopeRel", "TECH_ID"), loginID, QueryConstants.EQUAL);
            selectQuery.addSelectColumn(Column.getColumn("ScopePatchReports", "*"));
            Criteria criteria = techCriteria;
            boolean isAllMgdTech = DCCoreUserHandler.isUserManagingAllComputers(loginID);
            // An MSP technician who manages all computers is further limited to the customer's
            // summary scope. Other technicians are filtered by TECH_ID alone.
            if (CustomerInfoUtil.getInstance().isMSP() && isAllMgdTech) {
                Criteria custCriteria = new Criteria(Column.getColumn("TechnicianScopeRel", "SUMMARY_SCOPE_ID"), getSummaryScopeIdForCustomer(customerID), QueryConstants.EQUAL);
                criteria = criteria.and(custCriteria);
            }
            selectQuery.setCriteria(criteria);
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                // Only the first matching row is used. With no rows, or on error, the map is
                // empty.
                Row row = dataObject.getFirstRow("ScopePatchReports");
                countMap.put("missingCount", (Integer) row.get("MISSING_PATCHES"));
                countMap.put("installedCount", (Integer) row.get("INSTALLED_PATCHES"));
                countMap.put("applicableCount", (Integer) row.get("APPLICABLE_PATCHES"));
                countMap.put("allSysCount", (Integer) row.get("TOTAL_SYSTEMS"));
                countMap.put("highlyVulCount", (Integer) row.get("HIGHLY_VULNERABLE_COUNT"));
                countMap.put("vulCount", (Integer) row.get("MODERATE_VULNERABLE_COUNT"));
                countMap.put("healthyCount", (Integer) row.get("HEALTHY_COUNT"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return countMap;
    }

    public HashMap getSuppPatchCountHash() {
        HashMap countMap = new HashMap();
        try {
            // Only these two names are read, and values stay strings. A name with no row is absent
            // from the map.
            Criteria criteria = new Criteria(Column.getColumn("PatchReportDetails", "PARAM_NAME"), (Object[]) new String[]{"NEW_PATCHES_COUNT", "ALL_PATCHES_COUNT"}, QueryConstants.IN);
            DataObject dataObject = DataAccess.get("PatchReportDetails", criteria);
            if (!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("PatchReportDetails");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    countMap.put((String) row.get("PARAM_NAME"), (String) row.get("PARAM_VALUE"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return countMap;
    }

    public JSONObject convertPatchStringToJSONObject(String strXML) throws Exception
    {
        String sourceMethod = "convertPatchStringToJSONObject";
        SyMLogger.debug(logger, sourceClass, sourceMethod, "Entered the function!!");
        try{
            // Null input is rejected with a plain Exception before parsing. A parse failure is
            // rethrown as JSONException.
            if(strXML == null){
                SyMLogger.warning(logger, sourceClass, sourceMethod, "Converted PatchData is null!!");
                throw new Exception("Converted InputSource is null!!");
            }
            JSONObject patchData = new JSONObject(strXML);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Successfully converted the PatchData to JSONObject.");
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Leaving the function!!");
            return patchData;
        }
        catch(JSONException exp){
            SyMLogger.warning(logger, sourceClass, sourceMethod, "JSONException while converting data to JSONObject.");
            throw exp;
        }
        catch(Exception exp){
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while converting data to JSONObject. ", exp);
            throw exp;
        }
    }

    public Properties convertDOToProps(DataObject dataObject)
    {
        String sourceMethod = "convertDOToProps";
        Properties props = new Properties();
        try
        {
            Iterator iter = dataObject.getRows("AgentParams");
            while(iter.hasNext())
            {
                Row paramsRow = (Row)iter.next();
                String key = (String) paramsRow.get("PARAM_NAME");
                String value = (String) paramsRow.get("PARAM_VALUE");
                // A null name or value makes Properties.put throw NullPointerException. The catch
                // handles only DataAccessException, so that error reaches the caller.
                props.put(key, value);
            }
        }
        catch(DataAccessException ex)
        {
            SyMLogger.error(logger, sourceClass, sourceMethod,
                    "Exception while converting agent-params-data to props", ex);
        }
        return props;
    }

    public Long[] getLongArrayFromDO(DataObject dataObject, String tableName, String columnName ){
        Long[] valueArray = null;
        try{
            List valueList = new ArrayList(); 
            Iterator iterator = dataObject.getRows(tableName);
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                // The row check guards against null rows from the iterator. A null cell value is
                // still added.
                if(row != null){
                    valueList.add((Long) row.get(columnName));
                }
            }
            // When there are no rows this returns null, not an empty array. Null column values are
            // kept as null entries.
            if(valueList != null && valueList.size() > 0){
               valueArray = (Long[])valueList.toArray(new Long[0]);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return valueArray;
    }

    public List<Long> getMSPCustomersMappedToTechnician(Long userID) throws SQLException, QueryConstructionException {

        List<Long> custIDs = new ArrayList<Long>();
        // The customer filter is switched off so that mappings from every customer are visible.
        // Line 88 switches it back on after the query.
        CustomerInfoThreadLocal.setSkipCustomerFilter(String.valueOf(true));
        SelectQuery query = new SelectQueryImpl(new Table("LoginUserCustomerMapping"));
        query.addJoin(new Join("LoginUserCustomerMapping", "AaaLogin", new String[] { "DC_USER_ID" },
                new String[] { "USER_ID" }, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("LoginUserCustomerMapping", "CUSTOMER_ID"));
        query.addSelectColumn(Column.getColumn("LoginUserCustomerMapping", "DC_USER_ID"));

        // A null userID adds no criteria, so mappings for all users are returned, and a customer
        // mapped to several users can appear more than once.
        if (userID != null) {
            Criteria techIDCriteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userID, QueryConstants.EQUAL);
            query.setCriteria(techIDCriteria);
        }

        // Query failures are only logged, so callers get an empty or partial list rather than an
        // exception.
        try {
            String queryString = RelationalAPI.getInstance().getSelectSQL(query);
            logger.log(Level.INFO, queryString);
            DataObject dataObject = DataAccess.get(query);

            if ((dataObject != null) && !(dataObject.isEmpty())) {
                Iterator<Row> iterator = dataObject.getRows("LoginUserCustomerMapping");
                while (iterator.hasNext()) {
                    custIDs.add((Long) iterator.next().get("CUSTOMER_ID"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while getting customers mapped ot technician..", e);
        }
        CustomerInfoThreadLocal.setSkipCustomerFilter(String.valueOf(false));
        logger.log(Level.INFO, "This is the list of technicians: " + custIDs.toString());
        return custIDs;
    }

    /**
     * This collects the distinct CUSTOMER_ID values for the given resources. On failure, whatever
     * was read so far is returned.
     */
    public ArrayList getCustomerIDListForResources(Long[] resourceIDs) {
        ArrayList customerList = new ArrayList();

        Connection conn = null;
        DataSet ds = null;

        try {

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
            Criteria criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceIDs, QueryConstants.IN);

            Column column = new Column("Resource", "CUSTOMER_ID");
            column = column.distinct();

            selectQuery.addSelectColumn(column);
            selectQuery.setCriteria(criteria);

            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(selectQuery, conn);

            while (ds.next()) {
                customerList.add((Long) ds.getValue(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The connection and the dataset are closed whether or not the query succeeded.
            try {
                if (conn != null) {
                    conn.close();
                }
                if (ds != null) {
                    ds.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return customerList;
    }

    public DataObject getManagedComputerDOForTech(Long techID, Long customerID, Boolean isMSP) {

        // This empty object is what the caller gets if anything below throws, including a null
        // isMSP failing on unboxing.
        DataObject dataObject = new WritableDataObject();

        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
            selectQuery.addSelectColumn(new Column(null, "*"));

            Criteria scopeCriteria = SoMUtil.getInstance().getScopeCriteria();

            Criteria platformCrit = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), new Integer[] {
                    Integer.valueOf(2), Integer.valueOf(1) }, QueryConstants.IN);
            Criteria linuxCrit = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), Integer.valueOf(3),
                    QueryConstants.EQUAL);

            Criteria archCrit = new Criteria(Column.getColumn("Computer", "PROCESSOR_ARCHITECTURE"),
                    ConfigConstants.LINUX_AMD, QueryConstants.IN);

            linuxCrit = linuxCrit
                    .and(new Criteria(Column.getColumn("OSFamily", "OSFLAVOR_ID"), PatchConstants.LINUX_FLAVORS,
                            QueryConstants.IN)).and(archCrit);
            // Platforms 1 and 2 are taken as they are. Platform 3 is only kept when both its OS
            // flavor and its processor architecture also match.
            platformCrit = platformCrit.or(linuxCrit);

            Join compJoin = new Join("ManagedComputer", "Computer", new String[] { "RESOURCE_ID" },
                    new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN);
            Join osFamilyJoin = new Join("Computer", "OSFamily", new String[] { "OSFAMILY_ID" },
                    new String[] { "OSFAMILY_ID" }, Join.LEFT_JOIN);
            selectQuery.addJoin(compJoin);
            selectQuery.addJoin(osFamilyJoin);

            Criteria extraCriteria = null;
            if (isMSP) {
                Join resourceJoin = new Join("ManagedComputer", "Resource", new String[] { "RESOURCE_ID" },
                        new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
                selectQuery.addJoin(resourceJoin);
                if (customerID != null) {
                    Criteria custCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID,
                            QueryConstants.EQUAL);
                    extraCriteria = custCriteria;
                }
            }

            // The UserResourceMapping join and the LOGIN_ID filter are only added for a technician
            // who does not manage all computers.
            if (!DCCoreUserHandler.isUserManagingAllComputers(techID)) {
                Join urmJoin = new Join("ManagedComputer", "UserResourceMapping", new String[] { "RESOURCE_ID" },
                        new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
                Criteria techCrit = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), techID,
                        QueryConstants.EQUAL);
                selectQuery.addJoin(urmJoin);
                extraCriteria = techCrit;
            }

            if (extraCriteria != null) {
                scopeCriteria = scopeCriteria.and(extraCriteria);
            }

            // Scope, the optional customer or technician filter and the platform filter are ANDed
            // together.
            scopeCriteria = scopeCriteria.and(platformCrit);
            selectQuery.setCriteria(scopeCriteria);

            dataObject = SyMUtil.getPersistence().get(selectQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataObject;
    }

    public Integer getManagedConputerCountForTech(Long techID, Long custID, Boolean isMSP) {
        Integer count = 0;
        try {
            DataObject managedDO = this.getManagedComputerDOForTech(techID, custID, isMSP);

            if ((managedDO != null) && !(managedDO.isEmpty())) {
                // The size is read only when it is not -1, so an empty result, a failed query or a
                // -1 size all give 0.
                if (managedDO.size("ManagedComputer") != -1) {
                    count = managedDO.size("ManagedComputer");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    public String getDeletePatchesXMLPath(int platformID, int flavorID) {
        String clientdatadir = DCMetaDataUtil.getInstance().getClientDataDir();
        String deletedPatchXMLFile = clientdatadir + File.separator + "patch-resources" + File.separator + "windows"
                + File.separator;
        // 3 maps to the linux folder, 2 to mac, and any other value to windows. The path ends with
        // a separator so callers can append a folder name directly, e.g.
        // <clientdata>/patch-resources/linux/.
        if (platformID == 3) {
            deletedPatchXMLFile = clientdatadir + File.separator + "patch-resources" + File.separator + "linux"
                    + File.separator;
        } else if (platformID == 2) {
            deletedPatchXMLFile = clientdatadir + File.separator + "patch-resources" + File.separator + "mac"
                    + File.separator;
        }
        return deletedPatchXMLFile;
    }

    public boolean deletedPatchesXMLGenerator(int platformId, int flavorID) {
        try {
            CustomerInfoUtil.getInstance().getCustomerId();
            String clientdatadir = DCMetaDataUtil.getInstance().getClientDataDir();
            Criteria platformCri = EPMCriteriaProvider.getInstance().getPlatformCri(platformId);
            DataObject dobj = EPMDataProvider.getInstance().getDeletedPatchesDO(platformCri);
            String platformFolder = this.getDeletePatchesXMLPath(platformId, flavorID);
            String deletedPatchXMLFolder = platformFolder + "deleted-patches";
            String deletedPatchXMLFile = deletedPatchXMLFolder + File.separator + "deleted-patches.xml";
            DCMetaDataUtil.getInstance().generateXML(dobj, deletedPatchXMLFile);

            // The Linux dependency XML is written into the same deleted-patches folder before
            // zipping, so it ends up inside the archive.
            if (platformId == 3) {
                DataObject linuxDepDO = EPMDataProvider.getInstance().getDepDeletedPatchesDO(null);
                String depDeletedPatchXMLFile = clientdatadir + File.separator + "patch-resources" + File.separator
                        + "linux" + File.separator + "deleted-patches" + File.separator + "deleted-dep-packages.xml";
                DCMetaDataUtil.getInstance().generateXML(linuxDepDO, depDeletedPatchXMLFile);
            }

            // The whole folder is zipped next to itself as deleted-patches.zip.
            Boolean status = new ScanXmlGenerator().archiveCompleteDirToZip(deletedPatchXMLFolder, deletedPatchXMLFolder
                    + ".zip");
            if (status) {
                if (platformId == 1) {
                    DCMetaDataUtil.getInstance().addOrUpdateMasterRepositoryForAllCustomers("windows-deleted-patches",
                            "client-data" + File.separator + "patch-resources" + File.separator + "windows",
                            "deleted-patches.zip", 300);
                } else if (platformId == 2) {
                    DCMetaDataUtil.getInstance().addOrUpdateMasterRepositoryForAllCustomers("mac-deleted-patches",
                            "client-data" + File.separator + "patch-resources" + File.separator + "mac",
                            "deleted-patches.zip", 300);
                } else {
                    DCMetaDataUtil.getInstance().addOrUpdateMasterRepositoryForAllCustomers("linux-deleted-patches",
                            "client-data" + File.separator + "patch-resources" + File.separator + "linux",
                            "deleted-patches.zip", 300);
                }
                // Master metadata is regenerated only after the repository entry has been added or
                // updated.
                DCMetaDataUtil.getInstance().generateMasterMetaDataForAllCustomers();
            } else {
                logger.log(Level.INFO, "DELETED-PATCHES.ZIP creation failed");
            }
            // True is returned even when the zip could not be created; false is returned only when
            // an exception is thrown.
            return true;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception : ", e);
        }
        return false;
    }

    public void removeSupersededPatches() {
        try {
            DeleteQuery deleteQuery = new DeleteQueryImpl("CustomerPatchStatus");
            deleteQuery.addJoin(new Join("CustomerPatchStatus", "Patch", new String[] { "PATCH_ID" },
                    new String[] { "PATCHID" }, Join.INNER_JOIN));
            deleteQuery.addJoin(new Join("Patch", "PatchDetails", new String[] { "PATCHID" }, new String[] { "PATCHID" },
                    Join.INNER_JOIN));
            Calendar cal = Calendar.getInstance();
            Criteria supersedeCri = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 1, QueryConstants.EQUAL);
            Criteria approvedPatchCri = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"),
                    211, QueryConstants.EQUAL);
            if (PatchDBHandler.isSupersededPatchesExtensionSupported()) {
                // The cutoff is now minus (getSupersededMonths() + 2) months when the extension is
                // supported, else now minus two months. For example, 4 extra months gives a cutoff
                // six months back, and Calendar.add rolls the year, so in February it lands in
                // August of the prior year.
                cal.add(Calendar.MONTH, -(PatchDBHandler.getSupersededMonths() + 2));
            } else {
                cal.add(Calendar.MONTH, -2);
            }
            Criteria twoMonthOldCri = new Criteria(Column.getColumn("PatchDetails", "UPDATED"), cal.getTimeInMillis(),
                    QueryConstants.LESS_EQUAL);
            Criteria declinePatchExcludeCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), 212,
                    QueryConstants.NOT_EQUAL);

            // All four criteria must hold for a row to be deleted: the patch is superseded, its
            // UPDATED value passes the date check, and both status conditions are met.
            deleteQuery.setCriteria(supersedeCri.and(twoMonthOldCri).and(declinePatchExcludeCrit).and(approvedPatchCri));
            DataAccess.delete(deleteQuery);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occurred while removing superseded patches from CustomerPatchStatus table ",
                    e);
        }
    }

    /**
     * A blank or missing cached value is looked up again through getCrawlerParam and written back
     * to the cache. If that lookup is also blank, the next call repeats it.
     */
    public static String getCrawlerParameter(String paramKey) {

        HashMap<String, String> crawlerParamsHash = getCrawlerParametersFromCache();
        String paramValue = crawlerParamsHash.get(paramKey);
        if (paramValue == null || paramValue.trim().length() <= 0) {
            paramValue = getCrawlerParam(paramKey);
            crawlerParamsHash.put(paramKey, paramValue);
            updateCrawlerParamsCache(crawlerParamsHash);
        }
        return paramValue;
    }

    /**
     * This never returns null: an empty map is returned when nothing is cached under
     * CRAWLER_PARAMS_CACHE.
     */
    public static HashMap<String, String> getCrawlerParametersFromCache() {
        HashMap<String, String> crawlerParamsHash = new HashMap<String, String>();
        HashMap<String, String> cacheObject = (HashMap<String, String>) CacheAccess.getMapImpl().OrgCache.key(
                "CRAWLER_PARAMS_CACHE").get();
        if(cacheObject != null){
            crawlerParamsHash = cacheObject;
        }
        return crawlerParamsHash;
    }

    // Adds the entry to the cache; if the update fails, the entry is removed again
    private static void addOrUpdateCrawlerParamsCache(String paramKey, String paramValue) {

        HashMap<String, String> crawlerParamsHash = new HashMap<String, String>();
        try {
            HashMap<String, String> cacheObject = (HashMap<String, String>) CacheAccess.getMapImpl().OrgCache.key(
                    "CRAWLER_PARAMS_CACHE").get();
            if (cacheObject != null) {
                crawlerParamsHash = cacheObject;
            }
            crawlerParamsHash.put(paramKey, paramValue);

            updateCrawlerParamsCache(crawlerParamsHash);
        } catch (Exception ex) {
            crawlerParamsHash.remove(paramKey);
            updateCrawlerParamsCache(crawlerParamsHash);
        }
    }

    /**
     * The whole map is stored under the single CRAWLER_PARAMS_CACHE key, replacing whatever was
     * stored there.
     */
    private static void updateCrawlerParamsCache(HashMap<String, String> crawlerParamsHash) {
        CacheAccess.getMapImpl().OrgCache.key("CRAWLER_PARAMS_CACHE").set(crawlerParamsHash);
    }

    public void updatePatchScanComplete(long resId) {
        // The group event is raised only when the GENFW cache is enabled for patch scans;
        // otherwise this call does nothing.
        if (PatchAPIFactoryProvider.getPatchDBSyncApi().isGENFWCacheEnabledForPatchScan()) {
            GroupEventNotifier.getInstance().actionCompleted(Long.valueOf(resId),
                    GroupEventNotifierConstants.PATCH_SCAN_ONDEMAND);
        }
    }

    public static void generateCustomerMetaPostDBSync() {
        try {
            DCMetaDataUtil dcmetautil = DCMetaDataUtil.getInstance();
            // The global metadata entry is registered first so that the master metadata generated
            // next includes it.
            dcmetautil.addOrUpdateMasterRepositoryForAllCustomers("globalmetadata",null,"global-meta-data.xml",DCMetaDataUtil.DS_PREGLOBAL_DATA);
            dcmetautil.generateMasterMetaDataForAllCustomers();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void generatePatchesCountPostDBSync(String lastpatchsupportedtime) {
        this.updateNewPatchesCount(lastpatchsupportedtime);
        this.updateSeverityWiseNewPatchesCount(lastpatchsupportedtime);
        this.updateTypeWiseNewPatchesCount(lastpatchsupportedtime);
    }

    public void generateAppsCountPostDBSync(String lastappsupportedtime) {
        this.updateNewAppsCount(lastappsupportedtime);
        this.updatePlatformWiseNewAppsCount(lastappsupportedtime);
    }

    public void generateServerAppsXMLPostDBSync() throws Exception {
        ArrayList loginIDs = DCCoreUserHandler.getLoginIDsForAAARoleName("ServerApps_Epr");
        if (loginIDs == null || loginIDs.isEmpty()) { // If ServerApps_Epr role scan is used this will be avoided.
            try {
                EPMPatchUtil.getInstance().addOrUpdateServerApplications();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // When logins hold the ServerApps_Epr role, the enterprise XML is written from an
            // empty data object instead of updating server applications.
            this.generateServerApplnXmlForEnterprise();
        }
    }

    public void generateServerApplnXmlForEnterprise() {
        String filePath = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "client-data"
                + File.separator + "patch-resources" + File.separator + "server-applications.xml";
        DataObject dataObject = new WritableDataObject();
        try {
            DCMetaDataUtil.getInstance().generateXML(dataObject, filePath, "server-applications");
        } catch (SyMException e) {
            logger.log(Level.INFO, null, e);
        }
    }

    /**
     * This returns null, not an empty array, when the table has no rows or the read fails.
     */
    public Integer[] getServerApplicationsList() {
        Integer[] appList = null;
        try {
            ArrayList appsList = new ArrayList();
            DataObject dataObject = DataAccess.get("DCServerApplications", (Criteria) null);
            Iterator iterator = dataObject.getRows("DCServerApplications");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                if (row != null) {
                    appsList.add((Integer) row.get("PRODUCT_ID"));
                }
            }
            if (appsList != null && appsList.size() > 0) {
                appList = (Integer[]) appsList.toArray(new Integer[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appList;
    }

    /**
     * Description : renders remarks, with URL to read KB article when one is
     * configured
     * 
     * @param tableContext
     * @param columnProperties
     * @param data
     * @param isError
     */
    public static void renderRemarksWithHowToURL(TransformerContext tableContext, HashMap columnProperties, Object data,
            boolean isError) throws Exception {
        try {
            // A null, empty or "--" value is rendered as "--" and nothing else is set.
            if (data == null || data.equals("") || data.equals("--")) {
                columnProperties.put("VALUE", "--");
                return;
            }

            String trimmedVal = (String) columnProperties.get("TRIMMED_VALUE");
            String val = (String) columnProperties.get("VALUE");
            // Only one field is styled: the trimmed value if it is non-empty, otherwise the full
            // value.
            if (isError) {
                if (trimmedVal != null && !trimmedVal.equalsIgnoreCase("")) {
                    trimmedVal = "<span class=\"bodytextred\" >" + trimmedVal + "</span>";
                } else if (val != null) {
                    val = "<span class=\"bodytextred\" >" + val + "</span>";
                }
            } else {
                if (trimmedVal != null && !trimmedVal.equalsIgnoreCase("")) {
                    trimmedVal = "<span class=\"bodytext\" >" + trimmedVal + "</span>";
                } else if (val != null) {
                    val = "<span class=\"bodytext\" >" + val + "</span>";
                }
            }
            String kbURL = (String) tableContext.getAssociatedPropertyValue("UploadPatchList.HOWTOURL");
            // The KB link is left out while the row shows the download-in-progress message, and
            // whenever the URL is null, empty or "--".
            if (!data.equals(I18N.getMsg("dc.patch.apd.patch_download_inprogress", new Object[0])) && kbURL != null
                    && !kbURL.equals("") && !kbURL.equals("--")) {
                HttpServletRequest srvRequest = tableContext.getViewContext().getRequest();
                Locale locale = srvRequest.getLocale();
                Long userID = SYMClientUtil.getCurrentlyLoggedInUserID(srvRequest);
                String i18n = I18NUtil.getString("dc.common.READ_KB", locale, userID);
                String kbStr = null;
                if (kbURL != null && !kbURL.equals("") && !kbURL.equals("--")) {
                    kbStr = "&nbsp;" + "<a href=\"" + kbURL
                            + "\" style=\"color: rgb(0, 0, 204);\" target=\"_blank\" >" + i18n + "</a>";
                    kbStr = UrlReplacementUtil.replaceUrlAndAppendTrackCode(kbStr);

                }
                // The link is appended to the same field that received the styling span.
                if (kbStr != null) {
                    if (trimmedVal != null && !trimmedVal.equalsIgnoreCase("")) {
                        trimmedVal += kbStr;
                    } else if (val != null) {
                        val += kbStr;
                    }
                }
            }
            // TRIMMED_VALUE is always written, as an empty string when there is no trimmed text.
            if(trimmedVal!= null && !trimmedVal.equalsIgnoreCase("")){
                columnProperties.put("TRIMMED_VALUE", trimmedVal);
            }else{
                columnProperties.put("TRIMMED_VALUE", "");
            }
            // VALUE is only overwritten when the column already had one.
            if (val != null) {
                columnProperties.put("VALUE", val);
            }
        }catch(Exception ex){
            logger.log(Level.WARNING, "Exception while rendering remarks with How TO URL :", ex);
            ex.printStackTrace();
        }
    }

    public void updateDiffScanSettingsXML()
    {
        String diffScan = getPatchDBParameter("ENABLE_DIFF_SCAN");
        // A missing value on either side counts as "1", so having both absent is treated as
        // unchanged.
        diffScan = diffScan == null ? "1" : diffScan;
        String newDiffScan = EPMPatchUtil.getInstance().getPatchCrawlerParamsValue("ENABLE_DIFF_SCAN");
        newDiffScan = newDiffScan == null ? "1" : newDiffScan;

        // needToEnableOneTimeFullScan is the left operand, so it runs on every call. It also
        // records the new static crawler value, so a pending full scan is consumed here even when
        // the diff setting is unchanged.
        if ((needToEnableOneTimeFullScan() || !newDiffScan.equals(diffScan))) {
            PatchSummaryUtil.updateDiffSettings(newDiffScan, "1");
        }
    }

    public boolean needToEnableOneTimeFullScan()
    {
        boolean result = false;
        try{
            final String patchCrawlerParamValue = EPMPatchUtil.getInstance().getPatchCrawlerParamsValue("ENABLE_ONE_TIME_FULL_SCAN");
            final String staticCrawlerParamValue = DBCrawlerSyncUtil.getStaticCrawlerParam("ENABLE_ONE_TIME_FULL_SCAN");

            if (patchCrawlerParamValue != null) {
                if (staticCrawlerParamValue == null) {
                    DBCrawlerSyncUtil.updateStaticCrawlerParam("ENABLE_ONE_TIME_FULL_SCAN", patchCrawlerParamValue);
                    result = true;
                    logger.log(Level.INFO, "full scan need to be enabled as there is no entry in staticCrawlerParams but entry present in patchCrawlerParams");
                } else {
                    long patchCrawlerValue = Long.parseLong(patchCrawlerParamValue);
                    long staticCrawlerValue = Long.parseLong(staticCrawlerParamValue);
                    // Values are compared as numbers and the larger one is stored, so each
                    // increase triggers only once. With patch value 3 and static value 2, this
                    // returns true and static becomes 3. The next call sees 3 against 3 and
                    // returns false. A non-numeric value throws and is caught below, giving false.
                    if (patchCrawlerValue > staticCrawlerValue) {
                        DBCrawlerSyncUtil.updateStaticCrawlerParam("ENABLE_ONE_TIME_FULL_SCAN", patchCrawlerParamValue);
                        result = true;
                        logger.log(Level.INFO, "full scan need to be enabled because patchCrawlerParam value is greater than staticCrawlerParam value");
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred in isNeedToEnableOneTimeFullScan method", ex);
        }
        return result;
    }

    /**
     * Check if the table has an entry for a customer
     * @param tableName - table name
     * @param customerId - customerId
     * @return true if customer has entry or false if no entry or something goes wrong
     * @throws DataAccessException
     */
    public boolean hasEntryInDeclineTable(String tableName, Long customerId) throws DataAccessException {
        // This counts the customer's rows instead of fetching them, so at most one value is read.
        // Query and SQL errors are logged and reported as false rather than thrown.
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        Criteria crit = new Criteria(Column.getColumn(tableName, "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        query.setCriteria(crit);

        Column col = new Column(tableName, "CUSTOMER_ID");
        col = col.count();
        query.addSelectColumn(col);

        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        try {
            conn = relapi.getConnection();
            DataSet ds = relapi.executeQuery(query, conn);
            while (ds.next()) {
                Object value = ds.getValue(1);
                if (value != null && ((Integer) value) > 0) {
                    return true;
                }
            }
            ds.close();
        } catch (QueryConstructionException | SQLException ex) {
            logger.log(Level.SEVERE, "Caught exception while checking the entries in {0} table. {1}", new Object[]{tableName, ex});
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException e) {
            }
        }
        return false;
    }

    /**
     * Conditions are tested in order and the first match wins. A message containing both "401" and
     * "Read timed out" gives 5011. Null, exactly "200", or no matching text all give -1.
     */
    public static int getErrorCodefromerrorMsg(String errorMsg) {
        int errorCode = -1;
        try {
            if (errorMsg != null && !errorMsg.equals("200")) {
                if (errorMsg.contains("Network is unreachable") || errorMsg.contains("407") || errorMsg.contains("408")
                        || errorMsg.contains("401") || errorMsg.contains("522") || errorMsg.contains("Connection refused")
                        || errorMsg.contains("Bug in authorization handling") || errorMsg.contains("12029")|| errorMsg.contains("12009")) {
                    errorCode = 5011;
                } else if (errorMsg.contains("SSL peer shut down incorrectly")) {
                    errorCode = 5022;
                } else if (errorMsg.contains("403") || errorMsg.contains("302") || errorMsg.contains("UnknownHostException")) {
                    errorCode = 5008;
                } else if (errorMsg.contains("Read timed out") || errorMsg.contains("Connection timed out")||errorMsg.contains("12002")) {
                    errorCode = 5010;
                } else if (errorMsg.contains("Access is denied")) {
                    errorCode = 5012;
                } else if (errorMsg.contains("Permission denied")) {
                    errorCode = 5018;
                } else if (errorMsg.contains("12007")) {
                    errorCode = 50001;
                } else if (errorMsg.contains("12005")) {
                    errorCode = 50002;
                } else if (errorMsg.contains("12152")) {
                    errorCode = 50003;
                } else if (errorMsg.contains("12175")) {
                    errorCode = 50004;
                } else if (errorMsg.contains("304") || errorMsg.contains("90001")) {
                    errorCode = 10010;
                } else if(errorMsg.contains("60001")){
					errorCode = 60001;
				}
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return errorCode;
    }

    public void regenDSServerINFO(String paramName, String keyValue) {
        try {
            ArrayList branchList = new ArrayList();
            logger.log(Level.INFO, "***** Entering into regenDSServerINFO *****");
            Properties props = new Properties();
            // The customer filter is skipped so that branch offices of every customer are read,
            // not only the current one.
            CustomerInfoThreadLocal.setSkipCustomerFilter("true");
            DataObject data = SyMUtil.getPersistence().get("BranchOfficeDetails", (Criteria) null);
            Iterator itr = data.getRows("BranchOfficeDetails");
            Long localOfficeID = BranchOfficeUtil.getLocalOfficeID();
            while (itr.hasNext()) {
                Row boRow = (Row) itr.next();
                Long branchID = (Long) boRow.get("BRANCH_OFFICE_ID");
                // The local office is left out. If there is no local office ID, every branch
                // office is included.
                if (localOfficeID != null && branchID.equals(localOfficeID)) {
                    continue;
                }
                String customerIdStr = ((Long) boRow.get("CUSTOMER_ID")).toString();
                // Each branch gets its own Properties object, because regenerateDSXML changes
                // entries in place.
                props = new Properties();
                props.put("CUSTOMERID", customerIdStr);
                props.put("REMOTEOFFICEID", String.valueOf(branchID));
                branchList.add(props);
            }
            if (!branchList.isEmpty()) {
                regenerateDSXML(branchList, paramName, keyValue);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "regenDSServerINFO Exception  ", e);
        }
    }

    public void regenerateDSXML(List branchList, String paramName, String keyValue) {
        try {
            logger.log(Level.INFO, "***** Entering into regenerateDSXML *****");
            logger.log(Level.INFO, "Param name : " + paramName + "    param value : " + keyValue);
            if (!branchList.isEmpty()) {
                for(int i =0 ; i<branchList.size();i++ ){
                    Properties props = (Properties) branchList.get(i);
                    DCMetaDataUtil metaDataUtil = DCMetaDataUtil.getInstance();
                    // The timestamp is in epoch seconds: 5123 ms becomes "5". It is computed per
                    // branch, so branches handled across a second boundary get different values.
                    Long startTime = new Long(System.currentTimeMillis() / 1000);
                    String mdParamValue=startTime.toString();
                    // The same props are written twice, first with the requested parameter and
                    // then with MODIFIDEDTIME. After the loop, each entry in the caller's list
                    // holds the MODIFIDEDTIME pair.
                    props.put("ParamName", paramName);
                    props.put("ParamValue", keyValue);
                    metaDataUtil.generateDSInfoXML(props, Boolean.TRUE);
                    props.put("ParamName", "MODIFIDEDTIME");
                    props.put("ParamValue", mdParamValue);
                    metaDataUtil.generateDSInfoXML(props, Boolean.TRUE);
                    String customerId = (String) props.get("CUSTOMERID");
                    // The global DSInfoChanged value is overwritten on each iteration, so the last
                    // branch's timestamp remains.
                    metaDataUtil.addOrUpdateMetaDataParam("DSInfoChanged", mdParamValue);
                    // CUSTOMERID must be a decimal string, because it is parsed here to record the
                    // change for that customer.
                    metaDataUtil.addOrUpdateMasterMetaDataParam("DSInfoChanged", mdParamValue, Long.parseLong(customerId));
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "regenerateDSXML Exception  ", ex);
            ex.printStackTrace();
        }
    }

    public boolean isDSDirectDownloadEnabled() {
        Boolean isDirectDownloadEnabled = Boolean.FALSE;
        // SAS always allows direct download, whatever the feature flag or database parameter says.
        // Otherwise the feature flag must allow it and the parameter must equal "true", ignoring
        // case. A missing parameter means false.
        if (CustomerInfoUtil.getInstance().isSAS()) {
            isDirectDownloadEnabled = Boolean.TRUE;
        } else {
            String directDownloadEnabled = getPatchDBParameter("DirectDownloadEnabled");
            PatchFeatureFlags flags = new PatchFeatureFlags();
            if(!flags.isDSDirectDownloadAllowed()){
                isDirectDownloadEnabled = Boolean.FALSE;
            } else if (directDownloadEnabled != null && directDownloadEnabled.equalsIgnoreCase("true")) {
                isDirectDownloadEnabled = Boolean.TRUE;
            }
        }
        return isDirectDownloadEnabled;
    }

    public void processDSDownloadJSON(Long remoteOfficeID, JSONObject jsonObject) throws Exception{
        String sourceMethod = "processDSDownloadJSON";
        try {
        Iterator<String> patchIDs = jsonObject.keys();
        DataObject patchDownloadDO = SyMUtil.getPersistence().constructDataObject();
        // This drains the key iterator to build the lookup criteria, so keys() is called again
        // before the loop.
        Object[] patchIdArray = IteratorUtils.toArray(patchIDs);
        Criteria criteria = new Criteria(Column.getColumn("BODownloadStatus", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL);
        criteria = criteria.and(Column.getColumn("BODownloadStatus", "PATCHID"), (Object)patchIdArray, 8);
        // Existing rows for this branch office and the reported patch IDs are loaded once. Each
        // reported patch then either updates its row in this object or adds a new row to
        // patchDownloadDO.
        DataObject existingDO = SyMUtil.getPersistence().get("BODownloadStatus", criteria);

        patchIDs = jsonObject.keys();
        while (patchIDs.hasNext()) {
            String patchIDStr = patchIDs.next();
            Long patchID = Long.parseLong(patchIDStr);
            JSONObject downloadDataArray = jsonObject.getJSONObject(patchIDStr);

            if (downloadDataArray != null && downloadDataArray.length() > 0) {
                Iterator<String> languageIDs = downloadDataArray.keys();
                // Only the first language key the iterator returns is read. Any further languages
                // under the same patch are not stored.
                if (languageIDs.hasNext()) {
                    String languageIDStr = languageIDs.next();
                    Integer languageID = Integer.parseInt(languageIDStr);

                    JSONObject statusObject = downloadDataArray.getJSONObject(languageIDStr);
                    if (statusObject != null && statusObject.length() > 0) {
                        // errorCode, downloadTime, patchSize and status must all be present and
                        // numeric where parsed. A missing key or bad number throws, which abandons
                        // the whole message through the rollback-and-rethrow path below.
                        Integer errorCode = Integer.parseInt(statusObject.get("errorCode").toString());
                        Long downloadTime = Long.parseLong(statusObject.get("downloadTime").toString());
                        Long patchSize = Long.parseLong(statusObject.get("patchSize").toString());
                        String status = statusObject.get("status").toString();
                        Integer statusID = status.equalsIgnoreCase("success") ? 221 : 223;
                        String remarks = "desktopcentral.server.patchmgmt.patch_download_success";

                        // Remarks are picked from the raw DS code before it is remapped below. The
                        // transport codes and 404 are checked before the status string, so a
                        // "success" status carrying 404 still gets the contact-support remark.
                        if (errorCode == 12002 || errorCode == 12007 || errorCode == 12029) {
                            remarks = "dc.patch.download.503_error_code";
                        } else if (errorCode == 404) {
                            remarks = "dc.patch.download.Download_Failed_contact_support";
                        }
                        else if(errorCode==60001){
                            remarks= "dc.patch.download.deploy_latest_patch_Server";
                        }
                        else if (statusID != 221){
                            remarks = "desktopcentral.server.patchmgmt.downloaded_patch_failed";
                        }
                        else if(errorCode == 60001){
                            remarks= "dc.patch.download.deploy_latest_patch_Server";
                        }

                        if(errorCode!=0 && errorCode!=200){
                            logger.log(Level.INFO, "DS Download Error - PatchID: " +patchIDStr +", LanguageID: "+languageIDStr+", Error code from DS: "+errorCode);
                            // Only a nonzero, non-200 code from the DS is remapped. It is turned
                            // into text and matched by substring, so 12029 becomes 5011 and 12002
                            // becomes 5010. A code with no listed substring, such as 404, becomes
                            // -1. Substring matching also catches longer codes, so 14012 contains
                            // "401" and becomes 5011.
                            errorCode = getErrorCodefromerrorMsg(errorCode.toString());
                        } else{
                            // 0 and 200 both mean no error and are stored as -1. That is the same
                            // value an unmapped error code gets.
                            errorCode = -1;
                        }
                        Boolean isUpdate = Boolean.FALSE;
                        if (!existingDO.isEmpty()) {
                            criteria = new Criteria(Column.getColumn("BODownloadStatus", "LANGUAGEID"), languageID, QueryConstants.EQUAL);
                            criteria = criteria.and(Column.getColumn("BODownloadStatus", "PATCHID"), patchID, 0);
                            criteria = criteria.and(Column.getColumn("BODownloadStatus", "BRANCH_OFFICE_ID"), remoteOfficeID, 0);
                            Row existingRow = existingDO.getRow("BODownloadStatus", criteria);
                            if (existingRow != null) {
                                existingRow.set("STATUS_ID", statusID);
                                existingRow.set("ERROR_CODE", errorCode);
                                existingRow.set("REMARKS", remarks);
                                existingRow.set("DOWNLOAD_TIME", downloadTime);
                                existingRow.set("PATCH_SIZE", patchSize);
                                existingRow.set("STATUS_DB_TIME", Long.valueOf(System.currentTimeMillis()));
                                existingDO.updateRow(existingRow);
                                isUpdate = Boolean.TRUE;
                            }
                        }
                        if (!isUpdate) {
                            Row downloadDataRow = new Row("BODownloadStatus");
                            downloadDataRow.set("BRANCH_OFFICE_ID", remoteOfficeID);
                            downloadDataRow.set("PATCHID", patchID);
                            downloadDataRow.set("LANGUAGEID", languageID);
                            downloadDataRow.set("STATUS_ID", statusID);
                            downloadDataRow.set("ERROR_CODE", errorCode);
                            downloadDataRow.set("REMARKS", remarks);
                            downloadDataRow.set("DOWNLOAD_TIME", downloadTime);
                            downloadDataRow.set("PATCH_SIZE", patchSize);
                            downloadDataRow.set("STATUS_DB_TIME", Long.valueOf(System.currentTimeMillis()));
                            patchDownloadDO.addRow(downloadDataRow);
                        }
                    }
                }
            }
        }

            // The transaction opens only after every row is built, so parse failures never touch
            // the database. The inserts and the updates commit together.
            SyMUtil.getUserTransaction().begin();
            SyMUtil.getPersistence().add(patchDownloadDO);
            SyMUtil.getPersistence().update(existingDO);
            SyMUtil.getUserTransaction().commit();
            logger.log(Level.INFO, "Download JSON data is added to db for remoteOfficeId:"+remoteOfficeID);
        }catch (Exception e){
            logger.log(Level.SEVERE, "Exception while processing the DS download JSON object : " + e);
            try {
                SyMUtil.getUserTransaction().rollback();
            } catch (Exception ee) {
                SyMLogger.error(queueLogger, sourceClass, sourceMethod, "Exception while rolling back, while processing DS Download JSON. ", ee);
            }
            throw e;
        }
    }

    /**
     * Same flow as processDSDownloadJSON, but the JSON is flat, mapping file ID to status object
     * with no language level. The "patchSize" key is stored as FILE_SIZE, and the file ID is kept
     * as the remark argument.
     */
    public void processDSDepFileDownloadJSON(Long remoteOfficeID, JSONObject jsonObject) throws Exception {
        String sourceMethod = "processDSDepFileDownloadJSON";
        try {
            Iterator fileIDs = jsonObject.keys();
            DataObject fileDownloadDO = SyMUtil.getPersistence().constructDataObject();
            // The key iterator is drained here for the criteria, so it is fetched again before the
            // loop.
            Object[] fileIdArray = IteratorUtils.toArray(fileIDs);
            Criteria criteria = new Criteria(Column.getColumn("BOFileDownloadStatus", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL);
            criteria = criteria.and(Column.getColumn("BOFileDownloadStatus", "FILE_ID"), fileIdArray, 8);
            DataObject existingDO = SyMUtil.getPersistence().get("BOFileDownloadStatus", criteria);

            fileIDs = jsonObject.keys();
            while (fileIDs.hasNext()) {
                String fileIDStr = fileIDs.next().toString();
                Long fileID = Long.parseLong(fileIDStr);

                JSONObject statusObject = jsonObject.getJSONObject(fileIDStr);
                if (statusObject!= null && statusObject.length() > 0) {
                    // Every status field must be present and parseable, or the whole batch is
                    // rolled back and the exception rethrown.
                    Integer errorCode = Integer.parseInt(statusObject.get("errorCode").toString());
                    Long downloadTime = Long.parseLong(statusObject.get("downloadTime").toString());
                    Long fileSize = Long.parseLong(statusObject.get("patchSize").toString());
                    String status = statusObject.get("status").toString();
                    Integer statusID = status.equalsIgnoreCase("success") ? 221 : 223;
                    String remarks = "desktopcentral.server.patch.dfile_download_success";
                    String remarksArgs = fileIDStr;
                    if (errorCode == 12002 || errorCode == 12007 || errorCode == 12029) {
                        remarks = "dc.patch.download.503_error_code";
                    } else if (errorCode == 404) {
                        remarks = "dc.patch.download.Download_Failed_contact_support";
                    } else if (statusID != 221){
                        remarks = "desktopcentral.server.patch.dloaded_file_failed";
                    }

                    if(errorCode!=0 && errorCode!=200){
                        logger.log(Level.INFO, "DS Download Error - FileID: " +fileIDStr +", Error code from DS: "+errorCode);
                        errorCode = getErrorCodefromerrorMsg(errorCode.toString());
                    } else{
                        errorCode = -1;
                    }
                    Boolean isUpdate = Boolean.FALSE;
                    if (!existingDO.isEmpty()) {
                        criteria = new Criteria(Column.getColumn("BOFileDownloadStatus", "FILE_ID"), fileID, QueryConstants.EQUAL);
                        criteria = criteria.and(Column.getColumn("BOFileDownloadStatus", "BRANCH_OFFICE_ID"), remoteOfficeID, 0);
                        Row existingRow = existingDO.getRow("BOFileDownloadStatus", criteria);
                        if (existingRow != null) {
                            existingRow.set("STATUS_ID", statusID);
                            existingRow.set("ERROR_CODE", errorCode);
                            existingRow.set("REMARKS", remarks);
                            existingRow.set("REMARKS_ARGS", remarksArgs);
                            existingRow.set("DOWNLOAD_TIME", downloadTime);
                            existingRow.set("FILE_SIZE", fileSize);
                            existingRow.set("STATUS_DB_TIME", Long.valueOf(System.currentTimeMillis()));
                            existingDO.updateRow(existingRow);
                            isUpdate = Boolean.TRUE;
                        }
                    }
                    if (!isUpdate) {
                        Row downloadDataRow = new Row("BOFileDownloadStatus");
                        downloadDataRow.set("BRANCH_OFFICE_ID", remoteOfficeID);
                        downloadDataRow.set("FILE_ID", fileID);
                        downloadDataRow.set("STATUS_ID", statusID);
                        downloadDataRow.set("ERROR_CODE", errorCode);
                        downloadDataRow.set("REMARKS", remarks);
                        downloadDataRow.set("REMARKS_ARGS", remarksArgs);
                        downloadDataRow.set("DOWNLOAD_TIME", downloadTime);
                        downloadDataRow.set("FILE_SIZE", fileSize);
                        downloadDataRow.set("STATUS_DB_TIME", Long.valueOf(System.currentTimeMillis()));
                        fileDownloadDO.addRow(downloadDataRow);
                    }
                }
            }

            SyMUtil.getUserTransaction().begin();
            SyMUtil.getPersistence().add(fileDownloadDO);
            SyMUtil.getPersistence().update(existingDO);
            SyMUtil.getUserTransaction().commit();
        }catch (Exception e){
            logger.log(Level.SEVERE, "Exception while processing the DS File download JSON object : ", e);
            try {
                SyMUtil.getUserTransaction().rollback();
            } catch (Exception ee) {
                SyMLogger.error(queueLogger, sourceClass, sourceMethod, "Exception while rolling back, while processing DS File Download JSON. ", ee);
            }
            throw e;
        }
    }

	public void addAndGenerateCollnPatchVersionXML(final ArrayList collnIdList, final Boolean mastermetaGenReq) {
		try {
			final long startTime = System.currentTimeMillis();
			final Set<Long> customerIds = new HashSet<Long>();
			// Each element must be a Hashtable holding Long values under "CustomerId" and
			// "CollectionId". A missing value fails the unboxing, and the catch below then skips
			// the remaining entries and the XML generation.
			for (int index = 0; index < collnIdList.size(); index++) {
				final Hashtable collnHash = (Hashtable) collnIdList.get(index);
				final long customerId = (Long) collnHash.get("CustomerId");
				final String fileName = "collnpatchversion.xml";
				DCMetaDataUtil.getInstance().getClientDataDir(customerId);
				final long collID = (Long) collnHash.get("CollectionId");
				final String fileNameAbsolute = "client-data" + File.separator + customerId + File.separator + fileName;
				final String collDir = "client-data" + File.separator + customerId + File.separator + "collections" + File.separator + collID;
				final String configFileName = "collectiontopatch.xml";
				final SelectQuery sq = new SelectQueryImpl(Table.getTable("CollnPatchVersion"));
				sq.addSelectColumn(Column.getColumn("CollnPatchVersion", "COLLECTION_ID"));
				customerIds.add(customerId);
				sq.setCriteria(new Criteria(Column.getColumn("CollnPatchVersion", "COLLECTION_ID"), collID, QueryConstants.EQUAL));
				final DataObject collPatchVersionDO = SyMUtil.getPersistence().get(sq);
				// No row yet for this collection means a new row is inserted. Otherwise the
				// existing row is stamped with a fresh version.
				if (collPatchVersionDO.isEmpty()) {
					final Long time = System.currentTimeMillis();
					final Row r = new Row("CollnPatchVersion");
					r.set("COLLECTION_ID", collID);
					// VERSION is the current time in whole epoch seconds, cast to int. For
					// example, 1,700,000,123,456 ms becomes 1,700,000,123.
					r.set("VERSION", (int) (time.longValue() / 1000L));
					r.set("FILENAME", configFileName);
					r.set("PATH", collDir);
					collPatchVersionDO.addRow(r);
					SyMUtil.getPersistence().add(collPatchVersionDO);
				} else {
					final Long time = System.currentTimeMillis();
					final Row r = collPatchVersionDO.getRow("CollnPatchVersion");
					// If no row can be read back, the collection is skipped without an update.
					if (r != null) {
						r.set("COLLECTION_ID", collID);
						r.set("VERSION", (int) (time.longValue() / 1000L));
						r.set("FILENAME", configFileName);
						r.set("PATH", collDir);
						collPatchVersionDO.updateRow(r);
						SyMUtil.getPersistence().update(collPatchVersionDO);
					}
				}
			}
			// The XML is regenerated once per customer, and only after every collection row has
			// been written. The set removes duplicates, so several collections of one customer
			// produce a single file.
			generateCollectionPatchVersionXMLS(customerIds, mastermetaGenReq);
			final long endTime = System.currentTimeMillis();
			PatchUtil.logger.log(Level.INFO, "XML generation Diff Time : " + (endTime - startTime) + " MS");
		} catch (Exception e) {
			PatchUtil.logger.log(Level.INFO, "Exception in addAndGenerateCollnPatchVersionXML ", e);
		}
	}

	public void generateCollectionPatchVersionXMLS(final Set<Long> customerIds, final Boolean mastermetaGenReq) {
		final DCMetaDataUtil metaDataUtil = DCMetaDataUtil.getInstance();
		// Each customer has its own try block, so a failure for one customer still lets the others
		// be processed.
		for (final long customerId : customerIds) {
			try {
				final SelectQuery sq = new SelectQueryImpl(Table.getTable("CollnPatchVersion"));
				final Join join1 = new Join("CollnPatchVersion", "Collection", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN);
				sq.addJoin(join1);
				final Join join2 = new Join("Collection", "CollnToCustomerRel", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN);
				sq.addJoin(join2);
				sq.setCriteria(new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
				sq.addSelectColumn(Column.getColumn("CollnPatchVersion", "*"));
				final DataObject collPatchVersionDO = SyMUtil.getPersistence().get(sq);
				final String directory = "client-data" + File.separator + customerId;
				final String fileName = "collnpatchversion.xml";
				String fileNameAbsolute = "client-data" + File.separator + customerId + File.separator + fileName;
				final String clientdatadir = DCMetaDataUtil.getInstance().getClientDataDir(customerId);
				fileNameAbsolute = clientdatadir + File.separator + fileName;
				final File file = new File(fileNameAbsolute);
				// Any existing file is removed first so generateXML writes the file from scratch.
				if (ApiFactoryProvider.getFileAccessAPI().isFileExists(fileNameAbsolute)) {
					ApiFactoryProvider.getFileAccessAPI().deleteFile(fileNameAbsolute);
				}
				metaDataUtil.generateXML(collPatchVersionDO, fileNameAbsolute);
				metaDataUtil.addOrUpdateMasterRepository("collnpatchversion", directory, fileName, DCMetaDataUtil.DS_GLOBAL_DATA, customerId);
				// This is unboxed, so a null flag throws here. That happens after the master
				// repository entry has been added for this customer.
				if (mastermetaGenReq) {
					metaDataUtil.generateMasterMetaData(customerId);
				}
			} catch (Exception e) {
				PatchUtil.logger.log(Level.WARNING, "Caught the Exception in generateCollectionPatchVersionXMLS : ", e);
			}
		}
	}

	/**
	 * This overload always asks for master metadata regeneration.
	 */
	public void generateCollToPatchXML(final ArrayList collIDList) {
		this.generateCollToPatchXML(collIDList, Boolean.TRUE);
	}

	public void generateCollToPatchXML(final ArrayList collIDList, final Boolean masterMetaGenerationReq) {
		try {
			final ArrayList collnAndCustIdList = new ArrayList();
			// Every collection's XML file is written before any version row is touched. An
			// exception in this loop stops it and skips the version update for all collections in
			// the list.
			for (int index = 0; index < collIDList.size(); ++index) {
				final Long collID = (Long) collIDList.get(index);
				final SelectQuery sq = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
				final Criteria criteria = new Criteria(Column.getColumn("CollectionToPatch", "COLLECTION_ID"), collID, QueryConstants.EQUAL);
				sq.addJoin(new Join("CollectionToPatch", "AffectedProduct", new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN));
				sq.addSelectColumn(Column.getColumn((String) null, "*"));
				sq.setCriteria(criteria);
				final DataObject dobj = SyMUtil.getPersistence().get(sq);
				final Long customerId = (Long) DBUtil.getValueFromDB("CollnToCustomerRel", "COLLECTION_ID", collID, "CUSTOMER_ID");
				final Hashtable collnHash = new Hashtable();
				collnHash.put("CollectionId", collID);
				collnHash.put("CustomerId", customerId);
				collnAndCustIdList.add(collnHash);
				final String configFileName = "collectiontopatch.xml";
				final String collnDataDir = DCMetaDataUtil.getInstance().getCollnDirFullPath(customerId, collID);
				final String configFileNameAbsolute = collnDataDir + File.separator + configFileName;
				final File configFile = new File(configFileNameAbsolute);
				if (ApiFactoryProvider.getFileAccessAPI().isFileExists(configFileNameAbsolute)) {
					ApiFactoryProvider.getFileAccessAPI().deleteFile(configFileNameAbsolute);
				}
				final DCMetaDataUtil metaDataUtil = DCMetaDataUtil.getInstance();
				metaDataUtil.generateXML(dobj, configFileNameAbsolute);
			}
			// Version rows and per-customer XML are refreshed only after all collection files
			// exist.
			this.addAndGenerateCollnPatchVersionXML(collnAndCustIdList, masterMetaGenerationReq);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void deletePatchDBDetailsParam(final String paramName) {
		try {
			final Column col = Column.getColumn("PatchDBDetails", "PARAM_NAME");
			final Criteria criteria = new Criteria(col, paramName, QueryConstants.EQUAL);
			DataAccess.delete("PatchDBDetails", criteria);
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}

	public int patchScanStatusForResource(final long resourceId) throws DataAccessException {
		// Returns 0 when the resource has no scan status row.
		int value = 0;
		final SelectQuery query = new SelectQueryImpl(Table.getTable("PatchClientScanStatus"));
		final Criteria resourceCriteria = new Criteria(Column.getColumn("PatchClientScanStatus", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
		query.setCriteria(resourceCriteria);
		query.addSelectColumn(new Column("PatchClientScanStatus", "*"));
		final DataObject dbObject = SyMUtil.getPersistence().get(query);
		if (!dbObject.isEmpty()) {
			final Row row = dbObject.getRow("PatchClientScanStatus");
			value = (Integer) row.get("SCAN_STATUS_ID");
		}
		return value;
	}

	/**
	 * A null threatId applies no criteria and returns every row.
	 */
	public DataObject getCriticalThreatDO(final Long threatId) throws Exception {
		final SelectQuery query = new SelectQueryImpl(Table.getTable("ZeroDayDetails"));
		if (threatId != null) {
			final Criteria criteria = new Criteria(Column.getColumn("ZeroDayDetails", "THREAT_ID"), threatId, QueryConstants.EQUAL);
			query.setCriteria(criteria);
		}
		query.addSelectColumn(Column.getColumn("ZeroDayDetails", "*"));
		final DataObject dataObject = SyMUtil.getPersistence().get(query);
		return dataObject;
	}

	/**
	 * A null threatId applies no criteria and returns every row.
	 */
	public DataObject getNWCriticalThreatDO(final Long threatId) throws Exception {
		final SelectQuery query = new SelectQueryImpl(Table.getTable("ZeroDayDetails"));
		if (threatId != null) {
			final Criteria criteria = new Criteria(Column.getColumn("ZeroDayDetails", "THREAT_ID"), threatId, QueryConstants.EQUAL);
			query.setCriteria(criteria);
		}
		query.addSelectColumn(Column.getColumn("ZeroDayDetails", "*"));
		final DataObject dataObject = SyMUtil.getPersistence().get(query);
		return dataObject;
	}

	public String getPatchesCSVForCriticalVul(final String criticalVulName) {
		String patchCSV = "";
		try {
			Criteria criteria;
			// Null or exactly "All" (case-sensitive) selects every CRITICAL_VUL_ parameter. Any
			// other value must parse as an integer id. If parsing fails, the catch returns an
			// empty string.
			if (criticalVulName == null || criticalVulName.equals("All")) {
				criteria = new Criteria(Column.getColumn("PatchCrawlerParams", "PARAM_NAME"), (Object) "CRITICAL_VUL_*", QueryConstants.LIKE);
			} else {
				criteria = new Criteria(Column.getColumn("PatchCrawlerParams", "PATCH_PARAM_ID"), (Object) Integer.valueOf(criticalVulName), QueryConstants.EQUAL);
			}
			final SelectQuery query = new SelectQueryImpl(Table.getTable("PatchCrawlerParams"));
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn("PatchCrawlerParams", "*"));
			final DataObject dataObject = SyMUtil.getPersistence().get(query);
			if (!dataObject.isEmpty()) {
				final Iterator iter = dataObject.getRows("PatchCrawlerParams");
				while (iter.hasNext()) {
					final Row row = (Row) iter.next();
					final String value = (String) row.get("PARAM_VALUE");
					// A comma goes before every value except the first. For example, "a" then "b"
					// gives "a,b".
					patchCSV = (patchCSV.equals("") ? patchCSV : (patchCSV + ","));
					patchCSV += value;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return patchCSV;
	}

	public HashMap getCriticalThreats() {
		final HashMap vulMap = new HashMap();
		try {
			// Passing null fetches every threat. The map is keyed by THREAT_ID, and its values are
			// THREAT_NAME.
			final DataObject dataObject = this.getCriticalThreatDO(null);
			if (!dataObject.isEmpty()) {
				final Iterator iter = dataObject.getRows("ZeroDayDetails");
				while (iter.hasNext()) {
					final Row row = (Row) iter.next();
					vulMap.put((Long) row.get("THREAT_ID"), (String) row.get("THREAT_NAME"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return vulMap;
	}

	public HashMap getNWCriticalThreats() {
		final HashMap vulMap = new HashMap();
		try {
			final DataObject dataObject = this.getNWCriticalThreatDO(null);
			if (!dataObject.isEmpty()) {
				final Iterator iter = dataObject.getRows("ZeroDayDetails");
				while (iter.hasNext()) {
					final Row row = (Row) iter.next();
					vulMap.put((Long) row.get("THREAT_ID"), (String) row.get("THREAT_NAME"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return vulMap;
	}

	public List getNWCriticalThreatId(final List threatNames) {
		final List<Long> threatIds = new ArrayList<Long>();
		try {
			final SelectQuery query = new SelectQueryImpl(Table.getTable("ZeroDayDetails"));
			// A null or empty name list applies no criteria, so the IDs of all threats are
			// returned.
			if (threatNames != null && threatNames.size() > 0) {
				final Criteria criteria = new Criteria(Column.getColumn("ZeroDayDetails", "THREAT_NAME"), threatNames.toArray(), QueryConstants.IN);
				query.setCriteria(criteria);
			}
			query.addSelectColumn(Column.getColumn("ZeroDayDetails", "THREAT_ID"));
			query.addSelectColumn(Column.getColumn("ZeroDayDetails", "THREAT_NAME"));
			final DataObject dataObject = SyMUtil.getPersistence().get(query);
			if (!dataObject.isEmpty()) {
				final Iterator rowItr = dataObject.getRows("ZeroDayDetails");
				while (rowItr.hasNext()) {
					final Row row = (Row) rowItr.next();
					threatIds.add((Long) row.get("THREAT_ID"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return threatIds;
	}

	public String getCSVForCriticalThreats(final String criticalVulName, final Integer selectColumn) {
		String patchCSV = "";
		try {
			Long threatId = null;
			// Here "All" is matched ignoring case. A non-numeric value throws from parseLong, and
			// the outer catch then returns an empty string.
			if (criticalVulName != null && !criticalVulName.equalsIgnoreCase("All")) {
				threatId = Long.parseLong(criticalVulName);
			}
			final SelectQuery query = new SelectQueryImpl(Table.getTable("ZeroDayDetails"));
			if (threatId != null) {
				final Criteria criteria = new Criteria(Column.getColumn("ZeroDayDetails", "THREAT_ID"), threatId, QueryConstants.EQUAL);
				query.setCriteria(criteria);
			}
			// selectColumn picks the joined detail table: vulnerability IDs, misconfiguration IDs,
			// or patch IDs for any other value. A null selectColumn throws, and the result is an
			// empty string.
			if (selectColumn.equals(PatchConstants.CRITICAL_THREATS_BY_VULN)) {
				query.addJoin(new Join("ZeroDayDetails", "ZeroDayVulnerabilityDetails", new String[] { "THREAT_ID" }, new String[] { "THREAT_ID" }, Join.INNER_JOIN));
				query.addSelectColumn(Column.getColumn("ZeroDayVulnerabilityDetails", "VULNERABILITYID"));
			} else if (selectColumn.equals(PatchConstants.CRITICAL_THREATS_BY_MISCONFIGID)) {
				query.addJoin(new Join("ZeroDayDetails", "ZeroDayMisconfigurationDetails", new String[] { "THREAT_ID" }, new String[] { "THREAT_ID" }, Join.INNER_JOIN));
				query.addSelectColumn(Column.getColumn("ZeroDayMisconfigurationDetails", "MISCONFIGID"));
			} else {
				query.addJoin(new Join("ZeroDayDetails", "ZeroDayPatchDetails", new String[] { "THREAT_ID" }, new String[] { "THREAT_ID" }, Join.INNER_JOIN));
				query.addSelectColumn(Column.getColumn("ZeroDayPatchDetails", "PATCHID"));
			}
			Connection connection = null;
			try {
				connection = RelationalAPI.getInstance().getConnection();
				// getValue(1) reads the single selected column, because indexes here start at 1.
				// The first value is cast to Long.
				final DataSet ds = RelationalAPI.getInstance().executeQuery(query, connection);
				while (ds.next()) {
					if (patchCSV.equals("")) {
						patchCSV = ((Long) ds.getValue(1)).toString();
					} else {
						patchCSV = patchCSV + "," + ds.getValue(1);
					}
				}
			} catch (Exception ex) {
				PatchUtil.logger.log(Level.WARNING, "Exception in getCSVForCriticalThreats", ex);
			} finally {
				try {
					if (connection != null) {
						connection.close();
					}
				} catch (Exception ex) {
					PatchUtil.logger.log(Level.WARNING, "Exception while closing data set connection : ", ex);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return patchCSV;
	}

	public List<Long> getListForCriticalThreats(final String criticalVulName, final Integer selectColumn) {
		List<Long> criticalThreatList = new ArrayList<Long>();
		try {
			final String criticalThreads = this.getCSVForCriticalThreats(criticalVulName, selectColumn);
			// Splitting an empty string yields one empty element. The check below skips it, so an
			// empty CSV gives an empty list.
			final String[] criticalStrArr = criticalThreads.split(",");
			for (final String threat : criticalStrArr) {
				if (!threat.equals("")) {
					criticalThreatList.add(Long.valueOf(Long.parseLong(threat)));
				}
			}
		} catch (Exception ex) {
			SyMLogger.warning(PatchUtil.logger, PatchUtil.sourceClass, "getListForCriticalThreats", "criticalthreatlist empty");
			// If any element fails to parse, the method returns an empty list rather than the
			// partial one.
			criticalThreatList = new ArrayList<Long>();
		}
		return criticalThreatList;
	}

	public Map getCriticalThreatsForRes(String criticalVulName, List resourceIds) {

		Map resultObj = new HashMap();	

		// LinkedHashSets drop duplicate IDs that repeat across computers and keep first-seen
		// order.
		LinkedHashSet<Long> resList = new LinkedHashSet<Long>();
		LinkedHashSet<Long> patchList = new LinkedHashSet<Long>();
		LinkedHashSet<Long> mcList = new LinkedHashSet<Long>();
		LinkedHashSet<Long> vulList = new LinkedHashSet<Long>();
		
		try 

		{

			// A null or empty name falls back to "All" before the three category lookups.
			if(criticalVulName == null || criticalVulName.equals(""))
			{
				criticalVulName = "All";
			}
			List<Long> criticalThreatVulns = getListForCriticalThreats(criticalVulName,PatchConstants.CRITICAL_THREATS_BY_VULN);
			List<Long> criticalThreatMCs = getListForCriticalThreats(criticalVulName,PatchConstants.CRITICAL_THREATS_BY_MISCONFIGID);
			List<Long> criticalThreatPatch = getListForCriticalThreats(criticalVulName,PatchConstants.CRITICAL_THREATS_BY_PATCH);

			SelectQuery criticalQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
			Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), resourceIds.toArray(), QueryConstants.IN));

			Criteria vulCrit = new Criteria(Column.getColumn("ResourceToVulnerability", "VULNERABILITYID"), criticalThreatVulns.toArray(), QueryConstants.IN);
			vulCrit=vulCrit.and(new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), Column.getColumn("ResourceToVulnerability", "RESOURCE_ID"), QueryConstants.EQUAL));
			// Each of the three threat joins carries its own ID list in its join condition, so a
			// computer can match on vulnerabilities, misconfigurations or patches independently of
			// the other two.
			Join vulJoin= new Join("ManagedComputer", "ResourceToVulnerability", vulCrit, Join.LEFT_JOIN);

			Criteria mcCrit = new Criteria(Column.getColumn("ResMCDetails", "MISCONFIGID"), criticalThreatMCs.toArray(), QueryConstants.IN);
			mcCrit=mcCrit.and(new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), Column.getColumn("ResMCDetails", "RESOURCE_ID"), QueryConstants.EQUAL));
			Join mcJoin= new Join("ManagedComputer", "ResMCDetails", mcCrit, Join.LEFT_JOIN);

			Criteria patchCrit = new Criteria(Column.getColumn("AffectedPatchStatus", "PATCH_ID"), criticalThreatPatch.toArray(), QueryConstants.IN);
			patchCrit=patchCrit.and(new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL));
			Join patchJoin = new Join("ManagedComputer", "AffectedPatchStatus", patchCrit, Join.LEFT_JOIN);


			criticalQuery.addJoin(vulJoin);
			criticalQuery.addJoin(mcJoin);
			criticalQuery.addJoin(patchJoin);
			criticalQuery.setCriteria(criteria);
			criticalQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
			criticalQuery.addSelectColumn(Column.getColumn("ResourceToVulnerability","*"));
			criticalQuery.addSelectColumn(Column.getColumn("ResMCDetails","*"));
			criticalQuery.addSelectColumn(Column.getColumn("AffectedPatchStatus","*"));

			DataObject dataObj =  SyMUtil.getPersistence().get(criticalQuery);		
			if(!dataObj.isEmpty())
			{
				Iterator itr = dataObj.getRows("ManagedComputer");
				while (itr.hasNext()) 
				{
					Row computerRow = (Row) itr.next();
					Long resourceId = (Long) computerRow.get("RESOURCE_ID");
					// The fetched DataObject holds rows for all computers; these criteria split
					// the joined rows back out per resource and skip rows whose ID column is null.
					Criteria resVulCrit = new Criteria(Column.getColumn("ResourceToVulnerability","VULNERABILITYID"), null,QueryConstants.NOT_EQUAL);
					resVulCrit=resVulCrit.and(new Criteria(Column.getColumn("ResourceToVulnerability", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
					Criteria resMCCrit = new Criteria(Column.getColumn("ResMCDetails","MISCONFIGID"), null,QueryConstants.NOT_EQUAL);
					resMCCrit=resMCCrit.and(new Criteria(Column.getColumn("ResMCDetails", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
					Criteria resPatchCrit = new Criteria(Column.getColumn("AffectedPatchStatus","PATCH_ID"), null,QueryConstants.NOT_EQUAL);
					resPatchCrit=resPatchCrit.and(new Criteria(Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));   

					Iterator vulItr=dataObj.getRows("ResourceToVulnerability",resVulCrit);
					Iterator mcItr=dataObj.getRows("ResMCDetails",resMCCrit);                       
					Iterator patchItr=dataObj.getRows("AffectedPatchStatus",resPatchCrit);
					while(vulItr.hasNext()){                            
						Row vulRow=(Row) vulItr.next();
						Long vulId=(Long) vulRow.get("VULNERABILITYID");
						vulList.add(vulId);
					}
					while(mcItr.hasNext()){
						Row mcRow=(Row) mcItr.next();
						Long mcId=(Long) mcRow.get("MISCONFIGID");
						mcList.add(mcId);
					}		
					while(patchItr.hasNext()){
						Row patchRow=(Row) patchItr.next();
						Long patchId=(Long) patchRow.get("PATCH_ID");
						patchList.add(patchId);
					}               
					resList.add(resourceId);

				}   
				
				// Fixes are looked up once, after the loop, for the distinct vulnerability IDs of
				// all computers, and are merged into patchList. So hasPatchFix can be true even
				// when no critical patch matched directly.
				Long [] vulArr = vulList.toArray(new Long[0]);
				ArrayList<Long> fixPatchIds = VulUtil.getInstance().getFixesForVulnerabilities(vulArr);
				for(Long patchId : fixPatchIds){
					patchList.add(patchId);
				}
				
			}

			resultObj.put("resourceList",resList);
			resultObj.put("mcList",mcList);
			resultObj.put("patchList",patchList);
			// The flags only mirror whether the matching set is empty.
			if(mcList.isEmpty())
			{
				resultObj.put("hasMCFix",false);
			}
			else
			{
				resultObj.put("hasMCFix",true);
			}

			if(patchList.isEmpty())
			{
				resultObj.put("hasPatchFix",false);
			}
			else
			{
				resultObj.put("hasPatchFix",true);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			logger.log(Level.WARNING,"Exception occurred while getting dynamic critical threats for resourceIds: "+resourceIds,ex.getMessage());
		}
		return resultObj;
	}

	public ArrayList installedMainPatchesForDependency(ArrayList patchesList,String tableName,String columnName) throws Exception{

		ArrayList missingPatchesAvailable=new ArrayList();
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			query.addSelectColumn(Column.getColumn(tableName, "PATCHID"));
			Criteria depPatchCrit = new Criteria(Column.getColumn(tableName,columnName),patchesList.toArray(),QueryConstants.IN); 
			query.setCriteria(depPatchCrit);

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ScopeAffPatchStatus"));	
			// The join to CustomerScopeRel means the same PATCH_ID can come back once per matching
			// scope row, and the ArrayList keeps such repeats.
			selectQuery.addJoin(new Join("ScopeAffPatchStatus", "CustomerScopeRel",	new String[] { "SUMMARY_SCOPE_ID", },	new String[] { "SUMMARY_SCOPE_ID", }, Join.INNER_JOIN));
			selectQuery.addSelectColumn(Column.getColumn("CustomerScopeRel", "CUSTOMER_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ScopeAffPatchStatus", "PATCH_ID"));
			
			Criteria statusCrit = new Criteria(Column.getColumn("ScopeAffPatchStatus","STATUS_ID") , 201, QueryConstants.EQUAL);
			// The derived column makes this a subquery: PATCHID values from tableName whose
			// columnName is in patchesList. Only ScopeAffPatchStatus rows for those patch IDs and
			// the given status value are kept.
			Criteria patchCriteria=new Criteria(Column.getColumn("ScopeAffPatchStatus", "PATCH_ID"), new DerivedColumn("PATCHID",query),QueryConstants.IN);
			selectQuery.setCriteria(statusCrit.and(patchCriteria));

			// The SQL string is built only for the log line; the query that runs is selectQuery.
			String queryStr = RelationalAPI.getInstance().getSelectSQL(selectQuery);
			logger.log(Level.INFO, "Query for testing --- {0}", queryStr);
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

			if(!dataObject.isEmpty())	
			{		
				Iterator itr=dataObject.getRows("ScopeAffPatchStatus");

				while(itr.hasNext())
				{
					Row r=(Row) itr.next();
					Long patchId = (Long) r.get("PATCH_ID");
					missingPatchesAvailable.add(patchId);
				}
			}
			logger.log(Level.INFO,"list of main patches still missing: {0}",missingPatchesAvailable);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			logger.log(Level.WARNING,"Exception occurred while finding missing main patches for dependencies",e.getMessage());
		}
		return missingPatchesAvailable;
	}

	public DataObject getDloadedDepFiles() throws DataAccessException{

		String tableName = "FileStoreLocation";
		// The direct-download setting picks which table holds the downloaded files. The null
		// criteria returns every row of that table.
		if(isDSDirectDownloadEnabled()){
			tableName = "BOFileDownloadStatus";
		}
		DataObject dataObject = SyMUtil.getPersistence().get(tableName,(Criteria)null);
		return dataObject;
	}

	/**
	 * Integer division truncates toward zero. For example, 5400000 ms (1.5 h) gives 1, and
	 * -5400000 gives -1 when endTime is before startTime.
	 */
	public long timeDiffInHours(long startTime, long endTime){
		  return  (endTime - startTime) / 3600000;
	}

	public List<HashMap> getSecurityFeeds() throws DataAccessException{
		List<HashMap> feeds = new ArrayList<HashMap>();
		String product = ProductUrlLoader.getInstance().getValue("productcode");
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SecurityFeed"));
		selectQuery.addSelectColumn(Column.getColumn("SecurityFeed", "*"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("SecurityFeed","PRODUCT") , product , QueryConstants.EQUAL));
		// The false flag sorts by UPDATED_TIME descending, so callers get the latest-updated feed
		// first.
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("SecurityFeed", "UPDATED_TIME"),false));
		DataObject feedDo = SyMUtil.getPersistence().get(selectQuery);
		if(!feedDo.isEmpty())
		{
			Iterator<Row>iterator = feedDo.getRows("SecurityFeed");
			while(iterator.hasNext())
			{
				Row row = iterator.next();
				HashMap<String, String> feed =new  HashMap<String,String>();
				// Each column is converted with toString, so a null in any of these five columns
				// ends the method with a NullPointerException.
				feed.put("description",row.get("DESCRIPTION").toString());
				feed.put("link",row.get("LINK").toString());
				feed.put("severity",row.get("SEVERITY").toString().toLowerCase());
				feed.put("time", row.get("PUBLISHED_TIME").toString());
				feed.put("updatedTime", row.get("UPDATED_TIME").toString());
				
				feeds.add(feed);
			}
		}
		return feeds;		
	}

	public List<HashMap> getSecurityFeedsFromCache(){
		
		String product = ProductUrlLoader.getInstance().getValue("productcode");
		// The cache key is per product code, e.g. "<code>_SECURITY_FEEDS".
		List<HashMap> feeds =  (ArrayList)ApiFactory.getCacheAccessAPI().getCache(product+"_"+"SECURITY_FEEDS", 1);
		
		// An empty list counts as a miss, so a product with no feeds queries the database on every
		// call.
		if(feeds == null || feeds.size() == 0)
		{
			try {
				feeds = getSecurityFeeds();
				ApiFactory.getCacheAccessAPI().putCache(product+"_"+"SECURITY_FEEDS", feeds,1);
				
			} catch (Exception ex) {
				logger.log(Level.SEVERE,"Caught exception while executing security feeds query .",ex);			
			} 
		}
		return feeds;
	}

	public void populateInvScanData(Hashtable agentParams) throws DataAccessException{
		
		
		DataObject inventoryDO = DataAccess.get("InvComputer",new Criteria(Column.getColumn("InvComputer","COMPUTER_ID"),agentParams.get("RESOURCE_ID"),QueryConstants.EQUAL));

		try
		{	
			// Computer details go in before OS details. Both only stage rows in inventoryDO, and
			// the single update below writes them together.
			addComputerDetails(inventoryDO,agentParams);

			addOSDetails(inventoryDO,agentParams);

			DataAccess.update(inventoryDO);
		}
		catch(DataAccessException dae)
		{
			SyMLogger.error(logger,sourceClass,"populateInvScanData","DataAccessException occurred while populating inventory data",dae);
			throw dae;
		}
	}

	private void addOSDetails(DataObject inventoryDO,Hashtable agentParams) throws DataAccessException
	{
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvComponent"));		
		selectQuery.addJoin(new Join("InvComponent", "InvSWInstalled", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("InvComponent", "InvComputerOSRel", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("InvSWInstalled", "InvSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, Join.INNER_JOIN));
		selectQuery.setCriteria(
				new Criteria(Column.getColumn("InvComputerOSRel", "COMPUTER_ID"),agentParams.get("RESOURCE_ID"), QueryConstants.EQUAL));
		selectQuery.addSelectColumn(new Column(null, "*"));
		DataObject osDetailsObject = DataAccess.get(selectQuery);

		// No OS component for this computer: insert software, component and installed-software
		// rows, linked by copying SOFTWARE_ID and COMPONENT_ID between them.
		if(osDetailsObject.isEmpty())
		{
			//SOFTWARE; INSERT
			Row softwareRow = new Row("InvSW");
			softwareRow.set("SOFTWARE_NAME", agentParams.get("OS_NAME"));
			softwareRow.set("SOFTWARE_VERSION", agentParams.get("OS_VERSION"));
			softwareRow.set("DISPLAY_NAME", agentParams.get("OS_NAME"));
			softwareRow.set("MANUFACTURER_ID", getManufacturerRow(inventoryDO, "Unknown").get("MANUFACTURER_ID"));
			softwareRow.set("DETECTED_TIME", Long.valueOf(System.currentTimeMillis()));
			softwareRow.set("DB_UPDATED_TIME", Long.valueOf(System.currentTimeMillis()));
			softwareRow.set("CUSTOMER_ID", agentParams.get("CUSTOMER_ID"));
			softwareRow.set("SW_FAMILY", Integer.valueOf(2));

			//COMPONENT; INSERT
			Row componentRow = new Row("InvComponent");
			componentRow.set("COMPUTER_ID", agentParams.get("RESOURCE_ID"));
			componentRow.set("COMPONENT_CATEGORY", Integer.valueOf(3));


			//SW_INSTALLED; INSERT
			Row swInstalledRow = new Row("InvSWInstalled");
			swInstalledRow.set("COMPONENT_ID", componentRow.get("COMPONENT_ID"));
			swInstalledRow.set("COMPUTER_ID", componentRow.get("COMPUTER_ID"));
			swInstalledRow.set("SOFTWARE_ID", softwareRow.get("SOFTWARE_ID"));

			inventoryDO.addRow(softwareRow);
			inventoryDO.addRow(componentRow);
			inventoryDO.addRow(swInstalledRow);

			// COMPUTER OS REL DETAILS
			addComputerOSRelRow(inventoryDO, agentParams, softwareRow);

		}
		else
		{
			//SOFTWARE; UPDATE OR INSERT
			inventoryDO.merge(osDetailsObject);  
			// Name and version are matched case-insensitively. A reported version that differs
			// from every stored one adds a new InvSW row rather than changing an existing one.
			Criteria criteria = new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"),agentParams.get("OS_NAME"),QueryConstants.EQUAL,false);
			criteria= criteria.and(new Criteria(Column.getColumn("InvSW", "SOFTWARE_VERSION"),agentParams.get("OS_VERSION"),QueryConstants.EQUAL,false));
			Row softwareRow = inventoryDO.getRow("InvSW", criteria);
			if(softwareRow == null)
			{
				//ADD
				softwareRow = new Row("InvSW");
				softwareRow.set("SOFTWARE_NAME", agentParams.get("OS_NAME"));
				softwareRow.set("SOFTWARE_VERSION", agentParams.get("OS_VERSION"));
				softwareRow.set("DISPLAY_NAME", agentParams.get("OS_NAME"));
				softwareRow.set("MANUFACTURER_ID", getManufacturerRow(inventoryDO, "Unknown").get("MANUFACTURER_ID"));
				softwareRow.set("DETECTED_TIME", Long.valueOf(System.currentTimeMillis()));
				softwareRow.set("DB_UPDATED_TIME", Long.valueOf(System.currentTimeMillis()));
				softwareRow.set("CUSTOMER_ID", agentParams.get("CUSTOMER_ID"));
				softwareRow.set("SW_FAMILY", Integer.valueOf(2));

				//Add new row
				inventoryDO.addRow(softwareRow);
			}

			// getRow returns the first InvSWInstalled row, which expects one OS component per
			// computer.
			Row swInstalledRow = inventoryDO.getRow("InvSWInstalled");
			swInstalledRow.set("SOFTWARE_ID", softwareRow.get("SOFTWARE_ID"));
			inventoryDO.updateRow(swInstalledRow);

			// COMPUTER OS REL DETAILS
			addComputerOSRelRow(inventoryDO, agentParams, softwareRow);
		}		
	}

	/**
	 * An existing OS relation row is updated in place. Otherwise a new one takes COMPONENT_ID from
	 * the first InvSWInstalled row in inventoryDO.
	 */
	private void addComputerOSRelRow(DataObject inventoryDO,Hashtable agentParams, Row softwareRow) throws DataAccessException {
		Row osRelRow  = null;
		if(inventoryDO.containsTable("InvComputerOSRel"))
		{
			osRelRow=inventoryDO.getRow("InvComputerOSRel");
		}

		Row softwareInstalledRow = inventoryDO.getRow("InvSWInstalled");
		if(osRelRow != null)
		{
			osRelRow.set("SOFTWARE_ID", softwareRow.get("SOFTWARE_ID"));
			osRelRow.set("OS_VERSION", softwareRow.get("SOFTWARE_VERSION"));
			osRelRow.set("SERVICE_PACK", agentParams.get("SERVICE_PACK"));
			osRelRow.set("DB_UPDATED_TIME", Long.valueOf(System.currentTimeMillis()));
			inventoryDO.updateRow(osRelRow);
		}
		else
		{
			osRelRow = new Row("InvComputerOSRel");
			osRelRow.set("COMPUTER_ID", agentParams.get("RESOURCE_ID"));
			osRelRow.set("COMPONENT_ID", softwareInstalledRow.get("COMPONENT_ID"));
			osRelRow.set("SOFTWARE_ID", softwareRow.get("SOFTWARE_ID"));
			osRelRow.set("OS_VERSION", softwareRow.get("SOFTWARE_VERSION"));
			osRelRow.set("SERVICE_PACK", agentParams.get("SERVICE_PACK"));
			osRelRow.set("DB_UPDATED_TIME", Long.valueOf(System.currentTimeMillis()));
			inventoryDO.addRow(osRelRow);
		}
	}

	private void addComputerDetails(DataObject inventoryDO,Hashtable agentParams) throws DataAccessException{
		Row computerRow;
		if (!inventoryDO.isEmpty()) 
		{
			computerRow = inventoryDO.getRow("InvComputer");
			// For an existing computer, NAME and SYSTEM_TYPE go through toString, so both keys
			// must be present in agentParams. The insert branch stores the raw values.
			computerRow.set("CAPTION", agentParams.get("NAME").toString());
			computerRow.set("SYSTEM_TYPE", agentParams.get("SYSTEM_TYPE").toString());
			computerRow.set("COMPUTER_TYPE", agentParams.get("COMPUTER_TYPE"));
			computerRow.set("DB_UPDATED_TIME", Long.valueOf(System.currentTimeMillis()));
			inventoryDO.updateRow(computerRow);
		}else{
			computerRow = new Row("InvComputer");
			computerRow.set("COMPUTER_ID", agentParams.get("RESOURCE_ID"));
			computerRow.set("CAPTION", agentParams.get("NAME"));
			computerRow.set("SYSTEM_TYPE", agentParams.get("SYSTEM_TYPE"));
			computerRow.set("COMPUTER_TYPE", agentParams.get("COMPUTER_TYPE"));
			computerRow.set("MANUFACTURER_ID", getManufacturerRow(inventoryDO, "Unknown").get("MANUFACTURER_ID"));
			computerRow.set("DB_UPDATED_TIME", Long.valueOf(System.currentTimeMillis()));
			inventoryDO.addRow(computerRow);
		}		
	}

	/**
	 * Lookup is case-insensitive by name. A missing manufacturer is only added to inventoryDO, so
	 * it is saved with the caller's update.
	 */
	private Row getManufacturerRow(DataObject inventoryDO,String manufacturerName) throws DataAccessException {
		String sourceMethod = "getManufacturerRow";
		Row manufacturerRow = null;
		try{
			Column mfgCol = Column.getColumn("InvManufacturer", "MANUFACTURER_NAME");
			Criteria crit = new Criteria(mfgCol, manufacturerName, QueryConstants.EQUAL, false);
			DataObject dobj = DataAccess.get("InvManufacturer",crit);
			manufacturerRow = dobj.getRow("InvManufacturer",crit);
			if(manufacturerRow == null){

				manufacturerRow = new Row("InvManufacturer");
				manufacturerRow.set("MANUFACTURER_NAME", manufacturerName);
				manufacturerRow.set("DB_UPDATED_TIME", Long.valueOf(System.currentTimeMillis()));
				inventoryDO.addRow(manufacturerRow);

			}
		}catch(Exception ex){
			SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while getting Manufacurer row for : "+manufacturerName);
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured while gettin InvManufacturer row.",ex);
		}
		return manufacturerRow;
	}

    public String getDefaultCheckSumType() {
        final String checkSumType = DBCrawlerSyncUtil.getCrawlerParam("DEFAULT_CHECKSUM_TYPE");
        // Falls back to SHA256 when the crawler parameter is null or empty.
        return (checkSumType == null || "".equals(checkSumType)) ? "SHA256" : checkSumType;
    }

    public String getCheckSumByType(final String filePath, final String checkSumType, final boolean isStaticFile) {
        // "--" is what callers receive when computing the digest throws. It must be read as "no
        // checksum", never as a hash value.
        String checkSum = "--";
        try {
            final boolean isFIPSEnabled = EMSFIPSUtils.isFIPSModeEnabled();
            if (isFIPSEnabled) {
                if (!ChecksumProvider.ChecksumType.SHA_256.getValue().equalsIgnoreCase(checkSumType)) {
                    logger.log(Level.INFO, "Given checksum type:: {0}, FIPS enabled, so hashing the file by SHA256 digest..", checkSumType);
                }
                // Under FIPS mode the requested type is ignored and SHA-256 is always returned, so
                // a caller asking for MD5 or SHA1 still gets a SHA-256 digest. The INFO line is
                // logged only when the request named another type.
                return ChecksumProvider.getInstance().GetSHA256CheckSum(filePath, isStaticFile);
            }
            if ("MD5".equalsIgnoreCase(checkSumType)) {
                checkSum = ChecksumProvider.getInstance().GetMD5HashFromFile(filePath, isStaticFile);
            } else if ("SHA1".equalsIgnoreCase(checkSumType)) {
                // The SHA1 path takes no static-file flag, so isStaticFile has no effect here.
                checkSum = ChecksumProvider.getInstance().getSHA1CheckSum(filePath);
            } else {
                // Any other type, including null or an unknown name, falls through to SHA-256.
                checkSum = ChecksumProvider.getInstance().GetSHA256CheckSum(filePath, isStaticFile);
            }
        } catch (final Exception ex) {
            logger.log(Level.WARNING, "Exception occurred in getCheckSumByType", ex);
        }
        return checkSum;
    }

    /**
     * Treats the file as non-static.
     */
    public String getCheckSumByType(final String filePath, final String checkSumType) {
        return getCheckSumByType(filePath, checkSumType, false);
    }

    /**
     * Narrows patchIds to the entries in the given list that this agent has as InstallPatchStatus
     * rows with status 209 and whose UPDATED_TIME is compared against the collection's
     * modification time. On failure the input array comes back unchanged, so callers get the
     * unfiltered ids, not an empty result.
     */
    private Object[] getInstalledPatchIdsForNEWTask(final Long agentId, Object[] patchIds, final long taskId) {
        final Long collectionId = new PatchConfigUtil().getCollectionIdFromTask(taskId);
        final long time = TargetsUpdateUtilNew.getCollnModifiedTime(collectionId);
        final SelectQuery sq = new SelectQueryImpl(Table.getTable("InstallPatchStatus"));
        final Criteria crit = new Criteria(Column.getColumn("InstallPatchStatus", "RESOURCE_ID"), agentId, QueryConstants.EQUAL);
        final Criteria crit1 = new Criteria(Column.getColumn("InstallPatchStatus", "DEPLOY_STATUS_ID"), 209, QueryConstants.EQUAL);
        final Criteria crit2 = new Criteria(Column.getColumn("InstallPatchStatus", "UPDATED_TIME"), time, QueryConstants.GREATER_EQUAL);
        final Criteria crit3 = new Criteria(Column.getColumn("InstallPatchStatus", "PATCH_ID"), patchIds, QueryConstants.IN);
        final Column col1 = Column.getColumn("InstallPatchStatus", "RESOURCE_ID");
        final Column col2 = Column.getColumn("InstallPatchStatus", "PATCH_ID");
        sq.addSelectColumn(col1);
        sq.addSelectColumn(col2);
        sq.setCriteria(crit.and(crit1).and(crit2).and(crit3));
        try {
            final DataObject patchdobj = SyMUtil.getPersistence().get(sq);
            patchIds = EPMPatchUtil.getInstance().getColumnValues(patchdobj, "InstallPatchStatus", "PATCH_ID");
            return patchIds;
        } catch (final Exception e) {
            PatchUtil.logger.log(Level.WARNING, "Exception in getting affected patch ids", e);
            return patchIds;
        }
    }

    /**
     * The default is {0, 6}. Only the exact, case-sensitive value "true" for
     * DISABLE_PARTIALLY_SUPERCEDED narrows it to {0}, and any exception keeps the default.
     * SupportedPatchTypesStr applies the same rule and must stay in step with this method.
     */
    public int[] SupportedPatchTypes() {
        int[] supported = {0, 6};
        try {
            final String fullySupercededAlone = this.getPatchDBParameter("DISABLE_PARTIALLY_SUPERCEDED");
            if (fullySupercededAlone != null && fullySupercededAlone.equals("true")) {
                supported = new int[]{0};
            }
        } catch (final Exception e) {
            e.printStackTrace();
            PatchUtil.logger.log(Level.INFO, "Exception occurred while getting supportedpatchtypes" + e.getMessage());
        }
        return supported;
    }

    /**
     * Same set and rule as SupportedPatchTypes, returned as a comma-separated string.
     */
    public String SupportedPatchTypesStr() {
        String supported = "0,6";
        try {
            final String fullySupercededAlone = this.getPatchDBParameter("DISABLE_PARTIALLY_SUPERCEDED");
            if (fullySupercededAlone != null && fullySupercededAlone.equals("true")) {
                supported = "0";
            }
        } catch (final Exception e) {
            PatchUtil.logger.log(Level.INFO, "Exception occurred while getting supportedpatchtypes", e);
        }
        return supported;
    }

    /**
     * Returns the distinct customer ids whose scopes have a ScopeAffPatchStatus row for the patch.
     * The set is empty when nothing matches, and query errors propagate to the caller.
     */
    public HashSet<Long> getCustForPatch(final Object patchId) throws Exception {
        final HashSet<Long> custSet = new HashSet<Long>();
        final SelectQuery query = new SelectQueryImpl(Table.getTable("ScopeAffPatchStatus"));
        query.addJoin(new Join("ScopeAffPatchStatus", "CustomerScopeRel", new String[]{"SUMMARY_SCOPE_ID"}, new String[]{"SUMMARY_SCOPE_ID"}, Join.INNER_JOIN));
        // All columns are selected so the joined CustomerScopeRel rows, read below, carry
        // CUSTOMER_ID.
        query.addSelectColumn(new Column((String) null, "*"));
        query.setCriteria(new Criteria(Column.getColumn("ScopeAffPatchStatus", "PATCH_ID"), patchId, QueryConstants.EQUAL));
        final DataObject custDO = SyMUtil.getPersistence().get(query);
        if (custDO != null && !custDO.isEmpty()) {
            final Iterator iter = custDO.getRows("CustomerScopeRel");
            while (iter.hasNext()) {
                final Row row = (Row) iter.next();
                final Long customerID = (Long) row.get("CUSTOMER_ID");
                custSet.add(customerID);
            }
        }
        return custSet;
    }

    public HashSet<Long> getCustForPackage(final Object packageId) throws Exception {
        final HashSet<Long> custSet = new HashSet<Long>();
        final SelectQuery query = new SelectQueryImpl(Table.getTable("ScopeAffPatchStatus"));
        // The package filter sits in the join criteria, and this query sets no WHERE criteria of
        // its own.
        Criteria joinCriteria = new Criteria(Column.getColumn("ScopeAffPatchStatus", "PATCH_ID"), Column.getColumn("PatchToPackageRel", "PATCH_ID"), QueryConstants.EQUAL);
        joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("PatchToPackageRel", "PACKAGE_ID"), packageId, QueryConstants.EQUAL));
        query.addJoin(new Join("ScopeAffPatchStatus", "PatchToPackageRel", joinCriteria, Join.INNER_JOIN));
        query.addJoin(new Join("ScopeAffPatchStatus", "CustomerScopeRel", new String[]{"SUMMARY_SCOPE_ID"}, new String[]{"SUMMARY_SCOPE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(new Column((String) null, "*"));
        final DataObject custDO = SyMUtil.getPersistence().get(query);
        if (custDO != null && !custDO.isEmpty()) {
            final Iterator iter = custDO.getRows("CustomerScopeRel");
            while (iter.hasNext()) {
                final Row row = (Row) iter.next();
                final Long customerID = (Long) row.get("CUSTOMER_ID");
                custSet.add(customerID);
            }
        }
        return custSet;
    }

    /**
     * If several rows match, each pass overwrites the same keys, so the last row wins. If none
     * match, the map comes back empty. Failures are printed or logged rather than thrown, so
     * callers may get an empty or partly filled map.
     */
    public HashMap getPatchDetailsFromPatchAndLanguageId(final Long patchId, final Long languageId) {
        final HashMap patchInfo = new HashMap();
        try {
            final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Patch"));
            selectQuery.addSelectColumn(Column.getColumn("Patch", "PATCHID"));
            selectQuery.addSelectColumn(Column.getColumn("Patch", "BULLETINID"));
            selectQuery.addJoin(new Join("Patch", "PMPatchLocation", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("PMPatchLocation", "PATCHNAME"));
            selectQuery.addSelectColumn(Column.getColumn("PMPatchLocation", "PATH"));
            selectQuery.addJoin(new Join("Patch", "PatchDetails", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("PatchDetails", "DESCRIPTION"));
            selectQuery.addJoin(new Join("PMPatchLocation", "OSLanguage", new String[]{"LANGUAGEID"}, new String[]{"LANGUAGEID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("OSLanguage", "DESCRIPTION"));
            selectQuery.addJoin(new Join("Patch", "PMPatchType", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("PMPatchType", "Platform", new String[]{"PLATFORM_ID"}, new String[]{"PLATFORM_ID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("Platform", "PLATFORM_NAME"));
            selectQuery.addJoin(new Join("PMPatchLocation", "UploadPatchList", new String[]{"PMLOCATIONID"}, new String[]{"PMLOCATIONID"}, Join.LEFT_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("UploadPatchList", "HOWTOURL"));
            selectQuery.addJoin(new Join("PMPatchLocation", "PMPatchLocationExtn", new String[]{"PMLOCATIONID"}, new String[]{"PMLOCATIONID"}, Join.LEFT_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("PMPatchLocationExtn", "ISVALREQUIRED"));
            selectQuery.addJoin(new Join("Patch", "MSPatch", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.LEFT_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("MSPatch", "SQNUMBER"));
            Criteria criteria = new Criteria(Column.getColumn("Patch", "PATCHID"), patchId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("PMPatchLocation", "LANGUAGEID"), languageId, QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            Connection conn = null;
            try {
                conn = RelationalAPI.getInstance().getConnection();
                final DataSet ds = RelationalAPI.getInstance().executeQuery(selectQuery, conn);
                while (ds != null && ds.next()) {
                    // Indexes 1 to 10 follow the order of the addSelectColumn calls above. Adding,
                    // removing or reordering a select column shifts every index after it.
                    patchInfo.put("patchId", ds.getValue(1));
                    patchInfo.put("bulletinId", ds.getValue(2));
                    patchInfo.put("patchName", ds.getValue(3));
                    patchInfo.put("path", ds.getValue(4));
                    patchInfo.put("description", ds.getValue(5));
                    patchInfo.put("language", ds.getValue(6));
                    patchInfo.put("platform", ds.getValue(7));
                    patchInfo.put("howtourl", ds.getValue(8));
                    // A missing ISVALREQUIRED counts as 0. A value of 0 becomes isChecksumRequired
                    // = true and any other value becomes false.
                    final int isValReq = (ds.getValue(9) == null) ? 0 : Integer.parseInt(ds.getValue(9).toString());
                    patchInfo.put("isChecksumRequired", isValReq == 0);
                    // expectedVersion is MSPatch.SQNUMBER, or "--" when that value is null.
                    patchInfo.put("expectedVersion", Optional.ofNullable(ds.getValue(10)).orElse("--"));
                }
                if (ds != null) {
                    ds.close();
                }
            } catch (final Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (conn != null) {
                        conn.close();
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (final Exception ex2) {
            PatchUtil.logger.log(Level.WARNING, "Exception while getting the patch upload info: ", ex2);
        }
        return patchInfo;
    }

    public void generateAgentProdutModuleJSON() {
        try {
            // The value is epoch seconds, for example 1234567890123 ms gives "1234567890".
            final Long startTime = new Long(System.currentTimeMillis() / 1000L);
            final String mdParamName = "AGENT_PRODUCT_MODULES";
            final String mdParamValue = startTime.toString();
            // The timestamp is stored before generateMetaData runs for that same parameter name.
            // The repository update and per-customer master metadata follow in that order.
            DCMetaDataUtil.getInstance().addOrUpdateMetaDataParam(mdParamName, mdParamValue);
            DCMetaDataUtil.getInstance().generateMetaData(true, new String[]{mdParamName}, "PATCH");
            DCMetaDataUtil.getInstance().addOrUpdateMasterRepositoryForAllCustomers("globalmetadata", (String) null, "global-meta-data.xml", DCMetaDataUtil.DS_PREGLOBAL_DATA);
            DCMetaDataUtil.getInstance().generateMasterMetaDataForAllCustomers();
        } catch (final Exception e) {
            PatchUtil.logger.log(Level.SEVERE, "Exception while moving the agent module json file from conf to client-data", e);
        }
    }

    /**
     * Selects only PATCH_ID and RESOURCE_ID for the resource, and query errors propagate to the
     * caller.
     */
    public DMDataSetWrapper getAffectedPatchStatusDO(final Long resourceId) throws Exception {
        final SelectQuery query = new SelectQueryImpl(Table.getTable("AffectedPatchStatus"));
        final Criteria criteria = new Criteria(Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
        query.addSelectColumn(Column.getColumn("AffectedPatchStatus", "PATCH_ID"));
        query.addSelectColumn(Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"));
        query.setCriteria(criteria);
        return DMDataSetWrapper.executeQuery(query);
    }

    /**
     * Collects the distinct patch ids that have InstallPatchStatus 206 where the
     * AffectedPatchStatus row for the same patch and resource has status 202. On an exception the
     * list holds whatever was read before the failure, possibly nothing.
     */
    public List getFailedPatchesList(final Long[] resourceIds) {
        final String sourceClass = "getFailedPatchesList()";
        final List patchList = new ArrayList();
        String patchStr = "--";
        Connection conn = null;
        DataSet dataSet = null;
        try {
            final SelectQuery query = new SelectQueryImpl(Table.getTable("InstallPatchStatus"));
            Criteria joinCrt = new Criteria(Column.getColumn("InstallPatchStatus", "PATCH_ID"), Column.getColumn("AffectedPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
            joinCrt = joinCrt.and(new Criteria(Column.getColumn("InstallPatchStatus", "DEPLOY_STATUS_ID"), 206, QueryConstants.EQUAL));
            joinCrt = joinCrt.and(new Criteria(Column.getColumn("InstallPatchStatus", "RESOURCE_ID"), Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL));
            joinCrt = joinCrt.and(new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), 202, QueryConstants.EQUAL));
            final Join join = new Join("InstallPatchStatus", "AffectedPatchStatus", joinCrt, Join.INNER_JOIN);
            query.addJoin(join);
            final Column patchIdCol = Column.getColumn("InstallPatchStatus", "PATCH_ID");
            query.addSelectColumn(patchIdCol);
            final SortColumn col = new SortColumn("InstallPatchStatus", "PATCH_ID", false);
            query.addSortColumn(col);
            Criteria criteria = null;
            // A null resourceIds leaves the query without WHERE criteria, so every resource is
            // included.
            if (resourceIds != null) {
                criteria = new Criteria(Column.getColumn("InstallPatchStatus", "RESOURCE_ID"), resourceIds, QueryConstants.IN);
                query.setCriteria(criteria);
            }
            final List gbcolList = new ArrayList();
            gbcolList.add(patchIdCol);
            final GroupByClause gbc = new GroupByClause(gbcolList);
            query.setGroupByClause(gbc);
            final RelationalAPI relapi = RelationalAPI.getInstance();
            relapi.getSelectSQL(query);
            conn = relapi.getConnection();
            dataSet = relapi.executeQuery(query, conn);
            if (dataSet != null) {
                while (dataSet.next()) {
                    final Long patchid = (Long) dataSet.getValue(1);
                    // GROUP BY on PATCH_ID already yields one row per id. The contains check only
                    // guards the list, and it costs a linear scan per row.
                    if (!patchList.contains(patchid)) {
                        patchList.add(patchid);
                    }
                }
            }
        } catch (final Exception e) {
            SyMLogger.error(PatchUtil.logger, sourceClass, "getLinuxErrorPatchesStr", "Exception : ", (Throwable) e);
        } finally {
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (final Exception ee) {
                ee.printStackTrace();
            }
        }
        return patchList;
    }

    /**
     * The product code is uppercased and read as a static field of PatchConstants. A code with no
     * matching field, or any failure in the lookup, leaves the default 1.
     */
    public int getProductCodeConstant() {
        int productCodeConstant = 1;
        final String productCode = ProductUrlLoader.getInstance().getValue("productcode").toUpperCase();
        try {
            // PatchConstants holds a field named after each product code
            productCodeConstant = (Integer) PatchConstants.class.getField(productCode).get(PatchConstants.class);
        } catch (final Exception ex) {
        }
        return productCodeConstant;
    }

    /**
     * Only 0 to 3 map to message keys. Null and every other value give "--".
     */
    public String getRebootStatusText(final Integer rebootStatus) throws Exception {
        if (rebootStatus == null) {
            return "--";
        }
        if (rebootStatus == 0) {
            return I18N.getMsg("dc.patch.patchinfo.MayRequire", new Object[0]);
        }
        if (rebootStatus == 1) {
            return I18N.getMsg("dc.patch.patchinfo.NotRequired", new Object[0]);
        }
        if (rebootStatus == 2) {
            return I18N.getMsg("dc.patch.patchinfo.Required", new Object[0]);
        }
        if (rebootStatus == 3) {
            return I18N.getMsg("dc.patch.patchinfo.autoReboot", new Object[0]);
        }
        return "--";
    }

    /**
     * Elements are converted through toString, so {"12", 34L} gives {12L, 34L}. Surrounding
     * whitespace, a non-numeric value or a null element makes the conversion fail. The failure is
     * logged and rethrown, so the caller receives no partial result.
     */
    public static Long[] convertStringArrayToLongArray(final Object[] numbers) throws Exception {
        final String sourceMethod = "convertStringArrayToLongArray";
        try {
            final Long[] result = Arrays.stream(numbers).map(obj -> Long.parseLong(obj.toString())).toArray(Long[]::new);
            return result;
        } catch (final Exception e) {
            SyMLogger.error(PatchUtil.logger, "Utils", sourceMethod, "Exception while converting the list obtained from to be deleted Patch Scan Diff JSON. ", (Throwable) e);
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Each matching row becomes one entry: the version taken from PARAM_NAME maps to the list
     * getMissingPatchesForTech returns for the comma-separated ids in PARAM_VALUE. For example,
     * "101,102" is passed as [101, 102]. One malformed id fails the whole call.
     */
    public HashMap<String, List<Long>> getMissingWinFeaturePacks(final Long techId, final List<Long> targetSystems, final String featurePack) throws Exception {
        final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchCrawlerParams"));
        selectQuery.addSelectColumn(Column.getColumn("PatchCrawlerParams", "PATCH_PARAM_ID"));
        selectQuery.addSelectColumn(Column.getColumn("PatchCrawlerParams", "PARAM_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("PatchCrawlerParams", "PARAM_VALUE"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("PatchCrawlerParams", "PARAM_NAME"), featurePack + "_*", QueryConstants.LIKE));
        final DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        final Iterator itr = dataObject.getRows("PatchCrawlerParams");
        final HashMap<String, List<Long>> result = new HashMap<String, List<Long>>();
        while (itr.hasNext()) {
            final Row row = (Row) itr.next();
            final String paramName = (String) row.get("PARAM_NAME");
            final String paramValue = (String) row.get("PARAM_VALUE");
            // replace strips every occurrence of the prefix, not just a leading one. For example,
            // featurePack "FP" and name "FP_22H2" give the key "22H2".
            final String version = paramName.replace(featurePack + "_", "");
            final String[] patches = paramValue.split(",");
            // An empty or null target list is passed on as null.
            final List<Long> missingPatchList = this.getMissingPatchesForTech(convertStringArrayToLongArray(patches), techId, (targetSystems != null && !targetSystems.isEmpty()) ? targetSystems.toArray(new Long[0]) : null);
            result.put(version, missingPatchList);
        }
        return result;
    }

	/**
	 * Reads the crawler parameters whose names start with featurePack and an underscore, and
	 * returns them keyed by the rest of the name. Each value is a comma separated list of patch
	 * ids. For example, name "X_1903" with value "101,102" gives key "1903" mapped to [101, 102].
	 * An empty or non-numeric element makes Long.parseLong throw NumberFormatException, and that
	 * exception propagates to the caller.
	 */
	public HashMap<String,List<Long>> getWinFeaturePacks(String featurePack) throws Exception {
		
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchCrawlerParams"));
		selectQuery.addSelectColumn(Column.getColumn("PatchCrawlerParams", "PATCH_PARAM_ID"));
		selectQuery.addSelectColumn(Column.getColumn("PatchCrawlerParams", "PARAM_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("PatchCrawlerParams", "PARAM_VALUE"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("PatchCrawlerParams", "PARAM_NAME"), featurePack+"_*", QueryConstants.LIKE));
		DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
		
		Iterator itr = dataObject.getRows("PatchCrawlerParams");
		HashMap<String, List<Long>> result = new HashMap<>();
		
		while(itr.hasNext()){
			Row row = (Row) itr.next();
			String paramName = (String) row.get("PARAM_NAME");
			String paramValue = (String) row.get("PARAM_VALUE");
			
			// String.replace strips every occurrence of the prefix, not only the leading one. The
			// key is whatever text remains.
			String version = paramName.replace(featurePack+"_", "");		
			String[] patches = paramValue.split(",");
			
			List<Long> patchList = new ArrayList<>();
			for (String patchId : patches) {
				patchList.add(Long.parseLong(patchId));
			}
			// If two rows yield the same key, the later row overwrites the earlier one.
			result.put(version, patchList);
		}
		return result;
	}

	// Supported patch types are not checked here
	public List<Long> getMissingPatchesForTech(Long[] patches, Long techId, Long[] targetSystems) throws DataAccessException {
		Set<Long> missingPatches = new HashSet();
		String[] baseTables = new String[]{"AffectedPatchStatus", "DeclinedAffPatchStatus"};
		for(String tableName: baseTables){
			SelectQuery selectQuery = new SelectQueryImpl(new Table(tableName));
			selectQuery.addSelectColumn(new Column(tableName, "PATCH_ID"));
			selectQuery.addSelectColumn(new Column(tableName, "RESOURCE_ID"));
			selectQuery.addJoin(new Join(tableName, "Resource", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
			selectQuery.addJoin(new Join(tableName, "ManagedComputer", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn(tableName, "STATUS_ID"), Integer.valueOf(202), QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn(tableName, "PATCH_ID"), patches, 8);
			criteria = criteria.and(Column.getColumn("Resource", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), 0);
			criteria = criteria.and(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0);
			// A null or empty targetSystems array adds no resource filter, so every computer that
			// passes the other criteria counts.
			if (targetSystems != null && targetSystems.length > 0) {
				criteria = criteria.and(Column.getColumn(tableName, "RESOURCE_ID"), targetSystems, QueryConstants.IN);
			}
			// When the technician does not manage all computers, the extra join limits rows to
			// resources mapped to that login.
			boolean allManagedComputerScope = DCCoreUserHandler.isUserManagingAllComputers(techId);
			if (!allManagedComputerScope) {
				selectQuery.addJoin(new Join(tableName, "UserResourceMapping", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
				criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), techId, QueryConstants.EQUAL));
			}
			selectQuery.setCriteria(criteria);	
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			Iterator itr = dataObject.getRows(tableName);
			while(itr.hasNext()){
				Row row = (Row) itr.next();
				Long patchId = (Long) row.get("PATCH_ID");	
				missingPatches.add(patchId);
			}
		}
		return new ArrayList<Long>(missingPatches);
	}

    /**
     * Recomputes the failed patch count of each resource into ResourceFailedPatchesCount. Any
     * exception is logged and not rethrown, so the caller cannot tell whether the table changed.
     */
    public void updateResourceFailedPatchCount(ArrayList resourceList){
        Connection connection = null;
        DataSet dataSet = null;
        
        try{
            logger.log(Level.INFO, "Going to update ResourceFailedPatchesCount");

            // With a null or empty list the criteria is null, and every existing row of the table
            // is loaded.
            Criteria resListCrit = resourceList!=null && resourceList.size()>0 ? new Criteria(Column.getColumn("ResourceFailedPatchesCount", "RESOURCE_ID"), resourceList.toArray(), QueryConstants.IN ):null;
            DataObject resourceFailedPatchesDobj = SyMUtil.getPersistence().get("ResourceFailedPatchesCount", resListCrit);
            // Works on a copy so that removing processed ids leaves the caller's list unchanged.
            // The ids still in the copy afterwards are the ones reset to 0.
            ArrayList resourceYetToProcess = resourceList!=null ? (ArrayList)resourceList.clone() : new ArrayList();
            
            SelectQuery sq = new SelectQueryImpl(Table.getTable("Resource"));
            sq.addJoin(new Join("Resource", "AffectedPatchStatus", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("AffectedPatchStatus", "InstallPatchStatus", new String[] {"RESOURCE_ID","PATCH_ID"}, new String[] {"RESOURCE_ID","PATCH_ID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("AffectedPatchStatus", "Patch", new String[] {"PATCH_ID"}, new String[] {"PATCHID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("Patch", "PatchDetails", new String[] {"PATCHID"}, new String[] {"PATCHID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("Patch", "PMPatchLocation", new String[] {"PATCHID"}, new String[] {"PATCHID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("Patch", "PatchApplicableDetails", new String[] {"PATCHID"}, new String[] {"PATCHID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("Resource", "ManagedComputer", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("Patch", "PMPatchType", new String[] {"PATCHID"}, new String[] {"PATCHID"}, Join.INNER_JOIN));
            
            // form criteria to fetch failed details
            Criteria crit = new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), Integer.valueOf(202), QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("InstallPatchStatus", "DEPLOY_STATUS_ID"), Integer.valueOf(206), QueryConstants.EQUAL));
            crit = crit.and(new Criteria(Column.getColumn("PMPatchLocation", "TYPE"), Integer.valueOf(0),QueryConstants.EQUAL));
            crit = crit.and(new Criteria(Column.getColumn("PatchApplicableDetails", "AFFECTEDSTATUS"), Integer.valueOf(1),QueryConstants.EQUAL));
            
            //Adding supported patches criteria.
            if(PatchDBHandler.isSupersededPatchesExtensionSupported()){
                //checking whether the patch is superceded or not
                Join patchDetailsJoin = new Join("Patch", "PatchDetails", new String[] {"PATCHID"}, new String[] {"PATCHID"}, Join.INNER_JOIN);
                sq.addJoin(patchDetailsJoin);
                Criteria supercededCriteria = PatchDBHandler.getSupersededPatchExtensionSupportCri();	
                crit = crit.and(supercededCriteria);
            }else{
                crit = crit.and(new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0,QueryConstants.EQUAL));
                crit=crit.and(new Criteria(Column.getColumn("PMPatchType", "STATUS"),SupportedPatchTypes(),QueryConstants.IN));
            }                
            
            // add criteria for required resources
            if(!resourceList.isEmpty() || !resourceFailedPatchesDobj.isEmpty()){
                logger.log(Level.INFO, "Adding criteria for resource list: "+resourceList);
                crit = crit.and(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"),resourceList.toArray(),QueryConstants.IN));
            }
            sq.setCriteria(crit);
            
            // create group by clause
            List groupByCols = new ArrayList();
            groupByCols.add(Column.getColumn("Resource", "RESOURCE_ID"));
            GroupByClause groupByClause = new GroupByClause(groupByCols);
            sq.setGroupByClause(groupByClause);

            // create select columns for getting failed patch count for each resource_id
            sq.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            // Counts distinct patch ids so that a patch matched through several joined rows counts
            // once per resource.
            Column countColumn = Column.getColumn("AffectedPatchStatus", "PATCH_ID").distinct().count();
            countColumn.setColumnAlias("FAILED_PATCHES_COUNT");
            sq.addSelectColumn(countColumn);
            // timestamp in unix format ie milliseconds
            Column updatedTimeCol = Column.createFunction("DUMMY_COL", new Object[] {System.currentTimeMillis()});
            updatedTimeCol.setDataType("BIGINT");
            sq.addSelectColumn(updatedTimeCol);
            
            UpdateQuery uq;
            // mark the failed patch count of all resources 0
            if(resourceList.isEmpty()){
                uq = new UpdateQueryImpl("ResourceFailedPatchesCount");
                uq.setUpdateColumn("FAILED_PATCHES", new Integer(0));
                uq.setUpdateColumn("DB_UPDATED_TIME",System.currentTimeMillis());
                SyMUtil.getPersistence().update(uq);
                logger.log(Level.INFO, "No applicable data. Updated all entries to 0 in ResourceFailedPatchesCount");
            }
            
            // insert data into ResourceFailedPatchesCount
            if(resourceFailedPatchesDobj.isEmpty()){
                connection = RelationalAPI.getInstance().getConnection();
                dataSet = RelationalAPI.getInstance().executeQuery(sq, connection);
                // This moves to the first row. A getRow() result of 0 means the query returned
                // nothing.
                dataSet.next();
                if(dataSet.getRow() != 0){
                    String insertQueryStr = DBUtil.getInsertIntoSelectQuery("ResourceFailedPatchesCount", RelationalAPI.getInstance().getSelectSQL(sq));
                    logger.log(Level.INFO, "Query to update ResourceFailedPatchesCount: "+insertQueryStr);
                    RelationalAPI.getInstance().execute(insertQueryStr);
                    // The single insert covered every returned resource, so nothing is left to
                    // reset.
                    resourceYetToProcess.clear();
                }
            }
            // update dataObject for all data 
            else{
                // Existing rows are present: the returned counts are merged into the loaded data
                // object, which is then saved in one update.
                logger.log(Level.INFO, "Data available in ResourceFailedPatchesCount.");
                logger.log(Level.INFO, "Query to fetch data to be updated: "+RelationalAPI.getInstance().getSelectSQL(sq));
                connection = RelationalAPI.getInstance().getConnection();
                dataSet=RelationalAPI.getInstance().executeQuery(sq, connection);
                dataSet.next();
                // if no applicable data mark all 0
                if(dataSet.getRow() == 0){
                    uq = new UpdateQueryImpl("ResourceFailedPatchesCount");
                    uq.setUpdateColumn("FAILED_PATCHES", new Integer(0));
                    uq.setUpdateColumn("DB_UPDATED_TIME",System.currentTimeMillis());
                    uq.setCriteria(new Criteria(Column.getColumn("ResourceFailedPatchesCount", "RESOURCE_ID"),resourceList.toArray(),QueryConstants.IN));
                    SyMUtil.getPersistence().update(uq);
                    logger.log(Level.INFO, "No applicable data. Updated entries to 0 in ResourceFailedPatchesCount for resources: "+resourceList);
                }
                else{
                    do{
                        Long resourceID = (Long)dataSet.getValue("RESOURCE_ID");
                        Integer failedCount = (Integer)dataSet.getValue("FAILED_PATCHES_COUNT");

                        Criteria resourceCriteria = new Criteria(Column.getColumn("ResourceFailedPatchesCount", "RESOURCE_ID"),resourceID,QueryConstants.EQUAL);
                        Row existingRow = resourceFailedPatchesDobj.getRow("ResourceFailedPatchesCount", resourceCriteria);

                        // This is an upsert against the loaded rows. A resource without a row gets
                        // a new one.
                        if(existingRow != null){
                            existingRow.set("FAILED_PATCHES", failedCount);
                            existingRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
                            resourceFailedPatchesDobj.updateRow(existingRow);
                        }
                        else{
                            Row newRow = new Row("ResourceFailedPatchesCount");
                            newRow.set("RESOURCE_ID", resourceID);
                            newRow.set("FAILED_PATCHES", failedCount);
                            newRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
                            resourceFailedPatchesDobj.addRow(newRow);
                        }
                        // Because resourceID is a Long, this calls remove(Object), which removes
                        // that element rather than an element at an index.
                        resourceYetToProcess.remove(resourceID);
                    }while(dataSet.next());
                    
                    //mark all remaining resources 0
                    if(!resourceYetToProcess.isEmpty()){
                        logger.log(Level.INFO, "Yet to process resource list: "+resourceYetToProcess);
                        for(Object resID : resourceYetToProcess){
                            Long resourceID = (Long)resID;
                            Criteria resourceCriteria = new Criteria(Column.getColumn("ResourceFailedPatchesCount", "RESOURCE_ID"),resourceID,QueryConstants.EQUAL);
                            Row existingRow = resourceFailedPatchesDobj.getRow("ResourceFailedPatchesCount", resourceCriteria);
                            if(existingRow != null){
                                existingRow.set("FAILED_PATCHES", new Integer(0));
                                existingRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
                                resourceFailedPatchesDobj.updateRow(existingRow);
                            }
                        }
                    }
                    SyMUtil.getPersistence().update(resourceFailedPatchesDobj);
                }
            }
            logger.log(Level.INFO, "Updated ResourceFailedPatchesCount");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception when updating ResourceFailedPatchesCount",e);
        }
        finally{
            try{
                // The data set is closed before its connection. A failure while closing is logged
                // only.
                if(dataSet != null){dataSet.close();}
                if(connection != null){connection.close();}
            }
            catch(Exception e){
                logger.log(Level.SEVERE, "Exception when closing dataset and connections",e);
            }
        }
    }

    /**
     * Returns SUMMARY_SCOPE_ID from the TechnicianScopeRel row for techId. It returns 0 when there
     * is no row or when an error occurs, and errors are logged rather than thrown.
     */
    public Long getSummaryScopeIdForTechnician(Long techId) {
        String methodName = "getSummaryScopeIdForTechnician";
        Long summaryScopeId = 0L;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TechnicianScopeRel"));
            selectQuery.addSelectColumn(Column.getColumn("TechnicianScopeRel", "*"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("TechnicianScopeRel", "TECH_ID"), techId, QueryConstants.EQUAL));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            logger.log(Level.INFO, "Query is " + RelationalAPI.getInstance().getSelectSQL(selectQuery));
            if (dataObject != null && !dataObject.isEmpty()) {
                Row techScopeRelRow = dataObject.getRow("TechnicianScopeRel");
                if (techScopeRelRow != null) {
                    summaryScopeId = (Long)techScopeRelRow.get("SUMMARY_SCOPE_ID");
                }
            }
        }
        catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in Class :: " + sourceClass + ".Method :: " + "getSummaryScopeIdForTechnician" + ".  Exception is " + exp.getMessage());
        }
        return summaryScopeId;
    }

    public Long getSummaryScopeIdForCustomer(Long customerId) {
        String methodName = "getSummaryScopeIdForCustomer";
        Long summaryScopeId = 0L;
        try {
            // The cache is checked first, and a hit skips the query. Callers get 0 when neither
            // the cache nor the table has a value.
            if (CacheAccess.getLongImpl().OrgCache.key("SummaryScope::Customer::" + customerId).get() != null) {
                summaryScopeId = CacheAccess.getLongImpl().OrgCache.key("SummaryScope::Customer::" + customerId).get();
            }
            else {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomerScopeRel"));
                selectQuery.addSelectColumn(Column.getColumn("CustomerScopeRel", "*"));
                selectQuery.setCriteria(new Criteria(Column.getColumn("CustomerScopeRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
                DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
                logger.log(Level.INFO, "Query for getSummaryScopeIdForCustomer " + RelationalAPI.getInstance().getSelectSQL(selectQuery));
                if (dataObject != null && !dataObject.isEmpty()) {
                    Row custScopeRelRow = dataObject.getRow("CustomerScopeRel");
                    if (custScopeRelRow != null) {
                        summaryScopeId = (Long)custScopeRelRow.get("SUMMARY_SCOPE_ID");
                        // Both directions are cached: customer to scope, and scope to customer.
                        // When no row is found nothing is cached, so the next call queries again.
                        CacheAccess.getLongImpl().OrgCache.key("SummaryScope::Customer::" + customerId).set(summaryScopeId);
                        CacheAccess.getLongImpl().OrgCache.key("CustomerScope::Summary::" + summaryScopeId).set(customerId);
                    }
                }
            }
        }
        catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in Class :: " + sourceClass + ".Method :: " + "getSummaryScopeIdForCustomer" + ".  Exception is " + exp.getMessage());
        }
        return summaryScopeId;
    }

    /**
     * Adds only the scope ids that are not already in SummaryReqScopes. The caller's list is
     * modified: ids already present are removed from it. Errors are logged and not rethrown.
     */
    public void addToSummaryRequiredScopes(List<Long> scopeList) {
        String methodName = "addToSummaryRequiredScopes";
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SummaryReqScopes"));
            selectQuery.addSelectColumn(Column.getColumn("SummaryReqScopes", "*"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("SummaryReqScopes", "SUMMARY_SCOPE_ID"), scopeList.toArray(new Long[0]), QueryConstants.IN));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator<Row> summaryReqScopeRowIterator = dataObject.getRows("SummaryReqScopes");
                List<Long> existingScopeList = DBUtil.getColumnValuesAsList(summaryReqScopeRowIterator, "SUMMARY_SCOPE_ID");
                scopeList.removeAll(existingScopeList);
            }
            DataObject scopeDO = new WritableDataObject();
            Iterator<Long> itr = scopeList.iterator();
            while (itr.hasNext()) {
                Row scopeRow = new Row("SummaryReqScopes");
                scopeRow.set("SUMMARY_SCOPE_ID", itr.next());
                scopeDO.addRow(scopeRow);
            }
            SyMUtil.getPersistence().add(scopeDO);
        }
        catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in Class :: " + sourceClass + ".Method :: " + "addToSummaryRequiredScopes" + ".  Exception is " + exp.getMessage());
        }
    }

    /**
     * Single-id form. A row is added only when none exists for scopeId, and an existing row is
     * written back unchanged.
     */
    public void addToSummaryRequiredScopes(Long scopeId) {
        String methodName = "addToSummaryRequiredScopes";
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SummaryReqScopes"));
            selectQuery.addSelectColumn(Column.getColumn("SummaryReqScopes", "*"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("SummaryReqScopes", "SUMMARY_SCOPE_ID"), scopeId, QueryConstants.EQUAL));
            DataObject scopeDO = SyMUtil.getPersistence().get(selectQuery);
            Row scopeRow = scopeDO.getRow("SummaryReqScopes");
            if (scopeRow == null) {
                scopeRow = new Row("SummaryReqScopes");
                scopeRow.set("SUMMARY_SCOPE_ID", scopeId);
                scopeDO.addRow(scopeRow);
            }
            SyMUtil.getPersistenceLite().update(scopeDO);
        }
        catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in Class :: " + sourceClass + ".Method :: " + "addToSummaryRequiredScopes" + ".  Exception is " + exp.getMessage());
        }
    }

    /**
     * delete all summary required scope ids from summary table
     */
    public void clearSummaryRequiredScopes() {
        String methodName = "clearSummaryRequiredScopes";
        try {
            // Having no criteria, this removes every row of SummaryReqScopes. Failures are only
            // logged.
            DeleteQuery deleteQuery = new DeleteQueryImpl("SummaryReqScopes");

            SyMUtil.getPersistence().delete(deleteQuery);
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in Class :: " + sourceClass + ".Method :: " + "clearSummaryRequiredScopes" + ".  Exception is " + exp.getMessage());
        }
    }

    /**
     * delete summary scope ids
     *
     * @param scopeList -- scope ids that to be cleared
     */
    public void deleteSummaryRequiredScopes(List<Long> scopeList) {
        String methodName = "deleteSummaryRequiredScopes";
        try {
            DeleteQuery deleteQuery = new DeleteQueryImpl("SummaryReqScopes");
            // A null list throws here. The exception is logged and nothing is deleted.
            deleteQuery.setCriteria(new Criteria(Column.getColumn("SummaryReqScopes", "SUMMARY_SCOPE_ID"), scopeList.toArray(new Long[0]), QueryConstants.IN));

            SyMUtil.getPersistence().delete(deleteQuery);
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in Class :: " + sourceClass + ".Method :: " + "deleteSummaryRequiredScopes" + ".  Exception is " + exp.getMessage());
        }
    }

    public List<Long> getSummaryScopeIdForTechnicians() {
        return getSummaryScopeIdForTechnicians(null);
    }

    /**
     * get summary scope ids of all technicians or selected technicians
     *
     * @param techArr -- if null get all else get only mentioned techs
     * @return scopeList
     */
    public List<Long> getSummaryScopeIdForTechnicians(Long[] techArr) {
        String methodName = "getSummaryScopeIdForTechnicians";
        List<Long> summaryScopeList = new ArrayList<>();
        try {
            logger.log(Level.INFO, "" + (techArr == null ? 0 : techArr.length));
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TechnicianScopeRel"));
            selectQuery.addJoin(new Join("TechnicianScopeRel", "SummaryScopeDefn", new String[]{"SUMMARY_SCOPE_ID"}, new String[]{"SUMMARY_SCOPE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("TechnicianScopeRel", "AaaAccount", new String[]{"TECH_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("SummaryScopeDefn", "*"));
            Criteria roleNameCriteria = new Criteria(Column.getColumn("AaaRole", "NAME"), new String[]{"PatchMgmt_Read", "Report_Read"}, QueryConstants.IN);
            Criteria criteria = roleNameCriteria;
            // A null array means all technicians. The role filter applies either way.
            if (techArr != null) {
                Criteria techIdCriteria = new Criteria(Column.getColumn("TechnicianScopeRel", "TECH_ID"), techArr, QueryConstants.IN);
                criteria = criteria.and(techIdCriteria);
            }
            selectQuery.setCriteria(criteria);
            // Distinct removes repeats caused by a technician holding both roles or sharing a
            // scope with other technicians.
            selectQuery.setDistinct(Boolean.TRUE);
            logger.log(Level.INFO, "Query is " + RelationalAPI.getInstance().getSelectSQL(selectQuery));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            // On no rows or on failure the list stays empty.
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator summaryScopeIterator = dataObject.getRows("SummaryScopeDefn");
                summaryScopeList = DBUtil.getColumnValuesAsList(summaryScopeIterator, "SUMMARY_SCOPE_ID");
            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in Class :: " + sourceClass + ".Method :: " + "getSummaryScopeIdForTechnicians" + ".  Exception is " + exp.getMessage());
        }
        return summaryScopeList;
    }

    /**
     * get first technician for each of the given summary scope ids
     *
     * @param scopeId -- ids that need its first tech id
     * @return the first mapped technicians for the summary scope ids
     */
    public List<Long> getFirstTechIdForScopeId(List<Long> scopeId) {
        String methodName = "getFirstTechIdForScopeId";
        Long technicianId = 0L;
        Long scopeIdToMap = 0L;
        DataSet dataSet = null;
        Connection conn = null;
        Map<Long, Long> scopeIdToTechIdMap = new HashMap<>();
        try {
            Column summaryScopeColumn = Column.getColumn("TechnicianScopeRel", "SUMMARY_SCOPE_ID");
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TechnicianScopeRel"));
            selectQuery.addSelectColumn(Column.getColumn("TechnicianScopeRel", "*"));
            // A null list throws here. The exception is caught and an empty list is returned.
            selectQuery.setCriteria(new Criteria(summaryScopeColumn, scopeId.toArray(), QueryConstants.IN));
            // Sorting by scope id groups each scope's rows together. Within a scope the rows are
            // not ordered, so the "first" technician is whichever row the database returns first.
            SortColumn sortColumn = new SortColumn(summaryScopeColumn, true);
            selectQuery.addSortColumn(sortColumn);
            conn = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, conn);
            logger.log(Level.INFO, "Query is " + RelationalAPI.getInstance().getSelectSQL(selectQuery));
            while (dataSet.next()) {
                scopeIdToMap = (Long) dataSet.getValue("SUMMARY_SCOPE_ID");
                technicianId = (Long) dataSet.getValue("TECH_ID");
                // Only the first row seen for a scope is kept, so later technicians of the same
                // scope are ignored.
                if (!scopeIdToTechIdMap.containsKey(scopeIdToMap)) {
                    //first tech of the summary scope id
                    scopeIdToTechIdMap.put(scopeIdToMap, technicianId);
                }
            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in Class :: " + sourceClass + ".Method :: " + "getFirstTechIdForScopeId" + ".  Exception is " + exp.getMessage());
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    SyMLogger.log(logger.getName(), Level.INFO, "Unable to close connection ", e);
                }
            }
            if (dataSet != null) {
                try {
                    dataSet.close();
                } catch (SQLException e) {
                    SyMLogger.log(logger.getName(), Level.INFO, "Unable to close dataSet ", e);
                }
            }
        }
        // The values come from a HashMap, so their order follows neither the input list nor the
        // scope ids. There is one entry per scope that has at least one technician, and the list
        // is empty on failure.
        return scopeIdToTechIdMap.values().stream().collect(Collectors.toList());
    }

    /**
     * get first technician for the given summary scope id
     *
     * @param scopeId -- id that need its first tech id
     * @return the first mapped technician for the summary scopeid
     */
    public Long getFirstTechIdForScopeId(Long scopeId) {
        // When no TechnicianScopeRel row exists for the scope, or the lookup fails, the list is
        // empty and get(0) throws IndexOutOfBoundsException to the caller.
        return getFirstTechIdForScopeId(Arrays.asList(scopeId)).get(0);
    }

    public List<Long> getSummaryScopeIdForCustomer() {
        return getSummaryScopeIdForCustomer((Long[]) null);
    }

    /**
     * get Summary Scope id for Customers
     *
     * @param customerIdArr -- get summary scope id for selected customers
     * @return summary scope id for customers
     */
    public List<Long> getSummaryScopeIdForCustomer(Long[] customerIdArr) {
        String methodName = "getSummaryScopeIdForCustomer";
        // An empty list when nothing matches or the query fails.
        List<Long> summaryScopeIds = new ArrayList<>();
        try {
            logger.log(Level.INFO, "" + (customerIdArr == null ? 0 : customerIdArr.length));
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomerScopeRel"));
            selectQuery.addSelectColumn(Column.getColumn("CustomerScopeRel", "*"));
            // A null array means every customer's scopes are returned.
            if (customerIdArr != null) {
                selectQuery.setCriteria(new Criteria(Column.getColumn("CustomerScopeRel", "CUSTOMER_ID"), customerIdArr, QueryConstants.IN));
            }
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            logger.log(Level.INFO, "Query is " + RelationalAPI.getInstance().getSelectSQL(selectQuery));
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator customerScopeRowIterator = dataObject.getRows("CustomerScopeRel");
                summaryScopeIds = DBUtil.getColumnValuesAsList(customerScopeRowIterator, "SUMMARY_SCOPE_ID");
            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in Class :: " + sourceClass + ".Method :: " + "getSummaryScopeIdForCustomer" + ".  Exception is " + exp.getMessage());
        }

        return summaryScopeIds;
    }

    public List<Long> getSummaryScopeIdForRemoteOffice() {
        // The cast picks the List overload. A bare null would be ambiguous against the Long
        // overload.
        return getSummaryScopeIdForRemoteOffice((List) null);
    }

    /**
     * get Summary Scope id for Remote Office
     *
     * @param boIdList -- get summary scope id for selected remote offices
     * @return summary scope id for remote offices
     */
    public List getSummaryScopeIdForRemoteOffice(List boIdList) {
        String methodName = "getSummaryScopeIdForRemoteOffice";
        List summaryScopeIdList = new ArrayList();
        try {
            logger.log(Level.INFO, "" + (boIdList == null ? 0 : boIdList.size()));
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ROScopeRel"));
            selectQuery.addJoin(new Join("ROScopeRel", "SummaryScopeDefn", new String[]{"SUMMARY_SCOPE_ID"}, new String[]{"SUMMARY_SCOPE_ID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("ROScopeRel", "*"));
            // Only scopes of the remote-office type are returned, even if ROScopeRel links other
            // scope types.
            Criteria roScopeCriteria = new Criteria(Column.getColumn("SummaryScopeDefn", "SCOPE_TYPE"), SummaryScopeConstants.REMOTE_OFFICE, QueryConstants.EQUAL);
            Criteria criteria = roScopeCriteria;
            // A null list means all branch offices.
            if (boIdList != null) {
                Criteria boCriteria = new Criteria(Column.getColumn("ROScopeRel", "BRANCH_OFFICE_ID"), boIdList.toArray(new Long[0]), QueryConstants.IN);
                criteria = criteria.and(boCriteria);
            }
            selectQuery.setCriteria(criteria);
            selectQuery.setDistinct(Boolean.TRUE);
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            logger.log(Level.INFO, "Query is " + RelationalAPI.getInstance().getSelectSQL(selectQuery));
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator roScopeRelIterator = dataObject.getRows("ROScopeRel");
                summaryScopeIdList = DBUtil.getColumnValuesAsList(roScopeRelIterator, "SUMMARY_SCOPE_ID");
            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in Class :: " + sourceClass + ".Method :: " + "getSummaryScopeIdForRemoteOffice" + ".  Exception is " + exp.getMessage());
        }

        return summaryScopeIdList;
    }

    /**
     * get summary scope id for a Remote office
     *
     * @param boId -- used to get summary scope of the given BO
     * @return summary scope id of the remote office
     */
    public Long getSummaryScopeIdForRemoteOffice(Long boId) {
        String methodName = "getSummaryScopeIdForRemoteOffice";
        Long boScopeID = 0L;
        try {
            // A cached scope id is returned without touching the database. A miss or a failure
            // leaves the result at 0, so 0 means no remote-office scope was found for this branch
            // office.
            if (CacheAccess.getLongImpl().OrgCache.key("SummaryScope::RemoteOffice::" + boId).get() != null) {
                boScopeID = CacheAccess.getLongImpl().OrgCache.key("SummaryScope::RemoteOffice::" + boId).get();
            } else {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ROScopeRel"));
                selectQuery.addJoin(new Join("ROScopeRel", "SummaryScopeDefn", new String[]{"SUMMARY_SCOPE_ID"}, new String[]{"SUMMARY_SCOPE_ID"}, Join.INNER_JOIN));
                selectQuery.addSelectColumn(Column.getColumn("SummaryScopeDefn", "*"));
                Criteria boCriteria = new Criteria(Column.getColumn("ROScopeRel", "BRANCH_OFFICE_ID"), (Object) boId, QueryConstants.EQUAL);
                Criteria roScopeCriteria = new Criteria(Column.getColumn("SummaryScopeDefn", "SCOPE_TYPE"), SummaryScopeConstants.REMOTE_OFFICE, QueryConstants.EQUAL);
                selectQuery.setCriteria(boCriteria.and(roScopeCriteria));
                selectQuery.setDistinct(Boolean.TRUE);
                DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
                logger.log(Level.INFO, "Query is " + RelationalAPI.getInstance().getSelectSQL(selectQuery));
                if (dataObject != null && !dataObject.isEmpty()) {
                    // Only one SummaryScopeDefn row is read. If the branch office maps to several
                    // remote-office scopes, any one of them may be returned and cached.
                    Row scopeDefnRow = dataObject.getRow("SummaryScopeDefn");
                    if (scopeDefnRow != null) {
                        boScopeID = (Long) scopeDefnRow.get("SUMMARY_SCOPE_ID");
                        // Both directions are cached together, branch office to scope and scope to
                        // branch office, so either lookup can later be served from the cache.
                        CacheAccess.getLongImpl().OrgCache.key("SummaryScope::RemoteOffice::" + boId).set(boScopeID);
                        CacheAccess.getLongImpl().OrgCache.key("RemoteOfficeScope::Summary::" + boScopeID).set(boId);
                    }
                }
            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in Class :: " + sourceClass + ".Method :: " + "getSummaryScopeIdForRemoteOffice" + ".  Exception is " + exp.getMessage());
        }
        return boScopeID;
    }

    public List getBOScopesForTechId(Long[] techIdArr) {
        String methodName = "getBOScopesForTechId";
        List boScopeList = new ArrayList();
        List<Long> roMappedTechs = new ArrayList<>();
        List<Long> cgMappedTechs = new ArrayList<>();
        try {
            // A null array throws here. The exception is caught and an empty list is returned.
            for (Long techId : techIdArr) {
                boolean isTechMapWithCG = DCCoreUserHandler.isUserMappedWithCustomGroup(techId);
                boolean isTechMapWithRO = DCCoreUserHandler.isUserMappedWithRO(techId);
                // A technician mapped to both custom groups and remote offices is handled only
                // through the custom-group query. A technician mapped to neither contributes
                // nothing.
                if (isTechMapWithCG) {
                    cgMappedTechs.add(techId);
                } else if (isTechMapWithRO) {
                    roMappedTechs.add(techId);
                }
            }
            if (roMappedTechs.size() > 0) {
                //get scope for direct remote office mapping
                Criteria roScopeCriteria = new Criteria(Column.getColumn("SummaryScopeDefn", "SCOPE_TYPE"), SummaryScopeConstants.REMOTE_OFFICE, QueryConstants.EQUAL);
                Criteria techIdCriteria = new Criteria(Column.getColumn("UserRemoteOfficeMapping", "LOGIN_ID"), roMappedTechs.toArray(new Long[0]), QueryConstants.IN);

                // The scope-type filter and the technician filter are put into the join conditions
                // rather than into the WHERE clause. The only WHERE filter is the role check.
                Criteria scopeJoinCriteria = roScopeCriteria.and(new Criteria(Column.getColumn("SummaryScopeDefn", "SUMMARY_SCOPE_ID"), Column.getColumn("ROScopeRel", "SUMMARY_SCOPE_ID"), QueryConstants.EQUAL));
                Criteria remoteOfficeJoinCriteria = techIdCriteria.and(new Criteria(Column.getColumn("ROScopeRel", "BRANCH_OFFICE_ID"), Column.getColumn("UserRemoteOfficeMapping", "BRANCH_OFFICE_ID"), QueryConstants.EQUAL));
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SummaryScopeDefn"));
                selectQuery.addJoin(new Join("SummaryScopeDefn", "ROScopeRel", scopeJoinCriteria, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("ROScopeRel", "UserRemoteOfficeMapping", remoteOfficeJoinCriteria, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("UserRemoteOfficeMapping", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
                // Only technicians holding PatchMgmt_Read or Report_Read contribute scopes, the
                // same role rule used for technician summary scopes.
                selectQuery.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), new String[]{"PatchMgmt_Read", "Report_Read"}, QueryConstants.IN));
                selectQuery.setDistinct(Boolean.TRUE);
                selectQuery.addSelectColumn(Column.getColumn("SummaryScopeDefn", "SUMMARY_SCOPE_ID"));
                DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
                if (dataObject != null && !dataObject.isEmpty()) {
                    Iterator summaryScopedefnRowIterator = dataObject.getRows("SummaryScopeDefn");
                    List<Long> remoteOfficeScopeList = DBUtil.getColumnValuesAsList(summaryScopedefnRowIterator, "SUMMARY_SCOPE_ID");
                    boScopeList.addAll(remoteOfficeScopeList);
                }
            }
            //get scope for techs mapped through custom groups
            if (cgMappedTechs.size() > 0) {

                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
                selectQuery.addJoin(new Join("BranchOfficeDetails", "BranchMemberResourceRel", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("BranchOfficeDetails", "ROScopeRel", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));

                Criteria roScopeCriteria = new Criteria(Column.getColumn("SummaryScopeDefn", "SCOPE_TYPE"), SummaryScopeConstants.REMOTE_OFFICE, QueryConstants.EQUAL);
                Criteria joinCriteria = new Criteria(Column.getColumn("ROScopeRel", "SUMMARY_SCOPE_ID"), Column.getColumn("SummaryScopeDefn", "SUMMARY_SCOPE_ID"), QueryConstants.EQUAL);
                selectQuery.addJoin(new Join("ROScopeRel", "SummaryScopeDefn", roScopeCriteria.and(joinCriteria), Join.INNER_JOIN));

                Column column = new Column("SummaryScopeDefn", "SUMMARY_SCOPE_ID");
                // The distinct column keeps one row per scope even when many member resources fall
                // in the same branch office.
                column = column.distinct();
                selectQuery.addSelectColumn(column);

                SelectQuery subQuery = new SelectQueryImpl(Table.getTable("UserCustomGroupMapping"));
                subQuery.addJoin(new Join("UserCustomGroupMapping", "CustomGroupMemberRel", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, Join.INNER_JOIN));
                subQuery.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"));
                subQuery.setCriteria(new Criteria(Column.getColumn("UserCustomGroupMapping", "LOGIN_ID"), cgMappedTechs.toArray(new Long[0]), QueryConstants.EQUAL));

                // The subquery yields the member resources of the custom groups mapped to the
                // selected technicians. Branch offices containing any of those resources are
                // matched.
                DerivedColumn derivedColumn = new DerivedColumn("RESOURCE_IDS", subQuery);
                Criteria criteria = new Criteria(Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID"), derivedColumn, QueryConstants.IN);
                selectQuery.setCriteria(criteria);

                DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
                if (dataObject != null && !dataObject.isEmpty()) {
                    Iterator summaryScopedefnRowIterator = dataObject.getRows("SummaryScopeDefn");
                    List<Long> remoteOfficeScopeList = DBUtil.getColumnValuesAsList(summaryScopedefnRowIterator, "SUMMARY_SCOPE_ID");
                    // Results of the two queries are appended without removing duplicates between
                    // them.
                    boScopeList.addAll(remoteOfficeScopeList);
                }
            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in Class :: " + sourceClass + ".Method :: " + "getBOScopesForTechId" + ".  Exception is " + exp.getMessage());
        }
        return boScopeList;
    }

    /*
     * Utility methods for patch scopes, reporting, version collections, health severity counts and
     * message formatting.
     */
    /**
     * Returns the summary scope IDs of remote-office scopes whose branch office belongs to one of
     * the given customers. An error is logged with its message only and yields an empty list.
     */
    public List getBOScopesForCustomerIds(Long[] customerIdArray) {
        final String methodName = "getBOScopesForCustomerIds";
        List boScopeList = new ArrayList();
        try {
            Criteria summaryScopeRoScopeJoinCriteria = new Criteria(Column.getColumn("SummaryScopeDefn", "SUMMARY_SCOPE_ID"), Column.getColumn("ROScopeRel", "SUMMARY_SCOPE_ID"), QueryConstants.EQUAL);
            // The scope-type filter sits in the join condition, so only remote-office scopes are
            // joined to ROScopeRel.
            summaryScopeRoScopeJoinCriteria = summaryScopeRoScopeJoinCriteria.and(new Criteria(Column.getColumn("SummaryScopeDefn", "SCOPE_TYPE"), SummaryScopeConstants.REMOTE_OFFICE, QueryConstants.EQUAL));

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SummaryScopeDefn"));
            selectQuery.addJoin(new Join("SummaryScopeDefn", "ROScopeRel", summaryScopeRoScopeJoinCriteria, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ROScopeRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
            selectQuery.setCriteria(new Criteria(Column.getColumn("BranchOfficeDetails", "CUSTOMER_ID"), customerIdArray, QueryConstants.IN));
            selectQuery.addSelectColumn(Column.getColumn("SummaryScopeDefn", "SUMMARY_SCOPE_ID"));

            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator summaryScopedefnRowIterator = dataObject.getRows("SummaryScopeDefn");
                boScopeList = DBUtil.getColumnValuesAsList(summaryScopedefnRowIterator, "SUMMARY_SCOPE_ID");
            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in Class :: " + sourceClass + ".Method :: " + methodName + ".  Exception is " + exp.getMessage());
        }
        return boScopeList;
    }

    /**
     * True when any PMPatchAppType row for this patch matches the "office" app type criterion.
     * Data access errors propagate to the caller.
     */
    public boolean isOfficePatch(long patchID) throws DataAccessException {
        boolean isOfficePatch = Boolean.FALSE;
        Criteria patchCrit = new Criteria(Column.getColumn("PMPatchAppType", "PATCHID"), patchID, QueryConstants.EQUAL);
        Criteria appTypeCrit = new Criteria(Column.getColumn("PMPatchAppType", "APPTYPE"), "office", QueryConstants.CONTAINS);
        Criteria criteria = patchCrit.and(appTypeCrit);
        DataObject officePatchDO = DataAccess.get("PMPatchAppType", criteria);
        if ((officePatchDO != null) && (!officePatchDO.isEmpty())) {
            isOfficePatch = Boolean.TRUE;
        }
        return isOfficePatch;
    }

    public HashMap<String, Object> getQueryReportInfoMap(Long loginID) {

        HashMap<String, Object> queryReportInfoMap = new HashMap<String, Object>();
        boolean reportInfoMsgNeeded = Boolean.FALSE;
        List<String> queryReportList = new ArrayList<String>();

        try {
            String renderReportInfoMsg = getPatchDBParameter("Render_Report_Info_Msg");

            // "No", in any case, turns the message off. A missing parameter or any other value
            // falls through to the role check.
            if ((renderReportInfoMsg != null) && (renderReportInfoMsg.equalsIgnoreCase("No"))) {
                reportInfoMsgNeeded = Boolean.FALSE;
            } else if ((DCCoreUserHandler.isUserInRole(loginID, "PatchMgmt_Read")) || (DCCoreUserHandler.isUserInRole(loginID, "Report_Read"))) {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CRSaveViewDetails"));
                selectQuery.addSelectColumn(Column.getColumn("CRSaveViewDetails", "*"));
                Criteria criteria = new Criteria(Column.getColumn("CRSaveViewDetails", "QR_QUERY"), "TechAffPatchStatus", QueryConstants.CONTAINS, Boolean.FALSE);
                criteria = criteria.or(new Criteria(Column.getColumn("CRSaveViewDetails", "QR_QUERY"), "TechAffSystemCount", QueryConstants.CONTAINS, Boolean.FALSE));
                criteria = criteria.or(new Criteria(Column.getColumn("CRSaveViewDetails", "QR_QUERY"), "TechnicianPatchReports", QueryConstants.CONTAINS, Boolean.FALSE));
                criteria = criteria.or(new Criteria(Column.getColumn("CRSaveViewDetails", "QR_QUERY"), "CustAffPatchStatus", QueryConstants.CONTAINS, Boolean.FALSE));
                criteria = criteria.or(new Criteria(Column.getColumn("CRSaveViewDetails", "QR_QUERY"), "CustAffSystemCount", QueryConstants.CONTAINS, Boolean.FALSE));
                criteria = criteria.or(new Criteria(Column.getColumn("CRSaveViewDetails", "QR_QUERY"), "CustomerPatchReports", QueryConstants.CONTAINS, Boolean.FALSE));
                criteria = criteria.or(new Criteria(Column.getColumn("CRSaveViewDetails", "QR_QUERY"), "BOAffPatchStatus", QueryConstants.CONTAINS, Boolean.FALSE));
                criteria = criteria.or(new Criteria(Column.getColumn("CRSaveViewDetails", "QR_QUERY"), "BOAffSystemCount", QueryConstants.CONTAINS, Boolean.FALSE));
                criteria = criteria.or(new Criteria(Column.getColumn("CRSaveViewDetails", "QR_QUERY"), "BOPatchReports", QueryConstants.CONTAINS, Boolean.FALSE));
                criteria = criteria.or(new Criteria(Column.getColumn("CRSaveViewDetails", "QR_QUERY"), "CustSeverityPatchCnt", QueryConstants.CONTAINS, Boolean.FALSE));
                criteria = criteria.or(new Criteria(Column.getColumn("CRSaveViewDetails", "QR_QUERY"), "TechSeverityPatchCnt", QueryConstants.CONTAINS, Boolean.FALSE));

                selectQuery.setCriteria(criteria);
                DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
                // The flag becomes true as soon as any saved report uses one of the listed
                // queries, and reportList collects their display names.
                if ((dataObject != null) && !(dataObject.isEmpty())) {
                    reportInfoMsgNeeded = Boolean.TRUE;
                    Iterator<Row> crSaveViewDetailsRowIterator = dataObject.getRows("CRSaveViewDetails");
                    while (crSaveViewDetailsRowIterator.hasNext()) {
                        Row crsaveViewDetailsRow = crSaveViewDetailsRowIterator.next();
                        queryReportList.add((String) crsaveViewDetailsRow.get("DISPLAY_CRVIEWNAME"));
                    }
                }

            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred while determining Query Report Info Message is needed.  Exception is ", exp);
        }
        // Both keys are always present, even after an exception, so callers can read them without
        // null checks.
        queryReportInfoMap.put("reportInfoMsgNeeded", reportInfoMsgNeeded);
        queryReportInfoMap.put("reportList", queryReportList);
        return queryReportInfoMap;
    }

    /**
     * Despite the name, this returns customer IDs, one per matching CustomerScopeRel row, not a
     * flag. A customer linked through several scopes can appear more than once. An empty list
     * means no match or a failure.
     */
    public ArrayList<Long> isTechSummaryRequired(Long techId, Long[] customerId) {
        ArrayList<Long> techSummaryReqList = new ArrayList<Long>();

        try {
            Persistence persistence = SyMUtil.getPersistence();

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SummaryReqScopes"));

            selectQuery.addJoin(new Join("SummaryReqScopes", "TechnicianScopeRel", new String[]{"SUMMARY_SCOPE_ID"}, new String[]{"SUMMARY_SCOPE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("TechnicianScopeRel", "CustomerScopeRel", new String[]{"SUMMARY_SCOPE_ID"}, new String[]{"SUMMARY_SCOPE_ID"}, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("TechnicianScopeRel", "TECH_ID"), techId, QueryConstants.EQUAL);
            // A null customerId array applies no customer filter, so rows for every customer of
            // this technician are returned.
            if (customerId != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("CustomerScopeRel", "CUSTOMER_ID"), customerId, QueryConstants.IN));
            }
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("SummaryReqScopes", "SUMMARY_SCOPE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("TechnicianScopeRel", "TECH_ID"));
            selectQuery.addSelectColumn(Column.getColumn("TechnicianScopeRel", "SUMMARY_SCOPE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("TechnicianScopeRel", "TECH_SCOPE_REL_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CustomerScopeRel", "CUSTOMER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CustomerScopeRel", "SUMMARY_SCOPE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CustomerScopeRel", "CUST_SCOPE_REL_ID"));
            DataObject dataObject = persistence.get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator customScopeRelItr = dataObject.getRows("CustomerScopeRel");
                while (customScopeRelItr.hasNext()) {
                    Row row = (Row) customScopeRelItr.next();
                    techSummaryReqList.add((Long) row.get("CUSTOMER_ID"));
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return techSummaryReqList;
    }

    public void addToVersionChangedCollection(ArrayList collectionIds){
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("VersionChangedColln"));
            Column col = Column.getColumn("VersionChangedColln", "COLLECTION_ID");
            Criteria criteria = new Criteria(col, collectionIds.toArray(), QueryConstants.IN);
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.setCriteria(criteria);
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            ArrayList collIDsAlreadyExist = new ArrayList();
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("VersionChangedColln");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    collIDsAlreadyExist.add(row.get("COLLECTION_ID"));
                } 
            }

            dataObject = SyMUtil.getPersistence().constructDataObject();
            // Only IDs not already in VersionChangedColln are added, so repeated calls for the
            // same collection insert no second row.
            for (Object collectionId : collectionIds) {
                if(!collIDsAlreadyExist.contains(collectionId)){
                    Row row = new Row("VersionChangedColln");
                    row.set("COLLECTION_ID", collectionId);
                    dataObject.addRow(row);
                }
            }
            SyMUtil.getPersistence().add(dataObject);
            // This logs the whole input list, including IDs that were skipped because they already
            // existed.
            logger.log(Level.INFO, "CollectionId added to VERSIONCHANGEDCOLLN table are : {0}", new Object[]{collectionIds});
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while adding collection ID to VersionChangedColln",ex);
        }
    }

    public String getBaseServerUrl() {
        return new DCUtilAccessImpl().getServerURL();
    }

    /**
     * Only the first character is checked: "[1]" and " {" both give false. A null input throws
     * inside the try, is logged and gives false.
     */
    public static boolean isJsonData(String data) {
        boolean isJson = false;
        try {
            if (data.startsWith("{")) {
                isJson = true;
            } else {
                isJson = false;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred ", ex);
        }
        return isJson;
    }

    /**
     * Closes every message mapped to the action for the current user on the patch home page. Any
     * failure is rethrown as an internal-error DCAPIException carrying the original message.
     */
    public void hideMessageForAction(String actionName) throws DCAPIException {
        try {
            Long userID1 = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
            DataObject contentDO = new PatchConfigUtil().getActionToStatusData(actionName);
            Iterator closedItr = contentDO.getRows("MsgContent");
            while (closedItr.hasNext()) {
                Row row = (Row) closedItr.next();
                Long msgid = (Long) row.get("MSG_CONTENT_ID");
                Long pageid = PatchConstants.PATCH_HOMEPAGE;
                MessageProvider.getInstance().closeMsgForUser(userID1, msgid, pageid);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while creating task...", e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, e.getMessage(), new String[0]);
        }
    }

    public Long getTimeInMillieseconds() {
        return System.currentTimeMillis();
    }

    /**
     * Integer division truncates, e.g. 12999 ms gives 12 s.
     */
    public Long getTimeInSeconds() {
        return System.currentTimeMillis() / 1000L;
    }

    public static void updatePatchScanFailedErrorCode(Long resID, int errorCode) {
        try {
            Column col = new Column("PatchClientScanError", "RESOURCE_ID");
            Criteria criteria = new Criteria(col, resID, QueryConstants.EQUAL);
            SelectQuery query = new SelectQueryImpl(new Table("PatchClientScanError"));
            query.addSelectColumn(new Column("PatchClientScanError", "*"));
            query.setCriteria(criteria);
            DataObject dobj = DataAccess.get(query);
            // Upsert keyed by RESOURCE_ID. An existing row has its ERROR_CODE overwritten;
            // otherwise a new row is inserted.
            if (!dobj.isEmpty()) {
                Row row = dobj.getRow("PatchClientScanError", criteria);
                if (row != null) {
                    row.set("ERROR_CODE", errorCode);
                    dobj.updateRow(row);
                } else {
                    row = new Row("PatchClientScanError");
                    row.set("RESOURCE_ID", resID);
                    row.set("ERROR_CODE", errorCode);
                    dobj.addRow(row);
                }
                DataAccess.update(dobj);
            } else {
                Row row = new Row("PatchClientScanError");
                row.set("RESOURCE_ID", resID);
                row.set("ERROR_CODE", errorCode);
                dobj.addRow(row);
                DataAccess.add(dobj);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void insertToHealthToSevCount(Long customerId) {

        try {
            Persistence pers = com.adventnet.sym.server.util.SyMUtil.getPersistence();
            DataObject healthToSevDo = pers.constructDataObject();
            healthToSevDo = pers.get("HealthToSeverityCount", new Criteria(Column.getColumn("HealthToSeverityCount", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
                    

            // Default rows are seeded only when this customer has no rows yet, so repeated calls
            // never overwrite customised counts.
            if ((healthToSevDo == null) || (healthToSevDo.isEmpty())) {
                logger.log(Level.INFO, "No Data in HealthToSeverityCount Table... Going to insert Default data into it for cust id: " + customerId);

                Row healthToSevRow = new Row("HealthToSeverityCount");
                healthToSevRow.set("CUSTOMER_ID", customerId);
                // HEALTH_TYPE 3 counts CRITICAL and IMPORTANT patches; the next row, HEALTH_TYPE
                // 2, counts MODERATE and LOW.
                healthToSevRow.set("HEALTH_TYPE", 3);
                healthToSevRow.set("CRITICAL", 1);
                healthToSevRow.set("IMPORTANT", 1);
                healthToSevRow.set("MODERATE", 0);
                healthToSevRow.set("LOW", 0);
                healthToSevDo.addRow(healthToSevRow);

                healthToSevRow = new Row("HealthToSeverityCount");
                healthToSevRow.set("CUSTOMER_ID", customerId);
                healthToSevRow.set("HEALTH_TYPE", 2);
                healthToSevRow.set("CRITICAL", 0);
                healthToSevRow.set("IMPORTANT", 0);
                healthToSevRow.set("MODERATE", 1);
                healthToSevRow.set("LOW", 1);
                healthToSevDo.addRow(healthToSevRow);

                // update is used to persist the two rows just added to the fetched DataObject.
                pers.update(healthToSevDo);
                logger.log(Level.INFO, "Inserted data successfully in HealthToSeverityCount");
            }

        } catch (Exception e) {
            logger.log(Level.WARNING, "Unable to delete the duplicate entries in  HealthToSeverityCount due to " + e.getMessage(), e);
        }

    }

    /**
     * Rewrites the named column in place and returns the same DataObject; other tables and columns
     * are left untouched.
     */
    public DataObject changeLongToDate(DataObject dataObject, String tableName, String convcolumnName) {
        final String methodName = "changeLongToDate";
        try {
            Iterator rowIterator = dataObject.getRows(tableName);
            while (rowIterator.hasNext()) {
                Row row = (Row) rowIterator.next();
                List columnNames = row.getColumns();
                Iterator columnIterator = columnNames.iterator();
                while (columnIterator.hasNext()) {
                    String columnName = (String) columnIterator.next();
                    if (columnName.equals(convcolumnName)) {
                        Long columnContent = (Long) row.get(columnName);
                        String dloadTime = new Date(columnContent).toString();
                        // The Date string is built even for zero, but a zero value is left as the
                        // original Long. A null value fails on unboxing in the line above, and the
                        // outer catch then leaves every later row unconverted.
                        if(columnContent!=0){
                            // After this the column holds a String from Date.toString(), in the
                            // JVM default time zone, so callers must not read it back as a Long.
                            row.set(columnName, dloadTime);
                        }
                    }
                }
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, methodName, "Exception while getting the variables for tableName " + tableName + " convcolumnName " + convcolumnName, e);
        }
        return dataObject;
    }

    public DataObject getI18NString(DataObject dataObject, String tableName, String convcolumnName) {
        final String methodName = "getI18NString";
        try {
            Iterator rowIterator = dataObject.getRows(tableName);
            while (rowIterator.hasNext()) {
                Row row = (Row) rowIterator.next();
                List columnNames = row.getColumns();
                Iterator columnIterator = columnNames.iterator();
                while (columnIterator.hasNext()) {
                    String columnName = (String) columnIterator.next();
                    if (columnName.equals(convcolumnName)) {
                        // Each lookup has its own try, so one failing key does not stop the
                        // remaining rows.
                        try {
                            String columnContent = I18N.getMsg((String) row.get(columnName), new Object[0]);
                            // A null or empty translation keeps the stored key unchanged.
                            if ((columnContent != null) && (!columnContent.isEmpty())) {
                                row.set(columnName, columnContent);
                            }
                        } catch (Exception exp) {
                            exp.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, methodName, "Exception while getting the variables for tableName " + tableName + " convcolumnName " + convcolumnName, e);
        }
        return dataObject;
    }

    public DataObject setConfigDetailsLink(DataObject dataObject, Long collectionId, Long userId) {
        final String methodName = "setConfigDetailsLink";
        try {
            Iterator rowIterator = dataObject.getRows("Collection");
            while (rowIterator.hasNext()) {
                Row row = (Row) rowIterator.next();
                String configName = (String) row.get("COLLECTION_NAME");
                if ((configName != null) && (!configName.isEmpty())) {
                    String serverURL = ApiFactoryProvider.getUtilAccessAPI().getServerURL();
                    // The NAT URL replaces the server URL only for non-SAS installs where NAT is
                    // configured; otherwise the server URL is kept.
                    if (!com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.isSAS()) {
                        if (SettingsUtil.isNATConfigured()) {
                            serverURL = SYMReportUtil.getServerNATURL();
                        }
                    }

                    // The same collectionId is used for every row, so all links in this DataObject
                    // point to one quarantine group summary.
                    Long grpResId = QuarantineUtil.getGrpResIdFromQuarantine(collectionId);
                    String taskUrl = serverURL + "/webclient#/uems/patch-mgmt/compliance/quarantine-machines/summary/" + grpResId;

                    // The display name is HTML-escaped because it is placed inside markup; the URL
                    // is built from server settings and the group ID.
                    configName = "<a href=" + taskUrl + " target=\"_blank\">" + escapeHtml(configName) + "</a>";
                    row.set("COLLECTION_NAME", configName);

                }
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, methodName, "Exception while getting the variables for collectionId " + collectionId + " userId " + userId, e);
        }
        return dataObject;
    }

    /**
     * Escapes the five HTML-special characters, e.g. A&B <"x"> becomes A&amp;B
     * &lt;&quot;x&quot;&gt;. A null text throws.
     */
    private static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

	/**
	 * Uses the URL-specific proxy settings derived from the global ones. Returns null when no
	 * proxy applies or the settings can't be read, for example when the port is missing or not
	 * numeric.
	 */
	public static Proxy getScriptProxy(String url) throws Exception{
		Proxy proxy = null;
		String proxyHost = null;
		Integer proxyPort = null;
		try
		{
			Properties proxyDetails = ApiFactoryProvider.getServerSettingsAPI().getProxyConfiguration();
			proxyDetails = ApiFactoryProvider.getServerSettingsAPI().getProxyConfiguration( url , proxyDetails);
			if ( !proxyDetails.isEmpty() )
			{ 
				
				proxyHost = (String) proxyDetails.get("proxyHost");
				proxyPort = Integer.valueOf((String) proxyDetails.get("proxyPort"));
				String proxyUsername = (String) proxyDetails.get("proxyUser");
				String proxyPassword = (String) proxyDetails.get("proxyPass");
				if ( proxyHost != null ) {
					proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
					// Credentials are registered only when a proxy user is configured
				    if (proxyUsername != null)
				    {                    
				        Authenticator authenticator = new Authenticator()
				        {
				            public PasswordAuthentication getPasswordAuthentication()
				            {
				            	PatchUtil.logger.log(Level.INFO, "PatchUtil: Proxy authentication completed successfully");
				                return getRequestorType() == RequestorType.PROXY ? new PasswordAuthentication(proxyUsername, proxyPassword.toCharArray()) : null;
				            }
				        };
				        // setDefault is JVM-wide; these credentials answer the proxy's
				        // authentication requests only.
				        Authenticator.setDefault(authenticator);
				    }               
				}
				logger.log(Level.INFO,"IntegrationDBUtil: Script Proxy set successfully");           
			}
		}
		catch(Exception e)
		{	
			logger.log(Level.INFO,"IntegrationDBUtil: Exception occurred while setting Script proxy ",e);
		}
		return proxy;
	}

	/**
	 * Same as getScriptProxy but uses the global settings with no per-URL adjustment.
	 */
	public static Proxy getProxy() throws Exception{
		Proxy proxy = null;
		String proxyHost = null;
		Integer proxyPort = null;
		try{
		Properties proxyDetails = ApiFactoryProvider.getServerSettingsAPI().getProxyConfiguration();
			if ( !proxyDetails.isEmpty() )
			{        
				proxyHost = (String) proxyDetails.get("proxyHost");
				proxyPort = Integer.valueOf((String) proxyDetails.get("proxyPort"));
				String proxyUsername = (String) proxyDetails.get("proxyUser");
				String proxyPassword = (String) proxyDetails.get("proxyPass");
				if ( proxyHost != null ) {
				proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
				// Credentials are registered only when a proxy user is configured
			    if (proxyUsername != null)
			    {                    
			        Authenticator authenticator = new Authenticator()
			        {
			            public PasswordAuthentication getPasswordAuthentication()
			            {
			            	PatchUtil.logger.log(Level.INFO, "PatchUtil: Proxy authentication completed successfully");
			                return getRequestorType() == RequestorType.PROXY ? new PasswordAuthentication(proxyUsername, proxyPassword.toCharArray()) : null;
			            }
			        };
			        // Replaces the JVM-wide default authenticator.
			        Authenticator.setDefault(authenticator);
			    }               
				}
			   logger.log(Level.INFO,"PatchUtil: Proxy set successfully");           
			}
		}
		catch(Exception e)
		{	
		   logger.log(Level.INFO,"Patchutil: Exception occurred while setting proxy ",e);
		}
		return proxy;
	}

	/**
	 * The version is epoch seconds, for example 1234567890123 ms becomes "1234567890". Platform
	 * ids 1, 2 and 3 map to Windows, Mac and Linux; other ids are skipped. The XML is regenerated
	 * even when platformIds is null.
	 */
	public static void addOrUpdateCustomerMetaForGlobalMetaDataChanges(int[] platformIds,boolean isGenerateXml) {
		try {
			Long[] customerIds = CustomerInfoUtil.getInstance().getManagedCustomers();
			String version = String.valueOf(System.currentTimeMillis() / 1000);
			if(platformIds != null) {
				for (int platform : platformIds) {
					String param = null;
					if (1 == platform) {
						param = "WindowsGlobalMetaData";
					} else if (2 == platform) {
						param = "MacGlobalMetaData";
					} else if (3 == platform) {
						param = "LinuxGlobalMetaData";
					}
					if (param != null) {
						DCMetaDataUtil.getInstance().addorUpdateCustomerMetaDataParams(param, version, customerIds);
					}
				}
			}
			if (isGenerateXml) {
				DCMetaDataUtil.getInstance().generateCustomerMetaData(customerIds);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Caught Exception in addOrUpdateCustomerMetaForGlobalMetaDataChanges : ", e);
		}
	}

	/**
	 * Grouping by platform gives each platform id once. Any query error yields an empty or partial
	 * array.
	 */
	public int[] getPlatformIdsForPatchId(Object[] patchIds) {
		List<Integer> platformIds = new ArrayList<>();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PMPatchType"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("PMPatchType", "PATCHID"), patchIds, QueryConstants.IN));
        Column selectColumn = Column.getColumn("PMPatchType", "PLATFORM_ID");
        GroupByClause groupByClause = new GroupByClause(Arrays.asList( selectColumn ));
        selectQuery.setGroupByClause(groupByClause);
		selectQuery.addSelectColumn(selectColumn);
		try {
			DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
			while(dmDataSetWrapper.next()) {
				platformIds.add((Integer)dmDataSetWrapper.getValue(1));
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Caught Exception : ", e);
		}
		return platformIds.stream().mapToInt(i -> i).toArray();
	}

	public static int[] getDownloadedPatchesPlatformIds(long time, int operator) {
		List<Integer> platformIds = new ArrayList<>();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchStoreLocation"));
			Criteria joinCriteriaForPSLToPMPT = new Criteria(Column.getColumn("PatchStoreLocation", "PATCHID"),Column.getColumn("PMPatchType", "PATCHID"), QueryConstants.EQUAL);
			// The time filter sits in the join condition. operator is a QueryConstants comparison
			// applied as DOWNLOAD_TIME <operator> time.
			joinCriteriaForPSLToPMPT = joinCriteriaForPSLToPMPT.and(new Criteria(Column.getColumn("PatchStoreLocation", "DOWNLOAD_TIME"), time, operator));
			// An inner join, so store locations without a matching type row are dropped.
			Join joinFORPMPType = new Join("PatchStoreLocation","TYPE",joinCriteriaForPSLToPMPT,Join.INNER_JOIN);
			selectQuery.addJoin(joinFORPMPType);
			 Column selectColumn = Column.getColumn("PMPatchType", "PLATFORM_ID");
		        GroupByClause groupByClause = new GroupByClause(Arrays.asList( selectColumn ));
		        selectQuery.setGroupByClause(groupByClause);
			selectQuery.addSelectColumn(selectColumn);
			 DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
			 while(dmDataSetWrapper.next()) {
					platformIds.add((Integer)dmDataSetWrapper.getValue(1));
				}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Caught Exception : ", e);
		}
		return platformIds.stream().mapToInt(i -> i).toArray();

	}

	/**
	 * Collects stack frames only, each on its own line. The message and causes are not included.
	 */
	public static StringBuilder getExceptionTrace(Exception e) {
		StringBuilder exceptionTrace = new StringBuilder();
		for (StackTraceElement traceElement : e.getStackTrace())
			exceptionTrace.append("\n" + traceElement.toString());
		return exceptionTrace;
	}

    /**
     * Selects every column except those whose name contains "TIME" (case-sensitive), so any such
     * column is left out, not only the update time. The table must have a RESOURCE_ID column. On
     * error the partly built query is returned.
     */
    public SelectQuery getSelectQueryWithoutUpdatedTime(String tableName, Long resourceId) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
        try {
            TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
            String timeString = "TIME";
            List<Column> selectColumns = (List<Column>) tableDefinition.getColumnList().stream().map(column -> Column.getColumn(((ColumnDefinition) column).getTableName(), ((ColumnDefinition) column).getColumnName())).filter(column -> !((Column) column).getColumnName().contains(timeString)).collect(Collectors.toList());
            selectQuery.addSelectColumns(selectColumns);
            selectQuery.setCriteria(new Criteria(Column.getColumn(tableName, "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
            logger.log(Level.FINE, "SQL Query without updated time for table: {0} :: {1}", new Object[]{tableName, RelationalAPI.getInstance().getSelectSQL(selectQuery)});
        } catch (Exception e) {
            logger.log(Level.WARNING, e, () -> "Agent Data Population: Unable to generate SQL for table : " + tableName);
        }
        return selectQuery;
    }

	/**
	 * For each row deleted from the main or declined table, queues a row for the deleted table
	 * unless the same key still exists in the other table of the new scan. A move between the main
	 * and declined tables is therefore not a deletion. Keys already in the deleted table for this
	 * resource are not added again.
	 */
	public void addDOTobeMovedToDeletedTable(String tableName, String declinedTableName, String deletedTableName, DataObject scanDO, DataObject diffDO, Long resourceId, long currentTime) throws Exception {
        DataObject deletedRowsFromFullScanDO = new WritableDataObject();
        DataObject deletedResTable = new WritableDataObject();
		try {
            logger.log(Level.FINE, "Adding Deleted Table entries for table: {0} ", new Object[]{deletedTableName});
            String updatedTimeColName = deletedTableName.equalsIgnoreCase("DeletedAffPatchStatus") ? "UPDATED_TIME" : "UPDATEDTIME";
			// Row.get is 1-based: get(1) and get(2) are the values of getColumns() entries 0 and
			// 1. The first two columns of each table are taken as the key.
			diffDO.getDeletedRows(tableName).forEachRemaining(deletedRow ->
			{
			    Row row1 = new Row(deletedTableName);
                row1.set(deletedRow.getColumns().get(0).toString(), ((Long) deletedRow.get(1)));
                row1.set(deletedRow.getColumns().get(1).toString(), ((Long) deletedRow.get(2)));
                // Zero here matches the zero set on the DB copy below, so the diff matches on key
                // values only.
                row1.set(updatedTimeColName, 0L);
			    try {
                    Row declinedRow = new Row(declinedTableName);
                    declinedRow.set(deletedRow.getColumns().get(0).toString(), ((Long) deletedRow.get(1)));
                    declinedRow.set(deletedRow.getColumns().get(1).toString(), ((Long) deletedRow.get(2)));
                    if (scanDO.getRow(declinedTableName, declinedRow) == null) {
                        deletedRowsFromFullScanDO.addRow(row1);
                    }
                } catch (DataAccessException e) {
                    logger.log(Level.SEVERE, e, () -> "Agent Data Population: Unable to add row to deletedRows during main table: " + deletedRow.get(1) + "," + deletedRow.get(2));
                    // Wrapped because the lambda can't throw the checked DataAccessException. The
                    // outer catch logs it and rethrows.
                    throw new RuntimeException(e);
                }
			});
			diffDO.getDeletedRows(declinedTableName).forEachRemaining(deletedRow ->
			{
                Row row1 = new Row(deletedTableName);
                row1.set(deletedRow.getColumns().get(0).toString(), ((Long) deletedRow.get(1)));
                row1.set(deletedRow.getColumns().get(1).toString(), ((Long) deletedRow.get(2)));
                row1.set(updatedTimeColName, 0L);
                try {
                    Row mainTabledRow = new Row(tableName);
                    mainTabledRow.set(deletedRow.getColumns().get(0).toString(), ((Long) deletedRow.get(1)));
                    mainTabledRow.set(deletedRow.getColumns().get(1).toString(), ((Long) deletedRow.get(2)));
                    if (scanDO.getRow(tableName, mainTabledRow) == null) {
                        deletedRowsFromFullScanDO.addRow(row1);
                    }
                } catch (DataAccessException e) {
                    logger.log(Level.SEVERE, e, () -> "Agent Data Population: Unable to add row to deletedRows during declined table: " + deletedRow.get(1) + "," + deletedRow.get(2));
                    throw new RuntimeException(e);
                }
			});
            deletedResTable = SyMUtil.getPersistence().get(getSelectQueryWithoutUpdatedTime(deletedTableName, resourceId));
            deletedResTable.set(deletedTableName, updatedTimeColName, 0L); // to avoid false diff stuff
			// Added rows are the keys not yet in the deleted table. Each is stamped with
			// currentTime and merged into the caller's diffDO, which is persisted later.
			Iterator<Row> insertDiffDORows = deletedResTable.diff(deletedRowsFromFullScanDO).getAddedRows(deletedTableName);
			while (insertDiffDORows.hasNext()) {
                Row row = insertDiffDORows.next();
                row.set(updatedTimeColName, currentTime);
				diffDO.addRow(row);
			}
            logger.log(Level.FINE, "Added Deleted Table entries for table: {0} ", new Object[]{deletedTableName});
        } catch (Exception e) {
            DataObject finalDeletedFromDO = deletedResTable;
            logger.log(Level.WARNING, e, () -> "Agent Data Population: Unable to generate deletedRows : " + tableName + " deletedRowsFromFullScanDO: " + deletedRowsFromFullScanDO + " DeletedTableName: " + deletedTableName + " DeleteTableFromDB " + finalDeletedFromDO);
            throw e;
		}

	}

	/**
	 * Returns "" when no row matches or the lookup fails.
	 */
	public String getPatchReportParamValue(String paramKey) {
		String paramValue="";
		try {
			DataObject dobj = DataAccess.get("PatchReportDetails", new Criteria(
					Column.getColumn("PatchReportDetails", "PARAM_NAME"), paramKey, QueryConstants.EQUAL));
			if (dobj != null && !dobj.isEmpty() && dobj.containsTable("PatchReportDetails")) {
				paramValue=(String) dobj.getFirstValue("PatchReportDetails", "PARAM_VALUE");
			}
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Error occurred while fetching the param value "+paramKey);
		}
		return paramValue;
	}

	/**
	 * Updates the existing row or adds a new one to the fetched DataObject, then persists it.
	 * Errors are only logged.
	 */
	public void addorUpdatePatchReportParamValue(String paramKey,String paramValue) {
		try {
			DataObject dobj = DataAccess.get("PatchReportDetails", new Criteria(
					Column.getColumn("PatchReportDetails", "PARAM_NAME"), paramKey, QueryConstants.EQUAL));
			if (dobj != null && !dobj.isEmpty()) {
				Row patchReportRow = dobj.getFirstRow("PatchReportDetails");
				patchReportRow.set("PARAM_VALUE", paramValue);
				dobj.updateRow(patchReportRow);
			}else {
				Row patchReportRow = new Row("PatchReportDetails");
				patchReportRow.set("PARAM_NAME", paramKey);
				patchReportRow.set("PARAM_VALUE", paramValue);
				dobj.addRow(patchReportRow);
			}
			SyMUtil.getPersistence().update(dobj);
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Error occurred while fetching the param value "+paramKey);
		}
	}

	/**
	 * Returns the stored time in epoch millis. If the value is empty, the current time is stored
	 * and returned. If the value is unparsable, the current time is returned and nothing is
	 * stored.
	 */
	public Long getLastPatchSummarySchedulerLockedTime() {
		String sourceMethod = "getLastPatchSummarySchedulerLockedTime";
		Long summaryTime = System.currentTimeMillis();
		try {
			String paramValue = getPatchReportParamValue("LAST_PATCH_SCHEDULER_LOCKED_TIME");
			if(paramValue!=null && !paramValue.isEmpty()) {
				summaryTime = Long.parseLong(paramValue);
			}else {
				addorUpdatePatchReportParamValue("LAST_PATCH_SCHEDULER_LOCKED_TIME", summaryTime.toString());//fallback code if records not updated
			}

		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception while fetching last summary intiated time for Patch", ex);
		}
		return summaryTime;
	}

	/**
	 * Compare-and-set on the flag row: it flips only from "false" to "true", so at most one caller
	 * wins. Returns false if the flag is already "true", the row is missing, or the update fails.
	 */
	public boolean acquirePatchScopeSummaryLock() {
		int rowsUpdated = 0;
		UpdateQuery updateQuery = new UpdateQueryImpl("PatchReportDetails");
		updateQuery.setUpdateColumn("PARAM_VALUE", Boolean.TRUE.toString());
		Criteria criteria = new Criteria(Column.getColumn("PatchReportDetails", "PARAM_NAME"),
				"IS_PATCH_SUMMARY_GENERATION_IN_PROGRESS", QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("PatchReportDetails", "PARAM_VALUE"),
				Boolean.FALSE.toString(), QueryConstants.EQUAL));
		updateQuery.setCriteria(criteria);
		try {
			rowsUpdated = DataAccess.update(updateQuery);
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, "Exception occurred in Class :: " + sourceClass
					+ ".Method :: acquirePatchScopeSummaryLock.  Exception is " + e.getMessage(), e);
		}
		return (rowsUpdated > 0);
	}

	/**
	 * Flips only "true" back to "false". Zero rows updated means the lock was not held, which is
	 * logged and otherwise ignored.
	 */
	public void releasePatchScopeSummaryLock() {
		UpdateQuery updateQuery = new UpdateQueryImpl("PatchReportDetails");
		updateQuery.setUpdateColumn("PARAM_VALUE", Boolean.FALSE.toString());
		Criteria criteria = new Criteria(Column.getColumn("PatchReportDetails", "PARAM_NAME"),
				"IS_PATCH_SUMMARY_GENERATION_IN_PROGRESS", QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("PatchReportDetails", "PARAM_VALUE"),
				Boolean.TRUE.toString(), QueryConstants.EQUAL));
		updateQuery.setCriteria(criteria);
		try {
			int rowsUpdated = DataAccess.update(updateQuery);
			if (rowsUpdated == 0) {
				logger.log(Level.INFO,
						"releasePatchScopeSummaryLock -> Release lock called without acquiring it ");
			}
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, "Exception occurred in Class :: " + sourceClass
					+ ".Method :: releasePatchScopeSummaryLock.  Exception is " + e.getMessage(), e);
		}
	}

	/**
	 * Syncs one table for one resource to the agent's full scan by applying only the diff between
	 * DB and scan rows. Any failure is logged and swallowed, so the caller can't tell whether the
	 * update was applied.
	 */
	public void performDiffDOFullScanUpdate(String tableName, DataObject scanDOFromXML, Long resourceId) {
	    DataObject scanFromDB = null;
	    DataObject diffDO = null;
		try {
            logger.log(Level.FINE, "Populating {0} using Diff DO approach", new Object[]{tableName});
            String updatedTimeCol = tableName.contains("Vul") ? "UPDATEDTIME" : "UPDATED_TIME";
			scanFromDB = SyMUtil.getPersistence().get(getSelectQueryWithoutUpdatedTime(tableName, resourceId));
            // Both sides get the same zero update time so the diff compares data columns only. The
            // check reads only the first DB row, so an empty DB result leaves the scan's time
            // values as they are.
            if (!scanFromDB.isEmpty() && scanFromDB.getFirstRow(tableName).getColumns().contains(updatedTimeCol)) {
                scanDOFromXML.set(tableName, updatedTimeCol, 0L); // to avoid false diff stuff
                scanFromDB.set(tableName, updatedTimeCol, 0L); // to avoid false diff stuff
            }
			long currentTime = System.currentTimeMillis();
			// These two tables have a declined counterpart. Appending it to the DB side lets a
			// single diff cover rows moving between the main and declined tables.
			if (tableName.equalsIgnoreCase("AffectedPatchStatus") || tableName.equalsIgnoreCase("ResourceToVulnerability")) {
				String declinedTableName = tableName.equalsIgnoreCase("AffectedPatchStatus") ? "DeclinedAffPatchStatus" : tableName.equalsIgnoreCase("ResourceToVulnerability") ? "DeclinedResToVuln" : "";
				scanFromDB.append(SyMUtil.getPersistence().get(getSelectQueryWithoutUpdatedTime(declinedTableName, resourceId)));
                if (scanFromDB.containsTable(declinedTableName) && scanFromDB.getFirstRow(declinedTableName).getColumns().contains(updatedTimeCol)) {
                    scanDOFromXML.set(declinedTableName, updatedTimeCol, 0L); // to avoid false diff stuff
                    scanFromDB.set(declinedTableName, updatedTimeCol, 0L); // to avoid false diff stuff
                }
				diffDO = scanFromDB.diff(scanDOFromXML);
                String deletedTableName = tableName.equalsIgnoreCase("AffectedPatchStatus") ? "DeletedAffPatchStatus" : tableName.equalsIgnoreCase("ResourceToVulnerability") ? "DeletedResToVuln" : "";
				// Deleted-table rows are added to diffDO before the timestamps below are set, and
				// carry their own currentTime stamp.
				addDOTobeMovedToDeletedTable(tableName, declinedTableName, deletedTableName, scanDOFromXML, diffDO, resourceId, currentTime);
				// Every row left in the diff for both tables is stamped with this run's time, so
				// only changed rows get a new update time.
				diffDO.set(tableName, updatedTimeCol, currentTime);
                diffDO.set(declinedTableName, updatedTimeCol, currentTime);
			} else {
				diffDO = scanFromDB.diff(scanDOFromXML);
			}
			SyMUtil.getPersistence().update(diffDO);
            logger.log(Level.FINE, "Populated {0} using Diff DO approach, final DO {1} ", new Object[]{tableName, diffDO});
        } catch (Exception e) {
            DataObject finalScanFromDB = scanFromDB;
            DataObject finalDiffDO = diffDO;
            logger.log(Level.WARNING, e, () -> "Agent Data Population: Unable to performDiffDOFullScanUpdate : " + tableName + " scanFromDB : " + finalScanFromDB + " scanFromAgent: " + scanDOFromXML + " diffDO: " + finalDiffDO);
		}
			
	}

}
