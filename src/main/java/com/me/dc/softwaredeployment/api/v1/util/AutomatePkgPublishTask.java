/*
 * Runs as a scheduled task that auto-publishes software packages. executeTask passes the task
 * properties to automatePublishPkg. That method splits the comma-separated packageID value and
 * looks up each package's properties. For packages whose OS_PLATFORM is WINDOWS or MAC, it sends
 * the package ID, license type, customer ID and user to
 * SWTemplateCreationUtil.checkSettingsAndAutopublish.
 */
package com.me.dc.softwaredeployment.api.v1.util;

import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AutomatePkgPublishTask implements SchedulerExecutionInterface {
	public static final String TASK_NAME = "AutomatePublish";
	public static final int WINDOWS = 1;
	public static final int MAC = 2;
    Logger logger = Logger.getLogger("SWDistributionLogger");
	
	@Override
	public void executeTask(Properties coproperties){		
        // Any exception, such as a non-numeric ID partway through the list, is only logged, so the
        // packages after it are skipped and the caller sees no error.
        try {
			automatePublishPkg(coproperties);
        } catch(Exception ex) {
			logger.log(Level.WARNING, "Caught exception while executing AutomatePublishTask task.", ex);
        }
	}
	
	/**
	 * Synchronized on the task instance, so concurrent calls through one instance process their
	 * package lists one at a time; for example, "101,102" gives two iterations.
	 */
	public synchronized void automatePublishPkg(Properties prop) {
		String packageId = (String)prop.get("packageID");
		Integer packLic = (Integer)prop.get("licenseType");
		logger.log(Level.INFO,"AutomatePublishTask task Execution for package id : "+packageId+" and license type : "+packLic);
		String[] packageIdArray = packageId.split(",");
		for (int pkgId = 0; pkgId < packageIdArray.length; pkgId++) {
			Long packageIdToupdate = Long.parseLong(packageIdArray[pkgId]);
			Properties swprops = SWPackageUtil.getInstance().getSWPacakgeProperty(packageIdToupdate);
			if (swprops!=null) {
				Integer osPlatform = (Integer) swprops.get("OS_PLATFORM");
				// osPlatform is unboxed here, so a package without OS_PLATFORM throws
				// NullPointerException and ends the run.
				if (osPlatform == AutomatePkgPublishTask.WINDOWS || osPlatform == AutomatePkgPublishTask.MAC) {
					Properties props = new Properties();
					// Properties rejects null values, so a missing customerId or dcUser throws
					// NullPointerException before publishing.
					props.put("CUSTOMER_ID", prop.get("customerId"));
					props.put("dcUser", prop.get("dcUser"));
					SWTemplateCreationUtil.checkSettingsAndAutopublish(packageIdToupdate,packLic,props);
				}
			}
		}
	}
}
