/*
 * Command-line tool that switches one remote office between HTTP and HTTPS communication. main
 * creates the tool, whose constructor sets up a rotating log file and the database home. It then
 * checks the single argument of the form name=mode. If the setup is MSP, the syntax is bad or the
 * office is unknown, the tool prints a message and exits with status 1. On valid input it starts
 * the standalone persistence server, looks up the office id by name and hands a secure flag to
 * SecurityUtil.
 */
package com.me.galderel.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.StandAlonePersistence;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.util.SecurityUtil;
import com.me.devicemanagement.onpremise.start.DCConsoleOut;
import com.me.devicemanagement.onpremise.start.util.DCLogUtil;
import com.me.devicemanagement.onpremise.tools.backuprestore.util.BackupRestoreUtil;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SecureBranchOfficeUtil extends StandAlonePersistence{
	private static Logger logger = Logger.getLogger(SecureBranchOfficeUtil.class.getName());

	
	/**
	 * Logging is set up before the database home, so messages from later steps reach the log file.
	 */
	public SecureBranchOfficeUtil(){
		initLog();
		BackupRestoreUtil.setDBHome();
       
	}
	private static void showMsgInConsoleAndLog(String msg) {
			DCConsoleOut.println(msg);
			logger.log(Level.INFO, msg);
	}

    @Override
    public void startServer() throws Exception {
        try{
        super.startServer();
        }
        catch(Exception e){
           throw e;
        }
    }

    public void validateAndChangeCommunication(String[] parameters) throws Exception{
        // This check runs before the arguments are parsed, so an MSP setup is refused whatever is
        // passed.
        if (CustomerInfoUtil.getInstance().isMSP()) {
        	notApplicableException();
        }
        DCConsoleOut.println(parameters.length+"");
        if(parameters.length<1)
        {
        	invalidCommandException(parameters);
        }
        else
        {
        	// Only the first argument is read; any further arguments are ignored.
        	String passedInput = parameters[0];
        	if(passedInput.contains("="))
        	{
        		// "Office1=HTTPS" splits into ["Office1","HTTPS"], while "Office1=" gives
        		// ["Office1"] because trailing empty parts are dropped, so the mode is "" and is
        		// rejected. "a=b=HTTP" yields mode "b" and is also rejected.
        		String[] inputs = passedInput.split("=");
        		String communicationMode = inputs.length > 1 ? inputs[1] : "";
        		if(communicationMode.equalsIgnoreCase("HTTP") || communicationMode.equalsIgnoreCase("HTTPS"))
        		{
        			DCConsoleOut.println("Parameter Checks Passed");
        			// The server is started only after the argument checks pass, and before the
        			// lookup in changeCommunication needs the database.
        			startServer();
        			changeCommunication(inputs[0],inputs[1]);
        		}
        		else
        		{
        			invalidCommandException(parameters);
				}
				
			} else {
				invalidCommandException(parameters);
			}

		}

    }
    
    
    public void changeCommunication(String remoteOfficeName, String mode) throws Exception
    {
    	DCConsoleOut.println("change communication called");
    	Criteria branchOfficeCriteria = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"), remoteOfficeName,QueryConstants.EQUAL );
		DataObject remoteOffice = DataAccess.get("BranchOfficeDetails", branchOfficeCriteria);
		if(remoteOffice.isEmpty())
		{
			// The database is stopped here because invalidROException calls System.exit, which
			// ends the JVM before main's finally block can run.
			stopDB();
			invalidROException(remoteOfficeName);
		}
		else
		{
			// If several rows share the name, only the first row's id is used.
			Long remoteOfficeId = (Long)remoteOffice.getFirstValue("BranchOfficeDetails","BRANCH_OFFICE_ID");
			showMsgInConsoleAndLog("Going to enable "+mode +" for remote office "+remoteOfficeId);
			// Any mode other than HTTP means secure (HTTPS) communication
			Boolean secure = !(mode.equalsIgnoreCase("HTTP"));
			SecurityUtil.secureSingleRemoteOffice(secure,remoteOfficeId);
			showMsgInConsoleAndLog("Successfully updated");
		}
    }
    
  
    
    private static void initLog() {

        try {
            String logFilePath;
            String homeDir;

            homeDir = System.getProperty("server.home");
            // %g is the FileHandler generation number, so with a count of 2 and a limit of 5000000
            // bytes the log rotates between the _0 and _1 files.
            logFilePath = homeDir + File.separator + "logs" + File.separator + "changeRemoteOfficeCommunication_%g.txt";
            Properties properties = new Properties();
            // FileHandler patterns treat "/" as the local path separator, so Windows backslashes
            // are converted to it.
            properties.setProperty("java.util.logging.FileHandler.pattern", logFilePath.replace("\\", "/"));
            properties.setProperty("java.util.logging.FileHandler.limit", "5000000");
            properties.setProperty("java.util.logging.FileHandler.count", "2");
            DCLogUtil.initLogger(properties);
           
            logger.log(Level.INFO, "###########################################################");

        } catch (Exception e) {
            // A logging setup failure is only logged and does not stop the tool.
            logger.log(Level.WARNING, "changeRemoteOfficeCommunication0.txt File not Found", e);
        }

    }

    private void invalidCommandException(String[] command) throws Exception{
        String message = "Unable to process the command: \nThe command should be like: changeROCommunication.bat <Remote-Office-Name>=<HTTP/HTTPS>";
        logger.log(Level.WARNING,message );
        DCConsoleOut.println(message);
        // System.exit ends the process here, so the caller never continues and main's catch and
        // finally blocks do not run.
        System.exit(1);
    }

    private void notApplicableException() throws Exception
    {
    	String message = "Communication Mode cannot be changed for MSP setup";
        logger.log(Level.WARNING,message );
        DCConsoleOut.println(message);
        System.exit(1);
    }
    
    private void invalidROException(String remoteOfficeName) throws Exception
    {
    	String message = "Remote Office - "+remoteOfficeName+" does not exist";
        logger.log(Level.WARNING,message );
        DCConsoleOut.println(message);
        System.exit(1);
    }

    /**
     * Exceptions are printed rather than rethrown, and the database is stopped through a fresh
     * instance. The exit status is 1 after an exception.
     */
    public static void main(String[] args) throws Exception {
    	int exitStatus = 0;
    	try{
            SecureBranchOfficeUtil secureROObject = new SecureBranchOfficeUtil();
            // On invalid input this call exits the JVM itself, with status 1 and no database
            // shutdown.
            secureROObject.validateAndChangeCommunication(args);
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		exitStatus = 1;
    	}
    	finally
    	{
    		StandAlonePersistence plainStandPersistence = new StandAlonePersistence();
    		plainStandPersistence.stopDB();
    	}
    	System.exit(exitStatus);
    }
}
