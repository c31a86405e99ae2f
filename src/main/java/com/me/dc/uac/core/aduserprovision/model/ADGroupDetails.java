/*
 * Holds one group's resource id together with the sets of member resource ids and member group
 * resource ids, filled through chained add calls that each return the same instance; equality and
 * hashing rest on the resource id alone.
 */
package com.me.dc.uac.core.aduserprovision.model;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class ADGroupDetails {
    private Long resId;
    /**
     * Both member sets stay null until the first add, so the getters return null, not an empty
     * set, for a group with no members of that kind.
     */
    private Set<Long> memberResIds;
    private Set<Long> memberGroupResIds;

    public ADGroupDetails(Long groupResId) {
        this.resId = groupResId;
    }

    public Long getResId() {
        return resId;
    }

    public ADGroupDetails setResId(Long resId) {
        this.resId = resId;
        return this;
    }

    public Set<Long> getMemberResIds() {
        return memberResIds;
    }

    public ADGroupDetails addMemberResIds(Long memberResId) {
        if (memberResIds == null) {
            memberResIds = new HashSet<>();
        }
        memberResIds.add(memberResId);
        return this;
    }

    public Set<Long> getMemberGroupResIds() {
        return memberGroupResIds;
    }

    public ADGroupDetails addMemberCgIds(Long memberCgResId) {
        if (memberGroupResIds == null) {
            memberGroupResIds = new HashSet<>();
        }
        memberGroupResIds.add(memberCgResId);
        return this;
    }

    @Override
    public boolean equals(Object object) {
        // Only resId is compared, so two groups with the same id but different members are equal,
        // and two with null ids are equal too.
        if (!(object instanceof ADGroupDetails)) return false;
        ADGroupDetails that = (ADGroupDetails) object;
        return Objects.equals(this.getResId(), that.getResId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getResId());
    }
}
