/*
 * Implements the FileAccessAPI file operations directly on local disk through java.io.File and
 * java.nio.file. Each method works on its own, and nothing is shared between calls except the
 * logger. The boolean methods report failure as false and log the IOException wherever one is
 * caught, while the methods declared to throw pass the exception to the caller. Writing, copying
 * and moving methods create any missing parent folders first, and copies replace an existing
 * target. Only constructFileURL reaches outside the class, using the server home and, on request,
 * the UtilAccessAPI from ApiFactoryProvider.
 */
package com.me.devicemanagement.framework.server.fileaccess;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * FileAccessAPI on the server's local disk. Relative paths are taken from the working directory, as java.io does.
 */
public class FileAccessImpl implements FileAccessAPI {

    private static final Logger LOGGER = Logger.getLogger(FileAccessImpl.class.getName());

    @Override
    public boolean isFileExists(String filePath) {
        // A null path gives false instead of an exception, as in isDirectory, isFile and
        // deleteFile.
        return filePath != null && new File(filePath).exists();
    }

    @Override
    public boolean isDirectory(String filePath) {
        return filePath != null && new File(filePath).isDirectory();
    }

    @Override
    public boolean isFile(String filePath) {
        return filePath != null && new File(filePath).isFile();
    }

    @Override
    public long getFileSize(String filePath) {
        // There is no null check, so a null path throws NullPointerException from the File
        // constructor. A missing file gives 0 instead of failing, so a zero size does not prove
        // the file exists. lastModified below also gives 0 for a missing file.
        return new File(filePath).length();
    }

    @Override
    public long lastModified(String filePath) {
        return new File(filePath).lastModified();
    }

    @Override
    public String getFileName(String filePath) {
        return new File(filePath).getName();
    }

    @Override
    public String getFileNameFromFilePath(String filePath) {
        // Both kinds of separator become the platform's own before the name is taken.
        // "C:\dir\a.txt" therefore gives "a.txt" on Linux too, where File alone would treat the
        // whole string as the name.
        return getFileName(filePath.replace('\\', '/').replace('/', File.separatorChar));
    }

    @Override
    public String getParent(String filePath) {
        return new File(filePath).getParent();
    }

    /** A backslash separates the path's folders too, as on Windows. */
    @Override
    public String getCanonicalPath(String filePath) throws Exception {
        // getCanonicalPath also drops "." and ".." steps and follows symbolic links, which needs
        // disk access and can throw IOException.
        return new File(filePath.replace('\\', File.separatorChar)).getCanonicalPath();
    }

    /**
     * The server home, canonical, that paths given by clients must stay under.
     */
    @Override
    public String getPathForServerHomeValidation() throws IOException {
        // The server.home system property names the home. Without it, the folder "home" under the
        // working directory is used.
        return new File(System.getProperty("server.home", "home")).getCanonicalPath();
    }

    /**
     * The URL path of a file under the server's web root: "path" holds the file path; with "IS_SERVER" true the
     * server's address is put before it.
     */
    @Override
    public String constructFileURL(HashMap fileDetails) {
        Object pathObj = fileDetails.get("path");
        // A map with no "path" entry gives null, and so does a failure to resolve the web root
        // below.
        if (pathObj == null) {
            return null;
        }
        // Backslashes become slashes before the prefix test, so a Windows path can match the web
        // root, which is normalised the same way.
        String path = pathObj.toString().replace('\\', '/');
        String webRoot;
        try {
            webRoot = new File(getPathForServerHomeValidation(), "webapps" + File.separator + "ROOT").getCanonicalPath().replace('\\', '/');
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, "Unable to construct the URL of " + path, ex);
            return null;
        }
        // Example: with the home at /srv/app, "/srv/app/webapps/ROOT/files/a.txt" becomes
        // "/files/a.txt". A path outside the web root is kept whole and only gains a leading
        // slash.
        if (path.startsWith(webRoot)) {
            path = path.substring(webRoot.length());
        }
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        if (Boolean.TRUE.equals(fileDetails.get("IS_SERVER"))) {
            com.me.devicemanagement.framework.server.general.UtilAccessAPI utilAccessAPI = com.me.devicemanagement.framework.server.factory.ApiFactoryProvider.getUtilAccessAPI();
            if (utilAccessAPI != null) {
                path = utilAccessAPI.getServerURL() + path;
            }
        }
        return path;
    }

    @Override
    public boolean createDirectory(String dirPath) {
        File dir = new File(dirPath);
        // An existing folder counts as success. mkdirs also makes missing parents, and it gives
        // false when a plain file already holds the name.
        return dir.isDirectory() || dir.mkdirs();
    }

    @Override
    public boolean createNewFile(String filePath) throws Exception {
        File file = new File(filePath);
        if (file.getParentFile() != null) {
            // The mkdirs result is not checked; if the folder still does not exist, createNewFile
            // throws IOException. A file that is already there gives false, not an exception.
            file.getParentFile().mkdirs();
        }
        return file.createNewFile();
    }

    @Override
    public boolean deleteFile(String filePath) {
        return filePath != null && new File(filePath).delete();
    }

    /**
     * Deletes the file and, when asked, its folder too once the folder is left empty.
     */
    @Override
    public boolean deleteFile(String filePath, boolean deleteParentIfEmpty) {
        // The folder is only examined after this file's delete succeeds, and is removed only when
        // list() shows it empty. An unreadable folder makes list() return null, and the folder is
        // kept.
        boolean deleted = deleteFile(filePath);
        if (deleted && deleteParentIfEmpty) {
            File parent = new File(filePath).getParentFile();
            String[] left = parent == null ? null : parent.list();
            if (left != null && left.length == 0) {
                parent.delete();
            }
        }
        return deleted;
    }

    @Override
    public boolean deleteDirectory(String dirPath) {
        Path dir = Paths.get(dirPath);
        // A missing folder gives false, the same answer as a failed delete.
        if (!Files.exists(dir)) {
            return false;
        }
        try (Stream<Path> walk = Files.walk(dir)) {
            List<Path> paths = new ArrayList<>();
            // Reverse natural order places each child ahead of its parent, since a child's path
            // sorts after its parent's, so every folder is empty by the time it is deleted. The
            // paths are collected first because Files.delete throws a checked IOException that a
            // forEach lambda cannot pass on. If a delete fails partway, the earlier paths stay
            // deleted and the method returns false.
            walk.sorted(Comparator.reverseOrder()).forEach(paths::add);
            for (Path path : paths) {
                Files.delete(path);
            }
            return true;
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, "Unable to delete directory " + dirPath, ex);
            return false;
        }
    }

    /**
     * Empties the folder: its files, and its sub folders only when asked. The folder itself stays.
     */
    @Override
    public boolean deleteFilesInDirectory(String dirPath, boolean deleteSubDirectories) {
        File[] children = new File(dirPath).listFiles();
        // null means the path is not a readable folder. An empty folder gives true.
        if (children == null) {
            return false;
        }
        boolean allDeleted = true;
        for (File child : children) {
            if (child.isDirectory()) {
                if (deleteSubDirectories) {
                    // &= keeps going after a failed delete, so every child is tried, and the
                    // result is false if any one failed. When deleteSubDirectories is false, sub
                    // folders are skipped and not counted as failures.
                    allDeleted &= deleteDirectory(child.getPath());
                }
            } else {
                allDeleted &= child.delete();
            }
        }
        return allDeleted;
    }

    @Override
    public boolean copyFile(String sourceFilePath, String destFilePath) {
        try {
            // Any exception from the copy, checked or not, is logged and becomes false.
            return Boolean.TRUE.equals(copyFileWithResponse(sourceFilePath, destFilePath).get("status"));
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to copy " + sourceFilePath + " to " + destFilePath, ex);
            return false;
        }
    }

    /**
     * Copies the file, making the destination folder where missing, and replacing a file already there.
     * A destination that is a folder takes the file under its own name. The answer holds status (Boolean.TRUE)
     * and the path copied to (destination).
     */
    @Override
    public HashMap copyFileWithResponse(String sourceFilePath, String destFilePath) throws Exception {
        Path source = Paths.get(sourceFilePath);
        Path dest = Paths.get(destFilePath);
        // Example: copying /a/x.txt to the existing folder /b writes /b/x.txt. Copying it to
        // /b/y.txt writes that name, creating /b first if it is missing.
        if (Files.isDirectory(dest)) {
            dest = dest.resolve(source.getFileName());
        }
        if (dest.getParent() != null) {
            Files.createDirectories(dest.getParent());
        }
        Files.copy(source, dest, StandardCopyOption.REPLACE_EXISTING);
        HashMap response = new HashMap();
        response.put("status", Boolean.TRUE);
        response.put("destination", dest.toString());
        return response;
    }

    @Override
    public boolean copyDirectory(String sourceDirPath, String destDirPath) {
        Path source = Paths.get(sourceDirPath);
        Path dest = Paths.get(destDirPath);
        try (Stream<Path> walk = Files.walk(source)) {
            List<Path> paths = new ArrayList<>();
            walk.forEach(paths::add);
            for (Path path : paths) {
                // Files.walk visits each folder before its contents, so a target folder exists
                // before any file is copied into it. Relativizing the source against itself gives
                // an empty path, so the first step creates destDirPath itself. A file at sub/a.txt
                // lands at destDirPath/sub/a.txt.
                Path target = dest.resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    // Files already at the target are replaced, and files there with no source
                    // counterpart are left alone. A failure stops the walk, and the files copied
                    // so far stay.
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            return true;
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, "Unable to copy directory " + sourceDirPath + " to " + destDirPath, ex);
            return false;
        }
    }

    @Override
    public boolean moveFile(String sourceFilePath, String destFilePath, CopyOption... options) {
        try {
            Path dest = Paths.get(destFilePath);
            if (dest.getParent() != null) {
                Files.createDirectories(dest.getParent());
            }
            // If REPLACE_EXISTING is not among the options, an existing destination makes the move
            // fail, and the method returns false.
            Files.move(Paths.get(sourceFilePath), dest, options);
            return true;
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, "Unable to move " + sourceFilePath + " to " + destFilePath, ex);
            return false;
        }
    }

    @Override
    public boolean renameFolder(String existingPath, String newPath) {
        // File.renameTo signals failure only as false and gives no reason.
        return new File(existingPath).renameTo(new File(newPath));
    }

    /**
     * The paths of the files and folders under the folder, at every depth. A name prefix or an extension, where
     * given, keeps only the files that match.
     */
    @Override
    public ArrayList<String> getAllFilesList(String dirPath, String fileNamePrefix, String fileExtension) throws Exception {
        ArrayList<String> files = new ArrayList<>();
        Path dir = Paths.get(dirPath);
        // A missing path or a plain file gives an empty list instead of an error.
        if (!Files.isDirectory(dir)) {
            return files;
        }
        try (Stream<Path> walk = Files.walk(dir)) {
            walk.filter(path -> !path.equals(dir)).forEach(path -> {
                String name = path.getFileName().toString();
                boolean filtered = fileNamePrefix != null || fileExtension != null;
                // With no filter, both folders and files are returned; once either filter is
                // given, folders are dropped. The prefix test is case-sensitive and the extension
                // test is not, so ".log" keeps "a.LOG" but the prefix "a" does not keep "A.log".
                // The extension is a plain suffix, so "log" also keeps "catalog".
                if (filtered && (Files.isDirectory(path)
                        || (fileNamePrefix != null && !name.startsWith(fileNamePrefix))
                        || (fileExtension != null && !name.toLowerCase().endsWith(fileExtension.toLowerCase())))) {
                    return;
                }
                files.add(path.toString());
            });
        }
        return files;
    }

    @Override
    public InputStream readFile(String filePath) throws Exception {
        // The caller owns the stream and must close it; getInputStream below behaves the same way.
        return new FileInputStream(filePath);
    }

    @Override
    public InputStream getInputStream(String filePath) throws Exception {
        return new FileInputStream(filePath);
    }

    @Override
    public byte[] readFileContentAsArray(String filePath) throws Exception {
        return Files.readAllBytes(Paths.get(filePath));
    }

    @Override
    public String readFileIntoString(String filePath) {
        try {
            // The whole file is read into memory and decoded as UTF-8. A read failure is logged
            // and gives null.
            return new String(Files.readAllBytes(Paths.get(filePath)), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, "Unable to read " + filePath, ex);
            return null;
        }
    }

    /**
     * The file's text; with removeNewLines its lines are joined into one.
     */
    @Override
    public String readFileIntoString(String filePath, boolean removeNewLines) throws Exception {
        // With removeNewLines the file is read here, so a read failure throws instead of giving
        // null, and "a\r\nb\n" becomes "ab".
        String content = removeNewLines ? new String(Files.readAllBytes(Paths.get(filePath)), StandardCharsets.UTF_8) : readFileIntoString(filePath);
        return removeNewLines ? content.replace("\r", "").replace("\n", "") : content;
    }

    @Override
    public OutputStream writeFile(String filePath) throws Exception {
        // The returned stream is already open, and the caller must close it.
        return (OutputStream) getOutputStream(filePath).get("outputstream");
    }

    @Override
    public HashMap getOutputStream(String filePath) throws Exception {
        File file = new File(filePath);
        if (file.getParentFile() != null) {
            // A folder that cannot be made surfaces as FileNotFoundException when the stream
            // opens. FileOutputStream empties an existing file immediately, before anything is
            // written.
            file.getParentFile().mkdirs();
        }
        HashMap stream = new HashMap();
        stream.put("outputstream", new FileOutputStream(file));
        return stream;
    }

    @Override
    public void writeFile(String filePath, byte[] content) throws Exception {
        writeFile(filePath, content, false);
    }

    /** Writes what the stream gives to the file, replacing it; the stream is read to its end and closed. */
    @Override
    public void writeFile(String filePath, InputStream content) throws Exception {
        Path path = Paths.get(filePath);
        if (path.getParent() != null) {
            Files.createDirectories(path.getParent());
        }
        // try-with-resources closes the given stream even when the copy fails.
        try (InputStream in = content) {
            Files.copy(in, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Override
    public void writeFile(String filePath, byte[] content, boolean append) throws Exception {
        File file = new File(filePath);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        // With append true the bytes go after the existing content; otherwise the file is emptied
        // first. A missing file is created either way.
        try (OutputStream out = new FileOutputStream(file, append)) {
            out.write(content);
        }
    }
}
