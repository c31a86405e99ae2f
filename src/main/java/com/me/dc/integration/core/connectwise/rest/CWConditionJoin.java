package com.me.dc.integration.core.connectwise.rest;

/**
 * AND and OR Operators for ConnectWise API conditions
 */
public enum CWConditionJoin {
    /**
     * name() is written between conditions, so the constant names must stay as they are.
     */
    AND,
    OR,
    ;
}
