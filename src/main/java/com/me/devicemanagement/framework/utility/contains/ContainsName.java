/*
 * Exposes a name; concat pairs this object with another into a Name.
 */
package com.me.devicemanagement.framework.utility.contains;

public interface ContainsName {
    String getName();
    default Name concat(ContainsName name){
        return new Name(this,name);
    }
}
