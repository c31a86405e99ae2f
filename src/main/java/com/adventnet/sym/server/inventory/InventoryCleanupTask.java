/*
 * Runs as a scheduled job that prunes inventory data and then sends software tracking details.
 * executeTask first deletes prohibited-software XML files past a configured interval along with
 * their relation rows, then clears task details and old audit data. It then runs two one-time
 * cleanups gated by stored status values, configures scoped alert cleanup when a feature flag is
 * on, and invokes the software, hardware and stale-entry cleanups. Last it sends commercial and
 * prohibited or blocked-executable details. Most stages sit in their own try block, so a failing
 * stage is logged and the next one still runs.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.inventory.alerts.InvScopedAlertsUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InventoryCleanupTask implements SchedulerExecutionInterface
{
	public static final String TASK_NAME = "InventoryCleanup";
	/**
	 * Public shared monitor. executeTask holds it while clearing old audit data, so any other code
	 * that locks this object cannot run at the same time as that step.
	 */
	public static final Integer CLEANUP_LOCK = new Integer(1);

	private Logger logger = Logger.getLogger(InventoryCleanupTask.class.getName());
	
	public InventoryCleanupTask()
	{

	}

	public void executeTask(Properties taskProps)
	{
		Long startTime = new Long(System.currentTimeMillis());
		this.logger.log(Level.INFO, "**********Inventory Cleanup Task is invoked at "+startTime+" **********");
		try
		{
			String cleanUpInterval = InvDBUtil.getInvParameter("PSW_XML_CLEANUP_INTERVAL");
			// Without this parameter the file purge is skipped, but task details and audit
			// clearing still run. A non-numeric value throws while the Integer is built, and the
			// catch below logs it, skipping everything up to the audit clearing.
			if(cleanUpInterval != null)
			{
				Integer interval = new Integer(cleanUpInterval);
				int value = interval.intValue();
				// The interval in its stored numeric form goes to InvDBUtil, which returns the
				// file paths to remove.
				List deleteList = InvDBUtil.getPSWXMLDeleteList(value);
				this.logger.log(Level.INFO, "List of file to be deleted is : "+deleteList);
				
				for(int q =0;q<deleteList.size();q++)
				{
					String fileName = (String)deleteList.get(q);
					// If a delete throws, the loop stops, so the remaining files and their rows
					// are left for a later run.
					ApiFactoryProvider.getFileAccessAPI().deleteFile(fileName);
					this.logger.log(Level.INFO, "Deleted file : "+fileName);
					Properties props = new Properties();
					// Relation rows are chosen by comparing XML_PATH with the deleted path.
					// deleteDBEntry receives a list of property sets, each holding a CRITERIA and
					// a CONDITION entry.
					Criteria crit = new Criteria(Column.getColumn("ResourceToProhibitedXMLRel", "XML_PATH"),fileName, QueryConstants.LESS_EQUAL, false);
					props.put("CRITERIA", crit);
					props.put("CONDITION", "and");
					ArrayList ht = new ArrayList();
					ht.add(props);
					InvDBUtil.deleteDBEntry("ResourceToProhibitedXMLRel", ht);
				}
			} 
			InvDBUtil.cleanUpTaskDetails();
		
			synchronized (CLEANUP_LOCK) {
				InvDBUtil.clearOldAuditRel();
				InvDBUtil.clearOldAuditEntry();
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.WARNING, "Caught exception while executing Inventory cleanup Task.",ex);
		}
		try {
			//执行过，就不再执行了
			if(!CustomerInfoUtil.isSAS())
			{
				// The cleanup runs only while the status is unset or is PPM_SKIPPED, PPM_FAIL or
				// INVCLEANUP_FAIL. Any other stored value counts as already done.
				String invParamValue = InvDBUtil.getInvParameter("DCALERT_CLEANUP_STATUS");
				logger.info("Checking DCALERT Cleanup Status... Status : "+invParamValue);
				
				if(invParamValue == null || invParamValue.equals("PPM_SKIPPED") || invParamValue.equals("PPM_FAIL")||invParamValue.equals("INVCLEANUP_FAIL")){
					InvUtil.dcAlertCleanup();
				}
				else
				{
					logger.info("DCALERT CLEANUP already executed..");
				}
			}
			else
			{
				logger.info("Skipping DCALERT Cleanup for Cloud");
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception occurred while executing DCALERT cleanup", e);
			// Marking the failure keeps the status in the retry set, so the next scheduled run
			// tries this cleanup again.
			InvDBUtil.updateInvParameter("DCALERT_CLEANUP_STATUS","INVCLEANUP_FAIL");
		}
		try {
			//执行过，就不再执行了
			if(!CustomerInfoUtil.isSAS())
			{
				String invParamValue = InvDBUtil.getInvParameter("INVSWEXTN_CLEANUP_STATUS");
				logger.info("Checking INVSWEXTN Cleanup Status... Status : "+invParamValue);
				
				// Same gate as the DCALERT cleanup. A failure sets INVCLEANUP_FAIL on this status
				// key, so the cleanup is retried on the next run.
				if(invParamValue == null || invParamValue.equals("PPM_SKIPPED") || invParamValue.equals("PPM_FAIL")||invParamValue.equals("INVCLEANUP_FAIL")){
					InvUtil.invSwExtnCleanup();
				}
				else
				{
					logger.info("INVSWEXTN CLEANUP already executed..");
				}
			}
			else
			{
				logger.info("Skipping INVSWEXTN Cleanup for Cloud");
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception occurred while executing INVSWEXTN cleanup", e);
			InvDBUtil.updateInvParameter("INVSWEXTN_CLEANUP_STATUS","INVCLEANUP_FAIL");
		}
		
		//Configure alerts cleanup for targets if the new alerts flow is enabled
		try {
			// Alert cleanup for targets is configured only when the INV_NEW_ALERTS_FLOW feature
			// parameter is enabled.
			if(InvDBUtil.isFeatureParamEnabled("INV_NEW_ALERTS_FLOW"))
			{
				InvScopedAlertsUtil  invScopedAlertsUtil = new InvScopedAlertsUtil();
				invScopedAlertsUtil.configureAlertsCleanupForTarget();
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception occurred while executing configure alerts cleanup for targets", e);
		}
		
		//清除没用的数据（定时清除）
		InvCleanUpUtil.invokeSoftwareCleanUp();
		InvCleanUpUtil.invokeHardwareCleanUp();
		InvCleanUpUtil.invokeStaleEntriesCleanUp();
		
		this.logger.log(Level.INFO, "********** Inventory Cleanup Task is completed at " +System.currentTimeMillis()+" **********");
		
		this.logger.log(Level.INFO, "********************** Executing Inventory METracking Task **************************");
		try {
			this.logger.log(Level.INFO, "********** Sending Inventory commercial software details at {0} *********", System.currentTimeMillis());
			//发送商业软件详情
			sendCommercialSWDetails();
		} catch (Exception e) {//No I18N
			this.logger.log(Level.INFO, "Exception occurred while sending commercial software details from scheduler..");
		}
		
		try {
			this.logger.log(Level.INFO, "********** Sending Inventory prohibit software and Block exe details at {0} *********", System.currentTimeMillis());
			//发送禁用软件和阻止的可执行文件详情
			sendPSWBlockExeDetails();
		} catch (Exception e) {//No I18N
			this.logger.log(Level.INFO, "Exception occurred while sending prohibited software, block exe details from scheduler..");
		}
		
		this.logger.log(Level.INFO, "**********************Completed Executing Inventory METracking Task at {0} *********", System.currentTimeMillis());
	}
	
	
	
	/**
	 * 发送商业软件详情
	 */
	private void sendCommercialSWDetails() {
		try {
			// Boolean.valueOf gives false for a missing or non-"true" value, so the send happens
			// only when the parameter reads "true" in any letter case.
			boolean isCSWEnabled = Boolean.valueOf(InvDBUtil.getCommSWParameter("COMMERCIAL_SW_ALERT")).booleanValue();	//No I18N
			if(isCSWEnabled) {
				this.logger.log(Level.INFO, "Started for storing Commercial SW Details");	//No I18N
				InvSWUtils.getInstance().sendCommercialSWDetails();
				this.logger.log(Level.INFO, "Completed for storing Commercial SW Details");	//No I18N
			}
		}
		catch(Exception ex) {
			this.logger.log(Level.SEVERE, "Exception while adding commercial sw task", ex);	//No I18N
		}
	}
	
	/**
	 * 发送禁用软件和阻止的可执行文件详情
	 */
	private void sendPSWBlockExeDetails() {
		try {
			// One flag gates both sends. If the prohibited-software send throws, the
			// block-executable send is skipped and only the catch below logs it.
			boolean isPSWEnabled = Boolean.valueOf(InvDBUtil.getInvParameter("PSW_BLOCKEXE_ALERT")).booleanValue();	//No I18N
			if(isPSWEnabled) {
				this.logger.log(Level.INFO, "Started for storing Prohibited SW Details");
				InvSWUtils.getInstance().sendProhibitedSWDetails();
				this.logger.log(Level.INFO, "Completed for storing Prohibited SW Details");	//No I18N
				this.logger.log(Level.INFO, "Started for storing Block executable Details");	//No I18N
				InvSWUtils.getInstance().sendBlockExeDetails();
				this.logger.log(Level.INFO, "Completed for storing Block executable Details");	//No I18N
			}
		}
		catch(Exception ex) {
			this.logger.log(Level.SEVERE, "Exception while adding pswblockexe task", ex);	//No I18N
		}
	}

	public String toString()
	{
		return "InventoryCleanupTask";
	}


}
