/*
 * Reads and writes EnrollmentTemplateGroup, EnrollmentTemplate and EnrollmentTemplateToRequest
 * through MDMUtil's persistence, mostly in static methods that other enrollment handlers call
 * directly. A group is created first by addOrUpdateEnrollmentTemplateGroup; its id then keys the
 * per-technician templates that addEnrollmentTemplateForUsers creates with random tokens. Later
 * status changes act on all templates of a group together. Token lookups serve device-side calls
 * and group or template id lookups the admin side. deleteUnusedEnrollmentTemplate removes inactive
 * rows once no request refers to them. Row values are converted through their text to Long or
 * Integer, so the stored numeric type does not matter.
 */
package com.me.mdm.core.enrollment;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.enroll.MDMEnrollmentConstants;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.enrollment.api.model.enrollmenttemplate.EnrollmentTemplateModel;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Enrollment templates. An administrator creates a template group (EnrollmentTemplateGroup: name,
 * type, customer, status, the hidden custom group and the DEP token of the group); every technician
 * who may use it gets an own template of the group (EnrollmentTemplate: the group's name and type, a
 * token of its own for the enrollment URL, the technician as ADDED_USER). Enrollment requests are
 * tied to the template they came through (EnrollmentTemplateToRequest). The REST API addresses a
 * template by its group id; devices and agents by the template token.
 * A removed template (group) keeps its rows with STATUS INACTIVE while enrollment requests still
 * refer to it; the monthly cleanup deletes those no request refers to.
 */
public class EnrollmentTemplateHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMEnrollment");

    /** STATUS of a removed template or template group. */
    public static final Integer INACTIVE = 0;

    /** Default name of each template type the API accepts; a type missing here is unknown. */
    public static final Map<Integer, String> defaultTemplateNamesForAllType = Collections.unmodifiableMap(new HashMap<Integer, String>() {{
        // Built as an anonymous HashMap subclass with an instance initialiser, then wrapped
        // unmodifiable, so callers can read the types but not add or remove any.
        put(10, "Apple Business Manager");
        put(11, "Apple Configurator");
        put(13, "Apple User Enrollment");
        put(20, "Android NFC");
        put(21, "Samsung Knox Mobile Enrollment");
        put(22, "Android QR Code");
        put(23, "Android Zero Touch");
        put(24, "Google Account Invite");
        put(25, "Android Enterprise QR Code");
        put(26, "Android Enterprise Zero Touch");
        put(30, "Windows ICD");
        put(31, "Windows Laptop");
        put(32, "Windows Azure");
        put(33, "Windows Modern Management");
        put(40, "Chrome");
        put(50, "Migration");
        put(60, "Remote Access Android Invite");
    }});

    /** Types of which a customer has one template, shared by all technicians and never replicated. */
    public static final List<Integer> singleTypeEnrollmentTemplate = Collections.unmodifiableList(Arrays.asList(24, 60));

    /** Template types of remote-access enrollment. */
    public static final List<Integer> rapEnrollTemplateType = Collections.unmodifiableList(Arrays.asList(60));

    /**
     * One SecureRandom serves every token. SecureRandom is thread-safe, so concurrent template
     * creation can share it.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A template group to create templates of, and the users who get one. */
    public class CreateEnrollmentTemplateModel {
        /**
         * CreateEnrollmentTemplateModel is a non-static inner class, so a static caller needs an
         * enclosing instance (handler.new, as in getTemplateIdForTemplateGroup).
         * addEnrollmentTemplateForUsers takes the group id from the map key, not from this field.
         */
        public Long templateGroupId;
        public String templateName;
        /**
         * Not read by addEnrollmentTemplateForUsers, which uses its own customerId argument for
         * the new templates.
         */
        public Long customerId;
        public Integer templateType;
        /**
         * When non-null, written to the group's DEP_TOKEN_ID before any template is added, even if
         * no user is listed.
         */
        public Long depTokenId;
        /**
         * Null means only the DEP token is recorded. A user listed twice gets one template.
         */
        public Long[] addEnrollTemplateForUserIds;
    }

    /** A template group whose templates change status, and the users whose template is removed. */
    public class EnrollmentTemplateUpdateModel {
        public Long templateGroupId;
        /**
         * updateEnrollmentTemplateStatusForUsers reads only templateGroupId and
         * deleteEnrollTemplateForUserIds from this model.
         */
        public Integer templateType;
        public Long customerId;
        /**
         * Templates of these users become INACTIVE instead of taking the new status; null means no
         * user is removed.
         */
        public Long[] deleteEnrollTemplateForUserIds;
    }

    // ---- template groups ---------------------------------------------------------------------------

    private static Row getTemplateGroupRow(Long templateGroupId) throws Exception {
        // A null id gives null without a query, so callers treat it like an unknown group.
        if (templateGroupId == null) {
            return null;
        }
        DataObject dataObject = MDMUtil.getPersistence().get("EnrollmentTemplateGroup",
                new Criteria(Column.getColumn("EnrollmentTemplateGroup", "TEMPLATE_GROUP_ID"), templateGroupId, QueryConstants.EQUAL));
        return dataObject.isEmpty() ? null : dataObject.getFirstRow("EnrollmentTemplateGroup");
    }

    /** The type of the template group; null for an unknown group. */
    public static Integer getTemplateType(Long templateGroupId) throws Exception {
        Row row = getTemplateGroupRow(templateGroupId);
        return row == null ? null : toInteger(row.get("TEMPLATE_TYPE"));
    }

    /**
     * The type of the model's template group, after checking that the group is a live one of the
     * model's customer; COM0008 otherwise.
     */
    public static Integer validateRelationShipAndGetTemplateType(EnrollmentTemplateModel enrollTemplateModel) throws Exception {
        // The model's template id is a group id, the way the REST API addresses templates.
        Long templateGroupId = enrollTemplateModel.getTemplateId();
        Row row = getTemplateGroupRow(templateGroupId);
        // Customer ids are compared as text, so a stored 5 and a model 5L both read "5". An
        // inactive group or another customer's group gets the same COM0008 as a missing one.
        if (row == null || INACTIVE.equals(toInteger(row.get("STATUS")))
                || !String.valueOf(row.get("CUSTOMER_ID")).equals(String.valueOf(enrollTemplateModel.getCustomerId()))) {
            throw new APIHTTPException("COM0008", templateGroupId);
        }
        return toInteger(row.get("TEMPLATE_TYPE"));
    }

    /** Refuses (COM0009) a name another live template group of the type and customer already has. */
    public static void validateTemplateName(Long templateGroupId, String templateName, Integer templateType, Long customerId) throws Exception {
        // Only live groups of the same customer and type are searched, so the name of an inactive
        // group may be used again.
        Criteria criteria = new Criteria(Column.getColumn("EnrollmentTemplateGroup", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("EnrollmentTemplateGroup", "TEMPLATE_TYPE"), templateType, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("EnrollmentTemplateGroup", "STATUS"), INACTIVE, QueryConstants.NOT_EQUAL));
        DataObject dataObject = MDMUtil.getPersistence().get("EnrollmentTemplateGroup", criteria);
        for (Iterator iterator = dataObject.getRows("EnrollmentTemplateGroup"); iterator.hasNext(); ) {
            Row row = (Row) iterator.next();
            // sameGroup lets a group keep its own name when it is saved again. With a null id,
            // during creation, every live group counts.
            boolean sameGroup = templateGroupId != null && String.valueOf(templateGroupId).equals(String.valueOf(row.get("TEMPLATE_GROUP_ID")));
            // Names are compared trimmed and ignoring case, so " Sales " clashes with "sales".
            if (!sameGroup && templateName.trim().equalsIgnoreCase(String.valueOf(row.get("TEMPLATE_NAME")).trim())) {
                throw new APIHTTPException("COM0009");
            }
        }
    }

    /**
     * Adds the template group of the model (name, type, customer; active) when it has no id, else
     * renames it (and its templates) when a name is given. Gives the group id.
     */
    public Long addOrUpdateEnrollmentTemplateGroup(EnrollmentTemplateModel enrollTemplateModel) throws Exception {
        // A null id means create; otherwise the id is a group id to update.
        Long templateGroupId = enrollTemplateModel.getTemplateId();
        long now = System.currentTimeMillis();
        if (templateGroupId == null) {
            Row row = new Row("EnrollmentTemplateGroup");
            row.set("TEMPLATE_NAME", enrollTemplateModel.getTemplateName());
            row.set("TEMPLATE_TYPE", enrollTemplateModel.getTemplateType());
            row.set("CUSTOMER_ID", enrollTemplateModel.getCustomerId());
            row.set("STATUS", MDMEnrollmentConstants.EnrollmentTemplateConstants.ACTIVE);
            row.set("CREATED_TIME", now);
            row.set("MODIFIED_TIME", now);
            DataObject dataObject = MDMUtil.getPersistence().constructDataObject();
            dataObject.addRow(row);
            // The generated TEMPLATE_GROUP_ID is read from the data object that add returns.
            dataObject = MDMUtil.getPersistence().add(dataObject);
            templateGroupId = toLong(dataObject.getFirstValue("EnrollmentTemplateGroup", "TEMPLATE_GROUP_ID"));
            LOGGER.log(Level.INFO, "[EnrollmentTemplate] Template group {0} of type {1} added", new Object[]{templateGroupId, enrollTemplateModel.getTemplateType()});
            // The new group has no templates yet; addEnrollmentTemplateForUsers creates them for
            // the technicians.
            return templateGroupId;
        }
        DataObject groupDO = MDMUtil.getPersistence().get("EnrollmentTemplateGroup",
                new Criteria(Column.getColumn("EnrollmentTemplateGroup", "TEMPLATE_GROUP_ID"), templateGroupId, QueryConstants.EQUAL));
        if (groupDO.isEmpty()) {
            throw new APIHTTPException("COM0008", templateGroupId);
        }
        String templateName = enrollTemplateModel.getTemplateName();
        Row groupRow = groupDO.getFirstRow("EnrollmentTemplateGroup");
        // A null name leaves the name as it is, and only MODIFIED_TIME changes. Type, customer and
        // status are never changed here.
        if (templateName != null) {
            groupRow.set("TEMPLATE_NAME", templateName);
        }
        groupRow.set("MODIFIED_TIME", now);
        groupDO.updateRow(groupRow);
        MDMUtil.getPersistence().update(groupDO);
        // Each template holds its own copy of the name, so a rename is copied to every template of
        // the group, inactive ones included.
        if (templateName != null) {
            DataObject templateDO = getTemplatesOfGroup(templateGroupId);
            for (Iterator iterator = templateDO.getRows("EnrollmentTemplate"); iterator.hasNext(); ) {
                Row templateRow = (Row) iterator.next();
                templateRow.set("TEMPLATE_NAME", templateName);
                templateDO.updateRow(templateRow);
            }
            if (!templateDO.isEmpty()) {
                MDMUtil.getPersistence().update(templateDO);
            }
        }
        return templateGroupId;
    }

    /** The name of the customer's template group; null when there is none. */
    public String getTemplateNameForTemplateGroupId(Long templateGroupId, Long customerId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("EnrollmentTemplateGroup", "TEMPLATE_GROUP_ID"), templateGroupId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("EnrollmentTemplateGroup", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        DataObject dataObject = MDMUtil.getPersistence().get("EnrollmentTemplateGroup", criteria);
        return dataObject.isEmpty() ? null : (String) dataObject.getFirstValue("EnrollmentTemplateGroup", "TEMPLATE_NAME");
    }

    /** Ties the hidden custom group (into which the template's devices go) to the template group. */
    public static void addOrUpdateEnrollmentTemplateToInvisibleGroup(Long hiddenGroupId, Long templateGroupId) throws Exception {
        // Overwrites any hidden group set before. getTemplateNameForResourceId matches type 1
        // resources against this column.
        DataObject groupDO = MDMUtil.getPersistence().get("EnrollmentTemplateGroup",
                new Criteria(Column.getColumn("EnrollmentTemplateGroup", "TEMPLATE_GROUP_ID"), templateGroupId, QueryConstants.EQUAL));
        if (groupDO.isEmpty()) {
            throw new APIHTTPException("COM0008", templateGroupId);
        }
        Row row = groupDO.getFirstRow("EnrollmentTemplateGroup");
        row.set("INVISIBLE_GROUP_ID", hiddenGroupId);
        groupDO.updateRow(row);
        MDMUtil.getPersistence().update(groupDO);
    }

    /** Marks the template group and all its templates inactive. */
    public void markInactiveEnrollmentTemplateAndTemplateGroup(Long templateGroupId, Long customerId) throws Exception {
        // The lookup is limited to the customer, so another customer's group id gives COM0008 and
        // nothing changes.
        Criteria criteria = new Criteria(Column.getColumn("EnrollmentTemplateGroup", "TEMPLATE_GROUP_ID"), templateGroupId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("EnrollmentTemplateGroup", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        DataObject groupDO = MDMUtil.getPersistence().get("EnrollmentTemplateGroup", criteria);
        if (groupDO.isEmpty()) {
            throw new APIHTTPException("COM0008", templateGroupId);
        }
        Row row = groupDO.getFirstRow("EnrollmentTemplateGroup");
        row.set("STATUS", INACTIVE);
        row.set("MODIFIED_TIME", System.currentTimeMillis());
        groupDO.updateRow(row);
        MDMUtil.getPersistence().update(groupDO);
        // userIds null makes setStatusOfTemplates mark every template of the group, whatever its
        // user or status.
        setStatusOfTemplates(getTemplatesOfGroup(templateGroupId), null, INACTIVE);
        LOGGER.log(Level.INFO, "[EnrollmentTemplate] Template group {0} marked inactive", templateGroupId);
    }

    // ---- the technicians' templates ----------------------------------------------------------------

    private static DataObject getTemplatesOfGroup(Long templateGroupId) throws Exception {
        return MDMUtil.getPersistence().get("EnrollmentTemplate",
                new Criteria(Column.getColumn("EnrollmentTemplate", "TEMPLATE_GROUP_ID"), templateGroupId, QueryConstants.EQUAL));
    }

    /**
     * Turns 16 random bytes into lowercase hex. %02x pads each byte to two digits, e.g. 0x0a gives
     * "0a", so a token always has 32 characters.
     */
    private static String newTemplateToken() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        return token.toString();
    }

    /**
     * Gives each listed user an active template of each template group (users who have one keep it,
     * reactivated), and records the DEP token of a group that comes with one.
     */
    public void addEnrollmentTemplateForUsers(Map<Long, CreateEnrollmentTemplateModel> addTemplateForUsers, Long customerId) throws Exception {
        // The map key is the template group id each model applies to.
        for (Map.Entry<Long, CreateEnrollmentTemplateModel> entry : addTemplateForUsers.entrySet()) {
            CreateEnrollmentTemplateModel model = entry.getValue();
            Long templateGroupId = entry.getKey();
            if (model.depTokenId != null) {
                DataObject groupDO = MDMUtil.getPersistence().get("EnrollmentTemplateGroup",
                        new Criteria(Column.getColumn("EnrollmentTemplateGroup", "TEMPLATE_GROUP_ID"), templateGroupId, QueryConstants.EQUAL));
                // An unknown group id skips the DEP token silently; templates are still added
                // below.
                if (!groupDO.isEmpty()) {
                    Row groupRow = groupDO.getFirstRow("EnrollmentTemplateGroup");
                    groupRow.set("DEP_TOKEN_ID", model.depTokenId);
                    groupDO.updateRow(groupRow);
                    MDMUtil.getPersistence().update(groupDO);
                }
            }
            if (model.addEnrollTemplateForUserIds == null) {
                continue;
            }
            // The group's templates are read once, and each user is looked up in them without a
            // further query per user.
            DataObject existingDO = getTemplatesOfGroup(templateGroupId);
            DataObject newDO = MDMUtil.getPersistence().constructDataObject();
            boolean updated = false;
            // The LinkedHashSet drops duplicate user ids, so listing a user twice does not create
            // two templates.
            for (Long userId : new LinkedHashSet<Long>(Arrays.asList(model.addEnrollTemplateForUserIds))) {
                Row existing = existingDO.getRow("EnrollmentTemplate", new Criteria(Column.getColumn("EnrollmentTemplate", "ADDED_USER"), userId, QueryConstants.EQUAL));
                if (existing != null) {
                    // Any status other than ACTIVE, DORMANT or INACTIVE alike, is set back to
                    // ACTIVE. The template keeps its token, so its enrollment URL keeps working.
                    if (!MDMEnrollmentConstants.EnrollmentTemplateConstants.ACTIVE.equals(toInteger(existing.get("STATUS")))) {
                        existing.set("STATUS", MDMEnrollmentConstants.EnrollmentTemplateConstants.ACTIVE);
                        existingDO.updateRow(existing);
                        updated = true;
                    }
                    continue;
                }
                Row row = new Row("EnrollmentTemplate");
                row.set("TEMPLATE_GROUP_ID", templateGroupId);
                // Name and type come from the model, not from the group row, so callers must pass
                // the group's values.
                row.set("TEMPLATE_NAME", model.templateName);
                row.set("TEMPLATE_TYPE", model.templateType);
                row.set("TEMPLATE_TOKEN", newTemplateToken());
                row.set("CUSTOMER_ID", customerId);
                row.set("ADDED_USER", userId);
                row.set("STATUS", MDMEnrollmentConstants.EnrollmentTemplateConstants.ACTIVE);
                row.set("CREATED_TIME", System.currentTimeMillis());
                newDO.addRow(row);
            }
            // Reactivations are saved before the inserts, and each write happens only when there
            // is something to save.
            if (updated) {
                MDMUtil.getPersistence().update(existingDO);
            }
            if (!newDO.isEmpty()) {
                MDMUtil.getPersistence().add(newDO);
            }
        }
    }

    /**
     * Sets the status of the templates of each group (ACTIVE or DORMANT), and marks inactive the
     * templates of the users listed for removal.
     */
    public void updateEnrollmentTemplateStatusForUsers(List<EnrollmentTemplateUpdateModel> updateModels, int status) throws Exception {
        for (EnrollmentTemplateUpdateModel model : updateModels) {
            DataObject templateDO = getTemplatesOfGroup(model.templateGroupId);
            // A null removal list becomes empty, so every live template takes the new status.
            List<Long> removed = model.deleteEnrollTemplateForUserIds == null ? new ArrayList<Long>() : Arrays.asList(model.deleteEnrollTemplateForUserIds);
            for (Iterator iterator = templateDO.getRows("EnrollmentTemplate"); iterator.hasNext(); ) {
                Row row = (Row) iterator.next();
                // Templates already INACTIVE are skipped, so a status change never revives a
                // removed template.
                if (INACTIVE.equals(toInteger(row.get("STATUS")))) {
                    continue;
                }
                // E.g. status ACTIVE with removal list [7]: user 7's template becomes INACTIVE and
                // the other live templates become ACTIVE.
                row.set("STATUS", removed.contains(toLong(row.get("ADDED_USER"))) ? INACTIVE : Integer.valueOf(status));
                templateDO.updateRow(row);
            }
            if (!templateDO.isEmpty()) {
                MDMUtil.getPersistence().update(templateDO);
            }
            DataObject groupDO = MDMUtil.getPersistence().get("EnrollmentTemplateGroup",
                    new Criteria(Column.getColumn("EnrollmentTemplateGroup", "TEMPLATE_GROUP_ID"), model.templateGroupId, QueryConstants.EQUAL));
            // An unknown group is skipped silently after its templates (if any) were updated.
            if (!groupDO.isEmpty()) {
                Row groupRow = groupDO.getFirstRow("EnrollmentTemplateGroup");
                groupRow.set("STATUS", status);
                groupRow.set("MODIFIED_TIME", System.currentTimeMillis());
                groupDO.updateRow(groupRow);
                MDMUtil.getPersistence().update(groupDO);
            }
        }
    }

    private static void setStatusOfTemplates(DataObject templateDO, List<Long> userIds, Integer status) throws Exception {
        boolean changed = false;
        for (Iterator iterator = templateDO.getRows("EnrollmentTemplate"); iterator.hasNext(); ) {
            Row row = (Row) iterator.next();
            // userIds null selects every row; otherwise only rows whose ADDED_USER is in the list.
            if (userIds == null || userIds.contains(toLong(row.get("ADDED_USER")))) {
                row.set("STATUS", status);
                templateDO.updateRow(row);
                changed = true;
            }
        }
        // Saves only when at least one row was changed.
        if (changed) {
            MDMUtil.getPersistence().update(templateDO);
        }
    }

    /**
     * The technician's template of the group: the id of the user's template, created when the user
     * has none yet.
     */
    public static Long getTemplateIdForTemplateGroup(Long templateGroupId, Long userId, Long customerId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("EnrollmentTemplate", "TEMPLATE_GROUP_ID"), templateGroupId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("EnrollmentTemplate", "ADDED_USER"), userId, QueryConstants.EQUAL));
        DataObject dataObject = MDMUtil.getPersistence().get("EnrollmentTemplate", criteria);
        // With no template for the user, one is created lazily. An existing template is returned
        // whatever its status and is not reactivated.
        if (dataObject.isEmpty()) {
            Row groupRow = getTemplateGroupRow(templateGroupId);
            if (groupRow == null) {
                throw new APIHTTPException("COM0008", templateGroupId);
            }
            // A handler instance is needed because this method is static while
            // CreateEnrollmentTemplateModel is an inner class and addEnrollmentTemplateForUsers an
            // instance method.
            EnrollmentTemplateHandler handler = new EnrollmentTemplateHandler();
            CreateEnrollmentTemplateModel model = handler.new CreateEnrollmentTemplateModel();
            model.templateGroupId = templateGroupId;
            model.templateName = (String) groupRow.get("TEMPLATE_NAME");
            model.templateType = toInteger(groupRow.get("TEMPLATE_TYPE"));
            model.customerId = customerId;
            model.addEnrollTemplateForUserIds = new Long[]{userId};
            Map<Long, CreateEnrollmentTemplateModel> map = new HashMap<Long, CreateEnrollmentTemplateModel>();
            map.put(templateGroupId, model);
            handler.addEnrollmentTemplateForUsers(map, customerId);
            // Reading again after the insert picks up the generated TEMPLATE_ID.
            dataObject = MDMUtil.getPersistence().get("EnrollmentTemplate", criteria);
        }
        return toLong(dataObject.getFirstValue("EnrollmentTemplate", "TEMPLATE_ID"));
    }

    /**
     * The customer's templates an id stands for: the template of that id, or else the templates of
     * the template group of that id (template and group ids are drawn from one sequence).
     */
    public static List<Long> getTemplateIdsForTemplateOrGroup(Long id, Long customerId) throws Exception {
        List<Long> templateIds = new ArrayList<Long>();
        Criteria customerCri = new Criteria(Column.getColumn("EnrollmentTemplate", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        // The id is tried as a template id first, limited to the customer.
        DataObject dataObject = MDMUtil.getPersistence().get("EnrollmentTemplate",
                new Criteria(Column.getColumn("EnrollmentTemplate", "TEMPLATE_ID"), id, QueryConstants.EQUAL).and(customerCri));
        // Only when no template of the customer has that id is it taken as a group id.
        if (dataObject.isEmpty()) {
            dataObject = MDMUtil.getPersistence().get("EnrollmentTemplate",
                    new Criteria(Column.getColumn("EnrollmentTemplate", "TEMPLATE_GROUP_ID"), id, QueryConstants.EQUAL).and(customerCri));
        }
        for (Iterator iterator = dataObject.getRows("EnrollmentTemplate"); iterator.hasNext(); ) {
            templateIds.add(toLong(((Row) iterator.next()).get("TEMPLATE_ID")));
        }
        // Sorted ascending, so the first entry is the lowest template id. Templates of every
        // status are included, and an unknown id gives an empty list rather than an exception.
        Collections.sort(templateIds);
        return templateIds;
    }

    /** The token of the template an id stands for (see getTemplateIdsForTemplateOrGroup, the first one); COM0008 for none. */
    public static String getTemplateTokenForTemplateOrGroup(Long id, Long customerId) throws Exception {
        // E.g. a group whose templates are 101 and 105 gives the token of 101.
        List<Long> templateIds = getTemplateIdsForTemplateOrGroup(id, customerId);
        if (templateIds.isEmpty()) {
            throw new APIHTTPException("COM0008", id);
        }
        return (String) getTemplateValue("TEMPLATE_ID", templateIds.get(0), "TEMPLATE_TOKEN");
    }

    /** The template group of the template; null for an unknown template. */
    public Long getTemplateGroupForTemplateId(Long templateId) throws Exception {
        // A null template id gives null without a query, through getTemplateValue.
        return toLong(getTemplateValue("TEMPLATE_ID", templateId, "TEMPLATE_GROUP_ID"));
    }

    /**
     * The user's live templates of the type: per template the group id (as template_id), name,
     * token and status.
     */
    public static JSONArray getTemplateIdsForTemplateType(int templateType, Long userId, Long customerId) throws Exception {
        // Only INACTIVE templates are excluded, so DORMANT ones are listed too.
        Criteria criteria = new Criteria(Column.getColumn("EnrollmentTemplate", "TEMPLATE_TYPE"), templateType, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("EnrollmentTemplate", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("EnrollmentTemplate", "ADDED_USER"), userId, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("EnrollmentTemplate", "STATUS"), INACTIVE, QueryConstants.NOT_EQUAL));
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EnrollmentTemplate"));
        selectQuery.addSelectColumn(Column.getColumn("EnrollmentTemplate", "*"));
        selectQuery.setCriteria(criteria);
        // Ascending by template id, so the order stays the same between calls.
        selectQuery.addSortColumn(new com.adventnet.ds.query.SortColumn(Column.getColumn("EnrollmentTemplate", "TEMPLATE_ID"), true));
        DataObject dataObject = MDMUtil.getPersistence().get(selectQuery);
        JSONArray templates = new JSONArray();
        for (Iterator iterator = dataObject.getRows("EnrollmentTemplate"); iterator.hasNext(); ) {
            Row row = (Row) iterator.next();
            JSONObject template = new JSONObject();
            // template_id carries the group id, the id the REST API addresses templates by.
            template.put("template_id", row.get("TEMPLATE_GROUP_ID"));
            template.put("template_name", row.get("TEMPLATE_NAME"));
            template.put("template_token", row.get("TEMPLATE_TOKEN"));
            template.put("template_type", row.get("TEMPLATE_TYPE"));
            template.put("status", row.get("STATUS"));
            templates.put(template);
        }
        return templates;
    }

    /** The customer's template ids of a single-type template type (see singleTypeEnrollmentTemplate). */
    public static List<Long> getSingleEnrollmentTemplateIdForTemplateType(int templateType, Long customerId) throws Exception {
        // Not limited to a user, so every live template of the type for the customer is returned,
        // sorted ascending; empty when there is none.
        Criteria criteria = new Criteria(Column.getColumn("EnrollmentTemplate", "TEMPLATE_TYPE"), templateType, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("EnrollmentTemplate", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("EnrollmentTemplate", "STATUS"), INACTIVE, QueryConstants.NOT_EQUAL));
        DataObject dataObject = MDMUtil.getPersistence().get("EnrollmentTemplate", criteria);
        List<Long> templateIds = new ArrayList<Long>();
        for (Iterator iterator = dataObject.getRows("EnrollmentTemplate"); iterator.hasNext(); ) {
            templateIds.add(toLong(((Row) iterator.next()).get("TEMPLATE_ID")));
        }
        Collections.sort(templateIds);
        return templateIds;
    }

    /**
     * Gives the user templates of every live template group of the type of the customer that the user
     * has none of.
     */
    public void replicateTemplatesForUser(Integer templateType, Long userId, Long customerId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("EnrollmentTemplateGroup", "TEMPLATE_TYPE"), templateType, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("EnrollmentTemplateGroup", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("EnrollmentTemplateGroup", "STATUS"), INACTIVE, QueryConstants.NOT_EQUAL));
        DataObject groupDO = MDMUtil.getPersistence().get("EnrollmentTemplateGroup", criteria);
        Map<Long, CreateEnrollmentTemplateModel> addTemplateForUsers = new HashMap<Long, CreateEnrollmentTemplateModel>();
        for (Iterator iterator = groupDO.getRows("EnrollmentTemplateGroup"); iterator.hasNext(); ) {
            Row groupRow = (Row) iterator.next();
            Long templateGroupId = toLong(groupRow.get("TEMPLATE_GROUP_ID"));
            Criteria userCri = new Criteria(Column.getColumn("EnrollmentTemplate", "TEMPLATE_GROUP_ID"), templateGroupId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("EnrollmentTemplate", "ADDED_USER"), userId, QueryConstants.EQUAL));
            // A user with a template of the group at any status, INACTIVE included, is skipped, so
            // replication never revives a removed template.
            if (!MDMUtil.getPersistence().get("EnrollmentTemplate", userCri).isEmpty()) {
                continue;
            }
            CreateEnrollmentTemplateModel model = new CreateEnrollmentTemplateModel();
            model.templateGroupId = templateGroupId;
            model.templateName = (String) groupRow.get("TEMPLATE_NAME");
            model.templateType = templateType;
            model.customerId = customerId;
            model.addEnrollTemplateForUserIds = new Long[]{userId};
            addTemplateForUsers.put(templateGroupId, model);
        }
        // An empty map makes addEnrollmentTemplateForUsers do nothing.
        addEnrollmentTemplateForUsers(addTemplateForUsers, customerId);
        // The count logged is the number of groups the user got a template of.
        LOGGER.log(Level.INFO, "[EnrollmentTemplate] {0} templates of type {1} replicated for user {2}", new Object[]{addTemplateForUsers.size(), templateType, userId});
    }

    /**
     * Marks inactive the group's templates of the technicians whose device scope is limited to custom
     * groups (UserCustomGroupMapping) that don't include all the given groups.
     */
    public void markTemplateAsInactiveForUsersWithoutGroupScope(Long templateGroupId, Integer templateType, Long[] groupIdList, Long customerId) throws Exception {
        // A null or empty group list leaves every template as it is.
        if (groupIdList == null || groupIdList.length == 0) {
            return;
        }
        DataObject templateDO = getTemplatesOfGroup(templateGroupId);
        List<Long> outOfScopeUsers = new ArrayList<Long>();
        for (Iterator iterator = templateDO.getRows("EnrollmentTemplate"); iterator.hasNext(); ) {
            Long userId = toLong(((Row) iterator.next()).get("ADDED_USER"));
            Long loginId = DMUserHandler.getLoginIdForUserId(userId);
            // A user without a login id keeps the template.
            if (loginId == null) {
                continue;
            }
            DataObject scopeDO = MDMUtil.getPersistence().get("UserCustomGroupMapping",
                    new Criteria(Column.getColumn("UserCustomGroupMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
            // A user with no UserCustomGroupMapping rows is not limited to custom groups and keeps
            // the template.
            if (scopeDO.isEmpty()) {
                continue;
            }
            Set<Long> scopedGroups = new LinkedHashSet<Long>();
            for (Iterator scopeIt = scopeDO.getRows("UserCustomGroupMapping"); scopeIt.hasNext(); ) {
                scopedGroups.add(toLong(((Row) scopeIt.next()).get("GROUP_RESOURCE_ID")));
            }
            // The scope must hold every given group; e.g. scope {1, 2} with list [1, 3] marks the
            // template inactive, and list [1] keeps it.
            if (!scopedGroups.containsAll(Arrays.asList(groupIdList))) {
                outOfScopeUsers.add(userId);
            }
        }
        if (!outOfScopeUsers.isEmpty()) {
            // Reuses the template data already loaded, so only the out-of-scope users' rows change
            // and are saved once.
            setStatusOfTemplates(templateDO, outOfScopeUsers, INACTIVE);
            LOGGER.log(Level.INFO, "[EnrollmentTemplate] Templates of group {0} marked inactive for users out of its group scope {1}", new Object[]{templateGroupId, outOfScopeUsers});
        }
    }

    /**
     * Deletes the customers' inactive templates that no enrollment request refers to, and the inactive
     * template groups left without templates.
     */
    public void deleteUnusedEnrollmentTemplate(Long[] customerList) throws Exception {
        if (customerList == null) {
            return;
        }
        for (Long customerId : customerList) {
            Criteria criteria = new Criteria(Column.getColumn("EnrollmentTemplate", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("EnrollmentTemplate", "STATUS"), INACTIVE, QueryConstants.EQUAL));
            DataObject templateDO = MDMUtil.getPersistence().get("EnrollmentTemplate", criteria);
            int deleted = 0;
            for (Iterator iterator = templateDO.getRows("EnrollmentTemplate"); iterator.hasNext(); ) {
                Long templateId = toLong(((Row) iterator.next()).get("TEMPLATE_ID"));
                // A template any enrollment request still refers to is kept, so that request's
                // template link stays valid.
                boolean referred = !MDMUtil.getPersistence().get("EnrollmentTemplateToRequest",
                        new Criteria(Column.getColumn("EnrollmentTemplateToRequest", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL)).isEmpty();
                if (!referred) {
                    MDMUtil.getPersistence().delete(new Criteria(Column.getColumn("EnrollmentTemplate", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL));
                    deleted++;
                }
            }
            Criteria groupCri = new Criteria(Column.getColumn("EnrollmentTemplateGroup", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("EnrollmentTemplateGroup", "STATUS"), INACTIVE, QueryConstants.EQUAL));
            DataObject groupDO = MDMUtil.getPersistence().get("EnrollmentTemplateGroup", groupCri);
            for (Iterator iterator = groupDO.getRows("EnrollmentTemplateGroup"); iterator.hasNext(); ) {
                Long templateGroupId = toLong(((Row) iterator.next()).get("TEMPLATE_GROUP_ID"));
                // Groups are checked after the template deletions, so a group emptied in this run
                // is deleted in the same run. A group that still has any template, whatever its
                // status, is kept.
                if (getTemplatesOfGroup(templateGroupId).isEmpty()) {
                    MDMUtil.getPersistence().delete(new Criteria(Column.getColumn("EnrollmentTemplateGroup", "TEMPLATE_GROUP_ID"), templateGroupId, QueryConstants.EQUAL));
                }
            }
            LOGGER.log(Level.INFO, "[EnrollmentTemplateCleanupTask] {0} unused templates deleted for customer {1}", new Object[]{deleted, customerId});
        }
    }

    // ---- tokens and enrollment requests ------------------------------------------------------------

    private static Object getTemplateValue(String keyColumn, Object key, String valueColumn) throws Exception {
        // A null key gives null without a query.
        if (key == null) {
            return null;
        }
        DataObject dataObject = MDMUtil.getPersistence().get("EnrollmentTemplate",
                new Criteria(Column.getColumn("EnrollmentTemplate", keyColumn), key, QueryConstants.EQUAL));
        // The value is taken from the first matching row; an unknown key gives null.
        return dataObject.isEmpty() ? null : dataObject.getFirstValue("EnrollmentTemplate", valueColumn);
    }

    /** The type of the template of this token; -1 for an unknown token. */
    public static Integer getTemplateTypeForTemplateToken(String templateToken) throws Exception {
        Integer type = toInteger(getTemplateValue("TEMPLATE_TOKEN", templateToken, "TEMPLATE_TYPE"));
        // -1 stands for an unknown token, so callers get an int-comparable value instead of null.
        return type == null ? Integer.valueOf(-1) : type;
    }

    /** The template id of this token; null for an unknown token. */
    public static Long getTemplateIDForTemplateToken(String templateToken) throws Exception {
        return toLong(getTemplateValue("TEMPLATE_TOKEN", templateToken, "TEMPLATE_ID"));
    }

    /** The customer of the template of this token; null for an unknown token. */
    public static Long getCustomerIdForTemplateToken(String templateToken) throws Exception {
        return toLong(getTemplateValue("TEMPLATE_TOKEN", templateToken, "CUSTOMER_ID"));
    }

    /** Ties each enrollment request to the template (replacing the template it had). */
    public static void addOrUpdateEnrollmentRequestToTemplate(List<Long> enrollmentRequestIds, Long templateId) throws Exception {
        // Each request id is looked up on its own. With no row a link is inserted; otherwise the
        // first row is pointed at the new template.
        for (Long erid : enrollmentRequestIds) {
            DataObject dataObject = MDMUtil.getPersistence().get("EnrollmentTemplateToRequest",
                    new Criteria(Column.getColumn("EnrollmentTemplateToRequest", "ENROLLMENT_REQUEST_ID"), erid, QueryConstants.EQUAL));
            if (dataObject.isEmpty()) {
                Row row = new Row("EnrollmentTemplateToRequest");
                row.set("ENROLLMENT_REQUEST_ID", erid);
                row.set("TEMPLATE_ID", templateId);
                // The new row is added to the empty data object the lookup returned, and that
                // object is saved.
                dataObject.addRow(row);
                MDMUtil.getPersistence().add(dataObject);
            } else {
                Row row = dataObject.getFirstRow("EnrollmentTemplateToRequest");
                row.set("TEMPLATE_ID", templateId);
                dataObject.updateRow(row);
                MDMUtil.getPersistence().update(dataObject);
            }
        }
    }

    /** The type of the template the enrollment request came through; -1 when it came through none. */
    public static int getEnrollmentTemplateTypeForErid(Long erid) {
        // Every exception is logged and ends in -1, so callers cannot tell a failed lookup from a
        // request with no template.
        try {
            DataObject dataObject = MDMUtil.getPersistence().get("EnrollmentTemplateToRequest",
                    new Criteria(Column.getColumn("EnrollmentTemplateToRequest", "ENROLLMENT_REQUEST_ID"), erid, QueryConstants.EQUAL));
            if (!dataObject.isEmpty()) {
                // A link whose template row is gone gives a null type and so also -1.
                Integer type = toInteger(getTemplateValue("TEMPLATE_ID", dataObject.getFirstValue("EnrollmentTemplateToRequest", "TEMPLATE_ID"), "TEMPLATE_TYPE"));
                if (type != null) {
                    return type;
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "[EnrollmentTemplate] Exception while getting the template type of enrollment request " + erid, ex);
        }
        return -1;
    }

    /**
     * Names of the live template groups tied to the resources: for type 1 the custom groups of the
     * templates' group rule (EnrollmentTemplateToGroupRel) or hidden group; for other types the
     * technicians (user ids) who hold the templates. Comma separated; empty for none.
     */
    public static String getTemplateNameForResourceId(Long[] resourceIds, Long customerId, Integer type) throws Exception {
        // The LinkedHashSet keeps names in first-seen order and drops duplicates.
        Set<String> names = new LinkedHashSet<String>();
        if (resourceIds == null || resourceIds.length == 0) {
            return "";
        }
        // The customer's live groups are loaded once. They are used for the type 1 hidden-group
        // match and for the final name pass, so only live groups of this customer give names.
        Criteria liveGroupCri = new Criteria(Column.getColumn("EnrollmentTemplateGroup", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("EnrollmentTemplateGroup", "STATUS"), INACTIVE, QueryConstants.NOT_EQUAL));
        DataObject groupDO = MDMUtil.getPersistence().get("EnrollmentTemplateGroup", liveGroupCri);
        List<Long> matchingGroups = new ArrayList<Long>();
        if (type != null && type == 1) {
            // Rule rows are not limited to the customer here; a group from another customer is
            // dropped later because only groupDO supplies names.
            DataObject relDO = MDMUtil.getPersistence().get("EnrollmentTemplateToGroupRel",
                    new Criteria(Column.getColumn("EnrollmentTemplateToGroupRel", "GROUP_RESOURCE_ID"), resourceIds, QueryConstants.IN));
            for (Iterator iterator = relDO.getRows("EnrollmentTemplateToGroupRel"); iterator.hasNext(); ) {
                matchingGroups.add(toLong(((Row) iterator.next()).get("TEMPLATE_GROUP_ID")));
            }
            List<Long> resources = Arrays.asList(resourceIds);
            for (Iterator iterator = groupDO.getRows("EnrollmentTemplateGroup"); iterator.hasNext(); ) {
                Row row = (Row) iterator.next();
                // Groups without a hidden group are skipped before toLong, so a null never reaches
                // the list check.
                if (row.get("INVISIBLE_GROUP_ID") != null && resources.contains(toLong(row.get("INVISIBLE_GROUP_ID")))) {
                    matchingGroups.add(toLong(row.get("TEMPLATE_GROUP_ID")));
                }
            }
        } else {
            // For other types the resource ids are taken as user ids. Templates must not be
            // INACTIVE, and their group must also be live to give a name.
            Criteria userCri = new Criteria(Column.getColumn("EnrollmentTemplate", "ADDED_USER"), resourceIds, QueryConstants.IN)
                    .and(new Criteria(Column.getColumn("EnrollmentTemplate", "STATUS"), INACTIVE, QueryConstants.NOT_EQUAL));
            DataObject templateDO = MDMUtil.getPersistence().get("EnrollmentTemplate", userCri);
            for (Iterator iterator = templateDO.getRows("EnrollmentTemplate"); iterator.hasNext(); ) {
                matchingGroups.add(toLong(((Row) iterator.next()).get("TEMPLATE_GROUP_ID")));
            }
        }
        for (Iterator iterator = groupDO.getRows("EnrollmentTemplateGroup"); iterator.hasNext(); ) {
            Row row = (Row) iterator.next();
            // A group id may be in the list more than once; contains just needs one match.
            if (matchingGroups.contains(toLong(row.get("TEMPLATE_GROUP_ID")))) {
                names.add(getI18NForManualTemplateName((String) row.get("TEMPLATE_NAME")));
            }
        }
        // E.g. names "Sales" and "Lab" give "Sales,Lab"; no match gives the empty string.
        return String.join(",", names);
    }

    /** A template name given as a message key (as the default names of some types are) in the user's language; other names as they are. */
    public static String getI18NForManualTemplateName(String templateName) {
        if (templateName == null) {
            return null;
        }
        try {
            // Only names with this key prefix are looked up; every other name is returned
            // unchanged.
            if (templateName.startsWith("mdm.enrollment_template.")) {
                String message = I18N.getMsg(templateName);
                // A null or empty message falls back to the stored name.
                if (message != null && !message.isEmpty()) {
                    return message;
                }
            }
        } catch (Exception ex) {
            // A lookup failure is logged only at FINE, and the stored name is returned.
            LOGGER.log(Level.FINE, "No message for template name " + templateName, ex);
        }
        return templateName;
    }

    private static Long toLong(Object value) {
        // Converts through the value's text, so any number type is accepted; text that is not a
        // whole number throws NumberFormatException.
        return value == null ? null : Long.valueOf(String.valueOf(value));
    }

    private static Integer toInteger(Object value) {
        // Same conversion as toLong; a value outside the int range throws NumberFormatException.
        return value == null ? null : Integer.valueOf(String.valueOf(value));
    }
}
