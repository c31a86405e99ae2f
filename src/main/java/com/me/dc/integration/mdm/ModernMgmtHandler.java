/*
 * Bridges computers managed by the legacy agent to the modern management service. getInstance
 * picks a Windows or Mac subclass, which fixes the platform and an operation type for the
 * handler's lifetime. getModernMgmtCompatibleResources reads managed computers of that platform,
 * with their device mapping, into JSON keyed by resource ID. getApiRequestJSONFromLegacyJSON
 * reshapes that JSON into a device-list body, and processDevicesForModernMgmt or
 * modernMgmtCapableResourceUnmanaged posts it as an add/update or delete action. The static
 * helpers look up the ComputerToDeviceMapping table in either direction between legacy resource
 * IDs and device IDs.
 */
package com.me.dc.integration.mdm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.integration.mdm.mac.MacModernMgmtHandler;
import com.me.dc.integration.mdm.mdmactions.ComputerAction;
import com.me.dc.integration.mdm.windows.WindowsModernMgmtHandler;
import com.me.dc.server.factory.DCApiFactoryProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ModernMgmtHandler {

    /**
     * One static logger shared by every handler instance and by the static helpers.
     */
    protected static Logger logger = Logger.getLogger("MDMModernMgmtLogger");
    /**
     * Operation codes passed to the constructor; in the code shown, RESOURCE_MANAGED and
     * RESOURCE_UNMANAGED change which fields are sent and which managed status is queried.
     */
    public static final Integer RESOURCE_MANAGED = 1;
    public static final Integer RESOURCE_UNMANAGED = 2;
    public static final Integer USER_ASSIGNED = 3;
    public static final Integer RESOURCE_REMOVED = 4;
    public static final Integer AGENT_MOVED = 5;

    public static final String RESPONSE = "response";

    /**
     * Stays -1 only until the constructor runs; it holds a UEMConstants modern platform code and
     * selects both the OS_PLATFORM filter and the uemPlatformType sent with each request.
     */
    protected Integer modernMgmtPlatformType = -1;
    protected Map resourceMap = null;
    protected Integer operationType = null;

    /**
     * Returns null for any platform code other than the modern Windows or Mac code, so callers
     * must check the result before use.
     */
    public static ModernMgmtHandler getInstance(Integer platformType, Integer operationType) {
        ModernMgmtHandler modernMgmtHandler = null;

        if (platformType.equals(UEMConstants.MODERN_MGMT_WINDOWS)) {
            modernMgmtHandler = new WindowsModernMgmtHandler(operationType);
        } else if (platformType.equals(UEMConstants.MODERN_MGMT_MAC)) {
            modernMgmtHandler = new MacModernMgmtHandler(operationType);
        }

        return modernMgmtHandler;
    }

    public static JSONObject getDCServerDetails(JSONObject requestJSON) {
        JSONObject response = null;
        try {
            // CUSTOMER_ID is parsed from its string form, so both a number and a numeric string
            // are accepted; any parse or lookup failure is logged and null is returned instead of
            // throwing.
            Long customerID = Long.parseLong(requestJSON.get("CUSTOMER_ID").toString());
            response = new JSONObject(SoMUtil.getInstance().getServerDetailsHashMap(customerID));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to fetch DC server details", e);
        }
        return response;
    }

    /**
     * The platform and operation type are fixed here and never reassigned in this class, so one
     * instance serves one kind of request.
     */
    public ModernMgmtHandler(Integer platformType, Integer operationType) {
        modernMgmtPlatformType = platformType;
        this.operationType = operationType;
    }

    /**
     * Implemented by the platform subclasses that getInstance creates.
     */
    public abstract JSONObject modernMgmtCapableResourceManaged(JSONObject resourceDetails);

    public HashMap<Integer, Integer> modernMgmtPFTypeToLegacyPFType = new HashMap<Integer, Integer>() {
        {
            put(UEMConstants.MODERN_MGMT_WINDOWS, 1);
            put(UEMConstants.MODERN_MGMT_MAC, 2);
        }
    };

    /**
     * Builds the device body from the legacy JSON and posts it as DELETE_DEVICE_STAGED; the
     * outcome is only logged, and every exception is caught, so callers get no signal of failure.
     */
    public void modernMgmtCapableResourceUnmanaged(JSONObject unmanagedComputerDetails) {
        try {
            JSONObject apiRequestBody = getApiRequestJSONFromLegacyJSON(unmanagedComputerDetails);
             JSONObject apiRequestJson = new JSONObject();
             apiRequestJson.put("msg_body", apiRequestBody);
             apiRequestJson.put("uemPlatformType", modernMgmtPlatformType);
             JSONObject responseJson = DCApiFactoryProvider.getDCModernMgmtAPI().computerListener(ComputerAction.DELETE_DEVICE_STAGED, apiRequestJson);
            // Success means the Status text contains "true" in any case; the 200 in the log
            // message is a fixed value, not a code read from the response.
            if (responseJson.optString("Status").toLowerCase().contains("true")) {
                logger.log(Level.INFO, "Deleted device details {0} successfully posted to ModernMgmtServer. Response code - {1}, Response body - {2}", new Object[]{apiRequestBody.toString(), 200, responseJson.toString()});
            } else {
                logger.log(Level.SEVERE, "Exception in posting device details {0} to ModernMgmtServer. Response code - {1}, Response body - {2}", new Object[]{apiRequestBody.toString(), "Error", responseJson.toString()});
            }
        } catch (JSONException ex) {
            logger.log(Level.SEVERE, "JSONException in modernMgmtCapableResourceManaged method", ex);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in modernMgmtCapableResourceManaged method", ex);
        }
    }

    /**
     * Implemented by the platform subclasses that getInstance creates.
     */
    public abstract Properties getAssignUserPropertiesForLegacyAgent(JSONObject legacyAgentDetails);

    /**
     * Queries managed computers of this handler's platform and returns JSON keyed by resource ID
     * string, each entry holding the fields that getApiRequestJSONFromLegacyJSON later reads.
     */
    public JSONObject getModernMgmtCompatibleResources(Criteria criteria) throws DataAccessException, JSONException {
        JSONObject modernMgmtResJSON = new JSONObject();
        List serialnumbers = new ArrayList();
        // The caller's criteria are narrowed to this handler's legacy OS_PLATFORM value, so a Mac
        // handler never returns Windows computers.
        Criteria platformCriteria = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), modernMgmtPFTypeToLegacyPFType.get(this.modernMgmtPlatformType), QueryConstants.EQUAL);
        if (criteria == null) {
            criteria = platformCriteria;
        } else {
            criteria = criteria.and(platformCriteria);
        }
        DataObject managedComputerDetailsDO = getManagedComputerDetailsDO(criteria);
        if (!managedComputerDetailsDO.isEmpty()) {
            Iterator<Row> rowIterator = managedComputerDetailsDO.getRows("ManagedComputer");
            while (rowIterator.hasNext()) {
                Row managedComputerRow = rowIterator.next();
                Long managedComputerId = (Long) managedComputerRow.get("RESOURCE_ID");
                String managedComputerName = (String) managedComputerRow.get("FULL_NAME");
                String managedComputerUUID = (String) managedComputerRow.get("UUID");

                // Computer is left-joined, but the OS_PLATFORM filter above only matches rows that
                // have a Computer row, so computerRow and osPlatform are set here.
                Row computerRow = managedComputerDetailsDO.getRow("Computer", new Criteria(Column.getColumn("Computer", "RESOURCE_ID"), managedComputerId, QueryConstants.EQUAL));
                String osVersion = (String) computerRow.get("OS_VERSION");
                Integer osPlatform = (Integer) computerRow.get("OS_PLATFORM");
                // Legacy value 1 becomes the modern Windows code and any other value the modern
                // Mac code, e.g. OS_PLATFORM 2 yields MODERN_MGMT_MAC.
                osPlatform = (osPlatform.intValue() == 1) ? UEMConstants.MODERN_MGMT_WINDOWS : UEMConstants.MODERN_MGMT_MAC;

                Row resourceRow = managedComputerDetailsDO.getRow("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), managedComputerId, QueryConstants.EQUAL));
                String domainNetbiosName = (String) resourceRow.get("DOMAIN_NETBIOS_NAME");
                Long customerID = (Long) resourceRow.get("CUSTOMER_ID");

                // InvComputer is left-joined and may be missing; model then stays "" and
                // domainRole -1, which later sends is_domain_joined as false.
                Row invComputerRow = managedComputerDetailsDO.getRow("InvComputer", new Criteria(Column.getColumn("InvComputer", "COMPUTER_ID"), managedComputerId, QueryConstants.EQUAL));
                String model = "";
                Integer domainRole = -1;
                if (invComputerRow != null) {
                    model = (String) invComputerRow.get("MODEL");
                    domainRole = (Integer) invComputerRow.get("DOMAIN_ROLE");
                }

                // Computers with no ComputerToDeviceMapping row are left out of the result
                // entirely.
                Row resDevRow = managedComputerDetailsDO.getRow("ComputerToDeviceMapping", new Criteria(Column.getColumn("ComputerToDeviceMapping", "RESOURCE_ID"), managedComputerId, QueryConstants.EQUAL));
                if (resDevRow != null) {
                    String serialNumber = (String) resDevRow.get("SERVICETAG");
                    // Only the first computer seen for a given SERVICETAG is kept, so the query's
                    // sort on Resource NAME decides which one wins; a null serial counts as a
                    // value too, so only one computer with no serial is kept.
                    if (serialnumbers.contains(serialNumber)) {
                        continue;
                    }
                    String udid = (String) resDevRow.get("UDID");
                    // A missing UDID becomes "", which getApiRequestJSONFromLegacyJSON treats as
                    // absent.
                    if (udid == null) {
                        udid = "";
                    }

                    JSONObject modernMgmtComputerJSON = null;
                    String sManagedComputerId = managedComputerId.toString();
                    // An entry already present under this ID is updated in place instead of
                    // replaced.
                    if (modernMgmtResJSON.has(sManagedComputerId)) {
                        modernMgmtComputerJSON = modernMgmtResJSON.getJSONObject(sManagedComputerId);
                    } else {
                        modernMgmtComputerJSON = new JSONObject();
                    }
                    modernMgmtComputerJSON.put("FULL_NAME", managedComputerName);
                    modernMgmtComputerJSON.put("DOMAIN_ROLE", domainRole);
                    modernMgmtComputerJSON.put("OS_VERSION", osVersion);
                    modernMgmtComputerJSON.put("PLATFORM_TYPE", osPlatform);
                    modernMgmtComputerJSON.put("DOMAIN_NETBIOS_NAME", domainNetbiosName);
                    modernMgmtComputerJSON.put("CUSTOMER_ID", customerID);
                    modernMgmtComputerJSON.put("UUID", managedComputerUUID);
                    modernMgmtComputerJSON.put("SERVICETAG", serialNumber);
                    modernMgmtComputerJSON.put("MODEL", model);
                    modernMgmtComputerJSON.put("UDID", udid);

                    modernMgmtResJSON.put(sManagedComputerId, modernMgmtComputerJSON);
                    // Recorded only after the entry is stored, so skipped rows never block a later
                    // computer's serial.
                    serialnumbers.add(serialNumber);
                }
            }
        }
        return modernMgmtResJSON;
    }

    /**
     * Selects every column from ManagedComputer and its joined tables into one DataObject, from
     * which the caller reads each table's rows by table name and resource ID.
     */
    private DataObject getManagedComputerDetailsDO(Criteria criteria) throws DataAccessException {
        SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("ManagedComputer"));
        query.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ManagedComputer", "InvComputer", new String[]{"RESOURCE_ID"}, new String[]{"COMPUTER_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("Resource", "ADResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("Resource", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("ADResource", "ADComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("ManagedComputer", "ComputerToDeviceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        query.addSortColumn(new SortColumn("Resource", "NAME", false));
        query.addSelectColumn(new Column(null, "*"));
        // By default the scope criteria are applied; for an unmanaged operation they are replaced,
        // not combined, by a MANAGED_STATUS of 62.
        Criteria managedStatusCriteria = SoMUtil.getInstance().getScopeCriteria();
        if (operationType == RESOURCE_UNMANAGED) {
            managedStatusCriteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), new Integer(62), QueryConstants.EQUAL);
        }
        if (criteria == null) {
            criteria = managedStatusCriteria;
        } else {
            criteria = criteria.and(managedStatusCriteria);
        }
        query.setCriteria(criteria);
        DataObject managedComputerDAO = SyMUtil.getPersistence().get(query);
        return managedComputerDAO;
    }

    /**
     * Turns legacy per-computer JSON, keyed by resource ID, into a body shaped like
     * {"devices":[...],"tech_user_id":1}. The fields copied depend on the operation type. For
     * operation types other than managed and unmanaged, only device unique props are sent. An entry
     * that lacks a field it needs is logged and thrown, so that no body is posted without it.
     */
    protected JSONObject getApiRequestJSONFromLegacyJSON(JSONObject legacyComputerDetailsJSON) {
        JSONObject apiRequestBodyJSON = new JSONObject();
        JSONArray apiRequestBodyJSONArray = new JSONArray();
        try {
            Iterator<String> managedComputerIter = legacyComputerDetailsJSON.keys();
            while (managedComputerIter.hasNext()) {
                String managedComputerId = managedComputerIter.next();
                JSONObject managedComputerDetailsJSON = legacyComputerDetailsJSON.getJSONObject(managedComputerId);
                JSONObject apiRequestComputerDetail = new JSONObject();
                // For a managed operation the customer ID is sent under both a lower-case and an
                // upper-case key; getInt and getLong throw if a field is missing, which the catch
                // below logs and rethrows.
                if (operationType == RESOURCE_MANAGED) {
                    apiRequestComputerDetail.put("device_name", managedComputerDetailsJSON.get("FULL_NAME").toString());
                    // Only DOMAIN_ROLE 1 counts as domain joined, e.g. 1 gives true while 0 or the
                    // -1 default gives false.
                    apiRequestComputerDetail.put("is_domain_joined", (managedComputerDetailsJSON.getInt("DOMAIN_ROLE") == 1) ? Boolean.TRUE : Boolean.FALSE);
                    apiRequestComputerDetail.put("domain_or_workgroup_name", managedComputerDetailsJSON.get("DOMAIN_NETBIOS_NAME").toString());
                    apiRequestComputerDetail.put("customer_id", managedComputerDetailsJSON.getLong("CUSTOMER_ID"));
                    apiRequestComputerDetail.put("CUSTOMER_ID", managedComputerDetailsJSON.getLong("CUSTOMER_ID"));
                }
                if (operationType == RESOURCE_UNMANAGED) {
                    apiRequestComputerDetail.put("CUSTOMER_ID", managedComputerDetailsJSON.getLong("CUSTOMER_ID"));
                }
                JSONObject deviceUniquePropsJSON = new JSONObject();
                if (managedComputerDetailsJSON.has("SERVICETAG")) {
                    deviceUniquePropsJSON.put("serial_number", managedComputerDetailsJSON.get("SERVICETAG").toString());
                }
                if (managedComputerDetailsJSON.has("UUID")) {
                    deviceUniquePropsJSON.put("uuid", managedComputerDetailsJSON.get("UUID").toString());
                }
                // A non-empty UDID overwrites the uuid key taken from UUID, so the MDM identifier
                // wins when both exist.
                if (!managedComputerDetailsJSON.optString("UDID", "").isEmpty()) {
                    deviceUniquePropsJSON.put("uuid", managedComputerDetailsJSON.get("UDID").toString());
                }
                // device_unique_props is attached only when it holds at least one key.
                if (0 != deviceUniquePropsJSON.length()) {
                    apiRequestComputerDetail.put("device_unique_props", deviceUniquePropsJSON);
                }
                if (operationType == RESOURCE_MANAGED) {
                    JSONObject deviceAdditionalDetailsJSON = new JSONObject();
                    if (managedComputerDetailsJSON.has("MODEL")) {
                        deviceAdditionalDetailsJSON.put("device_model", managedComputerDetailsJSON.get("MODEL").toString());
                    }
                    if (managedComputerDetailsJSON.has("OS_VERSION")) {
                        deviceAdditionalDetailsJSON.put("os_version", managedComputerDetailsJSON.get("OS_VERSION").toString());
                    }
                    if (0 != deviceAdditionalDetailsJSON.length()) {
                        apiRequestComputerDetail.put("device_additional_details", deviceAdditionalDetailsJSON);
                    }
                    apiRequestComputerDetail.put("force_otp_regeneration", (managedComputerDetailsJSON.optBoolean("force_otp_regeneration", Boolean.FALSE)));
                    deviceUniquePropsJSON.put("generic_id", managedComputerId);
                    JSONObject deviceToken = new JSONObject();
                    // The token object is attached before it is filled; since the same object is
                    // shared, the otp still appears, defaulting to the resource ID, e.g.
                    // {"otp":"101"}.
                    apiRequestComputerDetail.put("device_tokens", deviceToken);
                    deviceToken.put("otp", managedComputerDetailsJSON.optString("otp", managedComputerId));
                }
                apiRequestBodyJSONArray.put(apiRequestComputerDetail);
            }
            apiRequestBodyJSON.put("devices", apiRequestBodyJSONArray);
            // Every body carries the fixed technician user ID 1.
            apiRequestBodyJSON.put("tech_user_id", 1L);   //default user add
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in ModernMgmtHandler.getApiRequestJSONFromLegacyJSON method", ex);
            throw ex;
        }
        return apiRequestBodyJSON;
    }

    /**
     * Posts the reshaped device body as ADD_OR_UPDATE_DEVICE_STAGED and returns the service
     * response; if building or sending fails, the exception is logged and an empty JSON object is
     * returned.
     */
    public JSONObject processDevicesForModernMgmt(JSONObject managedComputerDetails) {
        JSONObject responseJson = new JSONObject();
        try {
            JSONObject apiRequestBody = getApiRequestJSONFromLegacyJSON(managedComputerDetails);
            JSONObject apiRequestJson = new JSONObject();
            apiRequestJson.put("msg_body", apiRequestBody);
            apiRequestJson.put("uemPlatformType", modernMgmtPlatformType);
            responseJson = DCApiFactoryProvider.getDCModernMgmtAPI().computerListener(ComputerAction.ADD_OR_UPDATE_DEVICE_STAGED, apiRequestJson);
            // Only the exact Status "DevicesAddedSuccessfully", ignoring case, counts as success;
            // any other response is logged as an error but still returned.
            if (responseJson.optString("Status", "").equalsIgnoreCase("DevicesAddedSuccessfully")) {
                logger.log(Level.INFO, "Successfully posted device details to MDM for Modern Mgmt. Response code - {0}, Response body - {1}", new Object[]{200, responseJson.toString()});
            } else {
                logger.log(Level.SEVERE, "Exception in posting device details to ModernMgmtServer. Response code - {0}, Response body - {1}", new Object[]{"Error", responseJson.toString()});
            }
        } catch (JSONException ex) {
            logger.log(Level.SEVERE, "JSONException in modernMgmtCapableResourceManaged method", ex);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in modernMgmtCapableResourceManaged method", ex);
        }
        return responseJson;
    }

    /**
     * Whether the device that the MDM side describes (UDID, else SerialNumber or SERIAL_NUMBER) is
     * mapped to a computer whose agent is already installed here. UDID is tried before the serial
     * number, as in the mapping updates from MDM.
     */
    public static boolean isManagedEndPoint(JSONObject deviceProps) throws Exception {
        String udid = deviceProps.optString("UDID", "");
        // The key SerialNumber takes precedence over SERIAL_NUMBER; when neither is present the
        // serial is "" and no serial lookup is made.
        String serialNumber = deviceProps.optString("SerialNumber", deviceProps.optString("SERIAL_NUMBER", ""));
        Row mappingRow = null;
        if (!udid.isEmpty()) {
            mappingRow = com.adventnet.sym.server.util.DBUtil.getRowFromDB("ComputerToDeviceMapping", "UDID", udid);
        }
        if (mappingRow == null && !serialNumber.isEmpty()) {
            mappingRow = com.adventnet.sym.server.util.DBUtil.getRowFromDB("ComputerToDeviceMapping", "SERVICETAG", serialNumber);
        }
        // The null check short-circuits, so RESOURCE_ID is read only from a row that was found.
        return mappingRow != null && SoMUtil.getInstance().isAgentInstalled((Long) mappingRow.get("RESOURCE_ID"));
    }

    /**
     * Maps legacy computer resource IDs to their device IDs; null and -1 device IDs are treated as
     * no device and skipped, so the result may be shorter than the input.
     */
    public static List getModernResourceIDForComputer(List<Long> resIDs) throws Exception {
        List modernResourceList = new ArrayList();
        SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(new Table("ComputerToDeviceMapping"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("ComputerToDeviceMapping", "RESOURCE_ID"), resIDs.toArray(), QueryConstants.IN));
        selectQuery.addSelectColumn(Column.getColumn("ComputerToDeviceMapping", "RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ComputerToDeviceMapping", "DEVICE_ID"));
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        if (dataObject != null && !dataObject.isEmpty()) {
            Iterator iterator = dataObject.getRows("ComputerToDeviceMapping");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                Long devID = (Long) row.get("DEVICE_ID");
                if (devID != null && devID != -1) {
                    modernResourceList.add(devID);
                }
            }
        }
        return modernResourceList;
    }

    /**
     * Returns the Resource fields of the computer mapped to the given device ID, or an empty JSON
     * object when there is no mapping; with several mapped rows only the first row is used.
     */
    public static JSONObject getLegacyResourceIDForDevice(Long resID) throws Exception {
        JSONObject jsonObject = new JSONObject();
        SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(new Table("ComputerToDeviceMapping"));
        selectQuery.addJoin(new Join("ComputerToDeviceMapping", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_TYPE"));
        selectQuery.addSelectColumn(Column.getColumn("Resource", "CUSTOMER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("ComputerToDeviceMapping", "DEVICE_ID"), resID, QueryConstants.EQUAL));
        DataObject dataObject = SyMUtil.getPersistenceLite().get(selectQuery);
        if (!dataObject.isEmpty()) {
            Row row = dataObject.getFirstRow("Resource");
            jsonObject.put("RESOURCE_ID", row.get("RESOURCE_ID"));
            jsonObject.put("RESOURCE_TYPE", row.get("RESOURCE_TYPE"));
            jsonObject.put("CUSTOMER_ID", row.get("CUSTOMER_ID"));
            jsonObject.put("DOMAIN_NETBIOS_NAME", row.get("DOMAIN_NETBIOS_NAME"));
            jsonObject.put("NAME", row.get("NAME"));
        }
        return jsonObject;
    }

    /**
     * Returns the listed resources that have no modern device, one JSON object each with the same
     * keys as getLegacyResourceIDForDevice.
     */
    public static JSONArray getLegacyResourceDetailsWithoutModernCapability(List resourceList) throws Exception {
        SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(new Table("Resource"));
        selectQuery.addJoin(new Join("Resource", "ComputerToDeviceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_TYPE"));
        selectQuery.addSelectColumn(Column.getColumn("Resource", "CUSTOMER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
        Criteria resCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceList.toArray(), QueryConstants.IN);
        // DEVICE_ID is compared with null or -1, the same two values
        // getModernResourceIDForComputer treats as no device; the left join gives null DEVICE_ID
        // for a resource with no mapping row.
        Criteria notModernCriteria = new Criteria(Column.getColumn("ComputerToDeviceMapping", "DEVICE_ID"), null, QueryConstants.EQUAL);
        Criteria notModernCriteria2 = new Criteria(Column.getColumn("ComputerToDeviceMapping", "DEVICE_ID"), -1, QueryConstants.EQUAL);
        selectQuery.setCriteria(resCriteria.and(notModernCriteria.or(notModernCriteria2)));
        DataObject dataObject = SyMUtil.getPersistenceLite().get(selectQuery);
        Iterator iterator = dataObject.getRows("Resource");
        JSONArray jsonArray = new JSONArray();
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("RESOURCE_ID", row.get("RESOURCE_ID"));
            jsonObject.put("RESOURCE_TYPE", row.get("RESOURCE_TYPE"));
            jsonObject.put("CUSTOMER_ID", row.get("CUSTOMER_ID"));
            jsonObject.put("DOMAIN_NETBIOS_NAME", row.get("DOMAIN_NETBIOS_NAME"));
            jsonObject.put("NAME", row.get("NAME"));
            jsonArray.put(jsonObject);
        }
        return jsonArray;
    }
}
