package com.me.devicemanagement.framework.server.customgroup;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * 
 * This class is used to hold the data set with the associated operation applied on them.
 * It holds the data set based on the on operations performed on it by holding it in different
 * HashSet which serves as a buckets and helps to differentiate operations done to the data set.
 * @param <T> Element which will be added to the set
 * 
 */
public class Operations<T> {

    public static final int ADDED = 1; // This constant used to indicate add operation
    public static final int REMOVED = 2; // This constant used to indicate remove operation
    public static final int COMMON = 3;
    /**
     * The constructor creates one empty bucket per value here, so lookups for these keys never
     * return null.
     */
    public static final Set<Integer> ALLOWED_OPERATIONS = new HashSet<>(Arrays.asList(ADDED, REMOVED, COMMON));
    private Map<Integer, Set<T>> operationsMap;

    Operations() {
        operationsMap = new HashMap<>(3);
        ALLOWED_OPERATIONS.forEach(op -> {
            operationsMap.put(op, new HashSet<T>());
        });
    }

    /**
     * Method to add an element under the given operation type.
     * 
     * @param operation
     *            Integer value indicates corresponding operation type like
     *            Added, Removed and Common.
     * @param operationData
     *            Element to be stored for the operation.
     * @return the given element
     */
    public T add(int operation, T operationData) {
        // Unlike the other mutators, this creates a bucket for any operation value, including ones
        // outside ALLOWED_OPERATIONS.
        createOrGetOperationSet(operation).add(operationData);
        return operationData;
    }

    /**
     * Method to add a set of elements under the given operation type.
     * @param operation the operation type
     * @param operationDataSet elements to be added
     * @return the given set
     */
    public Set<T> add(int operation, Set<T> operationDataSet) {
        // The operation must already have a bucket, so it must be an allowed value or one added
        // earlier through add(int, T).
        for (T operationData : operationDataSet) {
            operationsMap.get(operation).add(operationData);
        }
        return operationDataSet;
    }

    /**
     * Method to remove elements which got added through add() based on the operation type.
     *
     * @param operation on which the remove operation should be performed.
     *
     * @param operationData to be removed.
     * @return the given element
     */
    public T remove(int operation, T operationData) {
        // Removing an element that is absent leaves the set unchanged; the operation must still
        // have a bucket.
        operationsMap.get(operation).remove(operationData);
        return operationData;
    }

    /**
     * Method to remove in bulk, elements which supposed to be removed
     * @param operation the operation on which the remove operation should be performed
     * @param operationDataSet Set of elements to be removed
     * @return the given set
     */
    public Set<T> remove(int operation, Set<T> operationDataSet) {
        for (T operationData : operationDataSet) {
            operationsMap.get(operation).remove(operationData);
        }
        return operationDataSet;
    }

    /**
     * Method to check whether this class contains the specified operation set or not.
     *
     * @param operation for which the check needs to be done.
     * @return <code>false</code> if the set doesn't contain operation required or it's empty,
     *         Otherwise, <code>true</code>.
     */
    public boolean contains(int operation) {
        // Values outside ALLOWED_OPERATIONS report false even when add(int, T) created a bucket
        // for them.
        if (ALLOWED_OPERATIONS.contains(operation)) {
            return !operationsMap.get(operation).isEmpty();
        }
        return false;
    }

    private Set<T> createOrGetOperationSet(int operation) {
        if (!operationsMap.containsKey(operation)) {
            operationsMap.put(operation, new HashSet<>());
        }
        return operationsMap.get(operation);
    }

    /**
     * Method to return set values stored for a particular operation.
     *
     * @param operation for which operation set values needs to be returned.
     * @return copy of set stored for the specified operation.
     */
    public Optional<Set<T>> getOperation(int operation) {
        if (!ALLOWED_OPERATIONS.contains(operation)) {
            return Optional.empty();
        }
        Set<T> result = operationsMap.get(operation);
        // An empty bucket yields an empty Optional, so callers never receive an empty set.
        if (result.isEmpty()) {
            return Optional.empty();
        }
        // Returns a copy, so callers can change the result without touching the stored bucket.
        return Optional.of(new HashSet<>(result));
    }

    /**
     * This utility method is used to get difference between two sets.
     * It finds which of the elements have been added to the new set by
     * comparing it with elements of the old set and finds removed ones
     * by comparing the old set with the new set.
     * 
     * @param oldData the old set
     * @param newData the new set
     * @return operations holding the added, removed and common elements
     */
    public static <Y> Operations<Y> getDiff(Set<Y> oldData, Set<Y> newData) {
        // Example: old {1,2,3} and new {2,3,4} give COMMON {2,3}, REMOVED {1}, ADDED {4}. Both
        // inputs are copied first and are never modified here.
        Operations<Y> operation = new Operations<>();
        Set<Y> commonSet = new HashSet<>(oldData);
        Set<Y> oldSet = new HashSet<>(oldData);
        Set<Y> newSet = new HashSet<>(newData);
        commonSet.retainAll(newSet); // Identify common set in between old set and new set to ignored while get difference on added and removed.
        operation.add(COMMON, commonSet);
        oldSet.removeAll(commonSet); // Removing elements of commonSet from oldSet to get removed elements
        operation.add(REMOVED, oldSet);
        newSet.removeAll(commonSet); // Removing elements of commonSet from newSet to get added elements.
        operation.add(ADDED, newSet);
        return operation;
    }

}
