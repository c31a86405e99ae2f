package com.me.mdm.core.dataprotection.data;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * A network resource of the enterprise (EnterpriseNetworkLimit: VALUE and RULE_TYPE, 1 primary
 * domain, 2 other domain, 3 protected domain, 4 cloud resource, 5 IP range, 6 internal proxy,
 * 7 proxy, 8 neutral resource).
 */
public class NetworkRule extends EnterpriseRule {

    public String value;

    public int ruleType;

    public NetworkRule(String value, int ruleType) {
        super(NETWORK_RULE);
        this.value = value;
        this.ruleType = ruleType;
    }

    public NetworkRule(Row baseRuleRow, Row networkRow) {
        super(baseRuleRow);
        this.value = (String) networkRow.get("VALUE");
        this.ruleType = ((Number) networkRow.get("RULE_TYPE")).intValue();
    }

    @Override
    public Row createRowAndUpdateDo(DataObject dataObject) throws DataAccessException {
        Row ruleRow = super.createRowAndUpdateDo(dataObject);
        Row networkRow = new Row("EnterpriseNetworkLimit");
        networkRow.set("RULE_ID", ruleRow.get("RULE_ID"));
        networkRow.set("RULE_TYPE", ruleType);
        networkRow.set("VALUE", value);
        dataObject.addRow(networkRow);
        return ruleRow;
    }
}
