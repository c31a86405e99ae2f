/*
 * Consumes queued modern-management items and turns each one into scope or device actions.
 * processData parses the payload text as JSON and dispatches on the item's type. Managed items run
 * the compatible-resource lookup for each platform. Unmanaged items pass resources with no mapped
 * device to the platform handler and, for Windows, send a deprovision request for each mapped
 * device. Agent-moved items first remove the device from the old branch's technicians and then
 * re-add scope. Types 50 and 51 skip the JSON path and pass the raw item to
 * InvModernMgmtDataPopulator.
 */
package com.me.dc.integration.mdm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.inventory.InvModernMgmtDataPopulator;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.integration.mdm.mac.MacModernMgmtHandler;
import com.me.dc.integration.mdm.mdmactions.ComputerAction;
import com.me.dc.integration.mdm.mdmactions.RBDAAction;
import com.me.dc.integration.mdm.windows.WindowsModernMgmtHandler;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.server.uem.UEMDeviceHandler;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ModernMgmtQueueProcessor extends DCQueueDataProcessor
{
    /**
     * Same logger name as SoMListenerForModernMgmt, so java.util.logging returns one shared logger
     * and entries from the producer and the consumer land together.
     */
    private final Logger logger = Logger.getLogger("MDMModernMgmtLogger");
    /**
     * Sent as wipeType in every deprovision request built on the Windows removal path.
     */
    public static final int CORPORATE_WIPE = 1;
    /**
     * Sent as wipeReason alongside CORPORATE_WIPE in those same deprovision requests.
     */
    public static final int RETIRE_DEVICE = 3;

    @Override
    public void processData(DCQueueData qData)
    {
        // Parsing happens before the type check, so every item, including types 50 and 51, must
        // carry JSON-object text; a parse failure throws out of processData instead of being
        // logged by a handler.
        JSONObject data = new JSONObject(qData.queueData.toString());
        logger.log(Level.INFO, "Going to process data : {0}", data);

        if (qData.queueDataType == ModernMgmtHandler.RESOURCE_MANAGED)
        {
            handleModernDeviceadded(data);
        }
        else if (qData.queueDataType == ModernMgmtHandler.RESOURCE_UNMANAGED)
        {
            handleModernDeviceremoved(data);
        }
        else if (qData.queueDataType == ModernMgmtHandler.AGENT_MOVED)
        {
            handleAgentMovedForModernMgmt(data);
        }
        else if (qData.queueDataType == 50)
        {
            InvModernMgmtDataPopulator.updateMDMManagedAppListStatus(qData);
        }
        else if (qData.queueDataType == 51)
        {
            InvModernMgmtDataPopulator.updateMDMDeviceScanTime(qData);
        }

    }

    private void handleAgentMovedForModernMgmt(JSONObject data)
    {
        try
        {
            // getLong throws JSONException when either key is missing or not numeric; the outer
            // catch logs it at WARNING and no scope change is made.
            Long oldBranchId = data.getLong("OLD_BRANCH_OFFICE_ID");
            Long resourceID = data.getLong("RESOURCE_ID");
            if (oldBranchId != null)
            {
                // Technicians of the branch the agent left; the REMOVE_SCOPE call below takes the
                // device out of their scope.
                ArrayList<Long> technicianList = DCCoreUserHandler.getUserListForRO(oldBranchId);

                Long[] resourceListArray = new Long[1];
                resourceListArray[0] = resourceID;
                // Maps the single resource to its device IDs; an empty result skips removal, but
                // the ADD_OR_UPDATE_SCOPE step below still runs.
                List<Long> deviceList = UEMDeviceHandler.getDeviceIdFromResouceId(resourceListArray);
                if (deviceList.size() > 0)
                {
                    // Remove the device from the scope of the old branch office's technicians
                    try
                    {
                        // Every technician maps to the same deviceList instance, so all map values
                        // share one list.
                        Map<Long, List<Long>> technicianDeiceMap = new HashMap<>();
                        for (Long techID: technicianList)
                        {
                            technicianDeiceMap.put(techID, deviceList);
                        }
                        JSONObject params = new JSONObject();
                        params.put("technicianMap", technicianDeiceMap);
                        DCApiFactoryProvider.getDCModernMgmtAPI().rbdaListener(RBDAAction.REMOVE_SCOPE, params);
                    }
                    catch (Exception e)
                    {
                        // This inner catch only logs, so a removal failure does not stop the
                        // add-or-update step that follows.
                        logger.log(Level.SEVERE, "Exception in SoMListenerForModernMgmt.computerAgentMoved - remove resource", e);
                    }
                }
                List resourceList = new ArrayList();
                resourceList.add(resourceID);
                // Builds a technician-to-customer-to-device map for the resource, looked up after
                // the move and independent of the old branch ID.
                Map<Long, Map<Long, List<Long>>> techniciansCustomerDeviceMap = UEMDeviceHandler.getTechnicaianCustomerDeviceMapForResource(resourceList);
                JSONObject params = new JSONObject();

                params.put("technicianMap", techniciansCustomerDeviceMap);
                // Sent with deleteAndAdd set; this call follows REMOVE_SCOPE, so the old branch's
                // technicians lose the device before scope is re-added.
                params.put("deleteAndAdd", Boolean.TRUE);
                DCApiFactoryProvider.getDCModernMgmtAPI().rbdaListener(RBDAAction.ADD_OR_UPDATE_SCOPE, params);
            }
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "Exception in handleAgentMovedForModernMgmt ", e);
        }
    }

    private void handleModernDeviceremoved(JSONObject data)
    {
        try
        {
            // operation_type is required here (getInt throws if it is absent) and goes to the
            // platform handler; the listener sends RESOURCE_UNMANAGED for unmanaged computers and
            // RESOURCE_MANAGED for deleted ones.
            Integer platform = data.getInt("PLATFORM_TYPE");
            Object[] resList = data.getJSONArray("RESOURCE_ID").toList().toArray();
            Integer operationtype = data.getInt("operation_type");

            // 0 = equal, 1 = not equal, 8 = in
            Criteria computerDeviceMappingNullCriteria = new Criteria(Column.getColumn("ComputerToDeviceMapping", "DEVICE_ID"), -1L, QueryConstants.EQUAL);
            // Limits both queries to the payload's resources; combined with DEVICE_ID = -1 it
            // selects computers without a mapped device, and later with DEVICE_ID != -1 those with
            // one, so a Windows resource goes either to the unmanage call or to the deprovision
            // loop.
            Criteria resCriteria = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), resList, QueryConstants.IN);

            if (platform == UEMConstants.MODERN_MGMT_WINDOWS)
            {
                WindowsModernMgmtHandler windowsModernMgmtHandler = new WindowsModernMgmtHandler(operationtype);
                JSONObject unmanagedComputerDetails = windowsModernMgmtHandler.getModernMgmtCompatibleResources(resCriteria.and(computerDeviceMappingNullCriteria));

                // The Windows handler is called only when at least one matching resource was
                // found.
                if (unmanagedComputerDetails.length() != 0)
                {
                    windowsModernMgmtHandler.modernMgmtCapableResourceUnmanaged(unmanagedComputerDetails);
                }
            }
            else if (platform == UEMConstants.MODERN_MGMT_MAC)
            {
                MacModernMgmtHandler macMordernMgmtHandler = new MacModernMgmtHandler(operationtype);
                JSONObject unmanagedComputerDetails = macMordernMgmtHandler.getModernMgmtCompatibleResources(resCriteria.and(computerDeviceMappingNullCriteria));

                // macOS devices are not deprovisioned automatically; they have to be deprovisioned manually
                logger.log(Level.INFO, "DC Agent removed for these mac , removing from Staged devices view MDM if present : {0}", Arrays.toString(new Object[]
                {
                    resList
                }));

                // Unlike Windows, the Mac handler is called even when no resource matched; adding
                // PLATFORM_TYPE makes the object non-empty in every case.
                unmanagedComputerDetails.put("PLATFORM_TYPE", UEMConstants.MODERN_MGMT_MAC);
                macMordernMgmtHandler.modernMgmtCapableResourceUnmanaged(unmanagedComputerDetails);

                logger.log(Level.INFO, "DC Agent removed for these mac , But following macOS will not be automatically deprovisioned, user show manually deprovision : {0}", Arrays.toString(new Object[]
                {
                    resList
                }));

            }

            // Deprovisioning runs for Windows only; Mac computers that have a mapped device get no
            // request here.
            if (platform == UEMConstants.MODERN_MGMT_WINDOWS)
            {
                Criteria computerDeviceMappingAssignedCriteria = new Criteria(Column.getColumn("ComputerToDeviceMapping", "DEVICE_ID"), -1L, QueryConstants.NOT_EQUAL);
                // Fetches the mapping rows whose DEVICE_ID is not -1 for the payload's resources;
                // each row yields one DEPROVISION_DEVICE request.
                DataObject dao = SyMUtil.getPersistence().get("ComputerToDeviceMapping", resCriteria.and(computerDeviceMappingAssignedCriteria));
                Iterator<Row> computerToDeviceMappingRows = dao.getRows("ComputerToDeviceMapping");
                while (computerToDeviceMappingRows.hasNext())
                {
                    Row computerToDeviceMappingRow = computerToDeviceMappingRows.next();
                    Long managedDeviceId = (Long) computerToDeviceMappingRow.get("DEVICE_ID");
                    JSONObject deprovisionJson = new JSONObject();
                    deprovisionJson.put("managedDeviceId", managedDeviceId);
                    deprovisionJson.put("wipeType", CORPORATE_WIPE);
                    deprovisionJson.put("wipeReason", RETIRE_DEVICE);
                    deprovisionJson.put("otherReason", I18N.getMsg("mdm.db.modern_mgmt_device_removed", new Object[0]));

                    // An exception from one request leaves the loop, so later devices in the same
                    // item are not deprovisioned; all three catches below only log.
                    DCApiFactoryProvider.getDCModernMgmtAPI().computerListener(ComputerAction.DEPROVISION_DEVICE, deprovisionJson);
                }
            }
        }
        catch (DataAccessException ex)
        {
            logger.log(Level.SEVERE, "DataAccessException in SoMListenerForModernMgmt.computersNotManaged", ex);
        }
        catch (JSONException ex)
        {
            logger.log(Level.SEVERE, "JSONException in SoMListenerForModernMgmt.computersNotManaged", ex);
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Exception in SoMListenerForModernMgmt.computersNotManaged", ex);
        }
    }

    private void handleModernDeviceadded(JSONObject data)
    {
        try
        {

            Integer platform = data.getInt("PLATFORM_TYPE");
            Object[] resList = data.getJSONArray("RESOURCE_ID").toList().toArray();
            // Added and managed items use one criteria, the payload's ManagedComputer resources,
            // without the device-mapping filter that the removal path adds.
            Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), resList, QueryConstants.IN);

            if (platform == UEMConstants.MODERN_MGMT_WINDOWS)
            {
                try
                {
                    logger.log(Level.INFO, "Inside addOrUpdateModernMgmtResources for  windows platform...");
                    logger.log(Level.INFO, "Following windows machine resourceIDss has come for windows mdm management : {0}", Arrays.toString(new Object[]
                    {
                        resList
                    }));
                    // Handlers on this path always get RESOURCE_MANAGED instead of a payload
                    // operation_type, since managed payloads carry none.
                    WindowsModernMgmtHandler windowsModernMgmtHandler = new WindowsModernMgmtHandler(ModernMgmtHandler.RESOURCE_MANAGED);
                    JSONObject managedComputerDetails = windowsModernMgmtHandler.getModernMgmtCompatibleResources(criteria);

                    if (managedComputerDetails.length() != 0)
                    {
                    }
                }
                catch (DataAccessException ex)
                {
                    logger.log(Level.SEVERE, "DataAccessException in SoMListenerForModernMgmt.computersManaged/Added", ex);
                }
                catch (JSONException ex)
                {
                    logger.log(Level.SEVERE, "JSONException in SoMListenerForModernMgmt.computersManaged/Added", ex);
                }
            }
            else if (platform == UEMConstants.MODERN_MGMT_MAC)
            {
                logger.log(Level.INFO, "Inside addOrUpdateModernMgmtResources for  macPlatformResources...");
                logger.log(Level.INFO, "Following mac machine resourceIDss has come for mac management : {0}", Arrays.toString(new Object[]
                {
                    resList
                }));
                try
                {
                    MacModernMgmtHandler macModernMgmtHandler = new MacModernMgmtHandler(ModernMgmtHandler.RESOURCE_MANAGED);
                    JSONObject managedComputerDetails = macModernMgmtHandler.getModernMgmtCompatibleResources(criteria);
                    // Mac resources found compatible are passed on as managed; when none are
                    // found, no handler call is made.
                    if (managedComputerDetails.length() != 0)
                    {
                        macModernMgmtHandler.modernMgmtCapableResourceManaged(managedComputerDetails);
                    }
                }
                catch (DataAccessException ex)
                {
                    logger.log(Level.SEVERE, "macPlatfomResources DataAccessException in SoMListenerForModernMgmt.computersManaged/Added", ex);
                }
                catch (JSONException ex)
                {
                    logger.log(Level.SEVERE, "macPlatfomResources JSONException in SoMListenerForModernMgmt.computersManaged/Added", ex);
                }
            }
        }
        catch (Exception e)
        {
            // The outer catch covers payload errors such as a missing PLATFORM_TYPE or
            // RESOURCE_ID, logged at WARNING.
            logger.log(Level.WARNING, "Exception in handleModernDeviceadded ", e);
        }
    }

}
