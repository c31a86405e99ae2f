/*
 * Runs the FileCheckSumAsyncTask job through the scheduler API for one customer and checks that it
 * stores the SHA-256 of that customer's app file. The test writes a temporary file and registers
 * an app group plus a package row whose APP_FILE_LOC is that file's path. It sets the
 * checkSumCalculationNeeded parameter and queues the job, then polls until the job clears that
 * parameter. Finally it compares the ChecksumValues row, looked up with the path as DOWNLOAD_URL,
 * against a digest computed locally by sha256. Cleanup removes the checksum, package and group
 * rows and the temporary file.
 */
package com.adventnet.sym.server.mdm.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.server.start.ServerStart;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The checksum job, run by the scheduler for one customer, stores the SHA-256 of each of the customer's app files. */
class FileCheckSumCalculationTaskTest {

    @Test
    void theSchedulerJobStoresTheChecksumOfTheCustomersAppFiles() throws Exception {
        ServerStart.applySchema(new File("home"));
        long customerId = System.nanoTime();
        File appFile = File.createTempFile("app-" + customerId, ".apk");
        Files.write(appFile.toPath(), "app bytes".getBytes(StandardCharsets.UTF_8));
        // The forward-slash form of the path is both stored as APP_FILE_LOC and used for the
        // DOWNLOAD_URL lookup. Because both sides use the same string, they match even where
        // getAbsolutePath returns backslashes.
        String path = appFile.getAbsolutePath().replace('\\', '/');
        Criteria byPath = new Criteria(Column.getColumn("ChecksumValues", "DOWNLOAD_URL"), path, QueryConstants.EQUAL);
        Long appGroupId = null;
        try {
            DataObject app = DataAccess.constructDataObject();
            Row group = new Row("MdAppGroupDetails");
            group.set("CUSTOMER_ID", customerId);
            group.set("IDENTIFIER", "test.app." + customerId);
            group.set("PLATFORM_TYPE", 2);
            Row data = new Row("MdPackageToAppData");
            // customerId is reused as PACKAGE_ID and APP_ID to get unique values; the cleanup
            // deletes the package row by APP_ID equal to customerId.
            data.set("PACKAGE_ID", customerId);
            data.set("APP_ID", customerId);
            data.set("APP_GROUP_ID", group.get("APP_GROUP_ID"));
            data.set("APP_FILE_LOC", path);
            app.addRow(group);
            app.addRow(data);
            DataAccess.add(app);
            appGroupId = (Long) group.get("APP_GROUP_ID");
            // Precondition: no checksum exists for this path yet, so a row found after the job can
            // only have come from the job.
            assertNull(DataAccess.get("ChecksumValues", byPath).getRow("ChecksumValues"));

            // The job is expected to remove this parameter when it finishes, and the loop below
            // uses its absence as the completion signal.
            SyMUtil.updateSyMParameter("checkSumCalculationNeeded", "true");
            Properties props = new Properties();
            props.put("customerId", customerId);
            HashMap taskInfoMap = new HashMap();
            taskInfoMap.put("taskName", "FileCheckSumAsyncTask");
            taskInfoMap.put("schedulerTime", System.currentTimeMillis());
            ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.mdm.files.FileCheckSumAsyncTask", taskInfoMap, props, "mdmPool");
            // The loop polls at most 100 times, 100 ms apart, for about 10 seconds, and stops
            // early once the parameter is gone; the assertion after it fails if the parameter
            // never cleared.
            for (int i = 0; i < 100 && SyMUtil.getSyMParameterFromDB("checkSumCalculationNeeded") != null; i++) {
                Thread.sleep(100);
            }
            assertNull(SyMUtil.getSyMParameterFromDB("checkSumCalculationNeeded"));
            Row checksum = DataAccess.get("ChecksumValues", byPath).getRow("ChecksumValues");
            assertEquals(sha256(appFile), checksum.get("CHECKSUM_VAL"));
            assertEquals("sha256", checksum.get("CHECKSUM_TYPE"));
        } finally {
            // Deletion by path comes first because the checksum row is keyed only by the file
            // path, not by the customer.
            DataAccess.delete(byPath);
            DataAccess.delete(new Criteria(Column.getColumn("MdPackageToAppData", "APP_ID"), customerId, QueryConstants.EQUAL));
            if (appGroupId != null) {
                DataAccess.delete(new Criteria(Column.getColumn("MdAppGroupDetails", "APP_GROUP_ID"), appGroupId, QueryConstants.EQUAL));
            }
            appFile.delete();
        }
    }

    /**
     * Digests the whole file in memory and writes each byte as two lowercase hex digits. The mask
     * turns a signed byte into 0..255; for example, byte -1 becomes 255 and prints "ff", giving
     * the 64-character string compared with CHECKSUM_VAL.
     */
    private static String sha256(File file) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
