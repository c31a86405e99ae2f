/*
 * Looks up one device of the current customer by the request's numeric deviceId and appends a
 * two-column table of its details to the PDF document. customizeMDMReport checks the parameter and
 * builds a joined query. It then reads the first row of each joined table and hands each label and
 * value to addRow, which fills one table row. Nothing is added when the id is missing, non-numeric
 * or not found.
 */
package com.me.mdm.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.lowagie.text.Document;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPTable;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Adds the details of the device an MDM report is about (the request's deviceId, as the device
 * views take it) to the report's PDF: a table of the device's name, platform, model, OS version,
 * serial number, IMEI and UDID. A report that names no device, an unknown one, or one of another customer than
 * the request's, gets nothing.
 */
public class MDMPDFCustomizationUtil {

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    public void customizeMDMReport(Document doc, String reportId, HttpServletRequest request) throws Exception {
        String deviceParam = request == null ? null : request.getParameter("deviceId");
        // Only digits pass after trimming, so " 42 " is accepted while "-1", "4a" or "" return
        // early.
        if (deviceParam == null || !deviceParam.trim().matches("\\d+")) {
            LOGGER.log(Level.FINE, "Report {0} names no device; no device details added", reportId);
            return;
        }
        // A digit string longer than a long can hold still passes the check above, and
        // Long.valueOf then throws NumberFormatException to the caller.
        Long deviceId = Long.valueOf(deviceParam.trim());
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedDevice"));
        // Left joins keep the device even when it has no extension, device info or model row, so
        // extn, info and model may be null below.
        query.addJoin(new Join("ManagedDevice", "ManagedDeviceExtn", new String[]{"RESOURCE_ID"}, new String[]{"MANAGED_DEVICE_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("ManagedDevice", "MdDeviceInfo", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("MdDeviceInfo", "MdModelInfo", new String[]{"MODEL_ID"}, new String[]{"MODEL_ID"}, Join.LEFT_JOIN));
        // The inner join to Resource supplies CUSTOMER_ID for the customer check in the criteria.
        query.addJoin(new Join("ManagedDevice", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ManagedDevice", "*"));
        query.addSelectColumn(Column.getColumn("ManagedDeviceExtn", "*"));
        query.addSelectColumn(Column.getColumn("MdDeviceInfo", "*"));
        query.addSelectColumn(Column.getColumn("MdModelInfo", "*"));
        // Matching the customer as well as the id means a device id of another customer yields an
        // empty result, handled like an unknown id.
        query.setCriteria(new Criteria(Column.getColumn("ManagedDevice", "RESOURCE_ID"), deviceId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL)));
        DataObject dataObject = DataAccess.get(query);
        if (dataObject.isEmpty()) {
            LOGGER.log(Level.INFO, "Device {0} of report {1} not found; no device details added", new Object[]{deviceId, reportId});
            return;
        }
        // ManagedDevice is the base table, so a non-empty result always holds its row and device
        // needs no null check.
        Row device = dataObject.getFirstRow("ManagedDevice");
        Row extn = dataObject.getFirstRow("ManagedDeviceExtn");
        Row info = dataObject.getFirstRow("MdDeviceInfo");
        Row model = dataObject.getFirstRow("MdModelInfo");
        // Cells fill left to right, so each addRow call's two cells make one row: the label, then
        // the value.
        PdfPTable table = new PdfPTable(2);
        addRow(table, "Device Name", extn == null ? null : extn.get("NAME"));
        addRow(table, "Platform", MDMUtil.getInstance().getPlatformColumnValue((Integer) device.get("PLATFORM_TYPE"), null));
        addRow(table, "Model", model == null ? null : model.get("MODEL_NAME"));
        addRow(table, "OS Version", info == null ? null : info.get("OS_VERSION"));
        addRow(table, "Serial Number", info == null ? null : info.get("SERIAL_NUMBER"));
        addRow(table, "IMEI", info == null ? null : info.get("IMEI"));
        addRow(table, "UDID", device.get("UDID"));
        doc.add(table);
    }

    private static void addRow(PdfPTable table, String label, Object value) {
        table.addCell(new Phrase(label));
        // A missing value shows as "--", and any other value prints through String.valueOf, so
        // numbers need no formatting.
        table.addCell(new Phrase(value == null ? "--" : String.valueOf(value)));
    }
}
