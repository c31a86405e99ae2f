/*
 * Base type for a scope attached to a group: a type code, a name, a list of values kept as
 * strings, and an optional group ID. Subclasses supply the persistence steps (load, add, update,
 * remove, and build from a details map). This class supplies value conversions, equality and the
 * compare used by ADUserSecGroupSettings.compare. Values are stored as strings but compared as
 * longs, so comparison and the long getters need every value to parse as a long.
 */
package com.me.ems.framework.uac.aduserprovision.model;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class Scope {

    public static final String CLASS_NAME = "Scope";
    public static final Logger LOGGER = Logger.getLogger("UserManagementLogger");

    /**
     * Marks a scope type that was never set; the no-argument constructor leaves scopeType at this
     * value.
     */
    public static final int UNDEFINED = -1;

    private int scopeType = UNDEFINED;
    private String scopeName;
    private List<String> values;

    //optional
    private Long groupId = null;

    protected Scope() {
    }

    /**
     * Copies values into a fresh list through convertToStringList, so later changes to the
     * caller's list do not reach this scope; the log shows a values size of -1 when the list is
     * null.
     */
    protected Scope(int scopeType, String scopeName, Long groupId, List<String> values) {
        this.scopeType = scopeType;
        this.scopeName = scopeName;
        this.groupId = groupId;
        this.values = convertToStringList(values);
        LOGGER.log(Level.INFO, "New Scope constructed Type:{0}, Name:{1}, GroupID:{2} , valuesSize:{3}", new Object[]{scopeType, scopeName, groupId, values == null ? -1 : values.size()});
    }

    /**
     * Same as the four-argument constructor but leaves groupId null.
     */
    protected Scope(int scopeType, String scopeName, List<String> values) {
        this.scopeType = scopeType;
        this.scopeName = scopeName;
        this.values = convertToStringList(values);
        LOGGER.log(Level.INFO, "New Scope constructed Type:{0}, Name:{1}, valuesSize:{2}", new Object[]{scopeType, scopeName, values == null ? -1 : values.size()});
    }

    /**
     * Each element goes through String.valueOf, so a null element becomes the text "null"; null or
     * empty input yields a new empty list.
     */
    public static List<String> convertToStringList(List<String> list) {
        if (list == null || list.isEmpty()) {
            return new ArrayList<>();
        }
        List<String> result = new ArrayList<>();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            result.add(String.valueOf(it.next()));
        }
        return result;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    /**
     * The base version puts only type, name and values into the map and ignores scopeResultType;
     * subclasses can override it.
     */
    public Map<String, Object> getScopeDetailsMap(final int scopeResultType) throws DataAccessException {
        Map<String, Object> result = new HashMap<>();
        result.put("scopeType", getScopeType());
        result.put("scopeName", getScopeName());
        result.put("values", getValues());
        return result;
    }

    public abstract Optional<Scope> getScope(Long groupId) throws DataAccessException;

    public abstract void addScopeValues(Long groupId, DataObject dataObject) throws DataAccessException;

    public abstract void updateScopeValues(Long groupId, Optional<Scope> scopeOptional, DataObject dataObject) throws DataAccessException;

    public abstract void removeScope() throws DataAccessException;

    public abstract void removeScope(Long groupId) throws DataAccessException;

    public abstract Optional<Scope> constructData(Map<String, Object> detailsMap);

    public int getScopeType() {
        return scopeType;
    }

    public String getScopeName() {
        return scopeName;
    }

    public boolean hasValues() {
        return values != null && !values.isEmpty();
    }

    /**
     * Returns the stored list itself when present, so the caller's changes alter this scope; only
     * the null case gets a new empty list.
     */
    public List<String> getValues() {
        if (values == null) {
            return new ArrayList<>();
        }
        return values;
    }

    public Set<String> getValuesSet() {
        if (values == null) {
            return new HashSet<>();
        }
        return new HashSet<>(values);
    }

    /**
     * Each value goes through Long.parseLong, so a non-numeric string throws
     * NumberFormatException, and duplicates collapse, e.g. ["3","3","5"] gives {3, 5}.
     */
    public Set<Long> getLongValuesSet() {
        if (values == null) {
            return new HashSet<>();
        }
        Set<Long> result = new HashSet<>();
        for (String value : values) {
            result.add(Long.parseLong(value));
        }
        return result;
    }

    public List<Long> getLongValuesList() {
        if (values == null) {
            return new ArrayList<>();
        }
        List<Long> result = new ArrayList<>();
        for (String value : values) {
            result.add(Long.parseLong(value));
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Scope)) {
            return false;
        }
        Scope s1 = (Scope) obj;
        // Requires the same group ID (two nulls count as equal), the same type and the same set of
        // long values; the name is not compared.
        return Objects.equals(getGroupId(), s1.getGroupId()) && getScopeType() == s1.getScopeType() && compareSet(getLongValuesSet(), s1.getLongValuesSet());
    }

    /**
     * Unlike equals, ignores group ID and name; returns 0 when type and value sets match and 1
     * otherwise, e.g. values ["3","3","5"] and ["5","3"] both reduce to {3, 5} and give 0.
     */
    public int compare(Scope s1) {
        if (getScopeType() != s1.getScopeType()) {
            return 1;
        }
        Set<Long> s1LongValues = s1.getLongValuesSet();
        Set<Long> thisLongValues = getLongValuesSet();
        if (s1LongValues.size() != thisLongValues.size()) {
            return 1;
        }
        for (Long s1Value : s1.getLongValuesSet()) {
            if (!thisLongValues.contains(s1Value)) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Identical references, including two nulls, count as equal; otherwise sizes must match and
     * every element of s1 must be in s2.
     */
    public boolean compareSet(Set<Long> s1, Set<Long> s2) {
        if (s1 == s2) {
            return true;
        }
        if (s1 == null || s2 == null || s1.size() != s2.size()) {
            return false;
        }
        for (Long l : s1) {
            if (!s2.contains(l)) {
                return false;
            }
        }
        return true;
    }

    public void logScope(String logPrepend) throws DataAccessException {
        if (logPrepend == null) {
            LOGGER.log(Level.INFO, "ScopeDetails :{0}", getScopeDetailsMap(GroupActions.ADD_OR_MODIFY));
        } else {
            LOGGER.log(Level.INFO, "{0} ScopeDetails :{1}", new Object[]{logPrepend, getScopeDetailsMap(GroupActions.ADD_OR_MODIFY)});
        }
    }

    /**
     * Result-type codes passed as scopeResultType; ADUserSecGroupSettings.toMap returns roleID as
     * a Long only for CLOUD, uses GET_API as its default and uses ADD_OR_MODIFY when logging.
     */
    public static class GroupActions {

        public static final int CLOUD = 0;
        public static final int STANDALONE_SERVER = 1;
        public static final int SUMMARY_SERVER = 2;
        public static final int PROBE_SERVER = 3;
        public static final int GET_API = 4;
        public static final int ADD_OR_MODIFY = 5;
    }
}
