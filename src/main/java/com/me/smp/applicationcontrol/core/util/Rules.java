package com.me.smp.applicationcontrol.core.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The kinds of application control rules. Each rule of a kind is one row of its rule table, keyed by
 * APP_RULE_ID (ACPApplicationRules), whose rule column points at the kind's repository table; a
 * repository entry a technician added is a RepoToCustomRulesRel row of the kind's type. Store app
 * rules name the app themselves and have no repository.
 */
public enum Rules {
    PRODUCT(1, "ACPProductRules", "PRODUCT_VENDOR_ID", "ACPProductVendorRel", "PRODUCT_VENDOR_ID", true),
    FILE_HASH(2, "ACPFileHashRules", "FILE_HASH_ID", "ACPFileHashDetails", "FILE_HASH_ID", true),
    EXECUTABLE(3, "ACPExecutableRuleList", "EXECUTABLE_ID", "ACPExecutableDetails", "EXECUTABLE_ID", true),
    STORE_APP(4, "StoreAppRuleList", null, null, null, false);

    private final Integer ruleType;
    private final String ruleTable;
    private final String ruleColumn;
    private final String repoTable;
    private final String repoColumn;
    private final boolean repoAvail;

    Rules(Integer ruleType, String ruleTable, String ruleColumn, String repoTable, String repoColumn, boolean repoAvail) {
        this.ruleType = ruleType;
        this.ruleTable = ruleTable;
        this.ruleColumn = ruleColumn;
        this.repoTable = repoTable;
        this.repoColumn = repoColumn;
        this.repoAvail = repoAvail;
    }


    public Integer getRuleType() {
        return ruleType;
    }

    public String getRuleTable() {
        return ruleTable;
    }

    public String getRuleColumn() {
        return ruleColumn;
    }

    public String getRepoTable() {
        return repoTable;
    }

    public String getRepoColumn() {
        return repoColumn;
    }

    public boolean getRepoAvail() {
        return repoAvail;
    }

    /** The rule tables of every kind. */
    public static List<String> getRuleTables() {
        List<String> tables = new ArrayList<>();
        for (Rules rule : values()) {
            tables.add(rule.ruleTable);
        }
        return tables;
    }

    /** The kind of the given type (RepoToCustomRulesRel.REPO_TYPE, ACPApplicationRules.RULE_TYPE); null for an unknown type. */
    public static Rules getRulesByRuleType(Integer ruleType) {
        for (Rules rule : values()) {
            if (rule.ruleType.equals(ruleType)) {
                return rule;
            }
        }
        return null;
    }
}
