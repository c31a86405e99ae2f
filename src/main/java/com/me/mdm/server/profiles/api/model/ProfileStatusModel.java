/*
 * Base status payload holding a profile type code, a profile count and a trash count, extended by
 * AppStatusModel. Every field is a boxed Integer under NON_NULL, so only the values a caller sets
 * appear in the JSON.
 */
package com.me.mdm.server.profiles.api.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.me.dmj.core.BaseAPIModel;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProfileStatusModel extends BaseAPIModel {
    private Integer profileType;
    private Integer trashProfileCount;
    private Integer profileCount;
  


    public Integer getProfileType() {
        return profileType;
    }

    public void setProfileType(Integer profileType) {
        this.profileType = profileType;
    }

    public Integer getTrashProfileCount() {
        return trashProfileCount;
    }

    public void setTrashProfileCount(Integer trashProfileCount) {
        this.trashProfileCount = trashProfileCount;
    }

    public Integer getProfileCount() {
        return profileCount;
    }

    public void setProfileCount(Integer profileCount) {
        this.profileCount = profileCount;
    }
}
