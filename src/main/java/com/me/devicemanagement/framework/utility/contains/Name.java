/*
 * Pairs two ContainsName parts, neither null, and reports them as one name.
 */
package com.me.devicemanagement.framework.utility.contains;

import java.util.Objects;

public class Name implements ContainsName {
    private final ContainsName name1,name2;
    public static final char separator='_';
    public Name(ContainsName name1,ContainsName name2){
        this.name1=Objects.requireNonNull(name1);
        this.name2=Objects.requireNonNull(name2);
    }
    public String getName(){
        // Reads both parts on every call, so "a" and "b" give "a_b" and later changes in a part
        // show up.
        return name1.getName()+separator+name2.getName();
    }
}
