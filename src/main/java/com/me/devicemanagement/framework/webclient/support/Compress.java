package com.me.devicemanagement.framework.webclient.support;

import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.sevenz.SevenZMethod;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;

/**
 * The 7z archives of the support files: the logs of the other node of a failover pair are packed, and then
 * added to the support file, each under a folder of their own.
 */
public class Compress {

    private static final Logger LOGGER = Logger.getLogger(Compress.class.getName());

    /**
     * Packs the source (a file, or a folder with all it holds) into the 7z archive dest under the folder
     * named folderName; an archive already at dest keeps its entries. Paths that are not absolute are taken
     * from the server home. Answers the archive's file name.
     */
    public static String createFailoverSupportFile(String source, String dest, String folderName) throws IOException {
        File sourceFile = resolve(source);
        File destFile = resolve(dest);
        if (!sourceFile.exists()) {
            throw new IOException("Nothing to pack at " + sourceFile);
        }
        File parent = destFile.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        File tempFile = new File(destFile.getPath() + ".tmp");
        try (SevenZOutputFile out = new SevenZOutputFile(tempFile)) {
            out.setContentCompression(SevenZMethod.DEFLATE);
            if (destFile.isFile()) {
                try (SevenZFile existing = new SevenZFile(destFile)) {
                    SevenZArchiveEntry entry;
                    while ((entry = existing.getNextEntry()) != null) {
                        out.putArchiveEntry(entry);
                        if (!entry.isDirectory()) {
                            try (InputStream in = existing.getInputStream(entry)) {
                                in.transferTo(new java.io.OutputStream() {
                                    @Override
                                    public void write(int b) throws IOException {
                                        out.write(b);
                                    }

                                    @Override
                                    public void write(byte[] b, int off, int len) throws IOException {
                                        out.write(b, off, len);
                                    }
                                });
                            }
                        }
                        out.closeArchiveEntry();
                    }
                }
            }
            add(out, sourceFile, folderName + "/" + sourceFile.getName());
        }
        Files.move(tempFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        LOGGER.log(Level.INFO, "{0} packed into {1}", new Object[]{sourceFile, destFile});
        return destFile.getName();
    }

    private static void add(SevenZOutputFile out, File file, String entryName) throws IOException {
        out.putArchiveEntry(out.createArchiveEntry(file, entryName));
        if (file.isFile()) {
            out.write(file.toPath());
        }
        out.closeArchiveEntry();
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                add(out, child, entryName + "/" + child.getName());
            }
        }
    }

    private static File resolve(String path) {
        File file = new File(path);
        return file.isAbsolute() ? file : new File(SyMUtil.getInstallationDir(), path);
    }
}
