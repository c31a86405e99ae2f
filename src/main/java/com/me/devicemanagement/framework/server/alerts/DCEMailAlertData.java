package com.me.devicemanagement.framework.server.alerts;

import com.adventnet.persistence.DataObject;
import org.json.JSONObject;

/**
 * The content of one kind of alert mail. DCEMailAlertsHandler asks the alert for its data
 * (createEmailAlertDO, which also sets mailSubject and, when a report is attached, pdfFile),
 * has it written as an XML data file (generateXMLDataFile) and turns that into the mail body.
 */
public abstract class DCEMailAlertData {

    /** The mail's subject; set by createEmailAlertDO. */
    public String mailSubject;
    /** The path of a report to attach; null or empty for none. */
    public String pdfFile;

    /** The alert's data for the request (its keys depend on the alert), built on the given DataObject. */
    public abstract DataObject createEmailAlertDO(JSONObject jsonObj, DataObject dataObject) throws Exception;

    /** Writes the data as XML into the file; whether it was written. */
    public abstract boolean generateXMLDataFile(String fileName, DataObject dataObject) throws Exception;
}
