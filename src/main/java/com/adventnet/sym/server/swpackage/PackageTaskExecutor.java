/*
 * Starts the software sync task asynchronously through the framework scheduler for a given task
 * ID. The task receives a status listener bound to that ID and the current login ID.
 */
package com.adventnet.sym.server.swpackage;

import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.crawler.CRSStatusListener;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PackageTaskExecutor {

	private static Logger logger = Logger.getLogger("CRSLogger");
	private PackageTaskExecutor() {
		logger.log(Level.INFO, "PackageTaskExecutor constructor called...");
	}

	/**
	 * Returns as soon as the job is handed to the scheduler. Exceptions are printed and swallowed,
	 * so the caller gets no sign of failure.
	 */
	public static void executeTaskNow(Long taskID) {
		try{
			logger.log(Level.INFO, "Executing ...");
			HashMap taskInfoMap = new HashMap();
			taskInfoMap.put("taskName", "SoftwareCRSSyncTemplate");
			taskInfoMap.put("schedulerTime", System.currentTimeMillis());
			taskInfoMap.put("poolName", "syncPool");
			// The listener is keyed by taskID and is handed to the task, together with the login
			// ID, through userProps.
			CRSStatusListener msgListner = new PackageCRSStatusListenerImp(taskID);
			Properties userProps = new Properties();
			Long loginId = DCCoreUserHandler.getLoginId();
			userProps.put("msgListner", msgListner);
			userProps.put("loginId", loginId);
			ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.adventnet.sym.server.swpackage.SoftwareCRSSyncTask", taskInfoMap, userProps);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}


}
