/*
 * Masks configured sensitive values in text-like files in the server's logs folder. It rewrites
 * each affected file and appends every masked line, prefixed with its file name, to a separate
 * sensitive log. preChecks must run first: it reads logger_params.conf, opens the sensitive-log
 * writer in append mode, records that file's current size and the per-file size cap, and returns
 * whether filtering is enabled. processTask collects match strings from handler classes, scans and
 * rewrites the files, rotates the sensitive log through rotateSensitiveWriter when its tracked
 * size passes the limit, and closes the writer at the end.
 */
package com.me.dcop.maintenance.task;

import com.me.dcop.maintenance.metrack.MaintenanceMETrackData;
import com.me.dcop.maintenance.metrack.MaintenanceMETrackDataHandler;
import com.me.devicemanagement.onpremise.server.sensitive.data.SensitiveData;
import com.me.devicemanagement.onpremise.server.sensitive.data.SensitiveDataUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.tika.Tika;

public class SensitiveDataCleanUp extends MultiThreadedMaintenanceTask{
    public static Logger logger = Logger.getLogger(SensitiveDataCleanUp.class.getName());
    private static final String SERVER_HOME = System.getProperty("server.home");
    /**
     * Compared with sensitiveFileWrittenSize, which grows only by each masked line's length,
     * without the file-name prefix or newline, so the file on disk can grow past this before
     * rotation.
     */
    private static final long MAX_SIZE_OF_SENSITIVE_LOG_FILE = 45000000;
    private FileWriter sensitiveFileWriter = null;
    /**
     * Replaced by logfile.max.size in preChecks; compared in megabytes, so a 52,428,800-byte file
     * equals 50.0 and is skipped by the >= test.
     */
    private double logFileMaxSize = 50; //the files whose size greater than this value in MB will be not processed
    private long sensitiveFileWrittenSize = 0L;
    /**
     * Set in preChecks and used by rotateSensitiveWriter as the active sensitive-log path; it
     * stays null if loading the conf fails before it is assigned.
     */
    private String storedPath = null; 
    @Override
    public Boolean preChecks() {
    	Boolean isSensitiveFilterEnabled = false;
    	FileInputStream fis = null;
    	String sensitiveKeyString = null;
        Properties sensitiveProps = new Properties();
    	try {
            sensitiveKeyString = SERVER_HOME + File.separator+"conf"+ File.separator+"logger_params.conf";
    		fis = new FileInputStream(sensitiveKeyString);
            sensitiveProps.load(fis);
            storedPath = SERVER_HOME + File.separator + "logs"+ File.separator + sensitiveProps.getProperty("logged.sensitive.path", "sensitive-log.txt");
            File storedFile = new File(storedPath);
            sensitiveFileWriter = new FileWriter(storedFile, true);
            // Starts the counter from the existing file length, so output from earlier runs counts
            // toward rotation.
            sensitiveFileWrittenSize = storedFile.length();
            isSensitiveFilterEnabled = Boolean.parseBoolean(sensitiveProps.getProperty("enable.sensitive.filter", "false"));
            logFileMaxSize = Double.parseDouble(sensitiveProps.getProperty("logfile.max.size", "50"));
		} catch (Exception e) {
			logger.log(Level.WARNING,"Exception while loading the logger params conf.",e);
		} finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                // The flag is still false when disabled or when an exception occurred, so in both
                // cases an opened writer is released here.
                if (!isSensitiveFilterEnabled && sensitiveFileWriter != null) {
                    sensitiveFileWriter.close();
                    sensitiveFileWriter = null;
                }
            } catch (IOException e) {
                logger.log(Level.WARNING,"Exception while closing.",e);
            }
        }
    	return isSensitiveFilterEnabled;
    }
    @Override
    public void processTask() {
        logger.info("Sensitive Data Cleanup Tasks.");
		MaintenanceMETrackData maintenanceMETrackData = MaintenanceMETrackDataHandler.getMaintenanceMETrackData();
    	String taskFailureReason = "-";
        try {
			HashSet hashSet = new HashSet();
			// Each handler is built reflectively with its no-arg constructor; a failing class is
			// logged and skipped, values shorter than three characters are dropped and the set
			// removes duplicates.
			for (String classpath : SensitiveDataUtil.handlerList()){
				Class classDefinition = null;
				try {
					classDefinition = Class.forName(classpath);
					SensitiveData listener = (SensitiveData) classDefinition.newInstance();
					listener.collectDataList().stream().filter(obj -> obj != null && !obj.equals("") && obj.toString().length() >= 3).forEach(obj -> hashSet.add(obj));
				} catch (Exception e) {
					logger.log(Level.WARNING,"Exception while loading the data handler class.",e);
				}
			}
			String[] matchList = new String[hashSet.size()];
			int i=0;
			for(Object object :hashSet){
				// A value that is not a String throws ClassCastException, which the outer catch
				// records as the task failure reason.
				matchList[i++] = (String) object;
			}
			// With no match strings, no file is read or changed.
			if (matchList.length > 0) {
				StringBuilder stringBuilder = null;
				Writer fileWriter = null;
				File logsFolderLoc = new File(SERVER_HOME + File.separator + "logs");
				File[] logsFilterList = logsFolderLoc.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						// Excludes the sensitive log itself, so masked output is never rescanned
						// and masked again.
						if (name.toLowerCase().contains("maintenancewindowlog") || name.toLowerCase().contains("sensitive-log")) {
							return false;
						}
						// Contains-checks on ".txt." and ".log." also admit rotated names such as
						// app.log.1.
						return (name.toLowerCase().contains(".txt.") || name.toLowerCase().endsWith(".txt")
								|| name.toLowerCase().contains(".log.") || name.toLowerCase().endsWith(".log") || name.toLowerCase().endsWith(".props") || name.toLowerCase().endsWith(".json") || name.toLowerCase().endsWith(".xml"));
					}
				});
				// listFiles returns null when the logs folder is missing or is not a directory.
				if (logsFilterList != null) {
					try {
						Tika tika = new Tika();
						for (File logFile : logsFilterList) {
							try {
								if (logFile.exists() && !(logFile.length() / (1024.0 * 1024.0) >= logFileMaxSize)) {
									String fileContentType = tika.detect(logFile);
									// The Tika-detected content type is a second gate after the
									// name filter; other types are skipped.
									if (fileContentType.equalsIgnoreCase("text/plain") || fileContentType.equalsIgnoreCase("application/xml") || fileContentType.equalsIgnoreCase("application/json") || fileContentType.equalsIgnoreCase("text/x-log")) {
										stringBuilder = new StringBuilder();
										Boolean sensitiveFound = false;
										BufferedReader bufferedReader = Files.newBufferedReader(Paths.get(logFile.getPath()));
										try {
										logger.log(Level.WARNING, "Cleaning Log file name : " + logFile.getName());
										String line;
										while ((line = bufferedReader.readLine()) != null) {
											boolean sensitiveDataFoundInLine = false;
											// Every match string is replaced in set order, each
											// occurrence becoming five asterisks: with matches
											// admin and secret, "user=admin pass=secret" becomes
											// "user=***** pass=*****".
											for (String matchString : matchList) {
												if (matchString != null && !matchString.equalsIgnoreCase("") && !matchString.isEmpty() && matchString.length() >= 3 && line.contains(matchString)) {
													line = line.replace(matchString, "*****");
													sensitiveFound = true;
													sensitiveDataFoundInLine = true;
												}
											}
											// Checked before the write, so rotation happens before
											// the limit is exceeded further.
											if (sensitiveFileWrittenSize > MAX_SIZE_OF_SENSITIVE_LOG_FILE) {
												rotateSensitiveWriter();
											}
											if (sensitiveDataFoundInLine) {
												sensitiveFileWrittenSize += line.length();
												sensitiveFileWriter.write(logFile.getName() + ":" + line + "\n");
												sensitiveFileWriter.flush();
											}
											// The whole file is held in memory; readLine drops the
											// original terminators and the rewrite ends every line
											// with "\n".
											stringBuilder.append(line).append("\n");
										}
										} finally {
											bufferedReader.close();
										}
										// Only files with at least one match are rewritten; other
										// files are left untouched.
										if (sensitiveFound) {
											try {
												fileWriter = Files.newBufferedWriter(Paths.get(logFile.getPath()));
												fileWriter.write(stringBuilder.toString());
												fileWriter.flush();
											} catch (Exception e) {
												logger.log(Level.WARNING, "exception while writing changed files. ", e);
											} finally {
												try {
													if (fileWriter != null) {
														fileWriter.close();
													}
												} catch (Exception e) {
													logger.log(Level.WARNING, "exception while closing the object. ", e);
												}
											}
										}
									}
								}
							} catch (final Exception e) {
								logger.log(Level.WARNING, "Exception while searching sensitive data. ", e);
							}
						}
					} catch (final Exception e) {
						logger.log(Level.WARNING, "Unexpected exception while finding the sensitive information. ", e);
					}
				}
			}
		} catch (Exception e) {
			// Stays "-" unless an exception reaches this level; per-file and per-handler errors
			// are caught inside and do not change it.
			taskFailureReason = e.getMessage();
		} finally {			
			try {
				// Runs in finally, so each run reports a reason, even on failure.
				maintenanceMETrackData.addTaskFailureReason(SensitiveDataCleanUp.class.getSimpleName(), taskFailureReason);
			} catch (Exception e) {
				logger.log(Level.WARNING, "Exception in adding maintenanceMETrackData", e);
			}
			try {
				if (sensitiveFileWriter != null) {
					sensitiveFileWriter.close();
					sensitiveFileWriter = null;
				}
			} catch (IOException e) {
				logger.log(Level.WARNING, "Exception while closing.", e);
			}
		}
    }
    /**
     * Closes the current writer and deletes the single backup. It renames the active sensitive log
     * to a backup named by replacing ".txt" with "1.txt" (sensitive-log.txt becomes
     * sensitive-log1.txt), then opens a fresh, non-appending writer on the original path and
     * resets the counter.
     */
    public void rotateSensitiveWriter(){
		String serverHome = System.getProperty("server.home");
		String dirPath = serverHome + File.separator + "logs" + File.separator;
		String rotateFile = new File(storedPath).getName().replace(".txt", "1.txt");
		String source = storedPath;
		String des = dirPath+rotateFile;
		File sourcePath = new File(source);
		File desPath = new File(des);
		try {
			if(sensitiveFileWriter!=null){
				sensitiveFileWriter.close();
			}
			desPath.delete();	//deleting the existing in older log
			// The rename is tried only if the delete left no backup; otherwise the new writer
			// truncates the active file in place.
			if(!desPath.exists()){
				sourcePath.renameTo(desPath);
			}
			sensitiveFileWriter = new FileWriter(sourcePath);
			sensitiveFileWrittenSize = 0;
		} catch (Exception e) {
			// Failures here are printed and swallowed, so processTask continues with whatever
			// writer state remains.
			e.printStackTrace();
		}
	}
}
