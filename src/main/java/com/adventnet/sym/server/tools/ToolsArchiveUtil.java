/*
 * Compresses one file into a zip archive next to it, or extracts an archive into its own folder,
 * by running the 7za.exe found in the bin folder under the server.home system property. compress
 * and decompress each build an argument list made of the program path, a command letter, paths, an
 * optional password and switches. They hand that list to execute, which runs the process, logs its
 * masked command line and output, and reports success from the exit code. The password is instance
 * state, set by the constructor or by changePassword, and it is used by every later call on that
 * instance.
 */
package com.adventnet.sym.server.tools;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ToolsArchiveUtil {
    
    private final String className = ToolsArchiveUtil.class.getSimpleName();
    private final Logger logger = Logger.getLogger("ToolsLogger");
    private final FileAccessAPI fileAPI = ApiFactoryProvider.getFileAccessAPI();
    /**
     * Null means no password: compression then adds no -p switch, while extraction passes an
     * explicit empty one.
     */
    private String archivePassword = null;
    
    public ToolsArchiveUtil() {
    }
    
    public ToolsArchiveUtil(String password) {
        archivePassword = password;
    }

    public void changePassword(String password) {
        archivePassword = password;
    }

    /**
     * Returns false without running anything when the file does not exist. The archive name
     * replaces the file's extension with .zip, so C:\logs\app.log becomes C:\logs\app.zip. A name
     * with no extension gives null, which ProcessBuilder rejects with a NullPointerException;
     * execute catches it, so the result is false.
     */
    public boolean compress(String file) {
        String methodName = className + "::compress";
        boolean status = false;
        if (fileAPI.isFileExists(file)) {
            try {
                List<String> list = new ArrayList<>();
                list.add(file);
                String archiveName = generateArchiveName(fileAPI.getCanonicalPath(file));
                status = addToArchive(archiveName, list);
            } catch (Exception exc) {
                logger.log(Level.WARNING, methodName + "-> Exception in zipping : " + fileAPI.getFileName(file), exc);
            }
        }
        return status;
    }
    
    /**
     * Builds the command 7za.exe a <archive> <canonical paths joined by spaces> [-p"password"].
     * The joined paths go in as a single argument, so for the one file that compress passes, it is
     * just that file's canonical path.
     */
    private boolean addToArchive(String zipFile, List<String> fileToAdd) throws Exception {
        List<String> argumentsList = new ArrayList<>();
        add7zipPathArgument(argumentsList);
        argumentsList.add("a");
        argumentsList.add(zipFile);
        StringBuilder fileList = new StringBuilder();
        for (int i = 0; i < fileToAdd.size(); i++) {
            if (i == fileToAdd.size() - 1) {
                fileList.append(fileAPI.getCanonicalPath(fileToAdd.get(i)));
            } else {
                fileList.append(fileAPI.getCanonicalPath(fileToAdd.get(i))).append(" ");
            }
        }
        argumentsList.add(fileList.toString());
        addPasswordArgument(argumentsList);
        return execute(argumentsList);
    }
    
    /**
     * Extracts into the directory that holds the archive, as computed by getPath. Returns false if
     * the archive does not exist or if 7za fails.
     */
    public boolean decompress(String file) {
        String methodName = className + "::decompress";
        boolean status = false;
        if (fileAPI.isFileExists(file)) {
            try {
                String sourcePath = getPath(file);
                status = extractFromArchive(file, sourcePath);
            } catch (Exception exc) {
                logger.log(Level.WARNING, methodName + "-> Exception in extracting : " + fileAPI.getFileName(file), exc);
            }
        }
        return status;
    }
    
    private boolean extractFromArchive(String zipFile, String destination) throws Exception {
        List<String> argumentsList = new ArrayList<>();
        add7zipPathArgument(argumentsList);
        argumentsList.add("x");
        argumentsList.add(fileAPI.getCanonicalPath(zipFile));
        addPasswordArgument(argumentsList);
        // No password set: pass an empty one explicitly
        if (archivePassword == null) {
            argumentsList.add("-p\"\"");
        }
        // -o takes the output directory attached directly to the switch. -y answers yes to every
        // prompt, such as overwriting an existing file, so the process never waits for input.
        String workingDir = "-o" + destination;
        argumentsList.add(workingDir);
        argumentsList.add("-y");
        return execute(argumentsList);
    }
    
    private boolean execute(List<String> argumentsList) {
        String methodName = className + "::execute";
        boolean executionStatus = true;
        Process process = null;
        BufferedReader commandOutput = null;
        try {
            ProcessBuilder pb = new ProcessBuilder(argumentsList);
            // Merging stderr into stdout lets the single read loop drain both streams. Reading all
            // output before waitFor keeps the child process from blocking on a full pipe.
            pb.redirectErrorStream(true);
            process = pb.start();
            commandOutput = new BufferedReader(new InputStreamReader(process.getInputStream()));

            // Mask the password argument before logging the command
            StringBuilder sb = new StringBuilder();
            for (String string : argumentsList) {
                // Every argument that starts with -p is masked, which covers both the real
                // password switch and the empty one.
                if (string.startsWith("-p")) {
                    string = "-p****";
                }
                sb.append(string).append(" ");
            }
            logger.log(Level.INFO, "{0} -> Command :: {1}", new Object[]{methodName, sb});

            StringBuilder sbOut = new StringBuilder();
            String s;
            while ((s = commandOutput.readLine()) != null) {
                if (s.length() > 0) {
                    sbOut.append(methodName).append(" -> ").append(s).append(System.lineSeparator());
                }
            }
            logger.log(Level.FINE, "{0} -> *********** 7za.exe OUTPUT ***********", methodName);
            logger.log(Level.FINE, sbOut.toString());

            int exitCode = process.waitFor();
            logger.log(Level.INFO, "{0} -> Exit code :: {1}", new Object[]{methodName, exitCode});
            // Only exit code 0 counts as success; any other code, or any exception above, returns
            // false.
            if (exitCode != 0) {
                logger.log(Level.WARNING, "{0} -> Fatal error. 7Zip failed!", methodName);
                executionStatus = false;
            }
        } catch (Exception exc) {
            logger.log(Level.WARNING, methodName + "-> Exception while executing 7zip command", exc);
            executionStatus = false;
        } finally {
            if (commandOutput != null) {
                try {
                    commandOutput.close();
                } catch (IOException ignored) {
                }
            }
            if (process != null) {
                // destroy also runs after a normal exit, so no child process is left running when
                // an exception interrupts the read.
                process.destroy();
            }
        }
        return executionStatus;
    }
    
    public static String getExtension() {
        return ".zip";
    }
    
    /**
     * Keeps the canonical path up to and including its last separator; for example,
     * C:\data\backup.zip gives C:\data\.
     */
    private String getPath(String file) throws Exception {
        String workingDir = fileAPI.getCanonicalPath(file);
        return workingDir.substring(0, workingDir.lastIndexOf(File.separator) + 1);
    }
    
    private void add7zipPathArgument(List<String> commandList) {
        String serverHome = System.getProperty("server.home");
        String binPath = serverHome + File.separator + "bin" + File.separator + "7za.exe";
        commandList.add(binPath);
    }
    
    private void addPasswordArgument(List<String> commandList) {
        if (archivePassword != null) {
            commandList.add("-p\"" + archivePassword + "\"");
        }
    }
    
    /**
     * Worked cases: in /logs/app.log the dot is at index 9 and the last slash at 5, so it becomes
     * /logs/app.zip. /logs/.hidden (dot 6, slash 5) and /a.b/file (dot 2, slash 4) both give null.
     */
    public static String generateArchiveName(String fileName) {
        if (fileName != null) {
            int index = fileName.lastIndexOf('.');
            int sep = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf(File.separatorChar));
            // index > sep + 1 rejects a file name with no dot, or one whose only dot is its first
            // character. Both return null.
            if (index > sep + 1) {
                return fileName.substring(0, index) + getExtension();
            }
        }
        return null;
    }
    
}
