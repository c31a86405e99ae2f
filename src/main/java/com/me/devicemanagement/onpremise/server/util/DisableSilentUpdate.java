/*
 * A console tool that starts the standalone database, asks for administrator credentials and
 * checks that the user holds the admin role. It then offers a menu that either writes a secret
 * file with a generated ID and the build number, or takes a passcode from support and disables the
 * emergency mitigation service. Every prompt reads from one shared reader of standard input, and
 * hidden prompts run a helper thread that blanks typed characters. Messages go both to the console
 * and to a log file set up in the constructor, and main's finally block stops the database before
 * exit.
 */
package com.me.devicemanagement.onpremise.server.util;

import com.adventnet.persistence.StandAlonePersistence;
import com.adventnet.tools.prevalent.ConsoleOut;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.onpremise.start.util.DCLogUtil;
import com.me.devicemanagement.onpremise.tools.backuprestore.util.BackupRestoreUtil;
import com.me.devicemanagement.onpremise.winaccess.WinAccessProvider;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.ems.onpremise.uac.core.UserManagementUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DisableSilentUpdate extends StandAlonePersistence {

	/**
	 * Shared by all static helpers; initLog, called from the constructor, points its output at a
	 * dedicated file.
	 */
	public static Logger logger = Logger.getLogger(DisableSilentUpdate.class.getName());

	/**
	 * Filled in by validateUserForAdminRole() and later recorded as the acting user in the event
	 * log when the service is disabled.
	 */
	public String userName = "";
	/**
	 * Starts as the relative "..". main replaces it with the canonical server home after login,
	 * and if that lookup throws, the relative value is what the ID generation and passcode check
	 * receive.
	 */
	private static String serverHome = "..";
	/**
	 * One reader wraps System.in for the whole run, so each prompt reads the next line from the
	 * same buffer.
	 */
	private static final BufferedReader consoleReader = new BufferedReader(new InputStreamReader(System.in));

	public static void main(String[] args) throws Exception {
		try {
			DisableSilentUpdate dsuObj = new DisableSilentUpdate();
			// Persistence is started before the credential check, and the finally block below
			// pairs with this by stopping the DB.
			dsuObj.startServer();
			if (dsuObj.validateUserForAdminRole()) {
				try {
					serverHome = new File(ApiFactoryProvider.getUtilAccessAPI().getServerHome()).getCanonicalPath();
				} catch (Exception ex) {
					logger.log(Level.INFO, "Exception while getting serverHome", ex);
				}
				ConsoleOut.println("Generate the secret file and share it with our support to disable Emergency Mitigation service");
				System.out.println();
				ConsoleOut.println("         1. Generate secret file");
				System.out.println();
				ConsoleOut.println("         2. Disable Emergency Mitigation service");
				System.out.println();
				ConsoleOut.println("         3. Exit");
				System.out.println();
				// Leading and trailing spaces are trimmed, so " 2 " selects option 2. Any other
				// text matches no case and goes straight to the finally block.
				String enteredOption = getInputFromCommandLine("Enter option (1/2/3) : ",false).trim();
				switch(enteredOption) {
				case "1":
					String generatedId = WinAccessProvider.getInstance().generateUniqueID(serverHome);
					dsuObj.createFileWithUniqueId(generatedId);
					break;
				case "2":
					// An empty string tells the method to prompt for the passcode itself.
					dsuObj.validatePassPhraseAndDisableSilentUpdate("");
					break;
				case "3":
					// Leaves the switch so that the finally block below stops the DB before the
					// process exits.
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs after success, a failed login or an exception, so the DB is stopped on each of
			// these paths.
			new StandAlonePersistence().stopDB();
		}
		System.exit(0);
	}
    
	/**
	 * The passcode is read as visible input. A read failure ends the process with status 1, so the
	 * caller never receives the null from a failed read.
	 */
	private static String getPassPhrase() {
		String uniqueId = null;
		try {
			ConsoleOut.println("Enter the passcode shared by our support technician to continue");
			uniqueId = getInputFromCommandLine("Passcode : ",false).trim();
		} catch (Exception e) {
			ConsoleOut.println("Error in reading the passcode. Please contact support.");
			logger.log(Level.INFO, "Error trying to read Passcode! ", e);
			System.exit(1);
		}
		return uniqueId;
	}
	
	/**
	 * Retries by recursion: each rejected passcode asks for another, and the method calls itself
	 * with it until validatePassPhraseAndDisableEMM returns true. If the user just presses enter
	 * at the retry prompt, the empty value sends the next call back through getPassPhrase.
	 */
	private void validatePassPhraseAndDisableSilentUpdate(String passPhrase) throws Exception {
		if(passPhrase.equals("")) {
			passPhrase = getPassPhrase();
		}
		boolean isEMMDisabled = WinAccessProvider.getInstance().validatePassPhraseAndDisableEMM(serverHome, passPhrase);
		if(!isEMMDisabled) {
			String newPassPhrase = getInputFromCommandLine("Enter a valid passcode : ",false).trim();
			validatePassPhraseAndDisableSilentUpdate(newPassPhrase);
		}else {
			showMsgInConsoleAndLog("Emergency Mitigation service has been disabled.");
			showMsgInConsoleAndLog("Disabling emergency mitigation service will disable the \"Automatically apply important fixes\".");
        	// Logs event 700026 under the user who logged in at startup.
        	DCEventLogUtil.getInstance().addEvent(700026, this.userName, null, "dc.admin.security.settings.disable.EMM", null, true);
		}
	}
	
	/**
	 * Writes "UniqueId=<id>" and "BuildNumber=<value>" on two lines into
	 * conf/user-conf/uniqueId.txt under server.home. If the file cannot be written, the ID and
	 * build number are printed joined by a colon instead. For example, ID abc and build 12345
	 * print as "abc:12345".
	 */
	private void createFileWithUniqueId(String uniqueId) throws Exception {
		String homeDir = System.getProperty("server.home");
		String filePath = homeDir + File.separator + "conf"+ File.separator +"user-conf"+File.separator+"uniqueId.txt";
		File file = new File(filePath);
		boolean isFileCreated = false;
		String buildNumber = "";
		String productConf = homeDir + File.separator + "conf" + File.separator + "product.conf";
		try {
			// An existing file is deleted first, so the file ends up holding only the new pair.
			if (file.exists()) {
				file.delete();
			}
			// Returns false if the file still exists, for example when the delete failed. That
			// path logs and falls through to printing the key on the console.
			boolean created = file.createNewFile();
			if (created) {
				logger.log(Level.INFO, "File created: " + file.getAbsolutePath());
				String uniqueString = "UniqueId="+uniqueId;
		        
				// Although opened in append mode, the file was just created empty, so it holds
				// only these two lines.
				try (BufferedWriter writer = new BufferedWriter(new FileWriter(filePath, true))) {
		            writer.write(uniqueString);
		            writer.newLine();
		            buildNumber = "BuildNumber="+ getPropertyValueFromFile(productConf, "buildnumber");
		            writer.write(buildNumber);
		            logger.log(Level.INFO, "Added unique ID and Build number to the uniqueId.txt file");
		            isFileCreated = true;
		        } catch (Exception e) {
		            logger.log(Level.SEVERE, "An error occurred while adding text to the file: ", e);
		        }
				
			} else {
				logger.log(Level.INFO, "File already exists.");
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "An error occurred while creating the file: ", e);
		}
		if(isFileCreated) {
			showMsgInConsoleAndLog("Secret file generated.");
			showMsgInConsoleAndLog("This file is located in "+ file.getAbsolutePath() + ". Please send this file to our support team to receive the passcode.");
		}else {
			// The build number is read here only when the write never got as far as reading it.
			if(buildNumber.equals("")){
				buildNumber = getPropertyValueFromFile(productConf, "buildnumber");
			}
			showMsgInConsoleAndLog("Contact support with this secret key : " + uniqueId + ":" + buildNumber);
		}
	}

	@Override
	public void startServer() throws Exception {
		try {
			super.startServer();
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * The log goes to logs/SilentUpdateDisableLog_%g.txt with an 800000-byte limit. With count 1
	 * there is only generation 0, so a single file is kept. Backslashes become forward slashes
	 * because the FileHandler pattern uses "/" as its separator.
	 */
	private static void initLog() {
		try {
			final String homeDir = System.getProperty("server.home");
			final String logFilePath = homeDir + File.separator + "logs" + File.separator
					+ "SilentUpdateDisableLog_%g.txt";
			final Properties properties = new Properties();
			properties.setProperty("java.util.logging.FileHandler.pattern", logFilePath.replace("\\", "/"));
			properties.setProperty("java.util.logging.FileHandler.limit", "800000");
			properties.setProperty("java.util.logging.FileHandler.count", "1");
			DCLogUtil.initLogger(properties);
			logger.log(Level.INFO, "###########################################################");
		} catch (final Exception ex) {
			logger.log(Level.WARNING, "SilentUpdateDisableLog_.txt File not Found", ex);
		}
	}

	/**
	 * The log is set up first so the waiting message lands in it. The DB home is set before main
	 * calls startServer.
	 */
	public DisableSilentUpdate() {
		initLog();
		BackupRestoreUtil.setDBHome();
		showMsgInConsoleAndLog("\nInitializing DB Connection. Please wait...");
	}

	private static void showMsgInConsoleAndLog(String msg) {
		ConsoleOut.println(msg);
		logger.log(Level.INFO, msg);
	}

	/**
	 * Prompts for username, password and domain in that order, and keeps the username in the field
	 * for the later event entry.
	 */
	private boolean validateUserForAdminRole() {
		userName = getUserName();
		String password = getPassword();
		String domain = getDomainIfAvailable();
		return validateUserForAdminRole(userName, password, domain);
	}

	/**
	 * A null user covers both rejected credentials and an exception during authentication; both
	 * give the same console message. A valid user must also be an admin to pass.
	 */
	private boolean validateUserForAdminRole(String username, String password, String domain) {
		User user = null;
		try {
			user = UserManagementUtil.validateAndAuthenticateUser(username, password, domain);
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception while validating user", ex);
		}
		if (user == null) {
			showMsgInConsoleAndLog("Invalid Username or Password or Domain");
			return false;
		}
		
		if (user.isAdminUser()) {
			logger.log(Level.INFO, "User is in admin role");
			return true;
		}

		showMsgInConsoleAndLog("User does not have enough privilege to execute query");
		return false;
	}


	private static String getUserName() {
		String username = null;
		// Falls back to a fixed product name when no productname value is loaded.
		String productName = ProductUrlLoader.getInstance().getValue("productname");
		if(productName == null) {
			productName = "ManageEngine Endpoint Central Server";
		}
		try {
			ConsoleOut.println("Enter your " + productName + " administrator credentials");
			username = getInputFromCommandLine("Username : ",false).trim();
		} catch (Exception e) {
			logger.log(java.util.logging.Level.SEVERE, "Error trying to read Username!", e);
			ConsoleOut.println("Error in reading Username. Please contact support");
			System.exit(1);
		}
		return username;
	}

	private static String getPassword() {
		String password = "";
		try {
			// The hidden password is not trimmed, unlike the username, so spaces are kept as
			// typed.
			password = getInputFromCommandLine("Password : ",true);
		} catch (Exception e) {
			logger.log(java.util.logging.Level.SEVERE, "Error trying to read Password!", e);
			ConsoleOut.println("Error in reading the Password. Please contact support.");
			System.exit(1);
		}
		return password;
	}

	private static String getDomainIfAvailable() {
		String domain = null;
		try {
			domain = getInputFromCommandLine("Domain name if AD user (or) Press enter if local user : ",false);
		} catch (Exception e) {
			logger.log(java.util.logging.Level.SEVERE, "Error trying to read Domain!", e);
			ConsoleOut.println("Error in reading the Domain. Please contact support.");
			System.exit(1);
		}
		// Lowercases the domain. The empty string a local user enters stays empty, and a null from
		// end of input is passed on unchanged.
		if (domain != null) {
			domain = domain.toLowerCase();
		}
		return domain;
	}

	/**
	 * Prints the prompt, starts the eraser thread for hidden input while readLine blocks, and
	 * halts it once a line arrives.
	 */
	private static String getInputFromCommandLine(final String prompt, boolean isHidden) throws Exception {
		String password = "";
		ConsoleEraser consoleEraser = null;
		if(isHidden) {
			consoleEraser = new ConsoleEraser();
		}
        ConsoleOut.print(prompt);
        BufferedReader in = consoleReader;
        if(consoleEraser != null) {
        	consoleEraser.start();
        }
        password = in.readLine();
        if(consoleEraser != null) {
        	consoleEraser.halt();
        }
        ConsoleOut.print("\b");
        return password;
	}

	/**
	 * Roughly every millisecond it prints a backspace and a space, overwriting whatever was just
	 * typed so hidden input stays blank on screen. The loop stops when halt clears the volatile
	 * flag or the sleep is interrupted.
	 */
	private static class ConsoleEraser extends Thread {
        private volatile boolean running = true;
        @Override
		public void run() {
            while (running) {
                ConsoleOut.print("\b ");
                try {
                    Thread.currentThread();
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                	break;
                }
            }
        }
        public synchronized void halt() {
            running = false;
        }	        
    }
	
	/**
	 * Returns null when the file is missing, the key is absent or loading failed, because
	 * getProperties returns an empty Properties in each of these cases.
	 */
	public static String getPropertyValueFromFile(String fileName, String property) {
		String value = null;
		try {
			Properties props = getProperties(fileName);
			value = props.getProperty(property);
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception occurred while getting property value from file. Exception : ",
					ex);
		}
		return value;
	}

	/**
	 * A missing file gives empty properties rather than an error. The finally block closes the
	 * stream when load threw before the close inside the try.
	 */
	public static java.util.Properties getProperties(String confFileName) {
		java.util.Properties props = new java.util.Properties();
		FileInputStream fis = null;
		try {
			if (new File(confFileName).exists()) {
				fis = new FileInputStream(confFileName);
				props.load(fis);
				fis.close();
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred while getting properties : ", ex);
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e) {
			}
		}
		return props;
	}
   
}
