/*
 * Runs the ServerTroubleShooter tool's start and stop batch scripts as lifecycle hooks of a
 * framework service. synchronousStart and synchronousStop each hand the work to a new
 * STSToolInvoker thread, so the lifecycle method returns without waiting for the script. The
 * thread's run method picks startTool or stopTool from its invocation type, and starting first
 * runs the stop sequence if the tool's lock file is present. Each script runs in the tool's bin
 * folder under the server.home system property, with its merged output copied line by line into
 * the STSLogger log, and stopping then pauses for an interval read from the tool's conf file.
 */
package com.me.galderel.server.service;

import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.service.AbstractServiceImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Service class which takes care of ServerTroubleShooter service
 */
public class STSToolService extends AbstractServiceImpl {

    private static final Logger LOGGER = Logger.getLogger(STSToolService.class.getName());
    
    /**
     * Named logger that receives the tool's activity and script output, kept apart from the class
     * logger used by the lifecycle messages.
     */
    private static final Logger STSLOGGER = Logger.getLogger("STSLogger"); //NO I18N
    
    private static final String BIN_FOLDER_NAME = "bin"; //NO I18N
    
    private static final String CONF_FOLDER_NAME = "conf"; //NO I18N
    
    private static final String SERVERTROUBLESHOOTER_FOLDER_NAME = "ServerTroubleShooter"; //NO I18N
    
    private static final String LOCK_FILE_NAME = "sts.lock"; //NO I18N
    
    private static final String START_BAT_NAME = "startServerTroubleShooter.bat"; //NO I18N

    private static final String STOP_BAT_NAME = "stopServerTroubleShooter.bat"; //NO I18N
    
    /**
     * Invocation type values for STSToolInvoker; run treats START as start and any other value,
     * STOP included, as stop.
     */
    private static final int START = 1;
    
    private static final int STOP = 0;
    
    @Override
    public void synchronousCreate(DataObject dataObject) throws Exception {
        LOGGER.log(Level.INFO, "Creating ServerTroubleShooter service..."); //NO I18N
    }

    /**
     * Left empty, so all start work happens in synchronousStart.
     */
    @Override
    public void asynchronousStart() throws Exception {
    }

    @Override
    public void synchronousStart() throws Exception {
        LOGGER.log(Level.INFO, "Starting ServerTroubleShooter service..."); //NO I18N
        // The thread is started and not joined, so a slow or hanging script does not hold up the
        // service start, and its failures are only logged by that thread.
        STSToolInvoker stsToolInvoker = new STSToolInvoker(START);
        stsToolInvoker.start();
    }

    @Override
    public void synchronousStop() throws Exception {
        LOGGER.log(Level.INFO, "Stopping ServerTroubleShooter service..."); //NO I18N
        // Same hand-off as start, so the stop script and its pause run after this method has
        // returned.
        STSToolInvoker stsToolInvoker = new STSToolInvoker(STOP);
        stsToolInvoker.start();
    }

    @Override
    public void synchronousDestroy() throws Exception {
        LOGGER.log(Level.INFO, "Destroying ServerTroubleShooter service..."); //NO I18N
    }
    
    private class STSToolInvoker extends Thread {
        
        /**
         * Set once by the constructor and read by run to choose the action.
         */
        private int invocationType;
        
        public STSToolInvoker(int invType) {
            invocationType = invType;
        }
        
        @Override
        public void run() {
            try {
                if(invocationType == START) {
                    startTool();
                }
                else {
                   stopTool(); 
                }
            }
            catch(Exception ex) {
               // Any exception from the scripts, including an interrupted sleep, ends the thread
               // here after being logged and is not passed back to the service.
               STSLOGGER.log(Level.WARNING, "Caught exception in STSToolInvoker : ", ex); //NO I18N
            }
        }

        private void startTool() throws Exception {
            STSLOGGER.log(Level.INFO, "Starting STSTool..."); //NO I18N
            // A present lock file is taken as a running instance, so the stop script and its pause
            // run before the start script.
            if(isLockFileExists()) {
                STSLOGGER.log(Level.INFO, "lock file exists. Going to stop STSTool"); //NO I18N
                stopTool();
            }
            executeCommand(START_BAT_NAME);
            STSLOGGER.log(Level.INFO, "STSTool started"); //NO I18N
        }
        
        private void stopTool() throws Exception {
            STSLOGGER.log(Level.INFO, "Stopping STSTool..."); //NO I18N
            executeCommand(STOP_BAT_NAME);
            // The pause holds this thread after the stop script, so the start script that
            // startTool calls next does not run at once; its length comes from
            // getLockFileCheckInterval.
            Thread.sleep(getLockFileCheckInterval());
            STSLOGGER.log(Level.INFO, "STSTool stopped"); //NO I18N
        }       
        
        private void executeCommand(String command) throws Exception{
            // Built from the server.home system property; if that property is unset, string
            // concatenation puts the text null at the start of the path.
            String runningDirPath = System.getProperty("server.home") + File.separator + SERVERTROUBLESHOOTER_FOLDER_NAME + File.separator + BIN_FOLDER_NAME;
            BufferedReader bReader = null;
            InputStreamReader reader = null;
            try {
                ProcessBuilder pb = new ProcessBuilder();
                File runningDir = new File(runningDirPath);
                pb.directory(runningDir);
                // Merging stderr into stdout lets the single read loop below drain all output, so
                // the child is not left writing to an unread error pipe.
                pb.redirectErrorStream(true);
                // The script is named by absolute path, and the working directory is that same bin
                // folder.
                pb.command(runningDir.getAbsolutePath() + File.separator + command);
                STSLOGGER.log(Level.INFO, "Executing command : {0} in {1} directory", new Object[]{command, runningDir}); //NO I18N
                Process process = pb.start();
                reader = new InputStreamReader(process.getInputStream());
                bReader = new BufferedReader(reader);
                String output = null;
                // The loop ends only when the script's output stream reaches end of stream, after
                // which waitFor supplies the exit code for the log.
                while((output = bReader.readLine()) != null) {
                    STSLOGGER.log(Level.INFO, output);
                }
                STSLOGGER.log(Level.INFO, "Exit code : "+process.waitFor());
            }
            finally{
                try {
                    if(reader != null) {
                        reader.close();
                    }
                    if(bReader != null) {
                        bReader.close();
                    }
                }
                catch(Exception e){
                    STSLOGGER.log(Level.WARNING, "Caught exception while closing stream : ", e); //NO I18N
                }
            }
        }
        
        private long getLockFileCheckInterval(){
            // The 5000 ms default is kept when the conf file is missing or unreadable, or lacks
            // lockfile.check.interval.
            long interval = 5000L;
            String filePath = System.getProperty("server.home") + File.separator + SERVERTROUBLESHOOTER_FOLDER_NAME + File.separator + CONF_FOLDER_NAME + File.separator + "STSTool.conf"; //NO I18N
            FileInputStream fileFIS = null;
            Properties props = null;
            try {
                props = new Properties();
                fileFIS = new FileInputStream(filePath);
                props.load(fileFIS);
                // The property is in seconds, so 3 becomes 3000 ms; a missing key gives null,
                // which parseInt rejects, and the catch below then leaves the default.
                interval = Integer.parseInt(props.getProperty("lockfile.check.interval")) * 1000;
            }
            catch(Exception ex) {
                STSLOGGER.log(Level.WARNING, "Caught exception while reading conf file: ", ex);
            }
            finally {
                if(fileFIS != null) {
                    try {
                        fileFIS.close();
                    } catch(IOException e) {
                        STSLOGGER.log(Level.WARNING, "Caught exception while closing InputStream: ", e);
                    }
                }
            }
            STSLOGGER.log(Level.INFO, "Lock file interval time : "+interval);
            return interval;
        }
        
        private boolean isLockFileExists(){
            // Checks for sts.lock in the tool's bin folder, the same folder the scripts run in.
            File lockFile = new File(System.getProperty("server.home") + File.separator + SERVERTROUBLESHOOTER_FOLDER_NAME + File.separator + BIN_FOLDER_NAME + File.separator + LOCK_FILE_NAME); //NO I18N
            return lockFile.exists();
        }
    }
}
