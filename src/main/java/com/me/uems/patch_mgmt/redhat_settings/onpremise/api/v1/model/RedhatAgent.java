/*
 * Immutable agent identified by resource id, which also carries an edition, a name and a liveness
 * flag. Equality and hashing use only the resource id, so agents built with either factory match
 * in sets and maps when their ids are the same, whatever their other fields hold.
 */
package com.me.uems.patch_mgmt.redhat_settings.onpremise.api.v1.model;

import java.util.Objects;

public class RedhatAgent {
    private final String edition;
    private final Long resourceId;
    private final String resourceName;
    private final boolean isLive;

    private RedhatAgent(String edition, Long resourceId, String resourceName, boolean isLive) {
        this.edition = edition;
        this.resourceId = resourceId;
        this.resourceName = resourceName;
        this.isLive = isLive;
    }

    public static RedhatAgent of(String edition, Long resourceId, String resourceName, boolean isLive) {
        return new RedhatAgent(edition, resourceId, resourceName, isLive);
    }

    /**
     * Short form for when only the edition and id are known: the name is null and isLive is false.
     */
    public static RedhatAgent of(String edition, Long resourceId) {
        return new RedhatAgent(edition, resourceId, null, false);
    }


    public String getEdition() {
        return edition;
    }

    public Long getResourceId() {
        return resourceId;
    }

    public String getResourceName() {
        return resourceName;
    }

    public boolean isLive() {
        return isLive;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RedhatAgent that = (RedhatAgent) o;
        // Ignores edition, name and isLive, and two null resource ids compare equal.
        return Objects.equals(resourceId, that.resourceId);
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, which keeps the two consistent.
        return Objects.hash(resourceId);
    }

    @Override
    public String toString() {
        return "RedhatAgent{" +
                "edition='" + edition + '\'' +
                ", resourceId=" + resourceId +
                ", resourceName='" + resourceName + '\'' +
                ", isLive=" + isLive +
                '}';
    }
}
