/*
 * Reads and maintains deployment policies in the persistence layer and works out when their
 * windows let a deployment run. Policy rows (DeploymentTemplates), ownership
 * (UserToDeployTemplateRel), collection mappings (CollnToDeployTemplate) and windows
 * (DepTemplateToExecWindow) are read through SyMUtil's persistence; most readers log a failure and
 * return an empty or default value. generateDeploymentSettingsXMLs writes a customer's live
 * policies and their windows into a per-customer file. The scheduling methods shift server time by
 * a computer's offset into local time, let findWindow scan forward day by day for a matching
 * window, and shift the result back.
 */
package com.me.ecp.deployment_policy.util;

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
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Deployment policies (templates): when a deployment may run, how it installs, whether computers are
 * woken first and rebooted around it. A policy's windows are rows of DepTemplateToExecWindow: a start and
 * an end time (HH:mm, the computer's local time; an end at or before the start runs past midnight), the
 * days of the week (1 Sunday to 7 Saturday) and the weeks. Week N of an ordinary window is the Nth
 * occurrence of the weekday in the month; a Patch Tuesday reference policy counts its weeks from the
 * second Tuesday of the month instead (week 1 is Patch Tuesday and the six days after it).
 * A collection is deployed under the policy of its CollnToDeployTemplate row; -1 stands for none.
 */
public class DeploymentTemplateHandler {

    private static final Logger LOGGER = Logger.getLogger("DeploymentPolicyLogger");
    /**
     * Created on the first getInstance call; the class has no instance fields, so one handler
     * serves all callers.
     */
    private static DeploymentTemplateHandler handler = null;

    /**
     * Both lists are compared as exact strings by the text methods, so "1,2,3,4,5,6,7" reads
     * "Every day" while "1, 2,3,4,5,6,7" is listed day by day; both are also written into the
     * default policy's window.
     */
    static final String FULL_DAYS = "1,2,3,4,5,6,7";
    static final String FULL_WEEKS = "1,2,3,4,5";
    /** How far ahead the next window is looked for. */
    private static final int SEARCH_DAYS = 70;

    /**
     * Synchronized so that concurrent first calls share one handler.
     */
    public static synchronized DeploymentTemplateHandler getInstance() {
        if (handler == null) {
            handler = new DeploymentTemplateHandler();
        }
        return handler;
    }

    // ---- policies and collections ----

    /** The policy a collection is deployed under, or -1. */
    public static Long getDeployTemplateMapped(Long collectionId) {
        // A missing mapping and a failed read both give -1, so callers treat either as no policy;
        // with several rows only the first is used.
        try {
            DataObject dataObject = getCollectionToTemplateDO(collectionId);
            if (!dataObject.isEmpty()) {
                return (Long) dataObject.getFirstValue("CollnToDeployTemplate", "TEMPLATE_ID");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the deployment policy of collection " + collectionId, ex);
        }
        return -1L;
    }

    /**
     * Unlike most readers here, this one lets the persistence error reach the caller.
     */
    public static DataObject getCollectionToTemplateDO(Long collectionId) throws DataAccessException {
        return SyMUtil.getPersistence().get("CollnToDeployTemplate",
                new Criteria(Column.getColumn("CollnToDeployTemplate", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
    }

    /** The policy's name, or null when there is no such policy. */
    public static String getTemplateName(Long templateId) {
        Row row = getTemplateRow(templateId);
        return row == null ? null : (String) row.get("TEMPLATE_NAME");
    }

    /** Each collection under the policy that has a Wake-on-LAN task: TASK_ID and COLLECTION_ID, as strings. */
    public static ArrayList getWOLConfigDetails(Long templateId) {
        // Rows are taken from CollnToWOLTaskRel only; the inner join on COLLECTION_ID keeps just
        // the tasks of collections under the policy. A null column becomes the string "null", and
        // a read failure returns whatever was gathered.
        ArrayList details = new ArrayList();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("CollnToDeployTemplate"));
            query.addJoin(new Join("CollnToDeployTemplate", "CollnToWOLTaskRel", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("CollnToDeployTemplate", "*"));
            query.addSelectColumn(Column.getColumn("CollnToWOLTaskRel", "*"));
            query.setCriteria(new Criteria(Column.getColumn("CollnToDeployTemplate", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL));
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            Iterator rows = dataObject.getRows("CollnToWOLTaskRel");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Properties taskDetails = new Properties();
                taskDetails.setProperty("TASK_ID", String.valueOf(row.get("TASK_ID")));
                taskDetails.setProperty("COLLECTION_ID", String.valueOf(row.get("COLLECTION_ID")));
                details.add(taskDetails);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the WOL tasks of deployment policy " + templateId, ex);
        }
        return details;
    }

    private static Row getTemplateRow(Long templateId) {
        // Null and -1 (no policy) return null without a query.
        if (templateId == null || templateId == -1L) {
            return null;
        }
        try {
            DataObject dataObject = SyMUtil.getPersistence().get("DeploymentTemplates",
                    new Criteria(Column.getColumn("DeploymentTemplates", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL));
            // Only the first row is used; a failed read is logged and counts as no policy.
            return dataObject.isEmpty() ? null : dataObject.getFirstRow("DeploymentTemplates");
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read deployment policy " + templateId, ex);
            return null;
        }
    }

    /** The policy's settings by column name (TEMPLATE_ID, TEMPLATE_NAME, INSTALL_OPTION ...); empty when there is no such policy. */
    public Hashtable getTemplateDetailsHash(Long templateId) {
        Hashtable details = new Hashtable();
        Row row = getTemplateRow(templateId);
        if (row != null) {
            for (Object column : row.getColumns()) {
                // Null values are skipped because Hashtable throws on a null value, so a column
                // that was never set is simply absent from the result.
                Object value = row.get((String) column);
                if (value != null) {
                    details.put(column, value);
                }
            }
        }
        return details;
    }

    public Hashtable getTemplateDetailsHashForCollnId(Long collectionId) {
        // A collection with no policy maps to -1, which gives an empty table.
        return getTemplateDetailsHash(getDeployTemplateMapped(collectionId));
    }

    /** 1 when the policy wakes the computers before deploying, else 0. */
    public Integer getPreDeploymentWOL(Hashtable templateDetails) {
        Object enableWOL = templateDetails == null ? null : templateDetails.get("ENABLE_WOL");
        // Accepts a Boolean true or a value whose string is "true" or "1": Integer 1 gives 1,
        // while "TRUE" or "yes" give 0 because the comparison is exact.
        return Boolean.TRUE.equals(enableWOL) || "true".equals(String.valueOf(enableWOL)) || "1".equals(String.valueOf(enableWOL)) ? 1 : 0;
    }

    /** 1 at system startup, 2 during the refresh interval, 3 during or after startup; -1 for no policy. */
    public Integer getTemplateInstallOption(Long templateId) {
        Row row = getTemplateRow(templateId);
        // A null INSTALL_OPTION also gives -1; the cast expects the column to hold an Integer.
        return row == null || row.get("INSTALL_OPTION") == null ? -1 : (Integer) row.get("INSTALL_OPTION");
    }

    /** Whether the policy reboots before deploying (rebootType 1) or forces a reboot after it (rebootType 2). */
    public Boolean isRebootEnabled(Long templateId, int rebootType) {
        Row row = getTemplateRow(templateId);
        if (row == null) {
            return false;
        }
        // Any other rebootType has no column and answers false, as does a null column value.
        String column = rebootType == 1 ? "PRE_DEPLOYMENT_REBOOT" : rebootType == 2 ? "POST_DEPLOYMENT_FORCE_REBOOT" : null;
        return column != null && Boolean.TRUE.equals(row.get(column));
    }

    public boolean isPatchTuesDayReferenceTemplate(Long templateId) {
        Row row = getTemplateRow(templateId);
        // Only a stored true counts; null or false makes the weeks ordinary occurrences of the
        // weekday.
        return row != null && Boolean.TRUE.equals(row.get("IS_PATCH_TUESDAY_REFERENCE"));
    }

    /** The user who owns the policy, or null. */
    public Long getTemplateUser(Long templateId) {
        try {
            DataObject dataObject = SyMUtil.getPersistence().get("UserToDeployTemplateRel",
                    new Criteria(Column.getColumn("UserToDeployTemplateRel", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL));
            // With several owner rows only the first is read; no row or a read failure gives null.
            return dataObject.isEmpty() ? null : (Long) dataObject.getFirstValue("UserToDeployTemplateRel", "DC_USER_ID");
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the owner of deployment policy " + templateId, ex);
            return null;
        }
    }

    /** The customer's live policies, by name: templateId and templateName. */
    public List getTemplatesList(Long customerId) {
        List templates = new ArrayList();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("DeploymentTemplates"));
            query.addJoin(new Join("DeploymentTemplates", "UserToDeployTemplateRel", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("DeploymentTemplates", "*"));
            query.addSelectColumn(Column.getColumn("UserToDeployTemplateRel", "*"));
            query.setCriteria(new Criteria(Column.getColumn("UserToDeployTemplateRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("UserToDeployTemplateRel", "IS_TEMPLATE_ALIVE"), Boolean.TRUE, QueryConstants.EQUAL)));
            // The deployment policies controller filters this list without reordering it, so the
            // API answers in name order.
            query.addSortColumn(new SortColumn(Column.getColumn("DeploymentTemplates", "TEMPLATE_NAME"), true));
            Iterator rows = SyMUtil.getPersistence().get(query).getRows("DeploymentTemplates");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                HashMap template = new HashMap();
                template.put("templateId", row.get("TEMPLATE_ID"));
                template.put("templateName", row.get("TEMPLATE_NAME"));
                templates.add(template);
            }
        } catch (Exception ex) {
            // A failure returns the maps added so far.
            LOGGER.log(Level.WARNING, "Unable to list the deployment policies of customer " + customerId, ex);
        }
        return templates;
    }

    /** Puts the collection (collectionId) under the policy templateId; a templateId of -1 or none takes it out of any. */
    public void addOrUpdateCollectionToTemplate(Properties collectionProps) throws DataAccessException {
        Long collectionId = (Long) collectionProps.get("collectionId");
        Object templateValue = collectionProps.get("templateId");
        // templateId may be any object whose string parses as a long, e.g. "42" or 42L, and a
        // missing one means no policy; collectionId must already be a Long or the cast throws.
        Long templateId = templateValue == null ? -1L : Long.valueOf(templateValue.toString());
        DataObject dataObject = getCollectionToTemplateDO(collectionId);
        // Taking a collection out of its policy deletes its mapping by COLLECTION_ID; no row is
        // written for -1.
        if (templateId == -1L) {
            if (!dataObject.isEmpty()) {
                SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("CollnToDeployTemplate", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
            }
            return;
        }
        // At most one mapping per collection is written here: an existing first row is repointed
        // rather than a second row added.
        if (dataObject.isEmpty()) {
            Row row = new Row("CollnToDeployTemplate");
            row.set("COLLECTION_ID", collectionId);
            row.set("TEMPLATE_ID", templateId);
            dataObject.addRow(row);
            SyMUtil.getPersistence().add(dataObject);
        } else {
            Row row = dataObject.getFirstRow("CollnToDeployTemplate");
            row.set("TEMPLATE_ID", templateId);
            dataObject.updateRow(row);
            SyMUtil.getPersistence().update(dataObject);
        }
    }

    /** Deletes a policy its owner has deleted (no longer alive) once no collection is deployed under it. */
    public void deleteTemplateIfNotInUse(Long templateId) {
        try {
            DataObject owner = SyMUtil.getPersistence().get("UserToDeployTemplateRel",
                    new Criteria(Column.getColumn("UserToDeployTemplateRel", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL));
            // Alive unless the owner row says false: a policy with no owner row counts as not
            // alive, and a null flag counts as alive.
            boolean alive = !owner.isEmpty() && !Boolean.FALSE.equals(owner.getFirstValue("UserToDeployTemplateRel", "IS_TEMPLATE_ALIVE"));
            // A live policy, or one still mapped to a collection, is kept.
            if (alive || !SyMUtil.getPersistence().get("CollnToDeployTemplate",
                    new Criteria(Column.getColumn("CollnToDeployTemplate", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL)).isEmpty()) {
                return;
            }
            deleteTemplate(templateId);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to delete deployment policy " + templateId, ex);
        }
    }

    /** Deletes every policy that is no longer alive and that no collection is deployed under. */
    public void deleteNotAliveDeploymentPolicies() {
        try {
            Iterator rows = SyMUtil.getPersistence().get("UserToDeployTemplateRel",
                    new Criteria(Column.getColumn("UserToDeployTemplateRel", "IS_TEMPLATE_ALIVE"), Boolean.FALSE, QueryConstants.EQUAL)).getRows("UserToDeployTemplateRel");
            List<Long> templateIds = new ArrayList<Long>();
            while (rows.hasNext()) {
                // Ids are gathered before any deletion, and each goes through
                // deleteTemplateIfNotInUse, which reads the flag and the mappings again.
                templateIds.add((Long) ((Row) rows.next()).get("TEMPLATE_ID"));
            }
            for (Long templateId : templateIds) {
                deleteTemplateIfNotInUse(templateId);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to delete the deployment policies no longer alive", ex);
        }
    }

    private static void deleteTemplate(Long templateId) throws DataAccessException {
        // Windows, default relations and owner relations go before the DeploymentTemplates row, so
        // the policy row is removed last. CollnToDeployTemplate is not touched; callers check that
        // no collection is mapped.
        for (String table : new String[]{"DepTemplateToExecWindow", "UserToDefaultDeployTemplateRel", "UserToDeployTemplateRel", "DeploymentTemplates"}) {
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn(table, "TEMPLATE_ID"), templateId, QueryConstants.EQUAL));
        }
        LOGGER.log(Level.INFO, "Deployment policy {0} deleted", templateId);
    }

    // ---- default policies and the policies' settings file ----

    /**
     * Gives a new customer the default policy of the system user: deploy at any time during the refresh
     * interval. It becomes the system user's default for the customer.
     */
    public Long addDCDefaultTemplate(Long customerId) throws Exception {
        Long systemUserId = DMUserHandler.getUserID("DC-SYSTEM-USER");
        long now = System.currentTimeMillis();
        DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
        Row template = new Row("DeploymentTemplates");
        template.set("TEMPLATE_NAME", "Deploy any time at the earliest");
        template.set("INSTALL_OPTION", 2);
        template.set("CREATION_TIME", now);
        template.set("MODIFIED_TIME", now);
        dataObject.addRow(template);
        // The generated TEMPLATE_ID is read back from the DataObject that add returns, which is
        // why the relations are built in a second object after it.
        dataObject = SyMUtil.getPersistence().add(dataObject);
        Long templateId = (Long) dataObject.getFirstValue("DeploymentTemplates", "TEMPLATE_ID");

        DataObject relations = SyMUtil.getPersistence().constructDataObject();
        Row owner = new Row("UserToDeployTemplateRel");
        owner.set("TEMPLATE_ID", templateId);
        owner.set("DC_USER_ID", systemUserId);
        owner.set("CUSTOMER_ID", customerId);
        owner.set("IS_TEMPLATE_ALIVE", Boolean.TRUE);
        relations.addRow(owner);
        Row window = new Row("DepTemplateToExecWindow");
        window.set("TEMPLATE_ID", templateId);
        window.set("WINDOW_START_TIME", "00:00");
        // With 00:00 to 23:59 the end is after the start, so each day's window closes at 23:59 and
        // opens again at 00:00; a time such as 23:59:30 waits for the next midnight.
        window.set("WINDOW_END_TIME", "23:59");
        window.set("WINDOW_DAY_OF_WEEK", FULL_DAYS);
        window.set("WINDOW_WEEK_OF_MONTH", FULL_WEEKS);
        relations.addRow(window);
        Row userDefault = new Row("UserToDefaultDeployTemplateRel");
        userDefault.set("DC_USER_ID", systemUserId);
        userDefault.set("CUSTOMER_ID", customerId);
        userDefault.set("TEMPLATE_ID", templateId);
        relations.addRow(userDefault);
        SyMUtil.getPersistence().add(relations);
        LOGGER.log(Level.INFO, "Default deployment policy {0} added for customer {1}", new Object[]{templateId, customerId});
        return templateId;
    }

    /** Sets the creation and modified time of the system user's policies of the customer to now. */
    public void updateDefaultPoliciesCreationTime(Long customerId) throws Exception {
        Long systemUserId = DMUserHandler.getUserID("DC-SYSTEM-USER");
        long now = System.currentTimeMillis();
        // Each policy is read again by id and updated on its own, one write per policy; an empty
        // list changes nothing.
        for (Row template : getCustomerTemplates(customerId, systemUserId)) {
            DataObject dataObject = SyMUtil.getPersistence().get("DeploymentTemplates",
                    new Criteria(Column.getColumn("DeploymentTemplates", "TEMPLATE_ID"), template.get("TEMPLATE_ID"), QueryConstants.EQUAL));
            Row row = dataObject.getFirstRow("DeploymentTemplates");
            row.set("CREATION_TIME", now);
            row.set("MODIFIED_TIME", now);
            dataObject.updateRow(row);
            SyMUtil.getPersistence().update(dataObject);
        }
    }

    private static List<Row> getCustomerTemplates(Long customerId, Long userId) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("DeploymentTemplates"));
        query.addJoin(new Join("DeploymentTemplates", "UserToDeployTemplateRel", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("DeploymentTemplates", "*"));
        query.addSelectColumn(Column.getColumn("UserToDeployTemplateRel", "*"));
        Criteria criteria = new Criteria(Column.getColumn("UserToDeployTemplateRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("UserToDeployTemplateRel", "IS_TEMPLATE_ALIVE"), Boolean.TRUE, QueryConstants.EQUAL));
        // A null userId lists the live policies of every owner for the customer; results come in
        // TEMPLATE_ID order.
        if (userId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("UserToDeployTemplateRel", "DC_USER_ID"), userId, QueryConstants.EQUAL));
        }
        query.setCriteria(criteria);
        query.addSortColumn(new SortColumn(Column.getColumn("DeploymentTemplates", "TEMPLATE_ID"), true));
        List<Row> rows = new ArrayList<Row>();
        Iterator iterator = SyMUtil.getPersistence().get(query).getRows("DeploymentTemplates");
        while (iterator.hasNext()) {
            rows.add((Row) iterator.next());
        }
        return rows;
    }

    /** The customer's policies settings file, read by the agents: client-data/{customer}/deployment-policies/deployment-policies.xml. */
    static File getDeploymentSettingsXML(Long customerId) {
        return new File(SyMUtil.getServerHomeDir() + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator + "client-data"
                + File.separator + customerId + File.separator + "deployment-policies" + File.separator + "deployment-policies.xml");
    }

    /** Writes the customer's live policies, with their settings and windows, to the policies settings file. */
    public void generateDeploymentSettingsXMLs(Long customerId) throws Exception {
        // The file is built as one string: names and window values pass through escape, while the
        // other attributes are appended as their string form, which is "null" for an empty column.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DeploymentPolicies>\n");
        for (Row template : getCustomerTemplates(customerId, null)) {
            Long templateId = (Long) template.get("TEMPLATE_ID");
            xml.append("  <DeploymentPolicy TEMPLATE_ID=\"").append(templateId).append("\" TEMPLATE_NAME=\"").append(escape(template.get("TEMPLATE_NAME")))
                    .append("\" INSTALL_OPTION=\"").append(template.get("INSTALL_OPTION")).append("\" ENABLE_STAGING=\"").append(template.get("ENABLE_STAGING"))
                    .append("\" ENABLE_WOL=\"").append(template.get("ENABLE_WOL")).append("\" PRE_DEPLOYMENT_REBOOT=\"").append(template.get("PRE_DEPLOYMENT_REBOOT"))
                    .append("\" POST_DEPLOYMENT_FORCE_REBOOT=\"").append(template.get("POST_DEPLOYMENT_FORCE_REBOOT"))
                    .append("\" IS_PATCH_TUESDAY_REFERENCE=\"").append(template.get("IS_PATCH_TUESDAY_REFERENCE"))
                    .append("\" MODIFIED_TIME=\"").append(template.get("MODIFIED_TIME")).append("\">\n");
            // Windows come from getDepWindowProps, one query per policy, in WINDOW_ID order.
            for (Object window : getDepWindowProps(templateId)) {
                Hashtable hash = (Hashtable) window;
                xml.append("    <Window WINDOW_START_TIME=\"").append(escape(hash.get("WINDOW_START_TIME"))).append("\" WINDOW_END_TIME=\"").append(escape(hash.get("WINDOW_END_TIME")))
                        .append("\" WINDOW_DAY_OF_WEEK=\"").append(escape(hash.get("WINDOW_DAY_OF_WEEK"))).append("\" WINDOW_WEEK_OF_MONTH=\"").append(escape(hash.get("WINDOW_WEEK_OF_MONTH"))).append("\"/>\n");
            }
            xml.append("  </DeploymentPolicy>\n");
        }
        xml.append("</DeploymentPolicies>\n");
        File file = getDeploymentSettingsXML(customerId);
        // Folders are created first; Files.write with no options creates the file or replaces its
        // whole content.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), xml.toString().getBytes(StandardCharsets.UTF_8));
        LOGGER.log(Level.INFO, "Deployment policies settings written for customer {0}", customerId);
    }

    public void generateDeploymentSettingsXMLsForAllCustomers() {
        Long[] customerIds = CustomerInfoUtil.getInstance().getCustomers();
        // A null customer list writes nothing; a customer whose file fails is logged, and the
        // others still get theirs.
        if (customerIds == null) {
            return;
        }
        for (Long customerId : customerIds) {
            try {
                generateDeploymentSettingsXMLs(customerId);
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Unable to write the deployment policies settings of customer " + customerId, ex);
            }
        }
    }

    private static String escape(Object value) {
        // & is replaced first so that the entities made by the later replacements are not escaped
        // again: "a<b" becomes "a&lt;b", not "a&amp;lt;b".
        return value == null ? "" : value.toString().replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- windows ----

    /** The policy's windows: WINDOW_START_TIME, WINDOW_END_TIME, WINDOW_DAY_OF_WEEK and WINDOW_WEEK_OF_MONTH, as stored. */
    public ArrayList getDepWindowProps(Long templateId) {
        ArrayList windows = new ArrayList();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("DepTemplateToExecWindow"));
            query.addSelectColumn(Column.getColumn("DepTemplateToExecWindow", "*"));
            query.setCriteria(new Criteria(Column.getColumn("DepTemplateToExecWindow", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL));
            // Windows come in WINDOW_ID order, which both the settings file and the display lists
            // follow.
            query.addSortColumn(new SortColumn(Column.getColumn("DepTemplateToExecWindow", "WINDOW_ID"), true));
            Iterator rows = SyMUtil.getPersistence().get(query).getRows("DepTemplateToExecWindow");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Hashtable window = new Hashtable();
                for (String column : new String[]{"WINDOW_START_TIME", "WINDOW_END_TIME", "WINDOW_DAY_OF_WEEK", "WINDOW_WEEK_OF_MONTH"}) {
                    window.put(column, row.get(column));
                }
                windows.add(window);
            }
        } catch (Exception ex) {
            // A failure returns the windows read so far.
            LOGGER.log(Level.WARNING, "Unable to read the windows of deployment policy " + templateId, ex);
        }
        return windows;
    }

    /** The policy's windows as shown: WINDOW_WEEKS, WINDOW_DAYS and WINDOW_TIME ("09:00 - 17:00"). */
    public ArrayList getTemplateWindowDetails(Long templateId) {
        ArrayList details = new ArrayList();
        boolean patchTuesday = isPatchTuesDayReferenceTemplate(templateId);
        for (Object window : getDepWindowProps(templateId)) {
            Hashtable hash = (Hashtable) window;
            Hashtable shown = new Hashtable();
            // Patch Tuesday reference policies pass weekType 0, so their weeks read as counted
            // after Patch Tuesday.
            shown.put("WINDOW_WEEKS", getWeeksText((String) hash.get("WINDOW_WEEK_OF_MONTH"), patchTuesday ? 0 : 1));
            shown.put("WINDOW_DAYS", getDaysText((String) hash.get("WINDOW_DAY_OF_WEEK")));
            // Times are joined as stored, e.g. "9:00 - 17:00" without padding.
            shown.put("WINDOW_TIME", hash.get("WINDOW_START_TIME") + " - " + hash.get("WINDOW_END_TIME"));
            details.add(shown);
        }
        return details;
    }

    /** "Mon, Tue of week 1, 2"; with weekType 0 the weeks count from Patch Tuesday. */
    public String getSchedulerText(String weeks, String days, int weekType) {
        return getDaysText(days) + " of " + getWeeksText(weeks, weekType);
    }

    private static String getWeeksText(String weeks, int weekType) {
        // E.g. "1,3" gives "week 1, 3" and FULL_WEEKS gives "every week"; weekType 0 appends "
        // after Patch Tuesday", as in "week 1, 3 after Patch Tuesday".
        String text = (FULL_WEEKS.equals(weeks) ? "every week" : "week " + weeks.replace(",", ", "));
        return weekType == 0 ? text + " after Patch Tuesday" : text;
    }

    private static String getDaysText(String days) {
        if (FULL_DAYS.equals(days)) {
            return "Every day";
        }
        StringBuilder text = new StringBuilder();
        // E.g. "2,3": 2 and 3 map to Monday and Tuesday and are shown as "Mon, Tue" in short
        // English names; a non-number throws.
        for (String day : days.split(",")) {
            text.append(text.length() == 0 ? "" : ", ").append(toDayOfWeek(Integer.parseInt(day.trim())).getDisplayName(TextStyle.SHORT, Locale.ENGLISH));
        }
        return text.toString();
    }

    /** 1 Sunday ... 7 Saturday. */
    static DayOfWeek toDayOfWeek(int day) {
        // 2 to 7 become DayOfWeek.of(1) to of(6), Monday to Saturday, because java.time numbers
        // Monday 1 and Sunday 7.
        return day == 1 ? DayOfWeek.SUNDAY : DayOfWeek.of(day - 1);
    }

    private static int toDay(DayOfWeek dayOfWeek) {
        // The inverse: SUNDAY (java value 7) gives 1, MONDAY (1) gives 2 and SATURDAY (6) gives 7.
        return dayOfWeek == DayOfWeek.SUNDAY ? 1 : dayOfWeek.getValue() + 1;
    }

    /** The week of the date: the occurrence of its weekday in the month, or for Patch Tuesday reference the week since the last Patch Tuesday. */
    static int weekOf(LocalDate date, boolean patchTuesday) {
        if (!patchTuesday) {
            // Days 1 to 7 are week 1 and days 8 to 14 week 2; the 15th gives 14 / 7 + 1 = 3, and
            // the 29th to 31st give 5, the last of FULL_WEEKS.
            return (date.getDayOfMonth() - 1) / 7 + 1;
        }
        // Dates before this month's second Tuesday count from last month's. Second Tuesdays fall
        // on the 8th to 14th, 28 or 35 days apart, so weeks run 1 to 5: if Patch Tuesday is the
        // 13th, the 13th to 19th are week 1 and the 20th starts week 2.
        LocalDate patchTuesdayDate = date.with(TemporalAdjusters.dayOfWeekInMonth(2, DayOfWeek.TUESDAY));
        if (date.isBefore(patchTuesdayDate)) {
            patchTuesdayDate = date.minusMonths(1).with(TemporalAdjusters.dayOfWeekInMonth(2, DayOfWeek.TUESDAY));
        }
        return (int) (ChronoUnit.DAYS.between(patchTuesdayDate, date) / 7) + 1;
    }

    private static boolean contains(String list, int value) {
        for (String item : list.split(",")) {
            // Blank items are skipped, so "1,,3" still matches 1 and 3; a non-number throws
            // NumberFormatException.
            if (!item.trim().isEmpty() && Integer.parseInt(item.trim()) == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * The window the local time falls in, or failing that the next one to start after it, as
     * {start, end} in local time read as UTC millis; null when none starts within SEARCH_DAYS.
     */
    static long[] findWindow(List windows, boolean patchTuesday, LocalDateTime localTime, boolean includeCurrentWindow) {
        long[] best = null;
        // Local times are carried as if they were UTC, so the date arithmetic needs no zone; the
        // callers apply the offset.
        long now = localTime.toInstant(ZoneOffset.UTC).toEpochMilli();
        // The scan starts the day before so that a window opened yesterday and running past
        // midnight is still found: a Monday 22:00 to 02:00 window is current at 01:00 on Tuesday.
        // It goes at most SEARCH_DAYS past today.
        for (LocalDate date = localTime.toLocalDate().minusDays(1); !date.isAfter(localTime.toLocalDate().plusDays(SEARCH_DAYS)); date = date.plusDays(1)) {
            for (Object window : windows) {
                Hashtable hash = (Hashtable) window;
                // Day and week are matched against the date the window starts on, so a window
                // running past midnight belongs to its starting day.
                if (!contains((String) hash.get("WINDOW_DAY_OF_WEEK"), toDay(date.getDayOfWeek()))
                        || !contains((String) hash.get("WINDOW_WEEK_OF_MONTH"), weekOf(date, patchTuesday))) {
                    continue;
                }
                LocalTime startTime = LocalTime.parse(pad((String) hash.get("WINDOW_START_TIME")));
                LocalTime endTime = LocalTime.parse(pad((String) hash.get("WINDOW_END_TIME")));
                LocalDateTime start = date.atTime(startTime);
                // An end at or before the start moves to the next day; equal times such as 09:00
                // to 09:00 make a 24-hour window.
                LocalDateTime end = endTime.isAfter(startTime) ? date.atTime(endTime) : date.plusDays(1).atTime(endTime);
                long startMillis = start.toInstant(ZoneOffset.UTC).toEpochMilli();
                long endMillis = end.toInstant(ZoneOffset.UTC).toEpochMilli();
                // The end is exclusive: at exactly the end time the window is over.
                boolean current = startMillis <= now && now < endMillis;
                // An open window counts only when includeCurrentWindow is set, and then from now;
                // otherwise only windows starting later are candidates, so an open one is passed
                // over for the next start. The earliest candidate wins, and on a tie the first one
                // found is kept.
                if ((current && includeCurrentWindow) || startMillis > now) {
                    long[] candidate = {current ? now : startMillis, endMillis};
                    if (best == null || candidate[0] < best[0]) {
                        best = candidate;
                    }
                }
            }
            // Once the best starts no later than the next midnight, later dates cannot beat it:
            // their windows all start at or after that midnight, and a tie keeps the one already
            // held.
            if (best != null && best[0] <= date.plusDays(1).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()) {
                break;
            }
        }
        return best;
    }

    private static String pad(String time) {
        // LocalTime.parse needs a two-digit hour, so "9:00" becomes "09:00"; strings of other
        // lengths are parsed as they are.
        return time.length() == 4 ? "0" + time : time;
    }

    private static int parseOffset(Object offset) {
        // Null or blank means offset 0 (UTC); a non-number throws NumberFormatException.
        return offset == null || offset.toString().trim().isEmpty() ? 0 : Integer.parseInt(offset.toString().trim());
    }

    /**
     * The earliest time (server millis) a window of the policy opens for computers at the given offsets
     * (minutes east of UTC), not before afterTime (0 for now); with includeCurrentWindow a window already open
     * counts from now. NEXT_WINDOW_TIME, NEXT_WINDOW_OFFSET (the offset it is for) and NEXT_APD_WOL_TIME are
     * always set; the times are 0 when no window opens.
     */
    public HashMap getNextScheduledTimeForWOL(Long templateId, ArrayList offsetList, long afterTime, boolean includeCurrentWindow) {
        HashMap result = new HashMap();
        long nextTime = 0;
        int nextOffset = 0;
        ArrayList windows = getDepWindowProps(templateId);
        boolean patchTuesday = isPatchTuesDayReferenceTemplate(templateId);
        // An afterTime of 0 or in the past means now.
        long reference = Math.max(System.currentTimeMillis(), afterTime);
        for (Object offsetValue : offsetList == null ? new ArrayList() : offsetList) {
            int offset = parseOffset(offsetValue);
            long[] window = findWindow(windows, patchTuesday, toLocal(reference, offset), includeCurrentWindow);
            if (window != null) {
                // Back from local to server time: with offset 330 (UTC+5:30), a window opening at
                // 09:00 local gives 03:30 UTC of that date.
                long start = window[0] - offset * 60000L;
                // 0 doubles as "none found yet"; the earliest start across the offsets wins, and
                // the first offset wins a tie. No offsets, or no window for any of them, leave
                // both times and the offset at 0.
                if (nextTime == 0 || start < nextTime) {
                    nextTime = start;
                    nextOffset = offset;
                }
            }
        }
        result.put("NEXT_WINDOW_TIME", nextTime);
        result.put("NEXT_WINDOW_OFFSET", nextOffset);
        // Set to the same time as NEXT_WINDOW_TIME.
        result.put("NEXT_APD_WOL_TIME", nextTime);
        return result;
    }

    private static LocalDateTime toLocal(long serverMillis, int offsetMinutes) {
        // Whole seconds only: the millis are dropped, so the local time is a truncated one, and
        // the equality checks below rely on this.
        return LocalDateTime.ofEpochSecond((serverMillis + offsetMinutes * 60000L) / 1000, 0, ZoneOffset.UTC);
    }

    /** When the policy next lets computers at the offset deploy: now during a window, else the next window's start. No policy: now. */
    public long getNextDeploymentTime(Long templateId, String offsetMin) {
        return getExpectedDeploymentTime(templateId, offsetMin, System.currentTimeMillis());
    }

    /** When the policy lets computers at the offset deploy, from the comparison time on; the comparison time itself when there is no policy or no window. */
    public long getExpectedDeploymentTime(Long templateId, String offsetMin, long comparisonTime) {
        if (templateId == null || templateId == -1L) {
            return comparisonTime;
        }
        int offset = parseOffset(offsetMin);
        LocalDateTime local = toLocal(comparisonTime, offset);
        long[] window = findWindow(getDepWindowProps(templateId), isPatchTuesDayReferenceTemplate(templateId), local, true);
        // findWindow returns the local time itself for an open window, so equality means the
        // comparison time is inside one; comparisonTime is then returned without truncation, as it
        // is when no window starts within SEARCH_DAYS.
        if (window == null || window[0] == local.toInstant(ZoneOffset.UTC).toEpochMilli()) {
            return comparisonTime;
        }
        // Otherwise the next start, shifted back by the offset: offset -300 and a 02:00 local
        // start give 07:00 UTC.
        return window[0] - offset * 60000L;
    }

    /** Whether a window of the policy is open now for computers at the offset. */
    public boolean isWindowInprogress(Long templateId, int offSetMin) {
        if (templateId == null || templateId == -1L) {
            // No policy means no window limits deployment, so a window always counts as in
            // progress.
            return true;
        }
        long now = System.currentTimeMillis();
        long[] window = findWindow(getDepWindowProps(templateId), isPatchTuesDayReferenceTemplate(templateId), toLocal(now, offSetMin), true);
        // Both toLocal calls get the same now, so an open window's returned start equals it
        // exactly.
        return window != null && window[0] == toLocal(now, offSetMin).toInstant(ZoneOffset.UTC).toEpochMilli();
    }
}
