/*
 * Maps each filter comparison to the operator text written into query condition strings; IN and
 * NOT IN take a parenthesised list.
 */
package com.me.dc.integration.core.connectwise.rest;

/**
 * ConnectWise conditions for subquery criterias 
 */
public enum CWCondition {
    
    EQUALS("="),
    NOT_EQUALS("!="),
    GREATER_THAN(">"),
    GT_EQUALS(">="),
    LESSER_THAN("<"),
    LT_EQUALS("<="),
    IN("IN"),
    NOT_IN("NOT IN"),
    LIKE("LIKE"),
    ;

    public final String symbol;

    CWCondition(String symbol) {
        this.symbol = symbol;
    }
    
}
