/*
 * A JSON model of a console user: Jackson writes userId as user_id and name as user_name, and the
 * class-level NON_NULL rule leaves out either key while its value is null.
 */
package com.me.mdm.server.user.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A console user as an MDM answer names one: the user's id and name.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class User {

    @JsonProperty("user_id")
    private Long userId;

    @JsonProperty("user_name")
    private String name;

    public User() {
    }

    /**
     * Sets only the id, so the name stays null until setName and is left out of the JSON.
     */
    public User(Long userId) {
        this.userId = userId;
    }

    public Long getUserId() {
        return this.userId;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "User{userId=" + this.userId + ", name=" + this.name + "}";
    }
}
