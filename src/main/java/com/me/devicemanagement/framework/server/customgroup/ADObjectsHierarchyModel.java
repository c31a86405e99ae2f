/*
 * Models one node of a directory-object hierarchy: its child nodes keyed by guid, a set of
 * ancestor nodes and a set of excluded guids. Adding a parent copies that parent's current
 * ancestors into this node, and addParentADObjectSafe also pushes the parent down through every
 * child. addExcludedGUIDsSet pushes new exclusions up through the known ancestors. The compare
 * methods diff child keys, excluded guids or parent guids against another node through
 * Operations.getDiff and return a value only when something was added or removed.
 */
package com.me.devicemanagement.framework.server.customgroup;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.json.JSONObject;

public class ADObjectsHierarchyModel {

    public static final Integer ADDED = 1; // an object is added
    public static final Integer REMOVED = 2; // an object is removed

    String guid;
    String name;
    String domainName;
    String resourceType;
    boolean isExcluded;
    Long cgResourceID;
    Boolean isCGCreated;
    Map<String, ADObjectsHierarchyModel> subADObjects; // keyed by child object guid

    /**
     * Holds direct parents plus the ancestors they had when they were added; being a HashSet of
     * nodes, membership relies on the equals and hashCode below.
     */
    Set<ADObjectsHierarchyModel> parentADObjects = new HashSet<>();

    /**
     * Guids excluded here, plus those added at descendants whose parent sets held this node at the
     * time.
     */
    Set<String> excludedGuids = new HashSet<>();

    public Long getCgResourceID() {
        return cgResourceID;
    }

    public ADObjectsHierarchyModel setCgResourceID(Long cgResourceID) {
        this.cgResourceID = cgResourceID;
        return this;
    }

    public Boolean getCGCreated() {
        return isCGCreated;
    }

    public ADObjectsHierarchyModel setCGCreated(Boolean CGCreated) {
        isCGCreated = CGCreated;
        return this;
    }

    public ADObjectsHierarchyModel(@NotNull String guid, @NotNull String name, @NotNull Map<String, ADObjectsHierarchyModel> subAdObjects, String domainName, @NotNull String resourceType) {
        this.guid = guid;
        this.name = name;
        this.resourceType = resourceType;
        this.subADObjects = subAdObjects;
        this.domainName = domainName;
    }

    public String getResourceType() {
        return resourceType;
    }

    public String getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    /**
     * Creates and stores an empty map on first use, so entries put into the returned map are kept
     * by this node.
     */
    public Map<String, ADObjectsHierarchyModel> getSubADObjects() {
        if (this.subADObjects == null) {
            this.subADObjects = new HashMap<>();
        }
        return this.subADObjects;
    }

    /**
     * Passing true keeps only excluded children and false only non-excluded ones; the result is a
     * new map, so editing it leaves this node unchanged.
     */
    public Map<String, ADObjectsHierarchyModel> getSubADObjects(boolean isExcludedDataNeeded) {
        Map<String, ADObjectsHierarchyModel> result = new HashMap<>();

        this.getSubADObjects()
                .forEach((k, v) -> {
                    if (v.isExcluded == isExcludedDataNeeded) {
                        result.put(k, v);
                    }
                });

        return result;
    }

    /**
     * Writes straight to the field, so the map must already exist, from the constructor or
     * getSubADObjects, and only the downward link is made: the child's parent set is not touched
     * here.
     */
    public ADObjectsHierarchyModel addSubAdObjects(ADObjectsHierarchyModel adObjectsHierarchyModel) {
        if (this == adObjectsHierarchyModel || this.getParentADObjects().contains(adObjectsHierarchyModel)) { // Cyclic dependency
            return this;
        }
        this.subADObjects.put(adObjectsHierarchyModel.getGuid(), adObjectsHierarchyModel);
        return this;
    }

    public ADObjectsHierarchyModel addParentADObjectSafe(ADObjectsHierarchyModel parentADObject) { // this method is good in single thread environment. Should use if there is a chance for cyclic dependency
        // The second check refuses a parent that already lists this node as an ancestor, since
        // linking it would close a loop.
        if (this.parentADObjects.contains(parentADObject) || parentADObject.parentADObjects.contains(this)) { // Cyclic dependency
            return this;
        }
        // the parent's own ancestors become ancestors of this object too
        this.parentADObjects.add(parentADObject);
        // Copies a snapshot: ancestors added to the parent later do not reach this node through
        // this call.
        this.parentADObjects.addAll(parentADObject.getParentADObjects());

        // Recurses into each child with the same parent, so the whole subtree gains it; a child
        // that already has it returns at the check above, ending that branch. Example: with child
        // C under B, B.addParentADObjectSafe(A) adds A to B, then to C.
        this.getSubADObjects()
                .forEach((k, v) -> v.addParentADObjectSafe(parentADObject));

        return this;
    }

    /**
     * Unlike the safe variant, there is no cycle check and children are not updated.
     */
    public ADObjectsHierarchyModel addParentADObject(ADObjectsHierarchyModel parentADObject) {
        if (this.parentADObjects.contains(parentADObject)) { // already added
            return this;
        }
        // the parent's own ancestors become ancestors of this object too
        this.parentADObjects.add(parentADObject);
        this.parentADObjects.addAll(parentADObject.getParentADObjects());
        return this;
    }

    /**
     * A fresh empty set comes back only after setParentADObjects(null); anything added to it is
     * lost.
     */
    public Set<ADObjectsHierarchyModel> getParentADObjects() {
        if (this.parentADObjects != null) {
            return this.parentADObjects;
        }
        return new HashSet<>();
    }

    public String getDomainName() {
        return this.domainName;
    }

    public ADObjectsHierarchyModel setDomainName(String domainName) {
        this.domainName = domainName;
        return this;
    }

    public ADObjectsHierarchyModel setGuid(String guid) {
        this.guid = guid;
        return this;
    }

    public ADObjectsHierarchyModel setName(String name) {
        this.name = name;
        return this;
    }

    public boolean isExcluded() {
        return this.isExcluded;
    }

    public ADObjectsHierarchyModel setExcluded(boolean excluded) {
        isExcluded = excluded;
        return this;
    }

    public ADObjectsHierarchyModel setSubADObjects(Map<String, ADObjectsHierarchyModel> subADObjects) {
        this.subADObjects = subADObjects;
        return this;
    }

    public ADObjectsHierarchyModel setParentADObjects(Set<ADObjectsHierarchyModel> parentADObjects) {
        this.parentADObjects = parentADObjects;
        return this;
    }

    public Set<String> getExcludedGuids() {
        return excludedGuids;
    }

    public ADObjectsHierarchyModel addExcludeGUID(String excludedGuid) {
        return this.addExcludedGUIDsSet(new HashSet<>(Collections.singletonList(excludedGuid)));
    }

    public ADObjectsHierarchyModel addExcludedGUIDsSet(Set<String> excludedGuids) {
        if (this.excludedGuids == null) {
            this.excludedGuids = new HashSet<>();
        }

        // Returning when nothing is new also ends the upward recursion, so propagation stops at an
        // ancestor that already holds every guid. Example: C adds X, then its parent B adds X and
        // calls its own parents, until a node that has X already.
        if (this.getExcludedGuids().containsAll(excludedGuids)) {
            return this;
        }
        this.excludedGuids.addAll(excludedGuids);

        // Only ancestors already in the parent set at this moment receive the guids.
        for (ADObjectsHierarchyModel parentADObject : this.getParentADObjects()) {
            parentADObject.addExcludedGUIDsSet(excludedGuids);
        }
        return this;
    }

    /**
     * Removal affects this node only and, unlike adding, is not passed on to parents.
     */
    public ADObjectsHierarchyModel removeExcludeGuids(String excludedGuid) {
        if (excludedGuids == null) {
            this.excludedGuids = new HashSet<>();
            return this;
        }
        this.excludedGuids.remove(excludedGuid);
        return this;
    }

    @Override
    public boolean equals(Object compareObj) {
        if (!(compareObj instanceof ADObjectsHierarchyModel)) {
            return false;
        }
        ADObjectsHierarchyModel obj = (ADObjectsHierarchyModel) compareObj;
        if (!Objects.equals(this.getDomainName(), obj.getDomainName())) {
            return false;
        }
        if (!Objects.equals(this.getGuid(), obj.getGuid())) {
            return false;
        }

        // Compare only the non-excluded children.
        Map<String, ADObjectsHierarchyModel> thisSubAdObjects = this.getSubADObjects(false);
        Map<String, ADObjectsHierarchyModel> objSubAdObjects = obj.getSubADObjects(false);
        return thisSubAdObjects.size() == objSubAdObjects.size()
                && thisSubAdObjects.keySet().containsAll(objSubAdObjects.keySet());
    }

    @Override
    public int hashCode() {
        // Uses only fields that equals also requires to match, so equal nodes always get equal
        // hashes.
        return Objects.hash(this.getDomainName(), this.getGuid());
    }

    public Optional<Operations<String>> compareSubADObjects(Object compareObj) {
        if (!(compareObj instanceof ADObjectsHierarchyModel)) {
            return Optional.empty();
        }
        ADObjectsHierarchyModel obj = (ADObjectsHierarchyModel) compareObj;
        // makes sure both child maps are initialized before comparing their keys
        this.getSubADObjects(false);
        obj.getSubADObjects(false);
        // The diff covers every child key, excluded children included, because the filtered maps
        // made above are discarded.
        Operations<String> diff = Operations.getDiff(this.subADObjects.keySet(), obj.subADObjects.keySet());
        // An empty Optional means no change, so callers only need to handle the present case.
        if (!diff.getOperation(ADDED).isPresent()
                && !diff.getOperation(REMOVED).isPresent()) {
            return Optional.empty();
        }
        return Optional.of(diff);
    }

    public Optional<Operations<String>> compareExcludes(Object compareObj) {
        if (!(compareObj instanceof ADObjectsHierarchyModel)) {
            return Optional.empty();
        }
        ADObjectsHierarchyModel obj = (ADObjectsHierarchyModel) compareObj;
        Operations<String> diff = Operations.getDiff(this.getExcludedGuids(), obj.getExcludedGuids());
        if (!diff.getOperation(ADDED).isPresent()
                && !diff.getOperation(REMOVED).isPresent()) {
            return Optional.empty();
        }

        return Optional.of(diff);
    }

    public Optional<Operations<String>> compareParentADObjects(Object compareObj) {
        if (!(compareObj instanceof ADObjectsHierarchyModel)) {
            return Optional.empty();
        }
        ADObjectsHierarchyModel obj = (ADObjectsHierarchyModel) compareObj;
        // Parents are reduced to guids, so two parents from different domains with the same guid
        // count once.
        Set<String> thisParentAdObjectsGuid = new HashSet<>();
        this.getParentADObjects()
                .forEach(adObj -> {
                    thisParentAdObjectsGuid.add(adObj.getGuid());
                });

        Set<String> objParentAdObjectsGuid = new HashSet<>();
        obj.getParentADObjects()
                .forEach(adObj -> {
                    objParentAdObjectsGuid.add(adObj.getGuid());
                });

        Operations<String> diff = Operations.getDiff(thisParentAdObjectsGuid, objParentAdObjectsGuid);
        if (!diff.getOperation(ADDED).isPresent()
                && !diff.getOperation(REMOVED).isPresent()) {
            return Optional.empty();
        }

        return Optional.of(diff);
    }

    @Override
    public String toString() {
        Map<String, Object> result = new HashMap<>();
        result.put("guid", this.guid);
        result.put("name", this.name);
        result.put("domainName", this.domainName);
        result.put("isExcluded", this.isExcluded);
        result.put("cgResourceID", this.cgResourceID);
        result.put("isCGCreated", this.isCGCreated);
        result.put("subADObjects", this.subADObjects.keySet());
        // Parent guids are joined with "-" in HashSet iteration order, which is not fixed, so two
        // equal nodes may print differently.
        result.put("parentADObjects", this.parentADObjects.stream().map(n -> n.getGuid()).collect(Collectors.joining("-")));
        result.put("excludedGuids", this.excludedGuids);
        return new JSONObject(result).toString();
    }
}
