/*
 * Immutable pair of a success flag and an optional result value, with factories for the cases that
 * need no value.
 */
package com.me.devicemanagement.framework.utility;

public class BooleanBiResult<RESULT_TYPE> {
    public final boolean isSuccess;
    public final RESULT_TYPE result;

    public BooleanBiResult(boolean isSuccess, RESULT_TYPE result) {
        this.isSuccess = isSuccess;
        this.result = result;
    }

    /**
     * Both factories leave result null, so a value can only be supplied through the constructor.
     */
    public static <RESULT_TYPE> BooleanBiResult<RESULT_TYPE> failed(){
        return new BooleanBiResult<>(false,null);
    }

    public static <RESULT_TYPE> BooleanBiResult<RESULT_TYPE> success(){
        return new BooleanBiResult<>(true,null);
    }
}
