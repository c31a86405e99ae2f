package com.me.mdm.core.dataprotection.data;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * One rule of a data protection policy (EnterprisePolicy). Every rule has a CorporateRule row
 * (RULE_ID, RULE_CATEGORY: 1 network, 2 app, 3 kiosk lockdown, 4 app guard; CONFIG_TYPE of a
 * configuration rule) that RuleToPolicy ties to its policy; the kinds keep their settings in their
 * own tables keyed by RULE_ID.
 */
public abstract class EnterpriseRule {

    public static final int NETWORK_RULE = 1;
    public static final int APP_RULE = 2;

    public Long ruleID;

    public int ruleCategory;

    protected EnterpriseRule(int ruleCategory) {
        this.ruleCategory = ruleCategory;
    }

    protected EnterpriseRule(Row baseRuleRow) {
        this.ruleID = (Long) baseRuleRow.get("RULE_ID");
        this.ruleCategory = ((Number) baseRuleRow.get("RULE_CATEGORY")).intValue();
    }

    /** Adds the rule's rows to the data object and gives the row that carries its RULE_ID. */
    public Row createRowAndUpdateDo(DataObject dataObject) throws DataAccessException {
        Row row = new Row("CorporateRule");
        row.set("RULE_CATEGORY", ruleCategory);
        dataObject.addRow(row);
        return row;
    }
}
