package com.me.devicemanagement.framework.server.alerts;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import org.json.JSONObject;

/**
 * Sends the product's alert mails. Each alert name (for example "config-alert") is built by a
 * DCEMailAlertData class named in email-alerts.properties (beside this class). Sending one:
 * <ol>
 * <li>the alert builds its data and subject from the request (createEmailAlertDO);</li>
 * <li>the data is written as an XML file (generateXMLDataFile) in the server's temp folder;</li>
 * <li>the body is that XML transformed by conf/email-alerts/&lt;alert name&gt;.xsl under the
 * server home when that stylesheet exists, else a plain HTML rendering of the data (one table per
 * table of the data);</li>
 * <li>it is mailed, with the alert's report (pdfFile) attached when one was made, to the request's
 * "Email" addresses, else to the module's configured addresses (AlertMailGeneratorUtil).</li>
 * </ol>
 * The request's "customerID" (when given) selects the customer's addresses. Failures are logged;
 * the answer says whether the mail went out.
 */
public class DCEMailAlertsHandler {

    private static final Logger LOGGER = Logger.getLogger("emailalerts");
    private static final DCEMailAlertsHandler INSTANCE = new DCEMailAlertsHandler();
    private static final String MAPPING = "email-alerts.properties";

    private final Properties alerts = new Properties();

    private DCEMailAlertsHandler() {
        try (InputStream in = DCEMailAlertsHandler.class.getResourceAsStream(MAPPING)) {
            if (in != null) {
                alerts.load(in);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read " + MAPPING, ex);
        }
    }

    public static DCEMailAlertsHandler getInstance() {
        return INSTANCE;
    }

    /** The class building the alert's content; null when the alert name is not known. */
    public String getAlertClassName(String alertName) {
        return alertName == null ? null : alerts.getProperty(alertName.trim());
    }

    public boolean sendEMailAlerts(String alertName, String module, JSONObject request) {
        String className = getAlertClassName(alertName);
        if (className == null) {
            LOGGER.log(Level.WARNING, "No content is defined for the alert {0}; not sent", alertName);
            return false;
        }
        File xmlFile = null;
        try {
            DCEMailAlertData alert = (DCEMailAlertData) Class.forName(className).getDeclaredConstructor().newInstance();
            JSONObject input = request == null ? new JSONObject() : request;
            DataObject data = alert.createEmailAlertDO(input, new WritableDataObject());
            if (data == null) {
                LOGGER.log(Level.WARNING, "The alert {0} built no data; not sent", alertName);
                return false;
            }
            xmlFile = File.createTempFile(alertName + "-", ".xml", new File(SyMUtil.getServerTempDirectory()));
            String body;
            if (alert.generateXMLDataFile(xmlFile.getAbsolutePath(), data) && stylesheet(alertName).isFile()) {
                body = transform(xmlFile, stylesheet(alertName));
            } else {
                body = renderHtml(data);
            }
            String subject = alert.mailSubject != null ? alert.mailSubject : alertName;
            String[] attachments = alert.pdfFile != null && !alert.pdfFile.trim().isEmpty() && new File(alert.pdfFile).isFile()
                    ? new String[]{alert.pdfFile} : null;
            Long customerID = input.has("customerID") ? input.optLong("customerID") : null;
            String recipients = input.optString("Email", null);
            return new AlertMailGeneratorUtil(LOGGER).sendAlertMail(customerID, subject, body, module, recipients, null, null, attachments, null);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot send the alert " + alertName, ex);
            return false;
        } finally {
            if (xmlFile != null && !xmlFile.delete()) {
                xmlFile.deleteOnExit();
            }
        }
    }

    private static File stylesheet(String alertName) {
        return new File(SyMUtil.getServerHomeDir() + File.separator + "conf" + File.separator + "email-alerts" + File.separator + alertName + ".xsl");
    }

    private static String transform(File xml, File xsl) throws Exception {
        TransformerFactory factory = TransformerFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        Transformer transformer = factory.newTransformer(new StreamSource(xsl));
        StringWriter out = new StringWriter();
        try (InputStream in = Files.newInputStream(xml.toPath())) {
            transformer.transform(new StreamSource(in), new StreamResult(out));
        }
        return out.toString();
    }

    /** The data as HTML: per table a heading and a table of its rows, values escaped. */
    static String renderHtml(DataObject data) throws Exception {
        StringBuilder html = new StringBuilder("<html><body>");
        for (Object table : data.getTableNames()) {
            String name = String.valueOf(table);
            Iterator rows = data.getRows(name);
            if (!rows.hasNext()) {
                continue;
            }
            html.append("<h3>").append(escape(name)).append("</h3><table border=\"1\" cellpadding=\"4\" style=\"border-collapse:collapse\">");
            boolean header = true;
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                List columns = row.getColumns();
                if (header) {
                    html.append("<tr>");
                    for (Object column : columns) {
                        html.append("<th>").append(escape(String.valueOf(column))).append("</th>");
                    }
                    html.append("</tr>");
                    header = false;
                }
                html.append("<tr>");
                for (Object column : columns) {
                    Object value = row.get(String.valueOf(column));
                    html.append("<td>").append(escape(value == null ? "" : String.valueOf(value))).append("</td>");
                }
                html.append("</tr>");
            }
            html.append("</table>");
        }
        return html.append("</body></html>").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
