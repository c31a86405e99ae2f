/*
 * Wraps java.io.File so that a path is checked against a rule's list of authorized directories as
 * soon as the object is built, and adds a recursive delete. Both constructors reach
 * validateSecureFilePath, which asks isValidSecureFilePath about each authorized directory. An
 * out-of-bounds path makes construction throw unless the debug property is on. deleteFileOrFolder
 * builds a new SecureFile with the same rule for every subdirectory, so each level is validated
 * again.
 */
package com.me.mdm.files.security;

import com.adventnet.sym.server.mdm.util.MDMUtil;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SecureFile extends File {
    private static Logger logger = Logger.getLogger("SecurityLogger");
    private final SecureFileValidationRule secureFileValidationRule;
    /**
     * Application property key; when its value reads as true, a rejected path is logged with a
     * stack trace instead of throwing.
     */
    private static final String IS_SAFE_DEBUG_MODE_ENABLED = "EnableSafeFileReadDebuggingMode";

    public SecureFile(String path, SecureFileValidationRule secureFileValidationRule) {
        super(path);
        this.secureFileValidationRule = secureFileValidationRule;
        // Runs after the rule field is set because validation reads it; an exception here means
        // the caller never receives the object.
        validateSecureFilePath(path);
    }

    public SecureFile(File file, SecureFileValidationRule secureFileValidationRule) {
        this(file.getPath(), secureFileValidationRule);
        validateSecureFilePath(file.getPath());
    }

    private void validateSecureFilePath(String path) {
        Boolean isValidPath = false;
        Path userInputPath = Paths.get(path).toAbsolutePath();
        for (String authorizedPath : secureFileValidationRule.getAuthorizedPaths()) {
            Path normalizedWhitelistedPath = Paths.get(authorizedPath);
            // Results are ORed, so one matching directory is enough; getAuthorizedPaths throws
            // NullPointerException if the rule holds no paths.
            isValidPath = isValidPath || isValidSecureFilePath(userInputPath, normalizedWhitelistedPath);
        }
        if (!isValidPath) {
            logger.log(Level.SEVERE, String.format("Not a valid path. User Input Path: %s, Validation Paths: %s", userInputPath, secureFileValidationRule.getAuthorizedPaths()));
            try {
                // Boolean.valueOf is true only for a case-insensitive "true", so an absent
                // property still leads to the exception below.
                boolean isDebugMode = Boolean.valueOf(MDMUtil.getInstance().getMDMApplicationProperties().getProperty(IS_SAFE_DEBUG_MODE_ENABLED));
                if (!isDebugMode) {
                    throw new IllegalArgumentException("User path escapes the base path");
                }
                StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
                logger.log(Level.SEVERE, Arrays.toString(stackTraceElements));
            } catch (IllegalArgumentException e) {
                throw e;
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while fetching the properties", e);
            }
        }
    }

    private Boolean isValidSecureFilePath(Path userPath, Path validationPath) {
        Path normalizedUserInputPath = userPath.toAbsolutePath().normalize();
        Path normalizedBaseDirPath = validationPath.toAbsolutePath().normalize();
        // Because the user path is already absolute, resolve returns it unchanged, so this reduces
        // to a normalized prefix test. Path.startsWith compares whole name elements: with base
        // /srv/mdm, /srv/mdm/a/../b becomes /srv/mdm/b and passes, /srv/mdm/../etc becomes
        // /srv/etc and fails, and /srv/mdm-logs fails too.
        Path resolvedPath = normalizedBaseDirPath.resolve(normalizedUserInputPath).normalize();
        return resolvedPath.startsWith(normalizedBaseDirPath);
    }

    /**
     * Returns delete()'s result for a file or a directory, and true when nothing exists or an
     * exception is caught; child delete results are ignored, so leftovers show up only as false
     * from the final directory delete.
     */
    public Boolean deleteFileOrFolder() {
        try {
            if (isFile()) {
                return delete();
            }
            if (exists()) {
                File[] files = listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        if (files[i].isDirectory()) {
                            // A new SecureFile per subdirectory revalidates its path; a rejection
                            // throws IllegalArgumentException, which the outer catch logs as a
                            // warning.
                            SecureFile tempFile = new SecureFile(files[i].toString(), secureFileValidationRule);
                            tempFile.deleteFileOrFolder();
                        } else {
                            files[i].delete();
                        }
                    }
                }
                return delete();
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, e, () -> "Exception occurred while deleting parent of file " + this);
        }
        return true;
    }
}
