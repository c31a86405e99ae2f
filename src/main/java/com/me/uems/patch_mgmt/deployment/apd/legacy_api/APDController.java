/*
 * Serves three API operations on an automatic patch deployment task named in the request: resume,
 * suspend and delete. Each method reads "taskname" and "loginid" from the request's parameter map
 * and resolves the name to a task id. It then confirms the task exists and refuses the call when
 * the login is restricted for that task; only after both checks does it call the matching APDUtil
 * operation. Every error is reported twice: as "error_code", "error" and "error_description" in
 * the returned JSON, and through the APIUtil singleton's error code and message; success puts only
 * "status". Delete also rejects names with forbidden characters before any lookup.
 */
package com.me.uems.patch_mgmt.deployment.apd.legacy_api;

import com.adventnet.sym.server.patch.util.PatchAPIUtil;
import com.me.devicemanagement.framework.webclient.api.util.APIRequest;
import com.me.devicemanagement.framework.webclient.api.util.APIUtil;
import com.me.uems.patch_mgmt.deployment.apd.util.APDUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class APDController {

  public APDController()
  {
  }
  /**
   * Every exception caught by the three operations is logged here at SEVERE with its stack trace;
   * the JSON reply carries only a generic message.
   */
  private Logger patchManagementLogger = Logger.getLogger("PatchManagementLogger");

  /**
   * Declares JSONException because the puts in the catch block run outside the try, so a failure
   * there reaches the caller. Codes used: 7001 unknown task, 7005 restricted user, 7003 resume
   * failed or threw.
   */
  public JSONObject resumeAPDTask(APIRequest request)
    throws JSONException
  {
      // Exactly one branch below fills this object, so a reply holds either "status" or the three
      // error keys, never both.
      JSONObject resumeStatus = new JSONObject();
      try{
          // The parameter map is raw, so the casts below are unchecked at compile time; a
          // "taskname" that is not a String or a "loginid" that is not a Long throws
          // ClassCastException, which the catch turns into 7003.
          HashMap requestParams = request.getParameterList();
          String taskName = (String)requestParams.get("taskname");

          // Whether the name is valid is judged by isAPDTaskPresent on whatever id this lookup
          // returns.
          Long taskId = (new PatchAPIUtil()).getTaskIdFromTaskName(taskName);
          boolean isTaskPresent = APDUtil.isAPDTaskPresent(taskId);
          // Existence is checked before permission, so an unknown task name yields 7001 even for a
          // restricted user, and the login id is read only for existing tasks.
          if(isTaskPresent)
          {
              Long loginId = (Long)requestParams.get("loginid");
              HttpServletRequest servletRequest = request.getHttpServletRequest();
              // A true result means the login may not act on this task; the task is left untouched
              // and 7005 is returned.
              boolean isRestrictedUser = (new PatchAPIUtil()).isRestrictedUser(loginId, taskId, servletRequest);
              if(isRestrictedUser)
              {
                  resumeStatus.put("error_code", "7005");
                  resumeStatus.put("error", "User doesn't have access privileges to perform this operation");
                  resumeStatus.put("error_description", "User doesn't have access privileges to perform this operation");
                  // The same code and message are also set on the shared APIUtil instance,
                  // separate from the returned JSON; each error branch in this class does both.
                  APIUtil.getInstance().setErrorCode("7005".toString());
                  APIUtil.getInstance().setErrorMessage("User doesn't have access privileges to perform this operation");
                  
              }else
              {
                  // A false result and an exception both produce the same 7003 reply; only the log
                  // entry written in the catch tells them apart.
                  final boolean taskResumedStatus = APDUtil.resumeAPDTask(taskId);
                  if(taskResumedStatus)
                  {
                      resumeStatus.put("status", "task has been resumed successfully");  
                  }
                  else {
                      resumeStatus.put("error_code", "7003");
                      resumeStatus.put("error", "Problem has  occurred while resuming the task");
                      resumeStatus.put("error_description", "Problem has  occurred while resuming the task");
                      APIUtil.getInstance().setErrorCode("7003".toString());
                      APIUtil.getInstance().setErrorMessage("Problem has  occurred while resuming the task");
                  }
              }
              
          }else
          {
              resumeStatus.put("error_code", "7001");
              resumeStatus.put("error", "Provided task name is invalid. No such task is present");
              resumeStatus.put("error_description", "Provided task name is invalid. No such task is present");
              APIUtil.getInstance().setErrorCode("7001".toString());
              APIUtil.getInstance().setErrorMessage("Provided task name is invalid. No such task is present");
             
          }
          
      }catch(Exception e)
          {
          
        // Also reached when the lookup, the existence or restriction check, or a cast throws, so
        // those are reported as a resume problem (7003) rather than 7001 or 7005.
        resumeStatus.put("error_code", "7003");
        resumeStatus.put("error", "Problem has  occurred while resuming the task");
        resumeStatus.put("error_description", "Problem has  occurred while resuming the task");
        APIUtil.getInstance().setErrorCode("7003".toString());
        APIUtil.getInstance().setErrorMessage("Problem has  occurred while resuming the task");
        patchManagementLogger.log(Level.SEVERE,"Exception in resumeAPDTask",e);
      }
      return resumeStatus;
  }

  /**
   * Same flow as resumeAPDTask with failure code 7002; a false result from APDUtil.suspendAPDTask
   * and any exception give the same 7002 reply.
   */
  public JSONObject suspendAPDTask(APIRequest request)
    throws JSONException
  {
      JSONObject suspendStatus = new JSONObject();
      try
      {
          HashMap requestParams = request.getParameterList();
          String taskName = (String)requestParams.get("taskname");
          Long taskId = (new PatchAPIUtil()).getTaskIdFromTaskName(taskName);
          boolean isTaskPresent = APDUtil.isAPDTaskPresent(taskId);
          if(isTaskPresent)
          {
              Long loginId = (Long)requestParams.get("loginid");
              HttpServletRequest servletRequest = request.getHttpServletRequest();
              boolean isRestrictedUser = (new PatchAPIUtil()).isRestrictedUser(loginId, taskId, servletRequest);
              if(isRestrictedUser)
              {
                  suspendStatus.put("error_code", "7005");
                  suspendStatus.put("error", "User doesn't have access privileges to perform this operation");
                  suspendStatus.put("error_description", "User doesn't have access privileges to perform this operation");
                  APIUtil.getInstance().setErrorCode("7005".toString());
                  APIUtil.getInstance().setErrorMessage("User doesn't have access privileges to perform this operation");
                  
              }else
              {
                  final boolean taskSuspendStatus = APDUtil.suspendAPDTask(taskId);
                  if(taskSuspendStatus)
                  {
                      suspendStatus.put("status", "task has been suspended successfully");  
                  }
                  else {
                      suspendStatus.put("error_code", "7002");
                      suspendStatus.put("error", "Problem has occurred while suspending the task");
                      suspendStatus.put("error_description", "Problem has occurred while suspending the task");
                      APIUtil.getInstance().setErrorCode("7002".toString());
                      APIUtil.getInstance().setErrorMessage("Problem has occurred while suspending the task");
                  }
              }
          }
          else
          {
              suspendStatus.put("error_code", "7001");
              suspendStatus.put("error", "Provided task name is invalid. No such task is present");
              suspendStatus.put("error_description", "Provided task name is invalid. No such task is present");
              APIUtil.getInstance().setErrorCode("7001".toString());
              APIUtil.getInstance().setErrorMessage("Provided task name is invalid. No such task is present");
                 
          }
          }catch(Exception e)
          {
          suspendStatus.put("error_code", "7002");
          suspendStatus.put("error", "Problem has occurred while suspending the task");
          suspendStatus.put("error_description", "Problem has occurred while suspending the task");
          APIUtil.getInstance().setErrorCode("7002".toString());
          APIUtil.getInstance().setErrorMessage("Problem has occurred while suspending the task");
          patchManagementLogger.log(Level.SEVERE, "Exception in suspendAPDTask",e);
      
      }
      return suspendStatus;
  }

  /**
   * Same flow as the other two operations, with failure code 7004, plus a character check on the
   * name that runs before the task id is looked up.
   */
  public JSONObject deleteAPDTask(APIRequest request)
    throws JSONException
  {
      JSONObject deleteStatus = new JSONObject();
      try
      {
          HashMap requestParams = request.getParameterList();
          String taskName = (String)requestParams.get("taskname");
          // A false result means the name was rejected by the character check; the method returns
          // at once, so no lookup, existence or restriction check runs.
          boolean isTaskNameValid = (new PatchAPIUtil()).validateSpecialCharForLabel(taskName);
          if(!isTaskNameValid)
          {
              deleteStatus.put("error_code", "7001");
              deleteStatus.put("error", "Provided task name is invalid. No such task is present");
              // Only this 7001 reply lists the forbidden characters in error_description; its code
              // and error text match the unknown-task reply, so clients must read the description
              // to tell the two cases apart.
              deleteStatus.put("error_description", "task Name cannot contain any of the following characters \\ / : * ? \" < >  & |");
              APIUtil.getInstance().setErrorCode("7001".toString());
              APIUtil.getInstance().setErrorMessage("Provided task name is invalid. No such task is present");
              return deleteStatus;
          }
          Long taskId = (new PatchAPIUtil()).getTaskIdFromTaskName(taskName);
          boolean isTaskPresent = APDUtil.isAPDTaskPresent(taskId);
          if(isTaskPresent)
          {
              Long loginId = (Long)requestParams.get("loginid");
              HttpServletRequest servletRequest = request.getHttpServletRequest();
              boolean isRestrictedUser = (new PatchAPIUtil()).isRestrictedUser(loginId, taskId, servletRequest);
              if(isRestrictedUser)
              {
                  deleteStatus.put("error_code", "7005");
                  deleteStatus.put("error", "User doesn't have access privileges to perform this operation");
                  deleteStatus.put("error_description", "User doesn't have access privileges to perform this operation");
                  APIUtil.getInstance().setErrorCode("7005".toString());
                  APIUtil.getInstance().setErrorMessage("User doesn't have access privileges to perform this operation");
              }else
              {
                  final boolean taskDeletedStatus = APDUtil.deleteAPDTask(taskId);
                  if(taskDeletedStatus)
                  {
                      deleteStatus.put("status", "task has been deleted successfully");  
                  }
                  else {
                      deleteStatus.put("error_code", "7004");
                      deleteStatus.put("error", "Problem has occurred while deleting the task");
                      deleteStatus.put("error_description", "Problem has occurred while deleting the task");
                      APIUtil.getInstance().setErrorCode("7004".toString());
                      APIUtil.getInstance().setErrorMessage("Problem has occurred while deleting the task");
                  }
              }
              
          }else
          {
              deleteStatus.put("error_code", "7001");
              deleteStatus.put("error", "Provided task name is invalid. No such task is present");
              // This description wording differs from the 7001 descriptions in resume and suspend,
              // so clients matching on its text must treat delete separately.
              deleteStatus.put("error_description", "Provided taskName is ivalid. No such task present");
              APIUtil.getInstance().setErrorCode("7001".toString());
              APIUtil.getInstance().setErrorMessage("Provided task name is invalid. No such task is present");
          }
          }catch(Exception e)
          {
          // Failures of the character check itself also land here and are reported as 7004.
          deleteStatus.put("error_code", "7004");
          deleteStatus.put("error", "Problem has occurred while deleting the task");
          deleteStatus.put("error_description", "Problem has occurred while deleting the task");
          APIUtil.getInstance().setErrorCode("7004".toString());
          APIUtil.getInstance().setErrorMessage("Problem has occurred while deleting the task");
          patchManagementLogger.log(Level.SEVERE, "Exception in deleteAPDTask",e);
      }
      return deleteStatus;
  }
}
