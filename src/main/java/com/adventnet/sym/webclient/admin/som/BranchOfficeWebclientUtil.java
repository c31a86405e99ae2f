package com.adventnet.sym.webclient.admin.som;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.util.ChecksumUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Branch offices and their distribution servers: the checksums of the components (apache.zip,
 * dsnginx.zip ...) that the distribution servers download, kept in ChecksumValues under the file's
 * path with forward slashes, as ChecksumUtil and NativeComponentsUpgradeUtil store them.
 */
public class BranchOfficeWebclientUtil {

    private static final Logger LOGGER = Logger.getLogger("SoMLogger");

    /** The answer of getCheckSumValueFromTable when no checksum of the file is stored. */
    private static final String NO_CHECKSUM = "--";

    /** Stores the SHA-256 of the file now on disk under its path. */
    public static void checkAndSetCheckSumValueTable(String filePath) {
        ChecksumUtil.getInstance().calculateChecksumForFiles(Collections.singletonList(filePath));
    }

    /** The stored checksum of the file, or "--" when there is none. */
    public static String getCheckSumValueFromTable(String filePath) {
        try {
            DataObject checksumDO = SyMUtil.getPersistence().get("ChecksumValues",
                    new Criteria(Column.getColumn("ChecksumValues", "DOWNLOAD_URL"), filePath.replace('\\', '/'), 0));
            if (!checksumDO.isEmpty()) {
                String checksum = (String) checksumDO.getFirstValue("ChecksumValues", "CHECKSUM_VAL");
                if (checksum != null) {
                    return checksum;
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read the checksum of " + filePath, ex);
        }
        return NO_CHECKSUM;
    }
}
