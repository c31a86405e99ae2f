/*
 * Drives component PPM download and install from a persisted status that is read and written
 * through ComponentPPMUtil. At product start it either replays pending post-upgrade listeners,
 * installs straight from a file in the direct-upload path, or starts a one-thread scheduler and a
 * file watcher on the direct-upload directory. The scheduled doInit picks a download, an install
 * or a retry from the status, and it shuts the scheduler down once install succeeds.
 * proxyConfigured also calls doInit, and the static executor fields are shared between these
 * methods.
 */
package com.me.ems.onpremise.componentppm;

import com.me.devicemanagement.onpremise.server.common.ProxyConfiguredHandler;
import com.me.devicemanagement.onpremise.server.common.ProxyConfiguredListener;
import com.me.ems.framework.server.api.ComponentPPMApi;
import com.me.ems.onpremise.componentppm.installation.ComponentPPMInstaller;
import com.me.ems.onpremise.componentppm.sync.ComponentPPMDownloader;
import com.me.ems.onpremise.componentppm.sync.ComponentPPMFileWatcher;

import java.io.File;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ComponentPPMHandler implements ComponentPPMApi, ProxyConfiguredListener
{

    private static Logger logger = Logger.getLogger("ComponentPPMLogger");
    private static ScheduledExecutorService schedulerService = null;
    private static ExecutorService executorService = null;
    private static ScheduledFuture scheduledFuture = null;

    private static ComponentPPMHandler instance = null;

    /**
     * Creates the handler on the first call and returns that same instance afterwards; the
     * scheduled task is bound to it through getInstance()::doInit.
     */
    public static ComponentPPMHandler getInstance()
    {
        if(instance == null)
        {
            instance = new ComponentPPMHandler();
        }
        return instance;
    }

    private void startComponentPPMService()
    {
        try
        {
            schedulerService = Executors.newScheduledThreadPool(1);

            // Start the service immediately and scheduled to check every 30
            // mins.
            Runnable runnable = getInstance()::doInit;
            // A delay of 0 and a period of 1800 seconds give a first run at once and then one run
            // every 30 minutes. With one thread, runs never overlap. doInit catches its own
            // exceptions, which matters because a periodic task that throws is never run again.
            scheduledFuture = schedulerService.scheduleAtFixedRate(runnable, 0, 1800, TimeUnit.SECONDS);
            logger.log(Level.INFO, "Scheduler for Component PPM has been initiated successfully");
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception occurred  in intiating component ppm download scheduler  : ", e);
        }
    }

    /**
     * To monitor the change in Component PPM Files
     */
    private void startComponentPPMFileWatcher()
    {
        // A separate single thread hosts the watcher, so its event loop does not hold up the
        // scheduler or the caller of onProductStart.
        executorService = Executors.newSingleThreadExecutor();
        executorService.submit(() ->
                {
                    initFileWatcher();
                });
        // shutdown only refuses new tasks; the watcher that was already submitted keeps running
        // until processEvents returns.
        executorService.shutdown();
    }

    /**
     * To initiate the Component PPM File watcher
     */
    private void initFileWatcher()
    {
        try
        {
            // The watched directory comes from ComponentPPMUtil; any failure to build or run the
            // watcher is logged, and the thread ends without retrying.
            String dirtowatch = ComponentPPMUtil.getInstance().componentPPMDirectUploadDir();
            logger.log(Level.INFO, "Going to initiate a file watcher for a directory : {0}", dirtowatch);
            new ComponentPPMFileWatcher(Paths.get(dirtowatch)).processEvents();
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "Exception occurred while initiating the file watcher for component PPM dir", e);
        }
    }

    /**
     * Runs the Component PPM sync and installation based on the current status
     */
    private synchronized void doInit()
    {
        // Starts at STATUS_UNKNOWN, so if reading the status throws, the finally block sees no
        // INSTALL_SUCCESS and leaves the scheduler running for the next attempt.
        int componentPPMStatus = -1;
        try
        {
            logger.log(Level.INFO, "$$$$$ Component PPM scheduler thread initiated $$$$$");
            componentPPMStatus = ComponentPPMUtil.getInstance().getComponentPPMStatus();

            // For a download that was not initiated or that failed, the code syncs first and
            // installs only when the sync returns DOWNLOAD_SUCCESS; any other result leaves the
            // local status unchanged, so the next 30-minute run tries again.
            if (componentPPMStatus == ComponentPPMConstants.DOWNLOAD_NOT_INITIATED || componentPPMStatus == ComponentPPMConstants.DOWNLOAD_FAILED)
            {
                logger.log(Level.INFO, "Component PPM sync status failed/not initiated, Going to initiate a sync.");
                int download_status = ComponentPPMDownloader.syncComponentPPM();
                if (download_status == ComponentPPMConstants.DOWNLOAD_SUCCESS)
                {
                    logger.log(Level.INFO, "Component PPM sync done, Going to initiate a Installation.");
                    // The installer's returned status replaces the local one, and that value is
                    // what the finally block checks when deciding whether to shut down.
                    componentPPMStatus = ComponentPPMInstaller.initInstallation(ComponentPPMUtil.getInstance().componentPPMLocalDownloadPath());
                }
            }
            else if ((componentPPMStatus == ComponentPPMConstants.DOWNLOAD_SUCCESS) || componentPPMStatus == ComponentPPMConstants.INSTALL_FAILED)
            {
                // A recorded download success or a failed install is retried from the file that
                // was already downloaded, but only while that file still exists on disk.
                String componentPPMDownloadedPath = ComponentPPMUtil.getInstance().getComponentPPMDownloadedPath();
                File downloadedFile = new File(componentPPMDownloadedPath);
                if (downloadedFile.exists())
                {
                    logger.log(Level.INFO, "Component PPM sync already done, Going to initiate a Installation.");
                    componentPPMStatus = ComponentPPMInstaller.initInstallation(componentPPMDownloadedPath);
                }
                else
                {
                    // The status is forced to DOWNLOAD_FAILED before the resync, so the persisted
                    // state no longer claims a download that is gone; if the resync does not
                    // succeed, no install is tried in this run.
                    ComponentPPMUtil.getInstance().setComponentPPMParams(ComponentPPMConstants.COMPONENTPPMSTATUS, String.valueOf(ComponentPPMConstants.DOWNLOAD_FAILED));
                    logger.log(Level.INFO, "Component PPM sync already done.But the file is not present,so changed the status as download failed and will initiate the file sync");
                    int download_status = ComponentPPMDownloader.syncComponentPPM();
                    if (download_status == ComponentPPMConstants.DOWNLOAD_SUCCESS)
                    {
                        logger.log(Level.INFO, "Component PPM sync done, Going to initiate a Installation.");
                        componentPPMStatus = ComponentPPMInstaller.initInstallation(ComponentPPMUtil.getInstance().componentPPMLocalDownloadPath());
                    }
                }

            }
            else if (componentPPMStatus == ComponentPPMConstants.DOWNLOAD_INPROGRESS || componentPPMStatus == ComponentPPMConstants.INSTALL_INPROGRESS)
            {
                logger.log(Level.INFO, "Sync or download already in-progress, Aborting the thread.");
                // With work already in progress, cancel(true) stops all later periodic runs of
                // this task, although the scheduler itself stays alive; on the next start,
                // onProductStart turns a leftover in-progress status into a failed one.
                scheduledFuture.cancel(true);
            }
            else
            {
                // This branch covers INSTALL_SUCCESS and also any value not matched above, such as
                // STATUS_UNKNOWN.
                logger.log(Level.INFO, "Component PPM Installation already DONE!");
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "$$$$$ Component sync process init failed $$$$$",e);
        }
        finally
        {
             // Check for component PPM installation. If Installation done, will cancel the Timer task.
             if(componentPPMStatus == ComponentPPMConstants.INSTALL_SUCCESS)
             {
                JSONObject componentPPMParams = ComponentPPMUtil.getInstance().getComponentPPMParams();

                // The listeners run only when the key exists and its value's text parses as true,
                // ignoring case; a missing key or any other text skips them.
                if(componentPPMParams.has(ComponentPPMConstants.POST_UPGRADE_LISTENER_CALL_NEED) && Boolean.parseBoolean(componentPPMParams.get(ComponentPPMConstants.POST_UPGRADE_LISTENER_CALL_NEED).toString()))
                {
                    logger.log(Level.INFO, "It seems component PPM installation done previously and listener call is pending. Going to initiate the listeners call.");
                    ComponentPPMInstaller.initiatePostUpgradeListeners();
                }
                logger.log(Level.INFO, "$$$$ Component PPM installation done, Going to shutdown the scheduler $$$$$");
 				// shutdown stops future periodic runs but lets the current run finish, so the
 				// 30-minute check ends for good once install succeeds.
 				schedulerService.shutdown();
            }
        }
   }

    public void onProductStart()
    {
        try
        {
            JSONObject cppmParams = ComponentPPMUtil.getInstance().getComponentPPMParams();
            // The first startup time is written only when the key is absent, so later starts keep
            // the original timestamp.
            if(!cppmParams.has(ComponentPPMConstants.SERVICE_FIRST_STARTUP_TIME))
            {
                ComponentPPMUtil.getInstance().setComponentPPMParams(ComponentPPMConstants.SERVICE_FIRST_STARTUP_TIME, String.valueOf(System.currentTimeMillis()));
            }
            logger.log(Level.INFO, "Component PPM Startup Handling started!");

            int componentPPMStatus = ComponentPPMUtil.getInstance().getComponentPPMStatus();

            // Only the persisted status changes to DOWNLOAD_NOT_INITIATED; the local variable
            // stays -1. Control therefore reaches the direct-upload check or the scheduler branch,
            // where doInit re-reads 1000 and begins a sync.
            if (componentPPMStatus == ComponentPPMConstants.STATUS_UNKNOWN)
            {
                logger.log(Level.INFO, "Component PPM status added as DOWNLOAD_NOT_INITIATED");
                ComponentPPMUtil.getInstance().setComponentPPMParams(ComponentPPMConstants.COMPONENTPPMSTATUS, String.valueOf(ComponentPPMConstants.DOWNLOAD_NOT_INITIATED));
            }

            if (componentPPMStatus == ComponentPPMConstants.INSTALL_SUCCESS)
            {
                logger.log(Level.INFO, "Component PPM installation already done. Skipping scheduler service  and Component PPM file watcher creation.");
                JSONObject componentPPMParams = ComponentPPMUtil.getInstance().getComponentPPMParams();

                if(componentPPMParams.has(ComponentPPMConstants.POST_UPGRADE_LISTENER_CALL_NEED) && Boolean.parseBoolean(componentPPMParams.get(ComponentPPMConstants.POST_UPGRADE_LISTENER_CALL_NEED).toString()))
                {
                    logger.log(Level.INFO, "It seems component PPM installation done previously and listener call is pending. Going to initiate the listeners call.");
                    ComponentPPMInstaller.initiatePostUpgradeListeners();
                }
            }
            else if (new File(ComponentPPMUtil.getInstance().componentPPMDirectUploadPath()).exists())
            {
                logger.log(Level.INFO, "Component PPM file exists in direct upload path : {0}", ComponentPPMUtil.getInstance().componentPPMDirectUploadPath());
                // A file already in the direct-upload path is installed at once; the scheduler and
                // the watcher start only if that install does not return INSTALL_SUCCESS.
                int installationStatus = ComponentPPMFileWatcher.initDirectUploadInstallation(new File (ComponentPPMUtil.getInstance().componentPPMDirectUploadPath()), false);
                if (installationStatus != ComponentPPMConstants.INSTALL_SUCCESS)
                {
                    startComponentPPMService();
                    startComponentPPMFileWatcher();
                }
            }
            else
            {
                logger.log(Level.INFO, "Component PPM installation not done, Going to start the scheduler service!");
                // An in-progress status seen at startup is treated as left over from an
                // interrupted run. DOWNLOAD_INPROGRESS becomes DOWNLOAD_FAILED and
                // INSTALL_INPROGRESS becomes INSTALL_FAILED, and doInit retries both of these,
                // whereas an in-progress status would make doInit cancel its schedule.
                if (componentPPMStatus == ComponentPPMConstants.DOWNLOAD_INPROGRESS)
                {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put(ComponentPPMConstants.COMPONENTPPMSTATUS, Integer.toString(ComponentPPMConstants.DOWNLOAD_FAILED));
                    jsonObject.put(ComponentPPMConstants.COMPONENTPPM_SYNC_REMARKS, ComponentPPMConstants.STATUS_RESET_ON_STARTUP);
                    ComponentPPMUtil.getInstance().setComponentPPMParams(jsonObject);
                }
                else if (componentPPMStatus == ComponentPPMConstants.INSTALL_INPROGRESS)
                {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put(ComponentPPMConstants.COMPONENTPPMSTATUS, Integer.toString(ComponentPPMConstants.INSTALL_FAILED));
                    jsonObject.put(ComponentPPMConstants.COMPONENTPPM_INSTALL_REMARKS, ComponentPPMConstants.STATUS_RESET_ON_STARTUP);
                    ComponentPPMUtil.getInstance().setComponentPPMParams(jsonObject);
                }
                // Both the scheduler and the watcher run on their own threads, so onProductStart
                // returns without waiting for either.
                startComponentPPMService();
                startComponentPPMFileWatcher();
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Component PPM startup handling failed", e);
        }
    }

    @Override
    public void proxyConfigured(Properties proxyDetails) {
        // Acts only while install has not succeeded: it stamps the invocation time and then runs
        // doInit synchronously on the calling thread.
        int componentPPMStatus = ComponentPPMUtil.getInstance().getComponentPPMStatus();
        if (componentPPMStatus != ComponentPPMConstants.INSTALL_SUCCESS) {
            logger.log(Level.INFO, "Proxy configured event called, Initiating component ppm process.");
            ComponentPPMUtil.getInstance().setComponentPPMParams(ComponentPPMConstants.PROXY_LISTENER_INVOKED_TIME, String.valueOf(System.currentTimeMillis()));
            doInit();
        } else {
            logger.log(Level.INFO, "Component PPM Installed already,skip proxy configured event ");
        }
    }

    @Override
    public void addUrlsForDomainValidation() {
        ProxyConfiguredHandler.getInstance().addUrlTypeForDomainValidation("component_ppm");
    }

	@Override
	public boolean isComponentPPMSyncDone() {
		// Reports done only for INSTALL_SUCCESS; a completed download and any in-progress or
		// failed state all give false.
		return ComponentPPMUtil.getInstance().getComponentPPMStatus() == ComponentPPMConstants.INSTALL_SUCCESS;
	}
}
