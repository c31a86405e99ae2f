/*
 * Receives a status update for a modern-management collection and routes it by the collection's
 * SOURCE_TYPE, read from CollectionToModernCollection. Type 1 is passed to
 * ModernConfigurationHandler with the resource id, collection id, status and remarks parsed from
 * the request. Type 100 is dispatched by reflection to a handler class loaded by name. Any other
 * type, or no mapping row, is acknowledged without action. The returned JSON carries only a
 * "success" flag, and the class keeps no state beyond its constants and logger.
 */
package com.me.dc.integration.mdm;

import com.adventnet.sym.server.util.DBUtil;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ConfigurationActionListenerImpl
{
    private static final Logger LOGGER = Logger.getLogger("MDMModernMgmtLogger");
    /**
     * SOURCE_TYPE value that routes the request to the legacy configuration status update.
     */
    private static final int DC_CONFIG_TYPE = 1;
    /**
     * SOURCE_TYPE value that routes the request to the reflectively loaded handler.
     */
    private static final int BSP_CONFIG_TYPE = 100;

    public JSONObject postConfigStatusUpdate(JSONObject request)
    {
        JSONObject response = new JSONObject();
        try
        {
            // Parsing through toString accepts COLLECTION_ID stored as either a JSON number or a
            // string; a missing key or non-numeric text throws into the outer catch, giving
            // success false.
            long collectionID = Long.parseLong(request.get("COLLECTION_ID").toString());
            Object type = DBUtil.getValueFromDB("CollectionToModernCollection",
                    "MODERN_COLLECTION_ID", collectionID, "SOURCE_TYPE");
            LOGGER.log(Level.INFO, "Received ModernMgmtCollnId {0} response for source type {1} ", new Object[] {request.get("COLLECTION_ID"), type});
            if (type != null)
            {
                // The cast expects the lookup to return an Integer; any other runtime type throws
                // ClassCastException, which the outer catch turns into success false.
                if (((Integer) type).intValue() == DC_CONFIG_TYPE)
                {
                    ModernConfigurationHandler.getInstance().updateMDMCollectionStatusforLegacyConfig(Long.parseLong(request.get("RESOURCE_ID").toString()),
                            Long.parseLong(request.get("COLLECTION_ID").toString()),
                            Integer.parseInt(
                                    request.get("STATUS").toString()),
                            request.getString("REMARKS"));
                }
                else if (((Integer) type).intValue() == BSP_CONFIG_TYPE)
                {
                    try {
                        // Loading the handler by name at runtime means this module needs no
                        // compile-time reference to it; if the class is absent, the inner catch
                        // below handles it.
                        Object classObj = (Class.forName("com.me.bmp.agent.handlers.command.CollectionCommandResponseHandler")).newInstance();
                        Method method = classObj.getClass().getDeclaredMethod("processModernCollection", new Class[] {JSONObject.class});
                        method.invoke(classObj, new Object[] {request});
                    }
                    catch (Exception exc)
                    {
                        // Failures in the reflective call are only logged here, so the method
                        // still falls through and reports success true.
                        LOGGER.log(Level.WARNING, "error while posting bsp status update ", exc);

                    }


                }
            }
            // Reached for every source type, including null and unmapped ones, as long as nothing
            // above threw.
            response.put("success", Boolean.TRUE);
        }
        catch (Exception e)
        {
            // A failure while writing the false flag is logged separately, so the response may
            // come back without any flag.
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
