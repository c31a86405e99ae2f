/*
 * Stores one device as four rows keyed by a new resource's id, then renders a one-page PDF three
 * times through pdfText: for that device, with no device parameter, and after the resource is
 * moved to another customer id. pdfText fakes the servlet request with a dynamic proxy, lets the
 * MSP MDM util write into an open iText document, and returns page 1's text for the assertions.
 * The finally block deletes the four rows once the device has an id.
 */
package com.me.mdm.server.reports;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.server.start.ServerStart;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

/** A device report's PDF, through the MSP MDM util the DC side calls, carries the details of the request's device only, and only when it is the request's customer's. */
class MDMPDFCustomizationUtilTest {

    @Test
    void theReportPdfCarriesTheRequestedDevicesDetails() throws Exception {
        ServerStart.applySchema(new File("home"));
        // stamp makes the names, UDID and serial unique per run, so the text assertions match only
        // this run's rows and never leftovers of an earlier run.
        long stamp = System.nanoTime();
        Long deviceId = null;
        try {
            DataObject dataObject = DataAccess.constructDataObject();
            Row resource = new Row("Resource");
            resource.set("NAME", "pdf-" + stamp);
            resource.set("RESOURCE_TYPE", 120);
            // The resource starts under the customer CustomerInfoUtil reports, which is what lets
            // the first PDF show the device; the third PDF changes only this column.
            resource.set("CUSTOMER_ID", CustomerInfoUtil.getInstance().getCustomerId());
            dataObject.addRow(resource);
            Row device = new Row("ManagedDevice");
            device.set("RESOURCE_ID", resource.get("RESOURCE_ID"));
            device.set("UDID", "pdf-udid-" + stamp);
            // The later check for "Android" in the PDF rests on this platform value.
            device.set("PLATFORM_TYPE", 2);
            device.set("MANAGED_STATUS", 2);
            dataObject.addRow(device);
            Row extn = new Row("ManagedDeviceExtn");
            extn.set("MANAGED_DEVICE_ID", resource.get("RESOURCE_ID"));
            extn.set("NAME", "PdfPhone" + stamp);
            dataObject.addRow(extn);
            Row info = new Row("MdDeviceInfo");
            info.set("RESOURCE_ID", resource.get("RESOURCE_ID"));
            info.set("SERIAL_NUMBER", "SN" + stamp);
            dataObject.addRow(info);
            DataAccess.add(dataObject);
            // Read only after DataAccess.add returns, so deviceId stays null when storing fails
            // and the finally block then deletes nothing.
            deviceId = (Long) resource.get("RESOURCE_ID");

            String device1 = pdfText(String.valueOf(deviceId));
            assertTrue(device1.contains("PdfPhone" + stamp), device1);
            assertTrue(device1.contains("SN" + stamp), device1);
            assertTrue(device1.contains("Android"), device1);
            // A null parameter means the request carries no deviceId; the "Serial Number" label
            // must then be absent, not just this run's serial.
            String noDevice = pdfText(null);
            assertFalse(noDevice.contains("Serial Number"), noDevice);
            DataObject moved = DataAccess.get("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), deviceId, QueryConstants.EQUAL));
            Row movedRow = moved.getFirstRow("Resource");
            // Using stamp as the customer id moves the device away from the request's customer;
            // the PDF must then leave out the serial although deviceId still points at the device.
            movedRow.set("CUSTOMER_ID", stamp);
            moved.updateRow(movedRow);
            DataAccess.update(moved);
            String otherCustomer = pdfText(String.valueOf(deviceId));
            assertFalse(otherCustomer.contains("SN" + stamp), otherCustomer);
        } finally {
            if (deviceId != null) {
                // Rows carrying the device's id go first and the Resource row last.
                DataAccess.delete(new Criteria(Column.getColumn("MdDeviceInfo", "RESOURCE_ID"), deviceId, QueryConstants.EQUAL));
                DataAccess.delete(new Criteria(Column.getColumn("ManagedDeviceExtn", "MANAGED_DEVICE_ID"), deviceId, QueryConstants.EQUAL));
                DataAccess.delete(new Criteria(Column.getColumn("ManagedDevice", "RESOURCE_ID"), deviceId, QueryConstants.EQUAL));
                DataAccess.delete(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), deviceId, QueryConstants.EQUAL));
            }
        }
    }

    private static String pdfText(String deviceParam) throws Exception {
        // The proxy answers getParameter("deviceId") with deviceParam and every other call with
        // null; the method name is checked before args[0] is read, since a method without
        // arguments gets a null args array.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[]{HttpServletRequest.class},
                (proxy, method, args) -> "getParameter".equals(method.getName()) && "deviceId".equals(args[0]) ? deviceParam : null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter.getInstance(document, out);
        document.open();
        // A first paragraph gives the PDF a page 1 to extract even when the util adds nothing.
        document.add(new Paragraph("Report"));
        DCApiFactoryProvider.getMSPMDMUtilAPI().addDeviceDetailsOnPdf(document, "1", request);
        document.close();
        return new PdfTextExtractor(new PdfReader(out.toByteArray())).getTextFromPage(1);
    }
}
