/*
 * Interactive console tool that starts a standalone persistence server and lets an operator either
 * change the upgrade type or set the support type by hand, storing the choice with a reason, time
 * and technician. main sends standard output and error to a log file and points ConsoleOut back at
 * the saved console stream only for prompts, so server output stays out of the operator's view. A
 * cache repository is installed before the server starts. Numeric answers are then read from
 * standard input in a fixed order: update kind, support type, reason code, and free text for the
 * OTHERS reason. On every path the finally block stops the database and exits the JVM.
 */
package com.me.devicemanagement.onpremise.server.customersupport;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.persistence.StandAlonePersistence;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.cache.CacheRepository;
import com.adventnet.persistence.cache.CacheRepositoryImpl;
import com.me.devicemanagement.framework.server.customersupport.SupportTypeAPI;
import com.me.devicemanagement.framework.server.customersupport.SupportTypeDetectorAPI;
import com.me.devicemanagement.framework.server.customersupport.bean.SupportType;
import com.me.devicemanagement.framework.server.customersupport.bean.SupportTypeDetails;
import com.me.devicemanagement.framework.server.customersupport.bean.SupportTypeReason;
import com.me.devicemanagement.framework.server.customersupport.util.SupportTypeDetectionHelper;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.server.customersupport.upgrade.UpgradeTypeModifier;
import com.me.devicemanagement.onpremise.server.util.StandAloneToolUtil;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Scanner;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Extends StandAlonePersistence to reuse its startServer and stopDB, which main calls on a single
 * instance.
 */
public class ChangeSupportType extends StandAlonePersistence {

    private static final Logger supportDetailsLogger = Logger.getLogger("SupportDetailsLogger");
    /**
     * Prompt and message texts; each is printed through ConsoleOut while it points at the real
     * console.
     */
    private static final String OUT_FEATURE_DISABLED_MSG = "Support type detection feature disabled, Enable feature and then retry: ";
    private static final String OUT_INPUT_SUPPORT_TYPE_MSG = "Enter support type to update : ";
    private static final String OUT_INPUT_REASON_MSG = "Enter reason for update : ";
    private static final String OUT_INVALID_RESPONSE_MSG = "Invalid response. Please try again.";
    private static final String OUT_INPUT_OTHER_REASON = "Enter other reason for support type update(limited to 100 characters) : ";
    private static final String OUT_CURRENT_SUPPORT_TYPE_MSG = "Current applicable support type : ";
    /**
     * The menu answer "2" opens the upgrade-type flow; any other integer falls through to the
     * support-type flow.
     */
    private static final String OUT_INPUT_TYPE_OF_UPDATE = "Enter details to update\n 1.SupportType\n 2.UpgradeType\n";

    /**
     * Each early return inside the try still runs the finally block, so the database is stopped
     * and the process exits even when input is rejected.
     */
    public static void main(String[] args) {
        ChangeSupportType supportTypeUpdater = new ChangeSupportType();

        try {
            PrintStream stdConsoleOut = ConsoleOut.out;
            // The file is opened with append set to false, so each run overwrites the previous
            // run's output; the second argument turns on autoflush.
            PrintStream fileStream = new PrintStream(new FileOutputStream("../logs/consoleServerStartupOutput.txt", false), true);
            ConsoleOut.out = fileStream;
            System.setOut(fileStream);
            System.setErr(fileStream);

            supportDetailsLogger.log(Level.INFO, "*********************************** Start of SupportTypeUpdater tool ******************************************");
            supportDetailsLogger.setUseParentHandlers(false);
            String supportTechnicianId = null;
            // supportTechnicianId stays null unless the arguments ask to run as a technician, and
            // that null is what gets stored as the updating technician.
            if (StandAloneToolUtil.runAsTechnician(args)) {
                supportTechnicianId = StandAloneToolUtil.getSupportTechnicianId();
                supportDetailsLogger.log(Level.INFO, "Provided SupportTechnician ID : {0}", supportTechnicianId);
            }

            // The saved console stream is restored just long enough to print one line, then all
            // output is sent back to the file before the server starts.
            ConsoleOut.out = stdConsoleOut;
            ConsoleOut.println("\nStarting Standalone server...");
            ConsoleOut.out = fileStream;
            System.setOut(fileStream);
            System.setErr(fileStream);

            supportDetailsLogger.log(Level.INFO, "Server starting");
            // Runs before startServer so the global cache repository is already registered when
            // the server comes up.
            initializeCache();
            supportTypeUpdater.startServer();
            supportDetailsLogger.info("Server started");
            ConsoleOut.out = stdConsoleOut;
            String consoleMsg = OUT_INPUT_TYPE_OF_UPDATE;
            ConsoleOut.println(consoleMsg);
            Scanner featureInputScanner = new Scanner(System.in);
            String featureInput = featureInputScanner.next();
            // Non-numeric input such as "a" makes parseInt throw NumberFormatException, which the
            // outer catch logs as SEVERE before the finally block shuts down.
            int feature = Integer.parseInt(featureInput);
            if (feature == 2) {
                UpgradeTypeModifier.modifyUpgradeType(supportTechnicianId);
                return;
            }

            boolean isFeatureEnabled = SupportTypeDetectionHelper.isSupportTypeDetectionEnabled();
            if (!isFeatureEnabled) {
                consoleMsg = OUT_FEATURE_DISABLED_MSG;
                ConsoleOut.println(consoleMsg);
                return;
            }

            SupportTypeDetectorAPI supportTypeDetectorAPI = ApiFactoryProvider.getSupportTypeDetectorAPI();
            // No type is detected until the detection task has stored one; the operator then sets it.
            SupportType supportType = supportTypeDetectorAPI.getCurrentSupportType();
            // When no type is stored, or the type has no API, the current-type line is skipped and
            // the operator is still asked for a new type.
            SupportTypeAPI supportTypeAPI = supportType == null ? null : supportType.getSupportTypeAPI();
            if (supportTypeAPI != null) {
                consoleMsg = OUT_CURRENT_SUPPORT_TYPE_MSG;
                consoleMsg += supportType.getCode();
                ConsoleOut.println(consoleMsg);
            }

            consoleMsg = OUT_INPUT_SUPPORT_TYPE_MSG;
            ConsoleOut.println(consoleMsg);
            Scanner input = new Scanner(System.in);
            String inputString = input.next();
            int inputSupportType = Integer.parseInt(inputString);
            // A code with no matching SupportType returns null; the tool then logs and prints the
            // invalid-response message and ends without updating anything.
            SupportType givenSupportType = SupportType.getSupportTypeByCode(inputSupportType);
            if (givenSupportType == null) {
                consoleMsg = OUT_INVALID_RESPONSE_MSG;
                supportDetailsLogger.log(Level.INFO, consoleMsg);
                ConsoleOut.println(consoleMsg);
                return;
            }

            consoleMsg = OUT_INPUT_REASON_MSG;
            ConsoleOut.println(consoleMsg);
            SupportTypeReason[] reasons = SupportTypeReason.values();
            consoleMsg = "";
            // Builds one "code.reason" line per enum constant; a reason with code 3 would be
            // listed as "3." followed by its text.
            for (SupportTypeReason reason : reasons) {
                consoleMsg += reason.getCode() + "." + reason.getReason() + "\n";
            }
            ConsoleOut.println(consoleMsg);
            inputString = input.next();
            int inputReasonCode = Integer.parseInt(inputString);
            SupportTypeReason supportTypeReason = SupportTypeReason.getReasonByCode(inputReasonCode);

            if (supportTypeReason == null) {
                consoleMsg = OUT_INVALID_RESPONSE_MSG;
                ConsoleOut.println(consoleMsg);
                return;
            }

            String otherReason = null;
            // Free text is read only when the chosen reason's code equals the OTHERS code; every
            // other reason leaves otherReason null.
            if (supportTypeReason.getCode() == SupportTypeReason.OTHERS.getCode()) {
                try {
                    consoleMsg = OUT_INPUT_OTHER_REASON;
                    ConsoleOut.println(consoleMsg);
                    Scanner scanner = input;
                    scanner.nextLine(); //Skip the extra new line character
                    inputString = scanner.nextLine();
                    scanner.close();
                    inputString = inputString.trim();
                    // The text is trimmed first, so the 100-character cap counts only the kept
                    // text; a 130-character entry keeps its first 100 characters.
                    if (inputString.length() > 100) {
                        inputString = inputString.substring(0, 100); //Max 100 chars
                    }
                    otherReason = inputString;
                } catch (Exception e) {
                    supportDetailsLogger.log(Level.WARNING, "Error trying to get other reason", e);
                }
            }
            input.close();

            // updateMode is fixed for every update made through this tool.
            int updateMode = 2;
            long updatedTime = System.currentTimeMillis();

            SupportTypeDetails supportTypeDetails = new SupportTypeDetails();
            supportTypeDetails.setSupportType(inputSupportType);
            supportTypeDetails.setUpdateMode(updateMode);
            supportTypeDetails.setReasonCode(inputReasonCode);
            // The epoch-millisecond timestamp is stored as its decimal string.
            supportTypeDetails.setUpdatedTime(String.valueOf(updatedTime));
            supportTypeDetails.setUpdatedTech(supportTechnicianId);
            // setOtherReason is called only when free text was read, so other reasons leave that
            // field unset.
            if (otherReason != null) {
                supportTypeDetails.setOtherReason(otherReason);
            }

            supportTypeDetectorAPI.updateSupportType(supportTypeDetails);
            supportDetailsLogger.log(Level.INFO, "*********************************** End of SupportTypeUpdater tool ******************************************");
        } catch (Exception e) {
            supportDetailsLogger.log(Level.SEVERE, "Exception while running SupportTypeUpdater", e);
        } finally {
            try {
                supportDetailsLogger.info("************************************************************************************************");
                // stopDB runs on success, on early return and after an exception; closing the
                // handlers afterwards flushes the last log lines.
                supportTypeUpdater.stopDB();
                for (Handler h : supportDetailsLogger.getHandlers()) {
                    h.close();
                }
            } catch (Exception e) {
                supportDetailsLogger.log(Level.WARNING, "Error trying to stop DB", e);
            }
            // The exit status is 0 on every path, including failures, so callers cannot tell
            // success from failure by the status.
            System.exit(0);
        }
    }

    /**
     * Builds a repository with cloning off and caching on and registers it process-wide through
     * CacheManager.
     */
    private static void initializeCache() {
        CacheRepository cacheRepository = new CacheRepositoryImpl();
        cacheRepository.initialize(-1, true);
        cacheRepository.setCloningStatus(false);
        cacheRepository.setCachingStatus(true);
        CacheManager.setCacheRepository(cacheRepository);
    }

}
