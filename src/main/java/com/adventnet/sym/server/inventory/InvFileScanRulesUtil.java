/*
 * Keeps each customer's file scan rules and the links from each rule to the file types of its
 * extensions. addRuletoDB and UpdateRuletoDB store the rule row and its one extension row, with
 * the extension list normalized, and only then call invFileExtentionRulepopulator. The populator
 * reads the stored extension string back from the database, so the extension row has to be stored
 * before it runs. After the links are rebuilt, InvFileScanUtil regenerates the customer's client
 * rules file; modifyRule also regenerates it after enabling, disabling or deleting rules. The
 * public entry points log errors and return "failed", while the populator and fileTypeID throw to
 * their caller.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each customer's file scan rules: a rule (InvFileScanRules) names the file extensions it counts
 * (InvFileScanRulesExtn.FILE_EXTENSION, comma separated), and each extension is a file type (InvFileTypes) tied to
 * the rule (InvFileScanRulesToFileTypesRel). After a change the customer's agents get the rules again.
 */
public class InvFileScanRulesUtil {

    private static Logger logger = Logger.getLogger("InventoryLog");

    /**
     * Builds a single column = value condition, used for the RULE_ID, CUSTOMER_ID and
     * FILE_EXTENSION lookups below.
     */
    private static Criteria equal(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    /** Adds the customer's rule; "success", or "failed" when it could not be stored. */
    public static String addRuletoDB(Long customerID, String operation, String ruleName, String fileExtensions, String userName) {
        try {
            Persistence persistence = SyMUtil.getPersistence();
            DataObject rule = persistence.constructDataObject();
            Row ruleRow = new Row("InvFileScanRules");
            // One timestamp is read, so a new rule's ADDED_TIME and MODIFIED_TIME are equal.
            long now = System.currentTimeMillis();
            ruleRow.set("CUSTOMER_ID", customerID);
            ruleRow.set("RULE_NAME", ruleName);
            // The caller gives no path, so every new rule gets the fixed value "ALL".
            ruleRow.set("PATH_TO_SCAN", "ALL");
            ruleRow.set("IS_RULE_ENABLED", Boolean.TRUE);
            ruleRow.set("ADDED_BY", userName);
            ruleRow.set("ADDED_TIME", now);
            ruleRow.set("MODIFIED_BY", userName);
            ruleRow.set("MODIFIED_TIME", now);
            rule.addRow(ruleRow);
            Row extnRow = new Row("InvFileScanRulesExtn");
            // RULE_ID is read from the unsaved rule row in the same DataObject, and both rows are
            // stored by the single add below.
            extnRow.set("RULE_ID", ruleRow.get("RULE_ID"));
            // For example, " .PDF, docx,pdf" is stored as "pdf,docx".
            extnRow.set("FILE_EXTENSION", normalize(fileExtensions));
            rule.addRow(extnRow);
            // The new rule's ID is read from the DataObject that add returns, not from the one
            // built above.
            rule = persistence.add(rule);
            Long ruleID = (Long) rule.getFirstValue("InvFileScanRules", "RULE_ID");
            // The links are built from the extension row just stored, and the client file is
            // regenerated after them so that it sees them.
            invFileExtentionRulepopulator(customerID, ruleID);
            new InvFileScanUtil().generateFileScanRulesClientDataJSONFile(customerID);
            return "success";
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while adding the file scan rule " + ruleName, ex);
            return "failed";
        }
    }

    /** Renames the rule and sets its extensions; "success", or "failed" when the rule is not found or could not be stored. */
    public static String UpdateRuletoDB(Long ruleID, String operation, String ruleName, String fileExtensions, String userName) {
        try {
            Persistence persistence = SyMUtil.getPersistence();
            // The rule is looked up by RULE_ID alone, and its customer is taken from the stored
            // row further down.
            DataObject rule = persistence.get("InvFileScanRules", equal("InvFileScanRules", "RULE_ID", ruleID));
            // An unknown rule ID returns "failed" before anything is written.
            if (rule.isEmpty()) {
                return "failed";
            }
            Row ruleRow = rule.getFirstRow("InvFileScanRules");
            ruleRow.set("RULE_NAME", ruleName);
            ruleRow.set("MODIFIED_BY", userName);
            ruleRow.set("MODIFIED_TIME", System.currentTimeMillis());
            rule.updateRow(ruleRow);
            // The rename is stored before the extensions are handled, so if a later step throws,
            // the new name stays stored and "failed" is returned.
            persistence.update(rule);
            DataObject extn = persistence.get("InvFileScanRulesExtn", equal("InvFileScanRulesExtn", "RULE_ID", ruleID));
            // A rule without an extension row gets one; otherwise only the first row found is
            // overwritten.
            if (extn.isEmpty()) {
                Row extnRow = new Row("InvFileScanRulesExtn");
                extnRow.set("RULE_ID", ruleID);
                extnRow.set("FILE_EXTENSION", normalize(fileExtensions));
                extn.addRow(extnRow);
                persistence.add(extn);
            } else {
                Row extnRow = extn.getFirstRow("InvFileScanRulesExtn");
                extnRow.set("FILE_EXTENSION", normalize(fileExtensions));
                extn.updateRow(extnRow);
                persistence.update(extn);
            }
            Long customerID = (Long) ruleRow.get("CUSTOMER_ID");
            invFileExtentionRulepopulator(customerID, ruleID);
            new InvFileScanUtil().generateFileScanRulesClientDataJSONFile(customerID);
            return "success";
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while updating the file scan rule " + ruleID, ex);
            return "failed";
        }
    }

    /**
     * Enables (dc.js.inv.swm.ENABLE_RULE_SUCC), deletes (dc.js.inv.swm.DELETE_RULE_SUCC) or otherwise disables the
     * customer's rules; "success", or "failed" when they could not be changed.
     */
    public static String modifyRule(Long[] ruleIDs, String action, String userName, Long loginID, Long customerID) {
        try {
            Persistence persistence = SyMUtil.getPersistence();
            // The customer condition drops any of the given IDs that belong to another customer's
            // rules, so those rules are neither changed nor deleted.
            Criteria rules = new Criteria(Column.getColumn("InvFileScanRules", "RULE_ID"), ruleIDs, QueryConstants.IN).and(equal("InvFileScanRules", "CUSTOMER_ID", customerID));
            // The action is compared ignoring case, and any action other than the delete or enable
            // key disables the rules.
            if ("dc.js.inv.swm.DELETE_RULE_SUCC".equalsIgnoreCase(action)) {
                List<Long> ownRuleIDs = new ArrayList<>();
                // Only the IDs that pass the customer check are collected, so link and extension
                // rows are removed for those rules alone.
                Iterator ownRules = persistence.get("InvFileScanRules", rules).getRows("InvFileScanRules");
                while (ownRules.hasNext()) {
                    ownRuleIDs.add((Long) ((Row) ownRules.next()).get("RULE_ID"));
                }
                // When none of the IDs belong to the customer, the dependent deletes are skipped,
                // and the delete of the rules then matches nothing.
                if (!ownRuleIDs.isEmpty()) {
                    // Link rows and extension rows are deleted before the rules they point to.
                    persistence.delete(new Criteria(Column.getColumn("InvFileScanRulesToFileTypesRel", "RULE_ID"), ownRuleIDs.toArray(), QueryConstants.IN));
                    persistence.delete(new Criteria(Column.getColumn("InvFileScanRulesExtn", "RULE_ID"), ownRuleIDs.toArray(), QueryConstants.IN));
                }
                persistence.delete(rules);
            } else {
                DataObject dataObject = persistence.get("InvFileScanRules", rules);
                Iterator rows = dataObject.getRows("InvFileScanRules");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    // The flag is true only for the enable key; for example
                    // "DC.JS.INV.SWM.ENABLE_RULE_SUCC" enables, and any other string disables.
                    row.set("IS_RULE_ENABLED", "dc.js.inv.swm.ENABLE_RULE_SUCC".equalsIgnoreCase(action));
                    row.set("MODIFIED_BY", userName);
                    row.set("MODIFIED_TIME", System.currentTimeMillis());
                    dataObject.updateRow(row);
                }
                persistence.update(dataObject);
            }
            // The client file is regenerated after a delete as well as after an enable or disable.
            new InvFileScanUtil().generateFileScanRulesClientDataJSONFile(customerID);
            return "success";
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while changing the file scan rules of customer " + customerID, ex);
            return "failed";
        }
    }

    /** Ties each extension of the rule (of every rule of the customer when none is given) to its file type, adding the types not known yet. */
    public static void invFileExtentionRulepopulator(Long customerID, Long ruleID) throws Exception {
        Persistence persistence = SyMUtil.getPersistence();
        // With a rule ID, only that rule's extension rows are read; with none, the criteria is
        // built below from all of the customer's rules.
        Criteria criteria = ruleID != null ? equal("InvFileScanRulesExtn", "RULE_ID", ruleID) : null;
        if (ruleID == null) {
            List<Long> ruleIDs = new ArrayList<>();
            Iterator rows = persistence.get("InvFileScanRules", equal("InvFileScanRules", "CUSTOMER_ID", customerID)).getRows("InvFileScanRules");
            while (rows.hasNext()) {
                ruleIDs.add((Long) ((Row) rows.next()).get("RULE_ID"));
            }
            // A customer with no rules returns before any extension query.
            if (ruleIDs.isEmpty()) {
                return;
            }
            criteria = new Criteria(Column.getColumn("InvFileScanRulesExtn", "RULE_ID"), ruleIDs.toArray(), QueryConstants.IN);
        }
        Iterator extns = persistence.get("InvFileScanRulesExtn", criteria).getRows("InvFileScanRulesExtn");
        while (extns.hasNext()) {
            Row extn = (Row) extns.next();
            Long rule = (Long) extn.get("RULE_ID");
            // The rule's old links are cleared first, so an extension dropped from the list loses
            // its link.
            persistence.delete(equal("InvFileScanRulesToFileTypesRel", "RULE_ID", rule));
            DataObject relations = persistence.constructDataObject();
            // For example, "pdf, DOCX" gives links to the file types "pdf" and "docx".
            for (String extension : String.valueOf(extn.get("FILE_EXTENSION")).split(",")) {
                // Blank pieces, as in "pdf,,docx", are skipped.
                if (extension.trim().isEmpty()) {
                    continue;
                }
                Row relation = new Row("InvFileScanRulesToFileTypesRel");
                relation.set("RULE_ID", rule);
                relation.set("FILE_TYPE_ID", fileTypeID(extension.trim().toLowerCase()));
                relations.addRow(relation);
            }
            // Nothing is added when a rule's list has no usable extension.
            if (!relations.isEmpty()) {
                persistence.add(relations);
            }
        }
    }

    /**
     * Returns the ID of the file type whose extension matches exactly, adding the type first when
     * it is missing; callers pass trimmed, lower-case values.
     */
    private static Long fileTypeID(String extension) throws Exception {
        Persistence persistence = SyMUtil.getPersistence();
        DataObject type = persistence.get("InvFileTypes", equal("InvFileTypes", "FILE_EXTENSION", extension));
        if (type.isEmpty()) {
            Row row = new Row("InvFileTypes");
            row.set("FILE_EXTENSION", extension);
            type.addRow(row);
            type = persistence.add(type);
        }
        return (Long) type.getFirstValue("InvFileTypes", "FILE_TYPE_ID");
    }

    /** Extensions without dots or blanks, lower case, comma separated, each once. */
    static String normalize(String fileExtensions) {
        List<String> extensions = new ArrayList<>();
        // Every dot is removed, not only a leading one, so ".tar.gz" becomes "targz".
        for (String extension : String.valueOf(fileExtensions).replace(".", "").split(",")) {
            String value = extension.trim().toLowerCase();
            // The list keeps the first occurrence of each value in input order, so "Doc,PDF,doc"
            // gives "doc,pdf".
            if (!value.isEmpty() && !extensions.contains(value)) {
                extensions.add(value);
            }
        }
        // When no value is left, for example for " , .", the result is an empty string.
        return String.join(",", extensions);
    }
}
