/*
 * Static helpers for support-file handling. They record the event log path and the server host
 * name in one shared Properties object, delete a directory tree, total the sizes of files under
 * the server's logs folder, and read a status value from the shared cache. getEventLogFilePath
 * returns null until createEventLogFile has run. getServerNameForEventLogging returns null until a
 * host name lookup has succeeded, and that lookup happens inside createEventLogFile.
 */
package com.me.devicemanagement.framework.webclient.support;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public class SupportFileCreationUtil {

    private static Logger logger = Logger.getLogger("UserManagementLogger");
    private static String fileSeparator = File.separator;
    /**
     * Shared by every caller in the process and filled only by createEventLogFile and
     * getServerName, so the getters see whatever the last of those calls stored.
     */
    private static Properties eventLogFileProperties = new Properties();
    private static final String AGENT_LOG_STATUS = "agentLogStatus";
    
    public static void createEventLogFile() throws UnknownHostException
    {
    
        String eventLogFileName = "eventlog1.txt";
        
        String serverName = getServerName();
        // The path is built as serverHome/logs/eventlog1.txt. Each call overwrites the stored
        // value with the same path.
        String serverDir = ApiFactoryProvider.getUtilAccessAPI().getServerHome();
        String eventLogFilePath = serverDir + fileSeparator + "logs" + fileSeparator + eventLogFileName;
        eventLogFileProperties.put("eventLogFilePath", eventLogFilePath);
        
        logger.log( Level.INFO, "Creating event log file..\nMachine (hosting server) : {0} Destination path : {1}",new Object[]{serverName, eventLogFilePath});
       
    }
    
    private static String getServerName()
    {
       // Hashtable.computeIfAbsent stores nothing when the function returns null. A failed lookup
       // is therefore tried again on the next call, while a successful upper-cased host name is
       // looked up only once.
       return  (String) eventLogFileProperties.computeIfAbsent("serverName", f -> {
            try {
                String serverName = InetAddress.getLocalHost().getHostName();
                serverName = serverName.toUpperCase();
                return serverName;
            } catch (UnknownHostException ex) {
                logger.log(Level.WARNING, "Unable to get server name.", ex);
            }
            return null;
       });
    }
    
    public static String getServerNameForEventLogging()
    {
          return (String) eventLogFileProperties.get("serverName");
    }
    
    public static String getEventLogFilePath()
    {
       return  (String) eventLogFileProperties.get("eventLogFilePath");
    }
    
    public static boolean deleteDirectory(final String folderPathStr)
    {
        // Individual file failures are logged and the walk goes on. The method returns false only
        // if an exception leaves walkFileTree, including the one thrown when the requested folder
        // itself stays in place.
        Path destFolderPath = new File(folderPathStr).toPath();
        try{
        Files.walkFileTree(destFolderPath, new SimpleFileVisitor<Path>() {
             @Override
             public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                 Files.delete(file);
                 return FileVisitResult.CONTINUE;
             }
             @Override
             public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                if (exc != null) {
                    logger.log(Level.WARNING, "Unable to delete requested log file --> {0}", file.toFile().getAbsolutePath());
                }
                return FileVisitResult.CONTINUE; 

             }

             @Override
             public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                // The match is by exact string. An argument that is relative or not in normalized
                // absolute form never counts as the requested folder.
                boolean isDestFolder = dir.toFile().getAbsolutePath().equals(folderPathStr);
                boolean isDestFolderDeleted = false;
                if (exc != null) {
                    logger.log(Level.WARNING, "Unable to delete requested log directory --> {0}", dir.toFile().getAbsolutePath());
                } else if (dir.toFile().listFiles().length > 0) {
                    logger.log(Level.WARNING,"Unable to delete requested log directory --> {0}", dir.toFile().getAbsolutePath() +  ", since some files inside are failed to be deleted!");
                } else {
                    Files.delete(dir);
                    isDestFolderDeleted = isDestFolder;
                }
                // Only a failure on the requested folder itself aborts the walk
                if(isDestFolder && !isDestFolderDeleted) {
                    throw new IOException("Unable to delete the requested folder!");
                }
                return FileVisitResult.CONTINUE;
             }

         });
        } catch(Exception ex) {
            logger.log(Level.WARNING, "Unable to delete requested logs directory.", ex);
            return false;
        }
        return true;
    }
    
    public static long getServerLogsFolderSize() throws IOException {
    	String serverHome = ApiFactoryProvider.getUtilAccessAPI().getServerHome();
    	String serverLogsPathStr = serverHome + fileSeparator + "logs";
    	Path serverLogsPath = Paths.get(serverLogsPathStr);
    	try (Stream<Path> paths = Files.walk(serverLogsPath);) {
    	    // Only regular files are counted, and a file whose size cannot be read adds 0. For
    	    // example, files of 100 and 250 bytes plus one unreadable file give 350. An error
    	    // walking the logs folder itself is thrown to the caller, and the stream is closed
    	    // either way.
    	    return paths
    	      .filter(Files::isRegularFile)
    	      .mapToLong(path -> {
        	    	try {
        				return Files.size(path);
        			} catch (IOException ex) {
        				logger.log(Level.WARNING, ex, ()->"Unable to get size of file: " + path);
        			}
        			return 0;
        	  }).sum();
    	}
    }

    public static String getSupportFileCreationStatus() {
        // The value is only read from the cache under the agentLogStatus key and cast to String.
        // Nothing in this class writes it.
        return (String) ApiFactoryProvider.getCacheAccessAPI().getCache(AGENT_LOG_STATUS, 2);
    }
}
