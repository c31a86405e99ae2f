package com.me.ecp.deployment_policy.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The logs an agent uploads after a deployment: kept as an archive under
 * deployment-logs/{customer}/{collection}/{resource}/{applied time}.zip in the server home, opened
 * next to it, and recorded in DeploymentLogs (one row a collection and resource: where the opened
 * log is, or why there is none, with the applied time it is of in STATUS_VERSION).
 */
public class DeploymentLogUtil {

    private static final Logger LOGGER = Logger.getLogger("PatchMgmtLogger");
    private static final String TABLE = "DeploymentLogs";

    private static Criteria eq(String column, Object value) {
        return new Criteria(Column.getColumn(TABLE, column), value, QueryConstants.EQUAL);
    }

    /** Where the archive of the upload described by logProps (customerId, collectionID, resourceId, appliedTime) goes. */
    public static String getLogAbsoluteFilename(Properties logProps) {
        return System.getProperty("server.home") + File.separator + "deployment-logs" + File.separator + logProps.get("customerId")
                + File.separator + logProps.get("collectionID") + File.separator + logProps.get("resourceId")
                + File.separator + logProps.get("appliedTime") + ".zip";
    }

    /**
     * Opens the uploaded archive into the folder of its name (without .zip) and returns that
     * folder; null when the archive holds no file. The platform the collection is for does not
     * change the archive's form. Entries that would land outside the folder are refused.
     */
    public static String extractLogs(Properties logProps, int platform) throws IOException {
        File archive = new File(getLogAbsoluteFilename(logProps));
        File folder = new File(archive.getParentFile(), archive.getName().replaceFirst("\\.zip$", ""));
        Path root = folder.toPath().toAbsolutePath().normalize();
        int files = 0;
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(archive.toPath()))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                Path target = root.resolve(entry.getName()).normalize();
                if (!target.startsWith(root)) {
                    throw new IOException("Archive entry outside its folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy((InputStream) zip, target, StandardCopyOption.REPLACE_EXISTING);
                    files++;
                }
            }
        }
        LOGGER.log(Level.INFO, "Deployment log {0} opened: {1} files", new Object[]{archive, files});
        return files == 0 ? null : folder.getAbsolutePath();
    }

    /** Records the log of the collection on the resource: the opened log's folder, or the reason there is none. */
    public static void updateDeploymentLogStatus(Long collectionID, Long resourceID, Long appliedTime, String logPathOrStatus) throws Exception {
        DataObject dobj = SyMUtil.getPersistence().get(TABLE, eq("COLLECTION_ID", collectionID).and(eq("RESOURCE_ID", resourceID)));
        boolean isNew = dobj.isEmpty();
        Row row = isNew ? new Row(TABLE) : dobj.getFirstRow(TABLE);
        row.set("COLLECTION_ID", collectionID);
        row.set("RESOURCE_ID", resourceID);
        row.set("STATUS_VERSION", appliedTime);
        row.set("DEPLOYMENT_LOG_PATH", logPathOrStatus);
        if (isNew) {
            dobj.addRow(row);
            SyMUtil.getPersistence().add(dobj);
        } else {
            dobj.updateRow(row);
            SyMUtil.getPersistence().update(dobj);
        }
    }

    /** Deletes the logs of deployments applied before the time, files and rows; returns how many. */
    public static Integer deleteDeploymentLogUsingTime(Long dateTime) {
        int deleted = 0;
        try {
            Criteria older = new Criteria(Column.getColumn(TABLE, "STATUS_VERSION"), dateTime, QueryConstants.LESS_THAN);
            DataObject dobj = SyMUtil.getPersistence().get(TABLE, older);
            Iterator rows = dobj.getRows(TABLE);
            while (rows.hasNext()) {
                Object path = ((Row) rows.next()).get("DEPLOYMENT_LOG_PATH");
                if (path != null && new File(path.toString()).isDirectory()) {
                    deleteTree(new File(path.toString()).toPath());
                    Files.deleteIfExists(new File(path + ".zip").toPath());
                }
            }
            deleted = SyMUtil.getPersistence().delete(older);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot delete the deployment logs older than " + dateTime, ex);
        }
        return deleted;
    }

    private static void deleteTree(Path folder) throws IOException {
        try (Stream<Path> paths = Files.walk(folder)) {
            for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.deleteIfExists(path);
            }
        }
    }
}
