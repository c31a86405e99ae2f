/*
 * Null-handling helpers: requireNull rejects non-null input, throwIfNull raises a caller-supplied
 * exception on null, and the other two pick the first non-null of several values or a fallback.
 */
package com.me.devicemanagement.framework.utility.conditions;

import java.util.function.Supplier;

public class Objectz {
    public static <T> T requireNull(T obj){
        if(obj!=null) throw new IllegalArgumentException("Expected Null");
        return null;
    }
    /**
     * X is generic, so a checked exception from the supplier propagates with its own type.
     */
    public static <T,X extends Exception> T throwIfNull(T obj, Supplier<X> exception) throws X {
        if(obj==null) throw exception.get();
        return obj;
    }
    public static <T> T returnFirstNotNull(T... values){
        // A null array, an empty one or one holding only nulls all give null.
        if(values==null) return null;
        for (T value:values){
            if(value!=null) return value;
        }
        return null;
    }
    public static <T> T getOrDefault(T input,T daf){
        return input==null ? daf : input;
    }

}
