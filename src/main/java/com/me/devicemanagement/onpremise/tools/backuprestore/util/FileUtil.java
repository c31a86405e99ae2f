package com.me.devicemanagement.onpremise.tools.backuprestore.util;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * File moves of the backup, restore and web server tools.
 */
public class FileUtil {

    /**
     * How many files the folder holds (its sub-folders not counted).
     */
    public long getFileCount(File dir) {
        File[] files = dir.listFiles(File::isFile);
        return files == null ? 0 : files.length;
    }

    /**
     * Exchanges the contents of the two files.
     */
    public static void swapFiles(String firstFile, String secondFile) throws IOException {
        Path first = new File(firstFile).toPath();
        Path second = new File(secondFile).toPath();
        Path temp = Files.createTempFile(first.toAbsolutePath().getParent(), "swap", ".tmp");
        Files.move(first, temp, StandardCopyOption.REPLACE_EXISTING);
        Files.move(second, first);
        Files.move(temp, second);
    }

    private static File resolve(String baseDir, String path) {
        File file = new File(path);
        return file.isAbsolute() || baseDir == null ? file : new File(baseDir, path);
    }

    /**
     * Copies a file, or a folder with all it holds, to the destination, replacing what is there; relative
     * paths are taken from the base folder. With a filter, only the files it accepts are copied.
     */
    public static void copy(String baseDir, String source, String destination, FilenameFilter filter) throws IOException {
        copy(resolve(baseDir, source), resolve(baseDir, destination), filter);
    }

    private static void copy(File source, File destination, FilenameFilter filter) throws IOException {
        if (source.isDirectory()) {
            destination.mkdirs();
            String[] names = source.list();
            if (names != null) {
                for (String name : names) {
                    copy(new File(source, name), new File(destination, name), filter);
                }
            }
        } else if (filter == null || filter.accept(source.getParentFile(), source.getName())) {
            if (destination.getParentFile() != null) {
                destination.getParentFile().mkdirs();
            }
            Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        }
    }
}
