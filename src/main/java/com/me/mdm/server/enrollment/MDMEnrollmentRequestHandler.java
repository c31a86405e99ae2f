package com.me.mdm.server.enrollment;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.mdm.server.enrollment.api.model.UpdateDeviceNameModel;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Device enrollment requests (DeviceEnrollmentRequest) and the device each one enrolled
 * (EnrollmentRequestToDevice): adding a request, changing its properties, finding the request of
 * a device, and the device name kept for a request.
 */
public class MDMEnrollmentRequestHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMEnrollment");

    /** Properties of an enrollment request stored as the DeviceEnrollmentRequest columns of the same name. */
    private static final List<String> REQUEST_COLUMNS = Arrays.asList("MANAGED_USER_ID", "USER_ID", "UDID", "OWNED_BY", "PLATFORM_TYPE",
            "ENROLLMENT_TYPE", "REQUEST_STATUS", "REQUESTED_TIME", "AUTH_MODE", "REMARKS", "IS_SELF_ENROLLMENT", "POLICY_NAME", "VALIDITY", "ONE_TIME_ONLY");

    /**
     * Adds an enrollment request from the properties named as its columns (isSelfEnroll for
     * IS_SELF_ENROLLMENT; the request time defaults to now), and gives the properties with its
     * ENROLLMENT_REQUEST_ID.
     */
    public static Properties addEnrollmentRequest(Properties enrollProperties) throws Exception {
        Row row = new Row("DeviceEnrollmentRequest");
        for (String column : REQUEST_COLUMNS) {
            Object value = enrollProperties.get(column);
            if (value != null) {
                row.set(column, value);
            }
        }
        if (enrollProperties.get("isSelfEnroll") != null) {
            row.set("IS_SELF_ENROLLMENT", Boolean.valueOf(String.valueOf(enrollProperties.get("isSelfEnroll"))));
        }
        if (row.get("REQUESTED_TIME") == null) {
            row.set("REQUESTED_TIME", System.currentTimeMillis());
        }
        row.set("DB_UPDATED_TIME", System.currentTimeMillis());
        DataObject dataObject = MDMUtil.getPersistence().constructDataObject();
        dataObject.addRow(row);
        dataObject = MDMUtil.getPersistence().add(dataObject);
        Long erid = Long.valueOf(String.valueOf(dataObject.getFirstValue("DeviceEnrollmentRequest", "ENROLLMENT_REQUEST_ID")));
        enrollProperties.put("ENROLLMENT_REQUEST_ID", erid);
        LOGGER.log(Level.INFO, "Enrollment request {0} added", erid);
        return enrollProperties;
    }

    /** Sets the request's columns named by the keys of the properties (e.g. UDID). */
    public static void updateEnrollmentRequestProperties(Long enrollmentRequestId, JSONObject properties) throws Exception {
        DataObject dataObject = MDMUtil.getPersistence().get("DeviceEnrollmentRequest",
                new Criteria(Column.getColumn("DeviceEnrollmentRequest", "ENROLLMENT_REQUEST_ID"), enrollmentRequestId, QueryConstants.EQUAL));
        if (dataObject.isEmpty()) {
            throw new Exception("No enrollment request " + enrollmentRequestId);
        }
        Row row = dataObject.getFirstRow("DeviceEnrollmentRequest");
        for (String key : properties.keySet()) {
            row.set(key, properties.get(key) == JSONObject.NULL ? null : properties.get(key));
        }
        row.set("DB_UPDATED_TIME", System.currentTimeMillis());
        dataObject.updateRow(row);
        MDMUtil.getPersistence().update(dataObject);
    }

    /** The enrollment request the managed device enrolled through; null for none. */
    public static Long getEnrollmentRequestIdFromManagedDeviceID(Long managedDeviceId) throws Exception {
        DataObject dataObject = MDMUtil.getPersistence().get("EnrollmentRequestToDevice",
                new Criteria(Column.getColumn("EnrollmentRequestToDevice", "MANAGED_DEVICE_ID"), managedDeviceId, QueryConstants.EQUAL));
        return dataObject.isEmpty() ? null : Long.valueOf(String.valueOf(dataObject.getFirstValue("EnrollmentRequestToDevice", "ENROLLMENT_REQUEST_ID")));
    }

    /**
     * The enrollment request of the device of this UDID: the request of the managed device, else the
     * latest request that carries the UDID; null for none.
     */
    public static Long getEridFromUdid(String udid) throws Exception {
        DataObject deviceDO = MDMUtil.getPersistence().get("ManagedDevice", new Criteria(Column.getColumn("ManagedDevice", "UDID"), udid, QueryConstants.EQUAL));
        if (!deviceDO.isEmpty()) {
            Long erid = getEnrollmentRequestIdFromManagedDeviceID(Long.valueOf(String.valueOf(deviceDO.getFirstValue("ManagedDevice", "RESOURCE_ID"))));
            if (erid != null) {
                return erid;
            }
        }
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DeviceEnrollmentRequest"));
        selectQuery.addSelectColumn(Column.getColumn("DeviceEnrollmentRequest", "*"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("DeviceEnrollmentRequest", "UDID"), udid, QueryConstants.EQUAL));
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("DeviceEnrollmentRequest", "ENROLLMENT_REQUEST_ID"), false));
        DataObject requestDO = MDMUtil.getPersistence().get(selectQuery);
        return requestDO.isEmpty() ? null : Long.valueOf(String.valueOf(requestDO.getFirstValue("DeviceEnrollmentRequest", "ENROLLMENT_REQUEST_ID")));
    }

    /**
     * Renames the device (ManagedDeviceExtn.NAME) and keeps the name given for its enrollment
     * request (EnrollmentRequestDeviceName: NAME, MANAGED_DEVICE_ID, IS_MODIFIED).
     */
    public static void updateDeviceName(UpdateDeviceNameModel updateDeviceNameModel) throws Exception {
        JSONObject nameJson = updateDeviceNameModel.getAsJson();
        Long managedDeviceId = updateDeviceNameModel.getManagedDeviceId();
        DataObject extnDO = MDMUtil.getPersistence().get("ManagedDeviceExtn",
                new Criteria(Column.getColumn("ManagedDeviceExtn", "MANAGED_DEVICE_ID"), managedDeviceId, QueryConstants.EQUAL));
        if (extnDO.isEmpty()) {
            Row extnRow = new Row("ManagedDeviceExtn");
            extnRow.set("MANAGED_DEVICE_ID", managedDeviceId);
            extnRow.set("NAME", updateDeviceNameModel.getDeviceName());
            extnRow.set("LAST_MODIFIED_TIME", System.currentTimeMillis());
            extnDO.addRow(extnRow);
            MDMUtil.getPersistence().add(extnDO);
        } else {
            Row extnRow = extnDO.getFirstRow("ManagedDeviceExtn");
            extnRow.set("NAME", updateDeviceNameModel.getDeviceName());
            extnRow.set("LAST_MODIFIED_TIME", System.currentTimeMillis());
            extnDO.updateRow(extnRow);
            MDMUtil.getPersistence().update(extnDO);
        }
        DataObject nameDO = MDMUtil.getPersistence().get("EnrollmentRequestDeviceName",
                new Criteria(Column.getColumn("EnrollmentRequestDeviceName", "ENROLLMENT_REQUEST_ID"), nameJson.get("ENROLLMENT_REQUEST_ID"), QueryConstants.EQUAL));
        Row nameRow = nameDO.isEmpty() ? new Row("EnrollmentRequestDeviceName") : nameDO.getFirstRow("EnrollmentRequestDeviceName");
        for (String key : nameJson.keySet()) {
            nameRow.set(key, nameJson.get(key));
        }
        if (nameDO.isEmpty()) {
            nameDO.addRow(nameRow);
            MDMUtil.getPersistence().add(nameDO);
        } else {
            nameDO.updateRow(nameRow);
            MDMUtil.getPersistence().update(nameDO);
        }
        LOGGER.log(Level.INFO, "Device {0} renamed from {1} to {2}", new Object[]{managedDeviceId, updateDeviceNameModel.getOldDeviceName(), updateDeviceNameModel.getDeviceName()});
    }

    /** True when the content starts with the UTF-8 byte order mark (EF BB BF). Reads the stream to its end and closes it. */
    public static boolean isBOMPresent(InputStream inputStream) throws Exception {
        byte[] content = readAll(inputStream);
        return content.length >= 3 && (content[0] & 0xFF) == 0xEF && (content[1] & 0xFF) == 0xBB && (content[2] & 0xFF) == 0xBF;
    }

    /** True when the content is valid UTF-8. Reads the stream to its end and closes it. */
    public static boolean isUTFencoding(InputStream inputStream) throws Exception {
        byte[] content = readAll(inputStream);
        try {
            StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(content));
            return true;
        } catch (CharacterCodingException ex) {
            return false;
        }
    }

    private static byte[] readAll(InputStream inputStream) throws Exception {
        try (InputStream in = inputStream; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return out.toByteArray();
        }
    }
}
