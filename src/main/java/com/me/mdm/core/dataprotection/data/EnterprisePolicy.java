/*
 * Holds one data protection policy in memory and moves it to and from the database. The loading
 * constructor reads the policy row, then its rule links, then each rule's base row and its
 * kind-specific row, building the rules list. createAndPersistPolicy goes the other way, adding
 * the policy, each rule's rows and the links in a single DataObject. The public fields are the
 * shared state: callers fill them before persisting, or read them, after checking error, once
 * loaded.
 */
package com.me.mdm.core.dataprotection.data;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.mdm.core.dataprotection.windows.WindowsAppGuardRule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A data protection policy of a customer (CorporatePolicy) and its rules (RuleToPolicy to
 * CorporateRule and the rule kinds' tables).
 */
public class EnterprisePolicy {

    private static final Logger LOGGER = Logger.getLogger("MDMConfigLogger");

    /** error of a policy that is not the customer's or not there. */
    public static final int POLICY_NOT_FOUND = 1;

    /**
     * Null until loaded or persisted; createAndPersistPolicy sets it from the DataObject the add
     * returns.
     */
    public Long policyID;
    public String policyName;
    public String policyDescription;
    public Long customerID;
    public Long createdBy;
    public Long lastModifiedBy;
    public Long createdTime;
    /**
     * Filled by the loading constructor in the order the RuleToPolicy rows are read; rules with no
     * base row or no row of a known kind are left out.
     */
    public List<EnterpriseRule> rules = new ArrayList<EnterpriseRule>();

    /** 0 when the policy was loaded; POLICY_NOT_FOUND when it is not the customer's or not there. */
    public int error = 0;

    /**
     * Leaves every field unset except rules and error, for a policy that createAndPersistPolicy
     * will add.
     */
    public EnterprisePolicy() {
    }

    /** Loads the customer's policy and its rules; see error. */
    public EnterprisePolicy(Long policyID, Long customerID) throws Exception {
        this.policyID = policyID;
        this.customerID = customerID;
        // Matching on the customer id as well means another customer's policy id loads as
        // POLICY_NOT_FOUND rather than returning its data.
        Criteria policyCri = new Criteria(Column.getColumn("CorporatePolicy", "POLICY_ID"), policyID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("CorporatePolicy", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        DataObject policyDO = MDMUtil.getPersistence().get("CorporatePolicy", policyCri);
        if (policyDO.isEmpty()) {
            this.error = POLICY_NOT_FOUND;
            // Returns with only the two ids set and rules empty; no exception is thrown, so
            // callers must check error.
            return;
        }
        Row policyRow = policyDO.getFirstRow("CorporatePolicy");
        this.policyName = (String) policyRow.get("POLICY_NAME");
        this.policyDescription = (String) policyRow.get("POLICY_DESCRIPTION");
        this.createdBy = (Long) policyRow.get("CREATED_BY");
        this.lastModifiedBy = (Long) policyRow.get("LAST_MODIFIED_BY");
        this.createdTime = (Long) policyRow.get("CREATED_TIME");

        DataObject linkDO = MDMUtil.getPersistence().get("RuleToPolicy", new Criteria(Column.getColumn("RuleToPolicy", "POLICY_ID"), policyID, QueryConstants.EQUAL));
        List<Long> ruleIds = new ArrayList<Long>();
        for (Iterator iterator = linkDO.getRows("RuleToPolicy"); iterator.hasNext(); ) {
            ruleIds.add((Long) ((Row) iterator.next()).get("RULE_ID"));
        }
        // A policy with no links stops here with an empty list, before any IN criteria is built on
        // an empty array.
        if (ruleIds.isEmpty()) {
            return;
        }
        Criteria ruleCri = new Criteria(Column.getColumn("CorporateRule", "RULE_ID"), ruleIds.toArray(), QueryConstants.IN);
        DataObject ruleDO = MDMUtil.getPersistence().get("CorporateRule", ruleCri);
        // Each kind table is read once for all rule ids, then searched in memory per rule below,
        // rather than queried once per rule.
        DataObject networkDO = MDMUtil.getPersistence().get("EnterpriseNetworkLimit", new Criteria(Column.getColumn("EnterpriseNetworkLimit", "RULE_ID"), ruleIds.toArray(), QueryConstants.IN));
        DataObject appDO = MDMUtil.getPersistence().get("EnterpriseAppRule", new Criteria(Column.getColumn("EnterpriseAppRule", "RULE_ID"), ruleIds.toArray(), QueryConstants.IN));
        DataObject appGuardDO = MDMUtil.getPersistence().get("WindowsAppGuardConfig", new Criteria(Column.getColumn("WindowsAppGuardConfig", "RULE_ID"), ruleIds.toArray(), QueryConstants.IN));
        for (Long ruleId : ruleIds) {
            Row baseRow = ruleDO.getRow("CorporateRule", new Criteria(Column.getColumn("CorporateRule", "RULE_ID"), ruleId, QueryConstants.EQUAL));
            if (baseRow == null) {
                continue;
            }
            Criteria idCri = new Criteria(Column.getColumn("EnterpriseNetworkLimit", "RULE_ID"), ruleId, QueryConstants.EQUAL);
            Row networkRow = networkDO.getRow("EnterpriseNetworkLimit", idCri);
            Row appRow = appDO.getRow("EnterpriseAppRule", new Criteria(Column.getColumn("EnterpriseAppRule", "RULE_ID"), ruleId, QueryConstants.EQUAL));
            Row appGuardRow = appGuardDO.getRow("WindowsAppGuardConfig", new Criteria(Column.getColumn("WindowsAppGuardConfig", "RULE_ID"), ruleId, QueryConstants.EQUAL));
            // Kinds are tried in a fixed order and only the first match is kept: a rule with a
            // network row becomes a NetworkRule even if it also has an app or App Guard row.
            if (networkRow != null) {
                rules.add(new NetworkRule(baseRow, networkRow));
            } else if (appRow != null) {
                rules.add(new AppRule(baseRow, appRow));
            } else if (appGuardRow != null) {
                rules.add(new WindowsAppGuardRule(baseRow, appGuardRow));
            } else {
                LOGGER.log(Level.INFO, "Rule {0} of policy {1} has no settings of a known kind", new Object[]{ruleId, policyID});
            }
        }
    }

    /** Writes the policy, its rules and their links in one go, and sets policyID. */
    public void createAndPersistPolicy() throws Exception {
        DataObject dataObject = MDMUtil.getPersistence().constructDataObject();
        Row policyRow = new Row("CorporatePolicy");
        policyRow.set("POLICY_NAME", policyName);
        policyRow.set("POLICY_DESCRIPTION", policyDescription);
        policyRow.set("CUSTOMER_ID", customerID);
        policyRow.set("CREATED_BY", createdBy);
        policyRow.set("LAST_MODIFIED_BY", lastModifiedBy);
        policyRow.set("CREATED_TIME", createdTime);
        // A new policy's last-modified time starts equal to its creation time.
        policyRow.set("LAST_MODIFIED_TIME", createdTime);
        dataObject.addRow(policyRow);
        for (EnterpriseRule rule : rules) {
            Row ruleRow = rule.createRowAndUpdateDo(dataObject);
            Row link = new Row("RuleToPolicy");
            // The link takes its ids from rows not yet written, so it depends on the policy, rule
            // and link rows all going in through the single add below.
            link.set("POLICY_ID", policyRow.get("POLICY_ID"));
            link.set("RULE_ID", ruleRow.get("RULE_ID"));
            dataObject.addRow(link);
        }
        // One add writes every row together; policyID is then read back from the DataObject the
        // add returns.
        dataObject = MDMUtil.getPersistence().add(dataObject);
        this.policyID = (Long) dataObject.getFirstValue("CorporatePolicy", "POLICY_ID");
        LOGGER.log(Level.INFO, "Data protection policy {0} ({1}) added with {2} rules", new Object[]{policyID, policyName, rules.size()});
    }
}
