/*
 * Holds objects of type T in one HashSet per operation code, so callers can record, move and read
 * back which items fall under add, remove, modify, skip or error. Duplicates collapse according to
 * T's equals and hashCode.
 */
package com.me.ems.framework.uac.aduserprovision;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Operation<T> {

    public static final int ADD = 0;
    public static final int REMOVE = 1;
    public static final int MODIFY = 2;
    public static final int SKIP = 3;
    public static final int ERROR = 4;

    private final List<Integer> OPERATIONS = Arrays.asList(ADD, REMOVE, MODIFY, SKIP, ERROR);

    private final Map<Integer, Set<T>> userDetailsMap = new HashMap<>();

    /**
     * Creates an empty set for each of the five codes, so a lookup of any known code finds a set.
     */
    public Operation() {
        OPERATIONS.forEach(k -> {
            Set<T> set = userDetailsMap.put(k, new HashSet<>());
        });
    }

    public void resetAll() {
        OPERATIONS.forEach(k -> userDetailsMap.get(k).clear());
    }

    /**
     * reset and addOperation expect a known code; any other code finds no set and throws
     * NullPointerException.
     */
    public void reset(Integer operation) {
        userDetailsMap.get(operation).clear();
    }

    public T addOperation(Integer operation, T obj) {
        userDetailsMap.get(operation).add(obj);
        return obj;
    }

    /**
     * Returns a copy, so changes to the result leave the bucket untouched; an unknown code gives
     * an empty set.
     */
    public Set<T> getOperationSet(Integer operation) {
        if (!userDetailsMap.containsKey(operation)) {
            return new HashSet<>();
        }

        return new HashSet<>(userDetailsMap.get(operation));
    }

    /**
     * Only fromOperation is checked. An unknown toOperation throws NullPointerException after obj
     * has already been removed from fromOperation.
     */
    public T moveToAnotherOperation(int fromOperation, int toOperation, T obj) {
        if (!userDetailsMap.containsKey(fromOperation)) {
            throw new IllegalArgumentException("Invalid fromOperation : " + fromOperation);
        }

        userDetailsMap.get(fromOperation).remove(obj);
        userDetailsMap.get(toOperation).add(obj);
        return obj;
    }

}
