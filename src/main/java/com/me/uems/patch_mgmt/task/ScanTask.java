/*
 * Runs a patch scan for one device from task properties. The properties supply the device, task
 * ID, operation type, scan type and an optional completion listener. Unmanaged devices are
 * skipped. Outside demo mode the scan status is set, old scan errors are cleared and the agent is
 * asked to run the patch scan. In demo mode the scan is simulated locally and marked complete.
 * Failures record a failed scan status, and the listener held in an instance field is notified in
 * the finally block and again by any stopTask call.
 */
package com.me.uems.patch_mgmt.task;

import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.DCTaskListener;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.uems.patch_mgmt.common.util.PatchRemoteResourceUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScanTask implements SchedulerExecutionInterface {
    private Logger logger = Logger.getLogger("PatchManagementLogger");
    PatchUtil patchutil = null;
    /**
     * Set on each executeTask call, so these fields hold the values of the latest run and stopTask
     * reads the listener stored there.
     */
    Long taskId = null;
    DCTaskListener listener=null;
    
    public ScanTask(){
    	this.patchutil = PatchUtil.getInstance();
    }
    
	/**
	 *
	 * This is the implemented task method for the scheduled task by patch
	 */
	@Override
	public void executeTask(Properties taskProps) {
	    logger.log(Level.INFO, "********************** Executing Scan Task**************************");
	    String resourceName = null;
	    Long deviceId = null;
	    try {
    		listener=(DCTaskListener)taskProps.get("listener");
    		deviceId = (Long) taskProps.get("deviceId");
    		taskId = (Long) taskProps.get("taskId");
    		Boolean isPatchScan = (Boolean) taskProps.get("isPatchScan");
    		Integer operationType  = (Integer) taskProps.get("operationType");
    		// SCAN_TYPE defaults to 0 when absent and is passed unchanged to executePatchExe.
    		Integer scanType = 0;
    		if(taskProps.get("SCAN_TYPE")!=null) {
    			scanType  = (Integer) taskProps.get("SCAN_TYPE");
    		}
	        // With no deviceId nothing is scanned, yet the listener is still notified and the
	        // success banner is still logged.
	        if (deviceId != null) {
	            Properties deviceProp = new Properties();
	            deviceProp.put("taskId", taskId);
	            deviceProp.put("operationType",operationType);
	            // isManagedComputer returns a Boolean that is unboxed in the check below.
	            // Unmanaged devices return early, so the listener is notified but the final
	            // success banner is skipped.
	            Boolean isComputer =SoMUtil.getInstance().isManagedComputer(deviceId);
				if(!isComputer){
		            logger.log(Level.INFO, "Entered Computer Not Managed flow in ScanTask---- Exiting now... ");
		            return;
				}
	            resourceName = SoMUtil.getInstance().getComputerName(deviceId);
	            deviceProp.setProperty("DEVICENAME",resourceName);
	            if(isPatchScan != null) {
	            	deviceProp.setProperty("isPatchScan", isPatchScan.toString()); 
				}
	            logger.log(Level.INFO, "Executing the Scan Task for resource : "+resourceName);
            	if(!ApiFactoryProvider.getDemoUtilAPI().isDemoMode()){
            		PatchUtil patchUtil = PatchUtil.getInstance();
           		// The scan is marked initiated and earlier scan errors are cleared before the
           		// agent is asked to run PATCH_SCAN for this task and scan type.
           		patchUtil.updateClientScanStatus(deviceId, 3, 227, "dc.common.SCANNING_INITIATED");
           		PatchUtil.deletePatchScanError(deviceId);
           		
					PatchRemoteResourceUtil.getInstance().executePatchExe(deviceId, "PATCH_SCAN", taskId, scanType);
           		
           		logger.log(Level.INFO, "executed patch scan exe");
            	}
            	else{
            		// demo mode: simulate a scan without contacting the agent
            		PatchUtil patchUtil = PatchUtil.getInstance();
            		// Demo mode fakes a scan: it marks the scan in progress, waits one second,
            		// then marks it completed. It then stamps REPORT_GENERATED_ON with the current
            		// millisecond time and returns early.
            		patchUtil.updateClientScanStatus(deviceId, 1, 227, "dc.common.SCANNING_IN_PROGRESS");
            		PatchUtil.deletePatchScanError(deviceId);
            		Thread.sleep(1000);
            		patchUtil.updateClientScanStatus(deviceId, 2, 228, "dc.patch.util.Scanning_completedsuccessfully");
					String scanTime = Long.toString(System.currentTimeMillis());
					patchUtil.updatePatchReportParameter("REPORT_GENERATED_ON", scanTime);
					return;
            	}
	        }
	    }catch(SyMException ex) {
	    	logger.log(Level.INFO,"SyMException occured while executing ScanTask !!!"+ ex);
	            PatchUtil patchUtil = PatchUtil.getInstance();
	            // Both catch blocks record a failed scan status with the exception message. The
	            // general one also passes "NO_I18N" and prints the stack trace.
	            patchUtil.updateClientScanStatus(deviceId, 0, 226, ex.getMessage(), null);
	    }catch(Exception e) {
	    	logger.log(Level.INFO,"Exception occured while executing ScanTask !!!"+e);
                    PatchUtil patchUtil = PatchUtil.getInstance();
                    patchUtil.updateClientScanStatus(deviceId, 0, 226, e.getMessage(), "NO_I18N");
                    e.printStackTrace();
            }finally  {
                if(listener!=null){
                    listener.taskCompleted();
                }
            }
	    
	    logger.log(Level.INFO, "********************** Executed Scan Task Successfully **************************");
	}

	/**
	 *
	 * Notifies the task listener that the task has completed.
	 */
	public void stopTask() {
		// Before any executeTask call the listener is null, so this does nothing.
		if(listener!=null)
		{
			listener.taskCompleted();
		}
	}


	
}
