package com.me.dmj.core.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a search model as a filter: when the field holds a value, the search matches
 * tableName.columnName against it with the comparator (a QueryConstants value, 0 = EQUAL). value names
 * the filter.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SearchParam {
    String value();

    String tableName();

    String columnName();

    int comparator() default 0;
}
