/*
 * Exposes REST endpoints under "database" for reading and saving the scheduled database backup
 * settings, checking a backup folder and reporting MSSQL backup permissions. Each endpoint fetches
 * the backup service from DBBackupServiceFactoryProvider on every call and delegates to it. Saving
 * runs extra steps in the controller before delegating: it re-checks the caller's password and
 * requires a mail server when a recovery code is needed. It then writes one security log line
 * whatever the outcome.
 */
package com.me.ems.onpremise.database.api.v1.controller;

import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.server.util.ScheduleDBBackupUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.ems.onpremise.common.api.v1.service.CommonOnpremiseService;
import com.me.ems.onpremise.database.api.v1.factory.DBBackupServiceFactoryProvider;

import java.util.Map;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

import org.json.simple.JSONObject;

@Path("database")
public class ScheduleDBBackupController {

    /**
     * Injected per request; its user principal is cast to User in saveDBBackup to get the caller's
     * name, domain and auth type.
     */
    @Context
    SecurityContext securityContext;
    
    /**
     * This method is used to fetch Scheduled database backup settings.
     */
    @GET
    @Path("backup")
    @Produces("application/getDatabaseBackupInfo.v1+json")
    public Map<String, Object> getDBBackupInfo() throws APIException {
    	return DBBackupServiceFactoryProvider.getDBBackupServiceObject().getDBBackupInfo();
    }

    /**
     * This method is used to add/update Scheduled database backup settings.
     */
    @PUT
    @Path("backup")
    @Produces("application/databaseBackupSaved.v1+json")
    @Consumes("application/saveDatabaseBackup.v1+json")
    public Response saveDBBackup(Map<String,Object> PropertyParams, @Context HttpServletRequest req) throws APIException {
    	User user = (User) securityContext.getUserPrincipal();
        String userName = user.getName();
        String domain = user.getDomainName();
        // The caller must resend their own login password in the body; it is checked against their
        // user name and domain before any setting is touched.
        String userPassword = (String) PropertyParams.get("userPassword");
        new CommonOnpremiseService().validateUserCredentials(userName, domain, userPassword);
        // Refuses the save with SDBBCK010 when backups need a recovery code but no mail server is
        // set up. The service's getDBBackupInfo makes the same check to show a warning message.
        if(ScheduleDBBackupUtil.isRecoveryCodeNeededForBackup() && !ApiFactoryProvider.getMailSettingAPI().isMailServerConfigured()){
            throw new APIException(Response.Status.BAD_REQUEST, "SDBBCK010", "Mail Server not configured");
        }
        // Audit record for the security log. Password protection is logged as true because the
        // service always forces it on.
        JSONObject logData = new JSONObject();		
        logData.put("DOMAIN_NAME", user.getDomainName());
        logData.put("AUTH_TYPE", user.getAuthType());
        logData.put("BACKUP_DIR", PropertyParams.get("backupDir"));
        logData.put("DAILY_TIME", PropertyParams.get("dailyTime"));
        logData.put("ENABLE_EMAIL_ALERT", PropertyParams.get("enableEmailAlert"));
        logData.put("ENABLE_PASSWORD_PROTECTION", true);
        logData.put("IS_PASSWORD_CHANGED", PropertyParams.get("isPWDChanged"));
        logData.put("NO_OF_BACKUP", PropertyParams.get("noOfBackup"));
        logData.put("TIMEZONE", PropertyParams.get("timezone"));
        // The finally block writes the log line once per save that gets this far. REMARK is set
        // only for success or APIException, so any other runtime exception is logged without a
        // REMARK. Failures in the password or mail checks above never reach this block and are not
        // logged.
        try {
        	Response ret = DBBackupServiceFactoryProvider.getDBBackupServiceObject().saveDBBackup(PropertyParams, user, req);
			logData.put("REMARK", "SUCCESS");
        	return ret;
        } catch (APIException ex) {
            logData.put("REMARK", "FAILURE");
            throw ex;
        } finally {
            SecurityOneLineLogger.log("Server", "Save_scheduledDBBackup", logData, Level.INFO);
        }
    }
    
    /**
     * This method is used to check whether the path is accessible or not.
     */
   @POST
   @Path("checkBackupPath")
   @Produces("application/getPathAccessStatus.v1+json")
   @Consumes("application/checkPathAccessible.v1+json")
   public Response checkPathAccessible(Map<String, Object> PropertyParams) throws APIException {
	   // The body value is passed through unchanged, so a missing backupDir reaches the service as
	   // null.
	   String Path = (String) PropertyParams.get("backupDir");
	   return DBBackupServiceFactoryProvider.getDBBackupServiceObject().checkBackupPath(Path);
   }
   
   @GET
   @Path("mssqlBackupPermissionsInfo")
   @Produces("application/getMssqlBackupPermissionsInfo.v1+json")
   public Map<String, Object> getMssqlBackupPermissionsInfo(@Context UriInfo uriInfo) throws APIException{
       MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
       // Boolean.parseBoolean returns false for a missing or non-"true" value, so a hard refresh
       // happens only when the query parameter is exactly "true", ignoring case.
       boolean isHardRefresh = Boolean.parseBoolean(queryParams.getFirst("isHardRefresh"));     
       return DBBackupServiceFactoryProvider.getDBBackupServiceObject().getMssqlBackupPermissionsInfo(isHardRefresh);
   }
}
