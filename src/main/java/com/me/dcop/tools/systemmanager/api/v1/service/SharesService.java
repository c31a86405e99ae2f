/*
 * Serves share requests tied to a system-manager gateway session. The public request methods
 * (`getshareDetails`, `removeShare`, `removeSession`, `removeOpenFiles`, `shareMemeberDetails`)
 * first look up the session by its ID and require the requesting user name to match the session
 * initiator, ignoring case. Only then do they read or delete data through the
 * `RemoteSharesSessionsHandler` singleton. A failed check surfaces as UNAUTHORIZED, and any other
 * exception is logged and replaced by an INTERNAL_SERVER_ERROR `DCAPIException`. The helpers
 * `getShareDetails` and `getShareMembersDetails` do no session check and keep their own
 * exceptions, returning null or a partial list instead.
 */
package com.me.dcop.tools.systemmanager.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.tools.shares.RemoteSharesSessionsHandler;
import com.adventnet.sym.server.toolsgateway.systemmanager.SMSession;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.websockets.GatewaySessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class SharesService 
{

	/**
	 * Passed to `SyMLogger.error` as the source class for every internal-error log entry below.
	 */
	private static final String SOURCE_CLASS = SharesService.class.getName();

	/**
	 * Named logger, shared by name with `TaskManagerService`, so both write to the same log.
	 */
	private static final Logger LOGGER = Logger.getLogger("SystemManagerLogger");

	/**
	 * Reads `resourceID`, `uniqueID`, `sessionId` and `userName` from the map and returns
	 * `getShareDetails` for them. That helper answers null when no row matches or its query fails,
	 * so callers must handle a null result as well as an exception.
	 */
	@SuppressWarnings("rawtypes")
	public Map getshareDetails(Map shareParamsMap) throws DCAPIException {

		try {

			String resourceID = (String) shareParamsMap.get("resourceID");
			String uniqueID = (String) shareParamsMap.get("uniqueID");
			String sessionID = (String) shareParamsMap.get("sessionId");
			String requestedUser = (String) shareParamsMap.get("userName");
			SMSession smSession = null;
			// The session object must be a live gateway session. A missing or expired ID yields
			// null here and is rejected as unauthorized just below.
			smSession = (SMSession) GatewaySessionManager.getInstance().getSessionObject(2, sessionID);
			if(smSession == null) {
				
				LOGGER.log(Level.WARNING, "SharesService: Unauthorized to Access the Session, Invalid Session");
				throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[] {});
			}
			String sessionInitiator = smSession.getInitiatorName();
			// A null `userName` makes `equalsIgnoreCase` false, so it is rejected. A null
			// initiator name throws instead and ends up as an internal error.
			if(!sessionInitiator.equalsIgnoreCase(requestedUser)) {
				
				LOGGER.log(Level.WARNING, "SharesService: {0} Unauthorized to Access the Session of {1}", new Object[] {requestedUser, sessionInitiator});
				throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[] {});
			}

			// A null or non-numeric ID throws `NumberFormatException` here, which the generic
			// catch turns into INTERNAL_SERVER_ERROR.
			return getShareDetails(new Long(uniqueID), new Long(resourceID));
		} catch (DCAPIException e) {
			// Rethrown as is so the generic catch below does not remap a 401 to a 500.
			throw e;
		} catch (Exception e) {

			SyMLogger.error(LOGGER, SOURCE_CLASS, "SharesService::" + "getshareDetails",
					"getshareDetails : Exception occurred - getshareDetails() :", e);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR,
					DCAPIErrorCodes.INSUFFICIENT_DATA,
					"dc.mdm.db.agent.location.error_msg.internal_error", new String[] {});
		}

	}

	/**
	 * Runs the same session and initiator check, then returns the handler's result for deleting
	 * share details. The delete is keyed only by the resource ID, with no unique ID.
	 */
	public boolean removeShare(String resourceID, String requestedUser, String sessionID) throws DCAPIException {

		try {

			SMSession smSession = null;
			smSession = (SMSession) GatewaySessionManager.getInstance().getSessionObject(2, sessionID);
			if(smSession == null) {
				
				LOGGER.log(Level.WARNING, "SharesService: Unauthorized to Access the Session, Invalid Session");
				throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[] {});
			}
			String sessionInitiator = smSession.getInitiatorName();
			if(!sessionInitiator.equalsIgnoreCase(requestedUser)) {
				LOGGER.log(Level.WARNING, "SharesService: {0} Unauthorized to Access the Session of {1}", new Object[] {requestedUser, sessionInitiator});
				throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[] {});
			}
			return RemoteSharesSessionsHandler.getInstance().deleteShareDetails(new Long(resourceID));
		} catch (DCAPIException e) {
			throw e;
		} catch (Exception e) {

			SyMLogger.error(LOGGER, SOURCE_CLASS, "SharesService::" + "removeShare",
					"removeShare : Exception occurred - removeShare() :", e);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR,
					DCAPIErrorCodes.INSUFFICIENT_DATA,
					"dc.mdm.db.agent.location.error_msg.internal_error", new String[] {});
		}

	}

	/**
	 * Same check as `removeShare`, but the handler call deletes the session details recorded for
	 * the resource and returns its boolean.
	 */
	public boolean removeSession(String resourceID, String requestedUser, String sessionID) throws DCAPIException {

		try {

			SMSession smSession = null;
			smSession = (SMSession) GatewaySessionManager.getInstance().getSessionObject(2, sessionID);
			if(smSession == null) {
				
				LOGGER.log(Level.WARNING, "SharesService: Unauthorized to Access the Session, Invalid Session");
				throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[] {});
			}
			String sessionInitiator = smSession.getInitiatorName();
			if(!sessionInitiator.equalsIgnoreCase(requestedUser)) {
				
				LOGGER.log(Level.WARNING, "SharesService: {0} Unauthorized to Access the Session of {1}", new Object[] {requestedUser, sessionInitiator});
				throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[] {});
			}
			return RemoteSharesSessionsHandler.getInstance().deleteSessionDetails(new Long(resourceID));
		} catch (DCAPIException e) {
			throw e;
		} catch (Exception e) {

			SyMLogger.error(LOGGER, SOURCE_CLASS, "SharesService::" + "removeSession",
					"removeSession : Exception occurred - removeSession() :", e);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR,
					DCAPIErrorCodes.INSUFFICIENT_DATA,
					"dc.mdm.db.agent.location.error_msg.internal_error", new String[] {});
		}

	}

	/**
	 * Same check as `removeShare`, but the handler call deletes the open-files details recorded
	 * for the resource and returns its boolean.
	 */
	public boolean removeOpenFiles(String resourceID, String requestedUser, String sessionID) throws DCAPIException {

		try {

			SMSession smSession = null;
			smSession = (SMSession) GatewaySessionManager.getInstance().getSessionObject(2, sessionID);
			if(smSession == null) {
				
				LOGGER.log(Level.WARNING, "SharesService: Unauthorized to Access the Session, Invalid Session");
				throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[] {});
			}
			String sessionInitiator = smSession.getInitiatorName();
			if(!sessionInitiator.equalsIgnoreCase(requestedUser)) {
				
				LOGGER.log(Level.WARNING, "SharesService: {0} Unauthorized to Access the Session of {1}", new Object[] {requestedUser, sessionInitiator});
				throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[] {});
			}
			return RemoteSharesSessionsHandler.getInstance().deleteOpenFilesDetails(new Long(resourceID));
		} catch (DCAPIException e) {
			throw e;
		} catch (Exception e) {

			SyMLogger.error(LOGGER, SOURCE_CLASS, "SharesService::" + "removeOpenFiles",
					"removeOpenFiles : Exception occurred - removeOpenFiles() :", e);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR,
					DCAPIErrorCodes.INSUFFICIENT_DATA,
					"dc.mdm.db.agent.location.error_msg.internal_error", new String[] {});
		}

	}

	/**
	 * Returns a map with two keys. `sharedPermissionsDetails` holds the member permission list,
	 * and `shareDetails` holds name, path and `maxAllowed` from the share row. The check on the
	 * session runs before any ID is parsed, so a bad session is reported as unauthorized even when
	 * the IDs are malformed.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Map shareMemeberDetails(Map shareParamsMap) throws DCAPIException {

		Map sharesMap = new HashMap();
		Map resMap = new HashMap();

		try {

			String sessionID = (String) shareParamsMap.get("sessionId");
			String requestedUser = (String) shareParamsMap.get("userName");
			SMSession smSession = null;
			smSession = (SMSession) GatewaySessionManager.getInstance().getSessionObject(2, sessionID);
			if(smSession == null) {
				
				LOGGER.log(Level.WARNING, "SharesService: Unauthorized to Access the Session, Invalid Session");
				throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[] {});
			}
			String sessionInitiator = smSession.getInitiatorName();
			if(!sessionInitiator.equalsIgnoreCase(requestedUser)) {
				
				LOGGER.log(Level.WARNING, "SharesService: {0} Unauthorized to Access the Session of {1}", new Object[] {requestedUser, sessionInitiator});
				throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[] {});
			}
			String resourceID = (String) shareParamsMap.get("resourceID");
			String uniqueID = (String) shareParamsMap.get("uniqueID");
			String shareName = (String) shareParamsMap.get("shareName");

			// Member permissions are filtered by resource and share name, not by unique ID. A
			// query failure inside the helper yields an empty list here rather than an error.
			List shareMembersList = getShareMembersDetails(new Long(resourceID),shareName);
			// Must be the table whose rows `getShareDataObject` returns, or `getRow` finds
			// nothing.
			String shareTableName = "RemoteSharesList" ;
			
			DataObject shareMemDO = RemoteSharesSessionsHandler.getInstance().getShareDataObject(new Long(uniqueID),new Long(resourceID));

			// When no share row exists, `shareDetails` is returned as an empty map while the
			// member list is still filled.
			if(!shareMemDO.isEmpty()) {
				Row row = shareMemDO.getRow(shareTableName);
				sharesMap.put("shareName", shareName);
				sharesMap.put("sharePath", row.get("SHARE_PATH"));
				// Stores the raw column value under `maxAllowed`, whereas `getShareDetails` stores
				// the same column cast to String under `maxUserLimit`.
				sharesMap.put("maxAllowed", row.get("MAX_USER_LIMIT"));
			}
			
			// Reached only when every lookup above succeeded, so the tracking counter is bumped
			// once per successful request.
			RemoteSharesSessionsHandler.getInstance().incrementMETrackValues(8888);
			resMap.put("sharedPermissionsDetails", shareMembersList);
			resMap.put("shareDetails", sharesMap);
			return resMap;
		} catch (DCAPIException e) {
			throw e;
		} catch(Exception e){
			
			SyMLogger.error(LOGGER, SOURCE_CLASS, "SharesService::" + "getshareDetails",
					"getshareDetails : Exception occurred - getshareDetails() :", e);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR,
					DCAPIErrorCodes.INSUFFICIENT_DATA,
					"dc.mdm.db.agent.location.error_msg.internal_error", new String[] {});
		}
	}
	


	/**
	 * Builds the share's descriptive map from the `RemoteSharesList` row for the unique and
	 * resource IDs. Keys are `shareName`, `shareDescription`, `shareType`, `sharePermission`,
	 * `sharePath` and `maxUserLimit`. It returns null both when the data object is empty and when
	 * any exception occurs, with each case logged at SEVERE.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Map getShareDetails(Long uniqueID, Long resourceID){

		Map sharesMap = new HashMap();

		try {

			String tableName = "RemoteSharesList";
			DataObject resultDO = RemoteSharesSessionsHandler.getInstance().getShareDataObject(uniqueID,resourceID);
			Row row = null;

			if(!resultDO.isEmpty())
			{
				// Takes the first `RemoteSharesList` row in the data object. Each column is cast
				// to String, so a non-string value throws and leads to the null return in the
				// catch.
				row = resultDO.getRow(tableName);
				String shareName = (String) row.get("SHARE_NAME") ;
				sharesMap.put("shareName", shareName);
				
				String shareDescrip = (String) row.get("SHARE_DESCRIPTION") ;
				sharesMap.put("shareDescription", shareDescrip);

				String shareType = (String) row.get("SHARE_TYPE") ;
				sharesMap.put("shareType", shareType);

				String sharePermission = (String) row.get("SHARE_PERMISSION") ;
				sharesMap.put("sharePermission", sharePermission);

				String sharePath	= (String) row.get("SHARE_PATH") ;
				sharesMap.put("sharePath", sharePath);	

				String userLimit = (String) row.get("MAX_USER_LIMIT") ;
				sharesMap.put("maxUserLimit", userLimit);

			}else {

				LOGGER.log(Level.SEVERE, "No Rows Found for given Share");
				return null;
			}

		} catch(Exception ex) {

			LOGGER.log(Level.SEVERE, "Exception while getShareDetails - ", ex);	
			return null;
		}
		return sharesMap;
	}

	/**
	 * Queries `RemoteShareMembers` for one resource and share name and turns each row into a map.
	 * Each map holds `sharedUserName` plus up to three permission keys whose value is "Allow" or
	 * "Deny". The list keeps the row order of the data object. On an exception it is logged and
	 * the list built so far is returned, which may be empty.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List getShareMembersDetails(Long resourceID,String shareName){
		
		List remShareMemPermList = new ArrayList();
		try {
			String tableName1 = "RemoteShareMembers";
			Criteria shareCriteria = new Criteria(new Column(tableName1, "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
			shareCriteria = shareCriteria.and(new Criteria(new Column(tableName1, "SHARE_NAME"), shareName, QueryConstants.EQUAL, false));
			DataObject resultDO = SyMUtil.getPersistence().get(tableName1, shareCriteria);
			
			String allowPerm = "Allow";
			String denyPerm = "Deny";

			// Each permission follows the same rule: the allow flag is checked first and the
			// matching deny flag is read only when the allow flag is 0.
			for(Iterator it = resultDO.getRows(tableName1); it.hasNext();)
			{
				Row row = (Row)it.next();
				HashMap shareMemHash = new HashMap();
				
				shareMemHash.put("sharedUserName", row.get("USER_NAME"));
				
				Integer fullAccess = (Integer) row.get("FULL_ACCESS");
				// The boxed flags are unboxed here, so a null column value throws and stops the
				// loop. For example, FULL_ACCESS=1 gives "Allow" whatever DENY_FULL holds.
				// FULL_ACCESS=0 with DENY_FULL=1 gives "Deny", and FULL_ACCESS=0 with DENY_FULL=0
				// leaves `hasFullControl` out of the map.
				if(fullAccess == 1) {
					
					shareMemHash.put("hasFullControl", allowPerm);
				}else if(fullAccess == 0) {
					
					Integer denyFull = (Integer) row.get("DENY_FULL");
					if(denyFull == 1) {
						
						shareMemHash.put("hasFullControl", denyPerm);
					}
				}
				
				Integer changeAccess = (Integer) row.get("CHANGE_ACCESS");
				if(changeAccess == 1) {
					
					shareMemHash.put("hasWriteAccess", allowPerm);
				}else if(changeAccess == 0) {
					
					Integer denyChange = (Integer) row.get("DENY_CHANGE");
					if(denyChange == 1) {
						
						shareMemHash.put("hasWriteAccess", denyPerm);
					}
				}
				
				Integer readAccess = (Integer) row.get("READ_ACCESS");
				if(readAccess == 1) {
					
					shareMemHash.put("hasReadAccess", allowPerm);
				}else if(readAccess == 0) {
					
					Integer denyRead = (Integer) row.get("DENY_READ");
					if(denyRead == 1) {
						
						shareMemHash.put("hasReadAccess", denyPerm);
					}
				}
				
				remShareMemPermList.add(shareMemHash);
				
			}
		}catch(Exception ex) {
			
			LOGGER.log(Level.SEVERE, "Exception while getShareDataObject - ", ex);	
		}
		
		return remShareMemPermList;
		
	}
	

}
