package com.me.devicemanagement.framework.utility.datatype;

/**
 * Gives ability to update Wrapped Value
 */
public class Wrapper<TYPE> {
    /**
     * Public field, so direct assignment and set have the same effect.
     */
    public TYPE val;
    public Wrapper(TYPE value){
        this.val=value;
    }
    public Wrapper(){
        // Starts out holding null.
        this(null);
    }
    public TYPE get(){
        return val;
    }
    public void set(TYPE val){
        this.val=val;
    }
    @Override
    public String toString(){
        // val may be null here.
        return String.valueOf(val);
    }
}
