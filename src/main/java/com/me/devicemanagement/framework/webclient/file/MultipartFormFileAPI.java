/*
 * Turns the parts of a multipart request into UploadedFileItem objects through toItem, which
 * copies each file part to disk. getUploadedFileItem looks up one part by field name, and
 * getUploadedFile returns that item's file. getAllUploadedFileItem walks every part in request
 * order. Exceptions are logged and never reach the caller.
 */
package com.me.devicemanagement.framework.webclient.file;

import com.adventnet.iam.security.UploadedFileItem;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

/**
 * Reads the files of a multipart request (servlet parts), each copied into a temporary file of its own. A field
 * that holds no file, or a request that is not multipart, gives null.
 */
public class MultipartFormFileAPI implements FormFileAPI {

    private static final Logger LOGGER = Logger.getLogger(MultipartFormFileAPI.class.getName());

    @Override
    public File getUploadedFile(HttpServletRequest req, String fileName) {
        UploadedFileItem item = getUploadedFileItem(req, fileName);
        return item == null ? null : item.getUploadedFile();
    }

    @Override
    public UploadedFileItem getUploadedFileItem(HttpServletRequest req, String fileName) {
        try {
            // getPart can throw when the request is not multipart or cannot be read; the catch
            // turns that into null.
            Part part = req.getPart(fileName);
            return part == null ? null : toItem(part);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "No uploaded file " + fileName + " in the request", ex);
            return null;
        }
    }

    @Override
    public Map<String, UploadedFileItem> getAllUploadedFileItem(HttpServletRequest req) {
        Map<String, UploadedFileItem> items = new LinkedHashMap<>();
        try {
            // An exception partway through keeps the items already added, so the map may be
            // partial or empty but is never null; a repeated field name keeps its last file.
            for (Part part : req.getParts()) {
                UploadedFileItem item = toItem(part);
                if (item != null) {
                    items.put(part.getName(), item);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "No uploaded files in the request", ex);
        }
        return items;
    }

    private static UploadedFileItem toItem(Part part) throws Exception {
        String submittedName = part.getSubmittedFileName();
        if (submittedName == null || submittedName.isEmpty()) {
            return null;
        }
        // Backslashes count as separators and only the last element is kept: "C:\docs\a.txt"
        // becomes "a.txt".
        String baseName = Path.of(submittedName.replace('\\', '/')).getFileName().toString();
        // A new directory for each part keeps two uploads named "a.txt" in separate files.
        Path dir = Files.createTempDirectory("upload");
        Path file = dir.resolve(baseName);
        try (InputStream in = part.getInputStream()) {
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        }
        return new UploadedFileItem(part.getName(), baseName, file.toFile());
    }
}
