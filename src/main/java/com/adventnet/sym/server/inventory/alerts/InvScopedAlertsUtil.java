/*
 * Manages per-target inventory alert configuration, where a Target row ties alert settings to a
 * scope that the code labels remote office (type 1) or custom group (type 2). Copying reads one
 * target's joined rows into a DataObject, inserts at once the rows whose generated keys are
 * needed, queues the dependent copies on that DataObject and writes them with a single update
 * inside a user transaction. Deletion removes child rows first, then templates and event links,
 * then Target rows. Other methods check whether a user's scope covers targets or scopes, resolve
 * targets for a resource or group, and keep per-target disk space thresholds.
 */
package com.adventnet.sym.server.inventory.alerts;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.admin.CustomerInfoThreadLocal;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.server.inventory.InvUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.emsalerts.notifications.core.TemplatesUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.transaction.Status;

import org.json.simple.JSONObject;

/**
 * Keeps only a logger and a class-name tag as fields, so calls share no mutable state. Each method
 * works from its parameters and the DataObjects it fetches, and any instance behaves like any
 * other.
 */
public class InvScopedAlertsUtil {
    /**
     * Passed as the class tag to SyMLogger.error by the two disk space methods; the other methods
     * log through logger directly.
     */
    private String className = InvScopedAlertsUtil.class.getName();
    /**
     * Named logger used for all logging here, so scoped-alert messages, including the START and
     * END banners of the save and delete flows, go to the InvScopedAlertsLog channel.
     */
    Logger logger = Logger.getLogger("InvScopedAlertsLog");

    /**
     * Builds a new mutable list of boxed Integer event codes on every call, so a caller may alter
     * its copy without affecting others. deleteConfigureAlertsForPreviousFlow turns each code into
     * a Long through its string form before looking up the event ID. The list also holds every
     * code of getInvLicenseCertificateAlertsEventCodeList, so the previous-flow cleanup covers
     * those events as well; adding a code here widens what that cleanup deletes.
     */
    public List getInvAlertsEventCodeList() {
        List invAlertsList = new ArrayList();
        invAlertsList.add(1009);
        invAlertsList.add(1013);
        invAlertsList.add(1014);
        invAlertsList.add(1015);
        invAlertsList.add(1016);
        invAlertsList.add(1019);
        invAlertsList.add(1033);
        invAlertsList.add(1032);
        invAlertsList.add(1020);
        invAlertsList.add(1021);
        invAlertsList.add(1022);
        invAlertsList.add(1017);
        invAlertsList.add(1023);
        invAlertsList.add(1024);
        invAlertsList.add(1025);
        invAlertsList.add(1026);
        invAlertsList.add(1027);
        invAlertsList.add(1028);
        invAlertsList.add(1029);
        invAlertsList.add(1018);
        invAlertsList.add(1034);
        invAlertsList.add(1035);
        invAlertsList.add(1036);
        invAlertsList.add(1031);
        invAlertsList.add(1010);
        invAlertsList.add(1037);
        invAlertsList.add(1038);
        invAlertsList.add(1039);
        invAlertsList.add(1040);
        invAlertsList.add(1043);
        invAlertsList.add(1057);
        invAlertsList.add(1056);
        invAlertsList.add(1044);
        invAlertsList.add(1045);
        invAlertsList.add(1046);
        invAlertsList.add(1041);
        invAlertsList.add(1047);
        invAlertsList.add(1048);
        invAlertsList.add(1049);
        invAlertsList.add(1050);
        invAlertsList.add(1051);
        invAlertsList.add(1052);
        invAlertsList.add(1053);
        invAlertsList.add(1042);
        invAlertsList.add(1058);
        invAlertsList.add(1059);
        invAlertsList.add(1060);
        invAlertsList.add(1055);
        invAlertsList.add(1000);
        invAlertsList.add(1001);
        invAlertsList.add(1002);
        invAlertsList.add(1003);
        invAlertsList.add(1004);
        invAlertsList.add(1005);
        invAlertsList.add(1006);
        invAlertsList.add(1007);
        invAlertsList.add(1061);
        invAlertsList.add(1062);
        invAlertsList.add(1011);
        invAlertsList.add(1012);
        invAlertsList.add(1008);
        invAlertsList.add(1030);
        invAlertsList.add(1054);
        return invAlertsList;
    }

    /**
     * Returns a new list of boxed Integer alert type IDs. When the new flow is selected,
     * deleteConfigureAlertsForPreviousFlow deletes the CustomerTechAlertTypeRel rows whose
     * ALERT_TYPE_ID is in this list. The list includes 66 and 67, the two alert types that
     * checkAndResetDiskSpaceAlertsForTarget resets, so removing either here leaves their
     * customer-level rows untouched by that cleanup.
     */
    public List getAlertIDForInvAlerts() {
        List invAlertIDsList = new ArrayList();
        invAlertIDsList.add(2);
        invAlertIDsList.add(3);
        invAlertIDsList.add(5);
        invAlertIDsList.add(7);
        invAlertIDsList.add(10);
        invAlertIDsList.add(11);
        invAlertIDsList.add(12);
        invAlertIDsList.add(14);
        invAlertIDsList.add(15);
        invAlertIDsList.add(16);
        invAlertIDsList.add(17);
        invAlertIDsList.add(18);
        invAlertIDsList.add(19);
        invAlertIDsList.add(20);
        invAlertIDsList.add(21);
        invAlertIDsList.add(22);
        invAlertIDsList.add(23);
        invAlertIDsList.add(24);
        invAlertIDsList.add(25);
        invAlertIDsList.add(26);
        invAlertIDsList.add(27);
        invAlertIDsList.add(28);
        invAlertIDsList.add(29);
        invAlertIDsList.add(30);
        invAlertIDsList.add(31);
        invAlertIDsList.add(32);
        invAlertIDsList.add(33);
        invAlertIDsList.add(35);
        invAlertIDsList.add(36);
        invAlertIDsList.add(37);
        invAlertIDsList.add(38);
        invAlertIDsList.add(39);
        invAlertIDsList.add(40);
        invAlertIDsList.add(41);
        invAlertIDsList.add(42);
        invAlertIDsList.add(43);
        invAlertIDsList.add(44);
        invAlertIDsList.add(45);
        invAlertIDsList.add(46);
        invAlertIDsList.add(47);
        invAlertIDsList.add(48);
        invAlertIDsList.add(49);
        invAlertIDsList.add(50);
        invAlertIDsList.add(51);
        invAlertIDsList.add(52);
        invAlertIDsList.add(53);
        invAlertIDsList.add(54);
        invAlertIDsList.add(55);
        invAlertIDsList.add(56);
        invAlertIDsList.add(57);
        invAlertIDsList.add(59);
        invAlertIDsList.add(60);
        invAlertIDsList.add(61);
        invAlertIDsList.add(62);
        invAlertIDsList.add(63);
        invAlertIDsList.add(64);
        invAlertIDsList.add(66);
        invAlertIDsList.add(67);
        invAlertIDsList.add(68);
        invAlertIDsList.add(69);
        return invAlertIDsList;
    }

    /**
     * Returns the license and certificate event codes as a new list. The list serves as a NOT_IN
     * filter when a target's alerts are copied, so these events are never replicated. It also
     * serves as an IN filter in removeLicCertTemplateConfigured, so both places stay consistent as
     * long as they read from here.
     */
    public List getInvLicenseCertificateAlertsEventCodeList() {
        List invAlertsList = new ArrayList();
        invAlertsList.add(1005);
        invAlertsList.add(1006);
        invAlertsList.add(1007);
        invAlertsList.add(1061);
        invAlertsList.add(1062);
        invAlertsList.add(1008);
        return invAlertsList;
    }

    /**
     * Copies the alert configuration of the existing target targetID to a new Target row built
     * from targetDetails, which must contain scopeID and scopeType. The joined snapshot is read
     * first; if it is empty, nothing is written and a failure status is returned. Otherwise,
     * inside one user transaction, the method creates the target, clones event links and
     * templates, adds target links, disk space thresholds and technician rows, and writes the
     * queued rows with DataAccess.update. The returned Hashtable carries status and statusMessage.
     */
    public Hashtable saveConfigureAlertDetailsForTarget(Long targetID, LinkedHashMap targetDetails, DCUser dcUser, Long customerID) {
        Hashtable hashtable = new Hashtable();
        JSONObject logData = new JSONObject();
        // Display details are read before the try block: for the source target from the Target
        // table, and for the new target from the map. They serve only the event-log remark. An
        // exception raised here, or in the scopeType handling below, escapes to the caller instead
        // of becoming a failure status.
        Hashtable logTargetDetails = getTargetDetailsForAlert(targetID, null);
        Hashtable newLogTargetDetails = getTargetDetailsForAlert(null, targetDetails);
        // Unboxes the stored Long and compares it by value against the primitive 1L. A value of 1
        // gives "Remote Office - " and any other type, including 2, gives "Custom Group - ".
        String targetType = ((Long) logTargetDetails.get("scopeType")) == 1L ? "Remote Office - " : "Custom Group - ";
        // Parses scopeType through its string form, so the map may hold a number or a numeric
        // string: both 2 and "2" become 2L and select "Custom Group - ".
        String newTargetType = (Long.valueOf(targetDetails.get("scopeType").toString())) == 1L ? "Remote Office - " : "Custom Group - ";
        Long userID = dcUser.getUserID();
        Long loginID = dcUser.getLoginID();
        // logData collects the fields of the security one-line entry; the success branch adds the
        // status fields and writes the entry.
        logData.put("Customer_ID", customerID);
        logData.put("User_ID", userID);
        logData.put("targetID", targetID);
        logData.put("targetDetails", targetDetails.toString());
        try {
            // The query starts at Target and reaches its event-template links, events, customer
            // links and notification templates through inner joins, so only links that have all of
            // these rows are copied. Email, SMS, phone and template-customer rows are left-joined
            // because a link may have none of them.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Target"));
            Join eventTemplateTargetJoin = new Join("Target", "EventTemplateTargetRel", new String[]{"TARGET_ID"}, new String[]{"TARGET_ID"}, Join.INNER_JOIN);
            Join eventToTemplateJoin = new Join("EventTemplateTargetRel", "EventToTemplateRel", new String[]{"EVENT_TEMPLATE_REL_ID"}, new String[]{"EVENT_TEMPLATE_REL_ID"}, Join.INNER_JOIN);
            Join emsEventsJoin = new Join("EventToTemplateRel", "EMSEvents", new String[]{"EVENT_ID"}, new String[]{"EVENT_ID"}, Join.INNER_JOIN);
            Join eventTemplateCustomerJoin = new Join("EventToTemplateRel", "EventTemplateCustomerRel", new String[]{"EVENT_TEMPLATE_REL_ID"}, new String[]{"EVENT_TEMPLATE_REL_ID"}, Join.INNER_JOIN);
            Join notificationTemplateJoin = new Join("EventToTemplateRel", "NotificationTemplate", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.INNER_JOIN);
            Join eventEmailJoin = new Join("EventToTemplateRel", "EventEmailDetails", new String[]{"EVENT_TEMPLATE_REL_ID"}, new String[]{"EVENT_TEMPLATE_REL_ID"}, Join.LEFT_JOIN);
            Join eventSMSJoin = new Join("EventToTemplateRel", "EventSMSDetails", new String[]{"EVENT_TEMPLATE_REL_ID"}, new String[]{"EVENT_TEMPLATE_REL_ID"}, Join.LEFT_JOIN);
            Join eventPhoneNoJoin = new Join("EventToTemplateRel", "EventPhoneNoDetails", new String[]{"EVENT_TEMPLATE_REL_ID"}, new String[]{"EVENT_TEMPLATE_REL_ID"}, Join.LEFT_JOIN);
            Join templateToCustomerJoin = new Join("NotificationTemplate", "TemplateToCustomerRel", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.LEFT_JOIN);

            Criteria targetCriteria = new Criteria(Column.getColumn("Target", "TARGET_ID"), targetID, QueryConstants.EQUAL);
            // Combines the target filter with a NOT_IN on event codes, which keeps license and
            // certificate links out of the snapshot and therefore out of the copy. A target that
            // holds only such links yields an empty snapshot and the failure message in the else
            // branch.
            Criteria eventCriteria = targetCriteria.and(new Criteria(Column.getColumn("EMSEvents", "EVENT_CODE"), getInvLicenseCertificateAlertsEventCodeList().toArray(), QueryConstants.NOT_IN));

            selectQuery.addJoin(eventTemplateTargetJoin);
            selectQuery.addJoin(eventToTemplateJoin);
            selectQuery.addJoin(emsEventsJoin);
            selectQuery.addJoin(eventTemplateCustomerJoin);
            selectQuery.addJoin(notificationTemplateJoin);
            selectQuery.addJoin(eventEmailJoin);
            selectQuery.addJoin(eventSMSJoin);
            selectQuery.addJoin(eventPhoneNoJoin);
            selectQuery.addJoin(templateToCustomerJoin);

            selectQuery.setCriteria(eventCriteria);
            // Sorting by TEMPLATE_ID groups the rows that share a template.
            // saveEventToTemplateDetails depends on this: it clones a template only when a row's
            // TEMPLATE_ID differs from the previous row's, so rows of one template that were split
            // apart would clone it twice.
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("EventToTemplateRel", "TEMPLATE_ID"), true));

            // Selecting "*" fills the DataObject with every column of every joined table. The save
            // helpers read the original values, such as names, descriptions, addresses and
            // statuses, straight from these rows when they build copies.
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));

            DataObject dataObject = DataAccess.get(selectQuery);
            // An empty snapshot means there is nothing to copy, so no transaction is opened and no
            // Target row is created.
            if (!dataObject.isEmpty()) {
                // The transaction opens only after the read, which is why the catch block checks
                // the transaction status before rolling back. The target insert, the template and
                // link inserts, and the final update all run between begin and commit.
                SyMUtil.getUserTransaction().begin();
                //Populate TARGET table
                Long newTargetID = populateTargetTable(userID, customerID, targetDetails);
                logger.log(Level.INFO, "/********** START OF SAVE CONFIGURE ALERTS FROM TARGET ID {" + targetID + "} TO TARGET ID {" + newTargetID + "} **********/");
                logger.log(Level.INFO, "Successfully populated target details for Target ID - " + newTargetID);

                //save event, template details
                List eventTemplateRelIDs = saveEventToTemplateDetails(dataObject, userID, customerID);
                logger.log(Level.INFO, "Successfully populated event, notification, template details for Target ID - " + newTargetID);

                //Save EVENT_TEMPLATE_TARGET_REL table records
                saveEventTemplateTargetDetails(dataObject, eventTemplateRelIDs, newTargetID);
                logger.log(Level.INFO, "Successfully populated eventTemplateTarget details for Target ID - " + newTargetID);

                //Save target based disk space alerts details to INVTARGETDISKSPACEALERTPERCENT table
                saveTargetDiskSpaceAlerts(dataObject, targetID, newTargetID, userID, customerID);
                logger.log(Level.INFO, "Successfully populated disk space details for Target ID - " + newTargetID);

                //Save Techies alert target details
                saveTechAlertTargetDetails(dataObject, targetID, newTargetID, loginID, customerID);
                logger.log(Level.INFO, "Successfully populated techAlertTarget details for Target ID - " + newTargetID);

                //persist all collected rows
                DataAccess.update(dataObject);
                // The queued target links, thresholds, technician rows, recipients and customer
                // links reach the database only through the update above, so commit must follow
                // it. An exception in the update skips commit and reaches the rollback in the
                // catch block.
                SyMUtil.getUserTransaction().commit();

                // The success message and log banners name both target IDs. For example, copying
                // target 12 to new target 30 gives "from Target ID - 12 to Target ID - 30".
                String message = "Alert details have been successfully saved from Target ID - " + targetID + " to Target ID - " + newTargetID;
                hashtable.put("status", "success");
                hashtable.put("statusMessage", message);

                logData.put("status", "success");
                logData.put("statusMessage", message);
                logger.log(Level.INFO, "/********** END OF SAVE CONFIGURE ALERTS FROM TARGET ID {" + targetID + "} TO TARGET ID {" + newTargetID + "} **********/");
                SecurityOneLineLogger.log("Inventory", "Configure_Alerts_Target_Save_As", logData, Level.INFO);
                // Example remark: a source custom group named Sales copied to a remote office
                // named Branch gives "Existing target based alert for Custom Group - Sales has
                // been replicated for Remote Office - Branch". It is recorded as event 1133 for
                // customerID.
                String remarks = "Existing target based alert for " + targetType + logTargetDetails.get("targetDisplayName") + " has been replicated for " + newTargetType + newLogTargetDetails.get("targetDisplayName");
                InvUtil.addEventLog(1133, customerID, remarks);
            } else {
                // Reached when the snapshot is empty. The message cites the license and
                // certificate rule because those events are the ones the NOT_IN criteria above
                // filter out.
                String message = "Alert replication failed. " + "License and certificate alerts can only be configured for the 'All Computers' group.";
                hashtable.put("status", "failure");
                hashtable.put("statusMessage", message);

                logData.put("status", "failure");
                logData.put("statusMessage", message);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception thrown when tried to save configure alerts from Target ID - " + targetID, e);
            try {
                // Rollback is attempted only when a transaction exists; an exception in the read
                // query or in the empty check happens before begin.
                if (SyMUtil.getUserTransaction().getStatus() != Status.STATUS_NO_TRANSACTION) {
                    SyMUtil.getUserTransaction().rollback();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception thrown when tried to roll back the alerts saved from Target ID - " + targetID, ex);
            }
            // The failure status does not include the exception text, which appears only in the
            // SEVERE log entry above.
            hashtable.put("status", "failure");
            hashtable.put("statusMessage", "Exception occured when tried to save alerts from Target ID - " + targetID);
        }
        return hashtable;
    }


    /**
     * Reads the source target's InvTargetDiskSpaceAlertPercent rows straight from the database,
     * because the snapshot query does not join that table. A copy of each row is queued on
     * dataObject for the new target. Each copy keeps ALERT_TYPE_ID and DISK_SPACE_ALERT_PERCENT
     * but takes the caller's userID as creator and the given customerID. Nothing is written here,
     * and a source target with no thresholds adds no rows.
     */
    public void saveTargetDiskSpaceAlerts(DataObject dataObject, Long targetID, Long newTargetID, Long userID, Long customerID) throws DataAccessException {
        DataObject dataObject1 = DataAccess.get("InvTargetDiskSpaceAlertPercent",
                new Criteria(Column.getColumn("InvTargetDiskSpaceAlertPercent","TARGET_ID"),targetID, QueryConstants.EQUAL));
        Iterator iterator = dataObject1.getRows("InvTargetDiskSpaceAlertPercent");
        while(iterator.hasNext()) {
            Row row = (Row) iterator.next();
            Row newRow = new Row("InvTargetDiskSpaceAlertPercent");
            newRow.set("CREATED_BY", userID);
            newRow.set("CUSTOMER_ID", customerID);
            newRow.set("TARGET_ID", newTargetID);
            newRow.set("ALERT_TYPE_ID", row.get("ALERT_TYPE_ID"));
            newRow.set("DISK_SPACE_ALERT_PERCENT", row.get("DISK_SPACE_ALERT_PERCENT"));
            dataObject.addRow(newRow);
        }
    }

    /**
     * Queues one EventTemplateTargetRel row per ID in eventTemplateRelIDs, linking each new
     * event-template link to newTargetID. An empty list adds nothing, and a repeated ID adds a
     * repeated row. The IDs already exist in the database, because saveEventToTemplateDetails
     * inserts each link immediately.
     */
    public void saveEventTemplateTargetDetails(DataObject dataObject, List eventTemplateRelIDs, Long newTargetID) throws DataAccessException {
        for(Object eventTemplateRelID : eventTemplateRelIDs){
            Row row = new Row("EventTemplateTargetRel");
            row.set("TARGET_ID", newTargetID);
            row.set("EVENT_TEMPLATE_REL_ID", eventTemplateRelID);
            dataObject.addRow(row);
        }
    }

    /**
     * Copies the source target's TechAlertTargetRel rows, read from the database, to the new
     * target. Every copy takes the caller's loginID as TECH_ID, so the new target's technician
     * alerts belong to the user who ran the copy. ALERT_TYPE_ID and EMAIL_ALERT carry over, and
     * the rows are only queued on dataObject.
     */
    public void saveTechAlertTargetDetails(DataObject dataObject, Long targetID, Long newTargetID, Long loginID, Long customerID) throws DataAccessException {
        DataObject dataObject1 = DataAccess.get("TechAlertTargetRel", new Criteria(Column.getColumn("TechAlertTargetRel","TARGET_ID"), targetID, QueryConstants.EQUAL));
        Iterator iterator = dataObject1.getRows("TechAlertTargetRel");
        while(iterator.hasNext()) {
            Row row = (Row) iterator.next();
            Row newRow = new Row("TechAlertTargetRel");
            newRow.set("CUSTOMER_ID", customerID);
            newRow.set("TECH_ID", loginID);
            newRow.set("ALERT_TYPE_ID", row.get("ALERT_TYPE_ID"));
            newRow.set("EMAIL_ALERT", row.get("EMAIL_ALERT"));
            newRow.set("TARGET_ID", newTargetID);
            dataObject.addRow(newRow);
        }
    }

    /**
     * Clones each event-to-template link in the snapshot for the new target. For each
     * EventToTemplateRel row, it makes sure a cloned template exists and inserts the new link at
     * once to get its generated ID. It then queues copies of that link's SMS, email and phone
     * rows, plus a customer link, all keyed by the new ID. Returns the new link IDs in processing
     * order.
     */
    public List saveEventToTemplateDetails(DataObject dataObject, Long userID, Long customerID) throws DataAccessException, SyMException {
        // The -1 sentinels mark that no template has been handled yet. Trace for snapshot
        // TEMPLATE_IDs 5, 5, 9: row one clones 5 and remembers it, row two sees 5 again and reuses
        // that clone, and row three sees 9 and clones it.
        Long newTemplateID = new Long(-1);
        Long oldTemplateID = new Long(-1);
        Iterator iterator = null;
        List eventTemplateRelIDsList = new ArrayList();
        for (iterator = dataObject.getRows("EventToTemplateRel"); iterator.hasNext();) {
            Row row = (Row)iterator.next();
            Row newRow = new Row("EventToTemplateRel");

            //For a new TEMPLATE_ID, populate all table records related to that TEMPLATE_ID
            Long newEventTemplateRelID = null;
            // The original link ID locates this link's SMS, email and phone rows inside the
            // snapshot; the new ID replaces it in the copies.
            Long rowTemplateID = (Long)row.getLong("TEMPLATE_ID");
            Long eventTemplateRelID = (Long)row.getLong("EVENT_TEMPLATE_REL_ID");
            // A fresh DataObject for each row means the add below inserts exactly this link and
            // nothing else queued on the snapshot.
            DataObject eventTemplateDO = new WritableDataObject();


            //Duplicating the template only if the template_id of the current rows is changed
            if (newTemplateID.equals(new Long(-1)) || !oldTemplateID.equals(rowTemplateID)) {

                //create a clone of template id and add new table rows to table
                newTemplateID = saveTemplateDetails(dataObject, userID, customerID, rowTemplateID);
                // oldTemplateID records the source template of the last clone, so the condition
                // above compares each row only with the row before it.
                oldTemplateID = rowTemplateID;
            }
            // EVENT_ID, MEDIUM_ID, ENABLED_STATUS and CREATED_BY are copied unchanged. The new
            // link keeps the original creator while pointing at the cloned template, or at the
            // original template when none was cloned.
            newRow.set("EVENT_ID", row.get("EVENT_ID"));
            newRow.set("TEMPLATE_ID", newTemplateID);
            newRow.set("MEDIUM_ID", row.get("MEDIUM_ID"));
            newRow.set("ENABLED_STATUS", row.get("ENABLED_STATUS"));
            newRow.set("CREATED_BY", row.get("CREATED_BY"));
            // The link goes into its own DataObject and is inserted immediately instead of being
            // queued. Its generated EVENT_TEMPLATE_REL_ID is the key that the recipient and
            // customer rows queued next must carry.
            eventTemplateDO.addRow(newRow);

            //Save new record to Event Template
            newEventTemplateRelID = (Long)DataAccess.add(eventTemplateDO).getFirstValue("EventToTemplateRel", "EVENT_TEMPLATE_REL_ID");
            //Save Event SMS Details
            saveEventSMSDetails(dataObject, eventTemplateRelID, newEventTemplateRelID);

            //saveEventEmailDetails
            saveEventEmailDetails(dataObject, eventTemplateRelID, newEventTemplateRelID);

            //saveEventPhoneDetails
            saveEventPhoneNoDetails(dataObject, eventTemplateRelID, newEventTemplateRelID);

            //save event template customer details
            saveEventTemplateCustomerDetails(dataObject, newEventTemplateRelID, customerID);
            eventTemplateRelIDsList.add(newEventTemplateRelID);
        }
        return eventTemplateRelIDsList;
    }

    /**
     * Queues the customer link for one new event-template link; it is called once per link, so
     * each copy belongs to customerID.
     */
    public void saveEventTemplateCustomerDetails(DataObject dataObject, Long eventTemplateRelID, Long customerID) throws DataAccessException {
        Row row = new Row("EventTemplateCustomerRel");
        row.set("EVENT_TEMPLATE_REL_ID", eventTemplateRelID);
        row.set("CUSTOMER_ID", customerID);
        dataObject.addRow(row);
    }

    /**
     * Clones a NotificationTemplate row from the snapshot and returns the new TEMPLATE_ID. When no
     * matching row is found, templateID is returned unchanged. The criteria skip templates whose
     * CREATED_BY is the user ID of DC-SYSTEM-USER, so those templates are not cloned and the new
     * links share them. The clone is inserted at once for its key. Its medium rows, and a customer
     * mapping when the snapshot holds customer mappings, are then queued on dataObject.
     */
    public Long saveTemplateDetails(DataObject dataObject, Long userID, Long customerID, Long templateID) throws DataAccessException, SyMException {
        DataObject templateDO = new WritableDataObject();
        Long newTemplateID = templateID;
        Row row = null;
        Criteria templateCriteria = new Criteria(Column.getColumn("NotificationTemplate", "CREATED_BY"),DMUserHandler.getUserID("DC-SYSTEM-USER"),QueryConstants.NOT_EQUAL);
        // getRow filters the in-memory snapshot instead of querying the database, so the template
        // must have been part of the joined read.
        row = dataObject.getRow("NotificationTemplate", templateCriteria.and(new Criteria(Column.getColumn("NotificationTemplate", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL)));
        if(row != null) {
            Row newRow = new Row("NotificationTemplate");
            newRow.set("TEMPLATE_NAME", row.get("TEMPLATE_NAME"));
            newRow.set("DESCRIPTION", row.get("DESCRIPTION"));
            // The calling user becomes creator and modifier, and both timestamps take the current
            // time. Name, description, customer flag, sub-category and active status are copied
            // from the source.
            newRow.set("CREATED_BY", userID);
            newRow.set("CREATED_AT", System.currentTimeMillis());
            newRow.set("MODIFIED_BY", userID);
            newRow.set("LAST_MODIFIED_AT", System.currentTimeMillis());
            newRow.set("IS_FOR_ALL_CUSTOMERS", row.get("IS_FOR_ALL_CUSTOMERS"));
            newRow.set("SUB_CATEGORY_ID", row.get("SUB_CATEGORY_ID"));
            newRow.set("ACTIVE_STATUS", row.get("ACTIVE_STATUS"));
            templateDO.addRow(newRow);

            // Inserted immediately because the TemplateToMediumRel and TemplateToCustomerRel rows
            // need the generated TEMPLATE_ID. A null key skips both, and null is returned.
            newTemplateID = (Long) DataAccess.add(templateDO).getFirstValue("NotificationTemplate", "TEMPLATE_ID");
            if(newTemplateID != null) {
                //Duplicating TemplateToMediumRel table details
                saveTemplateToMediumDetails(dataObject, templateID, newTemplateID);

                // Adds a customer mapping for the clone whenever the snapshot contains any
                // TemplateToCustomerRel row. The mapping uses customerID, not a value taken from
                // the source rows.
                boolean isRowExist = dataObject.getRows("TemplateToCustomerRel").hasNext();
                if(isRowExist){
                    saveTemplateToCustomerDetails(dataObject, newTemplateID, customerID);
                }
            }
        }
        return newTemplateID;
    }

    /**
     * Copies the email addresses of one original link to the new link. Rows are filtered in memory
     * from the snapshot by the original EVENT_TEMPLATE_REL_ID, so a link without addresses
     * produces no copies.
     */
    public void saveEventEmailDetails(DataObject dataObject, Long eventTemplateRelID, Long newEventTemplateRelID) throws DataAccessException {
        Iterator iterator = null;
        for (iterator = dataObject.getRows("EventEmailDetails", new Criteria(Column.getColumn("EventEmailDetails", "EVENT_TEMPLATE_REL_ID"), eventTemplateRelID, QueryConstants.EQUAL)); iterator.hasNext();) {
            Row row = (Row)iterator.next();
            Row newRow = new Row("EventEmailDetails");
            newRow.set("EVENT_TEMPLATE_REL_ID", newEventTemplateRelID);
            newRow.set("EMAIL_ADDRESS", row.get("EMAIL_ADDRESS"));
            dataObject.addRow(newRow);
        }
    }

    /**
     * Copies the SMS recipient USER_ID values of one original link to the new link. It filters the
     * snapshot in memory and queues the copies on it for the caller's update.
     */
    public void saveEventSMSDetails(DataObject dataObject, Long eventTemplateRelID, Long newEventTemplateRelID) throws DataAccessException {
        Iterator iterator = null;
        for (iterator = dataObject.getRows("EventSMSDetails", new Criteria(Column.getColumn("EventSMSDetails", "EVENT_TEMPLATE_REL_ID"), eventTemplateRelID, QueryConstants.EQUAL)); iterator.hasNext();) {
            Row row = (Row)iterator.next();
            Row newRow = new Row("EventSMSDetails");
            newRow.set("EVENT_TEMPLATE_REL_ID", newEventTemplateRelID);
            newRow.set("USER_ID", row.get("USER_ID"));
            dataObject.addRow(newRow);
        }
    }
    /**
     * Copies the phone numbers of one original link in the same way: an in-memory filter on the
     * old link ID, with new rows keyed by the new link ID and queued for the caller's update.
     */
    public void saveEventPhoneNoDetails(DataObject dataObject, Long eventTemplateRelID, Long newEventTemplateRelID) throws DataAccessException {
        Iterator iterator = null;
        for (iterator = dataObject.getRows("EventPhoneNoDetails", new Criteria(Column.getColumn("EventPhoneNoDetails", "EVENT_TEMPLATE_REL_ID"), eventTemplateRelID, QueryConstants.EQUAL)); iterator.hasNext();) {
            Row row = (Row)iterator.next();
            Row newRow = new Row("EventPhoneNoDetails");
            newRow.set("EVENT_TEMPLATE_REL_ID", newEventTemplateRelID);
            newRow.set("PHONE_NO", row.get("PHONE_NO"));
            dataObject.addRow(newRow);
        }
    }

    /**
     * Reads the original template's TemplateToMediumRel rows from the database, because the
     * snapshot query does not join that table. Copies carrying MEDIUM_ID and MEDIUM_DATA are
     * queued under the new TEMPLATE_ID.
     */
    public void saveTemplateToMediumDetails(DataObject dataObject, Long templateID, Long newTemplateID) throws DataAccessException {

        DataObject templateToMediumDO = DataAccess.get("TemplateToMediumRel", new Criteria(Column.getColumn("TemplateToMediumRel", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL));
        Iterator templateToMediumIterator = templateToMediumDO.getRows("TemplateToMediumRel");
        while(templateToMediumIterator.hasNext()){
            Row row = (Row) templateToMediumIterator.next();
            Row newRow = new Row("TemplateToMediumRel");
            newRow.set("TEMPLATE_ID", newTemplateID);
            newRow.set("MEDIUM_ID", row.get("MEDIUM_ID"));
            newRow.set("MEDIUM_DATA", row.get("MEDIUM_DATA"));
            dataObject.addRow(newRow);
        }

    }

    /**
     * Queues one TemplateToCustomerRel row that maps the cloned template to customerID.
     */
    public void saveTemplateToCustomerDetails(DataObject dataObject, Long templateID, Long customerID) throws DataAccessException {
        Row row = new Row("TemplateToCustomerRel");
        row.set("CUSTOMER_ID", customerID);
        row.set("TEMPLATE_ID", templateID);
        dataObject.addRow(row);
    }

    /**
     * Deletes the alert configuration of each target in targetIDsList, then the Target rows.
     * customerID and groupName may be null, as the cleanup task passes them. A null customerID
     * skips the customer-wide license and certificate deletes and the event-log entries. A null
     * groupName makes each remark use the target's own display name. An exception returns failure;
     * the START and END banners and the security entry are written for both outcomes.
     */
    public Hashtable deleteConfigureAlertsForTarget(List targetIDsList, Long customerID, String groupName) {
        Hashtable hashtable = new Hashtable();
        TemplatesUtil templatesUtil = new TemplatesUtil();
        // Scope IDs are collected before anything is deleted, since the lookup reads the Target
        // rows that this method removes at the end.
        Hashtable scopeIDs = getScopeIDsforTargetIDs(targetIDsList);
        // Example: scopeIDs of {1L="[4]", 2L="[7, 9]"} give "Remote Office IDs - [4] Custom Group
        // IDs - [7, 9] ", the text used in the banners and the failure log.
        String message = ((scopeIDs.containsKey(1L)) ? "Remote Office IDs - " + scopeIDs.get(1L) + " " : "") +
                ((scopeIDs.containsKey(2L)) ? "Custom Group IDs - " + scopeIDs.get(2L) + " " : "");

        JSONObject logData = new JSONObject();
        logData.put("Customer_ID", customerID);
        logData.put("targetIDs", targetIDsList.toString());
        if(scopeIDs.containsKey(1L)) {
            logData.put("REMOTE OFFICE IDs", scopeIDs.get(1L));
        }
        if(scopeIDs.containsKey(2L)) {
            logData.put("CUSTOM GROUP IDs", scopeIDs.get(2L));
        }

        try {
            logger.log(Level.INFO, "/********** START OF DELETE CONFIGURE ALERTS FOR " + message + " **********/");
            //deleting data from license & certificate alert tables if CG - All Computers is selected
            if (customerID!= null && isTargetIdsForAllComputersGroup(targetIDsList)) {
                //delete from INVLICPERCENT table for a customer;
                DataAccess.delete("InvLicPercent", new Criteria(Column.getColumn("InvLicPercent", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
                logger.log(Level.INFO, "Successfully deleted INVLICPERCENT for ALL COMPUTERS GROUP");

                //delete from INVLICENSEEXPIRYALERT table for a customer
                DataAccess.delete("InvLicenseExpiryAlert", new Criteria(Column.getColumn("InvLicenseExpiryAlert", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
                logger.log(Level.INFO, "Successfully deleted INVLICENSEEXPIRYALERT for ALL COMPUTERS GROUP");

                //delete from INVCERTIFICATEALERT table for a customer
                DataAccess.delete("InvCertificateAlert", new Criteria(Column.getColumn("InvCertificateAlert", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
                logger.log(Level.INFO, "Successfully deleted INVCERTIFICATEALERT for ALL COMPUTERS GROUP");
            }

            //get eventtemplaterelids from target IDs
            List eventTemplateRelIDs = getEventTemplateRelIDs(targetIDsList, Column.getColumn("EventTemplateTargetRel", "TARGET_ID"), "EventTemplateTargetRel");
            // Skipping the block on an empty list avoids IN criteria with no values.
            if(!eventTemplateRelIDs.isEmpty()) {
                //delete from event template customer rel table with id's in eventTemplateRelIDs;
                DataAccess.delete("EventTemplateCustomerRel", new Criteria(Column.getColumn("EventTemplateCustomerRel", "EVENT_TEMPLATE_REL_ID"), eventTemplateRelIDs.toArray(), QueryConstants.IN));
                logger.log(Level.INFO, "Successfully deleted target details from EVENTTEMPLATECUSTOMERREL");

                //delete from event email details with id's in eventTemplateRelIDs;
                DataAccess.delete("EventEmailDetails", new Criteria(Column.getColumn("EventEmailDetails", "EVENT_TEMPLATE_REL_ID"), eventTemplateRelIDs.toArray(), QueryConstants.IN));
                logger.log(Level.INFO, "Successfully deleted target details from EVENTEMAILDETAILS");

                //delete from event phone no details with id's in eventTemplateRelIDs;
                DataAccess.delete("EventPhoneNoDetails", new Criteria(Column.getColumn("EventPhoneNoDetails", "EVENT_TEMPLATE_REL_ID"), eventTemplateRelIDs.toArray(), QueryConstants.IN));
                logger.log(Level.INFO, "Successfully deleted target details from EVENTPHONENODETAILS");

                //delete from event sms details with id's in eventTemplateRelIDs;
                DataAccess.delete("EventSMSDetails", new Criteria(Column.getColumn("EventSMSDetails", "EVENT_TEMPLATE_REL_ID"), eventTemplateRelIDs.toArray(), QueryConstants.IN));
                logger.log(Level.INFO, "Successfully deleted target details from EVENTSMSDETAILS");

                //delete from notification table with id's in templateIDsList;
                DataAccess.delete("NotificationTemplate", new Criteria(Column.getColumn("NotificationTemplate", "TEMPLATE_ID"), templatesUtil.getTemplateIDsForEvents(eventTemplateRelIDs).toArray(), QueryConstants.IN));
                logger.log(Level.INFO, "Successfully deleted target details from NOTIFICATIONTEMPLATE");

                //delete from eventtotemplate table with id's in eventTemplateRelIDs;
                DataAccess.delete("EventToTemplateRel", new Criteria(Column.getColumn("EventToTemplateRel", "EVENT_TEMPLATE_REL_ID"), eventTemplateRelIDs.toArray(), QueryConstants.IN));
                logger.log(Level.INFO, "Successfully deleted target details from EVENTTOTEMPLATEREL");
            }
            // Event-log entries are written before the Target delete. Without a groupName, each
            // remark reads the target's scope and name from the Target table through
            // getTargetDetailsForAlert.
            if (customerID != null) {
                for(Object targetID : targetIDsList) {
                    // With groupName set, every target gets the same remark naming that group, so
                    // two targets produce two identical 1134 entries.
                    if(groupName != null){
                        String remarks = "Existing target based alert for Custom Group - " + groupName + " has been deleted.";
                        InvUtil.addEventLog(1134, customerID, remarks);
                    }
                    else {
                        Hashtable targetDetails = getTargetDetailsForAlert(Long.parseLong(targetID.toString()), null);
                        // Uses the same labels as the save flow: scope type 1 reads as Remote
                        // Office and any other type as Custom Group.
                        String targetType = ((Long) targetDetails.get("scopeType")) == 1L ? "Remote Office - " : "Custom Group - ";
                        String remarks = "Existing target based alert for " + targetType + targetDetails.get("targetDisplayName").toString() + " has been deleted.";
                        InvUtil.addEventLog(1134, customerID, remarks);
                    }
                }
            }
            //delete from target table with id's in targetIDsList
            DataAccess.delete("Target", new Criteria(Column.getColumn("Target", "TARGET_ID"), targetIDsList.toArray(), QueryConstants.IN));
            logger.log(Level.INFO, "Successfully deleted target details from TARGET");

            hashtable.put("status", "success");
            hashtable.put("statusMessage", "Alerts have been deleted successfully for given targetIDs");

            logData.put("status", "success");
            logData.put("statusMessage", "Alerts have been deleted successfully for given targetIDs");
        } catch (Exception e) {
            //log the message
            logger.log(Level.SEVERE, "Exception thrown when tried to delete alerts for " + message);

            // This method performs no rollback, so deletes that finished before the exception stay
            // in effect.
            hashtable.put("status", "failure");
            hashtable.put("statusMessage", "Exception occured when tried to delete alerts for given targetIDs");

            logData.put("status", "failure");
            logData.put("statusMessage", "Exception occured when tried to delete alerts for given targetIDs");
        }
        // Runs after either outcome, so the END banner and the security entry also appear for
        // failures.
        logger.log(Level.INFO, "/********** END OF DELETE CONFIGURE ALERTS FOR " + message + "**********/");
        SecurityOneLineLogger.log("Inventory", "Configure_Alerts_Target_Delete", logData, Level.INFO);
        return hashtable;
    }

    /**
     * Collects EVENT_TEMPLATE_REL_ID from every row of tableName whose criteriaColumn value is in
     * criteriaValueList, so the table must have that column. Callers use it with
     * EventTemplateTargetRel by TARGET_ID and with EventToTemplateRel by EVENT_ID. An ID that
     * appears in several matching rows is added more than once.
     */
    public List getEventTemplateRelIDs(List criteriaValueList, Column criteriaColumn, String tableName) throws DataAccessException {
        List eventTemplateRelsIDs = new ArrayList();
        DataObject dataObject = DataAccess.get(tableName, new Criteria(criteriaColumn,criteriaValueList.toArray(),QueryConstants.IN));
        Iterator iterator = dataObject.getRows(tableName);
        while (iterator.hasNext() ) {
            Row row = (Row) iterator.next();
            eventTemplateRelsIDs.add(row.getLong("EVENT_TEMPLATE_REL_ID"));
        }
        return eventTemplateRelsIDs;
    }

    /**
     * Returns true when at least one listed target has scope type 2 and its CustomGroup row has
     * GROUP_CATEGORY 10. The inner join drops targets without a CustomGroup row, and the loop
     * stops at the first match. The check calls equals with an Integer 10, so it matches only when
     * the column value is an Integer.
     */
    public boolean isTargetIdsForAllComputersGroup(List targetIDsList) throws DataAccessException {
        boolean isAllComputersGroup = false;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Target"));
        Criteria criteria = new Criteria(Column.getColumn("Target", "SCOPE_TYPE"), 2L, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("Target", "TARGET_ID"), targetIDsList.toArray(), QueryConstants.IN));
        selectQuery.setCriteria(criteria);

        selectQuery.addJoin(new Join("Target", "CustomGroup", new String[]{"SCOPE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));

        selectQuery.addSelectColumn(Column.getColumn("Target", "TARGET_ID"));
        selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "GROUP_CATEGORY"));

        DataObject dataObject = DataAccess.get(selectQuery);
        Iterator iterator = dataObject.getRows("CustomGroup");
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            if (row.get("GROUP_CATEGORY").equals(10)) {
                isAllComputersGroup = true;
                break;
            }
        }
        return isAllComputersGroup;
    }

    /**
     * Writes the cached INV_NEW_ALERTS_FLOW flag and clears data left by the other flow, with no
     * customer filter. With false, all Target rows are deleted. With true, disk space thresholds,
     * sent statuses and the CustomerTechAlertTypeRel rows for getAlertIDForInvAlerts are deleted.
     * Both paths then empty the license expiry, certificate and license percent tables and remove
     * the links, recipients and templates of every event from getInvAlertsEventCodeList.
     * DataAccessException and SyMException are logged; other exceptions propagate.
     */
    public void deleteConfigureAlertsForPreviousFlow(boolean isNewFlow) {
        try{
            TemplatesUtil templatesUtil = new TemplatesUtil();
            // The flag is written before any delete, so it stays switched even when a later delete
            // fails.
            CacheAccess.getBooleanImpl().OrgCache.key("INV_NEW_ALERTS_FLOW").set(isNewFlow);

            List eventIDs = new ArrayList();
            for(Object eventCode : getInvAlertsEventCodeList()){
                // Each boxed code is converted to Long through its string form before the event ID
                // is looked up.
                eventIDs.add(templatesUtil.getEventIDForCode(Long.valueOf(eventCode.toString())));
            }


            //old flow: delete all targets; new flow: delete the previous disk space and tech alert settings
            if(!isNewFlow) {
                // A DeleteQueryImpl without criteria removes every row of the table, for all
                // customers.
                DataAccess.delete(new DeleteQueryImpl("Target"));
            } else{
                DataAccess.delete(new DeleteQueryImpl("InvDiskSpaceAlertPercent"));
                DataAccess.delete(new DeleteQueryImpl("InvDiskSpaceAlertSentStatus"));
                DataAccess.delete("CustomerTechAlertTypeRel", new Criteria(Column.getColumn("CustomerTechAlertTypeRel", "ALERT_TYPE_ID"), getAlertIDForInvAlerts().toArray(), QueryConstants.IN));
            }

            //delete from INVLICENSEEXPIRYALERT table
            DataAccess.delete(new DeleteQueryImpl("InvLicenseExpiryAlert"));

            //delete from INVCERTIFICATEALERT table
            DataAccess.delete(new DeleteQueryImpl("InvCertificateAlert"));

            //delete from INVLICPERCENT table
            DataAccess.delete(new DeleteQueryImpl("InvLicPercent"));

            //get eventtemplaterelids from event IDs
            List eventTemplateRelIDs = getEventTemplateRelIDs(eventIDs, Column.getColumn("EventToTemplateRel", "EVENT_ID"), "EventToTemplateRel");

            //delete from event template customer rel table with id's in eventTemplateRelIDs;
            DataAccess.delete("EventTemplateCustomerRel", new Criteria(Column.getColumn("EventTemplateCustomerRel", "EVENT_TEMPLATE_REL_ID"), eventTemplateRelIDs.toArray(), QueryConstants.IN));

            //delete from event email details with id's in eventTemplateRelIDs;
            DataAccess.delete("EventEmailDetails", new Criteria(Column.getColumn("EventEmailDetails", "EVENT_TEMPLATE_REL_ID"), eventTemplateRelIDs.toArray(), QueryConstants.IN));

            //delete from event phone no details with id's in eventTemplateRelIDs;
            DataAccess.delete("EventPhoneNoDetails", new Criteria(Column.getColumn("EventPhoneNoDetails", "EVENT_TEMPLATE_REL_ID"), eventTemplateRelIDs.toArray(), QueryConstants.IN));

            //delete from event sms details with id's in eventTemplateRelIDs;
            DataAccess.delete("EventSMSDetails", new Criteria(Column.getColumn("EventSMSDetails", "EVENT_TEMPLATE_REL_ID"), eventTemplateRelIDs.toArray(), QueryConstants.IN));

            //delete from notification table with id's in templateIDsList;
            DataAccess.delete("NotificationTemplate", new Criteria(Column.getColumn("NotificationTemplate", "TEMPLATE_ID"), templatesUtil.getTemplateIDsForEvents(eventTemplateRelIDs).toArray(), QueryConstants.IN));

            //delete from eventtotemplate table with id's in eventIDs;
            DataAccess.delete("EventToTemplateRel",new Criteria(Column.getColumn("EventToTemplateRel", "EVENT_ID"), eventIDs.toArray(), QueryConstants.IN));

        } catch (DataAccessException | SyMException e ){
            logger.log(Level.SEVERE,"Exception thrown while deleting previously configured alerts for " +(isNewFlow ? "New " : "Old ")+ " alerts flow ",e);
        }
    }

    /**
     * Method to check if user manages the scope of the target id obtained
     *
     * @param dcUser         , dcuserlogindetails
     * @param customerID     , customer ID
     * @param targetIDs      List of target IDs which is to be deleted
     */
    public boolean isTargetUnderUserScope(DCUser dcUser, Long customerID, List targetIDs) {
        // Returns whether the user's scope covers the customer's targets. With targetIDs given,
        // every listed target found must be in scope; with null, any one in-scope target is
        // enough. Targets whose scope ID or type is -1 are excluded. One query left-joins the
        // mapping tables. Each Target row is then checked in memory for a joined row matching its
        // SCOPE_ID. A DataAccessException gives false.
        try {
            // Holders of the All_Managed_Computer role get broader joins below: every existing
            // remote office counts, and so does every custom group that has an extension row.
            boolean isAllMgdUser = dcUser.isUserInRole("All_Managed_Computer");
            Long loginID = dcUser.getLoginID();
            Long userID = dcUser.getUserID();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Target"));
            Criteria custCriteria = new Criteria(Column.getColumn("Target", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);//customer id
            custCriteria = custCriteria.and(new Criteria(Column.getColumn("Target", "SCOPE_ID"), -1, QueryConstants.NOT_EQUAL)); //not unmanaged scope id
            custCriteria = custCriteria.and(new Criteria(Column.getColumn("Target", "SCOPE_TYPE"), -1, QueryConstants.NOT_EQUAL)); //not unmanaged scope type
            // With targetIDs null, the query covers every scoped target of the customer.
            if (targetIDs != null) {
                custCriteria = custCriteria.and(new Criteria(Column.getColumn("Target", "TARGET_ID"), targetIDs.toArray(), QueryConstants.IN)); //given target ids
            }

            // The join conditions carry the scope type, so a remote office target joins only
            // remote office tables and a custom group target only custom group tables. The other
            // joins leave null columns for it.
            Criteria roScopeTypeCriteria = new Criteria(Column.getColumn("Target", "SCOPE_TYPE"), 1L, QueryConstants.EQUAL); //remote office scope
            Criteria userROMappingJoinCriteria = roScopeTypeCriteria.and(new Criteria(Column.getColumn("UserRemoteOfficeMapping", "BRANCH_OFFICE_ID"), Column.getColumn("Target", "SCOPE_ID"), QueryConstants.EQUAL));

            Criteria cgScopeTypeCriteria = new Criteria(Column.getColumn("Target", "SCOPE_TYPE"), 2L, QueryConstants.EQUAL); //custom group scope
            Criteria cgGroupExtnJoinCriteria = cgScopeTypeCriteria.and(new Criteria(Column.getColumn("CustomGroupExtn","RESOURCE_ID"), Column.getColumn("Target", "SCOPE_ID"), QueryConstants.EQUAL));
            Criteria userCGGroupJoinCriteria = cgScopeTypeCriteria.and(new Criteria(Column.getColumn("UserCustomGroupMapping", "GROUP_RESOURCE_ID"), Column.getColumn("Target", "SCOPE_ID"), QueryConstants.EQUAL));

            // Without the role, a remote office must be mapped to loginID, and a custom group must
            // have been created by userID or be mapped to loginID.
            if (!isAllMgdUser) {
                userROMappingJoinCriteria = userROMappingJoinCriteria.and(new Criteria(Column.getColumn("UserRemoteOfficeMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
                cgGroupExtnJoinCriteria = cgGroupExtnJoinCriteria.and(new Criteria(Column.getColumn("CustomGroupExtn","CREATED_BY"), userID, QueryConstants.EQUAL));
                userCGGroupJoinCriteria = userCGGroupJoinCriteria.and(new Criteria(Column.getColumn("UserCustomGroupMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
            } else{
                // With the role, BranchOfficeDetails is joined so any existing office counts, and
                // the CustomGroupExtn join keeps no creator filter.
                Criteria branchOfficeJoinCriteria = roScopeTypeCriteria.and(new Criteria(Column.getColumn("BranchOfficeDetails","BRANCH_OFFICE_ID"), Column.getColumn("Target", "SCOPE_ID"), QueryConstants.EQUAL));
                selectQuery.addJoin(new Join("Target", "BranchOfficeDetails", branchOfficeJoinCriteria, Join.LEFT_JOIN));
                selectQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails","BRANCH_OFFICE_ID"));
            }

            selectQuery.addJoin(new Join("Target", "UserRemoteOfficeMapping", userROMappingJoinCriteria, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("Target", "CustomGroupExtn", cgGroupExtnJoinCriteria, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("Target", "UserCustomGroupMapping", userCGGroupJoinCriteria, Join.LEFT_JOIN));

            selectQuery.addSelectColumn(Column.getColumn("Target", "TARGET_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Target", "SCOPE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Target", "SCOPE_TYPE"));
            selectQuery.addSelectColumn(Column.getColumn("CustomGroupExtn","RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("UserCustomGroupMapping", "LOGIN_ID"));
            selectQuery.addSelectColumn(Column.getColumn("UserCustomGroupMapping", "GROUP_RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("UserRemoteOfficeMapping", "LOGIN_ID"));
            selectQuery.addSelectColumn(Column.getColumn("UserRemoteOfficeMapping", "BRANCH_OFFICE_ID"));
            selectQuery.setCriteria(custCriteria);

            // Marks the current thread to skip the customer filter before the query; custCriteria
            // already restricts the rows to customerID.
            CustomerInfoThreadLocal.setSkipCustomerFilter("true");
            DataObject dataObject = DataAccess.get(selectQuery);
            int inScopeCount = 0;
            Iterator targetRows = dataObject.getRows("Target");
            while (targetRows.hasNext()) {
                Row targetRow = (Row) targetRows.next();
                Object scopeID = targetRow.get("SCOPE_ID");
                Long scopeType = Long.valueOf(targetRow.get("SCOPE_TYPE").toString());
                // Example without the role: target 5 has scope type 2 and SCOPE_ID 40, and loginID
                // has a UserCustomGroupMapping row for group 40, so the target is in scope. A type
                // 1 target whose office has no mapping for loginID finds neither row and is out of
                // scope. Types other than 1 and 2 are never in scope.
                boolean inScope = scopeType.equals(1L) ?
                        (dataObject.getRow("UserRemoteOfficeMapping", new Criteria(Column.getColumn("UserRemoteOfficeMapping", "BRANCH_OFFICE_ID"), scopeID, QueryConstants.EQUAL)) != null ||
                                dataObject.getRow("BranchOfficeDetails", new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), scopeID, QueryConstants.EQUAL)) != null) :
                        scopeType.equals(2L) &&
                                (dataObject.getRow("CustomGroupExtn", new Criteria(Column.getColumn("CustomGroupExtn", "RESOURCE_ID"), scopeID, QueryConstants.EQUAL)) != null ||
                                dataObject.getRow("UserCustomGroupMapping", new Criteria(Column.getColumn("UserCustomGroupMapping", "GROUP_RESOURCE_ID"), scopeID, QueryConstants.EQUAL)) != null);
                if (inScope) {
                    inScopeCount++;
                } else if (targetIDs != null) {
                    return false;
                }
            }
            // True requires at least one in-scope target, so no matching Target rows gives false.
            return inScopeCount > 0;
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Exception while checking isTargetUnderUserScope ", e);
            return false;
        }
    }

    /**
     * Method to check if target is configured and user manages the scope
     * @param dcUser dcuser login details
     * @param targetDetailsMap target details map which is to be created
     * @return boolean true or false
     */
    public boolean isScopeManagedByUser(DCUser dcUser, LinkedHashMap targetDetailsMap) {
        // Checks, before a target is created, whether the scope in targetDetailsMap can be managed
        // by the user. Type 1 requires an existing remote office, and for users without the role
        // the office must also be mapped to loginID. Type 2 requires a custom group of GROUP_TYPE
        // 1, and for users without the role that group must be created by userID or mapped to
        // loginID. Other types and DataAccessException give false; a missing map key throws.
        try {
            boolean isAllMgdUser = dcUser.isUserInRole("All_Managed_Computer");
            Long loginID = dcUser.getLoginID();
            Long userID = dcUser.getUserID();
            Long scopeType = (Long.valueOf(targetDetailsMap.get("scopeType").toString()));
            Long scopeID = (Long.valueOf(targetDetailsMap.get("scopeID").toString()));
            if (scopeType == 1L) {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
                Criteria criteria = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), scopeID, QueryConstants.EQUAL);
                selectQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"));

                if (isAllMgdUser) {
                    selectQuery.setCriteria(criteria);
                } else {
                    criteria = criteria.and(new Criteria(Column.getColumn("UserRemoteOfficeMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
                    selectQuery.addJoin(new Join("BranchOfficeDetails", "UserRemoteOfficeMapping", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
                    selectQuery.addSelectColumn(Column.getColumn("UserRemoteOfficeMapping", "BRANCH_OFFICE_ID"));
                    selectQuery.addSelectColumn(Column.getColumn("UserRemoteOfficeMapping", "LOGIN_ID"));
                    selectQuery.setCriteria(criteria);
                }
                // For a remote office, the answer is whether the query returns any row.
                if (!DataAccess.get(selectQuery).isEmpty()) {
                    return true;
                }
                return false;
            } else if (scopeType == 2L){
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroup"));
                Criteria criteria = new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), scopeID, QueryConstants.EQUAL);
                // GROUP_TYPE 1 limits the check to groups of that type; a scopeID of another group
                // type yields no row, which gives false.
                criteria = criteria.and(new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), 1, QueryConstants.EQUAL));
                selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
                selectQuery.setCriteria(criteria);
                if (isAllMgdUser) {
                    if(!DataAccess.get(selectQuery).isEmpty()){
                        return true;
                    }
                    return false;
                } else {
                    Criteria userCGJoinCriteria = new Criteria(Column.getColumn("UserCustomGroupMapping","GROUP_RESOURCE_ID"), Column.getColumn("CustomGroup","RESOURCE_ID"), QueryConstants.EQUAL);
                    userCGJoinCriteria = userCGJoinCriteria.and(new Criteria(Column.getColumn("UserCustomGroupMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
                    Criteria cgExtnJoinCriteria = new Criteria(Column.getColumn("CustomGroupExtn","RESOURCE_ID"), Column.getColumn("CustomGroup","RESOURCE_ID"), QueryConstants.EQUAL);
                    cgExtnJoinCriteria = cgExtnJoinCriteria.and(new Criteria(Column.getColumn("CustomGroupExtn", "CREATED_BY"), userID, QueryConstants.EQUAL));
                    selectQuery.addJoin(new Join("CustomGroup", "UserCustomGroupMapping", userCGJoinCriteria, Join.LEFT_JOIN));
                    selectQuery.addJoin(new Join("CustomGroup", "CustomGroupExtn", cgExtnJoinCriteria, Join.LEFT_JOIN));
                    selectQuery.addSelectColumn(Column.getColumn("UserCustomGroupMapping", "GROUP_RESOURCE_ID"));
                    selectQuery.addSelectColumn(Column.getColumn("UserCustomGroupMapping", "LOGIN_ID"));
                    selectQuery.addSelectColumn(Column.getColumn("CustomGroupExtn", "RESOURCE_ID"));
                    DataObject dataObject = DataAccess.get(selectQuery);
                    // Both joins are left joins, so a CustomGroup row survives even without
                    // matches. The answer therefore depends on whether either joined table
                    // contributed a row, not on whether the DataObject is empty.
                    if (!dataObject.getRows("CustomGroupExtn").hasNext() && !dataObject.getRows("UserCustomGroupMapping").hasNext()) {
                        return false;
                    }
                    return true;
                }
            }
        }catch (DataAccessException e){
            logger.log(Level.SEVERE, "Exception thrown while executing method isScopeManagedByUser ", e);
        }
        // Reached on a DataAccessException or when scopeType is neither 1 nor 2.
        return false;
    }


    /**
     *  Method to check if the scope mapped for the target id
     * @param targetIDs list of target ids which is to be deleted
     * @param customerID customer id
     * @return boolean, true or false
     */
    public boolean isScopeMappedForTarget(List targetIDs, Long customerID) {
        // Returns true when at least one of targetIDs belongs to customerID and has a scope ID and
        // scope type other than -1; it does not require all of them to. A DataAccessException
        // gives false.
        try {
            Criteria targetCriteria = new Criteria(Column.getColumn("Target", "TARGET_ID"), targetIDs.toArray(), QueryConstants.IN);
            targetCriteria = targetCriteria.and(new Criteria(Column.getColumn("Target", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            targetCriteria = targetCriteria.and(new Criteria(Column.getColumn("Target", "SCOPE_ID"), -1, QueryConstants.NOT_EQUAL));
            targetCriteria = targetCriteria.and(new Criteria(Column.getColumn("Target", "SCOPE_TYPE"), -1, QueryConstants.NOT_EQUAL));
            DataObject dataObject = DataAccess.get("Target", targetCriteria);
            if (dataObject.isEmpty()) {
                return false;
            } else {
                return true;
            }
        }catch (DataAccessException e){
            logger.log(Level.SEVERE, "Exception thrown while executing method isScopeMappedForTarget ", e);
        }
        return false;
    }

    /**
     * Method to get target id for the given scope details, returns null if scope is not configured
     *
     * @param customerID
     * @param scopeID   scope id
     * @param scopeType scope type
     */
    public Long getTargetIDForScope(Long customerID, Long scopeID, Long scopeType) {
        // Returns the TARGET_ID of the customer's target for this scope ID and type. Returns null
        // when none exists or the read fails. If several rows match, the first value of the result
        // is returned.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Target"));
        Criteria custCriteria = new Criteria(Column.getColumn("Target", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
        Criteria scopeIDCriteria = custCriteria.and(new Criteria(Column.getColumn("Target", "SCOPE_ID"), scopeID, QueryConstants.EQUAL));
        Criteria scopeTypeCriteria = scopeIDCriteria.and(new Criteria(Column.getColumn("Target", "SCOPE_TYPE"), scopeType, QueryConstants.EQUAL));
        selectQuery.addSelectColumn(Column.getColumn("Target", "TARGET_ID"));
        selectQuery.setCriteria(scopeTypeCriteria);
        try {
            DataObject dataObject = DataAccess.get(selectQuery);
            if (dataObject.isEmpty()) {
                return null;
            }
            return (Long) dataObject.getFirstValue("Target", "TARGET_ID");
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Exception thrown while executing method getTargetIDForScope ", e);
        }
        return null;
    }


    /**
     * Method to get targetIDs for the given resource id
     *
     * @param resourceID
     * @param customerID
     * @return
     */
    public ArrayList<Long> getTargetIDsforResource(Long resourceID, Long customerID) {
        // Lists the customer's scoped targets whose remote office or custom group contains
        // resourceID, plus custom group targets of category 10. The query runs through
        // RelationalAPI on its own connection and reads a DataSet row by row; the finally block
        // closes the connection on every path.
        ArrayList<Long> targetIDsList = new ArrayList<>();
        Connection conn = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Target"));
            Criteria criteria = new Criteria(Column.getColumn("Target", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("Target", "SCOPE_ID"), -1, QueryConstants.NOT_EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("Target", "SCOPE_TYPE"), -1, QueryConstants.NOT_EQUAL));

            // The remote office joins match only type 1 targets and only a BranchMemberResourceRel
            // row for resourceID, so those columns stay null unless the resource belongs to that
            // office.
            Criteria roScopeIDCriteria = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), Column.getColumn("Target","SCOPE_ID"), QueryConstants.EQUAL);
            roScopeIDCriteria = roScopeIDCriteria.and(new Criteria(Column.getColumn("Target","SCOPE_TYPE"), 1L, QueryConstants.EQUAL));
            Criteria roResourceIDCriteria = new Criteria(new Column("BranchMemberResourceRel", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
            roResourceIDCriteria = roResourceIDCriteria.and(new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), Column.getColumn("BranchOfficeDetails","BRANCH_OFFICE_ID"), QueryConstants.EQUAL));

            // The custom group joins likewise match only type 2 targets and only a member row for
            // resourceID.
            Criteria cgScopeIDCriteria = new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), Column.getColumn("Target","SCOPE_ID"), QueryConstants.EQUAL);
            cgScopeIDCriteria = cgScopeIDCriteria.and(new Criteria(Column.getColumn("Target","SCOPE_TYPE"), 2L, QueryConstants.EQUAL));
            Criteria cgResourceIDCriteria = new Criteria(new Column("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
            cgResourceIDCriteria = cgResourceIDCriteria.and(new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), Column.getColumn("CustomGroup","RESOURCE_ID"), QueryConstants.EQUAL));

            Join branchOfficeJoin = new Join("Target", "BranchOfficeDetails", roScopeIDCriteria, Join.LEFT_JOIN);
            Join branchMemberRelJoin = new Join("BranchOfficeDetails", "BranchMemberResourceRel", roResourceIDCriteria, Join.LEFT_JOIN);

            Join customGroupJoin = new Join("Target", "CustomGroup", cgScopeIDCriteria, Join.LEFT_JOIN);
            Join cgMemberRelJoin = new Join("CustomGroup", "CustomGroupMemberRel", cgResourceIDCriteria, Join.LEFT_JOIN);

            selectQuery.setCriteria(criteria);
            selectQuery.addJoin(branchOfficeJoin);
            selectQuery.addJoin(branchMemberRelJoin);
            selectQuery.addJoin(customGroupJoin);
            selectQuery.addJoin(cgMemberRelJoin);

            selectQuery.addSelectColumn(Column.getColumn("Target", "TARGET_ID"));
            selectQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CustomGroup","RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CustomGroup","GROUP_CATEGORY"));
            selectQuery.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"));

            DataSet dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, conn);
            while (dataSet.next()) {
                // the resource is a member of the remote office or custom group, or the group is All Computers
                if (!Objects.equals(dataSet.getValue("RESOURCE_ID"), null) || Objects.equals(dataSet.getValue("GROUP_CATEGORY"), 10)|| !Objects.equals(dataSet.getValue("MEMBER_RESOURCE_ID"), null)) {
                    // Objects.equals with 10 matches only an Integer category value. Example:
                    // resource 77 is a member of group 40, which gives target 5's row a non-null
                    // MEMBER_RESOURCE_ID, so 5 is added. The target of a category 10 group is
                    // added whether or not 77 is a member.
                    targetIDsList.add(Long.valueOf(dataSet.getValue("TARGET_ID").toString()));
                }
            }
            dataSet.close();

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception thrown while executing method getTargetIDsforResource ", ex);
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, " Exception while closing conneciton ", ex);
            }
        }
        // On any exception, the IDs gathered so far are returned, possibly none.
        return targetIDsList;
    }

    /**
     * Builds a table with scopeID, scopeType, targetDisplayName and, for category 10 groups,
     * isAllComputersGroup. With a map, scope values come from it; otherwise they come from the
     * Target row of targetID. Scope type 1 takes the office name, and type 2 takes the resource
     * name and category. For any other type only the two scope keys are set.
     */
    public Hashtable getTargetDetailsForAlert(Long targetID, LinkedHashMap targetDetailsMap) {
        Hashtable targetDetailsTable = new Hashtable();
        try {
            if(targetDetailsMap!= null) {
                // Map values are parsed through their string form, so numbers and numeric strings
                // both work.
                Long scopeID = (Long.valueOf(targetDetailsMap.get("scopeID").toString()));
                Long scopeType = (Long.valueOf(targetDetailsMap.get("scopeType").toString()));
                targetDetailsTable.put("scopeID", scopeID);
                targetDetailsTable.put("scopeType", scopeType);
                if (scopeType.equals(1L)) {
                    // Uses the office name from the first BranchOfficeDetails row with that ID.
                    targetDetailsTable.put("targetDisplayName", DataAccess.get("BranchOfficeDetails", new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), scopeID, QueryConstants.EQUAL)).getFirstValue("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));
                } else if (scopeType.equals(2L)) {
                    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
                    selectQuery.addJoin(new Join("Resource", "CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                    selectQuery.setCriteria(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), scopeID, QueryConstants.EQUAL));
                    selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
                    selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
                    selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
                    selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "GROUP_CATEGORY"));
                    DataObject dataObject = DataAccess.get(selectQuery);
                    // toString needs a matching Resource row. For category 10 the
                    // isAllComputersGroup key is added; otherwise the key is absent, not false.
                    targetDetailsTable.put("targetDisplayName", dataObject.getFirstValue("Resource", "NAME").toString());
                    if(dataObject.getFirstValue("CustomGroup","GROUP_CATEGORY").equals(10)) {
                        targetDetailsTable.put("isAllComputersGroup", true);
                    }
                }
            } else {
                // Without a map, the scope is read from the Target row of targetID. The left joins
                // carry the scope type in their conditions, so only the office table fills for
                // type 1, and only Resource and CustomGroup fill for type 2.
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Target"));
                Criteria roScopeTypeCriteria = new Criteria(Column.getColumn("Target", "SCOPE_TYPE"), 1L, QueryConstants.EQUAL); //Remote office scope
                Criteria branchOfficeDetailsJoinCriteria = roScopeTypeCriteria.and(new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), Column.getColumn("Target", "SCOPE_ID"), QueryConstants.EQUAL));
                Criteria cgScopeTypeCriteria = new Criteria(Column.getColumn("Target", "SCOPE_TYPE"), 2L, QueryConstants.EQUAL);//CG scope
                Criteria resourceJoinCriteria = cgScopeTypeCriteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), Column.getColumn("Target", "SCOPE_ID"), QueryConstants.EQUAL));
                Criteria customGroupJoinCriteria = cgScopeTypeCriteria.and(new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), Column.getColumn("Target", "SCOPE_ID"), QueryConstants.EQUAL));

                selectQuery.addJoin(new Join("Target" , "BranchOfficeDetails", branchOfficeDetailsJoinCriteria, Join.LEFT_JOIN));
                selectQuery.addJoin(new Join("Target" , "Resource", resourceJoinCriteria, Join.LEFT_JOIN));
                selectQuery.addJoin(new Join("Target" , "CustomGroup", customGroupJoinCriteria, Join.LEFT_JOIN));

                selectQuery.addSelectColumn(Column.getColumn("Target", "TARGET_ID"));
                selectQuery.addSelectColumn(Column.getColumn("Target", "SCOPE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("Target", "SCOPE_TYPE"));
                selectQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));
                selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
                selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "GROUP_CATEGORY"));

                selectQuery.setCriteria(new Criteria(Column.getColumn("Target", "TARGET_ID"), targetID, QueryConstants.EQUAL));
                DataObject dataObject = DataAccess.get(selectQuery);
                // getFirstRow takes the target's row, and its scope values are parsed through
                // their string form.
                Row row = dataObject.getFirstRow("Target");
                Long scopeType = Long.valueOf(row.get("SCOPE_TYPE").toString());
                Long scopeID = Long.valueOf(row.get("SCOPE_ID").toString());
                targetDetailsTable.put("scopeID", scopeID);
                targetDetailsTable.put("scopeType", scopeType);
                if(scopeType.equals(1L)) {
                    targetDetailsTable.put("targetDisplayName", dataObject.getFirstValue("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));
                } else if(scopeType.equals(2L)){
                    targetDetailsTable.put("targetDisplayName", dataObject.getFirstValue("Resource","NAME"));
                    if (dataObject.getFirstValue("CustomGroup", "GROUP_CATEGORY").equals(10)){
                        targetDetailsTable.put("isAllComputersGroup", true);
                    }
                }
            }
        } catch (DataAccessException e) {
            // A DataAccessException is logged, and the keys added so far are returned, so callers
            // may get a table without targetDisplayName or even without scopeType.
            logger.log(Level.SEVERE, "Exception thrown while executing method getTargetDetailsForAlert ", e);
        }
        return targetDetailsTable;
    }

    /**
     * Finds targets that still hold a -1 scope ID or scope type and were added more than a day
     * ago, and deletes them with deleteConfigureAlertsForTarget. Younger placeholders are left for
     * a later run. A DataAccessException from the read propagates to the caller.
     */
    public void configureAlertsCleanupForTarget() throws DataAccessException {
        logger.log(Level.INFO, "Inventory CleanUp task to remove unmapped TargetIDs has been triggered");
        List targetIDs = new ArrayList();

        //timestamp of currentTime in milliseconds - one day
        Long currentTimeInMillis = System.currentTimeMillis();
        // Example: at a current time of 200,000,000 ms the cutoff is 113,600,000. A placeholder
        // target added at 100,000,000 is selected, while one added at 150,000,000 waits for a
        // later run.
        currentTimeInMillis = currentTimeInMillis - 86400000L ;

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Target"));
        Criteria targetCriteria = new Criteria(Column.getColumn("Target", "SCOPE_ID"), -1, QueryConstants.EQUAL);//unmanaged scope id
        // The or followed by and builds (SCOPE_ID = -1 OR SCOPE_TYPE = -1) AND DB_ADDED_TIME <
        // cutoff, so a target with either placeholder value qualifies.
        targetCriteria = targetCriteria.or(new Criteria(Column.getColumn("Target", "SCOPE_TYPE"), -1, QueryConstants.EQUAL)); //unmanaged scope type
        targetCriteria = targetCriteria.and(new Criteria(Column.getColumn("Target", "DB_ADDED_TIME"), currentTimeInMillis, QueryConstants.LESS_THAN)); //targets added more than one day ago
        selectQuery.setCriteria(targetCriteria);
        selectQuery.addSelectColumn(Column.getColumn("Target", "TARGET_ID"));
        DataObject dataObject = DataAccess.get(selectQuery);
        if(!dataObject.isEmpty()) {
            Iterator iterator = dataObject.getRows("Target");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                targetIDs.add(row.getLong("TARGET_ID"));
            }
        }
        if(!targetIDs.isEmpty()) {
            // Null customer and group name make the delete skip the customer-wide license and
            // certificate deletes and the event-log entries. The status table it returns is not
            // examined here.
            deleteConfigureAlertsForTarget(targetIDs, null, null);
        }
        logger.log(Level.INFO, "Inventory CleanUp task to remove unmapped TargetIDs has been completed successfully");
    }

    /**
     * Gives the disk space percentage for a particular customer, type of alert and target
     *
     */
    public int getDiskSpaceAlertPercentForTarget(long customerId, Long alertType, Long targetID) {
        // Returns the stored threshold for this customer, alert type and target, or -1 when no row
        // exists or the read fails.
        String methodName = "getDiskSpaceAlertPercentForTarget";
        int alertPercent = -1;

        try {
            Criteria criAlertType = new Criteria(Column.getColumn("InvTargetDiskSpaceAlertPercent", "ALERT_TYPE_ID"), alertType, QueryConstants.EQUAL);
            Criteria criCustomer = new Criteria(Column.getColumn("InvTargetDiskSpaceAlertPercent", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            Criteria criTarget = new Criteria(Column.getColumn("InvTargetDiskSpaceAlertPercent", "TARGET_ID"), targetID, QueryConstants.EQUAL);

            Criteria cri = criAlertType.and(criCustomer).and(criTarget);

            DataObject dObj = SyMUtil.getPersistence().get("InvTargetDiskSpaceAlertPercent", cri);
            if (!dObj.isEmpty()) {
                // getRow returns the first matching row. The value is cast to Integer, and a
                // failure in the cast is caught and leaves -1.
                alertPercent = (Integer) dObj.getRow("InvTargetDiskSpaceAlertPercent").get("DISK_SPACE_ALERT_PERCENT");
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, className, methodName, "Exception occured at AlertsUtil-getDiskSpaceAlertPercent  ", ex);
        }
        return alertPercent;
    }

    /**
     * Adds or updates the disk space alert percent for a particular customer, type of alert and target
     *
     */
    public void updateDiskSpaceAlertForTarget(long customerId, Long alertType, int percent, Long userID, Long targetID, Boolean isAlertEnabled) {
        String methodName = "updateDiskSpaceAlertForTarget";
        try {
            // Boolean auto-unboxes here, so a null isAlertEnabled throws inside the try and is
            // only logged. A false value changes nothing and leaves any stored threshold in place.
            if (isAlertEnabled) {

                //Check if row for this customer is already present if yes update percent else add row

                Criteria criAlertType = new Criteria(Column.getColumn("InvTargetDiskSpaceAlertPercent", "ALERT_TYPE_ID"), alertType, QueryConstants.EQUAL);
                Criteria criCustomer = new Criteria(Column.getColumn("InvTargetDiskSpaceAlertPercent", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                Criteria criTarget = new Criteria(Column.getColumn("InvTargetDiskSpaceAlertPercent", "TARGET_ID"), targetID, QueryConstants.EQUAL);
                Criteria cri = criAlertType.and(criCustomer).and(criTarget);

                DataObject dObj = SyMUtil.getPersistence().get("InvTargetDiskSpaceAlertPercent", cri);
                // With no row for this customer, alert type and target, one is inserted with
                // percent and creator. An existing row only has DISK_SPACE_ALERT_PERCENT replaced
                // and keeps its creator.
                if (dObj.isEmpty()) {
                    Row row = new Row("InvTargetDiskSpaceAlertPercent");
                    row.set("CUSTOMER_ID", customerId);
                    row.set("ALERT_TYPE_ID", alertType);
                    row.set("DISK_SPACE_ALERT_PERCENT", percent);
                    row.set("CREATED_BY", userID);
                    row.set("TARGET_ID", targetID);
                    dObj.addRow(row);
                    SyMUtil.getPersistence().add(dObj);
                } else {
                    Row row = dObj.getRow("InvTargetDiskSpaceAlertPercent");
                    row.set("DISK_SPACE_ALERT_PERCENT", percent);
                    dObj.updateRow(row);
                    SyMUtil.getPersistence().update(dObj);
                }
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, className, methodName, "Exception occured while updating diskSpaceAlert", ex);
        }
    }

    /**
     * This method is used for resetting the alert sent status while the alert condition gets resolved
     * for some of the computer system
     *
     */
    public void checkAndResetDiskSpaceAlertsForTarget(Long resourceID, Long customerID) throws DataAccessException {

        // check and reset InvSystemDiskInfo alert
        Hashtable diskInfo = InvAlertsUtil.getInstance().getComputerDiskInfo(resourceID);
        // Status rows of alert type 66 for this resource and customer are reset when their
        // target's type-66 threshold is strictly below the rounded free percent. Example: 42.6
        // percent free rounds to 43, so a threshold of 40 clears the flag and a threshold of 43
        // does not.
        if (diskInfo != null && diskInfo.containsKey("percentFree")) {
            Float freePercent = (Float) diskInfo.get("percentFree");
            Criteria criteria = new Criteria(Column.getColumn("InvTargetDiskSpaceAlertSentStatus", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("InvTargetDiskSpaceAlertSentStatus", "ALERT_TYPE_ID"), 66L, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("InvTargetDiskSpaceAlertSentStatus", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("InvTargetDiskSpaceAlertPercent", "DISK_SPACE_ALERT_PERCENT"), Math.round(freePercent), QueryConstants.LESS_THAN));
            criteria = criteria.and(new Criteria(Column.getColumn("InvTargetDiskSpaceAlertPercent", "ALERT_TYPE_ID"), 66L, QueryConstants.EQUAL));

            // The update joins status rows to threshold rows by TARGET_ID, so each status row is
            // compared with its own target's threshold.
            Join diskSpaceAlertJoin = new Join("InvTargetDiskSpaceAlertSentStatus", "InvTargetDiskSpaceAlertPercent", new String[]{"TARGET_ID"}, new String[]{"TARGET_ID"}, Join.INNER_JOIN);
            UpdateQuery updateQuery = new UpdateQueryImpl("InvTargetDiskSpaceAlertSentStatus");
            updateQuery.addJoin(diskSpaceAlertJoin);
            updateQuery.setUpdateColumn("IS_EMAIL_ALERT_SENT", false);
            updateQuery.setCriteria(criteria);
            DataAccess.update(updateQuery);
        }


        // Reads every local disk of the computer with SIZE above 0; each drive then gets its own
        // update for type-67 status rows.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvLogicalDisk"));
        selectQuery.addJoin(new Join("InvLogicalDisk", "InvHWComponent", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("InvHWComponent", "COMPUTER_ID"), resourceID, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("InvLogicalDisk", "DRIVE_TYPE"), "Local Disk", QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("InvLogicalDisk", "SIZE"), 0L, QueryConstants.GREATER_THAN));

        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        selectQuery.setCriteria(criteria);

        DataObject dobj = SyMUtil.getPersistence().get(selectQuery);
        if(dobj != null && !dobj.isEmpty()) {
            Iterator iter = dobj.getRows("InvLogicalDisk");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                String logicalDrive = row.get("NAME").toString();
                // FREE_PERCENTAGE is parsed through its string form, so it must be a whole number.
                // A threshold strictly below it clears the flag for the status row with this drive
                // name.
                int freePercent = Integer.valueOf(row.get("FREE_PERCENTAGE").toString());

                Criteria criteria1 = new Criteria(Column.getColumn("InvTargetDiskSpaceAlertSentStatus", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
                criteria1 = criteria1.and(new Criteria(Column.getColumn("InvTargetDiskSpaceAlertSentStatus", "ALERT_TYPE_ID"), 67L, QueryConstants.EQUAL));
                criteria1 = criteria1.and(new Criteria(Column.getColumn("InvTargetDiskSpaceAlertSentStatus", "DRIVE_NAME"), logicalDrive, QueryConstants.EQUAL, false));
                criteria1 = criteria1.and(new Criteria(Column.getColumn("InvTargetDiskSpaceAlertSentStatus", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
                criteria1 = criteria1.and(new Criteria(Column.getColumn("InvTargetDiskSpaceAlertPercent", "DISK_SPACE_ALERT_PERCENT"), freePercent, QueryConstants.LESS_THAN));
                criteria1 = criteria1.and(new Criteria(Column.getColumn("InvTargetDiskSpaceAlertPercent", "ALERT_TYPE_ID"), 67L, QueryConstants.EQUAL));
                Join diskSpaceAlertJoin = new Join("InvTargetDiskSpaceAlertSentStatus", "InvTargetDiskSpaceAlertPercent", new String[]{"TARGET_ID"}, new String[]{"TARGET_ID"}, Join.INNER_JOIN);
                UpdateQuery updateQuery = new UpdateQueryImpl("InvTargetDiskSpaceAlertSentStatus");
                updateQuery.addJoin(diskSpaceAlertJoin);
                updateQuery.setUpdateColumn("IS_EMAIL_ALERT_SENT", false);
                updateQuery.setCriteria(criteria1);
                DataAccess.update(updateQuery);
            }
        }
    }
    /**
     * populates the target table when creating alerts or save as
     *
     * @param userID
     * @param customerID
     * @param targetDetailsMap
     * @return target id of newly created target
     */
    public Long populateTargetTable(Long userID, Long customerID, LinkedHashMap targetDetailsMap) {
        // Inserts one Target row with the scope from the map, the creator, the current time and
        // the customer, and returns its generated TARGET_ID.
        Long targetID = new Long(-1);
        Long scopeID = new Long(-1);
        Long scopeType = new Long(-1);

        try {
            // A null map leaves SCOPE_ID and SCOPE_TYPE at -1, the placeholder values that
            // configureAlertsCleanupForTarget removes once a day has passed.
            if(targetDetailsMap != null) {
                scopeID = (Long.valueOf(targetDetailsMap.get("scopeID").toString()));
                scopeType = (Long.valueOf(targetDetailsMap.get("scopeType").toString()));
            }
            DataObject targetDO = new WritableDataObject();
            Row targetRow = new Row("Target");
            targetRow.set("SCOPE_ID", scopeID);
            targetRow.set("SCOPE_TYPE", scopeType);
            targetRow.set("CREATED_BY", userID);
            targetRow.set("DB_ADDED_TIME", SyMUtil.getCurrentTimeInMillis());
            targetRow.set("CUSTOMER_ID", customerID);
            targetDO.addRow(targetRow);
            // DataAccess.add inserts the row at once and returns it with its generated TARGET_ID.
            // On a DataAccessException, -1 is returned instead.
            DataObject resultDO = DataAccess.add(targetDO);
            targetID = (Long) resultDO.getFirstValue("Target", "TARGET_ID");
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Exception thrown while executing method populateTargetTable ", e);
        }
        return targetID;
    }
    /**
     * Removes the license and certificate alert templates configured for the given target,
     * as these alerts can only be configured for the All Computers group.
     *
     * @param targetID
     */
    public void removeLicCertTemplateConfigured(Long targetID) {
        // Deletes the license and certificate event links of one target, together with their
        // customer links, recipients and templates. Other event links of the target are left in
        // place.
        List eventTemplateRelIDs = new ArrayList();
        TemplatesUtil templatesUtil = new TemplatesUtil();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EventToTemplateRel"));
            Criteria eventCriteria = new Criteria(Column.getColumn("EMSEvents", "EVENT_CODE"), getInvLicenseCertificateAlertsEventCodeList().toArray(), QueryConstants.IN);
            Criteria targetCriteria = new Criteria(Column.getColumn("Target", "TARGET_ID"), targetID, QueryConstants.EQUAL);

            selectQuery.addJoin(new Join("EventToTemplateRel", "EMSEvents", new String[]{"EVENT_ID"}, new String[]{"EVENT_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("EventToTemplateRel", "EventTemplateTargetRel", new String[]{"EVENT_TEMPLATE_REL_ID"}, new String[]{"EVENT_TEMPLATE_REL_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("EventTemplateTargetRel", "Target", new String[]{"TARGET_ID"}, new String[]{"TARGET_ID"}, Join.INNER_JOIN));

            // Links are found by joining EventToTemplateRel through EventTemplateTargetRel to the
            // Target row, keeping only the license and certificate event codes.
            selectQuery.setCriteria(eventCriteria.and(targetCriteria));
            selectQuery.addSelectColumn(Column.getColumn("EventToTemplateRel", "EVENT_TEMPLATE_REL_ID"));

            DataObject dataObject = DataAccess.get(selectQuery);

            if (!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("EventToTemplateRel");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    eventTemplateRelIDs.add(row.getLong("EVENT_TEMPLATE_REL_ID"));
                }
            }

            // Child rows are deleted before templates and links, in the same order as the target
            // delete flow.
            if (!eventTemplateRelIDs.isEmpty()) {
                //delete from event template customer rel table with id's in eventTemplateRelIDs;
                DataAccess.delete("EventTemplateCustomerRel", new Criteria(Column.getColumn("EventTemplateCustomerRel", "EVENT_TEMPLATE_REL_ID"), eventTemplateRelIDs.toArray(), QueryConstants.IN));

                //delete from event email details with id's in eventTemplateRelIDs;
                DataAccess.delete("EventEmailDetails", new Criteria(Column.getColumn("EventEmailDetails", "EVENT_TEMPLATE_REL_ID"), eventTemplateRelIDs.toArray(), QueryConstants.IN));

                //delete from event phone no details with id's in eventTemplateRelIDs;
                DataAccess.delete("EventPhoneNoDetails", new Criteria(Column.getColumn("EventPhoneNoDetails", "EVENT_TEMPLATE_REL_ID"), eventTemplateRelIDs.toArray(), QueryConstants.IN));

                //delete from event sms details with id's in eventTemplateRelIDs;
                DataAccess.delete("EventSMSDetails", new Criteria(Column.getColumn("EventSMSDetails", "EVENT_TEMPLATE_REL_ID"), eventTemplateRelIDs.toArray(), QueryConstants.IN));

                //delete from notification table with id's in templateIDsList;
                DataAccess.delete("NotificationTemplate", new Criteria(Column.getColumn("NotificationTemplate", "TEMPLATE_ID"), templatesUtil.getTemplateIDsForEvents(eventTemplateRelIDs).toArray(), QueryConstants.IN));

                //delete from event to template rel table with id's in eventTemplateRelIDs;
                DataAccess.delete("EventToTemplateRel", new Criteria(Column.getColumn("EventToTemplateRel", "EVENT_TEMPLATE_REL_ID"), eventTemplateRelIDs.toArray(), QueryConstants.IN));
            }
        } catch (Exception ex) {
            // Any exception stops the remaining deletes and is logged together with the collected
            // link IDs.
            logger.log(Level.SEVERE, "Exception thrown while trying remove license and certificate details for target other than All Computers Group with eventTemplateRelIDs - " + eventTemplateRelIDs.toString());
        }
    }
    /**
     * Fetches all Target IDs for the Custom Group ID.
     *
     * @param cgID - Custom Group ID
     * @return List<Long> - List of Target IDs
     */
    public List getTargetDetailsForCG(Long cgID) {
        // Returns every TARGET_ID whose scope is custom group cgID with scope type 2. No customer
        // criterion is applied, so targets of all customers are included. Returns an empty list
        // when nothing matches or an error occurs.
        List targetIDs = new ArrayList();
        logger.log(Level.INFO, "Inventory Alerts : Fetching Target IDs for the Custom Group ID : {0}", cgID);
        try {
            Criteria criteria = new Criteria(Column.getColumn("Target", "SCOPE_TYPE"), 2L, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("Target", "SCOPE_ID"), cgID, QueryConstants.EQUAL));
            DataObject dobj = SyMUtil.getPersistence().get("Target", criteria);
            if (dobj != null && !dobj.isEmpty()) {
                Iterator<Row> resourceItr = dobj.getRows("Target");
                while (resourceItr.hasNext()) {
                    Row targetRow = resourceItr.next();
                    targetIDs.add((Long) targetRow.get("TARGET_ID"));
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Inventory Alerts : Exception while fetching Target IDs for the given Custom Group ID", ex);
        }
        return targetIDs;
    }

    /**
     * Return the Select query to fetch List of Custom Groups managed by the user
     *
     * @param loginID
     * @param userID
     * @return SelectQuery
     */
    public SelectQuery getQueryForManagedCG(Long loginID, Long userID) {
        // Builds, without running, a query over CustomGroup joined to Resource that selects
        // RESOURCE_ID. It is limited to GROUP_TYPE 1 and categories 1, 5 and 10. Users without the
        // All_Managed_Computer role lose category 10 and see only groups they created or are
        // mapped to.
        List<Integer> groupCategories = new ArrayList<>(Arrays.asList(1, 5, 10));
        SelectQuery query = new SelectQueryImpl(Table.getTable("CustomGroup"));

        query.addJoin(new Join("CustomGroup", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));

        Criteria criteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), 1, QueryConstants.EQUAL);

        if (!DMUserHandler.isUserInRole(loginID, "All_Managed_Computer")) {
            // The mapping join is a left join, so groups the user created still appear without a
            // mapping row. The extension join is an inner join, so groups without an extension row
            // drop out for these users.
            query.addJoin(new Join("CustomGroup", "UserCustomGroupMapping", new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("CustomGroup", "CustomGroupExtn", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            // Integer.valueOf makes this call remove(Object); a plain 10 would call remove(int)
            // and throw IndexOutOfBoundsException on the three-element list.
            groupCategories.remove(Integer.valueOf(10));
            //users not managing all computers only see groups they created or are mapped to
            Criteria createdUserCriteria = new Criteria(Column.getColumn("CustomGroupExtn", "CREATED_BY"), userID, QueryConstants.EQUAL);
            Criteria userMappingCriteria = new Criteria(Column.getColumn("UserCustomGroupMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
            criteria = criteria.and((createdUserCriteria.or(userMappingCriteria)));
        }

        Criteria groupCategoryCriteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), groupCategories.toArray(), QueryConstants.IN);
        criteria = criteria.and(groupCategoryCriteria);
        query.setCriteria(criteria);
        return query;
    }

    /**
     * Return the Select query to fetch List of Remote Offices managed by the user
     *
     * @param loginID
     * @return SelectQuery
     */
    public SelectQuery getQueryForManagedRO(Long loginID) {
        // Builds, without running, a query for the BRANCH_OFFICE_ID of offices that have at least
        // one BranchMemberResourceRel row. Users not managing all computers are further limited to
        // offices mapped to loginID. This check uses DMUserHandler.isUserManagingAllComputers,
        // while the custom group query uses the All_Managed_Computer role check.
        SelectQuery query = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));

        query.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
        query.addJoin(new Join("BranchOfficeDetails", "BranchMemberResourceRel", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));

        if (!DMUserHandler.isUserManagingAllComputers(loginID)) {
            query.addJoin(new Join("BranchMemberResourceRel", "UserRemoteOfficeMapping", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("UserRemoteOfficeMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
            query.setCriteria(criteria);
        }
        return query;
    }

    /**
     * Return boolean value whether Scoped Alert is enabled for a given Custom Group
     *
     * @param customGroupID
     * @param customerID
     * @return Boolean - True/False
     */
    public Boolean isScopedAlertConfigured(Long customGroupID, Long customerID) {
        // Returns FALSE at once when the INV_NEW_ALERTS_FLOW feature parameter is off. Otherwise
        // returns TRUE when the customer has a type 2 target for customGroupID. Exceptions are
        // logged and give FALSE.
        try {
            if (!InvDBUtil.isFeatureParamEnabled("INV_NEW_ALERTS_FLOW")) {
                return Boolean.FALSE;
            }
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Target"));
            selectQuery.addSelectColumn(Column.getColumn("Target", "TARGET_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Target", "SCOPE_ID"));
            Criteria criteria = new Criteria(Column.getColumn("Target", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("Target", "SCOPE_TYPE"), 2L, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("Target", "SCOPE_ID"), customGroupID, QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            DataObject dobj = DataAccess.get(selectQuery);
            if (dobj != null && !dobj.isEmpty()) {
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Custom Group ID : {0}", customGroupID);
            logger.log(Level.SEVERE, "Exception while checking if Scope Based Alert configured for the above Custom Group ID", e);
        }
        return Boolean.FALSE;
    }
    /**
     * Splits the listed targets by scope type and returns the string form of each ID list under
     * keys 1L and 2L. For example, targets on offices 4 and 7 and on group 9 give {1L="[4, 7]",
     * 2L="[9]"}. A key is absent when no target has that type, and other types, including -1, are
     * ignored. A DataAccessException returns an empty table.
     */
    public Hashtable getScopeIDsforTargetIDs(List targetIDsList) {
        Hashtable scopeIDs = new Hashtable();
        List<Long> remoteOfficeIDs = new ArrayList<>();
        List<Long> customGroupIDs = new ArrayList<>();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Target"));
        Criteria roScopeTypeCriteria = new Criteria(Column.getColumn("Target", "SCOPE_TYPE"), 1L, QueryConstants.EQUAL); //Remote office scope
        Criteria branchOfficeDetailsJoinCriteria = roScopeTypeCriteria.and(new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), Column.getColumn("Target", "SCOPE_ID"), QueryConstants.EQUAL));
        Criteria cgScopeTypeCriteria = new Criteria(Column.getColumn("Target", "SCOPE_TYPE"), 2L, QueryConstants.EQUAL);//CG scope
        Criteria resourceJoinCriteria = cgScopeTypeCriteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), Column.getColumn("Target", "SCOPE_ID"), QueryConstants.EQUAL));
        Criteria customGroupJoinCriteria = cgScopeTypeCriteria.and(new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), Column.getColumn("Target", "SCOPE_ID"), QueryConstants.EQUAL));

        selectQuery.addJoin(new Join("Target", "BranchOfficeDetails", branchOfficeDetailsJoinCriteria, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("Target", "Resource", resourceJoinCriteria, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("Target", "CustomGroup", customGroupJoinCriteria, Join.LEFT_JOIN));

        selectQuery.addSelectColumn(Column.getColumn("Target", "TARGET_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Target", "SCOPE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Target", "SCOPE_TYPE"));
        selectQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
        selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "GROUP_CATEGORY"));

        selectQuery.setCriteria(new Criteria(Column.getColumn("Target", "TARGET_ID"), targetIDsList.toArray(), QueryConstants.IN));
        try{
            DataObject dataObject = DataAccess.get(selectQuery);
            Iterator iterator = dataObject.getRows("Target");
            while (iterator.hasNext()){
                Row row = (Row) iterator.next();
                Long scopeType = Long.valueOf(row.get("SCOPE_TYPE").toString());
                Long scopeID = Long.valueOf(row.get("SCOPE_ID").toString());
                if(scopeType.equals(1L)){
                    remoteOfficeIDs.add(scopeID);
                } else if (scopeType.equals(2L)){
                    customGroupIDs.add(scopeID);
                }
            }
            if(!remoteOfficeIDs.isEmpty()) {
                scopeIDs.put(1L, remoteOfficeIDs.toString());
            }
            if(!customGroupIDs.isEmpty()) {
                scopeIDs.put(2L, customGroupIDs.toString());
            }
        } catch (DataAccessException e){
            logger.log(Level.SEVERE, "Exception thrown while executing method getScopeIDsforTargetIDs ", e);
        }
        return scopeIDs;
    }

}
