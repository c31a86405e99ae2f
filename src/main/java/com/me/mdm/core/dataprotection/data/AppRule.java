/*
 * Holds one app rule of a data protection policy. It is built either from values or from a
 * CorporateRule row plus its EnterpriseAppRule row, and it writes itself back as both rows.
 */
package com.me.mdm.core.dataprotection.data;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * An app the policy allows or not (EnterpriseAppRule: APP_IDENTIFIER, APP_TYPE, IS_ALLOWED).
 */
public class AppRule extends EnterpriseRule {

    public String appIdentifier;

    public Integer appType;

    public Boolean isAllowed;

    public AppRule(String appIdentifier, Integer appType, Boolean isAllowed) {
        super(APP_RULE);
        this.appIdentifier = appIdentifier;
        this.appType = appType;
        this.isAllowed = isAllowed;
    }

    public AppRule(Row baseRuleRow, Row appRow) {
        super(baseRuleRow);
        this.appIdentifier = (String) appRow.get("APP_IDENTIFIER");
        // APP_TYPE is read as a Number and narrowed to int, so any numeric column type is
        // accepted; a null value stays null.
        this.appType = appRow.get("APP_TYPE") == null ? null : ((Number) appRow.get("APP_TYPE")).intValue();
        this.isAllowed = (Boolean) appRow.get("IS_ALLOWED");
    }

    @Override
    public Row createRowAndUpdateDo(DataObject dataObject) throws DataAccessException {
        // The base rule row is created first so that its RULE_ID can be copied into the app row.
        // The base row, not the app row, is returned, and callers link the rule by that row.
        Row ruleRow = super.createRowAndUpdateDo(dataObject);
        Row appRow = new Row("EnterpriseAppRule");
        appRow.set("RULE_ID", ruleRow.get("RULE_ID"));
        appRow.set("APP_IDENTIFIER", appIdentifier);
        appRow.set("APP_TYPE", appType);
        appRow.set("IS_ALLOWED", isAllowed);
        dataObject.addRow(appRow);
        return ruleRow;
    }
}
