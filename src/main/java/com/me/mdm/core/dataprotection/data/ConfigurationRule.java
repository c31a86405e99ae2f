package com.me.mdm.core.dataprotection.data;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * A rule made of settings of one configuration type (CorporateRule.CONFIG_TYPE); the subclasses add
 * the row of their settings.
 */
public abstract class ConfigurationRule extends EnterpriseRule {

    public int configType;

    protected ConfigurationRule(int ruleCategory, int configType) {
        super(ruleCategory);
        this.configType = configType;
    }

    protected ConfigurationRule(Row baseConfigRuleRow, int configType) {
        super(baseConfigRuleRow);
        this.configType = configType;
    }

    @Override
    public Row createRowAndUpdateDo(DataObject dataObject) throws DataAccessException {
        Row ruleRow = super.createRowAndUpdateDo(dataObject);
        ruleRow.set("CONFIG_TYPE", configType);
        return ruleRow;
    }
}
