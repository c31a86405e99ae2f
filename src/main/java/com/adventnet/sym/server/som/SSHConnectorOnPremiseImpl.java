/*
 * Runs shell commands and copies files on a remote host over SSH, using the credentials stored by
 * setSSHConnectorProperties, which must be called before any other method. Commands go through the
 * CLISession held in cliSession: executeCommandAtRemoteMachine opens one with createASshSession
 * when none exists, sends the command, answers a sudo password prompt if one appears, then closes
 * the session with closeExistingSshSession. File copies do not use that session; they open their
 * own SSH2 connection on port 22 and transfer with SCP. Outcomes are reported as integer codes,
 * where 0 means success.
 */
package com.adventnet.sym.server.som;

import com.adventnet.cli.CLIMessage;
import com.adventnet.cli.CLIResourceManager;
import com.adventnet.cli.CLISession;
import com.adventnet.cli.transport.ConnectException;
import com.adventnet.cli.transport.LoginException;
import com.adventnet.cli.transport.ssh.SshProtocolOptionsImpl;
import com.adventnet.sym.nonwinaccess.SSHConnectorService;
import com.maverick.ssh.HostKeyVerification;
import com.maverick.ssh.PasswordAuthentication;
import com.maverick.ssh.SecurityLevel;
import com.maverick.ssh.SshAuthentication;
import com.maverick.ssh.SshClient;
import com.maverick.ssh.SshConnector;
import com.maverick.ssh.components.SshPublicKey;
import com.maverick.ssh1.Ssh1Client;
import com.maverick.ssh2.Ssh2Client;
import com.maverick.ssh2.Ssh2Context;
import com.sshtools.net.SocketTransport;
import com.sshtools.scp.ScpClient;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SSHConnectorOnPremiseImpl implements SSHConnectorService {
	private Logger logger = Logger.getLogger("AgentInstallerLogger");
	/**
	 * Null whenever no session is open. createASshSession sets it, and both a failed open and
	 * closeExistingSshSession clear it, so the null checks in executeCommandAtRemoteMachine can
	 * rely on it.
	 */
	public CLISession cliSession = null;
	SshProtocolOptionsImpl sshProtocolOptionsImpl;

	String username;
	String password;
	String hostname;
	String prompt;

	public void setSSHConnectorProperties(String username, String password, String hostname, String prompt) {
		// The limit goes to the shared resource manager, so it applies across all instances and
		// not only to this connector.
		CLIResourceManager.getInstance().setSystemWideMaxConnections(25);
		this.username = username;
		this.password = password;
		this.hostname = hostname;
		this.prompt = prompt;
	}

	/**
	 * Returns 0 once the session is open, 1 when the port cannot be parsed, and 9 when opening
	 * fails, which also leaves cliSession null. With the option values fixed below, pooling is
	 * enabled, port 22 is used and debug is off.
	 */
	public int createASshSession() {
		int errorStatus = 0;
		String options_dedicatedSession = "nd";
		String options_portNumber = null;
		String options_loginPrompt = null;
		String options_debug = "None";
		boolean isDebug;
		boolean enablePooling = false;
		isDebug = false;

		sshProtocolOptionsImpl = new SshProtocolOptionsImpl();
		if (options_dedicatedSession.toLowerCase().equals("nd")) {
			enablePooling = true;
		}

		if (options_portNumber != null) {
			try {
				sshProtocolOptionsImpl.setRemotePort(Integer.parseInt(options_portNumber));
			} catch (Exception e) {
				logger.log(Level.INFO, "Invalid Port: " + e);
				errorStatus = 1;
				return errorStatus;
			}
		} else {
			sshProtocolOptionsImpl.setRemotePort(22);
		}

		if (options_loginPrompt != null) {
			sshProtocolOptionsImpl.setPrompt(options_loginPrompt);
		} else {
			// A login prompt set in the options wins. Otherwise root expects "#", and other users
			// get the configured prompt, or "$" when none was given.
			if (username.equals("root")) {
				sshProtocolOptionsImpl.setPrompt("#");
			} else if (prompt != null) {
				sshProtocolOptionsImpl.setPrompt(prompt);
			} else {
				sshProtocolOptionsImpl.setPrompt("$");
			}

		}

		if (username != null) {
			sshProtocolOptionsImpl.setLoginName(username);
		}
		if (password != null) {
			sshProtocolOptionsImpl.setPassword(password);
		}
		if (options_debug.equals("Set")) {
			isDebug = true;
		}
		sshProtocolOptionsImpl.setRemoteHost(hostname);
		try {
			cliSession = new CLISession(sshProtocolOptionsImpl, enablePooling);
			if (isDebug) {
				CLISession.setDebug(true); // Set the debug mode on property
				cliSession.setDebugLevel(2); // Set 2 as the debug level on property
			} else {
				CLISession.setDebug(false);
			}
			cliSession.setTransportProviderClassName("com.adventnet.cli.transport.ssh.SshTransportProviderImpl");
			cliSession.setRequestTimeout(3000 * 100); // 5 minutes
			cliSession.open();
			logger.log(Level.INFO, "CLISession Creation Successful : " + username + "@" + hostname);
		} catch (Exception e) {
			logger.log(Level.INFO, "CLISession Creation Failed : " + username + "@" + hostname);
			if (e instanceof LoginException) {
				logger.log(Level.INFO, "Login Failure: ");
				e.printStackTrace();
			} else if (e instanceof ConnectException) {
				logger.log(Level.INFO, "Connect Failure: ");
				e.printStackTrace();
			} else {
				e.printStackTrace();
			}
			errorStatus = 9;
			cliSession = null;
		}
		return errorStatus;
	}

	/**
	 * Clears cliSession even when closing throws, so the next command opens a new session. If no
	 * session exists, the exception is caught and 1 is returned.
	 */
	public int closeExistingSshSession() {
		int errorStatus = 0;
		try {
			cliSession.closeConnection();
			cliSession.close();
			logger.log(Level.INFO, "CLISession Close Successful : " + username + "@" + hostname);
		} catch (Exception e) {
			logger.log(Level.INFO, "CLISession Close Failed : " + username + "@" + hostname);
			logger.log(Level.INFO, "Exception : " + e);
			errorStatus = 1;
		}
		cliSession = null;
		return errorStatus;
	}

	/**
	 * Returns Properties with commandOutput and errorCode: 0 for success, 1 when no session could
	 * be opened, 9 when sending throws, and 6 when sudo refuses the user. Commands for any user
	 * other than root are prefixed with sudo.
	 */
	public Properties executeCommandAtRemoteMachine(String command, int commandTimeout) {
		Properties commandExecutionStatus = new Properties();
		String commandOutput = "";
		CLIMessage returnMessage = null;
		// These defaults are what the early return sends back when no session can be opened: code
		// 1 and empty output.
		commandExecutionStatus.put("errorCode", 1);
		commandExecutionStatus.put("commandOutput", commandOutput);
		if (!username.equals("root")) {
			command = "sudo " + command;
		}
		logger.log(Level.INFO, "Executing command :" + command);
		if (cliSession == null) {
			logger.log(Level.INFO, "Cretating new session ");
			createASshSession();
		}
		if (cliSession == null) {
			logger.log(Level.INFO, "No valid SSH Session to execute Commands on.");
			return commandExecutionStatus;
		}
		try {
			CLIMessage climsg = new CLIMessage("");
			int requestTimeout = commandTimeout;
			if (command.startsWith("sudo")) {
				// In case of sudo request timeout should be small to deal with the check for sudo prompt
				requestTimeout = 7;
			}
			climsg.setData(command);
			// The timeout is given in seconds and converted to milliseconds, so a sudo command
			// waits 7000 ms for its first reply.
			climsg.setRequestTimeout(requestTimeout * 1000);
			climsg.setCLIPrompt(sshProtocolOptionsImpl.getPrompt());
			logger.log(Level.INFO, "The prompt for this command is : " + sshProtocolOptionsImpl.getPrompt());

			returnMessage = cliSession.syncSend(climsg);
			commandOutput = returnMessage.getData().toString();
			if (command.startsWith("sudo")) {
				// Treats the reply as a password prompt when it contains "assword", which matches
				// both capitalisations, and ends with a colon, as in "[sudo] password for user:".
				// The same message is then sent again carrying the password, this time with the
				// caller's full timeout.
				if (commandOutput.contains("assword") && commandOutput.trim().endsWith(":")) {
					logger.log(Level.INFO, "Providing password for the sudo prompt.");
					climsg.setData(password);
					climsg.setRequestTimeout(commandTimeout * 1000); // Setting the timeout value which user has mentioned
					returnMessage = cliSession.syncSend(climsg);
				}
			}
			// The output comes from the last reply: the command's own output, or the reply after
			// the password was sent.
			commandOutput = returnMessage.getData().toString();
			// The session is closed after every command, so each call logs in again.
			closeExistingSshSession();
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while executing command (" + command + ") : " + e);
			closeExistingSshSession();
			commandExecutionStatus.put("errorCode", 9);
			return commandExecutionStatus;
		}
		commandExecutionStatus.put("commandOutput", commandOutput);
		// sudo refuses users missing from the sudoers file
		if (commandOutput.contains("not in the sudoers file")) {
			commandExecutionStatus.put("errorCode", 6);
			return commandExecutionStatus;
		}

		commandExecutionStatus.put("errorCode", 0);
		return commandExecutionStatus;
	}

	public boolean isCurrentUser(String username) {
		if (this.username.equals(username)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns 0 when the file was copied and 1 on any failure, including an SSH1 server, failed
	 * authentication or an SCP error.
	 */
	public int copyFileToRemoteMachine(String localFilePath, String remoteFilePath) {
		int errorStatus = 0;
		SshClient ssh = null;
		try {
			SshConnector con;
			con = SshConnector.createInstance(SecurityLevel.WEAK, false);
			HostKeyVerification skipHostKeyVerification = new HostKeyVerification() {
				public boolean verifyHost(String name, SshPublicKey key) {
					return true;
				}
			};
			con.getContext(SshConnector.SSH2).setHostKeyVerification(skipHostKeyVerification);
			Ssh2Context ssh2Context = (Ssh2Context) con.getContext(SshConnector.SSH2);
			ssh2Context.setPreferredPublicKey("ssh-dss");
			SocketTransport socketTransport = new SocketTransport(hostname, 22);
			socketTransport.setTcpNoDelay(true);
			ssh = con.connect(socketTransport, username);
			// Only an SSH2 client can be cast below and handed to ScpClient, so SSH1 servers end
			// the copy here.
			if (ssh instanceof Ssh1Client) {
				logger.log(Level.INFO, hostname + " is an SSH1 server!! SFTP is not supported");
				ssh.disconnect();
				errorStatus = 1;
				return errorStatus;
			}
			
			Ssh2Client ssh2 = (Ssh2Client) ssh;
			PasswordAuthentication passwordAuthentication = new PasswordAuthentication();
			passwordAuthentication.setPassword(password);
			ssh2.authenticate(passwordAuthentication);
			if (ssh.isAuthenticated()) {
				ScpClient scpClient = new ScpClient(ssh2);
				try {
					logger.log(Level.INFO, "Copying File : " + localFilePath + " -> " + username + "@" + hostname + ":" + remoteFilePath);
					scpClient.put(localFilePath, remoteFilePath, false);
					logger.log(Level.INFO, "Successfully copied");
				} catch (Exception ex) {
					logger.log(Level.INFO, "Exception during scp : " + ex);
					errorStatus = 1;
					return errorStatus;
				}
			} else {
				logger.log(Level.INFO, "Authentication Failed : " + username + "@" + hostname);
				errorStatus = 1;
				return errorStatus;
			}
		} catch (Exception exp) {
			logger.log(Level.INFO, "Exception at copyFileToRemoteMachine : ", exp);
			errorStatus = 1;
		} finally {
			// This runs on every path, including the early returns above, so the connection is
			// closed whether or not the copy succeeded.
			if (ssh != null && ssh.isConnected()) {
				ssh.disconnect();
			}
		}
		return errorStatus;
	}
}
