/*
 * Carries a list of package IDs and one template ID as a plain bean with no defaults, so Jackson
 * leaves either field out of the JSON while it is null.
 */
package com.me.dc.softwaredeployment.api.v1.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class SWPrePostInfoTemplate {

    private ArrayList<String> packageID;

    private String templateID;


    public ArrayList<String> getPackageID() {
        return packageID;
    }

    public void setPackageID(ArrayList<String> packageID) {
        this.packageID = packageID;
    }

    public String getTemplateID() {
        return templateID;
    }

    public void setTemplateID(String templateID) {
        this.templateID = templateID;
    }
}
