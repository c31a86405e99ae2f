package com.me.smp.applicationcontrol.api.v1.model;

/**
 * An application control rule's repository entry, as AppRepoPopulationService gives it: its details
 * as JSON text.
 */
public class AppRuleBean {

    private final String ruleDetails;

    public AppRuleBean(String ruleDetails) {
        this.ruleDetails = ruleDetails;
    }

    /** The entry's details: productVendorID, productID, vendorID, productName, vendorName. */
    public String getRuleDetails() {
        return ruleDetails;
    }
}
