// Stand-in for the maker's persistence framework (CASE expression column); no registry serves it.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

/** CASE WHEN criteria THEN value ... ELSE value END, selected under the alias it is made with. */
public class CaseExpression extends Column {
    private final List<Object[]> whens = new ArrayList<>();
    private Object elseValue;

    public CaseExpression(String columnAlias) {
        super();
        setColumnName(columnAlias);
        setColumnAlias(columnAlias);
    }

    public void addWhen(Criteria criteria, Object value) {
        whens.add(new Object[] {criteria, value});
    }

    public void elseVal(Object value) {
        this.elseValue = value;
    }

    /** Each entry is {Criteria, value}. */
    public List<Object[]> getWhenClauses() {
        return whens;
    }

    public Object getElseVal() {
        return elseValue;
    }

    @Override
    public Object clone() {
        return (CaseExpression) super.clone();
    }

    @Override
    public String toString() {
        if (getFunction() != NONE) {
            return super.toString();
        }
        StringBuilder sb = new StringBuilder("CASE");
        for (Object[] w : whens) {
            sb.append(" WHEN ").append(w[0]).append(" THEN ").append(w[1]);
        }
        return sb.append(" ELSE ").append(elseValue).append(" END").toString();
    }
}
