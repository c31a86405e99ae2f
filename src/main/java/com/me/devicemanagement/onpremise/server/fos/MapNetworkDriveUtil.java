package com.me.devicemanagement.onpremise.server.fos;

import com.adventnet.persistence.fos.FOSUtil;
import com.adventnet.persistence.internal.AppResources;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The purpose of this class is to connect to a network share
 */

public class MapNetworkDriveUtil {

	private static Logger logger = Logger.getLogger(FosUtil.class.getName());
	/**
	 * The script lives under the server's bin folder and is shared by both connect and disconnect.
	 */
	private static final File POWERSHELL_SCRIPT_FILE = Paths.get(AppResources.SERVER_HOME, "bin", "MapNetworkDrive.ps1").toFile();
	/**
	 * Credentials are read from standard input, Username first and then Password, not from
	 * arguments. The empty local name maps the share without a drive letter. Operation is matched
	 * case-sensitively, and any other value does nothing.
	 */
	private static final String POWERSHELL_SCRIPT_CONTENT =
	        "Param (\n" +
	        "    [Parameter(Mandatory=$True)] [string]$Operation,\n" +
	        "    [Parameter(Mandatory=$True)] [string]$RemotePath\n" +
	        ")\n" +
	        "$network = New-Object -ComObject WScript.Network\n\n" +
	        "function connectRemoteServer{\n" +
	        "    $Username = Read-Host 'Enter Username:'\n" +
	        "    $Password = Read-Host 'Enter Password:'\n" +
	        "    $network.MapNetworkDrive('', $RemotePath, $false, $Username, $Password)\n" +
	        "}\n\n" +
	        "function disconnectRemoteServer{\n" +
	        "    $network.RemoveNetworkDrive($RemotePath)\n" +
	        "}\n\n\n" +
	        "if('connect' -ceq $Operation){\n" +
	        "    connectRemoteServer\n" +
	        "}\n" +
	        "elseif('disconnect' -ceq $Operation){\n" +
	        "    disconnectRemoteServer\n" +
	        "}";
	
	
	
	/**
	 * The following method is used to connect to remote server using powershell
	 * @param remotePath String object which includes the network path of the remote share
	 * @param username consist of username of the remote server
	 * @param password consist of password of the remote server
	 * @return boolean value.If the connection is successfull then it returns true else false
	 */
	public static boolean connectToRemoteServer(String remotePath, String username, String password)
	{
		try {
			// The script is only written when missing, so an existing file keeps its old content
			// even if this text changes.
			if (!POWERSHELL_SCRIPT_FILE.exists()) {
				POWERSHELL_SCRIPT_FILE.createNewFile();
				try (BufferedWriter tempFileWriter = new BufferedWriter(new FileWriter(POWERSHELL_SCRIPT_FILE))) {
	                tempFileWriter.write(POWERSHELL_SCRIPT_CONTENT);
					tempFileWriter.flush();
				}
			}

			List<String> commandList = new ArrayList<>();
			commandList.add("powershell.exe");
			commandList.add("-ExecutionPolicy");
			commandList.add("Bypass");
			// The call operator runs the quoted script path as a command, so a path with spaces
			// stays one token.
			commandList.add("&");
			commandList.add("'" + POWERSHELL_SCRIPT_FILE.getAbsolutePath() + "'");
			commandList.add("connect");
			// single quotes are doubled so the path stays inside the PowerShell string literal
			commandList.add("'" + String.valueOf(remotePath).replace("'", "''") + "'");

			// Username and password go to the script's prompts in that order.
			return executeCommand(commandList, username, password);
		} catch (Exception exception) {
			// Any failure, including failing to write the script, is logged and reported as false.
			logger.log(Level.WARNING, exception.getMessage());
			return false;
		}
	}
	
	
	/**
	 * The following method is used to disconnect the connection to the remote server using powershell
	 * @param remotePath String object which includes the network path of the remote share
	 * @return boolean value.If the disconnection is successfull then it returns true else false
	 */
	public static boolean disconnectFromRemoteServer(String remotePath)
	{
		// This method never creates the script; it expects connectToRemoteServer to have written
		// it.
		List<String> commandList = new ArrayList<>();
        commandList.add("powershell.exe");
        commandList.add("-ExecutionPolicy");
        commandList.add("Bypass");
        commandList.add("&");
        commandList.add("'" + POWERSHELL_SCRIPT_FILE.getAbsolutePath() + "'");
        commandList.add("disconnect");
        // single quotes are doubled so the path stays inside the PowerShell string literal
        commandList.add("'" + String.valueOf(remotePath).replace("'", "''") + "'");

        // The disconnect branch reads no input, so empty credentials are passed.
        return executeCommand(commandList, "", "");
	}
	
	
	/**
	 * The following method execute the command using powershell
	 * @param commandList - List of powershell commands and other inputs which are required for the command execution
	 * @param username consist of username of the remote server
	 * @param password consist of password of the remote server
	 * @return boolean value.If the command execution produced no output then it returns true else false
	 */
	public static boolean executeCommand(List<String> commandList, String username, String password){
        logger.log(Level.FINE, "Command to be executed :: {0}", commandList);
		StringBuffer resultMessage = FOSUtil.executeConnectionCommand(commandList, username, password);
		// Any output at all, not only error text, is treated as failure.
		if(resultMessage.length() != 0)
		{
			return false;
		}
		else
		{
			return true;
		}
	}

}
