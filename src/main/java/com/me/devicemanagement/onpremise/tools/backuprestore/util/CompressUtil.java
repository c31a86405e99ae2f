/*
 * extractFromArchive streams each entry of a zip into the destination folder, making any parent
 * folders it needs and overwriting files that already exist. An entry whose path would resolve
 * outside the folder stops the extraction. Any I/O failure is logged and reported as false instead
 * of being thrown.
 */
package com.me.devicemanagement.onpremise.tools.backuprestore.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks the zip archives the server downloads.
 */
public class CompressUtil {
    private static final Logger LOGGER = Logger.getLogger(CompressUtil.class.getName());

    /**
     * Unpacks the zip archive into the folder (made when missing); answers whether all of it was unpacked.
     */
    public boolean extractFromArchive(String archivePath, String destinationDir) {
        // The destination is made absolute and normalized so that the startsWith check below
        // compares like with like.
        Path destination = new File(destinationDir).toPath().toAbsolutePath().normalize();
        try (InputStream in = Files.newInputStream(new File(archivePath).toPath()); ZipInputStream zip = new ZipInputStream(in)) {
            Files.createDirectories(destination);
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                Path target = destination.resolve(entry.getName()).normalize();
                // For example, an entry named ../conf/a.txt normalizes to a path outside the
                // destination and is rejected; entries written before it stay on disk.
                if (!target.startsWith(destination)) {
                    throw new IOException("Entry outside the folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    // Files.copy reads the zip stream only up to the end of the current entry, so
                    // the loop continues with the next one.
                    Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            // True is reached only when every entry has been written.
            return true;
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, "Unable to unpack " + archivePath + " into " + destinationDir, ex);
            return false;
        }
    }
}
