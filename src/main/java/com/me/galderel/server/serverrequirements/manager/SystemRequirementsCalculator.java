/*
 * Checks whether the product server host and the SQL server host meet hardware requirements by
 * comparing measured values in availableProps against thresholds in requirementProps, both shared
 * static Properties. Each get*Info method fills a RemarkStatus with a type, raw details, a status
 * code and, on a shortfall, a localized remark. Both Properties sets must be installed through the
 * setters first: a missing or non-numeric entry makes Long.parseLong throw, which is logged and
 * leaves the status code unset. getServerStatusCode folds three status codes into one
 * HardwareStatus, updateProperty persists available values to SystemInfo.conf, and the two
 * migration checks compare server-parameter timestamps with stored ones.
 */
package com.me.galderel.server.serverrequirements.manager;

import com.me.dc.common.api.utils.I18N;
import com.me.galderel.server.serverrequirements.constants.HardwareStatus;
import com.me.galderel.server.serverrequirements.constants.StatusConstants;
import com.me.galderel.server.serverrequirements.constants.SystemRequirementsConstants;
import com.me.galderel.server.serverrequirements.entity.RemarkStatus;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import static com.me.galderel.server.serverrequirements.constants.HardwareStatus.CRITICAL;
import static com.me.galderel.server.serverrequirements.constants.HardwareStatus.NEED_ATTENTION;
import static com.me.galderel.server.serverrequirements.constants.HardwareStatus.SUFFICIENT;
import static com.me.galderel.server.serverrequirements.constants.SystemRequirementsConstants.DB_SERVER_CHANGE;
import static com.me.galderel.server.serverrequirements.constants.SystemRequirementsConstants.DESKTOP_CENTRAL_SERVER;
import static com.me.galderel.server.serverrequirements.constants.SystemRequirementsConstants.HARD_DISK;
import static com.me.galderel.server.serverrequirements.constants.SystemRequirementsConstants.LAST_DB_MIGRATION_UPDATED_TIME;
import static com.me.galderel.server.serverrequirements.constants.SystemRequirementsConstants.LAST_SERVER_MIGRATION_UPDATED_TIME;
import static com.me.galderel.server.serverrequirements.constants.SystemRequirementsConstants.PROCESSOR_INFO;
import static com.me.galderel.server.serverrequirements.constants.SystemRequirementsConstants.RAM;
import static com.me.galderel.server.serverrequirements.constants.SystemRequirementsConstants.SERVER_CORE_COUNT;
import static com.me.galderel.server.serverrequirements.constants.SystemRequirementsConstants.SERVER_DISK_SPACE;
import static com.me.galderel.server.serverrequirements.constants.SystemRequirementsConstants.SERVER_IS_VM;
import static com.me.galderel.server.serverrequirements.constants.SystemRequirementsConstants.SERVER_MIGRATION;
import static com.me.galderel.server.serverrequirements.constants.SystemRequirementsConstants.SERVER_RAM;
import static com.me.galderel.server.serverrequirements.constants.SystemRequirementsConstants.SERVER_THREAD_COUNT;
import static com.me.galderel.server.serverrequirements.constants.SystemRequirementsConstants.SQL_SERVER;
import static com.me.galderel.server.serverrequirements.constants.SystemRequirementsConstants.SQL_SERVER_EDITION;
import static com.me.galderel.server.serverrequirements.utils.ServerRequirementsHelper.getRoundedValue;
import static com.me.devicemanagement.onpremise.webclient.common.SYMClientUtil.convertBytesToGBorMB;

public class SystemRequirementsCalculator {

    private static final Logger LOGGER = Logger.getLogger("SysStatusLogger");

    /**
     * Measured host values read by every check; updateProperty merges new entries into whichever
     * object is installed here.
     */
    private static Properties availableProps = new Properties();
    /**
     * Threshold values; only read here, and replaced wholesale by setRequirementProps.
     */
    private static Properties requirementProps = new Properties();

    /**
     * Resolved once when the class loads, so later changes to the server.home system property are
     * not seen.
     */
    private static final String SYS_INFO_FILE_PATH = System.getProperty("server.home") + File.separator + "conf" + File.separator + "SystemInfo.conf";

    /**
     * Stores the caller's object itself, so later changes the caller makes to it are visible to
     * every check.
     */
    public static void setRequirementProps(Properties props) {
        requirementProps = props;
    }

    /**
     * Stores the caller's object itself; updateProperty later calls putAll on it, so the caller's
     * Properties is modified too.
     */
    public static void setAvailableProps(Properties props) {
        SystemRequirementsCalculator.availableProps = props;
    }

    /**
     * Type and details are set before any parsing, so they survive a failed parse; the status code
     * is only set once buildProcessorInfo runs.
     */
    public static RemarkStatus getServerProcessorInfo() {
        RemarkStatus remarkStatus = new RemarkStatus();
        try {
            SystemRequirementsConstants type = PROCESSOR_INFO;
            String details = SystemRequirementsReader.getRawInfoFromJson(DESKTOP_CENTRAL_SERVER.getValue(), type);
            remarkStatus.setType(type.getValue());
            remarkStatus.setDetails(details);
            StatusConstants processorStatus = StatusConstants.SUCCESS_STATUS;
            String coreStr = requirementProps.getProperty(SERVER_CORE_COUNT.getValue());
            String threadStr = requirementProps.getProperty(SERVER_THREAD_COUNT.getValue());
            String availCoreStr = availableProps.getProperty(SERVER_CORE_COUNT.getValue());
            String availThreadStr = availableProps.getProperty(SERVER_THREAD_COUNT.getValue());
            String isVMStr = availableProps.getProperty(SERVER_IS_VM.getValue());

            long availableCores = Long.parseLong(availCoreStr);
            long requiredCores = Long.parseLong(coreStr);
            long availableThreads = Long.parseLong(availThreadStr);
            long requiredThreads = Long.parseLong(threadStr);
            // Boolean.parseBoolean gives false for null or any text other than "true" in any case,
            // so a missing VM key is handled as a non-VM host.
            boolean isVM = Boolean.parseBoolean(isVMStr);

            buildProcessorInfo(isVM, availableCores, requiredCores, availableThreads, requiredThreads, remarkStatus, processorStatus);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while getServerProcessorInfo", ex);
        }
        return remarkStatus;
    }

    /**
     * Branch order decides the result, and processorStatus is the status kept when nothing falls
     * short (both callers pass SUCCESS_STATUS). Example for a non-VM host requiring 4 cores and 8
     * threads: 4 and 8 available reaches the last branch and keeps SUCCESS; 2 cores and 8 threads
     * reaches the fourth branch and gives FAILURE with remarks_Processor filled with 2 and 8.
     */
    public static void buildProcessorInfo(boolean isVM, long availableCores, long requiredCores, long availableThreads, long requiredThreads, RemarkStatus remarkStatus, StatusConstants processorStatus) {
        String remarks = "";

        // Checked before the -2 case, so cores of -2 with threads of -1 or 0 still land here: INFO
        // status, no remarks.
        if (availableCores == -1 || availableThreads == -1 || availableCores == 0 || availableThreads == 0) {
            remarkStatus.setRemarksStatus(StatusConstants.INFO_STATUS.getStatusCode());

        } else if (availableCores == -2) {
            if (isVM && availableThreads < requiredThreads) {
                processorStatus = StatusConstants.INFO_STATUS;
                remarks = I18N.getMsg("dc.rest.api.server.system_requirement.sql_remarks_Processor", new Object[]{availableThreads});
            } else if (availableThreads < requiredThreads) {
                processorStatus = StatusConstants.FAILURE_STATUS;
                remarks = I18N.getMsg("dc.rest.api.server.system_requirement.sql_remarks_Processor", new Object[]{availableThreads});
            } else {
                processorStatus = StatusConstants.INFO_STATUS;
            }
            // The VM note is appended after any thread message, so both can appear in one remark.
            if (isVM) {
                remarks += I18N.getMsg("dc.rest.api.server.system_requirement.remarks_VM", new Object[0]);
            }
            remarkStatus.setRemarksStatus(processorStatus.getStatusCode());
            remarkStatus.setRemarks(remarks);
        } else if (isVM) {
            remarks = "";
            if (availableCores < requiredCores && availableThreads < requiredThreads) {
                processorStatus = StatusConstants.FAILURE_STATUS;
                remarks = I18N.getMsg("dc.rest.api.server.system_requirement.remarks_Processor", new Object[]{availableCores, availableThreads});
            } else if (availableThreads < requiredThreads) {
                processorStatus = StatusConstants.INFO_STATUS;
                remarks += I18N.getMsg("dc.rest.api.server.system_requirement.sql_remarks_Processor", new Object[]{availableThreads});
            }
            // Appended even when nothing falls short, so a VM host reaching this branch always
            // gets remarks.
            remarks += I18N.getMsg("dc.rest.api.server.system_requirement.remarks_VM", new Object[0]);
            remarkStatus.setRemarks(remarks);
            remarkStatus.setRemarksStatus(processorStatus.getStatusCode());
        } else if (availableCores < requiredCores || availableThreads < requiredThreads) {
            processorStatus = StatusConstants.FAILURE_STATUS;
            remarks = I18N.getMsg("dc.rest.api.server.system_requirement.remarks_Processor", new Object[]{availableCores, availableThreads});
            remarkStatus.setRemarks(remarks);
            remarkStatus.setRemarksStatus(processorStatus.getStatusCode());
        } else {
            // No remarks are set, so the RemarkStatus keeps whatever its default remarks are.
            remarkStatus.setRemarksStatus(processorStatus.getStatusCode());
        }
    }

    /**
     * Same pattern as the processor check, using the SERVER_RAM entry from both Properties sets.
     */
    public static RemarkStatus getServerRAMInfo() {
        RemarkStatus remarkStatus = new RemarkStatus();
        try {
            SystemRequirementsConstants type = RAM;
            String details = SystemRequirementsReader.getRawInfoFromJson(DESKTOP_CENTRAL_SERVER.getValue(), type);
            remarkStatus.setType(type.getValue());
            remarkStatus.setDetails(details);
            StatusConstants ramStatus = StatusConstants.SUCCESS_STATUS;
            SystemRequirementsConstants serverRam = SERVER_RAM;
            String availRAMString = availableProps.getProperty(serverRam.getValue());
            String ramStr = requirementProps.getProperty(serverRam.getValue());
            long availableRAM = Long.parseLong(availRAMString);
            long requiredRAM = Long.parseLong(ramStr);
            buildRamInfo(remarkStatus, ramStatus, availableRAM, requiredRAM);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception in getServerRAMInfo", ex);
        }
        return remarkStatus;
    }

    /**
     * Only the available value goes through getRoundedValue; the required value is compared
     * unchanged. A rounded value of -1 or 0 gives INFO with no remarks; otherwise a shortfall
     * gives FAILURE and anything else keeps the passed status.
     */
    private static void buildRamInfo(RemarkStatus ramInfo, StatusConstants ramStatus, long availableRAM, long requiredRAM) {
        availableRAM = getRoundedValue(availableRAM);
        if (availableRAM == -1 || availableRAM == 0L) {
            ramInfo.setRemarksStatus(StatusConstants.INFO_STATUS.getStatusCode());
        } else {
            if (availableRAM < requiredRAM) {
                ramStatus = StatusConstants.FAILURE_STATUS;
                // The remark shows the rounded value, not the raw reading.
                String availRAMStr = convertBytesToGBorMB(availableRAM);
                String remarks = I18N.getMsg("dc.rest.api.server.system_requirement.remarks_RAM", new Object[]{availRAMStr});
                ramInfo.setRemarks(remarks);
            }
            ramInfo.setRemarksStatus(ramStatus.getStatusCode());
        }
    }

    /**
     * Unlike the other checks, the available side comes from the live file system, not from
     * availableProps. The space the server tree already occupies is counted toward the
     * requirement. Example: a 50 GB requirement with 20 GB used under server.home leaves 30 GB
     * needed, so 25 GB free gives FAILURE.
     */
    public static RemarkStatus getServerHardDiskInfo() {
        RemarkStatus remarkStatus = new RemarkStatus();
        try {
            SystemRequirementsConstants type = HARD_DISK;
            String details = SystemRequirementsReader.getRawInfoFromJson(DESKTOP_CENTRAL_SERVER.getValue(), type);
            remarkStatus.setType(type.getValue());
            remarkStatus.setDetails(details);
            StatusConstants diskStatus = StatusConstants.SUCCESS_STATUS;
            SystemRequirementsConstants serverDiskSpace = SERVER_DISK_SPACE;
            String diskStr = requirementProps.getProperty(serverDiskSpace.getValue());
            long requiredDisk = Long.parseLong(diskStr);
            try {
                // new File throws NullPointerException when server.home is unset; the inner catch
                // logs it and leaves the status code unset.
                String serverHome = new File(System.getProperty("server.home")).getCanonicalPath();
                final File serverFile = new File(serverHome);
                // File.getFreeSpace returns 0 when the path does not exist, which fails any
                // positive remaining requirement.
                long freeSpace = serverFile.getFreeSpace();
                // sizeOfDirectory returns -1 on failure, which makes requiredRemain one more than
                // requiredDisk.
                long serverUsedSpace = sizeOfDirectory(serverFile);
                LOGGER.log(Level.INFO, "Server Used Space : {0}", new Object[]{serverUsedSpace});
                long requiredRemain = requiredDisk - serverUsedSpace;
                if (freeSpace < requiredRemain) {
                    diskStatus = StatusConstants.FAILURE_STATUS;
                    String freeSpaceStr = convertBytesToGBorMB(freeSpace);
                    String remarks = I18N.getMsg("dc.rest.api.server.system_requirement.remarks_hardDisk2", new Object[]{freeSpaceStr});
                    remarkStatus.setRemarks(remarks);
                }
                remarkStatus.setRemarksStatus(diskStatus.getStatusCode());
            } catch (Exception ex) {
                // File-system errors are logged here as SEVERE, while a bad requiredDisk entry
                // reaches the outer catch as WARNING; in both cases no status code is set.
                LOGGER.log(Level.SEVERE, "Exception in getting hardDisk props :", ex);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception in getServerHardDiskInfo", ex);
        }
        return remarkStatus;
    }

    /**
     * Only FAILURE codes are counted, so INFO is treated like success. A RAM failure is checked
     * first and returns CRITICAL at once if available RAM is below 70% of required: with 8 GB
     * required the limit is 5.6 GB, so 5 GB is CRITICAL. Otherwise two or more failures give
     * CRITICAL, one gives NEED_ATTENTION and none gives SUFFICIENT.
     */
    public static HardwareStatus getServerStatusCode(int ramStatus, int processorStatus, int hardDiskStatus) {
        int failedCount = 0;
        if (StatusConstants.valueOfCode(ramStatus) == StatusConstants.FAILURE_STATUS) {
            failedCount++;
            // The raw available value is used here, not the rounded one buildRamInfo compares.
            // Nothing in this method catches exceptions, so a missing or non-numeric RAM entry
            // throws NumberFormatException to the caller.
            String availRAMStr = availableProps.getProperty(SERVER_RAM.getValue());
            String RAMStr = requirementProps.getProperty(SystemRequirementsConstants.SERVER_RAM.getValue());

            long availableRAM = Long.parseLong(availRAMStr);
            long requiredRAM = Long.parseLong(RAMStr);
            // The long values are widened to double for the 0.7 multiplication, so the limit can
            // be fractional.
            if (availableRAM < .7 * (requiredRAM)) {
                LOGGER.log(Level.INFO, "ram is less than 70% of requirement properties");
                return CRITICAL;
            }
        }
        if (StatusConstants.valueOfCode(processorStatus) == StatusConstants.FAILURE_STATUS) {
            LOGGER.log(Level.INFO, "process requirement is failed");
            failedCount++;
        }
        if (StatusConstants.valueOfCode(hardDiskStatus) == StatusConstants.FAILURE_STATUS) {
            LOGGER.log(Level.INFO, "disk requirement is failed ");
            failedCount++;
        }
        if (failedCount >= 2) {
            return CRITICAL;
        } else if (failedCount == 1) {
            return NEED_ATTENTION;
        } else {
            return SUFFICIENT;
        }
    }

    /**
     * Same flow as getServerProcessorInfo, but with the SQL_SERVER_* keys and details from the SQL
     * server section; the filled result is logged.
     */
    public static RemarkStatus getSQLServerProcessorInfo() {
        RemarkStatus remarkStatus = new RemarkStatus();
        try {
            SystemRequirementsConstants type = PROCESSOR_INFO;
            String details = SystemRequirementsReader.getRawInfoFromJson(SQL_SERVER.getValue(), type);
            remarkStatus.setType(type.getValue());
            remarkStatus.setDetails(details);
            StatusConstants processorStatus = StatusConstants.SUCCESS_STATUS;
            String availSQLCore = availableProps.getProperty(SystemRequirementsConstants.SQL_SERVER_CORE_COUNT.getValue());
            String sqlCore = requirementProps.getProperty(SystemRequirementsConstants.SQL_SERVER_CORE_COUNT.getValue());

            String availSQLThread = availableProps.getProperty(SystemRequirementsConstants.SQL_SERVER_THREAD_COUNT.getValue());
            String sqlThread = requirementProps.getProperty(SystemRequirementsConstants.SQL_SERVER_THREAD_COUNT.getValue());
            String isSqlServerVMStr = availableProps.getProperty(SystemRequirementsConstants.SQL_SERVER_IS_VM.getValue());

            long availableCores = Long.parseLong(availSQLCore);
            long requiredCores = Long.parseLong(sqlCore);
            long availableThreads = Long.parseLong(availSQLThread);
            long requiredThreads = Long.parseLong(sqlThread);
            boolean isSqlServerVM = Boolean.parseBoolean(isSqlServerVMStr);

            buildProcessorInfo(isSqlServerVM, availableCores, requiredCores, availableThreads, requiredThreads, remarkStatus, processorStatus);
            LOGGER.log(Level.INFO, "Processor Info == {0}", remarkStatus);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while getSQLServerProcessorInfo ", ex);
        }
        return remarkStatus;
    }

    /**
     * Same flow as getServerRAMInfo, but with the SQL_SERVER_RAM keys and details from the SQL
     * server section.
     */
    public static RemarkStatus getSQLServerRAMInfo() {
        RemarkStatus ramInfo = new RemarkStatus();
        try {
            SystemRequirementsConstants type = RAM;
            String details = SystemRequirementsReader.getRawInfoFromJson(SQL_SERVER.getValue(), type);
            ramInfo.setType(type.getValue());
            ramInfo.setDetails(details);

            StatusConstants ramStatus = StatusConstants.SUCCESS_STATUS;
            String availRAMString = availableProps.getProperty(SystemRequirementsConstants.SQL_SERVER_RAM.getValue());
            String ramStr = requirementProps.getProperty(SystemRequirementsConstants.SQL_SERVER_RAM.getValue());
            long availableRAM = Long.parseLong(availRAMString);
            long requiredRAM = Long.parseLong(ramStr);

            buildRamInfo(ramInfo, ramStatus, availableRAM, requiredRAM);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while getSQLServerRAMInfo ", ex);
        }
        return ramInfo;
    }

    /**
     * Unlike the server disk check, the available SQL disk value comes from availableProps. A raw
     * -1 skips the comparison and leaves the status code unset; 0 is not singled out here as it is
     * in buildRamInfo.
     */
    public static RemarkStatus getSQLServerHardDiskInfo() {
        RemarkStatus hardDiskInfo = new RemarkStatus();
        try {
            SystemRequirementsConstants type = HARD_DISK;
            String details = SystemRequirementsReader.getRawInfoFromJson(SQL_SERVER.getValue(), type);
            hardDiskInfo.setType(type.getValue());
            hardDiskInfo.setDetails(details);

            StatusConstants diskStatus = StatusConstants.SUCCESS_STATUS;
            String availDiskStr = availableProps.getProperty(SystemRequirementsConstants.SQL_SERVER_DISK.getValue());
            String diskStr = requirementProps.getProperty(SystemRequirementsConstants.SQL_SERVER_DISK.getValue());
            long availableDisk = Long.parseLong(availDiskStr);
            long requiredDisk = Long.parseLong(diskStr);
            if (availableDisk != -1) {
                // Rounding happens only after the -1 test, so -1 is compared in its raw form.
                availableDisk = getRoundedValue(availableDisk);
                if (availableDisk < requiredDisk) {
                    diskStatus = StatusConstants.FAILURE_STATUS;
                    String availHDStr = convertBytesToGBorMB(availableDisk);
                    String reqHDStr = convertBytesToGBorMB(requiredDisk);
                    // Both the rounded available and the required amounts are formatted into the
                    // remark.
                    String remarks = I18N.getMsg("dc.rest.api.server.system_requirement.remarks_hardDisk1", new Object[]{availHDStr, reqHDStr});
                    hardDiskInfo.setRemarks(remarks);
                }
                hardDiskInfo.setRemarksStatus(diskStatus.getStatusCode());
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while getSQLServerHardDiskInfo ", ex);
        }
        return hardDiskInfo;
    }

    /**
     * Reports details only, with no comparison and no status code; with no try/catch here, any
     * exception from the reader reaches the caller.
     */
    public static RemarkStatus getSQLServerEditionInfo() {
        RemarkStatus editionInfo = new RemarkStatus();
        SystemRequirementsConstants type = SQL_SERVER_EDITION;
        String details = SystemRequirementsReader.getRawInfoFromJson(SQL_SERVER.getValue(), SQL_SERVER_EDITION);
        editionInfo.setType(type.getValue());
        editionInfo.setDetails(details);
        return editionInfo;
    }

    /**
     * The new values are merged into memory first, so memory is updated even when the file cannot
     * be written or the write fails. The file is then loaded, every entry of availableProps (not
     * only the new ones) is laid over it, and the file is rewritten. Keys found only in the file
     * are kept.
     */
    public static void updateProperty(Properties props) {
        FileOutputStream fos = null;
        FileInputStream fis = null;
        try {
            availableProps.putAll(props);
             File sysInfoFile = new File(SYS_INFO_FILE_PATH);
            if(!sysInfoFile.exists()){
                sysInfoFile.createNewFile();
            }
            // An unwritable file returns early, after the in-memory merge has already happened.
            if (!sysInfoFile.canWrite()) {
                return;
            }
            fis = new FileInputStream(SYS_INFO_FILE_PATH);
            Properties existingProps = new Properties();
            existingProps.load(fis);
            // Closed before the output stream opens, because opening a FileOutputStream on the
            // same path truncates the file before it could be read.
            fis.close();
            existingProps.putAll(availableProps);
            fos = new FileOutputStream(SYS_INFO_FILE_PATH);
            // Properties.store rewrites every key and adds a timestamp comment line at the top of
            // the file.
            existingProps.store(fos, null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while updateProperty:", e);
        } finally {
            // A second close on the already closed input stream has no effect.
            try {
                if (fos != null) {
                    fos.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, "Exception while updateProperty:", ex);
            }

        }
    }
    /**
     * The returned map always holds SERVER_MIGRATION as "true" or "false". When it is "true" it
     * also holds LAST_SERVER_MIGRATION_UPDATED_TIME with the current migration time. Once that
     * value is merged into availableProps, for example through updateProperty, the same migration
     * time no longer triggers.
     */
    public static Map<SystemRequirementsConstants, String> checkForServerMigration() {
        Map<SystemRequirementsConstants, String> resultMap = new HashMap<>();
        boolean isCalculationNeeded = false;
        try {
            boolean isServerMigrated = Boolean.parseBoolean(SyMUtil.getServerParameter("isMigratedSetup"));
            // A setup not marked as migrated returns at once, without reading either timestamp.
            if (!isServerMigrated) {
                resultMap.put(SERVER_MIGRATION, String.valueOf(false));
                return resultMap;
            }
            String lastServerMigrationTime = SyMUtil.getServerParameter("servermigration_time");
            String lastServerMigrationUpdatedTime =  availableProps.getProperty(LAST_SERVER_MIGRATION_UPDATED_TIME.getValue());
            LOGGER.log(Level.INFO, "last_server_migration_time : {0} | last server migration updated time: {1}",
                    new Object[]{lastServerMigrationTime, lastServerMigrationUpdatedTime});
            if (lastServerMigrationTime == null) {
                resultMap.put(SERVER_MIGRATION, String.valueOf(false));
                return resultMap;
            } else if (lastServerMigrationUpdatedTime == null || lastServerMigrationUpdatedTime.equals("null")) {
                isCalculationNeeded = true;
            } else {
                // Both values are parsed as numbers: a migration time of 1700 against a stored
                // 1600 gives true, and equal values give false.
                isCalculationNeeded = Long.parseLong(lastServerMigrationTime) > Long.parseLong(lastServerMigrationUpdatedTime);
            }
            if (isCalculationNeeded) {
                resultMap.put(LAST_SERVER_MIGRATION_UPDATED_TIME, lastServerMigrationTime);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while checkForServerMigration ", ex);
        }
        // Reached after the catch too, so a non-numeric timestamp still yields SERVER_MIGRATION,
        // set to false.
        resultMap.put(SERVER_MIGRATION, String.valueOf(isCalculationNeeded));
        return resultMap;
    }

    /**
     * Same comparison as checkForServerMigration, but with no migrated-setup gate. A migration
     * time of "0" also means no change, and the flag goes under DB_SERVER_CHANGE.
     */
    public static Map<SystemRequirementsConstants, String> checkForDBMigration() {
        Map<SystemRequirementsConstants, String> resultMap = new HashMap<>();
        boolean isDBServerChanged = false;
        try {
            String lastDbMigrationTime = SyMUtil.getServerParameter("last_db_migration_time");
            String lastDbMigrationUpdatedTime = availableProps.getProperty(LAST_DB_MIGRATION_UPDATED_TIME.getValue());
            
            if (lastDbMigrationTime == null || lastDbMigrationTime.equalsIgnoreCase("0")) {
                isDBServerChanged = false;
            } else if (lastDbMigrationUpdatedTime == null || lastDbMigrationUpdatedTime.equals("null")) {
                isDBServerChanged = true;
            } else {
                isDBServerChanged = Long.parseLong(lastDbMigrationTime) > Long.parseLong(lastDbMigrationUpdatedTime);
            }
            LOGGER.log(Level.INFO, "last_db_migration_time : {0} | last db migration updated time: {1}",
                    new Object[]{lastDbMigrationTime, lastDbMigrationUpdatedTime});
            if (isDBServerChanged) {
                resultMap.put(LAST_DB_MIGRATION_UPDATED_TIME, lastDbMigrationTime);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while checkForDBMigration ", ex);
        }
        // Concatenating with an empty string gives "true" or "false".
        resultMap.put(DB_SERVER_CHANGE, isDBServerChanged + "");
        return resultMap;
    }

    /**
     * Returns the live shared object, so changes made through it affect every check and
     * updateProperty.
     */
    public static Properties getAvailableProps() {
        return availableProps;
    }

    /**
     * Returns the live shared object, so changes made through it affect every later comparison.
     */
    public static Properties getRequirementProps() {
        return requirementProps;
    }

    /**
     * Turns any failure, such as an unreadable entry met during the walk, into a logged -1 instead
     * of an exception.
     */
    public static long sizeOfDirectory(File directory) {
        long dirSize = -1;
        try {
            Path dir = Paths.get(directory.getAbsolutePath());
            dirSize = getDirectorySize(dir);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred in calculating directory size: ", ex);
        }
        return dirSize;
    }

    public static long getDirectorySize(Path folder) throws IOException {
        long length = 0;

        // Files.walk includes the start path and does not follow symbolic links by default. The
        // filter keeps only regular files, so directory entries add nothing, and
        // try-with-resources closes the directory handles the walk opens.
        try (Stream<Path> walk = Files.walk(folder)) {
            length = walk
                    .filter(p -> p.toFile().isFile())
                    .mapToLong(p -> p.toFile().length())
                    .sum();
        }

        return length;
    }
    /**
     * Joins lines with "\n" and adds no trailing newline. readLine strips "\r\n" and "\r", so
     * those line endings come back as "\n". Empty input gives an empty string, and the reader is
     * left open for the caller.
     */
    public static String getStrFromBuffer(BufferedReader bufferedReader) throws IOException {
        boolean firstLine = true;
        StringBuilder stringBuilder = new StringBuilder();
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            if (firstLine) {
                firstLine = false;
                stringBuilder.append(line);
            } else {
                stringBuilder.append("\n").append(line);
            }
        }
        return stringBuilder.toString();
    }
}
