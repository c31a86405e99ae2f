package com.me.devicemanagement.framework.server.fileaccess;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * File and folder operations of the server's housekeeping: deleting files or whole folders, ordering files
 * by age, and keeping only the newest files of a kind in a folder.
 */
public class FileOperationsUtil {

    private static final Logger LOGGER = Logger.getLogger(FileOperationsUtil.class.getName());

    private static FileOperationsUtil instance;

    public static synchronized FileOperationsUtil getInstance() {
        if (instance == null) {
            instance = new FileOperationsUtil();
        }
        return instance;
    }

    /** Deletes the file, or the folder with all it holds (a link is deleted, not followed); true when nothing of it is left. */
    public boolean deleteFileOrFolder(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        File[] children = java.nio.file.Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFileOrFolder(child);
            }
        }
        boolean deleted = file.delete();
        if (!deleted) {
            LOGGER.log(Level.WARNING, "Unable to delete {0}", file);
        }
        return deleted;
    }

    /** The files ordered by their last modification, oldest first; null stays null. */
    public File[] sortFilesWithLastModifiedTime(File[] files) {
        if (files == null) {
            return null;
        }
        File[] sorted = Arrays.copyOf(files, files.length);
        Arrays.sort(sorted, Comparator.comparingLong(File::lastModified));
        return sorted;
    }

    /**
     * Keeps the newest numOfFilesToMaintain files of the folder whose names start with the prefix (case
     * ignored) and deletes the older ones.
     */
    public void cleanupFiles(String folderPath, String fileNamePrefix, int numOfFilesToMaintain) {
        File folder = new File(folderPath);
        String prefix = fileNamePrefix == null ? "" : fileNamePrefix.toLowerCase();
        File[] files = folder.listFiles(file -> file.isFile() && file.getName().toLowerCase().startsWith(prefix));
        if (files == null || files.length <= numOfFilesToMaintain) {
            return;
        }
        File[] sorted = sortFilesWithLastModifiedTime(files);
        List<File> toDelete = new ArrayList<>(Arrays.asList(sorted).subList(0, sorted.length - Math.max(numOfFilesToMaintain, 0)));
        for (File file : toDelete) {
            deleteFileOrFolder(file);
        }
        LOGGER.log(Level.INFO, "Deleted {0} old files starting with {1} in {2}", new Object[]{toDelete.size(), fileNamePrefix, folderPath});
    }
}
