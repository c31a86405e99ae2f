package com.adventnet.sym.server.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zip archives built in memory, and the streams of files the server downloads.
 */
public class ZipCreator {

    private static final Logger LOGGER = Logger.getLogger(ZipCreator.class.getName());

    /**
     * Zips the files (their paths) into the stream and returns the archive's bytes. Each entry keeps
     * its path below the folder that holds all the files, under folderName when that is not empty.
     * With onlyFiles, folders in the list are left out. Null when the list is empty.
     */
    public byte[] createFolderZip(String folderName, ArrayList filesList, ByteArrayOutputStream streamToWriteZip, boolean onlyFiles) throws Exception {
        List<File> files = new ArrayList<File>();
        for (Object path : filesList) {
            File file = new File(String.valueOf(path));
            if (file.isFile() || (!onlyFiles && file.isDirectory())) {
                files.add(file.getAbsoluteFile());
            }
        }
        if (files.isEmpty()) {
            LOGGER.log(Level.INFO, "No files to zip for {0}", folderName);
            return null;
        }
        String base = commonFolder(files);
        String prefix = folderName == null || folderName.isEmpty() ? "" : folderName + "/";
        try (ZipOutputStream zip = new ZipOutputStream(streamToWriteZip)) {
            for (File file : files) {
                String relative = file.getPath().substring(base.length()).replace(File.separatorChar, '/');
                while (relative.startsWith("/")) {
                    relative = relative.substring(1);
                }
                if (file.isDirectory()) {
                    zip.putNextEntry(new ZipEntry(prefix + relative + "/"));
                } else {
                    zip.putNextEntry(new ZipEntry(prefix + relative));
                    Files.copy(file.toPath(), zip);
                }
                zip.closeEntry();
            }
        }
        return streamToWriteZip.toByteArray();
    }

    private static String commonFolder(List<File> files) {
        String common = files.get(0).getParent();
        for (File file : files) {
            while (common != null && !(file.getPath().startsWith(common + File.separator))) {
                common = new File(common).getParent();
            }
        }
        return common == null ? "" : common;
    }

    /** The stream of the file at the address, to be read and closed by the caller. */
    public InputStream sendRequestToReadStream(String urlToDownload) throws Exception {
        URLConnection connection = new URL(urlToDownload).openConnection();
        connection.setConnectTimeout(60000);
        connection.setReadTimeout(300000);
        return connection.getInputStream();
    }
}
