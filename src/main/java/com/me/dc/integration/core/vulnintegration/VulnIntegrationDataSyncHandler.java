/*
 * Runs one scheduled sync of vulnerability scanner data. It picks the product from
 * integratedProductId, marks the shared integration parameter threatScannerSyncStatus as
 * inprogress, and imports that product's assets and vulnerabilities. It then maps assets and, when
 * something changed, maps vulnerabilities or plugins to patches. Status, error code, counts and
 * timings are all stored as integration parameters through SolutionUtil, so a run started while
 * another is in progress skips its work. On failure the exception message becomes a numeric error
 * code, and the finally block records timings on success or marks a leftover inprogress status as
 * failed.
 */
package com.me.dc.integration.core.vulnintegration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.integration.core.vulnintegration.crowdstrike.CrowdStrikeAPIUtil;
import com.me.dc.integration.core.vulnintegration.crowdstrike.CrowdStrikeUtil;
import com.me.dc.integration.core.vulnintegration.insightvmcloud.InsightVMCloudUtil;
import com.me.dc.integration.core.vulnintegration.tenableio.TenableIOUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VulnIntegrationDataSyncHandler implements SchedulerExecutionInterface {

	String sourceClass = "VulnIntegrationDataSyncHandler";
	Logger logger = Logger.getLogger("ThreatScannerIntegrationLogger");
	
	@Override
	public void executeTask(Properties props) 
	{
		// Start of this run, used for the import time, the total sync time and
		// firstThreatScanIntegTime.
		Long currentTime = System.currentTimeMillis();
		Long timeAfterNetworkSync = (long) 0;
		// customerId is used only for the event log entry after a Tenable export.
		Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
		
	    int integratedProductId = 0 ;
		String sourceMethod = "executeTask";
		SyMLogger.info(logger,sourceClass, sourceMethod,"Vulnerability Integration data sync started");
				
		// These reads happen before the try block. A value that is not an Integer, or a missing or
		// non-numeric stored parameter, throws out of executeTask before any status is written.
		Object obj = props.get("integratedProductId"); 
		if(obj != null)
		{
			integratedProductId = (int) (obj);
		}
		else
		{
			integratedProductId = Integer.parseInt(SolutionUtil.getInstance().getIntegrationParamsValue("integratedProductId"));
		}
		String owner = null;
		// owner stays null when the scheduler passes none and is used only in the event log entry.
		if(props.containsKey("owner"))
        {
            owner = props.get("owner").toString(); 
        }
		// The status is read before this run changes it, so it shows how the previous run ended;
		// it decides both the skip check and the partial-import cleanup.
		String syncStatus = SolutionUtil.getInstance().getIntegrationParamsValue("threatScannerSyncStatus");
		boolean isSyncAlreadyRunning=false;
		try 
		{
			// A stored error code other than 200 from the previous run sets isVulnMap, which
			// forces remapping later even when nothing else changed. For example, a stored 110054
			// gives true, while a null or empty value gives false.
			String errorCode = SolutionUtil.getInstance().getIntegrationParamsValue("tenableIOSyncErrorCode");
			boolean isVulnMap =  false;
			if(errorCode!=null && !errorCode.isEmpty())
			{
				int code = Integer.parseInt(errorCode);
				if(code != 200)
				{
					isVulnMap = true;
				}
			}
			// isSyncAlreadyRunning stops the finally block from marking the other run's inprogress
			// status as failed.
			if(syncStatus != null && syncStatus.equalsIgnoreCase("inprogress"))
			{
				SyMLogger.info(logger,sourceClass, sourceMethod,"Vulnerability Integration data sync is already in progress");
				isSyncAlreadyRunning = true;
			}
			else 
			{
				// Written before any work starts, so a run scheduled meanwhile sees inprogress and
				// skips.
				SolutionUtil.getInstance().updateIntegrationParameter("threatScannerSyncStatus",
						"inprogress");

				// Reset here, so the check after mapping reads false unless something during this
				// run sets it to true.
				SolutionUtil.getInstance().updateIntegrationParameter("isnewVulnDetected","false");

				long lastDBSync = 0L;

				// Reads the patch database's last update time; lastDBSync stays 0 when there is no
				// LATEST_DB_UPDATED_TIME row.
				Column col = Column.getColumn("PatchReportDetails", "PARAM_NAME");
				Criteria criteria = new Criteria(col, "LATEST_DB_UPDATED_TIME", QueryConstants.EQUAL);
				DataObject symParamDO = SyMUtil.getPersistence().get("PatchReportDetails", criteria);
				if (!symParamDO.isEmpty()) 
				{
					lastDBSync = Long.parseLong(symParamDO.getFirstValue("PatchReportDetails", "PARAM_VALUE").toString());
				}

				long lastVulnSync = 0L;
				// No successful sync time but an existing status means an earlier run began
				// without finishing successfully, so its partly imported data is cleared first. A
				// null status means no run has happened yet, so there is nothing to clean.
				String lastVulnSyncTime = SolutionUtil.getInstance().getIntegrationParamsValue("threatScannerLastSuccessfulSyncTime");
				if(lastVulnSyncTime != null && !lastVulnSyncTime.isEmpty())
				{ 
					lastVulnSync = Long.parseLong(lastVulnSyncTime);
				}
				else if(syncStatus != null)
				{
					//for partial import
					VulnIntegrationUtil.getInstance().handlePartialImportedDataCleanUp(integratedProductId);
				}

				// An id matching no case imports nothing, but cleanup, asset mapping and status
				// updates below still run.
				switch (integratedProductId) 
				{
				case 1:
					// Assets are synchronized before vulnerabilities, then assets are optionally
					// exported back when assetTransferFromDC is set.
					Properties tenableProps = TenableIOUtil.getInstance().getTenableIOCredentials();

					TenableIOUtil.getInstance().performTenableIOAssetSynchronization(tenableProps.getProperty("apiKey"), tenableProps.getProperty("secretKey"));
					TenableIOUtil.getInstance().performTenableIOVulnsSynchronization(tenableProps.getProperty("apiKey"), tenableProps.getProperty("secretKey"));
					
					boolean isAssetTransfer = SolutionUtil.getInstance().getIntegrationParams("assetTransferFromDC");
					if(isAssetTransfer)
					{
						boolean isNewDataAvailable = TenableIOUtil.getInstance().exportResourceToTenableIO(tenableProps.getProperty("apiKey"), tenableProps.getProperty("secretKey"));
						if(isNewDataAvailable)
						{
							// The event is logged only when the export reports new data.
							DCEventLogUtil.getInstance().addEvent(1825, owner, null, "pmp.tpthreats.tenableio_asset_post", "", false, customerId);
						}
					}
					break;

				case 2:

					Properties tenableSCProps = TenableIOUtil.getInstance().getTenableIOCredentials();
					//performing asset vuln synchronization
					String enableUUIDFullSync = SolutionUtil.getInstance().getIntegrationParamsValue("TenablescUUIDFullSync");
					// On a requested full resync, the flag and the last export time are reset to
					// false and 0 first. The stored assets, vulnerability-to-patch relations and
					// vulnerabilities are then deleted, so the following synchronization reimports
					// everything.
					if(enableUUIDFullSync != null && enableUUIDFullSync.equals("true"))
					{
						SolutionUtil.getInstance().updateIntegrationParameter("TenablescUUIDFullSync","false");
						SolutionUtil.getInstance().updateIntegrationParameter("tenableSCLastAssetVulnExportTime","0");
						TenableIOUtil.getInstance().deleteTenableIoAssets();
						TenableIOUtil.getInstance().deleteTenableIOVulnToPatchRel();
						TenableIOUtil.getInstance().deleteTenableIoVulnerabilities();
					}

					DCApiFactoryProvider.getIntegrationAPI().performTenableSCAssetVulnSynchronization(tenableSCProps.getProperty("apiKey"), tenableSCProps.getProperty("secretKey"));					

					break;

				case 3:					
					// Every product reads its API key and secret through the same credential
					// getter.
					Properties crowdStrikeProps = TenableIOUtil.getInstance().getTenableIOCredentials();

					String baseUrl = SolutionUtil.getInstance().getIntegrationParamsValue("threatScannerBaseUrl");						
					CrowdStrikeAPIUtil crowdStrikeObj = new CrowdStrikeAPIUtil();
					
					HashMap<String, String> table = crowdStrikeObj.validateCrowdStrikeAPI(crowdStrikeProps.getProperty("apiKey"),
							crowdStrikeProps.getProperty("secretKey"),baseUrl);

					// Only 201 continues with the returned access token; 403 and any other status
					// throw, ending the sync through the catch block.
					int statuscode = Integer.parseInt(table.get("statusCode"));
					
					if(statuscode == 201)
					{
						CrowdStrikeUtil.getInstance().performCrowdStrikeAssetVulnSync(table.get("accessToken"));
					}else if(statuscode == 403){
						logger.log(Level.WARNING,"Exception occurred while calling CrowdStrike Validation API Response code: " + statuscode );
						SolutionUtil.getInstance().updateIntegrationParameter("tenableIOSyncErrorCode", String.valueOf(110057));
						throw new Exception("Security Manager Privilege Required");
					}else
					{
						// An exception without a message takes the null-message branch of the
						// catch block.
						throw new Exception();
					}
					break;

				case 4 :
					Properties inSightVMProps = TenableIOUtil.getInstance().getTenableIOCredentials();

					DCApiFactoryProvider.getIntegrationAPI().performInsightVMOPAssetVulnSynchronization(inSightVMProps.getProperty("apiKey"), inSightVMProps.getProperty("secretKey"));
					break;
					//ECS InsightVM Sync
				case 5 :
					Properties insightVMProps = TenableIOUtil.getInstance().getTenableIOCredentials();

					try 
					{
						InsightVMCloudUtil.getInstance(insightVMProps).performInsightVMECSync();
					} 
					catch (Exception e) 
					{
						throw e;
					}
					
					break;
				}
				
				// The import time covers everything from the start of the run through the
				// product's synchronization.
				Long timeTakenTOImportDatas = System.currentTimeMillis();

				SyMLogger.info(logger,sourceClass, sourceMethod,
						"Total time taken for importing datas {0} Seconds", (timeTakenTOImportDatas - currentTime) / 1000);

				// Cleanup runs after the import and before asset mapping.
				TenableIOUtil.getInstance().performCleanup();

				// Both later time logs measure from this point, so the second one includes the
				// asset mapping time.
				timeAfterNetworkSync = System.currentTimeMillis();

				boolean isNewAssetMapped = TenableIOUtil.getInstance().compareAndMapAssets();

				// Only product 2 removes duplicate assets, after the new assets have been mapped.
				if(integratedProductId == 2)
				{
					VulnIntegrationUtil.getInstance().removeDuplicateAssets();
				}

				SyMLogger.info(logger,sourceClass, sourceMethod,
						"Total time taken for mapping assets {0} Seconds", (System.currentTimeMillis() - timeAfterNetworkSync) / 1000);

				boolean isNewVulnDetected= Boolean.parseBoolean(SolutionUtil.getInstance().getIntegrationParamsValue("isnewVulnDetected"));
				
				// Vulnerabilities are remapped when new vulnerabilities or newly mapped assets
				// appeared, when the patch database changed since the last successful sync, or
				// when the previous run failed. For example, lastDBSync 1700 and lastVulnSync 1600
				// trigger a remap; on a first sync lastVulnSync is 0, so any recorded database
				// time triggers it.
				if(isNewVulnDetected || isNewAssetMapped || lastDBSync > lastVulnSync || isVulnMap)
				{
					// Products 4 and 5 map through compareAndMapTPVulns, and all others through
					// compareAndMapPlugins.
					if(integratedProductId == 4 || integratedProductId == 5)
					{

						VulnIntegrationUtil.getInstance().compareAndMapTPVulns();
					}
					else
					{
						
						TenableIOUtil.getInstance().compareAndMapPlugins();
					}
				}

				SyMLogger.info(logger,sourceClass, sourceMethod,
                        "Total time taken for mapping datas {0} Seconds", (System.currentTimeMillis() - timeAfterNetworkSync) / 1000);

				//sync was success
				SolutionUtil.getInstance().updateIntegrationParameter("threatScannerSyncStatus", "success");

				SolutionUtil.getInstance().updateIntegrationParameter("tenableIOSyncErrorCode", "200");
				
				SolutionUtil.getInstance().updateIntegrationParameter("UnmanagedAssetsCount", String.valueOf(TenableIOUtil.getUnManagedTenableAssetCount()));
				
				SolutionUtil.getInstance().updateIntegrationParameter("totalAssetsCount", String.valueOf(TenableIOUtil.getTenableAssetsCount()));
				

			}
		}
		catch(Exception e)
		{
			// Any Exception from the try block lands here. The status becomes failed, and the
			// error code is chosen by an exact, case-sensitive match on the message; a null or
			// unmatched message both store 110054.
			logger.log(Level.WARNING,"Exception occurred while synchronization :" , e );

			SolutionUtil.getInstance().updateIntegrationParameter("threatScannerSyncStatus","failed");
			
			if(e.getMessage() == null){
				SolutionUtil.getInstance().updateIntegrationParameter("tenableIOSyncErrorCode", String.valueOf(110054));
			}else if (e.getMessage().equals("Tenable API Authentication failed")){
				SolutionUtil.getInstance().updateIntegrationParameter("tenableIOSyncErrorCode", String.valueOf(110052));
			}else if(e.getMessage().equals("Administrator Privilege Required")){
				SolutionUtil.getInstance().updateIntegrationParameter("tenableIOSyncErrorCode", String.valueOf(110051));
			}else if(e.getMessage().equals("Unable to reach Tenable server unknown error")){
				SolutionUtil.getInstance().updateIntegrationParameter("tenableIOSyncErrorCode", String.valueOf(110050));
			}else if(e.getMessage().equals("Sever not reachable")){
				SolutionUtil.getInstance().updateIntegrationParameter("tenableIOSyncErrorCode", String.valueOf(110056));
			}else if(e.getMessage().equals("Certificate not trusted")){
				SolutionUtil.getInstance().updateIntegrationParameter("tenableIOSyncErrorCode", String.valueOf(110055));
			}else if(e.getMessage().equals("No view permissions")){
				SolutionUtil.getInstance().updateIntegrationParameter("tenableIOSyncErrorCode", String.valueOf(110059));
			}else if(e.getMessage().equals("API permissions Required")){
				SolutionUtil.getInstance().updateIntegrationParameter("tenableIOSyncErrorCode", String.valueOf(110051));
			}else if(e.getMessage().equals("No permission to atleast single asset")){
				SolutionUtil.getInstance().updateIntegrationParameter("tenableIOSyncErrorCode", String.valueOf(110063));
			}else{
				SolutionUtil.getInstance().updateIntegrationParameter("tenableIOSyncErrorCode", String.valueOf(110054));
			}
		}
		finally
		{
			// The status is read again so the finally block sees what this run wrote.
			String tenableIOSyncStatus = SolutionUtil.getInstance().getIntegrationParamsValue("threatScannerSyncStatus"); 
			
			// inprogress without isSyncAlreadyRunning means this run set it and neither success
			// nor failed was written, as when a Throwable that is not an Exception escapes the
			// catch block.
			if(tenableIOSyncStatus.toLowerCase(Locale.ROOT).equals("inprogress") && !isSyncAlreadyRunning)
			{
				SolutionUtil.getInstance().updateIntegrationParameter("threatScannerSyncStatus","failed");
			}
			else if(tenableIOSyncStatus.toLowerCase(Locale.ROOT).equals("success"))
			{
				// Integer division truncates to whole seconds, for example 125400 ms gives 125.
				Long totalSyncTime = (System.currentTimeMillis() - currentTime)/1000;

				String firstSyncTotalTime = SolutionUtil.getInstance().getIntegrationParamsValue("firstSyncTotalTime");

				// firstSyncTotalTime is written only by the first successful sync and is never
				// overwritten.
				if(firstSyncTotalTime == null || firstSyncTotalTime.isEmpty())
				{   
					SolutionUtil.getInstance().updateIntegrationParameter("firstSyncTotalTime", totalSyncTime+" secs");
				}

				// The end time of this successful sync is stored; the next run compares it with
				// LATEST_DB_UPDATED_TIME to decide whether to remap.
				SolutionUtil.getInstance().updateIntegrationParameter("threatScannerLastSuccessfulSyncTime", Long.toString(System.currentTimeMillis()));

				SyMLogger.info(logger,sourceClass, sourceMethod,
						"Total time taken for completing Vulnerability Integration data sync was {0} Seconds", totalSyncTime);

				SyMLogger.info(logger,sourceClass, sourceMethod,"Vulnerability Integration data sync completed");
				
				SolutionUtil.getInstance().updateIntegrationParameter("lastSyncTotalTime", totalSyncTime+" secs");
			}

			// This runs on every path, including skipped and failed runs, and stores the start
			// time of the first run ever.
			String isfirstTime = SolutionUtil.getInstance().getIntegrationParamsValue("firstThreatScanIntegTime");
			if( isfirstTime == null || isfirstTime.isEmpty()){
				//set only once, on the first sync after integration
				SolutionUtil.getInstance().updateIntegrationParameter("firstThreatScanIntegTime", currentTime.toString());
			}
		}
	}
}
