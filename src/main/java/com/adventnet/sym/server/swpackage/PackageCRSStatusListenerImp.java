package com.adventnet.sym.server.swpackage;

import com.adventnet.sym.server.crawler.CRSStatusListener;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Follows a CRS data sync for the task that started it: DBSyncHandler reports each status
 * constant and download percentage, which are logged under the task id, the module being synced
 * and the user who asked for the sync, until the sync is completed.
 */
public class PackageCRSStatusListenerImp implements CRSStatusListener {

	private static Logger out = Logger.getLogger("CRSLogger");

	private Long taskID;
	private Long loginId;
	private String moduleName = "";

	public PackageCRSStatusListenerImp() {
	}

	public PackageCRSStatusListenerImp(Long taskID) {
		this.taskID = taskID;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	public void setLoginId(Long loginId) {
		this.loginId = loginId;
	}

	/** "type" names the key that holds the value: "statusConstant" or "downloadPercentage". */
	@Override
	public void executionStatus(Properties statusProps) {
		String type = statusProps.getProperty("type");
		String value = type == null ? null : statusProps.getProperty(type);
		out.log(Level.INFO, "CRS sync of task {0}, module {1}, user {2}: {3} = {4}",
				new Object[] {taskID, moduleName, loginId, type, value});
	}

	/** The sync has ended, whether or not it ran. */
	public void completed() {
		out.log(Level.INFO, "CRS sync of task {0}, module {1}, user {2} completed", new Object[] {taskID, moduleName, loginId});
	}
}
