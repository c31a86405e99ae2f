/*
 * Stores and publishes how enrollment template groups choose the user of an enrolled device.
 * addOrUpdateUserRuleSettings replaces a group's rule and its members, then hands the group rule
 * to GroupAssignmentHandler. deleteAssignUserSettings removes the rule, and
 * getManualEnrollmentTemplateId finds a live group of a type that has none.
 * postUserAssignmentSettingsforAllCustomers gathers each customer's live rules into one JSON
 * request for DeviceActionListenerImpl. Whether it posts depends on a stored modification time.
 */
package com.me.mdm.core.enrollment.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.dc.integration.mdm.DeviceActionListenerImpl;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.mdm.core.enrollment.EnrollmentTemplateHandler;
import com.me.mdm.server.enrollment.api.model.enrollmenttemplate.EnrollmentTemplateModel;
import com.me.mdm.server.enrollment.api.model.enrollmenttemplate.UserRuleModel;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The assign-user settings of an enrollment template group: how the user of an enrolled device is
 * chosen (EnrollmentTemplateUserRule: RULE_TYPE, INCLUDE_USERS; the managed users or directory
 * domains it names in EnrollmentTemplateUserRuleMembers, MEMBER_TYPE 1 user, 2 domain) and its
 * group rule (GroupAssignmentHandler). A template group without a user rule is a manual template.
 */
public class UserAssignmentRuleHandler {

    /**
     * Shared by all instances; the messages carry the "[EnrollmentTemplate]" prefix.
     */
    private static final Logger LOGGER = Logger.getLogger("MDMEnrollment");

    /**
     * Values stored in MEMBER_TYPE; the posting code sorts members by them.
     */
    public static final int MANAGED_USER_MEMBER = 1;
    public static final int DOMAIN_MEMBER = 2;

    /** The customer's live manual template group of the type (the first made); -1 when there is none. */
    public static Long getManualEnrollmentTemplateId(Integer templateType, Long customerId) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EnrollmentTemplateGroup"));
        selectQuery.addSelectColumn(Column.getColumn("EnrollmentTemplateGroup", "*"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("EnrollmentTemplateGroup", "TEMPLATE_TYPE"), templateType, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("EnrollmentTemplateGroup", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("EnrollmentTemplateGroup", "STATUS"), EnrollmentTemplateHandler.INACTIVE, QueryConstants.NOT_EQUAL)));
        // The ascending sort makes the lowest, oldest ID the one returned when several groups lack
        // a rule.
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("EnrollmentTemplateGroup", "TEMPLATE_GROUP_ID"), true));
        DataObject groupDO = MDMUtil.getPersistence().get(selectQuery);
        for (Iterator iterator = groupDO.getRows("EnrollmentTemplateGroup"); iterator.hasNext(); ) {
            Long templateGroupId = Long.valueOf(String.valueOf(((Row) iterator.next()).get("TEMPLATE_GROUP_ID")));
            // This runs one extra query per candidate group and stops at the first group without a
            // rule row.
            if (getUserRuleDO(templateGroupId).isEmpty()) {
                return templateGroupId;
            }
        }
        // -1 rather than null, so callers compare against -1.
        return -1L;
    }

    private static DataObject getUserRuleDO(Long templateGroupId) throws Exception {
        return MDMUtil.getPersistence().get("EnrollmentTemplateUserRule",
                new Criteria(Column.getColumn("EnrollmentTemplateUserRule", "TEMPLATE_GROUP_ID"), templateGroupId, QueryConstants.EQUAL));
    }

    /**
     * Stores the model's user rule (replacing the one kept; a model without one keeps the template
     * manual) and its group rule, for the model's template group.
     */
    public void addOrUpdateUserRuleSettings(EnrollmentTemplateModel enrollTemplateModel) throws Exception {
        Long templateGroupId = enrollTemplateModel.getTemplateId();
        // Without a template group ID nothing is stored, not even the group rule.
        if (templateGroupId == null) {
            return;
        }
        UserRuleModel userRule = enrollTemplateModel.getUserRule();
        if (userRule != null) {
            // The old rule and members go first, so storing again replaces them instead of adding
            // duplicates. A model with no user rule skips this block and leaves any existing rule
            // in place.
            deleteUserRule(templateGroupId);
            DataObject dataObject = MDMUtil.getPersistence().constructDataObject();
            Row ruleRow = new Row("EnrollmentTemplateUserRule");
            ruleRow.set("TEMPLATE_GROUP_ID", templateGroupId);
            ruleRow.set("RULE_TYPE", userRule.getRuleType());
            ruleRow.set("INCLUDE_USERS", userRule.getInclude());
            dataObject.addRow(ruleRow);
            // The rule row and both kinds of member rows are added to one DataObject and written
            // together by the single add below.
            addMembers(dataObject, templateGroupId, userRule.getManagedUsersResourceId(), MANAGED_USER_MEMBER);
            addMembers(dataObject, templateGroupId, userRule.getADDomainIds(), DOMAIN_MEMBER);
            MDMUtil.getPersistence().add(dataObject);
        }
        // The group rule is replaced only when the model carries one; an empty ID array there
        // clears the stored groups.
        if (enrollTemplateModel.getGroupRule() != null) {
            new GroupAssignmentHandler().setGroupsForTemplate(templateGroupId, enrollTemplateModel.getGroupRule().getGroupResourceId());
        }
        LOGGER.log(Level.INFO, "[EnrollmentTemplate] Assign-user settings of template group {0} stored", templateGroupId);
    }

    private static void addMembers(DataObject dataObject, Long templateGroupId, Long[] memberIds, int memberType) throws Exception {
        // A null array adds no members. The rule row is still written, so the template stops being
        // manual.
        if (memberIds == null) {
            return;
        }
        // Duplicates are dropped in first-seen order, so [7,3,7] yields rows for 7 and 3.
        for (Long memberId : new LinkedHashSet<Long>(Arrays.asList(memberIds))) {
            Row row = new Row("EnrollmentTemplateUserRuleMembers");
            row.set("TEMPLATE_GROUP_ID", templateGroupId);
            row.set("MEMBER_ID", memberId);
            row.set("MEMBER_TYPE", memberType);
            dataObject.addRow(row);
        }
    }

    /** Removes the user rule of the model's template group, which makes it a manual template. */
    public void deleteAssignUserSettings(EnrollmentTemplateModel enrollTemplateModel) throws Exception {
        // A model without an ID is ignored silently.
        if (enrollTemplateModel.getTemplateId() != null) {
            deleteUserRule(enrollTemplateModel.getTemplateId());
        }
    }

    private static void deleteUserRule(Long templateGroupId) throws Exception {
        // Member rows are deleted before the rule row. A failure between the two deletes can leave
        // a rule without members, but never members without a rule.
        MDMUtil.getPersistence().delete(new Criteria(Column.getColumn("EnrollmentTemplateUserRuleMembers", "TEMPLATE_GROUP_ID"), templateGroupId, QueryConstants.EQUAL));
        MDMUtil.getPersistence().delete(new Criteria(Column.getColumn("EnrollmentTemplateUserRule", "TEMPLATE_GROUP_ID"), templateGroupId, QueryConstants.EQUAL));
    }

    /**
     * Posts each customer's user rules to the computers' side (DeviceActionListenerImpl.generateUserAssignmentRules,
     * kept in UserAssignmentRules): the customer's live template groups with a user rule, as rulesJSON
     * {"templates": [{template_group_id, template_type, rule_type, include_users, managed_users, domains}]},
     * with the newest MODIFIED_TIME of those groups. Unless forced, a customer whose posted rules are not
     * older than that is skipped; a customer without user rules posts nothing. The layout of rulesJSON is
     * the plainest form of these tables; its reader (the agent) is not part of this tree.
     */
    public void postUserAssignmentSettingsforAllCustomers(Boolean isForced) throws Exception {
        for (Long customerId : CustomerInfoUtil.getInstance().getCustomerIdsFromDB()) {
            // A null flag counts as not forced.
            postUserAssignmentSettings(customerId, Boolean.TRUE.equals(isForced));
        }
    }

    private void postUserAssignmentSettings(Long customerId, boolean isForced) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EnrollmentTemplateGroup"));
        // The inner join limits the result to groups that have a user rule. The left join below
        // still keeps rules that have no members.
        selectQuery.addJoin(new Join("EnrollmentTemplateGroup", "EnrollmentTemplateUserRule", new String[]{"TEMPLATE_GROUP_ID"}, new String[]{"TEMPLATE_GROUP_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("EnrollmentTemplateUserRule", "EnrollmentTemplateUserRuleMembers", new String[]{"TEMPLATE_GROUP_ID"}, new String[]{"TEMPLATE_GROUP_ID"}, Join.LEFT_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("EnrollmentTemplateGroup", "*"));
        selectQuery.addSelectColumn(Column.getColumn("EnrollmentTemplateUserRule", "*"));
        selectQuery.addSelectColumn(Column.getColumn("EnrollmentTemplateUserRuleMembers", "*"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("EnrollmentTemplateGroup", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("EnrollmentTemplateGroup", "STATUS"), EnrollmentTemplateHandler.INACTIVE, QueryConstants.NOT_EQUAL)));
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("EnrollmentTemplateGroup", "TEMPLATE_GROUP_ID"), true));
        DataObject rulesDO = MDMUtil.getPersistence().get(selectQuery);
        // A customer with no live rule-bearing group stops here, before any stored time is read or
        // anything is posted.
        if (rulesDO.isEmpty()) {
            return;
        }
        JSONArray templates = new JSONArray();
        long lastModifiedTime = 0L;
        // One template entry is built per rule row, which means one per template group.
        for (Iterator iterator = rulesDO.getRows("EnrollmentTemplateUserRule"); iterator.hasNext(); ) {
            Row rule = (Row) iterator.next();
            Object templateGroupId = rule.get("TEMPLATE_GROUP_ID");
            // This lookup always finds a row, because the inner join brought in each rule's group.
            Row group = rulesDO.getRow("EnrollmentTemplateGroup", new Criteria(Column.getColumn("EnrollmentTemplateGroup", "TEMPLATE_GROUP_ID"), templateGroupId, QueryConstants.EQUAL));
            // CREATED_TIME stands in when a group was never modified. The largest of these times
            // across the customer's groups becomes lastModifiedTime, which stays 0 if none is set.
            Object modified = group.get("MODIFIED_TIME") != null ? group.get("MODIFIED_TIME") : group.get("CREATED_TIME");
            if (modified != null) {
                lastModifiedTime = Math.max(lastModifiedTime, ((Number) modified).longValue());
            }
            JSONArray managedUsers = new JSONArray();
            JSONArray domains = new JSONArray();
            for (Iterator members = rulesDO.getRows("EnrollmentTemplateUserRuleMembers", new Criteria(Column.getColumn("EnrollmentTemplateUserRuleMembers", "TEMPLATE_GROUP_ID"), templateGroupId, QueryConstants.EQUAL)); members.hasNext(); ) {
                // MEMBER_TYPE 2 goes to domains; any other value, including null, goes to
                // managed_users.
                Row member = (Row) members.next();
                (Integer.valueOf(DOMAIN_MEMBER).equals(member.get("MEMBER_TYPE")) ? domains : managedUsers).put(member.get("MEMBER_ID"));
            }
            templates.put(new JSONObject().put("template_group_id", templateGroupId).put("template_type", group.get("TEMPLATE_TYPE"))
                    .put("rule_type", rule.get("RULE_TYPE")).put("include_users", rule.get("INCLUDE_USERS"))
                    .put("managed_users", managedUsers).put("domains", domains));
        }
        if (!isForced) {
            Row posted = MDMUtil.getPersistence().get("UserAssignmentRules", new Criteria(Column.getColumn("UserAssignmentRules", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)).getRow("UserAssignmentRules");
            // The post is skipped when the stored time is at least the newest group time. Example:
            // stored 500 with newest 400 skips, while newest 600 posts.
            if (posted != null && posted.get("RULES_MODIFIED_TIME") != null && ((Number) posted.get("RULES_MODIFIED_TIME")).longValue() >= lastModifiedTime) {
                return;
            }
        }
        // lastModifiedTime is sent along with the rules for the customer.
        JSONObject request = new JSONObject().put("CUSTOMER_ID", customerId).put("rulesJSON", new JSONObject().put("templates", templates))
                .put("lastModifiedTime", lastModifiedTime);
        JSONObject response = DeviceActionListenerImpl.generateUserAssignmentRules(request);
        // Only the listener's response is logged; a failure there surfaces as an exception and
        // stops the loop over customers.
        LOGGER.log(Level.INFO, "[EnrollmentTemplate] User rules of customer {0} posted: {1}", new Object[]{customerId, response});
    }
}
