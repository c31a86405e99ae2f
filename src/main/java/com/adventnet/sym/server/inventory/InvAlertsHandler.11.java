package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.inventory.alerts.InvAlertsConvertor;
import com.adventnet.sym.server.inventory.alerts.InvAlertsUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.sdp.HelpDeskFactory;
import com.adventnet.sym.server.sdp.SdpRequestConstants;
import com.me.devicemanagement.framework.server.alerts.AlertMailGeneratorUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.emsalerts.notifications.core.AlertsUtil;
import com.me.emsalerts.notifications.core.MediumDAOUtil;
import com.me.emsalerts.notifications.core.TemplatesUtil;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.net.URLDecoder;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class InvAlertsHandler implements SdpRequestConstants {
    private static Logger logger = Logger.getLogger("InventoryLog");
    private static String sourceClass = "InvAlertsHandler";
    
    /**
     * Collects extra details for one hardware component into a Properties that is never null; on a
     * DataAccessException it returns whatever was gathered before the failure, possibly nothing.
     */
    public Properties getAdditionalHWDetails (Long componentId,  int nClassId) 
    {
        Properties AdditionalDetails = new Properties();
        try {
            String strTable = InvDBUtil.getTableName(nClassId);
            Table table = null;
            SelectQuery query =null;
            Column compId = null;
            Criteria criteria = null;
            DataObject dataObject = null;
            Row row = null;
            // Only these class IDs and 37 read extra columns; every other class ID goes straight
            // to the InvHWComponent lookup.
            if (nClassId == 5 || nClassId == 8 || nClassId == 15) {
                table = new Table(strTable);
                query = new SelectQueryImpl(table);

                compId = Column.getColumn(strTable, "COMPONENT_ID");
                criteria = new Criteria(compId, componentId, 0);
                
                query.addSelectColumn(Column.getColumn(strTable, "COMPONENT_ID"));
                query.addSelectColumn(Column.getColumn(strTable, "DRIVER_INF_DATE"));
                query.addSelectColumn(Column.getColumn(strTable, "HARDWARE_ID"));
                query.addSelectColumn(Column.getColumn(strTable, "LOCATION_INFORMATION"));
                query.addSelectColumn(Column.getColumn(strTable, "LOCATION_PATH"));
                query.setCriteria(criteria);
                
                dataObject = SyMUtil.getPersistence().get(query);
                row = dataObject.getRow(strTable);
                            
                // Properties is a Hashtable and rejects null values, so a null column value makes
                // put throw NullPointerException, which the DataAccessException handler does not
                // catch.
                if (row != null) {
                    AdditionalDetails.put("DRIVER_INF_DATE", row.get("DRIVER_INF_DATE"));
                    AdditionalDetails.put("HARDWARE_ID", row.get("HARDWARE_ID"));  
                    AdditionalDetails.put("LOCATION_INFORMATION", row.get("LOCATION_INFORMATION"));  
                    AdditionalDetails.put("LOCATION_PATH", row.get("LOCATION_PATH"));  
                }                
            }
            else if (nClassId == 37) {
                // Mapped logical disks report remote path, user name and the mapped user's caption in the same keys
                table = new Table("InvMappedLogicalDisk");
                query = new SelectQueryImpl(table);
                query.addJoin(new Join("InvMappedLogicalDisk", "InvHWInstalledToUserRel", new String[] {"COMPONENT_ID"}, new String[] {"HW_INSTALLED_ID"}, 2));
                query.addJoin(new Join("InvHWInstalledToUserRel", "InvSystemUsers", new String[] {"USER_COMPONENT_ID"}, new String[] {"COMPONENT_ID"}, 2));

                compId = Column.getColumn(strTable, "COMPONENT_ID");
                criteria = new Criteria(compId, componentId, 0);

                query.addSelectColumn(Column.getColumn(strTable, "COMPONENT_ID"));
                query.addSelectColumn(Column.getColumn(strTable, "REMOTE_PATH"));
                query.addSelectColumn(Column.getColumn(strTable, "USER_NAME"));
                query.addSelectColumn(Column.getColumn("InvSystemUsers", "COMPONENT_ID"));
                query.addSelectColumn(Column.getColumn("InvSystemUsers", "CAPTION"));

                query.setCriteria(criteria);

                dataObject = SyMUtil.getPersistence().get(query);
                Row row1 = dataObject.getRow(strTable);
                Row row2 = dataObject.getRow("InvSystemUsers");

                if (row1 != null) {
                    AdditionalDetails.put("DRIVER_INF_DATE", row1.get("REMOTE_PATH"));
                    AdditionalDetails.put("HARDWARE_ID", row1.get("USER_NAME"));
                }

                if (row2 != null) {
                    AdditionalDetails.put("LOCATION_INFORMATION", row2.get("CAPTION"));
                }
            }
        
            strTable = "InvHWComponent";
            table = new Table(strTable);
	    // 0 means no InvHWComponent row was found, which skips the InvHW name lookup.
	    long hw_id = 0;
            compId = Column.getColumn(strTable, "COMPONENT_ID");
            criteria = new Criteria(compId, componentId, 0);
            query = new SelectQueryImpl(table);
            
            query.addSelectColumn(Column.getColumn(strTable, "COMPONENT_ID"));
            query.addSelectColumn(Column.getColumn(strTable, "DEVICE_ID"));
            query.addSelectColumn(Column.getColumn(strTable, "HW_ID"));
            query.setCriteria(criteria);
            
            dataObject = SyMUtil.getPersistence().get(query);
            row = dataObject.getRow(strTable);
            
            if (row != null) {
                AdditionalDetails.put("DEVICE_ID", row.get("DEVICE_ID"));  
		// Only DataAccessException is caught, so a null HW_ID here, or any other runtime failure,
		// propagates to the caller instead of returning partial details.
		hw_id = Long.parseLong(row.get("HW_ID").toString());
            }
	    
	    if (hw_id != 0) {
	    	strTable = "InvHW";
	    	table = new Table(strTable);
	    	Column hwcol = Column.getColumn(strTable, "HW_ID");
	    	criteria = new Criteria(hwcol, Long.valueOf(hw_id), 0);
            	query = new SelectQueryImpl(table);

            	query.addSelectColumn(Column.getColumn(strTable, "HW_ID"));
            	query.addSelectColumn(Column.getColumn(strTable, "HW_NAME"));
            	query.setCriteria(criteria);
            
            	dataObject = SyMUtil.getPersistence().get(query);
            	row = dataObject.getRow(strTable);
            
            	if (row != null) {
             		AdditionalDetails.put("INVHW_HW_NAME", row.get("HW_NAME"));  
            	}
            }
	} catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, "sendMail" , "DataAccessException occurred is {0} ", ex);	    
        }     
        return AdditionalDetails;
    }
    
    public void doMailAccessLogEntries(Properties props)
    {
        // Every key must be present; a missing one makes toString throw NullPointerException
        // before getNotNullValue runs.
        String state  = getNotNullValue(props.get("state").toString());
        String hwName  = getNotNullValue(props.get("hwName").toString());
        String comp  = getNotNullValue(props.get("comp").toString());
        String domain  = getNotNullValue(props.get("domain").toString());
        String hwType = getNotNullValue(props.get("hwType").toString());
        String deviceId = getNotNullValue(props.get("deviceId").toString());
        String driverInf = getNotNullValue(props.get("driverInf").toString());
        String hwId = getNotNullValue(props.get("hwId").toString());
        String locInf = getNotNullValue(props.get("locInf").toString());
        String locPath = getNotNullValue(props.get("locPath").toString());
        
        // Each field is padded to its nominal width plus a gap, e.g. a 2-character state gives 5 -
        // 2 + 3 = 6 spaces after "|||". A value longer than its width gives a non-positive count,
        // no padding, and shifts the later columns.
        int len1 = 10, len2 = 5, len3 = 3, len6 = 12, len7 = 6, len8 = 27;
        int gaplen10 = 10, gaplen1 = 1, gaplen3 = 3, gaplen14 = 14, gaplen28 = 28;
        
        String printstr = state+"|||";
        printstr = fillgaps(printstr, ((len2-state.length())+gaplen3));
        printstr = printstr + (comp + "|||");
        printstr = fillgaps(printstr, ((len2-comp.length())+gaplen10));
        printstr = printstr + (domain + "|||");
        printstr = fillgaps(printstr, ((len3-domain.length())+gaplen14));
        printstr = printstr + (hwName + "|||");
        printstr = fillgaps(printstr, ((len1-hwName.length())+gaplen28));
        printstr = printstr + (hwType + "|||");
        printstr = fillgaps(printstr, ((len1-hwType.length())+gaplen28));
        printstr = printstr + (deviceId + "|||");
        printstr = fillgaps(printstr, ((len2-deviceId.length())+gaplen28));
        printstr = printstr + (driverInf + "|||");
        printstr = fillgaps(printstr,((len6-driverInf.length())+gaplen10));
        printstr = printstr + (hwId + "|||");
        printstr = fillgaps(printstr, ((len7-hwId.length())+gaplen14));
        printstr = printstr + (locInf + "|||");
        printstr = fillgaps(printstr, ((len8-locInf.length())+gaplen1));
        printstr = printstr + (locPath + "|||");
        printstr = fillgaps(printstr, ((len1-locPath.length())+gaplen1));
        
        // One padded line per call, written at INFO to the InvHWAlertsLog logger.
        Logger accesslog = Logger.getLogger("InvHWAlertsLog");
        accesslog.log(Level.INFO, printstr);       
        
    }
    /**
     * Appends gaplen spaces; zero or a negative count returns the string unchanged.
     */
    private String fillgaps(String strVal, int gaplen)
            
    {
        for (int i = 0; i < gaplen; i++) {
            strVal = strVal + " ";
        }
        return strVal;
    }
    
    /**
     * Writes the two-line column header through InvSWAlertsLog when the log file is missing or has
     * fewer than three lines.
     */
    public void doSWLogFileHandling ()
    {
        String sourceMethod = "doSWLogFileHandling";
        try
        {
        boolean bRet = false;
        // The path is built with backslash separators and System.getProperty; an unset server.home
        // yields a path starting with "null", which then counts as a missing file.
        String str = System.getProperty("server.home") + "\\logs\\invswalertslog0.txt";
        File file = new File(str);
        if(file.exists()){
            FileReader fr = new FileReader(file);
            LineNumberReader ln = new LineNumberReader(fr);
            int count = 0;
            while(ln.readLine() != null)
            {
                // bRet turns true only on the third line read, so a file with only the two header
                // lines, or fewer, gets the header written again.
                if(count >= 2){
                    bRet = true;
                    break;
                }
                count++;
            }
            ln.close(); 
            fr.close();
        }
        else {SyMLogger.info(logger, sourceClass, sourceMethod ,"File does not exists!");
            bRet = false;}
        
        if( bRet == false)
        {
            SyMLogger.info(logger, sourceClass, sourceMethod ,"InvSWAlertsLog.log -> DATA ABSENT");
       	
            String line1 = "STATE             COMPUTER            DOMAIN               SOFTWARE_NAME                             VERSION        SOFTWARE_ARCHITECTURE      MANUFACTURER                  USER_SID";
            String line2 = "-----             ---------           -------              --------------                            --------       ---------------------      -------------                 ---------";

            Logger accesslog = Logger.getLogger("InvSWAlertsLog");
            accesslog.log(Level.INFO, line1);
            accesslog.log(Level.INFO, line2);
        }
        }
        catch (Exception ex)
        {
		SyMLogger.error(logger, sourceClass, sourceMethod , "Exception in doAccessFileHandling" , ex);
        }
    }
        
    /**
     * Writes one padded software alert line to the same logger that doSWLogFileHandling uses for
     * the header. Every $...$ key and state must be present, or toString throws
     * NullPointerException.
     */
    public void logSWEntries(Properties props)
    {
        String state  = getNotNullValue(props.get("state").toString());
        String compName  = getNotNullValue(props.get("$computer_name$").toString());
        String domainName  = getNotNullValue(props.get("$domain_name$").toString());
        String softName  = getNotNullValue(props.get("$software_name$").toString());
        String softVersion  = getNotNullValue(props.get("$software_version$").toString());
        String softArchitecture = getNotNullValue(props.get("$software_architecture$").toString());
        String manufacturer = getNotNullValue(props.get("$manufacturer_name$").toString());
        String sid = getNotNullValue(props.get("$sid$").toString());
        
        // Same padding scheme as the hardware log, e.g. a 5-character state gets 11 - 5 + 3 = 9
        // spaces after "|||"; longer values get none.
        int len1 = 11, len2 = 15, len3 = 15, len4 = 30, len5 = 10, len6 = 21, len7 = 25, len8 = 30;
        int gaplen10 = 10, gaplen1 = 1, gaplen3 = 3, gaplen14 = 14, gaplen28 = 28;
        
        String printstr = state+"|||";
        printstr = fillgaps(printstr, ((len1-state.length())+gaplen3));
        printstr = printstr + (compName + "|||");
        printstr = fillgaps(printstr, ((len2-compName.length())+gaplen3));
        printstr = printstr + (domainName + "|||");
        printstr = fillgaps(printstr, ((len3-domainName.length())+gaplen3));
        printstr = printstr + (softName + "|||");
        printstr = fillgaps(printstr, ((len4-softName.length())+gaplen10));
        printstr = printstr + (softVersion + "|||");
        printstr = fillgaps(printstr, ((len5-softVersion.length())+gaplen3));
        printstr = printstr + (softArchitecture + "|||");
        printstr = fillgaps(printstr,((len6-softArchitecture.length())+gaplen3));
        printstr = printstr + (manufacturer + "|||");
        printstr = fillgaps(printstr, ((len7-manufacturer.length())+gaplen3));
        printstr = printstr + (sid+"|||");
        printstr = fillgaps(printstr, ((len8-sid.length())+gaplen3));
        
        Logger accesslog = Logger.getLogger("InvSWAlertsLog");
        accesslog.log(Level.INFO, printstr);
    }

    /**
     * Inventory alerts are built from the user's template for the event code, falling back to the
     * default template, and go only to the help desk. Other modules use the customer's stored
     * subject and description and go by mail unless help desk integration takes them.
     */
    public void sendTechnicianMail(Long alertType, String module, Long customerId,
                                   Long technicianID, Properties prop, Boolean isHelpDeskMail) {
        AlertMailGeneratorUtil mailGeneratorUtil =
            new AlertMailGeneratorUtil(logger);
        TemplatesUtil templatesUtil = new TemplatesUtil();
        String sourceMethod = "sendMail";
        String subject = "";
        String description = "";
        String sUserEmail = "";
        try {
            if (module.equalsIgnoreCase("Inventory")) {
                JSONObject mediumData = new JSONObject();
                Long templateID = -1L;
                Long subCategoryID =
                    templatesUtil.getSubCategoryIDForEventCode(InvAlertsConvertor.newInstance().getEventCode(alertType));
                boolean isDefaultTemplate = false;
                if (prop.get("$tech_id$") != null) {
                    // Get the user ID of the technician.
                    Long userID = DMUserHandler.getUserID(technicianID);
                    templateID =
                            templatesUtil.getTemplateIDForUser(subCategoryID,userID,
                                                               customerId);
                }
                // If no template configured for the user, get Default template.
                if (templateID == -1) {
                    isDefaultTemplate = true;
                    templateID =
                            templatesUtil.getDefaultTemplateForSubCategory(subCategoryID);
                }
                DataObject mediumDO =
                    new MediumDAOUtil().getMediumDetailsForTemplates(templateID);
                // With no medium rows mediumData stays empty, and get("subject") then throws
                // JSONException; if no EMAIL row matches, mediumRow is null and the next line
                // throws. Either way the handler at the end logs it and nothing is sent.
                if (!mediumDO.isEmpty()) {
                    Row mediumRow =
                        mediumDO.getRow("TemplateToMediumRel", new Criteria(Column.getColumn("TemplateToMediumRel",
                                                                                             "MEDIUM_ID"),
                                                                            templatesUtil.getMediumIdByName("EMAIL"),
                                                                            0));
                    mediumData = new JSONObject((String)mediumRow.get("MEDIUM_DATA"));
                }
                subject = (String)mediumData.get("subject");
                description = (String)mediumData.get("description");
                // Default templates get the default key information appended before placeholder
                // expansion.
                if (isDefaultTemplate) {
                    description +=
                            templatesUtil.getDefaultKeyInformation(subCategoryID);
                }
                AlertsUtil alertsUtil = new AlertsUtil();
                Properties alertProps =
                    InvAlertsConvertor.newInstance().convertAlertsToEventVariables(alertType,
                                                                   prop);
                subject =
                        alertsUtil.expandedContent(alertProps, subject);
                description =
                        alertsUtil.expandedContent(alertProps, description);
            } else {
                Properties subDescProp = null;
                if (prop.get("$tech_id$") != null) {
                    subDescProp =
                            InvAlertsUtil.getInstance().getCustomerKeyDescription(customerId.longValue(),
                                                                      alertType,
                                                                      technicianID);
                } else {
                    subDescProp =
                            InvAlertsUtil.getInstance().getCustomerKeyDescription(customerId.longValue(),
                                                                      alertType);
                }

                subject = subDescProp.getProperty("subject");
                // The stored subject and description are URL-encoded; decoding also turns "+" into
                // a space. A missing property gives null here and decode throws, ending in the
                // handler below with no mail sent.
                subject = URLDecoder.decode(subject, "UTF-8");
                description = subDescProp.getProperty("description");
                description = URLDecoder.decode(description, "UTF-8");
                sUserEmail = (String)prop.get("$user_emailid$");
                if (module != null && (module.equalsIgnoreCase("MDM-SELF-ENROLLMENT") || (!module.trim().startsWith("MDM")))) {
                    // The note is appended before expansion so that any placeholders it carries
                    // are expanded together with the description.
                    description = mailGeneratorUtil.appendNote(description, alertType, prop);
                }
                //Expanding mail subject and description
                subject =
                        mailGeneratorUtil.expandedSubDescription(prop, subject);
                description =
                        mailGeneratorUtil.expandedSubDescription(prop, description);
            }//end of else statement
            boolean bserviceDeskODEnabled =
                SolutionUtil.getInstance().isSDPODIntegrationMode();

            if (subject != null && description != null) {
                // isHelpDeskMail is unboxed here, so a null Boolean throws and is handled by the
                // catch below.
                if (isHelpDeskMail &&
                    (SolutionUtil.getInstance().isInvHTRIntegrationMode())) {
                    //Help desk integration
                    Properties propRequest = new Properties();
                    String customerName =
                        CustomerInfoUtil.getInstance().getCustomerName(customerId);
                    String branchName = null;
                    // Alert types 69 and 70 never carry a site, even when $remote_office$ is
                    // present.
                    if (alertType.longValue() != 69L &&
                        alertType.longValue() != 70L) {
                        branchName = (String) prop.get("$remote_office$");
                    }
                    if (customerName != null) {
                        // The requester is sent blank, and site and account are set only when a
                        // customer name is found.
                        propRequest.setProperty("requester", "");
                        if (alertType.longValue() != 69L &&
                            alertType.longValue() != 70L &&
                            branchName != null) {
                            propRequest.setProperty("site", branchName);
                        }
                        propRequest.setProperty("account", customerName);
                    }
                    // On-demand mode expects the subject key in upper case, the other mode in
                    // lower case; DESCRIPTION is upper case for both.
                    if (bserviceDeskODEnabled) {
                        propRequest.setProperty("SUBJECT", subject);
                    } else {
                        propRequest.setProperty("subject", subject);
                    }
                    propRequest.setProperty("DESCRIPTION", description);
                    SyMLogger.debug(logger, sourceClass, sourceMethod,
                                    "SDP Subject--" + subject);
                    SyMLogger.debug(logger, sourceClass, sourceMethod,
                                    "SDP Description--" + description);
                    if (bserviceDeskODEnabled) {
                        HelpDeskFactory.getSDPODRequestObject().addRequest(propRequest,
                                                                         "ADD_ALERT",
                                                                         true,
                                                                         false);
                    } else {

                        //Get the sdp template name and if its value is available in
                        // database then we should send the template name in property itself to create request.
                        String buildNum =
                            SolutionUtil.getInstance().getSDPBuildNumber();
                        if (buildNum != null) {
                            // A non-numeric build number throws NumberFormatException, so no
                            // request is created and the failure is only logged as a warning.
                            Long buildno = Long.parseLong(buildNum);
                            // The incident template is passed only for builds above 11111; older
                            // builds get a request without TEMPLATE.
                            if (buildno > 11111) {
                                String templName =
                                    SolutionUtil.getInstance().getIntegrationParamsValue("SDP_INCIDENT_TEMPLATE");
                                if (templName != null) {
                                    propRequest.setProperty("TEMPLATE",
                                                            templName);
                                    logger.log(Level.INFO,
                                               "Going to create SDP Request in Template " +
                                               templName);
                                }
                            }
                        }

                        HelpDeskFactory.getRequestObject().addRequest(propRequest, "ADD_ALERT",
                                               true, false);
                    }

                    SyMLogger.debug(logger, sourceClass, sourceMethod,
                                    "Property is send to HelpDeskFactory to add the request");
                } else if (!module.equalsIgnoreCase("Inventory") ) {
                    //Sending mail for alerts
                    SyMLogger.debug(logger, sourceClass, sourceMethod,
                                    "Mail Subject--" + subject);
                    SyMLogger.debug(logger, sourceClass, sourceMethod,
                                    "Mail Description--" + description);
                    mailGeneratorUtil.sendAlertMail(customerId, subject, description,
                                       module, sUserEmail, technicianID,null, null, new JSONObject());
                    SyMLogger.debug(logger, sourceClass, sourceMethod,
                                    "Alert is send for AlertType=" +
                                    alertType);
                }

            }
        } catch (Exception ex) {
            // Every failure is logged and swallowed; the caller gets no sign that the mail or
            // request was not sent.
            logger.log(Level.WARNING,
                       "Exception while sending mail for Alert type" +
                       alertType, ex);
        }
    }
   
}
