/*
 * getIdStr uses string concatenation, so a null id yields the text "null".
 */
package com.me.devicemanagement.framework.utility.contains;

public interface ContainsId {
    Integer getId();
    default String getIdStr(){
        return ""+getId();
    }
}
