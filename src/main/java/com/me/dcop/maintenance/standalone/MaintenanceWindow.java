/*
 * Runs a standalone maintenance job. Given "stop", it ends a running job, either by asking it to
 * skip its remaining tasks through a stop lock file or by terminating its process, and then
 * restarts the product server. Given "start", it waits for the product server to stop and writes a
 * lock file holding its pid. It then serves a maintenance page and runs configured tasks in two
 * phases: the first with only the database started, the second after persistence is started. Each
 * task runs on its own thread under a timeout. The lock file in the server's bin folder is shared
 * state that later steps read and rewrite, and a started run that gets past the wait finishes in
 * exitMaintenanceTask, which restarts the product server and exits the JVM.
 */
package com.me.dcop.maintenance.standalone;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.persistence.StandAlonePersistence;
import com.adventnet.persistence.fos.FOS;
import com.me.dcop.maintenance.core.MaintenanceUtil;
import com.me.dcop.maintenance.metrack.MaintenanceMETrackData;
import com.me.dcop.maintenance.metrack.MaintenanceMETrackDataHandler;
import com.me.dcop.maintenance.task.MaintenanceAPI;
import com.me.dcop.maintenance.task.MaintenanceTask;
import com.me.devicemanagement.framework.server.scalability.ScalabilityUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.troubleshooter.postgres.PostgresCorruptionDetectionUtil;
import com.me.devicemanagement.onpremise.start.StartupUtil;
import com.me.devicemanagement.onpremise.start.util.CheckServerStatus;
import com.me.devicemanagement.onpremise.start.util.DCLogUtil;
import com.me.devicemanagement.onpremise.start.util.NginxServerUtils;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;
import com.me.devicemanagement.onpremise.tools.backuprestore.action.DMBackupAction;
import com.me.devicemanagement.onpremise.tools.backuprestore.util.BackupRestoreUtil;
import com.me.ems.onpremise.server.util.FosMaintenanceUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

/**
 * Extends StandAlonePersistence so the job can start and stop the database and persistence itself,
 * outside the product server, through startServer and stopDB.
 */
public class MaintenanceWindow extends StandAlonePersistence {

    /**
     * Path relative to server home; while this file exists, startThread skips every task it is
     * given.
     */
    public static final String STOPLOCKFILE = File.separator + "bin" + File.separator + ".stopmaintenanceLock";
    /**
     * Marks a running job; holds "pid" and "time", and may hold "stopServerStartUp", which
     * stopMaintenance reads to decide how to stop the job.
     */
    public static final String MAINTENANCELOCKFILE = File.separator + "bin" + File.separator + ".maintenanceLock";
    /**
     * Backup target under server home for a remote database; it is deleted before each backup.
     */
    private static final String MAINTENANCEFOLDER = File.separator + "Maintenance";
    public static Logger logger = Logger.getLogger(MaintenanceWindow.class.getName());
    /**
     * Set once BackupRestoreUtil.startDB has run in the first phase, so the database is started at
     * most once and stopped once after that phase.
     */
    public static boolean startDB = false;
    /**
     * Lock file key whose value TimerUpdate increases by one each minute.
     */
    private static final String MAINTENANCE_TIMER = "time";
    /**
     * Key read from conf/fos.conf by isSecondaryServer.
     */
    public static final String IS_SECONDARY_SERVER = "isSecondaryServer";

    /**
     * Sets up logging and the database home; stopMaintenance creates an instance only for these
     * side effects.
     */
    public MaintenanceWindow() {
        DCLogUtil.initLogger();
        BackupRestoreUtil.setDBHome();
        logger.log(Level.INFO, "\nInitializing DB Connection. Please wait...");
    }

    /**
     * Submits obj, wrapped in a MaintenanceTask, to a fresh single-thread executor and waits at
     * most timeout minutes for its string result. On success it records the elapsed milliseconds
     * under the simple class name. On timeout it cancels the task and calls interruptHandling.
     * postChecks runs after either outcome, but any other exception from get propagates and skips
     * postChecks.
     */
    private static void startThread(int timeout, final MaintenanceAPI obj) throws Exception {
        // Lets a stop request made during the run skip every later task without running its post
        // checks.
        if (isStopLockFilePresent()) {
            logger.info("StopLock file is present, skipping task");
            return;
        }
        ExecutorService executor = Executors.newSingleThreadExecutor();
        final Future<String> future = executor.submit(new MaintenanceTask(obj));
        try {
            long beforeTask = System.currentTimeMillis();
            logger.info("Started processing task.");
            logger.info(future.get(timeout, TimeUnit.MINUTES));
            logger.info("Finished! processing task.");
            long afterTask = System.currentTimeMillis();
            String classname = obj.getClass() + "";
            // Class.toString gives "class a.b.FooTask", and cutting after the last dot leaves
            // "FooTask".
            classname = classname.substring(classname.lastIndexOf(".") + 1, classname.length());
            logger.log(Level.INFO, "{0} : {1} seconds", new Object[]{classname, TimeUnit.MILLISECONDS.toSeconds(afterTask - beforeTask)});

            MaintenanceMETrackDataHandler.getMaintenanceMETrackData().addTaskData(classname, (afterTask - beforeTask));

        } catch (final TimeoutException e) {
            // cancel(true) interrupts the worker thread so interruptHandling does not race a task
            // that is still running unaware.
            future.cancel(true);
            logger.info("Terminated!, Starting interrupt handling.");
            obj.interruptHandling();
        } finally {
            // Runs whatever the outcome, so no executor thread outlives the call.
            executor.shutdownNow();
        }

        //post checks, whether the task executed or interrupted successfully
        obj.postChecks();

    }

    /**
     * Takes one argument, "start" or "stop", compared ignoring case; any other value prints
     * "Invalid input" and returns.
     */
    public static void main(String[] args) throws Exception {

        int estimatedTimeInMins = 0;
        Timer timer = null;
        long startTime = System.currentTimeMillis();

        // With no argument the process exits with status 1.
        if (args.length < 1) {
            System.exit(1);
        }
    
        String parameter = args[0];

        if (parameter.equalsIgnoreCase("stop")) {
        	
        	// Reading fos.conf can throw IOException, which leaves main uncaught; a secondary
        	// server refuses to stop maintenance.
        	if(isSecondaryServer()){
        		ConsoleOut.println(
                        "Secondary Server Cannot be interrupted.To interrupt Maintenance Go to Primary Server");
        		return;
        	}
        	stopMaintenance();
        	return;
            
        } else if (!parameter.equalsIgnoreCase("start")) {
            ConsoleOut.println("Invalid input");
            return;
        }
        // Constructed before the wait so logging and the database home are ready.
        MaintenanceWindow starter = new MaintenanceWindow();

        // Checks up to 61 times with a 10-second sleep after each running result. If the server is
        // still running after the check at i = 60, it exits with status 0 after about 610 seconds,
        // before any lock file is written.
        for (int i = 0; i <= 60; i++) {

            logger.info("Waiting for server to stop");
            Boolean isServerRunning = CheckServerStatus.isServerRunning();
            if (!isServerRunning) {
                break;
            }
            Thread.currentThread();
            Thread.sleep(10000);

            if (i == 60) {
                logger.info("Server never stops.");
                System.exit(0);
            }
        }
        try {
            // The lock file must exist before the timer starts, because the timer's first run
            // happens at once and reads it.
            createMaintenanceLockFile();
            timer = starter.startTimer();
            // Serves the maintenance page while the product server is down.
            displayMaintenanceModePage();
            ConsoleOut.println("Initializing DB Connection. Please wait...");

            //delete the old data if present
            MaintenanceMETrackDataHandler.deleteMaintenanceMeTrackData();
            MaintenanceMETrackData maintenanceMETrackData = MaintenanceMETrackDataHandler.getMaintenanceMETrackData();
            // Tasks are looked up by keys 1 through size, so each phase runs them in key order.
            HashMap<Integer, Properties> beforeMickeytaskProps = MaintenanceUtil.activeMaintenanceTaskProperties("beforeMickeyStart");
            logger.info("all before Mickey start hashmap are : " + beforeMickeytaskProps);
            for (int taskNumber = 1; taskNumber <= beforeMickeytaskProps.size(); taskNumber++) {
                Properties currentProfileProps = beforeMickeytaskProps.get(taskNumber);
                logger.info("Current properties are : " + currentProfileProps);
                logger.info(currentProfileProps.toString());
                Class classDefinition;
                classDefinition = Class.forName(currentProfileProps.getProperty("classPath"));
                MaintenanceAPI obj = (MaintenanceAPI) classDefinition.newInstance();
                String dbParam = currentProfileProps.getProperty("dbParam");
                String currentDb = getDBName();
                // A task runs only when its dbParam is "bothpgsqlandmssql" or equals the name
                // getDBName derives. For example, a database URL containing "postgresql" gives
                // "pgsql".
                if (dbParam.equals("bothpgsqlandmssql") || (dbParam.equals(currentDb))) {
                    // Added for every matching task, even one whose pre checks fail, since
                    // waitForPrimary later uses the total as the expected run length.
                    estimatedTimeInMins += FosMaintenanceUtil.getTimeoutInMinutes(currentProfileProps);
                    if (!obj.preChecks()) {
                        //pre checks fails, no need to start thread
                        logger.info("Exiting as pre checks are not satisfied.");
                    } else {
                        logger.info("Pre checks are satisfied, Starting thread");
                        try {
                            // The database is started lazily, only when the first task passes its
                            // pre checks.
                            if (MaintenanceWindow.startDB == false) {
                                BackupRestoreUtil.startDB();
                                MaintenanceWindow.startDB = true;
                            }
                            startThread(Integer.parseInt(currentProfileProps.getProperty("TIMEOUT_MINUTES")), obj);
                        } catch (Exception e) {
                            logger.info("Exception before starting thread" + e);
                            // Any failure here, including a non-numeric TIMEOUT_MINUTES or a
                            // task's own exception, ends the first phase early. The run still goes
                            // on to the backup and the second phase.
                            break;
                        }
                    }
                }
            }

            // The database is stopped before the backup and before persistence starts its own
            // connection.
            if (MaintenanceWindow.startDB == true) {
                BackupRestoreUtil.stopDB();
                MaintenanceWindow.startDB = false;
            }

            long preBackupTime = 0L, postBackupTime = 0L;

            //backup has to be taken before database task.
            if (BackupRestoreUtil.isRemoteDB()) {
                File maintenanceFolder = new File(MaintenanceWindow.getServerHomeCanonicalPath() + MAINTENANCEFOLDER);
                if (maintenanceFolder.exists()) {
                    FileUtils.deleteDirectory(maintenanceFolder);
                }
                DMBackupAction dmbackup = new DMBackupAction(MaintenanceWindow.getServerHomeCanonicalPath() + MAINTENANCEFOLDER, null, false);
                preBackupTime = System.currentTimeMillis();
                logger.info("Calling backup");
                ConsoleOut.println("Starting backup task");
                try {
                    if (System.getProperty("uniformlogformatter.enable", "false").equalsIgnoreCase("true")) {
                        DCLogUtil.getOneLineLoggerInstance().log(Level.INFO, "Calling backup from MaintenanceWindow");
                    }

                    if (!FOS.isEnabled()) {
                        dmbackup.backup();
                    }
                } catch (Exception e) {
                    // Persistence is started so that exitMaintenanceTask can update server
                    // parameters. exitMaintenanceTask then ends the JVM with a failed status, so
                    // nothing after this catch runs for a failed backup.
                    try {
                        starter.startServer();
                    } catch (Exception es) {
                        logger.log(Level.WARNING, "Error trying to initialize persistance as it might be already initialized.", es);
                    }
                    maintenanceMETrackData.addTaskFailureReason("BackupTask", e.getMessage());
                    logger.log(Level.SEVERE, "Error while taking backup", e);
                    exitMaintenanceTask(false, startTime, estimatedTimeInMins, timer);
                }
                // Backup duration is measured here but recorded only after persistence starts,
                // when tracking data can be kept.
                postBackupTime = System.currentTimeMillis();
                if (!FOS.isEnabled()) {
                    logger.info("backup is done, Starting persistance");
                } else {
                    logger.info("Starting persistance");
                }
            }
            try {
                // A failure is rethrown to the outer catch, which records its message. The run
                // still ends through exitMaintenanceTask with isSuccess true.
                starter.startServer();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error while starting persistance", e);
                throw e;
            }
            if (BackupRestoreUtil.isRemoteDB()) {
                maintenanceMETrackData.addTaskData("BackupTask", (postBackupTime - preBackupTime));
            }
            // A failover server allows 10 extra minutes in the estimate passed to waitForPrimary.
            if (FosMaintenanceUtil.isFailoverServer()) {
                estimatedTimeInMins = estimatedTimeInMins + 10;
            }

            // Second phase, run with persistence started; its tasks are looked up and filtered the
            // same way as in the first phase.
            HashMap<Integer, Properties> taskProps = MaintenanceUtil.activeMaintenanceTaskProperties("afterMickeyStart");
            logger.info("all After Mickey Start hashmap are : " + taskProps);
            for (int taskNumber = 1; taskNumber <= taskProps.size(); taskNumber++) {
                Properties currentProfileProps = taskProps.get(taskNumber);
                logger.info("Current properties are : " + currentProfileProps);
                logger.info(currentProfileProps.toString());
                Class classDefinition;
                classDefinition = Class.forName(currentProfileProps.getProperty("classPath"));
                // The estimate is added before the skip below, so a skipped database task still
                // counts toward the wait time.
                estimatedTimeInMins += FosMaintenanceUtil.getTimeoutInMinutes(currentProfileProps);
                // On a failover server, DatabaseMaintenanceTask runs only when its applicableTo is
                // exactly "BothPrimaryAndSecondary".
                if (currentProfileProps.getProperty("classPath").equals("com.me.dcop.maintenance.task.DatabaseMaintenanceTask")) {
                    if (!(currentProfileProps.getProperty("applicableTo").equals("BothPrimaryAndSecondary")) && FosMaintenanceUtil.isFailoverServer()) {
                        continue;
                    }
                }
                MaintenanceAPI obj = (MaintenanceAPI) classDefinition.newInstance();
                String dbParam = currentProfileProps.getProperty("dbParam");
                String currentDb = getDBName();
                if (dbParam.equals("bothpgsqlandmssql") || (dbParam.equals(currentDb))) {
                    if (!obj.preChecks()) {
                        //pre checks fails, no need to start thread
                        logger.info("Exiting as pre checks are not satisfied.");
                    } else {
                        logger.info("Pre checks are satisfied, Starting thread");
                        // Unlike the first phase, an exception here is not caught per task; it
                        // reaches the outer catch and ends this phase.
                        startThread(Integer.parseInt(currentProfileProps.getProperty("TIMEOUT_MINUTES")), obj);
                    }
                }

            }

        } catch (Exception e) {
        	// Only the exception message is kept as the failure reason in the tracking data.
        	logger.log(Level.SEVERE, "Exception in main ", e);
            MaintenanceMETrackData maintenanceMETrackData = MaintenanceMETrackDataHandler.getMaintenanceMETrackData();
            maintenanceMETrackData.setFailureReason(e.getMessage());
        }finally{
        	(new StandAlonePersistence()).stopDB();
        }
        // Reached whether the phases finished or failed.
        exitMaintenanceTask(true, startTime, estimatedTimeInMins, timer);

    }

    /**
     * Loads server.home/conf/fos.conf and returns true only when isSecondaryServer is exactly
     * "true", compared case-sensitively. A missing file throws instead of returning false.
     */
    public static boolean isSecondaryServer() throws IOException {

        String fosConfFile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "fos.conf";
        Properties lockFileProps = new Properties();
        FileInputStream fis = new FileInputStream(fosConfFile);
        try {
            lockFileProps.load(fis);
        } finally {
            fis.close();
        }
        String isSecondaryServer = lockFileProps.getProperty(IS_SECONDARY_SERVER);
        if (isSecondaryServer != null && isSecondaryServer.equals("true")) {
            return true;
        } else {
            return false;
        }

    }
    

    /**
     * Runs in a separate process from the job it stops, and acts only when the lock file exists
     * and no stop lock has been made yet. When stopServerStartUp is "true", compared ignoring
     * case, it creates the stop lock so the job skips its remaining tasks; otherwise it terminates
     * the recorded pid. It then polls until that pid ends, and the process always exits at the
     * end.
     */
    private static void stopMaintenance() {
        File stopLockFile = new File(getServerHomeCanonicalPath() + STOPLOCKFILE);
        File lockFile = new File(getServerHomeCanonicalPath() + MAINTENANCELOCKFILE);
        FileInputStream fis = null;
        // Instance created only for the constructor's logging and database home setup.
        new MaintenanceWindow();
        try {
            ConsoleOut.println("Kindly wait while we attempt to stop the maintenance task.");
            if (!stopLockFile.exists() && lockFile.exists()) {
                Properties maintenanceProps = new Properties();
                // A lock file written as "pid:4312" loads as key "pid" with value "4312", because
                // Properties also accepts ':' as a separator.
                fis = new FileInputStream(lockFile);
                maintenanceProps.load(fis);
                fis.close();
                if (maintenanceProps.containsKey("stopServerStartUp")) {
                    if (maintenanceProps.getProperty("stopServerStartUp").equalsIgnoreCase("true")) {
                        logger.info("Result of create stop lock file = " + stopLockFile.createNewFile());
                    } else if (StartupUtil.isPidRunning(maintenanceProps.getProperty("pid"))) {
                        StartupUtil.terminatePID(maintenanceProps.getProperty("pid"));
                    }
                } else if (StartupUtil.isPidRunning(maintenanceProps.getProperty("pid"))) {
                    StartupUtil.terminatePID(maintenanceProps.getProperty("pid"));
                }
                // Polls every 10 seconds with no upper bound until the job's process is gone.
                Boolean isMaintenanceStillGoingOn = true;
                while (isMaintenanceStillGoingOn) {
                    if (!StartupUtil.isPidRunning(maintenanceProps.getProperty("pid"))) {
                        isMaintenanceStillGoingOn = false;
                        ConsoleOut.println("Maintenance has been stopped, starting server.");
                        File maintenanceLockFile = new File(getServerHomeCanonicalPath() + MAINTENANCELOCKFILE);
                        // The lock file is deleted here because the killed or finished job may not
                        // have reached exitMaintenanceTask.
                        boolean delStatus = maintenanceLockFile.delete();
                        logger.info("lock file delete status = " + delStatus);
                        // The web server showing the maintenance page is stopped before the
                        // product server is launched.
                        WebServerUtil.stopServers();
                        startProductServer();
                    } else {
                        Thread.sleep(10000);
                    }
                }
            } else {
                logger.info("maintenance is not running or lock file already created.");
                ConsoleOut.println("maintenance is not running or lock file already created.");
            }

        } catch (Exception e) {
        	logger.log(Level.SEVERE, "Exception in createStopLockFile ", e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    logger.log(Level.SEVERE, "Exception in finally ", e);
                }
            }
        }
        System.exit(0);

    }

    /**
     * Checked before every task, so a stop request takes effect between tasks, not during one.
     */
    public static boolean isStopLockFilePresent() {
        File stopLockFile = new File(MaintenanceWindow.getServerHomeCanonicalPath() + STOPLOCKFILE);
        if (stopLockFile.exists()) {
            logger.info("stopLockFile is present");
            return true;
        } else {
            logger.info("stopLockFile is absent");
            return false;
        }
    }

    /**
     * Deletes any leftover stop lock, so an earlier stop request cannot skip this run's tasks. It
     * then writes a fresh lock file with this process's pid and a minute counter of zero.
     */
    private static void createMaintenanceLockFile() throws FileNotFoundException, UnsupportedEncodingException {
        PrintWriter writer = null;
        try {
            File stopLockFile = new File(getServerHomeCanonicalPath() + STOPLOCKFILE);
            if (stopLockFile.exists()) {
                boolean delStatus = stopLockFile.delete();
                logger.info("deleting stoplock File = " + delStatus);
            }
            RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
            // The runtime name has the form "pid@host", so "4312@host" gives pid 4312.
            int pid = Integer.parseInt(runtime.getName().split("@")[0]);
            logger.info("pid of current task = " + pid);
            writer = new PrintWriter(getServerHomeCanonicalPath() + MAINTENANCELOCKFILE, "UTF-8");
            writer.println("pid:" + pid);
            writer.println("time:0");
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Returns null when server.home is unset, and the raw property value if canonicalizing fails.
     */
    private static String getServerHomeCanonicalPath() {
        String serverHome = System.getProperty("server.home");
        try {
            if (serverHome != null) {
                serverHome = new File(System.getProperty("server.home")).getCanonicalPath();
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getServerHomeCanonicalPath ", e);
        }
        return serverHome;
    }

    /**
     * Reads the lock file, sets stopServerStartUp to "true" or "false" according to lock, and
     * writes the whole file back in properties form. Errors are logged, not thrown.
     */
    public static void createServerStartupStopLock(Boolean lock) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        File lockFile = new File(getServerHomeCanonicalPath() + MAINTENANCELOCKFILE);
        try {
            logger.info("stopServerStartLock method called with parameter : " + lock);
            if (lock) {
                Properties lockFileProps = new Properties();
                fis = new FileInputStream(lockFile);
                lockFileProps.load(fis);
                lockFileProps.setProperty("stopServerStartUp", "true");
                fos = new FileOutputStream(lockFile);
                lockFileProps.store(fos, null);
            } else {
                Properties lockFileProps = new Properties();
                fis = new FileInputStream(lockFile);
                lockFileProps.load(fis);
                lockFileProps.setProperty("stopServerStartUp", "false");
                fos = new FileOutputStream(lockFile);
                lockFileProps.store(fos, null);
            }
        } catch (Exception e) {
        	logger.log(Level.SEVERE, "Exception in stopServerStartLock ", e);
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
            	logger.log(Level.SEVERE, "Exception in stopServerStartLock finally ", e);
            }
        }
    }

    /**
     * Generates a standalone nginx configuration from empty properties and starts the web server.
     * A failure is only logged, so maintenance continues without the page.
     */
    private static void displayMaintenanceModePage() {
        logger.info("inside displayMaintenanceModePage");
        try {
            Properties wsProps = new Properties();
            NginxServerUtils.generateNginxStandaloneConf(wsProps);
            WebServerUtil.startWebServer(getServerHomeCanonicalPath());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "error in displayMaintenanceModePage" + e);
        }

    }

    /**
     * Runs "DCService.bat -t" through cmd.exe in server.home/bin and blocks until the batch
     * process ends; errors are only logged.
     */
    private static void startProductServer() {

        try {
            ConsoleOut.println("Starting product server");
            logger.info("Going to start product server ");
            ProcessBuilder builder = new ProcessBuilder(Arrays.asList(new String[]{"cmd.exe", "/C", "DCService.bat", "-t"}));

            builder.directory(new File(System.getProperty("server.home") + File.separator + "bin" + File.separator));
            final Process process = builder.start();

            process.waitFor();

        } catch (Exception e) {
        	logger.log(Level.SEVERE, "Exception startProductServer ", e);
        }
    }

    /**
     * Waits for the primary within the estimated time, clears isMaintenanceTriggered, records
     * tracking data and stops the database. It then cancels the timer before deleting the lock
     * file, so no further scheduled update rewrites it.
     */
    public static void exitMaintenanceTask(boolean isSuccess, long startTime, int estimatedTimeInMins, Timer timer) throws Exception {
        /*
         * Called when all tasks are done and when the backup fails.
         * Waits for the primary before resetting the maintenance status.
         */
       
            FosMaintenanceUtil.waitForPrimary(startTime, estimatedTimeInMins);
        
        FosMaintenanceUtil.updServerParamsUsingRelationalAPI("isMaintenanceTriggered", "false");
       updateMETrackData(isSuccess, startTime);
        (new StandAlonePersistence()).stopDB();
        File lockFile = new File(getServerHomeCanonicalPath() + MAINTENANCELOCKFILE);
        if (timer != null) {
            timer.cancel();
        }
        boolean delStatus = lockFile.delete();
       
        logger.info("lock file delete status = " + delStatus);
        WebServerUtil.stopServers();
        if (isSuccess) {
            // Index corruption properties are cleared only after a run reported as successful.
            PostgresCorruptionDetectionUtil.getInstance().clearIndexCorruptionProps();
        }
        startProductServer();
        // Ends the JVM, which also ends any thread still left from the job.
        System.exit(0);
    }

    /**
     * Records total run time and status, 1 for success and 0 for failure. It also stores the
     * current time as the LastMaintenanceTime server parameter in "yy-MM-dd HH:mm:ss" form and as
     * epoch milliseconds, then builds the tracking file. Any failure is logged as a warning so the
     * exit path continues.
     */
    private static void updateMETrackData(boolean isSuccess, long startTime) {
        try {
            //failure reason, backuptime was already updated 
            MaintenanceMETrackData maintenanceMETrackData = MaintenanceMETrackDataHandler.getMaintenanceMETrackData();
            //updating total time
            long endTime = System.currentTimeMillis();
            maintenanceMETrackData.setTotalMaintenanceTime(endTime - startTime);
            //update success
            maintenanceMETrackData.setMaintenanceStatus(isSuccess ? 1 : 0);
            //updated lastMaintenanceTime
            SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
            Date date = new Date();
            String execTime = sdf.format(date);
            SyMUtil.updateServerParameter("LastMaintenanceTime", execTime);
            ScalabilityUtil.getScalabilityAuditLogger().log(Level.INFO, "Server Maintenance Completed : {0}", execTime);
            //updating the last maintenance time 
            long lastMaintenanceRunTime = date.getTime();
            maintenanceMETrackData.setLastMaintenanceRunTime(lastMaintenanceRunTime);
            //building the data to persist that in metrack file
            MaintenanceMETrackDataHandler.buildMETrackData(maintenanceMETrackData);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while adding Maintenance Metrack data", e);
        }
    }

    /**
     * Maps the url in conf/database_params.conf to "mysql", "pgsql" or "mssql" by case-insensitive
     * substring, checked in that order. It returns null when no name matches or the file cannot be
     * read.
     */
    private static String getDBName() {
        String dbName = null;
        try {
            String fname = getServerHome() + File.separator + "conf" + File.separator + "database_params.conf";
            Properties dbProps = StartupUtil.getProperties(fname);
            if (dbProps != null) {
                String url = dbProps.getProperty("url");
                logger.log(Level.INFO, "URL to find DB name is : " + url + "\t from file: " + fname);
                if (url != null) {
                    if (url.toLowerCase().contains("mysql")) {
                        dbName = "mysql";
                    } else if (url.toLowerCase().contains("postgresql")) {
                        dbName = "pgsql";
                    } else if (url.toLowerCase().contains("sqlserver")) {
                        dbName = "mssql";
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception while getting dbname...");
        }
        return dbName;
    }

    /**
     * Unlike getServerHomeCanonicalPath, this throws instead of returning null when server.home is
     * unset or cannot be resolved.
     */
    private static String getServerHome() throws Exception {
        return (new File(System.getProperty("server.home"))).getCanonicalPath();
    }

    /**
     * Delegates to the parent; main calls it to start persistence between the two phases.
     */
    @Override
    public void startServer() throws Exception {
        super.startServer();
    }
    
    /**
     * Runs TimerUpdate at once and then every 60000 ms, one minute. The timer thread is not a
     * daemon, so it keeps running until it is cancelled or the JVM exits.
     */
    public Timer startTimer() {
        TimerTask task = new TimerUpdate();
        Timer timer = new Timer();
        timer.scheduleAtFixedRate(task, 0, 60000);        
        return timer;
    }

    /**
     * Counts the minutes the job has run by increasing the lock file's "time" value once per run.
     */
    class TimerUpdate extends TimerTask {

        public TimerUpdate() {
          logger.log(Level.SEVERE, "TimerUpdating initialization");
        }

        @Override
        public void run() {
            
            FileInputStream fis = null;
            FileOutputStream fos = null;
            try {
                File lockFile =  new File(WebServerUtil.getServerHomeCanonicalPath() + MaintenanceWindow.MAINTENANCELOCKFILE);
                Properties lockFileProps = new Properties();
                fis = new FileInputStream(lockFile);
                lockFileProps.load(fis);
                // A value of "0" becomes "1" on the first run, which happens at once, so after
                // about five minutes it reads about 5. A missing key leaves the file rewritten
                // unchanged, and a non-numeric value throws before the file is reopened for
                // writing.
                String timeval = lockFileProps.getProperty(MAINTENANCE_TIMER);
                if (timeval != null) {
                    lockFileProps.setProperty(MAINTENANCE_TIMER, String.valueOf(Integer.parseInt(timeval) + 1));
                logger.log(Level.INFO, "Time Updated in maintenance lock");
                } else {
                    logger.log(Level.INFO, "NULL returned");
                }
                // Storing rewrites the file in key=value form with a date comment line, which
                // later reads still parse the same way.
                fos = new FileOutputStream(lockFile);
                lockFileProps.store(fos, null);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception in TimerUpdate ", e);
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception in TimerUpdate finally ", e);
                }
            }

        }

    }

}
