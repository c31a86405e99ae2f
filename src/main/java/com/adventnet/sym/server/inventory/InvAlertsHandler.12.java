package com.adventnet.sym.server.inventory;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.inventory.alerts.InvAlertsConvertor;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.sdp.HelpDeskFactory;
import com.adventnet.sym.server.sdp.SdpRequestConstants;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.emsalerts.notifications.core.AlertsUtil;
import com.me.emsalerts.notifications.core.MediumDAOUtil;
import com.me.emsalerts.notifications.core.TemplatesUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class InvAlertsHandler implements SdpRequestConstants {

    private static Logger logger = Logger.getLogger("InventoryLog");
    private static String sourceClass = "InvAlertsHandler";

    /**
     * Per-instance record of alert types already sent, with their recipients per medium.
     * getAlertSentRecipients adds to these maps in place, so one handler gathers state across
     * calls.
     */
    public ArrayList<Long> alertsSentListForEmail = new ArrayList<>();
    public ArrayList<Long> alertsSentListForPhoneNO = new ArrayList<>();
    public HashMap<Long, ArrayList> alertSentEmailID = new HashMap<>();
    public HashMap<Long, ArrayList> alertSentPhoneNO = new HashMap<>();

    /**
     * For the "Inventory" module this fills the subject and description from the target's email
     * template and expands the placeholders in both, then files them as a help desk request. For
     * any other module both stay empty strings, which still pass the null checks further down.
     * Every failure is logged and swallowed, so the caller cannot tell whether a request was
     * created.
     */
    public void sendTechnicianMailForTarget(final Long alertType,String module,Long customerId,Long targetID, Properties prop,Boolean isHelpDeskMail) {

        TemplatesUtil templatesUtil = new TemplatesUtil();
        final String sourceMethod = "sendMail";
        String subject = "";
        String description = "";
        try {

            if (module.equalsIgnoreCase("Inventory")) {
                JSONObject mediumData = new JSONObject();
                // -1 means no template is set for this target. It also stays -1 when targetID is
                // null, which falls through to the default template.
                Long templateID = -1L;
                Long subCategoryID = templatesUtil.getSubCategoryIDForEventCode(InvAlertsConvertor.newInstance().getEventCode(alertType));
                boolean isDefaultTemplate = false;
                if(targetID != null){
                    templateID = templatesUtil.getTemplateIDForTarget(subCategoryID , targetID , customerId);
                }
                // The Long is unboxed here, so this compares the numeric value, not the reference.
                if (templateID == -1){
                    isDefaultTemplate = true;
                    templateID = templatesUtil.getDefaultTemplateForSubCategory(subCategoryID);
                }

                DataObject mediumDO = new MediumDAOUtil().getMediumDetailsForTemplates(templateID);
                // When the template has no medium rows, mediumData stays empty and the
                // get("subject") below throws. The catch then ends the method without creating a
                // request.
                if(!mediumDO.isEmpty()){
                    // Of the template's mediums, only the EMAIL row supplies the subject and
                    // description.
                    Row mediumRow = mediumDO.getRow("TemplateToMediumRel",new Criteria(Column.getColumn("TemplateToMediumRel", "MEDIUM_ID"), templatesUtil.getMediumIdByName("EMAIL"),QueryConstants.EQUAL));
                    mediumData =  new JSONObject((String)mediumRow.get("MEDIUM_DATA"));
                }

                subject =   (String)mediumData.get("subject");
                description =   (String)mediumData.get("description");

                // Default templates get the sub-category's key information appended to the
                // description.
                if(isDefaultTemplate){
                    description = description + templatesUtil.getDefaultKeyInformation(subCategoryID);
                }

                AlertsUtil alertsUtil = new AlertsUtil();
                Properties alertProps = InvAlertsConvertor.newInstance().convertAlertsToEventVariables(alertType,prop);
                subject = alertsUtil.expandedContent(alertProps,subject);
                description = alertsUtil.expandedContent(alertProps,description);

            }

            // The on-demand mode also decides whether the subject key is "SUBJECT" or "subject".
            boolean bserviceDeskODEnabled = SolutionUtil.getInstance().isSDPODIntegrationMode();
            if(subject != null && description !=null && isHelpDeskMail && SolutionUtil.getInstance().isInvHTRIntegrationMode()){
                Properties propRequest=new Properties();
                String customerName = CustomerInfoUtil.getInstance().getCustomerName(customerId);
                String branchName = null;
                // Alert types 69 and 70 never read "$remote_office$", so no site is set for them.
                if (alertType != 69L && alertType != 70L) {
                    branchName = (String) prop.get("$remote_office$");
                }
                // requester is always blank, and account is set only when a customer name is
                // found.
                if (customerName != null) {
                    propRequest.setProperty("requester", "");
                    if (alertType != 69L && alertType != 70L && branchName != null) {
                        propRequest.setProperty("site", branchName);
                    }
                    propRequest.setProperty("account", customerName);
                }
                if(bserviceDeskODEnabled){
                    propRequest.setProperty("SUBJECT",subject);
                }
                else{
                    propRequest.setProperty("subject",subject);
                }
                propRequest.setProperty("DESCRIPTION",description);
                SyMLogger.debug(logger, sourceClass, sourceMethod, "SDP Subject--"+subject);
                SyMLogger.debug(logger, sourceClass, sourceMethod, "SDP Description--"+description);

                if(bserviceDeskODEnabled){
                    HelpDeskFactory.getSDPODRequestObject().addRequest(propRequest, "ADD_ALERT", true, false);
                }
                else{
                    String buildNum = SolutionUtil.getInstance().getSDPBuildNumber();
                    if (buildNum != null) {
                        // A build number that is not numeric throws here. The outer catch then
                        // drops the request.
                        Long buildno = Long.parseLong(buildNum);
                        // The incident template is only passed for builds above 11111 and only
                        // when SDP_INCIDENT_TEMPLATE is configured.
                        if (buildno > 11111L) {
                            String templName = SolutionUtil.getInstance().getIntegrationParamsValue("SDP_INCIDENT_TEMPLATE");
                            if (templName != null) {
                                propRequest.setProperty("TEMPLATE", templName);//No I18N
                                logger.log(Level.INFO, "Going to create SDP Request in Template " + templName);
                            }
                        }
                    }
                    HelpDeskFactory.getRequestObject().addRequest(propRequest, "ADD_ALERT", true, false);
                }
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Property is send to HelpDeskFactory to add the request");

            }

        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while sending mail for Alert type" + alertType,ex);
        }
    }

    /**
     * Resolves the technician through DMUserHandler.getUserID and reads the addresses on every
     * template that user created for the customer, narrowed to one alert type if one is given.
     * Addresses are split on commas and de-duplicated in first-seen order without trimming.
     * Example: "a@x,b@x" and "b@x, c@x" give [a@x, b@x, " c@x"].
     */
    public ArrayList getTechnicianEmailAddress(Long technicianID,Long customerID,Long alertTypeID) throws Exception {

        ArrayList emailIDs = new ArrayList();
        technicianID = DMUserHandler.getUserID(technicianID);

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EventToTemplateRel"));
        selectQuery.addJoin(new Join("EventToTemplateRel", "EventTemplateCustomerRel", new String[]{"EVENT_TEMPLATE_REL_ID"}, new String[]{"EVENT_TEMPLATE_REL_ID"}, 2));
        selectQuery.addJoin(new Join("EventToTemplateRel", "EventEmailDetails", new String[]{"EVENT_TEMPLATE_REL_ID"}, new String[]{"EVENT_TEMPLATE_REL_ID"}, 2));
        selectQuery.addJoin(new Join("EventToTemplateRel", "EMSEvents", new String[]{"EVENT_ID"}, new String[]{"EVENT_ID"}, 2));
        
        // All columns are selected so that the EventEmailDetails rows are in the DataObject.
        selectQuery.addSelectColumn(new Column(null, "*"));
        Criteria criteria = new Criteria(Column.getColumn("EventTemplateCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("EventToTemplateRel", "CREATED_BY"), technicianID, QueryConstants.EQUAL));

        //building alertTypeID Criteria if it is given
        if (alertTypeID != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("EMSEvents", "EVENT_CODE"), InvAlertsConvertor.newInstance().getEventCode(alertTypeID), QueryConstants.EQUAL));
        }
        selectQuery.setCriteria(criteria);
        DataObject dataObject = SyMUtil.getPersistenceLite().get(selectQuery);

        if (!dataObject.isEmpty()) {
            Iterator iterator = dataObject.getRows("EventEmailDetails");
            while(iterator.hasNext()) {
                Row row = (Row) iterator.next();

                String emailID = row.get("EMAIL_ADDRESS").toString();
                String[] emailAddress = emailID.split(",");
                for(String email : emailAddress) {
                    if (!emailIDs.contains(email)) {
                        emailIDs.add(email);
                    }
                }
            }
        }
        return emailIDs;
    }
    
    /**
     * Returns, for each alert type already recorded as sent on this medium, the recipients
     * recorded for it, after adding the target's recipients not yet listed. The recipients list is
     * narrowed in place by removeAll. Example: recipients [a,b], type 1 holds [a] and type 2 holds
     * []. Type 1 becomes [a,b], which leaves recipients as [b], so type 2 becomes [b].
     */
    public HashMap<Long, ArrayList> getAlertSentRecipients(Long targetID,String medium) {

        ArrayList recipients = new ArrayList();
        ArrayList<Long> alertsSentList = new ArrayList();
        HashMap<Long, ArrayList> alertsSentRecipients = new HashMap<>();
        try {
            // A medium other than EMAIL or SMS leaves recipients empty, and a new empty map is
            // returned.
            if(medium.equals("EMAIL")){
                recipients = getTechnicianEmailAddressForTarget(targetID,null);
                alertsSentList = alertsSentListForEmail;
                // The returned map is this field itself, not a copy, so later changes made by the
                // caller show up in this handler's state.
                alertsSentRecipients = alertSentEmailID;
            }else if(medium.equals("SMS")){
                recipients = getTechnicianPhoneNOForTarget(targetID,null);
                alertsSentList = alertsSentListForPhoneNO;
                alertsSentRecipients = alertSentPhoneNO;
            }
            if(!recipients.isEmpty()){
                for (Long alertType : alertsSentList) {
                    ArrayList alertedRecipients = new ArrayList();
                    if (alertsSentRecipients.get(alertType) != null) {
                        alertedRecipients = alertsSentRecipients.get(alertType);
                    }
                    if (!alertedRecipients.isEmpty()) {
                        recipients.removeAll(alertedRecipients);
                    }
                    if (!recipients.isEmpty()) {
                        alertedRecipients.addAll(recipients);
                        alertsSentRecipients.put(alertType, alertedRecipients);
                    }
                }
            }
        } catch (Exception e) {

        }
        return alertsSentRecipients;
    }

    /**
     * Unlike getTechnicianEmailAddress, only the first EventEmailDetails row's EMAIL_ADDRESS is
     * read.
     */
    public ArrayList getTechnicianEmailAddressForTarget(Long targetID, Long alertTypeID) throws Exception {
        ArrayList emailIDs = new ArrayList();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Target"));
        selectQuery.addJoin(new Join("Target", "EventTemplateTargetRel", new String[]{"TARGET_ID"}, new String[]{"TARGET_ID"}, 2));
        selectQuery.addJoin(new Join("EventTemplateTargetRel", "EventToTemplateRel", new String[]{"EVENT_TEMPLATE_REL_ID"}, new String[]{"EVENT_TEMPLATE_REL_ID"}, 2));
        selectQuery.addJoin(new Join("EventToTemplateRel", "EventEmailDetails", new String[]{"EVENT_TEMPLATE_REL_ID"}, new String[]{"EVENT_TEMPLATE_REL_ID"}, 2));
        selectQuery.addJoin(new Join("EventToTemplateRel", "EMSEvents", new String[]{"EVENT_ID"}, new String[]{"EVENT_ID"}, 2));
        Criteria criteria = new Criteria(Column.getColumn("Target", "TARGET_ID"), targetID, QueryConstants.EQUAL);

        //building alertTypeID Criteria if it is given
        if(alertTypeID!=null){
            criteria = criteria.and(new Criteria(Column.getColumn("EMSEvents", "EVENT_CODE"), InvAlertsConvertor.newInstance().getEventCode(alertTypeID), QueryConstants.EQUAL));
        }

        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(new Column(null, "*"));
        final DataObject emailAddressDetailsDO = DataAccess.get(selectQuery);

        if (!emailAddressDetailsDO.isEmpty()) {

                String emailID = (String) emailAddressDetailsDO.getFirstValue("EventEmailDetails", "EMAIL_ADDRESS");
                String[] emailAddress = emailID.split(",");
                for(String email : emailAddress) {
                    if (!emailIDs.contains(email)) {
                        emailIDs.add(email);
                    }
                }
        }
        return emailIDs;
    }
    /**
     * The left joins keep templates that have only SMS users or only a direct phone number. Phone
     * numbers of the SMS users and the first direct number are joined with commas, then split and
     * de-duplicated. Example: user phones "111,222" plus direct "222" give [111, 222].
     */
    public ArrayList getTechnicianPhoneNOForTarget(Long targetID, Long alertTypeID) throws Exception {
        ArrayList phoneNumbers = new ArrayList();
        String phoneNumber = "";

        AlertsUtil alertsUtil = new AlertsUtil();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Target"));
        selectQuery.addJoin(new Join("Target", "EventTemplateTargetRel", new String[]{"TARGET_ID"}, new String[]{"TARGET_ID"},2));
        selectQuery.addJoin(new Join("EventTemplateTargetRel", "EventToTemplateRel", new String[]{"EVENT_TEMPLATE_REL_ID"}, new String[]{"EVENT_TEMPLATE_REL_ID"}, 2));
        selectQuery.addJoin(new Join("EventToTemplateRel", "EventSMSDetails", new String[]{"EVENT_TEMPLATE_REL_ID"}, new String[]{"EVENT_TEMPLATE_REL_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("EventToTemplateRel", "EventPhoneNoDetails", new String[]{"EVENT_TEMPLATE_REL_ID"}, new String[]{"EVENT_TEMPLATE_REL_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("EventToTemplateRel", "EMSEvents", new String[]{"EVENT_ID"}, new String[]{"EVENT_ID"}, 2));
        Criteria criteria = new Criteria(Column.getColumn("Target", "TARGET_ID"), targetID, QueryConstants.EQUAL);

        //building alertTypeID Criteria if it is given
        if(alertTypeID!=null){
            criteria = criteria.and(new Criteria(Column.getColumn("EMSEvents", "EVENT_CODE"), InvAlertsConvertor.newInstance().getEventCode(alertTypeID), 0));
        }

        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(new Column(null, "*"));

        DataObject dataObject = DataAccess.get(selectQuery);
        //retreiving sms recipients
        if (dataObject.getRows("EventSMSDetails").hasNext()) {
            int notificationUserCount = 0;
            // The array is sized to the row count, so every slot is filled by the loop.
            Long[] notificationUser = new Long[(dataObject.size("EventSMSDetails"))];
            Iterator eventSMSItr = dataObject.getRows("EventSMSDetails");
            while (eventSMSItr.hasNext()) {
                Row eventSMSRow = (Row) eventSMSItr.next();
                notificationUser[notificationUserCount++] = (Long) eventSMSRow.get("USER_ID");
            }
            if(notificationUser.length !=0) {
                phoneNumber = alertsUtil.getPhoneNumberOfUserID(notificationUser);
            }
        }

        //retreiving phoneno recipients
        if (dataObject.getRows("EventPhoneNoDetails").hasNext()) {
            String directPhoneNumber = dataObject.getFirstRow("EventPhoneNoDetails").get("PHONE_NO").toString();
            if (!directPhoneNumber.equals("")) {
                if (phoneNumber.equals("")) {
                    phoneNumber = directPhoneNumber;
                } else {
                    phoneNumber = phoneNumber + "," + directPhoneNumber;
                }
            }
        }

        if(!phoneNumber.equals("")){
            String[] phoneNOs = phoneNumber.split(",");
            for(String phoneNO : phoneNOs) {
                if (!phoneNumbers.contains(phoneNO)) {
                    phoneNumbers.add(phoneNO);
                }
            }
        }

        return phoneNumbers;
    }

    /**
     * Returns null both when the software has no manufacturer row and on any query error.
     */
    public String getSoftwareManufactureName(final Long softwareID) {
        try {
            final SelectQuery softwareSelectQuery = new SelectQueryImpl(Table.getTable("InvManufacturer"));
            softwareSelectQuery.addJoin(new Join("InvManufacturer", "InvSW", new String[] { "MANUFACTURER_ID" }, new String[] { "MANUFACTURER_ID" }, 2));
            softwareSelectQuery.setCriteria(new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), softwareID, 0));
            softwareSelectQuery.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_ID"));
            softwareSelectQuery.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_NAME"));
            softwareSelectQuery.addSelectColumn(Column.getColumn("InvSW", "MANUFACTURER_ID"));
            softwareSelectQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_ID"));
            final DataObject manufacturerDO = DataAccess.get(softwareSelectQuery);
            if (manufacturerDO.isEmpty()) {
                return null;
            }
            return (String)manufacturerDO.getFirstRow("InvManufacturer").get("MANUFACTURER_NAME");
        }
        catch (Exception e) {
            InvAlertsHandler.logger.log(Level.WARNING, "Exception occured while getting manufacturer name for software ", e);
            return null;
        }
    }

    /**
     * Only the first ID in the comma-separated list is queried. Because hwManufacturerIDs starts
     * as "-", the first branch below is the one taken. An empty input still splits into one empty
     * element, which fails parseLong and returns "-" from the catch. "-" is also returned when no
     * row matches.
     */
    public String getHardwareManufactureName(String componentID) {
        try {
            final String[] componentIDs = componentID.split(",");
            String hwManufacturerIDs = "-";
            final Iterator iterator = Arrays.stream(componentIDs).iterator();
            if (!iterator.hasNext()) {
                return "-";
            }
            final SelectQuery hardwareSelectQuery = new SelectQueryImpl(Table.getTable("InvManufacturer"));
            hardwareSelectQuery.addJoin(new Join("InvManufacturer", "InvHW", new String[] { "MANUFACTURER_ID" }, new String[] { "MANUFACTURER_ID" }, 2));
            hardwareSelectQuery.addJoin(new Join("InvHW", "InvHWComponent", new String[] { "HW_ID" }, new String[] { "HW_ID" }, 2));
            hardwareSelectQuery.setCriteria(new Criteria(Column.getColumn("InvHWComponent", "COMPONENT_ID"), Long.valueOf(Long.parseLong(iterator.next().toString())), 0));
            hardwareSelectQuery.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_ID"));
            hardwareSelectQuery.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_NAME"));
            hardwareSelectQuery.addSelectColumn(Column.getColumn("InvHW", "MANUFACTURER_ID"));
            hardwareSelectQuery.addSelectColumn(Column.getColumn("InvHW", "HW_ID"));
            hardwareSelectQuery.addSelectColumn(Column.getColumn("InvHWComponent", "COMPONENT_ID"));
            final DataObject manufacturerDO = DataAccess.get(hardwareSelectQuery);
            if (!manufacturerDO.isEmpty()) {
                if (hwManufacturerIDs.equals("-")) {
                    hwManufacturerIDs = (String)manufacturerDO.getFirstRow("InvManufacturer").get("MANUFACTURER_NAME");
                }
                else if (!hwManufacturerIDs.contains((String)manufacturerDO.getFirstRow("InvManufacturer").get("MANUFACTURER_NAME"))) {
                    hwManufacturerIDs = hwManufacturerIDs.concat(", " + manufacturerDO.getFirstRow("InvManufacturer").get("MANUFACTURER_NAME"));
                }
            }
            return hwManufacturerIDs;
        }
        catch (Exception e) {
            InvAlertsHandler.logger.log(Level.WARNING, "Exception occured while getting manufacturer name for hardware ", e);
            return "-";
        }
    }

    /**
     * Defaults are NAME "SYSTEM" and DOMAIN "--". They are replaced by the first user linked to
     * this software's installation on the computer. Properties rejects null values, so a null NAME
     * or DOMAIN throws, and the catch returns whatever was already put.
     */
    @SuppressWarnings("unchecked")
    public Properties getInvSystemUsersRow(Long resourceID,Long softwareID) {
        Properties invSystemUserProps = new Properties();
        invSystemUserProps.put("NAME","SYSTEM"); // NO I18N
        invSystemUserProps.put("DOMAIN","--"); // NO I18N
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSystemUsers"));
            // The chain goes from user component to relation to installed component, so only users
            // tied to this software's installation match.
            selectQuery.addJoin(new Join("InvSystemUsers", "InvSWInstalledToUserRel",
                    new String[]{"COMPONENT_ID"}, new String[]{"USER_COMPONENT_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("InvSWInstalledToUserRel", "InvSWInstalled",
                    new String[]{"SW_INSTALLED_ID"}, new String[]{"COMPONENT_ID"}, Join.INNER_JOIN));

            Criteria resIdCrit = new Criteria(Column.getColumn("InvSystemUsers", "COMPUTER_ID"),resourceID, 0);
            Criteria softwareIDCrit = resIdCrit.and(new Criteria(Column.getColumn("InvSWInstalled", "SOFTWARE_ID"),softwareID, 0));

            selectQuery.setCriteria(softwareIDCrit);

            selectQuery.addSelectColumn(Column.getColumn("InvSystemUsers", "COMPONENT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("InvSystemUsers", "NAME"));
            selectQuery.addSelectColumn(Column.getColumn("InvSystemUsers", "DOMAIN"));

            selectQuery.addSelectColumn(Column.getColumn("InvSWInstalledToUserRel", "SW_INSTALLED_ID"));
            selectQuery.addSelectColumn(Column.getColumn("InvSWInstalledToUserRel", "USER_COMPONENT_ID"));

            selectQuery.addSelectColumn(Column.getColumn("InvSWInstalled", "COMPUTER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("InvSWInstalled", "SOFTWARE_ID"));

            selectQuery.addSelectColumn(Column.getColumn("InvSystemUsers", "COMPUTER_ID"));

            DataObject systemUsersDO = SyMUtil.getPersistence().get(selectQuery);
            if(!systemUsersDO.isEmpty()){
                Row systemUsersRow = systemUsersDO.getFirstRow("InvSystemUsers");
                invSystemUserProps.put("NAME", systemUsersRow.get("NAME"));
                invSystemUserProps.put("DOMAIN", systemUsersRow.get("DOMAIN"));
            }
        }catch(Exception e){
            logger.log(Level.WARNING,"Exception occured while querying InvSystemUsers ",e);
        }
        return invSystemUserProps;
    }

}
