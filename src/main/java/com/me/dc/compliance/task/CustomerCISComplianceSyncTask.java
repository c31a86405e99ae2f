/*
 * Finishes a CIS compliance database sync by reading the Windows, Linux and overall execution
 * statuses from a PatchDBSyncBean and acting on the result. Depending on those statuses it
 * refreshes customer metadata, rebuilds supersede data and writes success or failure into report
 * parameters, crawler parameters and UI messages. performCustomerSpecificSync is the entry point
 * and calls generateSupersedeData and onException as helpers. The final status picks the branch: 0
 * is treated as updated, 1 as already in sync, and any other value as failure. The cleanup block
 * at the end runs whether or not the main block threw.
 */
package com.me.dc.compliance.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.dc.compliance.api.v1.service.ComplianceDataService;
import com.me.dc.compliance.core.utils.ComplianceSummaryUtil;
import com.me.dc.compliance.core.utils.ComplianceUtil;
import com.me.dc.vulnerability.core.handler.VMPApplicationAddOnHandler;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;
import com.me.uems.patch_mgmt.task.PatchDBSyncBean;
import com.me.uems.patch_mgmt.task.UpdateDBTaskUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomerCISComplianceSyncTask{

    private static Logger logger = Logger.getLogger("PatchManagementLogger");
    private static Logger reportlogger = Logger.getLogger("PatchReportsLogger");
    private static Logger actionLogger = Logger.getLogger("PatchActionLogger");
    private static Logger autopatchlogger = Logger.getLogger("AutomaticPatchDeploymentLogger");
    
    /**
     * Holds the task ID of the bean passed to the most recent performCustomerSpecificSync call.
     */
    private Long taskId=null;
    
    /**
     * Returns the same bean it receives, after changing it: the vulnerability-changed flag, the
     * remarks and, on an exception, the update-running flag. Exceptions from the main block are
     * handed to onException, so normally only the calls before the try can throw out of this
     * method.
     */
    public PatchDBSyncBean performCustomerSpecificSync(PatchDBSyncBean dbSyncProps) throws Exception{
        int windowsexecutionStatus = dbSyncProps.getWindowsexecutionStatus();
        int linuxexecutionStatus = dbSyncProps.getLinuxexecutionStatus();
        // Starts as the bean's overall status but may be replaced below by a platform status, and
        // the replaced value decides every branch that follows.
        int executionStatus = dbSyncProps.getExecutionStatus();
        dbSyncProps.isOfflineMetaGenReq();
        boolean isVulnerabilityDBChanged = dbSyncProps.isVulnerabilityDBChanged();
        String userName=dbSyncProps.getUserName();
        taskId=dbSyncProps.getTaskID();
        DCMetaDataUtil.getInstance();
        PatchUtil.getInstance();
		ComplianceSummaryUtil complianceSummaryUtil = ComplianceSummaryUtil.getInstance();
        try {

            VMPApplicationAddOnHandler vmpHandler = new VMPApplicationAddOnHandler();
            boolean isVulnerabilityEnabled= vmpHandler.isVulnerabilityEnabled();
            if(isVulnerabilityEnabled){
            	  boolean isGenerateCustomerMetaData=false;
            	  //checking for windows
            	 if(windowsexecutionStatus != 1 ){
            		 PatchUtil.addOrUpdateCustomerMetaForGlobalMetaDataChanges(new int[] {1},false);
            		 executionStatus=windowsexecutionStatus;
                     isGenerateCustomerMetaData=true;
                 }
                 //checking for linux
                 if(linuxexecutionStatus != 1 ){
                	 PatchUtil.addOrUpdateCustomerMetaForGlobalMetaDataChanges(new int[] {3},false);
                	 isGenerateCustomerMetaData=true;
                	 executionStatus=linuxexecutionStatus;
                 }
                //generate meta data once for all customers 
             	if(isGenerateCustomerMetaData){
              	    DCMetaDataUtil.getInstance().generateCustomerMetaDataForAllCustomers();
                }
            }
            // A status of 0 sets the changed flag both locally and in the bean, so supersede data
            // is rebuilt even if the sync did not report a vulnerability DB change.
            if(executionStatus == 0){
                isVulnerabilityDBChanged = true;
                dbSyncProps.setVulnerabilityDBChanged(Boolean.TRUE);
            }
            if(isVulnerabilityDBChanged){
                logger.log(Level.INFO, "Compliance DB Changed. Hence generating supersede reports");
                /**
                 * Reset the in progress parameter only when the db sync is successfull
                 */
                String isRetryInProgress = DBCrawlerSyncUtil.getStaticCrawlerParam("CIS_DB_SYNC_RETRY_INPROGRESS");
                // The retry flag is cleared only inside the changed-DB path, so a run with no
                // change leaves an in-progress retry marked as running.
                if("true".equals(isRetryInProgress)){
                    DBCrawlerSyncUtil.updateStaticCrawlerParam("CIS_DB_SYNC_RETRY_INPROGRESS","false");
                }
                //update the list of Superseded profiles
                logger.log(Level.INFO, "DB Changes took place,so started generating reports.");                
                generateSupersedeData();
            }
            
            // Both updated and in-sync results clear the stored download-failure,
            // checksum-mismatch and disk-space failure markers; a failed sync keeps them.
            if(executionStatus == 0 || executionStatus == 1){
                DBCrawlerSyncUtil.deleteStaticCrawlerParam("CIS_DOWNLOAD_FAILED_CRS_URL");
                DBCrawlerSyncUtil.deleteStaticCrawlerParam("CIS_CHECKSUM_MISMATCH_CRS_URL");
                SyMUtil.deleteSyMParameter("CIS_SYNC_FAILED_BY_DISK_SPACE");
            }
            
            String remarks = null;
            // The updated path does everything the in-sync path does, and also calls
            // generateCustomerMetaPostDBSync and sets the changed flag again.
            if(executionStatus == 0){
                UpdateDBTaskUtil.getInstance();
				UpdateDBTaskUtil.handleForDirectDownload();
                PatchUtil.getInstance();
                PatchUtil.generateCustomerMetaPostDBSync();
                isVulnerabilityDBChanged = true;
                dbSyncProps.setVulnerabilityDBChanged(Boolean.TRUE);
                remarks = "vmp.updatedb.Compliance_info_update_success";
                UpdateDBTaskUtil.getInstance().getUpdateDetailsProp(dbSyncProps.isScan(), "COMPLETED", true, I18N.getMsg(remarks), userName);
				complianceSummaryUtil.updateCISReportParameter("CIS_LATEST_DB_UPDATED_TIME", new Long(System.currentTimeMillis()).toString());
				complianceSummaryUtil.updateCISReportParameter("CIS_LAST_UPDATE_STATUS", "dc.common.SUCCESS");
				complianceSummaryUtil.updateCISReportParameter("CIS_LAST_UPDATE_REPORT", "[i18n]"+remarks+"[/i18n]");
                DBCrawlerSyncUtil.updateStaticCrawlerParam("cis_db_update", "true");
				MessageProvider.getInstance().hideMessage("CIS_DB_NOT_UPTODATE");
				MessageProvider.getInstance().hideMessage("CIS_DB_SYNC_FAILED");
				PatchAPIFactoryProvider.getCISDBSyncApi().updateDefaultProxyDetails();
            }
            else if (executionStatus == 1) {
				// The in-sync path records success and refreshes the timestamp, but does not
				// regenerate post-sync customer metadata.
				remarks = "vmp.updatedb.Compliance_DB_IN_SYNC";
				UpdateDBTaskUtil.getInstance();
				UpdateDBTaskUtil.handleForDirectDownload();
				UpdateDBTaskUtil.getInstance().getUpdateDetailsProp(dbSyncProps.isScan(), "COMPLETED", true, I18N.getMsg(remarks), userName);
				complianceSummaryUtil.updateCISReportParameter("CIS_LATEST_DB_UPDATED_TIME", new Long(System.currentTimeMillis()).toString());
				complianceSummaryUtil.updateCISReportParameter("CIS_LAST_UPDATE_STATUS", "dc.common.SUCCESS");
				complianceSummaryUtil.updateCISReportParameter("CIS_LAST_UPDATE_REPORT", "[i18n]"+remarks+"[/i18n]");
                DBCrawlerSyncUtil.updateStaticCrawlerParam("cis_db_update", "true");
				MessageProvider.getInstance().hideMessage("CIS_DB_NOT_UPTODATE");
				MessageProvider.getInstance().hideMessage("CIS_DB_SYNC_FAILED");
				PatchAPIFactoryProvider.getCISDBSyncApi().updateDefaultProxyDetails();
			}
			else{
			    // On failure the error details are copied from syncResult. An absent property
			    // defaults to "-1" for the error code and to an empty string for the rest, and all
			    // four are skipped when syncResult is null.
			    remarks = "dc.vul.common.CIS_DB_UPDATE_FAILED";
			    complianceSummaryUtil.updateCISReportParameter("CIS_LAST_UPDATE_STATUS", "dc.common.FAILURE");
                PatchAPIFactoryProvider.getCISDBSyncApi().sendCISDbSyncFailMsg(I18N.getMsg(remarks), true);
                complianceSummaryUtil.updateCISReportParameter("CIS_LAST_UPDATE_REPORT", "[i18n]"+remarks+"[/i18n]");                
                UpdateDBTaskUtil.getInstance().getUpdateDetailsProp(dbSyncProps.isScan(), "FAILED", true, I18N.getMsg(remarks), userName);
                Properties syncResult = dbSyncProps.getSyncResult();
				if(syncResult !=null){
				    complianceSummaryUtil.updateCISReportParameter("CIS_LAST_UPDATE_ERROR_CODE", syncResult.getProperty("CIS_LAST_UPDATE_ERROR_CODE", "-1"));
                    complianceSummaryUtil.updateCISReportParameter("CIS_LAST_DB_UPDATE_ERROR_MSG_KEY", syncResult.getProperty("CIS_LAST_DB_UPDATE_ERROR_MSG_KEY", ""));
                    complianceSummaryUtil.updateCISReportParameter("CIS_LAST_DB_UPDATE_ERROR_MSG_ARGS", syncResult.getProperty("CIS_LAST_DB_UPDATE_ERROR_MSG_ARGS", ""));
                    complianceSummaryUtil.updateCISReportParameter("CIS_LAST_DB_UPDATE_DOWNLOAD_FAILED_URL", syncResult.getProperty("CIS_LAST_DB_UPDATE_DOWNLOAD_FAILED_URL", ""));
				}
			}
			// remarks is set by every branch above, so it is never null here; only the exception
			// path leaves the bean's remarks unchanged.
			dbSyncProps.setRemarks(remarks);
			// The log call is wrapped so that a failure in the I18N lookup cannot reach the outer
			// catch and be reported as a sync failure.
			try{
				Logger.getLogger("CRSLogger").log(Level.INFO, "Patch DB Sync completed with remarks : {0}", I18N.getMsg(remarks));
			}catch(Exception ex){
				ex.printStackTrace();
			}
        }
        catch (Exception excep) {
            // After a failure is recorded, the update is marked as not running; no remarks are set
            // on this path.
            this.onException(excep, userName);
            dbSyncProps.setUpdateRunning(Boolean.FALSE);
        }
        // Runs on every outcome: it clears the in-progress crawler flag and re-evaluates the
        // sync-now message. For any non-null local-update value, not only true, it reapplies the
        // server proxy settings to the DownloadManager.
        try {
        	DBCrawlerSyncUtil.updateStaticCrawlerParam("cis_dbupdate_inprogress","false");
        	ComplianceUtil.getInstance().checkToShowSyncNowMsg();
        	if (dbSyncProps.getIsLocalDBUpdate() != null) {
				DownloadManager dwnManager = DownloadManager.getInstance();
				Properties proxyDetails = ApiFactoryProvider.getServerSettingsAPI().getProxyConfiguration();
				dwnManager.setProxyConfiguration(proxyDetails);
			}
        }catch (Exception ee) {
			ee.printStackTrace();
		}
        return dbSyncProps;
    }

    /**
     * Rebuilds supersede and new-profile data against the stored CIS_LAST_RELEASE_TIME, then moves
     * that marker forward. When no marker is stored, the per-customer pass is skipped and the
     * marker is only seeded from the current policy data. All exceptions are printed and
     * swallowed, so the caller goes on to record the sync result.
     */
    private void generateSupersedeData() {
        try {
            String paramName = "CIS_LAST_RELEASE_TIME";
            String lastReleaseTime = PatchAPIFactoryProvider.getPatchDBSyncApi().getLastReleaseTime(paramName);
            logger.log(Level.INFO, " CIS_LAST_RELEASE_TIME : " + lastReleaseTime);
            if(lastReleaseTime !=null ) {
                // The superseded policy-group list built here is reused for every customer in the
                // loop below.
                List policyGrpIdLst = ComplianceUtil.getInstance().populateSupersededProfilesList(Long.valueOf(lastReleaseTime));
                ComplianceUtil.getInstance().populateBuiltInNewProfilesList(Long.valueOf(lastReleaseTime));
                ArrayList custList = (ArrayList)CustomerInfoUtil.getInstance().getCustomerInfoList();
                // Runs one query per customer, so only customers whose own custom policy groups
                // are affected get their JSON regenerated.
                for(int i = 0; i < custList.size(); ++i) {
                    Properties custProp = (Properties)custList.get(i);
                    Long custId = (Long)custProp.get("CUSTOMER_ID");
                    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PolicySupersede"));
                    // The join chain goes from a superseding policy to its profiles, through
                    // profile supersede records and custom policy-group mappings, to the
                    // policy-group details that carry the customer ID.
                    selectQuery.addJoin(new Join("PolicySupersede", "XCCDFPolicyToProfiles", new String[]{"SUPERCEDE_POLICYID"}, new String[]{"POLICYID"}, Join.INNER_JOIN));
                    selectQuery.addJoin(new Join("XCCDFPolicyToProfiles", "ProfileSupersede", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.INNER_JOIN));
                    selectQuery.addJoin(new Join("ProfileSupersede", "CustomPolicyGrpToProfiles", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.INNER_JOIN));
                    selectQuery.addJoin(new Join("CustomPolicyGrpToProfiles", "CustomPolicyGrpDetails", new String[]{"POLICY_GRP_ID"}, new String[]{"POLICY_GRP_ID"}, Join.INNER_JOIN));
                    // Keeps only supersede rows updated after the stored release time that belong
                    // to this customer; the time is compared as it was read, a string.
                    selectQuery.setCriteria((new Criteria(Column.getColumn("PolicySupersede", "UPDATED_TIME"), lastReleaseTime, QueryConstants.GREATER_THAN)).and(new Criteria(Column.getColumn("CustomPolicyGrpDetails", "CUSTOMER_ID"), custId, QueryConstants.EQUAL)));
                    selectQuery.addSelectColumn(Column.getColumn((String)null, "*"));
                    DataObject supersedeDO = SyMUtil.getPersistence().get(selectQuery);
                    // Any matching row triggers regeneration, and the row contents themselves are
                    // not read.
                    if(!supersedeDO.isEmpty()) {
                        ComplianceDataService.getInstance().generatePolicyGrpJsonCreate(custId, policyGrpIdLst);
                    }
                }
            }

            Long cislastReleasedTime = null;
            try {
                PatchUtil.getInstance();
                Table policyTable = Table.getTable("CISPolicyDetails");
                SelectQuery cisPolicySelectQuery = new SelectQueryImpl(policyTable);
                // Takes the maximum TIMESTAMP across all CIS policies, with no criteria, as the
                // new release marker. If the maximum is null, toString throws, the exception is
                // printed here, and the stored marker stays as it was.
                cislastReleasedTime = (Long)PatchUtil.getMaxOfValue(cisPolicySelectQuery, "CISPolicyDetails", "TIMESTAMP", (Criteria)null);
                PatchAPIFactoryProvider.getPatchDBSyncApi().setLastReleaseTime(paramName, cislastReleasedTime.toString());
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Records a failure from an exception thrown in the main flow. The fail message carries the
     * full stack trace, while the report text is an i18n key followed by the exception message,
     * which appears as "null" when the exception has none.
     */
    private void onException(Exception excep, String userName) {
    	ComplianceSummaryUtil.getInstance().updateCISReportParameter("CIS_LAST_UPDATE_STATUS", "dc.common.FAILURE");
    	PatchAPIFactoryProvider.getCISDBSyncApi().sendCISDbSyncFailMsg(SyMUtil.getExceptionTrace(excep).toString(), true );
        ComplianceSummaryUtil.getInstance().updateCISReportParameter("CIS_LAST_UPDATE_REPORT", "[i18n]vmp.updatedb.Failed_to_Update_the_Compliance_1[/i18n]" + excep.getMessage());
        excep.printStackTrace();
    }
}
