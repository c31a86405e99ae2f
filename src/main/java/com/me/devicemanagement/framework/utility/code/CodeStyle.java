/*
 * Calls a ThrowableSupplier once and returns its value, passing the supplier's exception type X up
 * to the caller.
 */
package com.me.devicemanagement.framework.utility.code;

import com.me.devicemanagement.framework.utility.function.ThrowableSupplier;

public class CodeStyle {

    public static <R, X extends Exception> R set(ThrowableSupplier<R, X> supplier) throws X {
        return supplier.get();
    }

}
