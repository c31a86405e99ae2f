/*
 * Reacts to disk space status callbacks by showing or hiding the DISK_SPACE_CRITICALLY_LOW message
 * and keeping the Show_lowDiskSpace_Msg parameter in step with it. Two static flags carry state
 * across calls and instances: the first callback after a restart is ignored, and the hide path
 * runs only once after each alert. The shutdown hook sets a system property and passes the
 * low-space case to the server troubleshooter with shutdown set to false.
 */
package com.me.galderel.server.common;

import com.adventnet.mfw.diskutil.DiskSpaceMonitorConstants;
import com.adventnet.mfw.diskutil.DiskSpaceMonitorHandler;
import com.adventnet.mfw.diskutil.DiskSpaceStatus;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.start.servertroubleshooter.util.ServerTroubleshooterUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DiskSpaceMonitorImpl implements DiskSpaceMonitorHandler {

	private static boolean firstTimeAfterRestart = true;
	/**
	 * Starts true, so the first threshold-not-reached status after the ignored startup call clears
	 * any alert left over from before the restart.
	 */
	private static boolean isAlertShown = true;

	private final Logger logger = Logger.getLogger("DiskSpaceMonitorImpl");
		
	@Override
	public void monitoredDiskUsage(DiskSpaceStatus diskSpaceStatus) {
		// The first callback only clears firstTimeAfterRestart below, and its status is not acted
		// on.
		if (!firstTimeAfterRestart)
		{
			if (diskSpaceStatus.getDiskSpaceStatusConstant().equals(DiskSpaceMonitorConstants.DISKSPACE_STATUS.CRITICAL_LIMIT_REACHED )) {
				File file = new File(ServerTroubleshooterUtil.serverHome);
				long freeSpaceInBytes  = file.getFreeSpace();
				logger.log(Level.INFO,"Free space available = {0} MB.", freeSpaceInBytes / (1024 * 1024));
				logger.info("Disk space critical limit reached, Going to Show Alert Message");
				//Enable the Alert box.
				SyMUtil.updateSyMParameter("Show_lowDiskSpace_Msg",String.valueOf(true));
				MessageProvider.getInstance().unhideMessage("DISK_SPACE_CRITICALLY_LOW");
				isAlertShown = true;
			} else if (diskSpaceStatus.getDiskSpaceStatusConstant().equals(
					DiskSpaceMonitorConstants.DISKSPACE_STATUS.THRESHOLD_NOT_REACHED)) {
				// Repeated healthy statuses skip the parameter update and the hide until a
				// critical status sets the flag again, whereas every critical status re-shows the
				// alert.
				if(isAlertShown)
				{
					logger.info("Disk space threshold not reached, Going to Hide Alert Message");
					//Disable the Alert box.
					SyMUtil.updateSyMParameter("Show_lowDiskSpace_Msg",String.valueOf(false));
					MessageProvider.getInstance().hideMessage("DISK_SPACE_CRITICALLY_LOW");
					isAlertShown = false;
				}
			}
		}
		firstTimeAfterRestart = false;
		logger.log(Level.FINE,"DiskSpaceMonitorImpl.monitoredDiskUsage() called");
	}

	@Override
	public DiskSpaceMonitorConstants.DISKSPACE_STATUS preInvokeServerShutDown() {
		try {
			System.setProperty("isShuttingDownForStartupIssues", "true");
			boolean isShutdownNeeded = false;
			ServerTroubleshooterUtil.getInstance().diskSpaceTooLow(isShutdownNeeded);
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception while Shutting down Server..:", e);
		}
		// The return value is null whether or not the troubleshooter call threw, since that
		// exception is only logged.
		return null;
	}

}
