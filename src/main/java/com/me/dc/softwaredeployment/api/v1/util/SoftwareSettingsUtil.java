/*
 * Static helpers behind the software deployment settings API cover four areas: the package
 * repository, approval compatibility with SDP, settings-page parameters and package cleanup
 * settings. Network share handling runs in steps. validateShareSettings and the path predicates
 * check input, createShareSettings deletes and re-creates the native share named DCSWRepository on
 * a local folder, and saveShareSettings stores the path, the PACKAGE REPOSITORY credential and the
 * settings XML. HTTP repository relocation is scheduled as a background task by
 * checkAndSaveHTTPStore and reported by getHttpRepositoryModifyStatus and setHTTPSettings; all
 * three read the repo_edit_in_progress system property and the swrepository_temp and
 * swrepository_copy_status parameters. setDeployAnimationReqParams seeds the
 * PKGDEPLOY_ANIMATION_MSG_MAXCOUNT parameter that updateDeployAnimationReqParam parses.
 */
package com.me.dc.softwaredeployment.api.v1.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.ConfigCredentialsHandler;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.swpackage.SWPackageHandler;
import com.adventnet.sym.server.swpackage.SWPublishPkgHandler;
import com.adventnet.sym.server.swpackage.task.SWHttpRepositoryModifyTask;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.adventnet.sym.winaccess.WinAccessProvider;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.framework.start.util.WebServerUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.Response.Status;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class SoftwareSettingsUtil  {

	
	/**
	 * Logger used only by the SDP build compatibility check; every other method writes to logger
	 * below.
	 */
	private static Logger swdistributelog = Logger.getLogger("SWDistributionLogger");
	
	public static SWPublishPkgHandler handler = null;
	
	/**
	 * Minimum SDP build accepted for approval outside MSP setups; a build strictly below it is
	 * incompatible, so exactly 9203 passes.
	 */
	private static final Long SSPSDPCOMPATIBLEBUILDNO  = 9203L;
	
	/**
	 * Threshold used instead of the one above when CustomerInfoUtil reports an MSP setup.
	 */
	private static final Long SSPSDPCOMPATIBLEBUILDNO_MSP  = 9206L;
	
	public static final int COMPUTER = 1; 
	public static final int USER = 2;
	public static final int MAC = 2;
	
	/**
	 * Credential name under which the repository share credential is stored and looked up per
	 * customer; every credential read and write in this class uses it.
	 */
	private static final String PKG_CREDENTIAL = "PACKAGE REPOSITORY";
	
	/**
	 * Share name passed to the native create and delete calls, and the share segment of the UNC
	 * path saveShareSettings builds for a server-hosted share.
	 */
	private static final String DEFAULT_REPOSITORY_NAME = "DCSWRepository";
	
	/**
	 * Value seeded into the PKGDEPLOY_ANIMATION_MSG_MAXCOUNT parameter when it is absent; a
	 * per-user count equal to it still shows the message, because the comparisons use <=.
	 */
	public static final int PKGDEPLOY_ANIMATION_MSG_MAXCOUNT = 5;

    private static Logger logger = Logger.getLogger("SWSettingsLogger");

    /**
     * Writes isSDPBuildCompatible and isAuthKeyAvailable into the given map and returns that same
     * map. A stored SDP_BUILD_NUMBER at or above the threshold decides at once; a stored value
     * below it triggers a live query, so a later SDP upgrade is still detected. Example: MSP
     * threshold 9206, stored 9204, live 9210 gives compatible.
     */
    public static Map sdpBuildNoCompatiblecheck(Map request) {
        // Starts false, so any failure before a decision, including a null live build number,
        // reports incompatible.
        Boolean isSDPBuildCompatible = false;
        // Starts true; if isMSP or isAuthuKeyAvailable throws, the catch still reports the key as
        // available.
        boolean isKeyConfigured = true;

        try {
            Long sspSdCompatibleBuildNumber = CustomerInfoUtil.getInstance().isMSP()?SSPSDPCOMPATIBLEBUILDNO_MSP:SSPSDPCOMPATIBLEBUILDNO;
            isKeyConfigured = SolutionUtil.getInstance().isAuthuKeyAvailable();
            String sdpBuildNumberDB = (String) SolutionUtil.getInstance().getIntegrationParamsValue("SDP_BUILD_NUMBER");
            // No stored build number, so SDP is asked directly; a null reply leaves compatibility
            // false.
            if (sdpBuildNumberDB == null) {
                String sdpBuildNumber = SolutionUtil.getInstance().getBuildNumberFromSDP();
                if (sdpBuildNumber != null) {
                    // A non-numeric reply makes parseLong throw, and the catch then reports the
                    // default values.
                    Long buildno = Long.parseLong(sdpBuildNumber);
                    swdistributelog.log(Level.INFO, "SDP BuildNumber from the API Call:: " + buildno);
                    if (buildno < sspSdCompatibleBuildNumber) {
                        swdistributelog.log(Level.INFO, "SDP BuildNumber is NotCompatible for Approval");
                        isSDPBuildCompatible = false;
                    } else {
                        swdistributelog.log(Level.INFO, "SDP BuildNumber is Compatible for Approval");
                        isSDPBuildCompatible = true;
                    }
                }
            } else if (sdpBuildNumberDB != null) {
                Long buildno = Long.parseLong(sdpBuildNumberDB);
                swdistributelog.log(Level.INFO, "SDP BuildNumber  in the DB: " + buildno);
                // A stored value at or above the threshold is accepted without contacting SDP.
                if (buildno < sspSdCompatibleBuildNumber) {
                    // The stored build is too old, so the live build is fetched; a null or
                    // non-numeric reply makes parseLong throw and the catch reports incompatible.
                    String sdpBuildNumber = SolutionUtil.getInstance().getBuildNumberFromSDP();
                    Long recentbuildNo = Long.parseLong(sdpBuildNumber);
                    if (recentbuildNo < sspSdCompatibleBuildNumber) {
                        swdistributelog.log(Level.INFO, "SDP BuildNumber is NotCompatible for Approval");
                        isSDPBuildCompatible = false;
                    } else {
                        swdistributelog.log(Level.INFO, "SDP BuildNumber is Compatible for Approval");
                        isSDPBuildCompatible = true;
                    }
                } else {
                    swdistributelog.log(Level.INFO, "SDP BuildNumber is Compatible for Approval");
                    isSDPBuildCompatible = true;
                }
            }
            // Both keys are written in the normal path and again in the catch, so callers find
            // them in either outcome.
            request.put("isSDPBuildCompatible", isSDPBuildCompatible);
            request.put("isAuthKeyAvailable", isKeyConfigured);
        } catch (Exception ex) {
            swdistributelog.log(Level.WARNING, "Exception while checking sdp build number compatibility :: ", ex);
            request.put("isSDPBuildCompatible", isSDPBuildCompatible);
            request.put("isAuthKeyAvailable", isKeyConfigured);
        }
        return request;
    }

    /**
     * Returns true when the canonical, lowercased path lies inside or above the installation
     * directory, contains a .. segment, or sits under Program Files, Program Files (x86),
     * ProgramData or Windows on the system drive. Any exception, such as a missing SystemDrive
     * variable, is logged and yields false. Example: SystemDrive C: and input C:\Program Files\App
     * become c:\program files\app\, which starts with c:\program files\.
     */
    public static boolean isRestrictedFolderToCreateShare(String inputPath) {
        try {
            String driveLetter = System.getenv("SystemDrive");
            driveLetter = driveLetter.toLowerCase();
            inputPath = new File(inputPath).getCanonicalPath();
            inputPath = inputPath.toLowerCase();
            // Both slash forms are turned into the platform separator so the prefix tests below
            // compare like with like.
            inputPath = inputPath.replace("/", File.separator);
            inputPath = inputPath.replace("\\", File.separator);
            // The trailing separator makes prefix tests match whole segments: c:\windowsfoo\ does
            // not start with c:\windows\.
            if (!inputPath.endsWith(File.separator)) {
                inputPath = inputPath + File.separator;
            }
            String serverPath = SyMUtil.getInstallationDir().toLowerCase();

            // The second test rejects any ancestor of the installation directory; for example,
            // input C:\ becomes c:\, which is a prefix of an installation directory on drive C.
            if (inputPath.startsWith(serverPath) || serverPath.startsWith(inputPath) || inputPath.contains(File.separator + ".." + File.separator) || inputPath.startsWith(driveLetter + File.separator + "program files" + File.separator) || inputPath.startsWith(driveLetter + File.separator + "program files (x86)" + File.separator) || inputPath.startsWith(driveLetter + File.separator + "programdata" + File.separator) || inputPath.startsWith(driveLetter + File.separator + "windows" + File.separator)) {
                return true;
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while Validating file path", ex);
        }
        return false;
    }

    /**
     * Accepts a drive letter, a colon and at least one more character, e.g. D:\Repo; null and a
     * bare D: are rejected.
     */
    public static boolean isLocalPath(String inputPath) {
        String regex = "^[a-zA-Z]\\:(.)+$";
        if (inputPath != null && inputPath.matches(regex)) {
            return true;
        }
        return false;
    }

    /**
     * Accepts text that starts with two backslashes followed by at least one character, e.g.
     * \\server\share; null and a lone \\ are rejected.
     */
    public static boolean isSharePath(String inputPath) {
        String regex = "^\\\\\\\\(.)+$";
        if (inputPath != null && inputPath.matches(regex)) {
            return true;
        }
        return false;
    }

    /**
     * Hosts the repository share on a local folder of this server. It validates the path, removes
     * any existing share of the same name and creates the new one. When the folder has moved, it
     * copies the old contents across and then deletes the old folder. Returns status 0, and every
     * failure leaves as DCAPIException.
     */
    public static HashMap createShareSettings(Map request, long customerID) throws Exception {
        HashMap returnMap = new HashMap();
        SWPackageHandler pkgHandler = new SWPackageHandler();
        try {
        	String sharePathLocal= (String)request.get("sharePath");
        	String userName=(String)request.get("userName");
        	String password=(String)request.get("password");
            String isPasswordModified="false";
            String localFolderPresent="false";
        	// isCredential is required; a missing key makes toString throw, which is reported as
        	// SW_INTERNAL_ERROR with BAD_REQUEST.
        	Integer isShareLockedVal=Integer.parseInt(request.get("isCredential").toString());
            String oldlocalPath=null;
            logger.log(Level.INFO, "Creating network share for path -> " +sharePathLocal);
            // Path checks run in order: reserved backup directory, then drive-letter form, then
            // restricted folders; the first failing check decides the error.
            if(DCApiFactoryProvider.getDCUtilAccessAPI().isEqualToScheduleBackupDir(sharePathLocal)) {
                logger.log(Level.WARNING, "Given Path is already reserved for Scheduled DB Backup");
                String responseVar = I18N.getMsg("dc.admin.scheduleDBBackup.reserved", new Object[] { I18N.getMsg("dc.conf.nwshare.nw_share") });
                throw new DCAPIException(Status.UNAUTHORIZED,DCAPIErrorCodes.RESERVED_FOR_SCHEDULED_DB_BACKUP,responseVar);
            }
			if (!isLocalPath(sharePathLocal)){
				throw new DCAPIException(Status.UNAUTHORIZED,DCAPIErrorCodes.ACCESS_DENIED,I18N.getMsg("dc.sd.settings.nw_share.provide_local_path"));
			}
			if (isRestrictedFolderToCreateShare(sharePathLocal)) {
				throw new DCAPIException(Status.UNAUTHORIZED,DCAPIErrorCodes.ACCESS_DENIED,I18N.getMsg("dc.sd.settings.nw_share.share_sensitive_folder"));

			}
        	if(userName != null){
                userName = userName.trim();
            }
			// Any supplied password, even an empty one, counts as modified; only a missing
			// password lets the stored one be reused below.
			if(password != null ){
                password = password.trim();
                isPasswordModified="true";
			} 
			boolean isShareLocked = false;
			// Only the value 1 locks the share with credentials; any other number leaves it open.
			if(isShareLockedVal != null && isShareLockedVal.intValue() == 1 ){
				isShareLocked = true;
			}
			logger.log(Level.INFO, "Create Share path credential : "+ isShareLocked);
            DataObject nwSharePathObject = pkgHandler.getSharePathDataObject(customerID);
    		// This first lookup only decides whether a share was created by the server
    		// (IS_SWREPOSITORY_CREATE), not merely recorded.
    		if(nwSharePathObject != null  && !nwSharePathObject.isEmpty()){
				Boolean isCreated = (Boolean) nwSharePathObject.getFirstValue("SWPackageRepository","IS_SWREPOSITORY_CREATE");
				if(isCreated){
                    localFolderPresent="true";
				}	
	        }                
            int noRepository=0;
            if(localFolderPresent != null && localFolderPresent.equals("true")){
                // noRepository starts at -1 here, so the "could not be deleted" message also
                // appears when the second lookup comes back empty.
                noRepository = -1;
                logger.log(Level.INFO, "Create Share path folder is already present..");
                DataObject sharePathObject = pkgHandler.getSharePathDataObject(customerID);
                if(sharePathObject != null && !sharePathObject.isEmpty()){
                	// DCSWRepository is available and parameter to be worked on
                	Boolean oldIsLocked = (Boolean) sharePathObject.getFirstValue("SWPackageRepository","IS_SWREPOSITORY_LOCKED");
                    oldlocalPath = (String) sharePathObject.getFirstValue("SWPackageRepository","SWREPOSITORY_LOCAL_PATH");
                    boolean oldIsLockedBool = (boolean)oldIsLocked;
                    String oldUserName=null;
                    String oldPassword=null;
    				// Old credentials are read only for a locked share so the native delete can
    				// authenticate; when no new password was supplied, the stored one is also
    				// carried into the new share.
    				if(oldIsLockedBool){
    					Properties credentialsProps = ConfigCredentialsHandler.getInstance().getCredential(Long.valueOf(customerID),PKG_CREDENTIAL);
    					if(credentialsProps != null && !credentialsProps.isEmpty()){
    						oldUserName = (String)credentialsProps.get("userName");
    						oldPassword = (String)credentialsProps.get("password");
                            if(isPasswordModified != null && isPasswordModified.equals("false")){
    							password=oldPassword;
                            }
    					}
    				}
                    logger.log(Level.INFO, "Deleting folder : " + oldlocalPath);
                    // Both the delete and the create use DEFAULT_REPOSITORY_NAME, so the existing
                    // share is removed before the new one is made.
                    noRepository = WinAccessProvider.getInstance().nativeDeleteNetworkShare(null,null,DEFAULT_REPOSITORY_NAME,oldlocalPath,oldIsLockedBool,oldUserName,oldPassword);
                }else{
                	// DCSWRepository is available
                	logger.log(Level.INFO, "No details available : trying to delete by passing null");
                    // With no stored details, a delete by name alone is still attempted and its
                    // result is ignored.
                    WinAccessProvider.getInstance().nativeDeleteNetworkShare(null,null,DEFAULT_REPOSITORY_NAME,null,false,null,null);
                }
            }else{
            	// DCSWRepository is not available
            	logger.log(Level.INFO, "No details available : trying to delete by passing null");
                // No server-created share is on record, yet a share by that name may still exist,
                // so a delete by name is attempted and its result ignored.
                WinAccessProvider.getInstance().nativeDeleteNetworkShare(null,null,DEFAULT_REPOSITORY_NAME,null,false,null,null);
            }
            // A failed delete is only logged; creation goes ahead regardless.
            if(noRepository != 0){
                logger.log(Level.INFO, "Existing folder could not be deleted...");
            }
            logger.log(Level.INFO, "Creating folder : "+sharePathLocal);
            // Contents are migrated only when this native call returns 0.
            int errorCode = WinAccessProvider.getInstance().nativeCreateNetworkShare(null,null,DEFAULT_REPOSITORY_NAME,sharePathLocal,isShareLocked,userName,password);
            // Copying happens only when the new path differs from the old one ignoring case and is
            // not inside it. Example: old D:\Repo and new D:\Repo\Sub give index 0 for d:\repo\,
            // so nothing is copied into its own subfolder.
            if(oldlocalPath != null && localFolderPresent != null && localFolderPresent.equals("true") && errorCode == 0
                    && ((sharePathLocal.toLowerCase().indexOf(oldlocalPath.toLowerCase()+"\\") == -1) && !oldlocalPath.equalsIgnoreCase(sharePathLocal))){
                // A restricted old path is left in place and its contents are not copied.
                if(isRestrictedFolderToCreateShare(oldlocalPath)){
                    logger.log(Level.INFO, "old path is sensitive path hence skipping copy");
                }else{
                    logger.log(Level.INFO, "Going to copy foledr");
                    // The old folder is deleted only inside the branch where the copy succeeded.
                    if(ApiFactory.getFileAccessAPI().copyDirectory(oldlocalPath, sharePathLocal)){
                        logger.log(Level.INFO, "Folder contents copied : going to delete old contents");                            
                        ApiFactory.getFileAccessAPI().deleteDirectory(oldlocalPath);
                    }else{
                        logger.log(Level.INFO, "Copying foleder contents failed...");
                    }
                }
            }
            returnMap.put("status", 0);
            logger.log(Level.INFO, "New network path has been created successfully...");
        }catch(DCAPIException ex){
        	 // A reserved-path error is rebuilt with a fresh localized message; other API errors
        	 // pass through unchanged.
        	 if( ex.getErrorCode() == DCAPIErrorCodes.RESERVED_FOR_SCHEDULED_DB_BACKUP) {
        		 String responseVar = I18N.getMsg("dc.admin.scheduleDBBackup.reserved", new Object[] { I18N.getMsg("dc.conf.nwshare.nw_share") });
                 throw new DCAPIException(Status.UNAUTHORIZED,DCAPIErrorCodes.RESERVED_FOR_SCHEDULED_DB_BACKUP,responseVar);
        	 }
        	 throw ex;
        }catch (SyMException e) {
            logger.log(Level.WARNING, "SyMException while try to access the share path ", e);
            throw new DCAPIException(Status.UNAUTHORIZED,DCAPIErrorCodes.ACCESS_DENIED,e.getMessage());
        } catch (Exception e) {
        	logger.log(Level.WARNING, "Error occurred in createShareFolder", e);
        	throw new DCAPIException(Status.BAD_REQUEST,DCAPIErrorCodes.SW_INTERNAL_ERROR, e.getMessage());
        }
        return returnMap;
    }

    
    /**
     * Checks that a UNC path is reachable with the request credentials or the stored password, and
     * returns a map whose status is "success" on access. Known failures throw ACCESS_DENIED (401),
     * PATH_NOT_FOUND (404) or RESERVED_FOR_SCHEDULED_DB_BACKUP (401). An unrecognised native
     * return code leaves the generic error text as status without throwing.
     */
    public static HashMap validateShareSettings(Map request, long customerID) throws Exception {
        HashMap returnMap = new HashMap();
        String returnVal="";
        try{
        	// returnVal starts as the generic error text, and every later path that reuses it
        	// reports that message.
        	returnVal = I18N.getMsg("dc.sd.settings.nw_share.error_validating_share");
        	String isLockedString= (String) request.get("credentials");
            String pathVal= (String)request.get("sharePath");
			String userName = (String)request.get("userName");
			String password = (String)request.get("password");
            // isPwdUpdated is read as a string; only the exact value "false" lets the stored
            // password replace the request one.
            String isPasswordModified = (String) request.get("isPwdUpdated");
            // A null sharePath fails here with a NullPointerException, which the outer catch
            // reports as SW_INTERNAL_ERROR.
            logger.log(Level.INFO, "Validating network share path {0} :: Password modified status - {1}", new Object[]{maskNetworkPathForLogs(pathVal), isPasswordModified});
			// If a double quote appears anywhere, the first and last characters are dropped, which
			// removes quotes wrapped around the whole path.
			if(pathVal.indexOf("\"") != -1){				
				pathVal=pathVal.substring(1,pathVal.length()-1);				
			}
			if(DCApiFactoryProvider.getDCUtilAccessAPI().isEqualToScheduleBackupDir(pathVal)) {
				logger.log(Level.WARNING, "Given Path is already reserved for Scheduled DB Backup");
				returnVal = I18N.getMsg("dc.admin.scheduleDBBackup.reserved", new Object[] { I18N.getMsg("dc.conf.nwshare.nw_share") });
                throw new DCAPIException(Status.UNAUTHORIZED,DCAPIErrorCodes.RESERVED_FOR_SCHEDULED_DB_BACKUP,returnVal);
            }
            if (!isSharePath(pathVal)){
				throw new DCAPIException(Status.UNAUTHORIZED,DCAPIErrorCodes.ACCESS_DENIED,I18N.getMsg("dc.sd.settings.nw_share.provide_share_path"));
            }
			boolean isLocked = Boolean.FALSE;
			// Credentials are applied only when credentials is exactly the string "true".
			if(isLockedString != null && isLockedString.equals("true")) {
                isLocked = Boolean.TRUE;
			}
			
			// The stored password is used only when a credential exists and the client reports it
			// unedited; userName always comes from the request.
			Properties credentialsProps = ConfigCredentialsHandler.getInstance().getCredential(Long.valueOf(customerID),PKG_CREDENTIAL);
				if(credentialsProps != null && !credentialsProps.isEmpty()){
					if(isPasswordModified != null && isPasswordModified.equals("false")){
						password = (String) credentialsProps.get("password");
                    }
                }
			try{
	            // A return code of 1 becomes "success", 0 becomes ACCESS_DENIED and 2 becomes
	            // PATH_NOT_FOUND; any other value leaves returnVal as the generic message.
	            int validInt=WinAccessProvider.getInstance().checkShareAccessibility(userName,password,pathVal,isLocked,false);
	            logger.log(Level.INFO, "Share path validation return code : " + validInt);
	            if(1 == validInt){
	            	returnVal="success";
	            }if(0 == validInt){
	            	returnVal=I18N.getMsg("dc.sd.settings.nw_share.share_no_access");
	            	throw new DCAPIException(Status.UNAUTHORIZED,DCAPIErrorCodes.ACCESS_DENIED,returnVal);                            
	            }else if(2 == validInt){
	            	returnVal=I18N.getMsg("dc.sd.settings.nw_share.share_does_not_exist");
	            	throw new DCAPIException(Status.NOT_FOUND,DCAPIErrorCodes.PATH_NOT_FOUND,returnVal);                            
	            }
			}catch(DCAPIException ex){
				if( ex.getErrorCode() == DCAPIErrorCodes.ACCESS_DENIED){
					throw new DCAPIException(Status.UNAUTHORIZED,DCAPIErrorCodes.ACCESS_DENIED,ex.getErrorMsg());
	            }
				if( ex.getErrorCode() == DCAPIErrorCodes.PATH_NOT_FOUND){
					throw new DCAPIException(Status.NOT_FOUND,DCAPIErrorCodes.PATH_NOT_FOUND,ex.getErrorMsg());
	            }
	        }
			catch (SyMException ex) {
            	// SyMException code 53 becomes PATH_NOT_FOUND; with other codes the exception is
            	// absorbed and the method goes on to return the current returnVal.
            	if(ex.getErrorCode()==53){
            		 returnVal=I18N.getMsg("dc.sd.settings.nw_path_not_found");
            		 throw new DCAPIException(Status.NOT_FOUND,DCAPIErrorCodes.PATH_NOT_FOUND,returnVal);  
		        }
		    }catch (Exception ex) {
		    	logger.log(Level.WARNING, "Exception in validateShare with checkShareAccessibility...."+ex.getMessage());
		    	throw ex;
		    }
			returnMap.put("status",returnVal);	
        }catch(DCAPIException ex){
        	if( ex.getErrorCode() == DCAPIErrorCodes.RESERVED_FOR_SCHEDULED_DB_BACKUP){
        		throw new DCAPIException(Status.UNAUTHORIZED,DCAPIErrorCodes.RESERVED_FOR_SCHEDULED_DB_BACKUP,ex.getErrorMsg());
        	}
        	if( ex.getErrorCode() == DCAPIErrorCodes.ACCESS_DENIED){
				throw new DCAPIException(Status.UNAUTHORIZED,DCAPIErrorCodes.ACCESS_DENIED,ex.getErrorMsg());
            }
			if( ex.getErrorCode() == DCAPIErrorCodes.PATH_NOT_FOUND){
				throw new DCAPIException(Status.NOT_FOUND,DCAPIErrorCodes.PATH_NOT_FOUND,ex.getErrorMsg());
            }
			throw new DCAPIException(Status.BAD_REQUEST, DCAPIErrorCodes.SW_INTERNAL_ERROR, returnVal);   
        }
		catch (SyMException e) {
			logger.log(Level.WARNING, "IO Exception Invalid Argument",e.getMessage());
        	 throw new DCAPIException(Status.BAD_REQUEST, DCAPIErrorCodes.SW_INTERNAL_ERROR, returnVal);   
        }catch (IOException e) {
        	logger.log(Level.WARNING, "IO Exception Invalid Argument",e.getMessage());
       	 throw new DCAPIException(Status.UNAUTHORIZED, DCAPIErrorCodes.SW_INTERNAL_ERROR, returnVal);   
       }
        catch (Exception e) {
            logger.log(Level.WARNING, "Error occurred in validatig the Share",e.getMessage());            
            throw new DCAPIException(Status.UNAUTHORIZED, DCAPIErrorCodes.SW_INTERNAL_ERROR, e.getMessage());
        }
        return returnMap;
    }
    
    /**
     * Persists the repository location for a customer. It validates the path against createShare
     * and, when credentials are given, stores or updates the PACKAGE REPOSITORY credential. It
     * then saves the path, regenerates the settings XML, hides the not-configured message and
     * records an event. Each catch and the success path set REMARKS, and finally writes them to
     * the security one-line log.
     */
    public static HashMap saveShareSettings(Map request, long customerID, String dcUserName) throws Exception {
        HashMap shareStatus=new HashMap();
        JSONObject oneLineLogData = new JSONObject();
        String loggerAction = "Network_Share_Save";
        try{
        	SWPackageUtil.getInstance().setSDOneLineLoggerProps(loggerAction, oneLineLogData, request);
            Boolean isLocked=Boolean.FALSE;
            Boolean isCreated=Boolean.FALSE;
            
            // isCredential must be a String; any other type fails the cast and is reported as
            // SW_INTERNAL_ERROR.
            Integer isCredentialsGiven = Integer.parseInt((String)request.get("isCredential"));
            // createShare defaults to 1 (an existing UNC share) and is read from the request only
            // when isSAS is false; 0 means the server hosts the share on a local folder.
            Integer createShare=1;
        	if(!CustomerInfoUtil.isSAS){
        		createShare=Integer.parseInt(request.get("createShare").toString());
        	}
            String sharePath = (String)request.get("sharePath");
            String userName = (String)request.get("userName");
            String password = (String)request.get("password");
            logger.log(Level.INFO, "Into Save Network share settings with path {0}", maskNetworkPathForLogs(sharePath));
        	// For createShare 0 the path must be a drive-letter path outside restricted folders;
        	// otherwise it must be a UNC path.
        	if (createShare==0) { 
        		if (!isLocalPath(sharePath)) {
        			throw new DCAPIException(Status.UNAUTHORIZED, DCAPIErrorCodes.ACCESS_DENIED, I18N.getMsg("dc.sd.settings.nw_share.provide_local_path"));
                }
				if (isRestrictedFolderToCreateShare(sharePath)) {
					throw new DCAPIException(Status.UNAUTHORIZED, DCAPIErrorCodes.ACCESS_DENIED,I18N.getMsg("dc.sd.settings.nw_share.share_sensitive_folder"));
				}
            } else if(!isSharePath(sharePath)) {
				throw new DCAPIException(Status.UNAUTHORIZED, DCAPIErrorCodes.ACCESS_DENIED, I18N.getMsg("dc.sd.settings.nw_share.provide_share_path"));
			}
        	// An IOException from the reserved-path check is rewrapped so the IOException catch
        	// below maps it by message.
        	try {
	            if(DCApiFactoryProvider.getDCUtilAccessAPI().isEqualToScheduleBackupDir(sharePath)) {
	            	logger.log(Level.WARNING, "Given Path is already reserved for Scheduled DB Backup");
	            	String responseText = I18N.getMsg("dc.admin.scheduleDBBackup.reserved", new Object[] { I18N.getMsg("dc.conf.nwshare.nw_share") });
	            	throw new DCAPIException(Status.UNAUTHORIZED,DCAPIErrorCodes.RESERVED_FOR_SCHEDULED_DB_BACKUP,responseText);
	            }
        	}catch(IOException ex) {
        		throw new IOException(ex);
        	}
        	Long credentialId = null;
        	String credentialUUID = null;
            // The existing credential row is fetched first because an omitted password is
            // recovered from it.
            DataObject dataObj = ConfigCredentialsHandler.getInstance().getCredentialDataObject(Long.valueOf(customerID),PKG_CREDENTIAL);
            // Only isCredential 1 touches credentials; otherwise credentialId and credentialUUID
            // stay null and the path is saved unlocked.
            if(isCredentialsGiven == 1){
                isLocked=Boolean.TRUE;
				Properties credentilaProps = new Properties();
                credentilaProps.put("customerId",customerID);
                credentilaProps.put("userName",userName);
				// A null password means keep the stored one: the encrypted PASSWORD column is read
				// and decrypted before it is saved again with the new user name.
				if(password == null) {
					password = dataObj.getFirstValue("DCConfigCredentials", "PASSWORD").toString();
					password = ApiFactoryProvider.getCryptoAPI().decrypt(password, 9);
				}
                credentilaProps.put("password",password);
                credentilaProps.put("credentialName",PKG_CREDENTIAL);
                credentilaProps.put("credentialDescription","Network share containing files to install");
                dataObj = ConfigCredentialsHandler.getInstance().addModifyCredentials(credentilaProps, dataObj);
                credentialId = (Long) dataObj.getFirstValue("DCConfigCredentials", "CREDENTIAL_ID");
				credentialUUID = (String) dataObj.getFirstValue("DCConfigCredentials", "CREDENTIAL_UUID");
                logger.log(Level.INFO, "Network share settings updating with credential....");
            }
    		String localPath="--";
        	// For a server-hosted share the requested folder moves to localPath, and sharePath is
        	// rebuilt from the server name, e.g. SRV01 gives \\SRV01\DCSWRepository\. For a UNC
        	// share localPath stays "--".
        	if(createShare==0){
        		isCreated= Boolean.TRUE;
        		localPath=sharePath;
    			sharePath="\\\\"+ApiFactoryProvider.getUtilAccessAPI().getServerName()+"\\"+DEFAULT_REPOSITORY_NAME+"\\";
        	}
            SWPackageHandler swHandler = new SWPackageHandler();
            // The DataObject returned by the save feeds XML generation, so saving must come before
            // generateSWSettingsXML.
            DataObject settingsData = swHandler.saveSharePath(customerID, sharePath, credentialId, credentialUUID, isLocked, isCreated,localPath);
			swHandler.generateSWSettingsXML(customerID, settingsData);
			MessageProvider.getInstance().hideMessage("REPOSITORY_NOT_CONFIGURED", Long.valueOf(customerID));
            shareStatus.put("status",0);
            Properties props = new Properties();
            props.put("LOGIN_NAME", dcUserName);
            props.put("CUSTOMER_ID", customerID);
            // The event receives sharePath after the rewrite above, so a server-hosted share is
            // recorded in its UNC form.
            SWPackageUtil.getInstance().addSWEventEntry("dc.sd.settings.nw_repository.sw_location_changed", new Object[]{sharePath}, 602, props);
			
            logger.log(Level.INFO, "#### Network share settings updated successfully ####");
        	oneLineLogData.put("REMARKS", "SUCCESS");
        }catch (IOException ex) {
        	oneLineLogData.put("REMARKS", "Failed due to : " + ex.getMessage());
            // An IOException whose message contains "Invalid argument" maps to INVALID_ARGUMENT;
            // any other IO failure becomes an internal error.
            if(ex.getMessage().contains("Invalid argument")){
        		logger.log(Level.WARNING, "Network share settings failed with Invalid Argument.. ",ex);
        		throw new DCAPIException(Status.UNAUTHORIZED, DCAPIErrorCodes.INVALID_ARGUMENT, "Invalid Argument");
        	}else{
        		throw new DCAPIException(Status.BAD_REQUEST, DCAPIErrorCodes.SW_INTERNAL_ERROR, "Exception has occurred in saveSoftwareSettingsPage.");
        	}
        }catch (DCAPIException ex) {
        	oneLineLogData.put("REMARKS", "Failed due to : " + ex.getMessage());
        	// As in the other share methods, a reserved-path error is rebuilt with a fresh
        	// localized message while other API errors are rethrown as they are.
        	if(ex.getErrorCode() == DCAPIErrorCodes.RESERVED_FOR_SCHEDULED_DB_BACKUP){
        		String responseText = I18N.getMsg("dc.admin.scheduleDBBackup.reserved", new Object[] { I18N.getMsg("dc.conf.nwshare.nw_share") });
        		throw new DCAPIException(Status.UNAUTHORIZED,DCAPIErrorCodes.RESERVED_FOR_SCHEDULED_DB_BACKUP,responseText);
        	}
        	throw ex;
        }catch (Exception e) {
            logger.log(Level.WARNING, "Exception has occurred in saveSoftwareSettingsPage", e);
            shareStatus.put("status",-1);
            oneLineLogData.put("REMARKS", "Failed due to : " + e.getMessage());
            throw new DCAPIException(Status.BAD_REQUEST, DCAPIErrorCodes.SW_INTERNAL_ERROR, "Exception has occurred in saveSoftwareSettingsPage.");
        }finally{
        	//add one-line logger
        	SecurityOneLineLogger.log("Software_Deploy", loggerAction, oneLineLogData, Level.INFO);
        }
        return shareStatus;
    }

    /**
     * Keeps the server name and the last path segment of a UNC path, puts ***** between them and
     * ignores one trailing backslash. Example: \\srv\share\pkgs\app gives group 2 srv and group 5
     * app, so the result is \\srv*****app. A bare \\srv gives \\srv*****. Non-UNC input is
     * returned unchanged, and null throws at endsWith.
     */
    public static String maskNetworkPathForLogs(String networkPath) {
        networkPath = networkPath.endsWith("\\") ? networkPath.substring(0, networkPath.length() - 1) : networkPath;
        Pattern sharePathPattern = Pattern.compile("^\\\\\\\\(([^\\\\\\n]+))(([^\\n]*\\\\([^\\n]*)$)|$)");
        Matcher matcher = sharePathPattern.matcher(networkPath);
        if(matcher.find()) {
            String serverName = matcher.group(2);
            // Group 5 is null when only the server name is present, because the $ alternative
            // matched instead of the segment branch.
            String lastDir = matcher.group(5) == null ? "" : matcher.group(5);
            return "\\\\" + serverName + "*****" + lastDir;
        }

        return networkPath;
    }

    /**
     * Validates a new HTTP repository directory and, if valid, schedules
     * SWHttpRepositoryModifyTask asynchronously. The map carries inProgress true when the task is
     * scheduled, or status "error" with a message. Exceptions in the body become an error map
     * instead of being thrown, and finally writes the outcome to the security one-line log.
     */
    public static HashMap checkAndSaveHTTPStore(Map request) throws Exception {
        HashMap returnMap = new HashMap();
    	JSONObject oneLineLogData = new JSONObject();
    	String loggerAction = "HTTP_Repo_Save";
        try {
        	SWPackageUtil.getInstance().setSDOneLineLoggerProps(loggerAction, oneLineLogData, request);
            String location = request.get("location").toString();
            location= location.trim();
            // The location is canonicalised first, so the reserved-path check and the task both
            // see the resolved path.
            location=new File(location).getCanonicalPath();
            
            // repo_edit_in_progress is a JVM system property, so this guard sees only edits
            // started in this server process.
            String storeChangeStatus = System.getProperty("repo_edit_in_progress");
            if(storeChangeStatus != null && storeChangeStatus.equalsIgnoreCase("true")){
                logger.log(Level.WARNING, "The HTTP Repository modification is in progress so cannot modify again");
                returnMap.put("status", "error");
                returnMap.put("message", "The HTTP Repository modification is in progress so cannot modify again");
            	oneLineLogData.put("REMARKS", "The HTTP Repository modification is in progress so cannot modify again");
                return returnMap;
            }
            // A previous successful copy with swrepository_temp still set blocks another change
            // until those parameters change.
            String swRepositoryTemp = SyMUtil.getSyMParameter("swrepository_temp");
            String swRepositoryCopyStatus = SyMUtil.getSyMParameter("swrepository_copy_status");
            if(swRepositoryCopyStatus!= null && swRepositoryCopyStatus.equalsIgnoreCase("success") && swRepositoryTemp!= null){
                logger.log(Level.WARNING, "The HTTP Repository is already changed so cannot be modified again");
                returnMap.put("status", "error");
                returnMap.put("message", "The HTTP Repository is already changed so cannot be modified again");
            	oneLineLogData.put("REMARKS", "The HTTP Repository is already changed so cannot be modified again");
	            return returnMap;
            }
            if(DCApiFactoryProvider.getDCUtilAccessAPI().isEqualToScheduleBackupDir(location)) {
            	logger.log(Level.WARNING, "Given Path is already reserved for Scheduled DB Backup");
            	returnMap.put("status", "error");
                returnMap.put("message", I18N.getMsg("dc.admin.scheduleDBBackup.reserved", new Object[] { I18N.getMsg("dc.sd.settings.http_repository") }));
            	oneLineLogData.put("REMARKS", I18N.getMsg("dc.admin.scheduleDBBackup.reserved", new Object[] { I18N.getMsg("dc.sd.settings.http_repository") }));
                return returnMap;
            }
            logger.log(Level.INFO,"*******   EDIT HTTP STORE LOCATION *******");
            returnMap = SWHttpRepositoryModifyTask.validateLocation(location);
            // status is removed on success, so the reply holds whatever else validateLocation
            // returned, plus inProgress.
            if(returnMap.get("status").toString().equalsIgnoreCase("success")){
                returnMap.remove("status");
                HashMap taskInfoMap = new HashMap();
                taskInfoMap.put("taskName", "ModifyHttpRepository");
                // The scheduler time is now, so the task starts in the background at once;
                // getHttpRepositoryModifyStatus later reports on it from the same flags.
                taskInfoMap.put("schedulerTime", System.currentTimeMillis());
                Properties taskProps = new Properties();
                taskProps.put("location",location);
                taskProps.put("LOGIN_NAME", request.get("LOGIN_NAME"));
                ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.adventnet.sym.server.swpackage.task.SWHttpRepositoryModifyTask",taskInfoMap, taskProps);
                returnMap.put("inProgress", true);
            	oneLineLogData.put("REMARKS", "SUCCESS");
            }else{
            	oneLineLogData.put("REMARKS", (String)returnMap.get("message"));
            }
        } catch (Exception e) {
        	oneLineLogData.put("REMARKS", "Failed due to : " + e.getMessage());
            returnMap.put("status", "error");
            returnMap.put("message", "Internal Error : Error while validating the location");
            return returnMap;
        }finally{
        	//add one-line logger
        	SecurityOneLineLogger.log("Software_Deploy", loggerAction, oneLineLogData, Level.INFO);
        }
        return returnMap;
    }

    /**
     * Reports the relocation state from the flags checkAndSaveHTTPStore guards on, in priority
     * order: in progress, then success (copy status success with a temp location recorded), then
     * failure. The map is empty when none of these holds.
     */
    public static HashMap getHttpRepositoryModifyStatus() {
        HashMap returnMap = new HashMap();
        // Here the property counts only if it equals "true" ignoring case, whereas setHTTPSettings
        // treats any non-null value as in progress.
        String storeChangeStatus = System.getProperty("repo_edit_in_progress");
        if(storeChangeStatus != null && storeChangeStatus.equalsIgnoreCase("true")){
            returnMap.put("inProgress", true);
            return returnMap;
        }
        String swRepositoryTemp = SyMUtil.getSyMParameter("swrepository_temp");
        String swRepositoryCopyStatus = SyMUtil.getSyMParameter("swrepository_copy_status");
        if(swRepositoryCopyStatus!= null && swRepositoryCopyStatus.equalsIgnoreCase("success") && swRepositoryTemp!= null){
            returnMap.put("status", "success");
            return returnMap;
        }
        if(swRepositoryCopyStatus!= null && swRepositoryCopyStatus.equalsIgnoreCase("failure")){
            returnMap.put("status", "error");
            returnMap.put("message", "Internal Error : Error while copying the file to location");
        }
        return returnMap;
    }


    /**
     * Fills the request map for the settings page. It adds HTTP repository state (non-SAS only),
     * the stored share path and whether the server created it, and whether credentials are
     * present. When no share is stored, it suggests a default local folder instead. A null or
     * empty request is replaced by a new map, and exceptions are logged while the partly filled
     * map is returned.
     */
    public static Map showSoftwareSettingsPage(Map request, Long customerID, boolean isAdmin) {
        if (request == null || request.isEmpty()) {
            request = new HashMap();
        }
        SWPackageHandler pkgHandler = new SWPackageHandler();
        InputStreamReader inStreamReader = null;
        BufferedReader stdInput = null;
        try {
            // innerTab defaults to nw_share; setHTTPSettings may switch it to http_repo when
            // swrepository_temp is set.
            request.put("innerTab", "nw_share");
            if (!CustomerInfoUtil.isSAS()) {
                request.putAll(setHTTPSettings(request));
            }
            // isCredentialsGiven starts at 0 and becomes 1 only when a locked share has stored
            // credentials.
            request.put("isCredentialsGiven", 0);
            DataObject sharePathObject = pkgHandler.getSharePathDataObject(customerID);
            if (sharePathObject != null && !sharePathObject.isEmpty()) {
                Boolean isCreated = (Boolean) sharePathObject.getFirstValue("SWPackageRepository", "IS_SWREPOSITORY_CREATE");
                Boolean isLocked = (Boolean) sharePathObject.getFirstValue("SWPackageRepository", "IS_SWREPOSITORY_LOCKED");
                String sharePath = (String) sharePathObject.getFirstValue("SWPackageRepository", "SWREPOSITORY_NW_PATH");
                String localPath = (String) sharePathObject.getFirstValue("SWPackageRepository", "SWREPOSITORY_LOCAL_PATH");
                String baseSharePath = sharePath;
                // baseShare is the network path without one trailing backslash, e.g. \\srv\repo\
                // becomes \\srv\repo.
                if (baseSharePath.endsWith("\\")) {
                    char[] chars = sharePath.toCharArray();
                    int lengthChar = chars.length;
                    baseSharePath = String.copyValueOf(chars, 0, lengthChar - 1);
                }
                request.put("nwShare", sharePath);
                request.put("baseShare", baseSharePath);
                // For a server-created share, nwShare is overwritten with the local folder.
                // createdShare uses 0 for a server-created share and 1 for an existing UNC share,
                // matching the createShare values saveShareSettings reads.
                if (isCreated) {
                    request.put("createdShare", 0);
                    request.put("nwShare", localPath);
                    request.put("localFolderPresent", "true");
                } else {
                    request.put("createdShare", 1);
                }
                if (isLocked) {
                    Properties credentialsProps = ConfigCredentialsHandler.getInstance().getCredential(customerID, PKG_CREDENTIAL);
                    if (credentialsProps != null && !credentialsProps.isEmpty()) {
                        Boolean isPwdAvail = Boolean.FALSE;
                        String userName = (String) credentialsProps.get("userName");
                        String password = (String) credentialsProps.get("password");
                        request.put("userName", userName);
                        // Only whether a non-empty password exists is put into the map, never the
                        // password itself.
                        if (password != null && !password.equals("")) {
                            isPwdAvail = true;
                        }
                        request.put("isPasswordAvailable", isPwdAvail);
                        request.put("isCredentialsGiven", 1);
                        request.put("credentialId", credentialsProps.get("credentialId"));
                    }
                }
                // isShareConfigured is set only outside MSP setups and only when a share record
                // exists.
                if (!(CustomerInfoUtil.getInstance().isMSP())) {
                    request.put("isShareConfigured", Boolean.TRUE);
                }
            } else {
                if (!CustomerInfoUtil.getInstance().isMSPorSAS()) {
                    // The system drive is read by running cmd to echo %systemdrive%; an empty
                    // reply gives a suggested path that starts with a backslash.
                    ProcessBuilder builder = new ProcessBuilder("cmd", "/c", "echo", "%systemdrive%");
                    Process p = builder.start();
                    inStreamReader = new InputStreamReader(p.getInputStream());
                    stdInput = new BufferedReader(inStreamReader);
                    String s = stdInput.readLine();
                    if (s != null) {
                        s = s.trim();
                    } else {
                        s = "";
                    }
                    String env = s + "\\EndpointCentral\\SoftwareRepository";
                    // OEM-migrated builds suggest a different folder name under the same drive.
                    if (SyMUtil.isOEMMigratedBuild()) {
                        env = s + "\\Zmonit\\SoftwareRepository";
                    }
                    request.put("nwShare", env);
                    request.put("createdShare", 0);
                    request.put("isPasswordAvailable", Boolean.FALSE);
                }
            }
        } catch (Exception e) {
        	logger.log(Level.WARNING, "Exception has occured in showSoftwareSettingsPage", e);

        } finally {
            // The readers are closed in finally so the process output stream is released even when
            // reading throws.
            try {
                if (inStreamReader != null) {
                    inStreamReader.close();
                }
                if (stdInput != null) {
                    stdInput.close();
                }
            } catch (IOException ex) {
                logger.log(Level.SEVERE, null, ex);
            }
        }
        return request;
    }

    /**
     * When swrepository_temp is set, it reports the current base directory as SWStoreChange, opens
     * the http_repo tab, shows the temp value as the location and unhides SWD_REPO_CHANGED;
     * otherwise it hides that message. The map passed in is updated and returned.
     */
    private static Map setHTTPSettings(Map request) {
        try {
            String oldStore =SyMUtil.getSyMParameter("swrepository_temp");
            String currentHTTPLoc= SWPackageUtil.getInstance().getSWRepositoryBaseDir();
            if(oldStore!= null){
                request.put("SWStoreChange", currentHTTPLoc);
                request.put("innerTab", "http_repo");
                currentHTTPLoc=oldStore;
                MessageProvider.getInstance().unhideMessage("SWD_REPO_CHANGED");
            }else{
                MessageProvider.getInstance().hideMessage("SWD_REPO_CHANGED");
            }
            String storeChangeStatus = System.getProperty("repo_edit_in_progress");
            if(storeChangeStatus != null){
                request.put("repo_edit_in_progress",true);
            }
            // Canonicalisation can throw IOException, and a null location makes the File
            // constructor throw; both are logged and leave current_http_location unset.
            currentHTTPLoc=new File(currentHTTPLoc).getCanonicalPath();
            request.put("current_http_location",currentHTTPLoc);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to set HTTP Settings ", e);
        }
        return request;
    }

	/**
	 * Builds per-user flags for the package page. It covers the download alert preference (default
	 * "true"), whether swrepository_temp is set, and share reachability, adding the URL-encoded
	 * repository location when the share is unreachable. It also adds the deploy-animation
	 * highlight and whether to show the share-configuration link. An exception stops filling and
	 * returns what was added so far.
	 */
	public static Map getSoftwareRepoParams(Long userId){
		
		HashMap returnMap = new HashMap();;
		String swRepoAccessStatus = "swrepository_access_status";
        String swRepoLocation = "swrepository.loc";

 		try {
            String showDownloadAlert = SyMUtil.getUserParameter(userId, "show_download_alert");
            returnMap.put("showDownloadAlert", (showDownloadAlert == null) ? "true" : showDownloadAlert);
            String swRepositoryTemp= SyMUtil.getSyMParameter("swrepository_temp");
            if(swRepositoryTemp != null){
                returnMap.put("isHTTPChanged", true);
            } else {
                returnMap.put("isHTTPChanged", false);
            }
            Properties shareAccess = WebServerUtil.getRepositoriesAccessStatus();
            // A missing access-status property parses as false, so the share is treated as
            // unreachable.
            Boolean swStatus = Boolean.valueOf(shareAccess.getProperty(swRepoAccessStatus));
            returnMap.put("isShareReachable", swStatus);
            Properties wsProps = WebServerUtil.getWebServerSettings();
            String swPathVal = "";
            if(!swStatus){
                // The location is filled only when the share is unreachable; forward slashes
                // become backslashes before URL encoding, so //srv/repo is sent as
                // %5C%5Csrv%5Crepo.
                swPathVal =wsProps.getProperty(swRepoLocation).replace("/","\\");
            }
            returnMap.put("shareLocation", URLEncoder.encode(swPathVal, "UTF-8"));
            setDeployAnimationReqParams(userId, returnMap);
            // MSP setups get sharedPathLink "false" in every case; other setups get "true" only
            // when no share path is stored.
            String skip="false";
            if(CustomerInfoUtil.getInstance().isMSP()){
				skip="true";
			}
			if(!new SWPackageHandler().isSharePathPresent() && (skip==null ||!skip.equals("true"))){
				returnMap.put("sharedPathLink", "true");
			}else{
				returnMap.put("sharedPathLink", "false");
			}            
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in adding request params ", e);
        }
 		
 		return returnMap;
	}
	
	/**
	 * Asks the native layer for a folder's size and counts, using the stored credential only when
	 * isLocked is true. It formats the size in MB and picks a styleSelect band. Returns null when
	 * the native call gives nothing or any step fails.
	 */
	public static Map getPathProperties(Long customerID, String pathValue, boolean isLocked){
		Map map=null;
		try{
			logger.log(Level.INFO, "Inside getPathProperties...");
			String userName=null;
			String password=null;

			Properties credentialsProps = ConfigCredentialsHandler.getInstance().getCredential(customerID,PKG_CREDENTIAL);
			if(credentialsProps != null && !credentialsProps.isEmpty()){
				if(isLocked){
					userName = (String)credentialsProps.get("userName");
					password = (String)credentialsProps.get("password");
					logger.log(Level.INFO, "credentials for share obtained...");
				}
			}

			Hashtable hash=WinAccessProvider.getInstance().nativeGetFolderDetails(null,userName,password,pathValue);
			if(hash != null && !hash.isEmpty()){
				logger.log(Level.INFO, "Data retrived from native : "+hash);
				// Commas are removed and only the digits are kept, so "1,234,567 bytes" becomes
				// 1234567; a value without digits makes parseLong fail and the method return null.
				String folderSize = ((String)hash.get("Foldersize")).replaceAll(",","");
				Pattern numberPattern = Pattern.compile("\\d+");
		        Matcher match = numberPattern.matcher(folderSize);
		        StringBuilder strBuilder = new StringBuilder();
		        while (match.find()) {
		            strBuilder.append(match.group());
		        }
		        String subfolderCount=(String)hash.get("SubFolderCount");
		        String totalFileCount=(String)hash.get("TotalFilesCount");
		        long folderSizeBytes = Long.parseLong(strBuilder.toString());
		        // The whole-MB value picks the band, while the display uses the float rounded to
		        // two decimals. Example: 5,242,880 bytes is 5 MB, shown as 5.0 MB with style 0.
		        // Over 300 MB gives style 1 and over 800 MB gives style 2. Under 1 MB shows the
		        // localized less-than-1-MB text instead.
		        long folderSizeMB = ((folderSizeBytes/1024)/1024);		        
		        String styleSelect="0"; 
		        float folderSizeMBFloat= ((folderSizeBytes / 1024f) / 1024f)*100;
				 folderSizeMBFloat=Math.round(folderSizeMBFloat) / 100f;
		        String sizeString=" "+folderSizeMBFloat+" MB ";
		        if(folderSizeMB < 1){
		        	sizeString=" "+I18N.getMsg("dc.sd.settings.nw_share.less_than_MB",new Object[]{1})+" ";
		        }else if(folderSizeMB > 800){
		        	styleSelect="2";
		        }else if(folderSizeMB > 300){
		        	styleSelect="1";
		        }
		        map=new HashMap();
		        map.put("Foldersize",sizeString);
		        map.put("SubFolderCount",subfolderCount);
		        map.put("TotalFilesCount",totalFileCount);
		        map.put("styleSelect",styleSelect);

			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception in getPathProperties...",e);
		}
		return map;

	}
    /**
     * Sets highlightMsg to "true" in two cases: checkPkgCreatedByUserID returns below 2 and the
     * user was never counted, or the user's count is at most the maximum. Otherwise it sets
     * "false". Example with maximum 5: a count of 5 gives true, 6 gives false. It seeds the
     * maximum on first use so the parse below has a value.
     */
    public static void setDeployAnimationReqParams(Long userId, Map returnMap) {
        try {
            String animHandlingMaxCount = SyMUtil.getSyMParameter("PKGDEPLOY_ANIMATION_MSG_MAXCOUNT");
            if (animHandlingMaxCount == null) {
                SyMUtil.updateSyMParameter("PKGDEPLOY_ANIMATION_MSG_MAXCOUNT", String.valueOf(PKGDEPLOY_ANIMATION_MSG_MAXCOUNT));
            }
            int pkgCreatedByUser = SWPackageUtil.getInstance().checkPkgCreatedByUserID(userId);
            String deployAnimationMsgShownCount = SyMUtil.getUserParameter(userId, "SWPkg_Animation_Msg_Count");
            int animationHandlingMaxCount = Integer.parseInt(SyMUtil.getSyMParameter("PKGDEPLOY_ANIMATION_MSG_MAXCOUNT"));
            Integer count = 1;
            if (pkgCreatedByUser < 2 && deployAnimationMsgShownCount == null) {
                returnMap.put("highlightMsg", "true");
            } else if (deployAnimationMsgShownCount != null && (Integer.parseInt(deployAnimationMsgShownCount) <= animationHandlingMaxCount)) {
                returnMap.put("highlightMsg", "true");
            } else {
                returnMap.put("highlightMsg", "false");
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in adding request params while setDeployAnimationReqParams Template package creation ", e);
        }
    }

    /**
     * Advances the per-user counter that setDeployAnimationReqParams reads, under the same
     * conditions: it starts the counter at 1, or adds 1 while the counter is at most the maximum.
     * With maximum 5 the counter stops at 6, after which highlightMsg stays false. It does not
     * seed the maximum; if that parameter is missing, the parse fails, is logged and nothing
     * changes.
     */
    public static void updateDeployAnimationReqParam(Long userId) {
        try {
            int pkgCreatedByUser = SWPackageUtil.getInstance().checkPkgCreatedByUserID(userId);
            String deployAnimationMsgShownCount = SyMUtil.getUserParameter(userId, "SWPkg_Animation_Msg_Count");
            int animationHandlingMaxCount = Integer.parseInt(SyMUtil.getSyMParameter("PKGDEPLOY_ANIMATION_MSG_MAXCOUNT"));
            Integer count = 1;
            if (pkgCreatedByUser < 2 && deployAnimationMsgShownCount == null) {
                SyMUtil.updateUserParameter(userId, "SWPkg_Animation_Msg_Count", count.toString());
            } else if (deployAnimationMsgShownCount != null && (Integer.parseInt(deployAnimationMsgShownCount) <= animationHandlingMaxCount)) {
                count = Integer.parseInt(deployAnimationMsgShownCount);
                count = count + 1;
                SyMUtil.updateUserParameter(userId, "SWPkg_Animation_Msg_Count", count.toString());
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in adding request params while setDeployAnimationReqParams Template package creation ", e);

        }
    }
    
    /**
     * Returns true only when two things hold for the customer. At least one computer with managed
     * status 61 must have OS flavour 32, and at least one RedhatCertDetails row with status 304
     * must belong to a computer with managed status 61. The second query runs only when the first
     * finds records, and any exception is logged and gives false.
     */
    public static boolean checkPreReqConfigured(Long customerId) {
        boolean configured = Boolean.FALSE;
        // The same customer criterion is combined into both queries.
        Criteria customerCritera = new Criteria(new Column("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
            query.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("Computer", "OSFamily", new String[]{"OSFAMILY_ID"}, new String[]{"OSFAMILY_ID"}, Join.INNER_JOIN));
            Criteria criteria = new Criteria(new Column("OSFamily", "OSFLAVOR_ID"), Integer.valueOf(32), QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(new Column("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL));
            criteria = criteria.and(customerCritera);
            query.setCriteria(criteria);
            // Only the count matters, so all columns are selected and the record count is compared
            // with zero.
            query.addSelectColumn(Column.getColumn(null, "*"));
            if (DBUtil.getRecordCount(query) > 0) {
                SelectQuery nominatedQuery = new SelectQueryImpl(Table.getTable("RedhatCertDetails"));
                nominatedQuery.addJoin(new Join("RedhatCertDetails", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                nominatedQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                Criteria nominatedCriteria = new Criteria(new Column("RedhatCertDetails", "STATUS_CODE"), Integer.valueOf(304), QueryConstants.EQUAL);
                nominatedCriteria = nominatedCriteria.and(new Criteria(new Column("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL));
                nominatedCriteria = nominatedCriteria.and(customerCritera);
                nominatedQuery.addSelectColumn(Column.getColumn(null, "*"));
                nominatedQuery.setCriteria(nominatedCriteria);
                if (DBUtil.getRecordCount(nominatedQuery) > 0) {
                    configured = Boolean.TRUE;
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in checking redhat prerequisite configured ", ex);
        }
        return configured;
    }
    
    /**
     * Copies the two cleanup values from the request onto the given row, stamps the modifying user
     * and time, and returns the same row. It does not persist the row; the caller must write it.
     * Failures are logged and rethrown.
     */
    public static Row constructSWPkgCleanupSettingsRow(Row swPkgSettingsRow, Map request, Long dcuserID) throws Exception {
        try {
            logger.log(Level.INFO, "Updating Package Cleanup Setting details Row Started!!");
            // Request values are set as given, without conversion or range checks, so the request
            // must already hold values of the types these columns take.
            swPkgSettingsRow.set("ENABLE_CLEANUP_FOR_AUTOUPDATE", request.get("isEnableAutoUpdateCleanup"));
            swPkgSettingsRow.set("NO_OF_RECENT_AUTOUPDATE_PKGS", request.get("noOfRecentAutoUpdatePkgs"));
            swPkgSettingsRow.set("MODIFIED_USER_ID",dcuserID);
            swPkgSettingsRow.set("MODIFIED_TIME", SyMUtil.getCurrentTimeInMillis());
            logger.log(Level.INFO, "Updating Package Cleanup Setting details Row Ended!!");
            return swPkgSettingsRow;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while constructing cleanup settings row ", ex);
            throw ex;
        }
    }
    
    /**
     * Reads the first SWPackageCleanupSettings row into isEnableAutoUpdateCleanup and
     * noOfRecentAutoUpdatePkgs, falling back to false and 2 when the table is empty. It also adds
     * maxDaysForAllArchivePkg from the SD params. Any failure becomes a DCAPIException with
     * SW_INTERNAL_ERROR.
     */
    public static HashMap getPackageCleanupSettingDetails() throws DCAPIException{
    	HashMap pkgCleanupSettingDetailsMap = new HashMap();
    	JSONArray failureList = new JSONArray();
       try{
    	   logger.log(Level.INFO, "getting Package Cleanup Setting details Row Started!!");
    	   SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SWPackageCleanupSettings"));
    	   selectQuery.addSelectColumn(Column.getColumn("SWPackageCleanupSettings", "*"));
    	   DataObject pkgCleanupDetailsDO = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().get(selectQuery);
           // This is parsed before the table check, so a missing or non-numeric value fails the
           // whole call even when cleanup rows exist.
           Integer maxDaysForArchivedPkgDeletion = Integer.parseInt(new SWPackageHandler().getFromSDParams("MAX_DAYS_FOR_ARCHIVED_PKG_DELETION"));
    	   if(pkgCleanupDetailsDO!=null && !pkgCleanupDetailsDO.isEmpty()){
               Row swPkgCleanupSettingsRow = pkgCleanupDetailsDO.getFirstRow("SWPackageCleanupSettings");
               pkgCleanupSettingDetailsMap.put("isEnableAutoUpdateCleanup", swPkgCleanupSettingsRow.get("ENABLE_CLEANUP_FOR_AUTOUPDATE"));
               pkgCleanupSettingDetailsMap.put("noOfRecentAutoUpdatePkgs", swPkgCleanupSettingsRow.get("NO_OF_RECENT_AUTOUPDATE_PKGS"));
    	   } else {
               pkgCleanupSettingDetailsMap.put("isEnableAutoUpdateCleanup", false);
               pkgCleanupSettingDetailsMap.put("noOfRecentAutoUpdatePkgs", 2);
           }
           pkgCleanupSettingDetailsMap.put("maxDaysForAllArchivePkg", maxDaysForArchivedPkgDeletion);
    	   logger.log(Level.INFO, "getting Package Cleanup Setting details Row Ended!!");
    	   return pkgCleanupSettingDetailsMap;
       } catch (Exception ex) {
           logger.log(Level.WARNING, "Exception while getting cleanup settings row ", ex);
           throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR,
                   "dc.mdm.db.agent.location.error_msg.internal_error");
       }
   }
   
    /**
     * Adds nextCleanupTime to the given map from the next run of SDDailyTaskScheduler, formatted
     * by Utils.getEventTime, or "--" when the scheduler returns null or -1. The same map is
     * returned, and exceptions are logged and rethrown.
     */
    public static HashMap getExecutionTimeForPackageCleanupScheduler(HashMap pkgCleanupSettingDetailsMap) throws Exception {
        String scheduleName = "SDDailyTaskScheduler";
        try {
            Long nextExecTime = ApiFactoryProvider.getSchedulerAPI().getNextExecutionTimeForSchedule(scheduleName);
            String nextCleanupTime;
            if (nextExecTime == null || nextExecTime == -1) {
                nextCleanupTime = "--";
            } else {
                nextCleanupTime = Utils.getEventTime(nextExecTime);
            }
            pkgCleanupSettingDetailsMap.put("nextCleanupTime", nextCleanupTime);
            return pkgCleanupSettingDetailsMap;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in getExecutionTimeForPackageCleanupScheduler ", ex);
            throw ex;
        }
    }

}
