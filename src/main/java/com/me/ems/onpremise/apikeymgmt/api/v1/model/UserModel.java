/*
 * Holds a user's id, login id and name, omitting nulls from JSON. It is filled by its setters, by
 * the three-value constructor or from a persistence Row.
 */
package com.me.ems.onpremise.apikeymgmt.api.v1.model;

import com.adventnet.persistence.Row;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserModel {

    private Long userId;
    private Long loginId;
    private String name;

    public UserModel() {}

    public UserModel(Long userId, Long loginId, String name) {
        this.userId = userId;
        this.loginId = loginId;
        this.name = name;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getLoginId() {
        return loginId;
    }

    public void setLoginId(Long loginId) {
        this.loginId = loginId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Table names are compared case-insensitively. AaaLogin rows supply USER_ID, NAME and
     * LOGIN_ID, while any other table supplies USER_ID and FIRST_NAME and leaves loginId null.
     * Each value must hold a Long or String as cast, or the cast throws.
     */
    public UserModel(Row userRow) {
        if(userRow.getTableName().equalsIgnoreCase("AaaLogin")) {
            this.userId = userRow.get("USER_ID") != null ? (Long) userRow.get("USER_ID")  : null;
            this.name =  userRow.get("NAME") != null ? (String) userRow.get("NAME") : null;
            this.loginId =  userRow.get("LOGIN_ID") != null ?(Long) userRow.get("LOGIN_ID") : null;
        }else{
            this.userId = userRow.get("USER_ID") != null ? (Long) userRow.get("USER_ID") : null;
            this.name = userRow.get("FIRST_NAME") != null ? (String) userRow.get("FIRST_NAME") : null;
        }
    }
}
