// Stand-in for the maker's persistence framework (WHERE condition of a query); no registry serves it.
package com.adventnet.ds.query;

import java.util.Objects;

/**
 * A condition: a column compared with a value by one of the {@link QueryConstants} comparators, or two
 * conditions joined by AND / OR, possibly negated. A null value means IS NULL (EQUAL) / IS NOT NULL
 * (NOT_EQUAL); a Column value compares two columns; an array or Collection is the list of IN / NOT_IN
 * and the bounds of BETWEEN; a DerivedColumn value of IN / NOT_IN is a sub-query. String comparisons
 * are case sensitive unless the criteria is made with caseSensitive false.
 */
public class Criteria implements QueryConstants, Cloneable {
    private Column column;
    private Object value;
    private int comparator;
    private boolean caseSensitive = true;

    private Criteria leftCriteria;
    private Criteria rightCriteria;
    private String operator;

    private boolean negated;

    /** An empty criteria: no condition; and / or with it give the other criteria. */
    public Criteria() {
    }

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
    }

    private Criteria(Criteria left, String operator, Criteria right) {
        this.leftCriteria = left;
        this.operator = operator;
        this.rightCriteria = right;
    }

    public Criteria and(Criteria criteria) {
        if (criteria == null || criteria.isEmpty()) {
            return this;
        }
        return isEmpty() ? criteria : new Criteria(this, AND, criteria);
    }

    public Criteria or(Criteria criteria) {
        if (criteria == null || criteria.isEmpty()) {
            return this;
        }
        return isEmpty() ? criteria : new Criteria(this, OR, criteria);
    }

    public Criteria and(Column column, Object value, int comparator, boolean caseSensitive) {
        return and(new Criteria(column, value, comparator, caseSensitive));
    }

    public Criteria or(Column column, Object value, int comparator, boolean caseSensitive) {
        return or(new Criteria(column, value, comparator, caseSensitive));
    }

    /** True for the empty criteria (no column, nothing joined). */
    public boolean isEmpty() {
        return operator == null && column == null;
    }

    public Criteria and(Column column, Object value, int comparator) {
        return and(new Criteria(column, value, comparator));
    }

    public Criteria or(Column column, Object value, int comparator) {
        return or(new Criteria(column, value, comparator));
    }

    /** A new criteria that holds where this one does not. */
    public Criteria negate() {
        Criteria c = (Criteria) clone();
        c.negated = !negated;
        return c;
    }

    public boolean isNegated() {
        return negated;
    }

    /** True when this criteria joins two others by AND / OR. */
    public boolean isComposite() {
        return operator != null;
    }

    public Column getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public int getComparator() {
        return comparator;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public Criteria getLeftCriteria() {
        return leftCriteria;
    }

    public Criteria getRightCriteria() {
        return rightCriteria;
    }

    /** " AND " or " OR " for a joined criteria, null for a single comparison. */
    public String getOperator() {
        return operator;
    }

    @Override
    public Object clone() {
        try {
            Criteria c = (Criteria) super.clone();
            if (leftCriteria != null) {
                c.leftCriteria = (Criteria) leftCriteria.clone();
                c.rightCriteria = (Criteria) rightCriteria.clone();
            }
            return c;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Criteria)) {
            return false;
        }
        Criteria c = (Criteria) o;
        if (negated != c.negated || !Objects.equals(operator, c.operator)) {
            return false;
        }
        if (operator != null) {
            return leftCriteria.equals(c.leftCriteria) && rightCriteria.equals(c.rightCriteria);
        }
        return comparator == c.comparator && caseSensitive == c.caseSensitive && Objects.equals(column, c.column)
                && Objects.deepEquals(value, c.value);
    }

    @Override
    public int hashCode() {
        return operator != null ? Objects.hash(leftCriteria, operator, rightCriteria, negated)
                : Objects.hash(column, comparator, negated);
    }

    /** The condition as SQL (PostgreSQL dialect), values written as quoted literals. */
    @Override
    public String toString() {
        try {
            return com.adventnet.db.adapter.Ansi92SQLGenerator.getDefault().formCriteria(this, null);
        } catch (QueryConstructionException e) {
            return "<" + e.getMessage() + ">";
        }
    }
}
