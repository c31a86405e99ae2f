/*
 * Records OS-update responses coming back from MDM against the matching computer resource. Both
 * methods translate the MDM deviceId into a resourceId and build a map tagged with a
 * PatchListenerConstants type. They hand the map to MacMDMPatchUtil and return a JSON object whose
 * success key is TRUE only when the store reports an update. The schedule response also counts
 * non-acknowledged replies in a patch DB parameter and stamps the date of the latest one.
 */
package com.me.dc.integration.mdm;

import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.dc.server.uem.UEMDeviceHandler;
import com.me.uems.patch_mgmt.deployment.modern_mgmt.util.MacMDMPatchUtil;
import com.me.uems.patch_mgmt.listener.constants.PatchListenerConstants;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PatchOsActionListenerImpl
{

    private static final Logger LOGGER = Logger.getLogger("MDMModernMgmtLogger");

    /**
     * Returns an empty object when the device has no resource, {success:true} when the row is
     * stored, and {success:false} when any step throws. If the store returns false, no success key
     * is set.
     */
    public JSONObject postScheduleOsUpdateResponse(JSONObject request)
    {
        JSONObject response = new JSONObject();
        try
        {

            LOGGER.log(Level.INFO, "postScheduleOsUpdateResponse function started to execute in DC Side");
            Long deviceId = request.getLong("deviceId");
            Long resourceId = UEMDeviceHandler.getResourceIdFromDeviceId(deviceId);
            if (resourceId != null)
            {
                // PatchId is read as a string and then parsed, so a non-numeric value throws
                // NumberFormatException into the catch.
                Long patchId = Long.valueOf(request.getString("PatchId"));
                // Going through toString accepts expiryTime sent either as a JSON number or as a
                // numeric string.
                Long expiryTime = Long.valueOf(request.get("expiryTime").toString());
                HashMap map = new HashMap();
                map.put("resourceId", resourceId);
                map.put("patchId", patchId);
                map.put("expiryTime", expiryTime);
                map.put("response", request);
                map.put("type", PatchListenerConstants.scheduleOSUpdateResponse);
                Boolean isValueUpdated = MacMDMPatchUtil.getInstance().addorUpdateMDMPatchResponseTable(map);
                if (isValueUpdated)
                {
                    LOGGER.log(Level.INFO, "scheduleOSUpdate response added to DB Successfully for resourceId:" + resourceId + "  patchid:" + patchId + " expiryTime" + expiryTime);
                    response.put("success", Boolean.TRUE);
                }

                // Status is read after the store call, so a missing Status key throws into the
                // catch and replaces an earlier success TRUE with FALSE, even though the row was
                // already written.
                String status = request.getString("Status");

                // Any status other than the exact, case-sensitive Acknowledged counts as a
                // failure, and the counter is bumped whether or not the store call reported an
                // update.
                if (!(status.equals("Acknowledged")))
                {
                    int failureCount = 0;

                    String failureCountStr = PatchUtil.getInstance().getPatchDBParameter("CURRENT_MONTH_PATCH_DEPLOY_FAILURE_BY_MDM");
                    if (failureCountStr != null)
                    {
                        // The counter is kept as a string parameter; e.g. a stored 4 becomes 5,
                        // and an absent parameter starts from 0, so the first failure writes 1.
                        failureCount = Integer.parseInt(failureCountStr);
                    }

                    failureCount++;

                    PatchUtil.getInstance().setPatchDBParam("CURRENT_MONTH_PATCH_DEPLOY_FAILURE_BY_MDM", String.valueOf(failureCount));

                    LocalDate currentDate = LocalDate.now();

                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

                    String lastPostedDate = currentDate.format(formatter);

                    // The date comes from LocalDate.now() in the server's default time zone and is
                    // stored as yyyy-MM-dd text.
                    PatchUtil.getInstance().setPatchDBParam("PATCH_DEPLOY_FAILURE_BY_MDM_LAST_POSTED_ON", lastPostedDate);

                }
            }
        }
        catch (Exception e)
        {
            try
            {
                response.put("success", Boolean.FALSE);
            }
            catch (Exception ex)
            {
                LOGGER.log(Level.WARNING, "error while posting status update ", ex);
            }
            LOGGER.log(Level.WARNING, "error while posting status update ", e);
        }
        return response;
    }

    /**
     * Does the same lookup and store as the schedule handler, but with no patch id and no failure
     * counting; the response follows the same rules.
     */
    public JSONObject postOsUpdateStatusResponse(JSONObject request)
    {
        JSONObject response = new JSONObject();
        try
        {
            LOGGER.log(Level.INFO, "postOsUpdateStatusResponse function started to execute in DC Side");
            Long deviceId = request.getLong("deviceId");
            Long resourceId = UEMDeviceHandler.getResourceIdFromDeviceId(deviceId);
            if (resourceId != null)
            {
                Long expiryTime = Long.valueOf(request.get("expiryTime").toString());
                HashMap map = new HashMap();
                map.put("resourceId", resourceId);
                map.put("expiryTime", expiryTime);
                map.put("type", PatchListenerConstants.osUpdateResponse);
                map.put("response", request);
                Boolean isValueUpdated = MacMDMPatchUtil.getInstance().addorUpdateMDMPatchResponseTable(map);
                if (isValueUpdated)
                {
                    LOGGER.log(Level.INFO, "OSUpdate response added to DB Successfully for resourceId:" + resourceId + " expiryTime:" + expiryTime);
                    response.put("success", Boolean.TRUE);
                }
            }
        }
        catch (Exception e)
        {
            try
            {
                response.put("success", Boolean.FALSE);
            }
            catch (Exception ex)
            {
                LOGGER.log(Level.WARNING, "error while posting status update ", ex);
            }
            LOGGER.log(Level.WARNING, "error while posting status update ", e);
        }
        return response;
    }

}
