/*
 * Reads and toggles a remote startup-program entry in the `RemoteStartupPrograms` table for a
 * system-manager session. Both methods look up the gateway session by ID and require the
 * requesting user to match the session initiator, ignoring case, before querying by resource ID
 * and unique ID. `getStartupProgActions` returns process name, user and description, and
 * `updateStartupProgActions` writes "Enabled" or "Disabled" into STATUS. Authorization failures
 * are rethrown as UNAUTHORIZED; any other exception is logged and replaced by an
 * INTERNAL_SERVER_ERROR `DCAPIException` with INTERNAL_ERROR.
 */
package com.me.dcop.tools.systemmanager.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.toolsgateway.systemmanager.SMSession;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.websockets.GatewaySessionManager;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class TaskManagerService
{

	private static final String SOURCE_CLASS = TaskManagerService.class.getName();

	private static final Logger LOGGER = Logger.getLogger("SystemManagerLogger");

	/**
	 * Reads `sessionId`, `userName`, `resourceID` and `uniqueID` from the map. It returns
	 * `processName`, `user` and `description` for the matching entry, or an empty map when nothing
	 * matches; an empty map is not treated as an error.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Map getStartupProgActions(Map tmParamsMap) throws DCAPIException

	{

		Map resMap = new HashMap();

		try
		{

			String sessionID = (String) tmParamsMap.get("sessionId");
			String requestedUser = (String) tmParamsMap.get("userName");
			SMSession smSession = null;
			smSession = (SMSession) GatewaySessionManager.getInstance().getSessionObject(2, sessionID);
			if (smSession == null)
			{

				LOGGER.log(Level.WARNING, "TaskManagerService: Unauthorized to Access the Session, Invalid Session");
				throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[] {});
			}
			String sessionInitiator = smSession.getInitiatorName();
			if (!sessionInitiator.equalsIgnoreCase(requestedUser))
			{

				LOGGER.log(Level.WARNING, "TaskManagerService: {0} Unauthorized to Access the Session of {1}", new Object[] { requestedUser, sessionInitiator });
				throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[] {});
			}
			String resourceID = (String) tmParamsMap.get("resourceID");
			String uniqueID = (String) tmParamsMap.get("uniqueID");
			// `Long.valueOf` throws on a null or non-numeric ID, which the generic catch turns
			// into INTERNAL_SERVER_ERROR.
			Criteria startupCrit = new Criteria(Column.getColumn("RemoteStartupPrograms", "RESOURCE_ID"), Long.valueOf(resourceID), QueryConstants.EQUAL);
			startupCrit = startupCrit.and(new Criteria(Column.getColumn("RemoteStartupPrograms", "UNIQUE_ID"), Long.valueOf(uniqueID), QueryConstants.EQUAL));
			DataObject startupDO = SyMUtil.getPersistence().get("RemoteStartupPrograms", startupCrit);
			if (!startupDO.isEmpty())
			{

				// Fetches the first row that meets the same resource-and-unique-ID criteria used
				// for the query.
				Row startupRow = startupDO.getRow("RemoteStartupPrograms", startupCrit);

				String processName = (String) startupRow.get("PROCESS_NAME");

				String startupUser = (String) startupRow.get("USER");

				String description = (String) startupRow.get("DESCRIPTION");

				resMap.put("processName", processName);
				resMap.put("user", startupUser);
				resMap.put("description", description);
			}
			return resMap;
		}
		catch (DCAPIException e)
		{
			// Rethrown unchanged so the authorization status is not replaced by the 500 produced
			// in the next catch.
			throw e;
		}
		catch (Exception e)
		{

			SyMLogger.error(LOGGER, SOURCE_CLASS, "startupProgActions", "startupProgActions : Exception occurred - startupProgActions() :", e);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[] {});
		}

	}

	/**
	 * Sets the entry's STATUS from the `enableStartupAction` value and persists it. This method
	 * reads the session under the key `sessionID`, while `getStartupProgActions` reads
	 * `sessionId`, so callers must supply the key this method expects.
	 */
	@SuppressWarnings("rawtypes")
	public void updateStartupProgActions(Map tmParamsMap) throws DCAPIException

	{

		try
		{

			String sessionID = (String) tmParamsMap.get("sessionID");
			String requestedUser = (String) tmParamsMap.get("userName");
			SMSession smSession = null;
			smSession = (SMSession) GatewaySessionManager.getInstance().getSessionObject(2, sessionID);
			if (smSession == null)
			{

				LOGGER.log(Level.WARNING, "TaskManagerService: Unauthorized to Access the Session, Invalid Session");
				throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[] {});
			}
			String sessionInitiator = smSession.getInitiatorName();
			if (!sessionInitiator.equalsIgnoreCase(requestedUser))
			{

				LOGGER.log(Level.WARNING, "TaskManagerService: {0} Unauthorized to Access the Session of {1}", new Object[] { requestedUser, sessionInitiator });
				throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[] {});
			}
			String updateValue = "";
			String resourceID = (String) tmParamsMap.get("resourceID");
			String uniqueID = (String) tmParamsMap.get("uniqueID");
			// `Boolean.valueOf` is true only for "true" in any case, so "TRUE" gives "Enabled"
			// while "yes" or "1" give "Disabled". A missing value throws on `toString` and becomes
			// an internal error.
			boolean update = Boolean.valueOf(tmParamsMap.get("enableStartupAction").toString());
			updateValue = update ? "Enabled" : "Disabled";
			Criteria startupCrit = new Criteria(Column.getColumn("RemoteStartupPrograms", "RESOURCE_ID"), Long.valueOf(resourceID), QueryConstants.EQUAL);
			startupCrit = startupCrit.and(new Criteria(Column.getColumn("RemoteStartupPrograms", "UNIQUE_ID"), Long.valueOf(uniqueID), QueryConstants.EQUAL));
			DataObject startupDO = SyMUtil.getPersistence().get("RemoteStartupPrograms", startupCrit);
			if (!startupDO.isEmpty())
			{

				// The row change is recorded in the data object first; nothing reaches the
				// database until the persistence update below.
				Row startupRow = startupDO.getRow("RemoteStartupPrograms", startupCrit);
				startupRow.set("STATUS", updateValue);
				startupDO.updateRow(startupRow);
			}
			// Called whether or not a row was found, writing back whatever the data object holds.
			SyMUtil.getPersistence().update(startupDO);
		}
		catch (DCAPIException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			SyMLogger.error(LOGGER, SOURCE_CLASS, "updateStartupProgActions", "updateStartupProgActions : Exception occurred - updateStartupProgActions() :", e);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[] {});
		}
	}

}
