// Stand-in for the maker's persistence framework (SQL function column); no registry serves it.
package com.adventnet.ds.query;

import java.util.Arrays;

/** A call of a SQL function over arguments that are Columns, Criteria or plain values. */
public class Function extends Column {
    private final String functionName;
    private final Object[] functionArguments;

    public Function(String functionName, Object[] functionArguments) {
        super();
        this.functionName = functionName;
        this.functionArguments = functionArguments == null ? new Object[0] : functionArguments;
        setColumnName(functionName);
        setColumnAlias(functionName);
    }

    public static Column createFunction(String functionName, Object[] args) {
        return new Function(functionName, args);
    }

    public String getFunctionName() {
        return functionName;
    }

    public Object[] getFunctionArguments() {
        return functionArguments;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Function && super.equals(o) && functionName.equalsIgnoreCase(((Function) o).functionName)
                && Arrays.equals(functionArguments, ((Function) o).functionArguments);
    }

    @Override
    public int hashCode() {
        return functionName.toLowerCase().hashCode() * 31 + Arrays.hashCode(functionArguments);
    }

    @Override
    public String toString() {
        return getFunction() != NONE ? super.toString() : functionName + Arrays.toString(functionArguments);
    }
}
