/*
 * Contract for a value wrapper whose comparison methods accept the implementing type itself, which
 * the self-referencing ACTUAL_TYPE bound enforces; get returns the wrapped value.
 */
package com.me.devicemanagement.framework.utility.datatype;

public interface ContainsComparisonOperations<ACTUAL_TYPE extends ContainsComparisonOperations<ACTUAL_TYPE,WRAPPED_TYPE>,WRAPPED_TYPE> {
    WRAPPED_TYPE get();
    boolean equal(ACTUAL_TYPE other);
    boolean greaterThan(ACTUAL_TYPE other);
    boolean lessThan(ACTUAL_TYPE other);
    boolean greaterThanOrEqual(ACTUAL_TYPE other);
    boolean lessThanOrEqual(ACTUAL_TYPE other);
}
