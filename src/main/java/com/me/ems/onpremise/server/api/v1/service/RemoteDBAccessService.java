/*
 * Serves the remote database access API. It reports the remote DB user and whether that user's
 * password still counts as a default. It grants a named computer access by storing it and then
 * adding a host entry to the PostgreSQL pg_hba file, and revokes that access by removing the entry
 * and then the stored row. It also resets the remote password and checks a caller's password.
 * Results come back as Hashtables, with status text under "message", and failures are raised as
 * APIException with REMOTEDB or GENERIC codes.
 */
package com.me.ems.onpremise.server.api.v1.service;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.devicemanagement.onpremise.server.util.PgsqlHbaConfUtil;
import com.me.devicemanagement.onpremise.webclient.admin.PasswordConfirmationUtil;
import com.me.devicemanagement.onpremise.webclient.admin.RemoteDBAccessUtil;
import com.me.ems.framework.common.api.utils.APIException;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class RemoteDBAccessService {
	private static Logger logger = Logger.getLogger(RemoteDBAccessService.class.getName());
	private static final String MESSAGE = "message";
	
	/**
	 * Returns string values under "userName" and "isDefaultPassword". The password counts as
	 * default when it is null or empty, when it equals the user name, or when the server parameter
	 * is_Remote_DB_password_Random is "true" in any case. For example, user "dbuser" with password
	 * "dbuser" gives "true".
	 */
	public Hashtable getRemoteDBUserDetails() throws APIException {

		final String IS_DEFAULT_PASSWORD = "isDefaultPassword";
		final String USERNAME = "userName";
		Hashtable hashtable = new Hashtable();
		hashtable.put(IS_DEFAULT_PASSWORD, "false");
		String userName = "";
		String password = "";
		try {
			userName = RemoteDBAccessUtil.getRemoteDBUserName();
			password= RemoteDBAccessUtil.getRemoteDBPassword();
			
		} catch (Exception e) {
			
			// Any failure while reading the credentials becomes REMOTEDB002, and the cause is not
			// kept.
			throw new APIException("REMOTEDB002");
		}
		String isDefaultPassword = SyMUtil.getServerParameter("is_Remote_DB_password_Random");
				
		if (password == null || password.isEmpty() || password.equals(userName) || "true".equalsIgnoreCase(isDefaultPassword)) {
			MessageProvider msgPro = MessageProvider.getInstance();
			// This unhides the default-password notice, and resetRemoteDBAccessPassword hides it
			// again.
			msgPro.unhideMessage("REMOTE_DB_ACCESS"); 
			hashtable.put(IS_DEFAULT_PASSWORD, "true");
			
		}
			 
		hashtable.put(USERNAME, userName);

		return hashtable;
	}
	
	public Hashtable saveRemoteComputerName(String userName,Long userID,String computerName) throws APIException {
		Hashtable hashtable = new Hashtable();
		String remoteComputer = "remoteDBComputerName";
		logger.log(Level.INFO, "saveRemoteComputer name");
		String statusMessage = "";
		
			
			String dbHome = System.getProperty("db.home");
			
			// The empty check runs on the untrimmed name, while the duplicate check and the
			// validation below use the trimmed name.
			if (computerName == null || computerName.isEmpty()) {
				throw new APIException(Response.Status.PRECONDITION_FAILED, "GENERIC0003", "dc.rest.api_param_missing", remoteComputer);
			}

			computerName = computerName.trim();
			if(RemoteDBAccessUtil.isComputerExist(computerName)) {
				throw new APIException("REMOTEDB003");
			}
			
			if(!RemoteDBAccessUtil.remoteComputerNameValidation(computerName)) {
				throw new APIException("REMOTEDB006");
			}
			
			// Every exception in this block, including the REMOTEDB001 thrown for a non-1000
			// result, is caught below and rethrown as REMOTEDB001. The row is stored before pg_hba
			// is edited, so a failure while editing leaves the row in place.
			try {

				PgsqlHbaConfUtil util = null;
				int result = RemoteDBAccessUtil.addRemoteComputerToDB(computerName,userID);
				// 1000 is the success code. Any other result skips the grant and is reported as
				// REMOTEDB001.
				if (1000 == result) {
					// Uses pg_hba_Temp.conf when temporary mode is on, otherwise pg_hba.conf, both
					// under db.home/data; revokeRemoteDBAccess picks its file the same way.
					if (PgsqlHbaConfUtil.isPgHbaTempEnabled()) {
						util = new PgsqlHbaConfUtil(dbHome+File.separator+"data"+File.separator+"pg_hba_Temp.conf");
					}
					else{
						util = new PgsqlHbaConfUtil(dbHome+File.separator+"data"+File.separator+"pg_hba.conf");	
					}
					
					util.grantAccessForHost(computerName,"medc");
					
					/*
					 * Disabling Auto change handling of Db. 
					 */
						RemoteDBAccessUtil.disableAutoPortChangeHandling(Boolean.TRUE);
					   
					String messageKey = "desktopcentral.DB_Access_Privilege_Succ_Msg";	
					// Logs event 901 with the success key and computer name, then localizes that
					// key with the name as its only argument.
					DCEventLogUtil.getInstance().addEvent(901,userName, null, messageKey, computerName, false);
					statusMessage = I18N.getMsg(messageKey, new Object[]{computerName} );
					logger.log(Level.INFO, "DB Access privilege is granted successfully to "+computerName);
					
				} else {
					throw new APIException("REMOTEDB001");
				}
			}

			catch (Exception e) {
				logger.log(Level.SEVERE, "Error while saving the remote computer and/or password", e);
				
				throw new APIException("REMOTEDB001");
			}

		
		hashtable.put(MESSAGE, statusMessage);
		return hashtable;
	}

	public Hashtable resetRemoteDBAccessPassword(String userName,String newPassword) throws APIException {
		logger.log(Level.INFO, "Reset the RemoteDbPassword starts");
		Hashtable hashtable = new Hashtable();
		
		String statusMessage = "";
		if(newPassword == null || newPassword.isEmpty()) {
			throw new APIException(Response.Status.PRECONDITION_FAILED, "GENERIC0003", "dc.rest.api_param_missing", "password");
		}
		// The notice is hidden before the update runs, so it stays hidden even if the update
		// fails. A new password equal to the user name leaves the notice unchanged.
		if(!newPassword.equals(RemoteDBAccessUtil.getRemoteDBUserName())) {
			MessageProvider msgPro = MessageProvider.getInstance();
			msgPro.hideMessage("REMOTE_DB_ACCESS");
		}
		try {
			
				RemoteDBAccessUtil.updateRemoteUserCredential(newPassword, userName);
				statusMessage = I18N.getMsg("dc.remotedbaccess.db_pwd_change", new Object[] {});
				
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while resetting the password", e);
			try {
			// If this lookup also fails, statusMessage stays empty and REMOTEDB007 carries an
			// empty text.
			statusMessage = I18N.getMsg("dc.remotedbaccess.db_pwd_change_fail",new Object[]{});
			} catch (Exception e1) {
				logger.log(Level.SEVERE, "Error while gettin I18N Key in remote db access");
			}
			
			throw new APIException("REMOTEDB007", statusMessage);
		}
		hashtable.put(MESSAGE, statusMessage);
		return hashtable;

	}

	
	public Hashtable revokeRemoteDBAccess(String userName,String computer_id) throws APIException {
		logger.log(Level.INFO, "revokeRemoteDBAccess started");
		Hashtable hashtable = new Hashtable();
		String dbHome = System.getProperty("db.home");
		PgsqlHbaConfUtil util = null;
		String statusMessage = "";
		// Long.decode also accepts hex and leading-zero octal, so "0x1F" gives 31. A non-numeric
		// id throws NumberFormatException before any check.
		Long computerId = Long.decode(computer_id);
		String computerName = RemoteDBAccessUtil.getRemoteDBComputerNameById(computerId);
		String errorMsg = "";
		try {
			// The failure text is built up front so that both failure paths below can attach it;
			// if the lookup fails, the text is empty.
			errorMsg = errorMsg + I18N.getMsg("dc.remotedbaccess.revoke_failure", new Object[]{computerName});

		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Error while getting logged in user id", e);
		}
		if (computerName != null) {

			// pg_hba is edited before the row is deleted, so if the edit fails the row is kept
			// and the revoke can be retried.
			try {
				
				if(PgsqlHbaConfUtil.isPgHbaTempEnabled()){
					util = new PgsqlHbaConfUtil(dbHome+File.separator+"data"+File.separator+"pg_hba_Temp.conf");
				}
				else{
					util = new PgsqlHbaConfUtil(dbHome+File.separator+"data"+File.separator+"pg_hba.conf");
				}
				

				util.revokeAccessForHost(computerName);
				int result = RemoteDBAccessUtil.deleteRemoteComputer(computerId);
				if (1000 != result) {
					logger.log(Level.SEVERE, "Error while removing access for computer "+computerName);
					throw new APIException("REMOTEDB001", errorMsg);
				}
				String messageKey = "desktopcentral.DB_Access_Revoke_Succ_Msg";
				// Event 902 is the revoke counterpart of the 901 logged on grant.
				DCEventLogUtil.getInstance().addEvent(902,userName, null, messageKey, computerName, false);
				statusMessage = I18N.getMsg(messageKey, new Object[]{computerName});
				logger.log(Level.INFO, "removing access for computer Name"+computerName);
				RemoteDBAccessUtil.checkDisableAutoPortChangeHandling();
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error while removing access for computer "+ computerName, e);
				throw new APIException("REMOTEDB001", errorMsg);
			}

		} else {
			// An id with no stored computer gives PRECONDITION_FAILED.
			throw new APIException(Response.Status.PRECONDITION_FAILED, "GENERIC0003",
					"dc.remotedbaccess.db_incorrect_path_param");
		}
		hashtable.put(MESSAGE, statusMessage);
		return hashtable;

	}
	
	/**
	 * Checks the "password" entry of userInfo. A domain other than null or "-" sends it to
	 * validateADUser, and anything else goes to validateDCUser. A missing password gives
	 * GENERIC0003, a rejected one gives REMOTEDB004, and success returns an empty 200 response.
	 */
	public Response getLoginUserPermission(String loginName,String domainName , Map userInfo) throws APIException {
		String pwd = "password";
		PasswordConfirmationUtil passwordConfirmationUtil = new PasswordConfirmationUtil();
		String password = (String)userInfo.get("password");
		
		if(password == null){
			throw new APIException(Response.Status.PRECONDITION_FAILED, "GENERIC0003",
					"dc.rest.api_param_missing", pwd);
		}
		boolean isValid = false;
		if(domainName != null && !domainName.equalsIgnoreCase("-")) {
			
			isValid = passwordConfirmationUtil.validateADUser(loginName, domainName, password);
			
		}
		else {
			
			isValid = passwordConfirmationUtil.validateDCUser(loginName, password);
		}
		if(!isValid) {
			throw new APIException("REMOTEDB004");
		}
		
		return Response.ok().build();
	}

}
