/*
 * Static helpers around the system-requirement check. They decide whether the check is enabled,
 * show or hide its UI message, convert and round byte sizes, log the available and required
 * configuration side by side, and copy the available configuration into a tracking entity.
 * isFeatureEnabled stores its first result as a server parameter, so later calls read that stored
 * value. convertReadableSizeToBytes turns JSON size strings into byte counts for the requirement
 * reader. buildMeTrackData parses string properties into numbers and writes -1 where a property is
 * absent.
 */
package com.me.galderel.server.serverrequirements.utils;

import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.galderel.server.serverrequirements.constants.SystemRequirementsConstants;
import com.me.galderel.server.serverrequirements.entity.SystemReqMeTrackData;
import com.me.devicemanagement.framework.server.license.LicenseProvider;

import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerRequirementsHelper {
    private ServerRequirementsHelper() {

    }

    private static final Logger LOGGER = Logger.getLogger("SysStatusLogger");

    /**
     * Public value of -2, which differs from the -1 this class writes for absent values.
     */
    public static final int SQL_OLDER_VERSION_CORE_COUNT = -2;

    private static final String VALIDATE_MINIMUM_SYS_REQUIREMENT = "VALIDATE_MINIMUM_SYS_REQUIREMENT";

    /**
     * On the first call, with no stored parameter, the result comes from comparing the license
     * type with "R" and is saved, so later calls use the saved value even if the license changes.
     * parseBoolean gives true only for "true", ignoring case, and any exception gives false.
     */
    public static boolean isFeatureEnabled() {
        boolean isEnabled = false;
        try {
            String validateRequirements = SyMUtil.getServerParameter(VALIDATE_MINIMUM_SYS_REQUIREMENT);
            if (validateRequirements == null) {
                String licenseType = LicenseProvider.getInstance().getLicenseType();
                isEnabled = "R".equalsIgnoreCase(licenseType);
                SyMUtil.updateServerParameter(VALIDATE_MINIMUM_SYS_REQUIREMENT, String.valueOf(isEnabled));
            } else {
                isEnabled = Boolean.parseBoolean(validateRequirements);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception raised in getting validation key", e);
        }
        return isEnabled;
    }

    /**
     * Shows the message registered under this key; disableAlertBox hides it, so both must use the
     * same key.
     */
    public static void enableAlertBox() {
        LOGGER.log(Level.FINE, "Minimum System Requirement not satisfied, going to show alert");
        //Show error message in UI
        String keyname = "DC_SERVER_MINIMUM_REQUIREMENT";
        MessageProvider.getInstance().unhideMessage(keyname);
    }

    public static void disableAlertBox() {
        LOGGER.log(Level.FINE, "Disabling system requirements alert box in the UI");
        //Remove error message in UI
        String keyName = "DC_SERVER_MINIMUM_REQUIREMENT";
        MessageProvider.getInstance().hideMessage(keyName);
    }

    public static long convertReadableSizeToBytes(final String value) {
        // split at the boundary between the number and its unit, e.g. "8GB" -> ["8", "GB"]
        String[] array   = value.split("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)");
        long valueInBytes = 0L;
        // The int size is multiplied by long literals, so the arithmetic is done in long and 8 TB
        // does not overflow.
        final int size = Integer.parseInt(array[0]);
        final String sizeFormat = array[1];
        if(sizeFormat.trim().equalsIgnoreCase("GB")) {
            valueInBytes = size * 1024L * 1024L * 1024L;
        }
        else if(sizeFormat.trim().equalsIgnoreCase("MB")) {
            valueInBytes = size * 1024L * 1024L;
        }
        else if(sizeFormat.trim().equalsIgnoreCase("KB")) {
            valueInBytes = size * 1024L;
        }
        else if(sizeFormat.trim().equalsIgnoreCase("TB")) {
            valueInBytes = size * 1024L * 1024L * 1024L * 1024L;
        }
        // A unit other than KB, MB, GB or TB, case and spaces ignored, leaves the result at 0.
        return valueInBytes;
    }

    /**
     * Rounds up to a whole gigabyte at or above 1 GB, otherwise to a whole megabyte; exact
     * multiples are returned unchanged. For example, 5 GB plus 1 byte becomes 6442450944 (6 GB),
     * 1572864 (1.5 MB) becomes 2097152 (2 MB), and 100 bytes becomes 1048576.
     */
    public static long getRoundedValue(final Long valueInBytes) {
        long result = valueInBytes;
        long bytesGBRounded = valueInBytes/(1024L * 1024L * 1024L);
        if(bytesGBRounded > 0) {
            long bytesGBRemainder = valueInBytes % (1024L * 1024L * 1024L);
            if(bytesGBRemainder > 0L) {
                result = (bytesGBRounded *(1024L * 1024L * 1024L))+(1024L * 1024L * 1024L);
            }
        } else {
            long bytesMBRounded = valueInBytes/(1024L * 1024L);
            long bytesMBRemainder = valueInBytes % (1024L * 1024L);
            if(bytesMBRemainder > 0L) {
                result = (bytesMBRounded *(1024L * 1024L))+(1024L * 1024L);
            }
        }
        return result;
    }

    /**
     * @param availableProps   system current configuration details
     * @param requirementProps system required configuration details
     */
    public static void logSystemDetails(final Properties availableProps, final Properties requirementProps) {
        LOGGER.log(Level.INFO, "====================================================================================");
        // When either set is null, only the opening separator has been logged before the method
        // returns.
        if (availableProps == null) {
            LOGGER.log(Level.INFO, "Available Properties file is null");
            return;
        }
        if (requirementProps == null) {
            LOGGER.log(Level.INFO, "Requirements Properties file is null");
            return;
        }
        LOGGER.log(Level.INFO, "################## Available System configuration ###############");
        Set<Map.Entry<Object, Object>> entries = availableProps.entrySet();
        for (Map.Entry<Object, Object> entry : entries) {
            LOGGER.log(Level.INFO, "{0}  :  {1}", new Object[]{entry.getKey(), entry.getValue()});
        }
        LOGGER.log(Level.INFO, "################# Required System configuration #################");
        entries = requirementProps.entrySet();
        for (Map.Entry<Object, Object> entry : entries) {
            LOGGER.log(Level.INFO, "{0}  :  {1}", new Object[]{entry.getKey(), entry.getValue()});
        }
        LOGGER.log(Level.INFO, "====================================================================================");
    }

    /**
     * @param availableProps system current configuration details
     * @return {@link SystemReqMeTrackData}
     */
    public static SystemReqMeTrackData buildMeTrackData(final Properties availableProps) {
        // Every numeric property is parsed with parseLong or parseInt, so a value that is present
        // but not an integer throws NumberFormatException instead of turning into -1.
        SystemReqMeTrackData systemReqMeTrackData = new SystemReqMeTrackData();
        final String computersString = availableProps.getProperty(SystemRequirementsConstants.COMPUTER_COUNT.getValue());
        final String serverRam = availableProps.getProperty(SystemRequirementsConstants.SERVER_RAM.getValue());
        final String serverDiskSpace = availableProps.getProperty(SystemRequirementsConstants.SERVER_DISK_SPACE.getValue());
        final String serverIsVM = availableProps.getProperty(SystemRequirementsConstants.SERVER_IS_VM.getValue());
        final String serverCoreCount = availableProps.getProperty(SystemRequirementsConstants.SERVER_CORE_COUNT.getValue());
        final String serverThreadCount = availableProps.getProperty(SystemRequirementsConstants.SERVER_THREAD_COUNT.getValue());
        final String isSqlVm = availableProps.getProperty(SystemRequirementsConstants.SQL_SERVER_IS_VM.getValue());
        final String isRemoteDB = availableProps.getProperty(SystemRequirementsConstants.IS_REMOTE_DB.getValue());
        final String isMSSQL = availableProps.getProperty(SystemRequirementsConstants.IS_MSSQL.getValue());
        // May store the feature parameter as a side effect on its first call.
        final boolean isFeatureEnabled = isFeatureEnabled();
        final String status = availableProps.getProperty(SystemRequirementsConstants.STATUS.getValue());
        int computerCount;
        // -1 marks an absent count and 0 marks "unlimited" (any case); any other value must be an
        // integer.
        if(computersString == null) {
            computerCount = -1;
        } else if(computersString.equalsIgnoreCase("unlimited")) {
            computerCount = 0;
        } else {
            computerCount = Integer.parseInt(computersString);
        }
        systemReqMeTrackData.setComputerCount(computerCount);
        systemReqMeTrackData.setServerRam(serverRam != null?Long.parseLong(serverRam):-1L);
        systemReqMeTrackData.setServerDiskSpace(serverDiskSpace != null?Long.parseLong(serverDiskSpace):-1L);
        systemReqMeTrackData.setServerVM(Boolean.parseBoolean(serverIsVM));
        systemReqMeTrackData.setServerCoreCount(serverCoreCount != null?Long.parseLong(serverCoreCount):-1L);
        systemReqMeTrackData.setServerThreadCount(serverThreadCount != null?Long.parseLong(serverThreadCount):-1L);
        systemReqMeTrackData.setMssql(Boolean.parseBoolean(isMSSQL));
        systemReqMeTrackData.setRemoteDB(Boolean.parseBoolean(isRemoteDB));
        systemReqMeTrackData.setSqlServerVm(Boolean.parseBoolean(isSqlVm));
        systemReqMeTrackData.setFeatureEnabled(isFeatureEnabled);

        // SQL Server figures are copied only when the MSSQL flag is "true"; otherwise these
        // setters are not called here.
        if (Boolean.parseBoolean(isMSSQL)) {
            final String sqlServerCoreCount = availableProps.getProperty(SystemRequirementsConstants.SQL_SERVER_CORE_COUNT.getValue());
            final String sqlServerThreadCount = availableProps.getProperty(SystemRequirementsConstants.SQL_SERVER_THREAD_COUNT.getValue());
            final String sqlServerRam = availableProps.getProperty(SystemRequirementsConstants.SQL_SERVER_RAM.getValue());
            final String sqlServerDisk = availableProps.getProperty(SystemRequirementsConstants.SQL_SERVER_DISK.getValue());
            final String sqlServerEdition = availableProps.getProperty(SystemRequirementsConstants.SQL_SERVER_EDITION.getValue());

            systemReqMeTrackData.setSqlServerCore(sqlServerCoreCount != null?Long.parseLong(sqlServerCoreCount):-1L);
            systemReqMeTrackData.setSqlServerThread(sqlServerThreadCount != null?Long.parseLong(sqlServerThreadCount):-1L);
            systemReqMeTrackData.setSqlServerRam(sqlServerRam != null?Long.parseLong(sqlServerRam):-1L);
            systemReqMeTrackData.setSqlServerDiskSpace(sqlServerDisk != null?Long.parseLong(sqlServerDisk):-1L);
            systemReqMeTrackData.setSqlServerEdition(sqlServerEdition);
        }
        // -1 marks an absent status.
        int requirementStatus = -1;
        if(status != null) {
            requirementStatus = Integer.parseInt(status);
        }
        systemReqMeTrackData.setStatus(requirementStatus);
        return systemReqMeTrackData;
    }
}
