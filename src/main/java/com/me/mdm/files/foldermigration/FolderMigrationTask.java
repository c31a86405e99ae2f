package com.me.mdm.files.foldermigration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Copies a customer's data folder to its new place. Each subclass sets sourcePath and destPath for
 * the customer in copyFiles and then calls super.copyFiles.
 */
public abstract class FolderMigrationTask {

    protected Logger logger = Logger.getLogger("MDMLogger");

    protected String sourcePath;

    protected String destPath;

    /**
     * Copies everything under sourcePath to destPath, keeping the folder structure and replacing
     * files already there. A missing source has nothing to copy and counts as done; false when a
     * file can't be copied.
     */
    public boolean copyFiles(Long customerId) {
        Path source = Paths.get(sourcePath);
        Path dest = Paths.get(destPath);
        if (!Files.isDirectory(source)) {
            logger.log(Level.INFO, "Nothing to migrate for customer {0}: {1} is not a folder", new Object[]{customerId, sourcePath});
            return true;
        }
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : paths.collect(Collectors.toList())) {
                Path target = dest.resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
            logger.log(Level.INFO, "Copied {0} to {1} for customer {2}", new Object[]{sourcePath, destPath, customerId});
            return true;
        } catch (IOException ex) {
            logger.log(Level.WARNING, "Unable to copy " + sourcePath + " to " + destPath + " for customer " + customerId, ex);
            return false;
        }
    }

    /**
     * Copies the customer's folder to its new place; a failed copy throws, so a caller going
     * through several customers stops there.
     */
    public void migrateFiles(Long customerId) throws IOException {
        if (!copyFiles(customerId)) {
            throw new IOException("Unable to migrate " + sourcePath + " to " + destPath + " for customer " + customerId);
        }
    }
}
