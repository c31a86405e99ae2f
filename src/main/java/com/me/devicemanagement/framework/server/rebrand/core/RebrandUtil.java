package com.me.devicemanagement.framework.server.rebrand.core;

import com.adventnet.iam.security.UploadedFileItem;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.json.JSONObject;

/**
 * Rebranding of the console: the logo image and the company's contact details shown in mails and invoices
 * (kept as the server parameter REBRAND_COMM_DETAILS).
 */
public class RebrandUtil {

    private static final Logger LOGGER = Logger.getLogger("RebrandLogger");
    private static final String COMM_DETAILS = "REBRAND_COMM_DETAILS";
    private static final String[] COMM_KEYS = {"DOOR_NO", "STREET", "LANDMARK", "CITY", "POSTALCODE", "STATE", "COUNTRY", "LANDLINE", "FAX", "EMAIL"};

    /**
     * Whether the uploaded logo is an image of an allowed type (RebrandConstants.IMAGE_TYPES) that can be
     * read as one; otherwise the reason is put into the details under errorMsg.
     */
    public static Boolean validateImage(UploadedFileItem image, Map rebrandDetails) {
        String name = image.getFileName() == null ? "" : image.getFileName().toLowerCase(Locale.ROOT);
        String extension = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "";
        boolean allowed = false;
        for (String type : RebrandConstants.IMAGE_TYPES) {
            allowed |= type.equals(extension);
        }
        if (!allowed) {
            rebrandDetails.put("errorMsg", "dc.admin.rebrand.invalid_image_type");
            return Boolean.FALSE;
        }
        try {
            File file = image.getUploadedFile();
            if (file == null || ImageIO.read(file) == null) {
                rebrandDetails.put("errorMsg", "dc.admin.rebrand.invalid_image");
                return Boolean.FALSE;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the uploaded logo " + name, ex);
            rebrandDetails.put("errorMsg", "dc.admin.rebrand.invalid_image");
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /** The company's contact details (DOOR_NO, STREET, ..., EMAIL); empty when none were saved. */
    public static Properties getRebrandCommDetails() {
        Properties details = new Properties();
        String saved = SyMUtil.getSyMParameter(COMM_DETAILS);
        if (saved != null && !saved.isEmpty()) {
            JSONObject json = new JSONObject(saved);
            for (String key : json.keySet()) {
                details.setProperty(key, json.getString(key));
            }
        }
        return details;
    }

    /** Saves the company's contact details given under DOOR_NO, STREET, ..., EMAIL. */
    public static boolean setRebrandCommDetails(Map rebrandDetails) {
        try {
            JSONObject json = new JSONObject();
            for (String key : COMM_KEYS) {
                Object value = rebrandDetails.get(key);
                if (value != null) {
                    json.put(key, value.toString());
                }
            }
            SyMUtil.updateSyMParameter(COMM_DETAILS, json.toString());
            return true;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to save the rebranding contact details", ex);
            return false;
        }
    }

    /**
     * Copies the uploaded image into the folder (created when missing) under the file name,
     * replacing a file of that name. False, with a log line, when the upload has no file or the
     * copy fails.
     */
    public static boolean saveRebrandImage(UploadedFileItem image, String directory, String fileName) {
        try {
            File source = image == null ? null : image.getUploadedFile();
            if (source == null || !source.isFile()) {
                LOGGER.log(Level.WARNING, "No uploaded image to save as {0}", fileName);
                return false;
            }
            java.nio.file.Path folder = java.nio.file.Paths.get(directory);
            java.nio.file.Files.createDirectories(folder);
            java.nio.file.Files.copy(source.toPath(), folder.resolve(fileName), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to save the image " + fileName + " in " + directory, ex);
            return false;
        }
    }
}
