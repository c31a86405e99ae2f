/*
 * Holds the four flags of one scope and gives value equality over all six fields, so a Set of
 * these drops only exact duplicates.
 */
package com.me.akm.onpremise.model;

import java.util.Objects;

/**
 * What an API key may do within one scope: read, create, update, delete (false unless set).
 */
public class AKMPermissionModel {

    private Long scopeId;
    private String scopeName;
    /**
     * Each flag starts as false, but the setters accept null, and the matching is method then
     * returns null, which throws when unboxed into a boolean.
     */
    private Boolean read = false;
    private Boolean create = false;
    private Boolean update = false;
    private Boolean delete = false;

    public Long getScopeId() {
        return scopeId;
    }

    public void setScopeId(Long scopeId) {
        this.scopeId = scopeId;
    }

    public String getScopeName() {
        return scopeName;
    }

    public void setScopeName(String scopeName) {
        this.scopeName = scopeName;
    }

    public Boolean isRead() {
        return read;
    }

    public void setRead(Boolean read) {
        this.read = read;
    }

    public Boolean isCreate() {
        return create;
    }

    public void setCreate(Boolean create) {
        this.create = create;
    }

    public Boolean isUpdate() {
        return update;
    }

    public void setUpdate(Boolean update) {
        this.update = update;
    }

    public Boolean isDelete() {
        return delete;
    }

    public void setDelete(Boolean delete) {
        this.delete = delete;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses instanceof rather than a class comparison, so a subclass instance with the same six
        // values also counts as equal.
        if (!(o instanceof AKMPermissionModel)) {
            return false;
        }
        AKMPermissionModel that = (AKMPermissionModel) o;
        return Objects.equals(scopeId, that.scopeId) && Objects.equals(scopeName, that.scopeName) && Objects.equals(read, that.read)
                && Objects.equals(create, that.create) && Objects.equals(update, that.update) && Objects.equals(delete, that.delete);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal objects hash alike; changing a
        // flag after the object is in a hash set moves its hash and set lookups then miss it.
        return Objects.hash(scopeId, scopeName, read, create, update, delete);
    }
}
