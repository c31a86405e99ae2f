// Stand-in for the maker's persistence framework (query constants); no registry serves it.
package com.adventnet.ds.query;

/** Comparators, join types and logical operators of the query objects, as the callers use them. */
public interface QueryConstants {
    int EQUAL = 0;
    int NOT_EQUAL = 1;
    /** '*' matches any run of characters, '?' one character. */
    int LIKE = 2;
    int NOT_LIKE = 3;
    int GREATER_EQUAL = 4;
    int GREATER_THAN = 5;
    int LESS_EQUAL = 6;
    int LESS_THAN = 7;
    int IN = 8;
    int NOT_IN = 9;
    int STARTS_WITH = 10;
    int ENDS_WITH = 11;
    int CONTAINS = 12;
    int NOT_CONTAINS = 13;
    /** Value is a two-element array (or list): the two bounds, in either order. */
    int BETWEEN = 14;
    int NOT_BETWEEN = 15;

    int LEFT_JOIN = 1;
    int INNER_JOIN = 2;

    String AND = " AND ";
    String OR = " OR ";
}
