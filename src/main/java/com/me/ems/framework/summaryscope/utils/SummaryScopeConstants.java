package com.me.ems.framework.summaryscope.utils;

/**
 * Types of summary scope (SummaryScopeDefn.SCOPE_TYPE) and the events sent to the summary scope
 * listeners.
 */
public class SummaryScopeConstants {

    /** All managed computers of a customer. */
    public static final Integer CUSTOMER_OR_ALL_MANAGED_COMP = 1;
    public static final Integer CUSTOM_GROUP = 2;
    public static final Integer REMOTE_OFFICE = 3;
    public static final Integer TECHNICIAN = 4;

    public static final Integer EVENT_SCOPE_ADDED = 1;
    public static final Integer EVENT_SCOPE_MODIFIED = 2;
    public static final Integer EVENT_SCOPE_DELETED = 3;
    /** The all managed computers' summary is to be generated again. */
    public static final Integer EVENT_INVOKE_AMC_SUMMARY = 4;
}
