/*
 * Holds four action flags that Jackson writes under the names modify, regenerate, inActive and
 * delete.
 */
package com.me.ems.onpremise.apikeymgmt.api.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ApiKeyActionsModel {

    @JsonProperty("modify")
    private boolean modify;
    @JsonProperty("regenerate")
    private boolean regenerate;
    @JsonProperty("inActive")
    private boolean inActive;
    @JsonProperty("delete")
    private boolean delete;

    /**
     * This is the only constructor, and it takes all four flags in a fixed order. Without a no-arg
     * constructor or a creator annotation, Jackson cannot build this class from JSON.
     */
    public ApiKeyActionsModel(boolean modify, boolean regenerate, boolean inActive, boolean delete) {
        this.modify = modify;
        this.regenerate = regenerate;
        this.inActive = inActive;
        this.delete = delete;
    }

    public boolean isModify() {
        return modify;
    }

    public void setModify(boolean modify) {
        this.modify = modify;
    }

    public boolean isRegenerate() {
        return regenerate;
    }

    public void setRegenerate(boolean regenerate) {
        this.regenerate = regenerate;
    }

    public boolean isInActive() {
        return inActive;
    }

    public void setInActive(boolean inActive) {
        this.inActive = inActive;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }
}
