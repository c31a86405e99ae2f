/*
 * Installs, upgrades and uninstalls a server-monitoring agent kept under the server's bin
 * directory by running its executable and batch scripts as child processes, and reports the
 * agent's health file as JSON. Startup and uninstall each hand their work to a new thread; at
 * startup the upgrade path runs when the stored SERVER_MONITOR_PARAM exists and the install path
 * runs when it does not. That parameter holds "agentVersion,ruleVersion" and is the shared state:
 * install sets it, upgrades rewrite it, uninstall deletes it. Each command's output is buffered by
 * executeCommand and scanned by pipe for an error code, and only a code of 0 counts as success.
 */
package com.me.devicemanagement.onpremise.server.servermonitor;

import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.server.metrack.ServerMonitorTrackerUtil;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SmStartupHandler {

    private static final Logger LOGGER = Logger.getLogger(SmStartupHandler.class.getName());

    /**
     * Read once at class load; if the property is unset, string concatenation makes every derived
     * path begin with the text "null".
     */
    private static final String SERVER_HOME = System.getProperty("server.home");
    private static final String BIN = SERVER_HOME + File.separator + "bin";
    private static final String SM_EXE_BASE_PATH = BIN + File.separator + "ServMonEdr";
    private static final String SM_INSTALL_BAT_PATH = SM_EXE_BASE_PATH + File.separator + "installSM.bat";
    private static final String SM_UNINSTALL_BAT_PATH = SM_EXE_BASE_PATH + File.separator + "uninstallSM.bat";
    private static final String SM_EXE_PATH = SM_EXE_BASE_PATH + File.separator + "ServerMonitoring.exe";
    /**
     * After an architecture folder is copied into the base directory, its executable lands here
     * and is then renamed to SM_EXE_PATH.
     */
    private static final String SM_EXE_64_FINAL_PATH = SM_EXE_BASE_PATH + File.separator + "ServerMonitoringx64.exe";
    private static final String SM_EXE_32_FINAL_PATH = SM_EXE_BASE_PATH + File.separator + "ServerMonitoringx86.exe";
    private static final String SM_32_EXE_BASE_PATH = BIN + File.separator + "ServMonEdr" + File.separator + "x86";
    private static final String SM_32_EXE_PATH = SM_32_EXE_BASE_PATH + File.separator + "ServerMonitoringx86.exe";
    private static final String SM_64_EXE_BASE_PATH = BIN + File.separator + "ServMonEdr" + File.separator + "x64";
    private static final String SM_64_EXE_PATH = SM_64_EXE_BASE_PATH + File.separator + "ServerMonitoringx64.exe";
    /**
     * Absolute fixed path, not derived from server.home, so the health report does not depend on
     * where the server is installed.
     */
    private static final String HEALTH_JSON_FILE_PATH = "C:\\Program Files\\ManageEngine\\ServerMonitor\\Anti-Ransomware\\Public\\Logs\\health.json";

    private static final String SERVER_MONITOR_PARAM = "SERVER_MONITOR_PARAM";
    private static final String SERVER_MONITOR_AGENT_UPDATE_NEEDED = "SERVER_MONITOR_AGENT_UPDATE_NEEDED";
    private static final String SERVER_MONITOR_RULE_UPDATE_NEEDED = "SERVER_MONITOR_RULE_UPDATE_NEEDED";
    /**
     * pipe returns -1 when no error-code line appears, so only an explicit 0 in the output is
     * treated as success.
     */
    private static final int SERMON_NO_ERROR = 0;

    /**
     * Returns at once; install or upgrade runs on the new thread, and its failures are only logged
     * there.
     */
    public void handleServerStartup() {
        new Thread(() -> checkServerUpgradeHandling()).start();
    }

    public void handleServerUninstall() {
        new Thread(() -> checkServerUninstallHandling()).start();
    }

    /**
     * Chooses upgrade versus install from SERVER_MONITOR_PARAM; the agent and rule updates are
     * each gated by their own "true" flag, checked case-insensitively.
     */
    private void checkServerUpgradeHandling() {
        if (SyMUtil.getSyMParameter(SERVER_MONITOR_PARAM) != null) {
            String isSerMonAgentUpgradeNeeded = SyMUtil.getSyMParameter(SERVER_MONITOR_AGENT_UPDATE_NEEDED);
            String isSerMonRuleUpgradeNeeded = SyMUtil.getSyMParameter(SERVER_MONITOR_RULE_UPDATE_NEEDED);
            // Set by either branch, so the stored version pair is refreshed when at least one of
            // the agent or rule updates succeeds.
            Boolean isUpgraded = false;
            try {
                if (isSerMonAgentUpgradeNeeded != null && isSerMonAgentUpgradeNeeded.equalsIgnoreCase("true")) {
                    // Agent Upgrade needed
                    if (exeuteSerMonCommand(SM_EXE_PATH, "-Update") == SERMON_NO_ERROR) {
                        // The flag is cleared only on success, so a failed update is tried again
                        // at the next startup.
                        SyMUtil.updateSyMParameter(SERVER_MONITOR_AGENT_UPDATE_NEEDED, "false");
                        isUpgraded = true;
                        LOGGER.log(Level.INFO, "Server Monitor Agent updated Successfully.");
                    }
                    // Recorded whether the command returned 0 or not; if the command throws
                    // instead, these lines and the whole rule branch are skipped and nothing is
                    // recorded.
                    ServerMonitorTrackerUtil.addOrUpdateServerMonitorJson("ServerMonitorUpdateStatus", isUpgraded ? "Successful" : "Failed");
                    ServerMonitorTrackerUtil.addOrUpdateServerMonitorJson("ServerMonitorLastUpdateTime", String.valueOf(System.currentTimeMillis()));
                }
                // Runs regardless of the agent update's result, as long as that branch did not
                // throw.
                if (isSerMonRuleUpgradeNeeded != null && isSerMonRuleUpgradeNeeded.equalsIgnoreCase("true")) {
                    // Rule Upgrade needed
                    boolean isRuleUpgraded = false;
                    if (exeuteSerMonCommand(SM_EXE_PATH, "-Updatefilterconfig") == SERMON_NO_ERROR) {
                        SyMUtil.updateSyMParameter(SERVER_MONITOR_RULE_UPDATE_NEEDED, "false");
                        isUpgraded = true;
                        isRuleUpgraded = true;
                        LOGGER.log(Level.INFO, "Server Monitor rule updated Successfully.");
                    }
                    ServerMonitorTrackerUtil.addOrUpdateServerMonitorJson("ServerMonitorRuleUpdateStatus", isRuleUpgraded ? "Successful" : "Failed");
                    ServerMonitorTrackerUtil.addOrUpdateServerMonitorJson("ServerMonitorLastRuleUpdateTime", String.valueOf(System.currentTimeMillis()));
                }
                if (isUpgraded) {
                    // Re-runs the executable with -v and reads the rule file; if either throws,
                    // the update flags are already cleared but the stored versions stay old.
                    SyMUtil.updateSyMParameter(SERVER_MONITOR_PARAM, getSerMonAgentVersion() + "," + getSerMonRuleVersion());
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Server monitor upgrade failed with the exception", ex);
            }
        } else {
            // A fresh install is only attempted from startup, when no version pair has been
            // stored.
            checkServerInstallHandling();
        }
    }

    private void checkServerInstallHandling() {
        // Install Scenario
        boolean sixtyFourBitEdrExeExists = false;
        boolean thirtyTwoBitEdrExeExists = false;
        boolean installationSuccess = false;
        long startTime = System.currentTimeMillis();
        // Repeats the caller's check; the install steps run only while no version pair is stored.
        if (SyMUtil.getSyMParameter(SERVER_MONITOR_PARAM) == null) {
            try {
                sixtyFourBitEdrExeExists = ApiFactoryProvider.getFileAccessAPI().isFileExists(SM_64_EXE_PATH);
                LOGGER.log(Level.INFO, "sixtyFourBitEdrExeExists : {0}", sixtyFourBitEdrExeExists);

                thirtyTwoBitEdrExeExists = ApiFactoryProvider.getFileAccessAPI().isFileExists(SM_32_EXE_PATH);
                LOGGER.log(Level.INFO, "thirtyTwoBitEdrExeExists : {0}", thirtyTwoBitEdrExeExists);

                boolean edrExeExists = ApiFactoryProvider.getFileAccessAPI().isFileExists(SM_EXE_PATH);
                LOGGER.log(Level.INFO, "edrExeExists : {0}", edrExeExists);

                // With neither architecture folder present nothing is installed,
                // installationSuccess stays false and "Failed" is still recorded in the finally
                // block.
                if (sixtyFourBitEdrExeExists || thirtyTwoBitEdrExeExists) {

                    // Copying happens only when the generic executable is missing, so an
                    // executable already in place is never overwritten here.
                    if (!edrExeExists) {
                        // either 32 or 64 exe should exist
                        String dcOSarch = SyMUtil.getDCOSArchitecture();
                        LOGGER.log(Level.INFO, "dcOSarch : {0}", dcOSarch);

                        // Matched by substring, e.g. "amd64" picks x64; "64" is tested first, and
                        // a value containing neither copies nothing.
                        if (dcOSarch.contains("64")) {
                            ApiFactoryProvider.getFileAccessAPI().copyDirectory(SM_64_EXE_BASE_PATH, SM_EXE_BASE_PATH);
                        } else if (dcOSarch.contains("32")) {
                            ApiFactoryProvider.getFileAccessAPI().copyDirectory(SM_32_EXE_BASE_PATH, SM_EXE_BASE_PATH);
                        }
                        // Both checks run, so a leftover executable from either architecture is
                        // renamed; if both exist, the x86 one is copied last and ends up as the
                        // generic executable.
                        if (ApiFactoryProvider.getFileAccessAPI().isFileExists(SM_EXE_64_FINAL_PATH)) {
                            ApiFactoryProvider.getFileAccessAPI().copyFile(SM_EXE_64_FINAL_PATH, SM_EXE_PATH);
                            ApiFactoryProvider.getFileAccessAPI().deleteFile(SM_EXE_64_FINAL_PATH);
                        }
                        if (ApiFactoryProvider.getFileAccessAPI().isFileExists(SM_EXE_32_FINAL_PATH)) {
                            ApiFactoryProvider.getFileAccessAPI().copyFile(SM_EXE_32_FINAL_PATH, SM_EXE_PATH);
                            ApiFactoryProvider.getFileAccessAPI().deleteFile(SM_EXE_32_FINAL_PATH);
                        }
                    }

                    // Server Monitor SetUp Found. Initiating installation
                    if (exeuteSerMonCommand(SM_INSTALL_BAT_PATH) == SERMON_NO_ERROR) {
                        // Stores the pair joined by a comma, e.g. agent "3.4.1" and rule "27" give
                        // "3.4.1,27"; a non-null value here switches later startups to the upgrade
                        // path.
                        SyMUtil.updateSyMParameter(SERVER_MONITOR_PARAM, getSerMonAgentVersion() + "," + getSerMonRuleVersion());
                        installationSuccess = true;
                        LOGGER.log(Level.INFO, "Server Monitor installed Successfully.");
                    } else {
                        // Routes to the catch below so the finally block records "Failed" and
                        // keeps the architecture folders for a later attempt.
                        throw new Exception("SM Installation failed");
                    }
                }
                // Runs whether or not an install happened and its result is ignored; if the
                // executable is absent, starting the process throws and the catch logs it.
                exeuteSerMonCommand(SM_EXE_PATH, "-v");
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "trouble performing SM agent upgrade based handling", e);
            } finally {
                // toMillis on a millisecond value leaves it unchanged, so this is the elapsed time
                // in milliseconds, including file checks and copying.
                ServerMonitorTrackerUtil.addOrUpdateServerMonitorJson("ServerMonitorInstallationTime", String.valueOf(TimeUnit.MILLISECONDS.toMillis(System.currentTimeMillis() - startTime)));
                ServerMonitorTrackerUtil.addOrUpdateServerMonitorJson("ServerMonitorInstallStatus", installationSuccess ? "Successful" : "Failed");
                // Source folders are removed only after a successful install; each deletion has
                // its own try so one failure does not stop the other.
                if (installationSuccess) {
                    try {
                        if (sixtyFourBitEdrExeExists) {
                            ApiFactoryProvider.getFileAccessAPI().deleteDirectory(SM_64_EXE_BASE_PATH);
                            LOGGER.log(Level.INFO, "deleted:{0}", SM_64_EXE_BASE_PATH);
                        }
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "could not delete 64 bit EDR exe", e);
                    }
                    try {
                        if (thirtyTwoBitEdrExeExists) {
                            ApiFactoryProvider.getFileAccessAPI().deleteDirectory(SM_32_EXE_BASE_PATH);
                            LOGGER.log(Level.INFO, "deleted:{0}", SM_32_EXE_BASE_PATH);
                        }
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "could not delete 32 bit EDR exe", e);
                    }
                }
            }
        }
    }

    /**
     * Acts only when a version pair is stored and the generic executable exists; otherwise the
     * parameter is left as it is.
     */
    private void checkServerUninstallHandling() {
        // Uninstall Scenario
        if (SyMUtil.getSyMParameter(SERVER_MONITOR_PARAM) != null) {
            try {
                boolean edrExeExists = ApiFactoryProvider.getFileAccessAPI().isFileExists(SM_EXE_PATH);
                LOGGER.log(Level.INFO, "edrExeExists : {0}", edrExeExists);
                if (edrExeExists) {
                    // Its output is discarded before the uninstall script runs.
                    exeuteSerMonCommand(SM_EXE_PATH, "-v");
                    if (exeuteSerMonCommand(SM_UNINSTALL_BAT_PATH) == SERMON_NO_ERROR) {
                        // Deleting the parameter makes the next startup treat the agent as not
                        // installed and take the install path.
                        SyMUtil.deleteSyMParameter(SERVER_MONITOR_PARAM);
                    } else {
                        throw new Exception("SM Uninstallation Failed");
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "trouble performing SM agent uninstall based handling", e);
            }
        }
    }

    /**
     * Convenience form that fills and returns a new object.
     */
    public static JSONObject getServMonEdrDetails() {
        JSONObject jsonObject = new JSONObject();
        getServMonEdrDetails(jsonObject);
        return jsonObject;
    }

    /**
     * Records how far it got through flags: healthJsonExists, then healthFileRead, then
     * healthFileParsed with the parsed content under "data"; exceptions are logged and never reach
     * the caller.
     */
    public static void getServMonEdrDetails(JSONObject servMonEdrDetails) {
        try {
            if (ApiFactoryProvider.getFileAccessAPI().isFileExists(HEALTH_JSON_FILE_PATH)) {
                servMonEdrDetails.put("healthJsonExists", true);
                try {
                    String healthFile = ApiFactoryProvider.getFileAccessAPI().readFileIntoString(HEALTH_JSON_FILE_PATH, true);
                    // Empty or invalid content marks the read as failed, and healthFileParsed is
                    // then never set.
                    if (!SyMUtil.isStringEmpty(healthFile) && SyMUtil.isStringValid(healthFile)) {
                        servMonEdrDetails.put("healthFileRead", true);
                        try {
                            // If parsing throws, "data" is never added and healthFileParsed is
                            // false.
                            servMonEdrDetails.put("data", new JSONObject(healthFile));
                            servMonEdrDetails.put("healthFileParsed", true);
                        } catch (Exception e) {
                            servMonEdrDetails.put("healthFileParsed", false);
                            LOGGER.log(Level.SEVERE, "exception in parsing ServMonEdr health file", e);
                        }
                    } else {
                        servMonEdrDetails.put("healthFileRead", false);
                    }
                } catch (Exception e) {
                    servMonEdrDetails.put("healthFileRead", false);
                    LOGGER.log(Level.SEVERE, "exception in reading ServMonEdr health file", e);
                }
            } else {
                servMonEdrDetails.put("healthJsonExists", false);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "exception in obtaining ServMonEdr details", e);
        }
    }

    /**
     * Runs the executable with -v and takes the first whitespace-separated token after "version:"
     * on the first matching line, e.g. "Agent version: 3.4.1 build" gives "3.4.1"; returns "" when
     * no line matches, and the exit code is not checked.
     */
    public static String getSerMonAgentVersion() throws Exception {
        String serMonVersion = "";
        String[] commands = {SM_EXE_PATH, "-v"};
        // Passing the array as Object[] makes it the parameter list, so {0} shows only its first
        // element, the executable path.
        LOGGER.log(Level.INFO, "Command to be executed to get Server Monitor Version is {0}", (Object[]) commands);
        BufferedReader bufferedReader = executeCommand(commands);
        String buffer;
        while (((buffer = bufferedReader.readLine()) != null)) {
            if (buffer.contains("version:")) {
                LOGGER.log(Level.INFO, "Line containing version is {0}", buffer);
                // A line that ends right after the marker leaves no element at index 1 and throws,
                // which reaches the caller.
                serMonVersion = buffer.split("version:")[1].trim().split(" ")[0];
                break;
            }
        }
        LOGGER.log(Level.INFO, "Server Monitor Version from the setup {0}", serMonVersion);

        return serMonVersion;
    }

    public static String getSerMonRuleVersion() throws Exception {
        // The rule version is the "Version" entry of this file; a missing key makes get throw, and
        // a non-string value fails the cast.
        String smRuleFile = SM_EXE_BASE_PATH + File.separator + "Identifier_Json.json";
        JSONObject smRuleJSON = FileAccessUtil.secureReadJSONFile(smRuleFile);
        String serMonRuleVersion = (String) smRuleJSON.get("Version");
        LOGGER.log(Level.INFO, "Server Monitor Version from the setup {0}", serMonRuleVersion);
        return serMonRuleVersion;
    }

    /**
     * Merges stderr into stdout and reads everything before waitFor, so the child cannot block on
     * a full output pipe; the exit code is only logged, and the caller gets an in-memory copy of
     * the output.
     */
    private static BufferedReader executeCommand(String[] commands) throws IOException, InterruptedException {
        LOGGER.log(Level.INFO, "Command to be executed " + commands);
        ProcessBuilder processBuilder = new ProcessBuilder(commands);
        processBuilder.redirectErrorStream(true);

        Process process = processBuilder.start();
        StringBuilder output = new StringBuilder();
        try {
            InputStream inputStream = process.getInputStream();
            try (BufferedReader processReader = new BufferedReader(new InputStreamReader(inputStream))) {
                String line;
                while ((line = processReader.readLine()) != null) {
                    output.append(line).append(System.lineSeparator());
                }
            }
            int processStatus = process.waitFor();
            LOGGER.log(Level.INFO, "Command Execution Status and  Exit code : " + processStatus + ", " + process.exitValue());
        } finally {
            // In finally so the process is ended even when reading or waiting throws.
            process.destroy();
        }

        BufferedReader bufferedReader = new BufferedReader(new StringReader(output.toString()));
        return bufferedReader;
    }

    /**
     * Returns the integer after the first "SERMONErrorCode = " marker, e.g. "SERMONErrorCode = 0
     * done" gives 0, or -1 if no line has it; a non-numeric token throws NumberFormatException to
     * the caller.
     */
    private int pipe(final BufferedReader bufferedReader) throws IOException {
        String buffer;
        int serMonVersion = -1;
        while (((buffer = bufferedReader.readLine()) != null)) {
            if (buffer.contains("SERMONErrorCode = ")) {
                LOGGER.log(Level.INFO, "Line containing SERMONErrorCode is {0}", buffer);
                serMonVersion = Integer.valueOf(buffer.split("SERMONErrorCode = ")[1].trim().split(" ")[0]);
                break;
            }
        }
        return serMonVersion;
    }

    /**
     * Takes an executable and its flags, or just a batch file path, and returns the error code
     * that pipe finds in the command's output.
     */
    private int exeuteSerMonCommand(final String... commands) throws IOException, InterruptedException {
        return pipe(executeCommand(commands));
    }

}
