package com.me.devicemanagement.framework.server.customreport;

import com.adventnet.ds.query.QueryConstants;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The comparators of custom report, custom group and view filter criteria ("equal", "not equal", "like",
 * "contains", "not like", "startswith", "endswith", "greater", "after", "lesser", "before", "in", "between",
 * as DCViewFilterUtil reads them) and the query comparison each stands for.
 */
public class CRConstantValues {

    private static final Map<String, Integer> OPERATORS = new HashMap<>();

    static {
        OPERATORS.put("equal", QueryConstants.EQUAL);
        OPERATORS.put("not equal", QueryConstants.NOT_EQUAL);
        OPERATORS.put("like", QueryConstants.LIKE);
        OPERATORS.put("contains", QueryConstants.LIKE);
        OPERATORS.put("not like", QueryConstants.NOT_LIKE);
        OPERATORS.put("startswith", QueryConstants.STARTS_WITH);
        OPERATORS.put("endswith", QueryConstants.ENDS_WITH);
        OPERATORS.put("greater", QueryConstants.GREATER_THAN);
        OPERATORS.put("after", QueryConstants.GREATER_THAN);
        OPERATORS.put("lesser", QueryConstants.LESS_THAN);
        OPERATORS.put("before", QueryConstants.LESS_THAN);
        OPERATORS.put("in", QueryConstants.IN);
        OPERATORS.put("between", QueryConstants.BETWEEN);
    }

    /** The query comparison (QueryConstants) of the comparator, case ignored; -1 for one not known. */
    public static Integer getOperatorValue(String operator) {
        Integer value = operator == null ? null : OPERATORS.get(operator.trim().toLowerCase(Locale.ROOT));
        return value == null ? -1 : value;
    }

    /**
     * The value to compare with: for a pattern match ("like", "contains", "not like", "startswith", "endswith")
     * the search text with the wildcard "*" where the comparator leaves the text open, e.g. "*abc*" for
     * "contains"; the value itself otherwise.
     */
    public static Object getSearchString(Object searchObj, String operator) {
        if (searchObj == null || operator == null) {
            return searchObj;
        }
        String text = searchObj.toString();
        switch (operator.trim().toLowerCase(Locale.ROOT)) {
            case "like":
            case "contains":
            case "not like":
                return "*" + text + "*";
            case "startswith":
                return text + "*";
            case "endswith":
                return "*" + text;
            default:
                return searchObj;
        }
    }
}
