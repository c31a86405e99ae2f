/*
 * Wraps a list of integration models for the list endpoint.
 */
package com.me.ems.onpremise.apikeymgmt.api.v1.model;

import java.util.List;

public class IntegrationsListModel {
    private List<IntegrationModel> integrationProducts;

    public List<IntegrationModel> getIntegrationProducts() {
        return integrationProducts;
    }

    /**
     * The setter name differs from the getter's property name, "integrationProducts".
     */
    public void setIntegrationModels(List<IntegrationModel> integrationProducts) {
        this.integrationProducts = integrationProducts;
    }
}
